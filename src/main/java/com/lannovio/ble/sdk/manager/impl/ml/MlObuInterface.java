/*
 * Exposes the device operations as a singleton wrapper around a static MlCommandService that all
 * instances share. Single-byte queries and card or ESAM APDUs go straight to that service. The
 * handshake and the two reset calls build a command frame themselves, send it through the
 * service's sender and check the reply with its response parser. The card and system information
 * calls chain fixed APDUs and stop at the first non-zero status code. Because commandService is
 * static, constructing an instance, or calling getInstance while another protocol is configured,
 * replaces the service for every caller.
 */
package com.lannovio.ble.sdk.manager.impl.ml;

import android.content.Context;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.HandSharkeInfo;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.tools.Protocol;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import sdk.api.BaseBleInterface;

import gatt.MlCommandService;

import ble.service.BleService;

import gatt.MlCommandSender;

import java.util.ArrayList;

public class MlObuInterface extends BaseBleInterface {
    /**
     * Assigned only inside the synchronized block of getInstance; volatile so the unsynchronized
     * first check sees a fully built object.
     */
    public static volatile MlObuInterface instance;
    /**
     * The constructor and getInstance both overwrite this, so a reference captured earlier keeps
     * pointing at the replaced service.
     */
    public static MlCommandService commandService;

    public MlObuInterface(Context context) {
        super(context);
        commandService = new MlCommandService();
    }

    /**
     * Lazy double-checked creation; only the first context passed is kept.
     */
    public static MlObuInterface getInstance(Context context) {
        if (instance == null) {
            synchronized (MlObuInterface.class) {
                if (instance == null) {
                    instance = new MlObuInterface(context);
                    // Returning here means a freshly built instance skips the protocol check
                    // below.
                    return instance;
                }
            }
        }

        // An existing instance gets a fresh command service when another protocol is configured
        if (ConfigFile.mProtocol != Protocol.PROTOCOL_ML) {
            Logger.log("initConfig");
            commandService = new MlCommandService();
        }
        return instance;
    }


    /**
     * Sends query byte 3 through the command service; it does not close the GATT link itself,
     * which is what disconnect does.
     */
    public <T> ServiceStatus<T> disConnectDevice() {
        return commandService.queryByte((byte) 3);
    }

    public void disconnect() {
        // The back end is chosen from ConfigFile at call time, so it must still match the one that
        // opened the connection.
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.disconnectGatt();
        } else {
            BleService.disconnectGatt();
        }
    }

    public ServiceStatus<HandSharkeInfo> handSharke() {
        ServiceStatus<HandSharkeInfo> ret = null;
        try {
            ArrayList<byte[]> list = new ArrayList<>();
            MlCommandSender sender = commandService.sender;
            // The sender appends reply frames to list, and the parser then checks them against the
            // same command byte before any frame is read.
            GvApiResult result = sender.dataSender.send(new byte[]{(byte) 0xA1}, list);
            if (result == GvApiResult.SUCCESS) {
                result = sender.responseParser.checkCommandResponse((byte) 0xA1, list, 2);
            }
            // A send failure and a failed response check both end here as the status; if an
            // exception is thrown instead, ret stays null and null is returned.
            if (result != GvApiResult.SUCCESS) {
                ret = new ServiceStatus<>(result);
            } else {
                HandSharkeInfo info = new HandSharkeInfo();
                // Only the first reply frame is parsed.
                info.parseData(list.get(0));
                ret = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public <T> ServiceStatus<T> cardReset(byte data) {
        ServiceStatus<T> ret = null;
        try {
            ArrayList<byte[]> list = new ArrayList<>();
            MlCommandSender sender = commandService.sender;
            // Same send-then-check flow as handSharke, with the caller's byte placed after the
            // command byte; success carries no data.
            GvApiResult result = sender.dataSender.send(new byte[]{(byte) 0xA2, data}, list);
            if (result == GvApiResult.SUCCESS) {
                result = sender.responseParser.checkCommandResponse((byte) 0xA2, list, 2);
            }
            if (result != GvApiResult.SUCCESS) {
                ret = new ServiceStatus<>(result);
            } else {
                ret = new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public ServiceStatus<String> cardCommand(String apdu) {
        return commandService.sendCardApdu(apdu);
    }

    public <T> ServiceStatus<T> esamReset(byte data) {
        ServiceStatus<T> ret = null;
        try {
            ArrayList<byte[]> list = new ArrayList<>();
            MlCommandSender sender = commandService.sender;
            // Mirrors cardReset with a different command byte.
            GvApiResult result = sender.dataSender.send(new byte[]{(byte) 0xA4, data}, list);
            if (result == GvApiResult.SUCCESS) {
                result = sender.responseParser.checkCommandResponse((byte) 0xA4, list, 2);
            }
            if (result != GvApiResult.SUCCESS) {
                ret = new ServiceStatus<>(result);
            } else {
                ret = new ServiceStatus<>(GvApiResult.SUCCESS.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public ServiceStatus<String> esamCommand(String apdu) {
        // ESAM APDUs go through sendEsamApdu, while card APDUs in cardCommand go through
        // sendCardApdu; the two are not interchangeable.
        return commandService.sendEsamApdu(apdu);
    }

    public ServiceStatus<CardInformation> getCardInformation() {
        ServiceStatus<String> res;
        // Starts as an empty status, so an exception after this point returns it as it is rather
        // than null.
        ServiceStatus<CardInformation> ret = new ServiceStatus<>();
        try {
            // The three card APDUs run in this order; the first non-zero code stops the chain and
            // its code and message are copied into ret.
            res = commandService.sendCardApdu("00A40000021001");
            if (res.getCode() != 0) {
                ret.setCode(res.getCode());
                ret.setMessage(res.getMessage());
                return ret;
            }
            res = commandService.sendCardApdu("00B095002B");
            if (res.getCode() != 0) {
                ret.setCode(res.getCode());
                ret.setMessage(res.getMessage());
                return ret;
            }
            CardInformation data = new CardInformation();
            // Card fields come from the second reply only; the third reply supplies just the
            // balance.
            data.parseFromString(res.getData());
            res = commandService.sendCardApdu("805C000204");
            if (res.getCode() != 0) {
                ret.setCode(res.getCode());
                ret.setMessage(res.getMessage());
                return ret;
            }
            // The hex string of the balance reply is converted to bytes and those to a long.
            data.setBalance(Utils.bigBytesToLong(Utils.hexToBin(res.getData())));
            ret = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public ServiceStatus<SystemInformation> getSystemInformation() {
        ServiceStatus<String> res;
        ServiceStatus<SystemInformation> ret = new ServiceStatus<>();
        try {
            // Same chained pattern as getCardInformation but over the ESAM channel, and only the
            // second reply is parsed.
            res = commandService.sendEsamApdu("00A40000023F00");
            if (res.getCode() != 0) {
                ret.setCode(res.getCode());
                ret.setMessage(res.getMessage());
                return ret;
            }
            res = commandService.sendEsamApdu("00B081001B");
            if (res.getCode() != 0) {
                ret.setCode(res.getCode());
                ret.setMessage(res.getMessage());
                return ret;
            }
            String resp = res.getData();
            SystemInformation ptInfo = new SystemInformation();
            ptInfo.parseFromString(resp);
            ret = new ServiceStatus<>(GvApiResult.SUCCESS.getCode(), ptInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends any single query byte; disConnectDevice is this call with byte 3.
     */
    public <T> ServiceStatus<T> obuCommand(byte data) {
        return commandService.queryByte(data);
    }

}
