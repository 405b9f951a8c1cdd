/*
 * Runs the whole game on one canvas: a thread repaints about every 139 ms, and each paint
 * dispatches on screenState (logo, main menu, map, battle, exit) and subState, so logic and
 * drawing share one call. keyPressed stores a key that handlers consume by writing 8888. Map play
 * reads tile layers and StoryEvent records from packed resources, steps the hero tile by tile and
 * starts events or random battles; battles queue one command per member, order actors by agility
 * and settle each animation in applyHit. Counters and scratch values are shared fields, so a
 * callee can overwrite a caller's loop counter. Progress lives in one record store entry.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable, and every field is public state read and written across screens,
 * so what most fields mean depends on which screenState and subState are active.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Fixed at 176 by 208 in the constructor; viewCols and viewRows then become 11 and 13 whole
	 * 16-pixel tiles.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int viewCols;
	public static int viewRows;
	/**
	 * Hero offset in tiles from the camera corner: loadMap subtracts these, plus one border tile,
	 * from the hero position to place the view, and getMoveState compares against them to decide
	 * whether a step scrolls the map.
	 */
	public static int viewOffsetX;
	public static int viewOffsetY;
	/**
	 * Characters per line in the message box; drawMessage both skips and draws text with this
	 * width, so pages stay aligned when it changes.
	 */
	public static int charsPerLine = 10;
	/**
	 * Static so it outlives the canvas; run loops while it is true, and the exit screen clears it
	 * after its 15 frames, which ends the thread and destroys the midlet.
	 */
	public static boolean runFlag; // 游戏是否执行中的旗标
	/**
	 * Shared loop counters. findItemSlot uses only loopIndex2, while sortBattleOrder and many
	 * drawing methods use both, so any loop that calls another method must check which counter the
	 * callee writes.
	 */
	public int loopIndex; // 回圈变数
	public int loopIndex2;
	/**
	 * Scratch values reused by many methods within one frame; their contents only hold until the
	 * next method that writes them.
	 */
	public int tempA; // 临时变数
	public int tempB;
	public int tempFlag;
	public Image mapTiles; // 地图
	public Image[] spriteSheets; // 角色、怪物
	public Image roleSprite;
	public Image npcSprite; // NPC
	public Image logoImage; // LOGO
	public Image titleImage; // 标题
	public Image slotIcons; // 小头像
	public Image equipmentIcon; // 道具图档
	public Image skullIcon; // 骷颅
	public Image triangleIcon; // 箭头
	/**
	 * 0 logo sequence, 1 main menu, 2 map, 3 battle, 100 exit screen; drawScreen switches on it
	 * every frame.
	 */
	public int screenState = 0; // 目前页面
	public int subState = 0; // 子页面
	/**
	 * While true, drawScreen calls step on events[activeEvent] after the screen is drawn, and
	 * drawGameScreen ignores walking and menu keys.
	 */
	public boolean eventPending = false; // 事件执行状态
	public boolean messageShown = false; // 对话框状态
	/**
	 * Last pressed key. 8888 means none: handlers write it back after acting so a press is handled
	 * once, while direction keys stay set until keyReleased so walking repeats.
	 */
	public int keyCode = 0; // 按键
	/**
	 * A newline forces a line break and '&' is not drawn but restarts the line's character count;
	 * drawStoryPage and drawWrappedText both follow these rules.
	 */
	public String storyText = "剧情介绍\n游戏剧情紧接前作，当黑暗魔法的力量被封印后，世界再度恢复了平静，本作中的主角斯尔德在魔法学院学习了十年却不能施展任何魔法，但他最大的愿望是成为伟大的魔法师，在一位神秘人物的指点下，斯尔德意外的邂逅了公主，并获得了黑暗魔法，但这一切却只是一个巨大阴谋的开始&……\n\n规则介绍\n本游戏为角色扮演类型游戏，游戏不仅延续了前作精美的画面、超大的地图、创新的熟练度升级系统，还增加了更为丰富的剧情设定，同时加入了召唤系统，主角在掌握了黑暗魔法后，便可施展召唤亡灵的法术，战斗中可召唤亡灵参与战斗，不同的亡灵能力各不相同，有攻击力强的、有防御力强的，还有魔法型亡灵，亡灵可以跟随主角一块升级提升自身能力\n\n操作说明\n方向键 人物移动\n右软键 人物&菜单/取消\n左软键 系统菜单\n数字键5 确定/对话\n客服电话\n0000-000&00000\n客服E-mail\nhelp@stu&dio.example\n";
	public String creditsText = "发行\n示例工作室\nwww.stud&io.example\n开发\nAlex\nE-mail\nalex&@studio.example";
	public String thankYouText = "感谢使用示例工作室产品，请访问www.&studio.example获得更多快乐!";
	public int mapId; // 地图编号
	public short mapWidth = 0; // 地图的横跨格数
	public short mapHeight = 0; // 地图的纵跨格数
	/**
	 * Size of combatMap in tiles; both stay 0 until loadCombatMap runs, so drawCombatMap draws
	 * nothing before any combat map is loaded.
	 */
	public byte combatMapWidth = 0;
	public byte combatMapHeight = 0;
	/**
	 * Tile indices only, indexed [x][y]; the walk and overlay bytes stored in combat map files are
	 * decoded and dropped.
	 */
	public byte[][] combatMap = null; // 战斗地图图素数据
	/**
	 * Map layers, all indexed [x][y] and sized mapWidth by mapHeight by loadMap: mapData holds
	 * tile indices into mapTiles, walkableMask is 0 for passable cells, and overlayMap holds an
	 * npcSprite column or a negative value for none.
	 */
	public byte[][] mapData = null; // 地图图素
	public byte[][] walkableMask = null; // 障碍层
	public byte[][] overlayMap = null; // 对象层
	/**
	 * Five enemy kinds read from the map file. Random encounters pick among the first
	 * enemyTypeCount entries, and entries of 3 or more get their sprite sheets loaded into
	 * spriteSheets at that index.
	 */
	public byte[] enemyGroups = new byte[5]; // 敌人编号(会用到的敌人)
	public byte enemyGroupCount; // 需要载入图档的敌人数
	/**
	 * Encounter chance per finished step, in thousandths for rollChance; loadMap stores the file
	 * byte times 10, so a byte of 5 gives 50, a 5% chance.
	 */
	public short encounterRate = 0; // 遇敌机率
	public byte enemyTypeCount; // 敌人出现的种类总数
	/**
	 * Tiles per row of mapTiles, its width / 16; tile index n sits at column n % this and row n /
	 * this.
	 */
	public int mapTilesPerRow; // 地图图档一行有几张图
	public StoryEvent[] events = null;
	/**
	 * Index into events of the event being run, or -1 when findEventAt matched none.
	 */
	public byte activeEvent = -1; // 事件编号
	public byte eventCount = 0;
	/**
	 * Hero tile coordinates on the map; saveGame stores each as a single byte.
	 */
	public short playerX = 0; // 角色的X座标
	public short playerY = 0; // 角色的Y座标
	/**
	 * Pixel offset of the step in progress, changing by 4 per frame and reset to 0 when the step
	 * completes.
	 */
	public byte moveOffsetX = 0; // 角色移动位移值X
	public byte moveOffsetY = 0; // 角色移动位移值Y
	/**
	 * 1 standing, 2 walking one tile; updateMovement returns it to 1 after four frames.
	 */
	public byte moveState = 1; // 移动的状态
	/**
	 * 1 down, 2 up, 3 right, 4 left; drawHero uses (facing - 1) * 48 to pick its sprite block and
	 * getMoveState switches on it.
	 */
	public byte facing = 4; // 面向
	/**
	 * Frames into the current step, 0 to 3; input is read only while it is 0.
	 */
	public byte moveStep = 0; // 移动步骤
	/**
	 * Cumulative experience thresholds built by initData; a member of level L levels up once its
	 * experience reaches expTable[L - 1], and levelling stops at 50.
	 */
	public int[] expTable = new int[50];
	/**
	 * Progress bytes cleared by initStats and written whole into the save record.
	 */
	public byte[] flags = new byte[200];
	/**
	 * One row per party member. Column 0 is presence: 0 absent, 1 active, 2 revived this round and
	 * skipping its turn. 1 level, 2 HP, 3 MP, 4 max HP, 5 max MP, 6 attack, 7 defense, 8 agility,
	 * 9 magic. 10-15 are growth added to 4-9 on level up. 16/17 are attack/defense hit counters
	 * and 18/19 attack/defense proficiency. 20-23 are battleCommands ids in partNames order, 24-26
	 * learned spell flags, 27-29 spell MP costs and 30-32 spell power. Row 2 is the summon and is
	 * repointed at a row of summonStats while one is active.
	 */
	public short[][] heroStats = new short[3][33];
	/**
	 * Alias of whichever stats row the open panel edits, not a copy, so writes through it change
	 * heroStats or summonStats directly. On the map the equipment and magic panels reuse the row
	 * chosen by the last status screen frame.
	 */
	public short[] currentStats;
	/**
	 * Index 2 is the active summon's experience in battle and is copied back to summonExp after a
	 * win; the status screen also overwrites it to show the selected slot's experience.
	 */
	public int[] heroExp = new int[3];
	public String[] heroNames = new String[5];
	/**
	 * Indexed like heroNames: even columns are the three spell names and odd columns their
	 * descriptions, so spell i is at [i * 2] and its text at [i * 2 + 1].
	 */
	public String[][] heroSkills = new String[5][6];
	/**
	 * Stored stats of the three summon kinds, indexed by summonKind, in the same column layout as
	 * heroStats. Status slots 2-4 show rows 0-2.
	 */
	public short[][] summonStats = new short[3][33];
	/**
	 * Experience of each summon kind; useItem copies the summoned kind's value into heroExp[2].
	 */
	public int[] summonExp = new int[3];
	/**
	 * Column 0 is the owned count and column 1 the effect amount for ids up to 45. Rows from 46
	 * hold spell proficiency: row 46 + slot * 3 + spell keeps the level in column 0 and casts
	 * since the last rise in column 1. Only column 0 goes into the save record.
	 */
	public short[][] itemCounts = new short[70][2];
	/**
	 * Column 0 name, column 1 description. Ids 0-19 are consumables shown by the item panel, 20-44
	 * equipment split by range into hand, body, feet and head, and 45 the entry that only takes
	 * equipment off.
	 */
	public String[][] itemNames = new String[46][2];
	// 敌人资料: 0 HP, 1 攻击, 2 防御, 3 敏捷, 4 经验值, 5 掉落物品, 6 掉落率, 7 掉落物品2, 8 掉落率2, 9 最低伤害, 10 连续攻击机率
	public short[][] enemyStats = new short[15][11];
	/**
	 * When the last sleep ended; run subtracts it from the current time to learn how long the
	 * frame's work took.
	 */
	public long frameStartTime;
	public long timeSpent = 0L; // 本帧需要休眠的时间
	/**
	 * Counts exit screen frames; 15 frames at the 139 ms pace is about two seconds.
	 */
	public int frameCounter = 0; // 帧数计算器
	/**
	 * Holds the pressed key while a message box is open so the screen beneath sees 8888.
	 */
	public int heldKey;
	/**
	 * Used two ways in drawLogoSequence: as the time a stage began, then overwritten with the
	 * milliseconds still left to sleep, then reset to the current time.
	 */
	public long timestamp;
	/**
	 * Set by the new-adventure entry; drawGameScreen runs event 1 when the first map's transition
	 * ends and clears it.
	 */
	public byte pendingOpening = 0; // 进入地图后执行开场事件
	public byte menuCursor = 0; // 主菜单的选择光标
	/**
	 * Cycles 0-3 and selects the frame style drawTabHeader uses, so the main menu highlight pulses
	 * each frame.
	 */
	public int animFrame = 0;
	public String[] mainMenuItems = { "新的冒险", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" };
	/**
	 * Page of storyText or creditsText shown; each page is ten wrapped lines.
	 */
	public int textPage = 0;
	/**
	 * Indexed by mapId - 1, so map ids run from 1 to 14.
	 */
	public String[] mapNames = { "魔法树林", "罗园城", "下水道", "皇宫", "狩猎场", "迦林村", "精灵森林",
			"波罗村", "火龙洞", "地狱之穴", "黑暗宫殿外", "失落的教堂", "黑暗宫殿", "黑暗宫殿后殿" };
	/**
	 * 0 and 1 status panel, 2 equipment, 3 and 4 items, 5 magic.
	 */
	public byte subMenuState;
	public byte transitionStep = 0; // 画面转换步骤
	public byte pauseCursor = 0; // 游戏选单的光标
	public String[] pauseMenuItems = { "返回游戏", "保存进度", "读取进度", "退出游戏" };
	/**
	 * Map tile at the top-left of the drawn grid; loadMap may clamp it to -1 or lower on small
	 * maps, and drawMapTiles fills cells outside the map with black.
	 */
	public int viewX = 0; // 摄影机X座标
	public int viewY = 0; // 摄影机Y座标
	public short tileX;
	public short tileY;
	/**
	 * Pixel cursor for the current tile, shared by drawMapTiles and drawCombatMap.
	 */
	public short drawX = 0; // 绘图开始座标
	public short drawY = 0;
	/**
	 * Column and row of the current tile inside its sheet.
	 */
	public int x;
	public int y;
	/**
	 * Tile range drawn this frame, set by drawHud to the camera corner plus viewCols or viewRows
	 * and two border tiles; getMoveState reads the end values.
	 */
	public short firstTileX; // 绘制的图素开始座标
	public short firstTileY;
	public short lastTileX; // 绘制的图素结束座标
	public short lastTileY;
	/**
	 * Pixel origin of the tile grid: -16 so one border tile sits off screen, shifted by the step
	 * offset when the map scrolls.
	 */
	public short heroScreenX;
	public short heroScreenY;
	/**
	 * Selected party slot. In the status screen 0 and 1 are members and 2 to 4 the three summon
	 * kinds; in battle it is the row 0 to 2 being commanded or acting.
	 */
	public short heroSlot = 0; // 目前选择的角色
	public short menuCursorSecondary = 0;
	public String[] equipSlotNames = { "装备", "物品", "魔法" };
	public byte equipSelect = 0; // 装备选择光标
	public byte equipMode = 0; // 装备模式
	public byte equipScroll = 0; // 滚动位置
	public byte equipSub = 0;
	public String[] partNames = { "头", "手", "身", "足" };
	public byte itemScroll = 0;
	public byte itemCursor = 0;
	public byte itemChoice = 0;
	public byte magicCursor = 0;
	/**
	 * Actors of one round in turn order: 0 to 2 are heroStats rows and 10 to 12 are battleUnits
	 * slots plus 10, ordered by sortBattleOrder.
	 */
	public byte[] battleOrder = new byte[6]; // 战斗行动顺序
	/**
	 * Target is a heroStats row 0 to 2 or an enemy slot plus 10. Action is -1 attack, 0 to 16 an
	 * item, 17 to 19 a summon and 24 to 26 a spell.
	 */
	public byte[][] battleCommands = new byte[3][2]; // 我方每人的指令: 0 目标, 1 行动
	/**
	 * Number of valid battleOrder entries.
	 */
	public byte battleSize = 0;
	/**
	 * Position in battleOrder of the actor now animating.
	 */
	public byte battleIndex = 0;
	/**
	 * Column 0 is the enemy kind, where a value below 3 marks an empty slot, and columns 1-4 copy
	 * enemyStats columns 0-3.
	 */
	public short[][] battleUnits = new short[3][6]; // 0 种类, 1 HP, 2 攻击, 3 防御, 4 敏捷
	// 战斗单位位置: 0-2 我方, 3-5 敌方
	public short[][] unitPositions = { { 110, 65 }, { 135, 103 }, { 130, 141 }, { 18, 62 }, { 15, 98 },
			{ 33, 129 } };
	/**
	 * 0 battle goes on, 1 victory, 2 party wiped, as returned by checkBattleEnd.
	 */
	public byte battleResult = 0;
	/**
	 * Summon kind 0-2 placed on row 2 of heroStats, -1 when none; startBattle resets it.
	 */
	public int summonKind = -1;
	/**
	 * Frames of the opening wipe; once it reaches 4, later visits to subState 0 skip the wipe.
	 */
	public byte battleStep;
	/**
	 * Target cursor during target selection, in the battleCommands target numbering.
	 */
	public byte battleCursor = 0;
	/**
	 * 0 attack, 1 item, 2 magic; decides what drawTargetSelect highlights and queues.
	 */
	public byte battleMode = 0;
	/**
	 * Slot to restore after a panel or the target cursor temporarily changes heroSlot.
	 */
	public byte savedHero;
	/**
	 * Frame counter of the action being animated; applyHit and drawKnockout set it back to 0.
	 */
	public byte attackPhase;
	public short damage; // 伤害值
	/**
	 * Party row an enemy is attacking, -1 between enemy actions; the turn drawing skips this row
	 * so the attack animation can draw it.
	 */
	public byte targetIndex = -1;
	/**
	 * 1 while the knockout animation plays after a unit drops to 0 HP; drawBattleTurn then calls
	 * drawKnockout instead of acting.
	 */
	public byte turnFlag = 0;
	/**
	 * One colour per spell slot 0-2 for the falling spell effect.
	 */
	public int[] elementColors = { 0xC2FF99, 0x99BBFF, 0xFFFF00 }; // 属性颜色
	/**
	 * Shared by encounters, enemy targeting and rollChance.
	 */
	public static Random random = new Random(); // 产生随机数
	/**
	 * Grows the acting unit's ring, stepping through 0, 2, 4, 6.
	 */
	public byte shakeOffset = 0;
	/**
	 * Battle command cursor 0-4, matching drawCommandMenu entries.
	 */
	public byte menuIndex = 0;
	public int heroDrawX;
	public int heroDrawY;
	public int heroFrameX;
	public short loadState = 0;
	/**
	 * Last decoded tile record (tile, walk byte, overlay); a run repeats it, so it must survive
	 * from cell to cell.
	 */
	public byte[] tileBuffer = new byte[3];
	public String dialogText;
	/**
	 * Message page, two lines per page; drawMessage closes the box when it runs past the text.
	 */
	public int dialogScroll;
	/**
	 * Column of slotIcons shown beside the message, drawn only for 0 to 11; -1 shows none.
	 */
	public int dialogIcon;
	/**
	 * Frame 0-3 of the 8-pixel arrow strip in triangleIcon; every arrow drawn advances it, so
	 * arrows on one screen share a single cycle.
	 */
	public byte textTick = 0;

	/**
	 * Fills the fixed tables, called from run before the first frame: member and summon names with
	 * spell texts, item names with effect amounts, enemy rows 3 to 14 and the experience curve.
	 * Item ids left unset keep null names and zero amounts.
	 */
	public final void initData() {
		heroNames[0] = "斯尔德";
		heroSkills[0][0] = "血龙术";
		heroSkills[0][1] = "召唤血龙";
		heroSkills[0][2] = "行尸术";
		heroSkills[0][3] = "召唤行尸";
		heroSkills[0][4] = "暗灵术";
		heroSkills[0][5] = "召唤暗灵";

		heroNames[1] = "葡灵丝";
		heroSkills[1][0] = "闪电术";
		heroSkills[1][1] = "电系魔法，威力相对较弱";
		heroSkills[1][2] = "雷电术";
		heroSkills[1][3] = "电系魔法，杀伤力较高";
		heroSkills[1][4] = "晴天霹雳";
		heroSkills[1][5] = "最强电系魔法，杀伤力极高";

		heroNames[2] = "血龙";
		heroSkills[2][0] = "";
		heroSkills[2][1] = "";
		heroSkills[2][2] = "";
		heroSkills[2][3] = "";
		heroSkills[2][4] = "";
		heroSkills[2][5] = "";

		heroNames[3] = "行尸";
		heroSkills[3][0] = "地裂术";
		heroSkills[3][1] = "土系魔法，威力相对较弱";
		heroSkills[3][2] = "土崩术";
		heroSkills[3][3] = "土系魔法，杀伤力较高";
		heroSkills[3][4] = "山崩地裂";
		heroSkills[3][5] = "最强土系魔法，杀伤力极高";

		heroNames[4] = "暗灵";
		heroSkills[4][0] = "暴风术";
		heroSkills[4][1] = "凤系魔法，威力相对较弱";
		heroSkills[4][2] = "飓风术";
		heroSkills[4][3] = "凤系魔法，杀伤力较高";
		heroSkills[4][4] = "龙卷风";
		heroSkills[4][5] = "最强凤系魔法，杀伤力极高";

		itemNames[0][0] = "面包";
		itemNames[0][1] = "生命+20";
		itemCounts[0][1] = 20;

		itemNames[1][0] = "肉干";
		itemNames[1][1] = "生命+40";
		itemCounts[1][1] = 40;

		itemNames[2][0] = "巧克力";
		itemNames[2][1] = "生命+60";
		itemCounts[2][1] = 60;

		itemNames[4][0] = "魔法树叶";
		itemNames[4][1] = "魔力+20";
		itemCounts[4][1] = 20;

		itemNames[5][0] = "幸运泉水";
		itemNames[5][1] = "魔力+50";
		itemCounts[5][1] = 50;

		itemNames[7][0] = "六芒星";
		itemNames[7][1] = "生命,魔力+30";
		itemCounts[7][1] = 30;

		itemNames[8][0] = "天使光环";
		itemNames[8][1] = "生命,魔力+50";
		itemCounts[8][1] = 50;

		itemNames[9][0] = "生命之光";
		itemNames[9][1] = "增加生命上限3";
		itemCounts[9][1] = 3;

		itemNames[10][0] = "魔力之光";
		itemNames[10][1] = "增加魔力上限3";
		itemCounts[10][1] = 3;

		itemNames[11][0] = "战神之光";
		itemNames[11][1] = "增加攻击力2";
		itemCounts[11][1] = 2;

		itemNames[12][0] = "铜壁之光";
		itemNames[12][1] = "增加防御力2";
		itemCounts[12][1] = 2;

		itemNames[13][0] = "风神之光";
		itemNames[13][1] = "增加敏捷2";
		itemCounts[13][1] = 2;

		itemNames[14][0] = "水晶之光";
		itemNames[14][1] = "增加魔法2";
		itemCounts[14][1] = 2;

		itemNames[20][0] = "青铜剑";
		itemNames[20][1] = "攻击力1";
		itemCounts[20][1] = 1;

		itemNames[21][0] = "白金剑";
		itemNames[21][1] = "攻击力6";
		itemCounts[21][1] = 6;

		itemNames[22][0] = "光之剑";
		itemNames[22][1] = "攻击力14";
		itemCounts[22][1] = 14;

		itemNames[23][0] = "黑暗之剑";
		itemNames[23][1] = "攻击力30";
		itemCounts[23][1] = 30;

		itemNames[24][0] = "爆炸锤";
		itemNames[24][1] = "攻击力50";
		itemCounts[24][1] = 50;

		itemNames[28][0] = "士兵铠甲";
		itemNames[28][1] = "防御1";
		itemCounts[28][1] = 1;

		itemNames[29][0] = "骑士铠甲";
		itemNames[29][1] = "防御8";
		itemCounts[29][1] = 8;

		itemNames[30][0] = "国王铠甲";
		itemNames[30][1] = "防御25";
		itemCounts[30][1] = 25;

		itemNames[36][0] = "风之翼";
		itemNames[36][1] = "敏捷2";
		itemCounts[36][1] = 2;

		itemNames[37][0] = "龙之翼";
		itemNames[37][1] = "敏捷11";
		itemCounts[37][1] = 11;

		itemNames[38][0] = "亡灵之靴";
		itemNames[38][1] = "敏捷25";
		itemCounts[38][1] = 25;

		itemNames[41][0] = "元素之帽";
		itemNames[41][1] = "魔法5";
		itemCounts[41][1] = 5;

		itemNames[42][0] = "黑暗之帽";
		itemNames[42][1] = "魔法20";
		itemCounts[42][1] = 20;

		itemNames[45][0] = "卸载装备";
		itemNames[45][1] = itemNames[45][0];

		// Kinds 0 to 2 get no row; addBattleUnit treats kind values below 3 as empty slots, so
		// real enemies start at kind 3.
		enemyStats[3][0] = 10;
		enemyStats[3][1] = 6;
		enemyStats[3][2] = 2;
		enemyStats[3][3] = 2;
		enemyStats[3][4] = 2;
		enemyStats[3][5] = 0;
		enemyStats[3][6] = 250;
		enemyStats[3][7] = 4;
		enemyStats[3][8] = 150;
		enemyStats[3][9] = 1;
		enemyStats[3][10] = 100;

		enemyStats[4][0] = 20;
		enemyStats[4][1] = 15;
		enemyStats[4][2] = 3;
		enemyStats[4][3] = 5;
		enemyStats[4][4] = 4;
		enemyStats[4][5] = 0;
		enemyStats[4][6] = 250;
		enemyStats[4][7] = 4;
		enemyStats[4][8] = 200;
		enemyStats[4][9] = 1;
		enemyStats[4][10] = 101;

		enemyStats[5][0] = 70;
		enemyStats[5][1] = 28;
		enemyStats[5][2] = 3;
		enemyStats[5][3] = 11;
		enemyStats[5][4] = 20;
		enemyStats[5][5] = 9;
		enemyStats[5][6] = 100;
		enemyStats[5][7] = 10;
		enemyStats[5][8] = 100;
		enemyStats[5][9] = 3;
		enemyStats[5][10] = 102;

		enemyStats[6][0] = 60;
		enemyStats[6][1] = 30;
		enemyStats[6][2] = 10;
		enemyStats[6][3] = 19;
		enemyStats[6][4] = 8;
		enemyStats[6][5] = 1;
		enemyStats[6][6] = 250;
		enemyStats[6][7] = 14;
		enemyStats[6][8] = 15;
		enemyStats[6][9] = 2;
		enemyStats[6][10] = 103;

		enemyStats[7][0] = 90;
		enemyStats[7][1] = 48;
		enemyStats[7][2] = 18;
		enemyStats[7][3] = 26;
		enemyStats[7][4] = 10;
		enemyStats[7][5] = 4;
		enemyStats[7][6] = 200;
		enemyStats[7][7] = 1;
		enemyStats[7][8] = 250;
		enemyStats[7][9] = 2;
		enemyStats[7][10] = 104;

		enemyStats[8][0] = 150;
		enemyStats[8][1] = 65;
		enemyStats[8][2] = 24;
		enemyStats[8][3] = 34;
		enemyStats[8][4] = 12;
		enemyStats[8][5] = 1;
		enemyStats[8][6] = 200;
		enemyStats[8][7] = 11;
		enemyStats[8][8] = 12;
		enemyStats[8][9] = 3;
		enemyStats[8][10] = 105;

		enemyStats[9][0] = 210;
		enemyStats[9][1] = 83;
		enemyStats[9][2] = 30;
		enemyStats[9][3] = 40;
		enemyStats[9][4] = 14;
		enemyStats[9][5] = 9;
		enemyStats[9][6] = 100;
		enemyStats[9][7] = 10;
		enemyStats[9][8] = 100;
		enemyStats[9][9] = 5;
		enemyStats[9][10] = 106;

		enemyStats[10][0] = 280;
		enemyStats[10][1] = 100;
		enemyStats[10][2] = 38;
		enemyStats[10][3] = 55;
		enemyStats[10][4] = 16;
		enemyStats[10][5] = 1;
		enemyStats[10][6] = 180;
		enemyStats[10][7] = 12;
		enemyStats[10][8] = 15;
		enemyStats[10][9] = 8;
		enemyStats[10][10] = 107;

		enemyStats[11][0] = 200;
		enemyStats[11][1] = 80;
		enemyStats[11][2] = 26;
		enemyStats[11][3] = 50;
		enemyStats[11][4] = 18;
		enemyStats[11][5] = 1;
		enemyStats[11][6] = 200;
		enemyStats[11][7] = 4;
		enemyStats[11][8] = 250;
		enemyStats[11][9] = 5;
		enemyStats[11][10] = 108;

		enemyStats[12][0] = 350;
		enemyStats[12][1] = 150;
		enemyStats[12][2] = 45;
		enemyStats[12][3] = 68;
		enemyStats[12][4] = 20;
		enemyStats[12][5] = 2;
		enemyStats[12][6] = 200;
		enemyStats[12][7] = 5;
		enemyStats[12][8] = 200;
		enemyStats[12][9] = 5;
		enemyStats[12][10] = 109;

		enemyStats[13][0] = 600;
		enemyStats[13][1] = 220;
		enemyStats[13][2] = 70;
		enemyStats[13][3] = 90;
		enemyStats[13][4] = 20;
		enemyStats[13][5] = 9;
		enemyStats[13][6] = 15;
		enemyStats[13][7] = 12;
		enemyStats[13][8] = 12;
		enemyStats[13][9] = 10;
		enemyStats[13][10] = 110;

		// Kind 14 gives no experience, and its drop chances of 0 mean rollChance never succeeds
		// for it.
		enemyStats[14][0] = 9999;
		enemyStats[14][1] = 350;
		enemyStats[14][2] = 120;
		enemyStats[14][3] = 100;
		enemyStats[14][4] = 0;
		enemyStats[14][5] = 0;
		enemyStats[14][6] = 0;
		enemyStats[14][7] = 0;
		enemyStats[14][8] = 0;
		enemyStats[14][9] = 15;
		enemyStats[14][10] = 111;

		// Each level's gap grows by a fifth with integer division: gaps 30, 36, 43, 51 give totals
		// 30, 66, 109, 160, so a level 1 member needs 30 experience and expTable[3] is 160.
		expTable[0] = 30;
		tempB = expTable[0];
		for (loopIndex = 1; loopIndex < 50; loopIndex++) {
			// 每级所需经验增加 20%
			tempB += tempB * 2 / 10;

			// 更新过的总经验值累计
			expTable[loopIndex] = expTable[loopIndex - 1] + tempB;
		}
	}

	/**
	 * Resets progress for a new game: member 0 at level 1 and present, member 1 at level 4 but
	 * absent, the three summons at level 4, owned counts and proficiency levels zeroed and flags
	 * cleared. Effect amounts in itemCounts column 1 are left alone, so initData must already have
	 * run.
	 */
	public final void initStats() {
		heroExp[0] = 0;
		heroStats[0][0] = 1;
		heroStats[0][1] = 1;
		heroStats[0][2] = 20;
		heroStats[0][3] = 7;
		heroStats[0][4] = 20;
		heroStats[0][5] = 7;
		heroStats[0][6] = 5;
		heroStats[0][7] = 3;
		heroStats[0][8] = 1;
		heroStats[0][9] = 1;
		heroStats[0][10] = 3;
		heroStats[0][11] = 1;
		heroStats[0][12] = 2;
		heroStats[0][13] = 2;
		heroStats[0][14] = 1;
		heroStats[0][15] = 0;
		heroStats[0][16] = 0;
		heroStats[0][17] = 0;
		heroStats[0][18] = 0;
		heroStats[0][19] = 0;
		heroStats[0][20] = 0;
		heroStats[0][21] = 0;
		heroStats[0][22] = 0;
		heroStats[0][23] = 0;
		heroStats[0][24] = 0;
		heroStats[0][25] = 0;
		heroStats[0][26] = 0;
		// Spell MP costs; member 0 keeps power 0 in columns 30-32 because its spells summon rather
		// than deal damage.
		heroStats[0][27] = 12;
		heroStats[0][28] = 10;
		heroStats[0][29] = 14;
		heroStats[0][30] = 0;
		heroStats[0][31] = 0;
		heroStats[0][32] = 0;
		// Member 1 starts with exactly the level 4 threshold.
		heroExp[1] = expTable[3];
		// Column 0 at 0 keeps member 1 out of the party, the status tabs and battle, though the
		// rest of its row is filled.
		heroStats[1][0] = 0;
		heroStats[1][1] = 4;
		heroStats[1][2] = 25;
		heroStats[1][3] = 25;
		heroStats[1][4] = 25;
		heroStats[1][5] = 25;
		heroStats[1][6] = 9;
		heroStats[1][7] = 6;
		heroStats[1][8] = 12;
		heroStats[1][9] = 15;
		heroStats[1][10] = 2;
		heroStats[1][11] = 3;
		heroStats[1][12] = 1;
		heroStats[1][13] = 1;
		heroStats[1][14] = 2;
		heroStats[1][15] = 2;
		heroStats[1][16] = 0;
		heroStats[1][17] = 0;
		heroStats[1][18] = 0;
		heroStats[1][19] = 0;
		heroStats[1][20] = 0;
		heroStats[1][21] = 0;
		heroStats[1][22] = 0;
		heroStats[1][23] = 0;
		heroStats[1][24] = 0;
		heroStats[1][25] = 0;
		heroStats[1][26] = 0;
		heroStats[1][27] = 12;
		heroStats[1][28] = 28;
		heroStats[1][29] = 38;
		heroStats[1][30] = 30;
		heroStats[1][31] = 60;
		heroStats[1][32] = 100;
		// Summon rows follow the heroStats layout and start absent; useItem sets column 0 to 1 on
		// the row it summons.
		summonExp[0] = expTable[3];
		summonStats[0][0] = 0;
		summonStats[0][1] = 4;
		summonStats[0][2] = 32;
		summonStats[0][3] = 0;
		summonStats[0][4] = 32;
		summonStats[0][5] = 0;
		summonStats[0][6] = 22;
		summonStats[0][7] = 14;
		summonStats[0][8] = 12;
		// The first summon kind has no MP and no spell costs.
		summonStats[0][9] = 0;
		summonStats[0][10] = 2;
		summonStats[0][11] = 0;
		summonStats[0][12] = 3;
		summonStats[0][13] = 2;
		summonStats[0][14] = 2;
		summonStats[0][15] = 1;
		summonStats[0][16] = 0;
		summonStats[0][17] = 0;
		summonStats[0][18] = 0;
		summonStats[0][19] = 0;
		summonStats[0][20] = 0;
		summonStats[0][21] = 0;
		summonStats[0][22] = 0;
		summonStats[0][23] = 0;
		summonStats[0][24] = 0;
		summonStats[0][25] = 0;
		summonStats[0][26] = 0;
		summonStats[0][27] = 0;
		summonStats[0][28] = 0;
		summonStats[0][29] = 0;
		summonStats[0][30] = 0;
		summonStats[0][31] = 0;
		summonStats[0][32] = 0;
		summonExp[1] = expTable[3];
		summonStats[1][0] = 0;
		summonStats[1][1] = 4;
		summonStats[1][2] = 35;
		summonStats[1][3] = 12;
		summonStats[1][4] = 35;
		summonStats[1][5] = 12;
		summonStats[1][6] = 8;
		summonStats[1][7] = 20;
		summonStats[1][8] = 7;
		summonStats[1][9] = 7;
		summonStats[1][10] = 2;
		summonStats[1][11] = 2;
		summonStats[1][12] = 1;
		summonStats[1][13] = 3;
		summonStats[1][14] = 1;
		summonStats[1][15] = 2;
		summonStats[1][16] = 0;
		summonStats[1][17] = 0;
		summonStats[1][18] = 0;
		summonStats[1][19] = 0;
		summonStats[1][20] = 0;
		summonStats[1][21] = 0;
		summonStats[1][22] = 0;
		summonStats[1][23] = 0;
		summonStats[1][24] = 0;
		summonStats[1][25] = 0;
		summonStats[1][26] = 0;
		summonStats[1][27] = 12;
		summonStats[1][28] = 20;
		summonStats[1][29] = 28;
		summonStats[1][30] = 20;
		summonStats[1][31] = 30;
		summonStats[1][32] = 50;
		summonExp[2] = expTable[3];
		summonStats[2][0] = 0;
		summonStats[2][1] = 4;
		summonStats[2][2] = 18;
		summonStats[2][3] = 28;
		summonStats[2][4] = 18;
		summonStats[2][5] = 28;
		summonStats[2][6] = 5;
		summonStats[2][7] = 7;
		summonStats[2][8] = 15;
		summonStats[2][9] = 15;
		summonStats[2][10] = 1;
		summonStats[2][11] = 3;
		summonStats[2][12] = 1;
		summonStats[2][13] = 1;
		summonStats[2][14] = 3;
		summonStats[2][15] = 3;
		summonStats[2][16] = 0;
		summonStats[2][17] = 0;
		summonStats[2][18] = 0;
		summonStats[2][19] = 0;
		summonStats[2][20] = 0;
		summonStats[2][21] = 0;
		summonStats[2][22] = 0;
		summonStats[2][23] = 0;
		summonStats[2][24] = 0;
		summonStats[2][25] = 0;
		summonStats[2][26] = 0;
		summonStats[2][27] = 10;
		summonStats[2][28] = 30;
		summonStats[2][29] = 50;
		summonStats[2][30] = 40;
		summonStats[2][31] = 88;
		summonStats[2][32] = 200;

		// 清除所有物品数量
		for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {
			// Clears owned counts and spell proficiency levels, which share this array from row
			// 46; the unequip entry then gets a count of 1 so findItemSlot always lists it in the
			// equipment range.
			itemCounts[loopIndex][0] = 0;
		}

		// 卸载装备
		itemCounts[45][0] = 1;
		for (loopIndex = 0; loopIndex < 200; loopIndex++) {
			flags[loopIndex] = 0;
		}
	}

	/**
	 * Sets defaults and the fixed screen geometry, then starts the game thread last so run never
	 * sees unset fields; game tables are filled later by initData on that thread.
	 */
	public GameCanvas() {
		runFlag = true;
		mapTiles = null;
		spriteSheets = new Image[15];
		roleSprite = null;
		slotIcons = null;
		equipmentIcon = null;
		keyCode = 8888;
		mapWidth = 0;
		mapHeight = 0;
		mapData = null;
		walkableMask = null;
		overlayMap = null;
		mapId = 2;
		playerX = 3;
		playerY = 3;
		moveOffsetX = 0;
		moveOffsetY = 0;
		moveState = 1;
		facing = 1;
		moveStep = 0;
		// Screen size is fixed rather than read from the canvas; with 16-pixel tiles this gives 11
		// columns and 13 rows.
		screenHeight = 208;
		screenWidth = 176;
		viewRows = screenHeight / 16;
		viewCols = screenWidth / 16;
		viewOffsetX = 5;
		viewOffsetY = 7;

		new Thread(this).start();
	}

	/**
	 * Each frame's logic runs from here, inside the paint that the game thread forces through
	 * serviceRepaints.
	 */
	public final void paint(Graphics g) {
		drawScreen(g);
	}

	// run主要控制帧率
	public final void run() {
		// Runs on the game thread before the first frame, so tables are filled before any screen
		// reads them.
		initData();
		screenState = 0;
		subState = 0;
		while (runFlag) {
			try {
				refreshScreen();
				// Sleeps whatever remains of a 139 ms frame: if refresh took 40 ms the thread
				// sleeps 99 ms. A late frame still sleeps 20 ms, and so does the first one, since
				// frameStartTime is still 0.
				timeSpent = 139L - (System.currentTimeMillis() - frameStartTime);
				if (timeSpent <= 0L) {
					timeSpent = 20L;
				}
				Thread.sleep(timeSpent);
				frameStartTime = System.currentTimeMillis();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Reached once runFlag is false, after the exit screen.
		if (GameMidlet.midlet != null) {
			GameMidlet.midlet.destroyApp(true);
		}
	}

	/**
	 * Drops any pending key when the canvas is hidden, so a key held at that moment is not acted
	 * on afterwards.
	 */
	public final void hideNotify() {
		keyCode = 8888;
	}

	// 刷新屏幕绘图
	private void refreshScreen() {
		repaint();
		serviceRepaints();
	}

	// 画面绘图
	private void drawScreen(Graphics g) {
		// While a message box is open, the key is parked in heldKey and hidden from the screen
		// handlers. The screen under the box still draws but ignores input, and the key is
		// restored below for updateMessage only. The event step runs after the screen and before
		// the box, so anything it draws or opens lands on top.
		if (messageShown) {
			heldKey = keyCode;
			keyCode = 8888;
		}
		switch (screenState) {
		case 0:
			drawLogoSequence(g);
			break;
		case 1:
			drawMainMenu(g);
			break;
		case 2:
			drawGameScreen(g);
			break;
		case 3:
			drawBattle(g);
			break;
		// 结束画面
		case 100:
			if (frameCounter < 15) {
				g.setColor(0x000000);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				setDefaultFont(g);
				drawWrappedText(g, thankYouText, 2, 5, 0, 100, 10);
				frameCounter++;
			} else {
				runFlag = false;
			}
			break;
		}
		// A running event gets its step with the graphics every frame after the screen is drawn,
		// while eventPending stays set.
		if (eventPending) {
			events[activeEvent].step(this, g);
		}
		if (messageShown) {
			keyCode = heldKey;
			updateMessage();
			drawMessage(g);
			heldKey = 8888;
		}
	}

	// 游戏画面启动画面序列
	private void drawLogoSequence(Graphics g) {
		switch (subState++) {
		case 0:
			try {
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				logoImage = Image.createImage("/logo1.png");
				// Shift binds looser than subtraction, so this is (screenWidth - width) / 2,
				// centring the logo.
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight
						- logoImage.getHeight() >> 1, Graphics.TOP + Graphics.LEFT);
				// 记录时间参数
				timestamp = System.currentTimeMillis();
			} catch (Exception e) {
			}
			break;
		case 1:
			try {
				// Sprites are unpacked from /comdata.dat while the first logo is on screen; a
				// failure anywhere in the stage only skips the rest of it.
				roleSprite = loadImage("role.png", "/comdata.dat");
				npcSprite = loadImage("npc.png", "/comdata.dat");
				logoImage = Image.createImage("/logo2.png");
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight
						- logoImage.getHeight() >> 1, Graphics.TOP + Graphics.LEFT);

				// 暂停一下让玩家看一下画面
				try {
					// timestamp becomes the milliseconds left of a 3 second showing: if stage 0
					// ran at 0 and loading ended at 1200, the thread sleeps 1800. The sleep
					// happens inside paint, so drawing and input pause for that time.
					timestamp = 3000 - (System.currentTimeMillis() - timestamp);
					if (timestamp > 0) {
						Thread.sleep(timestamp);
					}
				} catch (Exception e) {
				}
				System.gc();
				// 记录时间参数
				timestamp = System.currentTimeMillis();
			} catch (Exception e) {
			}
			break;
		case 2:
			try {
				logoImage = null;
				System.gc();
				slotIcons = loadImage("head.png", "/comdata.dat");

				equipmentIcon = loadImage("equipmentico.png", "/comdata.dat");

				skullIcon = loadImage("skull.png", "/comdata.dat");

				triangleIcon = loadImage("triangle.png", "/comdata.dat");

				// 角色绘图材料
				for (loopIndex = 0; loopIndex < 3; loopIndex++) {
					// Sheets 0 to 2 are the party's idle, attack and cast sheets that drawUnit
					// selects by frame; enemy sheets go to higher slots in loadMap.
					spriteSheets[loopIndex] = loadImage(loopIndex + ".png", "/edata1.dat");
				}

				System.gc();

				// 暂停一下让玩家看一下画面
				try {
					timestamp = 3000 - (System.currentTimeMillis() - timestamp);
					if (timestamp > 0) {
						Thread.sleep(timestamp);
					}
				} catch (Exception e) {
				}

				// 已经载入过标题就不再重新载入了
				if (titleImage == null) {
					try {
						// mapTiles is nulled before the title image is read; loadMap reads map.png
						// again only when mapTiles is null.
						mapTiles = null; // 清除地图图素材料
						titleImage = loadImage("title.png", "/bigdata.dat");
					} catch (Exception e) {
					}
				}
				g.drawImage(titleImage, 0, 0, Graphics.TOP + Graphics.LEFT);

				// 记录标题开始绘制的时间参数
				timestamp = System.currentTimeMillis();
			} catch (Exception e) {
			}
			break;
		case 3:
			// Clearing mapTiles here makes the next loadMap read map.png again.
			mapTiles = null;
			try {
				// Keeps the title up for at least 2 seconds from when it was drawn.
				timestamp = 2000 - (System.currentTimeMillis() - timestamp);
				if (timestamp > 0) {
					Thread.sleep(timestamp);
				}
			} catch (Exception e) {
			}
			screenState = 1;
			subState = 0;

			// 主菜单光标
			menuCursor = 0;
			break;
		}
	}

	// 以指定颜色绘制框线及两侧横线
	public final void drawFrame(Graphics g, int x, int y, int width, int height, int type) {
		g.setColor(type);
		g.drawRect(x, y, width, height);
		g.drawLine(0, y + 9, x, y + 9);
		g.drawLine(0, y + height - 9, x, y + height - 9);
		g.drawLine(x + width, y + 9, screenWidth, y + 9);
		g.drawLine(x + width, y + height - 9, screenWidth, y + height - 9);
	}

	// 选项底色，4种框线闪烁方式
	public final void drawTabHeader(Graphics g, int y, int type) {
		int width = 66, height = 20, x = (screenWidth >> 1) - (width >> 1);
		g.setColor(0xFFA03E);
		g.fillRect(x, y, width, height);
		switch (type) {
		case 0:
			drawFrame(g, x - 3, y - 3, width + 6, height + 6, 0xDE5400);
			g.setColor(0xFE870B);
			g.drawRect(x, y, width, height);
			g.drawLine(0, y + 10, x, y + 10);
			g.drawLine(x + width, y + 10, screenWidth, y + 10);
			break;
		case 1:
			drawFrame(g, x - 3, y - 3, width + 6, height + 6, 0xDE5400);
			drawFrame(g, x - 6, y - 6, width + 12, height + 12, 0xAE4201);
			break;
		case 2:
			drawFrame(g, x - 6, y - 6, width + 12, height + 12, 0xAE4201);
			drawFrame(g, x - 9, y - 9, width + 18, height + 18, 0x752C00);
			break;
		case 3:
			g.setColor(0xFE870B);
			g.drawRect(x, y, width, height);
			g.drawLine(0, y + 10, x, y + 10);
			g.drawLine(x + width, y + 10, screenWidth, y + 10);
			drawFrame(g, x - 9, y - 9, width + 18, height + 18, 0x752C00);
			break;
		}
	}

	// 主选单画面
	private void drawMainMenu(Graphics g) {
		// subState 0 is the menu itself; a choice sets subState to menuCursor + 1, so the order of
		// mainMenuItems must match cases 1-5.
		switch (subState) {
		case 0:// 主选单

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			// The highlight sits 2 pixels above the item text, which is drawn every 32 pixels from
			// y 25.
			drawTabHeader(g, 25 + menuCursor * 32 - 2, animFrame);

			// 标题底色的闪烁效果，animFrame共4种闪烁效果
			animFrame = (animFrame + 1) % 4;

			setDefaultFont(g);

			// 绘制主选单文字
			for (loopIndex = 0; loopIndex < 5; loopIndex++) {
				g.setColor(150, 127, 100);
				if (loopIndex == menuCursor) {
					g.setColor(0x000000);
				}
				g.drawString(mainMenuItems[loopIndex], screenWidth >> 1, 25 + loopIndex * 32,
						Graphics.TOP | Graphics.HCENTER);
			}

			// -6 and 53 confirm, -2 and -1 move down and up with wraparound; keyPressed also turns
			// -5 and -10 into 53.
			switch (keyCode) {
			case -6:
			case 53:
				subState = menuCursor + 1; // 设定要绘制的子页面
				keyCode = 8888;
				break;
			case -2:
				if (menuCursor < 4) {
					menuCursor++;
				} else {
					menuCursor = 0;
				}
				keyCode = 8888;
				break;
			case -1:
				if (menuCursor > 0) {
					menuCursor--;
				} else {
					menuCursor = 4;
				}
				keyCode = 8888;
				break;
			}
			break;

		case 1:// 新的冒险
			// 角色资料归零
			initStats();

			// This first loadMap call only switches to the map screen's loading state; the
			// position set just below is read when the map actually loads on a later frame, so
			// this order works.
			loadMap(1);

			facing = 2;
			playerX = 7;
			playerY = 12;

			// Makes drawGameScreen run event 1 when the first map finishes its transition.
			pendingOpening = 1;
			break;

		case 2:// 继续游戏
			// Frees the title image; drawLogoSequence reloads it when it is null.
			titleImage = null;
			// On success loadGame has already switched to the map loading screen; with no save it
			// shows a message and the menu returns.
			if (loadGame() == 0) {// 传回0表示没有进度
				subState = 0;
			}
			break;

		case 3:// 游戏介绍
			if (drawStoryPage(g, storyText) != 0) {
				subState = 0;
			}
			break;

		case 4:// 制作人名单
			if (drawStoryPage(g, creditsText) != 0) {
				subState = 0;
			}
			break;

		// Quitting goes through the exit screen, starting its frame count from 0.
		case 5:
			screenState = 100;
			frameCounter = 0;
			break;
		}
	}

	// 文字说明画面，传回1表示返回选单
	public final byte drawStoryPage(Graphics g, String s) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x63C5FF);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

		g.setClip(0, 0, screenWidth, screenHeight);
		setDefaultFont(g);

		// 找出目前页面的开始字元
		int lineCount = 0;
		int charCount = 0;
		int index;
		// Counts wrapped lines until ten lines per page reach textPage: a line ends after 10
		// characters or at a newline, and '&' restarts the count. With textPage 1 the loop stops
		// right after the tenth line ends.
		for (index = 0; index < s.length() && lineCount / 10 < textPage; index++) {
			if (++charCount >= 10 || s.charAt(index) == '\n') {
				lineCount++;
				charCount = 0;
			}
			if (s.charAt(index) == '&') {
				charCount = 0;
			}
		}

		// If the scan ran off the end, the page is past the text, so the page number steps back
		// and nothing is drawn this frame.
		if (index < s.length()) {
			// Ten lines of ten characters from x 9, y 2.
			drawWrappedText(g, s, 9, 2, index, 10, 10);
		} else {
			textPage--;// 已经到最后一页再按翻页会恢复上一页
		}

		switch (keyCode) {
		case -7:// 返回选单
			return 1;
		case -6:
		case -2:
		case 53:
			if (index < s.length()) {// 到最后一页按翻页不会让页数继续增加
				textPage++;
			}
			break;
		case -1:
			if (textPage > 0) {
				textPage--;
			}
			break;
		}
		// Every key is consumed here, including ones no case handles.
		keyCode = 8888;

		g.setColor(0x63C5FF);
		g.drawRect(138, 186, 34, 18);
		g.drawString("返回", 140, 188, Graphics.TOP | Graphics.LEFT);

		return 0;
	}

	// 游戏画面
	private void drawGameScreen(Graphics g) {
		// 0 walking on the map, 1 character menu, 2 system menu, 3 one frame naming the map being
		// entered, 4 the loading and opening transition.
		switch (subState) {
		case 0:// 游戏画面的子流程
			// Walking and menu keys are ignored while a message or an event is active, and the
			// menus open only while the hero is standing.
			if (!messageShown && !eventPending) {
				updateMovement();
				if (moveState == 1) {
					switch (keyCode) {
					case -7:
						subState = 1;
						subMenuState = 0;
						keyCode = 8888;
						heroSlot = 0;
						break;
					case -6:
						subState = 2;
						subMenuState = 0;
						keyCode = 8888;
						break;
					}
				}
			}
			drawHud(g);
			break;
		case 1:// 人物选单模式
			drawSubScreen(g);
			break;
		case 2:// 系统选单模式
			drawHud(g);
			drawPauseMenu(g);
			break;
		case 3:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			setDefaultFont(g);
			g.drawString("正在进入", screenWidth >> 1, 66, Graphics.TOP | Graphics.HCENTER);
			// Drawn for one frame before subState 4 does the file loading, so the name stays
			// visible while the load blocks.
			g.drawString(mapNames[mapId - 1], screenWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER);
			subState = 4;
			transitionStep = 0;
			break;
		case 4:
			// loadState is 1 here, set by the first loadMap call, so this call reads the files.
			if (transitionStep == 0) {
				loadMap(mapId);
			}
			drawHud(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			// Two black halves slide apart by screenWidth / 20, 8 pixels, per step; at step 5 the
			// left half starts at x -40 and the right at 128, and after 10 frames the map screen
			// takes over.
			g.fillRect(0 - screenWidth / 20 * transitionStep, 0, screenWidth >> 1, screenHeight);
			g.fillRect((screenWidth >> 1) + screenWidth / 20 * transitionStep, 0, screenWidth >> 1,
					screenHeight);
			transitionStep++;

			if (transitionStep >= 10) {
				subState = 0;

				// pendingOpening is set only by the new-adventure entry, so event 1 runs once,
				// after the first map is fully shown.
				if (pendingOpening == 1) {
					activeEvent = 1;
					events[activeEvent].step(this, null);
					pendingOpening = 0;
				}
			}
			break;
		}
	}

	/**
	 * System menu drawn over the map. Save keeps the menu open and shows a message, load goes to
	 * the loading screen through loadGame, and quit frees the map and returns to the main menu.
	 */
	public final void drawPauseMenu(Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int x = 54, y = 43, width = 72, height = 82;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Fills the box with an ARGB colour through DirectGraphics, which plain Graphics cannot
		// set.
		dg.setARGBColor(-667733104);
		g.fillRect(x, y, width, height);
		g.setColor(0xffff00);
		g.drawRect(x, y, width, height);
		setDefaultFont(g);
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			g.setColor(0xffffff);
			if (loopIndex == pauseCursor) {
				g.setColor(0xffff00);
			}
			g.drawString(pauseMenuItems[loopIndex], x + 4, y + 5 + loopIndex * 18, Graphics.TOP
					| Graphics.LEFT);
		}

		switch (keyCode) {
		case -7:
			subState = 0;
			break;
		case -6:
		case 53:
			switch (pauseCursor) {
			case 0:// 返回游戏
				subState = 0;
				break;
			case 1:// 存档
				saveGame();
				break;
			case 2:// 读取
				loadGame();
				break;
			case 3:// 退出
				clearMap();
				screenState = 1;
				subState = 0;
				break;
			}
			break;
		case -2:
			// The cursor wraps over the four entries in both directions.
			pauseCursor = (byte) ((pauseCursor + 1) % 4);
			break;
		case -1:
			pauseCursor = (pauseCursor == 0 ? (byte) 3 : (byte) (pauseCursor - 1));
			break;
		}
		keyCode = 8888;
	}

	// 地图画面绘制
	public final void drawHud(Graphics g) {
		// 可视地图偏移修正
		drawX = (short) (-moveOffsetX - 16);
		drawY = (short) (-moveOffsetY - 16);

		heroScreenX = drawX;
		heroScreenY = drawY;

		// Drawing covers the camera's tiles plus one extra on each side: starting 16 pixels off
		// screen and spanning viewCols + 2 (13) columns and viewRows + 2 (15) rows.
		firstTileX = (short) viewX;
		firstTileY = (short) viewY;

		// 计算画面绘制的开头与结尾座标
		lastTileX = (short) (firstTileX + viewCols + 2);
		lastTileY = (short) (firstTileY + viewRows + 2);

		// getMoveState inside drawMapTiles reads the lastTile values set just above.
		drawMapTiles(g);
		// 角色绘图
		drawHero(g);
	}

	// 人物选单画面
	public final void drawSubScreen(Graphics g) {
		setDefaultFont(g);
		switch (subMenuState) {
		case 0:// 状态画面
		case 1:
			drawHud(g);
			drawStatusPanel(g);
			break;
		case 2:// 装备画面
			drawHud(g);
			drawEquipPanel(g);
			break;
		case 3:
		case 4:// 物品画面
			drawHud(g);
			drawItemPanel(g);
			break;
		case 5:// 魔法画面
			drawHud(g);
			drawMagicPanel(g);
			break;
		}
	}

	// 角色状态画面
	public final void drawStatusPanel(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(56, 61, 101);
		g.fillRect(6, 49, 164, 155);
		g.setColor(0xffff00);
		g.drawRoundRect(5, 48, 165, 156, 12, 12);

		for (loopIndex = 0; loopIndex < 5; loopIndex++) {
			g.setClip(0, 0, screenWidth, 48);
			g.setColor(124, 65, 67);
			g.fillRoundRect(15 + loopIndex * 30, 2, 23, 100, 12, 12);
			g.setColor(0xffff00);
			g.drawRoundRect(15 + loopIndex * 30, 2, 23, 100, 12, 12);

			if (loopIndex == heroSlot) {
				// Clips to an 8-pixel window and slides the arrow strip by textTick frames to
				// animate it.
				g.setClip(23 + loopIndex * 30, 7, 8, 8);
				g.drawImage(triangleIcon, 23 + loopIndex * 30 - textTick * 8, 7, Graphics.TOP
						| Graphics.LEFT);
			}

			g.setClip(15 + loopIndex * 30 + 4, 18, 16, 30);
			if (loopIndex < 2 && heroStats[loopIndex][0] > 0) {
				switch (loopIndex) {
				case 0:
					g.drawImage(roleSprite, 15 + loopIndex * 30 + 4, 18, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					// Member 1's sprite starts 96 pixels into npcSprite.
					g.drawImage(npcSprite, 15 + loopIndex * 30 + 4 - 96, 18, Graphics.TOP
							| Graphics.LEFT);
					break;
				}
			}

			// 已学会召唤时显示召唤兽
			if (loopIndex > 1 && heroStats[0][24] == 1) {
				// Summon slot n shows column n of spriteSheets[0], 24 pixels per column: the image
				// is shifted left by n * 24 inside a clip 22 wide.
				g.setClip(15 + loopIndex * 30 + 4 - 3, 18, 22, 30);
				g.drawImage(spriteSheets[0], 15 + loopIndex * 30 + 4 - loopIndex * 24 - 3, 18,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		textTick = (byte) ((textTick + 1) % 4);

		g.setClip(0, 0, screenWidth, screenHeight);
		setDefaultFont(g);
		g.setColor(0xffffff);

		// Picks the row to show and writes the slot's experience into heroExp[2] for display;
		// currentStats keeps pointing at this row for the equipment and magic panels.
		if (heroSlot < 2) {
			currentStats = heroStats[heroSlot];
			heroExp[2] = heroExp[heroSlot];
		} else {
			currentStats = summonStats[heroSlot - 2];
			heroExp[2] = summonExp[heroSlot - 2];
		}

		g.drawString("等级 " + currentStats[1], 80, 52, Graphics.TOP | Graphics.LEFT);
		g.drawString("经验 " + heroExp[2], 80, 71, Graphics.TOP | Graphics.LEFT);

		g.drawString("生命 " + currentStats[2] + "/" + currentStats[4], 65, 90, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("法力 " + currentStats[3] + "/" + currentStats[5], 65, 109, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("攻击 " + currentStats[6], 65, 128, Graphics.TOP | Graphics.LEFT);
		g.drawString("防御 " + currentStats[7], 65, 147, Graphics.TOP | Graphics.LEFT);
		g.drawString("敏捷 " + currentStats[8], 65, 166, Graphics.TOP | Graphics.LEFT);
		g.drawString("魔法 " + currentStats[9], 65, 185, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xffff00);
		g.drawRoundRect(-2, 59, 67, 18, 8, 8);

		// 头像
		g.setClip(0, 60, 16, 16);
		// Portrait column: the member index for slots 0-1, column 11 for every summon.
		g.drawImage(slotIcons, 0 - (heroSlot < 2 ? heroSlot : 11) * 16, 60, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(0xffffff);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(heroNames[heroSlot], 17, 61, Graphics.TOP | Graphics.LEFT);

		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffff00);
			g.drawRect(-1, 97 + 30 * loopIndex, 50, 23);
			g.setColor(0x000000);
			g.fillRect(0, 97 + 30 * loopIndex + 1, 48, 21);
			g.setColor(0xffffff);
			if (menuCursorSecondary == loopIndex) {
				g.setColor(0xffff00);
			}
			g.drawString(equipSlotNames[loopIndex], 14, 100 + loopIndex * 30, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(1, 102 + 30 * loopIndex + 2, 11, 11);
			g.drawImage(equipmentIcon, 1 - 11 * loopIndex, 102 + 30 * loopIndex + 2, Graphics.TOP
					| Graphics.LEFT);
		}

		switch (keyCode) {
		case -7:
			subState = 0;
			break;
		case -6:
		case 53:
			switch (menuCursorSecondary) {
			case 0:
				subMenuState = 2;
				break;
			case 1:
				subMenuState = 3;
				break;
			case 2:
				subMenuState = 5;
				break;
			}
			break;
		// Right moves 0 to 1 only if member 1 is present, 1 to the summons only if they are
		// learned, and 4 wraps to 0.
		case -4:
			switch (heroSlot) {
			case 0:
				if (heroStats[1][0] == 1) {
					heroSlot = 1;
				}
				break;
			case 1:
				if (heroStats[0][24] == 1) {
					heroSlot = 2;
					break;
				}
				heroSlot = 0;
				break;
			case 2:
			case 3:
				heroSlot++;
				break;
			case 4:
				heroSlot = 0;
				break;
			}
			break;
		// Left from 0 jumps to slot 4 when summons are learned, otherwise to member 1 if present;
		// other slots step back one.
		case -3:
			switch (heroSlot) {
			case 0:
				if (heroStats[0][24] == 1) {
					heroSlot = 4;
					break;
				}
				if (heroStats[1][0] == 1) {
					heroSlot = 1;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				heroSlot--;
				break;
			}
			break;
		// The three side buttons cycle in both directions.
		case -2:
			switch (menuCursorSecondary) {
			case 0:
				menuCursorSecondary = 1;
				break;
			case 1:
				menuCursorSecondary = 2;
				break;
			case 2:
				menuCursorSecondary = 0;
				break;
			}
			break;
		case -1:
			switch (menuCursorSecondary) {
			case 0:
				menuCursorSecondary = 2;
				break;
			case 1:
				menuCursorSecondary = 0;
				break;
			case 2:
				menuCursorSecondary = 1;
				break;
			}
			break;
		}
		keyCode = 8888;
	}

	// 装备画面
	public final void drawEquipPanel(Graphics g) {
		// In battle the acting member's row is edited, heroStats[2] for the summon. heroSlot is
		// mapped to 2 + summonKind only for the sprite and names, and it is set back to 2 at the end
		// of this method.
		if (screenState == 3) {
			currentStats = heroStats[heroSlot];
		}
		if (screenState == 3 && heroSlot > 1) {
			heroSlot = (short) (summonKind + 2);
		}
		setDefaultFont(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(56, 61, 101);
		g.fillRoundRect(8, 5, 159, 82, 12, 12);
		g.fillRoundRect(8, 91, 159, 26, 12, 12);
		g.fillRoundRect(8, 121, 159, 83, 12, 12);
		g.setColor(0xffff00);
		g.drawRoundRect(8, 5, 159, 82, 12, 12);
		g.drawRoundRect(8, 91, 159, 26, 12, 12);
		g.drawRoundRect(8, 121, 159, 83, 12, 12);
		// 画面最右边角色绘图
		g.setClip(124, 33, 24, 36);
		g.drawImage(spriteSheets[0], 124 - heroSlot * 24, 33, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);

		// Lists head, hand, body and feet (equipSelect 0-3) with the item id stored in columns
		// 20-23, 0 meaning empty.
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			g.setColor(0xff, 0xff, 0xff);
			if (loopIndex == equipSelect) {
				g.setColor(0xff, 0x95, 0x00);

				g.setClip(15, 13 + loopIndex * 20, 8, 8);
				g.drawImage(triangleIcon, 15 - textTick * 8, 13 + loopIndex * 20, Graphics.TOP
						| Graphics.LEFT);
				textTick = (byte) ((textTick + 1) % 4);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			if (currentStats[20 + loopIndex] > 0) {
				g.drawString(partNames[loopIndex] + " " + itemNames[currentStats[20 + loopIndex]][0], 30,
						9 + 20 * loopIndex, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(partNames[loopIndex] + " 无", 30, 9 + 20 * loopIndex, Graphics.TOP
						| Graphics.LEFT);
			}
		}

		g.setColor(0xffffff);

		// The description box shows the equipped item in mode 0 and the highlighted owned item in
		// mode 1.
		if (equipMode == 0) {
			tempB = currentStats[20 + equipSelect];
		} else {
			tempB = findItemSlot(equipScroll + equipSub, 20, 45);
		}

		g.setColor(0xffff00);
		// 装备说明
		if (tempB <= 0) {
			g.drawString("无", 15, 97, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(itemNames[tempB][1], 15, 97, Graphics.TOP | Graphics.LEFT);
		}

		// Hand and body show attack and defense proficiency, columns 18 and 19.
		if (equipSelect == 1 || equipSelect == 2) {
			g.setColor(0xffff00);
			g.drawString("熟练度 " + currentStats[17 + equipSelect], 95, 97, Graphics.TOP
					| Graphics.LEFT);
		}

		short lineY = 125;

		// 持有的装备列表
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			g.setColor(0xffffff);
			tempB = findItemSlot(equipScroll + loopIndex, 20, 45);
			if (tempB < 0) {
				break;
			}
			if (loopIndex == equipSub && equipMode == 1) {
				g.setColor(250, 250, 10);
			}
			g.drawString(itemNames[tempB][0], 18, lineY, Graphics.TOP | Graphics.LEFT);
			if (tempB != 45) {
				g.drawString(String.valueOf(itemCounts[tempB][0]), 118, lineY + 1, Graphics.TOP
						| Graphics.RIGHT);
			}

			lineY += 20;
		}

		switch (keyCode) {
		case -7:
			if (screenState == 2) {
				subMenuState = 1;
			} else {
				subState = 1;
			}
			equipSelect = 0;
			equipMode = 0;
			equipScroll = 0;
			equipSub = 0;
			break;
		case -6:
		case 53:
			switch (equipMode) {
			case 0:
				equipMode = 1;
				break;
			case 1:
				// 装备变更确认
				String equipMsg = heroNames[heroSlot];
				tempB = currentStats[20 + equipSelect];
				tempA = findItemSlot(equipScroll + equipSub, 20, 45);
				// Ids map to slots by range: 20-27 hand, 28-35 body, 36-40 feet, 41-44 head. A
				// mismatch turns the message into a refusal and sets both ids to -1, so neither
				// the old nor the new item is touched.
				if (tempA >= 20 && tempA <= 27 && equipSelect != 1 || tempA >= 28 && tempA <= 35
						&& equipSelect != 2 || tempA >= 36 && tempA <= 40 && equipSelect != 3
						|| tempA >= 41 && tempA < 45 && equipSelect != 0) {
					equipMsg = itemNames[tempA][0] + "不能装在此位置！";
					tempA = tempB = -1;
				}

				// 卸下原有装备
				if (tempB >= 20) {
					applyItemBonus((byte) heroSlot, (byte) currentStats[20 + equipSelect], (byte) -1);

					itemCounts[currentStats[20 + equipSelect]][0]++;
					equipMsg += "卸下" + itemNames[currentStats[20 + equipSelect]][0] + "\n";

					currentStats[20 + equipSelect] = 0;
				}

				// 有新的装备
				if (tempA >= 20 && tempA != 45) {
					applyItemBonus((byte) heroSlot, (byte) tempA, (byte) 1);
					itemCounts[tempA][0]--;
					currentStats[20 + equipSelect] = (short) tempA;

					equipMsg += "装备上" + itemNames[tempA][0];
				}

				// The message shows only when the text is longer than two characters.
				if (equipMsg.length() > 2) {
					showMessage(equipMsg, -1);
				}
				equipSelect = 0;
				equipMode = 0;
				equipScroll = 0;
				equipSub = 0;
				break;
			}
			break;
		case -2:
			switch (equipMode) {
			case 0:
				if (equipSelect < 3) {
					equipSelect++;
				}
				break;
			case 1:
				// The cursor moves over the first three rows (equipSub 0-2); beyond that the list
				// scrolls, and only while another owned entry exists below.
				if (equipSub < 2 && findItemSlot(equipScroll + equipSub + 1, 20, 45) >= 0) {
					equipSub++;
				} else if (findItemSlot(equipScroll + equipSub + 1, 20, 45) >= 0) {
					equipScroll++;
				}
				break;
			}
			break;
		case -1:
			switch (equipMode) {
			case 0:
				if (equipSelect > 0) {
					equipSelect--;
				}
				break;
			case 1:
				if (equipSub > 0) {
					equipSub--;
				} else if (findItemSlot(equipScroll - 1, 20, 45) >= 0) {
					equipScroll--;
				}
				break;
			}
			break;
		}
		keyCode = 8888;

		// Puts back the battle row index that the start of the method replaced.
		if (screenState == 3 && heroSlot > 1) {
			heroSlot = 2;
		}
	}

	// 装备变更后的能力值增减
	public final void applyItemBonus(byte heroIdx, byte en, byte multiplier) {
		if (heroIdx > 1) {
			heroStats[2] = summonStats[heroIdx - 2];
			heroIdx = 2;
		}

		// 武器: 攻击
		if (en >= 20 && en <= 27) {
			heroStats[heroIdx][6] += itemCounts[en][1] * multiplier;
		}
		// 铠甲: 防御
		if (en >= 28 && en <= 35) {
			heroStats[heroIdx][7] += itemCounts[en][1] * multiplier;
		}
		// 足部: 敏捷
		if (en >= 36 && en <= 40) {
			heroStats[heroIdx][8] += itemCounts[en][1] * multiplier;
		}
		// 头部: 魔法
		if (en >= 41 && en <= 44) {
			heroStats[heroIdx][9] += itemCounts[en][1] * multiplier;
		}
	}

	// 物品画面
	public final void drawItemPanel(Graphics g) {
		setDefaultFont(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(56, 61, 101);
		g.fillRoundRect(8, 5, 159, 115, 12, 12);
		g.fillRoundRect(8, 121, 159, 83, 12, 12);
		g.setColor(0xffff00);
		g.drawRoundRect(8, 5, 159, 115, 12, 12);
		g.drawRoundRect(8, 121, 159, 83, 12, 12);

		short lineY = 9;

		for (loopIndex = 0; loopIndex < 5; loopIndex++) {
			g.setColor(0xffffff);
			tempB = findItemSlot(itemScroll + loopIndex, 0, 19);
			if (tempB < 0) {
				break;
			}// 什么也没有了
			if (loopIndex == itemCursor) {
				g.setClip(15, 13 + loopIndex * 20, 8, 8);
				g.drawImage(triangleIcon, 15 - textTick * 8, 13 + loopIndex * 20, Graphics.TOP
						| Graphics.LEFT);
				textTick = (byte) ((textTick + 1) % 4);

				g.setClip(0, 0, screenWidth, screenHeight);
				drawWrappedText(g, itemNames[tempB][1], 20, 125, 0, 2, 9);
				g.setColor(0xffff00);
			}
			g.drawString(itemNames[tempB][0], 26, lineY, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(itemCounts[tempB][0]), 146, lineY, Graphics.TOP
					| Graphics.RIGHT);
			lineY += 20;
		}

		switch (keyCode) {
		case -7:
			if (screenState == 2) {
				subMenuState = 1;
			} else {
				subState = 1;
			}

			itemScroll = 0;
			itemCursor = 0;
			break;
		case -6:
		case 53:
			// 使用物品
			itemChoice = (byte) findItemSlot(itemScroll + itemCursor, 0, 19);

			// No owned item at the cursor, so nothing is used.
			if (itemChoice < 0) {
				return;
			}

			if (screenState == 2) {
				useItem(itemChoice, (byte) heroSlot);

				// 消耗物品
				itemCounts[itemChoice][0]--;

				// 显示讯息窗
				showMessage(heroNames[heroSlot] + "使用了一个" + itemNames[itemChoice][0], -1);
			} else {
				// 战斗中需要先选择目标
				subState = 4;
				// 如果只剩一个, 光标移到上面 避免游标消失
				if (itemCounts[itemChoice][0] - 1 <= 0) {
					itemScroll = 0;
					itemCursor = 0;
				}
			}
			if (itemCounts[itemChoice][0] <= 0) {
				itemScroll = 0;
				itemCursor = 0;
			}
			break;
		case -2:
			if (itemCursor < 4 && findItemSlot(itemScroll + itemCursor + 1, 0, 19) >= 0) {
				itemCursor++;
			} else if (findItemSlot(itemScroll + itemCursor + 1, 0, 19) >= 0) {
				itemScroll++;
			}
			break;
		case -1:
			if (itemCursor > 0) {
				itemCursor--;
			} else if (findItemSlot(itemScroll - 1, 0, 19) >= 0) {
				itemScroll--;
			}
			break;
		}
		keyCode = 8888;
	}

	/** 对角色使用物品 */
	public final void useItem(byte en, byte hero) {
		if (hero < 2) {
			currentStats = heroStats[hero];
		}

		// A summon slot means a summonStats row on the map, but the live row 2 in battle.
		if (hero > 1) {
			if (screenState == 2) {
				currentStats = summonStats[hero - 2];
			} else {
				currentStats = heroStats[2];
			}
		}
		// 0 - 3 生命
		if (en >= 0 && en <= 3) {
			currentStats[2] += itemCounts[en][1];
		}
		// 4 - 6 魔力
		if (en >= 4 && en <= 6) {
			currentStats[3] += itemCounts[en][1];
		}
		// 7 - 8 生命、魔力
		if (en >= 7 && en <= 8) {
			currentStats[2] += itemCounts[en][1];
			currentStats[3] += itemCounts[en][1];
		}
		// 生命最大值限制
		if (currentStats[2] > currentStats[4]) {
			currentStats[2] = currentStats[4];
		}
		// 魔力最大值限制
		if (currentStats[3] > currentStats[5]) {
			currentStats[3] = currentStats[5];
		}
		// 9 - 14 能力值上限之增值
		if (en >= 9 && en <= 14) {
			currentStats[en - 5] += itemCounts[en][1];
		}
		// 17 以上 召唤
		if (en >= 17) {
			// Row 2 becomes an alias of the kind's stored row, so damage and MP use in battle
			// change summonStats directly.
			summonKind = en - 17;

			heroStats[2] = summonStats[summonKind];

			heroStats[2][0] = 1;

			// 防止召唤时生命值为0
			if (heroStats[2][2] == 0) {
				heroStats[2][2] = 1;
			}

			heroExp[2] = summonExp[summonKind];
		}
	}

	// 魔法画面
	public final void drawMagicPanel(Graphics g) {
		// In battle the skill list and sprite follow 2 + summonKind for the summon, while stats
		// come from the live row. The real slot is restored from savedHero at the end.
		if (screenState != 2) {
			currentStats = heroStats[heroSlot];

			savedHero = (byte) heroSlot;

			if (heroSlot > 1) {
				heroSlot = (short) (2 + summonKind);
			}
		}

		setDefaultFont(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(56, 61, 101);
		g.fillRoundRect(8, 5, 159, 115, 12, 12);
		g.fillRoundRect(8, 121, 159, 83, 12, 12);
		g.setColor(0xffff00);
		g.drawRoundRect(8, 5, 159, 115, 12, 12);
		g.drawRoundRect(8, 121, 159, 83, 12, 12);

		g.setClip(123, 33, 21, 36);
		g.drawImage(spriteSheets[2], 123 - heroSlot * 21, 33, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);

		short lineY = 15;

		// 检视有没有学习魔法
		if (currentStats[24] <= 0) {
			g.setColor(0xffffff);
			g.drawString("无魔法", 26, 15, Graphics.TOP | Graphics.LEFT);
		}

		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (currentStats[24 + loopIndex] > 0) {
				g.setColor(0xffffff);
				if (magicCursor == loopIndex) {
					g.setClip(15, 19 + loopIndex * 30, 8, 8);
					g.drawImage(triangleIcon, 15 - textTick * 8, 19 + loopIndex * 30, Graphics.TOP
							| Graphics.LEFT);
					textTick = (byte) ((textTick + 1) % 4);

					g.setClip(0, 0, screenWidth, screenHeight);
					if (heroSlot != 0) {
						// Member 0's spells are summons and have no proficiency line. Other slots
						// show level and cast count from itemCounts row 46 + slot * 3 + spell, the
						// rows gainSkillExp updates; member 1's second spell reads row 50.
						g.drawString("熟练度    " + itemCounts[46 + heroSlot * 3 + magicCursor][0] + "-"
								+ itemCounts[46 + heroSlot * 3 + magicCursor][1], 18, 125, Graphics.TOP
								| Graphics.LEFT);
					}
					drawWrappedText(g, heroSkills[heroSlot][(magicCursor << 1) + 1], 18, 143, 0, 3, 9);
					g.setColor(255, 255, 10);
				}

				g.drawString(heroSkills[heroSlot][loopIndex << 1], 26, lineY, Graphics.TOP
						| Graphics.LEFT);
				lineY += 30;
			}
		}

		switch (keyCode) {
		case -7:
			magicCursor = 0;// 魔法光标
			if (screenState == 2) {
				subMenuState = 1;
				break;
			}
			subState = 1;
			break;
		case -6:
		case 53:
			// Spell i is action 24 + i and its MP cost sits three columns later, so the second
			// spell (25) costs column 28.
			itemChoice = (byte) (24 + magicCursor);

			// 只有战斗中能施展魔法
			if (screenState != 2 && currentStats[itemChoice] > 0) {

				// 魔法点检查
				if (currentStats[3] < currentStats[itemChoice + 3]) {
					showMessage("MP不足", -1);
					break;
				}

				// 选择目标
				subState = 4;
				magicCursor = 0;
			}
			break;
		case -2:
			if (magicCursor < 2 && currentStats[24 + magicCursor + 1] > 0) {
				magicCursor++;
			}
			break;
		case -1:
			if (magicCursor > 0) {
				magicCursor--;
			}
			break;
		}
		keyCode = 8888;

		if (screenState != 2) {
			heroSlot = savedHero;
		}
	}

	// 在 startIndex ~ endIndex 中找出第 index 个数量大于0的物品
	public final int findItemSlot(int index, int startIndex, int endIndex) {
		int itemIndex = 0;

		if (index < 0) {
			return -1;
		}

		for (loopIndex2 = startIndex; loopIndex2 <= endIndex; loopIndex2++) {
			if (itemIndex == index && itemCounts[loopIndex2][0] > 0) {
				return loopIndex2;
			}

			if (itemCounts[loopIndex2][0] > 0) {
				itemIndex++;
			}
		}
		return -1;
	}

	// 依面向判断画面是否捲动: 0、2 画面捲动, 1、3 只移动角色
	public final int getMoveState() {
		switch (facing) {
		case 1:
			// Down scrolls when the view's bottom stays inside the map and either viewY is 0 or
			// more or the hero is at least viewOffsetY rows below the view top; with viewY -1 and
			// playerY 3 the gap is 4, below 7, so only the sprite moves.
			if (lastTileY <= mapHeight && (viewY >= 0 || playerY - viewY >= viewOffsetY)) {
				return 3;
			}
			return 2;
		case 2:
			if (viewY >= 0 && playerY - viewY <= viewOffsetY + 1) {
				return 3;
			}
			return 2;
		case 3:
			if (viewX < 0 && playerX - viewX < viewOffsetX + 1 || lastTileX > mapWidth) {
				return 0;
			}
			return 1;
		case 4:
			// Left scrolls only when viewX is not negative and the hero is at most viewOffsetX + 1
			// columns from the view's left edge; otherwise only the sprite moves.
			if (viewX >= 0 && playerX - viewX <= viewOffsetX + 1) {
				return 1;
			}
			return 0;
		default:
			return -1;
		}
	}

	// 地图绘制
	public final void drawMapTiles(Graphics g) {
		// When the map holds still, the grid is pinned at -16 instead of shifted by the step
		// offset.
		if (getMoveState() == 0) {
			heroScreenX = -16;
		}

		if (getMoveState() == 2) {
			heroScreenY = -16;
		}

		drawX = heroScreenX;
		drawY = heroScreenY;

		for (tileY = firstTileY; tileY < lastTileY; tileY++) {
			for (tileX = firstTileX; tileX < lastTileX; tileX++) {
				// 指定绘图区域
				g.setClip(drawX, drawY, 16, 16);

				if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
					// Tile index to sheet cell: with 10 tiles per row, index 37 is row 3, column
					// 7, and the sheet is drawn shifted by 112 and 48 pixels inside the 16-pixel
					// clip.
					y = mapData[tileX][tileY] / mapTilesPerRow; // 图档的列
					x = mapData[tileX][tileY] - y * mapTilesPerRow; // 图档的行
					g.drawImage(mapTiles, drawX - (x << 4), drawY - (y << 4), Graphics.TOP + Graphics.LEFT);

					// 对象绘图
					if (overlayMap[tileX][tileY] >= 0) {
						g.setClip(drawX, drawY - 14, 16, 30);
						g.drawImage(npcSprite, drawX - (overlayMap[tileX][tileY] << 4), drawY - 14,
								Graphics.TOP + Graphics.LEFT);
					}

					drawX += 16;
				}
				// 不在地图范围内
				else {
					// Cells outside the map use getEmptyTile, which returns -1, so they are filled
					// black.
					tempB = getEmptyTile();
					if (tempB >= 0) {
						y = tempB / mapTilesPerRow;
						x = tempB - y * mapTilesPerRow;
						g.drawImage(mapTiles, drawX - (x << 4), drawY - (y << 4), Graphics.TOP
								+ Graphics.LEFT);
						drawX += 16;
					} else {
						g.setColor(0x000000);
						g.fillRect(drawX, drawY, 16, 16);
						drawX += 16;
					}
				}
			}
			// 回到一行的开头
			drawX = heroScreenX;
			drawY += 16;
		}
	}

	// 地图外使用的图素，-1 表示填黑
	public final byte getEmptyTile() {
		return -1;
	}

	// 人物移动算法
	public final void updateMovement() {

		if (moveState == 2) {
			moveStep++;
			switch (facing) {
			case 1:
				moveOffsetY += 4;
				break;
			case 2:
				moveOffsetY -= 4;
				break;
			case 3:
				moveOffsetX += 4;
				break;
			case 4:
				moveOffsetX -= 4;
				break;
			}

			// After the fourth frame the 16-pixel offset becomes one tile of position and the
			// offsets return to 0.
			if (moveStep >= 4) {
				// 清除移动步数
				moveStep = 0;
				// 返回到站立动作
				moveState = 1;

				moveOffsetX = 0;

				switch (facing) {
				case 1:
					if (getMoveState() == 3) {
						viewY++;
					}
					playerY++;
					moveOffsetY = 0;
					break;
				case 2:
					if (getMoveState() == 3) {
						viewY--;
					}
					playerY--;
					moveOffsetY = 0;
					break;
				case 3:
					if (getMoveState() == 1) {
						viewX++;
					}
					playerX++;
					moveOffsetX = 0;
					break;
				case 4:
					if (getMoveState() == 1) {
						viewX--;
					}
					playerX--;
					moveOffsetX = 0;
					break;
				}

				// 遇到事件
				activeEvent = findEventAt(playerX, playerY, 1);
				if (activeEvent != -1) {
					events[activeEvent].step(this, null);
				} else if (rollChance(encounterRate)) {// 遇敌判断

					// One to three enemies, or one to two on map 3, each kind drawn from the first
					// enemyTypeCount entries of enemyGroups.
					tempA = Math.abs(random.nextInt()) % (mapId != 3 ? 3 : 2) + 1;

					clearBattleState();

					// 随机产生敌人
					for (loopIndex = 0; loopIndex < tempA; loopIndex++) {
						tempB = Math.abs(random.nextInt()) % enemyTypeCount;

						addBattleUnit(enemyGroups[tempB]);
					}

					startBattle();
					return;
				}
			}
		}

		if (moveStep == 0) {
			switch (keyCode) {
			case -4:
				// 判断能否到达要前进的图素
				if (isWalkable(playerX + 1, playerY)) {
					moveOffsetX = 0;
					// 改变为移动状态
					moveState = 2;
				}
				// 记录当前人物方向
				facing = 3;
				break;
			case -3:
				if (isWalkable(playerX - 1, playerY)) {
					moveOffsetX = 0;
					moveState = 2;
				}
				facing = 4;
				break;
			case -2:
				if (isWalkable(playerX, playerY + 1)) {
					moveOffsetY = 0;
					moveState = 2;
				}
				facing = 1;
				break;
			case -1:
				if (isWalkable(playerX, playerY - 1)) {
					moveOffsetY = 0;
					moveState = 2;
				}
				facing = 2;
				break;
			// Select checks the tile in front for a trigger 0 event and consumes the key;
			// direction keys are left set so walking repeats until keyReleased.
			case 53:
				// 面前的位置
				short frontX = playerX;
				short frontY = playerY;
				switch (facing) {
				case 1: // 下
					frontY++;
					break;
				case 2: // 上
					frontY--;
					break;
				case 3: // 右
					frontX++;
					break;
				case 4: // 左
					frontX--;
					break;
				}

				activeEvent = findEventAt(frontX, frontY, 0);

				if (activeEvent != -1) {
					events[activeEvent].step(this, null);
				}
				keyCode = 8888;
				break;
			}
		}
	}

	// 清除战斗资料
	public final void clearBattleState() {
		for (loopIndex = 0; loopIndex < 6; loopIndex++) {
			battleOrder[loopIndex] = 0;
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
				battleCommands[loopIndex][loopIndex2] = 0;
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			for (loopIndex2 = 0; loopIndex2 < 6; loopIndex2++) {
				battleUnits[loopIndex][loopIndex2] = 0;
			}
		}
	}

	// 加入敌方战斗单位
	public final void addBattleUnit(int en) {
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (battleUnits[loopIndex][0] < 3) {
				battleUnits[loopIndex][0] = (short) en;

				// 复制敌人的 HP、攻击、防御、敏捷
				for (loopIndex2 = 1; loopIndex2 < 5; loopIndex2++) {
					battleUnits[loopIndex][loopIndex2] = enemyStats[en][loopIndex2 - 1];
				}
				return;
			}
		}
	}

	// 战斗顺序排列
	public final void sortBattleOrder(int index) {

		if (index == 0) {
			// 我方编号 0-2, 敌方编号 10-12
			for (loopIndex = 0, loopIndex2 = 0; loopIndex < 3; loopIndex++) {
				if (heroStats[loopIndex][0] > 0) {
					battleOrder[loopIndex2++] = (byte) loopIndex;
				}
			}

			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				if (battleUnits[loopIndex][1] > 0) {
					battleOrder[loopIndex2++] = (byte) (loopIndex + 10);
				}
			}
			// 战斗人员总数
			battleSize = (byte) loopIndex2;
		}

		for (loopIndex = index; loopIndex < battleSize; loopIndex++) {
			for (loopIndex2 = index; loopIndex2 < battleSize; loopIndex2++) {

				// 取得敏捷值
				short speedA;
				if (battleOrder[loopIndex] < 3) {
					speedA = heroStats[battleOrder[loopIndex]][8];
				} else {
					speedA = battleUnits[battleOrder[loopIndex] - 10][4];
				}

				short speedB;
				if (battleOrder[loopIndex2] < 3) {
					speedB = heroStats[battleOrder[loopIndex2]][8];
				} else {
					speedB = battleUnits[battleOrder[loopIndex2] - 10][4];
				}

				// 由敏捷值决定顺序（从小到大排序）
				if (speedB < speedA) {
					byte tempOrder = battleOrder[loopIndex];
					battleOrder[loopIndex] = battleOrder[loopIndex2];
					battleOrder[loopIndex2] = tempOrder;
				}
			}
		}
	}

	// 开始战斗
	public final void startBattle() {
		summonKind = -1;

		heroStats[2][0] = 0;

		// 算出行动顺序
		sortBattleOrder(0);

		heroSlot = 0;

		screenState = 3;
		subState = 0;

		battleStep = 0;
	}

	// 战斗画面
	private void drawBattle(Graphics g) {
		switch (subState) {
		case 0:
			// 开场画面转换
			if (battleStep < 4) {
				keyCode = 8888;
				drawBattleMenu(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0 - screenWidth / 4 * battleStep, 0, screenWidth >> 1, screenHeight);
				g.fillRect((screenWidth >> 1) + screenWidth / 4 * battleStep, 0, screenWidth >> 1,
						screenHeight);
				battleStep++;
				return;
			}
			// Queues nothing and moves heroSlot to the first living member. After each round
			// drawBattleTurn returns here with battleStep already at 4, so the wipe is skipped.
			setBattleAction((byte) -1, (byte) -1, (byte) 0);
			subState = 1;
			return;
		case 1:
			drawBattleMenu(g);
			return;
		case 2:
			drawBattleItems(g);
			return;
		case 3:
			drawBattleMagic(g);
			return;
		case 4:
			drawTargetSelect(g);
			return;
		case 5:
			drawBattleTurn(g);
			return;
		case 6:
			finishBattle();
			return;
		case 7:
			drawBattleEnd(g);
			return;
		case 8:
			drawEquipPanel(g);
			break;
		}
	}

	// 战斗指令选单
	public final void drawBattleMenu(Graphics g) {
		drawCombatMap(g);
		drawPartyStatus(g);
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (heroStats[loopIndex][0] > 0) {
				drawUnit(g, unitPositions[loopIndex][0], unitPositions[loopIndex][1], loopIndex, 0, 0,
						loopIndex == heroSlot ? 1 : 0);
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (battleUnits[loopIndex][1] > 0) {
				drawUnit(g, unitPositions[loopIndex + 3][0], unitPositions[loopIndex + 3][1],
						battleUnits[loopIndex][0], 0, 0, 0);
			}
		}
		drawCommandMenu(g, 61, 30, true);
		switch (keyCode) {
		case -6:
		case 53:
			switch (menuIndex) {
			case 0:// 攻击
				subState = 4;
				battleMode = 0;
				battleCursor = 10;
				for (loopIndex = 0; loopIndex < 3; loopIndex++) {
					if (battleUnits[loopIndex][1] > 0) {
						battleCursor = (byte) (loopIndex + 10);
						break;
					}
				}
				break;
			case 1:// 物品
				subState = 2;
				battleMode = 1;
				battleCursor = 0;
				savedHero = (byte) heroSlot;
				for (loopIndex = 0; loopIndex < 3; loopIndex++) {
					if (heroStats[loopIndex][0] > 0) {
						battleCursor = (byte) loopIndex;
						break;
					}
				}
				break;
			case 2:// 魔法
				subState = 3;
				battleMode = 2;
				battleCursor = 10;
				for (loopIndex = 0; loopIndex < 3; loopIndex++) {
					if (battleUnits[loopIndex][1] > 0) {
						battleCursor = (byte) (loopIndex + 10);
						break;
					}
				}
				break;
			case 3:// 装备
				subState = 8;
				break;
			case 4:// 取消: 回到上一个角色
				tempB = heroSlot;
				switch (heroSlot) {
				case 1:
					if (heroStats[0][0] > 0 && heroStats[0][2] > 0) {
						heroSlot--;
					}
					break;
				case 2:
					if (heroStats[1][0] > 0 && heroStats[1][2] > 0) {
						heroSlot--;
						break;
					}
					if (heroStats[0][0] > 0 && heroStats[0][2] > 0) {
						heroSlot -= 2;
					}
					break;
				}
				// 退还已选定的物品
				if (tempB != heroSlot && battleCommands[heroSlot][1] >= 0 && battleCommands[heroSlot][1] < 17) {
					itemCounts[battleCommands[heroSlot][1]][0]++;
				}
				break;
			}
			break;
		case -2:
			// The command cursor wraps over the five entries.
			menuIndex++;
			if (menuIndex > 4) {
				menuIndex = 0;
			}
			break;
		case -1:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 4;
			}
			break;
		}
		keyCode = 8888;
	}

	public final void drawBattleItems(Graphics g) {
		drawCombatMap(g);
		drawPartyStatus(g);
		drawItemPanel(g);
	}

	public final void drawBattleMagic(Graphics g) {
		drawCombatMap(g);
		drawPartyStatus(g);
		drawMagicPanel(g);
	}

	// 选择目标
	public final void drawTargetSelect(Graphics g) {
		// 主角的魔法是召唤，不需要选择目标
		if (savedHero == 0 && battleMode == 2) {
			// The first member's spells are summons and need no target. Spell 24-26 becomes action
			// 17-19 and goes through the item path, where useItem performs the summon on row 2.
			itemChoice = (byte) (itemChoice - 24 + 17);
			heroSlot = savedHero;
			setBattleAction((byte) heroSlot, itemChoice, (byte) 2);
			return;
		}
		// Modes 0 and 2 mark an enemy with the target arrow; mode 1 marks a member and sets
		// heroSlot to the cursor so the status bar highlights the member being treated.
		drawCombatMap(g);
		drawPartyStatus(g);
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (heroStats[loopIndex][0] > 0) {
				switch (battleMode) {
				case 0:
				case 2:
					drawUnit(g, unitPositions[loopIndex][0], unitPositions[loopIndex][1], loopIndex, 0, 0,
							loopIndex == heroSlot ? 1 : 0);
					break;
				case 1:
					heroSlot = battleCursor;
					drawUnit(g, unitPositions[loopIndex][0], unitPositions[loopIndex][1], loopIndex, 0, 0,
							loopIndex == battleCursor ? 3 : 0);
					break;
				}
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (battleUnits[loopIndex][0] > 0 && battleUnits[loopIndex][1] > 0) {
				switch (battleMode) {
				case 0:
				case 2:
					drawUnit(g, unitPositions[loopIndex + 3][0], unitPositions[loopIndex + 3][1],
							battleUnits[loopIndex][0], 0, 0, loopIndex == battleCursor - 10 ? 2 : 0);
					break;
				case 1:
					drawUnit(g, unitPositions[loopIndex + 3][0], unitPositions[loopIndex + 3][1],
							battleUnits[loopIndex][0], 0, 0, 0);
					break;
				}
			}
		}
		switch (keyCode) {
		case -7:
			if (battleMode == 1) {
				heroSlot = savedHero;
			}
			subState = 1;
			break;
		case -6:
		case 53:
			switch (battleMode) {
			case 0:
				tempB = -1;
				break;
			// Item mode restores the acting member and then falls into the spell case to queue
			// itemChoice.
			case 1:
				heroSlot = savedHero;
			case 2:
				tempB = itemChoice;
				break;
			}
			setBattleAction((byte) heroSlot, (byte) tempB, battleCursor);
			break;
		// Down moves the cursor to the next present member or living enemy, skipping gaps; up
		// mirrors it.
		case -2:
			switch (battleCursor) {
			case 0:
				if (heroStats[1][0] > 0) {
					battleCursor++;
					break;
				}
				if (heroStats[2][0] > 0) {
					battleCursor += 2;
				}
				break;
			case 1:
				if (heroStats[2][0] > 0) {
					battleCursor++;
				}
				break;
			case 10:
				if (battleUnits[1][1] > 0) {
					battleCursor++;
					break;
				}
				if (battleUnits[2][1] > 0) {
					battleCursor += 2;
				}
				break;
			case 11:
				if (battleUnits[2][1] > 0) {
					battleCursor++;
				}
				break;
			}
			break;
		case -1:
			switch (battleCursor) {
			case 1:
				if (heroStats[0][0] > 0) {
					battleCursor--;
				}
				break;
			case 2:
				if (heroStats[1][0] > 0) {
					battleCursor--;
					break;
				}
				if (heroStats[0][0] > 0) {
					battleCursor -= 2;
				}
				break;
			case 11:
				if (battleUnits[0][1] > 0) {
					battleCursor--;
				}
				break;
			case 12:
				if (battleUnits[1][1] > 0) {
					battleCursor--;
					break;
				}
				if (battleUnits[0][1] > 0) {
					battleCursor -= 2;
				}
				break;
			}
			break;
		}
		keyCode = 8888;
	}

	// 战斗回合执行
	public final void drawBattleTurn(Graphics g) {
		// 所有单位行动完毕
		if (battleIndex >= battleSize) {
			// End of round: revived members become active again and the order is rebuilt, then the
			// result decides between settlement and another round of commands.
			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				if (heroStats[loopIndex][0] == 2) {
					heroStats[loopIndex][0] = 1;
					sortBattleOrder(0);
				}
			}
			keyCode = 8888;
			battleIndex = 0;
			subState = 0;
			heroSlot = 0;
			battleResult = checkBattleEnd();
			if (battleResult == 1 || battleResult == 2) {
				subState = 6;
			}
			return;
		}
		tempB = battleOrder[battleIndex];
		if (tempB < 3) {
			// Enemy slot of the member's target; items and summons target rows 0-2, which gives a
			// negative value and skips retargeting.
			loopIndex2 = battleCommands[tempB][0] - 10;
			// Status 2 marks a member revived this round: it loses this turn and becomes active.
			if (heroStats[tempB][2] <= 0 || heroStats[tempB][0] == 2) {
				heroStats[tempB][0] = 1;
				battleIndex++;
				return;
			}
			// During a knockout animation the target is kept, so the fallen enemy is still the one
			// animated.
			if (turnFlag == 0 && loopIndex2 >= 0) {
				// 原目标已倒下时改选其他敌人
				if (battleUnits[loopIndex2][1] <= 0) {
					loopIndex = 0;
					loopIndex2 = -1;
					while (loopIndex < 3) {
						if (battleUnits[loopIndex][1] > 0) {
							loopIndex2 = loopIndex;
							battleCommands[tempB][0] = (byte) (loopIndex2 + 10);
							break;
						}
						loopIndex++;
					}
				}
				if (loopIndex2 == -1) {
					attackPhase = 0;
					battleIndex++;
					return;
				}
			}
		} else {
			loopIndex2 = -1;
			if (turnFlag == 0 && battleUnits[tempB - 10][1] <= 0) {
				battleIndex++;
				return;
			}
		}
		drawCombatMap(g);
		drawPartyStatus(g);
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			// Actor and target are left out here because the animation below draws them.
			if (heroStats[loopIndex][0] > 0 && tempB != loopIndex && targetIndex != loopIndex) {
				drawUnit(g, unitPositions[loopIndex][0], unitPositions[loopIndex][1], loopIndex, 0, 0, 0);
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (battleUnits[loopIndex][1] > 0 && loopIndex != loopIndex2 && tempB - 10 != loopIndex) {
				drawUnit(g, unitPositions[loopIndex + 3][0], unitPositions[loopIndex + 3][1],
						battleUnits[loopIndex][0], 0, 0, 0);
			}
		}
		setDefaultFont(g);
		// 倒下动画
		if (turnFlag == 1) {
			// A member's victim is the enemy slot in loopIndex2; an enemy's victim is the party
			// row in targetIndex.
			drawKnockout(tempB, loopIndex2 == -1 ? targetIndex : loopIndex2, g);
			return;
		}
		if (tempB < 3) {
			attackPhase++;
			// heroSlot follows the actor so its status row is highlighted.
			heroSlot = (short) tempB;
			// 普通攻击
			if (battleCommands[tempB][1] == -1) {
				switch (attackPhase) {
				case 1:
					// Attack damage: attack plus attack * proficiency / 20, minus enemy defense,
					// at least 1. Attack 10, proficiency 2 and defense 4 give 10 + 1 - 4 = 7.
					damage = (short) (heroStats[tempB][6] + heroStats[tempB][6] * heroStats[tempB][18] / 20
							- battleUnits[loopIndex2][3]);
					if (damage <= 0) {
						damage = 1;
					}
					drawUnit(g, unitPositions[loopIndex2 + 3][0], unitPositions[loopIndex2 + 3][1],
							battleUnits[loopIndex2][0], 0, 0, 0);
					drawUnit(g, unitPositions[loopIndex2 + 3][0] + 30, unitPositions[loopIndex2 + 3][1], tempB,
							1, 0, 0);
					break;
				case 2:
					drawUnit(g, unitPositions[loopIndex2 + 3][0] - 7, unitPositions[loopIndex2 + 3][1],
							battleUnits[loopIndex2][0], 0, 0, 0);
					drawUnit(g, unitPositions[loopIndex2 + 3][0] + 30, unitPositions[loopIndex2 + 3][1], tempB,
							1, 0, 0);
					g.setColor(0xFF0000);
					g.drawString(String.valueOf(damage), unitPositions[loopIndex2 + 3][0] + 10,
							unitPositions[loopIndex2 + 3][1] - 28, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					drawUnit(g, unitPositions[loopIndex2 + 3][0], unitPositions[loopIndex2 + 3][1],
							battleUnits[loopIndex2][0], 0, 0, 0);
					drawUnit(g, unitPositions[tempB][0], unitPositions[tempB][1], tempB, 0, 0, 0);
					g.setColor(0xFF0000);
					g.drawString(String.valueOf(damage), unitPositions[loopIndex2 + 3][0] + 10,
							unitPositions[loopIndex2 + 3][1] - 32, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					drawUnit(g, unitPositions[loopIndex2 + 3][0], unitPositions[loopIndex2 + 3][1],
							battleUnits[loopIndex2][0], 0, 0, 0);
					drawUnit(g, unitPositions[tempB][0], unitPositions[tempB][1], tempB, 0, 0, 0);
					g.setColor(0xFF0000);
					g.drawString(String.valueOf(damage), unitPositions[loopIndex2 + 3][0] + 10,
							unitPositions[loopIndex2 + 3][1] - 36, Graphics.TOP | Graphics.LEFT);
					// Phase 4 settles the hit.
					applyHit(tempB, loopIndex2, -1);
					break;
				}
			}
			// 使用物品
			if (battleCommands[tempB][1] >= 0 && battleCommands[tempB][1] <= 19) {
				drawUnit(g, unitPositions[tempB][0], unitPositions[tempB][1], tempB, 2, 0, 0);
				if (attackPhase % 2 == 0) {
					g.setColor(0xFFFFFF);
					g.fillArc(unitPositions[tempB][0] - 8, unitPositions[tempB][1] - 20, 8, 8, 0, 360);
				}
				switch (attackPhase) {
				case 1:
					damage = itemCounts[battleCommands[tempB][1]][1];
					drawHitEffect(g, 1, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				case 2:
					drawHitEffect(g, 1, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 2, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				case 3:
					drawHitEffect(g, 1, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 2, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 3, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				case 4:
					drawHitEffect(g, 2, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 3, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 4, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				case 5:
					drawHitEffect(g, 3, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 4, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 5, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				case 6:
					drawHitEffect(g, 4, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					drawHitEffect(g, 5, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				case 7:
					drawHitEffect(g, 5, unitPositions[battleCommands[tempB][0]][0] - 7,
							unitPositions[battleCommands[tempB][0]][1] + 8, 0, -1);
					break;
				}
				if (attackPhase > 4 && damage > 0) {
					g.setColor(0xFF00FF);
					g.drawString(String.valueOf(damage), unitPositions[battleCommands[tempB][0]][0] + 10,
							unitPositions[battleCommands[tempB][0]][1] - 32 - (attackPhase - 4 << 1), Graphics.TOP
									| Graphics.LEFT);
				}
				if (attackPhase >= 7) {
					applyHit(tempB, battleCommands[tempB][0], battleCommands[tempB][1]);
				}
			}
			// 施展魔法
			if (battleCommands[tempB][1] >= 24) {
				if (attackPhase == 1) {
					// Spell damage at phase 1: power (column action + 6) * 2 plus magic, then plus
					// proficiency * damage / 5 + 1, then minus half the enemy's defense, 8 if that
					// falls to 0 or below. Power 30 and magic 15 give 75, proficiency 0 makes 76,
					// and defense 10 leaves 71.
					damage = (short) (heroStats[tempB][battleCommands[tempB][1] + 6] * 2 + heroStats[tempB][9]);
					System.out.println(damage);
					// Proficiency row: 46 + 3 * (1 for member 1, 2 + summonKind for the summon) +
					// spell index.
					damage += itemCounts[46 + (tempB == 2 ? summonKind + 2 : 1) * 3 + battleCommands[tempB][1] - 24][0]
							* damage / 5 + 1;
					System.out.println(damage);
					damage -= battleUnits[loopIndex2][3] / 2;
					if (damage <= 0) {
						damage = 8;
					}
				}
				drawUnit(g, unitPositions[tempB][0], unitPositions[tempB][1], tempB, 2, 0, 0);
				if (attackPhase % 2 == 1) {
					g.setColor(0xFFFFFF);
					g.fillArc(unitPositions[tempB][0] - 8, unitPositions[tempB][1] - 20, 8, 8, 0, 360);
				}
				// Phase 6 is when the number appears; the spell effect plays for phases 1-5 and
				// applyHit runs at phase 8.
				loopIndex = 6;
				if (attackPhase != 3 && attackPhase != 5) {
					drawUnit(g, unitPositions[loopIndex2 + 3][0], unitPositions[loopIndex2 + 3][1],
							battleUnits[loopIndex2][0], 0, 0, 0);
				} else {
					drawUnit(g, unitPositions[loopIndex2 + 3][0] - 7, unitPositions[loopIndex2 + 3][1],
							battleUnits[loopIndex2][0], 0, 0, 0);
				}
				if (attackPhase >= loopIndex) {
					g.setColor(0xFF0000);
					g.drawString(String.valueOf(damage), unitPositions[loopIndex2 + 3][0] + 10,
							unitPositions[loopIndex2 + 3][1] - 32 - (attackPhase - (loopIndex - 1) << 1),
							Graphics.TOP | Graphics.LEFT);
				}
				// Only member 1 and the summon draw the falling spell effect, coloured by the
				// spell index.
				if (attackPhase < loopIndex && (tempB == 1 || tempB == 2)) {
					drawHitEffect(g, attackPhase, unitPositions[loopIndex2 + 3][0],
							unitPositions[loopIndex2 + 3][1], 1, battleCommands[tempB][1] - 24);
				}
				if (attackPhase >= loopIndex + 2) {
					applyHit(tempB, loopIndex2, battleCommands[tempB][1]);
					return;
				}
			}
		} else {
			// 敌人行动
			tempB -= 10;
			// tempB now holds the enemy slot 0-2.
			attackPhase++;
			switch (attackPhase) {
			// Phase 1 counts living members and picks the tempA-th one at random. With rows 0 and
			// 2 alive and tempA 1, the scan matches row 0, then row 2, stops with loopIndex 3, and
			// the target is row 2.
			case 1:
				loopIndex = 0;
				tempA = 0;
				while (loopIndex < 3) {
					if (heroStats[loopIndex][0] > 0 && heroStats[loopIndex][2] > 0) {
						tempA++;
					}
					loopIndex++;
				}
				if (tempA == 0) {
					targetIndex = -1;
					attackPhase = 0;
					battleIndex++;
					return;
				}
				// 随机选择存活的角色
				loopIndex = 0;
				tempA = Math.abs(random.nextInt()) % tempA;
				targetIndex = -1;
				while (targetIndex < tempA) {
					if (heroStats[loopIndex][0] > 0 && heroStats[loopIndex][2] > 0) {
						targetIndex++;
					}
					loopIndex++;
				}
				targetIndex = (byte) (loopIndex - 1);
				// Enemy damage: attack minus defense boosted by defense proficiency / 20, raised
				// to the enemy's minimum in enemyStats column 9. Attack 15 against defense 3 with
				// no proficiency gives 12.
				damage = (short) (battleUnits[tempB][2] - (heroStats[targetIndex][7] + heroStats[targetIndex][7]
						* heroStats[targetIndex][19] / 20));
				if (damage <= enemyStats[battleUnits[tempB][0]][9]) {
					damage = enemyStats[battleUnits[tempB][0]][9];
				}
				// heroSlot marks the target so its status row is highlighted.
				heroSlot = targetIndex;
				drawUnit(g, unitPositions[targetIndex][0], unitPositions[targetIndex][1], targetIndex, 0, 0, 0);
				drawUnit(g, unitPositions[targetIndex][0] - 30, unitPositions[targetIndex][1],
						battleUnits[tempB][0], 1, 0, 0);
				return;
			case 2:
				drawUnit(g, unitPositions[targetIndex][0] + 7, unitPositions[targetIndex][1], targetIndex, 0, 0,
						0);
				drawUnit(g, unitPositions[targetIndex][0] - 30, unitPositions[targetIndex][1],
						battleUnits[tempB][0], 1, 0, 0);
				g.setColor(0xFF0000);
				g.drawString(String.valueOf(damage), unitPositions[targetIndex][0] + 7,
						unitPositions[targetIndex][1] - 30, Graphics.TOP | Graphics.LEFT);
				return;
			case 3:
				drawUnit(g, unitPositions[targetIndex][0], unitPositions[targetIndex][1], targetIndex, 0, 0, 0);
				drawUnit(g, unitPositions[tempB + 3][0], unitPositions[tempB + 3][1], battleUnits[tempB][0], 0,
						0, 0);
				g.setColor(0xFF0000);
				g.drawString(String.valueOf(damage), unitPositions[targetIndex][0] + 7,
						unitPositions[targetIndex][1] - 34, Graphics.TOP | Graphics.LEFT);
				return;
			case 4:
				drawUnit(g, unitPositions[targetIndex][0], unitPositions[targetIndex][1], targetIndex, 0, 0, 0);
				drawUnit(g, unitPositions[tempB + 3][0], unitPositions[tempB + 3][1], battleUnits[tempB][0], 0,
						0, 0);
				g.setColor(0xFF0000);
				g.drawString(String.valueOf(damage), unitPositions[targetIndex][0] + 7,
						unitPositions[targetIndex][1] - 38, Graphics.TOP | Graphics.LEFT);
				// Settles with action -2, which may keep battleIndex in place for a repeat attack.
				applyHit(tempB, targetIndex, -2);
				break;
			}
		}
	}

	// kind: -1 攻击熟练度, -2 防御熟练度, 0-2 魔法熟练度
	public final void gainSkillExp(int attacker, int kind) {
		// Attack proficiency rises every 35 attacks, defense every 50 hits taken, and each spell
		// every 10 casts; a rise shows a message. Summon spells count under row 2 + summonKind.
		String tempStr = "";

		switch (kind) {
		case -2:
			if (++heroStats[attacker][17] >= 50) {
				heroStats[attacker][19]++;
				heroStats[attacker][17] = 0;
				tempStr = "防御";
			}
			break;
		case -1:
			if (++heroStats[attacker][16] >= 35) {
				heroStats[attacker][18]++;
				heroStats[attacker][16] = 0;
				tempStr = "攻击";
			}
			break;
		case 0:
		case 1:
		case 2:
			if (attacker == 2) {
				attacker = 2 + summonKind;
			}

			// Spell counters live in itemCounts row 46 + row * 3 + spell, column 1 counting casts
			// and column 0 the level; member 1's third spell is row 51.
			if (++itemCounts[46 + attacker * 3 + kind][1] >= 10) {
				itemCounts[46 + attacker * 3 + kind][0]++;
				itemCounts[46 + attacker * 3 + kind][1] = 0;

				tempStr = heroSkills[attacker][kind << 1];
			}
			break;
		}

		if (!tempStr.equals("")) {
			// 显示讯息窗
			showMessage(tempStr + "熟练度上升", -1);
		}
	}

	// 结算一次行动的效果; action: -2 敌人攻击, -1 普通攻击, 0-19 物品, 24 以上 魔法
	public final void applyHit(int actor, int target, int action) {
		// Settles one action after its animation. action is -2 for an enemy attack, -1 for a party
		// attack, 0-19 for an item or summon, 24 and up for a spell. Only the second member and
		// the summon deal spell damage, but any caster pays the MP, a summon spell too.
		if (action >= -1) {
			if (action == -1) {
				battleUnits[target][1] -= damage;
				gainSkillExp(actor, -1);
			}

			if (action >= 24) {
				switch (actor) {
				case 1:
				case 2:
					battleUnits[target][1] -= damage;
					break;
				}

				heroStats[actor][3] -= heroStats[actor][action + 3];

				gainSkillExp(actor, action - 24);
			}

			// tempFlag records whether the target was down or absent before the item, so a revived
			// member or a new summon is marked status 2 and skips the rest of the round.
			if (action >= 0 && action <= 19) {
				// 记录目标原本是否倒下
				tempFlag = 0;
				if (heroStats[target][2] == 0 || heroStats[target][0] == 0) {
					tempFlag = 1;
				}

				useItem((byte) action, (byte) target);
				// 召唤魔法消耗魔力并累积熟练度
				if (action >= 17) {
					// Summon actions 17-19 cost the caster the MP in column 27 + (action - 17).
					heroStats[actor][3] -= heroStats[actor][action - 17 + 27];
					gainSkillExp(actor, action - 17);
				}

				// 复活的角色本回合不行动
				if (heroStats[target][2] > 0 && tempFlag == 1) {
					heroStats[target][0] = 2;
				}
			}

			// Only attacks and spells can fell an enemy; a fallen one starts the knockout
			// animation, which advances battleIndex when it ends, and every other case moves to
			// the next actor now.
			if (battleUnits[target][1] <= 0 && (action < 0 || action > 19)) {
				battleUnits[target][1] = 0;
				turnFlag = 1;
			} else {
				battleIndex++;
			}
		} else {
			heroStats[target][2] -= damage;

			if (heroStats[target][2] <= 0) {
				heroStats[target][2] = 0;
				turnFlag = 1;
			} else {
				// 敌人有机率连续攻击
				if (!rollChance(enemyStats[battleUnits[actor][0]][10])) {
					battleIndex++;
				}
				targetIndex = -1;
			}

			// Defense proficiency grows with every hit taken, including the one that fells the
			// member.
			gainSkillExp(target, -2);
		}

		attackPhase = 0;
	}

	// 倒下动画
	public final void drawKnockout(int actor, int target, Graphics g) {
		// Knockout animation over attackPhase 0-3. If actor is below 3, a member has felled the
		// enemy at target; otherwise an enemy has felled member target.
		if (actor < 3) {
			drawUnit(g, unitPositions[actor][0], unitPositions[actor][1], tempB, 0, 0, 0);
			target += 3;
			drawUnit(g, unitPositions[target][0], unitPositions[target][1], battleUnits[target - 3][0], 0, 0,
					-2);
		} else {
			int slot = actor - 10 + 3;
			drawUnit(g, unitPositions[slot][0], unitPositions[slot][1], battleUnits[slot - 3][0], 0, 0, 0);
			drawUnit(g, unitPositions[target][0], unitPositions[target][1], target, 0, 0, -2);
		}
		// Four frames, attackPhase 0 to 3, each hiding more of the fallen unit through drawUnit's
		// clip; then the turn moves on.
		attackPhase++;
		if (attackPhase > 3) {
			turnFlag = 0;
			attackPhase = 0;
			battleIndex++;
			targetIndex = -1;
		}
	}

	// 效果绘制; effectType: 0 物品, 1 魔法, 2 攻击, 3 光效
	public final void drawHitEffect(Graphics g, int frame, int effectX, int effectY, int effectType,
			int colorIndex) {
		// Type 0 grows rings and then a two-triangle star over frames 1-5, offset 6 right and 40
		// up.
		if (effectType == 0) {
			effectX += 6;
			effectY -= 40;
			switch (frame) {
			case 1:
				g.setColor(0xB3A0DA);
				g.drawArc(effectX + 12, effectY + 12, 14, 14, 0, 360);
				break;
			case 2:
				g.setColor(0xB3A0DA);
				g.drawArc(effectX + 12, effectY + 12, 14, 14, 0, 360);
				g.setColor(0xD4CBEB);
				g.drawArc(effectX + 6, effectY + 6, 26, 26, 0, 360);
				break;
			case 3:
				g.setColor(0xD4CBEB);
				g.drawArc(effectX + 6, effectY + 6, 26, 26, 0, 360);
				g.setColor(0xFFFFFF);
				g.drawArc(effectX, effectY, 38, 38, 0, 360);
				break;
			case 4:
				g.setColor(0xFFFFFF);
				g.drawArc(effectX, effectY, 38, 38, 0, 360);
				g.setColor(0xD4CBEB);
				g.drawLine(effectX + 19, effectY, effectX + 2, effectY + 29);
				g.drawLine(effectX + 2, effectY + 29, effectX + 36, effectY + 29);
				g.drawLine(effectX + 36, effectY + 29, effectX + 19, effectY);
				g.drawLine(effectX + 19, effectY + 38, effectX + 2, effectY + 10);
				g.drawLine(effectX + 2, effectY + 10, effectX + 36, effectY + 10);
				g.drawLine(effectX + 36, effectY + 10, effectX + 19, effectY + 38);
				break;
			case 5:
				g.setColor(0xD4CBEB);
				g.drawLine(effectX + 19, effectY, effectX + 2, effectY + 29);
				g.drawLine(effectX + 2, effectY + 29, effectX + 36, effectY + 29);
				g.drawLine(effectX + 36, effectY + 29, effectX + 19, effectY);
				g.drawLine(effectX + 19, effectY + 38, effectX + 2, effectY + 10);
				g.drawLine(effectX + 2, effectY + 10, effectX + 36, effectY + 10);
				g.drawLine(effectX + 36, effectY + 10, effectX + 19, effectY + 38);
				break;
			}
		}

		// Type 1 drops streaks in elementColors[colorIndex] and ends in red rings at the target
		// over frames 1-6; only this type reads colorIndex, so the -1 passed with type 0 is never
		// used as an index.
		if (effectType == 1) {
			effectY -= 60;
			switch (frame) {
			case 1:
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX + 20, effectY + 10, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 20, effectY + 5, 4, 23, 0, 360);
				break;
			case 2:
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX + 20, effectY + 25, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 21, effectY + 20, 4, 23, 0, 360);
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX, effectY + 8, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 1, effectY + 3, 4, 23, 0, 360);
				break;
			case 3:
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX + 20, effectY + 40, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 21, effectY + 35, 4, 23, 0, 360);
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX, effectY + 23, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 1, effectY + 18, 4, 23, 0, 360);
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX + 10, effectY + 5, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 11, effectY, 4, 23, 0, 360);
				g.setColor(255, 0, 0);
				g.drawArc(effectX + 19, effectY + 57, 8, 8, 0, 360);
				break;
			case 4:
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX, effectY + 38, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 1, effectY + 33, 4, 23, 0, 360);
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX + 10, effectY + 20, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 11, effectY + 15, 4, 23, 0, 360);
				g.setColor(255, 0, 0);
				g.drawArc(effectX - 1, effectY + 55, 8, 8, 0, 360);
				g.drawArc(effectX + 19, effectY + 57, 8, 8, 0, 360);
				g.drawArc(effectX + 15, effectY + 53, 16, 16, 0, 360);
				break;
			case 5:
				g.setColor(elementColors[colorIndex]);
				g.fillArc(effectX + 10, effectY + 35, 6, 21, 0, 360);
				g.setColor(255, 255, 255);
				g.fillArc(effectX + 11, effectY + 30, 4, 23, 0, 360);
				g.setColor(255, 0, 0);
				g.drawArc(effectX + 9, effectY + 50, 8, 8, 0, 360);
				g.drawArc(effectX - 1, effectY + 55, 8, 8, 0, 360);
				g.drawArc(effectX - 5, effectY + 51, 16, 16, 0, 360);
				break;
			case 6:
				g.setColor(255, 0, 0);
				g.drawArc(effectX + 5, effectY + 46, 16, 16, 0, 360);
				g.drawArc(effectX + 9, effectY + 50, 8, 8, 0, 360);
				break;
			}
		}

		// Type 2 is a two-frame red slash and type 3 a four-frame white sparkle.
		if (effectType == 2) {
			switch (frame) {
			case 1:
				effectY -= 4;
				g.setColor(255, 0, 0);
				g.drawArc(effectX + 1, effectY - 34, 10, 35, 260, 190);
				g.drawArc(effectX + 1, effectY - 35, 9, 35, 260, 190);
				g.drawArc(effectX, effectY - 35, 9, 34, 260, 190);
				g.setColor(118, 0, 0);
				g.drawArc(effectX, effectY - 34, 8, 32, 240, 190);
				g.drawArc(effectX, effectY - 34, 7, 31, 240, 190);
				g.drawArc(effectX, effectY - 34, 7, 30, 240, 190);
				g.drawArc(effectX, effectY - 34, 7, 29, 240, 190);
				break;
			case 2:
				g.setColor(255, 0, 0);
				g.drawLine(effectX, effectY - 21, effectX, effectY - 3);
				g.drawLine(effectX + 1, effectY - 25, effectX + 1, effectY);
				g.drawLine(effectX + 2, effectY - 21, effectX + 2, effectY - 3);
				g.fillArc(effectX, effectY - 24, 3, 24, 0, 360);
				g.setColor(118, 0, 0);
				g.drawLine(effectX + 1, effectY - 21, effectX + 1, effectY - 4);
				break;
			}
		}

		if (effectType == 3) {
			g.setColor(0xFFFFFF);
			switch (frame) {
			case 1:
				g.drawArc(effectX + 19, effectY - 13, 7, 7, 0, 360);
				return;
			case 2:
				g.drawArc(effectX + 16, effectY - 16, 14, 14, 0, 360);
				g.drawArc(effectX + 7, effectY - 16, 7, 7, 0, 360);
				return;
			case 3:
				g.drawArc(effectX + 4, effectY - 19, 14, 14, 0, 360);
				g.drawArc(effectX + 25, effectY - 19, 7, 7, 0, 360);
				return;
			case 4:
				g.drawArc(effectX + 22, effectY - 22, 14, 14, 0, 360);
				break;
			}
		}
	}

	// 0 继续战斗, 1 我方胜利, 2 我方全灭
	public final byte checkBattleEnd() {
		// 判断我方是否有存活
		for (loopIndex = 0, tempA = -1; loopIndex < 3; loopIndex++) {
			if (heroStats[loopIndex][0] > 0 && heroStats[loopIndex][2] > 0) {
				tempA = loopIndex;
				break;
			}
		}
		if (tempA == -1) {
			return 2;
		}

		// 判断敌人是否有存活
		for (loopIndex = 0, tempA = -1; loopIndex < 3; loopIndex++) {
			if (battleUnits[loopIndex][1] > 0) {
				tempA = loopIndex;
				break;
			}
		}

		if (tempA == -1) {
			return 1;
		}

		return 0;
	}

	/** 依照千分比机率成功 */
	public static final boolean rollChance(int chance) {
		if (Math.abs(random.nextInt() % 1000) < chance) {
			return true;
		}
		return false;
	}

	// 战斗结算
	public final void finishBattle() {
		String result = "";

		switch (battleResult) {
		case 1: {
			String text = result + "战斗获胜！";

			tempB = 0;

			// 战利品计算
			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				if (battleUnits[loopIndex][0] > 0) {
					// 加总经验值
					tempB += enemyStats[battleUnits[loopIndex][0]][4];

					if (rollChance(enemyStats[battleUnits[loopIndex][0]][6])) {
						text += "获得" + itemNames[enemyStats[battleUnits[loopIndex][0]][5]][0] + "，";
						itemCounts[enemyStats[battleUnits[loopIndex][0]][5]][0]++;
					} else if (rollChance(enemyStats[battleUnits[loopIndex][0]][8])) {
						text += "获得" + itemNames[enemyStats[battleUnits[loopIndex][0]][7]][0] + "，";
						itemCounts[enemyStats[battleUnits[loopIndex][0]][7]][0]++;
					}
				}
			}

			result = text + "得到" + tempB + "点经验值！";

			// 分配经验值
			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				// Only living party units gain experience, and their status is set back to 1,
				// clearing any revived mark.
				if (heroStats[loopIndex][0] > 0 && heroStats[loopIndex][2] > 0) {
					heroStats[loopIndex][0] = 1;
					heroExp[loopIndex] += tempB;

					if (heroStats[loopIndex][1] < 50) {
						// The summon's total goes back to its stored kind before the level check;
						// its level and stats persist because row 2 aliases summonStats.
						if (loopIndex == 2) {
							summonExp[summonKind] = heroExp[2];
						}

						// At most one level per battle; a level 4 member with 150 experience who
						// gains 20 reaches 170 against expTable[3] of 160 and moves to level 5.
						if (heroExp[loopIndex] >= expTable[heroStats[loopIndex][1] - 1]) {
							heroStats[loopIndex][1]++;

							// 能力值成长
							for (loopIndex2 = 4; loopIndex2 < 10; loopIndex2++) {
								// Growth columns 10-15 add to max HP, max MP, attack, defense,
								// agility and magic; current HP and MP stay as they are.
								heroStats[loopIndex][loopIndex2] += heroStats[loopIndex][loopIndex2 + 6];
							}

							loopIndex2 = loopIndex;
							if (loopIndex == 2) {
								loopIndex2 = 2 + summonKind;
							}

							result += heroNames[loopIndex2] + "等级上升至" + heroStats[loopIndex][1] + "级！";

							// 5、15、25级学习魔法
							if (heroStats[loopIndex][1] % 10 == 5 && heroStats[loopIndex][1] <= 25
									&& loopIndex != 0 && loopIndex2 != 2) {
								heroStats[loopIndex][24 + heroStats[loopIndex][1] / 10] = 1;
								result += heroNames[loopIndex2] + "学会"
										+ heroSkills[loopIndex2][heroStats[loopIndex][1] / 10 << 1];
							}
						}
					}
				}
			}
			break;
		}
		case 2:
			result += "一切都结束了。";
			break;
		}

		// The end screen waits for this message to close before leaving battle.
		subState = 7;
		showMessage(result, -1);
	}

	// 战斗结束画面
	public final void drawBattleEnd(Graphics g) {
		drawCombatMap(g);
		drawPartyStatus(g);
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (heroStats[loopIndex][0] > 0) {
				drawUnit(g, unitPositions[loopIndex][0], unitPositions[loopIndex][1], loopIndex, 0, 0,
						loopIndex == heroSlot ? 1 : 0);
			}
		}
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			if (battleUnits[loopIndex][1] > 0) {
				drawUnit(g, unitPositions[loopIndex + 3][0], unitPositions[loopIndex + 3][1],
						battleUnits[loopIndex][0], 0, 0, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		for (loopIndex = 0; loopIndex < screenHeight >> 1; loopIndex++) {
			g.setColor(loopIndex << 1, loopIndex << 1, loopIndex << 1);
			g.drawLine(0, loopIndex << 1, screenWidth, loopIndex << 1);
		}
		if (!messageShown) {
			switch (battleResult) {
			case 1:
				screenState = 2;
				subState = 0;
				return;
			case 2:
				clearMap();
				screenState = 1;
				subState = 0;
				eventPending = false;
				break;
			}
		}
	}

	// 记录角色的指令并切换到下一个可行动的角色
	public final void setBattleAction(byte hero, byte action, byte target) {
		// Queues target and action for hero, then moves heroSlot to the next member that is
		// present and alive; with hero -1 the search starts at 0. When no member is left, the
		// round starts. An item's count is taken at queue time; 17-19 are summons, not items.
		if (hero >= 0) {
			subState = 1;
			battleCommands[hero][0] = target;
			battleCommands[hero][1] = action;
		} else {
			hero = -1;
		}
		byte next;
		// The next member to command is the first after hero that is present and has HP; passing
		// all three starts the round.
		for (next = (byte) (hero + 1); next < 3 && (heroStats[next][0] <= 0 || heroStats[next][2] <= 0); next++) {
		}
		heroSlot = next;
		// 全员指令完成，开始执行回合
		if (heroSlot >= 3) {
			heroSlot = 0;
			subState = 5;
			battleIndex = 0;
			attackPhase = 0;
			targetIndex = -1;
			turnFlag = 0;
		}
		// Items 0-16 leave the owned count when queued; drawBattleMenu's cancel gives them back.
		if (action >= 0 && action < 17) {
			itemCounts[action][0]--;
		}
	}

	// 我方状态列
	public final void drawPartyStatus(Graphics g) {
		setDefaultFont(g);
		short rowY = 147;
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			g.setClip(12, rowY + 1, 16, 16);
			if (heroStats[loopIndex][0] != 0) {
				g.drawImage(slotIcons, 12 - (loopIndex == 2 ? 11 : loopIndex) * 16, rowY + 1, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				g.drawRoundRect(11, rowY, 18, 18, 8, 8);
				g.setClip(0, 0, screenWidth, screenHeight);
				if (loopIndex == heroSlot) {
					g.setColor(124, 65, 67);
				} else {
					g.setColor(56, 61, 101);
				}
				g.fillRect(32, rowY + 1, 130, 18);
				g.setColor(0xffff00);
				g.drawRoundRect(31, rowY, 131, 18, 8, 8);
				if (heroStats[loopIndex][0] > 0) {
					g.setColor(0xffffff);
					g.drawString(String.valueOf(heroStats[loopIndex][2]) + "/"
							+ String.valueOf(heroStats[loopIndex][4]), 50, rowY + 1, Graphics.TOP | Graphics.LEFT);
					g.drawString(String.valueOf(heroStats[loopIndex][3]) + "/"
							+ String.valueOf(heroStats[loopIndex][5]), 112, rowY + 1, Graphics.TOP | Graphics.LEFT);
				}
				rowY += 20;
			}
		}
	}

	// 战斗地图绘制
	public final void drawCombatMap(Graphics g) {
		drawX = 0;
		drawY = 0;
		for (tileY = 0; tileY < combatMapHeight; tileY++) {
			for (tileX = 0; tileX < combatMapWidth; tileX++) {
				g.setClip(drawX, drawY, 16, 16);
				y = combatMap[tileX][tileY] / mapTilesPerRow;
				x = combatMap[tileX][tileY] - y * mapTilesPerRow;
				g.drawImage(mapTiles, drawX - (x << 4), drawY - (y << 4), Graphics.TOP | Graphics.LEFT);
				drawX += 16;
			}
			drawX = 0;
			drawY += 16;
		}
	}

	/** 战斗单位绘制; style: -2 倒下, 1 行动中, 2/3 目标标记 */
	public final void drawUnit(Graphics g, int drawX, int drawY, int type, int frame, int iconFlag, int style) {
		// Types 0-2 are party rows, and frame picks the sheet: 0 idle, 1 attacking, 2 using items
		// or spells. Each sheet has five columns: member 0, member 1, then summon kinds at 2 +
		// summonKind. Types 3 and up are enemy sheets with two frame columns, and kind 6 sits
		// lower.
		int frameWidth;
		int frameHeight;

		if (type < 3) {
			frameWidth = spriteSheets[frame].getWidth() / 5;
			frameHeight = spriteSheets[frame].getHeight();
		} else {
			frameWidth = spriteSheets[type].getWidth() >> 1;
			frameHeight = spriteSheets[type].getHeight();
		}

		if (type == 6) {
			drawUnitIcon(g, drawX, drawY + 12, type, iconFlag, style, frameWidth);
		} else {
			drawUnitIcon(g, drawX, drawY + 5, type, iconFlag, style, frameWidth);
		}

		// 倒下时逐渐缩小显示范围
		if (style == -2) {
			// Knockout narrows the visible width by quarters: a 24-pixel frame shows 18, 12 and 6
			// pixels at phases 0, 1 and 2, and nothing at phase 3.
			g.setClip(drawX, drawY - frameHeight, frameWidth / 4 * (3 - attackPhase), frameHeight);
		} else {
			g.setClip(drawX, drawY - frameHeight, frameWidth, frameHeight);
		}

		if (type < 3) {
			// A member at 0 HP is drawn as a skull, except in styles -1 and -2.
			if (heroStats[type][2] <= 0 && style != -1 && style != -2) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(skullIcon, drawX + 6, drawY - 3, Graphics.BOTTOM | Graphics.LEFT);
			} else if (type < 2) {
				g.drawImage(spriteSheets[frame], drawX - type * frameWidth, drawY, Graphics.BOTTOM
						| Graphics.LEFT);
			} else {
				// Summon row 2 uses sheet column 2 + summonKind.
				g.drawImage(spriteSheets[frame], drawX - (type + summonKind) * frameWidth, drawY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			g.drawImage(spriteSheets[type], drawX - frame * frameWidth, drawY, Graphics.BOTTOM | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// 战斗单位的阴影、行动光圈与目标标记
	public final void drawUnitIcon(Graphics g, int drawX, int drawY, int type, int iconFlag, int style,
			int width) {
		if (style == -2) {
			if (type < 3) {
				g.setClip(drawX + width - 22, drawY - 12, 5 * (3 - attackPhase), 10);
			} else if (type <= 10) {
				g.setClip(drawX, drawY - 8, (width - 2) / 4 * (3 - attackPhase), 7);
			} else {
				g.setClip(drawX, drawY - 8, (width - 8) / 4 * (3 - attackPhase), 7);
			}
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		g.setColor(0x000000);

		if (type < 3) {
			g.fillArc(drawX + width - 22, drawY - 12, 20, 10, 0, 360);
		} else if (type <= 10) {
			g.fillArc(drawX, drawY - 8, width - 2, 7, 0, 360);
		} else {
			g.fillArc(drawX, drawY - 8, width - 8, 7, 0, 360);
		}

		if (type > 0) {
			drawX -= 2;
		}

		if (style == 1) {
			// The second ring is drawn after shakeOffset advances, so two sizes show at once.
			g.setColor(-1862271232);
			g.drawArc(drawX + 9 - shakeOffset, drawY - 10 - shakeOffset, width - 10 + shakeOffset * 2,
					6 + shakeOffset * 2, 0, 360);
			shakeOffset = (byte) ((shakeOffset + 2) % 8);
			g.drawArc(drawX + 9 - shakeOffset, drawY - 10 - shakeOffset, width - 10 + shakeOffset * 2,
					6 + shakeOffset * 2, 0, 360);
		}

		if (type > 0) {
			drawX += 2;
		}

		if (style > 1) {
			// Arrow height follows the enemy's own sheet or the party's idle sheet; kind 6's icons
			// start 7 pixels lower than others, and its arrow adds 6 pixels of height.
			byte spriteHeight = (byte) (type >= 3 ? spriteSheets[type].getHeight() : spriteSheets[0].getHeight());

			if (type == 6) {
				spriteHeight += 6;
			}

			g.setClip(drawX + (width >> 1) - 2, drawY - 12 - spriteHeight, 8, 8);
			g.drawImage(triangleIcon, drawX + (width >> 1) - textTick * 8 - 2, drawY - 12 - spriteHeight,
					Graphics.TOP | Graphics.LEFT);
			textTick = (byte) ((textTick + 1) % 4);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Battle command box, 42 by 101, with entries 18 pixels apart in menuIndex order.
	 */
	public final void drawCommandMenu(Graphics g, int x, int y, boolean status) {

		int width = 42;
		int height = 101;

		g.setClip(0, 0, screenWidth, screenHeight);

		// 绘制选单框
		g.setColor(0x000000);
		g.drawRect(x, y, width, height);

		// 绘制选单底色
		g.setColor(0x272C99);
		g.fillRect(x + 1, y + 1, width - 1, height - 1);

		// 选单文字定位
		setDefaultFont(g);
		byte position[][] = new byte[5][2];

		position[0][0] = 0;
		position[0][1] = 4;
		position[1][0] = 0;
		position[1][1] = 22;
		position[2][0] = 0;
		position[2][1] = 40;
		position[3][0] = 0;
		position[3][1] = 58;
		position[4][0] = 0;
		position[4][1] = 76;
		String options[] = { "攻击", "物品", "魔法", "装备", "取消" };

		for (loopIndex = 0; loopIndex < 5; loopIndex++) {
			g.setColor(0xffffff);
			if (menuIndex == loopIndex) {
				g.setColor(0xffff00);
			}
			g.drawString(options[loopIndex], x + position[loopIndex][0] + 6, y + position[loopIndex][1],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// 找出指定位置与触发方式的事件
	public final byte findEventAt(int eventX, int eventY, int triggerType) {
		// Matches by tile and trigger type and requires matchesPreconditions. There is no early
		// exit, so the last match in the array wins.
		byte found = -1;
		// Trigger 1 is used when stepping onto a tile and 0 when pressing select while facing it.
		for (loopIndex = 0; loopIndex < eventCount; loopIndex++) {
			if (events[loopIndex] != null && events[loopIndex].tileX == eventX
					&& events[loopIndex].tileY == eventY && events[loopIndex].trigger == triggerType
					&& events[loopIndex].matchesPreconditions(this)) {
				found = (byte) loopIndex;
			}
		}
		return found;
	}

	/**
	 * Cells outside the map are never walkable; inside, a walkableMask value of 0 is passable.
	 */
	public final boolean isWalkable(int tileX, int tileY) {
		if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
			if (walkableMask[tileX][tileY] == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	// 主角绘制
	public final void drawHero(Graphics g) {
		heroDrawX = playerX - firstTileX - 1 << 4;
		heroDrawY = (playerY - firstTileY - 1 << 4) - 14;
		if (getMoveState() == 0) {
			heroDrawX += moveOffsetX;
		}
		if (getMoveState() == 2) {
			heroDrawY += moveOffsetY;
		}
		g.setClip(heroDrawX, heroDrawY, 16, 30);
		// Each facing has a 48-pixel block of three 16-pixel frames; a step shows frames 0, 1, 0,
		// 2 as moveStep goes 0 to 3.
		heroFrameX = (facing - 1) * 16 * 3;
		switch (moveState) {
		case 1:
			g.drawImage(roleSprite, heroDrawX - heroFrameX, heroDrawY, Graphics.TOP | Graphics.LEFT);
			return;
		case 2:
			switch (moveStep) {
			case 0:
				g.drawImage(roleSprite, heroDrawX - heroFrameX - 0, heroDrawY, Graphics.TOP | Graphics.LEFT);
				return;
			case 1:
				g.drawImage(roleSprite, heroDrawX - heroFrameX - 16, heroDrawY, Graphics.TOP | Graphics.LEFT);
				return;
			case 2:
				g.drawImage(roleSprite, heroDrawX - heroFrameX - 0, heroDrawY, Graphics.TOP | Graphics.LEFT);
				return;
			case 3:
				g.drawImage(roleSprite, heroDrawX - heroFrameX - 32, heroDrawY, Graphics.TOP | Graphics.LEFT);
				return;
			default:
				return;
			}
		}
	}

	// 清除地图资源
	public final void clearMap() {
		mapData = null;
		walkableMask = null;
		overlayMap = null;

		drawX = 0;
		drawY = 0;

		for (loopIndex = 3; loopIndex < 13; loopIndex++) {
			spriteSheets[loopIndex] = null;
		}

		events = null;
		System.gc();
	}

	/**
	 * Two calls per map change. With loadState 0 it frees the old map, records mapId and shows the
	 * loading screen; drawGameScreen calls again one frame later with loadState 1, which reads the
	 * map file, enemy sheets, the tile sheet when missing and the combat map, resets walking and
	 * places the camera. Read errors are swallowed and the remaining steps still run.
	 */
	public final void loadMap(int mapId) {
		// 第一次呼叫只切换到进场画面，下一次才读取档案
		if (loadState == 0) {
			clearMap();

			this.mapId = mapId;

			screenState = 2;

			// 进场画面
			subState = 3;
			loadState = 1;

			System.gc();
			return;
		}

		try {
			String mapName;
			// map07.dat for id 7, map12.dat for id 12.
			if (mapId < 10) {
				mapName = "map0" + mapId + ".dat";
			} else {
				mapName = "map" + mapId + ".dat";
			}

			InputStream is = GameMidlet.midlet.getClass().getResourceAsStream(mapName);
			DataInputStream dis = new DataInputStream(is);

			// 地图宽度和高度
			mapWidth = dis.readByte();
			if (mapWidth < 0) {
				mapWidth += 256;
			}
			mapHeight = dis.readByte();
			if (mapHeight < 0) {
				mapHeight += 256;
			}

			System.gc();
			mapData = new byte[mapWidth][mapHeight];
			walkableMask = new byte[mapWidth][mapHeight];
			overlayMap = new byte[mapWidth][mapHeight];

			// 读取地图数据
			short remaining = 0;
			for (loopIndex = 0; loopIndex < mapWidth; loopIndex++) {
				for (loopIndex2 = 0; loopIndex2 < mapHeight; loopIndex2++) {

					// Cells are read column by column as three bytes: tile, walk and overlay. A -2
					// in place of a tile starts a run, and the short after it counts how many
					// cells, this one included, repeat the last record, so -2 with count 3 fills
					// this cell and the next two. A tile index of -2 therefore cannot be stored.
					if (remaining > 0) {
						remaining--;
					} else {
						byte data = dis.readByte();

						// -2 表示重复上一个图素（RLE）
						if (data == -2) {
							remaining = (short) (dis.readShort() - 1);
						} else {
							tileBuffer[0] = data;
							tileBuffer[1] = dis.readByte();
							tileBuffer[2] = dis.readByte();
						}
					}

					mapData[loopIndex][loopIndex2] = tileBuffer[0];
					walkableMask[loopIndex][loopIndex2] = tileBuffer[1];
					overlayMap[loopIndex][loopIndex2] = tileBuffer[2];
				}
			}

			enemyTypeCount = dis.readByte();

			encounterRate = (short) (dis.readByte() * 10);

			// 设定敌人编号(会用到的敌人)
			enemyGroupCount = 0;
			for (loopIndex = 0; loopIndex < 5; loopIndex++) {
				enemyGroups[loopIndex] = dis.readByte();

				// 3以上为需要载入图档的敌人
				if (enemyGroups[loopIndex] >= 3) {
					enemyGroupCount++;
				}
			}

			// 事件数
			eventCount = dis.readByte();

			System.gc();
			events = new StoryEvent[eventCount];

			System.gc();

			// Each event record holds, in order: trigger byte, id int, then two ints matched as x
			// and y by findEventAt. Then come byte-counted preconditions and postconditions as int
			// pairs, and byte-counted messages as int length, UTF-8 bytes and int type. Last are
			// byte-counted rewards as int pairs, byte-counted tile updates of five ints, three
			// enemy kind ints, a warp flag byte with three ints when it is 1, and the next event
			// id.
			for (loopIndex = 0; loopIndex < eventCount; loopIndex++) {
				StoryEvent event = new StoryEvent();

				event.trigger = dis.readByte();

				event.eventId = dis.readInt();

				event.tileX = dis.readInt();

				event.tileY = dis.readInt();

				tempA = dis.readByte();
				event.preconditions = new short[tempA][2];
				for (loopIndex2 = 0; loopIndex2 < tempA; loopIndex2++) {
					event.addPrecondition(dis.readInt(), dis.readInt());
				}

				tempA = dis.readByte();
				event.postconditions = new short[tempA][2];
				for (loopIndex2 = 0; loopIndex2 < tempA; loopIndex2++) {
					event.addPostcondition(dis.readInt(), dis.readInt());
				}

				tempA = dis.readByte();
				event.messages = new String[tempA];
				event.messageTypes = new byte[tempA];

				for (loopIndex2 = 0; loopIndex2 < tempA; loopIndex2++) {
					tempFlag = dis.readInt();
					byte b[] = new byte[tempFlag];
					dis.readFully(b, 0, tempFlag);

					event.addMessage(new String(b, "UTF-8"), dis.readInt());
				}

				tempA = dis.readByte();
				event.targetIndexes = new short[tempA];
				event.amounts = new short[tempA];

				for (loopIndex2 = 0; loopIndex2 < tempA; loopIndex2++) {
					event.addReward(dis.readInt(), dis.readInt());
				}

				tempA = dis.readByte();
				event.tileUpdates = new byte[tempA][5];

				for (loopIndex2 = 0; loopIndex2 < tempA; loopIndex2++) {
					event.addTileUpdate(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
				}

				event.setEnemyKinds(dis.readInt(), dis.readInt(), dis.readInt());

				tempA = dis.readByte();
				if (tempA == 1) {
					event.setWarp(dis.readInt(), dis.readInt(), dis.readInt());
				}

				event.nextEventId = dis.readInt();

				// Called after the map layers are filled, which the file order guarantees.
				event.applyTileUpdates(this);
				events[loopIndex] = event;
			}

			dis.close();
		} catch (Exception e) {
		}

		// 敌人图档
		for (loopIndex = 0; loopIndex < enemyGroupCount; loopIndex++) {
			try {
				System.gc();
				// Kinds below 6 are packed in /edata1.dat and the rest in /edata2.dat.
				if (enemyGroups[loopIndex] < 6) {
					spriteSheets[enemyGroups[loopIndex]] = loadImage(enemyGroups[loopIndex] + ".png",
							"/edata1.dat");
				} else {
					spriteSheets[enemyGroups[loopIndex]] = loadImage(enemyGroups[loopIndex] + ".png",
							"/edata2.dat");
				}
			} catch (Exception e) {
			}
		}

		if (mapTiles == null) {
			// 地图图档
			try {
				mapTiles = loadImage("map.png", "/bigdata.dat");
			} catch (Exception e) {
			}
			// mapTilesPerRow is recomputed only when the tile sheet is read here.
			mapTilesPerRow = mapTiles.getWidth() / 16;
		}

		// 载入战斗地图
		switch (mapId) {
		case 3:
			loadCombatMap(1);
			break;
		case 5:
			loadCombatMap(2);
			break;
		case 7:
			loadCombatMap(3);
			break;
		case 9:
			loadCombatMap(4);
			break;
		case 10:
			loadCombatMap(5);
			break;
		case 11:
			loadCombatMap(6);
			break;
		case 12:
			loadCombatMap(9);
			break;
		case 13:
			loadCombatMap(7);
			break;
		case 14:
			loadCombatMap(8);
			break;
		}

		moveOffsetX = 0;
		moveOffsetY = 0;
		moveState = 1;

		// 清除移动步数
		moveStep = 0;
		keyCode = 8888;

		// 以角色为中心设定摄影机位置，并限制在地图范围内
		viewX = playerX - viewOffsetX - 1;
		viewY = playerY - viewOffsetY - 1;

		loopIndex = 0;
		if (viewX <= -1) {
			viewX = -1;
			loopIndex = 1;
		}
		if (viewX + viewCols + 2 > mapWidth - 1) {
			if (loopIndex == 1) {
				viewX -= (viewCols + 2 - mapWidth) / 2;
			} else {
				viewX = mapWidth - (viewCols + 1);
			}
		}
		loopIndex = 0;
		if (viewY <= -1) {
			viewY = -1;
			loopIndex = 1;
		}
		if (viewY + viewRows + 2 >= mapHeight - 1) {
			if (loopIndex == 1) {
				viewY -= (viewRows + 2 - mapHeight) / 2;
			} else {
				viewY = mapHeight - (viewRows + 1);
			}
		}

		System.gc();
		// The next map change starts with the first phase again.
		loadState = 0;
	}

	/**
	 * Reads a combat background from /combat.dat, an archive of named entries (name length byte,
	 * ISO-8859-1 name, int size, data) after a 4-byte header and an entry count; type 9 is entry
	 * 09.cb. Cells use the same run records as map files, but only the tile byte is kept.
	 */
	public final void loadCombatMap(int type) {
		combatMap = null;

		try {
			String mapName = "0" + type + ".cb";

			InputStream is = GameMidlet.midlet.getClass().getResourceAsStream("/combat.dat");
			DataInputStream dis = new DataInputStream(is);

			dis.skipBytes(4);

			byte n = dis.readByte();

			// 找到对应的档案
			for (int i = 0; i < n; i++) {
				System.gc();
				byte nameLen = dis.readByte();
				byte b[] = new byte[nameLen];
				dis.readFully(b, 0, nameLen);
				String name = new String(b, "ISO8859_1");
				int len = dis.readInt();

				// On a match the stream is left at the entry's data; other entries are skipped by
				// their size.
				if (name.equals(mapName)) {
					break;
				}
				dis.skipBytes(len);
			}

			combatMapWidth = dis.readByte();
			combatMapHeight = dis.readByte();

			System.gc();

			combatMap = new byte[combatMapWidth][combatMapHeight];

			// 读取地图数据
			short remaining = 0;
			for (loopIndex = 0; loopIndex < combatMapWidth; loopIndex++) {
				for (loopIndex2 = 0; loopIndex2 < combatMapHeight; loopIndex2++) {

					if (remaining > 0) {
						remaining--;
					} else {
						byte data = dis.readByte();

						// -2 表示重复上一个图素（RLE）
						if (data == -2) {
							remaining = (short) (dis.readShort() - 1);
						} else {
							tileBuffer[0] = data;
							tileBuffer[1] = dis.readByte();
							tileBuffer[2] = dis.readByte();
						}
					}

					combatMap[loopIndex][loopIndex2] = tileBuffer[0];
				}
			}

			dis.close();
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Opens the message box at its first page; faceType picks portrait column 0-11, or -1 for
	 * none. Input goes to updateMessage until drawMessage closes the box.
	 */
	public final void showMessage(String text, int faceType) {
		dialogText = text;

		dialogIcon = faceType;
		// 设定讯息窗为开启状态
		messageShown = true;

		// 重设显示文字的行数
		dialogScroll = 0;
	}

	// 讯息窗的按键处理
	public final void updateMessage() {
		// Select or down turns a page and up goes back; every key is consumed so the screen
		// beneath never sees it.
		switch (keyCode) {
		case -6:
		case -2:
		case 53:
			dialogScroll++;
			break;
		case -1:
			if (dialogScroll > 0) {
				dialogScroll--;
			}
			break;
		}
		keyCode = 8888;
	}

	/** 绘制讯息窗 */
	public final void drawMessage(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		setDefaultFont(g);

		g.setColor(49, 57, 120);
		g.fillRect(3, 161, 171, 40);

		g.setColor(255, 255, 0);
		g.drawRoundRect(2, 160, 172, 42, 8, 8);

		// 说话者头像
		if (dialogIcon >= 0 && dialogIcon <= 11) {
			g.setColor(0x404099);
			g.fillRect(9, 141, 29, 16);

			g.setClip(9, 141, 16, 16);
			g.drawImage(slotIcons, 9 - dialogIcon * 16, 141, Graphics.TOP | Graphics.LEFT);

			// 对话小箭头闪动
			g.setClip(28, 148, 8, 8);
			g.drawImage(triangleIcon, 28 - textTick * 8, 148, Graphics.TOP | Graphics.LEFT);
			textTick = (byte) ((textTick + 1) % 4);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 0);
			g.drawRoundRect(8, 140, 30, 18, 8, 8);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		int lineCount = 0;
		int charCount = 0;
		int textIndex;
		for (textIndex = 0; textIndex < dialogText.length() && lineCount / 2 < dialogScroll; textIndex++) {
			charCount++;
			if (charCount >= charsPerLine || dialogText.charAt(textIndex) == '\n') {
				lineCount++;
				charCount = 0;
			}
		}

		if (textIndex < dialogText.length()) {
			g.setColor(0xffffff);
			drawWrappedText(g, dialogText, 9, 162, textIndex, 2, charsPerLine);
			return;
		}
		dialogScroll = 0;
		dialogText = "";
		messageShown = false;
	}

	public final void setDefaultFont(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
	}

	// 游戏内所有有关文字换行处理，'&' 不显示并重新计算行长
	public final void drawWrappedText(Graphics g, String text, int startX, int startY, int startIdx,
			int maxLines, int charsPerLine) {
		String displayText = "";
		int lineNum = 0;
		int charCount = 0;

		for (; startIdx < text.length() && lineNum < maxLines; startIdx++) {
			// 格式字元不印出來
			if (text.charAt(startIdx) != '\n' && text.charAt(startIdx) != '&') {
				displayText += text.charAt(startIdx);
			}

			// 换行
			if (++charCount >= charsPerLine || text.charAt(startIdx) == '\n'
					|| startIdx >= text.length() - 1) {
				// MIDP treats anchor 0 as top-left.
				g.drawString(displayText, startX, startY + lineNum * 17 + 2, 0);
				lineNum++;
				charCount = 0;
				displayText = "";
			}

			if (text.charAt(startIdx) == '&') {
				charCount = 0;
			}
		}
	}

	// 存档
	public final void saveGame() {
		try {
			// loadGame must read this record in the same order. It holds mapId, playerX and
			// playerY as bytes. Each heroStats row follows as 33 pairs of shorts (heroStats,
			// summonStats) plus heroExp and summonExp ints. Then come 70 owned counts as shorts
			// and 200 flag bytes: 3 + 3*140 + 140 + 200 = 763 bytes. Positions are read back as
			// signed bytes, so coordinates must stay below 128.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(mapId);
			dos.writeByte(playerX);
			dos.writeByte(playerY);
			for (loopIndex = 0; loopIndex < heroStats.length; loopIndex++) {
				for (loopIndex2 = 0; loopIndex2 < heroStats[0].length; loopIndex2++) {
					dos.writeShort(heroStats[loopIndex][loopIndex2]);
					dos.writeShort(summonStats[loopIndex][loopIndex2]);
				}
				dos.writeInt(heroExp[loopIndex]);
				dos.writeInt(summonExp[loopIndex]);
			}
			for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {
				dos.writeShort(itemCounts[loopIndex][0]);
			}
			for (loopIndex = 0; loopIndex < flags.length; loopIndex++) {
				dos.writeByte(flags[loopIndex]);
			}
			byte[] data = bos.toByteArray();
			dos.close();
			bos.close();
			// The store is created on first use; the first save adds the record, which gets id 1,
			// and later saves overwrite record 1. Any error is swallowed and no message appears.
			RecordStore store = RecordStore.openRecordStore("sunx_dark", true);
			if (store.getNumRecords() <= 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			System.gc();
			showMessage("保存成功", -1);
		} catch (Exception e) {
		}
	}

	// 读档，传回0表示没有进度
	public final byte loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("sunx_dark", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				store.closeRecordStore();
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				mapId = dis.readByte();
				playerX = dis.readByte();
				playerY = dis.readByte();
				for (loopIndex = 0; loopIndex < heroStats.length; loopIndex++) {
					for (loopIndex2 = 0; loopIndex2 < heroStats[0].length; loopIndex2++) {
						heroStats[loopIndex][loopIndex2] = dis.readShort();
						summonStats[loopIndex][loopIndex2] = dis.readShort();
					}
					heroExp[loopIndex] = dis.readInt();
					summonExp[loopIndex] = dis.readInt();
				}
				for (loopIndex = 0; loopIndex < itemCounts.length; loopIndex++) {
					itemCounts[loopIndex][0] = dis.readShort();
				}
				for (loopIndex = 0; loopIndex < flags.length; loopIndex++) {
					flags[loopIndex] = dis.readByte();
				}
				dis.close();
				bis.close();
				System.gc();
				// Forces loadMap's first phase, so a load from the system menu also passes through
				// the loading screen.
				loadState = 0;
				loadMap(mapId);
				return 1;
			}
			store.closeRecordStore();
			showMessage("没有进度", -1);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	// 从资料包中读取图档
	public final Image loadImage(String fileName, String fileLocation) {
		try {
			InputStream is = GameMidlet.midlet.getClass().getResourceAsStream(fileLocation);
			DataInputStream dis = new DataInputStream(is);

			dis.skipBytes(4); // 跳过档头

			byte n = dis.readByte();

			for (int i = 0; i < n; i++) {
				byte nameLen = dis.readByte();
				byte b[] = new byte[nameLen];
				dis.readFully(b, 0, nameLen);
				String name = new String(b, "ISO8859_1");
				int len = dis.readInt();

				if (name.equals(fileName)) {
					b = new byte[len];
					dis.readFully(b, 0, len);

					Image image = Image.createImage(b, 0, b.length);

					dis.close();

					return image;
				}
				dis.skipBytes(len);
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public final void keyPressed(int key) {
		keyCode = key;
		// -10 and -5 become 53, so every select check covers them.
		if (key == -10 || key == -5) {
			keyCode = 53;
		}
	}

	/**
	 * Releasing a direction key while walking the map clears it, so the hero stops after the
	 * current step; other screens keep the key until their handler consumes it.
	 */
	public final void keyReleased(int key) {
		// 地图移动中放开方向键就停止
		if (screenState == 2 && subState == 0 && !messageShown) {
			switch (key) {
			case -4:
			case -3:
			case -2:
			case -1:
				keyCode = 8888;
				break;
			}
		}
	}
}
