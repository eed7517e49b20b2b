/*
 * Holds the receive state shared by WxFrameCallback and WxDataSender: the handler for completed
 * replies, the bytes of the frame being built, finished frames, their expected sizes and the last
 * result.
 */
package ble.card;

import ble.dispatch.PacketHandler;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.ArrayList;

public final class WxRecvState {
    public static PacketHandler callback;
    public static ArrayList<Byte> frameBuffer = new ArrayList<>();
    public static ArrayList<byte[]> frames = new ArrayList<>();
    public static int expectedFrames;
    public static int expectedLength;

    public static GvApiResult lastResult;

    public static void setCallback(PacketHandler handler) {
        callback = handler;
    }

    public static void reset() {
        frameBuffer = new ArrayList<>();
        frames = new ArrayList<>();
        expectedLength = 0;
        expectedFrames = 0;
    }
}
