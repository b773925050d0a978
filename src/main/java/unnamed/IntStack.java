/*
 * Keeps ints in a fixed array where size counts entries, so pushing past capacity or popping an
 * empty stack throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * fixed capacity stack of integers
 */
public final class IntStack
{
  public int[] values;
  public int size;

  public IntStack(int capacity)
  {
    values = new int[capacity];
  }

  public final void push(int v)
  {
    values[size++] = v;
  }

  public final int pop()
  {
    return values[--size];
  }

  public final int peek()
  {
    return values[size-1];
  }
}
