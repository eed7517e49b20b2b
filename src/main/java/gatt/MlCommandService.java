/*
 * Public entry for the ML protocol. The constructor sets the process-wide ConfigFile protocol,
 * service UUID and Wx flag, then builds the command sender, whose data sender registers its
 * receive callback. Each method sends one command and turns the outcome into a ServiceStatus,
 * which carries the reply as hex on success.
 */
package gatt;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Utils;
import common.BleUuid;

import java.util.ArrayList;

public final class MlCommandService {
    public final MlCommandSender sender;

    public MlCommandService() {
        ConfigFile.mProtocol = Protocol.PROTOCOL_ML;
        ConfigFile.mUuid = BleUuid.FEE7_UUID;
        ConfigFile.mIsSupportWx = false;
        this.sender = new MlCommandSender();
    }

    public final ServiceStatus<String> sendCardApdu(String payload) {
        ServiceStatus<String> status = null;
        try {
            ArrayList<byte[]> result = new ArrayList<>();
            GvApiResult flag = this.sender.sendCardPayload(payload, result);
            if (flag != GvApiResult.SUCCESS) {
                status = new ServiceStatus<>(flag);
            } else {
                // stringify result
                String response = Utils.binToHex(result.get(0), 0, result.get(0).length);
                // Only the first list entry is used; after checkCosResponse it holds the reply
                // data without its status word.
                status = new ServiceStatus<>(flag.getCode(), response);
            }
        } catch (Exception e) {
            // The exception is only printed, so the method then returns null instead of a status.
            e.printStackTrace();
        }
        return status;
    }

    public final ServiceStatus<String> sendEsamApdu(String payload) {
        ServiceStatus<String> status = null;
        try {
            ArrayList<byte[]> result = new ArrayList<>();
            GvApiResult flag = this.sender.sendEsamPayload(payload, result);
            if (flag != GvApiResult.SUCCESS) {
                status = new ServiceStatus<>(flag);
            } else {
                // stringify result
                String response = Utils.binToHex(result.get(0), 0, result.get(0).length);
                status = new ServiceStatus<>(flag.getCode(), response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public final <T> ServiceStatus<T> queryByte(byte command) {
        ServiceStatus<T> status = null;
        try {
            ArrayList<byte[]> result = new ArrayList<>();
            // The query is two bytes, tag 0xa6 and the command byte; the first two bytes of the
            // reply are stripped as its header.
            GvApiResult flag = this.sender.dataSender.send(new byte[] { (byte) 0xa6, command }, result);
            if (flag == GvApiResult.SUCCESS) {
                flag = this.sender.responseParser.checkCommandResponse((byte) 0xa6, result, 2);
            }
            if (flag != GvApiResult.SUCCESS) {
                status = new ServiceStatus<>(flag);
            } else {
                // On success only the code is reported, and any reply data is dropped.
                status = new ServiceStatus<>(flag.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
}
