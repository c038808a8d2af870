/*
 * Records microphone audio to a file under external storage and returns the elapsed time in whole
 * seconds. toggleRecording(true) starts a new MediaRecorder and stamps startTime;
 * toggleRecording(false) stops and releases it and stamps endTime. The file index comes from the
 * "num" key in the "recNum" preferences, which this class reads but never writes.
 */
package com.privenia.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class VoiceRecorder {
	private MediaRecorder recorder = null;
	private String filePath = null;
	private Context context ;
	private MediaPlayer player = null;
	long startTime ;
	long endTime ;
	
	public VoiceRecorder(Context context){
		this.context = context;
	}
	private void startRecording() {
		recorder = new MediaRecorder();
		try {
			SharedPreferences sp = context.getSharedPreferences("recNum", Context.MODE_PRIVATE);
			int num = sp.getInt("num",0);
			Log.i("recording sp num",""+num);
			File sdCard = Environment.getExternalStorageDirectory();
			String fileDir = sdCard.getAbsolutePath() + "/privenia_records";
			File dir = new File(fileDir);
			if(!dir.exists())
				dir.mkdirs();
			filePath = fileDir+"/rec_"+num+".amr";
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(filePath);
			// prepare must come after the source, format, encoder and output file are set. Any
			// failure releases the recorder and leaves it null, so a later stop does nothing.
			recorder.prepare();
			recorder.start();

		} catch (Exception e) {
			e.printStackTrace();
			if (recorder != null) {
				Log.i("MediaRecorder", "doing release");
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		}
	}

	private void stopRecording() {
		if (null != recorder) {
			Log.i("MediaRecorder", "doing release and stop");
			recorder.setOnErrorListener(null);
			recorder.setPreviewDisplay(null);
			try{
				// stop can throw when no valid audio was captured; every exception is logged and
				// the recorder is still released in finally.
				recorder.stop();	
			}catch (IllegalStateException e) {  
				Log.w("record", "stopRecord", e);  
	        } catch (RuntimeException e) {  
	        	Log.w("record", "stopRecord", e);  
	        } catch (Exception e) {  
	        	Log.w("record", "stopRecord", e);  
	        } finally {
				recorder.release();
				recorder = null;
	        }  	
		}
	}

	public int toggleRecording(boolean recording) {
		if (recording) {
			startRecording();
			startTime = System.currentTimeMillis();
		} else {
			stopRecording();
			endTime = System.currentTimeMillis();
		}
		// Example: start at 10,000 ms and stop at 13,700 ms gives 3700/1000 = 3 by integer
		// division. Returns 0 on a start call that follows an earlier stop, because the new
		// startTime is later than the old endTime.
		return startTime>0 && endTime>0 && endTime>startTime ? Math.round((endTime-startTime)/1000) : 0 ;
	}
}
