/*
 * Lists the supported protocols, each with a numeric code and a display label, and converts
 * between a constant and its label in both directions.
 */
package com.lannovio.ble.sdk.tools;

import java.util.ArrayList;
import java.util.List;

public enum Protocol {

    PROTOCOL_33_GD (11, "33协议广东版"),

    PROTOCOL_33_PRE (12, "33协议前装版"),

    PROTOCOL_ML (13, "上海迈隆协议"),

    PROTOCOL_TY(1, "通用协议"),

    PROTOCOL_JX(2, "江西协议"),

    PROTOCOL_XGB(3, "新国标协议");

    /**
     * Numeric code, which does not follow declaration order: the first three constants use 11 to
     * 13 and the rest 1 to 3.
     */
    private final int protocol;

    private final String protocolStr;

    Protocol(int protocol, String protocolStr) {
        this.protocol = protocol;
        this.protocolStr = protocolStr;
    }

    /**
     * Returns the label of the given constant; a null argument throws NullPointerException from
     * the switch, and the final throw is reached only by a constant added without a case.
     */
    public static String toName(Protocol protocol) {
        switch (protocol) {
            case PROTOCOL_33_GD:
                return PROTOCOL_33_GD.protocolStr;
            case PROTOCOL_33_PRE:
                return PROTOCOL_33_PRE.protocolStr;
            case PROTOCOL_ML:
                return PROTOCOL_ML.protocolStr;
            case PROTOCOL_JX:
                return PROTOCOL_JX.protocolStr;
            case PROTOCOL_TY:
                return PROTOCOL_TY.protocolStr;
            case PROTOCOL_XGB:
                return PROTOCOL_XGB.protocolStr;
        }
        throw new IllegalStateException("Unexpected value: " + protocol);
    }

    /**
     * Exact, case-sensitive match on the labels, so these cases must stay in step with the
     * constructor arguments; any other text throws IllegalStateException, and null throws
     * NullPointerException.
     */
    public static Protocol toProtocol(String protocol) {
        switch (protocol) {
            case "通用协议":
                return PROTOCOL_TY;
            case "江西协议":
                return PROTOCOL_JX;
            case "新国标协议":
                return PROTOCOL_XGB;
            case "上海迈隆协议":
                return PROTOCOL_ML;
            case "33协议广东版":
                return PROTOCOL_33_GD;
            case "33协议前装版":
                return PROTOCOL_33_PRE;
        }

        throw new IllegalStateException("Unexpected value: " + protocol);
    }

    /**
     * Builds a new modifiable list on each call, in declaration order, so callers may change it
     * without affecting the enum.
     */
    public static List<Protocol> getProtocols() {
        List<Protocol> list = new ArrayList<>();
        list.add(PROTOCOL_33_GD);
        list.add(PROTOCOL_33_PRE);
        list.add(PROTOCOL_ML);
        list.add(PROTOCOL_TY);
        list.add(PROTOCOL_JX);
        list.add(PROTOCOL_XGB);
        return list;
    }
}
