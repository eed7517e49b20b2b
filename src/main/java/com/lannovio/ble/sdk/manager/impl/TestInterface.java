/*
 * Reuses the same singleton facade as the OBU interface and adds test and maintenance commands.
 * Each of these sends through either the GD or the PRE protocol object, picked per call by
 * isGdProtocol(), and turns the GvApiResult into a ServiceStatus. getInstance also forces the
 * shared ConfigFile protocol settings and rebuilds api, so the protocol-dependent calls assume it
 * has run first. issueAuth, esamReset and the ETC switches always use the PRE objects, and the two
 * load-credit steps always use GD. Most helpers catch exceptions, print them and return null, so
 * callers must check for null as well as for a status code.
 */
package com.lannovio.ble.sdk.manager.impl;

import android.content.Context;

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
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Utils;

import apdu.CommandSender;

import sdk.api.ApiFactory;
import sdk.api.ProtocolSession;

import common.BleUuid;

import java.util.ArrayList;
import java.util.List;

public class TestInterface extends ProtocolSession {
    public static volatile TestInterface instance;

    public TestInterface(Context context) {
        super(context);
    }

    /**
     * Same double-checked locking as the other interface: only the first caller's context builds
     * the instance.
     */
    public static TestInterface getInstance(Context context) {
        if (instance == null) {
            synchronized (TestInterface.class) {
                if (instance == null) {
                    instance = new TestInterface(context);
                }
            }
        }

        // This check runs on every call, not only on creation. Any protocol other than the two 33
        // variants is replaced by 33 GD with Wx support and the FEE7 UUID, and api is rebuilt. api
        // is assigned from a static method, so it is a static field, and the new object is seen by
        // every user of that field.
        if ((ConfigFile.mProtocol != Protocol.PROTOCOL_33_GD) && (ConfigFile.mProtocol != Protocol.PROTOCOL_33_PRE)) {
            ConfigFile.mProtocol = Protocol.PROTOCOL_33_GD;
            ConfigFile.mIsSupportWx = true;
            ConfigFile.mUuid = BleUuid.FEE7_UUID;
            api = ApiFactory.createApi();
        }
        return instance;
    }

    @Override
    public <T> ServiceStatus<T> connectDevice(String id) {
        return super.connectDevice(id);
    }

    public <T> ServiceStatus<T> disConnectDevice() {
        return api.disconnectDevice();
    }

    public void disconnect() {
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnectGatt();
        } else {
            BleService.disconnectGatt();
        }
    }

    //--------------------------------------------公共方法---------------------------------------
    public ServiceStatus<String> getVersion() {
        return api.getVersion();
    }

    public ServiceStatus<String> getSn() {
        return api.getSn();
    }

    public ServiceStatus<String> getObuId() {
        return api.getObuId();
    }

    public ServiceStatus<String> getActStatus() {
        return api.getActStatus();
    }

    public <T> ServiceStatus<T> intAuthDev(String keyId, String keyVerify) {
        return api.authenticate(keyId, keyVerify);
    }

    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        return api.getDeviceInfo();
    }

    public ServiceStatus<CardInformation> getCardInformation() {
        return api.getCardInfo();
    }

    public ServiceStatus<SystemInformation> getSystemInformation() {
        return api.getSystemInfo();
    }

    public ServiceStatus<CardOwner> getCardOwnerInformation() {
        return api.getCardOwner();
    }

    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecord(String pin, int count) {
        return api.getTransactionRecords(pin, count);
    }

    /**
     * GD sends through the card's apdu transport, otherwise a frame is built for the PRE sender;
     * exceptions give null instead of a status.
     */
    public ServiceStatus<String[]> cosCommand(byte group, String[] sApdu) {
        // Each branch returns a status whose data is the caller's own sApdu array, not a copy.
        if (isGdProtocol()) {
            try {
                GvApiResult result = gdProtocol.apdu.exchange(group, sApdu);
                if (result == GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(result.getCode(), sApdu);
                } else {
                    return new ServiceStatus<>(result.getCode(), result.getMsg(), sApdu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            try {
                CommandSender sender = preProtocol.transport;
                GvApiResult result;
                // A null or empty batch gives DATA_PARAM_INVALID without sending anything.
                if (sApdu != null && sApdu.length > 0) {
                    // 组号放在高4位，封帧发送后逐条解析应答
                    byte[] frame = sender.encoder.buildFrame((byte) (group << 4), (byte) 0xA1, sApdu);
                    List<byte[]> responses = new ArrayList<>();
                    result = sender.sender.send(frame, responses);
                    // The reply is parsed only if the send succeeded; otherwise the send error is
                    // what gets reported.
                    if (result == GvApiResult.SUCCESS) {
                        result = sender.encoder.parseResponseData((byte) 0xB1, responses, sApdu);
                    }
                } else {
                    result = GvApiResult.DATA_PARAM_INVALID;
                }
                if (result == GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(result.getCode(), sApdu);
                } else {
                    return new ServiceStatus<>(result.getCode(), result.getMsg(), sApdu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public ServiceStatus<String[]> cardCommand(String[] apdus) {
        return api.transmitApdus(apdus);
    }

    public ServiceStatus<String[]> esamCommand(String[] apdus) {
        return api.transmitApduBatch(apdus);
    }

    public ServiceStatus<String> aeCommand(byte group, String apdu) {
        if (isGdProtocol()) {
            try {
                List<byte[]> responses = new ArrayList<>();
                GvApiResult result = gdProtocol.apdu.queryHex(group, apdu, responses);
                if (result == GvApiResult.SUCCESS) {
                    // Only the first response is converted to hex. An empty list throws inside the
                    // try, and the method returns null.
                    String hexString = Utils.binToHex(responses.get(0), 0, responses.get(0).length);
                    return new ServiceStatus<>(result.getCode(), hexString);
                } else {
                    return new ServiceStatus<>(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            // On PRE the call is handed to the PRE client as is, with no local error
            // wrapping.
            return preProtocol.sendCommand(group, apdu);
        }
    }

    /**
     * GD uses query here where aeCommand uses queryHex, and PRE uses sendHexCommand. In both cases
     * only the first response is returned.
     */
    public ServiceStatus<String> a5Command(byte group, String apdu) {
        if (isGdProtocol()) {
            try {
                List<byte[]> responses = new ArrayList<>();
                GvApiResult result = gdProtocol.apdu.query(group, apdu, responses);
                if (result == GvApiResult.SUCCESS) {
                    String hexString = Utils.binToHex(responses.get(0), 0, responses.get(0).length);
                    return new ServiceStatus<>(result.getCode(), hexString);
                } else {
                    return new ServiceStatus<>(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            try {
                List<byte[]> responses = new ArrayList<>();
                GvApiResult result = preProtocol.transport.sendHexCommand(group, apdu, responses);
                if (result == GvApiResult.SUCCESS) {
                    String hexString = Utils.binToHex(responses.get(0), 0, responses.get(0).length);
                    return new ServiceStatus<>(result.getCode(), hexString);
                } else {
                    return new ServiceStatus<>(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Always uses the PRE sender, even on GD.
     */
    public ServiceStatus<String> issueAuth() {
        // Sends the single byte 0xAB and expects a 0xBB reply, parsed with the argument 3. A
        // failure status carries null data.
        try {
            List<byte[]> responses = new ArrayList<>();
            CommandSender sender = preProtocol.transport;
            GvApiResult result = sender.sender.send(new byte[]{(byte) 0xAB}, responses);
            if (result == GvApiResult.SUCCESS) {
                result = sender.encoder.parseResponse((byte) 0xBB, responses, 3);
            }
            if (result == GvApiResult.SUCCESS) {
                String hexString = Utils.binToHex(responses.get(0), 0, responses.get(0).length);
                return new ServiceStatus<>(result.getCode(), hexString);
            } else {
                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 复位卡片
     */
    public ServiceStatus<String> cardReset() {
        // Both protocols send the same A9 request.
        return isGdProtocol() ? gdProtocol.cardReset() : preProtocol.cardReset();
    }


    /**
     * 复位esam卡
     */
    public ServiceStatus<String> esamReset() {
        // This is the same exchange as issueAuth, using request 0xAA and reply 0xBA.
        try {
            List<byte[]> responses = new ArrayList<>();
            CommandSender sender = preProtocol.transport;
            GvApiResult result = sender.sender.send(new byte[]{(byte) 0xAA}, responses);
            if (result == GvApiResult.SUCCESS) {
                result = sender.encoder.parseResponse((byte) 0xBA, responses, 3);
            }
            if (result == GvApiResult.SUCCESS) {
                String hexString = Utils.binToHex(responses.get(0), 0, responses.get(0).length);
                return new ServiceStatus<>(result.getCode(), hexString);
            } else {
                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //升级
    public void update(byte[] packet, OnUpdateCallback callback) {
        // The result arrives only through the callback, because this method returns nothing.
        api.updateFirmware(packet, callback);
    }

    /**
     * 写设备SN
     */
    public <T> ServiceStatus<T> writeSn(String sn) {
        // Command 0xC8 carries the SN on both protocols: GD sends it with queryHex and PRE with
        // sendDebugCommand. The responses are ignored, and success gives a status with a code
        // only.
        if (isGdProtocol()) {
            try {
                List<byte[]> responses = new ArrayList<>();
                GvApiResult result = gdProtocol.apdu.queryHex((byte) 0xC8, sn, responses);
                if (result == GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(result.getCode());
                } else {
                    return new ServiceStatus<>(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            try {
                List<byte[]> responses = new ArrayList<>();
                GvApiResult result = preProtocol.transport.sendDebugCommand((byte) 0xC8, sn, responses);
                if (result == GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(result.getCode());
                } else {
                    return new ServiceStatus<>(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public ServiceStatus<String> openEtc() {
        // Both switches send command 0xD4 through PRE, with "00" to open and "01" to close.
        return preProtocol.sendCommand((byte) 0xD4, "00");
    }

    public ServiceStatus<String> closeEtc() {
        return preProtocol.sendCommand((byte) 0xD4, "01");
    }

    public ServiceStatus<Integer> getEtcStatus() {
        // A failed query gives its status; the response data is parsed as a decimal integer.
        ServiceStatus<String> response = preProtocol.sendCommand((byte) 0xD5, null);
        if (response.getCode() != GvApiResult.SUCCESS.getCode()) {
            return new ServiceStatus<>(response.getCode(), response.getMessage(), null);
        }
        // Integer.parseInt accepts only decimal text, so data "1" gives 1, while null or hex data
        // such as "0A" throws, and nothing here catches that.
        return new ServiceStatus<>(response.getCode(), Integer.parseInt(response.getData()));
    }

    // 获取预充值mac1
    public ServiceStatus<String> loadCreditGetMac1(String str1, int amount, String terminalNo, String pin, String p2, String keyIndex) {
        try {
            // Both SELECTs must succeed, first 3F00 and then 1001, before the amount is encoded or
            // the PIN is sent.
            String[] selectApdu = {"00A40000023F00", "00A40000021001"};
            GvApiResult result = gdProtocol.apdu.transmit(selectApdu);
            if (result == GvApiResult.SUCCESS) {
                // The amount is always sent as 4 bytes, which is 8 hex characters.
                byte[] amountBytes = Utils.bigIntToBytes(amount, 4);
                String amountHex = Utils.binToHex(amountBytes, 0, 4);

                // Lc is built as "0" plus the PIN byte count. A 6-hex-character PIN gives "03", so
                // the APDU is "0020000003" followed by the PIN. A PIN of 20 or more hex characters
                // would yield a three-character Lc.
                String lenString = "0" + pin.length() / 2;
                String verifyApdu = "00200000" + lenString + pin;
                String[] verifyCmd = {verifyApdu};
                result = gdProtocol.apdu.transmit(verifyCmd);
                if (result != GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(result);
                }

                // The init command fixes Lc 0B and Le 10; p2 and keyIndex fill P2 and the first
                // data byte.
                String apduString = "805000" + p2 + "0B" + keyIndex + amountHex + terminalNo + "10";
                String[] initapdu = {apduString};
                result = gdProtocol.apdu.transmit(initapdu);
                if (result != GvApiResult.SUCCESS) {
                    return new ServiceStatus<>(result);
                }
                // The data returned is whatever transmit left in initapdu[0], not the APDU string
                // that was built.
                return new ServiceStatus<>(result.getCode(), initapdu[0]);
            } else {
                return new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //写卡
    public ServiceStatus<String> loadCreditWriteCard(String str) {
        try {
            String[] apdu = new String[1];
            // Lc is fixed at 0B, so str is expected to supply 11 bytes, or 22 hex characters.
            apdu[0] = "80520000" + "0B" + str;
            GvApiResult result = gdProtocol.apdu.transmit(apdu);
            if (result == GvApiResult.SUCCESS) {
                // Takes the first 8 hex characters, or 4 bytes, of whatever transmit left in
                // apdu[0].
                String tac = apdu[0].substring(0, 8);
                return new ServiceStatus<>(result.getCode(), tac);
            } else {
                return new ServiceStatus<>(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
