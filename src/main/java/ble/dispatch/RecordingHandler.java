/*
 * Records the assembled packets with FrameRestorer.parseResponses, then passes the same list to
 * the next handler.
 */
package ble.dispatch;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import ble.FrameRestorer;

import java.util.List;

public final class RecordingHandler extends ChainedHandler {

    public RecordingHandler(PacketHandler next) {
        super(next);
    }

    @Override
    public final GvApiResult handle(List<byte[]> datas) {

        //数据接齐，记录蓝牙发送区返回的数据包
        FrameRestorer.parseResponses(datas);

        // Returns whatever the next stage yields, so next must be non-null.
        return next.handle(datas);
    }

}
