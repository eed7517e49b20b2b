/*
 * Decodes a fixed-layout binary reply into seven string fields by turning the bytes into one hex
 * string and cutting fixed character ranges from it. Only the device number is further converted
 * with Utils.hexToStr; every other field is kept as hex text. Fields stay null until parseData or
 * a setter assigns them, and getters return them unchanged.
 */
package com.lannovio.ble.sdk.entity;

import androidx.annotation.NonNull;

import com.lannovio.ble.sdk.utils.Utils;

import sdk.api.LogBuilder;

public class HandSharkeInfo {
    private String deviceType;
    private String deviceNo;
    private String esamVersion;
    private String obuVersion;
    private String battery;
    private String cardValid;
    private String obuActived;

    @NonNull
    @Override
    public String toString() {
        return StringAppendHelper.appendParts(StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                StringAppendHelper.appendParts(StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                        LogBuilder.fromString("HandSharkeInfo{deviceType='"),
                        deviceType, '\'', ", deviceNo='"), deviceNo, '\'', ", esamVersion='"), esamVersion, '\'',
                ", obuVersion='"), obuVersion, '\'', ", battery='"), battery, '\'', ", cardValid='"), cardValid, '\'',
                ", obuActived='").append(obuActived).append('\'').append('}').toString();
    }

    /**
     * Character ranges taken from the hex string are 0-2 deviceType, 2-34 deviceNo (16 * 2 = 32
     * characters), 34-38 esamVersion, 38-44 obuVersion, 44-46 battery, 46-48 cardValid and 48-50
     * obuActived. The hex string must therefore be at least 50 characters long, or substring
     * throws StringIndexOutOfBoundsException. A null array fails at byInfo.length.
     */
    public void parseData(byte[] byInfo) {
        String strInfo = Utils.binToHex(byInfo, 0, byInfo.length);
        deviceType = strInfo.substring(0, 2);
        // Unlike the other fields, this 32-character slice is passed through Utils.hexToStr
        // instead of being stored as hex.
        deviceNo = Utils.hexToStr(strInfo.substring(2, 2 + 16 * 2));
        esamVersion = strInfo.substring(34, 34 + 4);
        obuVersion = strInfo.substring(38, 38 + 6);
        battery = strInfo.substring(44, 44 + 2);
        cardValid = strInfo.substring(46, 46 + 2);
        obuActived = strInfo.substring(48, 48 + 2);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getEsamVersion() {
        return esamVersion;
    }

    public void setEsamVersion(String esamVersion) {
        this.esamVersion = esamVersion;
    }

    public String getObuVersion() {
        return obuVersion;
    }

    public void setObuVersion(String obuVersion) {
        this.obuVersion = obuVersion;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getCardValid() {
        return cardValid;
    }

    public void setCardValid(String cardValid) {
        this.cardValid = cardValid;
    }

    public String getObuActived() {
        return obuActived;
    }

    public void setObuActived(String obuActived) {
        this.obuActived = obuActived;
    }
}
