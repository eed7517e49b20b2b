/*
 * Turns a fixed-width transaction string into a record in which the two amounts become decimal
 * text, while the other fields keep their raw slices. parseFromString writes every field before it
 * checks the serial, so a false result can still leave all fields overwritten. Callers must rely
 * on the return value, not on the field contents, to tell whether a record is valid.
 */
package com.lannovio.ble.sdk.entity;

import com.lannovio.ble.sdk.utils.Utils;

import java.io.Serializable;

public class CardTransactionRecord implements Serializable
{
    /**
     * Requires at least 46 characters, the end of the time slice. Shorter or null input returns
     * false before any field is changed.
     */
    public boolean parseFromString(String str)
    {
        if(str == null)
        {
            return false;
        }

        if(str.length() < 46)
        {
            return false;
        }

        onlineSn = str.substring(0, 4);
        // The overdraw limit slice is only six characters, so "00" is prefixed to make it eight,
        // like the transAmount slice, before both go through Utils.hexToBin and
        // Utils.bigBytesToInt. For example, the slice "0003E8" becomes "000003E8".
        byte[] mdata = Utils.hexToBin("00" +str.substring(4, 10));
        overdrawLimit = "" +Utils.bigBytesToInt(mdata);
        mdata = Utils.hexToBin(str.substring(10, 18));
        // Stored as the decimal text of the int from bigBytesToInt, not as the original hex.
        transAmount = "" +Utils.bigBytesToInt(mdata);
        transType = str.substring(18, 20);
        terminalNo = str.substring(20, 32);
        transDate = str.substring(32, 40);
        transTime = str.substring(40, 46);

        // Only an onlineSn of exactly "FFFF" returns false here. The comparison is case-sensitive,
        // so "ffff" returns true, and the fields are already set in either case.
        if("FFFF".equals(onlineSn))
        {
            return false;
        }
        return true;
    }

    public String getOnlineSn()
    {
        return onlineSn == null ? "":onlineSn;
    }

    public void setOnlineSn(String onlineSn)
    {
        this.onlineSn = onlineSn;
    }

    public String getOverdrawLimit()
    {
        return overdrawLimit == null ? "":overdrawLimit;
    }

    public void setOverdrawLimit(String overdrawLimit)
    {
        this.overdrawLimit = overdrawLimit;
    }

    public String getTransAmount()
    {
        return transAmount == null ? "":transAmount;
    }

    public void setTransAmount(String transAmount)
    {
        this.transAmount = transAmount;
    }

    public String getTransType()
    {
        return transType == null ? "":transType;
    }

    public void setTransType(String transType)
    {
        this.transType = transType;
    }

    public String getTerminalNo()
    {
        return terminalNo == null ? "":terminalNo;
    }

    public void setTerminalNo(String terminalNo)
    {
        this.terminalNo = terminalNo;
    }

    public String getTransDate()
    {
        return transDate == null ? "":transDate;
    }

    public void setTransDate(String transDate)
    {
        this.transDate = transDate;
    }

    public String getTransTime()
    {
        return transTime == null ? "":transTime;
    }

    public void setTransTime(String transTime)
    {
        this.transTime = transTime;
    }

    @Override
    public String toString()
    {
        return "CardTransactionRecord{" +
                "onlineSn='" + onlineSn + '\'' +
                ", overdrawLimit='" + overdrawLimit + '\'' +
                ", transAmount='" + transAmount + '\'' +
                ", transType='" + transType + '\'' +
                ", terminalNo='" + terminalNo + '\'' +
                ", transDate='" + transDate + '\'' +
                ", transTime='" + transTime + '\'' +
                '}';
    }

    /*
    脱机交易序号：onlineSn
        脱机交易序号，2个字节。
    透支限额：overdrawLimit
        卡内余额小于最低扣款标准时允许的最大透支额度，3个字节，HEX
    交易金额：transAmount
        本次交易的金额Hex，4个字节。
    交易类型：transType
        交易类型，1个字节。
    终端机编号：	terminalNo
        POS机终端编号，共6个字节。
    交易日期：transDate
        交易日期，4个字节，BCD码，YYYYMMDD。
    交易时间：transTime
        交易时间，3个字节，BCD码，HHMMSS。*/

    private String onlineSn = "";
    private String overdrawLimit = "";
    private String transAmount = "";
    private String transType = "";
    private String terminalNo = "";
    private String transDate = "";
    private String transTime = "";
}
