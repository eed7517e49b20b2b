/*
 * Static receive state shared by RecvCallback, DataSender and CommandSender: the partial frame,
 * the finished frames, the expected sizes, the receive handler chain and the latest status.
 */
package apdu;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import ble.dispatch.PacketHandler;

import java.util.ArrayList;

public final class RecvState
{
    public static ArrayList<Byte> recvBuffer = new ArrayList<>();
    public static ArrayList<byte[]> frameBuffer = new ArrayList<>();
    public static int frameCount;
    public static int expectedLen;
    public static PacketHandler frameHandler;
    public static GvApiResult lastResult;

    public static void setFrameHandler(PacketHandler frameHandler)
    {
        RecvState.frameHandler = frameHandler;
    }

    /**
     * frameHandler and lastResult survive a reset.
     */
    public static void reset()
    {
        recvBuffer = new ArrayList<>();
        frameBuffer = new ArrayList<>();
        expectedLen = 0;
        frameCount = 0;
    }
}
