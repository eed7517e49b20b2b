/*
 * Static helpers used across the SDK: converting between bytes, hex text and GBK strings, packing
 * ints into big- or little-endian byte arrays, and copying between byte arrays and Byte lists. It
 * also holds a few device, timing and percentage utilities. binToStr chains binToHex into
 * hexToStr, and listToHex unboxes into an array before calling binToHex.
 */
package com.lannovio.ble.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import sdk.api.LogBuilder;

import common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Looks up this package's own PackageInfo and prefixes its versionName with "V". If the lookup
     * throws NameNotFoundException, the trace is printed and the version part keeps its initial
     * value.
     */
    public static String getVersion(Context ctx) {
        String versionName = "";
        try {
            PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return StringUtils.concat("V", versionName);
    }

    // 判断一个字符串是否为整数（可带正负号）
    public static final Pattern INTEGER_PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");

    /**
     * The pattern's digit run may be empty, so a lone sign also matches, and there is no length
     * limit. A null str throws NullPointerException from Pattern.matcher.
     */
    public static boolean isInteger(String str) {
        return INTEGER_PATTERN.matcher(str).matches();
    }



    // 将字节数组转换为十六进制字符串，len为要转换的字节数
    public static String binToHex(byte[] bytes, int start, int len)
    {
        String ascii = null;
        String sourceString = "0123456789ABCDEF";     // 数据转换字符表
        byte[] targetBytes = new byte[len * 2];                 // 每个字节对应两个十六进制字符
        byte[] ns = sourceString.getBytes();          // 初始化数据转换表
        int m = 0;

        if ((bytes != null) && (len > 0))
        {
            for (int i = 0; i < len; i ++)
            {
                int bV = bytes[start];                                        // 读取1Byte
                // Java bytes are signed, so negatives are lifted by 256 into 0..255. For example
                // 0xAB reads as -85 and becomes 171; 171/16 = 10 gives 'A' and 171%16 = 11 gives
                // 'B'.
                if (bytes[start] >= 0)
                    bV = bytes[start];
                else
                    bV = (int)(bytes[start]) + 256;

                int a = bV;
                int b = bV;

                start ++;

                bV = b / 16;
                targetBytes[m++] = ns[bV];                                   // 写数据1至Buffer中;
                bV = a % 16;
                targetBytes[m++] = ns[bV];                                   // 写数据1至Buffer中;
            }

            try {
                ascii = new String(targetBytes,"GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else
            ascii = "";

        return ascii;
    }

    // 将十六进制字符串转换为字节数组，含非十六进制字符时返回null
    public static byte[] hexToBin(String hex)
    {
        if (hex == null)
            return null;

        byte[] hexByte = null;
        // Each output byte takes two characters, so fewer than two characters gives len 0 and
        // null. With an odd length, the last character is still validated but never written.
        int len = hex.length() / 2;                   // 计算字节数组长度

        if (len == 0)
            return null;

        hexByte = new byte[len];

        int index = 0;

        boolean f4 = false;
        byte bt = 0x00;

        for(int i = 0; i < hex.length(); i ++)
        {
            // f8 is the parity before the toggle: false on even-indexed characters (high nibble,
            // saved in bt), true on odd ones (low nibble, combined and stored).
            boolean f8 = f4;

            f4 = f8 ^ true;                               // 取反，4Bit
            char curChar = hex.charAt(i);                 // 读一个字节的数据，此数据用来判断计算的4Bit

            int n4 = 0x00;                                // 定义4Bit缓冲区

            if (curChar >= '0' && curChar <= '9')
                n4 = (byte)(curChar - 48);
            else if (curChar >= 'a' && curChar <= 'f')
                n4 = (byte)((curChar - 97) + 10);
            else if (curChar >= 'A' && curChar <= 'F')
                n4 = (byte)((curChar - 65) + 10);
            else
                return null;

            // Example "1f": '1' is saved as bt = 1, then 'f' gives n4 = 15 and stores (1 << 4) |
            // 15 = 0x1F.
            if (f8)
                hexByte[index ++] = (byte)((bt << 4) | (byte)n4);
            else
                bt = (byte)n4;
        }
        return hexByte;
    }

    // 将字节数组按GBK编码转换为字符串
    public static String binToStr(byte[] bytes, int start, int len)
    {
        String hex = binToHex(bytes, start, len);    // 当操作异常时，将返回null
        // Going through hex and back decodes bytes[start..start+len) as GBK; null comes back only
        // when binToHex returns null.
        if (hex != null)
            return hexToStr(hex);
        else
            return null;
    }

    // 将一个字符串转化成一个字节数组
    public static byte[] strToBin(String str)
    {
        byte []s = null;
        try {
            s = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    // 将十六进制字符串按GBK编码转换为字符串
    public static String hexToStr(String hex)
    {
        String str = "0123456789ABCDEF";

        if (hex == null)
            return "";

        char[] hexChars = hex.toCharArray();
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i ++)
            bytes[i] = (byte)(str.indexOf(hexChars[2 * i]) * 16 + str.indexOf(hexChars[2 * i + 1]) & 0xff);

        try {
            str = new String(bytes, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Unlike strToBin, this uses the platform default charset. Each byte becomes two upper-case
     * hex digits, so "A" (0x41) gives "41".
     */
    public static String strToHex(String str){
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++){
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    public static String intToHex(int n) {
        StringBuffer s = new StringBuffer();
        char[] b = new char[16];
        b[0] = '0';
        b[1] = '1';
        b[2] = '2';
        b[3] = '3';
        b[4] = '4';
        b[5] = '5';
        b[6] = '6';
        b[7] = '7';
        b[8] = '8';
        b[9] = '9';
        b[10] = 'A';
        b[11] = 'B';
        b[12] = 'C';
        b[13] = 'D';
        b[14] = 'E';
        b[15] = 'F';
        // Digits come out least significant first and are reversed at the end: 26 appends 'A' (26
        // % 16 = 10) then '1', giving "1A". Zero skips the loop, and n must be non-negative
        // because a negative remainder cannot index b.
        while (n != 0) {
            s.append(b[n % 16]);
            n = n / 16;
        }
        return s.reverse().toString();
    }

    /**
     * 将int各个位上的字节转为高位在前的byte数组，len为2时只取低两个字节
     */
    public static byte[] bigIntToBytes(int a, int len) {

        // len 2 keeps only the low 16 bits, so 0x12345678 gives {0x56, 0x78}. Any other len gives
        // all four bytes, most significant first.
        if (len == 2){
            return new byte[]{
                    (byte) ((a & 0xFF00) >> 8),
                    (byte) (a & 0xFF)
            };
        }else {
            return new byte[]{
                    (byte) ((a & 0xFF000000) >> 24),
                    (byte) ((a & 0xFF0000) >> 16),
                    (byte) ((a & 0xFF00) >> 8),
                    (byte) (a & 0xFF)
            };
        }

    }

    /**
     * 将int各个位上的字节转为低位在前的byte数组
     */
    public static byte[] intToBytes(int a) {
        // 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, the reverse of bigIntToBytes with len 4.
        return new byte[]{
                    (byte) (a & 0xFF),
                    (byte) ((a & 0xFF00) >> 8),
                    (byte) ((a & 0xFF0000) >> 16),
                    (byte) ((a & 0xFF000000) >> 24)

            };

    }

    /**
     * 高位在前的byte数组转int
     */
    public static int bigBytesToInt(byte[] data) {
        return (int) ((((data[0] & 0xFF) << 24)
                | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8)
                | ((data[3] & 0xFF) << 0))&0xffffffffL);
    }

    public static long bigBytesToLong(byte[] data){
        // The shifts build an int, and masking with 0xffffffffL widens it to long without sign
        // extension. So {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 here, while bigBytesToInt gives
        // -1.
        return ((((data[0] & 0xFF) << 24)
                | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8)
                | ((data[3] & 0xFF) << 0))&0xffffffffL);
    }

    public static String byteToString(byte[] source, int start, int maxLength){
        if (source[start] == 0){
            return null;
        }

        int len;
        // Stops at the first NUL or after maxLength bytes: for 41 42 00 with maxLength 8, len is 2
        // and the result is "AB". Without an earlier NUL, start + maxLength must fit in source.
        for (len = 0; len < maxLength; len++){
            if (source[start + len] == 0){
                break;
            }
        }

        byte[] dest = new byte[len];
        System.arraycopy(source,start,dest,0,len);

        String result = null;
        try {
            result = new String(dest,"gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String listToHex(List<Byte> bytes){
        byte[] resource = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++){
            resource[i] = bytes.get(i);
        }
        return binToHex(resource,0, resource.length);
    }

    public static List<Byte> arrayToList(byte[] resource){
        List<Byte> bytes = new ArrayList<>(resource.length);
        for (int i = 0; i < resource.length; i++){
            bytes.add(resource[i]);
        }
        return bytes;
    }

    public static byte[] listToArray(List<Byte> bytes, int start, int len){
        // A null or empty list yields an empty array whatever len is. Otherwise the list must hold
        // at least start + len elements.
        if (bytes != null && bytes.size() > 0){
            byte[] result = new byte[len];
            for(int i = 0; i < result.length; i++){
                result[i] = bytes.get(start + i);
            }
            return result;
        }
        return new byte[0];
    }

    public static void delayms(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static byte[] interceptArray(byte[] resource, int offset, int length){
        // An out-of-range length or a negative offset returns the original array itself, not a
        // copy. If offset + length runs past the end, System.arraycopy throws
        // IndexOutOfBoundsException.
        if (length < 0 || length > resource.length || offset < 0){
            return resource;
        }

        if (length == 0){
            return new byte[0];
        }

        byte[] result = new byte[length];
        System.arraycopy(resource,offset,result,0,length);

        return result;
    }

    public static int calcPercent(double currentValue, double maxValue){
        // The ratio is rounded half-up to two decimals, then the point moves right twice: 1/3
        // gives 0.33 and 33, 2/3 gives 0.67 and 67. A maxValue of 0 makes an infinite or NaN
        // ratio, which BigDecimal.valueOf rejects with NumberFormatException.
        BigDecimal b1 = BigDecimal.valueOf(currentValue / maxValue);
        BigDecimal b2 = b1.setScale(2, BigDecimal.ROUND_HALF_UP);
        return b2.movePointRight(2).intValue();
    }

    public static String getSystemInfo(){
        StringBuilder msg = LogBuilder.fromString("手机厂商：").append(android.os.Build.BRAND).
                append("   手机型号：").append(android.os.Build.MODEL).append("   系统版本号：").append(android.os.Build.VERSION.RELEASE);

        return msg.toString();
    }
}
