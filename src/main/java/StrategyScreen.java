/*
 * Runs the strategy map of a turn-based game for three factions and ten cities. It loads cities
 * and generals from resources, or from a saved record, draws the map, menus and popups, sends key
 * presses to a handler chosen by phase, and lets computer factions act one city per call. The
 * shared state lives in static arrays: cities, factions, names, generalStats and moveQueue. Each
 * city's Squad keeps its generals as three-byte entries (general id, troops shown times ten, and a
 * third byte) in numbered buckets that commands move entries between. onShow runs on every tick
 * and drives loading, the month counter, battle resolution and the handover between factions.
 * Player commands step menuState through menuTable and end in confirmAction; computer commands go
 * through runAiTurn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single instance holds the per-session state for one game. Most game data is static, so
 * returnToTitle must clear it before a new game starts through phase 0.
 */
public final class StrategyScreen extends Screen {
    /**
     * X position of the sliding list panel. A command sets it to screenWidth, each onShow
     * subtracts 40 while sliding, and drawSlidingBar clamps it at 2. List panels draw their rows
     * only once it is 5 or less.
     */
    int slideOffset;
    boolean sliding;
    /**
     * Position in the current computer faction's city list of the next city for advanceUnit to
     * handle. It is reset to 0 whenever the turn passes to another faction.
     */
    byte unitIndex = 0;
    /**
     * While true, onShow returns at once, paint draws only popupLines, and onKey pages through
     * popupLines instead of acting on the phase.
     */
    boolean dialogOpen = false;
    /**
     * Set when the player's faction has no city left. Closing the popup then returns to the title
     * screen.
     */
    boolean noCityLeft = false;
    /**
     * Set when the player's faction holds every city. Closing the startMessage popup then returns
     * to the title screen.
     */
    boolean cityAttack = false;
    /**
     * Loading percentage from 0 to 100. The phase 0 paint scales the loading bar by it.
     */
    public int progress;
    /**
     * Number of rows the list panels show at once. Longer lists scroll so the cursor row stays
     * visible.
     */
    public byte listRows = 3;
    /**
     * Lines per popup page. The paging arithmetic in onKey and handleListKey divides the line
     * count by it.
     */
    public byte columns = 2;
    /**
     * Current page of popupLines or messageLines. It returns to 0 when the popup closes.
     */
    public byte scrollPage;
    public short year = 210;
    public byte month = 1;
    public boolean showCityInfo = true;
    /**
     * False between the pass of onShow that starts or resolves a battle and the later pass that
     * applies Game.battleOutcome through finishBattle.
     */
    public boolean battleResolved = true;
    /**
     * Single line drawn in a box by drawPopupText, such as a city-taken or captive-dropped notice.
     * It is cleared together with messageLines when the message timer runs out.
     */
    String message;
    /**
     * General ids of the faction leaders, indexed by faction. names[factionIds[f]] serves as the
     * faction's name throughout, and isFactionLeader checks ids against this array.
     */
    public static final byte[] factionIds = new byte[]{ 0, 50, 27 };
    /**
     * Marker colour for each faction, indexed by Squad.faction.
     */
    public static final int[] flagColors = new int[]{ 0x30DDD, 0xD93D50, 0x4F1D23 };
    /**
     * Set when the last faction ends its turn. The next onShow advances the month and runs
     * recoverGenerals.
     */
    boolean monthTick = false;
    public byte frame = 2;
    /**
     * Shared cursor of whichever list is on screen: the faction choice in phase 1, the command
     * category in phase 3 and the pause menu in phase 4. Handlers reset it to 0 when they switch
     * lists.
     */
    public static byte menuTab = 0;
    public byte subTab = 0;
    /**
     * Item count of the open category, written by drawSubMenu during paint and read by
     * handleGameKey as the wrap size. A key handled before the first paint of a category therefore
     * uses the previous value.
     */
    private byte subItemCount = 0;
    public Image mapImage = null;
    /**
     * 0 loads the game, 1 chooses a faction, 2 moves the cursor over the map, 3 shows the command
     * menus, 4 shows the resume, save and title menu, and 5 runs a computer faction's turn. onKey
     * and paint both switch on it.
     */
    public byte phase = 0;
    int drawX;
    int drawY;
    /**
     * City under the map cursor. Player commands act on it, and runAiTurn points it at the city
     * being processed.
     */
    byte selectedCity;
    byte selectedGeneral;
    /**
     * Captive id under the cursor in menuState 7. confirmAction persuades it or drops it.
     */
    byte captiveGeneral;
    /**
     * Second city of a command, such as the move or attack destination. menuState 5 starts it at
     * selectedCity and moves it along neighbour links.
     */
    byte targetCity;
    byte currentFactionIndex = 0;
    /**
     * Entry of bucket 2 picked by the last searchCity. confirmAction reads its id for the result
     * text.
     */
    byte[] foundCaptive = null;
    /**
     * Four bytes per general, loaded from gen.bin. Index 0 and 1 are the stats shown under
     * generalHeaders[2] and generalHeaders[1], index 2 is the owning faction, where 3 marks a free
     * general, and index 3 indexes troopTypes. Only index 2 changes during play, and only index 2
     * is saved.
     */
    public static byte[][] generalStats;
    /**
     * Size of cities. A faction whose city count equals it holds the whole map.
     */
    public byte cityCount = 10;
    public static String[] names;
    /**
     * City ids per faction. initGame fills a default split, loadGame replaces it, and the factions
     * are then built from it.
     */
    public static byte[][] factionCities;
    public byte factionCount = 3;
    /**
     * True while the steps of a command are open in phase 3. It is false while the category and
     * item tabs are shown.
     */
    boolean inSubMenu = false;
    /**
     * A playerControlled faction is the one controlled by the player.
     */
    public static TileRow[] factions;
    /**
     * Queued GroupData, with the attacking group first and the defending group second, because
     * startMarch adds the defender right after the attacker. onShow treats two or more entries as
     * a pending battle, and finishBattle empties it.
     */
    public static Vector moveQueue;
    Vector selectedList;
    /**
     * One flag per entry in bucket 0 of selectedCity, marking the generals chosen for a move or
     * attack. moveGenerals and startMarch read it by the same index, so it is rebuilt whenever
     * that bucket changes.
     */
    boolean[] selectedFlags;
    /**
     * List on screen in the current step, such as the chosen generals, the target's generals or
     * the troop allocation rows. The entries are the same arrays held in the buckets, so writes to
     * them change the cities.
     */
    Vector visibleList;
    /**
     * Pending troop value for each visibleList row in menuState 3. confirmAction copies them into
     * the entries.
     */
    public byte[] troopAmounts;
    /**
     * Gold chosen on the slider in menuState 2. In menuState 4 it holds the recruiting cost, and
     * searchCity also leaves its gold result here.
     */
    public short amount;
    public short maxAmount;
    public short minAmount;
    /**
     * Recruiting cap for menuState 4, from recruitLimit.
     */
    public short maxResource;
    /**
     * Soldiers recruited in menuState 4, or soldiers left unassigned in menuState 3. searchCity
     * also leaves its soldier result here.
     */
    public short value;
    /**
     * cities[i] is the Squad for city i. Its id is i, and its buckets are ready generals,
     * generals that have already acted, hidden generals and captives.
     */
    public static Squad[] cities;
    /**
     * Current command step. Its values come from menuTable, and both paint and handleGameKey
     * switch on it; 6 runs confirmAction.
     */
    byte menuState;
    /**
     * Index into the menuTable row of the current command. Confirming raises it and going back
     * lowers it.
     */
    byte menuDepth = 0;
    /**
     * Row cursor in the current list. It is a short but is cast through byte in every handler.
     */
    short cursorIndex;
    /**
     * Slider position from 0 to 5. Position 5 always takes the exact maximum.
     */
    byte sliderStep;
    /**
     * Cursor among buttons or options: three in menuState 0 and two in menuState 8.
     */
    byte optionIndex;
    // menu states reached per category, command and depth
    public static final byte[][][] menuTable = {{{0, 1, 2, 5, 6}, {10, 6}, {10, 2, 6}},
            {{0, 1, 2, 5, 6}, {10, 4, 6}, {10, 3, 6}}, {{5, 10, 9}, {7, 8, 10, 6}}};
    /**
     * Shared palette: index 1 for headers and the date line, index 2 for normal text.
     */
    static final int[] colors = { 0x48F1, 0xFFCC33, 0xFFFFFF };
    /**
     * Pause menu items. handleMenuKey treats index 0 as resume, 1 as save and 2 as return to
     * title.
     */
    public String[] mainMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355"};
    private String[][] tabItems = {{"\u6c49\u5ba4\u5b97\u4eb2", "\u4e94\u864e\u4e0a\u5c06", "\u8c01\u4e0e\u4e89\u950b"},
            {"\u4e71\u4e16\u67ad\u96c4", "\u5175\u591a\u5c06\u5e7f", "\u6240\u5411\u62ab\u9761"},
            {"\u5750\u9547\u6c5f\u4e1c", "\u957f\u6c5f\u5929\u9669", "\u79f0\u9738\u4e00\u65b9"}};
    /**
     * Two captive options. Only index 1 is acted on at once in handleCommandKey, and it drops the
     * captive in confirmAction.
     */
    private String[] captiveOptions = {"\u62db\u964d", "\u65a9\u9996"};
    /**
     * Wrapped lines of the current command result or notice. drawPopupText and drawMessageBox page
     * through them.
     */
    Vector messageLines;
    /**
     * Wrapped lines of the blocking popup opened with dialogOpen.
     */
    Vector popupLines;
    /**
     * Marker for "no general" in formatMessage, chosen outside the range of general ids that
     * formatMessage accepts.
     */
    public static byte noId = 99;
    public static byte msgMove = 0;
    public static byte msgDevelop = 1;
    public static byte msgFoundGeneral = 2;
    public static byte msgJoined = 3;
    public static byte msgRefused = 4;
    public static byte msgExecuted = 5;
    /**
     * Message texts, always addressed by index from the code. New texts must go at the end, or
     * every numeric index below shifts.
     */
    static String[] messages = {"\u79fb\u52a8\u5230", "\u57ce\u5e02\u5f00\u53d1+", "\u641c\u7d22\u5230\u6b66\u5c06",
            "\uff0c\u4ed6\u7b54\u5e94\u52a0\u5165\u6211\u65b9\uff01",
            "\uff0c\u4f46\u4ed6\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01", "\u6211\u547d\u4f11\u77e3...",
            "\u8bf7\u9009\u62e9\u6b66\u5c06\uff01", "\u6ca1\u6709\u53ef\u6267\u884c\u7684\u6b66\u5c06\uff01",
            "\u8bf7\u9009\u62e9\u5df1\u65b9\u4e34\u8fd1\u57ce\u5e02\uff01",
            "\u8bf7\u9009\u62e9\u654c\u65b9\u4e34\u8fd1\u57ce\u5e02\uff01",
            "\u6ca1\u6709\u4fd8\u864f\u7684\u6b66\u5c06\uff01", "\u91d1\u94b1\u4e0d\u8db3\uff01",
            "\u906d\u9047\u5f3a\u76d7\uff0c\u91d1\u94b1-", "\u6751\u6c11\u52a0\u5165\uff0c\u58eb\u5175+",
            "\u83b7\u5f97\u9988\u8d60\uff0c\u91d1\u94b1+", "\u4e00\u65e0\u6240\u83b7!", "\u57ce\u5e02\u58eb\u5175+",
            "\u6211\u519b\u6574\u5907\u5b8c\u6210", "\u6ca1\u6709\u53ef\u653b\u51fb\u7684\u57ce\u5e02\uff01",
            "\u4f5c\u6218\u7ed3\u675f", "\u88ab\u65a9\u9996\u4e86\uff01", "\u88ab\u653b\u5360\u4e86\uff01",
            "\u519b\u8fdb\u653b\u6211\u519b\u57ce\u5e02", "\u4fdd\u5b58\u4e2d\uff0c\u8bf7\u7b49\u5f85...",
            "  \u4fdd\u5b58\u6210\u529f\uff01",
            "\u52bf\u529b\u706d\u4ea1\uff01\u9000\u51fa\u4e86\u5386\u53f2\u821e\u53f0",
            "\u7edf\u4e00\u4e86\u5168\u56fd", "\u57ce\u5e02\u5f00\u53d1\u5df2\u8fbe\u5230\u4e0a\u9650\uff01",
            "\u57ce\u5e02\u5175\u529b\u5df2\u8fbe\u5230\u4e0a\u9650\uff01",
            "\u4f5c\u6218\u53d6\u5f97\u80dc\u5229\u3002", "\u4f5c\u6218\u5931\u8d25\u3002",
            "\u4f5c\u6218\u4e0d\u5206\u80dc\u8d1f\u3002", "\u4fd8\u864f\u654c\u5c06",
            "\u88ab\u654c\u4eba\u4fd8\u864f\u3002", "\u5931\u5b88\u3002", "\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01",
            "\u540c\u610f\u52a0\u5165\u6211\u65b9\uff01",
            "\u9009\u62e9\u6b66\u5c06\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc78\u4eba\uff01",
            "\u519b\u56e2\u957f\u4f5c\u6218\u5931\u5229\uff0c", "\u8f7d\u5165\u4e2d",
            "\u8bf7\u9009\u62e9\u59d4\u6d3e\u7684\u6b66\u5c06", "\u662f\u5426\u786e\u8ba4\u79fb\u52a8",
            "\u8bf7\u9009\u62e9\u519b\u56e2\u957f", "\u9009\u62e9\u91d1\u94b1", "\u9009\u62e9\u57ce\u5e02",
            "\u82b1\u8d39\u91d1\u94b1\uff1a", "\u6240\u5c5e\u52bf\u529b\uff1a", "\u6218\u7565\u4e2d...",
            "\u662f\u5426\u56de\u5408\u7ed3\u675f\uff1f", "\u662f\u5426\u5168\u519b\u64a4\u9000\uff1f",
            "\u5269\u4f59\u5175\u6570\uff1a", "\u7b49\u4eba", "\u5f00\u59cb\u884c\u52a8"};
    private String[] generalHeaders = {"\u6b66\u5c06", "\u6b66\u529b", "\u667a\u529b"};
    private String[] troopHeaders = {"\u6b66\u5c06", "\u5175\u79cd", "\u5175\u529b"};
    private String[] troopTypes = {"\u6b65\u5175", "\u5f13\u5175", "\u6c34\u519b", "\u5996\u672f\u5e08", "\u519b\u5e08",
            "\u517d\u5175", "\u9524\u5175", "\u6295\u77f3\u8f66", "\u94c1\u9a91", "\u7981\u536b", "\u9b3c\u5175"};
    String[] menuCategories = {"\u5185\u653f", "\u519b\u4e8b", "\u7b56\u7565", "\u4f11\u606f"};
    String[][] subMenus = {{"\u79fb\u52a8", "\u641c\u7d22", "\u5f00\u53d1"}, {"\u6218\u4e89", "\u5f81\u5175", "\u6574\u5907"},
            {"\u60c5\u62a5", "\u4fd8\u864f"}};
    String[] dateUnits = {"\u5e74", "\u6708"};
    String[] infoLabels = {"\u540d\u79f0:", "\u91d1\u94b1:", "\u89c4\u6a21:", "\u6b66\u5c06:", "\u4ece\u5c5e:",
            "\u58eb\u5175\uff1a", "\u7ba1\u7406"};
    static String[] buttonLabels = {"\u786e\u8ba4", "\u8fd4\u56de", "\u9009\u62e9", "\u7ffb\u9875"};
    /**
     * factions[currentFactionIndex], kept in step with the index at every place the turn changes.
     */
    TileRow currentFaction;
    /**
     * Shows the timed message. onShow adds 50 to timer each call and hides the message once timer
     * passes 500, which is ten calls after showMessage resets it to 0.
     */
    boolean messageVisible = false;
    long timer;
    /**
     * Summary totals for the faction-choice screen. They are filled only for a new game and set to
     * null once a faction is chosen.
     */
    byte[] factionGeneralCount;
    int[] factionPower;
    int[] factionResources;
    /**
     * Set when a battle goes to the stage screen. finishBattle then builds the result popup for
     * the player.
     */
    boolean playerBattle = false;
    /**
     * Frame counter for the blinking cursor marker in drawSelectedGeneral.
     */
    byte blinkCounter = 0;

    /**
     * Stores the percentage and calls app.checkExit, so the app can act between loading steps.
     */
    private void setProgress(int progress) {
        this.progress = progress;
        app.checkExit();
    }

    /**
     * Loads the map, names and cities, applies a save when MainMenuScreen.optionFlag is set, and
     * then builds the factions from factionCities. The order matters: loadGame replaces
     * factionCities and fills the city buckets, so it must run after the city loop and before the
     * factions are built.
     */
    private void initGame() {
        setProgress(10);
        // Names must be loaded before the city loop, because loadCity reads generalStats.
        mapImage = GameCanvas.loadPng("map");
        factionCities = new byte[][]{
            {0, 1, 2},
            {6, 7, 8, 9},
            {3, 4, 5},
        };
        loadNames();
        setProgress(30);
        this.year = 210;
        this.month = 1;
        this.noCityLeft = false;
        this.cityAttack = false;
        // The factions array is sized for three, matching factionCount and the three-row default
        // of factionCities.
        factions = new TileRow[3];
        moveQueue = new Vector();
        selectedList = new Vector();
        cities = new Squad[cityCount];
        setProgress(50);
        // Each city comes from its own resource, city0.bin up to city9.bin for cityCount 10, and
        // its id equals its index in cities.
        for (int idx = 0; idx < cityCount; idx++) {
            Squad squad = new Squad();
            loadCity(squad, (byte) idx);
            cities[idx] = squad;
        }
        // Without a save, faction 0 is playerControlled only until the player chooses in phase 1.
        byte startFaction = 0;
        if (MainMenuScreen.optionFlag) {
            startFaction = loadGame();
        }
        setProgress(75);
        // Each TileRow is built from that faction's city ids, and its cities vector then holds
        // Squads, as the casts below expect.
        for (int idx = 0; idx < factionCount; idx++) {
            TileRow row = new TileRow(factionCities[idx]);
            factions[idx] = row;
            if (idx == startFaction) {
                factions[idx].playerControlled = true;
            }
            // A faction that starts without cities is marked as already shown, so the defeat popup
            // never opens for it.
            if (factions[idx].cities.size() == 0) {
                factions[idx].defeatShown = 1;
            }
        }
        factionGeneralCount = new byte[3];
        factionPower = new int[3];
        factionResources = new int[3];
        // Only a new game fills the summary totals for the faction choice; a loaded game skips
        // phase 1 and never shows them.
        if (!MainMenuScreen.optionFlag) {
            for (int idx = 0; idx < factions.length; idx++) {
                for (int sub = 0; sub < factions[idx].cities.size(); sub++) {
                    Squad squad = (Squad) factions[idx].cities.elementAt(sub);
                    factionResources[idx] += squad.gold;
                    factionGeneralCount[idx] += (byte) squad.buckets[0].size();
                    // Faction 1 starts every general with 60 troops and the others with 50,
                    // matching loadCity. Three generals give 180, shown as 1800.
                    if (idx == 1) {
                        factionPower[idx] += squad.buckets[0].size() * 60;
                    } else {
                        factionPower[idx] += squad.buckets[0].size() * 50;
                    }
                }
            }
        }
        // Without a save, faction 0 starts as the current faction until handleFactionKey picks the
        // player's faction.
        currentFaction = factions[startFaction];
        currentFactionIndex = startFaction;
        setProgress(100);
        monthTick = false;
    }

    /**
     * Runs once per tick and advances the game by one step. Popups first pause it, timed messages
     * and the panel slide are updated, and a pending battle blocks all other progress. The month
     * tick comes next, loading runs once in phase 0, and then one computer city acts per call
     * until the turn reaches a player faction. Any exception ends the call without further effect.
     */
    public final void onShow() {
        try {
            if (dialogOpen) {
                return;
            }
            if (messageVisible) {
                // Each call adds 50. The message closes when timer passes 500, and onKey's 1001
                // makes the next call close it at once.
                timer += 50L;
                if (timer > 500L) {
                    messageVisible = false;
                    messageLines = null;
                    message = null;
                }
            }
            // Moves the panel 40 pixels left per call. drawSlidingBar ends the slide once the
            // offset reaches 2.
            if (this.sliding) {
                this.slideOffset -= 40;
            }
            // A battle is pending while the attacker and the defender are both queued. Each battle
            // takes two passes: one resolves it or hands it to the stage screen, and a later one
            // applies the result.
            if (moveQueue != null && moveQueue.size() > 1) {
                GroupData group = (GroupData) moveQueue.firstElement();
                GroupData other = (GroupData) moveQueue.elementAt(1);
                // The first pass below sets battleResolved to false. The next pass, once
                // Game.battleOutcome holds a result, applies it.
                if (!this.battleResolved && Game.battleOutcome != -1) {
                    finishBattle();
                    this.battleResolved = true;
                    return;
                }
                // battles without the player are resolved at once
                if (!factions[group.faction].playerControlled && !factions[other.faction].playerControlled) {
                    resolveBattle();
                } else {
                    // At least one side belongs to the player, so the stage screen plays the
                    // battle and later writes Game.battleOutcome, which the second pass waits for.
                    endBattle();
                }
                this.battleResolved = false;
                return;
            }
            // Set when the last faction finished, so the month advances once per full round of all
            // factions. Month 12 rolls over to month 1 of the next year.
            if (monthTick) {
                month++;
                if (month > 12) {
                    month = 1;
                    year++;
                }
                recoverGenerals();
                monthTick = false;
            }
            // Loading runs inside onShow, so paint can show the progress bar between steps. A
            // loaded game goes straight to the map; a new game first asks for a faction.
            if (phase == 0) {
                initGame();
                if (MainMenuScreen.optionFlag) {
                    phase = 2;
                } else {
                    phase = 1;
                }
            }
            // The faction choice and the pause menu advance only through keys.
            if (phase == 1 || phase == 4) {
                return;
            }
            // The playerControlled faction is the player's. Its turn advances only through keys.
            if (currentFaction.playerControlled) {
                return;
            }
            // From here a computer faction acts. A shown message pauses it, and advanceUnit
            // handles one city per call, returning true while cities remain.
            phase = 5;
            if (messageVisible || advanceUnit(currentFaction)) {
                return;
            }
            // The last city has acted, so the turn passes to the next faction. Wrapping past the
            // last index sets monthTick for the next call.
            currentFactionIndex++;
            this.unitIndex = 0;
            if (currentFactionIndex == factionCount) {
                monthTick = true;
                currentFactionIndex = 0;
            }
            currentFaction = factions[currentFactionIndex];
            // Another computer faction continues through the same code on the next call.
            if (!currentFaction.playerControlled) {
                return;
            }
            // Turn start of the player's faction. With no city left, the defeat popup opens once;
            // otherwise the cursor jumps to its first city and the map phase begins.
            if (currentFaction.cities.size() != cityCount) {
                if (currentFaction.cities.size() == 0 && currentFaction.defeatShown == 0) {
                    this.noCityLeft = true;
                    showFactionEvent(currentFactionIndex);
                } else {
                    selectedCity = ((Squad) currentFaction.cities.firstElement()).id;
                }
                phase = 2;
                return;
            }
            // The player's faction holds all cityCount cities, so the startMessage popup opens,
            // and closing it returns to the title through cityAttack.
            this.cityAttack = true;
            startMessage();
        } catch (Exception exception) {
        }
    }

    /**
     * Opens the popup made of the faction's name and messages[25]. It sets defeatShown so the
     * popup appears only once for that faction.
     */
    private void showFactionEvent(byte faction) {
        dialogOpen = true;
        popupLines = MainMenuScreen.wrapText(names[factionIds[faction]] + messages[25], screenWidth, MainMenuScreen.smallFont);
        factions[faction].defeatShown = 1;
    }

    /**
     * Opens the popup made of the current faction's name and messages[26]. It is used when the
     * player's faction holds every city.
     */
    private void startMessage() {
        dialogOpen = true;
        popupLines = MainMenuScreen.wrapText(names[factionIds[currentFactionIndex]] + messages[26], screenWidth, MainMenuScreen.smallFont);
    }

    /**
     * Sends a key to the open popup first and then to the handler for the current phase. menuState
     * 6 lets the key reach the phase handler even while a popup is open.
     */
    public final void onKey(int key) {
        // A value above 500 makes the next onShow close any timed message, so any key dismisses
        // it.
        timer = 1001L;
        if (this.dialogOpen) {
            switch (key) {
                case -6:
                case -5:
                case 53:
                    scrollPage++;
                    // Paging ends when scrollPage reaches size / columns + size % columns. For 5
                    // lines and 2 per page that is 2 + 1 = 3, so pages 0 to 2 are shown and the
                    // third press closes the popup; a popup of two lines or fewer closes on the
                    // first press.
                    if (scrollPage != popupLines.size() / columns + popupLines.size() % columns && popupLines.size() > 2) {
                        return;
                    }
                    scrollPage = 0;
                    dialogOpen = false;
                    popupLines = null;
                    if (noCityLeft || cityAttack) {
                        returnToTitle();
                    }
                    break;
                default:
                    break;
            }
            if (menuState != 6) {
                return;
            }
        }
        // Phase 5 ignores keys because the computer is acting, and phase 0 has no handler.
        switch (phase) {
            case 1:
                handleFactionKey(key);
                return;
            case 2:
                handleFieldKey(key);
                return;
            case 3:
                handleGameKey(key);
                break;
            case 4:
                handleMenuKey(key);
                return;
            case 5:
                return;
            default:
                break;
        }
    }

    public final void update() {
    }

    /**
     * Draws the loading bar in phase 0. Otherwise it draws the map, the cursor marker, and then
     * either the popup or the panel for the current phase and menuState.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (phase == 0) {
            this.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            MainMenuScreen.drawPanel(this.graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, (byte) 2, (byte) 2);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString(messages[39], Screen.screenWidth / 2, Screen.screenHeight / 2 - 1, 33);
            // The bar is one eighteenth of the screen height, but at least 12 pixels.
            int barHeight = Screen.screenHeight / 18;
            if (barHeight < 12) {
                barHeight = 12;
            }
            int barY = Screen.screenHeight / 2 + 1;
            this.graphics.setColor(0x996633);
            MainMenuScreen.fillRoundRect(this.graphics, 1, barY, Screen.screenWidth - 2, barHeight);
            this.graphics.setColor(0xFFCC99);
            // The inner bar scales with progress. At 50 percent on a 120-pixel screen, it is 50 *
            // 114 / 100 = 57 pixels wide.
            MainMenuScreen.fillRoundRect(this.graphics, 2, barY + 2, progress * (Screen.screenWidth - 6) / 100, barHeight - 4);
            return;
        }
        drawMap();
        if (phase != 1) {
            drawSelectedGeneral();
        }
        // An open popup replaces every phase panel, though the map and cursor stay under it.
        if (this.dialogOpen) {
            drawPopupText();
            return;
        }
        switch (phase) {
            case 1:
                drawTabItems();
                drawGeneralListPanel();
                return;
            case 2:
                drawStatsPanel(false, (byte) -1);
                return;
            case 3:
                if (messageVisible) {
                    drawMessageBox();
                    return;
                }
                if (!inSubMenu) {
                    drawFactionTabs();
                    return;
                }
                // Each menuState has its own panel: 0 and 10 the general list, 1 the chosen
                // generals, 2 the gold slider, 3 the troop allocation, 4 the recruit slider, 5 the
                // target city, 6 the result popup, 7 and 8 the captives, and 9 the target's
                // generals.
                switch (this.menuState) {
                    case 0:
                    case 10:
                        drawGeneralList();
                        graphics.setColor(0xffffff);
                        graphics.drawString(messages[40], 25, 96, Graphics.TOP | Graphics.LEFT);
                        return;
                    case 1:
                        drawTroopAssign();
                        graphics.setColor(0xffffff);
                        if (menuTab == 0) {
                            graphics.drawString(messages[41], 35, 96, Graphics.TOP | Graphics.LEFT);
                            return;
                        }
                        graphics.drawString(messages[42], 35, 96, Graphics.TOP | Graphics.LEFT);
                        return;
                    case 2:
                        drawArmyList();
                        graphics.setColor(0xffffff);
                        graphics.drawString(messages[43], 40, 96, Graphics.TOP | Graphics.LEFT);
                        return;
                    case 3:
                        drawTroopAllocation();
                        return;
                    case 4:
                        drawRewardPanel();
                        return;
                    case 5:
                        drawBottomPanel();
                        graphics.setColor(0xffffff);
                        graphics.drawString(messages[44], 40, 96, Graphics.TOP | Graphics.LEFT);
                        drawButtonPair(graphics, buttonLabels[0], buttonLabels[1]);
                        return;
                    case 6:
                        drawPopupText();
                        return;
                    case 7:
                    case 8:
                        drawPrisonerList();
                        return;
                    case 9:
                        drawCaptiveList();
                        return;
                    default:
                        return;
                }
            case 4:
                drawMainMenu();
                if (messageVisible) {
                    drawMessageBox();
                    return;
                }
                break;
            // A computer turn shows the city being processed and its masked stats.
            case 5:
                if (messageVisible || dialogOpen) {
                    drawPopupText();
                }
                graphics.setColor(0);
                graphics.drawString(cities[selectedCity].label + messages[47], 5, 80, Graphics.TOP | Graphics.LEFT);
                drawStatsPanel(false, (byte) -1);
                return;
            default:
                break;
        }
    }

    /**
     * Lists visibleList, which holds targetCity's ready and acted generals collected for menuState
     * 9. It draws the full stats of the entry under the cursor, and rows appear only once the
     * slide has finished.
     */
    private void drawCaptiveList() {
        int width = screenWidth - 10;
        byte rows = this.listRows;
        this.drawSlidingBar();
        this.drawStatsPanel(false, this.targetCity);
        if (slideOffset > 5) {
            return;
        }
        this.graphics.setColor(colors[2]);
        this.graphics.drawString(messages[46] + names[factionIds[cities[this.targetCity].faction]], 15, 7, Graphics.TOP | Graphics.LEFT);
        if (this.visibleList.size() < this.listRows) {
            rows = (byte) this.visibleList.size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, 28, 77, (byte) 5);
        }
        // Scrolls so the cursor stays on the last visible row. With 3 rows and the cursor at 4,
        // rows 2 to 4 are shown.
        byte first = this.cursorIndex > rows - 1 ? (byte) (this.cursorIndex - rows + 1) : (byte) 0;
        MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 11, 23, 48, screenHeight * 2 / 5, (byte) 3, (byte) 3);
        for (int i = 0; i < rows; i++) {
            byte[] entry = (byte[]) this.visibleList.elementAt(i + first);
            if (this.cursorIndex == i + first) {
                drawLabeledBox(this.graphics, "", 5 + width / 10 - 6 - 5, 5 + (i + 1) * 16 + 4, 48, 16, false, colors[2]);
                this.graphics.setColor(colors[2]);
                this.graphics.drawString(this.generalHeaders[1] + "\uff1a" + generalStats[entry[0]][1], 5 + width / 2 - 10, 24, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(this.generalHeaders[2] + "\uff1a" + generalStats[entry[0]][0], 5 + width / 2 - 10, 24 + 16, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString(this.troopHeaders[1] + "\uff1a" + this.troopTypes[generalStats[entry[0]][3]], 5 + width / 2 - 10, 24 + 16 + 16, Graphics.TOP | Graphics.LEFT);
                // Troops are stored in tens, so an entry holding 50 shows as 500.
                this.graphics.drawString(this.troopHeaders[2] + "\uff1a" + entry[1] * 10, 5 + width / 2 - 10, 24 + 16 + 16 + 16, Graphics.TOP | Graphics.LEFT);
            }
            this.graphics.setColor(colors[2]);
            this.graphics.drawString(names[entry[0]], 5 + width / 10 + 2 - 8, 10 + (i + 1) * 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the three pause-menu items as boxes, with menuTab as the cursor.
     */
    private void drawMainMenu() {
        int x = (screenWidth - 80) / 2;
        drawBox(x, 14, 80, 76);
        for (int i = 0; i < this.mainMenuItems.length; i++) {
            // drawLabeledBox receives true for every item except the one under the cursor, so the
            // cursor item gets the darker fill.
            boolean selected = menuTab != i;
            drawLabeledBox(this.graphics, this.mainMenuItems[i], x + 10, 14 + 5 + i * (76 - 8) / (4) + 8, 60, 16, selected, colors[2]);
        }
        this.drawBottomPanel();
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
    }

    /**
     * Draws the single-line message box when message is set, then two lines of the current page:
     * popupLines while a popup is open, otherwise messageLines.
     */
    private void drawPopupText() {
        int x = (screenWidth - 113) / 2;
        int y = (screenHeight - 113) / 2 + 10;
        this.drawBottomPanel();
        if (this.message != null) {
            drawBox(x, y, 112, 63);
            this.graphics.setColor(colors[2]);
            if (this.message != null) {
                this.graphics.drawString(this.message, x + 10, y + 31, Graphics.TOP | Graphics.LEFT);
            }
        }
        int textY = screenHeight * 3 / 4 - 5;
        if (this.dialogOpen) {
            this.graphics.setColor(colors[2]);
            for (int i = 0; i < this.columns; i++) {
                // Drawing stops at the first index past the end, so the last page may show a
                // single line.
                if (this.popupLines.size() < i + this.columns * this.scrollPage + 1) {
                    return;
                }
                this.graphics.drawString((String) this.popupLines.elementAt(i + this.columns * this.scrollPage), 10, textY + (screenHeight - textY) / 4 + i * 14 - 5, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.messageLines != null) {
            this.graphics.setColor(colors[2]);
            for (int i = 0; i < this.columns; i++) {
                if (this.messageLines.size() < i + this.columns * this.scrollPage + 1) {
                    return;
                }
                this.graphics.drawString((String) this.messageLines.elementAt(i + this.columns * this.scrollPage), 10, textY + (screenHeight - textY) / 4 + i * 14 - 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the map image and a marker for every city, coloured by its owner.
     */
    private void drawMap() {
        graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int idx = 0; idx < cityCount; idx++) {
            drawGeneralSprite(cities[idx], (int) cities[idx].faction);
        }
    }

    /**
     * idx is the faction index that selects the flag colour.
     */
    private void drawGeneralSprite(Squad squad, int idx) {
        Game.drawMarker(graphics, squad.mapX, squad.mapY, 8, 8, flagColors[idx], 0xADB6AD);
    }

    /**
     * Repaints at once and waits for it, so progress shows during loading, and counts the frame.
     */
    private void refreshScreen() {
        GameCanvas.current.repaint();
        GameCanvas.current.serviceRepaints();
        this.frame++;
    }

    /**
     * Draws the bottom panel with the generals, development, soldiers and gold of one city. With
     * cityId -1, the city is targetCity while menuState 5 is picking a target and target is false,
     * and selectedCity otherwise.
     */
    private void drawStatsPanel(boolean target, byte cityId) {
        byte city = (this.menuState != 5 || target ? this.selectedCity : this.targetCity);
        if (cityId != -1) {
            city = cityId;
        }
        int y = screenHeight * 3 / 4 - 5;
        this.drawBottomPanel();
        this.graphics.setColor(colors[2]);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5, y + 6, (byte) 1);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5, y + 20, (byte) 2);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 0 + centerX - 8, y + 6, (byte) 0);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 0 + centerX - 8, y + 20, (byte) 3);
        // Real figures appear only for the player's own city on the map, and for menuState 9.
        // Every other case shows asterisks, so enemy numbers stay hidden.
        if ((this.currentFaction.playerControlled && cities[this.selectedCity].faction == currentFactionIndex && this.phase == 2) || this.menuState == 9) {
            // Ready generals over all generals, counting bucket 0 and bucket 1.
            this.graphics.drawString("" + cities[city].buckets[0].size() + "/" + (cities[city].buckets[0].size() + cities[city].buckets[1].size()), 5 + 22, y + 5, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + cities[city].development, 5 + 22, y + 19, Graphics.TOP | Graphics.LEFT);
            // The total from Squad.sumWeights over both buckets, starting at 0, is shown times ten
            // like troop values.
            this.graphics.drawString("" + Squad.sumWeights(cities[city].buckets[0], cities[city].buckets[1], 0) * 10, 0 + centerX + 12 - 3, y + 19, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + cities[city].gold, 0 + centerX + 12 - 3, y + 5, Graphics.TOP | Graphics.LEFT);
            if (this.menuState != 9) {
                drawLabeledBox(this.graphics, this.infoLabels[6], screenWidth - 16 - 5, y + 3, 19, 34, true, colors[2]);
            }
        } else {
            this.graphics.drawString("*/*", 5 + 22, y + 5, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("****", 5 + 22, y + 19, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("****", 0 + centerX + 12 - 3, y + 19, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("****", 0 + centerX + 12 - 3, y + 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the cursor marker on the selected city, or on targetCity while menuState 5 picks a
     * target, plus the date and city name at the top left.
     */
    private void drawSelectedGeneral() {
        byte city = (this.menuState != 5 ? this.selectedCity : this.targetCity);
        this.drawX = cities[city].mapX;
        this.drawY = cities[city].mapY;
        int color = 0xffffff;
        // the cursor blinks every few frames
        if (blinkCounter > 5) {
            color = 0xADB6AD;
            blinkCounter = 0;
        }
        blinkCounter++;
        Game.drawMarker(graphics, this.drawX, this.drawY, 8, 8, flagColors[cities[city].faction], color);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, drawX + 4, drawY + 4, (byte) 9);
        // Only the date line switches to targetCity for menuState 9; the marker above has already
        // been drawn.
        if (this.menuState == 9) {
            city = this.targetCity;
        }
        if (phase == 1) {
            return;
        }
        if (this.showCityInfo) {
            graphics.setColor(colors[1]);
            graphics.drawString("" + year + dateUnits[0] + month + dateUnits[1] + cities[city].label, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the four categories in six slots along the bottom. Slot i and category idx are counted
     * apart because the open category's items take the two slots to its right.
     */
    private void drawFactionTabs() {
        int y = screenHeight * 3 / 4 - 5;
        this.drawBottomPanel();
        for (int i = 0, idx = 0; i < this.menuCategories.length + 2; i++) {
            boolean selected = menuTab != idx;
            drawLabeledBox(this.graphics, this.menuCategories[idx], i * screenWidth / 6 + 5, y + 3, 19, 34, selected, colors[2]);
            if (!selected) {
                this.drawSubMenu(i);
                // Skips the two slots used by the item column. With menuTab 1, categories 0 to 3
                // land in slots 0, 1, 4 and 5.
                i += 2;
            }
            idx++;
        }
    }

    /**
     * Draws the item column of the open category beside its tab. It also stores the item count
     * that handleGameKey uses as its wrap size.
     */
    private void drawSubMenu(int x) {
        byte tab = menuTab;
        // Category 3 has no items because confirming it ends the turn at once.
        if (tab > 2) {
            return;
        }
        subItemCount = (byte) subMenus[tab].length;
        for (int i = 0; i < subItemCount; i++) {
            boolean selected = this.subTab != i;
            drawLabeledBox(this.graphics, subMenus[tab][i], (x + 1) * screenWidth / 6 + 5, 76 + i * 16, screenWidth * 3 / 10, 16, selected, colors[2]);
        }
    }

    /**
     * Reads one city resource into squad. For a new game it also places the listed generals: ready
     * with starting troops, or into bucket 2 when their faction byte marks them free. On
     * IOException the squad keeps whatever was read before the failure.
     */
    private static void loadCity(Squad squad, byte idx) {
        try {
            // Resource layout: label, x, y, neighbour list, development, gold, faction, general ids, then
            // soldiers.
            DataInputStream stream = new DataInputStream(GameCanvas.openResource("city" + idx + ".bin"));
            squad.id = idx;
            squad.label = stream.readUTF();
            squad.mapX = stream.readShort();
            squad.mapY = stream.readShort();
            // A count byte followed by that many city ids. -1 marks a missing link, and indices 0
            // to 3 are the ones adjustGeneralStat reads for the four direction keys.
            squad.neighbours = new byte[stream.readByte()];
            stream.read(squad.neighbours);
            squad.development = stream.readShort();
            squad.gold = stream.readShort();
            squad.faction = stream.readByte();
            byte[] bs = new byte[stream.readByte()];
            stream.read(bs);
            // When MainMenuScreen.optionFlag is set, the general list and soldiers are skipped. loadGame
            // fills them instead.
            if (!MainMenuScreen.optionFlag) {
                // A first id of -1 marks a city without generals.
                if (bs[0] != -1) {
                    squad.generalCount = (byte) bs.length;
                    for (int i = 0; i < bs.length; i++) {
                        byte[] entry = new byte[3];
                        entry[0] = bs[i];
                        // Faction 1 starts each general with 60 troops and every other faction
                        // with 50; initGame's faction power sums repeat these numbers.
                        if (squad.faction != 1) {
                            entry[1] = 50;
                        } else {
                            entry[1] = 60;
                        }
                        entry[2] = 0;
                        if (generalStats[entry[0]][2] == 3) {
                            entry[1] = 0;
                            squad.buckets[2].addElement(entry);
                        } else {
                            squad.buckets[0].addElement(entry);
                        }
                    }
                }
                // The soldier count is read only for a new game; a save supplies it instead.
                squad.soldiers = stream.readShort();
            }
            stream.close();
            return;
        } catch (IOException exception) {
            return;
        }
    }

    /**
     * Reads gen.bin: a count byte, then a UTF name and four stat bytes per general. The count is a
     * signed byte, so the file can hold at most 127 generals.
     */
    private void loadNames() {
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.openResource("gen.bin"));
            byte count = stream.readByte();
            names = new String[count];
            generalStats = new byte[count][4];
            for (int idx = 0; idx < count; idx++) {
                names[idx] = stream.readUTF();
                stream.read(generalStats[idx]);
            }
            // Repaints so the loading screen updates during this slow step.
            this.refreshScreen();
            stream.close();
            return;
        } catch (IOException exception) {
            return;
        }
    }

    // returns the neighbouring city in the pressed direction, or the same city
    private static byte adjustGeneralStat(byte general, int which) {
        // Key -1 follows neighbours[0], -2 neighbours[1], -3 neighbours[2] and -4 neighbours[3].
        // Any other key, or a -1 link, keeps the city unchanged.
        switch (which) {
            case -4:
                if (cities[general].neighbours[3] != -1) {
                    return cities[general].neighbours[3];
                }
                break;
            case -3:
                if (cities[general].neighbours[2] != -1) {
                    return cities[general].neighbours[2];
                }
                break;
            case -2:
                if (cities[general].neighbours[1] != -1) {
                    return cities[general].neighbours[1];
                }
                break;
            case -1:
                if (cities[general].neighbours[0] != -1) {
                    return cities[general].neighbours[0];
                }
                break;
            default:
                break;
        }
        return general;
    }

    /**
     * Draws a panel and then restores the full-screen clip for the drawing that follows.
     */
    private void drawBox(int x, int y, int width, int height) {
        MainMenuScreen.drawPanel(this.graphics, x, y, width, height, (byte) 2, (byte) 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a box with its label. Boxes wider than tall get one line of text, and others stack the
     * characters 16 pixels apart.
     */
    private static void drawLabeledBox(Graphics graphics, String text, int x, int y, int width, int height, boolean selected, int textColor) {
        drawBox(graphics, x, y, width, height, selected);
        graphics.setColor(textColor);
        if (width > height) {
            graphics.drawString(text, x + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // tall boxes get the text written vertically
        for (int i = 0; i < text.length(); i++) {
            graphics.drawString(text.substring(i, i + 1), x + 3, y + 3 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills the box and draws an inner border in the other colour. Callers in this class pass true
     * for entries not under the cursor, so the darker fill marks the cursor.
     */
    public static void drawBox(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        int fillColor = selected ? 0x94773F : 0x664C1A;
        int edgeColor = !selected ? 0x94773F : 0x664C1A;
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(edgeColor);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Faction choice: the left panel lists faction names, and the right panel shows the tabItems
     * row of the faction under menuTab.
     */
    private void drawTabItems() {
        int top = screenHeight / 8;
        int half = screenWidth / 2;
        int panelH = screenHeight / 2 + 4;
        drawBox(0, top, half, panelH);
        for (int i = 0; i < factionCount; i++) {
            drawLabeledBox(this.graphics, names[factionIds[i]], 0 + (screenWidth / 2 - half * 3 / 4) / 2, top + i * 18 + (screenHeight / 3 - panelH * 3 / 8) / 2, half * 3 / 4, 16, menuTab != i, colors[2]);
        }
        drawBox(0 + half, top, half, panelH);
        graphics.setColor(0xffffff);
        for (int i = 0; i < this.tabItems[menuTab].length; i++) {
            graphics.drawString(this.tabItems[menuTab][i], 0 + half + 6, top + 12 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the summary of the faction under menuTab: the initGame totals and the number of cities
     * in factionCities. Power is shown times ten.
     */
    private void drawGeneralListPanel() {
        int y = screenHeight * 3 / 4 - 5;
        this.drawBottomPanel();
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 15, y + 5, (byte) 1);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 15, y + 19, (byte) 2);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 0 + centerX, y + 5, (byte) 0);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 0 + centerX, y + 19, (byte) 3);
        this.graphics.setColor(colors[2]);
        this.graphics.drawString("" + this.factionGeneralCount[menuTab], 37, y + 6, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("" + factionCities[menuTab].length, 37, y + 20, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("" + this.factionResources[menuTab], 0 + centerX + 22, y + 6, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("" + this.factionPower[menuTab] * 10, 0 + centerX + 22, y + 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the sliding panel at slideOffset. Once the offset reaches 2 or less it is pinned there
     * and the slide ends.
     */
    private void drawSlidingBar() {
        int width = screenWidth - 4;
        if (slideOffset <= 2) {
            this.sliding = false;
            slideOffset = 2;
        }
        this.drawBox(slideOffset, 2, width, 88);
    }

    /**
     * Draws the bottom panel from y 92 to the screen bottom. Prompts in this class are drawn at y
     * 96, inside it.
     */
    private void drawBottomPanel() {
        MainMenuScreen.drawPanel(this.graphics, 0, 92, screenWidth, screenHeight - 92, (byte) 3, (byte) 2);
    }

    /**
     * Lists the ready generals of selectedCity with both stats, a mark beside each flagged one
     * and, in menuState 0, three buttons. menuState 10 shows the same list with only the confirm
     * and back pair.
     */
    private void drawGeneralList() {
        int width = screenWidth - 10;
        byte rows = this.listRows;
        this.drawSlidingBar();
        this.drawBottomPanel();
        if (slideOffset > 5) {
            return;
        }
        this.graphics.setColor(colors[1]);
        for (int j = 0; j < this.generalHeaders.length; j++) {
            this.graphics.drawString(this.generalHeaders[j], 15 + width / 3 * j, 10, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setColor(colors[2]);
        if (cities[this.selectedCity].buckets[0].size() < this.listRows) {
            rows = (byte) cities[this.selectedCity].buckets[0].size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, 82, (byte) 5);
        }
        byte first = this.cursorIndex > rows - 1 ? (byte) (this.cursorIndex - rows + 1) : (byte) 0;
        for (int j = 0; j < rows; j++) {
            byte[] rowData;
            // Entries with id -1 are skipped without taking a row, so the list can show fewer rows
            // than it has entries.
            if ((rowData = (byte[]) cities[this.selectedCity].buckets[0].elementAt(j + first))[0] == -1) {
                continue;
            }
            if (this.cursorIndex == j + first) {
                MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 4, 8 + (j + 1) * 16, screenWidth - (5 + width / 10) * 2 + 5, 16, (byte) 3, (byte) 3);
            }
            this.graphics.setColor(colors[2]);
            this.graphics.drawString(names[rowData[0]], 15, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + generalStats[rowData[0]][1], 15 + width / 3, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + generalStats[rowData[0]][0], 15 + width / 3 * 2, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            // selectedFlags is indexed like bucket 0, which is why it must be rebuilt whenever
            // that bucket changes.
            if (this.selectedFlags[j + first]) {
                MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5 + width / 10 - 12, 10 + (j + 1) * 16 + 3, (byte) 4);
            }
        }
        int bottom = screenHeight - 16 - 3;
        this.graphics.setColor(0xffffff);
        if (this.menuState == 0) {
            String[] labels = new String[]{ buttonLabels[2], buttonLabels[0], buttonLabels[1] };
            for (int j = 0; j < 3; j++) {
                boolean selected = true;
                if (j == this.optionIndex) {
                    selected = false;
                }
                drawLabeledBox(this.graphics, labels[j], 2 + j * screenWidth / 3, bottom, 38, 16, selected, 0xffffff);
            }
            return;
        }
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
    }

    // moves a cursor with the direction keys and wraps around at both ends
    public static int cycleSelection(int key, int current, int size, boolean horizontal, boolean vertical, int step) {
        // Vertical mode steps with -2 and -1, horizontal with -4 and -3. Leaving either end jumps
        // to the other end instead of keeping the remainder: with size 3 and step 1, 2 goes to 0,
        // and with size 101 and step 10, 95 goes to 0.
        if (vertical) {
            switch (key) {
                case -2:
                    current += step;
                    if (current >= size) {
                        current = 0;
                    }
                    break;
                case -1:
                    current -= step;
                    if (current < 0) {
                        current = size - 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (horizontal) {
            switch (key) {
                case -4:
                    current += step;
                    if (current >= size) {
                        current = 0;
                    }
                    break;
                case -3:
                    current -= step;
                    if (current < 0) {
                        current = size - 1;
                    }
                    break;
                default:
                    break;
            }
        }
        return current;
    }

    /**
     * Puts every menu cursor, slider and pending amount back to its start, and drops messageLines.
     */
    private void resetTurnState() {
        menuTab = 0;
        subTab = 0;
        menuDepth = 0;
        menuState = 0;
        cursorIndex = 0;
        optionIndex = 0;
        this.amount = 0;
        this.value = 0;
        messageLines = null;
        maxResource = 0;
        sliderStep = 0;
    }

    /**
     * Returns false, with the store closed, when the record could not be written.
     */
    private boolean saveGame() {
        Object o = null;
        try {
            // Deleting the store first keeps the saved game as its only record, which is record 1
            // when the store is created again. The exception thrown when no store exists yet is
            // ignored.
            RecordStore.deleteRecordStore("sanguo");
        } catch (Exception exception) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sanguo", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            // Record layout: stat count, then each general's generalStats[i][2] only. Next come
            // the faction city lists, then per city development, gold, soldiers as int, faction and generalCount,
            // followed by buckets 0, 1, 3 and 2, each with a byte count and 3-byte entries. Last
            // are year, month, current faction and selected city. loadGame reads in exactly this
            // order.
            dataOut.writeByte(generalStats.length);
            for (int idx = 0; idx < generalStats.length; idx++) {
                // Only the faction byte of each general is saved; the other stats come from
                // gen.bin again on load.
                dataOut.write(generalStats[idx][2]);
            }
            // One byte per count is written, so counts must stay below 128 to read back as
            // positive bytes.
            dataOut.write(factions.length);
            for (int idx = 0; idx < factions.length; idx++) {
                dataOut.writeByte(factions[idx].cities.size());
                for (int sub = 0; sub < factions[idx].cities.size(); sub++) {
                    dataOut.write(((Squad) factions[idx].cities.elementAt(sub)).id);
                }
            }
            // Each city's bucket order is 0, 1, 3, 2, and loadGame must read them in the same
            // order.
            dataOut.writeByte(cities.length);
            for (int idx = 0; idx < cities.length; idx++) {
                dataOut.writeShort(cities[idx].development);
                dataOut.writeShort(cities[idx].gold);
                // soldiers is written as an int here but read back from the resource as a short in
                // loadCity. loadGame reads it as an int, matching this write.
                dataOut.writeInt(cities[idx].soldiers);
                dataOut.write(cities[idx].faction);
                dataOut.write(cities[idx].generalCount);
                dataOut.writeByte(cities[idx].buckets[0].size());
                for (int sub = 0; sub < cities[idx].buckets[0].size(); sub++) {
                    dataOut.write((byte[]) cities[idx].buckets[0].elementAt(sub));
                }
                dataOut.writeByte(cities[idx].buckets[1].size());
                for (int sub = 0; sub < cities[idx].buckets[1].size(); sub++) {
                    dataOut.write((byte[]) cities[idx].buckets[1].elementAt(sub));
                }
                dataOut.writeByte(cities[idx].buckets[3].size());
                for (int sub = 0; sub < cities[idx].buckets[3].size(); sub++) {
                    dataOut.write((byte[]) cities[idx].buckets[3].elementAt(sub));
                }
                dataOut.writeByte(cities[idx].buckets[2].size());
                for (int sub = 0; sub < cities[idx].buckets[2].size(); sub++) {
                    dataOut.write((byte[]) cities[idx].buckets[2].elementAt(sub));
                }
            }
            dataOut.writeShort(this.year);
            dataOut.writeByte(this.month);
            dataOut.write(currentFactionIndex);
            dataOut.write(this.selectedCity);
            // The bytes are taken before the streams close, and the record goes in as a single
            // addRecord.
            byte[] data = stream.toByteArray();
            dataOut.close();
            stream.close();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception exception) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Reads record 1 in the order saveGame wrote it. It replaces factionCities and the generals'
     * faction bytes, fills each city's state, and returns the saved current faction. It must run
     * after loadNames and loadCity. On any exception the rest is skipped, and the method returns 0
     * unless the faction byte was already read.
     */
    private byte loadGame() {
        byte faction = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("sanguo", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream data = new DataInputStream(stream);
            // The count read here is trusted, so a record saved with more generals than gen.bin
            // now holds would fail on the array index.
            byte count = data.readByte();
            for (int idx = 0; idx < count; idx++) {
                generalStats[idx][2] = data.readByte();
            }
            byte factionTotal = data.readByte();
            factionCities = new byte[factionTotal][];
            for (int idx = 0; idx < factionTotal; idx++) {
                byte citySize = data.readByte();
                byte[] cities = new byte[citySize];
                for (int sub = 0; sub < citySize; sub++) {
                    cities[sub] = data.readByte();
                }
                factionCities[idx] = cities;
            }
            // The buckets are appended to, not replaced. This relies on loadCity leaving them
            // empty when MainMenuScreen.optionFlag is set.
            byte generalTotal = data.readByte();
            // Cities are matched by position, so the saved order must match the ids of the cities
            // array.
            for (int idx = 0; idx < generalTotal; idx++) {
                cities[idx].development = data.readShort();
                cities[idx].gold = data.readShort();
                cities[idx].soldiers = data.readInt();
                cities[idx].faction = data.readByte();
                cities[idx].generalCount = data.readByte();
                byte size0 = data.readByte();
                for (int sub = 0; sub < size0; sub++) {
                    byte[] entry = new byte[3];
                    data.read(entry);
                    cities[idx].buckets[0].addElement(entry);
                }
                byte size1 = data.readByte();
                for (int sub = 0; sub < size1; sub++) {
                    byte[] entry = new byte[3];
                    data.read(entry);
                    cities[idx].buckets[1].addElement(entry);
                }
                byte size3 = data.readByte();
                for (int sub = 0; sub < size3; sub++) {
                    byte[] entry = new byte[3];
                    data.read(entry);
                    cities[idx].buckets[3].addElement(entry);
                }
                byte size2 = data.readByte();
                for (int sub = 0; sub < size2; sub++) {
                    byte[] entry = new byte[3];
                    data.read(entry);
                    cities[idx].buckets[2].addElement(entry);
                }
            }
            this.year = data.readShort();
            this.month = data.readByte();
            // Read into a local and returned, because initGame uses it to mark the player's
            // faction when building factions.
            faction = data.readByte();
            this.selectedCity = data.readByte();
            data.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception exception) {
        }
        return faction;
    }

    /**
     * Pause menu: the vertical keys move menuTab over the three items, -7 resumes, and -6 or -5
     * act on the item under menuTab.
     */
    private void handleMenuKey(int key) {
        menuTab = (byte) cycleSelection(key, menuTab, mainMenuItems.length, false, true, 1);
        switch (key) {
            case -7:
                phase = 2;
                break;
            case -6:
            case -5:
                switch (menuTab) {
                    case 0:
                        phase = 2;
                        break;
                    case 1:
                        // The saving notice is shown before the write. On success it is replaced
                        // by messages[24] and the timer restarts. On failure the notice stays on
                        // messageVisible, and the next onShow clears it because onKey left timer
                        // at 1001.
                        messageLines = MainMenuScreen.wrapText(messages[23], screenWidth, MainMenuScreen.smallFont);
                        messageVisible = true;
                        app.checkExit();
                        if (saveGame()) {
                            messageLines = MainMenuScreen.wrapText(messages[24], screenWidth, MainMenuScreen.smallFont);
                            showMessage();
                        }
                        break;
                    case 2:
                        returnToTitle();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Leaves for the menu screen and drops the map, cities, factions and general tables. The move
     * queue and menu state are reset, and phase 0 makes the next onShow reload everything through
     * initGame.
     */
    private void returnToTitle() {
        GameAppBase.checkRecordStore();
        app.screen = app.menuScreen;
        for (int idx = 0; idx < cities.length; idx++) {
            cities[idx] = null;
        }
        for (int idx = 0; idx < factions.length; idx++) {
            factions[idx] = null;
        }
        names = null;
        generalStats = null;
        mapImage = null;
        monthTick = false;
        System.gc();
        MainMenuScreen.coverImage = GameCanvas.loadPng("cover");
        moveQueue.removeAllElements();
        phase = 0;
        resetTurnState();
    }

    /**
     * menuState 9: the vertical keys move over visibleList, and confirm runs confirmAction and
     * resets the menus. A true return makes handleGameKey skip its shared handling, which for -7
     * in state 9 means the key does nothing.
     */
    private boolean handleCitySelectKey(int key) {
        cursorIndex = (short) (byte) cycleSelection(key, cursorIndex, this.visibleList.size(), false, true, 1);
        switch (key) {
            case -7:
                if (menuState == 9) {
                    return true;
                }
                break;
            case -6:
            case -5:
                this.confirmAction();
                resetTurnState();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Inside a command, the handler for the current menuState runs first, and its true return ends
     * key handling. The shared keys follow: -7 steps back along menuTable, and -6 or -5 validate
     * the step with checkStep and then advance it. Outside a command, the keys move over the
     * category and item tabs and open the chosen command.
     */
    private void handleGameKey(int key) {
        if (inSubMenu) {
            switch (menuState) {
                case 0:
                    if (this.handleGeneralKey(key, true)) {
                        return;
                    }
                    break;
                case 1:
                    handleGainKey(key);
                    break;
                case 2:
                    handleTargetKey(key);
                    break;
                case 3:
                    handleTroopKey(key);
                    break;
                case 4:
                    handleSpendKey(key);
                    break;
                case 5:
                    handleGeneralSelectKey(key);
                    break;
                case 6:
                    this.handleListKey(key);
                    return;
                case 7:
                case 8:
                    if (this.handleCommandKey(key)) {
                        return;
                    }
                    break;
                case 9:
                    if (handleCitySelectKey(key)) {
                        return;
                    }
                    break;
                case 10:
                    this.handleGeneralKey(key, false);
                    break;
                default:
                    break;
            }
            switch (key) {
                case -7:
                    // Back lowers menuDepth and reloads the state from the same menuTable row. At
                    // depth 0, or at depth 5 on category 2 item 0, it leaves the command and
                    // clears the selection.
                    if (menuDepth != 0 && (menuDepth != 5 || menuTab != 2 || subTab != 0)) {
                        // Leaving the troop allocation drops its rows, which holds the pending
                        // troopAmounts.
                        if (menuState == 3) {
                            this.visibleList.removeAllElements();
                        }
                        cursorIndex = 0;
                        menuDepth--;
                        menuState = menuTable[menuTab][subTab][menuDepth];
                        break;
                    }
                    menuState = 0;
                    selectedList.removeAllElements();
                    inSubMenu = false;
                    return;
                case -6:
                case -5:
                    // Every step except the captive list slides a new panel in from the right
                    // edge.
                    if (menuState != 7) {
                        this.sliding = true;
                        slideOffset = screenWidth;
                    }
                    if (this.checkStep(menuState)) {
                        return;
                    }
                    // The flagged generals become visibleList. startMarch later uses that list as
                    // the attacking army.
                    if (menuState == 0) {
                        this.visibleList = new Vector();
                        for (int sub = 0; sub < cities[selectedCity].buckets[0].size(); sub++) {
                            if (this.selectedFlags[sub]) {
                                this.visibleList.addElement(cities[selectedCity].buckets[0].elementAt(sub));
                            }
                        }
                        cursorIndex = 0;
                        optionIndex = 0;
                    }
                    // capturing at an own city skips the general choice
                    if (menuTab == 2 && subTab == 0 && menuDepth == 0 && cities[targetCity].faction == currentFactionIndex) {
                        menuDepth++;
                        selectedGeneral = 127;
                    }
                    // The next state comes from menuTable. For category 1 item 0 the row is 0, 1,
                    // 2, 5, 6: choose generals, review them, set gold, pick a target, and then
                    // state 6 runs confirmAction.
                    menuDepth++;
                    menuState = menuTable[menuTab][subTab][menuDepth];
                    // The target cursor starts on the selected city. checkStep then demands a
                    // different, neighbouring city.
                    if (menuState == 5) {
                        targetCity = selectedCity;
                    } else if (menuState == 9) {
                        this.visibleList = new Vector();
                        for (int sub = 0; sub < cities[targetCity].buckets[0].size(); sub++) {
                            this.visibleList.addElement(cities[targetCity].buckets[0].elementAt(sub));
                        }
                        for (int sub = 0; sub < cities[targetCity].buckets[1].size(); sub++) {
                            this.visibleList.addElement(cities[targetCity].buckets[1].elementAt(sub));
                        }
                    } else {
                        // Going from the captive list to its options keeps cursorIndex, so the
                        // same captive stays marked.
                        if (menuState == 8) {
                            return;
                        }
                        // The troop allocation lists acted generals first and then ready ones. The
                        // rows in troopAmounts follow that order, and confirmAction relies on it.
                        if (menuState == 3) {
                            this.visibleList = new Vector();
                            for (int sub = 0; sub < cities[selectedCity].buckets[1].size(); sub++) {
                                this.visibleList.addElement(cities[selectedCity].buckets[1].elementAt(sub));
                            }
                            for (int sub = 0; sub < cities[selectedCity].buckets[0].size(); sub++) {
                                this.visibleList.addElement(cities[selectedCity].buckets[0].elementAt(sub));
                            }
                            this.troopAmounts = new byte[this.visibleList.size()];
                            short total = (short) cities[selectedCity].soldiers;
                            for (int sub = 0; sub < this.troopAmounts.length; sub++) {
                                byte[] entry = (byte[]) this.visibleList.elementAt(sub);
                                this.troopAmounts[sub] = entry[1];
                            }
                            value = total;
                        } else if (menuState == 2) {
                            sliderStep = 0;
                            amount = 0;
                            if (menuTab == 0 && subTab == 2) {
                                // Development spend is bounded to between half and twice the
                                // general's stat. The upper bound is also capped at the city's
                                // gold.
                                minAmount = (short) (generalStats[selectedGeneral][0] / 2);
                                // Example: with a stat of 60 and 100 gold, the slider runs from 30
                                // to 100.
                                maxAmount = (short) Math.min(2 * generalStats[selectedGeneral][0], cities[selectedCity].gold);
                                amount = minAmount;
                            } else {
                                minAmount = 0;
                                maxAmount = cities[selectedCity].gold;
                            }
                        } else if (menuState == 4) {
                            sliderStep = 0;
                            value = 0;
                            maxResource = recruitLimit(selectedGeneral, cities[selectedCity]);
                        } else if (menuState == 6) {
                            this.confirmAction();
                            return;
                        }
                    }
                    cursorIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        // Outside a command, the horizontal keys pick the category and the vertical keys pick its
        // item. Category 2 has only two items, so an item index above 1 is reset first.
        menuTab = (byte) cycleSelection(key, menuTab, this.menuCategories.length, true, false, 1);
        if (menuTab == 2 && subTab > 1) {
            subTab = 0;
        }
        subTab = (byte) cycleSelection(key, subTab, subItemCount, false, true, 1);
        switch (key) {
            case -7:
                phase = 2;
                inSubMenu = false;
                resetTurnState();
                return;
            case -6:
            case -5:
                this.sliding = true;
                slideOffset = screenWidth;
                if (menuTab == 3) {
                    // rest: end the turn and hand over to the next faction
                    phase = 2;
                    currentFactionIndex++;
                    if (currentFactionIndex == factionCount) {
                        monthTick = true;
                        currentFactionIndex = 0;
                    }
                    currentFaction = null;
                    currentFaction = factions[currentFactionIndex];
                    return;
                }
                // The flags are rebuilt for the current bucket 0, since moves and battles may have
                // changed it since the last command.
                this.selectedFlags = new boolean[cities[selectedCity].buckets[0].size()];
                menuState = menuTable[menuTab][subTab][0];
                // checkCommand can refuse the command with a message before any step opens.
                if (this.checkCommand(menuTab, subTab)) {
                    return;
                }
                if (menuState == 5 && menuTab == 2) {
                    targetCity = selectedCity;
                }
                inSubMenu = true;
                break;
            default:
                break;
        }
    }

    /**
     * Result popup in menuState 6: confirm pages through messageLines and, after the last page,
     * leaves the command. Other keys return true.
     */
    private boolean handleListKey(int key) {
        switch (key) {
            case -6:
            case -5:
                if (this.messageLines != null) {
                    this.scrollPage++;
                    if (this.scrollPage != this.messageLines.size() / this.columns + this.messageLines.size() % this.columns && this.messageLines.size() > 2) {
                        return false;
                    }
                    this.scrollPage = 0;
                }
                resetTurnState();
                inSubMenu = false;
                this.menuDepth = 0;
                inSubMenu = false;
                return false;
            default:
                return true;
        }
    }

    /**
     * Map phase: the direction keys move the cursor along neighbour links. -7 opens the commands,
     * but only on one of the player's own cities during the player's turn, and -6 opens the pause
     * menu.
     */
    private void handleFieldKey(int key) {
        switch (key) {
            case -7:
                if (currentFaction.playerControlled && cities[this.selectedCity].faction == currentFactionIndex) {
                    phase = 3;
                    return;
                }
                break;
            case -6:
                phase = 4;
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                selectedCity = adjustGeneralStat(selectedCity, key);
                return;
            default:
                break;
        }
    }

    /**
     * Faction choice: the vertical keys move menuTab over the factions, -7 returns to the title
     * screen, and confirm makes the faction under menuTab the player's and starts the map on its
     * first city.
     */
    private void handleFactionKey(int key) {
        menuTab = (byte) cycleSelection(key, menuTab, factionCount, false, true, 1);
        switch (key) {
            case -7:
                returnToTitle();
                break;
            case -6:
            case -5:
                phase = 2;
                for (int idx = 0; idx < factions.length; idx++) {
                    // Exactly one faction is left playerControlled, and that marks the player.
                    factions[idx].playerControlled = false;
                }
                factions[menuTab].playerControlled = true;
                currentFactionIndex = menuTab;
                phase = 2;
                currentFaction = factions[currentFactionIndex];
                // This needs the chosen faction to hold a city. In a new game every faction in the
                // default factionCities does.
                selectedCity = ((Squad) currentFaction.cities.firstElement()).id;
                menuTab = 0;
                // The summary totals are no longer drawn, so they are released.
                factionGeneralCount = null;
                factionPower = null;
                factionResources = null;
                return;
            default:
                break;
        }
    }

    /**
     * menuState 1: the vertical keys move over the chosen generals, and the cursor position is
     * copied into selectedGeneral.
     */
    private void handleGainKey(int key) {
        cursorIndex = (short) (byte) cycleSelection(key, cursorIndex, (byte) this.visibleList.size(), false, true, 1);
        this.selectedGeneral = (byte) cursorIndex;
    }

    /**
     * With buttons (menuState 0), the horizontal keys move over three buttons: button 0 toggles
     * the flag of the general under the cursor, button 1 lets confirm reach the shared advance in
     * handleGameKey, and button 2 cancels the command. Without buttons (menuState 10),
     * selectedGeneral becomes the id under the cursor.
     */
    private boolean handleGeneralKey(int key, boolean withButtons) {
        cursorIndex = (short) (byte) cycleSelection(key, cursorIndex, (byte) cities[this.selectedCity].buckets[0].size(), false, true, 1);
        if (!withButtons) {
            selectedGeneral = ((byte[]) cities[this.selectedCity].buckets[0].elementAt(cursorIndex))[0];
            return false;
        }
        optionIndex = (byte) cycleSelection(key, optionIndex, 3, true, false, 1);
        switch (optionIndex) {
            case 0:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // A true return keeps handleGameKey from advancing, so confirm on button 0
                        // only toggles the flag.
                        selectedFlags[cursorIndex] = !selectedFlags[cursorIndex];
                        return true;
                    default:
                        return false;
                }
            case 1:
                return false;
            case 2:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        selectedList.removeAllElements();
                        resetTurnState();
                        inSubMenu = false;
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * menuState 3: the vertical keys pick a row and the horizontal keys change its troops. The
     * limit is the unassigned part of the total from Squad.sumWeights, and one row can hold at
     * most 100.
     */
    private void handleTroopKey(int key) {
        byte maxValue;
        cursorIndex = (short) (byte) cycleSelection(key, cursorIndex, (byte) this.visibleList.size(), false, true, 1);
        short total;
        short remaining = total = (short) Squad.sumWeights(cities[selectedCity].buckets[0], cities[selectedCity].buckets[1], cities[selectedCity].soldiers);
        short step = 10;
        for (int sub = 0; sub < this.troopAmounts.length; sub++) {
            total -= this.troopAmounts[sub];
        }
        // The step is 10 unless less is left. With 7 unassigned, the step becomes 7, so the last
        // bit can still be given out.
        if (total < 10 && total > 0) {
            step = total;
        }
        // Example: with a row at 60 and 30 unassigned, the row may go up to 90. With 60 unassigned
        // it is capped at 100. Going past the limit wraps the row to 0.
        if (total < 0) {
            maxValue = 0;
        } else if (this.troopAmounts[cursorIndex] + total < 100) {
            maxValue = (byte) (this.troopAmounts[cursorIndex] + total);
        } else {
            maxValue = 100;
        }
        value = total;
        this.troopAmounts[cursorIndex] = (byte) cycleSelection(key, this.troopAmounts[cursorIndex], maxValue + 1, true, false, step);
        for (int sub = 0; sub < this.troopAmounts.length; sub++) {
            remaining -= this.troopAmounts[sub];
        }
        // value ends as the pool minus all assignments and is shown multiplied by 10.
        // confirmAction stores it as the city's soldier pool.
        value = remaining;
    }

    /**
     * menuState 4: six slider positions in fifths of maxResource. For 123 the step is 24, giving
     * 0, 24, 48, 72, 96 and, at position 5, exactly 123.
     */
    private void handleSpendKey(int key) {
        int step = this.maxResource / 5;
        sliderStep = (byte) cycleSelection(key, sliderStep, 6, true, false, 1);
        if (sliderStep == 5) {
            value = this.maxResource;
        } else {
            value = (short) (step * sliderStep);
        }
        // The cost is twice the recruited value. At the full 123, that is 246, which confirmAction
        // deducts from gold.
        this.amount = (short) (value * 2);
    }

    /**
     * menuState 2: six positions from minAmount to maxAmount. For 30 to 120 the step is 18, giving
     * 30, 48, 66, 84, 102 and exactly 120. With maxAmount 0 the slider does not move.
     */
    private void handleTargetKey(int key) {
        int step = (this.maxAmount - this.minAmount) / 5;
        if (maxAmount == 0) {
            return;
        }
        sliderStep = (byte) cycleSelection(key, sliderStep, 6, true, false, 1);
        if (sliderStep == 5) {
            this.amount = this.maxAmount;
            return;
        }
        this.amount = (short) (step * sliderStep + this.minAmount);
    }

    /**
     * menuState 5 moves the target cursor along neighbour links, like the map cursor.
     */
    private void handleGeneralSelectKey(int key) {
        targetCity = adjustGeneralStat(targetCity, key);
    }

    /**
     * In menuState 7 the vertical keys move over the captives in bucket 3 and set captiveGeneral.
     * In menuState 8 the vertical keys pick an option, and confirm on option 1 runs confirmAction
     * at once, returning true so handleGameKey does not advance.
     */
    private boolean handleCommandKey(int key) {
        if (menuState == 7) {
            cursorIndex = (short) (byte) cycleSelection(key, cursorIndex, (byte) cities[selectedCity].buckets[3].size(), false, true, 1);
            captiveGeneral = ((byte[]) cities[selectedCity].buckets[3].elementAt(cursorIndex))[0];
        } else {
            optionIndex = (byte) cycleSelection(key, optionIndex, 2, false, true, 1);
            switch (key) {
                case -6:
                case -5:
                    if (optionIndex == 1) {
                        menuState = 6;
                        this.confirmAction();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Lists the captives of selectedCity with both stats. In menuState 8 the two options are drawn
     * beside the cursor row.
     */
    private void drawPrisonerList() {
        int width = screenWidth - 10;
        byte rows = this.listRows;
        this.drawSlidingBar();
        this.drawBottomPanel();
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
        if (slideOffset > 5) {
            return;
        }
        this.graphics.setColor(colors[1]);
        for (int j = 0; j < this.generalHeaders.length; j++) {
            this.graphics.drawString(this.generalHeaders[j], 5 + width / 10 + width / 4 * j, 10, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setColor(colors[2]);
        if (cities[selectedCity].buckets[3].size() < this.listRows) {
            rows = (byte) cities[selectedCity].buckets[3].size();
        }
        byte first = this.cursorIndex > rows - 1 ? (byte) (this.cursorIndex - rows + 1) : (byte) 0;
        for (int j = 0; j < rows; j++) {
            byte[] entry;
            if ((entry = (byte[]) cities[selectedCity].buckets[3].elementAt(j + first))[0] != -1) {
                if (this.cursorIndex == j + first) {
                    // Painting sets selectedGeneral to the captive under the cursor. A later
                    // menuState 10 overwrites it with the persuading general.
                    selectedGeneral = entry[0];
                    MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 10, 8 + (j + 1) * 16, screenWidth - (5 + width / 10) * 2 - 6, 16, (byte) 3, (byte) 3);
                    if (menuState == 8) {
                        // Option 0 is passed optionIndex == 1, so it gets the darker cursor fill
                        // when optionIndex is 0, keeping the same inverted flag as the other
                        // lists.
                        drawLabeledBox(this.graphics, this.captiveOptions[0], screenWidth * 3 / 4 - 5, 8 + (j + 1) * 16, 32, 16, optionIndex == 1, 0xffffff);
                        drawLabeledBox(this.graphics, this.captiveOptions[1], screenWidth * 3 / 4 - 5, 8 + (j + 2) * 16, 32, 16, optionIndex == 0, 0xffffff);
                    }
                }
                this.graphics.setColor(colors[2]);
                this.graphics.drawString(names[entry[0]], 5 + width / 10 - 5, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString("" + generalStats[entry[0]][1], 5 + width / 10 + width / 4 + 3, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString("" + generalStats[entry[0]][0], 5 + width / 10 + width / 2, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Recruit slider screen: the marker moves a fifth of the track per step. Recruits and the cap
     * are shown times ten, with the gold cost in amount below.
     */
    private void drawRewardPanel() {
        int width = screenWidth - 4;
        int height = screenHeight / 2;
        int top = (screenWidth - height) / 2 - 15;
        drawBox(2, top, width, height);
        this.drawBottomPanel();
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
        this.graphics.setColor(0);
        this.graphics.fillRect(2 + width / 4, top + height / 3, width / 2, 5);
        this.graphics.setColor(0x996633);
        this.graphics.fillRect(2 + width / 4, top + height / 3 + 1, width / 2, 3);
        this.graphics.setColor(0xFFCC99);
        this.graphics.fillRect(2 + width / 4 + 1, top + height / 3 + 2, width / 2 - 2, 1);
        // The marker x grows by width / 2 / 5 - 1 per step. With a track of 100 pixels, each step
        // moves it 19 pixels.
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 2 + width / 4 + sliderStep * (width / 2 / 5 - 1), top + height / 3 - 2, (byte) 4);
        drawLabeledBox(this.graphics, "" + value * 10, 2 + width / 3, top + height * 2 / 3, width / 3, 16, true, colors[2]);
        this.graphics.setColor(colors[1]);
        this.graphics.drawString("" + maxResource * 10, 2 + width * 3 / 4 + 5, top + height / 3 - 3, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("0", 2 + width / 4 - 5, top + height / 3 - 3, Graphics.TOP | Graphics.RIGHT);
        this.graphics.setColor(colors[2]);
        this.graphics.drawString(messages[45] + amount, 35, 96, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Gold slider screen for menuState 2: the slider runs from minAmount to maxAmount, and the
     * current amount is shown below.
     */
    private void drawArmyList() {
        int width = screenWidth - 4;
        int height = screenHeight / 2;
        int top = (screenWidth - height) / 2 - 15;
        drawBox(2, top, width, height);
        this.drawBottomPanel();
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
        this.graphics.setColor(0);
        this.graphics.fillRect(2 + width / 4, top + height / 3, width / 2, 5);
        this.graphics.setColor(0x996633);
        this.graphics.fillRect(2 + width / 4, top + height / 3 + 1, width / 2, 3);
        this.graphics.setColor(0xFFCC99);
        this.graphics.fillRect(2 + width / 4 + 1, top + height / 3 + 2, width / 2 - 2, 1);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 2 + width / 4 + sliderStep * (width / 2 / 5 - 1), top + height / 3 - 2, (byte) 4);
        drawLabeledBox(this.graphics, "" + amount, 2 + width / 3, top + height * 2 / 3, width / 3 + 10, 16, false, colors[2]);
        this.graphics.setColor(colors[1]);
        this.graphics.drawString("" + maxAmount, 2 + width * 3 / 4 + 5, top + height / 3 - 3, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("" + minAmount, 2 + width / 4 - 5, top + height / 3 - 3, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * menuState 1: the generals chosen in menuState 0 with their troop type and troops times ten.
     */
    private void drawTroopAssign() {
        int width = screenWidth - 10;
        byte rows = this.listRows;
        this.drawSlidingBar();
        this.drawBottomPanel();
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
        if (slideOffset > 5) {
            return;
        }
        this.graphics.setColor(colors[1]);
        for (int j = 0; j < this.troopHeaders.length; j++) {
            this.graphics.drawString(this.troopHeaders[j], 15 + width / 3 * j, 10, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setColor(colors[2]);
        if (this.visibleList.size() < this.listRows) {
            rows = (byte) this.visibleList.size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, 82, (byte) 5);
        }
        byte first = this.cursorIndex > rows - 1 ? (byte) (this.cursorIndex - rows + 1) : (byte) 0;
        for (int j = 0; j < rows; j++) {
            byte[] entry = (byte[]) this.visibleList.elementAt(j + first);
            if (this.cursorIndex == j + first) {
                MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 2, 10 + (j + 1) * 16 - 2, screenWidth - (5 + width / 10) * 2 + 7, 16, (byte) 3, (byte) 3);
            }
            this.graphics.setColor(colors[2]);
            this.graphics.drawString(names[entry[0]], 15, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString(this.troopTypes[generalStats[entry[0]][3]], 15 + width / 3, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + entry[1] * 10, 15 + width / 3 * 2, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * menuState 3: each row shows troopAmounts rather than the entry's stored troops. The cursor
     * row gets its arrow icons and a box around the value, and the unassigned rest is shown below.
     */
    private void drawTroopAllocation() {
        int width = screenWidth - 10;
        byte rows = this.listRows;
        this.drawSlidingBar();
        this.drawBottomPanel();
        drawButtonPair(this.graphics, buttonLabels[0], buttonLabels[1]);
        if (slideOffset > 5) {
            return;
        }
        this.graphics.setColor(colors[1]);
        for (int j = 0; j < this.troopHeaders.length; j++) {
            this.graphics.drawString(this.troopHeaders[j], 13 + width / 3 * j, 10, Graphics.TOP | Graphics.LEFT);
        }
        if (this.visibleList.size() < this.listRows) {
            rows = (byte) this.visibleList.size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, 82, (byte) 5);
        }
        byte first = this.cursorIndex > rows - 1 ? (byte) (this.cursorIndex - rows + 1) : (byte) 0;
        this.graphics.setColor(colors[2]);
        for (int j = 0; j < rows; j++) {
            byte[] entry = (byte[]) this.visibleList.elementAt(j + first);
            if (this.cursorIndex == j + first) {
                MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 9, 10 + (j + 1) * 16 - 2, screenWidth - (5 + width / 10) * 2 + 14, 16, (byte) 3, (byte) 3);
            }
            this.graphics.setColor(colors[2]);
            this.graphics.drawString(names[entry[0]], 9, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            if (this.cursorIndex == j + first) {
                MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5 + width / 10 + width / 4 * 2 - 7 + 10 + 5, 10 + (j + 1) * 16 + 2, (byte) 7);
                MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5 + width / 10 + width / 4 * 2 + 32 + 12, 10 + (j + 1) * 16 + 2, (byte) 8);
                drawLabeledBox(this.graphics, "", 5 + width / 10 + width / 4 * 2 + 13, 11 + (j + 1) * 16 - 2, 32, 16, false, colors[2]);
            }
            this.graphics.setColor(colors[2]);
            this.graphics.drawString(this.troopTypes[generalStats[entry[0]][3]], 8 + width / 3, 10 + (j + 1) * 16, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString("" + this.troopAmounts[j + first] * 10, 10 + width / 10 + width / 4 * 2 + 10 + 25, 12 + (j + 1) * 16, Graphics.TOP | Graphics.RIGHT);
        }
        this.graphics.setColor(colors[2]);
        this.graphics.drawString(messages[50] + value * 10, 20, 96, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the left and right buttons at the bottom edge. A null label leaves that side empty.
     */
    public static void drawButtonPair(Graphics graphics, String left, String right) {
        int y = screenHeight - 16 - 3;
        graphics.setColor(0xffffff);
        if (left != null) {
            drawLabeledBox(graphics, left, 2, y + 1, 38, 16, false, 0xffffff);
        }
        if (right != null) {
            drawLabeledBox(graphics, right, screenWidth - 32 - 5, y + 1, 38, 16, false, 0xffffff);
        }
    }

    /**
     * Carries out the command chosen by menuTab and subTab. It changes cities and generals, builds
     * messageLines for the result popup, and usually moves the acting general to bucket 1 so it
     * cannot act again until recoverGenerals.
     */
    private void confirmAction() {
        if (menuTab == 0) {
            switch (subTab) {
                case 0:
                    // Move: the flagged generals and the chosen gold go to targetCity.
                    moveGenerals(selectedCity, targetCity, amount);
                    menuState = 6;
                    messageLines = MainMenuScreen.wrapText(messages[msgMove] + cities[targetCity].label, screenWidth, MainMenuScreen.smallFont);
                    break;
                case 1:
                    // The case numbers follow the outcome codes of searchCity. Cases 2 and 4 print
                    // the gold searchCity left in amount, and case 3 prints its soldiers from
                    // value, times ten.
                    switch (searchCity(selectedGeneral, selectedCity, selectedCity)) {
                        case 0:
                            messageLines = MainMenuScreen.wrapText(names[selectedGeneral] + " :\n" + messages[msgFoundGeneral] + names[foundCaptive[0]] + messages[msgJoined], screenWidth, MainMenuScreen.smallFont);
                            break;
                        case 1:
                            messageLines = MainMenuScreen.wrapText(names[selectedGeneral] + " :\n" + messages[msgFoundGeneral] + names[foundCaptive[0]] + messages[msgRefused], screenWidth, MainMenuScreen.smallFont);
                            break;
                        case 2:
                            messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, noId, (byte) 14) + amount, screenWidth, MainMenuScreen.smallFont);
                            break;
                        case 3:
                            messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, noId, (byte) 13) + value * 10, screenWidth, MainMenuScreen.smallFont);
                            break;
                        case 4:
                            messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, noId, (byte) 12) + amount, screenWidth, MainMenuScreen.smallFont);
                            break;
                        case 5:
                            messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, noId, (byte) 15), screenWidth, MainMenuScreen.smallFont);
                            break;
                        default:
                            break;
                    }
                    moveGeneral(selectedGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
                    break;
                case 2:
                    // The development gain returned by investDevelopment is appended to the text.
                    messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, noId, msgDevelop) + investDevelopment(selectedGeneral, cities[selectedCity], amount), screenWidth, MainMenuScreen.smallFont);
                    moveGeneral(selectedGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
                    break;
                default:
                    break;
            }
        } else if (menuTab == 2) {
            switch (subTab) {
                case 0:
                    // menuState 9 already showed the target's generals, so this command only marks
                    // the general as acted and closes the menu.
                    moveGeneral(selectedGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
                    inSubMenu = false;
                    break;
                case 1:
                    // Option 1 drops the captive from bucket 3. Otherwise persuadeCaptive decides,
                    // and on success the captive joins bucket 1.
                    if (optionIndex == 1) {
                        messageLines = MainMenuScreen.wrapText(formatMessage(captiveGeneral, noId, msgExecuted), screenWidth, MainMenuScreen.smallFont);
                        moveGeneral(captiveGeneral, selectedCity, selectedCity, (byte) 3, (byte) 4);
                    } else if (persuadeCaptive(selectedGeneral, captiveGeneral, selectedCity) == 1) {
                        messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, captiveGeneral, (byte) 36), screenWidth, MainMenuScreen.smallFont);
                        moveGeneral(captiveGeneral, selectedCity, selectedCity, (byte) 3, (byte) 1);
                    } else {
                        messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, captiveGeneral, (byte) 35), screenWidth, MainMenuScreen.smallFont);
                    }
                    moveGeneral(selectedGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
                    break;
                default:
                    break;
            }
        } else if (menuTab == 1) {
            switch (subTab) {
                case 0:
                    // War queues the attack and returns without a result popup; onShow then sees
                    // the queued battle.
                    startMarch(selectedCity, targetCity, amount, true);
                    ((GroupData) moveQueue.firstElement()).leader = selectedGeneral;
                    return;
                case 1:
                    // handleSpendKey set amount to twice value, so 12 recruits cost 24 gold.
                    cities[selectedCity].gold -= amount;
                    cities[selectedCity].soldiers += value;
                    messageLines = MainMenuScreen.wrapText(formatMessage(selectedGeneral, noId, (byte) 16) + value * 10, screenWidth, MainMenuScreen.smallFont);
                    moveGeneral(selectedGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
                    break;
                case 2:
                    // visibleList shares its arrays with the city's buckets, so writing the troop
                    // byte updates the generals themselves. value is the unassigned rest left by
                    // handleTroopKey.
                    for (int idx = 0; idx < visibleList.size(); idx++) {
                        byte[] entry = (byte[]) visibleList.elementAt(idx);
                        entry[1] = troopAmounts[idx];
                    }
                    cities[selectedCity].soldiers = value;
                    messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 17), screenWidth, MainMenuScreen.smallFont);
                    moveGeneral(selectedGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
                    break;
                default:
                    break;
            }
        }
        // The timer restarts and the slider returns to its first position.
        timer = 0L;
        sliderStep = 0;
    }

    /**
     * Adds 40 * spend / 200 * (stat + 40) / 100 to development, capped at 1000. Spending 100 with
     * a stat of 60 gives 20 * 100 / 100 = 20. The full spend leaves gold even when the cap cuts
     * the gain.
     */
    private static short investDevelopment(byte general, Squad city, short spend) {
        short gain = (short) (40 * spend / 200 * (generalStats[general][0] + 40) / 100);
        city.development += gain;
        if (city.development > 1000) {
            city.development = 1000;
        }
        city.gold -= spend;
        return gain;
    }

    private static short recruitLimit(byte general, Squad city) {
        // The limit grows once per 500 of development. For development 600 and a stat of 60, it is 1100/500 = 2,
        // times 100, giving 200.
        short limit = (short) ((city.development + 500) / 500 * (generalStats[general][0] + 40));
        // When gold is at most limit/5*10 (400 in that example), the limit becomes half of gold
        // instead. For example, 300 gives 150.
        if (city.gold <= limit / 5 * 10) {
            return (short) (city.gold * 5 / 10);
        }
        return limit;
    }

    /**
     * Flagged ready generals go to the target's bucket 1, so they cannot act again this month, and
     * the others stay. The gold moves too, with the target capped at 10000.
     */
    private void moveGenerals(byte from, byte to, short gold) {
        Vector remaining = new Vector();
        for (int idx = 0; idx < cities[from].buckets[0].size(); idx++) {
            if (!selectedFlags[idx]) {
                remaining.addElement(cities[from].buckets[0].elementAt(idx));
            } else {
                cities[to].buckets[1].addElement(cities[from].buckets[0].elementAt(idx));
            }
        }
        cities[from].buckets[0] = remaining;
        cities[from].gold -= gold;
        cities[to].gold += gold;
        if (cities[to].gold > 10000) {
            cities[to].gold = 10000;
        }
    }

    /**
     * Succeeds when persuader stat * (300 - captive stat sum) / 600 beats
     * GameCanvas.randomRange(0, 100). A stat of 80 against a captive summing 130 gives 80 * 170 /
     * 600 = 22. On success the captive joins bucket 1 and takes the current faction. It returns 1
     * on success and 2 otherwise.
     */
    private byte persuadeCaptive(byte persuader, byte captive, byte city) {
        if (generalStats[persuader][0] * (300 - (generalStats[captive][0] + generalStats[captive][1])) / 600 > GameCanvas.randomRange(0, 100)) {
            moveGeneral(captive, city, city, (byte) 3, (byte) 1);
            generalStats[captive][2] = currentFactionIndex;
            return 1;
        }
        return 2;
    }

    /**
     * Builds "name:\n" for general unless it is noId or out of range, then the message, prefixed
     * with other's name when other is given. An out-of-range messageId leaves only the first part.
     */
    private static String formatMessage(byte general, byte other, byte messageId) {
        String text = "";
        if (general != noId && general < generalStats.length) {
            text = text + names[general] + ":\n";
        }
        if (other == noId && messageId < messages.length) {
            text = text + messages[messageId];
        } else if (messageId < messages.length && other != noId) {
            text = text + names[other] + messages[messageId];
        }
        return text;
    }

    // outcome: 0 recruited, 1 refused, 2 gold gained, 3 soldiers gained, 4 robbed, 5 nothing
    private byte searchCity(byte general, byte homeCity, byte city) {
        int size = cities[city].buckets[2].size();
        // Bucket 2 holds the generals loadCity found with generalStats[id][2] == 3, a value
        // outside the three faction indices. Searching can only recruit from there.
        if (generalStats[general][0] >= GameCanvas.randomUpTo(100) && size > 0) {
            if (size == 1) {
                foundCaptive = (byte[]) cities[city].buckets[2].firstElement();
            } else {
                // Several free generals are picked by weight, the sum of their two stats. Sums of
                // 100 and 50 give a total of 150; a roll below 100 picks the first, and 100 to 149
                // picks the second.
                int total = 0;
                for (int idx = 0; idx < cities[city].buckets[2].size(); idx++) {
                    byte[] entry = (byte[]) cities[city].buckets[2].elementAt(idx);
                    total += generalStats[entry[0]][0] + generalStats[entry[0]][1];
                }
                int roll = GameCanvas.randomRange(0, total - 1);
                int start = 0;
                for (int idx = 0; idx < cities[city].buckets[2].size(); idx++) {
                    byte[] entry = (byte[]) cities[city].buckets[2].elementAt(idx);
                    int weight = generalStats[entry[0]][0] + generalStats[entry[0]][1];
                    if (roll >= start && roll < start + weight) {
                        foundCaptive = (byte[]) cities[city].buckets[2].elementAt(idx);
                    }
                    start += weight;
                }
            }
            if (foundCaptive == null) {
                return 1;
            }
            // The found general joins when stat * (300 - its stat sum) / 300 beats the roll. For
            // 80 against a sum of 130, that is 80 * 170 / 300 = 45. It goes to homeCity's bucket 1
            // and takes the current faction.
            if (generalStats[general][0] * (300 - (generalStats[foundCaptive[0]][0] + generalStats[foundCaptive[0]][1])) / 300 > GameCanvas.randomRange(0, 100)) {
                moveGeneral(foundCaptive[0], homeCity, homeCity, (byte) 2, (byte) 1);
                generalStats[foundCaptive[0]][2] = currentFactionIndex;
                return 0;
            }
            return 1;
        }
        // Gold comes only when stat 0 is below stat 1 and stat 1 is below the roll. With stat 1 at
        // 60 the gain is 40 to 80 halved, so 20 to 40, capped at 10000.
        if (generalStats[general][0] < generalStats[general][1] && generalStats[general][1] < GameCanvas.randomRange(0, 150)) {
            // The gold and soldier results are left in the amount and value fields, which
            // confirmAction then puts into the result text. These branches change
            // cities[selectedCity], not city, which is why runAiTurn sets selectedCity first.
            amount = (short) (GameCanvas.randomRange(generalStats[general][1] - 20, generalStats[general][1] + 20) / 2);
            cities[selectedCity].gold += amount;
            if (cities[selectedCity].gold > 10000) {
                cities[selectedCity].gold = 10000;
            }
            return 2;
        }
        if (generalStats[general][0] > generalStats[general][1] && generalStats[general][1] < GameCanvas.randomRange(0, 150)) {
            // With stat 0 at 80, the gain is 60 to 100 divided by 12, so 5 to 8, which shows as 50
            // to 80.
            value = (short) (GameCanvas.randomRange(generalStats[general][0] - 20, generalStats[general][0] + 20) / 12);
            cities[selectedCity].soldiers += value;
            return 3;
        }
        // Otherwise there is about an even chance of a robbery.
        if (50 > GameCanvas.randomUpTo(100)) {
            // A loss of 100-150 minus the stat is taken from gold, and gold never goes below 0.
            amount = (short) GameCanvas.randomRange(100 - generalStats[general][1], 150 - generalStats[general][1]);
            cities[selectedCity].gold -= amount;
            if (cities[selectedCity].gold < 0) {
                cities[selectedCity].gold = 0;
            }
            return 4;
        }
        return 5;
    }

    /**
     * Queues one army as a GroupData. For the attacker (selectedOnly), it is visibleList, and the
     * flagged generals leave bucket 0. For the defender, it is the first eight of the ready and
     * then the acted generals, with the rest staying behind. The attacker call queues the defender
     * right after itself, so moveQueue holds the attacker at index 0, which finishBattle relies
     * on.
     */
    private void startMarch(byte from, byte to, short gold, boolean selectedOnly) {
        byte[] route = new byte[2];
        route[0] = from;
        route[1] = to;
        GroupData group;
        if (selectedOnly) {
            Vector remaining = new Vector();
            for (int idx = 0; idx < cities[from].buckets[0].size(); idx++) {
                if (!selectedFlags[idx]) {
                    remaining.addElement(cities[from].buckets[0].elementAt(idx));
                }
            }
            cities[from].buckets[0] = remaining;
            group = new GroupData(visibleList);
        } else {
            // defenders: at most eight generals take part
            Vector army = new Vector();
            Vector restReady = new Vector();
            Vector restBusy = new Vector();
            int taken = 0;
            for (int idx = 0; idx < cities[from].buckets[0].size(); idx++) {
                // Counting runs on across both buckets, so ready generals fill the eight places
                // first.
                if (++taken > 8) {
                    restReady.addElement(cities[from].buckets[0].elementAt(idx));
                } else {
                    army.addElement(cities[from].buckets[0].elementAt(idx));
                }
            }
            for (int idx = 0; idx < cities[from].buckets[1].size(); idx++) {
                if (++taken > 8) {
                    restBusy.addElement(cities[from].buckets[1].elementAt(idx));
                } else {
                    army.addElement(cities[from].buckets[1].elementAt(idx));
                }
            }
            group = new GroupData(army);
            cities[from].buckets[0] = restReady;
            cities[from].buckets[1] = restBusy;
        }
        group.sourceCity = from;
        group.targetCity = to;
        group.faction = cities[from].faction;
        group.retreatCity = -1;
        // retreatCity is the first other city with the same faction. It stays -1 when the faction
        // holds only this city.
        for (int idx = 0; idx < cities.length; idx++) {
            if (idx != from && cities[idx].faction == cities[from].faction) {
                group.retreatCity = (byte) idx;
                break;
            }
        }
        // playerSide marks the group of the playerControlled faction. Only a defending player group opens
        // the incoming-attack popup at once.
        if (factions[group.faction].playerControlled) {
            group.playerSide = 1;
            if (!selectedOnly) {
                dialogOpen = true;
                popupLines = MainMenuScreen.wrapText(names[factionIds[cities[to].faction]] + messages[22] + cities[from].label, screenWidth, MainMenuScreen.smallFont);
            }
        } else {
            group.playerSide = 0;
        }
        moveQueue.addElement(group);
        if (selectedOnly) {
            // The defender is the target city's garrison. It starts from its own city with the
            // attacker's source as its target.
            startMarch(to, from, (short) 0, false);
        }
    }

    // bucket 4 as target drops the general; -1 moves the whole bucket
    private static void moveGeneral(byte general, byte from, byte to, byte fromBucket, byte toBucket) {
        if (general == -1) {
            for (int idx = 0; idx < cities[from].buckets[fromBucket].size(); idx++) {
                cities[to].buckets[toBucket].addElement(cities[from].buckets[fromBucket].elementAt(idx));
            }
            cities[from].buckets[fromBucket].removeAllElements();
            return;
        }
        for (int idx = 0; idx < cities[from].buckets[fromBucket].size(); idx++) {
            byte[] entry = (byte[]) cities[from].buckets[fromBucket].elementAt(idx);
            if (entry[0] == general) {
                if (toBucket == 4) {
                    cities[from].buckets[fromBucket].removeElementAt(idx);
                    return;
                }
                cities[to].buckets[toBucket].addElement(cities[from].buckets[fromBucket].elementAt(idx));
                cities[from].buckets[fromBucket].removeElementAt(idx);
                return;
            }
        }
    }

    /**
     * Hands the battle to the stage screen and sets Game.battleOutcome to -1, which onShow waits
     * on before calling finishBattle. The map image is released to free memory for the stage.
     */
    private void endBattle() {
        playerBattle = true;
        GameCanvas.current.stageScreen.init();
        GameCanvas.current.screen = GameCanvas.current.stageScreen;
        Game.battleOutcome = -1;
        mapImage = null;
        System.gc();
    }

    /**
     * True for the ids listed in factionIds. resolveBattle never captures these generals.
     */
    public static boolean isFactionLeader(byte general) {
        for (int idx = 0; idx < factionIds.length; idx++) {
            if (general == factionIds[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides a battle without the stage screen. Each side's share of the total strength is its
     * chance of winning, and a side with no generals cannot win. Every non-leader on either side
     * is then captured or loses troops. Finally battleResolved and Game.battleOutcome are set so
     * the next onShow applies the result.
     */
    private void resolveBattle() {
        GroupData first = (GroupData) moveQueue.firstElement();
        GroupData second = (GroupData) moveQueue.elementAt(1);
        int firstStrength = totalStrength(first.generals);
        int secondStrength = totalStrength(second.generals);
        int firstShare = firstStrength * 100 / (firstStrength + secondStrength);
        int secondShare = secondStrength * 100 / (firstStrength + secondStrength);
        GroupData winner;
        int winShare;
        GroupData loser;
        int loseShare;
        // With strengths 300 and 100 the shares are 75 and 25, so the first group wins when
        // GameCanvas.randomUpTo(100) is below 75.
        if (firstShare <= GameCanvas.randomUpTo(100) && second.generals.size() != 0) {
            winner = second;
            winShare = secondShare;
            loser = first;
            loseShare = firstShare;
        } else {
            winner = first;
            winShare = firstShare;
            loser = second;
            loseShare = secondShare;
        }
        winner.result = 0;
        loser.result = 1;
        Vector loserSurvivors = new Vector();
        for (int idx = 0; idx < loser.generals.size(); idx++) {
            byte[] entry = (byte[]) loser.generals.elementAt(idx);
            if (!isFactionLeader(entry[0])) {
                // A losing general is captured when (200 - best stat) * winShare / total / 2 beats
                // the roll. For a best stat of 80 and shares 75/25, that is 120*75/100/2 = 45. A
                // captured entry's troops drop to 0 before it joins the winner's captives. Faction
                // leaders are never captured and survive as they are.
                if ((200 - Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])) * winShare / (winShare + loseShare) / 2 > GameCanvas.randomUpTo(100)) {
                    entry[1] = 0;
                    winner.captives.addElement(entry);
                } else {
                    // Survivors keep 60 to 80 percent, scaled by the loser's share and their best
                    // stat. A roll of 70, with 50 troops, a share of 25 and a best stat of 80,
                    // gives 70 * 50 * 25 * 90 / 10000 / 100 = 7.
                    entry[1] = (byte) (GameCanvas.randomRange(60, 80) * entry[1] * loseShare * (50 + Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]) / 2) / 10000 / (winShare + loseShare));
                    loserSurvivors.addElement(entry);
                }
            } else {
                loserSurvivors.addElement(entry);
            }
        }
        loser.generals = loserSurvivors;
        Vector winnerSurvivors = new Vector();
        for (int idx = 0; idx < winner.generals.size(); idx++) {
            byte[] entry = (byte[]) winner.generals.elementAt(idx);
            if (!isFactionLeader(entry[0])) {
                // Winning generals are lost to the other side with a chance of 7 * (200 - best
                // stat) * winShare / total / 20. A best stat of 80 at 75 percent gives 7 * 120 *
                // 75 / 100 / 20 = 31.
                if (7 * (200 - Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])) * winShare / (winShare + loseShare) / 20 > GameCanvas.randomUpTo(100)) {
                    entry[1] = 0;
                    loser.captives.addElement(entry);
                } else {
                    // With a roll of 80, 50 troops, a share of 75 and a best stat of 80, a winner
                    // keeps 80 * 50 * 75 * 90 / 10000 / 100 = 27.
                    entry[1] = (byte) (GameCanvas.randomRange(70, 90) * entry[1] * winShare * (50 + Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]) / 2) / 10000 / (winShare + loseShare));
                    winnerSurvivors.addElement(entry);
                }
            } else {
                winnerSurvivors.addElement(entry);
            }
        }
        winner.generals = winnerSurvivors;
        battleResolved = false;
        // result 0 marks the winner, so the outcome is 0 when the attacker won.
        Game.battleOutcome = first.result;
    }

    /**
     * Runs once per month for every city. It adds income, caps development and gold, and returns
     * every acted general to the ready bucket.
     */
    private static void recoverGenerals() {
        for (int idx = 0; idx < cities.length; idx++) {
            Squad squad = cities[idx];
            // Monthly income is half of development, so development 600 adds 300. The caps keep development at most
            // 1000 and gold between 0 and 10000.
            squad.gold += squad.development / 2;
            if (squad.development > 1000) {
                squad.development = 1000;
            }
            if (squad.gold < 0) {
                squad.gold = 0;
            }
            if (squad.gold > 10000) {
                squad.gold = 10000;
            }
            // Acted generals are appended after the ready ones, so the order of bucket 0 changes
            // each month.
            for (int sub = 0; sub < squad.buckets[1].size(); sub++) {
                squad.buckets[0].addElement(squad.buckets[1].elementAt(sub));
            }
            squad.buckets[1].removeAllElements();
        }
    }

    /**
     * Draws messageLines in a box 16 pixels per line, starting at y 29 for the first line.
     */
    private void drawMessageBox() {
        if (messageLines == null) {
            return;
        }
        int x = (screenWidth - 100) / 2;
        MainMenuScreen.drawPanel(this.graphics, x, 14, 100, 63, (byte) 3, (byte) 2);
        this.graphics.setColor(colors[2]);
        for (int i = 0; i < messageLines.size(); i++) {
            this.graphics.drawString((String) messageLines.elementAt(i), x + 10, 45 + 16 * (i - 1), Graphics.TOP | Graphics.LEFT);
        }
        this.drawBottomPanel();
    }

    /**
     * Checks the current step before handleGameKey advances it. On failure it shows a message and
     * returns true, which keeps the step open.
     */
    private boolean checkStep(byte state) {
        boolean anySelected = false;
        switch (state) {
            case 0: {
                byte picked = 0;
                for (int idx = 0; idx < selectedFlags.length; idx++) {
                    if (selectedFlags[idx]) {
                        // At most eight generals may be flagged. The ninth flag stops the check
                        // with messages[37], and no flag at all shows messages[6].
                        if (++picked > 8) {
                            messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 37), 100, MainMenuScreen.smallFont);
                            showMessage();
                            return true;
                        }
                        anySelected = true;
                    }
                }
                if (!anySelected) {
                    messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 6), 100, MainMenuScreen.smallFont);
                    showMessage();
                    return true;
                }
                return false;
            }
            case 5:
                // A move needs a different city of the player's faction listed among the
                // neighbours. An attack needs a listed neighbour of another faction. Category 2
                // has no target rule.
                if (menuTab < 1) {
                    boolean notNeighbour = true;
                    for (int idx = 0; idx < cities[selectedCity].neighbours.length; idx++) {
                        if (targetCity == cities[selectedCity].neighbours[idx]) {
                            notNeighbour = false;
                            break;
                        }
                    }
                    if (cities[targetCity].faction == currentFactionIndex && selectedCity != targetCity && !notNeighbour) {
                        break;
                    }
                    messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 8), 100, MainMenuScreen.smallFont);
                    showMessage();
                    return true;
                }
                if (menuTab == 1) {
                    boolean notNeighbour = true;
                    for (int idx = 0; idx < cities[selectedCity].neighbours.length; idx++) {
                        if (targetCity == cities[selectedCity].neighbours[idx]) {
                            notNeighbour = false;
                            break;
                        }
                    }
                    if (cities[targetCity].faction == currentFactionIndex || notNeighbour) {
                        messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 9), 100, MainMenuScreen.smallFont);
                        showMessage();
                        return true;
                    }
                }
                break;
            case 10:
                // Only tab 0 item 2 and tab 1 item 1 are gated here. They need gold of at least
                // half the general's stat and at least 20.
                if (cities[selectedCity].gold >= generalStats[selectedGeneral][0] / 2 && cities[selectedCity].gold >= 20
                        || (menuTab != 0 || subTab != 2) && (menuTab != 1 || subTab != 1)) {
                    break;
                }
                messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 11), 100, MainMenuScreen.smallFont);
                showMessage();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Checks a command before its first step opens and returns true to refuse it with a message.
     * It refuses developing at full development, recruiting over 1000 soldiers and handling
     * captives when none exist. Every command of categories 0 and 1, and items 0 and 1 of category
     * 2, also need at least one ready general.
     */
    private boolean checkCommand(byte tab, byte item) {
        boolean blocked = false;
        switch (tab) {
            case 0:
                if (item == 2 && cities[selectedCity].development >= 1000) {
                    messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 27), 100, MainMenuScreen.smallFont);
                    showMessage();
                    return true;
                }
                break;
            case 1:
                if (item == 0) {
                    // blocked becomes true only when every listed neighbour belongs to the current
                    // faction. Its message is shown at once, but the refusal is returned only at
                    // the end, after the ready-general check.
                    for (int idx = 0; idx < cities[selectedCity].neighbours.length; idx++) {
                        if (cities[selectedCity].neighbours[idx] != -1) {
                            if (cities[cities[selectedCity].neighbours[idx]].faction != currentFactionIndex) {
                                blocked = false;
                                break;
                            }
                            blocked = true;
                        }
                    }
                    if (blocked) {
                        messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 18), 100, MainMenuScreen.smallFont);
                        showMessage();
                    }
                }
                if (item == 1 && cities[selectedCity].soldiers > 1000) {
                    messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 28), 100, MainMenuScreen.smallFont);
                    showMessage();
                    return true;
                }
                break;
            case 2:
                if (item == 1 && cities[selectedCity].buckets[3].size() == 0) {
                    messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 10), 100, MainMenuScreen.smallFont);
                    showMessage();
                    return true;
                }
                break;
            default:
                break;
        }
        if (tab >= 2 && (tab != 2 || item >= 2)) {
            if (tab == 2 && item == 2 && cities[selectedCity].buckets[3].size() <= 0) {
                messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 10), 100, MainMenuScreen.smallFont);
                showMessage();
                return true;
            }
        } else if (cities[selectedCity].buckets[0].size() <= 0) {
            timer = 0L;
            messageLines = MainMenuScreen.wrapText(formatMessage(noId, noId, (byte) 7), 100, MainMenuScreen.smallFont);
            menuState = 0;
            showMessage();
            return true;
        }
        return blocked;
    }

    /**
     * Applies a finished battle from moveQueue. It first syncs the two results, then places each
     * group in the city the rules below pick, and moves a conquered city to the attacker. For a
     * player battle it builds the result popup, and it empties the queue and resets
     * Game.battleOutcome for the next battle.
     */
    private void finishBattle() {
        GroupData first = (GroupData) moveQueue.firstElement();
        GroupData second = (GroupData) moveQueue.elementAt(1);
        if (first.result == 0) {
            second.result = 1;
        }
        if (first.result == 1) {
            second.result = 0;
        }
        // City resolution: a winning attacker takes its target city and a losing attacker returns
        // to its source city. A winning defender stays in its own city, and a losing defender
        // falls back to retreatCity. When retreatCity is -1, that group's troops and captives are
        // not placed anywhere.
        byte city = -1;
        for (int idx = 0; idx < moveQueue.size(); idx++) {
            GroupData group = (GroupData) moveQueue.elementAt(idx);
            boolean captured = false;
            switch (group.result) {
                case 0:
                    if (idx == 0) {
                        captured = true;
                        city = group.targetCity;
                        break;
                    }
                    city = group.sourceCity;
                    break;
                case 1:
                    if (idx == 0) {
                        city = group.sourceCity;
                        break;
                    }
                    city = group.retreatCity;
                    break;
                default:
                    break;
            }
            if (captured) {
                // the conquered city changes faction; generals left out of the battle are taken
                // prisoner, and prisoners of the winner are freed
                moveGeneral((byte) -1, city, city, (byte) 0, (byte) 3);
                moveGeneral((byte) -1, city, city, (byte) 1, (byte) 3);
                Vector kept = new Vector();
                for (int sub = 0; sub < cities[city].buckets[3].size(); sub++) {
                    byte[] entry = (byte[]) cities[city].buckets[3].elementAt(sub);
                    // Captives whose faction byte matches the conqueror are released into its
                    // acted bucket, and the rest stay prisoners.
                    if (generalStats[entry[0]][2] == group.faction) {
                        cities[city].buckets[1].addElement(cities[city].buckets[3].elementAt(sub));
                    } else {
                        kept.addElement(cities[city].buckets[3].elementAt(sub));
                    }
                }
                // During a computer turn the player sees which city was taken.
                if (phase == 5) {
                    message = cities[city].label + messages[21];
                    showMessage();
                }
                cities[city].buckets[3] = kept;
                // The city must leave the old owner's tile list before faction changes, because
                // faction is the index into factions.
                factions[cities[city].faction].cities.removeElement(cities[city]);
                cities[city].faction = group.faction;
                factions[group.faction].cities.addElement(cities[city]);
            }
            if (city != -1) {
                for (int sub = 0; sub < group.captives.size(); sub++) {
                    cities[city].buckets[3].addElement(group.captives.elementAt(sub));
                }
                for (int sub = 0; sub < group.generals.size(); sub++) {
                    cities[city].buckets[1].addElement(group.generals.elementAt(sub));
                }
            }
        }
        // The popup lists captives taken by the player's group and those taken by the other side.
        // The result line depends on whether the player attacked or defended and on who won.
        if (playerBattle) {
            String ourCaptives = "";
            String theirCaptives = "";
            GroupData playerGroup = null;
            for (int idx = 0; idx < moveQueue.size(); idx++) {
                GroupData group;
                if ((group = (GroupData) moveQueue.elementAt(idx)).playerSide == 1) {
                    playerGroup = group;
                }
                int sub = 0;
                while (sub < group.captives.size()) {
                    byte[] entry = (byte[]) group.captives.elementAt(sub);
                    if (group.playerSide == 1) {
                        ourCaptives = ourCaptives + names[entry[0]] + " ";
                    } else {
                        theirCaptives = theirCaptives + names[entry[0]] + " ";
                    }
                    // Names are added while the index is 0 to 4. The sixth name is followed by
                    // messages[51] and the loop stops, so at most six names appear per side.
                    if (sub <= 4) {
                        sub++;
                        continue;
                    }
                    if (group.playerSide == 1) {
                        ourCaptives = ourCaptives + messages[51];
                    } else {
                        theirCaptives = theirCaptives + messages[51];
                    }
                    break;
                }
            }
            GroupData lead = (GroupData) moveQueue.firstElement();
            String text = "";
            // endBattle is only used when one group is the player's, so playerGroup is set
            // whenever playerBattle is true.
            switch (playerGroup.result) {
                case 0:
                    text = text + messages[29];
                    break;
                case 1:
                    // An attacking player's loss adds messages[38] first when Game.leaderDefeated
                    // is set. A defending player's loss names the attacked city.
                    if (playerGroup == first) {
                        if (Game.leaderDefeated) {
                            text = text + messages[38];
                        }
                        text = text + messages[30];
                        break;
                    }
                    text = text + cities[lead.targetCity].label + messages[34];
                    break;
                default:
                    break;
            }
            if (!ourCaptives.equals("")) {
                text = text + messages[32] + ourCaptives;
            }
            if (!theirCaptives.equals("")) {
                text = text + theirCaptives + messages[33];
            }
            popupLines = MainMenuScreen.wrapText(text, screenWidth, MainMenuScreen.smallFont);
            dialogOpen = true;
            playerBattle = false;
        }
        Game.battleOutcome = -1;
        moveQueue.removeAllElements();
    }

    // lets the computer act for the faction's cities one by one
    private boolean advanceUnit(TileRow row) {
        if (row.cities.size() == 0) {
            if (currentFaction.defeatShown == 0) {
                showFactionEvent(currentFactionIndex);
            }
            return false;
        }
        runAiTurn((Squad) row.cities.elementAt(unitIndex));
        unitIndex++;
        if (row.cities.size() == unitIndex) {
            return false;
        }
        return true;
    }

    /**
     * Sums strength over every entry of a bucket or army, and returns 0 for an empty one.
     */
    private int totalStrength(Vector troops) {
        int total = 0;
        for (int idx = 0; idx < troops.size(); idx++) {
            total += strength((byte[]) troops.elementAt(idx));
        }
        return total;
    }

    /**
     * Troops times the stat sum, divided by 200. 50 troops with stats 80 and 70 give 50 * 150 /
     * 200 = 37.
     */
    private static int strength(byte[] entry) {
        return entry[1] * (generalStats[entry[0]][0] + generalStats[entry[0]][1]) / 200;
    }

    /**
     * Selection sort by strength, strongest first. It empties the given vector. Ties keep the
     * earlier entry, and entries of strength 0 come out in their original order.
     */
    private Vector sortByStrength(Vector troops) {
        Vector sorted = new Vector();
        while (troops.size() != 0) {
            int bestIndex = 0;
            int bestStrength = 0;
            for (int idx = 0; idx < troops.size(); idx++) {
                byte[] entry = (byte[]) troops.elementAt(idx);
                if (bestStrength < strength(entry)) {
                    bestIndex = idx;
                    bestStrength = strength(entry);
                }
            }
            sorted.addElement(troops.elementAt(bestIndex));
            troops.removeElementAt(bestIndex);
        }
        return sorted;
    }

    // stat 0 and 1 pick by a single attribute, 2 by the larger of both
    private static byte pickGeneral(Squad city, byte bucket, byte stat, boolean highest) {
        byte best = -1;
        int bestValue = 0;
        if (!highest) {
            bestValue = 999;
        }
        for (int idx = 0; idx < city.buckets[bucket].size(); idx++) {
            byte[] entry = (byte[]) city.buckets[bucket].elementAt(idx);
            switch (stat) {
                case 0:
                    if (highest && bestValue < generalStats[entry[0]][0] || !highest && bestValue > generalStats[entry[0]][0]) {
                        bestValue = generalStats[entry[0]][0];
                        best = entry[0];
                    }
                    break;
                case 1:
                    if (highest && bestValue < generalStats[entry[0]][1] || !highest && bestValue > generalStats[entry[0]][1]) {
                        bestValue = generalStats[entry[0]][1];
                        best = entry[0];
                    }
                    break;
                case 2:
                    if (highest && bestValue < Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])
                            || !highest && bestValue > Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])) {
                        bestValue = Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]);
                        best = entry[0];
                    }
                    break;
                default:
                    break;
            }
        }
        return best;
    }

    /**
     * Shows messageLines or message for the ten onShow calls counted by timer.
     */
    private void showMessage() {
        messageVisible = true;
        timer = 0L;
    }

    /**
     * Plays one city for a computer faction. It considers one attack on an enemy neighbour while
     * no battle is queued, else a move of generals to the weakest allied neighbour. Then, once per
     * ready general, it tries persuading a captive, searching, recruiting, refilling troops and
     * developing. A last round of searches follows, and all generals return to ready.
     */
    private void runAiTurn(Squad city) {
        // searchCity and other helpers write to cities[selectedCity], so this has to point at
        // the city being processed.
        selectedCity = city.id;
        // Generals that acted earlier this month are made ready again, so every city acts with its
        // full roster.
        moveGeneral((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
        int garrison = city.buckets[0].size();
        int weakestSize = 999;
        byte weakestAlly = -1;
        boolean canReinforce = true;
        int ownStrength = 0;
        for (int n = 0; n < city.neighbours.length; n++) {
            // Allied neighbours are ranked by their number of ready generals, and the one with the
            // fewest becomes the reinforcement target.
            if (city.neighbours[n] != -1 && cities[city.neighbours[n]].faction == currentFactionIndex) {
                if (cities[city.neighbours[n]].buckets[0].size() < weakestSize) {
                    weakestSize = cities[city.neighbours[n]].buckets[0].size();
                    weakestAlly = city.neighbours[n];
                }
            } else {
                byte neighbour = city.neighbours[n];
                ownStrength = totalStrength(city.buckets[0]);
                // Only one battle can be queued at a time, so later cities skip attacks until
                // finishBattle empties the queue.
                if (neighbour != -1 && moveQueue.size() < 1) {
                    int enemyStrength = totalStrength(cities[neighbour].buckets[0]);
                    int ratio = -1;
                    if (ownStrength != 0) {
                        ratio = enemyStrength * 100 / ownStrength;
                    }
                    int roll = GameCanvas.randomUpTo(100);
                    // An attack needs more than four ready generals in the enemy city and a roll
                    // that depends on the enemy-to-own strength ratio: 5 percent from 60 to 89, 15
                    // percent from 30 to 59 and 20 percent below 30. An enemy at 45 percent of own
                    // strength gives a 15 percent chance, and at 90 percent or more there is none.
                    if (neighbour != -1 && cities[neighbour].buckets[0].size() > 4
                            && (ratio >= 60 && ratio < 90 && 5 > roll || ratio >= 30 && ratio < 60 && 15 > roll || ratio < 30 && 20 > roll)
                            && ownStrength != 0) {
                        // attack with the strongest generals, at most eight
                        canReinforce = false;
                        selectedFlags = new boolean[city.buckets[0].size()];
                        city.buckets[0] = sortByStrength(city.buckets[0]);
                        int picked = 0;
                        int count = 0;
                        for (int k = 0; k < city.buckets[0].size(); k++) {
                            byte[] entry = (byte[]) city.buckets[0].elementAt(k);
                            if (++count > 8) {
                                break;
                            }
                            selectedFlags[k] = true;
                            // The marching generals are marked from strongest to weakest, at most
                            // eight, until they reach 80% of the enemy's strength.
                            if ((picked += strength(entry)) >= enemyStrength * 80 / 100) {
                                break;
                            }
                        }
                        visibleList = new Vector();
                        for (int k = 0; k < city.buckets[0].size(); k++) {
                            if (selectedFlags[k]) {
                                visibleList.addElement(city.buckets[0].elementAt(k));
                            }
                        }
                        // The gold passed to startMarch is 30-70% of gold.
                        int gold = GameCanvas.randomRange(city.gold * 30 / 100, city.gold * 70 / 100);
                        startMarch(city.id, neighbour, (short) gold, true);
                    }
                }
            }
        }
        // Reinforcing is skipped after an attack. Its chance falls as the ally's count approaches
        // this city's garrison: share = ally count * 100 / garrison. Below 10 percent the chance
        // is 80 percent; it drops by ten points per band of ten, and at 60 or more there is none.
        // An ally with 6 against a garrison of 20 gives 30, a 50 percent chance.
        if (ownStrength != 0 && canReinforce && weakestAlly != -1 && cities[weakestAlly].buckets[0].size() > 5) {
            if (garrison == 0) {
                garrison = 1;
            }
            int share = weakestSize * 100 / garrison;
            int roll = GameCanvas.randomUpTo(100);
            if (share < 10 && 80 > GameCanvas.randomUpTo(100) || share >= 10 && share < 20 && 70 > roll || share >= 20 && share < 30 && 60 > roll
                    || share >= 30 && share < 40 && 50 > roll || share >= 40 && share < 50 && 40 > roll
                    || share >= 50 && share < 60 && 30 > roll) {
                selectedFlags = new boolean[city.buckets[0].size()];
                // Between one and half of both ready counts are flagged, always from the front of
                // bucket 0.
                int moveCount = GameCanvas.randomRange(1, (city.buckets[0].size() + cities[weakestAlly].buckets[0].size()) / 2);
                for (int k = 0; k < moveCount; k++) {
                    selectedFlags[k] = true;
                }
                int gold = GameCanvas.randomRange(city.gold * 30 / 100, city.gold * 40 / 100);
                moveGenerals(city.id, weakestAlly, (short) gold);
            }
        }
        // The number of rounds is fixed from the ready count now, though the actions below move
        // generals out of bucket 0.
        int rounds = city.buckets[0].size();
        boolean canRefill = true;
        boolean canRecruit = true;
        for (int r = 0; r < rounds; r++) {
            if (city.buckets[3].size() > 0) {
                // The captive with the best single stat is chosen. With 60 percent chance a
                // persuader is picked; a captive with a best stat above 90 is always persuaded,
                // and lower bands try less often: 95, 90, 85, 80 and then 75 percent for 50 or
                // less. Otherwise the captive is dropped with a notice.
                byte captive = pickGeneral(city, (byte) 3, (byte) 2, true);
                int max = Math.max(generalStats[captive][0], generalStats[captive][1]);
                byte persuader;
                if (60 > GameCanvas.randomUpTo(100) && (persuader = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1) {
                    int roll = GameCanvas.randomUpTo(100);
                    if (90 < max && max <= 100 || 80 < max && max <= 90 && 95 > roll || 70 < max && max <= 80 && 90 > roll
                            || 60 < max && max <= 70 && 85 > roll || 50 < max && max <= 60 && 80 > roll
                            || max <= 50 && 75 > roll) {
                        if (persuader == -1) {
                            return;
                        }
                        if (persuadeCaptive(persuader, captive, city.id) == 1) {
                            moveGeneral(persuader, city.id, city.id, (byte) 0, (byte) 1);
                        }
                    } else {
                        this.message = names[captive] + messages[20];
                        showMessage();
                        moveGeneral(captive, city.id, city.id, (byte) 3, (byte) 4);
                    }
                }
            }
            byte searcher;
            // Bucket 2 holds free generals, so searching is tried only while some remain, with
            // about an even chance per round.
            if (city.buckets[2].size() > 0 && 50 > GameCanvas.randomUpTo(100) && (searcher = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1) {
                searchCity(searcher, city.id, city.id);
                moveGeneral(searcher, city.id, city.id, (byte) 0, (byte) 1);
            }
            byte recruiter;
            // Recruiting happens at most once per city turn and needs more than 20 gold. A limit
            // above 100 is replaced by a random value between 100 and the limit, and gold pays one
            // fifth. Recruiting 150 costs 30 gold.
            if (canRecruit && (recruiter = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1 && Squad.hasCapacity(city.buckets[0], city.buckets[1]) && 50 > GameCanvas.randomUpTo(100)
                    && city.gold * 5 > 100) {
                canRecruit = false;
                int recruits;
                if ((recruits = recruitLimit(recruiter, city)) > 100) {
                    recruits = GameCanvas.randomRange(100, recruits);
                }
                city.gold -= recruits / 5;
                city.soldiers += recruits;
                moveGeneral(recruiter, city.id, city.id, (byte) 0, (byte) 1);
            }
            byte trainer;
            // Refilling comes after recruiting, at most once. Each general below 100 troops is
            // filled when the city holds more soldiers than it needs. With 120 soldiers, entries
            // at 40 and 90 use 60 and then 10, leaving 50.
            if (!canRecruit && canRefill && (trainer = pickGeneral(city, (byte) 0, (byte) 0, false)) != -1 && Squad.hasCapacity(city.buckets[0], city.buckets[1]) && city.soldiers > 0
                    && 80 > GameCanvas.randomUpTo(100)) {
                canRefill = false;
                new Vector();
                for (int k = 0; k < city.buckets[0].size(); k++) {
                    byte[] entry = (byte[]) city.buckets[0].elementAt(k);
                    int need;
                    if ((need = 100 - entry[1]) > 0 && need < city.soldiers) {
                        entry[1] = 100;
                        city.soldiers -= need;
                    }
                }
                for (int k = 0; k < city.buckets[1].size(); k++) {
                    byte[] entry = (byte[]) city.buckets[1].elementAt(k);
                    int need;
                    if ((need = 100 - entry[1]) > 0 && need < city.soldiers) {
                        entry[1] = 100;
                        city.soldiers -= need;
                    }
                }
                moveGeneral(trainer, city.id, city.id, (byte) 0, (byte) 1);
            }
            byte developer;
            // Development needs more gold than the developer's stat 0 and development below the
            // cap of 1000.
            if ((developer = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1 && 80 > GameCanvas.randomUpTo(100) && city.gold > generalStats[developer][0] && city.development < 1000) {
                // Development spend is random between half the developer's stat and the smaller of
                // gold and twice the stat.
                investDevelopment(developer, city, (short) GameCanvas.randomRange(generalStats[developer][0] / 2, Math.min(city.gold, 2 * generalStats[developer][0])));
                moveGeneral(developer, city.id, city.id, (byte) 0, (byte) 1);
            }
        }
        // Every general still ready searches once more without being marked as acted.
        for (int k = 0; k < city.buckets[0].size(); k++) {
            searchCity(((byte[]) city.buckets[0].elementAt(k))[0], city.id, city.id);
        }
        // Generals that acted this turn become ready again for the next city turn and the coming
        // month.
        moveGeneral((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
    }
}
