/*
 * Exposes securityPwd, which is implemented in the native library "security" that loads when this
 * class initialises.
 */
package com.zentalia.lpvr.iotlib.okhttp;

public class OkHttpSecurity {

    public  native String securityPwd();

    static {
        System.loadLibrary("security");
    }
}
