/*
 * Holds the city map as a flat tile array and serves two uses from it: isSolid, for the collision
 * and shot tests, and drawTiles, for the screen. loadMap must run before isSolid or draw, since
 * columns, rows and tiles come only from it. loadLegs fills legs for the current step. draw()
 * keeps the last view in cGame.frameImage and uses drawnLeft, drawnTop and redrawAll as state
 * shared between frames, so that it redraws only what scrolled in.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The city of the chase. The map is a grid of square tiles read from /res/level_city.bin, and the
 * legs of a mission step come from /res/mission<N>_<step>.bin. Both files are big-endian ints as
 * cGame.readInt reads them. The map: columns, rows, then one tile value per cell row by row. A
 * step file: the number of legs, then per leg the player start (x, y), the number of type-1
 * runners and their starts, the number of type-2 runners and their starts, the number of fly-over
 * waypoints and the waypoints, and the target (x, y). All positions are world px.
 */
public class cWorld
{
    /**
     * One leg of a step: the player start, the starts of the type-1 runners (rammers) and of the
     * type-2 runners (gunmen), the fly-over waypoints and the target.
     */
    static class Leg
    {
        Point2D start;
        Point2D[] rammers;
        Point2D[] gunmen;
        Point2D[] waypoints;
        Point2D target;
    }

    /**
     * Tile colours by tile value: 0 road, 1 building.
     */
    static final int[] TILE_COLOURS = { 0x505050, 0x8a6a4a };
    int tileSize;
    /**
     * Tiles of this value or more are buildings that runners cannot drive through.
     */
    int firstSolidTile;
    int columns;
    int rows;
    int[] tiles;
    /**
     * Camera-centre limits.
     */
    int cameraMinX;
    int cameraMinY;
    int cameraMaxX;
    int cameraMaxY;
    /**
     * 1 makes the next draw() repaint the whole view instead of shifting the last one.
     */
    int redrawAll = 1;
    Leg[] legs;
    /**
     * World position of the top left corner of the view last drawn into cGame.frameImage.
     */
    int drawnLeft;
    int drawnTop;

    cWorld(int tileSize, int firstSolidTile) {
        this.tileSize = tileSize;
        this.firstSolidTile = firstSolidTile;
    }

    // Loads the map and sets the camera limits, so the view never shows past its edges
    void loadMap(String path) throws Exception {
        // The path starts with '/', so Class.getResourceAsStream takes it from the root of the
        // classpath, whatever class it is called on.
        InputStream stream = path.getClass().getResourceAsStream(path);
        columns = cGame.readInt(stream);
        rows = cGame.readInt(stream);
        tiles = new int[columns * rows];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = cGame.readInt(stream);
        }
        stream.close();
        // The camera limits are half the 240x320 view in from each edge. For example, a map of 104
        // columns of 10 px tiles gives cameraMaxX = 1040 − 120 = 920.
        cameraMinX = 120;
        cameraMinY = 160;
        cameraMaxX = columns * tileSize - 120;
        cameraMaxY = rows * tileSize - 160;
    }

    // Loads the legs of a mission step
    void loadLegs(String path) throws Exception {
        InputStream stream = path.getClass().getResourceAsStream(path);
        // The reads below must follow the file's layout exactly, since the stream has no markers.
        legs = new Leg[cGame.readInt(stream)];
        for (int i = 0; i < legs.length; i++) {
            Leg leg = new Leg();
            leg.start = readPoint(stream);
            leg.rammers = readPoints(stream);
            leg.gunmen = readPoints(stream);
            leg.waypoints = readPoints(stream);
            leg.target = readPoint(stream);
            legs[i] = leg;
        }
        stream.close();
    }

    static Point2D readPoint(InputStream stream) throws Exception {
        // x is read before y, as the file stores them.
        int x = cGame.readInt(stream);
        return new Point2D(x, cGame.readInt(stream));
    }

    static Point2D[] readPoints(InputStream stream) throws Exception {
        Point2D[] points = new Point2D[cGame.readInt(stream)];
        for (int i = 0; i < points.length; i++) {
            points[i] = readPoint(stream);
        }
        return points;
    }

    /**
     * True on a building or outside the map.
     */
    boolean isSolid(int x, int y) {
        // Treating outside the map as solid stops cars and shots at the map's edge and keeps the
        // tiles index in range.
        if (x < 0 || y < 0 || x >= columns * tileSize || y >= rows * tileSize) {
            return true;
        }
        // Example with tileSize 10: (25, 43) is row 4, column 2, so index 4·columns + 2.
        return tiles[y / tileSize * columns + x / tileSize] >= firstSolidTile;
    }

    /**
     * Draws the 240x320 view centred on cGame.camera into cGame.frameImage. When the camera has
     * moved less than a screen, the last view is shifted through cGame.backImage and only the
     * strips that came into view are drawn.
     */
    void draw() {
        Graphics graphics = cGame.gameGraphics;
        int left = cGame.camera.x - 120;
        int top = cGame.camera.y - 160;
        int dx = drawnLeft - left;
        int dy = drawnTop - top;
        // A full redraw is needed when it is asked for or when the camera moved a full screen or
        // more, since none of the old view would remain.
        if (redrawAll == 1 || Math.abs(dx) >= 240 || Math.abs(dy) >= 320) {
            drawTiles(graphics, left, top, 0, 0, 240, 320);
        } else if (dx != 0 || dy != 0) {
            // MIDP does not let an image be drawn onto itself, so the frame is first copied to
            // backImage.
            cGame.backGraphics.drawImage(cGame.frameImage, 0, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            // Example: the camera moved 10 px right, so dx = −10. The old view shifts 10 px left
            // and only the strip from x 230 to 240 is drawn new.
            graphics.drawImage(cGame.backImage, dx, dy, 0);
            if (dx > 0) {
                drawTiles(graphics, left, top, 0, 0, dx, 320);
            } else if (dx < 0) {
                drawTiles(graphics, left, top, 240 + dx, 0, -dx, 320);
            }
            // On a diagonal move both strips are drawn, and the corner they share is drawn twice.
            if (dy > 0) {
                drawTiles(graphics, left, top, 0, 0, 240, dy);
            } else if (dy < 0) {
                drawTiles(graphics, left, top, 0, 320 + dy, 240, -dy);
            }
        }
        // Storing the drawn origin lets the next call measure the shift from it.
        redrawAll = 0;
        drawnLeft = left;
        drawnTop = top;
    }

    // Fills the screen rectangle (x, y, width, height) with the tiles under it
    void drawTiles(Graphics graphics, int left, int top, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        // Example: top 100, y 0, height 320 and tileSize 10 cover rows 10 to 41.
        for (int row = (top + y) / tileSize; row <= (top + y + height - 1) / tileSize; row++) {
            for (int column = (left + x) / tileSize; column <= (left + x + width - 1) / tileSize; column++) {
                // Cells outside the map take tile value firstSolidTile, matching isSolid.
                int tile = firstSolidTile;
                if (row >= 0 && column >= 0 && row < rows && column < columns) {
                    tile = tiles[row * columns + column];
                }
                graphics.setColor(TILE_COLOURS[tile]);
                graphics.fillRect(column * tileSize - left, row * tileSize - top, tileSize, tileSize);
            }
        }
        // Resets the clip so that later drawing is not confined to the strip.
        graphics.setClip(0, 0, 240, 320);
    }

    // Frees the map and the legs
    void free() {
        tiles = null;
        legs = null;
    }
}
