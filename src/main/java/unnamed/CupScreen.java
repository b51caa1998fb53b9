/*
 * Runs a family of menu scenes inside one screen object, each named by a short string held in
 * sceneName. The constructor picks the starting scene from an optional Message, load fetches what
 * that scene needs, and enterScene builds each scene's texts, lists, selectors and command labels.
 * Scene changes arrive through handleMessage, and changeScene frees the old scene with
 * releaseScene before entering the new one. update advances counters, bar fills, scroll easing and
 * the arrow pulse, paint draws from that state, and keyPressed and commandAction turn input into
 * state changes or messages naming the next scene. Fields such as cursor, selection, frameCounter,
 * slideOffset and the two Selector objects are shared across scenes, and static GameData and
 * GameCanvas fields carry choices from one scene to the next.
 */
package unnamed;

import app.GameMidlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every method casts display to GameCanvas, so the display passed to the constructor must be a
 * GameCanvas.
 */
public final class CupScreen extends Screen {
	private String titleText;
	private String[] menuLines;
	private String[] optionTexts;
	private String[] resultTexts;
	private String footerText;
	private String[] buttonLabels;
	private String letterText;
	private String promptText;
	private String[] creditLines;
	private String statusText;
	private String headerText;
	/**
	 * Two lists of action codes walked by pathStep. Row basePath (0) holds the seven codes 0, 1,
	 * 6, 2, 3, 4, 5 and row altPath (1) holds 10 and 11. keyPressed dispatches on the code under
	 * pathStep, and paint draws code % 10 as the sprite frame, so 10 and 11 draw frames 0 and 1.
	 */
	private final byte[][] menuEntries = {{0, 1, 6, 2, 3, 4, 5}, {10, 11}};
	/**
	 * Maps each row of scene "i" to the setting it acts on; its length also bounds the cursor wrap
	 * in that scene.
	 */
	private final byte[] optionOrder = {0, 1, 2};
	private String sceneName;
	/**
	 * Index 0 is the scene used when the constructor gets no message, and the logo animation of
	 * scene "m" hands over to index 1 when it ends.
	 */
	private String[] sceneNames = {"m", "l", "c"};
	/**
	 * Chooses the row of menuEntries that scenes "a" and "aa" walk; pathStep is the position
	 * inside that row.
	 */
	private byte pathIndex;
	private int pathStep;
	private Layout layout;
	private int marginX = 15;
	private int marginSmall = 10;
	private int marginY = 30;
	private int boxHeight = 50;
	private int marginLarge = 20;
	private int marginTiny = 5;
	private int charSpacing = 4;
	private int textPad = 3;
	private long lastFrameTime;
	private Sprite birdSprite;
	private String[] settingLabels;
	private String[] settingValues;
	private Sprite logoSprite;
	/**
	 * Phase boundaries of the logo animation in scene "m", compared with frameCounter /
	 * (upperFrame / 10), which is frameCounter / 2 with upperFrame at 20; index 5 ends the
	 * animation.
	 */
	private int[] frameThresholds = {4, 7, 13, 40, 46, 50};
	/**
	 * Rows of frameTable drawn on each paint of scene "m": slot 1 steps through the logo frames
	 * and slot 2 is switched to the strip row 7.
	 */
	private int[] frameIndices = {0, 0, 0};
	// each row: source x, source y, width, height, offset x, offset y
	private int[][] frameTable = {{0, 0, 56, 56, 0, 0}, {0, 56, 12, 56, 0, 0}, {12, 56, 12, 56, 12, 0},
			{24, 56, 20, 56, 16, 0}, {44, 56, 12, 56, 32, 0}, {56, 56, 12, 56, 36, 0}, {68, 56, 12, 56, 44, 0},
			{0, 112, 76, 10, -6, 62}};
	private int frameCounter;
	/**
	 * Only upperFrame / 10 is read, as the divisor that stretches each logo phase over two
	 * updates.
	 */
	private int upperFrame = 20;
	private int pathLeft = 10;
	private int pathSpan = 117;
	private int rowStep = 18;
	private int pathWidth;
	private int stepRange;
	private Sprite characterSprite;
	private Sprite cursorSprite;
	private int tick;
	private int backgroundColor = 0;
	private int savedStep = 0;
	private int savedIndex = 0;
	/**
	 * targetPathScroll is kept at -(pathStep - cursor) * stepRange, the rows of scene "aa"
	 * scrolled out above its two-row window; pathScroll eases toward it in update.
	 */
	private int targetPathScroll;
	private int pathScroll;
	private int pathHalf;
	/**
	 * targetScroll follows cursor * stepRange in "aa" and pathStep * stepRange in "a"; scroll
	 * eases toward it and moves the highlight panel.
	 */
	private int targetScroll;
	private int scroll;
	/**
	 * Span of the row 0 codes, (7 - 1) * 18 = 108. With pathHalf at 54, the easing in update moves
	 * 1 plus half the remaining distance each tick.
	 */
	private int pathLength;
	private byte basePath = 0;
	private byte altPath = 1;
	private Selector leftSelector;
	private Selector rightSelector;
	private boolean selectorsEnabled;
	private int leftSelectorX;
	private int rightSelectorX;
	/**
	 * Option names indexed by the option number, which GameData.optionValue stores plus 100. So
	 * optionValue - 100 gives the index back, and 1 - optionValue + 100 gives 1 - index, which
	 * swaps 0 and 1.
	 */
	private String[] optionNames = GameData.optionLabels;
	private String[] stageNames = GameData.stageLabels;
	private int leftMargin = 10;
	private int panelGap = 20;
	private String[] menuLabels;
	private String[][] choiceLabels;
	/**
	 * Values behind the choices of the first two rows of scene "n"; the first row appends ":00" to
	 * each.
	 */
	private final int[] dialogDigits = {1, 3, 5};
	private final int[] dialogDigitsAlt = {1, 3, 5};
	/**
	 * Chosen entry for each row of scene "n". enterScene replaces it with one slot per label, and
	 * commandAction assigns this same array to savedSelections.
	 */
	private int[] selectedIndices = {0, 0, 0, 0};
	private int cursor;
	private int selection;
	private int digitGap = 10;
	private int arrowGap = 4;
	/**
	 * Width and height of each row box in scenes "i" and "n".
	 */
	private final int[] cursorSize = {62, 16};
	/**
	 * Left edge of the row boxes, placed so that they end at nine tenths of the screen width. On a
	 * 176-pixel screen, 176 * 9 / 10 = 158 and 158 - 62 = 96.
	 */
	private int buttonX = super.display.getWidth() * 9 / 10 - cursorSize[0];
	private int hudX;
	private int hudY;
	private int hudWidth;
	private int hudHeight;
	private byte blinkMax = 8;
	private byte blinkStep = 6;
	/**
	 * Pulse distance added to arrow positions. update moves it between 0 and blinkMax, and blinkUp
	 * holds the direction.
	 */
	private byte blinkLevel;
	private boolean blinkUp = true;
	/**
	 * Set by a left or right key press so that the next paint draws that arrow once in its pressed
	 * frame; paint then clears it.
	 */
	private boolean repeatLeft = false;
	private boolean repeatRight = false;
	private int barCellWidth;
	private int barHeight;
	private String[] rowLabels;
	/**
	 * frameCounter value marking the end of the wait before selector scenes show their stats.
	 * Several scenes set frameCounter to 21 so that they start past it.
	 */
	private byte dialogThreshold = 20;
	private int[] rowValues;
	/**
	 * Used in two ways. In scene "an" it counts a text slide from ±slideLimit down to 0. In the
	 * stat scenes it holds the key whose targets the bars grow toward, which animateBars compares
	 * with the requested key.
	 */
	private byte slideOffset;
	private byte slideSpeed = 10;
	private byte slideStep = 4;
	/**
	 * Vertical offsets of the two step slots in scene "af". updatePointers moves them one unit per
	 * tick, and paint scales them by lineHeight / 20.
	 */
	private int[] pointerOffsets;
	private byte selectedScore;
	private int slotWidth;
	private int slotHeight;
	private int lineHeight = 25;
	private int dialogCount;
	/**
	 * Entry that slides out in scene "an". Once the slide ends, stepSlide sets it to selection,
	 * and update stops calling stepSlide.
	 */
	private byte lastSelection;
	private byte slideLimit = 10;
	private byte slideDivisor = 2;
	private boolean dialogOpen = false;
	private int[] dialogRect;
	private String[] dialogTitles;
	private String[] dialogSubtitles;
	private String[][] dialogLines;
	/**
	 * In scene "af", rows whose column 0 is a stage value and column 2 a balance. In "aa" it holds
	 * the single row from getStageSteps, which hasPath tests.
	 */
	private int[][] stageSteps;
	/**
	 * Counted up each tick in the stat scenes and stops at paidLimit + 1 = 61; each of those
	 * scenes resets it on entry.
	 */
	private int paidTicks;
	private int paidLimit = 60;
	private TextFont font;
	/**
	 * While true, the path keys are ignored and a prompt panel is painted. Code 11 sets it and the
	 * ok command in "aa" clears it.
	 */
	private boolean stageLocked;
	/**
	 * Coins needed for code 11, indexed by the display's current stage, so stage must lie in 0..4.
	 */
	private byte[] stepCosts = {1, 1, 2, 3, 3};
	private boolean hintShown;
	/**
	 * Heights of the black bands in scene "c": index 0 is the top band and index 1 the bottom
	 * band.
	 */
	private int[] bottomBarSize = {63, 24};
	private String notice;

	/**
	 * With no message the first scene is sceneNames[0]; otherwise the message is prepared before
	 * its scene is read. The shared layout comes from the display, and all other loading waits for
	 * load.
	 */
	public CupScreen(Display display, Message msg) {
		super("cup", null, null, display);
		String scene;
		if (msg == null) {
			scene = sceneNames[0];
		} else {
			msg.prepare();
			scene = msg.getScene();
		}
		sceneName = scene;
		layout = ((GameCanvas) display).layout;
	}

	/**
	 * Loads what the starting scene needs, raising loadProgress in steps up to 100, then enters
	 * the scene. The branch taken depends only on the sceneName set by the constructor.
	 */
	public final void load()
	{
		font = ((GameCanvas) super.display).font;
		if (sceneName.equals(sceneNames[0]))
		{
			super.loadProgress = 20;
			int footerHeight = ((GameCanvas) super.display).footerHeight;
			super.loadProgress = 25;
			// The right selector is created disabled. Both selectors sit just above the footer,
			// raised by the sprite offset and footerHeight. The right one is centred, and the left
			// one is moved one selector width further left than centre.
			rightSelector = new Selector(super.display, true, (byte) 1, ((GameCanvas) super.display).difficulty, true);
			rightSelector.setPosition(super.display.getWidth() / 2, super.display.getHeight() - Layout.footerMargin / 2 - rightSelector.layout.sprite.getOffset() - footerHeight);
			rightSelector.setEnabled(false);
			leftSelector = new Selector(super.display, true, (byte) 0, ((GameCanvas) super.display).difficulty, false);
			leftSelector.setPosition((super.display.getWidth() - leftSelector.getSize()[0]) / 2 - leftSelector.getSize()[0],
					super.display.getHeight() - Layout.footerMargin / 2 - leftSelector.layout.sprite.getOffset() - footerHeight);
			logoSprite = ((GameCanvas) super.display).loadSprite("logo", ".png");
			super.loadProgress = 40;
			titleText = ((GameCanvas) super.display).getText("C1");
		} else if (sceneName.equals("a"))
		{
			// Clears both flags, so the path menu starts out of campaign mode with no start
			// pending.
			GameCanvas.campaignMode = false;
			GameCanvas.startRequested = false;
			super.loadProgress = 20;
			characterSprite = ((GameCanvas) super.display).getSprites()[0];
			cursorSprite = ((GameCanvas) super.display).loadSprite("001", ".png");
			cursorSprite.setPosition((super.display.getWidth() - cursorSprite.width) / 2, 5);
			stepRange = rowStep;
			pathWidth = pathSpan;
			super.loadProgress = 40;
			// Span of the seven row 0 codes, (7 - 1) * 18 = 108, halved to 54 for the scroll
			// easing in update.
			pathLength = (menuEntries[basePath].length - 1) * stepRange;
			pathHalf = pathLength / 2;
			super.loadProgress = 60;
			String versionLabel = ((GameCanvas) super.display).getText("C8");
			// Joins the text for key C8, a space and the MIDlet-Version application property, then
			// wraps the result to the width of GameCanvas.menuRect for scene "d".
			String version = new StringBuffer().append(versionLabel).append(" ")
					.append(((MIDlet) ((Display) super.display).midlet).getAppProperty("MIDlet-Version")).toString();
			menuLines = font.wrap(version, GameCanvas.menuRect[2]);
			super.loadProgress = 70;
			footerText = ((GameCanvas) super.display).getText("C10");
			// Option texts come from keys C2..C7 and result texts from C18..C22. Scenes "e" and
			// "g" each list three options, and "f", "g" and "h" show the results.
			optionTexts = new String[6];
			resultTexts = new String[5];
			for (int i = 0; i < optionTexts.length; i++)
				optionTexts[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("C").append(2 + i).toString());

			for (int i = 0; i < resultTexts.length; i++)
				resultTexts[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("C").append(18 + i).toString());

			settingLabels = new String[3];
			for (int i = 0; i < settingLabels.length; i++)
				settingLabels[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("O").append(i).toString());

			// Indexes 0 and 1 are the two states a music or sound row shows (index 0 when the
			// setting is on), and index 2 is the value of the third row.
			settingValues = new String[3];
			settingValues[0] = ((GameCanvas) super.display).getText("O3");
			settingValues[1] = ((GameCanvas) super.display).getText("O4");
			settingValues[2] = ((GameCanvas) super.display).getText("O2");
		} else if (sceneName.equals("n"))
		{
			super.loadProgress = 20;
			super.loadProgress = 40;
			super.loadProgress = 60;
			super.loadProgress = 70;
		} else
		{
			// Starts past dialogThreshold, so these scenes skip the wait unless the branch below
			// resets it.
			frameCounter = dialogThreshold + 1;
			if (sceneName.equals("af"))
			{
				super.loadProgress = 20;
				if (leftSelector != null)
					leftSelector.dispose();
				byte difficulty = ((GameCanvas) super.display).difficulty;
				// Rebuilds the left selector from the option index. When no stage is selected, the
				// right selector shows the opposite option, posed at the last stageTable entry and
				// disabled; otherwise it shows the selected stage.
				leftSelector = new Selector(super.display, true, (byte) (GameData.optionValue - 100), difficulty, false);
				super.loadProgress = 30;
				if (rightSelector != null)
					rightSelector.dispose();
				if (GameData.selectedStage == GameCanvas.noSelection)
				{
					rightSelector = new Selector(super.display, true, (byte) (1 - GameData.optionValue + 100), difficulty, true);
					rightSelector.setPoseIndex((byte) (GameData.stageTable.length - 1), false);
					rightSelector.setEnabled(false);
				} else
				{
					rightSelector = new Selector(super.display, false, GameData.selectedStage, difficulty, true);
				}
				super.loadProgress = 40;
			} else
			{
				super.loadProgress = 20;
				if (sceneName.equals("o") || sceneName.equals("ae"))
				{
					// Entering "o" or "ae" resets the option to index 0, stored as 100, and
					// restarts the wait counter from 0.
					GameData.optionValue = 100;
					frameCounter = 0;
				}
				if (leftSelector != null)
				{
					super.loadProgress = 21;
					leftSelector.dispose();
					super.loadProgress = 22;
				}
				super.loadProgress = 25;
				byte difficulty = ((GameCanvas) super.display).difficulty;
				// Only the last constructor argument differs: true for "aa", "ae" and "lf", false
				// for the other scenes.
				if (!sceneName.equals("aa") && !sceneName.equals("ae") && !sceneName.equals("lf"))
					leftSelector = new Selector(super.display, true, (byte) (GameData.optionValue - 100), difficulty, false);
				else
					leftSelector = new Selector(super.display, true, (byte) (GameData.optionValue - 100), difficulty, true);
				super.loadProgress = 40;
				stepRange = rowStep;
				// The highlight in "aa" is based on a third of pathSpan, 117 / 3 = 39 pixels.
				pathWidth = pathSpan / 3;
			}
			barCellWidth = 16;
			barHeight = 8;
			super.loadProgress = 60;
			rowLabels = new String[6];
			for (int i = 0; i < rowLabels.length; i++)
				rowLabels[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("A").append(i).toString());

			// Progress is reset and the six bars restart at 0, so animateBars grows them from
			// empty.
			GameData.resetProgress();
			rowValues = null;
			rowValues = new int[6];
			super.loadProgress = 70;
			// In campaign mode, scene "p" moves the left selector to the left margin at half the
			// screen height.
			if (GameCanvas.campaignMode && sceneName.equals("p"))
				leftSelector.setPosition(leftMargin, ((GameCanvas) super.display).getHeight() * 1 / 2);
		}
		sceneName.equals(sceneNames[0]);
		enterScene(sceneName);
		super.loadProgress = 80;
		super.loadProgress = 100;
	}

	/**
	 * Builds the named scene: its texts, the layout's list or text box, the two command labels
	 * through setScene, and the selector positions. Every scene other than "o", "ae", "af" and "p"
	 * returns before the shared tail that places the HUD and resets the bars.
	 */
	private void enterScene(String scene)
	{
		if (scene.equals("l"))
		{
			// Two rows, yes then no, centred on the screen, with 20 pixels of margin on each side.
			// chosen starts on row 1, the second entry.
			int listHeight = font.lineHeight() * 2;
			int listWidth = super.display.getWidth() - marginLarge * 2;
			layout.addList(new String[]{GameCanvas.yesCommand, GameCanvas.noCommand},
					new int[]{super.display.getWidth() / 2 - listWidth / 2, super.display.getHeight() / 2 - font.lineHeight() / 2,
							listWidth, listHeight + marginTiny},
					new int[]{listWidth, listHeight / 2}, GameCanvas.menuStyle, true);
			layout.chosen = 1;
			return;
		}
		if (scene.equals("c"))
		{
			frameCounter = 0;
			// Credits are wrapped to the full screen width. The bird sprite sits 8 pixels above
			// the bottom, and the cursor sprite is centred 5 pixels from the top.
			creditLines = font.wrap(((GameCanvas) super.display).getText("C"), super.display.getWidth());
			birdSprite = ((GameCanvas) super.display).loadSprite("912", ".png");
			birdSprite.setPosition((super.display.getWidth() - birdSprite.width) / 2, super.display.getHeight() - (8 + birdSprite.height));
			cursorSprite = ((GameCanvas) super.display).loadSprite("001", ".png");
			cursorSprite.setPosition((super.display.getWidth() - cursorSprite.width) / 2, 5);
			return;
		}
		if (scene.equals("a"))
		{
			GameCanvas.campaignMode = false;
			pathIndex = basePath;
			return;
		}
		if (scene.equals("aa"))
		{
			// Restores the step and cursor saved by the last fire press, then derives both scroll
			// targets from them. For example, pathStep 1 with cursor 1 gives targetScroll 18 and
			// targetPathScroll 0. The eased values restart at 0, so both slide into place.
			pathIndex = altPath;
			pathStep = savedStep;
			cursor = savedIndex;
			targetScroll = cursor * stepRange;
			targetPathScroll = -(pathStep - cursor) * stepRange;
			scroll = 0;
			pathScroll = 0;
			// Recomputed from row 0 (108) because update divides by pathLength whenever a scroll
			// value differs from its target.
			pathLength = (menuEntries[basePath].length - 1) * stepRange;
			pathHalf = pathLength / 2;
			// hasPath reads stageSteps[0], so this one-row array must be set before hasPath is
			// called.
			stageSteps = new int[1][];
			stageSteps[0] = ((GameCanvas) super.display).getStageSteps();
			if (hasPath())
				tick = 0;
			((GameCanvas) super.display).setHudFrame((byte) 1);
			// The left selector is placed panelGap from the right edge and disabled. frameCounter
			// is already past the threshold, so the delay branch below is skipped on entry.
			leftSelectorX = super.display.getWidth() - panelGap - leftSelector.getSize()[0];
			frameCounter = dialogThreshold + 1;
			characterSprite = ((GameCanvas) super.display).getSprites()[1];
			leftSelector.setPosition(leftSelectorX, ((GameCanvas) super.display).getHeight() * 1 / 2);
			selectorsEnabled = false;
			leftSelector.setEnabled(false);
			if (frameCounter <= dialogThreshold)
				leftSelector.layout.setDelay(10000, 0);
			promptText = ((GameCanvas) super.display).getText("C17");
			setScene(GameCanvas.backCommand, null);
			return;
		}
		if (scene.equals("k") || scene.equals("ac"))
		{
			// Text box twice boxHeight plus marginTiny tall (105 pixels), centred vertically with
			// marginX on each side; yes and no become the commands.
			int dialogHeight = boxHeight * 2;
			layout.showText(footerText, new int[]{marginX, super.display.getHeight() / 2 - (dialogHeight + marginTiny) / 2,
					super.display.getWidth() - marginX * 2, dialogHeight + marginTiny}, GameCanvas.menuStyle, false);
			setScene(GameCanvas.yesCommand, GameCanvas.noCommand);
			return;
		}
		if (scene.equals("d"))
		{
			((GameCanvas) super.display).setHudFrame((byte) 6);
			layout.showText(menuLines, GameCanvas.menuRect, GameCanvas.menuStyle, false);
			setScene(GameCanvas.backCommand, null);
			return;
		}
		if (scene.equals("e"))
		{
			((GameCanvas) super.display).setHudFrame((byte) 5);
			// A three-row list of the first three option texts, centred like the yes/no list, each
			// row lineHeight tall.
			String[] labels = {optionTexts[0], optionTexts[1], optionTexts[2]};
			int listHeight = font.lineHeight() * labels.length;
			int listWidth = super.display.getWidth() - marginLarge * 2;
			layout.addList(labels,
					new int[]{super.display.getWidth() / 2 - listWidth / 2, super.display.getHeight() / 2 - (listHeight + marginTiny) / 2,
							listWidth, listHeight + marginTiny},
					new int[]{listWidth, listHeight / labels.length}, GameCanvas.menuStyle, true);
			setScene(GameCanvas.backCommand, null);
			return;
		}
		if (scene.equals("f"))
		{
			layout.showText(resultTexts[0], GameCanvas.menuRect, GameCanvas.menuStyle, false);
			setScene(GameCanvas.backCommand, GameCanvas.cancelCommand);
			return;
		}
		if (scene.equals("g"))
		{
			String[] labels = {optionTexts[3], optionTexts[4], optionTexts[5]};
			int listHeight = font.lineHeight() * labels.length;
			int listWidth = super.display.getWidth() - marginLarge * 2;
			layout.addList(labels,
					new int[]{super.display.getWidth() / 2 - listWidth / 2, super.display.getHeight() / 2 - (listHeight + marginTiny) / 2,
							listWidth, listHeight + marginTiny},
					new int[]{listWidth, listHeight / labels.length}, GameCanvas.menuStyle, true);
			setScene(GameCanvas.backCommand, GameCanvas.cancelCommand);
			return;
		}
		if (scene.equals("h"))
		{
			layout.showText(resultTexts[1], GameCanvas.menuRect, GameCanvas.menuStyle, false);
			setScene(GameCanvas.backCommand, GameCanvas.cancelCommand);
			return;
		}
		if (scene.equals("i"))
		{
			layout.setDialog(2);
			layout.addLabel(settingLabels[2], 0, 0);
			layout.addLabel(settingValues[2], 1, 23);
			setScene(GameCanvas.backCommand, null);
			return;
		}
		if (scene.equals("n"))
		{
			((GameCanvas) super.display).setHudFrame((byte) 7);
			// Labels come from keys Q0..Q2. The choice rows are built from dialogDigits as "1:00",
			// "3:00", "5:00", from dialogDigitsAlt as "1", "3", "5", and from keys Q4..Q6.
			// selectedIndices restarts at the first choice of each row.
			menuLabels = new String[3];
			for (int i = 0; i < menuLabels.length; i++)
				menuLabels[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("Q").append(i).toString());

			selectedIndices = null;
			selectedIndices = new int[menuLabels.length];
			choiceLabels = new String[menuLabels.length][];
			choiceLabels[0] = new String[dialogDigits.length];
			for (int i = 0; i < choiceLabels[0].length; i++)
				choiceLabels[0][i] = new StringBuffer().append(dialogDigits[i]).append(":00").toString();

			choiceLabels[1] = new String[dialogDigitsAlt.length];
			for (int i = 0; i < choiceLabels[1].length; i++)
				choiceLabels[1][i] = new StringBuffer().append("").append(dialogDigitsAlt[i]).toString();

			choiceLabels[2] = new String[3];
			for (int i = 0; i < choiceLabels[2].length; i++)
				choiceLabels[2][i] = ((GameCanvas) super.display).getText(new StringBuffer().append("Q").append(4 + i).toString());

			setScene(GameCanvas.backCommand, GameCanvas.nextCommand);
			return;
		}
		if (!scene.equals("o") && !scene.equals("ae") && !scene.equals("af") && !scene.equals("p"))
		{
			if (scene.equals("ab"))
			{
				// The list is as wide as the wider of the two labels (keys C12 and C13) plus
				// marginSmall, and is centred on the screen.
				int maxWidth = 0;
				buttonLabels = new String[2];
				for (int i = 0; i < buttonLabels.length; i++)
				{
					buttonLabels[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("C").append(i + 12).toString());
					maxWidth = Math.max(font.textWidth(buttonLabels[i]), maxWidth);
				}
				int listWidth = maxWidth + marginSmall;
				int listHeight = font.lineHeight() * buttonLabels.length;
				layout.addList(buttonLabels,
						new int[]{(super.display.getWidth() - listWidth) / 2, super.display.getHeight() / 2 - (listHeight + marginTiny) / 2,
								listWidth, listHeight + marginTiny},
						new int[]{super.display.getWidth() - marginTiny * 2, listHeight / buttonLabels.length}, GameCanvas.menuStyle, true);
				setScene(GameCanvas.cancelCommand, null);
				return;
			}
			if (scene.equals("ad"))
			{
				// Same layout as "ab", with three labels from keys Q4..Q6, the same keys as the
				// third row of scene "n". keyPressed turns the row picked here into the
				// difficulty.
				int maxWidth = 0;
				buttonLabels = new String[3];
				for (int i = 0; i < buttonLabels.length; i++)
				{
					buttonLabels[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("Q").append(4 + i).toString());
					maxWidth = Math.max(font.textWidth(buttonLabels[i]), maxWidth);
				}
				int listWidth = maxWidth + marginSmall;
				int listHeight = font.lineHeight() * buttonLabels.length;
				layout.addList(buttonLabels,
						new int[]{super.display.getWidth() / 2 - listWidth / 2, super.display.getHeight() / 2 - (listHeight + marginTiny) / 2,
								listWidth, listHeight + marginTiny},
						new int[]{super.display.getWidth() - marginTiny * 2, listHeight / buttonLabels.length}, GameCanvas.menuStyle, true);
				setScene(GameCanvas.cancelCommand, null);
				return;
			}
			if (scene.equals("an"))
			{
				// Starts on entry 0 with lastSelection 1, so the first update sees them differ and
				// calls stepSlide. slideOffset is already 0, so stepSlide sets lastSelection to 0
				// and the scene settles without a slide.
				cursor = 0;
				selection = 0;
				slideOffset = 0;
				lastSelection = 1;
				setScene(GameCanvas.cancelCommand, null);
				((GameCanvas) super.display).setHudFrame((byte) 2);
				dialogCount = 5;
				// Titles come from keys T0..T4 and subtitles from T5..T9. Each title is also
				// pre-wrapped to half the screen width, so paint can choose between one centred
				// line and several stacked lines.
				dialogTitles = new String[5];
				for (int i = 0; i < dialogTitles.length; i++)
					dialogTitles[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("T").append(i).toString());

				dialogSubtitles = new String[dialogTitles.length];
				for (int i = 0; i < dialogSubtitles.length; i++)
					dialogSubtitles[i] = ((GameCanvas) super.display).getText(new StringBuffer().append("T").append(i + dialogTitles.length).toString());

				int wrapWidth = super.display.getWidth() / 2;
				dialogLines = new String[dialogTitles.length][];
				for (int i = 0; i < dialogLines.length; i++)
					dialogLines[i] = font.wrap(dialogTitles[i], wrapWidth);

				// Covers the bottom quarter of the screen, less marginX on each side; the caption
				// gets its inner width less 4.
				dialogRect = new int[]{marginX, super.display.getHeight() * 3 / 4, super.display.getWidth() - marginX * 2,
						super.display.getHeight() / 4};
				layout.setCaption(dialogSubtitles[0], dialogRect[2] - 4);
				return;
			}
			if (scene.equals("lf"))
			{
				// With the letter unlocked, the text is key LA2. Otherwise it is key LA1 with its
				// placeholder replaced by the name of the previous stage, key L followed by stage
				// - 1.
				if (((GameCanvas) super.display).letterUnlocked)
				{
					letterText = ((GameCanvas) super.display).getText("LA2");
				} else
				{
					String stageName = ((GameCanvas) super.display)
							.getText(new StringBuffer().append("L").append(((GameCanvas) super.display).stage - 1).toString());
					letterText = ((GameCanvas) super.display).replaceText(((GameCanvas) super.display).getText("LA1"), GameCanvas.placeholder, stageName);
				}
				layout.showText(letterText, GameCanvas.centerPos, GameCanvas.menuStyle, false);
				setScene(null, GameCanvas.nextCommand);
			}
			// Every scene other than "o", "ae", "af" and "p" ends here and skips the HUD tail.
			return;
		}
		if (scene.equals("o"))
		{
			paidTicks = 0;
			((GameCanvas) super.display).setHudFrame((byte) 0);
			// In "o" the selector sits on the left margin and is enabled through selectorsEnabled
			// in the tail. "ae" puts it panelGap from the right edge and disables it.
			leftSelectorX = leftMargin;
			leftSelector.setPosition(leftSelectorX, ((GameCanvas) super.display).getHeight() * 1 / 2);
			layout.setLabel(optionNames[selection]);
			selectorsEnabled = true;
			setScene(GameCanvas.backCommand, GameCanvas.nextCommand);
		} else if (scene.equals("ae"))
		{
			paidTicks = 0;
			((GameCanvas) super.display).setHudFrame((byte) 0);
			leftSelectorX = super.display.getWidth() - panelGap - leftSelector.getSize()[0];
			leftSelector.setPosition(leftSelectorX, ((GameCanvas) super.display).getHeight() * 1 / 2);
			layout.setLabel(optionNames[selection]);
			selectorsEnabled = false;
			leftSelector.setEnabled(selectorsEnabled);
			promptText = ((GameCanvas) super.display).getText("C17");
			setScene(GameCanvas.cancelCommand, GameCanvas.nextCommand);
		} else if (scene.equals("af"))
		{
			// The two step slots start one line apart, at offsets 20 and -20, and updatePointers
			// eases them from there.
			pointerOffsets = new int[2];
			pointerOffsets[0] = 20;
			pointerOffsets[1] = -20;
			statusText = ((GameCanvas) super.display).getText("VS");
			slotWidth = 40;
			slotHeight = 20;
			selection = 0;
			if (scene.equals("af"))
			{
				paidTicks = 0;
				((GameCanvas) super.display).setHudFrame((byte) 19);
				stageSteps = ((GameCanvas) super.display).getPathSteps();
				setScene(GameCanvas.cancelCommand, GameCanvas.nextCommand);
			}
			// stageValue -1 marks a missing step list; otherwise the stage value of the first row
			// is used.
			int stageValue;
			if (stageSteps == null)
				stageValue = -1;
			else
				stageValue = stageSteps[selection][0];
			if (stageValue != -1)
			{
				selectorsEnabled = false;
				leftSelectorX = leftMargin;
				leftSelector.setPosition(leftSelectorX, ((GameCanvas) super.display).getHeight() * 1 / 2);
				leftSelector.setEnabled(!selectorsEnabled);
				if (rightSelector != null)
					rightSelector.dispose();
				byte difficulty = ((GameCanvas) super.display).difficulty;
				// GameCanvas.noSelection makes the right panel show the opposite option, 1 -
				// index, instead of a stage. In both cases selectedStage records the value so that
				// keyPressed can detect a change.
				if (stageValue == GameCanvas.noSelection)
				{
					rightSelector = new Selector(super.display, true, (byte) (1 - GameData.optionValue + 100), difficulty, true);
					rightSelector.setPoseIndex((byte) (GameData.stageTable.length - 1), false);
					layout.clearItems();
					layout.setLabel(GameData.optionLabels[1 - GameData.optionValue + 100]);
				} else
				{
					rightSelector = new Selector(super.display, false, (byte) stageValue, difficulty, true);
					layout.clearItems();
					layout.setLabel(stageNames[stageValue]);
				}
				rightSelectorX = super.display.getWidth() - panelGap - rightSelector.getSize()[0];
				rightSelector.setPosition(rightSelectorX, ((GameCanvas) super.display).getHeight() * 1 / 2);
				rightSelector.setEnabled(selectorsEnabled);
				GameData.selectedStage = (byte) stageValue;
			} else
			{
				// With no rows there is no right selector, only the notice and a cancel command.
				// The "af" paths of update, keyPressed, paint and commandAction test rightSelector
				// for null.
				rightSelector = null;
				notice = ((GameCanvas) super.display).getText("Z0");
				layout.showText(notice, GameCanvas.centerPos, GameCanvas.menuStyle, false);
				setScene(GameCanvas.cancelCommand, null);
			}
		} else if (scene.equals("p"))
		{
			paidTicks = 0;
			if (rightSelector != null)
				rightSelector.dispose();
			selection = 0;
			if (statusText != null)
				statusText = null;
			statusText = ((GameCanvas) super.display).getText("VS");
			slotWidth = 40;
			slotHeight = font.lineHeight() * 2;
			// Difficulty here comes from the player's saved choice in scene "n", not from
			// GameCanvas.difficulty.
			byte difficulty = (byte) ((GameCanvas) super.display).savedSelections[GameCanvas.playerIndex];
			if (!GameCanvas.campaignMode)
			{
				GameData.selectedStage = 0;
				rightSelector = new Selector(super.display, false, (byte) 0, difficulty, true);
				((GameCanvas) super.display).setHudFrame((byte) 19);
			} else
			{
				// Campaign mode sets selectedStage to noSelection first, so the check that follows
				// takes the opposite-option branch.
				GameData.selectedStage = GameCanvas.noSelection;
				if (GameData.selectedStage == GameCanvas.noSelection)
				{
					rightSelector = new Selector(super.display, true, (byte) (1 - GameData.optionValue + 100), difficulty, true);
					rightSelector.setPoseIndex((byte) (GameData.stageTable.length - 1), false);
					rightSelector.setEnabled(false);
				} else
				{
					rightSelector = new Selector(super.display, false, GameData.selectedStage, difficulty, true);
				}
				headerText = ((GameCanvas) super.display).getText("W");
				((GameCanvas) super.display).setHudFrame((byte) 41);
			}
			selectorsEnabled = false;
			rightSelector.setEnabled(selectorsEnabled);
			rightSelectorX = super.display.getWidth() - panelGap - rightSelector.getSize()[0];
			rightSelector.setPosition(rightSelectorX, ((GameCanvas) super.display).getHeight() * 1 / 2);
			// Starts past the threshold, so the stats show at once and keyPressed accepts left and
			// right.
			frameCounter = dialogThreshold + 1;
			if (GameData.selectedStage == GameCanvas.noSelection)
				layout.setLabel(optionNames[(byte) (1 - GameData.optionValue + 100)]);
			else
				layout.setLabel(stageNames[GameData.selectedStage]);
			setScene(GameCanvas.backCommand, GameCanvas.okCommand);
		} else
		{
			selectorsEnabled = false;
			setScene(GameCanvas.cancelCommand, GameCanvas.nextCommand);
		}
		// The HUD box is 112 by 15 pixels and centred on hudX. In "o", hudX is 5 + 56 = 61, so the
		// box starts 5 pixels from the left; otherwise it ends 5 pixels from the right. Its bottom
		// sits marginTiny above the footer.
		hudWidth = 56;
		hudHeight = 15;
		if (!scene.equals("af") && !scene.equals("ae") && !scene.equals("p"))
		{
			hudX = marginSmall / 2 + hudWidth;
			hudY = super.display.getHeight() - hudHeight - ((GameCanvas) super.display).footerHeight - marginTiny;
			leftSelector.setEnabled(selectorsEnabled);
			// In "o" the shared selection takes the stored option index, and the selector's
			// enabled state follows selectorsEnabled.
			selection = GameData.optionValue - 100;
		} else
		{
			hudX = super.display.getWidth() - hudWidth - marginSmall / 2;
			hudY = super.display.getHeight() - hudHeight - ((GameCanvas) super.display).footerHeight - marginTiny;
		}
		// slideOffset becomes 1 for selection 0 or 1 and 0 from 2 upward. In "o" with index 0, the
		// first animateBars call sees key 1 against target 0, finds the fresh bars empty and
		// adopts 0, so growth starts on the next tick.
		slideOffset = selection + 1 > 2 ? (byte) 0 : (byte) 1;
		rowValues = null;
		rowValues = new int[6];
	}

	/**
	 * Advances time for the current scene: the logo counter in "m", a tick in "a", and, in the
	 * selector and list scenes, layout animations, bar growth, step pointers, text slide, sprite
	 * frames and the arrow pulse. The scroll easing at the end runs for every scene.
	 */
	public final void update()
	{
		if (sceneName.equals("m"))
		{
			// Wraps at 1000 so the counter stays bounded; the logo finishes once frameCounter / 2
			// reaches 50, long before the wrap.
			frameCounter = (frameCounter + 1) % 1000;
		} else if (!sceneName.equals("o") && !sceneName.equals("p") && !sceneName.equals("ae") && !sceneName.equals("af")
				&& !sceneName.equals("aa") && !sceneName.equals("n") && !sceneName.equals("an") && !sceneName.equals("i"))
		{
			if (sceneName.equals("a"))
				tick = ++tick % 6;
		} else
		{
			layout.updateFocus();
			layout.updateScroll();
			layout.updateBlink();
			if (sceneName.equals("p"))
			{
				// Bars grow only after the wait. Their key is the selected stage and their targets
				// are the right selector's values.
				if (frameCounter >= dialogThreshold)
				{
					animateBars(GameData.selectedStage, rightSelector.getValue());
					if (paidTicks <= paidLimit)
						paidTicks++;
				}
			} else if (sceneName.equals("aa"))
			{
				if (hasPath())
					tick = ++tick % 5;
			} else if (sceneName.equals("af"))
			{
				if (rightSelector != null)
				{
					// With no stage selected, the bars follow the opposite option and the left
					// selector's values.
					if (GameData.selectedStage == GameCanvas.noSelection)
						animateBars((byte) (1 - GameData.optionValue + 100), leftSelector.getValue());
					else
						animateBars(GameData.selectedStage, rightSelector.getValue());
					// The pointers compare the 1-based current step with the position of the
					// selected row's stage in stepCounts.
					updatePointers(pointerOffsets, ((GameCanvas) super.display).getCurrentStep() + 1, ((GameCanvas) super.display).stepCounts, stageSteps);
					if (paidTicks <= paidLimit)
						paidTicks++;
				}
			} else if (sceneName.equals("an"))
			{
				// stepSlide runs only while an entry change is still pending.
				if (selection != lastSelection)
					stepSlide();
			} else if (sceneName.equals("o") || sceneName.equals("ae"))
			{
				animateBars((byte) (GameData.optionValue - 100), leftSelector.getValue());
				if (paidTicks <= paidLimit)
					paidTicks++;
			}
			if ((sceneName.equals("p") || sceneName.equals("af")) && rightSelector != null)
				rightSelector.layout.sprite.next();
			if (!sceneName.equals("n") && !sceneName.equals("an") && !sceneName.equals("i"))
				leftSelector.layout.sprite.next();
			// arrow pulse: fast near the rest position, slowing toward the maximum
			int shift = Math.max((blinkMax - blinkLevel) * blinkStep / blinkMax, 1);
			// Trace from rest: shifts of 6, 1 and 1 take the level through 0, 6, 7, 8. At 8 it
			// turns and falls by 1, 1, 1, 2, 3 through 7, 6, 5, 3, 0. At 0 one tick flips blinkUp,
			// and the cycle repeats.
			if (blinkLevel < blinkMax && blinkUp)
				blinkLevel += shift;
			else if (blinkLevel <= 0)
			{
				blinkUp = true;
			} else
			{
				blinkUp = false;
				blinkLevel -= shift;
			}
		}
		// Moves 1 plus half the remaining distance (pathHalf / pathLength is 54 / 108), so going
		// from 0 toward 36 reads 19, 28, 33, 35, 36 and never overshoots. The division happens
		// only when the two values differ, so pathLength must be nonzero then.
		if (scroll < targetScroll)
			scroll += 1 + (targetScroll - scroll) * pathHalf / pathLength;
		else if (scroll > targetScroll)
			scroll -= 1 + (scroll - targetScroll) * pathHalf / pathLength;
		if (sceneName.equals("aa"))
		{
			// The same easing moves the rows of "aa", with the step 1 + distance / 2 when
			// pathLength is 108.
			if (pathScroll < targetPathScroll)
				pathScroll += 1 + (targetPathScroll - pathScroll) * pathHalf / pathLength;
			else if (pathScroll > targetPathScroll)
				pathScroll -= 1 + (pathScroll - targetPathScroll) * pathHalf / pathLength;
		}
		Math.max(1L, System.currentTimeMillis() - lastFrameTime);
		lastFrameTime = System.currentTimeMillis();
	}

	// Empties the bars before switching to a new target, then grows them toward the target values.
	public final void animateBars(byte targetSlide, int[] targets)
	{
		// A new key first drains every bar by slideSpeed (10) per call, down to 0. Only when all
		// bars are empty is the key adopted, so values from the old source never jump straight to
		// the new ones.
		if (slideOffset != targetSlide)
		{
			boolean allZero = true;
			for (int i = 0; i < rowValues.length; i++)
				if (rowValues[i] != 0)
				{
					allZero = false;
					break;
				}

			if (!allZero)
			{
				for (int i = 0; i < rowValues.length; i++)
					rowValues[i] = (short) (rowValues[i] - slideSpeed <= 0 ? 0 : rowValues[i] - slideSpeed);
				return;
			}
			slideOffset = targetSlide;
			return;
		}
		// Each bar then grows by slideStep (4) per call and clamps at its target, so a bar at 0
		// aiming at 10 reads 4, 8, 10. A bar above its target is set straight to it. targets needs
		// at least six entries.
		boolean done = true;
		for (int i = 0; i < rowValues.length; i++)
			if (rowValues[i] != targets[i])
			{
				done = false;
				break;
			}

		if (!done)
		{
			for (int i = 0; i < rowValues.length; i++)
				rowValues[i] = (short) (rowValues[i] + slideStep >= targets[i] ? targets[i] : rowValues[i] + slideStep);
		}
	}

	/**
	 * Finds the 1-based position of the selected row's stage in stepCounts (the last match, or 0
	 * when none matches). It then eases the two slot offsets one unit per call toward 5 per
	 * position of difference, capped at 30, with opposite signs.
	 */
	public final void updatePointers(int[] offsets, int currentStep, int[][] stepCounts, int[][] steps)
	{
		int key = 0;
		byte stageId = (byte) steps[selection][0];
		for (int i = 0; i < stepCounts.length; i++)
			if (stepCounts[i][0] == stageId)
				key = i + 1;

		selectedScore = (byte) key;
		// Example: current step 2 and key 5 give |2 - 5| * 5 = 15, negated to -15 because the
		// current step is lower. offsets[0] then falls from 20 toward -15 while offsets[1] rises
		// from -20 toward 15.
		int targetOffset = Math.abs(currentStep - key) * 5;
		targetOffset = targetOffset > 30 ? 30 : targetOffset < -30 ? -30 : targetOffset;
		if (currentStep < key)
			targetOffset = -targetOffset;
		// Each offset stops once it is within 1 of its target, so it may rest one unit short.
		if (Math.abs(offsets[0] - targetOffset) > 1)
		{
			if (offsets[0] > targetOffset)
				offsets[0]--;
			else
				offsets[0]++;
		}
		if (Math.abs(offsets[1] - -targetOffset) > 1)
		{
			if (offsets[1] > -targetOffset)
				offsets[1]--;
			else
				offsets[1]++;
		}
	}

	/**
	 * Moves slideOffset one step toward 0 per call. At 0 the slide is over and lastSelection
	 * catches up with selection, so a slide from slideLimit lasts ten updates.
	 */
	public final void stepSlide()
	{
		if (slideOffset != 0)
		{
			if (slideOffset > 0)
				slideOffset--;
			else
				slideOffset++;
		} else
		{
			lastSelection = (byte) selection;
		}
	}

	/**
	 * Handles the key code in keys[0] for the current scene: -1 and -2 step through vertical
	 * lists, -3 and -4 cycle choices, and -5 confirms. Most confirmations send
	 * GameCanvas.mainTarget a Message naming the next scene, often passing sceneKey.
	 */
	public final void keyPressed(int[] keys)
	{
		if (sceneName.equals("l"))
		{
			// The list handles the key first, so chosen already reflects it when -5 is checked:
			// row 0 turns music on and row 1 turns it off, then the scene moves to "c".
			layout.handleInput(keys);
			if (keys[0] == -5)
			{
				if (layout.chosen == 0)
					((GameCanvas) super.display).musicOn = true;
				else if (layout.chosen == 1)
					((GameCanvas) super.display).musicOn = false;
				super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "c".getBytes(), new String[]{sceneKey}));
			}
		} else if (sceneName.equals("m"))
		{
			return;
		} else if (sceneName.equals("c"))
		{
			if (keys[0] == -5)
			{
				// Fire in "c" packs scene "a" into a message and shows this screen's sceneKey.
				super.display.sendMessage(Message.pack(GameCanvas.mainTarget, new byte[][]{"a".getBytes()}));
				super.display.showScene(sceneKey);
			}
		} else if (sceneName.equals("a") || sceneName.equals("aa"))
		{
			// Keys are ignored while the cost prompt is up; the ok command in commandAction clears
			// the lock.
			if (stageLocked)
				return;
			if (keys[0] == -1)
			{
				// Moving up in "aa" moves the cursor within the two-row window first, and scrolls
				// the rows only when the cursor is already at the top. This keeps targetPathScroll
				// equal to -(pathStep - cursor) * stepRange.
				if (pathStep > 0)
				{
					pathStep--;
					if (sceneName.equals("aa"))
					{
						if (cursor > 0)
						{
							cursor--;
							targetScroll -= stepRange;
							return;
						}
						targetPathScroll += stepRange;
						return;
					}
					targetScroll -= stepRange;
					return;
				}
				// Wraps from the first entry to the last. In "aa" the cursor goes to the bottom
				// row and the rows scroll so the last entry sits there; with two entries and
				// cursor 0, top is 1, targetScroll becomes 18 and targetPathScroll stays 0. In "a"
				// the highlight jumps to the last of seven, 6 * 18 = 108.
				if (sceneName.equals("aa"))
				{
					pathStep = menuEntries[pathIndex].length - 1;
					int top = 1 - cursor;
					targetScroll = stepRange * top;
					targetPathScroll = -(stepRange * (menuEntries[pathIndex].length - 1 - top));
					cursor = 1;
					return;
				}
				pathStep = menuEntries[pathIndex].length - 1;
				targetScroll = stepRange * (menuEntries[pathIndex].length - 1);
				return;
			}
			// Moving down mirrors moving up. Past the last entry, both scenes wrap back to entry 0
			// with every scroll target at 0.
			if (keys[0] == -2)
			{
				if (pathStep < menuEntries[pathIndex].length - 1)
				{
					pathStep++;
					if (sceneName.equals("aa"))
					{
						if (cursor < 1)
						{
							cursor++;
							targetScroll += stepRange;
							return;
						}
						targetPathScroll -= stepRange;
						return;
					}
					targetScroll += stepRange;
					return;
				}
				if (sceneName.equals("aa"))
				{
					pathStep = 0;
					cursor = 0;
					targetScroll = 0;
					targetPathScroll = 0;
					return;
				}
				pathStep = 0;
				targetScroll = 0;
				return;
			}
			if (keys[0] == -5)
			{
				// During the wait in "aa", the first fire press only ends the wait.
				if (sceneName.equals("aa") && frameCounter < dialogThreshold)
				{
					frameCounter = dialogThreshold + 1;
					leftSelector.layout.setDelay(30000, 0);
					return;
				}
				// The position is saved before the dispatch, so a later entry into "aa" restores
				// it in enterScene.
				savedStep = pathStep;
				savedIndex = cursor;
				// Dispatches on the action code under the cursor. Codes 1 and 6 choose the next
				// scene by a hard-mode flag, "ad" when it is set and "ab" otherwise; code 6 also
				// turns campaign mode on and selects the default tables.
				switch (menuEntries[pathIndex][pathStep])
				{
				case 0:
					// Code 0 switches to the default score table and background before leaving for
					// scene "n"; code 1 uses the stored table and saved background.
					GameData.activePalette = GameData.defaultScoreTable;
					GameData.background = GameData.defaultBackground;
					GameCanvas.startRequested = false;
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "n".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				case 1:
					GameData.activePalette = GameData.scoreTable;
					GameData.background = GameData.savedBackground;
					if (!((GameCanvas) super.display).hardMode)
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ab".getBytes(), new String[]{sceneKey}));
						return;
					}
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ad".getBytes(), new String[]{sceneKey}));
					return;
				// Codes 2, 3 and 4 open "i", "e" and "d", and code 5 quits through the MIDlet.
				case 2:
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "i".getBytes(), new String[]{sceneKey}));
					return;
				case 3:
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "e".getBytes(), new String[]{sceneKey}));
					return;
				case 4:
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "d".getBytes(), new String[]{sceneKey}));
					return;
				case 5:
					((GameMidlet) ((Display) super.display).midlet).quit();
					return;
				case 6:
					GameCanvas.campaignMode = true;
					GameData.activePalette = GameData.defaultScoreTable;
					GameData.background = GameData.defaultBackground;
					if (!((GameCanvas) super.display).campaignHardMode)
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ab".getBytes(), new String[]{sceneKey}));
						return;
					}
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ad".getBytes(), new String[]{sceneKey}));
					return;
				// Code 10 opens "af" and shows this screen's sceneKey.
				case 10:
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "af".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				case 11:
					// Code 11 needs stepCosts[stage] coins. With fewer, the scene moves to "an";
					// otherwise the prompt text is shown with only an ok command and the keys
					// lock.
					if (((GameCanvas) super.display).coins < stepCosts[((GameCanvas) super.display).stage])
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "an".getBytes(), new String[]{sceneKey}));
						return;
					}
					stageLocked = true;
					layout.showText(promptText, GameCanvas.centerPos, GameCanvas.menuStyle, false);
					setScene(null, GameCanvas.okCommand);
					break;
				case 12:
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				default:
					break;
				}
				return;
			}
		} else if (sceneName.equals("i"))
		{
			if (keys[0] == -2)
			{
				// Rows wrap at both ends of optionOrder, so moving down from the third row returns
				// to the first.
				if (cursor == optionOrder.length - 1)
					cursor = 0;
				else
					cursor++;
				return;
			}
			if (keys[0] == -1)
			{
				if (cursor == 0)
					cursor = optionOrder.length - 1;
				else
					cursor--;
				return;
			}
			if (keys[0] == -5)
			{
				// Row code 2 opens scene "k". Codes 0 and 1 toggle music and sound in place, and
				// paint shows the new state through settingValues.
				if (optionOrder[cursor] == 2)
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "k".getBytes(), new String[]{sceneKey}));
					return;
				}
				if (optionOrder[cursor] == 0)
				{
					((GameCanvas) super.display).musicOn = !((GameCanvas) super.display).musicOn;
					return;
				}
				if (optionOrder[cursor] == 1)
				{
					((GameCanvas) super.display).soundOn = !((GameCanvas) super.display).soundOn;
					return;
				}
			}
		} else if (sceneName.equals("d") || sceneName.equals("h") || sceneName.equals("k") || sceneName.equals("ac")
				|| sceneName.equals("f") || sceneName.equals("lf"))
		{
			// These scenes only pass keys to the layout; they are left through commandAction.
			layout.handleInput(keys);
		} else if (sceneName.equals("e"))
		{
			layout.handleInput(keys);
			if (keys[0] == -5)
			{
				// Each row of the three-option list opens its own scene: row 0 "f", row 1 "g", row
				// 2 "h".
				if (layout.chosen == 0)
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "f".getBytes(), new String[]{sceneKey}));
				else if (layout.chosen == 1)
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "g".getBytes(), new String[]{sceneKey}));
				else if (layout.chosen == 2)
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "h".getBytes(), new String[]{sceneKey}));
			}
		} else if (sceneName.equals("g"))
		{
			layout.handleInput(keys);
			if (keys[0] == -5)
			{
				// hintShown makes paint of "g" show the chosen result text instead of the list,
				// and makes the -7 alert reopen "g" instead of going back to "e".
				hintShown = true;
				if (layout.chosen == 0)
					layout.showText(resultTexts[2], GameCanvas.menuRect, GameCanvas.menuStyle, false);
				else if (layout.chosen == 1)
					layout.showText(resultTexts[3], GameCanvas.menuRect, GameCanvas.menuStyle, false);
				else if (layout.chosen == 2)
					layout.showText(resultTexts[4], GameCanvas.menuRect, GameCanvas.menuStyle, false);
			}
		} else if (sceneName.equals("n"))
		{
			if (keys[0] == -2)
			{
				if (cursor == menuLabels.length - 1)
					cursor = 0;
				else
					cursor++;
			} else if (keys[0] == -1)
			{
				if (cursor == 0)
					cursor = menuLabels.length - 1;
				else
					cursor--;
			} else if (keys[0] == -3)
			{
				// Left and right cycle the current row's choice with wraparound, so index 0 of
				// three moves left to 2. The repeat flags make paint draw the pressed arrow once.
				selectedIndices[cursor] = selectedIndices[cursor] == 0 ? choiceLabels[cursor].length - 1 : selectedIndices[cursor] - 1;
				repeatLeft = true;
			} else if (keys[0] == -4)
			{
				selectedIndices[cursor] = selectedIndices[cursor] == choiceLabels[cursor].length - 1 ? 0 : selectedIndices[cursor] + 1;
				repeatRight = true;
			}
		} else if (sceneName.equals("o") || sceneName.equals("ae"))
		{
			if (keys[0] == -3 || keys[0] == -4)
			{
				if (keys[0] == -3)
				{
					// Adding the length before the modulo keeps the index non-negative: selection
					// 0 with three options goes left to (0 - 1 + 3) % 3 = 2.
					selection = Math.abs(selection - 1 + optionNames.length) % optionNames.length;
					repeatLeft = true;
				} else if (keys[0] == -4)
				{
					selection = Math.abs(selection + 1) % optionNames.length;
					repeatRight = true;
				}
				// On a change, the left selector is rebuilt for the new option at its old position
				// and enabled state, and the index is stored back as optionValue plus 100.
				if (selection != GameData.optionValue - 100)
				{
					int x = leftSelector.getX();
					int y = leftSelector.getY();
					leftSelector.dispose();
					if (sceneName.equals("ae"))
						leftSelector = new Selector(super.display, true, (byte) selection, ((GameCanvas) super.display).difficulty, true);
					else
						leftSelector = new Selector(super.display, true, (byte) selection, ((GameCanvas) super.display).difficulty, false);
					layout.setLabel(optionNames[selection]);
					GameData.optionValue = (byte) (selection + 100);
					leftSelector.setPosition(x, y);
					leftSelector.setEnabled(selectorsEnabled);
				}
			}
		} else if (sceneName.equals("p"))
		{
			// Acts only outside campaign mode. Left and right wait for the stat delay to end,
			// while -5 before that moment ends it.
			if (!GameCanvas.campaignMode && (keys[0] == -3 || keys[0] == -4 || keys[0] == -5))
			{
				if (keys[0] == -3 && frameCounter >= dialogThreshold + 1)
				{
					selection = Math.abs(selection - 1 + stageNames.length) % stageNames.length;
					repeatLeft = true;
				} else if (keys[0] == -4 && frameCounter >= dialogThreshold + 1)
				{
					selection = Math.abs(selection + 1) % stageNames.length;
					repeatRight = true;
				} else if (keys[0] == -5 && frameCounter < dialogThreshold + 1)
				{
					frameCounter = dialogThreshold + 1;
					leftSelector.layout.setDelay(30000, 0);
				}
				// A changed stage rebuilds the right selector at its old position, using the
				// player's saved difficulty.
				if (selection != GameData.selectedStage)
				{
					int x = rightSelector.getX();
					int y = rightSelector.getY();
					rightSelector.dispose();
					byte difficulty = (byte) ((GameCanvas) super.display).savedSelections[GameCanvas.playerIndex];
					rightSelector = new Selector(super.display, false, (byte) selection, difficulty, true);
					layout.setLabel(stageNames[selection]);
					GameData.selectedStage = (byte) selection;
					rightSelector.setPosition(x, y);
					rightSelector.setEnabled(selectorsEnabled);
				}
			}
		} else if (sceneName.equals("ab"))
		{
			layout.handleInput(keys);
			if (keys[0] == -5)
			{
				// Outside campaign mode, row 0 clears the board, prepares a stage and opens "aa"
				// with a start pending. In campaign mode, row 0 restores the saved game and option
				// before opening "p". In both modes row 1 leads to "ac" and any other row back to
				// "a".
				if (!GameCanvas.campaignMode)
				{
					if (layout.chosen == 0)
					{
						GameCanvas.startRequested = true;
						((GameCanvas) super.display).clearBoard();
						((GameCanvas) super.display).prepareStage();
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "aa".getBytes(), null));
						super.display.showScene(sceneKey);
						return;
					}
					if (layout.chosen == 1)
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ac".getBytes(), new String[]{sceneKey}));
						return;
					}
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), new String[]{sceneKey}));
					return;
				}
				if (layout.chosen == 0)
				{
					((GameCanvas) super.display).restoreGame();
					GameData.optionValue = (byte) ((GameCanvas) super.display).savedPath;
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "p".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				if (layout.chosen == 1)
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ac".getBytes(), new String[]{sceneKey}));
					return;
				}
				super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), new String[]{sceneKey}));
			}
		} else if (sceneName.equals("ad"))
		{
			layout.handleInput(keys);
			if (keys[0] == -5)
			{
				// The chosen row index becomes the difficulty. The next scene is "ae" with a start
				// pending outside campaign mode, or "o" in campaign mode.
				if (!GameCanvas.campaignMode)
				{
					((GameCanvas) super.display).difficulty = (byte) layout.chosen;
					GameCanvas.startRequested = true;
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ae".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				((GameCanvas) super.display).difficulty = (byte) layout.chosen;
				super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "o".getBytes(), null));
				super.display.showScene(sceneKey);
			}
		} else if (sceneName.equals("af"))
		{
			// With a right selector and no prompt lock, left and right cycle through the rows of
			// stageSteps. Otherwise the keys go to the layout, which holds the notice.
			if (rightSelector != null && !stageLocked)
			{
				int size = stageSteps.length;
				if (keys[0] == -3)
				{
					selection = Math.abs(selection - 1 + size) % size;
					repeatLeft = true;
				} else if (keys[0] == -4)
				{
					selection = Math.abs(selection + 1) % size;
					repeatRight = true;
				}
				byte stageValue;
				// A row whose stage differs from the current one rebuilds the right selector;
				// noSelection gets the opposite option's selector and name.
				if ((stageValue = (byte) stageSteps[selection][0]) != GameData.selectedStage)
				{
					int x = rightSelector.getX();
					int y = rightSelector.getY();
					rightSelector.dispose();
					byte difficulty = ((GameCanvas) super.display).difficulty;
					if (stageValue == GameCanvas.noSelection)
					{
						rightSelector = new Selector(super.display, true, (byte) (1 - GameData.optionValue + 100), difficulty, true);
						layout.setLabel(GameData.optionLabels[1 - GameData.optionValue + 100]);
					} else
					{
						rightSelector = new Selector(super.display, false, stageValue, difficulty, true);
						layout.setLabel(stageNames[stageValue]);
					}
					rightSelector.setPosition(x, y);
					rightSelector.setEnabled(selectorsEnabled);
					GameData.selectedStage = stageValue;
				}
				return;
			}
			layout.handleInput(keys);
		} else if (sceneName.equals("an") && slideOffset == 0 && !dialogOpen)
		{
			// Input is taken only when no slide is running and no result is shown. Left and right
			// wrap over the five entries and start a slide of ±slideLimit: +10 for left, -10 for
			// right.
			if (keys[0] == -3)
			{
				lastSelection = (byte) selection;
				if (selection == 0)
					selection = 4;
				else
					selection--;
				repeatLeft = true;
				slideOffset = slideLimit;
			} else if (keys[0] == -4)
			{
				lastSelection = (byte) selection;
				if (selection == 4)
					selection = 0;
				else
					selection++;
				repeatRight = true;
				slideOffset = (byte) -slideLimit;
			} else if (keys[0] == -5)
			{
				// Fire raises stats of the current option in GameData.scoreTable, where stat k
				// lives in column k + 1. Entry 0 raises stats 4 and 1, entry 2 stats 0 and 3,
				// entry 3 stats 5 and 2, entry 1 all six, and entry 4 the two lowest.
				byte[] statIndices = new byte[2];
				int[] statValues = new int[2];
				int amount = 0;
				switch (selection)
				{
				case 0:
					statIndices[0] = 4;
					statIndices[1] = 1;
					break;
				case 2:
					statIndices[0] = 0;
					statIndices[1] = 3;
					break;
				case 3:
					statIndices[0] = 5;
					statIndices[1] = 2;
					break;
				case 4:
					statValues = new int[]{150, 150};
					statIndices = new byte[]{0, 0};
					break;
				default:
					break;
				}
				if (selection == 1)
				{
					// Entry 1 adds the same amount, randomInt(2) + 1, to each of the six stats,
					// capping each at 100.
					amount = GameCanvas.randomInt(2) + 1;
					for (int k = 0; k < 6; k++)
						GameData.scoreTable[GameData.optionValue - 100][k + 1] = (short) Math.min(100,
								GameData.scoreTable[GameData.optionValue - 100][k + 1] + amount);

				} else if (selection != 4)
				{
					// For a fixed pair, the current values are read so that the gains can be added
					// below.
					statValues[0] = GameData.scoreTable[GameData.optionValue - 100][statIndices[0] + 1];
					statValues[1] = GameData.scoreTable[GameData.optionValue - 100][statIndices[1] + 1];
				} else
				{
					// pick the two lowest stats
					for (int k = 0; k < 6; k++)
						if (statValues[0] > GameData.scoreTable[GameData.optionValue - 100][k + 1])
						{
							// Both slots start at 150, and a lower value pushes the old lowest
							// into second place. Stats 40, 20, 60, 10, 90, 80 end with lowest 10
							// (stat 3) and second 20 (stat 1). Equal values do not displace, so
							// ties keep the earlier stat.
							statValues[1] = statValues[0];
							statIndices[1] = statIndices[0];
							statValues[0] = GameData.scoreTable[GameData.optionValue - 100][k + 1];
							statIndices[0] = (byte) k;
						} else if (statValues[1] > GameData.scoreTable[GameData.optionValue - 100][k + 1])
						{
							statValues[1] = GameData.scoreTable[GameData.optionValue - 100][k + 1];
							statIndices[1] = (byte) k;
						}
				}
				// The result box replaces the entry view with only ok on offer. In commandAction,
				// ok later closes it, adds a coin and returns to "aa".
				dialogOpen = true;
				setScene(null, GameCanvas.okCommand);
				int[] addValues = new int[2];
				String finalText;
				if (selection != 1)
				{
					for (int k = 0; k < 2; k++)
					{
						// Each gain comes from one roll r: up to 15 gives 1, up to 40 gives 2, up
						// to 75 gives 3, up to 90 gives 4 and above that 5, so r = 50 gives 3. The
						// raised value is capped at 100.
						addValues[k] = GameCanvas.randomInt(100);
						if (addValues[k] <= 15)
							addValues[k] = 1;
						else if (addValues[k] <= 40)
							addValues[k] = 2;
						else if (addValues[k] <= 75)
							addValues[k] = 3;
						else if (addValues[k] <= 90)
							addValues[k] = 4;
						else
							addValues[k] = 5;
					}

					for (int k = 0; k < 2; k++)
						GameData.scoreTable[GameData.optionValue - 100][statIndices[k] + 1] = (short) (statValues[k] + addValues[k] > 100 ? 100
								: statValues[k] + addValues[k]);

					// Text key IA holds placeholders (1) to (4), filled in order with gain, stat
					// name, gain, stat name. A stat name is key A followed by 6 + index, so stat 3
					// reads key A9.
					int[] statValuesPacked = {addValues[0], statIndices[0], addValues[1], statIndices[1]};
					((GameCanvas) super.display).applyResults();
					finalText = ((GameCanvas) super.display).getText("IA");
					String[] fillers = {new StringBuffer().append("").append(statValuesPacked[0]).toString(),
							((GameCanvas) super.display).getText(new StringBuffer().append("A").append(6 + statValuesPacked[1]).toString()),
							new StringBuffer().append("").append(statValuesPacked[2]).toString(),
							((GameCanvas) super.display).getText(new StringBuffer().append("A").append(6 + statValuesPacked[3]).toString())};
					for (int i = 0; i < statValuesPacked.length; i++)
						finalText = ((GameCanvas) super.display).replaceText(finalText,
								new StringBuffer().append("(").append(i + 1).append(")").toString(), fillers[i]);

				} else
				{
					// Entry 1 reports only the shared amount, through the placeholder of key IA1.
					String template = ((GameCanvas) super.display).getText("IA1");
					finalText = ((GameCanvas) super.display).replaceText(template, GameCanvas.placeholder,
							new StringBuffer().append("").append(amount).toString());
				}
				// Same centred 105-pixel box as scene "k", but 4 pixels narrower.
				int dialogHeight = boxHeight * 2;
				layout.showText(finalText, new int[]{marginX, super.display.getHeight() / 2 - (dialogHeight + marginTiny) / 2,
						super.display.getWidth() - marginX * 2 - 4, dialogHeight + marginTiny}, GameCanvas.menuStyle, false);
			}
			// The caption switches to the new entry at once while the text is still sliding.
			if (keys[0] == -3 || keys[0] == -4)
				layout.setCaption(dialogSubtitles[selection], dialogRect[2] - 4);
		}
	}

	public final void keyRepeated(int[] keysPressed) {
		int x = 0;
	}

	public final void keyReleased(int[] keysPressed)
	{
	}

	/**
	 * Turns an alert id or command label into the next scene. Alert ids -6 and -7 drive "k", "ac"
	 * and the information scenes "d", "i", "e", "f", "g" and "h" at the end of the method. The
	 * other scenes compare buttonId with the GameCanvas command labels.
	 */
	public final void commandAction(int alertId, String buttonId)
	{
		// Scene "l" is left only through the fire key in keyPressed.
		if (sceneName.equals("l"))
			return;
		if (!sceneName.equals("d") && !sceneName.equals("i") && !sceneName.equals("e") && !sceneName.equals("f")
				&& !sceneName.equals("g") && !sceneName.equals("h"))
		{
			if (sceneName.equals("k"))
			{
				// Alert -6 turns music on, saves the settings and marks the display ready; in
				// every case the scene then returns to "i".
				if (alertId == -6)
				{
					((GameCanvas) super.display).setMusic(true);
					((GameCanvas) super.display).saveSettings();
					((GameCanvas) super.display).setReady(true);
				}
				super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "i".getBytes(), new String[]{sceneKey}));
				return;
			}
			if (sceneName.equals("ac"))
			{
				// Alert -6 moves on to "ad", marking the display ready outside campaign mode or
				// turning music on and saving in it; -7 goes back to "ab".
				if (!GameCanvas.campaignMode)
				{
					if (alertId == -6)
					{
						((GameCanvas) super.display).setReady(true);
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ad".getBytes(), new String[]{sceneKey}));
						return;
					}
					if (alertId == -7)
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ab".getBytes(), new String[]{sceneKey}));
						return;
					}
				} else
				{
					if (alertId == -6)
					{
						((GameCanvas) super.display).setMusic(true);
						((GameCanvas) super.display).saveSettings();
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ad".getBytes(), new String[]{sceneKey}));
						return;
					}
					if (alertId == -7)
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "ab".getBytes(), new String[]{sceneKey}));
						return;
					}
				}
			} else if (sceneName.equals("n"))
			{
				// Both commands store this scene's choices as savedSelections, which scene "p"
				// reads for the player's difficulty. Back returns to "a" and next moves to "o".
				if (GameCanvas.backCommand.equals(buttonId))
				{
					((GameCanvas) super.display).savedSelections = selectedIndices;
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				if (GameCanvas.nextCommand.equals(buttonId))
				{
					((GameCanvas) super.display).savedSelections = selectedIndices;
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "o".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
			} else if (sceneName.equals("o"))
			{
				if (GameCanvas.backCommand.equals(buttonId))
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				if (GameCanvas.nextCommand.equals(buttonId))
				{
					// Next opens "p" and resets progress. In campaign mode it also turns music
					// off, saves the chosen option as savedPath and starts the game.
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "p".getBytes(), new String[]{sceneKey}));
					GameData.resetProgress();
					if (GameCanvas.campaignMode)
					{
						((GameCanvas) super.display).setMusic(false);
						((GameCanvas) super.display).savedPath = GameData.optionValue;
						((GameCanvas) super.display).saveSettings();
						((GameCanvas) super.display).startGame();
						return;
					}
				}
			} else if (sceneName.equals("p"))
			{
				if (GameCanvas.backCommand.equals(buttonId))
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				// Ok is ignored until the stat wait is over; after that it sends a message to
				// exitTarget with no scene name.
				if (GameCanvas.okCommand.equals(buttonId) && frameCounter > dialogThreshold)
				{
					super.display.sendMessage(new Message(2, GameCanvas.exitTarget, null, null));
					super.display.showScene(sceneKey);
					return;
				}
			} else if (sceneName.equals("ab") || sceneName.equals("ad"))
			{
				if (GameCanvas.cancelCommand.equals(buttonId))
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), new String[]{sceneKey}));
					return;
				}
			} else if (sceneName.equals("ae"))
			{
				if (GameCanvas.cancelCommand.equals(buttonId))
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				// Next resets the stage, the display and the ready flag, opens "aa" and resets
				// progress.
				if (GameCanvas.nextCommand.equals(buttonId))
				{
					((GameCanvas) super.display).resetStage();
					((GameCanvas) super.display).reset();
					((GameCanvas) super.display).setReady(false);
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "aa".getBytes(), new String[]{sceneKey}));
					GameData.resetProgress();
					return;
				}
			} else if (sceneName.equals("af"))
			{
				if (GameCanvas.cancelCommand.equals(buttonId))
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "aa".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
				// Next requires a right selector, so an empty step list can only be cancelled. The
				// pending scene is GameCanvas.stageScene for noSelection, or the selected stage's
				// flag otherwise.
				if (GameCanvas.nextCommand.equals(buttonId) && rightSelector != null)
				{
					if (GameData.selectedStage == GameCanvas.noSelection)
						((GameCanvas) super.display).pendingScene = GameCanvas.stageScene;
					else
						((GameCanvas) super.display).pendingScene = ((GameCanvas) super.display).getStageFlag(GameData.selectedStage);
					super.display.sendMessage(new Message(2, GameCanvas.exitTarget, null, null));
					super.display.showScene(sceneKey);
					return;
				}
			} else if (sceneName.equals("lf"))
			{
				if (GameCanvas.nextCommand.equals(buttonId))
				{
					// An unlocked letter is consumed here and leads back to "a"; otherwise the
					// scene returns to "aa".
					if (((GameCanvas) super.display).letterUnlocked)
					{
						((GameCanvas) super.display).letterUnlocked = false;
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
						super.display.showScene(sceneKey);
						return;
					}
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "aa".getBytes(), new String[]{sceneKey}));
					return;
				}
			} else if (sceneName.equals("aa"))
			{
				if (GameCanvas.okCommand.equals(buttonId))
				{
					// Ok dismisses the cost prompt and unlocks the path keys.
					stageLocked = false;
					setScene(GameCanvas.backCommand, null);
					return;
				}
				if (GameCanvas.backCommand.equals(buttonId))
				{
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
					super.display.showScene(sceneKey);
					return;
				}
			} else if (sceneName.equals("an"))
			{
				if (GameCanvas.cancelCommand.equals(buttonId))
				{
					// Cancel leaves without a stat change, consuming an unlocked letter on the way
					// to "a" or else returning to "aa". Ok after a result closes the box, adds one
					// coin and returns to "aa".
					if (((GameCanvas) super.display).letterUnlocked)
					{
						((GameCanvas) super.display).letterUnlocked = false;
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), null));
						super.display.showScene(sceneKey);
					} else
					{
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "aa".getBytes(), new String[]{sceneKey}));
					}
				}
				if (GameCanvas.okCommand.equals(buttonId))
				{
					dialogOpen = false;
					((GameCanvas) super.display).setCoins(((GameCanvas) super.display).coins + 1);
					super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "aa".getBytes(), new String[]{sceneKey}));
				}
			}
			return;
		}
		// In the information scenes, alert -6 clears hintShown and returns to "a"; scene "i" first
		// lets the display finish its settings.
		if (alertId == -6)
		{
			hintShown = false;
			if (sceneName.equals("i"))
				((GameCanvas) super.display).finishSettings();
			super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "a".getBytes(), new String[]{sceneKey}));
			return;
		}
		// Alert -7 steps back: from a shown result in "g" it reopens the list of "g", and
		// otherwise it returns to the option list "e".
		if ((sceneName.equals("f") || sceneName.equals("g") || sceneName.equals("h")) && alertId == -7)
		{
			if (sceneName.equals("g") && hintShown)
			{
				hintShown = false;
				super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "g".getBytes(), new String[]{sceneKey}));
				return;
			}
			super.display.sendMessage(new Message(2, GameCanvas.mainTarget, "e".getBytes(), new String[]{sceneKey}));
		}
	}

	/**
	 * Draws the current scene over a full background fill, using the state left by update,
	 * enterScene and the key handlers, and draws the display overlay last so that it sits on top.
	 */
	public final void paint(Graphics g)
	{
		paintBackground(g);
		if (sceneName.equals("m"))
		{
			// intro logo animation
			if (frameTable != null)
			{
				g.setColor(0);
				g.fillRect(0, 0, super.display.getWidth(), super.display.getHeight());
				// Phases are measured in frameCounter / 2. From 46 onward nothing but the black
				// fill is drawn, and from 50 each paint sends the message for sceneNames[1], which
				// ends the animation.
				if (frameCounter / (upperFrame / 10) >= frameThresholds[4])
				{
					if (frameCounter / (upperFrame / 10) >= frameThresholds[5])
						super.display.sendMessage(new Message(2, GameCanvas.mainTarget, sceneNames[1].getBytes(), new String[]{sceneKey}));
				} else
				{
					// Origin that centres the 56-pixel-wide logo and the 72-pixel stack of logo
					// plus strip (the strip sits at y offset 62 and is 10 high).
					int[] offset = {(super.display.getWidth() - frameTable[0][2]) / 2,
							(super.display.getHeight() - frameTable[7][5] - frameTable[7][3]) / 2};
					for (int i = 0; i < frameIndices.length; i++)
					{
						logoSprite.setPosition(offset[0] + frameTable[frameIndices[i]][4], offset[1] + frameTable[frameIndices[i]][5]);
						logoSprite.draw(g, frameTable[frameIndices[i]][0], frameTable[frameIndices[i]][1], frameTable[frameIndices[i]][2],
								frameTable[frameIndices[i]][3]);
					}

					int black = 0;
					// Phase 0 (frames 0 to 7): black bands from the top and bottom shrink from
					// half the logo height each, 56 / 2 * (8 - f) / 8, so at f = 4 each band is 14
					// pixels.
					if (frameCounter / (upperFrame / 10) < frameThresholds[0])
					{
						black = frameTable[0][3] / 2 * (frameThresholds[0] * (upperFrame / 10) - frameCounter) / (frameThresholds[0] * (upperFrame / 10));
					} else if (frameCounter / (upperFrame / 10) < frameThresholds[1])
					{
						// Phase 1 (frames 8 to 13): the strip row is drawn, and its black cover
						// shrinks as leading grows to the strip height, 10 * (f - 8) / 6.
						frameIndices[2] = 7;
						int leading = frameTable[7][3] * (frameCounter - frameThresholds[0] * (upperFrame / 10))
								/ ((frameThresholds[1] - frameThresholds[0]) * (upperFrame / 10));
						g.setColor(0);
						g.fillRect(0, offset[1] + frameTable[7][5] + leading, super.display.getWidth(), frameTable[7][3] - leading);
						black = 0;
					} else if (frameCounter / (upperFrame / 10) < frameThresholds[2])
					{
						// Phase 2 (frames 14 to 25): slot 1 steps through frameTable rows 1 to 6,
						// one row per two frames, so f = 20 gives 1 + 10 - 7 = 4. Phase 3 (up to
						// frame 79) holds row 0.
						frameIndices[1] = 1 + frameCounter / (upperFrame / 10) - frameThresholds[1];
					} else if (frameCounter / (upperFrame / 10) < frameThresholds[3])
					{
						frameIndices[1] = 0;
					} else if (frameCounter / (upperFrame / 10) < frameThresholds[4])
					{
						// Phase 4 (frames 80 to 91): the strip is covered again from below while
						// the black bands grow back, 28 * (f - 80) / 12.
						int trailing = frameTable[7][3] * (frameThresholds[4] * (upperFrame / 10) - frameCounter)
								/ ((frameThresholds[4] - frameThresholds[3]) * (upperFrame / 10));
						g.setColor(0);
						g.fillRect(0, offset[1] + frameTable[7][5] + trailing, super.display.getWidth(), frameTable[7][3] - trailing);
						black = frameTable[0][3] / 2 * (frameCounter - frameThresholds[3] * (upperFrame / 10))
								/ ((frameThresholds[4] - frameThresholds[3]) * (upperFrame / 10));
					}
					if (black > 0)
					{
						g.setColor(0);
						g.fillRect(0, offset[1], super.display.getWidth(), black);
						g.fillRect(0, offset[1] + frameTable[0][3] - black, super.display.getWidth(), black);
					}
				}
			}
		} else if (sceneName.equals("l"))
		{
			// Title text C1 sits above the yes/no list, both placed from the screen's vertical
			// centre.
			layout.drawHeader(g, marginLarge, super.display.getHeight() / 2 - font.lineHeight() * 5 / 2);
			font.drawString(g, titleText, super.display.getWidth() / 2 - font.textWidth(titleText) / 2,
					super.display.getHeight() / 2 - font.lineHeight() * 7 / 4);
			layout.renderSelection(g, true);
		} else if (sceneName.equals("c"))
		{
			layout.drawEdge(g, 0);
			layout.drawEdge(g, super.display.getWidth(), 0);
			leftSelector.drawAt(g, null, leftSelector.getX(), -Layout.sideOffset,
					leftSelector.getY() + leftSelector.getSize()[1] - Layout.selectorInset[1]);
			leftSelector.draw(g);
			rightSelector.drawAt(g, null, rightSelector.getX(), 0, rightSelector.getY() + rightSelector.getSize()[1] - Layout.selectorInset[1]);
			rightSelector.draw(g);
			layout.drawTrim(g, super.display.getWidth(), 0);
			g.setColor(0);
			g.fillRect(0, super.display.getHeight() - bottomBarSize[1], super.display.getWidth(), bottomBarSize[1]);
			birdSprite.draw(g);
			g.setColor(0);
			g.fillRect(0, 0, super.display.getWidth(), bottomBarSize[0]);
			// Here frameCounter advances on each paint, and the credit lines show for 3 paints out
			// of every 6.
			frameCounter++;
			if (frameCounter % 6 < 3)
			{
				for (int i = 0; i < creditLines.length; i++)
					font.drawString(g, creditLines[i], (super.display.getWidth() - font.textWidth(creditLines[i])) / 2,
							super.display.getHeight() - bottomBarSize[1] - (font.lineHeight() + GameCanvas.lineGap) * (creditLines.length - i));

			}
			cursorSprite.draw(g);
		} else if (sceneName.equals("a"))
		{
			cursorSprite.draw(g);
			// Highlight panel over the row at pathStep. Rows sit at 74 + i * 18, and the panel
			// follows scroll, which eases toward pathStep * 18.
			layout.drawPanel(g,
					new int[]{(super.display.getWidth() - pathWidth) / 2 + Layout.borderColors.length,
							74 + characterSprite.height / 2 - stepRange / 2 + scroll + Layout.borderColors.length,
							pathWidth - Layout.borderColors.length * 2, stepRange - Layout.borderColors.length * 2}, true);
			for (int i = 0; i < menuEntries[pathIndex].length; i++)
			{
				// Codes above 9 reuse the frame of their last digit.
				characterSprite.setFrame(menuEntries[pathIndex][i] % 10);
				characterSprite.setPosition((super.display.getWidth() - characterSprite.width) / 2, stepRange * i + 74);
				characterSprite.draw(g);
			}

		} else if (sceneName.equals("d") || sceneName.equals("k") || sceneName.equals("f") || sceneName.equals("g")
				|| sceneName.equals("h") || sceneName.equals("ac") || sceneName.equals("ab") || sceneName.equals("ad")
				|| sceneName.equals("e"))
		{
			// Lists get a header near mid-screen, text pages get a header at the top margin, and
			// "k" and "ac" get a panel grown around the layout's text rectangle.
			if (sceneName.equals("e") || (sceneName.equals("g") && !hintShown))
			{
				layout.drawHeader(g, marginLarge, super.display.getHeight() / 2 - marginLarge * 2);
				layout.renderSelection(g, true);
				((GameCanvas) super.display).drawHud(g);
			} else if (sceneName.equals("d") || sceneName.equals("f") || sceneName.equals("g") || sceneName.equals("h"))
			{
				layout.drawHeader(g, marginX, marginY);
				layout.renderSelection(g, true);
				((GameCanvas) super.display).drawHud(g);
			} else if (sceneName.equals("ab") || sceneName.equals("ad"))
			{
				layout.drawHeader(g, marginTiny, super.display.getHeight() / 2 - font.lineHeight() * 3);
				layout.renderSelection(g, true);
			} else
			{
				int[] panel = {layout.panelRect[0] - marginSmall / 2, layout.panelRect[1] - marginSmall,
						layout.panelRect[2] + marginSmall, layout.panelRect[3] + marginSmall * 2};
				layout.drawPanel(g, panel);
				layout.renderSelection(g, true);
			}
		} else if (sceneName.equals("i") || sceneName.equals("n"))
		{
			// Scenes "i" and "n" share one row layout. Each row is cursorSize tall plus arrowGap,
			// with the label at x 12 and the value centred in a box at buttonX. The cursor row is
			// highlighted and, in "n", flanked by arrows that pulse by blinkLevel.
			int rowCount;
			int startY;
			if (sceneName.equals("i"))
			{
				rowCount = optionOrder.length;
				startY = ((GameCanvas) super.display).listTop + arrowGap * 4;
			} else if (sceneName.equals("n"))
			{
				rowCount = menuLabels.length;
				startY = ((GameCanvas) super.display).listTop + arrowGap * 4;
			} else
			{
				rowCount = 0;
				startY = 0;
			}
			int rowSpacing = cursorSize[1] + arrowGap;
			for (int i = 0; i < rowCount; i++)
			{
				if (cursor == i)
				{
					layout.drawPanel(g, new int[]{buttonX, startY + Layout.borderColors.length + rowSpacing * i, cursorSize[0],
							cursorSize[1] - Layout.borderColors.length * 2}, true);
					if (sceneName.equals("n"))
					{
						layout.setMirrored(true);
						layout.setFrame(0);
						layout.moveTo(buttonX + cursorSize[0] + arrowGap + blinkLevel,
								startY + (cursorSize[1] - layout.getTextHeight()) / 2 + rowSpacing * i);
						layout.drawArrow(g);
						layout.setMirrored(false);
						layout.setFrame(0);
						layout.moveTo(buttonX - arrowGap - blinkLevel - layout.arrowWidth,
								startY + (cursorSize[1] - layout.getTextHeight()) / 2 + rowSpacing * i);
						layout.drawArrow(g);
					}
				} else
				{
					layout.drawPanel(g, new int[]{buttonX, startY + Layout.borderColors.length + rowSpacing * i, cursorSize[0],
							cursorSize[1] - Layout.borderColors.length * 2}, false);
				}
				int textY = startY + cursorSize[1] / 2 - font.lineHeight() / 2 + rowSpacing * i;
				if (sceneName.equals("i"))
				{
					font.drawString(g, settingLabels[i], 12, textY);
					int v = 0;
					// Music and sound rows show settingValues[0] when on and [1] when off; the
					// third row shows [2].
					if (optionOrder[i] == 0)
						v = ((GameCanvas) super.display).musicOn ? 0 : 1;
					else if (optionOrder[i] == 1)
						v = ((GameCanvas) super.display).soundOn ? 0 : 1;
					else if (optionOrder[i] == 2)
						v = 2;
					font.drawString(g, settingValues[v], buttonX + cursorSize[0] / 2 - font.textWidth(settingValues[v]) / 2, textY);
				} else if (sceneName.equals("n"))
				{
					font.drawString(g, menuLabels[i], 12, textY);
					font.drawString(g, choiceLabels[i][selectedIndices[i]],
							buttonX + cursorSize[0] / 2 - font.textWidth(choiceLabels[i][selectedIndices[i]]) / 2, textY);
				}
			}

			if (sceneName.equals("n"))
			{
				// A pressed arrow is drawn once after a left or right key press, then its flag is
				// cleared.
				if (repeatRight)
				{
					layout.setMirrored(true);
					layout.setFrame(1);
					layout.moveTo(buttonX + cursorSize[0] + arrowGap + blinkLevel, layout.arrowTop);
					layout.drawArrow(g);
					repeatRight = false;
				}
				if (repeatLeft)
				{
					layout.setMirrored(false);
					layout.setFrame(1);
					layout.moveTo(buttonX - arrowGap - blinkLevel - layout.arrowWidth, layout.arrowTop);
					layout.drawArrow(g);
					repeatLeft = false;
				}
				((GameCanvas) super.display).drawHud(g);
			}
		} else if (sceneName.equals("o") || sceneName.equals("ae"))
		{
			// Centres a row of 4 bar cells, two text pads and a label slot as wide as "ABC". "o"
			// puts the bar left of the label and fills it from the right; "ae" reverses both.
			int x = super.display.getWidth() / 2 - (barCellWidth * 4 + textPad * 2 + font.textWidth("ABC")) / 2;
			for (int i = 0; i < rowLabels.length; i++)
			{
				if (sceneName.equals("o"))
				{
					int rowY = super.display.getHeight() / 5 + (barHeight + 4) * i;
					drawBarReversed(g, x, rowY, 1, i, rowValues, (byte) 4, 150);
					font.drawString(g, rowLabels[i], x + barCellWidth * 4 + textPad * 2, rowY);
				} else
				{
					int rowY = super.display.getHeight() / 5 + (barHeight + 4) * i;
					font.drawString(g, rowLabels[i], x, rowY);
					drawBar(g, x + textPad * 2 + font.textWidth("ABC"), rowY, 1, i, rowValues, (byte) 4, 150);
				}
			}
			leftSelector.draw(g);
			layout.drawFrame(g, new int[]{hudX + Layout.frameColors.length - hudWidth, hudY + Layout.frameColors.length,
					hudWidth * 2 - Layout.frameColors.length * 2, hudHeight - Layout.frameColors.length * 2});
			layout.renderBox(g, hudX - hudWidth + charSpacing, hudY, hudWidth * 2 - charSpacing * 2, hudHeight, true);
			// The HUD shows selection + 1 over the option count, such as "2/5", with arrows placed
			// digitGap plus the pulse outside the digits.
			char[] digits = new StringBuffer().append(new Integer(selection + 1).toString()).append("/")
					.append(new Integer(optionNames.length).toString()).toString().toCharArray();
			drawDigits(g, digits, hudX, hudY - marginSmall / 2);
			layout.setMirrored(true);
			if (repeatRight)
			{
				layout.setFrame(1);
				repeatRight = false;
			} else
			{
				layout.setFrame(0);
			}
			int arrowY = hudY - marginSmall / 2 - layout.getTextHeight() / 2;
			layout.moveTo(hudX + GameCanvas.digitWidth * digits.length / 2 + digitGap + blinkLevel, arrowY);
			layout.drawArrow(g);
			layout.setMirrored(false);
			if (repeatLeft)
			{
				layout.setFrame(1);
				repeatLeft = false;
			} else
			{
				layout.setFrame(0);
			}
			layout.moveTo(hudX - GameCanvas.digitWidth * digits.length / 2 - digitGap - layout.arrowWidth - blinkLevel, arrowY);
			layout.drawArrow(g);
			((GameCanvas) super.display).setHudFrame((byte) 0);
			((GameCanvas) super.display).drawHud(g);
		} else if (sceneName.equals("p") || sceneName.equals("af"))
		{
			// When frameCounter sits exactly at the threshold, the delay is set once and the
			// counter moves past it.
			if (frameCounter == dialogThreshold)
			{
				leftSelector.layout.setDelay(30000, 0);
				frameCounter++;
			}
			if (frameCounter >= dialogThreshold)
			{
				if (rightSelector != null)
				{
					// barX places three cells left of centre, so the left selector's reversed bar
					// ends and the right bar starts at mid-screen, where the labels are centred.
					int barX = super.display.getWidth() / 2 - barCellWidth * 3;
					if (sceneName.equals("af"))
					{
						font.lineHeight();
						font.drawString(g, new StringBuffer().append("$ ").append(((GameCanvas) super.display).money).toString(), textPad,
								super.display.getHeight() / 5 + layout.getHeight() / 2);
						font.lineHeight();
						// The balance of the selected row is right-aligned, and a negative balance
						// gets a "- " prefix, so -30 reads "- $ 30".
						int balance = stageSteps[selection][2];
						font.drawString(g,
								new StringBuffer().append(balance < 0 ? "- " : "").append("$ ").append(Math.abs(balance)).toString(),
								super.display.getWidth() - font.textWidth(new StringBuffer().append(balance < 0 ? "- " : "")
										.append("$ ").append(Math.abs(balance)).toString()) - textPad,
								super.display.getHeight() / 5 + layout.getHeight() / 2);
						// Slot y shifts by pointerOffsets / 20 lines, so offset 20 is one line
						// down and -20 one line up.
						int[] leftSlot = {0, super.display.getHeight() / 5 + font.lineHeight() * 2 + font.lineHeight() * pointerOffsets[0] / 20};
						g.setColor(Layout.borderColors[0]);
						g.drawLine(leftSlot[0], leftSlot[1] + slotHeight, leftSlot[0] + slotWidth, leftSlot[1] + slotHeight);
						char[] stepDigits = new StringBuffer()
								.append(new Integer(((GameCanvas) super.display).getCurrentStep() + 1).toString()).append("/")
								.toString().toCharArray();
						drawDigits(g, stepDigits, leftSlot[0] + slotWidth / 2, leftSlot[1] + slotHeight / 2);
						font.drawString(g, new StringBuffer().append("").append(((GameCanvas) super.display).stepCounts.length).toString(),
								leftSlot[0] + slotWidth / 2 + GameCanvas.digitWidth * stepDigits.length / 2, leftSlot[1] + slotHeight / 2 - textPad);
						int[] rightSlot = {super.display.getWidth() - slotWidth - 2,
								super.display.getHeight() / 5 + font.lineHeight() * 2 + font.lineHeight() * pointerOffsets[1] / 20};
						g.setColor(Layout.borderColors[0]);
						g.drawLine(rightSlot[0], rightSlot[1] + slotHeight, rightSlot[0] + slotWidth, rightSlot[1] + slotHeight);
						// The right slot shows the selected stage's 1-based position from
						// updatePointers (0 when it has none) over the step count.
						char[] scoreDigits = new StringBuffer().append(new Integer(selectedScore).toString()).append("/")
								.toString().toCharArray();
						drawDigits(g, scoreDigits, rightSlot[0] + slotWidth / 2, rightSlot[1] + slotHeight / 2);
						font.drawString(g, new StringBuffer().append("").append(((GameCanvas) super.display).stepCounts.length).toString(),
								rightSlot[0] + slotWidth / 2 + GameCanvas.digitWidth * scoreDigits.length / 2, rightSlot[1] + slotHeight / 2 - textPad);
					}
					for (int i = 0; i < rowLabels.length; i++)
					{
						int rowY = super.display.getHeight() / 5 + (barHeight + 4) * i;
						drawBarReversed(g, barX, rowY, 1, i, leftSelector.getValue(), (byte) 3, 150);
						drawBar(g, barX + barCellWidth * 3, rowY, 2, i, rowValues, (byte) 3, 150);
						int labelY = rowY - font.lineHeight() / 2;
						font.drawString(g, rowLabels[i], barX + barCellWidth * 3 - font.textWidth(rowLabels[i]) / 2, labelY);
					}

					if (GameCanvas.campaignMode)
						((GameCanvas) super.display).setHudFrame((byte) 41);
					else
						((GameCanvas) super.display).setHudFrame((byte) 19);
					font.drawString(g, statusText, super.display.getWidth() / 2 - font.textWidth(statusText) / 2,
							super.display.getHeight() / 2 + font.lineHeight());
				}
				((GameCanvas) super.display).drawHud(g);
			}
			if (rightSelector != null)
			{
				leftSelector.draw(g);
				rightSelector.draw(g);
				if (frameCounter >= dialogThreshold)
				{
					// In campaign mode with no stage selected, both slots show header text W above
					// scores[0] and scores[1].
					if (GameCanvas.campaignMode && GameData.selectedStage == GameCanvas.noSelection)
					{
						int[] leftSlot = {0, super.display.getHeight() / 5 + font.lineHeight()};
						g.setColor(Layout.borderColors[0]);
						g.drawLine(leftSlot[0], leftSlot[1] + slotHeight, leftSlot[0] + slotWidth, leftSlot[1] + slotHeight);
						int[] scoreValues = ((GameCanvas) super.display).scores;
						int textY = leftSlot[1];
						int leftCenter = leftSlot[0] + slotWidth / 2;
						font.drawString(g, headerText, leftCenter - font.textWidth(headerText) / 2, textY);
						font.drawString(g, new StringBuffer().append("").append(scoreValues[0]).toString(),
								leftCenter - font.textWidth(new StringBuffer().append("").append(scoreValues[0]).toString()) / 2,
								textY + font.lineHeight());
						int[] rightSlot = {super.display.getWidth() - slotWidth, super.display.getHeight() / 5 + font.lineHeight()};
						g.setColor(Layout.borderColors[0]);
						g.drawLine(rightSlot[0], rightSlot[1] + slotHeight, rightSlot[0] + slotWidth, rightSlot[1] + slotHeight);
						int rightCenter = rightSlot[0] + slotWidth / 2;
						font.drawString(g, headerText, rightCenter - font.textWidth(headerText) / 2, textY);
						font.drawString(g, new StringBuffer().append("").append(scoreValues[1]).toString(),
								rightCenter - font.textWidth(new StringBuffer().append("").append(scoreValues[1]).toString()) / 2,
								textY + font.lineHeight());
					}
					layout.drawFrame(g, new int[]{hudX + Layout.frameColors.length - hudWidth, hudY + Layout.frameColors.length,
							hudWidth * 2 - Layout.frameColors.length * 2, hudHeight - Layout.frameColors.length * 2});
					layout.renderBox(g, hudX - hudWidth + charSpacing, hudY, hudWidth * 2 - charSpacing * 2, hudHeight, true);
					char[] digits;
					if (sceneName.equals("af"))
					{
						digits = new StringBuffer().append(new Integer(selection + 1).toString()).append("/")
								.append(new Integer(stageSteps.length).toString()).toString().toCharArray();
						drawDigits(g, digits, hudX, hudY - marginSmall / 2);
					} else if (sceneName.equals("p"))
					{
						if (!GameCanvas.campaignMode)
							digits = new StringBuffer().append(new Integer(selection + 1).toString()).append("/")
									.append(new Integer(stageNames.length).toString()).toString().toCharArray();
						else
							digits = "1/1".toCharArray();
						drawDigits(g, digits, hudX, hudY - marginSmall / 2);
					} else
					{
						digits = new char[]{' '};
					}
					// Arrows appear only when there is more than one choice: the stageSteps rows
					// in "af", all stages in "p" outside campaign mode, and a single choice in
					// campaign mode.
					int count;
					if (!sceneName.equals("p"))
						count = stageSteps.length;
					else if (!GameCanvas.campaignMode)
						count = stageNames.length;
					else
						count = 1;
					if (count > 1)
					{
						layout.setMirrored(true);
						if (repeatRight)
						{
							layout.setFrame(1);
							repeatRight = false;
						} else
						{
							layout.setFrame(0);
						}
						int arrowY = hudY - marginSmall / 2 - layout.getTextHeight() / 2;
						layout.moveTo(hudX + GameCanvas.digitWidth * digits.length / 2 + digitGap + blinkLevel, arrowY);
						layout.drawArrow(g);
						layout.setMirrored(false);
						if (repeatLeft)
						{
							layout.setFrame(1);
							repeatLeft = false;
						} else
						{
							layout.setFrame(0);
						}
						layout.moveTo(hudX - GameCanvas.digitWidth * digits.length / 2 - digitGap - layout.arrowWidth - blinkLevel, arrowY);
						layout.drawArrow(g);
					}
				}
			}
			if (stageLocked)
			{
				layout.drawPanel(g, GameCanvas.panelSize);
				layout.renderSelection(g, true);
			}
		} else if (sceneName.equals("aa"))
		{
			if (frameCounter == dialogThreshold)
			{
				leftSelector.layout.setDelay(30000, 0);
				frameCounter++;
			}
			leftSelector.draw(g);
			if (frameCounter >= dialogThreshold)
			{
				if (sceneName.equals("aa"))
				{
					// Panel over the cursor row in "aa", moved by scroll. Up and down markers
					// appear only for lists of more than three entries: the upper one when rows
					// are scrolled out above (cursor differs from pathStep), the lower one unless
					// the list is scrolled to its end.
					layout.drawPanel(g,
							new int[]{super.display.getWidth() / 3 - pathWidth * 3 / 2 + Layout.borderColors.length,
									super.display.getHeight() * 2 / 9 - (stepRange - characterSprite.height) / 2 + scroll + Layout.borderColors.length,
									pathLeft * 2 + characterSprite.width - Layout.borderColors.length * 2,
									stepRange - Layout.borderColors.length * 2}, true);
					if (menuEntries[pathIndex].length - 1 > 2)
					{
						if (cursor != pathStep)
						{
							layout.setPointer(0);
							layout.placePointer(pathLeft + characterSprite.width / 2 - layout.getPointerWidth() / 2,
									super.display.getHeight() * 2 / 9 - layout.getPointerHeight() - lineHeight / 4);
							layout.drawMarker(g);
						}
						if (pathStep - cursor != menuEntries[pathIndex].length - 2)
						{
							layout.setPointer(1);
							layout.placePointer(pathLeft + characterSprite.width / 2 - layout.getPointerWidth() / 2,
									super.display.getHeight() * 2 / 9 - characterSprite.height / 2 + stepRange * 2 + lineHeight / 4);
							layout.drawMarker(g);
						}
					}
					// Clips to a window one step plus one sprite height plus a quarter line tall,
					// so rows outside the two-row window are cut off; the clip is reset to the
					// full screen after the rows.
					g.setClip(pathLeft, super.display.getHeight() * 2 / 9 - lineHeight / 8, super.display.getWidth() - pathLeft * 2,
							(stepRange - characterSprite.height) * 1 + characterSprite.height * 2 + lineHeight / 4);
				}
				for (int i = 0; i < menuEntries[pathIndex].length; i++)
				{
					characterSprite.setFrame(menuEntries[pathIndex][i] % 10);
					if (sceneName.equals("aa"))
					{
						characterSprite.setPosition(pathLeft, stepRange * i + super.display.getHeight() * 2 / 9 + pathScroll);
						characterSprite.draw(g);
					} else
					{
						characterSprite.setPosition(pathLeft, stepRange * i + super.display.getHeight() * 2 / 9);
						characterSprite.draw(g);
					}
				}

				if (sceneName.equals("aa"))
					g.setClip(0, 0, super.display.getWidth(), super.display.getHeight());
				((GameCanvas) super.display).drawHud(g);
				if (stageLocked)
				{
					layout.drawPanel(g, GameCanvas.panelSize);
					layout.renderSelection(g, true);
				}
			}
		} else if (sceneName.equals("lf") || sceneName.equals("an"))
		{
			// Entry view of "an": a panel and slider in the lower half, and the entry text centred
			// in the box from a quarter to half the screen height.
			if (sceneName.equals("an") && !dialogOpen)
			{
				int gap = super.display.getHeight() / 10;
				int[] panel = {super.display.getWidth() / 15, super.display.getHeight() / 2 + gap,
						super.display.getWidth() - super.display.getWidth() / 15 * 2,
						super.display.getHeight() / 2 - super.display.getHeight() / 10 * 2};
				layout.drawPanel(g, panel);
				if (sceneName.equals("an"))
					layout.drawSlider(g, panel[0] + 3, panel[1], panel[2] - 6, panel[3]);
				int current = selection;
				int boxLeft = super.display.getWidth() / 4;
				int boxTop = super.display.getHeight() / 4;
				int boxWidth = super.display.getWidth() / 2;
				int boxHeight = super.display.getHeight() / 4;
				// During a slide, the current text is offset by -boxWidth * slideOffset / 8, and
				// the previous text by the same formula with slideOffset moved 10 toward zero.
				// After a left key, at slideOffset 5 the previous text has moved 0.625 box widths
				// right and the current one sits 0.625 to the left; both reach their final place
				// at 0.
				if (slideOffset != 0)
				{
					// the previous entry slides out while the current one slides in
					g.setClip(super.display.getWidth() / 4, super.display.getHeight() / 4, super.display.getWidth() / 2,
							super.display.getHeight() / 4);
					if (dialogLines[lastSelection].length == 1)
					{
						font.drawString(g, dialogTitles[lastSelection],
								super.display.getWidth() / 2 - font.textWidth(dialogTitles[lastSelection]) / 2
										- boxWidth * (slideOffset + slideLimit * (Math.abs(slideOffset) / -slideOffset)) / (slideLimit - slideDivisor),
								super.display.getHeight() / 4 + super.display.getHeight() / 8 - font.lineHeight() / 2);
					} else
					{
						for (int line = 0; line < dialogLines[lastSelection].length; line++)
							font.drawString(g, dialogLines[lastSelection][line],
									super.display.getWidth() / 2 - font.textWidth(dialogLines[lastSelection][line]) / 2
											- boxWidth * (slideOffset + slideLimit * (Math.abs(slideOffset) / -slideOffset)) / (slideLimit - slideDivisor),
									super.display.getHeight() / 4 + super.display.getHeight() / 8
											- font.lineHeight() / 2 * dialogLines[lastSelection].length + font.lineHeight() * line);
					}
					if (dialogLines[current].length == 1)
					{
						font.drawString(g, dialogTitles[current],
								super.display.getWidth() / 2 - font.textWidth(dialogTitles[current]) / 2 - boxWidth * slideOffset / (slideLimit - slideDivisor),
								super.display.getHeight() / 4 + super.display.getHeight() / 8 - font.lineHeight() / 2);
					} else
					{
						for (int line = 0; line < dialogLines[current].length; line++)
							font.drawString(g, dialogLines[current][line],
									super.display.getWidth() / 2 - font.textWidth(dialogLines[current][line]) / 2
											- boxWidth * slideOffset / (slideLimit - slideDivisor),
									super.display.getHeight() / 4 + super.display.getHeight() / 8
											- font.lineHeight() / 2 * dialogLines[current].length + font.lineHeight() * line);
					}
					g.setClip(0, 0, super.display.getWidth(), super.display.getHeight());
				} else if (dialogLines[current].length == 1)
				{
					font.drawString(g, dialogTitles[current], super.display.getWidth() / 2 - font.textWidth(dialogTitles[current]) / 2,
							super.display.getHeight() / 4 + super.display.getHeight() / 8 - font.lineHeight() / 2);
				} else
				{
					for (int line = 0; line < dialogLines[current].length; line++)
						font.drawString(g, dialogLines[current][line],
								super.display.getWidth() / 2 - font.textWidth(dialogLines[current][line]) / 2,
								super.display.getHeight() / 4 + super.display.getHeight() / 8
										- font.lineHeight() / 2 * dialogLines[current].length + font.lineHeight() * line);
				}
				// With more than one entry, idle arrows flank the entry box, and a pressed frame
				// is added once after a key press.
				if (dialogCount > 1)
				{
					layout.setFrame(0);
					layout.setMirrored(true);
					layout.moveTo(boxLeft + boxWidth + arrowGap + blinkLevel, boxTop + boxHeight / 2 - layout.getTextHeight() / 2);
					layout.drawArrow(g);
					layout.setMirrored(false);
					layout.moveTo(boxLeft - arrowGap - blinkLevel - layout.arrowWidth, boxTop + boxHeight / 2 - layout.getTextHeight() / 2);
					layout.drawArrow(g);
					if (repeatRight)
					{
						layout.setMirrored(true);
						layout.setFrame(1);
						layout.moveTo(boxLeft + boxWidth + arrowGap + blinkLevel, layout.arrowTop);
						layout.drawArrow(g);
						repeatRight = false;
					}
					if (repeatLeft)
					{
						layout.setMirrored(false);
						layout.setFrame(1);
						layout.moveTo(boxLeft - arrowGap - blinkLevel - layout.arrowWidth, layout.arrowTop);
						layout.drawArrow(g);
						repeatLeft = false;
					}
				}
			} else if (sceneName.equals("lf"))
			{
				layout.drawPanel(g, GameCanvas.panelSize);
				layout.renderSelection(g, true);
			} else if (sceneName.equals("an") && dialogOpen)
			{
				// The result panel is 4 pixels wider to match the narrower text box set in
				// keyPressed.
				int[] dialogPanel = {layout.panelRect[0] - marginSmall / 2, layout.panelRect[1] - marginSmall,
						layout.panelRect[2] + marginSmall + 4, layout.panelRect[3] + marginSmall * 2};
				layout.drawPanel(g, dialogPanel);
				layout.renderSelection(g, true);
			}
			if (!sceneName.equals("lf"))
				((GameCanvas) super.display).drawHud(g);
		}
		((GameCanvas) super.display).drawOverlay(g, super.overlay, overlayOffset);
	}

	/**
	 * Clears the whole screen to backgroundColor, 0 as set here, before any scene draws.
	 */
	public final void paintBackground(Graphics g)
	{
		g.setColor(backgroundColor);
		g.fillRect(0, 0, super.display.getWidth(), super.display.getHeight());
	}

	// Bar filled from the left in proportion to values[row] / max.
	public final void drawBar(Graphics g, int x, int y, int colorIndex, int row, int[] values, byte cells, int max)
	{
		// The box is inset by the frame border width: cells * 16 wide and barHeight 8 tall, each
		// less twice that width, and centred vertically on a text line at y.
		int[] box = {x + Layout.frameColors.length, y + font.lineHeight() / 2 - barHeight / 2 + Layout.frameColors.length,
				barCellWidth * cells - Layout.frameColors.length * 2, barHeight - Layout.frameColors.length * 2};
		layout.drawFrame(g, box);
		if (colorIndex == 1)
			g.setColor(16714240);
		else
			g.setColor(6615039);
		// Fill width is values[row] * inner width / max, so 75 of 150 fills half; values must lie
		// between 0 and max for the fill to stay inside the box.
		g.fillRect(box[0], box[1], values[row] * box[2] / max, box[3]);
	}

	// Bar filled from the right in proportion to values[row] / max.
	public final void drawBarReversed(Graphics g, int x, int y, int colorIndex, int row, int[] values, byte cells, int max)
	{
		int[] box = {x + Layout.frameColors.length, y + font.lineHeight() / 2 - barHeight / 2 + Layout.frameColors.length,
				barCellWidth * cells - Layout.frameColors.length * 2, barHeight - Layout.frameColors.length * 2};
		layout.drawFrame(g, box);
		// The clip starts (max - value) / max of the way in, so filling the whole box shows only
		// the right-hand part. The clip is then reset to the full screen, replacing any clip the
		// caller had set.
		g.setClip(box[0] + (max - values[row]) * box[2] / max, box[1], box[2], box[3]);
		if (colorIndex == 1)
			g.setColor(16714240);
		else
			g.setColor(6615039);
		g.fillRect(box[0], box[1], box[2], box[3]);
		g.setClip(0, 0, super.display.getWidth(), super.display.getHeight());
	}

	/**
	 * Draws each character as a HUD frame: '/' uses frame 25 and digit d uses frame 26 + d, so '7'
	 * is frame 33. The string is centred on x, starting digitWidth * length / 2 to the left. It
	 * leaves the HUD frame on the last character, so paint sets the frame again before drawHud in
	 * "o".
	 */
	public final void drawDigits(Graphics g, char[] numChars, int x, int y)
	{
		for (int i = 0; i < numChars.length; i++)
		{
			byte digitId;
			if (numChars[i] == '/')
				digitId = 25;
			else
				digitId = (byte) (26 + numChars[i] - 48);
			((GameCanvas) super.display).setHudFrame(digitId);
			((GameCanvas) super.display).setDigitPos(x - GameCanvas.digitWidth * numChars.length / 2 + GameCanvas.digitWidth * i,
					y - ((GameCanvas) super.display).getDigitHeight() / 2);
			((GameCanvas) super.display).drawDigit(g);
		}

	}

	/**
	 * Frees the current scene's data and enters the new one. When newScene is the same String
	 * reference as sceneName, it returns without rebuilding.
	 */
	public final void changeScene(String newScene)
	{
		if (sceneName == newScene)
			return;
		releaseScene(sceneName);
		sceneName = newScene;
		enterScene(newScene);
	}

	/**
	 * True when the stored step row exists, or when lastScores[0] is not -1 and lastScores[1] is
	 * positive. && binds tighter than ||, so the two score tests form one term.
	 */
	private boolean hasPath()
	{
		return stageSteps[0] != null || ((GameCanvas) super.display).lastScores[0] != -1 && ((GameCanvas) super.display).lastScores[1] > 0;
	}

	/**
	 * Each incoming message only switches the scene, through changeScene.
	 */
	public final void handleMessage(Message msg)
	{
		changeScene(msg.getScene());
	}

	/**
	 * Frees the current scene's resources first, while sceneName still names the scene, then the
	 * shared tables, selectors, texts, layout data and Assets. It then clears sceneName and calls
	 * System.gc.
	 */
	public final void release()
	{
		setScene(null, null);
		if (sceneName.equals("c"))
		{
			cursorSprite.release();
			cursorSprite = null;
			birdSprite.release();
			birdSprite = null;
			GameCanvas.releaseArray(creditLines);
			creditLines = null;
			leftSelector.dispose();
			leftSelector = null;
			rightSelector.dispose();
			rightSelector = null;
		} else if (sceneName.equals("a") || sceneName.equals("ab") || sceneName.equals("ad"))
		{
			// Scenes "a", "ab" and "ad" also run releaseScene and drop the path menu texts and
			// sprites that load fetched.
			releaseScene(sceneName);
			titleText = null;
			menuLines = null;
			GameCanvas.releaseArray(resultTexts);
			resultTexts = null;
			GameCanvas.releaseArray(optionTexts);
			optionTexts = null;
			characterSprite = null;
			cursorSprite.release();
			cursorSprite = null;
			GameCanvas.releaseArray(settingLabels);
			settingLabels = null;
			GameCanvas.releaseArray(settingValues);
			settingValues = null;
		} else if (sceneName.equals("aa"))
		{
			promptText = null;
			characterSprite = null;
		} else if (sceneName.equals("n"))
		{
			releaseScene(sceneName);
		} else if (sceneName.equals("o"))
		{
			if (statusText != null)
				statusText = null;
		} else if (sceneName.equals("p"))
		{
			if (statusText != null)
				statusText = null;
			if (headerText != null)
				headerText = null;
		} else if (!sceneName.equals("ab") && !sceneName.equals("ad"))
		{
			sceneName.equals("ae");
		}
		GameCanvas.releaseArray(frameTable);
		frameTable = null;
		GameCanvas.releaseArray(frameIndices);
		frameIndices = null;
		GameCanvas.releaseArray(frameThresholds);
		frameThresholds = null;
		if (logoSprite != null)
		{
			logoSprite.release();
			logoSprite = null;
		}
		sceneName = null;
		if (leftSelector != null)
		{
			leftSelector.dispose();
			leftSelector = null;
		}
		if (rightSelector != null)
		{
			rightSelector.dispose();
			rightSelector = null;
		}
		optionNames = null;
		stageNames = null;
		selectedIndices = null;
		GameCanvas.releaseArray(rowLabels);
		rowLabels = null;
		if (rowValues != null)
			rowValues = null;
		if (footerText != null)
			footerText = null;
		if (notice != null)
			notice = null;
		if (stageSteps != null)
			stageSteps = null;
		layout.clearTitle();
		layout.clearItems();
		layout.releaseBars();
		layout.releaseSprites();
		layout.releaseLists();
		Assets.release();
		GameCanvas.releaseArray(sceneNames);
		sceneNames = null;
		System.gc();
	}

	/**
	 * Drops what enterScene built for one scene and clears the commands, leaving shared fields
	 * such as the selectors and bars for the next scene. Scenes with nothing of their own return
	 * at once.
	 */
	private void releaseScene(String scene)
	{
		setScene(null, null);
		if (scene.equals("m"))
		{
			logoSprite.release();
			logoSprite = null;
			frameThresholds = null;
			frameIndices = null;
			GameCanvas.releaseArray(frameTable);
			frameTable = null;
			return;
		}
		if (scene.equals("l"))
		{
			titleText = null;
			return;
		}
		if (scene.equals("a"))
			return;
		if (scene.equals("d") || scene.equals("e") || scene.equals("f") || scene.equals("g") || scene.equals("h"))
		{
			layout.releaseLists();
			return;
		}
		if (scene.equals("i"))
			return;
		if (scene.equals("k"))
			return;
		if (scene.equals("ac"))
			return;
		if (scene.equals("ab") || scene.equals("ad"))
		{
			GameCanvas.releaseArray(buttonLabels);
			buttonLabels = null;
			layout.releaseLists();
			return;
		}
		if (scene.equals("n"))
		{
			GameCanvas.releaseArray(menuLabels);
			menuLabels = null;
			GameCanvas.releaseArray(choiceLabels);
			choiceLabels = null;
			return;
		}
		// Leaving "aa" drops the step row, so hasPath depends on enterScene setting it again.
		if (scene.equals("aa"))
		{
			characterSprite = null;
			layout.releaseLists();
			stageSteps = null;
			return;
		}
		if (scene.equals("an"))
		{
			GameCanvas.releaseArray(dialogTitles);
			dialogTitles = null;
			GameCanvas.releaseArray(dialogSubtitles);
			dialogSubtitles = null;
			GameCanvas.releaseArray(dialogLines);
			dialogLines = null;
			dialogRect = null;
			// Leaving "an" also clears the layout's dialog and bars, after dropping the wrapped
			// titles and subtitles.
			layout.clearDialog();
			layout.releaseBars();
			return;
		}
		if (scene.equals("af"))
		{
			stageSteps = null;
			return;
		}
		if (scene.equals("lf"))
		{
			letterText = null;
			return;
		}
		if (scene.equals("o"))
		{
			layout.clearTitle();
			layout.clearItems();
		}
	}

}
