/*
 * Parses a hex string of system data into labelled fields and carries all nine fields across
 * Android Parcels. parseFromString keeps the raw hex, decodes the provider from the binary form of
 * the first 8 bytes, takes the other fields as hex substrings, and derives a readable tear status
 * from the tear-flag byte. The Parcel constructor and writeToParcel use the same field order and
 * must stay in step.
 */
package com.lannovio.ble.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannovio.ble.sdk.utils.Utils;

import sdk.api.LogBuilder;

public class SystemInformation implements Parcelable {
    private String provider;        //发卡方代码
    private String type;            //OBU类型
    private String version;         //应用版本号
    private String serialNumber;    //产品序列号
    private String signedDate;      //安装日期
    private String expiredDate;     //到期日期
    private String tearFlag;        //拆卸标识
    private String tearFlagStr;     //拆卸状态描述
    private String systemInfo;      //系统信息

    public SystemInformation() {
    }

    /**
     * Reads nine strings positionally; the order must match writeToParcel exactly.
     */
    public SystemInformation(Parcel in) {
        provider = in.readString();
        type = in.readString();
        version = in.readString();
        serialNumber = in.readString();
        signedDate = in.readString();
        expiredDate = in.readString();
        tearFlag = in.readString();
        tearFlagStr = in.readString();
        systemInfo = in.readString();
    }

    public static final Creator<SystemInformation> CREATOR = new Creator<SystemInformation>() {
        @Override
        public SystemInformation createFromParcel(Parcel in) {
            return new SystemInformation(in);
        }

        @Override
        public SystemInformation[] newArray(int size) {
            return new SystemInformation[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field raw, including the full hex systemInfo, so unset fields appear as
        // "null".
        return StringAppendHelper.appendParts(StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                StringAppendHelper.appendParts(StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                        StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                                LogBuilder.fromString("SystemInformation{provider='"),
                                provider, '\'', ", type='"), type, '\'', ", version='"), version, '\'', ", serialNumber='"),
                        serialNumber, '\'', ", signedDate='"), signedDate, '\'', ", expiredDate='"), expiredDate, '\'',
                ", tearFlag='"), tearFlag, '\'', ", tearFlagStr='"), tearFlagStr, '\'', ", systemInfo='")
                .append(systemInfo).append('\'').append('}').toString();
    }

    /**
     * Fills fields only from input long enough to cover the last slice; on rejected input nothing
     * is assigned, so values from any earlier parse or from setters are kept.
     */
    public void parseFromString(String systemInfo) {
        // 54 is where the tear-flag slice ends: it starts at 52 and is 2 characters long.
        if (systemInfo == null || systemInfo.length() < 54) {
            return;
        }

        // Stored only after the length check passes, so systemInfo always holds the last accepted
        // input.
        this.systemInfo = systemInfo;

        byte[] byInfo;
        byInfo = Utils.hexToBin(systemInfo);
        // index counts bytes while the substrings count hex characters, each character offset
        // being twice the byte offset. Traced: 8 -> 9 -> 10 -> 18 -> 22 -> 26, and 26 * 2 = 52 is
        // where tearFlag starts. byInfo[26] is read below, so hexToBin must yield at least 27
        // bytes.
        int index = 0;
        // Provider is the only field decoded from bytes (the first 8) instead of being kept as hex
        // text.
        provider = Utils.byteToString(byInfo, index, 8);
        index += 8;
        type = systemInfo.substring(16, 16 + 2);
        index += 1;
        version = systemInfo.substring(18, 18 + 2);
        index += 1;
        serialNumber = systemInfo.substring(20, 20 + 16);
        index += 8;
        signedDate = systemInfo.substring(36, 36 + 8);
        index += 4;
        expiredDate = systemInfo.substring(44, 44 + 8);
        index += 4;
        tearFlag = systemInfo.substring(52, 52 + 2);
        // index now points at the tear flag byte
        if (byInfo[index] == 0x00) {
            // A zero tear byte gives the status "已拆卸" (removed), and any other value gives "未拆卸"
            // (not removed); tearFlag keeps the same byte as two hex characters.
            tearFlagStr = "已拆卸";
        } else {
            tearFlagStr = "未拆卸";
        }
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSignedDate() {
        return signedDate;
    }

    public void setSignedDate(String signedDate) {
        this.signedDate = signedDate;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getTearFlag() {
        return tearFlag;
    }

    public void setTearFlag(String tearFlag) {
        this.tearFlag = tearFlag;
    }

    public String getTearFlagStr() {
        return tearFlagStr;
    }

    public void setTearFlagStr(String tearFlagStr) {
        this.tearFlagStr = tearFlagStr;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(String systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the Parcel format that the Parcel constructor reads back.
        out.writeString(provider);
        out.writeString(type);
        out.writeString(version);
        out.writeString(serialNumber);
        out.writeString(signedDate);
        out.writeString(expiredDate);
        out.writeString(tearFlag);
        out.writeString(tearFlagStr);
        out.writeString(systemInfo);
    }
}
