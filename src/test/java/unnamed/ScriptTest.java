/*
 * Runs script lines through StoryScene.queueCommands and checks the message box and the script
 * engine. It covers paging, typing, choices, name marks, the condition parser, nested if blocks,
 * screen effects, reset, a centred box that closes by itself, pause and resume, and the SMS
 * billing path. run splits each line into words. nextMessage waits for a box, reads its text and
 * pages it closed. holds queues an if block with two messages and reports which message came
 * first. Each test that needs a running game begins with newGame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScriptTest extends GameHarness
{
  static void run(String... commands)
  {
    Object[] list = new Object[commands.length];
    for (int i = 0; i < commands.length; i++)
      list[i] = commands[i].split("\\|");
    story().queueCommands(list, false);
  }

  /** the text of the next message, closed after reading */
  static String nextMessage()
  {
    waitFor("a message", () -> story().dialog.showing);
    String text = story().dialog.text;
    closeMessage();
    return text;
  }

  static boolean holds(String condition)
  {
    // one word for the condition, as in the data, so that its "|" reaches the parser
    story().queueCommands(new Object[] { new String[] { "if", condition }, new String[] { "say", "-1", "是" },
        new String[] { "end" }, new String[] { "say", "-1", "完" } }, false);
    // A false condition skips to the end, so the first message is the second one; a true condition
    // shows the first one and then the second, which is checked here.
    String first = nextMessage();
    if (first.equals("是")) assertEquals("完", nextMessage());
    return first.equals("是");
  }

  @Test
  public void sayTypesPagesAndCloses()
  {
    newGame();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 20; i++) text.append("勇者啊，魔物正在森林里聚集。");   // pages in any font
    run("say|1|" + text);
    MessageBox box = story().dialog;
    waitFor("the first page", () -> box.showing && !box.typing);
    // Twenty repeats do not fit on one page: the first page shows more than 10 characters but not
    // the whole text.
    assertTrue(box.shownChars > 10 && box.shownChars < text.length());
    assertEquals("村长", box.speakerName);
    while (box.shownChars < text.length())
    {
      int shown = box.shownChars;
      press(FIRE);
      // Each new page starts one character before the previous page's end; for example, shown 40
      // gives startChar 39.
      waitFor("the next page", () -> box.startChar == shown - 1 && !box.typing);
      assertTrue(box.shownChars > shown);
    }
    press(FIRE);
    waitFor("the box to close", () -> !box.showing);
    // Once the last page is closed, pendingMessages is back to 0.
    assertEquals(0, story().pendingMessages);
  }

  @Test
  public void fireWhileTypingShowsThePageUpToWhereTypingStops()
  {
    newGame();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 6; i++) text.append("森林的深处传来了奇怪的声音。");
    run("say|-1|" + text);
    MessageBox box = story().dialog;
    waitFor("the first page", () -> box.showing && !box.typing);
    // The page length is read with no key pressed; FIRE during typing must then show exactly that
    // many characters.
    int typed = box.shownChars;
    closeMessage();
    run("say|-1|" + text);
    waitFor("the message", () -> box.showing && box.typing);
    press(FIRE);
    waitFor("the page", () -> !box.typing);
    assertEquals(typed, box.shownChars);
    closeMessage();
  }

  @Test
  public void aChoiceMovesWithLeftAndRightAndIsKept()
  {
    newGame();
    story().showMessage(-1, "去哪里？", "村子|森林|山洞", false);
    MessageBox box = story().dialog;
    waitFor("the choices", () -> box.showing && !box.typing);
    assertEquals(3, box.choiceCount);
    // With three choices, LEFT from the first gives 2, so the selection wraps. Two RIGHT presses
    // then go 2, 0, 1.
    press(LEFT);
    assertEquals(2, box.selected);
    press(RIGHT, RIGHT);
    assertEquals(1, box.selected);
    press(FIRE);
    waitFor("the box to close", () -> !box.showing);
    // The chosen index 1 stays in choice after the box closes, and result is 1 as well.
    assertTrue(holds("choice=1&result=1"));
  }

  @Test
  public void namesOfActorsAndObjectsReplaceTheirMarks()
  {
    newGame();
    // Each $$ mark with its number, positive or negative, is replaced by a name.
    run("say|-1|我是$$1，他是$$-1。");
    assertEquals("我是勇者，他是村长。", nextMessage());
  }

  @Test
  public void conditionsFollowPrecedenceBracketsAndOperands()
  {
    MapObject hero = newGame();
    // & binds tighter than |, so 1|0&0 is 1|(0&0), which is true, while the bracketed form is
    // false.
    assertTrue(holds("1<2&2<3"));
    assertFalse(holds("3<2|2>3"));
    assertTrue(holds("1|0&0"));
    assertFalse(holds("(1|0)&0"));
    // ! applies to the operand before the comparison: !0 is 1, and 1=2 is false. The bracketed
    // form negates the comparison instead.
    assertFalse(holds("!0=2"));
    assertTrue(holds("!(0=2)"));
    assertTrue(holds("event[0]&!event[5]"));
    assertTrue(holds("item[1,3]&!item[1,4]"));
    assertTrue(holds("money=0&money[5]=5"));
    assertFalse(holds("0<money"));
    // status[3] and status[4] must equal the hero's current cell.
    assertTrue(holds("status[3]=" + hero.cellX + "&status[4]=" + hero.cellY));
    assertTrue(holds("choice=0&result=0&!msg[1]"));
    // An unclosed bracket makes the condition false instead of failing.
    assertFalse(holds("(1"));
  }

  @Test
  public void aFalseConditionSkipsToItsOwnEndThroughNestedOnes()
  {
    newGame();
    // The false outer if skips past the inner if's end to its own end, so only the third message
    // shows. In the second run only the inner block is skipped.
    run("if|0", "if|1", "say|-1|甲", "end", "say|-1|乙", "end", "say|-1|丙");
    assertEquals("丙", nextMessage());
    run("if|1", "if|0", "say|-1|甲", "end", "say|-1|乙", "end");
    assertEquals("乙", nextMessage());
  }

  @Test
  public void anEffectHoldsTheScriptUntilItEnds()
  {
    newGame();
    SceneTransition effect = (SceneTransition) field(story(), "screenEffect");
    run("effect|2", "say|-1|之后");
    waitFor("the effect", () -> effect.active);
    // While the effect runs, the script is held: a message is pending and blockCount is above 0,
    // but no box shows.
    assertTrue(story().pendingMessages > 0 && story().blockCount > 0);
    assertFalse(story().dialog.showing);
    assertEquals("之后", nextMessage());
    assertFalse(effect.active);
    run("effect|4");
    waitFor("the caption", () -> effect.active);
    // Effect 4 starts track 2 as well.
    waitFor("the jingle, /music/2.mid", () -> game().audio.currentTrack == 2 && game().audio.isPlaying());
    settle();
    assertEquals(0, story().blockCount);
  }

  @Test
  public void resetReturnsToTheTitle()
  {
    newGame();
    run("reset");
    waitFor("the title", () -> atTitle());
  }

  @Test
  public void centredBoxClosesByItselfAfterItsTime()
  {
    toTitle();
    press(DOWN, FIRE);   // continue with no saved game
    waitFor("the message", () -> story().dialog.showing);
    assertTrue(story().dialog.centered);
    assertEquals("无效存档", story().dialog.text);
    // The centred box closes on a timer, with no key pressed.
    waitFor("the message to close by itself", () -> !story().dialog.showing);
    press(UP);
  }

  @Test
  public void pauseForgetsHeldKeysAndResumeRedrawsTheMap() throws Exception
  {
    MapObject hero = newGame();
    // The key is pressed and never released, so the hero keeps walking until the pause.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
    waitFor("the first step", () -> hero.cellX == 6);
    MIDletBridge.getMIDletAccess().pauseApp();
    sleep(300);
    int x = hero.cellX;
    sleep(300);
    // During the pause the cell does not change.
    assertEquals(x, hero.cellX);
    GameState map = game().gameState;
    // dirty is cleared, and the layer is painted magenta over the whole 240 by 320 screen.
    map.dirty = false;
    sleep(300);
    map.layers[map.currentLayer].setColor(0xFF00FF);   // only a redraw of the map paints over it
    map.layers[map.currentLayer].fillRect(0, 0, 240, 320);
    // Resume must redraw the map, so the pixel at 100,100 stops being magenta.
    MIDletBridge.getMIDletAccess().startApp();
    int[] pixel = new int[1];
    waitFor("the map to be redrawn", () -> {
      map.buffers[map.currentLayer].getRGB(pixel, 0, 1, 100, 100, 1, 1);
      return (pixel[0] & 0xFFFFFF) != 0xFF00FF;
    });
    // Releasing the key here balances the press made above.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
  }

  @Test
  public void billingWithoutAnSmsConnectionStaysUnpaid()
  {
    // smsAddress is set from the JAD's billing property.
    GameData.setBillingCode(game().midlet.getSetting("SMS-Billing-Code1"));
    assertEquals("10000000", GameData.smsAddress);
    // The send fails, and slot 1 of smsPaid stays 0.
    assertFalse(GameData.sendSms(GameData.smsAddress, GameData.smsMessage));
    assertEquals(0, GameData.smsPaid[1]);
  }
}
