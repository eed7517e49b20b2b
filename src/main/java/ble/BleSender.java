/*
 * Sends a byte array as consecutive packets of at most 20 bytes through either BleWorker or
 * BleService, picked per packet by ConfigFile.BLE_IMPL_TYPE, and returns the last packet's result.
 */
package ble;

import android.util.Log;

import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;

/**
 * 命令发送助手
 *
 */
public final class BleSender {

    public static GvApiResult sendData(byte[] data) {
        // Null or empty input returns SEND_DATA_INVALID without sending anything.
        if (data != null && data.length > 0) {
            GvApiResult result = GvApiResult.SUCCESS;

            int position = 0;
            int remainLength = data.length;
            while (true) {
                // Example: 45 bytes go out as 20, 20 and 5 bytes, with position advancing 0, 20,
                // 40.
                int packetLength = Math.min(remainLength, 20);
                byte[] packet = new byte[packetLength];
                System.arraycopy(data, position, packet, 0, packetLength);
                position += packetLength;
                remainLength = remainLength - packetLength;
                if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
                    result = BleWorker.sendData(packet);
                } else {
                    result = BleService.sendData(packet);
                }
                // The first failed packet ends the loop and its result is returned; later packets
                // are not sent.
                if (result != GvApiResult.SUCCESS) {
                    Logger.log(Log.INFO, "sendData result fail：" + result.getCode() + "，" + result.getMsg());
                    break;
                }
                if (remainLength <= 0) {
                    break;
                }
            }
            return result;
        } else {
            return GvApiResult.SEND_DATA_INVALID;
        }
    }
}
