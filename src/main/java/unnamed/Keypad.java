package unnamed;

/**
 * state of the game keys, by Keypad index (0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft,
 * 6 right soft)
 */
public final class Keypad
{
  // bit 1: the key is held, bit 2: the press has not been read yet
  private static int[] state = new int[7];

/**
 * record a press or a release
 *
 * @param down   \c true for a press
 * @param index  Keypad index, negative for keys the game does not use
 */
  public static void setKey(boolean down, int index)
  {
    if (index<0 || index>=state.length) return;
    if (down)
      state[index] = 3;
    else
      state[index] &= 2;
  }

/**
 * test a key; a press shorter than a frame is still seen once
 *
 * @param index    Keypad index
 * @param consume  \c true to forget the key until it is pressed again
 * @return \c true when the key is held or its press was not read yet
 */
  public static boolean isPressed(int index, boolean consume)
  {
    boolean pressed = state[index]!=0;
    state[index] &= 1;
    if (consume)
      state[index] = 0;
    return pressed;
  }

/**
 * forget every key
 */
  public static void clear()
  {
    for (int i=0; i<state.length; i++)
      state[i] = 0;
  }
}
