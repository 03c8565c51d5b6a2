/*
 * Calls WHHttpSever.serve directly, without a socket, through a proxy session. It pins which
 * request paths read a file from the cnchar folder and which are refused.
 */
package com.mivano.wh_print.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

    private static String get(WHHttpSever server, String uri) throws Exception {
        // The session is a dynamic proxy: getUri returns the given path, and any other method
        // called on it returns an empty map.
        NanoHTTPD.IHTTPSession session = (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(
                HttpRulesTest.class.getClassLoader(), new Class<?>[]{NanoHTTPD.IHTTPSession.class},
                (proxy, method, args) -> method.getName().equals("getUri") ? uri : Collections.emptyMap());
        return new String(server.serve(session).getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void pathRules() throws Exception {
        File dir = Files.createTempDirectory("cnchar").toFile();
        Files.write(new File(dir, "a.json").toPath(), "{\"a\":1}".getBytes("UTF-8"));
        WHHttpSever server = new WHHttpSever("localhost", 0);
        server.setCnCharPath(dir + "/");
        server.setDebugPath(true);
        assertEquals("{\"a\":1}", get(server, "/a.json"));
        // A missing file gives an empty body. A path containing "..", one without a leading slash,
        // or an empty one each gives the text 500.
        assertEquals("", get(server, "/missing.json"));
        assertEquals("500", get(server, "/a..b.json"));
        assertEquals("500", get(server, "a.json"));
        assertEquals("500", get(server, ""));
    }
}
