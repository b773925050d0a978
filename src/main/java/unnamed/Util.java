package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * menu helpers
 */
public final class Util
{
  public static final int equipSlotCount = 5;
  public static String[] equipSlotNames = { "武器", "护甲", "头盔", "鞋子", "饰品" };
  public static final int partyCapacity = 4;
  public static int lineHeight = 16;
  public static int panelColor = 0x202060;
  public static int savedVolumeLevel;   ///< sound level when the sound page was opened
  public static int shadeBase;
  public static int shadeLevel;

/**
 * fill list with one menu entry per name, each opening the page of nextPages
 */
  public static void buildMenu(Vector list, String[] names, Object unused, int[] nextPages)
  {
    list.removeAllElements();
    for (int i=0; i<names.length; i++)
    {
      Item entry = new Item(0, (byte)0, names[i], "", 0, null, null);
      entry.nextPage = nextPages[i];
      list.addElement(entry);
    }
  }

/**
 * draw a number with the digit frames 0..9 of the image; frame 10 is the sign '×'
 *
 * @param rightAlign  the number ends at x
 * @param times       put '×' before it
 */
  public static void drawNumber(Graphics g, String imageName, int x, int y, int value, boolean rightAlign, boolean times)
  {
    NumberSprite digits = Assets.getImage(imageName);
    String s = String.valueOf(Math.abs(value));
    int w = digits.getWidth();
    if (rightAlign)
      x -= (s.length()+(times ? 1 : 0))*w;
    if (times)
    {
      digits.drawFrame(g, 10, x, y);
      x += w;
    }
    for (int i=0; i<s.length(); i++, x+=w)
      digits.drawFrame(g, s.charAt(i)-'0', x, y);
  }

/**
 * draw the item's icon
 *
 * @return {x after the icon, y, icon width}
 */
  public static int[] drawItemHeader(Graphics g, int x, int y, Item item)
  {
    NumberSprite icons = Assets.getImage("system_10");
    if (item.id>0)
      icons.drawFrame(g, item.icon, x, y+2);
    return new int[] { x+icons.getWidth()+2, y, icons.getWidth() };
  }

  public static void fillPanel(Graphics g, int x, int y, int w, int h, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, w, h);
    g.setColor(GameData.colorNormal);
    g.drawRect(x, y, w-1, h-1);
  }

/**
 * the sound page: level 0..9 as bars
 */
  public static void paintSoundSettings(Graphics g)
  {
    fillPanel(g, 40, 120, 160, 64, panelColor);
    GameData.drawString(g, "声音设置", 120-GameData.stringWidth("声音设置")/2, 126);
    for (int i=0; i<9; i++)
    {
      if (i<GameData.volume)
        g.fillRect(58+i*14, 150, 10, 20);
      else
        g.drawRect(58+i*14, 150, 9, 19);
    }
  }

/**
 * switch the music on (1) or off (0)
 */
  public static void applySoundOption(boolean unused, Game game, int on)
  {
    game.audio.setMuted(on==0);
  }
}
