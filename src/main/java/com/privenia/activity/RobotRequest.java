/*
 * Performs blocking HTTP calls to the robot server and must run off the main thread. getContent
 * fetches a URL as UTF-8 text. upload() POSTs a recorded audio file with the device id and returns
 * the reply body. Both share readBody, which rejects any status other than 200.
 */
package com.privenia.activity;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RobotRequest {
	private Context context;
	private String filePath;

	public RobotRequest(Context context, String filePath) {
		this.context = context;
		this.filePath = filePath;
	}

	public static String request(String url) throws IOException {
		// Uses a 10-second timeout for both connecting and reading.
		return getContent(url, 10000, 10000);
	}

	public static String getContent(String url, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		try {
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		// Any other status, redirects included, becomes an IOException carrying the code, for
		// example "HTTP 404".
		if (conn.getResponseCode() != 200) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Copies in 4 KB chunks until read returns -1 at the end of the stream.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * 上传录音到聊天服务器，返回回复的json；失败时返回""
	 */
	public String upload() {
		HttpURLConnection conn = null;
		try {
			String url = "http://www.chatserver.example/api.php?cmd=voiceCallback&channelid=3001&openid="
					+ URLEncoder.encode(DeviceInfo.getDeviceId(context), "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The file is sent as the raw request body, not as a multipart form.
			conn.setRequestProperty("Content-Type", "audio/amr");
			OutputStream out = conn.getOutputStream();
			FileInputStream in = new FileInputStream(filePath);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The request body must be closed before readBody asks for the response code.
			out.close();
			return readBody(conn);
		} catch (IOException e) {
			Log.e("RobotRequest", "upload failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
