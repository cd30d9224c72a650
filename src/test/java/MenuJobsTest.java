/*
 * Tests start-up, the language choice, menu moves, the music switch, the help and about pages and
 * exit, by pressing keys through GameDriver and reading GameScreen's fields by reflection. Each
 * test starts its own MIDlet, and GameDriver's constructor stops any one still running. Most tests
 * begin with inMainMenu, which passes the splash and takes the first entry of the first start's
 * language menu. What must be stored is read back from the PM2-Options record store.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 1 to 6: the start, the language, the menus, the music switch, help and about, exit. */
public class MenuJobsTest
{
	/**
	 * Reads record 1 of PM2-Options in stored field order: two UTF strings, then a byte returned
	 * as text. The first string is checked as the language code and the byte as the music flag
	 * ("1" on, "0" off). The second string is read only to reach the byte.
	 */
	private static String[] options() throws Exception
	{
		final DataInputStream record = GameDriver.record("PM2-Options", 1);
		return new String[] {record.readUTF(), record.readUTF(), "" + record.readByte()};
	}

	@Test
	public void firstStartAsksTheLanguageAndLaterStartsGoToTheMainMenuWithMusic() throws Exception
	{
		// Deleting the file stores makes this run a first start, so the language menu (id 8) must
		// appear before the main menu.
		GameDriver game = GameDriver.withFileStores(true);
		game.waitMenu(8);
		// Loading must report all 7 of its 7 steps before the language menu shows.
		assertEquals(7, game.intOf("progressMax"));
		assertEquals(7, game.intOf("progress"));
		assertNull("no music before the first language choice", game.get("musicName"));
		game.press(GameDriver.FIRE);
		game.waitMenu(0);
		assertEquals("/title.mid", game.get("musicName"));

		// Restarting with the stores kept acts as a later start: the stored language skips menu 8
		// and the title music starts at once.
		game.stop();
		game = GameDriver.withFileStores(false);
		game.waitMenu(0);
		assertEquals("/title.mid", game.get("musicName"));
	}

	@Test
	public void languageChosenOnFirstStartIsStoredAndOptionsSwitchBack() throws Exception
	{
		final GameDriver game = GameDriver.started();
		game.waitMenu(8);
		// Elsewhere the right soft key goes back, but on this menu it must do nothing.
		game.press(GameDriver.SOFT_RIGHT);
		// A fixed pause is used because there is no state change to wait on; it gives the loop
		// time to act on the key.
		GameDriver.sleep(300);
		assertEquals("the first start's language menu has no way back", 8, game.intOf("menuId"));
		game.choose("Deutsch");
		game.waitMenu(0);
		assertEquals("Spielen", game.text(9));
		// The persisted code shows the choice was written to the store, not only applied to the
		// texts.
		assertEquals("de", options()[0]);

		// Labels are matched in German now. Choosing English from Options returns to the options
		// menu (6), not to the main menu.
		game.choose("Optionen");
		game.waitMenu(6);
		game.choose("Sprache");
		game.waitMenu(8);
		game.choose("English");
		game.waitMenu(6);
		assertEquals("Options", game.get("headerText"));
		assertEquals("Play", game.text(9));
		assertEquals("en", options()[0]);
	}

	@Test
	public void fontMetricsFollowTheLoadArguments() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		assertEquals("rows of 21 pixels below the 40-pixel logo", 7, game.intOf("visibleItems"));
		game.choose(game.text(10));
		game.waitMenu(6);
		assertEquals("a header of one 21-pixel glyph", 21, game.intOf("headerHeight"));
		// The font object is only reached by reflection; its advance and line height are checked
		// against the expected metrics.
		final Object small = game.get("smallFont");
		assertEquals(8, ((Number) GameDriver.field(small, "charAdvance")).intValue());
		assertEquals(15, ((Number) GameDriver.field(small, "lineHeight")).intValue());
	}

	@Test
	public void selectionWrapsAtBothEndsAndRightSoftKeyGoesBack() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		// The main menu holds items 0 to 4: Up from 0 wraps to 4, and Down from 4 wraps back to 0.
		game.press(GameDriver.UP);
		assertEquals(4, game.intOf("selectedItem"));
		game.press(GameDriver.DOWN);
		assertEquals(0, game.intOf("selectedItem"));

		// The options entry is item 1, so choose moves Down once; going back must keep that
		// selection.
		game.choose(game.text(10));
		game.waitMenu(6);
		game.back(0);
		assertEquals("the selection is kept", 1, game.intOf("selectedItem"));
	}

	@Test
	public void musicSwitchStopsAndStartsTheTitleMusicAndIsStored() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		game.choose(game.text(10));
		game.waitMenu(6);
		// The music entry sits at index 1 of the options menu. Choosing it swaps its label to
		// text(23), so the test polls the label rather than sleeping, then checks the player is
		// gone and the stored flag is "0".
		game.choose(game.text(22));
		game.waitFor(() -> game.text(23).equals(((String[]) game.get("menuLabels"))[1]));
		assertNull(game.get("musicName"));
		assertNull(game.get("musicPlayer"));
		assertEquals("0", options()[2]);

		// The selection stays on the same item, so Fire toggles the music back on and the stored
		// flag becomes "1".
		game.press(GameDriver.FIRE);
		game.waitFor(() -> game.text(22).equals(((String[]) game.get("menuLabels"))[1]));
		assertEquals("/title.mid", game.get("musicName"));
		assertEquals("1", options()[2]);
	}

	@Test
	public void helpPagesScrollAndAboutOpens() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		game.choose(game.text(16));
		game.waitMenu(9);
		// Each pair is {label text, expected body text} for one help page. Every page must be
		// longer than a screen so that scrolling can be checked.
		final int[][] pages = {{24, 43}, {25, 45}, {26, 44}};

		for (final int[] page : pages)
		{
			game.choose(game.text(page[0]));
			game.waitState(GameDriver.TEXT);
			assertEquals(game.text(page[1]), game.get("textBody"));
			assertTrue(game.intOf("textLineCount") > game.intOf("textLinesPerPage"));
			// Down must move the scroll line past 0, and Up must move it back below that value.
			game.press(GameDriver.DOWN);
			final int scrolled = game.intOf("textScrollLine");
			assertTrue(scrolled > 0);
			game.press(GameDriver.UP);
			assertTrue(game.intOf("textScrollLine") < scrolled);
			game.press(GameDriver.SOFT_RIGHT);
			game.waitMenu(9);
		}

		game.back(0);
		game.choose(game.text(11));
		game.waitState(GameDriver.TEXT);
		// The about body is three texts joined with nothing between them.
		assertEquals(game.text(46) + game.text(47) + game.text(48), game.get("textBody"));
		game.back(0);
	}

	@Test
	public void exitAsksAndNoStaysWhileYesEndsTheMidlet() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		game.choose(game.text(12));
		game.waitState(GameDriver.DIALOG);
		assertEquals(game.text(35), game.get("textBody"));
		// After No, the dialog returns to the main menu and exactly one thread is still in
		// GameScreen.run.
		game.back(0);
		assertEquals(1, GameDriver.gameLoops());

		game.choose(game.text(12));
		game.waitState(GameDriver.DIALOG);
		// Yes ends the MIDlet's own loop, so stop() is not needed. A later constructor's stop()
		// then finds no loop and does nothing.
		game.press(GameDriver.FIRE);
		game.waitFor(() -> GameDriver.gameLoops() == 0);
	}
}
