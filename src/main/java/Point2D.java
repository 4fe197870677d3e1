/**
 * A point or vector in pixels: a is x and b is y, with y growing downwards as on the screen.
 */
public class Point2D
{
    int a;
    int b;

    Point2D() {}

    Point2D(int x, int y) {
        b(x, y);
    }

    Point2D(Point2D point) {
        a(point);
    }

    // Copies the coordinates of point
    void a(Point2D point) {
        a = point.a;
        b = point.b;
    }

    void b(int x, int y) {
        a = x;
        b = y;
    }

    /**
     * Moves step px in direction: 1 up, 2 down, 3 right, 4 left. Any other value stays put.
     */
    void c(int direction, int step) {
        switch (direction) {
            case 1:
                b -= step;
                break;
            case 2:
                b += step;
                break;
            case 3:
                a += step;
                break;
            case 4:
                a -= step;
                break;
            default:
                break;
        }
    }

    // Distance in whole px to (x, y), rounded down
    int a(int x, int y) {
        int dx = x - a;
        int dy = y - b;
        int square = dx * dx + dy * dy;
        // Integer square root by Newton's method, as CLDC 1.0 has no floating point.
        int root = square;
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
    static int a(Point2D from, Point2D to) {
        int dx = to.a - from.a;
        int dy = to.b - from.b;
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
