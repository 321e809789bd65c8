import java.util.Vector;

public final class TileRow {
    boolean locked;
    Vector tiles;
    byte index;

    public TileRow(final byte[] array) {
        this.locked = false;
        this.index = 0;
        this.tiles = new Vector();
        // Each byte indexes StrategyScreen.generals, and the order of array is kept.
        for (int i = 0; i < array.length; ++i) {
            this.tiles.addElement(StrategyScreen.generals[array[i]]);
        }
    }
}
