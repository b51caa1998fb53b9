/*
 * Runs the menu, settings, help, career and match-setup screens as one state machine keyed by
 * short state strings. The constructor takes the first state from an optional message, and setup()
 * loads the strings, sprites and Cars for that state's group before calling enterState(). After
 * that, handleEvent() hands each new state string to setState(), which runs leaveState() for the
 * old state and then enterState() for the new one. update() advances counters, gauges, arrow
 * bounce and scroll easing on each tick. The key handlers and onCommand() change screens by
 * sending messages that name the next state, and paint() draws the current one. Much of the flow
 * passes through static fields of Constants and ResourceUtil, such as currentRow, opponent,
 * seriesMode and careerMode, so the order in which states are visited matters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A final GameItem whose inherited canvas is cast to ResourceUtil throughout, for strings,
 * sprites, saved progress and drawing helpers; that cast requires the canvas to be a ResourceUtil.
 */
public final class GameScreen extends GameItem {

    /**
     * Question drawn above the yes/no panel in state "l". setup() loads it only for the "m" group,
     * and leaveState("l") drops it.
     */
    private String soundQuestion;
    /**
     * Text under key C8 followed by the MIDlet-Version property, wrapped to
     * ResourceUtil.ALIGN_WRAP[2] and shown as panel lines in state "d".
     */
    private String[] versionLines;
    /**
     * Six labels from keys C2 to C7. Entries 0 to 2 form the list in "e" and entries 3 to 5 form
     * the list in "g".
     */
    private String[] buttonLabels;
    /**
     * Five texts from keys C18 to C22. Index 0 fills "f", index 1 fills "h", and indices 2 to 4
     * are the pages opened from the three rows of "g".
     */
    private String[] helpTexts;
    /**
     * Body of the confirmation panel in "k" and "ac", loaded from key C10 in setup for the "a"
     * group, so those states rely on that group having been set up.
     */
    private String deleteQuestion;
    /**
     * Two entries for "ab" (keys C12, C13) or three for "ad" (keys Q4 to Q6). The widest entry
     * sets the panel width, and leaveState releases the array.
     */
    private String[] choiceLabels;
    /**
     * Text of the "lf" result panel: key LA2 when the career is complete, otherwise LA1 with a
     * per-attempt text substituted.
     */
    private String resultText;
    /**
     * Text of key C17, shown as a framed dialog in "aa" when action 11 finds the training limit
     * reached.
     */
    private String hintText;
    /**
     * Text under key C wrapped to the screen width; state "c" draws these lines blinking just
     * above the bottom black band.
     */
    private String[] creditLines;
    /**
     * Text of key VS, centred in the black strip above the soft keys in "p" and "af", with a
     * decorative label on each side.
     */
    private String statusText;
    /**
     * Text of key W drawn above both win counts when series mode faces SPECIAL_MODE in "p".
     */
    private String promptText;

    /* Menu entries per menu; each value is an action code dispatched on selection. */
    private final byte[][] actionTable = { {0, 1, 6, 2, 3, 4, 5}, {10, 11} };
    /**
     * Option ids of the rows in "i": id 0 toggles sound and id 1 opens the "k" confirmation.
     * onKeysPressed and paint also handle id 2, which toggles vibration.
     */
    private final byte[] menuOptionIds = { 0, 1 };

    /* Current screen-state identifier. */
    private String state;

    /* State identifier labels. */
    private String[] stateNames = { "m", "l", "c" };

    /* Row of actionTable in use. */
    private byte sequenceIndex;

    /* Selected entry within the current actionTable row. */
    private int stepIndex;

    /**
     * Shared HUD renderer taken from the controller. Every state reconfigures it with lines, text,
     * items or ticker, so leaveState and dispose reset or clear it rather than dropping the
     * reference.
     */
    private PanelRenderer panel;

    /**
     * Left inset of the confirmation, training-result and training-header panels. Their width is
     * the screen width minus twice this value.
     */
    private int marginX = 10;

    /**
     * Padding used when framing panels (the frame grows by textPad / 2 on the left and textPad on
     * top). It is also added to the widest choice label to size "ab" and "ad".
     */
    private int textPad = 5;

    /**
     * Vertical argument passed to drawCenteredPanel for the text states "d", "f", "g" and "h".
     */
    private int blockHeight = 20;

    /**
     * Row height of the confirmation and training-result panels, which are rowHeight * 2 = 60 px
     * tall plus gap.
     */
    private int rowHeight = 30;

    /**
     * Horizontal inset of the "l", "e" and "g" list panels; with a 240 px screen the panel is 200
     * px wide and starts at x 20.
     */
    private int sideMargin = 20;

    /**
     * Extra height added under each panel. In "ab" and "ad" it is also the margin used for the
     * padding width, which is the screen width minus 2 * gap.
     */
    private int gap = 5;

    /**
     * Inset of the ticker inside the two-column area of "o" and "ae", trimmed from both ends of
     * its width.
     */
    private int iconGap = 4;

    /**
     * Horizontal shift of labels and money texts; at 0 it leaves the gauge layout and the money
     * positions at the plain computed values.
     */
    private int labelOffset = 0;

    /* Timestamp of last update tick in milliseconds. */
    private long lastTickTime;

    /**
     * Sprite 912 centred horizontally two pixels above the bottom edge in state "c", drawn after
     * the bottom black band.
     */
    private Sprite iconSprite;

    /**
     * Labels from keys O0 and O2. paint draws index 0 for row 0 of "i", while enterState("i")
     * places index 1 into panel item 0.
     */
    private String[] settingLabels;

    /**
     * Keys O3, O4 and O2. paint shows index 0 when a setting is on and 1 when it is off, and
     * enterState("i") puts index 2 into panel item 1.
     */
    private String[] settingValues;

    /**
     * Sprite sheet from which logoFrames cuts the logo parts. It is loaded in setup for the "m"
     * group and released by leaveState("m") or dispose.
     */
    private Sprite logoSprite;

    /* Phase checkpoints of the logo animation. */
    private int[] thresholds = { 4, 7, 13, 40, 46, 50 };

    /* Indices into logoFrames of the parts drawn. */
    private int[] logoOrder = { 0, 0, 0 };

    /* Logo parts - each row is {x, y, w, h, ox, oy}. */
    private int[][] logoFrames = new int[][] {
        { 0, 0, 56, 56, 0, 0 },
        { 0, 56, 12, 56, 0, 0 },
        { 12, 56, 12, 56, 12, 0 },
        { 24, 56, 20, 56, 16, 0 },
        { 44, 56, 12, 56, 32, 0 },
        { 56, 56, 12, 56, 36, 0 },
        { 68, 56, 12, 56, 44, 0 },
        { 0, 112, 76, 10, -6, 62 }
    };

    /**
     * Tick counter whose meaning depends on the state: logo time in "m" (advanced by update and
     * wrapped at 1000) and blink phase in "c" (advanced by paint). In "aa", "p" and "af", a value
     * above endFrame means the intro is over.
     */
    private int frameCounter;

    /**
     * paint divides frameCounter by frameDivisor / 10, which is 2, to get the logo segment, so
     * each segment lasts two ticks.
     */
    private int frameDivisor = 20;

    /**
     * Pixel distance between menu entries; setup copies it into stepSize.
     */
    private int frameStep = 18;

    /**
     * Scroll distance per actionTable entry. Each up or down key moves scrollTarget (or
     * scrollTarget2 in "aa") by this amount.
     */
    private int stepSize;

    /**
     * Character sheet from getCharacters(): index 0 in "a" and index 1 in "aa". Its frame is the
     * selected action code modulo 10, so codes 10 and 11 show frames 0 and 1.
     */
    private Sprite characterSprite;

    /**
     * Sprite 001, centred horizontally at y 2. "a" draws it behind the character; "c" draws it
     * last, over the top black band.
     */
    private Sprite backgroundSprite;

    /**
     * Cycles 0 to 5 in "a", and 0 to 4 in "aa" while hasSaveData() is true.
     */
    private int animFrame;

    /* Background fill color used by paintBackground(). */
    private int backgroundColor = 0;

    /**
     * stepIndex stored on each confirm in "a" or "aa". enterState("aa") restores it so the menu
     * reopens on the entry that was chosen.
     */
    private int savedStepIndex = 0;

    /**
     * cursorIndex stored together with savedStepIndex and restored by enterState("aa").
     */
    private int savedCursor = 0;

    /**
     * Second scroll target, eased only in "aa". It moves when cursorIndex cannot absorb an up or
     * down step; with cursorIndex 0 it equals -stepIndex * stepSize.
     */
    private int scrollTarget2;

    /**
     * Eased toward scrollTarget2 by update() only while the state is "aa".
     */
    private int scrollPos2;

    /**
     * Half of scrollRange. Each easing step is 1 + remaining * halfRange / scrollRange, which is
     * about half the remaining distance plus one pixel.
     */
    private int halfRange;

    /**
     * Scroll offset that scrollPos eases toward; in "a" it equals stepIndex * stepSize.
     */
    private int scrollTarget;

    /**
     * Current eased scroll offset, moved by update() each tick until it equals scrollTarget.
     */
    private int scrollPos;

    /**
     * (number of entries in actionTable[sequenceId] - 1) * stepSize; row 0 has 7 entries, so with
     * stepSize 18 it is 108 and halfRange is 54.
     */
    private int scrollRange;

    /**
     * actionTable row used by "a" and by both scrollRange computations; it is 0.
     */
    private byte sequenceId = 0;

    /**
     * actionTable row that enterState("aa") makes current; it is 1, the two-entry row {10, 11}.
     */
    private byte defaultSequence = 1;

    /**
     * Car on the left or own side. setup builds it from Constants.currentRow - 100, and the mode
     * pickers rebuild it whenever the selected mode changes.
     */
    private Car leftButton;

    /**
     * Car on the opponent side. In "af" it stays null when there is no slot data, and update, the
     * key handlers, paint and onCommand all test that null.
     */
    private Car rightButton;

    /**
     * Facing passed to setFlipped when Cars are placed or rebuilt. "o" sets it true; the other
     * match states set it false.
     */
    private boolean flipped;

    /**
     * Left x of leftButton: leftMargin in "o" and "af", or right-aligned (screen width -
     * rightMargin - Car width) in "ae" and "aa".
     */
    private int leftX;

    /**
     * Left x of rightButton, right-aligned as screen width - rightMargin - Car width.
     */
    private int rightX;

    /**
     * Shared arrays from Constants, not copies; dispose() only drops these references.
     */
    private String[] modeLabels = Constants.fighterNames;

    /**
     * Shared Constants.opponentNames, indexed by opponent mode for the right-hand label in "p" and
     * "af".
     */
    private String[] modeCodes = Constants.opponentNames;

    /**
     * Gap between the left screen edge and a left-placed Car.
     */
    private int leftMargin = 2;

    /**
     * Gap between the right screen edge and a right-aligned Car; the right arrow tabs in "p" and
     * "af" are also placed from it.
     */
    private int rightMargin = 10;

    /**
     * Row labels of "n" from keys Q0 to Q2. Row 2 is not drawn as text; enterState puts it in the
     * panel ticker, which scrolls in its place.
     */
    private String[] menuLabels;

    /* Selectable values per menu row. */
    private String[][] subLabels;

    /**
     * Row 0 values of "n", turned into "1:00", "3:00" and "5:00".
     */
    private final int[] roundMinutes = { 1, 3, 5 };

    /**
     * Row 1 values of "n", shown as the plain numbers 1, 3 and 5.
     */
    private final int[] roundCounts = { 1, 3, 5 };

    /* Selected value index for each menu row. */
    private int[] selections = { 0, 0, 0, 0 };

    /**
     * Highlighted row in "i" and "n", wrapping at both ends. In "aa" it is a saved cursor offset
     * paired with scrollTarget; while it is 0, up and down move scrollTarget2 instead.
     */
    private int cursorIndex;

    /**
     * Current pick: the mode in "o" and "ae", the opponent in "p", the slot in "af", and the
     * training 0 to 4 in "an".
     */
    private int selectedIndex;

    /**
     * Extra distance between a left arrow tab and the point it is measured from: the Car centre in
     * "o"/"ae", or the right margin in "p"/"af".
     */
    private int padX = 10;

    /**
     * Vertical gap between option rows, and the gap between a highlighted box and its arrow tabs.
     */
    private int spacing = 4;

    /* Option box size {w, h}. */
    private int[] boxSize = { 50, 16 };

    /**
     * Left edge of the option boxes in "i" and "n": 90 % of the screen width minus the box width,
     * so a 240 px screen gives 216 - 50 = 166.
     */
    private int boxX = (super.canvas.getWidth() * 9 / 10) - boxSize[0];

    /**
     * Reference x of the ticker column; the ticker starts at rightColumnX - colWidth + iconGap. It
     * lies near the right edge in "af", "ae" and "p", and at textPad / 2 + colWidth otherwise.
     */
    private int rightColumnX;

    /**
     * Column width, set to 56 in the match states; the ticker there is colWidth * 2 - iconGap * 2
     * = 104 px wide.
     */
    private int colWidth;

    /**
     * Height passed for the ticker in "o" and "ae"; set to 15.
     */
    private int rowSpan;

    /**
     * Largest value of bounceOffset, the number of pixels the arrow tabs are pushed outward as
     * they bob.
     */
    private byte bounceMax = 8;

    /**
     * Scale of each bounce step. update adds max((bounceMax - bounceOffset) * bounceSpeed /
     * bounceMax, 1), so the first step up from 0 is 8 * 6 / 8 = 6.
     */
    private byte bounceSpeed = 6;

    /**
     * Current outward push of the arrow tabs, kept within 0 to bounceMax by update().
     */
    private byte bounceOffset;

    /**
     * Direction of the bounce; it flips to false at bounceMax and back to true once the offset is
     * at 0 or below.
     */
    private boolean bounceUp = true;

    /* Set when the selection moved left/right; cleared after the highlighted arrow is drawn. */
    private boolean scrollLeft = false;

    /**
     * Set by a right key and cleared by paint after it draws the highlighted right arrow, so the
     * highlight lasts one frame per press.
     */
    private boolean scrollRight = false;

    /**
     * Set to 10 in setup. Gauge bars are charWidth * cols wide before the bevel insets, which is
     * 30 px for 3 columns and 40 px for 4.
     */
    private int charWidth;

    /**
     * Set to 6 in setup. It is the gauge bar height, and lineHeight + 4 = 10 px is the row pitch
     * of the six stat rows.
     */
    private int lineHeight;

    /**
     * Six stat names from keys A0 to A5, one per gauge row in the match states.
     */
    private String[] optionLabels;

    /**
     * Tick count that ends the intro of "aa" and "p". Code sets frameCounter to endFrame + 1 to
     * mark the intro as finished or skipped.
     */
    private byte endFrame = 20;

    /**
     * Six displayed stat values that updateGauge eases toward a Car's values. Each match-state
     * entry reallocates it to zeros, so the bars grow from empty.
     */
    private int[] gauge;

    /**
     * Holds two things. In "an" it is the remaining slide distance, from +slideLimit or
     * -slideLimit down to 0. In the match states it is the mode whose values updateGauge is
     * showing.
     */
    private byte slideOffset;

    /**
     * Amount each gauge entry drops per tick while the gauges drain before switching to another
     * mode.
     */
    private byte slideStep = 10;

    /**
     * Amount each gauge entry rises per tick toward its target, clamped at the target.
     */
    private byte gaugeStep = 4;

    /**
     * 1-based row in board of the opponent mode, or 0 when absent.
     */
    private byte opponentRank;

    /**
     * Width of the side columns holding the two win counts in series mode; set to 40, so each
     * count is centred 20 px in from its edge.
     */
    private int headerWidth;

    /**
     * Gap between the character sprite and its arrows; only labelPad / 4, which is 6 px, is used.
     */
    private int labelPad = 25;

    /**
     * Number of training slots in "an"; set to 5. The side arrows are drawn only when it exceeds
     * 1.
     */
    private int slotCount;

    /**
     * Training slot that is sliding out in "an". When the slide ends, advanceSlot() sets it to
     * selectedIndex.
     */
    private byte activeSlot;

    /**
     * Starting slide distance in "an": +10 after a left key and -10 after a right key.
     */
    private byte slideLimit = (byte) 10;

    /**
     * paint divides by slideLimit - slideDivisor, which is 8, so at offset 10 the title is moved
     * by 10 / 8 of the display width.
     */
    private byte slideDivisor = (byte) 2;

    /**
     * Set when a training has been applied in "an". While it is set, the slot keys are ignored and
     * paint shows the result panel.
     */
    private boolean trainingResultShown = false;

    /* Rectangle {x, y, w, h}. */
    private int[] headerRect;

    /**
     * Training names from keys T0 to T4, one per slot.
     */
    private String[] slotTitles;

    /**
     * Scrolling descriptions from keys T5 to T9; slot i uses key T(i + 5).
     */
    private String[] slotSubtitles;

    /**
     * Each training name wrapped to 3 / 4 of the screen width. paint stacks the lines when a name
     * wraps and draws the name on one line otherwise.
     */
    private String[][] wrappedSlots;

    /**
     * Rows of ints per slot. In "af", getChallenges() rows hold the mode at [0] and the cost at
     * [2]; in "aa" there is one row from getLastPick(), which hasSaveData() checks.
     */
    private int[][] slotData;

    /**
     * Ticks since entering a match state. It is reset to 0 on entry and stops rising at maxPause +
     * 1.
     */
    private int pauseTicks;

    /**
     * Limit for pauseTicks; the counter stops at 61.
     */
    private int maxPause = 60;

    /**
     * Text renderer of the canvas, fetched in setup(). enterState and paint use it, so setup must
     * run before either of them.
     */
    private GameFont font;

    /* Set while a dialog is shown; blocks menu navigation. */
    private boolean dialogOpen;

    /**
     * Trainings allowed between two career bouts, indexed by stage (0-4).
     */
    private byte[] trainingLimits = new byte[] { 1, 1, 2, 3, 3 };

    /**
     * True while "g" is showing one of its help pages. It decides where the -7 command goes and
     * which layout paint uses.
     */
    private boolean helpPageShown;

    /* Heights of the black bands {top, bottom}. */
    private int[] edgeBands = { 46, 22 };

    /**
     * Text of key Z0, shown framed in "af" when getChallenges() returned null.
     */
    private String notice;

    /**
     * Picks the starting state: "m" (stateNames[0]) when no message is given, otherwise the string
     * the message holds after reset(). The HUD panel comes from the controller, which must be a
     * ResourceUtil.
     */
    public GameScreen(GameView controller, Message initialMsg) {
        super("cup", null, null, controller);
        String target;
        if (initialMsg == null) {
            target = this.stateNames[0];
        } else {
            initialMsg.reset();
            target = initialMsg.readString();
        }
        this.state = target;
        this.panel = ((ResourceUtil) controller).hud;
    }

    /**
     * Loads the data of the group the starting state belongs to ("m", "a", "n", or every other
     * state) and then enters that state. loadProgress rises to 100 along the way.
     */
    @Override
    public final void setup() {
        // font is needed by enterState and paint, so it is fetched before any branch runs.
        this.font = ((ResourceUtil) this.canvas).textRenderer;

        // "m" group: the two Cars shown later in "c", the logo sheet and the sound question for
        // "l".
        if (this.state.equals(this.stateNames[0])) {
            this.loadProgress = 20;
            this.loadProgress = 25;
            // Both Cars get the current difficulty from ResourceUtil. rightButton is centred
            // horizontally; its y is the screen height minus half the bottom margin minus the
            // track offset, plus 5.
            this.rightButton = new Car(this.canvas, true, (byte) 1,
                    ((ResourceUtil) this.canvas).difficulty, true);
            // The buttons sit half the soft-key height plus the icon height above the bottom.
            // Adding 5 moves them 5 px lower.
            this.rightButton.setPosition(
                    this.canvas.getWidth() / 2,
                    this.canvas.getHeight() - PanelRenderer.bottomMargin / 2
                            - this.rightButton.engine.track.getOffsetY() + 5);
            // leftButton sits one Car width left of where a centred Car would be; on a 240 px
            // screen with a 40 px Car, (240 - 40) / 2 - 40 = 60.
            this.rightButton.setFlipped(false);
            this.leftButton = new Car(this.canvas, true, (byte) 0,
                    ((ResourceUtil) this.canvas).difficulty, false);
            this.leftButton.setPosition(
                    (this.canvas.getWidth() - this.leftButton.getSize()[0]) / 2
                            - this.leftButton.getSize()[0],
                    this.canvas.getHeight() - PanelRenderer.bottomMargin / 2
                            - this.leftButton.engine.track.getOffsetY() + 5);
            // The logo sheet is loaded only here, so "m" must be the starting state for paint to
            // draw the logo.
            this.logoSprite = ((ResourceUtil) this.canvas).loadSprite("logo", ".png");
            this.loadProgress = 40;
            this.soundQuestion = ((ResourceUtil) this.canvas).getString("C1");
        }

        else if (this.state.equals("a")) {
            // "a" group: the main menu and every screen opened from it. Both mode flags are
            // cleared, so no series or career mode carries over.
            ResourceUtil.seriesMode = false;
            ResourceUtil.careerMode = false;
            this.loadProgress = 20;
            // Character sheet 0 shows the main-menu actions; "aa" later switches to sheet 1.
            this.characterSprite = ((ResourceUtil) this.canvas).getCharacters()[0];
            this.backgroundSprite = ((ResourceUtil) this.canvas).loadSprite("001", ".png");
            this.backgroundSprite.setPosition(
                    (this.canvas.getWidth() - this.backgroundSprite.width) / 2, 2);
            // stepSize must be set before scrollRange, which is derived from it.
            this.stepSize = this.frameStep;
            this.loadProgress = 40;
            // With row 0's seven entries and stepSize 18, scrollRange is 6 * 18 = 108 and
            // halfRange is 54.
            this.scrollRange = (this.actionTable[this.sequenceId].length - 1) * this.stepSize;
            this.halfRange = this.scrollRange / 2;

            this.loadProgress = 60;
            // Version line: text of key C8, a space, then the MIDlet-Version property, wrapped to
            // the width in ALIGN_WRAP[2].
            String verPrefix = ((ResourceUtil) this.canvas).getString("C8");
            String verText = new StringBuffer().append(verPrefix).append(" ")
                    .append(this.canvas.midlet.getAppProperty("MIDlet-Version"))
                    .toString();
            this.versionLines = this.font.wrap(verText, ResourceUtil.ALIGN_WRAP[2]);
            this.loadProgress = 70;
            // The delete question is loaded here for both "k" (from settings) and "ac" (from
            // "ab").
            this.deleteQuestion = ((ResourceUtil) this.canvas).getString("C10");
            this.buttonLabels = new String[6];
            this.helpTexts = new String[5];
            // Keys C2 to C7: entry i uses key C(2 + i).
            for (int i = 0; i < this.buttonLabels.length; i++) {
                this.buttonLabels[i] = ((ResourceUtil) this.canvas)
                        .getString(new StringBuffer().append("C").append(2 + i).toString());
            }
            // Keys C18 to C22: entry i uses key C(18 + i).
            for (int i = 0; i < this.helpTexts.length; i++) {
                this.helpTexts[i] = ((ResourceUtil) this.canvas)
                        .getString(new StringBuffer().append("C").append(18 + i).toString());
            }
            // Label keys O0 and O2 for the settings rows.
            this.settingLabels = new String[2];
            this.settingLabels[0] = ((ResourceUtil) this.canvas).getString("O0");
            this.settingLabels[1] = ((ResourceUtil) this.canvas).getString("O2");
            // Value keys O3, O4 and O2; paint maps on to 0 and off to 1.
            this.settingValues = new String[3];
            this.settingValues[0] = ((ResourceUtil) this.canvas).getString("O3");
            this.settingValues[1] = ((ResourceUtil) this.canvas).getString("O4");
            this.settingValues[2] = ((ResourceUtil) this.canvas).getString("O2");
        }

        else if (this.state.equals("n")) {
            // "n" group: nothing to load here, because enterState("n") builds its own labels; only
            // progress is reported.
            this.loadProgress = 20;
            this.loadProgress = 40;
            this.loadProgress = 60;
            this.loadProgress = 70;
        }

        else {
            // Every other state is in the match and career group. frameCounter starts above
            // endFrame, so no intro runs unless a branch below resets it.
            this.frameCounter = this.endFrame + 1;
            // "af" replaces both Cars: the left one from Constants.currentRow and the right one
            // from Constants.opponent.
            if (this.state.equals("af")) {
                this.loadProgress = 20;
                // The old Car is disposed before it is replaced.
                if (this.leftButton != null) {
                    this.leftButton.dispose();
                }
                // Constants.currentRow carries an offset of 100. Subtracting it gives the index
                // into modeLabels, so currentRow 101 gives index 1.
                byte vIdx = ((ResourceUtil) this.canvas).difficulty;
                this.leftButton = new Car(this.canvas, true,
                        (byte) (Constants.currentRow - 100), vIdx, false);
                this.loadProgress = 30;
                // Any previous opponent Car is disposed before the new one is built.
                if (this.rightButton != null) {
                    this.rightButton.dispose();
                }
                if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
                    // 1 - currentRow + 100 picks the other of the first two entries:
                    // currentRow 100 gives 1, and 101 gives 0.
                    this.rightButton = new Car(this.canvas, true,
                            (byte) (1 - Constants.currentRow + 100), vIdx, true);
                    // setIndex gets -((1 - (currentRow - 100)) + 2): currentRow 100 gives -3 and
                    // currentRow 101 gives -2.
                    this.rightButton.setIndex((byte) -((1 - (Constants.currentRow - 100)) + 2), false);
                    this.rightButton.setFlipped(false);
                } else {
                    // Any other opponent is a Car flagged false, using the opponent id as its
                    // index.
                    this.rightButton = new Car(this.canvas, false,
                            Constants.opponent, vIdx, true);
                }
                this.loadProgress = 40;
            } else {
                // Remaining states of the group, such as "o", "ae", "p", "aa" and "lf".
                this.loadProgress = 20;
                // "o" and "ae" always start from mode 0 (currentRow 100) and restart the intro
                // counter at 0.
                if (this.state.equals("o") || this.state.equals("ae")) {
                    Constants.currentRow = 100;
                    this.frameCounter = 0;
                }
                // The progress values 21 and 22 bracket the disposal of the old left Car.
                if (this.leftButton != null) {
                    this.loadProgress = 21;
                    this.leftButton.dispose();
                    this.loadProgress = 22;
                }
                this.loadProgress = 25;
                byte vIdx2 = ((ResourceUtil) this.canvas).difficulty;
                // "aa", "ae" and "lf" build the left Car with the last argument true; the other
                // states pass false.
                if (!this.state.equals("aa") && !this.state.equals("ae") && !this.state.equals("lf")) {
                    this.leftButton = new Car(this.canvas, true,
                            (byte) (Constants.currentRow - 100), vIdx2, false);
                } else {
                    this.leftButton = new Car(this.canvas, true,
                            (byte) (Constants.currentRow - 100), vIdx2, true);
                }
                this.loadProgress = 40;
                // The match group needs stepSize as well, because "aa" scrolls its list with it.
                this.stepSize = this.frameStep;
            }
            // Gauge geometry: bars are charWidth * cols wide and lineHeight tall.
            this.charWidth = 10;
            this.lineHeight = 6;
            this.loadProgress = 60;
            // Stat names: keys A0 to A5.
            this.optionLabels = new String[6];
            for (int i = 0; i < this.optionLabels.length; i++) {
                this.optionLabels[i] = ((ResourceUtil) this.canvas)
                        .getString(new StringBuffer().append("A").append(i).toString());
            }
            // Constants.init() runs on every setup of this group, before the gauges are rebuilt.
            Constants.init();
            this.gauge = null;
            // A fresh six-entry gauge of zeros, so the bars animate in from empty.
            this.gauge = new int[6];
            this.loadProgress = 70;
            // In series mode, "p" moves the left Car to the left margin, vertically centred.
            if (ResourceUtil.seriesMode && this.state.equals("p")) {
                this.leftButton.setPosition(this.leftMargin,
                        this.canvas.getHeight() / 2);
            }
        }
        // enterState needs everything loaded above, so it runs last; progress reaches 100 only
        // after it returns.
        this.enterState(this.state);
        this.loadProgress = 80;
        this.loadProgress = 100;
    }

    /**
     * Sets up the panel, soft keys and per-state fields for the state being entered. Each branch
     * returns, so only one runs, and each relies on setup() having loaded the data for its group.
     */
    private void enterState(String state) {
        if (state.equals("l")) {
            // "l": a two-row yes/no list two font lines tall, with its top at the vertical centre
            // minus half a font height. With a 12 px font on a 240 px screen, the panel is 200 px
            // wide at x 20.
            int panelH = this.font.getHeight() * 2;
            int panelW = this.canvas.getWidth() - this.sideMargin * 2;
            int panelX = this.canvas.getWidth() / 2 - panelW / 2;
            int panelY = this.canvas.getHeight() / 2 - this.font.getHeight() / 2;
            this.panel.setLines(new String[] { ResourceUtil.labelYes, ResourceUtil.labelNo },
                    new int[] { panelX, panelY, panelW, panelH + this.gap },
                    new int[] { panelW, panelH / 2 }, ResourceUtil.DEFAULT_STYLE, true);

            // Preselect the second row; confirming it switches sound off in onKeysPressed.
            this.panel.cursor = 1;
            return;
        }

        if (state.equals("c")) {
            // frameCounter restarts so the blink of the credit lines starts in phase.
            this.frameCounter = 0;
            this.creditLines = this.font.wrap(
                    ((ResourceUtil) this.canvas).getString("C"),
                    this.canvas.getWidth());
            this.iconSprite = ((ResourceUtil) this.canvas).loadSprite("912", ".png");
            // Icon centred horizontally with its bottom 2 px above the screen bottom.
            this.iconSprite.setPosition(
                    (this.canvas.getWidth() - this.iconSprite.width) / 2,
                    this.canvas.getHeight() - (2 + this.iconSprite.height));
            this.backgroundSprite = ((ResourceUtil) this.canvas).loadSprite("001", ".png");
            this.backgroundSprite.setPosition(
                    (this.canvas.getWidth() - this.backgroundSprite.width) / 2, 2);
            return;
        }

        if (state.equals("a")) {
            // Re-entering "a" clears seriesMode, which ends any series started from action 6.
            ResourceUtil.seriesMode = false;
            this.sequenceIndex = this.sequenceId;
            return;
        }

        // "aa" reuses the saved selection. The targets are cursorIndex * stepSize and -(stepIndex
        // - cursorIndex) * stepSize, while the positions restart at 0; so stepIndex 1 with cursor
        // 0 eases scrollPos2 from 0 to -18.
        if (state.equals("aa")) {
            this.sequenceIndex = this.defaultSequence;
            this.stepIndex = this.savedStepIndex;
            this.cursorIndex = this.savedCursor;
            this.scrollTarget = this.cursorIndex * this.stepSize;
            this.scrollTarget2 = -(this.stepIndex - this.cursorIndex) * this.stepSize;
            this.scrollPos = 0;
            this.scrollPos2 = 0;
            // scrollRange is computed from row sequenceId, which stays 0 here, even though "aa"
            // shows row 1.
            this.scrollRange = (this.actionTable[this.sequenceId].length - 1) * this.stepSize;
            this.halfRange = this.scrollRange / 2;
            // One slot row from getLastPick(), so hasSaveData() can test slotData[0].
            this.slotData = new int[1][];
            this.slotData[0] = ((ResourceUtil) this.canvas).getLastPick();
            if (this.hasSaveData()) {
                this.animFrame = 0;
            }
            ((ResourceUtil) this.canvas).setPage((byte) 1);
            // The left Car is right-aligned: screen width minus rightMargin minus its width.
            this.leftX = this.canvas.getWidth() - this.rightMargin
                    - this.leftButton.getSize()[0];
            // frameCounter is set above endFrame, which marks the intro as done; the
            // setStatus(10000, 0) call below runs only while frameCounter is at most endFrame.
            this.frameCounter = this.endFrame + 1;
            this.characterSprite = ((ResourceUtil) this.canvas).getCharacters()[1];
            this.leftButton.setPosition(this.leftX,
                    this.canvas.getHeight() / 2);
            this.flipped = false;
            this.leftButton.setFlipped(false);
            if (this.frameCounter <= this.endFrame) {
                this.leftButton.engine.setStatus(10000, 0);
            }
            // Hint text for the dialog that action 11 opens when the training limit is reached.
            this.hintText = ((ResourceUtil) this.canvas).getString("C17");
            this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
            return;
        }

        if (state.equals("k") || state.equals("ac")) {
            // "k"/"ac": a text panel 2 * rowHeight = 60 px tall plus gap, centred vertically; on a
            // 320 px screen panelY is 160 - 65 / 2 = 128.
            int panelH = this.rowHeight * 2;
            int panelY = this.canvas.getHeight() / 2 - (panelH + this.gap) / 2;
            int panelW = this.canvas.getWidth() - this.marginX * 2;
            this.panel.setText(this.deleteQuestion, new int[] { this.marginX, panelY, panelW, panelH + this.gap },
                    ResourceUtil.DEFAULT_STYLE, false);

            // onCommand for "k" and "ac" reacts to command types -6 and -7.
            this.setSoftKeys(ResourceUtil.labelYes, ResourceUtil.labelNo);
            return;
        }

        if (state.equals("d")) {
            ((ResourceUtil) this.canvas).setPage((byte) 6);
            this.panel.setLines(this.versionLines,
                    ResourceUtil.ALIGN_WRAP, ResourceUtil.DEFAULT_STYLE, false);
            this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
            return;
        }

        if (state.equals("e")) {
            ((ResourceUtil) this.canvas).setPage((byte) 5);

            // "e": a three-row list of buttonLabels 0 to 2. Each row is one font height, since
            // padding[1] is panelH / 3.
            String[] lines = new String[] { this.buttonLabels[0], this.buttonLabels[1],
                    this.buttonLabels[2] };
            int panelH = this.font.getHeight() * lines.length;
            int panelW = this.canvas.getWidth() - this.sideMargin * 2;
            int panelX = this.canvas.getWidth() / 2 - panelW / 2;
            int panelY = this.canvas.getHeight() / 2 - (panelH + this.gap) / 2;
            int[] panelBounds = new int[] { panelX, panelY, panelW, panelH + this.gap };
            int[] padding = new int[] { panelW, panelH / lines.length };

            // The last argument true is the same one the selectable lists "l", "g", "ab" and "ad"
            // pass; the text panels pass false.
            this.panel.setLines(lines, panelBounds, padding, ResourceUtil.DEFAULT_STYLE, true);
            this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
            return;
        }

        if (state.equals("f")) {
            // "f" shows help text 0 as wrapped text.
            this.panel.setText(this.helpTexts[0],
                    ResourceUtil.ALIGN_WRAP, ResourceUtil.DEFAULT_STYLE, false);
            this.setSoftKeys(ResourceUtil.BACK_EVENT,
                    ResourceUtil.CANCEL_EVENT);
            return;
        }

        if (state.equals("g")) {
            // "g" is laid out like "e", using buttonLabels 3 to 5; confirming a row replaces the
            // list with a help page.
            String[] lines = new String[] { this.buttonLabels[3], this.buttonLabels[4],
                    this.buttonLabels[5] };
            int panelH = this.font.getHeight() * lines.length;
            int panelW = this.canvas.getWidth() - this.sideMargin * 2;
            int panelX = this.canvas.getWidth() / 2 - panelW / 2;
            int panelY = this.canvas.getHeight() / 2 - (panelH + this.gap) / 2;
            int[] panelBounds = new int[] { panelX, panelY, panelW, panelH + this.gap };
            int[] padding = new int[] { panelW, panelH / lines.length };
            this.panel.setLines(lines, panelBounds, padding, ResourceUtil.DEFAULT_STYLE, true);
            this.setSoftKeys(ResourceUtil.BACK_EVENT,
                    ResourceUtil.CANCEL_EVENT);
            return;
        }

        if (state.equals("h")) {
            // "h" shows help text 1 as wrapped text.
            this.panel.setText(this.helpTexts[1],
                    ResourceUtil.ALIGN_WRAP, ResourceUtil.DEFAULT_STYLE, false);
            this.setSoftKeys(ResourceUtil.BACK_EVENT,
                    ResourceUtil.CANCEL_EVENT);
            return;
        }

        if (state.equals("i")) {
            // "i" fills two panel items: settingLabels[1] with 0, and settingValues[2] with 23.
            this.panel.setItemCount(2);
            this.panel.setItemText(this.settingLabels[1], 0, 0);
            this.panel.setItemText(this.settingValues[2], 1, 23);
            this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
            return;
        }

        if (state.equals("n")) {
            ((ResourceUtil) this.canvas).setPage((byte) 7);
            // "n": row labels from keys Q0 to Q2.
            this.menuLabels = new String[3];
            for (int i = 0; i < this.menuLabels.length; i++) {
                this.menuLabels[i] = ((ResourceUtil) this.canvas)
                        .getString(new StringBuffer().append("Q").append(i).toString());
            }
            // selections is reallocated to zeros on each entry, so every row starts at its first
            // value.
            this.selections = null;
            this.selections = new int[this.menuLabels.length];
            this.subLabels = new String[this.menuLabels.length][];
            this.subLabels[0] = new String[this.roundMinutes.length];
            // Row 0 values read "1:00", "3:00" and "5:00".
            for (int i = 0; i < this.subLabels[0].length; i++) {
                this.subLabels[0][i] = new StringBuffer().append(this.roundMinutes[i]).append(":00").toString();
            }
            this.subLabels[1] = new String[this.roundCounts.length];
            for (int i = 0; i < this.subLabels[1].length; i++) {
                // Row 1 values are the bare numbers.
                this.subLabels[1][i] = new StringBuffer().append("").append(this.roundCounts[i])
                        .toString();
            }
            this.subLabels[2] = new String[3];
            // Row 2 values use keys Q4 to Q6, the same keys that "ad" offers.
            for (int i = 0; i < this.subLabels[2].length; i++) {
                this.subLabels[2][i] = ((ResourceUtil) this.canvas)
                        .getString(new StringBuffer().append("Q").append(4 + i).toString());
            }
            // The ticker shows the label of row 2, which paint draws in that row's label area.
            this.panel.setTicker(this.menuLabels[2]);
            this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.OK_EVENT);
            return;
        }

        if (state.equals("o") || state.equals("ae") || state.equals("af") || state.equals("p")) {
            // "o": the Car at the left margin, vertically centred, facing the other way (flipped
            // true); the ticker shows the selected mode's name.
            if (state.equals("o")) {
                this.pauseTicks = 0;
                ((ResourceUtil) this.canvas).setPage((byte) 0);
                this.leftX = this.leftMargin;
                this.leftButton.setPosition(this.leftX,
                        this.canvas.getHeight() / 2);
                // At this point selectedIndex still holds its earlier value; it is set from
                // currentRow further down.
                this.panel.setTicker(this.modeLabels[this.selectedIndex]);
                this.flipped = true;
                this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.OK_EVENT);
            } else if (state.equals("ae")) {
                this.pauseTicks = 0;
                ((ResourceUtil) this.canvas).setPage((byte) 0);
                this.leftX = this.canvas.getWidth() - this.rightMargin
                        - this.leftButton.getSize()[0];
                this.leftButton.setPosition(this.leftX,
                        this.canvas.getHeight() / 2);
                this.panel.setTicker(this.modeLabels[this.selectedIndex]);
                this.flipped = false;
                this.leftButton.setFlipped(this.flipped);
                this.hintText = ((ResourceUtil) this.canvas).getString("C17");
                this.setSoftKeys(ResourceUtil.CANCEL_EVENT,
                        ResourceUtil.OK_EVENT);
            } else if (state.equals("af")) {
                // "af": the first challenge slot is selected. The header column is 40 px wide and
                // the status text is VS.
                this.statusText = ((ResourceUtil) this.canvas).getString("VS");
                this.headerWidth = 40;
                this.selectedIndex = 0;
                if (state.equals("af")) {
                    this.pauseTicks = 0;
                    ((ResourceUtil) this.canvas).setPage((byte) 19);
                    // getChallenges() may return null; that case shows the notice instead of an
                    // opponent.
                    this.slotData = ((ResourceUtil) this.canvas).getChallenges();
                    this.setSoftKeys(ResourceUtil.CANCEL_EVENT,
                            ResourceUtil.OK_EVENT);
                }
                // mode -1 marks missing slot data. Then rightButton stays null, which update(),
                // onKeysPressed(), paint() and onCommand() all treat as the notice screen.
                int mode;
                if (this.slotData == null) {
                    mode = -1;
                } else {
                    // Mode of slot 0, the slot shown first.
                    mode = this.slotData[this.selectedIndex][0];
                }
                if (mode != -1) {
                    this.flipped = false;
                    this.leftX = this.leftMargin;
                    // The own Car sits at the left margin and gets setFlipped(!flipped), i.e.
                    // true.
                    this.leftButton.setPosition(this.leftX,
                            this.canvas.getHeight() / 2);
                    this.leftButton.setFlipped(!this.flipped);
                    if (this.rightButton != null) {
                        this.rightButton.dispose();
                    }
                    byte vIdx = ((ResourceUtil) this.canvas).difficulty;
                    this.panel.setItemCount(2);
                    // Item 0 shows the own mode's name, passing 13.
                    this.panel.setItemText(this.modeLabels[Constants.currentRow - 100], 0, 13);
                    if (mode == ResourceUtil.SPECIAL_MODE) {
                        // For SPECIAL_MODE the opponent is the other of the first two fighters,
                        // built like the left Car (flag true) and named from fighterNames.
                        this.rightButton = new Car(this.canvas, true,
                                (byte) (1 - Constants.currentRow + 100), vIdx, true);
                        this.panel.setItemText(Constants.fighterNames[1 - Constants.currentRow
                                + 100], 1, 0);
                    } else {
                        // Any other mode builds a Car flagged false and takes its label from
                        // modeCodes.
                        this.rightButton = new Car(this.canvas, false, (byte) mode, vIdx,
                                true);
                        this.panel.setItemText(this.modeCodes[mode], 1, 0);
                    }
                    // Finds the last row of board whose first value is this mode and stores it
                    // 1-based: a match at row 2 gives 3, and no match leaves 0.
                    int rowNumber = 0;
                    for (int i = 0; i < ((ResourceUtil) this.canvas).board.length; i++) {
                        if (((ResourceUtil) this.canvas).board[i][0] == mode) {
                            rowNumber = i + 1;
                        }
                    }
                    this.opponentRank = (byte) rowNumber;
                    // The opponent Car is right-aligned and vertically centred.
                    this.rightX = this.canvas.getWidth() - this.rightMargin
                            - this.rightButton.getSize()[0];
                    this.rightButton.setPosition(this.rightX,
                            this.canvas.getHeight() / 2);
                    this.rightButton.setFlipped(this.flipped);
                    // Constants.opponent mirrors the shown opponent. onKeysPressed rebuilds the right button only
                    // when a newly selected slot's mode differs from it.
                    Constants.opponent = (byte) mode;
                } else {
                    if (this.rightButton != null) {
                        this.rightButton.dispose();
                    }
                    this.rightButton = null;
                    // Notice Z0 in a framed text panel, with only a CANCEL soft key.
                    this.notice = ((ResourceUtil) this.canvas).getString("Z0");
                    this.panel.setText(this.notice, ResourceUtil.FRAME_BOX,
                            ResourceUtil.DEFAULT_STYLE, false);
                    this.setSoftKeys(ResourceUtil.CANCEL_EVENT, null);
                }
            } else if (state.equals("p")) {
                // "p": the opponent Car is rebuilt from scratch, with the header set as in "af".
                this.pauseTicks = 0;
                if (this.rightButton != null) {
                    this.rightButton.dispose();
                }
                this.selectedIndex = 0;
                if (this.statusText != null) {
                    this.statusText = null;
                }
                this.statusText = ((ResourceUtil) this.canvas).getString("VS");
                this.headerWidth = 40;
                // "p" uses gameSelections[slotDifficulty], stored by onCommand in "n", as the
                // button's character index.
                byte vIdx = (byte) ((ResourceUtil) this.canvas).gameSelections[ResourceUtil.slotDifficulty];
                // Outside series mode the opponent starts at mode 0 and can be changed with left
                // and right.
                if (!ResourceUtil.seriesMode) {
                    Constants.opponent = 0;
                    this.rightButton = new Car(this.canvas, false, (byte) 0, vIdx, true);
                    ((ResourceUtil) this.canvas).setPage((byte) 19);
                } else {
                    // In series mode the opponent is always SPECIAL_MODE, so the key handler does
                    // not let it change.
                    Constants.opponent = ResourceUtil.SPECIAL_MODE;
                    if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
                        this.rightButton = new Car(this.canvas, true,
                                (byte) (1 - Constants.currentRow + 100), vIdx, true);
                        this.rightButton.setIndex((byte) -((1 - (Constants.currentRow - 100)) + 2), false);
                        this.rightButton.setFlipped(false);
                    } else {
                        this.rightButton = new Car(this.canvas, false, Constants.opponent,
                                vIdx, true);
                    }
                    // Key W captions the win counts; the page number differs from the free-choice
                    // case.
                    this.promptText = ((ResourceUtil) this.canvas).getString("W");
                    ((ResourceUtil) this.canvas).setPage((byte) 41);
                }
                this.flipped = false;
                // The opponent Car is right-aligned, vertically centred and unflipped.
                this.rightButton.setFlipped(this.flipped);
                this.rightX = this.canvas.getWidth() - this.rightMargin
                        - this.rightButton.getSize()[0];
                this.rightButton.setPosition(this.rightX,
                        this.canvas.getHeight() / 2);
                // "p" starts with the intro marked as finished.
                this.frameCounter = this.endFrame + 1;
                this.panel.setItemCount(2);
                // Item 0 names the own mode and item 1 names the opponent, using fighter names for
                // SPECIAL_MODE and modeCodes otherwise.
                this.panel.setItemText(this.modeLabels[Constants.currentRow - 100], 0, 0);
                if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
                    this.panel.setItemText(this.modeLabels[(byte) (1 - Constants.currentRow + 100)],
                            1, 0);
                } else {
                    this.panel.setItemText(this.modeCodes[Constants.opponent], 1, 0);
                }
                // labelStart starts the match in onCommand, but only once frameCounter exceeds
                // endFrame.
                this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.labelStart);
            } else {
                this.flipped = false;
                this.setSoftKeys(ResourceUtil.CANCEL_EVENT,
                        ResourceUtil.OK_EVENT);
            }
            // Column geometry shared by the match states: 56 px columns and a 15 px ticker.
            this.colWidth = 56;
            this.rowSpan = 15;
            if (state.equals("af") || state.equals("ae") || state.equals("p")) {
                // Right-column layout: on a 240 px screen, 240 - 56 - 2 = 182.
                this.rightColumnX = this.canvas.getWidth() - this.colWidth - this.textPad / 2;
            } else {
                // "o" uses the left layout, textPad / 2 + colWidth = 58, and re-applies the Car's
                // facing.
                this.rightColumnX = this.textPad / 2 + this.colWidth;
                this.leftButton.setFlipped(this.flipped);
                // In "o" the selection starts at the current mode's index (currentRow minus
                // 100).
                this.selectedIndex = Constants.currentRow - 100;
            }
            // slideOffset starts as 1 for selectedIndex 0 or 1 and as 0 otherwise, which differs
            // from the mode of the first updateGauge call. For mode 0 the first call sees 1 != 0,
            // finds the gauge all zero and adopts mode 0, and the bars then rise.
            this.slideOffset = this.selectedIndex + 1 > 2 ? (byte) 0 : (byte) 1;
            this.gauge = null;
            // Fresh zeros, so the new mode's bars grow from empty.
            this.gauge = new int[6];
            return;
        }

        if (state.equals("ab")) {
            // "ab": a two-row list (keys C12, C13) sized to its widest label plus textPad; labels
            // 60 and 80 px wide give an 85 px panel.
            int maxWidth = 0;
            this.choiceLabels = new String[2];
            for (int i = 0; i < this.choiceLabels.length; i++) {
                this.choiceLabels[i] = ((ResourceUtil) this.canvas).getString(
                        new StringBuffer().append("C").append(i + 12).toString());
                maxWidth = Math.max(this.font.stringWidth(this.choiceLabels[i]), maxWidth);
            }
            String[] annotations = this.choiceLabels;
            int paddingW = maxWidth + this.textPad;
            int panelH = this.font.getHeight() * annotations.length;
            int panelX = (this.canvas.getWidth() - paddingW) / 2;
            int panelY = this.canvas.getHeight() / 2 - (panelH + this.gap) / 2;
            int[] panelBounds = new int[] { panelX, panelY, paddingW, panelH + this.gap };
            int padW = this.canvas.getWidth() - this.gap * 2;
            int[] padding = new int[] { padW, panelH / annotations.length };

            // Confirming a row is handled in onKeysPressed; only CANCEL is a soft key.
            this.panel.setLines(annotations, panelBounds, padding, ResourceUtil.DEFAULT_STYLE, true);
            this.setSoftKeys(ResourceUtil.CANCEL_EVENT, null);
            return;
        }

        if (state.equals("ad")) {
            // "ad" is laid out like "ab", using the three difficulty labels.
            int maxWidth = 0;
            // The three choices come from keys Q4..Q6. The chosen index becomes difficulty in
            // onKeysPressed.
            this.choiceLabels = new String[3];
            for (int i = 0; i < this.choiceLabels.length; i++) {
                this.choiceLabels[i] = ((ResourceUtil) this.canvas).getString(
                        new StringBuffer().append("Q").append(4 + i).toString());
                maxWidth = Math.max(this.font.stringWidth(this.choiceLabels[i]), maxWidth);
            }
            String[] annotations = this.choiceLabels;
            int paddingW = maxWidth + this.textPad;
            int panelH = this.font.getHeight() * annotations.length;
            int panelX = this.canvas.getWidth() / 2 - paddingW / 2;
            int panelY = this.canvas.getHeight() / 2 - (panelH + this.gap) / 2;
            int[] panelBounds = new int[] { panelX, panelY, paddingW, panelH + this.gap };
            int padW = this.canvas.getWidth() - this.gap * 2;
            int[] padding = new int[] { padW, panelH / annotations.length };

            this.panel.setLines(annotations, panelBounds, padding, ResourceUtil.DEFAULT_STYLE, true);
            this.setSoftKeys(ResourceUtil.CANCEL_EVENT, null);
            return;
        }

        if (state.equals("an")) {
            // "an": starts on training 0 with activeSlot 1. On the first tick update() sees them
            // differ and advanceSlot(), with slideOffset already 0, sets activeSlot to 0.
            this.cursorIndex = 0;
            this.selectedIndex = 0;
            this.slideOffset = 0;
            this.activeSlot = 1;

            this.setSoftKeys(ResourceUtil.CANCEL_EVENT, null);
            ((ResourceUtil) this.canvas).setPage((byte) 2);
            // Five training slots, matching the wrap at 0 and 4 in onKeysPressed.
            this.slotCount = 5;
            this.slotTitles = new String[5];
            for (int i = 0; i < this.slotTitles.length; i++) {
                this.slotTitles[i] = ((ResourceUtil) this.canvas)
                        .getString(new StringBuffer().append("T").append(i).toString());
            }
            this.slotSubtitles = new String[this.slotTitles.length];
            for (int i = 0; i < this.slotSubtitles.length; i++) {
                // Description keys follow the five title keys: T5 to T9.
                this.slotSubtitles[i] = ((ResourceUtil) this.canvas).getString(
                        new StringBuffer().append("T").append(i + this.slotTitles.length).toString());
            }
            // Titles wrap to 3 / 4 of the screen width, the width of the title display area in
            // paint.
            int wrapWidth = this.canvas.getWidth() * 3 / 4;
            this.wrappedSlots = new String[this.slotTitles.length][];
            for (int i = 0; i < this.wrappedSlots.length; i++) {
                this.wrappedSlots[i] = this.font.wrap(this.slotTitles[i], wrapWidth);
            }
            // The header area is the bottom quarter: on 240x320 it is {10, 240, 220, 80}. The
            // scroll text is 4 px narrower than that area.
            this.headerRect = new int[] { this.marginX, this.canvas.getHeight() * 3 / 4,
                    this.canvas.getWidth() - this.marginX * 2, this.canvas.getHeight() / 4 };
            this.panel.setScrollText(this.slotSubtitles[0], this.headerRect[2] - 4);
            return;
        }

        if (state.equals("lf")) {
            // A finished career shows key LA2. Otherwise key LA1 has FIELD_NAME replaced by the
            // text of key L(attempt - 1), so attempt 2 uses key L1.
            if (((ResourceUtil) this.canvas).careerComplete) {
                this.resultText = ((ResourceUtil) this.canvas).getString("LA2");
            } else {
                String key = new StringBuffer().append("L")
                        .append(((ResourceUtil) this.canvas).attempt - 1).toString();
                String suffix = ((ResourceUtil) this.canvas).getString(key);
                this.resultText = this.canvas.replaceAll(
                        ((ResourceUtil) this.canvas).getString("LA1"), ResourceUtil.FIELD_NAME, suffix);
            }
            this.panel.setText(this.resultText, ResourceUtil.FRAME_BOX,
                    ResourceUtil.DEFAULT_STYLE, false);
            // Only OK is offered; onCommand sends "a" after a finished career and "aa" otherwise.
            this.setSoftKeys(null, ResourceUtil.OK_EVENT);
        }
    }

    /**
     * One tick. "m" and "a" just advance counters. The list and match states tick the panel, ease
     * the gauges, animate the Cars and bob the arrows. Every state then eases scrollPos, and "aa"
     * also eases scrollPos2.
     */
    @Override
    public final void update() {
        if (this.state.equals("m")) {
            // The logo is done at segment 50, which is frame 100 with divisor 2, well before the
            // wrap at 1000.
            this.frameCounter = (this.frameCounter + 1) % 1000;
        } else if (this.state.equals("o") || this.state.equals("p") || this.state.equals("ae")
                || this.state.equals("af") || this.state.equals("aa") || this.state.equals("n")
                || this.state.equals("an") || this.state.equals("i")) {
            // The ticker, lines and items are ticked in each of these states, whichever the state
            // actually uses.
            this.panel.tickTicker();
            this.panel.tickLines();
            this.panel.tickItems();
            if (this.state.equals("p")) {
                // In "p" the gauges follow the opponent Car only once the intro is over.
                if (this.frameCounter >= this.endFrame) {
                    this.updateGauge(Constants.opponent, this.rightButton.getGaugeValues());
                }
            } else if (this.state.equals("aa")) {
                if (this.hasSaveData()) {
                    // The idle animation runs only when hasSaveData() reports saved progress.
                    this.animFrame = ++this.animFrame % 5;
                }
            } else if (this.state.equals("af")) {
                // On the notice screen there is no Car, so the gauges and pause counter do not
                // move.
                if (this.rightButton != null) {
                    // A special-mode opponent uses the right button's values, under the offset of
                    // the other of the first two modes.
                    if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
                        this.updateGauge(
                                (byte) (1 - Constants.currentRow + 100),
                                this.rightButton.getGaugeValues());
                    } else {
                        this.updateGauge(
                                Constants.opponent,
                                this.rightButton.getGaugeValues());
                    }
                    // pauseTicks stops at maxPause + 1.
                    if (this.pauseTicks <= this.maxPause) {
                        ++this.pauseTicks;
                    }
                }
            } else if (this.state.equals("an")) {
                // A slide is still pending while the selected slot differs from the one sliding
                // out.
                if (this.selectedIndex != this.activeSlot) {
                    this.advanceSlot();
                }
            } else if (this.state.equals("o") || this.state.equals("ae")) {
                // "o" and "ae" show the own Car's values under its mode number.
                this.updateGauge(
                        (byte) (Constants.currentRow - 100),
                        this.leftButton.getGaugeValues());
                if (this.pauseTicks <= this.maxPause) {
                    ++this.pauseTicks;
                }
            }
            // Only "p" and "af" have an opponent Car to animate.
            if ((this.state.equals("p") || this.state.equals("af")) && this.rightButton != null) {
                this.rightButton.animate();
            }
            // The list states "n", "an" and "i" have no left Car to animate.
            if (!this.state.equals("n") && !this.state.equals("an") && !this.state.equals("i")) {
                this.leftButton.animate();
            }
            // The step shrinks near the top: from 0 the offset goes 6, 7, 8, then falls 7, 6, 5,
            // 3, 0, and one more tick turns the direction back up.
            int inc = Math.max(
                    (this.bounceMax - this.bounceOffset) * this.bounceSpeed / this.bounceMax, 1);

            if (this.bounceOffset < this.bounceMax && this.bounceUp) {
                this.bounceOffset += inc;
            } else if (this.bounceOffset <= 0) {
                this.bounceUp = true;
            } else {
                this.bounceUp = false;
                this.bounceOffset -= inc;
            }
        } else if (this.state.equals("a")) {
            // "a" cycles animFrame over 0 to 5.
            this.animFrame = ++this.animFrame % 6;
        }

        /* Ease the scroll positions towards their targets. */
        if (this.scrollPos < this.scrollTarget) {
            // From 0 toward 108 with halfRange 54, the step is 1 + 108 * 54 / 108 = 55, then 1 +
            // 26 = 27. A step of 1 + d / 2 never exceeds the remaining distance d, so the position
            // never overshoots.
            this.scrollPos += 1 + (this.scrollTarget - this.scrollPos) * this.halfRange / this.scrollRange;
        } else if (this.scrollPos > this.scrollTarget) {
            this.scrollPos -= 1 + (this.scrollPos - this.scrollTarget) * this.halfRange / this.scrollRange;
        }

        // The second scroll channel belongs to the "aa" list only.
        if (this.state.equals("aa")) {
            if (this.scrollPos2 < this.scrollTarget2) {
                this.scrollPos2 += 1 + (this.scrollTarget2 - this.scrollPos2) * this.halfRange / this.scrollRange;
            } else if (this.scrollPos2 > this.scrollTarget2) {
                this.scrollPos2 -= 1 + (this.scrollPos2 - this.scrollTarget2) * this.halfRange / this.scrollRange;
            }
        }


        // The time of the most recent tick, in milliseconds.
        this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Eases gauge toward targetValue for the mode given by offset, using slideOffset as the mode
     * currently shown. On a mode change it first drains every entry to 0 in steps of slideStep,
     * then adopts the new mode; after that each entry rises by gaugeStep, capped at its target.
     * targetValue needs at least six entries.
     */
    public final void updateGauge(byte offset, int[] targetValue) {
        // Example drain: an entry at 30 goes 20, 10, 0 over three ticks, and the next tick
        // switches the shown mode.
        if (this.slideOffset != offset) {
            boolean allZero = true;
            for (int i = 0; i < this.gauge.length; i++) {
                if (this.gauge[i] != 0) {
                    allZero = false;
                    break;
                }
            }
            // The mode is switched only when every bar is empty, so a bar never jumps from one
            // mode's value to another's.
            if (allZero) {
                this.slideOffset = offset;
            } else {
                for (int i = 0; i < this.gauge.length; i++) {
                    // Entries are clamped at 0 so the drain never goes negative.
                    this.gauge[i] = (short) (this.gauge[i] - this.slideStep <= 0 ? 0
                            : this.gauge[i] - this.slideStep);
                }
            }
        } else {
            // Values already equal to their targets are left alone.
            boolean equal = true;
            for (int i = 0; i < this.gauge.length; i++) {
                if (this.gauge[i] != targetValue[i]) {
                    equal = false;
                    break;
                }
            }
            if (!equal) {
                for (int i = 0; i < this.gauge.length; i++) {
                    // Rising example toward 10: 0, 4, 8, then 10, because 8 + 4 would pass the
                    // target and is clamped. Entries are not lowered here.
                    this.gauge[i] = (short) (this.gauge[i] + this.gaugeStep >= targetValue[i]
                            ? targetValue[i]
                            : this.gauge[i] + this.gaugeStep);
                }
            }
        }
    }

    /**
     * Moves slideOffset one step toward 0 per call. Once it is 0 the slide is over, and activeSlot
     * takes selectedIndex, so update() stops calling this. After a right key sets -10, the slide
     * lasts ten ticks and the eleventh tick updates activeSlot.
     */
    public final void advanceSlot() {
        if (this.slideOffset != 0) {
            if (this.slideOffset > 0) {
                --this.slideOffset;
            } else {
                ++this.slideOffset;
            }
        } else {
            this.activeSlot = (byte) this.selectedIndex;
        }
    }

    /**
     * Handles keyCode[0] for the current state. -1 and -2 step backward and forward through lists,
     * -3 and -4 step left and right and light the matching arrow, and -5 selects. Screen changes
     * are made by sending a message that names the next state.
     */
    @Override
    public final void onKeysPressed(int[] keyCode) {
        if (this.state.equals("l")) {
            // The panel moves its own cursor first, so the -5 check below reads the row now under
            // the cursor.
            this.panel.scroll(keyCode);
            if (keyCode[0] == -5) {
                // Row 0 turns sound on and row 1 turns it off; the flow then sends "c".
                if (this.panel.cursor == 0) {
                    ((ResourceUtil) this.canvas).soundOn = true;
                } else if (this.panel.cursor == 1) {
                    ((ResourceUtil) this.canvas).soundOn = false;
                }
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "c".getBytes(),
                        new String[] { this.returnTo }));
            }
            return;
        }
        // Keys are ignored during the logo; paint leaves "m" by itself.
        if (this.state.equals("m")) {
            return;
        }
        if (this.state.equals("c")) {
            // Only select leaves the credits: it sends "a" and navigates to returnTo.
            if (keyCode[0] == -5) {
                this.canvas.send(Message.create(ResourceUtil.MSG_TYPE,
                        new byte[][] { "a".getBytes() }));
                this.canvas.navigate(this.returnTo);
            }
            return;
        }
        if (this.state.equals("a") || this.state.equals("aa")) {
            // While the hint dialog of action 11 is open, menu navigation is blocked until
            // onCommand clears dialogOpen.
            if (this.dialogOpen) {
                return;
            }
            // Up. In "a", going up from entry 3 gives entry 2 and lowers scrollTarget by 18; going
            // up from 0 wraps to the last entry, 6, with scrollTarget 6 * 18 = 108.
            if (keyCode[0] == -1) {
                if (this.stepIndex > 0) {
                    --this.stepIndex;
                    if (this.state.equals("aa")) {
                        if (this.cursorIndex > 0) {
                            --this.cursorIndex;
                            this.scrollTarget -= this.stepSize;
                        } else {
                            this.scrollTarget2 += this.stepSize;
                        }
                    } else {
                        this.scrollTarget -= this.stepSize;
                    }
                } else if (this.state.equals("aa")) {
                    // "aa" wrap from the top: with cursor 0 and two entries, stepIndex becomes 1,
                    // scrollTarget 0 and scrollTarget2 -(18 * (2 - 1 - 0)) = -18.
                    this.stepIndex = this.actionTable[this.sequenceIndex].length - 1;
                    int delta = 0 - this.cursorIndex;
                    this.scrollTarget = this.stepSize * delta;
                    this.scrollTarget2 = -(this.stepSize
                            * (this.actionTable[this.sequenceIndex].length - 1 - delta));
                    this.cursorIndex = 0;
                } else {
                    this.stepIndex = this.actionTable[this.sequenceIndex].length - 1;
                    this.scrollTarget = this.stepSize * (this.actionTable[this.sequenceIndex].length - 1);
                }
            } else if (keyCode[0] == -2) {
                // Down mirrors up. In "aa" a negative cursorIndex is moved back toward 0 first;
                // otherwise scrollTarget2 moves.
                if (this.stepIndex < this.actionTable[this.sequenceIndex].length - 1) {
                    ++this.stepIndex;
                    if (this.state.equals("aa")) {
                        if (this.cursorIndex < 0) {
                            ++this.cursorIndex;
                            this.scrollTarget += this.stepSize;
                        } else {
                            this.scrollTarget2 -= this.stepSize;
                        }
                    } else {
                        this.scrollTarget += this.stepSize;
                    }
                } else if (this.state.equals("aa")) {
                    // Wrapping from the bottom returns every index and target to 0.
                    this.stepIndex = 0;
                    this.cursorIndex = 0;
                    this.scrollTarget = 0;
                    this.scrollTarget2 = 0;
                } else {
                    this.stepIndex = 0;
                    this.scrollTarget = 0;
                }
            } else if (keyCode[0] == -5) {
                // In "aa", select during the intro only skips it; the Car's engine status is set
                // to 30000 and no action runs.
                if (this.state.equals("aa") && this.frameCounter < this.endFrame) {
                    this.frameCounter = this.endFrame + 1;
                    this.leftButton.engine.setStatus(30000, 0);
                } else {
                    // The selection is saved before dispatch so enterState("aa") can restore it
                    // later.
                    this.savedStepIndex = this.stepIndex;
                    this.savedCursor = this.cursorIndex;
                    // Row 0 codes 0, 1, 6, 2, 3, 4, 5 and row 1 codes 10, 11 select the actions
                    // below; paint uses each code modulo 10 as the character frame.
                    switch (this.actionTable[this.sequenceIndex][this.stepIndex]) {
                        case 0:
                            // Switch the shared Constants tables to the default set before leaving
                            // for "n".
                            Constants.activeRows = Constants.tableQ;
                            Constants.activeCols = Constants.tableT;
                            ResourceUtil.careerMode = false;
                            this.canvas.send(new Message(
                                    2, ResourceUtil.MSG_TYPE,
                                    "n".getBytes(),
                                    null));

                            // The quick-game settings screen "n" needs its own setup, so the flow
                            // navigates away after sending the state.
                            this.canvas.navigate(this.returnTo);
                            break;
                        case 1:
                            // Make the stats tables active. careerEmpty picks between the two-choice
                            // list "ab" and the three-choice list "ad".
                            Constants.activeRows = Constants.tableR;
                            Constants.activeCols = Constants.tableU;
                            // careerEmpty true goes straight to the difficulty choice "ad";
                            // otherwise "ab" offers continue or restart.
                            if (!((ResourceUtil) this.canvas).careerEmpty) {
                                this.canvas.send(new Message(
                                        2, ResourceUtil.MSG_TYPE,
                                        "ab".getBytes(),
                                        new String[] { this.returnTo }));
                            } else {
                                this.canvas.send(new Message(
                                        2, ResourceUtil.MSG_TYPE,
                                        "ad".getBytes(),
                                        new String[] { this.returnTo }));
                            }
                            break;
                        case 2:
                            // Code 2 opens settings "i", code 3 the help list "e" and code 4 the
                            // version screen "d", each carrying returnTo.
                            this.canvas.send(new Message(
                                    2, ResourceUtil.MSG_TYPE,
                                    "i".getBytes(),
                                    new String[] { this.returnTo }));
                            break;
                        case 3:
                            this.canvas.send(new Message(
                                    2, ResourceUtil.MSG_TYPE,
                                    "e".getBytes(),
                                    new String[] { this.returnTo }));
                            break;
                        case 4:
                            this.canvas.send(new Message(
                                    2, ResourceUtil.MSG_TYPE,
                                    "d".getBytes(),
                                    new String[] { this.returnTo }));
                            break;
                        case 5:
                            // Code 5 asks the MIDlet to quit.
                            this.canvas.midlet.quit();
                            break;
                        case 6:
                            // seriesMode set here changes how "ab", "ad", "o" and "p" behave
                            // later, until state "a" clears it again.
                            ResourceUtil.seriesMode = true;
                            Constants.activeRows = Constants.tableQ;
                            Constants.activeCols = Constants.tableT;
                            // seriesEmpty decides between "ab" and "ad", in the same way
                            // careerEmpty does for code 1.
                            if (!((ResourceUtil) this.canvas).seriesEmpty) {
                                this.canvas.send(new Message(
                                        2, ResourceUtil.MSG_TYPE,
                                        "ab".getBytes(),
                                        new String[] { this.returnTo }));
                            } else {
                                this.canvas.send(new Message(
                                        2, ResourceUtil.MSG_TYPE,
                                        "ad".getBytes(),
                                        new String[] { this.returnTo }));
                            }
                            break;
                        case 10:
                            // Code 10 opens the challenge picker "af", which needs a fresh setup,
                            // so the flow navigates away.
                            this.canvas.send(new Message(
                                    2, ResourceUtil.MSG_TYPE,
                                    "af".getBytes(), null));

                            this.canvas.navigate(this.returnTo);
                            break;
                        case 11:
                            // trainingLimits has 5 entries, so stage must stay within 0..4 here. With
                            // fewer trainings than the limit, the flow moves to "an". Otherwise the
                            // hint dialog opens, and dialogOpen blocks this handler until the
                            // labelStart command in onCommand closes it.
                            if (((ResourceUtil) this.canvas).trainings < this.trainingLimits[((ResourceUtil) this.canvas).attempt]) {
                                this.canvas.send(new Message(
                                        2, ResourceUtil.MSG_TYPE,
                                        "an".getBytes(),
                                        new String[] { this.returnTo }));
                            } else {
                                this.dialogOpen = true;
                                this.panel.setText(this.hintText, ResourceUtil.FRAME_BOX,
                                        ResourceUtil.DEFAULT_STYLE, false);
                                this.setSoftKeys(null, ResourceUtil.labelStart);
                            }
                            break;
                        case 12:
                            this.canvas.send(new Message(
                                    2, ResourceUtil.MSG_TYPE,
                                    "a".getBytes(), null));

                            this.canvas.navigate(this.returnTo);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        if (this.state.equals("i")) {
            if (keyCode[0] == -2) {
                int nextIndex;
                // "i" wraps over its two rows: down from row 1 goes to row 0, and up from row 0
                // goes to row 1.
                if (this.cursorIndex == this.menuOptionIds.length - 1) {
                    nextIndex = 0;
                } else {
                    nextIndex = ++this.cursorIndex;
                }
                this.cursorIndex = nextIndex;
            } else if (keyCode[0] == -1) {
                int nextIndex;
                if (this.cursorIndex == 0) {
                    nextIndex = this.menuOptionIds.length - 1;
                } else {
                    nextIndex = --this.cursorIndex;
                }
                this.cursorIndex = nextIndex;
            } else if (keyCode[0] == -5) {
                // Toggles change ResourceUtil flags at once; they are written by saveSettings()
                // when the -6 command leaves "i".
                if (this.menuOptionIds[this.cursorIndex] == 1) {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "k".getBytes(),
                            new String[] { this.returnTo }));
                } else if (this.menuOptionIds[this.cursorIndex] == 0) {
                    ((ResourceUtil) this.canvas).soundOn = !((ResourceUtil) this.canvas).soundOn;
                } else if (this.menuOptionIds[this.cursorIndex] == 2) {
                    ((ResourceUtil) this.canvas).vibrationOn = !((ResourceUtil) this.canvas).vibrationOn;
                }
            }
            return;
        }
        // These text states only scroll the panel here; they are left through onCommand.
        if (this.state.equals("d") || this.state.equals("h") || this.state.equals("k") || this.state.equals("ac")
                || this.state.equals("f") || this.state.equals("lf")) {
            this.panel.scroll(keyCode);
            return;
        }
        if (this.state.equals("e")) {
            // The panel cursor is moved first, and select then opens "f", "g" or "h" for rows 0, 1
            // and 2.
            this.panel.scroll(keyCode);
            if (keyCode[0] == -5) {
                if (this.panel.cursor == 0) {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "f".getBytes(),
                            new String[] { this.returnTo }));
                } else if (this.panel.cursor == 1) {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "g".getBytes(),
                            new String[] { this.returnTo }));
                } else if (this.panel.cursor == 2) {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "h".getBytes(),
                            new String[] { this.returnTo }));
                }
            }
        } else if (this.state.equals("g")) {
            this.panel.scroll(keyCode);
            if (keyCode[0] == -5) {
                // helpPageShown records that a help page is open. The -7 command in onCommand
                // then returns to this list rather than to "e", and paint() shows the text instead
                // of the list.
                this.helpPageShown = true;
                // Rows 0, 1 and 2 show help texts 2, 3 and 4.
                if (this.panel.cursor == 0) {
                    this.panel.setText(this.helpTexts[2], ResourceUtil.ALIGN_WRAP,
                            ResourceUtil.DEFAULT_STYLE, false);
                } else if (this.panel.cursor == 1) {
                    this.panel.setText(this.helpTexts[3], ResourceUtil.ALIGN_WRAP,
                            ResourceUtil.DEFAULT_STYLE, false);
                } else if (this.panel.cursor == 2) {
                    this.panel.setText(this.helpTexts[4], ResourceUtil.ALIGN_WRAP,
                            ResourceUtil.DEFAULT_STYLE, false);
                }
            }
        } else if (this.state.equals("n")) {
            // Up and down wrap over the three rows of "n".
            if (keyCode[0] == -2) {
                int nextIndex;
                if (this.cursorIndex == this.menuLabels.length - 1) {
                    nextIndex = 0;
                } else {
                    nextIndex = ++this.cursorIndex;
                }
                this.cursorIndex = nextIndex;
            } else if (keyCode[0] == -1) {
                int nextIndex;
                if (this.cursorIndex == 0) {
                    nextIndex = this.menuLabels.length - 1;
                } else {
                    nextIndex = --this.cursorIndex;
                }
                this.cursorIndex = nextIndex;
            } else if (keyCode[0] == -3) {
                int nextIndex;
                // Left and right wrap the value of the highlighted row: row 0 at "1:00" pressed
                // left becomes "5:00" (index 2), and right from index 2 returns to 0.
                if (this.selections[this.cursorIndex] == 0) {
                    nextIndex = this.subLabels[this.cursorIndex].length - 1;
                } else {
                    nextIndex = --this.selections[this.cursorIndex];
                }
                this.selections[this.cursorIndex] = nextIndex;
                this.scrollLeft = true;
            } else if (keyCode[0] == -4) {
                int nextIndex;
                if (this.selections[this.cursorIndex] == this.subLabels[this.cursorIndex].length - 1) {
                    nextIndex = 0;
                } else {
                    nextIndex = ++this.selections[this.cursorIndex];
                }
                this.selections[this.cursorIndex] = nextIndex;
                this.scrollRight = true;
            }
        } else if (this.state.equals("o") || this.state.equals("ae")) {
            if (keyCode[0] == -3 || keyCode[0] == -4) {
                if (keyCode[0] == -3) {
                    // The mode index wraps over modeLabels: with four modes, left from 0 gives (0
                    // - 1 + 4) % 4 = 3.
                    this.selectedIndex = Math.abs(this.selectedIndex - 1 + this.modeLabels.length)
                            % this.modeLabels.length;
                    this.scrollLeft = true;
                } else if (keyCode[0] == -4) {
                    this.selectedIndex = Math.abs(this.selectedIndex + 1) % this.modeLabels.length;
                    this.scrollRight = true;
                }
                // The button is rebuilt only when the mode really changes, keeping its old
                // position and flip. Constants.currentRow stores the index plus 100.
                if (this.selectedIndex != Constants.currentRow - 100) {
                    // The old position is kept so the rebuilt Car appears where the previous one
                    // stood.
                    int oldX = this.leftButton.getX();
                    int oldY = this.leftButton.getY();
                    this.leftButton.dispose();
                    // "ae" builds the Car with the last argument true, and "o" with false, as
                    // setup did.
                    if (this.state.equals("ae")) {
                        this.leftButton = new Car(this.canvas, true,
                                (byte) this.selectedIndex,
                                ((ResourceUtil) this.canvas).difficulty, true);
                    } else {
                        this.leftButton = new Car(this.canvas, true,
                                (byte) this.selectedIndex,
                                ((ResourceUtil) this.canvas).difficulty, false);
                    }
                    this.panel.setTicker(this.modeLabels[this.selectedIndex]);
                    // currentRow follows the pick, so the gauges in update() and the later states
                    // use the new mode.
                    Constants.currentRow = (byte) (this.selectedIndex + 100);

                    this.leftButton.setPosition(oldX, oldY);
                    this.leftButton.setFlipped(this.flipped);
                }
            }
        } else if (this.state.equals("p")) {
            // Only outside series mode can the opponent be changed, and only after the intro,
            // which -5 skips.
            if (!ResourceUtil.seriesMode && (keyCode[0] == -3
                    || keyCode[0] == -4 || keyCode[0] == -5)) {
                if (keyCode[0] == -3 && this.frameCounter >= this.endFrame + 1) {
                    this.selectedIndex = Math.abs(
                            this.selectedIndex - 1 + this.modeCodes.length)
                            % this.modeCodes.length;
                    this.scrollLeft = true;

                } else if (keyCode[0] == -4 && this.frameCounter >= this.endFrame + 1) {
                    this.selectedIndex = Math.abs(this.selectedIndex + 1)
                            % this.modeCodes.length;
                    this.scrollRight = true;

                } else if (keyCode[0] == -5 && this.frameCounter < this.endFrame + 1) {
                    this.frameCounter = this.endFrame + 1;
                    this.leftButton.engine.setStatus(30000, 0);
                }

                // A -5 press also reaches this check, but it changes nothing unless the selection
                // differs from Constants.opponent.
                if (this.selectedIndex != Constants.opponent) {
                    int oldX = this.rightButton.getX();
                    int oldY = this.rightButton.getY();
                    this.rightButton.dispose();
                    // The opponent Car uses the value chosen in "n" as its index, read through
                    // gameSelections.
                    byte vIdx = (byte) ((ResourceUtil) this.canvas).gameSelections[ResourceUtil.slotDifficulty];
                    this.rightButton = new Car(this.canvas, false,
                            (byte) this.selectedIndex, vIdx, true);
                    this.panel.setItemText(this.modeCodes[this.selectedIndex], 1, 0);
                    Constants.opponent = (byte) this.selectedIndex;

                    this.rightButton.setPosition(oldX, oldY);
                    this.rightButton.setFlipped(this.flipped);
                }
            }
        } else if (this.state.equals("ab")) {
            this.panel.scroll(keyCode);
            if (keyCode[0] == -5) {
                if (!ResourceUtil.seriesMode) {
                    // Row 0 continues the saved career, row 1 asks for confirmation in "ac", and
                    // any other row returns to "a".
                    if (this.panel.cursor == 0) {
                        // Continuing sets careerMode and reloads the saved fighter and stats before "aa" opens.
                        ResourceUtil.careerMode = true;
                        ((ResourceUtil) this.canvas).loadFighter();
                        ((ResourceUtil) this.canvas).loadFighterStats();
                        this.canvas.send(new Message(
                                2, ResourceUtil.MSG_TYPE,
                                "aa".getBytes(),
                                null));

                        this.canvas.navigate(this.returnTo);
                    } else if (this.panel.cursor == 1) {
                        this.canvas.send(new Message(
                                2, ResourceUtil.MSG_TYPE,
                                "ac".getBytes(),
                                new String[] { this.returnTo }));
                    } else {
                        this.canvas.send(new Message(
                                2, ResourceUtil.MSG_TYPE,
                                "a".getBytes(),
                                new String[] { this.returnTo }));
                    }
                } else if (this.panel.cursor == 0) {
                    ((ResourceUtil) this.canvas).loadSeries();
                    Constants.currentRow = (byte) ((ResourceUtil) this.canvas).seriesFighter;
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "p".getBytes(),
                            null));

                    this.canvas.navigate(this.returnTo);
                } else if (this.panel.cursor == 1) {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "ac".getBytes(),
                            new String[] { this.returnTo }));
                } else {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "a".getBytes(),
                            new String[] { this.returnTo }));
                }
            }
        } else if (this.state.equals("ad")) {
            this.panel.scroll(keyCode);
            if (keyCode[0] == -5) {
                if (!ResourceUtil.seriesMode) {
                    ((ResourceUtil) this.canvas).difficulty = (byte) this.panel.cursor;
                    // The choice index has already become difficulty. A new game sets careerMode
                    // and goes to "ae"; a resumed one goes to "o".
                    ResourceUtil.careerMode = true;
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "ae".getBytes(),
                            null));

                    this.canvas.navigate(this.returnTo);
                } else {
                    ((ResourceUtil) this.canvas).difficulty = (byte) this.panel.cursor;
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "o".getBytes(),
                            null));

                    this.canvas.navigate(this.returnTo);
                }
            }
        } else if (this.state.equals("af")) {
            // With an opponent shown and no dialog open, left and right cycle the challenge slots;
            // without them, the keys only scroll the panel text.
            if (this.rightButton != null && !this.dialogOpen) {
                int count = this.slotData.length;
                if (keyCode[0] == -3) {
                    // Slots wrap over slotData.length: with three slots, left from 0 gives 2.
                    this.selectedIndex = Math.abs(
                            this.selectedIndex - 1 + count) % count;
                    this.scrollLeft = true;
                } else if (keyCode[0] == -4) {
                    this.selectedIndex = Math.abs(this.selectedIndex + 1) % count;
                    this.scrollRight = true;
                }
                // This is the mode of the newly selected slot. Button, label, rank and Constants.opponent
                // change only when it differs from the current one.
                byte mode = (byte) this.slotData[this.selectedIndex][0];
                if (mode != Constants.opponent) {
                    int oldX = this.rightButton.getX();
                    int oldY = this.rightButton.getY();
                    this.rightButton.dispose();
                    byte vIdx = ((ResourceUtil) this.canvas).difficulty;
                    // SPECIAL_MODE is the other of the first two fighters, as in enterState.
                    if (mode == ResourceUtil.SPECIAL_MODE) {
                        this.rightButton = new Car(this.canvas, true,
                                (byte) (1 - Constants.currentRow + 100),
                                vIdx, true);
                        this.panel.setItemText(Constants.fighterNames[1 - Constants.currentRow
                                + 100], 1, 0);
                    } else {
                        this.rightButton = new Car(this.canvas, false,
                                mode, vIdx, true);
                        this.panel.setItemText(this.modeCodes[mode], 1, 0);
                    }
                    // The opponent's rank is recomputed for the new mode, as in enterState.
                    int rowNumber = 0;
                    for (int i = 0; i < ((ResourceUtil) this.canvas).board.length; i++) {
                        if (((ResourceUtil) this.canvas).board[i][0] == mode) {
                            rowNumber = i + 1;
                        }
                    }
                    this.opponentRank = (byte) rowNumber;

                    // The old position and facing are carried over to the new Car.
                    this.rightButton.setPosition(oldX, oldY);
                    this.rightButton.setFlipped(this.flipped);
                    Constants.opponent = mode;
                }
            } else {
                this.panel.scroll(keyCode);
            }
        } else if (this.state.equals("an") && this.slideOffset == 0
                && !this.trainingResultShown) {
            // Left keeps the old slot as activeSlot to slide out, wraps the index from 0 to 4, and
            // sets slideOffset to +10 so the slide counts down to 0.
            if (keyCode[0] == -3) {
                this.activeSlot = (byte) this.selectedIndex;
                int nextIndex;
                if (this.selectedIndex == 0) {
                    nextIndex = 4;
                } else {
                    nextIndex = --this.selectedIndex;
                }
                this.selectedIndex = nextIndex;
                this.scrollLeft = true;
                this.slideOffset = this.slideLimit;
            } else if (keyCode[0] == -4) {
                // Right mirrors left: it wraps from 4 to 0 and sets slideOffset to -10.
                this.activeSlot = (byte) this.selectedIndex;
                int nextIndex;
                if (this.selectedIndex == 4) {
                    nextIndex = 0;
                } else {
                    nextIndex = ++this.selectedIndex;
                }
                this.selectedIndex = nextIndex;
                this.scrollRight = true;
                this.slideOffset = (byte) (-this.slideLimit);
            } else if (keyCode[0] == -5) {
                // Stat pairs per training: slot 0 raises stats 4 and 1, slot 2 stats 0 and 3, slot
                // 3 stats 5 and 2, and slot 4 the two lowest stats. Slot 1 adds a bonus to all
                // six.
                byte[] indices = new byte[2];
                int[] statPair = new int[2];
                int bonus = 0;
                switch (this.selectedIndex) {
                    case 0:
                        indices[0] = 4;
                        indices[1] = 1;
                        break;
                    case 2:
                        indices[0] = 0;
                        indices[1] = 3;
                        break;
                    case 3:
                        indices[0] = 5;
                        indices[1] = 2;
                        break;
                    case 4:
                        // Starting both pair values at 150, above the stat cap of 100, lets any
                        // real stat replace them in the search below.
                        statPair = new int[] { 150, 150 };
                        indices = new byte[] { 0, 0 };
                        break;
                    default:
                        break;
                }
                // The stats of the current mode sit at positions 1 to 6 of its tableR row, so stat
                // i is stat[i + 1]. Changes are written into that shared row.
                int[] stat = Constants.tableR[Constants.currentRow - 100];
                if (this.selectedIndex == 1) {
                    // Slot 1 adds randomInt(2) + 1 to every stat, capping each at 100.
                    bonus = ResourceUtil.randomInt(2) + 1;
                    for (int i = 0; i < 6; i++) {
                        stat[i + 1] = (short) Math.min(100, stat[i + 1] + bonus);
                    }
                } else if (this.selectedIndex != 4) {
                    // The current values of the chosen pair are the starting points for the gains
                    // below.
                    statPair[0] = stat[indices[0] + 1];
                    statPair[1] = stat[indices[1] + 1];
                } else {
                    /* Pick the two lowest stats. */
                    for (int i = 0; i < 6; i++) {
                        // Example stats 40, 20, 70, 10, ...: the lowest ends as stat 3 (10) and
                        // the second lowest as stat 1 (20), because each new minimum pushes the
                        // old one into the second place.
                        if (statPair[0] > stat[i + 1]) {
                            statPair[1] = statPair[0];
                            indices[1] = indices[0];
                            statPair[0] = stat[i + 1];
                            indices[0] = (byte) i;
                        } else if (statPair[1] > stat[i + 1]) {
                            statPair[1] = stat[i + 1];
                            indices[1] = (byte) i;
                        }
                    }
                }
                // trainingResultShown blocks further input in "an" and switches paint() to the result
                // panel. It stays set until the labelStart command clears it, counts one training and
                // returns to "aa".
                this.trainingResultShown = true;
                this.setSoftKeys(null, ResourceUtil.labelStart);
                int[] gaugeDelta = new int[2];
                String message;
                if (this.selectedIndex != 1) {
                    for (int i = 0; i < 2; i++) {
                        // Gains from randomInt(100): up to 15 gives 1, up to 40 gives 2, up to 75
                        // gives 3, up to 90 gives 4, and anything higher gives 5; so a draw of 50
                        // adds 3.
                        gaugeDelta[i] = ResourceUtil.randomInt(100);
                        if (gaugeDelta[i] <= 15) {
                            gaugeDelta[i] = 1;
                        } else if (gaugeDelta[i] <= 40) {
                            gaugeDelta[i] = 2;
                        } else if (gaugeDelta[i] <= 75) {
                            gaugeDelta[i] = 3;
                        } else if (gaugeDelta[i] <= 90) {
                            gaugeDelta[i] = 4;
                        } else {
                            gaugeDelta[i] = 5;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        // Each gain is capped at 100: a stat of 98 with a gain of 4 becomes 100.
                        stat[indices[i] + 1] = (short) (statPair[i]
                                + gaugeDelta[i] > 100 ? 100
                                        : statPair[i] + gaugeDelta[i]);
                    }
                    // Order: first gain, first stat index, second gain, second stat index.
                    int[] battleHints = new int[] { gaugeDelta[0], indices[0],
                            gaugeDelta[1], indices[1] };

                    ((ResourceUtil) this.canvas).saveFighterStats();
                    message = ((ResourceUtil) this.canvas).getString("IA");
                    // Gains become text and stat indices become stat names from keys A6 to A11
                    // (A(6 + index)).
                    String[] tokens = new String[] {
                            new StringBuffer().append("").append(battleHints[0])
                            .toString(),
                            ((ResourceUtil) this.canvas).getString(new StringBuffer()
                                    .append("A").append(6 + battleHints[1])
                                    .toString()),
                            new StringBuffer().append("").append(battleHints[2])
                            .toString(),
                            ((ResourceUtil) this.canvas).getString(new StringBuffer()
                                    .append("A").append(6 + battleHints[3]).toString()) };

                    // The tokens replace the placeholders "(1)" to "(4)" in the template of key
                    // IA.
                    for (int i = 0; i < battleHints.length; i++) {
                        message = this.canvas.replaceAll(message,
                                new StringBuffer().append("(").append(i + 1).append(")")
                                .toString(),
                                tokens[i]);
                    }
                } else {
                    // The all-stats result puts the bonus into the FIELD_NAME placeholder of key
                    // IA1.
                    String template = ((ResourceUtil) this.canvas).getString("IA1");
                    message = this.canvas.replaceAll(template,
                            ResourceUtil.FIELD_NAME,
                            new StringBuffer().append("").append(bonus).toString());
                }
                int panelH = this.rowHeight * 2;
                int panelY = this.canvas.getHeight() / 2 - (panelH + this.gap) / 2;
                // The result panel is 4 px narrower than the confirmation panel; paint adds the 4
                // px back to its frame.
                int panelW = this.canvas.getWidth() - this.marginX * 2 - 4;

                int[] alignOnScroll = new int[] { this.marginX, panelY, panelW, panelH + this.gap };
                this.panel.setText(message, alignOnScroll, ResourceUtil.DEFAULT_STYLE, false);
            }
            // After a left or right move, the scrolling description follows the new slot.
            if (keyCode[0] == -3 || keyCode[0] == -4) {
                this.panel.setScrollText(this.slotSubtitles[this.selectedIndex],
                        this.headerRect[2] - 4);
            }
        }
    }

    /**
     * Held keys are ignored in every state.
     */
    @Override
    public final void onKeysHeld(int[] keys) {
    }

    /**
     * Released keys are ignored in every state.
     */
    @Override
    public final void onKeysReleased(int[] keys) {
    }

    /**
     * Handles soft-key commands. Some states react to the numeric type (-6 or -7); others compare
     * nextState with the soft-key constants that enterState set. Each state's block returns, so
     * only the current state's rules apply.
     */
    @Override
    public final void onCommand(int type, String nextState) {
        if (this.state.equals("l")) {
            // "l" is left only by the -5 key in onKeysPressed.
            return;
        }
        if (this.state.equals("d") || this.state.equals("i") || this.state.equals("e")
                || this.state.equals("f") || this.state.equals("g") || this.state.equals("h")) {
            // -6 leaves the info, settings and help screens for "a"; "i" saves its toggles first.
            if (type == -6) {
                this.helpPageShown = false;
                if (this.state.equals("i")) {
                    ((ResourceUtil) this.canvas).saveSettings();
                }
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        new String[] { this.returnTo }));
            } else if ((this.state.equals("f") || this.state.equals("g") || this.state
                    .equals("h")) && type == -7) {
                // -7 from a page opened in "g" returns to the "g" list; from "f", "h" or the bare
                // "g" list it returns to "e".
                if (this.state.equals("g") && this.helpPageShown) {
                    this.helpPageShown = false;
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "g".getBytes(),
                            new String[] { this.returnTo }));
                } else {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "e".getBytes(),
                            new String[] { this.returnTo }));
                }
            }
            return;
        }
        if (this.state.equals("k")) {
            // Confirming with -6 clears the saved series, resets its wins and marks a new game;
            // either way the flow returns to "i".
            if (type == -6) {
                ((ResourceUtil) this.canvas).setSeriesEmpty(true);
                ((ResourceUtil) this.canvas).resetSeriesWins();
                ((ResourceUtil) this.canvas).markNewGame(true);
            }
            this.canvas.send(new Message(
                    2, ResourceUtil.MSG_TYPE,
                    "i".getBytes(),
                    new String[] { this.returnTo }));
            return;
        }
        if (this.state.equals("ac")) {
            // Outside series mode, -6 marks a new game and goes to the difficulty choice, and -7
            // returns to "ab".
            if (!ResourceUtil.seriesMode) {
                if (type == -6) {
                    ((ResourceUtil) this.canvas).markNewGame(true);
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "ad".getBytes(),
                            new String[] { this.returnTo }));
                } else if (type == -7) {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "ab".getBytes(),
                            new String[] { this.returnTo }));
                }
            } else if (type == -6) {
                ((ResourceUtil) this.canvas).setSeriesEmpty(true);
                ((ResourceUtil) this.canvas).resetSeriesWins();
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "ad".getBytes(),
                        new String[] { this.returnTo }));
            } else if (type == -7) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "ab".getBytes(),
                        new String[] { this.returnTo }));
            }
            return;
        }
        if (this.state.equals("n")) {
            // Both Back and OK store the selections array itself in gameSelections, which "p"
            // reads for the opponent Car's index.
            if (ResourceUtil.BACK_EVENT.equals(nextState)) {
                ((ResourceUtil) this.canvas).gameSelections = this.selections;
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
                return;
            } else if (ResourceUtil.OK_EVENT.equals(nextState)) {
                ((ResourceUtil) this.canvas).gameSelections = this.selections;
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "o".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
                return;
            }
            return;
        }
        if (this.state.equals("o")) {
            if (ResourceUtil.BACK_EVENT.equals(nextState)) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
            } else if (ResourceUtil.OK_EVENT.equals(nextState)) {
                // OK opens "p" and reinitialises Constants. A resumed game also clears the save,
                // stores the chosen mode, and writes both records and game.
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "p".getBytes(),
                        new String[] { this.returnTo }));
                // Constants.init() runs after "p" has been requested, once the mode is chosen.
                Constants.init();
                if (ResourceUtil.seriesMode) {
                    ((ResourceUtil) this.canvas).setSeriesEmpty(false);
                    ((ResourceUtil) this.canvas).seriesFighter = Constants.currentRow;
                    ((ResourceUtil) this.canvas).resetSeriesWins();
                    ((ResourceUtil) this.canvas).saveSeries();
                }
            }
            return;
        }
        if (this.state.equals("p")) {
            if (ResourceUtil.BACK_EVENT.equals(nextState)) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
            } else if (ResourceUtil.labelStart.equals(nextState) && this.frameCounter > this.endFrame) {
                this.canvas.send(new Message(
                        2, ResourceUtil.keyMatch, null,
                        null));

                this.canvas.navigate(this.returnTo);
            }
            return;
        }
        if (this.state.equals("ab") || this.state.equals("ad")) {
            // Cancelling either choice list returns to the main menu.
            if (ResourceUtil.CANCEL_EVENT.equals(nextState)) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        new String[] { this.returnTo }));
            }
            return;
        }
        if (this.state.equals("ae")) {
            if (ResourceUtil.CANCEL_EVENT.equals(nextState)) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
            } else if (ResourceUtil.OK_EVENT.equals(nextState)) {
                ((ResourceUtil) this.canvas).saveFighter();
                ((ResourceUtil) this.canvas).newGame();
                ((ResourceUtil) this.canvas).markNewGame(false);
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "aa".getBytes(),
                        new String[] { this.returnTo }));
                Constants.init();
            }
            return;
        }
        if (this.state.equals("af")) {
            if (ResourceUtil.CANCEL_EVENT.equals(nextState)) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "aa".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
            } else if (ResourceUtil.OK_EVENT.equals(nextState) && this.rightButton != null) {
                // SPECIAL_MODE has no opponent id; other modes look theirs up through
                // getStake.
                if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
                    ((ResourceUtil) this.canvas).stake = ResourceUtil.rivalStake;
                } else {
                    ((ResourceUtil) this.canvas).stake = ((ResourceUtil) this.canvas)
                            .getStake(Constants.opponent);
                }
                this.canvas.send(new Message(
                        2, ResourceUtil.keyMatch, null,
                        null));

                this.canvas.navigate(this.returnTo);
            }
            return;
        }
        if (this.state.equals("lf")) {
            if (ResourceUtil.OK_EVENT.equals(nextState)) {
                // After a finished career the flag is cleared and the menu opens; otherwise the
                // career hub "aa" opens.
                if (((ResourceUtil) this.canvas).careerComplete) {
                    ((ResourceUtil) this.canvas).careerComplete = false;
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "a".getBytes(),
                            null));

                    this.canvas.navigate(this.returnTo);
                } else {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "aa".getBytes(),
                            new String[] { this.returnTo }));
                }
            }
            return;
        }
        if (this.state.equals("aa")) {
            // labelStart closes the hint dialog opened by action 11 and restores the Back soft
            // key.
            if (ResourceUtil.labelStart.equals(nextState)) {
                this.dialogOpen = false;
                this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
            } else if (ResourceUtil.BACK_EVENT.equals(nextState)) {
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "a".getBytes(),
                        null));

                this.canvas.navigate(this.returnTo);
            }
            return;
        }
        if (this.state.equals("an")) {
            // Cancel leaves for "a" after a finished career and for "aa" otherwise.
            if (ResourceUtil.CANCEL_EVENT.equals(nextState)) {
                if (((ResourceUtil) this.canvas).careerComplete) {
                    ((ResourceUtil) this.canvas).careerComplete = false;
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "a".getBytes(),
                            null));

                    this.canvas.navigate(this.returnTo);
                } else {
                    this.canvas.send(new Message(
                            2, ResourceUtil.MSG_TYPE,
                            "aa".getBytes(),
                            new String[] { this.returnTo }));
                }
            }
            if (ResourceUtil.labelStart.equals(nextState)) {
                // Closing the result counts one training and clears trainingResultShown before returning to
                // "aa".
                this.trainingResultShown = false;
                ((ResourceUtil) this.canvas).setTrainings(((ResourceUtil) this.canvas).trainings + 1);
                this.canvas.send(new Message(
                        2, ResourceUtil.MSG_TYPE,
                        "aa".getBytes(),
                        new String[] { this.returnTo }));
            }
        }
    }

    /**
     * Clears the canvas to backgroundColor, draws the current state, then draws the soft keys last
     * over everything.
     */
    @Override
    public final void paint(Graphics g) {
        this.paintBackground(g);
        if (this.state.equals("m")) {
            // logoFrames is null once "m" has been left or the screen disposed.
            if (this.logoFrames != null) {
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                // segment is frameCounter / 2; the thresholds 4, 7, 13, 40, 46 and 50 are segment
                // numbers, so frame 10 is segment 5.
                int segment = this.frameCounter / (this.frameDivisor / 10);
                if (segment >= this.thresholds[4]) {
                    // From segment 46 only the black fill is drawn; from segment 50 (frame 100)
                    // each paint sends the "l" state message.
                    if (segment >= this.thresholds[5]) {
                        this.canvas.send(new Message(
                                2, ResourceUtil.MSG_TYPE,
                                this.stateNames[1].getBytes(),
                                new String[] { this.returnTo }));
                    }
                } else {
                    // The 56 px logo is centred horizontally. Vertically the block runs down to
                    // the bottom of part 7, at 62 + 10; a 320 px screen gives (320 - 72) / 2 =
                    // 124.
                    int[] origin = new int[] {
                            (this.canvas.getWidth() - this.logoFrames[0][2]) / 2,
                            (this.canvas.getHeight() - this.logoFrames[7][5] - this.logoFrames[7][3]) / 2 };

                    // logoOrder names the parts drawn; it starts as three copies of part 0, the
                    // full logo.
                    for (int i = 0; i < this.logoOrder.length; i++) {
                        this.logoSprite.setPosition(
                                origin[0] + this.logoFrames[this.logoOrder[i]][4],
                                origin[1] + this.logoFrames[this.logoOrder[i]][5]);
                        this.logoSprite.paintRegion(g,
                                this.logoFrames[this.logoOrder[i]][0],
                                this.logoFrames[this.logoOrder[i]][1],
                                this.logoFrames[this.logoOrder[i]][2],
                                this.logoFrames[this.logoOrder[i]][3]);
                    }
                    int zoomStrips = 0;
                    if (segment < this.thresholds[0]) {
                        // Segments 0 to 3: black strips cover 28 * (8 - f) / 8 px at the top and
                        // bottom of the 56 px logo, so f 0 hides it fully and f 4 leaves the
                        // middle 28 px.
                        zoomStrips = this.logoFrames[0][3] / 2
                                * (this.thresholds[0] * (this.frameDivisor / 10) - this.frameCounter)
                                / (this.thresholds[0] * (this.frameDivisor / 10));
                    } else if (segment < this.thresholds[1]) {
                        // Segments 4 to 6: part 7 joins the drawing. The band covering it shrinks
                        // as lineStrip goes 10 * (f - 8) / 6, so f 8 covers all of it and f 11
                        // uncovers 5 px.
                        this.logoOrder[2] = 7;
                        int lineStrip = this.logoFrames[7][3]
                                * (this.frameCounter - this.thresholds[0] * (this.frameDivisor / 10))
                                / ((this.thresholds[1] - this.thresholds[0]) * (this.frameDivisor / 10));

                        g.setColor(0);
                        g.fillRect(
                                0,
                                origin[1] + this.logoFrames[7][5] + lineStrip,
                                this.canvas.getWidth(),
                                this.logoFrames[7][3] - lineStrip);
                        zoomStrips = 0;
                    } else if (segment < this.thresholds[2]) {
                        // Segments 7 to 12 step logoOrder[1] through parts 1 to 6: segment 9 draws
                        // part 3.
                        this.logoOrder[1] = 1 + this.frameCounter / (this.frameDivisor / 10) - this.thresholds[1];
                    } else if (segment < this.thresholds[3]) {
                        // Segments 13 to 39 hold the full logo and the bar.
                        this.logoOrder[1] = 0;
                    } else if (segment < this.thresholds[4]) {
                        // Segments 40 to 45 reverse the opening: the band regrows (lineStrip 10 *
                        // (92 - f) / 12) and the strips close in as 28 * (f - 80) / 12, which is
                        // 14 at f 86.
                        int lineStrip = this.logoFrames[7][3]
                                * (this.thresholds[4] * (this.frameDivisor / 10) - this.frameCounter)
                                / ((this.thresholds[4] - this.thresholds[3]) * (this.frameDivisor / 10));

                        g.setColor(0);
                        g.fillRect(
                                0,
                                origin[1] + this.logoFrames[7][5] + lineStrip,
                                this.canvas.getWidth(),
                                this.logoFrames[7][3] - lineStrip);
                        zoomStrips = this.logoFrames[0][3] / 2
                                * (this.frameCounter - this.thresholds[3] * (this.frameDivisor / 10))
                                / ((this.thresholds[4] - this.thresholds[3]) * (this.frameDivisor / 10));
                    }
                    // Two black strips eat into the logo from its top and bottom edges.
                    if (zoomStrips > 0) {
                        g.setColor(0);
                        g.fillRect(0, origin[1], this.canvas.getWidth(), zoomStrips);
                        g.fillRect(
                                0,
                                origin[1] + this.logoFrames[0][3] - zoomStrips,
                                this.canvas.getWidth(),
                                zoomStrips);
                    }
                }
            }
        } else if (this.state.equals("l")) {
            // "l": the list panel with the question centred one and three-quarter font heights
            // above the middle.
            this.panel.drawCenteredPanel(g, this.sideMargin,
                    this.canvas.getHeight() / 2 - this.font.getHeight() * 5 / 2);
            this.font.drawString(
                    g,
                    this.soundQuestion,
                    this.canvas.getWidth() / 2 - this.font.stringWidth(this.soundQuestion) / 2,
                    this.canvas.getHeight() / 2 - this.font.getHeight() * 7 / 4);
            this.panel.paintContent(g, true);
        } else if (this.state.equals("c")) {
            // "c" is drawn back to front: stripes and back ropes, each Car with its extra image
            // then the Car, front ropes, bottom band, icon, top band, blinking credits, and
            // finally the background sprite.
            this.panel.drawStripes(g, 0);
            this.panel.drawBackRopes(g, this.canvas.getWidth(), 0);
            // The buttons created in setup for "m" are reused here, so "c" needs both to be
            // non-null.
            this.leftButton.paintAt(
                    g,
                    null,
                    this.leftButton.getX(),
                    -PanelRenderer.mirrorOffset,
                    this.leftButton.getY() + this.leftButton.getSize()[1] - PanelRenderer.cornerSizes[1]);
            this.leftButton.paint(g);
            this.rightButton.paintAt(
                    g,
                    null,
                    this.rightButton.getX(),
                    0,
                    this.rightButton.getY() + this.rightButton.getSize()[1] - PanelRenderer.cornerSizes[1]);
            this.rightButton.paint(g);
            this.panel.drawFrontRopes(g, this.canvas.getWidth(), 0);
            g.setColor(0);
            // The bottom band is 22 px and the top band 46 px, from edgeBands.
            g.fillRect(0, this.canvas.getHeight() - this.edgeBands[1], this.canvas.getWidth(), this.edgeBands[1]);
            this.iconSprite.paint(g);
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.getWidth(), this.edgeBands[0]);
            // In "c" the blink counter is advanced by paint, since update() leaves frameCounter
            // alone in this state.
            ++this.frameCounter;
            /* Blink the credit lines. */
            if (this.frameCounter % 6 < 3) {
                for (int i = 0; i < this.creditLines.length; i++) {
                    this.font.drawString(
                            g,
                            this.creditLines[i],
                            (this.canvas.getWidth() - this.font.stringWidth(this.creditLines[i])) / 2,
                            this.canvas.getHeight() - this.edgeBands[1]
                                    - (this.font.getHeight() + this.panel.lineSpacing)
                                    * (this.creditLines.length - i));
                }
            }
            // The background sprite is drawn after the top band, so it appears over it.
            this.backgroundSprite.paint(g);
        } else if (this.state.equals("a")) {
            this.backgroundSprite.paint(g);
            // The frame is the action code modulo 10. The vertical position uses the screen width:
            // (width - sprite height) / 2 plus half the background height.
            this.characterSprite.setFrame(this.actionTable[this.sequenceIndex][this.stepIndex] % 10);
            this.characterSprite.setPosition(
                    (this.canvas.getWidth() - this.characterSprite.width) / 2,
                    (this.canvas.getWidth() - this.characterSprite.height) / 2 + this.backgroundSprite.height
                            / 2);
            this.characterSprite.paint(g);
            // An up arrow above the character and a down arrow below it, each 6 px (labelPad / 4)
            // away.
            this.panel.setArrowDirection(0);
            this.panel.setPosition(this.characterSprite.x + this.characterSprite.width
                    / 2 - this.panel.getArrowWidth() / 2,
                    this.characterSprite.y - this.panel.getArrowHeight() - this.labelPad / 4);
            this.panel.drawArrow(g);
            this.panel.setArrowDirection(1);
            this.panel.setPosition(this.characterSprite.x + this.characterSprite.width
                    / 2 - this.panel.getArrowWidth() / 2,
                    this.characterSprite.y + this.characterSprite.height + this.labelPad
                            / 4);
            this.panel.drawArrow(g);
        } else if (this.state.equals("d") || this.state.equals("k") || this.state.equals("f")
                || this.state.equals("g") || this.state.equals("h") || this.state.equals("ac")
                || this.state.equals("ab") || this.state.equals("ad") || this.state.equals("e")) {
            // "e", and "g" while no page is open, use the list layout in the else branch; the
            // other states use text or confirmation layouts.
            if (!this.state.equals("e") && (!this.state.equals("g") || this.helpPageShown)) {
                if (this.state.equals("d") || this.state.equals("f") || this.state.equals("g")
                        || this.state.equals("h")) {
                    // Text states get a centred panel plus the title bar.
                    this.panel.drawCenteredPanel(g, this.marginX,
                            this.blockHeight);
                    this.panel.paintContent(g, true);
                    ((ResourceUtil) this.canvas).paintTitleBar(g);
                } else if (this.state.equals("ab") || this.state.equals("ad")) {
                    // "ab" and "ad" centre their panel three font heights above the middle,
                    // without a title bar.
                    this.panel.drawCenteredPanel(g, this.gap,
                            this.canvas.getHeight() / 2 - this.font.getHeight() * 3);
                    this.panel.paintContent(g, true);
                } else {
                    // "k"/"ac" frame the panel bounds grown by textPad: {10, 128, 220, 65} becomes
                    // {8, 123, 225, 75}.
                    int bx = this.panel.panelBounds[0] - this.textPad / 2;
                    int by = this.panel.panelBounds[1] - this.textPad;
                    int bwd = this.panel.panelBounds[2] + this.textPad;
                    int bhd = this.panel.panelBounds[3] + this.textPad * 2;

                    int[] panelBorder = new int[] { bx, by, bwd, bhd };
                    this.panel.paintPanelFrame(g, panelBorder);
                    this.panel.paintContent(g, true);
                }
            } else {
                this.panel.drawCenteredPanel(g, this.sideMargin,
                        this.canvas.getHeight() / 2 - this.sideMargin * 2);
                this.panel.paintContent(g, true);
                ((ResourceUtil) this.canvas).paintTitleBar(g);
            }
        } else if (this.state.equals("i") || this.state.equals("n")) {
            int length;
            int top;
            // Rows of "i" and "n" start itemHeight + 4 * spacing = itemHeight + 16 from the top.
            if (this.state.equals("i")) {
                length = this.menuOptionIds.length;
                top = ((ResourceUtil) this.canvas).itemHeight + this.spacing * 4;
            } else if (this.state.equals("n")) {
                length = this.menuLabels.length;
                top = ((ResourceUtil) this.canvas).itemHeight + this.spacing * 4;
            } else {
                length = 0;
                top = 0;
            }
            // Row pitch is box height plus spacing: 16 + 4 = 20 px.
            int rowStep = this.boxSize[1] + this.spacing;
            for (int row = 0; row < length; row++) {
                if (this.cursorIndex == row) {
                    // Boxes are inset vertically by the number of outer glow colours; the
                    // highlighted row passes true.
                    this.panel.drawBackground(g, new int[] { this.boxX,
                            top + PanelRenderer.outerGlowColors.length + rowStep * row, this.boxSize[0],
                            this.boxSize[1] - PanelRenderer.outerGlowColors.length * 2 }, true);
                    // In "n" the highlighted row gets arrow tabs on both sides, pushed outward by
                    // bounceOffset.
                    if (this.state.equals("n")) {
                        this.panel.setFlipped(true);
                        this.panel.setHighlighted(0);
                        this.panel.setTabPosition(this.boxX + this.boxSize[0] + this.spacing + this.bounceOffset,
                                top + (this.boxSize[1] - this.panel.getTabHeight()) / 2 + rowStep * row);
                        this.panel.paintArrow(g);
                        this.panel.setFlipped(false);
                        this.panel.setHighlighted(0);
                        this.panel.setTabPosition(this.boxX - this.spacing - this.bounceOffset - this.panel.tabWidth,
                                top + (this.boxSize[1] - this.panel.getTabHeight()) / 2 + rowStep * row);
                        this.panel.paintArrow(g);
                    }
                } else {
                    this.panel.drawBackground(g, new int[] { this.boxX,
                            top + PanelRenderer.outerGlowColors.length + rowStep * row, this.boxSize[0],
                            this.boxSize[1] - PanelRenderer.outerGlowColors.length * 2 }, false);
                }
                // Text is centred vertically in its box row.
                int textY = top + this.boxSize[1] / 2 - this.font.getHeight() / 2 + rowStep * row;
                if (this.state.equals("i")) {
                    // Row 2 uses panel label 0 instead of text.
                    if (row != 2) {
                        this.font.drawString(g, this.settingLabels[row], 9, textY);
                    } else {
                        this.panel.paintLabel(g, 0, 9, textY, this.canvas.getWidth() - this.boxX - 9,
                                this.font.getHeight(), false);
                    }
                    // valueIndex 0 means on and 1 off; id 1 (delete) uses 2, which draws panel
                    // label 1 instead of text.
                    int valueIndex = 0;
                    if (this.menuOptionIds[row] == 0) {
                        valueIndex = ((ResourceUtil) this.canvas).soundOn ? 0 : 1;
                    } else if (this.menuOptionIds[row] == 2) {
                        valueIndex = ((ResourceUtil) this.canvas).vibrationOn ? 0 : 1;
                    } else if (this.menuOptionIds[row] == 1) {
                        valueIndex = 2;
                    }
                    if (valueIndex != 2) {
                        this.font.drawString(g, this.settingValues[valueIndex],
                                this.boxX + this.boxSize[0] / 2
                                        - this.font.stringWidth(this.settingValues[valueIndex]) / 2,
                                textY);
                    } else {
                        this.panel.paintLabel(g, 1, this.boxX, textY, this.boxSize[0], this.font.getHeight(),
                                true);
                    }
                } else if (this.state.equals("n")) {
                    // In "n", row 2's label is the panel ticker, scrolling in the label area.
                    if (row != 2) {
                        this.font.drawString(g, this.menuLabels[row], 9, textY);
                    } else {
                        this.panel.paintTicker(g, 9, textY, this.canvas.getWidth() - this.boxX - 9,
                                this.font.getHeight(), false);
                    }
                    // selections[row] stays within subLabels[row] because of the wrap in onKeysPressed.
                    this.font.drawString(g, this.subLabels[row][this.selections[row]],
                            this.boxX + this.boxSize[0] / 2
                                    - this.font.stringWidth(this.subLabels[row][this.selections[row]]) / 2,
                            textY);
                }
            }
            if (this.state.equals("n")) {
                // The highlighted arrows are drawn at panel.tabY, left by the tabs of the
                // highlighted row, and each flag is cleared so the highlight lasts one frame.
                if (this.scrollRight) {
                    this.panel.setFlipped(true);
                    this.panel.setHighlighted(1);
                    this.panel.setTabPosition(this.boxX + this.boxSize[0] + this.spacing + this.bounceOffset,
                            this.panel.tabY);
                    this.panel.paintArrow(g);
                    this.scrollRight = false;
                }
                if (this.scrollLeft) {
                    this.panel.setFlipped(false);
                    this.panel.setHighlighted(1);
                    this.panel.setTabPosition(this.boxX - this.spacing - this.bounceOffset - this.panel.tabWidth,
                            this.panel.tabY);
                    this.panel.paintArrow(g);
                    this.scrollLeft = false;
                }
                ((ResourceUtil) this.canvas).paintTitleBar(g);
            }
        } else if (this.state.equals("o") || this.state.equals("ae")) {
            // The stat block is centred: the 40 px bar plus the width of "ABC"; with a 240 px
            // screen and a 24 px "ABC" the block starts at 120 - 32 = 88.
            int centeredStart = this.canvas.getWidth() / 2
                    - (this.charWidth * 4 + this.labelOffset * 2
                            + this.font.stringWidth("ABC")) / 2;

            for (int i = 0; i < this.optionLabels.length; i++) {
                // "o" draws each bar filling from the right with its label to its right. "ae" puts
                // the label first and a left-filled bar after it. Both use 150 as full scale.
                if (this.state.equals("o")) {
                    int startY = this.canvas.getHeight() / 5
                            + (this.lineHeight + 4) * i;
                    this.drawGaugeBar(g, centeredStart, startY, 1, i, this.gauge, (byte) 4, 150);
                    this.font.drawString(
                            g,
                            this.optionLabels[i],
                            centeredStart + this.charWidth * 4 + this.labelOffset * 2,
                            startY);
                } else {
                    int startY = this.canvas.getHeight() / 5
                            + (this.lineHeight + 4) * i;
                    this.font.drawString(g, this.optionLabels[i], centeredStart, startY);
                    this.drawGauge(g, centeredStart + this.labelOffset * 2
                            + this.font.stringWidth("ABC"), startY, 1, i, this.gauge, (byte) 4, 150);
                }
            }
            this.leftButton.paint(g);
            g.setColor(0);
            // A black strip above the soft keys, one font height tall, holds the ticker.
            g.fillRect(
                    0,
                    this.canvas.getHeight()
                            - ((ResourceUtil) this.canvas).softKeyHeight * 3 / 2 - this.font.getHeight() / 2,
                    this.canvas.getWidth(),
                    this.font.getHeight());

            // The right tab sits at the Car centre plus bounceOffset and is highlighted for one
            // frame after a right key.
            this.panel.setFlipped(true);
            if (this.scrollRight) {
                this.panel.setHighlighted(1);
                this.scrollRight = false;
            } else {
                this.panel.setHighlighted(0);
            }
            this.panel.setTabPosition(this.leftButton.getX() + this.leftButton.getSize()[0] / 2
                    + this.bounceOffset, this.leftButton.getY() + this.leftButton.getSize()[1] / 4);
            this.panel.paintArrow(g);
            // The left tab mirrors it: the Car centre minus padX, the tab width and bounceOffset.
            this.panel.setFlipped(false);
            if (this.scrollLeft) {
                this.panel.setHighlighted(1);
                this.scrollLeft = false;
            } else {
                this.panel.setHighlighted(0);
            }
            this.panel.setTabPosition(this.leftButton.getX() + this.leftButton.getSize()[0]
                    / 2 - this.padX - this.panel.tabWidth - this.bounceOffset,
                    this.leftButton.getY() + this.leftButton.getSize()[1] / 4);
            this.panel.paintArrow(g);
            // The ticker fills the strip: it starts at rightColumnX - colWidth + iconGap and is
            // colWidth * 2 - iconGap * 2 wide.
            this.panel.paintTicker(
                    g,
                    this.rightColumnX - this.colWidth + this.iconGap,
                    this.canvas.getHeight() - ((ResourceUtil) this.canvas).softKeyHeight * 3
                            / 2 - this.font.getHeight() / 2,
                    this.colWidth * 2 - this.iconGap * 2,
                    this.rowSpan,
                    true);
            ((ResourceUtil) this.canvas).paintTitleBar(g);
        } else if (this.state.equals("p") || this.state.equals("af")) {
            if (this.rightButton != null) {
                // The two stat columns meet 3 * charWidth left of centre: 90 on a 240 px screen.
                int centeredStartX = this.canvas.getWidth() / 2 - this.charWidth * 3;
                if (!this.state.equals("p")) {
                    // "af" shows the player's money on the left and the selected slot's cost on
                    // the right; a cost of -30 reads "- $ 30".
                    this.font.drawString(
                            g,
                            new StringBuffer().append("$ ")
                                    .append(((ResourceUtil) this.canvas).money).toString(),
                            this.labelOffset,
                            this.canvas.getHeight() / 5 + this.panel.getBarHeight() / 2);
                    int cost = this.slotData[this.selectedIndex][2];
                    this.font.drawString(
                            g,
                            new StringBuffer().append(cost < 0 ? "- " : "").append("$ ")
                                    .append(Math.abs(cost)).toString(),
                            this.canvas.getWidth() - this.font.stringWidth(
                                    new StringBuffer().append(cost < 0 ? "- " : "")
                                            .append("$ ").append(Math.abs(cost))
                                            .toString())
                                    - this.labelOffset,
                            this.canvas.getHeight() / 5 + this.panel.getBarHeight() / 2);
                    // findCurrentRow() is 0-based and printed 1-based. The other side uses opponentRank,
                    // which is already stored 1-based (0 when the mode has no row in board).
                    String ownRank = new StringBuffer()
                            .append(((ResourceUtil) this.canvas).findCurrentRow() + 1)
                            .append("/")
                            .append(((ResourceUtil) this.canvas).board.length)
                            .toString();
                    this.font.drawString(g, ownRank,
                            centeredStartX / 2 - this.font.stringWidth(ownRank) / 2,
                            this.canvas.getHeight() / 5
                                    + this.panel.getBarHeight() / 2 + this.font.getHeight());
                    String otherRank = new StringBuffer()
                            .append(this.opponentRank)
                            .append("/")
                            .append(((ResourceUtil) this.canvas).board.length)
                            .toString();
                    this.font.drawString(g, otherRank,
                            this.canvas.getWidth() - centeredStartX / 2 - this.font.stringWidth(otherRank) / 2,
                            this.canvas.getHeight() / 5
                                    + this.panel.getBarHeight() / 2 + this.font.getHeight());
                }
                // Each row draws the own Car's values filling from the right, the eased opponent
                // gauge filling from the left (type 2), and the stat name centred where they meet,
                // raised by half a font height.
                for (int i = 0; i < this.optionLabels.length; i++) {
                    int startY = this.canvas.getHeight() / 5
                            + (this.lineHeight + 4) * i;
                    this.drawGaugeBar(g, centeredStartX, startY, 1, i, this.leftButton.getGaugeValues(),
                            (byte) 3, 150);
                    this.drawGauge(
                            g,
                            centeredStartX + this.charWidth * 3,
                            startY, 2, i, this.gauge, (byte) 3, 150);
                    int labelY = startY - this.font.getHeight() / 2;
                    this.font.drawString(
                            g,
                            this.optionLabels[i],
                            centeredStartX
                                    + this.charWidth * 3
                                    - this.font.stringWidth(this.optionLabels[i]) / 2,
                            labelY);
                }
                this.leftButton.paint(g);
                this.rightButton.paint(g);
                // A series against SPECIAL_MODE shows both win counts under promptText, in 40 px
                // columns at the two edges.
                if (ResourceUtil.seriesMode && Constants.opponent == ResourceUtil.SPECIAL_MODE) {
                    int[] auxStartXY = new int[] { 0, this.canvas.getHeight() / 5 };

                    int[] amounts = ((ResourceUtil) this.canvas).seriesWins;
                    int statY = auxStartXY[1];
                    int statX = auxStartXY[0] + this.headerWidth / 2;

                    this.font.drawString(g, this.promptText, statX
                            - this.font.stringWidth(this.promptText) / 2, statY);
                    this.font.drawString(
                            g,
                            new StringBuffer().append("").append(amounts[0])
                                    .toString(),
                            statX
                                    - this.font.stringWidth(
                                            new StringBuffer()
                                                    .append("")
                                                    .append(amounts[0])
                                                    .toString()) / 2,
                            statY + this.font.getHeight());
                    int[] auxEndXY = new int[] {
                            this.canvas.getWidth() - this.headerWidth,
                            this.canvas.getHeight() / 5 };
                    int statX2 = auxEndXY[0] + this.headerWidth / 2;
                    this.font.drawString(g, this.promptText, statX2
                            - this.font.stringWidth(this.promptText) / 2, statY);
                    this.font.drawString(
                            g,
                            new StringBuffer().append("").append(amounts[1])
                                    .toString(),
                            statX2
                                    - this.font.stringWidth(
                                            new StringBuffer()
                                                    .append("")
                                                    .append(amounts[1])
                                                    .toString()) / 2,
                            statY + this.font.getHeight());
                }
                // Status strip: black fill with the VS text centred and a label on each side.
                g.setColor(0);
                g.fillRect(
                        0,
                        this.canvas.getHeight() - ((ResourceUtil) this.canvas).softKeyHeight * 3 / 2
                                - this.font.getHeight() / 2, this.canvas.getWidth(),
                        this.font.getHeight());
                this.font.drawString(
                        g,
                        this.statusText,
                        this.canvas.getWidth() / 2 - this.font.stringWidth(this.statusText) / 2,
                        this.canvas.getHeight() - ((ResourceUtil) this.canvas).softKeyHeight * 3 / 2
                                - this.font.getHeight() / 2);
                // Each side label spans from 5 px in up to 10 px short of the text; the right one
                // mirrors the left across the centre.
                this.panel.paintLabel(
                        g,
                        0,
                        5,
                        this.canvas.getHeight()
                                - ((ResourceUtil) this.canvas).softKeyHeight * 3 / 2
                                - this.font.getHeight() / 2,
                        this.canvas.getWidth() / 2 - this.font.stringWidth(this.statusText) / 2
                                - 10, this.font.getHeight(), true);
                this.panel.paintLabel(
                        g,
                        1,
                        this.canvas.getWidth()
                                - 5
                                - (this.canvas.getWidth() / 2
                                        - this.font.stringWidth(this.statusText) / 2 - 10),
                        this.canvas.getHeight()
                                - ((ResourceUtil) this.canvas).softKeyHeight * 3 / 2
                                - this.font.getHeight() / 2,
                        this.canvas.getWidth() / 2 - this.font.stringWidth(this.statusText) / 2
                                - 10, this.font.getHeight(), true);
                // Arrows appear only when there is a choice: the slots in "af", the opponents in
                // "p" outside series mode, and none for a series.
                int choiceCount;
                if (!this.state.equals("p")) {
                    choiceCount = this.slotData.length;
                } else if (!ResourceUtil.seriesMode) {
                    choiceCount = this.modeCodes.length;
                } else {
                    choiceCount = 1;
                }
                if (choiceCount > 1) {
                    this.panel.setFlipped(true);
                    if (this.scrollRight) {
                        this.panel.setHighlighted(1);
                        this.scrollRight = false;
                    } else {
                        this.panel.setHighlighted(0);
                    }
                    // The arrows sit by the right margin at a quarter of the left Car's height,
                    // each highlighted for one frame after its key.
                    this.panel.setTabPosition(this.canvas.getWidth() - this.rightMargin
                            + this.bounceOffset, this.leftButton.getY() + this.leftButton.getSize()[1]
                            / 4);
                    this.panel.paintArrow(g);
                    this.panel.setFlipped(false);
                    if (this.scrollLeft) {
                        this.panel.setHighlighted(1);
                        this.scrollLeft = false;
                    } else {
                        this.panel.setHighlighted(0);
                    }
                    this.panel.setTabPosition(this.canvas.getWidth() - this.rightMargin
                            - this.padX - this.panel.tabWidth - this.bounceOffset,
                            this.leftButton.getY()
                                    + this.leftButton.getSize()[1] / 4);
                    this.panel.paintArrow(g);
                }
            } else if (this.state.equals("af") && this.notice != null) {
                this.panel.paintPanelFrame(g, ResourceUtil.FOCUS_IMAGE);
                this.panel.paintContent(g, true);
            }
            ((ResourceUtil) this.canvas).paintTitleBar(g);
            // The hint dialog is drawn over the title bar.
            if (this.dialogOpen) {
                this.panel.paintPanelFrame(g, ResourceUtil.FOCUS_IMAGE);
                this.panel.paintContent(g, true);
            }
        } else if (this.state.equals("aa")) {
            // "aa" centres the frame by its entry in ResourceUtil.frameWidths, since frames differ
            // in width.
            int frame = this.actionTable[this.sequenceIndex][this.stepIndex] % 10;
            this.characterSprite.setFrame(frame);
            this.characterSprite.setPosition(
                    (this.canvas.getWidth() - ResourceUtil.frameWidths[frame]) / 2,
                    (this.canvas.getWidth() - this.characterSprite.height) / 2 + 10);
            this.characterSprite.paint(g);
            this.panel.setArrowDirection(0);
            this.panel.setPosition(this.characterSprite.x + ResourceUtil.frameWidths[frame] / 2
                    - this.panel.getArrowWidth() / 2,
                    this.characterSprite.y - this.panel.getArrowHeight() - this.labelPad / 4);
            this.panel.drawArrow(g);
            this.panel.setArrowDirection(1);
            this.panel.setPosition(this.characterSprite.x + ResourceUtil.frameWidths[frame] / 2
                    - this.panel.getArrowWidth() / 2,
                    this.characterSprite.y + this.characterSprite.height + this.labelPad / 4);
            this.panel.drawArrow(g);
            ((ResourceUtil) this.canvas).paintTitleBar(g);
            if (this.dialogOpen) {
                this.panel.paintPanelFrame(g, ResourceUtil.FOCUS_IMAGE);
                this.panel.paintContent(g, true);
            }
        } else if (this.state.equals("lf") || this.state.equals("an")) {
            // Training picker: a frame in the lower half, which on 240x320 is {16, 192, 208, 96
            // minus the glow colour count}, with the description scrolling inside it.
            if (this.state.equals("an") && !this.trainingResultShown) {
                int bandH = this.canvas.getHeight() / 10;
                int[] panelBorder = new int[] {
                        this.canvas.getWidth() / 15,
                        this.canvas.getHeight() / 2 + bandH,
                        this.canvas.getWidth() - this.canvas.getWidth() / 15 * 2,
                        this.canvas.getHeight() / 2 - this.canvas.getHeight() / 10 * 2
                                - PanelRenderer.outerGlowColors.length };
                this.panel.paintPanelFrame(g, panelBorder);
                int currentIndex;
                if (!this.state.equals("an")) {
                    currentIndex = this.selectedIndex;
                } else {
                    this.panel.paintScrollText(g, panelBorder[0] + 3, panelBorder[1], panelBorder[2] - 6,
                            panelBorder[3]);
                    currentIndex = this.selectedIndex;
                }
                int displayX = this.canvas.getWidth() / 8;
                int displayY = this.canvas.getHeight() / 4;
                int displayW = this.canvas.getWidth() * 3 / 4;
                int displayH = this.canvas.getHeight() / 4;
                // While sliding, the old title moves by -displayW * (s - 10) / 8 for s > 0 (or s +
                // 10 for s < 0) and the new one by -displayW * s / 8. With s 10 the old title
                // stays in place and the new one starts 10 / 8 of displayW to the left.
                if (this.slideOffset != 0) {
                    /* Slide the previous title out and the current one in. */
                    g.setClip(
                            this.canvas.getWidth() / 4,
                            this.canvas.getHeight() / 4, this.canvas.getWidth() / 2,
                            this.canvas.getHeight() / 4);
                    // A one-line title is centred at a quarter plus an eighth of the height;
                    // wrapped titles are stacked around that same centre.
                    if (this.wrappedSlots[this.activeSlot].length == 1) {
                        this.font.drawString(g, this.slotTitles[this.activeSlot],
                                this.canvas.getWidth() / 2
                                        - this.font.stringWidth(this.slotTitles[this.activeSlot]) / 2
                                        - displayW
                                        * (this.slideOffset + this.slideLimit
                                                * (Math.abs(this.slideOffset) / -this.slideOffset))
                                        / (this.slideLimit - this.slideDivisor),
                                this.canvas.getHeight() / 4 + this.canvas.getHeight() / 8
                                        - this.font.getHeight() / 2);
                    } else {
                        for (int i = 0; i < this.wrappedSlots[this.activeSlot].length; i++) {
                            this.font.drawString(g, this.wrappedSlots[this.activeSlot][i],
                                    this.canvas.getWidth() / 2
                                            - this.font.stringWidth(this.wrappedSlots[this.activeSlot][i]) / 2
                                            - displayW
                                            * (this.slideOffset + this.slideLimit
                                                    * (Math.abs(this.slideOffset) / -this.slideOffset))
                                            / (this.slideLimit - this.slideDivisor),
                                    this.canvas.getHeight() / 4 + this.canvas.getHeight() / 8
                                            - this.font.getHeight() / 2 * this.wrappedSlots[this.activeSlot].length
                                            + this.font.getHeight() * i);
                        }
                    }
                    if (this.wrappedSlots[currentIndex].length == 1) {
                        this.font.drawString(g, this.slotTitles[currentIndex],
                                this.canvas.getWidth() / 2
                                        - this.font.stringWidth(this.slotTitles[currentIndex]) / 2
                                        - displayW * this.slideOffset
                                        / (this.slideLimit - this.slideDivisor),
                                this.canvas.getHeight() / 4 + this.canvas.getHeight() / 8
                                        - this.font.getHeight() / 2);
                    } else {
                        for (int i = 0; i < this.wrappedSlots[currentIndex].length; i++) {
                            this.font.drawString(g, this.wrappedSlots[currentIndex][i],
                                    this.canvas.getWidth() / 2
                                            - this.font.stringWidth(this.wrappedSlots[currentIndex][i]) / 2
                                            - displayW * this.slideOffset
                                            / (this.slideLimit - this.slideDivisor),
                                    this.canvas.getHeight() / 4 + this.canvas.getHeight() / 8
                                            - this.font.getHeight() / 2 * this.wrappedSlots[currentIndex].length
                                            + this.font.getHeight() * i);
                        }
                    }
                    // The clip is reset to the full canvas after the slide.
                    g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                } else if (this.wrappedSlots[currentIndex].length == 1) {
                    this.font.drawString(g, this.slotTitles[currentIndex],
                            this.canvas.getWidth() / 2 - this.font.stringWidth(this.slotTitles[currentIndex]) / 2,
                            this.canvas.getHeight() / 4 + this.canvas.getHeight() / 8
                                    - this.font.getHeight() / 2);
                } else {
                    for (int i = 0; i < this.wrappedSlots[currentIndex].length; i++) {
                        this.font.drawString(g, this.wrappedSlots[currentIndex][i],
                                this.canvas.getWidth() / 2
                                        - this.font.stringWidth(this.wrappedSlots[currentIndex][i]) / 2,
                                this.canvas.getHeight() / 4 + this.canvas.getHeight() / 8
                                        - this.font.getHeight() / 2 * this.wrappedSlots[currentIndex].length
                                        + this.font.getHeight() * i);
                    }
                }
                // The plain side arrows are drawn first; a just-pressed direction is redrawn
                // highlighted at panel.tabY and its flag cleared.
                if (this.slotCount > 1) {
                    this.panel.setHighlighted(0);
                    this.panel.setFlipped(true);
                    this.panel.setTabPosition(displayX + displayW + this.spacing + this.bounceOffset,
                            displayY + displayH / 2 - this.panel.getTabHeight() / 2);
                    this.panel.paintArrow(g);
                    this.panel.setFlipped(false);
                    this.panel.setTabPosition(displayX - this.spacing - this.bounceOffset - this.panel.tabWidth,
                            displayY + displayH / 2 - this.panel.getTabHeight() / 2);
                    this.panel.paintArrow(g);
                    if (this.scrollRight) {
                        this.panel.setFlipped(true);
                        this.panel.setHighlighted(1);
                        this.panel.setTabPosition(displayX + displayW + this.spacing
                                + this.bounceOffset, this.panel.tabY);
                        this.panel.paintArrow(g);
                        this.scrollRight = false;
                    }
                    if (this.scrollLeft) {
                        this.panel.setFlipped(false);
                        this.panel.setHighlighted(1);
                        this.panel.setTabPosition(displayX - this.spacing
                                - this.bounceOffset - this.panel.tabWidth, this.panel.tabY);
                        this.panel.paintArrow(g);
                        this.scrollLeft = false;
                    }
                }
            } else if (this.state.equals("lf")) {
                // "lf" shows its result framed, without a title bar.
                this.panel.paintPanelFrame(g, ResourceUtil.FOCUS_IMAGE);
                this.panel.paintContent(g, true);
            } else if (this.state.equals("an") && this.trainingResultShown) {
                // The result frame is 4 px wider than the confirmation frame, giving back the 4 px
                // trimmed from the panel width.
                int bx = this.panel.panelBounds[0] - this.textPad / 2;
                int by = this.panel.panelBounds[1] - this.textPad;
                int bwd = this.panel.panelBounds[2] + this.textPad + 4;
                int bhd = this.panel.panelBounds[3] + this.textPad * 2;

                int[] panelBorder = new int[] { bx, by, bwd, bhd };
                this.panel.paintPanelFrame(g, panelBorder);
                this.panel.paintContent(g, true);
            }
            if (!this.state.equals("lf")) {
                ((ResourceUtil) this.canvas).paintTitleBar(g);
            }
        }
        ((ResourceUtil) this.canvas).drawSoftKeys(g, this.leftSoftKey, this.rightSoftKey);
    }

    /**
     * Fills the whole canvas with backgroundColor, 0, so every frame starts from a cleared screen.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    /**
     * Draws a bordered bar filled from the left in proportion to gauge[slot] / size. With cols 3
     * (30 px before the bevel insets) and value 75 of 150, half the inner width is filled. Type 1
     * fills 0xFF0A00 and any other type 0x64EFFF.
     */
    public final void drawGauge(Graphics g, int x, int y, int type, int slot, int[] gauge, byte cols, int size) {
        /* Bar filled from the left in proportion to gauge[slot] / size. */
        int[] ibounds = new int[] {
                x + PanelRenderer.bevelColors.length,
                y + this.font.getHeight() / 2 - this.lineHeight / 2 + PanelRenderer.bevelColors.length,
                this.charWidth * cols - PanelRenderer.bevelColors.length * 2,
                this.lineHeight - PanelRenderer.bevelColors.length * 2
        };
        this.panel.drawBorder(g, ibounds);
        if (type == 1) {
            g.setColor(0xFF0A00);
        } else {
            g.setColor(0x64EFFF);
        }
        g.fillRect(
                ibounds[0],
                ibounds[1],
                gauge[slot] * ibounds[2] / size,
                ibounds[3]);
    }

    /**
     * Draws the same bordered bar filled from the right. The clip starts at (size - value) * width
     * / size, so 150 of 150 fills it all and 0 leaves it empty. Afterwards the clip is reset to
     * the full canvas, replacing any earlier clip.
     */
    public final void drawGaugeBar(Graphics g, int x, int y, int type, int slot, int[] gauge, byte cols, int size) {
        /* Bar filled from the right in proportion to gauge[slot] / size. */
        int[] ibounds = new int[] {
                x + PanelRenderer.bevelColors.length,
                y + this.font.getHeight() / 2 - this.lineHeight / 2 + PanelRenderer.bevelColors.length,
                this.charWidth * cols - PanelRenderer.bevelColors.length * 2,
                this.lineHeight - PanelRenderer.bevelColors.length * 2
        };

        this.panel.drawBorder(g, ibounds);
        g.setClip(ibounds[0] + (size - gauge[slot]) * ibounds[2] / size, ibounds[1], ibounds[2],
                ibounds[3]);
        if (type == 1) {
            g.setColor(0xFF0A00);
        } else {
            g.setColor(0x64EFFF);
        }
        g.fillRect(ibounds[0], ibounds[1], ibounds[2], ibounds[3]);
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    /**
     * Switches states by running leaveState for the old one and enterState for the new one; it
     * returns early only when given the same String reference as the current state.
     */
    public final void setState(String state) {
        if (this.state == state) {
            return;
        }
        leaveState(this.state);
        this.state = state;
        enterState(state);
    }

    /**
     * Reports saved progress: false only when slotData[0] is null and pendingMove[0] is -1 or
     * pendingMove[1] is at most 0. It needs slotData to be non-null, which enterState("aa")
     * ensures.
     */
    private boolean hasSaveData() {
        if (this.slotData[0] == null
                && (((ResourceUtil) this.canvas).pendingMove[0] == -1 || ((ResourceUtil) this.canvas).pendingMove[1] <= 0)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the next state string from the message and switches to it.
     */
    @Override
    public final void handleEvent(Message msg) {
        setState(msg.readString());
    }

    /**
     * Releases what the current state holds, then the logo data, both Cars, the shared array
     * references, the panel contents and the cache. state is set to null here, so this must be the
     * last call on the screen.
     */
    @Override
    public final void dispose() {
        setSoftKeys(null, null);
        // "c" disposes both Cars here and nulls them, so the null checks further down skip them.
        if (this.state.equals("c")) {
            this.backgroundSprite.release();
            this.backgroundSprite = null;
            this.iconSprite.release();
            this.iconSprite = null;
            ResourceUtil.release(this.creditLines);
            this.creditLines = null;
            this.leftButton.dispose();
            this.leftButton = null;
            this.rightButton.dispose();
            this.rightButton = null;
        } else if (this.state.equals("a") || this.state.equals("ab") || this.state.equals("ad")) {
            // "a", "ab" and "ad" also undo their own state before the menu group's strings and
            // sprites are dropped.
            leaveState(this.state);
            this.soundQuestion = null;
            this.versionLines = null;
            ResourceUtil.release(this.helpTexts);
            this.helpTexts = null;
            ResourceUtil.release(this.buttonLabels);
            this.buttonLabels = null;
            this.characterSprite = null;
            this.backgroundSprite.release();
            this.backgroundSprite = null;
            ResourceUtil.release(this.settingLabels);
            this.settingLabels = null;
            ResourceUtil.release(this.settingValues);
            this.settingValues = null;
        } else if (this.state.equals("aa")) {
            this.hintText = null;
            this.characterSprite = null;
        } else if (this.state.equals("n")) {
            leaveState(this.state);
            this.panel.clearTicker();
        } else if (this.state.equals("o")) {
            if (this.statusText != null) {
                this.statusText = null;
            }
        } else if (this.state.equals("p")) {
            if (this.statusText != null) {
                this.statusText = null;
            }
            if (this.promptText != null) {
                this.promptText = null;
            }
        }
        // The logo data is released whatever the state, since only "m" or its leaveState clears it
        // otherwise.
        ResourceUtil.release(this.logoFrames);
        this.logoFrames = (int[][]) null;
        ResourceUtil.release((Object) this.logoOrder);
        this.logoOrder = null;
        ResourceUtil.release((Object) this.thresholds);
        this.thresholds = null;
        if (this.logoSprite != null) {
            this.logoSprite.release();
            this.logoSprite = null;
        }
        this.state = null;
        if (this.leftButton != null) {
            this.leftButton.dispose();
            this.leftButton = null;
        }
        if (this.rightButton != null) {
            this.rightButton.dispose();
            this.rightButton = null;
        }
        this.modeLabels = null;
        this.modeCodes = null;
        this.selections = null;
        ResourceUtil.release(this.optionLabels);
        this.optionLabels = null;
        if (this.gauge != null) {
            this.gauge = null;
        }
        if (this.deleteQuestion != null) {
            this.deleteQuestion = null;
        }
        if (this.notice != null) {
            this.notice = null;
        }
        if (this.slotData != null) {
            this.slotData = (int[][]) null;
        }
        // The panel belongs to the controller, so it is cleared and reset rather than dropped.
        this.panel.clearItems();
        this.panel.clearTicker();
        this.panel.releaseDigits();
        this.panel.releaseScrollUpIcon();
        this.panel.reset();
        ResourceCache.flush();
        ResourceUtil.release(this.stateNames);
        this.stateNames = null;

        // Asks the VM to collect the released memory.
        System.gc();
    }

    /**
     * Undoes what enterState built for the state being left. States with empty branches keep their
     * data, which setup loaded for the whole screen.
     */
    private void leaveState(String state) {
        // Soft keys are cleared first so the next enterState sets its own.
        setSoftKeys(null, null);
        if (state.equals("m")) {
            // Dropping logoFrames makes paint skip the logo after "m".
            this.logoSprite.release();
            this.logoSprite = null;
            this.thresholds = null;
            this.logoOrder = null;
            ResourceUtil.release(this.logoFrames);
            this.logoFrames = (int[][]) null;
        } else if (state.equals("l")) {
            this.soundQuestion = null;
        } else if (state.equals("a")) {
        } else if (state.equals("d") || state.equals("e") || state.equals("f") || state.equals("g") || state.equals("h")) {
            // Text and help states only reset the panel; their strings are kept for the rest of
            // the menu group.
            this.panel.reset();
        } else if (state.equals("i")) {
        } else if (state.equals("k")) {
        } else if (state.equals("ac")) {
        } else if (state.equals("ab") || state.equals("ad")) {
            // Choice labels are rebuilt on each entry, so they are released on leaving.
            ResourceUtil.release(this.choiceLabels);
            this.choiceLabels = null;
            this.panel.reset();
        } else if (state.equals("n")) {
            // Menu and value labels of "n" are rebuilt by enterState, so they are released here.
            ResourceUtil.release(this.menuLabels);
            this.menuLabels = null;
            ResourceUtil.release(this.subLabels);
            this.subLabels = (String[][]) null;
        } else if (state.equals("aa")) {
            this.characterSprite = null;
            this.panel.reset();
            // slotData is dropped; enterState("aa") rebuilds it before hasSaveData() reads it
            // again.
            this.slotData = (int[][]) null;
        } else if (state.equals("an")) {
            // Training names, descriptions and header bounds are rebuilt by enterState("an").
            ResourceUtil.release(this.slotTitles);
            this.slotTitles = null;
            ResourceUtil.release(this.slotSubtitles);
            this.slotSubtitles = null;
            ResourceUtil.release(this.wrappedSlots);
            this.wrappedSlots = (String[][]) null;
            this.headerRect = null;
            this.panel.clearTextLines();
            this.panel.releaseDigits();
        } else if (state.equals("af")) {
            // Challenge data is fetched again on the next entry into "af".
            this.slotData = (int[][]) null;
        } else if (state.equals("lf")) {
            this.resultText = null;
        } else if (state.equals("o")) {
            // "o" clears its items and the mode-name ticker.
            this.panel.clearItems();
            this.panel.clearTicker();
        }
    }

}
