package com.mivano.wh_print.share;

/**
 * Has no fields or methods; it only gives StatusCallback.onDataShare a parameter type.
 */
public class ShareData {
}
