import java.util.Vector;

public final class GroupData {
    byte col;
    byte row;
    byte width;
    byte height;
    /**
     * The owner field starts at -1.
     */
    byte owner = -1;
    byte state = 0;
    Vector items;
    Vector pending;
    byte phase = 0;

    public GroupData(Vector items) {
        // The caller's Vector is stored as is, not copied.
        this.items = items;
        this.pending = new Vector();
    }
}
