/*
 * Opens the shop directly by reflection and checks a purchase, a refusal for too little money, and
 * a sale that skips a worn copy. openShop builds the words the script's shop command would pass
 * and sets the money first, so each test sets its own budget. itemPage then opens the menu's item
 * page from the map and returns that page's row vector, so a test can see what the inventory lists
 * after the shop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ShopTest extends GameHarness
{
/**
 * open the shop from the idle map through StoryScene.openShop, which the script's shop command
 * runs, with that command's words: its own word (not read), 0 and the ids to buy, or 1 to sell
 */
  static void openShop(boolean buy, int money, int... ids)
  {
    // The words are the command word, the mode, then the ids. Buying ids 1 and 13 gives {"", "0",
    // "1", "13"}, and selling gives {"", "1"}.
    String[] command = new String[ids.length + 2];
    command[0] = "";
    command[1] = buy ? "0" : "1";
    for (int i = 0; i < ids.length; i++)
      command[i + 2] = String.valueOf(ids[i]);
    story().money = money;
    try
    {
      java.lang.reflect.Method m = StoryScene.class.getDeclaredMethod("openShop", String[].class);
      m.setAccessible(true);
      // The cast to Object passes the array as the one argument instead of spreading it as
      // varargs.
      m.invoke(story(), (Object) command);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    waitFor("the shop", () -> story().currentScene == 2);
  }

/**
 * the rows of the menu's 道具查看 page, opened with the keys from the map
 */
  static Vector itemPage()
  {
    waitFor("the map", () -> story().currentScene == 4);
    press(SOFT_LEFT);
    waitFor("the menu", () -> story().currentScene == 1);
    // Three DOWN presses and FIRE open page 3, the item list.
    press(DOWN, DOWN, DOWN, FIRE);
    PageBrowser menu = (PageBrowser) field(game().inventory, "navigator");
    waitFor("the item page", () -> menu.pageIndex == 3);
    Vector rows = menu.items;
    press(SOFT_RIGHT, SOFT_RIGHT);
    waitFor("the map", () -> story().currentScene == 4);
    return rows;
  }

  @Test
  public void fireBuysTheSelectedItemAndTheMenuListsIt()
  {
    newGame();
    Item cap = Assets.getItem(13);
    int before = cap.count;
    openShop(true, 100, 1, 13);
    // DOWN picks id 13. Money goes from 100 to 70, so it costs 30.
    press(DOWN, FIRE);
    waitFor("the purchase", () -> cap.count == before + 1);
    assertEquals(70, story().money);
    press(SOFT_RIGHT);
    assertTrue(itemPage().contains(cap));
  }

  @Test
  public void shortMoneyRefusesThePurchaseWithACentredMessage()
  {
    newGame();
    Item herb = Assets.getItem(1);
    int before = herb.count;
    // With 9 money, the first row, id 1, cannot be bought.
    openShop(true, 9, 1, 13);
    press(FIRE);
    waitFor("the refusal", () -> story().dialog.showing);
    assertEquals("金钱不足", story().dialog.text);
    assertTrue(story().dialog.centered);
    press(FIRE);                             // pressed while the message shows
    // FIRE does not close this box; it closes only after its time, and no second message follows.
    assertTrue(story().dialog.showing);
    waitFor("the message to close by itself", () -> !story().dialog.showing);
    sleep(200);
    assertFalse(story().dialog.showing);
    assertEquals(9, story().money);
    assertEquals(before, herb.count);
    press(SOFT_RIGHT);
    waitFor("the map", () -> story().currentScene == 4);
  }

  @Test
  public void fireSellsForHalfThePriceButNotAWornCopy()
  {
    newGame();
    Item potion = Assets.getItem(3), sword = Assets.getItem(10);
    ((Actor) story().actors.elementAt(0)).setEquipped(sword, true);
    openShop(false, 0);
    press(DOWN, DOWN, FIRE);                 // 全体药, the only one
    waitFor("the sale", () -> potion.count == 0);
    // One potion sells for 25, half of its price.
    assertEquals(25, story().money);
    press(FIRE);                             // the list closed up: 铁剑, worn
    waitFor("the refusal", () -> story().dialog.showing);
    assertEquals("装备中，不能出售", story().dialog.text);
    waitFor("the message to close", () -> !story().dialog.showing);
    // The worn sword stays in the inventory, and the money stays 25.
    assertEquals(1, sword.count);
    assertEquals(25, story().money);
    press(SOFT_RIGHT);
    assertFalse(itemPage().contains(potion));
  }
}
