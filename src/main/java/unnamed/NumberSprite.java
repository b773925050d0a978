package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * image cut into frames of equal size, counted left to right, then top to bottom
 */
public final class NumberSprite
{
  public Image image;
  private int frameWidth;
  private int frameHeight;

  public NumberSprite(Image img, int w, int h)
  {
    image = img;
    frameWidth = w;
    frameHeight = h;
  }

/**
 * draw frame 0
 */
  public final void draw(Graphics g, int x, int y)
  {
    drawFrame(g, 0, x, y);
  }

  public final void drawFrame(Graphics g, int frame, int x, int y)
  {
    int columns = image.getWidth()/frameWidth;
    g.drawRegion(image, (frame%columns)*frameWidth, (frame/columns)*frameHeight, frameWidth, frameHeight,
                 0, x, y, Graphics.TOP|Graphics.LEFT);
  }

/**
 * @return the width of one frame
 */
  public final int getWidth()
  {
    return frameWidth;
  }

  public final int getHeight()
  {
    return frameHeight;
  }
}
