/*
 * Collects the WarScreen.cities entries named by an index array, plus player-control and
 * defeat-shown flags.
 */
import java.util.Vector;

public final class UnitSet {
   Vector cities;
   boolean playerControlled = false;
   byte defeatShown = 0;

   public UnitSet(byte[] cityIndices) {
      this.cities = new Vector();

      for(int i = 0; i < cityIndices.length; ++i) {
         this.cities.addElement(WarScreen.cities[cityIndices[i]]);
      }

   }
}
