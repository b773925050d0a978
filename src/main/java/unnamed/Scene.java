package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * base of every scene the main canvas or the story scene shows
 */
public abstract class Scene
{
  public Game game;             ///< the game the scene belongs to
  public ErrorHandler canvas;   ///< the main canvas, set when the canvas shows the scene

  public void init() { }
  public void exit() { }
  public void update() { }
  public void paint(Graphics g) { }
  public void keyPressed(int keyCode) { }
  public void keyReleased(int keyCode) { }
  public void onShow() { }
  public void onHide() { }

/**
 * draw a whole page instead of its rows
 *
 * @return \c true when the page was drawn
 */
  public boolean drawOverlay(Graphics g, Vector historyStack)
  {
    return false;
  }

/**
 * draw one row of a page
 *
 * @return \c true when the row was drawn
 */
  public boolean drawListItem(Graphics g, int row, Object item, int x, int y)
  {
    return false;
  }

/**
 * @return \c true when the scene paints the background behind its pages itself
 */
  public boolean isOpaque(Graphics g)
  {
    return false;
  }

/**
 * turn a key code into a game action; the soft keys -6 and -7 are kept
 *
 * @param keyCode  key code from the canvas
 * @return Canvas.UP, DOWN, LEFT, RIGHT, FIRE, -6, -7 or 0
 */
  public int mapKey(int keyCode)
  {
    if (keyCode==-6 || keyCode==-7)
      return keyCode;
    try
    {
      return game.canvas.getGameAction(keyCode);
    }
    catch (Exception e) { }
    return 0;
  }

/**
 * turn a key code into its Keypad index
 *
 * @param keyCode  key code from the canvas
 * @return 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft, 6 right soft, -1 other keys
 */
  public int getKey(int keyCode)
  {
    switch (mapKey(keyCode))
    {
      case Canvas.UP:    return 0;
      case Canvas.RIGHT: return 1;
      case Canvas.DOWN:  return 2;
      case Canvas.LEFT:  return 3;
      case Canvas.FIRE:  return 4;
      case -6:           return 5;
      case -7:           return 6;
    }
    return -1;
  }
}
