/*
 * Singly linked node holding one payload object and the next node, which stays null when the
 * one-argument constructor is used.
 */
package protocols.modbus.util;

public class LinkedNode
{
  protected LinkedNode m_NextNode;
  protected Object m_Node;
  
  public LinkedNode(Object node)
  {
    m_NextNode = null;
    m_Node = node;
  }
  
  public LinkedNode(Object node, LinkedNode nextNode)
  {
    m_Node = node;
    m_NextNode = nextNode;
  }
}
