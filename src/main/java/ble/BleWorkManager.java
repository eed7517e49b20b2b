/*
 * Holds one process-wide WorkManager handle and turns a connect request into a one-time BleWorker
 * job. connectDevice returns as soon as the job is queued. Outcomes reach whichever callback was
 * registered on BleWorker through setOnConnectCallback. WorkConnectCallback stores success or the
 * failure code in connectResult.
 */
package ble;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;

/**
 * 单例模式类，通过 WorkManager 提交蓝牙连接任务。
 */
public final class BleWorkManager {

    public static volatile BleWorkManager instance;

    public final WorkManager workManager;

    public GvApiResult connectResult;
    public final WorkConnectCallback connectCallback = new WorkConnectCallback();

    public BleWorkManager() {
        // The no-argument getInstance needs WorkManager to be initialized for the app already, or
        // it throws.
        workManager = WorkManager.getInstance();
    }

    public static BleWorkManager getInstance() {
        if (instance == null) {
            synchronized (BleWorkManager.class) {
                if (instance == null) {
                    instance = new BleWorkManager();
                }
            }
        }
        return instance;
    }

    public void setOnConnectCallback(OnConnectCallback callback) {
        // Forwards to the static BleWorker.setOnConnectCallback; this manager keeps no reference
        // to the callback.
        BleWorker.setOnConnectCallback(callback);
    }

    public final void connectDevice(String macAddress) {
        // The MAC is passed as the job's input data under the key "address"; each call enqueues a
        // new job, with no check for one already queued.
        Data input = new Data.Builder()
                .putString("address", macAddress)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BleWorker.class)
                .setInputData(input)
                .build();
        workManager.enqueue(work);
    }

    private final class WorkConnectCallback implements OnConnectCallback {

        @Override
        public void onConnected() {
            connectResult = GvApiResult.SUCCESS;
        }

        @Override
        public void onDisconnect() {
            // A disconnect only logs and leaves connectResult holding its previous value.
            Logger.log(Log.INFO, "断开连接回调");
        }

        @Override
        public void onConnectFail(GvApiResult stateCode) {
            connectResult = stateCode;
        }
    }
}
