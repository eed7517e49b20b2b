/*
 * Holds the standard Bluetooth descriptor UUID that enables characteristic notifications.
 */
package ble.uuid;

import java.util.UUID;

public final class DescriptorUuids {

    // Client Characteristic Configuration
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
