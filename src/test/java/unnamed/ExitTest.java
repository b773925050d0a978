/*
 * Pressing UP then FIRE on the title menu closes the MIDlet, which clears its static instance and
 * canvas.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import Engine.Midlet;

public class ExitTest extends GameHarness
{
  @Test
  public void exitFromTheTitleClosesTheMidlet()
  {
    press(UP, FIRE);
    waitFor("the MIDlet to close", () -> Midlet.instance == null);
    assertNull(Midlet.canvas);
  }
}
