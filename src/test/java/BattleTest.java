/*
 * Drives the game through whole battles inside the emulator and checks the battle screen (g) and
 * the map screen (ws) after each step. Before each test the game returns to the title. The helpers
 * chain: war starts a game, attack marches an army and waits for the battle, and backOnTheMap
 * waits for the battle's result. Keys go in with fixed frame waits, and some tests write unit
 * strength, state or the turn counter directly to force an outcome. Assertions then read the
 * game's own fields and the battle records in WarScreen.battles.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
	/**
	 * The tests use these key codes under short names.
	 */
	static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
			FIRE = Emulator.FIRE, RIGHT_SOFT = Emulator.RIGHT_SOFT;

	/**
	 * Both screens are read again from the current canvas after each return to the title, so every
	 * test uses the screens the running game shows.
	 */
	WarScreen ws;
	Game g;

	@Before
	public void toTitle() {
		// Clears any battle, command or notice an earlier test left open, and puts the menu cursor
		// on entry 0.
		Emulator.backToTitle(0);
		ws = GameCanvas.current.gameScreen;
		g = GameCanvas.current.stageScreen;
	}

	/**
	 * Starts a new game as faction 0 and sends generals 10 (infantry, the leader) and 16 from city 1
	 * against city 12; waits until the battle screen takes the player's keys.
	 */
	void war() {
		Emulator.key(FIRE);
		Emulator.waitFor("the faction choice", () -> ws.state == 1, 10000);
		attack();
	}

	void attack() {
		march();
		// The battle must be the current screen, be past its first waits and have set its leaders
		// before keys are sent; the five extra frames let it settle first.
		Emulator.waitFor("the battle", () -> GameCanvas.current.screen == g && g.waitCount > 2 && g.leaders != null, 10000);
		Emulator.frames(5);
	}

	void march() {
		// No waits come between these keys, and each key gets only three frames (about 120 ms), so
		// a menu that needs more time to open drops keys for every test built on war.
		Emulator.keys(FIRE, RIGHT, RIGHT_SOFT, RIGHT, FIRE);
		Emulator.keys(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, RIGHT, FIRE, FIRE, FIRE, UP, FIRE);
	}

	/**
	 * Returns the first unit whose groupId is the general's id, or null if that general is not in
	 * the battle.
	 */
	Unit unit(int general) {
		for (int i = 0; i < g.allUnits.size(); i++)
			if (((Unit) g.allUnits.elementAt(i)).groupId == general)
				return (Unit) g.allUnits.elementAt(i);
		return null;
	}

	Unit enemyMelee() {
		for (int i = 0; i < g.allUnits.size(); i++) {
			Unit u = (Unit) g.allUnits.elementAt(i);
			// Skips the defending leader and ranged units, so the unit found can be placed next to
			// the attacker and strike back at melee range.
			if (u.side == 1 && Unit.minRange[u.type] == 1 && u != g.leaders[1])
				return u;
		}
		throw new AssertionError("no melee defender");
	}

	/**
	 * A record row starts with the general's id; tests compare byte 1 with the unit's strength.
	 */
	static byte[] entry(Record r, int general) {
		for (int i = 0; i < r.generals.size(); i++)
			if (((byte[]) r.generals.elementAt(i))[0] == general)
				return (byte[]) r.generals.elementAt(i);
		return null;
	}

	void backOnTheMap() {
		// A battle counts as over only when the map is shown again and no battle records remain,
		// which allows 15 seconds for the result screens.
		Emulator.waitFor("the map", () -> GameCanvas.current.screen == ws && WarScreen.battles.size() == 0, 15000);
	}

	@Test
	public void theBattleOpensWithBothArmiesAndTheAttackerFirst() {
		war();
		assertEquals(2, g.sideCount);
		// Two attackers sent by march, plus the five defenders that city 12 holds at the start.
		assertEquals(2 + 5, g.allUnits.size());
		Unit leader = unit(10);
		assertSame(leader, g.leaders[0]);
		assertEquals(g.homeTiles[0][0], leader.tileX);
		assertEquals(g.homeTiles[0][1], leader.tileY);
		assertEquals(50, leader.strength);
		// Attack is the unit type's base attack scaled by (30 + the general's stat) percent, with
		// integer division; for example a base of 20 and a stat of 70 gives 20 * 100 / 100 = 20.
		assertEquals("the general's own stats", Unit.baseStats[leader.type][0] * (30 + WarScreen.generalStats[10][1]) / 100, leader.attack);
		assertEquals(60, g.leaders[1].strength);
		assertEquals(0, g.activeSide);
		assertEquals("the player's side", 1, g.sideKind[0]);
		assertEquals(0, g.sideKind[1]);
	}

	@Test
	public void everyCityHasAStage() {
		// A stage's resource name is its stage id plus 20, written as a decimal string.
		for (int city = 0; city < 13; city++)
			assertNotNull("stage of city " + city, GameCanvas.openResource("" + (GameCanvas.current.stageScreen.stageIds[city] + 20)));
	}

	@Test
	public void aUnitMovesAlongItsPathAndEndsItsAction() {
		war();
		Unit leader = unit(10);
		Emulator.key(FIRE);
		// Pressing FIRE on the leader shows its move range: a tile two steps right is reachable
		// and one five steps right is not.
		assertEquals("the move range is shown", 7, g.actionState);
		assertTrue(g.moveRange[leader.tileX + 2][leader.tileY] > 0);
		assertEquals(0, g.moveRange[leader.tileX + 5][leader.tileY]);
		Emulator.keys(RIGHT, RIGHT);
		Emulator.frames(5);
		// Two steps right give three path nodes, the start tile plus one per step.
		assertEquals(3, g.pathNodes.size());
		int x = leader.tileX;
		Emulator.key(FIRE);
		Emulator.waitFor("the action menu", () -> g.menuActive, 5000);
		assertEquals(x + 2, leader.tileX);
		// Once the move is done, the pixel position matches the tile at 20 pixels per tile.
		assertEquals(leader.tileX * 20, leader.posX);
		assertArrayEquals(new String[] { "E" }, Game.menuItems);
		Emulator.key(FIRE);
		assertEquals("done for this turn", 2, leader.state);
	}

	@Test
	public void anAttackDealsDamageAndTheTargetStrikesBack() {
		war();
		Unit leader = unit(10), target = enemyMelee();
		// With an enemy next to it, the leader's menu offers A before M.
		target.setTile(leader.tileX + 1, leader.tileY);
		Emulator.key(FIRE);
		assertArrayEquals(new String[] { "A", "M" }, Game.menuItems);
		Emulator.key(FIRE);
		assertEquals(3, g.actionState);
		int before = target.strength;
		Emulator.key(FIRE);
		Emulator.waitFor("the exchange", () -> leader.state == 2, 5000);
		assertTrue(target.strength < before);
		assertTrue("struck back", leader.strength < 50);
		// Element 0 holds the attackers' record and element 1 the defenders'; both follow the
		// units' strength after the exchange.
		Record attackers = (Record) WarScreen.battles.elementAt(0), defenders = (Record) WarScreen.battles.elementAt(1);
		assertEquals(leader.strength, entry(attackers, 10)[1]);
		assertEquals(target.strength, entry(defenders, target.groupId)[1]);
	}

	@Test
	public void aUnitWithoutTroopsIsRemoved() {
		war();
		Unit leader = unit(10), target = enemyMelee();
		target.setTile(leader.tileX + 1, leader.tileY);
		// A strength of 1 makes the first hit remove the target, so no strike back comes and the
		// leader keeps 50.
		target.strength = 1;
		Emulator.keys(FIRE, FIRE, FIRE);
		Emulator.waitFor("the target to fall", () -> !g.allUnits.contains(target), 5000);
		assertEquals(3, target.state);
		assertEquals(50, leader.strength);
	}

	@Test
	public void theTurnEndsByDialogAndTheComputerPlaysAndHealsItsOwn() {
		war();
		Unit enemyLeader = g.leaders[1];
		// The enemy leader starts at 60; lowering it to 50 makes a single heal to 70 visible.
		enemyLeader.strength = 50;
		// Positions are kept by list index, which holds only while no unit leaves the list during
		// the turn.
		Vector start = new Vector();
		for (int i = 0; i < g.allUnits.size(); i++)
			start.addElement(((Unit) g.allUnits.elementAt(i)).tileX + "," + ((Unit) g.allUnits.elementAt(i)).tileY);
		Emulator.keys(DOWN, DOWN, DOWN, FIRE);
		assertArrayEquals(g.confirmLabels, Game.menuItems);
		Emulator.keys(FIRE, FIRE);
		Emulator.waitFor("the computer's side", () -> g.activeSide == 1, 5000);
		Emulator.waitFor("the player's side again", () -> g.activeSide == 0 && g.actionState == 0, 30000);
		assertEquals(2, g.turn);
		assertEquals("healed on its home tile, once", 70, enemyLeader.strength);
		assertEquals(70, entry((Record) WarScreen.battles.elementAt(1), enemyLeader.groupId)[1]);
		int moved = 0;
		for (int i = 0; i < g.allUnits.size(); i++)
			if (!start.elementAt(i).equals(((Unit) g.allUnits.elementAt(i)).tileX + "," + ((Unit) g.allUnits.elementAt(i)).tileY))
				moved++;
		assertTrue("the computer moved", moved > 0);
	}

	@Test
	public void retreatLosesTheBattleAndTheArmyGoesHome() {
		war();
		// The menu path chooses retreat; city 12 stays with faction 1, and the two generals return
		// to city 1 with general 10 first.
		Emulator.keys(DOWN, DOWN, DOWN, FIRE, RIGHT, FIRE, FIRE);
		backOnTheMap();
		assertEquals(1, WarScreen.cities[12].faction);
		assertTrue(ws.showingMessage);
		assertTrue(ws.dialogLines.toString().contains(WarScreen.messages[30]));
		Vector busy = WarScreen.cities[1].buckets[1];
		assertEquals(2, busy.size());
		assertEquals(10, ((byte[]) busy.elementAt(0))[0]);
	}

	@Test
	public void beatingEveryDefenderTakesTheCityWithItsGenerals() {
		Emulator.key(FIRE);
		Emulator.waitFor("the faction choice", () -> ws.state == 1, 10000);
		for (int c = 7; c < 12; c++) // the defenders have no city to retreat to
			WarScreen.cities[c].faction = 2;
		for (int id = 40; id < 52; id++) // 17 defenders: two stay out of the battle
			WarScreen.cities[12].buckets[1].addElement(new byte[] { (byte) id, 100, 0 });
		attack();
		// All defenders are marked defeated directly, so the battle ends without any fighting.
		for (int i = 0; i < g.allUnits.size(); i++)
			if (((Unit) g.allUnits.elementAt(i)).side == 1)
				((Unit) g.allUnits.elementAt(i)).state = 3;
		backOnTheMap();
		assertEquals(0, WarScreen.cities[12].faction);
		assertTrue(WarScreen.factions[0].cities.contains(WarScreen.cities[12]));
		assertEquals("the survivors hold the city", 2, WarScreen.cities[12].buckets[1].size());
		assertEquals("the defeated and those left out are prisoners", 17, WarScreen.cities[12].buckets[3].size());
		assertTrue(ws.dialogLines.toString().contains(WarScreen.messages[29]));
	}

	@Test
	public void losingTheLeaderOrTheThirtiethTurnLosesForTheAttacker() {
		war();
		// State 3 on the attacking leader ends the battle lost; the second half pushes the turn
		// past thirty and expects a plain loss without leaderDefeated.
		g.leaders[0].state = 3;
		backOnTheMap();
		assertTrue(Game.leaderDefeated);
		assertTrue(ws.dialogLines.toString().contains(WarScreen.messages[38]));
		assertEquals(1, WarScreen.cities[12].faction);
		Emulator.backToTitle(0);
		war();
		g.turn = 31;
		backOnTheMap();
		assertFalse(Game.leaderDefeated);
		assertEquals(1, WarScreen.cities[12].faction);
		assertTrue(ws.dialogLines.toString().contains(WarScreen.messages[30]));
	}

	@Test
	public void terrainSetsMoveCostAndDefence() {
		war();
		Unit leader = unit(10);
		assertEquals("plain", 1, Unit.getMoveCost(3, 0, (byte) 0, (byte) 0));
		assertEquals("water", 3, Unit.getMoveCost(6, 0, (byte) 0, (byte) 0));
		assertEquals("water for marines", 1, Unit.getMoveCost(6, 0, (byte) 2, (byte) 0));
		// Off the map costs 10000 and a tile held by an enemy costs 1000, both above any normal
		// step.
		assertEquals("off the map", 10000, Unit.getMoveCost(-1, 0, (byte) 0, (byte) 0));
		Unit enemy = g.leaders[1];
		assertEquals("an enemy blocks", 1000, Unit.getMoveCost(enemy.tileX, enemy.tileY, (byte) 0, (byte) 0));
		// The test expects tile (7,5) to be terrain 2, which defends better than the tile at
		// (3,0).
		assertEquals(leader.defenseBonus + Game.terrainDefenseBonus[2], leader.getTerrainDefense(null, 7, 5));
		assertTrue(leader.getTerrainDefense(null, 7, 5) > leader.getTerrainDefense(null, 3, 0));
	}

	@Test
	public void theLeaderOccupiesTheEnemyCastle() {
		war();
		Unit leader = unit(10);
		int hx = g.homeTiles[1][0], hy = g.homeTiles[1][1];
		// The defending leader is moved off its home tile so the attacker's leader can stand on
		// it; the cursor is put there and given frames before FIRE.
		g.leaders[1].setTile(hx + 1, hy + 1);
		leader.setTile(hx, hy);
		g.focusCursor(hx, hy);
		Emulator.frames(5);
		Emulator.key(FIRE);
		assertEquals("O", Game.menuItems[0]);
		Emulator.key(FIRE);
		assertFalse(g.tileBelongsTo(hx, hy, g.sideFaction[1]));
		assertTrue("the castle is the attacker's", g.tileBelongsTo(hx, hy, g.sideFaction[0]));
		assertEquals(2, leader.state);
	}

	@Test
	public void aStageThatCannotBeReadIsNotFoughtAndTheAttackerWithdraws() {
		Emulator.key(FIRE);
		Emulator.waitFor("the faction choice", () -> ws.state == 1, 10000);
		byte stage = g.stageIds[12];
		g.stageIds[12] = 9; // no stage 29 ships with the game
		// The stage id is put back even on failure, so later tests read the real stage.
		try {
			march();
			backOnTheMap();
		} finally {
			g.stageIds[12] = stage;
		}
		assertEquals(1, WarScreen.cities[12].faction);
		// City 12's five defenders stay, and general 10 is back in city 1.
		assertEquals(5, WarScreen.cities[12].buckets[1].size());
		assertEquals(10, ((byte[]) WarScreen.cities[1].buckets[1].elementAt(0))[0]);
	}

	@Test
	public void aComputerAttackIsFoughtWithThePlayerAsDefender() {
		Emulator.key(FIRE);
		Emulator.waitFor("the faction choice", () -> ws.state == 1, 10000);
		Emulator.key(FIRE);
		// Computer city 11 attacks the player's city 0, which makes the player side 1, the
		// defender.
		Emulator.sendArmy(ws, 11, 0);
		assertTrue("the player is told", ws.showingMessage);
		Emulator.key(FIRE);
		Emulator.waitFor("the battle", () -> GameCanvas.current.screen == g && g.leaders != null, 10000);
		assertEquals(0, g.sideKind[0]);
		assertEquals(1, g.sideKind[1]);
		Emulator.waitFor("the player's turn", () -> g.activeSide == 1 && g.actionState == 0, 30000);
		// Walks the cursor along the bottom row from column 0 until unitAt finds no unit there.
		for (int x = 0; g.unitAt(g.cursorCol, g.cursorRow, (byte) 0, (byte) -1) != null; x++)
			g.focusCursor(x, g.mapRows - 1); // an empty tile opens the turn and retreat menu
		Emulator.frames(5);
		Emulator.keys(FIRE, RIGHT, FIRE, FIRE);
		backOnTheMap();
		// Retreating as the defender hands city 0 to faction 1.
		assertEquals("the city is lost", 1, WarScreen.cities[0].faction);
	}
}
