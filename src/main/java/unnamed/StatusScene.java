/*
 * Title menu scene: init builds five entries and a PageBrowser over them, and update acts only
 * when navigate returns 2, switching on selectedIndex. New game resets the settings, money and
 * party to actor 1, queues event 0 and enters scene 4. Continue loads save 1 or shows a message.
 * Help and about share one HelpScreen that returns to the story scene. The last entry quits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * scene 0: the title menu
 */
public final class StatusScene extends Scene
{
  private PageBrowser navigator;

  public final void init()
  {
    Vector menu = new Vector();
    // new int[5] gives every entry nextPage 0.
    Util.buildMenu(menu, new String[] { "新游戏", "继续游戏", "游戏帮助", "关于", "退出游戏" }, null, new int[5]);
    navigator = new PageBrowser(new Vector[] { null, menu });
  }

  public final void update()
  {
    if (navigator.navigate()!=2) return;
    StoryScene progress = game.progress;
    switch (navigator.selectedIndex)
    {
      case 0:
        progress.loadSettings();   // the items and settings the program starts with
        progress.money = 0;
        progress.actors.removeAllElements();
        progress.actors.addElement(new Actor(1, false));
        progress.queueCommands(Assets.getEvent(0), true);
        progress.changeScene(4, 0);
        break;
      case 1:
        if (!progress.loadGame(1))
          progress.showMessage(-1, "无效存档", null, true);
        break;
      case 2:
      case 3:
        HelpScreen help = new HelpScreen();
        // Entry 2 shows the primary help page, entry 3 the other one.
        help.showPrimary = navigator.selectedIndex==2;
        game.canvas.returnScene = progress;
        game.canvas.setScene(help);
        break;
      case 4:
        progress.quit();
        break;
    }
  }

  public final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    NumberSprite title = Assets.getImage("system_1");
    if (title!=null)
      title.draw(g, 0, 0);
    navigator.paintPage(this, g, 60, 150);
  }

  public final boolean isOpaque(Graphics g)
  {
    return true;
  }
}
