/*
 * Wraps outgoing bytes in a pass-through protobuf request with an empty base request and data type
 * 0. It then sets the shared CommandHandler header to command 30001 with sequence 0 and forwards
 * the encoded bytes to the next sender.
 */
package ble.send;

import com.lannovio.ble.sdk.ble.protobuf.BleProbuf;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import ble.dispatch.CommandHandler;
import com.google.protobuf.ByteString;
import protocol.CmdHeader;

import java.util.List;

public final class ProtoWrapHandler extends ChainedSender {

    public ProtoWrapHandler(SendHandler next) {
        super(next);
    }

    @Override
    public final GvApiResult send(byte[] data,List<byte[]> requests) {
        BleProbuf.PassThroughRequest.Builder passThroughReq = BleProbuf.PassThroughRequest.newBuilder();
        BleProbuf.BaseRequest.Builder baseReq = BleProbuf.BaseRequest.newBuilder();
        {
            passThroughReq.setBaseRequest(baseReq);
            passThroughReq.setData(ByteString.copyFrom(data, 0, data.length));
            passThroughReq.setType(BleProbuf.DataType.valueOf(0));
        }
        data = passThroughReq.build().toByteArray();
        // This static header is also written by CommandHandler.handle on every received packet, so
        // these values hold only until the next packet arrives.
        CmdHeader header = CommandHandler.header;
        header.nCmdId = 30001;
        header.nSeq = 0;
        return next.send(data,requests);
    }
}
