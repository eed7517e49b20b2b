/*
 * Splits an outgoing command into frames of up to 95 payload bytes, sends each down the chain,
 * then blocks until a reassembled reply arrives or five seconds pass. The reply comes from
 * WxFrameCallback, which the constructor registers as the BLE receive callback. The two sides
 * share only the static response field and WxRecvState.lastResult, so overlapping exchanges would
 * see each other's data.
 */
package ble.card;

import android.util.Log;

import ble.send.ChainedSender;
import ble.send.SendHandler;
import ble.service.BleService;
import apdu.ApduDataUtil;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

public final class WxDataSender extends ChainedSender {
    public WxFrameCallback callback = new WxFrameCallback();

    public WxDataSender(SendHandler handler) {
        super(handler);
        Logger.log("GdSendData");


        if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
            BleWorker.setRecvDataCallback(this.callback);
        } else {
            BleService.setRecvDataCallback(this.callback);
        }
    }

    /**
     * Advanced once per send call and stamped on every frame of that command, cycling 1 to 15 then
     * 0.
     */
    public static int frameSeq = 0; // frame计数

    /**
     * Set on the callback thread once a full reply has been handled; volatile so the polling loop
     * below sees the write.
     */
    public static volatile byte[] response;

    @Override
    public final GvApiResult send(byte[] data, List<byte[]> responses) {
        // Cleared first so a reply left from an earlier exchange is not taken as this one's.
        response = null;

        //将每条数据交由BLE发送数据回调处理
        if (++frameSeq > 15)
            frameSeq = 0;

        //分frame:95 length
        byte[] btSendFrameData = null;
        int restlen = 0;

        int index = 0;            //发送index
        int totalFrame = 0;        //总frame个数
        int frame = 1;        //发送framenum,从frame1开始 到 总frame个数 结束

        restlen = data.length;    //初始为发送总长度 每包数据开始前改变
        // Ceiling of length over 95: 200 bytes give 3 frames carrying 95, 95 and 10 bytes.
        totalFrame = data.length / 95;

        if (data.length % 95 != 0)                    //有余 需要整包+余包
            totalFrame += 1;

        do {
            // The layout is head 0x33, sequence, frame-count byte, payload length, payload, then a
            // BCC over all earlier bytes. An empty array still sends one five-byte frame.
            btSendFrameData = new byte[(restlen > 95 ? 95 : restlen) + 5];                                    //包大小 4个头byte+n个数据+bcc 的byte
            System.arraycopy(data, index, btSendFrameData, 4, restlen > 95 ? 95 : restlen);    //复制本帧最大95数据

            btSendFrameData[0] = (byte) ((3 << 4) + 3);        // 0011 0011 帧头
            btSendFrameData[1] = (byte) frameSeq;                            // 每个frame的sequence
            if (frame == 1) {
                // Byte 2 is the number of frames still to come, in 7 bits, with 0x80 added on the
                // first frame: 3 frames give 0x82, 0x01, 0x00.
                btSendFrameData[2] = (byte) ((totalFrame - frame) & 0x7f | 0x80); // 1000 0000 首包标志 |  0000 0000 剩余包数 0~127
            } else {
                btSendFrameData[2] = (byte) ((totalFrame - frame) & 0x7f);
            }
            btSendFrameData[3] = (byte) ((restlen > 95 ? 95 : restlen) & 0xff);            //本帧数据长度（单位字节）
            btSendFrameData[btSendFrameData.length - 1] = ApduDataUtil.checksum(btSendFrameData, btSendFrameData.length - 1);//BCC校验  开始算起 Byte数减一

            frame++;
            index += (restlen > 95 ? 95 : restlen);
            restlen -= (restlen > 95 ? 95 : restlen);
            Log.i("GdSendData", "sendData->" + Utils.binToHex(btSendFrameData, 0, btSendFrameData.length));

            //调用BLE发送数据
            GvApiResult flag = next.send(btSendFrameData, responses);
            if (flag != GvApiResult.SUCCESS) {
                return flag;
            }
        } while (restlen > 0);

        //等待接收数据期间，最大允许时长
        int MAX_RECVDATA_PROCESS_TIME = 5 * 1000;
        //开始接收时间
        long startTime = System.currentTimeMillis();
        boolean isReceived = false; // mRecvDataCallback 回调是否成功接收到
        byte[] received;
        while (true) {
            if ((received = response) != null) {
                Logger.log("mRecvData not null");
                isReceived = true;
                break;
            }
            Utils.delayms(5);
            //超过最大允许时长则退出流程
            if (System.currentTimeMillis() - startTime > MAX_RECVDATA_PROCESS_TIME) {
                break;
            }
        }
        // A callback that only saw invalid or partial packets leaves response null, so those cases
        // also end here.
        if (!isReceived) {
            return GvApiResult.RECV_DATA_TIMEOUT;
        }

        Logger.log(Log.INFO, "GdSendData", "接收数据：" + Utils.binToHex(received, 0, received.length));
        responses.add(received);
        // The callback stores the handler's result in lastResult before publishing response, so
        // this is the outcome for the reply just read.
        return WxRecvState.lastResult;
    }
}
