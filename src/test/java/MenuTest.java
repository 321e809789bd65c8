/*
 * Walks each main-menu entry through key events. Settings are toggled, stored in the GoGoGoOptions
 * record store and read back by a new MainMenuScreen. Help pages advance and wrap, and about loads
 * its logo and frees it again. Continue can be reached only once a sanguo record store exists. In
 * these asserts, layers 1, 4 and 5 are the settings, help and about screens.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	@Test
	public void settingsAreToggledSavedAppliedAndReadBack() throws Exception {
		MainMenuScreen menu = Emulator.menuAt(2);
		// The keys below switch both settings on, so music player 7 must change from not started
		// to started.
		assertNotEquals("no music while it is off", Player.STARTED, GameCanvas.players[7].getState());
		Emulator.key(Emulator.FIRE);
		assertEquals(1, menu.layer);
		Emulator.keys(Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT, Emulator.FIRE);
		assertEquals(0, menu.layer);
		assertTrue(Game.BATTLE_ANIM);
		assertTrue(GameCanvas.soundOn);
		assertEquals("music plays once it is on", Player.STARTED, GameCanvas.players[7].getState());
		RecordStore rs = RecordStore.openRecordStore("GoGoGoOptions", false);
		// Record 1 holds the two settings as booleans, and both are on after the toggles.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		assertTrue(in.readBoolean());
		assertTrue(in.readBoolean());
		rs.closeRecordStore();

		// cancel leaves the applied values as they were
		Emulator.keys(Emulator.FIRE, Emulator.UP, Emulator.LEFT, Emulator.RIGHT_SOFT);
		assertEquals(0, menu.layer);
		assertTrue(Game.BATTLE_ANIM);

		// the next start reads the saved values back
		Game.BATTLE_ANIM = false;
		GameCanvas.soundOn = false;
		// Both statics are reset just before this, so the asserts can only pass if the constructor
		// reads the stored record back.
		new MainMenuScreen();
		assertTrue(Game.BATTLE_ANIM);
		assertTrue(GameCanvas.soundOn);
	}

	@Test
	public void helpPagesWrapAndCancelReturns() throws Exception {
		MainMenuScreen menu = Emulator.menuAt(3);
		Emulator.key(Emulator.FIRE);
		assertEquals(4, menu.layer);
		// page is private, so it is read by reflection, and getByte needs it to be a byte field.
		java.lang.reflect.Field page = MainMenuScreen.class.getDeclaredField("page");
		page.setAccessible(true);
		// There are seven help lines per page: 21 lines give pages 0 to 2, so the loop sends two
		// FIREs and the next one wraps to 0.
		int pages = menu.help.length / 7;
		for (int i = 1; i < pages; i++) {
			Emulator.key(Emulator.FIRE);
			assertEquals(i, page.getByte(menu));
		}
		Emulator.key(Emulator.FIRE);
		assertEquals("wraps to the first page", 0, page.getByte(menu));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, menu.layer);
	}

	@Test
	public void aboutShowsTheLogoAndCancelReturns() {
		MainMenuScreen menu = Emulator.menuAt(4);
		Emulator.key(Emulator.FIRE);
		assertEquals(5, menu.layer);
		assertNotNull(menu.departLogo);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, menu.layer);
		assertNull(menu.departLogo);
	}

	@Test
	public void continueIsSkippedWithoutASaveAndChosenWithOne() throws Exception {
		MainMenuScreen menu = Emulator.menuAt(0);
		Emulator.key(Emulator.DOWN);
		assertEquals("no save: the cursor skips continue", 2, Emulator.menuIndex(menu));
		Emulator.key(Emulator.UP);
		assertEquals(0, Emulator.menuIndex(menu));

		// An empty sanguo store is enough, but checkRecordStore must run again before the menu
		// sees it. The store is then deleted and rechecked so later tests start without a save.
		RecordStore rs = RecordStore.openRecordStore("sanguo", true);
		rs.closeRecordStore();
		GameAppBase.checkRecordStore();
		Emulator.key(Emulator.DOWN);
		assertEquals(1, Emulator.menuIndex(menu));
		RecordStore.deleteRecordStore("sanguo");
		GameAppBase.checkRecordStore();
	}
}
