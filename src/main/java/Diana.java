/*
 * Runs one target of the shooting round as a timed state machine: update(long) adds to elapsed and
 * moves the state on from waiting, through sliding out, standing and sliding back, or from hit, to
 * done. A target still standing when its duration runs out calls cGame.hitPlayer. setUp must run
 * before the first update, because min, max and the times come only from it. position() and
 * contains(Point2D) both work out the slide offset from state and elapsed, so hits match exactly
 * what draw shows. Every state change goes through setState, which restarts elapsed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A target of the shooting round. It waits its delay, comes out from cover in its direction, stays
 * out for its duration and fires at the player unless it was hit, then goes back. Times are in ms
 * as cGame.frameDeltaMs counts them. The state: 0 waiting, 1 coming out, 2 out, 3 going back,
 * 4 hit, 5 done; 1 to 3 can be hit.
 */
public class Diana
{
    /**
     * Time to come out from cover or go back behind it, and how long a hit target stays in view.
     */
    static final int SLIDE_MS = 400;
    static final int HIT_MS = 600;
    byte state;
    int sheet;
    int width;
    int height;
    int direction;
    /**
     * Where the target stands when fully out, and the far corner of that box; it is drawn clipped
     * to the box, so that it appears from behind cover.
     */
    Point2D min;
    Point2D max;
    int duration;
    long delay;
    long elapsed;

    // index is the target's slot in cGame.dianas; setUp() sets the target up
    Diana(int index) {}

    /**
     * Sets the target up: sheet 18 or 19, a frame of width x height, coming out in direction as
     * Point2D.move takes it, standing at position, out for duration ms after delay ms.
     */
    void setUp(int sheet, int width, int height, int direction, Point2D position, int duration, long delay) {
        this.sheet = sheet;
        this.width = width;
        this.height = height;
        this.direction = direction;
        min = new Point2D(position);
        // max is exclusive: contains() accepts x only up to max.x − 1, so the box is exactly width
        // by height.
        max = new Point2D(position.x + width, position.y + height);
        this.duration = duration;
        this.delay = delay;
        // elapsed and state are reset here, so calling setUp again restarts the target from
        // waiting.
        elapsed = 0;
        state = 0;
    }

    void setState(byte state) {
        this.state = state;
        // Restarting elapsed makes each state's time limit count from the moment that state began.
        elapsed = 0;
    }

    // Where the frame is drawn now: back from min against its direction by the part still in cover
    Point2D position() {
        // Up and down slides run along the height, left and right slides along the width.
        int size = direction == 1 || direction == 2 ? height : width;
        // update(long) ends states 1 and 3 once elapsed reaches SLIDE_MS, so hidden stays in 0..size.
        long hidden = 0;
        if (state == 1) {
            // Example: width 40, 100 ms into state 1 gives hidden = 40 − 40·100/400 = 30, so 10 px
            // show. The product is formed before the division so that it does not truncate to 0.
            hidden = size - size * elapsed / SLIDE_MS;
        } else if (state == 3) {
            hidden = size * elapsed / SLIDE_MS;
        }
        Point2D position = new Point2D(min);
        // Moving by −hidden shifts the frame against its direction. Direction 1 (up), for example,
        // lowers the frame by hidden px, under the clip box.
        position.move(direction, (int) -hidden);
        return position;
    }

    /**
     * True when point lies on the part of the target that is out of cover.
     */
    boolean contains(Point2D point) {
        Point2D position = position();
        // Intersects the frame's box with the min..max box, so the part still in cover does not
        // count. When the target is fully hidden the range is empty and nothing matches.
        return point.x >= Math.max(position.x, min.x) && point.x < Math.min(position.x + width, max.x)
                && point.y >= Math.max(position.y, min.y) && point.y < Math.min(position.y + height, max.y);
    }

    // Frame 0 standing, 1 firing, 2 hit
    void draw(Graphics graphics) {
        // Nothing is shown before the target comes out or after it is done.
        if (state == 0 || state == 5) {
            return;
        }
        cGame.drawClippedSprite(graphics, sheet, position(), min, max, state == 4 ? 2 : state == 3 ? 1 : 0);
    }

    /**
     * Advances the target by ms. Returns 1 while it is in play and 0 once it is done.
     */
    int update(long ms) {
        elapsed += ms;
        switch (state) {
            case 0:
                // The delay counts from setUp, because elapsed is reset there.
                if (elapsed >= delay) {
                    setState((byte) 1);
                }
                break;
            case 1:
                if (elapsed >= SLIDE_MS) {
                    setState((byte) 2);
                }
                break;
            case 2:
                if (elapsed >= duration) {
                    // Not hit in time: it fires at the player from its middle, then takes cover.
                    cGame.hitPlayer(min.x + width / 2, min.y + height / 2);
                    setState((byte) 3);
                }
                break;
            case 3:
                if (elapsed >= SLIDE_MS) {
                    setState((byte) 5);
                }
                break;
            case 4:
                // A hit target stays in view for HIT_MS, drawn with frame 2, and then ends without
                // firing.
                if (elapsed >= HIT_MS) {
                    setState((byte) 5);
                }
                break;
            default:
                break;
        }
        // State 0 also returns 1, so a target still waiting counts as in play.
        return state == 5 ? 0 : 1;
    }
}
