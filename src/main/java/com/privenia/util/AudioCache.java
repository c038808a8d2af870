/*
 * Keeps downloaded audio in an AudioCach folder on external storage, naming each file from the
 * last two segments of its URL. Building an instance trims the folder when cached audio exceeds 10
 * MB or free space drops below 10 MB. fetchAudio returns the cached path on a hit. Otherwise it
 * downloads the file under the same name that isCached and cachePath compute.
 */
package com.privenia.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AudioCache {

    public AudioCache() {
        trimCache(cacheDirPath());
    }

    /**
     * Gives free external space in whole megabytes: available blocks times block size, divided by
     * 1048576 and truncated. For example, 2560 blocks of 4096 bytes give 10.
     */
    private int availableSpaceMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
                .getBlockSize()) / (1024 * 1024);
        return (int) sdFreeMB;
    }

    private String cacheDirPath() {
        String ext_root = storageRoot();
        return ext_root + "/AudioCach";
    }

    /**
     * Returns the external storage directory only when storage is mounted, and an empty string
     * otherwise.
     */
    private String storageRoot() {
        String ext_root = "";

        File ext = null;
        boolean mediaMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (mediaMounted)
            ext = Environment.getExternalStorageDirectory();

        if (ext != null)
            ext_root = ext.toString();

        return ext_root;
    }

    /**
     * Returns false when storage is not mounted, or when free space is still 10 MB or less after
     * trimming. It returns true otherwise, including when the folder does not exist. The
     * constructor ignores this result.
     */
    private boolean trimCache(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            return true;
        }

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return false;
        }

        // Only files whose names contain .audiocach count toward the cache size.
        int sum = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().contains(".audiocach")) {
                sum += files[i].length();
            }
        }

        // Cleanup thresholds:
        // 10MB for cached audio files
        // 10MB for free space on the SD card

        int cache_max = 1024 * 1024 * 10;
        int sd_freemb_min = 10;

        if (sum > cache_max || sd_freemb_min > availableSpaceMb()) {
            // Trim cache to 60% of previous contents; an empty directory has nothing to trim
            int trimmed = Math.min(files.length, (int) (0.4 * files.length + 1));

            // Sorts oldest first by last-modified time, so the lowest indexes are the files
            // written longest ago.
            Arrays.sort(files, new FileAgeComparator());
            for (int i = 0; i < trimmed; i++) {
                if (files[i].getName().contains(".audiocach")) {
                    files[i].delete();
                }
            }
        }

        if (sd_freemb_min >= availableSpaceMb()) {
            return false;
        }

        return true;
    }

    /**
     * Orders files by ascending lastModified. It returns 1, 0 or -1 by comparing the times rather
     * than subtracting them.
     */
    private class FileAgeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareByModified((File) o1, (File) o2);
        }

        public int compareByModified(File f1, File f2) {
            return f1.lastModified() > f2.lastModified() ? 1 : f1
                    .lastModified() == f2.lastModified() ? 0 : -1;
        }
    }

    /**
     * Joins the last two path segments, so a URL ending in /a/b.mp3 gives a_b.mp3.audiocach. A URL
     * with no slash makes the index negative and throws ArrayIndexOutOfBoundsException.
     */
    private String fileNameFor(String url) {
        String[] rawPathArr = url.split("/");
        String fileName = rawPathArr[rawPathArr.length - 2] + "_"
                + rawPathArr[rawPathArr.length - 1] + ".audiocach";
        return fileName;
    }

    /**
     * This is blocking network I/O. It returns the cached path when the file exists. Otherwise it
     * downloads and returns "" for a non-200 status or less than 10 MB free, and null for errors
     * or a missing entity; a download cut off by an error is deleted.
     */
    public String fetchAudio(String url) {
        String audioPath = null;
        // A file existing under the cache name is the only test for a hit.
        if (isCached(url)) {
            audioPath = cachePath(url);
        } else {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            try {
                HttpResponse httpResponse = httpClient.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // audioPath is still null when the finally block runs here, so besides shutting
                // down the client it also tries to delete the cache file, which does not exist
                // yet.
                if (statusCode != 200) {
                    return "";
                }

                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    FileOutputStream fos = null;

                    try {
                        inputStream = entity.getContent();
                        // Free space is checked after the response arrives but before anything is
                        // written. Under 10 MB it yields "" and the body is drained in finally.
                        if (10 > availableSpaceMb()) {
                            audioPath = "";
                        } else {
                            String filename = fileNameFor(url);
                            String dirPath = cacheDirPath();
                            File dir = new File(dirPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File file = new File(dirPath + "/" + filename);
                            // Opening with append false truncates any existing file of the same
                            // name.
                            fos = new FileOutputStream(file, false);

                            byte[] buffer = new byte[4096];
                            int len = 0;
                            // Copies in 4 KB chunks until read signals end of stream.
                            while ((len = inputStream.read(buffer, 0,
                                    buffer.length)) > 0) {
                                fos.write(buffer, 0, len);
                            }

                            // The path is set only after the last chunk is written. An exception
                            // during the copy therefore leaves audioPath null, and the outer
                            // finally deletes the partial file.
                            audioPath = dirPath + "/" + filename;
                        }
                    } finally {
                        // fos is created only after inputStream has been obtained, so closing it
                        // inside this check still covers every case where it exists.
                        if (inputStream != null) {
                            inputStream.close();
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        }
                        // consumeContent drains whatever is left of the body so the connection can
                        // be released.
                        entity.consumeContent();
                    }
                } else {
                    audioPath = null;
                }
            } catch (IOException e) {
                // Every catch aborts the request and leaves the path null, which makes the outer
                // finally delete any partial file.
                request.abort();
                Log.w("", "I/O error while retrieving bitmap from " + url, e);
                audioPath = null;
            } catch (IllegalStateException e) {
                request.abort();
                Log.w("", "Incorrect URL: " + url);
                audioPath = null;
            } catch (Exception e) {
                request.abort();
                Log.w("", "Error while retrieving bitmap from " + url, e);
                audioPath = null;
            } finally {
                // Each call creates its own client, so its connection manager is shut down on
                // every path. A failed download leaves no file under the cache name.
                httpClient.getConnectionManager().shutdown();
                if (audioPath == null) {
                    new File(cachePath(url)).delete();
                }
            }
        }

        return audioPath;
    }

    public Boolean isCached(String url) {
        String path = cachePath(url);
        File file = new File(path);
        return file.exists();
    }

    public String cachePath(String url) {
        String path = cacheDirPath() + "/" + fileNameFor(url);
        return path;
    }
}
