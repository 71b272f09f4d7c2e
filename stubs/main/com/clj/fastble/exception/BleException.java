package com.clj.fastble.exception;

/**
 * Small replacement written for this project, not the FastBle library: why a Bluetooth job failed.
 * Codes: 101 the link did not come up, 102 an indicate or write failed, 103 the device was not
 * found by its scan.
 */
public class BleException extends Exception {
    private final int code;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return getMessage();
    }
}
