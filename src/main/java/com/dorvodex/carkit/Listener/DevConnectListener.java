/*
 * Callback contract for device connect and disconnect events.
 */
package com.dorvodex.carkit.Listener;

public interface DevConnectListener {
    //设备监听器
    void onConnect();

    void onDisconnect();
}
