package unnamed;

/**
 * The round clock: a countdown of a number of milliseconds. It is made stopped; resume() runs it and
 * pause() freezes it where it stands. getRemaining() reads the time left, which stops at exactly 0.
 */
public final class ElapsedClock {

    /** Milliseconds left when the clock last stopped. */
    private long remaining;
    /** System time at which the clock last started running. */
    private long startedAt;
    private boolean running;

    /** A stopped clock of ms milliseconds. */
    public static ElapsedClock create(long ms) {
        ElapsedClock clock = new ElapsedClock();
        clock.remaining = ms > 0L ? ms : 0L;
        return clock;
    }

    /** Freezes the clock; the time left is kept. */
    public void pause() {
        if (running) {
            remaining = getRemaining();
            running = false;
        }
    }

    /** Runs the clock from the time left. */
    public void resume() {
        if (!running) {
            startedAt = System.currentTimeMillis();
            running = true;
        }
    }

    /** Remaining milliseconds, stopping at exactly 0. */
    public long getRemaining() {
        if (!running) {
            return remaining;
        }
        long left = remaining - (System.currentTimeMillis() - startedAt);
        return left > 0L ? left : 0L;
    }
}
