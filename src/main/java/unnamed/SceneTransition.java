/*
 * Starts screen transitions and refuses a new one while one is active. Each start raises
 * pendingMessages, which blocks menu input, and blockCount. It then sets per-mode targets and
 * offsets: modes 0 to 3 set slide targets, 4 switches music, 5 computes a scroll position and 7
 * moves the shade level.
 */
package unnamed;

public final class SceneTransition
{
	public Game context;
	public boolean active;
	
	public int savedTrack = -1;
	public int savedLoop = -1;
	
	int mode;
	int elapsed;
	
	int[] modeLimits = {
			10,
			10,
			14, 14, 32, 1, 1, 0 };
	
	int targetX;
	int targetY;
	
	int scrollOffset;
	int counter;
	int direction;
	
	public SceneTransition( Game context )
	{
		this.context = context;
		elapsed = 0;
		scrollOffset = 0;
		mode = -1;
	}
	
	public final void start(int mode, int x, int y )
	{
		if( active )
			return;
		
		if( mode > modeLimits.length )
			return;
		
		active = true;
		context.progress.pendingMessages++;
		context.progress.blockCount++;
		
		elapsed = 0;
		this.mode = mode;
		
		switch( mode)
		{
			case 0:
				targetX = x;
				targetY = y;
				scrollOffset = 320;
				break;
			case 1:
				targetX = x;
				targetY = y;
				scrollOffset = 0;
				break;
			case 2:
				targetX = 0;
				targetY = 0;
				break;
			case 3:
				targetX = 0;
				targetY = 320;
				break;
			case 4:
				// The previous track is recorded only when something is playing; otherwise
				// savedTrack and savedLoop keep their old values.
				if( context.audio.isPlaying() )
				{
					savedTrack = context.audio.currentTrack;
					savedLoop = context.audio.currentLoop;
				}
				context.audio.play( 2, 1 );
				break;
			case 5:
				targetX = x;
				// Example with lineHeight 20: 320/20/2 - 1 = 7, halved to 3, times 20 gives 60. A
				// result of 1 or less is raised to 2 first.
				targetY = 320 / Util.lineHeight / 2 - 1;
				if( targetY <= 1 )
					targetY = 2;
				targetY /= 2;
				targetY *= Util.lineHeight;
				if( targetX == 1 )
				{
					scrollOffset = 0;
					return ;
				}
				scrollOffset = targetY;
				context.gameState.scrollEnabled = false;
				return;
			case 7:
				if( context.gameState.visible
						&& Util.shadeLevel == x )
					break;
				scrollOffset = y;
				counter = 0;
				// A level below shadeBase moves from shadeBase with direction 0; otherwise it
				// moves from shadeLevel with direction 1 and becomes the new shadeBase.
				if( x < Util.shadeBase )
				{
					targetX = Util.shadeBase;
					targetY = x;
					direction = 0;
				}
				else
				{
					targetX = Util.shadeLevel;
					targetY = x;
					direction = 1;
					Util.shadeBase = x;
				}
				context.gameState.visible = false;
				break;
		}
	}
}
