/*
 * Checks play on the first map: the state of a new game, single-cell steps that walls and objects
 * block, a wandering dog, a villager that follows a path, the view following the hero, talking, a
 * floor trigger and the soft keys. walk presses one arrow key and waits until both the cell and
 * the pixel position match the target. A step therefore counts only once its movement has
 * finished. The battle and menu tests reuse walk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldMapTest extends GameHarness
{
  static void walk(MapObject hero, int key, int x, int y)
  {
    press(key);
    // For cell 6 the wait needs pixel 6 * tileSize as well, so it cannot end while the sprite is
    // still sliding between cells.
    waitFor("the hero at " + x + "," + y, () -> hero.cellX == x && hero.cellY == y
        && hero.pixelX == x * GameData.tileSize && hero.pixelY == y * GameData.tileSize);
  }

  @Test
  public void newGameEntersMapOneWithTheHeroAtTheDataCell()
  {
    // Money and the herb count are changed before newGame, so the asserts show that a new game
    // sets them to 0 and 3.
    story().money = 50;
    Assets.getItem(1).count = 0;
    MapObject hero = newGame();
    assertEquals(0, story().money);
    assertEquals(3, Assets.getItem(1).count);
    assertEquals(4, story().currentScene);
    assertEquals(1, game().gameState.sceneId);
    assertEquals("勇者", hero.label);
    assertEquals(5, hero.cellX);
    assertEquals(5, hero.cellY);
    assertTrue(Assets.getImage("sprite_0") != null && Assets.getImage("sprite_npc") != null);
  }

  @Test
  public void arrowsWalkOneCellAndWallsAndObjectsBlock()
  {
    MapObject hero = newGame();
    walk(hero, DOWN, 5, 6);
    press(DOWN);                     // the elder stands on 5,7
    sleep(200);
    // After 200 ms the hero is still on row 6, because the elder's cell blocks the step.
    assertEquals(6, hero.cellY);
    walk(hero, UP, 5, 5);
    press(LEFT);                     // a rock on 4,5
    sleep(200);
    assertEquals(5, hero.cellX);
    // A blocked step still turns the hero: mode becomes 3 after LEFT.
    assertEquals(3, hero.mode);
  }

  @Test
  public void theDogWandersAndTheViewFollowsTheHero()
  {
    MapObject hero = newGame();
    MapObject dog = game().gameState.getObject(2);
    // The dog starts on 15,11, and the wait ends once it leaves that cell.
    waitFor("the dog to wander", () -> dog.cellX != 15 || dog.cellY != 11);
    assertEquals(0, game().gameState.offsetX);
    walk(hero, DOWN, 5, 6);
    walk(hero, RIGHT, 6, 6);
    walk(hero, RIGHT, 7, 6);
    walk(hero, RIGHT, 8, 6);
    // On 8,6 the hero's centre pixel is 8 * 16 + 8 = 136, so the offset must become 120 - 136 =
    // -16.
    waitFor("the view to follow", () -> game().gameState.offsetX == 120 - (8 * 16 + 8));
  }

  @Test
  public void theVillagerWalksItsPathAndWaitsWhileTheHeroBlocksIt()
  {
    MapObject hero = newGame();
    MapObject villager = game().gameState.getObject(5);
    // From 5,5, three steps up put the hero on 5,2.
    BattleTest.go(hero, UP, 3);        // to 5,2, on the villager's path, well before it comes by
    waitFor("the villager before the hero", () -> villager.cellX == 4 && villager.cellY == 2);
    sleep(500);
    assertEquals(4, villager.cellX);
    // The villager stays on 4,2 while the hero holds 5,2, and its own queue still has 2 commands
    // after 500 ms.
    assertEquals(2, villager.script.queue.size());   // its step into 5,2 is kept, not lost
    // Stepping back to 5,3 frees 5,2, so the villager goes on and stops on 6,2.
    walk(hero, DOWN, 5, 3);
    waitFor("the villager on 5,2", () -> villager.cellX == 5 && villager.cellY == 2);
    waitFor("the villager at its path's end", () -> villager.cellX == 6 && villager.pixelX == 6 * GameData.tileSize);
    sleep(500);
    assertEquals(6, villager.cellX);
    assertEquals(2, villager.cellY);
  }

  @Test
  public void fireInFrontOfTheElderShowsHisWords()
  {
    MapObject hero = newGame();
    // On 5,6 the hero faces the elder on 5,7, so FIRE talks to him.
    walk(hero, DOWN, 5, 6);
    press(FIRE);
    waitFor("the elder's words", () -> story().dialog.showing);
    assertEquals("村长", story().dialog.speakerName);
    assertTrue(story().dialog.text.startsWith("勇者啊"));
    closeMessage();
    settle();
  }

  @Test
  public void steppingOnTheTriggerRunsItsCommand()
  {
    MapObject hero = newGame();
    walk(hero, RIGHT, 6, 5);
    // 6,5 is a plain cell; only the step onto 7,5 runs the trigger.
    assertTrue(!story().dialog.showing);
    walk(hero, RIGHT, 7, 5);
    waitFor("the trigger's message", () -> story().dialog.showing);
    assertEquals("地上有一块奇怪的石板。", story().dialog.text);
    // Closing and settling leaves no queued command for the next test.
    closeMessage();
    settle();
  }

  @Test
  public void leftSoftKeyOpensTheMenuAndRightSoftKeyReturns()
  {
    newGame();
    press(SOFT_LEFT);
    // Scene 1 is the menu, and SOFT_RIGHT brings back scene 4, the map.
    waitFor("the menu", () -> story().currentScene == 1);
    press(SOFT_RIGHT);
    waitFor("the map", () -> story().currentScene == 4);
  }
}
