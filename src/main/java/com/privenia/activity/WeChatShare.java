/*
 * Shares a screenshot PNG from the root of external storage to the WeChat timeline through the
 * WeChat open SDK. register() must run first, because shareScreenshot() uses the api it creates.
 * The request carries the image path, a description and a transaction id built from "img" and the
 * current millis.
 */
package com.privenia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeChatShare {
	private Activity activity;
	private IWXAPI api;
	public WeChatShare(Activity activity){
		this.activity = activity;
	}
	
	private String buildImageName(String type)   
	{   
	    // With a null type the id is only the current time in milliseconds; otherwise the type is
	    // prefixed.
	    return (type==null)? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();   
	}
	public void register(){
		api = WXAPIFactory.createWXAPI(activity, "");
		api.registerApp("");
	}
	
	public void shareScreenshot(){
		
		WXImageObject imgObj = new WXImageObject();
		String filePath = Environment.getExternalStorageDirectory() + "/screenshot.png" ;
		File file = new File(filePath);
		// If the file is missing, a toast shows the expected path and no request is sent.
		if(!file.exists()){
			Toast.makeText(activity, " path = "+filePath, Toast.LENGTH_LONG).show();
			return;
		}
		imgObj.setImagePath(filePath);   //设置本地图片的local url   
	
		WXMediaMessage msg = new WXMediaMessage();   
		msg.mediaObject = imgObj;   
		msg.description = "分享图片到朋友圈，让好友来看看这些又去的聊天对话吧！";   
		msg.title = "";   
		
		Bitmap bmp = BitmapFactory.decodeFile(filePath);   
		Bitmap.createScaledBitmap(bmp, 120, 200, true);
		bmp.recycle();
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();   
		req.transaction = buildImageName("img");   
		req.message = msg;   
		req.scene = SendMessageToWX.Req.WXSceneTimeline;   
		// Logs the boolean that sendReq returns.
		Log.e("shareImage",""+api.sendReq(req));
	}

}
