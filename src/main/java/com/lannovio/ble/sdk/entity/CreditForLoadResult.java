/*
 * Splits a load-credit response string into six fixed-width raw slices kept as strings, with
 * null-safe getters. tac is never filled by parsing and changes only through setTac. Before a
 * successful parse every field is null, which the getters report as the empty string.
 */
package com.lannovio.ble.sdk.entity;

import java.io.Serializable;

public class CreditForLoadResult implements Serializable
{
    /**
     * Needs MIN_LEN (32) characters, the end of the mac1 slice. Null or shorter input returns
     * false with the fields untouched, and characters after index 31 are ignored.
     */
    public boolean parseFromString(String str)
    {
        if(str == null)
        {
            return false;
        }

        if(str.length() < MIN_LEN)
        {
            return false;
        }
        oldMoney = str.substring(0, 8);
        paySerial = str.substring(8, 12);
        keyVersion = str.substring(12, 14);
        suanfaId = str.substring(14, 16);
        rand = str.substring(16, 24);
        mac1 = str.substring(24, 32);

        return true;
    }

    public String getOldMoney()
    {
        return oldMoney == null ? "":oldMoney;
    }

    public void setOldMoney(String oldMoney)
    {
        this.oldMoney = oldMoney;
    }

    public String getPaySerial()
    {
        return paySerial == null ? "":paySerial;
    }

    public void setPaySerial(String paySerial)
    {
        this.paySerial = paySerial;
    }

    public String getKeyVersion()
    {
        return keyVersion == null ? "":keyVersion;
    }

    public void setKeyVersion(String keyVersion)
    {
        this.keyVersion = keyVersion;
    }

    public String getSuanfaId()
    {
        return suanfaId == null ? "":suanfaId;
    }

    public void setSuanfaId(String suanfaId)
    {
        this.suanfaId = suanfaId;
    }

    public String getRand()
    {
        return rand == null ? "":rand;
    }

    public void setRand(String rand)
    {
        this.rand = rand;
    }

    public String getMac1()
    {
        return mac1 == null ? "":mac1;
    }

    public void setMac1(String mac1)
    {
        this.mac1 = mac1;
    }

    public String getTac()
    {
        return tac == null ? "":tac;
    }

    public void setTac(String tac)
    {
        this.tac = tac;
    }

    /*
    金额：oldMoney
        4个字节，HEX。
    支付流水号：	paySerial
        2个字节，原值。
    密钥版本号：	keyVersion
        1个字节，原值。
    算法标识：	suanfaId
        1个字节，原值。
    随机数：	rand
        4个字节，HEX。
    MAC1：	mac1
        COS返回的MAC1，4个字节，原值。
    TAC：	tac
        TAC，原值。*/

    private String oldMoney;
    private String paySerial;
    private String keyVersion;
    private String suanfaId;
    private String rand;
    private String mac1;
    private String tac;

    /**
     * Must equal the end index of the last slice in parseFromString; widening any field means
     * raising this value too.
     */
    private static final int MIN_LEN = 32;
}
