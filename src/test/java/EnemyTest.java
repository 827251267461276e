/*
 * Checks on stages 1 and 7 how enemies spawn, move, hurt or die, and how a switch clears tiles.
 * Each test starts a fresh game through play and steps it with frames of 125 ms. enemy gives the
 * first enemy of a kind in the canvas's list. stand puts the player's feet at the bottom of a tile
 * and zeroes the velocity. Assertions read the canvas's fields directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies on stage 1, and the names Enemy and MapFiller share with GameCanvas. */
public class EnemyTest extends GameTestBase {

    @Test
    public void enemiesSpawnFromMarkersAndMoveByType() {
        // Stage 1 holds four enemies. The walker starts at column 46 and patrols from column 37 to
        // one pixel short of column 63, less 8, so its range is given in pixels derived from tile
        // columns.
        play(1);
        assertEquals(4, game.enemies.size());
        Enemy walker = enemy(Enemy.KIND_WALKER);
        assertEquals(46 * game.tileW, walker.x);
        assertEquals(37 * game.tileW, walker.minX);
        assertEquals(63 * game.tileW - 1 - 8, walker.maxX);
        Enemy crawler = enemy(Enemy.KIND_CRAWLER);
        assertEquals(50 * game.tileW, crawler.minX);
        assertEquals(57 * game.tileW - 1 - 8, crawler.maxX);

        // The player is parked at (56, 25) for the 40 frames below, and in every one of them the
        // crawler may pass its range by at most one pixel.
        stand(56, 25);
        Enemy flyer = enemy(Enemy.KIND_FLYER);
        int y = flyer.y;
        for (int i = 0; i < 40; i++) {
            frames(1);
            assertTrue(crawler.x >= crawler.minX - 1 && crawler.x <= crawler.maxX + 1);
        }
        // After 40 frames the flyer has dropped more than 10 pixels, and the walker has moved left
        // of its start but stays above its minimum.
        assertTrue(flyer.y > y + 10);
        assertTrue(walker.x > walker.minX && walker.x < 46 * game.tileW);
    }

    @Test
    public void stompingKillsAndScoresWhileTouchingHurts() {
        play(1);
        Enemy walker = enemy(Enemy.KIND_WALKER);
        stand(41, 25);
        frames(1);
        // Putting the player on the walker's x while standing on the ground counts as touching, so
        // health falls below 100.
        game.playerX = walker.x;
        frames(1);
        assertTrue(game.health < 100);

        game.health = 100;
        game.playerX = walker.x;
        // Coming down from 6 pixels above the walker while airborne is a stomp: two frames later
        // the walker shows frame 3, the score grows by its kind's value and health stays at 100.
        game.playerY = walker.y - 6;
        game.onGround = false;
        int score = game.score;
        frames(2);
        assertEquals(3, walker.animFrame);
        assertEquals(score + Enemy.scoreValues[Enemy.KIND_WALKER], game.score);
        assertEquals(100, game.health);
    }

    @Test
    public void aFlyerStopsAtAWall() {
        play(1);
        // A fixed seed makes the flyer's random choices repeat between runs, since
        // ResourceLoader.nextRandom draws from this field.
        ResourceLoader.random = new java.util.Random(1);
        Enemy flyer = enemy(Enemy.KIND_FLYER);
        // Placed at column 38, the flyer must never pass x = 37 * tileW in 40 frames, must sink,
        // and ends within 3 pixels of that edge.
        flyer.x = 38 * game.tileW;
        flyer.y = 20 * game.tileH;
        stand(33, 25);
        for (int i = 0; i < 40; i++) {
            frames(1);
            assertTrue(flyer.x >= 37 * game.tileW);
        }
        assertTrue(flyer.visible);
        assertTrue(flyer.y > 20 * game.tileH);
        assertTrue(flyer.x < 37 * game.tileW + 3);
    }

    @Test
    public void aBouncerTurnsAndShootsAlongItsRowUpToTheWall() {
        play(1);
        Enemy bouncer = enemy(Enemy.KIND_BOUNCER);
        // With the player at (30, 16), after three frames the bouncer faces direction 1 and has
        // fired a shot. The shot's range ends 4 short of one pixel before column 36, and it then
        // moves 4 pixels per frame.
        stand(30, 16);
        frames(3);
        assertEquals(1, bouncer.direction);
        Enemy shot = enemy(Enemy.KIND_SHOT);
        assertNotNull(shot);
        assertEquals(36 * game.tileW - 1 - 4, shot.maxX);
        int x = shot.x;
        frames(1);
        assertEquals(x + 4, shot.x);
    }

    @Test
    public void theBossDeathIsMarkedWhenItsEndAnimationIsOver() {
        play(7);
        Enemy boss = enemy(Enemy.KIND_BOSS);
        stand(36, 21);
        frames(1);
        assertFalse(game.bossDefeated);
        // State 2 is forced on the boss. bossDefeated stays false until its end animation has
        // played within 20 frames and the boss is gone from the list.
        boss.setState(2);
        frames(20);
        assertFalse(game.enemies.contains(boss));
        assertTrue(game.bossDefeated);
    }

    @Test
    public void aSwitchFillsItsRegionInTheMapAndTheDrawnLayer() {
        play(1);
        // Index of tile (36, 25) in the row-major map, where mapStride is the number of columns
        // per row.
        int door = 25 * game.mapStride + 36;
        assertEquals(16, game.tileMap[door]);
        // Standing in the first tile coded 65 presses the switch: the tile turns to 66 and column
        // 36 is emptied from row 1 to 25, in both tileMap and the drawn layer. The tiles beside it
        // at row 26 keep code 16.
        int button = standOn(65, false);
        frames(1);
        assertEquals(66, game.tileMap[button]);
        for (int row = 1; row <= 25; row++)
            assertEquals(0, tile(36, row));
        assertEquals(0, game.tileLayer.tiles[door]);
        assertEquals(16, tile(37, 26));
        assertEquals(16, tile(35, 26));
    }
}
