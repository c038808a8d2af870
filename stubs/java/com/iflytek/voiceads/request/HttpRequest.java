// Stand-in for the iFLYTEK ad SDK's HTTP client: send POSTs the body to the URL off the main
// thread and calls back onResponse with the answer's bytes, or onError with ERROR_NETWORK.
package com.iflytek.voiceads.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    public static final int ERROR_NETWORK = 71004;

    public interface HttpCallback {
        void onError(Exception e, int errorCode);

        void onResponse(byte[] data);

        void onStreamData(byte[] data);
    }

    private int requestType;
    private String url;
    private byte[] body;

    // 1 is POST; any other type is GET.
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setRequest(String url, String contentType, byte[] body) {
        this.url = url;
        this.body = body;
    }

    public void send(final HttpCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                byte[] answer;
                try {
                    answer = execute();
                } catch (IOException e) {
                    callback.onError(e, ERROR_NETWORK);
                    return;
                }
                callback.onResponse(answer);
            }
        }).start();
    }

    private byte[] execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (requestType == 1) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
