/*
 * Holds process-wide mutable settings that other classes read directly, and forwards scan and
 * connect limits into static fields of the scanner and of the selected BLE back end.
 */
package com.lannovio.ble.sdk.tools;

import com.lannovio.ble.sdk.ble.service.BleWorker;

import ble.BleScanner;

import common.BleUuid;

import ble.service.BleService;

public class ConfigFile {

    public static BleUuid mUuid = BleUuid.FEE7_UUID;

    public static boolean mIsSupportWx = true;

    //扫描的时长
    public static void setScanTimeout(long scanTimeout) {
        BleScanner.scanTimeoutMillis = scanTimeout;
    }

    //扫描个数
    public static void setScanNum(int scanNum) {
        BleScanner.maxRetries = scanNum;
    }

    /**
     * Writes only to the back end selected at this moment, so set BLE_IMPL_TYPE before calling
     * this.
     */
    public static void setConnectTimeOut(int connectTimeOut) {
        if (BLE_IMPL_TYPE == BLE_WORKER) {
            BleWorker.connectTimeoutMs = connectTimeOut;
        } else {
            BleService.connectTimeoutMs = connectTimeOut;
        }
    }

    public static int BLE_WORKER = 0;
    public static int BLE_SERVICE = 1;
    public static int BLE_IMPL_TYPE = ConfigFile.BLE_WORKER;

    //所需要使用的协议
    public static Protocol mProtocol = Protocol.PROTOCOL_33_GD;

}
