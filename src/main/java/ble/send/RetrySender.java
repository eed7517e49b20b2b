/*
 * Last send stage: it refuses when the active Bluetooth implementation's connect state is not 0
 * and lets one sender through at a time using the busy flag. It then clears the three receive
 * states and sends the bytes, retrying once on any result other than SUCCESS. The busy flag is
 * claimed under the monitor and released without it.
 */
package ble.send;

import android.util.Log;

import apdu.RecvState;
import ble.card.WxRecvState;
import gatt.MlRecvState;
import ble.service.BleService;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import ble.BleSender;

import java.util.List;

public final class RetrySender implements SendHandler {
    /**
     * Volatile so that the release at the end, done outside the monitor, is seen by a caller
     * polling inside it.
     */
    public volatile boolean busy = false;
    public boolean retryAllowed = true;

    public RetrySender() {
    }

    @Override
    public final GvApiResult send(byte[] data, List<byte[]> requests) {
        // check if connected via bluetooth
        if ((ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.connectState != 0)
                || (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.connectStatus != 0)) {
            return GvApiResult.BLE_NOT_CONNECTED;
        }

        // wait for its turn; the check and the claim are one step, so two callers never both pass
        synchronized (this) {
            int timeout = 0;
            while (busy) {
                // Allows at most six Utils.delayms(100) waits (timeout 0 through 5) before giving
                // up; the monitor is held while waiting, so other callers queue on it instead of
                // polling.
                if (timeout++ > 5) {
                    return GvApiResult.SEND_DATA_BUSY;
                }
                Utils.delayms(100);
            }
            retryAllowed = true;
            busy = true;
        }

        //发送卡数据包之前，必须重置一下，之前接收区数据
        WxRecvState.reset();
        RecvState.reset();
        MlRecvState.reset();

        Logger.log(Log.INFO, "发送数据：" + Utils.binToHex(data, 0, data.length));

        GvApiResult result = BleSender.sendData(data);
        // retryAllowed was set true when busy was claimed, so each call gets exactly one retry and
        // returns the second attempt's result.
        if (result != GvApiResult.SUCCESS && retryAllowed) {
            // retry
            retryAllowed = false;
            result = BleSender.sendData(data);
        }

        // Clearing busy lets the next caller leave its wait loop.
        busy = false;
        return result;
    }
}
