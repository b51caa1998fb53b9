package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fight rules of Car / CarEngine / Track with the real pack data: a bout built by RaceScreen on
 * the real canvas (its loop stopped) and fought through RaceScreen.update() in state 5, the player
 * by keys (onKeysHeld / onKeysReleased), the computer by its dice (ResourceUtil.random, fixed here).
 */
public class FighterTest {

    private static GameHarness game;
    private RaceScreen race;
    private Car player;
    private Car other;

    @BeforeClass
    public static void startGame() {
        game = GameHarness.startStopped();
    }

    /** Fighter 0 against opponent 0 at level 0, a quick match, up to its fight (state 5). */
    private void bout(int seconds) {
        Constants.currentRow = 100;
        Constants.opponent = 0;
        race = new RaceScreen("g1", null, null, game.canvas, null, null, (byte) 0, (byte) 3, seconds,
                (byte) 0, false, false);
        race.setup();
        Car[] racers = (Car[]) GameHarness.field(race, "racers");
        player = racers[0];
        other = racers[1];
        until(16, 200);
        race.onCommand(-7, race.rightSoftKey); // Start
        until(5, 200);
    }

    private void until(int state, int frames) {
        for (int n = 0; ((Number) GameHarness.field(race, "state")).intValue() != state; n++) {
            assertTrue("state " + state + " not reached", n < frames);
            race.update();
        }
    }

    /** n frames of the fight with the key held (0: none). */
    private void fight(int n, int key) {
        for (int i = 0; i < n; i++) {
            if (key != 0) {
                race.onKeysHeld(new int[] {key});
            }
            race.update();
        }
    }

    /**
     * The computer's dice always show v. At level 0: 99 he stays out of range (and backs off in
     * it); 50 he walks into range and stands; 10 he walks in and jabs. Never guards below 25.
     */
    private static void dice(final int v) {
        ResourceUtil.random = new Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    @Test
    public void aJabFromTheMarksMissesAndOneInRangeLandsAndScores() {
        bout(60);
        dice(99);
        assertFalse(player.isInRange());
        fight(15, GameHarness.UP);
        assertEquals(0, player.roundPoints);
        assertEquals(other.maxStamina, other.stamina);

        dice(50);
        for (int i = 0; i < 40 && !player.isInRange(); i++) {
            fight(1, 0);
        }
        fight(15, GameHarness.UP);
        assertEquals(1, player.roundPoints);
        assertEquals(1, player.progress);
        assertTrue(other.stamina < other.maxStamina);
    }

    @Test
    public void theComputerStepsInAndJabsAndARaisedGuardBlocksIt() {
        bout(60);
        dice(10);
        int guardBefore = player.guard;
        for (int i = 0; i < 100 && player.guard == guardBefore; i++) {
            fight(1, GameHarness.DOWN);
        }
        assertTrue(player.guard < guardBefore);
        assertEquals(31000, player.engine.status);
        assertEquals(0, other.roundPoints);
        assertEquals(player.maxStamina, player.stamina);
    }

    @Test
    public void chargingFillsThePowerMeterAndThePowerPunchKnocksASpentOpponentDown() {
        bout(60);
        dice(50);
        int staminaBefore = player.stamina;
        fight(10, GameHarness.FIRE);
        assertEquals(41000, player.engine.status);
        assertTrue(player.charge > 0);
        fight(200, GameHarness.FIRE);
        assertEquals(150, player.charge);
        assertEquals(staminaBefore, player.stamina);
        other.stamina = 1;
        race.onKeysReleased(new int[] {GameHarness.FIRE});
        fight(1, 0);
        assertEquals(43000, player.engine.status);
        assertEquals(0, player.charge);
        assertTrue(player.stamina < staminaBefore);
        for (int i = 0; i < 60 && other.engine.status != 8200; i++) {
            fight(1, 0);
        }
        assertTrue(other.isFinished());
        assertEquals(3 + 3, player.roundPoints); // a knockdown scores 3 more
    }

    @Test
    public void keysDuringTheCountGetThePlayerUpAndWithoutThemHeIsCountedOut() {
        bout(60);
        dice(99);
        player.stamina = 0;
        fight(1, 0);
        assertEquals(8200, player.engine.status);
        for (int i = 0; i < 8; i++) {
            race.onKeysHeld(new int[] {GameHarness.FIRE});
            race.onKeysReleased(new int[] {GameHarness.FIRE});
        }
        fight(13, 0);
        assertEquals(30000, player.engine.status);
        assertTrue(player.stamina > 0);

        player.stamina = 0; // down again: now 4 presses more would be needed, and none come
        fight(11 * 12, 0);
        assertEquals(8200, player.engine.status);
        assertEquals(14, ((Number) GameHarness.field(race, "state")).intValue());
    }

    @Test
    public void aNewRoundPutsThemBackOnTheirMarksWithStaminaPartlyBack() {
        bout(0);
        player.stamina = 20;
        player.charge = 60;
        player.guard = 1;
        player.position -= 10;
        race.update(); // the bell
        until(13, 1);
        game.frames(45);
        until(17, 300);
        assertEquals(player.getLimit(), player.position);
        assertEquals(30000, player.engine.status);
        assertEquals(0, player.charge);
        assertEquals(player.maxGuard, player.guard);
        assertEquals(20 + player.maxStamina / 10 + player.recovery, player.stamina);
    }

    @Test
    public void theRivalDoubleIsDrawnInAnotherColourAndTheSameColourKeepsTheSheet() {
        Car fighter = new Car(game.canvas, true, (byte) 0, (byte) 0, false);
        Car rival = new Car(game.canvas, true, (byte) 0, (byte) 0, true);
        rival.setIndex((byte) -2, false); // the double of fighter 0
        assertEquals(0xDD2222, sheetPixel(fighter)); // laneColors[0] 0xd22
        assertEquals(0xFF8888, sheetPixel(rival)); // laneColors[8] 0xf88
        Object sheet = GameHarness.field(rival.engine.track, "sheet");
        rival.engine.setColor(Car.laneColors[rival.getIndex()]);
        assertSame(sheet, GameHarness.field(rival.engine.track, "sheet"));
    }

    /** A grey between two marks takes its colour from the lower mark's towards the upper's. */
    @Test
    public void recolouringBlendsFromTheLowerMarksColourTowardsTheUppers() {
        // A PLTE chunk of one entry: red 0x7F marks it, green = blue = 153 is brightness 60.
        byte[] png = {0, 0, 0, 3, 'P', 'L', 'T', 'E', 0x7F, (byte) 153, (byte) 153, 0, 0, 0, 0};
        game.canvas.recolorPng(png, game.canvas.crcTable, new byte[] {0x7F},
                new int[][] {{0, 0xC8C8C8, 0x282828}}, new int[][] {{0, 50, 100}});
        // 200 at mark 50, 40 at mark 100: at 60 it is 200 - 160 * 10 / 50.
        assertEquals(168, png[8] & 0xFF);
        assertEquals(168, png[10] & 0xFF);
    }

    private static int sheetPixel(Car car) {
        Image image = (Image) GameHarness.field(GameHarness.field(car.engine.track, "sheet"), "image");
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
