import java.util.Vector;

public final class TileRow {
    boolean playerControlled;
    Vector cities;
    byte defeatShown;

    public TileRow(final byte[] array) {
        this.playerControlled = false;
        this.defeatShown = 0;
        this.cities = new Vector();
        // Each byte indexes StrategyScreen.generals, and the order of array is kept.
        for (int i = 0; i < array.length; ++i) {
            this.cities.addElement(StrategyScreen.cities[array[i]]);
        }
    }
}
