package unnamed;

/**
 * frame layout "directions*ticks*frames" of a map object's image strip: a row of frames for each
 * direction (up, right, down, left), the walk animation stepping every ticks frames
 */
public final class Sprite
{
  public int directions;
  public int ticks;
  public int frames;

  public Sprite(String layout)
  {
    int a = layout.indexOf('*');
    int b = layout.indexOf('*', a+1);
    directions = Integer.parseInt(layout.substring(0, a));
    ticks      = Integer.parseInt(layout.substring(a+1, b));
    frames     = Integer.parseInt(layout.substring(b+1));
  }

/**
 * @param facing  direction 0..3
 * @param step    walk animation counter
 * @return the frame to draw
 */
  public final int getFrame(int facing, int step)
  {
    return (directions>1 ? facing : 0)*frames + (step/ticks)%frames;
  }
}
