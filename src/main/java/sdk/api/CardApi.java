/*
 * Defines the card and device operations that a protocol implementation offers over a BLE
 * connection. Each query returns a ServiceStatus carrying a status and typed data. The APDU calls
 * take an array of APDU strings and return a string array. updateFirmware alone reports through a
 * callback instead of a return value.
 */
package sdk.api;

import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;

import java.util.List;

/**
 * One implementation per protocol, chosen by ApiFactory. For disconnectDevice and authenticate,
 * the caller's assignment picks T; the interface does not check it.
 */
public interface CardApi {

    ServiceStatus<String[]> transmitApdus(String[] apdus);

    ServiceStatus<String[]> transmitApduBatch(String[] apdus);

    ServiceStatus<String> getSn();

    ServiceStatus<String> cardReset();

    ServiceStatus<String> queryStatus();

    ServiceStatus<String> getVersion();

    ServiceStatus<String> getObuId();

    ServiceStatus<String> getActStatus();

    ServiceStatus<DeviceInformation> getDeviceInfo();

    ServiceStatus<SystemInformation> getSystemInfo();

    ServiceStatus<CardOwner> getCardOwner();

    ServiceStatus<CardInformation> getCardInfo();

    /**
     * pin and count go to the implementation as given; no range is enforced here.
     */
    ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String pin, int count);

    <T> ServiceStatus<T> disconnectDevice();

    void updateFirmware(byte[] updateFile, OnUpdateCallback onUpdateCallback);

    <T> ServiceStatus<T> authenticate(String keyId, String keyVerify);

}
