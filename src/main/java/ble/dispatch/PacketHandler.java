/*
 * Contract for one stage that handles a list of received packets.
 */
package ble.dispatch;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public interface PacketHandler {

    GvApiResult handle(List<byte[]> datas);
}
