import java.util.Vector;

public final class Record {
   byte kind;
   byte level;
   byte team;
   byte slot;
   byte targetId;
   byte flags;
   Vector values;
   Vector history;
   byte count;

   /**
    * targetId -1 means none. values holds byte[] entries keyed by their first byte.
    */
   public Record(Vector values) {
      this.targetId = -1;
      this.flags = 0;
      this.count = 0;
      this.values = values;
      this.history = new Vector();
   }
}
