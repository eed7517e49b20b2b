/*
 * Reassembles incoming BLE packets into frames and, once the expected number of frames has
 * arrived, passes them to the handler in WxRecvState.callback and publishes the joined result in
 * WxDataSender.response. Packet bytes are appended to WxRecvState.frameBuffer until it reaches
 * expectedLength, which the first packet of each frame sets. The first completed frame sets
 * expectedFrames. With ConfigFile.mIsSupportWx the first packet must begin with 0xfe and carry a
 * two-byte length; otherwise each packet must begin with 0x33.
 */
package ble.card;

import android.util.Log;

import com.lannovio.ble.sdk.callback.RecvDataCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;
import ble.FrameRestorer;

import java.util.ArrayList;

public final class WxFrameCallback implements RecvDataCallback {
	@Override
    public final void onRecvData(byte[] recvData) {
		// 只接受有效数据
    	GvApiResult result = GvApiResult.SUCCESS;

        Logger.log(Log.INFO, "GdSendData", "recvData：" + Utils.binToHex(recvData, 0, recvData.length));//打印入口数据

        // 只接受有效数据，前4个字节
    	boolean isInvalidData = false;
        // Only a packet that starts a frame has a minimum size: 6 bytes in the 0xfe format, 4 in
        // the 0x33 format. Continuation packets in the 0xfe format pass with any length.
        if (WxRecvState.frameBuffer.size() == 0 && recvData.length < (ConfigFile.mIsSupportWx ? 6 : 4)) {
        	isInvalidData = true;
        } else if (recvData.length <= 0) {
        	isInvalidData = false;
        } else if (ConfigFile.mIsSupportWx) {
        	// 首包的第一个字节须为0xfe
            byte firstByte = WxRecvState.frameBuffer.size() == 0 ? (byte) 0xfe : 0;
            if (WxRecvState.frameBuffer.size() == 0 && recvData[0] != firstByte) {
            	isInvalidData = true;
            } else {
            	isInvalidData = false;
            }
        } else {
        	// 第一个字节为分包的第一个字节标识，0x33
            if (recvData[0] != (3 << 4) + 3) {
            	isInvalidData = true;
            } else {
            	isInvalidData = false;
            }
        }
        if (isInvalidData) {
            result = GvApiResult.RECV_DATA_INVALID_ERROR;
        } else {
        	// 首包中记录本包期望的总长度
        	if (WxRecvState.frameBuffer.size() == 0) {
        		if (ConfigFile.mIsSupportWx) {
        			// Bytes 2 and 3 give the whole frame's length, big-endian: 0x01 0x04 means 260
        			// bytes to collect over several packets.
        			WxRecvState.expectedLength = 0x0000ff00 & recvData[2] << 8 | 0xff & recvData[3];
        		} else {
        			// Byte 3 is the payload length; adding 4 header bytes and the BCC gives the
        			// frame size, so 0x5F means 100 bytes.
        			WxRecvState.expectedLength = (0xff & recvData[3]) + 5; // 数据长度加4个头byte和bcc
        		}
        	}

            for (byte b : recvData) {
                WxRecvState.frameBuffer.add(b);
            }

            // Until the buffer holds exactly expectedLength bytes the packet is reported as
            // invalid, but its bytes stay buffered for the next packet.
            if (WxRecvState.frameBuffer.size() != WxRecvState.expectedLength) {
                result = GvApiResult.RECV_DATA_INVALID_ERROR;
            } else {
                if (WxRecvState.frames.size() == 0) {
                    byte[] recvDataExpected = Utils.listToArray(WxRecvState.frameBuffer, 0, WxRecvState.frameBuffer.size());
                    if (ConfigFile.mIsSupportWx) {
                        // 命令码10001、10003只有一帧
                        int recvDataKey = 0x0000ff00 & recvDataExpected[4] << 8 | 0xff & recvDataExpected[5];
                        // Bytes 4 and 5, big-endian, form a command key; keys 10001 and 10003 are
                        // taken as single-frame replies.
                        if (recvDataKey == 10001 || recvDataKey == 10003) {
                            WxRecvState.expectedFrames = 1;
                        } else {
                            ArrayList<byte[]> frames = new ArrayList<byte[]>();
                            frames.add(recvDataExpected);
                            // FrameRestorer works on a throwaway list whose restored first frame
                            // supplies byte 2. The frame stored below is rebuilt from frameBuffer,
                            // so it keeps its received form.
                            FrameRestorer.stripHeaders(frames);
                            FrameRestorer.parseResponses(frames);
                            recvDataExpected = frames.get(0);
                            // 去掉首包标志0x80后为剩余包数，加1为总包数
                            WxRecvState.expectedFrames = (0xff & recvDataExpected[2]) - 127;
                        }
                    } else {
                        // With the 0x80 first flag set, byte 2 minus 127 is the total frame count:
                        // 0x82 gives 3.
                        WxRecvState.expectedFrames = (0xff & recvDataExpected[2]) - 127; // 去掉首包标志0x80后为剩余包数，加1为总包数
                    }
                }

                byte[] frame = Utils.listToArray(WxRecvState.frameBuffer, 0, WxRecvState.frameBuffer.size());
                WxRecvState.frames.add(frame);
                // Emptied so the next packet starts a new frame and sets expectedLength again.
                WxRecvState.frameBuffer.clear();

                if (WxRecvState.expectedFrames != WxRecvState.frames.size()) {
                    result = GvApiResult.RECV_DATA_IMPERFECT;
                }
            }

        }
        WxRecvState.lastResult = result;
        byte[] response = null;
        if (result == GvApiResult.SUCCESS) {
            ArrayList<byte[]> frames = WxRecvState.frames;
            // reset swaps in new lists, so the local reference keeps the completed frames while
            // the next reply starts from empty state.
            WxRecvState.reset();

            for (byte[] _data : frames) {
            	Logger.log(Log.INFO, "frameRecv-data：" + Utils.binToHex(_data, 0, _data.length));
    		}

            WxRecvState.lastResult = WxRecvState.callback.handle(frames);
            //返回数据
            if (WxRecvState.lastResult != null) {
            	Logger.log("recv-datas：" + Utils.binToHex(frames.get(0), 0, frames.get(0).length));
            	if (frames.size() > 0) {
            		StringBuilder resp = new StringBuilder();
                    for (byte[] _data : frames) {
                    	resp.append(Utils.binToHex(_data, 0, _data.length));
    				}
                    response = Utils.hexToBin(resp.toString());
            	}
            }
        }
        // Written on every packet, so it stays null until a reply completes; a non-null value is
        // what releases the waiting sender.
        WxDataSender.response = response;
    }
}
