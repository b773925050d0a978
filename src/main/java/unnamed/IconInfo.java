package unnamed;

/**
 * one actor's definition from /property.bin
 */
public final class IconInfo
{
  public int id;
  public String name;
  public int job;            ///< 1..3
  public short[] iconIds;    ///< [0]: picture "/system/17_<n>.png"
  public short[] stats;      ///< level, max HP, max MP, stats 6 to 9, experience given when beaten
}
