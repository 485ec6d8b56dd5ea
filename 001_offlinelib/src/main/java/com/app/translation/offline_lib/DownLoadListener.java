package com.app.translation.offline_lib;

/**
 * 模型下载结果监听
 */
public interface DownLoadListener {
    public void success();

    /**
     * @param code 错误码，如 -10 下载失败，-9 解压失败
     */
    public void failure(int code);
}
