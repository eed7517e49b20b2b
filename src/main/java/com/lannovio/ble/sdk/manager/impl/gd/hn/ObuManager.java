/*
 * Exposes a single shared manager for an OBU device reached over BLE. Plain queries and card
 * commands are passed to the inherited deviceService. Payment, ESAM and pass-through operations
 * build byte frames here and send them through channel.apdu. Those frames start with a one-byte
 * tag (C8, C9, CA, CE) or come from CommandBuilder, and fields read from fixed offsets of the
 * first response frame are returned as hex strings joined by "&". recentTransA1 instead chains
 * four exchange calls on one shared array, and disconnect chooses which GATT implementation to
 * close from ConfigFile.BLE_IMPL_TYPE.
 */
package com.lannovio.ble.sdk.manager.impl.gd.hn;

import android.content.Context;
import android.text.TextUtils;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import base.BaseManager;

import ble.service.BleService;

import ble.card.CardServiceImpl;
import obu.CommandBuilder;

import java.util.ArrayList;

public class ObuManager extends BaseManager {
    /**
     * Every method here that builds its own frame sends it through this channel's apdu object,
     * created once per ObuManager instance.
     */
    public final CardServiceImpl channel = new CardServiceImpl();
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed manager.
     */
    public static volatile ObuManager instance;

    /**
     * The constructor is public, so code can also create managers apart from the shared one, each
     * with its own channel.
     */
    public ObuManager(Context context) {
        super(context);
    }


    /**
     * Double-checked locking: only the first call constructs the manager, so only the Context from
     * that call is kept and contexts passed later are ignored.
     */
    public static ObuManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ObuManager.class) {
                if (instance == null) {
                    instance = new ObuManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Goes through deviceService, whereas disconnect below closes the GATT connection on the BLE
     * layer directly.
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        return deviceService.disConnectDevice();
    }

    public void disconnect() {
        // Any BLE_IMPL_TYPE value other than BLE_WORKER falls through to BleService.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnectGatt();
        } else {
            BleService.disconnectGatt();
        }
    }


    /**
     * 获取设备版本号
     */
    public ServiceStatus<String> getVersion() {
        return deviceService.getVersion();
    }

    /**
     * 获取设备的SN
     */
    public ServiceStatus<String> getSn() {
        return deviceService.getSn();
    }

    /**
     * 获取设备ID
     */
    public ServiceStatus<String> getObuId() {
        return deviceService.getObuId();
    }

    /**
     * 获取设备激活状态
     */
    public ServiceStatus<String> getActStatus() {
        return deviceService.getActStatus();
    }

    /**
     * 认证设备
     */
    public <T> ServiceStatus<T> intAuthDev(String keyId, String keyVerify) {
        return deviceService.intAuthDev(keyId, keyVerify);
    }

    /**
     * 获取设备信息
     */
    public ServiceStatus<DeviceInformation> getDeviceInformation() {
        return deviceService.getDeviceInformation();
    }

    /**
     * 获取设备的卡信息
     */
    public ServiceStatus<CardInformation> getCardInformation() {
        return deviceService.getCardInformation();
    }

    /**
     * 获取系统信息
     */
    public ServiceStatus<SystemInformation> getSystemInformation() {
        return deviceService.getSystemInformation();
    }

    /**
     * 执行CPU卡指令
     */
    public ServiceStatus<String[]> cardCommand(String[] cardCommandSequence) {
        return deviceService.cardCommand(cardCommandSequence);
    }

    /**
     * 执行SAM卡指令
     */
    public ServiceStatus<String[]> esamCommand(String[] cardCommandSequence) {
        return deviceService.esamCommand(cardCommandSequence);
    }

    /**
     * 圈存及消费预请求
     */
    public ServiceStatus<String> loadCreditT0reqData(String trade_Amt) {
        // An empty or null amount returns DATA_PARAM_INVALID before anything is sent. Every
        // transfer-based method below follows the same pattern, and any exception after the
        // check returns null, not a status.
        if (TextUtils.isEmpty(trade_Amt)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            byte[] amount = Utils.hexToBin(trade_Amt);
            // 帧格式: C8 01 长度 数据
            byte[] frame = new byte[amount.length + 3];
            frame[0] = (byte) 0xC8;
            frame[1] = 0x01;
            frame[2] = (byte) amount.length;
            System.arraycopy(amount, 0, frame, 3, amount.length);
            GvApiResult r = channel.apdu.transfer(frame, out);
            if (r == GvApiResult.SUCCESS) {
                // Response layout read here: byte 6 is the balance length and the balance starts
                // at byte 7; byte value_len+8 is the MAC length and the MAC starts at value_len+9.
                // With value_len 4 the balance is bytes 7 to 10, byte 11 is skipped, the MAC
                // length is at 12 and the MAC starts at 13.
                int value_len = (out.get(0)[6] & 0x00FF);
                int mac_len = (out.get(0)[value_len + 8] & 0x00FF);
                //电子现金余额

                String value = Utils.binToHex(out.get(0), 7, value_len);
                //mac1
                String mac1 = Utils.binToHex(out.get(0), value_len + 9, mac_len);
                // The caller gets the two hex fields joined as "balance&mac", both taken from the
                // first response frame only.
                String resultStr = value + "&" + mac1;
                resultBean = new ServiceStatus<>(r.getCode(), resultStr);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return resultBean;
    }

    /**
     * 下发返回的圈存或者消费返回值
     */
    public ServiceStatus<String> transA1(String macRrc) {
        if (TextUtils.isEmpty(macRrc)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            byte[] data = Utils.hexToBin(macRrc);
            // Unlike the C8 frame, there is no length byte: the tag C9 is followed directly by the
            // caller's bytes.
            byte[] frame = new byte[data.length + 1];
            frame[0] = (byte) 0xC9;
            System.arraycopy(data, 0, frame, 1, data.length);
            GvApiResult r = channel.apdu.transfer(frame, out);
            if (r == GvApiResult.SUCCESS) {
                // Parsed with the same offsets as loadCreditT0reqData, so the reply is expected to
                // carry the same length-prefixed balance and MAC fields.
                int value_len = (out.get(0)[6] & 0x00FF);
                int mac_len = (out.get(0)[value_len + 8] & 0x00FF);
                //电子现金余额
                String value = Utils.binToHex(out.get(0), 7, value_len);
                //mac2
                String mac2 = Utils.binToHex(out.get(0), value_len + 9, mac_len);
                String resultStr = value + "&" + mac2;
                resultBean = new ServiceStatus<>(r.getCode(), resultStr);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /**
     * 获取TAC码及mac用
     */
    public ServiceStatus<String> newTransA1(String macRrc) {
        if (TextUtils.isEmpty(macRrc)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            byte[] data = Utils.hexToBin(macRrc);
            // 第一个字段去掉末尾16字节, 其余数据原样拼接
            int fieldLen = data[1] & 0xFF;
            int newFieldLen = fieldLen - 16;
            int headLen = newFieldLen + 2;
            byte[] head = new byte[headLen];
            System.arraycopy(data, 0, head, 0, headLen);
            head[1] = (byte) newFieldLen;
            byte[] frame = new byte[data.length + 1 - 16];
            frame[0] = (byte) 0xC9;
            System.arraycopy(head, 0, frame, 1, headLen);
            int restStart = fieldLen + 2;
            // The remaining bytes after the original field are copied right after the shortened
            // head, at offset headLen+1 past the tag.
            System.arraycopy(data, restStart, frame, headLen + 1, data.length - restStart);
            GvApiResult r = channel.apdu.transfer(frame, out);
            if (r == GvApiResult.SUCCESS) {
                // Same balance and MAC offsets as transA1; only the outgoing frame differs.
                int value_len = (out.get(0)[6] & 0x00FF);
                int mac_len = (out.get(0)[value_len + 8] & 0x00FF);
                String value = Utils.binToHex(out.get(0), 7, value_len);
                String mac2 = Utils.binToHex(out.get(0), value_len + 9, mac_len);
                String resultStr = value + "&" + mac2;
                resultBean = new ServiceStatus<>(r.getCode(), resultStr);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /**
     * 获取最近五笔交易信息
     */
    public ServiceStatus<String> recentTransA1(String respData) {
        if (TextUtils.isEmpty(respData)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }

        ServiceStatus<String> resultBean = null;
        try {
            String[] list = new String[1];
            // Steps run in a fixed order, and each runs only if the previous one returned SUCCESS:
            // load key, decrypt, execute the decrypted command, then sign. The first failing
            // step's status is returned. list[0] is used both as the command in and the response
            // out of exchange, so it is reset before each call.
            String putKeyCmd = CommandBuilder.buildPutKeyCommand(respData);
            Logger.log("recentTransA1", "putKeyCmd:" + putKeyCmd);
            list[0] = putKeyCmd;
            // The byte argument is 1 for the key, decrypt and sign steps and 0 only for running
            // the decrypted command.
            GvApiResult r = channel.apdu.exchange((byte) 1, list);

            if (r == GvApiResult.SUCCESS) {
                //3.密文数据解密
                String decryptCmd = CommandBuilder.buildDecryptCommand(respData);
                Logger.log("recentTransA1", "decryptCmd:" + decryptCmd);
                list[0] = decryptCmd;
                GvApiResult r1 = channel.apdu.exchange((byte) 1, list);
                if (r1 == GvApiResult.SUCCESS) {
                    //4.解密后数据执行指令
                    Logger.log("recentTransA1", "密文数据解密返回:" + list[0]);
                    // The decrypt step's response hex, now in list[0], is turned back into bytes
                    // so the embedded command can be cut out.
                    byte[] decryResult = Utils.hexToBin(list[0]);

                    // Byte 4 of the decrypted data is taken as the body length after a 5-byte
                    // header, and any bytes past that are dropped. Example: decryResult[4] = 0x10
                    // gives a 21-byte command.
                    byte[] continueCmd = new byte[(decryResult[4] & 0xFF) + 5];

                    System.arraycopy(decryResult, 0, continueCmd, 0, continueCmd.length);
                    list[0] = Utils.binToHex(continueCmd, 0, continueCmd.length);

                    GvApiResult r2 = channel.apdu.exchange((byte) 0, list);
                    if (r2 == GvApiResult.SUCCESS) {
                        //5.获取交易数据
                        String expressData = list[0];
                        Logger.log("recentTransA1", "expressData:" + expressData);
                        // The length byte counts the 21 fixed bytes (DA01CA01, 10 and a 16-byte
                        // constant) plus the transaction data. Example: 46 hex chars of
                        // expressData give 23 + 21 = 44, written as "2c" in lower case.
                        String signDataCmd = "80CD0101" + String.format("%02x", (21 + expressData.length() / 2)) + "DA01CA011031323334353637383132333435363738" + expressData;
                        list[0] = signDataCmd;
                        GvApiResult r3 = channel.apdu.exchange((byte) 1, list);
                        if (r3 == GvApiResult.SUCCESS) {
                            String signData = list[0];
                            Logger.log("recentTransA1", "signData:" + signData);
                            String result = expressData + "&" + signData;
                            // The code comes from r, the first step, which is SUCCESS whenever
                            // this line runs. The payload is the transaction data and its
                            // signature joined by "&".
                            resultBean = new ServiceStatus<>(r.getCode(), result);
                        } else {
                            Logger.log("recentTransA1", "签名失败");
                            resultBean = new ServiceStatus<>(r3);
                        }
                    } else {
                        Logger.log("recentTransA1", "续期操作失败");
                        resultBean = new ServiceStatus<>(r2);
                    }

                } else {
                    Logger.log("recentTransA1", "密文数据解密失败");
                    resultBean = new ServiceStatus<>(r1);
                }
            } else {
                Logger.log("recentTransA1", "导入密钥失败");
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /**
     * esam加电复位
     */
    public ServiceStatus<String> esamActive(final String spi) {
        if (TextUtils.isEmpty(spi)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            byte[] data = Utils.hexToBin(spi);
            byte[] frame = new byte[data.length + 1];
            // The CA tag is followed by the spi bytes exactly as given, with no length byte.
            frame[0] = (byte) 0xCA;
            System.arraycopy(data, 0, frame, 1, data.length);
            GvApiResult r = channel.apdu.transfer(frame, out);
            if (r == GvApiResult.SUCCESS) {
                //数据域长度:
                int datas_len = ((out.get(0)[2] & 0x00FF) | ((out.get(0)[3] << 8 & 0xFF00)));
                byte[] content = new byte[datas_len + 4];
                System.arraycopy(out.get(0), 0, content, 0, content.length);
                //sam卡信息
                String samContent = Utils.binToHex(content, 0, content.length);
                resultBean = new ServiceStatus<>(r.getCode(), samContent);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /**
     * 获取设备SE状态
     */
    public ServiceStatus<String> getDeviceSE() {
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            // Sends tag CE with no data and returns the first 8 bytes of the first response frame
            // as hex.
            GvApiResult r = channel.apdu.queryHex((byte) 0xCE, "", out);
            if (r == GvApiResult.SUCCESS) {
                String samContent = Utils.binToHex(out.get(0), 0, 8);
                resultBean = new ServiceStatus<>(r.getCode(), samContent);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /**
     * 执行透传指令
     */
    public ServiceStatus<String> transCommand(String sam, String transData) {
        if (TextUtils.isEmpty(transData) || TextUtils.isEmpty(sam)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            GvApiResult r = channel.apdu.transfer(
                    CommandBuilder.buildSamCommand((byte) 0x00, (byte) Integer.parseInt(sam), transData), out);
            if (r == GvApiResult.SUCCESS) {
                // Same little-endian length as esamActive. The result runs from byte 5 for
                // datas_len-65 bytes, and the last 64 bytes, ending at datas_len+4, form the
                // second field. Example: datas_len 100 gives result bytes 5 to 39 and second field
                // bytes 40 to 103.
                int datas_len = ((out.get(0)[2] & 0x00FF) | ((out.get(0)[3] << 8 & 0xFF00)));
                String samResult = Utils.binToHex(out.get(0), 5, datas_len - 65);
                String samSmr = Utils.binToHex(out.get(0), datas_len - 60, 64);
                String resultStr = samResult + "&" + samSmr;
                resultBean = new ServiceStatus<>(r.getCode(), resultStr);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /*
     * 获取密钥
     * */
    public ServiceStatus<String> miwenCommand(String keyIndex, String cmd) {
        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(keyIndex)) {
            return new ServiceStatus<>(GvApiResult.DATA_PARAM_INVALID);
        }
        ServiceStatus<String> resultBean = null;
        try {
            ArrayList<byte[]> out = new ArrayList<>();
            GvApiResult r = channel.apdu.transfer(
                    CommandBuilder.buildSamCommand((byte) 0x01, (byte) Integer.parseInt(keyIndex), cmd), out);
            if (r == GvApiResult.SUCCESS) {
                // Same offsets as transCommand: the value runs from byte 5 to just before the
                // trailing 64 bytes, which are returned after the "&".
                int len = ((out.get(0)[2] & 0x00FF) | ((out.get(0)[3] << 8 & 0xFF00)));
                String value = Utils.binToHex(out.get(0), 5, len - 65);
                String sw = Utils.binToHex(out.get(0), len - 60, 64);
                String resultStr = value + "&" + sw;
                resultBean = new ServiceStatus<>(r.getCode(), resultStr);
            } else {
                resultBean = new ServiceStatus<>(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }
}
