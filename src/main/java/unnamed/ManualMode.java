package unnamed;

/**
 * the player: arrows walk, fire talks to the object in front, the left soft key opens the menu
 */
public final class ManualMode extends MoveMode
{
  private boolean walked;   ///< a step was taken and the cell is reached now

  public ManualMode(StoryScene story)
  {
    super(story);
  }

  public final void move(MapObject o)
  {
    if (walked)
    {
      walked = false;
      if (!story.triggerEvent(o.cellX, o.cellY))
        story.checkEncounter();
      return;
    }
    if (Keypad.isPressed(5, true))
    {
      story.changeScene(1, 0);
      return;
    }
    if (Keypad.isPressed(4, true))
    {
      MapObject t = o.facingObject();
      if (t!=null)
        story.activateObject(t.objectId, 0);
      return;
    }
    for (int dir=0; dir<4; dir++)
    {
      if (Keypad.isPressed(dir, false))
      {
        walked = o.step(dir);
        return;
      }
    }
  }
}
