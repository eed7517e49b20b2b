package common;

import java.util.UUID;

/**
 * The GATT service of an OBU with its write and read characteristics.
 */
public enum BleUuid {

    // WeChat AirSync: service FEE7, write FEC7, indicate FEC8
    FEE7_UUID("0000fee7-0000-1000-8000-00805f9b34fb",
            "0000fec7-0000-1000-8000-00805f9b34fb",
            "0000fec8-0000-1000-8000-00805f9b34fb");

    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID readUuid;

    /**
     * UUID.fromString throws on a malformed string, so a bad constant fails when the enum loads.
     */
    BleUuid(String service, String write, String read) {
        serviceUuid = UUID.fromString(service);
        writeUuid = UUID.fromString(write);
        readUuid = UUID.fromString(read);
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getWriteUuid() {
        return writeUuid;
    }

    public UUID getReadUuid() {
        return readUuid;
    }
}
