/*
 * Shop scene: init fills owned with held items of the sellable kinds and, depending on buying,
 * shows either the shop stock or those owned items. Each update turns one list action into a
 * trade. Back returns to scene 4. A chosen row either spends the full price to add one item or,
 * while an unequipped copy is held, earns half the price, removes one copy and refreshes the list.
 * Input is ignored while a message is pending.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * scene 2: the shop; buys the listed items (buying set) or sells owned ones for half their
 * price
 */
public final class ItemScene extends Scene
{
  public static boolean buying;
  public Vector items = new Vector();     ///< what the shop sells
  private static final short[] sellable = { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14 };
  private Vector owned = new Vector();
  private PageView list = new PageView();

  public final void init()
  {
    Assets.collectItems(sellable, owned, 0);
    list.clear();
    list.setItems(buying ? items : owned);
  }

  public final void update()
  {
    StoryScene progress = game.progress;
    if (progress.pendingMessages>0)
    {
      Keypad.clear();     // keys pressed while a message shows would act once it closes
      return;
    }
    int r = list.handleInput();
    if (r==3)
      progress.changeScene(4, 0);
    if (r!=2) return;
    Item item = (Item)list.currentItem;
    if (buying)
    {
      if (progress.money<item.price)
        progress.showMessage(-1, "金钱不足", null, true);
      else
      {
        progress.money -= item.price;
        Assets.addItem(item.id, 1);
      }
    }
    else if (item.count>item.equippedCount)
    {
      // Halving truncates, so a price of 5 sells for 2, the same value drawListItem shows.
      progress.money += item.price/2;
      Assets.changeItemCount(item.id, -1);
      // Refresh owned from the inventory first, so that rebuild clamps the selection to the new
      // row count.
      Assets.collectItems(sellable, owned, 0);
      list.rebuild();
    }
    else
      progress.showMessage(-1, "装备中，不能出售", null, true);
  }

  public final void paint(Graphics g)
  {
    game.gameState.paint(g);
    Util.fillPanel(g, 10, 8, 220, 26, Util.panelColor);
    GameData.drawString(g, (buying ? "购买" : "出售")+"    金钱 "+game.progress.money, 18, 13);
    list.drawPage(this, g, 10, -1, -1, 40, -1);
  }

  public final boolean drawListItem(Graphics g, int row, Object o, int x, int y)
  {
    Item item = (Item)o;
    int[] header = Util.drawItemHeader(g, x, y, item);
    GameData.drawString(g, item.name, header[0], y);
    String price = String.valueOf(buying ? item.price : item.price/2);
    GameData.drawString(g, price, x+150-GameData.stringWidth(price), y);
    GameData.drawString(g, "×"+item.count, x+160, y);
    return true;
  }

  public final boolean isOpaque(Graphics g)
  {
    return true;
  }
}
