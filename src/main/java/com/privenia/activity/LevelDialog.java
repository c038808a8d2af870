/*
 * Builds a dialog that first shows the level and title cached in the "robot_talk" preferences
 * (written by ActivationClient), then refreshes its text from the server. create() inflates the
 * layout, fills in the cached level, wires the close image to the caller's listener and calls
 * fetchNick(). fetchNick() posts the device id on a worker thread and hands a 200 response body to
 * a Handler. That Handler overwrites whichever of the current level, next day, next level and next
 * prior fields the JSON contains.
 */
package com.privenia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class LevelDialog extends Dialog {
	public LevelDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
	   
	    private Context context;
	    private String message;	    
	    private OnClickListener closeListener;
	    private RelativeLayout layout; 
	    private Handler dataHandler;

	    public Builder(Context context){
	       this.context = context;	
	    }
	    
	    private void fetchNick(){
	    	// The Handler is built on the thread calling create(), so responses touch the views
	    	// there; it is assigned before the worker starts because the worker reads this field.
	    	dataHandler = new Handler(){
		        @Override
		    	public void handleMessage(Message msg) {
		    		try{
		    			String jsonRet = (String)msg.obj;
		    			JSONObject json = new JSONObject(jsonRet);
		    			// Each key group is optional and missing keys leave the text unchanged.
		    			// Example: {"level":3,"title":"x"} sets the current level to "3  x" and
		    			// touches nothing else.
		    			if(json.has("level") && json.has("title")){
			    			TextView currentLevel = (TextView)layout.findViewById(R.id.current_level);
			    			currentLevel.setText(""+json.get("level").toString()+"  "+json.get("title").toString());
		    			}
		    			if(json.has("next_day")){
		    				TextView nextDay = (TextView)layout.findViewById(R.id.next_day);
		    				nextDay.setText(json.get("next_day").toString());
		    			}
		    			if(json.has("next_level") && json.has("next_title")){
		    				TextView nextLevel = (TextView)layout.findViewById(R.id.next_level);
		    				nextLevel.setText(""+json.get("next_level").toString()+"  "+json.get("next_title").toString());
		    			}
		    			if(json.has("next_prior"))
		    				{
		    				TextView nextPrior = (TextView)layout.findViewById(R.id.next_prior);
		    				nextPrior.setText( json.get("next_prior").toString());
		    			}
		    		}catch(JSONException e){
		    			e.printStackTrace();
		    		}  
		    	}
		    };
		    
		    new Thread(new Runnable(){
				@Override
				public void run() {
					// The device id is sent under the "openid" parameter here, while
					// ActivationClient sends it as "imei".
					String imei= DeviceInfo.getDeviceId(context);
					String url = "http://www.robotserver.example/api.php?cmd=getNick";
					HttpPost httppost = new HttpPost(url);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpParams httpParams = httpclient.getParams();  
					httpParams.setParameter("http.connection.timeout", 10000);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("openid", imei));
					params.add(new BasicNameValuePair("channelid", "3001"));
					try {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
						httppost.setEntity(entity);
						HttpResponse response = httpclient.execute(httppost);
						if (response.getStatusLine().getStatusCode() == 200) {
							String strResult = EntityUtils.toString(response.getEntity());
							Log.e("level dialog", strResult);					
							// A body that is not JSON makes the handler throw JSONException, which
							// is caught and leaves the views as create() set them.
							Message message = dataHandler.obtainMessage(0, strResult);
				            dataHandler.sendMessage(message);
						} else {
							Log.e("level dialog", response.getStatusLine().getStatusCode()+"");
						}
						
					} catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
				}
		    }).start();
	    }	
	    /**
	     * Set the message and the listener of the close button
	     * @param message
	     * @return
	     */
	    public Builder setButton(String message, OnClickListener listener){
	        // Must be called before create(), which reads closeListener once when wiring the close
	        // image.
	        this.message = message;
	        this.closeListener = listener;
	        return this;
	    }
	    
	    public LevelDialog create() {
	         LayoutInflater inflater = (LayoutInflater) context
	                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         final LevelDialog dialog = new LevelDialog(context, R.style.Theme_dialog);
	         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         
	         layout = (RelativeLayout) inflater.inflate(R.layout.popupdialog, null);
		     // Width fills the parent and height is fixed at 250 pixels.
		     dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 250));
		     
		     //根据sp中缓存的等级描述来展示
		     SharedPreferences sp = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
		     String title = sp.getString("title","");
			 // Before any activation response is stored these defaults apply, so the view shows
			 // level 1 with an empty title.
			 int level = sp.getInt("level",1);
			 
			 TextView currentLevel = (TextView)layout.findViewById(R.id.current_level);
  			 currentLevel.setText(""+level+"  "+title);
		     
		     // set the close button
		     if (closeListener != null) {
		    	ImageView img = (ImageView) layout.findViewById(R.id.ad_close);
		    	img.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The close image reports BUTTON_POSITIVE, so the listener sees that code
						// for a close.
						closeListener.onClick(dialog,
			                           DialogInterface.BUTTON_POSITIVE);					
					}		    		
		    	});
		     } 
		    
		     // set the content view
		     dialog.setContentView(layout);
		     // Runs after the layout is in place because the response handler looks up views in
		     // it; the dialog is returned before the request finishes.
		     fetchNick();
		     return dialog; 
	    }     
	}  

}
