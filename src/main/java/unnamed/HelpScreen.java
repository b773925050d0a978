package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * help screen - display help, hints, etc.
 */
public final class HelpScreen extends Scene
{
  private int scrollBarWidth;
  private int trackHeight;
  private int scrollPadding;
  private int arrowWidth;
  private int arrowHeight;  
  private String text;
  private int textColor;
  private int lineStart;
  private int viewY;
  private int viewWidth;
  private int maxLineWidth;
  private int viewHeight;
  private boolean showScrollbar;
  private int textOffsetY;
  private int alignFlags;
  private int lineGap;
  private int topLine;
  private int lineCount;
  private int visibleLines;
  private int[] lineOffsets;
  private String primaryText;
  private String secondaryText;
  private int imageHeight;
  private int imageWidth;
  private Image icon;

  boolean showPrimary;

/**
 * ctor
 */
  public HelpScreen()
  {
    scrollBarWidth  = 8;
    scrollPadding   = 7;
    // The arrows fit inside the bar width and the end padding, at 6 by 5 pixels.
    arrowWidth      = scrollBarWidth-2;  
    arrowHeight     = scrollPadding-2;

    text = null;
    showScrollbar = false;
    textOffsetY = 0;
    alignFlags = 0;
    visibleLines = 0;
    lineOffsets = null;
  }

/**
 * load the help screen and layout the required text
 */
  public final void init()
  {
    canvas.setKeysEnabled(true);
    
    try
    {
      icon = Image.createImage("/c.png");
      imageHeight = icon.getHeight();
      imageWidth = icon.getWidth();
    }
    catch (Exception e)
    {
      System.out.println("err:"+e);
      // This fallback size is used in paint for the outlined box drawn instead of the icon.
      imageHeight = 20;
      imageWidth  = 40;
    }
    try
    {
      InputStream is = getClass().getResourceAsStream("/help.bin");
      DataInputStream dis = new DataInputStream(is);
      // The file holds two UTF strings, primary first. If reading fails, the text stays null and
      // lays out as zero lines, because the exception is caught inside the wrap loop.
      primaryText = dis.readUTF();
      secondaryText = dis.readUTF() ;
      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("help:"+e);
    }
    // A height of 315-imageHeight keeps the text above the icon at the bottom of the screen.
    if (showPrimary) layoutText(primaryText, 0, 2, 239, 315-imageHeight,
                                1, 0xFFFFFF, 6, true);
    else             layoutText(secondaryText, 0, 2, 239, 315-imageHeight,
                                1, 0xFFFFFF, 6, true);
  }

/**
 * scroll the lines of the text
 * 
 * @param up - \c true  scroll the text up
 *             \c false scroll the text down
 */
  private void scrollLines(boolean up)
  {
    if (up)
    {
      if (topLine>0)
        topLine--;
    }
    else
    {
      // This keeps topLine within 0 to lineCount-visibleLines, so the last screen of text stays
      // full.
      if (topLine+visibleLines < lineCount)
        topLine++;
    }
  }

/**
 * clean up all used memory
 */
  public final void exit()
  {
    icon  = null;
    primaryText = null;
    secondaryText = null;
    canvas.setKeysEnabled(false);
  }

/**
 * render up the help screen
 *
 * @param g graphics context
 */
  public final void paint(Graphics g)
  {
    //** init
    g.setClip(0, 0, 240, 320);
    g.setColor(0xA0A0FF);
    g.fillRoundRect(0,0, 239, 319, 5, 5);
    g.setColor(0xFFFFFF);
    g.drawRoundRect(0,0, 239, 319, 5, 5);
    // Clipping to the text area keeps lines past the view from being drawn outside it.
    g.setClip(0, viewY, viewWidth, viewHeight);
    g.setFont(ErrorHandler.font);
    g.setColor(textColor);
    int yOffset = viewY+textOffsetY;
    int xOffset = 5;

    if ((alignFlags & 0x01)!=0)
      xOffset = 0 + (viewWidth-maxLineWidth)/2;
    for (int i=topLine; i<(topLine+visibleLines) && i<lineCount; i++)
    {
      String line    = text.substring(lineOffsets[(i<<1)], lineOffsets[(i<<1)+1]);
      int lineLength = ErrorHandler.font.stringWidth(line);
      int xAdjust = 0;
      if ((alignFlags & 0x01)!=0)
        xAdjust +=  (maxLineWidth-lineLength)/2;
     
      //** paint the line
      g.drawString(line, xOffset+xAdjust, yOffset, Graphics.TOP|Graphics.LEFT);    

      // 18 pixels per line plus a gap of 1 gives the same 19-pixel pitch that wrapText uses to
      // compute visibleLines.
      yOffset += 18 + lineGap;
    }

    //** paint scrollbar
    if (showScrollbar && lineCount>0)
    {
      int x = 0;
      int y = viewY;
      int w = viewWidth + scrollBarWidth;
      int h = viewHeight;
      int scrollY = 0;
      int scrollH = 0;
      int scrollMin = 1;
      int scrollMax = 100;
      // Thumb position and size are in percent of the track: with lineCount 30, visibleLines 15
      // and topLine 10, scrollStart is 34 and scrollSize is 50.
      int scrollStart = topLine*scrollMax/lineCount+scrollMin;
      int scrollSize  = visibleLines*scrollMax/lineCount;
              
      //** left edge of the scrollbar
      x = x + w - scrollBarWidth - 1;

      trackHeight     = h;
      //** paint track with border
      g.setClip(0, 0, 240, 320);
      int fadeColor = g.getColor();
      g.setColor(GameData.red(GameData.barColor), GameData.green(GameData.barColor), GameData.blue(GameData.barColor));
      g.fillRect(x, y, scrollBarWidth, h);
      g.setColor(GameData.red(GameData.arrowColor), GameData.green(GameData.arrowColor), GameData.blue(GameData.arrowColor));
      GameData.drawArrow(g, x+scrollBarWidth/2, y+2, arrowWidth, arrowHeight, 1);
      GameData.drawArrow(g, x+scrollBarWidth/2, y+h-2, arrowWidth, arrowHeight, 2);

      //** scroll 'thumb' calculation
      int prevColor = g.getColor();
      scrollH = trackHeight-(scrollPadding<<1);
      // Continuing the example with a track of 295: the inner scrollH is 281, the thumb top is at
      // y+7+95 and its height is 140.
      scrollY = y + scrollPadding + Math.max(scrollMin, scrollStart*scrollH/scrollMax);
      scrollH = scrollSize*scrollH/scrollMax;
      // A thumb of zero height is drawn 2 pixels tall, and it never grows past the inner track.
      if (scrollH==0)
        scrollH = 2;
      else if (scrollH>trackHeight-(scrollPadding<<1))
        scrollH = trackHeight-(scrollPadding<<1);
      g.setColor(GameData.red(GameData.thumbColor), GameData.green(GameData.thumbColor), GameData.blue(GameData.thumbColor));
      g.fillRect(x+1, scrollY, scrollBarWidth-1, scrollH);
      g.setColor(prevColor);

      g.setColor(GameData.red(GameData.barColor), GameData.green(GameData.barColor), GameData.blue(GameData.barColor));
      g.drawRect(x, y, scrollBarWidth, h);  
      g.drawLine(x, y+scrollPadding+1, x+scrollBarWidth, y+scrollPadding+1);
      g.drawLine(x, y+trackHeight-scrollPadding-1, x+scrollBarWidth, y+trackHeight-scrollPadding-1);
      g.setColor(fadeColor);
    }
    // The clip is reset so the icon below the text area can be drawn.
    g.setClip(0, 0, 240, 320);
    if (icon != null)
      g.drawImage(icon, 240-icon.getWidth()-1, 320-icon.getHeight(), Graphics.TOP|Graphics.LEFT);
    else
    {
      g.setColor(0xFFFFFF);
      g.drawRect(240-imageWidth-1, 320-imageHeight-2, imageWidth, imageHeight);
      g.setColor(0x000000);
      g.fillRect(240-imageWidth, 320-imageHeight-1, imageWidth-2, imageHeight-2);
      g.setColor(0xFFFFFF);
      g.drawString("返回", 240-imageWidth+1, 320-imageHeight, Graphics.TOP|Graphics.LEFT);
    }
  }

/**
 * handle key press
 *
 * @param k key pressed
 */
  public final void keyPressed(int k)
  {
    k = mapKey(k);
    if (k==Canvas.UP)
    {
      scrollLines(true);
    }
    else if (k==Canvas.DOWN)
    {
      scrollLines(false);
    }
    else if (k==-7)
    {
      canvas.setScene(canvas.returnScene);
    }
  }

/**
 * lay out the text for the help screen, with a scrollbar if the
 * lines do not fit the view
 *
 * @param text  text to display
 * @param x     not used
 * @param y     not used
 * @param xOffset  not used, the text area is always 239 wide
 * @param yOffset  height of the text area
 * @param lineGap  not used
 * @param textColor  text color in RGB hex format
 * @param alignFlags  not used
 * @param scrollOnOverflow  not used
 */
  private void layoutText(String text, int x, int y, int xOffset, int yOffset, int lineGap, int textColor, int alignFlags, boolean scrollOnOverflow)
  {
    showScrollbar   = false;

    wrapText(text, 0, 2, 239, yOffset, 1, textColor, 6);
    // The text is rewrapped narrower only when it overflows, since the scroll bar takes 8 pixels
    // of width; the rewrap can add lines.
    if (visibleLines < lineCount)
    {
      showScrollbar   = true;
      wrapText(text, 0, 2, 239-scrollBarWidth, yOffset, 1, textColor, 6);
    }
  }

/**
 * wrap the text
 *
 * @param text text to display
 * @param x xpos
 * @param y  ypos
 * @param width
 * @param height
 * @param align
 */
  private void wrapText(String text, int x, int y, int width, int height, int lineGap, int textColor, int align)
  {      
    this.text = text;
    this.textColor = textColor;
    lineStart = 0;
    viewY = 2;
    viewWidth = width;
    maxLineWidth = 0;
    viewHeight = height;
    alignFlags = 6;
    lineCount = 0;
    topLine = 0;
    this.lineGap = 1;
    // One line fits per 19 pixels, matching the pitch in paint; a height of 295 shows 15 lines.
    visibleLines = height/19;

    ByteArrayOutputStream bs= new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bs);
    // pre-process the string, creates offsets into the string which mark the line separations
    // a \r or \n ends a line; a directly following different line break character
    // (\r\n or \n\r) is skipped so the pair counts as a single line ending
    int i = 0;
    int lineLength = 0;
    int tokenStart = 0;
    try
    {
      while (i<text.length())
      {
        int charWidth = ErrorHandler.font.charWidth(text.charAt(i));
        char c = text.charAt(i);
        char c2 = 0;
        boolean newline = ((c=='\n') || (c=='\r'));

        lineLength += charWidth;
        if (lineLength > viewWidth || newline)
        {
          // Each line is written as a start and an exclusive end offset, so lineOffsets holds two
          // ints per line.
          dos.writeInt(tokenStart);
          if (newline)
          {
            dos.writeInt(i);
            i++;
            if (i<text.length())
            {
              c2 = text.charAt(i);
              // "\r\n" or "\n\r" counts as one line break; two equal breaks in a row give an empty
              // line.
              if (c!=c2 && (c2=='\r' || c2=='\n'))
                i++;
            }                    
          }
          else
          {
            lineLength -= charWidth;
            // The line is closed without advancing, and scanning resumes at the closing offset,
            // which becomes the start of the next line.
            i--;
            dos.writeInt(i);
          }
          if (lineLength>maxLineWidth) 
            maxLineWidth = lineLength;
          lineLength = 0;
          tokenStart = i;
        }
        else
          i++;
      }
      //** leftover
      if (lineLength>0)
      {
        dos.writeInt(tokenStart);
        dos.writeInt(text.length());
      }
    }
    catch (Exception ioe) { }
    
    //** store results
    byte[] res = bs.toByteArray();
    // Each offset took 4 bytes in the stream, so the byte count divided by 4 gives the number of
    // ints.
    lineOffsets = new int[res.length/4];
    ByteArrayInputStream bais = new ByteArrayInputStream(res);
    DataInputStream dis = new DataInputStream(bais);
    try
    {
      for (int li=0; li<res.length/4; li++)
        lineOffsets[li] = dis.readInt();
      lineCount = lineOffsets.length/2;
    }
    catch (Exception e)
    {
      lineOffsets = null;
    }

    //** finish up layout calculations
    int ln = visibleLines;
    if (ln > lineCount) ln = lineCount;
    // This centres the shown lines vertically: height 295 with 5 lines gives (295-95+1)/2 = 100.
    textOffsetY = (height- (ln*19))+1;
    textOffsetY /= 2;
    // With no measured line, for example text of only line breaks, the full view width is used.
    if (maxLineWidth == 0 || maxLineWidth > viewWidth) maxLineWidth = viewWidth;  
  }
}
