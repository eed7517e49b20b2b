/*
 * Tests the BCC and TLV code of ApduDataUtil and the three PacketHandler frame parsers against
 * hand-made hex vectors. The bin and hex helpers convert between strings and bytes, so the
 * expected values read as hex.
 */
package com.lannovio.ble.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apdu.ApduDataUtil;
import apdu.FrameChecker;
import ble.card.FrameResponseParser;
import ble.dispatch.PacketHandler;
import ble.dispatch.SuccessHandler;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import gatt.MlFrameDecoder;
import standin.ObuStandIn;

/** BCC, the APDU-list TLV and the checks of a received 0x33 frame, against vectors written by hand. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void bccIsXorOfTheFirstBytes() {
        // XOR of 33 01 80 02 B2 00 is 02, the frame's last byte; XOR of only 33 01 80 02 is B0.
        byte[] frame = ObuStandIn.bin("33018002B20002");
        assertEquals((byte) 0x02, ApduDataUtil.checksum(frame, 6));
        assertEquals((byte) 0xB0, ApduDataUtil.checksum(frame, 4));
    }

    @Test
    public void tlvEncodesTagsAndBerLengths() {
        // Each APDU gets its position as tag: 0084000008 becomes 01 05 and five bytes, 00B0
        // becomes 02 02 and two bytes; 0x80 bytes need 81 80, and 0x100 bytes need 82 01 00.
        assertEquals("01050084000008020200B0",
                ObuStandIn.hex(ApduDataUtil.encode(2, new String[]{"0084000008", "00B0"})));
        assertEquals("018180" + "00".repeat(0x80), ObuStandIn.hex(ApduDataUtil.encode(1, new String[]{"00".repeat(0x80)})));
        assertEquals("01820100" + "00".repeat(0x100), ObuStandIn.hex(ApduDataUtil.encode(1, new String[]{"00".repeat(0x100)})));
    }

    @Test
    public void tlvDecodesRepliesAndRejectsMalformedLists() {
        String[] out = new String[3];
        // Two replies for three APDUs, so the third slot is set to null.
        assertTrue(ApduDataUtil.decode("010290000202" + "6A82", 3, out));
        assertArrayEquals(new String[]{"9000", "6A82", null}, out);
        // A length of 81 80 reads 128 bytes, which is 256 hex characters.
        assertTrue(ApduDataUtil.decode("018180" + "11".repeat(0x80), 1, out));
        assertEquals(256, out[0].length());

        assertFalse(ApduDataUtil.decode("02029000", 3, new String[3]));          // tag out of order
        assertFalse(ApduDataUtil.decode("01059000", 3, new String[3]));          // length past the end
        assertFalse(ApduDataUtil.decode("0102900002029000", 1, new String[1]));  // more replies than APDUs
        assertFalse(ApduDataUtil.decode("0183000002", 1, new String[1]));        // length of three bytes
    }

    @Test
    public void receivedFramesAreCheckedOnEachPath() {
        // All three parsers get the same vectors, so every receive path must report the same
        // GvApiResult.
        for (PacketHandler parser : new PacketHandler[]{new FrameResponseParser(new SuccessHandler()),
                new FrameChecker(new SuccessHandler()), new MlFrameDecoder(new SuccessHandler())}) {
            List<byte[]> good = new ArrayList<>(Arrays.asList(ObuStandIn.bin("33018002B20002")));
            // A good frame is replaced in the list by its data alone, B2 00.
            assertEquals(GvApiResult.SUCCESS, parser.handle(good));
            assertEquals("B200", ObuStandIn.hex(good.get(0)));

            assertEquals(GvApiResult.HEAD_FRAME_ERROR, parser.handle(frames("34018002B20012")));
            assertEquals(GvApiResult.DATA_BCC_VERIFY_ERROR, parser.handle(frames("33018002B20003")));
            // A length byte of 03 with only two data bytes gives a length error even though the
            // BCC no longer matches either; the two-byte frame below is a length error too.
            assertEquals(GvApiResult.RECV_DATA_LEN_ERROR, parser.handle(frames("33018003B20002")));
            assertEquals(GvApiResult.RECV_DATA_LEN_ERROR, parser.handle(frames("3301")));
        }
    }

    private static List<byte[]> frames(String hex) {
        return new ArrayList<>(Arrays.asList(ObuStandIn.bin(hex)));
    }
}
