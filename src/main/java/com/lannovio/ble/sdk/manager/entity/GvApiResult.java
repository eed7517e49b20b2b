/*
 * Defines the result codes the BLE device API reports, each constant pairing a numeric code with a
 * readable message that, for most entries, starts with that code in hex. The codes fall into
 * bands: connection setup at 0x0001 to 0x000B, command exchange at 0x1001 to 0x100F, firmware
 * upgrade at 0x2001 to 0x2009, and one-byte device statuses from 0x80 to 0xFF, plus 0x2000 for a
 * bad COS response status. The static integer lookup turns a raw code back into its constant and
 * returns ERROR for anything it does not list.
 */
package com.lannovio.ble.sdk.manager.entity;

/**
 * 设备API方法调用结果
 */
public enum GvApiResult {
    /**
     * SUCCESS is the only zero code. ERROR uses -1, which lies outside every band, and is what the
     * integer lookup returns for any code it does not recognise, including -1 itself.
     */
    SUCCESS(0x0, "成功"),
    ERROR(-1, "其他错误"),
    /**
     * These connection-stage codes cover adapter availability, GATT connection, service and
     * characteristic lookup, descriptor setup, and connect or disconnect timeouts.
     */
    ADAPTER_INVALID(0x0001, "0x0001,设备不支持BLE或未打开手机蓝牙"),
    CONNECT_GATT_ERROR(0x0002, "0x0002,连接GATT服务失败"),
    DISCOVER_SERVICES_ERROR(0x0003, "0x0003,搜索蓝牙服务失败"),
    NOT_FIND_SERVICE(0x0004, "0x0004,找不到对应的服务"),
    NOT_FIND_WRITE_CHARACTERISTIC(0x0005, "0x0005,找不到对应的写特征值"),
    NOT_FIND_READ_CHARACTERISTIC(0x0006, "0x0006,找不到对应的读特征值"),
    WRITE_DESCRIPTOR_ERROR(0x0007, "0x0007,写入特征失败"),
    START_DESCRIPTOR_NOTIFY_ERROR(0x0008, "0x0008,启动特征通知失败"),
    CONNECT_TIMEOUT(0x0009, "0x0009,连接超时"),
    DISCONNECT_TIMEOUT(0x000A, "0x000A,断开连接超时"),
    GATT_IS_NULL(0x000B, "0x000B,GATT对象为null"),

    //设备发送指令返回值
    DATA_PARAM_INVALID(0x1001, "0x1001,参数无效"),
    SEND_DATA_BUSY(0x1002, "0x1002,指令执行频繁"),
    SEND_DATA_INVALID(0x1003, "0x1003,数据无效"),
    BLE_NOT_CONNECTED(0x1004, "0x1004,蓝牙未连接"),
    WRITE_DATA_ERROR(0x1005, "0x1005,写数据异常"),
    RECV_ACK_TIMEOUT(0x1006, "0x1006,接收ack超时"),
    RECV_DATA_IMPERFECT(0x1007, "0x1007,接收数据不完整"),
    RECV_DATA_TIMEOUT(0x1008, "0x1008,接收数据超时"),
    HEAD_FRAME_ERROR(0x1009, "0x1009,协议数据帧头错误"),
    RECV_DATA_LEN_ERROR(0x100A, "0x100A,接收数据长度错误"),
    DATA_BCC_VERIFY_ERROR(0x100B, "0x100B,数据bcc校验失败"),
    RECV_CMD_TYPE_ERROR(0x100C, "0x100C,接收数据指令类型错误"),
    TLV_DATA_PARSE_ERROR(0x100D, "0x100D,tlv格式数据解析错误"),
    RECV_DATA_INVALID_ERROR(0x100E, "0x100E,接收数据不合法"),
    SUBPACKAGE_DATA_INCOMPLETE_ERROR(0x100F, "0x100F,分包数据不完整"),

    //设备升级
    UPDATE_ENCRYPT_AUTH_ERROR(0x2001, "0x2001,升级加密认证不通过"),
    UPDATE_TARGET_MISMATCH(0x2002, "0x2002,升级目标不匹配"),
    UPDATE_FILE_TOO_LARGE(0x2003, "0x2003,升级文件过大"),
    UPDATE_FILE_TOO_SMALL(0x2004, "0x2004,升级文件过小"),
    UPDATE_CHECK_ERROR(0x2005, "0x2005,校验错误"),
    UPDATE_SUBPACKAGE_ERROR(0x2006, "0x2006,分包错误"),
    UPDATE_UNABLE_UPGRADE_ERROR(0x2007, "0x2007,无法升级"),
    UPDATE_OTHER_ERROR(0x2008, "0x2008,其他错误"),
    UPDATE_ERROR(0x2009, "0x2009,升级失败"),
    
    //设备协议返回的错误码
    COS_EXECUTION_TIMEOUT(0x80, "0x80,COS操作超时"),
    COS_NOT_SUPPORT_PROTOCOL(0x83, "0x83,COS操作返回不支持的协议"),
    COS_CACHE_OVERFLOW(0x84, "0x84,COS操作返回缓存溢出"),
    TLV_TAG_CMD_ERROR(0x8A, "0x8A,TLV tag cmd错误"),
    TLV_LEN_PARSE_ERROR(0x8B, "0x8B,TLV len解析错误"),
    TLV_LEN_OVERSTEP(0x8C, "0x8C,TLV len大于实际长度"),
    TLV_LEN_SMALLER(0x8D, "0x8D,TLV len小于实际长度"),
    TPDU_TAG_DISCONTINUOUS(0x8E, "0x8E,TPDU tag不连续"),
    COMMUNICATION_SEQUENTIAL_ERROR(0x91, "0x91,通信错时"),
    DATA_SUBCONTRACT_ERROR(0x93, "0x93,数据分包错误"),
    CARD_TYPE_ERROR(0xA0, "0xA0,卡类型错误"),
    OTHER_ERROR(0xA1, "0xA1,其他错误/操作条件不满足/未通过认证"),
    EXECUTION_ERROR(0xCF, "0xCF,执行失败"),
    COMPARISON_ERROR(0xE1, "0xE1,比较错误(验签未通过)"),
    CHANNEL_INSTRUCTION_NOT_SUPPORT(0xE2, "0xE2,通道指令不支持"),
    CHANNEL_SUB_INSTRUCTION_NOT_SUPPORT(0xE3, "0xE3,通道子指令不支持"),
    NOT_SUPPORT_MODULE(0xE4, "0xE4,DataType不支持/不支持密文/不支持该模块"),
    READ_CARD_ERROR(0xE5, "0xE5,无法读取卡片/PICC复位失败"),
    READ_ESAM_ERROR(0xE6, "0xE6,无法读取ESAM/ESAM复位失败"),
    CHANNEL_INSTRUCTION_EXECUTION_ERROR(0xE7, "0xE7,通道指令执行失败"),
    CHANNEL_SUB_INSTRUCTION_EXECUTION_ERROR(0xE8, "0xE8,通道子指令执行失败"),
    COS_LEN_OVERSTEP(0xE9, "0xE9,COS指令长度过大(超过384)"),
    CMD_LEN_OVERSTEP(0xEA, "0xEA,指令长度不匹配，小于指令数据长度"),
    CMD_LEN_SMALLER(0xEB, "0xEB,指令长度不匹配，大于指令数据长度"),
    VERIFY_ERROR(0xEC, "0xEC,验证错误"),
    RECV_DIGIT_ERROR(0xF0, "0xF0,收到的位数错误"),
    RECV_BYTE_ERROR(0xF5, "0xF5,收到的字节错误"),
    BCC_ERROR(0xF6, "0xF6,BCC错误"),
    CRC_ERROR(0xF7, "0xF7,CRC错误"),
    RECEIVE_FIFO_OVERFLOW_ERROR(0xF8, "0xF8,接收数据FIFO溢出错误"),
    RESPONSE_FIFO_OVERFLOW_ERROR(0xF9, "0xF9,应答数据FIFO溢出错误"),
    PARITY_CHECK_ERROR(0xFA, "0xFA,奇偶校验错误"),
    BIT_CONFLICT_ERROR(0xFB, "0xFB,位冲突错误"),
    NO_RESPONSE_ERROR(0xFC, "0xFC,无应答错误"),
    ACCESS_TIMEOUT(0xFD, "0xFD,访问超时"),
    DATA_LEN_ERROR(0xFF, "0xFF,数据长度错误"),
    /**
     * This constant is declared last but has the value 0x2000. That is above the one-byte range of
     * the statuses before it, and one below UPDATE_ENCRYPT_AUTH_ERROR.
     */
    COS_RSP_SW_ERROR(0x2000, "0x2000,COS回应包状态错误");

    /**
     * Both fields are non-final and belong to enum constants, which are single shared instances,
     * so a value stored through a setter is seen by every holder of that constant.
     */
    private int code;
    private String msg;

    GvApiResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Maps a raw integer to a constant by switching on literal values. It overloads the enum's
     * built-in valueOf(String), which looks up by constant name. Every constant except ERROR has
     * exactly one case, so for unchanged codes valueOf(c.getCode()) returns c. The cases are
     * literals rather than the code field, so a code changed through setCode is not seen here.
     */
    public static GvApiResult valueOf(int code) {
        switch (code) {
            case 0:
                return SUCCESS;
            // Codes 1 to 11 are the connection-stage values written as 0x0001 to 0x000B above;
            // decimal and hex literals here denote the same numbers.
            case 1:
                return ADAPTER_INVALID;
            case 2:
                return CONNECT_GATT_ERROR;
            case 3:
                return DISCOVER_SERVICES_ERROR;
            case 4:
                return NOT_FIND_SERVICE;
            case 5:
                return NOT_FIND_WRITE_CHARACTERISTIC;
            case 6:
                return NOT_FIND_READ_CHARACTERISTIC;
            case 7:
                return WRITE_DESCRIPTOR_ERROR;
            case 8:
                return START_DESCRIPTOR_NOTIFY_ERROR;
            case 9:
                return CONNECT_TIMEOUT;
            case 10:
                return DISCONNECT_TIMEOUT;
            case 11:
                return GATT_IS_NULL;
            case 0x1001:
                return DATA_PARAM_INVALID;
            case 0x1002:
                return SEND_DATA_BUSY;
            case 0x1003:
                return SEND_DATA_INVALID;
            case 0x1004:
                return BLE_NOT_CONNECTED;
            case 0x1005:
                return WRITE_DATA_ERROR;
            case 0x1006:
                return RECV_ACK_TIMEOUT;
            case 0x1007:
                return RECV_DATA_IMPERFECT;
            case 0x1008:
                return RECV_DATA_TIMEOUT;
            case 0x1009:
                return HEAD_FRAME_ERROR;
            case 0x100A:
                return RECV_DATA_LEN_ERROR;
            case 0x100B:
                return DATA_BCC_VERIFY_ERROR;
            case 0x100C:
                return RECV_CMD_TYPE_ERROR;
            case 0x100D:
                return TLV_DATA_PARSE_ERROR;
            case 0x100E:
                return RECV_DATA_INVALID_ERROR;
            case 0x100F:
                return SUBPACKAGE_DATA_INCOMPLETE_ERROR;
            case 0x80:
                return COS_EXECUTION_TIMEOUT;
            case 0x83:
                return COS_NOT_SUPPORT_PROTOCOL;
            case 0x84:
                return COS_CACHE_OVERFLOW;
            case 0x8A:
                return TLV_TAG_CMD_ERROR;
            case 0x8B:
                return TLV_LEN_PARSE_ERROR;
            case 0x8C:
                return TLV_LEN_OVERSTEP;
            case 0x8D:
                return TLV_LEN_SMALLER;
            case 0x8E:
                return TPDU_TAG_DISCONTINUOUS;
            case 0x91:
                return COMMUNICATION_SEQUENTIAL_ERROR;
            case 0x93:
                return DATA_SUBCONTRACT_ERROR;
            case 0xA0:
                return CARD_TYPE_ERROR;
            case 0xA1:
                return OTHER_ERROR;
            case 0xCF:
                return EXECUTION_ERROR;
            case 0xE1:
                return COMPARISON_ERROR;
            case 0xE2:
                return CHANNEL_INSTRUCTION_NOT_SUPPORT;
            case 0xE3:
                return CHANNEL_SUB_INSTRUCTION_NOT_SUPPORT;
            case 0xE4:
                return NOT_SUPPORT_MODULE;
            case 0xE5:
                return READ_CARD_ERROR;
            case 0xE6:
                return READ_ESAM_ERROR;
            case 0xE7:
                return CHANNEL_INSTRUCTION_EXECUTION_ERROR;
            case 0xE8:
                return CHANNEL_SUB_INSTRUCTION_EXECUTION_ERROR;
            case 0xE9:
                return COS_LEN_OVERSTEP;
            case 0xEA:
                return CMD_LEN_OVERSTEP;
            case 0xEB:
                return CMD_LEN_SMALLER;
            case 0xEC:
                return VERIFY_ERROR;
            case 0xF0:
                return RECV_DIGIT_ERROR;
            case 0xF5:
                return RECV_BYTE_ERROR;
            case 0xF6:
                return BCC_ERROR;
            case 0xF7:
                return CRC_ERROR;
            case 0xF8:
                return RECEIVE_FIFO_OVERFLOW_ERROR;
            case 0xF9:
                return RESPONSE_FIFO_OVERFLOW_ERROR;
            case 0xFA:
                return PARITY_CHECK_ERROR;
            case 0xFB:
                return BIT_CONFLICT_ERROR;
            case 0xFC:
                return NO_RESPONSE_ERROR;
            case 0xFD:
                return ACCESS_TIMEOUT;
            case 0xFF:
                return DATA_LEN_ERROR;
            case 0x2000:
                return COS_RSP_SW_ERROR;
            case 0x2001:
                return UPDATE_ENCRYPT_AUTH_ERROR;
            case 0x2002:
                return UPDATE_TARGET_MISMATCH;
            case 0x2003:
                return UPDATE_FILE_TOO_LARGE;
            case 0x2004:
                return UPDATE_FILE_TOO_SMALL;
            case 0x2005:
                return UPDATE_CHECK_ERROR;
            case 0x2006:
                return UPDATE_SUBPACKAGE_ERROR;
            case 0x2007:
                return UPDATE_UNABLE_UPGRADE_ERROR;
            case 0x2008:
                return UPDATE_OTHER_ERROR;
            case 0x2009:
                return UPDATE_ERROR;
            // Any unlisted integer, such as 0x000C, 0x1010 or 0x81, ends here as ERROR, so
            // distinct unknown codes can no longer be told apart after lookup.
            default:
                return ERROR;
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * The new code applies to every later reader of this constant. The msg text, which embeds the
     * original hex code, is left as it was unless setMsg is also called.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Replaces this constant's message for the whole process and leaves the code untouched.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
