/*
 * Callback receiving the Observable that changed plus an accompanying data object.
 */
package protocols.modbus.util;

import net.wimpi.modbus.util.Observable;

public interface Observer
{
  void update(Observable observable, Object data);
}
