/*
 * Single no-argument notification method that carries no data about the change.
 */
package com.lannovio.ble.sdk.callback;

/**
 * 协议改变的通知。
 */
public interface ProtocolChangeCallback
{
    void onProtocolChange();
}
