/*
 * Declares one Modbus request and response exchange with a retry count, a validity-check flag and
 * a transaction ID, run with or without CRC framing.
 */
package protocols.modbus.io;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public interface ModbusTransaction {
    void execute() throws ModbusException;

    void executeWithCRC() throws ModbusException;

    ModbusRequest getRequest();

    void setRequest(ModbusRequest request);

    ModbusResponse getResponse();

    int getTransactionID();

    void setRetries(int numRetries);

    int getRetries();

    void setCheckingValidity(boolean b);

    boolean isCheckingValidity();
}
