package protocols.modbus.io;

import protocols.modbus.ModbusException;
import protocols.modbus.msg.ModbusRequest;
import protocols.modbus.msg.ModbusResponse;

/**
 * One request/response exchange over a connection, with a retry count and an optional validity
 * check.
 */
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
