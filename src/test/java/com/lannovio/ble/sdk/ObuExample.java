/*
 * Runs the SDK's scan, connect and read path end to end and prints the results without asserting
 * them. The obu fixture advertises, and startScan on the main looper reports it. The address found
 * is then used to connect and read the version, the serial number and the card data.
 */
package com.lannovio.ble.sdk;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;

/**
 * The SDK's example, run as the README says: scan for an OBU, connect, read it. The OBU is the
 * stand-in of stubs/, given a few made-up values.
 */
public class ObuExample extends ObuTestBase {

    @Test
    public void scanConnectAndRead() throws Exception {
        // The balance reply 00002710 plus 9000 is printed as a balance of 10000.
        obu.reply("A2", "1264").reply("AE01CC", hex("V3.1.0")).reply("AE01C0", hex("LN2026120001"))
                .apdu("00A40000021001", "9000").apdu("805C000204", "000027109000")
                .apdu("00B095002B", "B9E3B6AB44010001" + "17" + "40" + "44010123456789012345" + "20250301"
                        + "20350301" + hex("YUE B12345") + "2020" + "00" + "00" + "01" + "9000");
        // Advertising with an RSSI of -58 gives the scan a device to report.
        obu.advertise(-58);

        ObuInterface sdk = onMain(() -> ObuInterface.getInstance(app));
        CompletableFuture<BluetoothDevice> found = new CompletableFuture<>();
        onMain(() -> {
            sdk.startScan("ETC", new OnBleScanCallback() {
                @Override
                public void onScanResult(BluetoothDevice device, int rssi) {
                    // The future takes the first device; completing it again has no effect.
                    found.complete(device);
                }

                @Override
                public void onScanTimeout() {
                }
            });
            return null;
        });
        // Waits at most 30 s; with no advertisement, get throws a TimeoutException and the test
        // fails.
        BluetoothDevice device = found.get(30, TimeUnit.SECONDS);
        sdk.stopScan();
        System.out.println("found:   " + device.getName() + " " + device.getAddress());

        System.out.println("connect: " + sdk.connectDevice(device.getAddress()).getCode());
        System.out.println("version: " + sdk.getVersion().getData());
        System.out.println("SN:      " + sdk.getSn().getData());
        CardInformation card = sdk.getCardInformation().getData();
        System.out.println("card:    " + card.getCardId() + ", plate " + card.getVehicleNumber()
                + ", balance " + card.getBalance());
        // Drops the link so no connection outlives the test.
        sdk.releaseResources();
    }
}
