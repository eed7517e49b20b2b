package apdu;

import com.lannovio.ble.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;

/**
 * The frame BCC and the TLV list of APDUs: per APDU a tag counting 1, 2, 3..., a BER length
 * (below 0x80 one byte, else 0x81 nn or 0x82 nn nn), then the bytes.
 */
public final class ApduDataUtil {

    // XOR of the first len bytes
    public static byte checksum(byte[] data, int len) {
        // Zero bytes, or len 0, give a BCC of 0; only the first len bytes count, so a trailing BCC
        // byte can be left out of its own sum.
        byte bcc = 0;
        for (int i = 0; i < len; i++) {
            bcc ^= data[i];
        }
        return bcc;
    }

    /**
     * Tags count from 1 in APDU order, and decode expects that order back.
     */
    public static byte[] encode(int count, String[] apdus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] apdu = Utils.hexToBin(apdus[i]);
            if (apdu == null) {
                return null;
            }
            out.write(i + 1);
            // Lengths of 0x100 and up take 82 and two bytes (0x100 gives 82 01 00); 0x80 to 0xFF
            // take 81 and one byte (0x80 gives 81 80).
            if (apdu.length >= 0x100) {
                out.write(0x82);
                out.write(apdu.length >> 8);
            } else if (apdu.length >= 0x80) {
                out.write(0x81);
            }
            // The low length byte ends every form, short or long.
            out.write(apdu.length & 0xFF);
            out.write(apdu, 0, apdu.length);
        }
        return out.toByteArray();
    }

    /**
     * Fills out[i] with the hex reply to APDU i, or null where the device sent none. Returns false
     * when the TLV is malformed: a tag out of order, a bad length, or more replies than count.
     */
    public static boolean decode(String hex, int count, String[] out) {
        // An empty reply is a list of no entries, so every out slot becomes null.
        byte[] tlv = hex.isEmpty() ? new byte[0] : Utils.hexToBin(hex);
        if (tlv == null) {
            return false;
        }
        int pos = 0;
        int index = 0;
        while (pos < tlv.length) {
            // A tag with no length byte after it is malformed too.
            if (index >= count || (tlv[pos] & 0xFF) != index + 1 || pos + 1 >= tlv.length) {
                return false;
            }
            int len = tlv[pos + 1] & 0xFF;
            pos += 2;
            // Above 0x80 the low bits count the length bytes that follow (81 one, 82 two); 0x80
            // alone is rejected.
            if (len > 0x80) {
                int size = len - 0x80;
                if (size > 2 || pos + size > tlv.length) {
                    return false;
                }
                len = 0;
                for (int i = 0; i < size; i++) {
                    len = (len << 8) | (tlv[pos++] & 0xFF);
                }
            } else if (len == 0x80) {
                return false;
            }
            if (pos + len > tlv.length) {
                return false;
            }
            out[index++] = Utils.binToHex(tlv, pos, len);
            pos += len;
        }
        // Slots past the last reply are cleared so a reused array keeps no earlier replies.
        for (int i = index; i < count; i++) {
            out[i] = null;
        }
        return true;
    }
}
