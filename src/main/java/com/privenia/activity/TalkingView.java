/*
 * Renders a chat screen as a LinearLayout: it inflates the message layout, loads stored history
 * from the message database ten rows at a time, and turns each ChatMessage into a bubble view
 * chosen by its openid, type and weather data. Outgoing text and recorded voice are first inserted
 * into the database and shown, then sent on a worker thread; replies come back through Handlers to
 * the UI thread, where handleJsonMessage parses the JSON, updates the level header and
 * preferences, and stores and renders the reply. Images and audio are fetched on background
 * threads and handed back through imageHandler and audioHandler. One shared MediaPlayer, together
 * with lastAudioUrl, decides whether a tap on a voice bubble starts, pauses, resumes or switches
 * playback. The emotion pager, the overflow menu and the voice/keyboard toggle are wired up when
 * their buttons are touched.
 */
package com.privenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.baidu.mobstat.StatService;
import com.privenia.message.ChatMessage;
import com.privenia.message.MessageDb;
import com.privenia.util.AdEventLogger;
import com.privenia.util.AudioCache;
import com.privenia.util.BitmapUtil;
import com.privenia.util.ExpressionSpanBuilder;
import com.privenia.util.ImageCache;
import com.privenia.util.ImageFileCache;
import com.privenia.util.WeatherIconMapper;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingView extends LinearLayout {
	private Context context;
	// 用于转换布局编译器的对象
	private LayoutInflater inflater = null;
	// 消息布局
	private LinearLayout messageLayout = null;
	// 发送按钮
	private ImageButton sendButton = null;
	// 文本输入框
	private EditText msgEdit = null;
	/**
	 * In-memory copy of the shown messages: history rows are put at index 0 and new messages are
	 * appended, so the order follows the screen from top to bottom.
	 */
	private List<ChatMessage> messages = null;
	/**
	 * Memory cache, checked first by loadBitmap before the file cache below.
	 */
	private ImageCache imageCache = null;
	/**
	 * Disk cache for images; loadBitmap reads from it and downloads into it only while
	 * sdCardMounted is true.
	 */
	private ImageFileCache fileImageLoader = null;
	/**
	 * One player shared by every voice bubble; null means none exists, and each completion
	 * listener releases it and sets it back to null.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Ref of the voice bubble tapped last; the next tap compares against it to choose between
	 * switching players and pausing or resuming the current one.
	 */
	private String lastAudioUrl = null;
	private MessageDb messageDb = null;
	/**
	 * Holds every bubble; each bubble's tag is its database id, which loadMoreHistory reads from
	 * the first child to fetch older rows.
	 */
	private ElasticScrollView scrollView = null;
	/**
	 * Read from the "isFirstIn" preference in sendWelcomeMessage.
	 */
	private boolean firstRun = false;
	/**
	 * Supplied by the caller; on first run it chooses between the built-in welcome JSON and a
	 * register request to the server.
	 */
	private boolean networkAvailable = true;
	/**
	 * Set by checkSdCard; when false, loadBitmap gives up after a memory-cache miss and returns
	 * null.
	 */
	boolean sdCardMounted = true;
	/**
	 * Decoded the first time a bubble of this side is built, then reused for later bubbles.
	 */
	private Bitmap selfAvatar = null;
	private Bitmap npcAvatar = null;
	private AudioCache audioCache;
	/**
	 * Animation of whichever play button started last; it is stopped on pause, on completion and
	 * when playback switches to another bubble.
	 */
	AnimationDrawable audioAnimation;
	private PopupWindow menuPopup;
	private ListView menuList;
	/**
	 * Rebuilt by initMenuList before each popup; the list order gives the positions that
	 * showMenuPopup's click handler branches on.
	 */
	private List<Map<String, String>> menuItems;
	private VoiceRecorder audioRecorder;
	private ViewPager viewPager;
	/**
	 * The four emotion grids in page order, backing the pager adapter built in initEmotionPager.
	 */
	private ArrayList<GridView> emotionPages;
	private GridView emotionGrid,emotionGrid2,emotionGrid3,emotionGrid4;
	/**
	 * Per page, image resource ids and the matching text codes at the same index; a picked cell's
	 * image is shown over its text code in the input.
	 */
	private int[] emotionImages,emotionImages2,emotionImages3,emotionImages4;
	private String[] emotionTexts,emotionTexts2,emotionTexts3,emotionTexts4;
	private ImageView pageSelect0,pageSelect1,pageSelect2,pageSelect3;
	private Activity activity;
	/**
	 * Context used to build the emotion adapters and image spans.
	 */
	private Context emotionContext;
	/**
	 * Looked up with the same id as msgEdit; emotion pages 2 to 4 append to this field, while page
	 * 1 appends to msgEdit.
	 */
	private EditText inputEdit;
	/**
	 * Screen size in pixels, used to scale the background and to pick bubble widths in
	 * createMessageView.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Header views for the level number and title, filled from preferences in initViews and from
	 * replies in handleJsonMessage.
	 */
	private TextView levelIcon;
	private TextView levelText;
	/**
	 * Device id, sent as the openid parameter with every text request in sendText.
	 */
	private String imei;
	
	/**
	 * Gets either a reply body or a failed send, told apart by the exact runtime class of obj: a
	 * plain TextView is the error marker of a failed send with its row id in arg2; anything else
	 * is cast to String and parsed as reply JSON.
	 */
	final Handler textHandler = new Handler() {
    	 @Override
    	 public void handleMessage(Message msg) {
    		//不是json
    		if(msg.obj.getClass() == TextView.class){
    			// Marks the row as failed and makes its error marker clickable for resending.
    			bindResendClick(msg.obj,msg.arg2);
    		}
    		else{
	    		String str = (String)msg.obj;
	    		handleJsonMessage(str);
    		}
    	 }
     };
     
     /**
      * Created while the view is built, so it delivers worker-thread results to that thread, where
      * the ImageView may be touched.
      */
     final Handler imageHandler = new Handler() {
    	 @Override
    	 public void handleMessage(Message msg) {
    		// 主要在这里接收从子线程中获取的返回信息
    		ImageLoadTask img = (ImageLoadTask) msg.obj;
    		// Only non-null bitmaps are posted here by createMessageView's loader thread.
    		setImageContent(img);
    	 }
     };
     
     /**
      * Receives the finished audio download for one bubble; the task carries the url and the
      * bubble root.
      */
     final Handler audioHandler = new Handler() {
    	 @Override
    	 public void handleMessage(Message msg) {
    		// 主要在这里接收从子线程中获取的返回信息
    		AudioLoadTask obj = (AudioLoadTask) msg.obj;
    		updateAudioLoading(obj);
    	 }
     };
     
     /**
      * Any message, whatever its contents, starts a screenshot share.
      */
     final Handler shareHandler = new Handler() {
    	 @Override
    	 public void handleMessage(Message msg) {
    		 shareToMoments();
    	 }
     };
     
     /**
      * Success path of uploadAudio: obj holds the server's reply JSON for a voice message.
      */
     final Handler replyHandler = new Handler(){
    	 @Override
    	 public void handleMessage(Message msg){
    		 String json = (String)msg.obj;
    		 onTextReply(json);
    	 }
     };
     
	/**
	 * Created in the constructor from the given context.
	 */
	public Tencent tencentAuth;

	/**
	 * Order matters: screen metrics come before initViews, which scales the background and sizes
	 * bubbles with them; initViews must run before sendWelcomeMessage, which renders into
	 * scrollView; activity is assigned only after both, so code reached during those two calls
	 * finds it null; the menu and voice buttons are wired last, once the layout is attached.
	 */
	public TalkingView(Context context, Handler handler,Activity activity,boolean networkAvailable) {
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);//转换布局编译器
		this.messageDb = new MessageDb(context);
		this.messages = new ArrayList<ChatMessage>();
		this.imageCache = new ImageCache(context);
		this.fileImageLoader = new ImageFileCache();
		this.networkAvailable = networkAvailable;
       	DisplayMetrics metric = new DisplayMetrics();
       	// Reads metrics from the activity argument directly, since the activity field is not yet
       	// assigned here.
       	activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
       	this.screenWidth = metric.widthPixels;  // 屏幕宽度（像素
       	this.screenHeight = metric.heightPixels;  // 屏幕高度
   		// Shows a toast when external storage is not mounted, and leaves sdCardMounted false so
   		// image loading skips the file cache.
   		checkSdCard();
		initViews();
		this.sendWelcomeMessage();
		this.activity=activity;
		this.emotionContext = context;
		// Found through this view's hierarchy, which exists only after initViews added
		// messageLayout.
		inputEdit = (EditText) findViewById(R.id.et_msgInfo);
		tencentAuth =  Tencent.createInstance("YOUR_QQ_APP_ID",context);
		this.audioRecorder = new VoiceRecorder(context);
		initMenuButton();
		initVoiceButtons();
	}
	
	/**
	 * Callers pass 9999999 for the first page and the top bubble's message id for older pages,
	 * with count 10. Each row is inserted at view position 1 and at index 0 of messages, so a
	 * later cursor row lands above an earlier one: the cursor's order is reversed on screen.
	 */
	private void loadHistory(ElasticScrollView container ,Integer from ,Integer count) {
		Cursor cursor = this.messageDb.queryMessages(from,count);
		Log.e("", ""+cursor.getCount());
		// An empty page tells scrollView that no older data is left.
		if(cursor.getCount() == 0){
			this.scrollView.noMoreData = true;
		}
		while(cursor.moveToNext()){
			String text = cursor.getString(cursor.getColumnIndex("content"));
			Integer type = cursor.getInt(cursor.getColumnIndex("type"));
			String ref = cursor.getString(cursor.getColumnIndex("ref"));
			String openid = cursor.getString(cursor.getColumnIndex("openid"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			// isfail is 1 for a send that failed; such rows get their error marker tagged and made
			// clickable for resending.
			Integer error = cursor.getInt(cursor.getColumnIndex("isfail"));
			Integer msgId = cursor.getInt(cursor.getColumnIndex("id"));
			Integer duration = cursor.getInt(cursor.getColumnIndex("duration"));
			String other = cursor.getString(cursor.getColumnIndex("other"));
			ChatMessage m = new ChatMessage();
			m.setOpenid(openid);
			m.setRef(ref);
			m.setContent(text);
			m.setType(type);
			m.setTime(time);
			m.setIsFail(error);
			m.setDuration(duration);
			// other holds the weather JSON; it is copied only when present, and createMessageView
			// compares it against the empty string.
			if(other!=null)
				m.setOther(other);
			this.messages.add(0,m);
			// Inserting at position 1 also places the bubble in the scroll view; msgId becomes its
			// tag.
			View v = this.createMessageView(m,1,msgId);			
			if(error==1){
				View view = v.findViewById(R.id.error);
				// The tag gives the resend dialog the text, row id and type it needs to rebuild
				// the message.
				MessageTag errorTag = new MessageTag();
				errorTag.text = text;
				errorTag.msgId = msgId;
				errorTag.type = type;
				if(view != null){
		        	view.setTag(errorTag);
		        	// bindResendClick also writes fail state 1 again and makes the marker visible.
		        	bindResendClick(view,msgId);
				}
			}
		}
		cursor.close();
	}
	
	// 更新TextView   
    private void updateAudioLoading(AudioLoadTask obj) {   
    	// Runs on the UI thread after fetchAudio returns; success is judged by asking the cache,
    	// not by a return value.
    	TextView loading = (TextView) obj.view.findViewById(R.id.audio_loading);
		if(!this.audioCache.isCached(obj.url)){
			// On failure the indicator stays visible with a failure text, which also keeps the
			// play handler ignoring taps, since it acts only when the indicator is not visible.
			loading.setText("下载失败");
		}
		else{
			// INVISIBLE keeps the indicator's space in the bubble layout and unlocks the play
			// button.
			loading.setVisibility(View.INVISIBLE);
		}
    }  
    
    //删除聊天记录 
    public static boolean deleteRecursive(File fileOrDirectory) {
		  boolean success = false;
	      if (fileOrDirectory.isDirectory()){
	    	  String[] children = fileOrDirectory.list();
	    	  for (int i = 0; i < children.length; i++){
				  success=deleteRecursive(new File(fileOrDirectory, children[i]));
				  if (!success) {
			           return false;
			      }
	    	  }
	      }
	      success=fileOrDirectory.delete();
		  return success;
     }
    //显示浮窗
    private void showMenuPopup(int tab){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View popupView = inflater.inflate(R.layout.sharelist, null);  
 
		menuList = (ListView) popupView.findViewById(R.id.shareList);
		menuPopup = new PopupWindow(popupView);
		menuPopup.setFocusable(true);
		menuList.setAdapter(new SimpleAdapter(context,menuItems,R.layout.popupwindow,
		new String[]{"share_key"}, new int[]{R.id.tv_list_item}));
		menuList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				// The popup closes before any action, so a started activity does not open under a
				// visible menu.
				menuPopup.dismiss();
				//清除聊天记录
				if(position == 1){
					StatService.onEvent(context, "100007", "clearHistory", 1);
					// Clearing covers the database, the in-memory list and the bubbles, then the
					// recorded voice folder and the audio cache folder on external storage.
					messageDb.clearAll();//清除数据库记录 
		            messages.clear();
		            scrollView.clearItems();//infolayout清空
		            String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		        	String recordsDir = sdCard+"/privenia_records";
		            deleteRecursive(new File(recordsDir));
		        	String audioCacheDir = sdCard+"/AudioCach";
		        	deleteRecursive(new File(audioCacheDir));
		            Toast.makeText(getContext(), "聊天记录已清除", Toast.LENGTH_SHORT).show();
				}else if(position == 0){
					Intent intent = new Intent();
					intent.setClass(context, SettingActivity.class);
					context.startActivity(intent);
					
				}else if(position == 2){
					StatService.onEvent(context, "100006", "feedback", 1);
					Intent intent = new Intent();
					intent.setClass(context, FeedBackActivity.class);
					context.startActivity(intent);
				}
			}
		});
	
		// Measured with no size limit to get the list's natural size before the popup is sized.
		menuList.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
		menuPopup.setWidth(menuList.getMeasuredWidth());
		// Height is three times the measured height plus 20, matching the three menu entries: a
		// measured 40 px gives (40 + 20) * 3 = 180 px.
		menuPopup.setHeight((menuList.getMeasuredHeight()+20)*3);
		menuPopup.setOutsideTouchable(true);  
		menuPopup.update(); 
		
		// Gives the popup a background; outside-touch dismissal relies on one being set.
		menuPopup.setBackgroundDrawable(new BitmapDrawable()); 
    }
    //文本消息回复
    private void onTextReply(String result) {
    	// Voice replies take the same parse, store and render path as text replies.
    	handleJsonMessage(result);
    }
    //sdcard是否存在
 	private void checkSdCard() {
 		// Only MEDIA_MOUNTED counts as usable storage; read-only or removed states all set the
 		// flag false.
 		sdCardMounted = Environment.getExternalStorageState().equals(
 				Environment.MEDIA_MOUNTED);
 		if (!sdCardMounted) {
 			Toast.makeText(getContext(), "储存卡已拔出，图片将无法显示", Toast.LENGTH_LONG
 					).show();
 		}
 	}
 	
 	//show插页广告
 	private void showInterstitialAd(){
 		WeChartActivity chatActivity = (WeChartActivity)context;
 		if(chatActivity.adEnabled==1){
	 		if (chatActivity.adProvider==1){
	 			// A new ad object is created on each call; loadAd below only requests it.
	 			final InterstitialAd interstitialAd = new InterstitialAd(context, "YOUR_BAIDU_AD_PLACE_ID");//插页广告位ID
	 			interstitialAd.setListener(new InterstitialAdListener() {
	 				//展示成功
	 				@Override
	 				public void onAdPresent() {
	 					Log.e("TEST", "b-i->onAdPresent");
	 				}
	 				//展示结束
	 				@Override
	 				public void onAdDismissed() {
	 					Log.e("TEST", "b-i->onAdDismissed");
	 				}
	 				//展示失败
	 				@Override
	 				public void onAdFailed(String reason) {
	 					Log.e("TEST", "b-i->onAdFailed");
	 				}
	 				//申请广告成功
	 				@Override
	 				public void onAdReady() {
	 					Log.e("TEST", "b-i->onAdReady");
	 					// The ad is displayed only once it has loaded, on top of the host
	 					// activity.
	 					interstitialAd.showAd(activity);
	 				}
	 				//点击
	 				@Override
	 				public void onAdClick(InterstitialAd ad) {
	 					Log.e("TEST", "b-i->onAdClick");
	 				}
	 			});
	 			interstitialAd.loadAd();
	 		}
	 		else{
	 			// Created with the activity field, which is set by the end of the constructor.
	 			final InterstitialAD gdtAd = new InterstitialAD(activity, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID");//插页slot/app ID
	 			final AdEventLogger adLogger = new AdEventLogger(activity);
	 			gdtAd.setADListener(new AbstractInterstitialADListener() {
	 	
	 		      @Override
	 		      public void onNoAD(int errorCode) {
	 		      }
	 		      
	 		      @Override
	 		      public void onADReceive() {
	 		    	 // Shows the ad as soon as it arrives, then records the receive event through
	 		    	 // AdEventLogger.
	 		    	 gdtAd.show();
	 		    	 adLogger.logEvent("lamaGDT", "onInterstitialReceiv");
	 		      }
	 	           @Override
	 	            public void onADClicked() {
	 	    	     // The parent callback runs before the click is recorded.
	 	    	     super.onADClicked();
	 	    	     adLogger.logEvent("lamaGDT", "onInterstitialClick");
	 	          }
	 		    });
	 			gdtAd.loadAD();
	 		}
 		}
 	}


 	/**
 	 * Attaches the inflated layout, applies the background, fills the level header, loads the
 	 * newest history page and wires the send, refresh, level and keyboard listeners.
 	 */
 	private void initViews() {
 		// 将layout.xml中的控件添加到MessageLayout中
 		this.messageLayout = (LinearLayout) inflater.inflate(R.layout.message_layout, null);
 	
 		// Adding the layout here is what lets later findViewById calls on this view find its
 		// children.
 		this.addView(messageLayout);
 		// 发送按钮
 		this.sendButton = (ImageButton)messageLayout.findViewById(R.id.bt_send_msginfo);
 		// 文本输入框
 		this.msgEdit = (EditText) messageLayout.findViewById(R.id.et_msgInfo);
 		this.scrollView = (ElasticScrollView) messageLayout.findViewById(R.id.lv_contain_msg);
 		//音频缓存
 		this.audioCache = new AudioCache();
 		//背景设置
    	Bitmap bitmap = BitmapUtil.loadCachedBitmap("bg_800.jpg.cache");
		// A missing cached background falls back to the default drawable; otherwise the image is
		// scaled to the screen size and tiled in both directions.
		if(bitmap == null){
 			this.scrollView.setBackgroundResource(R.drawable.bg);//default background
		}
		else{
			Bitmap bmp = BitmapUtil.scaleBitmap(bitmap,this.screenWidth,this.screenHeight);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp); 
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
 			this.scrollView.setBackgroundDrawable(bitmapDrawable);//background
		}
		//等级信息
		levelIcon = (TextView)messageLayout.findViewById(R.id.f_icon);
		levelText = (TextView)messageLayout.findViewById(R.id.f_text);
		// "robot_talk" holds the level and title that handleJsonMessage writes; before any reply,
		// level 1 and the default title are shown.
		SharedPreferences preferences = context.getSharedPreferences("robot_talk",Context.MODE_PRIVATE);
		String level_desc = preferences.getString("title", "初次相识");
		int level = preferences.getInt("level",1);
		
		levelText.setText(level_desc);
		levelIcon.setText(""+level);
		
		Log.e("TalkingView", "level="+level);
		Log.e("TalkingView", "title="+level_desc);
		//聊天记录
		loadHistory(scrollView,9999999,10);
		// 滚动到最后
		scrollToBottom();
		
		//iMEI
		imei = DeviceInfo.getDeviceId(context);
		
		final List<ChatMessage> listItem = new ArrayList<ChatMessage>();
		//发送监听
		this.sendButton.setOnTouchListener(new OnTouchListener(){
 			@Override
 			public boolean onTouch(View v, MotionEvent event){
 				switch(event.getAction()){
 					case MotionEvent.ACTION_DOWN:
 						// 图像改为按下时图像
 						((ImageButton) v).setImageDrawable(getResources().getDrawable(
 									R.drawable.send_press));
 						break;
 					case MotionEvent.ACTION_UP:
 						// 图像改为按键的原始图像
 						((ImageButton) v).setImageDrawable(getResources().getDrawable(
 									R.drawable.send_message));
 						// 获取输入框文本内容
 						String msgInfo = msgEdit.getText().toString();
 						// 判断如果输入框内容为空则提示不能发送空消息
 						if (msgInfo.equals("")) {
 							// Empty input shows a toast and returns false without sending; only
 							// the literally empty string is blocked, so whitespace is sent.
 							Toast.makeText(getContext(), "消息不能为空",
 									Toast.LENGTH_SHORT).show();
 							return false;
 						} else {
 							
 							// The field is cleared first; sendText works from the captured string.
 							msgEdit.setText("");
 							sendText(msgInfo,false);
 							
 						}
 						break;

 				}
 				return true;
 			}
 		});
		
		// Moves the refresh request from the worker thread to this thread, where loadMoreHistory
		// changes views.
		Handler mHandler = new Handler(){
             @Override
             public void handleMessage(Message msg){
                     String text = (String)msg.obj; 
                     loadMoreHistory(text);
             }
		};
		
		// Pull-to-refresh starts a thread whose only work is posting back to mHandler, so the
		// history load runs on the UI thread after the callback returns.
		this.scrollView.setonRefreshListener(new ElasticScrollView.RefreshListener() {  
            @Override
            public void onRefresh() {  
                    new Thread(new Runnable() {  
 
                            @Override  
                            public void run() {  
                                    //耗时操作  
                            		Message msg = mHandler.obtainMessage(0, "new Text");  
                            		
                            		mHandler.sendMessage(msg);  
                            }  
                    }).start();  
            }  
		});  
		
		//滚动列表
		this.msgEdit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// Tapping the input scrolls to the newest message.
				scrollToBottom();
			}
			
		});
		//等级对话框
		this.messageLayout.findViewById(R.id.level_dialog_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				new LevelDialog.Builder(TalkingView.this.context).setButton("queding", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();//close dialog
					}
				}).create().show();
				showInterstitialAd();
				StatService.onEvent(context, "100009", "levelInfomation", 1);
			}
		});
		//键盘布局
		KeyboardLayout mainLayout = (KeyboardLayout)findViewById(R.id.body);
		// When the soft keyboard appears the list scrolls to the bottom so the newest message
		// stays in view; other states are ignored.
		mainLayout.setOnkbdStateListener(new KeyboardLayout.KeyboardStateListener() {

            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                case KeyboardLayout.KEYBOARD_SHOWN:
                	 scrollToBottom();
                    break;
                default:
                    break;
                }
            }
        });

 	}
 	//抽屉列表初始化
	private void initMenuList(){
		menuItems = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>(); 
		item.put("share_key", "设置");
		menuItems.add(item);		
		item = new HashMap<String, String>(); 
		item.put("share_key", "清除聊天记录");
		menuItems.add(item);
		item = new HashMap<String, String>(); 
		item.put("share_key", "反馈");
		menuItems.add(item);
	}
	
	/**
	 * Runs on the UI thread through shareHandler; register is called before the screenshot share
	 * on the same WeChatShare instance.
	 */
	private void shareToMoments(){
		WeChatShare share = new WeChatShare(activity);
		share.register();
		share.shareScreenshot();
	}

	
	/**
	 * Expects viewPager and emotionImages to be set by the emotion button handler first. Only the
	 * first page gets an adapter here; pages 2 to 4 are filled by PageChangeListener when
	 * selected. The grids are freshly inflated and replace the ones found by id.
	 */
	private void initEmotionPager()
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		emotionPages = new ArrayList<GridView>();	
		emotionGrid = (GridView)inflater.inflate(R.layout.gridview, null);// GridView
		// 生成动态数组，并且转入数据
		List<Map<String, Object>> emotionList = new ArrayList<Map<String, Object>>();
		// Reads 24 entries, so the first image array must hold at least 24 ids.
		for (int i = 0; i < 24; i++) {
			Map<String, Object> map = new HashMap<String, Object>();			
			map.put("image", emotionImages[i]);
			emotionList.add(map);
		}
		// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		SimpleAdapter imageAdapter = new SimpleAdapter(emotionContext,
				emotionList,							  // 数据来源
				R.layout.emotion,
	            new String[] { "image" },				  // 动态数组与ImageItem对应的子项
		        new int[] { R.id.emoImage}
		        );
		// 添加并且显示
		emotionGrid.setAdapter(imageAdapter);
		// 添加消息处理
		emotionGrid.setOnItemClickListener(new ItemClickListener());
		//添加到表情页面
		emotionPages.add(emotionGrid);
		//加入第二页
		emotionGrid2 = (GridView)inflater.inflate(R.layout.gridview2, null);
		emotionPages.add(emotionGrid2);
		//加入第三页
		emotionGrid3 = (GridView)inflater.inflate(R.layout.gridview3, null);
		emotionPages.add(emotionGrid3);
		//加入第四页
		emotionGrid4 = (GridView)inflater.inflate(R.layout.gridview4, null);
		emotionPages.add(emotionGrid4);
		
		
		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public int getCount() {
				return emotionPages.size();
			}
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(emotionPages.get(position));
			}
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(emotionPages.get(position));
				return emotionPages.get(position);
			}
		};
		
		// The page listener also switches the page indicator and fills pages 2 to 4.
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	


	
	/**
	 * Chooses a layout by checking in order: empty openid with type other than 4 gives an own text
	 * bubble; then type 2 an incoming voice bubble; 3 an image; 4 an own voice bubble; a non-empty
	 * other a weather card; anything else an incoming text bubble. Because the first test comes
	 * first, a type 2 message with empty openid renders as own text. The view is tagged with msgId
	 * and appended when position is -1, otherwise inserted at position.
	 */
	public View createMessageView(final ChatMessage m,int position, Integer msgId) {
		View chatItem;
		// Size argument passed to ExpressionSpanBuilder; the default applies when no screen-width
		// branch changes it.
		int width = 60;
		final int message_type = m.getType();
		String content;
		
		if(m.getOpenid().length()==0 && message_type != 4){
			chatItem = inflater.inflate(R.layout.messageto, null);
			ImageView avatar = (ImageView) chatItem.findViewById(R.id.iv_user_photo);
			TextView showTo = (TextView) chatItem.findViewById(R.id.tv_show_tomsg);
			if(selfAvatar == null)
				selfAvatar = BitmapUtil.setThemeBackground(chatItem, avatar,"self",60);
			else
				avatar.setBackgroundDrawable(new BitmapDrawable(selfAvatar));
			//自话内容
			if(this.screenWidth>1000){
				width = 270;
			}
			else if(this.screenWidth > 700){
				width = 90;
			}
			else if(this.screenWidth < 350){
				width = 36;
			}
			else{
				width = 60;
			}
			content = m.getContent();
			if(content == null)
				content = "";
			// The pattern matches "/:" followed by characters that are neither CJK ideographs nor
			// '/', so "/:abc" is one emotion code while the text around it stays plain.
			showTo.setText(ExpressionSpanBuilder.buildExpressionSpannable(context, content, "/:[^\u4e00-\u9fa5/]+",width));
		}
		//npc音频消息
		else if(message_type == 2){
			chatItem = inflater.inflate(R.layout.messageinfoaudio, null);
			final View audioItem = chatItem;
			ImageView avatar = (ImageView) chatItem.findViewById(R.id.iv_user_photo);
			if(npcAvatar == null)
				npcAvatar = BitmapUtil.setThemeBackground(chatItem, avatar,"npc",60);
			else
				avatar.setBackgroundDrawable(new BitmapDrawable(npcAvatar));
			//音频播放
			final ImageView imageButton = (ImageView) chatItem.findViewById(R.id.button_audio);
			// ref is the remote audio address; playback reads the local cached copy from
			// audioCache.cachePath.
			final String audioUrl = m.getRef();
			//文本内容
			TextView audioConent = (TextView) chatItem.findViewById(R.id.audio_content);
			audioConent.setText(m.getContent());
			//播放长度
			Integer total_duration = m.getDuration();
			TextView audioDuration = (TextView) chatItem.findViewById(R.id.audio_duration);
			audioDuration.setText(""+total_duration+"'' ");
			// The duration is capped at 80 for sizing: 5 s gives right padding 60 and container
			// width 75, while 120 s gives 135 and 150.
			Integer pading = total_duration >80 ? 80:total_duration;
			final TextView audioContainer = (TextView) chatItem.findViewById(R.id.audio_container);
			final TextView audioLoading = (TextView) chatItem.findViewById(R.id.audio_loading);
			//background width
			chatItem.setPadding(5, 5, 55+pading,5);
			audioContainer.setWidth(70+pading);
			
			//loading workthread
			audioLoading.setVisibility(View.VISIBLE);
			// Downloads into the audio cache off the UI thread, then posts the bubble to
			// audioHandler whether or not the download worked.
			new Thread(new Runnable() { 
		        public void run() { 
		        	AudioLoadTask aud =new AudioLoadTask();
		        	audioCache.fetchAudio(audioUrl);
		        	aud.url = audioUrl;
		        	aud.view = audioItem;
		        	Message msg = audioHandler.obtainMessage(0, aud);
				    audioHandler.sendMessage(msg);
		        }
		    }).start();
			
			// Three cases share mediaPlayer: no player creates one for this bubble; a different
			// url than lastAudioUrl stops and releases the old player and starts a new one; the
			// same url toggles pause and resume.
			imageButton.setOnClickListener(new  OnClickListener(){
				@Override
				public void onClick(View view) {
					try { 
					Log.e("",""+mediaPlayer+"---mp");
					if(audioLoading.getVisibility() != View.VISIBLE){
						// Listeners are set before prepareAsync, and playback and the animation
						// begin only in onPrepared.
						if(mediaPlayer == null){
							Log.e("","loading");
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						        @Override
						        public void onPrepared(MediaPlayer mp) {
						           audioLoading.setVisibility(View.INVISIBLE);
						            Log.e("","prepare");
						            mediaPlayer.start();
						            imageButton.setImageResource(R.drawable.audioplay);
						        	audioAnimation = (AnimationDrawable)imageButton.getDrawable();
						            audioAnimation.start();
						            }
						        });
							Log.e("","audio data url"+audioCache.cachePath(audioUrl));
							mediaPlayer.setDataSource(audioCache.cachePath(audioUrl));
							mediaPlayer.prepareAsync();
							
							// Completion releases and clears the player, so the next tap on any
							// bubble takes the no-player path.
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								@Override 
								public void onCompletion(MediaPlayer mp) {
									mp.release(); 
									mediaPlayer=null;
									
									if(audioAnimation!=null){
										audioAnimation.stop();
									}
									imageButton.setImageResource(R.drawable.play_icon3);
								}
							});
						}
						else{
							// Switching bubbles stops and releases the old player and its
							// animation before the new one is created.
							if(!audioUrl.equals(lastAudioUrl)){
								//删除原来的播放器
								if(mediaPlayer != null){
									mediaPlayer.stop();
									mediaPlayer.release();
								}
								if(audioAnimation!=null)
									audioAnimation.stop();
								mediaPlayer = null;
								
								mediaPlayer = new MediaPlayer();//初始化播放器对象 
								mediaPlayer.setDataSource(audioCache.cachePath(audioUrl)); 
								
								mediaPlayer.prepareAsync();
								mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						            @Override
						            public void onPrepared(MediaPlayer mp) {
						            
						            mediaPlayer.start();//播放
						            imageButton.setImageResource(R.drawable.audioplay);
						            audioAnimation =(AnimationDrawable)imageButton.getDrawable();
						            audioAnimation.start();
						            }
						        });
								
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.release();  
										mediaPlayer=null;
										
										if(audioAnimation!=null){
											audioAnimation.stop();
										}
										imageButton.setImageResource(R.drawable.play_icon3);
									}
								});
							}
							else{
								// Same bubble: a playing player is paused, otherwise it is resumed
								// and the animation restarted.
								if(mediaPlayer!=null && mediaPlayer.isPlaying()){
									mediaPlayer.pause();
									audioAnimation.stop();
									imageButton.setImageResource(R.drawable.play_icon3);
								}
								else{
									mediaPlayer.start();
									//播放动画
									imageButton.setImageResource(R.drawable.audioplay);
									audioAnimation = (AnimationDrawable)imageButton.getDrawable();
            						audioAnimation.start();
								}
							}
						}
						// Set after every tap that passes the loading check, whichever case ran.
						lastAudioUrl = audioUrl;
					}
					} catch (IOException e) {  
	                    Log.e("",e.getMessage().toString());
	                    e.printStackTrace();  
	                } 
				}
			});
			
			
		}
		//图片消息
		else if(message_type == 3){
			// Shows the default image at once; a worker loads the real bitmap through loadBitmap
			// and posts it only when non-null, so a failed load leaves the default image in place.
			chatItem = inflater.inflate(R.layout.messageinfoimg, null);
			ImageView avatar = (ImageView) chatItem.findViewById(R.id.iv_user_photo);
			if(npcAvatar == null)
				npcAvatar = BitmapUtil.setThemeBackground(chatItem, avatar,"npc",60);
			else
				avatar.setBackgroundDrawable(new BitmapDrawable(npcAvatar));
			final ImageView imageView = (ImageView) chatItem.findViewById(R.id.id_img);
			final String imageUrl = m.getRef();
			Log.e("", "img="+m.getRef());
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_default);
			imageView.setImageBitmap(thumb);
			// 开启子线程来执行加载过程   
	        new Thread(new Runnable() { 
		        public void run() { 
		        	Bitmap bitmap = loadBitmap(imageUrl);
		        	if(bitmap != null){
		        		ImageLoadTask task = new ImageLoadTask();
		        		task.bitmap = bitmap;
		        		task.url = imageUrl;
		        		task.imageView = imageView;
		        		Message msg = imageHandler.obtainMessage(0, task);  
		        		// 把数据返回的主线程接口上 
		        		imageHandler.sendMessage(msg);  
		        	}
		        }
		    }).start();
		}
		//用户语音聊天
		else if(message_type == 4){
			// ref is a local file path of the recording, used directly as the data source.
			chatItem = inflater.inflate(R.layout.messagepostaudio, null);
			ImageView avatar = (ImageView) chatItem.findViewById(R.id.iv_user_photo);
			if(selfAvatar == null)
				selfAvatar = BitmapUtil.setThemeBackground(chatItem, avatar,"self",60);
			else
				avatar.setBackgroundDrawable(new BitmapDrawable(selfAvatar));
			final ImageView button = (ImageView) chatItem.findViewById(R.id.post_audio);
			final String audioUrl = m.getRef();
			Integer duration = m.getDuration();
			TextView durationText = (TextView) chatItem.findViewById(R.id.post_duration);
			// Right padding grows with duration: 12 s gives 42 px; screens wider than 1000 px also
			// get 30 px vertical padding.
			if(this.screenWidth>1000){
				button.setPadding(20, 30, 30+duration, 30);
			}
			else{
				button.setPadding(20,0, 30+duration, 0);
			}
			durationText.setText(""+duration+"'' ");
			button.setOnClickListener(new  OnClickListener(){
				@Override
				public void onClick(View view) {
					try { 
					Log.e("",""+mediaPlayer+"---mp");
					// Same three-case playback as the incoming voice bubble, with no loading gate
					// since the file is local.
					if(mediaPlayer == null){
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(audioUrl);
						mediaPlayer.prepareAsync();
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					        @Override
					        public void onPrepared(MediaPlayer mp) {
					            mediaPlayer.start();//播放
					            button.setImageResource(R.drawable.userplay);
					        	audioAnimation = (AnimationDrawable)button.getDrawable();
					            audioAnimation.start();
					            }
					        });
						
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override 
							public void onCompletion(MediaPlayer mp) {
								mp.release();  
								mediaPlayer=null;
								
								if(audioAnimation!=null){
									audioAnimation.stop();
								}
								button.setImageResource(R.drawable.l3);
							}
						});
					}
					else{
						// A different bubble than the last tap stops and releases the old player
						// before a new one is built.
						if(!audioUrl.equals(lastAudioUrl)){
							//删除原来的播放器
							if(mediaPlayer != null){
								mediaPlayer.stop();
								mediaPlayer.release();
							}
							if(audioAnimation!=null)
								audioAnimation.stop();
							mediaPlayer = null;
							
							mediaPlayer = new MediaPlayer();//初始化播放器对象 
							mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						        @Override
						        public void onPrepared(MediaPlayer mp) {
						            mediaPlayer.start();//播放
						            button.setImageResource(R.drawable.userplay);
						        	audioAnimation = (AnimationDrawable)button.getDrawable();
						            audioAnimation.start();
						            }
						        });
							mediaPlayer.setDataSource(audioUrl); 
			                mediaPlayer.prepareAsync();
			                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								@Override 
								public void onCompletion(MediaPlayer mp) {
									mp.release();  
									mediaPlayer=null;
									
									audioAnimation.stop();
									button.setImageResource(R.drawable.l3);
								}
							});
						}
						else{
							// Same bubble: a playing player is paused, otherwise resumed with the
							// animation restarted.
							if(mediaPlayer!=null && mediaPlayer.isPlaying()){
								mediaPlayer.pause();
								audioAnimation.stop();
								button.setImageResource(R.drawable.l3);
							}
							else{
								mediaPlayer.start();
								//播放动画
								button.setImageResource(R.drawable.userplay);
								audioAnimation = (AnimationDrawable)button.getDrawable();
	            				audioAnimation.start();
							}
						}
					}
					lastAudioUrl = audioUrl;
					} catch (IOException e) {  
	                    Log.e("",e.getMessage().toString());
	                    e.printStackTrace();  
	                } 
				}
			});
		}
		//天气内容
		else if(!m.getOther().equals("")){
			JSONObject jsonObject;
			String weatherInfo = m.getOther();
			chatItem = null;
			try {
				chatItem = inflater.inflate(R.layout.messageinfoweather, null);
				jsonObject = new JSONObject(weatherInfo);
				ImageView avatar = (ImageView) chatItem.findViewById(R.id.iv_user_photo);
				if(npcAvatar == null)
					npcAvatar = BitmapUtil.setThemeBackground(chatItem, avatar,"npc",60);
				else
					avatar.setBackgroundDrawable(new BitmapDrawable(npcAvatar));
				final TextView weatherWind = (TextView) chatItem.findViewById(R.id.weather_wind);
				final TextView weatherDesc = (TextView) chatItem.findViewById(R.id.weather_desc);
				final TextView weatherContent = (TextView) chatItem.findViewById(R.id.tv_show_comeweather);
				TextView weatherLocation = (TextView) chatItem.findViewById(R.id.weather_location);
				final ImageView weatherImg = (ImageView)chatItem.findViewById(R.id.weather_img);
				
				TextView weatherDegree = (TextView) chatItem.findViewById(R.id.weather_degree);
				weatherDegree.setText(jsonObject.get("nowtemp").toString());
				WeatherIconMapper iconMap =new WeatherIconMapper();
				// WeatherIconMapper turns the weatherkey string into a drawable resource id.
				weatherImg.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),iconMap.getIconRes(jsonObject.get("weatherkey").toString())));
				//文本内容
				content = m.getContent();
				if(content == null)
					content = "";
				weatherDesc.setText(content);
				if(jsonObject.has("location"))
					weatherLocation.setText(jsonObject.getString("location"));
				//天气描述
				content = "";
				if(jsonObject.has("temp"))
					content += jsonObject.get("temp").toString();
				if(jsonObject.has("weather"))
					content += "\n"+jsonObject.get("weather").toString();
				if(jsonObject.has("wind"))
					content += "\n"+jsonObject.get("wind");
				content += "\n"+jsonObject.get("date");
				content += " "+jsonObject.get("week");
				
				weatherWind.setText(content);
				// Height is the content's byte length plus 40: ten Chinese characters encode to 30
				// bytes in UTF-8, giving 70 px.
				weatherContent.setHeight(m.getContent().getBytes().length+40);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//文本内容
		else{
			// Fallback for incoming plain text, using the same width steps and emotion pattern as
			// own text.
			chatItem = inflater.inflate(R.layout.messageinfocom, null);
			TextView showComeTo = (TextView) chatItem.findViewById(R.id.tv_show_comemsg);
			ImageView avatar = (ImageView) chatItem.findViewById(R.id.iv_user_photo);
			if(npcAvatar == null)
				npcAvatar = BitmapUtil.setThemeBackground(chatItem, avatar,"npc",60);
			else
				avatar.setBackgroundDrawable(new BitmapDrawable(npcAvatar));
			//自话内容
			String textContent = m.getContent();
			Log.e("", this.screenWidth+"screenWidth");
			if(this.screenWidth>1000){
				width = 270;
			}
			else if(this.screenWidth > 700){
				width = 90;
			}
			else if(this.screenWidth < 350){
				width = 36;
			}
			else{
				width = 60;
			}
			
			showComeTo.setText(ExpressionSpanBuilder.buildExpressionSpannable(context, textContent, "/:[^\u4e00-\u9fa5/]+",width));
		}
		
		//赋值到消息列表
		chatItem.setTag(msgId);
		// Position -1 appends at the bottom; other values insert, as loadHistory does with 1.
		if(position == -1)
			this.scrollView.addItem(chatItem);
		else
			this.scrollView.insertItem(chatItem,position);
		
		return chatItem;
	}
	
	
	
	/**
	 * 自动欢迎消息
	 * 
	 */
	protected void sendWelcomeMessage() {
		SharedPreferences perferences = context.getSharedPreferences(
				"robot_talk", Context.MODE_PRIVATE);
		firstRun = perferences.getBoolean("isFirstIn", true);
		if (firstRun) {
			messageDb.clearAll();//清空数据库记录
			Log.e("", "network="+networkAvailable);
			if(!networkAvailable){
				String json = "{\"openid\":\"123456\",\"ref\":\"\",\"ret_message\":\"你好，很高兴认识你，我叫史大驼，你也可以叫我低调奢华有内涵的英文名Datuo·Shi！\",\"type\":1}";
				// Goes through the normal reply path, so it is stored and rendered like a server
				// reply.
				this.handleJsonMessage(json);
			}
			else{
				// register=true hides the empty bubble, deletes its row and adds register=1 to the
				// request.
				this.sendText("",true);
			}
			//下次进入不显示
			SharedPreferences.Editor editor = perferences.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();
		}
	}


	/**
	 * Posted so it runs after the new rows are laid out; it scrolls to the new height minus the
	 * old height, keeping the previous top in place. With 2000 px before and 3200 after, it
	 * scrolls to 1200, where the old first row now starts.
	 */
	public void scrollRelative(final int offset){
		this.scrollView.post(new Runnable(){
			@Override
			public void run(){
				int scrollHeight = scrollView.getScrollHeight();
				scrollView.scrollToOffset(0,scrollHeight - offset);
			}
		});
	}
	
	/**
	 * Highlights the indicator for the selected page and, for pages 2 to 4, builds a fresh adapter
	 * and click listener on each selection; page 1's adapter comes from initEmotionPager.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			switch(position){
			case 0:
				pageSelect0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				pageSelect1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				break;
			case 1:
				pageSelect0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				pageSelect2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				// 生成动态数组，并且转入数据
				List<Map<String, Object>> emotionList2 = new ArrayList<Map<String, Object>>();
				// Page 2 reads 24 entries, so its image array needs at least 24 ids.
				for (int i = 0; i < 24; i++) {
					Map<String, Object> map = new HashMap<String, Object>();			
					map.put("image", emotionImages2[i]);
					emotionList2.add(map);
				}
				// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
				SimpleAdapter imageAdapter2 = new SimpleAdapter(emotionContext,
						emotionList2,							  // 数据来源
						R.layout.emotion,
			            new String[] { "image" },				  // 动态数组与ImageItem对应的子项
				        new int[] { R.id.emoImage}
				        );
				// 添加并且显示
				emotionGrid2.setAdapter(imageAdapter2);
				// 添加消息处理
				emotionGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// The image index is taken modulo the array length while the text index
						// uses position as it is; the text code is wrapped in an ImageSpan
						// covering its whole length and appended to inputEdit.
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
								emotionImages2[position	% emotionImages2.length]);
						ImageSpan imageSpan = new ImageSpan(emotionContext, bitmap);
				        SpannableString spannableString = new SpannableString(emotionTexts2[position].substring(0,emotionTexts2[position].length()));
				        spannableString.setSpan(imageSpan,0, emotionTexts2[position].length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
				        inputEdit.append(spannableString);
					}
				});
				break;
			case 2:
				pageSelect0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				pageSelect3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				// 生成动态数组，并且转入数据
				List<Map<String, Object>> emotionList3 = new ArrayList<Map<String, Object>>();
				// Page 3 also reads 24 entries.
				for (int i = 0; i < 24; i++) {
					Map<String, Object> map = new HashMap<String, Object>();			
					map.put("image", emotionImages3[i]);
					emotionList3.add(map);
				}
				// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
				SimpleAdapter imageAdapter3 = new SimpleAdapter(emotionContext,
						emotionList3,							  // 数据来源
						R.layout.emotion,
			            new String[] { "image" },				  // 动态数组与ImageItem对应的子项
				        new int[] { R.id.emoImage}
				        );
				// 添加并且显示
				emotionGrid3.setAdapter(imageAdapter3);
				// 添加消息处理
				emotionGrid3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
								emotionImages3[position	% emotionImages3.length]);
						ImageSpan imageSpan = new ImageSpan(emotionContext, bitmap);
				        SpannableString spannableString = new SpannableString(emotionTexts3[position].substring(0,emotionTexts3[position].length()));
				        spannableString.setSpan(imageSpan,0, emotionTexts3[position].length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
				        inputEdit.append(spannableString);
					}
				});
				break;
			case 3:
				pageSelect0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_unfocused));
				pageSelect3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_focused));
				// 生成动态数组，并且转入数据
				List<Map<String, Object>> emotionList4 = new ArrayList<Map<String, Object>>();
				// The last page reads only 17 entries, so its image array needs at least 17 ids.
				for (int i = 0; i < 17; i++) {
					Map<String, Object> map = new HashMap<String, Object>();			
					map.put("image", emotionImages4[i]);
					emotionList4.add(map);
				}
				// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
				SimpleAdapter imageAdapter4 = new SimpleAdapter(emotionContext,
						emotionList4,							  // 数据来源
						R.layout.emotion,
			            new String[] { "image" },				  // 动态数组与ImageItem对应的子项
				        new int[] { R.id.emoImage}
				        );
				// 添加并且显示
				emotionGrid4.setAdapter(imageAdapter4);
				// 添加消息处理
				emotionGrid4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
						emotionImages4[position	% emotionImages4.length]);
						ImageSpan imageSpan = new ImageSpan(emotionContext, bitmap);
						SpannableString spannableString = new SpannableString(emotionTexts4[position].substring(0,emotionTexts4[position].length()));
						spannableString.setSpan(imageSpan,0, emotionTexts4[position].length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						inputEdit.append(spannableString);
					}
					});
				break;
			}
		}
	}
	/**
	 * Click handler for the first emotion page; it builds the same image span as the other pages
	 * but appends to msgEdit.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
					emotionImages[position	% emotionImages.length]);
			ImageSpan imageSpan = new ImageSpan(emotionContext, bitmap);
	        SpannableString spannableString = new SpannableString(emotionTexts[position].substring(0,emotionTexts[position].length()));
	        spannableString.setSpan(imageSpan,0, emotionTexts[position].length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
	        msgEdit.append(spannableString);
		}  
	}
	/**
	 * Runs on the UI thread; a non-null bitmap makes the image open ImageViewerActivity with its
	 * url when tapped, and a null one is replaced by the no-image drawable with no click action.
	 */
	protected void setImageContent(ImageLoadTask img) {
		Bitmap bitmap = img.bitmap;
		final String url = img.url;
		if (bitmap != null){
			img.imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("img_url", url);
					intent.setClass(context, ImageViewerActivity.class);
					context.startActivity(intent);
				}
			});
		}else{
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
		}
		
		img.imageView.setImageBitmap(bitmap);
	}
	/**
     * 绑定重新发送事件
     */
    protected void bindResendClick(final Object v,final int msg_id) {
        final TextView tv = (TextView) v;
        this.messageDb.updateFailState(msg_id,1);
        tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("重发该信息？");
                builder.setTitle("提示");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MessageTag tag = (MessageTag) tv.getTag();
                        String text = tag.text;
                        Log.e("","tag type=="+tag.type);
                        // The row to remove is the marker's grandparent, so the marker must sit
                        // two levels below the bubble root in each layout.
                        LinearLayout footer = (LinearLayout) tv.getParent().getParent();
                        scrollView.removeItem(footer);
                        if(tag.type == 4){
                        	// Clears the fail flag before the row is read, so the copy inserted
                        	// below starts as not failed.
                        	messageDb.updateFailState(tag.msgId,0);
                        	Cursor cursor = messageDb.queryMessage(tag.msgId);
                        	cursor.moveToFirst();
                        	
                        	Integer type = cursor.getInt(cursor.getColumnIndex("type"));
                        	String ref = cursor.getString(cursor.getColumnIndex("ref"));
							Integer error = cursor.getInt(cursor.getColumnIndex("isfail"));
							Integer duration = cursor.getInt(cursor.getColumnIndex("duration"));
							String other = cursor.getString(cursor.getColumnIndex("other"));
                        	ChatMessage m = new ChatMessage();
                        	m.setRef(ref);
                        	m.setType(type);
                        	m.setIsFail(error);
                        	m.setDuration(duration);
                        	if(other!=null)
                        		m.setOther(other);
                        	//重发->数据库->格式化页面布局
                        	int msgId = messageDb.insertMessage(m);
                        	View v = createMessageView(m,-1,msgId);
                        	View view1 = v.findViewById(R.id.error);
                    		MessageTag errorTag = new MessageTag();
                    		errorTag.msgId = msgId;
                    		errorTag.type = 4;
                    		view1.setTag(errorTag);
                        	uploadAudio(ref,errorTag.msgId,view1);
                        	cursor.close();
                        	scrollToBottom();
                        }
                        else{
                        	sendText(text,false);
                        }
                    	// Text resends have a msgId from sendText or loadHistory; a null msgId
                    	// would fail to unbox here.
                    	if(tag.msgId > 0){
                    		messageDb.deleteMessage(tag.msgId);
                		}
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        tv.setVisibility(View.VISIBLE);
    }
    /**
     * Parses a reply like handleJsonMessage but skips level handling, and adds a date row before
     * the message. Calendar.MONTH counts from 0, so the +1 turns month index 0 into 1.
     */
    public void appendJsonMessage(String response){
		try {  
			Log.e("","json="+response);
			//解析出json的消息
			JSONObject jsonObject = new JSONObject(response);
			//记录消息 数据库持久化
			ChatMessage m = new ChatMessage();
			if(jsonObject.has("ret_message"))
				m.setContent(jsonObject.get("ret_message").toString());
			if(jsonObject.has("ref"))
				m.setRef(jsonObject.get("ref").toString());
			if(jsonObject.has("type"))
				m.setType(Integer.parseInt(jsonObject.get("type").toString()));
			if(jsonObject.has("openid"))
				m.setOpenid(jsonObject.get("openid").toString());
			if(jsonObject.has("duration"))
				m.setDuration(Integer.parseInt(jsonObject.get("duration").toString()));
			// A weather card is used only when data.function is "weather" and the reply carries
			// weatherinfo.
			if(jsonObject.has("data")){
				JSONObject data = new JSONObject(jsonObject.get("data").toString());
				if(data.has("function")&&data.get("function").equals("weather")&&jsonObject.has("weatherinfo"))
					m.setOther(jsonObject.get("weatherinfo").toString());
			}
			this.messages.add(m);
			//数据库持久化
			int msgId = this.messageDb.insertMessage(m);
			Calendar calendar = Calendar.getInstance();
			String date = calendar.get(Calendar.YEAR)+"年"+(calendar.get(Calendar.MONTH)+1)+"月"+calendar.get(Calendar.DAY_OF_MONTH)+"日";
			View info = LayoutInflater.from(context).inflate(R.layout.messageinput, null);
			TextView dateView = (TextView) info.findViewById(R.id.ip_show_comemsg);
			dateView.setText(date);
			this.scrollView.addItem(info);
			//创建新的消息列表
			this.createMessageView(m,-1,msgId);
			this.scrollToBottom();
		}catch (JSONException e1) {  
			e1.printStackTrace();
		}  
    }
    /**
     * Uploads the recorded file off the UI thread; on the empty-result path the error view and row
     * id go to textHandler, which marks the row failed, and any other result goes to replyHandler
     * as reply JSON.
     */
    public void uploadAudio(final String url,final int msg_id,final View errorView){
		new Thread(new Runnable() { 
			 public void run() { 
				 String result = new RobotRequest(context,url).upload();
				 //错误信息返回
	        	 if(result == ""){
	        		 Message msg = textHandler.obtainMessage(0, "error");
	        		 msg.arg2 = msg_id;
	        		 // Setting obj after obtainMessage replaces the "error" string, so textHandler
	        		 // sees a TextView and takes the failure branch.
	        		 msg.obj = errorView;
	        		 textHandler.sendMessage(msg);
	        	 }
	        	 else{
		        	 //JSON文件返回
		        	 Message msg = replyHandler.obtainMessage(0, result);  
		        	 // 把数据返回的主线程接口上 
		        	 replyHandler.sendMessage(msg);  
	        	 }
			 }   	
		    
		}).start();
    }
    
	/**
	 * Inserts the message first to get its row id, renders it as an own bubble and tags the error
	 * marker with text and id. When register is true the bubble is hidden and its row deleted at
	 * once. A worker thread then posts msg, channelid, openid and, on first run, register=1;
	 * status 200 sends the body to textHandler as a String, and any other status or exception
	 * sends the marker and row id.
	 */
	protected void sendText(final String text,final boolean register) {
		
		// 设置消息实体
 		ChatMessage m = new ChatMessage();
 		m.setContent(text);
 		this.messages.add(m);
 		View chatItem;
 		int msg_id = this.messageDb.insertMessage(m);
 		Log.e("", "msg_id="+msg_id);
 		chatItem = this.createMessageView(m, -1, msg_id);
 		View view = chatItem.findViewById(R.id.error);
		MessageTag mtag = new MessageTag();
		mtag.text = text;
		mtag.msgId = msg_id;
		// The marker tag carries the text so a later resend can send it again.
		view.setTag(mtag);
 		
 		this.scrollToBottom();
 		
 		if(register){
 			chatItem.setVisibility(View.GONE);//隐藏不显示
 			messageDb.deleteMessage(msg_id);//数据库中删除
 		}
 		// 开启子线程来执行加载过程
 				new Thread(new Runnable() { 
 					public void run() { 
 						String serverAddress = "http://www.chatserver.example/api.php?cmd=chatCallback";   		
 						HttpPost httpRequest =new HttpPost(serverAddress);
 						DefaultHttpClient httpClient = new DefaultHttpClient();                      
 			       	    // Both the connect and the read timeout are 10000 ms, so a stalled server
 			       	    // ends in the IOException branch after about ten seconds.
 			       	    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
 			       	    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
 						List <NameValuePair> params = new ArrayList<NameValuePair>();   
 						params.add(new BasicNameValuePair("msg",text)); 
 						params.add(new BasicNameValuePair("channelid", "3001"));
 						params.add(new BasicNameValuePair("openid",imei));
 						//首次运行
 						if(register)
 							params.add(new BasicNameValuePair("register","1"));
 						Log.e("", "imei:"+imei);
 						//查询
 						try {
 								// Form fields are encoded as UTF-8 so Chinese text and emotion
 								// codes survive.
 								httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); 
 								// 创建HttpResponse对象           
 								HttpResponse httpResponse = httpClient.execute(httpRequest);   
 								// 若状态码为200 ok    
 								if(httpResponse.getStatusLine().getStatusCode()==200)                   
 								{   
 									// 取出回应字串               
 									String result = EntityUtils.toString(httpResponse.getEntity());
 									Message msg = textHandler.obtainMessage(0, result);  
 				                	// 把数据返回的主线程接口上 
 				                	textHandler.sendMessage(msg);  
 								}   
 								else{   
 									// Other statuses are treated the same way as thrown
 									// exceptions.
 									Log.e("", "Error Response" + httpResponse.getStatusLine().toString());   	
 									Message msg = textHandler.obtainMessage(0, "error");
 									msg.arg2 = msg_id;
 									msg.obj = view;
 				                	textHandler.sendMessage(msg);  
 								}  
 						}catch (ClientProtocolException e) {   
 							e.printStackTrace();  
 							Message msg = textHandler.obtainMessage(0, "error");
 							msg.arg2 = msg_id;
 		        			msg.obj = view;
 		                	textHandler.sendMessage(msg);  
 						} catch (UnsupportedEncodingException e) {   
 							e.printStackTrace();  
 								Message msg = textHandler.obtainMessage(0, "error");
 							msg.arg2 = msg_id;
 		        			msg.obj = view;
 		                	textHandler.sendMessage(msg);  
 						} catch (IOException e) {  
 							
 							Message msg = textHandler.obtainMessage(0, "error");
 							msg.obj = view;  
 							msg.arg2 = msg_id;
 		                	textHandler.sendMessage(msg);  
 							e.printStackTrace();   
 						}
 					}   
 				}).start();
	}
	//滚动到最下面
	public void scrollToBottom(){  
    	Log.e("","ScrollBottom");  
    	this.scrollView.post(new Runnable() { 
    		@Override
    		public void run() { 
    			scrollView.scrollTo(0, 100000);
    		} 
    	});  
    }
	/*
	 * 处理json数据
	 * 1、消息数据库持久化
	 * 2、格式化列表布局
	 */
	public void handleJsonMessage(String response){
		try {  
			Log.e("","json="+response);
			//解析出json的消息
			JSONObject jsonObject = new JSONObject(response);
			//data字段解析
            if(jsonObject.has("data")&&!jsonObject.isNull("data") && !jsonObject.getJSONObject("data").isNull("level")){
                	
            	//等级json解析
            	int level = jsonObject.getJSONObject("data").getInt("level");
            	int score = jsonObject.getJSONObject("data").getInt("score");
				String  title = jsonObject.getJSONObject("data").getString("title");
				String description =  jsonObject.getJSONObject("data").getString("description");
				String  prompt = jsonObject.getJSONObject("data").getString("prompt");
				Log.i("Level", ""+ title +" "+ description);
				SharedPreferences preferences = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
				// Levels 1, 3, 5, 7, 9 and 11 to 20 fall through to a dialog without an icon; 2,
				// 4, 6, 8 and 10 each get a dialog with their own icon; other values, such as 0 or
				// 21, show no dialog.
				switch(level){
					case 1: 
					
					case 3:
						
					case 5: 
						
					case 7: 
						
					case 9: 
					
					case 11:
						
					case 12: 
						
					case 13: 
						
					case 14: 
						
					case 15: 
						
					case 16: 
						
					case 17: 
						
					case 18: 
						
					case 19: 
					
					case 20:
						new AlertDialogHelper.AlertDialogBuilder(context).setMessage(description).setSubMessage(prompt).setButton("queding", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
							}
						}).create().show();
						break;
					
					
					case 2: 
						new AlertDialogHelper.AlertDialogBuilder(context).setMessage(description).setIcon(R.drawable.fd1).setSubMessage(prompt).setButton("queding", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
							}
						}).create().show();
					break; 

					case 4: 
						new AlertDialogHelper.AlertDialogBuilder(context).setMessage(description).setIcon(R.drawable.lj1).setSubMessage(prompt).setButton("queding", new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
							}
						}).create().show();
					break;
					
					case 6: 
						
							new AlertDialogHelper.AlertDialogBuilder(context).setMessage(description).setIcon(R.drawable.xz1).setSubMessage(prompt).setButton("queding", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									dialog.dismiss();
								}
							}).create().show();
					break; 
					case 8: 
						new AlertDialogHelper.AlertDialogBuilder(context).setMessage(description).setIcon(R.drawable.wq1).setSubMessage(prompt).setButton("queding", new DialogInterface.OnClickListener() {
	                	
		               	@Override
		               	public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		               	}
		                }).create().show();
					break;
					
				case 10: 
					new AlertDialogHelper.AlertDialogBuilder(context).setMessage(description).setIcon(R.drawable.ngk1).setSubMessage(prompt).setButton("queding", new DialogInterface.OnClickListener() {
		                	
		               	@Override
		               	public void onClick(DialogInterface dialog, int which) {
		                    	dialog.dismiss();
		               	}
		                }).create().show();
							
				}
				
				// The header and preferences are updated for every level value, with or without a
				// dialog.
				this.levelText.setText(title);
				this.levelIcon.setText(""+level);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("level", level);
				editor.putInt("score", score);
				editor.putString("title", title);
				editor.putString("desc", description);
				editor.commit();
				//显示插页广告
				showInterstitialAd();
            }
			//记录消息 数据库持久化
			ChatMessage m = new ChatMessage();
			if(jsonObject.has("ret_message"))
				m.setContent(jsonObject.get("ret_message").toString());
			if(jsonObject.has("ref"))
				m.setRef(jsonObject.get("ref").toString());
			if(jsonObject.has("type"))
				m.setType(Integer.parseInt(jsonObject.get("type").toString()));
			if(jsonObject.has("openid"))
				m.setOpenid(jsonObject.get("openid").toString());
			if(jsonObject.has("duration"))
				m.setDuration(Integer.parseInt(jsonObject.get("duration").toString()));
			if(jsonObject.has("data")){
				// data is re-parsed from its string form; a JSON null data value makes this throw,
				// so such a reply is not stored or shown.
				JSONObject data = new JSONObject(jsonObject.get("data").toString());
				if(data.has("function")&&data.get("function").equals("weather")&&jsonObject.has("weatherinfo"))
					m.setOther(jsonObject.get("weatherinfo").toString());
			}
			this.messages.add(m);
			//数据库持久化
			int msgId = this.messageDb.insertMessage(m);
			//创建新的消息列表
			this.createMessageView(m,-1,msgId);
			this.scrollToBottom();
		}catch (JSONException e1) {  
			e1.printStackTrace();
		}  
	}
	/**
     * initMenu
     */
	public void initMenuButton(){
		
		ImageButton menu = (ImageButton)findViewById(R.id.menu);
		
		// 给图像按钮设置事件
		menu.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_press));
					break;
				case MotionEvent.ACTION_UP:
					//恢复图标
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.menu));
					initMenuList();
					//显示抽屉列表
					showMenuPopup(2);
					menuPopup.showAsDropDown(v);
                    break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Remembers the current content height, loads ten older rows using the top bubble's id, ends
	 * the refresh and restores the position. With no child nothing loads and the refresh is left
	 * unfinished.
	 */
	protected void loadMoreHistory(String msg) {
		int last_height = this.scrollView.getScrollHeight();
		if(this.scrollView.getFirstChild() != null){
			Integer first = (Integer)this.scrollView.getFirstChild().getTag();
			Log.e("", "firstid="+first);
			this.loadHistory(scrollView,first,10);
			this.scrollView.onRefreshComplete();
			//刷新定位
			this.scrollRelative(last_height);
		}
	}
	
	/**
	 * Runs on a worker thread: memory cache first; then, only with storage mounted, the file
	 * cache; then a download read back from the file cache. Any bitmap found below memory is put
	 * into the memory cache.
	 */
	public Bitmap loadBitmap(String url) {
		Bitmap bitmap = imageCache.getBitmap(url);//仅内存
		Log.e("", "cache result:"+bitmap);
		if(bitmap == null){
			if(!sdCardMounted){
				return null;
			}
			bitmap = this.fileImageLoader.readBitmap(url,true);//文件系统
			Log.e("", "file result:"+bitmap);
			//如果本地文件不存在
			if(bitmap == null){
				//下载到本地
				String path = this.fileImageLoader.download(url);
				// The path is compared with != against the empty literal before reading back the
				// downloaded file.
				if(path != ""){
					//从本地读取
					bitmap = this.fileImageLoader.readBitmap(url,true);
					//放入缓存
					imageCache.putBitmap(url, bitmap);
				}
			}
			else{
				//放入缓存
				imageCache.putBitmap(url,bitmap);
			}
		}
		return bitmap;
	}
	
	/**
	 * The voice button hides the soft keyboard on press; on release it closes the emotion pager,
	 * swaps the text bar for the voice bar and installs fresh listeners on the keyboard-back and
	 * hold-to-talk buttons, replacing the ones from any earlier toggle.
	 */
	public void initVoiceButtons(){
		ImageButton vButton = (ImageButton)findViewById(R.id.to_voice);
		ImageButton emotion = (ImageButton)findViewById(R.id.more_action);
		// 给图像按钮设置事件
		vButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.voice_press));
					if(activity.getCurrentFocus() != null){  
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
					} 						
					break;
				case MotionEvent.ACTION_UP:
					//恢复图标
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.voice));
					// The emotion pager and its indicator close together so they do not stay open
					// over the voice bar.
					if(findViewById(R.id.viewpager).getVisibility() == View.VISIBLE){                               	
						findViewById(R.id.viewpager).setVisibility(View.GONE);
						findViewById(R.id.page_select).setVisibility(View.GONE);
					}
					findViewById(R.id.rl_bottom).setVisibility(View.GONE);
					findViewById(R.id.rl_bottom_i).setVisibility(View.VISIBLE);
					//创建监听器并绑定到按钮
					ImageButton keyboard = (ImageButton)findViewById(R.id.btn_keyboard);
					keyboard.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View v,MotionEvent event){
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.b2keyboard_press));
								break;
							case MotionEvent.ACTION_UP:
								//回到文本聊天
								((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.backtokeyboard));
								
								findViewById(R.id.rl_bottom_i).setVisibility(View.GONE);
								findViewById(R.id.rl_bottom).setVisibility(View.VISIBLE);
								// Returning to text focuses the input field.
								findViewById(R.id.et_msgInfo).requestFocus();
								break;
							}
							return true;
						}
					});
					ImageButton voice = (ImageButton)findViewById(R.id.voice);
					//发往网络
					voice.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View v,MotionEvent event){
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								//百度统计 发送语音click+1
								StatService.onEvent(context, "100008", "sendVoice", 1);
								try{
									// Running playback is paused before recording starts.
									pauseAudio();
									((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.releasetostop));
									audioRecorder.toggleRecording(true);
								}catch(IllegalStateException e){
									e.printStackTrace();	
								}
								break;
							case MotionEvent.ACTION_UP:
								((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.holdtospeak));
								try{
									Log.i("MediaRecorder", "doing stop");
									// Stopping returns the length; zero or less counts as too
									// short and nothing is stored or sent.
									Integer duration = audioRecorder.toggleRecording(false);
						            
									if(duration <= 0){
										Toast.makeText(getContext(), "说话时间太短", 2000).show();
									}
									else{
										// Duration is capped at 100: a 130 s recording is stored
										// and sized as 100.
										Integer dur = duration > 100 ? 100:duration;
										SharedPreferences preferences = context.getSharedPreferences("recNum",Context.MODE_PRIVATE);
										// The path is built from the count before it is increased,
										// so with a stored count of 4 the message points at
										// rec_4.amr and the next recording sees 5.
										int rec_num = preferences.getInt("num", 0);
										preferences.edit().putInt("num", rec_num + 1).commit();//下次录音用新文件
									
										//赋值到聊天列表
										String audio_url = Environment.getExternalStorageDirectory()+"/privenia_records/rec_"+rec_num+".amr";
										Log.e("", "audio_url="+audio_url);
										ChatMessage m = new ChatMessage();
										m.setRef(audio_url);
							        	m.setDuration(dur);
							        	m.setType(4);
							        	messages.add(m);
							        	
							        	// Stored before upload so the bubble has an id; the marker
							        	// tag with type 4 lets resend rebuild a voice message.
							        	int msg_id = messageDb.insertMessage(m);
							        	View view = createMessageView(m,-1,msg_id);
							        	View view1 = view.findViewById(R.id.error);
							        	MessageTag errorTag = new MessageTag();
							        	errorTag.msgId = msg_id;
							        	errorTag.type = 4;
							        	view1.setTag(errorTag);
							        	scrollToBottom();
							        	
							        	uploadAudio(audio_url,msg_id,view1);
									}                          
									}catch (IllegalStateException e) {
										e.printStackTrace();
									}
								break;
							}
							return true;
						}
					});
					
					break;
				}
				
				// 通知系统按键事件已被处理
				return true;
			}
		});
		// On release, looks up the pager, grids and indicators and binds the static emotion
		// arrays, then toggles: opening resets the indicator to page 0 and rebuilds the pager
		// through initEmotionPager, while closing hides the pager and the indicator.
		emotion.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.emotion_press));
					if(activity.getCurrentFocus() != null){  
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
					} 
					break;
				case MotionEvent.ACTION_UP:
					//恢复图标
					((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.emotion));
					//初始化表情 
					viewPager = (ViewPager)findViewById(R.id.viewpager);
					emotionGrid = (GridView)findViewById(R.id.emoGrid);
					emotionGrid2 = (GridView)findViewById(R.id.emoGrid2);
					emotionGrid3 = (GridView)findViewById(R.id.emoGrid3);
					emotionGrid4= (GridView)findViewById(R.id.emoGrid4);
					emotionImages = EmotionResources.images1;
					emotionTexts = EmotionResources.texts1;
					emotionImages2 = EmotionResources.images2;
					emotionTexts2 = EmotionResources.texts2;
					emotionImages3 = EmotionResources.images3;
					emotionTexts3 = EmotionResources.texts3;
					emotionImages4 = EmotionResources.images4;
					emotionTexts4 = EmotionResources.texts4;
					
					pageSelect0 = (ImageView)findViewById(R.id.page0_select);
					pageSelect1 = (ImageView)findViewById(R.id.page1_select);
					pageSelect2 = (ImageView)findViewById(R.id.page2_select);
					pageSelect3 = (ImageView)findViewById(R.id.page3_select);
					//点击表情按钮显示表情选择
					if(viewPager.getVisibility() == View.GONE){                               	
						// 将表情以图片显示在EditText上
						findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
						findViewById(R.id.page_select).setVisibility(View.VISIBLE);
						pageSelect0.setImageDrawable(getResources().getDrawable(
								R.drawable.page_focused));
						pageSelect1.setImageDrawable(getResources().getDrawable(
								R.drawable.page_unfocused));
						pageSelect2.setImageDrawable(getResources().getDrawable(
								R.drawable.page_unfocused));
						pageSelect3.setImageDrawable(getResources().getDrawable(
								R.drawable.page_unfocused));
						initEmotionPager();
					}
					//再次点击表情按钮隐藏表情选择
					else{
						viewPager.setVisibility(View.GONE);
						findViewById(R.id.page_select).setVisibility(View.GONE);
					}
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Pauses only a playing player and keeps it, so tapping the same bubble again takes the resume
	 * branch.
	 */
	public void pauseAudio(){
		if(mediaPlayer!=null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			audioAnimation.stop();
		}
	}
	
	/**
	 * Passes a finished audio download from the worker to audioHandler; view is the bubble root
	 * whose loading indicator is updated.
	 */
	public final class AudioLoadTask{   
	    public String url;
	    public View view=null;
	} 
	/**
	 * Passes a loaded image from the worker to imageHandler along with its url and target view.
	 */
	public final class ImageLoadTask{   
	    public Bitmap bitmap=null;
	    public String url;
	    public ImageView imageView=null;
	}   

	/**
	 * Set on a bubble's error marker: text is used to resend text messages, msgId is the database
	 * row, and type 4 marks a voice message, while the default 1 means text.
	 */
	public final class MessageTag{
		public String text;
		public Integer msgId=null;
		public Integer type=1;
	}
	/**
	 * Lets other code set the level header directly, without touching preferences.
	 */
	public  void setLevelDesc(int level,String desc){
		levelIcon.setText(""+level);
		levelText.setText(desc);
	}


}
