/*
 * Runs a tile-based platform game on a full-screen canvas. A first thread shows the splash and
 * loads images, sounds and settings, and a second thread runs gameLoop, which calls updateGame and
 * repaints at a fixed frame delay. Key presses set bits in keyState, and handleKeys turns those
 * bits into the moveInput, actionInput and specialInput codes that updateGame reads to move the
 * player, resolve tile collisions, collect pickups, fire a single shot and scroll the map. tileMap
 * holds the level's tile codes and is shared by collision checks, the TileLayer and drawTile;
 * changes to crumbling tiles are recorded so a retried level can be restored. drawGame draws the
 * loading bar, an end screen, a text message screen, or the map with its sprite layer and HUD, so
 * setLoader must have created the back buffer before painting.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas handling game logic and rendering.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /** Most recently created drawing layer. */
    Vector currentLayer;

    /** Off-screen buffer. */
    public Image backBuffer = null;

    /** Resource loader reference */
    public ResourceLoader loader;

    /** Collection of all layers (each a vector of objects to draw). */
    Vector layers = new Vector();

    /** Loaded sound objects. */
    Vector soundPlayers = new Vector();

    /** Resource ids for loaded sounds. */
    Vector soundIds = new Vector();

    /** Format types of loaded sounds. */
    Vector soundTypes = new Vector();

    private int defaultDelay = 100;

    /** Main game thread. */
    public Thread gameThread = null;

    /** Milliseconds between frames. */
    int frameDelay = 0;

    /** Whether direction keys map to the alternate key bits. */
    boolean altKeys = false;

    /** Reference to the sine lookup table. */
    public byte[] sineTable;

    // Bit flags representing input states.
    public static final int FLAG_1 = 1;
    /**
     * FLAG_1 to FLAG_32768 have the values of the key bits that keyPressed sets: digits 0 to 9
     * take 1 to 512, star 1024, pound 2048, and the two soft keys 16384 and 32768.
     */
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;

    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;

    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;

    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;

    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 524288;

    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_2097152 = 2097152;
    /**
     * FLAG_4194304 to FLAG_67108864 have the values of the LEFT, RIGHT, UP, DOWN and FIRE bits
     * that keyPressed sets when altKeys is true.
     */
    public static final int FLAG_4194304 = 4194304;
    public static final int FLAG_8388608 = 8388608;

    public static final int FLAG_16777216 = 16777216;
    public static final int FLAG_33554432 = 33554432;
    public static final int FLAG_67108864 = 67108864;

    public static final int FLAG_2_ALT = 2;

    /** Soft key codes loaded from resources (5000-5001). */
    int[] softKeyCodes = new int[2];

    /** Bitmask of currently pressed keys. */
    protected long keyState;

    /** Thread used for initialization. */
    Thread initThread = null;

    /** Current loading progress step. */
    int loadStep = 1;

    /** Splash screen image. */
    Image splashImage = null;

    /** True until the initialization thread has been started. */
    public boolean firstRun = true;

    boolean ready = false;

    /** Bottom strip used with the splash screen animation. */
    Image splashStrip;

    /**
     * Equals Graphics.TOP | Graphics.LEFT (16 + 4), so images are placed by their top-left corner.
     */
    static final int ANCHOR_TOP_LEFT = 20;

    boolean roundStarted;
    boolean bossDefeated;
    boolean playerDead;
    int spare;
    /**
     * Stays -1 until loadLevelResources creates the sprite layer that holds the player and the
     * active shot.
     */
    public int spriteLayerId = -1;
    int score;
    int stage;
    Image extraImage;
    long spareTime, spareLong;
    /**
     * 2 means move left and 5 means move right; handleKeys sets it and clearInput resets it to 0
     * on key release.
     */
    int moveInput;
    /**
     * 1 requests a jump and 6 requests a crouch; updateGame reads it only while the player stands
     * on ground.
     */
    int actionInput;
    int specialInput;
    long lastKeys;
    int hudY;
    int lives;
    int health;
    boolean needsLevelLoad;
    boolean invincible;
    /**
     * Decremented once per frame; playSoundIfReady plays only when it has dropped below 1, which
     * keeps pickup sounds from restarting every frame.
     */
    int soundCooldown;
    /**
     * Cycles 0,1,2,3,2,1,0 and picks which of the four deadly tile frames is drawn.
     */
    byte pulse;
    /**
     * 0 faces left and 1 faces right; the value also indexes idleFrames and is added to
     * STATE_CROUCH and STATE_AIR to choose a state.
     */
    int facing = 1;
    int velX, velY;
    int playerX, playerY;
    int animFrame;
    static final int MODE_0 = 0;
    static final int MODE_1 = 1;
    /**
     * STATE_LEFT and STATE_RIGHT equal the facing values, so state = facing turns a crouch back
     * into the walking state for that side. States 3 and 4 are crouching left and right, and 6 to
     * 9 are air states.
     */
    static final int STATE_LEFT = 0;
    static final int STATE_RIGHT = 1;
    static final int STATE_IDLE = 2;
    static final int STATE_CROUCH = 3;
    static final int STATE_DEAD = 5;
    static final int STATE_AIR = 6;
    static final int ACTION_FIRE = 1001;
    int state = STATE_IDLE;
    int playerHeight, playerWidth;
    int spareInt;

    /**
     * First animation frame for each state index; stateFrameLimits holds the last frame before the
     * cycle restarts. For example, state 0 runs frames 0 to 3, state 1 runs 4 to 7, and the dead
     * state 5 runs 10 to 12.
     */
    byte[] stateFrames = {0, 4, 0, 8, 9, 10, 1, 2, 5, 6};
    byte[] stateFrameLimits = {3, 7, 0, 8, 9, 12, 1, 2, 5, 6};
    /**
     * Frame shown while standing still, indexed by facing.
     */
    byte[] idleFrames = {0, 4};

    /**
     * Screen offset of the map, kept between the negative map overhang and 0 so the view never
     * passes the map edges.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Percentage of mapOffsetY that the sky bands move by, set in readLevel.
     */
    int gradientScale;
    int bandPhase;
    /**
     * Offsets at which the buffered map was last drawn; updateGame compares new offsets against
     * them to decide whether to redraw.
     */
    int lastOffsetX;
    int lastOffsetY;
    /**
     * Screen position the camera keeps the player at; loadLevelResources recomputes both values
     * from the screen and HUD size.
     */
    int anchorX = 64;
    int anchorY = 40;
    /**
     * Tile codes as stored in tileMap after readLevel has subtracted 2 from the file values. Codes
     * 1 to 30 can be stood on, 16 to 30 also block sideways and upward movement, and 28 to 30
     * crumble once stood on.
     */
    static final byte TILE_GROUND_FIRST = 1;
    static final byte CODE_B = 29;
    static final byte TILE_WALL_FIRST = 16;
    static final byte TILE_WALL_LAST = 30;
    /**
     * Codes above TILE_WALL_LAST and below TILE_DEADLY_FIRST are taken off the map when touched
     * and handled as pickups in updateGame.
     */
    static final byte TILE_SMART_BOMB = 31;
    static final byte TILE_LOW_GRAVITY = 97;
    static final byte TILE_HEALTH = 33;
    static final byte TILE_WEAPON_FIRST = 34;
    static final byte TILE_WEAPON_LEVEL = 37;
    static final byte TILE_POWER = 32;
    static final byte CODE_K = 47;
    static final byte TILE_COLLECTIBLE_FIRST = 39;
    static final byte TILE_COLLECTIBLE_LAST = 42;
    /**
     * Codes 43 to 46 cost 100 health on contact and are redrawn every frame with the pulse
     * animation.
     */
    static final byte TILE_DEADLY_FIRST = 43;
    static final byte CODE_O = 46;
    static final byte CODE_P = 43;
    static final byte TILE_DEADLY_LAST = 46;
    /**
     * Standing on TILE_SWITCH turns it into TILE_SWITCH_PRESSED and runs its MapFiller; TILE_EXIT
     * finishes the level.
     */
    static final byte TILE_EXIT = 64;
    static final byte TILE_SWITCH = 65;
    static final byte TILE_SWITCH_PRESSED = 66;
    static final byte TILE_CRUMBLE_FIRST = 28;
    static final byte CODE_V = 30;
    Image playerImage;
    Image tileSheet;
    Vector enemies = new Vector();
    /**
     * Maps a tileMap index (as an Integer) to the MapFiller created for the switch marker at that
     * cell.
     */
    Hashtable fillers = new Hashtable();
    /**
     * Number of weapon sprites created, and the length of the weapon size and damage tables.
     */
    int weaponCount = 3;
    int bulletVelX, bulletVelY, bulletX, bulletY;
    /**
     * -1 means no weapon has been picked up, and firing is ignored until one is.
     */
    int selectedWeapon = -1;
    int weaponLevel;
    int weaponDamage;
    Sprite[] weaponSprites;
    /**
     * A value of 2 makes the shot use frame facing ^ 1; any other value uses frame 0.
     */
    byte[] weaponFlags = {1, 1, 1};
    /**
     * Defaults only: loadLevelResources replaces the width and height tables with values from
     * resources.
     */
    byte[] weaponWidths = {4, 5, 6};
    byte[] weaponHeights = {3, 4, 5};
    byte[] weaponDamages = {4, 8, 12};
    byte[][] unusedTable1;
    byte[][] unusedTable2;
    Sprite activeShot;
    /**
     * Only one shot exists at a time; a new shot can be fired only after endShot clears this.
     */
    boolean shotActive = false;
    /**
     * Set by handleKeys on the first key press after the game ended; the next updateGame consumes
     * it and shows the menu.
     */
    boolean restartPending = false;
    boolean gameEnded = false;
    /**
     * Frames left during which ground speed is capped at 8 instead of 6 times pixelScale.
     */
    int powerTimer;
    /**
     * Frames left with the lighter gravity step; it starts at 1, so the first frame uses the
     * lighter step.
     */
    int lowGravityTimer = 1;
    public int tileW;
    public int tileH;
    /**
     * Multiplier applied to movement speeds, gravity and text metrics.
     */
    public int pixelScale;
    public int unusedSetting3;
    int collectedCount;
    /**
     * -1 makes the first loadLevel read the level file, because no level number can equal it.
     */
    int currentLevel = -1;
    int startX = 0;
    int startY;
    int savedArea;
    /**
     * Collectibles still needed before the exit finishes the level; starts from levelCollectibles.
     */
    int collectiblesLeft;
    /**
     * Indexed by level - 1, one entry for each of the seven levels.
     */
    byte[] levelCollectibles = {12, 12, 16, 19, 15, 8, 1};
    Image endImage;
    String message;
    /**
     * compactScreen and staticView come from resources 185 and 186 and change how the map is
     * buffered and scrolled.
     */
    boolean onGround, inMenu, compactScreen, staticView;
    /**
     * readLevel first stores width and height in tiles, then multiplies them into pixels;
     * mapStride keeps the tile column count used for indexing tileMap.
     */
    int mapHeight, mapWidth, mapStride;
    Sprite playerSprite;
    public TileLayer tileLayer;
    /**
     * Row-major tile codes, index = column + row * mapStride; a level larger than 2300 cells makes
     * readFully throw, and readLevel then returns early.
     */
    byte[] tileMap = new byte[2300];
    int animatedCount;
    /**
     * tileMap indexes of up to 40 deadly tiles, redrawn each frame with the pulse frame.
     */
    int[] animatedTiles = new int[40];
    Image hudRaw, hudImage, endScreen;
    /**
     * 0 is play, 1 shows a message screen, and 2 shows the level intro message until fire is
     * pressed.
     */
    int screenMode;
    int spareG, spareA;
    /**
     * Blocks repeated jumps until the key is released and clearInput clears it.
     */
    boolean jumpHeld = false;
    /**
     * Frames spent crouching without moving; after 5 the camera starts to pan down.
     */
    int idleTicks;
    /**
     * Set as a side effect of isSolid to the two cells it last checked.
     */
    int tileAbove;
    int tileBelow;
    /**
     * breakingTiles lists crumbling tile indexes still counting up; tileChanges records each
     * crumbled tile as index + (code << 16) so a retry can restore it.
     */
    Vector breakingTiles = new Vector();
    Vector tileChanges = new Vector();
    /**
     * Digit glyphs 0 to 9 stacked vertically in ten equal rows.
     */
    Image digitSheet;
    /**
     * Glyphs stacked vertically: FONT_CHARS take rows 0 to 13 and the letters A onward follow from
     * row 14.
     */
    Image fontSheet;
    static final String FONT_CHARS = ".,:-0123456789";
    boolean tileLocked;
    boolean pulseDown, spareFlag;
    int spareCounter;
    int tileCode;
    int moveStep;
    int tileIndex;
    int index;
    byte tileValue;
    boolean wasOnGround = true;
    int prevState;
    long spareLong1, spareLong2;
    /**
     * Frames left to show popupText; drawGame counts it down.
     */
    int popupTimer;
    String popupText;
    /**
     * Set when the buffered map must be redrawn at the new offsets; drawGame clears it after
     * drawing.
     */
    boolean redrawMap = true;
    /**
     * Number of tile columns in tileSheet, used by drawTile to find a tile's cell.
     */
    int sheetColumns;
    int unusedSetting1;
    int unusedSetting2;
    /**
     * Unscaled font metrics; drawText multiplies both by pixelScale.
     */
    int letterSpacing;
    int lineHeight;

    /**
     * Assigns the resource loader and prepares the back buffer.
     *
     * @param rl resource loader instance
     */
    public void setLoader(ResourceLoader rl) {
        // The back buffer covers the whole canvas; on non-compact screens paint draws every frame
        // into it.
        loader = rl;
        backBuffer = Image.createImage(getWidth(), getHeight());
    }

    /**
     * Creates a new drawing layer and returns its index.
     *
     * @return created layer id
     */
    public int newLayer() {
        // Layer ids are positions in layers and no layer is ever removed, so ids stay valid.
        currentLayer = new Vector();
        layers.addElement(currentLayer);
        return layers.size() - 1;
    }

    /**
     * Plays a sound once.
     *
     * @param id the sound resource id
     */
    public void playSound(int id) {
        playSound(id, false);
    }

    /**
     * Plays a sound looping or once.
     *
     * @param id   the sound resource id
     * @param loop true to loop forever
     */
    public void playSound(int id, boolean loop) {
        // Sounds are silently skipped when disabled in the loader.
        if (!loader.soundEnabled)
            return;
        // Stopping everything first means at most one sound plays at a time.
        stopSounds();
        Sound snd;
        int type;
        byte data[] = null;
        type = 0;
        // An id already seen is replayed from the Sound stored at the same position as the id in
        // soundIds; loop count 0 repeats without end and 1 plays once.
        if (soundIds.indexOf(new Integer(id)) > -1) {
            type = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
            try {
                ((Sound) soundPlayers.elementAt(soundIds.indexOf(new Integer(id)))).play(loop ? 0 : 1);
            } catch (Exception exception) {
            }
        } else {
            // On first use the data and its format type are read; type 2 builds a Sound with
            // format 1 and type 4 with format 5. The Sound is stored before play is called, so a
            // play that throws still leaves it cached.
            data = ResourceLoader.readResource(id);
            type = loader.getSoundType();
            soundIds.addElement(new Integer(id));
            soundTypes.addElement(new Integer(type));
            if (type == 2) {
                snd = new Sound(data, 1);
                try {
                    soundPlayers.addElement(snd);
                    snd.play(loop ? 0 : 1);
                } catch (Exception exception) {
                    System.out.println("PS: " + exception);
                }
            } else if (type == 4) {
                snd = new Sound(data, 5);
                try {
                    soundPlayers.addElement(snd);
                    snd.play(loop ? 0 : 1);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Stops all currently playing sounds.
     */
    public void stopSounds() {
        // Stops every cached Sound, playing or not.
        for (int i = 0; i < soundPlayers.size(); i++)
            ((Sound) soundPlayers.elementAt(i)).stop();
    }

    /**
     * Adds an object to a drawing layer.
     *
     * @param layerIndex target layer
     * @param sp         drawable object
     */
    public void addToLayer(int layerIndex, Object sp) {
        ((Vector) layers.elementAt(layerIndex)).addElement(sp);
    }

    /**
     * Removes an object from a layer.
     *
     * @param layerIndex layer id
     * @param sp         drawable object
     */
    public void removeFromLayer(int layerIndex, Object sp) {
        ((Vector) layers.elementAt(layerIndex)).removeElement(sp);
    }

    /**
     * Removes an object by index from a layer.
     *
     * @param layerIndex source layer
     * @param index      position to remove
     */
    public void removeFromLayerAt(int layerIndex, int index) {
        // An index past the end is ignored rather than throwing.
        Vector layer = (Vector) layers.elementAt(layerIndex);
        if (index < layer.size())
            layer.removeElementAt(index);
    }


    /**
     * Draws all objects on the specified layer.
     *
     * @param layerIndex layer to draw
     * @param g          graphics context
     * @param x          x offset
     * @param y          y offset
     */
    public void drawLayer(int layerIndex, Graphics g, int x, int y) {
        // Objects are drawn in insertion order, so later entries appear on top; entries that are
        // neither Sprite nor TileLayer are skipped.
        Vector layer = (Vector) layers.elementAt(layerIndex);

        for (int i = 0; i < layer.size(); i++) {
            Object o = layer.elementAt(i);

            if (o instanceof Sprite)
                ((Sprite) o).drawAt(g, x, y);
            else if (o instanceof TileLayer)
                ((TileLayer) o).drawAt(g, x, y);
        }
    }

    /**
     * Vibrates the device if enabled.
     *
     * @param duration milliseconds to vibrate
     */
    public void vibrate(long duration) {
        // Any exception from the vibration call is swallowed; the intensity is fixed at 50.
        try {
            if (loader.vibrationEnabled)
                DeviceControl.startVibra(50, duration);
        } catch (Exception exception) {
        }
    }

    /**
     * Toggles the device light.
     *
     * @param on true to turn on the light
     */
    public void setLights(boolean on) {
        // Light 0 is set to level 99 when on and 0 when off.
        DeviceControl.setLights(0, on ? 99 : 0);
    }

    /**
     * Loads the sine table and key codes from resources.
     *
     * @param rl resource loader
     */
    public void initResources(ResourceLoader rl) {
        setLoader(rl);
        // A missing sine table is only logged; sineTable stays null.
        sineTable = ResourceLoader.readResource(5);

        if (sineTable == null)
            System.out.println("Sine table (ID 5) is missing!");

        // Soft key codes are stored as unsigned 16-bit values and converted back to signed, for
        // example 65530 becomes -6, so they compare equal to negative key codes.
        for (int i = 0; i < 2; i++) {
            softKeyCodes[i] = rl.getInt(5000 + i);

            if (softKeyCodes[i] > 32767)
                softKeyCodes[i] -= 65536;
        }
    }

    /**
     * Sets the number of frames per second for the game loop.
     *
     * @param fps frames per second
     */
    public void setFrameRate(int fps) {
        // Integer division: 8 fps gives a 125 ms delay, and 0 fps throws ArithmeticException.
        frameDelay = 1000 / fps;
    }


    /**
     * Runs until gameThread is set to null or replaced, which stopThread and startThread do.
     */
    public void gameLoop() {
        int elapsed = 0;
        long lastTime = System.currentTimeMillis();
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long frameStart = System.currentTimeMillis();
            elapsed = (int) (frameStart - lastTime);
            lastTime = frameStart;
            updateGame(elapsed);
            repaint();
            serviceRepaints();
            try {
                // Sleeps for what is left of the frame, at least 5 ms: with a 125 ms delay and 40
                // ms of work it sleeps 85 ms; with 130 ms of work it sleeps 5.
                Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - frameStart)));
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Empty hook called by clearInput with the key mask.
     */
    public void onKeysCleared(long keys) {
    }

    /**
     * Joystick directions and fire set the same bits as keypad keys 4, 6, 2, 8 and 5 unless
     * altKeys is set, so both controls act alike; if getGameAction throws, the action stays 0.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
        }
        if (gameAction == LEFT) {
            if (altKeys)
                keyState = keyState | 4194304L;
            else
                keyState = keyState | 16L;
        } else if (gameAction == RIGHT) {
            if (altKeys)
                keyState = keyState | 8388608L;
            else
                keyState = keyState | 64L;
        } else if (gameAction == UP) {
            if (altKeys)
                keyState = keyState | 16777216L;
            else
                keyState = keyState | 4L;
        } else if (gameAction == DOWN) {
            if (altKeys)
                keyState = keyState | 33554432L;
            else
                keyState = keyState | 256L;
        } else if (gameAction == FIRE) {
            if (altKeys)
                keyState = keyState | 67108864L;
            else
                keyState = keyState | 32L;
        }
        // Each digit key n sets bit 1 << n, and star, pound and the two soft keys take the next
        // bits.
        if (keyCode == KEY_NUM0)
            keyState = keyState | 1L;
        else if (keyCode == KEY_NUM1)
            keyState = keyState | 2L;
        else if (keyCode == KEY_NUM2)
            keyState = keyState | 4L;
        else if (keyCode == KEY_NUM3)
            keyState = keyState | 8L;
        else if (keyCode == KEY_NUM4)
            keyState = keyState | 16L;
        else if (keyCode == KEY_NUM5)
            keyState = keyState | 32L;
        else if (keyCode == KEY_NUM6)
            keyState = keyState | 64L;
        else if (keyCode == KEY_NUM7)
            keyState = keyState | 128L;
        else if (keyCode == KEY_NUM8)
            keyState = keyState | 256L;
        else if (keyCode == KEY_NUM9)
            keyState = keyState | 512L;
        else if (keyCode == KEY_POUND)
            keyState = keyState | 2048L;
        else if (keyCode == KEY_STAR)
            keyState = keyState | 1024L;
        else if (keyCode == softKeyCodes[0])
            keyState = keyState | 16384L;
        else if (keyCode == softKeyCodes[1])
            keyState = keyState | 32768L;
        // handleKeys receives the whole mask after every press.
        handleKeys(keyState);
    }

    public final void keyReleased(int keyCode) {
        // Zeroing keyState first means every release ends with an empty mask; the masking steps
        // below then leave it at zero.
        keyState = 0L;
        int gameAction = 0;

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
        }
        if (gameAction == LEFT) {
            if (altKeys)
                keyState = keyState & 0xffffffffffbfffffL;
            else
                keyState = keyState & 0xffffffffffffffefL;
        } else if (gameAction == RIGHT) {
            if (altKeys)
                keyState = keyState & 0xffffffffff7fffffL;
            else
                keyState = keyState & 0xffffffffffffffbfL;
        } else if (gameAction == UP) {
            if (altKeys)
                keyState = keyState & 0xfffffffffeffffffL;
            else
                keyState = keyState & 0xfffffffffffffffbL;
        } else if (gameAction == DOWN) {
            if (altKeys)
                keyState = keyState & 0xfffffffffdffffffL;
            else
                keyState = keyState & 0xfffffffffffffeffL;
        } else if (gameAction == FIRE) {
            if (altKeys)
                keyState = keyState & 0xfffffffffbffffffL;
            else
                keyState = keyState & 0xffffffffffffffdfL;
        }
        if (keyCode == KEY_NUM0)
            keyState = keyState & 0xfffffffffffffffeL;
        else if (keyCode == KEY_NUM1)
            keyState = keyState & 0xfffffffffffffffdL;
        else if (keyCode == KEY_NUM2)
            keyState = keyState & 0xfffffffffffffffbL;
        else if (keyCode == KEY_NUM3)
            keyState = keyState & 0xfffffffffffffff7L;
        else if (keyCode == KEY_NUM4)
            keyState = keyState & 0xffffffffffffffefL;
        else if (keyCode == KEY_NUM5)
            keyState = keyState & 0xffffffffffffffdfL;
        else if (keyCode == KEY_NUM6)
            keyState = keyState & 0xffffffffffffffbfL;
        else if (keyCode == KEY_NUM7)
            keyState = keyState & 0xffffffffffffff7fL;
        else if (keyCode == KEY_NUM8)
            keyState = keyState & 0xfffffffffffffeffL;
        else if (keyCode == KEY_NUM9)
            keyState = keyState & 0xfffffffffffffdffL;
        else if (keyCode == KEY_POUND)
            keyState = keyState & 0xfffffffffffff7ffL;
        else if (keyCode == KEY_STAR)
            keyState = keyState & 0xfffffffffffffbffL;
        else if (keyCode == softKeyCodes[0])
            keyState = keyState & 0xffffffffffffbfffL;
        else if (keyCode == softKeyCodes[1])
            keyState = keyState & 0xffffffffffff7fffL;
        // Release resets all input codes through clearInput.
        clearInput(keyState);
    }

    public void init(ResourceLoader rl) {
        initResources(rl);
    }


    /**
     * On screen 7, or when the left soft key bit is set, the loading screen is left for screen 1
     * once loadStep is 0; the mask is then passed to keyReleased as a key code, which empties
     * keyState and the input codes.
     */
    public void handleMenuKeys(long keys) {
        if (loader.currentScreen == 7) {
            if (loadStep == 0)
                loader.setScreen(1);

            keyReleased((int) keys);
        } else if ((keys & 16384L) > 0L) {
            if (loadStep == 0)
                loader.setScreen(1);

            keyReleased((int) keys);
        }
    }

    /**
     * The first call starts the splash and loading thread; each later call starts a new game
     * thread and drops the reference to the loading thread.
     */
    public void startThread() {
        if (firstRun) {
            firstRun = false;
            initThread = new Thread(this);
            initThread.start();
        } else {
            initThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing gameThread makes gameLoop leave its loop at the next check.
     */
    public void stopThread() {
        gameThread = null;
        initThread = null;
    }

    /**
     * Both threads run this method and are told apart by identity; the splash images are released
     * before the game loop starts.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();

        if (currentThread == initThread) {
            runSplash();
        } else if (currentThread == gameThread) {
            splashImage = null;
            splashStrip = null;
            System.gc();
            gameLoop();
        }
    }

    /**
     * Image 0 is shown for two seconds if it loads; any failure there is ignored and loading
     * continues.
     */
    public void runSplash() {
        try {
            splashImage = loader.loadImage(0);

            if (splashImage != null) {
                repaint();
                Thread.sleep(2000L);
            }
        } catch (Exception exception) {
        }
        splashImage = loader.loadImage(2);
        splashStrip = Image.createImage(getWidth(), 4);
        // Drawing at y = 4 - height copies the bottom four rows of the image into the strip, for
        // example rows 204 to 207 of a 208-pixel-high image.
        splashStrip.getGraphics().drawImage(splashImage, 0, -getHeight() + 4, ANCHOR_TOP_LEFT);
        repaint();

        // splashShown makes the level resources load only once per loader.
        if (!loader.splashShown) {
            loadLevelResources();
            loader.splashShown = true;
        }
    }

    /**
     * The repaint and short sleep give the screen a chance to show each progress step.
     */
    public void setLoadStep(int i) {
        loadStep = i;
        repaint();

        try {
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
    }


    /**
     * Draws nothing unless the loader is on screen 7.
     */
    public void drawLoading(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());

        if (loader.currentScreen == 7) {
            if (splashImage != null) {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, ANCHOR_TOP_LEFT);
                // The splash is drawn once and then released, so later repaints show only the
                // progress bar.
                splashImage = null;
            }

            if (loadStep > 0) {
                g.setColor(0x00000000);
                // The bar fills (loadStep - 1) percent of the width, for example step 45 on a
                // 176-pixel screen gives 77 pixels.
                g.fillRect(0, getHeight() - 4, ((loadStep - 1) * getWidth()) / 100, 4);
            }

            // At step 100 the strip from the splash image is drawn over the bar.
            if (loadStep == 100 && splashStrip != null)
                g.drawImage(splashStrip, 0, getHeight() - 4, ANCHOR_TOP_LEFT);
        }
    }

    /**
     * init loads the sine table and soft keys and makes the back buffer; 8 fps gives a 125 ms
     * frame delay.
     */
    public GameCanvas(ResourceLoader rl) {
        init(rl);
        System.gc();
        setFrameRate(8);
        compactScreen = rl.getInt(185) == 1;
        staticView = rl.getInt(186) == 1;
    }

    /**
     * Plays only when soundCooldown has run out.
     */
    void playSoundIfReady(int id) {
        if (soundCooldown < 1)
            playSound(id);
    }

    /**
     * Reads settings, caches sounds, images and sprites, and reports progress through setLoadStep;
     * it runs on the loading thread.
     */
    public void loadLevelResources() {
        System.gc();
        unusedSetting1 = loader.getInt(196);
        unusedSetting2 = loader.getInt(197);
        letterSpacing = loader.getInt(198);
        lineHeight = loader.getInt(199);
        setLoadStep(2);
        // Playing each of the six sounds caches its Sound; each call stops the previous one, and
        // stopSounds ends the last.
        for (int i = 0; i < 6; i++)
            playSound(0xa0 + i);

        stopSounds();
        System.gc();
        playerWidth = loader.getInt(162);
        playerHeight = loader.getInt(163);
        tileW = loader.getInt(160);
        tileH = loader.getInt(161);
        pixelScale = loader.getInt(168);
        unusedSetting3 = loader.getInt(169);
        // Weapon sizes come from resources 190 to 195, widths from the even ids and heights from
        // the odd ones.
        weaponWidths = new byte[]{(byte) loader.getInt(190), (byte) loader.getInt(192), (byte) loader.getInt(194)};
        weaponHeights = new byte[]{(byte) loader.getInt(191), (byte) loader.getInt(193), (byte) loader.getInt(195)};

        try {
            setLoadStep(5);
            spriteLayerId = newLayer();
            System.gc();
            setLoadStep(10);
            digitSheet = loader.loadImage(16);
            setLoadStep(15);
            hudRaw = loader.loadImage(48);
            // The loaded image is copied into a mutable image because drawHud needs getGraphics on
            // it, which MIDP allows only for mutable images.
            hudImage = Image.createImage(hudRaw.getWidth(), hudRaw.getHeight());
            hudImage.getGraphics().drawImage(hudRaw, 0, 0, ANCHOR_TOP_LEFT);
            // hudY is the top of the HUD; the play area is everything above it.
            hudY = getHeight() - hudImage.getHeight();
            hudRaw = null;
            // On compact screens the full-size buffer is freed before gc and remade at play-area
            // height, since it then holds only the map.
            if (compactScreen)
                backBuffer = null;
            System.gc();
            if (compactScreen)
                backBuffer = Image.createImage(getWidth(), getHeight() - hudImage.getHeight());
            setLoadStep(20);
            // The player is placed so its sprite sits centred horizontally and halfway down the play
            // area.
            anchorY = (hudY + playerHeight) / 2;
            anchorX = (getWidth() - playerWidth) / 2;
            setLoadStep(30);
            playerImage = loader.loadImage(0xd0);
            setLoadStep(35);
            playerSprite = new Sprite(playerImage, playerWidth, playerHeight);
            setLoadStep(45);
            weaponSprites = new Sprite[weaponCount];
            for (int i = 0; i < weaponCount; i++) {
                // Weapon i uses image 0x25 + i, and its hit box covers the whole sprite.
                weaponSprites[i] = new Sprite(loader.loadImage(0x25 + i), weaponWidths[i], weaponHeights[i]);
                weaponSprites[i].setHitBox(0, 0, weaponWidths[i], weaponHeights[i]);
            }

            ResourceLoader.resetLoader();
            ResourceLoader.setKeepData(false);
            ResourceLoader.open(loader, "/res.raw");
            setLoadStep(60);
            System.gc();
            tileSheet = loader.loadImage(0x34);
            // For example, a 96-pixel-wide sheet with 8-pixel tiles has 12 columns.
            sheetColumns = tileSheet.getWidth() / tileW;
            setLoadStep(65);
            System.gc();
            Enemy.loadResources(loader);
            System.gc();
            Enemy.loadBossImage(loader);
            System.gc();
            setLoadStep(85);
            // The player is the first entry in the sprite layer, so shots added later draw over
            // it.
            addToLayer(spriteLayerId, playerSprite);
            playerSprite.setVisible(true);
            fontSheet = loader.loadImage(19);
            setLoadStep(100);
        } catch (Exception exception) {
            // Any exception skips the rest of the sequence, but resetPlayer and the final steps
            // below still run.
            System.out.println("Laden ging nich:" + exception);
        }
        System.gc();
        // resetPlayer sets needsLevelLoad, so the first updateGame loads stage 1.
        resetPlayer();
        playSound(160);
        // loadStep 0 lets handleMenuKeys leave the loading screen.
        setLoadStep(0);
    }

    /**
     * Clearing input keeps codes from before the game started from acting on the first frame.
     */
    public void startGame() {
        moveInput = 0;
        actionInput = 0;
        specialInput = 0;
        startThread();
        if (inMenu)
            screenMode = 1;
    }

    /**
     * Stops the game thread and returns to play mode.
     */
    public void stopGame() {
        stopThread();
        screenMode = 0;
    }

    /**
     * A stored area above 3 shows the text offer; handleKeys then starts at stage 1 on key 1 or at
     * stage 4 on key 2. A stored value that is not a number makes parseInt throw.
     */
    public void loadSavedArea() {
        resetPlayer();
        String saved = loader.getString("area");
        savedArea = 0;
        if (saved != null) {
            savedArea = Integer.parseInt(saved);
            if (savedArea > 3) {
                String offer = loader.getText(0xe6);
                inMenu = true;
                showMessage(offer);
                needsLevelLoad = false;
            }
        }
    }

    /**
     * Invincibility blocks damage below 100, so deadly tiles and falls off the map still kill.
     */
    public void damagePlayer(int i) {
        if (invincible && i < 100)
            return;
        health -= i;
        drawHud();

        // Death is entered only once: health is clamped at 0 and the player stops with the first
        // dead frame.
        if (health <= 0 && state != STATE_DEAD) {
            health = 0;
            velX = 0;
            velY = 0;
            state = STATE_DEAD;
            animFrame = stateFrames[STATE_DEAD];
            playerDead = true;
        }
    }

    /**
     * Resets the run to stage 1 with three lives and asks updateGame to load the level.
     */
    public void resetPlayer() {
        currentLevel = -1;
        stage = 1;
        lives = 3;
        collectedCount = 0;
        score = 0;
        needsLevelLoad = true;
    }

    /**
     * Crouching uses insets from resources 164 and 165, other states 166 and 167; the side inset
     * applies to both sides and the top inset only to the top. For example, an inset of 3 on a
     * 16-pixel width gives a box at x 3 that is 10 wide.
     */
    void setPlayerBounds(int state) {
        if (playerSprite == null)
            return;

        if (state == STATE_CROUCH)
            playerSprite.setHitBox(loader.getInt(164), loader.getInt(165), playerWidth - 2 * loader.getInt(164), playerHeight - loader.getInt(165));
        else
            playerSprite.setHitBox(loader.getInt(166), loader.getInt(167), playerWidth - 2 * loader.getInt(166), playerHeight - loader.getInt(167));
    }

    /**
     * Prepares a level for play and rereads the file only when the level number differs from
     * currentLevel.
     */
    public void loadLevel(int level) {
        if (activeShot != null)
            endShot();
        int change;
        moveInput = 0;
        actionInput = 0;
        specialInput = 0;
        setPlayerBounds(0);
        needsLevelLoad = false;
        inMenu = false;
        // Progress is saved only when moving on from a stage that is a multiple of 3, and only if
        // it is higher than the stored value; currentLevel -1 gives -1 % 3, so a fresh start saves
        // nothing. For example, going from stage 3 to 4 stores "4".
        if (level > 3 && currentLevel % 3 == 0) {
            String saved = loader.getString("area");
            if (saved == null || level > Integer.parseInt(saved))
                loader.setString("area", "" + level, true);
        }
        roundStarted = false;
        playerDead = false;
        facing = 1;
        health = 100;
        velX = 0;
        velY = 0;
        state = STATE_IDLE;
        lastKeys = 0L;
        weaponLevel = 0;
        if (selectedWeapon > -1)
            weaponDamage = weaponDamages[selectedWeapon];
        playerSprite.setVisible(true);
        playerSprite.setFrame(0);
        breakingTiles.removeAllElements();
        // A retry of the same level keeps enemies and pickups as they are and only restores
        // crumbled tiles; for example, 1901061 decodes to tile 29 at index 517.
        if (level == currentLevel) {
            // Restore tiles changed during the previous attempt (index in the low 16 bits, tile in bits 16-23)
            for (int i = 0; i < tileChanges.size(); i++) {
                change = ((Integer) tileChanges.elementAt(i)).intValue();
                byte tile = (byte) ((change & 0xff0000) >> 16);
                tileMap[change & 0xffff] = tile;
                change &= 0xffff;
                tileLayer.setTile(change % mapStride, change / mapStride, tile);
            }

        } else {
            readLevel(level);
        }
        // The player starts at the start marker read from the level file.
        playerX = startX;
        playerY = startY;
        currentLevel = level;
        playerSprite.setVisible(true);
        drawHud();
    }

    /**
     * Draws s with the bitmap font, wrapping inside maxWidth, and returns the y just below the
     * last line; a null string returns 0.
     */
    public int drawText(Graphics g, String s, int x, int y, int maxWidth) {
        int penX = x;
        int penY = y;
        int spaceX = x;
        int wordStart = 0;
        String text = null;

        if (s == null)
            return 0;

        int pos = 0;
        // Text is upper-cased because the font holds only capitals and FONT_CHARS.
        text = s.toUpperCase();
        int anchor = 0;
        // The clip is one line high, so only one glyph row of the tall sheet shows.
        g.setClip(x, y, maxWidth, lineHeight * pixelScale);

        while (pos < text.length()) {
            char c = text.charAt(pos);

            if (c == '\n') {
                penY += (lineHeight + 1) * pixelScale;
                penX = x;
                spaceX = x;
                g.setClip(x, penY, maxWidth, lineHeight * pixelScale);
                pos++;
                continue;
            }

            if (c == ' ') {
                spaceX = penX;
                wordStart = pos + 1;

                // Spaces at the start of a line are skipped.
                if (penX == x) {
                    pos++;
                    continue;
                }
            }

            // Characters outside FONT_CHARS map to letter rows, for example 'C' is (67 - 65) + 14
            // = 16.
            int glyph = FONT_CHARS.indexOf(c);

            if (glyph == -1)
                glyph = (c - 65) + 14;

            // The sheet is drawn shifted up by the glyph's row; for example, with lineHeight 7 and
            // pixelScale 1, 'C' is drawn at penY - 112.
            int glyphY = glyph * (lineHeight * pixelScale);
            int charX = penX;
            // Anchor 0 is treated by MIDP as top-left.
            g.drawImage(fontSheet, penX, penY - glyphY, anchor);
            pos++;
            penX += letterSpacing * pixelScale;

            // N, Q, W and M are wider and get extra advance.
            if (c == 'N' || c == 'Q')
                penX += 1 * pixelScale;

            if (c == 'W' || c == 'M')
                penX += 2 * pixelScale;

            // On overflow, drawing restarts from the character after the last space, so a word
            // that was partly drawn is wiped and redrawn on the next line; a word that began the
            // line is broken at the overflowing character instead.
            if (penX > maxWidth + x) {
                // Line overflow: blank the partial word and wrap it to the next line
                if (c != ' ') {
                    // A word that started the line has no earlier space to return to, so it is
                    // broken at the overflowing character.
                    if (spaceX == x) {
                        spaceX = charX;
                        wordStart = pos - 1;
                    }
                    pos = wordStart;
                    // The blanking colour is the same grey that drawGame fills message screens
                    // with.
                    g.setColor(0xcccccc);
                    g.fillRect(spaceX, penY, (x + maxWidth) - spaceX, lineHeight * pixelScale);
                    g.setColor(0);
                }
                penY += (lineHeight + 1) * pixelScale;
                penX = x;
                spaceX = x;
                g.setClip(x, penY, maxWidth, lineHeight * pixelScale);
            }
        }

        return penY + lineHeight * pixelScale;
    }


    /**
     * Switches to the message screen and shows s.
     */
    public void showMessage(String s) {
        message = s;
        screenMode = 1;
        repaint();
    }


    /**
     * Levels after the first need the feature unlocked or bought; otherwise the menu is shown and
     * the level is not read.
     */
    public void readLevel(int level) {
        if (level > 1 && !loader.isUnlocked(1) && !loader.isPurchased(1)) {
            loader.showMenu();
            return;
        }

        // The intro text for a level has id 210 + level.
        showMessage(loader.getText(210 + level));
        selectedWeapon = -1;
        tileChanges.removeAllElements();

        for (int i = 0; i < enemies.size(); i++)
            ((Enemy) enemies.elementAt(i)).deactivate();

        enemies.removeAllElements();
        fillers.clear();
        collectiblesLeft = levelCollectibles[level - 1];
        int pos;

        try {
            // The level file holds width and height as ints, then width * height tile bytes; each
            // switch marker met in row-major order then reads four ints and a byte that follow the
            // tile bytes.
            DataInputStream in = new DataInputStream((loader.getClass().getResourceAsStream("/l" + level + ".lvl")));
            mapStride = mapWidth = in.readInt();
            mapHeight = in.readInt();
            animatedCount = 0;
            pos = 0;
            MapFiller.count = 0;
            in.readFully(tileMap, 0, mapWidth * mapHeight);

            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    // Masking reads the byte as 0 to 255.
                    int code = tileMap[pos] & 0xff;
                    // Codes of 119 and above are markers, not tiles
                    if (code >= 119) {
                        tileMap[pos] = 0;

                        if (code == 120) {
                            // startX is the column's left edge and startY the bottom of the marker
                            // row, since playerY is the feet.
                            startX = col * tileW;
                            startY = (row + 1) * tileH;
                        } else if (code == 119) {
                            MapFiller filler;
                            fillers.put(new Integer(pos), filler = new MapFiller(this, MapFiller.count++, col, row));
                            filler.startCol = in.readInt();
                            filler.startRow = in.readInt();
                            filler.endCol = in.readInt();
                            filler.endRow = in.readInt();
                            filler.tileType = in.readByte();
                            // The switch cell gets file code 67, which becomes 65 (TILE_SWITCH)
                            // after the shift by 2 below.
                            tileMap[pos] = (byte) 67;
                        } else if (code >= 122 && code < 129) {
                            // Codes 122 to 128 create enemy types 0 to 6, and their cells stay
                            // empty.
                            Enemy enemy = new Enemy(this, code - 122, col, row);
                            enemies.addElement(enemy);
                        }

                    } else {
                        // The deadly check uses the shifted code that the cell ends up with.
                        byte tile = (byte) (code - 2);

                        if (tile >= TILE_DEADLY_FIRST && tile <= TILE_DEADLY_LAST && animatedCount < 40)
                            animatedTiles[animatedCount++] = pos;
                    }

                    // Every nonzero cell is shifted down by 2 here, for example file value 47
                    // becomes 45, a deadly tile.
                    if (tileMap[pos] > 0)
                        tileMap[pos] = (byte) (tileMap[pos] - 2);

                    pos++;
                }
            }

            in.close();
            pos = 0;

        } catch (Exception exception) {
            // Any read error returns before enemies spawn and before the TileLayer is rebuilt.
            return;
        }

        // pos was reset to 0 after reading, so this spawns every enemy.
        for (; pos < enemies.size(); pos++)
            ((Enemy) enemies.elementAt(pos)).spawn();

        // The TileLayer's view is the play area above the HUD.
        tileLayer = new TileLayer(mapWidth, mapHeight, tileSheet, tileW, tileH, tileMap, getWidth(), getHeight() - hudImage.getHeight());
        tileLayer.setOffset(0, 0);
        tileLayer.setVisible(true);
        // Width and height become pixels here, while mapStride keeps the column count for
        // indexing.
        mapWidth *= tileW;
        mapHeight *= tileH;
        bandPhase = 0;
        // For example, hudY 140 and a 440-pixel-high map give (150 - 140) * 100 / 300 = 3 percent.
        gradientScale = (150 - hudY) * 100 / (mapHeight - hudY);
        // The intro message stays up until fire is pressed.
        screenMode = 2;
        System.gc();
    }

    /**
     * Returns true when cell i or the cell below it is a wall; callers pass the row above the
     * feet, so both body rows are tested.
     */
    boolean isSolid(int i) {
        tileAbove = tileMap[i];
        tileBelow = tileMap[i + mapStride];

        if (tileAbove >= TILE_WALL_FIRST && tileAbove <= TILE_WALL_LAST || tileBelow >= TILE_WALL_FIRST && tileBelow <= TILE_WALL_LAST)
            return true;

        return false;
    }

    /**
     * Runs one frame; any exception ends that frame early and is swallowed.
     */
    public void updateGame(long elapsed) {
        try {
            // A requested restart is handled before anything else and ends the frame.
            if (restartPending) {
                restartPending = false;
                loader.showMenu();
                return;
            }
            if (needsLevelLoad)
                loadLevel(stage);

            // Physics runs only in play mode and while the game has not ended.
            if (screenMode == 0 && !gameEnded) {
                index = 0;
                while (index < breakingTiles.size()) {
                    tileIndex = ((Integer) breakingTiles.elementAt(index)).intValue();
                    tileValue = tileMap[tileIndex];
                    // Crumbling tiles count up one code per frame until TILE_WALL_LAST, then
                    // vanish; index-- keeps the loop on the element that shifts into place.
                    if (tileValue < TILE_WALL_LAST) {
                        tileMap[tileIndex] = (byte) (tileValue + 1);
                    } else {
                        tileMap[tileIndex] = 0;
                        breakingTiles.removeElementAt(index);
                        index--;
                    }
                    // Each step is mirrored into the TileLayer so the map shows it.
                    tileLayer.setTile(tileIndex % mapStride, tileIndex / mapStride, tileMap[tileIndex]);
                    index++;
                }

                // Gravity adds 2 * pixelScale while lowGravityTimer runs, 3 * pixelScale
                // otherwise, capped at 7 * pixelScale.
                if (!onGround && velY < 7 * pixelScale) {
                    if (lowGravityTimer > 0)
                        velY += 2 * pixelScale;
                    else
                        velY += 3 * pixelScale;

                    if (velY > 7 * pixelScale)
                        velY = 7 * pixelScale;
                }

                if (state != STATE_DEAD) {
                    // Velocity is applied first; the collision checks below then push the player
                    // back out.
                    playerX += velX;
                    playerY += velY;

                    // Friction applies only with no vertical speed: at scale 1, velX goes 6, 4, 2,
                    // 0.
                    if (velX > 0 && velY == 0)
                        velX = Math.max(0, velX - 2 * pixelScale);

                    if (velX < 0 && velY == 0)
                        velX = Math.min(0, velX + 2 * pixelScale);
                }

                // Near the map edges or in the top two rows the tile checks are skipped, which
                // keeps the indexes inside the map.
                if (!(playerX < mapWidth - playerWidth && playerY < mapHeight && playerX > 0 && playerY > 2 * tileH)) {
                    onGround = false;

                } else {
                    // How far the feet are into the current tile row; the player rests one pixel
                    // below a row boundary, for example playerY 161 with 16-pixel tiles gives 0.
                    moveStep = (playerY - 1) % tileH;
                    wasOnGround = onGround;
                    onGround = false;

                    // Tile at the player's feet, horizontally centred
                    tileIndex = (playerX + playerWidth / 2) / tileW + (playerY / tileH - 1) * mapStride;
                    tileCode = tileMap[tileIndex];

                    // Switch tiles trigger their filler; the exit tile finishes the level
                    if (tileCode != TILE_EXIT && !tileLocked) {

                        if (tileCode == TILE_SWITCH) {
                            // The switch is changed in the TileLayer, the back buffer and tileMap,
                            // so it fires only once.
                            tileLayer.setTile(tileIndex % mapStride, tileIndex / mapStride, TILE_SWITCH_PRESSED);
                            drawTile(tileIndex % mapStride, tileIndex / mapStride, TILE_SWITCH_PRESSED);
                            tileMap[tileIndex] = TILE_SWITCH_PRESSED;
                            // The filler is looked up by the same index key that readLevel stored.
                            MapFiller mapfiller = (MapFiller) fillers.get(new Integer(tileIndex));

                            if (mapfiller != null)
                                mapfiller.fill();

                            vibrate(80L);
                        }

                    } else {

                        // The level only finishes when the exit is reached with no collectibles
                        // left; otherwise a popup text is shown and play goes on.
                        if (tileCode != TILE_EXIT || collectiblesLeft <= 0) {
                            tileLocked = false;
                            // Finishing stage 3, for example, adds 1500 points and, since 3 % 3 is
                            // 0, an extra life.
                            score += stage * 500;

                            if (stage % 3 == 0)
                                lives++;

                            stage++;
                            // Clearing stage 7 ends the game; this matches levelCollectibles having
                            // seven entries, one per level.
                            if (stage == 8) {
                                endImage = null;
                                System.gc();
                                // Clearing the last stage adds a 10000 point bonus.
                                score += 10000;

                                if (!compactScreen)
                                    endScreen = loader.loadImage(18);

                                // gameEnded stops further updates because play mode requires it to
                                // be false.
                                gameEnded = true;
                                playerDead = true;
                                repaint();
                            } else {
                                needsLevelLoad = true;
                            }
                            playSound(0xa1);
                            soundCooldown = 20;
                            // The game thread pauses for a second, and the return skips the rest
                            // of the frame.
                            Thread.sleep(1000L);
                            return;

                        } else {
                            // The popup shows for 10 frames, counted down in drawGame.
                            popupText = loader.getText(0xcd);
                            popupTimer = 10;
                        }
                    }

                    // Deadly tiles deal 100 damage, which invincibility does not block.
                    if (tileCode >= TILE_DEADLY_FIRST && tileCode <= TILE_DEADLY_LAST)
                        damagePlayer(100);
                    else if (tileCode > TILE_WALL_LAST && tileCode < TILE_DEADLY_FIRST) {
                        // The pickup is removed from the TileLayer, the back buffer and tileMap.
                        tileLayer.setTile(tileIndex % mapStride, tileIndex / mapStride, 0);
                        drawTile(tileIndex % mapStride, tileIndex / mapStride, 0);
                        tileMap[tileIndex] = 0;

                        // Collectibles score 10 points per step above TILE_COLLECTIBLE_FIRST,
                        // e.g. code 41 adds 30.
                        if (tileCode >= TILE_COLLECTIBLE_FIRST && tileCode <= TILE_COLLECTIBLE_LAST) {
                            collectedCount++;
                            collectiblesLeft--;
                            // The count left is clamped at zero; any pickup past zero scores a 50
                            // point bonus.
                            if (collectiblesLeft < 0) {
                                collectiblesLeft = 0;
                                score += 50;
                            }
                            // Every 50th collectible gives an extra life.
                            if (collectedCount % 50 == 0) {
                                lives++;
                                playSoundIfReady(165);
                                soundCooldown = 10;
                            }
                            score += 10 * ((tileCode - TILE_COLLECTIBLE_FIRST) + 1);
                            drawHud();
                        } else {
                            playSoundIfReady(0xa5);
                            soundCooldown = 10;
                            // A smart bomb puts every visible enemy into state 2.
                            if (tileCode == TILE_SMART_BOMB) {
                                Enemy enemy;
                                for (index = 0; index < enemies.size(); index++) {
                                    enemy = (Enemy) enemies.elementAt(index);
                                    if (enemy.visible)
                                        enemy.setState(2);
                                }

                            } else if (tileCode == TILE_LOW_GRAVITY) {
                                // Lighter gravity lasts 80 frames.
                                lowGravityTimer = 80;
                            } else if (tileCode == TILE_HEALTH) {
                                // Health rises by 20, capped at 100.
                                health += 20;

                                if (health > 100)
                                    health = 100;

                                drawHud();
                            } else if (tileCode >= TILE_WEAPON_FIRST && tileCode <= 36) {
                                // Codes 34 to 36 select weapons 0 to 2 and set the matching
                                // damage.
                                selectedWeapon = tileCode - TILE_WEAPON_FIRST;
                                weaponDamage = weaponDamages[selectedWeapon];
                            } else if (tileCode == TILE_WEAPON_LEVEL) {
                                // The weapon level rises up to 3, and each level speeds up shots.
                                if (weaponLevel < 3)
                                    weaponLevel++;
                            } else if (tileCode == TILE_POWER) {
                                // Higher ground speed lasts 120 frames.
                                powerTimer = 120;
                            }
                        }
                    }

                    // While falling or still, the tile under the feet is checked when the feet sit
                    // on a row boundary or would cross it this frame.
                    if (velY > -1) {
                        if (moveStep == 0 || moveStep < velY) {
                            tileIndex = (playerX + playerWidth / 2) / tileW + (playerY / tileH) * mapStride;
                            tileCode = tileMap[tileIndex];
                            onGround = tileCode >= TILE_GROUND_FIRST && tileCode <= TILE_WALL_LAST;

                            // Landing mid-row snaps the player up to the rest position, for
                            // example playerY 165 with moveStep 4 becomes 161.
                            if (onGround && moveStep > 0) {
                                playerY -= moveStep;
                                vibrate(80L);
                            }

                            if (onGround) {
                                velY = 0;

                                // Crumbling tiles start to crumble once stood on; each is
                                // queued once, and its original code is packed into bits 16-23 so
                                // loadLevel can restore it on retry.
                                if (tileCode >= TILE_CRUMBLE_FIRST && tileCode <= TILE_WALL_LAST && breakingTiles.indexOf(new Integer(tileIndex)) == -1) {
                                    breakingTiles.addElement(new Integer(tileIndex));
                                    tileChanges.addElement(new Integer(tileIndex + (tileCode << 16)));
                                }
                            }
                        }

                    } else if ((playerY - playerHeight) - 2 * pixelScale > 0) {
                        tileCode = tileMap[(playerX + playerWidth / 2) / tileW + (((playerY - playerHeight) - 2 * pixelScale) / tileH) * mapStride];

                        if (tileCode >= TILE_WALL_FIRST && tileCode <= TILE_WALL_LAST) {
                            velY = 0;
                            playerY += tileW - ((playerY - playerHeight) - 2 * pixelScale) % tileH;
                        }
                    }

                    // For example, at pixelScale 1, playerY 161 and 16-pixel tiles, the row is 159
                    // / 16 - 1 = 8, so isSolid tests rows 8 and 9, the two rows the body fills.
                    if (velX >= 0) {
                        tileIndex = (playerX + playerWidth) / tileW + ((playerY - 2 * pixelScale) / tileH - pixelScale) * mapStride;

                        if (isSolid(tileIndex)) {
                            velX = 0;
                            // Pushes the right edge back out of the wall: an edge at 165 with
                            // 16-pixel tiles moves back 5 + 1 pixels to 159.
                            playerX -= (playerX + playerWidth) % tileW + pixelScale;
                        }
                    }

                    if (velX <= 0) {
                        tileIndex = playerX / tileW + ((playerY - 2 * pixelScale) / tileH - pixelScale) * mapStride;

                        if (isSolid(tileIndex)) {
                            velX = 0;
                            // Moves playerX up to the next column boundary: 158 with 16-pixel
                            // tiles becomes 160.
                            playerX -= playerX % tileW - tileW;
                        }
                    }
                }
                // Input acts only while the player has health left.
                if (health > 0) {
                    if (onGround) {
                        // A jump needs ground under the player; jumpHeld stops a held key from
                        // jumping again until release.
                        if (1 == actionInput) {
                            if (!jumpHeld)
                                velY = -11 * pixelScale;

                            jumpHeld = true;
                        } else if (state >= STATE_CROUCH && state <= STATE_CROUCH + 1) {
                            if (actionInput == 0) {
                                state = facing;
                                setPlayerBounds(0);
                                idleTicks = 0;
                            } else if (moveInput == 0) {
                                idleTicks++;
                            }
                        } else if (6 == actionInput) {
                            // Keys 7 and 9 crouch facing left and right.
                            if (moveInput == 2)
                                facing = 0;
                            else if (moveInput == 5)
                                facing = 1;

                            state = STATE_CROUCH + facing;
                            animFrame = stateFrames[state];
                            setPlayerBounds(STATE_CROUCH);
                        }

                        // On ground and not crouching, the player speeds up 3 * pixelScale per
                        // frame up to 6 (8 with power), unless a wall lies one pixelScale ahead;
                        // at scale 1, velX goes 0, 3, 6.
                        if (state < STATE_CROUCH || state > STATE_CROUCH + 1) {
                            if (2 == moveInput) {
                                tileIndex = (playerX - pixelScale) / tileW + ((playerY - 2 * pixelScale) / tileH - pixelScale) * mapStride;

                                if (!isSolid(tileIndex)) {
                                    velX -= 3 * pixelScale;
                                    moveStep = -6 * pixelScale;

                                    if (powerTimer > 0)
                                        moveStep = -8 * pixelScale;

                                    if (velX < moveStep)
                                        velX = moveStep;
                                }
                                facing = 0;
                            } else if (5 == moveInput) {
                                tileIndex = (playerX + playerWidth + pixelScale) / tileW + ((playerY - 2 * pixelScale) / tileH - pixelScale) * mapStride;

                                if (!isSolid(tileIndex)) {
                                    velX += 3 * pixelScale;
                                    moveStep = 6 * pixelScale;

                                    if (powerTimer > 0)
                                        moveStep = 8 * pixelScale;

                                    if (velX > moveStep)
                                        velX = moveStep;
                                }
                                facing = 1;
                            }
                        }
                    } else if (2 == moveInput) {
                        // In the air, steering adds pixelScale per frame, capped at 5 *
                        // pixelScale.
                        velX -= pixelScale;

                        if (velX < -5 * pixelScale)
                            velX = -5 * pixelScale;

                        facing = 0;
                    } else if (5 == moveInput) {
                        velX += pixelScale;

                        if (velX > 5 * pixelScale)
                            velX = 5 * pixelScale;

                        facing = 1;
                    }

                    // The shot moves every frame, and weapon 2 also gains one pixel of downward
                    // speed per frame.
                    if (shotActive) {
                        bulletX += bulletVelX;
                        bulletY += bulletVelY;

                        if (selectedWeapon == 2)
                            bulletVelY++;

                        activeShot.setPosition(bulletX, bulletY);
                        // Screen x is bulletX + mapOffsetX; leaving either side ends the shot.
                        if (bulletX + mapOffsetX > getWidth() || bulletX + mapOffsetX < -weaponWidths[selectedWeapon])
                            endShot();

                        // Checks the tile at the shot's bottom-right corner; a wall ends the shot.
                        moveStep = tileMap[(bulletX + weaponWidths[selectedWeapon]) / tileW + (bulletY + weaponHeights[selectedWeapon]) / tileH * mapStride];

                        if (moveStep >= TILE_WALL_FIRST && moveStep <= TILE_WALL_LAST)
                            endShot();

                    }

                    // Fires only with no shot in flight and a weapon picked up.
                    if (ACTION_FIRE == specialInput && !shotActive && selectedWeapon > -1) {
                        playSoundIfReady(0xa4);
                        soundCooldown = 2;
                        shotActive = true;
                        activeShot = weaponSprites[selectedWeapon];

                        if (weaponFlags[selectedWeapon] == 2)
                            activeShot.setFrame(facing ^ 1);
                        else
                            activeShot.setFrame(0);

                        // The shot starts near the upper third of the body.
                        bulletY = (playerY - playerHeight / 3 - weaponHeights[selectedWeapon] / 2) + 2;

                        if (facing == 0) {
                            bulletX = (playerX - weaponWidths[selectedWeapon]) + 5;
                            // Speed is doubled; for example, weapon 0 at level 1 moves 16 pixels
                            // per frame, and each higher weapon index is 2 slower.
                            bulletVelX = (-6 - weaponLevel * 2 + selectedWeapon) * 2;
                        } else {
                            bulletVelX = (6 + weaponLevel * 2 - selectedWeapon) * 2;
                            bulletX = ((playerX + playerWidth) - 5);
                        }

                        // Weapon 2 is launched upward so its gravity makes it arc.
                        if (selectedWeapon == 2)
                            bulletVelY = -5;
                        else
                            bulletVelY = 0;

                        activeShot.setPosition(bulletX, bulletY);
                        activeShot.setVisible(true);
                        // The shot joins the sprite layer until endShot removes it.
                        addToLayer(spriteLayerId, activeShot);
                    }
                }
                if (powerTimer > 0)
                    powerTimer--;

                if (lowGravityTimer > 0)
                    lowGravityTimer--;

                // Falling below the map kills the player, even when invincible.
                if (playerY > mapHeight)
                    damagePlayer(100);

                // The camera keeps the player at the anchor; after 5 still crouching frames it
                // shifts down 5 pixels per frame, up to hudY - playerHeight - 12. For example,
                // idleTicks 9 gives 20 pixels.
                mapOffsetX = anchorX - playerX;

                if (idleTicks > 5)
                    mapOffsetY = anchorY - playerY - Math.min((idleTicks - 5) * 5, (hudY - playerHeight) - 12);
                else
                    mapOffsetY = anchorY - playerY;

                if (mapOffsetX > 0)
                    mapOffsetX = 0;
                else if (mapOffsetX < -(mapWidth - getWidth()))
                    mapOffsetX = -mapWidth + getWidth();

                if (mapOffsetY > 0)
                    mapOffsetY = 0;
                else if (mapOffsetY < -(mapHeight - hudY))
                    mapOffsetY = -mapHeight + hudY;

                // Scroll the buffered map only in larger steps or at the map edges
                if (!staticView) {
                    // Offsets less than 30 pixels from the last drawn ones are held unless a map
                    // edge has been reached, so the buffered map moves in steps of at least 30
                    // pixels; staticView skips this and follows every frame.
                    if (Math.abs(mapOffsetY - lastOffsetY) < 30 && Math.abs(mapOffsetX - lastOffsetX) < 30) {
                        if (mapOffsetY != lastOffsetY && (mapOffsetY == 0 || mapOffsetY == -mapHeight + hudY))
                            redrawMap = true;
                        else if (mapOffsetX != lastOffsetX && (mapOffsetX == 0 || mapOffsetX == -mapWidth + getWidth()))
                            redrawMap = true;
                        else {
                            mapOffsetY = lastOffsetY;
                            mapOffsetX = lastOffsetX;
                        }
                    } else {
                        redrawMap = true;
                    }

                    // The new offsets become the reference for the next comparison.
                    if (redrawMap) {
                        lastOffsetX = mapOffsetX;
                        lastOffsetY = mapOffsetY;
                    }
                }

                // prevState lets the animation code below notice a state change.
                prevState = state;

                // Standing still shows the idle frame, except in crouch and dead states (3 to 5).
                if (velX == 0 && (state < STATE_CROUCH || state >= STATE_AIR) && velY == 0) {
                    animFrame = idleFrames[facing];
                } else {
                    if (state != STATE_DEAD) {
                        // On ground the sign of velX picks the walking state; in the air the state
                        // is 6 + facing * 2 + 1 if falling, for example 9 when falling while
                        // facing right.
                        if (onGround) {
                            if (velX > 0)
                                state = STATE_RIGHT;
                            else if (velX < 0)
                                state = STATE_LEFT;
                        } else {
                            state = STATE_AIR + facing * 2 + (velY > 0 ? 1 : 0);
                            animFrame = stateFrames[state];
                        }
                    }

                    // A state change or running past the last frame restarts the animation;
                    // crouching steps back one frame so it holds its last frame.
                    if (prevState != state || animFrame > stateFrameLimits[state]) {
                        if (state == STATE_CROUCH || state == STATE_CROUCH + 1)
                            animFrame--;
                        else
                            animFrame = stateFrames[state];

                        // The dead animation runs frames 10 to 12, and the life is taken when it
                        // passes frame 12.
                        if (state == STATE_DEAD) {
                            lives--;
                            playerSprite.setVisible(false);

                            if (lives <= 0) {
                                gameEnded = true;
                                endImage = null;
                                System.gc();

                                if (!compactScreen)
                                    endScreen = loader.loadImage(17);

                                playSound(0xa2);
                                soundCooldown = 20;
                            } else {
                                needsLevelLoad = true;
                                playSound(0xa6);
                                soundCooldown = 15;
                            }
                            // The cooldown ends at 40 on both paths.
                            soundCooldown = 40;
                            Thread.sleep(1000L);
                        }
                    }
                }

                // The sprite's top is placed playerHeight + 1 above the feet.
                playerSprite.setPosition(playerX, (playerY - playerHeight) - 1);
                playerSprite.setFrame(animFrame);

                // Frames advance only on ground or when dead; in the air the state fixes the
                // frame.
                if (onGround || state == STATE_DEAD)
                    animFrame++;

                index = 0;
                while (index < enemies.size()) {
                    // Enemies whose update returns false are removed, and index-- makes up for the
                    // shift.
                    if (!((Enemy) enemies.elementAt(index)).update())
                        enemies.removeElementAt(index--);

                    index++;
                }

                if (soundCooldown > 0)
                    soundCooldown--;

                index = 0;
                // Each recorded deadly tile is redrawn every frame with the current pulse frame,
                // in the TileLayer and, on compact screens, in the back buffer.
                while (index < animatedCount) {
                    tileValue = tileMap[animatedTiles[index]];
                    if (tileValue <= TILE_DEADLY_LAST) {
                        // Both branches draw the same pulse frame; animated tiles cycle through
                        // TILE_DEADLY_FIRST to TILE_DEADLY_FIRST+3.
                        tileLayer.setTile(animatedTiles[index] % tileLayer.getColumns(), animatedTiles[index] / tileLayer.getColumns(), pulse + TILE_DEADLY_FIRST);
                        drawTile(animatedTiles[index] % tileLayer.getColumns(), animatedTiles[index] / tileLayer.getColumns(), pulse + TILE_DEADLY_FIRST);
                    } else {
                        tileLayer.setTile(animatedTiles[index] % tileLayer.getColumns(), animatedTiles[index] / tileLayer.getColumns(), pulse + TILE_DEADLY_FIRST);
                        drawTile(animatedTiles[index] % tileLayer.getColumns(), animatedTiles[index] / tileLayer.getColumns(), pulse + TILE_DEADLY_FIRST);
                    }
                    index++;
                }

                // Pulse oscillates between 0 and 3
                if (pulse == 0) pulseDown = false;
                if (pulse == 3) pulseDown = true;
                // pulse therefore runs 0, 1, 2, 3, 2, 1, 0 and repeats.
                if (pulseDown) {
                    pulse--;
                    return;
                }
                pulse++;
                return;
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Redraws the health bar and counters onto the mutable hudImage; positions come from resources
     * 0xaa to 0xb3.
     */
    void drawHud() {
        Graphics g = hudImage.getGraphics();
        g.setClip(0, 0, hudImage.getWidth(), hudImage.getHeight());
        int barX = loader.getInt(0xaa);
        int barY = loader.getInt(0xab);
        int barWidth = loader.getInt(0xac);
        int barHeight = loader.getInt(0xad);
        // The filled width is proportional to health, for example health 40 on a 50-pixel bar
        // gives 20.
        int healthWidth = Math.max(0, health * barWidth) / 100;
        g.setColor(0xdaff55);
        g.fillRect(barX, barY, barWidth, barHeight);
        // Red rises as green falls: health 100 gives 0x00ff00, 0 gives 0xff0000, and 40 gives
        // 0x996600.
        g.setColor(((255 * (100 - health)) / 100 << 16) + ((255 * health) / 100 << 8));
        g.fillRect(barX, barY, healthWidth, barHeight);

        drawDigits(g, loader.getInt(0xae), loader.getInt(0xaf), collectiblesLeft, 4);
        drawDigits(g, loader.getInt(0xb0), loader.getInt(0xb1), score, 5);
        drawDigits(g, loader.getInt(0xb2), loader.getInt(0xb3), lives, 1);
    }

    /**
     * Draws n right to left into exactly ndigits cells, so 1234 in five digits shows 01234 and
     * higher digits are dropped; w adds one pixel of spacing to each cell.
     */
    void drawDigits(Graphics g, int x, int y, int n, int ndigits) {
        int d = digitSheet.getHeight() / 10;
        int w = digitSheet.getWidth() + 1;
        g.setColor(0xdaff55);

        for (int i = ndigits - 1; i >= 0; i--) {
            g.setClip(x + i * w, y, w, d);
            g.fillRect(x + i * w, y, w, d);
            // The sheet is shifted up by the digit's row so only that digit shows in the clip.
            g.drawImage(digitSheet, x + i * w, y - (n % 10) * d, ANCHOR_TOP_LEFT);
            n /= 10;

        }

    }

    /**
     * Removes the shot from the sprite layer so another can be fired.
     */
    public void endShot() {
        removeFromLayer(spriteLayerId, activeShot);
        activeShot = null;
        shotActive = false;
    }

    /**
     * Until the game thread exists, only the loading screen is drawn.
     */
    public void drawGame(Graphics g) {
        if (gameThread == null) {
            drawLoading(g);
            return;
        }

        try {
            if (gameEnded) {
                // Compact screens draw a text box; others draw the end image loaded when the game
                // ended.
                if (compactScreen) {
                    g.setColor(0x8888ff);
                    g.fillRect((getWidth() - 100) / 2, (getHeight() - 20) / 2, 100, 20);
                    g.setColor(0);
                    g.drawRect((getWidth() - 100) / 2, (getHeight() - 20) / 2, 100, 20);
                    // lives of 0 or less means the player lost; clearing the last stage leaves
                    // lives above 0.
                    if (lives <= 0)
                        g.drawString("GAME OVER", getWidth() / 2, getHeight() / 2 + 4, Graphics.HCENTER | Graphics.BASELINE);
                    else
                        g.drawString("YOU MADE IT", getWidth() / 2, getHeight() / 2 + 4, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    g.drawImage(endScreen, 0, 0, 0);
                }

                return;
            }

            // Message screens fill the same grey that drawText uses to blank wrapped words.
            if (screenMode > 0) {
                g.setColor(0xcccccc);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (compactScreen)
                    drawText(g, message, 5, 10, getWidth() - 10);
                else
                    drawText(g, message, 0, 0, getWidth());

            } else {
                Graphics mapGraphics;

                // On a compact screen the map is drawn to the back buffer only when it scrolled;
                // otherwise the cached buffer is reused. Else g already draws into the back buffer,
                // so the map is drawn to g every frame, as with staticView.
                if (redrawMap || staticView || !compactScreen) {
                    // redrawMap is cleared only when a buffered map is kept.
                    if (!staticView) {
                        redrawMap = false;
                        mapGraphics = compactScreen ? backBuffer.getGraphics() : g;
                    } else {
                        mapGraphics = g;
                    }
                    mapGraphics.setClip(0, 0, getWidth(), hudY);
                    mapGraphics.fillRect(0, 0, getWidth(), getHeight());
                    // The band top moves with mapOffsetY by gradientScale percent, for example
                    // offset -200 at 3 percent gives -6.
                    int bandY = ((mapOffsetY * gradientScale) / 100);
                    int bandHeight = 15;

                    // Sky gradient drawn in ten horizontal bands
                    for (int band = 0; band < 10; band++) {
                        // Band 0 gets colour 0xce00ff and band 9 gets 0x3f00ff, so red fades down
                        // the sky while blue stays at 255.
                        mapGraphics.setColor((0xee0000 * (10 - band) / 15 & 0xff0000) + 0x300000 + 255);

                        // Bands entirely above the screen are skipped.
                        if (bandY + bandHeight > 0)
                            mapGraphics.fillRect(0, bandY, getWidth(), bandHeight);

                        bandY += bandHeight;
                    }

                    // The tiles are drawn over the sky at the current offsets.
                    tileLayer.setOffset(mapOffsetX, mapOffsetY);
                    tileLayer.draw(mapGraphics);

                    if (!staticView && compactScreen)
                        g.drawImage(backBuffer, 0, 0, ANCHOR_TOP_LEFT);
                } else {
                    // Unchanged offsets reuse the buffered map.
                    g.drawImage(backBuffer, 0, 0, ANCHOR_TOP_LEFT);
                }

                // Sprites are drawn every frame with the map's offsets, over the map.
                drawLayer(spriteLayerId, g, mapOffsetX, mapOffsetY);
                g.setClip(0, 0, getWidth(), getHeight());
                // The HUD image is drawn last, below the play area.
                g.drawImage(hudImage, 0, hudY, ANCHOR_TOP_LEFT);

                // The popup text shows while its timer runs, one frame fewer each draw.
                if (popupTimer > 0) {
                    popupTimer--;
                    g.setColor(0);
                    g.drawString(popupText, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
        } catch (Exception e) {
            System.out.println("draw() : " + e);
        }
    }

    /**
     * Called with the whole key mask on every press.
     */
    public void handleKeys(long keys) {
        handleMenuKeys(keys);
        try {
            // lastKeys of 0 marks the first press after a release; after the game has ended that
            // press asks for a restart.
            if (lastKeys == 0) {
                roundStarted = false;

                if (gameEnded) {
                    restartPending = true;
                    gameEnded = false;
                }
            }

            lastKeys = keys;

            // On message screens, in the saved-area offer key 1 restarts at stage 1 and key 2 at
            // stage 4; fire or key 5 dismisses the level intro.
            if (screenMode > 0) {
                if (inMenu) {
                    if ((lastKeys & 2L) > 0L) {
                        stage = 1;
                        needsLevelLoad = true;
                    }

                    if ((lastKeys & 4L) > 0L) {
                        stage = 4;
                        needsLevelLoad = true;
                    }
                }

                if (screenMode == 2 && (keys & 32L) > 0L)
                    screenMode = 0;

                return;
            }

            // The first matching bit wins: key 1 jumps left, 3 jumps right, 7 and 9 crouch and
            // fire left and right, 4 and 6 move, 5 fires, 2 jumps and 8 crouches. The codes stay
            // until clearInput runs on release.
            if ((lastKeys & 2L) > 0L) {
                actionInput = 1;
                moveInput = 2;
            } else if ((lastKeys & 8L) > 0L) {
                actionInput = 1;
                moveInput = 5;
            } else if ((lastKeys & 128L) > 0L) {
                actionInput = 6;
                moveInput = 2;
                specialInput = ACTION_FIRE;
            } else if ((lastKeys & 512L) > 0L) {
                specialInput = ACTION_FIRE;
                actionInput = 6;
                moveInput = 5;
            } else if ((lastKeys & 16L) > 0L)
                moveInput = 2;
            else if ((lastKeys & 32L) > 0L)
                specialInput = ACTION_FIRE;
            else if ((lastKeys & 64L) > 0L)
                moveInput = 5;
            else if ((lastKeys & 4L) > 0L)
                actionInput = 1;
            else if ((lastKeys & 256L) > 0L)
                actionInput = 6;

        } catch (Exception exception) {
        }
    }

    /**
     * Clears all input codes and jumpHeld so nothing carries past a key release.
     */
    public void clearInput(long keys) {
        onKeysCleared(keys);
        actionInput = 0;
        moveInput = 0;
        lastKeys = 0L;
        specialInput = 0;
        jumpHeld = false;
    }

    public int getScore() {
        return score;
    }


    /**
     * Compact screens draw straight to the screen; others draw into the back buffer and copy it,
     * so drawGame then draws into the buffer.
     */
    public void paint(Graphics g) {
        if (compactScreen)
            drawGame(g);
        else {
            drawGame(backBuffer.getGraphics());
            g.drawImage(backBuffer, 0, 0, ANCHOR_TOP_LEFT);
        }
    }

    /**
     * Renders a single tile directly onto the back buffer when needed.
     *
     * @param x        column index of the tile
     * @param y        row index of the tile
     * @param tile numeric code describing which image to draw
     */
    public void drawTile(int x, int y, int tile) {
        // Only compact screens keep a buffered map that would otherwise keep showing the old tile.
        if (!compactScreen)
            return;

        int tx = x * tileW;
        int ty = y * tileH;

        // Tiles wholly off the buffer are skipped.
        if (tx + mapOffsetX < -tileW || ty + mapOffsetY < -tileW || tx + mapOffsetX > backBuffer.getWidth() || ty + mapOffsetY > backBuffer.getHeight())
            return;

        Graphics g = backBuffer.getGraphics();
        int skyOffset = -mapOffsetY * gradientScale / 100;
        // The cell is first filled with the sky colour of its band, using the same formula as
        // drawGame, so it matches the surrounding sky.
        g.setColor((0xee0000 * (10 - (skyOffset + (ty + mapOffsetY)) / 15) / 15 & 0xff0000) + 0x300000 + 255);
        g.fillRect(tx + mapOffsetX, ty + mapOffsetY, tileW, tileH);
        // Sheet cells are 1-based, so code 1 uses cell 0 and code 0 leaves only the sky.
        tile--;
        if (tile < 0) return;
        g.setClip(tx + mapOffsetX, ty + mapOffsetY, tileW, tileH);
        // For example, with 12 columns, tile code 14 uses cell 13, which is column 1 of row 1.
        g.drawImage(tileSheet, tx + mapOffsetX - tile % sheetColumns * tileW, ty + mapOffsetY - tile / sheetColumns * tileH, ANCHOR_TOP_LEFT);
        g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

}
