/*
 * Prefixes outgoing data with an 8-byte header slot, has FrameRestorer.writeHeader fill it, and
 * forwards the packet with the same request list.
 */
package ble.send;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import ble.FrameRestorer;

import java.util.List;

public final class PrefixSender extends ChainedSender {

    public PrefixSender(SendHandler next) {
        super(next);
    }

    @Override
    public final GvApiResult send(byte[] data, List<byte[]> requests) {
        // data must be non-null; for example, 20 bytes become a 28-byte packet with the payload at
        // offset 8.
        byte[] packet = new byte[data.length + 8];
        System.arraycopy(data, 0, packet, 8, data.length);
        FrameRestorer.writeHeader(packet);
        return next.send(packet,requests);
    }
}
