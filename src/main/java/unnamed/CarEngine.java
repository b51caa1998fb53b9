package unnamed;

/**
 * A fighter's animation and state machine (Car.engine). Each status plays one move of carTimes: its
 * steps (frame, hit level, length), then it loops, holds its last step, or goes on to the status
 * that follows. spinCount is the step now shown and spinLimit the last one; while down (8200)
 * they are the referee's count, 0 to 10.
 */
public final class CarEngine {

    /** Table _A block 0: the frames {cell, x, y, w, h}. */
    public static int[][] carTable;
    /** Table _A block 1: the moves {status, kind, lane, next, then frame, hit, ticks per step}. */
    public static int[][] carTimes;
    /** Table _A block 2: per move, the pixels per frame each step carries the fighter forward. */
    public static int[][] carSpeeds;

    /**
     * The move playing: 30000 stance, 10000 / 11000 walking forward / back, 31000 guard, 40000 jab,
     * 42000 hook, 41000 charging, 43000 power punch, 20000 / 21000 hit, 8200 down, 50000 victory,
     * 8101 defeat.
     */
    public int status;
    public int spinCount;
    public int spinLimit;
    public int[] frameIds = new int[1];
    /** Hit level per step (0 power punch, 1 hook, 2 jab), -1 where the step throws nothing. */
    public int[] hitIds = new int[1];
    /** The punch of this move has met the other fighter (landed or blocked): it hits no more. */
    public boolean dead;
    /** Holds the step now shown: animate() no longer advances. */
    public boolean finished;
    public Track track;
    /** The move's kind: 1x on his feet, 2x reeling, 31 down, 4x punching, 50 / 81 victory / defeat. */
    public int kind;
    /** Row of the move in carTimes. */
    int move;
    /** Time into the step, in track.step units. */
    int time;
    private int[] ticks = new int[1];
    /** Length of punch steps in percent (the speed stat makes them shorter). */
    private int pace;
    /** His colour; -1 until his sheet is first loaded. */
    private short color = -1;
    private Car car;

    CarEngine(Car car, Track track, int pace) {
        this.car = car;
        this.track = track;
        this.pace = pace;
    }

    /** The row of carTimes (and carSpeeds) that the status plays. */
    static int moveIndex(int status) {
        int move = 0;
        for (int m = 0; m < carTimes.length; m++) {
            if (carTimes[m][0] == status) {
                move = m;
            }
        }
        return move;
    }

    /** Starts the move of the status at step arg; the status already playing goes on untouched. */
    public void setStatus(int status, int arg) {
        if (status == this.status) {
            return;
        }
        this.move = moveIndex(status);
        int[] row = carTimes[move];
        int steps = (row.length - 4) / 3;
        this.status = status;
        this.kind = row[1];
        this.spinLimit = steps - 1;
        this.frameIds = new int[steps];
        this.hitIds = new int[steps];
        this.ticks = new int[steps];
        for (int s = 0; s < steps; s++) {
            frameIds[s] = row[4 + s * 3];
            hitIds[s] = row[5 + s * 3];
            ticks[s] = row[6 + s * 3];
            if (kind / 10 == 4) {
                ticks[s] = Math.max(1, ticks[s] * pace / 100);
            }
        }
        this.spinCount = Math.min(arg, spinLimit);
        this.time = 0;
        this.dead = false;
    }

    /** One frame of the move: the next step when this one has run its ticks. */
    void animate() {
        if (finished) {
            return;
        }
        time += track.step;
        if (time < ticks[spinCount] * 20) {
            return;
        }
        time = 0;
        if (spinCount < spinLimit) {
            spinCount++;
        } else if (loops()) {
            spinCount = 0;
        } else if (carTimes[move][3] > 0) {
            setStatus(carTimes[move][3], 0);
        }
    }

    /** The move repeats until the fighter does something else (stance, walk, guard, charging). */
    boolean loops() {
        return carTimes[move][3] == 0;
    }

    /** Pixels per frame the step carries the fighter forward. */
    int speed() {
        return carSpeeds[move][spinCount];
    }

    /**
     * A held end pose (victory, defeat), never the count: once at its last step (RaceScreen tests
     * that) nothing holds the bell.
     */
    public boolean isReady() {
        return carTimes[move][3] == -1 && kind != 31;
    }

    /** A move that must play out first (a punch, a hit, the count): the bell waits for it. */
    public boolean hasStopped() {
        return carTimes[move][3] > 0 || kind == 31;
    }

    /** The frame of the next step (the first again for a move that loops). */
    public int getNextSlot() {
        return frameIds[spinCount < spinLimit ? spinCount + 1 : (loops() ? 0 : spinLimit)];
    }

    /** The frame of the step before (the last for a move that loops). */
    public int getPrevSlot() {
        return frameIds[spinCount > 0 ? spinCount - 1 : (loops() ? spinLimit : 0)];
    }

    /** Height of the move: 0 head, 1 body, 2 the floor. */
    public int getLane() {
        return carTimes[move][2];
    }

    /** The step of the move; 0 when it has just begun. */
    public int getPhase() {
        return spinCount;
    }

    /** Hit level of the punch now thrown (0 power punch, 1 hook, 2 jab), -1 if none can hit. */
    public byte getHitLevel(short color) {
        return (byte) (dead ? -1 : hitIds[spinCount]);
    }

    /** How far his guard has dropped with his stamina: 0 fresh .. 3 about to go down. */
    public byte getGuardLevel(short color) {
        return (byte) (3 - car.stamina * 4 / (car.maxStamina + 1));
    }

    /** The fighter's colour (0xRGB): his sheet is loaded again in it when it changes. */
    public void setColor(short color) {
        if (color != this.color) {
            this.color = color;
            track.recolor(color);
        }
    }

    /** Stance, walking or guarding: both feet planted. */
    public boolean isGrounded() {
        return kind / 10 == 1;
    }

    /** Reeling from a punch. */
    public boolean isFalling() {
        return kind / 10 == 2;
    }

    /** The step carries him across the floor. */
    public boolean isAirborne() {
        return speed() != 0;
    }

    public boolean isHidden() {
        return finished;
    }
}
