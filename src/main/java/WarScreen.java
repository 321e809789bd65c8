/*
 * Runs the strategy map of a turn-based war game. It loads general stats, city files and any saved
 * game, draws the map, HUD and menus, and steers play through a key-driven state machine: state 0
 * loading, 1 faction choice, 2 map browsing, 3 command menus, 4 pause menu, 5 computer turn. World
 * state lives in static arrays shared with the battle screen: generalStats and generalNames per
 * general, cities (TileData) per city, factions (UnitSet) per faction, and battles, which holds
 * the attacker's record followed by the defender's. Each call of onShow advances one step: a
 * dialog timer, a pending battle, the month roll-over, or one computer city's turn. Commands walk
 * menuFlow one step at a time and end in confirmCommand, which changes city buckets through
 * transferTroops and moveTroops.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Generals are 3-byte entries: [0] id into generalNames and generalStats, [1] troops (shown ×10),
 * [2] set to 0 by loadCity and otherwise only saved and copied. A city keeps them in buckets: 0
 * idle, 1 busy this month, 2 free generals that searchCity can recruit, 3 prisoners. Entries move
 * by reference, so the same array can sit in a bucket, generalList and a battle Record at once.
 */
public final class WarScreen extends BaseScreen {
    /**
     * X position of the sliding list panel. Confirm keys set it to screenWidth, and onShow takes
     * 40 from it on each call while slidingIn is set. prepareSlide snaps it to 5 once it reaches 5
     * or less. With screenWidth 176 it runs 176, 136, 96, 56, 16, -24, and the list body is drawn
     * only after the snap.
     */
    int shakeOffset;
    boolean slidingIn;
    /**
     * Index into the active computer faction's city list for the next nextFactionAction call. It
     * is reset to 0 whenever currentFaction advances.
     */
    byte moveCounter = 0;
    /**
     * Modal message flag. onShow does nothing while it is set, and the confirm keys in keyPressed
     * clear it together with dialogLines.
     */
    boolean showingMessage = false;
    /**
     * Set when the player's faction has lost every city. Dismissing the defeat message then
     * returns to the title screen.
     */
    boolean cityLost = false;
    /**
     * Set when the player's faction holds all cityCount cities. Dismissing the victory message
     * then returns to the title screen.
     */
    boolean fightPending = false;
    /**
     * Loading percentage from 0 to 100, drawn as the loading bar while state is 0.
     */
    public int progress;
    public byte rowsPerPage = 5;
    /**
     * Starting date of a new game. restoreGame overwrites it with the saved year and month.
     */
    public short year = 210;
    public byte month = 1;
    public boolean showHud = true;
    /**
     * False while a started battle waits for Game.battleOutcome to leave -1. onShow then calls
     * endBattle and sets it back to true.
     */
    public boolean battleResolved = true;
    /**
     * Picture and single line shown in the top panel of drawMessageBox. Either one alone is enough
     * to make the panel appear.
     */
    Image infoImage;
    String infoText;
    public boolean canRetreat = true;
    /**
     * General ids whose names double as faction names, indexed by faction. resolveBattle never
     * captures a general with one of these ids.
     */
    public static final byte[] factionCodes = new byte[]{0, 67, 36};
    /**
     * Marker fill color for each faction index, used by drawCity and drawCityInfo.
     */
    public static final int[] factionColors = new int[]{200157, 14237008, 5184803};
    /**
     * Set when the last faction has moved and currentFaction wraps to 0. The next onShow advances
     * the month and runs recoverCities.
     */
    boolean turnEnded = false;
    /**
     * Counts forced repaints made by refreshFrame.
     */
    public byte animFrame = 2;
    /**
     * Shared cursor. It is the faction row in state 1, the pause item in state 4 and the top
     * command menu in state 3. Since it is static and reused, each entry point resets or reassigns
     * it.
     */
    public static byte selectedMenu = 0;
    public byte subIndex = 0;
    /**
     * Copied from the highlighted submenu's length by drawSubMenu during paint. handleCommandKey
     * wraps subIndex with it, so it reflects the last frame drawn.
     */
    private byte subItemCount = 0;
    Image mapImage = null;
    /**
     * Screen mode: 0 loading, 1 faction selection, 2 map browsing, 3 command menus, 4 pause menu,
     * 5 computer turn. keyPressed and paint both branch on it.
     */
    public byte state = 0;
    /**
     * Map position of the highlighted city, refreshed on every drawCityInfo call.
     */
    int cursorX;
    int cursorY;
    /**
     * City whose data the command menus act on. It also receives the gold and soldiers from
     * searchCity.
     */
    byte selectedCity;
    /**
     * General id chosen for the current command. It is set from the highlighted list row, and 127
     * marks "no general", a value no id can reach because gen.bin's count is a signed byte.
     */
    byte selectedGeneral;
    /**
     * Prisoner id chosen in the prisoner list (menuState 7). confirmCommand either persuades or
     * executes this general.
     */
    byte targetGeneral;
    /**
     * City picked with the direction keys in menuState 5. It is the destination for moves, attacks
     * and intelligence.
     */
    byte targetCity;
    /**
     * Index of the faction whose turn it is. It counts up to factionCount and then wraps to 0,
     * ending the month.
     */
    byte currentFaction = 0;
    /**
     * Entry picked from bucket 2 by searchCity, which confirmCommand reads to name the general who
     * was found.
     */
    byte[] pickedGeneral = null;
    /**
     * Four stat bytes per general. Columns 0 and 1 drive power, persuasion, search and development
     * formulas. Column 2 is the owning faction (3 means none). Column 3 indexes unitTypes.
     */
    public static byte[][] generalStats;
    public byte cityCount = 13;
    public static String[] generalNames;
    /**
     * City ids owned by each faction, used only to build the UnitSets in loadGame and as a count
     * on the faction screen. restoreGame replaces it with the saved ownership.
     */
    public static byte[][] factionCities;
    public byte factionCount = 3;
    /**
     * Within state 3: false shows the top menu bar, true runs the menuFlow steps of the chosen
     * command.
     */
    boolean inCommandMode = false;
    /**
     * One UnitSet per faction, holding its cities vector, playerControlled and defeatShown.
     * endBattle moves a captured city from one faction's vector to the other's.
     */
    public static UnitSet[] factions;
    /**
     * Holds exactly two records while a battle is pending: the attacker, added first by sendArmy,
     * then the defender. endBattle and exitToTitle empty it.
     */
    public static Vector battles;
    Vector pendingItems;
    /**
     * One flag per entry in bucket 0 of the city giving the order, in the same order. moveTroops,
     * sendArmy and the menuState 0 list read it to pick the generals that leave. It must be
     * rebuilt whenever that bucket changes size.
     */
    boolean[] selectedFlags;
    /**
     * Generals shown by the current step: flagged generals in the attack assignment list, target
     * city generals in menuState 9, busy then idle generals in menuState 3. For an attack it
     * becomes the attacker Record's general list.
     */
    Vector generalList;
    /**
     * Edited troop values for generalList in menuState 3, one per entry. confirmCommand writes
     * them back into the entries.
     */
    public byte[] troopLevels;
    /**
     * Gold figure for the current command: the slider value for moves and development, the cost
     * for recruiting, and the gain or loss reported by searchCity.
     */
    public short amount;
    /**
     * Gold slider bounds set on entering menuState 2: column 0 / 2 to min(2 × column 0, gold) for
     * development, 0 to gold otherwise.
     */
    public short maxAmount;
    public short minAmount;
    /**
     * Largest recruit size for menuState 4, from applyRecruitCost.
     */
    public short totalAmount;
    /**
     * Soldiers chosen in the recruit slider, the unassigned pool in menuState 3, or the soldiers
     * found by searchCity.
     */
    public short soldierCount;
    public static TileData[] cities;
    /**
     * Current command step, drawn by paint and dispatched by handleCommandKey. It is always taken
     * from menuFlow[selectedMenu][subIndex][depth], except where confirm or capture handlers set 6
     * directly.
     */
    byte menuState;
    /**
     * Position within the current menuFlow row. Confirm raises it and back lowers it.
     */
    byte depth = 0;
    short listCursor;
    /**
     * Slider notch from 0 to 5. Notch 5 always yields the exact maximum, so rounding in step ×
     * notch never leaves the top value out of reach.
     */
    byte sliderValue;
    /**
     * Highlighted action button: select, confirm or back in menuState 0, and the capture option in
     * menuState 8.
     */
    byte actionIndex;
    // menu states visited for each command: [top menu][sub menu][step]
    public byte[][][] menuFlow = {{{0, 1, 2, 5, 6}, {10, 6}, {10, 2, 6}}, {{0, 1, 2, 5, 6}, {10, 4, 6}, {10, 3, 6}},
            {{5, 10, 9}, {7, 8, 10, 6}}};
    /**
     * Text colors: index 1 is used for headers and the date, index 2 for body text and highlights.
     */
    int[] palette = new int[]{18673, 16763955, 16777215};
    /**
     * Text of the self-closing dialog. It is drawn while dialogOpen is set and cleared when the
     * timer runs out.
     */
    Vector messageLines;
    /**
     * Text of the modal message shown while showingMessage is set.
     */
    Vector dialogLines;
    /**
     * Sentinel for buildLabel meaning "no speaker" or "no subject".
     */
    public static byte NONE = 99;
    /**
     * These six values are indices into messages, used by confirmCommand when building result
     * text.
     */
    public static byte textCity = 0;
    public static byte textSeparator = 1;
    public static byte textArmy = 2;
    public static byte textLeft = 3;
    public static byte textRight = 4;
    public static byte textRemain = 5;
    /**
     * Read only by index throughout the class, so entries must never be reordered or removed.
     */
    static String[] messages = new String[]{
            "移动到", "城市开发 +", "搜索到武将", "，他答应加入我方！",
            "，但他拒绝加入我方！", "我命休矣...", "请选择武将！",
            "没有可执行的武将！", "请选择己方临近城市！", "请选择敌方临近城市！",
            "没有俘虏的武将！", "金钱不足！", "遭遇强盗，金钱 -",
            "有村民加入，士兵 +", "获得馈赠，金钱 +", "一无所获!", "城市士兵 +",
            "我军整备完成", "没有可攻击的城市！", "作战结束", "被斩首了！", "被攻占了！",
            "军进攻我军城市", "保存中，请等待...", "  保存成功！", "势力灭亡！退出了历史舞台",
            "统一了全国", "城市开发已达到上限！", "城市兵力已达到上限！",
            "\u4f5c\u6218\u53d6\u5f97\u80dc\u5229\u3002", "\u4f5c\u6218\u5931\u8d25\u3002",
            "\u4f5c\u6218\u4e0d\u5206\u80dc\u8d1f\u3002", "\u4fd8\u864f\u654c\u5c06",
            "\u88ab\u654c\u4eba\u4fd8\u864f\u3002", "\u5931\u5b88\u3002", "\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01",
            "\u540c\u610f\u52a0\u5165\u6211\u65b9\uff01", "\u6b66\u5c06\u4e0d\u80fd\u8d85\u8fc715\u4eba\uff01",
            "\u519b\u56e2\u957f\u4f5c\u6218\u5931\u5229\uff0c", "\u8f7d\u5165\u4e2d",
            "\u8bf7\u9009\u62e9\u59d4\u6d3e\u7684\u6b66\u5c06", "\u662f\u5426\u786e\u8ba4\u79fb\u52a8",
            "\u8bf7\u9009\u62e9\u519b\u56e2\u957f", "\u9009\u62e9\u91d1\u94b1", "\u9009\u62e9\u57ce\u5e02",
            "\u82b1\u8d39\u91d1\u94b1\uff1a", "\u6240\u5c5e\u52bf\u529b\uff1a", "\u6218\u7565\u4e2d...",
            "\u662f\u5426\u56de\u5408\u7ed3\u675f\uff1f", "\u662f\u5426\u5168\u519b\u64a4\u9000\uff1f",
            "\u5269\u4f59\u5175\u6570\uff1a", "\u7b49\u4eba", "\u5f00\u59cb\u884c\u52a8"
    };
    /**
     * Pause menu items in order: index 1 saves, 2 opens settings and 3 exits to the title, as
     * handleMainMenuKey expects.
     */
    String[] menuMain = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u56de\u4e3b\u83dc\u5355"};
    String[] dateUnits = {"\u5e74", "\u6708"};
    /**
     * Indexed by menuState, so it needs one entry per step number.
     */
    String[] stateNames = {"\u6b66\u5c06\u9009\u62e9", "\u79fb\u52a8\u58eb\u5175", "\u91d1\u94b1\u9009\u62e9",
            "\u5175\u529b\u8c03\u6574", "\u5f81\u62db\u58eb\u5175", "\u57ce\u5e02\u57ce\u5e02",
            "\u7ed3\u679c\u663e\u793a", "\u4fd8\u864f\u5904\u7406", "", "", "\u6b66\u5c06\u9009\u62e9", "", ""};
    /**
     * One row of three lines per faction, shown beside the faction list in state 1.
     */
    private String[][] tips = {{"\u6c49\u5ba4\u5b97\u4eb2", "\u4e94\u864e\u4e0a\u5c06", "\u8c01\u4e0e\u4e89\u950b"},
            {"\u4e71\u4e16\u67ad\u96c4", "\u5175\u591a\u5c06\u5e7f", "\u6240\u5411\u62ab\u9761"},
            {"\u5750\u9547\u6c5f\u4e1c", "\u957f\u6c5f\u5929\u9669", "\u79f0\u9738\u4e00\u65b9"}};
    /**
     * Option 0 persuades the chosen prisoner and option 1 executes them. handleCaptureKey and
     * confirmCommand depend on this order.
     */
    private String[] captureOptions = {"\u62db\u964d", "\u65a9\u9996"};
    private String[] generalColumns = {"\u6b66\u5c06", "\u6b66\u529b", "\u667a\u529b"};
    private String[] troopColumns = {"\u6b66\u5c06", "\u5175\u79cd", "\u5175\u529b"};
    private String[] manColumns = {"\u6b66\u5c06", "\u5175\u79cd", "\u4eba\u6570"};
    /**
     * Indexed by column 3 of generalStats.
     */
    private String[] unitTypes = {"\u6b65\u5175", "\u5f13\u5175", "\u6c34\u519b", "\u5996\u672f\u5e08", "\u519b\u5e08",
            "\u517d\u5175", "\u9524\u5175", "\u6295\u77f3\u8f66", "\u94c1\u9a91", "\u7981\u536b", "\u9b3c\u5175"};
    /**
     * Index 3 ends the turn and has no submenu. Indices 0 to 2 match the rows of subMenus and
     * menuFlow.
     */
    String[] topMenus = {"\u5185\u653f", "\u519b\u4e8b", "\u7b56\u7565", "\u4f11\u606f"};
    String[][] subMenus = {{"\u79fb\u52a8", "\u641c\u7d22", "\u5f00\u53d1"}, {"\u6218\u4e89", "\u5f81\u5175", "\u6574\u5907"},
            {"\u60c5\u62a5", "\u4fd8\u864f"}};
    String[] labels = {"\u540d\u79f0:", "\u91d1\u94b1:", "\u89c4\u6a21:", "\u6b66\u5c06:", "\u4ece\u5c5e:",
            "\u58eb\u5175\uff1a", "\u7ba1\u7406"};
    /**
     * Labels for confirm, back, select and page. drawGeneralMenu shows indices 2, 0 and 1 as its
     * three actions.
     */
    static String[] buttons = {"\u786e\u8ba4", "\u8fd4\u56de", "\u9009\u62e9", "\u7ffb\u9875"};
    UnitSet activeFaction;
    /**
     * Self-closing dialog flag. onShow clears it once timer exceeds 1000, and showDialog starts
     * it.
     */
    boolean dialogOpen = false;
    /**
     * Dialog clock. onShow adds 50 per call, so a dialog opened by showDialog closes on the 21st
     * call (1050 > 1000). keyPressed sets it to 1001 so any key closes the dialog on the next
     * call.
     */
    long timer;
    /**
     * Per-faction totals shown on the faction selection screen. They are filled only for a new
     * game.
     */
    byte[] generalCounts;
    int[] troopTotals;
    int[] goldTotals;
    /**
     * Set by openBattleScreen so endBattle builds a summary message only for battles the player
     * took part in.
     */
    boolean battleReported = false;
    /**
     * Frame counter for the blinking city marker in drawCityInfo.
     */
    byte blink = 0;

    /**
     * The stored value is drawn as the loading bar by paint while state is 0.
     */
    public final void setProgress(int value) {
        this.progress = value;
        game.checkExit();
    }

    /**
     * Order matters here. Generals load before cities because loadCity reads column 2 of
     * generalStats. restoreGame needs the city array built and replaces factionCities. The
     * UnitSets are built from factionCities only after that, so they reflect the saved ownership.
     */
    public final void loadGame() {
        setProgress(10);
        mapImage = GameCanvas.loadPng("map");
        // Starting ownership by city id. It must agree with the faction byte each city file holds,
        // since drawing and battles read cities[i].faction.
        factionCities = new byte[][]{{0, 1, 2}, {7, 8, 9, 10, 11, 12},
                {3, 4, 5, 6}};
        loadGenerals();
        GameCanvas.loadSounds();
        setProgress(30);
        this.year = 210;
        this.month = 1;
        this.cityLost = false;
        this.fightPending = false;
        factions = new UnitSet[3];
        battles = new Vector();
        pendingItems = new Vector();
        cities = new TileData[this.cityCount];
        setProgress(50);
        for (int i = 0; i < this.cityCount; i++) {
            TileData tileData = new TileData();
            loadCity(tileData, (byte) i);
            cities[i] = tileData;
        }
        byte factionId = 0;
        System.out.println("load load  ");
        // optionFlag set means "continue": restoreGame fills the cities and returns the saved
        // faction index, which then marks the player's faction.
        if (MainMenuScreen.optionFlag) {
            factionId = this.restoreGame();
        }
        System.out.println("load load ****************** " + factionId);
        setProgress(75);
        for (int i = 0; i < this.factionCount; i++) {
            UnitSet info = new UnitSet(factionCities[i]);
            factions[i] = info;
            // playerControlled marks the faction the player controls. The rest of the screen treats
            // any other faction as computer-run.
            if (i == factionId) {
                (factions[i]).playerControlled = true;
            }
            // A faction that starts with no cities gets defeatShown 1, so onShow never shows a defeat
            // notice for it.
            if ((factions[i]).cities.size() == 0) {
                (factions[i]).defeatShown = 1;
            }
        }
        this.generalCounts = new byte[3];
        this.troopTotals = new int[3];
        this.goldTotals = new int[3];
        // New games only: each faction starts with the gold of its cities, its idle generals and
        // an estimated troop total. The estimate uses 60 per general for faction 1 and 50 for the
        // rest, the same starting troops that loadCity gives. Six faction-1 generals give 360,
        // shown ×10 as 3600.
        if (!MainMenuScreen.optionFlag) {
            for (int j = 0; j < factions.length; j++) {
                for (int j2 = 0; j2 < (factions[j]).cities.size(); j2++) {
                    TileData tileData = (TileData) (factions[j]).cities.elementAt(j2);
                    goldTotals[j] += tileData.gold;
                    generalCounts[j] += (byte) tileData.buckets[0].size();
                    if (j == 1) {
                        troopTotals[j] += tileData.buckets[0].size() * 60;
                    } else {
                        troopTotals[j] += tileData.buckets[0].size() * 50;
                    }
                }
            }
        }
        // A new game starts from faction 0 here. handleSelectionKey later moves control to the
        // faction the player picks.
        this.activeFaction = factions[factionId];
        this.currentFaction = factionId;
        setProgress(100);
    }

    public final void setup(GameCanvas canvas) {
        game = canvas;
        graphics = game.graphics;
        graphics.setFont(MainMenuScreen.smallFont);
    }

    // 控制逻辑关键
    public final void onShow() {
        // The order of checks sets priority: a modal message blocks everything, then the dialog
        // timer and slide advance, then a pending battle, then the month roll-over, loading, and
        // finally the computer turn. Any exception is printed and swallowed, so a failing step is
        // retried on the next call.
        try {
            if (this.showingMessage) {
                return;
            }
            if (this.dialogOpen) {
                this.timer += 50L;
                if (this.timer > 1000L) {
                    this.dialogOpen = false;
                    this.messageLines = null;
                    this.infoImage = null;
                    this.infoText = null;
                }
            }
            if (this.slidingIn) {
                this.shakeOffset -= 40;
            }
            // Two records mean sendArmy has queued a battle.
            if (battles != null && battles.size() > 1) {
                Record record = (Record) battles.firstElement();
                Record record2 = (Record) battles.elementAt(1);
                System.out.println("attarmy  :::::" + record.result);
                // Second pass: the battle has been run, so its outcome is applied.
                if (!this.battleResolved && Game.battleOutcome != -1) {
                    endBattle();
                    this.battleResolved = true;
                    return;
                }
                // A battle between two computer factions is resolved at once. A battle with the
                // player switches to the battle screen.
                if (!factions[record.faction].playerControlled && !factions[record2.faction].playerControlled) {
                    try {
                        resolveBattle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    openBattleScreen();
                }
                // Whichever way the battle started, the next call now waits for
                // Game.battleOutcome.
                this.battleResolved = false;
                return;
            }
            if (this.turnEnded) {
                this.month++;
                if (this.month > 12) {
                    this.month = 1;
                    this.year++;
                }
                recoverCities();
                this.turnEnded = false;
            }
            // Loading runs once per game, inside a single onShow call. A continued game goes
            // straight to the map, and a new one first asks for a faction.
            if (this.state == 0) {
                loadGame();
                if (MainMenuScreen.optionFlag) {
                    this.state = 2;
                } else {
                    this.state = 1;
                }
            }
            // Faction selection, the pause menu and the player's own turn all wait for keys.
            if (this.state == 1 || this.state == 4) {
                return;
            }
            if (this.activeFaction.playerControlled) {
                return;
            }
            // From here one computer city is processed per call, and the screen shows the city in
            // state 5.
            this.state = 5;
            System.out.println("AI 操作  ");
            // Returns while cities remain in this faction's list or a dialog is still showing.
            // Only when both are done does the turn pass on.
            if (dialogOpen || nextFactionAction(activeFaction)) {
                return;
            }
            this.currentFaction++;
            this.moveCounter = 0;
            // Wrapping past the last faction ends the month, and the next onShow applies it.
            if (this.currentFaction == this.factionCount) {
                this.turnEnded = true;
                this.currentFaction = 0;
            }
            this.activeFaction = factions[this.currentFaction];
            // Another computer faction's turn starts on the next call.
            if (!this.activeFaction.playerControlled) {
                return;
            }
            // A player faction holding all cityCount cities ends the game with
            // showFightMessage. The next confirm key then returns to the title screen.
            if (this.activeFaction.cities.size() != this.cityCount) {
                // defeatShown 0 means the defeat notice has not yet been shown for this faction.
                // showFactionDefeated sets defeatShown to 1, so the notice appears only once.
                if (this.activeFaction.cities.size() == 0 && this.activeFaction.defeatShown == 0) {
                    this.cityLost = true;
                    showFactionDefeated(this.currentFaction);
                } else {
                    // The map cursor starts on the first city the player still owns.
                    this.selectedCity = ((TileData) this.activeFaction.cities.firstElement()).id;
                }
                this.state = 2;
                return;
            }
            this.fightPending = true;
            showFightMessage();
        } catch (Exception exception) {
            System.out.println("错误 错误  ");
            exception.printStackTrace();
        }
    }

    /**
     * Sets defeatShown so onShow and nextFactionAction show the notice for a faction only once.
     * The message starts with the faction's name, which is the name of general
     * factionCodes[faction].
     */
    public final void showFactionDefeated(byte faction) {
        this.showingMessage = true;
        System.out.println("####################################33");
        this.infoImage = GameCanvas.loadPng("info8");
        this.dialogLines = MainMenuScreen.wrapText(
                generalNames[factionCodes[faction]] + messages[25],
                screenWidth, MainMenuScreen.smallFont);
        GameCanvas.playSound((byte) 12);
        factions[faction].defeatShown = 1;
    }

    /**
     * Used when the active player faction owns every city. onShow sets fightPending first, so
     * dismissing this message exits to the title.
     */
    public final void showFightMessage() {
        this.showingMessage = true;
        this.infoImage = GameCanvas.loadPng("info7");
        this.dialogLines = MainMenuScreen.wrapText(
                generalNames[factionCodes[this.currentFaction]] + messages[26],
                screenWidth, MainMenuScreen.smallFont);
        GameCanvas.playSound((byte) 11);
    }

    public final void update() {
        if (game != null) {
            game.clearImages();
        }
    }

    /**
     * The timer is set past 1000 first, so any key closes an open dialog on the next onShow.
     */
    public final void keyPressed(int key) {
        this.timer = 1001L;
        // 消息弹框内，按任意键关闭
        switch (key) {
            case -6:
            case -5:
            case 53:
                if (this.showingMessage) {
                    this.showingMessage = false;
                    this.dialogLines = null;
                    this.infoImage = null;
                    // Dismissing a game-over message, whether defeat or victory, leaves the
                    // campaign.
                    if (this.cityLost || this.fightPending) {
                        exitToTitle();
                    }
                }
                break;
            default:
                break;
        }
        switch (this.state) {
            case 1:
                handleSelectionKey(key);
                break;
            case 2:
                handleGameKey(key);
                break;
            case 3:
                handleCommandKey(key);
                break;
            case 4:
                handleMainMenuKey(key);
                break;
            default:
                break;
        }
        System.gc();
    }

    public final void keyReleased(int key) {
    }

    /**
     * Drawing follows the same state numbers as keyPressed. Every state but 0 starts with the map,
     * and every state but 1 adds the city cursor and HUD. A modal message covers all menus.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.state == 0) {
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            MainMenuScreen.drawPanel(this.graphics, 0, 0, screenWidth,
                    screenHeight, (byte) 2, (byte) 2);
            this.graphics.setFont(MainMenuScreen.smallFont);
            this.graphics.setColor(16777215);
            this.graphics.drawString(messages[39], screenWidth / 2, screenHeight / 2 - 1, 33);
            // The bar is at least 12 pixels tall. Its fill width is progress × (screenWidth - 6) /
            // 100, so 50% on a 176-pixel screen fills 85 pixels.
            int barHeight = screenHeight / 18;
            if (barHeight < 12) {
                barHeight = 12;
            }
            int barY = screenHeight / 2 + 1;
            this.graphics.setColor(10053171);
            MainMenuScreen.fillRoundRect(this.graphics, 1, barY, screenWidth - 2, barHeight);
            this.graphics.setColor(16764057);
            MainMenuScreen.fillRoundRect(this.graphics, 2, barY + 2,
                    this.progress * (screenWidth - 6) / 100, barHeight - 4);
            return;
        }
        drawMap();
        if (this.state != 1) {
            drawCityInfo();
        }
        if (this.showingMessage) {
            drawMessageBox();
            return;
        }
        switch (this.state) {
            case 1:
                drawFactionSelect();
                drawDetailMenu();
                return;
            case 2:
                drawCityPanel(false, (byte) -1);
                return;
            // In state 3 the auto-dismiss dialog takes priority, then either the top menu bar or
            // the panel for the current menuState.
            case 3:
                if (this.dialogOpen) {
                    drawMessages();
                    return;
                }
                if (!this.inCommandMode) {
                    drawTopMenu();
                    return;
                }
                switch (this.menuState) {
                    case 0:
                    case 10:
                        drawGeneralMenu();
                        this.graphics.setColor(268435455);
                        this.graphics.setFont(MainMenuScreen.smallFont);
                        this.graphics.drawString(messages[40], 40, 160, 0);
                        return;
                    case 1:
                        drawAssignMenu();
                        this.graphics.setColor(268435455);
                        this.graphics.setFont(MainMenuScreen.smallFont);
                        if (selectedMenu == 0) {
                            this.graphics.drawString(messages[41], 50, 160, 0);
                            return;
                        }
                        this.graphics.drawString(messages[42], 50, 160, 0);
                        return;
                    case 2:
                        drawTroopPanel();
                        this.graphics.setColor(268435455);
                        this.graphics.setFont(MainMenuScreen.smallFont);
                        this.graphics.drawString(messages[43], 55, 160, 0);
                        return;
                    case 3:
                        drawRecruitList();
                        return;
                    case 4:
                        drawStatsPanel();
                        return;
                    case 5:
                        drawBottomBar();
                        this.graphics.setColor(268435455);
                        this.graphics.setFont(MainMenuScreen.smallFont);
                        this.graphics.drawString(messages[44], 55, 160, 0);
                        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
                        return;
                    case 6:
                        drawMessageBox();
                        return;
                    case 7:
                    case 8:
                        drawCaptureMenu();
                        return;
                    case 9:
                        drawGeneralPicker();
                        return;
                    default:
                        return;
                }
            // The pause menu stays visible under its dialog, such as the saving notices.
            case 4:
                drawMainMenu();
                if (this.dialogOpen) {
                    drawMessages();
                    return;
                }
                break;
            // The computer turn shows the city being processed with a caption, plus any open
            // message.
            case 5:
                if (this.dialogOpen || this.showingMessage) {
                    drawMessageBox();
                }
                this.graphics.setColor(0);
                this.graphics.setFont(MainMenuScreen.smallFont);
                this.graphics.drawString(cities[this.selectedCity].label + messages[47],
                        5, screenHeight * 3 / 4 - 20, 0);
                drawCityPanel(false, (byte) -1);
                return;
            default:
                break;
        }
    }

    // 触发战斗后，在召集武将页面
    public final void drawGeneralPicker() {
        this.graphics.setFont(MainMenuScreen.smallFont);
        int top = 5 + cellHeight + 6;
        int width = screenWidth - 10;
        byte rows = this.rowsPerPage;
        prepareSlide();
        drawCityPanel(false, this.targetCity);
        // The list waits until the slide-in animation has finished.
        if (this.shakeOffset > 5) {
            return;
        }
        this.graphics.setColor(this.palette[2]);
        if (this.generalList.size() <= this.rowsPerPage) {
            rows = (byte) this.generalList.size();
        } else {
            // This icon appears only when the list is longer than one page.
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, 28, 128, (byte) 5);
        }
        byte first = this.listCursor > rows - 1 ? (byte) (this.listCursor - rows + 1) : (byte) 0;
        MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 3, top + 2 + cellHeight,
                cellWidth * 3, screenHeight * 2 / 5, (byte) 3, (byte) 3);
        for (int row = 0; row < rows; row++) {
            byte[] entry = (byte[]) this.generalList.elementAt(row + first);
            if (this.listCursor == row + first) {
                drawButton(this.graphics, "", 5 + width / 10 - 3, top + (row + 1) * cellHeight + 4,
                        cellWidth * 3, cellHeight, false, this.palette[2]);
                this.graphics.setColor(this.palette[2]);
                this.graphics.drawString(this.generalColumns[1] + " ： " + generalStats[entry[0]][1],
                        5 + width / 2, top - 10 + cellHeight * 2, 0);
                this.graphics.drawString(this.generalColumns[2] + " ： " + generalStats[entry[0]][0],
                        5 + width / 2, top - 10 + cellHeight * 3, 0);
                this.graphics.drawString(this.troopColumns[1] + " ： " + this.unitTypes[generalStats[entry[0]][3]],
                        5 + width / 2, top - 10 + cellHeight * 4, 0);
                this.graphics.drawString(this.troopColumns[2] + " ： " + entry[1] * 10,
                        5 + width / 2, top - 10 + cellHeight * 5, 0);
            }
            this.graphics.setColor(this.palette[2]);
            this.graphics.drawString(generalNames[entry[0]], 5 + width / 10 + 2,
                    top + 5 + (row + 1) * cellHeight, 0);
        }
    }

    // 绘制主页菜单
    public final void drawMainMenu() {
        // Pause menu: one button per menuMain entry, with selectedMenu drawn unselected=false as
        // the highlight.
        int left = screenWidth / 4 - 2;
        int top = screenHeight / 4;
        int width = screenWidth / 2 + 3;
        int height = screenHeight * 2 / 5 + 5;
        drawPanel(left, top - 5, width, height + 8);
        for (int i = 0; i < this.menuMain.length; i++) {
            boolean unselected = selectedMenu != i;
            drawButton(this.graphics, this.menuMain[i],
                    left + (screenWidth / 2 - width * 3 / 4) / 2,
                    top + i * height / 4 + (screenHeight / 3 - height * 3 / 4) / 2,
                    width * 3 / 4, height / 5, unselected, this.palette[2]);
        }
        drawBottomBar();
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
    }

    /**
     * Draws the bottom bar, then either the modal dialogLines (while showingMessage) or
     * messageLines. The small top panel appears only when infoImage or infoText is set.
     */
    public final void drawMessageBox() {
        int boxX = (screenWidth - 113) / 2;
        int boxY = (screenHeight - 113) / 2;
        drawBottomBar();
        if (this.infoImage != null || this.infoText != null) {
            drawPanel(boxX, boxY, 112, 63);
            if (this.infoImage != null) {
                this.graphics.drawImage(this.infoImage, boxX + 2, boxY + 12, 0);
            }
            if (this.infoText != null) {
                this.graphics.setColor(this.palette[2]);
                this.graphics.drawString(this.infoText, boxX + 10, boxY + 31, 0);
            }
        }
        int barTop = screenHeight * 3 / 4 - 5;
        // Modal text wins, so messageLines is not drawn under a modal message.
        if (this.showingMessage) {
            for (int i = 0; i < this.dialogLines.size(); i++) {
                this.graphics.setColor(this.palette[2]);
                this.graphics.drawString((String) this.dialogLines.elementAt(i), 10,
                        barTop + (screenHeight - barTop) / 4 + i * (cellHeight - 2) - 5, 0);
            }
            return;
        }
        if (this.messageLines != null) {
            for (int i = 0; i < this.messageLines.size(); i++) {
                this.graphics.setColor(this.palette[2]);
                this.graphics.drawString((String) this.messageLines.elementAt(i), 10,
                        barTop + (screenHeight - barTop) / 4 + i * (cellHeight - 2) - 5, 0);
            }
        }
    }

    public final void drawMap() {
        this.graphics.drawImage(this.mapImage, 0, 0, 0);
        for (int i = 0; i < this.cityCount; i++) {
            drawCity(cities[i], cities[i].faction);
        }
    }

    /**
     * Every city marker uses its owner's color, so a city changes color as soon as endBattle
     * reassigns its faction.
     */
    public final void drawCity(TileData tileData, int faction) {
        Game.drawMarker(this.graphics, tileData.mapX, tileData.mapY, 10, 10,
                factionColors[faction], 11384493);
    }

    /**
     * repaint followed by serviceRepaints makes the MIDP canvas paint before this returns, so the
     * loading screen updates during long loads.
     */
    public final void refreshFrame() {
        ((Canvas) GameCanvas.current).repaint();
        ((Canvas) GameCanvas.current).serviceRepaints();
        this.animFrame++;
    }

    // 展示城市详情侧边悬浮框
    public final void drawCityPanel(boolean ownCity, byte cityOverride) {
        byte city;
        if (this.menuState == 5 && !ownCity) {
            city = this.targetCity;
        } else {
            city = this.selectedCity;
        }
        if (cityOverride != -1) {
            city = cityOverride;
        }
        int barTop = screenHeight * 3 / 4 - 5;
        drawBottomBar();
        this.graphics.setColor(this.palette[2]);
        this.graphics.setFont(MainMenuScreen.smallFont);
        // 城市名
        this.graphics.drawString(cities[city].label, 30, barTop + 4, 0);
        // 势力名
        this.graphics.drawString(messages[46] + generalNames[factionCodes[cities[city].faction]],
                centerX - 15, barTop + 4, 0);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 15, barTop + 21, (byte) 1);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 15, barTop + 37, (byte) 2);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX - 10, barTop + 21, (byte) 0);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX - 10 + 1, barTop + 37, (byte) 3);
        // Real figures appear only on the player's turn in map mode, when the highlighted city is
        // theirs, or in the menuState 9 intelligence view. Otherwise asterisks hide them. Generals
        // show as idle/(idle+busy).
        if (this.activeFaction.playerControlled && cities[this.selectedCity].faction == this.currentFaction && this.state == 2
                || this.menuState == 9) {
            this.graphics.drawString("" + cities[city].buckets[0].size() + "/"
                    + (cities[city].buckets[0].size() + cities[city].buckets[1].size()), 37, barTop + 21, 0);
            this.graphics.drawString("" + cities[city].development, 37, barTop + 37, 0);
            this.graphics.drawString("" + TileData.sumWeights(cities[city].buckets[0], cities[city].buckets[1], 0) * 10,
                    centerX + 12, barTop + 37, 0);
            this.graphics.drawString("" + cities[city].gold, centerX + 12, barTop + 21, 0);
            if (this.menuState != 9) {
                drawButton(this.graphics, this.labels[6], centerX + 50, barTop + 21,
                        screenWidth / 9, 32, true, this.palette[2]);
            }
        } else {
            this.graphics.drawString("*/*", 37, barTop + 21, 0);
            this.graphics.drawString("****", 37, barTop + 37, 0);
            this.graphics.drawString("****", centerX + 12, barTop + 37, 0);
            this.graphics.drawString("****", centerX + 12, barTop + 21, 0);
        }
    }

    // 绘制箭头
    public final void drawCityInfo() {
        byte city;
        if (this.menuState != 5) {
            city = this.selectedCity;
        } else {
            city = this.targetCity;
        }
        this.cursorX = cities[city].mapX;
        this.cursorY = cities[city].mapY;
        int color = 16777215;
        if (this.blink > 5) {
            color = 11384493;
            this.blink = 0;
        }
        this.blink++;
        Game.drawMarker(this.graphics, this.cursorX, this.cursorY, 10, 10,
                factionColors[cities[city].faction], color);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, this.cursorX + 7, this.cursorY + 7, (byte) 9);
        // In the intelligence view the HUD names the city being viewed.
        if (this.menuState == 9) {
            city = this.targetCity;
        }
        if (this.state != 1 && this.showHud) {
            drawFrame(this.graphics, 5, 5, 88, cellHeight + 2, false);
            this.graphics.setFont(MainMenuScreen.smallFont);
            this.graphics.setColor(this.palette[1]);
            this.graphics.drawString("" + this.year + this.dateUnits[0] + this.month + this.dateUnits[1]
                    + " " + cities[city].label, 9, 8, 0);
        }
    }

    /**
     * Lays out six slots: one per top menu plus two for the open submenu. The highlighted menu's
     * submenu takes the next two slots, which are skipped. With selectedMenu 1, menus sit in slots
     * 0, 1, 4 and 5 and the submenu fills 2 and 3.
     */
    public final void drawTopMenu() {
        drawBottomBar();
        int item = 0;
        for (int slot = 0; slot < this.topMenus.length + 2; slot++) {
            boolean unselected = selectedMenu != item;
            drawButton(this.graphics, this.topMenus[item], slot * screenWidth / 6 + 5,
                    screenHeight * 3 / 4 + 5, screenWidth / 10, screenHeight / 5 - 6,
                    unselected, this.palette[2]);
            if (!unselected) {
                drawSubMenu(slot);
                slot += 2;
            }
            item++;
        }
    }

    public final void drawSubMenu(int slot) {
        byte menu;
        // Menu 3 (end of turn) has no submenu.
        if ((menu = selectedMenu) > 2) {
            return;
        }
        this.subItemCount = (byte) this.subMenus[menu].length;
        for (int i = 0; i < this.subItemCount; i++) {
            boolean unselected = this.subIndex != i;
            drawButton(this.graphics, this.subMenus[menu][i], (slot + 1) * screenWidth / 6,
                    (i + 9) * screenHeight / 12, screenWidth * 3 / 10, screenHeight / 14 + 2,
                    unselected, this.palette[2]);
        }
    }

    /**
     * Reads /city<id>.bin: UTF label, x and y shorts, a neighbour count and neighbour bytes, development
     * and gold shorts, the faction byte, a general count and general ids, and for a new game a
     * soldiers short. A first id of -1 means the city starts without generals.
     */
    static final void loadCity(TileData city, byte id) {
        try {
            InputStream resourceAsStream = GameAppBase.instance.getClass()
                    .getResourceAsStream("/city" + id + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            city.id = id;
            city.label = stream.readUTF();
            city.mapX = stream.readShort();
            city.mapY = stream.readShort();
            // neighbourCity reads slots 0 to 3, so each city file needs at least four neighbour
            // bytes, with -1 for an empty direction.
            city.neighbours = new byte[stream.readByte()];
            stream.read(city.neighbours);
            city.development = stream.readShort();
            city.gold = stream.readShort();
            city.faction = stream.readByte();
            byte[] generals = new byte[stream.readByte()];
            stream.read(generals);
            // For a continued game the generals and soldiers come from restoreGame instead, so
            // loadCity leaves the buckets empty and skips the trailing soldiers field.
            if (!MainMenuScreen.optionFlag) {
                if (generals[0] != -1) {
                    city.generalCount = (byte) generals.length;
                    for (int i = 0; i < generals.length; i++) {
                        byte[] entry = new byte[3];
                        entry[0] = generals[i];
                        if (city.faction != 1) {
                            entry[1] = 50;
                        } else {
                            entry[1] = 60;
                        }
                        entry[2] = 0;
                        // Column 2 equal to 3 (no faction index, since there are three factions)
                        // puts the general in bucket 2 with no troops. Every other general starts
                        // idle with 50 troops, or 60 in faction-1 cities.
                        if (generalStats[entry[0]][2] == 3) {
                            entry[1] = 0;
                            city.buckets[2].addElement(entry);
                        } else {
                            city.buckets[0].addElement(entry);
                        }
                    }
                } else {
                    city.generalCount = 0;
                }
                city.soldiers = stream.readShort();
            }
            stream.close();
        } catch (IOException e) {
            System.out.println("loadgen!!!");
            e.printStackTrace();
        }
    }

    /**
     * gen.bin holds a count byte, then for each general a UTF name and four stat bytes. A
     * general's id is its position in the file, and with a signed count byte, ids stay below 127.
     */
    public final void loadGenerals() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/gen.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            byte count = stream.readByte();
            generalNames = new String[count];
            generalStats = new byte[count][4];
            for (int i = 0; i < count; i++) {
                generalNames[i] = stream.readUTF();
                stream.read(generalStats[i]);
            }
            // Forces a repaint so the loading bar is visible during the load.
            refreshFrame();
            stream.close();
            System.out.println("finish");
        } catch (IOException e) {
            System.out.println("loadgen!!!");
            e.printStackTrace();
        }
    }

    // Neighbouring city in the direction of the pressed key, or the same city if there is none
    public final byte neighbourCity(byte city, int key) {
        switch (key) {
            case -4:
                if (cities[city].neighbours[3] != -1) {
                    return cities[city].neighbours[3];
                }
                break;
            case -3:
                if (cities[city].neighbours[2] != -1) {
                    return cities[city].neighbours[2];
                }
                break;
            case -2:
                if (cities[city].neighbours[1] != -1) {
                    return cities[city].neighbours[1];
                }
                break;
            case -1:
                if (cities[city].neighbours[0] != -1) {
                    return cities[city].neighbours[0];
                }
                break;
            default:
                break;
        }
        return city;
    }

    public final void drawPanel(int x, int y, int width, int height) {
        MainMenuScreen.drawPanel(this.graphics, x, y, width, height, (byte) 2, (byte) 2);
        // The clip is reset to the whole screen so later drawing is not limited by whatever clip
        // the panel helper leaves.
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Buttons wider than tall get one line of text. Taller ones, such as the top menu buttons,
     * stack one character per cellHeight row.
     */
    public static final void drawButton(Graphics graphics, String text, int x, int y, int width, int height,
                                        boolean unselected, int color) {
        graphics.setFont(MainMenuScreen.smallFont);
        drawFrame(graphics, x, y, width, height, unselected);
        graphics.setColor(color);
        if (width > height) {
            graphics.drawString(text, x + 10, y + 2, 0);
            return;
        }
        // narrow buttons show the text vertically
        for (int i = 0; i < text.length(); i++) {
            graphics.drawString(text.substring(i, i + 1), x + 3, y + 3 + i * cellHeight, 0);
        }
    }

    /**
     * A selected button swaps the two colors, so its fill and border are the reverse of an
     * unselected one.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean unselected) {
        int fill = unselected ? 9729855 : 6704154;
        int border = !unselected ? 9729855 : 6704154;
        graphics.setColor(fill);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(border);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Faction buttons carry the faction's name, taken as the name of general factionCodes[i]. The
     * right panel shows the tips row of the highlighted faction.
     */
    public final void drawFactionSelect() {
        int top = screenHeight / 4;
        int width = screenWidth / 2;
        int height = screenHeight / 3;
        drawPanel(0, top, width, height);
        for (int i = 0; i < this.factionCount; i++) {
            drawButton(this.graphics, generalNames[factionCodes[i]], (screenWidth / 2 - width * 3 / 4) / 2,
                    top + i * (cellHeight + 2) + (screenHeight / 3 - height * 3 / 4) / 2,
                    width * 3 / 4, cellHeight, selectedMenu != i, this.palette[2]);
        }
        drawPanel(width, top, width, height);
        this.graphics.setColor(16777215);
        this.graphics.setFont(MainMenuScreen.smallFont);
        for (int i = 0; i < this.tips[selectedMenu].length; i++) {
            this.graphics.drawString(this.tips[selectedMenu][i], width + 6, top + 12 + i * cellHeight, 0);
        }
    }

    // 绘制势力信息
    public final void drawDetailMenu() {
        // Shows the totals gathered in loadGame for the highlighted faction, the number of cities
        // it starts with, and troops ×10.
        int barTop = screenHeight * 3 / 4 - 5;
        drawBottomBar();
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 15, barTop + 11, (byte) 1);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, 15, barTop + 37, (byte) 2);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, barTop + 11, (byte) 0);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, barTop + 37, (byte) 3);
        this.graphics.setColor(this.palette[2]);
        this.graphics.setFont(MainMenuScreen.smallFont);
        this.graphics.drawString("" + this.generalCounts[selectedMenu], 37, barTop + 11, 0);
        this.graphics.drawString("" + factionCities[selectedMenu].length, 37, barTop + 37, 0);
        this.graphics.drawString("" + this.goldTotals[selectedMenu], centerX + 22, barTop + 11, 0);
        this.graphics.drawString("" + this.troopTotals[selectedMenu] * 10, centerX + 22, barTop + 37, 0);
    }

    /**
     * Draws the sliding panel at shakeOffset. Once the panel is within 5 pixels of its place it
     * stops sliding, which lets the callers draw their contents.
     */
    public final void prepareSlide() {
        int top = 5 + cellHeight + 6;
        int width = screenWidth - 10;
        int height = screenHeight * 3 / 5 - 5;
        if (this.shakeOffset <= 5) {
            this.slidingIn = false;
            this.shakeOffset = 5;
        }
        drawPanel(this.shakeOffset, top, width, height);
    }

    /**
     * The bottom bar starts at 3/4 of the height minus 5: 151 on a 208-pixel screen.
     */
    public final void drawBottomBar() {
        int barTop = screenHeight * 3 / 4 - 5;
        drawPanel(0, barTop, screenWidth, screenHeight - barTop);
    }

    /**
     * Lists the idle generals of selectedCity with both stat columns, a check icon on flagged
     * rows, and paging like drawGeneralPicker. Entries with id -1 are skipped. In menuState 0 it
     * adds three action buttons highlighted by actionIndex. In menuState 10 it shows the standard
     * confirm and back pair.
     */
    public final void drawGeneralMenu() {
        this.graphics.setFont(MainMenuScreen.smallFont);
        int top = 5 + cellHeight + 6;
        int width = screenWidth - 10;
        byte rows = this.rowsPerPage;
        prepareSlide();
        drawBottomBar();
        if (this.shakeOffset > 5) {
            return;
        }
        this.graphics.setColor(this.palette[1]);
        for (int i = 0; i < this.generalColumns.length; i++) {
            this.graphics.drawString(this.generalColumns[i], 5 + width / 10 + 15 + width / 4 * i, top + 5, 0);
        }
        this.graphics.setColor(this.palette[2]);
        if (cities[this.selectedCity].buckets[0].size() <= this.rowsPerPage) {
            rows = (byte) cities[this.selectedCity].buckets[0].size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, 128, (byte) 5);
        }
        byte first = this.listCursor > rows - 1 ? (byte) (this.listCursor - rows + 1) : (byte) 0;
        for (int row = 0; row < rows; row++) {
            byte[] entry = (byte[]) cities[this.selectedCity].buckets[0].elementAt(row + first);
            if (entry[0] != -1) {
                if (this.listCursor == row + first) {
                    MainMenuScreen.drawPanel(this.graphics, 5 + width / 10, top + 3 + (row + 1) * cellHeight,
                            screenWidth - (5 + width / 10) * 2, cellHeight, (byte) 3, (byte) 3);
                }
                this.graphics.setColor(this.palette[2]);
                this.graphics.drawString(generalNames[entry[0]], 5 + width / 10 + 15,
                        top + 5 + (row + 1) * cellHeight, 0);
                this.graphics.drawString("" + generalStats[entry[0]][1], 5 + width / 10 + 19 + width / 4,
                        top + 5 + (row + 1) * cellHeight, 0);
                this.graphics.drawString("" + generalStats[entry[0]][0], 5 + width / 10 + 15 + width / 4 * 2,
                        top + 5 + (row + 1) * cellHeight, 0);
                if (this.selectedFlags[row + first]) {
                    MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5 + width / 10 - 10,
                            top + 5 + (row + 1) * cellHeight + 3, (byte) 4);
                }
            }
        }
        int buttonY = screenHeight - cellHeight - 10;
        this.graphics.setColor(16777215);
        if (this.menuState == 0) {
            String[] actions = {buttons[2], buttons[0], buttons[1]};
            for (int i = 0; i < 3; i++) {
                boolean unselected = true;
                if (i == this.actionIndex) {
                    unselected = false;
                }
                drawButton(this.graphics, actions[i], 10 + i * screenWidth / 4, buttonY + 1,
                        screenWidth * 3 / 10, screenHeight / 13, unselected, 16777215);
            }
            return;
        }
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
    }

    // Moves a wrapping cursor on left/right, up/down or number keys 1/3
    public static final int cycleIndex(int key, int value, int count, boolean horizontal,
                                       boolean vertical, boolean numberKeys, int step) {
        if (vertical) {
            switch (key) {
                case -2:
                    if ((value += step) >= count) {
                        value = 0;
                    }
                    break;
                case -1:
                    if ((value -= step) < 0) {
                        value = count - 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (horizontal) {
            switch (key) {
                case -4:
                    if ((value += step) >= count) {
                        value = 0;
                    }
                    break;
                case -3:
                    if ((value -= step) < 0) {
                        value = count - 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (numberKeys) {
            switch (key) {
                case 1:
                    if ((value -= step) < 0) {
                        value = count - 1;
                    }
                    break;
                case 3:
                    if ((value += step) >= count) {
                        value = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    // 全局重置系列变量(重置流程)
    public final void resetSelection() {
        selectedMenu = 0;
        this.subIndex = 0;
        this.depth = 0;
        this.menuState = 0;
        this.listCursor = 0;
        this.actionIndex = 0;
        this.amount = 0;
        this.soldierCount = 0;
        this.messageLines = null;
        this.totalAmount = 0;
        this.sliderValue = 0;
    }

    /**
     * Writes the whole game as a single record. The store is deleted first so the save is always
     * record 1, which restoreGame reads back. Field order must match restoreGame exactly: a
     * general count and column 2 of each general; a faction count with each faction's city kinds;
     * a city count with per-city fields; then year, month, current faction and selected city.
     * Returns false, with the store closed, when the record could not be written.
     */
    public final boolean saveGame() {
        try {
            // Fails harmlessly when no save exists yet.
            RecordStore.deleteRecordStore("sanguo");
        } catch (Exception ignored) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sanguo", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            System.out.println("1out  ： " + store.getNumRecords());
            // write() stores only the low byte of each int, so every general's faction column
            // takes one byte.
            dataOutputStream.writeByte(generalStats.length);
            for (int i = 0; i < generalStats.length; i++) {
                dataOutputStream.write(generalStats[i][2]);
            }
            dataOutputStream.write(factions.length);
            for (int i = 0; i < cities.length; i++) {
                System.out.println("城市 " + cities[i].id);
            }
            // Current ownership is stored as city id lists, which restoreGame loads back as
            // factionCities.
            for (int i = 0; i < factions.length; i++) {
                dataOutputStream.writeByte(factions[i].cities.size());
                System.out.println("城市 " + factions[i].cities.size());
                for (int j = 0; j < factions[i].cities.size(); j++) {
                    TileData tileData = (TileData) factions[i].cities.elementAt(j);
                    System.out.print(tileData.id + ",");
                    dataOutputStream.write(tileData.id);
                }
            }
            // Per-city layout: development short, gold short, soldiers int, faction byte, generalCount byte, then
            // four buckets. Each bucket is a count byte followed by 3-byte entries, in the order
            // 0, 1, 3, 2. restoreGame must read them in that same order.
            dataOutputStream.writeByte(cities.length);
            for (int i = 0; i < cities.length; i++) {
                dataOutputStream.writeShort(cities[i].development);
                dataOutputStream.writeShort(cities[i].gold);
                dataOutputStream.writeInt(cities[i].soldiers);
                dataOutputStream.write(cities[i].faction);
                dataOutputStream.write(cities[i].generalCount);
                dataOutputStream.writeByte(cities[i].buckets[0].size());
                for (int j = 0; j < cities[i].buckets[0].size(); j++) {
                    dataOutputStream.write((byte[]) cities[i].buckets[0].elementAt(j));
                }
                dataOutputStream.writeByte(cities[i].buckets[1].size());
                for (int j = 0; j < cities[i].buckets[1].size(); j++) {
                    dataOutputStream.write((byte[]) cities[i].buckets[1].elementAt(j));
                }
                dataOutputStream.writeByte(cities[i].buckets[3].size());
                for (int j = 0; j < cities[i].buckets[3].size(); j++) {
                    dataOutputStream.write((byte[]) cities[i].buckets[3].elementAt(j));
                }
                dataOutputStream.writeByte(cities[i].buckets[2].size());
                for (int j = 0; j < cities[i].buckets[2].size(); j++) {
                    dataOutputStream.write((byte[]) cities[i].buckets[2].elementAt(j));
                }
            }
            // The trailer is read back in the same order: year short, month byte, faction byte,
            // city byte.
            dataOutputStream.writeShort(this.year);
            dataOutputStream.writeByte(this.month);
            System.out.println("m_b_ResponseGroup " + this.currentFaction);
            dataOutputStream.write(this.currentFaction);
            dataOutputStream.write(this.selectedCity);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            store.addRecord(byteArray, 0, byteArray.length);
            System.out.println("2********** ： " + store.getSize());
            store.closeRecordStore();
            return true;
        } catch (Exception ignored) {
            // Closing on failure keeps the store from staying open. The record may be missing, so
            // the next restore can fail.
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Expects loadGame to have already built every city through loadCity with optionFlag set. In
     * that mode loadCity leaves the buckets empty and skips soldiers, so the entries appended here
     * are the only ones. Returns the saved faction index. On any exception it prints the trace and
     * returns 0 with whatever was restored so far.
     */
    public final byte restoreGame() {
        byte savedFaction = 0;
        try {
            // Reads record 1, the only record saveGame writes.
            RecordStore store = RecordStore.openRecordStore("sanguo", false);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            byte generalCount = dataInputStream.readByte();
            for (int i = 0; i < generalCount; i++) {
                generalStats[i][2] = dataInputStream.readByte();
            }
            byte groupCount = dataInputStream.readByte();
            // Replaces the starting ownership lists, so the UnitSets that loadGame builds next
            // follow the saved game.
            factionCities = new byte[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                byte size = dataInputStream.readByte();
                byte[] list = new byte[size];
                for (int j = 0; j < size; j++) {
                    list[j] = dataInputStream.readByte();
                }
                factionCities[i] = list;
            }
            byte savedCities = dataInputStream.readByte();
            System.out.println(savedCities);
            // Cities are matched by array position, which is also their id, since saveGame wrote
            // them in index order.
            for (int index = 0; index < savedCities; index++) {
                cities[index].development = dataInputStream.readShort();
                cities[index].gold = dataInputStream.readShort();
                cities[index].soldiers = dataInputStream.readInt();
                cities[index].faction = dataInputStream.readByte();
                cities[index].generalCount = dataInputStream.readByte();
                byte idleCount = dataInputStream.readByte();
                for (int j = 0; j < idleCount; j++) {
                    byte[] entry = new byte[3];
                    dataInputStream.read(entry);
                    cities[index].buckets[0].addElement(entry);
                }
                byte busyCount = dataInputStream.readByte();
                for (int j = 0; j < busyCount; j++) {
                    byte[] entry = new byte[3];
                    dataInputStream.read(entry);
                    cities[index].buckets[1].addElement(entry);
                }
                byte prisonerCount = dataInputStream.readByte();
                for (int j = 0; j < prisonerCount; j++) {
                    byte[] entry = new byte[3];
                    dataInputStream.read(entry);
                    cities[index].buckets[3].addElement(entry);
                }
                byte freeCount = dataInputStream.readByte();
                for (int j = 0; j < freeCount; j++) {
                    byte[] entry = new byte[3];
                    dataInputStream.read(entry);
                    cities[index].buckets[2].addElement(entry);
                }
            }
            this.year = dataInputStream.readShort();
            this.month = dataInputStream.readByte();
            // 当前势力ID
            savedFaction = dataInputStream.readByte();
            // Becomes the map cursor when the saved game resumes.
            this.selectedCity = dataInputStream.readByte();
            dataInputStream.close();
            byteArrayInputStream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedFaction;
    }

    /**
     * Up and down move through menuMain, key -7 returns to the map, and confirm acts on the
     * highlighted item.
     */
    public final void handleMainMenuKey(int key) {
        selectedMenu = (byte) cycleIndex(key, selectedMenu, this.menuMain.length, false, true, false, 1);
        switch (key) {
            case -7:
                this.state = 2;
                break;
            case -6:
            case -5:
                switch (selectedMenu) {
                    case 0:
                        this.state = 2;
                        break;
                    case 1:
                        // The saving notice is set and checkExit is called before the save starts.
                        // If saveGame returns false, the saving notice stays in messageLines.
                        this.messageLines = MainMenuScreen.wrapText(messages[23], screenWidth, MainMenuScreen.smallFont);
                        this.dialogOpen = true;
                        game.checkExit();
                        if (saveGame()) {
                            this.messageLines = MainMenuScreen.wrapText(messages[24], screenWidth, MainMenuScreen.smallFont);
                            showDialog();
                        }
                        break;
                    case 2:
                        // The settings screen is loaded with the current battle animation and
                        // sound values before it opens.
                        GameCanvas.current.menuScreen.settings[0] = Game.BATTLE_ANIM;
                        GameCanvas.current.menuScreen.settings[1] = GameCanvas.soundOn;
                        GameCanvas.current.menuScreen.openSettings();
                        break;
                    case 3:
                        exitToTitle();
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
     * Setting state to 0 makes the next visit run loadGame again. The battle queue is emptied so
     * no half-finished battle carries over.
     */
    public final void exitToTitle() {
        GameAppBase.checkRecordStore();
        game.screen = game.menuScreen;
        GameCanvas.playSound(GameCanvas.musicTrack);
        battles.removeAllElements();
        this.state = 0;
        resetSelection();
    }

    /**
     * Handles the menuState 9 intelligence list. The back key returns true, so the generic back
     * handling never runs here, and confirm closes the command through confirmCommand and
     * resetSelection.
     */
    public final boolean handleListKey(int key) {
        this.listCursor = (short) (byte) cycleIndex(key, this.listCursor, this.generalList.size(), false, true, false, 1);
        System.out.println("   :   " + this.listCursor);
        switch (key) {
            case -7:
                if (this.menuState == 9) {
                    return true;
                }
                break;
            case -6:
            case -5:
                confirmCommand();
                resetSelection();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * In command mode the step handler runs first, and a true result stops further processing.
     * Back and confirm are then handled for every step alike. Outside command mode the keys move
     * the top menu and submenu cursors.
     */
    public final void handleCommandKey(int key) {
        if (this.inCommandMode) {
            switch (this.menuState) {
                case 0:
                    if (checkMoveRulesKey(key, true)) {
                        return;
                    }
                    break;
                case 1:
                    handleAssignKey(key);
                    break;
                case 2:
                    handleRatioKey(key);
                    break;
                case 3:
                    handleTroopKey(key);
                    break;
                case 4:
                    handleAllocateKeyInternal(key);
                    break;
                case 5:
                    handleTargetKey(key);
                    break;
                case 6:
                    handleConfirmKey(key);
                    return;
                case 7:
                case 8:
                    if (handleCaptureKey(key)) {
                        return;
                    }
                    break;
                case 9:
                    if (handleListKey(key)) {
                        return;
                    }
                    break;
                case 10:
                    checkMoveRulesKey(key, false);
                    break;
                default:
                    break;
            }
            switch (key) {
                case -7:
                    // Back steps one place back in menuFlow, and at depth 0 it leaves command
                    // mode. Leaving the reorganize list clears generalList so it is rebuilt on the
                    // next entry.
                    if (this.depth != 0 && (this.depth != 5 || selectedMenu != 2 || this.subIndex != 0)) {
                        if (this.menuState == 3) {
                            this.generalList.removeAllElements();
                        }
                        this.listCursor = 0;
                        this.depth--;
                        this.menuState = this.menuFlow[selectedMenu][this.subIndex][this.depth];
                        break;
                    }
                    this.menuState = 0;
                    this.pendingItems.removeAllElements();
                    this.inCommandMode = false;
                    return;
                case -6:
                case -5:
                    // Every step but the prisoner list starts the slide-in animation.
                    if (this.menuState != 7) {
                        System.out.println("#################xxxx" + this.menuState);
                        this.slidingIn = true;
                        this.shakeOffset = screenWidth;
                    }
                    // checkBattleReady shows a message and stops the step when the input is not
                    // valid.
                    if (checkBattleReady(this.menuState)) {
                        return;
                    }
                    // Leaving the idle-general picker copies the flagged generals, in bucket
                    // order, into generalList.
                    if (this.menuState == 0) {
                        this.generalList = new Vector();
                        for (int i = 0; i < cities[this.selectedCity].buckets[0].size(); i++) {
                            if (this.selectedFlags[i]) {
                                this.generalList.addElement(cities[this.selectedCity].buckets[0].elementAt(i));
                            }
                        }
                        this.listCursor = 0;
                        this.actionIndex = 0;
                    }
                    // Intelligence on one's own city needs no spy, so the general step is skipped.
                    // selectedGeneral becomes 127, which matches no general in transferTroops.
                    if (selectedMenu == 2 && this.subIndex == 0 && this.depth == 0
                            && cities[this.targetCity].faction == this.currentFaction) {
                        this.depth++;
                        this.selectedGeneral = 127;
                    }
                    this.depth++;
                    this.menuState = this.menuFlow[selectedMenu][this.subIndex][this.depth];
                    // Entering each step sets up its data: a city step starts on the current city,
                    // and the intelligence list joins the target's idle and busy generals.
                    if (this.menuState == 5) {
                        this.targetCity = this.selectedCity;
                    } else if (this.menuState == 9) {
                        this.generalList = new Vector();
                        for (int i = 0; i < cities[this.targetCity].buckets[0].size(); i++) {
                            this.generalList.addElement(cities[this.targetCity].buckets[0].elementAt(i));
                        }
                        for (int i = 0; i < cities[this.targetCity].buckets[1].size(); i++) {
                            this.generalList.addElement(cities[this.targetCity].buckets[1].elementAt(i));
                        }
                    } else {
                        // The capture option step keeps listCursor so the prisoner stays
                        // highlighted.
                        if (this.menuState == 8) {
                            return;
                        }
                        // The reorganize list puts busy generals first, then idle ones.
                        // troopLevels copies their troops, and soldierCount starts from the city's
                        // soldiers.
                        if (this.menuState == 3) {
                            this.generalList = new Vector();
                            for (int i = 0; i < cities[this.selectedCity].buckets[1].size(); i++) {
                                this.generalList.addElement(cities[this.selectedCity].buckets[1].elementAt(i));
                            }
                            for (int i = 0; i < cities[this.selectedCity].buckets[0].size(); i++) {
                                this.generalList.addElement(cities[this.selectedCity].buckets[0].elementAt(i));
                            }
                            this.troopLevels = new byte[this.generalList.size()];
                            short soldiers = (short) cities[this.selectedCity].soldiers;
                            for (int i = 0; i < this.troopLevels.length; i++) {
                                byte[] entry = (byte[]) this.generalList.elementAt(i);
                                this.troopLevels[i] = entry[1];
                            }
                            this.soldierCount = soldiers;
                        } else if (this.menuState == 2) {
                            this.sliderValue = 0;
                            this.amount = 0;
                            // Development has a range set by the general's column 0: with column 0
                            // at 60 and 500 gold, from 30 to 120, starting at 30.
                            if (selectedMenu == 0 && this.subIndex == 2) {
                                this.minAmount = (short) (generalStats[this.selectedGeneral][0] / 2);
                                this.maxAmount = (short) Math.min(2 * generalStats[this.selectedGeneral][0],
                                        cities[this.selectedCity].gold);
                                this.amount = this.minAmount;
                            } else {
                                this.minAmount = 0;
                                this.maxAmount = cities[this.selectedCity].gold;
                            }
                        } else if (this.menuState == 4) {
                            // The recruit slider starts empty, capped by applyRecruitCost.
                            this.sliderValue = 0;
                            this.soldierCount = 0;
                            this.totalAmount = applyRecruitCost(this.selectedGeneral, cities[this.selectedCity]);
                        } else if (this.menuState == 6) {
                            confirmCommand();
                            return;
                        }
                    }
                    this.listCursor = 0;
                    new StringBuffer().append(this.subMenus[selectedMenu][this.subIndex])
                            .append(this.stateNames[this.menuState]).toString();
                    break;
                default:
                    break;
            }
            return;
        }
        // Left and right pick the top menu, and up and down pick the submenu row. Menu 2 has only
        // two rows, so a higher subIndex is reset first.
        selectedMenu = (byte) cycleIndex(key, selectedMenu, this.topMenus.length, true, false, false, 1);
        if (selectedMenu == 2 && this.subIndex > 1) {
            this.subIndex = 0;
        }
        this.subIndex = (byte) cycleIndex(key, this.subIndex, this.subItemCount, false, true, false, 1);
        switch (key) {
            case -7:
                this.state = 2;
                this.inCommandMode = false;
                resetSelection();
                return;
            case -6:
            case -5:
                this.slidingIn = true;
                this.shakeOffset = screenWidth;
                // Ending the turn advances to the next faction just as onShow does for computer
                // factions, wrapping to 0 and ending the month after the last one.
                if (selectedMenu == 3) {
                    this.state = 2;
                    this.currentFaction++;
                    if (this.currentFaction == this.factionCount) {
                        this.turnEnded = true;
                        this.currentFaction = 0;
                    }
                    this.activeFaction = null;
                    this.activeFaction = factions[this.currentFaction];
                    return;
                }
                // Sized to the current idle list so moveTroops and sendArmy can index it by bucket
                // position.
                this.selectedFlags = new boolean[cities[this.selectedCity].buckets[0].size()];
                this.menuState = this.menuFlow[selectedMenu][this.subIndex][0];
                // checkMoveRules may reject the command before command mode starts, such as when
                // the city has no idle general.
                if (checkMoveRules(selectedMenu, this.subIndex)) {
                    return;
                }
                if (this.menuState == 5 && selectedMenu == 2) {
                    this.targetCity = this.selectedCity;
                }
                this.inCommandMode = true;
                break;
            default:
                break;
        }
    }

    /**
     * Confirm on the result screen closes the command and returns to the top menu. Other keys are
     * ignored.
     */
    public final boolean handleConfirmKey(int key) {
        switch (key) {
            case -6:
            case -5:
                resetSelection();
                this.inCommandMode = false;
                this.depth = 0;
                this.inCommandMode = false;
                this.infoImage = null;
                return false;
            default:
                return true;
        }
    }

    /**
     * The command key works only on the player's turn with one of the player's cities highlighted.
     * Direction keys move the cursor between neighbouring cities.
     */
    public final void handleGameKey(int key) {
        switch (key) {
            case -7:
                if (this.activeFaction.playerControlled && cities[this.selectedCity].faction == this.currentFaction) {
                    this.state = 3;
                    return;
                }
                break;
            case -6:
                selectedMenu = 0;
                this.state = 4;
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                this.selectedCity = neighbourCity(this.selectedCity, key);
                return;
            default:
                break;
        }
    }

    /**
     * Exactly one faction ends up player-controlled: all flags are cleared before the chosen one
     * is set.
     */
    public final void handleSelectionKey(int key) {
        selectedMenu = (byte) cycleIndex(key, selectedMenu, this.factionCount, false, true, false, 1);
        switch (key) {
            case -7:
                exitToTitle();
                break;
            case -6:
            case -5:
                this.state = 2;
                System.out.println("m_b_MenuFlag****" + selectedMenu);
                for (int i = 0; i < factions.length; i++) {
                    factions[i].playerControlled = false;
                }
                factions[selectedMenu].playerControlled = true;
                this.currentFaction = selectedMenu;
                this.state = 2;
                this.activeFaction = factions[this.currentFaction];
                this.selectedCity = ((TileData) this.activeFaction.cities.firstElement()).id;
                selectedMenu = 0;
                System.out.println("m_b_ResponseGroup " + this.currentFaction);
                return;
            default:
                break;
        }
    }

    /**
     * Moves the cursor in the attack assignment list. selectedGeneral takes the row index, and
     * confirmCommand stores it as the attack leader.
     */
    public final void handleAssignKey(int key) {
        this.listCursor = (short) (byte) cycleIndex(key, this.listCursor, (byte) this.generalList.size(),
                false, true, false, 1);
        this.selectedGeneral = (byte) this.listCursor;
    }

    /**
     * For menuState 10 it just selects the highlighted idle general. For menuState 0, left and
     * right choose among select, confirm and back: select toggles the row's flag, confirm returns
     * false so handleCommandKey's confirm branch advances, and back cancels the command.
     */
    public final boolean checkMoveRulesKey(int key, boolean multiSelect) {
        this.listCursor = (short) (byte) cycleIndex(key, this.listCursor,
                (byte) cities[this.selectedCity].buckets[0].size(), false, true, false, 1);
        if (!multiSelect) {
            this.selectedGeneral = ((byte[]) cities[this.selectedCity].buckets[0].elementAt(this.listCursor))[0];
            return false;
        }
        this.actionIndex = (byte) cycleIndex(key, this.actionIndex, 3, true, false, false, 1);
        System.out.println("m_b_MangageMenuFlagW" + this.actionIndex);
        switch (this.actionIndex) {
            case 0:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        this.selectedFlags[this.listCursor] = !this.selectedFlags[this.listCursor];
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
                        this.pendingItems.removeAllElements();
                        resetSelection();
                        this.inCommandMode = false;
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
     * The pool comes from TileData.sumWeights over the idle and busy lists and the city's
     * soldiers. remaining is the pool minus all assigned levels. The highlighted general may rise
     * by 10 at a time (or by the remainder when under 10), but never above current + remaining or
     * 100. With pool 250 and levels 50 and 60, remaining is 140, so the cap is 100.
     */
    public final void handleTroopKey(int key) {
        this.listCursor = (short) (byte) cycleIndex(key, this.listCursor, (byte) this.generalList.size(),
                false, true, false, 1);
        short remaining;
        short afterChange = remaining = (short) TileData.sumWeights(cities[this.selectedCity].buckets[0],
                cities[this.selectedCity].buckets[1], cities[this.selectedCity].soldiers);
        short step = 10;
        for (int i = 0; i < this.troopLevels.length; i++) {
            remaining -= this.troopLevels[i];
        }
        if (remaining < 10 && remaining > 0) {
            step = remaining;
        }
        byte limit;
        if (remaining < 0) {
            limit = 0;
        } else if (this.troopLevels[this.listCursor] + remaining < 100) {
            limit = (byte) (this.troopLevels[this.listCursor] + remaining);
        } else {
            limit = 100;
        }
        this.soldierCount = remaining;
        // Passing limit + 1 as the count lets the value reach the limit exactly. Stepping past it
        // wraps to 0.
        this.troopLevels[this.listCursor] = (byte) cycleIndex(key, this.troopLevels[this.listCursor], limit + 1,
                true, false, false, step);
        for (int i = 0; i < this.troopLevels.length; i++) {
            afterChange -= this.troopLevels[i];
        }
        // Whatever is not assigned to a general stays as the city's soldiers after confirmation.
        this.soldierCount = afterChange;
    }

    /**
     * With totalAmount 200 each notch is 40 soldiers: notch 3 gives 120 soldiers for 240 gold, and
     * notch 5 gives all 200. Gold is always twice the soldiers.
     */
    public final void handleAllocateKeyInternal(int key) {
        int step = this.totalAmount / 5;
        this.sliderValue = (byte) cycleIndex(key, this.sliderValue, 6, true, false, false, 1);
        if (this.sliderValue == 5) {
            this.soldierCount = this.totalAmount;
        } else {
            this.soldierCount = (short) (step * this.sliderValue);
        }
        this.amount = (short) (this.soldierCount * 2);
    }

    /**
     * A zero maximum means no gold to spend, so the slider stays put. With minimum 30 and maximum
     * 120 each notch adds 18: notch 2 gives 66, and notch 5 gives exactly 120.
     */
    public final void handleRatioKey(int key) {
        int step = (this.maxAmount - this.minAmount) / 5;
        if (this.maxAmount == 0) {
            return;
        }
        this.sliderValue = (byte) cycleIndex(key, this.sliderValue, 6, true, false, false, 1);
        if (this.sliderValue == 5) {
            this.amount = this.maxAmount;
            return;
        }
        this.amount = (short) (step * this.sliderValue + this.minAmount);
    }

    public final void handleTargetKey(int key) {
        this.targetCity = neighbourCity(this.targetCity, key);
    }

    /**
     * In the prisoner list the cursor moves over bucket 3 and targetGeneral follows it. In the
     * option step, confirming execution (actionIndex 1) finishes at once, while persuasion
     * (actionIndex 0) falls through to pick a persuading general next.
     */
    public final boolean handleCaptureKey(int key) {
        System.out.println("captiaint captian  : " + this.slidingIn);
        if (this.menuState == 7) {
            this.listCursor = (short) (byte) cycleIndex(key, this.listCursor,
                    (byte) cities[this.selectedCity].buckets[3].size(), false, true, false, 1);
            this.targetGeneral = ((byte[]) cities[this.selectedCity].buckets[3].elementAt(this.listCursor))[0];
        } else {
            this.actionIndex = (byte) cycleIndex(key, this.actionIndex, 2, false, true, false, 1);
            switch (key) {
                case -6:
                case -5:
                    if (this.actionIndex == 1) {
                        this.menuState = 6;
                        confirmCommand();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // 俘虏列表
    public final void drawCaptureMenu() {
        this.graphics.setFont(MainMenuScreen.smallFont);
        int top = 5 + cellHeight + 6;
        int width = screenWidth - 10;
        byte rows = this.rowsPerPage;
        prepareSlide();
        drawBottomBar();
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
        if (this.shakeOffset > 5) {
            return;
        }
        this.graphics.setColor(this.palette[1]);
        for (int i = 0; i < this.generalColumns.length; i++) {
            this.graphics.drawString(this.generalColumns[i], 5 + width / 10 + width / 4 * i + 10, top + 5, 0);
        }
        this.graphics.setColor(this.palette[2]);
        if (cities[this.selectedCity].buckets[3].size() <= this.rowsPerPage) {
            rows = (byte) cities[this.selectedCity].buckets[3].size();
        }
        byte first = this.listCursor > rows - 1 ? (byte) (this.listCursor - rows + 1) : (byte) 0;
        for (int row = 0; row < rows; row++) {
            byte[] entry = (byte[]) cities[this.selectedCity].buckets[3].elementAt(row + first);
            if (entry[0] != -1) {
                if (this.listCursor == row + first) {
                    this.selectedGeneral = entry[0];
                    MainMenuScreen.drawPanel(this.graphics, 5 + width / 10, top + 3 + (row + 1) * cellHeight,
                            screenWidth - (5 + width / 10) * 2, cellHeight, (byte) 3, (byte) 3);
                    if (this.menuState == 8) {
                        drawButton(this.graphics, this.captureOptions[0], screenWidth * 3 / 4,
                                top + 5 + (row + 1) * cellHeight, cellWidth * 2 + 5, cellHeight,
                                this.actionIndex == 1, 16777215);
                        drawButton(this.graphics, this.captureOptions[1], screenWidth * 3 / 4,
                                top + 5 + (row + 2) * cellHeight, cellWidth * 2 + 5, cellHeight,
                                this.actionIndex == 0, 16777215);
                    }
                }
                this.graphics.setColor(this.palette[2]);
                this.graphics.drawString(generalNames[entry[0]], 5 + width / 10 + 10,
                        top + 5 + (row + 1) * cellHeight, 0);
                this.graphics.drawString("" + generalStats[entry[0]][1], 5 + width / 10 + width / 4 + 10,
                        top + 5 + (row + 1) * cellHeight, 0);
                this.graphics.drawString("" + generalStats[entry[0]][0], 5 + width / 10 + width / 2 + 10,
                        top + 5 + (row + 1) * cellHeight, 0);
            }
        }
    }

    /**
     * Recruit slider for menuState 4. The knob moves 13 pixels per notch, and the soldier figures
     * are shown ×10 next to the gold cost.
     */
    public final void drawStatsPanel() {
        int width = screenWidth * 4 / 5;
        int height = screenHeight / 3;
        int left = (screenWidth - width) / 2;
        int top = (screenWidth - height) / 2;
        drawPanel(left, top, width, height);
        drawBottomBar();
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
        this.graphics.setColor(0);
        this.graphics.fillRect(left + width / 4, top + height / 3, width / 2, 5);
        this.graphics.setColor(10053171);
        this.graphics.fillRect(left + width / 4, top + height / 3 + 1, width / 2, 3);
        this.graphics.setColor(16764057);
        this.graphics.fillRect(left + width / 4 + 1, top + height / 3 + 2, width / 2 - 2, 1);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, left + width / 4 + this.sliderValue * 13,
                top + height / 3 - 2, (byte) 4);
        drawButton(this.graphics, "" + this.soldierCount * 10, left + width / 3, top + height * 2 / 3,
                width / 3, cellHeight, true, this.palette[2]);
        this.graphics.setColor(this.palette[1]);
        this.graphics.drawString("" + this.totalAmount * 10, left + width * 3 / 4 + 5, top + height / 3 - 3, 20);
        this.graphics.drawString("0", left + width / 4 - 5, top + height / 3 - 3, 24);
        this.graphics.setColor(this.palette[2]);
        this.graphics.drawString(messages[45] + this.amount, 50, 160, 20);
    }

    /**
     * Gold slider for menuState 2, labelled with its minimum and maximum.
     */
    public final void drawTroopPanel() {
        int width = screenWidth * 4 / 5;
        int height = screenHeight / 3;
        int left = (screenWidth - width) / 2;
        int top = (screenWidth - height) / 2;
        drawPanel(left, top, width, height);
        drawBottomBar();
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
        this.graphics.setColor(0);
        this.graphics.fillRect(left + width / 4, top + height / 3, width / 2, 5);
        this.graphics.setColor(10053171);
        this.graphics.fillRect(left + width / 4, top + height / 3 + 1, width / 2, 3);
        this.graphics.setColor(16764057);
        this.graphics.fillRect(left + width / 4 + 1, top + height / 3 + 2, width / 2 - 2, 1);
        System.out.println("####" + this.totalAmount);
        MainMenuScreen.iconSet.drawAtPosition(this.graphics, left + width / 4 + this.sliderValue * 13,
                top + height / 3 - 2, (byte) 4);
        System.out.println("m_b_MangageMenuFlag  " + this.listCursor);
        drawButton(this.graphics, "" + this.amount, left + width / 3, top + height * 2 / 3,
                width / 3, cellHeight, false, this.palette[2]);
        this.graphics.setColor(this.palette[1]);
        this.graphics.drawString("" + this.maxAmount, left + width * 3 / 4 + 5, top + height / 3 - 3, 20);
        this.graphics.drawString("" + this.minAmount, left + width / 4 - 5, top + height / 3 - 3, 24);
    }

    /**
     * Attack assignment list for menuState 1: the generals being sent, with unit type and troops
     * ×10. The highlighted one becomes the leader.
     */
    public final void drawAssignMenu() {
        this.graphics.setFont(MainMenuScreen.smallFont);
        int top = 5 + cellHeight + 6;
        int width = screenWidth - 10;
        byte rows = this.rowsPerPage;
        prepareSlide();
        drawBottomBar();
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
        if (this.shakeOffset > 5) {
            return;
        }
        this.graphics.setColor(this.palette[1]);
        for (int i = 0; i < this.troopColumns.length; i++) {
            this.graphics.drawString(this.troopColumns[i], 5 + width / 10 + 10 + width / 4 * i, top + 5, 0);
        }
        this.graphics.setColor(this.palette[2]);
        if (this.generalList.size() <= this.rowsPerPage) {
            rows = (byte) this.generalList.size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, 128, (byte) 5);
        }
        byte first = this.listCursor > rows - 1 ? (byte) (this.listCursor - rows + 1) : (byte) 0;
        for (int row = 0; row < rows; row++) {
            byte[] entry = (byte[]) this.generalList.elementAt(row + first);
            if (this.listCursor == row + first) {
                MainMenuScreen.drawPanel(this.graphics, 5 + width / 10 - 2, top + 5 + (row + 1) * cellHeight - 2,
                        screenWidth - (5 + width / 10) * 2 + 7, cellHeight, (byte) 3, (byte) 3);
            }
            this.graphics.setColor(this.palette[2]);
            this.graphics.drawString(generalNames[entry[0]], 5 + width / 10 + 10,
                    top + 5 + (row + 1) * cellHeight, 0);
            this.graphics.drawString(this.unitTypes[generalStats[entry[0]][3]], 5 + width / 10 + width / 4 + 10,
                    top + 5 + (row + 1) * cellHeight, 0);
            this.graphics.drawString("" + entry[1] * 10, 5 + width / 10 + width / 2 + 10,
                    top + 5 + (row + 1) * cellHeight, 0);
        }
    }

    // 整备军队，调整各武将兵力
    public final void drawRecruitList() {
        this.graphics.setFont(MainMenuScreen.smallFont);
        int top = 5 + cellHeight + 6;
        int width = screenWidth - 10;
        byte rows = this.rowsPerPage;
        prepareSlide();
        drawBottomBar();
        drawTwoButtons(this.graphics, buttons[0], buttons[1]);
        if (this.shakeOffset > 5) {
            return;
        }
        this.graphics.setColor(this.palette[1]);
        for (int i = 0; i < this.manColumns.length; i++) {
            int offset = 0;
            if (i == 2) {
                offset = 10;
            }
            this.graphics.drawString(this.manColumns[i], 5 + width / 10 + 5 + width / 4 * i + offset, top + 5, 0);
        }
        if (this.generalList.size() <= this.rowsPerPage) {
            rows = (byte) this.generalList.size();
        } else {
            MainMenuScreen.iconSet.drawAtPosition(this.graphics, centerX, 128, (byte) 5);
        }
        byte first = this.listCursor > rows - 1 ? (byte) (this.listCursor - rows + 1) : (byte) 0;
        this.graphics.setColor(this.palette[2]);
        for (int row = 0; row < rows; row++) {
            byte[] entry = (byte[]) this.generalList.elementAt(row + first);
            if (this.listCursor == row + first) {
                MainMenuScreen.drawPanel(this.graphics, 5 + width / 10, top + 3 + (row + 1) * cellHeight,
                        screenWidth - (5 + width / 10) * 2 + 3, cellHeight, (byte) 3, (byte) 3);
            }
            this.graphics.setColor(this.palette[2]);
            this.graphics.drawString(generalNames[entry[0]], 10 + width / 10, top + 5 + (row + 1) * cellHeight, 0);
            if (this.listCursor == row + first) {
                MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5 + width / 10 + width / 4 * 2 - 7 + 10 + 2,
                        top + 5 + (row + 1) * cellHeight + 2, (byte) 7);
                MainMenuScreen.iconSet.drawAtPosition(this.graphics, 5 + width / 10 + width / 4 * 2 + cellWidth * 2 + 2 + 10 + 2,
                        top + 5 + (row + 1) * cellHeight + 2, (byte) 8);
                drawButton(this.graphics, "", 5 + width / 10 + width / 4 * 2 + 10 + 2,
                        top + 6 + (row + 1) * cellHeight - 2, cellWidth * 2, cellHeight, false, this.palette[2]);
            }
            this.graphics.setColor(this.palette[2]);
            this.graphics.drawString(this.unitTypes[generalStats[entry[0]][3]], 5 + width / 10 + 5 + width / 4,
                    top + 5 + (row + 1) * cellHeight, 0);
            this.graphics.drawString("" + this.troopLevels[row + first] * 10, 10 + width / 10 + width / 4 * 2 + 10 + 25,
                    top + 5 + (row + 1) * cellHeight, 24);
        }
        this.graphics.setColor(this.palette[2]);
        this.graphics.drawString(messages[50] + this.soldierCount * 10, 50, 160, 20);
    }

    /**
     * A null label leaves that side without a button.
     */
    public static final void drawTwoButtons(Graphics graphics, String left, String right) {
        int buttonY = screenHeight - cellHeight - 10;
        graphics.setColor(16777215);
        if (left != null) {
            drawButton(graphics, left, 8, buttonY + 1, screenWidth * 3 / 10, screenHeight / 13, false, 16777215);
        }
        if (right != null) {
            drawButton(graphics, right, screenWidth - cellWidth * 4, buttonY + 1,
                    screenWidth * 3 / 10, screenHeight / 13, false, 16777215);
        }
    }

    /**
     * Applies the finished command and sets the result text, picture and sound. Most branches then
     * move the acting general to busy, so each general acts once per month.
     */
    public final void confirmCommand() {
        if (selectedMenu == 0) {
            switch (this.subIndex) {
                case 0:
                    // Flagged generals and the chosen gold go to the target city.
                    moveTroops(this.selectedCity, this.targetCity, this.amount);
                    this.menuState = 6;
                    this.messageLines = MainMenuScreen.wrapText(messages[textCity] + cities[this.targetCity].label,
                            screenWidth, MainMenuScreen.smallFont);
                    this.infoImage = GameCanvas.loadPng("info0");
                    GameCanvas.playSound((byte) 11);
                    break;
                case 1:
                    this.infoImage = GameCanvas.loadPng("info1");
                    // searchCity's result code picks the message: 0 the found general joined, 1
                    // refused, 2 gold found, 3 soldiers joined, 4 gold lost, 5 nothing found.
                    switch (searchCity(this.selectedGeneral, this.selectedCity, this.selectedCity)) {
                        case 0:
                            this.messageLines = MainMenuScreen.wrapText(generalNames[this.selectedGeneral] + " :\n"
                                    + messages[textArmy] + generalNames[this.pickedGeneral[0]] + messages[textLeft],
                                    screenWidth, MainMenuScreen.smallFont);
                            GameCanvas.playSound((byte) 11);
                            break;
                        case 1:
                            this.messageLines = MainMenuScreen.wrapText(generalNames[this.selectedGeneral] + " :\n"
                                    + messages[textArmy] + generalNames[this.pickedGeneral[0]] + messages[textRight],
                                    screenWidth, MainMenuScreen.smallFont);
                            GameCanvas.playSound((byte) 12);
                            break;
                        case 2:
                            this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, NONE, (byte) 14)
                                    + this.amount, screenWidth, MainMenuScreen.smallFont);
                            GameCanvas.playSound((byte) 11);
                            break;
                        case 3:
                            this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, NONE, (byte) 13)
                                    + this.soldierCount * 10, screenWidth, MainMenuScreen.smallFont);
                            GameCanvas.playSound((byte) 11);
                            break;
                        case 4:
                            this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, NONE, (byte) 12)
                                    + this.amount, screenWidth, MainMenuScreen.smallFont);
                            GameCanvas.playSound((byte) 12);
                            break;
                        case 5:
                            this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, NONE, (byte) 15),
                                    screenWidth, MainMenuScreen.smallFont);
                            GameCanvas.playSound((byte) 12);
                            break;
                        default:
                            break;
                    }
                    transferTroops(this.selectedGeneral, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                    break;
                case 2:
                    this.infoImage = GameCanvas.loadPng("info2");
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, NONE, textSeparator)
                            + applyRecruit(this.selectedGeneral, cities[this.selectedCity], this.amount),
                            screenWidth, MainMenuScreen.smallFont);
                    transferTroops(this.selectedGeneral, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                    GameCanvas.playSound((byte) 11);
                    break;
                default:
                    break;
            }
        } else if (selectedMenu == 2) {
            switch (this.subIndex) {
                case 0:
                    // Intelligence only uses up the spy's action for the month.
                    transferTroops(this.selectedGeneral, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                    this.inCommandMode = false;
                    break;
                case 1:
                    // Option 1 executes the prisoner through bucket 4. Otherwise tryCapture
                    // decides whether the prisoner joins as a busy general.
                    if (this.actionIndex == 1) {
                        this.messageLines = MainMenuScreen.wrapText(buildLabel(this.targetGeneral, NONE, textRemain),
                                screenWidth, MainMenuScreen.smallFont);
                        System.out.println("\u4fd8\u864f\u6b66\u5c06\u65a9\u9996\uff1a"
                                + generalNames[this.selectedGeneral]);
                        transferTroops(this.targetGeneral, this.selectedCity, this.selectedCity, (byte) 3, (byte) 4);
                        GameCanvas.playSound((byte) 12);
                    } else if (tryCapture(this.selectedGeneral, this.targetGeneral, this.selectedCity) == 1) {
                        this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, this.targetGeneral,
                                (byte) 36), screenWidth, MainMenuScreen.smallFont);
                        transferTroops(this.targetGeneral, this.selectedCity, this.selectedCity, (byte) 3, (byte) 1);
                        GameCanvas.playSound((byte) 11);
                    } else {
                        this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, this.targetGeneral,
                                (byte) 35), screenWidth, MainMenuScreen.smallFont);
                        GameCanvas.playSound((byte) 12);
                    }
                    transferTroops(this.selectedGeneral, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                    break;
                default:
                    break;
            }
        } else if (selectedMenu == 1) {
            switch (this.subIndex) {
                // 攻击敌人
                case 0:
                    System.out.println("m_b_ResponseCity" + this.selectedCity + "   : " + this.targetCity);
                    // The attack is only queued here. The early return leaves the timer alone, and
                    // the battle starts on the next onShow. The first record is the attacker's, so
                    // its leader is set there.
                    sendArmy(this.selectedCity, this.targetCity, this.amount, true);
                    ((Record) battles.firstElement()).leader = this.selectedGeneral;
                    return;
                case 1:
                    cities[this.selectedCity].gold -= this.amount;
                    cities[this.selectedCity].soldiers += this.soldierCount;
                    this.infoImage = GameCanvas.loadPng("info4");
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(this.selectedGeneral, NONE, (byte) 16)
                            + this.soldierCount * 10, screenWidth, MainMenuScreen.smallFont);
                    transferTroops(this.selectedGeneral, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                    GameCanvas.playSound((byte) 11);
                    break;
                // 整备军队
                case 2:
                    // The list entries are the same arrays stored in the city's buckets, so
                    // writing troopLevels into them changes the generals directly.
                    for (int i = 0; i < this.generalList.size(); i++) {
                        byte[] entry = (byte[]) this.generalList.elementAt(i);
                        entry[1] = this.troopLevels[i];
                    }
                    cities[this.selectedCity].soldiers = this.soldierCount;
                    this.infoImage = GameCanvas.loadPng("info3");
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 17),
                            screenWidth, MainMenuScreen.smallFont);
                    transferTroops(this.selectedGeneral, this.selectedCity, this.selectedCity, (byte) 0, (byte) 1);
                    GameCanvas.playSound((byte) 11);
                    break;
                default:
                    break;
            }
        }
        this.timer = 0L;
        this.sliderValue = 0;
    }

    // 城市开发
    public final short applyRecruit(byte general, TileData tileData, short spend) {
        short gain = (short) (40 * spend / 200 * (generalStats[general][0] + 40) / 100);
        tileData.development += gain;
        if (tileData.development > 1000) {
            tileData.development = 1000;
        }
        tileData.gold -= spend;
        return gain;
    }

    /**
     * Recruit size is (development+500)/500 * (column0+40). For example, development 600 and column 0 of 60
     * give 2 * 100 = 200. When gold is at most cost/5*10 (400 here), it drops to gold/2. The
     * player pays 2 per soldier, so the slider can never spend more than gold.
     */
    public final short applyRecruitCost(byte general, TileData tileData) {
        // The development factor is stepped: 0 to 499 gives 1, 500 to 999 gives 2, and 1000 gives
        // 3.
        short cost = (short) ((tileData.development + 500) / 500 * (generalStats[general][0] + 40));
        System.out.println("amont  : " + cost);
        System.out.println("  " + tileData.gold);
        if (tileData.gold <= cost / 5 * 10) {
            System.out.println("返回 " + tileData.gold * 5 / 10);
            return (short) (tileData.gold * 5 / 10);
        }
        return cost;
    }

    /**
     * selectedFlags must be indexed like bucket 0 of from. Flagged generals arrive busy (bucket 1)
     * and cannot act again until recoverCities. The destination is capped at 10000, and callers
     * derive gold from the source's gold.
     */
    public final void moveTroops(byte from, byte to, short gold) {
        Vector remaining = new Vector();
        // The remaining generals keep their order, and bucket 0 is replaced with the new vector.
        for (int i = 0; i < cities[from].buckets[0].size(); i++) {
            if (!this.selectedFlags[i]) {
                remaining.addElement(cities[from].buckets[0].elementAt(i));
            } else {
                cities[to].buckets[1].addElement(cities[from].buckets[0].elementAt(i));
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
     * Chance = persuader column 0 × (300 - captive columns 0 + 1) / 600. A persuader at 80 against
     * a captive at 70 + 60 gets 80 × 170 / 600 = 22, and wins if the random 0 to 100 roll is
     * lower. On success the captive becomes a busy general of the current faction. Returns 1 on
     * success, 2 on failure.
     */
    public final byte tryCapture(byte persuader, byte captive, byte city) {
        if (generalStats[persuader][0] * (300 - (generalStats[captive][0] + generalStats[captive][1])) / 600
                > GameCanvas.randomRange(0, 100)) {
            transferTroops(captive, city, city, (byte) 3, (byte) 1);
            generalStats[captive][2] = this.currentFaction;
            System.out.println("招降一个俘虏!");
            return 1;
        }
        return 2;
    }

    /**
     * Builds "speaker name:" plus a newline, then the message, with the subject's name in front of
     * it when a subject is given. An out-of-range message index adds nothing.
     */
    public final String buildLabel(byte speaker, byte subject, byte message) {
        String text = "";
        System.out.println(speaker + "    " + subject + "    " + message);
        if (speaker != NONE && speaker < generalStats.length) {
            text = text + generalNames[speaker] + ":\n";
        }
        if (subject == NONE && message < messages.length) {
            text += messages[message];
        } else if (message < messages.length && subject != NONE) {
            text = text + generalNames[subject] + messages[message];
        }
        return text;
    }

    // Search action: may find a free general, gold, soldiers or lose gold
    public final byte searchCity(byte general, byte homeCity, byte city) {
        // Finding a general needs column 0 at least a random value up to 100 and a non-empty
        // bucket 2. Otherwise the other outcomes are tried in order.
        int count = cities[city].buckets[2].size();
        if (generalStats[general][0] >= GameCanvas.randomUpTo(100) && count > 0) {
            if (count == 1) {
                this.pickedGeneral = (byte[]) cities[city].buckets[2].firstElement();
            } else {
                // Weighted pick: each free general's share is its column 0 plus column 1. For
                // example, weights 100 and 150 give a total of 250. A roll of 0 to 99 picks the
                // first, and one of 100 to 249 picks the second.
                int totalWeight = 0;
                for (int i = 0; i < cities[city].buckets[2].size(); i++) {
                    byte[] entry = (byte[]) cities[city].buckets[2].elementAt(i);
                    totalWeight += generalStats[entry[0]][0] + generalStats[entry[0]][1];
                }
                int roll = GameCanvas.randomRange(0, totalWeight - 1);
                int start = 0;
                for (int i = 0; i < cities[city].buckets[2].size(); i++) {
                    byte[] entry = (byte[]) cities[city].buckets[2].elementAt(i);
                    int weight = generalStats[entry[0]][0] + generalStats[entry[0]][1];
                    if (roll >= start && roll < start + weight) {
                        this.pickedGeneral = (byte[]) cities[city].buckets[2].elementAt(i);
                    }
                    start += weight;
                }
            }
            if (this.pickedGeneral == null) {
                return 1;
            }
            // Joining chance = column 0 × (300 - found general's columns 0 + 1) / 300. Column 0 at
            // 80 against 70 + 60 gives 45. The new general arrives busy in the home city.
            if (generalStats[general][0]
                    * (300 - (generalStats[this.pickedGeneral[0]][0] + generalStats[this.pickedGeneral[0]][1])) / 300
                    > GameCanvas.randomRange(0, 100)) {
                System.out.println(" 搜索到的武将 ： " + generalNames[general] + " : " + homeCity);
                transferTroops(this.pickedGeneral[0], homeCity, homeCity, (byte) 2, (byte) 1);
                generalStats[this.pickedGeneral[0]][2] = this.currentFaction;
                return 0;
            }
            return 1;
        }
        // Gold and soldiers go to selectedCity. runAiTurn points selectedCity at the searching
        // city first, so they land in the right place.
        if (generalStats[general][0] < generalStats[general][1]
                && generalStats[general][1] < GameCanvas.randomRange(0, 150)) {
            // Gold found is about column 1 ± 20, halved. For column 1 of 80 that is 30..50, and
            // gold is capped at 10000.
            this.amount = (short) (GameCanvas.randomRange(generalStats[general][1] - 20,
                    generalStats[general][1] + 20) / 2);
            cities[this.selectedCity].gold += this.amount;
            if (cities[this.selectedCity].gold > 10000) {
                cities[this.selectedCity].gold = 10000;
            }
            return 2;
        }
        // Soldiers found are (column 0 ± 20) / 12: column 0 at 80 gives 5 to 8.
        if (generalStats[general][0] > generalStats[general][1]
                && generalStats[general][1] < GameCanvas.randomRange(0, 150)) {
            this.soldierCount = (short) (GameCanvas.randomRange(generalStats[general][0] - 20,
                    generalStats[general][0] + 20) / 12);
            cities[this.selectedCity].soldiers += this.soldierCount;
            return 3;
        }
        if (GameCanvas.rollChance(2)) {
            // Gold lost is between 100 and 150 minus column 1, and gold never goes below 0.
            this.amount = (short) GameCanvas.randomRange(100 - generalStats[general][1], 150 - generalStats[general][1]);
            cities[this.selectedCity].gold -= this.amount;
            if (cities[this.selectedCity].gold < 0) {
                cities[this.selectedCity].gold = 0;
            }
            return 4;
        }
        // No result: the search found nothing.
        return 5;
    }

    // Creates a battle record; an attacking record also creates the defender's record
    public final void sendArmy(byte origin, byte target, short gold, boolean attacking) {
        // The gold argument is not stored, since a Record holds only the route and generals.
        byte[] route = new byte[2];
        route[0] = origin;
        route[1] = target;
        Record record;
        if (attacking) {
            // The attacker's generals leave bucket 0 by selectedFlags. The Record takes
            // generalList, which was built from the same flags, so both hold the same entries.
            System.out.println("工作武将" + cities[origin].buckets[0].size());
            Vector remaining = new Vector();
            for (int i = 0; i < cities[origin].buckets[0].size(); i++) {
                if (!this.selectedFlags[i]) {
                    remaining.addElement(cities[origin].buckets[0].elementAt(i));
                }
            }
            System.out.println("剩余的 : " + remaining.size());
            cities[origin].buckets[0] = remaining;
            System.out.println("派走的 : " + this.generalList.size());
            record = new Record(this.generalList);
        } else {
            // The defender takes at most 15 generals, idle before busy. The rest stay in their
            // buckets and are captured if the city falls.
            Vector defenders = new Vector();
            Vector idleLeft = new Vector();
            Vector busyLeft = new Vector();
            int counted = 0;
            for (int i = 0; i < cities[origin].buckets[0].size(); i++) {
                if (++counted > 15) {
                    idleLeft.addElement(cities[origin].buckets[0].elementAt(i));
                } else {
                    defenders.addElement(cities[origin].buckets[0].elementAt(i));
                }
            }
            for (int i = 0; i < cities[origin].buckets[1].size(); i++) {
                if (++counted > 15) {
                    busyLeft.addElement(cities[origin].buckets[1].elementAt(i));
                } else {
                    defenders.addElement(cities[origin].buckets[1].elementAt(i));
                }
            }
            record = new Record(defenders);
            cities[origin].buckets[0] = idleLeft;
            cities[origin].buckets[1] = busyLeft;
        }
        record.sourceCity = origin;
        record.targetCity = target;
        record.faction = cities[origin].faction;
        // retreatCity becomes the first other city of the same faction. endBattle uses it as the
        // retreat city for a losing defender. It stays -1 when the faction has no other city.
        record.retreatCity = -1;
        for (int i = 0; i < cities.length; i++) {
            if (i != origin && cities[i].faction == cities[origin].faction) {
                record.retreatCity = (byte) i;
                break;
            }
        }
        // Marks the record as the player's. When the player is defending, a message names the
        // attacking faction (the owner of target) and the city under attack.
        if (factions[record.faction].playerControlled) {
            record.playerSide = 1;
            if (!attacking) {
                this.showingMessage = true;
                this.dialogLines = MainMenuScreen.wrapText(generalNames[factionCodes[cities[target].faction]]
                        + messages[22] + cities[origin].label, screenWidth, MainMenuScreen.smallFont);
                GameCanvas.playSound((byte) 12);
            }
        } else {
            record.playerSide = 0;
        }
        // 控制者
        System.out.println("控制者：  " + record.playerSide);
        battles.addElement(record);
        if (attacking) {
            // The defender's record is added second, so battles.firstElement() is always the
            // attacker.
            sendArmy(target, origin, (short) 0, false);
        }
    }

    // Moves one general (or all with -1) between buckets; target bucket 4 removes the general
    public final void transferTroops(byte general, byte from, byte to, byte fromBucket, byte toBucket) {
        // With -1 every entry moves in order and the source is emptied afterwards. For one id,
        // only the first matching entry moves. An id not found changes nothing.
        if (general == -1) {
            for (int i = 0; i < cities[from].buckets[fromBucket].size(); i++) {
                cities[to].buckets[toBucket].addElement(cities[from].buckets[fromBucket].elementAt(i));
            }
            cities[from].buckets[fromBucket].removeAllElements();
            return;
        }
        for (int i = 0; i < cities[from].buckets[fromBucket].size(); i++) {
            byte[] entry = (byte[]) cities[from].buckets[fromBucket].elementAt(i);
            if (entry[0] == general) {
                if (toBucket == 4) {
                    cities[from].buckets[fromBucket].removeElementAt(i);
                    return;
                }
                cities[to].buckets[toBucket].addElement(cities[from].buckets[fromBucket].elementAt(i));
                cities[from].buckets[fromBucket].removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Resetting the outcome to -1 makes onShow wait until the battle screen sets a result.
     */
    public final void openBattleScreen() {
        this.battleReported = true;
        GameCanvas.current.stageScreen.init();
        GameCanvas.current.screen = GameCanvas.current.stageScreen;
        Game.battleOutcome = -1;
    }

    public static final boolean isFactionCode(byte general) {
        for (int i = 0; i < factionCodes.length; i++) {
            if (general == factionCodes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each side's chance is its share of total power: 60 against 40 gives rates 60 and 40. The
     * attacker wins when a random value up to 100 is below its rate, or when the defender has no
     * generals. Results are 0 for the winner and 1 for the loser.
     */
    public final void resolveBattle() {
        Record attacker = (Record) battles.firstElement();
        Record defender = (Record) battles.elementAt(1);
        int attackPower = sumPower(attacker.generals);
        int defendPower = sumPower(defender.generals);
        if (attackPower == 0) {
            for (int i = 0; i < attacker.generals.size(); i++) {
                byte[] entry = (byte[]) attacker.generals.elementAt(i);
                System.out.print(entry[1] + ",");
            }
        }
        int attackRate = attackPower * 100 / (attackPower + defendPower);
        int defendRate = defendPower * 100 / (attackPower + defendPower);
        Record winner;
        int winRate;
        Record loser;
        int loseRate;
        if (attackRate <= GameCanvas.randomUpTo(100) && defender.generals.size() != 0) {
            System.out.println("防守方取得胜利");
            winner = defender;
            winRate = defendRate;
            loser = attacker;
            loseRate = attackRate;
        } else {
            System.out.println("攻击方取得胜利");
            winner = attacker;
            winRate = attackRate;
            loser = defender;
            loseRate = defendRate;
        }
        winner.result = 0;
        loser.result = 1;
        System.out.println("失败的武将：");
        Vector loserSurvivors = new Vector();
        for (int i = 0; i < loser.generals.size(); i++) {
            byte[] entry = (byte[]) loser.generals.elementAt(i);
            // Generals whose id is one of factionCodes are never captured: they survive as they
            // are.
            if (!isFactionCode(entry[0])) {
                // Capture chance for a loser is (200 - best stat) * winRate / (winRate + loseRate)
                // / 2. For best stat 80 and a 60/40 split: 120 * 60 / 100 / 2 = 36. A captured
                // general's troops drop to 0, and the general joins the winner's captives.
                if ((200 - Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])) * winRate
                        / (winRate + loseRate) / 2 > GameCanvas.randomUpTo(100)) {
                    entry[1] = 0;
                    System.out.println(generalNames[entry[0]] + ",");
                    winner.captives.addElement(entry);
                } else {
                    // A surviving loser keeps troops × random(60..80) × loseRate × (50 + best stat
                    // / 2) / 10000 / 100. With 50 troops, a roll of 70, rate 40 and best stat 80,
                    // that is 12.
                    entry[1] = (byte) (GameCanvas.randomRange(60, 80) * entry[1] * loseRate
                            * (50 + Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]) / 2) / 10000
                            / (winRate + loseRate));
                    loserSurvivors.addElement(entry);
                }
            } else {
                loserSurvivors.addElement(entry);
            }
        }
        loser.generals = loserSurvivors;
        Vector winnerSurvivors = new Vector();
        for (int i = 0; i < winner.generals.size(); i++) {
            byte[] entry = (byte[]) winner.generals.elementAt(i);
            System.out.println("失败方 :" + 7 * (200 - Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])
                    * winRate / (winRate + loseRate) / 20));
            if (!isFactionCode(entry[0])) {
                // The winner's generals can be captured too, at 7 × (200 - best stat) × winRate /
                // 100 / 20: best stat 80 at rate 60 gives 25. Survivors keep troops ×
                // random(70..90) × winRate × (50 + best / 2) / 10000 / 100, so 50 troops at a roll
                // of 80 become 21.
                if (7 * (200 - Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])) * winRate
                        / (winRate + loseRate) / 20 > GameCanvas.randomUpTo(100)) {
                    entry[1] = 0;
                    loser.captives.addElement(entry);
                } else {
                    entry[1] = (byte) (GameCanvas.randomRange(70, 90) * entry[1] * winRate
                            * (50 + Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]) / 2) / 10000
                            / (winRate + loseRate));
                    winnerSurvivors.addElement(entry);
                }
            } else {
                winnerSurvivors.addElement(entry);
            }
        }
        winner.generals = winnerSurvivors;
        System.out.println("胜利方状态： ");
        for (int i = 0; i < winner.generals.size(); i++) {
            byte[] entry = (byte[]) winner.generals.elementAt(i);
            System.out.print(generalNames[entry[0]] + entry[1] + ",");
        }
        this.battleResolved = false;
        // A non-negative outcome makes the next onShow call endBattle.
        Game.battleOutcome = attacker.result;
    }

    /**
     * Monthly upkeep for every city: gold gains half of development (development 400 adds 200), is kept
     * within 0..10000, and every busy general becomes idle again.
     */
    public final void recoverCities() {
        for (int i = 0; i < cities.length; i++) {
            TileData tileData = cities[i];
            tileData.gold += tileData.development / 2;
            // Development is capped here, after the gold gain has been added.
            if (tileData.development > 1000) {
                tileData.development = 1000;
            }
            if (tileData.gold < 0) {
                tileData.gold = 0;
            }
            if (tileData.gold > 10000) {
                tileData.gold = 10000;
            }
            for (int j = 0; j < tileData.buckets[1].size(); j++) {
                tileData.buckets[0].addElement(tileData.buckets[1].elementAt(j));
            }
            tileData.buckets[1].removeAllElements();
        }
    }

    /**
     * Auto-closing dialog panel, drawn only while messageLines exists.
     */
    public final void drawMessages() {
        if (this.messageLines == null) {
            return;
        }
        int left = (screenWidth - 130) / 2;
        MainMenuScreen.drawPanel(this.graphics, left, 19, 130, 63, (byte) 3, (byte) 2);
        this.graphics.setColor(this.palette[2]);
        this.graphics.setFont(MainMenuScreen.smallFont);
        for (int i = 0; i < this.messageLines.size(); i++) {
            this.graphics.drawString((String) this.messageLines.elementAt(i), left + 10, 50 + cellHeight * i, 0);
        }
        drawBottomBar();
    }

    // Validates the current menu step; shows a message and returns true when it cannot continue
    public final boolean checkBattleReady(byte step) {
        boolean anySelected = false;
        switch (step) {
            case 0: {
                // More than 15 flagged generals, or none, blocks the step. 15 is the same limit as
                // a defending force.
                byte selected = 0;
                for (int i = 0; i < this.selectedFlags.length; i++) {
                    if (this.selectedFlags[i]) {
                        if (++selected > 15) {
                            this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 37),
                                    screenWidth, MainMenuScreen.smallFont);
                            showDialog();
                            return true;
                        }
                        anySelected = true;
                    }
                }
                if (!anySelected) {
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 6),
                            screenWidth, MainMenuScreen.smallFont);
                    showDialog();
                    return true;
                }
                return false;
            }
            // An internal move needs a different neighbouring city of one's own. An attack needs a
            // neighbouring city owned by another faction. Intelligence (menu 2) accepts any city.
            case 5:
                if (selectedMenu < 1) {
                    boolean notNeighbour = true;
                    for (int i = 0; i < cities[this.selectedCity].neighbours.length; i++) {
                        if (this.targetCity == cities[this.selectedCity].neighbours[i]) {
                            notNeighbour = false;
                            break;
                        }
                    }
                    if (cities[this.targetCity].faction == this.currentFaction && this.selectedCity != this.targetCity
                            && !notNeighbour) {
                        break;
                    }
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 8),
                            screenWidth, MainMenuScreen.smallFont);
                    showDialog();
                    return true;
                }
                if (selectedMenu == 1) {
                    boolean notNeighbour = true;
                    for (int i = 0; i < cities[this.selectedCity].neighbours.length; i++) {
                        if (this.targetCity == cities[this.selectedCity].neighbours[i]) {
                            notNeighbour = false;
                            break;
                        }
                    }
                    System.out.println("**" + cities[this.targetCity].faction + " ##" + this.currentFaction
                            + "#######3" + notNeighbour);
                    if (cities[this.targetCity].faction == this.currentFaction || notNeighbour) {
                        this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 9),
                                screenWidth, MainMenuScreen.smallFont);
                        showDialog();
                        return true;
                    }
                }
                break;
            case 10:
                // Only development (menu 0, item 2) and recruiting (menu 1, item 1) check gold:
                // the city needs at least 20 gold and at least half the general's column 0.
                if (cities[this.selectedCity].gold >= generalStats[this.selectedGeneral][0] / 2
                        && cities[this.selectedCity].gold >= 20
                        || (selectedMenu != 0 || this.subIndex != 2) && (selectedMenu != 1 || this.subIndex != 1)) {
                    break;
                }
                this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 11),
                        screenWidth, MainMenuScreen.smallFont);
                showDialog();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Checks run when a command is opened. Returns true when it must not start, after showing the
     * reason in a dialog.
     */
    public final boolean checkMoveRules(byte menu, byte item) {
        boolean blocked = false;
        switch (menu) {
            case 0:
                if (item == 2 && cities[this.selectedCity].development >= 1000) {
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 27),
                            screenWidth, MainMenuScreen.smallFont);
                    showDialog();
                    return true;
                }
                break;
            case 1:
                if (item == 0) {
                    // The war check is blocked only when every existing neighbour belongs to the
                    // current faction. Any foreign neighbour clears it and stops the scan.
                    for (int i = 0; i < cities[this.selectedCity].neighbours.length; i++) {
                        if (cities[this.selectedCity].neighbours[i] != -1) {
                            if (cities[cities[this.selectedCity].neighbours[i]].faction != this.currentFaction) {
                                blocked = false;
                                break;
                            }
                            blocked = true;
                        }
                    }
                    if (blocked) {
                        this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 18),
                                screenWidth, MainMenuScreen.smallFont);
                        showDialog();
                    }
                }
                if (item == 1 && cities[this.selectedCity].soldiers > 1000) {
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 28),
                            screenWidth, MainMenuScreen.smallFont);
                    showDialog();
                    return true;
                }
                break;
            case 2:
                if (item == 1 && cities[this.selectedCity].buckets[3].size() == 0) {
                    this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 10),
                            screenWidth, MainMenuScreen.smallFont);
                    showDialog();
                    return true;
                }
                break;
            default:
                break;
        }
        // Every command in menus 0 and 1 and both items of menu 2 needs at least one idle general.
        if (menu >= 2 && (menu != 2 || item >= 2)) {
            if (menu == 2 && item == 2 && cities[this.selectedCity].buckets[3].size() <= 0) {
                this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 10),
                        screenWidth, MainMenuScreen.smallFont);
                showDialog();
                return true;
            }
        } else if (cities[this.selectedCity].buckets[0].size() <= 0) {
            this.timer = 0L;
            this.messageLines = MainMenuScreen.wrapText(buildLabel(NONE, NONE, (byte) 7),
                    screenWidth, MainMenuScreen.smallFont);
            System.out.println("#########" + this.messageLines.size());
            this.menuState = 0;
            showDialog();
            return true;
        }
        return blocked;
    }

    /**
     * Applies the outcome to the map. The attacker's result decides the defender's result (0 won, 1
     * lost). A winning attacker takes the target city. A winning defender goes back to its own
     * city. A losing attacker goes home. A losing defender retreats to record.retreatCity. If
     * retreatCity is -1, that record's survivors and captives are not placed anywhere.
     */
    public final void endBattle() {
        // The attacker's result, set by resolveBattle or the battle screen, decides the
        // defender's.
        Record first = (Record) battles.firstElement();
        Record second = (Record) battles.elementAt(1);
        if (first.result == 0) {
            second.result = 1;
        }
        if (first.result == 1) {
            second.result = 0;
        }
        // city is the destination of the current record. A -1 from retreatCity leaves that
        // record's generals unplaced.
        byte city = -1;
        for (int i = 0; i < battles.size(); i++) {
            Record record = (Record) battles.elementAt(i);
            boolean takeCity = false;
            switch (record.result) {
                case 0:
                    if (i == 0) {
                        takeCity = true;
                        city = record.targetCity;
                        break;
                    }
                    city = record.sourceCity;
                    break;
                case 1:
                    if (i == 0) {
                        city = record.sourceCity;
                        break;
                    }
                    city = record.retreatCity;
                    break;
                default:
                    break;
            }
            // Ownership changes before the generals are placed, so winners enter a city their
            // faction already owns. Its generals who stayed out of the battle are taken prisoner.
            // Prisoners in that city whose column 2 matches the winner's faction are freed into
            // bucket 1. All other prisoners stay in bucket 3.
            if (takeCity) {
                transferTroops((byte) -1, city, city, (byte) 0, (byte) 3);
                transferTroops((byte) -1, city, city, (byte) 1, (byte) 3);
                Vector keptPrisoners = new Vector();
                for (int j = 0; j < cities[city].buckets[3].size(); j++) {
                    byte[] entry = (byte[]) cities[city].buckets[3].elementAt(j);
                    if (generalStats[entry[0]][2] == record.faction) {
                        cities[city].buckets[1].addElement(cities[city].buckets[3].elementAt(j));
                    } else {
                        keptPrisoners.addElement(cities[city].buckets[3].elementAt(j));
                    }
                }
                if (this.state == 5) {
                    this.infoText = cities[city].label + messages[21];
                    System.out.println("进城了  攻占了  ##########################");
                    showDialog();
                }
                cities[city].buckets[3] = keptPrisoners;
                // The city moves between the factions' city lists too, so a faction's list size
                // drops to 0 when it loses its last city, which onShow treats as defeat.
                factions[cities[city].faction].cities.removeElement(cities[city]);
                cities[city].faction = record.faction;
                factions[record.faction].cities.addElement(cities[city]);
            }
            // captives holds the enemies this record captured, so they become prisoners (bucket 3)
            // in the city it ends up in. Its surviving generals arrive busy (bucket 1) and can act
            // again only after recoverCities.
            if (city != -1) {
                for (int j = 0; j < record.captives.size(); j++) {
                    cities[city].buckets[3].addElement(record.captives.elementAt(j));
                }
                for (int j = 0; j < record.generals.size(); j++) {
                    cities[city].buckets[1].addElement(record.generals.elementAt(j));
                }
            }
        }
        System.out.println("战争结果处理  该进城的进城 ");
        // battleReported is set only by openBattleScreen, which runs only when one side has playerSide
        // 1 (the player's faction). That guarantees playerRecord is found before playerRecord.result
        // is read.
        if (this.battleReported) {
            String captured = "";
            String lost = "";
            Record playerRecord = null;
            for (int i = 0; i < battles.size(); i++) {
                Record record = (Record) battles.elementAt(i);
                if (record.playerSide == 1) {
                    playerRecord = record;
                }
                int j = 0;
                // At most six names are listed per record. The name at j = 5 is followed by
                // messages[51] and the scan stops.
                while (j < record.captives.size()) {
                    byte[] entry = (byte[]) record.captives.elementAt(j);
                    if (record.playerSide == 1) {
                        captured = captured + generalNames[entry[0]] + " ";
                    } else {
                        lost = lost + generalNames[entry[0]] + " ";
                    }
                    if (j <= 4) {
                        j++;
                        continue;
                    }
                    if (record.playerSide == 1) {
                        captured += messages[51];
                    } else {
                        lost += messages[51];
                    }
                    break;
                }
            }
            Record attacker = (Record) battles.firstElement();
            String summary = "";
            // A win uses messages[29]. A lost attack adds messages[38] when Game.leaderDefeated is
            // set, then messages[30]. A lost defence names the attacked city with messages[34].
            switch (playerRecord.result) {
                case 0:
                    summary += messages[29];
                    break;
                case 1:
                    if (playerRecord == first) {
                        if (Game.leaderDefeated) {
                            summary += messages[38];
                        }
                        summary += messages[30];
                        break;
                    }
                    summary = summary + cities[attacker.targetCity].label + messages[34];
                    break;
                default:
                    break;
            }
            if (!captured.equals("")) {
                summary = summary + messages[32] + captured;
            }
            if (!lost.equals("")) {
                summary = summary + lost + messages[33];
            }
            this.dialogLines = MainMenuScreen.wrapText(summary, screenWidth, MainMenuScreen.smallFont);
            this.showingMessage = true;
            this.battleReported = false;
        }
        // Clearing both records ends the battle, so onShow returns to the normal turn flow.
        Game.battleOutcome = -1;
        battles.removeAllElements();
    }

    /**
     * Processes the faction's city at moveCounter and returns true while cities remain. A faction
     * with no cities shows its defeat notice once and returns false so the turn passes on.
     */
    public final boolean nextFactionAction(UnitSet set) {
        if (set.cities.size() == 0) {
            if (this.activeFaction.cities.size() == 0 && this.activeFaction.defeatShown == 0) {
                System.out.println("#############退出历史舞台");
                showFactionDefeated(this.currentFaction);
            }
            return false;
        }
        runAiTurn((TileData) set.cities.elementAt(this.moveCounter));
        this.moveCounter++;
        if (set.cities.size() == this.moveCounter) {
            return false;
        }
        return true;
    }

    // 计算对比的双方的战力值
    public final int sumPower(Vector vector) {
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            total += powerOf((byte[]) vector.elementAt(i));
        }
        return total;
    }

    /**
     * Power = troops × (column 0 + column 1) / 200: 50 troops with 80 + 60 give 35.
     */
    public final int powerOf(byte[] entry) {
        return entry[1] * (generalStats[entry[0]][0] + generalStats[entry[0]][1]) / 200;
    }

    /**
     * Selection sort by descending power that empties the input vector. Because the comparison is
     * strict, ties keep their order, and zero-power entries come last in their original order.
     */
    public final Vector sortByPower(Vector vector) {
        Vector sorted = new Vector();
        while (vector.size() != 0) {
            int bestIndex = 0;
            int bestPower = 0;
            for (int i = 0; i < vector.size(); i++) {
                byte[] entry = (byte[]) vector.elementAt(i);
                if (bestPower < powerOf(entry)) {
                    bestIndex = i;
                    bestPower = powerOf(entry);
                }
            }
            sorted.addElement(vector.elementAt(bestIndex));
            vector.removeElementAt(bestIndex);
        }
        return sorted;
    }

    /**
     * Finds the general id with the highest or lowest value in column 0 (stat 0), column 1 (stat
     * 1) or the larger of the two (stat 2). Returns -1 when no entry beats the starting value: 0
     * for highest, 999 for lowest, as with an empty bucket.
     */
    public final byte findBestGeneral(TileData tileData, byte bucket, byte stat, boolean highest) {
        byte best = -1;
        int bestValue = 0;
        if (!highest) {
            bestValue = 999;
        }
        for (int i = 0; i < tileData.buckets[bucket].size(); i++) {
            byte[] entry = (byte[]) tileData.buckets[bucket].elementAt(i);
            switch (stat) {
                case 0:
                    if (highest && bestValue < generalStats[entry[0]][0]
                            || !highest && bestValue > generalStats[entry[0]][0]) {
                        bestValue = generalStats[entry[0]][0];
                        best = entry[0];
                    }
                    break;
                case 1:
                    if (highest && bestValue < generalStats[entry[0]][1]
                            || !highest && bestValue > generalStats[entry[0]][1]) {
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
     * Opens the auto-closing dialog for about 21 onShow calls.
     */
    public final void showDialog() {
        this.dialogOpen = true;
        this.timer = 0L;
    }

    /**
     * One computer city's turn. It first frees all its busy generals. Then it scans the neighbour
     * slots: own-faction neighbours give the weakest ally, measured by idle generals, and any
     * other neighbour is treated as a possible target. A city with an enemy slot follows the frontier
     * branch below. Otherwise it follows the interior branch at the end.
     */
    public final void runAiTurn(TileData tileData) {
        this.selectedCity = tileData.id;
        // Busy generals are freed first, so every idle general can act this turn.
        transferTroops((byte) -1, tileData.id, tileData.id, (byte) 1, (byte) 0);
        byte enemyCity = -1;
        int idleCount = tileData.buckets[0].size();
        int weakestCount = 999;
        byte weakestAlly = -1;
        int stayedHome = 1;
        int ownPower = sumPower(tileData.buckets[0]);
        for (int i = 0; i < tileData.neighbours.length; i++) {
            if (tileData.neighbours[i] != -1 && cities[tileData.neighbours[i]].faction == this.currentFaction) {
                if (cities[tileData.neighbours[i]].buckets[0].size() < weakestCount) {
                    weakestCount = cities[tileData.neighbours[i]].buckets[0].size();
                    weakestAlly = tileData.neighbours[i];
                }
            } else if (tileData.neighbours[i] != -1) {
                if (enemyCity != -1) {
                    System.out.println(cities[this.selectedCity].label + "       攻击 目标  城市  ： "
                            + cities[enemyCity].label);
                }
                enemyCity = tileData.neighbours[i];
                ownPower = sumPower(tileData.buckets[0]);
                // Only one battle can be pending at a time, so an attack is considered only when
                // none is queued.
                if (enemyCity != -1 && battles.size() < 1) {
                    int enemyPower = sumPower(cities[enemyCity].buckets[0]);
                    int powerRate = -1;
                    if (ownPower != 0) {
                        powerRate = enemyPower * 100 / ownPower;
                    }
                    System.out.println("EnergyRate   " + powerRate);
                    int roll = GameCanvas.randomUpTo(100);
                    System.out.println("rate  " + roll);
                    // The target must have more than 4 idle generals. The attack chance falls as
                    // the enemy's share of power rises: below 30% it is 20%, 30 to 59% it is 15%,
                    // 60 to 89% it is 5%, and 90% or more it is never. Own power 100 against enemy
                    // power 50 gives rate 50, a 15% chance.
                    if (enemyCity != -1 && cities[enemyCity].buckets[0].size() > 4
                            && (powerRate >= 60 && powerRate < 90 && 5 > roll
                            || powerRate >= 30 && powerRate < 60 && 15 > roll
                            || powerRate < 30 && 20 > roll)
                            && ownPower != 0) {
                        stayedHome = 0;
                        System.out.println("发动战争 ！" + tileData.label + "  VS " + cities[enemyCity].label);
                        this.selectedFlags = new boolean[tileData.buckets[0].size()];
                        tileData.buckets[0] = sortByPower(tileData.buckets[0]);
                        int sentPower = 0;
                        int sentCount = 0;
                        for (int j = 0; j < tileData.buckets[0].size(); j++) {
                            byte[] entry = (byte[]) tileData.buckets[0].elementAt(j);
                            if (++sentCount > 15) {
                                break;
                            }
                            this.selectedFlags[j] = true;
                            // Sends at most 15 generals. Sending stops early once the power sent
                            // reaches 80% of the enemy's power.
                            if ((sentPower += powerOf(entry)) >= enemyPower * 80 / 100) {
                                break;
                            }
                        }
                        this.generalList = new Vector();
                        for (int j = 0; j < tileData.buckets[0].size(); j++) {
                            if (this.selectedFlags[j]) {
                                this.generalList.addElement(tileData.buckets[0].elementAt(j));
                            }
                        }
                        System.out.println(" 出发" + this.generalList.size());
                        // This gold value is passed to sendArmy, which does not store it.
                        int gold = GameCanvas.randomRange(tileData.gold * 30 / 100, tileData.gold * 70 / 100);
                        sendArmy(tileData.id, enemyCity, (short) gold, true);
                    }
                }
            }
        }
        if (enemyCity != -1) {
            // A frontier city that did not attack may reinforce its weakest ally if that ally has
            // more than 5 idle generals. The chance falls as the ally's share rises: ally 6
            // against own 20 gives ratio 30, so 50%. The first moveCount idle generals and 30 to
            // 40% of the gold move there.
            if (ownPower != 0 && stayedHome != 0 && weakestAlly != -1 && cities[weakestAlly].buckets[0].size() > 5) {
                if (idleCount == 0) {
                    idleCount = 1;
                }
                int ratio = weakestCount * 100 / idleCount;
                int roll = GameCanvas.randomUpTo(100);
                if (ratio < 10 && 80 > GameCanvas.randomUpTo(100) || ratio >= 10 && ratio < 20 && 70 > roll
                        || ratio >= 20 && ratio < 30 && 60 > roll || ratio >= 30 && ratio < 40 && 50 > roll
                        || ratio >= 40 && ratio < 50 && 40 > roll || ratio >= 50 && ratio < 60 && 30 > roll) {
                    this.selectedFlags = new boolean[tileData.buckets[0].size()];
                    int moveCount = GameCanvas.randomRange(1,
                            (tileData.buckets[0].size() + cities[weakestAlly].buckets[0].size()) / 2);
                    for (int j = 0; j < moveCount; j++) {
                        this.selectedFlags[j] = true;
                    }
                    int gold = GameCanvas.randomRange(tileData.gold * 30 / 100, tileData.gold * 40 / 100);
                    moveTroops(tileData.id, weakestAlly, (short) gold);
                }
            }
            int generalCount = tileData.buckets[0].size();
            int canFortify = 1;
            int canDevelop = 1;
            // One round per idle general at the start. Each round may handle a prisoner, search,
            // recruit once, top up troops once after that recruit, and develop. Each action uses
            // up a general by moving them to busy.
            for (int round = 0; round < generalCount; round++) {
                if (tileData.buckets[3].size() > 0) {
                    byte prisoner = findBestGeneral(tileData, (byte) 3, (byte) 2, true);
                    int max = Math.max(generalStats[prisoner][0], generalStats[prisoner][1]);
                    byte persuader;
                    if (60 > GameCanvas.randomUpTo(100)
                            && (persuader = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1) {
                        int roll = GameCanvas.randomUpTo(100);
                        // A prisoner whose best stat is over 90 is always persuaded. Lower stats
                        // are persuaded with falling odds down to 75%, and executed otherwise.
                        // Best stat 85 means 95% persuasion and 5% execution.
                        if (90 < max && max <= 100 || 80 < max && max <= 90 && 95 > roll
                                || 70 < max && max <= 80 && 90 > roll || 60 < max && max <= 70 && 85 > roll
                                || 50 < max && max <= 60 && 80 > roll || max <= 50 && 75 > roll) {
                            if (persuader == -1) {
                                return;
                            }
                            // On the frontier the persuader is used up only when persuasion
                            // succeeds.
                            if (tryCapture(persuader, prisoner, tileData.id) == 1) {
                                transferTroops(persuader, tileData.id, tileData.id, (byte) 0, (byte) 1);
                            }
                        } else {
                            this.infoText = generalNames[prisoner] + messages[20];
                            System.out.println("\u65a9\u9996  \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u65a9\u9996");
                            showDialog();
                            transferTroops(prisoner, tileData.id, tileData.id, (byte) 3, (byte) 4);
                        }
                    }
                }
                byte searcher;
                if (tileData.buckets[2].size() > 0 && 50 > GameCanvas.randomUpTo(100)
                        && (searcher = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1) {
                    searchCity(searcher, tileData.id, tileData.id);
                    transferTroops(searcher, tileData.id, tileData.id, (byte) 0, (byte) 1);
                }
                byte recruiter;
                // Recruiting happens at most once per turn (canDevelop). It needs gold * 5 > 100,
                // that is gold above 20. When the cost is over 100, it is drawn at random between
                // 100 and the cost. gold loses a fifth of that amount.
                if (canDevelop != 0 && (recruiter = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1
                        && TileData.canContinue(tileData.buckets[0], tileData.buckets[1])
                        && 50 > GameCanvas.randomUpTo(100) && tileData.gold * 5 > 100) {
                    canDevelop = 0;
                    int cost;
                    if ((cost = applyRecruitCost(recruiter, tileData)) > 100) {
                        cost = GameCanvas.randomRange(100, cost);
                    }
                    tileData.gold -= cost / 5;
                    tileData.soldiers += cost;
                    transferTroops(recruiter, tileData.id, tileData.id, (byte) 0, (byte) 1);
                }
                byte trainer;
                // Topping up runs only after a recruit in the same turn, and at most once. Each
                // general below 100 is filled to 100 if soldiers cover the gap. For example, troops
                // 70 and soldiers 50: the gap of 30 is paid, leaving soldiers 20.
                if (canDevelop == 0 && canFortify != 0
                        && (trainer = findBestGeneral(tileData, (byte) 0, (byte) 0, false)) != -1
                        && TileData.canContinue(tileData.buckets[0], tileData.buckets[1])
                        && tileData.soldiers > 0 && 80 > GameCanvas.randomUpTo(100)) {
                    canFortify = 0;
                    new Vector();
                    for (int j = 0; j < tileData.buckets[0].size(); j++) {
                        byte[] entry = (byte[]) tileData.buckets[0].elementAt(j);
                        int missing;
                        if ((missing = 100 - entry[1]) > 0 && missing < tileData.soldiers) {
                            entry[1] = 100;
                            tileData.soldiers -= missing;
                        }
                    }
                    for (int j = 0; j < tileData.buckets[1].size(); j++) {
                        byte[] entry = (byte[]) tileData.buckets[1].elementAt(j);
                        int missing;
                        if ((missing = 100 - entry[1]) > 0 && missing < tileData.soldiers) {
                            entry[1] = 100;
                            tileData.soldiers -= missing;
                        }
                    }
                    transferTroops(trainer, tileData.id, tileData.id, (byte) 0, (byte) 1);
                }
                byte developer;
                // Development spends between half and twice the general's column 0, capped by
                // gold, and only while development is below 1000.
                if ((developer = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1
                        && 80 > GameCanvas.randomUpTo(100) && tileData.gold > generalStats[developer][0]
                        && tileData.development < 1000) {
                    applyRecruit(developer, tileData, (short) GameCanvas.randomRange(generalStats[developer][0] / 2,
                            Math.min(tileData.gold, 2 * generalStats[developer][0])));
                    transferTroops(developer, tileData.id, tileData.id, (byte) 0, (byte) 1);
                }
            }
            // Generals still idle after the rounds each search once. All busy generals are then
            // freed again, leaving the city ready for the next month.
            for (int i = 0; i < tileData.buckets[0].size(); i++) {
                searchCity(((byte[]) tileData.buckets[0].elementAt(i))[0], tileData.id, tileData.id);
            }
            transferTroops((byte) -1, tileData.id, tileData.id, (byte) 1, (byte) 0);
            return;
        }
        // An interior city may send generals to its weakest ally when that ally has more than 3
        // idle generals. The chance falls from 80% to 20% as the ally's share climbs through 100,
        // 200 and 300% of this city's idle count. It moves 1 to idle - 1 generals and 30 to 60% of
        // the gold.
        if (ownPower != 0 && weakestAlly != -1 && cities[weakestAlly].buckets[0].size() > 3) {
            if (idleCount == 0) {
                idleCount = 1;
            }
            int ratio = weakestCount * 100 / idleCount;
            int roll = GameCanvas.randomUpTo(100);
            if (ratio < 100 && 80 > roll || ratio >= 100 && ratio < 200 && 60 > roll
                    || ratio >= 200 && ratio < 300 && 40 > roll || ratio >= 300 && ratio < 400 && 20 > roll) {
                this.selectedFlags = new boolean[tileData.buckets[0].size()];
                int moveCount = GameCanvas.randomRange(1, tileData.buckets[0].size() - 1);
                for (int j = 0; j < moveCount; j++) {
                    this.selectedFlags[j] = true;
                }
                int gold = GameCanvas.randomRange(tileData.gold * 30 / 100, tileData.gold * 60 / 100);
                moveTroops(tileData.id, weakestAlly, (short) gold);
            }
        }
        int generalCount = tileData.buckets[0].size();
        int canFortify = 1;
        int canDevelop = 1;
        // Interior rounds try persuasion at 50% instead of 60%, and develop before recruiting.
        for (int round = 0; round < generalCount; round++) {
            if (tileData.buckets[3].size() > 0) {
                byte prisoner = findBestGeneral(tileData, (byte) 3, (byte) 2, true);
                int max = Math.max(generalStats[prisoner][0], generalStats[prisoner][1]);
                byte persuader;
                if (50 > GameCanvas.randomUpTo(100)
                        && (persuader = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1) {
                    int roll = GameCanvas.randomUpTo(100);
                    if (90 < max && max <= 100 || 80 < max && max <= 90 && 95 > roll
                            || 70 < max && max <= 80 && 90 > roll || 60 < max && max <= 70 && 85 > roll
                            || 50 < max && max <= 60 && 80 > roll || max <= 50 && 75 > roll) {
                        if (persuader == -1) {
                            return;
                        }
                        // In the interior the persuader is used up whether or not persuasion
                        // succeeds.
                        tryCapture(persuader, prisoner, tileData.id);
                        transferTroops(persuader, tileData.id, tileData.id, (byte) 0, (byte) 1);
                    } else {
                        this.infoText = generalNames[prisoner] + messages[20];
                        System.out.println("\u65a9\u9996  \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u65a9\u9996");
                        showDialog();
                        transferTroops(prisoner, tileData.id, tileData.id, (byte) 3, (byte) 4);
                    }
                }
            }
            byte searcher;
            if (tileData.buckets[2].size() > 0 && 50 > GameCanvas.randomUpTo(100)
                    && (searcher = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1) {
                searchCity(searcher, tileData.id, tileData.id);
                transferTroops(searcher, tileData.id, tileData.id, (byte) 0, (byte) 1);
            }
            byte developer;
            if ((developer = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1
                    && 80 > GameCanvas.randomUpTo(100) && tileData.gold > generalStats[developer][0]
                    && tileData.development < 1000) {
                applyRecruit(developer, tileData, (short) GameCanvas.randomRange(generalStats[developer][0] / 2,
                        Math.min(tileData.gold, 2 * generalStats[developer][0])));
                transferTroops(developer, tileData.id, tileData.id, (byte) 0, (byte) 1);
            }
            byte recruiter;
            if (canDevelop != 0 && (recruiter = findBestGeneral(tileData, (byte) 0, (byte) 0, true)) != -1
                    && TileData.canContinue(tileData.buckets[0], tileData.buckets[1])
                    && 50 > GameCanvas.randomUpTo(100) && tileData.gold * 5 > 100) {
                canDevelop = 0;
                int cost;
                if ((cost = applyRecruitCost(recruiter, tileData)) > 100) {
                    cost = GameCanvas.randomRange(100, cost);
                }
                tileData.gold -= cost / 5;
                tileData.soldiers += cost;
                transferTroops(recruiter, tileData.id, tileData.id, (byte) 0, (byte) 1);
            }
            byte trainer;
            if (canDevelop == 0 && canFortify != 0
                    && (trainer = findBestGeneral(tileData, (byte) 0, (byte) 0, false)) != -1
                    && TileData.canContinue(tileData.buckets[0], tileData.buckets[1])
                    && tileData.soldiers > 0 && 80 > GameCanvas.randomUpTo(100)) {
                canFortify = 0;
                new Vector();
                for (int j = 0; j < tileData.buckets[0].size(); j++) {
                    byte[] entry = (byte[]) tileData.buckets[0].elementAt(j);
                    int missing;
                    if ((missing = 100 - entry[1]) > 0 && missing < tileData.soldiers) {
                        entry[1] = 100;
                        tileData.soldiers -= missing;
                    }
                }
                for (int j = 0; j < tileData.buckets[1].size(); j++) {
                    byte[] entry = (byte[]) tileData.buckets[1].elementAt(j);
                    int missing;
                    if ((missing = 100 - entry[1]) > 0 && missing < tileData.soldiers) {
                        entry[1] = 100;
                        tileData.soldiers -= missing;
                    }
                }
                transferTroops(trainer, tileData.id, tileData.id, (byte) 0, (byte) 1);
            }
        }
        // Same closing step as the frontier branch: leftover idle generals search, then every busy
        // general becomes idle.
        for (int i = 0; i < tileData.buckets[0].size(); i++) {
            searchCity(((byte[]) tileData.buckets[0].elementAt(i))[0], tileData.id, tileData.id);
        }
        transferTroops((byte) -1, tileData.id, tileData.id, (byte) 1, (byte) 0);
    }
}
