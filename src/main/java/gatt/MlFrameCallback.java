/*
 * Collects incoming packets, each a whole frame, into MlRecvState.frameBuffer until the count
 * announced by the first one is reached. It then runs the handler in MlRecvState.callback and
 * publishes the joined result in MlDataSender.response.
 */
package gatt;

import android.util.Log;

import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.ArrayList;

public final class MlFrameCallback implements RecvDataCallback {
	@Override
    public final void onRecvData(byte[] recvData) {
		// 只接受有效数据
    	GvApiResult result = GvApiResult.SUCCESS;

        Logger.log(Log.INFO, "MlSendData", "recvData：" + Utils.binToHex(recvData, 0, recvData.length));//打印入口数据

        // 只接受有效数据，前4个字节
    	boolean isInvalidData = false;
        // 第一个字节为分包的第一个字节标识，0x33
        if (recvData.length < 4 || recvData[0] != (3 << 4) + 3) {
        	isInvalidData = true;
        }
        // Every packet needs the 4 header bytes and a 0x33 first byte; a packet that fails is not
        // buffered.
        if (isInvalidData) {
            result = GvApiResult.RECV_DATA_INVALID_ERROR;
        } else {
        	// 首包第三个字节去掉首包标志0x80后为剩余包数，加1为总包数
            if (MlRecvState.frameBuffer.size() == 0) {
                // Only the first buffered packet sets the count: a byte 2 of 0x81 gives 2 frames.
                MlRecvState.expectedFrames = (0xff & recvData[2]) - 127;
            }

            // Byte 3 must equal the payload length, which is the packet length minus 4 header
            // bytes and the BCC.
            if ((0xff & recvData[3]) != (recvData.length - 5)) {
                result = GvApiResult.RECV_DATA_LEN_ERROR;
            } else {
                MlRecvState.frameBuffer.add(recvData);

                if (MlRecvState.expectedFrames != MlRecvState.frameBuffer.size()) {
                    result = GvApiResult.RECV_DATA_IMPERFECT;
                }
            }

        }
        MlRecvState.lastResult = result;

        byte[] response = null; // mRecvData压缩帧处理后结果
        if (result == GvApiResult.SUCCESS) {
            ArrayList<byte[]> frames = MlRecvState.frameBuffer;
            // reset swaps in a new list, so the local reference keeps this reply's frames.
            MlRecvState.reset();

            for (byte[] _data : frames) {
            	Logger.log("MlRecvDataManager", "frameRecv-data：" + Utils.binToHex(_data, 0, _data.length));
    		}

            // With MlFrameDecoder installed, each frame is replaced in place by its payload, so
            // the join below yields payload bytes only.
            MlRecvState.lastResult = MlRecvState.callback.handle(frames);

            //返回数据
            if (MlRecvState.lastResult != null) {
            	Logger.log("MlRecvDataManager", "recv-datas：" + Utils.binToHex(frames.get(0), 0, frames.get(0).length));
            	if (frames.size() > 0) {
            		StringBuilder resp = new StringBuilder();
                    for (byte[] _data : frames) {
                    	resp.append(Utils.binToHex(_data, 0, _data.length));
    				}
                    response = Utils.hexToBin(resp.toString());
            	}
            }
        }
        MlDataSender.response = response;
    }
}
