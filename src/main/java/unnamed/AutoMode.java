package unnamed;

/**
 * walks at random, now and then
 */
public final class AutoMode extends MoveMode
{
  public AutoMode(StoryScene story)
  {
    super(story);
  }

  public final void move(MapObject o)
  {
    if (GameData.random(16)==0)
      o.step(GameData.random(4));
  }
}
