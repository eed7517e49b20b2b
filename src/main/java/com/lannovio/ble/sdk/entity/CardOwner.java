/*
 * Decodes a card holder record from a fixed-width string into five string fields, which toString
 * can print. parseFromString copies the two leading codes and the licence type as raw slices,
 * while the name and licence number pass through Utils.hexToStr. Fields start empty, and the
 * getters turn a null set through a setter back into the empty string.
 */
package com.lannovio.ble.sdk.entity;

import com.lannovio.ble.sdk.utils.Utils;

import java.io.Serializable;

public class CardOwner implements Serializable
{
    @Override
    public String toString()
    {
        return "CardOwner{" +
                "ownerId='" + ownerId + '\'' +
                ", staffId='" + staffId + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", ownerLicenseNumber='" + ownerLicenseNumber + '\'' +
                ", ownerLicenseType='" + ownerLicenseType + '\'' +
                '}';
    }

    /**
     * Needs at least 110 characters, the end of the licence type slice; anything beyond that is
     * ignored. Null or short input returns false with the fields left as they were. Unlike
     * CardInformation, the decoded text is not trimmed.
     */
    public boolean parseFromString(String str)
    {
        if (str == null) return false;
        if (str.length() < 110) return false;

        // Characters 4-43 (40 characters) become the name and 44-107 (64 characters) the licence
        // number. The codes at 0-3 are read afterwards, but the order has no effect because each
        // slice is independent.
        ownerName = Utils.hexToStr(str.substring(4, 44));
        ownerLicenseNumber = Utils.hexToStr(str.substring(44, 108));
        ownerId = str.substring(0, 2);
        staffId = str.substring(2, 4);
        ownerLicenseType = str.substring(108, 110);//持有者证件类型;

        return true;
    }

    public String getOwnerId()
    {
        return ownerId == null ? "": ownerId;
    }

    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    public String getStaffId()
    {
        return staffId == null ? "": staffId;
    }

    public void setStaffId(String staffId)
    {
        this.staffId = staffId;
    }

    public String getOwnerName()
    {
        return ownerName == null ? "": ownerName;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public String getOwnerLicenseNumber()
    {
        return ownerLicenseNumber == null ? "": ownerLicenseNumber;
    }

    public void setOwnerLicenseNumber(String ownerLicenseNumber)
    {
        this.ownerLicenseNumber = ownerLicenseNumber;
    }

    public String getOwnerLicenseType()
    {
        return ownerLicenseType == null ? "": ownerLicenseType;
    }

    public void setOwnerLicenseType(String ownerLicenseType)
    {
        this.ownerLicenseType = ownerLicenseType;
    }

    /*
    持有者标识：	ownerId
        持有者标识，1个字节。
        23H为个人
        22H为单位
    员工号：staffId
    持有者姓名：	ownerName
    证件号码：	ownerLicenseNumber
        持有者证件号码。
    证件类型：	ownerLicenseType
        持有者证件类型：
        11	居民身份证
        12	临时居民身份证
        30	外国人永久居留证
        13	军官证/士兵证
        14	警官证
        19	户口簿
        15	护照
        16	港澳居民来往内地通行证
        17	台湾居民来往大陆通行证
        18	中华人民共和国港澳居民居住证
        21	企业营业执照
        27	统一社会信用代码
        24	事业单位法人证书
        28	社会团体法人登记证书
        29	军事组织机构代码
        31	DUNS 码
        99	其它证件/证明
        20	组织机构代码证*/

    private String ownerId = "";
    private String staffId = "";
    private String ownerName = "";
    private String ownerLicenseNumber = "";
    private String ownerLicenseType = "";



}
