/*
 * Posts this device's identifier to the server's activation command on a background thread and
 * passes the response body to a Handler that runs on the thread that built this client. The
 * handler saves the returned level and title in the "robot_talk" preferences and shows them
 * through the TalkingView. It also appends the raw JSON to the view as a message whenever its
 * "type" field is non-zero. Only a 200 response reaches the handler; other status codes and I/O
 * errors are only logged.
 */
package com.privenia.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationClient {
	private Context context;
	private TalkingView talkingView;
	public ActivationClient(Context context,TalkingView view){
		this.context = context;
		this.talkingView = view;
	}
	/**
	 * Bound to the looper of the thread that constructs the client, so view updates run there and
	 * not on the network thread started by sendActivation.
	 */
	final Handler handler = new Handler(){
        @Override
    	public void handleMessage(Message msg) {
        	String strResult = (String)msg.obj;
			Log.e("startActive", "json="+strResult);
			// Parses the body on its own, so a body with no "data" object skips the level update
			// but still reaches the type check below.
			applyLevel(strResult);
			try{
            	JSONObject json = new JSONObject(strResult);
            	int type = json.getInt("type");
				// A response with type 0 only updates the level; any other type is also shown in
				// the conversation.
				if(type !=0){ 
					talkingView.appendJsonMessage(strResult);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}	
    	}
    };
    
    private void applyLevel(String json){
    	try{
    		JSONObject obj = new JSONObject(json);
    		// Expects {"data":{"level":int,"title":string}}; a missing key throws before anything
    		// is saved or shown.
    		int level = obj.getJSONObject("data").getInt("level");
    		String title = obj.getJSONObject("data").getString("title");
			SharedPreferences sp = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("level",level);
			editor.putString("title",title);
			// commit writes synchronously before the view is updated, and LevelDialog.create reads
			// these same keys for its initial text.
			editor.commit();
			
			talkingView.setLevelDesc(level, title);
			Log.e("","level="+level);
			Log.e("","title="+title);
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    }
    
    public void sendActivation(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url = "http://www.robotserver.example/api.php?cmd=startActive";
				HttpPost httppost = new HttpPost(url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				String imei= DeviceInfo.getDeviceId(context);
				HttpParams httpParams = httpclient.getParams();  
				// Sets a 10-second connection timeout; no read timeout is set here.
				httpParams.setParameter("http.connection.timeout", 10000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("imei", imei));
				params.add(new BasicNameValuePair("channelid", "3001"));
				try {
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
					httppost.setEntity(entity);
					HttpResponse response = httpclient.execute(httppost);
					if (response.getStatusLine().getStatusCode() == 200) {
						String strResult = EntityUtils.toString(response.getEntity());
						Log.e("Setting", strResult);
						
						// what is 0 and obj is the body; the handler reads only obj.
						Message message = handler.obtainMessage(0, strResult);
			            handler.sendMessage(message);
					} else {
						Log.e("Setting", response.getStatusLine().getStatusCode()+"");
					}
				
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs whether the request succeeded, returned another status or threw.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}).start();
    	
    }
}
