package protocols.modbus.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.wimpi.modbus.Modbus;
import protocols.modbus.io.ModbusTCPTransport;
import protocols.modbus.io.ModbusTransport;

/**
 * Opens a TCP socket to m_Address:m_Port and hands it to a ModbusTCPTransport.
 */
public class TCPMasterConnection {

  /*
   * Data
   */
  private ModbusTCPTransport m_ModbusTransport;
  private InetAddress m_Address;
  private int m_Port = Modbus.DEFAULT_PORT;
  private int m_TimeoutConnect = 10000;
  private int m_TimeoutResponse = 1000;

  /*
   * Flag für aktuellen Verbindungszustand
   */
  private boolean m_Connected;

  /*
   * Methods
   */
  public TCPMasterConnection(InetAddress address)
  {
    m_Address = address;
  }

  /**
   * Connects to m_Address:m_Port; throws when the socket cannot be connected.
   **/
  public synchronized void connect() throws Exception
  {
    // Does nothing while already connected; close clears the flag.
    if (!m_Connected)
    {
      if (Modbus.debug)
      {
        System.out.println("try to connect...");
      }
      // A null address would connect to the wildcard address, i.e. this device itself.
      if (m_Address == null)
      {
        throw new IOException("No address set.");
      }
      Socket socket = new Socket();
      try
      {
        socket.connect(new InetSocketAddress(m_Address, m_Port), m_TimeoutConnect);
        // Reads block at most m_TimeoutResponse ms, then throw SocketTimeoutException.
        socket.setSoTimeout(m_TimeoutResponse);
      } catch (IOException e)
      {
        socket.close();
        throw e;
      }
      prepareTransport(socket);
      m_Connected = true;
    }
  }

  /**
   * Closes the transport, which closes the socket.
   */
  public void close()
  {
    if (m_Connected)
    {
      try
      {
        m_ModbusTransport.close();
      } catch (IOException e)
      {
        if (Modbus.debug)
        {
          System.out.println("TCPMasterConnection::close(): " + e.getMessage());
        }
      }
      m_Connected = false;
    }
  }

  /*
   * Getter-/Setter-Methods
   */
  /**
   * Returns the modbus transport over the socket
   *
   * @return ModbusTransport|null the ModbusTCPTransport, or null if none has been prepared yet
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
  private void prepareTransport(Socket socket) throws IOException
  {
    // The transport is built once and reused; later connects only swap in the new socket.
    if (m_ModbusTransport == null)
    {
      m_ModbusTransport = new ModbusTCPTransport(socket);
    } else
    {
      m_ModbusTransport.setSocket(socket);
    }
  }

  /**
   * Read timeout (SO_TIMEOUT) in ms; takes effect on the next connect.
   */
  public void setTimeoutResponse(int timeoutResponse)
  {
    m_TimeoutResponse = timeoutResponse;
  }

  /**
   * Connect timeout in ms; takes effect on the next connect.
   */
  public void setTimeoutConnect(int timeoutConnect)
  {
    m_TimeoutConnect = timeoutConnect;
  }

  public InetAddress getAddress()
  {
    return m_Address;
  }

  public int getPort()
  {
    return m_Port;
  }

  public void setPort(int port)
  {
    m_Port = port;
  }

  public boolean isConnected()
  {
    return m_Connected;
  }

}
