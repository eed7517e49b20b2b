/*
 * Holds one consume record as fixed-width string slices cut from a single input string, with
 * null-safe getters and a multi-line text dump. parseFromString must run first, or the setters be
 * used, to fill the fields; before that every field is the empty string. Each slice is stored
 * exactly as cut, so no numeric or byte-order conversion happens here. reserve2 is never filled by
 * parsing and changes only through its setter.
 */
package com.lannovio.ble.sdk.entity;

import java.io.Serializable;

public class CardConsumeRecord implements Serializable
{
    /**
     * Builds one label=value line per field, joined by CRLF, with labels padded so the equals
     * signs line up. Fields are read directly rather than through the getters, so a null stored
     * through a setter prints as the text null instead of an empty value.
     */
    public String getString()
    {
        String result = "";
        result += "applicationId      =" +applicationId;
        result += "\r\nrecordLength       =" +recordLength;
        result += "\r\napplicationLockFlag=" +applicationLockFlag;
        result += "\r\ntollRoadNetworkId  =" +tollRoadNetworkId;
        result += "\r\ntollStationId      =" +tollStationId;
        result += "\r\ntollLaneId         =" +tollLaneId;
        result += "\r\ntimeUnix           =" +timeUnix;
        result += "\r\nvehicleModel       =" +vehicleModel;
        result += "\r\npassStatus         =" +passStatus;
        result += "\r\nreserve1           =" +reserve1;
        result += "\r\nstaffNo            =" +staffNo;
        result += "\r\nmtcSequenceNo      =" +mtcSequenceNo;
        result += "\r\nvehicleNumber      =" +vehicleNumber;
        result += "\r\nreserve2           =" +reserve2;

        return result;
    }

    /**
     * Cuts thirteen back-to-back slices covering characters 0 to 77. Input of 78 characters or
     * more is accepted, and anything past index 77 is ignored. Null or shorter input returns false
     * before any field is touched, so values from an earlier parse survive a failed one.
     */
    public boolean parseFromString(String str)
    {
        if (str == null) return false;
        if (str.length() < 78) return false;

        applicationId = str.substring(0, 2);
        recordLength = str.substring(2, 4);
        applicationLockFlag = str.substring(4, 6);
        tollRoadNetworkId = str.substring(6, 10);
        tollStationId = str.substring(10, 14);
        tollLaneId = str.substring(14, 16);
        // Kept as the raw eight-character slice; the low-order-first ordering described in the
        // field notes is not undone here, so any conversion to a time is up to the caller.
        timeUnix = str.substring(16, 24);
        vehicleModel = str.substring(24, 26);
        passStatus = str.substring(26, 28);
        // Eighteen characters wide. Changing any width here shifts every later offset, and the
        // 78-character minimum must then be changed to match.
        reserve1 = str.substring(28, 46);
        staffNo = str.substring(46, 52);
        mtcSequenceNo = str.substring(52, 54);
        // This last slice ends at index 78, which is why the length check above uses 78.
        vehicleNumber = str.substring(54, 78);

        return true;
    }

    /**
     * Setters accept null, so every getter in this class maps null back to the empty string;
     * getString does not do this mapping.
     */
    public String getApplicationId()
    {
        return applicationId == null ? "": applicationId;
    }

    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    public String getRecordLength()
    {
        return recordLength == null ? "": recordLength;
    }

    public void setRecordLength(String recordLength)
    {
        this.recordLength = recordLength;
    }

    public String getApplicationLockFlag()
    {
        return applicationLockFlag == null ? "": applicationLockFlag;
    }

    public void setApplicationLockFlag(String applicationLockFlag)
    {
        this.applicationLockFlag = applicationLockFlag;
    }

    public String getTollRoadNetworkId()
    {
        return tollRoadNetworkId == null ? "": tollRoadNetworkId;
    }

    public void setTollRoadNetworkId(String tollRoadNetworkId)
    {
        this.tollRoadNetworkId = tollRoadNetworkId;
    }

    public String getTollStationId()
    {
        return tollStationId == null ? "": tollStationId;
    }

    public void setTollStationId(String tollStationId)
    {
        this.tollStationId = tollStationId;
    }

    public String getTollLaneId()
    {
        return tollLaneId == null ? "": tollLaneId;
    }

    public void setTollLaneId(String tollLaneId)
    {
        this.tollLaneId = tollLaneId;
    }

    public String getTimeUnix()
    {
        return timeUnix == null ? "": timeUnix;
    }

    public void setTimeUnix(String timeUnix)
    {
        this.timeUnix = timeUnix;
    }

    public String getVehicleModel()
    {
        return vehicleModel == null ? "": vehicleModel;
    }

    public void setVehicleModel(String vehicleModel)
    {
        this.vehicleModel = vehicleModel;
    }

    public String getPassStatus()
    {
        return passStatus == null ? "": passStatus;
    }

    public void setPassStatus(String passStatus)
    {
        this.passStatus = passStatus;
    }

    public String getReserve1()
    {
        return reserve1 == null ? "": reserve1;
    }

    public void setReserve1(String reserve1)
    {
        this.reserve1 = reserve1;
    }

    public String getStaffNo()
    {
        return staffNo == null ? "": staffNo;
    }

    public void setStaffNo(String staffNo)
    {
        this.staffNo = staffNo;
    }

    public String getMtcSequenceNo()
    {
        return mtcSequenceNo == null ? "": mtcSequenceNo;
    }

    public void setMtcSequenceNo(String mtcSequenceNo)
    {
        this.mtcSequenceNo = mtcSequenceNo;
    }

    public String getVehicleNumber()
    {
        return vehicleNumber == null ? "": vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber)
    {
        this.vehicleNumber = vehicleNumber;
    }

    public String getReserve2()
    {
        return reserve2 == null ? "": reserve2;
    }

    public void setReserve2(String reserve2)
    {
        this.reserve2 = reserve2;
    }

    /*
    类型，默认值	字段	说明
    应用标识： 	applicationId	使用协议中定义的固定值,0x0D。当应用加锁后，该项数据无效，返回0x0000
    记录长度： 	recordLength	固定为0x1C(28)
    应用锁定标志： applicationLockFlag 	1：应用加锁；0：未加锁
    入口路网编号： tollRoadNetworkId 	从电子省界收费公路收费代码中获取
    入口站编号： 	tollStationId 	从电子省界收费公路收费代码中获取
    入口车道编号：	tollLaneId 	从电子省界收费公路收费代码中获取
    入站日期时间：	timeUnix 	用本地时间表示的入站日期时间，Unix Time的HEX值，低位在前，高位在后
    车辆类型：	vehicleModel
    状态标识：	passStatus	0：成功，1：出入口匹配错误，2：车牌不一致（车牌验证能读出车牌），3：卡车不一致（车牌验证能读出车牌），4：车牌不一致（车牌验证不能读出车牌），5：卡车不一致（车牌验证不能读出车牌），6：其他卡已经在车上
    预留：	reserve1
    员工号：	staffNo
    维护序列号：	mtcSequenceNo
    车牌信息（包含车牌颜色）：	vehicleNumber
    */

    private String applicationId = "";//使用协议中定义的固定值,0x0D。当应用加锁后，该项数据无效，返回0x0000
    private String recordLength = "";//固定为0x1C(28)
    private String applicationLockFlag = "";//1：应用加锁；0：未加锁
    private String tollRoadNetworkId = "";//从电子省界收费公路收费代码中获取
    private String tollStationId = "";//从电子省界收费公路收费代码中获取
    private String tollLaneId = "";//从电子省界收费公路收费代码中获取
    private String timeUnix = "";//用本地时间表示的入站日期时间，Unix Time的HEX值，低位在前，高位在后
    private String vehicleModel = "";
    private String passStatus = "";//0：成功，1：出入口匹配错误，2：车牌不一致（车牌验证能读出车牌），3：卡车不一致（车牌验证能读出车牌）
    private String reserve1 = "";//预留

    private String staffNo = "";//员工号
    private String mtcSequenceNo = "";//维护序列号
    private String vehicleNumber = "";//车牌信息（包含车牌颜色）
    /**
     * Not set by parseFromString; it appears only in getString and through its accessors, and
     * defaults to empty.
     */
    private String reserve2 = "";
}
