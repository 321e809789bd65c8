import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet GameAppBase in MicroEmulator, in this JVM and without a
 * display, loaded by the system class loader so that tests read the game's own state. Keys go
 * through the emulator's display, as a phone's keypad would send them.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	static synchronized void start() {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176", "208", "GameAppBase" });
		waitFor("the canvas", () -> GameCanvas.current != null && GameCanvas.current.screen != null, 20000);
	}

	/** Starts the MIDlet and waits until the intro has given way to the main menu. */
	static MainMenuScreen toMainMenu() {
		start();
		waitFor("the main menu", () -> GameCanvas.current.screen == GameCanvas.current.menuScreen
				&& GameCanvas.current.menuScreen.layer == 0 && MainMenuScreen.coverImage != null, 30000);
		return GameCanvas.current.menuScreen;
	}

	/**
	 * Leaves whatever an earlier test left open (a battle, a command, a notice) for the title,
	 * with the menu cursor on the given entry.
	 */
	static MainMenuScreen backToTitle(int entry) {
		start();
		if (GameCanvas.current.screen != GameCanvas.current.menuScreen) {
			WarScreen ws = GameCanvas.current.gameScreen;
			ws.inCommandMode = false;
			ws.showingMessage = false;
			ws.dialogOpen = false;
			ws.battleReported = false;
			ws.exitToTitle();
		}
		return menuAt(entry);
	}

	/** Moves the main menu's cursor to the given entry. */
	static MainMenuScreen menuAt(int entry) {
		MainMenuScreen menu = toMainMenu();
		for (int i = 0; i < 12 && menuIndex(menu) != entry; i++)
			key(DOWN);
		return menu;
	}

	static int menuIndex(MainMenuScreen menu) {
		try {
			java.lang.reflect.Field f = MainMenuScreen.class.getDeclaredField("menuIndex");
			f.setAccessible(true);
			return f.getByte(menu);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sends every idle general of one city against another, as a computer faction does. */
	static void sendArmy(WarScreen ws, int from, int to) {
		java.util.Vector army = WarScreen.cities[from].buckets[0];
		ws.selectedFlags = new boolean[army.size()];
		java.util.Arrays.fill(ws.selectedFlags, true);
		ws.generalList = new java.util.Vector();
		for (int i = 0; i < army.size(); i++)
			ws.generalList.addElement(army.elementAt(i));
		ws.sendArmy((byte) from, (byte) to, (short) 0, true);
	}

	/** Presses and releases one key, then lets the game run a few frames. */
	static void key(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(3);
	}

	static void keys(int... codes) {
		for (int c : codes)
			key(c);
	}

	static void frames(int n) {
		try {
			Thread.sleep(40L * n);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			frames(1);
		}
	}
}
