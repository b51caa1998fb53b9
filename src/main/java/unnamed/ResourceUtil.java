/*
 * Sets up the game canvas and keeps the game's saved state. It reads texts, images and number
 * tables from the packed resource file "/zz.dat", renders soft keys, a loading bar and a row of
 * item sprites, and turns menu commands into race screens. The constructor runs initGame, which
 * loads everything in a fixed order and then restores settings, fighter and career progress from
 * SaveStore. The career is a ladder in board that updateBoard reorders, moving money, points and
 * attempt along with it. Each saved record is a list of decimal strings built with Message.encode,
 * read back field by field in the same order; a failed read rewrites the record from the current
 * values.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ResourceUtil extends GameView {
    /**
     * Created with size 16 in initGame and loaded from image 901.png with the tiles table; every
     * soft key, loading text and bar label is drawn with it.
     */
    public GameFont textRenderer;	
    public PanelRenderer hud;
    /**
     * Created once in initGame; every save and load method goes through it, so none of them may
     * run before initGame.
     */
    private SaveStore saveStore;          	

    /**
     * Reset to true by markNewGame and saved as the fourth settings field.
     */
    public boolean showTips = true;	
    public boolean dirty;	
    /**
     * Both flags are saved as 1 or 0 in the settings record; careerEmpty still true after
     * loadSettings makes initGame reset the career.
     */
    public boolean careerEmpty = true;	
    public boolean seriesEmpty = true;	

    /**
     * Filled from resource texts S0 to S9 in initGame; they are static, so the last canvas built
     * sets them, and they are null before that.
     */
    public static String CANCEL_EVENT;	
    public static String OK_EVENT;	
    public static String labelStart;
    public static String BACK_EVENT;	
    public static String labelResume;
    public static String labelHelp;	
    public static String labelScore;
    /** Texts S6, S7 and S8: the Yes and No of a question, and the match's pause panel Quit. */
    public static String labelYes;
    public static String labelNo;
    public static String labelQuit;
    /** The sound switch: the start's sound question and the settings set it; saved with the settings. */
    public boolean soundOn = true;
    /**
     * Not part of the settings record, so it is not kept across runs.
     */
    public boolean vibrationOn;
    /**
     * Element 3 is lowered by barOffset in initGame; for example, a 140-pixel-high screen gives
     * barOffset 20, so 76 becomes 56. Being static, the array is shifted again by each new canvas.
     */
    public static int[] FOCUS_IMAGE = {
        15, 32, 90, 76 
    };
    /**
     * Element 1 is lowered by barOffset in initGame, so 132 becomes 112 on a 140-pixel-high
     * screen.
     */
    public static int[] DEFAULT_STYLE = {
        64, 132    
    };
    /**
     * Passed as the first two arguments of hud.setCursorColor in initGame.
     */
    public static int[] barColors = {
        65280, 0 
    };
    /**
     * Element 1 is replaced with the font height once the font has loaded.
     */
    public static int[] hintRect = {
        90, 10 
    };
    /**
     * Handed to hud.setLineSpacing during initGame.
     */
    private int lineSpacing = 1;	
    public static int[] ALIGN_WRAP = {
        15, 30, 98, 90 
    };
    public static int[] FRAME_BOX = {
        20, 40, 78, 80 
    };

    /**
     * keyFighter, keyFighterStats, keyCareer, keySeries and keySettings name SaveStore records;
     * keyMatch, MSG_TYPE, keyRestart, keyDemo and keyHelp are compared with message commands in
     * handleMessage.
     */
    public static String keyFighter = "k";
    public static String keyFighterStats = "i";
    public static String keyCareer = "l";
    public static String keySeries = "n";
    private String keySettings = "m";
    public static String keyMatch = "m";
    public static String MSG_TYPE = "o";
    public static String keyRestart = "r";
    public static String keyDemo = "s";
    public static String keyHelp = "t";
    /**
     * Seeded with the current time; randomInt draws from it.
     */
    public static Random random = new Random(System.currentTimeMillis());	
    /**
     * First sub-table of resource "_F#"; its length is passed to setStringTable, and it is passed
     * to the font's load call.
     */
    public int[][] tiles;


    /**
     * initGame runs before the first GameScreen is set, so resources, fonts and saved state are
     * loaded by the time that screen is created.
     */
    public ResourceUtil(int w, GameMidlet midlet) {
    	//создание канвы под приложение  
        super(w, midlet);
        initGame();
    	setScreen(new GameScreen(this, null), false);
    }


    /**
     * Opened in initGame; getString, loadBytes, loadResource and every image loader read through
     * it.
     */
    private ResourceFile resources = null;

    /**
     * Passed to setStringTable with tiles.length; getString runs every text it returns through
     * applyStringTable.
     */
    private String[] umlautChars = { 
        "Ä", "ä", "Ü", "ü", "Ö", "ö", 
        "ß", "è", "Á", "á", "É", "é", 
        "Í", "í", "Ó", "ó", "Ú", "ú", 
        "Ñ", "ñ", "¿", "¡", "©"
    };	                              

    // таблица CRC32 для пересчёта контрольной суммы PNG
    public long[] crcTable = new long[256];


    /**
     * Only messages of type 2 reach processEvent; messages of any other type are dropped.
     */
    public final void handleOther(Message event) {
        if (event.type == 2) {
            processEvent(event) ;
        }
    }

    /**
     * Routes by command string. Restart-type commands open a GameScreen that holds the event, a
     * match command opens a race with settings chosen by mode, help opens a 60-second race with
     * the last flag set, and demo opens one only when the message's next int is 3. The && means
     * readInt is called only for the demo command.
     */
    public final void handleMessage(Message event) {
        if (event.command.equals(MSG_TYPE) || event.command.equals(keyRestart)) {
           	setScreen(new GameScreen(this, event), false);
        }else if (event.command.equals(keyMatch)) {
           	// The minutes and rounds arrays have three entries, so difficulty and the slot values
           	// must stay 0..2. For example, difficulty 2 gives 300 seconds and 5 rounds.
           	int[] minutes = { 1, 3, 5 };
           	int time;
           	byte rounds;
           	byte level;
           	byte stage;
           	// Career stage comes from the attempt: attempts 0 to 4 give stages 0, 1, 1, 2, 2, so
           	// attempt 3 gives (3 + 1) / 2 = 2.
           	if (careerMode) {
           	    time = minutes[difficulty] * 60;
           	    rounds = (new byte[]{3, 3, 5})[difficulty];
           	    level = difficulty;
           	    stage = (byte)((attempt + 1) / 2);
           	} else if (seriesMode) {
           	    time = minutes[difficulty] * 60;
           	    rounds = (new byte[]{3, 3, 5})[difficulty];
           	    level = difficulty;
           	    stage = 0;
           	} else {
           	    // Free play reads gameSelections through the slot indices; selection 0 for rounds
           	    // gives 1 round here, while career and series give 3 at difficulty 0.
           	    time = minutes[gameSelections[slotTime]] * 60;
           	    rounds = (new byte[]{1, 3, 5})[gameSelections[slotRounds]];
           	    level = (byte)gameSelections[slotDifficulty];
           	    stage = 0;
           	}
           	// A normal match passes false for both trailing flags; the demo sets the first of them
           	// and help sets the second.
           	setScreen(new RaceScreen("g1", null, null, this,
            null, null, stage, rounds, time,
            level, false, false), false);
        }else if(event.command.equals(keyHelp)) {
            // Constants.init() is called before the help race, which then uses
            // Constants.defaultDifficulty, 0 rounds and 60 seconds.
            Constants.init();
            setScreen(new RaceScreen("g1", null, null, this, null, null,
           	(byte)0, (byte)0, 60, Constants.defaultDifficulty,
            false, true), false);
        }else if (event.command.equals(keyDemo) && event.readInt() == 3) {
            setScreen(new RaceScreen("g1", null, null, this,
           	null, null, (byte)0, (byte)1, 60, Constants.defaultDifficulty, true, false), false);
       	}
    }

    /**
     * The order is required: resources must open before any read, tiles before setStringTable and
     * the font load, loadData before loadProgress because it creates board, the font before
     * hintRect and hud, and saveStore before loadSettings and the other loads.
     */
    public final void initGame() {
        resources = new ResourceFile("/zz.dat");
        tiles = parseTable4(loadResource("F"))[0][0];
        setStringTable(umlautChars, tiles.length);
        loadData();
        textRenderer = GameFont.create(16);
        textRenderer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new int[]{0xE9AC53});
        // Any exception while loading 901.png into the font is ignored, and startup goes on.
        try {
            textRenderer.load(null, false, resources.read("901.png"), tiles, 13, 1);
        } catch (Exception e) {
        }

        
        hintRect[1] = textRenderer.getHeight();
        
        // A 160-pixel-high screen gives barOffset 0. Shorter screens give a positive offset and
        // taller ones a negative one; for example, height 208 gives -48, which moves
        // DEFAULT_STYLE[1] from 132 to 180.
        barOffset = 160 - getHeight();
        Sprite.setScreenSize(getWidth(), getHeight());
        DEFAULT_STYLE[1] -= barOffset;
        FOCUS_IMAGE[3] -= barOffset;

        PanelRenderer.setCanvas(this);
        hud = PanelRenderer.getInstance(textRenderer, getWidth());
        hud.setCursorColor(barColors[0], barColors[1], 0x4D57);
        hud.setLineSpacing(lineSpacing);

        saveStore = SaveStore.create((byte)0);

        // The table is built before anything can call recolorPng, which needs it to rewrite
        // palette checksums.
        buildCrcTable();

        labelStart = getString("S4");
        CANCEL_EVENT = getString("S0");
        OK_EVENT = getString("S3");
        labelResume = getString("S2"); 
        BACK_EVENT = getString("S1");
        labelHelp = getString("S5");
        labelYes = getString("S6");
        labelNo = getString("S7");
        labelQuit = getString("S8");
        labelScore = getString("S9");

        // Outer size of the loading bar drawn by drawProgress.
        barWidth = 120;	
        barHeight = 9;	
    	
    	ScreenScale.init(this);
        // Four sprite sheets loaded by column and row counts; itemMap picks which sheet and frame
        // stand for each cursor value.
        items = new Sprite[4];
        items[0] = loadImageSized("910", 1, 7);
        
        items[1] = loadImageSized("911", 1, 2);
        items[2] = loadImageSized("915", 11, 1);
        
        items[3] = loadImageSized("916", 1, 9);

        // columns counts the 32-pixel cells between the margins; a 176-pixel-wide screen gives
        // (176 - 10) / 32 = 5.
        itemSpacing = 32;
        itemHeight = 20;
        columns = (getWidth() - margin * 2) / itemSpacing;

        // digitWidth is static, so only the first canvas measures item 25, which shows items[2]
        // frame 10.
        if (digitWidth == 0) {
            setPage((byte)25); 
            digitWidth = getItemWidth();	
        }

       	// Text shown above the bar by drawProgress.
       	loadingText = getString("C0");
       	// Settings are loaded before the careerEmpty check below, because that flag is part of the
       	// settings record.
       	loadSettings();
        // Enabling this resets moves, money, attempt and the working tables, and saves the
        // settings.
        if (careerEmpty) {
            markNewGame(careerEmpty);
        }

        // loadFighter sets Constants.currentRow before the career ladder is read back.
        loadFighter();
       	loadProgress();

        // Texts from N0 onward fill the opponent names and texts from N32 onward fill the fighter
        // names, so more than 32 opponent names would read fighter texts.
        for (int i = 0; i < Constants.opponentNames.length;i++) {
           	Constants.opponentNames[i] = getString("N" + i);
        }
       	for(int i = 0;i < Constants.fighterNames.length;i++) {
            Constants.fighterNames[i] = getString("N" + (32 + i));
       	}
    }
	
    /**
     * Returns a new two-element array holding the same sprite objects as items[0] and items[1].
     */
    public final Sprite[] getCharacters() {
        return new Sprite[]{items[0], items[1]};
    }

    /**
     * Writes only into the store; flushStore must follow for the value to be kept, as every save
     * method here does.
     */
    public final void saveInt(String key, int value) {
       	saveStore.writeInt(key, value);
    }
 
    public final void saveBytes(String key, byte[] data) {
       	saveStore.writeBytes(key, data);
    }

    public final void flushStore() {
        saveStore.flush();
    }

    /**
     * saveSettings runs before the resets, so the saved record keeps the old trainings and
     * showTips values until the next settings save. With true it restores 10000 money, attempt 0
     * and the starting tables, but it does not call saveProgress.
     */
    public final void markNewGame(boolean value) {
        careerEmpty = value;
        saveSettings();
       	if (value) {
           	moves = 0;
           	money = 10000;
            attempt = 0;
            resetTables();
            careerComplete = false;
            trainings = 0;
            if (dirty) {
                dirty = false;
            }
            showTips = true;
        }
    }

    /**
     * Stores the flag and saves the whole settings record right away.
     */
    public final void setSeriesEmpty(boolean value) {
        seriesEmpty = value;
        saveSettings();
    }

    /**
     * Rebuilds the ladder for the current attempt, clears the pending pick, sets pendingMove[0] to
     * -1 so chooseSide does nothing, and saves both progress and the player's stats.
     */
    public final void newGame() {
        initBoard();
        hasPending = false;
        setPendingMove(new int[]{ -1, 0 });
        saveProgress();
        saveFighterStats();
    }

    /**
     * Three filled rectangles, each inset one pixel more: dark, light, dark. They all end at y +
     * h, so the light line shows along the top and both sides but not along the bottom.
     */
    public final void drawFrame(Graphics g, int y, int h) {
        g.setColor(0x1F221F);
        g.fillRect(0, y, getWidth(), h);
        g.setColor(0x737A72);
        g.fillRect(1, y + 1, getWidth() - 2, h - 1);
        g.setColor(0x1F221F);
        g.fillRect(2, y + 2, getWidth() - 4, h - 2);
    }

    /**
     * The frame is drawn only when at least one label is given. The left label sits 2 pixels from
     * the left edge and the right label ends 2 pixels from the right edge, both one font height
     * above the bottom.
     */
    public final void drawSoftKeys(Graphics g, String left, String right) {
        if (right != null || left != null) {
            drawFrame(g, getHeight() - softKeyHeight, softKeyHeight);
        }
        if (left != null) {
            textRenderer.drawString(g, left, 2, getHeight() - textRenderer.getHeight());
        }
        if (right != null) {
            textRenderer.drawString(g, right, getWidth() - textRenderer.stringWidth(right) - 2, getHeight() - textRenderer.getHeight());
        }
    }

    /**
     * The inner bar is inset by the bevel width on each side, and percent fills it from the left.
     * For example, with two bevel colours the inner width is 120 - 4 = 116, and 50 percent fills
     * 58 pixels.
     */
    public final void drawProgress(Graphics g, int percent) {
	 	

        // The bar's top sits barHeight plus 11 pixels above the bottom of the screen; the loading
        // text goes two font heights above that.
        int y = getHeight() - 11 - barHeight;
       	int[] bar = {
            (getWidth() - barWidth) / 2 + PanelRenderer.bevelColors.length, 
            y + PanelRenderer.bevelColors.length, 
            barWidth - PanelRenderer.bevelColors.length * 2, 
            barHeight - PanelRenderer.bevelColors.length * 2 
        };

        hud.drawBorder(g, bar);
        g.setColor(16725760);
       	g.fillRect(bar[0], bar[1], bar[2] * percent / 100, bar[3]);

        textRenderer.drawString(g, loadingText, (getWidth() - textRenderer.stringWidth(loadingText)) / 2, y - textRenderer.getHeight() * 2);
       	// Steps through animFrames' 11 positions and wraps from position 10 back to 0.
       	frame = frame >= animFrames.length - 1 ? 0 : frame + 1;
    }

    /**
     * Looks up the entry named name + "#". When the entry is missing or UTF-8 decoding fails, it
     * returns the key itself, so an absent text shows its key. Decoded text goes through the
     * string table first.
     */
    public final String getString(String name) {
        String text = "";
        String encoding = "UTF-8";
        byte[] data = null;

        if ((data = resources.read(name + "#")) == null) {
            return name;
        }
        try {
            text = new String(data, encoding);
        } catch (Exception e) {
        }
        if (text != "") {
            return applyStringTable(text);
        }
        return name;
    }

    /**
     * Reads entry part + ext and builds one sprite; loadPng does the same with ".png".
     */
    public final Sprite loadSprite(String part, String ext) {
        return Sprite.fromBytes(resources.read(part+ext));	
    }

    /**
     * Builds a sprite sheet with the given column and row counts from part + ".png".
     */
    public final Sprite loadImageSized(String part, int column, int row) {
        return Sprite.fromBytes(resources.read(part + ".png"), column, row);
    }


    public final Sprite loadPng(String part) {
        return Sprite.fromBytes(resources.read(part + ".png"));
    }

    /**
     * With no palette or no colours the bytes are used as read; otherwise recolorPng rewrites
     * their palette in place before the sheet is built with the given column and row counts.
     */
    public final Sprite loadRecoloredImage(String part, String ext, int column, int row, byte[] palette, int[][] colors, int[][] marks) {
        byte[] data;

        if ((palette == null) || (colors == null)) {
            data = resources.read(part + ext);
        }
    	else {
            data = recolorPng(resources.read(part + ext), crcTable, palette, colors, marks);
        }
       	return Sprite.fromBytes(data, column, row);
    }

    /**
     * Same choice as loadRecoloredImage, but builds a single sprite without a frame layout.
     */
    public final Sprite loadRecoloredImageData(String part, String ext, byte[] palette, int[][] colors, int[][] marks) {
        byte[] data;

        if ((palette == null) || (colors == null)) {                    
            data = resources.read(part + ext);	
        }
    	else {
            data = recolorPng(resources.read(part + ext), crcTable, palette, colors, marks);
    	}                  

    	return Sprite.fromBytes(data);
    }

    /**
     * Returns the raw entry, with no "_" prefix or "#" suffix added.
     */
    public final byte[] loadBytes(String name) {
        return resources.read(name);
    }


    /**
     * Builds the reflected CRC-32 table that PNG uses. Shift binds tighter than xor, so an odd
     * value becomes 0xEDB88320 ^ (c >> 1); each byte value takes eight such steps, and entry 0
     * stays 0.
     */
    public final void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            crcTable[n] = n;
            for (int k = 0; k < 8; k++) {
                if ((crcTable[n] & 0x1L) == 1L) {
                    crcTable[n] = 0xEDB88320L ^ crcTable[n] >> 1;
                }
                else {
                    crcTable[n] >>= 1;
                }
            }
        }
    }

    // перекрашивает палитру PLTE в PNG и пересчитывает её CRC
    public final byte[] recolorPng(byte[] png, long[] crcTable, byte[] startColors, int[][] newColors, int[][] allColors) {
        // Finds the first PLTE chunk type, whose bytes are 80, 76, 84, 69 in ASCII, and leaves N
        // at its first byte. If none is found the bytes come back unchanged; otherwise the same
        // array is changed in place and returned.
        int N = 0;
        while (N < png.length - 4) {
            if ((png[N] == 80) && (png[(N + 1)] == 76) && (png[(N + 2)] == 84) && (png[(N + 3)] == 69)) {
                break;
            }
            N++;
        }
        int level;
        int i;
        int n;
        if (N < png.length - 4) {
            // The chunk length is taken from the two bytes just before the type, the low half of
            // PNG's big-endian length field.
            byte[] lengthBytes = new byte[2];
            lengthBytes[0] = png[(N - 2)];
            lengthBytes[1] = png[(N - 1)];

            int length = bytesToInt(lengthBytes);

            int low = 0;
            int high = 0;
            level = 0;
            // A palette entry is recoloured only when its red byte equals startColors[n] and its
            // green equals its blue; the first matching n wins.
            for (i = 0; i < length / 3; i++) {
                n = 0;
                while (n < startColors.length) {
                    if ((png[(N + 4 + i * 3 + 0)] == startColors[n]) && 
                        (png[(N + 4 + i * 3 + 1)] == png[(N + 4 + i * 3 + 2)])) {
                        low = 0;
                        high = 0;

                        // Brightness as a percentage of green; for example, green 128 gives 100 *
                        // 128 / 255 = 50.
                        level = 100 * unsignedByte(png[(N + 4 + i * 3 + 1)]) / 255;

                        // low becomes the last threshold that level exceeds and high the next one,
                        // clamped to the end. With thresholds {0, 50, 100} and level 60, that
                        // gives low 1 and high 2. At or below every threshold both stay 0, so the
                        // first colour is used.
                        for (int mark = 0; mark < allColors[n].length; mark++) {
                            if (level > allColors[n][mark]) {
                                low = mark;
                                high = Math.min(allColors[n].length - 1, mark + 1);
                            }
                        }
                        for (int channel = 0; channel < 3; channel++) {
                            int oldColor = newColors[n][low] >> (2 - channel) * 8 & 0xFF;
                            int newColor = newColors[n][high] >> (2 - channel) * 8 & 0xFF;
                            if (allColors[n][high] == allColors[n][low]) {
                                png[(N + 4 + i * 3 + channel)] = ((byte)oldColor);
                            }
                            else {
                                // Each channel starts from the lower threshold's value and moves
                                // the fraction of the way to the upper one. For example, endpoints
                                // 40 and 200 with level 60 between thresholds 50 and 100 give 40 +
                                // 160 * 10 / 50 = 72, and endpoints 200 and 40 give 200 - 32 = 168.
                                png[(N + 4 + i * 3 + channel)] = ((byte)(oldColor +
                                    (newColor - oldColor) * (level - allColors[n][low]) / (allColors[n][high] - allColors[n][low])));
                            }
                        }
                        break;
                    }
                    n++;
                }
            }
            // The CRC covers the four type bytes and the palette data, length + 4 bytes from N, as
            // PNG requires.
            long crc = 0xFFFFFFFFL;
            for (n = 0; n < length + 4; n++) {
                crc = crcTable[((int)((crc ^ png[(N + n)]) & 0xFF))] ^ crc >> 8;
            }
            crc ^= 0xFFFFFFFFL;
            // The new CRC is written big-endian into the four bytes after the chunk data.
            for (n = 0; n < 4; n++) {
                png[(N + 4 + length + n)] = ((byte)(int)(crc >> (3 - n) * 8 & 0xFF));
            }
        }
        return png;
    }

    /**
     * Maps a signed byte to 0..255; for example, -1 gives 255.
     */
    public final int unsignedByte(byte value) {
        return value >= 0 ? value : 256 + value;
    }

    /**
     * Joins the bytes big-endian; {0x01, 0x02} gives 258. More than four bytes would shift the
     * early ones out.
     */
    public final int bytesToInt(byte[] data) {
        int result = 0;
        for (int n = 0; n < data.length; n++) {
            result |= (data[n] & 0xFF) << (data.length - 1 - n) * 8;
        }
        return result;
    }


    /**
     * Clears an Object array in place, clearing nested arrays first. A primitive array fails the
     * cast and is left as is, and clearing stops at the first null element because instanceof is
     * false for null.
     */
    public static final void release(Object pData) {
        if (pData == null) {
            return;
        }
        Class rClass = pData.getClass();
        if (!rClass.isArray()) {
            return;
        }
        try {
            Object[] rData = (Object[]) pData;
            for (int i = 0; i < rData.length; i++) {
                if (!(rData[i] instanceof Object)) {
                    return;
                }
                if (rData[i].getClass().isArray()) {
                    release(rData[i]);
                }
                rData[i] = null;
            }
        }
        catch (ClassCastException cce) {
        }
    }

    /**
     * Releases every non-null sprite and empties its slot; the array itself must not be null.
     */
    public static final void disposeSprites(Sprite[] array) {
        for (int n = 0; n < array.length; n++) {
            if (array[n] != null) {
                array[n].release();
                array[n] = null;
            }
        }
    }

    /**
     * Unsigned big-endian 16-bit value; bytes 0x01 and 0xF4 give 500.
     */
    public static final int bytesToUnsigned16(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    /**
     * Each nesting level starts with an unsigned 16-bit count. Leaf values are signed 16-bit,
     * because the short casts sign-extend: bytes 0xFF, 0xFE give -2. Null or empty data gives
     * null.
     */
    public static final int[][][][] parseTable4(byte[] data) {
        int[][][][] table = (int[][][][]) null;
        if ((data != null) && (data.length > 0)) {
            int N = 0;
            table = new int[bytesToUnsigned16(data[N], data[(N + 1)])][][][];
            N += 2;
            for (int n1 = 0; n1 < table.length; n1++) {
                table[n1] = new int[bytesToUnsigned16(data[N], data[(N + 1)])][][];
                N += 2;
                for (int n2 = 0; n2 < table[n1].length; n2++) {
                    table[n1][n2] = new int[bytesToUnsigned16(data[N], data[(N + 1)])][];
                    N += 2;
                    for (int n3 = 0; n3 < table[n1][n2].length; n3++) {
                        table[n1][n2][n3] = new int[bytesToUnsigned16(data[N], data[(N + 1)])];
                        N += 2;
                        for (int n4 = 0; n4 < table[n1][n2][n3].length; n4++) {
                            table[n1][n2][n3][n4] = ((short)((data[N] & 0xFF) << 8) | (short)(data[(N + 1)] & 0xFF));
                            N += 2;
                        }
                    }
                }
            }
        }
        return table;
    }

    /**
     * Same layout as parseTable4, but each leaf value takes four big-endian bytes.
     */
    public static final int[][][][] parseTable32(byte[] data) {
        int[][][][] table = (int[][][][]) null;
        if ((data != null) && (data.length > 0)) {
            int n1 = 0;
            table = new int[bytesToUnsigned16(data[n1], data[(n1 + 1)])][][][];
            n1 += 2;
            for (int n2 = 0; n2 < table.length; n2++) {
                table[n2] = new int[bytesToUnsigned16(data[n1], data[(n1 + 1)])][][];
                n1 += 2;
                for (int n3 = 0; n3 < table[n2].length; n3++) {
                    table[n2][n3] = new int[bytesToUnsigned16(data[n1], data[(n1 + 1)])][];
                    n1 += 2;
                    for (int n4 = 0; n4 < table[n2][n3].length; n4++) {
                        table[n2][n3][n4] = new int[bytesToUnsigned16(data[n1], data[(n1 + 1)])];
                        n1 += 2;
                        for (int n5 = 0; n5 < table[n2][n3][n4].length; n5++) {
                            table[n2][n3][n4][n5] = (((data[n1] & 0xFF) << 24 | (data[(n1 + 1)] & 0xFF) << 16 | (data[(n1 + 2)] & 0xFF) << 8 | data[(n1 + 3)] & 0xFF) >>> 0);
                            n1 += 4;
                        }
                    }
                }
            }
        }

        return table;
    }

    /**
     * Table entries are named "_" + name + "#".
     */
    public final byte[] loadResource(String name) {
        return resources.read(new StringBuffer().append("_").append(name).append("#").toString());
    }

    /**
     * Gives 0..mod-1, because abs is applied to a remainder in -(mod-1)..mod-1. A mod of 0 throws
     * ArithmeticException.
     */
    public static final int randomInt(int mod) {
        return Math.abs(random.nextInt() % mod);
    }

    /**
     * Selects the frame and then centres it in the row: horizontally on the screen and vertically
     * in the itemHeight band at rowY. For example, a 32-pixel item on a 176-pixel-wide screen goes
     * to x 72.
     */
    public final void setPage(byte frame) {
        selectItem(frame);
        moveCursor((getWidth() - getItemWidth()) / 2, rowY + (itemHeight - getItemHeight()) / 2);
    } 

    /**
     * Moves whichever sprite the current cursor shows: the overlay when present, otherwise the
     * sheet whose index is the tens digit of itemMap[cursor], or items[2] for value 40 and above.
     * selectItem must run first, as setPage does.
     */
    public final void moveCursor(int x, int y) {
        if (overlay != null) {
            overlay.setPosition(x, y);
            return;
        }
        if (cursor == 39) {
            items[2].setPosition(x, y);
            return;
        }
        if (itemMap[cursor] < 40) {
            items[(itemMap[cursor] / 10)].setPosition(x, y);
            return;
        }
        items[2].setPosition(x, y);
    }

    /**
     * Frame 39 shows items[2] frame 10 and leaves cursor as it was. Any other value becomes the
     * cursor: an itemMap value v under 40 shows sheet v / 10 frame v % 10, so 32 is items[3] frame
     * 2; larger values show items[2] frame v - 30.
     */
    public final void selectItem(byte frame) {
        if (overlay != null) {
            overlay.setItem(frame, (byte)0, (byte)0);
            return;
        }else if (frame == 39) {
            items[2].setFrame(10);
            return; 
        }
        cursor = frame;
        if (itemMap[cursor] < 40) {
            items[(itemMap[cursor] / 10)].setFrame(itemMap[cursor] % 10);
            return;
        }
        items[2].setFrame(itemMap[cursor] - 30);
    }

    /**
     * Cursors 9 to 13 draw their sprite 5 pixels to the left, put it back, and then draw items[2]
     * frames 1 to 5 to the right of its centre plus 22 pixels, centred vertically. This changes
     * items[2]'s frame and position as a side effect.
     */
    public final void paintItems(Graphics g) {
        if (overlay != null) {
            overlay.paint(g);
            return;
        }
        if (itemMap[cursor] < 40) {
            if ((cursor >= 9) && (cursor < 14)) {
                items[(itemMap[cursor] / 10)].setPosition(items[(itemMap[cursor] / 10)].x - 5, items[(itemMap[cursor] / 10)].y);
                items[(itemMap[cursor] / 10)].paint(g);
                items[(itemMap[cursor] / 10)].setPosition(items[(itemMap[cursor] / 10)].x + 5, items[(itemMap[cursor] / 10)].y);
                items[2].setFrame(cursor - 9 + 1);
                items[2].setPosition(items[(itemMap[cursor] / 10)].x + 
                    items[(itemMap[cursor] / 10)].width / 2 + 17 + 5, 
                    items[itemMap[cursor] / 10].y + items[(itemMap[cursor] / 10)].height / 2 - items[2].height / 2);
                items[2].paint(g);
                return;
            }
            items[(itemMap[cursor] / 10)].paint(g);
            return;
        }
        items[2].paint(g);
    }

    /**
     * With a grid sprite, frame 0 is the left end, frame 1 repeats for cells 1 to columns-1, and
     * frame 2 is the right end at width - margin - itemSpacing. Without one, a panel frame inset
     * by the shadow width is drawn. The current item is painted on top either way.
     */
    public final void paintTitleBar(Graphics g) {
        if (grid != null) {
            grid.setFrame(0);
            grid.setPosition(margin, rowY);
            grid.paint(g);
            grid.setFrame(1);
            for (int i = 1; i < columns; i++) {
                grid.setPosition(margin + itemSpacing * i, rowY);
                grid.paint(g);
            }
            grid.setFrame(2);
            grid.setPosition(getWidth() - margin - itemSpacing, rowY);
            grid.paint(g);
        } else {

        	hud.drawPanelFrame(g, new int[]{margin + PanelRenderer.shadowColors.length, 
            rowY + PanelRenderer.shadowColors.length, 
            getWidth() - margin * 2 - PanelRenderer.shadowColors.length * 2, 
            itemHeight - PanelRenderer.shadowColors.length * 2});               
    	}     
    	paintItems(g);    
    }

    public final void paintCurrentItem(Graphics g) {
        paintItems(g);
    }

    /**
     * Height of the sprite the current cursor shows, chosen the same way as in moveCursor.
     */
    public final int getItemHeight() {
        if (overlay != null) {
            return overlay.getItemHeight();
        }
        if (itemMap[cursor] < 40) {
            return items[(itemMap[cursor] / 10)].height;
        }
        return items[2].height;
    }

    /**
     * Cursors 9 to 13 measure the combined picture that paintItems draws. Sheet 1 frames 0 to 2
     * use the fixed frameWidths, so itemMap 11 gives 102; frame 5 of that sheet falls through to
     * the sprite width.
     */
    public final int getItemWidth() {
        if (overlay != null) {
            return overlay.getItemWidth();
        }
        if ((cursor >= 9) && (cursor < 14)) {
            return items[(itemMap[9] / 10)].width + 5 + items[2].width;
        }
        if (itemMap[cursor] / 10 == 1 && itemMap[cursor] % 10 < frameWidths.length) {
            return frameWidths[(itemMap[cursor] % 10)];
        }
        if (itemMap[cursor] < 40) {
            return items[(itemMap[cursor] / 10)].width;
        }
        return items[2].width;
    }

    /**
     * A ladder row with this id counts in getChallenges as points 1 and stake rivalStake instead
     * of a stakes lookup.
     */
    public static byte SPECIAL_MODE = -2;
    public static int rivalStake = 5000;

    /**
     * Used as an index into three-entry arrays, so it must stay 0..2; saved with both the settings
     * and the series.
     */
    public byte difficulty = 1;
    /**
     * Ladder rows of {id, points}, sized in loadData to orderTable[0].length + 1. A lower index is
     * further ahead, and the player's row has id Constants.currentRow.
     */
    public int[][] board;
    /**
     * One {1-based ladder place, money} pair per attempt 0 to 4; lastHistory copies these pairs
     * when the career completes.
     */
    private int[][] history = new int[5][2];
    private int[][] lastHistory = new int[5][2];
    public int money;
    public int stake;
    private boolean hasPending;
    /**
     * Saved and loaded with progress; getLastPick hands out this same array, not a copy.
     */
    private int[] scratch = new int[3];
    public static String FIELD_NAME = "(1)";
    private int frame;
    private int[] animFrames = {0, 1, 2, 1, 2, 0, 0, 1, 2, 1, 0};
    public int trainings;
    private static ScreenScale overlay;
    private static Sprite grid;
    private static int rowY = 5;

    private int columns; 	//число столбцов
    public int itemHeight;
    private int itemSpacing;
    private static int margin = 5;

    public static int digitWidth;
    public static final int[] frameWidths = {32, 102, 66};

    /**
     * Index into itemMap set by selectItem.
     */
    private byte cursor;
    private Sprite[] items;
    /**
     * For values under 40, the tens digit is the sheet index 0 to 3 and the units digit the frame;
     * 40 and above mean items[2] frame value - 30.
     */
    private final byte[] itemMap = {37, 1, 11, 15, 2, 3, 4, 0, 15, 32, 32, 32, 32, 32, 31, 15, 15, 15, 15, 38, 35, 30, 33, 33, 33, 40, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 33, 34, 10, 41, 36, 6};

    public boolean careerComplete;
    /**
     * updateBoard uses entry 0 as the points gained per climb and entry 1 as the points lost.
     */
    private int[] scoreTable = {50, 25, 200, 300, 20};

    /**
     * Saved as two settings fields; -1 in the first slot makes chooseSide do nothing.
     */
    public int[] pendingMove = {-1, 0};

    public static boolean careerMode;

    public boolean newRecord;

    /**
     * Saved as the last fields of the progress record.
     */
    public int[] counts = {2, 2, 2, 2};
    public int softKeyHeight = 15; 
    public static int barOffset;
    /**
     * Stake rows per attempt, read from resource table "M" and indexed from their end by ladder
     * position.
     */
    public static int[][] stakes;
    public static int limit = 20;
    public static boolean seriesMode;
    public int[] seriesWins = new int[2];
    public int seriesFighter;

    private int barWidth; //ширина контуров полос заполнения
    private int barHeight;
    private String loadingText; //загружается
    /**
     * Indices into gameSelections that handleMessage reads for free play.
     */
    public static int slotCount = 4;
    public static int slotTime = 0;
    public static int slotRounds = 1;
    public static int slotDifficulty = 2;

    public int[] gameSelections = {0,0,0,0};

    public byte attempt;
    public byte moves; 			//ходы

    

    /**
     * Fills every row except the last from orderTable[attempt] in reverse order, and puts the
     * player last with 0 points at place board.length. For example, order {a, b, c, d} gives {d,
     * c, b, a, player} and place 5. Each order row must have at least board.length - 1 entries.
     */
    public final void initBoard() {
        for (int n = 0; n < board.length; n++) {
            if (n == board.length - 1) {
                board[n][0] = Constants.currentRow;
                board[n][1] = 0;
                history[attempt][0] = (n + 1);
            }
            else {
                board[n][0] = Constants.orderTable[attempt][(Constants.orderTable[attempt].length - 1 - n)];
                board[n][1] = 0;
            }
        }
    }                                          

    public final void resetSeriesWins() {
        seriesWins[0] = 0;
        seriesWins[1] = 0;
    }

    /**
     * Index 0 counts player wins and index 1 losses.
     */
    public final void countWin(boolean playerWon) {
        seriesWins[(playerWon ? 0 : 1)] += 1;
    } 

    /**
     * Saves fighter, difficulty and the two win counts; loadSeries reads them in this same order.
     */
    public final void saveSeries() {
        byte[][] parts = new byte[4][];
        int idx = 0;

        parts[idx++] = String.valueOf(seriesFighter).getBytes();
        parts[idx++] = String.valueOf(difficulty).getBytes();
        for (int i = 0; i < seriesWins.length; i++) {
            parts[idx++] = String.valueOf(seriesWins[i]).getBytes();
        }
        saveBytes(keySeries, Message.encode(parts));
        flushStore();
    }

    /**
     * Any failure while reading writes the current values back as the record.
     */
    public final void loadSeries() {
        try {
            Message reader = new Message(2, "", saveStore.readBytes(keySeries, false), null);
            seriesFighter = reader.readInt();
            difficulty = (byte)reader.readInt();
            for (int i = 0; i < seriesWins.length; i++) {
                seriesWins[i] = reader.readInt();
            }
        } catch (Exception e) {
            saveSeries();
        }
    }

    public final void destroy() {
        super.destroy();
    }

    /**
     * Returns 0 both for the top row and for an id that is not on the ladder.
     */
    public final int findRow(int id) {
        for (int n = 0; n < board.length; n++) {
            if (id == board[n][0]) {
                return n;
            }
        }
        return 0;
    }

    /**
     * The stake is read from the end of the attempt's row by board position. findRow returns 0
     * for an unknown id, so such rows get the last column's stake.
     */
    public final int getStake(int row) {
        // For example, with five stake columns, a row at index 1 uses stakes[attempt][3].
        return stakes[attempt][(stakes[0].length - 1 - findRow(row))];
    }

    /**
     * Each challenge row is {row id, points, stake}. Rows ahead of the player carry a negative stake,
     * rows behind a positive one. A SPECIAL_MODE entry ahead counts as points 1 and stake rivalStake. When
     * the money is below the stake of the row just ahead, only rows behind are listed. In that
     * case it returns null if the player is last.
     */
    public final int[][] getChallenges() {
        boolean hintShifted = false;
        int[][] result;
        // Only two rows are offered when the player is last or second to last, otherwise three.
        if ((board[(board.length - 1)][0] == Constants.currentRow) || (board[(board.length - 2)][0] == Constants.currentRow)) {
            result = new int[2][3]; 
        }
        else {
            result = new int[3][3];
        }
        // Finds whether the player cannot afford the row just ahead; if so, only rows behind are
        // offered.
        for (int n = 0; n < board.length; n++) {
            if ((board[n][0] == Constants.currentRow) && ((board[(n - 1)][0] != SPECIAL_MODE && money < getStake(board[(n - 1)][0])) || 
                (board[(n - 1)][0] == SPECIAL_MODE && money < rivalStake))) {
                if (n == board.length - 1) {
                    return null;
                }
                hintShifted = true;
                if (n == board.length - 2) {
                    result = new int[1][3];
                    break;
                }
                result = new int[2][3];
                break;
            }
        }
        for (int n = 0; n < board.length; n++) {
            if (n <= 0) 
                    {
                    	 if   (n == 0) 
                    	 { 
                    		 if (board[n][0] == Constants.currentRow) break; 
                    		 
                    	 }
        			}
            else if (board[n][0] == Constants.currentRow) {
                    	 // When the player is not last and can afford it, the first entry is the
                    	 // row ahead with a negative stake and the rest are rows behind. For
                    	 // example, a player at index 2 with three entries gets rows 1, 3 and 4.
                    	 if (n < board.length - 1) {
                                 if (!hintShifted) {
                                         if (board[(n - 1)][0] == SPECIAL_MODE) {
                                          result[0] = new int[]{board[(n - 1)][0], 1, -rivalStake};
                                         }
                                         else {
                                          result[0] = new int[]{board[(n - 1)][0], board[(n - 1)][1], -getStake(board[(n - 1)][0])};
                                         }
                                         for (int k = 0; k < result.length - 1; k++) { 
                                             result[(k + 1)] = new int[]{board[(n + (k + 1))][0], board[(n + (k + 1))][1], getStake(board[(n + (k + 1))][0])};
                                         }
                                       } 
                                 else { 
                                         for (int k = 0; k < result.length; k++) { 
                                              result[k] = new int[]{board[(n + 1 + k)][0], board[(n + 1 + k)][1], getStake(board[(n + 1 + k)][0])};
                                         }
                                       }
                                 break; 
                        	}
                         // When the player is last, every entry is a row ahead, nearest first,
                         // with negative stakes.
                         for (int k = 0; k < result.length; k++) 
                         { 
                            if (board[(n - k - 1)][0] == SPECIAL_MODE) 
                            {
                            	result[k] = new int[]{ board[(n - k - 1)][0], 1, -rivalStake}; } 
                            	else
                            		{
                                     result[k] = new int[]{board[(n - k - 1)][0], board[(n - k - 1)][1], -getStake(board[(n - k - 1)][0])};
                            		}   
                         }
                         break;  
                    }
            }
        return result;
    }

    /**
     * Money never drops below 0.
     */
    public final void loseMoney(int amount) {
        money = Math.max(0, money - amount);
    }

    /**
     * Returns 0 when the player's row is missing, the same value as for the top row.
     */
    public final int findCurrentRow() {
        for (int n = 0; n < board.length; n++) {
            if (board[n][0] == Constants.currentRow) {
                return n;
            }
        }
        return 0;
    }

    public final int[] getLastPick() {
        if (hasPending) {
            return scratch;
        }
        return null;
    }

    /**
     * Saves the whole settings record at once.
     */
    public final void setTrainings(int value) {
        trainings = value;
        saveSettings();
    }

    public final void setPendingMove(int[] data) {
        pendingMove = data;
        saveSettings();
    }

    /**
     * Only when a pick is pending: 80 percent of calls set a side, 30 percent of those choosing 1.
     * Overall that is side 1 in 24 percent of calls, side 2 in 56, and no change in 20.
     */
    public final void chooseSide() {
        if (pendingMove[0] == -1) {
            return;
        }
        if (randomInt(100) < 80) {
            if (randomInt(100) < 30) {
                pendingMove[1] = 1;
            } else {
                pendingMove[1] = 2;
            }
        }
    }

    /**
     * Finds the two rows' indices, which stay 0 for an id that is not found. If fromRow ends up
     * ahead of where it was, its row is taken out and put back at toRow's index with points
     * fromPos, and the rows between move down one place. Without that climb, only money changes
     * and fromPos and toPos go unused.
     */
    public final void updateBoard(int fromRow, int fromPos, int toRow, int toPos) {
        int[] fromNode = new int[3];
        int[] toNode = new int[3];
        int n;
        Vector temp = new Vector();
        for (n = 0; n < board.length; n++) {
            temp.addElement(board[n]);
            if (board[n][0] == toRow) {
                toNode[0] = n;
                toNode[1] = board[n][0];
                toNode[2] = toPos;
            } else if (board[n][0] == fromRow) {
                fromNode[0] = n;
                fromNode[1] = board[n][0];
                fromNode[2] = fromPos;
            }
        }
        if (toNode[0] < fromNode[0]) {
            temp.removeElementAt(fromNode[0]);
            temp.insertElementAt(new int[]{fromNode[1], fromNode[2]}, toNode[0]);
            // copyInto writes the reordered rows back into the same board array, which keeps its
            // length.
            temp.copyInto(board);
            temp.removeAllElements();
            history[attempt][0] = (findCurrentRow() + 1);
            chooseSide();
            if (fromRow == Constants.currentRow) {
                money += stake;
                history[attempt][1] = money;
                // moves counts places from the bottom; reaching index 0 makes it the full order
                // length, which ends the attempt and rebuilds the ladder.
                moves = ((byte)(Constants.orderTable[attempt].length - toNode[0]));
                if (moves == Constants.orderTable[attempt].length) {
                    setPendingMove(new int[]{pendingMove[0], 1});
                    nextAttempt();
                    initBoard();
                }
                
            } else {
                // Another row climbing costs the player a move, floored at 0, and the stake.
                moves = ((byte)Math.max(0, --moves));
                loseMoney(stake);
                history[attempt][1] = money;
            }
        } else if (fromRow == Constants.currentRow) {
            money += stake;
            history[attempt][1] = money;
        } else {
            loseMoney(stake);
            history[attempt][1] = money;
        }
        // Points use the index gap. A player climbing from index 4 to index 1 gains 50 + 50 * 2 /
        // 2 = 100. After a finished attempt the points go to the new ladder's player row.
        if (fromRow == Constants.currentRow) {
            board[findCurrentRow()][1] += scoreTable[0] + scoreTable[0] * (fromNode[0] - toNode[0] - 1) / 2;
        } else {
            board[findCurrentRow()][1] = Math.max(0, board[findCurrentRow()][1] - scoreTable[1] - scoreTable[1] * (fromNode[0] - toNode[0] - 1) / 2);
        }
        hasPending = false;
        // Clears trainings, which also saves the settings, and then saves progress.
        setTrainings(0);
        saveProgress();	
    }

    /**
     * Attempts run 0 to 4, each starting with 10000 money and no moves. After attempt 4 the career
     * is marked complete, history is copied into lastHistory, attempt wraps to 0 and pending picks
     * are cleared. newRecord is set when reaching attempt 2, 3 or 4, but not on the wrap.
     */
    public final void nextAttempt() {
        if (attempt < 4) {
            attempt = (byte)(attempt + 1);
            moves = 0;
            money = 10000;
        } else {
            careerComplete = true;
            attempt = 0;
            moves = 0;
            money = 10000;
            for (int n = 0; n < history.length; n++) {
                lastHistory[n] = new int[]{history[n][0], history[n][1]};
            }
            setPendingMove(new int[]{-1, 0});
        }
        if (attempt > 1) {
            newRecord = true;
        }
    }

    /**
     * Copies the starting values in tableQ and tableT into the working tableR and tableU, cell by
     * cell.
     */
    public final void resetTables() {
        for (int n = 0; n < Constants.tableR.length; n++) {
            for (int n2 = 0; n2 < Constants.tableR[n].length; n2++) {
                Constants.tableR[n][n2] = Constants.tableQ[n][n2];
            }
        }
        for (int n = 0; n < Constants.tableU.length; n++) {
            for (int n2 = 0; n2 < Constants.tableU[n].length; n2++) {
                Constants.tableU[n][n2] = Constants.tableT[n][n2];
            }
        }
    }

    /**
     * The record layout is board cells, history cells, scratch, moves, attempt, pending flag,
     * money, counts. Every value is stored as a decimal string. loadProgress must read the same
     * fields in the same order.
     */
    public final void saveProgress() {
        // The 4 counts moves, attempt, the pending flag and money. For example, a 6-row board,
        // five history pairs, three scratch values and four counts give 12 + 10 + 3 + 4 + 4 = 33
        // parts.
        byte[][] parts = new byte[board.length * board[0].length + history.length * history[0].length + 
        scratch.length + 4 + counts.length][];
        int idx = 0;
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                parts[(idx++)] = String.valueOf(board[i][j]).getBytes();
            }
        }
        for (int i = 0; i < history.length; i++) {
            for (int j = 0; j < history[i].length; j++) {
                parts[(idx++)] = String.valueOf(history[i][j]).getBytes();
            }
        }
        for (int i = 0; i < scratch.length; i++) {
            parts[(idx++)] = String.valueOf(scratch[i]).getBytes();
        }
        parts[(idx++)] = String.valueOf(moves).getBytes();
        parts[(idx++)] = String.valueOf(attempt).getBytes();
        parts[(idx++)] = String.valueOf(hasPending ? 1 : 0).getBytes();
        parts[(idx++)] = String.valueOf(money).getBytes();
        for (int i = 0; i < counts.length; i++) {
            parts[(idx++)] = String.valueOf(counts[i]).getBytes();
        }
        saveBytes(keyCareer, Message.encode(parts));
        flushStore();	
    }

    /**
     * Reads the fields in saveProgress's order. On any exception, the values in memory, some of
     * them maybe already read, are saved as the new record.
     */
    public final void loadProgress()
    {     
        try {
            Message reader = new Message(2, "", saveStore.readBytes(keyCareer, false), null);
            for (int i = 0; i < board.length; i++) {
                for (int j = 0; j < board[i].length; j++) {
                    board[i][j] = reader.readInt(); //загрузили данные
                }
            }
            for (int i = 0; i < history.length; i++) {
                for (int j = 0; j < history[i].length; j++) {
                    history[i][j] = reader.readInt();
                }
            }
            for (int i = 0; i < scratch.length; i++) {
                scratch[i] = reader.readInt();
            }
            moves = ((byte)reader.readInt());	
            attempt = ((byte)reader.readInt()); 
            
            hasPending = (reader.readInt()==1);
            money = reader.readInt();
            for (int i = 0; i < counts.length; i++) {
                counts[i] = reader.readInt();
            }
        } catch (Exception e) {
            saveProgress();	
        }
    }

    /**
     * Saves the player's rows of tableR and then tableU, found by currentRow - 100, so ids start
     * at 100. Values are saved as whole ints but loaded back as bytes.
     */
    public final void saveFighterStats() {
        byte[][] parts = new byte[Constants.tableR[0].length + Constants.tableU[0].length][];
        for (int i = 0; i < parts.length; i++) {
            if (i < Constants.tableR[0].length) {
                parts[i] = String.valueOf(Constants.tableR[(Constants.currentRow - 100)][i]).getBytes();
            }
            else {
                parts[i] = String.valueOf(Constants.tableU[(Constants.currentRow - 100)][(i - Constants.tableR[0].length)]).getBytes();
            }
        }
        saveBytes(keyFighterStats, Message.encode(parts));
        flushStore();
    }

    /**
     * Unlike the other loaders, it catches nothing, so a read failure reaches the caller.
     */
    public final void loadFighterStats() {
        Message reader = new Message(2, "", saveStore.readBytes(keyFighterStats, false), null);
        int n;
        for (n = 0; n < Constants.tableR[0].length; n++) {
            Constants.tableR[(Constants.currentRow - 100)][n] = ((byte)reader.readInt());
        }
        for (n = 0; n < Constants.tableU[0].length; n++) {
            Constants.tableU[(Constants.currentRow - 100)][n] = ((byte)reader.readInt());
        }
    }

    public final void saveFighter() {
        saveInt(keyFighter, Constants.currentRow);
        flushStore();	
    }

    /**
     * A read of Integer.MIN_VALUE falls back to fighter id 100.
     */
    public final void loadFighter() {
        int r;
        Constants.currentRow = ((byte)((r = saveStore.readInt(keyFighter)) == Integer.MIN_VALUE ? 100 : r));
    }

    /**
     * The ten fields must stay in the order loadSettings reads them.
     */
    public final void saveSettings() {
        byte[][] parts = new byte[10][]; 
        int idx = 0;

        parts[(idx++)] = String.valueOf(difficulty).getBytes(); 
        parts[(idx++)] = String.valueOf(careerEmpty ? 1 : 0).getBytes();
        parts[(idx++)] = String.valueOf(seriesEmpty ? 1 : 0).getBytes();
        parts[(idx++)] = String.valueOf(showTips ? 1 : 0).getBytes();
        parts[(idx++)] = String.valueOf(dirty ? 1 : 0).getBytes();
        parts[(idx++)] = String.valueOf(trainings).getBytes();
        parts[(idx++)] = String.valueOf(pendingMove[0]).getBytes();
        parts[(idx++)] = String.valueOf(pendingMove[1]).getBytes();
        parts[(idx++)] = String.valueOf(newRecord?1:0).getBytes();
        parts[(idx++)] = String.valueOf(soundOn ? 1 : 0).getBytes();
        
        
        
        saveBytes(keySettings, Message.encode(parts));
        flushStore();
    }

    /**
     * Reads the ten fields in saveSettings order; any failure saves the current values as the
     * record.
     */
    public final void loadSettings() {
        try {
            Message reader = new Message(2, "", saveStore.readBytes(keySettings, false), null);
            difficulty = ((byte)reader.readInt()); //Параметры сложности
            careerEmpty = (reader.readInt() == 1);
            seriesEmpty = (reader.readInt() == 1);
            showTips = (reader.readInt() == 1);
            dirty = (reader.readInt() == 1);
            trainings = (reader.readInt());
            pendingMove[0] = (reader.readInt());
            pendingMove[1] = (reader.readInt()); 
            newRecord  =  (reader.readInt() == 1);
            soundOn = (reader.readInt() == 1);
        } catch (Exception e) {
            saveSettings();	
        }
    }

    /**
     * Resource "C" gives the character tables; sub-tables 12, 13 and 16 are not assigned. groupA
     * takes the even-numbered tables A, C, E and so on, and groupB the odd-numbered ones. Resource
     * "M" gives stakes and orderTable, and board's size comes from the first order row. Resource
     * "A" fills the CarEngine tables.
     */
    public final void loadData() {
        int[][][][] tables;
        Constants.tableA = (tables = parseTable32(loadResource("C")))[0][0];
        Constants.tableB = tables[0][1];
        Constants.tableC = tables[0][2];
        Constants.tableD = tables[0][3];
        Constants.tableE = tables[0][4];
        Constants.tableF = tables[0][5];
        Constants.tableG = tables[0][6];
        Constants.tableH = tables[0][7];
        Constants.tableI = tables[0][8];
        Constants.tableJ = tables[0][9];
        Constants.tableK = tables[0][10];
        Constants.tableL = tables[0][11];

        Constants.tableN = tables[0][14];
        Constants.tableO = tables[0][15];

        Constants.tableQ = tables[0][17];
        Constants.tableR = tables[0][18];
        Constants.tableT = tables[0][19];
        Constants.tableU = tables[0][20];


        Constants.rowCache = new int[Constants.tableN.length][23];
        Constants.rowFlags = new byte[Constants.tableN.length][3];

        // The active tables point to the same arrays as tableR and tableU, so resetTables changes
        // them too.
        Constants.activeRows = Constants.tableR;
        Constants.activeCols = Constants.tableU;

        Constants.groupA = new int[][][]{Constants.tableA, Constants.tableC, Constants.tableE, 
            Constants.tableG, Constants.tableI, Constants.tableK};
        Constants.groupB = new int[][][]{Constants.tableB, Constants.tableD, Constants.tableF, 
            Constants.tableH, Constants.tableJ, Constants.tableL};


        stakes = (tables = parseTable32(loadResource("M")))[0][0];
        Constants.orderTable = tables[0][1];

        board = new int[(Constants.orderTable[0].length + 1)][2];
        CarEngine.carTable = (tables = parseTable32(loadResource("A")))[0][0];
        CarEngine.carTimes = tables[0][1];
        CarEngine.carSpeeds = tables[0][2];
    }
}
