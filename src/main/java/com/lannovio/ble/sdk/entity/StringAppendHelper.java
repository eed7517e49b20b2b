package com.lannovio.ble.sdk.entity;

/**
 * Appends a string, a separator character and another string to a builder.
 */
public final class StringAppendHelper {
    /**
     * Builds the chained toString output. Null strings append as "null".
     */
    public static StringBuilder appendParts(StringBuilder builder, String first, char separator, String second) {
        return builder.append(first).append(separator).append(second);
    }
}
