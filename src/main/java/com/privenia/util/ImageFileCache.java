/*
 * Keeps a disk cache of downloaded images in an ImgCach folder on external storage, naming each
 * file after the last two path segments of its URL plus ".cach". download and saveBitmap write
 * entries, and readBitmap decodes one entry and, when it succeeds, touches the file's modification
 * time. On each construction the cache is trimmed by deleting the oldest entries once it grows
 * past 10 MB or free space falls below 10 MB. download and saveBitmap write nothing when free
 * space is below 10 MB.
 */
package com.privenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageFileCache {

	/**
	 * Sorts files oldest first by last-modified time.
	 */
	private class LastModifiedComparator implements Comparator {
		public int compareLastModified(File f1, File f2) {
			return f1.lastModified() > f2.lastModified() ? 1 : (f1
					.lastModified() == f2.lastModified() ? 0 : -1);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareLastModified((File) o1, (File) o2);
		}
	}

	public ImageFileCache() {
		String cacheDirectory = getCacheDirectory();
		trimCacheDir(cacheDirectory);
	}

	/**
	 * Free space in whole megabytes, truncated.
	 */
	private int getAvailableSpaceMb() {
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double sdFreeMB = ((double) stats.getAvailableBlocks() * (double) stats
				.getBlockSize()) / (1024 * 1024);
		return (int) sdFreeMB;
	}

	private String getCacheDirectory() {
		return getExternalStoragePath() + "/ImgCach";
	}

	private String getExternalStoragePath() {
		File file = null;
		String strPathCard = Environment.getExternalStorageState();
		if (strPathCard.equals(Environment.MEDIA_MOUNTED)) {
			file = Environment.getExternalStorageDirectory();
		}
		return file != null ? file.toString() : "";
	}

	private boolean trimCacheDir(String path) {
		boolean ret = false;
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files == null) {
			ret = true;
		} else if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			int dirSize = 0;
			for (int i = 0; i < files.length; i++) {
				// Only file names containing ".cach" count toward the size limit.
				if (files[i].getName().contains(".cach")) {
					dirSize += files[i].length();
				}
			}

			if (dirSize > 10 * 1024 * 1024
					|| 10 > getAvailableSpaceMb()) {
				// For example, with 10 files the count is 1 + 4 = 5; the sort puts the oldest
				// first, and among those five only ".cach" files are deleted.
				int removeCount = (int) (1 + (0.4 * files.length));
				Arrays.sort(files, new LastModifiedComparator());
				for (int i = 0; i < removeCount; i++) {
					if (files[i].getName().contains(".cach")) {
						files[i].delete();
					}
				}
			}

			// Returns true only when more than 10 MB stays free, or when the directory could not
			// be listed; the constructor ignores this result.
			if (getAvailableSpaceMb() > 10) {
				ret = true;
			}
		}
		return ret;

	}

	private String buildCacheFileName(String url) {
		String[] parts = url.split("/");
		return parts[parts.length - 2] + "_" + parts[parts.length - 1]
				+ ".cach";
	}

	public void saveBitmap(Bitmap bm, String url) {

		if (bm == null) {
			return;
		}

		if (10 > getAvailableSpaceMb()) {
			return;
		}
		String filename = buildCacheFileName(url);

		String dirPath = getCacheDirectory();

		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dirPath + "/" + filename);
		try {
			file.createNewFile();
			OutputStream output = new FileOutputStream(file);
			// The file is always written as JPEG at quality 100, overwriting any existing entry.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
			Log.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			Log.w("ImageFileCache", "IOException");
		}
	}

	/**
	 * Returns the cached file path on success, "" on a non-200 status or low disk space, and null
	 * on an error or an empty entity.
	 */
	public String download(String url) {
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpGet methodGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(methodGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				return "";
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream in = null;
				FileOutputStream out = null;
				try {
					in = entity.getContent();
					if (10 > getAvailableSpaceMb()) {
						return "";
					}
					String filename = buildCacheFileName(url);
					String path = getCacheDirectory();

					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(path + "/" + filename);
					// With append set to false, an earlier file for the same URL is replaced.
					out = new FileOutputStream(file,false);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer, 0, buffer.length)) > 0) {
						out.write(buffer, 0, len);
					}
					return path + "/" + filename;
				} finally {
					if (in != null) {
						in.close();
						// out stays null when no file was opened
						if (out != null) {
							out.flush();
							out.close();
						}
					}
					entity.consumeContent();
				}
			}
		} catch (IOException e) {
			methodGet.abort();
			Log.w("", "I/O error while retrieving bitmap from " + url, e);
		} catch (IllegalStateException e) {
			methodGet.abort();
			Log.w("", "Incorrect URL: " + url);
		} catch (Exception e) {
			methodGet.abort();
			Log.w("", "Error while retrieving bitmap from " + url, e);
		} finally {
			// Each call creates its own client and shuts down its connection manager here.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * With sample set, the image is decoded at a reduced size based on its shorter side; an
	 * undecodable file is deleted and null is returned.
	 */
	public Bitmap readBitmap(String url, boolean sample) {

		String filename = buildCacheFileName(url);
		String path = getCacheDirectory();
		String filePath = path + "/" + filename;
		File file = new File(filePath);
		if (file.exists()) {
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(sample){
				int inSampleSize=1;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath,options);
				// The divisor is the shorter side over 150, truncated; for example, 600x400 gives
				// 400/150 = 2, and a side under 150 keeps a factor of 1.
				if(options.outHeight>options.outWidth){
					int f=(int)(options.outWidth/150.0f);
					if(f>0)inSampleSize=f;
				}else{
					int f=(int)(options.outHeight/150.0f);
					if(f>0)inSampleSize=f;
				}
				Log.e("", "inSampleSize"+inSampleSize);
				options.inSampleSize = inSampleSize;
				options.inJustDecodeBounds = false;
			}
			bitmap = BitmapFactory.decodeFile(filePath,options);

			if (bitmap == null) {
				file.delete();
			} else {
				// Marking the entry as recently used keeps it out of the oldest group that
				// trimCacheDir deletes.
				updateLastModified(filePath);
				return bitmap;
			}
		}
		return null;
	}

	public void updateLastModified(String filePath) {
		File file = new File(filePath);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}
}
