package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * scene 3: the battle that the "fight" command opens over the background it drew
 */
public final class MapLayer extends Scene
{
  public int columns;
  public int rows;
  public byte[] tiles;
  public NumberSprite tileImage;
  public String mapPic;
  public int mapPicId;
  private Vector heroes = new Vector();
  private Vector enemies = new Vector();
  private int turn;            ///< hero whose turn it is
  private int target;          ///< enemy that hero attacks
  private String message;
  private int endTimer;        ///< frames left before the decided battle ends
  private boolean won;

  public final void addActor(Actor actor)
  {
    (actor.enemy ? enemies : heroes).addElement(actor);
  }

  public final void init()
  {
    for (int i=0; i<heroes.size(); i++)
      Assets.loadPicture("system_17_"+Assets.getInfo(actor(heroes, i).id).iconIds[0]);
    for (int i=0; i<enemies.size(); i++)
      Assets.loadPicture("system_17_"+Assets.getInfo(actor(enemies, i).id).iconIds[0]);
    game.progress.pendingMessages++;   // the script waits for the battle's end, and its result
    message = "";
    endTimer = 0;
    turn = next(heroes, -1, 1);
    target = next(enemies, -1, 1);
  }

  public final void exit()
  {
    heroes.removeAllElements();
    enemies.removeAllElements();
  }

  private static Actor actor(Vector v, int i)
  {
    return (Actor)v.elementAt(i);
  }

  private static boolean fights(Actor a)
  {
    return !a.hidden && a.getStat(3, 0)>0;
  }

/**
 * @return the next fighting actor after index i in direction dir, -1 when none is left
 */
  private static int next(Vector v, int i, int dir)
  {
    for (int n=0; n<v.size(); n++)
    {
      i = (i+dir+v.size())%v.size();
      if (fights(actor(v, i))) return i;
    }
    return -1;
  }

/**
 * a hits b: stat 6 against stat 7, at least 1
 *
 * @return \c true when b is down
 */
  private boolean hit(Actor a, Actor b)
  {
    int damage = Math.max(1, a.getStat(6, 0)+a.getStat(6, 3)-b.getStat(7, 0)-b.getStat(7, 3));
    b.setStat(3, 0, Math.max(0, b.getStat(3, 0)-damage), true);
    message = a.name+" → "+b.name+" "+damage;
    return !fights(b);
  }

  public final void update()
  {
    if (endTimer>0)
    {
      if (--endTimer==0) finish();
      return;
    }
    if (Keypad.isPressed(0, true) || Keypad.isPressed(3, true))
      target = next(enemies, target, -1);
    if (Keypad.isPressed(2, true) || Keypad.isPressed(1, true))
      target = next(enemies, target, 1);
    if (!Keypad.isPressed(4, true)) return;

    hit(actor(heroes, turn), actor(enemies, target));
    target = next(enemies, target-1, 1);
    if (target<0)
    {
      won = true;
      endTimer = 10;
      return;
    }
    turn = next(heroes, turn, 1);
    if (turn>next(heroes, -1, 1)) return;

    // every hero has acted: each enemy hits a random hero
    for (int i=0; i<enemies.size(); i++)
    {
      if (!fights(actor(enemies, i))) continue;
      int h = next(heroes, GameData.random(heroes.size())-1, 1);
      hit(actor(enemies, i), actor(heroes, h));
      if (next(heroes, -1, 1)<0)
      {
        won = false;
        endTimer = 10;
        return;
      }
    }
    turn = next(heroes, -1, 1);
  }

/**
 * win: experience and back to the map; loss: back to the title
 */
  private void finish()
  {
    StoryScene progress = game.progress;
    progress.pendingMessages--;
    if (!won)
    {
      progress.lastResult = 0;
      game.reset();
      return;
    }
    progress.lastResult = 1;
    int exp = 0;
    for (int i=0; i<enemies.size(); i++)
      exp += Assets.getInfo(actor(enemies, i).id).stats[7];
    for (int i=0; i<heroes.size(); i++)
    {
      Actor hero = actor(heroes, i);
      if (hero.hidden) continue;
      int left = hero.getStat(1, 0)-exp;
      while (left<=0)
      {
        progress.advanceActor(hero, 0);
        left += hero.getStat(1, 0);
      }
      hero.setStat(1, 0, left, true);
    }
    progress.changeScene(4, 0);
  }

  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.drawImage(game.gameState.buffers[0], 0, 0, Graphics.TOP|Graphics.LEFT);
    drawSide(g, enemies, 8, target);
    drawSide(g, heroes, 128, turn);
    GameData.drawBox(g, 0, 276, 240, 44, GameData.boxColors);
    g.setColor(GameData.colorNormal);
    GameData.drawString(g, message, 8, 290);
  }

/**
 * pictures, names and HP of one side, the marked actor framed
 */
  private void drawSide(Graphics g, Vector side, int x, int marked)
  {
    for (int i=0; i<side.size(); i++)
    {
      Actor a = actor(side, i);
      if (a.hidden) continue;
      int y = 20+i*64;
      NumberSprite pic = Assets.getImage("system_17_"+Assets.getInfo(a.id).iconIds[0]);
      if (pic!=null && fights(a))
        pic.draw(g, x, y);
      g.setColor(i==marked ? GameData.colorAccent : GameData.colorNormal);
      if (i==marked)
        g.drawRect(x-2, y-2, 107, 58);
      GameData.drawString(g, a.name, x+36, y);
      GameData.drawString(g, "HP "+a.getStat(3, 0)+"/"+a.getStat(2, 3), x+36, y+18);
    }
  }
}
