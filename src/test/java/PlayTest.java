/*
 * Drives stage 1 through key presses and fixed 125 ms frames to check the intro, text wrapping,
 * running, jumping, platforms, pickups, shots, camera scrolling and the HUD bar. Keys are the MIDP
 * number-key codes, 48 for 0 up to 57 for 9. hold keeps a key down for several frames, while tap
 * releases it with no frame between. shownAt paints a whole frame into an off-screen image, so one
 * pixel of the composed screen can be compared before and after a change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Intro, moving, tiles, shooting and the HUD on stage 1, driven by keys and frames. */
public class PlayTest extends GameTestBase {

    @Test(timeout = 30000)
    public void theIntroStaysUntilKeyFive() {
        // newGame leaves the intro up: after one frame level 1 is loaded, screenMode is 2 and the
        // message is text 211. Holding key 6 for three frames moves nothing; only key 5 sets
        // screenMode to 0.
        newGame();
        frames(1);
        assertEquals(1, game.currentLevel);
        assertEquals(2, game.screenMode);
        assertEquals(midlet.getText(211), game.message);

        int x = game.playerX;
        hold(54, 3);
        assertEquals(2, game.screenMode);
        assertEquals(x, game.playerX);
        tap(53);
        assertEquals(0, game.screenMode);

        Graphics g = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        // drawText returns the height used. Each wrapped line takes (lineHeight + 1) * pixelScale
        // and the last line takes lineHeight * pixelScale. 36 letters wrap once across the width;
        // an explicit newline after "A" adds a line, and the remaining 35 letters still wrap once.
        int line = (game.lineHeight + 1) * game.pixelScale;
        assertEquals(line + game.lineHeight * game.pixelScale, game.drawText(g, "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJ", 0, 0, game.getWidth()));
        assertEquals(2 * line + game.lineHeight * game.pixelScale, game.drawText(g, "A\nBCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJ", 0, 0, game.getWidth()));
    }

    /** Draws a frame as the phone does and gives the colour shown at (x, y). */
    int shownAt(int x, int y) {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // getRGB copies the one ARGB pixel at (x, y) into pixel[0].
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void aCameraThatScrollsInStepsRedrawsWhereThePlayerWas() {
        play(1);
        // With staticView false the camera scrolls. gameThread is given an unstarted Thread object
        // for the frames that follow.
        game.staticView = false;
        game.gameThread = new Thread();
        frames(1);
        // This screen point lies 2 pixels right of and 4 above the player's feet, found by adding
        // the map offsets. After the player moves 16 pixels its colour must change while redrawMap
        // stays false, so the old spot is repainted without a full map redraw.
        int x = game.playerX + game.mapOffsetX + 2;
        int y = game.playerY + game.mapOffsetY - 4;
        int player = shownAt(x, y);
        game.playerX += 16;
        frames(1);
        assertFalse(game.redrawMap);
        assertFalse(player == shownAt(x, y));
    }

    @Test
    public void runningMovesThePlayerAndTheCameraFollowsWithinTheMap() {
        play(1);
        frames(1);
        // After one frame the player stands at startX, the camera is at the map's left edge and
        // the map's bottom meets hudY.
        assertEquals(game.startX, game.playerX);
        assertTrue(game.onGround);
        assertEquals(0, game.mapOffsetX);
        assertEquals(game.hudY - game.mapHeight, game.mapOffsetY);

        // Key 4 for three frames leaves playerX at startX. Key 6 for 20 frames runs past x 100,
        // and the camera then keeps the player at anchorX.
        hold(52, 3);
        assertEquals(game.startX, game.playerX);
        hold(54, 20);
        assertTrue(game.playerX > 100);
        assertEquals(game.anchorX - game.playerX, game.mapOffsetX);

        // Near the map's right end the offset clamps to getWidth() - mapWidth, so the map's right
        // edge meets the screen's.
        game.playerX = game.mapWidth - 20;
        frames(1);
        assertEquals(game.getWidth() - game.mapWidth, game.mapOffsetX);
    }

    @Test
    public void jumpsRiseAndFallBackWhileCeilingsStopThem() {
        play(1);
        // Key 2 jumps from (6, 25): the peak goes above y 190, and within 12 frames the player is
        // grounded again at y 209. From (1, 25) the peak stays at or below 23 * 8 + 16 = 200,
        // where a ceiling stops it.
        stand(6, 25);
        frames(1);
        hold(50, 1);
        int top = game.playerY;
        for (int i = 0; i < 12; i++) {
            frames(1);
            top = Math.min(top, game.playerY);
        }
        assertTrue(top < 190);
        assertEquals(209, game.playerY);
        assertTrue(game.onGround);

        stand(1, 25);
        frames(1);
        hold(50, 1);
        top = game.playerY;
        for (int i = 0; i < 12; i++) {
            frames(1);
            top = Math.min(top, game.playerY);
        }
        assertTrue(top >= 23 * 8 + 16);
        assertEquals(209, game.playerY);
    }

    @Test
    public void platformsAreJumpedThroughAndStoodOn() {
        play(1);
        // Jumping at column 10 passes up through a platform and lands on it, with the feet at 23 *
        // 8 + 1 = 185.
        stand(10, 25);
        frames(1);
        hold(50, 1);
        frames(12);
        assertEquals(23 * 8 + 1, game.playerY);
        assertTrue(game.onGround);

        int x = game.playerX;
        // Key 3 for one frame, then key 6 for eight frames, plus eight idle frames, carry the
        // player more than 40 pixels right and down to the floor at 209.
        hold(51, 1);
        hold(54, 8);
        frames(8);
        assertTrue(game.playerX > x + 40);
        assertEquals(209, game.playerY);

        // Key 8 puts the player in state 4, with the sprite's hitY set to number 165 from the
        // pack. One frame later the state is back to 1.
        hold(56, 1);
        assertEquals(4, game.state);
        assertEquals(game.loader.getInt(165), game.playerSprite.hitY);
        frames(1);
        assertEquals(1, game.state);
    }

    @Test
    public void pickupsScoreHealAndArm() {
        play(1);
        // Walking over columns 4 to 7 of row 25 collects pickups worth 10, 20, 30 and 40, leaves 8
        // collectibles and empties the tiles. The next tiles heal from 50 to 70, give weapon 0
        // with damage 4, raise weaponLevel to 1 and start powerTimer above 100.
        game.health = 50;
        for (int col = 4; col <= 7; col++) {
            stand(col, 25);
            frames(1);
        }
        assertEquals(8, game.collectiblesLeft);
        assertEquals(10 + 20 + 30 + 40, game.score);
        assertEquals(0, tile(4, 25));

        stand(9, 25);
        frames(1);
        assertEquals(70, game.health);
        stand(11, 25);
        frames(1);
        assertEquals(0, game.selectedWeapon);
        assertEquals(4, game.weaponDamage);
        stand(13, 25);
        frames(1);
        assertEquals(1, game.weaponLevel);
        stand(15, 25);
        frames(1);
        assertTrue(game.powerTimer > 100);

        Enemy bouncer = enemy(Enemy.KIND_BOUNCER);
        // Two frames at column 16 make the bouncer visible. Stepping to column 17 then sets its
        // animFrame to 2 and adds its kind's score.
        stand(16, 25);
        frames(2);
        assertTrue(bouncer.visible);
        int score = game.score;
        stand(17, 25);
        frames(1);
        assertEquals(2, bouncer.animFrame);
        assertEquals(score + Enemy.scoreValues[Enemy.KIND_BOUNCER], game.score);
    }

    @Test
    public void aWeaponFiresShotsThatEndAtWallsAndHurtEnemies() {
        play(1);
        // Key 5 at column 3 fires nothing before a weapon is picked up. After taking the weapon at
        // column 11, key 7 fires with facing 0, and the shot ends within two frames, leaving
        // activeShot null.
        stand(3, 25);
        hold(53, 1);
        assertFalse(game.shotActive);

        stand(11, 25);
        frames(1);
        stand(3, 25);
        hold(55, 1);
        assertTrue(game.shotActive);
        assertEquals(0, game.facing);
        frames(2);
        assertFalse(game.shotActive);
        assertNull(game.activeShot);

        // Key 9 fires a shot whose bulletX grows each frame and which has ended 15 frames later.
        hold(57, 1);
        int x = game.bulletX;
        frames(1);
        assertTrue(game.bulletX > x);
        frames(15);
        assertFalse(game.shotActive);

        Enemy walker = enemy(Enemy.KIND_WALKER);
        // Firing with key 5 from column 40 hits the walker, whose animFrame reads 2 four frames
        // later.
        stand(40, 25);
        frames(1);
        hold(53, 1);
        frames(4);
        assertEquals(2, walker.animFrame);
    }

    @Test
    public void theHudRedrawsTheHealthBar() {
        play(1);
        int[] pixel = new int[1];
        // Pixel (40, 8) of the HUD image is pure green at full health, ignoring alpha. After 50
        // damage it reads 0xdaff55 with no frame in between, so damagePlayer redraws the bar
        // itself.
        game.hudImage.getRGB(pixel, 0, 1, 40, 8, 1, 1);
        assertEquals(0x00ff00, pixel[0] & 0xffffff);
        game.damagePlayer(50);
        game.hudImage.getRGB(pixel, 0, 1, 40, 8, 1, 1);
        assertEquals(0xdaff55, pixel[0] & 0xffffff);
    }
}
