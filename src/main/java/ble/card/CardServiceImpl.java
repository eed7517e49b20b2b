/*
 * Implements CardApi on top of one ApduTransport per instance, turning each API call into one or
 * more framed requests and wrapping the outcome in a ServiceStatus. A transport or reply-check
 * error is returned as its code, and no partial data is returned with it. Replies are returned as
 * hex, as text decoded from hex, or parsed into the SDK entity classes. Each method that returns a
 * ServiceStatus catches any exception, prints it and returns null, so callers must handle a null
 * status as well as error codes.
 */
package ble.card;

import android.bluetooth.BluetoothDevice;

import ble.service.BleService;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Utils;

import sdk.api.CardApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片读写接口.
 */

public class CardServiceImpl implements CardApi {
    /**
     * Sender, reply helper and receive callback are all set up here, so creating this object also
     * registers the receive chain.
     */
    public final ApduTransport apdu = new ApduTransport();

    @Override
    public final ServiceStatus<String> queryStatus() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            byte[] cmd = new byte[1];
            cmd[0] = (byte) 0xA2;
            // The status is read with a bare one-byte request that bypasses the transport helpers;
            // the first 3 reply bytes are then stripped.
            result = apdu.sender.send(cmd, recvList);
            // The reply is checked only when the send itself succeeded; otherwise the send error
            // is kept.
            if (result == GvApiResult.SUCCESS) {
                result = apdu.helper.checkResponse((byte) 0xB2, recvList, 3);
            }
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            // After checkResponse, element 0 holds the reply without its first three bytes,
            // returned as hex.
            String data = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<String> getVersion() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            // These queries return text bytes, so the reply is converted from hex back into a
            // string; getObuId keeps the raw hex.
            result = apdu.queryHex((byte) 0xCC, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            String data = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), Utils.hexToStr(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<String> getSn() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            // Same query byte that getDeviceInfo uses for its serial number; the reply bytes are
            // returned as text.
            result = apdu.queryHex((byte) 0xC0, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            String data = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), Utils.hexToStr(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<String> getObuId() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            result = apdu.queryHex((byte) 0xCD, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            String data = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<String> getActStatus() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            // readStatus has already removed five leading reply bytes, so only the remainder is
            // hex-encoded.
            result = apdu.readStatus(recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            String data = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final <T> ServiceStatus<T> authenticate(String keyId, String keyVerify) {
        try {
            GvApiResult result;
            // Argument checks happen in ApduTransport.authenticate, which rejects an empty id or a
            // verify string that is not eight characters. On success the status carries no data.
            result = apdu.authenticate(keyId, keyVerify);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<DeviceInformation> getDeviceInfo() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            DeviceInformation devInfo = new DeviceInformation();

            // Name and address come from whichever BLE implementation ConfigFile selects, and only
            // when it has a device. Otherwise these fields stay unset and the queries below still
            // run.
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.device != null) {
                devInfo.setDevName(BleWorker.device.getName());
                devInfo.setDevAddress(BleWorker.device.getAddress());
            } else if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.device != null) {
                devInfo.setDevName(BleService.device.getName());
                devInfo.setDevAddress(BleService.device.getAddress());
            }
            // The four queries run in order, and the first failure returns its error, discarding
            // what was gathered. verId and battery are kept as hex, while version and sn are
            // decoded to text.
            result = apdu.queryHex((byte) 0xC1, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            devInfo.setVerId(Utils.binToHex(recvList.get(0), 0, recvList.get(0).length));

            // Cleared before each query so that element 0, which checkResponse reads, holds only
            // the reply to that query.
            recvList.clear();
            result = apdu.queryHex((byte) 0xCC, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            devInfo.setVersion(Utils.hexToStr(Utils.binToHex(recvList.get(0), 0, recvList.get(0).length)));

            recvList.clear();
            result = apdu.queryHex((byte) 0xC2, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            devInfo.setBattery(Utils.binToHex(recvList.get(0), 0, recvList.get(0).length));

            recvList.clear();
            result = apdu.queryHex((byte) 0xC0, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            devInfo.setSn(Utils.hexToStr(Utils.binToHex(recvList.get(0), 0, recvList.get(0).length)));

            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), devInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<CardInformation> getCardInfo() {
        GvApiResult err;
        try {
            String[] params = new String[]{
                    "00A40000021001",
                    "00B095002B",
                    "805C000204"
            };
            // transmit overwrites each entry of params with its reply hex after checking that
            // every reply ends in status 9000. Index 1 therefore holds the card data and index 2
            // the balance reply.
            err = apdu.transmit(params);
            if (err != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(err);
            }
            CardInformation cInfo = new CardInformation();
            cInfo.parseFromString(params[1]);
            // The balance is the first four bytes of the reply; its trailing 9000 status word is
            // not read.
            cInfo.setBalance(Utils.bigBytesToLong(Utils.hexToBin(params[2])));
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), cInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<SystemInformation> getSystemInfo() {
        GvApiResult err;
        try {
            String[] params = new String[]{
                    "00A40000023F00",
                    "00B081001B"
            };
            // Uses exchange with command type 0x02 rather than transmit, so the frame starts A1 20
            // instead of A3 00. The reply to the second command is parsed.
            err = apdu.exchange((byte) 0x02, params);
            if (err != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(err);
            }
            SystemInformation sInfo = new SystemInformation();
            sInfo.parseFromString(params[1]);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), sInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<CardOwner> getCardOwner() {
        GvApiResult err;
        try {
            String[] params = new String[]{
                    "00A40000023F00",
                    "00B0960037"
            };
            // Two commands are sent in one frame, and only the reply to the second command is
            // parsed into CardOwner.
            err = apdu.transmit(params);
            if (err != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(err);
            }
            CardOwner cOwner = new CardOwner();
            cOwner.parseFromString(params[1]);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), cOwner);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String pin, int count) {
        GvApiResult err;
        try {
            String[] params = new String[]{
                    "00A40000021001",
                    ("002000000" + (pin.length() / 2)) + pin
            };
            err = apdu.transmit(params);
            if (err != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(err);
            }
            // If the PIN step fails, nothing is read and its error is returned.
            boolean valid;
            int index = 0;
            List<CardTransactionRecord> tRecords = new ArrayList<>();
            String[] readParams = new String[1];
            do {
                // The record number is the low-order first byte of intToBytes(index).
                byte[] tmpData = Utils.intToBytes(++index);
                // For index 1 this gives 00B201C400.
                readParams[0] = "00B2" + Utils.binToHex(tmpData, 0, 1) + "C400";
                err = apdu.transmit(readParams);
                if (err != GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(err);
                }
                CardTransactionRecord record = new CardTransactionRecord();
                // An invalid record is not added and ends the loop. A transport error inside the
                // loop discards the records already collected.
                valid = record.parseFromString(readParams[0]);
                if (valid) {
                    tRecords.add(record);
                }
            } while (valid && count > 0 && index < count);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), tRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<String[]> transmitApdus(String[] params) {
        GvApiResult err;
        try {
            err = apdu.transmit(params);
            if (err != GvApiResult.SUCCESS) {
                // On failure params is still returned. After a reply-check error, params[0] holds
                // the raw reply hex written by FrameHelper.parseResponse. Null or empty params
                // return DATA_PARAM_INVALID with params unchanged.
                return new ServiceStatus<>(err.getCode(), err.getMsg(), params);
            }
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ServiceStatus<String[]> transmitApduBatch(String[] params) {
        GvApiResult err;
        try {
            // Same as transmitApdus but sent through exchange with command type 0x02. The in/out
            // use of params and the error contents are the same.
            err = apdu.exchange((byte) 0x02, params);
            if (err != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(err.getCode(), err.getMsg(), params);
            }
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final <T> ServiceStatus<T> disconnectDevice() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            // Query byte 0xC3 goes out as the frame A5 01 C3. The reply's success is all that is
            // checked.
            result = apdu.query((byte) 0xC3, null, recvList);
            if (result != GvApiResult.SUCCESS) {
                return new ServiceStatus<>(result);
            }
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void updateFirmware(byte[] data, OnUpdateCallback callback) {
    }

    @Override
    public final ServiceStatus<String> cardReset() {
        try {
            GvApiResult result;
            List<byte[]> recvList = new ArrayList<>();
            // The second byte is never assigned and stays zero, so the frame is A9 00.
            byte[] cmd = new byte[2];
            cmd[0] = (byte) 0xA9;
            result = apdu.sender.send(cmd, recvList);
            if (result == GvApiResult.SUCCESS) {
                result = apdu.helper.checkResponse((byte) 0xB9, recvList, 3);
            }
            if (result != GvApiResult.SUCCESS) {
                // Unlike most methods here, the error is built from code and message with null
                // data.
                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);
            }
            // Three leading reply bytes have been removed by checkResponse before this conversion.
            String data = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
            return new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
