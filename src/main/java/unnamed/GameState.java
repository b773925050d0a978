package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * scene 4: the field map with its objects
 */
public final class GameState extends Scene
{
  public Vector objects = new Vector();        ///< MapObjects, in drawing order
  public Vector effects = new Vector();
  public Vector loadedSprites = new Vector();  ///< names of the images the scene loaded
  public Object[] triggers;                    ///< Trigger
  public Object[] scriptLines;                 ///< commands the scene runs when it is entered
  public byte[] layerA;                        ///< ground tiles
  public byte[] layerB;                        ///< tiles over the ground
  public byte[] layerC;                        ///< nonzero: the cell is blocked
  public int columns;                          ///< map width in cells
  public int rows;                             ///< map height in cells
  public Image[] buffers;
  public Graphics[] layers;                    ///< off-screen buffers, shown at (-tileSize, -tileSize)
  public int offsetX;                          ///< screen position of cell (0, 0)
  public int offsetY;
  public int currentLayer;
  public boolean dirty;                        ///< the buffer must be redrawn
  public String mapPic;
  public int sceneId;
  public boolean saveAllowed;
  public short[] spawnPos;
  public short[] encounters;
  public byte[] walkTable;
  public int encounterSteps;                   ///< steps left to the next random encounter
  public MapObject playerObj;                  ///< the view follows it
  public boolean scrolling;
  public int scrollTargetX;
  public int scrollTargetY;
  public int scrollSpeed;
  public boolean visible = true;
  public boolean reached;
  public boolean scrollEnabled = true;
  private boolean running = true;
  private int viewX;                           ///< map pixel at the centre of the screen
  private int viewY;
  private int drawnX;                          ///< offsets the buffer was drawn at
  private int drawnY;

  public GameState()
  {
    int ts = GameData.tileSize;
    buffers = new Image[] { Image.createImage(240+2*ts, 320+2*ts) };
    layers = new Graphics[] { buffers[0].getGraphics() };
    MapObject.map = this;
  }

  public final void init()
  {
    dirty = true;
  }

/**
 * read the size and the layers A, B and C of a map
 */
  public final void readMap(DataInputStream in) throws IOException
  {
    columns = in.readInt();
    rows = in.readInt();
    in.readByte();
    layerA = new byte[columns*rows];
    layerB = new byte[columns*rows];
    layerC = new byte[columns*rows];
    in.readFully(layerA);
    in.readFully(layerB);
    in.readFully(layerC);
    running = true;                // a new map's objects move: loading a scene clears the story's paused flag
  }

/**
 * read a count and that many triggers: their cells, then their commands
 */
  public final Object[] readTriggers(DataInputStream in) throws IOException
  {
    Object[] list = new Object[in.readShort()];
    for (int i=0; i<list.length; i++)
    {
      Trigger t = new Trigger();
      t.keys = new Object[in.readShort()];
      for (int k=0; k<t.keys.length; k++)
        t.keys[k] = new short[] { in.readShort(), in.readShort() };
      t.commands = GameData.readArgs(in);
      list[i] = t;
    }
    return list;
  }

/**
 * @return the object with the id, null when there is none
 */
  public final MapObject getObject(int id)
  {
    for (int i=0; i<objects.size(); i++)
    {
      MapObject o = (MapObject)objects.elementAt(i);
      if (o.objectId==id) return o;
    }
    return null;
  }

/**
 * put an object back on the grid at its pixel position
 */
  public final void add(MapObject o)
  {
    o.cellX = o.pixelX/GameData.tileSize;
    o.cellY = o.pixelY/GameData.tileSize;
    o.place(columns, rows, layerC);
  }

/**
 * new random count of steps to the next encounter
 */
  public final void refresh()
  {
    encounterSteps = GameData.encounterMin+GameData.random(GameData.encounterMax-GameData.encounterMin+1);
  }

/**
 * order the objects for drawing: by priority, then from the top of the map down
 */
  public final void updateObjects()
  {
    for (int i=1; i<objects.size(); i++)
    {
      MapObject o = (MapObject)objects.elementAt(i);
      int j = i;
      while (j>0 && ((MapObject)objects.elementAt(j-1)).drawsAfter(o)) j--;
      if (j<i)
      {
        objects.removeElementAt(i);
        objects.insertElementAt(o, j);
      }
    }
  }

/**
 * @param run  \c false stops the objects, \c true lets them move again
 */
  public final void pause(boolean run)
  {
    running = run;
  }

  public final void update()
  {
    if (running)
    {
      for (int i=0; i<objects.size(); i++)
        ((MapObject)objects.elementAt(i)).update();
    }
    updateObjects();

    int ts = GameData.tileSize;
    if (scrolling)
    {
      viewX += Math.max(-scrollSpeed, Math.min(scrollSpeed, scrollTargetX-viewX));
      viewY += Math.max(-scrollSpeed, Math.min(scrollSpeed, scrollTargetY-viewY));
      if (viewX==scrollTargetX && viewY==scrollTargetY)
      {
        scrolling = false;
        game.progress.pendingMessages--;
      }
    }
    else if (playerObj!=null)
    {
      viewX = playerObj.pixelX+ts/2;
      viewY = playerObj.pixelY+ts/2;
    }
    offsetX = viewOffset(240, columns*ts, viewX);
    offsetY = viewOffset(320, rows*ts, viewY);
  }

  private static int viewOffset(int screen, int size, int centre)
  {
    if (size<=screen) return (screen-size)/2;
    return Math.max(screen-size, Math.min(0, screen/2-centre));
  }

  public final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (!visible || layerA==null) return;

    int ts = GameData.tileSize;
    if (dirty || drawnX!=offsetX || drawnY!=offsetY)
    {
      Graphics b = layers[currentLayer];
      b.setClip(0, 0, 240+2*ts, 320+2*ts);
      b.setColor(0);
      b.fillRect(0, 0, 240+2*ts, 320+2*ts);
      NumberSprite tiles = Assets.getImage(mapPic);
      int c0 = Math.max(0, -offsetX/ts-1);
      int r0 = Math.max(0, -offsetY/ts-1);
      for (int r=r0; r<rows && r<=r0+320/ts+2; r++)
      {
        for (int c=c0; c<columns && c<=c0+240/ts+2; c++)
        {
          int x = offsetX+(c+1)*ts;
          int y = offsetY+(r+1)*ts;
          if (layerA[r*columns+c]>0) tiles.drawFrame(b, layerA[r*columns+c], x, y);
          if (layerB[r*columns+c]>0) tiles.drawFrame(b, layerB[r*columns+c], x, y);
        }
      }
      drawnX = offsetX;
      drawnY = offsetY;
      dirty = false;
    }
    g.drawImage(buffers[currentLayer], -ts, -ts, Graphics.TOP|Graphics.LEFT);

    for (int i=0; i<objects.size(); i++)
      ((MapObject)objects.elementAt(i)).paint(g, offsetX, offsetY);
  }
}
