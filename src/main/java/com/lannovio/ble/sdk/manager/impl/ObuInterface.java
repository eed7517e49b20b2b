/*
 * Keeps one lazily created instance per process that hands OBU queries, authentication, card and
 * ESAM APDU batches and card reset to the inherited api object, returning its ServiceStatus
 * unchanged. disconnect works differently: it goes straight to a GATT disconnect chosen by
 * ConfigFile.BLE_IMPL_TYPE and returns nothing.
 */
package com.lannovio.ble.sdk.manager.impl;

import android.content.Context;

import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;

import sdk.api.ProtocolSession;

import java.util.List;

public class ObuInterface extends ProtocolSession {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile ObuInterface instance;

    public ObuInterface(Context context) {
        super(context);
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both constructing one. Only the first caller's context is used; contexts passed
     * on later calls are ignored.
     */
    public static ObuInterface getInstance(Context context) {
        if (instance == null) {
            synchronized (ObuInterface.class) {
                if (instance == null) {
                    instance = new ObuInterface(context);
                }
            }
        }
        return instance;
    }

    /**
     * Unlike disconnect, this goes through the api layer and reports a status.
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        return api.disconnectDevice();
    }

    public void disconnect() {
        // Only an exact match with BLE_WORKER selects BleWorker; any other configured value falls
        // through to BleService.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnectGatt();
        } else {
            BleService.disconnectGatt();
        }
    }

    public ServiceStatus<String> getVersion() {
        return api.getVersion();
    }

    public ServiceStatus<String> getSn() {
        return api.getSn();
    }

    public ServiceStatus<String> getObuId() {
        return api.getObuId();
    }

    public ServiceStatus<String> getActStatus() {
        return api.getActStatus();
    }

    public <T> ServiceStatus<T> intAuthDev(String keyId, String keyVerify) {
        return api.authenticate(keyId, keyVerify);
    }

    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        return api.getDeviceInfo();
    }

    public ServiceStatus<CardInformation> getCardInformation() {
        return api.getCardInfo();
    }

    public ServiceStatus<SystemInformation> getSystemInformation() {
        return api.getSystemInfo();
    }

    public ServiceStatus<CardOwner> getCardOwnerInformation() {
        return api.getCardOwner();
    }

    /**
     * Forwards the card PIN and the record count unchanged.
     */
    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecord(String pin, int count) {
        return api.getTransactionRecords(pin, count);
    }

    /**
     * Card APDUs use transmitApdus, while esamCommand below uses transmitApduBatch.
     */
    public ServiceStatus<String[]> cardCommand(String[] apdus) {
        return api.transmitApdus(apdus);
    }

    public ServiceStatus<String[]> esamCommand(String[] apdus) {
        return api.transmitApduBatch(apdus);
    }

    public ServiceStatus<String> cardReset() {
        return api.cardReset();
    }
}
