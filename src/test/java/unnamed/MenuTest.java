/*
 * Drives the in-game menu through its page browser: equipping, using items, saving and loading, a
 * refused save, a record outside the save slots, and the sound page. nav reads the inventory's
 * private navigator. choose presses keys and waits until the browser shows a given page, so each
 * step waits for the menu instead of for a fixed delay. toMap leaves the menu and waits until the
 * script queue and messages are idle. Each test begins with newGame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameHarness
{
  /**
   * This can be null before the navigator exists; choose checks for null before reading pageIndex.
   */
  static PageBrowser nav()
  {
    return (PageBrowser) field(game().inventory, "navigator");
  }

/**
 * press the keys, then wait for the menu to show the page
 */
  static void choose(int page, int... keys)
  {
    press(keys);
    waitFor("menu page " + page, () -> story().currentScene == 1 && nav() != null && nav().pageIndex == page);
  }

  /**
   * Joins the row names with single spaces, so an empty page gives "". Every row must be an Item,
   * or the cast throws.
   */
  static String rows()
  {
    String s = "";
    for (Object o : nav().items)
      s += " " + ((Item) o).name;
    return s.trim();
  }

  static void toMap(int... keys)
  {
    press(keys);
    waitFor("the map", () -> story().currentScene == 4 && !game().loading);
    settle();
  }

/**
 * from the map: the menu, 角色装备, the hero, the weapon slot
 */
  static void toWeapons()
  {
    // The pages go 1, 4, 5, 3: the menu, the equipment entry, the hero, then the weapon list.
    choose(1, SOFT_LEFT);
    choose(4, DOWN, FIRE);
    choose(5, FIRE);
    choose(3, FIRE);
  }

  static Actor hero()
  {
    return (Actor) story().actors.elementAt(0);
  }

  @Test
  public void equipThenUnequipTheSword()
  {
    newGame();
    Item sword = Assets.getItem(10);
    toWeapons();
    assertEquals("卸下装备 铁剑", rows());          // the staff is for job 2
    // DOWN and FIRE pick the sword row. Slot 0 then holds id 10, one copy counts as worn, and stat
    // 6 mode 3 becomes 5.
    choose(5, DOWN, FIRE);
    assertEquals(10, hero().equipment[0]);
    assertEquals(1, sword.equippedCount);
    assertEquals(5, hero().getStat(6, 3));
    // After equipping, the sword is first in the inventory's itemList.
    assertEquals("铁剑", ((Item) ((java.util.Vector) field(game().inventory, "itemList")).elementAt(0)).name);
    choose(3, FIRE);
    assertEquals("卸下装备", rows());               // no spare sword
    // FIRE on the only row unequips, and slot 0, the worn count and the stat all go back to 0.
    choose(5, FIRE);
    assertEquals(0, hero().equipment[0]);
    assertEquals(0, sword.equippedCount);
    assertEquals(0, hero().getStat(6, 3));
    toMap(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
  }

  @Test
  public void herbHealsTheHeroAndWholePartyItemsAreUsedOnAll()
  {
    newGame();
    Item herb = Assets.getItem(1);
    int herbs = herb.count;
    // Stat 3 is set to 5, so the herb's result of 35 shows 30 healed. The whole-party item then
    // stops at 40.
    hero().setStat(3, 0, 5, true);
    choose(1, SOFT_LEFT);
    choose(3, DOWN, DOWN, FIRE);
    assertEquals("药草 魔法水 全体药", rows());
    choose(4, FIRE);
    choose(3, FIRE);
    assertEquals(35, hero().getStat(3, 0));
    assertEquals(herbs - 1, herb.count);
    choose(4, DOWN, DOWN, FIRE);
    assertEquals("全体使用", rows());
    choose(3, FIRE);
    assertEquals(40, hero().getStat(3, 0));        // up to the maximum
    // Using the last copy of the whole-party item removes its row.
    assertEquals("药草 魔法水", rows());
    toMap(SOFT_RIGHT, SOFT_RIGHT);
  }

  @Test
  public void loadBringsBackTheSavedCellAndPartyFromTheMenuAndTheTitle()
  {
    MapObject hero = newGame();
    // The game is saved with the hero on 6,5.
    FieldMapTest.walk(hero, RIGHT, 6, 5);
    choose(1, SOFT_LEFT);
    choose(2, UP, FIRE);
    toMap(FIRE);
    assertEquals("存档完成", story().dialog.text);
    Actor saved = hero();
    // Equipping the sword and stepping to 6,6 after the save give the load two changes it must
    // undo.
    toWeapons();
    choose(5, DOWN, FIRE);
    toMap(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
    FieldMapTest.walk(hero, DOWN, 6, 6);
    choose(1, SOFT_LEFT);
    choose(2, UP, FIRE);
    // On page 2, DOWN and FIRE load instead of saving.
    toMap(DOWN, FIRE);
    hero = game().gameState.getObject(0);
    assertEquals(6, hero.cellX);
    assertEquals(5, hero.cellY);
    // The loaded party is a new actor object, not the one read before.
    assertNotSame(saved, hero());
    assertEquals(0, hero().equipment[0]);
    assertEquals(0, hero().getStat(6, 3));
    assertEquals(0, Assets.getItem(10).equippedCount);
    FieldMapTest.walk(hero, DOWN, 6, 6);
    toTitle();
    // Continue from the title loads the same save, so the hero is back on row 5.
    toMap(DOWN, FIRE);                             // continue
    assertEquals(5, game().gameState.getObject(0).cellY);
  }

  @Test
  public void savingInTheForestIsRefused()
  {
    MapObject hero = newGame();
    FieldMapTest.walk(hero, RIGHT, 6, 5);
    // The walk goes 6,5 down to 6,13, then right to 10,13; the DOWN press then enters map 2.
    for (int y = 6; y <= 13; y++)
      FieldMapTest.walk(hero, DOWN, 6, y);
    for (int x = 7; x <= 10; x++)
      FieldMapTest.walk(hero, RIGHT, x, 13);
    press(DOWN);
    waitFor("the forest", () -> game().gameState.sceneId == 2);
    toMap();
    choose(1, SOFT_LEFT);
    choose(2, UP, FIRE);
    press(FIRE);
    waitFor("the refusal", () -> story().dialog.showing);
    assertEquals("此处不行", story().dialog.text);
    // The refusal keeps the browser on page 2.
    assertEquals(2, nav().pageIndex);
    press(FIRE);                                   // pressed while it shows: no second try after it
    waitFor("the message to close", () -> !story().dialog.showing);
    sleep(200);
    // After the message closes, no second message appears.
    assertFalse(story().dialog.showing);
    toMap(SOFT_RIGHT, SOFT_RIGHT);
  }

  @Test
  public void aSaveWhoseRecordCannotBeWrittenFails()
  {
    FieldMapTest.walk(newGame(), RIGHT, 6, 5);
    // Slot 1 can be written after one step on map 1.
    assertTrue(story().saveGame(1, true));
    assertFalse(story().saveGame(6, true));        // records 1 to 5 are the slots
  }

  static int savedLevel() throws Exception
  {
    // false means the store must already exist, otherwise openRecordStore throws. The level is the
    // first byte of record 1.
    RecordStore rs = RecordStore.openRecordStore("setting", false);
    int level = rs.getRecord(1)[0];
    rs.closeRecordStore();
    return level;
  }

  @Test
  public void soundLevelKeptAfterConfirmAndRestoredAfterCancel() throws Exception
  {
    newGame();
    choose(1, SOFT_LEFT);
    choose(2, UP, FIRE);
    // Page 8 is the sound page.
    choose(8, DOWN, DOWN, FIRE);
    int level = GameData.volume;
    // One LEFT per level takes the volume from its current value down to 0, which mutes the audio.
    for (int i = 0; i < level; i++)
      press(LEFT);
    assertEquals(0, GameData.volume);
    assertTrue(game().audio.isMuted());
    // SOFT_RIGHT cancels: the volume and sound come back, and the stored byte still holds the old
    // level.
    choose(2, SOFT_RIGHT);
    assertEquals(level, GameData.volume);
    assertFalse(game().audio.isMuted());
    assertEquals(level, savedLevel());
    choose(8, FIRE);
    press(LEFT);
    // FIRE confirms the lower level, and it is written to the store.
    choose(2, FIRE);
    assertEquals(level - 1, GameData.volume);
    assertEquals(level - 1, savedLevel());
    toMap(SOFT_RIGHT, SOFT_RIGHT);
  }

  @Test
  public void aRightPressOnTheSoundPageDoesNotWalkTheHeroAfterwards()
  {
    MapObject hero = newGame();
    FieldMapTest.walk(hero, DOWN, 5, 6);
    choose(1, SOFT_LEFT);
    choose(2, UP, FIRE);
    choose(8, DOWN, DOWN, FIRE);
    // A RIGHT press here must stay on the sound page.
    press(RIGHT);
    choose(2, SOFT_LEFT);
    toMap(SOFT_RIGHT, SOFT_RIGHT);
    sleep(300);
    // The hero is still on 5,6, so the RIGHT press did not carry over to the map.
    assertEquals(5, hero.cellX);
    assertEquals(6, hero.cellY);
  }
}
