/*
 * Stand-in for the UsbSerial library (com.felhr.usbserial, served by no registry here). It carries
 * the serial bytes over loopback to the Modbus device stand-in (standin.ModbusDeviceStandIn) in
 * place of a USB serial adapter.
 */
package com.felhr.usbserial;

import java.util.List;

public interface SerialPortCallback {
    void onSerialPortsDetected(List<UsbSerialDevice> serialPorts);
}
