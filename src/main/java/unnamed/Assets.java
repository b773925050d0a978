/*
 * Keeps static registries shared across the whole program: framed images and sprite layouts and
 * move modes by name, and items, event scripts and actor definitions by numeric id. Each loader
 * clears its registry and refills it from a data stream, and each getter returns null for an
 * unknown key. Item state is saved by position in file order, so loadItemState needs loadItems to
 * have read the same item file first. getEvent records the event as run, which hasEvent then
 * reports and saveEventsRun writes out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * registries of images, sprite layouts, move modes, items, events and actor definitions
 */
public final class Assets
{
  private static Hashtable images = new Hashtable();
  private static Hashtable sprites = new Hashtable();
  private static Hashtable modes = new Hashtable();
  private static Hashtable items = new Hashtable();
  /**
   * Holds the items in file order, which the Hashtable does not keep; listing and saving walk this
   * vector.
   */
  private static Vector itemOrder = new Vector();
  private static Hashtable events = new Hashtable();
  /**
   * Used as a set of event ids handed out by getEvent; every value is Boolean.TRUE.
   */
  private static Hashtable eventsRun = new Hashtable();
  private static Hashtable infos = new Hashtable();

  //** images: name "a_b" is the resource /a/b.png

/**
 * load an image cut in frames of w by h, unless it is loaded already
 */
  public static void loadImage(String name, int w, int h)
  {
    // The first load wins, so a later call with another frame size keeps the old cutting.
    if (images.containsKey(name)) return;
    Image img = picture(name);
    // A missing resource stores nothing, and getImage then returns null for the name.
    if (img!=null)
      images.put(name, new NumberSprite(img, w, h));
  }

/**
 * load an image cut in n frames side by side
 */
  public static void loadFrames(String name, int n)
  {
    if (images.containsKey(name)) return;
    Image img = picture(name);
    // Frame width rounds down, e.g. a 100 pixel wide image with n 3 gives 33 pixel frames.
    if (img!=null)
      images.put(name, new NumberSprite(img, img.getWidth()/n, img.getHeight()));
  }

  private static Image picture(String name)
  {
    // Splits at the first underscore, e.g. "map_town" becomes "/map/town.png"; a name without '_'
    // makes substring throw.
    int i = name.indexOf('_');
    return GameData.createImage("/"+name.substring(0, i)+"/"+name.substring(i+1)+".png");
  }

  public static void loadPicture(String name)
  {
    loadFrames(name, 1);
  }

  public static void addImage(Image img, String name)
  {
    // Unlike loadImage this replaces any image already stored under the name.
    if (img!=null)
      images.put(name, new NumberSprite(img, img.getWidth(), img.getHeight()));
  }

  public static NumberSprite getImage(String name)
  {
    return (NumberSprite)images.get(name);
  }

  public static void unloadImage(String name)
  {
    images.remove(name);
  }

  //** sprite layouts and move modes

  public static void putSprite(String name, Sprite s)
  {
    sprites.put(name, s);
  }

  public static Sprite getSprite(String name)
  {
    // Hashtable.get throws on a null key, so a null name is answered here.
    return name==null ? null : (Sprite)sprites.get(name);
  }

  public static void putMode(String name, MoveMode m)
  {
    modes.put(name, m);
  }

  public static MoveMode getMode(String name)
  {
    return (MoveMode)modes.get(name);
  }

  //** items

/**
 * read /item.bin; a failure is thrown on unchecked
 */
  public static void loadItems(DataInputStream in)
  {
    items.clear();
    itemOrder.removeAllElements();
    try
    {
      int n = in.readShort();
      for (int i=0; i<n; i++)
      {
        // Arguments are read left to right, in the order of the fields in each file record.
        Item item = new Item(in.readShort(), in.readByte(), in.readUTF(), in.readUTF(), in.readInt(),
                             GameData.readShorts(in), GameData.readShorts(in));
        item.count = in.readShort();
        // A repeated id replaces the map entry, but both items remain in itemOrder.
        items.put(new IntKey(item.id), item);
        itemOrder.addElement(item);
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public static Item getItem(int id)
  {
    return (Item)items.get(new IntKey(id));
  }

  public static void addItem(int id, int n)
  {
    changeItemCount(id, n);
  }

  public static void changeItemCount(int id, int n)
  {
    Item item = getItem(id);
    if (item!=null)
      item.count = Math.max(0, item.count+n);
  }

  public static boolean hasItem(int id, int n)
  {
    Item item = getItem(id);
    // For n of 0 or less any known item counts as owned.
    return item!=null && item.count>=n;
  }

/**
 * fill list with the owned items of the given kinds, each set to open nextPage
 */
  public static void collectItems(short[] kinds, Vector list, int nextPage)
  {
    list.removeAllElements();
    for (int i=0; i<itemOrder.size(); i++)
    {
      Item item = (Item)itemOrder.elementAt(i);
      for (int k=0; k<kinds.length; k++)
      {
        // An item whose kind appears twice in kinds is added twice; nextPage is set on the shared
        // Item itself.
        if (item.count>0 && item.kind==kinds[k])
        {
          item.nextPage = nextPage;
          list.addElement(item);
        }
      }
    }
  }

  public static void saveItemState(DataOutputStream out) throws IOException
  {
    out.writeInt(itemOrder.size());
    for (int i=0; i<itemOrder.size(); i++)
    {
      Item item = (Item)itemOrder.elementAt(i);
      out.writeShort(item.count);
      out.writeShort(item.equippedCount);
    }
  }

  public static void loadItemState(DataInputStream in) throws IOException
  {
    int n = in.readInt();
    for (int i=0; i<n; i++)
    {
      // Index i must match the item order at save time; more saved entries than loaded items makes
      // elementAt throw.
      Item item = (Item)itemOrder.elementAt(i);
      item.count = in.readShort();
      item.equippedCount = in.readShort();
    }
  }

  //** events

  public static void loadEvents(DataInputStream in) throws IOException
  {
    events.clear();
    int n = in.readShort();
    for (int i=0; i<n; i++)
    {
      int id = in.readShort();
      events.put(new IntKey(id), GameData.readArgs(in));
    }
  }

/**
 * @return the commands of the event, which counts as run from now on
 */
  public static Object[] getEvent(int id)
  {
    // The id is marked run even when no event has it, and null is then returned.
    eventsRun.put(new IntKey(id), Boolean.TRUE);
    return (Object[])events.get(new IntKey(id));
  }

  public static boolean hasEvent(int id)
  {
    return eventsRun.containsKey(new IntKey(id));
  }

/**
 * write which events have run
 */
  public static void saveEventsRun(DataOutputStream out) throws IOException
  {
    out.writeInt(eventsRun.size());
    for (Enumeration e = eventsRun.keys(); e.hasMoreElements();)
      out.writeInt(((IntKey)e.nextElement()).key);
  }

  public static void loadEventsRun(DataInputStream in) throws IOException
  {
    eventsRun.clear();
    int n = in.readInt();
    for (int i=0; i<n; i++)
      eventsRun.put(new IntKey(in.readInt()), Boolean.TRUE);
  }

  //** actor definitions

/**
 * read /property.bin; a failure is thrown on unchecked
 */
  public static void loadActorInfos(DataInputStream in)
  {
    infos.clear();
    try
    {
      int n = in.readShort();
      for (int i=0; i<n; i++)
      {
        IconInfo info = new IconInfo();
        info.id = in.readShort();
        info.name = in.readUTF();
        info.job = in.readByte();
        info.iconIds = GameData.readShorts(in);
        info.stats = GameData.readShorts(in);
        infos.put(new IntKey(info.id), info);
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public static IconInfo getInfo(int id)
  {
    return (IconInfo)infos.get(new IntKey(id));
  }
}
