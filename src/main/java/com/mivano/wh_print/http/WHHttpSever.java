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
 * Serves files under strPath_cnChar, read from assets or, in debug mode, from the file system.
 */
public class WHHttpSever extends NanoHTTPD {
    private String TAG = "WHHttpSever";
    public AssetManager asset = null;

    String strPath_cnChar = "";


    public WHHttpSever(int port) {
        super(port);
    }

    private Response index() {
        String o = getIndex();
        Log.i(TAG, "index: "+o);
        return NanoHTTPD.newFixedLengthResponse(o);
    }
    private boolean debugPath = false;
    public void setCnCharPath(String strPath_cnChar){
        this.strPath_cnChar = strPath_cnChar;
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
        InputStreamReader reader2 = null;
        // Lines are rejoined with "\n", so CRLF becomes LF and a final newline is dropped. On
        // IOException, whatever text was read so far is returned.
        StringBuffer sb = new StringBuffer();
        try {
            in = asset.open("index.html");
            reader2 = new InputStreamReader(in);
            reader = new BufferedReader(reader2);
            String line = reader.readLine();
            if (line != null) {
                sb.append(line);
            }
            while ((line = reader.readLine()) != null) {
                sb.append("\n" + line);
            }
            reader.close();
            reader2.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (reader2 != null) {
                    reader2.close();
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

    /**
     * Logs the whole file text before wrapping it in a response.
     */
    private Response index(String strNew) {
        String o = getIndex(strNew);
        Log.i(TAG, "index: "+o);
        return NanoHTTPD.newFixedLengthResponse(o);
    }

    /**
     * 读取strPath_cnChar下的文件：调试模式从文件系统读取，否则从assets读取
     */
    public String getIndex(String strNew) {
        InputStream in = null;
        BufferedReader reader = null;
        InputStreamReader reader2 = null;
        StringBuffer sb = new StringBuffer();
        // Debug mode opens strPath_cnChar + strNew as a file-system path and decodes it with the
        // platform default charset. Any failure returns "".
        if (debugPath) {
            FileInputStream file_in = null;
            String str = "";
            try {
                file_in = new FileInputStream(strPath_cnChar + strNew);
                int length = file_in.available();
                byte[] buffer = new byte[length];
                file_in.read(buffer);
                str = new String(buffer);
                file_in.close();
            } catch (Exception e) {
                e.printStackTrace();

            }

            return str;
        } else {
            try {
                Log.i(TAG, "getIndex: " + strPath_cnChar + strNew);
                in = asset.open(strPath_cnChar + strNew);
                reader2 = new InputStreamReader(in);
                reader = new BufferedReader(reader2);
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                }
                while ((line = reader.readLine()) != null) {
                    sb.append("\n" + line);
                }
                reader.close();
                reader2.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (reader2 != null) {
                        reader2.close();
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
        Map<String, String> parms = session.getParms();
        String strNew = session.getUri();
        System.out.println("serve--parms:" + parms);
        System.out.println("serve: url-->" + strNew);
        // Empty values, values containing ".." anywhere (even "a..b.txt") and values not starting
        // with '/' all get the body "500".
        if (!strNew.isEmpty()) {
            if (strNew.contains("..")) {
                return NanoHTTPD.newFixedLengthResponse("500");
            }
            if (strNew.charAt(0) == '/') {
                // The leading '/' is stripped before joining. With path "cnchar-data/",
                // "/x/y.json" opens "cnchar-data/x/y.json".
                strNew = strNew.substring(1);
                System.out.println("serve: strNew-->" + strNew);
                return index(strNew);
            } else {
                return NanoHTTPD.newFixedLengthResponse("500");
            }
        }
        return NanoHTTPD.newFixedLengthResponse("500");

    }


    public WHHttpSever(String hostname, int port) {
        super(hostname, port);
    }
}
