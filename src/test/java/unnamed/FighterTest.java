package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fight rules of Car / CarEngine / Track with the real pack data: two fighters in a RaceScreen
 * set up on the real canvas (its hit test and ring limits), driven tick by tick as RaceScreen's
 * fight state drives them (racer 0 by keys through applyInput, racer 1 by idleTick).
 */
public class FighterTest {

    private static GameHarness game;
    private RaceScreen race;
    private Car player;
    private Car other;

    @BeforeClass
    public static void startGame() {
        game = GameHarness.start();
        game.waitFor("the pack's tables", 5000, () -> CarEngine.carTimes != null);
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    /** Player (fighter 0) against opponent 0 at level 1, both on their marks, 48 px apart. */
    @Before
    public void setUpBout() {
        player = new Car(game.canvas, true, (byte) 0, (byte) 1, false);
        other = new Car(game.canvas, false, (byte) 0, (byte) 1, true);
        race = new RaceScreen("g1", null, null, game.canvas, player, other, (byte) 0, (byte) 3, 60,
                (byte) 1, false, false);
        race.setup();
        player.reset();
        other.reset();
    }

    /** One fight frame: keys held, then the two ticks and the animation, as RaceScreen.checkRaceOver. */
    private void frames(int n, int heldKey, boolean otherPlays) {
        for (int i = 0; i < n; i++) {
            if (heldKey != 0) {
                player.applyInput(heldKey, 0L);
            }
            if (!race.isBlocked2()) {
                player.tick();
                if (otherPlays) {
                    other.idleTick();
                }
            }
            player.animate();
            other.animate();
        }
    }

    private void stepInto(int gap) {
        player.setPosition(other.position - 32 + 16 - gap, player.y);
    }

    @Test
    public void aJabInRangeLandsAndScoresAndOneFromTheMarksMisses() {
        assertTrue(player.flipped);
        assertFalse(player.isInRange());
        player.applyInput(GameHarness.UP, 0L);
        frames(12, 0, false);
        assertEquals(0, player.totalPenalty);
        assertEquals(other.maxSpeed, other.speed);

        stepInto(10);
        assertTrue(player.isInRange());
        player.applyInput(GameHarness.UP, 0L);
        player.tick();
        assertEquals(40000, player.engine.status);
        int codes = 0;
        for (int i = 0; i < 12; i++) {
            player.animate();
            other.animate();
            player.tick();
            codes += player.laneCode == 32 && other.laneCode == 19 ? 1 : 0;
        }
        assertEquals(1, codes);
        assertEquals(1, player.totalPenalty);
        assertEquals(1, player.progress);
        assertTrue(other.speed < other.maxSpeed);
    }

    @Test
    public void aGuardedPunchDoesNotScoreButWearsTheGuard() {
        stepInto(4);
        int guard = other.drawX;
        other.applyInput(GameHarness.DOWN, 0L);
        other.tick();
        assertEquals(31000, other.engine.status);
        assertFalse(other.isVulnerable());
        player.releaseInput(GameHarness.UP, 0L); // a tap too quick to be seen held
        for (int i = 0; i < 12; i++) {
            other.applyInput(GameHarness.DOWN, 0L);
            other.tick();
            player.tick();
            assertFalse(player.laneCode == 32);
            player.animate();
            other.animate();
        }
        assertEquals(0, player.totalPenalty);
        assertEquals(other.maxSpeed, other.speed);
        assertTrue(other.drawX < guard);
        assertEquals(31000, other.engine.status);
    }

    @Test
    public void chargingFillsThePowerMeterAndLettingGoThrowsThePowerPunch() {
        int stamina = player.speed;
        frames(10, GameHarness.FIRE, false);
        assertEquals(41000, player.engine.status);
        int charge = player.charge;
        assertTrue(charge > 0);
        frames(200, GameHarness.FIRE, false);
        assertEquals(150, player.charge);
        assertEquals(stamina, player.speed);
        player.releaseInput(GameHarness.FIRE, 50L);
        frames(1, 0, false);
        assertEquals(43000, player.engine.status);
        assertEquals(0, player.charge);
        assertTrue(player.speed < stamina);
    }

    @Test
    public void aKnockdownIsCountedToTenWhenNobodyGetsUp() {
        stepInto(8);
        other.speed = 1;
        player.releaseInput(GameHarness.FIRE, 0L);
        for (int i = 0; i < 12 && other.engine.status != 8200; i++) {
            frames(1, 0, false);
        }
        assertEquals(8200, other.engine.status);
        assertTrue(other.isFinished());
        assertEquals(3 + 3, player.totalPenalty);
        // No key helps this one up (nor the computer's own count: idleTick never played him).
        frames(10 * 12 + 2, 0, false);
        assertFalse(other.isFinished());
        assertEquals(8200, other.engine.status);
        assertEquals(other.engine.spinLimit, other.engine.spinCount);
        assertFalse(other.engine.isReady());
        assertTrue(other.engine.hasStopped());
    }

    @Test
    public void keysPressedDuringTheCountGetThePlayerUp() {
        player.speed = 0;
        assertTrue(player.isCrashed());
        frames(1, 0, false);
        assertEquals(8200, player.engine.status);
        for (int i = 0; i < 8; i++) {
            player.applyInput(GameHarness.FIRE, 0L);
            player.releaseInput(GameHarness.FIRE, 0L);
        }
        frames(13, 0, false);
        assertEquals(30000, player.engine.status);
        assertTrue(player.speed > 0);
        assertFalse(player.isCrashed());
    }

    @Test
    public void aNewRoundPutsThemBackOnTheirMarksWithStaminaPartlyBack() {
        stepInto(0);
        player.speed = 20;
        player.totalPenalty = 4;
        frames(30, GameHarness.FIRE, false);
        race.advanceCars();
        player.reset();
        assertEquals(other.position - 48, player.position);
        assertEquals(30000, player.engine.status);
        assertEquals(0, player.charge);
        assertEquals(player.drawY, player.drawX);
        assertEquals(20 + player.maxSpeed / 10 + player.throttle, player.speed);
        assertEquals(4, player.totalPenalty);
    }

    @Test
    public void theComputerStepsInAndPunches() {
        Car hard = new Car(game.canvas, false, (byte) 9, (byte) 2, true);
        other = hard;
        race = new RaceScreen("g1", null, null, game.canvas, player, hard, (byte) 0, (byte) 3, 60,
                (byte) 2, false, false);
        race.setup();
        player.reset();
        hard.reset();
        int start = hard.position;
        boolean punched = false;
        for (int i = 0; i < 400 && !punched; i++) {
            frames(1, 0, true);
            punched = hard.isAttacking();
        }
        assertTrue(hard.position < start);
        assertTrue(punched);
    }
}
