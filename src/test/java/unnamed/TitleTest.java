/*
 * Checks the title menu: it is the active scene, it has five pages, and its image is loaded. It
 * also checks that the help entry opens a text screen that scrolls by lines and that SOFT_RIGHT
 * leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Engine.Midlet;

public class TitleTest extends GameHarness
{
  @Test
  public void startsAtTheTitleMenuWithItsFiveEntries()
  {
    assertTrue(atTitle());
    assertSame(game().statusScene, field(story(), "activeScene"));
    assertEquals(5, ((PageBrowser) field(game().statusScene, "navigator")).getPageCount());
    assertNotNull(Assets.getImage("system_11"));
  }

  @Test
  public void helpShowsTheDataTextScrollsAndReturns()
  {
    waitFor("title", () -> atTitle());
    // Two DOWN presses and FIRE pick the third of the five entries, the help screen.
    press(DOWN, DOWN, FIRE);
    waitFor("the help screen", () -> Midlet.canvas.scene instanceof HelpScreen);
    HelpScreen help = (HelpScreen) Midlet.canvas.scene;
    String text = (String) field(help, "text");
    assertTrue(text.startsWith("游戏帮助"));
    assertEquals(0, field(help, "topLine"));
    // Each DOWN or UP moves topLine by one line.
    press(DOWN);
    assertEquals(1, field(help, "topLine"));
    press(UP);
    assertEquals(0, field(help, "topLine"));
    press(SOFT_RIGHT);
    waitFor("the title menu", () -> atTitle());
    assertSame(story(), Midlet.canvas.scene);
  }
}
