/*
 * A MIDlet that starts the game. The constructor checks whether the "sanguo" record store exists
 * and sets the static instance, which GameCanvas resource loading depends on. startApp builds and
 * shows a GameCanvas and starts its thread, any command ends the app, and destroyApp clears the
 * static references.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameAppBase extends MIDlet implements CommandListener
{
    static boolean recordStoreOpen;

    static GameAppBase instance = null;

    public GameCanvas canvas;

    public GameAppBase()
    {
        checkRecordStore();
        instance = this;
    }

    public final static void checkRecordStore()
    {
        RecordStore rs = null;
        try
        {
            // Opening with create set to false means recordStoreOpen is true only if "sanguo"
            // already exists; any exception gives false.
            rs = RecordStore.openRecordStore("sanguo", false);
            rs.closeRecordStore();
            recordStoreOpen = true;
        }
        catch ( Exception ex )
        {
            recordStoreOpen = false;
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void startApp() throws MIDletStateChangeException
    {
        Displayable display = Display.getDisplay(this).getCurrent();

        // A current displayable means the app is resuming, so that displayable is shown again
        // instead of a second canvas being built.
        if ( display == null )
        {
            this.canvas = new GameCanvas( this );
            Display.getDisplay(this).setCurrent( canvas );

            this.canvas.startThread();
        }
        else
        {
            Display.getDisplay(this).setCurrent( display );
        }
    }

    public final void commandAction( Command vCmd, Displayable vDis )
    {
        notifyDestroyed();
    }

    protected final void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
        instance = null;
        GameCanvas.current = null;
        this.canvas = null;
    }
}
