/*
 * Drives the game's menus by tapping keys on the canvas that GameHarness starts, and checks the
 * resulting screen states, saved settings, career and series records, and the values handed to the
 * match. Most tests reach the main menu through menu(), then move with select and keys, each of
 * which waits until the current screen reports the expected state string. Some tests first write
 * career or series data directly through the canvas so the menu offers its Continue path, and a
 * few jump between screens by sending a Message. Each test gets its own game, which stopGame stops
 * afterwards unless the test has set it to null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.FIRE;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.UP;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The menus (GameScreen) played by keys on the real canvas, one test per job, then their rules. */
public class MenuTest {

    /**
     * The running game for the current test; it is null before a test starts it and after
     * exitEndsTheProgram clears it, which is why stopGame checks for null.
     */
    private GameHarness game;

    @After
    public void stopGame() {
        if (game != null) {
            game.stop();
        }
    }

    /** Starts the game and goes from the logo to the main menu (the title screen takes FIRE). */
    private GameScreen menu() {
        game = GameHarness.start();
        game.waitForScreen("m", 5000);
        // This message of ResourceUtil.MSG_TYPE jumps straight to state c, the title, without
        // answering the sound question that startLeadsThroughLogoSoundQuestionAndTitleToTheMenu
        // walks through; FIRE on the title then opens the main menu a.
        game.canvas.send(new Message(2, ResourceUtil.MSG_TYPE, "c".getBytes(), new String[] {"cup"}));
        game.waitForScreen("c", 3000);
        game.tap(FIRE);
        return game.waitForScreen("a", 5000);
    }

    private Object field(String name) {
        return GameHarness.field(game.current(), name);
    }

    /** Presses the keys, then waits for the screen state. */
    private GameScreen keys(String state, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            game.tap(keys[i]);
        }
        // Only the state after the last key is checked; the states passed on the way are not.
        return game.waitForScreen(state, 5000);
    }

    /** Main menu: DOWN to the entry (0 quick, 1 career, 2 series, 3 settings, 4 help, 5 about, 6 exit), FIRE. */
    private void select(int entry, String state) {
        // Counts the DOWN presses from the current entry, wrapping past Exit; adding 7 keeps the
        // left operand of % non-negative, because Java's remainder takes the sign of the dividend.
        // For example, from entry 5 to entry 1 it is (1 - 5 + 7) % 7 = 3 presses, passing 6 and 0.
        int presses = (entry - ((Integer) field("stepIndex")).intValue() + 7) % 7;
        for (int i = 0; i < presses; i++) {
            game.tap(DOWN);
        }
        keys(state, FIRE);
    }

    /** A saved career of fighter 100 at the stage, as "ae" leaves it; the menu then offers Continue. */
    private void savedCareer(int stage) {
        // Saves fighter 100, sets the stage in attempt, and stores the career through newGame and
        // markNewGame(false), so careerEmpty is false and the career entry leads to ab instead of
        // ad.
        Constants.currentRow = 100;
        game.canvas.saveFighter();
        game.canvas.attempt = (byte) stage;
        game.canvas.newGame();
        game.canvas.markNewGame(false);
    }

    private void waitSlide() {
        // The next key is tapped only once the slide has stopped (offset 0) and the shown slot
        // matches the selected one, so each tap starts from a settled slot.
        game.waitFor("the training slide", 3000, () -> ((Byte) field("slideOffset")).byteValue() == 0
                && ((Byte) field("activeSlot")).intValue() == ((Integer) field("selectedIndex")).intValue());
    }

    @Test
    public void startLeadsThroughLogoSoundQuestionAndTitleToTheMenu() {
        game = GameHarness.start();
        GameScreen logo = game.waitForScreen("m", 5000);
        game.waitForScreen("l", 10000);
        // Cursor 1 is No, so the FIRE below answers No and turns the sound off.
        assertEquals("No is preselected", 1, game.canvas.hud.cursor);
        assertTrue(game.canvas.soundOn);
        // The same GameScreen object carries the logo, the question and the title c; only its
        // state changes.
        assertSame(logo, keys("c", FIRE));
        assertFalse(game.canvas.soundOn);
        keys("a", FIRE);
        // Seven DOWN presses visit every entry once and wrap from Exit (6) back to 0.
        int[] seen = new int[7];
        for (int i = 0; i < 7; i++) {
            game.tap(DOWN);
            seen[i] = ((Integer) field("stepIndex")).intValue();
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 0}, seen);
        game.tap(UP);
        assertEquals("up from the first entry wraps to Exit", 6, field("stepIndex"));
    }

    @Test
    public void settingsToggleSoundSavedOnLeavingAndResetAsksFirst() {
        menu();
        select(3, "i");
        // FIRE on the first settings entry flips the sound, which is still on because menu()
        // skipped the question.
        game.tap(FIRE);
        assertFalse(game.canvas.soundOn);
        // Leaving settings with LEFT_SOFT saves them; forcing soundOn back to true and reloading
        // proves that the off value came from the store.
        keys("a", LEFT_SOFT);
        game.canvas.soundOn = true;
        game.canvas.loadSettings();
        assertFalse("the switch was saved", game.canvas.soundOn);

        savedCareer(0);
        select(3, "i");
        // DOWN then FIRE opens the reset question k, where RIGHT_SOFT answers No and returns to
        // the settings.
        keys("k", DOWN, FIRE);
        keys("i", RIGHT_SOFT);
        assertFalse("No keeps the career", game.canvas.careerEmpty);
    }

    @Test
    public void resetWipesCareerAndSeries() {
        menu();
        savedCareer(2);
        // Each value the reset must restore is changed first: the money, a trained stat that now
        // differs from its base in tableQ, and a series tally.
        game.canvas.money = 123;
        Constants.tableR[0][1] = 99;
        game.canvas.setSeriesEmpty(false);
        game.canvas.seriesWins[0] = 3;
        select(3, "i");
        keys("k", DOWN, FIRE);
        // LEFT_SOFT answers Yes to the reset question.
        keys("i", LEFT_SOFT);
        assertTrue(game.canvas.careerEmpty);
        assertTrue(game.canvas.seriesEmpty);
        assertEquals(10000, game.canvas.money);
        assertEquals(0, game.canvas.attempt);
        assertEquals(Constants.tableQ[0][1], Constants.tableR[0][1]);
        assertEquals(0, game.canvas.seriesWins[0]);
        keys("a", LEFT_SOFT);
        // With the career wiped, the career entry leads to ad, the new-career state, and not to
        // ab.
        select(1, "ad");
    }

    @Test
    public void helpIndexPagesAndSubListForwardAndBack() {
        menu();
        // On the help index e, FIRE opens page f and RIGHT_SOFT returns. The second entry opens
        // the sub-list g, where a page opens in place; RIGHT_SOFT first closes that page, then
        // leaves g. The third entry opens h, whose LEFT_SOFT goes straight to the main menu.
        select(4, "e");
        keys("f", FIRE);
        keys("e", RIGHT_SOFT);
        keys("g", DOWN, FIRE);
        game.tap(DOWN);
        game.tap(FIRE);
        assertEquals(Boolean.TRUE, field("helpPageShown"));
        keys("g", RIGHT_SOFT);
        assertEquals(Boolean.FALSE, field("helpPageShown"));
        keys("e", RIGHT_SOFT);
        keys("h", DOWN, DOWN, FIRE);
        keys("a", LEFT_SOFT);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        menu();
        select(5, "d");
        // The about text must end with this descriptor property, preceded by a space.
        String version = game.midlet.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        String text = String.join(" ", (String[]) field("versionLines"));
        assertTrue(text, text.endsWith(" " + version));
        keys("a", LEFT_SOFT);
    }

    @Test
    public void exitEndsTheProgram() {
        GameScreen menu = menu();
        // UP from the first entry wraps to Exit.
        game.tap(UP);
        game.tap(FIRE);
        // Two state fields are checked: the one GameHarness.field finds must become null, and
        // GameItem.state, read through the cast, must become STATE_REMOVED.
        game.waitFor("the menu disposed", 3000, () -> GameHarness.field(menu, "state") == null);
        assertEquals(GameItem.STATE_REMOVED, ((GameItem) menu).state);
        assertNull(game.current());
        // MicroEmulator's MIDlet sets its private "destroyed" in notifyDestroyed.
        game.waitFor("the MIDlet destroyed", 3000, () -> Boolean.TRUE.equals(GameHarness.field(game.midlet, "destroyed")));
        // The MIDlet is already destroyed, so stopGame must skip it.
        game = null;
    }

    @Test
    public void quickMatchSetupStartsTheMatchWithTheChosenValues() {
        menu();
        select(0, "n");
        // DOWN to row 1, RIGHT twice, DOWN to row 2, RIGHT once, UP twice to row 0, RIGHT once:
        // starting from all zeros, this gives {1, 2, 1}.
        keys("n", DOWN, RIGHT, RIGHT, DOWN, RIGHT, UP, UP, RIGHT);
        keys("o", RIGHT_SOFT);
        assertArrayEquals(new int[] {1, 2, 1}, game.canvas.gameSelections);
        // A quick match uses the base stats in tableQ, not the career's trained tableR.
        assertSame(Constants.tableQ, Constants.activeRows);
        keys("o", RIGHT);
        assertEquals(101, Constants.currentRow);
        keys("p", RIGHT_SOFT);
        keys("p", RIGHT);
        assertEquals(1, Constants.opponent);
        game.tap(RIGHT_SOFT);
        // The match is read only once no loading is pending.
        game.waitFor("the match", 5000, () -> game.current() instanceof RaceScreen && game.loading() == null);
        RaceScreen match = (RaceScreen) game.current();
        assertEquals(5, GameHarness.field(match, "rounds"));
        assertEquals(180, GameHarness.field(match, "durationSeconds"));
        assertEquals((byte) 1, GameHarness.field(match, "aiLevel"));
    }

    @Test
    public void newCareerHubNextOpponentAndTrainingWithItsLimit() {
        menu();
        select(1, "ad");
        // DOWN then FIRE picks the second difficulty, which is stored as 1.
        keys("ae", DOWN, FIRE);
        assertEquals(1, game.canvas.difficulty);
        keys("ae", RIGHT);
        keys("aa", RIGHT_SOFT);
        assertFalse(game.canvas.careerEmpty);
        // Overwriting currentRow and reloading shows that picking fighter 101 and confirming saved
        // it.
        Constants.currentRow = 100;
        game.canvas.loadFighter();
        assertEquals("the fighter was saved", 101, Constants.currentRow);

        keys("af", FIRE);
        int[][] slots = (int[][]) field("slotData");
        assertEquals(10000, game.canvas.money);
        // The first slot's stake column is negative, and its id column becomes the current
        // opponent; RIGHT then makes the next slot's id current.
        assertTrue("a stake above", slots[0][2] < 0);
        assertEquals(slots[0][0], Constants.opponent);
        keys("af", RIGHT);
        assertEquals(slots[1][0], Constants.opponent);
        keys("aa", LEFT_SOFT);

        int[] before = (int[]) Constants.tableR[1].clone();
        keys("an", DOWN, FIRE);
        // Two RIGHT taps, each waited out, move two slots along; FIRE trains that slot, which must
        // raise stats 1 and 4.
        game.tap(RIGHT);
        waitSlide();
        game.tap(RIGHT);
        waitSlide();
        game.tap(FIRE);
        assertTrue(Constants.tableR[1][1] > before[1] && Constants.tableR[1][4] > before[4]);
        int[] trained = (int[]) Constants.tableR[1].clone();
        // Zeroing the row and reloading it proves the gains were stored and not only held in
        // memory.
        Arrays.fill(Constants.tableR[1], 0);
        game.canvas.loadFighterStats();
        assertArrayEquals("the gains were saved", trained, Constants.tableR[1]);
        keys("aa", RIGHT_SOFT);
        assertEquals(1, game.canvas.trainings);
        // FIRE on the hub again would start a second training, but the limit at this stage is one,
        // so a dialog opens instead and RIGHT_SOFT closes it.
        game.tap(FIRE);
        assertEquals("stage 1 allows one training", Boolean.TRUE, field("dialogOpen"));
        game.tap(RIGHT_SOFT);
        assertEquals(Boolean.FALSE, field("dialogOpen"));
    }

    @Test
    public void stageLetterNamesTheStageThenTheWorldTitle() {
        menu();
        savedCareer(1);
        select(1, "ab");
        // Continue on ab opens the hub; the message then jumps to the stage result lf.
        keys("aa", FIRE);
        game.canvas.send(new Message(2, ResourceUtil.MSG_TYPE, "lf".getBytes(), new String[] {"cup"}));
        game.waitForScreen("lf", 3000);
        assertEquals("You won the city title!", field("resultText"));
        keys("aa", RIGHT_SOFT);
        // With the career complete, the result shows the world title text LA2, and RIGHT_SOFT
        // leaves to the main menu and clears the flag.
        game.canvas.careerComplete = true;
        game.canvas.send(new Message(2, ResourceUtil.MSG_TYPE, "lf".getBytes(), new String[] {"cup"}));
        game.waitForScreen("lf", 3000);
        assertEquals(game.canvas.getString("LA2"), field("resultText"));
        keys("a", RIGHT_SOFT);
        assertFalse(game.canvas.careerComplete);
    }

    @Test
    public void savedCareerContinuesAfterARestartOrIsReplaced() {
        menu();
        savedCareer(0);
        // Saves a second fighter row and a trained stat, then overwrites both in memory as a
        // restart would, so Continue must reload them.
        Constants.currentRow = 101;
        game.canvas.saveFighter();
        Constants.tableR[1][2] = 77;
        game.canvas.saveFighterStats();
        // What a restart (or a quick match) leaves: another row, untrained stats in memory.
        Constants.currentRow = 100;
        Constants.tableR[1][2] = Constants.tableQ[1][2];
        select(1, "ab");
        keys("aa", FIRE);
        assertEquals(101, Constants.currentRow);
        assertEquals(77, Constants.tableR[1][2]);
        assertTrue(ResourceUtil.careerMode);

        keys("a", LEFT_SOFT);
        select(1, "ab");
        // DOWN then FIRE on ab asks whether to replace the career (ac); RIGHT_SOFT declines and
        // returns to ab, while LEFT_SOFT accepts and opens ad with the old record erased.
        keys("ac", DOWN, FIRE);
        keys("ab", RIGHT_SOFT);
        keys("ac", DOWN, FIRE);
        keys("ad", LEFT_SOFT);
        assertTrue("the old career is gone", game.canvas.careerEmpty);
    }

    @Test
    public void rivalSeriesStartsNewThenContinuesWithItsTally() {
        menu();
        select(2, "ad");
        // An empty series goes through the fighter pick o to p, where the rival is SPECIAL_MODE
        // and the tally starts at 0 to 0.
        keys("o", FIRE);
        keys("o", RIGHT);
        keys("p", RIGHT_SOFT);
        assertFalse(game.canvas.seriesEmpty);
        assertEquals(ResourceUtil.SPECIAL_MODE, Constants.opponent);
        assertEquals("Wins", field("promptText"));
        assertArrayEquals(new int[] {0, 0}, game.canvas.seriesWins);
        // After two series bouts RaceScreen counts and saves the tally.
        game.canvas.seriesWins[0] = 2;
        game.canvas.seriesWins[1] = 1;
        game.canvas.saveSeries();

        keys("a", LEFT_SOFT);
        // Clearing the tally and the row in memory means the values checked after Continue can
        // only come from the store.
        game.canvas.seriesWins[0] = 0;
        Constants.currentRow = 100;
        select(2, "ab");
        // With a saved series the entry leads to ab, and FIRE continues straight to p.
        keys("p", FIRE);
        assertEquals(101, Constants.currentRow);
        assertArrayEquals(new int[] {2, 1}, game.canvas.seriesWins);
    }

    /** Coach (slot 4) trains the two weakest stats, wherever they sit in the row. */
    @Test
    public void coachRaisesTheTwoWeakestStats() {
        menu();
        savedCareer(0);
        select(1, "ab");
        keys("aa", FIRE);
        keys("an", DOWN, FIRE);
        game.tap(LEFT);
        waitSlide();
        int[] row = Constants.tableR[0];
        // Stats 1 to 6 become 60, 50, 40, 30, 20 and 10, so the two weakest sit at the end: 20 and
        // 10 must rise while 60 to 30 stay unchanged.
        int[] stats = {0, 60, 50, 40, 30, 20, 10};
        System.arraycopy(stats, 0, row, 0, stats.length);
        game.tap(FIRE);
        assertEquals(Boolean.TRUE, field("trainingResultShown"));
        assertArrayEquals(new int[] {60, 50, 40, 30}, Arrays.copyOfRange(row, 1, 5));
        assertTrue(row[5] > 20 && row[6] > 10);
    }

    /** The rival on the career ladder shows his own stats, not the player's. */
    @Test
    public void careerRivalShowsItsOwnStats() {
        menu();
        savedCareer(4);
        // Swaps the last board entry with the second, then saves 90 in every player stat, so the
        // player's gauges must differ from the rival's.
        int[][] board = game.canvas.board;
        int[] player = board[board.length - 1];
        board[board.length - 1] = board[1];
        board[1] = player;
        Arrays.fill(Constants.tableR[0], 1, 7, 90);
        game.canvas.saveFighterStats();
        select(1, "ab");
        keys("aa", FIRE);
        keys("af", FIRE);
        assertEquals(ResourceUtil.SPECIAL_MODE, Constants.opponent);
        // rightButton holds the rival's car and leftButton the player's; the shown gauge is polled
        // until it settles on the rival's values.
        Car rival = (Car) field("rightButton");
        Car own = (Car) field("leftButton");
        assertFalse(Arrays.equals(rival.getGaugeValues(), own.getGaugeValues()));
        game.waitFor("the rival's gauges", 4000,
                () -> Arrays.equals((int[]) field("gauge"), rival.getGaugeValues()));
    }
}
