/*
 * Base for packet handlers that keep the next handler to delegate to.
 */
package ble.dispatch;

public abstract class ChainedHandler implements PacketHandler {
    public final PacketHandler next;

    public ChainedHandler(PacketHandler next) {
        this.next = next;
    }

}
