/*
 * Coordinates license checks, model download, model setup and translation for one shared instance
 * on top of the native CallNative library. Verification either trusts the authorization stored by
 * the native side or posts the key and device id to a verify server on a background thread,
 * decrypts the RSA-encrypted reply and stores expiry and capkey through native calls. The capkey,
 * split on commas, becomes the permissions array that gates download and init. Init records each
 * normalized pair in initializedPairs, translation requires that record, and release removes it,
 * so calls must run in the order verification, init, translation.
 */
package com.app.translation.offline_lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线翻译：授权验证、模型下载、初始化与翻译
 */

public class OfflineTranslation implements ErrorListener {
    /**
     * Assigned only inside verification after the storage and phone permission checks pass, so it
     * stays null until then.
     */
    private CallNative nativeLib;
    private static volatile OfflineTranslation instance;
    /**
     * Normalized pairs whose native init returned 0; translation and isInit consult only this
     * list.
     */
    private List<String> initializedPairs = new ArrayList<>();

    /**
     * Primary verify endpoint; the five-argument verification overwrites it for every later call
     * on the singleton.
     */
    private String verifyUrl = "https://verify.example/manager/offline_verify/";
    /**
     * Fallback endpoint, tried when the primary answers with a non-200 status or the primary
     * attempt throws.
     */
    private String backupVerifyUrl = "https://backup-verify.example:53400/manager/offline_verify/";

    // 激活码允许使用的语言对
    private String[] permissions;
    /**
     * Listener from the most recent verification call; isHavePermission, error and both
     * OnlineVerify methods report through it.
     */
    private VerificationListener listener;
    /**
     * Set true when a verification begins and cleared when it ends through the cached path, a
     * parsed server reply or error.
     */
    private boolean busy = false;
    private HashMap<String, String> languagePairs;

    private OfflineTranslation() {

    }

    /**
     * 双重锁机制实现单例模式
     *
     * @return 返回单例 创建1个
     */
    public static OfflineTranslation getInstance() {
        // The unlocked check avoids synchronizing on every call; the volatile field makes the
        // second thread see a fully built instance.
        if (instance == null) {
            synchronized (OfflineTranslation.class) {
                if (instance == null) {
                    instance = new OfflineTranslation();
                }
            }
        }
        return instance;
    }

    /**
     * 判断传入的语言对是否存在激活码可使用的范围内
     *
     * @param para 语言编码对
     */
    private boolean isHavePermission(String para) {
        // Null means no verification has set permissions in this process; the listener is told
        // before returning false.
        if (permissions == null) {
            if (listener != null) listener.fail("未验证，或者验证不成功");
            return false;
        } else if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                // Exact, case-sensitive match: capkey "zh_en,en_zh" allows "zh_en" but not
                // "en_da", and "zh_en, en_zh" yields " en_zh", which never matches "en_zh".
                if (permissions[i].equals(para)) return true;
            }
        }
        return false;
    }


    /**
     * 将时间戳转换为时间
     */
    public static String stampToDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Expects milliseconds since the epoch; verification multiplies stored seconds by 1000
        // first. Formats in the device's default time zone; non-numeric input throws
        // NumberFormatException.
        long lt = Long.valueOf(s);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * 错误处理
     * 内部发生异常的处理
     *
     * @param msg 错误提示信息
     */
    private void error(String msg) {
        // Clears busy as well, so every error path ends the verification state.
        if (listener != null) {
            listener.fail(msg);
        }
        busy = false;
    }

    /**
     * 对服务端返回下来的数据进行解密算法算
     *
     * @param content    解密编码
     * @param privateKey 秘钥
     * @return 返回解密后的字符串
     * @throws Exception
     */
    public static String decrypt(String content, String privateKey) throws Exception {
        //客户端进行解密的时候 需要对Base64.decode的 第二个参数选型
        byte[] privateDecrypt = Base64.decode(content.getBytes(), Base64.DEFAULT);
        // The key must be Base64 of a PKCS#8 DER RSA private key, or generatePrivate throws.
        byte[] keyBytes = Base64.decode(privateKey.getBytes(), Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPrivateKey privateK = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        // PKCS#1 padding decrypts one RSA block per call, which is why OnlineVerify decrypts each
        // element of the content array separately and joins the plaintexts.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateK);
        byte[] result = cipher.doFinal(privateDecrypt);
        // Plaintext bytes are turned into text with the platform default charset.
        String padding = new String(result);
        return padding;
    }

    /**
     * @param context Context对象
     * @return 是否连接上网络
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            // A null context returns false without touching system services.
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when there is no active network, which also yields false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Visits children recursively but deletes files only; directories themselves are left in
     * place.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                this.deleteFile(files[i]);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Implements ErrorListener with an empty body, so nothing is done with typeCode or msg here.
     */
    @Override
    public void error(int typeCode, String msg) {

    }

    /**
     * 模型是否存在
     *
     * @param location 模型所在路径
     */
    public static boolean isHaveResources(String location, String langPara) {
        // Normalizes first so the check uses the same pair form that init and download use.
        String normalizedLang = LangCodeNormalizer.normalizeLanguageCode(langPara);
        return ModelFileChecker.checkModelFiles(location, normalizedLang);
    }

    /**
     * 判断指定语种的初始化状态
     *
     * @param para
     * @return 初始化返回true 否则返回false
     */
    private boolean isInit(String para) {
        // Linear equals scan; the list holds at most one entry per pair because init returns early
        // for pairs already present.
        for (int i = 0; i < initializedPairs.size(); i++) {
            if (initializedPairs.get(i).equals(para)) {
                return true;
            }
        }
        return false;
    }

        /**
     * 下载离线模型
     *
     * @param location 要下载模型的语言编码对
     */
    public void download(String location, DownLoadListener listener) {
        // Stored in a static field of ModelLoader, so a later download call replaces the listener
        // of an earlier one.
        ModelLoader.listener = listener;
        // Failure codes here: -6 empty location, -7 empty base URL from native, -1 not verified,
        // -8 pair not in capkey.
        if (location.equals("")) {
            ModelLoader.listener.failure(-6);
            return;
        }
        // Only this path trims; init and release normalize without trimming.
        String normalizedLoc = LangCodeNormalizer.normalizeLanguageCode(location).trim();
        String url = CallNative.url();
        if (url.equals("")) {
            ModelLoader.listener.failure(-7);
            return;
        }
        // Checked before isHavePermission so an unverified caller gets -1 rather than -8, and the
        // listener's fail message is skipped.
        if (permissions == null) {
            ModelLoader.listener.failure(-1);
            return;
        }
        if (!isHavePermission(normalizedLoc)) {
            ModelLoader.listener.failure(-8);
            return;
        }
        // Base URL from native plus pair plus ".zip", for example base + "zh_en.zip".
        String downloadurl = url + normalizedLoc + ".zip";
        Log.e("url", downloadurl);
        ModelLoader.downloadModel(downloadurl);
    }

    /**
     * 校验授权秘钥（参数一：安卓端上下文对象，参数二：秘钥，参数三：结果监听器，参数四：是否强制联网请求认证）
     *
     * @param context
     * @param appKey
     * @param listener
     * @param connect
     * @param orgUrl 验证服务地址
     */
    public void verification(Context context, String appKey, VerificationListener listener, boolean connect, String orgUrl) {
        verifyUrl = orgUrl;
        verification(context, appKey, listener, connect);
    }

    /**
     * 校验授权秘钥
     *
     * @param con     Context
     * @param appKey  授权码
     * @param connect 是否强制联网验证
     */
    public void verification(Context con, String appKey, VerificationListener listener
            , boolean connect) {

        // All three permissions must already be granted; this only checks, it never requests them.
        PackageManager pm = con.getPackageManager();
        //判断是否有这个权限
        boolean read = (pm.checkPermission(
                "android.permission.READ_EXTERNAL_STORAGE",
                con.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        //写入权限
        boolean writer = (pm.checkPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                con.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        //读取电话状态权限
        boolean readPhone = (pm.checkPermission(
                "android.permission.READ_PHONE_STATE",
                con.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        // Stored before any check so later failures, including those on the worker thread, reach
        // this listener.
        this.listener = listener;
        if (!read || !writer || !readPhone) {
            Toast.makeText(con, "缺少相应的权限", Toast.LENGTH_SHORT).show();

            listener.fail("没有相应的存储权限");

        } else {

            // mkdirs result is ignored; a failure to create the directory does not stop
            // verification.
            String cacheDirPath = Environment.getExternalStorageDirectory() + File.separator + "OfflineData" + File.separator;
            File file = new File(cacheDirPath);
            if (!file.exists())
                file.mkdirs();
            busy = true;
            // 秘钥验证时，初始化本地库
            if (nativeLib == null) nativeLib = CallNative.getInstance();
            // The offline path runs only when native reports this key authorized and the caller
            // did not force an online check.
            if (nativeLib.getIsAuthorized(appKey) && !connect) {
                String pastDate = nativeLib.getExpirationDate();
                Long nowDate = System.currentTimeMillis() / 1000;
                // Stored expiry is in seconds and compared with current seconds; equality still
                // counts as valid. Example: now 500, expiry 600 gives -100, so success receives
                // stampToDate("600000").
                if (nowDate - Long.valueOf(pastDate) <= 0) {
                    listener.success(stampToDate(String.valueOf(Long.valueOf(pastDate) * 1000)));
                    String capKey = nativeLib.getCapKey();
                    Log.e("capKey",capKey);
                    // Permissions are assigned after listener.success returns, so code inside that
                    // callback still sees the previous value.
                    permissions = capKey.split(",");
                } else listener.fail("key已经过期");
                busy = false;
                return;
            }

            // Device id from native, sent to the server as user_id.
            final String md5 = nativeLib.getUniqueId();
            Log.e("md5", md5);
            if (!isNetworkConnected(con)) {
                listener.fail("验证权限需要联网");
                return;
            }
            // A plain thread, so OnlineVerify's listener callbacks run off the main thread, unlike
            // the failure callbacks above.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    OnlineVerify(md5, appKey);
                }
            };
            thread.start();
        }
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        // Both version getters delegate to VersionInfo constants.
        return VersionInfo.getVersionCode();
    }

    /**
     * 获取版本名称
     *
     * @return 如1.010819
     */
    public String getVersionName() {
        return VersionInfo.getVersionName();
    }

    public void verification(Context con, String appKey, VerificationListener listener) {
        // connect false means stored authorization is tried before any network request.
        verification(con, appKey, listener, false);
    }

    /**
     * 联网验证并解析返回的json数据，失败时改用备用地址
     *
     * @param md5
     * @param key
     */
    @SuppressLint("LongLogTag")
    protected void OnlineVerify(String md5, String key) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String jsondata = "";
        try {
            // Form POST of key and user_id with 10-second connect and read timeouts.
            URL url = new URL(verifyUrl);
            conn = (HttpURLConnection) url.openConnection();
            //设置10秒的连接超时
            conn.setConnectTimeout(1000 * 10);
            //设置从主机读取数据超时
            conn.setReadTimeout(1000 * 10);
            //设置请求方式为POST
            conn.setRequestMethod("POST");
            //POST请求不能使用缓存
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            conn.connect();
            //POST请求，获取输出流
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            //拼接POST请求的字符串
            //设置秘钥和唯一码
            StringBuilder sb = new StringBuilder();
            // URL-encoding keeps the body ASCII, which writeBytes needs since it writes only the
            // low byte of each char.
            sb.append("key=").append(URLEncoder.encode(key, "utf-8"));
            sb.append("&user_id=").append(URLEncoder.encode(md5, "utf-8"));
            //将请求的字符串写入流中
            out.writeBytes(sb.toString());
            out.flush();
            out.close();
            //获取响应码 返回200 即请成功
            int response = conn.getResponseCode();
            Log.d("ContentValues", "Response code: " + response);
            // A non-200 status retries the backup URL with the same body; finally still
            // disconnects this connection.
            if (response != 200) {
                OnlineVerify(md5, key, backupVerifyUrl);
                return;
            }
            Log.d("ContentValues", "Verify server response");

            //获取输入流，读取响应数据
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                //拼接获取到的字符串
                jsondata += line;
            }
            // URL-decoding the whole body turns any '+' inside the Base64 chunks into spaces,
            // which the loop restores.
            jsondata = URLDecoder.decode(jsondata, "utf-8");
            //初步获取到了想要的json串
            JSONObject jsonObject = new JSONObject(jsondata);

            // Expected shape: {"content": [base64 chunk, ...]}; a missing key throws and goes to
            // the catch.
            JSONArray content = jsonObject.getJSONArray("content");
            String contentString = "";
            for (int i = 0; i < content.length(); i++) {
                //解密
                String contentiItem = (String) content.get(i);
                contentiItem = contentiItem.replace(" ", "+");
                String appKey = nativeLib.getKey();
                contentiItem = decrypt(contentiItem, appKey);
                //String to json
                contentString = contentString + contentiItem;
            }
            // The joined plaintext must itself be JSON with "msg"; on "success" it also carries
            // expire_time, user_id, system_time and capkey.
            JSONObject successJsonObject = new JSONObject(contentString);
            String msg = successJsonObject.getString("msg");
            if ("success".equals(msg)) {
                //成功操作
                String expireTime = successJsonObject.getString("expire_time");
                String key_md5 = successJsonObject.getString("user_id");
                String systemTime = successJsonObject.getString("system_time");
                String capKey = successJsonObject.getString("capkey");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Both times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
                // zone; a ParseException goes to the catch.
                Date dateEx = sdf.parse(expireTime);
                Date dateSys = sdf.parse(systemTime);
                long newDateEx = dateEx.getTime() / 1000;
                long newDateSys = dateSys.getTime() / 1000;
                // Expiry in seconds as a decimal string; the offline path reads it back through
                // getExpirationDate.
                String saveValue = String.valueOf(newDateEx);
                nativeLib.saveTime(saveValue);
                nativeLib.saveCapKey(capKey);
                // Unlike the cached path, permissions are set before the success callback, so the
                // callback can call init right away.
                permissions = capKey.split(",");
                // saveMd5 receives user_id, expiry seconds and capkey concatenated in that order.
                nativeLib.saveMd5(key_md5 + saveValue + capKey);
                if (this.listener != null)
                    this.listener.success(expireTime);
            } else if ("error".equals(msg)) {
                //失败操作
                String error_msg = successJsonObject.getString("error_msg");
                // The server's error_msg goes to the listener and clears busy; a msg other than
                // "success" or "error" produces no callback.
                this.error(error_msg);
            }
            busy = false;
        } catch (Exception e) {
            try {
                // Any failure in the primary attempt, from connecting to decrypting, retries the
                // backup URL synchronously on this thread.
                OnlineVerify(md5, key, backupVerifyUrl);
                e.printStackTrace();
                this.error(e.getMessage());
            } catch (NullPointerException e1) {
            }
        } finally {
            //关闭资源
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.error(e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @SuppressLint("LongLogTag")
    protected void OnlineVerify(String md5, String key, String orgUrl) {
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        String jsondata = "";
        try {
            URL url = new URL(orgUrl);
            conn = (HttpURLConnection) url.openConnection();
            //设置10秒的连接超时
            conn.setConnectTimeout(1000 * 10);
            //设置从主机读取数据超时
            conn.setReadTimeout(1000 * 10);
            //设置请求方式为POST
            conn.setRequestMethod("POST");
            //POST请求不能使用缓存
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            conn.connect();
            //POST请求，获取输出流
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            //拼接POST请求的字符串
            //设置秘钥和唯一码
            StringBuilder sb = new StringBuilder();
            sb.append("key=").append(URLEncoder.encode(key, "utf-8"));
            sb.append("&user_id=").append(URLEncoder.encode(md5, "utf-8"));
            //将请求的字符串写入流中
            out.writeBytes(sb.toString());
            out.flush();
            out.close();
            //获取响应码 返回200 即请成功
            int response = conn.getResponseCode();
            Log.d("ContentValues", "Response code: " + response);
            if (response != 200) {
                return;
            }
            Log.d("ContentValues", "Verify server response");

            //获取输入流，读取响应数据
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                //拼接获取到的字符串
                jsondata += line;
            }
            jsondata = URLDecoder.decode(jsondata, "utf-8");
            //初步获取到了想要的json串
            JSONObject jsonObject = new JSONObject(jsondata);

            JSONArray content = jsonObject.getJSONArray("content");
            String contentString = "";
            for (int i = 0; i < content.length(); i++) {
                //解密
                String contentiItem = (String) content.get(i);
                contentiItem = contentiItem.replace(" ", "+");
                String appKey = nativeLib.getKey();
                contentiItem = decrypt(contentiItem, appKey);
                //String to json
                contentString = contentString + contentiItem;
            }
            JSONObject successJsonObject = new JSONObject(contentString);
            String msg = successJsonObject.getString("msg");
            if ("success".equals(msg)) {
                //成功操作
                String expireTime = successJsonObject.getString("expire_time");
                String key_md5 = successJsonObject.getString("user_id");
                String systemTime = successJsonObject.getString("system_time");
                String capKey = successJsonObject.getString("capkey");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateEx = sdf.parse(expireTime);
                Date dateSys = sdf.parse(systemTime);
                long newDateEx = dateEx.getTime() / 1000;
                long newDateSys = dateSys.getTime() / 1000;
                String saveValue = String.valueOf(newDateEx);
                nativeLib.saveTime(saveValue);
                nativeLib.saveCapKey(capKey);
                permissions = capKey.split(",");
                nativeLib.saveMd5(key_md5 + saveValue + capKey);
                if (this.listener != null)
                    this.listener.success(expireTime);
            } else if ("error".equals(msg)) {
                //失败操作
                String error_msg = successJsonObject.getString("error_msg");
                this.error(error_msg);
            }
            busy = false;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (NullPointerException e1) {
            }
        } finally {
            //关闭资源
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.error(e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 使用默认模型目录初始化指定语种
     *
     */
    public int init(String langPara) {
        // Default model directory is "ctnmt" at the external storage root.
        String loc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ctnmt";
        return init(loc, langPara);
    }


    /**
     * 初始化指定语种的离线模型
     *
     */
    public int init(String location, String langPara) {
        // Check order matters: an already initialized pair returns 0 first, missing files -2, then
        // -8, which also covers the unverified case because isHavePermission returns false when
        // permissions is null.
        String normalizedLang = LangCodeNormalizer.normalizeLanguageCode(langPara);
        if (isInit(normalizedLang)) return 0;
        if (!ModelFileChecker.checkModelFiles(location, normalizedLang)) return -2;
        if (!isHavePermission(normalizedLang)) return -8;
        if (normalizedLang.equals("")) return -5;
        if(nativeLib == null||permissions == null)
            return -1;
        // Non-zero native codes pass through unchanged and the pair is not recorded, so a later
        // init retries it.
        int ret = nativeLib.init(location, normalizedLang);
        if (ret != 0) {
            return ret;
        }
        initializedPairs.add(normalizedLang);
        return ret;
    }


    /**
     * 释放指定语种
     *
     * @param langPair
     */
    public void release(String langPair) {
        String normalizedLang = LangCodeNormalizer.normalizeLanguageCode(langPair);
        // Native release runs even for a pair never initialized; remove then finds nothing to
        // remove.
        nativeLib.release(normalizedLang);
        initializedPairs.remove(normalizedLang);
    }


    /**
     * 全部释放
     */
    public void releaseAll() {
        // Each recorded pair is released in native before the list is cleared in one step.
        for (int i = 0; i < initializedPairs.size(); i++) {
            nativeLib.release(initializedPairs.get(i));
        }
        initializedPairs.clear();

    }

    /**
     * 文本输入 结果返回
     *
     * @param text
     * @param langPair
     */
    public String translation(String text, String langPair) {
        // Rejected before normalization: null or empty values and pairs without an underscore, so
        // "zhen" returns the error text. Errors come back as ordinary strings, not exceptions.
        if (text == null || langPair == null || text.equals("") || langPair.equals("") || langPair.indexOf("_") == -1)
            return "Text or language error.";
        String normalizedLang = LangCodeNormalizer.normalizeLanguageCode(langPair);
        if (!isInit(normalizedLang)) {
            return "languagePair is not init";
        }
        String result = nativeLib.translation(text, normalizedLang);
        // String concatenation turns a null native result into the text "null".
        return "" + result;
    }

}
