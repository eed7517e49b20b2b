package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ble.BleScanner;
import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.tools.ConfigFile;

public class ScanTest extends ObuTestBase {

    private final List<String> found = new CopyOnWriteArrayList<>();

    private final OnBleScanCallback callback = new OnBleScanCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi) {
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            found.add(device.getName() + " " + device.getAddress() + " " + rssi + " " + main);
        }

        @Override
        public void onScanTimeout() {
            found.add("timeout");
        }
    };

    private ObuInterface sdk;

    private void scan(int expected, Runnable start) throws InterruptedException {
        found.clear();
        onMain(() -> {
            start.run();
            return null;
        });
        if (expected > 0) {
            waitFor(() -> !found.isEmpty());
        }
        Thread.sleep(300);
        sdk.stopScan();
        assertEquals(expected, found.size());
    }

    @Test
    public void foundObuIsReportedOnceOnMainThread() throws Exception {
        sdk = onMain(() -> ObuInterface.getInstance(app));
        obu.advertise(-60);

        scan(1, () -> sdk.startScan(callback));
        assertEquals("[ETC-OBU " + MAC + " -60 true]", found.toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void filtersByNamePrefixAddressAndRssi() throws Exception {
        sdk = onMain(() -> ObuInterface.getInstance(app));
        obu.advertise(-60);

        scan(1, () -> sdk.startScan("ETC", callback));
        scan(0, () -> sdk.startScan("OBU", callback));
        scan(1, () -> sdk.startScan("ETC", MAC, callback));
        scan(0, () -> sdk.startScan("ETC", "66:77:88:99:AA:BB", callback));
        scan(1, () -> sdk.startScan("", 70, callback));
        scan(0, () -> sdk.startScan("", 50, callback));
    }

    @Test
    public void timeoutComesAfterTheRetries() throws Exception {
        sdk = onMain(() -> ObuInterface.getInstance(app));
        sdk.setScanTimeout(1000);
        assertEquals(8000, BleScanner.scanTimeoutMillis);
        sdk.setScanTimeout(2000);
        ConfigFile.setScanNum(1);

        long start = System.currentTimeMillis();
        onMain(() -> {
            sdk.startScan(callback);
            return null;
        });
        waitFor(() -> !found.isEmpty());
        assertEquals("[timeout]", found.toString());
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }
}
