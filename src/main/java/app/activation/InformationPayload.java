/*
 * A mutable holder filled only through setters. The code is boxed so it can stay null, and data is
 * stored as given, without a copy.
 */
package app.activation;

/**
 * The value of a DEVICE_INFORMATION event as the host receives it: a code, a text and data.
 */
public class InformationPayload {

    private Integer code;
    private String text;
    private byte[] data;

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
