/*
 * Carries the result of an SDK call as a numeric code, an optional message and an optional data
 * value. Callers check getCode before they use getData.
 */
package com.lannovio.ble.sdk.manager.entity;

/**
 * Result of an SDK call: a GvApiResult code, its message on failure, and the data on success.
 */
public class ServiceStatus<T> {

    private int code;

    private String message;

    private T data;

    public ServiceStatus() {
    }

    public ServiceStatus(int code) {
        this.code = code;
    }

    public ServiceStatus(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public ServiceStatus(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Takes the code and message from the GvApiResult and leaves data null, so an error status
     * carries no payload.
     */
    public ServiceStatus(GvApiResult result) {
        this(result.getCode(), result.getMsg(), null);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
