/**
 * A point or vector in pixels, with y growing downwards as on the screen.
 */
public class Point2D
{
    int x;
    int y;

    /**
     * Starts at (0, 0), the int defaults.
     */
    Point2D() {}

    Point2D(int x, int y) {
        set(x, y);
    }

    Point2D(Point2D point) {
        set(point);
    }

    // Copies the coordinates of point
    void set(Point2D point) {
        x = point.x;
        y = point.y;
    }

    void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Moves step px in direction: 1 up, 2 down, 3 right, 4 left. Any other value stays put.
     */
    void move(int direction, int step) {
        switch (direction) {
            case 1:
                y -= step;
                break;
            case 2:
                y += step;
                break;
            case 3:
                x += step;
                break;
            case 4:
                x -= step;
                break;
            default:
                break;
        }
    }

    // Distance in whole px to (x, y), rounded down
    int distanceTo(int x, int y) {
        int dx = x - this.x;
        int dy = y - this.y;
        int square = dx * dx + dy * dy;
        // Integer square root by Newton's method, as CLDC 1.0 has no floating point.
        int root = square;
        // Example: square 10 gives root 10, next 5, then (5 + 10/5) >> 1 = 3, then (3 + 3) >> 1 =
        // 3. That is not below 3, so 3 is returned. Square 0 returns 0 at once.
        int next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + square / root) >> 1;
        }
        return root;
    }

    /**
     * 0 while to lies on the 240x320 screen centred on from. Otherwise the edge that to lies
     * beyond, taken on the axis where it is further out relative to the screen size: 1 top, 2
     * bottom, 3 left, 4 right.
     */
    static int offScreenEdge(Point2D from, Point2D to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        // 120 and 160 are half of 240 and 320, so a point exactly on the screen's edge still
        // counts as on screen.
        if (Math.abs(dx) <= 120 && Math.abs(dy) <= 160) {
            return 0;
        }
        // |dy| / 160 against |dx| / 120, cross-multiplied to stay in integers.
        if (Math.abs(dy) * 120 > Math.abs(dx) * 160) {
            return dy < 0 ? 1 : 2;
        }
        return dx < 0 ? 3 : 4;
    }
}
