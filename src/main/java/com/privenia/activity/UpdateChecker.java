/*
 * Reads a version JSON from the server, asks the user to update when the server's version code is
 * higher than the installed one, then downloads and launches the new APK. checkUpdate calls
 * fetchServerVersion and may call showUpdateDialog. The positive button leads to
 * showProgressDialog, which starts DownloadThread. The thread writes the file to external storage
 * and reports to updateHandler with obj codes 0 (done), 1 (progress) and 2 (failure). The fields
 * downloadProgress, saveDir, cancelled and downloadDialog are shared between the UI thread and the
 * download thread.
 */
package com.privenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class UpdateChecker {
	private Context context;
	private Activity activity;
	private Dialog downloadDialog;
	private ProgressBar progressBar;
	private TextView percentText;
	private String versionName;
	private String versionMsg;
	private int serverVersionCode;
	private String downloadUrl;
	private String saveDir;
	private int downloadProgress;
	private ProgressDialog loadingDialog = null;
	private boolean cancelled = false;
	
	public UpdateChecker(Context context,Activity activity)  
	{  		
	    this.context = context; 
	    this.activity = activity;
	}  
	/**
	 * Returns false when the request or parsing throws; an empty JSON object returns true without
	 * touching any field.
	 */
	private boolean fetchServerVersion(){
		boolean ok=true;
		try {
			String url = "http://www.robotserver.example/apk/3001/ver.json";
			String content= RobotRequest.getContent(url, 2000, 3000);
			JSONObject json = new JSONObject(content);
			if(json.length()>0){
				try{
					// versionCode arrives as a string; a non-numeric value or any missing key
					// falls into the catch below.
					this.serverVersionCode = Integer.parseInt(json.getString("versionCode"));
					Log.i("getServerVerCode",this.serverVersionCode+"");
					
					this.versionName = json.getString("versionName");
					this.versionMsg = json.getString("versionMsg");
					this.downloadUrl = json.getString("loadUrl");
				}catch(Exception e){
					// On a malformed body the fields get fallback values and false is returned, so
					// checkUpdate does not prompt.
					this.serverVersionCode = -1;
					this.versionName="";
					this.downloadUrl = "http://www.robotserver.example/apk/3001/privenia.apk";
					ok = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	private void showUpdateDialog(){ 
        String curVersionName=DeviceInfo.getVersionName(this.context);
        StringBuffer sb = new StringBuffer();  
        sb.append("");  
        sb.append(curVersionName);  
        sb.append("");  
  
        sb.append("");  
        sb.append(this.versionName);  
        sb.append("");  
        
        sb.append("");  
        sb.append(this.versionMsg);  
        sb.append(""); 
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("");   
        builder.setMessage(sb.toString());   
        builder.setPositiveButton("更新",   
                new DialogInterface.OnClickListener() {   
                    public void onClick(DialogInterface dialog, int which) {   
                        dialog.dismiss();
                        // The download starts only from this button. The negative button just
                        // closes the dialog, and the timestamp saved in checkUpdate still holds
                        // back the next prompt for this version.
                        showProgressDialog();
                    }   
                });   
        builder.setNegativeButton("以后再说",   
                new DialogInterface.OnClickListener() {   
                    public void onClick(DialogInterface dialog, int whichButton) {   
                        dialog.dismiss();						
                    }   
        });   
        AlertDialog alertDialog = builder.create();   
        alertDialog.show();   
	}
	
	/**
	 * obj carries an Integer code: 0 installs, 1 redraws progress, 2 reports failure. Case 1 reads
	 * downloadProgress when the message is handled, so the bar shows the latest value rather than
	 * the value at send time.
	 */
	private Handler updateHandler = new Handler() {   
	    @Override   
	    public void handleMessage(Message msg) {   
	        super.handleMessage(msg);
	        // The cast unboxes obj, so a message whose obj is not an Integer throws
	        // ClassCastException.
	        switch ((Integer)msg.obj) {   
	           case 0:   
	        	  Toast.makeText(context, "文件下载完成,正在安装更新", Toast.LENGTH_SHORT).show();
	              installApk();   
	              break;   
	           case 1:   
	              progressBar.setProgress(downloadProgress);   
	              percentText.setText(downloadProgress+"%");
	              break;   
	           case 2:
	              downloadDialog.dismiss();
	              Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
	              break;   
	           default :   
	              break;   
	        }   
	     };   
	};   
	 
	private void startDownload(){
		 DownloadThread downThread = new DownloadThread();
		 downThread.start();
	 }
	
	private void installApk(){  
        // Uses the directory and file name that DownloadThread writes; if the file is absent the
        // method returns without any message.
        File apkFile = new File(saveDir, "privenia.apk");  
        if (!apkFile.exists()) {  
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);   
        System.out.println("filepath="+apkFile.toString()+"  "+apkFile.getPath());   
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
        i.setDataAndType(Uri.parse("file://" + apkFile.toString()),   
                    "application/vnd.android.package-archive");   
        context.startActivity(i);
        // Kills the app's own process right after starting the installer activity.
        android.os.Process.killProcess(android.os.Process.myPid());  
    } 
	
	public void checkUpdate(){
		// Returns without any request once the activity is finishing.
		if(activity.isFinishing()) return ;
		boolean rst = this.fetchServerVersion();
		if(rst){
			int localVersionCode =  DeviceInfo.getVersionCode(this.context);
			Log.i("doIfUpdate","doing here");
			// The comparison is strict, so equal version codes never prompt.
			if(this.serverVersionCode>localVersionCode){
				Log.i("doIfUpdate",localVersionCode+"");
				Log.i("doIfUpdate",this.serverVersionCode+"");
				
				
				Calendar now = Calendar.getInstance();
				SharedPreferences sp = this.context.getSharedPreferences("robot_talk", Activity.MODE_PRIVATE);
				// The key includes the server version code, so a newer release prompts at once
				// even if an older one was shown this week.
				Long last_update = sp.getLong("update_time"+this.serverVersionCode, 0); //记录每个版本上次提示更新的时间
				// 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. The dialog shows when no
				// time is stored or more than that has passed.
				if(last_update==0 || ( (now.getTimeInMillis()-last_update) > 7*24*60*60*1000)){  //一周后再alert
					showUpdateDialog();
					SharedPreferences.Editor editor = sp.edit();
					// The time is saved when the dialog is shown, whether or not the user accepts.
					editor.putLong("update_time"+this.serverVersionCode, now.getTimeInMillis());
					editor.commit();		
				}
				Log.e("","Calendar"+now.getTimeInMillis());
			}
		}
	}
	
	protected void showProgressDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle("");
		LayoutInflater inflater = LayoutInflater.from(this.context);  
        View v = inflater.inflate(R.layout.download_progress, null);
        progressBar = (ProgressBar)v.findViewById(R.id.updateProgress);
        // Kept in fields because updateHandler's case 1 writes to them.
        percentText = (TextView)v.findViewById(R.id.downloadPesent);
        builder.setView(v); // 设置视图   
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {     
            public void onClick(DialogInterface dialog, int which) {   
                dialog.dismiss();
                // Only sets the flag; the download loop checks it after each chunk, stops and
                // closes the streams without installing.
                cancelled = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
        
        startDownload();	
	}
	
	public class DownloadThread extends Thread{
		public void run()
        {
            super.run();
            			
			try {
				// With external storage not mounted the thread ends without sending any message,
				// so the progress dialog stays open.
				if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
					String sdPath = Environment.getExternalStorageDirectory() + "/";
		            saveDir = sdPath+"download";
					// 设定连接目标
					URL downloadURL = new URL(downloadUrl);
					//  连接类的父类，抽象类 
					HttpURLConnection  httpURLConnection = (HttpURLConnection)
							// http的连接类 
							downloadURL.openConnection(); 	
					httpURLConnection.setReadTimeout(5000); //读取超时 单位毫秒
					// 设定请求方式
					httpURLConnection.setRequestMethod("GET");
					//  设定请求的字符集
					httpURLConnection.setRequestProperty("Charser", "");
					//取得文件大小
					int fileSize = httpURLConnection.getContentLength();
					InputStream inputStream = httpURLConnection.getInputStream();
					//创建文件夹
					File dir = new File(saveDir);
	                if (!dir.exists()) {
	                    dir.mkdir();
	                }
                    //  创建文件
	                File apkFile = new File(saveDir,"privenia.apk");
					FileOutputStream outputStream = new FileOutputStream(apkFile);
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length = 0;
					int total = 0;
					int progressWidth = 0;
					
					do {
						// read returns -1 at end of stream, which the length check below treats as
						// completion.
						length = inputStream.read(buffer);
						total+=length;
						// Example: total 1024 of fileSize 4096 gives 1024/4096*100 = 25.
						progressWidth = fileSize > 0 ? (int)(((float)total)/fileSize*100) : 0;
						downloadProgress = progressWidth;
						//告知主线程刷新进度条
						Message updateMsg = new Message();
    			    	updateMsg.obj=1;
						// One progress message is sent per buffer of up to 1024 bytes.
						updateHandler.sendMessage(updateMsg);
						
						// At end of stream the dialog is dismissed and code 0 is sent, which calls
						// installApk.
						if(length<=0){
				        	downloadDialog.dismiss();
				        	Message doneMsg = new Message();
		    		    	doneMsg.obj=0;
		    				updateHandler.sendMessage(doneMsg);  //下载完成后尝试安装
		    				break;
						}
						outputStream.write(buffer, 0, length);
					} while(!cancelled);
                    outputStream.close();
			        inputStream.close();	
				}
			} catch(MalformedURLException e){
        		e.printStackTrace();
        		// what is 0 and obj is 2; the handler switches on obj, so this is the failure
        		// case.
        		updateHandler.sendMessage(updateHandler.obtainMessage(0, 2));
        	} catch (IOException e) {
        		e.printStackTrace();
        		updateHandler.sendMessage(updateHandler.obtainMessage(0, 2));
        	}
        }
	}
	
}
