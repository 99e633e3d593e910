/*
 * Runs an ice-hockey tournament and its matches as a per-frame state machine drawn through
 * gameCanvas.scrGrap. draw() dispatches on state, and each draw method steps through phase, using
 * xanim and yanim as counters or positions that changeState resets. GS_PLAY and GS_BULIT's first
 * phase call tickGame with input, so the clock, AI, fouls, puck capture and goals advance; other
 * screens tick without input. A match runs start(), GS_INTRO, GS_MATCH_START and GS_PLAY, then
 * passes through goal, foul, face-off or timeout screens and the GS_TIMKA wipe back to
 * GS_MATCH_START, until drawTimeout or drawBulit calls afterMatch. afterMatch, simulateGame,
 * advanceStage and sortGroup move the sixteen-team tournament on through teamScores, Final,
 * teamPlace, gameNum and day, and images from loadImages and loadPlayerImages must be present
 * while a match is drawn.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class CGame {

	// Game types
	public static final byte GT_CHAMPIONSHIP = 0;
	public static final byte GT_FRIENDLY = 1;
	/**
	 * Set by awardMatchPoints when a knockout game is still level outside championship play or
	 * after extra time; draw() then ends each attempt as soon as the puck leaves its holder.
	 */
	public static final byte GT_BULIT = 2;
	/**
	 * Entered from awardMatchPoints when a championship knockout game ends level; its periods last
	 * 60 s and drawTimeout ends it after the second one.
	 */
	public static final byte GT_EXTRA_TIME = 3;
	
	// Game states
	public static final byte GS_INTRO = 1;
	/**
	 * Drawn by drawTimka as a wipe over the live scene; it leads only to GS_MATCH_START.
	 */
	public static final byte GS_TIMKA = 2;
	public static final byte GS_MATCH_START = 3;
	/**
	 * This state and GS_BULIT's first phase are where tickGame runs with input, so the clock, AI,
	 * foul checks, capture and goal detection advance.
	 */
	public static final byte GS_PLAY = 4;
	public static final byte GS_GOAL = 5;
	public static final byte GS_TIMEOUT = 6;
	public static final byte GS_FOUL = 7;
	public static final byte GS_FACE_OFF = 8;
	public static final byte GS_WIN = 9;
	public static final byte GS_LOSE = 10;
	public static final byte GS_BULIT = 11;
	
	// Players
	public static final byte plCount = 13;
	
	// Team colors for players, two kits of four shades per team
	public static final byte plcolors[][][][] = {
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)197, (byte)9, (byte)10},
				{(byte)171, (byte)9, (byte)9},
				{(byte)145, (byte)7, (byte)7},
				{(byte)120, (byte)6, (byte)6},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)166, (byte)60, (byte)67},
				{(byte)140, (byte)50, (byte)56},
				{(byte)122, (byte)44, (byte)49},
				{(byte)108, (byte)39, (byte)44},
			},
		},
		{
			{
				{(byte)255, (byte)214, (byte)52},
				{(byte)243, (byte)204, (byte)50},
				{(byte)235, (byte)197, (byte)48},
				{(byte)226, (byte)190, (byte)47},
			},
			{
				{(byte)32, (byte)83, (byte)164},
				{(byte)29, (byte)71, (byte)138},
				{(byte)25, (byte)62, (byte)121},
				{(byte)22, (byte)54, (byte)106},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)53, (byte)123, (byte)182},
				{(byte)46, (byte)105, (byte)156},
				{(byte)40, (byte)92, (byte)138},
				{(byte)36, (byte)83, (byte)123},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)39, (byte)46, (byte)65},
				{(byte)35, (byte)41, (byte)59},
				{(byte)32, (byte)37, (byte)53},
				{(byte)22, (byte)26, (byte)37},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)207, (byte)14, (byte)7},
				{(byte)181, (byte)11, (byte)5},
				{(byte)156, (byte)10, (byte)5},
				{(byte)130, (byte)9, (byte)5},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)210, (byte)54, (byte)68},
				{(byte)184, (byte)48, (byte)59},
				{(byte)166, (byte)43, (byte)53},
				{(byte)150, (byte)39, (byte)48},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)197, (byte)9, (byte)10},
				{(byte)171, (byte)9, (byte)9},
				{(byte)145, (byte)7, (byte)7},
				{(byte)120, (byte)6, (byte)6},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)64, (byte)64, (byte)64},
				{(byte)51, (byte)51, (byte)51},
				{(byte)26, (byte)26, (byte)26},
				{(byte)0, (byte)0, (byte)0},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)197, (byte)9, (byte)10},
				{(byte)171, (byte)9, (byte)9},
				{(byte)145, (byte)7, (byte)7},
				{(byte)120, (byte)6, (byte)6},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)63, (byte)74, (byte)128},
				{(byte)50, (byte)59, (byte)102},
				{(byte)42, (byte)49, (byte)85},
				{(byte)33, (byte)39, (byte)67},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)197, (byte)9, (byte)10},
				{(byte)171, (byte)9, (byte)9},
				{(byte)145, (byte)7, (byte)7},
				{(byte)120, (byte)6, (byte)6},
			},
		},
		{
			{
				{(byte)255, (byte)214, (byte)52},
				{(byte)243, (byte)204, (byte)50},
				{(byte)235, (byte)197, (byte)48},
				{(byte)226, (byte)190, (byte)47},
			},
			{
				{(byte)0, (byte)112, (byte)186},
				{(byte)0, (byte)96, (byte)161},
				{(byte)1, (byte)87, (byte)143},
				{(byte)0, (byte)77, (byte)128},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)1, (byte)107, (byte)184},
				{(byte)0, (byte)92, (byte)158},
				{(byte)1, (byte)78, (byte)133},
				{(byte)13, (byte)72, (byte)115},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)197, (byte)9, (byte)10},
				{(byte)171, (byte)9, (byte)9},
				{(byte)145, (byte)7, (byte)7},
				{(byte)120, (byte)6, (byte)6},
			},
		},
		{
			{
				{(byte)255, (byte)255, (byte)255},
				{(byte)232, (byte)232, (byte)232},
				{(byte)227, (byte)227, (byte)227},
				{(byte)219, (byte)219, (byte)219},
			},
			{
				{(byte)197, (byte)9, (byte)10},
				{(byte)171, (byte)9, (byte)9},
				{(byte)145, (byte)7, (byte)7},
				{(byte)120, (byte)6, (byte)6},
			},
		},
	};
	
	// Player start coordinates
	public static final int[] startCoords = {
		1500, 2835,
			800, 2600,
			2200, 2600,
			500, 2133,
			2500, 2133,
		1500, 510,
				
		1500, 3165,
			800, 3400,
			2200, 3400,
			500, 3867,
			2500, 3867,
		1500, 5490,
		
		0, 0,
			400, 560,
			2600, 560,
			800, 2133,
			2200, 2133,
		1500, 510,

		0, 0,
			400, 1560,
			2600, 1560,
			800, 2263,
			2200, 2263,
		1500, 5490,
	};

	// Players roles
	private static final byte[] playerRoles = {0, 0, 0, 1, 1, 2};
	
	// AI attack lines
	public final static int attackline = 1500;
	public final static int attackgoalline = 510;
	public final static int attackbackline = 3500;
	public final static int forwardvis = 1500;
			
	// Goal coords
	public final static int fr = 800;
	public final static int gw = 450;
	public final static int gl = 400;			// Goal line	
	public final static int gh = 120;
	public final static int gb = 40;
	/**
	 * Face-off circle centres lie at x = grx or fw - grx and y = gry or fh - gry, giving (800,
	 * 1000), (2200, 1000), (800, 5000) and (2200, 5000); placePlayers numbers them 1 to 4 in that
	 * order.
	 */
	public final static int grx = 800;
	public final static int grr = 400;
	public final static int gry = 1000;
	
	/**
	 * Field units map to pixels through convert, so this 3000 by 6000 rink becomes 219 by 439
	 * pixels on screen.
	 */
	public final static int fw = 3000;			// Field width
	public final static int fh = 6000;			// Field height
	public final static int ff = 1;
	/**
	 * The second blue line lies at fh - bl = 3867; on screen the two fall at convert(2133) = 156
	 * and convert(3867) = 283 pixels below the rink top.
	 */
	public final static int bl = 2133;			// Blue line

	/**
	 * The user's controlled player, set at each face-off, on a capture by a team-mate, by
	 * passOrSwitch and by startPenaltyKick; keyPressed steers it and tickGame skips its AI. Being
	 * static, it is shared by all CGame instances.
	 */
	public static CPlayer plActive = null;
	
	// Players
	private CPlayer players[];
	private CPuck puck;
	public static Random rand = new Random();
	/**
	 * Current camera offset in screen pixels; drawScene eases it toward the clamped target,
	 * centerCamera sets it directly.
	 */
	private int scrollX, scrollY;

    
	// Game event
	public byte state;
	/**
	 * Step within the current state; changeState resets it to 0 and each draw method advances it
	 * or jumps to a later step.
	 */
	public byte phase;
	/**
	 * Counts from 1 in each match because start and awardMatchPoints set 0 before startPeriod
	 * increments it; an odd period flips the sides, and regular play ends after period 3.
	 */
	private byte period;
	// current match score
	private byte teamGoals;
	/**
	 * Both goal counters also collect goals scored in GT_BULIT attempts, since onGoal counts every
	 * goal whatever the game type.
	 */
	private byte enemyGoals;
	// team scores in current stage
	public byte[] teamScores;
	// current enemy team
	public byte teamEnemy;
	// current player team in game
	public byte teamPlayer;
	// current games day
	public byte day;
	// current games number
	public byte gameNum;
	// matches played by the player
	public byte myGameNum;
	// current tournament stage
	public byte matchType;
	// group of tournament
	public char group;
	// teams switched sides
	private boolean flipped;
	/**
	 * Team ids for the current stage: the four group teams (with the group number briefly in
	 * Final[4]), then the six qualification teams, then eight quarterfinal teams in pairs, then
	 * pairs with the winner at the even index.
	 */
	public byte Final[];
	private byte shootoutRound;
	/**
	 * -1 means no medal yet; 0, 1 or 2 selects /img/win<n>.png and the ordinal from placeName.
	 */
	private byte winPlace;
	public boolean gameOver;
	/**
	 * Index of the player being dealt with during GS_FOUL, or -1 once the foul has been handled.
	 */
	private byte foulPlayer;
	public static final byte teamCount = 16;
	/**
	 * teamStat holds three values per team in teamStatName's order, so team t's values sit at 3t,
	 * 3t + 1 and 3t + 2.
	 */
	public static final byte teamStatCount = 3;
	private byte gameType;
	public boolean gamePlayed;
	/**
	 * Time in ms when a goalkeeper last captured the puck or play resumed; tickGame starts a
	 * face-off once a goalkeeper holds the puck more than 3000 ms past it.
	 */
	public static long foStart;
	
		
	/**
	 * Two strings per team: the short code at index 2t, used on the scoreline and in pairings, and
	 * the full name at 2t + 1, used in the points table.
	 */
	public static final String teamName[] = {
		"SUI", "Швейцария", "LAT", "Латвия", "SWE", "Швеция", "ITA", "Италия", "USA", "США", "AUT", "Австрия", "BLR", "Белоруссия", "CZE", "Чешская Республика",
		"GER", "Германия", "CAN", "Канада", "SVK", "Словакия", "NOR", "Норвегия", "UKR", "Украина", "FIN", "Финляндия", "RUS", "Россия", "DEN", "Дания" };

	/**
	 * Example: CAN (team 9) sums to 10 + 7 + 8 = 25, so playCpuGame rolls it in 0..24, against 2 +
	 * 7 + 5 = 14 for DEN.
	 */
	public static final byte teamStat[] = {
		6, 9, 6, // SUI
		5, 9, 6, // LAT
		10, 9, 9, // SWE
		2, 4, 7, // ITA
		9, 6, 6, // USA
		5, 7, 6, // AUT
		6, 8, 6, // BLR
		9, 10, 8, // CZE
		8, 4, 4, // GER
		10, 7, 8, // CAN
		6, 9, 7, // SVK
		6, 7, 6, // NOR
		7, 2, 5, // UKR
		8, 8, 8, // FIN
		10, 6, 7, // RUS
		2, 7, 5 // DEN
	};
	
	/**	pointer pulse level */
	private short pulseLevel;
	/**	pointer pulse color */
	private short pulseColor;
	/**	pointer pulse direction */
	private short pulseState;
	/**
	 * Counts 0..15 in drawReplayWipe; shifting right by 2 shows each of the four timka images for
	 * four frames.
	 */
	private byte timkaFrame;
	/**	show period banner before the face-off */
	private boolean longBreak;
	
	/**
	 * Goal outlines as 12 segments (lineCount), each two (x, y) points: first the two mouths from
	 * x 1295 to 1705 on the goal lines, then for each goal a 450 unit wide frame reaching 120
	 * units behind its line, its two sides and the stubs joining it to the mouth.
	 */
	public static final int[] line = {
		1500 - 205, 400,
		1500 + 205, 400,
		1500 - 205, 6000 - 400,
		1500 + 205, 6000 - 400,

		1500 - 225, 400 - 120,
		1500 + 225, 400 - 120,
		1500 - 225, 400 - 120,
		1500 - 225, 400,
		1500 + 225, 400 - 120,
		1500 + 225, 400,
		1500 - 225, 400,
		1500 - 205, 400,
		1500 + 205, 400,
		1500 + 225, 400,

		1500 - 225, 6000 - 400+120,
		1500 + 225, 6000 - 400+120,
		1500 - 225, 6000 - 400,
		1500 - 225, 6000 - 400+120,
		1500 + 225, 6000 - 400,
		1500 + 225, 6000 - 400+120,
		1500 - 225, 6000 - 400,
		1500 - 205, 6000 - 400,
		1500 + 205, 6000 - 400,
		1500 + 225, 6000 - 400,
	};
	private CMenu menu;

	// match time location
	private int timeX, timeY;
	// game timer
	private int timeLeft, matchTime;
	/**
	 * Wall-clock start of the current running stretch; updateTimer subtracts the seconds since
	 * then from matchTime.
	 */
	private long timerStart;
	private CCanvas gameCanvas;
	/**
	 * FIELD_LEFT and FIELD_TOP offset the rink inside the field image, leaving room for the frame
	 * drawn by drawFrame.
	 */
	private static final int FIELD_LEFT = 8;
	private static final int FIELD_TOP = 31;
	/**
	 * FIELD_TOP + BORDER_WIDTH + 12 = 483 is both the y of the bottom frame pieces and the
	 * vertical scroll limit in drawScene.
	 */
	private static final int BORDER_WIDTH = 440;
	/**
	 * PANEL_WIDTH + 16 = 236 is the field image width, matching drawScene's horizontal scroll
	 * limit and drawFrame's right corner.
	 */
	private static final int PANEL_WIDTH = 220;
	private static final int SIDE_ROWS = 12;
	// game recorded replay
	private short recordedTacts, replayIndex;
	/**	frames recorded after a goal */
	private short goalTacts;
	/**
	 * Capacity of the replay buffer in frames; recordReplay stops counting at 200 and from then on
	 * passes full = true.
	 */
	public static final short replayTacts = 200;
	/**
	 * Three rounds of eight preliminary pairs of team ids, each pair inside a block 4g..4g+3, then
	 * 18 qualification pairs coded for decodePair; simulateGame reads entries gameNum * 2 and
	 * gameNum * 2 + 1.
	 */
	private static final byte[] matchPairs = {
		// Preliminary round pairs
		4, 5, 12, 13, 6, 7, 14, 15, 0, 1, 8, 9, 2, 3, 10, 11, 
		7, 5, 13, 15, 14, 12, 4, 6, 0, 3, 10, 8, 1, 2, 9, 11, 
		15, 12, 5, 6, 13, 14, 7, 4, 3, 1, 11, 8, 2, 0, 9, 10, 
		// Qualification round pairs, coded as group and place digits
		21, 24, 22, 23, 11, 34, 12, 33, 13, 32, 14, 31, 21, 34, 22, 33, 
		31, 24, 12, 23, 14, 21, 23, 32, 11, 24, 12, 13, 31, 34, 32, 33, 
		11, 14, 13, 22, 0, 1, 2, 3, 4, 5, 6, 7
	};
	/**
	 * Cumulative game count at the end of each of the 14 days: day d plays gameNum from the
	 * previous entry (0 for day 0) up to this entry minus 1, so day 7 plays games 28 and 29.
	 */
	private static final byte[] dayGameEnds = {4, 8, 12, 16, 20, 24, 28, 30, 34, 38, 42, 43, 44, 45};
	/**
	 * gameNum at which each stage begins: preliminary 0, qualification 24, quarterfinals 42,
	 * semifinals 43, bronze game or final 44, with 45 as the closing bound for advanceStage.
	 */
	private static final byte[] stageStarts = {0, 24, 42, 43, 44, 45};
	/** A friendly's period in seconds for each time of its menu: 3, 5, 10 and 20 minutes. */
	private static final short[] periodTimes = {180, 300, 600, 1200};
	public static final byte maxStatVal = 10;
	public static final String teamStatName[] = { "Атака:", "Защита:", "Скорость:" };
	/**
	 * Starts in identity order; sortGroup(4, 4, teamPlace) reorders each block of four in place,
	 * after which index 4g + k holds place k + 1 of group g, which is how advanceStage and
	 * decodePair read it.
	 */
	public static final byte teamPlace[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	/**
	 * Tie-break in sortGroup when points are equal: the higher rating ranks first.
	 */
	public static final int teamRating[] = {3500, 3310, 4095, 2915, 3580, 2930, 3230, 3985, 3110, 3890, 3685, 2935, 3005, 3830, 3725, 3005};
    public static final byte lineCount = 12; // Number of line segments
	// animation coordinates and coord changes (for text drawing)
	public int xanim, yanim;
	/**
	 * Scratch list reused by drawPlayersRange for the y-sorted player indices of one band.
	 */
	private byte[] drawOrder;
	/**
	 * True from startShot while holding the puck until the key is released or possession is lost;
	 * drives the shotPower ramp in tickGame and the slide of drawPowerBar.
	 */
	private boolean chargingShot;
	private boolean moveKeyHeld;
	/**
	 * Grows by 1 per input frame up to 20; keyReleased shoots with twice that, 0..40.
	 */
	private byte shotPower;
	/**	key that started the shot */
	private int pressedKey;
	// power bar slide offset
	private int powerBarX;
    /**
     * Indices of the top (0..4) and bottom (6..10) skaters nearest the puck, written by
     * updateNearestToPuck.
     */
    public static int min0, min1;
    /**
     * partnermin, enemymin and their distances partnerS, enemyS come from nearPlayer; gmin0 and
     * gmin1 from updateNearest.
     */
    public static int partnermin, enemymin, gmin0, gmin1, partnerS, enemyS;
    /**
     * True while the puck is in the top half, y < 3000.
     */
    public static boolean washerup;
    public static int zones[] = {
    1500, 2100,
    800, 4000,
    2200, 4000,
    800, 1500,
    2200, 1500,
    1500, 510,
    1500, 3900,
    800, 2000,
    2200, 2000,
    800, 4500,
    2200, 4500,
    1500, 5490
    };
    /**
     * Set by updateAim to (puck.y - 3000) / 3: -1000 at the top end, 0 on the centre line, 1000 at
     * the bottom end.
     */
    public static int zonesdy = 0;    
	// sound management
	private Player sound = null;

	// Images
	private Image[] borders;
	private Image[] flags;
	/**
	 * gates[0] is drawn bottom-anchored on the top goal line and gates[1] top-anchored on the
	 * bottom one.
	 */
	private Image[] gates;
	private Image texture;
	/**
	 * In drawField, rounds[0] is centred at centre ice, [2] sits at the right end of the centre
	 * line, [1] at the four face-off circles and [3] at the four spots beside the blue lines.
	 */
	private Image[] rounds;
	private Image scoreline;
	/**
	 * animateBanner uses texts[0..2] as period labels followed by texts[4], texts[3], [4] and [9]
	 * together for time-out, [5] for a goal, [7] for a foul and [8] for a face-off; drawReplay
	 * blinks texts[6].
	 */
	private Image[] texts;
	private Image[] timka;
	private Image timeTable;
	
	/**
	 * Creates the 13 players once, passing true for the first six, and loads the 16 flags as a 4
	 * by 4 sprite sheet; all other images wait for loadImages and loadPlayerImages. A failed flag
	 * load is printed and leaves flags as the empty 16-slot array.
	 */
	public CGame(CCanvas canvas, CMenu menu) {
		
		gameCanvas = canvas;
		this.menu = menu;
		
		Final = new byte[0x0C];
		group = 'A';
		winPlace = 1;
		players = new CPlayer[plCount];
		pulseState = 0;
		pulseLevel = 0;
		pulseColor = 0;
		drawOrder = new byte[plCount];
		borders = new Image[8];
		flags = new Image[teamCount];
		gates = new Image[2];
		rounds = new Image[4];
		texts = new Image[10];
		timka = new Image[4];
		teamScores = new byte[teamCount];
		for (int team = 0; team < teamCount; team++)
			teamScores[team] = 0;
		for (byte player = 0; player < plCount; player++) {
			// Indices 0..5 form the top side and 6..11 the bottom side, with 12 the referee;
			// placePlayers treats 5 and 11 as goalkeepers and the nearest-player searches leave
			// them out.
			players[player] = new CPlayer(player < (plCount >> 1));
		}
		puck = new CPuck();

		try {	
			// Load all flags
			flags = CCanvas.loadSprites(Image.createImage("/img/flags/all.png"), 4, 4);	
		} catch (Exception e) {
			System.err.println("CGame(): " + e.toString());
		}
		
	}
	
	/**
	 * Clears CPlayer's shared aim modes before play resumes, so updateAim starts from mode 0 and
	 * no target goal.
	 */
	private void resetAim() {
	    CPlayer.aimode0 = 0;
	    CPlayer.aimode1 = 0;
	    CPlayer.togate = -1;
	}
	
	/**
	 * Writes CPlayer's shared aim modes from the puck holder: a top-side skater sets aimode0 3 and
	 * aimode1 2 unless aimode0 is already 4, a bottom-side skater mirrors that, a goalkeeper sets
	 * both to 2, and a free puck leaves them as they are. It also counts the frames the puck has
	 * been held.
	 */
	private void updateAim() {
	    if (puck.user != null) {
	    if (puck.user.type != CPlayer.TYPE_GOALKEEPER) {
	    if (puck.user.teamTop)
	    {
	        if (CPlayer.aimode0 != 4) {
	            CPlayer.aimode0 = 3;
	            CPlayer.aimode1 = 2;
	        }
	    } else {
    	        if (CPlayer.aimode1 != 4) {
            CPlayer.aimode1 = 3;
            CPlayer.aimode0 = 2;
    	        }
	    }
	    } else {
	        CPlayer.aimode0 = 2;
	        CPlayer.aimode1 = 2;
	    }
	    }
	    if (puck.user == null)
	        puck.capturecnt = 0;
	    else
	        puck.capturecnt ++;
	    zonesdy = (puck.y - 3000) / 3;
	}
	
    /**
     * Moves pulseLevel by 10 between 100 and 255, turning at the ends: from 100 it reaches the 255
     * clamp on the 16th call and falls back to 100 in another 16. pulseState also serves as the
     * pointer's blue channel, 0 or 1.
     */
    private void updatePulse() {
            if (pulseState == 0) {
                    pulseLevel += 10;
                    if (pulseLevel >= 255) {
                            pulseLevel = 255;
                            pulseState = 1;
                    }
            } else {
                    pulseLevel -= 10;
                    if (pulseLevel <= 100) {
                            pulseLevel = 100;
                            pulseState = 0;
                    }
            }
            pulseColor = pulseLevel;
    }
	
    /**
     * Used in GT_BULIT only: once the shooter no longer holds the puck, players[6] gets
     * gameOff(-1) and GS_BULIT lets the released puck run out.
     */
    private void onPuckFree() {
            if (puck.user == null) {
                    players[6].gameOff(-1);
                    changeState(GS_BULIT);
            }
    }
    
	/**
	 * Only a back command during GS_PLAY opens the in-game menu; other states ignore it.
	 */
	public void commandAction(boolean goBack) {
    		
    		// Set to pause in game
    		if (goBack && (state == GS_PLAY))
    			menu.setType(CMenu.TYPE_MENU_INGAME);

	}

	/**
	 * Multiplies by 4805 / 65536, about 0.0733: 3000 gives 219, 6000 gives 439, 2133 gives 156.
	 * Inputs beyond about ±446,900 overflow the int product.
	 */
	public static int convert(int i) {
		return (i * 4805) >> 16;
	}

	// {{{ playCpuGame
	// Calculates part of game between two CPU computercontrolled teams
	private byte playCpuGame(int team1, int team2) {
		// Result of the game
		byte result;
		// Check for first team
		int chance1 = teamStat[team1 * teamStatCount + 0] + teamStat[team1 * teamStatCount + 1] + teamStat[team1 * teamStatCount + 2];
		// Each roll lands in 0 .. sum - 1 of the team's three stats; the higher roll wins, so a
		// higher stat sum wins more often.
		chance1 = Math.abs(rand.nextInt() % chance1);
		// Check for second team
		int chance2 = teamStat[team2 * teamStatCount + 0] + teamStat[team2 * teamStatCount + 1] + teamStat[team2 * teamStatCount + 2];
		chance2 = Math.abs(rand.nextInt() % chance2);

		// Give points
		if (chance1 > chance2) {
			// Example: SUI (6 + 9 + 6 = 21) against ITA (2 + 4 + 7 = 13) rolls 0..20 against
			// 0..12, so SUI takes the three points unless ITA rolls equal or higher.
			teamScores[team1] += 3;
			result = (byte)team1;
		} else {
			// Equal rolls draw; a higher roll of team2 gives it the game.
			if (chance1 == chance2) {
				// After the point each, the team now ahead on total points is returned, so
				// knockout callers get a winner whenever totals differ; equal totals return -1 and
				// callers replay.
				teamScores[team1]++;
				teamScores[team2]++;
				byte s1 = teamScores[team1];
				byte s2 = teamScores[team2];
				if (s1 > s2)
				{
					result = (byte)team1;
				} else
				{
					if (s2 > s1)
					{
						result = (byte)team2;
					
					} else
					{
						System.err.println("CGame.playCpuGame() error: wrong team returned!");
						result = -1;
					}
				}
			} else {
				teamScores[team2] += 3;
				result = (byte)team2;
			}
		}
		// Return result
		return result;
	}
	// }}}

	// Adjust tournament when all games for current stage had been finished
	private byte advanceStage() {
		
		// Runs the setup of the stage that starts exactly at gameNum, then returns the index of
		// the stage gameNum falls in: gameNum 24 builds the qualification group and returns 1,
		// gameNum 30 only returns 1, and from 45 on it returns 0.
		for (byte i = 0; i < 5; i++) {
			if (gameNum == stageStarts[i]) {
				switch (i) {
					// Set up the preliminary group of the player's team
					case 0: {
						// Example: team 9 gives group 2, 'C', and Final[0..3] = teamPlace[8..11];
						// Final[4] is overwritten by later stages.
						Final[4] = (byte)(teamPlayer >> 2);
						group = (char)('A' + Final[4]);
						for (byte tp = 0; tp < 4; tp++)
							Final[tp] = teamPlace[(Final[4] << 2) + tp];						
						break;
					}
					// Form the qualification group from the top three teams of two groups
					case 1: {
						// After this, teamPlace[4g..4g + 2] are the top three of group g by
						// points, then rating.
						sortGroup(4, 4, teamPlace);					
						
						switch (group) {
							// Groups A and D feed group E and B and C feed F; the user's group
							// decides which six land in Final, while decodePair reads both from
							// teamPlace.
							case 'A':
							case 'D': {
								Final[0] = teamPlace[0];
								Final[1] = teamPlace[1];
								Final[2] = teamPlace[2];
								Final[3] = teamPlace[12];
								Final[4] = teamPlace[13];
								Final[5] = teamPlace[14];
								group = 'E';
								break;
							}
							case 'B':
							case 'C': {
								Final[0] = teamPlace[4];
								Final[1] = teamPlace[5];
								Final[2] = teamPlace[6];
								Final[3] = teamPlace[8];
								Final[4] = teamPlace[9];
								Final[5] = teamPlace[10];
								group = 'F';
								break;
							}
						}						
						break;
					}
					// Quarterfinal pairs from qualification standings
					case 2: {
						
						// Rebuilds group E (tmp[0..5]) and group F (tmp[6..11]) from teamPlace and
						// orders each six by teamScores alone, highest first, without the rating
						// tie-break; preliminary points count too, as teamScores is cleared only
						// in newGame.
						byte tmp[] = new byte[12];
						tmp[0] = teamPlace[0];
						tmp[1] = teamPlace[1];
						tmp[2] = teamPlace[2];
						tmp[3] = teamPlace[12];
						tmp[4] = teamPlace[13];
						tmp[5] = teamPlace[14];
						tmp[6] = teamPlace[4];
						tmp[7] = teamPlace[5];
						tmp[8] = teamPlace[6];
						tmp[9] = teamPlace[8];
						tmp[10] = teamPlace[9];
						tmp[11] = teamPlace[10];

						// This loop variable shadows the group field, so the user's group letter
						// stays as it was.
						for (byte group = 0; group < 2; group++) {
							
							byte i4 = (byte)(group*6);
							
							for (int k = 0; k < 6 - 1; k++) {
								for (int l = k + 1; l < 6; l++) {
									if (teamScores[tmp[i4 + l]] > teamScores[tmp[i4 + k]]) {
										byte temp = tmp[i4 + k];
										tmp[i4 + k] = tmp[i4 + l];
										tmp[i4 + l] = temp;
									}
								}
							}
						}
						// Quarterfinal pairs (Final[2k], Final[2k + 1]) are E1 v F4, E4 v F1, E2 v
						// F3 and E3 v F2.
						Final[0] = tmp[0];
						Final[1] = tmp[9];
						Final[2] = tmp[3];
						Final[3] = tmp[6];
						Final[4] = tmp[1];
						Final[5] = tmp[8];
						Final[6] = tmp[2];
						Final[7] = tmp[7];
						
						break;
					}
					// Semifinal pairs from quarterfinal winners
					case 3: {
						// Quarterfinal winners sit at even indices, so the semifinals become
						// Final[0] v Final[1] (winners of the first two quarterfinals) and
						// Final[2] v Final[3] (the last two).
						Final[1] = Final[2];
						Final[2] = Final[4];
						Final[3] = Final[6];
						break;
					}
					// Final stages
					case 4:
					// The bronze game and final need no setup here; afterMatch fills Final[0..1]
					// and sets matchType itself.
					case 5: {
						return i;
					}
				}
			}
			if (gameNum < stageStarts[i + 1]) {
				return i;
			}
		}
		
		return 0;
	}
	// }}}
	
	// {{{ draw
	public void draw() {
		// Each call renders and advances one frame of the current state.
		switch (state) {
			case GS_PLAY: {
				// End the shootout attempt once the puck is free
				if (gameType == GT_BULIT)
					onPuckFree();
				// Timer
				if (updateTimer()) {					
					// The rest of this frame still runs the play code; GS_TIMEOUT takes over on
					// the next call.
					changeState(GS_TIMEOUT);
				}
				
				tickGame(true);
								
				drawScene(true, puck.x, puck.y);
			
				// y = 0 keeps the clock board on screen; other states pass minus its height to
				// slide it away.
				drawTimer(timeLeft, gameCanvas.scrWidth >> 1, 0, true);

				// Replay
				recordReplay();

				// Fouls time in game
				drawFoulTimes();
				
				break;
			}
		
			// Goal effect
			case GS_GOAL: {
				drawGoal();
				break;
			}
			
			// Period transition wipe
			case GS_TIMKA: {
				drawTimka();
				break;
			}

			// Intro animation
			case GS_INTRO: {
				drawIntro();
				break;
			}
			
			case GS_TIMEOUT: {
				drawTimeout();
				break;
			}
			
			// Match start screen
			case GS_MATCH_START: {
				drawMatchStart();
				break;
			}

			// Foul effect
			case GS_FOUL: {
				drawFoul();
				break;
			}

			// Face-off effect
			case GS_FACE_OFF: {
				drawFaceOff();
				break;
			}							
			// Victory
			case GS_WIN: {
				drawWin();
				break;
			}
			// Lose
			case GS_LOSE: {
				drawLose();
				break;
			}		
			// Bulits
			case GS_BULIT: {
				drawBulit();
				break;
			}
		}
	}
	// }}}

	// {{{ drawPointer
	private void drawPointer(int x_origin, int y_origin) {
		
	    // Display pointer to active player
		int xtrans = gameCanvas.scrWidth  >> 1;
		int ytrans = gameCanvas.scrHeight >> 1;
		// Offset of the active player's screen position from the screen centre; x_origin and
		// y_origin already include the scroll and the rink offset.
		int deltaX = x_origin + convert(plActive.x) - xtrans;
	    int deltaY = y_origin + convert(plActive.y) - ytrans;
	
	    // Player on screen, display effect like target
	    gameCanvas.scrGrap.setColor(255, pulseColor, pulseState);
	
	    // Within half a screen plus 10 px the marker is a triangle 20 px above the player;
	    // otherwise an arrow is placed where the line from the centre leaves the screen.
	    if ((Math.abs(deltaX) <= xtrans + 10) && (Math.abs(deltaY) <= ytrans + 10)) {
	    	gameCanvas.drawTriangle(deltaX + xtrans, deltaY + ytrans - 20, 1, 7);
	
	    // Player outside screen, display arrow
	    } else {

	      // Coords of arrow
	      int xarrow = 0, yarrow = 0;
	
	      // Direction of arrow (0=north, 1=south, 2=west, 3=east)
	      int rarrow;
	
	      // Case 1: On vertical line
	      if (deltaX == 0) {
	    	if (deltaY < 0) {
	      	  rarrow = 0;
	      	  yarrow = -ytrans;
	    	} else {
	      	  rarrow = 1;
	      	  yarrow = ytrans;
	    	}
	
	      // Case 2: On horizontal line
	      } else if (deltaY == 0) {
	    	if (deltaX < 0) {
	      	  rarrow = 2;
	      	  xarrow = -xtrans;
	    	} else {
	      	  rarrow = 3;
	      	  xarrow = xtrans;
	    	}
	
	      // all other cases
	      } else {
	
	    	// Slope of the line to the player, scaled by 1000
	    	int slope = deltaY * 1000 / deltaX;
	
	    	// Case 3: Crosses top or bottom side
	    	if (Math.abs(deltaY) > ytrans) {
	    		if (deltaY < 0) {
	    			rarrow = 0;			// North
	    			yarrow = -ytrans;
	    		} else {
	    			rarrow = 1;			// South
	    			yarrow = ytrans;
	    		}
	    		// Example with xtrans 80, ytrans 100, deltaX 200, deltaY -300: slope is -1500,
	    		// yarrow -100 and xarrow = -100000 / -1500 = 66, inside ±80, so the north arrow
	    		// sits at (66, -100) before the 2 px inset.
	    		xarrow = yarrow * 1000 / slope;
	    		// When that crossing lies beyond a side, the arrow moves to that side and its y
	    		// follows the slope instead.
	    		if (xarrow < -xtrans) {
	    			xarrow = -xtrans;
	    			yarrow = slope * xarrow / 1000;
	    			rarrow = 2;			// West
	    		} else if (xarrow > xtrans) {
	    			xarrow = xtrans;
	    			yarrow = slope * xarrow / 1000;
	    			rarrow = 3;			// East
	    		}

	    	// Case 4: On left or right side
	    	} else if (deltaX < 0) {
	    		// The line leaves through a side here, so y is taken from the slope at x =
	    		// ±xtrans.
	    		xarrow = -xtrans;
	    		yarrow = slope * xarrow / 1000;
	    		rarrow = 2;			// West
	    	} else {
	    		xarrow = xtrans;
	    		yarrow = slope * xarrow / 1000;
	    		rarrow = 3;			// East
	    	}
		  }
		  // sh pulls the arrow 2 px inside the edge it sits on.
		  int sh = 2;
		  // Pull arrow back inside the screen edge
		  switch (rarrow) {
			  case 0:	yarrow += sh;	break;	// North
			  case 1:	yarrow -= sh;	break;	// South
			  case 2:	xarrow += sh;	break;	// West
			  case 3:	xarrow -= sh;	break;	// East
		  }
	      gameCanvas.drawTriangle(xarrow + xtrans, yarrow + ytrans, rarrow, 7);
		}
	}
	// }}}

	// Draws panel border and ice stripe
	private void drawFrame(int x0, int y0, boolean top) {
		// frame size
		int bsize = borders[4].getWidth();
			// drawScene calls the top part before the players and the bottom part after them, so
			// players cover the top edge and side rails while the bottom edge covers them; each
			// edge image is placed once from each end.
			if (top) {
				// Border
				int x2 = x0 + PANEL_WIDTH + 16;
				gameCanvas.scrGrap.drawImage(borders[4], x0, y0, Graphics.LEFT | Graphics.TOP);
				gameCanvas.scrGrap.drawImage(borders[2], x0 + bsize, y0, Graphics.LEFT | Graphics.TOP);
				gameCanvas.scrGrap.drawImage(borders[2], x2 - bsize, y0, Graphics.RIGHT | Graphics.TOP);
				gameCanvas.scrGrap.drawImage(borders[5], x2, y0, Graphics.RIGHT | Graphics.TOP);
				// Side lines
				int rightX = x0 + 8 + PANEL_WIDTH;
				int by = y0 + borders[4].getHeight();
				int bh = borders[0].getHeight();
				for (byte r = 0; r < SIDE_ROWS; r++) {
					gameCanvas.scrGrap.drawImage(borders[0], x0, by + r*bh, Graphics.LEFT | Graphics.TOP);
					gameCanvas.scrGrap.drawImage(borders[1], rightX, by + r*bh, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// Border
				int x2 = x0 + PANEL_WIDTH + 16;
				// Bottom pieces are anchored to y0 + 31 + 440 + 12 = y0 + 483, the bottom of the
				// field image.
				gameCanvas.scrGrap.drawImage(borders[6], x0, y0 + FIELD_TOP + BORDER_WIDTH + 12, Graphics.LEFT | Graphics.BOTTOM);
				gameCanvas.scrGrap.drawImage(borders[3], x0 + bsize, y0 + FIELD_TOP + BORDER_WIDTH + 12, Graphics.LEFT | Graphics.BOTTOM);
				gameCanvas.scrGrap.drawImage(borders[3], x2 - bsize, y0 + FIELD_TOP + BORDER_WIDTH + 12, Graphics.RIGHT | Graphics.BOTTOM);
				gameCanvas.scrGrap.drawImage(borders[7], x2, y0 + FIELD_TOP + BORDER_WIDTH + 12, Graphics.RIGHT | Graphics.BOTTOM);
			}
		
	}
	
	/**
	 * Phase 0 lets the released puck run with input until it stops, 1 slides the scoreline in, 2
	 * waits and then starts the next attempt or ends the series, 3 holds the result for 50 frames
	 * before afterMatch.
	 */
	private void drawBulit() {
		switch (phase) {
			case 0: {
				tickGame(true);
				
				drawScene(false, puck.x, puck.y);
				
				drawTimer(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true);
				
				if (puck.stopped()) {
					phase++;
					yanim = gameCanvas.scrHeight;
				}

				break;
			}
			case 1: {
				
				tickGame(false);
				
				drawScene(false, puck.x, puck.y);
								
				// Scoreline
				if (drawScoreline(gameCanvas.scrHeight - scoreline.getHeight()))
					phase++;
				
				break;
			}
			case 2: {
			
				// Wait
				if (xanim > 20) {

					boolean next = true;
				
				// From the tenth attempt on, each even count, after both sides have shot equally
				// often, ends the series once the goal counts differ: 3-2 after attempts 0..9 ends
				// it at shootoutRound 10, while 3-3 plays attempts 10 and 11 and checks again at
				// 12.
				if (shootoutRound >= 10) {					
				// Shootout logic
				if ((shootoutRound % 2) == 0)				
					if (teamGoals != enemyGoals) {
						next = false;
						// End match
						awardMatchPoints();
						xanim = 0;
						phase++;
					}

				}
						
					if (next) {
						// startPenaltyKick reads shootoutRound before the increment, so even
						// counts are the user's team shooting.
						startPenaltyKick();
						changeState(GS_MATCH_START);
						shootoutRound++;
					}
					
				} else {
					xanim++;
				
					tickGame(false);
					
					drawScene(false, puck.x, puck.y);
					
					drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				}				
				break;
			}
		case 3: {
			
			tickGame(false);

			drawScene(false, puck.x, puck.y);
			
			drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
			
			// Delay 
			if (xanim > 50) {
				
				setType(GT_CHAMPIONSHIP);
				afterMatch();
				
			}
			
			xanim++;
					
			break;
		}
		
		}
	}
	
	// Draw face-off effect
	private void drawFaceOff() {
		// Phase 0 hides the clock board and loads and plays the whistle, 1 slides the scoreline
		// in, 2 moves the banner up from the screen bottom, then the players line up at the spot
		// of the puck's quarter and GS_TIMKA follows.
		switch(phase) {
			case 0: {
				tickGame(false);
				
				// Draw scene
				drawScene(false, puck.x, puck.y);

				// Timer
				if (drawTimer(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true)) {
					xanim = gameCanvas.scrHeight;
					yanim = gameCanvas.scrHeight;
					playSoundId(1);
					playSound();
					phase++;
				}
				break;
			}

			case 1: {
				// Redraw scene
				tickGame(false);
				
				drawScene(false, puck.x, puck.y);
				
				// Scoreline
				if (drawScoreline(gameCanvas.scrHeight - scoreline.getHeight()))
					phase++;
				
				break;
			}
			
			case 2: {
				
				tickGame(false);
				
				drawScene(false, puck.x, puck.y);

				// Face-off banner
				boolean over = animateBanner();
				
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
			
				if (over) {					
					// The puck's quarter picks the spot: top half 1, bottom half 3, plus 1 on the
					// right; the puck at (2500, 4200) gives 4, the spot at (2200, 5000).
					int dir = (puck.y < fh >> 1) ? 1 : 3;
					if (puck.x > (fw >> 1))
						dir++;
					placePlayers(dir);
					changeState(GS_TIMKA);
				}
				
				break;
			}
			
		}
	}
	// {{{ drawField
	private void drawField(int x_origin, int y_origin) {		

		int field = 0x00A7CBD8;		// Background color
		
		int blue = 0x003A679D;		// Blue line color

		int red = 0x00A54455;		// Red line color
		
		// Clean background
        gameCanvas.scrGrap.setColor(field);
        gameCanvas.scrGrap.fillRect(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);

		// The left-top corner of the field
		x_origin += FIELD_LEFT;
		y_origin += FIELD_TOP;

		// Line thickness in pixels; the crease's inner blue fill is also this much smaller than
		// the red one.
		int off = 3;
		
		int dsx;
		
		// Center of the field
		int fx0 = x_origin + convert(fw >> 1);
		int fy0 = y_origin + convert(fh >> 1);

		// Draw field pattern of 64 pixel tiles
		int dx = (x_origin + 640000) % 64 - 64;
		int dy = (y_origin + 640000) % 64 - 64;
		// Adding 640000 (10000 times 64) keeps the remainder non-negative for origins above
		// -640000, and subtracting 64 starts the first tile left of the edge: x_origin -10 gives
		// 54 - 64 = -10. Four by five tiles cover a view of up to 192 by 256 px whatever the
		// offset.
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 4; x++) {
				gameCanvas.scrGrap.drawImage(texture, x*64 + dx, y*64 + dy, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// Center line		
		int line_width = convert(fw);
		// Lines span the rink width, convert(3000) = 219 px.
		gameCanvas.scrGrap.setColor(red);
		gameCanvas.scrGrap.fillRect(x_origin, y_origin + convert(fh>>1), line_width, off);
		gameCanvas.scrGrap.drawImage(rounds[0], fx0, fy0 + 2, Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[2], x_origin + line_width, fy0 + 2, Graphics.RIGHT | Graphics.VCENTER);

		// Goal creases
		int ty = y_origin + convert(gl);
		int by = y_origin + convert(fh - gl);
		gameCanvas.scrGrap.setColor(red);
		// dsx = convert(266) = 19, so the red crease is 38 px wide and 38 * 224 >> 8 = 33 px high,
		// centred on the goal line; the blue fill 3 px inside is 32 by 28.
		dsx = convert(266);
		gameCanvas.scrGrap.fillRoundRect(fx0 - dsx, ty - (dsx * 224 >> 8), dsx << 1, (dsx << 1) * 224 >> 8, dsx << 1, (dsx << 1) * 224 >> 8);
		gameCanvas.scrGrap.fillRoundRect(fx0 - dsx, by - (dsx * 224 >> 8), dsx << 1, (dsx << 1) * 224 >> 8, dsx << 1, (dsx << 1) * 224 >> 8);
		gameCanvas.scrGrap.setColor(blue);
		dsx -= off;
		gameCanvas.scrGrap.fillRoundRect(fx0 - dsx, ty - (dsx * 224 >> 8), dsx << 1, (dsx << 1) * 224 >> 8, dsx << 1, (dsx << 1) * 224 >> 8);
		gameCanvas.scrGrap.fillRoundRect(fx0 - dsx, by - (dsx * 224 >> 8), dsx << 1, (dsx << 1) * 224 >> 8, dsx << 1, (dsx << 1) * 224 >> 8);
		// Cut off the half of each crease lying behind the goal line
		gameCanvas.scrGrap.setColor(field);
		dsx += off;
		// With dsx back at 19 the cover is 17 px tall, from ty - 17 above the top goal line and
		// from by below the bottom one, leaving the half toward centre ice; it uses the flat field
		// colour, not the texture.
		gameCanvas.scrGrap.fillRect(fx0 - dsx, ty - (dsx * 224 >> 8) - 1, dsx << 1, ((dsx * 224 >> 8) + 1));
		gameCanvas.scrGrap.fillRect(fx0 - dsx, by, dsx << 1, ((dsx * 224 >> 8) + 1));
	
		line_width = convert(fw);
		gameCanvas.scrGrap.setColor(red);
		// Goal lines are drawn after the cover so they stay whole.
		gameCanvas.scrGrap.fillRect(x_origin, ty, line_width, off);
		gameCanvas.scrGrap.fillRect(x_origin, by, line_width, off);
		// Blue lines
		gameCanvas.scrGrap.setColor(blue);
		gameCanvas.scrGrap.fillRect(x_origin, y_origin + convert(bl), line_width, off);
		gameCanvas.scrGrap.fillRect(x_origin, y_origin + convert(fh - bl), line_width, off);
		// Face-off circles
		gameCanvas.scrGrap.drawImage(rounds[1], x_origin + convert(grx), y_origin + convert(gry), Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[1], x_origin + convert(fw - grx), y_origin + convert(gry), Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[1], x_origin + convert(grx), y_origin + convert(fh - gry), Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[1], x_origin + convert(fw - grx), y_origin + convert(fh - gry), Graphics.HCENTER | Graphics.VCENTER );		
		// Face-off spots near the blue lines
		int circ1y = 170;
		// Spots sit 170 units on the centre side of each blue line, at y 2303 and 3697.
		gameCanvas.scrGrap.drawImage(rounds[3], x_origin + convert(grx), y_origin + convert(bl + circ1y), Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[3], x_origin + convert(grx), y_origin + convert(fh - bl - circ1y), Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[3], x_origin + convert(fw - grx), y_origin + convert(bl + circ1y), Graphics.HCENTER | Graphics.VCENTER );		
		gameCanvas.scrGrap.drawImage(rounds[3], x_origin + convert(fw - grx), y_origin + convert(fh - bl - circ1y), Graphics.HCENTER | Graphics.VCENTER );		

	}
	// }}}

	// {{{ drawFoul
	// Draw foul effect on field
	private void drawFoul() {
		// Phase 0 centres on the offender, sends the referee to RM_PENALTY, calls foul(20, puck)
		// and whistles; phase 1 runs the offender's AI while the clock board leaves and the
		// scoreline arrives; phase 2 shows the banner, then sends the offender to the tribune and
		// sets up a face-off in the puck's quarter.
		switch(phase) {
			case 0: {
				tickGame(false);
				// Draw scene
				drawScene(false, players[foulPlayer].x, players[foulPlayer].y);
				
				yanim = gameCanvas.scrHeight;
								
				// Bring referee
				players[12].setMove(CPlayer.RM_PENALTY);
				// Set foul type
				players[foulPlayer].foul(20, puck);

				phase++;
				playSoundId(1);
				playSound();
				break;
			}
			case 1: {
			
				// Only the offender gets tactAI here; the others only run tact inside
				// tickGame(false).
				players[foulPlayer].tactAI(foulPlayer, players, puck);
				tickGame(false);
				drawScene(false, players[foulPlayer].x, players[foulPlayer].y);
		
				if (drawTimer(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true)) {
					if (drawScoreline(gameCanvas.scrHeight - scoreline.getHeight())) {
						xanim = gameCanvas.scrHeight;
						phase++;
					}
				}
				
				break;
			}

			case 2: {
				// Update player
				players[foulPlayer].tactAI(foulPlayer, players, puck);
				tickGame(false);
				drawScene(false, players[foulPlayer].x, players[foulPlayer].y);

				// Draw text "Foul"
				boolean over = animateBanner();

				// Scoreline animation stays frowzen
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());

				if (over) {
					// Delete foul time
					players[foulPlayer].getTribunePlace(foulPlayer);
					foulPlayer = -1;
					// Change state
					int dir = (puck.y < fh >> 1) ? 1 : 3;
					if (puck.x > (fw >> 1))
						dir++;
					placePlayers(dir);
					changeState(GS_TIMKA);
				}

				break;
			}
		}
	}
	// }}}
	
	// {{{ drawFoulTimes
	// Draw foul time table
	private void drawFoulTimes() {
		// Separate row counters stack the user's team's timers and the opponent's independently,
		// each from row 0; the referee is left out of the loop.
		int if1 = 0, if2 = 0;
		for (int p = 0; p < plCount - 1; p++) {
			if (players[p].needDrawTime()) {
				if (players[p].team == teamPlayer) {
					players[p].drawFoulTime(gameCanvas, if1);
					if1++;
				} else {
					players[p].drawFoulTime(gameCanvas, if2);
					if2++;
				}
			}
		}
	}
	// }}}

	// {{{ drawGameOver
	private void drawGameOver() {
		gameCanvas.scrGrap.setColor(0);
		gameCanvas.scrGrap.fillRect(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
		gameCanvas.drawString("Игра Окончена", gameCanvas.scrWidth >> 1, gameCanvas.scrHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
	// }}}

	// Draw goal effect
	private void drawGoal() {
		// Phase 0 records, waits for the clock board to leave and starts the celebration and goal
		// sound; 1 records 20 more frames and runs the banner; 2 wipes into the replay and 3 plays
		// it before a centre face-off.
		switch (phase) {
			// Initialize goal effect
			case 0: {
				tickGame(false);
				// Draw scene
				drawScene(false, puck.x, puck.y);
				recordReplay();
				if (drawTimer(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true)) {
					// Check who losts goal
					int second = puck.y > (fh >> 1) ? 0 : 6;
					// Move players to celebrate goal
					for (int p = 0; p < 5; p++) {
                        // A puck in the bottom half means the top side scored, since onGoal counts
                        // that half against the side holding 6..11 when not flipped; goalkeepers 5
                        // and 11 are not in these ranges.
                        players[p + second].setMove(CPlayer.PM_WIN);
					}
					// goalTacts counts the extra recorded frames; xanim -15 starts the goal banner
					// just above the screen.
					goalTacts = 0;
					xanim = -15;
					yanim = gameCanvas.scrHeight;
					phase++;
					playSoundId(2);
					playSound();
				}
				break;
			}
			// Play goal screen
			case 1: {
				tickGame(false);
				// Draw scene
				drawScene(false, puck.x, puck.y);
				// Recording continues for 20 frames so the replay shows the puck in the net.
				if (goalTacts < 20) {
					recordReplay();
					goalTacts++;
				}
				
				if (animateBanner()) {
                                        // A goal in an attempt skips the replay and returns
                                        // straight to GS_BULIT's decision phase with the scoreline
                                        // at rest; phase and yanim are set after changeState so
                                        // they are not reset.
                                        if (gameType == GT_BULIT) {
                                                changeState(GS_BULIT);
                                                yanim = gameCanvas.scrHeight - scoreline.getHeight();
                                                phase = 2;
                                        } else {
						// With replays on, the state stays GS_GOAL: phase 2 wipes into the
						// recorded frames, already advancing replayIndex, and phase 3 plays the
						// rest.
						if (menu.Replay) {
							xanim = 0;
							replayIndex = 0;
							puck.setReplayValues(0);
							centerCamera();
							CPlayer.replayMode = true;
							phase++;
						} else
							changeState(GS_TIMKA);
					}
				}
				
				// Scoreline animation stays frowzen
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				break;
			}
			// Draw timka wipe effect
			case 2: {
				if (drawReplayWipe(true))
					phase++;
				replayIndex++;				
				break;
			}
			// Draw replay
			case 3: {
				// Play replay
				drawReplay(replayIndex);
				
				// Scoreline animation stays frowzen
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				
				// Advance
				replayIndex++;
				// After the replay, players of the half holding the puck return to play and a
				// centre face-off follows, the same steps the FIRE skip in keyPressed takes.
				if (replayIndex >= recordedTacts) {
					returnPlayers(false);
					placePlayers(0);
					changeState(GS_TIMKA);
				}
				break;
			}
		}
	}

	/**
	 * Centres the stage table vertically: group stages list Final's teams by full name with
	 * points, knockout stages list pairs Final[2i] and Final[2i + 1] by short code. Example: a 320
	 * px screen with 30 px rows and 4 lines starts at (320 - 5 * 30) / 2 = 85. An unknown
	 * matchType draws only the header.
	 */
	public void drawGroup(Image scoreline) {

		// Number of lines in group score table
		int lines = 0;
		// Point score available
		boolean showpoints = false;
		
		// Match types
		switch (matchType) {
			case 0: {
				lines = 4;
				showpoints = true;
				break;
			}
			case 1: {
				lines = 6;
				showpoints = true;
				break;
			}
			case 2: {
				lines = 4;
				break;
			}
			case 3: {
				lines = 2;
				break;
			}
			case 4: {
				lines = 1;
				break;
			}
			case 5: {
				lines = 1;
				break;
			}
		}
		
		int scl = scoreline.getHeight();
		
		// Y coord of first line
		int cury = (gameCanvas.scrHeight - (lines + 1) * scl) >> 1;
		
		// Draw header
		gameCanvas.scrGrap.drawImage(scoreline, 0, cury, Graphics.LEFT | Graphics.TOP);
		gameCanvas.drawString(groupTitle(), gameCanvas.scrWidth >> 1, cury + (scl >> 1), Graphics.HCENTER | Graphics.VCENTER);
	
		// Draw lines				
		if (showpoints)
		for (byte i = 0; i < lines; i++) {			
			cury += scl;				
			byte team = Final[i];
			
			// Output scoreline
			gameCanvas.scrGrap.drawImage(scoreline, 0, cury, Graphics.LEFT | Graphics.TOP);
			 // Output flag
			gameCanvas.scrGrap.drawImage(flags[team], 5, cury+(scl >> 1), Graphics.LEFT | Graphics.VCENTER);
			// Output name
			gameCanvas.drawString(teamName[(team << 1) + 1], 30, cury + (scl >> 1), Graphics.LEFT | Graphics.VCENTER);
			// Output points
			gameCanvas.drawString(teamScores[team] + "", gameCanvas.scrWidth - 10, cury + (scl >> 1), Graphics.RIGHT | Graphics.VCENTER);			
									
		} else {
			gameCanvas.chars[0] = 'v';
			gameCanvas.chars[1] = 's';
			gameCanvas.chars[2] = '.';
				
			for (byte i = 0; i < lines; i++) {
				
				cury += scl;
				byte team1 = Final[i << 1];
				
				gameCanvas.scrGrap.drawImage(scoreline, 0, cury, Graphics.LEFT | Graphics.TOP);				
				 // Output flag
				gameCanvas.scrGrap.drawImage(flags[team1], 5, cury+(scl >> 1), Graphics.LEFT | Graphics.VCENTER);
				// Output name
				gameCanvas.drawString(teamName[(team1 << 1)], 32, cury + (scl >> 1), Graphics.LEFT | Graphics.VCENTER);
				
				byte team2 = Final[(i << 1) + 1];
				 // Output flag
				gameCanvas.scrGrap.drawImage(flags[team2], gameCanvas.scrWidth-5, cury+(scl >> 1), Graphics.RIGHT | Graphics.VCENTER);				
				// Output name
				gameCanvas.drawString(teamName[(team2 << 1)], gameCanvas.scrWidth-32, cury + (scl >> 1), Graphics.RIGHT | Graphics.VCENTER);			        						
			
				// "vs." between the teams
				gameCanvas.drawChars(gameCanvas.chars, 0, 3, gameCanvas.scrWidth >> 1, cury + (scl >> 1), Graphics.HCENTER | Graphics.VCENTER);			
			
			}

		}
	}
	
	// Draw intro effect
	private void drawIntro() {

		// Phase 0 reveals the scene through a centred clip that grows 10 px per frame in each
		// direction, outlined in white, until its height passes the screen; phase 1 slides the
		// scoreline in and starts GS_MATCH_START.
		switch (phase) {
			case 0: {
				// Intro field frames
				xanim += 10;
				if (xanim > gameCanvas.scrWidth) {
					xanim = gameCanvas.scrWidth;
				}
				yanim += 10;
				if (yanim > gameCanvas.scrHeight) {
					// The full clip is restored here, since later frames draw without setting
					// their own.
					gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
					xanim = 0;
					yanim = gameCanvas.scrHeight;
					phase++;
				} else {
					gameCanvas.scrGrap.setClip((gameCanvas.scrWidth - xanim) >> 1, (gameCanvas.scrHeight - yanim) >> 1, xanim, yanim);
				}
		
				updatePulse();
			
				drawScene(true, puck.x, puck.y);

				// Draw expanding frame
				if (yanim < gameCanvas.scrHeight) {
					int mx = (gameCanvas.scrWidth - xanim) >> 1;
					int rx = (gameCanvas.scrWidth + xanim) >> 1;
					int my = (gameCanvas.scrHeight - yanim) >> 1;
					int ry = (gameCanvas.scrHeight + yanim) >> 1;
					// rx and ry step back one pixel so the outline falls inside the clip, whose
					// right and bottom edges are exclusive.
					rx--;
					ry--;
					gameCanvas.scrGrap.setColor(0x00FFFFFF);
					gameCanvas.scrGrap.drawLine(mx, my, rx, my);
					gameCanvas.scrGrap.drawLine(mx, ry, rx, ry);
					if (xanim < gameCanvas.scrWidth) {
						gameCanvas.scrGrap.drawLine(mx, my, mx, ry);
						gameCanvas.scrGrap.drawLine(rx, my, rx, ry);
					}
				}

				break;
			}

			case 1: {
			
				updatePulse();

				// Draw scene
				drawScene(true, puck.x, puck.y);

				// Scoreline animation stays frowzen
				if (drawScoreline(gameCanvas.scrHeight - scoreline.getHeight()))
					changeState(GS_MATCH_START);
			
				break;
			}
		}

	}
	// }}}

	// Draw losing screen
	private void drawLose() {
		// Same reveal as the intro over a game-over screen; phase 1 frees the match images and
		// waits 50 frames before the logo menu.
		switch (phase) {
			case 0: {
				xanim += 10;
				if (xanim > gameCanvas.scrWidth) {
					xanim = gameCanvas.scrWidth;
				}
				yanim += 10;
				if (yanim > gameCanvas.scrHeight) {
					gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
					xanim = 0;
					yanim = gameCanvas.scrHeight;
					phase++;
				} else {
					gameCanvas.scrGrap.setClip((gameCanvas.scrWidth - xanim) >> 1, (gameCanvas.scrHeight - yanim) >> 1, xanim, yanim);
				}

				drawGameOver();

				// Draw expanding frame
				if (yanim < gameCanvas.scrHeight) {
					int mx = (gameCanvas.scrWidth - xanim) >> 1;
					int rx = (gameCanvas.scrWidth + xanim) >> 1;
					int my = (gameCanvas.scrHeight - yanim) >> 1;
					int ry = (gameCanvas.scrHeight + yanim) >> 1;
					rx--;
					ry--;
					gameCanvas.scrGrap.setColor(0x00FFFFFF);
					gameCanvas.scrGrap.drawLine(mx, my, rx, my);
					gameCanvas.scrGrap.drawLine(mx, ry, rx, ry);
					if (xanim < gameCanvas.scrWidth) {
						gameCanvas.scrGrap.drawLine(mx, my, mx, ry);
						gameCanvas.scrGrap.drawLine(rx, my, rx, ry);
					}
				}

				break;
			}
			case 1: {
				// Delete match images
				release(true, true);
				
				// Wait
				if (xanim > 50) {
					menu.setType(CMenu.TYPE_LOGO);
					break;
				}
				xanim++;

				break;
			}
		}		
	}
	// }}}

	// Draw winning screen
	private void drawWin() {
		// Phase 0 frees the match images and reuses texture and scoreline for the win background
		// and /img/win<winPlace>.png; phase 1 reveals them like the intro; phase 2 waits 150
		// frames, drops them and opens the logo menu.
		switch (phase) {
			case 0: {
				players[0].releaseImages(true);
				release(true, true);
				CCanvas.cleanMem();
				try {
					texture = Image.createImage("/img/win_background.png");
					scoreline = Image.createImage("/img/win" + winPlace + ".png");
				} catch (Exception e) {
					System.err.println("CGame.drawWin(): " + e.toString());
				}
				phase++;
				break;
			}
			case 1: {
				xanim += 10;
				if (xanim > gameCanvas.scrWidth) {
					xanim = gameCanvas.scrWidth;
				}
				yanim += 10;
				if (yanim > gameCanvas.scrHeight) {
					gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
					xanim = 0;
					yanim = gameCanvas.scrHeight;
					phase++;
				} else {
					gameCanvas.scrGrap.setClip((gameCanvas.scrWidth - xanim) >> 1, (gameCanvas.scrHeight - yanim) >> 1, xanim, yanim);
				}

				drawWinScreen(winPlace);

				// Draw expanding frame
				if (yanim < gameCanvas.scrHeight) {
					int mx = (gameCanvas.scrWidth - xanim) >> 1;
					int rx = (gameCanvas.scrWidth + xanim) >> 1;
					int my = (gameCanvas.scrHeight - yanim) >> 1;
					int ry = (gameCanvas.scrHeight + yanim) >> 1;
					rx--;
					ry--;
					gameCanvas.scrGrap.setColor(0x00FFFFFF);
					gameCanvas.scrGrap.drawLine(mx, my, rx, my);
					gameCanvas.scrGrap.drawLine(mx, ry, rx, ry);
					if (xanim < gameCanvas.scrWidth) {
						gameCanvas.scrGrap.drawLine(mx, my, mx, ry);
						gameCanvas.scrGrap.drawLine(rx, my, rx, ry);
					}
				}

				break;
			}
			case 2: {
				// Wait
				if (xanim > 150) {
					texture = null;
					scoreline = null;
					menu.setType(CMenu.TYPE_LOGO);
					break;
				}
				xanim++;

				break;
			}
		}
	}

	// Draw congratulation with the achieved place
	private void drawWinScreen(int place) {
		gameCanvas.scrGrap.drawImage(texture, 0, 0, Graphics.LEFT | Graphics.TOP);
		gameCanvas.scrGrap.drawImage(scoreline, 5, gameCanvas.scrHeight - 20, Graphics.LEFT | Graphics.BOTTOM);
		gameCanvas.drawString("Поздравляем!", gameCanvas.scrWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
		gameCanvas.drawString("Вы заняли " + placeName(place) + " место!", gameCanvas.scrWidth >> 1, 35, Graphics.HCENTER | Graphics.TOP);
	}

	// Draw match start effect
	private void drawMatchStart() {
		// Phase 0 puts the scoreline at rest and picks the path: GT_BULIT and GT_EXTRA_TIME skip
		// to phase 2, others show the period banner in phase 1 only while longBreak is set, once
		// per period. Phase 2 waits 15 frames and loads the whistle, 3 slides the scoreline off
		// the bottom and whistles, 4 waits for the drop and the referee before GS_PLAY.
		switch(phase) {
			case 0: {

				updatePulse();

				drawScene(true, puck.x, puck.y);

				yanim = gameCanvas.scrHeight - scoreline.getHeight();

				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				
				phase++;
				switch (gameType) {
				case GT_BULIT:
				case GT_EXTRA_TIME:
					phase++;
					break;
				default:
					if (longBreak)
					    xanim = (gameCanvas.scrWidth + 50);
					else
						phase++;
				}	
				
				break;
			}
			case 1: {
				// Draw scene
				updatePulse();
				// Scene
				drawScene(true, puck.x, puck.y);
				// Text
				if (animateBanner()) {
					longBreak = false;
					xanim = 0;
					phase++;
				}
				// Scoreline
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				break;
			}
			case 2: {
				// Draw scene
				updatePulse();
				drawScene(true, puck.x, puck.y);

				// Scoreline
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				
				
				if (xanim >= 15) { 
					 
					 playSoundId(1); 
					 phase++; 
				} else {				 
					xanim++;
				}
				 
				break;
			}
			case 3: {
				// Draw scene
				updatePulse();
				drawScene(true, puck.x, puck.y);
				
				// Scoreline

				if (drawScoreline(gameCanvas.scrHeight)) {
					playSound();
					// abs(nextInt % 20) lies in 0..19, so the drop comes 10 to 29 frames after the
					// whistle.
					xanim = 10 + Math.abs(rand.nextInt() % 20);
					// Set referee move for drop puck effect
					players[12].setMove(CPlayer.RM_WASHER);
					phase++;				
				}
				break;
			}
			case 4: {
				if (xanim == 0) {
					if (players[12].animation()) {
						// The clock board restarts above the screen so GS_PLAY slides it in, and
						// pause() rebases the clock so time spent in these screens is not counted.
						timeX = gameCanvas.scrWidth >> 1;
						timeY = -timeTable.getHeight();
						pause();
						puck.visible = true;
						recordedTacts = 0;
						resetAim();
						changeState(GS_PLAY);
						// Referee stops
						players[12].setMove(CPlayer.RM_MOVE);
					}
				} else {
					xanim--;
				
					// Load puck drop sound
					if (xanim == 0) { 
						// Only loads the clip; shoot() plays whatever was loaded last, which
						// during play is this one.
						playSoundId(0); 
					}
				}
				
				updatePulse();
				drawScene(true, puck.x, puck.y);

				break;
			}
		}
	}
	// }}}

	// {{{ drawScene
	private void drawScene(boolean point, int x, int y) {
		
		// Get camera center
		int xt = convert(x) + CGame.FIELD_LEFT;
		// (xt, yt) is the followed point in field-image pixels.
		int yt = convert(y) + FIELD_TOP;
							
		// Correct center to keep camera on screen all time
		int xup = gameCanvas.scrWidth  >> 1;
		int yup = gameCanvas.scrHeight >> 1;
		
	    // xp, yp is the view's top-left that would centre the point; xd, yd is its negation, the
	    // offset the field is drawn with.
	    int xp = xt - xup;
	    int yp = yt - yup;
	    int xd = - xp;
	    int yd = - yp;

	    // Rightside of x range
	    int xr = 236 - CCanvas.W;
	    
	    // Rightside of y range
	    int yr = 483 - CCanvas.H;
	
	    // Puck position on screen
	    int ps = (CCanvas.W >> 1);
	    int ps2 = (CCanvas.H >> 1);
	    
	    // The view is clamped to the field image using the limits above; ps and ps2 start at the
	    // screen centre and shift by the clamped amount, so near the edges the followed point is
	    // drawn off-centre.
	    if (xp < 0) {
	      xd = 0;
	      ps += xp;
	    }
	    else if (xp > xr) {
	      xd = -xr;
	      ps += xp - xr;
	    }
	    if (yp < 0) {
	      yd = 0;
	      ps2 += yp;
	    }
	    else if (yp > yr) {
	      yd = -yr;
	      ps2 += yp - yr;
	    }
		// Smooth the scroll on big jumps
		if (CVector.dist(scrollX, scrollY, xd, yd) > 10) {
			// Example: scrollX 0 and target -100 give -50 this frame, and ps moves by -50 - (-100)
			// = +50 so the puck stays on the lagging field; within 10 px the camera snaps to the
			// target.
			scrollX += xd;
			scrollX >>= 1;
			scrollY += yd;
			scrollY >>= 1;
			ps += scrollX - xd;
			ps2 += scrollY - yd;
			xd = scrollX;
			yd = scrollY;
		} else {
			scrollX = xd;
			scrollY = yd;
		}

		int xo = xd + FIELD_LEFT;
		int yo = yd + FIELD_TOP;

		// Screen positions of the goal images: horizontally centred on the rink, on the top and
		// bottom goal lines.
		int gateX = xd + CGame.FIELD_LEFT + convert(fw >> 1);
		int gateTopY = yd + FIELD_TOP + convert(gl);
		int gateBottomY = yd + FIELD_TOP + convert(fh - gl);

			// Painter's order: field, puck, top frame, then players in three y bands with each
			// goal image drawn after the players above its line, so whatever lies further down the
			// rink covers what is above it; the bottom frame, pointer and power bar go on top.
			drawField(xd, yd);
			puck.draw(ps, ps2, gameCanvas.scrGrap);
			drawFrame(xd, yd, true);
			
			// Draw players behind the top goal line
			drawPlayersRange(xo, yo, 0, gl);
			gameCanvas.scrGrap.drawImage(gates[0], gateX, gateTopY + 3, Graphics.BOTTOM | Graphics.HCENTER);
			
			// Draw players between goal lines
			drawPlayersRange(xo, yo, gl, fh - gl);
			gameCanvas.scrGrap.drawImage(gates[1], gateX, gateBottomY - 3, Graphics.TOP | Graphics.HCENTER);

			// Draw players behind the bottom goal line
			drawPlayersRange(xo, yo, fh - gl, fh);

			drawFrame(xd, yd, false);
		
		if (point)
			drawPointer(xo, yo);
				
		// Strength bar
		drawPowerBar();
	}
	// }}}
	
	// {{{ drawPlayersRange
	private void drawPlayersRange(int x_origin, int y_origin, int y_start, int y_end) {

		byte count = 0;			
			
		// Draw all players from top to bottom according to field position
		for (byte row = 0; row < plCount; row++) {
			// Draw only if player position in field is within given range
			if ((players[row].y >= y_start) && (players[row].y < y_end)) {
				// Sort player
				drawOrder[count] = row;
				// Insertion sort by y, so within a band players are drawn top to bottom; equal y
				// keeps index order because the swap needs strictly smaller y.
				for (byte col = count; col > 0; col--) {
					if (players[drawOrder[col]].y < players[drawOrder[col - 1]].y) {
						byte temp = drawOrder[col];
						drawOrder[col] = drawOrder[col - 1];
						drawOrder[col - 1] = temp;
					} else
						break;
				}
				count++;
			}
		}
		for (byte pl = 0; pl < count; pl++) {
			players[drawOrder[pl]].draw(x_origin, y_origin, gameCanvas.scrGrap, drawOrder[pl]);
		}
	}
	// }}}

	// {{{ drawReplay
	private void drawReplay(int moment) {
		// Draw players
		puck.setReplayValues(moment);
		// Update team players
		for (int p = 0; p < plCount; p++)
			players[p].setReplayValues(moment);
		// Draw scene
		drawScene(false, puck.x, puck.y);
		
		// Draw replay inscription
		if ((replayIndex / 5) % 2 == 1) {		
			// The label blinks: shown for 5 frames out of every 10, while replayIndex / 5 is odd.
			gameCanvas.scrGrap.drawImage(texts[6], gameCanvas.scrWidth, 0, Graphics.RIGHT | Graphics.TOP);			
		}
		
	}
	// }}}

	// {{{ drawScoreline
	private boolean drawScoreline(int endy) {
		// Eases halfway to endy each frame and snaps once 1 px away: from 320 toward 280 it goes
		// 300, 290, 285, 282, 281, 280. Callers set yanim for the start; changeState leaves it at
		// 0.
		yanim = (yanim + endy) >> 1;
		
		if (Math.abs(endy - yanim) == 1)
			yanim = endy;
		
		// Panel
		gameCanvas.scrGrap.drawImage(scoreline, 0, yanim, Graphics.LEFT | Graphics.TOP);
		
		// Draw self team logo on the left part
		gameCanvas.scrGrap.drawImage(flags[teamPlayer], 13, yanim + 3, Graphics.LEFT | Graphics.TOP);
		
		// Draw enemy logo on the right side
		gameCanvas.scrGrap.drawImage(flags[teamEnemy], gameCanvas.scrWidth-12, yanim + 3, Graphics.RIGHT | Graphics.TOP);				
		
		// Self team name
		gameCanvas.drawString(teamName[(teamPlayer << 1)], 9, yanim + 21, Graphics.LEFT | Graphics.TOP);				
		// Left score
		gameCanvas.drawString(teamGoals + "", 39, yanim + 21, Graphics.RIGHT | Graphics.TOP);
		
		// Enemy team name
		gameCanvas.drawString(teamName[(teamEnemy << 1)], gameCanvas.scrWidth - 9, yanim + 21, Graphics.RIGHT | Graphics.TOP);
		// Right score
		gameCanvas.drawString(enemyGoals + "", gameCanvas.scrWidth - 39, yanim + 21, Graphics.LEFT | Graphics.TOP);
		
		// Return if coords achieved final location
		return (yanim == endy);
	}
	// }}}

	public void drawStatLine(int xc, int yc, int size, byte stat) {
		// A 40 px bar of 20 segments, 2 px each; stat fills 2 * stat of them, so stat 7 gives 14
		// segments, 28 px.
		int lnx = 40;		
		int lnx0 = xc - (lnx >> 1);
		// Bar is split into segments
		int segments = 20;
		int substep = lnx / segments;
		int count = segments / maxStatVal * stat;
		int offset = 3;
		gameCanvas.scrGrap.setColor(0);		
		gameCanvas.scrGrap.fillRoundRect(lnx0 - offset, yc, lnx + (offset << 1), size, size, size);								
		gameCanvas.scrGrap.setColor(0x00FFFFFF);
		gameCanvas.scrGrap.drawRoundRect(lnx0 - offset, yc, lnx + (offset << 1), size, size, size);
		yc += 2;
		size -= 3;
		for (byte l = 0; l < count; l++) {		
			// Colours run from (228, 107, 100) at segment 0 to (0, 240, 100) at segment 19, using
			// 255 / 20 = 12 and 155 / 20 = 7 in integer arithmetic.
			gameCanvas.scrGrap.setColor(255 / segments * (segments - l - 1), 100 + (155 / segments * (l + 1)), 100);
			gameCanvas.scrGrap.fillRect(lnx0, yc, substep, size);
			lnx0 += substep;
		}
		
	}
	
	private void drawPowerBar() {
		
		// Color bar
    	int red = 0x00FF8822;
    	int white = 0x00FFFFFF;
    	int max = 8;
    	int height = 20;
    	// The bar slides to x 8 while charging and back to 0, where its 7 px body from -8 to -2
    	// lies left of the screen.
    	int x_origin = chargingShot ? max : 0;
    
    	// Slide bar in or out
    	if (powerBarX != x_origin) {
	    	// Halfway steps with a snap when 1 away: 0, 4, 6, 7, 8.
	    	powerBarX += x_origin;
	    	powerBarX >>= 1;
	    	
	    	if (Math.abs(powerBarX - x_origin) == 1)
	    		powerBarX = x_origin;
	    	
    	}
    	
    	gameCanvas.scrGrap.setColor(red);
    	// The fill is shotPower px tall, 0..20, inside a 20 px frame at the screen bottom.
    	gameCanvas.scrGrap.fillRect(powerBarX - max, gameCanvas.scrHeight - shotPower, max - 1, shotPower);
    	gameCanvas.scrGrap.setColor(white);
		gameCanvas.scrGrap.drawRect(powerBarX - max, gameCanvas.scrHeight - height, max - 1, height);			    		
	}
	// }}}

	// {{{ animateBanner
	// Animate banner text moving across the screen, returns true when it has left
	private boolean animateBanner() {
		// xanim is an x position for the horizontal banners (GS_MATCH_START, GS_TIMEOUT) and a y
		// position for the vertical ones; each moves fast outside a middle window and 1 px per
		// frame inside it. Callers set the start: scrWidth + 50, scrHeight for foul and face-off,
		// -15 for the goal banner moving down; other states return false.
		int speed = 0;
		int w;
		switch (state) {
		case GS_MATCH_START:
			// period selects its text image: texts[0..2] for periods 1 to 3.
			int next = (period > 0 ? period - 1 : 0);
            // On a 240 px wide screen the text enters from 290, crosses the window from 190 to 50
            // at 1 px per frame, about 140 frames, then leaves at 6 px per frame.
            speed = (xanim >= 50 && xanim <= gameCanvas.scrWidth - 50) ? 1 : 6;
            xanim -= speed;
			int len = (texts[next].getWidth() + 10 + texts[4].getWidth()) >> 1;
			gameCanvas.scrGrap.drawImage(texts[next], xanim - len, 80, Graphics.VCENTER | Graphics.LEFT);
			gameCanvas.scrGrap.drawImage(texts[4], xanim + len, 83, Graphics.VCENTER | Graphics.RIGHT);
			// True once the right edge, xanim + len, has passed the left side of the screen.
			return xanim < -len;
		case GS_FOUL:
		case GS_FACE_OFF:
			speed = (xanim >= 65 && xanim <= 95) ? 1 : 8;
			xanim -= speed;
			int fhh = texts[state == GS_FOUL ? 7 : 8].getHeight() >> 1;
			gameCanvas.scrGrap.drawImage(texts[state == GS_FOUL ? 7 : 8], gameCanvas.scrWidth >> 1, xanim, Graphics.VCENTER | Graphics.HCENTER);
			return xanim < -fhh;
		case GS_GOAL:
		        speed = (xanim >= 50 && xanim <= 70) ? 1 : 6;
                        xanim += speed;
			fhh = (texts[5].getHeight() >> 1);
			gameCanvas.scrGrap.drawImage(texts[5], gameCanvas.scrWidth >> 1, xanim, Graphics.VCENTER | Graphics.HCENTER);
			return xanim > gameCanvas.scrHeight + fhh;
		case GS_TIMEOUT:
			speed = xanim >= 50 && xanim <= gameCanvas.scrWidth - 50 ? 1 : 6;
			xanim -= speed;
			w = (texts[3].getWidth() + 10
				+ texts[4].getWidth() + texts[9].getWidth()) >> 1;
			gameCanvas.scrGrap.drawImage(texts[3], xanim - w, 82, Graphics.VCENTER | Graphics.LEFT);
			gameCanvas.scrGrap.drawImage(texts[4], xanim + w, 83, Graphics.VCENTER | Graphics.RIGHT);
			gameCanvas.scrGrap.drawImage(texts[9], xanim + w, 83, Graphics.VCENTER | Graphics.LEFT);
			return xanim < -w;
		}
		return false;
	}
	// }}}

	// Draw timer
	private boolean drawTimer(int time, int x, int y, boolean show) {
		// Draw timer board
		if (timeX != x) {
			// Each axis eases halfway to its target and snaps when 1 away; from -30 to 0 the
			// board's y goes -15, -8, -4, -2, -1, 0, the shift rounding toward minus infinity.
			if (Math.abs(timeX - x) == 1) timeX = x;
			timeX += x;
			timeX >>= 1;
		}
		if (timeY != y) {
			if (Math.abs(timeY - y) == 1) timeY = y;
			timeY += y;
			timeY >>= 1;
		}
		gameCanvas.scrGrap.drawImage(timeTable, timeX, timeY, Graphics.HCENTER | Graphics.TOP);
		if (show) {
			// Draw timer
			// Minutes take one character, or two from 10:00 on (a friendly's period lasts up to
			// 1200 s, shown as 20:00); for example, 125 gives "2:05".
			int n = 0;
			// Example: 754 s is at least 600, giving '1', then (754 / 60) % 10 = 2, ':', and 34 s,
			// so "12:34".
			if (time >= 600)
				gameCanvas.chars[n++] = (char)('0' + (time / 600));
			gameCanvas.chars[n++] = (char)('0' + (time / 60) % 10);
			gameCanvas.chars[n++] = ':';
			time %= 60;
			gameCanvas.chars[n++] = (char)('0' + (time / 10));
			gameCanvas.chars[n++] = (char)('0' + (time % 10));
			gameCanvas.drawChars(gameCanvas.chars, 0, n, timeX, timeY + 5, Graphics.HCENTER | Graphics.TOP);				
			// Period number
			gameCanvas.chars[0] = (char)('0' + period);
			// The period digit shows period as it is, so the 0 set for odd GT_BULIT attempts
			// appears as 0.
			gameCanvas.drawChars(gameCanvas.chars, 0, 1, timeX, timeY + 7 + gameCanvas.hFont, Graphics.HCENTER | Graphics.TOP);				
		}
		// True once the board has reached (x, y); several phases wait on this before moving on.
		return (timeX == x) && (timeY == y);
	}

	// Draw "Time out" screen
	private void drawTimeout() {
		// Phase 0 whistles, 1 blinks the stopped clock for 40 frames, slides it away and branches
		// on gameType, 2 shows the end-of-period banner, 3 waits 60 frames before afterMatch.
		switch(phase) {
			// Timer enter
			case 0: {
				tickGame(false);
				// Draw scene
				drawScene(false, puck.x, puck.y);
				
				// Scoreline
				yanim = gameCanvas.scrHeight;
				
				playSoundId(1);
				playSound();
				
				phase++;
				break;
			}
			// Timer out 
			case 1: {
				tickGame(false);
				
				// Draw scene
				drawScene(false, puck.x, puck.y);
								
				// Scoreline
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				if (xanim < 40) {
					// Shown while xanim / 5 is even: frames 0-4, 10-14, 20-24 and 30-34.
					drawTimer(timeLeft, gameCanvas.scrWidth >> 1, 0, ((xanim / 5) % 2) == 0);
					xanim++;
				} else {
					if (drawTimer(timeLeft, gameCanvas.scrWidth >> 1, -timeTable.getHeight(), true)) {
						switch (gameType) {
							case GT_BULIT: {
								changeState(GS_BULIT);
								yanim = gameCanvas.scrHeight - scoreline.getHeight();
								phase = 2;
								break;
							}
							case GT_EXTRA_TIME: {
							
									// Extra time has two periods, counted 1 and 2; after the
									// second, awardMatchPoints decides. phase is set before that
									// call because when awardMatchPoints changes state it sets its
									// own phase, which must win.
									if (period >= 2) {											
										// Give points and prepare for penalty or finish game
										xanim = 0;
										phase += 2;
										awardMatchPoints();										
										break;
									}
									
									// Switch colors and start new period
									startPeriod();
									changeState(GS_TIMKA);
									break;
							}
							default: {
								xanim = gameCanvas.scrWidth + 50;
								phase++;
							}
						}						
					}
				}
				break;
			}

			// Wait banner
			case 2: {
				tickGame(false);
				
				drawScene(false, puck.x, puck.y);

				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				
				if (animateBanner()) {					
					// Regular play ends after period 3; as above, the phase set here stands only
					// if awardMatchPoints leaves the state unchanged.
					if (period >= 3) {
						// Match is over, give points								
						xanim = 0;
						phase++;
						awardMatchPoints();				
						break;
					}
					
					// Switch colors and start new period
					startPeriod();
					changeState(GS_TIMKA);
				}
				
				break;
			}
			// Wait
			case 3: {
				tickGame(false);
				
				drawScene(false, puck.x, puck.y);
				
				drawScoreline(gameCanvas.scrHeight - scoreline.getHeight());
				
				if (xanim >= 60)
					afterMatch();
				else
					xanim++;
						
				break;
			}
		}
	}
	// }}}

	// Draw transition wipe, either over the replay or over the live scene
	private boolean drawReplayWipe(boolean replay) {
		// The wipe line moves 8 px per frame and only the part left of it is redrawn, so the
		// previous picture stays on its right until covered.
		xanim += 8;
		if (xanim < gameCanvas.scrWidth) {
			gameCanvas.scrGrap.setClip(0, 0, xanim, gameCanvas.scrHeight);
		}
		int height = scoreline.getHeight();
		if (replay) {
			drawReplay(replayIndex);
		} else {
			updatePulse();
			drawScene(true, puck.x, puck.y);
		}
		gameCanvas.scrGrap.setClip(0, 0, gameCanvas.scrWidth, gameCanvas.scrHeight);
		gameCanvas.scrGrap.setColor(0x00FFFFFF);
		gameCanvas.scrGrap.drawLine(xanim, 0, xanim, gameCanvas.scrHeight);
		// timkaFrame >> 2 picks one of four images, each held for 4 frames; the image trails the
		// line, right-anchored on it.
		gameCanvas.scrGrap.drawImage(timka[timkaFrame >> 2], xanim, (gameCanvas.scrHeight - height) >> 1, Graphics.RIGHT | Graphics.VCENTER);
		drawScoreline(gameCanvas.scrHeight - height);
		timkaFrame++;
		if (timkaFrame >= 16)
			timkaFrame = 0;
		// Done once the trailing image has also left the right edge.
		return xanim > gameCanvas.scrWidth + timka[0].getWidth();
	}

	// Draw transition before match start
	private void drawTimka() {
		// Phase 0 puts the scoreline at rest and ends the players' replay mode; phase 1 wipes over
		// the live scene from the left edge, as changeState set xanim to 0.
		switch (phase) {
			case 0: {
				yanim = gameCanvas.scrHeight - scoreline.getHeight();
				CPlayer.replayMode = false;
				phase++;
				break;
			}
			case 1: {
				if (drawReplayWipe(false))
					changeState(GS_MATCH_START);
				break;
			}
		}
	}

	// Handle end of the match and advance tournament
	private void afterMatch() {
		// A friendly frees its images and returns to the friendly menu. A tournament match counts
		// the player's game and lets matchType decide: group stages finish the remaining days and
		// check elimination, knockout stages record the winner or lose. winPlace 0..2 leads to
		// GS_WIN, otherwise the group table is shown, after GS_LOSE when gameOver is set.
		if (gameType == GT_FRIENDLY) {
			release(true, true);
			menu.loadImages();
			menu.setType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
		} else {
			// A match that went to overtime ends here too; the next one is a regular match.
			setType(GT_CHAMPIONSHIP);
			myGameNum++;
			gamePlayed = true;
			gameOver = false;
			winPlace = -1;
			switch (matchType) {
				case 0: {
					// Three preliminary games per team; advanceToDay(6) plays the rest of days
					// 0..5, games up to 23, and fourth place of the four ends the run.
					if (myGameNum >= 3) {
						advanceToDay(6);
						sortFinal();
						if (teamPlayer == Final[3]) {
							gameOver = true;
							break;
						}
						matchType = advanceStage();
					}
					break;
				}
				case 1: {
					// Six games in all, three per stage; advanceToDay(11) completes days up to 10,
					// games up to 41.
					if (myGameNum >= 6) {
						advanceToDay(11);
						sortFinal();
						// In qualification, places 5 and 6 of the six-team group end the
						// tournament; the top four go to the quarterfinals.
						for (byte i = 4; i < 6; i++) {
							if (teamPlayer == Final[i]) {
								gameOver = true;
								break;
							}
						}
						if (!gameOver)
							matchType = advanceStage();
					}
					break;
				}
				case 2: {
					if (teamGoals < enemyGoals) {
						changeState(GS_LOSE);
						break;
					}
					// Keep the player's team on the winner place of its pair
					byte i = 0;
					// Puts the user's team at the even, winning index of its pair with the
					// opponent after it, as advanceStage's semifinal step expects.
					while (i < 8) {
						if (Final[i] != teamPlayer) {
							i++;
							continue;
						}
						if (i % 2 == 1) {
							Final[i - 1] = teamPlayer;
							Final[i] = teamEnemy;
						}
						break;
					}
					matchType = advanceStage();
					break;
				}
				case 3: {
					if (teamGoals > enemyGoals) {
						// If the user is not in pair 0, that pair is the other semifinal and
						// simulateGame left its winner at Final[0] and loser at Final[1];
						// otherwise they are Final[2] and Final[3]. A win meets that winner in the
						// final (matchType 5), a loss meets the loser for bronze (4).
						teamEnemy = (Final[0] != teamPlayer && Final[1] != teamPlayer) ? Final[0] : Final[2];
						matchType = 5;
					} else {
						teamEnemy = (Final[0] != teamPlayer && Final[1] != teamPlayer) ? Final[1] : Final[3];
						matchType = 4;
					}
					Final[0] = teamPlayer;
					Final[1] = teamEnemy;
					break;
				}
				case 4: {
					if (teamGoals > enemyGoals) {
						winPlace = 2;
						break;
					}
					changeState(GS_LOSE);
					break;
				}
				case 5: {
					if (teamGoals > enemyGoals) {
						// In the final a win gives place 0, first, and a loss place 1, second.
						winPlace = 0;
						break;
					}
					winPlace = 1;
					break;
				}
			}
			if (winPlace != -1) {
				changeState(GS_WIN);
			} else if (state != GS_LOSE) {
				if (gameOver)
					changeState(GS_LOSE);
				else
					sortFinal();
				menu.setType(CMenu.TYPE_GROUP);
			}
		}
	}

	// Plays other games of the current match and returns enemy of the player's team, or -1
	private byte simulateGame() {
		// For the pair at gameNum it returns the opponent if the user's team plays, leaving that
		// game unplayed; otherwise it plays it with playCpuGame. Knockout stages handle all their
		// pairs in one call.
		byte result = -1;
		switch (matchType) {
			case 0: {
				int idx = gameNum << 1;
				byte team1 = matchPairs[idx];
				byte team2 = matchPairs[idx + 1];
				if (team1 == teamPlayer)
					return team2;
				if (team2 == teamPlayer)
					return team1;
				playCpuGame(team1, team2);
				break;
			}
			case 1: {
				int idx = gameNum << 1;
				// Codes are looked up in teamPlace sorted per group: 21 gives index 2 - 1 + (1 -
				// 1) * 4 = 1, second of group A, and 34 gives 2 + 3 * 4 = 14.
				byte team1 = decodePair(matchPairs[idx], 4);
				byte team2 = decodePair(matchPairs[idx + 1], 4);
				if (team1 == teamPlayer)
					return team2;
				if (team2 == teamPlayer)
					return team1;
				playCpuGame(team1, team2);
				break;
			}
			case 2: {
				for (byte i = 0; i < 4; i++) {
					int idx = i << 1;
					byte team1 = Final[idx];
					byte team2 = Final[idx + 1];
					if (team1 == teamPlayer) {
						result = team2;
					} else if (team2 == teamPlayer) {
						result = team1;
					} else {
						// Winner goes to the first place of the pair
						byte winner = playCpuGame(team1, team2);
						// A level game between teams on equal points names no winner (-1); a
						// knockout game is played again until one team wins.
						while (winner == -1)
							winner = playCpuGame(team1, team2);
						// Keeps the winner at the even index, moving the loser after it.
						if (Final[idx] != winner) {
							Final[idx + 1] = Final[idx];
							Final[idx] = winner;
						}
					}
				}
				return result;
			}
			case 3: {
				for (byte i = 0; i < 2; i++) {
					int idx = i << 1;
					byte team1 = Final[idx];
					byte team2 = Final[idx + 1];
					if (team1 == teamPlayer) {
						result = team2;
					} else if (team2 == teamPlayer) {
						result = team1;
					} else {
						byte winner = playCpuGame(team1, team2);
						while (winner == -1)
							winner = playCpuGame(team1, team2);
						if (Final[idx] != winner) {
							Final[idx + 1] = Final[idx];
							Final[idx] = winner;
						}
					}
				}
				return result;
			}
			case 4:
			case 5:
				// Bronze game and final: afterMatch already put the opponent at Final[1].
				return Final[1];
		}
		return -1;
	}

	// Center camera on the puck
	private void centerCamera() {
		// Sets the scroll straight to the unclamped offset that centres the puck, so drawScene's
		// easing starts from the puck rather than from the previous view.
		scrollX = (gameCanvas.scrWidth >> 1) - FIELD_LEFT - convert(puck.x);
		scrollY = (gameCanvas.scrHeight >> 1) - FIELD_TOP - convert(puck.y);
	}

	// Returns first player in range who is not sent off, or the last one in range
	private byte findFreePlayer(int from, int to) {
		// Example: from 0 to 6 with only player 0 having foulDone returns 1; with all of 0..5
		// having it, 5.
		for (int p = from; p < to; p++) {
			if (!players[p].foulDone)
				return (byte) p;
		}
		return (byte) (to - 1);
	}

	// Record current positions for the replay
	private void recordReplay() {
		// full is taken before the count, so the 200th frame records normally and every later one
		// passes full = true; recordedTacts stops at 200.
		boolean full = recordedTacts >= replayTacts;
		for (int p = 0; p < plCount; p++)
			players[p].recordReplayValues(recordedTacts, full);
		puck.recordReplayValues(recordedTacts, full);
		if (recordedTacts < replayTacts)
			recordedTacts++;
	}

	// Title of the current tournament stage
	private String groupTitle() {
		switch (matchType) {
			case 0:
				return "Группа " + group;
			case 1:
				return "Группа " + group;
			case 2:
				return "Четвертьфинал";
			case 3:
				return "Полуфинал";
			case 4:
				return "Игра за Бронзу";
			case 5:
				return "Финал";
			default:
				return "пусто";
		}
	}

	// Ordinal name of the achieved place
	private String placeName(int place) {
		switch (place) {
			case 0:
				return "1ое";
			case 1:
				return "2ое";
			case 2:
				return "3ье";
			default:
				return " ";
		}
	}

	// Decode two digits code (place, group) into team from the standings
	private byte decodePair(byte code, int groupSize) {
		// Tens digit is the place and units digit the group, both from 1: 13 gives 0 + 2 *
		// groupSize, index 8 with groups of four.
		int idx = code / 10 - 1 + (code % 10 - 1) * groupSize;
		return teamPlace[idx];
	}

	// Count goal for the team that scored
	private void onGoal() {
		// Not flipped, a goal in the bottom half counts for the opponent; flipped reverses that.
		if (flipped ? puck.y < fh >> 1 : puck.y > fh >> 1) {
			enemyGoals++;
		} else {
			teamGoals++;
		}
		changeState(GS_GOAL);
		puck.goal();
	}

	public void keyPressed(int keyCode) {
		// Outside GS_PLAY only FIRE matters: it skips the goal (not in GT_BULIT), foul or face-off
		// screen straight to the placement and wipe that the screen would reach by itself.
		int gameAction = gameCanvas.getGameAction(keyCode);
		switch (state) {
			case GS_PLAY: {
				// Every branch of the GS_PLAY case returns, which keeps it from falling into the
				// GS_GOAL case.
				switch (keyCode) {
					case Canvas.KEY_POUND:
						startShot(keyCode);
						return;
					case Canvas.KEY_STAR:
						passOrSwitch();
						return;
					case Canvas.KEY_NUM1:
						moveKeyHeld = true;
						// Diagonals push (±21, ±22): 21² + 22² = 925, close to the 30² = 900 of a
						// straight push, so all eight directions accelerate about equally.
						plActive.addSpeed(-21, -22);
						return;
					case Canvas.KEY_NUM3:
						moveKeyHeld = true;
						plActive.addSpeed(21, -22);
						return;
					case Canvas.KEY_NUM7:
						moveKeyHeld = true;
						plActive.addSpeed(-21, 22);
						return;
					case Canvas.KEY_NUM9:
						moveKeyHeld = true;
						plActive.addSpeed(21, 22);
						return;
					default:
						switch (gameAction) {
							case Canvas.UP:
								moveKeyHeld = true;
								plActive.addSpeed(0, -30);
								return;
							case Canvas.LEFT:
								moveKeyHeld = true;
								plActive.addSpeed(-30, 0);
								return;
							case Canvas.RIGHT:
								moveKeyHeld = true;
								plActive.addSpeed(30, 0);
								return;
							case Canvas.DOWN:
								moveKeyHeld = true;
								plActive.addSpeed(0, 30);
								return;
							case Canvas.FIRE:
								startShot(keyCode);
								return;
							default:
								return;
						}
				}
			}
			// Skip goal effect
			case GS_GOAL: {
				if (gameAction == Canvas.FIRE && gameType != GT_BULIT) {
					returnPlayers(false);
					placePlayers(0);
					changeState(GS_TIMKA);
				}
				break;
			}
			// Skip foul effect
			case GS_FOUL: {
				if (gameAction == Canvas.FIRE) {
					int dir = (puck.y < fh >> 1) ? 1 : 3;
					if (puck.x > (fw >> 1))
						dir++;
					placePlayers(dir);
					players[foulPlayer].getTribunePlace(foulPlayer);
					foulPlayer = -1;
					changeState(GS_TIMKA);
				}
				break;
			}
			// Skip face-off effect
			case GS_FACE_OFF: {
				if (gameAction == Canvas.FIRE) {
					int dir = (puck.y < fh >> 1) ? 1 : 3;
					if (puck.x > (fw >> 1))
						dir++;
					placePlayers(dir);
					changeState(GS_TIMKA);
				}
				break;
			}
		}
	}

	/**
	 * Releasing the key without the puck still calls shoot, which then tries takeOff; shotPower is
	 * reset only when startShot runs with the puck.
	 */
	public void keyReleased(int keyCode) {
		// Release of the shot key fires the shot
		if (state == GS_PLAY && keyCode == pressedKey) {
			shoot(shotPower << 1);
			chargingShot = false;
		}
		if (moveKeyHeld)
			moveKeyHeld = false;
	}

	// Shoot to the goal with given power, or try to take the puck away
	private void shoot(int power) {
		if (puck.user == plActive) {
			// playSound starts the clip loaded last, the kick loaded at the puck drop.
			playSound();
			plActive.shotToGate(players, puck, flipped ? 1 : 0, power);
		} else {
			plActive.takeOff(players, puck);
		}
	}

	public void loadImages() {
		try {
			// Any exception stops the remaining loads and leaves later images null; progress
			// values continue from the 10 and 20 of loadPlayerImages.
			gates = CCanvas.loadSprites(Image.createImage("/img/gate.png"), 1, 2);
			gameCanvas.drawLoadingBar(25);
			Image[] sides = CCanvas.loadSprites(Image.createImage("/img/border0.png"), 2, 1);
			gameCanvas.drawLoadingBar(30);
			// border0.png gives the left and right rails, borders[0] and [1], border1.png the top
			// and bottom edges [2] and [3], and border2..5.png the corners [4]..[7].
			for (byte i = 0; i < 2; i++)
				borders[i] = sides[i];
			gameCanvas.drawLoadingBar(35);
			Image[] lines = CCanvas.loadSprites(Image.createImage("/img/border1.png"), 2, 1);
			gameCanvas.drawLoadingBar(40);
			for (byte i = 0; i < 2; i++)
				borders[2 + i] = lines[i];
			gameCanvas.drawLoadingBar(45);
			for (byte i = 0; i < 4; i++)
				borders[4 + i] = Image.createImage("/img/border" + (2 + i) + ".png");
			gameCanvas.drawLoadingBar(50);
			texture = Image.createImage("/img/texture.png");
			gameCanvas.drawLoadingBar(55);
			rounds[0] = Image.createImage("/img/round0.png");
			gameCanvas.drawLoadingBar(60);
			rounds[1] = Image.createImage("/img/round1.png");
			gameCanvas.drawLoadingBar(65);
			rounds[2] = Image.createImage("/img/round2.png");
			gameCanvas.drawLoadingBar(70);
			rounds[3] = Image.createImage("/img/round3.png");
			gameCanvas.drawLoadingBar(75);
			scoreline = Image.createImage("/img/scoreline.png");
			gameCanvas.drawLoadingBar(80);
			for (int i = 0; i < 10; i++)
				texts[i] = Image.createImage("/img/text/" + i + ".png");
			gameCanvas.drawLoadingBar(85);
			timka[0] = Image.createImage("/img/timka0.png");
			timka[1] = Image.createImage("/img/timka1.png");
			gameCanvas.drawLoadingBar(90);
			timka[2] = Image.createImage("/img/timka2.png");
			timka[3] = Image.createImage("/img/timka3.png");
			gameCanvas.drawLoadingBar(95);
			timeTable = Image.createImage("/img/time_table0.png");
			gameCanvas.drawLoadingBar(100);
		} catch (Exception e) {
			System.err.println("CGame.loadImages(): " + e.toString());
		}
	}

	public void loadPlayerImages() {
		// players[0] loads both kits, true for the user's team and false for the opponent; release
		// frees them through the same player.
		players[0].loadImages(true, teamPlayer, gameCanvas);
		gameCanvas.drawLoadingBar(10);
		players[0].loadImages(false, teamEnemy, gameCanvas);
		gameCanvas.drawLoadingBar(20);
		CCanvas.cleanMem();
	}
	
    // Finds nearest partner and nearest enemy of the given player
    public void nearPlayer(CPlayer owner) {
        // 36000 * 2000 = 72,000,000 exceeds the squared rink diagonal 3000² + 6000² = 45,000,000,
        // so any skater on the ice beats the start value.
        int min0_len = 36000 * 2000;
            int pl0_min = -1;
            int pl1_min = -1;
            
            int cur_len;
           
            // A null owner, a free puck, leaves the previous results in place.
            if (owner != null) {
	
        // Nearest player of the top team
        for (int p = 0; p < 5; p++) {
                // Skips the owner and any player with both foulDone and ownAI set; goalkeepers 5
                // and 11 fall outside both index ranges.
                if ((players[p] != owner)&&(!players[p].foulDone || !players[p].ownAI)) {
            int dx = players[p].x - owner.x;
            int dy = players[p].y - owner.y;
            cur_len = dx * dx + dy * dy;
            
            if (cur_len < min0_len) {
               min0_len = cur_len;
               pl0_min = p;
            }
                }
        }
        // Nearest player of the bottom team
        int min1_len = 36000 * 2000;
        for (int n = 6; n < 6 + 5; n++) {
                if ((players[n] != owner)&&(!players[n].foulDone || !players[n].ownAI)) {
            int dx = players[n].x - owner.x;
            int dy = players[n].y - owner.y;
            
            cur_len = dx * dx + dy * dy;
            
            if (cur_len < min1_len) {
               min1_len = cur_len;
               pl1_min = n;
            }
                }
        }
        
        // Results
        if (owner.teamTop) {
                // With no candidate the index stays -1 and the distance is the square root of the
                // start value.
                partnermin = pl0_min;
                enemymin = pl1_min;
                partnerS = CVector.sqrt(min0_len);
                enemyS = CVector.sqrt(min1_len);
        } else {
                partnermin = pl1_min;
                enemymin = pl0_min;
                partnerS = CVector.sqrt(min1_len);
                enemyS = CVector.sqrt(min0_len);
        }
            }
    }
    
    // Initialize tournament
    public void newGame() {
    
            // Reset all match values
            myGameNum = 0;
            // teamScores is cleared only here, so points carry across stages of one tournament;
            // advanceStage at gameNum 0 then picks the user's group.
            gameNum = 0;
            for (byte i = 0; i < teamCount; i++) {
                teamScores[i] = 0;
            }
    
            // Initialize very first match
            day = 0;
            matchType = advanceStage();
    
    }
    
    // Start new match period
    private void startPeriod() {
        
        // Next period
        period++;
        
        // Clean foul effects
        for (byte p = 0; p < plCount; p++) {
                players[p].returnToGame(false);
        }
        
        // Extra-time periods last 60 s; regular and friendly periods set longBreak so
        // drawMatchStart shows the period banner once.
        if (gameType == GT_EXTRA_TIME) {
                matchTime = 60;
                if (period == 1)  {
                    returnPlayers(true);
                    // Take players 3 and 9 out of the game
                    players[3].gameOff(3);
                    players[9].gameOff(9);         
                }
        } else {
            // Reset time
                longBreak = true;
                matchTime = 180;
                // A friendly's periods last the time chosen in its menu
                if (gameType == GT_FRIENDLY)
                    matchTime = periodTimes[menu.timeIndex];
        }
        timeLeft =  matchTime;
        
        // Flip field
        flipped = ((period % 2) == 1);
    
        // Odd periods put the user's team on 0..5 at the top and even ones on 6..11; config gets
        // true for the user's team and the role from playerRoles by index within the side.
        if (flipped) {
                for (byte p = 0; p < 6; p++) {
                        players[p].config(true, teamPlayer, playerRoles[p]);
                        players[p + 6].config(false, teamEnemy, playerRoles[p]);
                }
            } else {
                    for (byte p = 0; p < 6; p++) {
                            players[p].config(false, teamEnemy, playerRoles[p]);
                            players[p + 6].config(true, teamPlayer, playerRoles[p]);
                    }
            }
        
        // Neutral referee config
        players[12].config(false, (byte)-1, CPlayer.TYPE_REFEREE);
        
        // Every new period starts with a centre face-off.
        placePlayers(0);
    
    }
    
    // Handle user forward change or passing command
	// {{{ passOrSwitch
	private void passOrSwitch() {
		// Without the puck the key switches to the team-mate nearest the puck; with it, the player
		// passes.
		if (puck.user != plActive) {
	    	selectNearestPlayer(puck.x, puck.y);
		} else {
			byte pass = plActive.pass(players, puck);
			// Control goes to the receiver of a goalkeeper pass
			if ((plActive.type == CPlayer.TYPE_GOALKEEPER) && (pass != -1)) {
				plActive = players[pass];
			}
	   	}
	}
	// }}}
    
    // Handle game pause command
    public void pause() {
    
            // Reset timer
            timerStart = System.currentTimeMillis();
            // Example: matchTime 180 with 65 s gone leaves timeLeft 115; this sets matchTime to
            // 115 and restarts the clock, so time outside play is not lost.
            matchTime = timeLeft;
            foStart = System.currentTimeMillis();
    
            // Reset pause state for all players
            for (int p = 0; p < plCount; p++) {
                    players[p].pause();
            }

    }
    
    // Advance tournament in time until given day
    private void advanceToDay(int newday) {
    
            // Plays every game up to the end of day newday - 1; pairs with the user's team come
            // back unplayed, and teamEnemy ends as the last such opponent.
            while (day < newday) {
        
                // Make and award games for current day
                teamEnemy = -1;
                while (gameNum < dayGameEnds[day]) {                
                    byte enemy = simulateGame();
                    if (enemy != -1)
                        teamEnemy = enemy;
                    gameNum++;
                }
                day++;
            }
    
            // Sort teams
            sortFinal();
    
    }
    
    // Player tries to capture puck
    private boolean tryCapture() {
            
            // Only with a free puck: the first player in index order, referee excluded, who passes
            // checkLastUser and captured gets it; a goalkeeper's capture restarts foStart and its
            // 3 s hold limit.
            if (puck.user == null) {
                    for (byte p = 0; p < plCount - 1; p++) {
                            if (puck.checkLastUser(players[p])) {
                                    // Try capture puck
                                    if (players[p].captured(puck)) {
                                            players[p].capturePuck(null, puck);                        
                                            if (players[p].type == CPlayer.TYPE_GOALKEEPER)
                                                    foStart = System.currentTimeMillis();
                                            if (players[p].team == teamPlayer)
                                                    plActive = players[p];
                                            return true;
                                    }
                            }
                    }

            }
            return false;
    
    }
    
	// {{{ separatePlayers
	private void separatePlayers() {	    
	    // Try to put players apart if they are closer than valid distance
	    for (int p1 = 0; p1 < plCount; p1++) {
	    	int loop = 0;
			for (int p2 = p1 + 1; p2 < plCount; p2++) {
			    // Maximum overlap distance between players
			    int maxDist = 110 + 110;
			    int xd = players[p1].x - players[p2].x;
			    // Quick test for x and y range
			    if (Math.abs(xd) > maxDist)
					continue;
			    int yd = players[p1].y - players[p2].y;
			    if (Math.abs(yd) > maxDist)
					continue;
			    // Calculate properly distance
			    int dist = CVector.sqrt((long)xd * xd + (long)yd * yd);
			    // Correct player positions if needed
			    if (dist <= maxDist) {
					// dd = 30720 / dist - 128 is a factor over 256 and each player moves dd *
					// offset / 256, which puts the pair about 240 units apart: at dist 200 along
					// x, dd = 153 - 128 = 25 and each moves 25 * 200 >> 8 = 19, giving 238.
					int dd = 30720 / dist;
					dd -= (1 << 7);
					players[p1].x += (dd * xd) >> 8;
					players[p1].y += (dd * yd) >> 8;
					players[p2].x -= (dd * xd) >> 8;
					players[p2].y -= (dd * yd) >> 8;
					// Reset loop
					if (loop < 15) {
					    // A push can create new overlaps, so the scan of later players starts
					    // again, at most 15 times per p1.
					    p2 = p1 + 1;
					    loop++;
					}
			    }
			}
	    }
	}
	// }}}
	
	// Delete all images of current match
	public void release(boolean playerImages, boolean homeKit) {
		// Frees what loadImages loaded and, with playerImages, the sound and player kits; flags
		// stay, as only the constructor loads them.
		if (playerImages) {
			releaseSound();
			players[0].releaseImages(homeKit);
			
		}

		// Delete field
		for (byte i = 0; i < 8; i++)
			borders[i] = null;
		
		for (byte i = 0; i < 2; i++)
			gates[i] = null;

		texture = null;
		for (byte i = 0; i < 4; i++)
			rounds[i] = null;
		
		scoreline = null;

		for (byte i = 0; i < 10; i++)
			texts[i] = null;

		for (byte i = 0; i < 4; i++)
			timka[i] = null;
		
		timeTable = null;
		
	}
	// }}}

	// {{{ returnPlayers
	// Return all field players or the team in the field half where the puck is
	private void returnPlayers(boolean all) {
		
		// Set range
		byte start = 0x00;
		// The range is [start, last): all gives 0..11, otherwise 0..5 with the puck in the top
		// half or 6..11 in the bottom half; the referee is never included.
		byte last = plCount >> 1;
		if (all)
			last = plCount - 1;
		else {
			if (puck.y > (fh >> 1)) {
				start = plCount >> 1;
				last = plCount - 1;
			}
		}
		
		// Return all players in range to play
		for (int i = start; i < last; i++)
			players[i].returnToGame(false);
		
	}
	// }}}

	// {{{ awardMatchPoints
	private void awardMatchPoints() {
	
		// The winner gets 3 points and its skaters PM_WIN. A level group game gives a point each;
		// a level knockout game goes to extra time in championship play, otherwise to the GT_BULIT
		// series at phase 2 with xanim 100, so the first attempt starts at once.
		if (teamGoals > enemyGoals) {
		    setTeamMove(teamPlayer);
			teamScores[teamPlayer] += 3;
		} else if (teamGoals < enemyGoals) {
		    setTeamMove(teamEnemy);
			teamScores[teamEnemy] += 3;
		} else {
			switch (matchType) {
				case 0:
				case 1: {
					teamScores[teamPlayer]++;
					teamScores[teamEnemy]++;
					break;				
				}
				case 2:
				case 3:
				
				case 4:
				case 5: {
					
					if (gameType == GT_CHAMPIONSHIP) {					
						// Playoff games need a winner, go to extra time
						setType(GT_EXTRA_TIME);
						period = 0;
						startPeriod();
						changeState(GS_TIMKA);
						
					} else {	
					
						// Clean final effects
						for (byte i = 0; i < plCount; i++) {
							players[i].gameOff(i);
						}
						setType(GT_BULIT);
						// Every shootout starts from its first attempt
						shootoutRound = 0;
						changeState(GS_BULIT);
						yanim = gameCanvas.scrHeight - scoreline.getHeight();
						xanim = 100;
						phase = 2;

					}
					break;
				}
			}
		}
	}
	// }}}

	// {{{ startPenaltyKick
	private void startPenaltyKick() {

		// Each attempt gets 5 s. Players 6 and 5 are reset and configured per round: on even
		// rounds the user shoots from centre ice at the top goal, not flipped; on odd rounds the
		// opponent shoots and the user controls the goalkeeper.
		matchTime = 5;
		timeLeft = matchTime;
		
		// Set defaults
		players[6].foulDone = false;
		players[6].ownAI = false;
		players[6].col = true;
		players[5].foulDone = false;
		players[5].ownAI = false;
		players[5].col = true;
		
		// Peform teams switch
		if ((shootoutRound % 2) == 0) {
			// Penalty for home team
			flipped = false;
			period = 1;
			players[6].config(true, teamPlayer, CPlayer.TYPE_ATTACKER);
			players[5].config(false, teamEnemy, CPlayer.TYPE_GOALKEEPER);
			plActive = players[6];
		} else {
			// Penalty for away team
			flipped = true;
			period = 0;
			players[6].config(false, teamEnemy, CPlayer.TYPE_ATTACKER);
			players[5].config(true, teamPlayer, CPlayer.TYPE_GOALKEEPER);
			plActive = players[5];
		}
		
		// Shooter position
		players[6].x = 1500;
		players[6].y = 3000;
		players[6].setMove(CPlayer.PM_CAPTURED);
		players[6].setSpeed(0, 0);
		players[6].setDir(CPlayer.PD_UP);
		// The attempt starts in possession; onPuckFree ends it once puck.user is null.
		puck.user = players[6];
		players[6].tact(puck);
		
		// Goalkeeper position
		players[5].x = 1500;
		// The goalkeeper stands one player radius in front of the top goal line.
		players[5].y = gl + CPlayer.r;
		players[5].setSpeed(0, 0);
		
		// Re-center
		centerCamera();		
		
	}
	// }}}

	// {{{ placePlayers
    //
    // Put players on field for a face-off
    // 
    //   Variants:
    //  0: center face-off
    //  1-4: face-off at one of the four zone circles
    
	private void placePlayers(int formation) {
		
		int centerx, centery;
		
		// Stop all players and send fouled ones to the penalty box
		for (byte row = 0; row < plCount - 1; row++) {
			// Check if player that placed in foul
			if (players[row].inFoul())
				// Remove from players table to foul table
				players[row].getTribunePlace(row);
			// Every player but the referee stops; those in foul are sent to the tribune first.
			players[row].setMove(CPlayer.PM_EMPTY);
		}
		
		switch (formation) {

			// Start placement
			case 0: {

				// Set centers
				centerx = fw >> 1;
				centery = fh >> 1;				
				
				// Slots 1..5 of each side come from startCoords; slots 0 and 6, entries (1500,
				// 2835) and (1500, 3165), are left to the code below, which puts the centres
				// exactly there, 165 units from centre ice.
				for (byte i = 1; i < 6; i++) {
					// Top team players
					if (!players[i].foulDone) {
						players[i].x = startCoords[i << 1];
						players[i].y = startCoords[(i << 1) + 1];
	                    players[i].setDir(CPlayer.PD_DOWN);
	                    players[i].setMove(CPlayer.PM_EMPTY);
	                }
					// Now the same for bottom team players
					int i2 = i + 6;
					if (!players[i2].foulDone) {
						players[i2].x = startCoords[i2 << 1];
						players[i2].y = startCoords[(i2 << 1) + 1];
	                    players[i2].setDir(CPlayer.PD_UP);
	                    players[i2].setMove(CPlayer.PM_EMPTY);
					}
				}
				
				// Referee to center ice
				players[12].x = fw >> 1;
				players[12].y = fh >> 1;
				players[12].setSide(1);
				
				// Puck to first stroke
				puck.x = fw >> 1;
				puck.y = fh >> 1;				
				
				break;
			}

			default: {

				// Example: formation 3 gives (800, 5000), formation 2 gives (2200, 1000).
				centerx = (formation % 2 == 1) ? grx : fw - grx;
				centery = (formation < 3) ? gry : fh - gry;
				int pnt = 0;
				
				// Bottom spots mirror the top layout in y and swap sides: the bottom side takes
				// rows 12..16 of startCoords, so player 7 stands at (400, 6000 - 560) = (400,
				// 5440), and the top side rows 18..22; x does not depend on left or right.
				if (formation > 2) {
					
				for (byte i = 0; i < 5; i++) {						
					pnt = i + 6 + 6;
					if (!players[i + 6].foulDone) {						
						players[i + 6].x = startCoords[pnt << 1];
						players[i + 6].y = fh - startCoords[(pnt << 1) + 1];
	                    players[i + 6].setDir(CPlayer.PD_UP);
	                    players[i + 6].setMove(CPlayer.PM_EMPTY);
					}
					pnt += 6;
					if (!players[i].foulDone) {
						players[i].x = startCoords[pnt << 1];
						players[i].y = fh - startCoords[(pnt << 1) + 1];
	                    players[i].setDir(CPlayer.PD_DOWN);
	                    players[i].setMove(CPlayer.PM_EMPTY);
					}					
				}


				} else {

				// Top spots: the top side takes rows 12..16, so player 1 stands at (400, 560), and
				// the bottom side rows 18..22, so player 7 stands at (400, 1560).
				for (byte i = 0; i < 5; i++) {						
					pnt = i + 6 + 6;
					if (!players[i].foulDone) {						
						players[i].x = startCoords[pnt << 1];
						players[i].y = startCoords[(pnt << 1) + 1];
	                    players[i].setDir(CPlayer.PD_DOWN);
	                    players[i].setMove(CPlayer.PM_EMPTY);
					}
					pnt += 6;
					if (!players[i + 6].foulDone) {						
						players[i + 6].x = startCoords[pnt << 1];
						players[i + 6].y = startCoords[(pnt << 1) + 1];
	                    players[i + 6].setDir(CPlayer.PD_UP);
	                    players[i + 6].setMove(CPlayer.PM_EMPTY);
					}					
				}
					
				}
				
				// Puck to face-off spot
				puck.x = centerx;
				puck.y = centery;
				
				// Goalkeepers
				players[5].x = 1500;
				// Goalkeepers are moved only for zone face-offs; at centre ice they come from
				// startCoords rows 5 and 11.
				players[5].y = 530;
				players[5].setDir(CPlayer.PD_DOWN);
				players[5].setMove(CPlayer.GM_STAY);
				
				players[11].x = 1500;
				players[11].y = 5470;
				players[11].setDir(CPlayer.PD_UP);
				players[11].setMove(CPlayer.GM_STAY);
				
				// Referee to face-off spot
				players[12].x = centerx;
				players[12].y = centery;

				switch (formation) {
					case 1:
						players[12].setSide(0);
						break;
					case 2:
						players[12].setSide(1);
						break;
					case 3:
						players[12].setSide(0);
						break;
					case 4:
						players[12].setSide(1);
						break;
				}
				
				break;
			}
		}

		// Referee stops
		players[12].setMove(CPlayer.RM_MOVE);

		players[12].setDir(formation % 2 == 0 ? CPlayer.PD_LEFT : CPlayer.PD_RIGHT);
				
		players[12].side = (byte)(formation % 2 == 0 ? 1 : 0);

		// Ref AI is reset
		players[12].resetAI();

		// Reset puck position and owner
		puck.setSpeed(0, 0, 0, null);
		// The puck stays hidden until drawMatchStart's drop finishes.
		puck.user = null;
		puck.visible = false;

		// 
		// Find two players for bully
		//
		
		// Center player for first team		
		byte firstTeam = findFreePlayer(0, 6);
		// Center player for second team
		byte secondTeam = findFreePlayer(6, plCount - 1);
		
		// Reset center forwards
		players[firstTeam].x = centerx;
		// The two centres face each other 165 units above and below the spot.
		players[firstTeam].y = centery - 160 - 5;
		players[firstTeam].setDir(CPlayer.PD_DOWN);
		players[firstTeam].setMove(CPlayer.PM_CAPTURED);
		players[secondTeam].x = centerx;
		players[secondTeam].y = centery + 160 + 5;
		players[secondTeam].setDir(CPlayer.PD_UP);
		players[secondTeam].setMove(CPlayer.PM_CAPTURED);
		// startMatch runs on the opponent's centre with the user's centre as argument, and the
		// user's centre becomes plActive; the user's side is 0..5 when flipped.
		if (flipped) {
			players[secondTeam].startMatch(firstTeam);
		} else {
			players[firstTeam].startMatch(secondTeam);
		}
		plActive = players[flipped ? firstTeam : secondTeam];

		// Show centering
		centerCamera();		
	}
	// }}}

	private void setTeamMove(byte team) {
	  // The referee is configured with team -1, so only the given side's skaters get PM_WIN.
	  for (int i = 0; i < plCount; i++) {
		if ((team == players[i].team) && (players[i].type != CPlayer.TYPE_GOALKEEPER))
		    players[i].setMove(CPlayer.PM_WIN);
	  }
	}
	
	private void changeState(byte newstate) {
		// Callers that need another start, such as the scoreline at rest or a banner position,
		// must set it after this call.
		phase = 0;
		xanim = 0;
		yanim = 0;
		state = newstate;
	}
	
	public void setType(byte type) {
		gameType = type;
	}
	
	// Delete current sound file
	private void releaseSound() {
        try {		
			if (sound != null) {
    	        sound.close();
				sound = null;
			}
		        
		} catch (Exception e) {
	        System.err.println("CGame.releaseSound(): " + e.toString());
		}
	}
	
	// Called when sound is to be loaded from resource
	private void playSoundId(int sndnum) {

		// Delete previous sound file
		releaseSound();
		
	
			// Loads one MIDI clip, 0 kick.mid, 1 whistle.mid, 2 goal.mid, without starting it, and
			// hands its VolumeControl to the menu so the chosen volume applies; a failure is
			// printed and leaves sound null.
			try {
				InputStream is = null;
				switch (sndnum) {
					case 0:
						is = getClass().getResourceAsStream("/snd/kick.mid");
						break;
					case 1:
						is = getClass().getResourceAsStream("/snd/whistle.mid");
						break;
					case 2:
						is = getClass().getResourceAsStream("/snd/goal.mid");
						break;
				}
				sound = Manager.createPlayer(is, "audio/midi");					
				sound.realize();
				menu.sndVolume = (VolumeControl)sound.getControl("VolumeControl");				
				
				menu.setVolume();
				sound.setLoopCount(1);

				is = null;
			} catch (Exception e) {
		         System.err.println("CGame.playSoundId(): " + e.toString());
			}
		
	}
	
    // Called when need to play currently loaded sound file once    
    private void playSound() {
    		// Starts the last loaded clip only when sounds are on; a start on a null sound throws
    		// and is printed.
    		if (menu.Sounds) {
				  
    			try {
					
					sound.start();
					
				} catch (Exception e) {
			         System.err.println("CGame.playSound(): " + e.toString());
				}
    		
			}

    }

	// Sort the current group standings
	private void sortFinal() {
		// Sorts Final's first four teams in the preliminary stage or six in qualification;
		// knockout stages leave Final as it is.
		switch (matchType) {
			case 0: {
				sortGroup(4, 1, Final);
				break;
			}
			case 1: {
				sortGroup(6, 1, Final);
				break;
			}
		
		}
	}

	// Params: teamsPerGroup - Teams per group,
	// groups - group count to sort,
	// teams - team ids, sorted in place by points, then by rating
	private void sortGroup(int teamsPerGroup, int groups, byte[] teams) {
			
		for (byte l = 0; l < groups; l++) {
			// Exchange sort within each block: a later team moves up with more points, or with
			// equal points and a higher rating; SWE (4095) and CZE (3985) level on 6 points end
			// with SWE first.
			for (int i = 0; i < teamsPerGroup - 1; i++) {
				for (int j = i + 1; j < teamsPerGroup; j++) {
					boolean changeNeeded = false;

					if (teamScores[teams[l * teamsPerGroup + j]] > teamScores[teams[l * teamsPerGroup + i]]) {
						changeNeeded = true;

					} else if (teamScores[teams[l * teamsPerGroup + j]] == teamScores[teams[l * teamsPerGroup + i]]) {

						if (teamRating[teams[l * teamsPerGroup + j]] > teamRating[teams[l * teamsPerGroup + i]]) {
							changeNeeded = true;
						}
					}
					if (changeNeeded) {
						byte temp = teams[l * teamsPerGroup + i];
						teams[l * teamsPerGroup + i] = teams[l * teamsPerGroup + j];
						teams[l * teamsPerGroup + j] = temp;
					}
				}
			}
		}	
	}

	public void start() {
		// Advance to next tournament
		if (gameType == GT_CHAMPIONSHIP) {
			// Championship play simulates whole days until one holds the user's game, whose
			// opponent becomes teamEnemy; the loop always runs at least one day.
			do {
				teamEnemy = -1;
				// Make games for current day
				while (gameNum < dayGameEnds[day]) {
					byte othergame = simulateGame();
					if (othergame != -1)
						teamEnemy = othergame;
					gameNum++;
				}
				// Advance to next day
				day++;
			} while (teamEnemy == -1);
		}

		enemyGoals = 0;
		teamGoals = 0;
		// 0 so startPeriod begins with period 1, odd, putting the user's team on 0..5.
		period = 0;

		for (int p = 0; p < plCount; p++) {
			// Return to game and place to position on the screen
			players[p].returnToGame(true);
		}

		startPeriod();

		// Draw game start screen
		changeState(GS_INTRO);
	
	}

	// Begin charging a shot
	private void startShot(int key) {
        // Records the key for keyReleased even without the puck; charging starts only while the
        // active player holds it.
        pressedKey = key;
        if (puck.user == plActive) {
                shotPower = 0;
                chargingShot = true;
        }
	}	
	
	// {{{ selectNearestPlayer
	// Selects nearest player to coords like controlled team forward
	// Params: coords of point from which to find nearest player
	private void selectNearestPlayer(int x, int y) {
	    // Considers the user's skaters except the active one, goalkeepers excluded, within a
	    // starting bound of 9000; with none, plActive stays.
	    int minIndex = -1;
	    int minDist = 90 * 100;
	    for (byte p = 0; p < plCount; p++) {
			if ((teamPlayer == players[p].team) && (players[p] != plActive) && (players[p].type != CPlayer.TYPE_GOALKEEPER)) {
				int dist = CVector.dist(x, y, players[p].x, players[p].y);
				if (dist < minDist) {
					minIndex = p;
					minDist = dist;
				}
			}
	    }
	    if (minIndex != -1)
	    	plActive = players[minIndex];
	}
	// }}}
	
	// Continue match simulation
	private void tickGame(boolean input) {
			
			// With input: shot charge, clock, nearest-player searches, aim modes, AI for all but
			// plActive and the foul check; then in both modes each player's tact, collisions among
			// 0..11, separation and the puck. Goal detection and capture run only with input;
			// without it the puck just moves.
			updatePulse();

			if (input) {
				// Continue power bar animation
				if (chargingShot) {
					if (shotPower < 20)
						shotPower++;
					// Stop power bar charging when active player has lost control of the puck
					if (puck.user != plActive) {

						chargingShot = false;
					
					}
				}				

				// Update match timer
				updateTimer();

				// Find nearest players and near player
				updateNearestToPuck();
				updateNearest();
				nearPlayer(puck.user);

				updateAim();
				
				for (byte player = 0; player < plCount; player++) {
					// Run AI for players not under user control
					if (players[player] != plActive) 
						players[player].tactAI(player, players, puck);

					// Handle player foul time out
					if (players[player].foulDone && !players[player].ownAI) {
						// Check if puck captured by this player's team
						if ((puck.user != null) && (puck.user.team == players[player].team)) {
							// Send to foul out
							changeState(GS_FOUL);
							// If several players qualify in one frame, the last index is kept, as
							// the loop runs on after changeState.
							foulPlayer = player;

						}
					}
					
				}
			}
			// Continue tact
			for (byte player = 0; player < plCount; player++) {
				
				players[player].tact(player, players, puck);
			
			}

			// Check all players for collision
			for (int p1 = 0; p1 < plCount - 1; p1++) {
				// The referee, index 12, takes part in separation but not in these collisions.
				for (int p2 = p1 + 1; p2 < plCount - 1; p2++) {
					players[p1].collision(players[p2]);
				}
			}
			
			// Decolliz players
			separatePlayers();
			
			// Move puck
			if (puck.user == null) {
				// Players have already moved, so capture is tested against this frame's positions.
				if (input) {
					if (puck.tact()) {
						onGoal();
					} else {
						tryCapture();
					}
				} else
					puck.tact();

			} else {
			
				puck.user.tact(puck);

                // Start face-off when goalkeeper holds the puck too long
                if ((puck.user.type == CPlayer.TYPE_GOALKEEPER) && input && (System.currentTimeMillis() - foStart > 3000))
                        changeState(GS_FACE_OFF);				

			}
	}
	
	private boolean updateTimer() {
		// Whole seconds since timerStart are taken from matchTime: 180 with 12,400 ms elapsed
		// gives 168. It reports time up at 0 or below.
		timeLeft = (int)(matchTime - ((System.currentTimeMillis() - timerStart) / 1000));
		// Detect total timeout
		return timeLeft <= 0;
	}
	
	// {{{ updateNearestToPuck
	// Find nearest player of each team to the puck
	private void updateNearestToPuck() {
		// Nearest player of top team
		int xx = 72000000;
		// Squared distances start from 72,000,000; min0 and min1 keep their previous values when
		// every candidate is skipped.
		for (int row0 = 0; row0 < 5; row0++) {
			// Skip inacting players
			if ((players[row0].foulDone && players[row0].ownAI))
				continue;
			int dx = players[row0].x - puck.x;
			int dy = players[row0].y - puck.y;
			int len2 = dx * dx + dy * dy;
			if (len2 < xx) {
				xx = len2;
				min0 = row0;
			}
		}

		// Nearest player of bottom team
		xx = 72000000;
		for (int row1 = 6; row1 < 11; row1++) {
			// Skip inacting players
			if ((players[row1].foulDone && players[row1].ownAI))
				continue;
			int dx = players[row1].x - puck.x;
			int dy = players[row1].y - puck.y;
			int len3 = dx * dx + dy * dy;
			if (len3 < xx) {
				xx = len3;
				min1 = row1;
			}
		}

	        if (puck.y < 3000) {
                   washerup = true;
            } else {
                   washerup = false;
            }
        }
	// }}}

    // {{{ updateNearest
    // Find nearest player of each team to the opponent goal
	private void updateNearest() {

		int xx = 72000000;
		// The top side is measured to (1500, 5600), the bottom goal line's centre, and the bottom
		// side to (1500, 400), the top one's: each side's skater closest to the goal it scores in.
		int xxt = 1500;
		int yyt = 5600;
		for (int row0 = 0; row0 < 5; row0++) {
			// Skip inacting players
			if ((players[row0].foulDone && players[row0].ownAI))
				continue;
			int dx = players[row0].x - xxt;
			int dy = players[row0].y - yyt;
			int len2 = dx * dx + dy * dy;
			if (len2 < xx) {
				xx = len2;
				gmin0 = row0;
			}
		}
		
		xx = 72000000;
		yyt = 400;
		for (int row1 = 6; row1 < 11; row1++) {
			// Skip inacting players
			if ((players[row1].foulDone && players[row1].ownAI))
				continue;
			int dx = players[row1].x - xxt;
			int dy = players[row1].y - yyt;
			int len2 = dx * dx + dy * dy;
			if (len2 < xx) {
				xx = len2;
				gmin1 = row1;
			}
		}
		
	}
	// }}}
	
}
