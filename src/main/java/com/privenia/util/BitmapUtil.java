/*
 * Static helpers that scale, crop, sample-decode and save bitmaps, and that load cached images
 * from a LamaImg folder on external storage. saveBitmap writes into the getImageDirectory folder,
 * and loadCachedBitmap reads from that same folder. setThemeBackground builds a cache file name
 * from a type and size and falls back to a bundled drawable when loadCachedBitmap returns nothing.
 * decodeSampledStream buffers the whole stream with readAllBytes, reads the image bounds, then
 * decodes again using the factor from computeSampleSize.
 */
package com.privenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.privenia.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具类
 * 
 */
public class BitmapUtil {
	/**
	 * 自动缩放（内部算，取缩放大的）
	 */
	public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
		// A null source returns null instead of throwing.
		if (source == null)
			return null;

		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		float widthScale = (float) width / (float) sourceWidth;
		float heightScale = (float) height / (float) sourceHeight;
		Matrix matrix = new Matrix();

		// The larger factor is used for both axes, so the result covers the whole target box and
		// one side may overshoot; for example, a 200x100 source with a 100x100 target gives 0.5
		// and 1.0, so the scale is 1.0 and the result is 200x100, which is not cropped.
		float scale = widthScale > heightScale ? widthScale : heightScale;
		matrix.postScale(scale, scale);

		// The filter flag set to true smooths the scaled pixels.
		Bitmap newbmp = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);

		return newbmp;
	}
    
    //设置本地图片
    public static Bitmap setThemeBackground(View v,ImageView bg,String type,Integer size){
    	// type and size are dereferenced and unboxed, so either being null throws. An
    	// unrecognised type leaves bg untouched and returns null.
    	Bitmap bitmap=null;
    	// For example, type "npc" with size 60 looks up "npc_custom_60.png.cache" in the image
    	// directory.
    	if(type.equals("npc")){
    		// Any size other than 60 picks the 100 variant.
    		String path=size==60?"npc_custom_60.png":"npc_custom_100.png";
    		// A null here means the file is missing or undecodable, and loadCachedBitmap has
    		// already deleted an undecodable file, so the bundled drawable is shown instead.
    		bitmap = loadCachedBitmap(path+".cache");
    		if(bitmap==null){
    			bg.setBackgroundResource(size==60?R.drawable.npc60_1:R.drawable.npc100_1);
    		}else{
    			bg.setBackgroundDrawable(new BitmapDrawable(bitmap));
    		}
    	}else if(type.equals("self")){
    		String path=size==60?"self_custom_60.png":"self_custom_100.png";
    		bitmap = loadCachedBitmap(path+".cache");
    		if(bitmap==null){
    			bg.setBackgroundResource(size==60?R.drawable.self60_1:R.drawable.self100_1);
    		}else{
    			bg.setBackgroundDrawable(new BitmapDrawable(bitmap));
    		}
    	}else if(type.equals("bg")){
    		String path="bg";
    		// Size 100 gives "bg_100.jpg.cache"; any other size gives "bg_800.jpg.cache".
    		if(size==100){
    			path=path+"_100";
    		}else{
    			path=path+"_800";
    		}
    		bitmap = loadCachedBitmap(path+".jpg"+".cache");
    		if(bitmap==null){
    			bg.setBackgroundResource(R.drawable.bg);
    		}else{
    			bg.setBackgroundDrawable(new BitmapDrawable(bitmap));
    		}
    	}
    	// Returns the cached bitmap that was applied, or null when a bundled resource was used
    	// instead.
    	return bitmap;
    }
    /**
     * Returns null on any failure, because every exception is caught and only printed.
     */
    public static Bitmap decodeSampledStream(InputStream is, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			// The whole stream is copied into memory first, and readAllBytes closes the stream, so
			// both decodes below work from the array.
			byte[] array = readAllBytes(is);
			// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
			// are allocated.
			BitmapFactory.decodeByteArray(array, 0, array.length, options);
			
			// 调用上面定义的方法计算inSampleSize值
			options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
			// 使用获取到的inSampleSize值再次解析图片
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Reads in 1 KB chunks until end of stream and then closes the caller's stream, so the stream
	 * cannot be reused afterwards.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int ret = -1;
		while ((ret = is.read(buffer)) != -1) {
			baos.write(buffer, 0, ret);
		}
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after it.
		baos.close();
		is.close();
		return baos.toByteArray();
	}

	/**
	 * Returns 1 when the image already fits inside the target.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > targetHeight || width > targetWidth) {
			// The factor is the shorter side divided by the matching target side, rounded; for
			// example, 1600x1200 with a 400x400 target gives round(1200/400) = 3.
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) targetHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) targetWidth);
			}
		}
		// The rounding can give 0; for example, a 500x160 image with a 400x400 target gives
		// round(0.4) = 0, and BitmapFactory treats a sample size below 1 as 1.
		return inSampleSize;
	}

    /**
     * Returns null when the file is absent, cannot be opened, or does not decode.
     */
    public static Bitmap loadCachedBitmap(String filename) {
        String filePath = getImageDirectory() + "/"+filename;
        Bitmap bitmap = null;
        
        File file = new File(filePath);
        if (file.exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options(); 
            opt.inDither = false; 
            // The purgeable flag and the 24 KB temp buffer only affect how BitmapFactory allocates
            // memory while decoding.
            opt.inPurgeable = true;          
            byte[] tempStorage = new byte[1024 * 24]; 
            opt.inTempStorage = tempStorage; 
            
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            
            if (fis != null) {
                try {
                    // The decode reads from the open descriptor, and the finally block closes the
                    // stream whether or not decoding succeeds.
                    bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opt);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }       
            if (bitmap != null) {
                return bitmap;
            } else {
                //Remove undecodable image from cache directory
                file.delete();
            }
        }
        return null;
    }

	/**
	 * Returns an empty string when external storage is not mounted.
	 */
	public static String getExternalStoragePath() {
		File file = null;
		String strPathCard = Environment.getExternalStorageState();
		if (strPathCard.equals(Environment.MEDIA_MOUNTED)) {  
			file = Environment.getExternalStorageDirectory();
	    }
		return file != null ? file.toString() : "";
	}

	/**
	 * When storage is unmounted, getExternalStoragePath returns "", so this yields "/LamaImg".
	 */
	public static String getImageDirectory() {
        return getExternalStoragePath() + "/LamaImg";
    }

    /**
     * Creates the image directory if needed and overwrites any existing file of the same name; a
     * null bitmap throws NullPointerException.
     */
    public static void saveBitmap(String name, Bitmap bitmap, int quality) {
    	
    	String dirPath = getImageDirectory();
    	
    	File dir = new File(dirPath);
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
		File file = new File(dirPath+"/"+name);
    	try {   
            
            file.createNewFile();
            OutputStream output = new FileOutputStream(file);
			// The output is always PNG, whatever extension the name has; PNG is lossless, so
			// quality has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, output);
            output.flush();
            output.close();
		} catch (FileNotFoundException e) {
			// Write failures are only logged, and the caller is not told.
			Log.w("ImageFile", "FileNotFoundException");
		} catch (IOException e) {
			Log.w("ImageFile", "IOException");
		}
    }

	// bitmap剪裁
	public static Bitmap cropCenter(Bitmap bitmap, int targetWidth, int targetHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The window is centred and clamped to the source size; for example, 300x200 cropped to
		// 100x100 starts at (100, 50), while an 80x200 source gives x = 0 and width 80.
		Bitmap result = Bitmap.createBitmap(bitmap, width > targetWidth ? (width - targetWidth) / 2 : 0, height > targetHeight ? (height - targetHeight) / 2 : 0,
				width > targetWidth ? targetWidth : width, height > targetHeight ? targetHeight : height, null, false);
		return result;
	}
    
}
