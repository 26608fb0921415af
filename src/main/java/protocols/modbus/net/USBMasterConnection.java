/*
 * Opens a USB serial adapter, picked by its device name, as the link for a Modbus master and feeds
 * the bytes it receives into a ModbusUSBTransport. A broadcast receiver, registered in the
 * constructor, handles permission results and attach and detach events, and either asks for
 * permission or calls searchAndOpenUSB. searchAndOpenUSB opens the port at 19200 baud, 8 data bits
 * and even parity, and then binds it to the transport. The receiver and connect/close share the
 * granted and m_Connected flags. A detach or close clears both flags, so the next connect asks for
 * permission again.
 */
package protocols.modbus.net;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import ecs.greenviewm.StartScreen;

import java.io.IOException;

import net.wimpi.modbus.Modbus;
import protocols.modbus.io.ModbusTransport;
import protocols.modbus.io.ModbusUSBTransport;

public class USBMasterConnection {

  private static final String TAG = "USBMasterConnection";
  /**
   * The PendingIntent of each permission request broadcasts this action, and usbReceiver listens
   * for it to get the user's answer.
   */
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

  public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
  public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
  public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
  public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
  public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
  public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
  public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
  public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
  public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
  public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";

  /**
   * Lookup table for bytesToHex, indexed by a 4-bit value from 0 to 15.
   */
  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  /*
   * Data
   */
  private Context mContext;
  /**
   * prepareTransport creates this on the first successful open and rebinds it with setSocket on
   * later opens; mCallback writes received bytes into its stream.
   */
  private ModbusUSBTransport m_ModbusTransport;
  private int m_TimeoutConnect = 10000;
  /**
   * Response timeout in milliseconds, passed to the transport only when the transport is first
   * constructed.
   */
  private int m_TimeoutResponse = 1000;
  /**
   * A device is used only when getDeviceName() equals this value, so setPort has to be called
   * before connect.
   */
  private String m_Port = "";

  // UsbSerial
  private UsbDevice usbDevice;
  private UsbManager usbManager;
  UsbDeviceConnection usbDeviceConnection;
  UsbSerialDevice usbSerialDevice;
  /**
   * Set from the permission broadcast and cleared on detach or close; it decides whether
   * searchAndOpenUSB asks for permission or opens the port.
   */
  boolean granted;

  /*
   * Flag für aktuellen Verbindungszustand
   */
  private boolean m_Connected;

  /*
   * Methods
   */
  public USBMasterConnection(Context context)
  {
    this.mContext = context;

    // Register Broadcast Receiver for USB permissions
    setFilter();
  }

  private void setFilter()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_USB_PERMISSION);
    filter.addAction(ACTION_USB_DETACHED);
    filter.addAction(ACTION_USB_ATTACHED);

    // Field initializers run before the constructor body, so usbReceiver is already built when it
    // is registered here.
    this.mContext.registerReceiver(usbReceiver, filter);
  }

  /*
     * Callback to receive data
     */
  private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback()
  {

    @Override
    public void onReceivedData(byte[] data)
    {
      Log.d(TAG, "USB Data received!!!");
      Log.d(TAG, bytesToHex(data));
      try
      {
        // Bytes arrive on the serial library's read thread and are appended for the Modbus reader;
        // any exception, such as a transport that is not yet prepared, drops that chunk without
        // notice.
        m_ModbusTransport.m_InputOutputStream.write(data);
      } catch (Exception e)
      {

      }
    }

  };

  /**
   * Broadcast Receiver to handle usb actions
   **/
  private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals(ACTION_USB_PERMISSION))
      {
        // The system puts the user's yes/no answer in this extra of the permission broadcast.
        granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
        if (granted) // User accepted our USB connection. Try to open the device as a serial port
        {
          Log.d(TAG, "User granted access, try to open usb device");
          // granted is now true, so the search skips the request branch and opens the device
          // directly.
          searchAndOpenUSB();
        }
      } else if (intent.getAction().equals(ACTION_USB_ATTACHED))
      {
        Log.d(TAG, "usb attached!, ask  for permission ");
        // The attached device comes with the intent; an open in searchAndOpenUSB sets the same
        // field later.
        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        String deviceName = usbDevice.getDeviceName();
        Log.d(TAG, "Found USB device: " + deviceName);
        // Only the configured device leads to a permission request; any other attached device is
        // just logged.
        if (m_Port.equals(deviceName))
        {
          Log.d(TAG, "Found selected USB device: " + deviceName);
          PendingIntent mPermissionIntent;
          Log.d(TAG, String.format("requestUserPermission(%X:%X)", usbDevice.getVendorId(), usbDevice.getProductId()));
          mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
          usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
          usbManager.requestPermission(usbDevice, mPermissionIntent);
        }
      } else if (intent.getAction().equals(ACTION_USB_DETACHED))
      {
        Log.d(TAG, "usb detached");
        if (m_Connected)
        {
          // The close is guarded by m_Connected because usbSerialDevice is only assigned by a
          // successful open.
          usbSerialDevice.close();
        }
        // The port is gone, so the next connect opens it again.
        m_Connected = false;
        granted = false;
      }
    }
  };

  /*
   * Find the Serial port
   */
  void searchAndOpenUSB()
  {
    for (UsbDevice device : StartScreen.possibleSerialPorts)
    {
      String deviceName = device.getDeviceName();

      Log.d(TAG, "Found USB device: " + deviceName);
      // The second check below reads granted again after the sleep: if the permission broadcast
      // has already set it, this same pass opens the port; otherwise the receiver's later call
      // does.
      if (m_Port.equals(deviceName) && !granted)
      {
        PendingIntent mPermissionIntent;
        Log.d(TAG, String.format("requestUserPermission(%X:%X)", device.getVendorId(), device.getProductId()));
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        usbManager.requestPermission(device, mPermissionIntent);
        try
        {
          // Wait before trying to open the USB interface
          Thread.sleep(2000);
        } catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }
      if (m_Port.equals(deviceName) && granted)
      {
        Log.d(TAG, "USB Verbindung erlaubt und geöffnet. Versuche Serialport zu erzeugen" + deviceName);
        usbDevice = device;
        // usbManager is assigned only where permission is requested, so this branch depends on one
        // of those paths having run before.
        usbDeviceConnection = usbManager.openDevice(device);

        // Returns null when the library has no driver for this device, and then the port stays
        // closed.
        usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(device, usbDeviceConnection);
        if (usbSerialDevice != null)
        {
          Log.d(TAG, "Serialport erzeugt. Öffne Port!" + deviceName);
          usbSerialDevice.open();
          // The line settings are 19200 baud, 8 data bits and even parity with no flow control;
          // stop bits are left at the library default.
          usbSerialDevice.setBaudRate(19200);
          usbSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
          usbSerialDevice.setParity(UsbSerialInterface.PARITY_EVEN);
          usbSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
          // From here on, mCallback receives every incoming chunk.
          usbSerialDevice.read(mCallback);
          setTimeoutResponse(m_TimeoutResponse);
          // Verbinden des Serialport mit dem Modbus Transport
          try
          {
            // The read callback is already registered at this point, so bytes arriving before this
            // call find no transport and are lost.
            prepareTransport();
          } catch (IOException e)
          {
            e.printStackTrace();
          }

          // Prüfe den open status des Serialport
          if (usbSerialDevice.isOpen())
          {
            // connect checks this flag, so setting it here stops further connect calls from
            // searching again.
            m_Connected = true;
            Log.d(TAG, "USB Serial Device open ok");
          } else
          {
            Log.d(TAG, "USB Serial Device open fail");
            m_Connected = false;
          }
        } else
        {
          Log.d(TAG, "Serialport konnte nicht erzeugt werden!");
        }
      }
    }
  }

  /**
   * connects to USB port x
   **/
  public synchronized void connect(Context c)
  {
    // Calling connect again while connected does nothing. Otherwise the given context replaces
    // mContext for the search and its PendingIntents.
    if (!m_Connected)
    {
      if (Modbus.debug)
      {
        System.out.println("try to connect...");
      }
      this.mContext = c;
      this.searchAndOpenUSB();

    }
  }

  //************************** Hex <-> Char ************************************************************
  public static String bytesToHex(byte[] bytes)
  {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++)
    {
      // The mask maps a signed byte to 0..255 so the shift cannot index below zero. For example,
      // -1 becomes 255, which gives "FF", and 0x1A gives "1A". The output is two characters per
      // byte, and an empty array gives "".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Closes the Serialport.
   */
  public void close()
  {
    // Does nothing when not connected; clearing granted makes the next connect ask for permission
    // again.
    if (m_Connected)
    {
      usbSerialDevice.close();
      m_Connected = false;
      granted = false;
    }
  }

  /*
   * Getter-/Setter-Methods
   */
  /**
   * Returns the input stream to the serial port as modbus transport
   *
   * @return ModbusTransport|null the ModbusUSBTransport, or null if none has been prepared yet
   */
  public ModbusTransport getModbusTransport()
  {
    return m_ModbusTransport;
  }

  /**
   * Set up the socket for the transport.
   *
   * @throws java.io.IOException
   */
  private void prepareTransport() throws IOException
  {
    // Later opens keep the existing transport and its stream and only swap the device, so a
    // timeout changed since then is not passed on.
    if (m_ModbusTransport == null)
    {
      m_ModbusTransport = new ModbusUSBTransport(usbSerialDevice, m_TimeoutResponse);
    } else
    {
      this.m_ModbusTransport.setSocket(usbSerialDevice);
    }
  }

  public int getTimeoutResponse()
  {
    return m_TimeoutResponse;
  }

  public void setTimeoutResponse(int timeoutResponse)
  {
    // Only a transport created after this call picks up the new value.
    m_TimeoutResponse = timeoutResponse;
  }

  public void setTimeoutConnect(int timeoutConnect)
  {
    m_TimeoutConnect = timeoutConnect;
  }

  public String getPort()
  {
    return m_Port;
  }

  public void setPort(String port)
  {
    m_Port = port;
  }

  public boolean isConnected()
  {
    // Shows the last open, close or detach, not a live check of the device.
    return m_Connected;
  }

}
