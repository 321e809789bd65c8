/*
 * Holds map and economy fields for one squad plus four empty lists in buckets, and its static
 * helpers treat two vectors of byte arrays as one pool, averaging element [1] across it.
 */
import java.util.Vector;

public final class Squad {
    byte[] neighbours;
    byte generalCount;
    int soldiers;
    public byte id;
    public String label;
    public short mapX;
    public short mapY;
    public short development;
    public short gold;
    public byte faction;
    Vector[] buckets;

    public Squad() {
        this.buckets = new Vector[4];
        for (int i = 0; i < this.buckets.length; ++i) {
            this.buckets[i] = new Vector();
        }
    }

    /**
     * offset is the starting total. The sum adds element [1] of every byte array in both vectors.
     */
    public static int sumWeights(final Vector left, final Vector right, int offset) {
        for (int i = 0; i < left.size(); ++i) {
            offset += ((byte[])left.elementAt(i))[1];
        }
        for (int j = 0; j < right.size(); ++j) {
            offset += ((byte[])right.elementAt(j))[1];
        }
        return offset;
    }

    public static boolean hasCapacity(final Vector left, final Vector right) {
        // Integer division truncates, so weights 100 and 101 give 201 / 2 = 100 and return false;
        // two empty vectors make the divisor zero and throw ArithmeticException.
        if (sumWeights(left, right, 0) / totalCount(left, right) == 100) {
            return false;
        }
        return true;
    }

    private static int totalCount(final Vector left, final Vector right) {
        return left.size() + right.size();
    }
}
