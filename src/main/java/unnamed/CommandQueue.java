package unnamed;

import java.util.Vector;

/**
 * first in, first out queue of script commands (String[])
 */
public final class CommandQueue
{
  public Vector queue;

  public CommandQueue(int capacity)
  {
    queue = new Vector(capacity);
  }

/**
 * @param items  commands to queue in order
 */
  public CommandQueue(Object[] items)
  {
    this(items.length);
    for (int i=0; i<items.length; i++)
      queue.addElement(items[i]);
  }

  public final void push(String[] command)
  {
    queue.addElement(command);
  }

/**
 * @return the oldest command, null when the queue is empty
 */
  public final Object pop()
  {
    if (queue.isEmpty()) return null;
    Object o = queue.elementAt(0);
    queue.removeElementAt(0);
    return o;
  }

  public final void clear()
  {
    queue.removeAllElements();
  }
}
