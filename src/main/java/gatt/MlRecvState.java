/*
 * Receive state shared by MlFrameCallback and MlDataSender: the handler for complete replies, the
 * frames collected so far, how many are expected and the last result.
 */
package gatt;

import ble.dispatch.PacketHandler;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.ArrayList;

public final class MlRecvState {
    public static PacketHandler callback;
    public static ArrayList<byte[]> frameBuffer = new ArrayList<>();
    public static int expectedFrames;

    public static GvApiResult lastResult;

    public static void setCallback(PacketHandler handler) {
        callback = handler;
    }

    public static void reset() {
        frameBuffer = new ArrayList<>();
        expectedFrames = 0;
    }
}
