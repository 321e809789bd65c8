/*
 * Plays the strategy map through key events, from the faction choice to the end of a game, and
 * checks the cities, generals and gold that WarScreen keeps in static fields. Each test returns to
 * the title in toTitle, starts a game with newGame and drives orders with command, which opens the
 * city menu and walks its cursor to a menu and an item. The ws.state values these tests expect are
 * 1 for the faction choice, 2 for the map, 3 for the command menu, 4 for the pause menu and 5 for
 * the computer turn, and menuState 6 is the result after a command. Each general is a byte array
 * whose first byte is its id, and buckets[0] to [3] of a city hold its idle, busy, hidden and
 * captive generals as these tests use them.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class StrategyTest {
	static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
			FIRE = Emulator.FIRE, LEFT_SOFT = Emulator.LEFT_SOFT, RIGHT_SOFT = Emulator.RIGHT_SOFT;

	WarScreen ws;

	@Before
	public void toTitle() {
		Emulator.backToTitle(0);
		// Read after backToTitle from the canvas that is current then; the same ws stays the game
		// screen through a test, as the settings check shows.
		ws = GameCanvas.current.gameScreen;
	}

	/** Starts a new game from the title as the given faction. */
	WarScreen newGame(int faction) {
		Emulator.key(FIRE);
		// Waits up to 10 seconds for state 1; each DOWN then moves the choice on by one faction,
		// so newGame(2) sends two and starts as faction 2, with the cursor on city 3.
		Emulator.waitFor("the faction choice", () -> ws.state == 1, 10000);
		for (int i = 0; i < faction; i++)
			Emulator.key(DOWN);
		Emulator.key(FIRE);
		assertEquals(2, ws.state);
		return ws;
	}

	/** Opens the command menu on the selected city and chooses top menu and item. */
	void command(int menu, int item) {
		Emulator.key(RIGHT_SOFT);
		assertEquals(3, ws.state);
		// Each loop stops after eight keys, so a menu or item that never comes up ends with FIRE
		// on the wrong entry and a failed assert later, not a hang. selectedMenu is static, so the
		// RIGHT loop may need no keys at all.
		for (int i = 0; i < 8 && WarScreen.selectedMenu != menu; i++)
			Emulator.key(RIGHT);
		for (int i = 0; i < 8 && ws.subIndex != item; i++)
			Emulator.key(DOWN);
		Emulator.key(FIRE);
	}

	static TileData city(int i) {
		return WarScreen.cities[i];
	}

	/**
	 * Returns the first byte, the id, of each general in list order, so lists can be compared as
	 * int arrays.
	 */
	static int[] ids(Vector generals) {
		int[] r = new int[generals.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ((byte[]) generals.elementAt(i))[0];
		return r;
	}

	@Test
	public void newGameShowsTheFactionsAndStartsAsTheChosenOne() {
		Emulator.key(FIRE);
		Emulator.waitFor("the faction choice", () -> ws.state == 1, 10000);
		// There are three factions; faction 0 has 20 generals, and its gold total is the sum of
		// cities 0 to 2, its starting cities.
		assertEquals(3, ws.generalCounts.length);
		assertEquals(20, ws.generalCounts[0]);
		assertEquals(city(0).gold + city(1).gold + city(2).gold, ws.goldTotals[0]);
		Emulator.key(RIGHT_SOFT);
		assertSame("back to the title", GameCanvas.current.menuScreen, GameCanvas.current.screen);
		newGame(2);
		assertEquals(2, ws.currentFaction);
		assertTrue(WarScreen.factions[2].playerControlled);
		assertFalse(WarScreen.factions[0].playerControlled);
		assertEquals(3, ws.selectedCity);
	}

	@Test
	public void mapCursorFollowsNeighboursAndSoftKeysOpenTheMenus() {
		newGame(0);
		assertEquals(0, ws.selectedCity);
		Emulator.key(RIGHT);
		assertEquals(1, ws.selectedCity);
		Emulator.key(LEFT);
		assertEquals(0, ws.selectedCity);
		Emulator.key(LEFT);
		assertEquals("no neighbour to the left", 0, ws.selectedCity);
		// UP from city 0 reaches city 11, an enemy city where RIGHT_SOFT opens nothing; DOWN then
		// returns to a city whose command menu opens.
		Emulator.key(UP);
		assertEquals(11, ws.selectedCity);
		Emulator.key(RIGHT_SOFT);
		assertEquals("no commands on an enemy city", 2, ws.state);
		Emulator.keys(DOWN, RIGHT_SOFT);
		assertEquals(3, ws.state);
		Emulator.key(RIGHT_SOFT);
		assertEquals(2, ws.state);
		Emulator.key(LEFT_SOFT);
		assertEquals(4, ws.state);
		Emulator.key(RIGHT_SOFT);
		assertEquals(2, ws.state);
	}

	@Test
	public void developSpendsGoldOnDevelopment() {
		newGame(0);
		int gold = city(0).gold, dev = city(0).development;
		// The first idle general does the development, and the formulas below use his first stat.
		byte general = ((byte[]) city(0).buckets[0].firstElement())[0];
		command(0, 2);
		Emulator.keys(FIRE, RIGHT, FIRE);
		assertEquals(6, ws.menuState);
		int spent = gold - city(0).gold;
		// With first stat s, the spend is s/2 + (2s - s/2)/5 and the gain is
		// 40*spent/200*(s+40)/100, all in integer steps from left to right. For s = 80 the spend
		// is 40 + 24 = 64, and the gain is 2560/200 = 12, then 12*120/100 = 14.
		assertEquals(WarScreen.generalStats[general][0] / 2 + (2 * WarScreen.generalStats[general][0] - WarScreen.generalStats[general][0] / 2) / 5, spent);
		assertEquals(dev + 40 * spent / 200 * (WarScreen.generalStats[general][0] + 40) / 100, city(0).development);
		assertEquals("the general is busy", general, ((byte[]) city(0).buckets[1].firstElement())[0]);
	}

	@Test
	public void moveTakesGeneralsAndGoldToAnAdjacentOwnCity() {
		newGame(0);
		int[] before = ids(city(0).buckets[0]);
		int gold0 = city(0).gold, gold1 = city(1).gold;
		command(0, 0);
		Emulator.keys(FIRE, DOWN, FIRE, RIGHT, FIRE); // two generals, confirm
		assertEquals(1, ws.menuState);
		Emulator.keys(FIRE, RIGHT, FIRE); // leader, gold
		assertEquals(5, ws.menuState);
		// UP picks an enemy city, which is refused with message 8 while the target choice stays
		// open. frames(25) lets the game run before the next keys pick city 1.
		Emulator.keys(UP, FIRE);
		assertEquals("an enemy city is refused", 5, ws.menuState);
		assertEquals(WarScreen.messages[8], ws.messageLines.elementAt(0));
		Emulator.frames(25);
		Emulator.keys(DOWN, RIGHT, FIRE);
		assertEquals(6, ws.menuState);
		int moved = gold0 - city(0).gold;
		assertTrue(moved > 0);
		assertEquals(gold1 + moved, city(1).gold);
		// The two chosen generals, the first two idle ones of city 0, arrive busy in city 1 in
		// that order, and all the gold that leaves city 0 reaches city 1.
		assertArrayEquals(new int[] { before[0], before[1] }, ids(city(1).buckets[1]));
		assertEquals(before.length - 2, city(0).buckets[0].size());
	}

	@Test
	public void searchUsesTheGeneralAndReportsWhatWasFound() {
		newGame(0);
		// a roll on the first weight boundary finds the first hidden general, and he joins
		city(0).buckets[2].addElement(new byte[] { 70, 0, 0 });
		java.util.Random random = GameCanvas.random;
		// The shared static random is swapped for one whose nextInt gives 0, and the finally block
		// puts it back so a failing command cannot leave it in place for other tests.
		GameCanvas.random = new java.util.Random() {
			public int nextInt() {
				return 0;
			}
		};
		try {
			command(0, 1);
			Emulator.key(FIRE);
		} finally {
			GameCanvas.random = random;
		}
		assertEquals(6, ws.menuState);
		// Id 68 comes out although only 70 was added, so 68 was already hidden in city 0. His
		// third stat turns 0, and he heads the busy list ahead of the searcher, id 0.
		assertEquals(0, WarScreen.generalStats[68][2]);
		assertArrayEquals(new int[] { 68, 0 }, ids(city(0).buckets[1]));
		String found = WarScreen.messages[WarScreen.textArmy] + WarScreen.generalNames[68] + WarScreen.messages[WarScreen.textLeft];
		assertEquals("the line after the name wraps afresh", MainMenuScreen.wrapText(found, WarScreen.screenWidth, MainMenuScreen.smallFont).elementAt(0),
				ws.messageLines.elementAt(1));

		// With the real random back, the second search may find anything, so only the message and
		// the busy searcher are checked.
		Emulator.keys(FIRE, RIGHT_SOFT);
		Object searcher = city(0).buckets[0].firstElement();
		command(0, 1);
		Emulator.key(FIRE);
		assertEquals(6, ws.menuState);
		assertNotNull(ws.messageLines);
		assertTrue("the searcher is busy", city(0).buckets[1].contains(searcher));
	}

	@Test
	public void warSetsUpTheBattleAndOpensTheBattleScreen() {
		newGame(0);
		Emulator.key(RIGHT);
		int[] before = ids(city(1).buckets[0]);
		command(1, 0);
		// RIGHT first puts the cursor on city 1, which has an enemy neighbour; the keys after war
		// pick two generals, a leader and city 12 as the target, as the asserts below show.
		Emulator.keys(FIRE, DOWN, FIRE, RIGHT, FIRE, DOWN, FIRE, FIRE, UP, FIRE);
		Emulator.waitFor("the battle", () -> GameCanvas.current.screen == GameCanvas.current.stageScreen, 5000);
		// battles holds the attacker first and the defender second; playerSide is 1 for the
		// player's side and 0 for the computer's.
		Record attacker = (Record) WarScreen.battles.elementAt(0), defender = (Record) WarScreen.battles.elementAt(1);
		assertEquals(0, attacker.faction);
		assertEquals(12, attacker.targetCity);
		assertEquals(1, attacker.sourceCity);
		assertEquals(1, attacker.leader);
		assertEquals(1, attacker.playerSide);
		assertArrayEquals(new int[] { before[0], before[1] }, ids(attacker.generals));
		assertEquals(1, defender.faction);
		assertEquals(0, defender.playerSide);
		// City 12 keeps no idle general once the battle is set up.
		assertEquals(0, city(12).buckets[0].size());
	}

	@Test
	public void refusedCommandsShowTheirMessage() {
		newGame(0);
		Emulator.key(DOWN); // city 2 has no enemy neighbour
		command(1, 0);
		assertEquals(WarScreen.messages[18], ws.messageLines.elementAt(0));
		Emulator.frames(25);
		Emulator.key(RIGHT_SOFT);
		// A development of 1001 makes develop refuse at once with message 27 and leave command
		// mode.
		city(2).development = 1001;
		command(0, 2);
		assertEquals(WarScreen.messages[27], ws.messageLines.elementAt(0));
		assertFalse(ws.inCommandMode);
		Emulator.frames(25);
		Emulator.key(RIGHT_SOFT);
		// With no gold, recruiting is refused only after the general is chosen.
		city(2).gold = 0;
		command(1, 1);
		Emulator.key(FIRE);
		assertEquals("not enough gold", WarScreen.messages[11], ws.messageLines.elementAt(0));
		Emulator.frames(25);
		Emulator.keys(RIGHT_SOFT, RIGHT_SOFT);
		command(2, 1);
		assertEquals("no captives", WarScreen.messages[10], ws.messageLines.elementAt(0));
		Emulator.frames(25);
		Emulator.key(RIGHT_SOFT);
		// The idle Vector becomes the busy one and a new empty Vector becomes the idle one, so
		// search finds no idle general; the old busy generals are dropped.
		city(2).buckets[1] = city(2).buckets[0];
		city(2).buckets[0] = new Vector();
		command(0, 1);
		assertEquals("no idle general", WarScreen.messages[7], ws.messageLines.elementAt(0));
	}

	@Test
	public void recruitTurnsGoldIntoSoldiers() {
		newGame(0);
		int gold = city(0).gold, pool = city(0).soldiers;
		command(1, 1);
		Emulator.key(FIRE);
		assertEquals(4, ws.menuState);
		Emulator.keys(RIGHT, RIGHT, FIRE);
		assertEquals(6, ws.menuState);
		int soldiers = city(0).soldiers - pool;
		assertTrue(soldiers > 0);
		// Each soldier costs 2 gold, so 150 new soldiers take 300.
		assertEquals(gold - 2 * soldiers, city(0).gold);
	}

	@Test
	public void reorganiseSharesTheSoldiersAmongTheGenerals() {
		newGame(0);
		// sumWeights adds the soldiers of idle and busy generals to the city's pool; reorganising
		// must keep this total unchanged.
		int sum = TileData.sumWeights(city(0).buckets[0], city(0).buckets[1], city(0).soldiers);
		byte[] first = (byte[]) city(0).buckets[0].elementAt(0), second = (byte[]) city(0).buckets[0].elementAt(1);
		command(1, 2);
		Emulator.keys(FIRE, RIGHT, RIGHT, DOWN, LEFT, FIRE);
		assertEquals(6, ws.menuState);
		// first and second are the generals' own arrays, so the changes are read in place from
		// byte 1.
		assertEquals(70, first[1]);
		assertEquals(40, second[1]);
		assertEquals("no soldier is lost", sum, TileData.sumWeights(city(0).buckets[0], city(0).buckets[1], city(0).soldiers));
	}

	@Test
	public void intelligenceShowsAnEnemyCitysGenerals() {
		newGame(0);
		command(2, 0);
		assertEquals(5, ws.menuState);
		// UP picks city 11, and two FIREs reach state 9, which lists its idle generals; closing
		// the list leaves one general of city 0 busy.
		Emulator.keys(UP, FIRE, FIRE);
		assertEquals(9, ws.menuState);
		assertEquals(11, ws.targetCity);
		assertEquals(city(11).buckets[0].size(), ws.generalList.size());
		Emulator.key(FIRE);
		assertFalse(ws.inCommandMode);
		assertEquals(1, city(0).buckets[1].size());
	}

	@Test
	public void captivesArePersuadedOrExecuted() {
		newGame(0);
		city(0).buckets[3].addElement(new byte[] { 70, 0, 0 });
		city(0).buckets[3].addElement(new byte[] { 71, 0, 0 });
		command(2, 1);
		assertEquals(7, ws.menuState);
		Emulator.keys(FIRE, DOWN, FIRE); // the first prisoner, execute
		assertEquals(6, ws.menuState);
		assertArrayEquals(new int[] { 71 }, ids(city(0).buckets[3]));
		Emulator.keys(FIRE, RIGHT_SOFT);
		command(2, 1);
		Emulator.keys(FIRE, FIRE, FIRE); // persuade with the first idle general
		assertEquals(6, ws.menuState);
		// Persuasion depends on the random, so exactly one of two things must hold: the captive
		// list is empty, or message 35 is shown. ^ is false when both or neither happen.
		assertTrue(city(0).buckets[3].size() == 0 ^ ws.messageLines.toString().contains(WarScreen.messages[35]));
	}

	@Test
	public void restHandsOverToTheComputerAndTheMonthAdvances() {
		newGame(0);
		for (int c = 0; c < 3; c++) { // keep the computer from attacking the player
			while (city(c).buckets[0].size() > 4) {
				city(c).buckets[1].addElement(city(c).buckets[0].elementAt(0));
				city(c).buckets[0].removeElementAt(0);
			}
		}
		int gold = city(0).gold, dev = city(0).development;
		command(3, 0);
		Emulator.waitFor("the computer's turn", () -> ws.state == 5, 5000);
		// Waits up to 60 seconds for the computer turns to pass and for the player to have the map
		// again with no message up.
		Emulator.waitFor("the player's turn", () -> ws.state == 2 && ws.currentFaction == 0 && !ws.turnEnded && !ws.showingMessage, 60000);
		// After one round it is month 2. Each city earns half its development, so 300 gives 150,
		// and every busy general is idle again.
		assertEquals(2, ws.month);
		assertEquals(gold + dev / 2, city(0).gold);
		assertEquals(0, city(0).buckets[1].size());
	}

	@Test
	public void pauseMenuSavesAndOpensSettings() throws Exception {
		newGame(0);
		// LEFT_SOFT opens the pause menu, and its second entry saves with message 24. Opening
		// sanguo without create would throw if the save had made no store.
		Emulator.keys(LEFT_SOFT, DOWN, FIRE);
		assertEquals(WarScreen.messages[24], ws.messageLines.elementAt(0));
		RecordStore.openRecordStore("sanguo", false).closeRecordStore();
		Emulator.frames(25);
		// The next entry opens the settings layer of the menu screen. FIRE there returns to the
		// map with the pause menu still up, and the entry after that leaves for the title.
		Emulator.keys(DOWN, FIRE);
		assertSame(GameCanvas.current.menuScreen, GameCanvas.current.screen);
		assertEquals(1, GameCanvas.current.menuScreen.layer);
		Emulator.key(FIRE);
		assertSame("settings return to the map", ws, GameCanvas.current.screen);
		assertEquals("the pause menu is still up", 4, ws.state);
		Emulator.keys(DOWN, FIRE);
		assertSame(GameCanvas.current.menuScreen, GameCanvas.current.screen);
		assertTrue("continue is offered", GameAppBase.recordStoreOpen);
	}

	@Test
	public void continueRestoresTheSavedGame() {
		newGame(1);
		ws.month = 5;
		ws.year = 212;
		// A city changes hands in two places, its faction field and the factions' city lists, and
		// both are checked after the reload.
		WarScreen.factions[2].cities.removeElement(city(3));
		city(3).faction = 1;
		WarScreen.factions[1].cities.addElement(city(3));
		city(3).buckets[3].addElement(new byte[] { 5, 0, 0 });
		city(8).gold = 4321;
		ws.saveGame();
		ws.exitToTitle();
		Emulator.menuAt(1);
		Emulator.key(FIRE);
		Emulator.waitFor("the map", () -> ws.state == 2, 10000);
		assertEquals(1, ws.currentFaction);
		assertTrue(WarScreen.factions[1].playerControlled);
		assertEquals(5, ws.month);
		assertEquals(212, ws.year);
		assertEquals(1, city(3).faction);
		assertTrue(WarScreen.factions[1].cities.contains(city(3)));
		// Faction 1 holds 7 cities after taking city 3, so it held 6 before.
		assertEquals(7, WarScreen.factions[1].cities.size());
		assertArrayEquals(new int[] { 5 }, ids(city(3).buckets[3]));
		assertEquals(4321, city(8).gold);
		Emulator.key(RIGHT_SOFT);
		assertEquals("play goes on", 3, ws.state);
	}

	@Test
	public void theEndIsAnnouncedAndConfirmReturnsToTheTitle() {
		newGame(0);
		for (int c = 3; c < 13; c++) { // the player takes every city
			WarScreen.factions[city(c).faction].cities.removeElement(city(c));
			city(c).faction = 0;
			WarScreen.factions[0].cities.addElement(city(c));
		}
		command(3, 0);
		// Ending the turn reports faction 1 beaten first. FIRE brings faction 2's notice with
		// fightPending set, and FIRE on that one goes to the title.
		Emulator.waitFor("a defeat notice", () -> ws.showingMessage, 10000);
		assertEquals(1, WarScreen.factions[1].defeatShown);
		Emulator.key(FIRE);
		Emulator.waitFor("the victory notice", () -> ws.showingMessage && ws.fightPending, 10000);
		assertEquals(1, WarScreen.factions[2].defeatShown);
		Emulator.key(FIRE);
		assertSame(GameCanvas.current.menuScreen, GameCanvas.current.screen);
	}

	@Test
	public void losingTheLastCityEndsTheGame() {
		newGame(0);
		command(3, 0);
		for (int c = 0; c < 3; c++) { // the computer takes the player's cities during its turn
			WarScreen.factions[0].cities.removeElement(city(c));
			city(c).faction = 2;
			WarScreen.factions[2].cities.addElement(city(c));
		}
		Emulator.waitFor("the defeat notice", () -> ws.showingMessage && ws.cityLost, 60000);
		Emulator.key(FIRE);
		assertSame(GameCanvas.current.menuScreen, GameCanvas.current.screen);
	}

	@Test
	public void developmentGoldAndIncomeAreCapped() {
		newGame(0);
		city(0).development = 990;
		city(0).gold = 5000;
		// applyRecruit with 2000 takes 2000 gold but lifts development from 990 only to the 1000
		// cap.
		ws.applyRecruit((byte) 0, city(0), (short) 2000);
		assertEquals(1000, city(0).development);
		assertEquals(3000, city(0).gold);
		city(1).gold = 9990;
		ws.selectedFlags = new boolean[city(0).buckets[0].size()];
		// selectedFlags gets one false entry per idle general of city 0. Moving 100 gold takes all
		// 100 from city 0, but city 1 stops at the 10000 cap, so 90 are lost.
		ws.moveTroops((byte) 0, (byte) 1, (short) 100);
		assertEquals(10000, city(1).gold);
		assertEquals(2900, city(0).gold);
		city(0).development = 400;
		city(2).gold = 9900;
		// recoverCities adds half the development, 2900 + 400/2 = 3100, and city 2 stops at 10000.
		ws.recoverCities();
		assertEquals(3100, city(0).gold);
		assertEquals(10000, city(2).gold);
	}

	@Test
	public void recruitingIsCheaperWhenGoldRunsShort() {
		newGame(0);
		byte general = 3;
		// The full cost is (development + 500) / 500 * (stat + 40), with integer division first.
		// Development 300 and stat 60 give 1 * 100 = 100; with only 30 gold the cost is 15
		// instead.
		int cost = (city(0).development + 500) / 500 * (WarScreen.generalStats[general][0] + 40);
		city(0).gold = 5000;
		assertEquals(cost, ws.applyRecruitCost(general, city(0)));
		city(0).gold = 30;
		assertEquals(15, ws.applyRecruitCost(general, city(0)));
	}

	@Test
	public void aPersuaderWithoutIntelligenceNeverWinsACaptive() {
		newGame(0);
		city(0).buckets[3].addElement(new byte[] { 70, 0, 0 });
		byte[] persuader = (byte[]) city(0).buckets[0].firstElement();
		// This sets the persuader's first stat to 0 in the static table; tryCapture must then
		// return 2 on all 20 tries, and the captive stays.
		WarScreen.generalStats[persuader[0]][0] = 0;
		for (int i = 0; i < 20; i++)
			assertEquals(2, ws.tryCapture(persuader[0], (byte) 70, (byte) 0));
		assertEquals(1, city(0).buckets[3].size());
		assertEquals(3, WarScreen.generalStats[70][2]);
	}

	@Test
	public void computerFactionsSettleTheirBattlesOnTheMap() {
		newGame(0);
		city(3).buckets[0] = new Vector(); // an empty city always falls
		city(12).buckets[0].addElement(city(8).buckets[0].lastElement()); // the faction's leader, 67
		city(8).buckets[0].removeElement(city(8).buckets[0].lastElement());
		// The battle is settled on the map: the list empties with no battle screen, and city 3
		// goes to faction 1 in both places. Generals end busy or captive there, and 67 is among
		// the busy ones.
		Emulator.sendArmy(ws, 12, 3);
		Emulator.waitFor("the battle to be settled", () -> WarScreen.battles.size() == 0, 5000);
		assertSame("no battle screen", ws, GameCanvas.current.screen);
		assertEquals(1, city(3).faction);
		assertTrue(WarScreen.factions[1].cities.contains(city(3)));
		assertFalse(WarScreen.factions[2].cities.contains(city(3)));
		assertEquals(0, city(12).buckets[0].size());
		assertTrue(city(3).buckets[1].size() + city(3).buckets[3].size() > 0);
		assertTrue("the leader is not lost", java.util.Arrays.stream(ids(city(3).buckets[1])).anyMatch(id -> id == 67));
	}
}
