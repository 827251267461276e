/*
 * Runs one map actor per instance. The constructor places it on a tile, and spawn works out its
 * pixel bounds from the tile map, builds its sprite and adds that sprite to the board layer. After
 * that, update is called once per tick: it turns the actor, fires new projectile Enemy objects
 * into board.enemies, moves it, checks hits against the player and the player's shot, and steps
 * its animation. Every type reads the static per-type tables, so loadResources must run before any
 * Enemy is constructed, and spawn must run before update because update uses the sprite.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One actor on the tile map: walker, flyer, crawler, bouncer, projectile or boss, driven by
 * per-type tables loaded in loadResources.
 */
public class Enemy {
  public int type;
  public int x;
  public int y;
  public int column;
  public int row;
  /**
   * Column used in startFrames and endFrames: update treats 0 and 1 as alive and 2 or more as an
   * ending animation.
   */
  public int animFrame;

  GameCanvas board;
  /**
   * Set by show and updateVisibility. The per-tick logic in update runs only while this is true.
   */
  boolean visible = false;

  /**
   * Pixel bounds set by spawn: walking types turn around at them and projectiles end past them.
   */
  int minX;
  int maxX;
  /**
   * Ground y that a bouncer falls back to after a hop.
   */
  int baseY;
  /**
   * Vertical speed in pixels per tick, negative upward; zero means the bouncer is on the ground.
   */
  int jumpVelocity;
  int direction;
  /**
   * Current sprite frame; it runs from startFrames to endFrames for the current animFrame.
   */
  int frameIndex;
  int hitPoints;
  Sprite sprite;
  /**
   * Per-tick step of a flyer; stored as bytes, so each sum is truncated to 8 bits.
   */
  byte dx;
  byte dy;

  static final int FRAME_LIMIT = 20;
  /**
   * Tile values 1 to SOLID_LIMIT block movement. The same limit decides, via damageValues, whether
   * a type can be stomped.
   */
  static final int SOLID_LIMIT = 30;
  static final int KIND_WALKER = 0;
  static final int KIND_FLYER = 1;
  static final int KIND_BOUNCER = 2;
  static final int KIND_CRAWLER = 3;
  static final int KIND_SHOT = 4;
  static final int KIND_BULLET = 5;
  static final int KIND_BOSS = 6;
  static byte[][] startFrames;
  static byte[][] endFrames;
  /**
   * Hitbox per type as x, y, width, height, offset from the sprite position.
   */
  static byte[][] hitBoxes;
  static final int KIND_SPECIAL = 7;
  static final int KIND_BOSS_ALT = 6;
  static byte[] frameWidths;
  static byte[] frameHeights;
  static byte[] spareData;
  static byte[] damageValues;
  /**
   * Starting hit points by KIND_* index: a crawler starts with 1000 and the boss with 200.
   */
  static final int[] hitPointTable = {4, 4, 8, 1000, 1, 1, 200};
  /**
   * Added to the board score on every setState call, projectiles included.
   */
  static final int[] scoreValues = {25, 50, 75, 100, 5, 5, 1500};
  static Image[] images;
  /**
   * Ticks until the next shot; a bouncer's hop also sets it to 5.
   */
  int cooldown = 0;
  int ticks = 0;
  /**
   * Centre of the sprite in screen coordinates, computed by updateVisibility.
   */
  int screenX;
  int screenY;

  public Enemy() {}

  /**
   * Needs frameHeights loaded. For example, with tileH 16, frame height 24 and row 5, y = 80 - 24
   * + 16 = 72, so the bottom edge lands at 96.
   */
  public Enemy(GameCanvas board, int type, int column, int row) {
     try {
       this.board = board;
       this.type = type;
       this.column = column;
       this.row = row;

       this.x = column * board.tileW;
       // Sprite rows are frameHeights[type] tall, so this puts the sprite's bottom edge on the
       // bottom of its tile row.
       this.y = row * board.tileH - frameHeights[type] + board.tileH;
     } catch(Exception ex) {
       ex.printStackTrace();
     }
  }

  /**
   * Computes minX or maxX, creates the sprite hidden and registers it on the board's sprite layer,
   * which deactivate later leaves.
   */
  public void spawn() {
    int col = this.column;

    // Projectiles scan at most one screen width of tiles, starting from their own tile in their
    // travel direction, for the first solid tile.
    if((type == Enemy.KIND_SHOT) || (type == Enemy.KIND_BULLET)) {
      int index = row * board.mapStride + column;
      int count = 0;

      if(direction == 1) {
        for(count = 0; count < board.getWidth() / board.tileW; count++) {
          if((board.tileMap[index + count] >= 1) && (board.tileMap[index + count] <= SOLID_LIMIT)) break;
        }

        // For example, with tileW 16, column 3, a wall found at count 5 and frame width 8: maxX =
        // 128 - 1 - 8 = 119, so the right edge stops just before the wall.
        maxX = (count + column) * board.tileW - 1 - frameWidths[type];
        maxX = Math.min(maxX, board.mapWidth);
      } else {
        for(count = 0; count < board.getWidth() / board.tileW; count++) {
          if((board.tileMap[index - count] >= 1) && (board.tileMap[index - count] <= SOLID_LIMIT)) break;
        }

        // minX is the left edge of the last tile scanned, clamped to the map start.
        minX = (-count + column) * board.tileW;
        minX = Math.max(minX, 0);
      }
    } else {
      visible = false;

      // Walks left while the tile below is solid and the tile in the actor's own row is 0, 1 or 30
      // and up; it stops on the first column that fails.
      for(col = this.column; board.tileMap[col + (row + 1) * board.mapStride] >= 1 && board.tileMap[col + (row + 1) * board.mapStride] <= SOLID_LIMIT && (board.tileMap[col + row * board.mapStride] <= 1 || board.tileMap[col + row * board.mapStride] >= 30); col--) {
      }

      minX = (col + 1) * board.tileW;

      for(col = this.column; board.tileMap[col + (row + 1) * board.mapStride] >= 1 && board.tileMap[col + (row + 1) * board.mapStride] <= SOLID_LIMIT && (board.tileMap[col + row * board.mapStride] <= 1 || board.tileMap[col + row * board.mapStride] >= 30); col++) {
      }

      // maxX is the last x at which the sprite still fits before the failing column.
      maxX = col * board.tileW - 1 - frameWidths[type];

      // Walking types start out facing the player.
      if(board.playerX < x) {
        direction = 0;
      } else {
        direction = 1;
      }
    }

    // animFrame starts as the direction: 0 left, 1 right; 2 and 3 are end states.
    animFrame = direction;
    frameIndex = startFrames[type][animFrame];

    try {
      sprite = new Sprite(images[type], frameWidths[type], frameHeights[type]);
    } catch(Exception ex) {}

    sprite.setVisible(false);
    sprite.setFrame(frameIndex);
    sprite.setPosition(x, y);
    sprite.setHitBox(hitBoxes[type][0], hitBoxes[type][1], hitBoxes[type][2], hitBoxes[type][3]);
    // deactivate removes the sprite from this same layer.
    board.addToLayer(board.spriteLayerId, sprite);

    // Recorded after the constructor's placement so the bouncer lands back at its spawn height.
    baseY = y;
    jumpVelocity = 0;
    hitPoints = hitPointTable[type];
    visible = false;
  }

  private void faceRight() {
    direction = 1;
    animFrame = 1;
    frameIndex = startFrames[type][animFrame];
  }

  private void faceLeft() {
    direction = 0;
    animFrame = 0;
    frameIndex = startFrames[type][animFrame];
  }

  /**
   * Returns false once the actor has been deactivated and should be dropped from the board list:
   * either its ending animation finished or it is a projectile that went off screen. While hidden,
   * it only rechecks visibility.
   */
  public boolean update() {
    if(visible) {
       if(animFrame <= 1) {
         // Flip to face the player whenever possible.
         if(((type == Enemy.KIND_BOUNCER) || (type == Enemy.KIND_BOSS)) && ((((((y + frameHeights[type]) > (board.playerY - board.playerHeight)) && (y < board.playerY)))))) {
           if(board.playerX > x) {
             if(direction != 1 && (x < maxX)) {
               faceRight();
             }
           } else if(direction != 0 && (x > minX)) {
             faceLeft();
           }
         }

         // Trigger the shooting logic.
         if((type == Enemy.KIND_BOUNCER) || (type >= Enemy.KIND_BOSS)) {
           if(cooldown == 0) {
             // Fires when the cooldown is 0, the player is in the same vertical band, within 10
             // tiles horizontally, and on the side the actor faces.
             if(((y + frameHeights[type]) > (board.playerY - board.playerHeight)) && (y < board.playerY) && (Math.abs(board.playerX - x) < 10 * board.tileW) && (((board.playerX < x) && (direction == 0)) || ((board.playerX > x) && (direction == 1)))) {
               int shotX = 0;
               if (direction == 0) {
                 shotX = x;
               } else {
                 // A right-facing shot starts with its right edge level with the actor's right
                 // edge.
                 shotX = x + frameWidths[type] - board.weaponWidths[0];
               }

               int shotY = 0;

               if(type == Enemy.KIND_BOSS) {
                 shotY = y + 10;
               } else {
                 shotY = y + 5;
               }

               Enemy bullet;

               if(type == Enemy.KIND_BOSS) {
                 // The projectile is placed on the tile holding the shot point. It is given this
                 // direction before spawn so spawn scans the right way, it is shown at once, and
                 // it is added to the enemy list.
                 bullet = new Enemy(board, Enemy.KIND_BULLET, shotX / board.tileW, shotY / board.tileH);
               } else {
                 bullet = new Enemy(board, Enemy.KIND_SHOT, shotX / board.tileW, shotY / board.tileH);
               }

               bullet.direction = direction;
               bullet.spawn();
               bullet.show();
               board.enemies.addElement(bullet);

               // Shooters wait 25 ticks, or 15 for the boss; the else branch counts down one per
               // tick.
               cooldown = 25;
               if(type == Enemy.KIND_BOSS) {
                 cooldown = 15;
               }
             }
           } else {
             cooldown--;
           }
         }

         // Perform movement.
         if((type != Enemy.KIND_BOUNCER) && (type < Enemy.KIND_BOSS)) {
           // A flyer steps one pixelScale toward the player on each axis, then adds random jitter
           // in multiples of pixelScale.
           if(type == Enemy.KIND_FLYER) { // Flying monster
             if(board.playerX < x) {
               dx = (byte)(-1 * board.pixelScale);
             } else {
               dx = (byte)board.pixelScale;
             }

             if((board.playerY - board.playerHeight) < y) {
               dy = (byte)(-1 * board.pixelScale);
             } else {
               dy = (byte)board.pixelScale;
             }

             dx += (2 - ResourceLoader.nextRandom(5)) * board.pixelScale;
             dy += (2 - ResourceLoader.nextRandom(5)) * board.pixelScale;

             // Each axis is zeroed on its own if it would leave the map.
             if((y + dy) < 0) {
               dy = 0;
             }

             if((y + dy + frameHeights[type]) > board.mapHeight) {
               dy = 0;
             }

             if((x + dx) < 0) {
               dx = 0;
             }

             if((x + dx + frameWidths[type]) > board.mapWidth) {
               dx = 0;
             }

             // Row offset is scaled by the pixel map width and then divided by tileW, so it equals
             // row*mapStride only when mapWidth is mapStride*tileW.
             int skip = (y + dy) / board.tileH * board.mapWidth;
             // Checks every tile the sprite would cover at the new position, frame size / tile
             // size + 1 per axis. Any solid tile cancels both axes for this tick.
             for(int v = 0; (v < ((frameHeights[type] / board.tileH) + 1)) && (dx != 0 || dy != 0); v++) {
               int index = (x + dx + skip + v * board.mapWidth) / board.tileW;

               for(int i = 0; i < (frameWidths[type] / board.tileW) + 1; i++) {
                 if(board.tileMap[index] >= 1 && board.tileMap[index] <= SOLID_LIMIT) {
                   dx = 0;
                   dy = 0;
                   break;
                 }

                 index++;
               }
             }

             x += dx;
             y += dy;
           } else if((type == Enemy.KIND_SHOT) || (type == Enemy.KIND_BULLET)) { // Projectile
             // Bullets also sink pixelScale per tick. Both kinds move 4 pixelScale sideways and
             // call setState(2) once past their bound, which deactivates them.
             if(type == Enemy.KIND_BULLET) {
               y += board.pixelScale;
             }

             if(direction == 0) {
               x -= 4 * board.pixelScale;

               if(x < minX) {
                 setState(2);
               }
             } else {
               x += 4 * board.pixelScale;

               if(x > maxX) {
                 setState(2);
               }
             }
           }
         } else {
           // Gravity adds 2 pixelScale per tick. With pixelScale 1, a hop starting at -9 rises
           // 9+7+5+3+1 = 25 pixels and then falls back, clamped at baseY.
           if(type == Enemy.KIND_BOUNCER) { // Hop at random.
             if(jumpVelocity != 0) {
               y += jumpVelocity;
               jumpVelocity += 2 * board.pixelScale;

               if(y > baseY) {
                 jumpVelocity = 0;
                 y = baseY;
               }
             } else {
               // A roll of 1 on the ground starts a hop. The cooldown of 5 also holds back
               // shooting during the hop.
               int r = ResourceLoader.nextRandom(5);

               if(r == 1) {
                 jumpVelocity = -9 * board.pixelScale;
                 cooldown = 5;
               }
             }
           }
         }

         // Walkers, crawlers, bouncers and the boss pace one pixelScale per tick and turn at minX
         // or maxX.
         if((type != Enemy.KIND_SHOT) && (type != Enemy.KIND_BULLET) && (type != Enemy.KIND_FLYER)) {
           if(direction == 0) {
             x -= board.pixelScale;

             if(x < minX) {
               faceRight();
             }
           } else {
             x += board.pixelScale;

             if(x > maxX) {
               faceLeft();
             }
           }
         }

         // Collect points if player stomps on top of the monster.
         if(sprite.collidesWith(board.playerSprite)) {
           // A stomp needs a stompable type, a falling player (velY > 0), and the player's
           // previous y (playerY - velY) at or above the top of the hitbox. Any other contact
           // damages the player and costs this actor one hit point.
           if((damageValues[type] < SOLID_LIMIT) && ((board.playerY - board.velY) <= (y + hitBoxes[type][1])) && (board.velY > 0)) {
             setState(3);
           } else {
             board.damagePlayer(damageValues[type]);
             hitPoints--;

             if(hitPoints <= 0) {
               setState(2);
             }
           }
         }

         // Detect a hit by the player's shot.
         if(board.activeShot != null) {
           // The player's shot is ended on any hit, whether or not it kills.
           if(sprite.collidesWith(board.activeShot)) {
             hitPoints -= board.weaponDamage;

             if(hitPoints <= 0) {
               setState(2);
             }

             board.endShot();
           }
         }
       }

       sprite.setPosition(x, y);

       // Past the last frame, alive states loop. Ending states finish the actor, and a finished
       // boss sets bossDefeated.
       if(frameIndex > endFrames[type][animFrame]) {
         if(animFrame <= 1) {
           frameIndex = startFrames[type][animFrame];
         }

         if(animFrame >= 2) {
           if(type == Enemy.KIND_BOSS) {
             board.bossDefeated = true;
           }

           deactivate();
           return false;
         }
       }

       // The tables are signed bytes, so negative frame numbers are clamped to 0.
       frameIndex = Math.max(0, frameIndex);
       sprite.setFrame(frameIndex);

       ticks++;

       // Projectiles animate only on even ticks; other types animate every tick.
       if(!((type == Enemy.KIND_SHOT) || (type == Enemy.KIND_BULLET)) || (ticks % 2 == 0)) {
         frameIndex++;
       }
    }

    updateVisibility();
    // Projectiles are dropped when they go off screen; other types stay in the list hidden.
    if(((type == Enemy.KIND_SHOT) || (type == Enemy.KIND_BULLET)) && (!visible)) {
      deactivate();
      return false;
    }

    return true;
  }

  /**
   * state is the ending animation, 2 or 3. The type's score is added each time this is called.
   * Projectiles are deactivated at once; other types play a sound and set soundCooldown.
   */
  public void setState(int state) {
    board.score += scoreValues[type];
    board.drawHud();

    animFrame = state;
    frameIndex = startFrames[type][animFrame];
    if ((type == Enemy.KIND_SHOT) || (type == Enemy.KIND_BULLET)) {
      deactivate();
    } else {
      board.playSoundIfReady(163);
      board.soundCooldown = 10;
    }
  }

  /**
   * Hides the actor and removes its sprite from the board layer.
   */
  public void deactivate() {
    visible = false;
    sprite.setVisible(false);
    board.removeFromLayer(board.spriteLayerId, sprite);
  }

  private void show() {
    visible = true;
    sprite.setPosition(x, y);
    sprite.setVisible(true);
  }

  private void updateVisibility() {
    // Uses the sprite's centre plus the map scroll offset. It stays visible until that centre is
    // more than 20 pixels beyond any screen edge: on a 176-pixel-wide screen, for example, a
    // centre at 190 is still shown.
    screenX = x + board.mapOffsetX + (frameWidths[type] >> 1);
    screenY = y + board.mapOffsetY + (frameHeights[type] >> 1);

    if((screenX > -20) && (screenX < board.getWidth() + 20) && (screenY > -20) && (screenY < board.getHeight() + 20)) {
      if(!visible) {
        show();
      }
    } else {
      if(visible) {
        visible = false;
        sprite.setVisible(false);
      }
    }
  }

  /**
   * Fills the boss image slot that loadResources leaves empty; it must run before a boss spawns.
   * It requests garbage collection before loading.
   */
  public static void loadBossImage(ResourceLoader loader) {
    System.gc();
    images[Enemy.KIND_BOSS] = loader.loadImage(70);
  }

  /**
   * Reads height rows of width bytes, one read call per row.
   */
  private static byte[][] readByteMatrix(InputStream in, int width, int height) throws IOException {
    byte[][] matrix = new byte[height][width];
    for(int i = 0; i < height; i++) {
      in.read(matrix[i]);
    }

    return matrix;
  }

  private static byte[] readBytes(InputStream in, int length) throws IOException {
    byte[] data = new byte[length];
    in.read(data);

    return data;
  }

  /**
   * Each type has a 16-byte record: bytes 0-3 start frames, 4-7 end frames, 8-11 hitbox, 12 width,
   * 13 height, 14 spare, 15 damage. Type 2, for example, reads bytes 32 to 47.
   */
  public static void loadResources(ResourceLoader loader) throws Exception {
    images = new Image[7];
    // Loads images for types 0 to 5 only; the boss slot stays null until loadBossImage runs.
    for(int i = 0; i < Enemy.KIND_BOSS; i++) { // No boss image.
      images[i] = loader.loadImage(64 + i);
    }

    startFrames = new byte[Enemy.KIND_BOSS + 1][4];
    endFrames = new byte[Enemy.KIND_BOSS + 1][4];
    hitBoxes = new byte[Enemy.KIND_BOSS + 1][4];
    frameWidths = new byte[Enemy.KIND_BOSS + 1];
    frameHeights = new byte[Enemy.KIND_BOSS + 1];
    spareData = new byte[Enemy.KIND_BOSS + 1];
    damageValues = new byte[Enemy.KIND_BOSS + 1];

    for(int i = 0; i < Enemy.KIND_BOSS + 1; i++) {
      for(int j = 0; j < 4; j++) {
        startFrames[i][j] = (byte)loader.getByte(i * 16 + j);
      }

      for(int j = 0; j < 4; j++) {
        endFrames[i][j] = (byte)loader.getByte(i * 16 + j + 4);
      }

      for(int j = 0; j < 4; j++) {
        hitBoxes[i][j] = (byte)loader.getByte(i * 16 + j + 8);
      }

      frameWidths[i] = (byte)loader.getByte(i * 16 + 12);
      frameHeights[i] = (byte)loader.getByte(i * 16 + 13);
      spareData[i] = (byte)loader.getByte(i * 16 + 14);
      damageValues[i] = (byte)loader.getByte(i * 16 + 15);
    }
  }
}
