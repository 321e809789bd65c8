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
     * n is the starting total. The sum adds element [1] of every byte array in both vectors.
     */
    public static int sumWeights(final Vector vector, final Vector vector2, int n) {
        for (int i = 0; i < vector.size(); ++i) {
            n += ((byte[])vector.elementAt(i))[1];
        }
        for (int j = 0; j < vector2.size(); ++j) {
            n += ((byte[])vector2.elementAt(j))[1];
        }
        return n;
    }

    public static boolean hasCapacity(final Vector vector, final Vector vector2) {
        // Integer average of element [1] over both vectors. It returns false only when the average
        // is exactly 100. Two empty vectors divide by zero and throw ArithmeticException.
        if (sumWeights(vector, vector2, 0) / totalCount(vector, vector2) == 100) {
            return false;
        }
        return true;
    }

    private static int totalCount(final Vector vector, final Vector vector2) {
        return vector.size() + vector2.size();
    }
}
