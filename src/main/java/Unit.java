/*
 * Battle-map unit: per-type tables read from units.bin give each unit its stats, ranges, terrain
 * rows and ability bits, and create builds a unit, scales real units' stats by their general's row
 * in WarScreen.generalStats and adds them to game.allUnits. Movement has two phases: spreadReach
 * floods a byte map with the most move points left per tile, buildPath or setPath turns a target
 * into a Vector of tile steps, and tick moves the sprite stepSize pixels per call along it. Combat
 * goes through getAttackModifier, getTerrainDefense and attackUnit, which also writes the
 * defender's strength into the matching battle Record. loadUnitTypes must run first, since it sets
 * the shared game reference the other methods read.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map unit that moves on a 20-pixel tile grid; the static tables are indexed by unit type and
 * filled by loadUnitTypes.
 */
public final class Unit extends Sprite {
   /**
    * Sizes every static per-type table in the static block; loadUnitTypes reads exactly 12
    * records, so both counts must agree.
    */
   public static byte unitTypeCount = 12;
   public static byte baseStepSize = 5;
   /**
    * Step size while a computer side moves its units.
    */
   public static byte baseSpeed = 10;
   /**
    * Pixels moved per tick along one axis while walking a path; the static block starts it at
    * baseStepSize.
    */
   public static byte stepSize;
   /**
    * Shared game reference, set only by loadUnitTypes; the constructor and create read it, so
    * units cannot be built before that call.
    */
   public static Game game;
   public byte type;
   public byte side;
   /**
    * State codes as the code uses them: 1 walks the path in tick, 0 idles with a slow frame
    * animation, 2 draws with image 2 after endAction, 3 hides the health number, and 4 is neither
    * drawn nor able to attack.
    */
   public byte state;
   public short tileX;
   public short tileY;
   public short pathIndex;
   /**
    * Path steps are short[2] tile coordinates with the starting tile at index 0; pathIndex points
    * at the next step to reach.
    */
   public Vector path;
   public int targetX;
   public int targetY;
   public boolean flashing;
   public boolean flashPhase;
   public int flashDuration;
   public long flashStart;
   public int stepCounter;
   /**
    * Strength runs up to 100 and scales the damage this unit deals; attackUnit keeps it from going
    * below 0.
    */
   public int strength;
   public int experience;
   /**
    * When set, the escort is sent to this unit's current tile each time this unit stands on a tile
    * boundary, and no dust puffs are spawned.
    */
   public Unit escort;
   public int index;
   /**
    * Damage the computer side already plans against this unit in the current side's turn.
    */
   public int aiLoad;
   public static byte[] moveRange;
   public static byte[][] baseStats;
   public static byte[] baseHealth;
   public static byte[] maxRange;
   public static byte[] minRange;
   public static byte[][][] terrainTable;
   public static final short[] abilityFlags;
   public static short[] cost;
   public short attackBonus;
   public short defenseBonus;
   public int attack;
   public int defense;
   public int maxHealth;
   public short rank;
   public long lastUpdateTick;
   /**
    * Bit 1 costs 10 attack and 10 defense bonus, bit 2 adds 10 attack bonus; updateBonuses derives
    * both bonuses from these bits.
    */
   public byte statusFlags;
   public byte turnMarker;
   public String generalName;
   public byte groupId;
   public boolean active;
   /**
    * Same array as terrainTable[type], shared by all units of a type rather than copied; its
    * length also sets the bar count in getHealthBars.
    */
   public byte[][] terrainCosts;

   /**
    * The pixel position is tile * 20, the battle map's pitch. Only real units join game.allUnits; probe units from
    * findTargets stay out of it.
    */
   private Unit(byte unitType, byte ownerId, int x, int y, boolean isRealUnit) {
      super(Game.baseImage);
      // The starting image comes from the first entry of the type's frame sequence.
      this.currentFrame = frameSequences[unitType][0];
      this.flashPhase = true;
      this.type = unitType;
      this.state = 0;
      this.tileX = (short)x;
      this.tileY = (short)y;
      this.setPosition(x * 20, y * 20);
      // groupId is still 0 here, so this first pass uses row 0 of WarScreen.generalStats.
      this.recalcStats((byte)0);
      if (isRealUnit) {
         game.allUnits.addElement(this);
      }
   }

   /**
    * Sets the rank. The scale is (30 + general stat) / 100, e.g. base 20 with stat 70 gives 20,
    * and with stat 20 gives 10 (truncated).
    */
   public final void recalcStats(byte newRank) {
      this.rank = newRank;
      // Attack and defense both scale with column 1 of the general's stats, health with column 0.
      this.attack = baseStats[this.type][0] * (30 + WarScreen.generalStats[this.groupId][1]) / 100;
      this.defense = baseStats[this.type][1] * (30 + WarScreen.generalStats[this.groupId][1]) / 100;
      this.maxHealth = baseHealth[this.type] * (30 + WarScreen.generalStats[this.groupId][0]) / 100;
   }

   /**
    * Writes value into byte 1 of the first generals entry, across all battle Records, whose byte 0
    * equals groupId, then stops; -1 means no general and skips the search.
    */
   public static final void updateGroupValue(byte groupId, int value) {
      if (groupId != -1) {
         for (int b = 0; b < WarScreen.battles.size(); b++) {
            Record record = (Record)WarScreen.battles.elementAt(b);

            for (int v = 0; v < record.generals.size(); v++) {
               byte[] entry;
               if ((entry = (byte[])record.generals.elementAt(v))[0] == groupId) {
                  // The cast keeps only the low 8 bits, which holds strength values 0..100
                  // exactly.
                  entry[1] = (byte)value;
                  return;
               }
            }
         }
      }
   }

   /**
    * The flash is timed against game.clock; tick toggles flashPhase on every call until the
    * duration has passed.
    */
   public final void startFlash(int duration) {
      this.flashing = true;
      this.flashStart = game.clock;
      this.flashDuration = duration;
   }

   public static final Unit create(byte type, byte team, int x, int y, String name, byte maxHealth, byte groupId) {
      return create(type, team, x, y, true, name, maxHealth, groupId);
   }

   public static final Unit create(byte type, byte team, int x, int y, boolean isRealUnit, String name, byte maxHealth, byte groupId) {
      Unit unit;
      (unit = new Unit(type, game.sideOwners[team], x, y, isRealUnit)).type = type;
      unit.side = team;
      // imageIndex follows the side number; draw swaps it to 2 for a moment for finished or
      // silhouette units.
      unit.imageIndex = team;
      // A maxHealth of 0 means full strength 100; any other value becomes the starting strength.
      if (maxHealth == 0) {
         unit.strength = 100;
      } else {
         unit.strength = maxHealth;
      }

      unit.terrainCosts = terrainTable[type];
      unit.groupId = groupId;
      // The constructor ran before the general was known; real units take his stats now.
      if (isRealUnit) {
         unit.recalcStats((byte)0);
      }
      unit.generalName = name;
      // Type 9 units are also listed per side in game.sideUnits at the next free slot, and index
      // remembers that slot.
      if (type == 9) {
         unit.index = game.sideUnitCounts[team];
         game.sideUnits[team][unit.index] = unit;
         game.sideUnitCounts[team]++;
      }

      return unit;
   }

   public final void remove() {
      game.allUnits.removeElement(this);
   }

   public final int getAttackModifier(Unit target) {
      return this.getAttackModifier(target, this.tileX, this.tileY);
   }

   /**
    * x and y give the tile to evaluate, so estimateDamage can score a position before the unit
    * moves there.
    */
   public final int getAttackModifier(Unit target, int x, int y) {
      // Starts from the status bonus and adds matchup and terrain terms; a unit with status bit 1
      // (bonus -10) and ability 2 on terrain 5 gets -10 + 10 = 0.
      int bonus = this.attackBonus;
      if (target != null) {
         if (this.hasAbility((short)64) && target.hasAbility((short)1)) {
            bonus += 15;
         }

         if (this.type == 4 && target.type == 10) {
            bonus += 15;
         }
      }

      if (this.hasAbility((short)2) && game.terrainAt(x, y) == 5) {
         bonus += 10;
      }

      if (game.tileMap[x][y] == 34) {
         bonus += 25;
      }

      return bonus;
   }

   public final int getTerrainDefense(Unit target, int x, int y) {
      byte terrain = game.terrainAt(x, y);
      // Defense starts from the status defense bonus plus the table value for the terrain type at
      // (x, y).
      int bonus = this.defenseBonus + Game.terrainDefenseBonus[terrain];
      if (this.hasAbility((short)2) && terrain == 5) {
         bonus += 15;
      }

      if (game.tileMap[x][y] == 34) {
         bonus += 15;
      }

      return bonus;
   }

   public final int attackUnit(Unit defender) {
      // Damage is this unit's roll plus its modifier, minus the defender's maxHealth and modifier,
      // scaled by this unit's strength; if randomRange returns 40, with modifier 10, defender
      // maxHealth 30 and modifier 0 at strength 50, that is (40 + 10 - 30) * 50 / 100 = 10.
      int damage = (GameCanvas.randomRange(this.attack, this.defense) + this.getAttackModifier(defender) - (defender.maxHealth + defender.getAttackModifier(this))) * this.strength / 100;
      // Clamping to 0..defender.strength keeps strength from going negative.
      if (damage < 0) {
         damage = 0;
      } else if (damage > defender.strength) {
         damage = defender.strength;
      }

      defender.strength -= damage;
      // Experience grows by the defender's stat total times the damage, e.g. total 60 and damage
      // 10 adds 600.
      this.experience += defender.getTotalStrength() * damage;
      // While GameCanvas.paused is set and the defender's side kind is 1, the defender's loss is
      // put back; the experience and the returned damage still count.
      if (GameCanvas.paused && game.sideKind[defender.side] == 1) {
         defender.strength += damage;
      }

      // The battle Record gets the strength after any restore.
      updateGroupValue(defender.groupId, defender.strength);
      return damage;
   }

   public final int getTotalStrength() {
      return this.attack + this.defense + this.maxHealth;
   }

   public final int getLevelUpCost() {
      // Two thirds of 100 times the stat total, truncated; a total of 60 costs 4000 experience.
      return this.getTotalStrength() * 100 * 2 / 3;
   }

   public final boolean tryLevelUp() {
      // Rank stops at 9; experience only drops when a level is actually taken.
      if (this.rank < 9) {
         int cost = this.getLevelUpCost();
         if (this.experience >= cost) {
            this.experience -= cost;
            this.recalcStats((byte)(this.rank + 1));
            return true;
         }
      }

      return false;
   }

   public final boolean canAttackAt(Unit target, int x, int y) {
      // Only tiles orthogonally adjacent to this unit's own tile qualify, and only for types whose
      // minimum range is 1; the target itself is not examined.
      if (this.state != 4 && this.strength > 0 && Math.abs(this.tileX - x) + Math.abs(this.tileY - y) == 1 && minRange[this.type] == 1) {
         return true;
      } else {
         return false;
      }
   }

   public final void addStatus(byte flags) {
      this.statusFlags = (byte)(this.statusFlags | flags);
      this.updateBonuses();
      // turnMarker records the active side only when flags is exactly 1, not when 1 comes combined
      // with other bits.
      if (flags == 1) {
         this.turnMarker = game.activeSide;
      }

   }

   public final void removeStatus(byte statusFlag) {
      this.statusFlags = (byte)(this.statusFlags & ~statusFlag);
      this.updateBonuses();
   }

   public final void updateBonuses() {
      // Bonuses are rebuilt from scratch so adding the same status twice never stacks; with both
      // bits set, attack ends at 0 and defense at -10.
      this.attackBonus = 0;
      this.defenseBonus = 0;
      if ((this.statusFlags & 1) != 0) {
         this.attackBonus = (short)(this.attackBonus - 10);
         this.defenseBonus = (short)(this.defenseBonus - 10);
      }

      if ((this.statusFlags & 2) != 0) {
         this.attackBonus = (short)(this.attackBonus + 10);
      }

   }

   public final void setTile(int tileX, int tileY) {
      this.tileX = (short)tileX;
      this.tileY = (short)tileY;
      // Pixel position is written directly, so the unit jumps to the tile without walking.
      this.posX = (short)(tileX * 20);
      this.posY = (short)(tileY * 20);
   }

   // Number of bars to show, rounding any partial bar up
   public final int getHealthBars() {
      // With 4 bars each holds 25 points and strength 60 gives 2 full bars plus 1 partial = 3;
      // with 3 bars each holds 33, and the strength != 100 test keeps full strength at 3 instead
      // of rounding 100 % 33 up to 4.
      int hpPerBar = 100 / this.terrainCosts.length;
      int ret = this.strength / hpPerBar;
      if (this.strength != 100 && this.strength % hpPerBar > 0) {
         ++ret;
      }

      return ret;
   }

   public final int estimateDamage(int toX, int toY, Unit defender) {
      // Score for attacking from (toX, toY): own stat total plus attack modifier and terrain
      // defense there, scaled by strength; 30+20+40 with 10 and 5 at strength 50 gives 52.
      return (this.attack + this.defense + this.maxHealth + this.getAttackModifier(defender, toX, toY) + this.getTerrainDefense(defender, toX, toY)) * this.strength / 100;
   }

   /**
    * Marks with 127 each tile in a map-clipped square whose Manhattan distance from (x, y) lies
    * within the type's min..max range, but only where reachMap holds 0 or less, so positive reach
    * counts are kept.
    */
   public final void markMoveRange(byte[][] reachMap, int x, int y) {
      byte min = minRange[this.type];
      byte range = maxRange[this.type];
      int left;
      if ((left = x - range) < 0) {
         left = 0;
      }

      int top;
      if ((top = y - range) < 0) {
         top = 0;
      }

      int right;
      if ((right = x + range) >= game.mapCols) {
         right = game.mapCols - 1;
      }

      int bottom;
      if ((bottom = y + range) >= game.mapRows) {
         bottom = game.mapRows - 1;
      }

      for(int x1 = left; x1 <= right; ++x1) {
         for(int y1 = top; y1 <= bottom; ++y1) {
            int dist;
            if ((dist = Math.abs(x1 - x) + Math.abs(y1 - y)) >= min && dist <= range && reachMap[x1][y1] <= 0) {
               reachMap[x1][y1] = Byte.MAX_VALUE;
            }
         }
      }

   }

   public final Unit[] getTargets(int x, int y, byte flag) {
      return this.findTargets(x, y, minRange[this.type], maxRange[this.type], flag);
   }

   // flag 0: enemies (or capturable tiles), 1: units of kind 1, 2: allies
   public final Unit[] findTargets(int x, int y, int minDist, int maxDist, byte flag) {
      // Any exception is printed and null is returned instead of an array.
      try {
         Vector result = new Vector();
         int left;
         if ((left = x - maxDist) < 0) {
            left = 0;
         }

         int top;
         if ((top = y - maxDist) < 0) {
            top = 0;
         }

         int right;
         if ((right = x + maxDist) >= game.mapCols) {
            right = game.mapCols - 1;
         }

         int bottom;
         if ((bottom = y + maxDist) >= game.mapRows) {
            bottom = game.mapRows - 1;
         }

         for(int x2 = left; x2 <= right; ++x2) {
            for(int y2 = top; y2 <= bottom; ++y2) {
               int dist;
               // Only tiles in the Manhattan ring minDist..maxDist count; the square bounds above
               // only limit the scan.
               if ((dist = Math.abs(x2 - x) + Math.abs(y2 - y)) >= minDist && dist <= maxDist) {
                  if (flag == 0) {
                     Unit target;
                     if ((target = game.unitAt(x2, y2, (byte)0, (byte)-1)) != null) {
                        // Enemy means a different sideFaction, so two sides of one faction never
                        // target each other.
                        if (game.sideFaction[target.side] != game.sideFaction[this.side]) {
                           result.addElement(target);
                        }
                     } else if (this.type == 7 && game.terrainAt(x2, y2) == 8 && game.tileMap[x2][y2] >= 37 && !game.tileBelongsTo(x2, y2, (int)game.sideFaction[this.side])) {
                        Unit fakeTarget;
                        (fakeTarget = create((byte)0, (byte)0, x2, y2, false, "", (byte)100, (byte)-1)).type = -1;
                        fakeTarget.state = 4;
                        result.addElement(fakeTarget);
                     }
                  } else if (flag == 1) {
                     Unit target;
                     if ((target = game.unitAt(x2, y2, (byte)1, (byte)-1)) != null) {
                        result.addElement(target);
                     }
                  } else {
                     Unit target;
                     if (flag == 2 && (target = game.unitAt(x2, y2, (byte)0, (byte)-1)) != null && game.sideFaction[target.side] == game.sideFaction[this.side]) {
                        result.addElement(target);
                     }
                  }
               }
            }
         }

         Unit[] units = new Unit[result.size()];
         result.copyInto(units);
         return units;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final void moveTo(int toX, int toY, boolean pathfind) {
      this.setPath(toX, toY, pathfind, false);
   }

   /**
    * With pathfind, the route follows game.moveRange. Otherwise it is an L-shaped walk: all x
    * steps, then all y steps.
    */
   public final void setPath(int targetX, int targetY, boolean pathfind, boolean detour) {
      if (pathfind) {
         this.path = this.buildPath(this.tileX, this.tileY, targetX, targetY);
      } else {
         // With detour and an occupied target, a free tile sharing the target's row or column is
         // used; the scan order is (x-1,y), (x,y-1), (x,y+1), (x+1,y), and the target is kept when
         // all four are taken.
         if (detour && game.unitAt(targetX, targetY, (byte)0, (byte)-1) != null) {
            boolean found = false;
            for(int nx = targetX - 1; nx <= targetX + 1; ++nx) {
               for(int ny = targetY - 1; ny <= targetY + 1; ++ny) {
                  if (((nx != targetX || ny != targetY) && nx == targetX || ny == targetY) && game.unitAt(nx, ny, (byte)0, (byte)-1) == null) {
                     targetX = nx;
                     targetY = ny;
                     found = true;
                     break;
                  }
               }

               if (found) {
                  break;
               }
            }
         }

         // Straight path: first along x, then along y
         this.path = new Vector();
         // Index 0 holds the start; from (2,3) to (4,2) the steps are (2,3), (3,3), (4,3), (4,2).
         short[] start = new short[]{this.tileX, this.tileY};
         this.path.addElement(start);
         short tx = this.tileX;
         int dx;
         if ((dx = Math.abs(targetX - this.tileX)) > 0) {
            int stepx = (targetX - this.tileX) / dx;

            for(int i = 0; i < dx; ++i) {
               tx = (short)(tx + stepx);
               short[] step = new short[]{tx, this.tileY};
               this.path.addElement(step);
            }
         }

         short ty = this.tileY;
         int dy;
         if ((dy = Math.abs(targetY - this.tileY)) > 0) {
            int stepy = (targetY - this.tileY) / dy;

            for(int i = 0; i < dy; ++i) {
               ty = (short)(ty + stepy);
               short[] step = new short[]{tx, ty};
               this.path.addElement(step);
            }
         }
      }

      this.targetX = targetX;
      this.targetY = targetY;
      // pathIndex 1 skips the start entry, since the unit already stands there.
      this.pathIndex = 1;
      // State 1 is consumed by tick, which walks the path and returns the unit to state 0 at
      // the end.
      this.state = 1;
   }

   // Walks back from the cursor along the highest neighbouring move values
   public final Vector buildPath(int startX, int startY, int cursorX, int cursorY) {
      try {
         Vector path = null;
         int i;
         short[] coords;
         (coords = new short[2])[0] = (short)cursorX;
         coords[1] = (short)cursorY;
         // Recursion ends at the start tile, and each return appends its own coordinates, so the
         // finished Vector runs from start to cursor.
         if (startX == cursorX && startY == cursorY) {
            (path = new Vector()).addElement(coords);
            return path;
         } else {
            byte up = 0;
            byte down = 0;
            byte left = 0;
            byte right = 0;
            // Neighbours off the map count as 0, so any positive move value beats them.
            if (cursorY > 0) {
               up = game.moveRange[cursorX][cursorY - 1];
            }

            if (cursorY < game.mapRows - 1) {
               down = game.moveRange[cursorX][cursorY + 1];
            }

            if (cursorX > 0) {
               left = game.moveRange[cursorX - 1][cursorY];
            }

            if (cursorX < game.mapCols - 1) {
               right = game.moveRange[cursorX + 1][cursorY];
            }

            // Ties go to up, then down, then left, then right; the walk relies on game.moveRange
            // rising toward the start tile, as the remaining-points map from spreadReach does.
            if ((i = Math.max(Math.max(up, down), Math.max(left, right))) == up) {
               path = this.buildPath(startX, startY, cursorX, cursorY - 1);
            } else if (i == down) {
               path = this.buildPath(startX, startY, cursorX, cursorY + 1);
            } else if (i == left) {
               path = this.buildPath(startX, startY, cursorX - 1, cursorY);
            } else if (i == right) {
               path = this.buildPath(startX, startY, cursorX + 1, cursorY);
            }

            path.addElement(coords);
            return path;
         }
      } catch (Exception e) {
         System.out.println("c1    m_vector_IIII");
         e.printStackTrace();
         return null;
      }
   }

   public final void computeReach(byte[][] reachMap) {
      // Starts with the type's full move points; direction -1 excludes no neighbour and false lets
      // the fill cover every reachable tile.
      spreadReach(reachMap, this.tileX, this.tileY, moveRange[this.type], -1, this.type, this.side, false);
   }

   // Flood fill of remaining move points; direction is the side we came from
   public static final boolean spreadReach(byte[][] reachMap, int tileX, int tileY, int movesRemaining, int direction, byte unitType, byte side, boolean stopAtEnemy) {
      // A cell is rewritten only when the new remaining count is strictly larger, so each tile
      // keeps its best count and weaker revisits stop; on a zeroed map a tile reached with exactly
      // 0 points left stays unmarked.
      if (movesRemaining <= reachMap[tileX][tileY]) {
         return false;
      } else {
         reachMap[tileX][tileY] = (byte)movesRemaining;
         // With stopAtEnemy, the fill ends at the first tile it writes that has no unit on it, and
         // true propagates back through every caller.
         if (stopAtEnemy && game.unitAt(tileX, tileY, (byte)0, (byte)-1) == null) {
            return true;
         } else {
            int cost;
            // Direction records the step just taken (up passes 2, down 1, left 8, right 4), so the
            // move straight back is skipped; without stopAtEnemy every branch ends false, so all
            // four neighbours are tried in turn, and with 5 points a cost-2 tile is entered with 3
            // left.
            if (direction != 1 && (cost = movesRemaining - getMoveCost(tileX, tileY - 1, unitType, side)) >= 0 && spreadReach(reachMap, tileX, tileY - 1, cost, 2, unitType, side, stopAtEnemy) && stopAtEnemy) {
               return true;
            } else if (direction != 2 && (cost = movesRemaining - getMoveCost(tileX, tileY + 1, unitType, side)) >= 0 && spreadReach(reachMap, tileX, tileY + 1, cost, 1, unitType, side, stopAtEnemy) && stopAtEnemy) {
               return true;
            } else if (direction != 4 && (cost = movesRemaining - getMoveCost(tileX - 1, tileY, unitType, side)) >= 0 && spreadReach(reachMap, tileX - 1, tileY, cost, 8, unitType, side, stopAtEnemy) && stopAtEnemy) {
               return true;
            } else if (direction != 8 && (cost = movesRemaining - getMoveCost(tileX + 1, tileY, unitType, side)) >= 0 && spreadReach(reachMap, tileX + 1, tileY, cost, 4, unitType, side, stopAtEnemy) && stopAtEnemy) {
               return true;
            } else {
               return false;
            }
         }
      }
   }

   public static final int getMoveCost(int tx, int ty, byte unitType, byte playerTeam) {
      // Off-map tiles cost 10000 and tiles held by another faction's unit cost 1000, more than a
      // byte move allowance, so both act as walls; allied units do not block.
      if (tx >= 0 && ty >= 0 && tx < game.mapCols && ty < game.mapRows) {
         Unit unit;
         if ((unit = game.unitAt(tx, ty, (byte)0, (byte)-1)) != null && game.sideFaction[unit.side] != game.sideFaction[playerTeam]) {
            return 1000;
         } else {
            byte terrain = game.terrainAt(tx, ty);
            // Type 11 cannot enter terrain 4, and ability 2 makes terrain 5 cost 1 instead of its
            // table value.
            if (unitType == 11) {
               if (terrain == 4) {
                  return 1000;
               }
            } else if (hasAbility(unitType, (short)2) && terrain == 5) {
               return 1;
            }

            return Game.terrainMoveCost[terrain];
         }
      } else {
         return 10000;
      }
   }

   public final void tick() {
      int destY;
      short[] step;
      if (this.flashing) {
         // flashPhase flips once per tick until flashDuration clock units have passed since
         // flashStart.
         if (game.clock - this.flashStart >= (long)this.flashDuration) {
            this.flashing = false;
         } else {
            this.flashPhase = !this.flashPhase;
         }
      }

      if (this.state == 1) {
         // At the end of the path the tile is recomputed from the pixel position, which is a
         // multiple of 20 once the last step is reached.
         if (this.pathIndex >= this.path.size()) {
            this.state = 0;
            this.tileX = (short)(this.posX / 20);
            this.tileY = (short)(this.posY / 20);
            this.path = null;
            this.pathIndex = 0;
         } else {
            // The escort is re-targeted only while this unit sits exactly on a tile, so once per
            // tile rather than every tick.
            if (this.escort != null && this.posX % 20 == 0 && this.posY % 20 == 0) {
               this.escort.moveTo(this.tileX, this.tileY, false);
            }

            int destX = (step = (short[])this.path.elementAt(this.pathIndex))[0] * 20;
            destY = step[1] * 20;
            Sprite sprite = null;
            // With stepSize 5, a puff spawns every 20 / 5 / 2 = 2 ticks while moving.
            if (this.escort == null && ++this.stepCounter >= 20 / stepSize / 2) {
               // Each puff is then moved to the side the unit is leaving: its right edge when
               // moving left, left of the sprite when moving right, below when moving up and above
               // when moving down.
               sprite = game.cloneSprite(game.moveSprite, this.posX, this.posY, 0, 0, 1, GameCanvas.randomRange(1, 4) * 50);
               this.stepCounter = 0;
            }

            // Movement is along one axis per tick, x first. 20 must be a multiple of stepSize, or
            // pos never lands exactly on dest.
            if (destX < this.posX) {
               this.posX -= stepSize;
               if (sprite != null) {
                  sprite.setPosition(this.posX + this.width, this.posY + this.height - sprite.height);
               }
            } else if (destX > this.posX) {
               this.posX += stepSize;
               if (sprite != null) {
                  sprite.setPosition(this.posX - sprite.width, this.posY + this.height - sprite.height);
               }
            } else if (destY < this.posY) {
               this.posY -= stepSize;
               if (sprite != null) {
                  sprite.setPosition(this.posX + (this.width - sprite.width) / 2, this.posY + this.height);
               }
            } else if (destY > this.posY) {
               this.posY += stepSize;
               if (sprite != null) {
                  sprite.setPosition(this.posX + (this.width - sprite.width) / 2, this.posY - sprite.height);
               }
            }

            // Once both pixel coordinates equal the step's, the tile is updated and the next step
            // becomes the target.
            if (this.posX == destX && this.posY == destY) {
               this.tileX = step[0];
               this.tileY = step[1];
               ++this.pathIndex;
            }
         }

         // While walking, the frame advances every tick; when idle in state 0 it advances at most
         // once per 200 clock units, and other states do not animate here.
         super.setPosition(this.posX, this.posY);
         this.nextFrame();
      } else if (this.state == 0 && game.clock - this.lastUpdateTick >= 200L) {
         this.nextFrame();
         this.lastUpdateTick = game.clock;
      }

   }

   public static final boolean hasAbility(byte unitType, short ability) {
      // Abilities are bit masks; a bit number b read from units.bin sets mask 1 << b, so number 1
      // gives ability 2 and 8 gives 256.
      return (abilityFlags[unitType] & ability) != 0;
   }

   public final boolean hasAbility(short ability) {
      return hasAbility(this.type, ability);
   }

   public final void endAction() {
      // State 2 marks the unit as done; draw then shows it with image 2.
      this.state = 2;
      Unit unit;
      // A kind-1 unit on the tile this unit ends on is removed from allUnits.
      if ((unit = game.unitAt(this.tileX, this.tileY, (byte)1, (byte)-1)) != null) {
         unit.remove();
      }

      // Ability 256 gives status 2 (+10 attack) to each same-faction unit 1 to 2 tiles away, with
      // an attack effect on each; distance 0 is excluded, so the unit itself is not affected.
      if (this.hasAbility((short)256)) {
         Unit[] units = this.findTargets(this.tileX, this.tileY, 1, 2, (byte)2);

         for(int i = 0; i < units.length; ++i) {
            units[i].addStatus((byte)2);
            game.cloneSprite(game.attackSprite, units[i].posX, units[i].posY, 0, 0, 1, 50);
         }
      }

      // For sides of kind 1 the next unit comes from unitAt with kind 3; when none remains, the
      // bout flags are cleared, the turn counter advances and endTurn runs.
      if (game.sideKind[this.side] == 1) {
         game.pendingUnit = game.unitAt(0, 0, (byte)3, this.side);
         if (game.pendingUnit != null) {
            game.focusCursor(game.pendingUnit.tileX, game.pendingUnit.tileY);
         } else {
            System.out.println("end bout  ");
            game.boutActive = false;
            game.boutLocked = false;
            ++game.turn;
            game.endTurn();
         }
      }
   }

   public final void drawUnit(Graphics g, int x, int y) {
      this.draw(g, x, y, false);
   }

   public final void draw(Graphics g, int x, int y, boolean silhouette) {
      // State 4 units, such as the probes from findTargets, are never drawn.
      if (this.state != 4) {
         if (this.flashing) {
            int offset;
            // A flashing unit shifts 2 px left or right as tick flips flashPhase.
            if (this.flashPhase) {
               offset = -2;
            } else {
               offset = 2;
            }

            super.advanceAndDraw(g, x + offset, y + GameCanvas.nextRandom() % 1, this.type);
         } else {
            // Finished or silhouette units are drawn with image 2 via drawAtPosition, and
            // imageIndex is then set back to the side's image.
            if (silhouette || this.state == 2) {
               byte oldImageIndex;
               oldImageIndex = this.imageIndex;
               this.imageIndex = 2;
               this.drawAtPosition(g, x, y, this.type);
               this.imageIndex = oldImageIndex;
               return;
            }

            super.advanceAndDraw(g, x, y, this.type);
         }

      }
   }

   public final void drawHealth(Graphics g, int x, int y) {
      int dx = this.posX + x;
      int dy = this.posY + y;
      // Strength is shown times ten, so 45 prints 450, 7 px above the sprite's bottom edge; full
      // strength and state 3 show nothing.
      if (this.state != 3 && this.strength < 100) {
         GameCanvas.drawText(g, new StringBuffer().append("").append(this.strength * 10).toString(), dx, dy + this.height - 7, 0);
      }

   }

   public static final void loadUnitTypes(Game g) {
      try {
         game = g;
         // Per type, units.bin holds move range, attack, defense, health, max range and min range
         // as bytes, cost as a short, a terrain count with byte pairs, then an ability count with
         // bit numbers.
         DataInputStream dis = new DataInputStream(GameCanvas.openResource("units.bin"));

         for(int i = 0; i < 12; ++i) {
            moveRange[i] = dis.readByte();
            baseStats[i][0] = dis.readByte();
            baseStats[i][1] = dis.readByte();
            baseHealth[i] = dis.readByte();
            maxRange[i] = dis.readByte();
            minRange[i] = dis.readByte();
            cost[i] = dis.readShort();
            byte terrainCount;
            terrainTable[i] = new byte[terrainCount = dis.readByte()][2];

            int j;
            for(j = 0; j < terrainCount; ++j) {
               terrainTable[i][j][0] = dis.readByte();
               terrainTable[i][j][1] = dis.readByte();
            }

            j = 0;

            for(byte abilityCount = dis.readByte(); j < abilityCount; ++j) {
               abilityFlags[i] |= (short)(1 << dis.readByte());
            }
         }

         dis.close();

         for(int i = 0; i < baseHealth.length; ++i) {
            System.out.println(baseHealth[i]);
         }

         // Types 8 and 9 share type 0's terrain array, replacing what the file gave them.
         terrainTable[9] = terrainTable[0];
         terrainTable[8] = terrainTable[0];
      } catch (Exception e) {
         System.out.println("GameUnit_void a(i i1)");
         e.printStackTrace();
      }

   }

   static {
      // Tables get unitTypeCount slots here and stay zero until loadUnitTypes fills them.
      stepSize = baseStepSize;
      moveRange = new byte[unitTypeCount];
      baseStats = new byte[unitTypeCount][2];
      baseHealth = new byte[unitTypeCount];
      maxRange = new byte[unitTypeCount];
      minRange = new byte[unitTypeCount];
      terrainTable = new byte[unitTypeCount][][];
      cost = new short[unitTypeCount];
      abilityFlags = new short[unitTypeCount];
   }
}
