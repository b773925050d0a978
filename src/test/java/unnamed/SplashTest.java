package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

import Engine.Midlet;

/**
 * the start, watched from its first screen: not a GameHarness, whose start waits for the title
 */
public class SplashTest
{
  @Test
  public void theLogosShowAndAKeyAfterTheFirstGoesOnToTheTitle()
  {
    launch();
    assertTrue(Midlet.canvas.scene instanceof SplashScreen);
    SplashScreen splash = (SplashScreen) Midlet.canvas.scene;
    assertEquals(4, field(splash, "loadedCount"));
    waitFor("the second logo", () -> (Byte) field(splash, "logoIndex") == 1);
    press(FIRE);
    waitFor("the title menu", () -> atTitle());
    assertEquals((byte) 1, field(splash, "logoIndex"));   // the third and fourth were skipped
  }
}
