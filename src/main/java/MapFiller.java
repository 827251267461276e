/**
 * Fills a rectangular region of the tile map with a single tile type.
 */
class MapFiller
{
  public static int count = 0;

  public int number;
  public int startCol;
  public int startRow;
  public int endCol;
  public int endRow;
  public int tileType;
  public int switchCol;
  public int switchRow;
  public GameCanvas map;
  boolean filled = false;

  /**
   * The region bounds and tileType are assigned on the fields directly before fill is called.
   */
  public MapFiller(GameCanvas map, int number, int switchCol, int switchRow)
  {
    this.number = number;
    this.switchCol = switchCol;
    this.switchRow = switchRow;
    this.map = map;
  }

  public void fill() {
    if(filled) return;
    // Both bounds are inclusive. tileType - 2 is written to the drawn layer and to the collision
    // map so they agree; tileType 5, for example, stores 3.
    for(int row = startRow; row < endRow + 1; row++)
    {
      for(int col = startCol; col < endCol + 1; col++) {
        map.tileLayer.setTile(col, row, tileType - 2);
        map.redrawMap = true;
        map.tileMap[col + (row * map.mapStride)] = (byte) (tileType - 2);
      }
    }
  }
}
