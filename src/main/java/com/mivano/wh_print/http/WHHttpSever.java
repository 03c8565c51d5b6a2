/*
 * Serves text files from one path prefix, cnCharPath, to HTTP clients. serve strips the leading
 * slash from the request URI and returns the file through index(path) and getIndex(path). It
 * answers empty URIs, URIs without a leading slash and URIs containing ".." with the body "500".
 * In debug mode the prefix is read as a file-system path; otherwise it is an asset path opened
 * through asset. Read failures are only logged and produce an empty body.
 */
package com.mivano.wh_print.http;

import android.content.res.AssetManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Serves files under cnCharPath, read from assets or, in debug mode, from the file system.
 */
public class WHHttpSever extends NanoHTTPD {
    private String TAG = "WHHttpSever";
    /**
     * Must be set before the first non-debug request, because getIndex dereferences it without a
     * check.
     */
    public AssetManager asset = null;

    /**
     * Joined to the request path with no separator, so it needs a trailing slash: "cnchar-data/" +
     * "a.json" gives "cnchar-data/a.json".
     */
    String cnCharPath = "";


    /**
     * No hostname is passed here, unlike the (hostname, port) constructor that WHHttpManager uses.
     */
    public WHHttpSever(int port) {
        super(port);
    }

    private Response index() {
        String o = getIndex();
        Log.i(TAG, "index: "+o);
        return NanoHTTPD.newFixedLengthResponse(o);
    }
    private boolean debugPath = false;
    public void setCnCharPath(String cnCharPath){
        this.cnCharPath = cnCharPath;
    }
    public void setDebugPath(boolean debugPath){
        this.debugPath = debugPath;
    }
    /**
     * 获取assets下的index.html文件
     */
    public String getIndex() {
        InputStream in = null;
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        StringBuffer sb = new StringBuffer();
        try {
            in = asset.open("index.html");
            streamReader = new InputStreamReader(in);
            reader = new BufferedReader(streamReader);
            // The first line is appended bare and each later line after "\n", so line endings
            // become single "\n" with none at the end: "a\r\nb\n" becomes "a\nb".
            String line = reader.readLine();
            if (line != null) {
                sb.append(line);
            }
            while ((line = reader.readLine()) != null) {
                sb.append("\n" + line);
            }
            // The finally block closes the same streams again on the exception path; closing them
            // twice is harmless.
            reader.close();
            streamReader.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (streamReader != null) {
                    streamReader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    private Response index(String path) {
        String o = getIndex(path);
        Log.i(TAG, "index: "+o);
        // newFixedLengthResponse(String) sends status 200 with MIME type text/html, whatever the
        // file type.
        return NanoHTTPD.newFixedLengthResponse(o);
    }

    /**
     * 读取cnCharPath下的文件：调试模式从文件系统读取，否则从assets读取
     */
    public String getIndex(String path) {
        InputStream in = null;
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        StringBuffer sb = new StringBuffer();
        // Debug mode opens cnCharPath + path as a file-system path and decodes it with the
        // platform default charset. Any failure returns "".
        if (debugPath) {
            FileInputStream fileIn = null;
            String str = "";
            try {
                fileIn = new FileInputStream(cnCharPath + path);
                // The buffer is sized from available() and filled by a single read, then decoded
                // with the platform default charset.
                int length = fileIn.available();
                byte[] buffer = new byte[length];
                fileIn.read(buffer);
                str = new String(buffer);
                fileIn.close();
            } catch (Exception e) {
                e.printStackTrace();

            }

            return str;
        } else {
            try {
                Log.i(TAG, "getIndex: " + cnCharPath + path);
                in = asset.open(cnCharPath + path);
                // The asset text is decoded with the platform default charset and rejoined line by
                // line as in getIndex().
                streamReader = new InputStreamReader(in);
                reader = new BufferedReader(streamReader);
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                }
                while ((line = reader.readLine()) != null) {
                    sb.append("\n" + line);
                }
                reader.close();
                streamReader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (streamReader != null) {
                        streamReader.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Query parameters are only logged; they do not change what is served.
        Map<String, String> parms = session.getParms();
        String path = session.getUri();
        System.out.println("serve--parms:" + parms);
        System.out.println("serve: url-->" + path);
        if (!path.isEmpty()) {
            // A URI containing "..", such as "/../x", is refused before it is joined to
            // cnCharPath. The reply is status 200 with the text "500", not an HTTP error status.
            if (path.contains("..")) {
                return NanoHTTPD.newFixedLengthResponse("500");
            }
            if (path.charAt(0) == '/') {
                // "/data/a.json" becomes "data/a.json", which is then read as cnCharPath +
                // "data/a.json".
                path = path.substring(1);
                System.out.println("serve: path-->" + path);
                return index(path);
            } else {
                return NanoHTTPD.newFixedLengthResponse("500");
            }
        }
        // Reached only for an empty URI.
        return NanoHTTPD.newFixedLengthResponse("500");

    }


    /**
     * WHHttpManager passes "localhost" here, so the server accepts only loopback connections.
     */
    public WHHttpSever(String hostname, int port) {
        super(hostname, port);
    }
}
