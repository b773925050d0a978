package unnamed;

/**
 * walks the object's script: each step is a direction 0 up, 1 right, 2 down, 3 left; a blocked
 * step is tried again
 */
public final class SerialMode extends MoveMode
{
  public SerialMode(StoryScene story)
  {
    super(story);
  }

  public final void move(MapObject o)
  {
    if (o.script==null || o.script.queue.isEmpty()) return;
    String[] s = (String[])o.script.queue.elementAt(0);
    if (o.step(Integer.parseInt(s[0])))
      o.script.pop();
  }
}
