/*
 * Checks the RTU framing that ModbusTCPTransaction.executeWithCRC sends over TCP, against a
 * loopback server that answers one connection. The request must go out as a bare frame ending in
 * its CRC, and a good reply must be parsed. A corrupted CRC, an exception reply, silence and a
 * closed port must each end in their own exception. serve starts the server and returns a
 * connection set up for it, read runs one request over that connection, and frame builds every
 * expected and replied byte sequence.
 */
package protocols.modbus.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.util.ModbusUtil;
import org.junit.Test;
import protocols.modbus.net.TCPMasterConnection;

/**
 * RTU framing over TCP, against a loopback server that answers one crafted frame.
 */
public class ModbusTCPTransactionTest {

    /** Bytes the fake server received. */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Server of the latest serve call. It is joined so that received is complete before it is
     * compared.
     */
    private Thread server;

    /** Frame of the given bytes with its CRC appended; the USB framing cases use it too. */
    public static byte[] frame(int... bytes) {
        // Two extra bytes hold the CRC.
        byte[] f = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
        }
        // The CRC covers only the given bytes. Its two values are appended in the order
        // calculateCRC returns them.
        int[] crc = ModbusUtil.calculateCRC(f, 0, bytes.length);
        f[bytes.length] = (byte) crc[0];
        f[bytes.length + 1] = (byte) crc[1];
        return f;
    }

    /** Starts a server that reads the 8-byte request and sends reply (nothing when null). */
    private TCPMasterConnection serve(byte[] reply) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port, and the backlog of 1 suits the single
        // expected client.
        ServerSocket ss = new ServerSocket(0, 1, loopback);
        server = new Thread(() -> {
            // Both sockets are resources here, so each server accepts one connection and then
            // shuts down.
            try (ss; Socket s = ss.accept()) {
                // The read timeout ends the thread after 5 s if the client never sends its
                // request.
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                // A read request frame is 8 bytes: unit 1, function 1, address 2, count 2 and CRC
                // 2.
                received.write(in.readNBytes(8));
                if (reply != null) {
                    s.getOutputStream().write(reply);
                }
                // Keeps collecting until the client closes, so any bytes sent after the frame
                // would show up in the comparison.
                in.transferTo(received); // until the client closes
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive when a test leaves the server blocked.
        server.setDaemon(true);
        server.start();
        TCPMasterConnection con = new TCPMasterConnection(loopback);
        con.setPort(ss.getLocalPort());
        con.setTimeoutConnect(1000);
        // noAnswerTimesOut measures its elapsed time against this 200 ms.
        con.setTimeoutResponse(200);
        return con;
    }

    /** Reads 2 registers at 0 from unit 1 with executeWithCRC. */
    private static ModbusTCPTransaction read(TCPMasterConnection con) throws Exception {
        ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest(0, 2);
        req.setUnitID(1);
        ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
        trans.setRequest(req);
        trans.executeWithCRC();
        return trans;
    }

    @Test
    public void parsesAnswerAndRejectsBadCrc() throws Exception {
        // Reply: unit 1, function 3, byte count 4, then registers 0x000A and 0x0102, which are
        // read as 10 and 258.
        TCPMasterConnection con = serve(frame(1, 3, 4, 0, 10, 1, 2));
        ReadMultipleRegistersResponse res = (ReadMultipleRegistersResponse) read(con).getResponse();
        assertEquals(10, res.getRegisterValue(0));
        assertEquals(258, res.getRegisterValue(1));
        con.close();
        // Waits for the server to finish draining after the close, so received is complete.
        server.join(2000);
        // only the request frame itself was sent
        assertArrayEquals(frame(1, 3, 0, 0, 0, 2), received.toByteArray());

        byte[] bad = frame(1, 3, 4, 0, 10, 1, 2);
        // Changes the last CRC byte while the data stays intact, so only the CRC check can fail.
        bad[bad.length - 1] ^= 0x55;
        try {
            read(serve(bad));
            fail("CRC error expected");
        } catch (ModbusIOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CRC"));
        }
    }

    @Test
    public void exceptionAnswerThrowsSlaveException() throws Exception {
        try {
            // 0x83 is function 3 with the exception bit set, and 2 is the exception code that
            // getType must report.
            read(serve(frame(1, 0x83, 2)));
            fail("slave exception expected");
        } catch (ModbusSlaveException e) {
            assertEquals(2, e.getType());
        }
    }

    @Test
    public void noAnswerTimesOut() throws Exception {
        TCPMasterConnection con = serve(null);
        long start = System.nanoTime();
        try {
            read(con);
            fail("timeout expected");
        } catch (ModbusIOException e) {
            long ms = (System.nanoTime() - start) / 1_000_000;
            assertTrue(e.getMessage(), e.getMessage().contains("timeout"));
            // At least 150 ms shows the 200 ms response timeout was waited for, with some slack.
            // Under 2000 ms shows the server's 5 s timeout did not end it.
            assertTrue("took " + ms + " ms", ms >= 150 && ms < 2000);
        }
    }

    @Test(expected = ModbusIOException.class)
    public void closedPortFailsToConnect() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket ss = new ServerSocket(0, 1, loopback);
        TCPMasterConnection con = new TCPMasterConnection(loopback);
        con.setPort(ss.getLocalPort());
        // With the listener closed before read, the connect is refused.
        ss.close();
        read(con);
    }
}
