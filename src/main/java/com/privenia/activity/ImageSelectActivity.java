/*
 * Lets the user pick an npc image, a self image or a chat background from a grid of bundled
 * thumbnails, or supply their own picture from the camera or gallery. The choice is written to
 * cached image files, and its grid position is saved in preferences. The "img" intent extra
 * selects the set; onCreate reads it, fills the grid, then wires the photo and back buttons. A
 * background must be downloaded on a worker thread before it can be chosen, and the handler
 * finishes that download on the main thread. Back navigation and each completed camera, gallery or
 * crop result open SettingActivity and finish this screen.
 */
package com.privenia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.privenia.adapter.ImageGridAdapter;
import com.privenia.util.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageSelectActivity extends Activity {
	private Context context;
	private SharedPreferences prefs;

	/**
	 * Maps each grid position to a thumbnail drawable id. Keys run 0..n-1 with no gaps, so
	 * loadImages can fetch rows with get(i) and the click listener can look up by the clicked
	 * position.
	 */
	private HashMap<Integer, Integer> resourceIds;
	/**
	 * Maps a background thumbnail id to the file name of its full-size image. It is created only
	 * in the background branch of loadImages and stays null for the npc and self sets, in which
	 * state it is still passed to the adapter.
	 */
	private HashMap<Integer, String> fileNames;

	private String imageType;
	private int screenWidth;
	private int screenHeight;
	private ProgressBar loadingBar;

	/**
	 * Check icon of the item now marked as chosen. It is taken from the adapter on the first
	 * click, then replaced on each selection so the previous mark can be hidden.
	 */
	private ImageView selectedView = null;
	private View selectedItem = null;
	
	/**
	 * Most recent full-size background, scaled to the screen in the click listener.
	 */
	private Bitmap bitmap;
	
	/**
	 * Written by the download thread and read by the click listener, which disconnects it when the
	 * user taps an item whose download is still running.
	 */
	private HttpURLConnection connection = null;
	
	/**
	 * Created while the activity is constructed, so it delivers messages on the main thread, where
	 * the download result is allowed to touch views.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// The position is turned into a file name through resourceIds and then fileNames. For
			// example, position 2 gives bg100_3 and then "bg800_3.jpg".
			int position = msg.arg1;
			// The item whose download ended, and its picture: none when the download failed
			View item = (View) msg.obj;
			Bitmap bitmap = msg.getData().getParcelable("bitmap");
			if (bitmap != null) {
				TextView downloadIcon =(TextView)item.findViewById(R.id.downloadIcon);
				downloadIcon.setVisibility(View.INVISIBLE);
				// Hiding the download icon is what lets the next tap on this item select it
				// instead of downloading it again.
				BitmapUtil.saveBitmap(fileNames.get(resourceIds.get(position)), bitmap, 100);
			}
			
			// The progress bar is hidden on both success and failure, so a failed item can be
			// tapped to retry.
			item.findViewById(R.id.bg_loading).setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		// The no-title feature must be requested before setContentView, or the framework rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_selector);
		context = this;
		prefs = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
		// The "img" extra is required; the branches below recognise only the npc, self and
		// background values.
		imageType = getIntent().getExtras().getString("img");

		// The screen size is the target for scaling and cropping full-size backgrounds.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		loadImages(imageType);
		setupPhotoButtons();
		setupBackButton();
	}
	
	private void loadImages(String imageType){
		GridView gridView = (GridView)findViewById(R.id.gridimage); 
		List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
		resourceIds = new HashMap<Integer, Integer>();
		int position = 0;
		if(imageType.equals("npc")){
			resourceIds.put(0, R.drawable.npc100_1);
			resourceIds.put(1, R.drawable.npc100_2);
			resourceIds.put(2, R.drawable.npc100_3);
			resourceIds.put(3, R.drawable.npc100_4);
			resourceIds.put(4, R.drawable.npc100_5);
		}else if(imageType.equals("self")){
			resourceIds.put(0, R.drawable.self100_1);
			resourceIds.put(1, R.drawable.self100_2_0);
			resourceIds.put(2, R.drawable.self100_2_1);
			resourceIds.put(3, R.drawable.self100_3_0);
			resourceIds.put(4, R.drawable.self100_3_1);
			resourceIds.put(5, R.drawable.self100_4_0);
			resourceIds.put(6, R.drawable.self100_4_1);
			resourceIds.put(7, R.drawable.self100_5_0);
			resourceIds.put(8, R.drawable.self100_5_1);
		}else if(imageType.equals("")){
			resourceIds.put(0, R.drawable.bg100_1);
			resourceIds.put(1, R.drawable.bg100_2);
			resourceIds.put(2, R.drawable.bg100_3);
			resourceIds.put(3, R.drawable.bg100_4);
			resourceIds.put(4, R.drawable.bg100_5);
			resourceIds.put(5, R.drawable.bg100_6);
			
			fileNames = new HashMap<Integer, String>();			
			fileNames.put(R.drawable.bg100_1, "bg800_1.jpg");
			fileNames.put(R.drawable.bg100_2, "bg800_2.jpg");
			fileNames.put(R.drawable.bg100_3, "bg800_3.jpg");
			fileNames.put(R.drawable.bg100_4, "bg800_4.jpg");
			fileNames.put(R.drawable.bg100_5, "bg800_5.jpg");
			fileNames.put(R.drawable.bg100_6, "bg800_6.jpg");
		}
		
		// Each row holds the thumbnail under "image" and the shared selection-mark drawable under
		// "icon".
		Integer resourceSize = resourceIds.size();
		for(int i=0;i<resourceSize;i++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", resourceIds.get(i));
			map.put("icon", R.drawable.img_selected);
			dataList.add(map);
		}
		
		// The from and to arrays are empty, so binding rests on the adapter's own use of the type,
		// ids and file names passed in.
		final ImageGridAdapter adapter = new ImageGridAdapter(context, dataList, R.layout.imageitem, 
				new String[]{},
				new int[]{}, imageType, resourceIds, fileNames);
		
		// Restores the saved grid position for this set; onActivityResult stores -1 there after
		// the user supplies a custom picture.
		if(imageType.equals("npc"))
			position = prefs.getInt("", 0);
		else if(imageType.equals("self"))
			position = prefs.getInt("selfgrid", 0);
		else if(imageType.equals("")){
			position = prefs.getInt("bggrid", 0);
			// The first background is bundled with the app; cache it if it is missing
			Bitmap selectedBgBitmap = BitmapUtil.loadCachedBitmap(fileNames.get(resourceIds.get(0)));
			if(selectedBgBitmap == null){
				selectedBgBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.main_background);
				BitmapUtil.saveBitmap(fileNames.get(resourceIds.get(0)), selectedBgBitmap, 100);
			}
		}
		adapter.selectedPosition = position;
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// Kept so other code can see which cell was tapped last.
				selectedItem = view;
				if(selectedView == null)
					selectedView = adapter.getSelectedView();
				ImageView currentView = (ImageView) view
						.findViewById(R.id.selectedIcon);
				if(imageType.equals("npc")){
					if(selectedView != null){
						selectedView.setVisibility(View.INVISIBLE);
					}
					StatService.onEvent(context, "", "setNPCImage", 1);
					
					currentView.setVisibility(View.VISIBLE);
					
					// The same decoded thumbnail is written under both the 60 and the 100 cache
					// names; no resizing happens here.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceIds.get(position));
					BitmapUtil.saveBitmap("npc_custom_60.png.cache", bitmap, 100);
					BitmapUtil.saveBitmap("npc_custom_100.png.cache", bitmap, 100);
					Editor editor = prefs.edit();
					editor.putInt("", position);
					editor.commit();
					
					selectedView = currentView;
				}else if(imageType.equals("self")){
					if(selectedView != null) selectedView.setVisibility(View.INVISIBLE);
					StatService.onEvent(context, "", "setSelfImage", 1);
					currentView.setVisibility(View.VISIBLE);
					
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceIds.get(position));
					BitmapUtil.saveBitmap("self_custom_60.png.cache", bitmap, 100);
					BitmapUtil.saveBitmap("self_custom_100.png.cache", bitmap, 100);
					Editor editor = prefs.edit();
					editor.putInt("selfgrid", position);
					editor.commit();
					
					selectedView = currentView;
				}else if(imageType.equals("")){
					StatService.onEvent(context, "", "setBackgroundImage", 1);
					final TextView downloadIcon = (TextView)view.findViewById(R.id.downloadIcon);
					// The progress bar is looked up per tap, so the field always refers to the
					// cell just tapped.
					loadingBar = (ProgressBar)view.findViewById(R.id.bg_loading);
					
					// Background not downloaded yet: start or cancel the download
					if(downloadIcon.getVisibility() == View.VISIBLE){
						if(loadingBar.getVisibility() == View.VISIBLE){
							if(connection != null){
								// Disconnecting makes the worker's stream read fail, which sends
								// an empty message that the handler treats as a failure.
								connection.disconnect();
								downloadIcon.setText("");
								downloadIcon.setPadding(0, 0, 0, 0);
								loadingBar.setVisibility(View.INVISIBLE);
							}
						}else{
								downloadIcon.setPadding(10, 0, 0, 0);
								downloadIcon.setText("");
								loadingBar.setVisibility(View.VISIBLE);
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										// The message carries the position and the cell view so
										// the handler updates the cell that started the download,
										// even if another cell has been tapped since.
										Message msg = new Message();
										msg.arg1 = position;
										msg.obj = view;
										try {
											InetAddress address = InetAddress.getByName("www.images.example");
											String ipAddress = address.getHostAddress();
											String fileName = ipAddress+"/img/lama_bg/"+fileNames.get(resourceIds.get(position));
											URL u = new URL("http://"+ fileName);
											connection = (HttpURLConnection)u.openConnection();
											connection.setDoInput(true);
											connection.connect();
											InputStream is = connection.getInputStream();
											msg.getData().putParcelable("bitmap", BitmapFactory.decodeStream(is));
											is.close();
										} catch (MalformedURLException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										// Sent after the try block even when an exception left no
										// picture, so the loading state is always cleared.
										handler.sendMessage(msg);
									}
								}).start();
						}
						// Returning here keeps a tap on an undownloaded item from changing the
						// selection.
						return;
					}
					
					if(selectedView != null){
						selectedView.setVisibility(View.INVISIBLE);
					}
					
					currentView.setVisibility(View.VISIBLE);
					
					// The small preview comes from the bundled thumbnail, while the large file
					// comes from the downloaded cache, scaled to the screen before it is saved.
					BitmapUtil.saveBitmap("bg_100.jpg.cache",
							BitmapFactory.decodeResource(getResources(), resourceIds.get(position)), 100);

					bitmap = BitmapUtil.loadCachedBitmap(fileNames.get(resourceIds.get(position)));
					bitmap = BitmapUtil.scaleBitmap(bitmap, screenWidth, screenHeight);
					BitmapUtil.saveBitmap("bg_800.jpg.cache", bitmap, 100);
					
					Editor editor = prefs.edit();
					editor.putInt("bggrid", position);
					editor.commit();

					selectedView = currentView;
				}
			}
		});
	}

	private void setupPhotoButtons() {
		TextView title = (TextView) findViewById(R.id.selectImgTitle);
		// The title depends only on whether this is the background set; the npc and self sets
		// share one title.
		title.setText(imageType.equals("") ? "选择聊天背景"
				: "选择缺省头像");
		Button btnCamera, btnPick;
		btnCamera = (Button) findViewById(R.id.btn_take_photo);
		btnPick = (Button) findViewById(R.id.btn_pick_photo);

		btnCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					// The camera writes its picture to np_camera.jpg in the image directory, and
					// request 1 in onActivityResult rebuilds the same path to crop it.
					Intent iTakePhoto = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					iTakePhoto.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					iTakePhoto
							.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(BitmapUtil
											.getImageDirectory(),
											"/np_camera.jpg")));
					startActivityForResult(iTakePhoto, 1);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Request 2 opens any app that offers image content; when none exists the exception is
		// swallowed and nothing happens.
		btnPick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 2);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
	}

	public void setupBackButton(){
		// Swaps in the pressed drawable while the finger is down and navigates on release.
		// Returning true consumes each event so the view gets the whole gesture.
		findViewById(R.id.button_back).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.back_press));
					break;
				
				case MotionEvent.ACTION_UP:
					((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.back));
					
					Intent submitIntent = new Intent();
					submitIntent.setClass(context, SettingActivity.class);
					context.startActivity(submitIntent);	
					finish();
					break;
					
				default:
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Asks a crop activity for a square 100x100 JPEG. Because of "return-data", the result arrives
	 * as a bitmap under the "data" extra and is handled as request 3.
	 */
	public void cropImage(Uri resultUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(resultUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed activity leaves every setting unchanged.
		if (resultCode != RESULT_OK)
			return;
		Uri resultUri = null;
		Bitmap bitmap = null;
		Bundle result = null;
		// The background set skips the crop step for any request code. A gallery result gives a
		// Uri that is decoded at close to screen size, while a result without a Uri is read from
		// the "data" extra.
		if (data != null && imageType.equals("")) {
			Uri uri = data.getData();
			if (uri != null) {
				try {
					InputStream input = getContentResolver().openInputStream(uri);
					bitmap = BitmapUtil.decodeSampledStream(input, screenWidth, screenHeight);
					if (bitmap != null) {
						Bitmap scaledBitmap = BitmapUtil.scaleBitmap(bitmap,
								screenWidth, screenHeight);
						// The scaled picture yields a 100x100 center preview at quality 100 and a
						// screen-size center crop at quality 60.
						Bitmap bgBitmap = BitmapUtil.cropCenter(scaledBitmap, 100, 100);
						BitmapUtil.saveBitmap("bg_100.jpg.cache", bgBitmap, 100);
						Bitmap bg800Bitmap = BitmapUtil.cropCenter(scaledBitmap, screenWidth, screenHeight);
						BitmapUtil.saveBitmap("bg_800.jpg.cache", bg800Bitmap, 60);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				result = data.getExtras();
				if (result != null) {
					bitmap = result.getParcelable("data");
					if (bitmap != null) {
						Bitmap scaledBitmap = BitmapUtil.scaleBitmap(bitmap,
								screenWidth, screenHeight);
						Bitmap bgBitmap = BitmapUtil.cropCenter(scaledBitmap, 100, 100);
						BitmapUtil.saveBitmap("bg_100.jpg.cache", bgBitmap, 100);
						Bitmap bg800Bitmap = BitmapUtil.cropCenter(scaledBitmap,
								screenWidth, screenHeight);
						BitmapUtil.saveBitmap("bg_800.jpg.cache", bg800Bitmap, 60);
					}
				}
			}
			// When no picture could be decoded, the user stays on this screen with the old
			// background.
			if (bitmap == null)
				return;
			StatService.onEvent(context, "", "setUserDefinedBackground", 1);
			Editor editor = prefs.edit();
			// -1 records a custom background instead of a grid position.
			editor.putInt("bggrid", -1);
			editor.commit();

			Intent submitIntent = new Intent();
			submitIntent.setClass(context, SettingActivity.class);
			context.startActivity(submitIntent);
			finish();
		} else {
			// For the avatar sets, requests 1 and 2 feed the picked picture into cropImage, and
			// request 3 saves the cropped result.
			switch (requestCode) {
			case 1:
				Uri srcUri = Uri.fromFile(new File(
						BitmapUtil.getImageDirectory() + "/" + "np_camera.jpg"));
				cropImage(srcUri);
				break;
			case 2:
				// A gallery result carries the picked image's Uri as its data.
				resultUri = data.getData();
				cropImage(resultUri);
				break;
			case 3:
				if (data != null) {
					Log.e("", "crop image");
					result = data.getExtras();
					if (result != null) {
						bitmap = result.getParcelable("data");
						if (bitmap != null) {
							// The cropped 100x100 bitmap is saved under both sizes' cache names,
							// and the saved position becomes -1 to mark a custom avatar.
							if (imageType.equals("npc")) {
								StatService.onEvent(context, "", "setUserDefinedMaidimage", 1);
								BitmapUtil.saveBitmap("npc_custom_60.png.cache", bitmap, 100);
								BitmapUtil.saveBitmap("npc_custom_100.png.cache", bitmap, 100);
								Editor editor = prefs.edit();
								editor.putInt("", -1);
								editor.commit();
							} else if (imageType.equals("self")) {
								StatService.onEvent(context, "", "setUserDefinedimage", 1);
								BitmapUtil.saveBitmap("self_custom_60.png.cache", bitmap, 100);
								BitmapUtil.saveBitmap("self_custom_100.png.cache", bitmap, 100);
								Editor editor = prefs.edit();
								editor.putInt("selfgrid", -1);
								editor.commit();
							} else if (imageType.equals("")) {

							}
							Intent submitIntent = new Intent();
							submitIntent.setClass(context, SettingActivity.class);
							context.startActivity(submitIntent);
							finish();
						}
					}
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Only the first press counts; key repeats from holding Back fall through to the default
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	Intent submitIntent = new Intent();
			submitIntent.setClass(context, SettingActivity.class);
			context.startActivity(submitIntent);
			finish();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing and resuming are reported to two statistics services so they can measure time
		// spent on this screen.
		StatService.onPause(this);
		com.tencent.stat.StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		com.tencent.stat.StatService.onResume(this);
	}
}
