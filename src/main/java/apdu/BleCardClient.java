/*
 * Implements the CardApi operations for a BLE-connected device by turning each call into one or
 * more commands on a shared CommandSender and wrapping the reply in a ServiceStatus. Simple
 * queries send one command byte, check the GvApiResult and hex-encode the first reply. IC-card
 * queries send APDU hex strings and parse the replies into SDK entities. Firmware update is a
 * fixed chain of UID, challenge, authentication, start, packet and commit commands; its progress
 * and outcome reach a main-thread Handler through the shared updateCallback and updateStatus
 * fields. Unexpected exceptions are printed and, except during the update, make the method return
 * null.
 */
package apdu;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ble.service.BleService;
import com.lannovio.ble.sdk.ble.service.BleWorker;
import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.tools.ConfigFile;
import com.lannovio.ble.sdk.utils.Utils;

import sdk.api.CardApi;

import java.util.ArrayList;
import java.util.List;

public final class BleCardClient implements CardApi {
    /**
     * Every method in this class sends through this one CommandSender, using its raw sender and
     * encoder, its plain and debug command paths, its APDU batch paths or its key-pair path.
     */
    public final CommandSender transport = new CommandSender();
    /**
     * Set by updateFirmware before any message is posted, so the handler can call it without a
     * null check; updateFirmware returns early when given a null callback.
     */
    public OnUpdateCallback updateCallback;
    /**
     * Holds the outcome of the current firmware update. The handler reads it only when processing
     * message 1, so each update path assigns it before posting that message.
     */
    public ServiceStatus<Object> updateStatus;

    // UI线程对象
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages are queued to the main looper. If updateFirmware itself runs on the main
            // thread, every callback is delivered only after it returns.
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 carries no data and signals that the update has begun.
                case 0:
                    updateCallback.onStartUpdate();
                    break;
                case 1:
                    // Message 1 reports whatever updateStatus holds at the time the message is
                    // processed.
                    updateCallback.onUpdateResult(updateStatus);
                    break;
                case 2:
                    // Message 2 carries the percentage in obj as an Integer, as built by
                    // Utils.calcPercent in the packet loop.
                    updateCallback.onUpdatePercent((Integer) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    // 请求获取挑战
    @Override
    public ServiceStatus<String> queryStatus() {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 发送获取挑战命令并等待应答
            GvApiResult result = transport.sender.send(new byte[]{(byte) 0xA2}, responses);
            // This path skips sendCommand: the single request byte goes out through the raw
            // sender, and the reply is checked by the encoder, which must find the response tag
            // 0xB2. A send failure skips parsing, so the first failing step decides the returned
            // code.
            if (result == GvApiResult.SUCCESS)
                result = transport.encoder.parseResponse((byte) 0xB2, responses, 3);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), Utils.binToHex(responses.get(0), 0, responses.get(0).length));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception; callers receive null rather than an error status.
        return null;
    }

    // 请求获取版本信息
    @Override
    public ServiceStatus<String> getVersion() {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 获取版本信息
            GvApiResult result = transport.sendCommand((byte) 0xCC, null, responses);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            String version = Utils.binToHex(responses.get(0), 0, responses.get(0).length);

            // The reply bytes go to hex and then back to characters, so the version is returned as
            // text rather than as hex.
            return new ServiceStatus<>(result.getCode(), Utils.hexToStr(version));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 请求获取设备SN号
    @Override
    public ServiceStatus<String> getSn() {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 获取设备SN号
            GvApiResult result = transport.sendDebugCommand((byte) 0xC0, null, responses);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            String sn = Utils.binToHex(responses.get(0), 0, responses.get(0).length);
            // As with the version, the serial number is returned as text decoded from the reply
            // bytes.
            return new ServiceStatus<>(result.getCode(), Utils.hexToStr(sn));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 请求获取设备UID
    @Override
    public  ServiceStatus<String> getObuId() {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 获取设备UID
            GvApiResult result = transport.sendDebugCommand((byte) 0xCD, null, responses);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), Utils.binToHex(responses.get(0), 0, responses.get(0).length));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 请求获取设备状态
    @Override
    public ServiceStatus<String> getActStatus() {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 获取设备状态
            GvApiResult result = transport.sendDebugCommand((byte) 0xE2, null, responses);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), Utils.binToHex(responses.get(0), 0, responses.get(0).length));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 认证指定密钥
    @Override
    public <T> ServiceStatus<T> authenticate(String keyId, String keyVerify) {
        try {
            // 认证指定密钥
            GvApiResult result = transport.sendKeyPair(keyId, keyVerify);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 获取设备信息
    @Override
    public ServiceStatus<DeviceInformation> getDeviceInfo() {
        try {
            // 存储报文内容
            List<byte[]> resList = new ArrayList<>();

            DeviceInformation devInfo = new DeviceInformation();
            // The name and address come from whichever BLE layer ConfigFile selects. If neither
            // layer matches or its device is null, both fields stay unset and the remaining
            // queries still run.
            if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_WORKER && BleWorker.device != null) {
                devInfo.setDevName(BleWorker.device.getName());
                devInfo.setDevAddress(BleWorker.device.getAddress());
            }
            else if (ConfigFile.BLE_IMPL_TYPE == ConfigFile.BLE_SERVICE && BleService.device != null) {
                devInfo.setDevName(BleService.device.getName());
                devInfo.setDevAddress(BleService.device.getAddress());
            }

            // 获取设备硬件标识
            GvApiResult result = transport.sendDebugCommand((byte) 0xC1, null, resList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);
            // 解析应答的报文内容
            String verId = Utils.binToHex(resList.get(0), 0, resList.get(0).length);
            devInfo.setVerId(verId);

            // 清空列表
            resList.clear();

            // 获取设备版本号
            result = transport.sendDebugCommand((byte) 0xCC, null, resList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);
            // 解析应答的报文内容
            String version = Utils.binToHex(resList.get(0), 0, resList.get(0).length);
            devInfo.setVersion(Utils.hexToStr(version));

            // 清空列表
            resList.clear();

            // 获取设备电量
            result = transport.sendDebugCommand((byte) 0xC2, null, resList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);
            // 解析应答的报文内容
            devInfo.setBattery(Utils.binToHex(resList.get(0), 0, resList.get(0).length));

            // 清空列表
            resList.clear();

            // 获取设备SN号
            result = transport.sendDebugCommand((byte) 0xC0, null, resList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            String sn = Utils.binToHex(resList.get(0), 0, resList.get(0).length);
            devInfo.setSn(Utils.hexToStr(sn));

            return new ServiceStatus<>(result.getCode(), devInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 获取卡片信息(IC卡)
    @Override
    public ServiceStatus<CardInformation> getCardInfo() {
        try {
            // 建立APDU命令列表
            String[] apduList = {
                    "00A40000021001", // 选择MF1001目录
                    "00B095002B", // 获取基本信息
                    "805C000204" // 获取卡余额信息
            };

            // 发送APDU命令
            GvApiResult result = transport.sendCommands(apduList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 获取基本信息执行结果
            String resData = apduList[1];

            // 解析基本信息内容
            CardInformation cardInfo = new CardInformation();
            cardInfo.parseFromString(resData);

            // 获取当前卡片余额
            long cardBalance = Utils.bigBytesToLong(Utils.hexToBin(apduList[2]));
            cardInfo.setBalance(cardBalance);

            return new ServiceStatus<>(result.getCode(), cardInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 获取系统信息(IC卡)
    @Override
    public ServiceStatus<SystemInformation> getSystemInfo() {
        try {
            // 建立APDU命令列表
            String[] apduList = {
                    "00A40000023F00", // 选择MF目录
                    "00B081001B", // 获取系统信息
            };

            // 建立批量命令
            GvApiResult result = transport.sendLoggedCommands(apduList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 获取系统信息执行结果
            String resData = apduList[1];

            // 解析系统信息内容
            SystemInformation sysInfo = new SystemInformation();
            sysInfo.parseFromString(resData);

            return new ServiceStatus<>(result.getCode(), sysInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 获取持卡人信息(IC卡)
    @Override
    public ServiceStatus<CardOwner> getCardOwner() {
        try {
            // 建立APDU命令列表
            String[] apduList = {
                    "00A40000023F00", // 选择MF目录
                    "00B0960037" // 获取持卡人信息
            };

            // 发送APDU命令
            GvApiResult result = transport.sendCommands(apduList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 获取持卡人信息执行结果
            String resData = apduList[1];

            // 解析持卡人信息内容
            CardOwner cardOwner = new CardOwner();
            // The cardholder data is taken from slot 1 of the APDU array after the batch has been
            // sent.
            cardOwner.parseFromString(resData);

            return new ServiceStatus<>(result.getCode(), cardOwner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 获取卡片交易记录(IC卡)
    @Override
    public ServiceStatus<List<CardTransactionRecord>> getTransactionRecords(String pin, int count) {
        try {
            // 建立APDU命令列表
            String[] apduList = {
                    "00A40000021001", // 选择MF1001目录
                    "002000000" + pin.length() / 2 + pin // 验证AC密码
            };

            // 进行批量命令
            GvApiResult result = transport.sendCommands(apduList);
            // A failed directory select or PIN check stops the method before any record is read.
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 存储卡片交易记录
            List<CardTransactionRecord> records = new ArrayList<>();

            // 读取卡片交易记录
            int index = 0;
            boolean valid;
            do {
                // 发送单条APDU命令
                String[] command = new String[1];
                // The index is incremented before use, so the first read uses record 1. Only the
                // first byte of Utils.intToBytes goes into the record-number field.
                byte[] bufferIndex = Utils.intToBytes(++index);

                // 读取单条交易记录
                command[0] = "00B2" + Utils.binToHex(bufferIndex, 0, 1) + "C400";
                // Each record is read in its own single-command batch, and its reply is parsed
                // from that same slot.
                result = transport.sendCommands(command);
                if (result != GvApiResult.SUCCESS)
                    return new ServiceStatus<>(result);

                // 解析单条卡片交易记录
                CardTransactionRecord record = new CardTransactionRecord();
                // The record is added only when parsing succeeds. An unparsable reply ends the
                // loop without aborting, and the records gathered so far are returned.
                if (valid = record.parseFromString(command[0]))
                    records.add(record);
            } while (valid && count > 0 && index < count);
            return new ServiceStatus<>(result.getCode(), records);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 传送APDU命令
    @Override
    public ServiceStatus<String[]> transmitApdus(String[] apduList) {
        try {
            // 进行批量命令
            GvApiResult result = transport.sendCommands(apduList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result.getCode(), result.getMsg(), apduList);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), apduList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 传送多个APDU命令
    @Override
    public ServiceStatus<String[]> transmitApduBatch(String[] apduList) {
        try {
            // 进行批量命令
            GvApiResult result = transport.sendLoggedCommands(apduList);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result.getCode(), result.getMsg(), apduList);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), apduList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 检查锁定状态
    @Override
    public <T> ServiceStatus<T> disconnectDevice() {
        try {
            // 开启事务进行检查锁定状态
            GvApiResult result = transport.sendCommand((byte) 0xC3, null, new ArrayList<>());
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 获取命令执行结果
            return new ServiceStatus<>(result.getCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 更新设备固件版本
    @Override
    public void updateFirmware(byte[] code, final OnUpdateCallback callback) {
        // With no callback the update cannot report anything, so it does not start and no command
        // is sent.
        if (callback == null)
            return;

        updateCallback = callback;
        try {
            // 首先回调启动更新的消息
            uiHandler.sendEmptyMessage(0);

            // 获取设备UID
            List<byte[]> resList = new ArrayList<>();
            // The device UID is fetched first because it goes into both the start command and the
            // header of every data packet.
            GvApiResult result = transport.sendDebugCommand((byte) 0xCD, null, resList);
            // Each failure below follows the same pattern: store the status, post message 1,
            // return. The callback therefore gets exactly one result per run.
            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                uiHandler.sendEmptyMessage(1);
                return;
            }

            // 解析应答的报文内容
            String devId = Utils.binToHex(resList.get(0), 0, resList.get(0).length);
            resList.clear();

            // 获取目标设备挑战
            result = transport.sendCommand((byte) 0xC3, null, resList);
            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                uiHandler.sendEmptyMessage(1);
                return;
            }
            // The challenge arrives as the first reply to 0xC3 and is kept as hex only long enough
            // to be turned back into bytes.
            String challenge = Utils.binToHex(resList.get(0), 0, resList.get(0).length);
            resList.clear();

            // 挑战与固定密钥逐字节异或
            byte[] challengeBytes = Utils.hexToBin(challenge);
            byte[] xorKey = Utils.hexToBin("67656E7669637430");
            byte[] challengeResponse = new byte[challengeBytes.length];
            // Each challenge byte is XORed with the key byte at the same position. The loop runs
            // for the challenge's length, so a challenge longer than the key throws, and the catch
            // block reports UPDATE_OTHER_ERROR.
            for (int i = 0; i < challengeBytes.length; i++) {
                challengeResponse[i] = (byte) (challengeBytes[i] ^ xorKey[i]);
            }

            // 发送对方挑战确认
            result = transport.sendCommand((byte) 0xC4,
                    Utils.hexToBin(Utils.binToHex(challengeResponse, 0, challengeResponse.length)), resList);
            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                uiHandler.sendEmptyMessage(1);
                return;
            }
            // A first reply byte of zero means the device accepted the challenge response; any
            // other value is reported as an authentication error.
            if (resList.get(0)[0] != 0x0) {
                updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_ENCRYPT_AUTH_ERROR);
                uiHandler.sendEmptyMessage(1);
                return;
            }
            resList.clear();

            // 明文信息包括一个字节的升级类型、设备UID和四个字节的文件长度
            byte[] fileLength = Utils.bigIntToBytes(code.length, 4);
            String fileLengthHex = Utils.binToHex(fileLength, 0, fileLength.length);

            // 通知设备开始升级
            result = transport.sendCommand((byte) 0xC0, Utils.hexToBin(String.format("%02X%s%s", (byte) 0x01, devId, fileLengthHex)), resList);
            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                uiHandler.sendEmptyMessage(1);
                return;
            }

            // 获取升级执行结果
            if (resList.get(0)[0] != 0) {
                switch (resList.get(0)[0]) {
                    case 1:
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_TARGET_MISMATCH);
                        break;
                    case 2:
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_LARGE);
                        break;
                    case 3:
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_SMALL);
                        break;
                    default:
                        updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_OTHER_ERROR);
                        break;
                }
                uiHandler.sendEmptyMessage(1);
                return;

            }
            resList.clear();

            // 判断升级包需要具体升级分割大小和数量
            int maxPacketSize = 480;
            // Packet count example: 1000 bytes gives 2 full packets with a remainder of 40, so
            // there are 3 packets and the last holds 40 bytes. Exactly 960 bytes gives 2 packets,
            // and lastSize stays 480.
            int packetCount = code.length / maxPacketSize;
            int lastSize = maxPacketSize;
            if (code.length % maxPacketSize != 0) {
                packetCount++;
                // 如余数不为0分配多一个包
                lastSize = code.length % maxPacketSize;
            }

            // 逐包发送升级数据
            int position = 0;
            // An empty image gives zero packets, so the loop is skipped and the method goes
            // straight to the commit command.
            for (int index = 0; index < packetCount; index++) {
                // 计算需要分配大的内存
                int packetSize = (index == packetCount - 1) ? lastSize : maxPacketSize;

                // 组包 = 设备ID(4) + 分包索引(2) + 数据内容(packetSize)
                byte[] devPacketIdBytes = Utils.hexToBin(devId);
                byte[] packetIndexBytes = Utils.bigIntToBytes(index, 2);
                byte[] packetCodeBytes = new byte[packetSize + 6];
                // The header takes exactly the first four UID bytes, followed by a two-byte packet
                // index. A UID shorter than four bytes makes arraycopy throw, which ends in
                // UPDATE_OTHER_ERROR.
                System.arraycopy(devPacketIdBytes, 0, packetCodeBytes, 0, 4);
                System.arraycopy(packetIndexBytes, 0, packetCodeBytes, 4, 2);
                System.arraycopy(code, position, packetCodeBytes, 6, packetSize);
                // position tracks how many image bytes have been sent. It is the offset of the
                // next packet's data and also the numerator of the progress percentage.
                position += packetSize;

                // 发送当前数据内容
                if ((result = transport.sendCommand((byte) 0xC1, packetCodeBytes, resList)) != GvApiResult.SUCCESS) {
                    updateStatus = new ServiceStatus<>(result);
                    uiHandler.sendEmptyMessage(1);
                    return;
                }

                // 获取传送结果
                if (resList.get(0)[0] != 0) {
                    switch (resList.get(0)[0]) {
                        case 1:
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_TARGET_MISMATCH);
                            break;
                        case 2:
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_LARGE);
                            break;
                        case 3:
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_FILE_TOO_SMALL);
                            break;
                        default:
                            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_OTHER_ERROR);
                            break;
                    }
                    uiHandler.sendEmptyMessage(1);
                    return;

                }
                resList.clear();

                // 更新升级百分比
                Message msg = new Message();
                msg.what = 2;
                // Progress is reported after each accepted packet. For the 1000-byte example,
                // position runs 480, 960, 1000, with the final report at full progress.
                msg.obj = Utils.calcPercent(position, code.length);
                uiHandler.sendMessage(msg);
            }

            // 开启事务通知设备执行升级
            result = transport.sendCommand((byte) 0xC2, null, resList);
            if (result != GvApiResult.SUCCESS) {
                updateStatus = new ServiceStatus<>(result);
                uiHandler.sendEmptyMessage(1);
                return;
            }

            // 获取升级执行结果
            if (resList.get(0)[0] != 0) {
                updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_ERROR);
                uiHandler.sendEmptyMessage(1);
                return;
            }

            // 解析应答的报文内容
            updateStatus = new ServiceStatus<>(result.getCode());
            uiHandler.sendEmptyMessage(1);
        } catch (Exception ex) {
            ex.printStackTrace();
            // 异常同样回调升级结果
            updateStatus = new ServiceStatus<>(GvApiResult.UPDATE_OTHER_ERROR);
            uiHandler.sendEmptyMessage(1);
        }
    }

    // 获取硬件ID号
    @Override
    public ServiceStatus<String> cardReset() {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 发送获取硬件ID命令并等待应答
            GvApiResult result = transport.sender.send(new byte[]{(byte) 0xA9}, responses);
            if (result == GvApiResult.SUCCESS)
                result = transport.encoder.parseResponse((byte) 0xB9, responses, 3);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result.getCode(), result.getMsg(), null);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), Utils.binToHex(responses.get(0), 0, responses.get(0).length));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 发送指定命令
    public ServiceStatus<String> sendCommand(byte type, String data) {
        try {
            // 存储回复的原始报文内容
            List<byte[]> responses = new ArrayList<>();

            // 发送指定命令
            GvApiResult result = transport.sendDebugCommand(type, data, responses);
            if (result != GvApiResult.SUCCESS)
                return new ServiceStatus<>(result);

            // 解析应答的报文内容
            return new ServiceStatus<>(result.getCode(), Utils.binToHex(responses.get(0), 0, responses.get(0).length));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
