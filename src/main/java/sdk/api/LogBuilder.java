/*
 * Starts a StringBuilder with the given text for chaining log messages.
 */
package sdk.api;

public final class LogBuilder {

    public static StringBuilder fromString(String param){
        return new StringBuilder().append(param);

    }
}
