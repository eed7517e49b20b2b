/*
 * Single listener method that receives incoming data as a raw byte array.
 */
package com.lannovio.ble.sdk.callback;

public interface RecvDataCallback
{
    void onRecvData(byte[] values);
}
