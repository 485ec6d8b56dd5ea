/*
 * Streams an HTTP GET response body into a file under the "apk" directory of external storage,
 * named after the last path segment of the URL, and reports the outcome through DownloadCallback.
 * downloadWithFallback tries the given URL first; on a non-200 status or any exception it hands a
 * URL made of a fixed base plus the same file name to downloadFile, which makes one attempt and
 * reports failure itself. Both paths share openConnection, ensureApkDir and getFileName, reached
 * through the single instance from getInstance, and all network and file I/O runs in the calling
 * thread.
 */
package com.app.translation.offline_lib;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * Created on the first getInstance call; the class keeps no other fields, so every caller
     * shares this one object.
     */
    private static FileDownloader instance = null;

    /**
     * onSuccess is called once the whole body has been written and flushed; onFailure receives a
     * short reason or an exception message, which can be null.
     */
    public static interface DownloadCallback {
        public void onProgress(int currentSize);
        public void onSuccess();
        public void onFailure(String errMsg);
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
            return instance;
        }else {
            return instance;
        }
    }

    private FileDownloader() {
        super();
    }

    /**
     * Returns the external storage root plus "/apk/", with a trailing slash, used as the parent
     * directory for downloaded files.
     */
    private String ensureApkDir() throws IOException {
        String name = "/apk/";

        String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + name;
        File apkDir = new File(apkPath);
        if( !apkDir.mkdirs()) {
            apkDir.createNewFile();
        }
        Log.e("your_path", apkPath);
        return apkPath;
    }

    /**
     * @param modelUrl the url of the file to download
     *                 opens and connects a GET connection to the url
     */
    public static HttpURLConnection openConnection(String modelUrl) throws Exception {
        // The caller reads the status with getResponseCode, then the body, and must disconnect the
        // returned connection when done.
        URL url = new URL(modelUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setDoInput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();
        return conn;
    }
    /**
     * Takes the text after the last '/', e.g. ".../resource/zh-en.zip" gives "zh-en.zip"; with no
     * '/' the index is -1 and the whole string comes back, and a trailing '/' gives an empty name.
     */
    public String getFileName(String filePath) {
        int index = filePath.lastIndexOf("/");
        return filePath.substring(index + 1);
    }
    // downloads the file into the apk folder; on failure also tries the fallback server
    public void downloadWithFallback(String urlstr, DownloadCallback callback){
        Log.e("url", urlstr);
        // An empty URL fails at once without any network call.
        if( urlstr.equals("")) {
            callback.onFailure("Not initialized");
            return;
        }
        String fallbackUrl ="https://downloads.example:53500/media/translate-app/android/resource/"+getFileName(urlstr);
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(urlstr);
            int status = conn.getResponseCode();
            // No failure is reported here; the fallback attempt reports its own outcome.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e("download1", fallbackUrl);
               downloadFile(fallbackUrl,callback);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and then the body is read
            // to end of stream.
            int length = conn.getContentLength();
            System.out.println("文件的大小是:" + length);
            // content of a known length of 32 bytes or less is skipped without a callback
            if (length>32 || length == -1) {
                bis = new BufferedInputStream(conn.getInputStream());
                String apkPath = ensureApkDir();

                File file = new File(apkPath,getFileName(urlstr));
                bos = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
                //put the data from source to buf
                byte[] buf = new byte[1024];
                int size;
                // Copies at most 1024 bytes per read and writes only the count read, so the last
                // short chunk is not padded.
                while((size = bis.read(buf)) != -1){
                    bos.write(buf,  0,size);
                }
                bos.flush();
                // onSuccess runs before the streams are closed in the finally block.
                callback.onSuccess();
                System.out.println("下载的文件的大小是----------------------------------------------:" + length);
            }
        } catch (Exception e) {
            // Closing the output here releases the file before the fallback writes to the same
            // name.
            try {
                e.printStackTrace();
                if (bos != null) {
                    bos.close();
                }
            } catch(final IOException closeException) {
            }
            try {
                // The fallback's own failure reaches the caller only through downloadFile's
                // onFailure.
                downloadFile(fallbackUrl,callback);
            } catch(final NullPointerException callbackException) {
            }
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Makes a single attempt with the same copy steps as above; a non-200 status ends it with
     * onFailure carrying "responseCode" plus the number, e.g. "responseCode404", and no file is
     * created.
     */
    public void downloadFile(String urlstr,  final DownloadCallback callback){
        Log.e("url_1212", urlstr);
        if( urlstr.equals("")) {
            callback.onFailure("Not initialized");
            return;
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(urlstr);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onFailure("responseCode"+status);
                return;
            }
            int length = conn.getContentLength();
            System.out.println("文件的大小是:" + length);
            // content of a known length of 32 bytes or less is skipped without a callback
            if (length>32 || length == -1) {
                bis = new BufferedInputStream(conn.getInputStream());
                String apkPath = ensureApkDir();

                File file = new File(apkPath,getFileName(urlstr));
                bos = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
                //put the data from source to buf
                byte[] buf = new byte[1024];
                int size;
                while((size = bis.read(buf)) != -1){
                    bos.write(buf,  0,size);
                }
                bos.flush();
                callback.onSuccess();
                System.out.println("下载的文件的大小是----------------------------------------------:" + length);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                callback.onFailure(e.getMessage());
            } catch(final NullPointerException callbackException) {
            }
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
