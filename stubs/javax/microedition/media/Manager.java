/*
 * Stand-in for the sound output this machine lacks: MicroEmulator's Manager refuses audio/x-wav
 * here. It hands out silent players that keep their state. It must stand ahead of MicroEmulator's
 * own classes on the class path (the start command and the tests put the game first).
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager
{
	public static Player createPlayer( InputStream stream, String type ) throws java.io.IOException, MediaException
	{
		if ( stream == null )
			throw new IllegalArgumentException( "no stream" );
		return new SilentPlayer( type );
	}
}
