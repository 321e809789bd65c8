/*
 * Holds one map region's owner, position, economy and neighbours, with four vectors created per
 * tile; the static helpers read entries of two vectors as byte arrays and sum element 1.
 */
import java.util.Vector;

public final class TileData {

    public byte faction;
    public String label;
    public short mapX;
    public short mapY;
    public short development;
    public short gold;
    public byte id;
    byte generalCount;
    Vector[] buckets = new Vector[4];
    int soldiers;
    byte[] neighbours;

    public TileData()
    {
        for (int i = 0; i < buckets.length; i++)
            buckets[i] = new Vector();
    }
    
    
    public static final int sumWeights(Vector left, Vector right, int offset) {
        int sum = 0;

        for (int i = 0; i < left.size(); i++) {
            sum += ((byte[]) left.elementAt(i))[1];
        }

        for (int i = 0; i < right.size(); i++) {
            sum += ((byte[]) right.elementAt(i))[1];
        }

        return sum + offset;
    }

    public static final boolean canContinue(Vector left, Vector right) {
        // False only when the integer average of element 1 over both vectors is exactly 100, e.g.
        // 100 and 101 average to 100; two empty vectors divide by zero.
        return 100 != sumWeights(left, right, 0) / totalSize(left, right);
    }

    public static final int totalSize(Vector left, Vector right) {
        return left.size() + right.size();
    }
}
