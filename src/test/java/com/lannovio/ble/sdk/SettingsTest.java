package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import ble.BleScanner;
import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.ConnectStatus;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;

public class SettingsTest extends ObuTestBase {

    @Test
    public void configFileReachesScannerAndTheSelectedLink() {
        onMain(() -> ObuInterface.getInstance(app));
        ConfigFile.setScanTimeout(3000);
        ConfigFile.setScanNum(4);
        assertEquals(3000, BleScanner.scanTimeoutMillis);
        assertEquals(4, BleScanner.maxRetries);

        ConfigFile.setConnectTimeOut(5000);
        ConfigFile.BLE_IMPL_TYPE = ConfigFile.BLE_SERVICE;
        ConfigFile.setConnectTimeOut(6000);
        assertEquals(5000, BleWorker.connectTimeoutMs);
        assertEquals(6000, BleService.connectTimeoutMs);
    }

    @Test
    public void protocolAndStatusNames() {
        assertEquals(6, Protocol.getProtocols().size());
        for (Protocol protocol : Protocol.getProtocols()) {
            assertEquals(protocol, Protocol.toProtocol(Protocol.toName(protocol)));
        }
        assertEquals("上海迈隆协议", Protocol.toName(Protocol.PROTOCOL_ML));
        assertThrows(IllegalStateException.class, () -> Protocol.toProtocol("33协议"));
        assertEquals("连接断开", ConnectStatus.toName(ConnectStatus.DISCONNECTED));
        assertEquals("未连接", ConnectStatus.toName(ConnectStatus.CONNECT_IDLE));
        assertEquals(GvApiResult.SUCCESS, GvApiResult.valueOf(0));
    }
}
