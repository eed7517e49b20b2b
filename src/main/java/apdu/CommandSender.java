/*
 * Builds the request frames for each kind of device command, hands them to a DataSender that
 * splits and transmits them, and passes the collected replies to an ApduCodec for parsing. The
 * constructor also installs the receive-side handler chain into the static RecvState. Because of
 * that, the CommandSender built last decides how incoming frames are processed for every sender.
 * Each request starts with a byte from 0xA0 upward, and its reply is parsed against the same byte
 * with the high nibble changed to B, for example 0xA5 with 0xB5. Every method returns a send error
 * as it is and parses only when sending succeeded.
 */
package apdu;

import android.text.TextUtils;
import android.util.Log;

import ble.dispatch.CommandHandler;
import ble.dispatch.PacketHandler;
import ble.dispatch.RecordingHandler;
import ble.dispatch.SuccessHandler;
import ble.send.PrefixSender;
import ble.send.ProtoWrapHandler;
import ble.send.RetrySender;
import ble.send.SendHandler;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import sdk.api.LogBuilder;

import java.util.ArrayList;
import java.util.List;

public final class CommandSender
{
    public final DataSender sender;
    public final ApduCodec encoder;

    public CommandSender()
    {
        // The Wx mode puts ProtoWrapHandler and PrefixSender before RetrySender on the send side,
        // and CommandHandler and RecordingHandler before FrameChecker on the receive side. The
        // other mode uses RetrySender and FrameChecker alone.
        if (ConfigFile.mIsSupportWx)
        {
            SendHandler sendChain = new ProtoWrapHandler(new PrefixSender(new RetrySender()));
            this.sender = new DataSender(sendChain);
            PacketHandler recvChain = new CommandHandler(new RecordingHandler(new FrameChecker(new SuccessHandler())));
            RecvState.setFrameHandler(recvChain);
        }
        else
        {
            this.sender = new DataSender(new RetrySender());
            PacketHandler frameHandler = new FrameChecker(new SuccessHandler());
            RecvState.setFrameHandler(frameHandler);
        }

        this.encoder = new ApduCodec();
    }

    /**
     * The length byte counts the source byte plus the parameters and keeps only its low 8 bits, so
     * at most 254 parameter bytes fit. Example: source 0x10 with params {0x01, 0x02} gives A0 03
     * 10 01 02, while null or empty params give A0 01 10. Replies are appended to the caller's
     * recvDatas.
     */
    public final GvApiResult sendCommand(byte source, byte[] params, List<byte[]> recvDatas)
    {
        // frame: 0xA0, length of source and params, source, params
        byte[] frame;
        int len;
        if ((params != null) && (params.length > 0))
        {
            frame = new byte[params.length + 3];
            System.arraycopy(params, 0, frame, 3, params.length);
            len = params.length + 1;
        }
        else
        {
            frame = new byte[3];
            len = 1;
        }
        frame[0] = (byte) 0xA0;
        frame[1] = (byte) len;
        frame[2] = source;
        GvApiResult result = this.sender.send(frame, recvDatas);
        if (result != GvApiResult.SUCCESS)
        {
            return result;
        }
        return this.encoder.parseResponse((byte) 0xB0, recvDatas, 4);
    }

    /**
     * The codec builds the 0xA3 frame from the strings and later parses the reply with the same
     * array. A null or empty array returns DATA_PARAM_INVALID without sending anything. The reply
     * list is local, so callers see only the parse result.
     */
    public final GvApiResult sendCommands(String[] params)
    {
        List<byte[]> recvDatas = new ArrayList<>();
        if ((params != null) && (params.length > 0))
        {
            byte[] frame = this.encoder.buildFrame((byte) 0, (byte) 0xA3, params);
            GvApiResult result = this.sender.send(frame, recvDatas);
            if (result != GvApiResult.SUCCESS)
            {
                return result;
            }
            return this.encoder.parseResponseData((byte) 0xB3, recvDatas, params);
        }
        return GvApiResult.DATA_PARAM_INVALID;
    }

    /**
     * Turns params into hex text after the source byte and frames it as A5, data length, data.
     * %02X prints a byte as its unsigned value, so source 0xD8 becomes D8. For 0xD8 the text goes
     * through strToHex with its byte count in front, and for 0xDB it goes through strToBin and
     * back to hex. Any other source takes params as hex already: source 0x12 with params 0A0B
     * gives the frame A5 03 12 0A 0B.
     */
    public final GvApiResult sendHexCommand(byte source, String params, List<byte[]> recvDatas)
    {
        // Null params are handled as empty text.
        if (params == null)
        {
            params = "";
        }
        String hex;
        if (source == (byte) 0xD8)
        {
            // text parameter, sent with its byte length
            String strHex = Utils.strToHex(params);
            // strHex has two characters per byte, so half its length is the byte count.
            hex = String.format("%02X%02X%s", source, strHex.length() / 2, strHex);
        }
        else if (source == (byte) 0xDB)
        {
            byte[] bin = Utils.strToBin(params);
            hex = String.format("%02X%s", source, Utils.binToHex(bin, 0, bin.length));
        }
        else
        {
            hex = String.format("%02X%s", source, params);
        }
        byte[] data = Utils.hexToBin(hex);
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) 0xA5;
        // As in sendCommand, only the low 8 bits of the data size are kept.
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        GvApiResult result = this.sender.send(frame, recvDatas);
        if (result != GvApiResult.SUCCESS)
        {
            return result;
        }
        return this.encoder.parseResponse((byte) 0xB5, recvDatas, 4);
    }

    /**
     * Requires a non-empty oldKey and a newKey of exactly eight characters; any other input
     * returns DATA_PARAM_INVALID without sending. Example: old 11223344 and new 55667788 give len
     * 9 and the 12-byte frame AD 09 00 C1 11 22 33 44 55 66 77 88.
     */
    public final GvApiResult sendKeyPair(String oldKey, String newKey)
    {
        if ((oldKey != null) && (!TextUtils.isEmpty(oldKey)) && (newKey != null) && (newKey.length() == 8))
        {
            List<byte[]> recvDatas = new ArrayList<>();
            byte[] oldBin = Utils.hexToBin(oldKey);
            byte[] newBin = Utils.hexToBin(newKey);
            // frame: 0xAD, 16-bit little-endian length, 0xC1, both keys
            int len = oldBin.length + newBin.length + 1;
            // len counts 0xC1 and both keys, and the frame adds three more bytes for 0xAD and the
            // two length bytes.
            byte[] frame = new byte[len + 3];
            System.arraycopy(oldBin, 0, frame, 4, oldBin.length);
            System.arraycopy(newBin, 0, frame, oldBin.length + 4, newBin.length);
            frame[0] = (byte) 0xAD;
            frame[1] = (byte) (len & 0xFF);
            frame[2] = (byte) (len >> 8 & 0xFF);
            frame[3] = (byte) 0xC1;
            GvApiResult result = this.sender.send(frame, recvDatas);
            if (result != GvApiResult.SUCCESS)
            {
                return result;
            }
            return this.encoder.parseResponse((byte) 0xBD, recvDatas, 4);
        }
        return GvApiResult.DATA_PARAM_INVALID;
    }

    /**
     * Follows the same flow as sendCommands, under 0xAC and 0xBC. params must hold at least one
     * element, since params[0] is logged after parsing whatever the parse result is.
     */
    public final GvApiResult sendLoggedCommands(String[] params)
    {
        List<byte[]> recvDatas = new ArrayList<>();
        byte[] frame = this.encoder.buildFrame((byte)0, (byte) 0xAC, params);
        GvApiResult result = this.sender.send(frame, recvDatas);
        if (result != GvApiResult.SUCCESS)
        {
            return result;
        }
        result = this.encoder.parseResponseData((byte) 0xBC, recvDatas, params);
        Log.i("acCommand", LogBuilder.fromString("commands:").append(params[0]).toString());
        return result;
    }

    /**
     * Encodes params exactly as sendHexCommand does, but frames them under 0xAE and parses the
     * reply against 0xBE. It also logs the text of a 0xDB command before converting it.
     */
    public final GvApiResult sendDebugCommand(byte source, String params, List<byte[]> recvDatas)
    {
        if (params == null)
        {
            params = "";
        }
        String hex;
        if (source == (byte) 0xD8)
        {
            // text parameter, sent with its byte length
            String strHex = Utils.strToHex(params);
            hex = String.format("%02X%02X%s", source, strHex.length() / 2, strHex);
        }
        else if (source == (byte) 0xDB)
        {
            Logger.log("commond:" + params);
            byte[] bin = Utils.strToBin(params);
            hex = String.format("%02X%s", source, Utils.binToHex(bin, 0, bin.length));
        }
        else
        {
            hex = String.format("%02X%s", source, params);
        }
        byte[] data = Utils.hexToBin(hex);
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) 0xAE;
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        GvApiResult result = this.sender.send(frame, recvDatas);
        if (result != GvApiResult.SUCCESS)
        {
            return result;
        }
        return this.encoder.parseResponse((byte) 0xBE, recvDatas, 4);
    }
}
