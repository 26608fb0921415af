/*
 * Stand-in for the UsbSerial library (com.felhr.usbserial, served by no registry here). It carries
 * the serial bytes over loopback to the Modbus device stand-in (standin.ModbusDeviceStandIn) in
 * place of a USB serial adapter.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int PARITY_EVEN = 2;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
