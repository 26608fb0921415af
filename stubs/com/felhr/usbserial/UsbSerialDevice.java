/*
 * Stand-in for the UsbSerial library (com.felhr.usbserial, served by no registry here). It carries
 * the serial bytes over loopback to the Modbus device stand-in (standin.ModbusDeviceStandIn) in
 * place of a USB serial adapter.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    /** System property with the loopback port of the device stand-in. */
    private static final String PORT_PROPERTY = "usbserial.standin.port";

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private int baudRate;
    private int dataBits;
    private int parity;
    private int flowControl;
    private volatile Socket socket;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return device == null ? null : new UsbSerialDevice(device, connection);
    }

    /** Connects to 127.0.0.1 at the port in system property usbserial.standin.port. */
    public synchronized boolean open() {
        if (isOpen()) {
            return true;
        }
        Integer port = Integer.getInteger(PORT_PROPERTY);
        if (port == null) {
            return false;
        }
        try {
            Socket connected = new Socket(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
            connected.setTcpNoDelay(true);
            socket = connected;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void close() {
        Socket open = socket;
        socket = null;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public boolean isOpen() {
        Socket open = socket;
        return open != null && !open.isClosed();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    /** Sends the bytes; ignored while closed, an I/O error closes the port. */
    public synchronized void write(byte[] buffer) {
        Socket open = socket;
        if (open == null || buffer == null) {
            return;
        }
        try {
            OutputStream out = open.getOutputStream();
            out.write(buffer);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Hands every chunk received to the callback on a daemon thread until the socket closes. */
    public int read(UsbReadCallback callback) {
        Socket open = socket;
        if (open == null || callback == null) {
            return 0;
        }
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                InputStream in = open.getInputStream();
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (count > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer, count));
                    }
                }
            } catch (IOException e) {
                // socket closed
            } finally {
                synchronized (this) {
                    if (socket == open) {
                        close();
                    }
                }
            }
        }, "UsbSerialDevice-read");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }
}
