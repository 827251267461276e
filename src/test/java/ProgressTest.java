/*
 * Checks stage ends, deaths and saved progress by placing the player on marker tiles and stepping
 * frames. finish empties the collectible count and stands the player in the first tile coded 64,
 * so the stage completes within two frames. endScreenIs compares the top-left pixel of a pack
 * image with that of the shown end screen. Stages past 1 need the purchased1 record, which play
 * writes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exits, deaths, saved progress and the purchase gate. */
public class ProgressTest extends GameTestBase {

    /** Reaches the exit with every collectible taken, then loads what comes next. */
    void finish() {
        game.collectiblesLeft = 0;
        standOn(64, false);
        frames(2);
    }

    @Test
    public void theExitWantsEveryCollectibleThenGivesABonusAndTheNextStage() {
        play(2);
        // Reaching the exit with collectibles left only pops up text 205 and keeps stage 2.
        standOn(64, false);
        frames(1);
        assertEquals(midlet.getText(205), game.popupText);
        assertEquals(2, game.stage);

        int score = game.score;
        finish();
        // Finishing stage 2 adds 2 * 500 and opens level 3 with text 213 and 3 lives.
        assertEquals(score + 2 * 500, game.score);
        assertEquals(3, game.currentLevel);
        assertEquals(3, game.lives);
        assertEquals(midlet.getText(213), game.message);
    }

    /** Tells whether the end screen shows image id. */
    boolean endScreenIs(int id) {
        int[] image = new int[1];
        int[] shown = new int[1];
        midlet.loadImage(id).getRGB(image, 0, 1, 0, 0, 1, 1);
        game.endScreen.getRGB(shown, 0, 1, 0, 0, 1, 1);
        return image[0] == shown[0];
    }

    @Test
    public void stageSevenWithItsBossIsTheLastAndIsWon() {
        play(7);
        assertEquals(Enemy.KIND_BOSS, ((Enemy) game.enemies.lastElement()).type);
        int score = game.score;
        finish();
        assertTrue(game.gameEnded);
        // Stage 7 ends the game with 7 * 500 plus 10000, and its end screen is image 18; the
        // game-over test below expects image 17 instead.
        assertEquals(score + 7 * 500 + 10000, game.score);
        assertTrue(endScreenIs(18));
    }

    @Test
    public void deadlyTilesKillAndTheStageRestartsWithCrumbledTilesRestored() {
        play(1);
        // A tile coded 28, stood on from above, falls to 0 within six frames, and the player drops
        // below 209.
        int crumble = standOn(28, true);
        frames(6);
        assertEquals(0, game.tileMap[crumble]);
        assertTrue(game.playerY > 209);

        // Touching the first animated tile sets health to 0 and state to 5. Three frames later a
        // life is gone, and the next frame restarts the stage with the crumbled tile back, full
        // health and the start position.
        stand(game.animatedTiles[0] % game.mapStride, game.animatedTiles[0] / game.mapStride);
        frames(1);
        assertEquals(0, game.health);
        assertEquals(5, game.state);
        frames(3);
        assertEquals(2, game.lives);
        frames(1);
        assertEquals(28, game.tileMap[crumble]);
        assertEquals(100, game.health);
        assertEquals(game.startX, game.playerX);
        assertEquals(0, game.screenMode);
    }

    @Test
    public void theLastLifeEndsTheGameAndAKeyGoesBackToTheMenu() {
        play(1);
        game.lives = 1;
        game.damagePlayer(100);
        frames(4);
        assertTrue(game.gameEnded);
        assertTrue(endScreenIs(17));
        // After the last life, key 5 and one frame return to the menu, screen 1.
        tap(53);
        frames(1);
        assertEquals(1, midlet.currentScreen);
    }

    @Test
    public void reachingStageFourSavesTheAreaThatTheNextGameOffers() {
        play(3);
        finish();
        // Finishing stage 3 gives 4 lives and saves "4" under area. The next game opens a menu
        // with text 230, where key 1 keeps stage 1 and key 2 continues at level 4.
        assertEquals(4, game.lives);
        assertEquals("4", midlet.getString("area"));

        newGame();
        assertTrue(game.inMenu);
        assertEquals(midlet.getText(230), game.message);
        tap(49);
        assertEquals(1, game.stage);
        tap(50);
        frames(1);
        assertEquals(4, game.currentLevel);
        assertEquals(midlet.getText(214), game.message);
    }

    @Test
    public void stagesPastTheFirstStayShutWithoutAPurchase() {
        play(1);
        // Without purchased1, finishing stage 1 sets stage 2 but returns to the menu with text
        // 211.
        finish();
        assertEquals(2, game.stage);
        assertEquals(1, midlet.currentScreen);
        assertEquals(midlet.getText(211), game.message);

        midlet.setString("purchased1", "1", true);
        play(2);
        assertEquals(2, game.currentLevel);
        assertEquals(midlet.getText(212), game.message);
    }
}
