/*
 * Exits from the main menu with UP then FIRE and checks that the MIDlet and its canvas loop both
 * shut down.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEndsTheMidletAndItsLoop() {
		MainMenuScreen menu = Emulator.toMainMenu();
		// Kept here because GameCanvas.current turns null once the MIDlet ends.
		GameCanvas canvas = GameCanvas.current;
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the MIDlet to end", () -> GameCanvas.current == null, 5000);
		assertNull(GameAppBase.instance);
		assertNull(canvas.thread);
		assertTrue(canvas.exiting);
	}
}
