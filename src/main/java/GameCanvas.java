/*
 * A full-screen Nokia canvas that runs the game loop and passes painting and keys to whichever
 * BaseScreen is in screen. It also holds shared static helpers for sound, resources, random
 * numbers, bitmap text and PNG palette recolouring. The constructor loads menu art and the music
 * player, creates the four screens and starts loadingScreen; GameAppBase.startApp then calls
 * startThread. On each run tick, screen.onShow is called, then checkExit repaints synchronously
 * and, once exiting is set, tears the app down. paint lends its Graphics to the screen only for
 * the length of the call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
	static boolean fullScreen = true;
	static boolean paused = false;
	/**
	 * musicTrack is a sound id, not a slot: soundMap[13] is 7, so music plays from players[7],
	 * which the constructor loads from "7.sound".
	 */
	public static byte musicTrack = 13;
	static GameCanvas current;
	static boolean soundOn;
	public static Player[] players;
	public long keyPressTime;
	/**
	 * Holds the mapped code of the key currently down, or -99 after release, for isKeyHeld.
	 */
	int lastKey;
	public static Sprite[] fonts = new Sprite[2];
	public static Sprite menuFont;
	/**
	 * charMin and charMax give, per font index, the lowest and highest character codes drawText
	 * renders; charMap is indexed by the character minus charMin.
	 */
	public static final short[] charMin =
	{ 45, 43 };
	public static final short[] charMax =
	{ 57, 57 };
	public static final byte[][] charMap =
	{
	{ 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
	},
	{ 12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
	}
	};
	/**
	 * Maps sound ids to player slots, so several ids share one player: ids 0, 2, 6, 8, 9 and 10
	 * all play slot 0.
	 */
	public static final byte[] soundMap =
	{ 0, 1, 0, 4, 4, 3, 0, 2, 0, 0, 0, 5, 6, 7
	};
	GameAppBase app;
	static boolean enabled = true;
	static String version = "1.0";
	public Graphics graphics = null;
	short imageIndex = 0;
	short cycleIndex = 0;
	ImageSlot[] images;
	public BaseScreen screen = null;
	Thread thread = null;
	private long clockBase;
	private long clockSnapshot;
	static int screenHeight;
	static int screenWidth;
	WarScreen gameScreen = null;
	MainMenuScreen menuScreen = null;
	LoadingScreen loadingScreen = null;
	Game stageScreen = null;
	/**
	 * Set by hideNotify and consumed by showNotify, so the resume work runs only after a real
	 * hide.
	 */
	boolean needsResume = false;

	public static Random random = new Random();

	/**
	 * Folds nextInt into vMin..vMax inclusive: a draw of 17 with vMin 2 and vMax 6 gives 17 % 5 +
	 * 2 = 4.
	 */
	public static final int randomRange(int vMin, int vMax)
	{
		int picked = random.nextInt();
		if (picked < 0) picked = -picked;
		long range = vMax + 1 - vMin;
		picked = (int)(picked % range) + vMin;
		return picked;
	}
	public static final int randomUpTo(int vMax)
	{
		// The -1 and +1 cancel, so the result lies in 0..vMax inclusive.
		return randomRange(0, vMax - 1 + 1);
	}

	public static final boolean rollChance(int odds)
	{
		// True only when the draw equals odds, so the chance is one in odds + 1; odds 3 gives 25
		// percent.
		int check = GameCanvas.randomUpTo(odds);
		if(odds == check)
			return true;
		else
			return false;
	}

	public static final void loadSounds()
	{
		// Fills slots 0 to 6, as WAV below slot 5 and MIDI from slot 5 on; slot 7 is left to the
		// constructor. A MediaException or IOException leaves that slot as it was, and playSound
		// stays silent for a null slot.
		for ( int i = 0; i < players.length - 1; ++i )
			try
			{
				if ( i < 5 )
					players[i] = Manager.createPlayer( GameCanvas.openResource( i + ".sound" ), "audio/x-wav" );
				else
					players[i] = Manager.createPlayer( GameCanvas.openResource( i + ".sound" ), "audio/midi" );
			}
			catch ( MediaException vEx )
			{
			}
			catch ( IOException vEx )
			{
			}
	}

	protected GameCanvas( GameAppBase vApp )
	{
		if ( fullScreen == false ) setFullScreenMode( true );
		this.app = vApp;
		current = this;
		menuFont = new Sprite( "menu1", false, 1 );
		MainMenuScreen.iconSet = new Sprite( "ico", false, 1 );
		// Eight slots cover the highest soundMap entry, 7; only the music slot is filled here.
		players = new Player[8];
		try
		{
			players[soundMap[musicTrack]] = Manager.createPlayer( GameCanvas.openResource( soundMap[musicTrack] + ".sound" ), "audio/midi" );
		}
		catch ( MediaException vEx )
		{
		}
		catch ( IOException vEx )
		{
		}
		try
		{
			String s = app.getAppProperty( "MIDlet-Version" );
			// Keeps the first three characters, so "1.2.5" becomes "1.2"; a shorter value throws
			// and falls back to "1.0".
			if ( s != null ) version = "" + s.substring( 0, 3 );
		}
		catch ( Exception vEx )
		{
			version = "1.0";
		}
		// Cached as statics because the clip resets in drawRegion and drawRotated use them.
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		// Twelve slots bound how many images loadImage can hand out between clearImages calls.
		images = new ImageSlot[12];
		for ( int i = images.length - 1; i >= 0; --i )
			images[i] = new ImageSlot();
		// All four screens live as long as the canvas; showNotify and hideNotify tell them apart
		// by comparing screen with these fields.
		gameScreen = new WarScreen();
		menuScreen = new MainMenuScreen();
		loadingScreen = new LoadingScreen();
		stageScreen = new Game();
		loadingScreen.setup( this );
		menuScreen.startIntro((byte)22);
		loadingScreen.start( null, menuScreen, false );
	}

	protected final void clearImages()
	{
		for ( int i = images.length - 1; i >= 0; --i )
		{
			images[i].clear();
		}
		// Resetting both counters makes the next loadImage start at slot 0 and the next nextImage
		// return slot 0.
		imageIndex = 0;
		cycleIndex = 0;
	}
	protected final ImageSlot loadImage( String vFileName )
	{
		// Each call takes the next slot, so more than 12 loads without clearImages run past the
		// array. The slot is returned even when ImageSlot.load fails, with its image left as
		// before, which is null after clearImages.
		images[imageIndex].load( vFileName );
		imageIndex++;
		return images[imageIndex - 1];
	}
	/**
	 * Cycles through the loaded slots 0 to imageIndex - 1, then wraps back to slot 0.
	 */
	protected final ImageSlot nextImage()
	{
		// cycleIndex holds the slot number plus one, so with 3 images loaded the calls return
		// slots 0, 1, 2 and then 0 again.
		cycleIndex++;
		if ( cycleIndex > imageIndex )
			cycleIndex = 1;

		return images[cycleIndex - 1];
	}

	protected final void showNotify()
	{
		// screen must be non-null here, since equals is called on it.
		if ( needsResume == true )
		{
			// Music restarts only on menu layer 0, matching where hideNotify stopped it; a war
			// screen in state 2 is moved to state 4, and a hidden stage screen is shown again.
			if ( screen.equals( menuScreen ) && menuScreen.layer == 0 )
				playSound(musicTrack);
			else
				if ( screen.equals( gameScreen ) )
				{
					if ( gameScreen.state == 2 )
						gameScreen.state = 4;
				}
				else
					if ( screen.equals( stageScreen ) )
						stageScreen.hidden = false;
			needsResume = false;
		}
	}

	protected final void hideNotify()
	{

		// During exit, checkExit has already stopped the music and cleared screen, so no hide is
		// recorded.
		if ( exiting )
			return;

		if ( screen.equals( menuScreen ) && menuScreen.layer == 0 )
		{
			if ( soundOn )
				stopSound(musicTrack);
		}
		else
			if ( screen.equals( gameScreen ) )
				;
			else
				if ( screen.equals( stageScreen ) )
					stageScreen.hidden = true;

		// Set even when no screen matched, so the next showNotify checks again.
		needsResume = true;
	}

	protected final void paint( Graphics vGraphics )
	{
		// drawRegion draws through this.graphics and returns without drawing when it is null, so
		// it only works during paint.
		this.graphics = vGraphics;
		screen.graphics = vGraphics;
		this.graphics.setClip( 0, 0, screenWidth, screenHeight );

		screen.paint( vGraphics );

		this.graphics = null;
		screen.graphics = null;
	}

	public final void startThread()
	{
		// Each of clockBase and clockSnapshot is rebuilt from the other across a stop and a start:
		// with clockBase 0, starting at 1000 gives a snapshot of 1000, and stopping at 5000 gives
		// a base of 4000.
		this.clockSnapshot = System.currentTimeMillis() - this.clockBase;
		this.thread = new Thread( this );
		this.thread.start();
	}

	public final void stopThread()
	{
		this.clockBase = System.currentTimeMillis() - this.clockSnapshot;
		// Clearing thread ends the run loop at its next check, because run compares its own thread
		// with this field; the thread is not interrupted.
		this.thread = null;
	}

	boolean exiting = false;

	public final void checkExit()
	{
		if ( screen == null )
			return;
		// repaint followed by serviceRepaints makes paint finish before this returns, so each tick
		// draws once, in step with onShow.
		repaint( 0, 0, screenWidth, screenHeight );
		serviceRepaints();
        
		if ( exiting == true )
		{
            // Stopping the thread first ends the run loop after this tick; the screens are then
            // cleared, and destroyApp is called directly after notifyDestroyed.
            stopThread();
            if ( soundOn )
                stopSound(musicTrack);
            
			app.notifyDestroyed();
            
            /* clean up */
            gameScreen = null;
            menuScreen = null;
            screen = null;
            stageScreen = null;
    		System.gc();
            
			try
			{
				app.destroyApp( true );
			}
			catch ( MIDletStateChangeException vEx )
			{
				vEx.printStackTrace();
			}
        }
	}

	public final void drawRegion( int vX, int vY, int vWidth, int vHeight, int vTransform, int vAnchor, Image vImage )
	{
		if ( vImage == null || graphics == null )
			return;
		// vTransform and vAnchor act as a source offset inside vImage: the image is shifted left
		// and up by them under a vWidth by vHeight clip at vX, vY. An offset of (32, 0) with a 16
		// by 16 clip shows image pixels 32 to 47 across and 0 to 15 down.
		graphics.setClip( vX, vY, vWidth, vHeight );
		graphics.drawImage( vImage, vX - vTransform, vY - vAnchor, Graphics.TOP | Graphics.LEFT );
		graphics.setClip( 0, 0, screenWidth, screenHeight );
	}

	public final void drawRotated( int vSrcX, int vSrcY, int vWidth, int vHeight, int vTransform, int vAnchor, int vRotateAngle, Image vSrcImage, Graphics vDestGraphics, int vDestX, int vDestY, int vDrawAnchor )
	{
		DirectGraphics dg = null;
		if ( vSrcImage == null || vDestGraphics == null )
			return;

		if ( vDestGraphics == this.graphics )
			dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics( this.graphics );
		else
			dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics( vDestGraphics );

		// _x and _y start as the unturned source offset, which codes 0 and above 5 use unchanged.
		int _angle = 0;
		int _x = 0;
		int _y = 0;
		_x = vTransform;
		_y = vAnchor;
		// Codes 1 to 3 rotate by 90, 180 and 270 degrees, while 4 and 5 use the DirectGraphics
		// horizontal and vertical flip flags; the source offset is mirrored to match the turned
		// image. Code 0 draws unturned.
		switch ( vRotateAngle )
		{
			case 1:
				_angle = 90;
				_x = vAnchor;
				_y = vSrcImage.getWidth() - vTransform - vWidth;
				break;

			case 2:
				_angle = 180;
				// For a 64-wide image and a 16-wide frame at offset 16, the turned frame sits at
				// 64 - 16 - 16 = 32.
				_x = vSrcImage.getWidth() - vTransform - vWidth;
				_y = vSrcImage.getHeight() - vAnchor - vHeight;
				break;

			case 3:
				_angle = 270;
				_x = vSrcImage.getHeight() - vAnchor - vHeight;
				_y = vTransform;
				break;

			case 4:
				_angle = 8192;
				_x = vSrcImage.getWidth() - vTransform - vWidth;
				break;

			case 5:
				_angle = 16384;
				_y = vSrcImage.getHeight() - vAnchor - vHeight;
				break;
		}

		// Codes above 5 bypass DirectGraphics and draw unturned with plain Graphics; every other
		// code draws through dg with the angle or flip value.
		if ( vRotateAngle > 5 )
		{
			vDestGraphics.setClip( vSrcX, vSrcY, vWidth, vHeight );
			vDestGraphics.drawImage( vSrcImage, vSrcX - _x, vSrcY - _y, vDrawAnchor );
		}
		else
		{
			vDestGraphics.setClip( vSrcX + vDestGraphics.getTranslateX(), vSrcY + vDestGraphics.getTranslateY(), vWidth, vHeight );
			dg.drawImage( vSrcImage, vSrcX - _x, vSrcY - _y, vDrawAnchor, _angle );
		}
		vDestGraphics.setClip( 0, 0, screenWidth, screenHeight );
	}

	public final void commandAction( Command c, Displayable d )
	{
		// OK maps to -6 and any other command to -7, the soft-key codes that mapKey passes through
		// unchanged.
		if ( c.getCommandType() == Command.OK )
			screen.keyPressed( -6 );
		else
			screen.keyPressed( -7 );
	}

	protected final void keyPressed( int vKeyCode )
	{
		// lastKey and the screen both get the mapped code, so digit keys arrive as the same codes
		// as the matching direction keys.
		lastKey = mapKey(vKeyCode);
		screen.keyPressed( mapKey(vKeyCode) );
	}

	protected final void keyReleased( int vKeyCode )
	{
		screen.keyReleased( mapKey(vKeyCode) );
		// -99 matches no mapped key, so isKeyHeld is false after release.
		lastKey = -99;
	}

	// Maps number keys onto the matching direction and soft key codes
	private int mapKey(int key) {
		// '6' is 54, '4' is 52, '8' is 56 and '2' is 50; '5' (53) becomes -5, '1' and '3' become 1
		// and 3, and any other code is returned unchanged.
		switch (key) {
		case -7:
			return -7;
		case -6:
			return -6;
		case -4:
		case 54:
			return -4;
		case -3:
		case 52:
			return -3;
		case -2:
		case 56:
			return -2;
		case -1:
		case 50:
			return -1;
		case 49:
			return 1;
		case 51:
			return 3;
		case 53:
			return -5;
		}
		return key;
	}

	public final void run()
	{
        try
        {
        	// Stage setup runs once on the loop thread before the first tick; any exception it
        	// throws is dropped and the loop starts anyway.
        	stageScreen.initialize();
        }
        catch(Exception e)
        {
        }
        
		// Captured so the loop ends once stopThread or a new startThread replaces the thread
		// field; this local shadows the static current.
		Thread current = Thread.currentThread();
		try
		{
			while (current == thread)
			{
				long ts1 = System.currentTimeMillis();
				if ( screen != null )
					screen.onShow();
				checkExit();
				long ts2 = System.currentTimeMillis();
				long loopDurationMillis = ts2 - ts1;
				// Aims for a 30 ms tick: a pass that took 12 ms waits 18 ms on this canvas's
				// monitor, while a pass of 30 ms or more only yields.
				if ( loopDurationMillis < 30 )
				{
					long delay = 30 - loopDurationMillis;
					synchronized ( this )
					{
						wait( delay );
					}
				}
				else
					Thread.yield();
			}
		}
		catch ( java.lang.InterruptedException e )
		{
		}
	}

	public static final byte[] loadBytes( String vName )
	{
		DataInputStream is = null;
		byte[] data = null;
		try
		{
			// The array is sized from available() and filled with one read. Any exception is
			// swallowed, and the array is returned as it stands, or null if it was never made.
			// GameAppBase.instance must already be set, as the GameAppBase constructor does.
			data = new byte[( is = new DataInputStream( GameAppBase.instance.getClass().getResourceAsStream("/" + vName)) ).available()];
			is.read( data );
			is.close();
		}
		catch ( Exception vEx )
		{
		}
		return data;
	}
	public static final Image loadPng( String vName )
	{
		Image img = null;
		try
		{
			// Adds a leading slash and the .png suffix, so "ico" loads "/ico.png"; returns null on
			// IOException.
			img = Image.createImage( "/" + vName + ".png" );
		}
		catch ( java.io.IOException vEx )
		{
		}
		return img;
	}

	public static final void playSound( byte index )
	{
		if ( soundOn == false )
			return;
		// index is a sound id, not a player slot; soundMap translates it. A sound that failed to
		// load has no player and stays silent.
		byte realIndex = soundMap[index];
		if ( players[realIndex] == null )
			return;
		try
		{
			// 400 is Player.STARTED, so music that is already playing is not restarted; music
			// loops without end through setLoopCount(-1), while other sounds are started once.
			if ( index == musicTrack )
				if ( players[realIndex].getState() == 400 )
					return;
			
			if (index == musicTrack )
				players[realIndex].setLoopCount( -1 );
			players[realIndex].start();
		}
		catch ( MediaException vEx )
		{
			vEx.printStackTrace();
		}
	}

	public static final void stopSound( byte index )
	{
		try
		{
			// soundOn is not checked, so a player is stopped even after sound has been switched
			// off.
			byte realIndex = soundMap[index];
			if ( players[realIndex] != null )
				players[realIndex].stop();
		}
		catch ( MediaException vEx )
		{
		}
	}

	public static final InputStream openResource( String name )
	{
		InputStream inStream = null;
		try
		{
			// Returns null when getResourceAsStream finds nothing or throws.
			inStream = GameAppBase.instance.getClass().getResourceAsStream("/" + name );
		}
		catch ( Exception vEx )
		{
		}
		return inStream;
	}

	public static final void drawText( Graphics vGfx, String vText, int vX, int vY, int vFontIndex )
	{
		int vTextLength = vText.length();
		for ( int j = 0; j < vTextLength; j++ )
		{
			char currentChar = vText.charAt( j );

			// Characters outside the font's range are skipped without advancing x. For font 0, '-'
			// (45) maps to frame 10, '.' to 11, and '0' to '9' to frames 0 to 9, while '/' has -1.
			if ( currentChar < charMin[vFontIndex] || currentChar > charMax[vFontIndex] )
				continue;
			// get texture frame from charMap
			final byte vSpriteFrameIndex = charMap[vFontIndex][currentChar - charMin[vFontIndex]];
			// draw character
			if ( vSpriteFrameIndex != (byte) - 1 )
			{
				fonts[vFontIndex].setFrame( vSpriteFrameIndex );
				fonts[vFontIndex].drawEffects( vGfx, vX, vY );
				vX += fonts[vFontIndex].width;
			}
			else
			{
				// An entry of -1 falls back to the system font for that single character, which
				// then advances x by its real width.
				byte[] buf =
				{ (byte) currentChar
				};
				String str = new String( buf );
				vGfx.drawString( str, vX, vY, Graphics.LEFT | Graphics.TOP );
				vX += vGfx.getFont().stringWidth( str );
			}
		}
	}

	public static final void drawAlignedText( Graphics vGraphics, String vText, int vX, int vY, int vFontIndex, int vAnchor )
	{
		// A RIGHT anchor shifts x by the full width and HCENTER by half of it, and BOTTOM and
		// VCENTER shift y likewise by the font height. With 5 characters of width 8, HCENTER at x
		// 100 starts at 80, and no flags means top-left.
		if ( (vAnchor & Graphics.RIGHT) != 0 )
		{
			vX -= GameCanvas.textWidth( (byte) vFontIndex, vText );
		}
		else
			if ( (vAnchor & Graphics.HCENTER) != 0 )
			{
				vX -= GameCanvas.textWidth( (byte) vFontIndex, vText ) / 2;
			}
		if ( (vAnchor & Graphics.BOTTOM) != 0 )
		{
			vY -= GameCanvas.fontHeight( (byte) vFontIndex );
		}
		else
			if ( (vAnchor & Graphics.VCENTER) != 0 )
			{
				vY -= GameCanvas.fontHeight( (byte) vFontIndex ) / 2;
			}
		drawText( vGraphics, vText, vX, vY, vFontIndex );
	}

	public static final int textWidth( byte vFontIndex, String vText )
	{
		// Counts every character at the sprite width, including those drawn with the system font
		// or skipped.
		return fonts[vFontIndex].width*vText.length();
	}
	public static final int fontHeight( byte vFontIndex )
	{
		return fonts[vFontIndex].height;
	}
	public static final int nextRandom()
	{
		return random.nextInt();
	}

	public static final void loadFonts()
	{
		fonts[0] = new Sprite( "chars", false, 1 );
		fonts[1] = new Sprite( "lchars", false, 1 );
	}

	public static final void setColor( Graphics vGraphics, int vColor )
	{
		vGraphics.setColor( vColor );
	}

	public final boolean isPaintLocked()
	{

		return false;
	}

	public final boolean isKeyHeld( int vKeyIndex )
	{
		// True only while the same mapped key has been down for at least 400 ms since
		// keyPressTime.
		if ( lastKey == vKeyIndex )
			if ( System.currentTimeMillis() - keyPressTime >= 400 )
				return true;
		return false;
	}

	public static final int crcUpdate( byte vByte, int vCrc )
	{
		// Bitwise CRC-32 over one byte with the reflected polynomial 0xEDB88320; callers start
		// from 0xFFFFFFFF and invert the final value, as recolorPng does for the PNG chunk CRC.
		int c = vByte & 0xFF;
		for ( int j = 0; j < 8; j++ )
		{
			boolean bitset = ( (c ^ vCrc) & 1 ) != 0;
			vCrc = vCrc >>> 1;
			if ( bitset )
				vCrc = vCrc ^ 0xEDB88320;
			c = c >>> 1;
		}
		return vCrc;
	}
	
	// Recolours the PLTE chunk of PNG data in place and rewrites the chunk's CRC
	public static final void recolorPng( byte[] vData, int vType )
	{
		// The search looks for the first three letters of the chunk type, and the length field
		// sits four bytes before them; offset 33 is used when no match is found.
		int ptr = 33;
		for ( int i = 0; i < vData.length - 3; ++i )
		{
			if ( vData[i] == 80 && vData[i + 1] == 76 && vData[i + 2] == 84 )
			{
				ptr = i - 4;
				break;
			}
		}
		// The big-endian palette length in bytes; the CRC then starts over the four type bytes,
		// since a PNG chunk CRC covers type and data.
		int plteSize = ( (vData[ptr] & 0xff) << 24 ) | ( (vData[ptr + 1] & 0xff) << 16 ) | ( (vData[ptr + 2] & 0xff) << 8 ) | ( (vData[ptr + 3] & 0xff) << 0 );
		ptr += 4;
		int crc = 0xFFFFFFFF;
		for ( int i = 0; i < 4; ++i )
			crc = crcUpdate( vData[ptr + i], crc );
		ptr += 4;
		// Steps one RGB triple at a time, so plteSize is taken to be a multiple of 3.
		for ( int i = ptr; i < ptr + plteSize; i += 3 )
		{
			int r = vData[i + 0] & 0xff;
			int g = vData[i + 1] & 0xff;
			int b = vData[i + 2] & 0xff;
			// Type 0 greys each entry by averaging, except (244, 244, 230), which is kept: (200,
			// 100, 30) becomes 110 in each channel. Type 1 leaves the palette unchanged. Any other
			// type replaces entries that match a row of Game.palettes[1] with the same row of
			// Game.palettes[vType] and leaves unmatched colours alone.
			if(vType == 0)
			{
				if(r != 244 || g != 244 || b != 230)
				{
					int value = (r + g + b) / 3;
					r = value;
					g = value;
					b = value;
				}
				vData[i + 0] = (byte)r;
				vData[i + 1] = (byte)g;
				vData[i + 2] = (byte)b;
			}
			else if(vType != 1){
				int[][] pal0 = Game.palettes[1];
				int[][] pal1 = Game.palettes[vType];
				for(int p = 0; p < pal0.length; p++){
					if(pal0[p][0] == r && pal0[p][1] == g && pal0[p][2] == b){
						vData[i + 0] = (byte)pal1[p][0];
						vData[i + 1] = (byte)pal1[p][1];
						vData[i + 2] = (byte)pal1[p][2];
						break;
					}
				}
			}
			// Every entry, changed or not, feeds the CRC.
			crc = crcUpdate( vData[i + 0], crc );
			crc = crcUpdate( vData[i + 1], crc );
			crc = crcUpdate( vData[i + 2], crc );
		}
		crc = ~crc;
		// The -4 and +4 cancel, leaving ptr just past the palette data, where the chunk's CRC is
		// overwritten in big-endian order.
		ptr = ptr - 4 + 4 + plteSize;
		vData[ptr + 0] = (byte)(crc >> 24);
		vData[ptr + 1] = (byte)(crc >> 16);
		vData[ptr + 2] = (byte)(crc >> 8);
		vData[ptr + 3] = (byte)(crc >> 0);
	}
}
