package unnamed;

/**
 * commands that run when the player reaches one of the trigger's cells
 */
public final class Trigger
{
  public Object[] keys;      ///< short[]{column, row} per cell
  public Object[] commands;  ///< String[] per command
}
