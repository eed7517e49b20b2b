/*
 * Holds six text fields describing a device (name, address, product ID, software version, battery
 * level, SN) and carries them across Android Parcels. The Parcel constructor reads the strings in
 * exactly the order writeToParcel writes them, so any field added, removed or reordered must
 * change in both places. Getters turn a null field into an empty string, but toString prints the
 * raw fields, so an unset field shows there as "null".
 */
package com.lannovio.ble.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import sdk.api.LogBuilder;

public class DeviceInformation implements Parcelable {
    private String devName;     //设备名
    private String devAddress;  //设备地址
    private String verId;   //产品ID
    private String version; //软件版本号
    private String battery; //电池电量
    private String sn;      //SN

    public DeviceInformation() {
    }

    /**
     * Rebuilds an instance from a Parcel written by writeToParcel; six strings are read
     * positionally, so the order must match writeToParcel's order one to one.
     */
    public DeviceInformation(Parcel in) {
        devName = in.readString();
        devAddress = in.readString();
        verId = in.readString();
        version = in.readString();
        battery = in.readString();
        sn = in.readString();
    }

    /**
     * Lets the Android Parcel machinery create instances and typed arrays; newArray returns an
     * array of null slots for the caller to fill.
     */
    public static final Creator<DeviceInformation> CREATOR = new Creator<DeviceInformation>() {
        @Override
        public DeviceInformation createFromParcel(Parcel in) {
            return new DeviceInformation(in);
        }

        @Override
        public DeviceInformation[] newArray(int size) {
            return new DeviceInformation[size];
        }
    };

    public String getDevName() {
        // Never returns null: an unset or null-assigned name comes back as "", and the other
        // getters follow the same rule.
        return devName != null ? devName : "";
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDevAddress() {
        return devAddress != null ? devAddress : "";
    }

    public void setDevAddress(String devAddress) {
        this.devAddress = devAddress;
    }

    public String getVerId() {
        return verId != null ? verId : "";
    }

    public void setVerId(String verId) {
        this.verId = verId;
    }

    public String getVersion() {
        return version != null ? version : "";
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBattery() {
        return battery != null ? battery : "";
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getSn() {
        return sn != null ? sn : "";
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // Each appendParts call appends a field value, a closing quote and the next label, so the
        // nesting runs from devName outward to sn. Fields are appended raw, so for example a null
        // battery prints as battery='null'.
        return StringAppendHelper.appendParts(StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                StringAppendHelper.appendParts(StringAppendHelper.appendParts(
                        LogBuilder.fromString("DeviceInformation{devName='"), devName,
                        '\'', ", devAddress='"), devAddress, '\'', ", verId='"), verId, '\'', ", version='"), version, '\'',
                ", battery='"), battery, '\'', ", sn='").append(sn).append('\'').append('}').toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the wire format that the Parcel constructor reads back.
        out.writeString(devName);
        out.writeString(devAddress);
        out.writeString(verId);
        out.writeString(version);
        out.writeString(battery);
        out.writeString(sn);
    }
}
