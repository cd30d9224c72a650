/*
 * Tests the pack list, playing and solving pack01's levels, clearing the pack, name entry and the
 * per-pack high score tables. Play goes through moveTo and push on cells of the padded level.
 * Results are checked through levelTiles codes (17 where a box lies, 0 for an empty cell) and
 * counters such as moveCount. After a solved level, the test reads the PM2-Save record to check
 * that progress was written when the next level started.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 7 to 13: the packs, a level played, solved and cleared, name entry and high scores. */
public class PackJobsTest
{
	/**
	 * Pack 0 is First Steps in the pack list. This returns as soon as level 1's start message
	 * shows, before the message closes.
	 */
	private static GameDriver newGameInPack01() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		game.newGame(0);
		return game;
	}

	@Test
	public void packListShowsTheThreeTitlesAndOpensThePackMenuUnderItsTitle() throws Exception
	{
		final GameDriver game = GameDriver.inMainMenu();
		game.choose(game.text(9));
		game.waitMenu(7);
		final String[] labels = (String[]) game.get("menuLabels");
		// Only the first three labels are compared, matching itemCount.
		assertEquals(3, game.intOf("itemCount"));
		assertArrayEquals(new String[] {"First Steps", "Towers", "Deep Caves"}, new String[] {labels[0], labels[1], labels[2]});
		game.choose("Towers");
		game.waitMenu(1);
		assertEquals("Towers", game.get("headerText"));
		// With no progress in the pack, item 0 is New game (text(14)). Continue (text(13)) first
		// appears only after a save.
		assertEquals("no Continue before a level was reached", game.text(14), ((String[]) game.get("menuLabels"))[0]);
	}

	@Test
	public void newGameLoadsLevelOneAndItsStartMessageClosesByItself() throws Exception
	{
		final GameDriver game = newGameInPack01();
		assertEquals(1, game.intOf("currentLevel"));
		assertTrue(game.is("messageShowing"));
		// The start message is text(28) + level + text(29) + restarts left, here level 1 with 10
		// restarts.
		assertEquals(game.text(28) + 1 + game.text(29) + 10, game.get("textBody"));
		// No key is pressed, so waitLevel can only return once the message has closed by itself.
		game.waitLevel();
		assertEquals(2, game.intOf("boxCount"));
	}

	@Test
	public void cursorStaysInBoundsAndBoxesArePushedFallAndVanish() throws Exception
	{
		final GameDriver game = newGameInPack01();
		game.waitLevel();
		// Column 1 is the leftmost cell the cursor can reach, so Left there must leave it at
		// column 1 with the view at 0.
		game.moveTo(1, 3);
		game.press(GameDriver.LEFT);
		game.settle();
		assertEquals("the cursor stops at the level's left bound", 1, game.intOf("playerCol"));
		assertEquals(0, game.intOf("viewX"));
		// At column 7 the view has scrolled to its largest origin.
		game.moveTo(7, 3);
		assertEquals("the view follows the cursor", game.intOf("maxViewX"), game.intOf("viewX"));
		assertTrue(game.intOf("viewX") > 0);

		game.moveTo(2, 3);
		// Fire grabs the box under the cursor. Right pushes it from 2,3 to 3,3 for one move, and
		// Up then lets go.
		game.press(GameDriver.FIRE);
		assertTrue(game.is("isPushing"));
		game.press(GameDriver.RIGHT);
		game.settle();
		assertEquals(17, game.tile(3, 3));
		assertEquals(1, game.intOf("moveCount"));
		game.press(GameDriver.UP);
		assertFalse("up lets go", game.is("isPushing"));
		game.moveTo(3, 3);
		// The second push takes the box to 4,3, where nothing is below it, so it ends at 4,5 and
		// leaves 4,3 empty.
		game.press(GameDriver.FIRE);
		game.press(GameDriver.RIGHT);
		game.settle();
		assertEquals("a box with nothing below falls", 17, game.tile(4, 5));
		assertEquals(0, game.tile(4, 3));
		assertEquals(2, game.intOf("moveCount"));
		game.press(GameDriver.FIRE);
		assertFalse("fire lets go", game.is("isPushing"));

		// These two pushes finish PACK01's first level: the boxes at 4,5 and 5,5 vanish to tile 0,
		// for 4 moves in all.
		game.push(7, 4, -1);
		game.push(6, 5, -1);
		assertEquals(0, game.tile(4, 5));
		assertEquals(0, game.tile(5, 5));
		assertEquals(4, game.intOf("moveCount"));
	}

	@Test
	public void hintRedrawsEachBoxOverTheBackgroundOfItsOwnCell() throws Exception
	{
		final GameDriver game = newGameInPack01();
		game.waitLevel();
		// The push and the move to column 7 scroll the view so its origin cell lands in
		// ring-buffer slot 3. Slot and level cell then differ, which the pixel check below depends
		// on.
		game.push(2, 3, 1);
		game.moveTo(7, 3);
		game.waitFor(() -> game.intOf("viewX") == game.intOf("maxViewX"));
		assertEquals("the view origin cell is not slot 0 of the ring buffer", 3, game.intOf("viewTileX") % game.intOf("bufferCols"));

		// backgrounds 0 to 3 in four colours, boxes see-through
		final int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
		// Builds a 128 x 32 strip of four 32-pixel backgrounds. Pixel n lies in column n % 128,
		// and its colour index is that column / 32; for example n = 70 gives index 2, blue.
		final int[] back = new int[128 * 32];

		for (int n = 0; n < back.length; n++)
		{
			back[n] = 0xFF000000 | colours[n % 128 / 32];
		}

		game.set("levelBackImage", Image.createRGBImage(back, 128, 32, false));
		// The tile and vanish images are all-zero with alpha, so a redrawn box is fully
		// see-through and only its background shows.
		game.set("tilesImage", Image.createRGBImage(new int[192 * 192], 192, 192, true));
		game.set("vanishImage", Image.createRGBImage(new int[320 * 192], 320, 192, true));
		// A hint on tile 17 with no delay starts at once. It has finished when hintTile returns to
		// -1.
		game.set("hintTile", 17);
		game.set("hintDelay", 0);
		game.waitFor(() -> game.intOf("hintTile") == -1);

		// the box at cell 3,3 lies in slot 3,3 over background 2
		final int[] pixel = new int[1];
		((Image) game.get("bufferImage")).getRGB(pixel, 0, 1, 3 * 32 + 16, 3 * 32 + 16, 1, 1);
		// Samples the centre of slot 3,3 (x = y = 3 * 32 + 16 = 112) and compares it, without
		// alpha, to the colour of that cell's own mapTiles background.
		assertEquals(colours[((byte[][]) game.get("mapTiles"))[3][3]], pixel[0] & 0xFFFFFF);
	}

	@Test
	public void solvedLevelShowsMovesAndTotalAndFireStartsTheNextSavingProgress() throws Exception
	{
		final GameDriver game = newGameInPack01();
		game.solve();
		// The solved message is text(30) + level 1 + text(31) + 4 moves + text(32) + total 4.
		assertEquals(game.text(30) + 1 + game.text(31) + 4 + game.text(32) + 4, game.get("textBody"));
		game.press(GameDriver.FIRE);
		game.waitLevelStart();
		assertEquals(2, game.intOf("currentLevel"));
		// Record fields are read in stored order: false (no box layout saved), next level 2, a
		// short 4 matching the total, and 10 restarts.
		final DataInputStream record = GameDriver.record("PM2-Save", 1);
		assertFalse(record.readBoolean());
		assertEquals(2, record.readByte());
		assertEquals(4, record.readShort());
		assertEquals(10, record.readByte());

		// Solves levels 2 to 5. After the fifth, restartsLeft rises from 10 to 11, which level 6's
		// start message also shows.
		for (int level = 2; level <= 5; level++)
		{
			game.solve();
			game.press(GameDriver.FIRE);
			game.waitStartMessage();
		}

		assertEquals(6, game.intOf("currentLevel"));
		assertEquals("a restart is granted after the fifth level", 11, game.intOf("restartsLeft"));
		assertEquals(game.text(28) + 6 + game.text(29) + 11, game.get("textBody"));
	}

	@Test
	public void clearedPackWavesPlaysItsTuneAndLeadsToNameEntryThenTheTable() throws Exception
	{
		final GameDriver game = newGameInPack01();
		// Solves all six levels until the timed cleared screen, which plays its own tune.
		game.clearPack01();
		assertEquals("/cleared.mid", game.get("musicName"));
		final int phase = game.intOf("wavePhase");
		// A change in wavePhase shows the cleared screen is animating.
		game.waitFor(() -> game.intOf("wavePhase") != phase);
		game.openNameEntry();
		assertEquals(game.text(52), game.get("inputPrompt"));
		game.confirmName();
		// The new first entry shows level 06 and total 11, the sum of PACK01's steps: 4 + 1 + 2 +
		// 1 + 2 + 1.
		assertTrue(((String) game.get("textBody")).startsWith(game.text(49) + "##01. PLAYER#[" + game.text(50) + "06#" + game.text(51) + "11]"));
		game.back(1);
	}

	@Test
	public void nameEntryTypesDeletesAndRefusesABlankName() throws Exception
	{
		final GameDriver game = newGameInPack01();
		game.clearPack01();
		game.openNameEntry();
		// Row 4 of the character grid is the delete row.
		game.press(GameDriver.UP);
		assertEquals("up from the first row wraps to the delete row", 4, game.intOf("charRow"));

		// Six deletes turn the six-letter default name into blanks. Confirming a blank name brings
		// up a refusal dialog (text(37)), and Fire reopens the entry.
		for (int n = 0; n < 6; n++)
		{
			game.press(GameDriver.FIRE);
		}

		assertEquals("      ", new String((char[]) game.get("inputChars")));
		game.press(GameDriver.SOFT_RIGHT);
		game.waitState(GameDriver.DIALOG);
		assertEquals(game.text(37), game.get("textBody"));
		game.openNameEntry();

		// Down moves to the first letter row. Fire types A, then Right and Fire type B.
		game.press(GameDriver.DOWN);
		game.press(GameDriver.FIRE);
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		assertEquals("AB    ", new String((char[]) game.get("inputChars")));
		// Two Lefts walk from A onto the delete row, where Fire removes the last letter. Right
		// then walks back to A.
		game.press(GameDriver.LEFT);
		game.press(GameDriver.LEFT);
		assertEquals("left walks from the first letter to the delete row", 4, game.intOf("charRow"));
		game.press(GameDriver.FIRE);
		assertEquals("A     ", new String((char[]) game.get("inputChars")));
		game.press(GameDriver.RIGHT);
		game.press(GameDriver.FIRE);
		assertEquals("right walks from the delete row to the first letter", "AA    ", new String((char[]) game.get("inputChars")));
		game.confirmName();
		assertTrue(((String) game.get("textBody")).contains("##01. AA#["));
	}

	@Test
	public void quittingDuringNameEntryKeepsTheDefaultNameAndTheOptions() throws Exception
	{
		final GameDriver game = GameDriver.started();
		game.waitMenu(8);
		// German is chosen so that a reset of the options would show up as a changed language
		// code.
		game.choose("Deutsch");
		game.waitMenu(0);
		game.newGame(0);
		game.clearPack01();
		game.openNameEntry();
		// The MIDlet is destroyed while name entry is open. The stopped screen's fields can still
		// be read afterwards.
		game.stop();
		assertEquals("no write error resets the options", "de", game.get("languageCode"));
		assertEquals("PLAYER", game.get("playerName"));
		assertEquals("PLAYER", ((String[]) game.get("rankNames"))[0]);
	}

	@Test
	public void highScoresHaveTenPlacesWithTheNewEntryAndEachPackItsOwn() throws Exception
	{
		final GameDriver game = newGameInPack01();
		game.clearPack01();
		game.openNameEntry();
		game.confirmName();
		// Back from the table returns to the pack menu (1).
		game.back(1);

		game.choose(game.text(15));
		game.waitState(GameDriver.TEXT);
		final String table = (String) game.get("textBody");
		assertTrue(table.contains("01. PLAYER#[" + game.text(50) + "06#" + game.text(51) + "11]"));
		// The old first place (level 01, total 30) moves to second. The tenth place now holds
		// total 38, and the old tenth with 39 is gone.
		assertTrue("the old first place moved down", table.contains("02. PLAYER#[" + game.text(50) + "01#" + game.text(51) + "30]"));
		assertTrue(table.contains("10. PLAYER#[" + game.text(50) + "01#" + game.text(51) + "38"));
		assertFalse("the tenth place fell off", table.contains("39"));
		game.back(1);

		// Back from the pack menu returns to the pack list (7). The Towers table must still show
		// its own first place.
		game.back(7);
		game.choose("Towers");
		game.waitMenu(1);
		game.choose(game.text(15));
		game.waitState(GameDriver.TEXT);
		assertTrue(((String) game.get("textBody")).contains("01. PLAYER#[" + game.text(50) + "01#" + game.text(51) + "30]"));
	}
}
