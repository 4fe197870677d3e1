/*
 * Moves one car of the chase a frame at a time. update either reads the player's key or steers a
 * gang car towards cGame.playerRunner; move then checks the new spot with fits against cGame.level
 * and either takes it or stops the car. Shots and rams do their damage through cGame.hitAnyRunner,
 * so the resistance and speed of a runner are also changed from outside it. Headings change only
 * by 10 or to a multiple of 90, so they stay multiples of 10, and draw uses heading / 10 as the
 * frame. A wrecked runner only counts its wreckFrames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A car of the city chase: the player (type 0) or one of the gang's. Type 1 rams the player, type
 * 2 shoots at it. Headings are degrees in 10° steps: 0 right, 90 down, 180 left, 270 up.
 */
public class cRunner
{
    /**
     * Frames between two shots of the player and of a type-2 runner, and between two rams.
     */
    static final int PLAYER_RELOAD = 4;
    static final int GUNMAN_RELOAD = 15;
    static final int RAM_RELOAD = 25;
    /**
     * How far a shot reaches, in px.
     */
    static final int SHOT_RANGE = 120;
    int index;
    /**
     * Resistance: shots and rams lower it, and at 0 or below the runner is wrecked.
     */
    int resistance;
    /**
     * Frames since the runner was wrecked, counted up to 1000.
     */
    int wreckFrames;
    Point2D position;
    int heading;
    short speed;
    int topSpeed;
    int rounds;
    byte type;
    /**
     * Frames until the next shot or ram may be made.
     */
    int reload;
    /**
     * Frames that a type-1 or type-2 runner keeps to the street it turned into.
     */
    int detour;
    /**
     * Where the last shot ended, shown for shotFrames frames.
     */
    Point2D shotPoint;
    int shotFrames;

    cRunner(int index, byte type, Point2D start, int heading, byte resistance, byte topSpeed) {
        this.index = index;
        this.type = type;
        position = new Point2D(start);
        this.heading = heading;
        this.resistance = resistance;
        this.topSpeed = topSpeed;
        // The player carries 30 rounds, the type-2 runners 20 each and type 1 none.
        rounds = type == 0 ? 30 : type == 2 ? 20 : 0;
    }

    /**
     * One frame. The player gets the held key (game actions 1 up, 6 down, 2 left, 5 right, 8
     * fire), the others -10000 and drive after the player by themselves.
     */
    void update(int key) {
        // This counts down before the wreck check, so a shot fired just before the car is wrecked
        // still fades out.
        if (shotFrames > 0) {
            shotFrames--;
        }
        // A wreck neither steers nor moves. The cap keeps wreckFrames from growing past 1000.
        if (resistance <= 0) {
            speed = 0;
            if (wreckFrames < 1000) {
                wreckFrames++;
            }
            return;
        }
        if (reload > 0) {
            reload--;
        }
        // The player handles one key a frame, so it cannot turn and speed up in the same frame.
        // Holding up raises speed by 1 each frame until it reaches topSpeed.
        if (type == 0) {
            switch (key) {
                case 1:
                    if (speed < topSpeed) {
                        speed++;
                    }
                    break;
                case 6:
                    if (speed > 0) {
                        speed--;
                    }
                    break;
                case 2:
                    turn(-10);
                    break;
                case 5:
                    turn(10);
                    break;
                case 8:
                    // reload is set to 4 here and lowered at the start of each later frame, so
                    // holding fire shoots on every fourth frame until the rounds run out.
                    if (rounds > 0 && reload == 0) {
                        shoot(PLAYER_RELOAD);
                    }
                    break;
                default:
                    break;
            }
            // The car also moves on frames with no drive key, rolling on at its speed. The camera
            // then follows the new position.
            move();
            cGame.moveCamera(position.x, position.y);
            return;
        }
        cRunner player = cGame.playerRunner;
        // While detour is above 0, steering is skipped, so a car that has just turned into a
        // street drives down it for 8 frames.
        if (detour > 0) {
            detour--;
        } else {
            steerTowards(player.position);
        }
        if (speed < topSpeed) {
            speed++;
        }
        // When blocked, the detour is dropped and a new street is chosen in the same frame.
        if (!move()) {
            detour = 0;
            steerTowards(player.position);
        }
        int distance = position.distanceTo(player.position.x, player.position.y);
        // The ram counts only when hitAnyRunner reports a hit. The car then stops and waits
        // RAM_RELOAD frames before it may ram again.
        if (type == 1 && distance < 20 && reload == 0) {
            if (cGame.hitAnyRunner(index, position, 20, -3, -1)) {
                speed = 0;
                reload = RAM_RELOAD;
            }
        }
        // A gunman fires along its own heading, not at the player, so the shot can miss even
        // within range.
        if (type == 2 && distance < SHOT_RANGE && rounds > 0 && reload == 0) {
            shoot(GUNMAN_RELOAD);
        }
    }

    void turn(int degrees) {
        // Adding 360 keeps a left turn from 0 non-negative: (0 − 10 + 360) % 360 = 350.
        heading = (heading + degrees + 360) % 360;
    }

    /**
     * Heads for target: turns 10° towards the one of the 36 headings that points most nearly at it
     * while the street ahead that way is free. Otherwise it takes the free street, left, right,
     * ahead or back, that leads most nearly towards the target, as a car turns at a crossing, and
     * keeps to it for a few frames.
     */
    void steerTowards(Point2D target) {
        int dx = target.x - position.x;
        int dy = target.y - position.y;
        int best = heading;
        // Starting at Integer.MIN_VALUE means the first angle is always taken. The strict > keeps
        // the lower angle when two angles tie.
        int bestDot = Integer.MIN_VALUE;
        for (int angle = 0; angle < 360; angle += 10) {
            int dot = towards(angle, dx, dy);
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        if (isFree(best)) {
            // Turns the shorter way. From heading 350 to best 20: (20 − 350 + 360) % 360 = 30,
            // which is at most 180, so it turns +10. From 20 to 350 the result is 330, so it turns
            // −10.
            int difference = (best - heading + 360) % 360;
            if (difference != 0) {
                turn(difference <= 180 ? 10 : -10);
            }
            return;
        }
        int street = -1;
        int streetDot = Integer.MIN_VALUE;
        // Only the four axis headings are tried. When none is free, street stays −1 and the
        // heading is left unchanged.
        for (int angle = 0; angle < 360; angle += 90) {
            if (isFree(angle) && towards(angle, dx, dy) > streetDot) {
                streetDot = towards(angle, dx, dy);
                street = angle;
            }
        }
        // No detour is set when the best street is the current heading, so normal steering resumes
        // next frame.
        if (street != -1 && street != heading) {
            heading = street;
            detour = 8;
        }
    }

    // How far (dx, dy) reaches along the heading angle
    static int towards(int angle, int dx, int dy) {
        // This is the dot product of the heading's direction from the tables with (dx, dy). It is
        // largest for the heading that points most nearly at the target.
        return cGame.getCos(angle).scale(dx) + cGame.getSin(angle).scale(dy);
    }

    // True when the car could stand 20 px ahead along the heading angle
    boolean isFree(int angle) {
        // For heading 0 this tests the spot 20 px to the right of the car.
        return fits(position.x + cGame.getCos(angle).scale(20), position.y + cGame.getSin(angle).scale(20));
    }

    // True when no corner of the car, 6 px around (x, y), is on a building
    static boolean fits(int x, int y) {
        cWorld level = cGame.level;
        // Tests the four corners of a 12x12 box around (x, y).
        return !level.isSolid(x - 6, y - 6) && !level.isSolid(x + 6, y - 6) && !level.isSolid(x - 6, y + 6)
                && !level.isSolid(x + 6, y + 6);
    }

    /**
     * Moves speed px along the heading unless that would put the car on a building; then it stops.
     * Returns false when it was stopped.
     */
    boolean move() {
        int x = position.x + cGame.getCos(heading).scale(speed);
        int y = position.y + cGame.getSin(heading).scale(speed);
        // There is no partial step: a car that would reach a building stops where it is instead of
        // sliding up to the wall.
        if (!fits(x, y)) {
            speed = 0;
            return false;
        }
        position.set(x, y);
        return true;
    }

    /**
     * Fires along the heading: the shot flies in 10 px steps until it hits a runner other than
     * this one, a building or its range. A hit slows the runner by 2 and costs it 1 resistance.
     */
    void shoot(int reloadFrames) {
        // The round and the reload are spent before tracing. The trace checks 12 points, at 10, 20
        // … 120 px.
        rounds--;
        reload = reloadFrames;
        shotPoint = new Point2D(position);
        for (int step = 10; step <= SHOT_RANGE; step += 10) {
            shotPoint.set(position.x + cGame.getCos(heading).scale(step), position.y + cGame.getSin(heading).scale(step));
            // shotPoint stays where the trace ended: on the building or runner it met, or at 120
            // px when it met nothing.
            if (cGame.level.isSolid(shotPoint.x, shotPoint.y) || cGame.hitAnyRunner(index, shotPoint, 12, -2, -1)) {
                break;
            }
        }
        // shotFrames set to 3 is drawn in the same frame as frame 1; after the next two updates it
        // is drawn as frames 0 and 1, so the flash blinks.
        shotFrames = 3;
        cGame.playSoundEffect(9, 1);
    }

    /**
     * Draws the car (sheet 5 the player, 6 and 8 the others, 7 and 9 their wrecks; one 20x20 frame
     * per heading) and, from sheet 10, fire on a wreck and the end of a fresh shot.
     */
    void draw(Graphics graphics) {
        Point2D screen = cGame.toScreen(position);
        int sheet = type == 0 ? 5 : type == 1 ? 6 : 8;
        // The player keeps sheet 5 when wrecked; only gang cars switch to their wreck sheet.
        if (resistance <= 0 && type != 0) {
            sheet++;
        }
        cGame.drawSprite(graphics, sheet, screen.x, screen.y, heading / 10);
        if (resistance <= 0) {
            // On a wreck, the fire uses frame 4 plus cGame.frameToggle.
            cGame.drawSprite(graphics, 10, screen.x - 8, screen.y - 8, 4 + cGame.frameToggle);
        }
        if (shotFrames > 0) {
            Point2D shot = cGame.toScreen(shotPoint);
            cGame.drawSprite(graphics, 10, shot.x - 8, shot.y - 8, shotFrames & 1);
        }
    }

    // Frees what the runner holds
    void free() {
        position = null;
        shotPoint = null;
    }
}
