/*
 * Builds request frames for the card reader, sends them through a sender chain chosen in the
 * constructor, and checks the replies. exchange and transmit pack a list of hex command strings
 * with FrameHelper.buildFrame and decode the replies back into that same array. The other request
 * methods build a short frame by hand and leave the stripped reply as element 0 of the caller's
 * list. A failed send returns the sender's error unchanged, and the reply is checked only after a
 * successful send.
 */
package ble.card;

import android.text.TextUtils;

import ble.dispatch.CommandHandler;
import ble.dispatch.RecordingHandler;
import ble.dispatch.SuccessHandler;
import ble.send.PrefixSender;
import ble.send.ProtoWrapHandler;
import ble.send.RetrySender;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class ApduTransport {
    /**
     * Public so that CardServiceImpl can send frames that none of the methods here build.
     */
    public WxDataSender sender;
    public FrameHelper helper;

    /**
     * With ConfigFile.mIsSupportWx set, outgoing frames pass ProtoWrapHandler and PrefixSender
     * before RetrySender, and incoming packets pass CommandHandler and RecordingHandler before
     * FrameResponseParser. Otherwise only RetrySender and FrameResponseParser are used. The
     * receive chain is registered on WxRecvState, not kept in this object.
     */
    public ApduTransport() {
        if (ConfigFile.mIsSupportWx) {
            sender = new WxDataSender(new ProtoWrapHandler(new PrefixSender(new RetrySender())));
            WxRecvState.setCallback(new CommandHandler(new RecordingHandler(new FrameResponseParser(new SuccessHandler()))));
        } else {
            sender = new WxDataSender(new RetrySender());
            WxRecvState.setCallback(new FrameResponseParser(new SuccessHandler()));
        }
        helper = new FrameHelper();
    }

    /**
     * Sends several hex commands in one frame and writes the decoded replies back into params, so
     * the array is both input and output. cmdType is shifted into the high four bits of the second
     * frame byte: 0x02 becomes 0x20. A null or empty params array fails before anything is sent.
     */
    public final GvApiResult exchange(byte cmdType, String[] params) {
        if (params == null || params.length <= 0) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        byte[] src = helper.buildFrame((byte) (cmdType << 4), (byte) 0xA1, params);
        ArrayList<byte[]> recvList = new ArrayList<>();
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.parseResponse((byte) 0xB1, recvList, params);
    }

    /**
     * Works like exchange, but with request byte 0xA3, a zero command byte and expected reply byte
     * 0xB3.
     */
    public final GvApiResult transmit(String[] params) {
        if (params == null || params.length <= 0) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        ArrayList<byte[]> recvList = new ArrayList<>();
        byte[] src = helper.buildFrame((byte) 0, (byte) 0xA3, params);
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.parseResponse((byte) 0xB3, recvList, params);
    }

    /**
     * cmdData must already be hex text, appended after the command byte. With cmdType 0xC3 and no
     * data, the frame is A5 01 C3, where the second byte is a one-byte payload length. On success
     * the first four reply bytes are cut from element 0.
     */
    public final GvApiResult query(byte cmdType, String cmdData, List<byte[]> recvList) {
        String tlvData;
        if (TextUtils.isEmpty(cmdData)) {
            tlvData = String.format("%02X", cmdType);
        } else {
            tlvData = String.format("%02X%s", cmdType, cmdData);
        }
        byte[] data = Utils.hexToBin(tlvData);
        byte[] src = new byte[data.length + 2];
        src[0] = (byte) 0xA5;
        src[1] = (byte) data.length;
        System.arraycopy(data, 0, src, 2, data.length);
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.checkResponse((byte) 0xB5, recvList, 4);
    }

    /**
     * Unlike query, cmdData is plain text and is turned into hex with Utils.strToHex before
     * framing. The header and expected reply bytes are 0xAE and 0xBE.
     */
    public final GvApiResult queryHex(byte cmdType, String cmdData, List<byte[]> recvList) {
        String tlvData;
        if (TextUtils.isEmpty(cmdData)) {
            tlvData = String.format("%02X", cmdType);
        } else {
            tlvData = String.format("%02X%s", cmdType, Utils.strToHex(cmdData));
        }
        byte[] data = Utils.hexToBin(tlvData);
        byte[] src = new byte[data.length + 2];
        src[0] = (byte) 0xAE;
        src[1] = (byte) data.length;
        System.arraycopy(data, 0, src, 2, data.length);
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.checkResponse((byte) 0xBE, recvList, 4);
    }

    /**
     * The two length bytes follow the header, low byte first, so 300 bytes give 2C 01. posStart 0
     * leaves the reply unstripped.
     */
    public final GvApiResult transfer(byte[] bytes, List<byte[]> recvList) {
        byte[] src = new byte[bytes.length + 3];
        src[0] = (byte) 0xA6;
        src[1] = (byte) (bytes.length & 0xFF);
        src[2] = (byte) ((bytes.length >> 8) & 0xFF);
        System.arraycopy(bytes, 0, src, 3, bytes.length);
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.checkResponse((byte) 0xB6, recvList, 0);
    }

    public final GvApiResult readStatus(List<byte[]> recvList) {
        byte[] src = new byte[4];
        src[0] = (byte) 0xAC;
        src[1] = (byte) 1;
        src[2] = (byte) 0;
        src[3] = (byte) 0xC2;
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.checkResponse((byte) 0xBC, recvList, 5);
    }

    /**
     * data must be exactly eight characters long. The frame is AD, two length bytes low first, C1,
     * then the id bytes and the data bytes. With a 2-byte id and 4-byte data, len is 7 and the
     * array holds 10 bytes.
     */
    public final GvApiResult authenticate(String id, String data) {
        if (id == null || TextUtils.isEmpty(id)) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        if (data == null || data.length() != 8) {
            return GvApiResult.DATA_PARAM_INVALID;
        }
        ArrayList<byte[]> recvList = new ArrayList<>();
        byte[] idBytes = Utils.hexToBin(id);
        byte[] dataBytes = Utils.hexToBin(data);
        // 长度包含后面的0xC1标识字节
        int len = idBytes.length + dataBytes.length + 1;
        byte[] src = new byte[len + 3];
        System.arraycopy(idBytes, 0, src, 4, idBytes.length);
        System.arraycopy(dataBytes, 0, src, idBytes.length + 4, dataBytes.length);
        src[0] = (byte) 0xAD;
        src[1] = (byte) (len & 0xFF);
        src[2] = (byte) ((len >> 8) & 0xFF);
        src[3] = (byte) 0xC1;
        GvApiResult err = sender.send(src, recvList);
        if (err != GvApiResult.SUCCESS) {
            return err;
        }
        return helper.checkResponse((byte) 0xBD, recvList, 4);
    }
}
