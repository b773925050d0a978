package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a person or thing on the field map; it stands on a cell and walks cell by cell
 */
public final class MapObject
{
  public static GameState map;          ///< the field map the objects stand on

  private static final int[] DX = { 0, 1, 0, -1 };
  private static final int[] DY = { -1, 0, 1, 0 };
  private static final byte OCCUPIED = 0x40;   ///< mark of an object on a layer C cell

  public int objectId;
  public String label;                  ///< name shown as the speaker
  public int cellX;
  public int cellY;
  public int pixelX;
  public int pixelY;
  public byte mode;                     ///< facing: 0 up, 1 right, 2 down, 3 left
  public int state;
  public byte kind;
  public byte priority;                 ///< drawing order, lower first
  public Object[] slots;                ///< commands that activate queues
  public String spriteName;
  public int frameHeight;
  public boolean visible = true;
  public boolean locked;                ///< set by the script: step back one cell
  public Sprite sprite;
  public MoveMode controller;
  public CommandQueue script;
  public int speed;                     ///< pixels a frame
  private int step;                     ///< walk animation counter
  private int gridWidth;
  private int gridHeight;
  private byte[] grid;

  public MapObject(int id, String label, int column, int row, byte facing, byte action, byte rank, byte kind,
                   Sprite sprite, String spriteName, MoveMode controller, CommandQueue script, byte speed,
                   Object[] args, byte frameHeight)
  {
    objectId = id;
    this.label = label;
    cellX = column;
    cellY = row;
    pixelX = column*GameData.tileSize;
    pixelY = row*GameData.tileSize;
    mode = facing;
    state = action;
    priority = rank;
    this.kind = kind;
    this.sprite = sprite;
    this.spriteName = spriteName;
    this.controller = controller;
    this.script = script;
    this.speed = speed>0 ? speed : 4;
    slots = args;
    this.frameHeight = frameHeight;
  }

/**
 * stand on the grid: the object's cell is marked as blocked
 */
  public final void place(int width, int height, byte[] grid)
  {
    gridWidth = width;
    gridHeight = height;
    this.grid = grid;
    if (inside(cellX, cellY))
      grid[cellY*width+cellX] |= OCCUPIED;
  }

  public final void unplace()
  {
    if (grid!=null && inside(cellX, cellY))
      grid[cellY*gridWidth+cellX] &= ~OCCUPIED;
  }

  private boolean inside(int x, int y)
  {
    return x>=0 && y>=0 && x<gridWidth && y<gridHeight;
  }

/**
 * turn and walk one cell
 *
 * @param dir  0 up, 1 right, 2 down, 3 left
 * @return \c false when the cell is blocked
 */
  public final boolean step(int dir)
  {
    mode = (byte)dir;
    int x = cellX+DX[dir];
    int y = cellY+DY[dir];
    if (!inside(x, y) || grid[y*gridWidth+x]!=0) return false;
    unplace();
    cellX = x;
    cellY = y;
    place(gridWidth, gridHeight, grid);
    return true;
  }

/**
 * @return the object on the cell the object faces, null when there is none
 */
  public final MapObject facingObject()
  {
    for (int i=0; i<map.objects.size(); i++)
    {
      MapObject o = (MapObject)map.objects.elementAt(i);
      if (o.cellX==cellX+DX[mode] && o.cellY==cellY+DY[mode]) return o;
    }
    return null;
  }

/**
 * @return \c true when the object is drawn after o
 */
  final boolean drawsAfter(MapObject o)
  {
    return priority>o.priority || (priority==o.priority && pixelY>o.pixelY);
  }

  public final void applyMode(int facing)
  {
    mode = (byte)facing;
    step = 0;
  }

  public final void setSprite(Sprite s)
  {
    sprite = s;
  }

  public final void setScript(CommandQueue q)
  {
    script = q;
  }

  public final void setController(MoveMode m)
  {
    controller = m;
  }

/**
 * queue the commands of a slot
 */
  public final void activate(int k)
  {
    if (k<slots.length)
      map.game.progress.queueCommands((Object[])slots[k], false);
  }

/**
 * walk on towards the cell, or let the controller decide the next move
 */
  public final void update()
  {
    int tx = cellX*GameData.tileSize;
    int ty = cellY*GameData.tileSize;
    if (pixelX!=tx || pixelY!=ty)
    {
      pixelX += Math.max(-speed, Math.min(speed, tx-pixelX));
      pixelY += Math.max(-speed, Math.min(speed, ty-pixelY));
      step++;
    }
    else if (locked)
    {
      locked = false;
      byte facing = mode;
      step((mode+2)%4);
      mode = facing;
    }
    else if (controller!=null)
      controller.move(this);
  }

  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    NumberSprite img = Assets.getImage(spriteName);
    if (!visible || img==null) return;
    int frame = sprite==null ? 0 : sprite.getFrame(mode, step);
    img.drawFrame(g, frame, offsetX+pixelX, offsetY+pixelY+GameData.tileSize-frameHeight);
  }
}
