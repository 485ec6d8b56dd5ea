package com.app.translation.offline_lib;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.File;

public final class CallNative {
    // Load the 'yunyimt-lib' native library when the class is first used.
    static {
        System.loadLibrary("yunyimt-lib");
    }

    private static CallNative instance;

    /**
     * 构造函数
     */
    private CallNative() {
    }

    /**
     * 双重锁机制实现单例模式
     *
     * @return 返回单例 创建1个
     */
    public static CallNative getInstance() {
        if (instance == null) {
            synchronized (CallNative.class) {
                if (instance == null) {
                    instance = new CallNative();
                }
            }
        }
        return instance;
    }

    /**
     * 离线模型初始化
     *
     * @param modelPath    模型目录路径
     * @param languagePair 语言编码对
     * @return 0 表示成功
     */
    public native int init(String modelPath, String languagePair);

    /**
     * 模型输入输出
     *
     * @param languagePair（语言编码对，如：zh_en，en_da等）
     * @param text
     * @return 返回输出的字符串
     */
    public native String translation(String text, String languagePair);

    /**
     * 释放资源
     *
     * @param languagePair 语言编码对
     */
    public native void release(String languagePair);

    /**
     * 获取唯一码
     *
     * @return 唯一码
     */
    public native String getUniqueId();

    /**
     * 读取解密用的私钥
     *
     * @return 私钥
     */
    public native String getKey();

    /**
     * 保存到期时间（秒）
     *
     * @param key
     */
    public native void saveTime(String key);

    /**
     * 保存返回的md5值
     *
     * @param key
     */
    public native void saveMd5(String key);

    /**
     * 保存激活权限的capkey
     *
     * @param capKey
     */
    public native void saveCapKey(String capKey);

    /**
     * 读取保存的激活权限的capkey
     */
    public native String getCapKey();

    /**
     * 防篡改校验
     */
    public native boolean verification();

    /**
     * 检查本地保存的授权信息
     *
     * @param key 授权秘钥
     * @return 返回true 说明认证是ok，返回false说明认证是不ok的
     */
    public native boolean getIsAuthorized(String key);

    /**
     * 是否已初始化
     */
    public native boolean getIsInit();

    /**
     * @return 获取过期时间
     */
    public native String getExpirationDate();


    /**
     * android端下载模型用的
     */
    public native static String url();

    /**
     * 获取设备序列号
     *
     * @return 返回序列号
     */
    @SuppressLint("MissingPermission")
    private final String getMacFromHardware() {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            return Build.getSerial();
        } else {
            return android.os.Build.SERIAL;
        }
    }

    /**
     * 厂商名称、品牌名称、设备ID
     * BUILDID = Build.MANUFACTURER + Build.BRAND + Build.ID
     */
    private String getString() {
        return Build.MANUFACTURER + Build.BRAND + Build.ID;
    }

    /**
     * 递归删除文件或目录
     *
     * @param file 文件或目录
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                this.deleteFile(files[i]);
            }
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
