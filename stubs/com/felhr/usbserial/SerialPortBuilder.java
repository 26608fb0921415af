/*
 * Stand-in for the UsbSerial library (com.felhr.usbserial, served by no registry here). It carries
 * the serial bytes over loopback to the Modbus device stand-in (standin.ModbusDeviceStandIn) in
 * place of a USB serial adapter.
 */
package com.felhr.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class SerialPortBuilder {
    private final SerialPortCallback callback;

    private SerialPortBuilder(SerialPortCallback callback) {
        this.callback = callback;
    }

    public static SerialPortBuilder createSerialPortBuilder(SerialPortCallback callback) {
        return new SerialPortBuilder(callback);
    }

    /** The USB devices the system's UsbManager reports; empty when there is no UsbManager. */
    public List<UsbDevice> getPossibleSerialPorts(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(usbManager.getDeviceList().values());
    }
}
