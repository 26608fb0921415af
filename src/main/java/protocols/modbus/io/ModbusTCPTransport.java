package protocols.modbus.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

/**
 * Modbus transport over a TCP socket. The CRC methods send and read RTU frames over the socket;
 * the others are Modbus TCP (MBAP header) and are handed on to jamod's ModbusTCPTransport.
 */
public class ModbusTCPTransport implements ModbusTransport {
    private net.wimpi.modbus.io.ModbusTCPTransport m_TCPTransport;
    private Socket m_Socket;
    private BytesInputStream m_ByteIn;
    private DataInputStream m_Input;
    private DataOutputStream m_Output;

    public ModbusTCPTransport(Socket socket) {
        try {
            setSocket(socket);
        } catch (IOException ex) {
            if (Modbus.debug) {
                System.out.println("ModbusTCPTransport::Socket invalid.");
            }
            throw new IllegalStateException("Socket invalid.");
        }
    }

    public void setSocket(Socket sock) throws IOException {
        prepareStreams(sock);
    }

    @Override
    public void close() throws IOException {
        m_TCPTransport.close();
        m_Socket.close();
    }

    @Override
    public void writeMessage(ModbusMessage msg) throws ModbusIOException {
        m_TCPTransport.writeMessage(msg);
    }

    @Override
    public void writeMessageCRC(ModbusMessage msg) throws ModbusIOException {
        try {
            // discard stale input
            while (m_Input.available() > 0) {
                m_Input.read();
            }
            BytesOutputStream bout = new BytesOutputStream(Modbus.MAX_MESSAGE_LENGTH);

            // Written without a header, so the CRC below covers exactly the bytes writeTo
            // produced.
            msg.setHeadless();
            msg.writeTo(bout);

            int[] crc = ModbusUtil.calculateCRC(bout.getBuffer(), 0, bout.size());
            // The checksum is appended as two bytes, crc[0] first.
            bout.writeByte(crc[0]);
            bout.writeByte(crc[1]);

            // Only the frame's own bytes are sent, not the whole buffer.
            m_Output.write(bout.getBuffer(), 0, bout.size());
            m_Output.flush();
        } catch (Exception ex) {
            throw new ModbusIOException("I/O exception - failed to write.");
        }
    }

    @Override
    public ModbusRequest readRequest() throws ModbusIOException {
        return m_TCPTransport.readRequest();
    }

    @Override
    public ModbusResponse readResponse() throws ModbusIOException {
        return m_TCPTransport.readResponse();
    }

    @Override
    public ModbusResponse readResponseCRC() throws ModbusIOException {
        try {
            synchronized (m_ByteIn) {
                byte[] buf = m_ByteIn.getBuffer();
                int crcOffset; // length of the frame without the CRC

                m_Input.readFully(buf, 0, 2);// slave, function
                int functionCode = ModbusUtil.unsignedByteToInt(buf[1]);

                if (ModbusUSBTransport.isEchoReply(functionCode)) {
                    // register + value (coil, or count of coils or registers)
                    m_Input.readFully(buf, 2, 4);
                    crcOffset = 6;
                } else if ((functionCode & Modbus.EXCEPTION_OFFSET) != 0) {
                    // exception code
                    m_Input.readFully(buf, 2, 1);
                    crcOffset = 3;
                } else {
                    // byte count + data
                    m_Input.readFully(buf, 2, 1);
                    int responseLength = ModbusUtil.unsignedByteToInt(buf[2]);
                    m_Input.readFully(buf, 3, responseLength);
                    crcOffset = responseLength + 3;
                }
                m_Input.readFully(buf, crcOffset, 2);// crc

                //calculate crc
                int[] crc = ModbusUtil.calculateCRC(buf, 0, crcOffset);
                if (ModbusUtil.unsignedByteToInt(buf[crcOffset]) != crc[0] ||
                        ModbusUtil.unsignedByteToInt(buf[crcOffset + 1]) != crc[1]) {
                    throw new ModbusIOException("CRC Error in received frame: " + crcOffset +
                            " bytes: " + ModbusUtil.toHex(buf, 0, crcOffset));
                }
                m_ByteIn.reset(buf, crcOffset + 2);

                // jamod gives an ExceptionResponse for any code it does not know, so for 0x83 too.
                ModbusResponse response = ModbusResponse.createModbusResponse(functionCode);

                // This frame has no 6-byte header, so the response is marked headless before
                // parsing.
                response.setHeadless();
                response.readFrom(m_ByteIn);

                return response;
            }
        } catch (ModbusIOException ex) {
            throw ex;
        } catch (SocketTimeoutException ex) {
            throw new ModbusIOException("Response timeout!");
        } catch (Exception ex) {
            throw new ModbusIOException("I/O exception - failed to read. " + ex.getMessage());
        }
    }

    private void prepareStreams(Socket socket) throws IOException {
        m_Socket = socket;
        // jamod's transport does the MBAP work on the same socket.
        m_TCPTransport = new net.wimpi.modbus.io.ModbusTCPTransport(socket);
        // Unbuffered, so available() in writeMessageCRC sees every stale byte.
        m_Input = new DataInputStream(socket.getInputStream());
        m_Output = new DataOutputStream(socket.getOutputStream());

        // The largest byte count, 255, needs 3 + 255 + 2 = 260 bytes, exactly this buffer.
        m_ByteIn = new BytesInputStream(260);
    }
}
