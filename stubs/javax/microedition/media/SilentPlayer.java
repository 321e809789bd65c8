/*
 * Part of the sound stand-in (see Manager): a player that plays nothing and keeps its state.
 */
package javax.microedition.media;

final class SilentPlayer implements Player
{
	private final String type;
	private int state = UNREALIZED;

	SilentPlayer( String type )
	{
		this.type = type;
	}

	public void realize()
	{
		if ( state == UNREALIZED )
			state = REALIZED;
	}

	public void prefetch()
	{
		realize();
		if ( state == REALIZED )
			state = PREFETCHED;
	}

	public void start()
	{
		prefetch();
		// Stays STARTED until stop, even after close, in this stub. MIDP players drop to
		// PREFETCHED at end of media and throw once closed.
		state = STARTED;
	}

	public void stop()
	{
		if ( state == STARTED )
			state = PREFETCHED;
	}

	public void deallocate()
	{
		stop();
		if ( state == PREFETCHED )
			state = REALIZED;
	}

	public void close()
	{
		state = CLOSED;
	}

	public int getState()
	{
		return state;
	}

	public void setLoopCount( int count )
	{
	}

	public String getContentType()
	{
		return type;
	}

	public long setMediaTime( long now ) { return 0; }
	public long getMediaTime() { return 0; }
	public long getDuration() { return TIME_UNKNOWN; }
	public void addPlayerListener( PlayerListener l ) {}
	public void removePlayerListener( PlayerListener l ) {}
	public Control[] getControls() { return new Control[0]; }
	public Control getControl( String name ) { return null; }
}
