package unnamed;

/**
 * an item of /item.bin, or a menu entry
 */
public final class Item
{
  public int id;
  public byte kind;          ///< 0..5 usable, 10..14 equipment slot 0..4, 30 key items
  public String name;
  public String text;
  public int price;
  /** [0] HP restored, [1] job that may wear it (0 any), [2..5] added to stats 6..9, [6] MP restored */
  public short[] attributes;
  public int useFlags;       ///< odd: used on the whole party
  public int icon;           ///< frame of system_10
  public int count;
  public int equippedCount;
  public int location;
  public int nextPage;
  public int selectState;

/**
 * @param flags  use flags and icon frame, or null
 */
  public Item(int id, byte kind, String name, String text, int price, short[] attributes, short[] flags)
  {
    this.id = id;
    this.kind = kind;
    this.name = name;
    this.text = text;
    this.price = price;
    this.attributes = attributes;
    if (flags!=null)
    {
      useFlags = flags[0];
      icon = flags[1];
    }
  }

/**
 * @return attribute i, 0 when the item has none
 */
  public final int getAttribute(int i)
  {
    return attributes!=null && i<attributes.length ? attributes[i] : 0;
  }
}
