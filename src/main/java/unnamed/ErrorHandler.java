package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import Engine.Midlet;

/**
 * main canvas: runs the game loop, shows the current scene and hands it the keys
 */
public final class ErrorHandler extends Canvas implements Runnable
{
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  public Midlet midlet;
  public Game game;
  public Scene scene;           ///< scene shown now
  public Scene returnScene;     ///< scene that the splash and help screens return to

  private volatile boolean running;
  private int frameDelay;
  private boolean keysEnabled;  ///< a held key repeats for the current scene
  private int heldKey;
  private int repeatTicks;
  private boolean resumeSound;
  private Vector keyEvents = new Vector();

/**
 * ctor
 *
 * @param m  the MIDlet
 */
  public ErrorHandler(Midlet m)
  {
    midlet = m;
    setFullScreenMode(true);
  }

/**
 * create the game, read the settings, show the splash screen and start the loop
 */
  public final void start()
  {
    game = new Game();
    game.midlet = midlet;
    game.canvas = this;
    game.audio = new SoundPlayer();
    game.progress = new StoryScene();
    game.progress.game = game;
    game.progress.canvas = this;
    game.progress.loadSettings();
    frameDelay = GameData.frameDelay*10;
    returnScene = game.progress;
    setScene(new SplashScreen());
    running = true;
    new Thread(this).start();
  }

/**
 * game loop: keys, update, paint, wait
 */
  public final void run()
  {
    while (running)
    {
      long start = System.currentTimeMillis();
      try
      {
        while (!keyEvents.isEmpty())
        {
          int[] e = (int[])keyEvents.elementAt(0);
          keyEvents.removeElementAt(0);
          if (e[1]==1)
            scene.keyPressed(e[0]);
          else
            scene.keyReleased(e[0]);
        }
        if (keysEnabled && heldKey!=0 && ++repeatTicks>3)
          scene.keyPressed(heldKey);
        scene.update();
      }
      catch (Exception e)
      {
        report(e);
      }
      repaint();
      serviceRepaints();
      long wait = frameDelay-(System.currentTimeMillis()-start);
      try
      {
        Thread.sleep(wait>1 ? wait : 1);
      }
      catch (InterruptedException e) { }
    }
  }

/**
 * show another scene
 */
  public final void setScene(Scene s)
  {
    if (scene!=null)
      scene.exit();
    s.canvas = this;
    s.game = game;
    scene = s;
    s.init();
  }

  public final void setKeysEnabled(boolean b)
  {
    keysEnabled = b;
  }

  public final void setFrameDelay(int ms)
  {
    frameDelay = ms;
  }

  protected final void paint(Graphics g)
  {
    try
    {
      if (game.loading)
      {
        if (!game.progress.paintLoading(g))
        {
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
        }
      }
      else
        scene.paint(g);
    }
    catch (Exception e) { }
  }

  protected final void keyPressed(int keyCode)
  {
    keyEvents.addElement(new int[] { keyCode, 1 });
    heldKey = keyCode;
    repeatTicks = 0;
  }

  protected final void keyReleased(int keyCode)
  {
    keyEvents.addElement(new int[] { keyCode, 0 });
    if (keyCode==heldKey)
      heldKey = 0;
  }

/**
 * the game is shown again: the scene and the music resume
 */
  public final void showNotify()
  {
    if (scene==null) return;
    scene.onShow();
    if (resumeSound)
      game.audio.play(game.audio.currentTrack, game.audio.currentLoop);
    resumeSound = false;
  }

/**
 * the game is hidden: the scene and the music pause
 */
  public final void hideNotify()
  {
    if (scene==null) return;
    resumeSound = resumeSound || game.audio.isPlaying();
    game.audio.stop();
    scene.onHide();
  }

/**
 * end the loop and the sound
 */
  public final void destroy()
  {
    running = false;
    if (game!=null)
      game.audio.shutdown();
  }

/**
 * report an error that the game goes on after
 */
  public static void report(Exception e)
  {
    e.printStackTrace();
  }
}
