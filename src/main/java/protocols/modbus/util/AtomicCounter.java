/*
 * Synchronized counter that wraps: increment from Modbus.MAX_TRANSACTION_ID resets to 0, then
 * returns 1.
 */
package protocols.modbus.util;

import net.wimpi.modbus.Modbus;

public class AtomicCounter
{
  private int m_Value;
  
  public AtomicCounter(int initialValue)
  {
    m_Value = initialValue;
  }
  
  public synchronized int increment()
  {
    // Checked before incrementing, so the value returned never exceeds the maximum.
    if (m_Value == Modbus.MAX_TRANSACTION_ID)
      m_Value = 0;
    
    return ++m_Value;
  }
  
  public synchronized int get()
  {
    return m_Value;
  }
}
