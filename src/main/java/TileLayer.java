/*
 * Draws a scrolling grid of tile bytes from a tile sheet. A stored value of 0 is empty, and a
 * value n draws sheet cell n-1, counted row by row. setOffset scrolls the grid, and drawAt visits
 * only the rows and columns that fall inside the clipWidth by clipHeight camera. Each tile is
 * clipped to its own cell, and the caller's clip is restored at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
    // logical position
    int offsetX;
    int offsetY;

    // tile image
    public Image image;

    // tile size
    int tileWidth;
    int tileHeight;

    // tile sheet rows & columns
    int sheetColumns;
    int sheetRows;

    // the layer rows & columns
    int columns;
    int rows;

    int pixelHeight;
    int pixelWidth;

    // two dimensional tile data, stored row by row
    byte[] tiles;

    // the "camera" clip rectangle
    int clipWidth;
    int clipHeight;

    // visible flag
    boolean visible = true;

    public TileLayer(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] tiles, int clipWidth, int clipHeight) {
        // set the image variables
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        // calculate columns and rows
        sheetColumns = image.getWidth() / tileWidth;
        sheetRows = image.getHeight() / tileHeight;

        // set the tile
        this.columns = columns;
        this.rows = rows;

        // initialize tiles array
        if (tiles == null) {
              tiles = new byte[rows*this.columns];
        }

        this.tiles = tiles;

        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        this.pixelHeight = tileHeight * rows;
        this.pixelWidth = tileWidth * columns;
     }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setTile(int column, int row, int newTile) {
        // Row-major index. Values above 127 are stored negative, but drawAt reads them back with a
        // 0xff mask.
        tiles[row*this.columns + column] = (byte) newTile;
    }

    public int getColumns() {
        return columns;
    }

    public int getPixelWidth() {    
        return tileWidth * columns;
    }

    public int getPixelHeight() {
        return tileHeight * rows;
    }

    public void draw(Graphics g) {
        this.drawAt(g, 0, 0);
    }

    public void drawAt(Graphics g, int x, int y) {
        try {
            int width = clipWidth;
            int height = clipHeight;
            int xPos = x + offsetX;
            int yPos = y + offsetY;
            // The first column and row come from the negated offset. For example, with offsetX -40
            // and tileWidth 16, column = 2 and xOffset = -8, so the partly visible column starts 8
            // pixels off screen.
            int column = -xPos / tileWidth;
            int firstColumn = column;
            int row = -yPos / tileHeight;
            int xOffset = xPos % tileWidth;
            int yOffset = yPos % tileHeight;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Stops past the camera height or the last row; rows above the grid are skipped.
            while(yOffset < height && row < rows) {
                if(row >= 0) {
                    column = firstColumn;
                    for(xOffset = xPos % tileWidth; xOffset < width && column < columns; xOffset += tileWidth) {
                        if(column >= 0) {
                            // The mask gives 0 to 255 and the decrement makes 0 mean empty, so
                            // empty cells are skipped without drawing.
                            int tile = 0xff & tiles[row * columns + column];
                            tile--;

                            if (tile == -1) {
                                column++;
                                continue;
                            }
                                    
                            // Resets to the caller's clip, then narrows it to this one cell so
                            // only that sheet tile shows.
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            g.clipRect(xOffset, yOffset, tileWidth, tileHeight);

                            g.drawImage(image, xOffset - tile % sheetColumns * tileWidth, yOffset - tile / sheetColumns * tileHeight, Graphics.TOP | Graphics.LEFT);
                        }

                        column++;
                    }
                }

                row++;
                xOffset = 0;
                yOffset += tileHeight;
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch(Exception exception) { }
    }
}
