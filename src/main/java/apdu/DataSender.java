/*
 * Splits an outgoing packet into checksummed transport frames, passes each one to the next
 * SendHandler, then blocks the calling thread until a reassembled reply appears or five seconds
 * pass. The constructor registers a RecvCallback with BleWorker or BleService, depending on
 * ConfigFile.BLE_IMPL_TYPE. That callback writes recvPayload, the static volatile field this class
 * polls. On success the reply is appended to recvDatas, and the status left in
 * RecvState.lastResult by the receive handlers is returned.
 */
package apdu;

import android.util.Log;

import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import ble.send.ChainedSender;
import ble.send.SendHandler;
import ble.service.BleService;
import sdk.api.LogBuilder;

import java.util.List;

public final class DataSender extends ChainedSender
{
    /**
     * Largest data part per frame; the 0x33 framing adds five bytes around it.
     */
    public static int maxChunkSize = 200;
    /**
     * Shared by all senders; each send advances it first, so it runs 1 to 15 and then 0.
     */
    public static int frameSeq;
    /**
     * Cleared before each send and set by RecvCallback once a reply is complete; it is volatile so
     * the polling loop sees the callback thread's write.
     */
    public static volatile byte[] recvPayload;
    public RecvCallback recvCallback;

    public DataSender(SendHandler chain)
    {
        super(chain);
        this.recvCallback = new RecvCallback();
        Logger.log("PreSendData");
        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER)//BleWorker
        {
            BleWorker.setRecvDataCallback(this.recvCallback);
        }
        else//BleService
        {
            BleService.setRecvDataCallback(this.recvCallback);
        }

    }

    @Override
    public final GvApiResult send(byte[] packet, List<byte[]> recvDatas)
    {
        GvApiResult result;
        int remainingLen = packet.length;
        int bytesSent = 0;
        int frameIndex = 1;
        recvPayload = null;
        if (++frameSeq > 15)
        {
            frameSeq = 0;
        }
        // Ceiling division: a 450-byte packet with chunk size 200 gives frames of 200, 200 and 50
        // bytes, whose third bytes are 0x82, 0x01 and 0x00.
        int numFrames = packet.length / maxChunkSize;
        if (packet.length % maxChunkSize != 0)
        {
            ++numFrames;
        }

        // frame: 0x33, sequence, frames left (0x80 set on the first), length, data, checksum
        do
        {
            int frameLen = Math.min(remainingLen, maxChunkSize);
            byte[] frame = new byte[frameLen + 5];
            System.arraycopy(packet, bytesSent, frame, 4, frameLen);
            frame[0] = (byte) 0x33;
            frame[1] = (byte) frameSeq;
            if (frameIndex == 1)
            {
                frame[2] = ((byte)((numFrames - frameIndex & (byte) 0x7F) | (byte) 0x80));
            }
            else
            {
                frame[2] = ((byte)(numFrames - frameIndex & (byte) 0x7F));
            }
            frame[3] = (byte)(frameLen & 0xFF);
            // The checksum call gets the length of header plus data, and its result fills the
            // final slot.
            byte checksum = ApduDataUtil.checksum(frame, 4 + frameLen);
            frame[(4 + frameLen)] = checksum;
            ++frameIndex;
            bytesSent += frameLen;
            remainingLen -= frameLen;
            // A failing frame stops the send at once: later frames are not sent and no reply is
            // awaited.
            result = this.next.send(frame, recvDatas);
            if (result != GvApiResult.SUCCESS)
            {
                return result;
            }
        }
        while (remainingLen > 0);

        // wait up to 5 seconds for the receive callback to deliver the response
        long time = System.currentTimeMillis();
        boolean success;
        byte[] payload;
        while (true)
        {
            if ((payload = recvPayload) != null)
            {
                success = true;
                break;
            }
            Utils.delayms(5);
            if (System.currentTimeMillis() - time > 5000L)
            {
                success = false;
                break;
            }
        }

        if (!success)
        {
            return GvApiResult.RECV_DATA_TIMEOUT;
        }
        Logger.log(Log.INFO, "PreSendData", LogBuilder.fromString("接收数据：").append(Utils.binToHex(payload, 0, payload.length)).toString());
        recvDatas.add(payload);
        // The payload only shows that a reply arrived; the status comes from the handler chain
        // that RecvCallback ran.
        return RecvState.lastResult;
    }
}
