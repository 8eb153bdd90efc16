/*
 * Drives a set of numbered screens on top of GameCanvas: onEnter, onAction, update and render each
 * branch on the screen id. They hand off to the world (TennisScreen) for 10 to 59, the loading
 * screen for 60, the match (PingPongGame) for 80 and the pause overlay for 81. The first update of
 * screen 0 creates rng and world and moves to screen 59, so everything else, randomRange included,
 * depends on that update running first. The loading screen picks a random text page, draws a
 * progress bar from SpriteSet's progress and switches to pendingState once the bar is full. Static
 * tables and unitStats rows hold per-player presets, palettes and per-unit values.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen ids used here: 0 starts up, 10 to 59 belong to the world, 60 is the loading screen, 80 is
 * the match and 81 is the pause overlay.
 */
public class GameScreen extends GameCanvas {

    /**
     * Assigned only when screen 0 updates; randomRange dereferences it, so no random number may be
     * drawn before that.
     */
    private Random rng;
    /**
     * Created together with rng on the screen 0 update; screens 10 to 59 call it without a null
     * check.
     */
    public TennisScreen world = null;
    public PingPongGame match = null;
    public static byte phase = 0;
    /**
     * Row of slotTable read by getLevelSlot; in mode 2, initGameScores also uses grade 1 to pick a
     * roster-based opponent score.
     */
    public byte grade;
    /**
     * Column of slotTable; it must stay below the length of row grade, which is 2, 3 or 4.
     */
    public static byte level;
    /**
     * Indexed as slotTable[grade][level] by getLevelSlot. Rows hold 2, 3 and 4 entries, so level
     * must stay below the row length for the current grade.
     */
    public static final byte[][] slotTable = {{0, 1}, {0, 1, 2}, {0, 1, 2, 3}};
    /**
     * initGameScores gives starting scores for 1 and 2; any other value leaves both units at 0.
     */
    public static byte mode;
    public static final byte[][] trainingModes = {{4, 3, 5}, {1, 2, 5}, {3, 1, 2, 5}};
    /**
     * Each row has the same length as the matching trainingModes row (3, 3 and 4).
     */
    public static final byte[][] trainingRuns = {{2, 2, 1}, {2, 2, 1}, {1, 1, 2, 1}};
    public static byte turn;
    /**
     * In mode 1 both units start at count - 1, so count 0 gives -1, and the score is truncated to
     * a byte.
     */
    public static byte count;
    public static byte step;
    /**
     * Holds each number from 0 to 15 exactly once; orderGroups shares entry 4 between its first
     * two groups and entries 9 and 10 between the last two.
     */
    public static final byte[] playerOrder = {11, 14, 13, 10, 6, 8, 3, 1, 9, 15, 7, 2, 12, 5, 4, 0};
    // country names
    public static final String[] countryNames = {
        "中国",      "英国",      "日本",
        "南非",      "瑞典",      "韩国",
        "埃及",      "法国",      "美国",
        "澳大利亚",  "俄罗斯",    "墨西哥",
        "德国",      "加拿大",   "意大利",
        "巴西"
    };
    // overlapping groups taken from playerOrder
    public static final byte[][] orderGroups = {
        {playerOrder[0], playerOrder[1], playerOrder[2], playerOrder[3], playerOrder[4]},
        {playerOrder[4], playerOrder[5], playerOrder[6], playerOrder[7], playerOrder[8], playerOrder[9], playerOrder[10]},
        {playerOrder[9], playerOrder[10], playerOrder[11], playerOrder[12], playerOrder[13], playerOrder[14], playerOrder[15]}
    };
    // Speed, power and control of each of the 16 players, selected by stat 0 of a unit
    public static final byte[][] abilityPresets = {
        {41, 41, 41}, {23, 20, 20}, {33, 33, 33}, {20, 19, 20},
        {36, 45, 36}, {36, 36, 36}, {15, 15, 15}, {30, 25, 30},
        {18, 18, 18}, {24, 24, 20}, {15, 13, 12}, { 9,  9,  9},
        {40, 33, 32}, {13, 11, 13}, {13,  9, 10}, {23, 30, 23}
    };
    public byte selected = -1;
    public static final byte[][] appearanceTable = {
        {20, 22, 10, 14}, {20, 22, 12, 14}, {19, 21, 11, 15}, {18, 21, 11, 14},
        {18, 21, 10, 15}, {20, 21, 12, 13}, {20, 22, 10, 15}, {20, 21, 10, 13},
        {18, 21, 11, 13}, {18, 23, 12, 13}, {19, 23, 11, 13}, {19, 22, 11, 15},
        {20, 22, 10, 14}, {20, 23, 12, 14}, {18, 23, 11, 13}, {19, 23, 12, 13}
    };
    /**
     * Stays null until filled elsewhere. The setters write indices 0 to 8, so every row needs at
     * least 9 entries. Entry 0 indexes abilityPresets and must be 0 to 15.
     */
    public static byte[][] unitStats = null;
    // palettes[0] is the base palette; buildPalette pairs it with the chosen row
    public static final int[][] palettes = {
        {1837578, 2434084, 5131597, 8816262, 12623104, 16768327, 16770680, 12006663, 13058323, 14767397, 16738354, 1579290, 3224887, 4672333, 16445977},
        {10967322, 13533466, 14785300, 16366359, 4082306, 6519523, 8887024, 7107702, 10663354, 14281451, 14281451, 2302755, 6842215, 8881027, 7377650},
        {1837578, 2434084, 5131597, 8816262, 12564656, 14276048, 16775923, 2786746, 4039130, 5879789, 9491191, 4039130, 5879789, 9491191, 7739898},
        {1837578, 2434084, 5131597, 8816262, 14834432, 16741400, 16748615, 7107702, 10663354, 13950174, 15724507, 10663354, 13950174, 15724507, 1125028},
        {11306286, 13216812, 15653672, 16775472, 4082306, 6519523, 8887024, 3950758, 489173, 497877, 7127782, 2302755, 6842215, 8881027, 15988244},
        {1837578, 2434084, 5131597, 8816262, 3244721, 4431828, 5879789, 13897999, 15541777, 15883083, 16159627, 15541777, 15883083, 16159627, 16439065},
        {1837578, 2434084, 5131597, 8816262, 4082306, 6519523, 8887024, 7107702, 2302755, 4802632, 6776165, 2302755, 4802632, 6776165, 15888624},
        {10893344, 14243107, 16216093, 16223525, 4082306, 6519523, 8887024, 10328080, 13612073, 16772200, 16776614, 13612073, 16772200, 16776614, 16546569},
        {12681984, 15252224, 16112128, 16774417, 4082306, 6519523, 8887024, 7107702, 11586523, 13755116, 16579836, 2302755, 4802632, 6776165, 15681042},
        {10622468, 13119488, 14045972, 15626785, 2519449, 4702463, 7918079, 7107702, 10663354, 14281451, 16120827, 10663354, 14281451, 16120827, 16515072},
        {9461014, 11699222, 12754193, 14138388, 4082306, 6519523, 8887024, 7107702, 10663354, 14281451, 16120827, 10663354, 14281451, 16120827, 16515072},
        {1837578, 2434084, 5131597, 8816262, 3256636, 4445263, 5893477, 4019476, 5405706, 7838231, 10603310, 5405706, 7838231, 10603310, 15725792},
        {10967322, 13533466, 14785300, 16366359, 4082306, 6519523, 8887024, 7107702, 2302755, 4802632, 6776165, 2302755, 4802632, 6776165, 12186224},
        {12681984, 15252224, 16112128, 16774417, 4082306, 6519523, 8887024, 7107702, 11586523, 13755116, 16579836, 1645724, 4014537, 6908898, 15706386},
        {8402472, 10045481, 11692866, 13861701, 4082306, 6519523, 8887024, 5400717, 1389413, 2574979, 4351649, 1389413, 2574979, 4351649, 15988244},
        {1837578, 2434084, 5131597, 8816262, 3256636, 4445263, 5893477, 10188552, 12363019, 15585823, 16509562, 12363019, 15585823, 16509562, 6090516}
    };
    /**
     * Indexed like palettes by skin, then by the parity of the unit index; each inner row adds 4
     * colours after a palette's 15, so buildPalette returns rows of 19.
     */
    public static final int[][][] paletteAccents = {
        {{10649669, 14528094, 15386249, 16113827}, {12944710, 15841148, 16369816, 16440506}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{10649669, 14528094, 15386249, 16113827}, {12944710, 15841148, 16369816, 16440506}},
        {{4399132, 6167552, 8598795, 11623979}, {5382144, 8073729, 9783831, 11232049}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{10649669, 14528094, 15386249, 16113827}, {12944710, 15841148, 16369816, 16440506}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{6566191, 9914112, 12216871, 14849885}, {7814912, 10441984, 13200668, 14124352}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{9463891, 13478275, 15847853, 16705726}, {13598537, 16037515, 16501675, 16769740}},
        {{4399132, 6167552, 8598795, 11623979}, {5382144, 8073729, 9783831, 11232049}}
    };
    // single live thread driving world or match
    public static Thread worker = null;
    /**
     * Read once loading finishes: drawLoading switches to it, and startWorker runs match for 80
     * and world for anything else.
     */
    public static int pendingState; // next screen to load
    private int frameCounter; // advanced each loading-screen frame
    private String[] lines = null; // word-wrapped loading text
    private Image mark = null; // image shown on the loading screen
    /**
     * Because pause checks for -1, a second pause while already paused keeps the first saved id
     * instead of saving 81.
     */
    private int savedState = -1; // pre-pause screen id, -1 = not paused

    // --- Screen transition hooks ---
    @Override
    public void onEnter() {
        super.onEnter();
        if (screenId >= 10 && screenId <= 59) {
            world.enterScene();
        }
        else if (screenId == 60) {
            // lines and mark must be set here before drawLoading first reads them.
            loadResources();
        } else if (screenId == 80) {
            enterMatchScreen();
        }
    }

    @Override
    public void onAction() {
        super.onAction();
        if (screenId >= 10 && screenId <= 59) {
            world.handleKey();
        }
        else if (screenId == 80) {
            handleMatchKeys();
        } else if (screenId == 81) {
            returnFromPause();
        } else if (screenId == 60) {
            // Clears the recorded key so presses on the loading screen are dropped.
            pressedAction = 0;
        }
    }

    @Override
    public void update() {
        super.update();
        // Bootstrap on the first update; 59 lies in the world range, so the following hooks go to
        // world.
        if (screenId == 0) {
            rng = new Random();
            world = new TennisScreen();
            setScreen(59);
        }
        else if (screenId >= 10 && screenId <= 59) {
            world.updateScene();
        }
        else if (screenId == 60) {
            // Marks the canvas dirty on every update so drawLoading runs each frame and the bar
            // follows the loading progress.
            requestLoadingRepaint();
        }
        else if (screenId == 80) {
            stepMatch();
        }
    }

    @Override
    public void render(Graphics g) {
        super.render(g);
        // Dispatches on currentScreen while the other hooks use screenId; returnFromPause assigns
        // both.
        if (currentScreen >= 10 && currentScreen <= 59) {
            world.paintScene(g);
        } else if (currentScreen == 60) {
            drawLoading(g);
        } else if (currentScreen == 80) {
            drawMatch(g);
        } else if (currentScreen == 81) {
            drawResumeHint(g);
        }
    }

    /**
     * The panel is 200 wide and fontHeight + 16 high, centred on screen; the text top at (height -
     * fontHeight) / 2 centres the line inside it.
     */
    public void drawMessage(Graphics g, String msg) {
        drawPanel(g);
        g.setColor(0xFFFFFF);
        g.drawString(msg, width / 2, (height - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawPanel(Graphics g) {
        int h = fontHeight + 16;
        // Shadow 0 is not -1, so the panel is first filled black before its outlines are drawn.
        drawBox(g, (width - 200) / 2, (height - h) / 2, 200, h, 11513775, 4473924, 0);
    }

    /**
     * Passing -1 skips a layer. For w = 200 the outer border covers columns x to x + 199, the fill
     * colour outlines x + 1 to x + 198 and the inner border x + 2 to x + 197, so the fill colour
     * shows only as a one-pixel ring between the two border lines.
     */
    public void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int shadow) {
        if (shadow != -1) {
            g.setColor(shadow);
            g.fillRect(x, y, w, h);
        }
        if (border != -1) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
        if (fill != -1) {
            g.setColor(fill);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /**
     * Four black copies, each offset one pixel left, right, up or down, form the outline before
     * the coloured copy is drawn on top; the outline colour is always black.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    private void enterMatchScreen() {
        // Music keeps playing only when playState is 14.
        if (GameData.playState != 14) {
            GameCanvas.stopMusic();
        }
    }

    /**
     * match is used without a null check here, so it must be set before screen 80 receives an
     * action.
     */
    private void handleMatchKeys() {
        // With no rally, key input is ignored; otherwise input is read first, then sides 0 and 1
        // each get a tick.
        if (match.rally != null) {
            match.checkInput();
            match.rally.onTick(0);
            match.rally.onTick(1);
        }
    }

    private void stepMatch() {
        if (match != null) {
            match.updateFrame();
            // The canvas is repainted only when the match reports a finished frame.
            dirty = PingPongGame.frameDone;
        }
    }

    /** Releases the match. */
    public void dispose() {
        // After this, drawMatch and stepMatch do nothing until a new match is assigned.
        PingPongGame.releaseAll();
        match = null;
    }

    public void drawMatch(Graphics g) {
        if (match != null) {
            match.paint(g);
        }
    }

    /**
     * Returns a value from min to max inclusive, or 0 when min > max. For 2 and 15 the modulus is
     * 14, so the result is 2 plus 0 to 13, giving 2 to 15.
     */
    public long randomRange(long min, long max) {
        if (min > max) {
            return 0L;
        }
        return min + Math.abs(rng.nextInt()) % (max + 1L - min);
    }

    /**
     * Row layout of unitStats as written by the setters: 0 preset index, 1 gender, 2 CPU flag, 3
     * to 5 speed, power and control, 6 starting score, 7 appearance, 8 skill points.
     */
    public void setUnitStats(int unit, int player, int gender, int cpuControlled, int skillPoints) {
        byte[] stats = unitStats[unit]; // 取到单位数据
        // player becomes the abilityPresets index read by getAbilityPreset, so it must be 0 to 15.
        // All values are truncated to a byte.
        stats[0] = (byte) player;
        stats[1] = (byte) gender;
        stats[2] = (byte) cpuControlled;
        stats[8] = (byte) skillPoints;
    }

    public void initGameScores() {
        // Once world has loaded data, the stored scores are kept as they are.
        if (world.dataLoaded) {
            return;
        }
        byte[] stats0 = unitStats[0];
        byte[] stats1 = unitStats[1];
        byte score0 = 0;
        byte score1 = 0;
        if (mode == 1) {
            score0 = (byte) (count - 1);
            score1 = (byte) (count - 1);
        } else if (mode == 2) {
            score0 = 4;
            // For grade 1 the opponent's score falls as its roster value rises: roster 1 gives 4 +
            // 2 × 2 = 8, roster 3 gives 4; other grades always get 8.
            if (grade == 1) {
                score1 = (byte) (4 + (3 - world.teamRoster[world.currentOpponent]) * 2);
            } else {
                score1 = 8;
            }
        }
        // Index 6 of units 0 and 1 receives the starting scores, 0 for both outside modes 1 and 2.
        stats0[6] = score0;
        stats1[6] = score1;
    }

    public void setUnitAppearance(int unit, int appearance) {
        unitStats[unit][7] = (byte) appearance;
    }

    public void setUnitAbilities(int unit, int speed, int power, int control) {
        byte[] stats = unitStats[unit];
        stats[3] = (byte) speed;
        stats[4] = (byte) power;
        stats[5] = (byte) control;
    }

    public byte[] getAbilityPreset(int unit) {
        // Stat 0 selects the preset row, so a value outside 0 to 15 throws.
        return abilityPresets[unitStats[unit][0]];
    }

    public int getUnitSlot(int i, boolean flag) {
        // Gender, plus two per unit index, plus 24 when flag is set; unit 1 with gender 1 and flag
        // true gives 1 + 2 + 24 = 27.
        return unitStats[i][1] + i * 2 + (flag ? 24 : 0);
    }

    public int[][] buildPalette(int i, int skin) {
        // Even units take accent row 0 and odd units row 1.
        int half = i % 2;
        int baseLen = palettes[0].length;
        int variantLen = paletteAccents[0][half].length;
        // Row 0 is the base palette with base accents and row 1 the skin's palette with its
        // accents, each 15 + 4 = 19 colours; skin must be 0 to 15.
        int[][] out = new int[2][baseLen + variantLen];
        System.arraycopy(palettes[0], 0, out[0], 0, baseLen);
        System.arraycopy(palettes[skin], 0, out[1], 0, baseLen);
        System.arraycopy(paletteAccents[0][half], 0, out[0], baseLen, variantLen);
        System.arraycopy(paletteAccents[skin][half], 0, out[1], baseLen, variantLen);
        return out;
    }

    /**
     * Any failure, a missing resource included, is printed and yields null.
     */
    public Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("load image: ").append(path).append(" error!").toString());
        }
        return img;
    }

    private void loadResources() {
        SpriteSet sprites = SpriteSet.getInstance();
        sprites.load();
        sprites.clearLoaded();
        // Needs rng, which exists only after the screen 0 update.
        int idx = (int) randomRange(2L, 15L); //随机一个页面（2-15）
        sprites.markLoaded(idx);
        sprites.restoreUnloaded();
        // The first string of the chosen page is wrapped with a limit of 184 for drawLoading.
        lines = GraphicsUtil.wrapText(sprites.getStrings(idx)[0], 184);
        mark = loadImage("/load.png");
    }

    private void requestLoadingRepaint() {
        dirty = true;
    }

    /**
     * Each frame repaints the whole screen: background, mark, progress line, wrapped text, then a
     * 9 × 9 marker clipped from the mark that slides along the bar; when the marker reaches the
     * bar's right end it switches to pendingState.
     */
    public void drawLoading(Graphics g) {
        g.setColor(3620181);
        g.fillRect(0, 0, width, height);
        int dotSize = 9;
        int dh = dotSize / 2;
        int markCx = width / 2;
        int markCy = height / 3;
        g.drawImage(mark, markCx, markCy, Graphics.HCENTER | Graphics.VCENTER);
        int markW = mark.getWidth();
        int markH = mark.getHeight();
        // The fill still uses the background colour, so it blanks the 9×9 square at the mark's
        // bottom-left. The clipped drawImage below redraws that corner as the marker riding along the
        // bar.
        int markTop = markCy + markH / 2 - dotSize + 1;
        g.fillRect(markCx - markW / 2, markTop, dotSize, dotSize);
        int barW = width - 16;
        // Progress is read as a percentage; with width 240, barW is 224 and a progress of 50 gives
        // progW 112.
        int progW = barW * SpriteSet.getInstance().getProgress() / 100;
        int barX = (width - barW) / 2;
        int barY = height - 16;
        int barRight = barX + barW - dh;
        // Top of the marker square, 12 pixels (three times dh) above the bar line.
        int barYAdjusted = barY - dh * 3;
        g.setColor(7829367);
        // Grey covers the remaining part and the coloured line the finished part.
        g.drawLine(barX + progW, barY, barX + barW, barY);
        g.setColor(6272987);
        g.drawLine(barX, barY, barX + progW, barY);
        int lineCount = lines.length;
        int textGap = barYAdjusted - (markCy + markH / 2);
        // Centres the text block between the mark's bottom and the marker: mark bottom 100, marker
        // top 280 and three lines of 20 give 100 + (180 - 60) / 2 = 160.
        int textStartY = markCy + markH / 2 + (textGap - lineCount * fontHeight) / 2;
        g.setColor(11513775);
        if (lineCount == 1) {
            // A single line is centred and moved down one line height; several lines are
            // left-aligned at width - 208.
            g.drawString(lines[0], width / 2, textStartY + fontHeight, Graphics.HCENTER | Graphics.TOP);
        } else {
            for (int i = 0; i < lineCount; i++) {
                g.drawString(lines[i], width - 200 - 8, textStartY + i * fontHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        // clipW equals barRight only at full progress: width 240 gives barX 8 and barRight 228;
        // progress 100 gives 8 + 224 - 4 = 228, while 99 gives 8 + 221 - 4 = 225.
        int clipW = barX + progW - dh;
        // The clip and image offset place the mark's bottom-left 9 × 9 corner in the marker
        // square, the same corner blanked above, with its left edge dh left of the progress point.
        g.setClip(clipW, barYAdjusted, dotSize, dotSize);
        g.drawImage(mark, clipW, barYAdjusted - (markH - dotSize), Graphics.LEFT | Graphics.TOP);
        frameCounter++;
        // the marker reached the end of the bar: loading is complete
        if (clipW == barRight) {
            // With barW of at least 100, this happens only when getProgress() returns exactly 100.
            if (pendingState == 80) {
                // 13 is not 14, so enterMatchScreen, when run for screen 80, stops the music.
                GameData.playState = 13;
            }
            // Dropping these and resetting the counter makes the next visit to screen 60 start
            // again from loadResources.
            lines = null;
            mark = null;
            frameCounter = 0;
            setScreen(pendingState);
        }
    }

    /**
     * match runs for screen 80 and world runs otherwise, so both must implement Runnable. The bar
     * restarts from 0 before the worker starts, so none of this load's progress is lost.
     */
    public void startWorker() {
        worker = new Thread(pendingState == 80 ? (Runnable) match : (Runnable) world);
        SpriteSet.getInstance().setProgress(0);
        worker.start();
    }

    public byte getLevelSlot() {
        // Each slotTable entry equals its column, so the result is level itself whenever level is
        // in range; grade 2 and level 3 give 3.
        return slotTable[grade][level];
    }

    @Override
    public void pause() {
        super.pause();
        // Only the first pause saves the screen and switches to 81, and the music is stopped then.
        if (savedState == -1) {
            savedState = screenId;
            setScreen(81);
            GameCanvas.stopMusicOnce();
        }
    }

    private void returnFromPause() {
        // Only action 8 resumes; both ids are assigned directly rather than through setScreen.
        if (pressedAction == 8) {
            screenId = savedState;
            currentScreen = screenId;
            savedState = -1;
            GameCanvas.restartMusic();
        }
    }

    private void drawResumeHint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(10092441);
        // The message is wrapped with a limit of 200; the block is centred vertically and each
        // line horizontally.
        String[] rlines = GraphicsUtil.wrapText("按 * 键恢复游戏", 200);
        int rlineCount = rlines.length;
        int ry = (height - rlineCount * fontHeight) / 2;
        for (int i = 0; i < rlineCount; i++) {
            g.drawString(rlines[i], width / 2, ry + i * fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
