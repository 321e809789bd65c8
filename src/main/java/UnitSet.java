import java.util.Vector;

public final class UnitSet {
   Vector units;
   boolean dirty = false;
   byte mode = 0;

   /**
    * Every index must be valid in WarScreen.cities.
    */
   public UnitSet(byte[] cityIndices) {
      this.units = new Vector();

      for(int i = 0; i < cityIndices.length; ++i) {
         this.units.addElement(WarScreen.cities[cityIndices[i]]);
      }

   }
}
