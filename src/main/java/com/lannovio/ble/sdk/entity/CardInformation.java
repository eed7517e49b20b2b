/*
 * Holds card identity, validity, vehicle and balance details decoded from a fixed-width string,
 * and moves them between Android components as a Parcelable. parseFromString fills every field
 * except balance, which only setBalance and the Parcel constructor change. The Parcel constructor
 * and writeToParcel must list the fields in exactly the same order, because Parcel values are read
 * back by position. String fields start as null and balance as 0, and the getters turn null into
 * the empty string.
 */
package com.lannovio.ble.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannovio.ble.sdk.utils.Utils;

public class CardInformation implements Parcelable
{
    /**
     * Rebuilds each instance through the Parcel constructor; newArray only allocates an array of
     * nulls of the requested size.
     */
    public static final Creator<CardInformation> CREATOR = new Creator<CardInformation>() {
        @Override
        public CardInformation createFromParcel(Parcel source) {
            return new CardInformation(source);
        }

        @Override
        public CardInformation[] newArray(int size) {
            return new CardInformation[size];
        }
    };

    public CardInformation()
    {

    }

    /**
     * Reads in the same order writeToParcel writes: ten strings, then the long balance. A new
     * field must be added at the same position in both places, or every later value is read into
     * the wrong field.
     */
    public CardInformation(Parcel source)
    {
        this.cardId = source.readString();
        this.cardType = source.readString();
        this.cardVersion = source.readString();
        this.provider = source.readString();

        this.signedDate = source.readString();
        this.expiredDate = source.readString();

        this.vehicleNumber = source.readString();
        this.userType = source.readString();
        this.plateColor = source.readString();
        this.vehicleModel = source.readString();

        this.balance = source.readLong();
    }

    /**
     * Accepts only input from 86 to 100 characters. Anything else, or null, returns silently with
     * the fields unchanged, and there is no return value to signal it. Characters 0 to 81 always
     * map to the same fields, while the last four depend on the card version.
     */
    public void parseFromString(String str)
    {
        if((str == null) || (str.length() < 86) || (str.length() > 100))
        {
            return;
        }

        provider = str.substring(0, 16);
        cardType = str.substring(16, 18);
        cardVersion = str.substring(18, 20);
        cardId = str.substring(20, 40);
        signedDate = str.substring(40, 48);
        expiredDate = str.substring(48, 56);
        // The 24-character slice is decoded through Utils.hexToStr and then trimmed, so characters
        // at or below a space, including NUL, are dropped from both ends of the plate text.
        vehicleNumber = Utils.hexToStr(str.substring(56, 80)).trim();
        userType = str.substring(80, 82);
        // cardVersion is the hex byte, e.g. "42" or "4A", compared with 0x40.
        System.out.println("cardVersion:" + cardVersion);
        //版本号低于40的卡不带车辆型号，车牌颜色位置也不同
        if(Integer.parseInt(cardVersion, 16) >= 0x40)
        {
            // Example: cardVersion "42" parses to 66, which is at least 0x40 (64), so the colour
            // comes from characters 82-83 and the model from 84-85. A non-hex cardVersion makes
            // Integer.parseInt throw NumberFormatException out of this method, after the earlier
            // fields have already been overwritten.
            plateColor = str.substring(82,84);//车牌颜色
            vehicleModel = str.substring(84,86);//车辆型号
        }
        else
        {
            // Example: "3F" parses to 63, below 64, so the colour is read from 84-85 instead.
            // Characters 82-83 are skipped and the model is fixed to "00".
            plateColor = str.substring(84,86);//车牌颜色
            vehicleModel = "00";
        }
    }

    public String getProvider()
    {
        return provider == null ? "": provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public String getCardType()
    {
        return cardType == null ? "": cardType;
    }

    public void setCardType(String cardType)
    {
        this.cardType = cardType;
    }

    public String getCardVersion()
    {
        return cardVersion == null ? "": cardVersion;
    }

    public void setCardVersion(String cardVersion)
    {
        this.cardVersion = cardVersion;
    }

    public String getCardId()
    {
        return cardId == null ? "": cardId;
    }

    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    public String getSignedDate()
    {
        return signedDate == null ? "": signedDate;
    }

    public void setSignedDate(String signedDate)
    {
        this.signedDate = signedDate;
    }

    public String getExpiredDate()
    {
        return expiredDate == null ? "": expiredDate;
    }

    public void setExpiredDate(String expiredDate)
    {
        this.expiredDate = expiredDate;
    }

    public String getVehicleNumber()
    {
        return vehicleNumber == null ? "": vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber)
    {
        this.vehicleNumber = vehicleNumber;
    }

    public String getUserType()
    {
        return userType == null ? "": userType;
    }

    public void setUserType(String userType)
    {
        this.userType = userType;
    }

    public String getPlateColor()
    {
        return plateColor == null ? "": plateColor;
    }

    public void setPlateColor(String plateColor)
    {
        this.plateColor = plateColor;
    }

    public String getVehicleModel()
    {
        return vehicleModel == null ? "": vehicleModel;
    }

    public void setVehicleModel(String vehicleModel)
    {
        this.vehicleModel = vehicleModel;
    }

    public long getBalance()
    {
        return balance;
    }

    public void setBalance(long balance)
    {
        this.balance = balance;
    }

    @Override
    public String toString()
    {
        // Prints the fields directly, so unset values show as null instead of the empty strings
        // the getters return.
        return "CardInformation{" +
                "cardId='" + cardId + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardVersion='" + cardVersion + '\'' +
                ", provider='" + provider + '\'' +
                ", signedDate='" + signedDate + '\'' +
                ", expiredDate='" + expiredDate + '\'' +
                ", vehicleNumber='" + vehicleNumber + '\'' +
                ", userType='" + userType + '\'' +
                ", plateColor='" + plateColor + '\'' +
                ", vehicleModel='" + vehicleModel + '\'' +
                ", balance='" + balance + '\'' +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly. writeString accepts null, so
     * fields that were never parsed travel as null and come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.cardId);
        dest.writeString(this.cardType);
        dest.writeString(this.cardVersion);
        dest.writeString(this.provider);

        dest.writeString(this.signedDate);
        dest.writeString(this.expiredDate);

        dest.writeString(this.vehicleNumber);
        dest.writeString(this.userType);
        dest.writeString(this.plateColor);
        dest.writeString(this.vehicleModel);

        dest.writeLong(this.balance);
    }

    /*
    应用提供者标识	长度16字节	卡正面的省界代码（10000开头）
    卡类型	长度为1字节	电子标签CPU卡
    卡版本号	长度为1字节	卡的版本号，一般为4开头，0x42
    卡识别号	长度为10字节	HEX，卡识别号
    车辆入网有效期起	长度为4字节，	yyyyMMdd，签发日期
    有效期止	长度为4字节	yyyyMMdd，有效期到
    车辆车牌号	长度为12字节	GBK编码
    用户类型		00 普通用户
    01 军车
    02 警车
    03 无敌车
    04 船队车
    车牌颜色
    00 蓝 01 黄 02 黑 03 白 04 渐变绿 05 黄绿双拼 06 蓝白渐变 07 临时牌照 08 未知

    车辆型号	长度为1字节	00  一类车（“小型汽车”、“二类车”等等）
    余额	INT32，卡中金额
    */

    private String cardId;
    private String cardType;
    private String cardVersion;
    private String provider;
    private String signedDate;
    private String expiredDate;
    private String vehicleNumber;
    private String userType;
    private String plateColor;
    private String vehicleModel;
    /**
     * Not filled by parseFromString; it stays at 0 unless setBalance or the Parcel constructor
     * sets it.
     */
    private long balance = 0;

}
