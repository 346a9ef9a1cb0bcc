import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles drawn from one tile set image, each cell with its own
 * flip transform; the visible part is a view window in map pixels.
 */
final class TileLayer
{
    int columns, rows;
    int tileWidth, tileHeight;
    ImageHolder tiles;
    /** Tile per cell, 1-based; 0 draws nothing. */
    int[] cells;
    /** Attributes per cell: bits 0-1 the drawRegion transform, bit 3 the alternate image. */
    byte[] attrs;
    int viewX, viewY, viewWidth, viewHeight;

    TileLayer(int columns, int rows, ImageHolder tiles, int tileWidth, int tileHeight)
    {
        this.columns = columns;
        this.rows = rows;
        this.tiles = tiles;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        cells = new int[columns * rows];
        attrs = new byte[columns * rows];
    }

    /** Draws the view window with its top-left corner at (x, y). */
    void paint(Graphics g, int x, int y)
    {
        // The caller's clip is saved and set back at the end, because clipRect only narrows it;
        // without this, drawing after this layer would stay inside the view window.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, viewWidth, viewHeight);
        // Tiles per row of the tile set: tile t is cut from column t % perRow and row t / perRow.
        // A 64 px wide set of 16 px tiles gives 4, so tile 5 is cut at (16, 16).
        int perRow = tiles.images[0].getWidth() / tileWidth;
        // Only cells that overlap the view are visited, clamped to the grid. With viewX 20,
        // viewWidth 40 and 16 px tiles, these are columns 1 to 3.
        int firstCol = Math.max(0, viewX / tileWidth);
        int lastCol = Math.min(columns - 1, (viewX + viewWidth - 1) / tileWidth);
        int firstRow = Math.max(0, viewY / tileHeight);
        int lastRow = Math.min(rows - 1, (viewY + viewHeight - 1) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++)
        {
            for (int col = firstCol; col <= lastCol; col++)
            {
                int cell = row * columns + col;
                int tile = cells[cell] - 1;
                if (tile < 0)
                    continue;
                // Bit 3 uses the alternate image only when it is loaded; otherwise image 0 is
                // used.
                Image image = (attrs[cell] & 8) != 0 && tiles.images[1] != null ? tiles.images[1] : tiles.images[0];
                g.drawRegion(image, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight,
                        attrs[cell] & 3, x + col * tileWidth - viewX, y + row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
