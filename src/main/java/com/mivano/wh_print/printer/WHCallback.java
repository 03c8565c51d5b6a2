/*
 * Declares no methods, so implementing it adds nothing to a class.
 */
package com.mivano.wh_print.printer;

public interface WHCallback {
}
