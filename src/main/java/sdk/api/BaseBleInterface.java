/*
 * Sets up the SDK's BLE side for each instance: the log directory, a device-info log line, a
 * default crash handler, a scanner, and one connection backend chosen by ConfigFile.BLE_IMPL_TYPE.
 * That backend is either a worker manager or a bound service manager. Scan calls go straight to
 * the scanner, while connect, release and timeout calls branch on BLE_IMPL_TYPE each time. That
 * value must therefore stay as it was at construction, because only the chosen manager field is
 * assigned.
 */
package sdk.api;

import android.content.Context;
import android.util.Log;

import ble.BleScanner;
import ble.BleServiceManager;
import ble.BleWorkManager;
import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnBleScanCallback;
import com.lannovio.ble.sdk.callback.OnConnectCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import crash.CrashHandler;

public abstract class BaseBleInterface {

    public BaseBleInterface(Context context){

        Logger.setLogPath(context.getExternalFilesDir(null).getAbsolutePath());

        Logger.createLogDirs();

        Logger.log(Log.INFO, Utils.getSystemInfo());

        // This replaces the process-wide default handler every time an instance is built.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        Logger.log("BaseInterface-ble_impl_type:"+ ConfigFile.BLE_IMPL_TYPE);

        // Only one of workerManager and serviceManager is set and the other stays null. The
        // methods below use serviceManager whenever the type is not BLE_WORKER.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {

            workerManager = BleWorkManager.getInstance();

        } else if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE) {

            serviceManager = BleServiceManager.getInstance(context);

        }
        scanner = new BleScanner();
    }

    public final BleScanner scanner;

    public BleWorkManager workerManager;

    public BleServiceManager serviceManager;

    public void startScan(OnBleScanCallback onBleScanCallback){

        scanner.startScanDevices(onBleScanCallback);

    }

    /**
     * 扫描超时参数设置（毫秒），只接受2-50秒之间的值
     */
    public void setScanTimeout(long timeout){

        // Out-of-range values are ignored and the previous timeout is kept: 1000 is dropped, 5000
        // is stored. The field is static, so it applies to every scanner.
        if (timeout > 0 && timeout >= 2000 && timeout <= 50000) {
            BleScanner.scanTimeoutMillis = timeout;
        }

    }

    public void startScan(String namePrefix, OnBleScanCallback onBleScanCallback){

        // An empty address and RSSI threshold 0 are the defaults passed to the scanner.
        scanner.startScan(namePrefix,"",0,onBleScanCallback);
    }

    public void startScan(String namePrefix, String address, OnBleScanCallback onBleScanCallback){

        scanner.startScan(namePrefix,address,0, onBleScanCallback);
    }

    public void startScan(String namePrefix, int rssiThreshold, OnBleScanCallback onBleScanCallback){

        scanner.startScan(namePrefix,"",rssiThreshold, onBleScanCallback);
    }

    public void stopScan(){

        scanner.stopScan();

    }

    /**
     * Non-blocking: the callback is registered before the connect call, and the result arrives
     * only through that callback.
     */
    public void connectDevice(String mac,OnConnectCallback onConnectCallback){
        Logger.log(LogBuilder.fromString("BaseInterface-ble_impl_type:").append(ConfigFile.BLE_IMPL_TYPE).toString());
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {

            Logger.log(LogBuilder.fromString("mBleWorkManager-connectDevice:").append(ConfigFile.BLE_IMPL_TYPE).toString());

            workerManager.setOnConnectCallback(onConnectCallback);
            workerManager.connectDevice(mac);

        } else {
            Logger.log(LogBuilder.fromString("mBleServiceManager-connectDevice:").append(ConfigFile.BLE_IMPL_TYPE).toString());

            BleService.setOnConnectCallback(onConnectCallback);
            serviceManager.bleService.connect(mac);

        }
    }

    /**
     * Blocking form that waits up to 15 seconds for a result, so it must not run on the main
     * thread. Any exception is printed and null is returned.
     */
    public <T> ServiceStatus<T> connectDevice(String mac){

        ServiceStatus<T> bleResult = null;

        try {

            GvApiResult result;

            if(ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){

                // Clearing the shared result first keeps a value from an earlier attempt from
                // ending this wait at once.
                workerManager.connectResult = null;

                workerManager.setOnConnectCallback(workerManager.connectCallback);

                workerManager.connectDevice(mac);

                long lastTime = System.currentTimeMillis();

                // 轮询连接结果，超过15秒视为超时
                while(true){

                    if(workerManager.connectResult != null){

                        result = workerManager.connectResult;

                        break;
                    }

                    // Polls every 50 ms; after more than 15000 ms without a result, roughly 300
                    // polls, the outcome becomes CONNECT_TIMEOUT.
                    Utils.delayms(50);

                    long currentTime = System.currentTimeMillis();

                    if(currentTime - lastTime > 15*1000){

                        result = GvApiResult.CONNECT_TIMEOUT;
                        break;

                    }
                }

            }else{

                serviceManager.connectResult = null;

                BleService.setOnConnectCallback(serviceManager.connectCallback);

                serviceManager.bleService.connect(mac);

                long lastTime = System.currentTimeMillis();

                while(true){

                    if(serviceManager.connectResult != null){

                        result = serviceManager.connectResult;

                        break;
                    }

                    Utils.delayms(50);

                    long currentTime = System.currentTimeMillis();

                    if(currentTime - lastTime > 15*1000){

                        result = GvApiResult.CONNECT_TIMEOUT;
                        break;

                    }
                }

            }

            // A failure carries the result's code and message with no data; success carries only
            // the SUCCESS code.
            if(result != GvApiResult.SUCCESS){

                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);

            }else{

                return new ServiceStatus<>(GvApiResult.SUCCESS.getCode());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bleResult;

    }


    /**
     * 断开连接并释放蓝牙相关资源
     */
    public void releaseResources(){

        // The worker path cancels and prunes queued work before dropping GATT. The service path
        // runs only while a bound service exists and sets bleService to null afterwards, so a
        // second call does nothing there.
        if(ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){
            workerManager.workManager.cancelAllWork();
            workerManager.workManager.pruneWork();
            BleWorker.disconnectGatt();
        }else{

            if(serviceManager.bleService != null) {

                BleService.disconnectGatt();

                serviceManager.context.unbindService(serviceManager.serviceConnection);

                serviceManager.bleService.stopSelf();
                serviceManager.bleService = null;
            }
        }
    }

    /**
     * Writes a static field of whichever backend is active. The value is passed through unchecked
     * and, by its field name, is in milliseconds.
     */
    public void setConnectTimeout(int timeout){

        if(ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER){
            BleWorker.connectTimeoutMs = timeout;
        }else{
            BleService.connectTimeoutMs = timeout;
        }
    }
}
