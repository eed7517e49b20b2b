/*
 * Runs a single BLE GATT connection as an Android Service and reports its outcome through static
 * callbacks. connect validates the address, arms three main-thread timers (connect retry, discover
 * watchdog, overall timeout) and opens gatt. The GATT callbacks then move connectStatus forward:
 * connected, services discovered, characteristics set up, notification descriptor written. Every
 * final outcome goes through postConnectState to handleConnectState, which cancels the timers and,
 * for the two 33 protocols, queries the device to size DataSender chunks. sendData blocks until
 * onCharacteristicWrite sets writeAck, while notifications on the read characteristic reach
 * recvDataCallback through an executor. Nearly all state is static, so only one connection is
 * tracked at a time.
 */
package ble.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import apdu.DataSender;
import apdu.RecvState;
import ble.card.WxRecvState;
import sdk.api.ApiFactory;
import sdk.api.LogBuilder;
import sdk.api.ProtocolSession;
import ble.recv.RecvExecutorHolder;
import ble.uuid.DescriptorUuids;
import gatt.MlRecvState;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Static fields are shared by every instance, so a second connect replaces the device, gatt and
 * timers of the first.
 */
public final class BleService extends Service {

    /**
     * Not final, so it can be reassigned; postConnectState posts through it, while the timers use
     * mainHandler, and removeCallbacks on mainHandler only cancels runnables posted to
     * mainHandler.
     */
    public static Handler postHandler = new Handler(Looper.getMainLooper());
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Values used here: 1 connecting, 2 GATT connected, 3 services found, 4 notification enabled
     * in Wx mode, 0 ready, 5 failed, 6 disconnected; ConnectTimeoutTask treats anything other than
     * 0 as not yet connected.
     */
    public static int connectStatus;
    public static OnConnectCallback connectCallback;
    public static RecvDataCallback recvDataCallback;

    /**
     * Overall limit for one connect call; connectRetriesLeft is reset to 2 there, so the connect
     * attempts start at about 0, 5 and 10 s, and the retry tick and this timeout both fall near 15
     * s.
     */
    public static int connectTimeoutMs = 15000;
    public static int connectRetriesLeft;
    public int connectRetryDelayMs = 5000;
    /**
     * Reset to 1 by connect, so discovery is started at most twice, with discoverDelayMs between
     * the watchdog firings.
     */
    public int discoverRetriesLeft;
    public int discoverDelayMs = 5000;
    /**
     * Set true once any final state is handled; before that, a dropped link triggers retryConnect,
     * and after it a drop while connectStatus is 0 is reported as a disconnect.
     */
    public static boolean isFinishConnect = false;
    /**
     * Failure reason read by case 5 of handleConnectState; connect resets it to ERROR before
     * validating.
     */
    public static GvApiResult lastResult = GvApiResult.ERROR;

    /**
     * Recreated on every connect and kept static so the static handlers can cancel or repost the
     * current instances.
     */
    public static ConnectTimeoutTask connectTimeoutTask;
    public static ConnectRetryTask connectRetryTask;
    public static DiscoverRetryTask discoverRetryTask;

    public static BluetoothDevice device;

    /**
     * Replaced on each retryConnect and set to null by closeGatt, so every use checks for null
     * first.
     */
    public static BluetoothGatt gatt;
    public final LocalBinder binder = new LocalBinder();
    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    @SuppressLint("MissingPermission")
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log(Log.INFO, "BleService", "gatt connect success");
                connectStatus = 2;//连接成功，开始查找服务
                // Connection is up, so the connect retry timer stops and the discover watchdog is
                // armed before discovery starts.
                mainHandler.removeCallbacks(connectRetryTask);
                mainHandler.postDelayed(discoverRetryTask, discoverDelayMs);
                if (null != BleService.gatt) {
                    BleService.gatt.discoverServices();
                }
            } else {
                Logger.log(Log.INFO, "BleService", "gatt newState not success");
                Logger.log(Log.INFO, "BleService", "isFinishConnect：" + isFinishConnect + "  mConnectStatus：" + connectStatus);
                // Any state other than connected closes and clears gatt first; a drop after a
                // final state other than ready is neither retried nor reported again.
                closeGatt();
                if (isFinishConnect && connectStatus == 0) {
                    postConnectState(6);
                } else if (!isFinishConnect) {
                    retryConnect(BleService.this);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, "BleService", "onServicesDiscovered success");
                mainHandler.removeCallbacks(discoverRetryTask);
                connectStatus = 3;//搜索到服务，配置读写特征值
                //确认连接
                GvApiResult result = setupCharacteristics();
                if (result != GvApiResult.SUCCESS) {
                    lastResult = result;
                    postConnectState(5);
                }
            } else {
                // Not reported; the discover watchdog will retry discovery or fail the connection.
                Logger.log(Log.INFO, "BleService", "onServicesDiscovered fail");
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, "BleService", "onCharacteristicWrite success");
                // sendData polls this flag to know that its write finished.
                writeAck = true;
            } else {
                Logger.log(Log.INFO, "BleService", "onCharacteristicWrite fail");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.log(Log.INFO, "BleService", "onCharacteristicChanged success");
            dispatchData(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, "BleService", "onDescriptorWrite success");
                // Without Wx support a successful descriptor write finishes the connection; with
                // it, only status 4 is recorded and nothing is posted here.
                if (!ConfigFile.mIsSupportWx) {
                    postConnectState(0);
                } else {
                    connectStatus = 4;//启用通知成功
                }
            } else {
                Logger.log(Log.INFO, "BleService", "onDescriptorWrite fail");
                lastResult = GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
                postConnectState(5);
            }
        }
    };
    /**
     * Passed to every connectGatt call made by connect and retryConnect.
     */
    public Context context;
    /**
     * Incoming notification data is handed to recvDataCallback on this holder's executor, off the
     * binder thread.
     */
    public final RecvExecutorHolder executorHolder = new RecvExecutorHolder();

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        // Clients reach this service instance through LocalBinder.
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @SuppressLint("MissingPermission")
    public final boolean connect(final String address) {
        Logger.log("BleService-connect:" + address);
        lastResult = GvApiResult.ERROR;
        // checkBluetoothAddress accepts only the upper-case colon form such as 00:11:22:AA:BB:CC,
        // so lower-case addresses are rejected here.
        if (address == null || TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            postConnectState(5);
            return false;
        }
        if (null == bluetoothAdapter) {
            lastResult = GvApiResult.ADAPTER_INVALID;
            postConnectState(5);
            return false;
        }

        device = bluetoothAdapter.getRemoteDevice(address);
        if (null == device) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            postConnectState(5);
            return false;
        }

        Logger.log(Log.INFO, "BleService", LogBuilder.fromString("开始连接：").append(device.getName()).append("  ").append(device.getAddress()).toString());
        // Per-attempt state is reset before any timer or callback can read it.
        isFinishConnect = false;
        connectStatus = 1;
        connectRetriesLeft = 2;
        discoverRetriesLeft = 1;
        writeAck = false;

        // Closes any earlier gatt and clears the three receive states before a new connection is
        // opened.
        closeGatt();

        connectRetryTask = new ConnectRetryTask();
        discoverRetryTask = new DiscoverRetryTask();
        connectTimeoutTask = new ConnectTimeoutTask();
        // Both timers are armed before connectGatt, so a connection that never reports back is
        // still retried and timed out.
        mainHandler.postDelayed(connectRetryTask, connectRetryDelayMs);
        mainHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);

        // From API 23 the LE transport is requested explicitly; retryConnect always uses the
        // three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }

        // No state is posted here, so the armed retry and timeout tasks decide the outcome later.
        if (gatt == null) {
            Logger.log(Log.INFO, "BleService", "mBluetoothGatt == null");
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    public synchronized static void disconnectGatt() {
        if (null != gatt) {
            gatt.disconnect();
            Logger.log(Log.INFO, "BleService", "disconnect");
        }
    }

    @SuppressLint("MissingPermission")
    public static void closeGatt() {
        WxRecvState.reset();
        RecvState.reset();
        MlRecvState.reset();
        if (null != gatt) {
            try {
                Logger.log(Log.INFO, "BleService", "refresh清除缓存");
                // The hidden refresh method clears the device's cached service table so the next
                // discovery reads it again; any failure is logged and closing continues.
                Method method = gatt.getClass().getMethod("refresh");
                method.invoke(gatt);
            } catch (Exception e) {
                Log.e("refreshServices()", "An exception occured while refreshing device");
            }
            gatt.close();
            gatt = null;
        }
    }

    @SuppressLint("MissingPermission")
    public final GvApiResult setupCharacteristics() {
        if (null == gatt) {
            return GvApiResult.GATT_IS_NULL;
        }

        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            Logger.log(Log.INFO, "BleService", LogBuilder.fromString("服务UUID：").append(gattService.getUuid().toString()).toString());
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                Logger.log(Log.INFO, "BleService", LogBuilder.fromString("特征值UUID：").append(gattCharacteristic.getUuid().toString()).toString());
            }
        }
        BluetoothGattService gattService = gatt.getService(ConfigFile.mUuid.getServiceUuid());
        if (null == gattService) {
            return GvApiResult.NOT_FIND_SERVICE;
        }
        BluetoothGattCharacteristic writeChara = gattService.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
        if (null == writeChara) {
            return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
        }
        gatt.setCharacteristicNotification(writeChara, true);
        BluetoothGattCharacteristic readChara = gattService.getCharacteristic(ConfigFile.mUuid.getReadUuid());
        if (null == readChara) {
            return GvApiResult.NOT_FIND_READ_CHARACTERISTIC;
        }
        gatt.setCharacteristicNotification(readChara, true);
        BluetoothGattDescriptor clientConfig = readChara.getDescriptor(DescriptorUuids.CLIENT_CONFIG);
        if (null == clientConfig) {
            return GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
        }
        // The TY protocol uses notifications; every other protocol uses indications.
        if (ConfigFile.mProtocol == Protocol.PROTOCOL_TY) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }

        if (!gatt.writeDescriptor(clientConfig)) {
            return GvApiResult.WRITE_DESCRIPTOR_ERROR;
        }

        return GvApiResult.SUCCESS;
    }

    /**
     * Volatile because the binder thread sets it and the sending thread polls and clears it.
     */
    public static volatile boolean writeAck = false;

    @SuppressLint("MissingPermission")
    public static GvApiResult sendData(byte[] data) {
        if (data.length > 0 && null != gatt) {
            BluetoothGattService service = gatt.getService(ConfigFile.mUuid.getServiceUuid());
            if (null == service) {
                return GvApiResult.NOT_FIND_SERVICE;
            }
            BluetoothGattCharacteristic writeChara = service.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
            if (null == writeChara) {
                return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
            }

            Logger.log(Log.INFO, "BleService", LogBuilder.fromString("sendData：").append(Utils.binToHex(data, 0, data.length)).toString());
            writeChara.setValue(data);
            if (!gatt.writeCharacteristic(writeChara)) {
                return GvApiResult.WRITE_DATA_ERROR;
            }

            //等待回复
            long startTime = System.currentTimeMillis();
            // The inner loop polls writeAck roughly every millisecond for about 302 passes and the
            // outer loop repeats it until 2500 ms have passed; an ack after 40 ms ends the first
            // pass and returns SUCCESS.
            boolean waitTimeout = true;
            while (System.currentTimeMillis() - startTime <= 2500) {
                int ii = 0;
                boolean ret = true;
                while (true) {
                    if (writeAck) {
                        ret = true;
                        break;
                    }
                    Utils.delayms(1);
                    if (ii++ > 300) {
                        ret = false;
                        break;
                    }
                }
                // Clearing the flag after each pass consumes the ack, so the next send waits for
                // its own write.
                writeAck = false;//复位标志

                if (ret) {
                    waitTimeout = false;
                    break;
                }
                Utils.delayms(1);
            }

            if (waitTimeout) {
                return GvApiResult.RECV_ACK_TIMEOUT;
            }
            return GvApiResult.SUCCESS;
        }
        return GvApiResult.SEND_DATA_INVALID;
    }

    /**
     * Lets bound clients call the service instance methods directly.
     */
    public final class LocalBinder extends Binder {
        public final BleService service = BleService.this;

    }

    /**
     * Only the configured read characteristic is handled; empty values are dropped, and
     * recvDataCallback is read when the task runs, so a callback set later still receives queued
     * data.
     */
    public final void dispatchData(BluetoothGattCharacteristic characteristic) {
        if (ConfigFile.mUuid.getReadUuid().equals(characteristic.getUuid())) {
            byte[] response = characteristic.getValue();
            if (response.length > 0) {
                executorHolder.executor.execute(() -> {
                    if (null != recvDataCallback) {
                        recvDataCallback.onRecvData(response);
                    }
                });
            }
        }
    }

    public static void postConnectState(int state) {
        // Runs handleConnectState on the main looper in posting order, whatever thread reported
        // the state.
        postHandler.post(() -> handleConnectState(state));
    }

    public static void setOnConnectCallback(OnConnectCallback connectCallback) {
        BleService.connectCallback = connectCallback;
    }
    public static void setRecvDataCallback(RecvDataCallback recvDataCallback) {
        BleService.recvDataCallback = recvDataCallback;
    }
    @SuppressLint("MissingPermission")
    public static void handleConnectState(int state) {
        isFinishConnect = true;
        mainHandler.removeCallbacks(connectRetryTask);
        mainHandler.removeCallbacks(discoverRetryTask);
        mainHandler.removeCallbacks(connectTimeoutTask);
        switch (state) {
            case 0: {
                if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD
                        || ConfigFile.mProtocol == Protocol.PROTOCOL_33_PRE) {
                    //判断设备类型
                    Logger.log(Log.INFO, "BleService", "握手，判断设备类型");
                    connectStatus = 0;
                    // The query runs synchronously on the main thread inside this handler.
                    ServiceStatus<String> status = ProtocolSession.api.queryStatus();
                    if (status.getCode() != 0) {
                        // A failed query is reported as a connect failure.
                        lastResult = GvApiResult.valueOf(status.getCode());
                        postConnectState(5);
                        break;
                    } else {
                        // A null or short sessionData, without the frame size, keeps the settings.
                        String sessionData = status.getData();
                        // Two leading digits above 10 mark the aftermarket unit with 95-byte
                        // chunks; otherwise characters 2–4 are hex, so "03FA" gives 0xFA - 5 = 245
                        // bytes.
                        if (null != sessionData && sessionData.length() > 2 && TextUtils.isDigitsOnly(sessionData.substring(0, 2))
                                && Integer.parseInt(sessionData.substring(0, 2)) > 10) {
                            //后装设备
                            DataSender.maxChunkSize = 95;
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
                            Logger.log(Log.INFO, "BleService", "后装OBU，分包长度：" + DataSender.maxChunkSize + "字节");
                        } else if (null != sessionData && sessionData.length() >= 4) {
                            //前装设备
                            DataSender.maxChunkSize = Integer.parseInt(sessionData.substring(2, 4), 16) - 5;
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_PRE;
                            if (sessionData.length() > 8 && "OE".equals(Utils.hexToStr(sessionData.substring(4, 8)))) {
                                Logger.log(Log.INFO, "BleService", LogBuilder.fromString("前装自定义协议，分包长度：").append(DataSender.maxChunkSize).append("字节").toString());
                            } else {
                                Logger.log(Log.INFO, "BleService", LogBuilder.fromString("前装北京协议，分包长度：").append(DataSender.maxChunkSize).append("字节").toString());
                            }
                        }
                        // The api object is rebuilt so it matches the protocol chosen above.
                        ProtocolSession.api = ApiFactory.createApi();
                    }
                }
                // Status 0 marks the link as ready, which onConnectionStateChange later uses to
                // report a drop as a disconnect.
                connectStatus = 0;
                //提高通讯速率
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != gatt) {
                    // A disconnect that happens before this post runs leaves gatt null.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                Logger.log(Log.INFO, "BleService", "蓝牙连接成功");
                if (null != connectCallback) {
                    Logger.log(Log.INFO, "BleService", LogBuilder.fromString("蓝牙协议：").append(ConfigFile.mProtocol.toString()).toString());
                    connectCallback.onConnected();
                }
                break;
            }
            case 6:
                connectStatus = 6;
                Logger.log(Log.INFO, "BleService", "蓝牙断开连接");
                // On the drop path gatt was already closed and cleared, so this call does nothing
                // there.
                disconnectGatt();
                if (null != connectCallback) {
                    connectCallback.onDisconnect();
                }
                break;
            case 5:
                connectStatus = 5;
                // Only disconnects; closing happens when the stack reports the state change.
                disconnectGatt();
                if (null != lastResult) {
                    Logger.log(Log.INFO, "BleService", LogBuilder.fromString("蓝牙连接失败：").append(lastResult.getMsg()).toString());
                    if (null != connectCallback) {
                        connectCallback.onConnectFail(lastResult);
                    }
                }
                break;
        }
    }

    /**
     * Fires when the link is not up within connectRetryDelayMs; it closes the pending gatt and
     * starts another attempt or fails.
     */
    public final class ConnectRetryTask implements Runnable {
        public final BleService service = BleService.this;

        @Override
            public void run() {
                closeGatt();
                retryConnect(service);
            }
    }

    /**
     * Fires when discovery has not succeeded within discoverDelayMs after the link came up.
     */
    public final class DiscoverRetryTask implements Runnable {
        public final BleService service = BleService.this;

        @Override
        public void run() {
            retryDiscoverServices(service);
        }
    }

    /**
     * Static and reading only static state; handleConnectState normally cancels it before it can
     * run.
     */
    public static final class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {
            if (connectStatus != 0) {
                {
                    Logger.log(Log.ERROR, "BleService", "蓝牙连接超时");
                    lastResult = GvApiResult.CONNECT_TIMEOUT;
                    postConnectState(5);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    public static void retryConnect(BleService service) {
        if (connectRetriesLeft > 0) {
            mainHandler.removeCallbacks(discoverRetryTask);
            Logger.log(Log.ERROR, "BleService", "重新搜索Gatt服务");
            connectRetriesLeft--;
            mainHandler.removeCallbacks(connectRetryTask);
            mainHandler.postDelayed(connectRetryTask, service.connectRetryDelayMs);
            gatt = device.connectGatt(service.context, false, service.gattCallback);
        } else {
            Logger.log(Log.ERROR, "BleService", "连接Gatt服务超时,连接失败");
            lastResult = GvApiResult.CONNECT_GATT_ERROR;
            postConnectState(5);
        }
    }

    @SuppressLint("MissingPermission")
    public static void retryDiscoverServices(BleService service) {
        if (service.discoverRetriesLeft > 0) {
            Logger.log(Log.ERROR, "BleService", "重新搜索蓝牙服务");
            service.discoverRetriesLeft--;
            mainHandler.postDelayed(discoverRetryTask, service.discoverDelayMs);
            if (null != gatt) {
                gatt.discoverServices();
            }
        } else {
            Logger.log(Log.ERROR, "BleService", "搜索蓝牙服务超时,连接失败");
            lastResult = GvApiResult.DISCOVER_SERVICES_ERROR;
            postConnectState(5);
        }
    }
}
