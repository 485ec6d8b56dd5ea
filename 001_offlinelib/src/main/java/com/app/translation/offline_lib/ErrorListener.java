/*
 * Callback contract for reporting an error as a numeric code plus message.
 */
package com.app.translation.offline_lib;

public interface ErrorListener {
    public void error(int code, String msg);
}
