/*
 * Reports connection success, failure carrying a GvApiResult, and later disconnection.
 */
package com.lannovio.ble.sdk.callback;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

public interface OnConnectCallback
{
    void onConnected();
    void onConnectFail(GvApiResult apiResult);
    void onDisconnect();
}
