package unnamed;

/**
 * what moves a map object; this one, "still", keeps it where it is
 */
public class MoveMode
{
  protected StoryScene story;

  public MoveMode(StoryScene story)
  {
    this.story = story;
  }

/**
 * called each frame the object stands on a cell
 */
  public void move(MapObject o)
  {
  }
}
