package unnamed;

/**
 * the dialog box; StoryScene sets it up in showMessageAt, types and pages it in update and draws
 * it in paint
 */
public final class MessageBox
{
  public StoryScene progress;
  public boolean showing;
  public boolean typing;
  public boolean nonBlocking;
  public boolean centered;
  public boolean framed;
  public boolean customLayout;
  public int speakerId;
  public String speakerName;
  public String text;
  public String choices;
  public int choiceCount;
  public int selected;
  public NumberSprite cursorIcon;
  public int lineCount;
  public int alignOffset;
  public int displayTime;
  public int timer;
  public int tick;
  public int shownChars;
  public int startChar;
  public int width;
  public int height;
  public int boxX;
  public int boxY;
  public int maxLines;
  public int customX;
  public int customY;
  public int customLines;
  public int customWrap;

  public MessageBox(StoryScene progress)
  {
    this.progress = progress;
  }

/**
 * @return \c true when no box is showing
 */
  public final boolean isDone()
  {
    return !showing;
  }

/**
 * reveal one more character, laid out the way StoryScene.paint wraps the page
 *
 * @return \c false when the page is full or the text is all shown
 */
  public final boolean advance()
  {
    shownChars++;
    if (shownChars>=text.length())
      return false;
    int x = lineCount>1 && alignOffset<0 ? boxX+(width+alignOffset)/2 : boxX+3;
    if (startChar==0 && speakerName!=null)
      x += GameData.stringWidth(speakerName)+GameData.charWidth('：');
    int limit = centered ? width+boxX+3 : width-10;
    if (customLayout && (limit = customWrap>0 ? customWrap : GameData.msgWrap)==-1)
      limit = width-10;
    int line = 0;
    for (int i=0; i<shownChars; i++)
    {
      char ch = text.charAt(i);
      if (ch=='\\')
      {
        char code = text.charAt(i+1);
        if (code=='n' && i>=startChar)
          x += 240;
        else if (code=='d' && i>=startChar)
        {
          x += 13;
          i++;
          continue;
        }
        i++;
        if (code!='"')
          continue;
      }
      if (i>=startChar)
      {
        if (x+9>=limit)
        {
          if (++line>=maxLines)
            return false;
          x = lineCount>1 && alignOffset>0 ? boxX+(width-alignOffset)/2 : boxX+3;
        }
        x += GameData.charWidth(ch);
      }
    }
    return true;
  }
}
