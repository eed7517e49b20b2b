/*
 * Reassembles notification chunks into transport frames and the frames into a full reply, keeping
 * progress in the static RecvState between calls. Chunks collect in recvBuffer until its size
 * reaches expectedLen, which the first chunk of each frame sets. Each finished frame moves to
 * frameBuffer, and the first frame also sets how many frames to wait for. When all frames are in,
 * the state is reset, the frames run through RecvState.frameHandler, and their bytes are joined
 * into DataSender.recvPayload for the waiting sender. Every other call writes null there.
 */
package apdu;

import android.util.Log;

import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import sdk.api.LogBuilder;
import ble.FrameRestorer;

import java.util.ArrayList;
import java.util.List;

public final class RecvCallback implements RecvDataCallback
{
    @Override
    public final void onRecvData(byte[] payload)
    {
        Logger.log(Log.INFO, "PreSendData", LogBuilder.fromString("recvData：").append(Utils.binToHex(payload, 0, payload.length)).toString());

        byte[] fullRecord = null;
        GvApiResult state;
        // A non-empty chunk is rejected if, in Wx mode, it starts a new frame without 0xFE, or, in
        // the other mode, it does not start with 0x33, even when it continues a frame. A rejection
        // keeps the partial buffers.
        if (!(payload.length <= 0 || (ConfigFile.mIsSupportWx ? (RecvState.recvBuffer.size() != 0 || payload[0] == (byte)0xFE) : payload[0] == (byte)0x33)))
        {
            state = GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        else if (RecvState.recvBuffer.size() == 0 && payload.length < 4)
        {
            // A new frame needs its four header bytes in the first chunk so the length can be
            // read.
            state = GvApiResult.RECV_DATA_INVALID_ERROR;
        }
        else
        {
            if (RecvState.recvBuffer.size() == 0)
            {
                if(ConfigFile.mIsSupportWx)
                {
                    // In Wx mode the length is big-endian in bytes 2 and 3. In the other mode byte
                    // 3 counts the data only, so the 4 header bytes and the BCC are added.
                    RecvState.expectedLen = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
                }
                else
                {
                    // Example: byte 3 of 10 gives expectedLen 15.
                    RecvState.expectedLen = (payload[3] & 0xFF) + 5;
                }
            }

            for (Byte b : payload)
            {
                RecvState.recvBuffer.add(b);
            }
            if (RecvState.recvBuffer.size() != RecvState.expectedLen)
            {
                // Too few bytes so far: the chunk stays buffered for the next call, and the status
                // reads as invalid meanwhile.
                state = GvApiResult.RECV_DATA_INVALID_ERROR;
            }
            else
            {
                boolean complete = true;
                // Only the first frame of a reply sets frameCount.
                if (RecvState.frameBuffer.size() == 0)
                {
                    byte[] data = Utils.listToArray(RecvState.recvBuffer, 0, RecvState.recvBuffer.size());
                    if(ConfigFile.mIsSupportWx)
                    {
                        if (data.length < 6)
                        {
                            complete = false;
                        }
                        else
                        {
                            // The command code is bytes 4 and 5 read big-endian.
                            int cmd = (((data[4] << 8) & 0xFF00) | (data[5] & 0xFF));
                            if (cmd == 10001 || cmd == 10003) // these commands arrive as a single frame
                            {
                                RecvState.frameCount = 1;
                            }
                            else
                            {
                                List<byte[]> frames = new ArrayList<>();
                                frames.add(data);
                                FrameRestorer.stripHeaders(frames);
                                FrameRestorer.parseResponses(frames);
                                data = frames.isEmpty() ? null : frames.get(0);
                                if (data == null || data.length < 3)
                                {
                                    complete = false;
                                }
                                else
                                {
                                    // Byte 2 of the first frame holds 0x80 plus the number of
                                    // frames left, as DataSender writes it, so 0x82 gives 3 frames
                                    // in total.
                                    RecvState.frameCount = ((data[2] & 0xFF) - 128) + 1;
                                }
                            }
                        }
                    }
                    else{
                        if (data.length < 3)
                        {
                            complete = false;
                        }
                        else
                        {
                            RecvState.frameCount = ((data[2] & 0xFF) - 128) + 1;
                        }
                    }
                }
                if (!complete)
                {
                    // A first frame too short to hold the count drops all buffered data.
                    RecvState.reset();
                    state = GvApiResult.RECV_DATA_INVALID_ERROR;
                }
                else
                {
                    RecvState.frameBuffer.add(Utils.listToArray(RecvState.recvBuffer, 0, RecvState.recvBuffer.size()));
                    RecvState.recvBuffer.clear();

                    // With frameCount 3 the status is RECV_DATA_IMPERFECT after the first two
                    // frames and SUCCESS with the third.
                    state = RecvState.frameCount == RecvState.frameBuffer.size() ?
                            GvApiResult.SUCCESS : GvApiResult.RECV_DATA_IMPERFECT;
                }
            }
        }

        RecvState.lastResult = state;
        if (state == GvApiResult.SUCCESS)
        {
            ArrayList<byte[]> recvDatas = RecvState.frameBuffer;
            // reset installs new lists instead of clearing the old ones, so recvDatas keeps the
            // frames.
            RecvState.reset();
            for (byte[] bytes : recvDatas)
            {
                Logger.log(Log.INFO, LogBuilder.fromString("frameRecv-data：").append(Utils.binToHex(bytes, 0, bytes.length)).toString());
            }

            // The chain may rewrite the frames in place, as FrameChecker strips headers. A null
            // result publishes no payload, so the sender times out.
            RecvState.lastResult = RecvState.frameHandler.handle(recvDatas);
            if (RecvState.lastResult != null)
            {
                if (recvDatas.size() > 0)
                {
                    Logger.log(LogBuilder.fromString("recv-datas：").append(Utils.binToHex(recvDatas.get(0), 0, recvDatas.get(0).length)).toString());
                    StringBuilder sb = new StringBuilder();
                    for (byte[] ds : recvDatas)
                    {
                        sb.append(Utils.binToHex(ds, 0, ds.length));
                    }
                    // The frames are joined by a hex round trip into one byte array.
                    fullRecord = Utils.hexToBin(sb.toString());
                }
            }
        }
        DataSender.recvPayload = fullRecord;
    }
}
