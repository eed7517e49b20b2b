/*
 * Keeps one process-wide manager that binds to BleService when it is created and holds the bound
 * service instance once the system delivers it. Binding is asynchronous, so bleService stays null
 * until onServiceConnected runs, and it goes back to null if the service disconnects.
 * ConnectCallback records the outcome of a connection attempt in connectResult.
 */
package ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import ble.service.BleService;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;

/**
 * 单例模式类，用于管理蓝牙服务的初始化与绑定。
 */
public final class BleServiceManager {

    public static volatile BleServiceManager instance;

    public final Context context;
    public final BleServiceConnection serviceConnection = new BleServiceConnection();
    public final ConnectCallback connectCallback = new ConnectCallback();

    public BleService bleService;
    public GvApiResult connectResult;

    public BleServiceManager(Context appContext) {
        context = appContext;
        Intent bindIntent = new Intent(appContext, BleService.class);
        // A true return only means the bind request was accepted; the service reference arrives
        // later through serviceConnection.
        boolean result = appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (result) {
            Logger.log(Log.INFO, "BleServiceManager", "蓝牙服务初始化成功");
        } else {
            Logger.log(Log.INFO, "BleServiceManager", "蓝牙服务初始化失败");
        }
    }

    /**
     * The context from the first call builds the instance; contexts passed in later calls are
     * ignored.
     */
    public static BleServiceManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (BleServiceManager.class) {
                if (instance == null) {
                    instance = new BleServiceManager(appContext);
                }
            }
        }
        return instance;
    }

    private final class BleServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires BleService to return its LocalBinder; the service is then handed
            // this manager's context.
            bleService = ((BleService.LocalBinder) service).service;
            bleService.context = context;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    }

    private final class ConnectCallback implements OnConnectCallback {

        @Override
        public void onConnected() {
            connectResult = GvApiResult.SUCCESS;
        }

        @Override
        public void onDisconnect() {
            // A disconnect leaves connectResult unchanged, so it keeps the last success or failure
            // code.
            Logger.log(Log.INFO, "断开连接回调");
        }

        @Override
        public void onConnectFail(GvApiResult stateCode) {
            connectResult = stateCode;
        }
    }
}
