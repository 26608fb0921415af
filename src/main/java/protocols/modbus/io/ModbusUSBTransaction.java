/*
 * Runs one Modbus request and response exchange over a USB master connection, using the
 * transport's CRC-framed write and read calls. executeWithCRC holds a per-instance lock and
 * connects first if the connection reports it is not connected. It then sends the request and
 * reads the reply, retrying on I/O errors. A reply that is an ExceptionResponse is raised as a
 * ModbusSlaveException. The transaction ID counter is static, so every instance draws IDs from one
 * shared sequence.
 */
package protocols.modbus.io;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import protocols.modbus.net.USBMasterConnection;
import protocols.modbus.util.AtomicCounter;
import net.wimpi.modbus.util.Mutex;

public class ModbusUSBTransaction implements ModbusTransaction {
    /**
     * Shared by all instances: each send attempt takes the next value, and getTransactionID
     * reports the latest value across all of them, not one tied to this instance.
     */
    private static final AtomicCounter c_TransactionID = new AtomicCounter(0);
    private USBMasterConnection m_Connection;
    /**
     * Taken from m_Connection and fetched again after each connect, so sends go through whatever
     * transport the connection holds at that point.
     */
    private ModbusTransport m_IO;
    private ModbusRequest m_Request;
    private ModbusResponse m_Response;
    private boolean m_ValidityCheck = true;
    private int m_Retries = 0;
    /**
     * Serializes executeWithCRC on this instance, so two threads cannot interleave their writes
     * and reads on the same transport.
     */
    private final Mutex m_TransactionLock = new Mutex();

    public ModbusUSBTransaction(USBMasterConnection connection) {
        setConnection(connection);
    }

    /**
     * Replacing the connection also replaces the transport, which keeps the two tied to the same
     * connection.
     */
    public void setConnection(USBMasterConnection connection) {
        m_Connection = connection;
        m_IO = m_Connection.getModbusTransport();
    }

    @Override
    public void setRequest(ModbusRequest request) {
        m_Request = request;
    }

    @Override
    public ModbusRequest getRequest() {
        return m_Request;
    }

    @Override
    public ModbusResponse getResponse() {
        return m_Response;
    }

    @Override
    public int getTransactionID() {
        return c_TransactionID.get();
    }

    @Override
    public void setRetries(int num) {
        m_Retries = num;
    }

    @Override
    public int getRetries() {
        return m_Retries;
    }

    @Override
    public void setCheckingValidity(boolean b) {
        m_ValidityCheck = b;
    }

    @Override
    public boolean isCheckingValidity() {
        return m_ValidityCheck;
    }

    @Override
    public void executeWithCRC() throws ModbusException {
        // Checked before the lock is taken, so a missing request or connection fails without
        // waiting on another thread.
        assertExecutable();
        try {
            m_TransactionLock.acquire();
            // Connect if needed
            if (!m_Connection.isConnected()) {
                try {
                    m_Connection.connect(null);
                    m_IO = m_Connection.getModbusTransport();
                } catch (Exception e) {
                    throw new ModbusIOException("Connecting failed.");
                }
            }
            // m_Retries counts extra attempts: 0 means one try and 2 means up to three. Every
            // attempt stamps the request with a fresh transaction ID.
            for (int reps = 0; reps <= m_Retries; reps++) {
                try {
                    m_Request.setTransactionID(c_TransactionID.increment());

                    m_IO.writeMessageCRC(m_Request);

                    m_Response = m_IO.readResponseCRC();
                    break;
                } catch (ModbusIOException e) {
                    // Earlier I/O errors are swallowed and the request is resent; only the final
                    // failure is reported, carrying its message.
                    if (reps == m_Retries) {
                        throw new ModbusIOException("Executing transaction failed: " + e.getMessage());
                    }
                }
            }
            if (m_Response instanceof ExceptionResponse) {
                throw new ModbusSlaveException(((ExceptionResponse) m_Response).getExceptionCode());
            }
            if (isReconnecting()) {
                m_Connection.close();
            }
            if (isCheckingValidity()) {
                checkValidity();
            }
        } catch (InterruptedException e) {
            throw new ModbusIOException("Thread acquiring lock was interrupted.");
        } finally {

            // Runs on every exit, including a failed connect and the slave exception thrown above.
            m_TransactionLock.release();
        }
    }

    private void assertExecutable() throws ModbusException {
        if ((m_Request == null) || (m_Connection == null)) {
            throw new ModbusException("Assertion failed, transaction not executable");
        }
    }

    protected void checkValidity() {

    }

    public boolean isReconnecting() {
        return false;
    }

    @Override
    public void execute() {
    }
}
