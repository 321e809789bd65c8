/*
 * Runs one tactical battle on a tile map between the sides described by WarScreen.battles, from
 * stage loading to writing the result back. initialize loads the shared tile sprites and terrain
 * classes and hands control to the menu screen. init resets the fields, after which the first
 * onShow tick in phase 0 calls startBattle to load images and the stage map and to place each
 * record's generals as units. Each later onShow tick advances a 50 ms clock and reads the key that
 * keyPressed stored in the static pendingKey. It then runs player input or the AI state machine,
 * plays attack and turn-change sequences and checks victory, while paint draws the current state.
 * When the battle ends, reorderReserves settles captured generals and control returns to the map
 * screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all battle state in fields shared by the tick, AI and drawing methods; actionState selects
 * which branch of onShow runs, and input, AI steps and finished animations switch it.
 */
public final class Game extends BaseScreen {

    /**
     * Indexed by the attacked city (the attacker's record targetCity), one per city of WarScreen. The
     * value plus 20 is the stage resource id.
     */
    public final byte[] stageIds = {2, 2, 0, 1, 1, 0, 1, 2, 1, 1, 0, 2, 0};
    /**
     * When true, onShow returns at once and the battle does not advance.
     */
    boolean hidden = false;
    /**
     * Counts frames of the opening banners in drawScene: while it runs up to 6 the turn number is
     * drawn, then for four more frames the active side's banner.
     */
    byte blinkCount = 0;
    /**
     * Set by endTurn on even waitCount values and cleared once the side banner is drawn; together
     * with a nonzero shakeAmount it lets drawScene show the turn number.
     */
    boolean showTurnBanner;
    /**
     * Set when the player retreats; reorderReserves then skips its second capture roll for the
     * losing side's generals.
     */
    boolean skipAi = false;
    /**
     * Two rows, one for each of the first two special tiles loadStage finds: column 0 holds that
     * tile's code, columns 1 and 2 hold tile frames derived in loadImages from the factions of
     * battle records 0 and 1. tileTypeFor looks codes up here.
     */
    byte[][] hintTable;
    /**
     * Shows the end-turn or retreat confirm dialog; while it is open, onShow handles only its
     * keys.
     */
    boolean menuOpen;
    /**
     * Picks which confirm dialog is shown and what confirming does: true retreats, false ends the
     * turn.
     */
    boolean retreatChosen;
    /**
     * Round counter starting at 1, raised each time the end-turn dialog is confirmed; past 30
     * checkVictory gives side 1 the win, and drawScene draws the turn banner only up to 30.
     */
    byte turn = 1;
    /**
     * Set by advanceSide so drawScene shows the active side's banner instead of the turn banner.
     */
    boolean turnChanged;
    /**
     * Faction of each battle record, filled by loadStage; drawScene maps the active side's entry
     * through WarScreen.factionCodes to name it in the banner.
     */
    byte[] sideCodes;
    /**
     * Its three images are built in loadImages: image 0 recolored with each battle record's
     * faction palette, plus one with palette 0.
     */
    static Sprite baseImage;
    /**
     * Read by reorderReserves as the winning side index; checkVictory sets gameOver whenever it
     * differs from -1.
     */
    public static byte battleOutcome;
    /**
     * Set when side 0 loses its leader; init clears it.
     */
    public static boolean leaderDefeated;
    /**
     * The battle-animation setting, stored and restored by the settings page.
     */
    public static boolean BATTLE_ANIM;
    /**
     * Set once battleOutcome is decided; in playMode 1 it lets checkVictory move on to the closing
     * transition.
     */
    boolean gameOver = false;
    /**
     * 0 until onShow has run startBattle, 1 for the rest of the battle; keyPressed ignores keys in
     * phase 0.
     */
    public static byte phase = 0;
    /**
     * Key code of the latest press, stored as a byte; -99 marks that no key is waiting. update
     * clears it, and onShow also sets -99 once a key has been used.
     */
    public static byte pendingKey = -1;
    /**
     * Key seen on the previous tick; onShow turns a pendingKey equal to it into -99, so one press
     * does not act twice.
     */
    public static byte lastKey = -98;
    /**
     * -1 while loading; the tick that runs startBattle sets 0, after which paint draws the battle
     * scene.
     */
    public static byte loadStage = -1;
    /**
     * Bottom command menu: menuItems holds the command strings that onMenuCommand dispatches on,
     * menuHints the texts drawn for them, and menuIndex the highlighted entry.
     */
    public boolean menuActive = false;
    public static String[] menuItems;
    public byte menuIndex = 0;
    /**
     * Set in playMode 1 once the battle is decided and the closing transition starts; onShow then
     * tears the battle down when transitionFrame reaches 15.
     */
    public boolean inMatch = false;
    /**
     * screenW and screenH size the map viewport; loadImages takes 32 pixels off the height for the
     * bottom panel, and the center fields are half of each.
     */
    public int screenW;
    public int screenH;
    public int viewCenterX;
    public int viewCenterY;
    /**
     * startBattle sets 1; checkVictory and loadStage run a separate intro and closing sequence for
     * this value.
     */
    public byte playMode;
    /**
     * Indexed by the action codes from buildActionMenu (1 capture, 3 attack, 5 move, 6 end); the
     * letter is what onMenuCommand compares, and the actionTexts entry at the same index is the
     * text drawn.
     */
    public String[] actionLabels = {"B", "O", "R", "A", "R", "M", "E"};
    public String[] actionTexts = {"", "占领", "  ", "攻击", " ", "移动", "结束"};
    String[] menuHints;
    /**
     * Used as both items and hints when confirm lands on a tile without an own ready unit;
     * onMenuCommand matches a command against these to open the end-turn or retreat dialog, and
     * entry 0 also prefixes the turn banner.
     */
    public String[] confirmLabels = {"回合", "撤军"};
    /**
     * This reads WarScreen.messages when the screen is built, so those messages must already
     * be loaded.
     */
    String[] dialogLabels = {WarScreen.messages[48], WarScreen.messages[49]};
    /**
     * tiles draws map tiles by frame number; cursor's position is in map pixels and glides toward
     * the cursor tile.
     */
    public Sprite tiles;
    public Sprite cursor;
    public Sprite panelFont;
    /**
     * moveSprite and attackSprite are templates that cloneSprite copies into short-lived effects;
     * flyingSprite is the copy that falls onto strikeTarget.
     */
    public Sprite moveSprite;
    public Sprite attackSprite;
    public Sprite flyingSprite;
    /**
     * Targets cycled with the direction keys while actionState is 3; unitIndex points at the
     * current one.
     */
    public Unit[] selectableUnits;
    /**
     * Unit being moved or acting; drawScene draws it after the others so it stays on top.
     */
    public Unit selectedUnit;
    public Unit[] leaders;
    public Unit[][] sideUnits;
    /**
     * Unit that is removed 300 ms after deathTime.
     */
    public Unit dyingUnit;
    /**
     * State-4 target struck by resolveCombat; its tile becomes code 27 once strikeTimer runs out.
     */
    public Unit hitTarget;
    /**
     * Pair in the current attack exchange, set by resolveCombat or beginCombat and cleared by
     * finishAttack.
     */
    public Unit attacker;
    public Unit defender;
    /**
     * Unit whose name and strength the bottom panel shows; refreshed when the cursor moves.
     */
    public Unit unitAtCursor;
    /**
     * Unit hit by the falling-sprite sequence in onShow, which clears it when done.
     */
    public Unit strikeTarget;
    /**
     * When set, the camera follows this unit instead of the cursor.
     */
    public Unit focusUnit;
    /**
     * Unit the AI chose to attack from its chosen tile, or null for a plain move.
     */
    public Unit aiTarget;
    /**
     * Unit standing on the tile the AI picked for another unit; it is planned next so the tile is
     * freed first.
     */
    public Unit aiPending;
    /**
     * The active side's state-0 units, scanned as goals by planAiMove and indexed like the first
     * rows of aiScores.
     */
    public Unit[] ownUnits;
    /**
     * Per spawn point, the unit the AI has sent there; scoreMove and planAiMove steer other units
     * away from it.
     */
    public Unit[] assignedUnits;
    /**
     * Clock time of the last cursor step; cursor moves repeat at most every 150 ms.
     */
    public long lastMoveTime;
    public static final int[][][] palettes = {new int[0][], {{150, 217, 244}, {65, 149, 233}, {0, 100, 198}, {12, 53, 112}},
            {{244, 158, 156}, {219, 36, 113}, {161, 0, 112}, {95, 5, 120}},
            {{0, 118, 150}, {0, 65, 114}, {0, 43, 75}, {0, 22, 48}}};
    /**
     * Both tables are indexed by the terrain class from terrainAt (0 to 9). terrainDefenseBonus is added
     * to AI tile scores and drawn in the tile preview.
     */
    public static final byte[] terrainDefenseBonus = {0, 5, 10, 10, 15, 0, 5, 15, 15, 15};
    /**
     * scoreMove adds 20 when this value for the destination's terrain is 1 or less.
     */
    public static final byte[] terrainMoveCost = {1, 1, 2, 2, 3, 3, 1, 1, 1, 1};
    /**
     * Terrain class of each tile code, read from resource 24 by initialize; terrainAt indexes it
     * with tileMap values.
     */
    public byte[] tileTypes;
    public int mapPixelW;
    public int mapPixelH;
    public int viewX;
    public int viewY;
    public int mapCols;
    public int mapRows;
    public int cursorCol;
    public int cursorRow;
    /**
     * Tile code per [column][row]. Codes of 37 and above carry a side code (code - 37) / 2 plus a
     * parity bit that upgradeTile keeps; code 27 is what a struck state-4 target leaves behind.
     */
    public byte[][] tileMap;
    /**
     * Selects onShow's branch: 0 idle, 1 one tick after a capture, 3 choosing an attack target, 4
     * end-of-turn sequence, 5 action menu after a move, 6 attack exchange, 7 choosing a
     * destination, 8 end of battle, 9 a unit is walking.
     */
    public byte actionState;
    /**
     * The actionState to return to when target choice is cancelled.
     */
    public byte previousState;
    /**
     * Game time in milliseconds, advanced by 50 per onShow tick; every timer in this class
     * compares against it.
     */
    public long clock;
    public int unitIndex;
    /**
     * Tile the selected unit left; cancelling the action menu puts it back there.
     */
    public int moveFromX;
    public int moveFromY;
    /**
     * Per tile: greater than 0 when reachable or marked in range; markMoveRange clears it before
     * each new reach is computed.
     */
    public byte[][] moveRange;
    /**
     * showRange overlays range hatching in drawMap; showPath switches the hatch color and is set
     * while targeting.
     */
    public boolean showRange;
    public boolean showPath;
    public boolean cursorVisible;
    /**
     * Every unit on the map, including ones in state 3; most loops skip those.
     */
    public Vector allUnits;
    /**
     * Tiles of the planned route as short[]{col, row}, from the unit to the cursor, drawn as a
     * line.
     */
    public Vector pathNodes;
    /**
     * 0 while the end-turn offset grows, 1 for the tick that heals the new active side.
     */
    public int healPhase;
    /**
     * Clock time when a timed state began; the end-of-battle state waits 3000 ms from it.
     */
    public long stateTime;
    /**
     * Number of sides registered from home tiles in loadStage; turns cycle modulo this.
     */
    public byte sideCount;
    /**
     * Maps a tile side code to a side index, -1 when none; sideOwners maps a side index back to
     * its code.
     */
    public byte[] sideSlots;
    public byte[] sideOwners;
    /**
     * Faction of each side index; loadStage gives side 1 faction 1 and the rest 0, and tile
     * ownership is judged by faction.
     */
    public byte[] sideFaction;
    public byte activeSide;
    /**
     * Counts side changes; planAiMove considers enemy leaders as goals from 15 on.
     */
    public short turnsPlayed;
    /**
     * Per side, how many entries of sideUnits are filled; checkVictory reads side 0's count.
     */
    public int[] sideUnitCounts;
    /**
     * Cursor tile saved per side, so a player side gets its cursor back on its next turn.
     */
    public byte[][] sideCursor;
    /**
     * Per side: 0 is run by handleSelection, 1 takes player input, 2 is skipped by advanceSide;
     * loadStage copies it from each record's playerSide.
     */
    public byte[] sideKind;
    /**
     * Running effects; cloneSprite adds to pendingEffects, which onShow merges after its update
     * loop so the list is not changed while it is walked.
     */
    public Vector effects;
    public Vector pendingEffects;
    /**
     * Clock time a unit started dying; removal follows 300 ms later.
     */
    public long deathTime;
    public int strikeTimer;
    /**
     * When true, key -7 cancels the destination or target choice in progress.
     */
    public boolean confirmMove;
    /**
     * 4 makes paint draw the loading screen, 0 makes drawScene paint black, other values draw the
     * map; beginCombat sets 2.
     */
    public byte screenState;
    /**
     * Shutter animation over 16 frames; transitionFrame counts them.
     */
    public boolean transition;
    public int transitionFrame;
    /**
     * 0 before the first blow, 1 while waiting 800 ms for the counter, 2 while waiting 800 ms to
     * finish.
     */
    public int attackStep;
    public long stepTime;
    /**
     * Toggled every 300 ms of clock time.
     */
    public boolean blink;
    public long blinkTime;
    /**
     * Set when the cursor or target changed this tick, so the lookups that depend on it run again.
     */
    public boolean redraw;
    public long lastFrameTime;
    /**
     * Blocks drawScene while startBattle loads.
     */
    public boolean suspended;
    /**
     * When true, prepareMove leaves confirmMove off, so the move can not be cancelled.
     */
    public boolean moveOnly;
    /**
     * 0 while the end-of-battle flash waits, 1 once the full screen height has been restored.
     */
    public int bannerFrame;
    /**
     * During loading, one {col, row, side code} per special tile; afterwards two entries built
     * from the first two home tiles, tagged 0 and 1.
     */
    public byte[][] spawnPoints;
    /**
     * Tiles of terrain class 9, in the order they were read.
     */
    public byte[][] homeTiles;
    /**
     * canControl needs this to accept player input; checkVictory clears it when a playMode 1
     * battle ends.
     */
    public boolean playerTurn;
    /**
     * Pixel offset for the bottom panel during the end-turn sequence: it doubles from 1 up to 32,
     * then halves back to 0.
     */
    public int shakeAmount;
    /**
     * True while the offset grows; false lets it decay.
     */
    public boolean shaking;
    /**
     * While set, drawScene covers the screen with the shutter as the end-of-battle state waits.
     */
    public boolean showBattleFlash;
    /**
     * Stage of the falling-sprite strike: 0 waits for the camera, 1 is the fall, and from 2 it
     * counts up to 20.
     */
    public int moveProgress;
    /**
     * Percentage drawn as the loading bar.
     */
    public int loadPercent;
    /**
     * Bounds in pixels for one camera scroll step; scrollTowards clamps each half-distance step
     * into this range.
     */
    public int moveSpeed;
    public int minStep;
    /**
     * True after a scrollTowards call that did not move the view; AI steps and the falling strike
     * wait for it.
     */
    public boolean cursorSettled;
    /**
     * Set to 10 by prepareMove; while it is nonzero, drawMap draws the base tile under range tiles
     * as well.
     */
    public int shakeTicks;
    /**
     * Height of the targeting banner plus 2 pixels.
     */
    public int bottomBarHeight;
    /**
     * Thickness of the path line; arrowHalf centers the line on the tile.
     */
    public int arrowWidth;
    public int arrowHalf;
    /**
     * Indexed by unit type; sortAiQueue moves units with a lower value to the front.
     */
    public static final byte[] unitMoveCost = {0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3};
    /**
     * AI state read by handleSelection: 0 picks the next unit, 3 animates the move, 2 waits for it
     * to finish, 4 acts, 5 strikes after 500 ms, 6 pauses 1000 ms.
     */
    public byte aiStep;
    /**
     * Tile the AI chose for the current unit.
     */
    public int aiTargetCol;
    public int aiTargetRow;
    /**
     * Step inside aiStep 3: wait for the camera, show the range, move the cursor and path, then
     * start the move.
     */
    public int aiSubStep;
    public long aiTime;
    /**
     * Set in planAiMove for the unit's goal slot from the threat map at the chosen tile; scoreMove
     * compares it with a holder's move range.
     */
    public byte[] aiPriority;
    /**
     * One row per goal in planAiMove: columns 0 and 1 the tile, 2 its value (-6666 excludes it), 3
     * the distance from the unit, 4 a cost taken off the value.
     */
    public int[][] aiScores;
    /**
     * Per spawn point, damage estimates of units already sent there this turn; they raise the cost
     * so later units spread out. advanceSide clears it.
     */
    public int[] aiBonus;
    public int aiBestScore;
    /**
     * Per tile, reach spread from the AI goal by Unit.spreadReach with range 10; scoreMove rewards
     * tiles with a higher value.
     */
    public byte[][] threatMap;
    /**
     * Number of terrain-9 tiles found in the stage.
     */
    public int homeCount;
    /**
     * Tile the current AI unit is heading for, -1 when none; aiGoalIndex and aiGoalSlot name the
     * chosen spawn point when the goal is one.
     */
    public int aiGoalX;
    public int aiGoalY;
    public int aiGoalIndex;
    public int aiGoalSlot;
    /**
     * The active side's units still to act this turn, in sortAiQueue order.
     */
    public Vector aiQueue;
    /**
     * Step of the closing sequence in checkVictory; loadStage starts it at 100 in playMode 1.
     */
    public int introStep;
    public boolean introPlaying;
    public boolean shakeScreen;
    public long shakeEnd;
    /**
     * Starts at 2, which holds onShow still until the opening banner has run; each endTurn raises
     * it, and even values show the turn banner.
     */
    int waitCount = 2;
    public Unit pendingUnit;
    public boolean boutActive;
    public boolean boutLocked;

    /**
     * Defaults match init except moveSpeed, which is 5 here and 10 after init; screenState 4
     * starts on the loading screen.
     */
    public Game() {
        this.inMatch = false;
        this.showRange = false;
        this.showPath = false;
        this.cursorVisible = true;
        this.allUnits = new Vector();
        this.sideCount = 2;
        this.sideSlots = new byte[5];
        this.sideOwners = new byte[4];
        this.sideFaction = new byte[4];
        this.activeSide = 0;
        this.sideCursor = new byte[4][2];
        this.sideKind = new byte[4];
        this.effects = new Vector();
        this.pendingEffects = new Vector();
        this.confirmMove = false;
        this.transition = false;
        this.blink = true;
        this.redraw = false;
        this.suspended = false;
        this.moveOnly = false;
        this.playerTurn = true;
        this.moveProgress = 0;
        this.focusUnit = null;
        this.moveSpeed = 5;
        this.minStep = 1;
        this.bottomBarHeight = 20;
        this.arrowWidth = 5;
        this.arrowHalf = this.arrowWidth >> 1;
        this.aiStep = 0;
        this.introPlaying = false;
        this.aiTargetCol = 0;
        this.shakeScreen = false;
        this.screenState = 4;
    }

    /**
     * Resets the battle fields and the static phase and loadStage, so the next onShow tick starts
     * a new battle through startBattle.
     */
    public final void init() {
        this.turn = 1;
        this.waitCount = 2;
        this.showTurnBanner = false;
        this.blinkCount = 0;
        this.skipAi = false;
        leaderDefeated = false;
        loadStage = -1;
        phase = 0;
        this.loadPercent = 0;
        this.inMatch = false;
        this.gameOver = false;
        this.showRange = false;
        this.showPath = false;
        this.cursorVisible = true;
        this.allUnits = new Vector();
        this.sideCount = 2;
        this.sideSlots = new byte[5];
        this.sideOwners = new byte[4];
        this.sideFaction = new byte[4];
        this.activeSide = 0;
        this.sideCursor = new byte[4][2];
        this.sideKind = new byte[4];
        this.effects = new Vector();
        this.pendingEffects = new Vector();
        this.confirmMove = false;
        this.transition = false;
        this.blink = true;
        this.redraw = false;
        this.suspended = false;
        this.moveOnly = false;
        this.playerTurn = true;
        this.moveProgress = 0;
        this.focusUnit = null;
        this.moveSpeed = 10;
        this.minStep = 1;
        this.bottomBarHeight = 20;
        this.arrowWidth = 5;
        this.arrowHalf = this.arrowWidth >> 1;
        this.aiStep = 0;
        this.introPlaying = false;
        this.aiTargetCol = 0;
        this.shakeScreen = false;
        this.screenState = 4;
        // Shows 5 on the loading bar and lets GameCanvas check for an exit.
        setLoadProgress(5);
    }

    /**
     * Sets battleOutcome and gameOver. Past turn 30 side 1 wins. A side with no unit that has nonzero
     * health and a state other than 3 loses. Losing side 0's leader also gives side 1 the win.
     */
    private void checkVictory() {
        if (this.turn > 30) {
            battleOutcome = 1;
        }
        // One flag per side, set by any unit with nonzero strength whose state is not 3; the scan
        // stops once both are set.
        boolean[] seen = new boolean[2];
        for (int i = 0; i < this.allUnits.size(); i++) {
            Unit unit = (Unit) this.allUnits.elementAt(i);
            if (unit.strength != 0 && unit.state != 3) {
                seen[unit.side] = true;
            }
            if (seen[0] && seen[1]) {
                break;
            }
        }
        if (!seen[0]) {
            battleOutcome = 1;
        }
        // This runs after the side-0 check, so if neither side has units left, battleOutcome ends as 0.
        if (!seen[1]) {
            battleOutcome = 0;
        }
        // Only side 0's leader is checked: a missing leader or one in state 3 decides for side 1.
        for (int i = 0; i < 2; i++) {
            if (i == 0 && (this.leaders[i] == null || this.leaders[i].state == 3)) {
                battleOutcome = 1;
                leaderDefeated = true;
            }
        }
        if (battleOutcome != -1) {
            this.gameOver = true;
        }
        // Both sequences below start the shutter with actionState 8, which makes drawScene paint
        // black and onShow hold the end-of-battle state.
        if (this.introPlaying) {
            if (this.introStep == 0) {
                this.transition = true;
                this.transitionFrame = 0;
                this.actionState = 8;
                this.introStep = 1;
            }
            return;
        }
        // In playMode 1, loadStage sets introStep 100; one tick later it becomes 101, which waits
        // for gameOver and then hides the cursor and marks inMatch; at 102 the closing shutter
        // starts.
        if (this.playMode == 1) {
            if (this.introStep == 100) {
                this.introStep++;
                return;
            }
            if (this.introStep == 101) {
                if (this.gameOver) {
                    this.playerTurn = false;
                    this.cursorVisible = false;
                    this.inMatch = true;
                    this.introStep++;
                }
                return;
            }
            if (this.introStep == 102) {
                this.transition = true;
                this.transitionFrame = 0;
                this.actionState = 8;
                this.introStep++;
            }
            return;
        }
        if (this.screenState == 1 && this.playMode == 0 && this.introStep != -1) {
            if (this.actionState != 8) {
                boolean allDead = true;
                for (int i = 0; i < this.sideUnitCounts[0]; i++) {
                    if (this.sideUnits[0][i].state != 3) {
                        allDead = false;
                        break;
                    }
                }
                if (allDead && countHomeUnits(0) == 0) {
                    return;
                }
            }
        }
    }

    /**
     * The battleOutcome's group gets result 0. Generals of the losing group may move to the battleOutcome's captives
     * list, and the rest stay as the loser's generals.
     */
    private void reorderReserves() {
        Record side0 = sideAt(WarScreen.battles, (byte) 0);
        Record side1 = sideAt(WarScreen.battles, (byte) 1);
        // battleOutcome is the winning side index; side 1's result is written here only when side
        // 0 wins, and in both cases the loser ends with a nonzero result.
        side0.result = battleOutcome;
        if (battleOutcome == 0) {
            side1.result = 1;
        }
        Record sideA;
        Record sideB;
        if (side0.result == 0) {
            sideA = side0;
            sideB = side1;
        } else {
            sideA = side1;
            sideB = side0;
        }

        // Generals of the losing side may defect to the other side
        Vector trueReserves = new Vector();
        // Faction codes stay with the loser. A losing side 1 without a retreat city loses every
        // other general. Otherwise a general whose item[1] is 0 is taken when (200 - the larger of
        // its first two stats) / 2 beats GameCanvas.randomUpTo(100); with stats 80 and 60 that is
        // 60. Failing that, unless skipAi is set, 100 minus the same stat (here 20) must beat a
        // second roll.
        for (int i = 0; i < sideB.generals.size(); i++) {
            byte[] item = (byte[]) sideB.generals.elementAt(i);
            if (!WarScreen.isFactionCode(item[0]) && sideB.result != 0) {
                if (sideB.retreatCity == -1 && sideB == side1) {
                    item[1] = 0;
                    // Captured generals have item[1] reset to 0.
                    sideA.captives.addElement(item);
                } else if (item[1] == 0 && (200 - Math.max(WarScreen.generalStats[item[0]][1], WarScreen.generalStats[item[0]][0])) / 2 > GameCanvas.randomUpTo(100)) {
                    item[1] = 0;
                    sideA.captives.addElement(item);
                } else if (!this.skipAi && 100 - Math.max(WarScreen.generalStats[item[0]][1], WarScreen.generalStats[item[0]][0]) > GameCanvas.randomUpTo(100)) {
                    item[1] = 0;
                    sideA.captives.addElement(item);
                } else {
                    trueReserves.addElement(item);
                }
            } else {
                trueReserves.addElement(sideB.generals.elementAt(i));
            }
        }
        // The loser keeps only the generals that were not captured, in their old order.
        sideB.generals = trueReserves;
    }

    /**
     * One 50 ms tick of the battle. Phase 0 loads the stage. Phase 1 first handles teardown, the
     * opening pause and open menus, then advances the clock, checks victory and runs one timed
     * sequence or input handler chosen by actionState and the pending animations, and finally
     * ticks units, scrolls the camera and updates effects.
     */
    public final void onShow() {
        if (this.hidden) {
            return;
        }
        switch (phase) {
            // startBattle loads everything before returning; loadStage 0 then lets paint draw the
            // scene.
            case 0:
                startBattle();
                phase++;
                loadStage = 0;
                return;
            case 1: {
                // inMatch is set by the playMode 1 closing sequence; this check runs before the
                // shutter code below increments the frame, so it fires on the tick after the frame
                // reaches 15.
                if (this.inMatch && this.transitionFrame == 15) {
                    // Defections are settled while battleOutcome and the faction groups are still valid.
                    // The battle references are dropped only after that.
                    reorderReserves();
                    this.transitionFrame = 0;
                    this.inMatch = false;
                    // Control passes to the map screen and the large battle arrays are dropped;
                    // the map image is loaded again for that screen.
                    GameCanvas.current.screen = GameCanvas.current.gameScreen;
                    this.tileMap = null;
                    this.moveRange = null;
                    this.threatMap = null;
                    this.selectableUnits = null;
                    this.selectedUnit = null;
                    this.leaders = null;
                    this.sideUnits = null;
                    this.ownUnits = null;
                    this.assignedUnits = null;
                    baseImage = null;
                    this.cursor = null;
                    this.moveSprite = null;
                    this.attackSprite = null;
                    this.allUnits = null;
                    this.aiScores = null;
                    GameCanvas.current.gameScreen.mapImage = GameCanvas.loadPng("map");
                    return;
                }
                // waitCount stays 2 until drawScene has drawn the opening turn banner for six
                // frames, so nothing advances before that.
                if (this.waitCount == 2) {
                    return;
                }
                // A key equal to the one seen last tick is dropped as -99; otherwise it becomes
                // the new lastKey, so a press must differ from the previous tick's key to act.
                if (lastKey == pendingKey) {
                    pendingKey = -99;
                } else {
                    lastKey = pendingKey;
                }
                if (this.menuOpen) {
                    // Only confirm (-5, -6) and -7 matter in the dialog; -7 closes it without
                    // acting.
                    if (pendingKey != -5 && pendingKey != -6) {
                        if (pendingKey == -7) {
                            this.menuOpen = false;
                        }
                        return;
                    }
                    // Retreating ends the battle in favour of side 1, unless the first faction
                    // group's playerSide is 0. skipAi also disables the second defection roll in
                    // reorderReserves.
                    if (this.retreatChosen) {
                        this.gameOver = true;
                        battleOutcome = 1;
                        this.skipAi = true;
                        if (((Record) WarScreen.battles.firstElement()).playerSide == 0) {
                            battleOutcome = 0;
                        }
                        this.menuOpen = false;
                        return;
                    }
                    // Confirming the end-turn dialog counts a new round and starts the end-turn
                    // sequence.
                    this.turn++;
                    endTurn();
                    this.menuOpen = false;
                    return;
                }
                if (this.menuActive) {
                    // -3 and -4 move the highlight through the menu, wrapping at both ends.
                    if (pendingKey == -3) {
                        this.menuIndex--;
                        if (this.menuIndex < 0) {
                            this.menuIndex = (byte) (menuItems.length - 1);
                        }
                    } else if (pendingKey == -4) {
                        this.menuIndex++;
                        if (this.menuIndex >= menuItems.length) {
                            this.menuIndex = 0;
                        }
                    } else if (pendingKey == -5 || pendingKey == -6) {
                        onMenuCommand(menuItems[this.menuIndex]);
                        this.menuIndex = 0;
                        this.menuActive = false;
                    } else if (pendingKey == -7) {
                        // Cancelling the action menu shown after a move (actionState 5) puts the
                        // unit back on moveFromX and moveFromY and reopens destination choice.
                        if (this.actionState == 5) {
                            this.selectedUnit.setTile(this.moveFromX, this.moveFromY);
                            this.selectedUnit.computeReach(this.moveRange);
                            prepareMove(this.selectedUnit);
                            this.redraw = true;
                        }
                        this.menuActive = false;
                    }
                    return;
                }
                // Each tick counts as 50 ms; the shake, the blink and every wait below use this
                // clock.
                this.clock += 50L;
                if (this.shakeScreen && this.clock >= this.shakeEnd) {
                    this.shakeScreen = false;
                }
                checkVictory();
                if (this.clock - this.blinkTime >= 300L) {
                    this.blink = !this.blink;
                    this.blinkTime = this.clock;
                }
                // During the shutter nothing else runs. After frame 16 the end-of-battle state
                // starts its 3000 ms wait (with the flash in playMode 0), or a queued fight begins
                // through beginCombat.
                if (this.transition) {
                    this.transitionFrame++;
                    if (this.transitionFrame > 16) {
                        if (this.actionState == 8) {
                            if (this.playMode == 0) {
                                this.showBattleFlash = true;
                            }
                            this.bannerFrame = 0;
                            this.stateTime = this.clock;
                        } else {
                            beginCombat(this.attacker, this.defender);
                            this.aiTarget = null;
                            resetSelection();
                        }
                        this.transition = false;
                    }
                    return;
                }
                // The cursor glides 5 pixels per axis per tick toward its tile, so crossing one
                // 20-pixel tile takes four ticks; from x 40 toward column 3 it passes 45, 50, 55
                // and 60.
                int targetX = this.cursorCol * 20;
                int targetY = this.cursorRow * 20;
                int curX = this.cursor.posX;
                int curY = this.cursor.posY;
                if (targetX > curX) {
                    curX += 5;
                } else if (targetX < curX) {
                    curX -= 5;
                }
                if (targetY > curY) {
                    curY += 5;
                } else if (targetY < curY) {
                    curY -= 5;
                }
                this.cursor.setPosition(curX, curY);
                // When not growing, the panel offset halves each tick, 32, 16, 8, 4, 2, 1, 0,
                // before any other state is handled.
                if (!this.shaking && this.shakeAmount > 0) {
                    if (this.shakeAmount < 2) {
                        this.shakeAmount = 0;
                    } else {
                        this.shakeAmount /= 2;
                    }
                } else if (this.actionState == 4) {
                    // End-of-turn sequence: the offset doubles from 1 up to 32, then advanceSide
                    // hands the turn over. On the next tick the new active side's units on terrain
                    // 7 or on tiles of their faction heal by up to 20, capped at 100, so strength
                    // 85 becomes 100 and 50 becomes 70.
                    if (this.healPhase == 0) {
                        if (this.shakeAmount >= 32) {
                            this.healPhase = 1;
                            advanceSide();
                            return;
                        }
                        if (this.shakeAmount == 0) {
                            this.shaking = true;
                            this.shakeAmount = 1;
                        } else {
                            this.shakeAmount *= 2;
                        }
                    } else {
                        for (int i = this.allUnits.size() - 1; i >= 0; i--) {
                            Unit u = (Unit) this.allUnits.elementAt(i);
                            if (u.state != 3 && this.activeSide == u.side
                                    && (terrainAt(u.tileX, u.tileY) == 7 || tileBelongsTo(u.tileX, u.tileY, this.sideFaction[u.side]))
                                    && u.strength < 100) {
                                int heal = 100 - u.strength;
                                if (heal > 20) {
                                    heal = 20;
                                }
                                u.strength += heal;
                                // Keeps the group's stored value in step with the new strength.
                                Unit.updateGroupValue(u.groupId, u.strength);
                            }
                        }
                        this.healPhase = 0;
                        this.shaking = false;
                        this.actionState = 0;
                    }
                } else if (this.actionState == 1) {
                    this.actionState = 0;
                } else if (this.actionState == 8) {
                    // After the flash has shown for 3000 ms (at once in playMode 1), the viewport
                    // regains the full screen height.
                    if (!this.transition && this.bannerFrame == 0 && (this.playMode == 1 || this.clock - this.stateTime >= 3000L)) {
                        this.screenH = BaseScreen.screenHeight;
                        this.viewCenterY = BaseScreen.centerY;
                        this.bannerFrame = 1;
                        this.showBattleFlash = false;
                    }
                } else if (this.actionState == 6) {
                    // Attack exchange: the first blow lands at once; 800 ms later the defender
                    // strikes back if it can reach the attacker's tile, otherwise the exchange
                    // ends; a counter adds another 800 ms.
                    if (this.attackStep == 0) {
                        this.attacker.attackUnit(this.defender);
                        this.defender.startFlash(400);
                        cloneSprite(this.attackSprite, this.defender.posX, this.defender.posY, 0, 0, 2, 50);
                        this.stepTime = this.clock;
                        this.attackStep++;
                    } else if (this.attackStep == 1) {
                        if (this.clock - this.stepTime >= 800L) {
                            focusCursor(this.attacker.tileX, this.attacker.tileY);
                            if (this.defender.canAttackAt(this.attacker, this.attacker.tileX, this.attacker.tileY)) {
                                this.defender.attackUnit(this.attacker);
                                this.attacker.startFlash(400);
                                cloneSprite(this.attackSprite, this.attacker.posX, this.attacker.posY, 0, 0, 2, 50);
                                this.stepTime = this.clock;
                                this.attackStep++;
                            } else {
                                finishAttack();
                            }
                        }
                    } else if (this.clock - this.stepTime >= 800L) {
                        finishAttack();
                    }
                } else if (this.strikeTarget != null) {
                    // Falling strike: once the camera settles, a moveSprite copy drops from the
                    // top of the view. When it reaches the target's row it shakes the screen for
                    // 500 ms and deals 25 plus GameCanvas.randomUpTo(25), at most the remaining
                    // strength; 18 ticks later a target at 0 or below starts dying.
                    if (this.moveProgress == 0) {
                        if (this.cursorSettled) {
                            this.flyingSprite = cloneSprite(this.moveSprite, this.strikeTarget.posX, -this.viewY, 0, 10, -1, 0);
                            this.moveProgress = 1;
                        }
                    } else if (this.moveProgress == 1) {
                        if (this.flyingSprite.posY >= this.strikeTarget.posY) {
                            enableShake(500);
                            int dmg = 25 + GameCanvas.randomUpTo(25);
                            if (dmg > this.strikeTarget.strength) {
                                dmg = this.strikeTarget.strength;
                            }
                            this.strikeTarget.strength -= dmg;
                            this.moveProgress = 2;
                        }
                    } else if (++this.moveProgress >= 20) {
                        if (this.strikeTarget.strength <= 0) {
                            this.dyingUnit = this.strikeTarget;
                            cloneSprite(this.moveSprite, this.dyingUnit.posX, this.dyingUnit.posY, 0, 0, 1, 50);
                            this.deathTime = this.clock;
                        }
                        this.strikeTarget = null;
                    }
                } else if (this.hitTarget != null) {
                    // The struck target's tile changes to code 27 after six ticks.
                    if (--this.strikeTimer <= 0) {
                        setTileCode((byte) 27, this.hitTarget.tileX, this.hitTarget.tileY);
                        this.hitTarget = null;
                    }
                } else if (this.dyingUnit != null) {
                    // Death becomes final 300 ms after deathTime: state 3 and removal.
                    if (this.clock - this.deathTime >= 300L) {
                        this.dyingUnit.state = 3;
                        this.dyingUnit.remove();
                        this.dyingUnit = null;
                    }
                } else if (!this.introPlaying) {
                    // A unit has finished walking when its state leaves 1 and the camera has
                    // settled; its action then starts through selectUnit.
                    if (this.actionState == 9) {
                        if (this.selectedUnit.state != 1 && this.cursorSettled) {
                            selectUnit(this.selectedUnit);
                        }
                    } else if (this.sideKind[this.activeSide] == 0) {
                        handleSelection();
                    } else if (canControl()) {
                        if (this.actionState == 3) {
                            // While choosing a target, -3 and -4 step backwards and -1 and -2
                            // forwards through selectableUnits, wrapping around, and the cursor
                            // jumps to the current one.
                            if (pendingKey == -3 || pendingKey == -4) {
                                this.unitIndex--;
                                if (this.unitIndex < 0) {
                                    this.unitIndex = this.selectableUnits.length - 1;
                                }
                                pendingKey = -99;
                                this.redraw = true;
                            } else if (pendingKey == -1 || pendingKey == -2) {
                                this.unitIndex++;
                                if (this.unitIndex >= this.selectableUnits.length) {
                                    this.unitIndex = 0;
                                }
                                pendingKey = -99;
                                this.redraw = true;
                            }
                            focusCursor(this.selectableUnits[this.unitIndex].tileX, this.selectableUnits[this.unitIndex].tileY);
                            if (this.redraw) {
                                this.unitAtCursor = unitAt(this.cursorCol, this.cursorRow, (byte) 0, (byte) -1);
                            }
                            // Confirm attacks the highlighted target and drops the range display.
                            if (pendingKey == -5 || pendingKey == -6) {
                                if (this.actionState == 3) {
                                    resolveCombat(this.selectedUnit, this.selectableUnits[this.unitIndex]);
                                }
                                this.showRange = false;
                                this.showPath = false;
                                this.confirmMove = false;
                            }
                            this.redraw = false;
                        } else {
                            // A cursor step needs the glide to have ended on a tile edge and 150
                            // ms since the last step; held keys repeat at that rate, and a
                            // horizontal and a vertical step can happen together.
                            if (this.clock - this.lastMoveTime >= 150L && this.cursor.posX % 20 == 0 && this.cursor.posY % 20 == 0) {
                                if (pendingKey == -3 || GameCanvas.current.isKeyHeld(-3)) {
                                    if (this.cursorCol > 0) {
                                        this.cursorCol--;
                                    }
                                    this.redraw = true;
                                    this.lastMoveTime = this.clock;
                                } else if (pendingKey == -4 || GameCanvas.current.isKeyHeld(-4)) {
                                    if (this.cursorCol < this.mapCols - 1) {
                                        this.cursorCol++;
                                    }
                                    this.redraw = true;
                                    this.lastMoveTime = this.clock;
                                }
                                if (pendingKey == -1 || GameCanvas.current.isKeyHeld(-1)) {
                                    if (this.cursorRow > 0) {
                                        this.cursorRow--;
                                    }
                                    this.redraw = true;
                                    this.lastMoveTime = this.clock;
                                } else if (pendingKey == -2 || GameCanvas.current.isKeyHeld(-2)) {
                                    if (this.cursorRow < this.mapRows - 1) {
                                        this.cursorRow++;
                                    }
                                    this.redraw = true;
                                    this.lastMoveTime = this.clock;
                                }
                                // While choosing a destination, the path is rebuilt only over
                                // reachable tiles, so the last valid route stays otherwise; in
                                // other states the info panel follows the cursor.
                                if (this.redraw) {
                                    if (this.actionState == 7) {
                                        if (this.moveRange[this.cursorCol][this.cursorRow] > 0) {
                                            this.pathNodes = this.selectedUnit.buildPath(this.selectedUnit.tileX, this.selectedUnit.tileY, this.cursorCol, this.cursorRow);
                                        }
                                    } else {
                                        this.unitAtCursor = unitAt(this.cursorCol, this.cursorRow, (byte) 0, (byte) -1);
                                    }
                                }
                                this.redraw = false;
                            }
                            if (this.actionState == 7) {
                                // A destination is taken when it is reachable and either empty or
                                // the unit's own tile; the start is kept for cancelling, the
                                // camera follows the unit, and actionState 9 waits for the walk.
                                if ((pendingKey == -5 || pendingKey == -6) && this.selectedUnit != null) {
                                    Unit unitAtTarget = unitAt(this.cursorCol, this.cursorRow, (byte) 0, (byte) -1);
                                    if (this.moveRange[this.cursorCol][this.cursorRow] > 0 && (unitAtTarget == null || unitAtTarget == this.selectedUnit)) {
                                        this.moveFromX = this.selectedUnit.tileX;
                                        this.moveFromY = this.selectedUnit.tileY;
                                        this.selectedUnit.moveTo(this.cursorCol, this.cursorRow, true);
                                        this.focusUnit = this.selectedUnit;
                                        this.cursorVisible = false;
                                        this.showRange = false;
                                        this.pathNodes = null;
                                        this.confirmMove = false;
                                        this.actionState = 9;
                                    }
                                    pendingKey = -99;
                                }
                            } else if (this.actionState == 0 && (pendingKey == -5 || pendingKey == -6)) {
                                this.selectedUnit = unitAt(this.cursorCol, this.cursorRow, (byte) 0, (byte) -1);
                                if (this.selectedUnit != null && this.selectedUnit.state == 0 && this.selectedUnit.side == this.activeSide) {
                                    byte[] menu = buildActionMenu(this.selectedUnit, (byte) 1);
                                    if (menu.length > 1) {
                                        showMenu(menu);
                                    } else {
                                        this.moveOnly = false;
                                        prepareMove(this.selectedUnit);
                                    }
                                } else if (terrainAt(this.cursorCol, this.cursorRow) == 9 && hasHomeCode(this.cursorCol, this.cursorRow, this.activeSide)) {
                                    showMenu(new byte[]{0});
                                } else {
                                    menuItems = null;
                                    this.menuHints = null;
                                    menuItems = this.confirmLabels;
                                    this.menuHints = this.confirmLabels;
                                    this.menuActive = true;
                                    this.selectedUnit = null;
                                }
                            }
                        }
                    }
                }
                // Units animate every tick, whatever the current state.
                int unitCount = this.allUnits.size();
                for (int i = 0; i < unitCount; i++) {
                    ((Unit) this.allUnits.elementAt(i)).tick();
                }
                if (this.clock - this.lastFrameTime >= 300L) {
                    this.lastFrameTime = this.clock;
                }
                // The camera follows focusUnit if set, else the cursor.
                followCursor();
                // Cancelling destination choice returns to idle; cancelling target choice restores
                // previousState and reopens the action menu.
                if (this.confirmMove && pendingKey == -7) {
                    if (this.actionState == 7) {
                        this.actionState = 0;
                        markMoveRange(this.moveRange, 0);
                        this.pathNodes = null;
                        focusCursor(this.selectedUnit.tileX, this.selectedUnit.tileY);
                        this.selectedUnit = null;
                    } else if (this.actionState == 3) {
                        this.actionState = this.previousState;
                        markMoveRange(this.moveRange, 0);
                        focusCursor(this.selectedUnit.tileX, this.selectedUnit.tileY);
                        this.menuActive = true;
                    }
                    this.showRange = false;
                    this.showPath = false;
                    this.confirmMove = false;
                }
                // Walked backwards so removing a finished effect does not skip the next one;
                // effects created this tick are appended after the loop and first update on the
                // following tick.
                for (int i = this.effects.size() - 1; i >= 0; i--) {
                    Sprite eff = (Sprite) this.effects.elementAt(i);
                    eff.advanceFrame((byte) 0);
                    eff.update();
                    if (!eff.alive) {
                        this.effects.removeElement(eff);
                    }
                }
                int pendingCount = this.pendingEffects.size();
                for (int i = 0; i < pendingCount; i++) {
                    this.effects.addElement(this.pendingEffects.elementAt(i));
                }
                this.pendingEffects.removeAllElements();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the battle with drawing suspended: images first, since they fill hintTable's frame
     * columns, then the stage. checkExit between steps lets GameCanvas react during the load.
     */
    private void startBattle() {
        this.playMode = 1;
        this.suspended = true;
        GameCanvas.current.checkExit();
        this.hintTable = new byte[2][3];
        loadImages();
        loadStage();
        this.suspended = false;
        this.actionState = 0;
    }

    public final void setup(GameCanvas canvas) {
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Stores the key for the next tick; keys during phase 0 are dropped.
     */
    public final void keyPressed(int keyCode) {
        switch (phase) {
            case 0:
                return;
            case 1:
                pendingKey = (byte) keyCode;
                break;
            default:
                break;
        }
    }

    /**
     * Drops any key not yet consumed by a tick.
     */
    public final void update() {
        pendingKey = -99;
    }

    /**
     * Draw order: battle scene, confirm dialog, then the loading screen, which covers everything
     * and returns, then the bottom command menu.
     */
    public final void paint(Graphics g) {
        if (loadStage == 0) {
            drawScene(graphics);
        }
        if (this.menuOpen) {
            WarScreen.drawFrame(graphics, 0, screenHeight / 3 - 5, screenWidth, 24, false);
            WarScreen.drawFrame(graphics, 0, screenHeight - 32 - 16, 32, 16, false);
            WarScreen.drawFrame(graphics, screenWidth - 32, screenHeight - 32 - 16, 32, 16, false);
            graphics.setColor(16777215);
            graphics.drawString(this.dialogLabels[this.retreatChosen ? 1 : 0], screenWidth / 8, screenHeight / 3, 0);
            graphics.drawString(WarScreen.buttons[0], 4, screenHeight - 32 - 16 + 2, 0);
            graphics.drawString(WarScreen.buttons[1], screenWidth - 32 + 4, screenHeight - 32 - 16 + 2, 0);
        }
        if (this.screenState == 4) {
            graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            MainMenuScreen.drawPanel(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight, (byte) 2, (byte) 2);
            graphics.setFont(MainMenuScreen.smallFont);
            graphics.setColor(16777215);
            graphics.drawString(WarScreen.messages[39], BaseScreen.screenWidth / 2, BaseScreen.screenHeight / 2 - 1, 33);
            // Bar height is an eighteenth of the screen height, at least 10; the fill width is
            // loadPercent of the inner width, so 50 percent on a 176-pixel screen fills 85 pixels.
            int barHeight = BaseScreen.screenHeight / 18;
            if (barHeight < 10) {
                barHeight = 10;
            }
            int barY = BaseScreen.screenHeight / 2 + 1;
            graphics.setColor(10053171);
            MainMenuScreen.fillRoundRect(graphics, 1, barY, BaseScreen.screenWidth - 2, barHeight);
            graphics.setColor(16764057);
            MainMenuScreen.fillRoundRect(graphics, 2, barY + 2, this.loadPercent * (BaseScreen.screenWidth - 6) / 100, barHeight - 4);
            return;
        }
        if (this.menuActive) {
            graphics.setFont(MainMenuScreen.smallFont);
            if (menuItems != null) {
                WarScreen.drawFrame(graphics, 0, screenHeight - 32 - 16, menuItems.length * 16 * 2, 16, true);
                for (int i = 0; i < menuItems.length; i++) {
                    if (this.menuIndex == i) {
                        WarScreen.drawFrame(graphics, i * 16 * 2, screenHeight - 32 - 16, 32, 16, false);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(this.menuHints[i], i * 16 * 2, screenHeight - 32 - 16 + 2, 0);
                }
            }
        }
    }

    /**
     * Any lookup that fails, such as a tile outside the map or a code outside tileTypes, gives
     * terrain 0.
     */
    public final byte terrainAt(int col, int row) {
        try {
            return this.tileTypes[this.tileMap[col][row]];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Walking units (state 1) count at their destination. state 0 returns a unit there that is not
     * in state 3, state 1 only one in state 3, and state 3 ignores the tile and returns the first
     * ready unit of the given side.
     */
    public final Unit unitAt(int col, int row, byte state, byte side) {
        int max = this.allUnits.size();
        for (int i = 0; i < max; i++) {
            Unit unit = (Unit) this.allUnits.elementAt(i);
            int x;
            int y;
            if (unit.state == 1) {
                x = unit.targetX;
                y = unit.targetY;
            } else {
                x = unit.tileX;
                y = unit.tileY;
            }
            if (col == x && row == y || state == 3) {
                if (state == 0) {
                    if (unit.state != 3) {
                        return unit;
                    }
                } else {
                    if (state == 1 && unit.state == 3) {
                        return unit;
                    }
                    if (state == 3 && unit.state == 0 && unit.side == side) {
                        return unit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the tile's side code maps to a registered side whose faction equals factionId.
     */
    public final boolean tileBelongsTo(int tx, int ty, int factionId) {
        int side = sideIndexOf(tileCode(tx, ty));
        if (side > -1) {
            if (factionId == this.sideFaction[side]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Codes -1 and 0 mean no side; other codes go through sideSlots, which holds -1 for
     * unregistered codes.
     */
    private int sideIndexOf(int code) {
        if (code != -1 && code != 0) {
            return this.sideSlots[code];
        }
        return -1;
    }

    /**
     * Compares the tile's raw side code with the code registered for that side index.
     */
    private boolean hasHomeCode(int col, int row, int side) {
        if (tileCode(col, row) == this.sideOwners[side]) {
            return true;
        }
        return false;
    }

    private int tileCode(int tx, int ty) {
        return tileSideIndex(tx, ty, this.tileMap);
    }

    /**
     * Codes of 37 and above pair up per side: 37 and 38 give 0, 39 and 40 give 1; lower codes give
     * -1.
     */
    private static int tileSideIndex(int x, int y, byte[][] map) {
        if (map[x][y] >= 37) {
            return (map[x][y] - 37) / 2;
        }
        return -1;
    }

    /**
     * Creates an effect copy placed in map pixels; it joins the drawn effects on the next tick.
     */
    public final Sprite cloneSprite(Sprite source, int x, int y, int frameIdx, int frameSpeed, int count, int velocity) {
        Sprite s = Sprite.createSprite(source, frameIdx, frameSpeed, 0, count, velocity, (byte) 0);
        s.setPosition(x, y);
        this.pendingEffects.addElement(s);
        return s;
    }

    /**
     * The map is drawn with a random offset until clock passes shakeEnd.
     */
    private void enableShake(int duration) {
        this.shakeScreen = true;
        this.shakeEnd = this.clock + duration;
    }

    /**
     * Loads shared assets in loading-bar steps and ends on the menu screen with screenState 0.
     */
    public final void initialize() {
        this.screenState = 4;
        setLoadProgress(28);
        MainMenuScreen.battle = this;
        setLoadProgress(29);
        setLoadProgress(30);
        GameCanvas.loadFonts();
        setLoadProgress(32);
        setLoadProgress(34);
        Unit.loadUnitTypes(this);
        setLoadProgress(38);
        setLoadProgress(40);
        setLoadProgress(42);
        setLoadProgress(46);
        this.panelFont = new Sprite("2", false, 1);
        setLoadProgress(48);
        this.tiles = new Sprite("5", false, 1);
        setLoadProgress(50);
        setLoadProgress(62);
        try {
            // Resource 24 holds a short count, a short not used here, then one terrain class byte
            // per tile code.
            DataInputStream in = new DataInputStream(GameCanvas.openResource("24"));
            short count = in.readShort();
            in.readShort();
            this.tileTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                this.tileTypes[i] = in.readByte();
            }
            in.close();
        } catch (IOException e) {
        }
        setLoadProgress(72);
        // Before battle images load, the viewport is the full screen.
        this.screenW = BaseScreen.screenWidth;
        this.screenH = BaseScreen.screenHeight;
        this.viewCenterX = this.screenW >> 1;
        this.viewCenterY = this.screenH >> 1;
        setLoadProgress(84);
        setLoadProgress(100);
        this.screenState = 0;
        GameCanvas.current.screen = GameCanvas.current.menuScreen;
    }

    private void setLoadProgress(int percent) {
        this.loadPercent = percent;
        GameCanvas.current.checkExit();
    }

    /**
     * Record at index id of the battle list; index 0 is side 0.
     */
    private static Record sideAt(Vector sides, byte id) {
        return (Record) sides.elementAt(id);
    }

    /**
     * Loads the battle sprites and builds three copies of image 0, recolored with palette faction
     * + 1 for each battle record and with palette 0. It also fills hintTable's columns 1 and 2
     * with frames 31 + 2f and 32 + 2f for faction f, so faction 2 gives 35 and 36.
     */
    private void loadImages() {
        setLoadProgress(50);
        baseImage = new Sprite("0", true, 3);
        System.gc();
        // 32 pixels at the bottom are kept for the info panel.
        this.screenH = BaseScreen.screenHeight - 32;
        this.viewCenterY = this.screenH >> 1;
        setLoadProgress(60);
        byte[] imgData = GameCanvas.loadBytes("0.png");
        for (int i = 0; i < 3; i++) {
            // Each recolor works on its own copy of the PNG bytes.
            byte[] data = new byte[imgData.length];
            System.arraycopy(imgData, 0, data, 0, imgData.length);
            if (i < 2) {
                byte row = sideAt(WarScreen.battles, (byte) i).faction;
                GameCanvas.recolorPng(data, row + 1);
                this.hintTable[0][i + 1] = (byte) (31 + row * 2);
                this.hintTable[1][i + 1] = (byte) (32 + row * 2);
            } else {
                GameCanvas.recolorPng(data, 0);
            }
            baseImage.images[i] = Image.createImage(data, 0, data.length);
        }
        setLoadProgress(85);
        this.cursor = new Sprite("7", true, 1);
        this.attackSprite = new Sprite("4", true, 1);
        setLoadProgress(90);
        this.moveSprite = new Sprite("1", true, 1);
        setLoadProgress(92);
        setLoadProgress(98);
        if (this.screenState == 1) {
            return;
        }
        this.screenState = 1;
    }

    /**
     * Builds the stage from the first battle record's target city: reads the map, registers sides
     * and home tiles, creates each record's generals as units around its home tile, and sets the
     * starting side and camera. Any failure ends the battle for side 1 and returns to the map
     * screen.
     */
    private void loadStage() {
        Record faction1 = (Record) WarScreen.battles.firstElement();
        this.sideFaction[0] = 0;
        this.sideFaction[1] = 1;
        this.sideFaction[2] = 0;
        this.sideFaction[3] = 0;
        try {
            this.cursorVisible = true;
            this.transition = false;
            this.pathNodes = null;
            this.dyingUnit = null;
            this.strikeTarget = null;
            this.hitTarget = null;
            this.turnsPlayed = 0;
            this.activeSide = 0;
            this.introStep = 0;
            resetUnits();
            this.leaders = null;
            this.tileMap = null;
            this.moveRange = null;
            setLoadProgress(60);
            this.sideCount = 0;
            // -1 marks side codes not yet registered.
            for (int i = 0; i < 5; i++) {
                this.sideSlots[i] = -1;
            }
            this.redraw = true;
            // The map resource is 20 plus stageIds of the target city; it holds column and row
            // counts as bytes, then one tile byte per tile, column by column.
            DataInputStream in = new DataInputStream(GameCanvas.openResource("" + (stageIds[faction1.targetCity] + 20)));
            this.mapCols = in.readByte();
            this.mapRows = in.readByte();
            this.tileMap = new byte[this.mapCols][this.mapRows];
            this.moveRange = new byte[this.mapCols][this.mapRows];
            this.threatMap = new byte[this.mapCols][this.mapRows];
            this.homeCount = 0;
            int index = 0;
            // Scratch space for up to 30 special tiles as {col, row, side code} and for their
            // terrain-9 subset.
            byte[][] sideOwner = new byte[30][3];
            byte[][] sideHome = new byte[30][2];
            setLoadProgress(70);
            for (short x = 0; x < this.mapCols; x++) {
                for (short y = 0; y < this.mapRows; y++) {
                    this.tileMap[x][y] = in.readByte();
                    this.moveRange[x][y] = 0;
                    // Special tiles are codes of 37 and above and code 27; only the first two set
                    // hintTable's code column.
                    if (this.tileMap[x][y] >= 37 || this.tileMap[x][y] == 27) {
                        int code = tileCode(x, y);
                        sideOwner[index][0] = (byte) x;
                        this.hintTable[index][0] = this.tileMap[x][y];
                        sideOwner[index][1] = (byte) y;
                        sideOwner[index][2] = (byte) code;
                        index++;
                        if (terrainAt(x, y) == 9) {
                            // In playMode 1, each new nonzero side code on a terrain-9 tile
                            // becomes the next side index.
                            if (this.playMode == 1 && code != 0 && this.sideSlots[code] == -1) {
                                this.sideOwners[this.sideCount] = (byte) code;
                                this.sideSlots[code] = this.sideCount;
                                this.sideCount++;
                            }
                            sideHome[this.homeCount][0] = (byte) x;
                            sideHome[this.homeCount][1] = (byte) y;
                            this.homeCount++;
                        }
                    }
                }
            }
            in.close();
            // The first two special tiles are forced to side codes 0 and 1.
            sideOwner[0][2] = 0;
            sideOwner[1][2] = 1;
            this.aiBonus = new int[index];
            this.spawnPoints = new byte[index][];
            for (short i = 0; i < index; i++) {
                this.spawnPoints[i] = sideOwner[i];
            }
            this.homeTiles = new byte[this.homeCount][2];
            System.arraycopy(sideHome, 0, this.homeTiles, 0, this.homeCount);
            setLoadProgress(80);
            this.mapPixelW = this.mapCols * 20;
            this.mapPixelH = this.mapRows * 20;
            // Special tiles of sides of kind 2 are set to side code 0, which tileBelongsTo treats
            // as no side.
            for (short i = 0; i < this.spawnPoints.length; i++) {
                byte code = this.spawnPoints[i][2];
                if (code > 0 && this.sideKind[sideIndexOf(code)] == 2) {
                    upgradeTile(this.spawnPoints[i][0], this.spawnPoints[i][1], 0);
                }
            }
            // These arrays are sized by sideCount, so the home tiles must be registered above
            // first.
            this.leaders = new Unit[this.sideCount];
            this.sideUnits = new Unit[this.sideCount][4];
            this.sideUnitCounts = new int[this.sideCount];
            // From here spawnPoints has two entries, the first two home tiles tagged 0 and 1,
            // which the AI uses as goal points.
            this.spawnPoints = new byte[2][3];
            for (int i = 0; i < this.homeTiles.length; i++) {
                for (int j = 0; j < this.homeTiles[i].length; j++) {
                    this.spawnPoints[i][j] = this.homeTiles[i][j];
                }
                this.spawnPoints[i][2] = (byte) i;
            }
            this.sideCodes = new byte[2];
            for (int i = 0; i < WarScreen.battles.size(); i++) {
                Record ga = (Record) WarScreen.battles.elementAt(i);
                this.sideCodes[i] = ga.faction;
                this.sideKind[i] = ga.playerSide;
                int gridX = -1;
                int gridY = -1;
                for (int k = 0; k < ga.generals.size(); k++) {
                    byte[] item = (byte[]) ga.generals.elementAt(k);
                    // A general whose item[1] is 0 enters with 1.
                    if (item[1] == 0) {
                        item[1] = 1;
                    }
                    // The item at index ga.flags becomes the side's leader on its home tile.
                    if (k == ga.leader) {
                        this.leaders[i] = Unit.create(WarScreen.generalStats[item[0]][3], (byte) i, this.homeTiles[i][0], this.homeTiles[i][1], WarScreen.generalNames[item[0]], item[1], item[0]);
                        this.leaders[i].active = true;
                    } else {
                        // Other generals fill a 3 by 3 block around the home tile, column by
                        // column from (-1,-1), skipping the center: offsets (-1,-1), (-1,0),
                        // (-1,1), (0,-1), (0,1), (1,-1) and so on.
                        if (gridX == 0 && gridY == 0) {
                            gridY++;
                        }
                        Unit.create(WarScreen.generalStats[item[0]][3], (byte) i, this.homeTiles[i][0] + gridX, this.homeTiles[i][1] + gridY, WarScreen.generalNames[item[0]], item[1], item[0]);
                        if (++gridY == 2) {
                            gridY = -1;
                            gridX++;
                        }
                    }
                }
            }
            this.introPlaying = false;
            // Each side's saved cursor starts on its leader, or at 0,0 without one.
            for (short i = 0; i < this.leaders.length; i++) {
                if (this.leaders[i] == null) {
                    this.sideCursor[i][0] = 0;
                    this.sideCursor[i][1] = 0;
                } else {
                    this.sideCursor[i][0] = (byte) this.leaders[i].tileX;
                    this.sideCursor[i][1] = (byte) this.leaders[i].tileY;
                }
            }
            // The first side not of kind 2 starts; each skipped side counts as a played turn.
            if (this.playMode == 1) {
                this.introStep = 100;
                this.playerTurn = true;
                for (short i = 0; i < this.sideCount; i++) {
                    if (this.sideKind[i] != 2) {
                        this.activeSide = (byte) i;
                        break;
                    }
                    this.turnsPlayed++;
                }
            }
            if (this.leaders[this.activeSide] != null) {
                centerOn(this.leaders[this.activeSide].tileX, this.leaders[this.activeSide].tileY);
                focusCursor(this.leaders[this.activeSide].tileX, this.leaders[this.activeSide].tileY);
            }
            this.assignedUnits = new Unit[this.spawnPoints.length];
            this.aiPriority = new byte[this.spawnPoints.length];
            setLoadProgress(90);
            // An AI side that starts gets its move queue now.
            if (this.sideKind[this.activeSide] == 0) {
                sortAiQueue();
            }
            setLoadProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
            // A stage that cannot be loaded is not fought: the attacker withdraws and the map
            // takes over again.
            faction1.result = 1;
            battleOutcome = 1;
            GameCanvas.current.screen = GameCanvas.current.gameScreen;
        }
    }

    private void resetUnits() {
        this.allUnits = new Vector();
        this.selectedUnit = null;
        this.selectableUnits = null;
        this.focusUnit = null;
    }

    /**
     * Jumps the cursor without the glide and refreshes the info panel's unit.
     */
    public final void focusCursor(int col, int row) {
        this.cursorCol = col;
        this.cursorRow = row;
        this.cursor.setPosition(col * 20, row * 20);
        this.unitAtCursor = unitAt(this.cursorCol, this.cursorRow, (byte) 0, (byte) -1);
    }

    /**
     * Orders the active side's ready units by unitMoveCost and then by lower strength, by
     * insertion; equal units keep their order. Types with costs 3, 1, 3 and strengths 80, 90, 40
     * come out as the cost-1 unit, then the 40, then the 80. It also resets the AI's slot
     * bookkeeping and steps.
     */
    private void sortAiQueue() {
        Unit[] queue = unitsMatching(-1, 0, this.activeSide);
        this.aiQueue = new Vector(queue.length);
        for (int i = 0; i < queue.length; i++) {
            int j;
            for (j = 0; j < i; j++) {
                Unit existing = (Unit) this.aiQueue.elementAt(j);
                byte k = unitMoveCost[existing.type];
                byte km = unitMoveCost[queue[i].type];
                if (km < k || km == k && queue[i].strength < existing.strength) {
                    this.aiQueue.insertElementAt(queue[i], j);
                    break;
                }
            }
            if (j == i) {
                this.aiQueue.addElement(queue[i]);
            }
        }
        this.assignedUnits = new Unit[this.spawnPoints.length];
        this.aiPriority = new byte[this.spawnPoints.length];
        Unit.stepSize = Unit.baseSpeed;
        this.aiSubStep = 0;
        this.aiStep = 0;
    }

    /**
     * type -1 matches any type and side -1 any side; state -1 matches every state except 3.
     */
    private Unit[] unitsMatching(int type, int state, byte side) {
        Vector result = new Vector();
        int total = this.allUnits.size();
        for (int i = 0; i < total; i++) {
            Unit unit = (Unit) this.allUnits.elementAt(i);
            if ((type == -1 || unit.type == type) && (state == -1 && unit.state != 3 || state == unit.state) && (side == -1 || unit.side == side)) {
                result.addElement(unit);
            }
        }
        Unit[] matched = new Unit[result.size()];
        result.copyInto(matched);
        return matched;
    }

    /**
     * Centers the view on the middle of a tile.
     */
    private void centerOn(int col, int row) {
        setViewCenter(col * 20 + 10, row * 20 + 10);
    }

    private void setViewCenter(int x, int y) {
        this.viewX = clampViewX(x);
        this.viewY = clampViewY(y);
    }

    /**
     * Turns a map pixel into the view offset that centers it, clamped so nothing past the map
     * edges shows; a map narrower than the viewport is centered instead. With screenW 176 and a
     * 400-pixel map, pixel 390 gives 88 - 390 = -302, clamped to -224.
     */
    private int clampViewX(int px) {
        if (this.mapPixelW > this.screenW) {
            int newX = this.viewCenterX - px;
            if (newX > 0) {
                newX = 0;
            }
            if (newX < this.screenW - this.mapPixelW) {
                newX = this.screenW - this.mapPixelW;
            }
            return newX;
        }
        return (this.screenW - this.mapPixelW) / 2;
    }

    /**
     * Same rule vertically, against the viewport height.
     */
    private int clampViewY(int py) {
        if (this.mapPixelH > this.screenH) {
            int newY = this.viewCenterY - py;
            if (newY > 0) {
                newY = 0;
            }
            if (newY < this.screenH - this.mapPixelH) {
                newY = this.screenH - this.mapPixelH;
            }
            return newY;
        }
        return (this.screenH - this.mapPixelH) / 2;
    }

    private void upgradeTile(int col, int row, int side) {
        if (this.tileMap[col][row] >= 37) {
            // Keeps the tile's parity and replaces its side part. Example: tile 40 for side 0
            // gives 38.
            setTileCode((byte) (37 + side * 2 + (this.tileMap[col][row] - 37) % 2), col, row);
        }
    }

    private void setTileCode(byte code, int col, int row) {
        this.tileMap[col][row] = code;
    }

    /**
     * Draws only the visible tiles. With viewX -45 the first column is 2 and starts at x -5, since
     * Java's remainder keeps the sign; a positive offset belongs to a centered small map drawn
     * from that offset.
     */
    private void drawMap(Graphics g) {
        int col1 = -this.viewX / 20;
        int row1 = -this.viewY / 20;
        if (col1 < 0) {
            col1 = 0;
        }
        if (row1 < 0) {
            row1 = 0;
        }
        int col2 = (this.screenW - this.viewX - 1) / 20;
        int row2 = (this.screenH - this.viewY - 1) / 20;
        if (col2 >= this.mapCols) {
            col2 = this.mapCols - 1;
        }
        if (row2 >= this.mapRows) {
            row2 = this.mapRows - 1;
        }
        int startX = this.viewX < 0 ? this.viewX % 20 : this.viewX;
        int startY = this.viewY < 0 ? this.viewY % 20 : this.viewY;
        int offset = 1;
        // The hatch color of range tiles changes while showPath is set.
        if (this.showPath) {
            offset = 2;
        }
        for (int row = row1; row <= row2; row++) {
            int x = startX;
            for (int col = col1; col <= col2; col++) {
                byte terrain = this.tileMap[col][row];
                // Tiles out of range are drawn once; range tiles are drawn with the hatch on top.
                if (!this.showRange || this.moveRange[col][row] == 0 || this.shakeTicks > 0) {
                    if (terrain < 37) {
                        this.tiles.drawParts(g, x, startY, terrain);
                    } else {
                        this.tiles.drawParts(g, x, startY, tileTypeFor(terrain));
                    }
                }
                if (this.showRange && this.moveRange[col][row] > 0) {
                    if (terrain < 37) {
                        this.tiles.drawParts(g, x, startY, terrain);
                    } else {
                        this.tiles.drawParts(g, x, startY, tileTypeFor(terrain));
                    }
                    drawMoveArrow(x, startY, (byte) offset);
                    if (this.shakeTicks != 0) {
                        g.setClip(0, 0, this.screenW, this.screenH);
                    }
                }
                x += 20;
            }
            startY += 20;
        }
    }

    /**
     * Draws five diagonal lines across the 16-pixel inner square of a tile; movePoints 2 picks the
     * second color.
     */
    private void drawMoveArrow(int x, int y, byte movePoints) {
        x += 2;
        y += 2;
        if (movePoints == 2) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(65448);
        }
        graphics.drawLine(x, y, x + 16, y + 16);
        graphics.drawLine(x, y + 6, x + 10, y + 16);
        graphics.drawLine(x, y + 11, x + 5, y + 16);
        graphics.drawLine(x + 6, y, x + 16, y + 11);
        graphics.drawLine(x + 11, y, x + 16, y + 5);
    }

    /**
     * Resolves a side-coded tile to a frame for drawing. A code equal to row 0's stored code gives
     * hintTable[0][1] and one below it hintTable[1][1]; a code equal to row 1's gives
     * hintTable[1][2] and one below it hintTable[0][2]. So if row 0 stores 38, tile 38 draws
     * hintTable[0][1] and tile 37 draws hintTable[1][1]. Unmatched codes give frame 0.
     */
    private byte tileTypeFor(byte terr) {
        for (int i = 0; i < this.hintTable.length; i++) {
            if (terr == this.hintTable[i][0] && i == 0) {
                return this.hintTable[i][1];
            }
            if (terr == this.hintTable[i][0] && i == 1) {
                return this.hintTable[i][2];
            }
            if (terr + 1 == this.hintTable[i][0] && i == 0) {
                return this.hintTable[i + 1][1];
            }
            if (terr + 1 == this.hintTable[i][0] && i == 1) {
                return this.hintTable[0][2];
            }
        }
        return 0;
    }

    /**
     * Moves the view by half the remaining distance, at least minStep and at most moveSpeed per
     * axis. With moveSpeed 10, a gap of -30 moves -10 and a gap of 1 moves 1. cursorSettled stays
     * true only when neither axis moved.
     */
    private void scrollTowards(int targetX, int targetY) {
        this.cursorSettled = true;
        targetX = clampViewX(targetX);
        targetY = clampViewY(targetY);
        int dx = targetX - this.viewX;
        int dy = targetY - this.viewY;
        if (dx != 0) {
            int step = dx / 2;
            if (dx < 0) {
                if (step > -this.minStep) {
                    step = -this.minStep;
                } else if (step < -this.moveSpeed) {
                    step = -this.moveSpeed;
                }
            } else if (step < this.minStep) {
                step = this.minStep;
            } else if (step > this.moveSpeed) {
                step = this.moveSpeed;
            }
            this.viewX += step;
            this.cursorSettled = false;
        }
        if (dy != 0) {
            int step = dy / 2;
            if (dy < 0) {
                if (step > -this.minStep) {
                    step = -this.minStep;
                } else if (step < -this.moveSpeed) {
                    step = -this.moveSpeed;
                }
            } else if (step < this.minStep) {
                step = this.minStep;
            } else if (step > this.moveSpeed) {
                step = this.moveSpeed;
            }
            this.viewY += step;
            this.cursorSettled = false;
        }
    }

    private void followCursor() {
        if (this.focusUnit == null) {
            scrollTowards(this.cursor.posX + 10, this.cursor.posY + 10);
            return;
        }
        scrollTowards(this.focusUnit.posX + 10, this.focusUnit.posY + 10);
    }

    /**
     * Draw order: map, units other than the selected one, all health bars, path, selected unit,
     * cursor, effects, then the bottom panel with unit and tile info, banners and the targeting
     * banner; the shutter and the flash override.
     */
    private void drawScene(Graphics g) {
        if (this.suspended) {
            return;
        }
        if (this.transition) {
            // After 16 shutter frames the end-of-battle state shows black; other states draw
            // nothing until the transition ends.
            if (this.transitionFrame >= 16) {
                if (this.actionState != 8) {
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                return;
            }
            drawShutter(g, this.transitionFrame, 16, 0, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            return;
        }
        if (this.screenState == 0) {
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        } else {
            g.setClip(0, 0, this.screenW, this.screenH);
            if (this.mapPixelW < this.screenW || this.mapPixelH < this.screenH) {
                g.setColor(0);
                g.fillRect(0, 0, this.screenW, this.screenH);
            }
            // Screen shake redraws only the map with a random offset.
            if (this.shakeScreen) {
                int dx = GameCanvas.nextRandom() % 10;
                int dy = GameCanvas.nextRandom() % 4;
                g.translate(dx, dy);
                drawMap(g);
                g.translate(-dx, -dy);
            } else {
                drawMap(g);
            }
            int h = this.allUnits.size();
            for (int i = 0; i < h; i++) {
                Unit unit = (Unit) this.allUnits.elementAt(i);
                if (unit.state != 3 && unit != this.selectedUnit) {
                    unit.drawUnit(g, this.viewX, this.viewY);
                }
            }
            h = this.allUnits.size();
            for (int i = 0; i < h; i++) {
                ((Unit) this.allUnits.elementAt(i)).drawHealth(g, this.viewX, this.viewY);
            }
            if (this.pathNodes != null) {
                g.setColor(831858);
                // Each path node draws half-segments toward its previous and next node; with
                // arrowWidth 5, segLen is 11 and segOffset 9, so the halves overlap at the tile
                // center. The last node gets the cursor's frame 2 marker.
                int segLen = 10 + this.arrowWidth / 4;
                int segOffset = 20 - segLen;
                int nodeCount = this.pathNodes.size();
                for (int i = 0; i < nodeCount; i++) {
                    short[] node = (short[]) this.pathNodes.elementAt(i);
                    int x = node[0] * 20 + this.viewX;
                    int y = node[1] * 20 + this.viewY;
                    int pathX = x + 10;
                    int pathY = y + 10;
                    if (i != 0) {
                        short[] neighbor = (short[]) this.pathNodes.elementAt(i - 1);
                        if (neighbor[0] == node[0] + 1) {
                            g.fillRect(x + segOffset, pathY - this.arrowHalf, segLen, this.arrowWidth);
                        } else if (neighbor[0] == node[0] - 1) {
                            g.fillRect(x, pathY - this.arrowHalf, segLen, this.arrowWidth);
                        } else if (neighbor[1] == node[1] + 1) {
                            g.fillRect(pathX - this.arrowHalf, y + segOffset, this.arrowWidth, segLen);
                        } else if (neighbor[1] == node[1] - 1) {
                            g.fillRect(pathX - this.arrowHalf, y, this.arrowWidth, segLen);
                        }
                    }
                    if (i == nodeCount - 1) {
                        g.setClip(0, 0, this.screenW, this.screenH);
                        this.cursor.drawParts(g, pathX - 4, pathY - 4, 2);
                    } else {
                        short[] neighbor = (short[]) this.pathNodes.elementAt(i + 1);
                        if (neighbor[0] == node[0] + 1) {
                            g.fillRect(x + segOffset, pathY - this.arrowHalf, segLen, this.arrowWidth);
                        } else if (neighbor[0] == node[0] - 1) {
                            g.fillRect(x, pathY - this.arrowHalf, segLen, this.arrowWidth);
                        } else if (neighbor[1] == node[1] + 1) {
                            g.fillRect(pathX - this.arrowHalf, y + segOffset, this.arrowWidth, segLen);
                        } else if (neighbor[1] == node[1] - 1) {
                            g.fillRect(pathX - this.arrowHalf, y, this.arrowWidth, segLen);
                        }
                    }
                }
            }
            if (this.selectedUnit != null) {
                this.selectedUnit.drawUnit(g, this.viewX, this.viewY);
                this.selectedUnit.drawHealth(g, this.viewX, this.viewY);
            }
            if (this.cursorVisible) {
                this.cursor.draw(g, this.viewX, this.viewY);
            }
            h = this.effects.size();
            for (int i = 0; i < h; i++) {
                Sprite sp = (Sprite) this.effects.elementAt(i);
                sp.drawAtPosition(g, this.viewX, this.viewY, sp.currentFrame);
            }
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            int barY = BaseScreen.screenHeight - 32;
            MainMenuScreen.drawPanel(g, 0, barY, this.screenW, 32, (byte) 2, (byte) 2);
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            int infoX = BaseScreen.screenWidth - 32;
            int infoY = barY + this.shakeAmount;
            int textY = BaseScreen.screenHeight - 16 + this.shakeAmount;
            int offsetX = 10;
            if (this.screenW <= 120) {
                offsetX = 4;
            }
            if (this.unitAtCursor != null) {
                g.setFont(MainMenuScreen.smallFont);
                g.setColor(16777215);
                g.drawString(this.unitAtCursor.generalName, offsetX + 6, textY - 5, 0);
                MainMenuScreen.iconSet.drawAtPosition(g, infoX / 2 + 8, textY - 4, (byte) 3);
                // Strength is shown times ten.
                g.drawString("" + (this.unitAtCursor.strength * 10), infoX / 2 + 22, textY - 5, 0);
                // Active units get icon 10, others icon 1.
                if (this.unitAtCursor.active) {
                    MainMenuScreen.iconSet.drawAtPosition(g, offsetX - 5 - 2, textY - 6, (byte) 10);
                } else {
                    MainMenuScreen.iconSet.drawAtPosition(g, offsetX - 5 - 2, textY - 4, (byte) 1);
                }
            }
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            drawMarker(graphics, infoX, infoY, 32, 32, 0, 10053171);
            int tilePreviewX = infoX + 6;
            int tilePreviewY = infoY + 6;
            if (this.tileMap[this.cursorCol][this.cursorRow] < 37) {
                this.tiles.drawParts(g, tilePreviewX, tilePreviewY, this.tileMap[this.cursorCol][this.cursorRow]);
            } else {
                this.tiles.drawParts(g, tilePreviewX, tilePreviewY, tileTypeFor(this.tileMap[this.cursorCol][this.cursorRow]));
            }
            g.setFont(MainMenuScreen.smallFont);
            // Turn number banner
            if (this.shakeAmount > 0 && !this.turnChanged && this.showTurnBanner || this.waitCount == 2) {
                // waitCount 2 marks the opening banner, which ends after six frames by raising
                // waitCount, and that releases onShow.
                if (this.waitCount == 2) {
                    this.blinkCount++;
                    if (this.blinkCount > 5) {
                        this.waitCount += 2;
                        this.showTurnBanner = false;
                    }
                }
                if (this.turn <= 30) {
                    WarScreen.drawFrame(graphics, 0, screenHeight / 3 - 5, screenWidth, 24, false);
                    g.setColor(16777215);
                    g.drawString(this.confirmLabels[0] + this.turn + "    ", screenWidth / 3, screenHeight / 3, 0);
                }
            }
            // Active side banner
            if (this.shakeAmount > 0 && this.turnChanged || this.blinkCount > 5 && this.blinkCount < 10) {
                this.blinkCount++;
                this.showTurnBanner = false;
                WarScreen.drawFrame(graphics, 0, screenHeight / 3 - 5, screenWidth, 24, false);
                g.setColor(16777215);
                g.drawString(WarScreen.generalNames[WarScreen.factionCodes[this.sideCodes[this.activeSide]]] + WarScreen.messages[52], screenWidth / 6, screenHeight / 3, 0);
            } else {
                this.turnChanged = false;
            }
            // The tile preview shows the terrain defence bonus.
            GameCanvas.drawText(g, "" + terrainDefenseBonus[terrainAt(this.cursorCol, this.cursorRow)], tilePreviewX + 10, tilePreviewY + 10, 0);
            // While choosing a target, a banner compares attacker and target; it sits at the
            // bottom when the cursor row lies in the upper half of the viewport, otherwise at the
            // top.
            if (this.actionState == 3 && this.selectableUnits[this.unitIndex].state != 4) {
                int barPlayerY = 0;
                if (this.cursorRow * 20 <= this.screenH / 2 - 20) {
                    barPlayerY = this.screenH - this.bottomBarHeight + 2;
                }
                drawBattleBanner(g, this.selectedUnit, this.selectableUnits[this.unitIndex], barPlayerY);
            }
        }
        if (this.showBattleFlash) {
            drawShutter(g, 0, 16, 1, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }
    }

    /**
     * Splits the banner into two halves, each with a general name and the second column of
     * WarScreen.generalStats for the unit's groupId.
     */
    private void drawBattleBanner(Graphics gfx, Unit left, Unit right, int y) {
        int pixelCellSize = this.bottomBarHeight - 2;
        gfx.setColor(3417644);
        gfx.setClip(0, y, this.screenW, pixelCellSize);
        gfx.fillRect(0, y, this.screenW, pixelCellSize);
        WarScreen.drawFrame(gfx, 0, y, this.screenW / 2, pixelCellSize, false);
        WarScreen.drawFrame(gfx, this.screenW / 2, y, this.screenW / 2, pixelCellSize, false);
        gfx.setFont(MainMenuScreen.smallFont);
        MainMenuScreen.iconSet.drawParts(gfx, this.screenW / 4 + 10, y + 2, 11);
        MainMenuScreen.iconSet.drawParts(gfx, this.screenW * 3 / 4 + 10, y + 2, 11);
        gfx.setColor(16777215);
        gfx.drawString(left.generalName, 2, y + 5, 20);
        gfx.drawString(right.generalName, this.screenW / 2 + 2, y + 5, 20);
        gfx.drawString("" + WarScreen.generalStats[left.groupId][1], this.screenW / 4 + 20 - 2, y + 5, 20);
        gfx.drawString("" + WarScreen.generalStats[right.groupId][1], this.screenW * 3 / 4 + 20 - 2, y + 5, 20);
    }

    /**
     * Three nested rectangles: a fixed outer color, frameColor one pixel in, fillColor two pixels
     * in.
     */
    public static final void drawMarker(Graphics gfx, int x, int y, int width, int height, int fillColor, int frameColor) {
        gfx.setColor(4344163);
        gfx.fillRect(x, y, width, height);
        gfx.setColor(frameColor);
        gfx.fillRect(x + 1, y + 1, width - 2, height - 2);
        gfx.setColor(fillColor);
        gfx.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Counts with the same filter as unitsMatching: state -1 counts every state except 3.
     */
    private int countSide(int type, int state, byte side) {
        int count = 0;
        int total = this.allUnits.size();
        for (int i = 0; i < total; i++) {
            Unit unit = (Unit) this.allUnits.elementAt(i);
            if (!(type != -1 && unit.type != type)) {
                if ((state != -1 || unit.state == 3) && state != unit.state) {
                    continue;
                }
                if (side == -1 || unit.side == side) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Player input needs playerTurn and this screen to be current.
     */
    private boolean canControl() {
        if (this.playerTurn && GameCanvas.current.screen == this) {
            return true;
        }
        return false;
    }

    /**
     * Runs one step of the AI state machine per tick, as listed at aiStep. planAiMove does the
     * planning; walking is driven by onShow's actionState 9, which returns here with aiStep 4
     * through selectUnit.
     */
    private void handleSelection() {
        if (this.aiStep == 4) {
            // After the move: with a target, show the attack range and pause before striking.
            // Otherwise capture the tile if possible, swapping slot assignments when the unit took
            // a slot other than its goal, and end the unit's action.
            if (this.aiTarget != null) {
                this.aiStep = 5;
                this.selectedUnit.markMoveRange(this.moveRange, this.selectedUnit.tileX, this.selectedUnit.tileY);
                this.showPath = true;
                this.showRange = true;
                this.aiTime = this.clock;
                if (this.aiTarget != null) {
                    focusCursor(this.aiTarget.tileX, this.aiTarget.tileY);
                }
            } else {
                if (canCapture(this.selectedUnit)) {
                    int slot = spawnIndexOf(this.selectedUnit.tileX, this.selectedUnit.tileY);
                    if (this.aiGoalSlot != -1 && this.aiGoalSlot != slot) {
                        this.assignedUnits[this.aiGoalSlot] = this.assignedUnits[slot];
                        this.assignedUnits[slot] = this.selectedUnit;
                    }
                    upgradeTile(this.selectedUnit.tileX, this.selectedUnit.tileY, this.sideOwners[this.selectedUnit.side]);
                    this.actionState = 1;
                    this.stateTime = this.clock;
                } else {
                    this.actionState = 0;
                }
                this.selectedUnit.endAction();
                this.selectedUnit = null;
                this.aiStep = 0;
            }
            this.cursorVisible = true;
            return;
        }
        if (this.aiStep == 5) {
            if (this.clock - this.aiTime >= 500L) {
                if (this.aiTarget != null) {
                    resolveCombat(this.selectedUnit, this.aiTarget);
                }
                this.showRange = false;
                this.showPath = false;
            }
        } else if (this.aiStep == 6) {
            if (this.clock - this.aiTime >= 1000L) {
                this.aiTarget = null;
                this.aiStep = 0;
                this.actionState = 0;
            }
        } else {
            // aiStep 2 waits while the unit walks.
            if (this.aiStep == 2) {
                return;
            }
            if (this.aiStep == 3) {
                // Camera first, then 100 ms before the range shows, 200 ms before the cursor and
                // path jump to the chosen tile, and 200 ms more before the walk starts.
                if (this.aiSubStep == 0) {
                    if (isCursorCentered(this.selectedUnit.posX + 10, this.selectedUnit.posY + 10)) {
                        this.aiSubStep = 1;
                        this.aiTime = this.clock;
                    }
                } else if (this.aiSubStep == 1) {
                    if (this.clock - this.aiTime >= 100L) {
                        this.showRange = true;
                        this.showPath = false;
                        this.aiSubStep = 2;
                        this.actionState = 7;
                        this.aiTime = this.clock;
                    }
                } else if (this.aiSubStep == 2) {
                    if (this.clock - this.aiTime >= 200L) {
                        this.cursorCol = this.aiTargetCol;
                        this.cursorRow = this.aiTargetRow;
                        this.cursor.setPosition(this.aiTargetCol * 20, this.aiTargetRow * 20);
                        this.pathNodes = this.selectedUnit.buildPath(this.selectedUnit.tileX, this.selectedUnit.tileY, this.cursorCol, this.cursorRow);
                        this.aiSubStep = 3;
                        this.aiTime = this.clock;
                    }
                } else if (this.aiSubStep == 3 && this.clock - this.aiTime >= 200L) {
                    this.pathNodes = null;
                    this.selectedUnit.moveTo(this.aiTargetCol, this.aiTargetRow, true);
                    this.aiStep = 2;
                    this.aiSubStep = 0;
                    this.actionState = 9;
                }
                return;
            }
            // An empty queue ends the AI's turn.
            if (this.aiQueue.size() == 0) {
                // Threat survey around owned castles; its results are not used
                for (int i = 0; i < this.spawnPoints.length; i++) {
                    byte tx = this.spawnPoints[i][0];
                    byte ty = this.spawnPoints[i][1];
                    if (terrainAt(tx, ty) == 9 && tileBelongsTo(tx, ty, this.activeSide)) {
                        int enemyCount = 0;
                        for (int j = this.allUnits.size() - 1; j >= 0; j--) {
                            Unit unit = (Unit) this.allUnits.elementAt(j);
                            if (this.sideFaction[unit.side] != this.sideFaction[this.activeSide] && unit.hasAbility((short) 16)) {
                                Math.abs(unit.tileX - tx);
                                Math.abs(unit.tileY - ty);
                                enemyCount++;
                            }
                        }
                        if (enemyCount == 0) {
                            for (int k = 0; k < this.spawnPoints.length; k++) {
                                byte ox = this.spawnPoints[k][0];
                                byte oy = this.spawnPoints[k][1];
                                if (terrainAt(ox, oy) == 9 && !tileBelongsTo(ox, oy, this.activeSide)) {
                                    Math.abs(ox - tx);
                                    Math.abs(oy - ty);
                                }
                            }
                        }
                    }
                }
                this.ownUnits = null;
                this.aiQueue = null;
                endTurn();
                return;
            }
            // A unit standing on a tile chosen earlier is planned first; the original unit stays
            // queued until planning leaves aiPending null.
            Unit aiUnit = this.aiPending;
            if (aiUnit == null) {
                aiUnit = (Unit) this.aiQueue.elementAt(0);
            }
            planAiMove(aiUnit);
            if (this.aiPending == null) {
                this.aiQueue.removeElement(aiUnit);
            }
        }
    }

    /**
     * Index of the spawn point at the tile, or -1.
     */
    private int spawnIndexOf(int col, int row) {
        for (int i = 0; i < this.spawnPoints.length; i++) {
            if (this.spawnPoints[i][0] == col && this.spawnPoints[i][1] == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A state-4 target is struck directly: an effect plays, the tile changes six ticks later, and
     * the action ends at once, with an AI pause. Any other target starts the two-way exchange in
     * actionState 6.
     */
    private void resolveCombat(Unit unit, Unit target) {
        if (target.state == 4) {
            this.hitTarget = target;
            cloneSprite(this.attackSprite, this.hitTarget.posX, this.hitTarget.posY, 0, 0, 1, 50);
            this.strikeTimer = 6;
            this.selectedUnit.endAction();
            this.actionState = 0;
            resetSelection();
            if (this.sideKind[this.activeSide] == 0) {
                this.aiTime = this.clock;
                this.aiStep = 6;
                return;
            }
        } else {
            this.actionState = 6;
            this.attackStep = 0;
            this.attacker = unit;
            this.defender = target;
        }
    }

    /**
     * Clears selection and range, leaving selectableUnits empty rather than null.
     */
    private void resetSelection() {
        this.unitIndex = 0;
        this.selectedUnit = null;
        this.selectableUnits = new Unit[0];
        markMoveRange(this.moveRange, 0);
        this.showRange = false;
        this.showPath = false;
    }

    /**
     * Fills every cell within mapCols by mapRows with val.
     */
    private void markMoveRange(byte[][] data, int val) {
        for (int x = 0; x < this.mapCols; x++) {
            for (int y = 0; y < this.mapRows; y++) {
                data[x][y] = (byte) val;
            }
        }
    }

    /**
     * True once the camera already sits where scrollTowards would take it for this point.
     */
    private boolean isCursorCentered(int x, int y) {
        if (this.viewX == clampViewX(x) && this.viewY == clampViewY(y)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses a goal and a destination for one AI unit. It scores goals (own units under threat,
     * enemy leaders in some cases, spawn points), picks one by health and abilities or by score,
     * spreads reach from it into threatMap, then scores every reachable tile with and without each
     * target through scoreMove and keeps the best.
     */
    private void planAiMove(Unit unit) {
        this.selectedUnit = unit;
        this.cursorVisible = true;
        markMoveRange(this.moveRange, 0);
        this.selectedUnit.computeReach(this.moveRange);
        this.showRange = false;
        this.ownUnits = unitsMatching(0, -1, this.activeSide);
        int homeTargetIdx = 0;
        // Rows: ownUnits first, then one per leader, then one per spawn point.
        this.aiScores = new int[this.leaders.length + this.ownUnits.length + this.spawnPoints.length][5];
        this.aiBestScore = 0;
        int minDistance = 10000;
        this.aiGoalX = -1;
        this.aiGoalY = -1;
        this.aiGoalIndex = -1;
        this.aiGoalSlot = -1;
        // Score own units and leaders as goals
        for (int i = 0; i < this.ownUnits.length + this.leaders.length; i++) {
            Unit target = null;
            if (i >= this.ownUnits.length) {
                if ((target = this.leaders[i - this.ownUnits.length]) != null) {
                    if (target.state == 3) {
                        target = null;
                    } else if (this.sideFaction[target.side] != this.sideFaction[this.activeSide] && this.leaders[this.activeSide] == null) {
                        this.aiScores[homeTargetIdx][2] += target.estimateDamage(target.tileX, target.tileY, null) * 2;
                    } else if (this.turnsPlayed >= 15 && this.sideFaction[target.side] != this.sideFaction[this.activeSide] && countSide(-1, -1, target.side) < 4 && countSide(-1, -1, this.activeSide) >= 8) {
                        this.aiScores[homeTargetIdx][2] += target.estimateDamage(target.tileX, target.tileY, null) * 2;
                    } else if (target.side != this.activeSide) {
                        target = null;
                    }
                }
            } else if (this.leaders[this.activeSide] != null) {
                target = this.ownUnits[i];
            }
            if (target != null) {
                this.aiScores[homeTargetIdx][0] = target.tileX;
                this.aiScores[homeTargetIdx][1] = target.tileY;
                // An own unit's value is the damage its nearby threats would deal to it.
                if (target.side == this.activeSide) {
                    Unit[] threatenedUnits = target.findTargets(target.tileX, target.tileY, 1, 5, (byte) 0);
                    for (int j = 0; j < threatenedUnits.length; j++) {
                        if (threatenedUnits[j].state != 4) {
                            this.aiScores[homeTargetIdx][2] += threatenedUnits[j].estimateDamage(threatenedUnits[j].tileX, threatenedUnits[j].tileY, target);
                        }
                    }
                }
                // A positive goal adds the target's own estimate and the attention already
                // assigned to its cost, and records its distance, at least 1, and the nearest such
                // distance for normalizing.
                if (this.aiScores[homeTargetIdx][2] > 0) {
                    this.aiScores[homeTargetIdx][4] += target.estimateDamage(target.tileX, target.tileY, null);
                    this.aiScores[homeTargetIdx][4] += target.aiLoad;
                    if (this.aiScores[homeTargetIdx][2] > this.aiBestScore) {
                        this.aiBestScore = this.aiScores[homeTargetIdx][2];
                    }
                    this.aiScores[homeTargetIdx][3] = Math.abs(target.tileX - unit.tileX) + Math.abs(target.tileY - unit.tileY);
                    if (this.aiScores[homeTargetIdx][3] < 1) {
                        this.aiScores[homeTargetIdx][3] = 1;
                    }
                    if (this.aiScores[homeTargetIdx][3] < minDistance) {
                        minDistance = this.aiScores[homeTargetIdx][3];
                    }
                } else {
                    this.aiScores[homeTargetIdx][2] = -6666;
                }
            } else {
                this.aiScores[homeTargetIdx][2] = -6666;
            }
            homeTargetIdx++;
        }
        int bestCapSlotDist = 666;
        int bestIdleSlotDist = 666;
        int bestAnySlot = -1;
        int bestIdleSlot = -1;
        // Score spawn points as goals
        for (int s = 0; s < this.spawnPoints.length; s++) {
            byte sx = this.spawnPoints[s][0];
            byte sy = this.spawnPoints[s][1];
            byte terr = terrainAt(sx, sy);
            boolean ownHome = hasHomeCode(sx, sy, unit.side);
            this.aiScores[homeTargetIdx][2] = -6666;
            // A spawn point is a goal when it is this side's home or already has a unit sent to
            // it. Nearby threats add value only when they could take the tile, or when the slot is
            // assigned and not home. An assigned slot with no threats gets value 100 but cost
            // 2000.
            if (ownHome || this.assignedUnits[s] != null) {
                Unit[] threats = unit.findTargets(sx, sy, 1, 5, (byte) 0);
                this.aiScores[homeTargetIdx][0] = sx;
                this.aiScores[homeTargetIdx][1] = sy;
                this.aiScores[homeTargetIdx][2] = 0;
                for (int k = 0; k < threats.length; k++) {
                    if (threats[k].state != 4) {
                        if (this.assignedUnits[s] != null && !ownHome) {
                            this.aiScores[homeTargetIdx][2] += threats[k].estimateDamage(threats[k].tileX, threats[k].tileY, null);
                        } else if (terr == 8 && threats[k].hasAbility((short) 8) || terr == 9 && threats[k].hasAbility((short) 16)) {
                            this.aiScores[homeTargetIdx][2] += threats[k].estimateDamage(threats[k].tileX, threats[k].tileY, null);
                        }
                    }
                }
                if (this.aiScores[homeTargetIdx][2] == 0) {
                    if (this.assignedUnits[s] != null && !ownHome) {
                        this.aiScores[homeTargetIdx][2] = 100;
                        this.aiScores[homeTargetIdx][4] += 2000;
                    } else {
                        this.aiScores[homeTargetIdx][2] = -6666;
                    }
                }
                if (this.aiScores[homeTargetIdx][2] != -6666) {
                    this.aiScores[homeTargetIdx][4] += this.aiBonus[s];
                    if (this.aiScores[homeTargetIdx][2] > this.aiBestScore) {
                        this.aiBestScore = this.aiScores[homeTargetIdx][2];
                    }
                    this.aiScores[homeTargetIdx][3] = Math.abs(sx - unit.tileX) + Math.abs(sy - unit.tileY);
                    if (this.aiScores[homeTargetIdx][3] < 1) {
                        this.aiScores[homeTargetIdx][3] = 1;
                    }
                    if (this.aiScores[homeTargetIdx][3] < minDistance) {
                        minDistance = this.aiScores[homeTargetIdx][3];
                    }
                }
            }
            // bestIdleSlot is the nearest tile of the unit's faction not held by another side, or
            // a reachable free tile this unit can capture when closer; bestAnySlot is the nearest
            // tile this unit can capture that is free or already assigned to it.
            if (tileBelongsTo(sx, sy, this.sideFaction[unit.side])) {
                Unit blocker = unitAt(sx, sy, (byte) 0, (byte) -1);
                int capDist;
                if ((blocker == null || blocker.side == unit.side) && (capDist = Math.abs(sx - unit.tileX) + Math.abs(sy - unit.tileY)) < bestCapSlotDist) {
                    bestIdleSlot = s;
                    bestCapSlotDist = capDist;
                }
            } else if ((this.assignedUnits[s] == null || this.assignedUnits[s] == unit) && (terr == 8 && unit.hasAbility((short) 8) || terr == 9 && unit.hasAbility((short) 16))) {
                int dist = Math.abs(sx - unit.tileX) + Math.abs(sy - unit.tileY);
                if (dist < bestIdleSlotDist) {
                    bestAnySlot = s;
                    bestIdleSlotDist = dist;
                }
                Unit blocker = unitAt(sx, sy, (byte) 0, (byte) -1);
                if (dist < bestCapSlotDist && this.moveRange[sx][sy] > 0 && (blocker == null || blocker.side == unit.side)) {
                    bestIdleSlot = s;
                    bestCapSlotDist = dist;
                }
            }
            homeTargetIdx++;
        }
        // A unit under 50 strength heads for bestIdleSlot; a capturing unit with a living leader
        // heads for bestAnySlot; otherwise the goal with the best normalized value wins.
        if (unit.strength < 50 && bestIdleSlot != -1) {
            if (bestIdleSlot == bestAnySlot) {
                this.aiGoalSlot = bestAnySlot;
            }
            this.assignedUnits[bestIdleSlot] = unit;
            this.aiGoalX = this.spawnPoints[bestIdleSlot][0];
            this.aiGoalY = this.spawnPoints[bestIdleSlot][1];
            markMoveRange(this.threatMap, 0);
            Unit.spreadReach(this.threatMap, this.aiGoalX, this.aiGoalY, 10, -1, unit.type, this.activeSide, false);
        } else if (this.leaders[this.activeSide] != null && bestAnySlot != -1 && (unit.hasAbility((short) 8) || unit.hasAbility((short) 16))) {
            this.aiGoalSlot = bestAnySlot;
            this.assignedUnits[bestAnySlot] = unit;
            this.aiGoalX = this.spawnPoints[bestAnySlot][0];
            this.aiGoalY = this.spawnPoints[bestAnySlot][1];
            markMoveRange(this.threatMap, 0);
            Unit.spreadReach(this.threatMap, this.aiGoalX, this.aiGoalY, 10, -1, unit.type, this.activeSide, false);
        } else {
            int bestIdx = -1;
            int bestVal = -6666;
            for (int goal = 0; goal < homeTargetIdx; goal++) {
                if (this.aiScores[goal][2] > -6666) {
                    if (this.aiScores[goal][2] > 0) {
                        // The value is scaled by minDistance over the distance, then the cost is
                        // taken off: value 120 at distance 4 with minDistance 2 becomes 60, and
                        // cost 30 leaves 30.
                        this.aiScores[goal][2] = this.aiScores[goal][2] * minDistance / this.aiScores[goal][3];
                    }
                    this.aiScores[goal][2] -= this.aiScores[goal][4];
                    if (this.aiScores[goal][2] > bestVal) {
                        bestVal = this.aiScores[goal][2];
                        bestIdx = goal;
                    }
                }
            }
            if (bestIdx != -1) {
                // The chosen goal's load grows by this unit's damage estimate so later units favor
                // other goals.
                int damage = unit.estimateDamage(unit.tileX, unit.tileY, null);
                if (bestIdx < this.ownUnits.length) {
                    this.ownUnits[bestIdx].aiLoad += damage;
                } else if (bestIdx < this.leaders.length + this.ownUnits.length) {
                    this.leaders[bestIdx - this.ownUnits.length].aiLoad += damage;
                } else {
                    this.aiGoalIndex = bestIdx - this.leaders.length - this.ownUnits.length;
                    this.aiBonus[this.aiGoalIndex] += damage;
                }
                this.aiGoalX = this.aiScores[bestIdx][0];
                this.aiGoalY = this.aiScores[bestIdx][1];
                markMoveRange(this.threatMap, 0);
                Unit.spreadReach(this.threatMap, this.aiGoalX, this.aiGoalY, 10, -1, unit.type, this.activeSide, false);
            }
        }
        // Pick the best reachable tile and target
        int destScore = -10000;
        int cols = this.moveRange.length;
        for (int mx = 0; mx < cols; mx++) {
            int rows = this.moveRange[mx].length;
            for (int my = 0; my < rows; my++) {
                Unit targetAtTile;
                // A tile qualifies when it is reachable and empty, the unit's own, or, unless a
                // blocker is being planned, held by a ready friendly unit that can then be moved
                // first.
                if (this.moveRange[mx][my] > 0 && ((targetAtTile = unitAt(mx, my, (byte) 0, (byte) -1)) == null || targetAtTile == unit
                        || this.aiPending == null && targetAtTile.side == unit.side && targetAtTile.state == 0)) {
                    // Units with ability 512 attack only from where they stand.
                    if (!unit.hasAbility((short) 512) || targetAtTile == unit) {
                        Unit[] allTargets = unit.getTargets(mx, my, (byte) 0);
                        for (int t = 0; t < allTargets.length; t++) {
                            int moveScore = scoreMove(unit, mx, my, allTargets[t], null);
                            // The strict comparison keeps the first best tile; at each tile
                            // attacks are scored before the plain move, so a tie favors attacking.
                            if (moveScore > destScore) {
                                this.aiTarget = allTargets[t];
                                destScore = moveScore;
                                this.aiTargetCol = mx;
                                this.aiTargetRow = my;
                            }
                        }
                    }
                    int moveScore = scoreMove(unit, mx, my, null, null);
                    if (moveScore > destScore) {
                        this.aiTarget = null;
                        destScore = moveScore;
                        this.aiTargetCol = mx;
                        this.aiTargetRow = my;
                    }
                }
            }
        }
        if (this.aiGoalSlot != -1) {
            this.aiPriority[this.aiGoalSlot] = (byte) (10 - this.threatMap[this.aiTargetCol][this.aiTargetRow]);
        }
        this.aiPending = null;
        // If another unit holds the chosen tile, it becomes aiPending and is planned on the next
        // tick with aiStep 0.
        Unit blocker = unitAt(this.aiTargetCol, this.aiTargetRow, (byte) 0, (byte) -1);
        if (blocker != null && blocker != unit) {
            this.aiPending = blocker;
            this.aiStep = 0;
            return;
        }
        // Otherwise the cursor and camera go to the unit, and aiStep 3 animates the move.
        focusCursor(unit.tileX, unit.tileY);
        this.focusUnit = unit;
        this.aiStep = 3;
    }

    /**
     * Adds up how good it is for unit to stand at col,row, optionally attacking target; higher is
     * better. The parts are progress toward the goal or the threat-map value, capture bonuses,
     * type bonuses, attack gain, terrain defence, healing on own tiles and a bonus for distance
     * moved. Any exception, such as an index outside a table, scores 0.
     */
    private int scoreMove(Unit unit, int col, int row, Unit target, Unit friendly) {
        try {
            int latest = 0;
            // Goal and capture parts apply only with a goal slot and a living leader of the unit's
            // side. Inside threat reach the tile gets 100 plus 10 per threat point; otherwise 100
            // times the goal distance gained over move range minus one, plus 20 on cheap terrain.
            if (this.aiGoalSlot != -1 && this.leaders[unit.side] != null) {
                if (this.aiGoalX != -1) {
                    if (this.threatMap[col][row] > 0) {
                        latest = 0 + (100 + 100 * this.threatMap[col][row] / 10);
                    } else {
                        latest = 0 + 100
                                * (Math.abs(this.aiGoalX - unit.tileX) + Math.abs(this.aiGoalY - unit.tileY) - (Math.abs(this.aiGoalX - col) + Math.abs(this.aiGoalY - row)))
                                / (Unit.moveRange[unit.type] - 1);
                        if (terrainMoveCost[terrainAt(col, row)] <= 1) {
                            latest += 20;
                        }
                    }
                }
                // A plain move onto a tile not of the unit's faction gets 300 for an ability-16
                // unit on terrain 9, or 200 for an ability-8 unit on terrain 8 or tile code 27.
                if (target == null && !tileBelongsTo(col, row, this.sideFaction[unit.side])) {
                    if (unit.hasAbility((short) 16) && terrainAt(col, row) == 9) {
                        latest += 300;
                    } else if (unit.hasAbility((short) 8) && (terrainAt(col, row) == 8 || this.tileMap[col][row] == 27)) {
                        latest += 200;
                    }
                }
            }
            // Type 2 gains 25 on terrain 5; types 3 and 4 gain only when friendly is given.
            switch (unit.type) {
                case 2:
                    if (terrainAt(col, row) == 5) {
                        latest += 25;
                    }
                    break;
                case 3:
                    if (friendly != null) {
                        latest += 100;
                    }
                    break;
                case 4: {
                    Unit[] neighbors = unit.findTargets(col, row, 1, 2, (byte) 2);
                    if (friendly != null) {
                        latest += 25 * neighbors.length;
                    }
                    break;
                }
                default:
                    break;
            }
            // A state-4 target on a side-coded spawn point with no unit sent there gives half the
            // damage estimate. Other targets give twice the damage when they can not hit back from
            // there, else 1.5 times the damage minus their counter; type 9 adds 25.
            if (target != null) {
                if (target.state == 4) {
                    int ownerSide = tileCode(target.tileX, target.tileY);
                    int homeIdx = spawnIndexOf(target.tileX, target.tileY);
                    if (ownerSide != 0 && homeIdx != -1 && this.assignedUnits[homeIdx] == null) {
                        latest += unit.estimateDamage(col, row, target) / 2;
                    }
                } else {
                    if (!target.canAttackAt(unit, col, row)) {
                        latest += unit.estimateDamage(col, row, target) * 2;
                    } else {
                        latest += unit.estimateDamage(col, row, target) * 3 / 2 - target.estimateDamage(col, row, unit);
                    }
                    if (target.type == 9) {
                        latest += 25;
                    }
                }
            }
            // Terrain defence, plus the missing strength for a hurt unit on a tile of its faction,
            // so strength 70 adds 30.
            int total = latest + terrainDefenseBonus[terrainAt(col, row)];
            if (unit.strength < 100 && tileBelongsTo(col, row, this.sideFaction[unit.side])) {
                total += 100 - unit.strength;
            }
            int targetCode = tileCode(col, row);
            // Threat reach adds 50 plus up to 100, with the value capped at 10 minus half the move
            // range: for move range 6 the cap is 7, so a value of 10 adds 150. Without reach,
            // progress toward the goal adds 50 per tile gained over move range minus one.
            if (this.threatMap[col][row] > 0) {
                int rate = this.threatMap[col][row];
                int max = 10 - Unit.moveRange[unit.type] / 2;
                if (rate > max) {
                    rate = max;
                }
                total += 50 + 100 * rate / max;
            } else if (this.aiGoalX != -1) {
                total += 50 * (Math.abs(this.aiGoalX - unit.tileX) + Math.abs(this.aiGoalY - unit.tileY) - (Math.abs(this.aiGoalX - col) + Math.abs(this.aiGoalY - row)))
                        / (Unit.moveRange[unit.type] - 1);
            }
            if (targetCode == 2) {
                return 0;
            }
            Unit holder;
            // Using the tile's side code as a slot index, a slot held by another ready unit whose
            // aiPriority is below its move range costs 200.
            if (targetCode != -1 && (holder = this.assignedUnits[targetCode]) != null && holder != unit && holder.state == 0 && this.aiPriority[targetCode] < Unit.moveRange[holder.type]) {
                total -= 200;
            }
            // Moving further adds 20 per tile over move range minus one.
            return total + 20 * (Math.abs(col - unit.tileX) + Math.abs(row - unit.tileY)) / (Unit.moveRange[unit.type] - 1);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Starts the end-turn sequence in onShow (actionState 4). waitCount rises each time and even
     * values show the turn banner: after the opening sets it to 4, the first end makes 5 and the
     * second 6, so with two sides the banner shows once per round.
     */
    public final void endTurn() {
        this.healPhase = 0;
        this.shakeAmount = 0;
        this.actionState = 4;
        this.stateTime = this.clock;
        this.waitCount++;
        if (this.waitCount % 2 == 0) {
            this.showTurnBanner = true;
        }
    }

    /**
     * Saves the cursor, moves to the next side and skips sides of kind 2. Units with negative
     * strength are removed; the rest become ready, losing status 1 where their marker equals the
     * new side and status 2 if they belong to it. AI bookkeeping is reset, the player's cursor
     * restored or the AI queue built; a side with no ready units and no home tiles is passed over
     * too.
     */
    private void advanceSide() {
        this.sideCursor[this.activeSide][0] = (byte) this.cursorCol;
        this.sideCursor[this.activeSide][1] = (byte) this.cursorRow;
        this.turnsPlayed++;
        this.activeSide = (byte) ((this.activeSide + 1) % this.sideCount);
        this.turnChanged = true;
        if (this.sideKind[this.activeSide] == 2) {
            advanceSide();
            return;
        }
        for (int i = this.allUnits.size() - 1; i >= 0; i--) {
            Unit u = (Unit) this.allUnits.elementAt(i);
            if (u.strength < 0) {
                u.remove();
            } else {
                u.state = 0;
                if ((u.statusFlags & 1) != 0 && u.turnMarker == this.activeSide) {
                    u.removeStatus((byte) 1);
                }
                if (u.side == this.activeSide) {
                    u.removeStatus((byte) 2);
                }
                u.aiLoad = 0;
            }
        }
        for (int j = 0; j < this.spawnPoints.length; j++) {
            this.aiBonus[j] = 0;
        }
        if (this.sideKind[this.activeSide] == 1) {
            focusCursor(this.sideCursor[this.activeSide][0], this.sideCursor[this.activeSide][1]);
        }
        this.redraw = true;
        if (this.sideKind[this.activeSide] == 0) {
            sortAiQueue();
        } else {
            Unit.stepSize = Unit.baseStepSize;
        }
        if (countSide(-1, 0, this.activeSide) <= 0 && countHomeUnits(this.activeSide) == 0) {
            advanceSide();
        }
    }

    /**
     * Counts home tiles that tileBelongsTo assigns to faction number side.
     */
    private int countHomeUnits(int side) {
        int c = 0;
        for (int i = 0; i < this.homeCount; i++) {
            if (tileBelongsTo(this.homeTiles[i][0], this.homeTiles[i][1], side)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Called when a unit has finished walking: a player side gets the action menu without the move
     * entry (actionState 5); an AI side continues at aiStep 4.
     */
    private void selectUnit(Unit actor) {
        this.focusUnit = null;
        markMoveRange(this.moveRange, 0);
        this.showRange = false;
        if (this.sideKind[this.activeSide] == 1) {
            this.minStep = 1;
            this.cursorVisible = true;
            this.actionState = 5;
            showMenu(buildActionMenu(actor, (byte) 0));
            return;
        }
        if (this.sideKind[this.activeSide] == 0) {
            this.aiStep = 4;
            this.actionState = 0;
        }
    }

    /**
     * Builds action codes: 1 capture when canCapture holds, 3 attack when targets are in reach
     * (for type 7 only before moving), then 5 move when extra is 1 or 6 end otherwise. A capturing
     * unit with targets after moving gets {1, 3, 6}.
     */
    private byte[] buildActionMenu(Unit unit, byte extra) {
        int count = 0;
        byte[] buffer = new byte[this.actionLabels.length];
        if (canCapture(unit)) {
            count++;
            buffer[0] = 1;
        }
        if ((extra == 1 || unit.type != 7) && unit.getTargets(unit.tileX, unit.tileY, (byte) 0).length > 0) {
            buffer[count++] = 3;
        }
        if (extra == 1) {
            buffer[count++] = 5;
        } else {
            buffer[count++] = 6;
        }
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    /**
     * An ability-8 unit captures a side-coded terrain-8 tile, and an active unit captures terrain
     * 9; in both cases the tile must not already belong to the unit's faction.
     */
    private boolean canCapture(Unit u) {
        if (u.hasAbility((short) 8) && terrainAt(u.tileX, u.tileY) == 8 && this.tileMap[u.tileX][u.tileY] >= 37 && !tileBelongsTo(u.tileX, u.tileY, this.sideFaction[u.side])) {
            return true;
        }
        return u.active && terrainAt(u.tileX, u.tileY) == 9 && !tileBelongsTo(u.tileX, u.tileY, this.sideFaction[u.side]);
    }

    /**
     * Ends an exchange: a defender at 0 or below starts dying, otherwise an ability-128 attacker
     * leaves status 1 on it; if both fall, dyingUnit ends as the defender. AI sides then pause
     * 1000 ms through aiStep 6.
     */
    private void finishAttack() {
        resetSelection();
        if (this.attacker.strength <= 0) {
            this.dyingUnit = this.attacker;
        }
        if (this.defender.strength <= 0) {
            this.dyingUnit = this.defender;
        } else if (this.attacker.hasAbility((short) 128)) {
            cloneSprite(this.moveSprite, this.defender.posX, this.defender.posY, 0, 0, 1, 50);
            this.defender.addStatus((byte) 1);
        }
        if (this.dyingUnit != null) {
            focusCursor(this.dyingUnit.tileX, this.dyingUnit.tileY);
            cloneSprite(this.moveSprite, this.dyingUnit.posX, this.dyingUnit.posY, 0, 0, 1, 50);
        }
        this.deathTime = this.clock;
        if (this.sideKind[this.activeSide] == 0) {
            this.aiTime = this.clock;
            this.aiStep = 6;
        }
        this.actionState = 0;
        this.attacker.endAction();
        this.defender = null;
        this.attacker = null;
    }

    /**
     * Draws 8 black columns, each starting one step later than the one before; a column reaches
     * full width after totalSteps - 7 steps. Width 176 gives columns of 23, and at step 5 column 0
     * is 23 * 5 / 9 = 12 wide. Mode 1 draws the remainder instead, so step 0 in that mode covers
     * everything.
     */
    private static void drawShutter(Graphics g, int step, int totalSteps, int mode, int x, int y, int width, int height) {
        int colWidth = width / 8 + 1;
        int barHeight = height;
        int limit = totalSteps - 7;
        for (int col = 0; col < 8; col++) {
            int s = step - col;
            if (s < 0) {
                s = 0;
            }
            int len;
            if (s >= limit) {
                len = colWidth;
            } else {
                len = colWidth * s / limit;
            }
            int offset;
            if (mode == 1) {
                offset = col * colWidth + len;
                len = colWidth - len;
            } else {
                offset = col * colWidth;
            }
            g.setColor(0);
            for (int k = 0; k < 1; k++) {
                g.fillRect(x + offset, y, len, barHeight);
            }
        }
    }

    /**
     * Enters fight screen state 2 after the defender's counter, given only when it can reach the
     * attacker.
     */
    private void beginCombat(Unit attacker, Unit target) {
        this.transitionFrame = 0;
        this.attacker = attacker;
        this.defender = target;
        if (target.canAttackAt(attacker, attacker.tileX, attacker.tileY)) {
            target.attackUnit(attacker);
        }
        this.screenState = 2;
    }

    /**
     * A leading 0 entry is dropped, and the list {0} alone opens nothing; each remaining code
     * picks a command letter and its text.
     */
    private void showMenu(byte[] items) {
        byte[] actions = items;
        if (items[0] == 0 && items.length == 1) {
            return;
        }
        if (items[0] == 0) {
            actions = new byte[items.length - 1];
            for (int i = 0; i < items.length - 1; i++) {
                actions[i] = items[i + 1];
            }
        }
        menuItems = new String[actions.length];
        this.menuHints = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            menuItems[i] = this.actionLabels[actions[i]];
            this.menuHints[i] = this.actionTexts[actions[i]];
        }
        this.menuActive = true;
    }

    /**
     * Dispatches on the command letter or confirm label. Attack saves the state for cancelling and
     * focuses the first target, which buildActionMenu offers only when one exists; capture sets
     * actionState 1, and the unit's action ends whether or not the capture happened.
     */
    private void onMenuCommand(String command) {
        if (command.equals("M")) {
            this.moveOnly = false;
            prepareMove(this.selectedUnit);
        } else if (command.equals("A")) {
            markMoveRange(this.moveRange, 0);
            this.previousState = this.actionState;
            this.actionState = 3;
            this.redraw = true;
            this.selectableUnits = this.selectedUnit.getTargets(this.selectedUnit.tileX, this.selectedUnit.tileY, (byte) 0);
            this.unitIndex = 0;
            this.showRange = true;
            this.showPath = true;
            this.selectedUnit.markMoveRange(this.moveRange, this.selectedUnit.tileX, this.selectedUnit.tileY);
            focusCursor(this.selectableUnits[this.unitIndex].tileX, this.selectableUnits[this.unitIndex].tileY);
            this.confirmMove = true;
        } else if (command.equals("E")) {
            this.actionState = 0;
            this.selectedUnit.endAction();
            resetSelection();
        } else if (command.equals(this.confirmLabels[0])) {
            this.menuOpen = true;
            this.retreatChosen = false;
        } else if (command.equals(this.confirmLabels[1])) {
            this.retreatChosen = true;
            this.menuOpen = true;
        } else if (command.equals("O")) {
            if (canCapture(this.selectedUnit)) {
                upgradeTile(this.selectedUnit.tileX, this.selectedUnit.tileY, this.sideOwners[this.selectedUnit.side]);
                this.actionState = 1;
                this.stateTime = this.clock;
            }
            this.selectedUnit.endAction();
        }
    }

    /**
     * Marks the unit's reach and enters destination choice; confirmMove enables cancelling unless
     * moveOnly is set.
     */
    private void prepareMove(Unit unit) {
        this.confirmMove = !this.moveOnly;
        this.shakeTicks = 10;
        this.actionState = 7;
        this.redraw = true;
        markMoveRange(this.moveRange, 0);
        unit.computeReach(this.moveRange);
        this.showRange = true;
        this.showPath = false;
    }
}
