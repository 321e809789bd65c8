/*
 * Runs the intro through to the main menu and checks that the battle and its panel font are
 * loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void introRunsToTheMainMenuWithTheBattleLoaded() {
		MainMenuScreen menu = Emulator.toMainMenu();
		assertEquals(0, menu.layer);
		assertNotNull("Game.initialize ran", MainMenuScreen.battle);
		assertNotNull(MainMenuScreen.battle.panelFont);
	}
}
