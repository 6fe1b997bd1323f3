/*
 * Runs a layered tile-matching game on one full-screen canvas, driven by a worker thread. Each
 * pass of run() reads the latched key, advances the cursor and animations, updates the clocks,
 * then repaints and waits until paint() clears paintPending. The int state selects the screen in
 * its low byte, and higher bits mark menus, opening and closing fades, and item animations.
 * setScreen queues a change that updateTransitions completes once its fade ends. A map is read
 * into per-layer tile arrays with a column/row index, dealt at random, and kept current by
 * updateFree, selectTile and moveCursor. One shared MIDI Player plays the music.
 */
package mahjong;

import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MahjongCanvas extends FullCn implements Runnable, PlayerListener {

    // ==================== List row height ====================
    private static int rowHeight = 32;

    // ==================== Splash progress bar geometry ====================
    private int sliderWidth;
    /**
     * About 5% of the bar image width plus one pixel, taken off the right end of the bar; for a
     * 100 px bar this is 6.
     */
    private int sliderInset;
    /**
     * Pixels the splash slider moves left on each 100 ms tick of the splash loop in run().
     */
    private int repaintStep = 6;
    /**
     * 83% of the bar image height is the bar itself; the rest, barOverhang, is the strip beneath
     * it where the splash draws its spreading lines.
     */
    private int barHeight;
    /**
     * Canvas size copied from the screen size in initSplash; the splash layout is based on it.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int centerX;
    private int centerY;
    /**
     * Right end of the bar minus sliderInset; in the first splash phase the bar is drawn only from
     * the slider's right edge up to here.
     */
    private int barRight;
    private int barLeft;
    private int barTop;
    /**
     * Height of the strip under the bar. When it is zero, paint skips the line phase by jumping
     * progressX ahead.
     */
    private int barOverhang;
    /**
     * Splash and credits background, loaded in initSplash and showExitScreen and dropped by
     * releaseImages.
     */
    private Image backdrop;
    /**
     * Bar image for the splash, or a second image for the credits; both are centred on the screen.
     */
    private Image barImage;

    /**
     * Starts at the canvas width and falls by repaintStep every splash tick until it passes
     * -centerX. paint() picks the splash phase from where it lies relative to barLeft.
     */
    private int progressX;

    // ==================== Language names ====================
    private static String languageNameEn;
    /**
     * Display names read by loadLanguage. showLanguageMenu uses them as list rows,
     * updateTransitions matches them to choose a language file, and all six are set to null once a
     * language is applied.
     */
    private static String languageNameDe;
    private static String languageNameFr;
    private static String languageNameEs;
    private static String languageNameCs;
    private static String languageNameIt;

    // ==================== Theme system ====================
    private static Image coverImage;
    /**
     * Strip drawn at the bottom of the screen during play and behind in-game menus; panelHeight is
     * its height, and panelTop is derived from it.
     */
    private static Image panelImage;
    private static byte panelHeight;
    /**
     * Names of the MIDI tracks for play; run() picks one at random for each new game, and
     * playTrack adds ".mid".
     */
    private static String[] gameThemes;
    /**
     * Language string 0, passed to font.setCharset after each language load so the bitmap font can
     * map characters.
     */
    static String charset;

    // ==================== Audio ====================
    private static Player player;
    /**
     * Name of the last track that loaded; showNotify and the error paths in resumeMusic and
     * stopMusic rebuild the player from it.
     */
    private static String currentTrack;

    /**
     * Created in loadResources, so randomInRange cannot be used before resources load.
     */
    private Random random;

    // ==================== Map geometry ====================
    // per layer, 4 bytes per tile: column, row, tile type, flags (bit 0 blocked, bit 1 removed)
    private byte[][] tiles;
    /**
     * Indexed [layer][column][row]; holds the byte offset into tiles[layer] of the tile at that
     * cell, or -1 for an empty cell. Every layer has maxColumn + 1 columns and maxRow + 1 rows.
     */
    private short[][][] tileIndex;
    /**
     * Largest column and row in the map; screen positions and cursor limits are clamped to them.
     */
    private byte maxColumn;
    private byte maxRow;
    /**
     * Pixel origin of the board, computed in loadMapData from the map size and the cursor cell
     * size.
     */
    private static byte boardOffsetX;
    private static byte boardOffsetY;
    /**
     * Starts as the total tile count of the map and drops by two per matched pair; drawTileEffects
     * shows the win screen when it reaches zero or less.
     */
    private byte remainingTiles = 0;

    // ==================== Game state ====================
    private int[] tileCounts; // tile type << 16 | copies still to deal

    /**
     * Milliseconds of play. updateClock adds to it only while the state is exactly 1 with no flag
     * bits and the game is not suspended.
     */
    private long playTime;
    /**
     * Forces the next frame to repaint the whole screen rather than the dirty rectangle; paint()
     * clears it.
     */
    static boolean needsRedraw;
    /**
     * Set when the menu back buffer must be redrawn; drawMenuScreen redraws it and clears the
     * flag.
     */
    static boolean dirty;
    static boolean soundOn;
    /**
     * Layer of the selected tile, or -1; it is always set and cleared together with selIndex.
     */
    private int selLayer;
    private int selIndex; // -1 = none, index into tiles
    /**
     * Milliseconds since the last select, deselect, match or hint. Tile effects run while it is at
     * most 2048 and end on the first frame after that.
     */
    private long animTime;
    /**
     * gameClock value at the last drawBoard, so animTime grows by real elapsed game time only.
     */
    private long lastClock;
    /**
     * True in the second 250 ms of each 500 ms period; hinted and just-removed tiles are drawn
     * only then, so they blink.
     */
    private boolean blinkOn;
    /**
     * Keeps updateFrame to one full repaint when the tile effects end; it is re-armed while
     * effects run.
     */
    private boolean flashDone;
    /**
     * Position in the 2048 ms cursor animation; cursorClock is the gameClock value it was last
     * advanced at.
     */
    private long cursorPhase;
    private long cursorClock;
    /**
     * gameClock value when the cursor last changed pixel position; moveCursor uses it to find a
     * cursor stuck for over a second.
     */
    private long lastMoveClock;
    /**
     * Cursor pixel position at the end of the previous moveCursor call.
     */
    private long prevX;
    private long prevY;
    /**
     * Size of tile sprite 38. Neighbouring tiles overlap by 3 px, so cells step tileWidth - 3 and
     * tileHeight - 3 apart.
     */
    private byte tileWidth;
    private byte tileHeight;
    /**
     * Cursor sprite (93) size plus one; layerAtPoint and snapCursor use it to find the cursor's
     * far edges.
     */
    private byte cursorWidth;
    private byte cursorHeight;
    /**
     * Cursor position in fixed point with 8 fractional bits: the pixel is fixedX >> 8, so 2560
     * means pixel 10.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Displacement, in the same fixed point, that moveCursor tests before it commits it to fixedX
     * and fixedY.
     */
    private int slideDx;
    private int slideDy;
    /**
     * Pixel position the cursor settles on after it crosses onto another layer.
     */
    private int destX;
    private int destY;
    /**
     * Layer the cursor was on before it moved onto a different layer; while settling it differs
     * from targetLayer.
     */
    private byte prevLayer;
    /**
     * Grid cell under the cursor; selectTile acts on the tile at this cell on targetLayer.
     */
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Layer the cursor is drawn on; drawBoard draws the cursor just before the next layer up so
     * that higher tiles cover it.
     */
    private byte curLayer;
    /**
     * Pixel position of the cursor's cell, from screenX and screenY; sliding ends once the cursor
     * reaches it.
     */
    private int cellX;
    private int cellY;
    /**
     * Layer that selection uses and that a layer change settles onto.
     */
    private byte targetLayer;
    /**
     * Milliseconds since the current move began; handleGameInput accepts a new key only while it
     * is zero.
     */
    private long moveTime;
    /**
     * moveTime value when the key was released and the deceleration slide began.
     */
    private long slideStart;
    /**
     * Time spent settling onto another layer; the settle ends after 62 ms per layer crossed.
     */
    private long stillTime;
    /**
     * Time the slide may take, chosen so that the slowing motion covers the distance to the cell
     * exactly.
     */
    private long slideDuration;
    /**
     * Fixed-point position the slide started from; slide offsets are measured from it.
     */
    private int slideFromX;
    private int slideFromY;
    /**
     * Blocks a second fire press until the current tile effect ends; drawTileEffects clears it
     * after 2048 ms.
     */
    private boolean selectPressed;
    /**
     * Cursor phases: moving while a key is held, sliding to a cell after release, settling while
     * crossing layers; arrived means the settle target is fixed.
     */
    private boolean moving;
    private boolean sliding;
    private boolean settling;
    private boolean arrived;
    /**
     * Direction of travel, -1, 0 or 1 on one axis only; snapCursor updates only that axis.
     */
    private int stepX;
    private int stepY;

    // ==================== Tiles ====================
    private static byte[][] tileFrames;

    /**
     * Tiles that are free and have a free match elsewhere, divided by two; shown in the panel, and
     * zero leads to the no-moves screen.
     */
    private short freePairs;

    // ==================== App state ====================
    private int nextScreen;
    /**
     * Milliseconds into an 800 ms menu opening or closing fade; setPanelClip reveals or hides the
     * panel in proportion.
     */
    private long fadeTime;
    /**
     * Milliseconds into a 500 ms item animation (state bits 0x400 and 0x800).
     */
    private long blinkTime;
    /**
     * Size of the menu panel and of its back buffer, set in layoutMenu.
     */
    private int menuHeight;
    private int menuWidth;
    /**
     * Top-left of the menu panel, centred on the screen.
     */
    private int menuX;
    private int menuY;
    /**
     * Time since startTime as last seen by updateClock; updateTransitions takes the difference
     * from prevStateClock as its frame delta.
     */
    private long stateClock;
    private long prevStateClock;
    /**
     * Wall-clock time of the last screen switch; the fire key is ignored until confirmDelay has
     * passed since then.
     */
    private long stateStart;
    private long confirmDelay = 1400L; // wait before a menu accepts the fire key

    // ==================== Language ====================
    private int listIndex;
    /**
     * Index of the chosen language in the language list.
     */
    static byte currentLang;
    /**
     * Level last started from the level list; saved through ScoreStore and used as the starting
     * row of that list.
     */
    static byte chosenLevel;

    /**
     * First list item shown; drawList moves it so that listIndex stays on screen.
     */
    private int firstRow;
    /**
     * Row in the main menu, an index into menuOrder.
     */
    private int mainSel = 0;
    /**
     * Row chosen on the no-moves screen: 0 continues play, 1 returns to the main menu.
     */
    private int optSel = 0;
    /**
     * Row chosen in the pause and quit menus; updateTransitions resets it on each change of
     * screen.
     */
    private int listSel = 0;
    /**
     * High score table as alternating entries: a String name, then an Integer time in ms.
     */
    private Vector scores;

    // ==================== On-screen keyboard ====================
    private int keyCol = 0;
    /**
     * Selected key in the on-screen keyboard; handleNameEntry keeps keyCol within the length of
     * the row at keyRow.
     */
    private int keyRow = 0;
    /**
     * Characters offered for name entry, from language string 1; its first character also becomes
     * the font's fallback character.
     */
    private static String keyChars;
    /**
     * Keyboard rows of glyph indices. Every row but the last holds characters; the last holds the
     * two control keys.
     */
    private int[][] keyRows;
    /**
     * Whether the list highlight is drawn; in the list screens it blinks during the closing item
     * animation.
     */
    private boolean cursorVisible;
    /**
     * Time into the one-second blink of a chosen list row.
     */
    private long blinkAccum;
    /**
     * Number of list rows that fit in the panel; set in layoutMenu and recomputed for the level
     * list.
     */
    private static byte pageSize;

    /**
     * Picture strip drawn beside list rows: flags for languages, small maps for levels.
     */
    private Image listImage;

    /**
     * Rows of the current list screen: language names or level names.
     */
    private String[] listItems;

    /**
     * Offscreen image of the menu panel. Menus draw into it only when dirty, and each frame it is
     * drawn onto the screen.
     */
    private Image backBuffer;
    Graphics backGraphics;

    /**
     * Height of a line of bitmap text, used for text layout and panel positions.
     */
    static int fontHeight;

    // ==================== Main loop ====================
    public volatile Thread gameThread = null;

    /**
     * Keeps the run loop going; shutdown clears it, after which run destroys the MIDlet.
     */
    public boolean running;
    /**
     * Game time in ms; updateClock advances it only while not suspended, and drawBoard, drawCursor
     * and moveCursor measure their deltas against it.
     */
    public static long gameClock = 0L;
    /**
     * Base time; stateClock and elapsedOffset are measured from it.
     */
    public static long startTime;

    // ==================== Screen dispatch ====================
    // low byte = screen id; 0x80 menu, 0x100 opening, 0x200 closing, 0x400/0x800 item animation
    private int state;
    /**
     * Width of the fallback character, used as the text margin in panels.
     */
    private int charWidth;
    /**
     * Pixels left over after whole list rows fit; added to each row's y to push rows down.
     */
    private int pageRemainder;

    /**
     * Maps each main menu row to an action handled in handleInput: 0 new game, 1 help, 2 high
     * scores, 3 about, 4 exit, 5 sound. refreshMenuLabels replaces it with a six-entry array.
     */
    private byte[] menuOrder = {0, 2, 5, 1, 4};

    // ==================== Sprite atlas ====================
    static Glyph[] sprites;
    /**
     * Glyph tables: sprites for in-game frames and text, uiSprites for panel parts, highlights and
     * keys.
     */
    static Glyph[] uiSprites;

    /**
     * Maps each sheet path to a Hashtable of frame id to Glyph; loadAtlas fills it.
     */
    public static Hashtable atlasCache;

    /**
     * The value of now - startTime at the last updateClock, so each call adds only the time that
     * passed since the previous call.
     */
    public static long elapsedOffset;

    /**
     * Stops gameClock and playTime from advancing; set when a menu opens and cleared when play
     * resumes.
     */
    private boolean suspended = false;

    /**
     * Images by resource name; getImage fills it on demand.
     */
    public Hashtable imageCache;

    static int screenWidth = 176;
    /**
     * Height that can be drawn on: the full height, or the full height minus the panel during
     * play.
     */
    static int visibleHeight = 208;
    static int fullHeight = 208;
    /**
     * Top of the bottom panel; loadMapData centres the board vertically in the space above it.
     */
    static int panelTop;

    // key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key
    private byte keyCode;
    /**
     * Set on key release; handleInput then clears keyCode at the end of each pass until the next
     * press.
     */
    private boolean keyReleased;

    /**
     * gameClock value at the last moveCursor call.
     */
    long lastUpdate;

    /**
     * Main menu rows in the order refreshMenuLabels builds them; the sound row shows the current
     * sound state.
     */
    private String[] mainMenu;
    private String newGameLabel;
    private String highScoresLabel;
    private String helpTitle;
    private String aboutTitle;
    private String exitLabel;
    private String soundOnLabel;
    private String soundOffLabel;
    private String soundLabel;
    private String enterNameLabel;
    /**
     * Win and no-moves panels; the first entry of each is a title row, not a choice.
     */
    private String[] winLabels;
    private String[] noMovesLabels;
    /**
     * Pause menu rows; handleInput chooses the action by comparing the row text with each label.
     */
    private String[] pauseMenu;
    private String hintLabel;
    private String quitLabel;
    private String resumeLabel;
    /**
     * Quit confirmation: a question row, then yes and no.
     */
    private String[] quitLabels;
    private String selectLevelLabel;
    private String loadingLabel;
    private String aboutText;
    private String helpText;
    /**
     * Number of text lines that fit in the panel between its top and bottom caps.
     */
    private byte visibleRows;
    /**
     * Text line step: font height plus 2 px.
     */
    private byte lineHeight;
    /**
     * Title of the current text page, or null; when set it is the first wrapped line and is
     * centred.
     */
    private String dialogTitle;
    private String[] dialogLines;
    /**
     * Number of wrapped lines and the first one shown; scrollRow is clamped so the page never
     * scrolls past the last line.
     */
    private short lineCount;
    private short scrollRow;
    /**
     * Width that text pages wrap to: the panel width less both margins and the scroll bar.
     */
    private int textWidth;
    BitmapFont font;
    /**
     * Name typed on the keyboard; handleNameEntry keeps it short enough to leave room for a time.
     */
    private String enteredName;
    /**
     * Handshake between run and paint: run sets it before repaint and waits while it stays true,
     * and paint clears it and calls notifyAll.
     */
    private boolean paintPending;
    /**
     * Resource ids of the 20 level names, filled in loadResources and read by loadLanguage.
     */
    private static final byte[] stringIds = new byte[20];
    private static String[] mapNames;
    /**
     * During startup it holds the resource load time; on the exit screen it holds the start time
     * of the 2 s wait before shutdown.
     */
    private long loadStart;
    /**
     * Time at which the loading screen first ran; the map is loaded once it has shown for one
     * second.
     */
    private long loadingSince;
    private boolean loadingRequested;
    /**
     * Screen rectangle to repaint this frame; drawCover clips to it so that only that area is
     * redrawn over the cover image.
     */
    int dirtyLeft;
    int dirtyTop;
    int dirtyRight;
    int dirtyBottom;
    /**
     * Top-left corners of up to two tiles being animated; updateFrame widens the dirty rectangle
     * to include them.
     */
    private int markX1;
    private int markY1;
    private int markX2;
    private int markY2;

    /**
     * Starts with no key latched and asks for full-screen mode.
     */
    public MahjongCanvas() {
        super();
        keyCode = 0;
        lastUpdate = 0L;
        font = new BitmapFont();
        setFullScreenMode(true);
    }

    // ==================== MIDI ====================

    public final void playerUpdate(Player p, String event, Object eventData) {
    }

    /**
     * Builds the shared player for filename + ".mid", set to loop forever and prefetched but not
     * started; resumeMusic starts it. The sound label is refreshed first. On any failure the
     * method returns quietly and currentTrack keeps its old value.
     */
    private void playTrack(final String filename) {
        if (soundOn)    soundLabel = soundOnLabel;
        else   soundLabel = soundOffLabel;

        try {
            if (player != null) {
                // A closed player has no listener to remove.
                if (player.getState() != Player.CLOSED) {
                    player.removePlayerListener(this);
                }
                player.close();
                player = null;
            }

            player = Manager.createPlayer(
                            getClass().getResourceAsStream(
                                    new StringBuffer().append(filename).append(".mid").toString()),
                            "audio/midi");
            player.prefetch();
            // -1 makes the track loop without end.
            player.setLoopCount(-1);
            player.addPlayerListener(this);

            // Recorded only after the new player is ready, so the error paths always rebuild the
            // last track that loaded.
            currentTrack = filename;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Does nothing while sound is off; otherwise starts the prefetched player, which playTrack
     * never starts itself.
     */
    private void resumeMusic() {
        if (soundOn)
            try {
                // A running track is not restarted. A failure rebuilds the player after 300 ms and
                // tries once more.
                if (player != null && player.getState() != Player.CLOSED && player.getState() != Player.STARTED) {
                    player.start();
                }
                return;
            } catch (Exception exception) {
                try {
                    Thread.sleep(300L);
                } catch (Exception exception1) {
                }
                playTrack(currentTrack);
                try {
                    player.start();
                } catch (Exception exception1) {
                }
                return;
            }
    }

    /**
     * Stops only a started player. If stopping fails, the player is rebuilt with the same track,
     * which leaves it prefetched and silent.
     */
    private void stopMusic() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
            return;
        } catch (Exception exception) {
            try {
                Thread.sleep(300L);
            } catch (Exception exception1) {
            }

            playTrack(currentTrack);
            return;
        }
    }

    /**
     * Runs only with sound on: vibrates for 2048 ms on the shared display, then calls resumeMusic.
     */
    private void vibrate() {
        if (soundOn) {
            Display.getDisplay(Mahjong.getInstance()).vibrate(2048);
            resumeMusic();
        }
    }


    /**
     * Returns a value from lower up to upper - 1; equal bounds return lower and reversed bounds
     * return Integer.MIN_VALUE. For example, (0, 6) gives 0 to 5.
     */
    private int randomInRange(int lower, int upper) {
        if (upper == lower) return lower;
        if (upper < lower) return Integer.MIN_VALUE;
        // The modulo keeps the result within the width of the range, and adding lower shifts it
        // into place.
        return Math.abs(random.nextInt()) % (upper - lower) + lower;
    }

    /**
     * Integer square root by Newton's method. A first guess from the size of n makes 20 rounds
     * enough; for example n = 400 starts at 22, then gives 20 and stays there.
     */
    private static int isqrt(int n) {
        int x = 0;

        // For n = 0 the guess 7 halves to 3, 1 and then 0, and the loop stops before it would
        // divide by zero.
        if (n > 1000000)      x = 2236;
        else if (n > 100000)     x = 710;
        else if (n > 10000)   x = 223;
        else if (n > 1000)    x = 70;
        else if (n > 100)     x = 22;
        else                    x = 7;

        for (int i = 0; i < 20; i++) {
            if (x == 0)
                break;
            x = (x + n / x) >> 1;
        }
        return x;
    }

    // ==================== Map loading ====================
    private void loadMapData(String filename) {
        // Reads a map: the shared header, one skipped byte, the largest column and row, the layer
        // count, then for each layer a tile count and a column/row pair per tile. Tile types start
        // at -1 and flags at 0, so dealing fills them later.
        InputStream in = null;
        try {
            // The stream comes from java.lang.Object, so the name is resolved as an absolute
            // resource path. The name readHeader returns is not used; only its checks matter here.
            readHeader(in = Class.forName("java.lang.Object").getResourceAsStream(filename));
            in.read();
            maxColumn = (byte) (in.read() & 0xff);
            maxRow = (byte) (in.read() & 0xff);
            // The layer count sets the number of layer arrays; each one is sized once its tile
            // count is read.
            tiles = new byte[(byte) (in.read() & 0xff)][];
            // Sized one past the largest column and row, so coordinates 0 to maxColumn and 0 to
            // maxRow are valid.
            tileIndex = new short[tiles.length][maxColumn + 1][maxRow + 1];

            short[][][] three = tileIndex;
            for ( int m =0; m < three.length; m++) {
                for ( int i =0; i < three[m].length; i++) {
                    for ( int j =0; j < three[m][i].length; j++) {
                        three[m][i][j] = -1;
                    }
                }
            }
            remainingTiles = 0;

            for (byte j = 0; j < tiles.length; j++) {
                int cnt = in.read() & 0xff;
                // Adds up every layer so that a win is detected after all tiles are matched.
                remainingTiles += cnt;
                tiles[j] = new byte[cnt * 4];
                byte[] tileData = tiles[j];

                for (int k = 0; k < cnt; k++) {
                    tileData[k * 4] = (byte) (in.read() & 0xff);
                    tileData[k * 4 + 1] = (byte) (in.read() & 0xff);
                    tileData[k * 4 + 2] = -1;
                    tileData[k * 4 + 3] = 0;
                    // The index stores the byte offset k * 4, not k, so lookups use it directly as
                    // a position in tiles[layer].
                    tileIndex[j][tileData[k * 4]][tileData[k * 4 + 1]] = (short) (k * 4);
                }
            }
            // On a read error the stream is closed and the data read so far is kept; the board
            // offsets below are computed in either case.
            in.close();
        } catch (Exception exception) {
            try {
                in.close();
            } catch (Exception ex) {}
        }
        // Centres the board horizontally. For example, with a width of 176, maxColumn 10 and
        // cursorWidth 15, the offset is (176 - 150 - 9) >> 1 = 8.
        boardOffsetX = (byte) (screenWidth - maxColumn * cursorWidth - 9 >> 1);
        // Adding 9 sets the board slightly lower than true centre within the space above the
        // panel.
        boardOffsetY = (byte) (panelTop - maxRow * cursorHeight + 9 >> 1);
    }

    /**
     * Sizes and centres the menu panel and the values derived from it. It needs the sprite tables
     * and the font to be loaded, and it builds the keyboard last because that uses charWidth.
     */
    private void layoutMenu() {
        refreshMenuLabels();

        Glyph back = uiSprites[5];
        menuWidth = back.width;
        // The panel is the larger of 75% of the visible height, rounded down to whole middle
        // strips, and five strips per main menu row, plus the top and bottom caps. For example,
        // height 208 and 4 px strips give 156, and 6 rows give 120, so 156 is used.
        menuHeight = Math.max(visibleHeight*75/100/back.height * back.height , 5*mainMenu.length*back.height) + uiSprites[3].height*2;
        menuX = screenWidth -menuWidth >> 1;
        menuY = fullHeight  - menuHeight>> 1;

        // Two spare rows below the panel leave room for the bottom cap, which drawPanelMenu places
        // half a strip lower.
        backBuffer = Image.createImage(menuWidth, menuHeight + 2);
        backGraphics = backBuffer.getGraphics();

        firstRow = 0;
        cursorVisible = true;
        stateClock = 0L;
        prevStateClock = 0L;
        charWidth = font.measureText(String.valueOf(BitmapFont.fallbackChar));
        lineHeight = (byte) (fontHeight +2);
        // List rows are rowHeight + 1 apart, below a 7 px top and one row's height for the title.
        // For example, menuHeight 180 and rowHeight 32 give (180 - 7 - 32) / 33 = 4 rows.
        pageSize = (byte) ((menuHeight -7 -rowHeight) /(rowHeight+1));
        // With the same numbers the leftover is 141 - 132 = 9 px, which drawList adds to each
        // row's y.
        pageRemainder = menuHeight - 7 - rowHeight - (rowHeight+1)* pageSize;
        visibleRows = (byte) ((menuHeight -uiSprites[3].height * 2) /lineHeight);
        // Text wraps inside both margins and leaves room for the scroll bar's arrow sprite.
        textWidth = menuWidth -charWidth*2  -sprites[178].width;

        buildKeyRows();
    }

    /**
     * Splits keyChars into rows as wide as the panel allows, then adds the control row.
     */
    private void buildKeyRows() {

        // Keys per row: the panel width between the margins divided by the width of the key
        // highlight sprite.
        int widthS = (menuWidth -charWidth*2)/uiSprites[7].width;

        // One more row than needed for the characters. For example, 26 characters at 10 per row
        // give 25 / 10 + 2 = 4 rows: 10, 10 and 6 characters, then the control row.
        keyRows = new int[(keyChars.length()-1)/widthS +2][];

        for (int i = 0; i < keyRows.length-1; i++) {

            if (i< keyRows.length-2)   keyRows[i]  = new int[widthS];
            else                 keyRows[i]  = new int[keyChars.length() - i*widthS];

            for (int j = 0; j < keyRows[i].length; j++) {
                keyRows[i][j] = BitmapFont.charToIndex(keyChars.charAt(i*widthS+j));
            }
        }
        // last row: delete and confirm keys
        keyRows[keyRows.length -1] = new int[2];
        // Glyphs 175 and 176; handleNameEntry maps the first to delete and the second to confirm
        // by their positions just past the last character.
        keyRows[keyRows.length -1][0] = 175;
        keyRows[keyRows.length -1][1] = 176;
    }

    /**
     * Counts maps /0.mjn, /1.mjn and so on until the first missing file, and lists the names of
     * that many levels. Each header is checked on the way, so a bad file throws. It throws when
     * there is no map at all.
     */
    private void loadMaps() throws Exception {
        short i = 0; InputStream in;
        while ((in = getClass().getResourceAsStream(
                new StringBuffer().append("/").append(i).append(".mjn").toString())) != null) {
                readHeader(in);
                i++; in.close();
        }
        // i now indexes the last map found, so -1 means that not even /0.mjn exists.
        i--;
        if ( i< 0) throw new Exception("No maps");
        else {
            // The list is limited to the names loaded from the language file, so maps beyond that
            // count are not offered.
            listItems = new String[Math.min(i + 1, mapNames.length)];
            System.arraycopy(mapNames, 0, listItems, 0, listItems.length);
        }
    }


    /**
     * Reads and checks the resource header: a length byte, a skipped byte, that many 16-bit
     * characters that must spell "Mahjong", a format byte that must be 2, then a name of a length
     * byte plus 16-bit characters, which is returned. A null stream returns null.
     */
    private static String readHeader(InputStream file) throws IOException {
        if (file == null)  return null;

        char[] str = new char[file.read() & 0xff];
        file.read();
        for (int i = 0; i < str.length; i++) {
            // Low byte first: each character is two little-endian bytes.
            str[i] = (char) (file.read() | file.read() << 8);
        }

    	if (!new String(str).equals("Mahjong"))
    			throw new IOException("Wrong resource file");

        // Any format other than 2 throws, so loadMaps stops at the first bad map file.
        byte format = (byte) (file.read() & 0xff);

        if (format != 2)
            throw new IOException("Wrong resource file format version");

        str = new char[file.read()];
        for (int i = 0; i < str.length; i++) {
            str[i] = (char) (file.read() | file.read() << 8);
        }
        return new String(str);
    }

    /**
     * Puts the cursor at column 0, row 0 on layer 0, lines up the pixel and fixed-point positions,
     * and clears every movement phase and the latched key.
     */
    private void resetState() {
        keyCode = 0;
        stepX = 0;
        stepY = 0;
        cursorCol = 0;
        cursorRow = 0;
        targetLayer = 0;
        cellX = screenX(cursorCol, targetLayer);
        cellY = screenY(cursorRow, targetLayer);
        // The 8-bit shift turns the pixel into the fixed-point form that moveCursor works in.
        fixedX = cellX << 8;
        fixedY = cellY << 8;
        prevLayer = targetLayer;
        curLayer = prevLayer;
        moveTime = 0L;
        moving = false;
        sliding = false;
        selectPressed = false;
    }

    /**
     * The order matters: the deal list must exist before dealing, and dealTiles frees it once
     * dealing ends.
     */
    private void initGame() {
        animTime = 0L;
        selLayer = -1;
        selIndex = -1;
        blinkOn = true;
        fillTileCounts();
        dealTiles();
        initTileFrames();
    }

    /**
     * Load errors are already handled inside loadMapData, so the game always goes on to deal
     * whatever was read.
     */
    private void startMap(String filename) {
        try {
            loadMapData(filename);
        } catch (Exception exception) {}
        initGame();
        resetState();
        needsRedraw = true;
    }

    /**
     * Fills the 30 deal slots with type << 16 | copies. The loop writes types 0x11 to 0x15, 0x21
     * to 0x25 and 0x31 to 0x35 with four copies each in slots 0 to 14, and the fixed entries fill
     * slots 15 to 29.
     */
    private void fillTileCounts() {
        byte type = 17;
        byte slot = 0;
        tileCounts = new int[30];
        while (true) {
            tileCounts[slot] = type << 16 | 4;
            // Past the fifth type of a group, for example 0x16, the group advances.
            if ((++type & 0xf) > 5) {
                // 0x16 + 16 gives a high nibble of 0x20 and 0x26 gives 0x30, which continue the
                // loop; 0x36 gives 0x40, which exceeds 48 and ends it.
                if ((type + 16 & 0xf0) > 48) {
                    // remaining groups: one copy each of 0x41-0x44 and 0x61-0x64, four each of 0x51-0x54 and 0x71-0x73
                    tileCounts[++slot] = 4259841;
                    tileCounts[++slot] = 4325377;
                    tileCounts[++slot] = 4390913;
                    tileCounts[++slot] = 4456449;
                    tileCounts[++slot] = 5308420;
                    tileCounts[++slot] = 5373956;
                    tileCounts[++slot] = 5439492;
                    tileCounts[++slot] = 5505028;
                    tileCounts[++slot] = 6356993;
                    tileCounts[++slot] = 6422529;
                    tileCounts[++slot] = 6488065;
                    tileCounts[++slot] = 6553601;
                    tileCounts[++slot] = 7405572;
                    tileCounts[++slot] = 7471108;
                    tileCounts[++slot] = 7536644;
                    return;
                }
                // Moves to the first type of the next group: 0x16 becomes 0x26 - 5 = 0x21.
                type = (byte) ((byte) (type + 16) - 5);
            }
            slot++;
        }
    }

    /**
     * Takes copies in slot order and places each one at a random undealt position until the list
     * runs out. If the map has fewer positions than copies, the extra copies are used up without
     * being placed. If it has more, the extra positions keep type -1 and are never drawn.
     */
    private void dealTiles() {
        while (true) {
            byte type;
            if ((type = nextTileType(true)) == -128) {
                // Dropped once dealing ends; nextTileType must not run again until fillTileCounts
                // rebuilds the list.
                tileCounts = null;
                return;
            }
            placeTile(type);
        }
    }

    /**
     * Sprite frame for each tile kind, one row per layer; drawBoard reads tileFrames[layer][kind],
     * where kind is worked out from the tile type. Only three layer rows are filled.
     */
    private static void initTileFrames() {
        tileFrames = new byte[3][30];
        tileFrames[0][0] = 38;
        tileFrames[1][0] = 39;
        tileFrames[2][0] = 40;
        tileFrames[0][1] = 51;
        tileFrames[1][1] = 52;
        tileFrames[2][1] = 53;
        tileFrames[0][2] = 47;
        tileFrames[1][2] = 48;
        tileFrames[2][2] = 49;
        tileFrames[0][3] = 44;
        tileFrames[1][3] = 45;
        tileFrames[2][3] = 46;
        tileFrames[0][4] = 41;
        tileFrames[1][4] = 42;
        tileFrames[2][4] = 43;
        tileFrames[0][5] = 60;
        tileFrames[1][5] = 61;
        tileFrames[2][5] = 62;
        tileFrames[0][6] = 22;
        tileFrames[1][6] = 24;
        tileFrames[2][6] = 25;
        tileFrames[0][7] = 19;
        tileFrames[1][7] = 20;
        tileFrames[2][7] = 21;
        tileFrames[0][8] = 16;
        tileFrames[1][8] = 17;
        tileFrames[2][8] = 18;
        tileFrames[0][9] = 12;
        tileFrames[1][9] = 14;
        tileFrames[2][9] = 15;
        tileFrames[0][10] = 29;
        tileFrames[1][10] = 30;
        tileFrames[2][10] = 31;
        tileFrames[0][11] = 32;
        tileFrames[1][11] = 33;
        tileFrames[2][11] = 34;
        tileFrames[0][12] = 35;
        tileFrames[1][12] = 36;
        tileFrames[2][12] = 37;
        tileFrames[0][13] = 26;
        tileFrames[1][13] = 27;
        tileFrames[2][13] = 28;
        tileFrames[0][14] = 90;
        tileFrames[1][14] = 91;
        tileFrames[2][14] = 92;
        tileFrames[0][15] = 66;
        tileFrames[1][15] = 67;
        tileFrames[2][15] = 68;
        tileFrames[0][16] = 54;
        tileFrames[1][16] = 55;
        tileFrames[2][16] = 56;
        tileFrames[0][17] = 57;
        tileFrames[1][17] = 58;
        tileFrames[2][17] = 59;
        tileFrames[0][18] = 63;
        tileFrames[1][18] = 64;
        tileFrames[2][18] = 65;
        tileFrames[0][19] = 3;
        tileFrames[1][19] = 4;
        tileFrames[2][19] = 5;
        tileFrames[0][20] = 0;
        tileFrames[1][20] = 1;
        tileFrames[2][20] = 2;
        tileFrames[0][21] = 6;
        tileFrames[1][21] = 7;
        tileFrames[2][21] = 8;
        tileFrames[0][22] = 9;
        tileFrames[1][22] = 10;
        tileFrames[2][22] = 11;
        tileFrames[0][23] = 86;
        tileFrames[1][23] = 88;
        tileFrames[2][23] = 89;
        tileFrames[0][24] = 69;
        tileFrames[1][24] = 70;
        tileFrames[2][24] = 71;
        tileFrames[0][25] = 78;
        tileFrames[1][25] = 79;
        tileFrames[2][25] = 80;
        tileFrames[0][26] = 72;
        tileFrames[1][26] = 73;
        tileFrames[2][26] = 74;
        tileFrames[0][27] = 75;
        tileFrames[1][27] = 76;
        tileFrames[2][27] = 77;
        tileFrames[0][28] = 81;
        tileFrames[1][28] = 82;
        tileFrames[2][28] = 83;
        tileFrames[0][29] = 84;
        tileFrames[1][29] = 85;
        tileFrames[2][29] = 87;
    }

    /**
     * Returns the type in the first slot that still has copies, in its low nibble, and uses up one
     * copy when take is true; returns -128 when none are left. For example, slot 0 goes from
     * 0x110004 to 0x110000 after four takes, and then slot 1 is used.
     */
    private byte nextTileType(boolean take) {
        int length = tileCounts.length;
        for (byte i = 0; i < length; i++) {
            if ((tileCounts[i] & 0xf) > 0) {
                byte type = (byte) ((tileCounts[i] & 0xff0000) >> 16);
                if (take) {
                    tileCounts[i]--;
                }
                return type;
            }
        }
        return -128;
    }

    /**
     * Picks a random layer and slot, then walks forward to the next undealt position, wrapping
     * from the last slot to the next layer and from the last layer to layer 0. If it comes back to
     * the start, every position is dealt and the type is dropped.
     */
    private void placeTile(byte type) {
        byte layer;
        // randomInRange excludes its upper bound, so the start is a valid layer and a valid tile
        // slot.
        byte startLayer = layer = (byte) randomInRange(0, tiles.length);
        byte[] data = tiles[layer];
        byte slot;
        byte startSlot = slot = (byte) randomInRange(0, data.length / 4);
        // -1 marks a slot that has not been dealt yet.
        while (data[slot * 4 + 2] != -1) {
            // Wraps to slot 0 of the next layer once the walk passes the last tile of this layer.
            if (++slot * 4 >= data.length) {
                slot = 0;
                if (++layer >= tiles.length) {
                    layer = 0;
                }
                data = tiles[layer];
            }
            if (slot == startSlot && layer == startLayer) {
                return;
            }
        }
        data[slot * 4 + 2] = type;
        // Sets the blocked flag of only the placed tile; tiles placed earlier are not re-checked
        // here.
        updateFree(data[slot * 4], data[slot * 4 + 1], layer);
    }

    private short tileAt(int col, int row, int layer) {
        // All layers share the size of layer 0, so that one size check covers every layer.
        // Out-of-range cells return -1, just like empty ones.
        if (col >= 0 && col < tileIndex[0].length && row >= 0 && row < tileIndex[0][0].length && layer >= 0 && layer < tileIndex.length) {
            return tileIndex[layer][col][row];
        }
        return -1;
    }

    // updates the blocked flag of a tile; returns true when the tile can be taken
    private boolean updateFree(int col, int row, int layer) {
        if (layer >= tiles.length) {
            return false;
        }
        byte[] data = tiles[layer];
        short index;
        if ((index = tileAt(col, row, layer)) == -1) {
            return false;
        }
        // Removed tiles (bit 1) and undealt positions (type -1) return false without any change to
        // their flags.
        if ((data[index + 3] & 2) != 2 && data[index + 2] != -1) {
            int side = col - 1;
            boolean open = false;
            while (true) {
                // The first pass checks col - 1 and, if that side is not open, a second pass
                // checks col + 1. A side is open when it is off the grid, empty, or holds a
                // removed tile.
                if (side >= 0 && side <= maxColumn) {
                    short neighbour;
                    if ((neighbour = tileAt(side, row, layer)) != -1) {
                        if ((data[neighbour + 3] & 2) == 2) {
                            open = true;
                        }
                    } else {
                        open = true;
                    }
                } else {
                    open = true;
                }
                // Ends after the first open side or after both sides are checked; so a tile with a
                // removed neighbour at col - 1 is open whatever lies at col + 1.
                if (open || side == col + 1) {
                    break;
                }
                side = col + 1;
            }
            // An open side is not enough: only the cell at the same column and row on the layer
            // directly above is checked, and any unremoved tile there blocks.
            if (open) {
                if (layer + 1 >= tiles.length) {
                    data[index + 3] &= 0xfe;
                    return true;
                }
                // Searches the layer above by its coordinates rather than through tileIndex.
                byte[] above = tiles[layer + 1];
                int length = above.length;
                for (int i = 0; i < length; i += 4) {
                    if (above[i] == col && above[i + 1] == row && (above[i + 3] & 2) != 2) {
                        tiles[layer][index + 3] |= 1;
                        return false;
                    }
                }
                tiles[layer][index + 3] &= 0xfe;
                return true;
            }
            tiles[layer][index + 3] |= 1;
            return false;
        }
        return false;
    }

    /**
     * Acts only while the cursor is at rest (moveTime zero). A direction key starts a move; fire
     * selects once and then waits until selectPressed is cleared at the end of the effect.
     */
    private boolean handleGameInput() {
        if (keyCode != 0 && moveTime == 0L) {
            if (keyCode != 2 && keyCode != 1 && keyCode != 8 && keyCode != 4) {
                if (keyCode == 16 && !selectPressed) {
                    selectPressed = true;
                    // Selection happens on the press; holding fire does nothing more until
                    // drawTileEffects clears the lock.
                    selectTile();
                    return false;
                }
                return false;
            }
            moving = true;
            return startMove();
        }
        return false;
    }

    /**
     * Maps the latched direction bit to a unit step on one axis and zeroes the other axis.
     */
    private boolean startMove() {
        byte key;
        if ((key = this.keyCode) == 2) {
            stepY = 1;
            stepX = 0;
        } else if (key == 1) {
            stepY = -1;
            stepX = 0;
        } else if (key == 8) {
            stepX = 1;
            stepY = 0;
        } else if (key == 4) {
            stepX = -1;
            stepY = 0;
        }
        return true;
    }

    /**
     * Handles fire on the tile under the cursor, trying four cases in order: first selection, the
     * same tile again (deselect), a matching free tile (remove both), or another free tile (move
     * the selection). Flag 8 outlines the selected tile, 4 grows an outline, 0x10 shrinks one, and
     * 0x20 and 0x40 make a tile blink.
     */
    private void selectTile() {
        short index;
        if ((index = tileAt(cursorCol, cursorRow, targetLayer)) != -1) {
            // Only a free tile (bit 0 clear) can be the first selection.
            if ((selIndex == -1 || selLayer == -1) && (tiles[targetLayer][index + 3] & 1) != 1) {
                selLayer = targetLayer;
                selIndex = index;
                tiles[selLayer][selIndex + 3] |= 0xc;
                animTime = 0L;
                return;
            }
            // The same tile is recognised by its column and row on the same layer, not by its
            // offset.
            if (selIndex != -1 && selLayer != -1 && selLayer == targetLayer && tiles[selLayer][selIndex] == cursorCol
                    && tiles[selLayer][selIndex + 1] == cursorRow && (tiles[targetLayer][index + 3] & 1) != 1) {
                tiles[selLayer][selIndex + 3] &= 0xf7;
                tiles[selLayer][selIndex + 3] |= 0x10;
                selLayer = -1;
                selIndex = -1;
                animTime = 0L;
                return;
            }
            if (selIndex != -1 && selLayer != -1) {
                // Tiles match when their types are equal, or when both have 0x60 or both have 0x40
                // as the high nibble; both must be free.
                if (((tiles[selLayer][selIndex + 2] & 0xf0) == 96 && (tiles[targetLayer][index + 2] & 0xf0) == 96
                        || (tiles[selLayer][selIndex + 2] & 0xf0) == 64 && (tiles[targetLayer][index + 2] & 0xf0) == 64
                        || tiles[selLayer][selIndex + 2] == tiles[targetLayer][index + 2])
                        && (tiles[targetLayer][index + 3] & 1) != 1 && (tiles[selLayer][selIndex + 3] & 1) != 1) {
                    vibrate();
                    tiles[selLayer][selIndex + 3] &= 0xf7;
                    tiles[selLayer][selIndex + 3] |= 0x60;
                    tiles[selLayer][selIndex + 3] |= 2;
                    tiles[selLayer][selIndex + 3] |= 1;
                    tiles[targetLayer][index + 3] &= 0xf7;
                    tiles[targetLayer][index + 3] |= 0x60;
                    tiles[targetLayer][index + 3] |= 2;
                    tiles[targetLayer][index + 3] |= 1;
                    selLayer = -1;
                    selIndex = -1;
                    // Removing a pair can free its neighbours and the tiles below it, so the
                    // blocked flag of every tile on every layer is worked out again.
                    int length = tiles.length;
                    for (int layer = 0; layer < length; layer++) {
                        byte[] data;
                        int length1 = (data = tiles[layer]).length;
                        for (int i = 0; i < length1; i += 4) {
                            updateFree(data[i], data[i + 1], layer);
                        }
                    }
                    animTime = 0L;
                    // When this reaches zero, the win screen opens once the removal blink ends.
                    remainingTiles -= 2;
                    // The cursor moves down onto the highest layer that still has a tile under its
                    // corners.
                    byte layer = layerAtPoint(screenX(cursorCol, targetLayer), screenY(cursorRow, targetLayer), targetLayer);
                    cellX = screenX(cursorCol, layer);
                    cellY = screenY(cursorRow, layer);
                    fixedX = cellX << 8;
                    fixedY = cellY << 8;
                    curLayer = layer;
                    // Recounted after every removal; zero leads drawTileEffects to open the
                    // no-moves screen.
                    countFreePairs();
                    return;
                }
                // A different type that is free takes over the selection: the old tile gets the
                // shrink effect and the new one the grow effect.
                if (selIndex != -1 && selLayer != -1 && tiles[selLayer][selIndex + 2] != tiles[targetLayer][index + 2]
                        && (tiles[targetLayer][index + 3] & 1) != 1) {
                    tiles[selLayer][selIndex + 3] &= 0xf7;
                    tiles[selLayer][selIndex + 3] |= 0x10;
                    selLayer = targetLayer;
                    selIndex = index;
                    tiles[selLayer][selIndex + 3] |= 0xc;
                    animTime = 0L;
                }
            }
        }
    }

    /**
     * Pixel x of the cursor cell: columns step tileWidth - 3 apart, each layer shifts 3 px right,
     * and 2 px more puts it right of where the tile is drawn. For example, offset 8, tileWidth 18,
     * column 2 and layer 1 give 8 + 30 + 3 + 2 = 43.
     */
    private int screenX(int col, int layer) {
        return boardOffsetX + col * (tileWidth - 3) + layer * 3 + 3 - 1;
    }

    /**
     * Pixel y of the cell: rows step tileHeight - 3 apart and each layer rises 3 px.
     */
    private int screenY(int row, int layer) {
        return boardOffsetY + row * (tileHeight - 3) - layer * 3;
    }

    /**
     * Reverse of screenX: with the numbers above, x = 43 on layer 1 gives (43 - 3 - 8 - 3 + 1) /
     * 15 = 2.
     */
    private byte columnAt(int x, int layer) {
        return (byte) ((x - layer * 3 - boardOffsetX - 3 + 1) / (tileWidth - 3));
    }

    /**
     * Reverse of screenY; integer division returns the row whose band contains y.
     */
    private byte rowAt(int y, int layer) {
        return (byte) ((y + layer * 3 - boardOffsetY) / (tileHeight - 3));
    }

    /**
     * Highest layer with an unremoved tile at the cell; the loop stops at 0, so an empty cell also
     * returns 0.
     */
    private byte topLayerAt(byte col, byte row) {
        byte layer;
        short index;
        for (layer = (byte) (tiles.length - 1); layer > 0
                && ((index = tileAt(col, row, layer)) == -1 || (tiles[layer][index + 3] & 2) == 2); layer--) {}
        return layer;
    }

    /**
     * Checks the cursor's top-left, top-right and bottom-left points and returns the highest layer
     * found, so the cursor rises when any part of it covers a higher tile. Returns -1 when the
     * top-left point is off the grid.
     */
    private byte layerAtPoint(int x, int y, byte layer) {
        byte col = columnAt(x, layer);
        byte row = rowAt(y, layer);
        if (col >= 0 && row >= 0 && col <= maxColumn && row <= maxRow) {
            byte top = topLayerAt(col, row);
            byte right = topLayerAt(columnAt(x + cursorWidth - 2, layer), row);
            if (top < right) {
                top = right;
            }
            byte below = topLayerAt(columnAt(x, layer), rowAt(y + cursorHeight - 2, layer));
            if (top < below) {
                top = below;
            }
            return top;
        }
        return -1;
    }

    /**
     * Updates only the axis of travel. When moving in the positive direction it uses the cursor's
     * far edge, so the cursor picks the cell it has entered; then it recomputes the cell's pixel
     * position.
     */
    private void snapCursor(int x, int y) {
        if (stepX == -1) {
            cursorCol = columnAt(x, curLayer);
        } else if (stepY == -1) {
            cursorRow = rowAt(y, curLayer);
        } else if (stepX == 1) {
            cursorCol = columnAt(x + cursorWidth - 2, curLayer);
        } else if (stepY == 1) {
            cursorRow = rowAt(y + cursorHeight - 2, curLayer);
        }
        cellX = screenX(cursorCol, curLayer);
        cellY = screenY(cursorRow, curLayer);
    }

    /**
     * Draws the board bottom layer first. Tiles use the clip drawCover set, and drawTileEffects is
     * called for every position, even empty ones.
     */
    private void drawBoard(Graphics graphics) {
        long delta;
        if ((delta = gameClock - lastClock) != 0L) {
            lastClock = gameClock;
            animTime += delta;
        }
        // blinkOn is true for 250 ms of every 500 ms, based on the time since the last action.
        blinkOn = animTime % 500L >= 250L;
        visibleHeight = fullHeight;
        markX1 = -1;
        markY1 = -1;
        markX2 = -1;
        markY2 = -1;
        int length = tiles.length;
        for (int layer = 0; layer < length; layer++) {
            byte[] data = tiles[layer];
            int layerDx = layer * 3;
            int layerDy = layer * -3;
            // The cursor is drawn before the layer above its own, so that layer's tiles cover it;
            // for the top layer it is drawn after the loop.
            if (layer - 1 == curLayer) {
                drawCursor(graphics);
            }
            int length1 = data.length;
            for (int i = 0; i < length1; i += 4) {
                short type = (short) data[i + 2];
                byte flags = data[i + 3];
                int dx = data[i] * (tileWidth - 3);
                int dy = data[i + 1] * (tileHeight - 3);
                // A tile is drawn if it is unremoved and either not hinted or in the blink phase;
                // a tile that was just removed (0x20) is drawn in the blink phase only, so it
                // blinks until the effect ends.
                if (type != -1 && ((data[i + 3] & 2) != 2 && ((flags & 0x40) != 64 || (flags & 0x40) == 64 && blinkOn)
                        || (flags & 0x20) == 32 && blinkOn)) {
                    short frame;
                    // The high nibble picks the group and the low 3 bits the position in it,
                    // starting at 1. Groups 0x10 to 0x30 hold five kinds (offsets 0, 5, 10) and
                    // 0x40 to 0x70 hold four (from 15). For example, 0x23 gives 2 + 5 = 7 and 0x52
                    // gives 1 + 19 = 20.
                    if ((frame = (short) (type & 0xf0)) == 16) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1];
                    } else if (frame == 32) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1 + 5];
                    } else if (frame == 48) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1 + 10];
                    } else if (frame == 64) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1 + 15];
                    } else if (frame == 80) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1 + 15 + 4];
                    } else if (frame == 96) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1 + 15 + 4 + 4];
                    } else if (frame == 112) {
                        frame = (short) tileFrames[layer][(data[i + 2] & 7) - 1 + 15 + 4 + 4 + 4];
                    }
                    font.drawTile(graphics, frame, 0, boardOffsetX + layerDx + dx, boardOffsetY + layerDy + dy);
                }
                // Records up to two animating tiles so updateFrame can include them in the dirty
                // rectangle.
                if ((flags & 0x40) == 64 || (flags & 4) == 4 || (flags & 0x10) == 16) {
                    if (markX1 == -1) {
                        markX1 = boardOffsetX + layerDx + dx;
                        markY1 = boardOffsetY + layerDy + dy;
                    } else {
                        markX2 = boardOffsetX + layerDx + dx;
                        markY2 = boardOffsetY + layerDy + dy;
                    }
                }
                drawTileEffects(graphics, layer, i);
            }
        }
        if (tiles.length - 1 == curLayer) {
            drawCursor(graphics);
        }
    }

    /**
     * Animations last 2048 ms. ">> 11" divides by 2048, so an outline grows or shrinks in step
     * with animTime. For example, at 1024 ms a cursorWidth of 16 gives a width of 8.
     */
    private void drawTileEffects(Graphics graphics, int layer, int index) {
        byte[] data = tiles[layer];
        int x = boardOffsetX + data[index] * (tileWidth - 3) + layer * 3 + 3 - 1;
        int y = boardOffsetY + data[index + 1] * (tileHeight - 3) - layer * 3;
        // The per-tile pass means the first tile handled after 2048 ms opens the end screen; the
        // state check stops later tiles from opening it again.
        if (animTime > 2048L) {
            selectPressed = false;
            if ((state & 0xff) != 142 && (state & 0xff) != 129) {
                if (remainingTiles <= 0) {
                    setScreen(142);
                } else if (freePairs <= 0) {
                    setScreen(129);
                }
            }
            // 0x8b keeps bits 0, 1, 3 and 7 and clears the grow, shrink, removal and hint bits,
            // which ends all effects.
            data[index + 3] &= 0x8b;
            needsRedraw = false;
        } else if ((data[index + 3] & 4) == 4) {
            graphics.setColor(53248);
            graphics.drawRect(x + (cursorWidth >> 1) - ((cursorWidth >> 1) * (int) animTime >> 11),
                    y + (cursorHeight >> 1) - ((cursorHeight >> 1) * (int) animTime >> 11), cursorWidth * (int) animTime >> 11,
                    (cursorHeight * (int) animTime >> 11) - 1);
        } else if ((data[index + 3] & 0x10) == 16) {
            graphics.setColor(53248);
            graphics.drawRect(x + ((cursorWidth >> 1) * (int) animTime >> 11), y + ((cursorHeight >> 1) * (int) animTime >> 11),
                    cursorWidth - (cursorWidth * (int) animTime >> 11), cursorHeight - (cursorHeight * (int) animTime >> 11) - 1);
        }
        // The selection outline is drawn unless the cursor sits on that tile at rest, where the
        // cursor sprite marks it instead.
        if ((data[index + 3] & 8) == 8 && (data[index] != cursorCol || data[index + 1] != cursorRow || moveTime != 0L)) {
            graphics.setColor(53248);
            graphics.drawRect(x + 1, y, tileWidth - 3 - 1, tileHeight - 3 - 1);
            graphics.drawRect(x + 2, y + 1, tileWidth - 3 - 3, tileHeight - 3 - 3);
        }
    }

    /**
     * Restores the background only inside the dirty rectangle; the clip stays in force for
     * drawBoard, which limits redrawing to that area.
     */
    private void drawCover(Graphics graphics) {
        graphics.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
        graphics.drawImage(coverImage, 0, 0, 20);
    }

    /**
     * cursorPhase cycles over 2048 ms. In the first half, corner sprites run down and up the sides;
     * in the second half, along the top and bottom.
     */
    private void drawCursor(Graphics graphics) {
        long delta;
        if ((delta = gameClock - cursorClock) != 0L) {
            cursorClock = gameClock;
            cursorPhase += delta;
            if (cursorPhase > 2048L) {
                cursorPhase %= 2048L;
            }
        }
        int x = (fixedX >> 8) + 1;
        int y = fixedY >> 8;
        font.drawTile(graphics, 93, 0, x, y);
        // The sliding offset is the travel distance times phase / 1024. For example, height 20,
        // corner 4 and phase 512 give 15 * 512 >> 10 = 7 px.
        if (cursorPhase < 1024) {
            Glyph corner = sprites[94];
            font.drawTile(graphics, 94, 0, x, y + (int) ((cursorHeight - 1 - corner.height) * cursorPhase >> 10));
            font.drawTile(graphics, 94, 0, x + cursorWidth - 1 - corner.width,
                    y + cursorHeight - 1 - corner.height - (int) ((cursorHeight - corner.height) * cursorPhase >> 10));
            return;
        }
        if (cursorPhase < 2048L) {
            Glyph corner = sprites[95];
            font.drawTile(graphics, 95, 0, x + (int) ((cursorWidth - 1 - corner.width) * (cursorPhase - 1024) >> 10),
                    y + cursorHeight - 1 - corner.height);
            font.drawTile(graphics, 95, 0,
                    x + cursorWidth - 1 - corner.width - (int) ((cursorWidth - 1 - corner.width) * (cursorPhase - 1024) >> 10), y);
        }
    }

    /**
     * Draws the panel with the play time on its left quarter line and the free pair count on its
     * right quarter line, both centred vertically in the panel.
     */
    private void drawPanel(Graphics graphics) {
        // Splits the time into minutes and seconds: 125000 ms gives 2 and 5, shown as "02:05".
        long minutes = playTime / 60000L;
        long seconds = (playTime - minutes * 60000L) / 1000L;
        graphics.setClip(0, 0, screenWidth, visibleHeight);
        graphics.drawImage(panelImage, 0, fullHeight - panelHeight, 20);
        StringBuffer buffer = new StringBuffer();
        if (minutes < 10L) {
            buffer.append("0");
        }
        buffer.append(minutes).append(":");
        if (seconds < 10L) {
            buffer.append("0");
        }
        buffer.append(seconds);
        String time = buffer.toString();
        font.drawText(graphics, screenWidth / 4 - font.measureText(time) / 2, fullHeight - (panelHeight + fontHeight) / 2,
                sprites, time, true);
        font.drawText(graphics, screenWidth * 3 / 4 - font.measureText(String.valueOf(freePairs)) / 2,
                fullHeight - (panelHeight + fontHeight) / 2, sprites, String.valueOf(freePairs), true);
    }

    /**
     * Counts every free tile that has another free match, then halves the count. For example,
     * three free tiles of one type count 3, and 3 >> 1 gives 1 pair.
     */
    private void countFreePairs() {
        freePairs = 0;
        int length = tiles.length;
        for (int layer = 0; layer < length; layer++) {
            byte[] data;
            int length1 = (data = tiles[layer]).length;
            for (int i = 0; i < length1; i += 4) {
                // Removed tiles have bit 0 set, so they are never counted.
                if ((data[i + 3] & 1) != 1 && findMatch(layer, i) >= 0) {
                    freePairs++;
                }
            }
        }
        // Each pair is seen from both of its tiles, so halving gives the number of pairs.
        freePairs >>= 1;
    }

    // returns layer << 12 | index of another free tile matching the given one, or -1
    private short findMatch(int layer, int index) {
        byte type = tiles[layer][index + 2];
        if ((tiles[layer][index + 3] & 1) == 1) {
            return -1;
        }
        int length = tiles.length;
        for (int otherLayer = 0; otherLayer < length; otherLayer++) {
            byte[] data;
            int length1 = (data = tiles[otherLayer]).length;
            for (int i = 0; i < length1; i += 4) {
                if ((data[i + 2] == type || (data[i + 2] & 0xf0) == (type & 0xf0) && (type & 0xf0) == 96
                        || (data[i + 2] & 0xf0) == (type & 0xf0) && (type & 0xf0) == 64) && (data[i + 3] & 1) != 1
                        && (i != index || otherLayer != layer)) {
                    return (short) (otherLayer << 12 | i);
                }
            }
        }
        return -1;
    }

    /**
     * Collects every free tile that has a match, picks one at random, and flags both tiles of the
     * pair with 0x40; resetting animTime makes them blink for 2048 ms.
     */
    private void showHint() {
        Vector vector = new Vector();
        int length = tiles.length;
        for (int layer = 0; layer < length; layer++) {
            byte[] data;
            int length1 = (data = tiles[layer]).length;
            for (int i = 0; i < length1; i += 4) {
                short match;
                if ((match = findMatch(layer, i)) >= 0) {
                    // Packs layer and offset of the first tile in the top 16 bits and the match
                    // result in the low 16 bits. The lines below unpack it with >> 28, >> 16 &
                    // 0xfff, >> 12 & 0xf and & 0xfff.
                    vector.addElement(new Integer((layer << 12 | i) << 16 | match));
                }
            }
        }
        if (vector.size() > 0) {
            // For example, layer 1 offset 8 with the match 0x2028 is stored as 0x10082028; >> 28
            // gives 1, >> 16 & 0xfff gives 8, >> 12 & 0xf gives 2, and & 0xfff gives 0x28.
            int pair = ((Integer) vector.elementAt(randomInRange(0, vector.size()))).intValue();
            tiles[pair >> 28][(pair >> 16 & 0xfff) + 3] |= 0x40;
            tiles[pair >> 12 & 0xf][(pair & 0xfff) + 3] |= 0x40;
            animTime = 0L;
        }
    }

    /**
     * Ordering matters. Sprites must load before layoutMenu and the tile sizes, and the language
     * strings must load before font.setCharset and the menu labels.
     */
    private void loadResources() {
        try {
            coverImage = Image.createImage("/cover.png");
        } catch (Exception exception) {}
        random = new Random();
        BitmapFont.game = this;
        imageCache = new Hashtable();
        atlasCache = new Hashtable();
        loadAtlas("/gfx.obj");
        sprites = BitmapFont.getGlyphTable("/ingame.png");
        uiSprites = BitmapFont.getGlyphTable("/interface.png");
        try {
            panelImage = Image.createImage("/panel.png");
            panelHeight = (byte) panelImage.getHeight();
        } catch (Exception exception) {}
        font.init();
        loadLanguage("/configen.dat");
        font.setCharset(charset, sprites);
        listIndex = 0;
        currentLang = 0;
        chosenLevel = 0;
        ScoreStore.loadState();
        layoutMenu();
        gameThemes = new String[]{"/gameTheme1", "/gameTheme2"};
        // Tile size comes from frame 38, one of the tile frames, and the cursor size from frame
        // 93, the sprite drawCursor uses.
        tileWidth = (byte) sprites[38].width;
        tileHeight = (byte) sprites[38].height;
        cursorWidth = (byte) (sprites[93].width + 1);
        cursorHeight = (byte) (sprites[93].height + 1);
        // Must be set before any map loads, because loadMapData centres the board above it.
        panelTop = fullHeight - panelHeight;
        // This runs after layoutMenu, which has already used rowHeight for pageSize.
        if (rowHeight < uiSprites[6].height) {
            rowHeight = uiSprites[6].height;
        }
        // Twenty consecutive resource ids for level names; loadLanguage reads them into mapNames.
        stringIds[0] = 33;
        stringIds[1] = 34;
        stringIds[2] = 35;
        stringIds[3] = 36;
        stringIds[4] = 37;
        stringIds[5] = 38;
        stringIds[6] = 39;
        stringIds[7] = 40;
        stringIds[8] = 41;
        stringIds[9] = 42;
        stringIds[10] = 43;
        stringIds[11] = 44;
        stringIds[12] = 45;
        stringIds[13] = 46;
        stringIds[14] = 47;
        stringIds[15] = 48;
        stringIds[16] = 49;
        stringIds[17] = 50;
        stringIds[18] = 51;
        stringIds[19] = 52;
    }

    /**
     * Sets the fixed screen size used by all layout code.
     */
    final void setupScreen() {
        setScreenSize();
    }

    private void showLanguageMenu() {
        updateClock();
        // 389 is screen 133, the language list, with the opening flag 0x100, so it fades in.
        state = 389;
        cursorVisible = true;
        needsRedraw = true;
        dirty = true;
        try {
            listImage = Image.createImage("/flags.png");
        } catch (Exception exception) {}
        // The order of these rows does not choose the file; updateTransitions matches the chosen
        // name to a language.
        listItems = new String[6];
        listItems[0] = languageNameEn;
        listItems[1] = languageNameDe;
        listItems[2] = languageNameFr;
        listItems[3] = languageNameCs;
        listItems[4] = languageNameEs;
        listItems[5] = languageNameIt;
        listIndex = currentLang;
        fadeTime = 0L;
        // Resetting both state clocks starts the fade at zero instead of counting the time since
        // startup.
        stateClock = System.currentTimeMillis() - startTime;
        prevStateClock = stateClock;
    }

    /**
     * Advances the game clock by the time since the last call. While suspended that time is
     * dropped rather than saved for later, because elapsedOffset moves ahead either way. For
     * example, an offset of 5000 and a now - startTime of 5040 add 40 ms.
     */
    private void updateClock() {
        long now = System.currentTimeMillis();
        if (elapsedOffset != now - startTime) {
            if (!suspended) {
                long delta = now - startTime - elapsedOffset;
                gameClock += delta;
                // Play time grows only on the plain play screen; a play state with any flag bit
                // set does not count.
                if ((state & 0xffff) == 1) {
                    playTime += delta;
                }
            }
            stateClock = now - startTime;
            elapsedOffset = now - startTime;
        }
    }

    /**
     * Worker loop: handles the loading, splash and exit screens, then reads input, advances the
     * frame and clocks, and waits for each repaint. Once running is false it destroys the MIDlet.
     */
    public final void run() {
        while (running) {
            // Stamps the time of the first pass after loading was requested, so the loading screen
            // stays up for at least one second.
            if (loadingRequested) {
                loadingSince = System.currentTimeMillis();
                loadingRequested = false;
            }
            // Loads the level; the background is back(n % 5 + 1).png, so level 7 uses back3.png.
            if ((state & 0xff) == 6 && System.currentTimeMillis() > loadingSince + 1000L) {
                releaseMapData();
                releaseImages();
                try {
                    coverImage = Image.createImage(new StringBuffer().append("/back").append(listIndex % 5 + 1).append(".png")
                            .toString());
                } catch (IOException exception) {}
                startMap(new StringBuffer().append("/").append(listIndex).append(".mjn").toString());
                state = 1;
                listSel = 0;
                playTrack(gameThemes[randomInRange(0, gameThemes.length)]);
                resumeMusic();
                countFreePairs();
                playTime = 0L;
                // Resets the offset so time spent loading is not added to the new game's clock.
                elapsedOffset = System.currentTimeMillis() - startTime;
                suspended = false;
                needsRedraw = true;
            } else if ((state & 0xff) == 7) {
                repaint();
                // Runs the splash: every 100 ms, while the canvas is shown, the slider moves left
                // and only the bar strip is repainted.
                while (progressX >= -centerX) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException exception) {}
                    if (isShown()) {
                        repaint(0, barTop, canvasWidth, barHeight + barOverhang);
                        progressX -= repaintStep;
                    }
                }
                // Waits until the last splash frame is painted, because the resource load that
                // follows blocks this thread.
                paintPending = true;
                repaint();
                synchronized (this) {
                    try {
                        while (paintPending) {
                            wait();
                        }
                    } catch (Exception exception) {}
                    releaseImages();
                    loadStart = System.currentTimeMillis();
                    loadResources();
                    loadStart = System.currentTimeMillis() - loadStart;
                    // Keeps the splash up for at least one second: a 400 ms load sleeps 600 ms
                    // more.
                    if (loadStart < 1000L) {
                        try {
                            Thread.sleep(1000L - loadStart);
                        } catch (InterruptedException exception) {}
                    }
                    showLanguageMenu();
                    // Starts the confirmDelay window, so a fire press held over from the splash
                    // cannot pick a language at once.
                    stateStart = System.currentTimeMillis();
                }
            } else if ((state & 0xff) == 8 && System.currentTimeMillis() - loadStart > 2000L) {
                // The credits stay up for 2 s after showExitScreen before shutdown.
                shutdown();
            }
            handleInput();
            updateFrame();
            updateClock();
            // Set before repaint so that the wait below lasts until paint has run once.
            paintPending = true;
            if (needsRedraw) {
                dirtyLeft = 0;
                dirtyTop = 0;
                dirtyRight = screenWidth;
                dirtyBottom = visibleHeight;
            }
            repaint();
            synchronized (this) {
                try {
                    while (paintPending) {
                        wait();
                    }
                } catch (Throwable throwable) {}
            }
        }
        try {
            Mahjong.getInstance().destroyApp(false);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Works out the dirty rectangle for the frame and advances the cursor and transitions. In play
     * it covers the cursor's old and new positions and any animating tiles; menus always repaint
     * the full screen.
     */
    private synchronized void updateFrame() {
        if ((state & 0xffff) == 1) {
            // After the effects end, one full repaint removes their last traces; flashDone stops
            // this from repeating.
            if (animTime > 2048L && !flashDone) {
                needsRedraw = true;
                flashDone = true;
            }
            // The old cursor position is taken before moveCursor moves it.
            if (!needsRedraw) {
                dirtyLeft = fixedX >> 8;
                dirtyTop = fixedY >> 8;
            }
            moveCursor();
            if (!needsRedraw) {
                dirtyRight = fixedX >> 8;
                dirtyBottom = fixedY >> 8;
                if (dirtyLeft > dirtyRight) {
                    int swap = dirtyLeft;
                    dirtyLeft = dirtyRight;
                    dirtyRight = swap;
                }
                if (dirtyTop > dirtyBottom) {
                    int swap = dirtyTop;
                    dirtyTop = dirtyBottom;
                    dirtyBottom = swap;
                }
                // Pads for the cursor sprite and the 3 px per layer it can move; with 3 layers the
                // right edge grows by sprite width + 10 and the top moves up 9 px.
                dirtyRight += sprites[93].width + 3 * tiles.length + 1;
                dirtyTop -= 3 * tiles.length;
                dirtyBottom += sprites[93].height;
            } else {
                dirtyLeft = 0;
                dirtyTop = 0;
                dirtyRight = screenWidth;
                dirtyBottom = visibleHeight;
            }
            // While effects run, the rectangle is widened to include both marked tiles, each as
            // large as a tile.
            if (animTime <= 2048L) {
                if (markX1 == -1) {
                    markX1 = dirtyLeft;
                    markY1 = dirtyTop;
                }
                if (markX2 == -1) {
                    markX2 = dirtyLeft;
                    markY2 = dirtyTop;
                }
                dirtyLeft = Math.min(Math.min(markX1, markX2), dirtyLeft);
                dirtyTop = Math.min(Math.min(markY1, markY2), dirtyTop);
                dirtyRight = Math.max(Math.max(markX1, markX2), dirtyRight) + tileWidth;
                dirtyBottom = Math.max(Math.max(markY1, markY2), dirtyBottom) + tileHeight;
                flashDone = false;
            }
            updateTransitions();
            return;
        }
        if ((state & 0x80) == 128) {
            dirtyLeft = 0;
            dirtyTop = 0;
            dirtyRight = screenWidth;
            dirtyBottom = visibleHeight;
            updateTransitions();
        }
    }

    /**
     * Draws the screen for the current state, then clears needsRedraw and paintPending and wakes
     * the run thread waiting on this object.
     */
    public final synchronized void paint(Graphics graphics) {
        visibleHeight = fullHeight;
        // Splash phases depend on progressX: first the slider crosses the bar, then two lines
        // spread out below it, then the full bar is shown with "Loading...".
        if ((state & 0xff) == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, fullHeight);
            graphics.drawImage(backdrop, centerX, centerY, 3);
            graphics.setClip(0, barTop, canvasWidth, barHeight);
            // The bar is drawn only to the right of the slider, then the slider window shows the
            // bar image at progressX.
            if (progressX >= barLeft) {
                graphics.clipRect(progressX + (sliderWidth - 2), barTop, barRight - (progressX + (sliderWidth - 2)), barHeight);
                graphics.drawImage(barImage, centerX, barTop, 17);
                graphics.setClip(0, barTop, canvasWidth, barHeight);
                graphics.clipRect(progressX, barTop, sliderWidth, barHeight);
                graphics.drawImage(barImage, progressX, barTop, 20);
            } else if (barLeft - progressX < centerX) {
                graphics.drawImage(barImage, centerX, barTop, 17);
                // With no strip below the bar, progressX jumps ahead by centerX, which skips
                // straight to the last phase.
                if (barOverhang == 0) {
                    progressX -= centerX;
                    return;
                }
                graphics.setColor(16777215);
                graphics.setClip(centerX - (barLeft - progressX), barTop + barHeight, 1 + (barLeft - progressX << 1), barOverhang);
                graphics.fillRect(centerX - (barLeft - progressX), barTop + barHeight, 1, barOverhang);
                graphics.fillRect(centerX + (barLeft - progressX), barTop + barHeight, 1, barOverhang);
                graphics.drawImage(barImage, centerX, barTop, 17);
            } else {
                graphics.setClip(0, 0, screenWidth, fullHeight);
                graphics.drawImage(barImage, centerX, barTop, 17);
                Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics.setColor(255, 255, 255);
                graphics.drawString("Loading...", screenWidth - systemFont.stringWidth("Loading...") >> 1, fullHeight * 4 / 5, 20);
            }
        } else if ((state & 0xff) == 8) {
            drawExitScreen(graphics);
        } else if ((state & 0x80) == 128) {
            drawCover(graphics);
            // These menus open over a game in progress, so the panel shows behind them.
            if ((state & 0xff) == 141 || (state & 0xff) == 140 || (state & 0xff) == 129 || (state & 0xff) == 142
                    || (state & 0xff) == 138) {
                drawPanel(graphics);
            }
            drawMenuScreen(graphics);
        } else if ((state & 0xff) == 1) {
            // During play the bottom panel is left out of the visible height.
            visibleHeight = fullHeight - panelHeight;
            drawCover(graphics);
            drawBoard(graphics);
            drawPanel(graphics);
        } else if ((state & 0xff) == 6) {
            drawLoading(graphics);
        }
        // Clears the handshake flag while still holding the lock, so run cannot miss the wake-up.
        needsRedraw = false;
        paintPending = false;
        notifyAll();
    }

    /**
     * Shows the credits image that showExitScreen drew into coverImage.
     */
    private static void drawExitScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, visibleHeight);
        graphics.drawImage(coverImage, 0, 0, 20);
    }

    private void drawCredits(Graphics graphics) {
        try {
            Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, fullHeight);
            int x = screenWidth - backdrop.getWidth() >> 1;
            int y = fullHeight - backdrop.getHeight() >> 1;
            graphics.drawImage(backdrop, x, y, 20);
            graphics.drawImage(barImage, screenWidth - barImage.getWidth() >> 1, fullHeight - barImage.getHeight() >> 1, 20);
            graphics.setColor(255, 255, 255);
            graphics.setFont(systemFont);
            int copyrightWidth;
            if ((copyrightWidth = systemFont.stringWidth("(c)2005 Sample Studio, Ltd.")) >= screenWidth) {
                String first = "(c)2005 Sample Studio, Ltd.".substring(0, 14);
                graphics.drawString(first, screenWidth - systemFont.stringWidth(first) >> 1, systemFont.getHeight() >> 1, 20);
                String second = "(c)2005 Sample Studio, Ltd.".substring(15);
                graphics.drawString(second, screenWidth - systemFont.stringWidth(second) >> 1,
                        (systemFont.getHeight() >> 1) + systemFont.getHeight(), 20);
            } else {
                graphics.drawString("(c)2005 Sample Studio, Ltd.", screenWidth - copyrightWidth >> 1, systemFont.getHeight() >> 1, 20);
            }
            int urlWidth;
            // The address is split just after its first '/', and the two parts are set higher, at
            // three quarters of the height.
            if ((urlWidth = systemFont.stringWidth("studio.example/mahjong")) >= screenWidth) {
                int urlY = fullHeight * 3 / 4;
                String first = "studio.example/mahjong".substring(0, "studio.example/mahjong".indexOf('/') + 1);
                graphics.drawString(first, screenWidth - systemFont.stringWidth(first) >> 1, urlY, 20);
                String second = "studio.example/mahjong".substring("studio.example/mahjong".indexOf('/') + 1);
                graphics.drawString(second, screenWidth - systemFont.stringWidth(second) >> 1, urlY + systemFont.getHeight(), 20);
            } else {
                int urlY = fullHeight * 4 / 5;
                graphics.drawString("studio.example/mahjong", screenWidth - systemFont.stringWidth("studio.example/mahjong") >> 1,
                        urlY, 20);
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Sets up the splash before the thread starts, so the first pass of run sees state 7.
     */
    final synchronized void start() {
        running = true;
        initSplash();
        gameThread = new Thread(this);
        gameThread.start();
        gameClock = 0L;
        elapsedOffset = 0L;
    }

    /**
     * Returns the cached image or loads and caches it. A failed load is logged and returns null
     * without caching, so a later call tries again.
     */
    public final Image getImage(String name) {
        Image image;
        if ((image = (Image) imageCache.get(name)) == null) {
            try {
                image = Image.createImage(name);
            } catch (IOException exception) {
                System.err.println(new StringBuffer().append("GetImageFromMgr( name:").append(name).append(") ")
                        .append(exception.toString()).toString());
            }
            if (image != null) {
                imageCache.put(name, image);
            }
            return image;
        }
        return image;
    }

    /**
     * Reads the sprite atlas: a leading string that is skipped, a sheet count, then for each sheet
     * a name, a frame count and five little-endian ints per frame (id, x, y, width, height).
     */
    private void loadAtlas(String filename) {
        InputStream resource = null;
        try {
            atlasCache.clear();
            resource = getClass().getResourceAsStream(filename);
            DataInputStream in = new DataInputStream(resource);
            font.readString(in);
            int sheetCount = BitmapFont.readLittleEndianInt(in);
            for (int i = 0; i != sheetCount; i++) {
                Hashtable frames = new Hashtable();
                String sheet = font.readString(in);
                int frameCount = BitmapFont.readLittleEndianInt(in);
                for (int j = 0; j != frameCount; j++) {
                    int id = BitmapFont.readLittleEndianInt(in);
                    int srcX = BitmapFont.readLittleEndianInt(in);
                    int srcY = BitmapFont.readLittleEndianInt(in);
                    int width = BitmapFont.readLittleEndianInt(in);
                    int height = BitmapFont.readLittleEndianInt(in);
                    frames.put(new Integer(id), new Glyph(srcX, srcY, width, height));
                }
                // The key drops the last four characters of the sheet name, adds ".png" and a
                // leading '/': "ingame.xyz" becomes "/ingame.png", the name getGlyphTable is
                // given.
                String key = new StringBuffer().append("/").append(sheet.substring(0, sheet.length() - 4)).append(".png")
                        .toString();
                atlasCache.put(key, frames);
            }
            resource.close();
            return;
        } catch (IOException exception) {
            System.err.println(exception.toString());
            try {
                resource.close();
            } catch (Exception ex) {}
            return;
        }
    }

    /**
     * Only marks the release; handleInput clears the latched key at the end of its pass.
     */
    protected final void KEYRELEASED(int key) {
        keyReleased = true;
    }

    protected final void KEYPRESSED(int key) {
        // A press is ignored while an earlier key is still latched, so at most one key is handled
        // at a time.
        if (keyCode == 0) {
            keyReleased = false;
            int action = 0;
            try {
                action = getGameAction(key);
            } catch (IllegalArgumentException exception) {
                System.err.println(exception.toString());
            }
            // Game actions are mapped first; number keys and the raw codes below then replace that
            // result.
            if (action == UP) {
                keyCode = 1;
            } else if (action == DOWN) {
                keyCode = 2;
            } else if (action == LEFT) {
                keyCode = 4;
            } else if (action == RIGHT) {
                keyCode = 8;
            } else if (action == FIRE) {
                keyCode = 16;
            }
            if (key == KEY_NUM2) {
                keyCode = 1;
                return;
            }
            if (key == KEY_NUM8) {
                keyCode = 2;
                return;
            }
            if (key == KEY_NUM4) {
                keyCode = 4;
                return;
            }
            if (key == KEY_NUM6) {
                keyCode = 8;
                return;
            }
            // Raw codes -5, -6 and -7 are treated as fire and as the two soft-key bits 32 and 64.
            if (key == KEY_NUM5 || key == -5) {
                keyCode = 16;
                return;
            }
            if (key == KEY_STAR || key == -6) {
                keyCode = 32;
                return;
            }
            if (key == KEY_POUND || key == -7) {
                keyCode = 64;
            }
        }
    }

    final void pause() {
        openPauseMenu();
        stopMusic();
    }

    /**
     * Rebuilds the player for the last track; it stays silent until resumeMusic starts it.
     */
    protected final void showNotify() {
        needsRedraw = true;
        playTrack(currentTrack);
    }

    /**
     * Leaving the screen pauses the game and stops music.
     */
    protected final void hideNotify() {
        pause();
    }

    /**
     * Acts on the latched key for the current screen. During the splash and exit screens keys are
     * dropped. In play a held direction key stays latched until release; in menus the key is
     * cleared after one use.
     */
    private synchronized void handleInput() {
        if ((state & 0xff) != 7 && (state & 0xff) != 8) {
            if ((state & 0xff) == 1) {
                // The left soft key opens the pause menu; every other key goes to handleGameInput.
                if (keyCode == 32) {
                    openPauseMenu();
                    keyCode = 0;
                } else {
                    handleGameInput();
                }
            } else {
                // Any key marks the menu for redraw; fire is dropped during the first confirmDelay
                // (1400 ms) after a screen change.
                if (keyCode != 0 && (state & 0x80) == 128) {
                    dirty = true;
                    if (keyCode == 16 && System.currentTimeMillis() - stateStart < confirmDelay) {
                        keyCode = 0;
                    }
                }
                // Screens with both 0x80 and 0x40 set (192 and 211) are scrolling text pages; fire
                // returns to the main menu.
                if ((state & 0xc0) == 192) {
                    resumeOnKey();
                    if (keyCode == 1) {
                        scrollRow--;
                    } else if (keyCode == 2) {
                        scrollRow++;
                    } else if (keyCode == 16) {
                        setScreen(130);
                    }
                    scrollRow = (short) BitmapFont.clamp(scrollRow, 0, lineCount - visibleRows);
                } else if ((state & 0xff) == 142) {
                    if (keyCode == 16) {
                        suspended = false;
                        releaseMapData();
                        checkHighScore();
                    }
                } else if ((state & 0xff) == 140) {
                    if (keyCode == 16) {
                        // Actions are chosen by label text, so they do not depend on the order of
                        // the rows.
                        if (pauseMenu[listSel].equals(resumeLabel)) {
                            setScreen(1);
                        } else if (pauseMenu[listSel].equals(quitLabel)) {
                            setScreen(141);
                        } else if (pauseMenu[listSel].equals(hintLabel)) {
                            // Screen 9 is never shown: once the pause menu closes,
                            // updateTransitions shows a hint and returns to play.
                            setScreen(9);
                        } else if (pauseMenu[listSel].equals(soundLabel)) {
                            toggleSound();
                        }
                    }
                    if (keyCode == 1) {
                        listSel--;
                    } else if (keyCode == 2) {
                        listSel++;
                    }
                    listSel = BitmapFont.clamp(listSel, 0, pauseMenu.length - 1);
                } else if ((state & 0xff) == 141) {
                    if (keyCode == 16) {
                        if (listSel == 0) {
                            setScreen(130);
                        } else if (listSel == 1) {
                            setScreen(1);
                        }
                    }
                    if (keyCode == 1) {
                        listSel--;
                    }
                    if (keyCode == 2) {
                        listSel++;
                    }
                    listSel = BitmapFont.clamp(listSel, 0, 1);
                } else if ((state & 0xff) == 129) {
                    if (keyCode == 16) {
                        if (optSel == 0) {
                            setScreen(1);
                        } else {
                            setScreen(130);
                        }
                    } else if (keyCode == 1) {
                        optSel--;
                    } else if (keyCode == 2) {
                        optSel++;
                    }
                    optSel = BitmapFont.clamp(optSel, 0, 1);
                } else if ((state & 0xff) == 138) {
                    handleNameEntry();
                } else if ((state & 0xff) == 130) {
                    resumeOnKey();
                    if (keyCode == 1) {
                        mainSel--;
                    } else if (keyCode == 2) {
                        mainSel++;
                    }
                    mainSel = BitmapFont.clamp(mainSel, 0, menuOrder.length - 1);
                    if (keyCode == 16) {
                        byte item;
                        // A new game first finds the maps and their names; any error there is
                        // ignored.
                        if ((item = menuOrder[mainSel]) == 0) {
                            try {
                                loadMaps();
                            } catch (Exception exception) {}
                            listIndex = chosenLevel;
                            setScreen(132);
                        } else if (item == 3) {
                            showText(aboutTitle, aboutText, 192);
                        } else if (item == 1) {
                            showText(helpTitle, helpText, 192);
                        } else if (item == 2) {
                            showHighScores();
                        } else if (item == 4) {
                            setScreen(146);
                        } else if (item == 5) {
                            toggleSound();
                        }
                    }
                } else if ((state & 0xff) == 132 || (state & 0xff) == 133) {
                    if ((state & 0xff) == 132) {
                        resumeOnKey();
                    }
                    if (keyCode == 1) {
                        listIndex--;
                    } else if (keyCode == 2) {
                        listIndex++;
                    }
                    listIndex = BitmapFont.clamp(listIndex, 0, listItems.length - 1);
                    if (keyCode == 16) {
                        if ((state & 0xff) == 132) {
                            chosenLevel = (byte) listIndex;
                            ScoreStore.saveState();
                            setScreen(1);
                        } else if ((state & 0xff) == 133) {
                            setScreen(130);
                        }
                    }
                }
                keyCode = 0;
            }
        } else {
            keyCode = 0;
        }
        if (keyReleased) {
            keyCode = 0;
        }
    }

    /**
     * Flips sound and saves it. Music restarts only on the main menu; anywhere else it stops, and
     * setScreen starts it again when play resumes.
     */
    private void toggleSound() {
        soundOn = !soundOn;
        ScoreStore.saveState();
        if (soundOn && (state & 0xff) == 130) {
            resumeMusic();
        } else {
            stopMusic();
        }
        refreshMenuLabels();
    }

    /**
     * Called for up, down and fire on some menus, so a player that has stopped starts again.
     */
    private void resumeOnKey() {
        if (keyCode == 1 || keyCode == 2 || keyCode == 16) {
            resumeMusic();
        }
    }

    /**
     * Pause opens only from play; on other screens the call does nothing.
     */
    private void openPauseMenu() {
        if ((state & 0xff) == 1) {
            setScreen(140);
        }
    }

    private void releaseImages() {
        coverImage = null;
        barImage = null;
        backdrop = null;
    }

    /**
     * Reloads the cover, frees the map and starts the menu track.
     */
    private void returnToMenu() {
        releaseImages();
        try {
            coverImage = Image.createImage("/cover.png");
        } catch (IOException exception) {}
        releaseMapData();
        playTrack("/gameTheme3");
        resumeMusic();
        needsRedraw = true;
    }

    /**
     * Builds the names, one per line, from the even entries of the table; drawTextPage adds each
     * time from the odd entries.
     */
    private void showHighScores() {
        String text = "";
        for (int i = 0; i != scores.size() >> 1; i++) {
            String name = (String) scores.elementAt(i * 2);
            text = new StringBuffer().append(text).append(name).append('\n').toString();
        }
        // Drops the newline after the last name.
        String body = text.substring(0, text.length() - 1);
        showText(highScoresLabel, body, 211);
    }

    /**
     * The flag lets run stamp the time, so the loading screen shows for a second before the map
     * loads.
     */
    private void beginLoading() {
        loadingRequested = true;
        stopMusic();
        setScreen(6);
    }

    /**
     * Closes the player, saves state and ends the run loop; run then destroys the MIDlet.
     */
    private synchronized void shutdown() {
        try {
            if (player.getState() != Player.CLOSED) {
                player.removePlayerListener(this);
            }
            player.close();
        } catch (Exception exception) {}
        player = null;
        ScoreStore.saveState();
        running = false;
    }

    /**
     * Rebuilds the menu rows so that the sound row shows the current setting, and clamps mainSel
     * to the new menuOrder.
     */
    private void refreshMenuLabels() {
        if (soundOn) {
            soundLabel = soundOnLabel;
        } else {
            soundLabel = soundOffLabel;
        }
        mainMenu = new String[]{newGameLabel, highScoresLabel, soundLabel, helpTitle, aboutTitle, exitLabel};
        pauseMenu = new String[]{resumeLabel, quitLabel, hintLabel, soundLabel};
        menuOrder = new byte[]{0, 2, 5, 1, 3, 4};
        mainSel = BitmapFont.clamp(mainSel, 0, menuOrder.length - 1);
    }

    /**
     * Queues a screen change. Entering a menu from play stops music, and entering play resumes it.
     * From a menu, the new screen waits in nextScreen while this menu closes. Otherwise the switch
     * is immediate, with the opening flag set.
     */
    private synchronized void setScreen(int screen) {
        if ((screen & 0x80) == 128 && (state & 0xff) == 1) {
            stopMusic();
        } else if ((screen & 0xff) == 1) {
            resumeMusic();
        }
        // Every menu freezes the game clock until play resumes.
        if ((screen & 0x80) == 128) {
            suspended = true;
            dirty = true;
        }
        if ((screen & 0xff) == 130) {
            refreshMenuLabels();
        }
        if ((state & 0x80) == 128) {
            nextScreen = screen;
            if ((screen & 0x80) == 128) {
                nextScreen |= 0x100;
            }
            // The main menu and the two lists first run their item animation (0x800);
            // updateTransitions then sets the closing flag.
            if ((state & 0xff) != 130 && (state & 0xff) != 132 && (state & 0xff) != 133) {
                state |= 0x200;
                return;
            }
            state |= 0x800;
            return;
        }
        // For example, opening the pause menu from play gives state 140 | 0x100 = 0x18C.
        nextScreen = screen | 0x100;
        state = screen | 0x100;
    }

    /**
     * Puts the title, if any, in front of the body as its own line, wraps the text to the panel,
     * and opens the given screen at the top.
     */
    private void showText(String title, String body, int screen) {
        dialogTitle = title;
        if (dialogTitle != null) {
            body = new StringBuffer().append(dialogTitle).append('\n').append(body).toString();
        }
        dialogLines = font.wrapText(body, textWidth);
        lineCount = (short) dialogLines.length;
        scrollRow = 0;
        setScreen(screen);
    }

    /**
     * Redraws the back buffer only when dirty, clips the screen to the revealed part of the panel,
     * and draws the buffer; the main menu adds its item animation, and every menu redraws its
     * edges.
     */
    private void drawMenuScreen(Graphics graphics) {
        if ((state & 0xff) == 130) {
            if (dirty) {
                drawMainMenu(backGraphics);
            }
            setPanelClip(graphics, mainMenu.length);
        } else if ((state & 0xff) == 140) {
            if (dirty) {
                drawPauseMenu(backGraphics);
            }
            setPanelClip(graphics, pauseMenu.length);
        } else if ((state & 0xff) == 141) {
            if (dirty) {
                drawQuitMenu(backGraphics);
            }
            setPanelClip(graphics, quitLabels.length);
        } else if ((state & 0xff) == 129) {
            if (dirty) {
                drawNoMovesMenu(backGraphics);
            }
            setPanelClip(graphics, noMovesLabels.length);
        } else if ((state & 0xff) == 142) {
            if (dirty) {
                drawWinMenu(backGraphics);
            }
            setPanelClip(graphics, winLabels.length);
        } else {
            if (dirty) {
                drawPanelMenu(backGraphics, null, -1, false);
                if ((state & 0xc0) == 192) {
                    drawTextPage(backGraphics);
                } else if ((state & 0xff) != 132 && (state & 0xff) != 133) {
                    if ((state & 0xff) == 138) {
                        drawNameEntry(backGraphics);
                    }
                } else {
                    drawList(backGraphics);
                }
            }
            setPanelClip(graphics, 0);
        }
        // Cleared after drawing, so later frames reuse the buffer until a key or a transition
        // marks it again.
        dirty = false;
        graphics.drawImage(backBuffer, menuX, menuY, 20);
        if ((state & 0xff) == 130) {
            drawMenuAnimation(graphics);
        }
        drawFrameEdges(graphics);
    }

    /**
     * Draws the visible lines of a text page, the title centred and the rest at the margin. On the
     * high score page each name line also gets its time, right-aligned.
     */
    private void drawTextPage(Graphics graphics) {
        int y = uiSprites[3].height;
        int end = Math.min(this.scrollRow + visibleRows, lineCount);
        for (int row = this.scrollRow; row < end; row++) {
            int x;
            if (row == 0 && dialogTitle != null) {
                x = menuWidth - font.measureText(dialogLines[row]) >> 1;
            } else {
                x = charWidth;
            }
            font.drawText(graphics, x, y, sprites, dialogLines[row], true);
            // Row 0 is the title, so line n holds the name of entry n - 1, and its time is at
            // index (n - 1) * 2 + 1. For example, 95000 ms is shown as "01:35".
            if ((state & 0xff) == 211 && row > 0) {
                int time;
                int minutes = (time = ((Integer) scores.elementAt((row - 1) * 2 + 1)).intValue()) / 60000;
                int seconds = (time - minutes * 60000) / 1000;
                StringBuffer buffer = new StringBuffer();
                if (minutes < 10) {
                    buffer.append("0");
                }
                buffer.append(minutes).append(":");
                if (seconds < 10) {
                    buffer.append("0");
                }
                buffer.append(seconds);
                String text = buffer.toString();
                font.drawText(graphics, textWidth + x - font.measureText(text), y, sprites, text, true);
            }
            y += lineHeight;
            if (row == 0 && dialogTitle != null) {
                y += fontHeight / 3;
            }
        }
        int position;
        // Once the page is scrolled to the bottom the position equals the line count, which
        // drawScrollBar places at the very bottom.
        if (this.scrollRow != 0 && end == lineCount) {
            position = end;
        } else {
            position = this.scrollRow;
        }
        drawScrollBar(graphics, position, lineCount, visibleRows);
    }

    /**
     * During the opening and closing fades the panel is drawn with empty rows, so no text or
     * highlight shows.
     */
    private void drawMainMenu(Graphics graphics) {
        if ((state & 0x100) != 256 && (state & 0x200) != 512) {
            drawPanelMenu(graphics, mainMenu, mainSel, true);
            return;
        }
        if ((state & 0x100) == 256 || (state & 0x200) == 512) {
            drawPanelMenu(graphics, new String[mainMenu.length], -1, true);
        }
    }

    /**
     * During the main menu's item animation, draws the moving sprites at each row over the panel,
     * then the top and bottom caps.
     */
    private void drawMenuAnimation(Graphics graphics) {
        if ((state & 0x400) == 1024 || (state & 0x800) == 2048) {
            int height = uiSprites[5].height * 5 * mainMenu.length + uiSprites[3].height * 2;
            int x = (menuWidth - uiSprites[0].width >> 1) + menuX;
            int top = (menuHeight - height >> 1) + menuY;
            int step = (height - uiSprites[3].height / 3) / mainMenu.length;
            int length = mainMenu.length;
            for (int i = 0; i < length; i++) {
                drawItemAnimation(graphics, x, top + i * step + (step - fontHeight) / 2 + 2);
            }
            font.drawTile(graphics, 3, 1, menuX, top);
            int bottom = top + (uiSprites[5].height >> 1);
            font.drawTile(graphics, 2, 1, menuX, bottom + height - uiSprites[2].height);
        }
    }

    /**
     * Moves sprites 0 and 1 over 500 ms. Opening moves sprite 0 up by as much as two thirds of its
     * height, and closing reverses it. For example, at 250 ms with a 12 px sprite the offset is 8
     * * 250 / 500 = 4.
     */
    private void drawItemAnimation(Graphics graphics, int x, int y) {
        int rise = uiSprites[0].height * 2 / 3;
        int drop = fontHeight * 2 / 3;
        if ((state & 0x400) == 1024) {
            font.drawTile(graphics, 0, 1, x, (int) (y - rise * blinkTime / 500L));
            font.drawTile(graphics, 1, 1, x, (int) (y + drop - 1 - drop * (500L - blinkTime) / 500L / 2L));
            return;
        }
        if ((state & 0x800) == 2048) {
            font.drawTile(graphics, 0, 1, x, (int) (y - rise * (500L - blinkTime) / 500L));
            font.drawTile(graphics, 1, 1, x, (int) (y + fontHeight - 1 - drop * blinkTime / 500L / 2L));
        }
    }

    /**
     * Draws the prompt, the name field, a separator and the keyboard, with the rows spread evenly
     * over the remaining height; the key highlight is drawn before the glyphs so it sits under
     * them.
     */
    private void drawNameEntry(Graphics graphics) {
        Glyph key;
        int keyWidth = (key = uiSprites[7]).width;
        int y = uiSprites[3].height;
        font.drawText(graphics, menuWidth - font.measureText(enterNameLabel) >> 1, y, sprites, enterNameLabel, true);
        int fieldY = y + lineHeight;
        font.drawTile(graphics, 6, 1, menuWidth - uiSprites[6].width >> 1, fieldY);
        font.drawText(graphics, menuWidth - font.measureText(enteredName) >> 1, fieldY + (uiSprites[6].height - fontHeight) / 2 + 1,
                sprites, enteredName, true);
        int separatorY = fieldY + (uiSprites[6].height + 2);
        font.drawTile(graphics, 4, 1, 0, separatorY);
        int top = separatorY + (uiSprites[4].height * 3 >> 1);
        int length = keyRows.length;
        int step = (menuHeight - top) / length;
        // On the control row the highlight lines up with the two control glyphs, which are one key
        // width apart.
        if (keyRow == length - 1) {
            int left = (menuWidth - key.width * keyRows[length - 1].length + key.width) / 2;
            font.drawTile(graphics, 7, 1, left - key.width / 2 + key.width * keyCol,
                    top + step * (length - 1) - (key.height - sprites[keyRows[length - 1][0]].height) / 2);
        } else {
            for (int row = 0; row < length - 1; row++) {
                int rowY = step * row;
                int count = keyRows[row].length;
                int left = (menuWidth - keyWidth * count + keyWidth) / 2;
                for (int col = 0; col < count; col++) {
                    if (keyRow == row && keyCol == col) {
                        font.drawTile(graphics, 7, 1, left - key.width / 2 + col * keyWidth, top + rowY - (key.height - fontHeight) / 2 - 1);
                        // Pushing both loop counters past their ends stops both loops once the
                        // highlight is drawn.
                        row = length - 1;
                        col = count;
                    }
                }
            }
        }
        for (int row = 0; row < length - 1; row++) {
            int rowY = step * row;
            int[] chars;
            int count = (chars = keyRows[row]).length;
            int left = (menuWidth - keyWidth * count + keyWidth) / 2;
            for (int col = 0; col < count; col++) {
                int shift = 0;
                // These three characters are drawn 1 px lower than the others.
                if (chars[col] == BitmapFont.charToIndex('\u00e7') || chars[col] == BitmapFont.charToIndex('\u00c7')
                        || chars[col] == BitmapFont.charToIndex('\u00df')) {
                    shift = 1;
                }
                font.drawTile(graphics, chars[col], 0, left - sprites[chars[col]].width / 2 + col * keyWidth, top + rowY + shift);
            }
        }
        int lastRowLeft = (menuWidth - key.width * keyRows[length - 1].length + key.width) / 2;
        font.drawTile(graphics, keyRows[length - 1][0], 0, lastRowLeft - sprites[keyRows[length - 1][0]].width / 2,
                top + step * (length - 1));
        font.drawTile(graphics, keyRows[length - 1][1], 0, lastRowLeft - sprites[keyRows[length - 1][1]].width / 2 + key.width,
                top + step * (length - 1));
    }

    /**
     * Draws the list title, then the rows in the visible window with the highlight and a picture
     * from listImage, then the scroll bar.
     */
    private void drawList(Graphics graphics) {
        if ((state & 0xff) == 133) {
            font.drawText(graphics, 8, 7, sprites, "Language:", true);
        } else if ((state & 0xff) == 132) {
            int titleX = menuWidth - font.measureText(selectLevelLabel) >> 1;
            font.drawText(graphics, titleX, 7, sprites, selectLevelLabel, true);
        }
        int x = 0;
        // Scrolls the window just enough to show listIndex: with pageSize 4 and firstRow 0, index
        // 5 gives firstRow 2.
        if (listIndex >= this.firstRow + pageSize) {
            this.firstRow = listIndex - pageSize + 1;
        } else if (listIndex < this.firstRow) {
            this.firstRow = listIndex;
        }
        int length = listItems.length;
        for (int item = this.firstRow; item < Math.min(this.firstRow + pageSize, length); item++) {
            int width = font.measureText(listItems[item]);
            // Without pictures the text is centred; with them, x stays 0 and the text starts 8 px
            // from the left.
            if (listImage == null) {
                x = (menuWidth - width >> 1) - 8;
            }
            int y = 7 + fontHeight * 3 / 2 + (item - this.firstRow) * (rowHeight + 1) + pageRemainder + 1;
            // During an item animation the highlight blinks with cursorVisible; otherwise it is
            // always drawn.
            if (item == listIndex && (cursorVisible && ((state & 0x400) == 1024 || (state & 0x800) == 2048)
                    || (state & 0x400) != 1024 && (state & 0x800) != 2048)) {
                Glyph highlight = uiSprites[6];
                // The highlight is drawn in two clipped pieces, a body as wide as the text and a 3
                // px right end, so it fits the text width.
                graphics.setClip(x + 8 - 3, y + (fontHeight - highlight.height) / 2, width + 3, highlight.height);
                graphics.drawImage(font.interfaceImage, x + 8 - 3 - highlight.srcX, y + (fontHeight - highlight.height) / 2 - highlight.srcY, 20);
                graphics.setClip(x + 8 - 3 + width + 3, y + (fontHeight - highlight.height) / 2, 3, highlight.height);
                graphics.drawImage(font.interfaceImage, x + 8 - 3 - highlight.srcX - highlight.width + width + 6,
                        y + (fontHeight - highlight.height) / 2 - highlight.srcY, 20);
            }
            font.drawText(graphics, x + 8, y, sprites, listItems[item], true);
            // listImage stacks one picture per item, each rowHeight tall. Items past its height
            // draw a blank instead.
            if (listImage != null && item * rowHeight < listImage.getHeight()) {
                graphics.setClip(menuWidth - sprites[178].width - listImage.getWidth() - 5 - 2,
                        y + (sprites[BitmapFont.charToIndex(BitmapFont.fallbackChar)].height - rowHeight) / 2, listImage.getWidth(),
                        rowHeight);
                graphics.drawImage(listImage, menuWidth - sprites[178].width - listImage.getWidth() - 5 - 2,
                        y + (sprites[BitmapFont.charToIndex(BitmapFont.fallbackChar)].height - rowHeight) / 2 - item * rowHeight,
                        20);
            } else {
                font.drawText(graphics, menuWidth - sprites[178].width - sprites[132].width - 5, y, sprites, " ", true);
            }
        }
        drawScrollBar(graphics, listIndex, listItems.length, pageSize);
    }

    /**
     * Draws a bar only when there are more rows than fit: two track lines, arrows at the top and
     * bottom, and a thumb placed in proportion to position / (total - 1).
     */
    private void drawScrollBar(Graphics graphics, int position, int total, int visible) {
        if (total > visible) {
            Glyph up = sprites[178];
            int x = menuWidth - up.width - 5;
            int color = graphics.getColor();
            graphics.setColor(9269818);
            graphics.setClip(0, 0, menuWidth, menuHeight);
            graphics.drawLine(x + up.width / 3, up.height + 3, x + up.width / 3, menuHeight - up.height - 3);
            graphics.drawLine(x + up.width * 2 / 3, up.height + 3, x + up.width * 2 / 3, menuHeight - up.height - 3);
            graphics.setColor(color);
            font.drawTile(graphics, 178, 0, x, 3);
            Glyph down = sprites[177];
            font.drawTile(graphics, 177, 0, x, menuHeight - down.height - 3);
            int thumbX = x + (down.width - sprites[179].width) / 2;
            int thumbY;
            // A position equal to the total pins the thumb to the bottom. For example, with
            // menuHeight 180, an 8 px arrow, a 6 px thumb, total 11 and position 5, y = 11 + 152 *
            // 5 / 10 = 87.
            if (total == position) {
                thumbY = menuHeight - down.height - 3 - sprites[179].height;
            } else if (total - 1 != 0) {
                thumbY = down.height + 3 + (menuHeight - (down.height + 3 << 1) - sprites[179].height) * position / (total - 1);
            } else {
                thumbY = down.height + 3;
            }
            font.drawTile(graphics, 179, 0, thumbX, thumbY);
        }
    }

    /**
     * Black screen with the loading label centred on the highlight sprite.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, visibleHeight);
        int width = font.measureText(loadingLabel);
        Glyph frame = uiSprites[6];
        font.drawTile(graphics, 6, 1, screenWidth - frame.width >> 1, visibleHeight - frame.height >> 1);
        font.drawText(graphics, screenWidth - width >> 1, visibleHeight - fontHeight >> 1, sprites, loadingLabel, true);
    }

    private void drawPauseMenu(Graphics graphics) {
        drawPanelMenu(graphics, pauseMenu, listSel, true);
    }

    /**
     * Row 0 of the quit panel is the question, so the highlight moves down one row.
     */
    private void drawQuitMenu(Graphics graphics) {
        drawPanelMenu(graphics, quitLabels, listSel + 1, true);
    }

    /**
     * Row 0 is the no-moves title, so optSel 0 highlights the continue row.
     */
    private void drawNoMovesMenu(Graphics graphics) {
        drawPanelMenu(graphics, noMovesLabels, optSel + 1, true);
    }

    /**
     * The win panel is a title only, with no highlight or separators.
     */
    private void drawWinMenu(Graphics graphics) {
        drawPanelMenu(graphics, winLabels, -1, false);
    }

    /**
     * While a panel is opening or closing, redraws the top and bottom caps at the edges of the
     * current clip, so the partly shown panel still looks framed.
     */
    private void drawFrameEdges(Graphics graphics) {
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, screenWidth, visibleHeight);
        if (clipY != 0 && clipHeight != 0 && ((state & 0x100) == 256 || (state & 0x200) == 512) && (state & 0x800) != 2048
                && (state & 0x400) != 1024 && uiSprites[3].height <= clipHeight) {
            font.drawTile(graphics, 3, 1, menuX, clipY);
            Glyph bottom = uiSprites[2];
            font.drawTile(graphics, 2, 1, menuX, clipY + clipHeight - bottom.height + (uiSprites[5].height >> 1));
        }
    }

    /**
     * Clips to the panel's area and, during a fade, to the centred part that has been revealed; a
     * clip no taller than the top cap shows nothing.
     */
    private void setPanelClip(Graphics graphics, int items) {
        int extra = 0;
        Glyph row = uiSprites[5];
        int height;
        if (items != 0) {
            // Item panels are five strips per row plus both caps; with no items the whole menu
            // height is used.
            height = row.height * 5 * items + uiSprites[3].height * 2;
            extra = row.height >> 1;
        } else {
            height = menuHeight;
        }
        int top = menuY + (menuHeight - height >> 1);
        // Opening shows a centred band that grows with fadeTime / 800; with a 120 px panel, 400 ms
        // shows 60 px.
        if ((state & 0x100) == 256) {
            graphics.setClip(menuX, (int) (top + (height - height * fadeTime / 800L) / 2L), menuWidth, (int) (height * fadeTime / 800L));
        } else if ((state & 0x200) == 512) {
            // Closing hides the panel from both edges towards the middle at the same rate.
            graphics.setClip(menuX, (int) (top + height * fadeTime / 800L / 2L), menuWidth, (int) (height - height * fadeTime / 800L));
        } else {
            graphics.setClip(menuX, top, menuWidth, height + extra);
        }
        if (graphics.getClipHeight() <= uiSprites[3].height) {
            graphics.setClip(0, 0, 0, 0);
        }
    }

    /**
     * Draws a panel into the back buffer: the top cap, the middle strips, the bottom cap, optional
     * separators and highlight, and the rows centred in equal steps. Null entries take up space
     * but draw no text.
     */
    private void drawPanelMenu(Graphics graphics, String[] items, int selected, boolean separators) {
        Glyph row = uiSprites[5];
        int count;
        int height;
        byte rows;
        // With items, 5 * count + 1 strips are counted; without them, as many as fit in the menu
        // height.
        if (items != null) {
            count = items.length;
            height = row.height * 5 * count + uiSprites[3].height * 2;
            rows = (byte) (5 * count + 1);
        } else {
            count = 0;
            rows = (byte) (((height = menuHeight) - uiSprites[3].height * 2) / row.height);
        }
        int[] widths = new int[count];
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                widths[i] = font.measureText(items[i]);
            } else {
                widths[i] = 0;
            }
        }
        int top;
        int y = top = menuHeight - height >> 1;
        font.drawTile(graphics, 3, 1, 0, y);
        Glyph middle = uiSprites[5];
        // The loop runs rows + 1 times, so one more strip than rows is drawn.
        for (byte i = 0; i <= rows; i++) {
            y += middle.height;
            font.drawTile(graphics, 5, 1, 0, y);
        }
        int bottomY;
        int step;
        // With rows, the bottom cap overlaps the last strip by half a strip, and each row gets an
        // equal share of the height.
        if (count != 0) {
            bottomY = y + (middle.height >> 1);
            step = (height - uiSprites[3].height / 3) / count;
        } else {
            bottomY = y + middle.height;
            step = 0;
        }
        font.drawTile(graphics, 2, 1, 0, bottomY);
        int separatorY = top;
        if (separators) {
            for (int i = 0; i < count - 1; i++) {
                separatorY += step;
                font.drawTile(graphics, 4, 1, 0, separatorY);
            }
            if (selected != -1) {
                Glyph highlight = uiSprites[6];
                int width = font.measureText(items[selected]);
                int highlightY = top + (selected + 1) * step - (step + highlight.height >> 1) + 2;
                // The highlight is drawn in two clipped pieces: one from the left end and one that
                // places the image's right end just past the text.
                graphics.setClip((menuWidth - width >> 1) - 3, highlightY, width + 3, highlight.height);
                graphics.drawImage(font.interfaceImage, (menuWidth - width >> 1) - 3 - highlight.srcX, highlightY - highlight.srcY, 20);
                graphics.setClip((menuWidth - width >> 1) - 3 + (width >> 1), highlightY, width - (width >> 1) + 6, highlight.height);
                graphics.drawImage(font.interfaceImage, (menuWidth - width >> 1) - 3 - highlight.srcX - highlight.width + width + 6,
                        highlightY - highlight.srcY, 20);
            }
        }
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                font.drawText(graphics, menuWidth - widths[i] >> 1, top + i * step + (step - fontHeight >> 1) + 3, sprites, items[i], true);
            }
        }
    }

    /**
     * Fire acts on the selected key: its position in keyChars is found by adding up the lengths of
     * the rows above. Up and down change the row and keep the column roughly where it was; left
     * and right stay within the row.
     */
    private void handleNameEntry() {
        if (keyCode == 16) {
            int position = this.keyCol;
            for (int i = 0; i < this.keyRow; i++) {
                position += keyRows[i].length;
            }
            // The position just past the last character is the delete key, which does nothing on
            // an empty name.
            if (position == keyChars.length() && enteredName.length() > 0) {
                enteredName = enteredName.substring(0, enteredName.length() - 1);
            } else if (position == keyChars.length() + 1) {
                insertHighScore();
                setScreen(130);
            } else if (position < keyChars.length()
                    && font.measureText(new StringBuffer().append(enteredName).append(keyChars.charAt(position)).append("199:99").toString())
                    + charWidth < textWidth) {
                // A character is added only if the name, with a sample time after it, still fits
                // within textWidth, which leaves room for the time column.
                enteredName = new StringBuffer().append(enteredName).append(keyChars.charAt(position)).toString();
            }
            return;
        }
        if (keyCode != 1 && keyCode != 2) {
            if (keyCode == 8) {
                if (this.keyCol < keyRows[this.keyRow].length - 1) {
                    this.keyCol++;
                    return;
                }
            } else if (keyCode == 4 && this.keyCol > 0) {
                this.keyCol--;
            }
            return;
        }
        // Moving between rows of different lengths shifts the column by half the difference. For
        // example, column 7 in a row of 10 going to the 2-key row gives 7 - 4 = 3, which is
        // clamped to 1.
        int oldRow = this.keyRow;
        if (keyCode == 1) {
            if (this.keyRow > 0) {
                this.keyRow--;
            }
        } else if (this.keyRow < keyRows.length - 1) {
            this.keyRow++;
        }
        int difference;
        if ((difference = keyRows[oldRow].length - keyRows[this.keyRow].length) != 0) {
            this.keyCol -= difference >> 1;
            if (this.keyCol < 0) {
                this.keyCol = 0;
            } else if (this.keyCol >= keyRows[this.keyRow].length) {
                this.keyCol = keyRows[this.keyRow].length - 1;
            }
        }
    }

    /**
     * Frees the map, the deal list, the list rows and the list picture; drawBoard and the list
     * screens must not run until these are rebuilt.
     */
    private synchronized void releaseMapData() {
        tileFrames = null;
        tiles = null;
        tileIndex = null;
        tileCounts = null;
        listImage = null;
        listItems = null;
    }

    private void releaseMenu() {
        mainMenu = null;
    }

    /**
     * Compares playTime with a fresh table: the first entry that is empty (time 0) or slower than
     * playTime opens name entry; otherwise the main menu opens. For example, times 60000, 90000
     * and 0 with playTime 75000 qualify at the second entry.
     */
    private void checkHighScore() {
        Vector table = ScoreStore.loadScores();
        int i = 0;
        while (i != table.size() >> 1) {
            int time;
            if ((time = ((Integer) table.elementAt(i * 2 + 1)).intValue()) <= playTime && time != 0 || playTime >= Integer.MAX_VALUE) {
                i++;
                continue;
            }
            enteredName = "";
            keyRow = 0;
            keyCol = 0;
            setScreen(138);
            return;
        }
        setScreen(130);
    }

    /**
     * Inserts the name and time before the first empty or slower entry, then removes the last pair
     * so the table keeps its length, and saves the table.
     */
    private void insertHighScore() {
        int i = 0;
        while (i != scores.size() >> 1) {
            int time;
            if ((time = ((Integer) scores.elementAt(i * 2 + 1)).intValue()) <= playTime && time != 0) {
                i++;
                continue;
            }
            // The time goes in first and the name is inserted in front of it, so the pair ends up
            // as name, then time.
            scores.insertElementAt(new Integer((int) (playTime & 0x7fffffffL)), i * 2);
            scores.insertElementAt(enteredName, i * 2);
            scores.removeElementAt(scores.size() - 1);
            scores.removeElementAt(scores.size() - 1);
            break;
        }
        ScoreStore.saveScores(scores);
    }

    /**
     * Fixed 176 x 220 screen; the splash and all layout code are based on these values.
     */
    private static void setScreenSize() {
        screenWidth = 176;
        visibleHeight = 220;
        fullHeight = visibleHeight;
    }

    /**
     * Loads a language file and reads every label by resource id, builds the menu arrays, and
     * frees the file's strings once done. Must run before font.setCharset and buildKeyRows, which
     * use charset and keyChars.
     */
    private void loadLanguage(String filename) {
        BitmapFont.loadTextResource(filename);
        newGameLabel = BitmapFont.getString(5, true);
        highScoresLabel = BitmapFont.getString(3, true);
        helpTitle = BitmapFont.getString(6, true);
        aboutTitle = BitmapFont.getString(7, true);
        exitLabel = BitmapFont.getString(8, true);
        soundOnLabel = BitmapFont.getString(10, true);
        soundOffLabel = BitmapFont.getString(11, true);
        selectLevelLabel = BitmapFont.getString(4, true);
        loadingLabel = BitmapFont.getString(12, true);
        enterNameLabel = BitmapFont.getString(2, true);
        resumeLabel = BitmapFont.getString(13, true);
        quitLabel = BitmapFont.getString(14, true);
        hintLabel = BitmapFont.getString(15, true);
        String quitQuestion = BitmapFont.getString(16, true);
        String yesLabel = BitmapFont.getString(17, true);
        String noLabel = BitmapFont.getString(18, true);
        quitLabels = new String[]{quitQuestion, yesLabel, noLabel};
        String noMovesTitle = BitmapFont.getString(19, true);
        String continueLabel = BitmapFont.getString(20, true);
        noMovesLabels = new String[]{noMovesTitle, continueLabel, quitLabel};
        String winTitle = BitmapFont.getString(21, true);
        winLabels = new String[]{winTitle};
        helpText = BitmapFont.getString(22, true);
        aboutText = new StringBuffer().append(Mahjong.getInstance().getAppProperty("MIDlet-Name")).append('\n')
                .append(BitmapFont.getString(23, true)).append(Mahjong.getInstance().getAppProperty("MIDlet-Version"))
                .append('\n').append(BitmapFont.getString(32, true)).toString();
        // Charset and keyboard characters come from strings 0 and 1; the first keyboard character
        // also becomes the font's fallback character.
        charset = BitmapFont.getString(0, true);
        keyChars = BitmapFont.getString(1, true);
        BitmapFont.fallbackChar = keyChars.charAt(0);
        GameState.name = BitmapFont.getString(25, true);
        languageNameEn = BitmapFont.getString(26, true);
        languageNameDe = BitmapFont.getString(27, true);
        languageNameFr = BitmapFont.getString(28, true);
        languageNameEs = BitmapFont.getString(29, true);
        languageNameIt = BitmapFont.getString(30, true);
        languageNameCs = BitmapFont.getString(31, true);
        // Reads the twenty level names by the ids in stringIds.
        mapNames = new String[20];
        for (int i = 0; i < 20; i++) {
            mapNames[i] = BitmapFont.getString(stringIds[i], false);
        }
        BitmapFont.clearResources();
        refreshMenuLabels();
    }

    /**
     * Moves the cursor in three phases. While a key is held it speeds up. After release it slides
     * to a stop on a cell. When it crosses onto a tile on another layer, it settles diagonally 3
     * px per layer. It then clamps the position to the board and ends the move once at rest.
     */
    private void moveCursor() {
        int speed = 0;
        long delta;
        // The delta is the game time since the last call; drawing, not this method, drives the
        // frame rate.
        if ((delta = gameClock - lastUpdate) != 0L) {
            lastUpdate = gameClock;
        }
        moveTime += delta;
        stillTime += delta;
        // The layer under the cursor's next position; a different layer starts settling.
        byte layer = layerAtPoint(fixedX + slideDx >> 8, fixedY + slideDy >> 8, curLayer);
        if (!settling && (curLayer == layer || layer == -1)) {
            arrived = false;
            prevLayer = curLayer;
            targetLayer = curLayer;
            stillTime = 0L;
            // moving is set by handleGameInput and ends here once the key is released.
            if (moving) {
                if (keyCode == 0) {
                    moving = false;
                    sliding = true;
                    slideStart = moveTime - delta;
                    slideFromX = fixedX;
                    slideFromY = fixedY;
                    snapCursor(fixedX >> 8, fixedY >> 8);
                    // The slide time is twice the distance over the top speed of 31 units per ms,
                    // so a motion that slows evenly covers the distance exactly.
                    slideDuration = 2 * isqrt(((cellX << 8) - slideFromX) * ((cellX << 8) - slideFromX)
                            + ((cellY << 8) - slideFromY) * ((cellY << 8) - slideFromY)) / 31L;
                } else {
                    // For the first second the step grows with the time held. For example,
                    // moveTime 320 and delta 40 give 10 * 40 + 1600 / 64 = 425 units, about 1.7
                    // px. After that the speed is a flat 31 units per ms.
                    if (moveTime < 1000L) {
                        speed = (int) ((moveTime >> 5) * delta + (delta * delta >> 6));
                    } else if (moveTime >= 1000L) {
                        speed = (int) (31L * delta);
                    }
                    slideDx = speed * stepX;
                    slideDy = speed * stepY;
                    int x = fixedX + slideDx;
                    int y = fixedY + slideDy;
                    // Keeps the cursor between the first and last cell of the current layer.
                    if (x < screenX(0, curLayer) << 8) {
                        x = screenX(0, curLayer) << 8;
                    } else if (x > screenX(maxColumn, curLayer) << 8) {
                        x = screenX(maxColumn, curLayer) << 8;
                    }
                    if (y < screenY(0, curLayer) << 8) {
                        y = screenY(0, curLayer) << 8;
                    } else if (y > screenY(maxRow, curLayer) << 8) {
                        y = screenY(maxRow, curLayer) << 8;
                    }
                    // The step is taken only if the cursor stays on its layer; otherwise slideDx
                    // stays set, and the layer check at the top of the next call starts settling.
                    if (curLayer == layerAtPoint(x >> 8, y >> 8, curLayer)) {
                        fixedX = x;
                        fixedY = y;
                        slideDx = 0;
                        slideDy = 0;
                    }
                }
            }
            // The slide ends at the cell, or by snapping to it once slideDuration has passed.
            if (sliding) {
                if (fixedX >> 8 == cellX && fixedY >> 8 == cellY) {
                    sliding = false;
                } else if (moveTime - slideStart > slideDuration) {
                    cellX = screenX(cursorCol, curLayer);
                    cellY = screenY(cursorRow, curLayer);
                    fixedX = cellX << 8;
                    fixedY = cellY << 8;
                    sliding = false;
                } else {
                    long elapsed = moveTime - slideStart;
                    int distance;
                    if (slideDuration != 0L) {
                        // Distance is 31t - 31t² / (2D), which slows to a stop at t = D; there it
                        // equals 31D / 2, the full distance.
                        distance = (int) (31L * elapsed - 31L * elapsed * elapsed / 2L / slideDuration);
                    } else {
                        distance = 0;
                    }
                    slideDx = distance * stepX;
                    slideDy = distance * stepY;
                    int x = slideFromX + slideDx;
                    int y = slideFromY + slideDy;
                    cellX = screenX(cursorCol, curLayer);
                    cellY = screenY(cursorRow, curLayer);
                    // Passing the cell on the axis of travel snaps to the cell and ends the slide.
                    if (stepX == -1 && x >> 8 < cellX || stepX == 1 && x >> 8 > cellX) {
                        fixedX = cellX << 8;
                        sliding = false;
                    } else if (stepY == -1 && y >> 8 < cellY || stepY == 1 && y >> 8 > cellY) {
                        fixedY = cellY << 8;
                        sliding = false;
                    } else if (curLayer == layerAtPoint(x >> 8, y >> 8, curLayer)) {
                        fixedX = x;
                        fixedY = y;
                    } else {
                        fixedX = cellX << 8;
                        fixedY = cellY << 8;
                        sliding = false;
                    }
                    slideDx = 0;
                    slideDy = 0;
                }
            }
        } else {
            // Settling onto another layer: the first call fixes the target layer and cell, and
            // later calls move the cursor towards it.
            settling = true;
            if (!arrived) {
                targetLayer = layerAtPoint(fixedX + slideDx >> 8, fixedY + slideDy >> 8, curLayer);
                arrived = true;
                // When moving left or up the current position picks the cell; when moving right or
                // down the displaced position does.
                if (stepX != 1 && stepY != 1) {
                    destX = screenX(columnAt(fixedX >> 8, curLayer), layerAtPoint(fixedX + slideDx >> 8, fixedY + slideDy >> 8, curLayer));
                    destY = screenY(rowAt(fixedY >> 8, curLayer), layerAtPoint(fixedX + slideDx >> 8, fixedY + slideDy >> 8, curLayer));
                } else {
                    destX = screenX(columnAt(fixedX + slideDx >> 8, curLayer),
                            layerAtPoint(fixedX + slideDx >> 8, fixedY + slideDy >> 8, curLayer));
                    destY = screenY(rowAt(fixedY + slideDy >> 8, curLayer),
                            layerAtPoint(fixedX + slideDx >> 8, fixedY + slideDy >> 8, curLayer));
                }
                cellX = destX;
                cellY = destY;
                fixedX = screenX(columnAt(destX, targetLayer), curLayer) << 8;
                fixedY = screenY(rowAt(destY, targetLayer), curLayer) << 8;
            }
            // Settling time is not added to moveTime.
            moveTime -= delta;
            // The settle lasts 62 ms per layer crossed; after that the cursor lands exactly on the
            // target.
            if (stillTime >= 62L * Math.abs(targetLayer - prevLayer)) {
                fixedX = destX << 8;
                fixedY = destY << 8;
                curLayer = targetLayer;
            } else {
                // 3 px per 62 ms, in fixed point; x grows and y falls when going up layers,
                // matching how screenX and screenY shift per layer.
                int step = (int) (3L * (delta << 8) / 62L);
                fixedX += step * ((targetLayer - prevLayer) / Math.abs(targetLayer - prevLayer));
                fixedY += step * ((prevLayer - targetLayer) / Math.abs(prevLayer - targetLayer));
                // The layer is worked out from how far x lies right of where the column sits on
                // layer 0, at 3 px per layer.
                curLayer = (byte) (((fixedX >> 8) - screenX(columnAt(fixedX >> 8, 0), 0)) / 3);
            }
            if (curLayer == targetLayer && fixedX == destX << 8 && fixedY == destY << 8) {
                prevLayer = targetLayer;
                // If the cursor's corners still lie over another layer, a 1 px nudge in the
                // direction of travel moves it on before snapping to the cell.
                if (curLayer != layerAtPoint(fixedX >> 8, fixedY >> 8, curLayer)) {
                    fixedX += stepX << 8;
                    fixedY += stepY << 8;
                }
                snapCursor(fixedX >> 8, fixedY >> 8);
                cellX = fixedX >> 8;
                cellY = fixedY >> 8;
                slideDx = 0;
                slideDy = 0;
                settling = false;
            }
        }
        // Keeps the cursor on the board of its current layer; this is skipped while settling,
        // since the layer is changing.
        if (!settling) {
            if (fixedX < screenX(0, curLayer) << 8) {
                fixedX = screenX(0, curLayer) << 8;
            } else if (fixedX > screenX(maxColumn, curLayer) << 8) {
                fixedX = screenX(maxColumn, curLayer) << 8;
            }
            if (fixedY < screenY(0, curLayer) << 8) {
                fixedY = screenY(0, curLayer) << 8;
            } else if (fixedY > screenY(maxRow, curLayer) << 8) {
                fixedY = screenY(maxRow, curLayer) << 8;
            }
        }
        // The drawn layer always follows the highest tile under the cursor's corners.
        curLayer = layerAtPoint(fixedX >> 8, fixedY >> 8, curLayer);
        // Fully at rest: all move state is cleared, so handleGameInput accepts the next key.
        if (!moving && !settling && !sliding && fixedX >> 8 == cellX && fixedY >> 8 == cellY && prevLayer == targetLayer) {
            lastMoveClock = gameClock;
            arrived = false;
            stepX = 0;
            stepY = 0;
            stillTime = 0L;
            moveTime = 0L;
            curLayer = targetLayer;
            slideDx = 0;
            slideDy = 0;
            return;
        }
        int x = fixedX >> 8;
        int y = fixedY >> 8;
        // cursor stuck in place for over a second: snap it back onto the grid
        if (x == prevX && y == prevY && gameClock - lastMoveClock > 1000L) {
            // Forces the cursor onto its cell and clears every phase, so that a move that has
            // stopped making progress ends.
            snapCursor(fixedX >> 8, fixedY >> 8);
            fixedX = cellX << 8;
            fixedY = cellY << 8;
            prevX = fixedX >> 8;
            prevY = fixedY >> 8;
            moving = false;
            settling = false;
            sliding = false;
            prevLayer = targetLayer;
            lastMoveClock = gameClock;
            arrived = false;
            stepX = 0;
            stepY = 0;
            stillTime = 0L;
            moveTime = 0L;
            curLayer = targetLayer;
            slideDx = 0;
            slideDy = 0;
        } else if (x != prevX || y != prevY) {
            lastMoveClock = gameClock;
        }
        prevX = x;
        prevY = y;
    }

    /**
     * Advances menu fades and item animations by the time since the last call, and finishes a
     * screen change when a fade ends.
     */
    private void updateTransitions() {
        long delta;
        if ((delta = stateClock - prevStateClock) != 0L) {
            prevStateClock = stateClock;
        }
        // Screens with no opening or closing flag keep fadeTime at zero.
        if ((state & 0x100) != 256 && (state & 0x200) != 512) {
            fadeTime = 0L;
        } else {
            fadeTime += delta;
            // A fade ends after 800 ms: closing performs the queued change, and opening clears its
            // flag.
            if (fadeTime >= 800L) {
                if ((state & 0x200) == 512) {
                    // Pause and quit screens are handled in the else branch below, since they
                    // return to a game in progress.
                    if ((state & 0xff) != 140 && (state & 0xff) != 141) {
                        // Leaving name entry, the no-moves menu or the win screen for the main menu
                        // reloads the cover and menu music.
                        if ((nextScreen & 0xff) == 130 && ((state & 0xff) == 138 || (state & 0xff) == 129 || (state & 0xff) == 142)) {
                            returnToMenu();
                            updateClock();
                        } else if ((state & 0xff) == 133) {
                            currentLang = (byte) listIndex;
                            String filename;
                            // Any name that matches none of these loads the English file.
                            if (listItems[listIndex].equals(languageNameDe)) {
                                filename = "/configde.dat";
                            } else if (listItems[listIndex].equals(languageNameFr)) {
                                filename = "/configfr.dat";
                            } else if (listItems[listIndex].equals(languageNameEs)) {
                                filename = "/configes.dat";
                            } else if (listItems[listIndex].equals(languageNameIt)) {
                                filename = "/configit.dat";
                            } else if (listItems[listIndex].equals(languageNameCs)) {
                                filename = "/configcs.dat";
                            } else {
                                filename = "/configen.dat";
                            }
                            releaseMapData();
                            loadLanguage(filename);
                            font.setCharset(charset, sprites);
                            scores = ScoreStore.loadScores();
                            buildKeyRows();
                            ScoreStore.saveState();
                            playTrack("/gameTheme3");
                            resumeMusic();
                            languageNameEn = null;
                            languageNameDe = null;
                            languageNameFr = null;
                            languageNameEs = null;
                            languageNameIt = null;
                            languageNameCs = null;
                            listIndex = 0;
                            firstRow = 0;
                        } else if ((state & 0xff) == 130 && (nextScreen & 0xff) == 132) {
                            releaseMenu();
                            cursorVisible = true;
                            try {
                                listImage = Image.createImage("/minimaps.png");
                            } catch (Exception exception) {}
                            pageSize = (byte) ((menuHeight - 7 - fontHeight * 3 / 2) / (rowHeight + 1));
                            pageRemainder = menuHeight - 7 - fontHeight * 3 / 2 - (rowHeight + 1) * pageSize;
                        }
                        // The queued screen takes over, and its opening flag, if any, comes with
                        // it.
                        state = nextScreen;
                        stateStart = System.currentTimeMillis();
                        if ((state & 0x80) == 128) {
                            dirty = true;
                        }
                        if ((state & 0xff) == 130) {
                            dialogLines = null;
                        }
                        // Entering play first shows the loading screen; run loads the map after
                        // one second.
                        if ((state & 0xff) == 1) {
                            beginLoading();
                        } else if ((state & 0xff) == 146) {
                            releaseImages();
                            releaseMapData();
                            showExitScreen();
                        }
                    } else {
                        // The clock stays frozen while the quit confirmation is up and runs again
                        // on any other exit from the pause menus.
                        if ((nextScreen & 0xff) != 141) {
                            suspended = false;
                        }
                        if ((nextScreen & 0xff) == 130) {
                            returnToMenu();
                            updateClock();
                        }
                        state = nextScreen;
                        stateStart = System.currentTimeMillis();
                        if ((state & 0x80) == 128) {
                            dirty = true;
                        }
                        listSel = 0;
                        // Screen 9 asks for a hint: the hint is set up and play resumes at once.
                        if ((state & 0xff) == 9) {
                            showHint();
                            state = 1;
                        }
                        if ((state & 0xff) == 1) {
                            resumeMusic();
                        }
                    }
                } else if ((state & 0x100) == 256) {
                    // The opening fade is over; the main menu then runs its opening item
                    // animation.
                    state &= 0xfeff;
                    if ((state & 0xff) == 130) {
                        state |= 0x400;
                        dirty = true;
                    }
                }
                fadeTime = 0L;
                stateClock = System.currentTimeMillis() - startTime;
                prevStateClock = stateClock;
            }
        }
        // Outside item animations the blink timer stays at zero.
        if ((state & 0x400) != 1024 && (state & 0x800) != 2048) {
            blinkTime = 0L;
        } else {
            // A chosen list row blinks every 250 ms for one second, and then the list starts to
            // close.
            if ((state & 0xff) == 132 || (state & 0xff) == 133) {
                blinkAccum += delta;
                if (blinkAccum <= 1000L) {
                    boolean visible = blinkAccum % 500L < 250L;
                    if (cursorVisible != visible) {
                        dirty = true;
                        cursorVisible = visible;
                    }
                    return;
                }
                // Makes sure the highlight is visible when the list closes.
                if (!cursorVisible) {
                    dirty = true;
                    cursorVisible = true;
                }
                blinkAccum = 0L;
                state &= 0xf7ff;
                state |= 0x200;
                return;
            }
            blinkAccum = 0L;
            blinkTime += delta;
            // Other item animations last 500 ms: opening then ends, and closing goes on to the
            // closing fade.
            if (blinkTime >= 500L) {
                blinkTime = 0L;
                stateClock = System.currentTimeMillis() - startTime;
                prevStateClock = stateClock;
                if ((state & 0x400) == 1024) {
                    state &= 0xfbff;
                    return;
                }
                if ((state & 0x800) == 2048) {
                    state &= 0xf7ff;
                    state |= 0x200;
                    dirty = true;
                    return;
                }
            }
        }
    }

    /**
     * Stops music, draws the credits once into a new cover image, and sets state 8 with no fade;
     * run shuts down 2 s after loadStart.
     */
    private void showExitScreen() {
        stopMusic();
        try {
            backdrop = Image.createImage("/mf0.png");
            barImage = Image.createImage("/plain.png");
        } catch (Exception exception) {}
        // An offscreen image the size of the screen, so drawExitScreen only needs to copy it.
        coverImage = Image.createImage(screenWidth, fullHeight);
        drawCredits(coverImage.getGraphics());
        loadStart = System.currentTimeMillis();
        state = 8;
    }

    /**
     * Sets up the splash layout from the bar image and starts the slider at the right edge. For
     * example, a 100 x 30 bar gives a 23 px slider, a 6 px inset, a 24 px bar and a 6 px strip
     * below it.
     */
    private void initSplash() {
        canvasWidth = screenWidth;
        canvasHeight = fullHeight;
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        progressX = canvasWidth;
        try {
            backdrop = Image.createImage("/mf0.png");
            barImage = Image.createImage("/classic.png");
        } catch (Exception exception) {}
        sliderWidth = barImage.getWidth() * 22 / 100 + 1;
        sliderInset = barImage.getWidth() * 5 / 100 + 1;
        barHeight = barImage.getHeight() * 83 / 100;
        barOverhang = barImage.getHeight() - barHeight;
        barTop = centerY - (barHeight >> 1);
        barLeft = centerX - (barImage.getWidth() >> 1);
        // The right end of the region the first splash phase draws in, short of the image edge by
        // the inset.
        barRight = barLeft + barImage.getWidth() - sliderInset;
        state = 7;
    }
}
