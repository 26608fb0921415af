package protocols.modbus.util;

public interface Observer
{
  /**
   * Receives the notifying Observable and the data it passes along.
   */
  void update(Observable observable, Object data);
}
