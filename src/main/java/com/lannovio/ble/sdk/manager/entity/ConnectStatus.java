/*
 * Lists the Bluetooth adapter, scan and connection states and maps each one to a Chinese display
 * text for users.
 */
package com.lannovio.ble.sdk.manager.entity;

public enum ConnectStatus {
    CONNECT_IDLE, ADAPTER_NULL, BT_DISABLE, SERVICE_INVALID, CONNECT_ALREADY, SCANNING, SCAN_TIMEOUT,
    FOUND_DEVICE, NO_FIND_DEVICE, SERVICES_DISCOVERED, DISCONNECTED;

    /**
     * Each of the eleven constants has its own case, so the default text "其他错误" (other error) is
     * returned only for a constant added later without a case. A null argument throws
     * NullPointerException when the switch runs.
     */
    public static String toName(ConnectStatus connectStatus) {
        String str;
        switch (connectStatus) {
            case ADAPTER_NULL:
                str = "不支持蓝牙";
                break;
            case SERVICE_INVALID:
                str = "蓝牙4.0服务无效";
                break;
            case BT_DISABLE:
                str = "蓝牙未打开";
                break;
            case CONNECT_ALREADY:
                str = "连接已建立";
                break;
            case SCANNING:
                str = "正在搜索蓝牙";
                break;
            case SCAN_TIMEOUT:
                str = "蓝牙搜索超时";
                break;
            case NO_FIND_DEVICE:
                str = "未找到蓝牙设备";
                break;
            case FOUND_DEVICE:
                str = "找到蓝牙设备";
                break;
            case SERVICES_DISCOVERED:
                str = "搜索到服务";
                break;
            case DISCONNECTED:
                str = "连接断开";
                break;
            // The idle state reads as "未连接" (not connected).
            case CONNECT_IDLE:
                str = "未连接";
                break;
            default:
                str = "其他错误";
                break;
        }
        return str;
    }
}
