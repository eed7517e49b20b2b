/*
 * Delivers log text as a single string to one listener method.
 */
package com.lannovio.ble.sdk.callback;

public interface OnLogDataCallback
{
    void onLogData(String data);
}
