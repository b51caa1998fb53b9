package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Combined panel, arrow and HUD renderer.
 * Renders panel backgrounds, directional arrows, scroll indicators,
 * scrolling text areas with a selection highlight, popups and labels.
 */
public final class PanelRenderer {

	private byte frame;
	private int[] textBounds; //wrapped text area [x, y, w, h]
	private int maxVisible; //visible line count in wrapped mode
	private boolean centered; //centered text flag
	private int partialOffset; //current scroll sub-offset in partial mode
	private static PanelRenderer instance;
	//render state
	public int tabY; //y position of tab arrow
	private int startBlock; //first visible wrapped block
	private GameFont font;
	public int[] panelBounds; //panel rect [x, y, w, h]
	private int[] listArrowPos; //scroll arrow position in list mode
	private int width;
	private int visibleLines; //visible line count in list mode
	private int[] wrappedArrowPos; //scroll arrow position in wrapped mode
	private int[] cursorSize; //selection highlight [w, h]
	private int wrapOffset; //wrapped lines counted in the visible block range
	private Sprite imgTabs;
	//scroll state
	public int cursor; //selected block index
	public int lineSpacing = 2; //spacing between lines
	private int defaultBgColor = 0xAAAAAA;
	//selection highlight color
	private int cursorColor = defaultBgColor;
	private int arrowX;
	private int arrowY;
	private boolean pointsUp;
	private int arrowWidth = 9;
	public static int arrowHeight = 7;
	private boolean highlighted;
	private boolean pointsLeft; //horizontal flip
	//display mode
	private byte mode;
	private static final byte listMode = 0;
	private static final byte scrollMode = 2;
	private int tabX;
	private int tabHeight = 11; //arrow height
	public int tabWidth = 6; //arrow width
	private int lineCount;
	private Sprite nextIcon;
	private Sprite prevIcon;
	private String tickerText; //scrolling ticker
	private int scrollOffset = 0; //scroll animation offset
	private String[] lines; //text lines
	private String[] textLines; //wrapped scrolling lines
	private String[][] wrappedLines;
	private int tickerPeriod = 100 * ResourceUtil.limit / ScreenScale.scaleFactor;
	private int linePeriod = 200 * ResourceUtil.limit / ScreenScale.scaleFactor;
	private int endBlock;
	private int topLine; //first visible line index
	private int scrollState;
	private int wrapCount;
	private int skippedLines;

	// --- Text scroller data ---
	private String[] labels; //popup label strings
	private Sprite tabIcon;
	// --- Popup state ---
	private boolean active = false;
	public int topBarHeight;
	public int bottomBarHeight;
	private Sprite scrollUpIcon;
	private static ResourceUtil canvas = null;
	public static int[] sceneSize = new int[]{528,160};
	private int[] itemOffsets;
	public static int[] outerGlowColors = new int[]{11434790, 15456143, 8404241};
	public static int[] shadowColors = new int[]{12951635, 7818004, 11106351, 5383939};
	public static int[] bevelColors = new int[]{7756336, 4075290};
	private Sprite[] digitImages;
	private Sprite bannerImage;
	private int itemPeriod = 100 * ResourceUtil.limit / ScreenScale.scaleFactor;
	private byte kind = 0;
	private int centerX;
	private int centerY;
	private String[] itemLabels;
	public static int bottomMargin = 25;
	public static int defaultTopBar = 64;
	public static int headerHeight = 28;
	public static int defaultBarHeight = 6;
	private final int[][] stripeHeights = new int[][]{
	{5, 13, 26, 68, 4, 5, 47},
	{5, 12, 16, 19, 3, 4, 38}};
	private final int[] baseY = new int[]{95-ResourceUtil.barOffset, 103-ResourceUtil.barOffset};
	private final int[] stepY = new int[]{5, 9};
	private final int[] bandHeights = new int[]{3, 4, 4, 6, 33};
	private final int[] markerX = new int[] {148, 228};
	private int barWidth;
	private int barHeight;
	private byte prefix = 0;
	private final int[] bandColor = new int[]{930931, 1793970, 3253468, 4382190, 11465723};
	public static int[] cornerSizes = new int[]{52,11,42,7};
	public static int mirrorOffset = 12;
	private final int[] edgeOffsets = new int[]{5, -17};
	private final int[][] stripeColors = new int[][]{
	{7960953, 8816262, 10263708, 11053995, 6184541, 7961990, 8554130},
	{4601658, 9263676, 14201908, 12370556, 8141329, 3416847, 2233614}};

	private PanelRenderer(GameFont font, int width) {
		this.font = font;
		this.width = width;
	}

	public final void loadLabels() {
		// Loaded once and kept until releaseAll; later calls only reset kind.
		if (labels == null) {
			labels = new String[3];

			for(int n = 0; n < labels.length; ++n) {
				labels[n] = canvas.getString("EC" + (n + 2));
			}
		}

		kind = 0;
	}

	public final void advanceFrame() {
		if (active) {
			++frame;
		}
	}

	/**
	 * Shows a popup with a number drawn before the label.
	 * Same as showAt but also stores the number.
	 */
	public final void showWithPrefix(byte kind, byte prefix, int x, int y) {
		showAt(kind, x, y);
		// showAt leaves prefix unchanged; it is set here, and only hide() or the end of the popup
		// reset it to 0.
		this.prefix = prefix;
	}

	/**
	 * Activates a popup at the given position.
	 * Initializes position and kind, resets frame counter.
	 */
	public final void showAt(byte kind, int x, int y) {
		active = true;
		this.kind = kind;
		frame = 0;
		centerX = x;
		// centerY is lifted by half the font height, and the label is drawn one more font height
		// above that.
		centerY = y - font.getHeight()/2;
	}

	/**
	 * Draws the popup if active.
	 * Three phases: dot -> flat ellipse -> label text.
	 * Hides itself from frame 20 on.
	 */
	public final void drawPopup(Graphics g) {
		if (active) {
			// Frame 0 draws a dot, frames 1 and 2 a flat ellipse, and frames 3 to 19 the label.
			// The popup switches itself off on the first draw at frame 20 or later.
			if (frame < 1) {
				//start at dot
				g.setColor(16760177);
				g.fillArc(centerX - 5, centerY - 4, 10, 8, 0, 360);
				g.setColor(16775884);
				g.fillArc(centerX - 3, centerY - 2, 6, 4, 0, 360);
			} else if (frame < 3) {
				//flat horizontal ellipse
				g.setColor(16775884);
				g.fillArc(centerX - 47, centerY - 2, 94, 4, 0, 360);
			} else if (frame < 20) {
				//label text
				if (kind != 3) {
					// labels holds strings "EC2".."EC4" at indexes 0..2, so kind must be 2, 3 or
					// 4.
					font.drawString(g, labels[kind-2], centerX - font.stringWidth(labels[kind-2])/2, centerY - font.getHeight());
				} else {
					// Kind 3 shows the stored prefix number before its label.
					font.drawString(g, prefix + " " + labels[kind-2], centerX - font.stringWidth(prefix + " " + labels[kind-2])/2, centerY - font.getHeight());
				}
			} else {
				//done
				active = false;
				prefix = 0;
			}
		}
	}

	/**
	 * Immediately hides the popup.
	 */
	public final void hide() {
		active = false;
		prefix = 0;
	}

	/**
	 * Returns the lowest popup kind that has a label.
	 */
	public final int getPopupKindBase() {
		// Matches the kind-2 indexing into labels.
		return 2;
	}

	/**
	 * Sets the arrow position.
	 */
	public final void setPosition(int x, int y) {
		arrowX = x;
		arrowY = y;
	}

	/**
	 * Sets arrow direction.
	 *
	 * @param dir 0=pointing up, non-zero=pointing down
	 */
	public final void setArrowDirection(int dir) {
		// 0 gives an arrow with its tip at the top; any other value gives one with its tip at the
		// bottom.
		pointsUp = dir == 0;
	}

	/**
	 * Draws a single triangular arrow in two shades.
	 * Points up or down based on the pointsUp flag.
	 */
	public final void drawArrow(Graphics g) {
		g.setColor(7211776);
		if (pointsUp) {
			// Drawn as two right triangles split at (arrowWidth + 1) / 2, which is 5 for width 9:
			// a dark left half and a bright right half.
			g.fillTriangle(arrowX, arrowY + arrowHeight, arrowX + (arrowWidth + 1) / 2, arrowY, arrowX + (arrowWidth + 1) / 2, arrowY + arrowHeight);
		} else {
			g.fillTriangle(arrowX, arrowY, arrowX + (arrowWidth + 1) / 2, arrowY + arrowHeight, arrowX + (arrowWidth + 1) / 2, arrowY);
		}
		g.setColor(16725760);
		if (pointsUp) {
			g.fillTriangle(arrowX + (arrowWidth + 1) / 2, arrowY + arrowHeight, arrowX + (arrowWidth + 1) / 2, arrowY, arrowX + arrowWidth, arrowY + arrowHeight);
		} else {
			g.fillTriangle(arrowX + (arrowWidth + 1) / 2, arrowY, arrowX + (arrowWidth + 1) / 2, arrowY + arrowHeight, arrowX + arrowWidth, arrowY);
		}
	}

	/**
	 * Returns arrow width in pixels.
	 */
	public final int getArrowWidth() {
		// The drawn triangle spans arrowWidth + 1 pixels, since the fill includes both end
		// columns.
		return arrowWidth + 1;
	}

	/**
	 * Returns arrow height in pixels.
	 */
	public final int getArrowHeight() {
		return arrowHeight;
	}

	/**
	 * Drops the tab icon reference.
	 */
	public final void clearTabIcon() {
		if (tabIcon != null) { tabIcon = null; }
	}

	/**
	 * Sets the tab arrow position.
	 */
	public final void setTabPosition(int x, int y) {
		tabX = x;
		tabY = y;
	}

	/**
	 * Sets highlight state (changes arrow color scheme).
	 */
	public final void setHighlighted(int state) {
		highlighted = state != 0;
	}

	/**
	 * Sets horizontal flip for tab arrow.
	 */
	public final void setFlipped(boolean flipped) {
		// Stored inverted: passing false draws the mirrored shape.
		pointsLeft = !flipped;
	}

	/**
	 * Draws the tab arrow as two filled triangles.
	 * Changes color when highlighted. Supports horizontal flip.
	 */
	public final void paintArrow(Graphics g) {
		//upper half — color changes when highlighted
		if (highlighted) {
			g.setColor(4381439);
		} else {
			g.setColor(16725760);
		}
		if (pointsLeft) {
			// The tab is split at (tabHeight + 1) / 2, which is 6 of 12 rows. The upper and lower
			// triangles meet there in two shades.
			g.fillTriangle(tabX + tabWidth, tabY, tabX + tabWidth, tabY + (tabHeight + 1) / 2, tabX, tabY + (tabHeight + 1) / 2);
		} else {
			g.fillTriangle(tabX, tabY, tabX + tabWidth, tabY + (tabHeight + 1) / 2, tabX, tabY + (tabHeight + 1) / 2);
		}
		//lower half — darker shade
		if (highlighted) {
			g.setColor(2601983);
		} else {
			g.setColor(7211776);
		}
		if (pointsLeft) {
			g.fillTriangle(tabX + tabWidth, tabY + (tabHeight + 1) / 2, tabX + tabWidth, tabY + tabHeight, tabX, tabY + (tabHeight + 1) / 2);
		} else {
			g.fillTriangle(tabX, tabY + (tabHeight + 1) / 2, tabX + tabWidth, tabY + (tabHeight + 1) / 2, tabX, tabY + tabHeight);
		}
	}

	/**
	 * Returns tab arrow height.
	 */
	public final int getTabHeight() {
		return tabHeight + 1;
	}

	/**
	 * Draws scroll arrows (up and down) for a scrollable area.
	 * Skips arrows that are at their boundary (nothing to scroll there).
	 */
	private void drawScrollArrow(Graphics g, int[] pos, int totalLines, int visibleLines, int topLine) {
		// No arrows are drawn when everything fits. The down arrow is skipped at the last page and
		// the up arrow at the top.
		if (visibleLines < totalLines) {
			//draw down arrow (if not at end)
			if (imgTabs != null) {
				if (topLine != totalLines - visibleLines) {
					imgTabs.setFrame(1);
					imgTabs.setPosition(pos[0], pos[1]);
					imgTabs.paint(g);
				}
				//draw up arrow (if not at top)
				if (topLine != 0) {
					imgTabs.setFrame(0);
					// The up arrow sits directly left of the down arrow, with or without a
					// sprite.
					imgTabs.setPosition(pos[0] - imgTabs.width, pos[1]);
					imgTabs.paint(g);
				}
			} else {
				//down arrow
				if (topLine != totalLines - visibleLines) {
					setArrowDirection(1);
					setPosition(pos[0], pos[1]);
					drawArrow(g);
				}
				//up arrow
				if (topLine != 0) {
					setArrowDirection(0);
					setPosition(pos[0] - getArrowWidth(), pos[1]);
					drawArrow(g);
				}
			}
		}
	}

	/**
	 * Draws an inset panel with equal left/right and top/bottom margins.
	 * Delegates to drawInsetPanel.
	 */
	public final void drawCenteredPanel(Graphics g, int x, int y) {
		// y is used as both top and bottom margin, and x as both left and right.
		drawInsetPanel(g, y, x, y, x);
	}

	/**
	 * Draws a panel with specified margins.
	 *
	 * @param g     screen Graphics
	 * @param top   top inset margin
	 * @param right right inset margin
	 * @param bot   bottom inset margin
	 * @param left  left inset margin
	 */
	public final void drawInsetPanel(Graphics g, int top, int right, int bot, int left) {
		// Panel size is the canvas size minus opposite margins.
		paintPanelFrame(g, new int[]{left, top, canvas.getWidth() - left - right, canvas.getHeight() - top - bot});
	}

	/**
	 * Draws the text lines of the current mode.
	 * Renders visible lines, optionally with scroll arrows.
	 *
	 * @param g       screen Graphics
	 * @param arrows  true to draw scroll arrows
	 */
	public final void paintContent(Graphics g, boolean arrows) {
		if (mode == listMode) {
			// visibleLines is capped at lineCount, and scroll keeps topLine at or below lineCount
			// - visibleLines, so this stays inside lines.
			int endLine = topLine + visibleLines;
			for (int n = topLine; n < endLine; ++n) {
				if (lines[n] != null) {
					// Centering uses the width given at construction, not the panel width.
					if (centered) {
						font.drawString(g, lines[n], width / 2 - font.stringWidth(lines[n]) / 2,
								panelBounds[1] + (n - topLine) * (font.getHeight() + lineSpacing));
					} else {
						font.drawString(g, lines[n], panelBounds[0],
								panelBounds[1] + (n - topLine) * (font.getHeight() + lineSpacing));
					}
				}
			}
			if (arrows) { drawScrollArrow(g, listArrowPos, lineCount, visibleLines, topLine); }
		} else if (mode == scrollMode) {
			int visibleLineIndex = 0;
			int savedColor = g.getColor();
			for (int m = startBlock; m <= endBlock; ++m) {
				int startLine;
				int endLineBlock;
				// -2 means the first block is cut at the top and -1 that the last block is cut at
				// the bottom. partialOffset lines are skipped at that edge.
				if (m == startBlock && scrollState == -2) {
					//draw only partially visible part of first block
					startLine = partialOffset;
					endLineBlock = wrappedLines[m].length;
				} else if (m == endBlock && scrollState == -1) {
					//draw only partially visible part of last block
					startLine = 0;
					endLineBlock = wrappedLines[m].length - partialOffset;
				} else {
					//draw all
					startLine = 0;
					endLineBlock = wrappedLines[m].length;
				}
				for (int i = startLine; i < endLineBlock; ++i) {
					if (m == cursor) {
						g.setColor(cursorColor);
						if (centered) {
							// The highlight is centered vertically on the text line: half of the
							// extra height above it, plus one pixel.
							g.fillRect(width / 2 - cursorSize[0] / 2,
									textBounds[1] + visibleLineIndex * (font.getHeight() + lineSpacing) - (cursorSize[1] - font.getHeight()) / 2 - 1,
									cursorSize[0], cursorSize[1]);
						} else {
							// The highlight is centered horizontally on the text area, whether it
							// is wider or narrower than the area.
							g.fillRect(textBounds[0] + (textBounds[2] - cursorSize[0]) / 2,
									textBounds[1] + visibleLineIndex * (font.getHeight() + lineSpacing) - (cursorSize[1] - font.getHeight()) / 2 - 1,
									cursorSize[0], cursorSize[1]);
						}
						g.setColor(savedColor);
					}
					if (centered) {
						font.drawString(g, wrappedLines[m][i],
								width / 2 - font.stringWidth(wrappedLines[m][i]) / 2,
								textBounds[1] + visibleLineIndex * (font.getHeight() + lineSpacing));
					} else {
						font.drawString(g, wrappedLines[m][i],
								textBounds[0],
								textBounds[1] + visibleLineIndex * (font.getHeight() + lineSpacing));
					}
					// Counts drawn rows across blocks so every line gets the next y slot whatever
					// block it comes from.
					++visibleLineIndex;
				}
			}
			if (arrows) {
				// The top-line index for the arrows is the line count of the blocks before
				// startBlock, plus the hidden lines when the first block is cut at the top.
				drawScrollArrow(g, wrappedArrowPos, wrapCount, maxVisible, skippedLines + (scrollState == -2 ? partialOffset : 0));
			}
		}
	}

	/**
	 * Scrolls the panel content by one line in the specified direction.
	 *
	 * @param direction (-1=up, -2=down)
	 */
	public final void scroll(int[] direction) {
		if (mode == listMode) {
			if (direction[0] == -1) {
				//scroll up
				if (topLine > 0) { --topLine; }
			} else if (direction[0] == -2) {
				//scroll down
				if (topLine < lineCount - visibleLines) { ++topLine; }
			}
		} else if (mode == scrollMode) {
			// Wrapped mode keeps a window of whole blocks startBlock..endBlock. wrapOffset is the
			// total wrapped line count of that window, and partialOffset is how many of those
			// lines do not fit. scrollState -1 hides the overflow at the bottom of endBlock, and
			// -2 hides it at the top of startBlock.
			if (direction[0] == -1) {
				//scroll up
				if (cursor > startBlock) {
					--cursor;
					if (cursor == startBlock) {
						//partially-visible block at top
						while (wrapOffset > maxVisible && wrapOffset - wrappedLines[endBlock].length >= maxVisible) {
							wrapOffset -= wrappedLines[endBlock].length;
							--endBlock;
						}
						scrollState = -1;
						partialOffset = wrapOffset - maxVisible;
					}
				} else if (cursor == startBlock && startBlock > 0) {
					--startBlock;
					--cursor;
					wrapOffset += wrappedLines[startBlock].length;
					skippedLines -= wrappedLines[startBlock].length;
					while (wrapOffset > maxVisible && wrapOffset - wrappedLines[endBlock].length >= maxVisible) {
						wrapOffset -= wrappedLines[endBlock].length;
						--endBlock;
					}
					scrollState = -1;
					partialOffset = wrapOffset - maxVisible;
				}
			} else if (direction[0] == -2) {
				//scroll down
				if (cursor < endBlock) {
					++cursor;
					if (cursor == endBlock) {
						//partially visible block at bottom
						while (wrapOffset > maxVisible && wrapOffset - wrappedLines[startBlock].length >= maxVisible) {
							wrapOffset -= wrappedLines[startBlock].length;
							skippedLines += wrappedLines[startBlock].length;
							++startBlock;
						}
						scrollState = -2;
						partialOffset = wrapOffset - maxVisible;
					}
				} else if (cursor == endBlock && endBlock < wrappedLines.length - 1) {
					++endBlock;
					++cursor;
					wrapOffset += wrappedLines[endBlock].length;
					while (wrapOffset > maxVisible && wrapOffset - wrappedLines[startBlock].length >= maxVisible) {
						wrapOffset -= wrappedLines[startBlock].length;
						skippedLines += wrappedLines[startBlock].length;
						++startBlock;
					}
					scrollState = -2;
					partialOffset = wrapOffset - maxVisible;
				}
			}
		}
	}

	// --- Static helpers ---

	/**
	 * Returns the singleton instance.
	 *
	 * @param font         GameFont for measuring text
	 * @param screenWidth  screen width
	 */
	public static final PanelRenderer getInstance(GameFont font, int screenWidth) {
		// font and width are used only on the first call; later arguments are ignored.
		if (instance == null) {
			instance = new PanelRenderer(font, screenWidth);
		}
		return instance;
	}

	/**
	 * Sets the canvas used for sprite and text loading.
	 */
	public static final void setCanvas(ResourceUtil canvas) {
		PanelRenderer.canvas = canvas;
	}

	// --- Mode: Wrapped text (selection highlight + scroll) ---

	/**
	 * Sets the selection highlight color.
	 *
	 * @param unused unused (ignored)
	 * @param unused2   unused (ignored)
	 * @param color  highlight color
	 */
	public final void setCursorColor(int unused, int unused2, int color) {
		// Only the third argument is used.
		cursorColor = color;
	}

	/**
	 * Sets the line spacing.
	 * Re-calculates visible lines count.
	 */
	public final void setLineSpacing(int spacing) {
		lineSpacing = spacing;
		// Recomputes only once a list area has been set. In wrapped mode it also recounts the
		// wrapped lines per page and trims the block window from the bottom, as scroll does.
		if (panelBounds != null) {
			visibleLines = Math.min(panelBounds[3] / (font.getHeight() + spacing), lineCount);
			if (mode == scrollMode) {
				maxVisible = Math.min(textBounds[3] / (font.getHeight() + spacing), wrapCount);
				while (wrapOffset > maxVisible
						&& wrapOffset - wrappedLines[endBlock].length >= maxVisible) {
					wrapOffset -= wrappedLines[endBlock].length;
					--endBlock;
				}
				scrollState = -1;
				partialOffset = wrapOffset - maxVisible;
			}
		}
	}

	/**
	 * Sets up the panel for scrollable text with a selection highlight.
	 * Wraps text line by line to fit the text area.
	 *
	 * @param texts     array of text strings to display
	 * @param textBounds [x, y, width, height] text area
	 * @param cursorSize [width, height] of selection highlight
	 * @param scrollBarArea [x, y, w, h] for scroll arrow positioning
	 * @param centered centered text rendering
	 */
	public final void setLines(String[] texts, int[] textBounds, int[] cursorSize, int[] scrollBarArea, boolean centered) {
		this.textBounds = textBounds;
		this.wrappedArrowPos = scrollBarArea;
		this.cursorSize = cursorSize;
		this.centered = centered;
		wrapCount = 0;
		wrapOffset = 0;
		startBlock = 0;
		endBlock = 0;
		cursor = 0;
		skippedLines = 0;
		scrollState = 0;
		partialOffset = 0;
		// Lines per page: text area height divided by line pitch (font height plus lineSpacing).
		maxVisible = textBounds[3] / (font.getHeight() + lineSpacing);
		wrappedLines = new String[texts.length][];
		if (textBounds != null && texts != null) {
			//wrap each text string individually
			for (int n = 0; n < texts.length; ++n) {
				wrappedLines[n] = font.wrap(texts[n], textBounds[2]);
				wrapCount += wrappedLines[n].length;
			}
			//find visible block range
			for (int n = 0; n < texts.length; ++n) {
				if (wrapOffset < maxVisible) {
					wrapOffset += wrappedLines[n].length;
					++endBlock;
				}
				// If all blocks together are shorter than maxVisible, this never runs and
				// every block is drawn whole.
				if (wrapOffset >= maxVisible) {
					scrollState = -1;
					partialOffset = wrapOffset - maxVisible;
					break;
				}
			}
			--endBlock;
		}
		// Clamped after the block range is found, so a short text reports no more visible lines
		// than it has.
		maxVisible = Math.min(maxVisible, wrapCount);
		mode = scrollMode;
	}

	// --- Mode: List (plain text lines with scrollbar) ---

	/**
	 * Sets up the panel for a simple text block with scrolling.
	 * Splits text into wrapped lines using GameFont.
	 *
	 * @param text       text string to display
	 * @param bounds     [x, y, w, h] panel bounds
	 * @param scrollArea [x, y, w, h] scroll bar area
	 * @param centered   centered text rendering
	 */
	public final void setText(String text, int[] bounds, int[] scrollArea, boolean centered) {
		this.listArrowPos = scrollArea;
		this.centered = centered;
		topLine = 0;
		// With null bounds the previous lines and bounds are kept.
		if (bounds != null) {
			this.panelBounds = bounds;
			lines = font.wrap(text, bounds[2]);
		}
		lineCount = lines.length;
		// The visible count is capped at the line count, so short text never indexes past the end.
		visibleLines = Math.min(panelBounds[3] / (font.getHeight() + lineSpacing), lineCount);
		mode = listMode;
	}

	/**
	 * Sets up the panel with a pre-split list of text lines.
	 *
	 * @param lines      array of text lines to display
	 * @param bounds     [x, y, w, h] panel bounds
	 * @param scrollArea [x, y, w, h] scroll bar area
	 * @param centered   centered text rendering
	 */
	public final void setLines(String[] lines, int[] bounds, int[] scrollArea, boolean centered) {
		this.panelBounds = bounds;
		this.listArrowPos = scrollArea;
		this.centered = centered;
		this.lines = lines;
		topLine = 0;
		lineCount = this.lines.length;
		visibleLines = Math.min(bounds[3] / (font.getHeight() + lineSpacing), lineCount);
		mode = listMode;
	}

	/**
	 * Releases cached text lines, bounds and the arrow sprite.
	 */
	public final void reset() {
		// Blocks are cleared before the array is dropped. With imgTabs null, scroll arrows fall
		// back to drawn triangles.
		if (wrappedLines != null) {
			for (int n = 0; n < wrappedLines.length; ++n) {
				wrappedLines[n] = null;
			}
			wrappedLines = null;
		}
		lines = null;
		panelBounds = null;
		textBounds = null;
		listArrowPos = null;
		wrappedArrowPos = null;
		cursorSize = null;
		if (imgTabs != null) {
			imgTabs.release();
			imgTabs = null;
		}
		ResourceUtil.release(itemLabels);
		itemLabels = null;
		itemOffsets = null;
	}

	/**
	 * Releases scroll up icon sprite only.
	 */
	public final void releaseScrollUpIcon() {
		if (scrollUpIcon != null) {
			scrollUpIcon.release();
			scrollUpIcon = null;
		}
	}

	/**
	 * Releases the icon sprites and label strings.
	 */
	public final void releaseAll() {
		if (nextIcon != null) {
			nextIcon.release();
			nextIcon = null;
		}
		if (prevIcon != null) {
			prevIcon.release();
			prevIcon = null;
		}
		ResourceUtil.release(labels);
		labels = null;
	}

	/**
	 * Deallocates the ticker text string.
	 */
	public final void clearTicker() {
		if (tickerText != null) { tickerText = null; }
	}

	/**
	 * Deallocates scrolling line data.
	 */
	public final void clearTextLines() {
		ResourceUtil.release(textLines);
		textLines = null;
	}

	/**
	 * Deallocates item label data.
	 */
	public final void clearItems() {
		ResourceUtil.release(itemLabels);
		itemLabels = null;
	}

	/**
	 * Advances the ticker scroll animation by one frame.
	 * Loops via modulo tickerPeriod.
	 */
	public final void tickTicker() {
		// Shares scrollOffset with tickLines. setTicker and setScrollText each reset it to 0.
		if (tickerText != null) { scrollOffset = ++scrollOffset % tickerPeriod; }
	}

	/**
	 * Advances the scrolling lines animation by one frame.
	 * Loops via modulo linePeriod.
	 */
	public final void tickLines() {
		if (textLines != null) { scrollOffset = ++scrollOffset % linePeriod; }
	}

	/**
	 * Advances all item label scroll animations by one frame.
	 * Each item has independent scroll offset looping via modulo itemPeriod.
	 */
	public final void tickItems() {
		if (itemLabels != null) {
			for (int n = 0; n < itemLabels.length; ++n) {
				if (itemLabels[n] != null) {
					// Each item loops on its own offset. itemOffsets always has the length given
					// to setItemCount, the same as itemLabels.
					itemOffsets[n] = ++itemOffsets[n] % itemPeriod;
				}
			}
		}
	}

	// --- Mode: Background ---

	/**
	 * Draws a panel background: a stepped outer border, then a two-tone fill.
	 *
	 * @param g      screen Graphics
	 * @param rect   [x, y, w, h] bounding rectangle
	 * @param inset  true for the brighter fill
	 */
	public final void drawBackground(Graphics g, int[] rect, boolean inset) {
		//outer border — one rect per color
		for (int n = 0; n < outerGlowColors.length; ++n) {
			// Layer n extends outerGlowColors.length - n pixels past each side, 3 down to 1. Each
			// layer is drawn inside the previous, giving a stepped border.
			g.setColor(outerGlowColors[n]);
			g.fillRect(rect[0] - outerGlowColors.length + n,
					rect[1] - outerGlowColors.length + n,
					rect[2] + (outerGlowColors.length - n) * 2,
					rect[3] + (outerGlowColors.length - n) * 2);
		}
		if (inset) {
			//brighter fill
			g.setColor(8743);
			// The second fill is 3 px shorter in both directions, leaving a 3 px strip of the
			// first color on the right and bottom.
			g.fillRect(rect[0], rect[1], rect[2], rect[3]);
			g.setColor(16975);
			g.fillRect(rect[0], rect[1], rect[2] - 3, rect[3] - 3);
		} else {
			//darker fill
			g.setColor(5651);
			g.fillRect(rect[0], rect[1], rect[2], rect[3]);
			g.setColor(8743);
			g.fillRect(rect[0], rect[1], rect[2] - 3, rect[3] - 3);
		}
	}

	/**
	 * Draws a panel background (darker fill).
	 */
	public final void paintPanelFrame(Graphics g, int[] rect) {
		drawBackground(g, rect, false);
	}

	/**
	 * Draws a panel frame.
	 * Stepped rounded border + dark fill + lighter lower half.
	 */
	public final void drawPanelFrame(Graphics g, int[] rect) {
		//stepped rounded border
		for (int n = 0; n < shadowColors.length; ++n) {
			// Four rounded layers, extending 4 down to 1 pixel past each side.
			g.setColor(shadowColors[n]);
			g.fillRoundRect(rect[0] - shadowColors.length + n,
					rect[1] - shadowColors.length + n,
					rect[2] + (shadowColors.length - n) * 2,
					rect[3] + (shadowColors.length - n) * 2, 3, 3);
		}
		//dark fill
		g.setColor(526855);
		g.fillRect(rect[0], rect[1], rect[2], rect[3]);
		//lighter lower half
		g.setColor(2830378);
		// Lower half, inset 3 px on the left and right.
		g.fillRect(rect[0] + 3, rect[1] + rect[3] / 2 + 3,
				rect[2] - 6, rect[3] / 2 - 4);
	}

	/**
	 * Draws a border frame with beveled edges.
	 * Shadow layer + outer frame + inner dark rect.
	 */
	public final void drawBorder(Graphics g, int[] rect) {
		//bevel shadow — offset rounded rect
		g.setColor(bevelColors[1]);
		// The shadow extends 2 px past the rect (bevelColors.length), the frame 1 px, and the
		// black inside covers the rect itself.
		g.fillRoundRect(rect[0] - bevelColors.length, rect[1] - bevelColors.length,
				rect[2] + bevelColors.length * 2, rect[3] + bevelColors.length * 2,
				3, 3);
		//outer frame
		g.setColor(bevelColors[0]);
		g.fillRect(rect[0] - bevelColors.length + 1, rect[1] - bevelColors.length + 1,
				rect[2] + (bevelColors.length - 1) * 2,
				rect[3] + (bevelColors.length - 1) * 2);
		//inner dark area
		g.setColor(0);
		g.fillRect(rect[0], rect[1], rect[2], rect[3]);
	}

	// --- Mode: Ticker/Scroller ---

	/**
	 * Starts a new ticker with the given text.
	 * Replaces any existing ticker text.
	 */
	public final void setTicker(String text) {
		tickerText = null;
		tickerText = text;
		scrollOffset = 0;
	}

	/**
	 * Sets up a multi-line scrolling text display.
	 * Wraps the text using GameFont with the given width.
	 */
	public final void setScrollText(String text, int width) {
		ResourceUtil.release(textLines);
		textLines = null;
		textLines = font.wrap(text, width);
		scrollOffset = 0;
	}

	/**
	 * Allocates item label and offset arrays.
	 */
	public final void setItemCount(int count) {
		// Offsets restart at 0 for the new count.
		ResourceUtil.release(itemLabels);
		itemLabels = null;
		itemOffsets = null;
		itemLabels = new String[count];
		itemOffsets = new int[count];
	}

	/**
	 * Sets an item label with scroll offset.
	 */
	public final void setItemText(String label, int index, int offset) {
		itemLabels[index] = null;
		itemLabels[index] = label;
		itemOffsets[index] = offset;
	}

	/**
	 * Draws the ticker text with horizontal scrolling animation.
	 * If text is wider than the area, scrolls left then reverses.
	 *
	 * @param g      screen Graphics
	 * @param x      area x
	 * @param y      area y
	 * @param w      area width
	 * @param h      area height
	 * @param centered text centering
	 */
	public final void paintTicker(Graphics g, int x, int y, int w, int h, boolean centered) {
		if (tickerText != null) {
			if (font.stringWidth(tickerText) > w) {
				// The period scales with text width, so wider text scrolls for longer. It is only
				// recomputed here, so tickTicker wraps by the last value drawn.
				tickerPeriod = font.stringWidth(tickerText) * 2 * ResourceUtil.limit / ScreenScale.scaleFactor;
				int scrollX;
				// The first and last eighth of the period hold the text at x. In between, the
				// offset's magnitude grows from 0 at period/8 to its peak at period/2 and falls
				// back to 0 at 7/8.
				if (scrollOffset < tickerPeriod / 8) {
					scrollX = 0;
				} else if (scrollOffset < tickerPeriod * 7 / 8) {
					//reverse sign
					scrollX = ScreenScale.scaleFactor / 20 * font.stringWidth(tickerText) * (
							(scrollOffset > tickerPeriod / 2) ? tickerPeriod * 7 / 8 - scrollOffset : -(scrollOffset - tickerPeriod / 8)
							) / (tickerPeriod * 3 / 8);
				} else {
					scrollX = 0;
				}
				// The clip keeps the shifted text inside the area and is then reset to the full
				// canvas.
				g.setClip(x, y, w, h);
				font.drawString(g, tickerText, x + scrollX, y + (h - font.getHeight()) / 2);
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			} else {
				if (centered) {
					font.drawString(g, tickerText, x + w / 2 - font.stringWidth(tickerText) / 2, y + (h - font.getHeight()) / 2);
				} else {
					font.drawString(g, tickerText, x, y + (h - font.getHeight()) / 2);
				}
			}
		}
	}

	/**
	 * Draws one item label in the given area.
	 * If the label is wider than the area, scrolls it left then back.
	 */
	public final void paintLabel(Graphics g, int index, int x, int y, int w, int h, boolean centered) {
		if (itemLabels != null) {
			if (itemLabels[index] != null) {
				if (font.stringWidth(itemLabels[index]) > w) {
					int scrollX;
					if (itemOffsets[index] < itemPeriod / 8) {
						scrollX = 0;
					} else if (itemOffsets[index] < itemPeriod * 7 / 8) {
						//reverse sign
						scrollX = ScreenScale.scaleFactor / 20 * font.stringWidth(itemLabels[index]) * (
								(itemOffsets[index] > itemPeriod / 2) ? itemPeriod * 7 / 8 - itemOffsets[index] : -(itemOffsets[index] - itemPeriod / 8)
								) / (itemPeriod * 3 / 8);
					} else {
						scrollX = 0;
					}
					g.setClip(x, y, w, h);
					font.drawString(g, itemLabels[index], x + scrollX, y + (h - font.getHeight()) / 2);
					g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				} else {
					if (centered) {
						font.drawString(g, itemLabels[index], x + w / 2 - font.stringWidth(itemLabels[index]) / 2, y + (h - font.getHeight()) / 2);
					} else {
						font.drawString(g, itemLabels[index], x, y + (h - font.getHeight()) / 2);
					}
				}
			}
		}
	}

	/**
	 * Draws the wrapped text lines.
	 * If they are taller than the area, scrolls them up then back.
	 */
	public final void paintScrollText(Graphics g, int x, int y, int w, int h) {
		if (textLines != null) {
			if (font.getHeight() * textLines.length > h) {
				// Same scheme vertically. The hold is only the first eighth, and the motion runs
				// to the end of the period; 7/16 of the period is half of that moving span.
				linePeriod = font.getHeight() * textLines.length * 5 * ResourceUtil.limit / ScreenScale.scaleFactor;
				int scrollY;
				if (scrollOffset < linePeriod / 8) {
					scrollY = 0;
				} else if (scrollOffset < linePeriod) {
					scrollY = ScreenScale.scaleFactor / 20 * (font.getHeight() * textLines.length) * (
							(scrollOffset - (linePeriod / 8) > (linePeriod - linePeriod / 8) / 2) ? (linePeriod - (scrollOffset)) : -(scrollOffset - linePeriod / 8)
							) / (linePeriod * 7 / 16);
				} else {
					scrollY = 0;
				}
				g.setClip(x, y, w, h);
				for (int n = 0; n < textLines.length; ++n) {
					font.drawString(g, textLines[n], x, y + font.getHeight() * n + scrollY);
				}
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			} else {
				for (int n = 0; n < textLines.length; ++n) {
					font.drawString(g, textLines[n], x, y + h / 2 - font.getHeight() * textLines.length / 2 + font.getHeight() * n);
				}
			}
		}
	}

	// --- HUD ---

	/**
	 * Loads the HUD digit and tile sprites and sets the bar sizes.
	 */
	public final void loadHud() {
		// Only slots 0 and 3 are filled here. releaseDigits releases the whole array.
		digitImages = new Sprite[4];
		digitImages[0] = canvas.loadImageSized("216", 6, 2);
		digitImages[3] = canvas.loadPng("210");
		topBarHeight = defaultTopBar;
		bottomBarHeight = headerHeight;
		barWidth = 40;
		barHeight = defaultBarHeight;
	}

	/**
	 * Returns the timer digit sprite.
	 */
	public Sprite getTimerImage() {
		return digitImages[0];	
	}

	/**
	 * Returns the bar height (38 pixels).
	 */
	public int getBarHeight() {
		return 48-10;
	}

	/**
	 * Draws the top header background.
	 * Full-width filled rect in dark red.
	 */
	public void drawTopHeader(Graphics g,int yOffset) {
		g.setColor(4259840);
		g.fillRect(0, yOffset, canvas.getWidth(), getBarHeight());
	}

	/**
	 * Draws tiled background panels.
	 * Repeats a sprite vertically to fill the screen height.
	 */
	public void drawOverlay(Graphics g) {
		// One more tile than fits whole, so a partial last tile covers the rest of the height.
		// Example: height 160 with 48 px tiles draws 4 tiles over 192 px.
		for (int n=0;n<canvas.getHeight()/digitImages[3].height+1;++n) {
			digitImages[3].setPosition(0, digitImages[3].height*n);
			digitImages[3].paint(g);
		}	
	}

	/**
	 * Draws a single-color progress gauge.
	 * Color depends on whether the value is below the threshold.
	 *
	 * @param g         screen Graphics
	 * @param value     current value
	 * @param threshold value below which the first color is used
	 * @param max       value of a full bar
	 * @param direction true to fill from the right
	 */
	public void drawThresholdBar(Graphics g, int value, int threshold, int max, boolean direction) {
		int x;
		if (direction) {
			// With the defaults from loadHud (topBarHeight 64, barWidth 40) this is x 2. The other
			// side gives 64 + 24 + 2 = 90.
			x=topBarHeight*15/24-barWidth+bevelColors.length;
			drawBorder(g, new int[]{x, 10, barWidth-bevelColors.length*2, barHeight-bevelColors.length*2});
		} else {
			x=topBarHeight+(topBarHeight*9/24)+bevelColors.length;
			drawBorder(g, new int[]{x, 10, barWidth-bevelColors.length*2, barHeight-bevelColors.length*2});
		}
		if (value < threshold) {
			g.setColor(2191200);
		} else {
			g.setColor(3735548);
		}
		// max must be non-zero.
		int percent = value * 100 / max;

		if (percent != 0) {
			int innerWidth = barWidth-bevelColors.length*2;
			if (direction) {
				// Fill width rounds up when there is any remainder. Example: inner width 36 and 33
				// percent give 11.88, drawn as 12 px starting at x + 24, so the right edge stays
				// at x + 36.
				g.fillRect(x + innerWidth*(100-percent)/100, 10, innerWidth*percent/100+Math.min(innerWidth*percent%100,1), barHeight-bevelColors.length*2);
			} else {
				g.fillRect(x, 10, innerWidth*percent/100+Math.min(innerWidth*percent%100,1), barHeight-bevelColors.length*2);
			}
		}

	}

	// --- Progress gauge mode ---

	/**
	 * Draws a three-segment progress gauge.
	 * Each third of the max value fills the bar in its own color.
	 *
	 * @param g         screen Graphics
	 * @param value     current value
	 * @param max       total value
	 * @param direction true to fill from the right
	 */
	public void drawSegmentedBar(Graphics g, int value, int max, boolean direction) {	
		int x;
		if (direction) {
			x=topBarHeight*15/24-barWidth+bevelColors.length;
			drawBorder(g, new int[]{x, 5, barWidth-bevelColors.length*2, barHeight-bevelColors.length*2});
		} else {
			x=topBarHeight+(topBarHeight*9/24)+bevelColors.length;
			drawBorder(g, new int[]{x, 5, barWidth-bevelColors.length*2, barHeight-bevelColors.length*2});
		}
		int[] barColors= new int[]{16725760, 16771910, 8912743};// red, yellow, green
		// The three segments all start at the same x and are painted in order, so a later color
		// covers the earlier one where it is filled. Example: max 90, value 45 fills red to 100,
		// yellow to 50 and green to 0.
		for (int n=1;n<=3;++n){
			g.setColor(barColors[n-1]);
			// Segment n covers values from max*(n-1)/3 up to max*n/3. Since max/3 is a divisor,
			// max must be at least 3.
			int tmp1=max*(n-1)/3;
			int fillPct;
			if (value < tmp1){fillPct=0;}
			else 
				if (value >= max*n/3){fillPct=100;}// Full segment
				else {
					// Percent of the segment, rounded up by one when there is any remainder, so a
					// small nonzero share still shows.
					fillPct=(value - tmp1)*100 / (max/3) +Math.min(1,(value - tmp1)*100 % (max/3));// Partial segment
				}
			if (fillPct != 0) {
				int innerWidth = barWidth-bevelColors.length*2;
				if (direction) {g.fillRect(x + innerWidth*(100-fillPct)/100, 5, innerWidth*fillPct/100+Math.min(1,innerWidth*fillPct%100), barHeight-bevelColors.length*2);}
				else {g.fillRect(x, 5, innerWidth*fillPct/100, barHeight-bevelColors.length*2);}
			}
		}	
	}

	/**
	 * Releases the HUD sprites.
	 */
	public void releaseDigits() {
		ResourceUtil.release(digitImages);
		if (bannerImage != null) {bannerImage.release();bannerImage = null;}
	}

	/**
	 * Draws the top header bar with its centered frame.
	 */
	public void drawHeader(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), headerHeight);
		g.setColor(5331023);
		g.fillRect(1, 1, canvas.getWidth()-2, headerHeight-1);
		g.setColor(2962475);
		g.fillRect(2, 4, canvas.getWidth()-4, headerHeight-7);
		g.setColor(0);
		g.fillRect(2, 7, canvas.getWidth()-4, headerHeight-13);
		g.setColor(15509346);
		g.drawLine(2, 16, canvas.getWidth()-2, 16);
		// A 30 px wide frame centered on the canvas, 4 px taller than a digit.
		drawPanelFrame(g, new int[]{(canvas.getWidth()/2)-13-2,4,30,digitImages[0].height+4});// x, y, w, h
	}

	/**
	 * Draws the timer digits and, for more than one dot, a row of dots
	 * of which the first ones are lit.
	 */
	public void drawTimer(Graphics g,int sp,int filled,int currentValue,ElapsedClock elapsedClock) {
		// Adding 999 before dividing rounds up to whole seconds. Example: 61001 ms gives 62 s,
		// which is "01:02" and is shown as "1:02".
		int tmp=(int) elapsedClock.getRemaining()+999;
		tmp/=1000;
		String timer="";
		String  minutes="";
		if (tmp/60/10==0) {minutes=minutes+'0';minutes=minutes+tmp/60;}else{minutes="";minutes=minutes+tmp/60;}
		String  seconds="";
		if (tmp%60/10==0) {seconds=seconds+'0';seconds=seconds+tmp%60;}else{seconds="";seconds=seconds+tmp%60;}
		timer=timer+minutes+":"+seconds;
		// A leading zero minute digit is dropped, so times under ten minutes are four characters
		// long, m:ss.
		if (timer.toCharArray()[0]=='0') {timer=timer.substring(1);}

		int offset=0;
		// Only the first four characters are drawn.
		for(int n=0;n<4;++n){
			// '0' to '4' (codes 48 to 52) map to frames 0 to 4, '5' to '9' map to frames 6 to 10,
			// and ':' maps to frame 11.
			if(timer.toCharArray()[n]<=52){
				digitImages[0].setFrame(timer.toCharArray()[n]-48);
			} 
			else if(timer.toCharArray()[n]==':'){digitImages[0].setFrame(11);} 
			else{digitImages[0].setFrame(timer.toCharArray()[n]-47);}
			digitImages[0].setPosition(topBarHeight-13+offset, 6);
			//digits blink during the last 15 seconds
			if ((timer.equals("0:00"))||((Integer.parseInt(timer.substring(timer.indexOf(":")+1))>15)||(timer.toCharArray()[0]!='0'))) {digitImages[0].paint(g);}
			else if (currentValue%10>5) {digitImages[0].paint(g);}
			// The colon is narrower, so the next character moves two pixels closer.
			if(timer.toCharArray()[n]==':'){offset-=2;}				
			offset+=digitImages[0].width+3;
		}

		if (sp > 1) {
			// The dot row is 6 * (sp + 1) wide and centered on the canvas. Each dot is 5 px on a 6
			// px stride, and the first "filled" dots are lit.
			int x=(canvas.getWidth()-(sp+1)*6)/2;int y=bottomBarHeight-7+bevelColors.length;
			drawBorder(g, new int[]{x, y, 6*(sp+1), 7-bevelColors.length*2});
			x+=4;
			for (int n=0;n<sp;++n) {
				if (n < filled) {g.setColor(9640970);} else {g.setColor(4660519);}//dot outer
				g.fillArc(x, y, 5, 5, 0, 360);
				if (n < filled) {g.setColor(16022834);} else {g.setColor(3357490);}//dot inner
				g.fillArc(x+1, y+1, 3, 3, 0, 360);
				x += 6;
			}
		}
	}

	public void drawBackRopes(Graphics g,int x, int y) {
		// y2 is the top of the bottom bands. The bands below it add up to 50 px (3 + 4 + 4 + 6 +
		// 33).
		int y2 = ((canvas.getHeight() - canvas.softKeyHeight) - bottomMargin);
		int x0=0;
		// x acts as the horizontal scroll position. A post is drawn only when the view is near
		// either end of the sceneSize[0] wide scene.
		if (x <= (canvas.getWidth()/2+4+edgeOffsets[0])) {
			int postX = (canvas.getWidth()/2+4+edgeOffsets[0]);
			x0 = Math.max(0, -x+y+postX-3);
			g.setColor(5988191);
			g.fillRect(-x+y+postX-3, baseY[0]-(stepY[0])-1, (10), y2-baseY[0]+(stepY[0]*2)+2);//post outline
			g.setColor(7631988);
			g.fillRect(-x+y+postX-4, baseY[0]-(stepY[0]), (8),y2-baseY[0]+(stepY[0]*2));//post
		} else if (x >= (sceneSize[0]-(canvas.getWidth()*3/2)-edgeOffsets[0])+4) {
			x0=(sceneSize[0]-(canvas.getWidth()*3/2)-edgeOffsets[0])+4;
			x0 = -x+x0+edgeOffsets[0]+4;
			g.setColor(5988191);
			g.fillRect((canvas.getWidth())-x+(sceneSize[0]-(canvas.getWidth()*3/2)-edgeOffsets[0])+4+3, baseY[0]-(stepY[0])-1, (10), y2-baseY[0]+(stepY[0]*2)+2);//post outline
			g.setColor(7631988);
			g.fillRect((canvas.getWidth())-x+(sceneSize[0]-(canvas.getWidth()*3/2)-edgeOffsets[0])+4+4, baseY[0]-(stepY[0]), (8),y2-baseY[0]+(stepY[0]*2));//post
		}

		int lineY=baseY[0]-stepY[0];
		// Four steps of stepY[0] pixels, each drawing two 1 px lines. Even steps and odd steps use
		// different color pairs.
		for (int n=0;n<4;++n) {
			lineY+=stepY[0];
			if (n%2==0) {
				g.setColor(8783629);
				g.fillRect(x0,lineY,canvas.getWidth(),1);
				lineY += 1;
				g.setColor(13893950);
				g.fillRect(x0,lineY,canvas.getWidth(),1);
				lineY += 1;} 
			else {
				g.setColor(930931);
				g.fillRect(x0,lineY,canvas.getWidth(),1);
				lineY += 1;
				g.setColor(1595046);
				g.fillRect(x0,lineY,canvas.getWidth(),1);
				lineY += 1;
			}
		}		
		g.setColor(3289139);
		// A marker is drawn only when its scene x lies inside the view, at view position markerX -
		// x.
		if (markerX[0] < x+canvas.getWidth() && markerX[0]>x) {g.fillRect((markerX[0]-x), baseY[0], 3, (8+(stepY[0])*3));}
		if (markerX[1] < x+canvas.getWidth() && markerX[1]>x) {g.fillRect((markerX[1]-x), baseY[0], 3, (8+(stepY[0])*3));}
		//bottom bands
		for (int n=0;n<bandColor.length;++n) {
			g.setColor(bandColor[n]);
			g.fillRect(0,y2,canvas.getWidth(),bandHeights[n]);
			y2+=bandHeights[n];
		}
	}

	public void drawStripes(Graphics g,int bg) {
		// Only bg 0 and bg 2 draw anything. Stripe set 0 spans 168 px from headerHeight; set 1
		// spans 97 px starting 71 px lower.
		if (bg==0) {
			int y =headerHeight;
			//Background
			for (int n=0;n<stripeHeights[0].length;++n) {
				g.setColor(stripeColors[0][n]);
				g.fillRect(0,y,canvas.getWidth(),stripeHeights[0][n]);
				y+=stripeHeights[0][n];
			}
		} else if (bg==2) {
			int y =headerHeight+71;
			//Background
			for (int n=0;n<stripeHeights[1].length;++n) {
				g.setColor(stripeColors[1][n]);
				g.fillRect(0,y,canvas.getWidth(),stripeHeights[1][n]);
				y+=stripeHeights[1][n];
			}
		}	
	}

	public void drawFrontRopes(Graphics g,int x, int y) {
		// Upper lines step by stepY[0] from baseY[0], and lower lines by stepY[1] from baseY[1].
		// Near the scene ends, diagonal lines join each upper line to its lower line.
		int upperY=baseY[0]-(stepY[0]);
		int lowerY=baseY[1]-(stepY[1]);
		for (int n=0;n<4;++n) {
			lowerY+=stepY[1];
			upperY+=stepY[0];
			int x0=0;
			int x1=0;
			int x2=0;
			if (x <= (canvas.getWidth()/2+4+edgeOffsets[0])) {
				x2=1;
				x0=(canvas.getWidth()/2+4+edgeOffsets[0])-x+y;
				x1=edgeOffsets[1];
			}
			else if (x >(sceneSize[0]-(canvas.getWidth()*3/2)-edgeOffsets[0])+4) {
				x2=1;
				x0=((canvas.getWidth()) + (-x+ (sceneSize[0]-(canvas.getWidth()*3/2)-edgeOffsets[0])+4))+edgeOffsets[0]+4;
				x1=(canvas.getWidth())+edgeOffsets[0]+4;
			}
			if (n%2==0) {
				g.setColor(8783629);
				if (x2!=0) {g.drawLine(x0, upperY, x1, lowerY);}
				g.fillRect(0,lowerY,canvas.getWidth(),1);
				lowerY += 1;
				upperY += 1;
				g.setColor(13893950);
				if (x2!=0) {g.drawLine(x0, upperY, x1, lowerY);}
				g.fillRect(0,lowerY,canvas.getWidth(),1);
				lowerY += 1;
				upperY += 1;} 
			else {
				g.setColor(930931);
				if (x2!=0) {g.drawLine(x0, upperY, x1, lowerY);}
				g.fillRect(0,lowerY,canvas.getWidth(),1);
				lowerY += 1;
				upperY += 1;
				g.setColor(1595046);
				if (x2!=0) {g.drawLine(x0, upperY, x1, lowerY);}
				g.fillRect(0,lowerY,canvas.getWidth(),1);
				lowerY += 1;
				upperY += 1;
			}
		}		
		g.setColor(3289139);
		// Markers sit at one third and two thirds of sceneSize[0] (176 and 352) and are drawn
		// only while inside the view.
		if (sceneSize[0]/3 < x+canvas.getWidth() && sceneSize[0]/3>x) {g.fillRect(((sceneSize[0]/3)-x), baseY[1], 3, (8+(stepY[1])*3));}
		if ((sceneSize[0]*2)/3 < x+canvas.getWidth() && (sceneSize[0]*2)/3>x) {g.fillRect((((sceneSize[0]*2)/3)-x), baseY[1], 3, (8+(stepY[1])*3));}
	}
}
