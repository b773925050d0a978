package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * a hero of the party or an enemy, made from its /property.bin definition
 */
public final class Actor
{
  public int id;
  public String name;
  public int job;
  public short[] equipment = new short[Util.equipSlotCount];  ///< item id per slot, 0 empty
  public boolean hidden;
  public boolean enemy;
  public int actionState;
  public int nextPage;
  /**
   * [stat][column]: 0 level, 1 experience still needed, 2 max HP, 3 HP, 4 max MP, 5 MP, 6..9
   * fighting values; column 0 own, column 3 max HP and MP and what the equipment adds
   */
  private int[][] stats = new int[10][4];

  public Actor(int id, boolean enemy)
  {
    this.id = id;
    this.enemy = enemy;
    IconInfo info = Assets.getInfo(id);
    name = info.name;
    job = info.job;
    int level = info.stats[0];
    stats[0][0] = level;
    stats[1][0] = GameData.levelExp(level+1)-GameData.levelExp(level);
    stats[2][3] = stats[3][0] = info.stats[1];
    stats[4][3] = stats[5][0] = info.stats[2];
    for (int i=0; i<4; i++)
      stats[6+i][0] = info.stats[3+i];
  }

  public final int getStat(int stat, int column)
  {
    return stats[stat][column];
  }

/**
 * @param absolute  \c true sets the value, \c false adds it
 */
  public final void setStat(int stat, int column, int value, boolean absolute)
  {
    stats[stat][column] = absolute ? value : stats[stat][column]+value;
  }

/**
 * wear the item in the slot of its kind (taking off what was there) or take it off
 */
  public final void setEquipped(Item item, boolean on)
  {
    if (item==null) return;
    int slot = item.kind-10;
    if (on)
    {
      if (equipment[slot]>0)
        setEquipped(Assets.getItem(equipment[slot]), false);
      equipment[slot] = (short)item.id;
      item.equippedCount++;
    }
    else
    {
      equipment[slot] = 0;
      item.equippedCount--;
    }
    for (int i=0; i<4; i++)
      setStat(6+i, 3, on ? item.getAttribute(2+i) : -item.getAttribute(2+i), false);
  }

/**
 * restore HP and MP by the item, up to their maximum
 */
  public final void useItem(Item item)
  {
    stats[3][0] = Math.min(stats[3][0]+item.getAttribute(0), stats[2][3]);
    stats[5][0] = Math.min(stats[5][0]+item.getAttribute(6), stats[4][3]);
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeByte(job);
    out.writeBoolean(hidden);
    for (int i=0; i<equipment.length; i++)
      out.writeShort(equipment[i]);
    for (int i=0; i<stats.length; i++)
      for (int j=0; j<4; j++)
        out.writeInt(stats[i][j]);
  }

  public final void load(DataInputStream in) throws IOException
  {
    job = in.readByte();
    hidden = in.readBoolean();
    for (int i=0; i<equipment.length; i++)
      equipment[i] = in.readShort();
    for (int i=0; i<stats.length; i++)
      for (int j=0; j<4; j++)
        stats[i][j] = in.readInt();
  }
}
