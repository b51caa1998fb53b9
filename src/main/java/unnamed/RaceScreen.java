/*
 * Runs a two-racer match screen as a byte state machine on a J2ME canvas. The constructor only
 * stores settings and fixed layout numbers. setup must run next: it builds both cars, the road
 * layer, the round timer and the MIDI player, then enters the first state. After that, each frame
 * calls update to advance the current state once and paint to draw the shared layers plus that
 * state's overlay, while key and soft-key callbacks move between states or open the pause panel.
 * Per-round scores are written into roundScores when a round closes, and dispose releases
 * everything at the end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The match screen, run as a byte state machine. update advances the current state once per
 * frame, paint draws it, and pausePanelOpen marks the pause panel being open.
 */
public final class RaceScreen extends GameItem {
	
	/**
	 * Round clock, replaced by createTimer at setup and at each round start; paused and resumed
	 * with the pause panel, and updateFight ends the round when its remaining time reads 0.
	 */
	private ElapsedClock ticker; 
	private GameFont font;
	/**
	 * Current state code, changed only through setState so that frameCounter is reset and the
	 * state's entry work runs; update and paint both switch on it.
	 */
	private byte state;
	/**
	 * Base wait in ms: state 11 waits this long, states 13 and 14 wait a scaled multiple of it,
	 * and paint draws the overlay while less than this has passed since lastTime.
	 */
	private long delayMs = 1000L;
	private long lastTime;
	/**
	 * Per-state frame count, cleared by setState and showBanner; the banner slide reads it as
	 * 0..60 and the scoreboard reveals one column every 8 frames from it.
	 */
	private int frameCounter;
	private String[] messages;
	private String[] playerLabels;
	private String[] resultLabels;
	private int rounds;
	/**
	 * Stays 0 before the first round; entering state 4 raises it, so during a round it is 1-based
	 * and roundIndex - 1 is the roundScores column being filled.
	 */
	private byte roundIndex = 0;   
	private byte mode; 
	/**
	 * Set in setup and read by checkKnockdown for the racer at the same index.
	 */
	private boolean[] playerReady = new boolean[2]; 
	/**
	 * Index 0 is the player's car and index 1 the opponent; each is linked to the other as its
	 * opponent in setup.
	 */
	private Car[] racers = new Car[2]; 
	/**
	 * Round length in seconds; createTimer receives it times 1000.
	 */
	private int durationSeconds;    
	private boolean isDemo = false;
	/**
	 * While true, paint slides the letterbox banner in and out; resetBanner clears it after frame
	 * 60, which is how states 2 and 16 know the banner has ended.
	 */
	private boolean showBanner;
	private int bannerTargetY;
	private int bannerHiddenY;
	/**
	 * While a fade runs, updateFight advances the race only on every fadeStep-th count and paint
	 * draws the black top and bottom bars.
	 */
	private boolean fadeActive;
	private byte fadeCounter = 0;
	private byte fadeStep = 3;
	private int fadeMaxHeight = 45;
	private int fadeTotal = 0;
	/**
	 * While true, update does nothing, the up and down keys scroll the pause text, and the soft
	 * keys read quit and resume.
	 */
	private boolean pausePanelOpen;
	private PanelRenderer hud; 
	private GameLayer road;
	private Sprite[] sprites;
	private int bannerHeight;
	private static RaceScreen instance;
	/**
	 * Static so that the static getFrameDelta can report the time between the last two race ticks;
	 * the constructor stamps it so the first delta is measured from construction.
	 */
	private static long lastFrameTime = 0L;
	private static int frameDelta = 0;
	/**
	 * Starting x of each car, worked out in setup from the road's size and reused whenever a car
	 * is put back at its start.
	 */
	private int[] startX;
	private final int[] messageBox; // message dialog bounds: {x, y, width, height}
	private Sprite introCar;
	private Sprite[] introTiles;
	private Sprite background;
	private boolean playerLost;
	private int scrollStep;
	private int columns; // number of columns for column effects
	private int columnWidth;
	private int introStep; // horizontal animation speed
	private final int[] introX;
	private final int[] introY;
	/**
	 * Widens in state 4 and then grows in height up to scrollLimit; state 17 shrinks it back to
	 * {0, 2}.
	 */
	private int[] scrollPos; // {width, height} of the round box
	/**
	 * Height at which the round box stops growing and its item is painted.
	 */
	private int scrollLimit; 
	private int pauseTicks;
	private int scrollSpeed;
	private Sprite overlayA;
	private Sprite overlayB;
	private int trackOffset;
	private Sprite sprite1;
	private Sprite sprite2;
	private int trackY;
	/**
	 * Row 0 gives the top band's y offset; row 1 gives the bottom band's start y, which is also
	 * the band height that drawStartLine uses.
	 */
	private final int[][] trackBounds;
	/**
	 * scrollOffset starts at the second value, -82, and climbs toward 0 in the result states.
	 */
	private final int[] scrollBounds;
	/**
	 * carY[1] is the y of the lower band, slid upward 30 pixels per frame in states 13, 14, 19 and
	 * 20 until it reaches a floor.
	 */
	private int[] carY;
	private int[] carSpeeds;
	private int scrollVelocity;
	private int scrollOffset;
	/**
	 * Only the rise since the last recorded round (penaltyB - penaltyBPrev) is taken off a round's
	 * score.
	 */
	private byte penaltyB; // penalty banked for player B
	private byte penaltyA; // penalty banked for player A
	private byte penaltyAPrev;
	private byte penaltyBPrev;
	private int keyCounter;
	private Sprite gauge;
	private int gaugeHeight;
	private int gaugeMargin;
	private int greenWidth;
	private int redWidth;
	private int gaugeY;
	private boolean showIntro;
	private int gaugeWidth;
	private int gaugeCount;
	private int gaugeSpacing;
	private String[] musicNames;
	private boolean showHelp;
	private Sprite helpSprite;
	private int shakePeriod; // screen shake update interval frames
	private int shakeTicks;
	private int shakeOffset;
	private int shakeStep;
	private int accelDivisor;
	private int bannerY;
	private int leftBarPos; // left bar animation position
	private int rightBarPos;
	private int leftBarMargin;
	private int barWidth;
	private Sprite spareSprite;
	private boolean[] flags;
	private final int[] pausePanelRect; // pause panel bounds: {x, y, width, height}
	private final int[] labelRect;
	private int pitchY; // y of sprites[0]
	private long lastHitTime;
	
	/**
	 * These three tables are indexed by rounds, or by 1 after a status 8200 end: the left label
	 * width, each round column width, and the totals column width.
	 */
	private final int[] columnWidths;
	private final int[] lastColumnWidths;
	private final int[] barLengths;
	
	private Sprite tileSprite; // row tile image; null draws plain stripes
	private int stripeWidth;
	private int tileInset;
	private int tileOffset;
	
	/**
	 * Two rows, one per racer, with one column per round for up to five rounds; each entry is
	 * clamped by clampScores and never drops below 0.
	 */
	private int[][] roundScores;
	private int phase;
	private long lastCollisionTime;
	private byte hitStreak; // combo meter count (0 = none)
	/**
	 * First pause-text line shown; kept within 0..messages.length - visibleRows by onKeysPressed.
	 */
	private int listOffset;
	/**
	 * How many wrapped pause-text lines fit in labelRect's height.
	 */
	private int visibleRows;
	private boolean vsComputer;
	private Sprite overlaySprite;
	private int bottomPad;
	private String[] pageLabels; // racer name labels
	
	private int[] gaugeSize;	// power bar size {width, height}
	
	private int arcSize;
	private int trackMargin;
	private Sprite finalSprite;
	private byte aiLevel;
	/**
	 * Animation steps for state 17, picked by measured frame rate so that slower devices step
	 * further per frame.
	 */
	private int[] speedUpLevels;
	/**
	 * Frames per second, worked out from the gap between the last two update calls.
	 */
	private int fps;
	
	private long lastUpdateTime;
	/**
	 * Per-side toggle flipped on every frame a charge bar is near full, so the fill alternates
	 * between two colors.
	 */
	private boolean[] blinkState;
	/**
	 * MIDI player made by loadMidi; null when loading failed or after releasePlayer.
	 */
	private Player player; 

	public RaceScreen(String id, String leftSoftKey, String rightSoftKey, 
		GameView gameCanvas, Car playerCar, Car opponentCar,
		byte trackMode, byte rounds, int timeLimit, 
		byte aiLevel, boolean demoMode, boolean vsComputer) {
		// canvas comes from the superclass, so the layout arrays below that read its height can
		// only be built after this call.
		super(id, leftSoftKey, rightSoftKey, gameCanvas);
		this.messageBox = new int[]{11, super.canvas.getHeight() - 43, 104, 25};
		this.scrollStep = 10;
		this.columns = 8;
		this.introX = new int[]{58, 86};
		this.introY = new int[]{125, 146};
		this.scrollPos = new int[]{0, 2};
		this.scrollSpeed = 15;
		this.trackY = 48;
		this.trackBounds = new int[][]{{0, -33}, {0, super.canvas.getHeight()}};
		this.scrollBounds = new int[]{0, -82};
		// Starts off-screen at -82 so the result header can slide down to 0.
		this.scrollOffset = this.scrollBounds[1];
		this.penaltyB = 0;
		this.penaltyA = 0;
		this.keyCounter = 0;
		this.gaugeMargin = 15;
		this.showIntro = true;
		this.gaugeWidth = 80;
		this.gaugeCount = 3;
		this.gaugeSpacing = 4;
		this.musicNames = new String[]{"2.png"};
		this.shakePeriod = 6;
		this.shakeTicks = 0;
		this.shakeOffset = 0;
		this.shakeStep = 40;
		// Y of both charge bars at four fifths of the screen height; a 160-pixel screen gives 128.
		this.bannerY = super.canvas.getHeight() * 4 / 5;
		this.leftBarMargin = 20;
		this.barWidth = 33;
		this.flags = new boolean[2];
		this.pausePanelRect = new int[]{16, 35, 96, 54};
		this.labelRect = new int[]{24, 40, 80, 46};
		this.columnWidths = new int[]{0, 38, 0, 15, 0, 14};
		this.lastColumnWidths = new int[]{0, 35, 0, 34, 0, 14};
		this.barLengths = new int[]{0, 50, 0, 44, 0, 35};
		this.tileInset = 3;
		this.tileOffset = 0;
		this.roundScores = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
		this.phase = 1;
		this.lastCollisionTime = 0L;
		this.hitStreak = 0;
		this.gaugeSize = new int[]{58, 11};
		this.arcSize = 25;
		this.trackMargin = 22;
		// Five speed steps indexed in state 17 by (fps - 2) / 4, clamped to 0..4.
		this.speedUpLevels = new int[]{5, 10, 20, 20, 20};
		this.blinkState = new boolean[]{false, false};
		this.player = null;
		this.isDemo = demoMode;
		this.vsComputer = vsComputer;
		this.racers[0] = playerCar;
		this.racers[1] = opponentCar;
		this.mode = trackMode;
		// The latest constructed screen becomes the one getInstance hands out.
		instance = this;
		lastFrameTime = System.currentTimeMillis();
		this.rounds = rounds;
		this.durationSeconds = timeLimit;
		this.aiLevel = aiLevel;
	}

	/**
	 * Static access to the screen stored by the constructor, or null before any screen is built.
	 */
	public static final RaceScreen getInstance() {
		return instance;
	}
	
	/**
	 * Must run once before update or paint, because it creates the cars, road, timer, sprites and
	 * player that they use. loadProgress rises from 20 to 100 as each group is ready.
	 */
	public final void setup() {
		this.hud = ((ResourceUtil) super.canvas).hud;
		this.hud.loadLabels();
		this.font = ((ResourceUtil) super.canvas).textRenderer;
		
		if (this.isDemo == true) {
			((ResourceUtil) super.canvas).getString("I1");
		}
		this.messages = this.font.wrap(((ResourceUtil) super.canvas).getString("QM"), this.labelRect[2]);
		// Rows that fit: labelRect height 46 with font height 10 and line spacing 2 gives 46 / 12
		// = 3.
		this.visibleRows = this.labelRect[3] / (this.font.getHeight() + this.hud.lineSpacing);
		this.playerLabels = new String[2];
		for (int mi = 0; mi < this.playerLabels.length; mi++) { // player labels M0-M1
			this.playerLabels[mi] = ((ResourceUtil) super.canvas).getString(new StringBuffer().append("M").append(mi).toString());
		}
		this.loadProgress = 20; // setup progress step
		// Against the computer both racers start not ready; otherwise racer 1 starts ready.
		if (this.vsComputer != true) {
			this.playerReady[0] = false;
			this.playerReady[1] = true;
		} else {
			this.playerReady[0] = false;
			this.playerReady[1] = false;
		}
		this.loadProgress = 40;
		this.loadProgress = 50;
		// A missing player car is built from Constants.currentRow, so row 100 gives index 0 and
		// row 101 gives index 1.
		if (this.racers[0] == null) {
			this.racers[0] = new Car(super.canvas, true, (byte)(Constants.currentRow - 100), this.aiLevel, false);
		}
		this.loadProgress = 60;
		if (this.racers[1] == null) {
			if (this.isDemo == true) {
				this.racers[1] = new Car(super.canvas, false, (byte)-1, this.aiLevel, true);
			} else if (this.vsComputer == true) {
				// The computer's level mirrors the player's: currentRow 100 gives 1 and 101 gives
				// 0.
				this.racers[1] = new Car(super.canvas, true, (byte)(1 - (Constants.currentRow - 100)), this.aiLevel, true);
				this.racers[1].setFlipped(false);
			} else if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
				this.racers[1] = new Car(super.canvas, true, (byte)(1 - (Constants.currentRow - 100)), this.aiLevel, true);
				// With currentRow 100 the offset is -(1 + 2) = -3.
				this.racers[1].setIndex((byte)-((1 - (Constants.currentRow - 100)) + 2), false);
				this.racers[1].setFlipped(false);
			} else {
				this.racers[1] = new Car(super.canvas, false, Constants.opponent, this.aiLevel, true);
			}
		}  
		// GameLayer reads racers[1]'s lane width, so it must come after the opponent is created.
		this.road = new GameLayer(this, this.mode, this.racers[1].engine.track.laneWidth);
		this.road.initLabels();
		this.loadProgress = 70;
		// Sets the road position shared by all cars: road center x, and a y half the HUD height
		// above the scene bottom, less the player track's offsetY.
		Car.setRoadPosition(this.road.getCenterX(), this.road.getSceneHeight() - this.road.getHudHeight() / 2 - this.racers[0].engine.track.offsetY);
		this.startX = new int[2];
		// Racer 0 starts a twelfth of the scene width right of the half width; racer 1 starts the
		// same distance left of the right edge, less its own width.
		this.startX[0] = this.road.getHalfWidth() + this.road.getSceneWidth() / 12;
		this.startX[1] = this.road.getRightEdge() - this.road.getSceneWidth() / 12 - this.racers[1].getSize()[0];
		this.pageLabels = new String[2];
		// Labels use keys F32 and F33 at currentRow 100. The two numbers always sum to 65.
		this.pageLabels[0] = ((ResourceUtil) super.canvas).getString(new StringBuffer().append("F").append(32 + Constants.currentRow - 100).toString());
		if (Constants.opponent == ResourceUtil.SPECIAL_MODE) {
			this.pageLabels[1] = ((ResourceUtil) super.canvas).getString(new StringBuffer().append("F").append(33 - Constants.currentRow + 100).toString());
		} else {
			this.pageLabels[1] = ((ResourceUtil) super.canvas).getString(new StringBuffer().append("F").append(Constants.opponent).toString());
		}
		this.loadProgress = 80;
		// Linking the two cars is needed before reset and the first ticks, which read each car's
		// opponent.
		this.racers[0].opponent = this.racers[1];
		this.racers[1].opponent = this.racers[0];
		this.createTimer(this.durationSeconds * 1000);
		this.racers[1].reset();
		this.racers[1].setPosition(this.startX[1], this.racers[1].y);
		this.racers[0].reset();
		this.racers[0].setPosition(this.startX[0], this.racers[0].y);
		// The camera starts on racer 1's lane bounds and follows racer 1; state 4 later moves it
		// to racer 0.
		this.road.scroller.setBounds(this.racers[1].getLaneBounds());
		this.road.scroller.attach(this.racers[1], false);
		this.road.scroller.setOffset(-(super.canvas.getWidth() / 2 - this.racers[0].getSize()[0]) / 2, -super.canvas.getHeight() + ((ResourceUtil) super.canvas).softKeyHeight / 2 + this.racers[0].engine.track.getOffsetY());
		this.road.addSprite(this.racers[0]);
		this.road.addSprite(this.racers[1]);
  
		// The first music entry is loaded as MIDI; if that fails the player stays null and all
		// music calls do nothing.
		this.loadMidi(((ResourceUtil) super.canvas).loadBytes(this.musicNames[0]));
		this.loadProgress = 90;
		// initTrack must come before paint, because it loads sprites[0] and sets carY, which
		// several draw methods read.
		this.initTrack();
		// scrollLimit is the final height of the round box. getPopupKindBase() 2 with item height 12 gives 24.
		this.scrollLimit = this.hud.getPopupKindBase() * 6 + ((ResourceUtil) super.canvas).getItemHeight();
		// A normal match opens with the column effect in state 22, a game against the computer in
		// state 24, and demo mode in state 26; update has no case for 24 or 26, and in 26 an OK
		// command moves on to state 4.
		if (this.vsComputer != true && this.isDemo != true) {
			this.setState((byte)22);
		} else if (this.vsComputer == true) {
			this.bottomPad = 15;
			this.setState((byte)24);
		} else if (this.isDemo == true) {
			this.setState((byte)26);
		}
		// Result labels are loaded after the first state is set, because only the result states
		// read them.
		this.resultLabels = new String[2];
		for (int si = 0; si < this.resultLabels.length; si++) { // result labels R0-R1
			this.resultLabels[si] = ((ResourceUtil) super.canvas).getString(new StringBuffer().append("R").append(si).toString());
		}
		this.loadProgress = 100;
	}
	
	/**
	 * In career mode, a normal match sends "aa", or "lf" when moves equals the last index of the
	 * current attempt's order table, and records the result with the winner's row first. A career
	 * demo returns without leaving, and a career game against the computer reaches no branch.
	 * Outside career mode, series mode first counts the win or loss and saves; then "a" is sent
	 * and the screen returns.
	 */
	private void goToMenu() {
		Message message;

		if (ResourceUtil.careerMode == true) {
			if (this.isDemo != true && this.vsComputer != true) {
				if (this.playerLost == true) {
					message = Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"aa".getBytes()});
					((ResourceUtil) super.canvas).updateBoard(Constants.opponent, 100, Constants.currentRow, 100);				
				} else {
					if (((ResourceUtil) super.canvas).moves == Constants.orderTable[((ResourceUtil) super.canvas).attempt].length - 1) {
						message = Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"lf".getBytes()});
					} else {
						message = Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"aa".getBytes()});			
					}
					((ResourceUtil) super.canvas).updateBoard(Constants.currentRow, 100, Constants.opponent, 100);					
				}
				super.canvas.send(message);
				super.canvas.navigate(returnTo);
				return;
			}
			if (this.isDemo == true) {
				return;
			}
		} else {
			if (ResourceUtil.seriesMode == true) {
				if (this.playerLost == true) {
					((ResourceUtil) super.canvas).countWin(false);
				} else {
					((ResourceUtil) super.canvas).countWin(true);
				}
				((ResourceUtil) super.canvas).saveSeries();
				super.canvas.send(Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"a".getBytes()}));
				super.canvas.navigate(returnTo);
			} else {
				super.canvas.send(Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"a".getBytes()}));
				super.canvas.navigate(returnTo);
			}
		}
	}

	/**
	 * The banner counts as finished once showBanner is false; states 2 and 16 wait for exactly
	 * that.
	 */
	private void resetBanner() {
		this.showBanner = false;
		this.frameCounter = 0;
		this.bannerTargetY = 0;
		this.bannerHiddenY = 0;
	}
	
	/**
	 * System pause also pauses the match, so the pause panel opens if the race was running.
	 */
	public final void onPause() {
		super.onPause();
		this.pauseMatch();
	}
	
	/**
	 * Opens the pause panel only while racing in state 5 and only once. The car is stopped and its
	 * last action is applied again with the current time, so the held input is not lost. Music is
	 * stopped in every state.
	 */
	public final void pauseMatch() {
		if (this.state != 2) {
			if (this.ticker != null) {
				if (this.state == 5) {
					if (this.pausePanelOpen == false) {
						this.pausePanelOpen = true;
						this.setSoftKeys(ResourceUtil.labelQuit, ResourceUtil.labelResume);
						this.ticker.pause();
						int carAction = this.racers[0].lastAction;
						this.racers[0].stop();
						this.racers[0].applyInput(carAction, this.currentTime());
					}
				}
			}
		}
		this.controlMusic(0);
	}
	
	/**
	 * A system resume does not close an open pause panel; the player has to choose resume, which
	 * runs resumeMatch through onCommand.
	 */
	public final void onResume() {
		if (this.pausePanelOpen == false) {
			this.resumeMatch();
		}
	}
	
	/**
	 * Restarts the ticker in state 5 and restamps lastTime in state 10.
	 */
	public final void resumeMatch() {
		if (this.state != 2) {
			if (this.pausePanelOpen == false) {
				if (this.ticker != null && this.state == 5) {
					this.ticker.resume();
				} else if (this.state == 10) {
					this.lastTime = System.currentTimeMillis();
				}
			} 
		}
	}
	
	/**
	 * Needs hud from setup. scrollVelocity is 82 / 10 = 8 pixels per frame. carSpeeds[0] = (14 +
	 * (48 - 58) / 2 + 33) / 10 = 42 / 10 = 4. On a 160-pixel screen carSpeeds[1] = |(14 + 53 -
	 * 160) / 10| = 9. accelDivisor = 58 / 6 = 9.
	 */
	public final void initTrack() {
		this.sprites = new Sprite[3];
		this.hud.loadHud();
		this.sprites[0] = ((ResourceUtil) super.canvas).loadPng("206");
		this.sprites[2] = this.hud.getTimerImage();
		this.bannerHeight = 16;
		this.stripeWidth = 3;
		this.trackOffset = this.trackY;
		this.scrollVelocity = (0 - this.scrollBounds[1]) / 10;
		this.carSpeeds = new int[2];
		this.carSpeeds[0] = (14 + ((this.trackOffset - 58) / 2) - this.trackBounds[0][1]) / 10;
		this.carSpeeds[1] = Math.abs((14 + (this.trackOffset + 58) / 2 - this.trackBounds[1][1]) / 10);
		this.carY = new int[2];
		this.carY[0] = this.trackBounds[0][1];
		this.carY[1] = this.trackBounds[1][1];
		this.gaugeHeight = this.gaugeMargin;
		this.accelDivisor = this.gaugeSize[0] / 6;
	}
	 
	/**
	 * Key input reaches the fighter only while fighting and the pause panel is closed.
	 */
	public final boolean isRacing() {
		if (this.pausePanelOpen == false && this.state == 5) {
			return true;
		}
		return false;
	}
	
	/**
	 * frameCounter is cleared before the entry work, so each state's animation counts from 0.
	 */
	private void setState(byte newState) {
		this.state = newState;
		this.frameCounter = 0;
		switch(newState) {
			case 2:
				// The letterbox text pairs the second player label with racer 0's name.
				this.hud.setText(new StringBuffer().append(this.playerLabels[1]).append("\n").append(this.racers[0].name).toString(), this.messageBox, ResourceUtil.DEFAULT_STYLE, false);
				this.resetBanner();
				this.racers[0].engine.setStatus(30000, 0);
				this.racers[0].setPosition(this.startX[0], this.racers[0].y);
				this.showBanner(true);
				this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.labelStart);
				break;
			// The intro car starts fully off the left edge. Its tiles follow it at fixed offsets,
			// and the second tile is centered for two digits when rounds exceeds 9.
			case 3:
				this.introStep = this.scrollStep;
				this.introCar.setPosition(-this.introCar.width, super.canvas.getHeight() - this.introCar.height);
				this.introTiles[0].setPosition(this.introCar.x + this.introX[0] + (this.introX[1] - this.introTiles[0].width) / 2, this.introCar.y + this.introY[0]);
				this.introTiles[1].setFrame(this.roundIndex);
				this.introTiles[1].setPosition(this.introCar.x + this.introX[0] + (this.introX[1] - this.introTiles[1].width * (this.rounds > 9 ? 2 : 1)) / 2, this.introCar.y + this.introY[1]);
				this.racers[0].engine.setStatus(30000, 0);
				this.racers[1].engine.setStatus(30000, 0);
				this.setSoftKeys(null, null);
				this.restartMusic((byte)6);
				break;
			case 4:
				// Entering round 2 or later first closes the previous round: scores are copied,
				// clamped, reduced by the new penalty only, and floored at 0. For example, 10
				// points with penaltyA 3 and penaltyAPrev 1 records 8.
				if (this.roundIndex != 0) {
					for (int di = 0; di < 2; di++) {
						this.roundScores[di][this.roundIndex - 1] = this.racers[di].roundPoints;
						this.racers[di].clearRoundPoints();
					}
					this.clampScores();
					this.roundScores[0][this.roundIndex - 1] -= (this.penaltyA - this.penaltyAPrev); 
					this.penaltyAPrev = this.penaltyA;
					this.roundScores[1][this.roundIndex - 1] -= (this.penaltyB - this.penaltyBPrev);
					this.penaltyBPrev = this.penaltyB;
					if (this.roundScores[0][this.roundIndex - 1] < 0) {
						this.roundScores[0][this.roundIndex - 1] = 0;
					}
					if (this.roundScores[1][this.roundIndex - 1] < 0) {
						this.roundScores[1][this.roundIndex - 1] = 0;
					}
				}
				// Each round gets a fresh timer, and the camera switches to follow racer 0.
				this.createTimer(this.durationSeconds * 1000);
				this.resetBanner();
				this.road.scroller.setBounds(this.racers[0].getLaneBounds());
				this.road.scroller.attach(this.racers[0], true);
				this.racers[0].engine.setStatus(30000, 0);
				this.racers[1].engine.setStatus(30000, 0);
				this.recoverStamina();
				this.racers[0].reset();
				this.racers[1].reset();
				this.scrollPos = new int[]{0, 2};
				this.pauseTicks = 0;
				// The index rises only after the previous round is stored, so item 9 + roundIndex
				// - 1 shows the round number centered on screen.
				this.roundIndex = (byte)(this.roundIndex + 1);
				((ResourceUtil) super.canvas).selectItem((byte)(9 + (this.roundIndex - 1)));
				((ResourceUtil) super.canvas).moveCursor((super.canvas.getWidth() - ((ResourceUtil) super.canvas).getItemWidth()) / 2, (super.canvas.getHeight() - ((ResourceUtil) super.canvas).getItemHeight()) / 2);
				this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
				break;
			case 5:
				this.restartMusic((byte)2);
				// Stamps the time that update's state 5 measures the next music interval against.
				this.lastHitTime = System.currentTimeMillis();
				if (this.ticker != null) {
					this.ticker.resume();
				}
				break;
			case 11:
				this.lastTime = System.currentTimeMillis();
				break;
			// State 13 closes a round with more to come; state 14, entered for the last round or a
			// status 8200 end, also pauses the ticker.
			case 13:
				this.restartMusic((byte)2);
				this.racers[0].engine.setStatus(30000, 0);
				this.racers[1].engine.setStatus(30000, 0);
				this.carY[1] = 360;
				this.pitchY = 570;
				this.lastTime = System.currentTimeMillis();
				this.phase = 1;
				this.leftBarPos = 0;
				this.rightBarPos = 0;
				break;
			case 14:
				this.restartMusic((byte)2);
				// Both states start the lower band at 360 and the sprite at 570, well below the
				// screen, so update slides them up 30 pixels per frame.
				this.carY[1] = 360; 
				this.pitchY = 570;
				this.lastTime = System.currentTimeMillis();
				this.ticker.pause();
				break;
			case 16:
				this.hud.setText(new StringBuffer().append(this.playerLabels[0]).append("\n").append(this.racers[1].name).toString(), this.messageBox, ResourceUtil.DEFAULT_STYLE, false);
				this.resetBanner();
				this.showBanner(true);
				this.racers[0].setPosition(this.startX[0], this.racers[0].y);
				this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.labelStart);
				break;
			case 17:
				// Example: fps 30 gives (30 - 2) / 4 = 7, clamped to index 4 and step 20; fps 6
				// gives index 1 and step 10; fps 2 gives index 0 and step 5.
				this.racers[0].engine.track.setAnimationStep(this.speedUpLevels[Math.min(this.speedUpLevels.length - 1, Math.max(0, (this.fps - 2) / 4))]);
				this.racers[1].engine.track.setAnimationStep(this.speedUpLevels[Math.min(this.speedUpLevels.length - 1, Math.max(0, (this.fps - 2) / 4))]);
				((ResourceUtil) super.canvas).selectItem((byte)14);
				((ResourceUtil) super.canvas).moveCursor((super.canvas.getWidth() - ((ResourceUtil) super.canvas).getItemWidth()) / 2, (super.canvas.getHeight() - ((ResourceUtil) super.canvas).getItemHeight()) / 2);
				this.pauseTicks = 0;
				this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
				break;
			case 18:
				// Status 10000 is what update's state 18 runs the cars under until each reaches
				// its limit.
				this.racers[0].engine.setStatus(10000, 0);
				this.racers[1].engine.setStatus(10000, 0);
				this.road.scroller.attach(this.racers[0], false);
				break;
			case 19:
			// Both result states store the final round's clamped score and subtract the penalty
			// rise. State 19 gives racer 0 status 50000 and racer 1 status 8101; state 20 does the
			// reverse. A racer already at 8200 keeps that status.
			case 20:
				this.hud.setTicker(this.resultLabels[1]);
				this.lastTime = System.currentTimeMillis();
				for (int ri = 0; ri < 2; ri++) {
					this.roundScores[ri][this.roundIndex - 1] = this.racers[ri].roundPoints;
				}
				this.clampScores();
				this.roundScores[0][this.roundIndex - 1] -= (this.penaltyA - this.penaltyAPrev);
				this.roundScores[1][this.roundIndex - 1] -= (this.penaltyB - this.penaltyBPrev);
				if (this.roundScores[0][this.roundIndex - 1] < 0) {
					this.roundScores[0][this.roundIndex - 1] = 0;
				}
				if (this.roundScores[1][this.roundIndex - 1] < 0) {
					this.roundScores[1][this.roundIndex - 1] = 0;
				}
				if (newState == 19) {
					this.restartMusic((byte)9);
				} else {
					this.restartMusic((byte)10);
				}
				((ResourceUtil) super.canvas).moveCursor((super.canvas.getWidth() - ((ResourceUtil) super.canvas).getItemWidth()) / 2, this.scrollOffset + (this.hud.getBarHeight() - ((ResourceUtil) super.canvas).getItemHeight()) / 2);
				// The lower band starts at 720 so that update can slide it up into view.
				this.carY[1] = 720;
				this.hud.setItemCount(2);
				this.hud.setItemText(this.pageLabels[0], 0, 0);
				this.hud.setItemText(this.pageLabels[1], 1, 14);
				if (newState == 19) {
					if (this.racers[1].engine.status != 8200) {
						this.racers[1].engine.setStatus(8101, 0);
					}
					this.racers[0].engine.setStatus(50000, 0);
				} else {
					this.racers[1].engine.setStatus(50000, 0);
					if (this.racers[0].engine.status != 8200) {
						this.racers[0].engine.setStatus(8101, 0);
					}
				}
				this.setSoftKeys(null, ResourceUtil.OK_EVENT);
				break;
			case 22: // column effect
				// Each of the columns starts a full screen-width / columns wide; for example 128 /
				// 8 = 16, and update shrinks it by 4 per frame.
				this.columnWidth = super.canvas.getWidth() / this.columns;
				// From round 2 on, both cars are reset before the next round box opens.
				if (this.roundIndex != 0) {
					this.racers[0].engine.setStatus(30000, 0);
					this.racers[1].engine.setStatus(30000, 0);
					this.racers[0].reset();
					this.racers[1].reset();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Caps the current round's score: the higher score is held to at most 10 and the lower to at
	 * most 9, and on a tie both are held to 10. Example: 14 against 12 becomes 10 and 9, and 7
	 * against 12 becomes 7 and 10. roundIndex must be at least 1.
	 */
	private void clampScores() {
		if (this.roundScores[0][this.roundIndex - 1] > this.roundScores[1][this.roundIndex - 1]) {
			this.roundScores[0][this.roundIndex - 1] = this.roundScores[0][this.roundIndex - 1] > 10 ? 10 : this.roundScores[0][this.roundIndex - 1];
			this.roundScores[1][this.roundIndex - 1] = this.roundScores[1][this.roundIndex - 1] > 9 ? 9 : this.roundScores[1][this.roundIndex - 1];
		} else if (this.roundScores[0][this.roundIndex - 1] < this.roundScores[1][this.roundIndex - 1]) {
			this.roundScores[0][this.roundIndex - 1] = this.roundScores[0][this.roundIndex - 1] > 9 ? 9 : this.roundScores[0][this.roundIndex - 1];
			this.roundScores[1][this.roundIndex - 1] = this.roundScores[1][this.roundIndex - 1] > 10 ? 10 : this.roundScores[1][this.roundIndex - 1];
		} else {
			this.roundScores[0][this.roundIndex - 1] = this.roundScores[0][this.roundIndex - 1] > 10 ? 10 : this.roundScores[0][this.roundIndex - 1];
			this.roundScores[1][this.roundIndex - 1] = this.roundScores[1][this.roundIndex - 1] > 10 ? 10 : this.roundScores[1][this.roundIndex - 1];
		}
	}

	public final void createTimer(long durationMs) {
		this.ticker = ElapsedClock.create(durationMs);
	}
	
	public final void update() {
		// Math.max keeps the division defined when two updates share a millisecond; a 40 ms gap
		// gives 25.
		this.fps = (int)(1000L / (Math.max(1L, System.currentTimeMillis() - this.lastUpdateTime)));
		this.lastUpdateTime = System.currentTimeMillis();

		// An open pause panel freezes every state.
		if (this.pausePanelOpen == false) {
			switch(this.state) {
			case 2:
				// While the camera is past half the width, it is snapped back to that point; only
				// after that does the banner count frames, and its end leads to state 18.
				if (this.road.scroller.getPosition() > super.canvas.getWidth() / 2) {
					this.road.scroller.setPosition(new int[]{super.canvas.getWidth() / 2, this.racers[0].y});
				} else {
					this.frameCounter++;
					this.updateSprites();
					if (this.showBanner == false) {
						this.setState((byte)18);
					}
				}
				this.road.advance();
				break;
			case 3:
				// The intro car moves introStep pixels per frame, dropping to 1 pixel after a
				// third of the free width. On a 128-pixel screen with an 80-pixel car, it slows
				// past x 16 and stops at x 44, which then leads to state 22.
				if (this.introCar.x < (super.canvas.getWidth() - this.introCar.width) / 2 + 20) {
					if (this.introCar.x > (super.canvas.getWidth() - this.introCar.width) / 3) {
						this.introStep = 1;
					}
					this.introCar.setPosition(this.introCar.x + this.introStep, super.canvas.getHeight() - this.introCar.height);
					this.introTiles[0].setPosition(this.introCar.x + this.introX[0] + (this.introX[1] - this.introTiles[0].width) / 2, this.introCar.y + this.introY[0]);
					this.introTiles[1].setFrame(this.roundIndex);
					this.introTiles[1].setPosition(this.introCar.x + this.introX[0] + (this.introX[1] - this.introTiles[1].width * (this.rounds > 9 ? 2 : 1)) / 2, this.introCar.y + this.introY[1]);
				} else {
					this.setState((byte)22);
				} 	
				this.road.advance();
				break;
			case 4:
				this.road.advance();
				this.updateSprites();
				// The round box first widens by 30 per frame to the screen width, then grows in
				// height by 7 per frame up to scrollLimit, then holds for 21 frames before state
				// 17.
				if (this.scrollPos[0] < super.canvas.getWidth()) {
					this.scrollPos[0] += this.scrollSpeed * 2;
				} else if (this.scrollPos[1] < this.scrollLimit) {
					this.scrollPos[1] += Math.min(this.scrollLimit, this.scrollSpeed / 2);
				} else {
					this.pauseTicks++;
					if (this.pauseTicks > 20) {
						this.setState((byte)17);
					}
				}
				break;
			case 5:
				// Only phase 1 runs the race; the music cue returns after a random gap of
				// (randomInt(30) + 50) * 100 ms, so a draw of 10 waits 6000 ms, and it is skipped
				// while racer 0 shows one of the listed hit events.
				if (this.phase == 1) {
					this.updateFight();
					if (System.currentTimeMillis() - this.lastHitTime > (ResourceUtil.randomInt(30) + 50) * 100) {
						this.lastHitTime = System.currentTimeMillis();
						if (this.racers[0].hitEvent != 32 && this.racers[0].hitEvent != 42 && this.racers[0].hitEvent != 11 && this.racers[0].hitEvent != 21
								&& this.racers[0].hitEvent != 19 && this.racers[0].hitEvent != 29) {
							this.restartMusic((byte)7);
						}
					}
				}
				break;
			case 9:
			case 10:
				break;
			case 11:
				// The wait state turns into the next round box after delayMs.
				if (System.currentTimeMillis() - this.lastTime > this.delayMs) {
					this.setState((byte)4);
				}
				break;
			case 13:
			case 14:
				this.frameCounter++;
				this.updateCars();
				this.road.advance();
				if (this.state == 13) {
					// The wait is delayMs * (limit / scaleFactor) * 2 using integer division; a
					// limit of 4 with scale 2 waits 4000 ms.
					if (System.currentTimeMillis() - this.lastTime > this.delayMs * (ResourceUtil.limit / ScreenScale.scaleFactor) * 2L) {
						this.setState((byte)22);
					}
				} else if (System.currentTimeMillis() - this.lastTime > this.delayMs * (ResourceUtil.limit / ScreenScale.scaleFactor) * 2L) {
					int[] totals;
					int ti;

					for (int ci = 0; ci < 2; ci++) {
						this.roundScores[ci][this.roundIndex - 1] = this.racers[ci].roundPoints;
					}
					this.clampScores();
					this.roundScores[0][this.roundIndex - 1] -= (this.penaltyA - this.penaltyAPrev);
					this.roundScores[1][this.roundIndex - 1] -= (this.penaltyB - this.penaltyBPrev);
					if (this.roundScores[0][this.roundIndex - 1] < 0) {
						this.roundScores[0][this.roundIndex - 1] = 0;
					}
					if (this.roundScores[1][this.roundIndex - 1] < 0) {
						this.roundScores[1][this.roundIndex - 1] = 0;
					}

					// Totals sum all five round columns for each racer; unplayed rounds are still
					// 0.
					totals = new int[this.roundScores.length];
					for (int ri = 0; ri < this.roundScores.length; ri++) {
						for (int rj = 0; rj < this.roundScores[ri].length; rj++) {
							totals[ri] += this.roundScores[ri][rj];
						}
					}

					// ti is the index of the loser. Engine status 8200 is checked first, for racer
					// 0 and then racer 1. After that the lower points total loses. A tie gives ti 1
					// only when racer 0 is strictly faster.
					if (this.racers[0].engine.status == 8200) {
						ti = 0;
					} else if (this.racers[1].engine.status == 8200) {
						ti = 1;
					} else if (totals[0] > totals[1]) {
						ti = 1;
					} else if (totals[0] < totals[1]) {
						ti = 0;
					} else if (this.racers[0].stamina > this.racers[1].stamina) {
						ti = 1;
					} else {
						ti = 0;
					}
					
					// ti 0 sets playerLost and leads to state 20. ti 1 leads to state 19. Demo mode
					// goes to 23 either way.
					if (ti == 0) {
						this.playerLost = true;
						if (this.isDemo == true) {
							this.setState((byte)23);
						} else {
							this.setState((byte)20);
						}
					} else {
						this.playerLost = false;
						if (this.isDemo == true) {
							this.setState((byte)23);
						} else {
							this.setState((byte)19);
						}
					}
				}
				// Both the lower band and the sprite rise 30 pixels per frame and stop at floors
				// tied to the sprite's height, the band 18 pixels higher.
				this.carY[1] = this.carY[1] - 30 >= super.canvas.getHeight() - this.sprites[0].height - 18 ? this.carY[1] - 30 : super.canvas.getHeight() - this.sprites[0].height - 18;
				this.pitchY = this.pitchY - 30 >= super.canvas.getHeight() - this.sprites[0].height ? this.pitchY - 30 : super.canvas.getHeight() - this.sprites[0].height;
				break;
			case 16:
				this.frameCounter++;
				this.updateSprites();
				this.road.advance();
				if (this.showBanner == false) {
					this.setState((byte)2);
				}
				break;
			case 17:
				this.road.advance();
				this.updateSprites();
				this.pauseTicks++;
				if (this.pauseTicks > 20) {
					if (this.scrollPos[1] > 2) {
						this.scrollPos[1] -= Math.max(2, this.scrollSpeed / 2);
					} else if (this.scrollPos[0] > 0) {
						this.scrollPos[0] -= this.scrollSpeed * 2;
					} else {
						this.setState((byte)5);
					}
				}
				break;
			case 18:
				this.racers[0].advance();
				this.racers[1].advance();
				this.road.advance();
				this.updateSprites();
				// Racer 0 moves up to its limit and racer 1 moves down to its limit. Each is held
				// at status 30000 once it arrives. The round starts when both have arrived and the
				// camera has settled.
				if (this.racers[0].position >= this.racers[0].getLimit() && this.racers[1].position <= this.racers[1].getLimit() && this.road.scroller.isFinished()) {
					this.setState((byte)4);
				}
				if (this.racers[0].position >= this.racers[0].getLimit()) {
					this.racers[0].engine.setStatus(30000, 0);
				}
				if (this.racers[1].position <= this.racers[1].getLimit()) {
					this.racers[1].engine.setStatus(30000, 0);
				}
				break;
			case 19:
			case 20:
				this.updateSprites();
				this.updateCars();
				// Once the scroll lands, the ticker is paused, on every frame after that.
				if (this.scrollOffset + this.scrollVelocity < 0) {
					this.scrollOffset += this.scrollVelocity;
				} else {
					this.scrollOffset = 0;
					this.ticker.pause();
				}
				this.frameCounter++; 
				if (this.frameCounter % 5 == 0) {
					// Alternates tileOffset between 0 and 1 every 5 frames, shifting the highlight
					// tiles one pixel.
					this.tileOffset = ++this.tileOffset % 2;
				}
				this.hud.tickTicker();
				this.hud.tickItems();
				this.carY[1] = this.carY[1] - 30 >= super.canvas.getHeight() - this.sprites[0].height - 40 ? this.carY[1] - 30 : super.canvas.getHeight() - this.sprites[0].height - 40;
				// While racer 0 is within a sixth of the width of racer 1, and racer 1 stays in
				// the ring, is not at status 8200, and has room on screen, racer 1 is pushed right
				// by a twentieth of the width.
				if (this.racers[0].position + this.racers[0].getSize()[0] + super.canvas.getWidth() / 6 > this.racers[1].position && wouldLeaveRing(false, true) != true && this.racers[1].engine.status != 8200 && this.racers[1].getX() + this.racers[1].getSize()[0] + super.canvas.getWidth() / 6 < super.canvas.getWidth()) {
					this.racers[1].setPosition(this.racers[1].position + super.canvas.getWidth() / 20, this.racers[1].y);
					this.racers[1].moveTo(this.racers[1].getX() + super.canvas.getWidth() / 20, this.racers[1].getY());
				}
				if (this.state == 19) {
					// keyCounter lets status 50000 be forced back on racer 0 at most three times.
					if (this.racers[0].engine.status != 50000 && this.keyCounter >= 0 && this.keyCounter < 3) {
						this.racers[0].engine.setStatus(50000, 0);
						this.keyCounter++;
						break;
					}
				}
				break;					
			case 21:
				// A free counter that wraps to 0 after 1000.
				this.frameCounter = this.frameCounter < 1000 ? this.frameCounter + 1 : 0;
				break;
			case 22: // column effect
				// The shrink is applied to the field before clamping, so it lands on exactly 0 and
				// the check below can see it.
				this.columnWidth = Math.max(0, this.columnWidth -= 4);
				// The effect ends only when the columns are gone and the camera has finished;
				// round 0 goes to the opening banner in state 16, and later rounds go to the round
				// box.
				if (this.columnWidth == 0 && this.road.scroller.isFinished()) {
					if (this.roundIndex > 0) {
						this.setState((byte)4);
					} else {
						this.setState((byte)16);
					}
				}
				this.road.advance();
				break;
			case 23:
				// Demo ending: the header slides in, racer 0 walks left 10 pixels per frame until
				// x is 10 or less and is then marked finished, and racer 1 is sent to twice the
				// screen width.
				if (this.scrollOffset + this.scrollVelocity < 0) {
					this.scrollOffset += this.scrollVelocity;
				} else {
					this.scrollOffset = 0;
					this.ticker.pause();
				}
				this.frameCounter = this.frameCounter < 1000 ? this.frameCounter + 1 : 0;
				((ResourceUtil) super.canvas).moveCursor((super.canvas.getWidth() - ((ResourceUtil) super.canvas).getItemWidth()) / 2, this.scrollOffset + (this.hud.getBarHeight() - ((ResourceUtil) super.canvas).getItemHeight()) / 2);
				if (this.racers[0].getX() > 10) {
					this.racers[0].moveTo(this.racers[0].getX() - 10, this.racers[0].getY());
				} else {
					this.racers[0].engine.setStatus(30000, 4);
					this.racers[0].engine.finished = true;
				}
				if (this.racers[1].getX() < super.canvas.getWidth()) {
					this.racers[1].moveTo(super.canvas.getWidth() * 2, this.racers[1].getY());
				}
				this.racers[0].engine.setColor(Car.laneColors[this.racers[0].getIndex()]);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Recolors each car with the lane color for its current index.
	 */
	public final void updateSprites() {	
		this.racers[0].engine.setColor(Car.laneColors[this.racers[0].getIndex()]);
		this.racers[1].engine.setColor(Car.laneColors[this.racers[1].getIndex()]);
	}
	
	public final void recoverStamina() {
		// Stamina rises by a tenth of maxStamina, capped at maxStamina. Stamina 45 of 50 becomes 50.
		this.racers[0].stamina = this.racers[0].stamina + this.racers[0].maxStamina / 10 > this.racers[0].maxStamina ? this.racers[0].maxStamina : this.racers[0].stamina + this.racers[0].maxStamina / 10;
		this.racers[0].recover(this.racers[0].recovery);
		this.racers[1].stamina = this.racers[1].stamina + this.racers[1].maxStamina / 10 > this.racers[1].maxStamina ? this.racers[1].maxStamina : this.racers[1].stamina + this.racers[1].maxStamina / 10;
		this.racers[1].recover(this.racers[1].recovery);
	}
	
	/**
	 * Called each frame in state 5 and phase 1. It checks the end of the round, then the fade,
	 * then the status 8200 end, before ticking the cars and moving the road, bars and colors.
	 */
	public final void updateFight() {
		long nowMs;
		// frameDelta is the time between race ticks. onKeysReleased passes it as the release
		// duration.
		RaceScreen.frameDelta = (int)(((nowMs = this.currentTime()) - RaceScreen.lastFrameTime));
		RaceScreen.lastFrameTime = nowMs;
		// The round ends only when the timer reads 0 and canEndRound agrees. The last round,
		// roundIndex == rounds, goes to 14 and earlier ones go to 13.
		if (this.ticker.getRemaining() == 0L && canEndRound()) {
			if (this.roundIndex == this.rounds) {
				this.setState((byte)14);
			} else {
				this.setState((byte)13);
			}
			// On the end of the round, the popup and any fade are cleared, and every car not at
			// status 8200 is stopped and set to status 30000.
			this.hud.hide();
			this.stopFade();
			for (int i = 0; i < this.racers.length; i++) {
				if (this.racers[i].engine.status != 8200) {
					this.racers[i].engine.setStatus(30000, 0);
					this.racers[i].stop();
				}
			}
			return;
		}
		// checkSlowMotion is skipped while a fade runs, so a fade cannot restart itself before it
		// ends.
		if (this.fadeActive != true) {
			checkSlowMotion();
		} else {
			// With a 30-step fade, the counter runs 29 down to 0 and the race advances only at 27,
			// 24 and so on down to 0, which is 10 of the 30 frames; at 0 the fade ends.
			this.fadeCounter--;
			if (this.fadeCounter % this.fadeStep != 0) {
				return;
			}
			if (this.fadeCounter <= 0) {
				this.fadeActive = false;
			}
		}
		// A status 8200 end is checked both before the cars tick and again after updateCars, so a
		// racer that comes to that status this frame stops the road and bars from moving.
		if (this.checkKnockdown() == true) {
			this.updateCars();
			return;
		}
		this.frameCounter++;
		this.road.scroller.attach(this.racers[0], false);
		// Only when not against the computer does racer 1 run its aiTick.
		if (this.vsComputer != true) {
			this.racers[0].tick();
			this.racers[1].aiTick();
		} else {
			this.racers[0].tick();
		}
		this.updateCars();
		if (checkKnockdown() == true) {
			return;
		}
		this.road.advance();
		this.updateBars();
		this.updateSprites();
		// In these four statuses of racer 0, each frame moves lastCollisionTime back 2000 ms, so
		// the next hit falls outside updateCars' 2000 ms window and the streak starts over.
		if ((this.racers[0].engine.status == 20000) || (this.racers[0].engine.status == 21000) || (this.racers[0].engine.status == 10000) || (this.racers[0].engine.status == 11000)) {
			this.lastCollisionTime -= 2000L;
		}
	}
	
	/**
	 * Checks racers in order. Status 41000, or a ready engine whose spinCount has reached
	 * spinLimit, allows the end at once. A stopped engine blocks it. Otherwise the next racer is
	 * checked, and if none decide, the end is allowed.
	 */
	private boolean canEndRound() {
		for (int i = 0; i < this.racers.length; i++) {
			CarEngine engine;
			if ((engine = this.racers[i].engine).status == 41000) {
				return true;
			}
			if (engine.isReady() && engine.spinCount == engine.spinLimit) {
				return true;
			}
			if (engine.hasStopped()) {
				return false;
			}
		}
		return true;
	}
	 
	private void updateBars() {
		if (!this.racers[0].isFinished() && !this.racers[1].isFinished()) {
			this.shakeTicks = 0;
			this.shakeOffset = 0;
		} else {
			// While either car is finished, shakeOffset steps by shakeStep every shakePeriod / 2 =
			// 3 ticks, wrapping at the screen width.
			this.shakeTicks++;
			if (this.shakeTicks % (this.shakePeriod / 2) == 0) {
				this.shakeOffset = (this.shakeOffset + this.shakeStep) % super.canvas.getWidth();
			}
		}

		// Each bar eases toward 58 while its racer has status 41000 and back toward 0 otherwise,
		// moving at least 1 pixel. From 0 the left bar moves 58 * 9 / 58 = 9, then 49 * 9 / 58 =
		// 7.
		if (this.racers[0].engine.status == 41000 && this.leftBarPos < this.gaugeSize[0]) {
			this.leftBarPos += Math.max((this.gaugeSize[0] - this.leftBarPos) * this.accelDivisor / this.gaugeSize[0], 1);
		} else if (this.racers[0].engine.status != 41000 && this.leftBarPos > 0) {
			this.leftBarPos -= Math.max(this.leftBarPos * this.accelDivisor / this.gaugeSize[0], 1);
		}

		if (this.racers[1].engine.status == 41000 && this.rightBarPos < this.gaugeSize[0]) {
			this.rightBarPos += Math.max(1, (this.gaugeSize[0] - this.rightBarPos) * this.accelDivisor / this.gaugeSize[0]);
		} else if (this.racers[1].engine.status != 41000 && this.rightBarPos > 0) {
			this.rightBarPos -= Math.max(1, this.rightBarPos * this.accelDivisor / this.gaugeSize[0]);
		}
	}

	private void updateCars() {
		this.hud.advanceFrame();
		for (int i = 0; i < this.racers.length; i++) {
			// Hit events 29 and 21 throw a burst of 4 particles, colored by whether the car is
			// flipped.
			if (this.racers[i].hitEvent == 29 || this.racers[i].hitEvent == 21) {
				if (this.racers[i].flipped == true) {
					this.road.scroller.addBurst(4, super.canvas.getWidth() / 40, Palette.flippedColor);
				} else {
					this.road.scroller.addBurst(4, super.canvas.getWidth() / 40, Palette.normalColor);
				}
			}
		}
		if (this.racers[0].hitEvent == 32 || this.racers[0].hitEvent == 42) {
			this.restartMusic((byte)0);
			// Hits 32 or 42 within 2000 ms of the last one build the streak, and the popup shows
			// hitStreak + 1, so a second quick hit shows 2; a slower hit resets it to 0.
			if (System.currentTimeMillis() - lastCollisionTime < 2000L) {
				this.hitStreak = (byte)(this.hitStreak + 1);
				if (this.hitStreak >= 1) {
					this.hud.showWithPrefix((byte)3, (byte)(this.hitStreak + 1), this.racers[0].getX() + this.racers[0].getSize()[0] / 2, this.racers[0].getY());
				}  
			} else {
				this.hitStreak = 0;
			}
			this.lastCollisionTime = System.currentTimeMillis(); 
		} else if (this.racers[0].hitEvent == 11 || this.racers[0].hitEvent == 21 || this.racers[0].hitEvent == 19 || this.racers[0].hitEvent == 29) {
			this.restartMusic((byte)(ResourceUtil.randomInt(2) == 0 ? 4 : 5));
		}
		this.racers[0].animate();
		this.racers[1].animate();
	}
	
	/**
	 * Returns true for the first racer found at status 8200, entering state 14 once its spin count
	 * reaches the limit. It also returns true after putting an exhausted racer into status 8200,
	 * so updateFight stops that frame.
	 */
	public final boolean checkKnockdown() {
		for (int i = 0; i < this.racers.length; i++) {
			if (this.racers[i].engine.status == 8200) {
				if (this.racers[i].engine.spinCount == this.racers[i].engine.spinLimit) {
					if (this.playerReady[i] == true) {
						this.setState((byte)14);
					} else {
						this.setState((byte)14);
						this.racers[i].stop();
					}
				} else {
					this.updateSprites();
				}
				return true;
			} else if (this.racers[i].isExhausted()) {
				this.racers[i].engine.setStatus(8200, 0);
				return true;
			}
		}
		return false;
	}
	 
	/**
	 * Starts a 30-step fade when an attacking, living racer in range hits its opponent in the same
	 * lane and the opponent's guard level for its color is higher than the hit level. Spin phase 0
	 * gives (-1 % 2) + 1 = 0, which blocks the fade; phase 3 gives 1.
	 */
	public final void checkSlowMotion() {
		for (int i = 0; i < this.racers.length; i++) {
			Car racer = this.racers[i];
			Car opponent = this.racers[(i + 1) % this.racers.length];
			if (racer.isAttacking() && racer.engine.dead == false && opponent.isVulnerable() && racer.isInRange()) {
				int trackA = racer.engine.getLane();
				int trackB = opponent.engine.getLane();
				int trackBSpin = (opponent.engine.getPhase() - 1) % 2 + 1;
				short laneColorA = Car.laneColors[racer.getIndex()];
				short laneColorB = Car.laneColors[opponent.getIndex()];
				byte laneA = racer.engine.getHitLevel(laneColorA);
				if (trackBSpin != 0 && trackB == trackA && laneA >= 0 && opponent.engine.getGuardLevel(laneColorB) > laneA) {
					this.startFade((byte)30);
				}
			} 
		}	
	}

	public final void stopFade() {
		this.fadeCounter = 0;
		this.fadeActive = false;
		this.fadeTotal = 0;
	}
	
	/**
	 * fadeTotal keeps the starting count so drawFadeBars can tell rising, holding and falling
	 * quarters apart.
	 */
	public final void startFade(byte steps) {
		this.fadeCounter = steps;
		this.fadeActive = true;
		this.fadeTotal = steps;
	}
	
	/**
	 * From the bottom, on a 160-pixel screen with 16-pixel soft keys, the banner moves from y 144
	 * to y 160 - (16 + 32) = 112; the other branch uses the header height instead.
	 */
	public final void showBanner(boolean fromBottom) {
		this.frameCounter = 0;
		this.showBanner = true;
		if (fromBottom) {
			this.bannerTargetY = super.canvas.getHeight() - (((ResourceUtil) super.canvas).softKeyHeight + this.bannerHeight * 2);
			this.bannerHiddenY = super.canvas.getHeight() - ((ResourceUtil) super.canvas).softKeyHeight;
		} else {
			this.bannerTargetY = PanelRenderer.headerHeight + 5;
			this.bannerHiddenY = PanelRenderer.headerHeight - this.bannerHeight * 2;
		}
	}

	/**
	 * Blacks out the whole screen once either car is finished, hiding the scene drawn before it.
	 */
	private void drawFlash(Graphics graphics) {
		if (!this.racers[0].isFinished() && !this.racers[1].isFinished()) {
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
		}	
	}
	 
	/**
	 * Layers are drawn from back to front: scene, charge bars, gauge, fade bars, meters, timer,
	 * name labels, banner, the state's overlay, the pause panel, and finally the soft keys so they
	 * stay on top.
	 */
	public final void paint(Graphics graphics) {
		this.drawBackground(graphics);
		// Road sprites are hidden once a car finishes and in states 19 and 23, where the result
		// view covers them.
		if (!this.racers[0].isFinished() && !this.racers[1].isFinished() && this.state != 19 && this.state != 23) {
			this.road.drawSprites(graphics);
		}

		this.drawBars(graphics);
		if (this.showHelp || !this.showIntro) {
			this.drawGauge(graphics);
		}
		if (this.fadeActive) {
			this.drawFadeBars(graphics);
		}
		this.drawMeters(graphics);
		if (ticker != null) {
			this.hud.drawTimer(graphics, this.rounds, this.roundIndex, this.frameCounter, this.ticker);
		}
		this.font.drawString(graphics, this.pageLabels[0], 2, this.hud.bottomBarHeight - this.font.getHeight());
		this.font.drawString(graphics, this.pageLabels[1], this.hud.topBarHeight * 2 - this.font.stringWidth(this.pageLabels[1]) - 2, this.hud.bottomBarHeight - this.font.getHeight());
		if (this.showBanner && this.frameCounter > 0) {
			this.drawLetterbox(graphics);
		}
		switch(this.state) {
			case 3:
				// The intro scene is painted only while the car is still moving, matching the
				// check in update.
				if (this.introCar.x < (super.canvas.getWidth() - this.introCar.width) / 2 + 20) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, super.canvas.getWidth(), super.canvas.getHeight());
					this.background.setFrame(0);
					for (int i = 0; i < super.canvas.getWidth() / this.background.width + 1; i++) {
						this.background.setPosition(i * this.background.width, 0);
						this.background.paint(graphics);
					}
					this.introCar.paint(graphics);
					for (int i = 0; i < this.introTiles.length; i++) {
						this.introTiles[i].paint(graphics);
					}
				}
				break;
			case 4:
			case 17:
				this.hud.drawOverlay(graphics);
				graphics.setColor(0);
				// State 17 anchors the box at the left edge and state 4 at the right edge, so it
				// appears from the right and leaves to the left.
				if (this.state == 17) {
					graphics.fillRect(0, (super.canvas.getHeight() - this.scrollPos[1]) / 2, this.scrollPos[0], this.scrollPos[1]);
				} else {
					graphics.fillRect(super.canvas.getWidth() - this.scrollPos[0], (super.canvas.getHeight() - this.scrollPos[1]) / 2, this.scrollPos[0], this.scrollPos[1]);
				}
				if (this.scrollPos[1] >= this.scrollLimit) {
					((ResourceUtil) super.canvas).paintItems(graphics);
				}
				break;
			case 5:
				this.hud.drawPopup(graphics);
				break;
			case 13:
			case 14:
				if (System.currentTimeMillis() - this.lastTime < this.delayMs) {
					this.hud.drawOverlay(graphics);
				} else {
					this.hud.drawOverlay(graphics);
					this.drawStartLine(graphics, 1);
					this.drawBanner(graphics);
				}
				break;
			case 19:
			case 20:
			case 25:
				this.hud.drawTopHeader(graphics, this.scrollOffset);
				// State 20 shows item 20. States 19 and 25 show item 21 when racer 1 is at status
				// 8200, and item 40 otherwise.
				if (this.state != 19 && this.state != 25) {
					((ResourceUtil) super.canvas).selectItem((byte)20);
				} else {
					if (this.racers[1].engine.status == 8200) {
						((ResourceUtil) super.canvas).selectItem((byte)21);
					} else {
						((ResourceUtil) super.canvas).selectItem((byte)40);
					}
				}
				((ResourceUtil) super.canvas).moveCursor((super.canvas.getWidth() - ((ResourceUtil) super.canvas).getItemWidth()) / 2, this.scrollOffset + (this.hud.getBarHeight() - ((ResourceUtil) super.canvas).getItemHeight()) / 2);
				((ResourceUtil) super.canvas).paintItems(graphics);
				this.drawScoreboard(graphics);
				break;
			case 22:
				for (int i = 0; i < this.columns; i++) {
					graphics.setColor(0);
					int slotWidth = super.canvas.getWidth() / this.columns;
					graphics.fillRect(i * slotWidth + (slotWidth - this.columnWidth) / 2, 0, this.columnWidth, super.canvas.getHeight());
				}
				break;
			default:
				break;
		}
		if (this.pausePanelOpen == true) {
			this.hud.paintPanelFrame(graphics, this.pausePanelRect);
			// Shows at most visibleRows lines starting at listOffset.
			for (int i = 0; i < Math.min(this.visibleRows, this.messages.length); i++) {
				this.font.drawString(graphics, this.messages[this.listOffset + i], this.labelRect[0], this.labelRect[1] + i * this.font.getHeight());
			}
		}
		((ResourceUtil) super.canvas).drawSoftKeys(graphics, super.leftSoftKey, super.rightSoftKey);
	}
	
	public final void drawBanner(Graphics graphics) {
		// The sprite shifts by one pixel on alternate frames, giving a small jitter.
		this.sprites[0].setPosition(super.canvas.getWidth() / 2 + 1 - this.frameCounter % 2 * 1 - this.sprites[0].width / 2, this.pitchY - ((ResourceUtil) super.canvas).softKeyHeight);
		this.sprites[0].paint(graphics);
	}

	/**
	 * Frames 0 to 10 slide the bar from hidden to target, 10 to 50 hold it, and 50 to 60 slide it
	 * back; after 60 the banner is reset. With hidden 144 and target 112, frame 5 gives 144 - 32 *
	 * 5 / 10 = 128. Text is painted only from frame 10 to 50.
	 */
	public final void drawLetterbox(Graphics graphics) {
		int barY;
		if (this.frameCounter <= 10) {
			barY = this.bannerHiddenY + (this.bannerTargetY - this.bannerHiddenY) * this.frameCounter / 10;
		} else if (this.frameCounter < 50) {
			barY = this.bannerTargetY;
		} else if (this.frameCounter <= 60) {
			barY = this.bannerHiddenY + (this.bannerTargetY - this.bannerHiddenY) * (60 - this.frameCounter) / 10;
		} else {
			barY = 0;
			this.resetBanner();
		}
		if (this.showBanner) {
			this.hud.paintPanelFrame(graphics, new int[]{PanelRenderer.outerGlowColors.length, barY + PanelRenderer.outerGlowColors.length, super.canvas.getWidth() - PanelRenderer.outerGlowColors.length * 2, this.bannerHeight * 2 - PanelRenderer.outerGlowColors.length * 2});
			if (this.frameCounter < 10 || this.frameCounter > 50) {
			} else {
				this.hud.paintContent(graphics, true);
			}
		}
	}
	
	private void drawFadeBars(Graphics graphics) {
		int barOffset = 0;
		int frameStep;
		// With 30 steps, the bars grow while the counter is above 22 (9 times the steps done, so
		// 28 gives 18), shrink while it is below 7 (9 times the counter), and in between use 9 * 7
		// = 63, capped at 45.
		if (this.fadeCounter > 3 * this.fadeTotal / 4) {
			frameStep = Math.min(this.fadeMaxHeight, this.fadeMaxHeight / 5 * (this.fadeTotal - this.fadeCounter));
		} else if (this.fadeCounter < this.fadeTotal / 4) {
			frameStep = Math.min(this.fadeMaxHeight, this.fadeMaxHeight / 5 * this.fadeCounter);
		} else {
			frameStep = Math.min(this.fadeMaxHeight, this.fadeMaxHeight / 5 * (this.fadeTotal / 4));
		}
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, super.canvas.getWidth(), frameStep);
		graphics.fillRect(0, super.canvas.getHeight() - frameStep, super.canvas.getWidth(), frameStep);
	}

	private void drawBars(Graphics graphics) {
		// The left bar sits at x -58 + leftBarPos, so it is fully off screen at 0. Its fill is
		// charge * 33 / 150 wide and blinks from 26 pixels (80 percent) up.
		if (this.racers[0].engine.status == 41000 || this.leftBarMargin > 0) {
			int[] barBounds = new int[]{-this.gaugeSize[0] + this.leftBarPos, this.bannerY};
			graphics.setColor(262405);
			graphics.fillRoundRect(barBounds[0] - 10, barBounds[1] - 1, this.gaugeSize[0] + 5, this.gaugeSize[1] - 1 + 2, 3, 3); 
			graphics.setColor(14719041);
			graphics.fillRoundRect(barBounds[0] - 10, barBounds[1] + 1, this.gaugeSize[0] + 5, this.gaugeSize[1] - 1 - 2, 3, 3); 
			graphics.setColor(7752475);
			graphics.fillRect(barBounds[0] - 10, barBounds[1] + (this.gaugeSize[1] - 1) / 2, this.gaugeSize[0] + 3, (this.gaugeSize[1] - 2) / 2);
			this.hud.drawBorder(graphics, new int[]{barBounds[0] + this.leftBarMargin, barBounds[1] + 4, this.barWidth, this.gaugeSize[1] - 9});
			int st;
			if ((st = this.racers[0].charge * this.barWidth / 150) >= this.barWidth * 8 / 10) {
				this.blinkState[0] = !this.blinkState[0];
			}
			if (this.blinkState[0]) {
				graphics.setColor(16771910);
			} else {
				graphics.setColor(16725760);
			}
			graphics.fillRect(barBounds[0] + this.leftBarMargin, barBounds[1] + 4, st, this.gaugeSize[1] - 9);
		}
		// The right bar mirrors the left from the screen's right edge, and its fill grows leftward
		// from the inner end of the border.
		if (this.racers[1].engine.status == 41000 || this.leftBarMargin < super.canvas.getWidth()) {
			int[] barBounds = new int[]{super.canvas.getWidth() - this.rightBarPos, this.bannerY};
			graphics.setColor(262405);
			graphics.fillRoundRect(barBounds[0] + 5, this.bannerY - 1, this.gaugeSize[0] + 5, this.gaugeSize[1] - 1 + 2, 3, 3); 
			graphics.setColor(14719041);
			graphics.fillRoundRect(barBounds[0] + 5, barBounds[1] + 1, this.gaugeSize[0] + 5, this.gaugeSize[1] - 1 - 2, 3, 3); 
			graphics.setColor(7752475);
			graphics.fillRect(barBounds[0] + 5, barBounds[1] + (this.gaugeSize[1] - 1) / 2, this.gaugeSize[0] + 2, (this.gaugeSize[1] - 2) / 2);
			this.hud.drawBorder(graphics, new int[]{barBounds[0] + this.gaugeSize[0] - this.leftBarMargin - this.barWidth, barBounds[1] + 4, this.barWidth, this.gaugeSize[1] - 9});
			int st;
			if ((st = this.racers[1].charge * this.barWidth / 150) >= this.barWidth * 8 / 10) {
				this.blinkState[1] = !this.blinkState[1];
			}
			if (this.blinkState[1]) {
				graphics.setColor(16771910);
			} else {
				graphics.setColor(16725760);
			}
			graphics.fillRect(barBounds[0] + this.gaugeSize[0] - this.leftBarMargin - st, barBounds[1] + 4, st, this.gaugeSize[1] - 9);
		}
	}

	private void drawGauge(Graphics graphics) {
		int leftProgress = this.racers[0].progress;
		int rightProgress = this.racers[1].progress;
		// Splits gaugeWidth by progress: 30 against 10 gives 60 and 20. Math.max keeps 0 against 0
		// defined, giving 0 and 80.
		this.greenWidth = this.gaugeWidth * leftProgress / Math.max(1, leftProgress + rightProgress);
		this.redWidth = this.gaugeWidth - this.greenWidth;
		this.gaugeY = super.canvas.getHeight() / 4;
		this.hud.paintPanelFrame(graphics, new int[]{(super.canvas.getWidth() - this.gaugeWidth) / 2, this.gaugeY + this.gaugeHeight / 2 / 2 - this.gaugeSpacing * this.gaugeCount / 2, this.gaugeWidth, this.gaugeHeight / 2});
		int barY = this.gaugeY + this.gaugeHeight / 2 / 2 - this.gaugeSpacing * this.gaugeCount / 2 - 3;
		int gaugeX = (super.canvas.getWidth() - this.gaugeWidth) / 2;
		graphics.setColor(16725760);
		graphics.fillRect(gaugeX, barY + PanelRenderer.outerGlowColors.length, this.greenWidth, PanelRenderer.defaultBarHeight);
		gaugeX += this.greenWidth;
		graphics.setColor(8912743);
		graphics.fillRect(gaugeX, barY + PanelRenderer.outerGlowColors.length, this.redWidth, PanelRenderer.defaultBarHeight);
		if (this.gauge != null) {
			// The icon's middle third is drawn just left of the split and its bottom third just
			// right of it.
			int iconY = this.gaugeY - (this.gauge.height / 3 - this.gaugeHeight / 2) / 2;
			this.gauge.setPosition((super.canvas.getWidth() - this.gaugeWidth) / 2 + this.greenWidth - this.gauge.width, iconY);
			this.gauge.paintRegion(graphics, 0, this.gauge.height / 3, this.gauge.width, this.gauge.height / 3);
			this.gauge.setPosition((super.canvas.getWidth() - this.gaugeWidth) / 2 + this.greenWidth, iconY);
			this.gauge.paintRegion(graphics, 0, this.gauge.height * 2 / 3, this.gauge.width, this.gauge.height / 3);
		}
		this.drawStartLine(graphics, 1);
		this.drawSmallBadge(graphics, (byte)31);
	}

	private void drawBackground(Graphics graphics) {
		this.hud.drawPopup(graphics);
		this.road.drawScene(graphics);
		this.drawFlash(graphics);
		// The overlay shows only within delayMs of lastTime, which state entries such as 11, 13
		// and 14 restamp.
		if (System.currentTimeMillis() - this.lastTime < this.delayMs) {
			this.hud.drawOverlay(graphics);
		} 
		this.road.drawMarkers(graphics, this.sprites[1]);
		this.road.drawOverlay(graphics);
	}

	/**
	 * Draws the header, then each racer's stamina and guard bars, mirrored by the flipped flag.
	 */
	private void drawMeters(Graphics graphics) {
		this.hud.drawHeader(graphics);
		for (int i = 0; i < this.racers.length; i++) {
			this.hud.drawSegmentedBar(graphics, this.racers[i].stamina, this.racers[i].maxStamina, this.racers[i].flipped);
			this.hud.drawThresholdBar(graphics, this.racers[i].guard, this.racers[i].getGuardMark(), this.racers[i].maxGuard, this.racers[i].flipped);
		}
	}

	private void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.setColor(11434790);
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	/**
	 * Draws the result table: a header row, then two racer rows below it at offsets 21 and 39, for
	 * accum 57 in total. The row of index ri - 1 equal to ri2 is highlighted (racer 0 in state 19,
	 * racer 1 otherwise). With 3 rounds, the label cell is 44 wide and the round cells start at x
	 * 44, 60 and 76, with a 34-pixel totals cell on the right.
	 */
	private void drawScoreboard(Graphics graphics) {
		this.drawStartLine(graphics, 1);
		int y = this.carY[1] + this.font.getHeight() / 2;
		int numColumns = 0;
		// rounds indexes barLengths, columnWidths and lastColumnWidths, so it must stay within
		// 0..5. Only indices 1, 3 and 5 hold nonzero widths.
		int modeOffset = this.rounds;
		// a knockout ends the match in a single column
		if (this.racers[0].engine.status == 8200 || this.racers[1].engine.status == 8200) {
			modeOffset = 1;
			numColumns = 1;
		}
		graphics.setColor(0);
		graphics.fillRect(0, y - 5, super.canvas.getWidth(), super.canvas.getHeight() - (y - 5));
		this.drawLine(graphics, this.barLengths[modeOffset], y, super.canvas.getWidth(), y);
		int ri2 = this.state == 19 ? 0 : 1;
		int accum = 0;
		// Each pass adds its row height to accum and draws a separator above the row; the
		// racer-row label cells are 17 pixels high.
		for (int ri = 1; ri < 4; ri++) {
			if (ri == 1) {
				accum += 21;
			} else {
				accum += 18;
			}
			int dy = 0;
			if (ri == 1 || ri == 2) {
				if ((ri - 1) == ri2) {
					graphics.setColor(2128);
					graphics.fillRect(0, y + 1 + accum + this.stripeWidth / 2, super.canvas.getWidth(), 17 + 2 - this.stripeWidth);
					if (this.tileSprite != null) {
						this.tileSprite.setFrame(2);
						for (int x = 0; x <= super.canvas.getWidth() / this.tileSprite.width + 1; x++) {
							this.tileSprite.setPosition((this.tileSprite.width - this.tileInset * 2) * x - tileOffset, y + accum);
							this.tileSprite.paintRegion(graphics, tileInset, 0, this.tileSprite.width - this.tileInset * 2, this.tileSprite.height);
							this.tileSprite.setPosition((this.tileSprite.width - this.tileInset * 2) * x - tileOffset, y + accum + 1 + 17 + 1 - this.tileSprite.height);
							this.tileSprite.paintRegion(graphics, tileInset, 0, this.tileSprite.width - this.tileInset * 2, this.tileSprite.height);
						}
					} else {
						graphics.setColor(6615039);
						graphics.fillRect(0, y + accum + this.stripeWidth, super.canvas.getWidth(), this.stripeWidth); 
						graphics.fillRect(0, y + accum + 1 + 17 + 1 - this.stripeWidth * 2, super.canvas.getWidth(), this.stripeWidth); 
					}
				}
				dy = y + 1 + accum;
				if (ri == 1) {
					if (this.barLengths[modeOffset] < 70) {
						this.hud.paintLabel(graphics, 0, 5, dy, this.barLengths[modeOffset] - 5, 17, false);
					} else {
						this.hud.paintLabel(graphics, 0, 0, dy, this.barLengths[modeOffset], 17, true);
					}
				} else {
					if (this.barLengths[modeOffset] < 70) {
						this.hud.paintLabel(graphics, 1, 5, dy, this.barLengths[modeOffset] - 5, 17, false);
					} else {
						this.hud.paintLabel(graphics, 1, 0, dy, this.barLengths[modeOffset], 17, true);
					}
				}
			}
			this.drawLine(graphics, 0, dy - 1, super.canvas.getWidth(), dy - 1);
		}
		int px = 0;
		int[] totals2 = new int[2];
		// Columns 0 to modeOffset - 1 hold rounds 1 to modeOffset, and the last column holds
		// totals. A column's scores appear once frameCounter / 8 exceeds 3 plus its index, which
		// for column 0 is frame 32. Totals add only the revealed columns, so they grow as columns
		// appear.
		for (int column = 0; column < modeOffset + 1; column++) {
			if (column == 0) {
				this.font.drawString(graphics, this.resultLabels[0], this.barLengths[modeOffset] / 2 - this.font.stringWidth(this.resultLabels[0]) / 2, y + 1 + (20 - this.font.getHeight()) / 2);
				px += this.barLengths[modeOffset];
			} else {
				px += this.columnWidths[modeOffset] + 1;
			}
			this.drawLine(graphics, px, y, px, y + accum);
			if (column != modeOffset) {
				if (numColumns != 0) {
					this.font.drawString(graphics, new StringBuffer().append("").append(this.roundIndex).toString(), px + 1 + this.columnWidths[modeOffset] / 2 - this.font.stringWidth(new StringBuffer().append("").append(column + 1).toString()) / 2, y + 1 + (20 - this.font.getHeight()) / 2);
					if ((this.frameCounter / 8) > 3 + column) {
						// After a status 8200 end, the single column shows a 10 to 0 split: racer
						// 0 gets 0 if it is at that status, and 10 otherwise.
						totals2[0] = this.racers[0].engine.status == 8200 ? 0 : 10;
						totals2[1] = 10 - totals2[0];
						this.drawDigits(graphics, new StringBuffer().append("").append(totals2[0]).toString().toCharArray(), px + 1 + this.columnWidths[modeOffset] / 2, y + 1 + 20 + 1 + 8);
						this.drawDigits(graphics, new StringBuffer().append("").append(totals2[1]).toString().toCharArray(), px + 1 + this.columnWidths[modeOffset] / 2, y + 1 + 20 + 1 + 17 + 1 + 8);
					}
				} else {
					this.font.drawString(graphics, new StringBuffer().append("").append(column + 1).toString(), px + 1 + this.columnWidths[modeOffset] / 2 - this.font.stringWidth(new StringBuffer().append("").append(column + 1).toString()) / 2, y + 1 + (20 - this.font.getHeight()) / 2);
					if ((this.frameCounter / 8) > 3 + column) {
						totals2[0] += this.roundScores[0][column];
						totals2[1] += this.roundScores[1][column];
						this.drawDigits(graphics, new StringBuffer().append("").append(this.roundScores[0][column]).toString().toCharArray(), px + 1 + this.columnWidths[modeOffset] / 2, y + 1 + 20 + 1 + 8);
						this.drawDigits(graphics, new StringBuffer().append("").append(this.roundScores[1][column]).toString().toCharArray(), px + 1 + this.columnWidths[modeOffset] / 2, y + 1 + 20 + 1 + 17 + 1 + 8);
					}
				}
			} else {
				this.hud.paintTicker(graphics, super.canvas.getWidth() - this.lastColumnWidths[modeOffset], y + 1, this.lastColumnWidths[modeOffset], 20, true);
				this.drawDigits(graphics, new StringBuffer().append("").append(totals2[0]).toString().toCharArray(), super.canvas.getWidth() - this.lastColumnWidths[modeOffset] / 2, y + 1 + 20 + 1 + 8);
				this.drawDigits(graphics, new StringBuffer().append("").append(totals2[1]).toString().toCharArray(), super.canvas.getWidth() - this.lastColumnWidths[modeOffset] / 2, y + 1 + 20 + 1 + 17 + 1 + 8);
			}
		}
	}

	/**
	 * Adds the moving racer's next step to its front x and reports whether racer 0's front would
	 * pass racer 1's front.
	 */
	public final boolean wouldMeetOpponent(boolean playerA, boolean back) {
		byte idx = (byte)(playerA == true ? 0 : 1);
		int[] overtakeScores = new int[2];
		int[] currentScores;
		(currentScores = new int[]{0, 0})[idx] = this.racers[idx].stepX(back);
		overtakeScores[0] = this.racers[0].getFrontX();
		overtakeScores[1] = this.racers[1].getFrontX();
		if (overtakeScores[0] + currentScores[0] > overtakeScores[1] + currentScores[1]) {
			return true;
		}
		return false;
	}
	 
	/**
	 * True when the racer's center plus its next step would leave the span from the road's half
	 * width to its right edge, both ends included.
	 */
	public final boolean wouldLeaveRing(boolean playerA, boolean back) {
		byte idx = (byte)(playerA == true ? 0 : 1);
		int canMoveSlots = this.racers[idx].stepX(back);
		int currentRank;
		if ((currentRank = this.racers[idx].getCenterX()) + canMoveSlots <= this.road.getRightEdge() && currentRank + canMoveSlots >= this.road.getHalfWidth()) {
			return false;
		}
		return true;
	}

	/**
	 * Takes the attacker's current frame bounds and tests them against the defender's next frame,
	 * its previous frame, and its current frame; the current frame is used only when its hit id at
	 * spinCount is not -1.
	 */
	public final boolean punchConnects(boolean playerA) {
		byte idx = (byte)(playerA == true ? 0 : 1); 
		byte otherIdx = (byte)(playerA == true ? 1 : 0); 
		int[] currentSlot = this.racers[idx].engine.track.toBounds(this.racers[idx].engine.frameIds[this.racers[idx].engine.spinCount]);
		int[] nextSlot = this.racers[otherIdx].engine.track.toBounds(this.racers[otherIdx].engine.getNextSlot());
		int[] prevSlot = this.racers[otherIdx].engine.track.toBounds(this.racers[otherIdx].engine.getPrevSlot());
		int[] collisionSlot;
		if (this.racers[otherIdx].engine.hitIds[this.racers[otherIdx].engine.spinCount] != -1) {
			collisionSlot = this.racers[otherIdx].engine.track.toBounds(this.racers[otherIdx].engine.frameIds[this.racers[otherIdx].engine.spinCount]);
		} else {
			collisionSlot = null;
		}
		if (this.overlaps(playerA, 1, currentSlot, nextSlot) || this.overlaps(playerA, 2, currentSlot, prevSlot) || this.overlaps(playerA, 3, currentSlot, collisionSlot)) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Turns both {x, y, w, h} boxes into corners and tests each axis with inclusive comparisons,
	 * so boxes that only touch count. {0, 0, 10, 10} and {10, 5, 4, 4} return true. A null second
	 * box returns false.
	 */
	private boolean overlaps(boolean playerA, int laneRelation, int[] bounds1, int[] bounds2) {
		if (bounds2 != null) {
			int[] adjusted = {0, 0, 0, 0};
			int[] rectB = {0, 0, 0, 0};
			adjusted[0] = bounds1[0];
			adjusted[1] = bounds1[1];
			adjusted[2] = bounds1[0] + bounds1[2];
			adjusted[3] = bounds1[1] + bounds1[3];
			rectB[0] = bounds2[0];
			rectB[1] = bounds2[1];
			rectB[2] = bounds2[0] + bounds2[2];
			rectB[3] = bounds2[1] + bounds2[3];
			if ((adjusted[0] >= rectB[0] || adjusted[2] >= rectB[0]) && (rectB[0] >= adjusted[0] || rectB[2] >= adjusted[0])) {
				if ((adjusted[1] >= rectB[1] || adjusted[3] >= rectB[1]) && (rectB[1] >= adjusted[1] || rectB[3] >= adjusted[1])) {
				} else {
					return false;
				}
			} else {
				return false;
			}
			return true;
		} 
		return false;
	}

	public final void onKeysPressed(int[] keys) {
		if (this.pausePanelOpen == true) { // scroll the pause text up/down
			if (keys[0] == -1) {
				// The offset is decremented before clamping, so it never goes below 0.
				this.listOffset = Math.max(0, --this.listOffset);
				return;
			}
			if (keys[0] == -2 && this.messages.length > this.visibleRows) {
				this.listOffset = Math.min(this.messages.length - this.visibleRows, ++this.listOffset);
			}
		} else {
			// Outside the pause panel, keys act only in these states. Key -5 advances a state: 16
			// to 2, 2 to 18, 13 and 3 to 22, and 22 to 4 once a round has begun. Keys -1 and -2
			// scroll the HUD except in state 22.
			if (this.state == 2 || this.state == 16 || this.state == 3 || this.state == 14 || this.state == 13 || this.state == 10 || this.state == 19 || this.state == 21 || this.state == 22 || this.state == 25) {
				if (keys[0] != -1 && keys[0] != -2) {
					if (keys[0] == -5) {
						if (this.state == 16) {
							this.setState((byte)2);
							return;
						} else if (this.state == 2) {
							this.setState((byte)18);
							return;
						} else if (this.state == 13) {
							this.resetBanner();
							this.setState((byte)22); //column transition
							return;
						} else if (this.state == 3) {
							this.setState((byte)22);
							return;
						} else if (this.state == 22 && this.roundIndex != 0) {
							this.setState((byte)4); //round transition
							return;
						}
					}
				} else if (this.state != 22) {
					this.hud.scroll(keys);
					return;
				}
			}
		}
	}
	
	public final void onKeysHeld(int[] keys) {
		if (this.isRacing() == true) {
			// Soft keys are left to onCommand; the player car takes all other held keys, stamped
			// with the current time.
			if (keys[0] == -6 || keys[0] == -7) {
				return;
			}
			this.racers[0].applyInput(keys[0], this.currentTime());
		}
	}
	
	public final void onKeysReleased(int[] keys) {
		if (this.isRacing() == true) {
			if (keys[0] == -6 || keys[0] == -7) {
				return;
			}
			// The release duration passed is the time between the last two race ticks, not how
			// long the key was held.
			this.racers[0].releaseInput(keys[0], (long)RaceScreen.getFrameDelta());
		}
	}
	
	public final void handleEvent(Message message) {
	}

	public final void onCommand(int cmdCode, String label) {
		if (cmdCode == -6) { // left soft key
			// pauseMatch runs while pausePanelOpen is still false, so in state 5 it pauses the race
			// itself before the panel is marked open.
			if (ResourceUtil.BACK_EVENT.equals(label)) {
				// The race is paused before the panel is marked open, because pauseMatch does
				// nothing once pausePanelOpen is true.
				this.pauseMatch();
				this.pausePanelOpen = true;
				this.setSoftKeys(ResourceUtil.labelQuit, ResourceUtil.labelResume);
				return;
			} else if (ResourceUtil.labelQuit.equals(label)) {
				this.pausePanelOpen = false;
				Message message;
				// Quitting sends "aa" in career mode unless playing against the computer, and "a"
				// otherwise; it records no board result.
				if (ResourceUtil.careerMode == true && this.vsComputer != true) {
					message = Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"aa".getBytes()});
					super.canvas.send(message);
				} else {
					message = Message.create(ResourceUtil.MSG_TYPE, new byte[][]{"a".getBytes()});
					super.canvas.send(message);
				}
				super.canvas.navigate(super.returnTo);
				return;
			}
		} else if (cmdCode == -7) { // right soft key
			if (ResourceUtil.labelResume.equals(label)) {
				// With the panel closed, the resume label leaves the match through goToMenu.
				if (this.pausePanelOpen == false) {
					this.goToMenu();
				} else {
					this.pausePanelOpen = false;
					if (this.state != 2 && this.state != 16) {
						// Closing the pause panel restores the soft keys that belong to the
						// current state, then restarts the clock through resumeMatch.
						if (this.state == 26) {
							this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.OK_EVENT);
						} else if (this.state != 19) {
							this.setSoftKeys(ResourceUtil.BACK_EVENT, null);
						}
					} else {
						this.setSoftKeys(ResourceUtil.BACK_EVENT, ResourceUtil.labelStart);
					}
					this.resumeMatch();
				}
			}
			if (this.state == 19) {
				if (ResourceUtil.OK_EVENT.equals(label)) {
					// A first OK before frame 32 skips the result slide: frame 33 reveals the
					// first score column (33 / 8 = 4 > 3), the header lands, and the band jumps to
					// its floor. A later OK leaves.
					if (this.frameCounter < 32) {
						this.frameCounter = 33;
						this.scrollOffset = 0;
						this.ticker.pause();
						this.carY[1] = super.canvas.getHeight() - this.sprites[0].height - 40;
						return;
					}
					this.goToMenu();
					return;
				}
			} else if (this.state == 25) {
				if (ResourceUtil.OK_EVENT.equals(label)) {
					this.goToMenu();
					return;
				} 
			} else if (this.state == 20) {
				if (ResourceUtil.OK_EVENT.equals(label)) {
					if (this.frameCounter < 32) {
						this.frameCounter = 33;
						this.scrollOffset = 0;
						this.ticker.pause();
						this.carY[1] = super.canvas.getHeight() - this.sprites[0].height - 40;
						return;
					}
					this.goToMenu();
					return;
				}
			} else if (this.state == 26) {
				if (ResourceUtil.OK_EVENT.equals(label)) {
					this.setState((byte)4);
					return;
				}
			} else if (ResourceUtil.labelStart.equals(label)) {
				this.setState((byte)4);
				this.resetBanner();
			}
		}
	}
	
	public static final int getFrameDelta() {
		return frameDelta;
	}
	
	/**
	 * Every car input timestamp goes through this one clock.
	 */
	public final long currentTime() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Must be the last call: it nulls hud, road, racers and the arrays, so update or paint after
	 * it would fail. The player is released first, so no music outlives the screen.
	 */
	public final void dispose() {
		this.releasePlayer();
		this.hud.releaseDigits();
		this.hud.reset();
		this.hud.hide();
		this.hud.clearTicker();
		this.hud.clearItems();
		this.hud.releaseAll();
		this.hud = null;
		ResourceUtil.release(this.pageLabels);
		this.pageLabels = null;
		ResourceUtil.disposeSprites(this.sprites);
		ResourceUtil.release(this.playerReady);
		this.playerReady = null;
		this.road.release();
		this.road = null;
		
		for (int i = 0; i < this.racers.length; i++) {
			this.racers[i].engine.track.dispose();
			this.racers[i].dispose();
			this.racers[i] = null;
		}
		
		this.racers = null;
		if (this.introCar != null) {
			this.introCar.release();
			this.introCar = null;
		}
		if (this.introTiles != null) {
			ResourceUtil.disposeSprites(this.introTiles);
		}
		if (this.background != null) {
			this.background.release();
			this.background = null;
		}
		if (this.overlayA != null) {
			this.overlayA.release();
			this.overlayA = null;
		}
		if (this.overlayB != null) {
			this.overlayB.release();
			this.overlayB = null;
		}
		if (this.sprite1 != null) {
			this.sprite1.release();
			this.sprite1 = null;
		}
		if (this.sprite2 != null) {
			this.sprite2.release();
			this.sprite2 = null;
		}	
		this.carY = null;
		this.carSpeeds = null;
		if (this.gauge != null) {
			this.gauge.release();
			this.gauge = null;
		}	
		if (this.helpSprite != null) {
			this.helpSprite.release();
			this.helpSprite = null;
		}
		this.ticker = null;
		this.messages = null;
		ResourceUtil.release(this.playerLabels);
		this.playerLabels = null;
		if (this.tileSprite != null) {
			this.tileSprite.release();
			this.tileSprite = null;
		}
		if (this.spareSprite != null) {
			this.spareSprite.release();
			this.spareSprite = null;
		}
		this.scrollPos = null;
		ResourceUtil.release(this.musicNames);
		this.musicNames = null;
		ResourceUtil.release(this.flags);
		this.flags = null;
		ResourceUtil.release(this.roundScores);
		this.roundScores = null;
		ResourceUtil.release(this.resultLabels);
		this.resultLabels = null;
		ScreenScale.reset();
		if (this.finalSprite != null) {
			this.finalSprite.release();
			this.finalSprite = null;
		}
		if (this.vsComputer == true && this.overlaySprite != null) {
			this.overlaySprite.release();
			this.overlaySprite = null;
		}
		this.setSoftKeys(null, null);
		System.gc();
	}
	
	/**
	 * A slash maps to glyph 25 and digits 0 to 9 to glyphs 26 to 35 ('0' is 48). The string is
	 * centered on centerX: two digits start one digitWidth left of it.
	 */
	private void drawDigits(Graphics graphics, char[] digits, int centerX, int y) {
		for (int i = 0; i < digits.length; i++) {
			byte glyphId;
			if (digits[i] == '/') {
				glyphId = 25;
			} else {
				glyphId = (byte)(26 + digits[i] - 48);
			}
			((ResourceUtil) super.canvas).setPage(glyphId);
			((ResourceUtil) super.canvas).moveCursor(centerX - ResourceUtil.digitWidth * digits.length / 2 + ResourceUtil.digitWidth * i, y - ((ResourceUtil) super.canvas).getItemHeight() / 2);
			((ResourceUtil) super.canvas).paintCurrentItem(graphics);
		}
	}
	
	/**
	 * Playback only restarts when musicId is below musicNames.length. With one entry, only id 0
	 * does so.
	 */
	private void restartMusic(byte musicId) {
		if (this.musicNames.length > musicId) {
			this.controlMusic(0);
			this.playMusic();
		}
	}
	
	/**
	 * Fills a 25-pixel circle centered horizontally at y 110 and centers the chosen item inside
	 * it.
	 */
	private void drawSmallBadge(Graphics graphics, byte itemId) {
		graphics.setColor(7798784);
		int[] arcBounds = {(super.canvas.getWidth() - this.arcSize) / 2, 110};
		graphics.fillArc(arcBounds[0], arcBounds[1], this.arcSize, this.arcSize, 0, 360);
		((ResourceUtil) super.canvas).selectItem(itemId);
		((ResourceUtil) super.canvas).moveCursor(arcBounds[0] + (this.arcSize - ((ResourceUtil) super.canvas).getItemWidth()) / 2, arcBounds[1] + (this.arcSize - ((ResourceUtil) super.canvas).getItemHeight()) / 2);
		((ResourceUtil) super.canvas).paintItems(graphics);
	}
		
	/**
	 * Position 0 fills the upper band from carY[0] plus its offset; position 1 fills from carY[1]
	 * down for trackBounds[1][1] pixels, the screen height, so it covers everything below.
	 */
	private void drawStartLine(Graphics graphics, int position) {
		if (position == 0) {
			graphics.setColor(4259840);
			graphics.fillRect(0, this.carY[0] + this.trackBounds[0][1], super.canvas.getWidth(), this.trackMargin - this.trackBounds[0][1]);
		}
		if (position == 1) {
			graphics.setColor(4259840);
			graphics.fillRect(0, this.carY[1], super.canvas.getWidth(), this.trackBounds[1][1]);
		}
	}
	
	/**
	 * Builds a MIDI player from the bytes and prefetches it. Any failure releases the player,
	 * leaving the field null so that playMusic and controlMusic skip it.
	 */
	private void loadMidi(byte[] midiData) {
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(midiData);
			this.player = Manager.createPlayer(stream, "audio/midi");
			this.player.prefetch();
			this.player.realize();
		} catch (Exception e) {
			// music not loaded
			this.releasePlayer();
		} finally {
			try {
				stream.close();
			} catch (IOException ioe) {
			} 
		}
	}

	private void playMusic() {
		if (this.player != null && ((ResourceUtil) super.canvas).soundOn == true)
		{
			try 
			{
				// Stopping and rewinding to time 0 before restarting makes each cue play from the
				// start.
				this.player.stop();
			} 
			catch(MediaException e)
			{ 
			}
			try 
			{
				this.player.setMediaTime(0L);
			} 
			catch(MediaException e)
			{
			}
			
			// start looping playback off the calling thread
			new Thread() 
			{ 
				private final RaceScreen race;
				{
					this.race = RaceScreen.this;
				}
				
				// Runs on its own thread, so the caller's frame does not wait for playback to
				// start. Volume is set to 20 when the control exists, and a loop count of -1
				// repeats without end.
				public final void run()
				{
					// Read once: the screen may release the player and null the field meanwhile.
					Player music = RaceScreen.getPlayer(this.race);
					if (music == null)
					{
						return;
					}
					VolumeControl volumeControl;
					if((volumeControl = (VolumeControl)((Controllable)music).getControl("VolumeControl")) != null)
					{
						volumeControl.setLevel(20);
					}
					music.setLoopCount(-1);
					try
					{
						music.start();
					}
					catch(MediaException e)
					{
					}
				} 
			}.start();
		}
	}
	
	/**
	 * Code 0 stops the player; any other code starts it, but only when sound is on. Media errors
	 * are swallowed so the game keeps running.
	 */
	public final void controlMusic(int controlCode) {
		try
		{
			if (controlCode == 0) {
				if (this.player != null) {
					this.player.stop();
					return;
				}
			} else if (this.player != null && ((ResourceUtil) super.canvas).soundOn == true) {
				this.player.start();
			}
		} catch (Exception e) {	
		}	
	}

	/**
	 * Deallocates, then closes, then clears the field, so later music calls find null.
	 */
	private void releasePlayer() {
		if (this.player != null) {
			this.player.deallocate();
			this.player.close();
			this.player = null;
		}
	}
	
	/**
	 * Static read of the player field, used by the playback thread through its saved screen
	 * reference.
	 */
	public static final Player getPlayer(RaceScreen screen)
	{
		return screen.player;
	}

}
