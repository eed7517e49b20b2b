package ble;

import ble.dispatch.CommandHandler;
import protocol.CmdHeader;
import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;

import java.util.List;

/**
 * 帧还原助手
 */
public final class FrameRestorer {

    /**
     * Replaces each entry in place with its bytes after the 8-byte header. Every entry must be at
     * least 8 bytes long.
     */
    public static void stripHeaders(List<byte[]> dataSet) {
        for (int i = 0; i < dataSet.size(); i++) {
            byte[] temp = new byte[dataSet.get(i).length - 8];
            System.arraycopy(dataSet.get(i), 8, temp, 0, dataSet.get(i).length - 8);
            dataSet.set(i, temp);
        }
    }

    /**
     * Fills the first 8 bytes of data with 0xFE, 0x01, the total array length, the command ID and
     * the sequence, each 16-bit value big-endian. A 28-byte array gets length bytes 0x00 0x1C. The
     * values come from the shared CommandHandler header.
     */
    public static void writeHeader(byte[] data) {
        CmdHeader header = CommandHandler.header;
        int length = data.length;

        int index = 0;
        data[index] = (byte) 0xfe;
        index++;
        data[index] = 0x01;
        index++;
        data[index] = (byte) ((length >> 8) & 0xff);
        index++;
        data[index] = (byte) (length & 0xff);
        index++;
        data[index] = (byte) ((header.nCmdId >> 8) & 0xff);
        index++;
        data[index] = (byte) (header.nCmdId & 0xff);
        index++;
        data[index] = (byte) ((header.nSeq >> 8) & 0xff);
        index++;
        data[index] = (byte) (header.nSeq & 0xff);
    }

    public static void parseResponses(List<byte[]> dataSet) {
        try {
            CmdHeader header = CommandHandler.header;
            // These are set before parsing so a later writeHeader uses this command ID with sequence
            // 0.
            header.nCmdId = 0x7531;
            header.nSeq = 0;

            for (int i = 0; i < dataSet.size(); i++) {
                byte[] payload = dataSet.get(i);
                BleProbuf.SendDataRequest p = BleProbuf.SendDataRequest.parseFrom(payload);
                byte[] origin = p.getData().toByteArray();
                byte[] temp = new byte[origin.length];
                System.arraycopy(origin, 0, temp, 0, origin.length);
                dataSet.set(i, temp);
            }
        } catch (Exception e) {
            // On a parse failure, entries already processed hold payloads while the rest stay as
            // received.
            e.printStackTrace();
        }
    }

}
