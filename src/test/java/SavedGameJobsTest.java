/*
 * Tests the in-game menu, saving and Continue, what outlasts a MIDlet restart with file stores,
 * and pause and resume. The helpers open the in-game overlay menu (id 2) with the left soft key,
 * and save and quit through its dialog back to the pack menu. The persistence tests restart with
 * withFileStores(false) and compare the restored level, tiles, cursor and options with what was
 * left behind.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Jobs 14 to 17: the in-game menu, Continue, what outlasts a restart, pause and resume. */
public class SavedGameJobsTest
{
	private static void newGame(final GameDriver game, final int pack)
	{
		game.newGame(pack);
		// Waiting for the start message to close makes sure later keys reach the level.
		game.waitLevel();
	}

	private static void openGameMenu(final GameDriver game)
	{
		// The soft key is pressed only once nothing moves. overlayOpen confirms the menu lies over
		// the level.
		game.settle();
		game.press(GameDriver.SOFT_LEFT);
		game.waitMenu(2);
		assertTrue(game.is("overlayOpen"));
	}

	private static void saveAndQuit(final GameDriver game)
	{
		openGameMenu(game);
		// text(19) saves and quits. Its dialog (text(36)) is confirmed with Fire and returns to
		// the pack menu.
		game.choose(game.text(19));
		game.waitState(GameDriver.DIALOG);
		assertEquals(game.text(36), game.get("textBody"));
		game.press(GameDriver.FIRE);
		game.waitMenu(1);
	}

	@Test
	public void gameMenuRestartsTheLevelOpensHelpAndSavesAndQuits() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		newGame(game, 0);
		game.push(2, 3, 1);
		openGameMenu(game);
		// A restart costs one of the 10 restarts, which leaves 9. The level reloads with the box
		// back at 2,3 and 0 moves.
		game.choose(game.text(17));
		game.waitFor(() -> game.intOf("restartsLeft") == 9 && game.is("messageShowing"));
		assertEquals(game.text(28) + 1 + game.text(29) + 9, game.get("textBody"));
		game.waitLevel();
		assertEquals("the box is back", 17, game.tile(2, 3));
		assertEquals(0, game.intOf("moveCount"));

		openGameMenu(game);
		game.choose(game.text(16));
		game.waitMenu(9);
		// Help from the in-game menu goes back to the overlay (2). A second right soft key closes
		// the overlay and returns to play.
		game.back(2);
		game.press(GameDriver.SOFT_RIGHT);
		game.waitState(GameDriver.GAME);
		assertFalse(game.is("overlayOpen"));

		saveAndQuit(game);
		// After saving, the pack menu offers Continue first, and the record's leading boolean is
		// true because the box layout was stored.
		assertEquals(game.text(13), ((String[]) game.get("menuLabels"))[0]);
		final DataInputStream record = GameDriver.record("PM2-Save", 1);
		assertTrue("the box layout is saved", record.readBoolean());
	}

	@Test
	public void giveUpWithNoRestartsLeftRanksTheFinishedLevels() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		newGame(game, 0);
		game.solve();
		game.press(GameDriver.FIRE);

		// After level 1, ten restarts on level 2 use all ten. The in-game menu's first item then
		// becomes Give up (text(18)), which openNameEntry's Fire chooses.
		for (int restarts = 10; restarts > 0; restarts--)
		{
			game.waitLevelStart();
			openGameMenu(game);
			game.choose(game.text(17));
		}

		game.waitLevelStart();
		openGameMenu(game);
		assertEquals(game.text(18), ((String[]) game.get("menuLabels"))[0]);
		game.openNameEntry();
		game.confirmName();
		// Only level 1 was finished, so the rank shows level 01 and total 4.
		assertTrue(((String) game.get("textBody")).contains("01. PLAYER#[" + game.text(50) + "01#" + game.text(51) + "4]"));
		game.back(1);
		assertEquals("no Continue after giving up", game.text(14), ((String[]) game.get("menuLabels"))[0]);

		// A new game is started, saved and continued. Its bankedScore of 0 shows nothing was
		// carried over from the game given up.
		game.choose(game.text(14));
		game.waitLevelStart();
		saveAndQuit(game);
		game.choose(game.text(13));
		game.waitLevelStart();
		assertEquals("a new game carries no score of the one given up", 0, game.intOf("bankedScore"));
	}

	@Test
	public void continueRestoresTheSavedLevelOrStartsTheNextAfterASolvedOne() throws Exception
	{
		GameDriver game = GameDriver.withFileStores(true);
		game.waitMenu(8);
		game.press(GameDriver.FIRE);
		game.waitMenu(0);
		newGame(game, 0);
		game.push(2, 3, 1);
		game.settle();
		// The cursor cell is taken after settling so it can be compared exactly once Continue
		// restores it.
		final int col = game.intOf("playerCol");
		final int row = game.intOf("playerRow");
		saveAndQuit(game);

		game.choose(game.text(13));
		game.waitLevelStart();
		assertEquals(1, game.intOf("currentLevel"));
		assertEquals(17, game.tile(3, 3));
		assertEquals(0, game.tile(2, 3));
		assertEquals(col, game.intOf("playerCol"));
		assertEquals(row, game.intOf("playerRow"));
		assertEquals(10, game.intOf("restartsLeft"));

		// Finishing level 1 from the restored state and pressing Fire starts level 2, which saves
		// progress before the stop.
		game.push(3, 3, 1);
		game.push(7, 4, -1);
		game.push(6, 5, -1);
		game.waitSolved();
		game.press(GameDriver.FIRE);
		game.waitLevelStart();
		game.stop();

		// After the restart, Continue resumes at level 2 with its starting layout (tiles 18 at 2,3
		// and 4,3) and 10 restarts.
		game = GameDriver.withFileStores(false);
		game.waitMenu(0);
		game.openPack(0);
		game.choose(game.text(13));
		game.waitLevelStart();
		assertEquals(2, game.intOf("currentLevel"));
		assertEquals(10, game.intOf("restartsLeft"));
		assertEquals(18, game.tile(2, 3));
		assertEquals(18, game.tile(4, 3));
	}

	@Test
	public void languageMusicSavedGameAndHighScoresOutlastARestart() throws Exception
	{
		GameDriver game = GameDriver.withFileStores(true);
		game.waitMenu(8);
		game.choose("Deutsch");
		game.waitMenu(0);
		game.choose(game.text(10));
		game.waitMenu(6);
		// The music entry toggles music off. The wait polls musicOn because the toggle is acted on
		// by the game loop.
		game.choose(game.text(22));
		game.waitFor(() -> game.intOf("musicOn") == 0);
		game.back(0);

		newGame(game, 0);
		game.clearPack01();
		game.openNameEntry();
		game.confirmName();
		// Backs out pack menu, then pack list, then main menu, to start a game in Towers (pack 1).
		game.back(1);
		game.back(7);
		game.back(0);
		newGame(game, 1);
		game.push(5, 4, -1);
		saveAndQuit(game);
		game.stop();

		// After the restart, the language, music off, pack 0's table and Towers' saved box (moved
		// from 5,4 to 4,4, tile 24) must all be restored.
		final GameDriver again = GameDriver.withFileStores(false);
		again.waitMenu(0);
		assertEquals("Spielen", again.text(9));
		assertEquals(0, again.intOf("musicOn"));
		assertNull(again.get("musicName"));
		again.openPack(0);
		again.choose(again.text(15));
		again.waitState(GameDriver.TEXT);
		assertTrue(((String) again.get("textBody")).contains("01. PLAYER#[" + again.text(50) + "06#" + again.text(51) + "11]"));
		again.back(1);
		again.back(7);
		again.choose("Towers");
		again.waitMenu(1);
		again.choose(again.text(13));
		again.waitLevelStart();
		assertEquals(24, again.tile(4, 4));
		assertEquals(0, again.tile(5, 4));
	}

	@Test
	public void hiddenLoopIdlesAndResumeClearsHeldKeysWithoutASecondLoop() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		newGame(game, 0);
		// A press with no release holds Right, so the cursor keeps stepping until it passes column
		// 4.
		game.display().keyPressed(GameDriver.RIGHT);
		game.waitFor(() -> game.intOf("playerCol") > 4);
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		// Pausing and showing another Displayable hides the canvas, as the host does on an
		// incoming interruption.
		Display.getDisplay(game.midlet).setCurrent(new Form(""));
		game.waitFor(() -> !game.is("visible"));
		final int blink = game.intOf("blinkTimer");
		final int offset = game.intOf("moveOffsetX");
		// For 500 ms the blink timer and box offset must not change, and keyRight stays set
		// because no release was sent.
		GameDriver.sleep(500);
		assertEquals("the hidden loop does not update", blink, game.intOf("blinkTimer"));
		assertEquals(offset, game.intOf("moveOffsetX"));
		assertTrue(game.is("keyRight"));

		// Resuming must show the canvas again, clear the held key and leave exactly one loop
		// thread.
		MIDletBridge.getMIDletAccess(game.midlet).startApp();
		game.waitFor(() -> game.is("visible"));
		assertFalse("held keys are cleared", game.is("keyRight"));
		assertEquals(1, GameDriver.gameLoops());
	}
}
