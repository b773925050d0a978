package unnamed;

import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Engine.Midlet;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless mode (memory record
 * stores) and plays it with the device's keys.
 */
public abstract class GameHarness
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  interface Condition
  {
    boolean holds();
  }

  @BeforeClass
  public static void startGame()
  {
    launch();
    waitFor("the title menu", () -> atTitle());
  }

/**
 * start the MIDlet once per JVM
 */
  static void launch()
  {
    if (Midlet.canvas != null) return;
    GameData.frameDelay = 2;
    Headless.main(new String[] { "--appclassloader", "system", "--device", "device/device240x320.xml",
        "--propertiesjad", "src/main/jad/game.jad", "Engine.Midlet" });
  }

  static Game game()
  {
    return Midlet.canvas.game;
  }

  static StoryScene story()
  {
    return game().progress;
  }

  static boolean atTitle()
  {
    Midlet m = Midlet.instance;
    return m != null && Midlet.canvas.scene == story() && story().currentScene == 0 && !game().loading;
  }

/**
 * press and release a key the way the device sends it
 */
  static void press(int key)
  {
    DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
    da.keyPressed(key);
    sleep(30);
    da.keyReleased(key);
    sleep(60);
  }

  static void press(int... keys)
  {
    for (int k : keys) press(k);
  }

  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) { }
  }

  static void waitFor(String what, Condition c)
  {
    long end = System.currentTimeMillis() + 10000;
    while (!c.holds())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what + " (scene " + story().currentScene + ", pending "
            + story().pendingMessages + ", dialog " + story().dialog.showing + ", queue " + queueSize() + ")");
      sleep(10);
    }
  }

/**
 * wait until the script queue is empty and no message or effect holds it
 */
  static void settle()
  {
    waitFor("the script to finish", () -> story().pendingMessages == 0 && !story().dialog.showing
        && queueSize() == 0 && !game().loading);
    sleep(100);
  }

  static int queueSize()
  {
    return ((CommandQueue) field(story(), "commandQueue")).queue.size();
  }

/**
 * a private field of the game's objects
 */
  static Object field(Object o, String name)
  {
    try
    {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

/**
 * from the title: a new game, its opening message closed, the hero on map 1
 */
  static MapObject newGame()
  {
    toTitle();
    press(FIRE);
    waitFor("the opening message", () -> story().dialog.showing);
    closeMessage();
    settle();
    return game().gameState.getObject(0);
  }

/**
 * page through the message box with fire until it closes
 */
  static void closeMessage()
  {
    MessageBox box = story().dialog;
    String text = box.text;
    while (box.showing && box.text == text)
    {
      waitFor("the page to be typed", () -> !box.typing || !box.showing);
      press(FIRE);
    }
  }

/**
 * back to the title the way a player goes: the menu's system page, then its last row
 */
  static void toTitle()
  {
    if (atTitle()) return;
    while (story().dialog.showing)
      closeMessage();
    waitFor("the map", () -> story().currentScene == 4 && !story().dialog.showing);
    press(SOFT_LEFT);
    waitFor("the menu", () -> story().currentScene == 1);
    press(UP, FIRE);
    sleep(100);
    press(UP, FIRE);
    waitFor("the title menu", () -> atTitle());
  }
}
