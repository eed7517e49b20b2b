/*
 * End of the chain: reports SUCCESS for any packet list, including a null or empty one.
 */
package ble.dispatch;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public final class SuccessHandler implements PacketHandler {

    @Override
    public final GvApiResult handle(List<byte[]> datas) {
        return GvApiResult.SUCCESS;
    }
}
