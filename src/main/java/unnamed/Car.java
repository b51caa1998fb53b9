package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A fighter: his sheet and moves (engine), his six stats, stamina, guard and power meter, the moves
 * the keys or the computer start, and the punches that land on his opponent. RaceScreen's racers,
 * the fighters of GameScreen's menus, GameLayer's scene sprites.
 * <p>
 * Keys, left and right taken from where he faces: Left/Right or 4/6 step back / forward; Up or 2
 * jab to the head; 1, 3, 7, 9, * or # hook to the body; Fire or 5 held fills the power meter
 * (charge), let go throws the power punch; Down, 8 or 0 held raise the guard. While down, every
 * key pressed helps him up before the count of 10.
 */
public final class Car {

    /** The fighters' colours (0xRGB), indexed by getIndex(): _C block 15 row 0. */
    public static short[] laneColors;
    /** Ring centre and the world y of a fighter's top, shared by all fighters. */
    private static int roadX;
    private static int roadY;
    /**
     * Looked up once the tables are loaded (by the first fighter): the jab's move row, the left of
     * the body in the stance, the pixels of a walking step, the columns of the fighter sheet.
     */
    private static int[] jab;
    private static int bodyX;
    private static int walkPixels;
    private static int columns;

    private static final int POWER = 0, SPEED = 1, STAMINA = 2, DEFENSE = 3, REFLEXES = 4,
            TECHNIQUE = 5;
    private static final int FORWARD = 1, BACK = 2, JAB = 3, HOOK = 4, FIRE = 5, GUARD = 6;

    public CarEngine engine;
    public Car opponent;
    public String name;
    /** World x. */
    public int position;
    /** World y. */
    public int y;
    /** Facing right (the art faces left). */
    public boolean flipped;
    /** The key held now, replayed by RaceScreen when the game is paused. */
    public int lastAction;
    /** Stamina: +maxStamina/10 between rounds, the 3-colour bar, the tie-break. */
    public int stamina;
    public int maxStamina;
    /** Stamina he gets back between rounds on top of the tenth (recover). */
    public int recovery;
    /** Power meter 0..150, filled while charging (status 41000). */
    public int charge;
    /** Punches landed in the bout. */
    public int progress;
    /** Guard meter now, and its size. */
    public int guard;
    public int maxGuard;
    /**
     * Event of this frame: 32 / 42 he landed a jab or hook / a power punch, 19 / 29 he took one,
     * 11 / 21 he blocked one.
     */
    public int hitEvent;
    /** Points scored this round. */
    public int roundPoints;

    /** Stands in the right corner (RaceScreen's racer 1). */
    private boolean second;
    private int[] stats = new int[6];
    private int look;
    private byte level;
    private int screenX;
    private int screenY;
    /** Key held, key pressed or tapped since the last tick, and whether a key was held this frame. */
    private int heldKey;
    private int pressKey;
    private boolean fresh;
    /** Power meter put into the power punch now thrown. */
    private int power;
    private int frames;
    /** Played by aiTick: the computer. Its key held, for how long, and the power it charges to. */
    private boolean computer;
    private int aiKey;
    private int aiTicks;
    private int aiCharge;
    private boolean aiSeen;
    /** Knockdowns in the bout, keys pressed during this count, and the count at which he rises. */
    private int knockdowns;
    private int presses;
    private int getUpAt;
    private boolean down;

    /**
     * playable: one of the two selectable fighters, by index (row id - 100), with the stats of
     * Constants.activeRows; otherwise an opponent by id (-1 in the demo takes the first). level: the
     * computer's skill 0..2. second: he stands in the right corner and faces left.
     */
    public Car(GameView canvas, boolean playable, byte index, byte level, boolean second) {
        int[] row;
        if (playable) {
            row = Constants.activeRows[index];
            this.name = Constants.fighterNames[index];
        } else {
            int id = index < 0 ? 0 : index;
            row = Constants.tableN[id];
            this.name = Constants.opponentNames[id];
        }
        if (laneColors == null) {
            laneColors = new short[Constants.tableO[0].length];
            for (int i = 0; i < laneColors.length; i++) {
                laneColors[i] = (short) Constants.tableO[0][i];
            }
            jab = CarEngine.carTimes[CarEngine.moveIndex(40000)];
            bodyX = CarEngine.carTable[CarEngine.carTimes[CarEngine.moveIndex(30000)][4]][1];
            walkPixels = CarEngine.carSpeeds[CarEngine.moveIndex(10000)][0];
            for (int f = 0; f < CarEngine.carTable.length; f++) {
                columns = Math.max(columns, CarEngine.carTable[f][0] + 1);
            }
        }
        this.look = row[0];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = row[i + 1];
        }
        this.level = level;
        this.second = second;
        this.flipped = !second;
        this.maxStamina = 60 + stats[STAMINA];
        this.stamina = maxStamina;
        this.recovery = stats[STAMINA] / 10;
        this.maxGuard = 20 + stats[DEFENSE] / 2;
        this.guard = maxGuard;
        Track track = new Track(this, (ResourceUtil) canvas, columns);
        this.engine = new CarEngine(this, track, 150 - stats[SPEED]);
        // Loads his sheet in his colour.
        engine.setColor(laneColors[look]);
        engine.setStatus(30000, 0);
        this.y = roadY;
    }

    /** Ground origin shared by all fighters: the ring centre x and the world y of a fighter's top. */
    public static void setRoadPosition(int x, int y) {
        roadX = x;
        roadY = y;
    }

    /** World position; without a camera (the menus) also where he is drawn. */
    public void setPosition(int x, int y) {
        this.position = x;
        this.y = y;
        this.screenX = x;
        this.screenY = y;
    }

    /** Screen position. */
    public int getX() {
        return screenX;
    }

    public int getY() {
        return screenY;
    }

    /** Sets the screen position. */
    public void moveTo(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    /** {width, height}. */
    public int[] getSize() {
        return new int[] {engine.track.laneWidth, engine.track.offsetY};
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Colour variant, so that a fighter meeting his own double looks different: an index into
     * laneColors, a negative one counted from the end (-2 the double of fighter 0, -3 of fighter 1).
     * apply has no effect: the colour changes at once.
     */
    public void setIndex(byte variant, boolean apply) {
        this.look = variant < 0 ? laneColors.length + variant : variant;
        engine.setColor(laneColors[look]);
    }

    /** Per-round reset: back on his mark in his stance, power meter empty, guard full. */
    public void reset() {
        setPosition(getLimit(), roadY);
        stop();
        engine.setStatus(30000, 0);
        charge = 0;
        guard = maxGuard;
        hitEvent = 0;
    }

    /** Camera bounds: the world x of the whole scene, whose middle is the ring centre. */
    public int[] getLaneBounds() {
        return new int[] {0, 2 * roadX};
    }

    /** Walk-in target x, his mark: the two frames meet at the ring centre. */
    public int getLimit() {
        return flipped ? roadX - engine.track.laneWidth : roadX;
    }

    /** One walk-in step towards his mark. */
    public void advance() {
        int d = getLimit() - position;
        int s = walkStep();
        position += d > 0 ? Math.min(s, d) : Math.max(-s, d);
        engine.animate();
    }

    /** Drops the keys; a walk, guard or charge ends (the power meter keeps its charge). */
    public void stop() {
        heldKey = 0;
        pressKey = 0;
        aiKey = 0;
        if (engine.loops() && engine.kind / 10 != 5) {
            engine.setStatus(30000, 0);
        }
    }

    /** A held key (every frame while held). */
    public void applyInput(int key, long timeMs) {
        lastAction = key;
        if (key != heldKey) {
            heldKey = key;
            pressKey = key;
            presses++;
        }
        fresh = true;
    }

    /** A key let go; one let go without having been seen held was a tap. */
    public void releaseInput(int key, long ms) {
        if (key == heldKey) {
            heldKey = 0;
            lastAction = 0;
        } else {
            pressKey = key;
            presses++;
        }
    }

    /** Per-tick update of the player's fighter. */
    public void tick() {
        if (!fresh) {
            heldKey = 0;
        }
        fresh = false;
        play(action(heldKey), action(pressKey));
        pressKey = 0;
        step();
    }

    /** Per-tick update of the computer's fighter, by his level. */
    public void aiTick() {
        computer = true;
        int[] ai = Constants.tableO[1 + level];
        int press = 0;
        if (!opponent.isAttacking()) {
            aiSeen = false;
        } else if (!aiSeen && opponent.isInRange()) {
            // Each punch coming at him is seen once: he guards in time by his level and reflexes.
            aiSeen = true;
            if (ResourceUtil.randomInt(100) < ai[2] + stats[REFLEXES] / 5) {
                aiKey = GUARD;
                aiTicks = ai[0];
            }
        }
        if (engine.status == 41000) {
            if (charge >= aiCharge) {
                aiKey = 0;
            }
        } else if (--aiTicks <= 0 && engine.loops()) {
            aiTicks = ai[0];
            aiKey = 0;
            int roll = ResourceUtil.randomInt(100);
            if (isInRange()) {
                if (roll < ai[1]) {
                    if (ResourceUtil.randomInt(100) < ai[3]) {
                        aiKey = FIRE;
                        aiCharge = 30 + ResourceUtil.randomInt(121);
                    } else {
                        press = ResourceUtil.randomInt(3) == 0 ? HOOK : JAB;
                    }
                } else if (roll > 85 || stamina * 3 < maxStamina) {
                    aiKey = BACK;
                }
            } else if (roll < 70 && stamina * 3 >= maxStamina) {
                aiKey = FORWARD;
            }
        }
        play(aiKey, press);
        step();
    }

    /** Per-frame animation; while down, the count and getting up. */
    public void animate() {
        if (engine.status == 8200) {
            if (!down) {
                down = true;
                knockdowns++;
                presses = 0;
                int[] ai = Constants.tableO[1 + level];
                getUpAt = 2 + ResourceUtil.randomInt(4) + 3 * (knockdowns - 1) - ai[4];
            }
            // Keys pressed while down only count: none is left to start a move once he is up.
            pressKey = 0;
            boolean up = computer ? engine.spinCount >= getUpAt
                    : presses >= 6 + 4 * (knockdowns - 1) - stats[TECHNIQUE] / 20;
            if (up && engine.spinCount > 0 && engine.spinCount < engine.spinLimit) {
                stamina = maxStamina * (2 + engine.spinCount) / 20;
                engine.setStatus(30000, 0);
            }
        } else {
            down = false;
        }
        engine.animate();
        hitEvent = 0;
    }

    /** Stamina back: between rounds. */
    public void recover(int amount) {
        stamina = Math.min(maxStamina, stamina + amount);
    }

    /** Mark of the guard meter: below it the guard drops. */
    public int getGuardMark() {
        return maxGuard / 3;
    }

    public void clearRoundPoints() {
        roundPoints = 0;
    }

    /** The first frames of a knockdown (the black flash). */
    public boolean isFinished() {
        return engine.status == 8200 && engine.spinCount == 0 && engine.time < 4 * 20;
    }

    /** Out of stamina: RaceScreen asks while he is not down, and then sets status 8200. */
    public boolean isExhausted() {
        return stamina <= 0;
    }

    /** Throwing a punch that has not met anything yet. */
    public boolean isAttacking() {
        return engine.kind / 10 == 4 && engine.status != 41000 && !engine.dead;
    }

    /** Neither guarding nor down. */
    public boolean isVulnerable() {
        return engine.status != 31000 && engine.status != 8200;
    }

    /** The opponent is within reach of his punch (of the jab when he throws none). */
    public boolean isInRange() {
        int[] punch = engine.kind / 10 == 4 && engine.status != 41000 ? CarEngine.carTimes[engine.move] : jab;
        int reach = 0;
        for (int s = 5; s < punch.length; s += 3) {
            if (punch[s] >= 0) {
                reach = bodyX - CarEngine.carTable[punch[s - 1]][1];
            }
        }
        return (flipped ? opponent.getFrontX() - getFrontX() : getFrontX() - opponent.getFrontX()) <= reach;
    }

    public int getIndex() {
        return look;
    }

    /** The signed x of one walking step: back = away from the way he faces. */
    public int stepX(boolean back) {
        return flipped != back ? walkStep() : -walkStep();
    }

    /** The front of his body (the side he faces). */
    public int getFrontX() {
        return flipped ? position + engine.track.laneWidth - bodyX : position + bodyX;
    }

    /** The centre of his frame. */
    public int getCenterX() {
        return position + engine.track.laneWidth / 2;
    }

    /** Six stats for the menu gauges, 0..150. */
    public int[] getGaugeValues() {
        int[] values = new int[stats.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = stats[i] * 3 / 2;
        }
        return values;
    }

    public void paint(Graphics g) {
        engine.track.paint(g, engine.frameIds[engine.spinCount], screenX, screenY);
    }

    /** Draws the shadow marker at x + dx, y; none without a marker. */
    public void paintAt(Graphics g, Sprite marker, int x, int dx, int y) {
        if (marker != null) {
            marker.setPosition(x + dx, y);
            marker.paint(g);
        }
    }

    public void dispose() {
        engine.track.dispose();
        opponent = null;
    }

    /** Pixels of a walking step (the first step of walking forward, scaled by the speed stat). */
    private int walkStep() {
        return walkPixels * (100 + stats[SPEED]) / 100;
    }

    /** What a key does for him, by where he faces. */
    private int action(int key) {
        switch (key) {
            case -3: case Canvas.KEY_NUM4:
                return flipped ? BACK : FORWARD;
            case -4: case Canvas.KEY_NUM6:
                return flipped ? FORWARD : BACK;
            case -1: case Canvas.KEY_NUM2:
                return JAB;
            case Canvas.KEY_NUM1: case Canvas.KEY_NUM3: case Canvas.KEY_NUM7: case Canvas.KEY_NUM9:
            case Canvas.KEY_POUND: case Canvas.KEY_STAR:
                return HOOK;
            case -5: case Canvas.KEY_NUM5:
                return FIRE;
            case -2: case Canvas.KEY_NUM8: case Canvas.KEY_NUM0:
                return GUARD;
            default:
                return 0;
        }
    }

    /** Starts the move for the action held and the one just pressed, when his move lets him. */
    private void play(int held, int pressed) {
        if (!engine.loops() || engine.kind / 10 == 5) {
            return;
        }
        int next;
        if (engine.status == 41000 && held != FIRE) {
            next = 43000;
        } else if (pressed == JAB) {
            next = 40000;
        } else if (pressed == HOOK) {
            next = 42000;
        } else if (pressed == FIRE && held != FIRE) {
            next = 43000;
        } else if (held == FIRE) {
            next = 41000;
        } else if (held == GUARD && guard >= getGuardMark()) {
            next = 31000;
        } else if (held == FORWARD) {
            next = 10000;
        } else if (held == BACK) {
            next = 11000;
        } else {
            next = 30000;
        }
        engine.setStatus(next, 0);
        if (next / 1000 >= 40 && next != 41000) {
            int[] punch = CarEngine.carTimes[engine.move];
            for (int s = 5; s < punch.length; s += 3) {
                if (punch[s] >= 0) {
                    stamina -= Math.min(Constants.tableO[4 + punch[s]][2], stamina - 1);
                }
            }
            if (next == 43000) {
                power = charge;
                charge = 0;
            }
        }
    }

    /** One tick of the fight: meters, the step's movement, and the punch meeting the opponent. */
    private void step() {
        frames++;
        if (engine.status == 41000) {
            charge = Math.min(150, charge + 2 + stats[TECHNIQUE] / 25);
        }
        if (engine.status != 31000 && guard < maxGuard && frames % (8 - stats[REFLEXES] / 20) == 0) {
            guard++;
        }
        if (engine.loops() && engine.status != 41000 && stamina < maxStamina
                && frames % (24 - stats[STAMINA] / 10) == 0) {
            stamina++;
        }
        int dx = engine.speed();
        if (engine.kind == 11 || engine.kind == 12) {
            dx = dx * (100 + stats[SPEED]) / 100;
        }
        RaceScreen race = RaceScreen.getInstance();
        if (dx > 0 && !race.wouldMeetOpponent(!second, false) || dx < 0 && !race.wouldLeaveRing(!second, true)) {
            position += flipped ? dx : -dx;
        }
        if (engine.hitIds[engine.spinCount] >= 0 && !engine.dead && race.punchConnects(!second)) {
            land(engine.hitIds[engine.spinCount]);
        }
    }

    /** His punch of the level meets the opponent: blocked by a raised guard, else it lands. */
    private void land(int hit) {
        int[] punch = Constants.tableO[4 + hit];
        Car o = opponent;
        engine.dead = true;
        if (o.engine.status == 31000) {
            o.guard = Math.max(0, o.guard - punch[3]);
            o.hitEvent = hit == 0 ? 21 : 11;
            if (o.guard < o.getGuardMark()) {
                o.engine.setStatus(30000, 0);
            }
            return;
        }
        int damage = punch[0] * (50 + stats[POWER]) / 100 + (hit == 0 ? power / 10 : 0);
        damage = Math.max(1, damage * (150 - o.stats[DEFENSE]) / 150);
        o.stamina = Math.max(0, o.stamina - damage);
        roundPoints += punch[1];
        progress++;
        hitEvent = hit == 0 ? 42 : 32;
        o.hitEvent = hit == 0 ? 29 : 19;
        o.engine.setStatus(hit == 0 ? 21000 : 20000, 0);
        if (o.stamina == 0) {
            // A knockdown scores 3 more.
            roundPoints += 3;
        }
    }
}
