/*
 * Draws one cell of a sprite sheet and tests overlaps. The sheet is cut into frameWidth by
 * frameHeight cells numbered row by row. drawAt clips to a single cell at the sprite's position
 * and offsets the whole image so the chosen frame shows through. Collision uses a hitbox offset
 * from the position, and contains uses the full frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    // geometric position
    int x;
    int y;

    // current frame index
    int frame;

    // the source image
    public Image image;

    // the frame box width
    int frameHeight;
    int frameWidth;

    // rows and columns
    int columns;
    int rows;

    // visible flag
    boolean visible = true;

    public int hitX, hitY, hitWidth, hitHeight;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // Integer division, so any partial cell at the right or bottom edge of the image is never
        // used.
        columns = image.getWidth() / frameWidth;
        rows = image.getHeight() / frameHeight;

        hitX = 0; hitY = 0;
        hitWidth = frameWidth; hitHeight = frameHeight;
    }

    /**
     * Copy keeps image and grid but not position, frame or hitbox; hitWidth and hitHeight stay 0.
     */
    public Sprite(Sprite sprite) {
        this.image = sprite.image;
        this.frameWidth = sprite.frameWidth;
        this.frameHeight = sprite.frameHeight;

        this.columns = sprite.columns;
        this.rows = sprite.rows;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Overlap test on the hitbox rectangles (hitX/hitY offset from the position); edges that just
     * touch do not collide.
     */
    public boolean collidesWith(Sprite sprite) {
        return sprite.getX() + sprite.hitX + sprite.hitWidth > x + hitX &&
                x + hitX + hitWidth > sprite.getX() + sprite.hitX &&
                sprite.getY() + sprite.hitY + sprite.hitHeight > y + hitY &&
                y + hitY + hitHeight > sprite.getY() + sprite.hitY;
    }

    /**
     * Tests the full frame with inclusive edges and ignores the hitbox.
     */
    public boolean contains(int x, int y) {
        return(x >= this.x && x <= this.x + frameWidth && y >= this.y && y <= this.y + frameHeight);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setHitBox(int x, int y, int width, int height) {
        hitX = x;
        hitY = y;
        hitWidth = width;
        hitHeight = height;
    }

    public void draw(Graphics g) {
        drawAt(g, 0, 0);
    }

    public void drawAt(Graphics g, int x, int y) {
        if(!visible) {
          return;
        }

        // Saves the caller's clip so it can be restored after the single-cell clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(this.x + x, this.y + y, frameWidth, frameHeight);
        // For example, with 4 columns, frame 6 and 16x20 cells, the frame is column 2, row 1, so
        // the image is drawn 32 left and 20 up.
        g.drawImage(image, (this.x + x) - frame % columns * frameWidth, (this.y + y) - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
