/*
 * Checks the path from startApp through the splash and loading to the menu and the game loop, and
 * how pause and resume stop and restart that loop. Each test gets a freshly started MIDlet whose
 * loading GameTestBase has waited for. The tests read the current Displayable and the loop thread
 * to see which screen and thread are live.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Start, menu, pause and sound, as the MIDlet joins them. */
public class StartTest extends GameTestBase {

    @Test
    public void startShowsTheSplashForTwoSecondsThenLoadsToTheEnd() {
        // Loading ends no sooner than 2000 ms. Screen 7 then shows the canvas, with loadStep back
        // at 0 and the HUD 20 pixels above the bottom.
        assertTrue(loadMillis >= 2000);
        assertEquals(7, midlet.currentScreen);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, game.loadStep);
        assertEquals(game.getWidth(), game.splashStrip.getWidth());
        assertNotNull(game.tileSheet);
        assertNotNull(game.fontSheet);
        assertNotNull(Enemy.images[Enemy.KIND_BOSS]);
        assertEquals(game.getHeight() - 20, game.hudY);
    }

    @Test
    public void aKeyOpensTheMenuWhosePlayRunsTheGameLoop() throws Exception {
        // Key 0 moves to screen 1, and the menu is current 300 ms later.
        tap(48);
        assertEquals(1, midlet.currentScreen);
        Thread.sleep(300);
        assertSame(midlet.menu, Display.getDisplay(midlet).getCurrent());

        // Choosing Play shows the canvas and starts a loop thread that reaches level 1.
        midlet.menu.setSelectedIndex(0, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
        assertEquals(0, midlet.currentScreen);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        Thread loop = game.gameThread;
        for (int i = 0; i < 100 && game.currentLevel != 1; i++)
            Thread.sleep(20);
        assertEquals(1, game.currentLevel);
        assertTrue(loop.isAlive());

        // Key code -6 returns to the menu and ends the loop thread within two seconds.
        game.keyPressed(-6);
        assertEquals(1, midlet.currentScreen);
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void pauseStopsTheLoopAndResumingShowsTheMenu() throws Exception {
        game.loadSavedArea();
        game.startGame();
        Thread loop = game.gameThread;
        midlet.pauseApp();
        loop.join(2000);
        assertFalse(loop.isAlive());

        // A second startApp finds the canvas already built and only shows the menu.
        midlet.startApp();
        assertEquals(1, midlet.currentScreen);
        Thread.sleep(300);
        assertSame(midlet.menu, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void soundsAreReadOnceAndKeptPerId() {
        // Six sounds are kept after loading. Playing 0xa6 twice adds one entry, and playing 0xa0
        // adds none, so each id is read once and its type (4, WAV) is kept.
        assertEquals(6, game.soundIds.size());
        game.playSound(0xa6);
        game.playSound(0xa6);
        game.playSound(0xa0);
        assertEquals(7, game.soundIds.size());
        assertEquals(7, game.soundPlayers.size());
        assertEquals(new Integer(4), game.soundTypes.lastElement());
    }
}
