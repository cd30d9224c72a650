/*
 * Runs a falling-box matching puzzle on a full-screen canvas. One game thread in run() calls
 * update() on a fixed timer and repaints, while paint() and the update helpers both dispatch on
 * gameState: logo, intro loading, menus, scrolling text, play, level-cleared screen, modal dialog,
 * progress bar and name editor. The key callbacks only set and clear held-key flags, which the
 * update code reads and consumes. Play keeps the level as a tile grid plus one bit mask of
 * occupied cells per column, moves pushed and falling boxes through a small animation table,
 * removes boxes that touch one of their kind, and scrolls a ring-buffered tile image that menus
 * also reuse as a cached backdrop. Menus, text pages, dialogs and messages share one
 * slide-in/slide-out timer and one text layout, a stack of menu positions lets screens return to
 * where they were opened, and two record stores keep the options and each pack's progress, ranking
 * and optional box layout.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * 1 plays music and 0 keeps it off. It is stored as a byte in the options record and flipped
	 * by menu actions 61 and 62.
	 */
	public byte musicOn = 1;
	
	/**
	 * Resource name of the looping tune now playing, or null. playMusic uses it to skip restarting
	 * the same loop; one-shot tunes never set it.
	 */
	public String musicName = null;
	private Player musicPlayer = null;
	private PuzzleMania2 midlet;
	private int screenWidth, screenHeight;
	/**
	 * Screen height minus the soft-key strip at the bottom (2 + 15 + 2 pixels), so a 208-pixel
	 * screen leaves 189 pixels for menus, text and dialogs.
	 */
	private int playAreaHeight;
	/**
	 * Start value of transitionTimer. easeTable has one entry more (indices 0 to 18), so both
	 * lookups in transitionOffset stay in range.
	 */
	private final static int NUM_TRANSITION_FRAMES = 18;
	/**
	 * Target length of one run() loop pass in milliseconds, and the idle sleep of editText. run()
	 * calls update() twice per pass, so counts given in updates elapse at about two per 62 ms.
	 */
	private final static int TIMER_INTERVAL = 62;
	/**
	 * Length of waveTable; wavePhase wraps at this value.
	 */
	private final static int NUM_WAVE_FRAMES = 36;
	private final static int SCROLL_BAR_WIDTH = 6;

	/**
	 * Values of gameState. paint() and update() switch on them, while setProgress, showDialog and
	 * editText set one only for a while and then put the old value back.
	 */
	private final static byte STATE_INTRO = 0;
	private final static byte STATE_MENU = 1;
	private final static byte STATE_TEXT = 2;
	private final static byte STATE_GAME = 3;
	private final static byte STATE_CLEARED = 4;
	private final static byte STATE_DIALOG = 5;
	private final static byte STATE_LOADING = 6;
	private final static byte STATE_EDITBOX = 7;
	private final static byte STATE_LOGO = 8;
	
	private int gameState;
	/**
	 * When true, it ends the run() loop, which then stops the music and calls notifyDestroyed. It
	 * also ends the modal loops of showDialog and editText.
	 */
	public boolean quitRequested = false;
	
	/**
	 * visible gates update() in run(). overlayOpen marks the in-game menu drawn over the level.
	 * menuStacked tells closeMenu to pop the menu stack instead of returning to previousState.
	 */
	private boolean visible = false, overlayOpen = false, menuStacked = true;
	/**
	 * Held-key flags set by keyPressed and cleared by keyReleased. Update code clears the ones it
	 * consumes so that one press triggers one action, while movement keys it leaves set keep
	 * repeating their effect.
	 */
	private boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight;
	/**
	 * Set by any non-zero key press and cleared by updateCursor, which uses it to tell a fresh
	 * press from a key that is still held.
	 */
	private boolean anyKeyPressed = false;

	public Image backImage;
	
	/**
	 * Size of levelTiles after padLevel. The background map repeats with size mapCols x mapRows,
	 * and mapOffsetX/Y shift the level over it.
	 */
	private int levelCols, levelRows;
	private int mapCols, mapRows;
	private int mapOffsetX, mapOffsetY;

	/**
	 * View size in pixels; viewCols and viewRows are the tile counts rounded up.
	 */
	private int viewWidth, viewHeight;
	private int viewCols, viewRows;

	/**
	 * Ring buffer size in tiles and in pixels: the view's tile counts plus a border of one tile
	 * (wrapping) or three tiles.
	 */
	private int bufferWidth, bufferHeight;
	private int bufferCols, bufferRows;

	private boolean wrapping;

	/**
	 * Cache key of what each buffer cell shows: the tile number for a filled cell, 64 plus the
	 * background map index for an empty cell, or -1 when the cell must be redrawn.
	 */
	private byte[][] bufferTiles;
	
	/**
	 * Level grid indexed [row][col]: 0 is empty, 1 to 16 are walls (shape from wallTile), 17 to 36
	 * are the twenty box kinds. Boxes in motion are cleared from it and live in the animation
	 * arrays until they land.
	 */
	private byte[][] levelTiles;
	/**
	 * Background index per map cell. drawTile reads it as a position in a 4-column sheet of
	 * 32-pixel tiles in levelBackImage.
	 */
	private byte mapTiles[][];

	private Image bufferImage;
	private Graphics bufferGraphics;

	/**
	 * First level column and row written to the buffer by the last fill; redrawTiles starts its
	 * scan here.
	 */
	private int viewTileX;
	private int viewTileY;

	/**
	 * Tells paint() to redraw the cached menu or cleared-screen backdrop into bufferImage before
	 * copying it to the screen.
	 */
	private boolean repaintNeeded;
	/**
	 * Strings of the active language, addressed by fixed index throughout the class.
	 */
	public String[] texts = null;

	private Random rng;
	
	private String languageCode, playerName;
	
	private BitmapFont smallFont;
	private BitmapFont largeFont;
	private String activeLanguage;
	
	/**
	 * Fields of the selected pack's record: the level to continue from, the banked score and the
	 * restarts left. hasSavedGame marks a box layout stored after the ranking.
	 */
	private byte finishedLevel;
	private byte finishedRestarts;
	private short finishedScore;
	private boolean hasSavedGame;
	/**
	 * Ten-entry ranking, best first: a higher level wins, and at the same level a lower score
	 * wins.
	 */
	private byte[] rankLevels = new byte[RANKING_MAX];
	private short[] rankScores = new short[RANKING_MAX];
	private String[] rankNames = new String[RANKING_MAX];

	/**
	 * True when no options record existed at start. It routes to the language menu, hides that
	 * menu's back key and keeps the title music off until a language is picked.
	 */
	private boolean firstRun = false;

	/**
	 * State that was active when showMenu entered STATE_MENU. Overlay painting draws it
	 * underneath, and closeMenu returns to it.
	 */
	private int previousState;

	/**
	 * menuId selects the item set built by buildMenu. buildMenu and updateMenu keep scrollTop <=
	 * selectedItem < scrollTop + visibleItems.
	 */
	private int menuId, itemCount, selectedItem, scrollTop, visibleItems;
	private int menuBoxWidth, menuBoxHeight, headerHeight;

	private Image logoImage;
	private String headerText;
	/**
	 * Parallel per-item arrays of up to 15 entries: label, action code (item index for menu 7,
	 * LANG_CODES offset for menu 8), and whether choosing the item keeps the menu open.
	 */
	private String[] menuLabels = new String[15];
	private short[] menuActions = new short[15];
	private boolean[] menuStaysOpen = new boolean[15];
	
	private boolean hasLeftSoftKey, hasRightSoftKey;
	/**
	 * Holds Integer triples pushed by pushMenu (menu id, scroll top, selected item). Each pushMenu
	 * must be matched by exactly one popMenu, or later pops read the triples out of step.
	 */
	private Stack menuStack = new Stack();
	
	private int stateBeforeText;
	
	/**
	 * Output of layoutText for the current text screen, dialog or message: top y, widest line in
	 * pixels, first shown line, total lines and lines per page.
	 */
	private int textY;
	private int textX;
	private int textMaxWidth;
	private int textViewHeight;
	private int textScrollLine;
	private int textLineCount, textLinesPerPage;
	private String textBody;
	private BitmapFont textFont;
	/**
	 * When true, closing the text screen pops the menu stack.
	 */
	private boolean returnAfterText;
	
	/**
	 * 36 samples of a hump that rises from 0 to 256 and falls back, in 1/256 units. drawWavingText
	 * scales them by half a character height.
	 */
	private final short[] waveTable =
	{
		0, 2, 8, 17, 30, 46, 64, 84, 106, 128, 150, 172, 192, 210, 226, 239,
		248, 254, 256, 254, 248, 239, 226, 210, 192, 172, 150, 128, 106, 84,
		64, 46, 30, 17, 8, 2
	};

	/**
	 * 0 shows only a confirm key; 1 shows confirm and cancel keys.
	 */
	private int dialogType;
	private String inputPrompt;
	private char inputChars[];
	private int inputLength, inputCursor;
	private int charColumn, charRow;
	private boolean inputNumeric;
	/**
	 * Rows of the name editor grid, ten characters each. editText fills row 2 according to the
	 * language; row 3 holds the digits that numeric input is limited to. Row 4 is the delete row
	 * and has no entry here.
	 */
	private String[] charSets =
	{
		"ABCDEFGHIJ", "KLMNOPQRST", null, "0123456789"
	};
	
	/**
	 * One packed Integer per laid-out line, built by layoutText and emptied when its screen
	 * closes.
	 */
	private Vector textLines = null;
	/**
	 * Scan state of layoutText, kept in fields between its steps.
	 */
	public int lineWidth, maxCharsPerLine, lineCharCount, lineCount, 
		scanPos, lineStart, textLength, breakPos;
	public char	currentChar;
	public boolean inMarkup, markupAtBreak, markupPrevLine;

	/**
	 * TRANSITION_SHOW counts transitionTimer down from 18 while elements slide in. TRANSITION_HIDE
	 * counts it down while they slide out, then transitionAction runs. Input is read only in
	 * TRANSITION_STOP.
	 */
	private int transitionTimer;
	private byte transitionMode, transitionAction;
	private final static byte TRANSITION_STOP = 0;
	private final static byte TRANSITION_SHOW = 1;
	private final static byte TRANSITION_HIDE = 2;
	
	/**
	 * Eased fraction of a slide distance in 1/256 units, 19 entries from 0 to 256.
	 * transitionOffset indexes it by the timer for SHOW and by 18 minus the timer for HIDE.
	 */
	private final short[] easeTable =
	{
		0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256
	};

	/**
	 * Actions queued by updateMenu and run once its slide-out ends.
	 */
	private final static byte ACTION_PUSH_ITEM = 1;
	private final static byte ACTION_GO_BACK = 2;
	private final static byte ACTION_NONE = -1;
	
	/**
	 * animFrame selects one of ten 12-pixel frames of selectImage for the menu markers, and
	 * advances on every third menu update.
	 */
	private byte frameCounter;
	private int animFrame;
	private final static byte SPEED_ANIMATION = 3;
	private final static byte NUM_ANIM_FRAMES = 10;
	private final static byte ITEM_HEIGHT = 12;
	
	/**
	 * Scratch values of drawMenu and drawMenuCursor, kept as fields.
	 */
	public int animOffset, drawX, panelY, lineAreaHeight, firstVisibleLine, lastVisibleLine, 
		visibleLineCount, markerOffset, rowIndex, lastRow, visibleRowCount, 
		rowY, centerX, scrollBarX, scrollBarY, rowHeight, slideOffset;
	public int lineIndex, textLineIndex, lineX, lineY, lineFlags, lineTextStart, lineEnd, charIndex, 
		charCount, textSlideOffset;
	public char	markupChar;
	public boolean boldFlag, hasScrollBar;
	private int wavePhase, progressMax, progress;
	private String messageText;
	private boolean messageBackground, levelPassed;
	
	/**
	 * Level scroll position in pixels, clamped by updateScroll to 0..maxViewX and 0..maxViewY.
	 */
	private int viewX, viewY, maxViewX, maxViewY;
	private Image tilesImage;
	private Image vanishImage;
	private Image levelBackImage;
	private Image cursorImage;
	private Image brandImage;
	private Image selectImage;
	private Image arrowImage;
	
	/**
	 * Pushes made in the current level. bankedScore sums them over finished levels, and the
	 * ranking treats the total as lower-is-better.
	 */
	private int moveCount;
	private int bankedScore;
	
	private int restartsLeft, selectedPack, currentLevel;
	private int graphicsId;
	private String packPath;
	private String packTitle;
	/**
	 * -1, so the first startLevel always treats the pack's graphics set as new.
	 */
	private int loadedGraphicsId = -1;
	
	/**
	 * Outermost rows and columns that are not all wall, from findBounds. They limit cursor moves
	 * and the box scan of the saved layout.
	 */
	private int minCol, maxCol, minRow, maxRow;
	private int packLevelCount;
	/**
	 * cursorX/Y is the drawn cursor position in pixels. moveOffsetX/Y is the distance still to
	 * travel toward playerCol/playerRow, which already names the target cell.
	 */
	private int cursorX, cursorY;
	private int moveOffsetX, moveOffsetY;
	private int playerCol, playerRow;
	private byte blinkTimer;
	/**
	 * isPushing means a box is held by the cursor. stepped means the current step began with a
	 * fresh key press.
	 */
	private boolean isPushing, cursorFrame, stepped;
	/**
	 * boxCount is the number of boxes still in play; animCount is the number of used animation
	 * slots, always slots 0 to animCount - 1.
	 */
	private int boxCount, animCount;
	/**
	 * Animation table with one slot per box at most: tile, type, timer and pixel position.
	 * readState also borrows boxTile, animX and animY to carry saved box cells until restoreState.
	 */
	private byte boxTile[], animType[], animTimer[];
	/**
	 * occupancy[col] has bit row set for each wall, resting box and cell a pushed or falling box
	 * is moving into; one int per column gives one bit per row, rows 0 to 31.
	 */
	private int animX[], animY[], occupancy[];
	
	/**
	 * Forces the next updateAnimations to check falls and matches even when no animation ended.
	 */
	private boolean needsRedraw;
	/**
	 * hintTile is the box kind currently flashed, or -1. lastHintTile keeps the same kind from
	 * being picked twice in a row.
	 */
	private int hintTile, lastHintTile, hintDelay;
	private boolean hintVisible, messageShowing;
	/**
	 * Set by padLevel when the level fits the screen on that axis; updateScroll then leaves that
	 * coordinate where padLevel centred it.
	 */
	private boolean lockX, lockY;
	/**
	 * messageTimer counts updates until the message closes by itself, or is -1 to wait for a key.
	 * messageAction 0 marks the level-solved message.
	 */
	private byte messageTimer, messageAction;

	/**
	 * Updates between hints, and updates a hint stays visible.
	 */
	private final static byte HINT_DELAY = 48;
	private final static byte HINT_VISIBLE_DELAY = 4;
	
	/**
	 * Cursor pixels per update: 8 crosses a 32-pixel cell in 4 updates, 4 takes 8 updates, the
	 * same pace as a pushed box.
	 */
	private final static byte STEP_SPEED_FAST = 8;
	private final static byte STEP_SPEED_SLOW = 4;
	
	private final static byte FONT_SMALL_HEIGHT = 15;
	
	private final static byte RANKING_MAX = 10;
	/**
	 * Label=code pairs, each ended by ';'. Menu 8 lists the labels and stores each code's offset
	 * as the item action.
	 */
	private final static String LANG_CODES = "English=en;Deutsch=de;Fran\u00e7ais=fr;Italiano=it;Espa\u00f1ol=es;";

	/**
	 * Pause in milliseconds after starting or stopping a player.
	 */
	private final static int MUSIC_TIMEOUT = 250;
	private final static int SPACE_BORDER = 2;

	private final static String PROGRAM_ERROR_MESSAGE = "A program error occured. Close this dialog, quit the game with the Fire-Key and restart.";
	private final static String ERROR_TITLE = "Error";
	
	private final static String LOGO_PATH = "/logo.png";
	private final static String BRAND_IMAGE_PATH = "/brand.png";
	
	/**
	 * Negative key codes for the soft keys and the navigation keys. The number keys 2, 8, 4, 6 and
	 * 5 serve as a second set of directions and fire.
	 */
	private final static int KEY_TYPE_SOFTLEFT1 = -6;
	private final static int KEY_TYPE_SOFTRIGHT1 = -7;

	private final static int KEY_TYPE_UP1 = -1;
	private final static int KEY_TYPE_DOWN1 = -2;
	private final static int KEY_TYPE_LEFT1 = -3;
	private final static int KEY_TYPE_RIGHT1 = -4;
	private final static int KEY_TYPE_FIRE1= -5;

	private final static int KEY_TYPE_UP2 = KEY_NUM2;
	private final static int KEY_TYPE_DOWN2 = KEY_NUM8;
	private final static int KEY_TYPE_LEFT2 = KEY_NUM4;
	private final static int KEY_TYPE_RIGHT2 = KEY_NUM6;
	private final static int KEY_TYPE_FIRE2 = KEY_NUM5;

	private final static int ARROW_WIDTH = 17;
	private final static int ARROW_HEIGHT = 9;
	private final static int ANCHOR = Graphics.LEFT | Graphics.TOP;

	/**
	 * Packed RGB colours as taken by Graphics.setColor(int).
	 */
	private final static int DIALOG_BACKGROUND_COLOR = 13391138;
	private final static int DIALOG_BORDER_COLOR = 8930372;
	private final static int HIGHLIGHT_COLOR = 16763989;

	/**
	 * Record store names: options (one record) and per-pack progress (one record per pack).
	 */
	private final static String RECORD_STORE_OPTIONS = "PM2-Options";
	private final static String RECORD_STORE_RECORDS = "PM2-Save";

	private final static String DEFAULT_PLAYER_NAME = "PLAYER";

	/**
	 * Plays a MIDI resource once or in an endless loop. Any failure, such as a missing resource or
	 * no player, is ignored, so the game just stays silent.
	 */
	private void playMusic(String musicFile, final int volume, final boolean looping)
	{
		// Asking again for the loop already playing returns at once, so reopening menus does not
		// restart the title tune.
		if (looping)
		{
			if ((musicName != null) && (musicName.compareTo(musicFile) == 0))
			{
				return;
			}
		}
		else
		{
			// A one-shot tune never keeps musicName, so a later looping request always restarts
			// playback.
			musicName = null;
		}
		
		stopMusic();

		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicFile), "audio/midi");
			
			// A loop count of -1 repeats until the player is stopped.
			musicPlayer.setLoopCount(looping ? -1 : 1);
			musicPlayer.realize();
			
			try
			{
				final VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
				
				if (vc != null)
				{
					// VolumeControl levels run from 0 to 100, so a volume of 3 gives 75.
					vc.setLevel(volume * 25);
				}
			}
			catch (final Exception mex)
			{
				// ignore errors
			}
			
			musicPlayer.prefetch();
			musicPlayer.start();

			// Recorded only after start() succeeded, so a failed start leaves musicName null.
			musicName = musicFile;
			
			try
			{
				Thread.sleep(MUSIC_TIMEOUT);
			}
			catch (final Exception ex)
			{
			}
		}
		catch (final Exception exc)
		{
			// do nothing
		}
	}

	/**
	 * Stops, frees and closes the player, then waits MUSIC_TIMEOUT ms. Errors are ignored, and the
	 * reference and musicName are dropped either way.
	 */
	private void stopMusic()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();

				try
				{
					Thread.sleep(MUSIC_TIMEOUT);
				}
				catch (final Exception ex)
				{
				}
			}
			catch (final Exception exc)
			{
			}

			musicPlayer = null;
		}

		musicName = null;
	}
	
	/**
	 * Sets the canvas up in STATE_LOGO with a pending slide-in of the brand image. Fonts, texts,
	 * settings and the other images are loaded later by initialize() on the game thread.
	 */
	public GameScreen(final PuzzleMania2 midlet)
	{
		this.midlet = midlet;
		this.setTransition(true, ACTION_NONE);

		brandImage = this.loadImageIfNull(this.brandImage, BRAND_IMAGE_PATH);
		this.gameState = STATE_LOGO;		
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		
		// For example, a 208-pixel screen gives 208 - 2 - 15 - 2 = 189.
		this.playAreaHeight = screenHeight - SPACE_BORDER - FONT_SMALL_HEIGHT - SPACE_BORDER;
	}

	/**
	 * Shows a modal error alert, then polls keyFire every 50 ms on the calling thread. keyFire is
	 * only set again once the alert is dismissed, the canvas is back and Fire is pressed; the
	 * midlet is then asked to destroy the application.
	 */
	private final void showProgramError()
	{
		final Alert alert = new Alert(ERROR_TITLE, PROGRAM_ERROR_MESSAGE, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		
		this.midlet.display.setCurrent(alert, this);
		
		while (!keyFire)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (final Exception e)
			{
			}
		}
		
		this.midlet.destroyApp(true);
	}

	/**
	 * While hidden, run() skips update() and repainting but keeps sleeping in its loop.
	 */
	public void hideNotify()
	{
		visible = false;
	}

	/**
	 * Clears every held-key flag, because releases that happened while the canvas was hidden were
	 * never delivered.
	 */
	public void showNotify()
	{
		keySoftLeft = false;
		keySoftRight = false;
		keyFire = false;
		keyLeft = false;
		keyRight = false;
		keyUp = false;
		keyDown = false;
		visible = true;
	}
	
	/**
	 * Game thread: one pass about every TIMER_INTERVAL ms until quitRequested is set.
	 */
	public void run()
	{
		// Acts as a repaint-pending flag and starts true, so the first visible pass always paints.
		boolean firstFrame = true;
		
		while (!quitRequested)
		{
			long usedTime = 0;
			
			if (visible)
			{
				final long time = System.currentTimeMillis();
				
				// update() runs twice per pass. A repaint follows the first call when that call,
				// or the second call of the previous pass, reported a change.
				firstFrame |= update();
				
				if (firstFrame)
				{
					firstFrame = false;
					this.repaint();
					this.serviceRepaints();
				}

				firstFrame |= update();
				
				// Adds a 10 ms reserve: 20 ms of work gives usedTime 30 and a sleep of 32 ms, and
				// 52 ms of work or more skips the sleep.
				usedTime = System.currentTimeMillis() - time + 10;
			}
			
			if (usedTime < TIMER_INTERVAL)
			{
				try
				{
					Thread.sleep(TIMER_INTERVAL - usedTime);
				}
				catch (final Exception exc)
				{
					// ignore errors
				}
			}
		}
		
		stopMusic();
		this.midlet.notifyDestroyed();
	}

	/**
	 * Sets held-key flags, which the game logic clears as it consumes them. Code 0 is ignored.
	 */
	public final void keyPressed(final int code)
	{
		if (code == 0)
		{
			return;
		}
		
		// Set before the switch, so any key, soft keys included, counts as a fresh press for
		// updateCursor.
		anyKeyPressed = true;
		
		switch (code)
		{
			case KEY_TYPE_SOFTLEFT1 :
				this.keySoftLeft = true;
				return;
				
			case KEY_TYPE_SOFTRIGHT1 :
				this.keySoftRight = true;
				return;
				
			case KEY_TYPE_UP1 :
				keyUp = true;
				break;
				
			case KEY_TYPE_DOWN1 :
				keyDown = true;
				break;
				
			case KEY_TYPE_LEFT1 :
				keyLeft = true;
				break;
				
			case KEY_TYPE_RIGHT1 :
				keyRight = true;
				break;
				
			case KEY_TYPE_FIRE1 :
				keyFire = true;
				break;
				
			case KEY_TYPE_UP2 :
				keyUp = true;
				break;
				
			case KEY_TYPE_DOWN2 :
				keyDown = true;
				break;
				
			case KEY_TYPE_LEFT2 :
				keyLeft = true;
				break;
				
			case KEY_TYPE_RIGHT2 :
				keyRight = true;
				break;
				
			case KEY_TYPE_FIRE2 :
				keyFire = true;
				break;
		}
	}

	/**
	 * Mirror of keyPressed: clears the flag of each released key and leaves anyKeyPressed alone.
	 */
	public final void keyReleased(final int code)
	{
		if (code == 0)
		{
			return;
		}
		
		switch (code)
		{
			case KEY_TYPE_SOFTLEFT1 :
				keySoftLeft = false;
				return;
				
			case KEY_TYPE_SOFTRIGHT1 :
				keySoftRight = false;
				return;
				
			case KEY_TYPE_UP1 :
				keyUp = false;
				break;
				
			case KEY_TYPE_DOWN1 :
				keyDown = false;
				break;
				
			case KEY_TYPE_LEFT1 :
				keyLeft = false;
				break;
				
			case KEY_TYPE_RIGHT1 :
				keyRight = false;
				break;
				
			case KEY_TYPE_FIRE1 :
				keyFire = false;
				break;
				
			case KEY_TYPE_UP2 :
				keyUp = false;
				break;
				
			case KEY_TYPE_DOWN2 :
				keyDown = false;
				break;
				
			case KEY_TYPE_LEFT2 :
				keyLeft = false;
				break;
				
			case KEY_TYPE_RIGHT2 :
				keyRight = false;
				break;
				
			case KEY_TYPE_FIRE2 :
				keyFire = false;
				break;
		}
	}

	/**
	 * Draws the screen for gameState. The menu and cleared screens copy a cached backdrop from
	 * bufferImage and add only their animated parts, so repaintNeeded must be set whenever the
	 * backdrop itself changes.
	 */
	public final void paint(final Graphics graphics)
	{
		switch (gameState)
		{
			case STATE_MENU :
				if (overlayOpen)
				{
					// draw the screen below the overlay menu first
					final int backupState = gameState;
					// Swapping gameState lets the recursive call draw the previous state (the
					// level) exactly as usual; the menu state is restored right after.
					gameState = previousState;
					this.paint(graphics);
					gameState = backupState;
					// The recursive paint leaves a clip from its last drawClipped, so it is reset
					// before the menu is drawn.
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawMenu(graphics);
					break;
				}
				
				if (repaintNeeded)
				{
					repaintNeeded = false;
					
					drawBackground(bufferGraphics);
					drawMenu(bufferGraphics);
				}
				
				// The markers beside the selected item are drawn straight to the screen each
				// frame, so animFrame changes never redraw the backdrop.
				graphics.drawImage(bufferImage, 0, 0, ANCHOR);
				drawMenuCursor(graphics);
				break;

			case STATE_TEXT :
				drawBackground(graphics);
				paintText(graphics);
				break;

			case STATE_GAME :
				// Boxes in motion are not in levelTiles and so are not in the buffer;
				// paintAnimations draws them over it from the animation table.
				drawBuffer(graphics, viewX, viewY);
	
				paintAnimations(graphics);
		
				if (!overlayOpen && !messageShowing)
				{
					paintCursor(graphics);
				}
				
				if (messageShowing)
				{
					graphics.setClip(0, 0, screenWidth, screenHeight);
					paintMessage(graphics);
				}
				
				if (!overlayOpen && !messageShowing)
				{
					// The first 17x9 frame of the arrow sheet, drawn at the bottom left only
					// during free play.
					drawClipped(graphics, arrowImage, 0, 0, ARROW_WIDTH, ARROW_HEIGHT, SPACE_BORDER, screenHeight - ARROW_HEIGHT - SPACE_BORDER);
				}
				break;
				
			case STATE_CLEARED :
				if (repaintNeeded)
				{
					repaintNeeded = false;
					paintClearedBackground(bufferGraphics);
				}
				
				graphics.drawImage(bufferImage, 0, 0, ANCHOR);
				paintCleared(graphics);
				break;
				
			case STATE_DIALOG :
				drawBackground(graphics);
				paintDialog(graphics);
				break;
				
			case STATE_LOADING :
				paintProgress(graphics);
				break;

			case STATE_EDITBOX :
				drawBackground(graphics);
				paintEditor(graphics);
				break;

			case STATE_LOGO :
				paintLogo(graphics);
				break;

			default :
				break;
		}
	}

	/**
	 * Fills the screen with back.png repeated in 64-pixel steps, or with the dialog colour when
	 * that image is not loaded.
	 */
	private final void drawBackground(final Graphics graphics)
	{
		if (backImage != null)
		{
			tileImage(graphics, 0, 0, screenWidth, screenHeight, backImage);
		}
		else
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(DIALOG_BACKGROUND_COLOR);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Repeats the top-left 64x64 part of the image across the rectangle and cuts the last column
	 * and row to fit: 176 pixels wide gives parts of 64, 64 and 48. The clip is left at the whole
	 * rectangle.
	 */
	private final void tileImage(final Graphics graphics, final int x, final int y, final int width, final int height, final Image image)
	{
		final int tileWidth = 64;
		final int tileHeight = 64;
		final int right = x + width;
		final int bottom = y + height;
		
		for (int tileY = y; tileY < bottom; tileY += tileHeight)
		{
			int tileX = x;
			int partHeight;
			
			if (tileY + tileHeight <= bottom)
			{
				partHeight = tileHeight;
			}
			else
			{
				partHeight = bottom - tileY;
			}
			
			for (; tileX < right; tileX += tileWidth)
			{
				int partWidth;
				
				if (tileX + tileWidth <= right)
				{
					partWidth = tileWidth;
				}
				else
				{
					partWidth = right - tileX;
				}
				
				drawClipped(graphics, image, 0, 0, partWidth, partHeight, tileX, tileY);
			}
		}
		
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Draws a width x height part of a sprite sheet starting at (srcX, srcY) onto (destX, destY)
	 * by clipping to the destination and offsetting the whole image. For example, source (24,0)
	 * onto (50,60) draws the image at (26,60). The clip stays set afterwards.
	 */
	private final void drawClipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY)
	{
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(image, destX - srcX, destY - srcY, ANCHOR);
	}

	private final void setupView(final int viewWidth, final int viewHeight, final boolean wrapping)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.wrapping = wrapping;
		// Rounds up to whole 32-pixel tiles: (176 + 31) >> 5 = 6 columns.
		viewCols = viewWidth + 32 - 1 >> 5;
		viewRows = viewHeight + 32 - 1 >> 5;
		
		int border;
		
		// With wrapping, one extra tile covers a view that straddles tile edges: 6 + 1 = 7
		// columns, 224 pixels.
		if (!this.wrapping)
		{
			border = 3;
		}
		else
		{
			border = 1;
		}
		
		bufferCols = viewCols + border;
		bufferRows = viewRows + border;
		bufferWidth = bufferCols << 5;
		bufferHeight = bufferRows << 5;
	}

	/**
	 * Allocates the buffer image and marks every cell -1, so the first fill draws all of them.
	 */
	private final void createBuffer()
	{
		releaseBuffer();
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		bufferTiles = new byte[bufferRows][bufferCols];
		
		for (int row = 0; row < bufferRows; row++)
		{
			for (int col = 0; col < bufferCols; col++)
			{
				bufferTiles[row][col] = -1;
			}
		}
	}

	private final void releaseBuffer()
	{
		bufferGraphics = null;
		bufferImage = null;
		bufferTiles = null;
	}

	/**
	 * Must run before fillBuffer whenever something else has drawn into bufferImage, as menus and
	 * the cleared screen do. Otherwise the cached keys would skip cells whose pixels were
	 * overwritten.
	 */
	private final void clearBuffer()
	{
		bufferGraphics.setColor(0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		
		for (int row = 0; row < bufferRows; row++)
		{
			for (int col = 0; col < bufferCols; col++)
			{
				bufferTiles[row][col] = -1;
			}
		}
	}

	/**
	 * Makes every buffer cell around (x, y) hold the right tile. Level cell (col, row) always
	 * lives at buffer cell (col % bufferCols, row % bufferRows), which makes the buffer a ring
	 * that drawBuffer can copy with wrap-around. Cells that already hold the right key are
	 * skipped.
	 */
	private final void fillBuffer(final int x, final int y)
	{
		int border;
		
		if (!wrapping)
		{
			border = 1;
		}
		else
		{
			border = 0;
		}
		
		// With wrapping the border is 0: x = 100 gives firstCol 3 and lastCol 3 + 6 = 9, written
		// to buffer columns 3, 4, 5, 6, 0, 1, 2.
		int firstCol = (x >> 5) - border;
		int firstRow = (y >> 5) - border;
		int lastCol = firstCol + viewCols + border;
		int lastRow = firstRow + viewRows + border;
		
		// Clamping to the level means a view near an edge fills fewer cells.
		if (firstCol < 0)
		{
			firstCol = 0;
		}
		
		if (lastCol >= levelCols)
		{
			lastCol = levelCols - 1;
		}
		
		if (firstRow < 0)
		{
			firstRow = 0;
		}
		
		if (lastRow >= levelRows)
		{
			lastRow = levelRows - 1;
		}
		
		// Stored so redrawTiles scans the same window.
		viewTileX = firstCol;
		viewTileY = firstRow;
		
		final int firstBufferCol = firstCol % bufferCols;
		int bufferRow = firstRow % bufferRows;
		
		for (int row = firstRow; row <= lastRow; row++)
		{
			int bufferCol = firstBufferCol;
			
			for (int col = firstCol; col <= lastCol; col++)
			{
				updateBufferTile(col, row, bufferCol, bufferRow);
				bufferCol++;
				
				if (bufferCol >= bufferCols)
				{
					bufferCol = 0;
				}
			}
			
			bufferRow++;
			
			if (bufferRow >= bufferRows)
			{
				bufferRow = 0;
			}
		}
	}

	// refreshes only the tiles at the border of the view after scrolling
	private final void updateBufferEdges(final int x, final int y)
	{
		// updateCursor calls this after a scroll, and the view moves at most STEP_SPEED_FAST (8)
		// pixels per update. So only the outermost row and column on each side can become newly
		// visible. Corner cells are reached by both loops, and the key check skips the second
		// write.
		int border;
		
		if (!wrapping)
		{
			border = 1;
		}
		else
		{
			border = 0;
		}
		
		// The edge rows and columns may lie outside the level, so each one is drawn only when it
		// is inside it.
		final int firstCol = (x >> 5) - border;
		final int firstRow = (y >> 5) - border;
		final int lastCol = firstCol + viewCols + border;
		final int lastRow = firstRow + viewRows + border;
		final int startCol = firstCol >= 0 ? firstCol : 0;
		final int endCol = lastCol < levelCols ? lastCol : levelCols - 1;
		
		viewTileX = startCol;
		
		final int topBufferRow = firstRow % bufferRows;
		final int bottomBufferRow = lastRow % bufferRows;
		int bufferCol = startCol % bufferCols;
		
		for (int col = startCol; col <= endCol; col++)
		{
			if (firstRow >= 0)
			{
				updateBufferTile(col, firstRow, bufferCol, topBufferRow);
			}
			
			if (lastRow < levelRows)
			{
				updateBufferTile(col, lastRow, bufferCol, bottomBufferRow);
			}
			
			bufferCol++;
			
			if (bufferCol >= bufferCols)
			{
				bufferCol = 0;
			}
		}
		
		final int startRow = firstRow >= 0 ? firstRow : 0;
		final int endRow = lastRow < levelRows ? lastRow : levelRows - 1;
		
		viewTileY = startRow;
		
		final int leftBufferCol = firstCol % bufferCols;
		final int rightBufferCol = lastCol % bufferCols;
		int bufferRow = startRow % bufferRows;
		
		for (int row = startRow; row <= endRow; row++)
		{
			if (firstCol >= 0)
			{
				updateBufferTile(firstCol, row, leftBufferCol, bufferRow);
			}
			
			if (lastCol < levelCols)
			{
				updateBufferTile(lastCol, row, rightBufferCol, bufferRow);
			}
			
			bufferRow++;
			
			if (bufferRow >= bufferRows)
			{
				bufferRow = 0;
			}
		}
	}

	/**
	 * Repaints every buffer cell whose key is the given tile even though the key did not change,
	 * so a change of hint state shows. Returns whether any such cell exists in the buffer window.
	 */
	private final boolean redrawTiles(final byte tile)
	{
		int row = this.viewTileY;
		boolean found = false;
		
		for (int bufferRow = 0; bufferRow < bufferRows; bufferRow++)
		{
			int col = this.viewTileX;
			
			for (int bufferCol = 0; bufferCol < bufferCols; bufferCol++)
			{
				// Cells are addressed with the same modulo mapping as fillBuffer, starting at
				// viewTileX/viewTileY.
				if (bufferTiles[row % bufferRows][col % bufferCols] == tile)
				{
					drawTile(bufferGraphics, tile, col, row, col % bufferCols << 5, row % bufferRows << 5);
					found = true;
				}
				
				col++;
			}
			
			row++;
		}
		
		return found;
	}

	/**
	 * Draws a level cell into its buffer cell only when the cached key differs.
	 */
	private final void updateBufferTile(final int col, final int row, final int bufferCol, final int bufferRow)
	{
		final byte tile = levelTiles[row][col];
		byte key = tile;
		
		// empty cells are keyed by their background tile
		if (tile == 0)
		{
			// An empty cell on background 5 gets key 69, which no tile number (1 to 36) can equal.
			key = (byte) (64 + mapTiles[(row + mapOffsetY) % mapRows][(col + mapOffsetX) % mapCols]);
		}
		
		if (bufferTiles[bufferRow][bufferCol] == key)
		{
			return;
		}
		
		bufferTiles[bufferRow][bufferCol] = key;
		drawTile(bufferGraphics, tile, col, row, bufferCol << 5, bufferRow << 5);
	}

	/**
	 * Copies the ring buffer to the screen for a view at (x, y). Where the view runs past the
	 * buffer's right or bottom edge, the image is drawn again to the right, below and diagonally
	 * so the wrapped part shows. For x = 100, a 224-pixel buffer and a 176-pixel view, the copies
	 * go at -100 and 124.
	 */
	private final void drawBuffer(final Graphics graphics, final int x, final int y)
	{
		if (bufferImage != null)
		{
			boolean wrapX = false;
			boolean wrapY = false;
			final int offsetX = x % bufferWidth;
			final int offsetY = y % bufferHeight;
			
			if (offsetX + viewWidth > bufferWidth)
			{
				wrapX = true;
			}
			
			if (offsetY + viewHeight > bufferHeight)
			{
				wrapY = true;
			}
			
			graphics.drawImage(bufferImage, -offsetX, -offsetY, ANCHOR);
			
			if (wrapX)
			{
				graphics.drawImage(bufferImage, bufferWidth - offsetX, -offsetY, ANCHOR);
			}
			
			if (wrapY)
			{
				graphics.drawImage(bufferImage, -offsetX, bufferHeight - offsetY, ANCHOR);
			}
			
			if (wrapX && wrapY)
			{
				graphics.drawImage(bufferImage, bufferWidth - offsetX, bufferHeight - offsetY, ANCHOR);
			}
		}
	}

	/**
	 * Advances the current state by one step and returns whether a repaint is needed. Any
	 * exception or error thrown by the state code turns into the program error alert.
	 */
	public final boolean update()
	{
		try
		{
			switch (gameState)
			{
				case STATE_INTRO :
					// initialize() runs on the game thread and paints its own progress steps
					// before the first menu.
					initialize();
					return true;
					
				case STATE_MENU :
				{
					boolean changed = false;
					
					if (!overlayOpen)
					{
						// The marker animation runs only for full-screen menus, not over the game.
						frameCounter++;
						
						if (frameCounter % SPEED_ANIMATION == 0)
						{
							animFrame = (animFrame + 1) % NUM_ANIM_FRAMES;
							changed = true;
						}
					}
					
					if (updateMenu())
					{
						repaintNeeded = true;
						changed = true;
					}
					
					return changed;
				}
				
				case STATE_TEXT :
					return updateText();
					
				case STATE_GAME :
					if (!messageShowing)
					{
						// The left soft key opens the in-game overlay menu.
						if (keySoftLeft)
						{
							keySoftLeft = false;
							showMenu(2, 0, 0);
							return true;
						}
						
						// The cursor and push step runs first, so updateAnimations reacts to a new
						// push in the same update.
						updateCursor();
						updateAnimations();
						updateHint();
						updateBlink();
						return true;
					}
					
					// While a message is shown, play is frozen and only the message advances.
					return updateMessage();
					
				case STATE_CLEARED :
					updateCleared();
					return true;
					
				case STATE_LOGO :
					return updateLogo();
					
				default :
					return false;
			}
		}
		catch (final Throwable e)
		{
			showProgramError();
			return false;
		}
	}

	/**
	 * Returns the image if it is already loaded, otherwise loads the resource. A load failure
	 * shows the error alert and yields null.
	 */
	private final Image loadImageIfNull(final Image image, final String path)
	{
		if (image != null)
		{
			return image;
		}
		
		try
		{
			return Image.createImage(path);
		}
		catch (final Exception e)
		{
			showProgramError();
			return null;
		}
	}

	/**
	 * Reads a big-endian short count, then that many DataInputStream.readUTF strings, into texts.
	 * On a read failure texts can stay null or only partly filled.
	 */
	public final void loadTexts(final String path)
	{
		DataInputStream stream = null;
		this.texts = null;
		
		try
		{
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			final short count = stream.readShort();
			this.texts = new String[count];
			
			for (int n = 0; n < count; n++)
			{
				this.texts[n] = stream.readUTF();
			}
		}
		catch (final Exception e)
		{
			showProgramError();
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (final Exception e)
				{
				}
			}
		}
	}

	/**
	 * Loads fonts, settings and images behind a 7-step progress bar, then opens the language menu
	 * on a first start or the main menu otherwise.
	 */
	private final void initialize()
	{
		rng = new Random(System.currentTimeMillis());
		arrowImage = loadImageIfNull(arrowImage, "/arrow.png");
		smallFont = new BitmapFont();
		
		if (!smallFont.load("/font-sml.png", 8, 15, 0, 0, -7, "/font-sml_d.png", 3))
		{
			showProgramError();
		}
		
		// largeFont points at the small font until the large one is loaded, so it is never null in
		// the meantime.
		largeFont = smallFont;
		// English is loaded first so that the progress message texts[27] exists before the saved
		// language code is known.
		setLanguage("en");
		showProgress(texts[27], 7, false);
		
		int step = 0;
		// May create default options and progress records when none exist yet.
		loadSettings();
		step++;
		setProgress(step);
		
		// Switches to the saved language and takes the progress message from it for the remaining
		// steps.
		setLanguage(languageCode);
		messageText = texts[27];
		step++;
		setProgress(step);
		
		// The level view is the whole screen, with a wrapping ring buffer.
		setupView(screenWidth, screenHeight, true);
		createBuffer();
		step++;
		setProgress(step);
		
		largeFont = new BitmapFont();
		
		if (!largeFont.load("/font-lrg.png", 11, 21, 0, 0, -12, "/font-lrg_d.png", 3))
		{
			showProgramError();
		}
		
		step++;
		setProgress(step);
		
		// updateLogo dropped the brand image; LOGO_PATH is loaded here as the main menu's header
		// image.
		brandImage = loadImageIfNull(brandImage, LOGO_PATH);
		step++;
		setProgress(step);
		
		backImage = loadImageIfNull(backImage, "/back.png");
		step++;
		setProgress(step);
		
		selectImage = loadImageIfNull(selectImage, "/select.png");
		step++;
		setProgress(step);
		
		// a first start asks for the language
		if (firstRun)
		{
			showMenu(8, 0, 0);
		}
		else
		{
			showMenu(0, 0, 0);
		}
	}

	/**
	 * Reloads the strings only when the code differs from the active one; "de" reads
	 * "/lang_de.dat".
	 */
	private final void setLanguage(final String language)
	{
		if (this.activeLanguage == null || language.compareTo(this.activeLanguage) != 0)
		{
			this.activeLanguage = language;
			loadTexts("/lang_" + language + ".dat");
		}
	}

	/**
	 * A first start has no progress yet either, so the progress store is rebuilt with defaults.
	 */
	private final void loadSettings()
	{
		loadOptions(true);
		
		if (firstRun)
		{
			resetSaveGame();
		}
	}

	/**
	 * Deletes the progress store and rebuilds it with three identical default records: no saved
	 * game, level 0, score 0, and a ranking of level 1 with scores 30 to 39 under the default
	 * name. Runs on a first start and whenever reading or writing a progress record fails.
	 */
	private final void resetSaveGame()
	{
		deleteRecordStore(RECORD_STORE_RECORDS, true);
		hasSavedGame = false;
		finishedLevel = 0;
		finishedScore = 0;
		finishedRestarts = 0;
		
		for (int n = 0; n < RANKING_MAX; n++)
		{
			// Default entries: level 1 everywhere and scores 30, 31, ... 39, so the list is
			// already in ranking order.
			rankLevels[n] = 1;
			rankScores[n] = (short) (30 + n);
			rankNames[n] = DEFAULT_PLAYER_NAME;
		}
		
		RecordStore store = null;
		ByteArrayOutputStream stream = null;
		DataOutputStream output = null;
		
		try
		{
			stream = new ByteArrayOutputStream();
			output = new DataOutputStream(stream);
			// Shared header: saved-game flag, byte finished level, short score, byte restarts left,
			// then ten entries of byte level, short score, UTF name. loadGame and saveGame use the
			// same order.
			output.writeBoolean(hasSavedGame);
			output.writeByte(finishedLevel);
			output.writeShort(finishedScore);
			output.writeByte(finishedRestarts);
			
			for (int n = 0; n < RANKING_MAX; n++)
			{
				output.writeByte(rankLevels[n]);
				output.writeShort(rankScores[n]);
				output.writeUTF(rankNames[n]);
			}
			
			final byte[] data = stream.toByteArray();
			// Created here because deleteRecordStore has just removed it.
			store = RecordStore.openRecordStore(RECORD_STORE_RECORDS, true);
			
			// one record for each level pack
			for (int n = 0; n < 3; n++)
			{
				// A new store numbers its records 1, 2 and 3, matching selectedPack.
				addRecord(store, data);
			}
		}
		catch (final Exception e)
		{
			// ignore errors
		}
		finally
		{
			closeRecordStore(store, true);
			
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (final Exception e)
				{
				}
			}
			
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (final Exception e)
				{
				}
			}
		}
	}

	/**
	 * Reads the pack's record (id 1 to 3) into the progress and ranking fields. If the leading
	 * flag is set, the saved player and box cells are read too and kept until startLevel restores
	 * them. Any failure (no store, no record, short data) resets every progress record to
	 * defaults.
	 */
	private final void loadGame(final int record)
	{
		boolean failed = false;
		// Opened without creating, so a missing store counts as a failure.
		final RecordStore store = openRecordStore(RECORD_STORE_RECORDS, false);
		
		if (store != null)
		{
			final byte[] data = readRecord(store, record);
			
			if (data != null)
			{
				ByteArrayInputStream stream = null;
				DataInputStream input = null;
				
				try
				{
					stream = new ByteArrayInputStream(data);
					input = new DataInputStream(stream);
					hasSavedGame = input.readBoolean();
					finishedLevel = input.readByte();
					finishedScore = input.readShort();
					finishedRestarts = input.readByte();
					
					for (int n = 0; n < RANKING_MAX; n++)
					{
						rankLevels[n] = input.readByte();
						rankScores[n] = input.readShort();
						rankNames[n] = input.readUTF();
					}
					
					if (hasSavedGame)
					{
						// The layout follows the ranking in the same record, so its order must
						// match writeState.
						readState(input);
					}
				}
				catch (final IOException e)
				{
					showDialog(this.texts[42], 0, true);
					failed = true;
				}
				finally
				{
					if (input != null)
					{
						try
						{
							input.close();
						}
						catch (final Exception e)
						{
						}
					}
					
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (final Exception e)
						{
						}
					}
				}
			}
			else
			{
				failed = true;
			}
			
			closeRecordStore(store, true);
		}
		else
		{
			failed = true;
		}
		
		if (failed)
		{
			resetSaveGame();
		}
	}

	/**
	 * Overwrites the pack's record with the current progress and ranking. withState appends the
	 * player and box layout and sets the leading flag so loadGame reads it back. A failed write
	 * resets every progress record.
	 */
	private final void saveGame(final int record, final boolean withState)
	{
		boolean failed = false;
		final RecordStore store = openRecordStore(RECORD_STORE_RECORDS, false);
		
		if (store != null)
		{
			ByteArrayOutputStream stream = null;
			DataOutputStream output = null;
			
			try
			{
				stream = new ByteArrayOutputStream();
				output = new DataOutputStream(stream);
				// The flag comes from withState, not hasSavedGame, so a save without state also
				// drops any layout saved before.
				output.writeBoolean(withState);
				output.writeByte(finishedLevel);
				output.writeShort(finishedScore);
				output.writeByte(finishedRestarts);
				
				for (int n = 0; n < RANKING_MAX; n++)
				{
					output.writeByte(rankLevels[n]);
					output.writeShort(rankScores[n]);
					output.writeUTF(rankNames[n]);
				}
				
				if (withState)
				{
					// writeState changes the live level, putting running animations back into
					// levelTiles, so it is only used when the level is being left.
					writeState(output);
				}
				
				writeRecord(store, record, stream.toByteArray());
			}
			catch (final Exception e)
			{
				showDialog(this.texts[41], 0, true);
				failed = true;
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (final Exception e)
					{
					}
				}
				
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (final Exception e)
					{
					}
				}
				
				closeRecordStore(store, true);
			}
		}
		else
		{
			failed = true;
		}
		
		if (failed)
		{
			resetSaveGame();
		}
	}

	/**
	 * Rewrites options record 1 with language code, player name and music flag. On failure the
	 * options are reset to defaults.
	 */
	private final void saveOptions()
	{
		boolean failed = false;
		final RecordStore store = openRecordStore(RECORD_STORE_OPTIONS, false);
		
		if (store != null)
		{
			ByteArrayOutputStream stream = null;
			DataOutputStream output = null;
			
			try
			{
				stream = new ByteArrayOutputStream();
				output = new DataOutputStream(stream);
				output.writeUTF(languageCode);
				output.writeUTF(playerName);
				output.writeByte(musicOn);
				writeRecord(store, 1, stream.toByteArray());
			}
			catch (final Exception e)
			{
				showDialog(this.texts[41], 0, true);
				failed = true;
			}
			finally
			{
				closeRecordStore(store, true);
				
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (final Exception e)
					{
					}
				}
				
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (final Exception e)
					{
					}
				}
			}
		}
		else
		{
			failed = true;
		}
		
		if (failed)
		{
			resetOptions();
		}
	}

	/**
	 * Deletes and recreates the options store with defaults (English, the default name, music on).
	 * The new store gives its single record id 1, which loadOptions and saveOptions address.
	 */
	private final void resetOptions()
	{
		deleteRecordStore(RECORD_STORE_OPTIONS, true);
		languageCode = "en";
		playerName = DEFAULT_PLAYER_NAME;
		musicOn = 1;
		
		RecordStore store = null;
		ByteArrayOutputStream stream = null;
		DataOutputStream output = null;
		
		try
		{
			stream = new ByteArrayOutputStream();
			output = new DataOutputStream(stream);
			output.writeUTF(languageCode);
			output.writeUTF(playerName);
			output.writeByte(musicOn);
			store = RecordStore.openRecordStore(RECORD_STORE_OPTIONS, true);
			addRecord(store, stream.toByteArray());
		}
		catch (final Exception e)
		{
			// ignore errors
		}
		finally
		{
			closeRecordStore(store, true);
			
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (final Exception e)
				{
				}
			}
			
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (final Exception e)
				{
				}
			}
		}
	}

	/**
	 * Reads options record 1. silent suppresses the open-error dialog, which start-up uses because
	 * a missing store is normal on a first run.
	 */
	private final void loadOptions(final boolean silent)
	{
		boolean failed = false;
		final RecordStore store = openRecordStore(RECORD_STORE_OPTIONS, silent);
		
		if (store != null)
		{
			final byte[] data = readRecord(store, 1);
			
			if (data != null)
			{
				ByteArrayInputStream stream = null;
				DataInputStream input = null;
				
				try
				{
					stream = new ByteArrayInputStream(data);
					input = new DataInputStream(stream);
					languageCode = input.readUTF();
					playerName = input.readUTF();
					musicOn = input.readByte();
					input.close();
				}
				catch (final Exception e)
				{
					showDialog(this.texts[42], 0, true);
					failed = true;
				}
				finally
				{
					if (input != null)
					{
						try
						{
							input.close();
						}
						catch (final Exception e)
						{
						}
					}
					
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (final Exception e)
						{
						}
					}
				}
			}
			else
			{
				failed = true;
			}
			
			closeRecordStore(store, true);
		}
		else
		{
			// no options stored yet
			firstRun = true;
			// A missing store counts as a failure too, so resetOptions creates the defaults.
			failed = true;
		}
		
		if (failed)
		{
			resetOptions();
		}
	}

	/**
	 * Switches to menu menuId with the given scroll and selection and restarts the slide-in.
	 * previousState is remembered only when coming from another state, so moving between menus
	 * keeps the state to return to.
	 */
	private final void showMenu(final int menuId, final int scrollTop, final int selectedItem)
	{
		this.menuId = menuId;
		setTransition(true, ACTION_NONE);
		this.selectedItem = selectedItem;
		this.scrollTop = scrollTop;
		buildMenu(menuId);
		
		// No title music under the in-game overlay or before a language has been chosen.
		if (!overlayOpen && !firstRun && musicOn == 1)
		{
			playMusic("/title.mid", 3, true);
		}
		
		if (gameState != STATE_MENU)
		{
			previousState = gameState;
			gameState = STATE_MENU;
		}
	}

	/**
	 * Fills the item arrays for a menu id and picks its header, soft keys and overlay mode. It
	 * then works out how many items fit and clamps selection and scroll. Ids 0, 1, 2, 6, 7, 8 and
	 * 9 have items; any other id leaves the menu empty.
	 */
	private final void buildMenu(final int menu)
	{
		for (int n = 0; n < menuStaysOpen.length; n++)
		{
			menuStaysOpen[n] = false;
		}
		
		int count = 0;
		menuStacked = true;
		headerText = null;
		logoImage = null;
		
		switch (menu)
		{
			case 0 :
				menuActions[count] = 0;
				menuLabels[count++] = texts[9];
				menuActions[count] = 3;
				menuLabels[count++] = texts[10];
				menuActions[count] = 13;
				menuLabels[count++] = texts[16];
				menuActions[count] = 4;
				menuLabels[count++] = texts[11];
				menuActions[count] = 2;
				menuLabels[count++] = texts[12];
				// The main menu shows the logo image instead of a text header.
				logoImage = brandImage = loadImageIfNull(brandImage, LOGO_PATH);
				hasLeftSoftKey = true;
				hasRightSoftKey = false;
				break;
				
			case 1 :
				// The continue item (action 10) appears only when the record names a level to
				// continue from.
				if (finishedLevel > 0)
				{
					menuActions[count] = 10;
					menuLabels[count++] = texts[13];
				}
				
				menuActions[count] = 11;
				menuLabels[count++] = texts[14];
				menuActions[count] = 12;
				menuLabels[count++] = texts[15];
				menuActions[count] = 2;
				menuLabels[count++] = texts[12];
				headerText = packTitle;
				hasLeftSoftKey = true;
				hasRightSoftKey = true;
				break;
				
			case 2 :
				// When the level is not passed and no restarts remain, action 22 takes the place
				// of the restart action 21.
				if (!levelPassed && restartsLeft <= 0)
				{
					menuActions[count] = 22;
					menuLabels[count++] = texts[18];
				}
				else
				{
					menuActions[count] = 21;
					menuLabels[count++] = texts[17];
				}
				
				menuActions[count] = 13;
				menuLabels[count++] = texts[16];
				menuActions[count] = 20;
				menuLabels[count++] = texts[19];
				hasLeftSoftKey = true;
				hasRightSoftKey = true;
				// The in-game menu is an overlay and not stacked, so closing it returns to the
				// game through previousState.
				overlayOpen = true;
				menuStacked = false;
				break;
				
			case 6 :
				menuActions[count] = 60;
				menuLabels[count++] = texts[21];
				// the music switch is executed without closing the menu
				menuStaysOpen[count] = true;
				menuActions[count] = 61;
				menuLabels[count++] = texts[musicOn == 1 ? 22 : 23];
				headerText = texts[10];
				hasLeftSoftKey = true;
				hasRightSoftKey = true;
				break;
				
			case 7 :
				// Pack titles are read from the pack files. Each action is the item index, which
				// selectPack turns into pack number index + 1.
				for (int pack = 1; pack <= 3; pack++)
				{
					readPackInfo((pack <= 9 ? "0" : "") + pack);
					menuActions[count] = (short) count;
					menuLabels[count++] = packTitle;
				}
				
				headerText = texts[20];
				hasLeftSoftKey = true;
				hasRightSoftKey = true;
				break;
				
			case 8 :
			{
				int languageCount = 0;
				int end;
				
				// Counts the entries as the number of ';' characters.
				for (int start = 0; (end = LANG_CODES.indexOf(';', start)) != -1; start = end + 1)
				{
					languageCount++;
				}
				
				int start = 0;
				
				for (int n = 0; n < languageCount; n++)
				{
					final int equals = LANG_CODES.indexOf('=', start);
					menuLabels[count] = LANG_CODES.substring(start, equals);
					final int codeStart = equals + 1;
					// The action is the offset of the code in LANG_CODES: "English=en;" gives the
					// label "English" and offset 8, and selectLanguage later takes substring(8,
					// 10) = "en".
					menuActions[count++] = (short) codeStart;
					final int codeEnd = LANG_CODES.indexOf(';', codeStart);
					
					// Preselects the language now in use.
					if (languageCode.compareTo(LANG_CODES.substring(codeStart, codeEnd)) == 0)
					{
						selectedItem = n;
					}
					
					start = codeEnd + 1;
				}
				
				headerText = texts[21];
				hasLeftSoftKey = true;
				// A first start has no menu to go back to, so it gets no back key.
				hasRightSoftKey = !firstRun;
				break;
			}
			
			case 9 :
				menuActions[count] = 70;
				menuLabels[count++] = texts[24];
				menuActions[count] = 71;
				menuLabels[count++] = texts[25];
				menuActions[count] = 72;
				menuLabels[count++] = texts[26];
				headerText = texts[16];
				hasLeftSoftKey = true;
				hasRightSoftKey = true;
				break;
				
			default :
				break;
		}
		
		itemCount = count;
		
		if (overlayOpen)
		{
			// With a 189-pixel play area and a line height of 21, (189 - 2) / 21 - 2 = 6 items
			// fit; never fewer than 3.
			visibleItems = (playAreaHeight - 2) / largeFont.lineHeight - 2;
			
			if (visibleItems < 3)
			{
				visibleItems = 3;
			}
			
			menuBoxWidth = 0;
			
			for (int n = 0; n < count; n++)
			{
				final int width = largeFont.stringWidth(this.menuLabels[n]);
				
				if (width > menuBoxWidth)
				{
					menuBoxWidth = width;
				}
			}
			
			if (count <= visibleItems)
			{
				menuBoxHeight = largeFont.linesHeight(count);
			}
			else
			{
				menuBoxHeight = largeFont.linesHeight(visibleItems);
				// Widened for the scroll bar when not every item fits.
				menuBoxWidth += SCROLL_BAR_WIDTH;
			}
			
			// Four pixels of margin on each side, inside the two-pixel frame.
			menuBoxWidth += 8;
			menuBoxHeight += 8;
		}
		else
		{
			if (headerText != null)
			{
				headerHeight = largeFont.charHeight + (largeFont.lineGap << 2);
			}
			else if (logoImage != null)
			{
				headerHeight = logoImage.getHeight() + (largeFont.lineGap << 2);
			}
			else
			{
				headerHeight = 0;
			}
			
			// Full-screen menus fit as many lines as remain below the header.
			visibleItems = (playAreaHeight - 2 - headerHeight) / largeFont.lineHeight;
			
			// leave room for the scroll arrows
			if (visibleItems < itemCount)
			{
				visibleItems = (playAreaHeight - 3 - headerHeight - ARROW_HEIGHT) / largeFont.lineHeight;
			}
			
			repaintNeeded = true;
		}
		
		// Clamps the requested position so the selection exists and lies inside the visible
		// window.
		if (selectedItem >= count)
		{
			selectedItem = count - 1;
		}
		
		if (scrollTop > selectedItem)
		{
			scrollTop = selectedItem;
		}
		
		if (selectedItem >= scrollTop + visibleItems)
		{
			scrollTop = selectedItem - visibleItems + 1;
		}
	}

	/**
	 * Pushed as id, scroll, selection; popMenu pops them in reverse.
	 */
	private final void pushMenu()
	{
		menuStack.push(new Integer(menuId));
		menuStack.push(new Integer(scrollTop));
		menuStack.push(new Integer(selectedItem));
	}

	/**
	 * Restores the position and re-shows that menu with a fresh slide-in.
	 */
	private final void popMenu()
	{
		selectedItem = ((Integer) menuStack.pop()).intValue();
		scrollTop = ((Integer) menuStack.pop()).intValue();
		menuId = ((Integer) menuStack.pop()).intValue();
		showMenu(menuId, scrollTop, selectedItem);
	}

	/**
	 * One menu update. In TRANSITION_STOP it reads keys; otherwise it advances the slide and, when
	 * a slide-out ends, runs the queued action. Returns true when the menu must be redrawn.
	 */
	private final boolean updateMenu()
	{
		if (transitionMode == TRANSITION_STOP)
		{
			if (keyDown)
			{
				keyDown = false;
				
				// Down on the last item wraps to the first item and to the top.
				if (selectedItem < itemCount - 1)
				{
					selectedItem++;
					
					if (selectedItem >= scrollTop + visibleItems)
					{
						scrollTop++;
					}
				}
				else
				{
					selectedItem = 0;
					scrollTop = 0;
				}
				
				return true;
			}
			
			if (keyUp)
			{
				keyUp = false;
				
				if (selectedItem > 0)
				{
					selectedItem--;
					
					if (selectedItem < scrollTop)
					{
						scrollTop--;
					}
				}
				else
				{
					// Up on the first item wraps to the last item and shows the last page.
					selectedItem = itemCount - 1;
					scrollTop = itemCount - visibleItems;
					
					if (scrollTop < 0)
					{
						scrollTop = 0;
					}
				}
				
				return true;
			}
			
			if (hasLeftSoftKey && (keySoftLeft || keyFire))
			{
				keyFire = false;
				keySoftLeft = false;
				
				// Items that keep the menu open (the music switch) run at once, without the hide
				// slide, so the menu stays on screen.
				if (menuStaysOpen[selectedItem])
				{
					return executeMenuAction((short) -1);
				}
				
				// The menu slides out first; updateMenu runs the selected action when the slide
				// ends.
				setTransition(false, ACTION_PUSH_ITEM);
			}
			else if (hasRightSoftKey && keySoftRight)
			{
				keySoftRight = false;
				setTransition(false, ACTION_GO_BACK);
				return true;
			}
			
			return false;
		}
		
		// A slide takes 19 updates: the timer runs from 18 to -1, and -1 is turned back to 0 so
		// transitionOffset never reads outside easeTable.
		transitionTimer--;
		
		if (transitionTimer < 0)
		{
			transitionTimer = 0;
			
			// Input is re-enabled before the action runs, since the action usually starts a new
			// slide-in itself.
			if (transitionMode == TRANSITION_HIDE)
			{
				transitionMode = TRANSITION_STOP;
				
				switch (transitionAction)
				{
					case ACTION_PUSH_ITEM :
						executeMenuAction((short) -1);
						break;
						
					case ACTION_GO_BACK :
						closeMenu();
						break;
						
					default :
						break;
				}
			}
			else
			{
				transitionMode = TRANSITION_STOP;
			}
		}
		
		return true;
	}

	/**
	 * selectedPack is the pack number 1 to 3. It is used zero-padded in the resource name ("01")
	 * and as the record id.
	 */
	private final void selectPack(final short index)
	{
		// Item 0 gives pack 1, packPath "01", resource "/pack01.dat" and record 1. readPackInfo
		// re-reads title, level count and graphics id, and loadGame loads that pack's progress.
		selectedPack = index + 1;
		packPath = (selectedPack <= 9 ? "0" : "") + selectedPack;
		packTitle = menuLabels[index];
		readPackInfo(packPath);
		loadGame(selectedPack);
	}

	/**
	 * offset points at the code inside LANG_CODES; the chosen code is saved with the options at
	 * once.
	 */
	private final void selectLanguage(final short offset)
	{
		this.languageCode = LANG_CODES.substring(offset, LANG_CODES.indexOf(';', offset));
		this.setLanguage(this.languageCode);
		this.saveOptions();
	}

	/**
	 * Runs the chosen item; action -1 means the selected item's code. Menus 7 and 8 use that code
	 * as an item index or LANG_CODES offset, and other menus switch on action codes. Each branch
	 * that opens a new screen pushes the current menu first so that screen can pop back to it.
	 */
	private final boolean executeMenuAction(final short action)
	{
		short selected;
		
		if (action == -1)
		{
			selected = menuActions[selectedItem];
		}
		else
		{
			selected = action;
		}
		
		if (menuId == 7)
		{
			selectPack(selected);
			// The pack selection menu is pushed, so the pack menu's back key returns to it.
			pushMenu();
			showMenu(1, 0, 0);
			return true;
		}
		
		if (menuId == 8)
		{
			selectLanguage(selected);
			
			// On a first start no menu was pushed, so firstRun is cleared and the main menu is
			// opened directly.
			if (!firstRun)
			{
				popMenu();
			}
			else
			{
				firstRun = false;
				showMenu(0, 0, 0);
			}
			
			return true;
		}
		
		switch (selected)
		{
			case 0 :
				pushMenu();
				showMenu(7, 0, 0);
				return true;
				
			case 2 :
				// Type 1 dialog; it returns true only when the left soft key or Fire confirms.
				if (showDialog(texts[35], 1, false))
				{
					midlet.destroyApp(true);
				}
				
				return true;
				
			case 3 :
				pushMenu();
				showMenu(6, 0, 0);
				return true;
				
			case 4 :
				pushMenu();
				showText(texts[46] + texts[47] + texts[48], true);
				return true;
				
			case 10 :
				pushMenu();
				continueGame();
				return true;
				
			case 11 :
				pushMenu();
				newGame();
				return true;
				
			case 12 :
				pushMenu();
				showHighScores();
				return true;
				
			case 13 :
				pushMenu();
				showMenu(9, 0, 0);
				return true;
				
			case 20 :
				if (showDialog(texts[36], 1, false))
				{
					closeMenu();
					// Stores the restarts left and the box layout so the pack menu can continue
					// this level.
					finishedRestarts = (byte) restartsLeft;
					// The record carries the box layout, so continuing later restores this level
					// as it stands.
					saveGame(selectedPack, true);
					releaseLevel();
					// Returns to the pack menu that was pushed when the game was started from it.
					popMenu();
				}
				
				return true;
				
			case 21 :
				closeMenu();
				// Restarting a level costs one of restartsLeft.
				restartsLeft--;
				// Restarts the same level; the current levelPassed is passed on and decides
				// whether the intro message appears.
				startLevel(levelPassed, false);
				return true;
				
			case 22 :
				closeMenu();
				// With no restarts left, only the levels before the current one count as finished.
				finishedLevel = (byte) (currentLevel - 1);
				// The high score screen is a text page that pops back to the pack menu when
				// closed.
				enterHighScore();
				releaseLevel();
				showHighScores();
				return true;
				
			case 60 :
				pushMenu();
				showMenu(8, 0, 0);
				return true;
				
			case 61 :
			case 62 :
				if (musicOn == 1)
				{
					musicOn = 0;
				}
				else
				{
					musicOn = 1;
				}
				
				// Only action 61 starts or stops playback; action 62 only flips and saves the
				// flag.
				if (selected == 61)
				{
					if (musicOn == 1)
					{
						playMusic("/title.mid", 3, true);
					}
					else
					{
						stopMusic();
					}
				}
				
				saveOptions();
				// The menu stays open, so the label is replaced in place and the redraw is
				// triggered by updateMenu's true result.
				menuLabels[selectedItem] = texts[musicOn == 1 ? 22 : 23];
				return true;
				
			case 70 :
			case 71 :
			case 72 :
			{
				pushMenu();
				String text;
				
				if (selected == 70)
				{
					text = texts[43];
				}
				else if (selected == 71)
				{
					text = texts[45];
				}
				else
				{
					text = texts[44];
				}
				
				showText(text, true);
				return true;
			}
			
			default :
				return false;
		}
	}

	/**
	 * Starts a slide in (show) or out (hide) of 18 steps. action is read only by updateMenu, after
	 * a hide ends.
	 */
	private final void setTransition(final boolean show, final int action)
	{
		transitionMode = show ? TRANSITION_SHOW : TRANSITION_HIDE;
		transitionAction = (byte) action;
		transitionTimer = NUM_TRANSITION_FRAMES;
	}

	/**
	 * Stacked menus pop back to the previous menu; the overlay returns to the state below it.
	 */
	private final boolean closeMenu()
	{
		if (menuStacked)
		{
			popMenu();
		}
		else
		{
			overlayOpen = false;
			gameState = previousState;
		}
		
		return true;
	}

	/**
	 * Ranks finishedLevel and finishedScore against the list. With the default list (level 1,
	 * scores 30 to 39), finishing level 3 ranks first, and level 1 with score 35 ranks seventh
	 * (index 6, before 36).
	 */
	private final void enterHighScore()
	{
		if (finishedLevel > 0)
		{
			int rank = -1;
			
			for (int n = 0; rank == -1 && n < RANKING_MAX; n++)
			{
				if (finishedLevel > rankLevels[n])
				{
					rank = n;
				}
				else if (finishedLevel == rankLevels[n] && finishedScore < rankScores[n])
				{
					rank = n;
				}
			}
			
			if (rank != -1)
			{
				// Opens the modal name editor, 6 letters, with the last name as the start text.
				playerName = editText(texts[52], 6, false, -1, -1, playerName, false);
				saveOptions();
				
				// Shifts the entries from rank downward, dropping the last one.
				for (int n = RANKING_MAX - 2; n >= rank; n--)
				{
					rankLevels[n + 1] = rankLevels[n];
					rankScores[n + 1] = rankScores[n];
					rankNames[n + 1] = rankNames[n];
				}
				
				rankLevels[rank] = finishedLevel;
				rankScores[rank] = finishedScore;
				rankNames[rank] = playerName;
			}
		}
		
		// Clearing finishedLevel removes the continue item from the pack menu, and the record is
		// saved without a layout.
		finishedLevel = 0;
		saveGame(selectedPack, false);
	}

	/**
	 * Builds a text page with '#' line breaks and '[' ']' highlights. The first default entry
	 * becomes "01. PLAYER#[" + texts[50] + "01#" + texts[51] + "30]##".
	 */
	private final void showHighScores()
	{
		final StringBuffer buffer = new StringBuffer();
		buffer.append(texts[49]);
		buffer.append("##");
		
		for (int n = 0; n < RANKING_MAX; n++)
		{
			// Pads the place number to two digits: "01." to "09.", then "10.".
			if (n < 9)
			{
				buffer.append('0');
			}
			
			buffer.append(n + 1);
			buffer.append(". ");
			buffer.append(rankNames[n]);
			buffer.append("#[");
			buffer.append(texts[50]);
			
			if (rankLevels[n] <= 9)
			{
				buffer.append('0');
			}
			
			buffer.append(rankLevels[n]);
			buffer.append('#');
			buffer.append(texts[51]);
			buffer.append(rankScores[n]);
			
			if (n < 9)
			{
				buffer.append("]##");
			}
		}
		
		showText(buffer.toString(), true);
	}

	/**
	 * Lays the text out for the whole play area and slides it in. The state to return to is kept
	 * only when not already on a text page.
	 */
	private final void showText(final String text, final boolean returnAfterText)
	{
		layoutText(text, 0, screenWidth, playAreaHeight, largeFont);
		this.returnAfterText = returnAfterText;
		setTransition(true, ACTION_NONE);
		
		if (gameState != STATE_TEXT)
		{
			stateBeforeText = gameState;
			gameState = STATE_TEXT;
		}
	}

	/**
	 * Up and Down are not cleared here, so a held key scrolls one line per update.
	 */
	private final boolean updateText()
	{
		if (transitionMode == TRANSITION_STOP)
		{
			if (keyDown)
			{
				if (textScrollLine + textLinesPerPage < textLineCount)
				{
					textScrollLine++;
					return true;
				}
			}
			else if (keyUp)
			{
				if (textScrollLine > 0)
				{
					textScrollLine--;
					return true;
				}
			}
			else if (keySoftRight)
			{
				keySoftRight = false;
				setTransition(false, ACTION_NONE);
				return true;
			}
			
			return false;
		}
		
		transitionTimer--;
		
		if (transitionTimer < 0)
		{
			transitionTimer = 0;
			
			// Restores the state from before the text first. When returnAfterText is set, popMenu
			// then records that state as previousState on its way to the menu.
			if (transitionMode == TRANSITION_HIDE)
			{
				transitionMode = TRANSITION_STOP;
				textLines.removeAllElements();
				gameState = stateBeforeText;
				
				if (returnAfterText)
				{
					popMenu();
				}
			}
			else
			{
				transitionMode = TRANSITION_STOP;
			}
		}
		
		return true;
	}

	/**
	 * Plays the cleared tune once and shows the waving text screen with a fresh slide-in.
	 */
	private final void showGameCleared()
	{
		if (musicOn == 1)
		{
			playMusic("/cleared.mid", 3, false);
		}
		
		setTransition(true, ACTION_NONE);
		repaintNeeded = true;
		gameState = STATE_CLEARED;
	}

	/**
	 * Waits on the logo for Fire or a soft key, slides it out, then moves to STATE_INTRO so the
	 * next update runs initialize().
	 */
	private final boolean updateLogo()
	{
		if (transitionMode == TRANSITION_STOP)
		{
			if (!keyFire && !keySoftLeft && !keySoftRight)
			{
				return false;
			}
			
			keySoftRight = false;
			keySoftLeft = false;
			keyFire = false;
			setTransition(false, ACTION_NONE);
			return true;
		}
		
		transitionTimer--;
		
		if (transitionTimer < 0)
		{
			transitionTimer = 0;
			
			if (transitionMode == TRANSITION_HIDE)
			{
				// Paints the empty end of the slide before the state changes and the logo image is
				// dropped.
				this.repaint();
				this.serviceRepaints();
				gameState = STATE_INTRO;
				brandImage = null;
				return false;
			}
			
			transitionMode = TRANSITION_STOP;
		}
		
		return true;
	}

	/**
	 * Waits for Fire or the left soft key. When the slide-out ends, it enters the ranking and
	 * shows the high scores.
	 */
	private final void updateCleared()
	{
		if (transitionMode == TRANSITION_STOP)
		{
			if (keySoftLeft || keyFire)
			{
				keyFire = false;
				keySoftLeft = false;
				setTransition(false, ACTION_NONE);
			}
		}
		else
		{
			transitionTimer--;
			
			if (transitionTimer < 0)
			{
				transitionTimer = 0;
				
				if (transitionMode == TRANSITION_HIDE)
				{
					// The whole pack is done, so the last level counts as finished.
					finishedLevel = (byte) currentLevel;
					enterHighScore();
					releaseLevel();
					showHighScores();
				}
				else
				{
					transitionMode = TRANSITION_STOP;
				}
			}
			
			// The soft key label on the backdrop slides too, so the backdrop is redrawn on every
			// slide step.
			repaintNeeded = true;
		}
		
		// The wave keeps moving in every phase of this screen.
		wavePhase = (wavePhase + 1) % NUM_WAVE_FRAMES;
	}

	// runs its own loop until the dialog is closed; returns true if confirmed
	private final boolean showDialog(final String text, final int dialogType, final boolean repaintAfter)
	{
		// Runs on the calling thread, so update() is not called until it returns, while the key
		// callbacks still set flags. It shares textLines and the layout fields with text screens
		// and messages, and empties textLines on exit.
		final int oldState = this.gameState;
		int result = -1;
		byte frame = 0;
		boolean changed = false;
		boolean canConfirm = false;
		boolean canCancel = false;
		
		this.gameState = STATE_DIALOG;
		this.dialogType = dialogType;
		layoutText(text, 0, screenWidth, playAreaHeight, largeFont);
		
		// Type 0 can only confirm; type 1 can confirm with the left soft key or Fire, or cancel
		// with the right soft key.
		switch (dialogType)
		{
			case 0 :
				canConfirm = true;
				break;
				
			case 1 :
				canCancel = true;
				canConfirm = true;
				break;
				
			default :
				break;
		}
		
		setTransition(true, ACTION_NONE);
		this.repaint();
		this.serviceRepaints();
		
		do
		{
			final long time = System.currentTimeMillis();
			
			// Scrolling works only once the slide has stopped, and Up and Down scroll on every
			// step while held.
			if (transitionMode == TRANSITION_STOP)
			{
				if (keyDown)
				{
					if (textScrollLine + textLinesPerPage < textLineCount)
					{
						textScrollLine++;
						changed = true;
					}
				}
				else if (keyUp)
				{
					if (textScrollLine > 0)
					{
						textScrollLine--;
						changed = true;
					}
				}
				else if (canConfirm && (keySoftLeft || keyFire))
				{
					keyFire = false;
					keySoftLeft = false;
					result = 0;
					setTransition(false, ACTION_NONE);
				}
				else if (canCancel && keySoftRight)
				{
					keySoftRight = false;
					result = 1;
					setTransition(false, ACTION_NONE);
				}
			}
			else
			{
				transitionTimer--;
				
				if (transitionTimer < 0)
				{
					transitionTimer = 0;
					transitionMode = TRANSITION_STOP;
				}
				
				changed = true;
			}
			
			if (changed)
			{
				// Repaints on every second step that had a change, about every 62 ms at this 31 ms
				// pace.
				if (frame % 2 == 0)
				{
					this.repaint();
					this.serviceRepaints();
					changed = false;
				}
				
				frame++;
			}
			
			// Same 10 ms reserve as run(), with a 31 ms target.
			final long usedTime = System.currentTimeMillis() - time + 10;
			
			if (usedTime < 31)
			{
				try
				{
					Thread.sleep(31 - usedTime);
				}
				catch (final Exception e)
				{
				}
			}
		}
		while (!quitRequested && (result == -1 || transitionMode != TRANSITION_STOP));
		
		// The loop ended with a choice made and the slide-out finished.
		textLines.removeAllElements();
		this.gameState = oldState;
		
		// A menu underneath gets a fresh slide-in and an immediate repaint.
		if (repaintAfter)
		{
			if (this.gameState == STATE_MENU)
			{
				setTransition(true, 0);
			}
			
			repaintNow();
		}
		
		// True only for a confirm (result 0); a cancel, or leaving through quitRequested, gives
		// false.
		return result == 0;
	}

	/**
	 * Paints synchronously: serviceRepaints returns once the pending paint has run.
	 */
	private final void repaintNow()
	{
		this.repaint();
		this.serviceRepaints();
	}

	// runs its own loop until a text has been entered; a quit keeps the initial text
	private final String editText(final String prompt, final int length, final boolean numeric, final int min, final int max, final String initial, final boolean repaintAfter)
	{
		// Modal grid editor: rows 0 to 2 hold letters, row 3 digits, row 4 delete. Arrows move the
		// grid cursor, Fire or the left soft key types the chosen character, and the right soft
		// key finishes once the text is not all blank (and in range when numeric).
		final int oldState = this.gameState;
		boolean changed = false;
		boolean done = false;
		String result = initial;
		
		// The third letter row holds umlauts for German and punctuation for other languages.
		if (activeLanguage.compareTo("de") == 0)
		{
			charSets[2] = "UVWXYZ \u00c4\u00d6\u00dc";
		}
		else
		{
			charSets[2] = "UVWXYZ .-*";
		}
		
		this.inputPrompt = prompt;
		this.inputLength = length;
		this.inputNumeric = numeric;
		inputChars = new char[length];
		
		final int initialLength = initial.length();
		
		for (int n = 0; n < length; n++)
		{
			// The field always holds exactly length characters, padded with spaces.
			inputChars[n] = n < initialLength ? initial.charAt(n) : ' ';
		}
		
		// Starts after the initial text but stays inside the field: "PLAYER" with length 6 gives
		// 6, clamped to 5.
		inputCursor = initialLength;
		
		if (inputCursor >= length)
		{
			inputCursor = length - 1;
		}
		
		// Numeric input starts on the digit row, and rows above it are never reached.
		final int firstRow = numeric ? 3 : 0;
		charColumn = 0;
		charRow = firstRow;
		this.gameState = STATE_EDITBOX;
		this.repaint();
		this.serviceRepaints();
		
		do
		{
			if (keyLeft)
			{
				keyLeft = false;
				
				// Left walks back through the cells and wraps from the start of the first row to
				// the delete row.
				if (charRow <= 3)
				{
					charColumn--;
					
					if (charColumn < 0)
					{
						charColumn = 9;
						charRow--;
						
						if (charRow < firstRow)
						{
							charRow = 4;
						}
					}
				}
				else
				{
					// From the delete row, Left moves to the last cell of row 3.
					charRow--;
					
					if (charRow <= 3)
					{
						charColumn = 9;
					}
				}
				
				changed = true;
			}
			else if (keyRight)
			{
				keyRight = false;
				
				if (charRow <= 3)
				{
					charColumn++;
					
					if (charColumn > 9)
					{
						charColumn = 0;
						charRow++;
					}
				}
				else
				{
					// From the delete row, Right wraps to the first cell of the first row.
					charRow++;
					
					if (charRow > 4)
					{
						charColumn = 0;
						charRow = firstRow;
					}
				}
				
				changed = true;
			}
			else if (keyUp)
			{
				keyUp = false;
				charRow--;
				
				if (charRow < firstRow)
				{
					charRow = 4;
				}
				
				changed = true;
			}
			else if (keyDown)
			{
				keyDown = false;
				charRow++;
				
				if (charRow > 4)
				{
					charRow = firstRow;
				}
				
				changed = true;
			}
			else if (!keyFire && !keySoftLeft)
			{
				// Reached only when neither Fire nor the left soft key is held; the else branch
				// below handles those.
				if (keySoftRight)
				{
					keySoftRight = false;
					
					// Finishing needs at least one non-space character; otherwise a notice dialog
					// appears and editing goes on.
					for (int n = 0; n < this.inputLength; n++)
					{
						if (inputChars[n] != ' ')
						{
							done = true;
							break;
						}
					}
					
					if (!done)
					{
						showDialog(this.texts[37], 0, true);
					}
					else
					{
						result = new String(inputChars).trim();
						
						if (numeric)
						{
							// An out-of-range number shows a dialog with the allowed range and
							// keeps editing.
							final int value = Integer.parseInt(result);
							
							if (value < min || value > max)
							{
								done = false;
								showDialog(this.texts[38] + min + this.texts[39] + max + this.texts[40], 0, true);
							}
						}
					}
				}
			}
			else
			{
				keySoftLeft = false;
				keyFire = false;
				
				final char selected = selectedChar();
				
				if (selected > '\0')
				{
					inputChars[inputCursor] = selected;
					
					if (inputCursor < inputLength - 1)
					{
						inputCursor++;
					}
					
					changed = true;
				}
				else
				{
					// the delete row was selected
					if (inputChars[inputCursor] == ' ' && inputCursor > 0)
					{
						inputCursor--;
					}
					
					inputChars[inputCursor] = ' ';
					changed = true;
				}
			}
			
			// Repaints only after a change; otherwise it idles for TIMER_INTERVAL.
			if (changed)
			{
				this.repaint();
				this.serviceRepaints();
				changed = false;
			}
			else
			{
				try
				{
					Thread.sleep(TIMER_INTERVAL);
				}
				catch (final Exception e)
				{
				}
			}
		}
		while (!quitRequested && !done);
		
		this.gameState = oldState;
		// The buffer is dropped and the string returned; a quit returns the last accepted text, at
		// first the initial text.
		inputChars = null;
		
		if (repaintAfter)
		{
			if (this.gameState == STATE_MENU)
			{
				setTransition(true, 0);
			}
			
			repaintNow();
		}
		
		return result;
	}

	// returns the selected character, or 0 for the delete row
	private final char selectedChar()
	{
		// charRow stays between 0 and 4 because the key handling wraps it, so the cast gives 0
		// only for the delete row.
		if (charRow <= 3)
		{
			return charSets[charRow].charAt(charColumn);
		}
		
		return (char) (charRow - 4);
	}

	// splits the text into lines; '#' breaks a line, '[' and ']' toggle highlighting
	private final void layoutText(final String text, final int top, final int width, final int height, final BitmapFont font)
	{
		// Word-wraps by character count, since every character advances by charAdvance. With 5
		// characters per line, "AB CD EF" becomes "AB" (the space ends the line and is dropped)
		// and "CD EF" (the last line runs to the end of the text).
		inMarkup = false;
		markupAtBreak = false;
		markupPrevLine = false;
		textMaxWidth = 0;
		textScrollLine = 0;
		this.textBody = text;
		this.textFont = font;
		
		if (textLines == null)
		{
			textLines = new Vector(30, 15);
		}
		else
		{
			textLines.removeAllElements();
		}
		
		// Leaves 9 pixels of margin and scroll bar space out of the width.
		maxCharsPerLine = (width - 3 - 6) / this.textFont.charAdvance;
		textLinesPerPage = (height - 1) / this.textFont.lineHeight;
		textLength = this.textBody.length();
		lineCharCount = 0;
		this.lineCount = 0;
		lineStart = 0;
		scanPos = 0;
		breakPos = -1;
		
		while (scanPos < textLength)
		{
			currentChar = this.textBody.charAt(scanPos);
			lineCharCount++;
			
			// Spaces and these punctuation marks are places where a line may end.
			if (currentChar != ' ' && currentChar != '.' && currentChar != ',' && currentChar != '-' && currentChar != ':' && currentChar != '!' && currentChar != '?' && currentChar != '&')
			{
				// '#', '[' and ']' are not counted toward the line length. '#' forces a break, and
				// the brackets switch the highlight state.
				if (currentChar == '#')
				{
					lineCharCount--;
					breakPos = scanPos;
					markupAtBreak = inMarkup;
				}
				else if (currentChar == '[')
				{
					lineCharCount--;
					inMarkup = true;
				}
				else if (currentChar == ']')
				{
					lineCharCount--;
					inMarkup = false;
				}
			}
			else
			{
				breakPos = scanPos;
				markupAtBreak = inMarkup;
			}
			
			// Keeps scanning while the line has room, no '#' was seen and the text goes on.
			if (lineCharCount < maxCharsPerLine && currentChar != '#' && scanPos < textLength - 1)
			{
				scanPos++;
				continue;
			}
			
			// With no break candidate, or at the end of the text, the line ends at the current
			// character.
			if (breakPos == -1 || scanPos >= textLength - 1)
			{
				breakPos = scanPos;
				markupAtBreak = inMarkup;
			}
			
			lineWidth = breakPos - lineStart + 1;
			currentChar = this.textBody.charAt(breakPos);
			
			// A space or '#' ending the line is not shown.
			if (currentChar == ' ' || currentChar == '#')
			{
				lineWidth--;
			}
			
			// bit 0: highlighted at start, bits 8-15: length, bits 16-31: start
			textLines.addElement(new Integer((markupPrevLine ? 1 : 0) | lineWidth << 8 | lineStart << 16));
			
			if (lineWidth > textMaxWidth)
			{
				textMaxWidth = lineWidth;
			}
			
			markupPrevLine = markupAtBreak;
			scanPos = breakPos + 1;
			
			// Skips one space that starts the next line.
			if (scanPos < textLength && this.textBody.charAt(scanPos) == ' ')
			{
				scanPos++;
			}
			
			// A highlight span open at the break carries on into the next line.
			inMarkup = markupAtBreak;
			lineStart = scanPos;
			breakPos = -1;
			lineCharCount = 0;
			this.lineCount++;
		}
		
		// Centres the shown lines vertically: height minus the drawn rows' height, halved, plus 1
		// and top.
		textY = top + 1 + (height - (textLinesPerPage <= this.lineCount ? textLinesPerPage : this.lineCount) * this.textFont.lineHeight >> 1);
		this.textX = top;
		this.textViewHeight = height;
		textLineCount = this.lineCount;
		
		if (textMaxWidth > 0)
		{
			// Turns the widest line's character count into pixels.
			textMaxWidth = this.textFont.charsWidth(textMaxWidth);
		}
	}

	// offset for sliding elements in and out during a transition
	private final int transitionOffset(final int distance)
	{
		switch (transitionMode)
		{
			case TRANSITION_STOP :
				return 0;
				
			// A SHOW slide starts at the full distance and eases to 0: at timer 9 with distance
			// 176, 31 * 176 >> 8 = 21 pixels.
			case TRANSITION_SHOW :
				return easeTable[transitionTimer] * distance >> 8;
				
			default :
				// A HIDE slide eases from 0 out to the full distance.
				return easeTable[NUM_TRANSITION_FRAMES - transitionTimer] * distance >> 8;
		}
	}

	/**
	 * Draws two animated 12-pixel markers on either side of the selected label. Its vertical
	 * layout must match drawMenu's, including the arrow space when items are hidden.
	 */
	private final void drawMenuCursor(final Graphics graphics)
	{
		animOffset = animFrame * ITEM_HEIGHT;
		lineAreaHeight = largeFont.lineHeight;
		firstVisibleLine = scrollTop;
		lastVisibleLine = firstVisibleLine + visibleItems;
		
		if (lastVisibleLine > itemCount)
		{
			lastVisibleLine = itemCount;
		}
		
		visibleLineCount = lastVisibleLine - firstVisibleLine;
		
		if (visibleLineCount >= itemCount)
		{
			panelY = (playAreaHeight - headerHeight - visibleLineCount * lineAreaHeight >> 1) + headerHeight;
		}
		else
		{
			panelY = (playAreaHeight - 1 - ARROW_HEIGHT - headerHeight - visibleLineCount * lineAreaHeight >> 1) + headerHeight;
		}
		
		// Moves down to the selected row and centres the marker on the character height.
		panelY += (selectedItem - scrollTop) * lineAreaHeight + (largeFont.charHeight - ITEM_HEIGHT >> 1);
		markerOffset = transitionOffset(screenWidth);
		
		// Even items slide their markers in from the left, odd items from the right.
		if (selectedItem % 2 == 0)
		{
			markerOffset = -markerOffset;
		}
		
		// The field is reused here for the label width in pixels.
		visibleLineCount = largeFont.stringWidth(menuLabels[selectedItem]);
		drawX = (screenWidth >> 1) - (visibleLineCount >> 1);
		drawClipped(graphics, selectImage, animOffset, 0, ITEM_HEIGHT, ITEM_HEIGHT, drawX - 2 - ITEM_HEIGHT + markerOffset, panelY);
		drawClipped(graphics, selectImage, animOffset, 0, ITEM_HEIGHT, ITEM_HEIGHT, drawX + visibleLineCount + 2 + markerOffset, panelY);
	}

	/**
	 * Draws the header or logo, the arrows or scroll bar, the visible items and the soft key
	 * labels. Full-screen menus draw into the cached backdrop, while the overlay is drawn directly
	 * over the game.
	 */
	private final void drawMenu(final Graphics graphics)
	{
		scrollBarX = 0;
		scrollBarY = 0;
		final BitmapFont font = this.largeFont;
		rowHeight = font.lineHeight;
		rowIndex = scrollTop;
		lastRow = rowIndex + visibleItems;
		
		if (lastRow > itemCount)
		{
			lastRow = itemCount;
		}
		
		visibleRowCount = lastRow - rowIndex;
		centerX = screenWidth >> 1;
		
		// Full-screen menus centre their rows in the play area below the header, leaving arrow
		// room when not every item fits.
		if (!overlayOpen)
		{
			if (visibleRowCount >= itemCount)
			{
				rowY = (playAreaHeight - headerHeight - visibleRowCount * rowHeight >> 1) + headerHeight;
			}
			else
			{
				rowY = (playAreaHeight - 1 - ARROW_HEIGHT - headerHeight - visibleRowCount * rowHeight >> 1) + headerHeight;
			}
			
			if (headerText != null)
			{
				// The header is centred in the space above the first row and slides up out of
				// view.
				font.drawString(graphics, headerText, centerX, (rowY - font.charHeight >> 1) - transitionOffset(rowY), 1, false);
			}
			else if (logoImage != null)
			{
				graphics.drawImage(logoImage, centerX, (rowY - logoImage.getHeight() >> 1) - transitionOffset(rowY), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			// The overlay box is centred and slides up by the screen height; its rows start inside
			// the 4-pixel margin.
			final int boxX = centerX - (menuBoxWidth >> 1);
			rowY = playAreaHeight - menuBoxHeight >> 1;
			drawFrame(graphics, boxX, rowY - transitionOffset(screenHeight), menuBoxWidth, menuBoxHeight);
			
			if (itemCount > visibleItems)
			{
				scrollBarX = boxX + menuBoxWidth - 2 - SCROLL_BAR_WIDTH;
				scrollBarY = rowY + 2;
				centerX = (screenWidth >> 1) - 3;
			}
			
			rowY += 4;
		}
		
		if (visibleRowCount < itemCount)
		{
			if (!overlayOpen)
			{
				int upX = centerX - 8;
				int downX = upX;
				slideOffset = transitionOffset(ARROW_HEIGHT + (screenHeight - playAreaHeight));
				
				// With items hidden both above and below, the two arrows sit side by side;
				// otherwise the single one is centred.
				if (scrollTop > 0 && scrollTop + visibleItems < itemCount)
				{
					upX = centerX - ARROW_WIDTH + 1;
					downX = centerX;
				}
				
				if (scrollTop > 0)
				{
					drawClipped(graphics, arrowImage, ARROW_WIDTH, 0, ARROW_WIDTH, ARROW_HEIGHT, upX, playAreaHeight - ARROW_HEIGHT + slideOffset);
				}
				
				if (scrollTop + visibleItems < itemCount)
				{
					drawClipped(graphics, arrowImage, 0, 0, ARROW_WIDTH, ARROW_HEIGHT, downX, playAreaHeight - ARROW_HEIGHT + slideOffset);
				}
			}
			else
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The scroll bar slides out to the right edge of the screen.
				drawScrollBar(graphics, true, scrollBarX + transitionOffset(screenWidth - scrollBarX), scrollBarY, SCROLL_BAR_WIDTH, menuBoxHeight - 4, itemCount, scrollTop, visibleRowCount);
			}
		}
		
		slideOffset = transitionOffset(screenWidth);
		
		while (rowIndex < lastRow)
		{
			// Even rows slide to the left and odd rows to the right; the selected row is drawn
			// highlighted.
			font.drawString(graphics, menuLabels[rowIndex], centerX - (rowIndex % 2 == 0 ? slideOffset : -slideOffset), rowY, 1, rowIndex == selectedItem);
			rowY += rowHeight;
			rowIndex++;
		}
		
		// The soft key strip slides down off the screen.
		slideOffset = transitionOffset(smallFont.charHeight + 4);
		
		if (overlayOpen)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(DIALOG_BACKGROUND_COLOR);
			graphics.fillRect(0, screenHeight - smallFont.charHeight - 4 + slideOffset, screenWidth, smallFont.charHeight + 4);
		}
		
		if (hasLeftSoftKey)
		{
			smallFont.drawString(graphics, texts[1], 2, screenHeight - smallFont.charHeight - 2 + slideOffset, 0, false);
		}
		
		if (hasRightSoftKey)
		{
			smallFont.drawString(graphics, texts[2], screenWidth - 2, screenHeight - smallFont.charHeight - 2 + slideOffset, 2, false);
		}
	}

	/**
	 * Draws a bar with a thumb for first..first + visible of total items. The menu and text use it
	 * vertically; the progress bar uses it horizontally with first 0, so the thumb grows from the
	 * left.
	 */
	private final void drawScrollBar(final Graphics graphics, final boolean vertical, final int x, final int y, final int width, final int length, final int total, final int first, final int visible)
	{
		// 16.16 fixed point step per item
		final int step = (length - 2 << 16) / total;
		// Rounds up: length 100, total 10 and visible 4 give a step of 642252 and a thumb of 40
		// pixels.
		final int thumbLength = step * visible + 65535 >> 16;
		int thumbPos;
		
		// With the same numbers, first 3 puts the thumb at 29. Once the end of the list is shown,
		// the thumb snaps to the bottom: 98 - 40 = 58.
		if (first < total - visible)
		{
			thumbPos = step * first >> 16;
		}
		else
		{
			thumbPos = length - 2 - thumbLength;
		}
		
		graphics.setColor(DIALOG_BACKGROUND_COLOR);
		
		if (vertical)
		{
			graphics.fillRect(x, y, width, length);
			graphics.setColor(DIALOG_BORDER_COLOR);
			graphics.drawRect(x, y, width - 1, length - 1);
			graphics.setColor(HIGHLIGHT_COLOR);
			graphics.fillRect(x + 1, y + 1 + thumbPos, width - 2, thumbLength);
		}
		else
		{
			graphics.fillRect(x, y, length, width);
			graphics.setColor(DIALOG_BORDER_COLOR);
			graphics.drawRect(x, y, length - 1, width - 1);
			graphics.setColor(HIGHLIGHT_COLOR);
			graphics.fillRect(x + 1 + thumbPos, y + 1, thumbLength, width - 2);
		}
	}

	/**
	 * Draws the laid-out lines from textScrollLine onward, each centred by its visible characters,
	 * with brackets switching bold on and off. noScrollBar suppresses the bar; withFrame draws a
	 * box sized to the text.
	 */
	private final void drawText(final Graphics graphics, final boolean noScrollBar, final boolean withFrame)
	{
		lineY = textY;
		hasScrollBar = noScrollBar ? false : textLineCount > textLinesPerPage;
		
		if (withFrame)
		{
			final int frameWidth = textMaxWidth + 8;
			final int frameHeight = textLineCount * textFont.lineHeight + 8;
			drawFrame(graphics, screenWidth - frameWidth >> 1, (playAreaHeight - frameHeight >> 1) - transitionOffset(screenHeight), frameWidth, frameHeight);
		}
		
		if (hasScrollBar)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawScrollBar(graphics, true, screenWidth - SCROLL_BAR_WIDTH - 1 + transitionOffset(7), lineY, SCROLL_BAR_WIDTH, textLinesPerPage * textFont.lineHeight - textFont.lineGap, textLineCount, textScrollLine, textLinesPerPage);
		}
		
		lineIndex = 0;
		textLineIndex = textScrollLine;
		textSlideOffset = transitionOffset(screenWidth);
		
		while (lineIndex < textLinesPerPage && textLineIndex < textLineCount)
		{
			// Unpacks the highlight bit, length and start stored by layoutText.
			lineFlags = ((Integer) textLines.elementAt(textLineIndex)).intValue();
			boldFlag = (lineFlags & 1) == 1;
			lineTextStart = lineFlags >>> 16 & 0xffff;
			lineEnd = lineTextStart + (lineFlags >>> 8 & 0xff);
			charCount = 0;
			charIndex = lineTextStart;
			
			// Counts only the printable characters, so brackets do not shift the centring.
			while (charIndex < lineEnd)
			{
				markupChar = textBody.charAt(charIndex);
				
				if (markupChar != '[' && markupChar != ']')
				{
					charCount++;
				}
				
				charIndex++;
			}
			
			// Centres the line, leaving 7 pixels for the scroll bar when shown; even and odd lines
			// slide in opposite directions.
			lineX = 1 + (screenWidth - 2 - (hasScrollBar ? 7 : 0) - textFont.charsWidth(charCount) >> 1) - (lineIndex % 2 == 0 ? textSlideOffset : -textSlideOffset);
			charIndex = lineTextStart;
			
			while (charIndex < lineEnd)
			{
				markupChar = textBody.charAt(charIndex);
				
				if (markupChar == '[')
				{
					boldFlag = true;
				}
				else if (markupChar == ']')
				{
					boldFlag = false;
				}
				else
				{
					textFont.drawChar(graphics, lineX, lineY, markupChar, boldFlag);
					lineX += textFont.charAdvance;
				}
				
				charIndex++;
			}
			
			lineY += textFont.lineHeight;
			lineIndex++;
			textLineIndex++;
		}
	}

	/**
	 * Text pages show only the right soft key label, which closes them.
	 */
	private final void paintText(final Graphics graphics)
	{
		drawText(graphics, false, false);
		smallFont.drawString(graphics, texts[2], screenWidth - 2, screenHeight - smallFont.charHeight - 2 + transitionOffset(smallFont.charHeight + 4), 2, false);
	}

	/**
	 * Cached backdrop of the cleared screen, with the left soft key label that continues.
	 */
	private final void paintClearedBackground(final Graphics graphics)
	{
		drawBackground(graphics);
		smallFont.drawString(graphics, texts[8], 2, screenHeight - smallFont.charHeight - 2 + transitionOffset(smallFont.charHeight + 4), 0, false);
	}

	/**
	 * The brand image sits in the middle of a black screen and slides vertically during the
	 * transition.
	 */
	private final void paintLogo(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(brandImage, screenWidth >> 1, (screenHeight >> 1) - transitionOffset(screenHeight), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Two waving lines, centred over three line heights of the play area.
	 */
	private final void paintCleared(final Graphics graphics)
	{
		int y = playAreaHeight - 3 * largeFont.lineHeight >> 1;
		drawWavingText(graphics, texts[33], y, wavePhase);
		y += largeFont.lineHeight << 1;
		drawWavingText(graphics, texts[34], y, wavePhase);
	}

	/**
	 * Each character's vertical offset is waveTable[(ch * n + phase) % 36] * halfHeight >> 8,
	 * minus halfHeight. With halfHeight 10 and entry 128 the character sits 5 pixels above y.
	 * Multiplying by n gives every character its own phase.
	 */
	private final void drawWavingText(final Graphics graphics, final String text, final int y, final int phase)
	{
		final int halfHeight = largeFont.charHeight >> 1;
		final int offset = transitionOffset(screenHeight);
		final int length = text.length();
		int x = screenWidth - largeFont.charsWidth(length) >> 1;
		
		for (int n = 0; n < length; n++)
		{
			final char ch = text.charAt(n);
			largeFont.drawChar(graphics, x, y - offset + (waveTable[(ch * n + phase) % NUM_WAVE_FRAMES] * halfHeight >> 8) - halfHeight, ch, false);
			x += largeFont.charAdvance;
		}
	}

	/**
	 * Draws a framed message over the game, without the scroll bar.
	 */
	private final void paintMessage(final Graphics graphics)
	{
		drawText(graphics, true, true);
		final int offset = transitionOffset(smallFont.charHeight + 4);
		
		// messages without a timeout wait for a key
		if (messageTimer == -1)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(DIALOG_BACKGROUND_COLOR);
			graphics.fillRect(0, screenHeight - smallFont.charHeight - 4 + offset, screenWidth, smallFont.charHeight + 4);
			smallFont.drawString(graphics, texts[8], 2, screenHeight - smallFont.charHeight - 2 + offset, 0, false);
		}
	}

	/**
	 * Two-pixel border with a filled inside.
	 */
	private final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.setColor(DIALOG_BORDER_COLOR);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		graphics.setColor(DIALOG_BACKGROUND_COLOR);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
	}

	/**
	 * Dialog text plus the soft key labels for its type.
	 */
	private final void paintDialog(final Graphics graphics)
	{
		drawText(graphics, false, false);
		String leftLabel = null;
		String rightLabel = null;
		final int offset = transitionOffset(smallFont.charHeight + 4);
		
		switch (dialogType)
		{
			case 0 :
				leftLabel = texts[5];
				break;
				
			case 1 :
				leftLabel = texts[3];
				rightLabel = texts[4];
				break;
				
			default :
				break;
		}
		
		if (leftLabel != null)
		{
			smallFont.drawString(graphics, leftLabel, 2, screenHeight - smallFont.charHeight - 2 + offset, 0, false);
		}
		
		if (rightLabel != null)
		{
			smallFont.drawString(graphics, rightLabel, screenWidth - 2, screenHeight - smallFont.charHeight - 2 + offset, 2, false);
		}
	}

	/**
	 * Sets up a progress screen with progressMax steps and paints step 0 at once.
	 */
	private final void showProgress(final String messageText, final int progressMax, final boolean messageBackground)
	{
		this.progressMax = progressMax;
		this.messageText = messageText;
		this.messageBackground = messageBackground;
		setProgress(0);
	}

	/**
	 * Switches to STATE_LOADING only for one synchronous paint; serviceRepaints returns after
	 * paint() has run with that state.
	 */
	private final void setProgress(final int progress)
	{
		final int oldState = this.gameState;
		this.gameState = STATE_LOADING;
		this.progress = progress;
		this.repaint();
		this.serviceRepaints();
		this.gameState = oldState;
	}

	/**
	 * Centred message above a horizontal bar whose thumb grows with progress; both branches use
	 * the small font.
	 */
	private final void paintProgress(final Graphics graphics)
	{
		final BitmapFont font;
		
		if (messageBackground)
		{
			drawBackground(graphics);
			font = this.smallFont;
		}
		else
		{
			graphics.setColor(DIALOG_BACKGROUND_COLOR);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			font = this.smallFont;
		}
		
		font.drawString(graphics, messageText, screenWidth >> 1, (screenHeight >> 1) - font.lineHeight, 1, false);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawScrollBar(graphics, false, 5, (screenHeight >> 1) + 1, 8, screenWidth - 10, progressMax, 0, progress);
	}

	/**
	 * A new game starts at level 1 with 10 restarts and no score.
	 */
	private final void newGame()
	{
		finishedLevel = 1;
		finishedScore = 0;
		bankedScore = 0;
		currentLevel = 1;
		restartsLeft = 10;
		startLevel(false, false);
	}

	/**
	 * Re-reads the pack record and resumes at its level, restarts and score, restoring the saved
	 * layout when one exists.
	 */
	private final void continueGame()
	{
		loadGame(selectedPack);
		bankedScore = finishedScore;
		currentLevel = finishedLevel;
		restartsLeft = finishedRestarts;
		startLevel(false, hasSavedGame);
	}

	// enlarges a level that is smaller than the screen and centers it
	private final void padLevel()
	{
		// For a 176 x 208 screen and a 4 x 8 level: extraWidth 48, so one column is added on each
		// side (6 columns, 192 pixels); extraHeight is negative, so no rows are added.
		int extraWidth = screenWidth - (levelCols << 5);
		int extraHeight = screenHeight - (levelRows << 5);
		
		if (extraWidth <= 0 && extraHeight <= 0)
		{
			updateAllWalls();
			return;
		}
		
		// Taken before the clamp, so an axis that exactly fills the screen is also locked.
		lockX = extraWidth >= 0;
		lockY = extraHeight >= 0;
		
		if (extraWidth < 0)
		{
			extraWidth = 0;
		}
		
		if (extraHeight < 0)
		{
			extraHeight = 0;
		}
		
		// Rounds the missing space up to tiles and splits it across both sides, rounding up: 48
		// pixels give 2 tiles, and (2 + 1) >> 1 = 1 per side.
		final int padCols = (extraWidth + 32 - 1 >> 5) + 1 >> 1;
		final int padRows = (extraHeight + 32 - 1 >> 5) + 1 >> 1;
		final int newCols = levelCols + (padCols << 1);
		final int newRows = levelRows + (padRows << 1);
		final byte[][] tiles = new byte[newRows][newCols];
		// The padding is wall for graphics set 0 and empty otherwise, matching isWall outside the
		// level.
		final byte fill = (byte) (isWall(-1, -1) ? 1 : 0);
		
		for (int row = 0; row < newRows; row++)
		{
			for (int col = 0; col < newCols; col++)
			{
				tiles[row][col] = fill;
			}
		}
		
		for (int row = 0; row < levelRows; row++)
		{
			for (int col = 0; col < levelCols; col++)
			{
				tiles[row + padRows][col + padCols] = levelTiles[row][col];
			}
		}
		
		levelCols = newCols;
		levelRows = newRows;
		levelTiles = tiles;
		minCol += padCols;
		maxCol += padCols;
		minRow += padRows;
		maxRow += padRows;
		// Wall shapes are recomputed from their neighbours, including the new padding.
		updateAllWalls();
		// Centres the view; in the example (192 - 176) >> 1 = 8. updateScroll leaves locked axes
		// at this value.
		viewX = (levelCols << 5) - screenWidth >> 1;
		viewY = (levelRows << 5) - screenHeight >> 1;
	}

	/**
	 * Loads the current level behind a 9-step progress bar and prepares the grid, graphics, boxes
	 * and view; restore applies the layout read by loadGame. It then enters STATE_GAME.
	 */
	private final void startLevel(final boolean levelPassed, final boolean restore)
	{
		int step = 0;
		stopMusic();
		this.levelPassed = levelPassed;
		brandImage = null;
		
		// On restore the box arrays still hold the cells read by readState, so they must not be
		// released before restoreState.
		if (!restore)
		{
			releaseBoxes();
		}
		
		showProgress(texts[27], 9, true);
		cursorImage = loadImageIfNull(cursorImage, "/cursor.png");
		step++;
		setProgress(step);
		
		// openLevel leaves the stream at the current level, and loadLevel closes it.
		final DataInputStream stream = openLevel(packPath, currentLevel);
		step++;
		setProgress(step);
		
		loadLevel(stream, false);
		step++;
		setProgress(step);
		
		lockY = false;
		lockX = false;
		// findBounds runs on the unpadded grid; padLevel then shifts the bounds by the padding.
		findBounds();
		padLevel();
		step++;
		setProgress(step);
		
		// Runs after padding, because writeState saved the cells in padded coordinates; they match
		// only while the level is padded the same way.
		if (restore)
		{
			restoreState();
		}
		
		// Images and map are kept between levels of the same graphics set and dropped when the set
		// changes.
		if (loadedGraphicsId != graphicsId)
		{
			loadedGraphicsId = graphicsId;
			tilesImage = null;
			vanishImage = null;
			levelBackImage = null;
			mapTiles = null;
		}
		
		if (mapTiles == null)
		{
			loadMap();
		}
		
		step++;
		setProgress(step);
		
		tilesImage = loadImageIfNull(tilesImage, "/" + graphicsId + "-tiles.png");
		step++;
		setProgress(step);
		
		vanishImage = loadImageIfNull(vanishImage, "/" + graphicsId + "-vanish.png");
		step++;
		setProgress(step);
		
		levelBackImage = loadImageIfNull(levelBackImage, "/" + graphicsId + "-back.png");
		step++;
		setProgress(step);
		
		// Runs after the restore, so the box count and occupancy masks follow the restored layout.
		initBoxes();
		updateViewLimits();
		
		if (!restore)
		{
			isPushing = false;
			// A fresh level starts the cursor in the middle cell.
			playerCol = levelCols >> 1;
			playerRow = levelRows >> 1;
		}
		
		cursorX = playerCol << 5;
		cursorY = playerRow << 5;
		moveOffsetX = 0;
		moveOffsetY = 0;
		moveCount = 0;
		needsRedraw = true;
		hintTile = -1;
		// Places the view, then invalidates the buffer, which menus drew into, and fills it for
		// that view.
		updateScroll();
		clearBuffer();
		fillBuffer(viewX, viewY);
		step++;
		setProgress(step);
		
		gameState = STATE_GAME;
		
		// The intro message closes by itself after 32 updates.
		if (!levelPassed)
		{
			showMessage(texts[28] + currentLevel + texts[29] + restartsLeft, (byte) 32, -1);
		}
		else
		{
			messageShowing = false;
		}
	}

	/**
	 * Largest scroll position: a 7 x 8 level (224 x 256 pixels) on a 176 x 208 view gives 48 and
	 * 48; smaller levels clamp to 0.
	 */
	private final void updateViewLimits()
	{
		maxViewX = (levelCols << 5) - viewWidth;
		maxViewY = (levelRows << 5) - viewHeight;
		
		if (maxViewX < 0)
		{
			maxViewX = 0;
		}
		
		if (maxViewY < 0)
		{
			maxViewY = 0;
		}
	}

	// finds the outermost rows and columns that are not completely walls
	private final void findBounds()
	{
		// Scans inward from the second row and column on each side, and stops at the first row or
		// column that holds a cell outside 1..16.
		maxRow = -1;
		minRow = -1;
		maxCol = -1;
		minCol = -1;
		
		int row = 1;
		
		while (minRow == -1)
		{
			int col = 1;
			
			while (minRow == -1 && col < levelCols - 1)
			{
				final byte tile = levelTiles[row][col];
				
				if (tile >= 1 && tile <= 16)
				{
					col++;
					continue;
				}
				
				minRow = row;
			}
			
			row++;
		}
		
		row = levelRows - 2;
		
		while (maxRow == -1)
		{
			int col = 1;
			
			while (maxRow == -1 && col < levelCols - 1)
			{
				final byte tile = levelTiles[row][col];
				
				if (tile >= 1 && tile <= 16)
				{
					col++;
					continue;
				}
				
				maxRow = row;
			}
			
			row--;
		}
		
		int col = 1;
		
		while (minCol == -1)
		{
			int scanRow = 1;
			
			while (minCol == -1 && scanRow < levelRows - 1)
			{
				final byte tile = levelTiles[scanRow][col];
				
				if (tile >= 1 && tile <= 16)
				{
					scanRow++;
					continue;
				}
				
				minCol = col;
			}
			
			col++;
		}
		
		col = levelCols - 2;
		
		while (maxCol == -1)
		{
			int scanRow = 1;
			
			while (maxCol == -1 && scanRow < levelRows - 1)
			{
				final byte tile = levelTiles[scanRow][col];
				
				if (tile >= 1 && tile <= 16)
				{
					scanRow++;
					continue;
				}
				
				maxCol = col;
			}
			
			col--;
		}
	}

	// counts the boxes and builds the occupancy bit masks (one int per column)
	private final void initBoxes()
	{
		// Each box and wall sets bit row in occupancy[col]; boxCount counts tiles 17 to 36.
		boxCount = 0;
		animCount = 0;
		occupancy = new int[levelCols];
		
		for (int row = 0; row < levelRows; row++)
		{
			final int bit = 1 << row;
			
			for (int col = 0; col < levelCols; col++)
			{
				final byte tile = levelTiles[row][col];
				
				if (tile >= 17 && tile <= 36)
				{
					boxCount++;
					occupancy[col] |= bit;
				}
				else if (tile >= 1 && tile <= 16)
				{
					occupancy[col] |= bit;
				}
			}
		}
		
		// The animation slots are sized for every box moving at once.
		boxTile = new byte[boxCount];
		animType = new byte[boxCount];
		animTimer = new byte[boxCount];
		animX = new int[boxCount];
		animY = new int[boxCount];
	}

	/**
	 * Drops all level data and images and asks the runtime to collect garbage before the next
	 * screen.
	 */
	private final void releaseLevel()
	{
		levelTiles = null;
		mapTiles = null;
		tilesImage = null;
		cursorImage = null;
		vanishImage = null;
		levelBackImage = null;
		releaseBoxes();
		System.gc();
	}

	private final void releaseBoxes()
	{
		occupancy = null;
		boxTile = null;
		animType = null;
		animTimer = null;
		animX = null;
		animY = null;
	}

	/**
	 * Reads a pack header: UTF title, byte level count, byte graphics id.
	 */
	private final void readPackInfo(final String pack)
	{
		final InputStream resource = getClass().getResourceAsStream("/pack" + pack + ".dat");
		
		if (resource == null)
		{
			showProgramError();
		}
		
		final DataInputStream stream = new DataInputStream(resource);
		
		try
		{
			packTitle = stream.readUTF();
			packLevelCount = stream.readByte();
			graphicsId = stream.readByte();
		}
		catch (final Exception e)
		{
			showProgramError();
		}
		
		try
		{
			stream.close();
		}
		catch (final IOException e)
		{
		}
	}

	// opens a level pack and skips to the given level
	private final DataInputStream openLevel(final String pack, final int level)
	{
		// Reads past the header, then skips levels 1 to level - 1: level 3 skips two levels and
		// leaves the stream at the third.
		DataInputStream stream = null;
		
		try
		{
			final InputStream resource = getClass().getResourceAsStream("/pack" + pack + ".dat");
			
			if (resource == null)
			{
				showProgramError();
			}
			
			stream = new DataInputStream(resource);
			stream.readUTF();
			stream.readByte();
			stream.readByte();
			
			for (int n = 1; n < level; n++)
			{
				readLevel(stream, false);
			}
		}
		catch (final Exception e)
		{
			showProgramError();
		}
		
		return stream;
	}

	/**
	 * Reads "/<id>-map.dat": a short it ignores, short columns, short rows, then rows of bytes.
	 */
	private final void loadMap()
	{
		try
		{
			final InputStream resource = getClass().getResourceAsStream("/" + graphicsId + "-map.dat");
			
			if (resource == null)
			{
				showProgramError();
			}
			
			final DataInputStream stream = new DataInputStream(resource);
			stream.readShort();
			mapCols = stream.readShort();
			mapRows = stream.readShort();
			mapTiles = new byte[mapRows][mapCols];
			
			for (int row = 0; row < mapRows; row++)
			{
				stream.readFully(mapTiles[row]);
			}
			
			stream.close();
		}
		catch (final Exception e)
		{
			showProgramError();
		}
	}

	/**
	 * One level entry: map offset x and y, columns, rows (signed bytes), then rows x cols tile
	 * bytes. keep loads it into the level fields; otherwise it is skipped and a short skip throws.
	 */
	private final void readLevel(final DataInputStream stream, final boolean keep) throws Exception
	{
		final byte offsetX = stream.readByte();
		final byte offsetY = stream.readByte();
		final byte cols = stream.readByte();
		final byte rows = stream.readByte();
		
		if (keep)
		{
			mapOffsetX = offsetX;
			mapOffsetY = offsetY;
			levelCols = cols;
			levelRows = rows;
			levelTiles = null;
			levelTiles = new byte[levelRows][levelCols];
			
			for (int row = 0; row < rows; row++)
			{
				stream.readFully(levelTiles[row]);
			}
		}
		else
		{
			final int size = cols * rows;
			
			if (stream.skipBytes(size) != size)
			{
				throw new Exception("Error skipping in level pack.");
			}
		}
	}

	/**
	 * Reads the level at the stream's position and always closes the stream; returns false after
	 * showing the error alert.
	 */
	private final boolean loadLevel(final DataInputStream stream, final boolean strict)
	{
		boolean loaded = true;
		
		try
		{
			readLevel(stream, true);
		}
		catch (final Exception e)
		{
			loaded = false;
			showProgramError();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (final Exception e)
			{
			}
		}
		
		return loaded;
	}

	/**
	 * Draws the background and, when the cell is not empty, a tile onto a clipped 32x32 cell.
	 * Background 6 comes from sheet row 1, column 2 (image drawn at x - 64, y - 32).
	 */
	private final void drawTile(final Graphics graphics, final byte tile, final int col, final int row, final int x, final int y)
	{
		graphics.setClip(x, y, 32, 32);
		final byte background = mapTiles[(row + mapOffsetY) % mapRows][(col + mapOffsetX) % mapCols];
		final int backgroundRow = background >> 2;
		graphics.drawImage(levelBackImage, x - (background - (backgroundRow << 2) << 5), y - (backgroundRow << 5), ANCHOR);
		
		if (tile != 0)
		{
			// A hinted box kind shows the first frame of its vanish sprites: tile 29 is index 12,
			// group 1, drawn from column 2, row 3.
			if (tile == hintTile && hintVisible)
			{
				final byte index = (byte) (tile - 17);
				final int group = index / 10;
				graphics.drawImage(vanishImage, x - (index - group * 10 << 5), y - (group * 3 << 5), ANCHOR);
			}
			else
			{
				// Tiles sheet of 6 columns: tile 20 is index 19, group 3, column 1.
				final byte index = (byte) (tile - 1);
				final int group = index / 6;
				graphics.drawImage(tilesImage, x - (index - group * 6 << 5), y - (group << 5), ANCHOR);
			}
		}
	}

	/**
	 * Moves the cursor one cell per step inside the bounds, grabs and pushes boxes, slides the
	 * cursor toward its target and scrolls the view. Only one arrow is acted on per step, in the
	 * order left, right, up, down.
	 */
	private final void updateCursor()
	{
		final int oldViewX = this.viewX;
		final int oldViewY = this.viewY;
		
		// Free movement waits until the previous step has arrived.
		if (!isPushing)
		{
			if (moveOffsetX == 0 && moveOffsetY == 0)
			{
				if (this.keyLeft)
				{
					if (playerCol > minCol)
					{
						playerCol--;
						moveOffsetX = -32;
					}
				}
				else if (keyRight)
				{
					if (playerCol < maxCol)
					{
						playerCol++;
						moveOffsetX = 32;
					}
				}
				else if (keyUp)
				{
					if (playerRow > minRow)
					{
						playerRow--;
						moveOffsetY = -32;
					}
				}
				else if (keyDown)
				{
					if (playerRow < maxRow)
					{
						playerRow++;
						moveOffsetY = 32;
					}
				}
				else if (keyFire)
				{
					keyFire = false;
					final byte tile = levelTiles[playerRow][playerCol];
					
					// grab a box that can be moved sideways
					if (tile >= 17 && tile <= 36 && (canMove(playerCol, playerRow, true) || canMove(playerCol, playerRow, false)))
					{
						cursorFrame = false;
						isPushing = true;
						
						// A flashing hint is switched off at once so the grabbed box is drawn
						// normally; the next hint waits HINT_DELAY frames.
						if (hintTile != -1)
						{
							hintVisible = false;
							redrawTiles((byte) hintTile);
							hintTile = -1;
						}
						
						hintDelay = HINT_DELAY;
					}
				}
				
				// A step begun by a fresh press moves at 4 pixels per update; steps continued by a
				// held key move at 8.
				if (anyKeyPressed)
				{
					stepped = true;
					anyKeyPressed = false;
				}
				else
				{
					stepped = false;
				}
			}
		}
		else if (levelTiles[playerRow][playerCol] != 0)
		{
			// The held box's tile is 0 while it slides, so a new push waits until it has landed in
			// the player's cell.
			if (!this.keyLeft && !keyRight)
			{
				if (keyFire || keyUp)
				{
					keyFire = false;
					isPushing = false;
				}
			}
			else
			{
				final boolean left = this.keyLeft;
				
				if (canMove(playerCol, playerRow, left))
				{
					// Marks the destination at once so no other box moves into it; the source bit
					// is cleared when the slide ends.
					occupancy[playerCol + (left ? -1 : 1)] |= 1 << playerRow;
					startAnimation(playerCol, playerRow, (byte) (left ? 1 : 2), (byte) 32, true);
					// Redraws the cleared source cell so the box is not drawn twice while it
					// slides.
					fillBuffer(this.viewX, this.viewY);
					playerCol += left ? -1 : 1;
					moveOffsetX = left ? -32 : 32;
					moveCount++;
				}
			}
		}
		
		if (moveOffsetX != 0)
		{
			// While pushing the cursor uses the slow speed, matching the box's 4 pixels per
			// update.
			final int speed = !isPushing && !stepped ? STEP_SPEED_FAST : STEP_SPEED_SLOW;
			
			if (moveOffsetX > 0)
			{
				moveOffsetX -= speed;
				cursorX += speed;
			}
			else
			{
				moveOffsetX += speed;
				cursorX -= speed;
			}
		}
		
		if (moveOffsetY != 0)
		{
			final int speed = !isPushing && !stepped ? STEP_SPEED_FAST : STEP_SPEED_SLOW;
			
			if (moveOffsetY > 0)
			{
				moveOffsetY -= speed;
				cursorY += speed;
			}
			else
			{
				moveOffsetY += speed;
				cursorY -= speed;
			}
		}
		
		updateScroll();
		
		// Without a scroll the buffer needs no edge update.
		if (this.viewX == oldViewX && this.viewY == oldViewY)
		{
			return;
		}
		
		updateBufferEdges(this.viewX, this.viewY);
	}

	// animation types: 1/2 move left/right, 3/4 fall, 5 about to vanish, 6 vanishing
	private final void updateAnimations()
	{
		// Advances slides, falls and vanishing. When something ended (or needsRedraw was set), it
		// starts new falls, marks matching boxes for removal and releases a grab that can no
		// longer move. Once no boxes are left, it shows the solved message.
		int index = 0;
		boolean redraw = this.needsRedraw;
		boolean changed = false;
		this.needsRedraw = false;
		
		while (index < animCount)
		{
			boolean removed = false;
			final byte type = animType[index];
			byte timer = animTimer[index];
			int x = animX[index];
			int y = animY[index];
			
			switch (type)
			{
				case 1 :
				case 2 :
					// A slide moves 4 pixels per update, 32 pixels in 8 updates.
					x += type == 1 ? -4 : 4;
					timer -= 4;
					
					if (timer <= 0)
					{
						// Clears the source column's bit: after a left slide from column 5, x >> 5
						// is 4 and 4 + 1 = 5.
						occupancy[(x >> 5) + (type == 1 ? 1 : -1)] &= ~(1 << (y >> 5));
						animX[index] = x;
						finishAnimation(index, true);
						changed = true;
						removed = true;
						redraw = true;
					}
					break;
					
				case 3 :
				case 4 :
					// A fall covers one cell in 8 updates; a box still unsupported then starts
					// another fall on the next check.
					y += 4;
					timer -= 4;
					
					if (timer <= 0)
					{
						final int col = x >> 5;
						final int row = y >> 5;
						
						// Only the top box of a falling stack frees its old cell; the lower boxes
						// move into cells the stack still fills.
						if (type == 4)
						{
							occupancy[col] &= ~(1 << (row - 1));
						}
						
						animY[index] = y;
						finishAnimation(index, true);
						changed = true;
						removed = true;
						redraw = true;
					}
					break;
					
				// Vanishing lasts 12 updates, after which the box leaves the count and its cell is
				// freed.
				case 6 :
					timer++;
					
					if (timer >= 12)
					{
						occupancy[x >> 5] &= ~(1 << (y >> 5));
						finishAnimation(index, false);
						removed = true;
						boxCount--;
						redraw = true;
					}
					break;
					
				default :
					break;
			}
			
			// A removed slot was refilled from the last slot, so the same index is examined again.
			if (!removed)
			{
				animX[index] = x;
				animY[index] = y;
				animTimer[index] = timer;
				index++;
			}
		}
		
		if (redraw)
		{
			// let unsupported boxes fall
			for (int row = 1; row < levelRows - 1; row++)
			{
				final int below = 1 << (row + 1);
				
				for (int col = 1; col < levelCols - 1; col++)
				{
					final byte tile = levelTiles[row][col];
					
					if (tile >= 17 && tile <= 36 && (occupancy[col] & below) == 0)
					{
						// A held box that falls pulls the cursor down with it and cancels the
						// sideways keys.
						if (isPushing && playerCol == col && playerRow == row)
						{
							playerRow++;
							moveOffsetY = 32;
							keyRight = false;
							keyLeft = false;
						}
						
						// Marks the cell below, then animates the box and every box stacked on it.
						occupancy[col] |= below;
						int last = startAnimation(col, row, (byte) 3, (byte) 32, true);
						int above = row - 1;
						boolean falling;
						
						do
						{
							falling = false;
							final byte aboveTile = levelTiles[above][col];
							
							if (aboveTile >= 17 && aboveTile <= 36)
							{
								last = startAnimation(col, above, (byte) 3, (byte) 32, true);
								falling = true;
							}
							
							above--;
						}
						while (falling);
						
						// The topmost falling box gets type 4, so its finish clears the stack's
						// old top cell: boxes in rows 3 and 4 of a column end in rows 4 and 5.
						animType[last] = 4;
						changed = true;
					}
				}
			}
			
			// remove boxes touching a box of the same kind
			for (int row = 1; row < levelRows - 1; row++)
			{
				for (int col = 1; col < levelCols - 1; col++)
				{
					final byte tile = levelTiles[row][col];
					
					// Only resting boxes are in levelTiles, so moving boxes never match. Marked
					// boxes keep their tiles until the loop below, so each neighbour of a group
					// still finds its partner when the scan reaches it.
					if (tile >= 17 && tile <= 36
						&& (removeIfMatch(tile, col - 1, row) || removeIfMatch(tile, col + 1, row) || removeIfMatch(tile, col, row - 1) || removeIfMatch(tile, col, row + 1)))
					{
						removeIfMatch(tile, col, row);
						changed = true;
					}
				}
			}
			
			// Type 5 marks are turned into vanishing boxes only after the whole scan.
			for (int n = 0; n < animCount; n++)
			{
				if (animType[n] == 5)
				{
					levelTiles[animY[n] >> 5][animX[n] >> 5] = 0;
					animType[n] = 6;
					animTimer[n] = 0;
				}
			}
			
			// A held box that can move neither way is let go.
			if (isPushing && moveOffsetX == 0 && moveOffsetY == 0 && !canMove(playerCol, playerRow, true) && !canMove(playerCol, playerRow, false))
			{
				isPushing = false;
				keyRight = false;
				keyLeft = false;
			}
		}
		
		if (changed)
		{
			fillBuffer(viewX, viewY);
		}
		
		// The solved message waits for a key (timer -1) and carries action 0; its score is the
		// banked total plus this level's pushes.
		if (boxCount <= 0)
		{
			showMessage(texts[30] + currentLevel + texts[31] + moveCount + texts[32] + (bankedScore + moveCount), (byte) -1, 0);
		}
	}

	private final void writeState(final DataOutputStream stream) throws IOException
	{
		// finish all running animations first
		while (animCount > 0)
		{
			// finishAnimation moves the last slot into slot 0, so the loop always works on slot 0
			// until none is left.
			final byte type = animType[0];
			
			switch (type)
			{
				case 1 :
				case 2 :
				{
					// Undoes the distance already covered (32 - timer), putting a sliding box back
					// into the cell it started from.
					final int remaining = 32 - animTimer[0];
					
					if (type == 1)
					{
						animX[0] += remaining;
						break;
					}
					
					animX[0] -= remaining;
					break;
				}
				
				case 3 :
				case 4 :
				{
					// Falling boxes are put back into the row they fell from.
					final int remaining = 32 - animTimer[0];
					animY[0] -= remaining;
					break;
				}
				
				default :
					break;
			}
			
			// Vanishing and marked boxes are placed back into levelTiles as well.
			finishAnimation(0, true);
		}
		
		// A step in progress already names its target cell, so the player is saved in the cell it
		// came from.
		if (moveOffsetX != 0)
		{
			playerCol += moveOffsetX < 0 ? 1 : -1;
		}
		
		if (moveOffsetY != 0)
		{
			playerRow += moveOffsetY < 0 ? 1 : -1;
		}
		
		// Layout: player column and row bytes, grab flag, box count short, then tile, column, row
		// bytes per box inside the bounds.
		stream.writeByte(playerCol);
		stream.writeByte(playerRow);
		stream.writeBoolean(isPushing);
		
		int count = 0;
		
		for (int row = this.minRow; row <= maxRow; row++)
		{
			for (int col = this.minCol; col <= maxCol; col++)
			{
				final byte tile = levelTiles[row][col];
				
				if (tile >= 17 && tile <= 36)
				{
					count++;
				}
			}
		}
		
		stream.writeShort(count);
		
		for (int row = this.minRow; row <= maxRow; row++)
		{
			for (int col = this.minCol; col <= maxCol; col++)
			{
				final byte tile = levelTiles[row][col];
				
				if (tile >= 17 && tile <= 36)
				{
					stream.writeByte(tile);
					stream.writeByte(col);
					stream.writeByte(row);
				}
			}
		}
	}

	/**
	 * Reads what writeState wrote. animX and animY hold cell columns and rows here, not pixels,
	 * until restoreState places them.
	 */
	private final void readState(final DataInputStream stream) throws IOException
	{
		playerCol = stream.readByte();
		playerRow = stream.readByte();
		isPushing = stream.readBoolean();
		boxCount = stream.readShort();
		boxTile = new byte[boxCount];
		animX = new int[boxCount];
		animY = new int[boxCount];
		
		for (int n = 0; n < boxCount; n++)
		{
			boxTile[n] = stream.readByte();
			animX[n] = stream.readByte();
			animY[n] = stream.readByte();
		}
	}

	/**
	 * Clears every box inside the bounds and places the saved boxes, then drops the carrier arrays
	 * and clears hasSavedGame so the layout is used once.
	 */
	private final void restoreState()
	{
		for (int row = this.minRow; row <= maxRow; row++)
		{
			for (int col = this.minCol; col <= maxCol; col++)
			{
				final byte tile = levelTiles[row][col];
				
				if (tile >= 17 && tile <= 36)
				{
					levelTiles[row][col] = 0;
				}
			}
		}
		
		for (int n = 0; n < boxCount; n++)
		{
			levelTiles[animY[n]][animX[n]] = boxTile[n];
		}
		
		boxTile = null;
		animX = null;
		animY = null;
		hasSavedGame = false;
	}

	// flashes a random box kind from time to time
	private final void updateHint()
	{
		// No hints while a box is held.
		if (isPushing)
		{
			return;
		}
		
		if (hintDelay > 0)
		{
			hintDelay--;
		}
		else if (hintTile == -1)
		{
			// Picks a box kind from 17 to 36 that differs from the last hint.
			do
			{
				hintTile = Math.abs(rng.nextInt()) % 20 + 17;
			}
			while (hintTile == lastHintTile);
			
			hintVisible = true;
			
			// A kind with no cell in the buffer window shows nothing, so another pick follows
			// after 12 updates.
			if (redrawTiles((byte) hintTile))
			{
				lastHintTile = hintTile;
				hintDelay = HINT_VISIBLE_DELAY;
			}
			else
			{
				hintTile = -1;
				hintDelay = 12;
				hintVisible = false;
			}
		}
		else
		{
			// Hides the hint, redraws its cells and waits HINT_DELAY updates for the next one.
			hintVisible = false;
			redrawTiles((byte) hintTile);
			hintTile = -1;
			hintDelay = HINT_DELAY;
		}
	}

	/**
	 * Marks the box at (col, row) for removal (type 5, tile kept) when it has the given kind; a
	 * held box is let go.
	 */
	private final boolean removeIfMatch(final byte tile, final int col, final int row)
	{
		if (levelTiles[row][col] == tile)
		{
			if (isPushing && playerCol == col && playerRow == row)
			{
				isPushing = false;
				keyRight = false;
				keyLeft = false;
			}
			
			startAnimation(col, row, (byte) 5, (byte) 0, false);
			return true;
		}
		
		return false;
	}

	/**
	 * True when the neighbouring column has a free bit in this row: column 5, row 3, moving left
	 * checks bit 8 of occupancy[4].
	 */
	private final boolean canMove(final int col, final int row, final boolean left)
	{
		final int bit = 1 << row;
		
		if (left)
		{
			return col > 0 && (occupancy[col - 1] & bit) == 0;
		}
		
		return col < levelCols - 1 && (occupancy[col + 1] & bit) == 0;
	}

	/**
	 * Starts or updates the animation of the box at (col, row) and returns its slot. A slot
	 * already holding this tile at this cell is reused, so a box is never animated twice.
	 */
	private final int startAnimation(final int col, final int row, final byte type, final byte timer, final boolean clearTile)
	{
		final byte tile = levelTiles[row][col];
		
		for (int n = 0; n < animCount; n++)
		{
			if (boxTile[n] == tile && animX[n] >> 5 == col && animY[n] >> 5 == row)
			{
				animType[n] = type;
				animTimer[n] = timer;
				return n;
			}
		}
		
		// Pushed and falling boxes leave levelTiles; marked boxes stay in it until they start
		// vanishing.
		if (clearTile)
		{
			levelTiles[row][col] = 0;
		}
		
		boxTile[animCount] = tile;
		animType[animCount] = type;
		animTimer[animCount] = timer;
		animX[animCount] = col << 5;
		animY[animCount] = row << 5;
		animCount++;
		return animCount - 1;
	}

	/**
	 * Ends an animation, optionally placing the box into levelTiles at its current cell, and fills
	 * the slot with the last one.
	 */
	private final void finishAnimation(final int index, final boolean placeTile)
	{
		final int col = animX[index] >> 5;
		final int row = animY[index] >> 5;
		
		if (placeTile)
		{
			levelTiles[row][col] = boxTile[index];
		}
		
		animCount--;
		boxTile[index] = boxTile[animCount];
		animType[index] = animType[animCount];
		animTimer[index] = animTimer[animCount];
		animX[index] = animX[animCount];
		animY[index] = animY[animCount];
	}

	private final void updateScroll()
	{
		if (!lockX)
		{
			// Centres the view on the cursor cell and clamps it: cursorX 64 on a 176-pixel view
			// gives 64 + 16 - 88 = -8, clamped to 0.
			viewX = cursorX + 16 - (viewWidth >> 1);
			
			if (viewX < 0)
			{
				viewX = 0;
			}
			else if (viewX > maxViewX)
			{
				viewX = maxViewX;
			}
		}
		
		if (!lockY)
		{
			viewY = cursorY + 16 - (viewHeight >> 1);
			
			if (viewY < 0)
			{
				viewY = 0;
			}
			else if (viewY > maxViewY)
			{
				viewY = maxViewY;
			}
		}
	}

	/**
	 * Flips the cursor frame every 16 updates, but not while a box is held.
	 */
	private final void updateBlink()
	{
		if (!isPushing && --blinkTimer <= 0)
		{
			cursorFrame = !cursorFrame;
			blinkTimer = 16;
		}
	}

	/**
	 * Closes a message after its timer or on Fire or the left soft key. When the solved message
	 * has slid out, it banks the score and either starts the next level or shows the cleared
	 * screen.
	 */
	private final boolean updateMessage()
	{
		if (transitionMode == TRANSITION_STOP)
		{
			if (messageTimer > 0)
			{
				if (--messageTimer <= 0)
				{
					setTransition(false, ACTION_NONE);
					return true;
				}
			}
			else if (keySoftLeft || keyFire)
			{
				keyFire = false;
				keySoftLeft = false;
				setTransition(false, ACTION_NONE);
				return true;
			}
			
			return false;
		}
		
		transitionTimer--;
		
		if (transitionTimer < 0)
		{
			transitionTimer = 0;
			
			if (transitionMode == TRANSITION_HIDE)
			{
				transitionMode = TRANSITION_STOP;
				messageShowing = false;
				textLines.removeAllElements();
				
				// the level was solved
				if (gameState == STATE_GAME && messageAction == 0)
				{
					if (!levelPassed)
					{
						// restartsLeft grows by one after every fifth level.
						if (currentLevel % 5 == 0)
						{
							restartsLeft++;
						}
						
						// The level's pushes join the banked score, which is copied to the record
						// fields with the restarts.
						bankedScore += moveCount;
						finishedScore = (short) bankedScore;
						finishedRestarts = (byte) restartsLeft;
						
						// The next level is saved as the level to continue from before it loads.
						if (currentLevel < packLevelCount)
						{
							currentLevel++;
							finishedLevel = (byte) currentLevel;
							saveGame(selectedPack, false);
							startLevel(false, false);
						}
						else
						{
							showGameCleared();
						}
					}
				}
			}
			else
			{
				transitionMode = TRANSITION_STOP;
			}
		}
		
		return true;
	}

	/**
	 * Lays the text out inside a 4-pixel margin and slides the message in at once. messageTimer is
	 * the number of updates before it closes by itself, or -1 to wait for a key.
	 */
	private final void showMessage(final String text, final byte messageTimer, final int action)
	{
		layoutText(text, 4, screenWidth - 8, playAreaHeight - 8, largeFont);
		this.messageTimer = messageTimer;
		messageAction = (byte) action;
		messageShowing = true;
		setTransition(true, 0);
		repaintNow();
	}

	/**
	 * Two 32-pixel cursor frames side by side, selected by cursorFrame.
	 */
	private final void paintCursor(final Graphics graphics)
	{
		drawClipped(graphics, cursorImage, cursorFrame ? 32 : 0, 0, 32, 32, cursorX - viewX, cursorY - viewY);
	}

	/**
	 * Draws boxes in motion over the buffer. Vanishing boxes step through three frames of their
	 * vanish column, (timer >> 2) giving 0 to 2: tile 29 at timer 9 uses source y (3 + 2) << 5 =
	 * 160.
	 */
	private final void paintAnimations(final Graphics graphics)
	{
		for (int n = 0; n < animCount; n++)
		{
			final byte tile = boxTile[n];
			
			if (animType[n] != 6)
			{
				final byte index = (byte) (tile - 1);
				final int group = index / 6;
				drawClipped(graphics, tilesImage, index - group * 6 << 5, group << 5, 32, 32, animX[n] - viewX, animY[n] - viewY);
			}
			else
			{
				final byte index = (byte) (tile - 17);
				final int group = index / 10;
				final int srcY = group * 3 + (animTimer[n] >> 2) << 5;
				drawClipped(graphics, vanishImage, index - group * 10 << 5, srcY, 32, 32, animX[n] - viewX, animY[n] - viewY);
			}
		}
	}

	private final void paintEditor(final Graphics graphics)
	{
		final int gapX = 3;
		final int gapY = 2;
		// Centres the prompt, field and grid vertically; numeric input has two grid rows (digits
		// and delete) instead of five.
		int top = playAreaHeight - (largeFont.lineHeight + 2 * smallFont.lineHeight + (inputNumeric ? 2 : 5) * smallFont.charHeight + (inputNumeric ? 4 : 7) * gapY + 7) >> 1;
		largeFont.drawString(graphics, inputPrompt, screenWidth >> 1, top, 1, false);
		top += largeFont.lineHeight + (smallFont.lineHeight >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// The field is as wide as inputLength characters plus padding.
		final int fieldWidth = smallFont.charsWidth(inputLength) + 4 + (smallFont.charPadding << 1);
		final int fieldX = screenWidth - fieldWidth >> 1;
		graphics.setColor(DIALOG_BACKGROUND_COLOR);
		graphics.fillRect(fieldX + 1, top + 1, fieldWidth - 2, smallFont.charHeight + 2);
		graphics.setColor(DIALOG_BORDER_COLOR);
		graphics.drawRect(fieldX, top, fieldWidth - 1, smallFont.charHeight + 3);
		graphics.setColor(HIGHLIGHT_COLOR);
		// The highlight marks the character at inputCursor.
		graphics.fillRect(fieldX + 2 + inputCursor * smallFont.charAdvance, top + 1, smallFont.charWidth + (smallFont.charPadding << 1), smallFont.charHeight + 2);
		smallFont.drawString(graphics, new String(inputChars), fieldX + 2 + smallFont.charPadding, top + 2, 0, false);
		top += smallFont.charHeight + 4 + (smallFont.lineHeight >> 1);
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(DIALOG_BACKGROUND_COLOR);
		
		final int gridWidth = 10 * smallFont.charWidth + 11 * gapX;
		final int gridHeight = (inputNumeric ? 2 : 5) * smallFont.charHeight + (inputNumeric ? 4 : 7) * gapY + 3;
		final int gridX = screenWidth - gridWidth >> 1;
		final int gridY = top;
		graphics.fillRect(gridX, top, gridWidth, gridHeight);
		graphics.setColor(DIALOG_BORDER_COLOR);
		graphics.drawRect(gridX, top, gridWidth - 1, gridHeight - 1);
		
		// The delete row lies under the character rows, separated by a line.
		final int deleteY = top + (inputNumeric ? 1 : 4) * smallFont.charHeight + (inputNumeric ? 2 : 5) * gapY + 1;
		graphics.drawLine(gridX, deleteY, gridX + gridWidth - 1, deleteY);
		
		int charY = top + (1 + gapY);
		
		for (int row = inputNumeric ? 3 : 0; row < 4; row++)
		{
			int charX = gridX + gapX;
			
			for (int col = 0; col < 10; col++)
			{
				smallFont.drawChar(graphics, charX, charY, charSets[row].charAt(col), true);
				charX += smallFont.charWidth + gapX;
			}
			
			charY += smallFont.charHeight + gapY;
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(HIGHLIGHT_COLOR);
		
		boolean deleteSelected = false;
		final char selected = selectedChar();
		
		// A character cell is highlighted with a white border; row 4 highlights the whole delete
		// row instead.
		if (selected > '\0')
		{
			final int cellX = gridX + (gapX + charColumn * (smallFont.charWidth + gapX));
			final int cellY = gridY + 1 + gapY + (inputNumeric ? charRow - 3 : charRow) * (smallFont.charHeight + gapY);
			graphics.fillRect(cellX - 2, cellY - 2, smallFont.charWidth + 4, smallFont.charHeight + 4);
			graphics.setColor(16777215);
			graphics.drawRect(cellX - 2, cellY - 2, smallFont.charWidth + 3, smallFont.charHeight + 3);
			smallFont.drawChar(graphics, cellX, cellY, selected, false);
		}
		else
		{
			graphics.fillRect(gridX + 1, deleteY + 1, gridWidth - 2, smallFont.charHeight + (gapY << 1));
			graphics.setColor(16777215);
			graphics.drawRect(gridX + 1, deleteY + 1, gridWidth - 3, smallFont.charHeight + (gapY << 1) - 1);
			deleteSelected = true;
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		smallFont.drawString(graphics, texts[6], screenWidth >> 1, deleteY + 1 + gapY, 1, !deleteSelected);
		smallFont.drawString(graphics, texts[1], 2, screenHeight - smallFont.charHeight - 2, 0, false);
		smallFont.drawString(graphics, texts[7], screenWidth - 2, screenHeight - smallFont.charHeight - 2, 2, false);
	}

	/**
	 * Opens an existing store without creating it; returns null when that fails, with a read error
	 * dialog unless silent.
	 */
	private final RecordStore openRecordStore(final String name, final boolean silent)
	{
		RecordStore store = null;
		
		try
		{
			store = RecordStore.openRecordStore(name, false);
		}
		catch (final Exception e)
		{
			if (!silent)
			{
				showDialog(this.texts[42], 0, true);
			}
		}
		
		return store;
	}

	/**
	 * Closes the store if open; errors only show a dialog when not silent.
	 */
	private final void closeRecordStore(final RecordStore store, final boolean silent)
	{
		if (store == null)
		{
			return;
		}
		
		try
		{
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
			if (!silent)
			{
				showDialog(this.texts[41], 0, true);
			}
		}
	}

	/**
	 * Returns false when the store could not be deleted, such as when it does not exist.
	 */
	private final boolean deleteRecordStore(final String name, final boolean silent)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
			return true;
		}
		catch (final Exception e)
		{
			if (!silent)
			{
				showDialog(this.texts[41], 0, true);
			}
			
			return false;
		}
	}

	/**
	 * Appends a record and returns its id, or -1 on failure, after a write error dialog.
	 */
	private final int addRecord(final RecordStore store, final byte[] data)
	{
		if (store == null)
		{
			return -1;
		}
		
		try
		{
			return store.addRecord(data, 0, data.length);
		}
		catch (final Exception e)
		{
			showDialog(this.texts[41], 0, true);
			return -1;
		}
	}

	/**
	 * Returns the record's bytes, or null when it cannot be read.
	 */
	private final byte[] readRecord(final RecordStore store, final int id)
	{
		if (store == null)
		{
			return null;
		}
		
		byte[] data = null;
		
		try
		{
			data = store.getRecord(id);
		}
		catch (final Exception e)
		{
			showDialog(this.texts[42], 0, true);
		}
		
		return data;
	}

	/**
	 * Replaces an existing record; returns false with a write error dialog on failure.
	 */
	private final boolean writeRecord(final RecordStore store, final int id, final byte[] data)
	{
		if (store == null)
		{
			return false;
		}
		
		try
		{
			store.setRecord(id, data, 0, data.length);
			return true;
		}
		catch (final Exception e)
		{
			showDialog(this.texts[41], 0, true);
			return false;
		}
	}

	// cells outside the level count as walls only for pack graphics 0
	private final boolean isWall(final int col, final int row)
	{
		if (col >= 0 && col < levelCols && row >= 0 && row < levelRows)
		{
			final byte tile = levelTiles[row][col];
			return tile >= 1 && tile <= 16;
		}
		
		// Decides whether a level edge looks closed when wall shapes are computed, and what
		// padLevel fills with.
		return graphicsId == 0;
	}

	// wall tile index from the open sides
	private final int wallTile(final boolean left, final boolean up, final boolean right, final boolean down)
	{
		// One bit per open side, plus 1: a wall open to the left and below gets 1 + 1 + 8 = 10, a
		// wall closed on all sides gets 1.
		return 1 + ((left ? 1 : 0) * 1 + (up ? 1 : 0) * 2 + (right ? 1 : 0) * 4 + (down ? 1 : 0) * 8);
	}

	/**
	 * Recomputes the shapes of the walls in the 3x3 block around (col, row), each from which of
	 * its four neighbours are not walls.
	 */
	private final void updateWallTiles(final int col, final int row)
	{
		int y = row - 1;
		
		for (int n = 0; n < 3; n++)
		{
			if (y >= 0 && y < levelRows)
			{
				int x = col - 1;
				
				for (int m = 0; m < 3; m++)
				{
					if (x >= 0 && x < levelCols && isWall(x, y))
					{
						levelTiles[y][x] = (byte) wallTile(!isWall(x - 1, y), !isWall(x, y - 1), !isWall(x + 1, y), !isWall(x, y + 1));
					}
					
					x++;
				}
			}
			
			y++;
		}
	}

	/**
	 * Recomputes every wall shape in the level.
	 */
	private final void updateAllWalls()
	{
		for (int row = 0; row < levelRows; row++)
		{
			for (int col = 0; col < levelCols; col++)
			{
				updateWallTiles(col, row);
			}
		}
	}
}
