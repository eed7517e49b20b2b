/*
 * Contract for one stage of the outgoing data chain.
 */
package ble.send;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import java.util.List;

public interface SendHandler {

    GvApiResult send(byte[] data,List<byte[]> requests);
}
