/*
 * Callback pair for a licence check: the expiry time on success, a message otherwise.
 */
package com.app.translation.offline_lib;

/**
 * 授权验证结果监听
 */
public interface VerificationListener {
    /**
     * @param expireTime 到期时间
     */
    public void success(String expireTime);

    public void fail(String msg);
}
