package com.privenia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class WeChatShare {
	private Activity activity;
	private com.tencent.mm.sdk.a.b api;
	public WeChatShare(Activity activity){
		this.activity = activity;
	}
	
	private String buildImageName(String type)   
	{   
	    return (type==null)? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();   
	}
	public void register(){
		api = com.tencent.mm.sdk.a.d.a(activity, "");
		api.a("");
	}
	
	public void shareScreenshot(){
		
		com.tencent.mm.sdk.a.f imgObj = new com.tencent.mm.sdk.a.f();
		String filePath = Environment.getExternalStorageDirectory() + "/screenshot.png" ;
		File file = new File(filePath);
		if(!file.exists()){
			Toast.makeText(activity, " path = "+filePath, Toast.LENGTH_LONG).show();
			return;
		}
		imgObj.a(filePath);   //设置本地图片的local url   
	
		com.tencent.mm.sdk.a.g msg = new com.tencent.mm.sdk.a.g();   
		msg.e = imgObj;   
		msg.c = "分享图片到朋友圈，让好友来看看这些又去的聊天对话吧！";   
		msg.b = "";   
		
		Bitmap bmp = BitmapFactory.decodeFile(filePath);   
		Bitmap.createScaledBitmap(bmp, 120, 200, true);
		bmp.recycle();
		
		com.tencent.mm.sdk.a.c.a req = new com.tencent.mm.sdk.a.c.a();   
		req.a_3 = buildImageName("img");   
		req.b = msg;   
		req.c = 1;   
		Log.e("shareImage",""+api.a(req));
	}

}
