/*
 * Reads the command id and sequence from the first received packet into a static header that the
 * send side also uses, then answers the handshake. An auth request (10001) clears the initialized
 * flag and gets an OK auth response. An init request (10003) gets an OK init response only once;
 * if that send fails, a delayed RetryTask reports the failure. Command 10002 goes down the chain
 * only while connected, and other ids are dropped.
 */
package ble.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Logger;

import ble.BleSender;
import ble.FrameRestorer;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import protocol.CmdHeader;
import ble.service.BleService;

import java.util.List;

public final class CommandHandler extends ChainedHandler {
    /**
     * Shared mutable header: handle fills it from each incoming packet and sets nCmdId to the
     * response id before writeHeader, and ProtoWrapHandler also rewrites it, so the last writer
     * wins.
     */
    public static CmdHeader header = new CmdHeader();
    //服务是否初始化
    public static boolean initialized = false;
    //初始化失败上报共用的主线程Handler，保证成功时能取消之前的延时任务
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The last failure report scheduled on MAIN_HANDLER; a later successful init response removes
     * it so the failure state is not posted after success.
     */
    public RetryTask retryTask;

    public CommandHandler(PacketHandler next) {
        super(next);
    }

    @Override
    public final GvApiResult handle(List<byte[]> datas) {
        // Null or empty input yields null rather than a GvApiResult.
        if (datas == null || datas.isEmpty()) {
            return null;
        }
        byte[] packet = datas.get(0);
        // Eight bytes are needed because the id sits at bytes 4-5 and the sequence at bytes 6-7.
        if (packet == null || packet.length < 8) {
            Logger.log(Log.ERROR, "数据包长度不足，无效数据");
            return null;
        }
        // Big-endian 16-bit read where the masks undo sign extension: bytes 0x27,0x11 give 0x2700
        // | 0x11 = 10001, and 0x90 at byte 4 still yields 0x9000 rather than a negative number.
        header.nCmdId = ((packet[4] << 8) & 0xff00 | packet[5] & 0xff);
        header.nSeq = ((packet[6] << 8) & 0xff00 | packet[7] & 0xff);
        Logger.log(Log.INFO, "mHead.nCmdId：" + header.nCmdId);
        // The header fields are taken before this call; the datas.get(0) reads in the cases below
        // see the list after it has run.
        FrameRestorer.stripHeaders(datas);
        //1、控制命令
        switch (header.nCmdId) {
            case 10001: {
                //收到认证请求，重置初始化状态
                initialized = false;
                Logger.log(Log.INFO, "WxRecvData", "REQ_AUTH");
                byte[] data = datas.get(0);
                // The shared header is switched to the response id before writeHeader runs below.
                header.nCmdId = 20001;

                try {
                    // The parsed request is not kept; a parse failure is only printed and the OK
                    // response is still sent.
                    BleProbuf.AuthRequest.parseFrom(data);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                //构造响应协议包
                BleProbuf.AuthResponse.Builder rspAuth = BleProbuf.AuthResponse.newBuilder();
                {
                    BleProbuf.BaseResponse.Builder rspBaseInfo = BleProbuf.BaseResponse.newBuilder();
                    rspBaseInfo.setErrCode(0);
                    rspBaseInfo.setErrMsg("OK");

                    ByteString aesEcb128Sign = ByteString.copyFrom("".getBytes());
                    rspAuth.setAesSign(aesEcb128Sign);
                    rspAuth.setBaseResponse(rspBaseInfo);
                }
                byte[] sign_data = rspAuth.build().toByteArray();
                // The payload goes after an 8-byte gap, and that gap is what
                // FrameRestorer.writeHeader is given to fill.
                byte[] temp = new byte[sign_data.length + 8];
                System.arraycopy(sign_data, 0, temp, 8, sign_data.length);
                FrameRestorer.writeHeader(temp);
                BleSender.sendData(temp);
            }
            break;
            case 10002:
                if ((ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.connectState == 0)
                        || (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.connectStatus == 0)) {
                    // Only command 10002 reaches the rest of the chain, and only while the active
                    // implementation reports connect state 0, the state posted after a successful
                    // init response; the next handler's result is returned as is.
                    return next.handle(datas);
                }
                Logger.log(Log.ERROR, "未微信认证，无效数据");
                break;
            case 10003: {
                Logger.log(Log.INFO, "WxRecvData", "REQ_INIT");
                byte[] data = datas.get(0);
                if (initialized) {
                    //已经初始化，不处理，
                    break;
                }
                //初始化服务的超时定时器
                Handler handler = MAIN_HANDLER;
                header.nCmdId = 20003;
                try {
                    BleProbuf.InitRequest.parseFrom(data);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                //创建响应初始化包
                BleProbuf.InitResponse.Builder rspInit = BleProbuf.InitResponse.newBuilder();
                {
                    BleProbuf.BaseResponse.Builder rspBaseInfo = BleProbuf.BaseResponse.newBuilder();
                    rspBaseInfo.setErrCode(0);
                    rspBaseInfo.setErrMsg("OK");

                    rspInit.setBaseResponse(rspBaseInfo);
                    rspInit.setIdHigh(0);
                    rspInit.setIdLow(0);
                    rspInit.setAnswer(0);
                }
                byte[] initFinish = rspInit.build().toByteArray();
                byte[] temp = new byte[initFinish.length + 8];
                System.arraycopy(initFinish, 0, temp, 8, initFinish.length);
                FrameRestorer.writeHeader(temp);
                GvApiResult result = BleSender.sendData(temp);
                // Success cancels any pending RetryTask and marks the service initialized, so
                // repeated 10003 requests are ignored until the next 10001; it then posts state 0.
                if (result == GvApiResult.SUCCESS) {
                    //init_finish_cmd发送成功
                    Logger.log(Log.INFO, "WxRecvData", "sendWxInit success");
                    handler.removeCallbacks(retryTask);
                    initialized = true;
                    if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
                        BleWorker.postState(0);
                    } else {
                        BleService.postConnectState(0);
                    }
                } else {
                    //init_finish_cmd发送失败
                    Logger.log(Log.INFO, "WxRecvData", "sendWxInit fail");
                    // On failure the result is reported 2000 ms later on the main looper, unless a
                    // later success cancels it first.
                    retryTask = new RetryTask(result);
                    handler.postDelayed(retryTask, 2000L);
                }
            }
            break;
            default:
                break;
        }
        // Every case except the forwarded 10002 returns null.
        return null;
    }

    //初始化响应发送失败后，延时上报失败状态
    public static final class RetryTask implements Runnable {
        public final GvApiResult result;

        public RetryTask(GvApiResult result) {
            this.result = result;
        }

        @Override
        public final void run() {
            // Sets initialized even though init failed, so later 10003 requests are ignored until
            // a 10001 resets the flag; the send result is stored before state 5 is posted.
            initialized = true;
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER) {
                BleWorker.lastResult = result;
                BleWorker.postState(5);
            } else {
                BleService.lastResult = result;
                BleService.postConnectState(5);
            }
        }
    }
}
