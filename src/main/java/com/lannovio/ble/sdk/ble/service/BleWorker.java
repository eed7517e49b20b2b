/*
 * Runs one Bluetooth LE connection attempt as a WorkManager job and keeps the resulting link in
 * static fields that the static send, close and result helpers share. doWork checks the address,
 * resets counters and flags, posts a connect-retry task and an overall timeout on the main
 * handler, and calls connectGatt. The GATT callback then discovers services, enables notifications
 * through setupNotifications and reports the outcome with postState. postState queues
 * onConnectResult on the main looper, which cancels the pending tasks, may run a status handshake
 * that changes the chunk size and protocol, and informs the OnConnectCallback. sendData writes to
 * the write characteristic and polls writeAcked, while notifications on the read characteristic go
 * to the RecvDataCallback on a separate executor.
 */
package com.lannovio.ble.sdk.ble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import apdu.RecvState;
import apdu.DataSender;
import ble.card.WxRecvState;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import ble.uuid.DescriptorUuids;
import gatt.MlRecvState;
import ble.recv.RecvExecutorHolder;
import sdk.api.ApiFactory;
import sdk.api.LogBuilder;
import sdk.api.ProtocolSession;

import java.util.List;

public class BleWorker extends Worker {
    /**
     * Connection state: 0 connected, 1 connecting, 2 gatt connected, 3 services discovered,
     * 4 waiting for the wechat handshake, 5 connect failed, 6 disconnected
     */
    public static int connectState;
    /** Remaining connectGatt retries */
    public static int gattRetries = 0;
    /** Remaining service discovery retries */
    public int discoverRetries = 0;
    /**
     *  Delay before retrying service discovery, 5000ms
     */
    public int discoverRetryDelay = 5000;
    /**
     *  Delay before retrying connectGatt, 5000ms
     */
    public int connectRetryDelay = 5000;
    /** Gatt Maximum connection time,  15 second*/
    public static int connectTimeoutMs = 15000;

    public static BluetoothDevice device;
    /**
     * Opened by doWork and retryConnect and set to null by closeGatt, so sendData and
     * setupNotifications return an error result whenever no handle is open.
     */
    public static BluetoothGatt gatt;

    /**
     * Set by onCharacteristicWrite on a successful write and cleared by sendData after each
     * polling round; it is volatile because the GATT callback sets it on a different thread from
     * the one sendData polls on.
     */
    public static volatile boolean writeAcked = false;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Retry and timeout tasks run on the main thread.
    public static ConnectRetryTask connectRetryTask;
    public static DiscoverRetryTask discoverRetryTask;
    public static ConnectTimeoutTask connectTimeoutTask;

    /**
     * Gives dispatchRecvData a thread for RecvDataCallback, so the user callback does not run on
     * the GATT callback thread.
     */
    public final RecvExecutorHolder recvExecutor;

    public static RecvDataCallback recvCallback;
    /**
     * postState queues onConnectResult here, so results reported from GATT callbacks, tasks or
     * doWork are handled one at a time on the main looper.
     */
    public static Handler callbackHandler = new Handler(Looper.getMainLooper());

    public static OnConnectCallback connectCallback;
    /**
     * False while an attempt is in progress and set by onConnectResult; onConnectionStateChange
     * retries when it is false and reports a disconnect only when it is true and connectState is
     * 0.
     */
    public static boolean isFinishConnect = false;
    /**
     * Read by the state-5 branch of onConnectResult as the reason given to onConnectFail; each
     * path that posts state 5 sets it first.
     */
    public static GvApiResult lastResult = GvApiResult.ERROR;

    public final BluetoothAdapter adapter;
    public final Context context;

    /**
     * Posted by doWork with connectTimeoutMs; if the link has not reached state 0 by then it
     * reports CONNECT_TIMEOUT. onConnectResult removes it, so it cannot fire after a result has
     * been handled.
     */
    public static final class ConnectTimeoutTask implements Runnable {
        @Override
        public final void run() {
            if (connectState != 0) {
                Logger.log(Log.ERROR, "BleWorker", "蓝牙连接超时");
                BleWorker.lastResult = GvApiResult.CONNECT_TIMEOUT;
                BleWorker.postState(5);
            }
        }
    }

    /**
     * Fires when STATE_CONNECTED has not arrived within connectRetryDelay, because
     * onConnectionStateChange removes it on connect; it closes the current handle so that
     * retryConnect starts a fresh connectGatt.
     */
    public final class ConnectRetryTask implements Runnable {
        public final BleWorker worker;

        public ConnectRetryTask() {
            // Keeps the owning instance so the static retryConnect can reach its context,
            // gattCallback and connectRetryDelay.
            worker = BleWorker.this;
        }

        @Override
        public final void run() {
            closeGatt();
            BleWorker.retryConnect(worker);
        }
    }

    /**
     * Posted when the GATT connects and removed by onServicesDiscovered on success, so it runs
     * only when discovery has not succeeded within discoverRetryDelay; a failed discovery status
     * only logs and leaves this task to retry.
     */
    public final class DiscoverRetryTask implements Runnable {
        public final BleWorker worker;

        public DiscoverRetryTask() {
            worker = BleWorker.this;
        }

        @Override
        public final void run() {
            BleWorker.retryDiscover(worker);
        }
    }

    public BleWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        this.context = context;
        // Null on devices without Bluetooth, which doWork reports as ADAPTER_INVALID.
        adapter = BluetoothAdapter.getDefaultAdapter();
        recvExecutor = new RecvExecutorHolder();
    }

    @NonNull
    @Override
    public final Result doWork() {
        String address = getInputData().getString("address");
        // Cleared so that a reason left over from an earlier attempt is not reported for this one.
        lastResult = GvApiResult.ERROR;

        // checkBluetoothAddress accepts only upper-case colon-separated form, so for example
        // "aa:bb:cc:dd:ee:ff" is rejected as DATA_PARAM_INVALID.
        if (address == null || TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            postState(5);
            return Result.failure();
        }

        if (adapter == null) {
            lastResult = GvApiResult.ADAPTER_INVALID;
            postState(5);
            return Result.failure();
        } else {
            device = adapter.getRemoteDevice(address);
        }

        if (device == null) {
            lastResult = GvApiResult.DATA_PARAM_INVALID;
            postState(5);
            return Result.failure();
        }
        Logger.log(Log.INFO, "BleWorker", LogBuilder.fromString("开始连接：").append(device.getName()).append("  ").append(device.getAddress()).toString());

        isFinishConnect = false; // Start connecting then clear the flag.
        connectState = 1;
        // Allows two calls to connectGatt after the first: retryConnect takes gattRetries 2 to 1
        // to 0, and its third call reports CONNECT_GATT_ERROR; discoverRetries 1 likewise allows
        // one extra discoverServices.
        gattRetries = 2;
        discoverRetries = 1;
        // Cleared so that an acknowledgement from the previous link does not satisfy the first
        // sendData on this one.
        writeAcked = false;


        // Release the previous connection before connecting again.
        closeGatt();

        // Created before connectGatt because the GATT callback and onConnectResult remove these
        // same instances from mainHandler, and removeCallbacks matches by reference.
        connectRetryTask = new ConnectRetryTask();
        discoverRetryTask = new DiscoverRetryTask();
        connectTimeoutTask = new ConnectTimeoutTask();
        // Actively start connect and initiate delay detected retries
        mainHandler.postDelayed(connectRetryTask, connectRetryDelay);
        // Maximum time to start connect
        mainHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);

        // The transport argument exists from API 23 and makes a dual-mode device connect over LE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }

        if (gatt == null) {
            Logger.log(Log.INFO, "BleWorker", "mBluetoothGatt == null");
            return Result.failure();
        }

        // Success only means connectGatt was started; the connection outcome arrives later through
        // postState and the OnConnectCallback.
        return Result.success();
    }

    //---------------------------------------------------Retry mechanism

    /**
     * Retries connectGatt while retries remain, otherwise reports a connect failure.
     *
     * @param worker the worker whose callback and delay are used
     */
    public static void retryConnect(BleWorker worker) {
        // With the defaults, the retry task fires about 5 s and 10 s after doWork, each time
        // opening a new handle; the next run after that reports the failure.
        if (gattRetries > 0) {
            // A fresh connection starts its own discovery, so a pending discovery retry from the
            // old handle is dropped.
            mainHandler.removeCallbacks(discoverRetryTask);
            Logger.log(Log.ERROR, "BleWorker", "重新搜索Gatt服务");
            gattRetries--;
            // Removed before reposting so that only one connect-retry task is pending at a time.
            mainHandler.removeCallbacks(connectRetryTask);
            mainHandler.postDelayed(connectRetryTask, worker.connectRetryDelay);

            gatt = device.connectGatt(worker.context, false, worker.gattCallback);
        } else {
            Logger.log(Log.ERROR, "BleWorker", "连接Gatt服务超时,连接失败");
            BleWorker.lastResult = GvApiResult.CONNECT_GATT_ERROR;
            BleWorker.postState(5);
        }
    }

    /**
     * Retries service discovery while retries remain, otherwise reports a connect failure.
     *
     * @param worker the worker whose retry count and delay are used
     */
    public static void retryDiscover(BleWorker worker) {
        // The task reposts itself before calling discoverServices, so with discoverRetries 1 the
        // second expiry of discoverRetryDelay reports DISCOVER_SERVICES_ERROR.
        if (worker.discoverRetries > 0) {
            Logger.log(Log.ERROR, "BleWorker", "重新搜索蓝牙服务");
            worker.discoverRetries--;
            mainHandler.postDelayed(discoverRetryTask, worker.discoverRetryDelay);
            if (gatt != null) gatt.discoverServices();
        } else {
            Logger.log(Log.ERROR, "BleWorker", "搜索蓝牙服务超时,连接失败");
            BleWorker.lastResult = GvApiResult.DISCOVER_SERVICES_ERROR;
            BleWorker.postState(5);
        }
    }

    /**
     * Setting up the Status Callback Interface
     */
    public static void setOnConnectCallback(OnConnectCallback connectCallback) {
        BleWorker.connectCallback = connectCallback;
    }

    /**
     * Set the callback for receiving data.
     */
    public static void setRecvDataCallback(RecvDataCallback recvCallback) {
        BleWorker.recvCallback = recvCallback;
    }

    /**
     * 解析蓝牙连接结果
     *
     * @param state 连接结果：0 成功，5 失败，6 断开
     */
    public static void onConnectResult(int state) {
        // Set first so that the disconnect callbacks this result may trigger are not taken as
        // reasons to retry, and the three removals stop any retry or timeout from firing after a
        // result.
        isFinishConnect = true;
        mainHandler.removeCallbacks(connectRetryTask);
        mainHandler.removeCallbacks(discoverRetryTask);
        mainHandler.removeCallbacks(connectTimeoutTask);

        switch (state) {
            case 0:
                // Only the two 33 protocols run this status query; every other protocol goes
                // straight to the common success steps below.
                if (ConfigFile.mProtocol == Protocol.PROTOCOL_33_GD || ConfigFile.mProtocol == Protocol.PROTOCOL_33_PRE) {
                    Logger.log(Log.INFO, "BleWorker", "蓝牙连接成功-》握手");
                    connectState = 0;

                    // Before any chunk size is set, the handshake queries the device with the
                    // session that already exists. A nonzero code is reported as a connect failure.
                    ServiceStatus<String> status = ProtocolSession.api.queryStatus();

                    if (status.getCode() != 0) {
                        lastResult = GvApiResult.valueOf(status.getCode());
                        postState(5);
                        break;
                    } else {
                        // 标识 | 壳子类型 | 分包长度
                        String info = status.getData();
                        // An answer without the frame size keeps the settings.
                        // 后装的OBU的壳子类型大于10
                        if (info != null && info.length() > 2 && TextUtils.isDigitsOnly(info.substring(0, 2)) && Integer.parseInt(info.substring(0, 2)) > 10) {
                            // 如果是壳子类型是后装，需要修改为后装协议
                            int chunkSize = 95;
                            DataSender.maxChunkSize = chunkSize;
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
                            Logger.log(Log.INFO, "BleWorker", "后装OBU，分包长度：" + chunkSize + "字节");
                        } else if (info != null && info.length() >= 4) {
                            // 修改分包长度
                            int dataSize = Integer.parseInt(info.substring(2, 4), 16);
                            // Example: info "053F" gives dataSize 0x3F = 63 and a chunk size of
                            // 58; its length of 4 is not above 8, so the second log message is
                            // written.
                            int chunkSize = dataSize - 5;
                            DataSender.maxChunkSize = chunkSize;

                            // 北京、自定义
                            ConfigFile.mProtocol = Protocol.PROTOCOL_33_PRE;
                            // Characters 4 to 8 are converted from hex to text and compared with
                            // "OE"; this only selects the log message.
                            if (info.length() > 8 && "OE".equals(Utils.hexToStr(info.substring(4, 8)))) {
                                Logger.log(Log.INFO, "BleWorker", "前装自定义协议，分包长度：" + chunkSize + "字节");
                            } else {
                                Logger.log(Log.INFO, "BleWorker", "前装北京协议，分包长度：" + chunkSize + "字节");
                            }
                        }
                        // Recreated after any change to chunk size and protocol, and also when the
                        // answer carried no size.
                        ProtocolSession.api = ApiFactory.createApi();
                    }
                }

                connectState = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gatt != null) {
                    // Available from API 21; it asks for a short connection interval for the
                    // exchanges that follow.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }

                Logger.log(Log.INFO, "BleWorker", "蓝牙连接成功");
                if (connectCallback != null) {
                    Logger.log(Log.INFO, "BleWorker", LogBuilder.fromString("蓝牙协议：").append(ConfigFile.mProtocol.toString()).toString());
                    connectCallback.onConnected();
                }
                break;
            case 5:
                connectState = 5;
                // Only requests disconnection; the disconnected callback then closes the handle,
                // and because isFinishConnect is true and connectState is 5 it neither retries nor
                // posts state 6.
                disconnectGatt();
                if (lastResult != null) {
                    Logger.log(Log.INFO, "BleWorker", LogBuilder.fromString("蓝牙连接失败：").append(lastResult.getMsg()).toString());
                    if (connectCallback != null) {
                        connectCallback.onConnectFail(lastResult);
                    }
                }
                break;
            case 6:
                // Reached from onConnectionStateChange after closeGatt has already nulled the
                // handle, so disconnectGatt does nothing on that path.
                connectState = 6;
                Logger.log(Log.INFO, "BleWorker", "蓝牙断开连接");
                disconnectGatt();
                if (connectCallback != null) {
                    connectCallback.onDisconnect();
                }
                break;
            default:
                break;
        }
    }

    public static void postState(int state) {
        // The result is handled later on the main looper, so lastResult must already hold the
        // reason when this is called.
        callbackHandler.post(() -> onConnectResult(state));
    }

    /**
     * Closing bluetooth connection
     */
    public static synchronized void disconnectGatt() {
        // Only requests disconnection and leaves the handle open; closeGatt releases it.
        if (gatt != null) {
            gatt.disconnect();
            Logger.log(Log.INFO, "BleWorker", "disconnect");
        }
    }

    /**
     * Resets the receive states, refreshes the gatt cache and closes the gatt.
     */
    public static void closeGatt() {
        // These resets run even when no handle is open, so every doWork starts with cleared
        // receive states.
        MlRecvState.reset();
        WxRecvState.reset();
        RecvState.reset();

        if (gatt != null) {
            try {
                Logger.log(Log.INFO, "BleWorker", "refresh清除缓存");
                // refresh is a hidden BluetoothGatt method reached through reflection to drop the
                // cached service table, so the next connection rediscovers services; a failure is
                // only logged and close still runs.
                gatt.getClass()
                        .getMethod("refresh")
                        .invoke(gatt);
            } catch (Exception e) {
                Log.e("refreshServices()", "An exception occured while refreshing device");
            }

            gatt.close();
            // Nulled so that later calls see that no connection exists.
            gatt = null;
        }
    }

    /**
     * Enable the notification service,配置Gatt
     *
     * @return 返回一个 {@link GvApiResult } 对象
     */
    public final GvApiResult setupNotifications() {
        if (gatt == null) {
            return GvApiResult.GATT_IS_NULL;
        }

        // Every service and characteristic is logged before matching, which shows what the device
        // offers when the configured UUIDs are not found.
        List<BluetoothGattService> serviceList = gatt.getServices();

        // 输出UUID
        for (BluetoothGattService service : serviceList) {
            Logger.log(Log.INFO, "BleWorker", LogBuilder.fromString("服务UUID：").append(service.getUuid().toString()).toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Logger.log(Log.INFO, "BleWorker", LogBuilder.fromString("特征值UUID：").append(characteristic.getUuid().toString()).toString());
            }
        }


        BluetoothGattService service = gatt.getService(ConfigFile.mUuid.getServiceUuid());
        if (service == null) {
            return GvApiResult.NOT_FIND_SERVICE;
        }

        // 匹配写 uuid
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
        if (writeCharacteristic == null) {
            return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
        }
        // Notification is also enabled locally on the write characteristic, but the configuration
        // descriptor is written only for the read characteristic.
        gatt.setCharacteristicNotification(writeCharacteristic, true);

        // 匹配读 uuid
        BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(ConfigFile.mUuid.getReadUuid());
        if (readCharacteristic == null) {
            return GvApiResult.NOT_FIND_READ_CHARACTERISTIC;
        }

        gatt.setCharacteristicNotification(readCharacteristic, true);
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(DescriptorUuids.CLIENT_CONFIG);
        if (descriptor == null) {
            return GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
        }

        // TY 协议用通知，其它协议用指示
        if (ConfigFile.mProtocol == Protocol.PROTOCOL_TY) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }

        // False means the write was not queued; a queued write finishes in onDescriptorWrite,
        // which decides the next state.
        if (!gatt.writeDescriptor(descriptor)) {
            return GvApiResult.WRITE_DESCRIPTOR_ERROR;
        }

        return GvApiResult.SUCCESS;
    }
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.log(Log.INFO, "BleWorker", "onConnectionStateChange status" + "：" + status + ",newState：" + newState);
            // Any other new state, including disconnecting, is treated as a lost link below.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Logger.log(Log.INFO, "BleWorker", "gatt connect success");
                connectState = 2;

                mainHandler.removeCallbacks(connectRetryTask);
                // The discovery retry is posted before discoverServices so that a call which never
                // answers still leads to a retry.
                mainHandler.postDelayed(discoverRetryTask, discoverRetryDelay);
                if (BleWorker.gatt != null) BleWorker.gatt.discoverServices();
            } else {
                Logger.log(Log.INFO, "BleWorker", "gatt newState not success");
                Logger.log(Log.INFO, "BleWorker", "isFinishConnect：" + isFinishConnect + "  mConnectStatus：" + connectState);
                closeGatt();

                // Three cases: a finished, connected link reports a disconnect; an unfinished
                // attempt retries; a finished attempt in any other state, such as 5 after a
                // failure, does nothing.
                if (isFinishConnect && connectState == 0) {
                    postState(6);
                } else if (!isFinishConnect) {
                    retryConnect(BleWorker.this);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, "BleWorker", "onServicesDiscovered success");
                mainHandler.removeCallbacks(discoverRetryTask);
                connectState = 3;

                GvApiResult result;

                // Success posts nothing here; the result comes from onDescriptorWrite once the
                // descriptor write completes.
                if ((result = setupNotifications()) != GvApiResult.SUCCESS) {
                    lastResult = result;
                    postState(5);
                }
            } else {
                Logger.log(Log.INFO, "BleWorker", "onServicesDiscovered fail");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, "BleWorker", "onCharacteristicWrite success");
                // Set for a write to any characteristic, which sendData takes as the
                // acknowledgement of its last write.
                writeAcked = true;
            } else {
                Logger.log(Log.INFO, "BleWorker", "onCharacteristicWrite fail");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.log(Log.INFO, "BleWorker", "onCharacteristicChanged success");
            // Processing the data received from Ble
            dispatchRecvData(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log(Log.INFO, "BleWorker", "onDescriptorWrite success");

                if (!ConfigFile.mIsSupportWx) {
                    postState(0);
                } else {
                    // 进入微信流程，等待握手
                    connectState = 4;
                }
            } else {
                Logger.log(Log.INFO, "BleWorker", "onDescriptorWrite fail");
                lastResult = GvApiResult.START_DESCRIPTOR_NOTIFY_ERROR;
                postState(5);
            }
        }
    };

    /**
     * 分发接收到的数据至回调
     *
     * @param characteristic 发生变化的特征值
     */
    public final void dispatchRecvData(BluetoothGattCharacteristic characteristic) {
        // Only notifications from the configured read characteristic are passed on, and empty
        // values are dropped.
        if (ConfigFile.mUuid.getReadUuid().equals(characteristic.getUuid())) {
            final byte[] value = characteristic.getValue();
            if (value.length > 0) {
                // recvCallback is read when the task runs, so a callback set after the
                // notification still receives the queued data.
                recvExecutor.executor.execute(() -> {
                    if (recvCallback != null) recvCallback.onRecvData(value);
                });
            }
        }
    }

    //------------------------------------------------------------数据交互

    /**
     * 发送数据
     *
     * @param data 要发送的数据
     * @return 返回一个 {@link GvApiResult }对象
     */
    public static GvApiResult sendData(byte[] data) {
        // An empty array or a closed link gives SEND_DATA_INVALID before any lookup.
        if (data.length <= 0 || gatt == null) {
            return GvApiResult.SEND_DATA_INVALID;
        }

        BluetoothGattService service = gatt.getService(ConfigFile.mUuid.getServiceUuid());
        if (service == null) {
            return GvApiResult.NOT_FIND_SERVICE;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(ConfigFile.mUuid.getWriteUuid());
        if (characteristic == null) {
            return GvApiResult.NOT_FIND_WRITE_CHARACTERISTIC;
        }

        Logger.log(Log.INFO, "BleWorker", LogBuilder.fromString("sendData：").append(Utils.binToHex(data, 0, data.length)).toString());
        characteristic.setValue(data);

        // False means the write was not queued; otherwise the call below blocks its caller until
        // the acknowledgement arrives or the timeout passes.
        if (!gatt.writeCharacteristic(characteristic)) {
            return GvApiResult.WRITE_DATA_ERROR;
        }

        // 等待写入回执
        long startTime = System.currentTimeMillis();
        // Example: an acknowledgement after 50 ms returns SUCCESS in the first round; with none,
        // rounds of about 300 ms repeat until 2500 ms have passed, roughly eight rounds, and
        // RECV_ACK_TIMEOUT is returned.
        final long timeout = 2500;
        int count;

        while (true) {
            if (System.currentTimeMillis() - startTime <= timeout) {
                // Wait about 300ms for the write acknowledgement
                count = 0;
                boolean acked;
                while (true) {
                    if (writeAcked) {
                        acked = true;
                        break;
                    }

                    Utils.delayms(1);
                    // count runs from 0 to 301, so each round makes 302 one-millisecond waits
                    // before giving up.
                    if (count++ > 300) {
                        acked = false;
                        break;
                    }
                }

                // Cleared after each round so the next sendData waits for its own acknowledgement.
                writeAcked = false;
                if (acked) {
                    return GvApiResult.SUCCESS;
                }

                Utils.delayms(1);
            } else {
                break;
            }
        }

        return GvApiResult.RECV_ACK_TIMEOUT;
    }
}
