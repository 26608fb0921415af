/*
 * Stand-in for the field devices on the Modbus bus and for the TCP bus converter in front of them.
 * It is a stand-in for tests and manual runs, not a device simulator of any real product: each
 * unit is just 65536 holding registers, pre-set with the type ID and slave ID that the app's
 * src/main/res/xml/devices.xml expects, answering functions 3 and 6 as RTU frames (with CRC16)
 * or Modbus TCP (MBAP) frames on a loopback socket. Plain JDK only.
 */
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves a set of Modbus units over a loopback socket. The constructor reads device types from an
 * XML file, addUnit and setRegister fill each unit's 65536 registers, and start runs an accept
 * thread that hands every client to serveRtu or serveTcp, chosen by the mode fixed at
 * construction. Both framings pass each request PDU to the synchronized answer method, which reads
 * or writes the shared units map under the same lock as the public setters. Units can be added
 * before or while serving, and stop closes the server socket and every open client.
 */
public class ModbusDeviceStandIn {

    private static final String USAGE = "usage: ModbusDeviceStandIn <devices.xml> <port> <rtu|tcp>"
            + " <address>=<type>[:<register>=<value>,...] ...";
    private static final int RTU_FRAME = 8;

    /** One device type of devices.xml (only what the stand-in needs). */
    private static final class DeviceType {
        final String name;
        final int typeIDRegister, typeID, slaveIDRegister;

        DeviceType(Element device) {
            name = device.getAttribute("name");
            typeIDRegister = intChild(device, "typeIDRegister");
            typeID = intChild(device, "typeID");
            slaveIDRegister = intChild(device, "slaveIDRegisterLOWBYTE");
        }
    }

    /** One unit on the bus; type is null for a bare type ID that no device type has. */
    private static final class Unit {
        final DeviceType type;
        final int[] registers = new int[65536];

        Unit(DeviceType type) {
            this.type = type;
        }
    }

    private final boolean modbusTcp;
    private final List<DeviceType> types = new ArrayList<>();
    private final Map<Integer, Unit> units = new HashMap<>();
    private final Set<Socket> clients = new HashSet<>();
    private volatile ServerSocket server;

    public ModbusDeviceStandIn(File devicesXml, boolean modbusTcp) {
        this.modbusTcp = modbusTcp;
        try {
            NodeList devices = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(devicesXml).getElementsByTagName("device");
            for (int i = 0; i < devices.getLength(); i++) {
                types.add(new DeviceType((Element) devices.item(i)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + devicesXml + ": " + e.getMessage(), e);
        }
    }

    /** Adds (or replaces) the unit at address; type is a device name or a bare numeric type ID. */
    public synchronized void addUnit(int address, String type) {
        if (address < 1 || address > 247) {
            throw new IllegalArgumentException("unit address must be 1..247: " + address);
        }
        DeviceType deviceType = types.stream().filter(t -> t.name.equals(type)).findFirst().orElse(null);
        Unit unit = new Unit(deviceType);
        if (deviceType != null) {
            unit.registers[deviceType.typeIDRegister] = deviceType.typeID;
            unit.registers[deviceType.slaveIDRegister] = address & 0xFF;
        } else {
            int typeID;
            try {
                typeID = check(Integer.parseInt(type.trim()), "type ID");
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("no device type named " + type + " in devices.xml");
            }
            for (DeviceType t : types) {
                unit.registers[t.typeIDRegister] = typeID; // identifies as no device type
            }
        }
        units.put(address, unit);
    }

    public synchronized void removeUnit(int address) {
        units.remove(address);
    }

    public synchronized void setRegister(int address, int register, int value) {
        unit(address).registers[check(register, "register")] = check(value, "register value");
    }

    public synchronized int getRegister(int address, int register) {
        return unit(address).registers[check(register, "register")];
    }

    /** Listens on 127.0.0.1 (port 0 = any free port), serving each client on its own daemon thread. */
    public int start(int port) {
        try {
            server = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerSocket listening = server;
        daemon("ModbusDeviceStandIn-accept", () -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    synchronized (clients) {
                        if (listening.isClosed()) {
                            client.close(); // stop() ran meanwhile
                            return;
                        }
                        clients.add(client);
                    }
                    daemon("ModbusDeviceStandIn-client", () -> serve(client));
                }
            } catch (IOException closed) {
                // server socket closed by stop()
            }
        });
        return listening.getLocalPort();
    }

    public void stop() {
        closeQuietly(server);
        synchronized (clients) {
            clients.forEach(ModbusDeviceStandIn::closeQuietly);
            clients.clear();
        }
    }

    private void serve(Socket client) {
        try (client) {
            if (modbusTcp) {
                serveTcp(client.getInputStream(), client.getOutputStream());
            } else {
                serveRtu(client.getInputStream(), client.getOutputStream());
            }
        } catch (IOException e) {
            // client gone or stand-in stopped
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /** RTU: 8-byte requests with CRC; a window that is no good frame is slid on by one byte. */
    private void serveRtu(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int length = 0;
        int read;
        while ((read = in.read(buffer, length, buffer.length - length)) >= 0) {
            length += read;
            int pos = 0;
            // Frames are found by a valid CRC in an 8-byte window, not by the 3.5-character line
            // silence that real RTU devices use, so only requests exactly 8 bytes long are ever
            // recognized and longer ones get no reply at all.
            while (length - pos >= RTU_FRAME) {
                int address = buffer[pos] & 0xFF;
                int crc = (buffer[pos + 6] & 0xFF) | (buffer[pos + 7] & 0xFF) << 8;
                // unit 0 is never served, so zero padding can never start a frame
                if (address != 0 && crc16(buffer, pos, RTU_FRAME - 2) == crc) {
                    byte[] reply = answer(address, Arrays.copyOfRange(buffer, pos + 1, pos + 6));
                    if (reply != null) {
                        byte[] frame = new byte[reply.length + 3];
                        frame[0] = (byte) address;
                        System.arraycopy(reply, 0, frame, 1, reply.length);
                        int replyCrc = crc16(frame, 0, reply.length + 1);
                        frame[reply.length + 1] = (byte) replyCrc;
                        frame[reply.length + 2] = (byte) (replyCrc >>> 8);
                        out.write(frame);
                        out.flush();
                    }
                    pos += RTU_FRAME;
                } else {
                    pos++;
                }
            }
            System.arraycopy(buffer, pos, buffer, 0, length - pos);
            length -= pos;
        }
    }

    /** Modbus TCP: MBAP header (transaction, protocol 0, length, unit) then the PDU; no CRC. */
    private void serveTcp(InputStream input, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] header = new byte[7];
        while (true) {
            in.readFully(header);
            int length = u16(header, 4);
            if (length < 1) {
                return; // framing lost: drop the connection
            }
            byte[] pdu = new byte[length - 1];
            in.readFully(pdu);
            byte[] reply = u16(header, 2) == 0 ? answer(header[6] & 0xFF, pdu) : null;
            if (reply != null) {
                byte[] frame = Arrays.copyOf(header, 7 + reply.length);
                put16(frame, 4, reply.length + 1);
                System.arraycopy(reply, 0, frame, 7, reply.length);
                out.write(frame);
                out.flush();
            }
        }
    }

    /** Answers one request PDU (function code first); null = silence (no unit at that address). */
    private synchronized byte[] answer(int address, byte[] pdu) {
        Unit unit = units.get(address);
        // Address 0 gets silence here for writes too: real Modbus slaves carry out a broadcast
        // write to address 0 without replying, while this code neither replies nor stores the
        // value.
        if (address < 1 || address > 247 || unit == null || pdu.length == 0) {
            return null;
        }
        int function = pdu[0] & 0xFF;
        if (function != 3 && function != 6) {
            return new byte[] {(byte) (function | 0x80), 1};
        }
        if (pdu.length < 5) {
            return new byte[] {(byte) (function | 0x80), 3};
        }
        int register = u16(pdu, 1);
        int value = u16(pdu, 3);
        if (function == 3) {
            if (value < 1 || value > 125) {
                return new byte[] {(byte) 0x83, 3};
            }
            if (register + value > 65536) {
                return new byte[] {(byte) 0x83, 2};
            }
            byte[] reply = new byte[2 + 2 * value];
            reply[0] = 3;
            reply[1] = (byte) (2 * value);
            for (int i = 0; i < value; i++) {
                put16(reply, 2 + 2 * i, unit.registers[register + i]);
            }
            return reply;
        }
        unit.registers[register] = value;
        byte[] echo = Arrays.copyOf(pdu, 5);
        if (unit.type != null && register == unit.type.slaveIDRegister) {
            units.remove(address);
            units.put(value & 0xFF, unit); // the unit now answers at its new address only
        }
        return echo;
    }

    private Unit unit(int address) {
        Unit unit = units.get(address);
        if (unit == null) {
            throw new IllegalArgumentException("no unit at address " + address);
        }
        return unit;
    }

    private static int check(int value, String what) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException(what + " must be 0..65535: " + value);
        }
        return value;
    }

    private static int intChild(Element parent, String tag) {
        return Integer.parseInt(parent.getElementsByTagName(tag).item(0).getTextContent().trim());
    }

    /** CRC16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF; sent low byte first. */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 3 || !args[2].matches("rtu|tcp")) {
            System.err.println(USAGE);
            System.exit(2);
        }
        List<String> served = new ArrayList<>();
        int port;
        try {
            ModbusDeviceStandIn standIn = new ModbusDeviceStandIn(new File(args[0]), args[2].equals("tcp"));
            for (int i = 3; i < args.length; i++) {
                String[] unitAndRegisters = args[i].split(":", 2);
                String[] addressAndType = unitAndRegisters[0].split("=", 2);
                int address = Integer.parseInt(addressAndType[0].trim());
                standIn.addUnit(address, addressAndType[1]);
                if (unitAndRegisters.length > 1) {
                    for (String preset : unitAndRegisters[1].split(",")) {
                        String[] registerAndValue = preset.split("=", 2);
                        standIn.setRegister(address, Integer.parseInt(registerAndValue[0].trim()),
                                Integer.parseInt(registerAndValue[1].trim()));
                    }
                }
                served.add(unitAndRegisters[0]);
            }
            port = standIn.start(Integer.parseInt(args[1]));
        } catch (RuntimeException e) {
            System.err.println("ModbusDeviceStandIn: " + e.getMessage() + "\n" + USAGE);
            System.exit(2);
            return;
        }
        System.out.println("ModbusDeviceStandIn (" + args[2] + ") listening on 127.0.0.1:" + port
                + ", units: " + (served.isEmpty() ? "none" : String.join(" ", served)));
        System.out.flush();
        Thread.currentThread().join(); // run until killed
    }
}
