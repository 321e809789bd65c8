import java.util.Vector;

public final class Record {
   byte result;
   byte faction;
   byte targetCity;
   byte sourceCity;
   byte retreatCity;
   byte leader;
   Vector generals;
   Vector captives;
   byte playerSide;

   /**
    * retreatCity -1 means none. generals holds byte[] entries keyed by their first byte.
    */
   public Record(Vector generals) {
      this.retreatCity = -1;
      this.leader = 0;
      this.playerSide = 0;
      this.generals = generals;
      this.captives = new Vector();
   }
}
