/*
 * Drives the game's battles with the device keys and checks how each one ends: a fight started by
 * facing a monster on map 1, a fight queued by a script line, a fight that is lost and ends at the
 * title, and a random encounter in the forest. go walks the hero one cell at a time through
 * FieldMapTest.walk. fightOut presses fire until the battle scene is left. enemy reads the
 * battle's private enemy list by reflection. Each test begins with newGame, so it starts from the
 * hero's starting cell 5,5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleTest extends GameHarness
{
  /**
   * Each step's target is worked out from the hero's current cell, so a blocked step makes walk
   * time out. For example, RIGHT from 5,5 waits for 6,5, and UP lowers cellY by one.
   */
  static void go(MapObject hero, int key, int steps)
  {
    for (int i = 0; i < steps; i++)
      FieldMapTest.walk(hero, key, hero.cellX + (key == RIGHT ? 1 : key == LEFT ? -1 : 0),
          hero.cellY + (key == DOWN ? 1 : key == UP ? -1 : 0));
  }

/**
 * fire until one side is down (no key is left over once the battle is decided), then wait for its end
 */
  static void fightOut()
  {
    // The loop stops after 20 presses, once the scene is no longer 3, or once endTimer is
    // non-zero, so that no fire press lands after the battle is decided.
    for (int i = 0; i < 20 && story().currentScene == 3 && (Integer) field(game().mapLayer, "endTimer") == 0; i++)
    {
      press(FIRE);
      sleep(60);
    }
    // waitFor fails after ten seconds if the scene never changes or loading never finishes.
    waitFor("the battle's end", () -> story().currentScene != 3 && !game().loading);
  }

  /**
   * The index follows the order of the map layer's enemies vector; an index past its size makes
   * elementAt throw.
   */
  static Actor enemy(int i)
  {
    return (Actor) ((Vector) field(game().mapLayer, "enemies")).elementAt(i);
  }

  @Test
  public void theMonstersFightIsWonWithTheKeysAndRaisesALevel()
  {
    MapObject hero = newGame();
    // From 5,5 these steps end on 14,3, the same cell the asserts below expect after the battle.
    go(hero, UP, 2);
    go(hero, RIGHT, 9);
    press(FIRE);
    Object effect = field(story(), "screenEffect");
    // The effect object is read once and polled afterwards; it reaches mode 2 before the battle
    // scene opens.
    waitFor("the effect before the fight", () -> ((SceneTransition) effect).mode == 2);
    waitFor("the battle", () -> story().currentScene == 3 && !game().loading);
    assertEquals("史莱姆", enemy(0).name);
    press(DOWN, FIRE);                  // the wolf is picked and hit: 12 against 3
    // The hit enemy starts at 30 or more and is asserted at 21, which is 9 under 30, while the
    // first enemy keeps 20.
    waitFor("the hit", () -> enemy(1).getStat(3, 0) < 30);
    assertEquals(20, enemy(0).getStat(3, 0));
    assertEquals(21, enemy(1).getStat(3, 0));
    fightOut();
    Actor a = (Actor) story().actors.elementAt(0);
    // A won fight leaves scene 4 with lastResult 1 and the hero on the cell where the fight began.
    assertEquals(4, story().currentScene);
    assertEquals(1, story().lastResult);
    assertEquals(14, hero.cellX);
    assertEquals(3, hero.cellY);
    assertEquals(2, a.getStat(0, 0));
    assertEquals(50 - 2, a.getStat(1, 0));      // 30 to go, 32 gained: the 2 over count at level 2
    // After the level rise, stat 3 mode 0 must equal stat 2 mode 3, and that value must be over
    // 40.
    assertEquals(a.getStat(2, 3), a.getStat(3, 0));
    assertTrue(a.getStat(2, 3) > 40);
  }

  @Test
  public void theLinesAfterAFightWaitForItsEndAndTestItsResult()
  {
    newGame();
    // It is set to -1 first, so a later 1 can only come from this fight.
    story().lastResult = -1;
    ScriptTest.run("fight|1|1|2|1|10", "if|result=1", "say|-1|赢了", "end", "say|-1|战斗之后");
    SceneTransition effect = (SceneTransition) field(story(), "screenEffect");
    waitFor("the wipe into the battle", () -> story().currentScene == 3 && effect.mode == 3);
    waitFor("the wipe's end", () -> !effect.active);
    sleep(500);
    assertFalse(story().dialog.showing);
    // After the wipe and 500 ms, no message shows and four lines are still queued, so the script
    // waits for the fight to end.
    assertEquals(4, queueSize());
    fightOut();
    assertEquals(1, story().lastResult);
    // Both messages come only after fightOut, and the first one appears because the if saw
    // result=1.
    assertEquals("赢了", ScriptTest.nextMessage());
    assertEquals("战斗之后", ScriptTest.nextMessage());
  }

  @Test
  public void theDemonKingsFightIsLostAndTheTitleShows()
  {
    MapObject hero = newGame();
    // From 5,5 the hero ends on 17,4, directly below the king.
    go(hero, UP, 1);
    go(hero, RIGHT, 12);
    press(UP);                          // the king on 17,3 blocks: the hero turns to him
    waitFor("the hero facing up", () -> hero.mode == 0);
    // It is reset to -1 so that the final 0 can only be this fight's result.
    story().lastResult = -1;
    press(FIRE);
    waitFor("the battle", () -> story().currentScene == 3 && !game().loading);
    fightOut();
    // Losing this fight ends at the title, not on the map, with lastResult 0.
    waitFor("the title", () -> atTitle());
    assertEquals(0, story().lastResult);
  }

  @Test
  public void walkingTheForestMeetsABattle()
  {
    MapObject hero = newGame();
    // The path is 5,5 to 6,5, then down to 6,13, then right to 10,13; the DOWN press after it
    // enters map 2.
    go(hero, RIGHT, 1);
    go(hero, DOWN, 8);
    go(hero, RIGHT, 4);
    press(DOWN);
    // Object 0 must be a different object from the old hero, because the map load replaces it.
    waitFor("the forest", () -> game().gameState.sceneId == 2 && game().gameState.getObject(0) != hero);
    settle();
    MapObject h = game().gameState.getObject(0);
    for (int i = 0; i < 40 && story().currentScene == 4; i++)
    {
      go(h, (i / 12) % 2 == 0 ? DOWN : UP, 1);     // rows 1..13 and back, away from the exit on row 0
      sleep(100);
      // A queued command or a pending message means an encounter has begun, so the test waits for
      // the battle, and the loop condition then ends the loop.
      if (queueSize() > 0 || story().pendingMessages > 0)
        waitFor("the battle", () -> story().currentScene == 3 && !game().loading);
    }
    // If no encounter happens within 40 steps, this fails.
    assertEquals(3, story().currentScene);
    int n = ((Vector) field(game().mapLayer, "enemies")).size();
    // An encounter has one to three enemies, and each has id 10 or 11.
    assertTrue(n >= 1 && n <= 3);
    for (int i = 0; i < n; i++)
      assertTrue(enemy(i).id == 10 || enemy(i).id == 11);
    fightOut();
  }
}
