package obu;

import com.lannovio.ble.sdk.utils.Utils;

/**
 * Builds the ESAM commands of the GD Hunan OBU from the server's data.
 */
public final class CommandBuilder {

    /**
     * The server's respData holds the key-import APDU and the decrypt APDU joined by "&".
     */
    public static String buildPutKeyCommand(String respData) {
        // respData must hold an '&'; the part after it goes to buildDecryptCommand.
        return respData.split("&")[0];
    }

    public static String buildDecryptCommand(String respData) {
        return respData.split("&")[1];
    }

    /**
     * Frame: CB, type (00 pass-through, 01 ciphertext), SAM or key index, data length low byte
     * first, then the data.
     */
    public static byte[] buildSamCommand(byte type, byte index, String hexData) {
        byte[] data = Utils.hexToBin(hexData);
        // Five header bytes come before the data.
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xCB;
        frame[1] = type;
        frame[2] = index;
        // The length goes low byte first: 300 data bytes give 2C 01.
        frame[3] = (byte) (data.length & 0xFF);
        frame[4] = (byte) ((data.length >> 8) & 0xFF);
        System.arraycopy(data, 0, frame, 5, data.length);
        return frame;
    }
}
