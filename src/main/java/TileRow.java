import java.util.Vector;

public final class TileRow {
    boolean playerControlled;
    Vector cities;
    byte defeatShown;

    public TileRow(final byte[] cityIndices) {
        this.playerControlled = false;
        this.defeatShown = 0;
        this.cities = new Vector();
        // Each byte indexes StrategyScreen.cities, and the order of cityIndices is kept.
        for (int i = 0; i < cityIndices.length; ++i) {
            this.cities.addElement(StrategyScreen.cities[cityIndices[i]]);
        }
    }
}
