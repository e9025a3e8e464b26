/*
 * Single-method contract for handing off update bytes to be sent, returning a boolean.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface ActionOtaListener {

    //数据发送
    boolean onSendData(byte[] data);

}
