/*
 * Wraps one Modbus master link, either USB serial or TCP, chosen once in the constructor from the
 * stored protocol preference along with address, port and timeouts. Each read or write first calls
 * connect(), which opens the link only if it is down and reports failure through a toast and the
 * StatusLog instead of throwing. The call then builds a request for the given unit ID and wraps
 * the connection in a matching transaction. The transaction runs CRC-framed for the two RTU
 * protocols and with plain execute() for TCP. The request, response, transaction and status fields
 * are replaced by each call, so their contents belong only to the call that just ran.
 */
package protocols;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import ecs.greenviewm.GlobalSettings;
import ecs.greenviewm.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import protocols.modbus.io.ModbusTCPTransaction;
import protocols.modbus.io.ModbusTransaction;
import protocols.modbus.io.ModbusUSBTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterResponse;
import protocols.modbus.net.TCPMasterConnection;
import protocols.modbus.net.USBMasterConnection;
import net.wimpi.modbus.procimg.SimpleRegister;

public class Modbus_RTU {


	public final String TAG = "ModbusRTU";

	/**
	 * Negative codes returned by findDevices and readTypeID, sharing the int return with a found
	 * unit ID or a register value; callers compare against these constants.
	 */
	public final int ERROR_CONNECTING = -1;
	public final int ERROR_SENDING_REQUEST = -2;
	public final int ERROR_READING_RESPONSE = -3;

	// Basic Modbus Settings
	public final String PROTOCOL_MODBUS_RTU_VIA_TCP = "RTU_VIA_TCP";
	/**
	 * Only an exact match with this string selects USB; any other stored protocol, including both
	 * TCP variants, builds a TCP connection.
	 */
	public final String PROTOCOL_MODBUS_RTU_VIA_USB = "RTU_VIA_USB";
	public final String PROTOCOL_MODBUS_TCP = "TCP";

	// Some Objects for transactions
	private ReadMultipleRegistersRequest req = null;
	private ReadMultipleRegistersResponse res = null;
	private WriteSingleRegisterRequest reqWrite = null;
	private WriteSingleRegisterResponse resWrite = null;
	private ModbusTransaction trans = null;

	// Connection
	private USBMasterConnection conUSB;
	private TCPMasterConnection conTCP;
	/**
	 * Every call except readAllRegisters sets this false first, and each call sets it true only
	 * after the transaction ran without a ModbusException; the code after the transaction reads it
	 * to choose between a result and an error.
	 */
	boolean transactionStatus = false;

	// Context from main activity
	private final Context context;

	// Shared Preferences for default Settings
	final SharedPreferences preferences;

	// Protocol Settings
	public final String ipAdressString;
	public final String portString;
	public final String usbPortString;
	public final int timeoutConnect;
	public final int timeoutResponse;
	public final String protocol;

	// Log
	private final StatusLog log;

	/**
	 * Settings come from the shared preference file, falling back to string resources for IP, port
	 * and timeouts and to an empty USB port; port and timeouts are stored as strings and parsed
	 * here, so a non-numeric value throws NumberFormatException out of the constructor.
	 */
	public Modbus_RTU(final Context context, StatusLog statusLog) {

		this.context = context;
		this.log = statusLog;
		// Inet address object + exception manager
		InetAddress addr = null;

		// Shared preferences for global settings storage
		preferences = context.getSharedPreferences(
				GlobalSettings.sharedPrefFile, Context.MODE_PRIVATE);

		// Fill connection parameters with preference values
		this.ipAdressString = preferences.getString("ip", context
				.getResources().getString(R.string.defaultIP));
		this.portString = preferences.getString("port", context.getResources()
				.getString(R.string.defaultPort));
		this.usbPortString = preferences.getString("usbPort", "");
		this.timeoutConnect = Integer.parseInt(preferences.getString(
				"timeoutConnect",
				context.getResources().getString(
						R.string.defaultTimeoutConnect)));
		this.timeoutResponse = Integer.parseInt(preferences
				.getString("timeoutResponse", context.getResources().getString(
						R.string.defaultTimeoutResponse)));
		this.protocol = preferences.getString("protocol",
				PROTOCOL_MODBUS_RTU_VIA_TCP);
		try {
			// The host lookup runs even in USB mode; on failure addr stays null and only a log
			// line records it.
			addr = InetAddress.getByName(ipAdressString);
		} catch (UnknownHostException e1) {
			statusLog.addLogString("IP invalid ");
			e1.printStackTrace();
		}
		// Parsed in both modes, so an unparsable port string fails construction even when USB is
		// selected.
		int port = Integer.parseInt(portString);

		// USB
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {

			// Debug
			Log.d("MODBUS RTU Modul", "Constructor: Creating new USB Master connection,port:"
					+ usbPortString
					+ " timeout:"
					+ timeoutConnect
					+ "timeoutresponse" + timeoutResponse);

			// USB connection
			conUSB = new USBMasterConnection(context);
			// Exactly one of conUSB and conTCP is created; every other method branches on protocol
			// the same way, so the field left null is never touched.
			conUSB.setPort(usbPortString);
			conUSB.setTimeoutConnect(timeoutConnect);
			conUSB.setTimeoutResponse(timeoutResponse);

		} else {
			Log.d("MODBUS RTU Modul", "Constructor: Creating new TCP Master connection,port:"
					+ port
					+ " timeout:"
					+ timeoutConnect
					+ "timeoutresponse" + timeoutResponse);

			// TCP connection
			conTCP = new TCPMasterConnection(addr);
			conTCP.setPort(port);
			conTCP.setTimeoutConnect(timeoutConnect);
			conTCP.setTimeoutResponse(timeoutResponse);
		}
	}

	// Disconnect
	public void disconnect() {

		// Closes only the connection this instance created, using the same protocol test as the
		// constructor.
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			conUSB.close();
		} else {
			conTCP.close();
		}
		Log.d("Modbus RTU","Connection closed");
	}


	// Connect
	public void connect() {

		// USB
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {

			// Does nothing when already connected, which lets every read and write call connect()
			// unconditionally before its request.
			if (!conUSB.isConnected()) {
				try {

					Log.d("ModbusRTU", "connect!");
					conUSB.connect(context);
					log.addLogString("Connected with: " + conUSB.getPort());
					// The success toast depends on the state after connect() returns; exceptions
					// are caught below, so callers that care must check isConnected() themselves.
					if (conUSB.isConnected()) {
						showConnectingOK();
					}
				} catch (Exception e) {

					showConnectError();

					// Print error message
					log.addLogString("Connection failed with: "
							+ conUSB.getPort());
					log.addLogString(e.getMessage());
					e.printStackTrace();

					Log.d("ModbusRTU", "Read all Registers: Connect failed");
				}
			}

			// TCP
		} else {

			if (!conTCP.isConnected()) {
				try {

					Log.d("ModbusRTU", "connect!");
					conTCP.connect();
					log.addLogString("Connected with IP " + conTCP.getAddress()
							+ " and Port " + conTCP.getPort());
					if (conTCP.isConnected()) {
						showConnectingOK();
					}
				} catch (Exception e) {

					showConnectError();
					// Print error message
					log.addLogString("Connection failed with IP "
							+ conTCP.getAddress() + " and Port "
							+ conTCP.getPort());
					log.addLogString(e.getMessage());
					e.printStackTrace();

					Log.d("ModbusRTU", "Read all Registers: Connect failed");
				}
			}
		}
	}

	// Check connection
	public boolean isConnected() {
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			return conUSB.isConnected();
		} else {
			return conTCP.isConnected();
		}
	}


	// Show message while connecting
	public void showConnecting() {
		// Print connecting message
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Posted to the main looper, so the toast is shown on the UI thread even when
				// connect() runs on a worker thread.
				Toast.makeText(context, "Connecting to converter....",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	// Show message for successful connect
	public void showConnectingOK() {
		// Print connect OK message
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Connect OK!", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	// Show message for failed connect
	public void showConnectError() {
		// Print connect error message
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Connect failed", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	// Read out multiple registers and returns a Array List of values
	public ArrayList<Integer> readAllRegisters(int address, int offset,
			int registerNumbers) throws ModbusException  {
		// Declared outside the loop so the catch can report how many registers were read before
		// the failure.
		int i = 0;

		// The outcome of connect() is not checked here; any ModbusException from the transaction
		// below propagates to the caller.
		this.connect();

		// Fill request with device address, register ref and variable number
		// of registers
		req = new ReadMultipleRegistersRequest(offset, registerNumbers);
		// Set UnitID
		req.setUnitID(address);
		// Create Transaction Handler for USB oder TCP
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			trans = new ModbusUSBTransaction(conUSB);
		} else {
			trans = new ModbusTCPTransaction(conTCP);
		}
		trans.setRequest(req);
		// RTU oder TCP
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_TCP) || protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			// RTU_VIA_TCP and RTU_VIA_USB both use the CRC-framed execute; only the plain TCP
			// protocol reaches execute().
			trans.executeWithCRC();
		} else {
			trans.execute();
		}
		log.addLogString("Performed transaction ");
		// Reached only when the transaction threw nothing, since a ModbusException leaves the
		// method above; the Tx line is logged after sending.
		transactionStatus = true;
		log.addLogString("Tx: " + req.getHexMessage());
		// Get Response
		res = (ReadMultipleRegistersResponse) trans.getResponse();
		// Add response in a new Array List
		ArrayList<Integer> resValues = new ArrayList<Integer>();
		if (transactionStatus) {
			try {

				log.addLogString("Rx: " + res.getHexMessage());
				// Fill array list with values we just received
				for (i = 0; i < registerNumbers; i++) {
					// Values are added in response order, so list index 0 is the register at
					// offset; asking for 3 registers and receiving 2 stops at i = 2 and raises
					// "Response holds 2 of 3 registers".
					resValues.add(res.getRegisterValue(i));
				}
			} catch (IndexOutOfBoundsException e) {
				log.addLogString("ReadAllRegisters: IndexOutOfBoundsException at Index: "
						+ i);
				// A short answer would shift every later register, so it counts as a failed read.
				throw new ModbusIOException("Response holds " + i + " of " + registerNumbers + " registers");
			}
		}
		// A successful call returns exactly registerNumbers values; with registerNumbers 0 the
		// loop adds nothing and the list comes back empty.
		return resValues;
	}

	// Find a modbus device by its slave ID
	public int findDevices(int slaveID) {

		// Probes a unit by reading one register at address 0; completing the transaction without a
		// ModbusException counts as found, and the unit ID itself is returned.
		transactionStatus = false;
		this.connect();
		// Returns -1 here because connect() only logs and toasts on failure.
		if (!isConnected()) {
			return ERROR_CONNECTING;
		}
		req = new ReadMultipleRegistersRequest(0, 1);
		req.setUnitID(slaveID);

		// Handle USB and TCP
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			trans = new ModbusUSBTransaction(conUSB);
		} else {
			trans = new ModbusTCPTransaction(conTCP);
		}
		trans.setRequest(req);
		log.addLogString("Performed search SlaveID: " + slaveID);

		try {

			// RTU or TCP
			if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_TCP) || protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {

				trans.executeWithCRC();
			} else {
				trans.execute();
			}
			log.addLogString("Device found");
			transactionStatus = true;
		} catch (ModbusException e) {
			log.addLogString("No device found");
			log.addLogString(e.getMessage());
			e.printStackTrace();
			return ERROR_SENDING_REQUEST;
		}
		res = (ReadMultipleRegistersResponse) trans.getResponse();
		if (transactionStatus) {
			return slaveID;
		}
		else {
			return ERROR_READING_RESPONSE;
		}
	}

	/**
	 * Returns the first register at offset from unit id, or ERROR_CONNECTING (-1),
	 * ERROR_SENDING_REQUEST (-2) or ERROR_READING_RESPONSE (-3).
	 */
	public int readTypeID(int id, int offset) {
		// Same probe as findDevices but at a caller-chosen offset and returning the register
		// value; the connection, transaction and response steps each map their failure to their
		// own negative code.
		transactionStatus = false;
		this.connect();
		if (!isConnected()) {
			return ERROR_CONNECTING;
		}
		req = new ReadMultipleRegistersRequest(offset, 1);
		req.setUnitID(id);

		// USB
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			trans = new ModbusUSBTransaction(conUSB);
		} else {
			trans = new ModbusTCPTransaction(conTCP);
		}
		trans.setRequest(req);

		try {

			// Executing the transaction
			if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_TCP) || protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
				trans.executeWithCRC();

			} else {
				trans.execute();
			}
			transactionStatus = true;
		} catch (ModbusException e) {
			log.addLogString(e.getMessage());
			e.printStackTrace();
			return ERROR_SENDING_REQUEST;
		}
		try {
			// The cast sits inside the try so a response of another type is also reported as
			// ERROR_READING_RESPONSE.
			res = (ReadMultipleRegistersResponse) trans.getResponse();
		} catch (Exception e) {
			log.addLogString("Modbus Error in read type id, trans.getResponse:"+e.getMessage());
			return ERROR_READING_RESPONSE;
		}

		return res.getRegisterValue(0);
	}

	/**
	 * A ModbusException during execution is only logged at first, then turned into a
	 * ModbusIOException after the response is fetched; no negative codes are returned here.
	 */
	public int readSlaveID(int address, int regOffset) throws ModbusIOException {

		transactionStatus = false;
		this.connect();

		req = new ReadMultipleRegistersRequest(regOffset, 1);
		req.setUnitID(address);

		// USB
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			trans = new ModbusUSBTransaction(conUSB);

			// TCP or RTU
		} else {
			trans = new ModbusTCPTransaction(conTCP);
		}
		trans.setRequest(req);
		try {

			// Executing the transaction
			if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_TCP)|| protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
				trans.executeWithCRC();
			} else {
				trans.execute();
			}
			transactionStatus = true;
		} catch (ModbusException e) {
			log.addLogString(e.getMessage());
			e.printStackTrace();
		}
		res = (ReadMultipleRegistersResponse) trans.getResponse();

		if (!transactionStatus) {
			throw new ModbusIOException("Error while Read Slave ID");
		}
		return res.getRegisterValue(0);
	}

	/**
	 * Writes value into the register at regOffset of unit address and returns the echoed register
	 * value.
	 */
	public int writeSlaveID(int address, int value, int regOffset)
			throws ModbusIOException {

		transactionStatus = false;
		this.connect();

		// prepare the register
		SimpleRegister dataReg = new SimpleRegister(value);

		// SimpleRegister carries value as one 16-bit register, e.g. 300 is sent as 0x012C.
		reqWrite = new WriteSingleRegisterRequest(regOffset, dataReg);
		reqWrite.setUnitID(address);

		// USB
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			trans = new ModbusUSBTransaction(conUSB);
		} else {
			trans = new ModbusTCPTransaction(conTCP);
		}
		trans.setRequest(reqWrite);
		try {

			// Executing the transaction
			if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_TCP) || protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
				trans.executeWithCRC();

			} else {
				trans.execute();
			}
			// Set only when no ModbusException was thrown; the check below turns a failed write
			// into a ModbusIOException after the response is fetched.
			transactionStatus = true;
		} catch (ModbusException e) {
			log.addLogString(e.getMessage());
			e.printStackTrace();
		}

		resWrite = (WriteSingleRegisterResponse) trans.getResponse();

		if (!transactionStatus) {
			throw new ModbusIOException("Error while WriteSlaveID");
		}

		return resWrite.getRegisterValue();
	}

	/**
	 * Writes command into the register at regOffset of unit address and returns the echoed register
	 * value.
	 */
	public int writeCommand(int address, int command, int regOffset)
			throws ModbusIOException {

		// Same write flow as writeSlaveID, plus a debug log of the response bytes in hex.
		transactionStatus = false;
		this.connect();

		// prepare the register
		SimpleRegister dataReg = new SimpleRegister(command);

		reqWrite = new WriteSingleRegisterRequest(regOffset, dataReg);
		reqWrite.setUnitID(address);

		// USB
		if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
			trans = new ModbusUSBTransaction(conUSB);
		} else {
			trans = new ModbusTCPTransaction(conTCP);
		}
		trans.setRequest(reqWrite);
		try {

			// Executing the transaction
			if (protocol.equals(PROTOCOL_MODBUS_RTU_VIA_TCP) || protocol.equals(PROTOCOL_MODBUS_RTU_VIA_USB)) {
				trans.executeWithCRC();
			} else {
				trans.execute();
			}
			transactionStatus = true;
		} catch (ModbusException e) {
			log.addLogString(e.getMessage());
			e.printStackTrace();
		}
		resWrite = (WriteSingleRegisterResponse) trans.getResponse();

		if (!transactionStatus) {
			throw new ModbusIOException("Error while WriteSlaveID");
		}

		Log.d("Modbus RTU","cmd response: "+resWrite.getHexMessage());
		return resWrite.getRegisterValue();
	}

}
