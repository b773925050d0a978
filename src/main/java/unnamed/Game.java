package unnamed;

import Engine.Midlet;

/**
 * what the scenes of one running game share
 */
public final class Game
{
  public Midlet midlet;
  public ErrorHandler canvas;
  public StoryScene progress;        ///< runs the scripts and the sub-scenes
  public GameState gameState;        ///< scene 4, the field map
  public MapLayer mapLayer;          ///< scene 3, the battle
  public InventoryScene inventory;   ///< scene 1, the menu
  public ItemScene itemScene;        ///< scene 2, the shop
  public StatusScene statusScene;    ///< scene 0, the title
  public SoundPlayer audio;
  public boolean loading;

/**
 * show or hide the loading screen at once
 */
  public final void setLoading(boolean b)
  {
    loading = b;
    canvas.repaint();
    canvas.serviceRepaints();
  }

/**
 * back to the title menu
 */
  public final void showTitle()
  {
    progress.changeScene(0, 0);
  }

/**
 * start again from the title, the way the program starts
 */
  public final void reset()
  {
    progress.init();
  }
}
