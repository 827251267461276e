import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's headless device in-process, as org.microemu.app.Headless does, then
 * starts the MIDlet the way the phone does and waits for its loading to end.
 */
public abstract class GameTestBase {
    /**
     * This is static, so the emulated device is set up once per JVM and shared by every test
     * class.
     */
    static boolean deviceReady = false;

    ResourceLoader midlet;
    GameCanvas game;
    long loadMillis;

    @Before
    public void startMidlet() throws Exception {
        if (!deviceReady) {
            Headless headless = new Headless();
            // The emulator field is private, so it is reached by reflection.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            deviceReady = true;
        }
        // ResourceLoader's tables are static and outlive this instance; startApp reads the pack
        // into them again.
        midlet = new ResourceLoader();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);

        long start = System.currentTimeMillis();
        midlet.startApp();
        game = midlet.canvas;
        // The wait ends without failing after 20 s; the tests' own asserts catch a load that never
        // finished.
        while (!midlet.splashShown && System.currentTimeMillis() - start < 20000)
            Thread.sleep(20);
        loadMillis = System.currentTimeMillis() - start;
    }

    /** Does what the menu's Play does, but leaves the frames to the test. */
    void newGame() {
        midlet.setScreen(0);
        game.loadSavedArea();
    }

    /** Starts a game at the given stage, past its intro; a stage past the first is bought first. */
    void play(int stage) {
        if (stage > 1)
            midlet.setString("purchased1", "1", true);
        newGame();
        game.stage = stage;
        frames(1);
        // 53 is the code of key 5, which leaves the intro.
        tap(53);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            game.updateGame(125);
    }

    void tap(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Puts the player's feet at the bottom of tile (col, row), as a level's start does. */
    void stand(int col, int row) {
        game.playerX = col * game.tileW;
        // With tileH 8, row 25 gives feet at y 208.
        game.playerY = (row + 1) * game.tileH;
        game.velX = 0;
        game.velY = 0;
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
    }

    /** Puts the player's feet in the first tile of the given code, or on it when it is a floor. */
    int standOn(int code, boolean floor) {
        int i = 0;
        // The code must be in the map, or this runs past the array and throws.
        while (game.tileMap[i] != code)
            i++;
        stand(i % game.mapStride, i / game.mapStride - (floor ? 1 : 0));
        return i;
    }

    int tile(int col, int row) {
        return game.tileMap[row * game.mapStride + col];
    }

    Enemy enemy(int type) {
        for (int i = 0; i < game.enemies.size(); i++)
            if (((Enemy) game.enemies.elementAt(i)).type == type)
                return (Enemy) game.enemies.elementAt(i);
        return null;
    }
}
