package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The match (RaceScreen on GameLayer, Camera, ElapsedClock and the fighters): one career match
 * played by keys from the start of the game, then the rules it rests on, on a RaceScreen built on
 * the real canvas the way ResourceUtil builds it and driven frame by frame.
 */
public class MatchTest {

    private GameHarness game;

    @After
    public void stopGame() {
        if (game != null) {
            game.stop();
        }
    }

    private static int state(Object screen) {
        return ((Number) GameHarness.field(screen, "state")).intValue();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** From the start: the main menu, a new career, the next opponent, the fight, the results, back. */
    @Test
    public void aCareerMatchIsPlayedByKeysToItsResultAndTheLadder() throws Exception {
        game = GameHarness.start();
        game.waitForScreen("l", 10000);
        game.tap(GameHarness.FIRE);
        game.waitForScreen("c", 3000);
        game.tap(GameHarness.FIRE);
        game.waitForScreen("a", 5000);
        game.tap(GameHarness.DOWN);
        game.tap(GameHarness.FIRE);
        game.waitForScreen("ad", 3000);
        game.tap(GameHarness.FIRE);
        game.waitForScreen("ae", 3000);
        game.tap(GameHarness.RIGHT_SOFT);
        game.waitForScreen("aa", 5000);
        game.tap(GameHarness.FIRE);
        game.waitForScreen("af", 3000);
        int money = game.canvas.money;
        int rank = game.canvas.findCurrentRow();
        game.tap(GameHarness.RIGHT_SOFT);
        game.waitFor("the match", 10000, () -> game.current() instanceof RaceScreen && game.loading() == null);
        int stake = game.canvas.stake;
        assertTrue(stake > 0);
        final RaceScreen match = (RaceScreen) game.current();
        synchronized (game.canvas) {
            // One round of one second, so that the test does not wait out 3 x 60 s. The round ends
            // only when the clock reads exactly 0 (ElapsedClock stops there, RaceScreen.updateFight).
            set(match, "durationSeconds", Integer.valueOf(1));
            set(match, "rounds", Integer.valueOf(1));
        }
        game.waitFor("the opponent's banner and Start", 5000, () -> state(match) == 16
                && ResourceUtil.labelStart.equals(match.rightSoftKey));
        game.tap(GameHarness.RIGHT_SOFT);
        game.waitFor("the fight", 8000, () -> state(match) == 5);
        game.tap(GameHarness.UP);
        game.waitFor("the results and Next", 8000, () -> (state(match) == 19 || state(match) == 20)
                && ResourceUtil.OK_EVENT.equals(match.rightSoftKey));
        boolean won = state(match) == 19;
        game.frames(40);
        game.tap(GameHarness.RIGHT_SOFT);
        game.waitFor("the career hub or the stage letter", 5000, () -> game.current() instanceof GameScreen
                && game.loading() == null);
        assertEquals(GameItem.STATE_REMOVED, ((GameItem) match).state);
        assertEquals(won ? money + stake : money - stake, game.canvas.money);
        assertTrue(won ? game.canvas.findCurrentRow() < rank : game.canvas.findCurrentRow() == rank);
    }

    // --- the rules, on a match driven frame by frame (the game's own loop stopped) ---

    private RaceScreen match(boolean career, boolean series, int rounds, int seconds) {
        game = GameHarness.start();
        game.waitForScreen("m", 5000);
        game.stop();
        game.frames(4);
        ResourceUtil.careerMode = career;
        ResourceUtil.seriesMode = series;
        Constants.currentRow = 100;
        Constants.opponent = 0;
        RaceScreen match = new RaceScreen("g1", null, null, game.canvas, null, null, (byte) 0, (byte) rounds,
                seconds, (byte) 0, false, false);
        match.setup();
        assertEquals(100, match.loadProgress);
        until(match, 16, 200);
        match.onCommand(-7, match.rightSoftKey); // Start
        until(match, 5, 200);
        return match;
    }

    private static void until(RaceScreen match, int state, int frames) {
        for (int n = 0; state(match) != state; n++) {
            assertTrue("state " + state + " not reached, still " + state(match), n < frames);
            match.update();
        }
    }

    private static Car[] racers(RaceScreen match) {
        return (Car[]) GameHarness.field(match, "racers");
    }

    /** The round ends on the bell (a clock of 0 s here); the points are the round's points. */
    private void bell(RaceScreen match, int points0, int points1) {
        racers(match)[0].roundPoints = points0;
        racers(match)[1].roundPoints = points1;
        match.update();
    }

    /** The match over (state 14): after its 2 s the verdict, then the results' Next twice. */
    private int verdict(RaceScreen match) {
        until(match, 14, 1);
        game.frames(45);
        match.update();
        int result = state(match);
        for (int n = 0; n < 35; n++) {
            match.update();
        }
        return result;
    }

    private String leave(RaceScreen match) {
        match.onCommand(-7, match.rightSoftKey);
        Vector queue = (Vector) GameHarness.field(game.canvas, "messageQueue");
        assertEquals(1, queue.size());
        Message message = (Message) queue.elementAt(0);
        assertEquals(ResourceUtil.MSG_TYPE, message.command);
        message.reset();
        return message.readString();
    }

    /** Each round goes 10 to its leader and at most 9 to the other; the totals decide, not the rounds. */
    @Test
    public void roundsAreScoredTenNineAndTheHigherTotalWins() {
        RaceScreen match = match(false, false, 2, 0);
        bell(match, 14, 12); // 10 : 9
        until(match, 13, 1);
        game.frames(45);
        until(match, 5, 300);
        bell(match, 3, 5); // 3 : 5
        assertEquals(20, verdict(match)); // 13 : 14, the player lost
        int[][] scores = (int[][]) GameHarness.field(match, "roundScores");
        assertEquals(10, scores[0][0]);
        assertEquals(9, scores[1][0]);
        assertEquals(3, scores[0][1]);
        assertEquals(5, scores[1][1]);
        assertEquals("a", leave(match)); // a quick match goes back to the main menu
    }

    /** A knock-out ends the match in its round, and the fighter down loses whatever the points. */
    @Test
    public void aKnockOutEndsTheMatchAtOnce() {
        RaceScreen match = match(false, false, 3, 60);
        racers(match)[1].roundPoints = 30;
        racers(match)[1].engine.setStatus(8200, 99); // down, and the count is out
        match.update();
        assertEquals(19, verdict(match)); // the player won
        assertEquals(1, ((Number) GameHarness.field(match, "roundIndex")).intValue());
    }

    /** Career: a win climbs the ladder and earns the stake ("aa", or "lf" from second place); a loss costs it. */
    @Test
    public void aCareerResultMovesTheLadderAndTheMoney() {
        int[] places = new int[3];
        String[] sent = new String[3];
        for (int run = 0; run < 3; run++) {
            RaceScreen match = match(true, false, 1, 0);
            game.canvas.newGame();
            Constants.opponent = (byte) game.canvas.board[game.canvas.board.length - 2][0];
            game.canvas.stake = 400;
            game.canvas.money = 10000;
            game.canvas.moves = (byte) (run == 1 ? Constants.orderTable[game.canvas.attempt].length - 1 : 0);
            bell(match, run == 2 ? 0 : 5, run == 2 ? 5 : 0);
            assertEquals(run == 2 ? 20 : 19, verdict(match));
            sent[run] = leave(match);
            places[run] = game.canvas.findCurrentRow();
            assertEquals(run == 2 ? 9600 : 10400, game.canvas.money);
            game = null;
        }
        assertEquals("aa", sent[0]);
        assertEquals("lf", sent[1]);
        assertEquals("aa", sent[2]);
        assertEquals(places[2] - 1, places[0]);
    }

    /** Series: the result is counted in the tally, which is saved. */
    @Test
    public void aSeriesResultIsCountedAndSaved() {
        RaceScreen match = match(false, true, 1, 0);
        game.canvas.seriesWins[0] = 2;
        game.canvas.seriesWins[1] = 3;
        bell(match, 5, 0);
        assertEquals(19, verdict(match));
        assertEquals("a", leave(match));
        game.canvas.seriesWins[0] = 0;
        game.canvas.loadSeries();
        assertEquals(3, game.canvas.seriesWins[0]);
        assertEquals(3, game.canvas.seriesWins[1]);
    }

    /** The pause panel freezes the round clock; Resume runs it on; Quit leaves and changes no board. */
    @Test
    public void pauseFreezesTheClockAndQuitChangesNoBoard() {
        RaceScreen match = match(true, false, 3, 60);
        game.canvas.newGame();
        game.canvas.money = 10000;
        int place = game.canvas.findCurrentRow();
        ElapsedClock clock = (ElapsedClock) GameHarness.field(match, "ticker");
        match.onCommand(-6, match.leftSoftKey); // Menu
        assertEquals(ResourceUtil.labelQuit, match.leftSoftKey);
        long frozen = clock.getRemaining();
        game.frames(3);
        match.update();
        assertEquals(frozen, clock.getRemaining());
        match.onCommand(-7, match.rightSoftKey); // Resume
        game.frames(3);
        assertTrue(clock.getRemaining() < frozen);
        match.onCommand(-6, match.leftSoftKey);
        match.onCommand(-6, match.leftSoftKey); // Quit
        Vector queue = (Vector) GameHarness.field(game.canvas, "messageQueue");
        Message message = (Message) queue.elementAt(0);
        message.reset();
        assertEquals("aa", message.readString());
        assertEquals(10000, game.canvas.money);
        assertEquals(place, game.canvas.findCurrentRow());
    }
}
