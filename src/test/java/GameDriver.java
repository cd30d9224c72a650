import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and drives it by key codes, reading the
 * game's own fields to wait on its state.
 */
public class GameDriver
{
	/**
	 * Raw key codes handed to the display's keyPressed; the soft and arrow keys use negative
	 * codes.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int MENU = 1, TEXT = 2, GAME = 3, TIMED = 4, DIALOG = 5, EDITBOX = 7;

	/**
	 * The one driver whose MIDlet runs; a new driver stops it first, so only one game loop runs at
	 * a time.
	 */
	private static GameDriver running;
	final MIDlet midlet;
	final Object screen;

	/** Starts the MIDlet; the extra arguments go to the host (such as "--rms", "file"). */
	GameDriver(final String... hostArguments) throws Exception
	{
		if (running != null)
		{
			running.stop();
		}

		// The MIDlet's name goes last, after the host options.
		final String[] arguments = new String[hostArguments.length + 1];
		System.arraycopy(hostArguments, 0, arguments, 0, hostArguments.length);
		arguments[hostArguments.length] = "PuzzleMania2";
		Headless.main(arguments);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Read once; every later field read and write goes to this object.
		screen = field(midlet, "gameScreen");
		running = this;
	}

	/** Ends the MIDlet as the host does and waits until its game loop has ended. */
	void stop() throws Exception
	{
		// Cleared before the wait, so a wait that times out leaves no driver to be stopped again.
		running = null;

		// A MIDlet that already quit, as after the exit dialog's Yes, is not destroyed a second
		// time.
		if (gameLoops() > 0)
		{
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			// The host's destroy also ends its event thread, so a loop that waits on a repaint just
			// then would wait for ever; it is woken to see the quit.
			waitFor(() -> {
				Thread.getAllStackTraces().forEach((thread, stack) -> {
					if (Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("serviceRepaints")))
					{
						thread.interrupt();
					}
				});
				return gameLoops() == 0;
			});
		}
	}

	/** Counts the threads running the game loop. */
	static int gameLoops()
	{
		int count = 0;

		// Frames of GameScreen.run are counted on every thread, so a second loop started by a
		// resume shows as 2.
		for (final StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (final StackTraceElement frame : stack)
			{
				if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run"))
				{
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Starts with the host's file record stores, which the window host keeps under the user's
	 * home; fresh empties them first.
	 */
	static GameDriver withFileStores(final boolean fresh) throws Exception
	{
		if (fresh)
		{
			// Removes the records of earlier runs so the game sees a first start.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}

		final GameDriver game = new GameDriver("--rms", "file");
		game.passSplash();
		return game;
	}

	private static void delete(final File file)
	{
		final File[] children = file.listFiles();

		// listFiles gives null for a plain file or a missing folder, which ends the recursion.
		for (int n = 0; children != null && n < children.length; n++)
		{
			delete(children[n]);
		}

		// Children go first because File.delete fails on a folder that is not empty; a failed
		// delete is ignored.
		file.delete();
	}

	/** Opens a record of the running MIDlet's store for reading. */
	static DataInputStream record(final String store, final int id) throws Exception
	{
		// With false, a store that does not exist throws instead of being created.
		final RecordStore records = RecordStore.openRecordStore(store, false);

		try
		{
			// getRecord returns a copy, so the stream stays readable after the store is closed.
			return new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
		}
		finally
		{
			records.closeRecordStore();
		}
	}

	/** Starts with empty record stores and goes through the splash and the loading. */
	static GameDriver started() throws Exception
	{
		final GameDriver game = new GameDriver();
		game.passSplash();
		return game;
	}

	/** Starts, passes the splash and picks English on the first start's language menu. */
	static GameDriver inMainMenu() throws Exception
	{
		final GameDriver game = started();
		game.waitMenu(8);
		game.press(FIRE);
		game.waitMenu(0);
		return game;
	}

	void passSplash()
	{
		// Fire is pressed only once the splash is on screen and its slide has ended.
		waitFor(() -> intOf("gameState") == 8 && intOf("transitionMode") == 0);
		assertNotNull("the splash shows the brand image", get("brandImage"));
		press(FIRE);
		waitFor(() -> intOf("gameState") == MENU);
	}

	static Object field(final Object target, final String name)
	{
		try
		{
			// Only fields declared in the object's own class are found, not inherited ones.
			final Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (final ReflectiveOperationException e)
		{
			// A wrong field name fails the test as an assertion, not as a checked exception.
			throw new AssertionError(e);
		}
	}

	Object get(final String name)
	{
		return field(screen, name);
	}

	void set(final String name, final Object value)
	{
		try
		{
			final Field field = screen.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(screen, value);
		}
		catch (final ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	int intOf(final String name)
	{
		// Read through Number, so byte, short and int fields all work.
		return ((Number) get(name)).intValue();
	}

	boolean is(final String name)
	{
		return (Boolean) get(name);
	}

	String text(final int index)
	{
		return ((String[]) get("texts"))[index];
	}

	void waitFor(final BooleanSupplier condition)
	{
		// Polls every 20 ms and fails after 20 s, so a game stuck in one state fails the test
		// instead of hanging it.
		final long end = System.currentTimeMillis() + 20000;

		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting on the game", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Waits until the menu with this id is on screen and its slide has ended. */
	void waitMenu(final int menuId)
	{
		waitFor(() -> intOf("gameState") == MENU && intOf("menuId") == menuId && intOf("transitionMode") == 0);
	}

	void waitState(final int state)
	{
		waitFor(() -> intOf("gameState") == state && intOf("transitionMode") == 0);
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Holds the key for 150 ms, about two passes of the game loop, as a short press does. */
	void press(final int code)
	{
		display().keyPressed(code);
		sleep(150);
		display().keyReleased(code);
		// The pause after release lets the loop see the release before the next press.
		sleep(40);
	}

	/** Moves the menu selection to the item with this label and chooses it with Fire. */
	void choose(final String label)
	{
		final String[] labels = (String[]) get("menuLabels");
		int steps = 0;

		// Steps down only and relies on the selection wrapping; 15 presses bound a label that is
		// not in the menu.
		while (!label.equals(labels[intOf("selectedItem")]))
		{
			assertTrue("no menu item " + label, steps++ < 15);
			press(DOWN);
		}

		press(FIRE);
	}

	/** Waits until a level is on screen with its start message closed. */
	void waitLevel()
	{
		waitFor(() -> intOf("gameState") == GAME && !is("messageShowing") && intOf("transitionMode") == 0);
	}

	/** Waits until the cursor and every box have come to rest. */
	void settle()
	{
		waitFor(() -> intOf("moveOffsetX") == 0 && intOf("moveOffsetY") == 0 && intOf("animCount") == 0);
	}

	/** Steps the cursor cell by cell to the given cell of the padded level. */
	void moveTo(final int col, final int row)
	{
		while (intOf("playerCol") != col || intOf("playerRow") != row)
		{
			// Settles before each step so the position is read only at rest; columns are walked
			// first, then rows.
			settle();
			final int dx = col - intOf("playerCol");
			press(dx < 0 ? LEFT : dx > 0 ? RIGHT : row < intOf("playerRow") ? UP : DOWN);
		}

		settle();
	}

	/** Grabs the box at the cell, pushes it by the given steps (negative: left) and lets go. */
	void push(final int col, final int row, final int steps)
	{
		moveTo(col, row);
		press(FIRE);
		// Fire grabs only when the cursor is on a box.
		assertTrue(is("isPushing"));

		for (int n = 0; n < Math.abs(steps); n++)
		{
			settle();
			press(steps < 0 ? LEFT : RIGHT);
		}

		settle();

		// The pushes may already have ended the grab; Up, which lets go, is pressed only while it
		// still holds.
		if (is("isPushing"))
		{
			press(UP);
		}
	}

	/**
	 * Pushes that solve the levels of pack01, as cells of the padded 176 x 220 level and steps:
	 * {col, row, steps}; 11 moves in all.
	 */
	static final int[][][] PACK01 = {
		{{2, 3, 2}, {7, 4, -1}, {6, 5, -1}},
		{{4, 3, -1}},
		{{1, 3, 1}, {4, 3, -1}},
		{{3, 3, -1}},
		{{3, 3, -1}, {6, 3, -1}},
		{{3, 3, -1}}
	};

	/** From the main menu, opens the pack list and the pack menu of the given pack (0 to 2). */
	void openPack(final int pack)
	{
		choose(text(9));
		waitMenu(7);
		choose(((String[]) get("menuLabels"))[pack]);
		waitMenu(1);
	}

	/** From the main menu, starts a new game in the given pack and waits for its first level. */
	void newGame(final int pack)
	{
		openPack(pack);
		choose(text(14));
		waitStartMessage();
	}

	/**
	 * Waits for a level's start message, as after New game, Continue, Fire on a solved level or a
	 * restart: until it shows, the level may still be loading.
	 */
	void waitStartMessage()
	{
		waitFor(this::startMessageShowing);
	}

	boolean startMessageShowing()
	{
		return intOf("gameState") == GAME && is("messageShowing") && intOf("messageAction") == -1;
	}

	/** Waits for a level's start message and then for the level with the message closed. */
	void waitLevelStart()
	{
		waitStartMessage();
		waitLevel();
	}

	/** Solves the level of pack01 on screen and waits for the solved message. */
	void solve()
	{
		waitLevel();

		// currentLevel counts from 1. For example, {2, 3, 2} grabs the box at column 2, row 3 and
		// pushes it two cells right.
		for (final int[] push : PACK01[intOf("currentLevel") - 1])
		{
			push(push[0], push[1], push[2]);
		}

		waitSolved();
	}

	void waitSolved()
	{
		waitFor(() -> is("messageShowing") && intOf("messageAction") == 0 && intOf("transitionMode") == 0);
	}

	/** Solves the levels of pack01 from the one on screen up to the cleared screen. */
	void clearPack01()
	{
		while (intOf("gameState") != TIMED)
		{
			solve();
			press(FIRE);
			// Waits on either, since the last level leads to the cleared screen instead of a start
			// message.
			waitFor(() -> intOf("gameState") == TIMED || startMessageShowing());
		}

		waitState(TIMED);
	}

	/** Presses Fire and waits for the name entry, as after a cleared pack or a ranking give up. */
	void openNameEntry()
	{
		press(FIRE);
		waitFor(() -> intOf("gameState") == EDITBOX);
	}

	/** Confirms the name and waits for the high score table. */
	void confirmName()
	{
		press(SOFT_RIGHT);
		waitState(TEXT);
	}

	/** Goes back with the right soft key to the menu with this id. */
	void back(final int menuId)
	{
		press(SOFT_RIGHT);
		waitMenu(menuId);
	}

	int tile(final int col, final int row)
	{
		// Indexed by row first, then column.
		return ((byte[][]) get("levelTiles"))[row][col];
	}

	static void sleep(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (final InterruptedException e)
		{
			// An interrupt during a test's sleep fails the test.
			throw new AssertionError(e);
		}
	}
}
