/*
 * Plain data holder for one group's faction, cities, leader, generals and captives.
 */
import java.util.Vector;

public final class GroupData {
    byte result;
    byte faction;
    byte targetCity;
    byte sourceCity;
    /**
     * retreatCity starts at -1, none.
     */
    byte retreatCity = -1;
    byte leader = 0;
    Vector generals;
    Vector captives;
    byte playerSide = 0;

    public GroupData(Vector generals) {
        // Keeps the caller's vector, not a copy, so changes are shared.
        this.generals = generals;
        this.captives = new Vector();
    }
}
