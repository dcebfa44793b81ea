/*
 * Enumerates the USB control request kinds; buildControlRequest in HidTransport writes getCode()
 * into byte 15 of the command block.
 */
package app.activation;

public enum ControlRequest {
    SCSI_VR_REQUEST_IN(0xC0),
    SCSI_VR_REQUEST_OUT(0xC1),
    HID_SCSI_COMMAND_REQUEST_SENSE(0x03);

    int code;

    ControlRequest(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
