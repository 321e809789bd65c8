/*
 * Holds one optionally loaded Image; load returns 0 on success or -1 when createImage throws
 * IOException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class ImageSlot
{
	public Image image = null;
	public ImageSlot(){}

	public final int load( String vFileName )
	{
		try
		{
			image = Image.createImage( vFileName );
			return 0;
		}
		catch ( IOException vEx )
		{
			return -1;
		}
	}

	public final void clear()
	{
		image = null;
	}
}
