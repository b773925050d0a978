package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * plays the music tracks /music/<track>.mid
 */
public final class SoundPlayer
{
  public int currentTrack = -1;
  public int currentLoop;
  private Player player;
  private int volume = 100;
  private boolean muted;

/**
 * play a track; a missing file or no audio device plays nothing
 *
 * @param track  track number
 * @param loop   times to play, -1 forever
 */
  public final void play(int track, int loop)
  {
    shutdown();
    currentTrack = track;
    currentLoop = loop;
    if (muted) return;
    try
    {
      InputStream is = getClass().getResourceAsStream("/music/"+track+".mid");
      if (is==null) return;
      player = Manager.createPlayer(is, "audio/midi");
      player.realize();
      player.setLoopCount(loop==0 ? 1 : loop);
      setVolume(volume);
      player.start();
    }
    catch (Throwable t)
    {
      player = null;
    }
  }

  public final void stop()
  {
    try
    {
      if (player!=null) player.stop();
    }
    catch (Throwable t) { }
  }

/**
 * stop and release the player
 */
  public final void shutdown()
  {
    stop();
    if (player!=null) player.close();
    player = null;
  }

  public final boolean isPlaying()
  {
    return player!=null && player.getState()==Player.STARTED;
  }

/**
 * @param v  0..100
 */
  public final void setVolume(int v)
  {
    volume = v;
    try
    {
      ((VolumeControl)player.getControl("VolumeControl")).setLevel(v);
    }
    catch (Throwable t) { }
  }

  public final void setMuted(boolean b)
  {
    muted = b;
    if (b) stop();
  }

  public final boolean isMuted()
  {
    return muted;
  }
}
