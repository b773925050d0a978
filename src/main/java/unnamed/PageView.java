package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * a list of items or actors, one row each, with the selected row marked
 */
public class PageView
{
  public Vector items;
  public Object currentItem;
  public int selectedIndex;
  public int pageCount;    ///< number of rows
  public int scrollY;      ///< first row shown
  public int scrollMax;

  public final void setItems(Vector v)
  {
    items = v;
    rebuild();
  }

  public final void clear()
  {
    items = null;
    currentItem = null;
    selectedIndex = 0;
    pageCount = 0;
    scrollY = 0;
    scrollMax = 0;
  }

/**
 * recount the rows and keep the selection on one of them
 */
  public final void rebuild()
  {
    pageCount = items==null ? 0 : items.size();
    if (selectedIndex>=pageCount) selectedIndex = pageCount-1;
    if (selectedIndex<0) selectedIndex = 0;
    currentItem = pageCount>0 ? items.elementAt(selectedIndex) : null;
    scrollMax = pageCount;
  }

/**
 * @return 1 the selection moved, 2 a row was chosen (fire or left soft key), 3 back (right soft
 *         key), 0 nothing
 */
  public final int handleInput()
  {
    int step = Keypad.isPressed(0, true) ? -1 : Keypad.isPressed(2, true) ? 1 : 0;
    if (step!=0 && pageCount>0)
    {
      selectedIndex = (selectedIndex+step+pageCount)%pageCount;
      rebuild();
      return 1;
    }
    if (Keypad.isPressed(4, true) || Keypad.isPressed(5, true))
      return currentItem!=null ? 2 : 0;
    if (Keypad.isPressed(6, true))
      return 3;
    return 0;
  }

/**
 * draw the page with its top left corner at x, y; the scene may draw the whole page or its rows
 */
  public final void drawPage(Scene scene, Graphics g, int x, int unused1, int unused2, int y, int unused3)
  {
    if (scene.drawOverlay(g, items)) return;

    int rowHeight = Util.lineHeight+4;
    int rows = (312-y)/rowHeight;
    if (selectedIndex<scrollY) scrollY = selectedIndex;
    if (selectedIndex>=scrollY+rows) scrollY = selectedIndex-rows+1;
    int w = 240-2*x;
    if (scene.isOpaque(g))
      Util.fillPanel(g, x, y, w, Math.min(rows, pageCount)*rowHeight+8, Util.panelColor);

    for (int r=scrollY; r<pageCount && r<scrollY+rows; r++)
    {
      int ry = y+4+(r-scrollY)*rowHeight;
      if (r==selectedIndex)
      {
        g.setColor(GameData.barColor);
        g.fillRect(x+3, ry, w-6, rowHeight);
      }
      g.setColor(GameData.colorNormal);
      Object o = items.elementAt(r);
      if (!scene.drawListItem(g, r, o, x+6, ry+2))
      {
        String name = o instanceof Item ? ((Item)o).name : ((Actor)o).name;
        GameData.drawString(g, name, x+(w-GameData.stringWidth(name))/2, ry+2);
      }
    }
  }
}
