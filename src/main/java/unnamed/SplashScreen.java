package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * logo splash screen
 */
public final class SplashScreen extends Scene
{
  private boolean finished;
  private Image[] logos;
  private byte logoIndex;
  private int loadedCount;
  private int frameTimer;
  private static int frameDurations[] = { 15, 15, 15, 15};
  private int frameTicks[] = new int[4];

/**
 * ctor
 */
  public SplashScreen()
  {
    finished = false;
    loadedCount = 0;
    frameTimer = 0;
  }

/**
 * load the logo splash screen
 */
  public final void init()
  {
    try
    {
      for (int i=0; i<4; i++)
        frameTicks[i] = (frameDurations[i] * 16)/10; // adjust for desired speed
      
      logoIndex   = 0; // logo index
      logos = new Image[4];
      for (int i=0; i<4; i++)
      {
        logos[i] = null;
        try
        {
          // Images are stored at loadedCount rather than i, so missing files leave no gaps; only
          // the first loadedCount entries are drawn.
          logos[loadedCount] = Image.createImage("/logo"+(i+1)+".png");
          if (logos[loadedCount]!=null) loadedCount++;
        }
        catch(Exception e) { }
      }

      finished = false;
      frameTimer = 0;
    }
    catch (Exception e) { }
  }

/**
 * update the logo animation
 */
  public final void update()
  {
    if (finished)
    {
      // The scene switch happens on the update after the last logo's time ran out.
      finished = false;
      canvas.setScene(canvas.returnScene);
      return;
    }

    // timing
    frameTimer++;
    if (frameTimer>=frameTicks[logoIndex])
    {
      logoIndex++;
      frameTimer = 0;
      // With no logos loaded, finished is set after the first 24 updates.
      if (logoIndex>=loadedCount)
        finished = true;
    }
  }

/**
 * clean up all used memory
 */
  public final void exit()
  {
    logos = null;
  }

/**
 * key press ends the splash screen once the first logo has been shown
 *
 * @param key key press
 */
  public final void keyPressed(int key)
  {
    if (logoIndex < 1) return;
    finished = true;
  }

/**
 * paint the current logo
 *
 * @param g graphics context
 */
  public final void paint(Graphics g)
  {                     
    // clear screen first
    g.setClip(0, 0, 240, 320);
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, 240, 320);

    // Once every loaded logo has been shown, nothing is drawn over the white fill.
    if (logoIndex<loadedCount)
      g.drawImage(logos[logoIndex], 120, 160, Graphics.VCENTER|Graphics.HCENTER);
  }
}
