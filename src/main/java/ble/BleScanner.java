/*
 * Runs a Bluetooth LE scan with optional name-prefix, exact-address and signal-strength filters,
 * and reports each new matching device to a callback on the main thread. startScan resets the
 * state and starts the adapter scan. A delayed ScanTimeoutRunnable on the handler then decides
 * after each window whether to restart the scan or end it. The shared scanning flag links these
 * pieces: the LE callback clears it on the first accepted device, and the timeout task then stops
 * the scan instead of retrying. foundDevices stops the same device being reported twice within one
 * scan.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.utils.Logger;

import java.util.ArrayList;

/**
 * 蓝牙设备扫描器，用来扫描蓝牙设备。
 */
public final class BleScanner {

    /**
     * 单次扫描超时时长，单位为毫秒。默认扫描超时时长为8秒。
     */
    public static long scanTimeoutMillis;

    /**
     * 扫描超时后重试扫描的最大次数，默认最大扫描超时后重试2次。
     */
    public static int maxRetries;

    /**
     * Null when the platform has no Bluetooth adapter; startScan and stopScan both check for that.
     */
    public final BluetoothAdapter adapter;
    public int retryCount = 0;
    /**
     * 保存已搜索到的蓝牙设备
     */
    public final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    public String nameFilter;
    public String addressFilter;
    /**
     * Largest accepted absolute RSSI; 0 turns the signal filter off.
     */
    public int rssiThreshold;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the scanner.
     */
    public final Handler handler = new Handler();
    /**
     * True from startScan until the first accepted device, the final timeout or stopScan; while it
     * is true, startScan ignores new requests.
     */
    public boolean scanning = false;
    public OnBleScanCallback scanCallback;
    public ScanTimeoutRunnable timeoutTask = new ScanTimeoutRunnable();
    public final ScanCallback leScanCallback = new ScanCallback();

    public BleScanner() {
        // These statics are reset on every construction, so values set before creating a scanner
        // are overwritten.
        scanTimeoutMillis = 8000L;
        maxRetries = 2;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * <p>开始扫描蓝牙设备。</p>
     * <p>单次扫描超时后会重新扫描，超过最大重试次数则结束扫描，回调扫描超时。</p>
     *
     * @param callback 扫描回调
     */
    public void startScanDevices(OnBleScanCallback callback) {
        // An empty name, an empty address and a threshold of 0 turn off all three filters.
        startScan("", "", 0, callback);
    }

    public final void startScan(String name, String address, int rssiValue, OnBleScanCallback callback) {
        // A call made while a scan is active is dropped silently, and the first caller's filters
        // and callback stay in place.
        if (scanning || callback == null || adapter == null) {
            return;
        }

        Logger.log(Log.INFO, "startScanDevices-bleName：" + name);

        nameFilter = name;
        addressFilter = address;
        rssiThreshold = rssiValue;
        scanCallback = callback;
        scanning = true;
        retryCount = 0;
        // Clearing here lets devices seen in an earlier scan be reported again.
        foundDevices.clear();

        // 开始搜索
        adapter.startLeScan(leScanCallback);
        // 超时后检查是否需要重新扫描
        handler.postDelayed(timeoutTask, scanTimeoutMillis);
    }

    private class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            if (device == null) { // 跳过设备信息为空的蓝牙设备
                return;
            }
            if (device.getName() == null) { // 跳过设备名称为空的蓝牙设备
                return;
            }
            if (device.getAddress() == null) { // 跳过设备地址为空的蓝牙设备
                return;
            }
            // Duplicates are judged by name and address together, through containsDevice.
            if (containsDevice(BleScanner.this, device)) { // 跳过集合列表中重复的设备
                return;
            }

            // nameFilter works as a prefix: the filter "ABC" accepts "ABC-01" but not "AB".
            if (!nameFilter.equals("")) {
                if (!matchesNameFilter(BleScanner.this, device.getName())) {
                    // 跳过与过滤名称不一致的蓝牙设备
                    return;
                }
            }

            if (!addressFilter.equals("")) {
                if (!addressFilter.equals(device.getAddress())) {
                    // 跳过与过滤地址不一致的蓝牙设备
                    return;
                }
            }

            // Example with threshold 70: rssi -60 gives 60, which passes; rssi -80 gives 80, which
            // is filtered out.
            if (rssiThreshold != 0) { // rssi不为0才过滤
                if (rssiThreshold < Math.abs(rssi)) { // 跳过信号强度未达到阈值的的设备
                    Logger.log(Log.INFO, "设备rssi超过范围，已过滤：" + Math.abs(rssi));
                    return;
                }
            }

            // 已成功搜索到一个符合条件的设备
            scanning = false;
            // The device is added before the post, so a repeat advertisement that arrives while
            // the callback is still pending is already skipped.
            foundDevices.add(device);

            Logger.log(Log.INFO, "name：" + device.getName());
            Logger.log(Log.INFO, "address：" + device.getAddress());
            Logger.log(Log.INFO, "rssi：" + Math.abs(rssi));

            // 扫描到蓝牙设备后需要在主线程回调显示
            Handler handler = new Handler(Looper.getMainLooper());
            // scanCallback is read when the runnable runs on the main looper, not when it is
            // posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanCallback != null) {
                        scanCallback.onScanResult(device, rssi);
                    }
                }
            });
        }
    }

    private class ScanTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (scanning) {
                // With the defaults of 2 retries and 8000 ms, a scan that finds nothing runs three
                // windows, about 24 seconds, before onScanTimeout.
                if (retryCount < maxRetries) {
                    retryCount++;
                    adapter.stopLeScan(leScanCallback);
                    // 重新搜索
                    Logger.log(Log.INFO, "重新搜索蓝牙设备");
                    adapter.startLeScan(leScanCallback);
                    // 超时后再次检查
                    handler.postDelayed(timeoutTask, scanTimeoutMillis);
                } else {
                    // 结束搜索
                    scanning = false;
                    handler.removeCallbacks(timeoutTask);
                    adapter.stopLeScan(leScanCallback);
                    if (scanCallback != null) {
                        scanCallback.onScanTimeout();
                    }
                }
            } else {
                // Reached after a device was accepted: the scan kept running until this timeout
                // and is stopped here without being rescheduled.
                adapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * 取消扫描。
     */
    public final void stopScan() {
        scanning = false;
        // Removing the pending timeout keeps it from restarting a scan after cancellation.
        handler.removeCallbacks(timeoutTask);
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * 判断集合列表中是否包含设备。
     */
    public static boolean containsDevice(BleScanner scanner, BluetoothDevice device) {
        // getName is called on stored devices; the scan callback stores only devices whose name is
        // not null.
        if (scanner.foundDevices.size() > 0) {
            for (BluetoothDevice foundDevice : scanner.foundDevices) {
                // 判断设备名称和设备地址是否一致
                if ((foundDevice.getName().equals(device.getName()))
                        && (foundDevice.getAddress().equals(device.getAddress()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是广播名是否符合要求
     */
    public static boolean matchesNameFilter(BleScanner scanner, String name) {
        String startName = "";
        // A name shorter than the filter cannot match, and substring would throw on it, so the
        // method returns false.
        if (name.length() >= scanner.nameFilter.length()) {
            startName = name.substring(0, scanner.nameFilter.length());
            if (scanner.nameFilter.equals(startName)) {
                // 符合扫描要求的蓝牙设备
                return true;
            }
        }
        return false;
    }
}
