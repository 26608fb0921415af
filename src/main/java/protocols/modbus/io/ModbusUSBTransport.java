/*
 * Carries Modbus frames over a USB serial device. Outgoing messages are serialized and written
 * straight to the device, while every read method takes bytes from a pipe whose write end is
 * exposed as m_InputOutputStream. All reads parse into one shared 260-byte buffer and hold its
 * lock while they do. The CRC path sends a headless frame followed by two CRC bytes. It reads
 * replies whose length it works out from the function code and byte count, then checks the CRC
 * before building the response. The plain read methods instead expect a six-byte header that
 * carries the length.
 */
package protocols.modbus.io;

import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketException;
import java.util.Arrays;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

public class ModbusUSBTransport implements ModbusTransport {
    static final String TAG = "ModbusUSBTransport";
    /**
     * Number of polls, about 1 ms apart, that readResponseCRC allows for each stage of waiting on
     * a reply.
     */
    int m_Timeout;
    /**
     * Write end of the pipe that feeds m_Input. Bytes placed here are the only input the read
     * methods see, since none of them reads from usbSerialDevice.
     */
    public PipedOutputStream m_InputOutputStream;
    UsbSerialDevice usbSerialDevice;
    /**
     * Holds the buffer that each read fills and then parses. It is also the lock that lets only
     * one read use that buffer at a time.
     */
    private BytesInputStream m_ByteIn;
    private DataInputStream m_Input;

    /**
     * An IOException while building the streams becomes an IllegalStateException, so construction
     * either yields ready streams or fails.
     */
    public ModbusUSBTransport(UsbSerialDevice device, int timeout) {
        m_Timeout = timeout;
        try {
            setSocket(device);
        } catch (IOException ex) {
            if (Modbus.debug) {
                System.out.println("ModbusTCPTransport::Socket invalid.");
            }
            throw new IllegalStateException("Socket invalid.");
        }
    }

    public void setSocket(UsbSerialDevice sock) throws IOException {
        prepareStreams(sock);
    }

    @Override
    public void close() throws IOException {
        usbSerialDevice.close();
    }

    @Override
    public void writeMessage(ModbusMessage msg) throws
            ModbusIOException {
        try {
            // Writes the message as it serializes itself, header included, in a single device
            // write, with no CRC added.
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            msg.writeTo(dataOut);

            usbSerialDevice.write(bytesOut.toByteArray());

        } catch (Exception ex) {
            throw new ModbusIOException("I/O exception - failed to write.");
        }

    }


    @Override
    public void writeMessageCRC(ModbusMessage msg) throws
            ModbusIOException {
        try {
            // discard stale input
            while (m_Input.available() > 0) {
                m_Input.read();
            }
            BytesOutputStream bout = new BytesOutputStream(Modbus.MAX_MESSAGE_LENGTH);
            bout.reset();

            // In headless form the TCP-style header is left out, so only the slave address,
            // function code and data are written and covered by the CRC.
            msg.setHeadless();
            msg.writeTo(bout);

            int size = bout.size();
            // The CRC covers exactly the size bytes written so far. crc[0] is appended first, then
            // crc[1], the same order in which readResponseCRC compares them.
            int[] crc = ModbusUtil.calculateCRC(bout.getBuffer(), 0, size);
            bout.writeByte(crc[0]);
            bout.writeByte(crc[1]);
            size = bout.size();
            // Only the frame and its CRC go out, not the rest of the 256-byte buffer.
            byte[] buf = Arrays.copyOf(bout.getBuffer(), size);

            usbSerialDevice.write(buf);


        } catch (Exception ex) {
            // On any write failure the device is closed before the error is reported.
            Log.e(TAG, "Could not write to output strem, try to close connection!");
            usbSerialDevice.close();

            throw new ModbusIOException("I/O exception - failed to write.");
        }
    }


    @Override
    public ModbusRequest readRequest() throws ModbusIOException {
        try {
            synchronized (m_ByteIn) {
                byte[] buf = m_ByteIn.getBuffer();

                // The header is six bytes, and its last two, at offset 4, give the count of bytes
                // that follow. For example, 6 means a 12-byte message.
                if (m_Input.read(buf, 0, 6) == -1) {
                    throw new EOFException(
                            "Premature end of stream (Header truncated)."
                    );
                }
                short len = ModbusUtil.registerToShort(buf, 4);
                if (m_Input.read(buf, 6, len) == -1) {
                    throw new ModbusIOException(
                            "Premature end of stream (Message truncated)."
                    );
                }
                m_ByteIn.reset(buf, len + 6);
                // Skipping 7 passes the six header bytes and the unit byte, landing on the
                // function code.
                m_ByteIn.skip(7);
                int functionCode = m_ByteIn.readUnsignedByte();
                // Rewinds so the request parses the whole message, header included.
                m_ByteIn.reset();
                ModbusRequest request = ModbusRequest.
                        createModbusRequest(functionCode);
                request.readFrom(m_ByteIn);
                return request;
            }
        } catch (EOFException e) {
            // End of stream and socket errors are raised as a ModbusIOException built with true,
            // apart from other failures, which get a message instead.
            throw new ModbusIOException(true);
        } catch (SocketException e) {

            throw new ModbusIOException(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ModbusIOException("I/O exception - failed to read.");
        }
    }

    /**
     * Polls m_Input.available() until numOfBytes are buffered, sleeping 1 ms between checks, and
     * returns false once retry polls have all fallen short. For example, retry 3 gives up after
     * the third poll. An I/O error counts as a failed poll, and an interrupt during the sleep is
     * re-flagged while polling goes on.
     */
    private boolean waitUntilAvailable(int numOfBytes, int retry) {
        while (true) {
            try {
                int availableBytes = m_Input.available();

                if (availableBytes >= numOfBytes) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (--retry == 0) {
                return false;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Replies to functions 5, 6, 15 and 16 echo an address and a value or count: 6 bytes plus
     * CRC, with no byte count.
     */
    static boolean isEchoReply(int functionCode) {
        return functionCode == Modbus.WRITE_COIL || functionCode == Modbus.WRITE_SINGLE_REGISTER
                || functionCode == Modbus.WRITE_MULTIPLE_COILS || functionCode == Modbus.WRITE_MULTIPLE_REGISTERS;
    }

    @Override
    public ModbusResponse readResponseCRC() throws ModbusIOException {
        try {
            synchronized (m_ByteIn) {
                int crcOffset;
                int responseLength = 0;
                int functionCode;
                byte[] buf = m_ByteIn.getBuffer();

                // Each stage waits up to m_Timeout polls on its own, so a whole reply can take
                // about twice that.
                if (!waitUntilAvailable(3, m_Timeout)) {
                    throw new ModbusIOException("Response timeout!");
                }
                m_Input.read(buf, 0, 3);// slave, function, size
                functionCode = ModbusUtil.unsignedByteToInt(buf[1]);

                if (isEchoReply(functionCode)) {
                    //functionCode 5, 6, 15 and 16   6 Bytes response + 2 Bytes CRC
                    if (!waitUntilAvailable(5, m_Timeout)) {
                        throw new ModbusIOException("Response timeout!");
                    }
                    m_Input.readFully(buf, 3, 5);
                    crcOffset = 6;
                } else {
                    // Byte 2 counts the data bytes; e.g. 4 gives 3 + 4 + 2 = 9 bytes with the CRC
                    // at offset 7. In an exception reply it is the exception code, and only the
                    // CRC follows.
                    responseLength = (functionCode & Modbus.EXCEPTION_OFFSET) != 0 ? 0 : ModbusUtil.unsignedByteToInt(buf[2]);

                    // The data and the CRC are awaited together. An exception reply waits for just
                    // its two CRC bytes: slave, function, code and CRC make 5 bytes, with the CRC
                    // at offset 3.
                    if (!waitUntilAvailable(responseLength + 2, m_Timeout)) {
                        throw new ModbusIOException("Response timeout!");
                    }

                    m_Input.readFully(buf, 3, responseLength + 2);// data, crc
                    crcOffset = responseLength + 3;
                }
                //calculate crc
                int[] crc = ModbusUtil.calculateCRC(buf, 0, crcOffset);
                // The CRC is recomputed over every byte before crcOffset and compared with the
                // received pair, one byte at a time. A mismatch aborts the read and dumps the
                // checked bytes in hex.
                if (ModbusUtil.unsignedByteToInt(buf[crcOffset]) != crc[0] ||
                        ModbusUtil.unsignedByteToInt(buf[crcOffset + 1]) != crc[1]) {
                    throw new ModbusIOException("CRC Error in received frame: " + crcOffset +
                            " bytes: " + ModbusUtil.toHex(m_ByteIn.getBuffer(), 0, crcOffset));
                }
                // Echo replies keep the function code read earlier. The others re-read it after
                // skipping the slave byte, which gives the same value.
                if (isEchoReply(functionCode)) {
                    m_ByteIn.reset(buf, 8);
                } else {
                    m_ByteIn.reset(buf, responseLength + 3 + 2);
                    m_ByteIn.skip(1);
                    functionCode = m_ByteIn.readUnsignedByte();
                }

                // Rewinds to the slave byte so the headless response parses the frame from its
                // start.
                m_ByteIn.reset();

                ModbusResponse response = ModbusResponse.
                        createModbusResponse(functionCode);

                response.setHeadless();
                response.readFrom(m_ByteIn);

                return response;
            }
        } catch (Exception ex) {
            // Every failure, timeouts and CRC errors included, is rewrapped with its message
            // appended, so callers see only ModbusIOException.
            ex.printStackTrace();
            throw new ModbusIOException("I/O exception - failed to read." + ex.getMessage());
        }
    }


    @Override
    public ModbusResponse readResponse() throws ModbusIOException {
        try {
            synchronized (m_ByteIn) {
                byte[] buf = m_ByteIn.getBuffer();

                // Uses the same six-byte header framing and function-code lookup as readRequest,
                // but builds a response.
                if (m_Input.read(buf, 0, 6) == -1) {
                    throw new ModbusIOException(
                            "Premature end of stream (Header truncated)."
                    );
                }
                short len = ModbusUtil.registerToShort(buf, 4);
                if (m_Input.read(buf, 6, len) == -1) {
                    throw new ModbusIOException(
                            "Premature end of stream (Message truncated)."
                    );
                }
                m_ByteIn.reset(buf, len + 6);
                m_ByteIn.skip(7);
                int functionCode = m_ByteIn.readUnsignedByte();
                m_ByteIn.reset();
                ModbusResponse response = ModbusResponse.
                        createModbusResponse(functionCode);
                response.readFrom(m_ByteIn);

                return response;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ModbusIOException("I/O exception - failed to read.");
        }
    }

    /**
     * Creates a new pipe pair, so any earlier m_InputOutputStream is replaced and its unread bytes
     * can no longer be reached.
     */
    private void prepareStreams(UsbSerialDevice uart) throws IOException {
        usbSerialDevice = uart;
        m_InputOutputStream = new PipedOutputStream();

        m_Input = new DataInputStream(new PipedInputStream(m_InputOutputStream));

        m_ByteIn = new BytesInputStream(260);
    }
}
