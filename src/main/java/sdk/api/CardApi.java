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
 * One implementation per protocol, chosen by ApiFactory. For readData and invokeCommand, the
 * caller's assignment picks T; the interface does not check it.
 */
public interface CardApi {

    ServiceStatus<String[]> encryptParams(String[] source);

    ServiceStatus<String[]> decryptParams(String[] encrypt);

    ServiceStatus<String> readSerialNumber();

    ServiceStatus<String> readHardwareVersion();

    ServiceStatus<String> readDeviceName();

    ServiceStatus<String> readVersion();

    ServiceStatus<String> readCardUid();

    ServiceStatus<String> readStatus();

    ServiceStatus<DeviceInformation> getDeviceInfo();

    ServiceStatus<SystemInformation> getSystemInfo();

    ServiceStatus<CardOwner> getCardOwner();

    ServiceStatus<CardInformation> getCardInfo();

    ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String type, int count);

    <T> ServiceStatus<T> readData();

    void sendUpdate(byte[] updateFileDate, OnUpdateCallback onUpdateCallback);

    <T> ServiceStatus<T> invokeCommand(String command, String param);

}
