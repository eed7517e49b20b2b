/*
 * Base for send stages that keep the next sender to forward to.
 */
package ble.send;

public abstract class ChainedSender implements SendHandler {
    public final SendHandler next;

    public ChainedSender(SendHandler next) {
        this.next = next;
    }

}
