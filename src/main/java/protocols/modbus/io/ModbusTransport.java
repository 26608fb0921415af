/*
 * Declares writing Modbus messages and reading requests or responses over a link, with
 * CRC-suffixed write and read counterparts and a close for the link.
 */
package protocols.modbus.io;

import java.io.IOException;

import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public interface ModbusTransport {
    void writeMessage(ModbusMessage msg) throws ModbusIOException;

    void writeMessageCRC(ModbusMessage msg) throws ModbusIOException;

    ModbusRequest readRequest() throws ModbusIOException;

    ModbusResponse readResponse() throws ModbusIOException;

    ModbusResponse readResponseCRC() throws ModbusIOException;

    void close() throws IOException;
}
