/*
 * Downloads a model archive and unpacks it into the "/ctnmt" directory on external storage,
 * reporting through the static listener. downloadModel runs FileDownloader.downloadWithFallback in
 * the calling thread; its onSuccess posts the file name to messageHandler, which on the main
 * thread unzips "/apk/<name>" via ZipUtils and then calls listener.success, while a download
 * failure gives failure(-10) and an unzip exception failure(-9). listener must be assigned before
 * downloadModel is called.
 */
package com.app.translation.offline_lib;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class ModelLoader {

    private static FileDownloader downloader;
    public static DownLoadListener listener;
/**
     * @param url
     * download the  file ,you can directly pass the file's url to this function
     */
    public static void downloadModel(final String url) {
        downloader = FileDownloader.getInstance();
        // Matches the name FileDownloader saves under, for both the primary and the fallback URL,
        // since each takes the text after the last '/'.
        final  String fileName=getFileName(url);
        downloader.downloadWithFallback(url, new FileDownloader.DownloadCallback() {
            @Override
            public void onProgress(int currentSize) {
            }

            @Override
            public void onSuccess() {
                Message message = new Message();
                message.obj = fileName;
                 messageHandler.sendMessage(message);

            }

            @Override
            public void onFailure(String errMsg) {
                Log.e("failure",errMsg);
                // Also reached for an empty URL, which fails before any download.
                listener.failure(-10);
            }
        });
    }
/**
     * @param filename
     * strips the extension from a non-empty file name, if it has one
     */
    public static String stripExtension(String filename) {
          if (filename == null || filename.length() <= 0) {
            return filename;
        }
        // Cuts at the last dot, e.g. "zh-en.zip" gives "zh-en" and "a.b.zip" gives "a.b"; a name
        // without a dot comes back unchanged.
        int pos = filename.lastIndexOf('.');
        if (pos <= -1 || pos >= filename.length()) {
            return filename;
        } else {
            return filename.substring(0, pos);
        }
    }
    public static String getFileName(String urlstr){
        int last_index=urlstr.lastIndexOf("/");
        String filename=urlstr.substring(last_index+1);
        return filename;
    }


    /**
     * Bound to the main looper, so unzipping runs on the main thread whichever thread completed
     * the download.
     */
    static Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
             final String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apk/" + msg.obj;
            Log.e("UnZipFolder", zipPath);
            Log.e("Thread", Thread.currentThread().getName());
            try {
                ZipUtils.unzipWithListener(zipPath, Environment.getExternalStorageDirectory().getAbsolutePath()+"/ctnmt", new ZipUtils.UnzipListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete() {
                        Log.e("zipSuccess", "zipSuccess");
                    }

                    @Override
                    public void onClose() {
                    }
                });
                Log.e("deleteFile","deleteFile");
                // Success depends only on unzipWithListener returning without an exception; its
                // onError callback does nothing.
                listener.success();
                Log.e("success","success");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e( e.toString(),e.getMessage());
                listener.failure(-9);
            }

        }
    };

    /**
     * @param file deletes the file, or all files below a directory; directories are kept
     */
    private static void deleteRecursively(File file) {
             if (file.isDirectory()) {
            for (File child : file.listFiles())
                deleteRecursively(child);
        } else if (file.exists()) {
            file.delete();
        }
    }


}
