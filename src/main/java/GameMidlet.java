/*
 * Runs a pseudo-3D rally game on a fixed 176 by 186 screen. The MIDlet object holds all game
 * state, loads and rescales images, builds each stage from a level file and keeps settings and
 * records in one record. The nested canvas runs the game thread, takes keys and paints every
 * screen. The thread shows three logos, loads the title art, then loops until exitRequested: each
 * pending key goes to a handler chosen by screenState, and updateRace runs once per frame while
 * racing. updateRace calls updatePhysics, updateCamera and updateCollisions in that order, and
 * updateCamera fills the per-slice arrays that paintRoad draws from. Many images are made at run
 * time: an uncompressed paletted PNG is decoded into pngData and pngPalette, reshaped and encoded
 * again with encodePngImage, so those fields are shared scratch that each loader clears after use.
 */
import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements PlayerListener
{
	/**
	 * Raw tables for one stage. loadLevel copies each from its own 70-byte block of the level
	 * file, in the order curves, left sprites, left flags, right sprites, right flags. It then
	 * doubles every entry into the 140-entry segment arrays, so these hold nothing the race reads
	 * after loading.
	 */
	byte[] levelCurves = new byte[70];
	byte[] levelLeftSprites = new byte[70];
	byte[] levelLeftFlags = new byte[70];
	byte[] levelRightSprites = new byte[70];
	byte[] levelRightFlags = new byte[70];

	static String blankText = "";

	/**
	 * Shared 1x1 image that every images and roadImages slot starts as. Loaders compare a slot to
	 * it by reference to decide whether the slot is empty, and releaseImage puts it back to drop
	 * the old image.
	 */
	static Image placeholderImage;
	final static boolean debugOn = true;
	final static boolean releaseMode = false;
	/**
	 * Milliseconds the canvas loop sleeps in pauseFrame after each frame, so one race tick lasts
	 * about this long plus the update and paint time.
	 */
	int frameDelay = 10;
	/**
	 * Fixed drawing area used by every layout calculation. The many literal 88s in the drawing
	 * code are half this width, and 2 and 174 serve as the left and right text margins.
	 */
	final static int screenWidth = 176;
	final static int screenHeight = 186;

	/**
	 * 1 marks a car as locked and 0 as selectable; only car 0 starts unlocked. handleSelect
	 * refuses a locked car, unlockCar clears an entry, and the array is saved and reloaded with
	 * the records.
	 */
	int[] carLocked = { 0, 1, 1 };
	/**
	 * Lock flags indexed [gameMode][countryIndex][stage], 1 meaning locked. In each mode only the
	 * first stage of the first country starts open. updateRace opens the next stage as races are
	 * won, for the championship in both the championship and time-attack rows.
	 */
	int[][][] stageLocked = {
			{ { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }
			}, { { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }
			}, { { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }
			}
	};

	static String recordStoreName;

	int[] auxOffsets;
	/**
	 * Sky fill colour per countryIndex; paintRoad and paintCountrySelect paint it behind the
	 * background image.
	 */
	int[] skyColors = { 6532596, 9616340, 9347064, 13426158 };
	/**
	 * Per-car tables indexed by carType. maxSpeeds caps speed, and speedBars only feeds the first
	 * bar on the car screen. accelValues drives both acceleration and steering rate in
	 * updatePhysics, and gripValues sets how fast the heading returns to straight. Menus offer
	 * only carType 0 to 2, so selection never reaches the last three entries.
	 */
	int[] maxSpeeds = { 120, 144, 162, 150, 174, 162 };
	int[] speedBars = { 70, 82, 94, 88, 99, 94 };
	int[] accelValues = { 76, 79, 83, 64, 90, 83 };
	int[] gripValues = { 74, 54, 92, 54, 38, 92 };
	/**
	 * Damage per car part, in the order of repairMenu. applyDamage adds to a random part and
	 * spendPoints clears one part. initRace rebuilds damageTotal as their sum, and a sum of 100
	 * ends the race.
	 */
	int[] damagePoints = new int[4];
	/**
	 * Per-slice geometry made once per race by buildSlices, with slice 0 the nearest. sliceHeight
	 * is in pixels, sliceTop is the running total from the screen bottom, and sliceY is the
	 * resulting top edge of the slice.
	 */
	int[] sliceHeight;
	int[] sliceTop;
	int[] sliceY;
	int sliceCount;
	static RecordStore recordStore;
	/**
	 * Opponent names shown beside raceTargets and totalTimes in the result and totals tables; a
	 * name's index pairs with the same index in those arrays.
	 */
	String[] playerNames = { "Anton", "Bruno", "Cedric", "Dmitri", "Emil" };
	int unusedTimerA = 0;
	int lastKey;
	/**
	 * Best times indexed [gameMode][countryIndex][stage], in race frames as formatTime shows them.
	 * 0 means none yet, which orZeroMax turns into the slowest value. The championship row keeps a
	 * country's three-stage total in stage 0 only.
	 */
	int[][][] bestTimes = new int[3][4][3];
	/**
	 * Rows for sprite codes 100 and up; the column is picked through mixOrderTable.
	 */
	byte[][] spriteMixes = { { 0, 33, 12, 18, 0, 28, 50 }, { 0, 33, 12, 18, 0, 11, 34 }, { 0, 33, 12, 18, 0, 0, 0 },
			{ 0, 33, 12, 11, 34, 0, 0 }, { 0, 18, 0, 28, 50, 0, 0 }, { 0, 18, 0, 11, 0, 0, 0 }, { 0, 18, 0, 28, 50, 11, 34 },
			{ 0, 16, 15, 18, 0, 0, 0 }, { 0, 16, 15, 11, 34, 0, 0 } };
	/**
	 * Seven source sequences. buildSlices repeats the first seven entries of each row across the
	 * slices to build mixOrderTable, so the remaining entries of each row are not read.
	 */
	byte[][] mixOrders = { { 1, 1, 2, 0, 5, 0, 0, 5, 4, 6, 6, 3, 4, 2, 0 }, { 0, 2, 6, 4, 1, 3, 6, 2, 1, 5, 0, 5, 0, 3, 0 },
			{ 2, 1, 1, 0, 2, 4, 3, 0, 6, 3, 6, 5, 0, 4, 0 }, { 1, 4, 6, 3, 2, 3, 0, 5, 2, 6, 1, 4, 0, 0, 0 },
			{ 3, 4, 1, 0, 6, 5, 2, 6, 4, 2, 0, 1, 0, 5, 0 }, { 6, 0, 5, 2, 4, 1, 6, 1, 5, 3, 0, 2, 0, 3, 0 },
			{ 0, 4, 3, 1, 3, 5, 6, 0, 1, 5, 0, 6, 2, 4, 0 } };
	byte[][] mixOrderTable;
	/**
	 * sliceOffsetX and the two sprite arrays are rewritten by updateCamera every frame. The edge
	 * and centre arrays come from buildSlices and stay fixed for the race; sliceCenter holds the
	 * road's half-width at each slice.
	 */
	byte[] sliceOffsetX;
	byte[] sliceSpriteLeft;
	byte[] sliceSpriteRight;
	int[] sliceLeftEdge;
	int[] sliceRightEdge;
	int[] sliceCenter;
	/**
	 * Stage layout per road segment, two segments per level-file entry, indexed from carPosition
	 * onward. The arrays hold bend strength, roadside sprite codes and side flags. A side flag is
	 * used as sprite spacing, or as a mixOrderTable row for codes 100 and up.
	 */
	byte[] segmentCurves = new byte[140];
	byte[] sideSpriteRight = new byte[140];
	byte[] sideSpriteLeft = new byte[140];
	byte[] rightSideFlags = new byte[140];
	byte[] leftSideFlags = new byte[140];
	/**
	 * Horizontal start offsets of smoke puffs from the screen centre, indexed [carType][0 left, 1
	 * right][steerLevel + 3], so the puffs follow the wheels as the car frame leans.
	 */
	int[][][] smokeOffsets = { { { 0, -6, 24, -17, -23, 3, -2 }, { -24, -22, -10, 14, 10, 23, 24 } },
			{ { 0, -6, 24, -17, -23, 3, -2 }, { -24, -22, -10, 14, 10, 23, 24 } },
			{ { 0, -4, 24, -15, -23, 2, -2 }, { -24, -22, -10, 15, 10, 22, 24 } },
			{ { 0, -6, 24, -15, -23, 5, 0 }, { -24, -22, -10, 14, 10, 23, 24 } },
			{ { 0, -6, 24, -13, -23, 4, 1 }, { -24, -22, -10, 14, 10, 23, 24 } },
			{ { 0, -6, 24, -16, -23, 4, 1 }, { -24, -22, -10, 14, 10, 22, 24 } } };
	// brake light rectangles [car][lean + 3][left/right][x, y, w, h]
	int[][][][] brakeLights = { { { { 24, -18, 3, 3 }, { 3, -17, 4, 3 } }, { { 19, -18, 4, 3 }, { -4, -17, 5, 3 } },
			{ { 13, -17, 5, 3 }, { -10, -17, 6, 3 } }, { { 8, -17, 5, 3 }, { -16, -17, 6, 3 } }, { { 2, -17, 5, 3 }, { -21, -17, 5, 3 } },
			{ { -4, -17, 5, 3 }, { -25, -19, 3, 3 } }, { { -11, -17, 5, 3 }, { -30, -19, 3, 3 } } },
			{ { { 24, -18, 3, 3 }, { 1, -17, 5, 3 } }, { { 19, -18, 4, 3 }, { -4, -17, 5, 3 } }, { { 13, -17, 5, 3 }, { -10, -17, 6, 3 } },
			{ { 9, -17, 5, 3 }, { -16, -18, 6, 4 } }, { { 2, -17, 5, 3 }, { -21, -17, 5, 3 } }, { { -4, -17, 5, 3 }, { -25, -19, 3, 3 } },
			{ { -9, -17, 5, 3 }, { -29, -19, 3, 3 } } },
			{ { { 26, -18, 3, 3 }, { 7, -17, 5, 3 } }, { { 20, -18, 4, 3 }, { 2, -18, 3, 3 } }, { { 13, -17, 4, 3 }, { -10, -17, 6, 3 } },
			{ { 8, -17, 5, 3 }, { -14, -17, 4, 3 } }, { { 2, -17, 5, 3 }, { -18, -17, 4, 3 } }, { { -6, -17, 4, 3 }, { -26, -19, 3, 3 } },
			{ { -13, -17, 4, 3 }, { -32, -19, 3, 3 } } },
			{ { { 23, -17, 3, 3 }, { 8, -16, 5, 3 } }, { { 18, -16, 4, 3 }, { 0, -15, 6, 3 } }, { { 12, -16, 5, 3 }, { -6, -16, 6, 3 } },
			{ { 7, -15, 5, 3 }, { -13, -15, 6, 3 } }, { { -1, -16, 5, 3 }, { -18, -16, 5, 3 } },
			{ { -8, -16, 5, 3 }, { -23, -16, 3, 3 } }, { { -14, -16, 5, 3 }, { -29, -17, 4, 3 } } },
			{ { { 25, -17, 3, 3 }, { 8, -16, 4, 3 } }, { { 20, -17, 4, 3 }, { 1, -16, 4, 3 } }, { { 13, -15, 4, 3 }, { -7, -15, 4, 3 } },
			{ { 8, -15, 5, 3 }, { -12, -15, 4, 3 } }, { { 1, -15, 5, 3 }, { -20, -15, 4, 3 } }, { { -7, -16, 5, 3 }, { -26, -18, 3, 3 } },
			{ { -13, -16, 5, 3 }, { -30, -18, 3, 3 } } },
			{ { { 24, -18, 3, 3 }, { 1, -16, 6, 3 } }, { { 19, -17, 4, 3 }, { -5, -16, 6, 3 } }, { { 13, -16, 5, 3 }, { -12, -15, 6, 3 } },
			{ { 8, -15, 5, 3 }, { -17, -16, 7, 4 } }, { { 3, -15, 5, 3 }, { -21, -16, 5, 3 } }, { { -4, -16, 5, 3 }, { -26, -17, 4, 3 } },
			{ { -10, -16, 5, 3 }, { -30, -18, 4, 4 } } } };
	/**
	 * When bakedImageIds lists a roadImages index, loadScaledImages takes that image's checksums
	 * from bakedOffsetTable instead of computing them. Both are null here, so encodePngImage
	 * computes the checksums itself.
	 */
	int[] bakedImageIds = null;
	int[][][] bakedOffsetTable = null;
	/**
	 * Arcade reference times, in race frames, for the first two checkpoints; updateRace shows the
	 * player's difference from these.
	 */
	int[] checkpointTimes = { 363, 733, 0 };
	/**
	 * Opponent finishing times for the current race, in race frames, built by initRace. Result
	 * tables, qualification and checkpoint deltas compare raceTime with them.
	 */
	int[] raceTargets;
	/**
	 * Both are saved and loaded with the records. totalTimes sums raceTargets over the
	 * championship's stages and is what championshipTime is ranked against on the totals screen.
	 */
	int[] cumulativeTimes = new int[5];
	int[] totalTimes = new int[5];
	/**
	 * Split times of the best time-attack run, indexed [country][stage][sector]. updateRace
	 * compares against them at each checkpoint and replaces the first two whenever a stage record
	 * falls.
	 */
	int[][][] bestSectorTimes = new int[4][3][3];
	int[] sectorTimes = new int[3];
	/**
	 * Forward speed, kept between 0 and the car's maxSpeeds entry by updatePhysics; the
	 * speedometer shows it times 3/2 as km/h.
	 */
	int speed;
	int steerVelocity;
	int unusedFlagA;
	int unusedFlagB;
	int unusedFlagC;
	/**
	 * Signed spin counter set by applyDamage. While it is non-zero, updateCollisions pushes the
	 * car sideways and turns it each frame, then moves the counter one step toward zero.
	 */
	int bumpSpin;
	/**
	 * Frames left before the start, 50 at race start. The start lights read it in tens, and the
	 * race clock and physics wait until it reaches 0.
	 */
	int startCountdown;
	int unusedCounterG;
	int unusedCounterP;
	int segmentPhase;
	/**
	 * Current screen: -1 logos, 0 racing, 1 menus, 2 loading, 4 results, 6 repair, 7 car unlocked.
	 * run and drawScreen both switch on it.
	 */
	int screenState = -1;
	/**
	 * Roadside sprites are drawn only while this is 0, and startRace sets it to 0.
	 */
	byte spriteHidden = 0;
	/**
	 * Counts race frames; drives the blinking damage bar and the flashing finish text.
	 */
	int frameCounter;
	/**
	 * -1 left, 0 none, 1 right. Key presses and releases set it, and after the finish updateCamera
	 * sets it to steer toward the centre.
	 */
	int turnInput = 0;
	/**
	 * 1 accelerate, -1 brake, 0 coast. Auto-accel turns 0 into 1 each frame, and a spin forces 0.
	 */
	int throttleState;
	/**
	 * Frames of throttle and of turning; when either exceeds 4, updateCollisions emits tyre smoke.
	 * initRace starts steerTicks at 100000, so smoke runs from the start until a turn clamps
	 * steerTicks to 8. Without turning it then falls by one per frame.
	 */
	int throttleTicks;
	int steerTicks;
	/**
	 * Arrow for the segment just ahead. A positive bend above 1 gives 1 and above 3 gives 2;
	 * negative bends give 3 and 4 the same way; 0 means no arrow. paintRoad picks the frame from
	 * images[3] or its mirror images[75].
	 */
	int curveArrow;
	/**
	 * Background scroll position in 1/64 pixel. Bends and sideslip move it, and updateCamera wraps
	 * it to within plus or minus bgWidth pixels.
	 */
	int skyOffset;
	/**
	 * Race clock in frames, one per tick while the car is before the last segment; formatTime
	 * shows it as tenths of a second.
	 */
	int raceTime;
	/**
	 * Sum of the player's stage times across the championship, cleared when a championship starts
	 * and by resetRaceData.
	 */
	int championshipTime;
	int savedFlag;
	int firstFinishTime;
	/**
	 * 0, 1 or 2 for first, second or third place; selects the column of the prize image.
	 */
	int resultRank;
	/**
	 * Repair budget for the pause between championship stages, reset to 30 by initRace and spent
	 * by spendPoints.
	 */
	int repairLeft = 30;
	int damageTotal;
	boolean recordFlag;
	boolean stageCompleted;
	boolean musicPlaying;
	/**
	 * totalsShown, countryCompleted, prizeShown and prizePending decide the order of result
	 * screens in handleResultKey and the painters; initRace clears all four.
	 */
	boolean totalsShown;
	boolean countryCompleted;
	boolean prizeShown;
	boolean prizePending;
	/**
	 * Frame size of the car just unlocked, kept apart so unlockCar can put the current car's
	 * carWidth and carHeight back.
	 */
	int unlockedCarWidth;
	int unlockedCarHeight;
	/**
	 * Mode of the previous race. initRace clears damage whenever this is not championship, so
	 * damage only carries between consecutive championship stages.
	 */
	int previousMode;
	/**
	 * Stored best for the finished stage, read before updateRace may replace it and shown in the
	 * time-attack result.
	 */
	int bestTime;
	int titleCenterX;
	int titleOffset;
	/**
	 * cameraLateral and segmentProgress copy lateralPosition and the part of roadOffset within the
	 * current segment, for the drawing code.
	 */
	int cameraLateral;
	int segmentProgress;
	/**
	 * Car's sideways position, clamped to plus or minus 105 by updateCamera. Beyond 85 the car is
	 * off the road, and beyond 90 roadside objects can hit it.
	 */
	int lateralPosition;
	/**
	 * Distance driven in 1/256-segment units; carPosition is this shifted right by 8, so 256 units
	 * make one segment.
	 */
	int roadOffset;
	int carPosition;
	int stageIndex;
	int leftSpacing;
	int rightSpacing;
	/**
	 * Segment of the finish line, set to 118 by loadLevel. Checkpoints, the finish autopilot and
	 * the end of the race are all measured from it.
	 */
	int finishSegment;
	/**
	 * Horizontal shifts for the road and the car, chosen by updateCamera from cameraLateral, plus
	 * the road animation frame 0 to 3.
	 */
	int roadShiftX;
	int roadFrame;
	int carShiftX;
	/**
	 * Car lean from -3 to 3, derived from heading minus slide. It selects the car frame and, plus
	 * 3, the rows of brakeLights and smokeOffsets.
	 */
	int steerLevel;
	int unusedCounterK;
	int unusedCounterH;
	/**
	 * checkpointIndex is the checkpoint on display (0 for none) and checkpointDelta its time
	 * difference, negative when ahead.
	 */
	int checkpointIndex;
	int checkpointDelta;
	/**
	 * Ten smoke puffs: slots 0-4 for the left wheel and 5-9 for the right. smokeLeftCount and
	 * smokeRightCount are both the next slot to fill and the number of slots paintCar draws.
	 */
	int[] smokeX = new int[10];
	int[] smokeY = new int[10];
	int[] smokeLife = new int[10];
	int[] smokeSteer = new int[10];
	int smokeActive;
	int smokeLeftCount;
	int smokeRightCount;
	int unusedCounterR;
	int unusedCounterQ;
	/**
	 * Championship time reached at the end of each country, one entry per country.
	 */
	int[] stageResults = new int[4];
	/**
	 * Image slots addressed by fixed numbers. A slot may hold different pictures on different
	 * screens, and clearImages resets them all before the race art or the title art is loaded.
	 */
	Image[] images = new Image[100];
	/**
	 * Each slot holds the scaled copies made by loadScaledImages, or a single placeholder. startRace
	 * points the sprite codes used in level files at the current country's images, and a code
	 * whose slot still holds the placeholder draws nothing.
	 */
	Image[][] roadImages = new Image[128][1];
	/**
	 * Shared generator for level variety, opponent times, acceleration noise and particles.
	 */
	Random random = new Random(System.currentTimeMillis());
	GameCanvas canvas;
	/**
	 * Heading in 1/256 degree, passed to sineValue as headingAngle / 256 and clamped to plus or
	 * minus 9000, about 35 degrees.
	 */
	int headingAngle;
	/**
	 * Lagging copy of headingAngle used for sideslip. Each frame it moves a quarter of the way
	 * toward the heading, and bends push it outward.
	 */
	int slideSpeed;
	/**
	 * Sine of 0 to 90 whole degrees scaled by 4096, so entry 30 is 2047 and entry 90 is 4096;
	 * sineValue mirrors it for the other quadrants.
	 */
	short[] sineTable = { 0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333,
			1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465,
			2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355,
			3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917,
			3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
	static final Font smallFont;
	static final Font mediumFont;
	/**
	 * Segments between checkpoints, finishSegment / 3 = 39, so checkpoints fall on segments 39, 78
	 * and 117.
	 */
	int checkpointStep;
	/**
	 * Slot numbers per country, car or logo. roadIds address roadImages, where the built road
	 * strips live; the other tables address images.
	 */
	int[] roadIds = { 1, 2, 3, 4 };
	int[] logoIds = { 61, 62, 63 };
	int[] backgroundIds = { 40, 41, 42, 43 };
	int[] carIds = { 5, 6, 7, 8, 9, 10 };
	/**
	 * Smoke slot per country. startRace builds slot 45 with a separate palette and slot 46 with
	 * the smoke image's own, and paintCar draws no smoke in country 0.
	 */
	int[] smokeIds = { 46, 45, 46, 46 };
	int[] roadImageIds = { 47, 48, 49, 50 };

	/**
	 * All display strings, addressed by index. Menus store these same String objects, and
	 * handleSelect and paintMenuRows compare rows to them with ==. A row is recognised only when
	 * it holds the exact object from this array.
	 */
	String texts[] = {
		"",
		"Instructions:\n\nComplete all rally stages across four different countries!\nIf you complete the Championship and Arcade Mode, new cars will be unlocked!\nThere are three race modes to choose from:\n\nTime Attack:\nChoose from the completed championship stages, then race for best time.\n\nArcade:\nRace against three AI cars for best position.\n\nChampionship:\nRace in all four countries to become world rally champion! In every country you have to finish at third or better place to continue the Championship! Between stages you can repair your car parts. Beware, if you damage your car too much, you will retire from the race! In Championship mode your status is saved automatically, and you can continue from the last stage.\n\nKeys:\n\nDpad up - accelerate\nDpad down - decelerate\nDpad left - turn left\nDpad right - turn right\n1 - accelerate and turn left\n2 - accelerate\n3 - accelerate and turn right\n4 - turn left\n5 - decelerate\n6 - turn right\n7 - decelerate and turn left\n8 - decelerate\n9 - decelerate and turn right\nYou can turn on the automatic acceleration in the options menu. Press the right soft key to pause the game.",
		"Designed and developed by Northwind Studio (c)2004\n\nV-Rally(r) (c)2004 Infogrames Europe SA. All rights reserved.\nATARI is a Registered trademark of Atari Interactive Inc.\nA wholly owned subsidiary of Infogrames Entertainment.\nPublished and distributed by Bluebay Media under license from ATARI.",
		"Play",
		"Checkpoint",
		"End of demo",
		"Menu",
		"T:",
		"You ranked",
		"Car selection",
		"Race",
		"Options",
		"Instructions",
		"Quit",
		"Record table",
		"U.K.",
		"Kenya",
		"Cyprus",
		"Sweden",
		"Sound: ",
		"Vibration: ",
		"off",
		"on",
		"Auto-accel: ",
		"About",
		"Return to game",
		"Quit race",
		"Loading...",
		"Championship",
		"Time attack",
		"Arcade mode",
		"Quit game",
		"Speed",
		"Handling",
		"Accel.",
		"Indego",
		"Helenius",
		"Wega nitro",
		"Kolonia",
		"Fyanica turbo",
		"Lapsus supra",
		"Paused",
		"Select",
		"Back",
		"Locked",
		"Car unlocked",
		"Your time:",
		"Best time:",
		"New record!",
		"Position",
		"Retired",
		"End of Race",
		"Cont. championship",
		"New championship",
		"km/h",
		"Continue",
		"Car damaged",
		"Try again",
		"FINISH",
		"Best times",
		"Track",
		"Player",
		"Your time",
		"Best time",
		"New record",
		"Mobile Edition",
		"Quit game?",
		"Abort current race?",
		"Proceed?",
		"Yes",
		"No",
		"Championship completed",
		"Completed",
		"Stage times",
		"Choose track:",
		"Gearbox",
		"Engine",
		"Body",
		"Suspension",
		"Damage points: ",
		"Repair time: ",
		"Repair: press 1-4",
		"Total time",
		"Score",
		"Track completed!",
		"You did not qualify!",
		"Congratulations",
		"Anton",
		"Bruno",
		"Cedric",
		"Kenji",
		"Emil"
	};

	/**
	 * Menu arrays act mainly as identities: setMenu, handleSelect and the painters compare
	 * currentMenu to them by reference. For stageMenu, setMenu builds numbered rows instead of
	 * showing these entries.
	 */
	String stageMenu[] = { texts[60], texts[60], texts[60] };

	/**
	 * Indexed by a 0/1 setting, giving the off or on label shown after each option name.
	 */
	String onOffLabels[] = { texts[21], texts[22] };

	/**
	 * Car names in carType order, which differs from their order in texts.
	 */
	String carNames[] = { texts[40], texts[39], texts[36], texts[35], texts[37], texts[38] };

	String mainMenu[] = { texts[10], texts[11], texts[12], texts[14] };

	String optionsMenu[] = { texts[19], texts[23], texts[24] };

	/**
	 * carSelectMenu, helpTextMenu, aboutMenu and recordMenu get their rows in setMenu or are drawn
	 * by their own painters, so their single blank entry is never shown as a row.
	 */
	String carSelectMenu[] = { texts[0] };

	String modeMenu[] = { texts[28], texts[29], texts[30] };

	String countryMenu[] = { texts[17], texts[18], texts[16], texts[15] };

	/**
	 * handleSelect acts on these rows by label object: return to game resumes the race, and quit
	 * race goes back to the title.
	 */
	String pauseMenu[] = { texts[25], texts[19], texts[23], texts[26], texts[31] };

	String continueMenu[] = { texts[52], texts[53] };

	String helpTextMenu[] = { texts[0] };

	String aboutMenu[] = { texts[0] };

	String blankMenu[] = { texts[0] };

	String recordModeMenu[] = { texts[28], texts[29], texts[30] };

	String recordMenu[] = { texts[0] };

	/**
	 * Part names in the order of damagePoints; digits 1 to 4 on the repair screen repair the same
	 * index.
	 */
	String repairMenu[] = { texts[75], texts[76], texts[77], texts[78] };

	/**
	 * Menu row storage. menuTexts[row][0] is the label and [1] an optional right-aligned value.
	 * rowKinds marks text (1) or image (2) rows, rowImages holds the image slot, and rowAnchors
	 * the Graphics anchor.
	 */
	String menuTexts[][] = new String[20][2];

	int rowImages[] = new int[20];

	int rowKinds[] = new int[20];

	int rowAnchors[] = new int[20];

	/**
	 * menuCount rows and menuHeight pixels built so far; text rows add 18 pixels, image rows their
	 * image height. firstRowWithValue is the first row given a value, which the repair screen uses
	 * to map rows to parts.
	 */
	int menuCount;
	int menuHeight;
	int firstHighAnchor;
	int highAnchorRows;
	int firstRowWithValue;
	/**
	 * True for menus where one row is highlighted and the up and down keys move one row; other
	 * screens move a page of five.
	 */
	boolean scrollable;

	/**
	 * Menu now shown. It is compared by reference everywhere, so callers must pass one of the menu
	 * arrays themselves.
	 */
	String currentMenu[] = mainMenu;

	/**
	 * Settings as 0 or 1, used directly as onOffLabels indexes and saved with the records.
	 */
	int musicOn = 1;
	int vibrationOn = 1;
	int autoAccel = 1;

	int carType;
	/**
	 * Index in modeMenu: 0 championship, 1 time attack, 2 arcade. It is also the first index of
	 * bestTimes and stageLocked.
	 */
	int gameMode;
	/**
	 * 0 to 3 in countryMenu order; also indexes the per-country image, colour and level tables.
	 */
	int countryIndex;
	/**
	 * Outcome of the race: 1 while racing, 3 finished or qualified, 4 not qualified, 5 retired
	 * through damage, 6 championship or arcade won with a prize.
	 */
	int resultState;
	/**
	 * Indexes of the background and car whose images are loaded, so loadBackground and
	 * loadCarImage can free the old image before loading another.
	 */
	int loadedCountryIndex;
	int loadedCarIndex;
	/**
	 * Mode and country shown on the record table, changed with the menu keys.
	 */
	int recordMode;
	int recordCountry;
	/**
	 * Saved championship position, restored when the player chooses to continue the championship.
	 */
	int lastStage;
	int lastCountry;
	int lastCarIndex;
	/**
	 * Car just unlocked, 0 when none. When it is positive, handleResultKey shows the unlock screen
	 * before continuing.
	 */
	int pendingCarIndex;
	int unusedCounterD;
	/**
	 * Weather particle positions, 40 of them; resetParticle places them above the screen and
	 * paintRoad moves them.
	 */
	int particleX[] = new int[40];
	int particleY[] = new int[40];
	/**
	 * Last 20 values of roadShiftX, oldest at the end, drawn as tyre tracks in country 1.
	 */
	int snowTrail[] = new int[20];
	int vibrationPosX[] = new int[2];
	int vibrationPosY[] = new int[2];
	int vibrationTimer[] = new int[2];
	/**
	 * Highlighted row; paintMenuRows shows the page of five rows that contains it.
	 */
	int selectedItem;
	/**
	 * 0 none, 1 falling streaks, 2 falling flake images; startRace chooses it by country.
	 */
	int weatherType;
	/**
	 * Arcade weave phase in degrees. It is advanced once per opponent per frame, so all three cars
	 * share one phase.
	 */
	int aiPhase;
	/**
	 * Animation counter for menus, incremented on every loop pass on every screen.
	 */
	int animCounter;
	/**
	 * Frames left for the checkpoint display; at 0 the display clears. lastCheckpoint is the last
	 * checkpoint number handled, so each checkpoint is shown only once.
	 */
	int checkpointTimer;
	int lastCheckpoint;
	/**
	 * Sizes taken from the loaded images and the road texture, used for layout and clipping.
	 */
	int roadPixelWidth;
	int roadHeight;
	int carWidth;
	int carHeight;
	int arrowSize;
	int countdownSize;
	int damageWidth;
	int damageHeight;
	int meterWidth;
	int meterHeight;
	int meterSegCount;
	int roadWidth;
	int gearHeight;
	int gearWidth;
	/**
	 * Last key from KEYPRESSED waiting for the game loop; both fields are read and written under
	 * the canvas lock.
	 */
	int pendingKey;
	boolean keyPending;
	/**
	 * Arcade opponents: lane offset within plus or minus 256, position in roadOffset units, speed
	 * (a quarter of it is added per frame) and start offset. The five-entry arrays only use their
	 * first three entries.
	 */
	int aiLane[];
	int aiPositions[];
	int aiSpareX[];
	int aiSpareY[];
	int aiSpareZ[];
	int aiSpeeds[];
	int aiStartOffsets[];
	/**
	 * Line table from wrapText. textStarts[k] is where line k starts and textStarts[0] stays 0.
	 * textFlags[k] is 1 when the line before ended at a newline, which must be left out of the
	 * drawn text.
	 */
	short textStarts[] = new short[100];
	byte textFlags[] = new byte[100];
	/**
	 * First line shown of a text page, moved by five per key, and the line count from wrapText.
	 */
	int scrollTop;
	int textLineCount;
	int bgWidth;
	int bgHeight;
	int meterSegWidth;
	int meterSegHeight;
	int digitWidth;
	int digitHeight;
	int digitSpriteWidth;
	int digitSpriteHeight;
	/**
	 * MIDI player for the looping music, or null if it could not be created; every use goes
	 * through a try block.
	 */
	Player player;
	/**
	 * Set by destroyApp; the canvas loop then ends, saves the records and exits.
	 */
	boolean exitRequested = false;
	private Display display;
	/**
	 * Decoding scratch shared by loadTexture and its callers: image size, transparent palette
	 * index, raw 8-bit pixels and a 256-entry palette. Each loader reads them right after
	 * loadTexture and sets the arrays to null to free memory.
	 */
	int pngPaletteOffset;
	int pngWidth;
	int pngHeight;
	int transparentIndex;
	byte[] pngData;
	byte[] pngPalette;
	/**
	 * CRC lookup table built on first use by crc32. It is set to null after large batches to free
	 * memory and rebuilt when next needed.
	 */
	long[] crcTable;
	/**
	 * Adler and CRC values for the next encoded image's data chunk. encodePngImage computes them
	 * unless pngUseOffsets says they were preset from bakedOffsetTable.
	 */
	int idatChecksum;
	int idatCrc;
	boolean pngUseOffsets;

	static {
		// Runs once before any instance: creates the shared placeholder (left null if that fails),
		// sets the record store name and makes the two bold proportional fonts used by all text.
		try {
			placeholderImage = Image.createImage(1, 1);
		} catch (Exception e) {
		}
		recordStoreName = "vrally_me_v500";
		recordStore = null;
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	/**
	 * Returns sin(angle) in whole degrees, scaled by 4096. Adding 36000 keeps angles down to
	 * -36000 non-negative before the modulo, and the quadrant then picks a mirrored or negated
	 * table entry. Example: 200 gives 200 - 180 = 20, returned as -sineTable[20] = -1400.
	 */
	public short sineValue(int angle) {
		int normalized = (angle + 36000) % 360;
		if (normalized < 90)
			return sineTable[normalized];
		// 90 itself falls here and reads entry 90, the table's last.
		if (normalized <= 180)
			return sineTable[180 - normalized];
		if (normalized < 270)
			return (short)(-sineTable[normalized - 180]);
		return (short)(-sineTable[360 - normalized]);
	}

	/**
	 * Cosine as the sine 90 degrees later; cosineValue(0) = sineValue(90) = 4096.
	 */
	public short cosineValue(int angle) {
		return sineValue(angle + 90);
	}

	/**
	 * Setup order matters. Slots get the placeholder first because every loader skips a slot that
	 * is not the placeholder. Records load before the canvas starts so saved settings such as
	 * musicOn apply. The game thread starts last, once the display shows the canvas.
	 */
	public GameMidlet() {
		for (int i = 0; i < images.length; i++)
			images[i] = placeholderImage;

		for (int i = 0; i < roadImages.length; i++)
			roadImages[i][0] = placeholderImage;

		// Empties the menu tables before any menu is built.
		clearMenu();

		// The three start-up logos are loaded now because the canvas thread draws them before
		// anything else is loaded.
		for (int n = 0; n < 3; n++)
			loadImage(logoIds[n], (new StringBuffer()).append("/logo")
					.append(n).append(".png").toString());
		try
		{
			// Adds extra main-menu entries from application properties. Without the hook property,
			// equals is called on null and throws; the empty catch absorbs it and mainMenu stays
			// unchanged.
			if (getAppProperty("JumpMenuHook").equals("Enable")) {
				int extraCount = 0;
				// Counts which of the numbered item properties with suffixes 2 to 11 exist.
				for (int j = 0; j < 10; j++) {
					if (getAppProperty((new StringBuffer())
							.append("JumpMenuItemText")
							.append(j + 2)
							.toString()) != null)
						extraCount++;
				}

				// New menu layout: the original entries, then the unnumbered item, then the
				// numbered items read in order from suffix 2.
				String[] mainMenu2 = new String[mainMenu.length + extraCount + 1];
				for (int k = 0; k < mainMenu.length; k++)
					mainMenu2[k] = mainMenu[k];

				mainMenu2[mainMenu.length] = getAppProperty("JumpMenuItemText");
				for (int k = 0; k < extraCount; k++) {
					mainMenu2[mainMenu.length + k + 1] = getAppProperty((new StringBuffer())
							.append("JumpMenuItemText")
							.append(k + 2)
							.toString());
				}
				mainMenu = mainMenu2;
			}
		}
		catch (Exception e)
		{
		}
		loadRecords();
		titleCenterX = 88;
		titleOffset = 0;
		try {
			// Music comes from a bundled MIDI resource, and the player reports its events here so
			// playerUpdate can loop the tune. If creation fails, player stays null and the music
			// methods absorb the resulting exceptions.
			player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
			player.realize();
			player.addPlayerListener(this);
		} catch (Exception e) {
			System.out.println((new StringBuffer())
					.append("M ")
					.append(e)
					.toString());
		}
		// The canvas must exist and be current before its thread starts, since run begins painting
		// logos at once.
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		display.setCurrent(canvas);
		(new Thread(canvas)).start();
	}

	public static void initMidlet(MIDlet midlet)
	{
	}

	protected void startApp()
	{
	}

	protected void pauseApp()
	{
	}

	/**
	 * Only requests shutdown; the canvas loop sees the flag, saves the records and calls
	 * notifyDestroyed itself.
	 */
	protected void destroyApp(boolean flag)
	{
		exitRequested = true;
	}

	/**
	 * Restarts the tune when it ends, but only while musicPlaying is set. stopMusic clears that
	 * flag before stopping, so a deliberate stop does not trigger a restart.
	 */
	public void playerUpdate(Player player1, String event, Object obj)
	{
		// restart the music loop when it ends
		if (player1 == player && event == END_OF_MEDIA && musicPlaying) {
			startMusic();
		}
	}

	/**
	 * Stores text in column colIndex of the current row. Column 0 completes the row and moves
	 * menuCount on by one (18 pixels). Column 1 stores a right-hand value without advancing, so
	 * callers add the value first and its label second; addMenuLine(time, 1, 24) then
	 * addTextLine(name, 20) fills one row with both. A first value on row 0 leaves
	 * firstRowWithValue at its reset value 0.
	 */
	void addMenuLine(String line, int colIndex, int anchor) {
		// An anchor with the top bit set is widened to all bits set and counted in highAnchorRows,
		// and the first such value is kept in firstHighAnchor.
		if ((anchor & 0x80000000) != 0) {
			anchor |= 0x7fffffff;
			if (highAnchorRows == 0)
				firstHighAnchor = anchor;
			highAnchorRows++;
		}
		menuTexts[menuCount][colIndex] = line;
		rowAnchors[menuCount] = anchor;
		rowKinds[menuCount] = 1;
		// menuCount stops growing at the table size of 20 rows.
		if (colIndex == 0) {
			if (menuCount < rowImages.length)
			{
				menuCount++;
				menuHeight += 18;
			}
		} else if (firstRowWithValue == 0 && colIndex == 1)
			firstRowWithValue = menuCount;
	}

	void addTextLine(String line, int anchor) {
		addMenuLine(line, 0, anchor);
	}

	/**
	 * Adds an image row using the image's current height, so the slot must already hold its final
	 * picture or the layout uses the placeholder's 1-pixel height.
	 */
	void addImageLine(int imageId, int anchor) {
		rowImages[menuCount] = imageId;
		rowAnchors[menuCount] = anchor;
		rowKinds[menuCount] = 2;
		if (menuCount < rowImages.length)
		{
			menuCount++;
			menuHeight += images[imageId].getHeight();
		}
	}

	/**
	 * Blanks every label and value and resets the counters. rowKinds, rowImages and rowAnchors are
	 * left as they are and are overwritten as rows are added again.
	 */
	void clearMenu() {
		for (int rowIdx = 0; rowIdx < menuTexts.length; rowIdx++) {
			for (int colIdx = 0; colIdx < menuTexts[rowIdx].length; colIdx++)
				menuTexts[rowIdx][colIdx] = blankText;

		}
		highAnchorRows = 0;
		firstRowWithValue = 0;
		menuCount = 0;
		menuHeight = 0;
	}

	void stopAll() {
	}

	/**
	 * musicPlaying is cleared before stopping so the end-of-media callback cannot restart the
	 * tune; exceptions, including those from a null player, are ignored.
	 */
	void stopMusic() {
		try
		{
			musicPlaying = false;
			player.stop();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays only when the sound setting is on and otherwise makes sure the music is stopped, so
	 * callers can call this whenever music may resume.
	 */
	void startMusic() {
		try {
			if (musicOn == 1) {
				musicPlaying = true;
				player.start();
			} else
				stopMusic();
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("M ").append(e).toString());
		}
	}

	// splits text into lines of about 26 characters; returns the line count
	byte wrapText(String text)
	{
		int offset = 0;
		int lineCount = 0;
		int prev = 0;

		while(offset < text.length())
		{
			// Looks 26 characters ahead and breaks at the last space found before that point.
			offset += 26;

			int index = text.lastIndexOf(' ', offset);

			// Past the end of the text, the remainder becomes the last line.
			if(offset > text.length())
				index = text.length();

			if(index == -1)
			{
				index = 0;
			}
			else
			{
				// A space at or before the line start would give an empty or broken line, so the
				// next space after the window is used instead, or the end of the text if there is
				// none.
				if(index <= offset - 26)
					index = text.indexOf(' ', offset);

				if(index == -1)
					index = text.length();
			}

			lineCount++;

			// A newline inside the window ends the line right after it, and textFlags marks the
			// next entry so paintTextBlock leaves the newline character out.
			if(text.indexOf('\n', offset - 26) > 0 && text.indexOf('\n', offset - 26) < offset)
			{
				index = text.indexOf('\n', offset - 26);
				index++;
				textFlags[lineCount] = 1;
			}
			else
			{
				textFlags[lineCount] = 0;
			}

			offset = index;
			textStarts[lineCount] = (short)offset;
		}

		prev = lineCount;
		textStarts[lineCount + 1] = (short)text.length();
		textFlags[lineCount + 1] = 0;

		// Zeroes the entries after the last line up to index 19, so paintTextBlock finds a zero
		// start where the lines run out. Example: a 9-character text with no break returns 1, with
		// textStarts[1] = 9 and textStarts[2] = 0.
		for(lineCount++; lineCount < 20; lineCount++)
		{
			textStarts[lineCount] = 0;
			textFlags[lineCount] = 0;
		}

		return (byte)prev;
	}

	/**
	 * Reads a whole resource in two passes. The first stream only measures its size with skip; the
	 * second reads into a buffer of that size, looping because read may return fewer bytes than
	 * asked. Returns null for a null path, a missing resource or an empty one, and skip caps the
	 * measured size at 1,000,000 bytes.
	 */
	byte[] loadResourceBytes(String path)
	{
		byte[] buffer = null;

		try
		{
			if(path == null)
				return null;

			// Looks the resource up through a system class; every caller passes a path starting
			// with a slash, which makes it absolute.
			InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(path);

			if(is == null)
				return null;

			int len = (int)is.skip(1000000L);
			is.close();

			if(len < 1)
				return null;

			InputStream is2 = Runtime.getRuntime().getClass().getResourceAsStream(path);

			buffer = new byte[len];

			int total = 0;
			int n;

			do
			{
				n = is2.read(buffer, total, buffer.length - total);

				total += n;
			}
			while(n != -1 && total < buffer.length);

			is2.close();
			return buffer;
		}
		catch(Exception exc)
		{
			System.out.println((new StringBuffer()).append("E loadfile: ").append(path).toString());
		}

		return buffer;
	}

	/**
	 * Does nothing if the slot already holds an image, so a slot must be released before it can be
	 * reloaded. On failure the slot keeps the placeholder and the path is printed.
	 */
	void loadImage(int id, String path) {
		if (images[id] != placeholderImage)
			return;

		try
		{
			images[id] = Image.createImage(path);
		}
		catch(Exception exc)
		{
			System.out.println((new StringBuffer()).append("E load: ").append(path).toString());
		}
	}

	void loadImageBytes(int id, byte[] buffer, int offset, int len)
	{
		if(images[id] != placeholderImage)
			return;

		try
		{
			images[id] = Image.createImage(buffer, offset, len);
		}
		catch(Exception exc)
		{
			System.out.println((new StringBuffer()).append("E load: ").append(exc).toString());
		}
	}

	/**
	 * Creates a mutable image, the kind getGraphics can draw into, for slots built by drawing at
	 * run time.
	 */
	void createBlankImage(int id, int w, int h)
	{
		if(images[id] != placeholderImage)
			return;

		try
		{
			images[id] = Image.createImage(w, h);
		}
		catch(Exception exc)
		{
			System.out.println(exc);
		}
	}

	/**
	 * Scales the sprite with the image's own palette.
	 */
	void loadRoadImage(int idx, String path, boolean flipH, boolean checkered)
	{
		loadScaledImages(idx, path, flipH, checkered, null);
	}

	// builds five scaled versions of a roadside sprite
	void loadScaledImages(int idx, String path, boolean flipH, boolean checkered, byte[] palette)
	{
		// An already built slot is kept. A missing resource leaves the placeholder, and paintRoad
		// skips placeholder slots.
		if(roadImages[idx][0] != placeholderImage)
			return;

		if(!loadTexture(path))
			return;

		// Six entries: five scale levels plus a copy of the smallest.
		roadImages[idx] = new Image[6];

		int spread = 371;

		// flipH turns each row into itself plus its mirror, side by side, doubling the width
		// before scaling.
		if(flipH)
		{
			pngData = interleaveRows(pngData, pngWidth, pngHeight);
			pngWidth *= 2;
		}

		int index = 0;

		// pngUseOffsets is set only when idx is listed in bakedImageIds, and index then selects
		// that image's row of bakedOffsetTable.
		if(bakedImageIds != null && palette == null)
			for(; index < bakedImageIds.length; index++)
			{
				if(bakedImageIds[index] == idx)
				{
					pngUseOffsets = true;
					break;
				}
			}

		// Sizes are kept in 8.8 fixed point so repeated shrinking keeps its fractions.
		int nw = pngWidth << 8;
		int nh = pngHeight << 8;

		for(int level = 0; level < 5; level++)
		{
			int w;
			int h;

			if(level == 0)
			{
				w = nw >> 8;
				h = nh >> 8;
			}
			else
			{
				// Each level is 256/371, about 0.69, of the previous one. Example: width 40 is
				// 10240, then 7065 (27 pixels), then 4875 (19 pixels).
				nw = (nw << 8) / spread;
				nh = (nh << 8) / spread;

				w = nw >> 8;
				h = nh >> 8;
			}

			// A level never drops below 1 pixel, since a zero size cannot be scaled or encoded.
			if(w == 0)
				w = 1;
			if(h == 0)
				h = 1;

			byte[] data = scaleImageData(pngData, pngWidth, pngHeight, w, h, checkered);

			if(pngUseOffsets)
			{
				idatChecksum = bakedOffsetTable[index][level][0];
				idatCrc = bakedOffsetTable[index][level][1];
			}

			roadImages[idx][level] = encodePngImage(data, palette == null ? pngPalette : palette, w, h, transparentIndex);
		}

		// Slot 5 repeats the smallest level so a level index of 5 still finds an image.
		roadImages[idx][5] = roadImages[idx][4];
		// Scratch state is cleared so the next image starts from nothing.
		pngUseOffsets = false;
		pngPalette = null;
		pngData = null;
	}

	/**
	 * Returns a slot to the placeholder, which drops the image and lets loadImage fill the slot
	 * again.
	 */
	void releaseImage(int id) {
		images[id] = placeholderImage;
	}

	// returns the raw pixel rows of an uncompressed IDAT chunk
	byte[] extractPngData(byte[] png, int w, int h) {
		// Walks the chunks from offset 8, past the signature, adding each chunk's big-endian
		// length plus 12 for its length, type and CRC fields, until the four type bytes match.
		int idx;
		for (idx = 8; png[idx + 4] != 73 || png[idx + 5] != 68 || png[idx + 6] != 65 || png[idx + 7] != 84; idx += ((png[idx]
				>= 0 ? png[idx] : png[idx] + 256) << 24
				| (png[idx + 1] >= 0 ? png[idx + 1] : png[idx + 1] + 256) << 16
				| (png[idx + 2] >= 0 ? png[idx + 2] : png[idx + 2] + 256) << 8
				| (png[idx + 3] >= 0 ? png[idx + 3] : png[idx + 3] + 256)) + 12) {
		}

		// Skips 16 bytes: the chunk's length and type (8), the 2-byte stream header, the 5-byte
		// stored-block header and the first row's filter byte. This assumes the whole image is one
		// stored block of unfiltered 8-bit rows.
		idx += 16;

		byte[] imageData = new byte[w * h];
		for (int y = 0; y < h; y++) {
			System.arraycopy(png, idx, imageData, y * w, w);
			// Each row is w pixel bytes followed by the next row's filter byte, which is skipped.
			idx += w + 1;
		}

		return imageData;
	}

	byte[] extractPalette(byte[] png) {
		// Always copies 768 bytes, a full 256-entry palette, starting after the chunk's 8-byte
		// header, whatever length the chunk declares.
		byte[] palette = new byte[768];
		int idx;
		for (idx = 8; png[idx + 4] != 80 || png[idx + 5] != 76 || png[idx + 6] != 84 || png[idx + 7] != 69; idx += ((png[idx] >= 0
				? png[idx] : png[idx] + 256) << 24 | (png[idx + 1] >= 0 ? png[idx + 1] : png[idx + 1] + 256) << 16
				| (png[idx + 2] >= 0 ? png[idx + 2] : png[idx + 2] + 256) << 8
				| (png[idx + 3] >= 0 ? png[idx + 3] : png[idx + 3] + 256)) + 12) {
		}

		pngPaletteOffset = idx;
		idx += 8;
		System.arraycopy(png, idx, palette, 0, palette.length);
		return palette;
	}

	void readImageHeader(byte[] png) {
		int idx = 8;
		pngHeight = 0;
		pngWidth = 0;
		for (; png[idx + 4] != 73 || png[idx + 5] != 72 || png[idx + 6] != 68 || png[idx + 7] != 82; idx += ((png[idx] >= 0
				? png[idx] : png[idx] + 256) << 24 | (png[idx + 1] >= 0 ? png[idx + 1] : png[idx + 1] + 256) << 16
				| (png[idx + 2] >= 0 ? png[idx + 2] : png[idx + 2] + 256) << 8
				| (png[idx + 3] >= 0 ? png[idx + 3] : png[idx + 3] + 256)) + 12) {
		}

		idx += 4;
		// After the 4-byte step idx points at the type field, so idx + 7 and idx + 11 are the
		// lowest bytes of the big-endian width and height. Only sizes under 256 are read
		// correctly.
		pngWidth = png[idx + 7] >= 0 ? png[idx + 7] : png[idx + 7] + 256;
		pngHeight = png[idx + 11] >= 0 ? png[idx + 11] : png[idx + 11] + 256;
	}

	/**
	 * Searches for the chunk holding per-entry alpha values and sets transparentIndex to the first
	 * entry that is 0, or to -1 when none is found.
	 */
	void findTransparentIndex(byte[] png) {
		int idx = 8;
		int counter = 0;
		transparentIndex = -1;
		for (; png[idx + 4] != 116 || png[idx + 5] != 82 || png[idx + 6] != 78 || png[idx + 7] != 83; idx += counter + 12) {
			int b0 = png[idx] >= 0 ? png[idx] : png[idx] + 256;
			int b1 = png[idx + 1] >= 0 ? png[idx + 1] : png[idx + 1] + 256;
			int b2 = png[idx + 2] >= 0 ? png[idx + 2] : png[idx + 2] + 256;
			int b3 = png[idx + 3] >= 0 ? png[idx + 3] : png[idx + 3] + 256;
			// Reaching this other chunk type first ends the search with idx = -1, so
			// transparentIndex stays -1.
			if (png[idx + 4] == 73 && png[idx + 5] == 69 && png[idx + 6] == 78 && png[idx + 7] == 68) {
				idx = -1;
				break;
			}
			counter = b0 << 24 | b1 << 16 | b2 << 8 | b3;
		}

		if (idx >= 0) {
			idx += 8;
			for (int k = 0; k < counter; k++) {
				if (png[idx + k] == 0) {
					transparentIndex = k;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Fills the shared decoding fields from a resource. It returns false only when the resource is
	 * missing; a parse failure is printed and still returns true, possibly with pngPalette or
	 * pngData left null.
	 */
	boolean loadTexture(String startFile) {
		try {
			pngPalette = null;
			pngData = null;
			byte png[] = loadResourceBytes(startFile);
			if (png == null) {
				return false;
			}
			// Width and height are read first because extractPngData needs them to size its rows.
			readImageHeader(png);
			findTransparentIndex(png);
			pngPalette = extractPalette(png);
			pngData = extractPngData(png, pngWidth, pngHeight);
		} catch (Exception e) {
			System.out.println(e);
		}
		return true;
	}

	// renders the road texture in perspective, mirrored around the centre
	void drawRoadStrip(byte[] target, byte[] source, int targetWidth, int targetHeight, int sourceHeight, int targetRow, int startRow, int sourceWidth) {
		// Builds 75 rows from the bottom of the target upward. Row r samples the texture at scale
		// 90 / (90 - r) in 16.16 fixed point (5898240 is 90 << 16). So row 0 copies 1:1, row 45
		// takes every second texel and row 74 about every 5.6th.
		int midX = targetWidth / 2;
		for (int row = 0; row < 75; row++) {
			int scale = 5898240 / (90 - row);
			// The source row moves away from startRow by (scale - 1) * 90 and wraps at
			// sourceHeight; row 45 reads 90 rows further on than row 0.
			int srcRow = (startRow + ((scale - 65536) * 90 >> 16)) % sourceHeight;
			// Columns are built from the centre outward and written to both halves. The inner part
			// reads the half-width texture reversed, and the part beyond it wraps every
			// sourceWidth texels.
			for (int col = 0; col < midX; col++) {
				int srcCol = col * scale + (scale >> 1) >> 16;
				if (srcCol < midX) {
					byte pixel = source[midX - srcCol - 1 + srcRow * midX];
					target[midX + col + (-targetRow + targetHeight - 1 - row) * targetWidth] = pixel;
					target[midX - col - 1 + (-targetRow + targetHeight - 1 - row) * targetWidth] = pixel;
				} else {
					byte pixel = source[srcCol % sourceWidth + srcRow % sourceHeight * midX];
					target[midX + col + (-targetRow + targetHeight - 1 - row) * targetWidth] = pixel;
					target[midX - col - 1 + (-targetRow + targetHeight - 1 - row) * targetWidth] = pixel;
				}
			}
		}
	}

	/**
	 * Cuts the 75 road rows into slices of similar depth. It adds each row's scale 90 / (90 - r)
	 * and closes a slice when the total reaches 10 (655360 is 10 << 16). Near rows have a scale
	 * close to 1, so the first slice spans 9 rows, while far slices are thinner. With null it only
	 * counts; buildSlices calls it once to size the arrays and once to fill them.
	 */
	int countSlices(int[] sliceHeights) {
		int accum = 0;
		int lastRow = 0;
		int sliceCount = 0;
		for (int row = 0; row < 75; row++) {
			accum += 5898240 / (90 - row);
			if (accum >= 655360) {
				if (sliceHeights != null)
					sliceHeights[sliceCount] = row - lastRow;
				accum = 0;
				lastRow = row;
				sliceCount++;
			}
		}

		// Rows after the last closed slice are added to slice 0, the nearest, so the heights
		// always sum to 75.
		if (sliceHeights != null && accum < 655360)
			sliceHeights[0] += 75 - lastRow;
		return sliceCount;
	}

	void buildSlices(int targetWidth) {
		int midX = targetWidth / 2;
		sliceCount = countSlices(null);
		sliceHeight = new int[sliceCount + 1];
		sliceTop = new int[sliceCount + 1];
		sliceY = new int[sliceCount + 1];
		sliceOffsetX = new byte[sliceCount + 1];
		sliceSpriteLeft = new byte[sliceCount + 1];
		sliceSpriteRight = new byte[sliceCount + 1];
		sliceLeftEdge = new int[sliceCount + 1];
		sliceRightEdge = new int[sliceCount + 1];
		sliceCenter = new int[sliceCount + 1];
		mixOrderTable = new byte[7][sliceCount + 1];
		countSlices(sliceHeight);

		// Row g repeats mixOrders[g][0..6] across the slices (j % 7) and ends in 0. Its values
		// 0-6 index the seven columns of spriteMixes.
		for (int g = 0; g < mixOrderTable.length; g++) {
			int offset = 0;
			int j = 0;
			while (offset < mixOrderTable[g].length) {
				mixOrderTable[g][offset] = mixOrders[g][j % mixOrderTable.length];
				mixOrderTable[g][mixOrderTable[g].length - 1] = 0;
				offset++;
				j++;
			}
		}

		// sliceTop accumulates heights from the screen bottom and sliceY turns that into each
		// slice's top edge.
		int sum = 0;
		for (int cx = 0; cx < sliceCount; cx++) {
			sum += sliceHeight[cx];
			sliceTop[cx] = sum;
			sliceY[cx] = screenHeight - sum;
		}
		// base is the per-slice growth of the road's half-width in 16.16: two thirds of midX,
		// scaled by 75/90 and spread over the slices. The farthest slice gets one step and slice 0
		// all of them, so with targetWidth 176 the nearest half-width is about 48 pixels.
		int base = (midX / 3 * 2 << 16) / 90 * 75 / sliceCount;
		for (int cx = 0; cx < sliceCount; cx++) {
			// Edges are stored relative to sliceOffsetX, which starts at (screenWidth - roadWidth) / 2,
			// so adding it back centres the road on x = 88.
			sliceLeftEdge[sliceCount - 1 - cx] = 88 - (base * (cx + 1) >> 16) - (screenWidth - roadWidth) / 2;
			sliceRightEdge[sliceCount - 1 - cx] = 88 + (base * (cx + 1) >> 16) - (screenWidth - roadWidth) / 2;
			sliceCenter[sliceCount - 1 - cx] = base * (cx + 1) >> 16;
		}
		System.out.println((new StringBuffer())
				.append("SLICES: ")
				.append(sliceCount)
				.toString());
	}

	/**
	 * Standard reflected CRC-32. The table is built on first use, each byte indexes it with the
	 * low bits of the running value, and the result is inverted. The unsigned value comes back in
	 * a long, and callers cast it to int to store 4 bytes.
	 */
	long crc32(byte[] buffer, int offset, int length) {
		long initial = 4294967295L;
		if (crcTable == null) {
			crcTable = new long[256];
			for (int n = 0; n < 256; n++) {
				long ch = n;
				for (int k = 0; k < 8; k++) {
					if ((ch & 1L) != 0L)
						ch = 0xedb88320L ^ ch >> 1;
					else
						ch >>= 1;
				}
				crcTable[n] = ch;
			}
		}

		long crc = initial;
		for (int k = 0; k < length; k++)
			crc = crcTable[(int) ((crc ^ buffer[offset + k]) & 0xffL)] ^ crc >> 8;

		return crc ^ 0xffffffffL;
	}

	/**
	 * Adler-32 over the raw rows, as the stored stream's trailer requires: a sums the bytes and b
	 * sums the running a, both modulo 65521.
	 */
	long adler32(byte[] buffer, int offset, int len) {
		long adler = 1L;
		int MOD_ADLER = 65521;
		long a = adler & 0xffffL;
		long b = adler >> 16 & 0xffffL;
		for (int k = 0; k < len; k++) {
			a = (a + (buffer[offset + k] >= 0 ? buffer[offset + k] : buffer[offset + k] + 256)) % MOD_ADLER;
			b = (b + a) % MOD_ADLER;
		}
		return (b << 16) + a;
	}

	// writes an 8-bit paletted PNG with a stored (uncompressed) deflate block
	Image encodePngImage(byte[] pixels, byte[] palette, int width, int height, int alphaIndex) {
		// Every chunk's CRC field is first written as 0. Once the finished byte array exists,
		// writeInt32 overwrites each field, because a CRC covers its chunk's type and data.
		byte[] png = null;
		// The first 8 bytes are the signature; each later group of 4 is copied out as a chunk type
		// in the order the chunks are written.
		byte[] chunkBytes = { -119, 80, 78, 71, 13, 10, 26, 10, 73, 72, 68, 82,
				80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84, 73, 69, 78,
				68 };
		int trnsOffset = 0;
		int trnsLen = 0;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(buff);
		try {
			outStream.write(chunkBytes, 0, 8);
			outStream.writeInt(13);
			outStream.write(chunkBytes, 8, 4);
			outStream.writeInt(width);
			outStream.writeInt(height);
			// The five header bytes after width and height select the 8-bit paletted format with
			// no interlace.
			outStream.write(new byte[] { 8, 3, 0, 0, 0 }, 0, 5);
			outStream.writeInt(0);
			outStream.writeInt(palette.length);
			outStream.write(chunkBytes, 12, 4);
			outStream.write(palette, 0, palette.length);
			outStream.writeInt(0);
			// The alpha chunk lists alphaIndex + 1 entries: 255 for every earlier index and 0 for
			// alphaIndex, so only that palette index is transparent. An alphaIndex of -1 omits the
			// chunk.
			if (alphaIndex >= 0) {
				trnsLen = alphaIndex + 1;
				outStream.writeInt(trnsLen);
				trnsOffset = buff.size();
				outStream.write(chunkBytes, 16, 4);
				for (int n = 0; n < alphaIndex; n++) {
					outStream.writeByte(255);
				}
				outStream.writeByte(0);
				outStream.writeInt(0);
			}
			// Data length: every row plus its filter byte, 7 bytes of stream and stored-block
			// headers, and the 4-byte Adler trailer. The rows must fit one stored block, so (width
			// + 1) * height may not exceed 65535. Example: 177 by 75 gives 13275 + 11 = 13286.
			int idatLen = (width + 1) * height + 7 + 4;
			outStream.writeInt(idatLen);
			int idatOff = buff.size();
			outStream.write(chunkBytes, 20, 4);
			outStream.write(new byte[] { 120, -38, 1 }, 0, 3);
			// LEN and its complement NLEN, low byte first, as a stored deflate block requires.
			int len = idatLen - 11;
			int nlen = ~len;
			outStream.writeByte(len & 0xff);
			outStream.writeByte(len >>> 8 & 0xff);
			outStream.writeByte(nlen & 0xff);
			outStream.writeByte(nlen >>> 8 & 0xff);
			for (int k = 0; k < height; k++) {
				// Filter type 0 before each row, so the pixels are stored unchanged.
				outStream.writeByte(0);
				outStream.write(pixels, k * width, width);
			}
			// The first two words receive the Adler trailer and the data chunk's CRC below; the
			// third is the zero length of the closing chunk.
			outStream.writeInt(0);
			outStream.writeInt(0);
			outStream.writeInt(0);
			outStream.write(chunkBytes, 24, 4);
			// CRC of the IEND chunk
			outStream.writeInt(-1371381630);
			png = buff.toByteArray();
			// The header CRC covers its type and 13 data bytes from offset 12 and is stored at 29.
			// The palette chunk's type starts at 37, and its CRC follows the palette.
			writeInt32((int) crc32(png, 12, 17), png, 29);
			writeInt32((int) crc32(png, 37, 4 + palette.length), png, 41 + palette.length);
			if (alphaIndex >= 0) {
				writeInt32((int) crc32(png, trnsOffset, 4 + trnsLen), png, trnsOffset + 4 + trnsLen);
			}
			// Adler runs over the rows only and goes in the last 4 bytes of the data chunk. The
			// CRC covers the data chunk's type and data including that trailer, so the Adler value
			// must be written first.
			if (!pngUseOffsets)
				idatChecksum = (int) adler32(png, 4 + idatOff + 7, idatLen - 11);
			writeInt32(idatChecksum, png, idatOff + 4 + (idatLen - 4));
			if (!pngUseOffsets)
				idatCrc = (int) crc32(png, idatOff, 4 + idatLen);
			writeInt32(idatCrc, png, idatOff + idatLen + 4);
		} catch (Exception e) {
			System.out.println(e);
		}
		// If encoding or image creation fails, callers get the 1x1 placeholder instead of null.
		Image img = placeholderImage;
		try {
			img = Image.createImage(png, 0, png.length);
			buff.close();
		} catch (Exception e) {
		}
		return img;
	}

	/**
	 * Big-endian store of value into 4 bytes at offset, the byte order the PNG chunks use.
	 */
	void writeInt32(int value, byte[] buffer, int offset) {
		buffer[offset + 3] = (byte) (value & 0xff);
		buffer[offset + 2] = (byte) (value >>> 8 & 0xff);
		buffer[offset + 1] = (byte) (value >>> 16 & 0xff);
		buffer[offset] = (byte) (value >>> 24 & 0xff);
	}

	/**
	 * Nearest-neighbour scaling with 8.8 fixed-point steps, so destination x reads source x * srcW
	 * / dstW. Example: 40 to 27 pixels gives step 379, so x = 26 reads source column 38. With
	 * checkered, index-0 pixels become alternating 0 and 255, shifted by one on odd rows.
	 */
	byte[] scaleImageData(byte[] source, int srcW, int srcH, int dstW, int dstH, boolean checkered) {
		int stepX = (srcW << 8) / dstW;
		int stepY = (srcH << 8) / dstH;
		byte[] result = new byte[dstW * dstH];
		for (int y = 0; y < dstH; y++) {
			for (int x = 0; x < dstW; x++) {
				int c = source[(stepX * x >> 8) + (stepY * y >> 8) * srcW];
				if (checkered && c == 0) {
					c = 255 * (x + (y & 1) & 1);
				}
				result[x + y * dstW] = (byte) c;
			}
		}

		return result;
	}

	/**
	 * Value from 0 up to bound - 1, taken from the shared generator.
	 */
	int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Rebuilds the result rows from resultState, gameMode and the times: a headline, then a prize
	 * line, the time-attack lines or a ranked table. Values are added before labels because
	 * addMenuLine's column 1 fills the row that the following addTextLine completes.
	 */
	void buildResultText() {
		clearMenu();

		scrollable = false;
		selectedItem = 0;
		String s = "";
		// Headline: the best-times title after a finish (3) or prize (6), the not-qualified text
		// in championship or arcade (4), the retired text after damage (5), otherwise empty.
		if (resultState != 3 && resultState != 6) {
			if (resultState == 4 && (gameMode == 0 || gameMode == 2)) {
				s = texts[85];
			} else if (resultState == 5) {
				s = texts[50];
			}
		} else {
			s = texts[59];
		}
		if (!prizeShown) {
			addTextLine(s, 17);
		}
		if (resultState != 5) {
			if (prizeShown) {
				addTextLine(texts[86], 17);
			} else if (gameMode != 2 && gameMode != 0) {
				if (gameMode == 1) {
					if (recordFlag) {
						addTextLine(texts[48], 17);
					}
					addMenuLine(formatTime(raceTime), 1, 24);
					addTextLine(texts[46], 20);
					addMenuLine(formatTime(bestTime), 1, 24);
					addTextLine(texts[47], 20);
				}
			} else {
				String yours = (new StringBuffer())
						.append(texts[61])
						.append(":")
						.toString();
				int rank = 1;
				boolean placed = false;
				// Arcade ranks the player against three opponents, championship against five.
				int k = gameMode == 2 ? 3 : 5;

				// Inserts the player into the ascending raceTargets list before the first opponent
				// slower than raceTime. Example: targets 1000, 1100, 1200 and raceTime 1150 put
				// the player third and the third opponent fourth.
				for (int i = 0; i < k; i++) {
					if (raceTime < raceTargets[i] && !placed) {
						yours = (new StringBuffer()).append(rank).append(". ")
								.append(yours).toString();
						addMenuLine(formatTime(raceTime), 1, 24);
						addTextLine(yours, 20);
						placed = true;
						rank++;
					}
					addMenuLine(formatTime(raceTargets[i]), 1, 24);
					addTextLine((new StringBuffer()).append(rank).append(". ")
							.append(playerNames[i]).append(":").toString(), 20);
					rank++;
				}

				// Slower than every opponent, so the player goes last.
				if (!placed) {
					String line = (new StringBuffer()).append(rank).append(". ").append(yours)
							.toString();
					addMenuLine(formatTime(raceTime), 1, 24);
					addTextLine(line, 20);
				}
			}
		}
	}

	/**
	 * Switches to a menu and rebuilds its rows. The selection resets only when the menu changes,
	 * so handleMenuKey can call this again with currentMenu after every key to refresh arrows and
	 * labels without losing the cursor.
	 */
	void setMenu(String menu[]) {
		if (menu != currentMenu) {
			selectedItem = 0;
		}
		currentMenu = menu;
		scrollable = false;
		// These menus highlight one row and move one row per key; the others move a page of five.
		if (currentMenu == mainMenu || currentMenu == recordModeMenu
				|| currentMenu == countryMenu
				|| currentMenu == pauseMenu
				|| currentMenu == modeMenu
				|| currentMenu == optionsMenu
				|| currentMenu == continueMenu
				|| currentMenu == stageMenu) {
			scrollable = true;
		}
		// Entering the main menu restores the first background and first car for the title screens
		// and resets stageIndex.
		if (menu == mainMenu) {
			loadBackground(0);
			loadCarImage(0);
			stageIndex = 0;
		}
		clearMenu();
		if (currentMenu == countryMenu) {
			// The image row shows the current country's background slot, which loadBackground has
			// filled, with 10 extra pixels of spacing.
			addImageLine(backgroundIds[countryIndex], 17);
			menuHeight += 10;
			addTextLine((new StringBuffer())
					.append(countryIndex > 0 ? "<< " : "")
					.append(countryMenu[countryIndex])
					.append(countryIndex < 3 ? " >>" : "").toString(), 17);
		} else if (currentMenu == carSelectMenu) {
			// The three stat labels carry a top-bit anchor. This screen is drawn by
			// paintCarSelect, not from these rows.
			addTextLine(texts[32], -2147483624);
			addTextLine(texts[33], -2147483624);
			addTextLine(texts[34], -2147483624);
			addTextLine((new StringBuffer())
					.append(carType > 0 ? "<< " : "")
					.append(carNames[carType])
					.append(carType < 2 ? " >>" : "").toString(), 17);
		} else if (currentMenu == stageMenu) {
			for (int i = 0; i < 3; i++) {
				addTextLine((new StringBuffer())
						.append(texts[60])
						.append(" ")
						.append(i + 1).toString(), 17);
			}
		} else if (currentMenu == recordMenu) {
			// Time attack lists all three stage bests, championship its country total from stage
			// 0, and arcade its stage 0 best.
			if (recordMode == 1) {
				addTextLine(texts[59], 17);
				addTextLine(modeMenu[recordMode], 17);
				for (int i = 0; i < 3; i++) {
					addTextLine((new StringBuffer())
							.append(texts[60])
							.append(" ")
							.append(i + 1).append(" ")
							.append(formatTime(bestTimes[recordMode][recordCountry][i])).toString(), 17);
				}
			} else if (recordMode == 0) {
				addTextLine(texts[59], 17);
				addTextLine(modeMenu[recordMode], 17);
				addTextLine((new StringBuffer())
						.append(texts[82])
						.append(" ")
						.append(formatTime(bestTimes[recordMode][recordCountry][0])).toString(), 17);
			} else if (recordMode == 2) {
				addTextLine(texts[59], 17);
				addTextLine(modeMenu[recordMode], 17);
				addTextLine((new StringBuffer())
						.append(texts[47])
						.append(" ")
						.append(formatTime(bestTimes[recordMode][recordCountry][0])).toString(), 17);
			}
			// Arrows appear only where another country exists to the left or right.
			addTextLine((new StringBuffer())
					.append(recordCountry > 0 ? "<< " : "")
					.append(countryMenu[recordCountry])
					.append(recordCountry < 3 ? " >>" : "")
					.toString(), 17);
		} else {
			for (int i = 0; i < currentMenu.length; i++) {
				addTextLine(currentMenu[i], 17);
			}
		}
	}

	/**
	 * Resets every slot to the placeholder. roadImages entries that share an inner array through
	 * the aliases made in startRace are reset together.
	 */
	void clearImages()
	{
		for (int i = 0; i < images.length; i++)
			images[i] = placeholderImage;

		for (int i = 0; i < roadImages.length; i++)
			for (int j = 0; j < roadImages[i].length; j++)
				roadImages[i][j] = placeholderImage;
	}

	void loadTitleImages(boolean setMenu)
	{
		clearImages();
		try
		{
			// Builds a 192 by 8 strip by drawing one tile every 8 pixels, then frees the tile.
			// paintBackdrop draws this strip in rows for the scrolling menu background.
			createBlankImage(51, 192, 8);

			Graphics gg = images[51].getGraphics();
			loadImage(11, "/checkb.png");

			for (int x = 0; x < images[51].getWidth(); x += 8)
			{
				gg.drawImage(images[11], x, 0, Graphics.TOP | Graphics.LEFT);
			}
			releaseImage(11);
			loadImage(36, "/title2.png");
			loadImage(82, "/corn.png");

			// The title car picture is needed only when the main menu will be shown.
			if (setMenu)
			{
				loadImage(44, "/car2.png");
			}
		}
		catch (Exception exc)
		{
			System.out.println(exc);
		}

		// With false only the art is loaded; updateRace uses this so the result screens have their
		// backdrop without a switch to the main menu.
		if (setMenu)
		{
			setMenu(mainMenu);
			loadCarImage(0);
			screenState = 1;
		}
	}

	/**
	 * Loads car sheet id and frees the one loaded before, returning early when it is already in
	 * place. The sheet holds four frames stacked vertically, so carHeight is a quarter of its
	 * height, and carType follows id.
	 */
	void loadCarImage(int id)
	{
		if (loadedCarIndex == id && images[carIds[id]] != placeholderImage)
			return;

		releaseImage(carIds[loadedCarIndex]);

		if (images[carIds[id]] == placeholderImage)
		{
			try
			{
				loadImage(carIds[id], (new StringBuffer()).append("/car").append(id).append(".png").toString());
			}
			catch (Exception exc)
			{
				System.out.println(exc);
			}
		}

		carWidth = images[carIds[id]].getWidth();
		carHeight = images[carIds[id]].getHeight() / 4;
		carType = id;
		loadedCarIndex = id;
	}

	/**
	 * Same pattern as loadCarImage for the country background. It also clears the decoding scratch
	 * and sets countryIndex to id.
	 */
	void loadBackground(int id)
	{
		if (loadedCountryIndex == id && images[backgroundIds[id]] != placeholderImage)
			return;

		try
		{
			releaseImage(backgroundIds[loadedCountryIndex]);

			if (images[backgroundIds[id]] == placeholderImage)
			{
				loadImage(backgroundIds[id], (new StringBuffer()).append("/bg").append(id).append(".png").toString());
			}
		}
		catch (Exception exc)
		{
			System.out.println((new StringBuffer()).append("E: setLoc ").append(exc).toString());
		}

		bgWidth = images[backgroundIds[id]].getWidth();
		bgHeight = images[backgroundIds[id]].getHeight();
		pngPalette = null;
		pngData = null;
		countryIndex = id;
		loadedCountryIndex = id;
	}

	/**
	 * Builds the four road animation frames for the current country, once per slot. The texture
	 * holds half the road, so the strip is twice its width, drawRoadStrip mirrors it and
	 * buildSlices sizes the slices to match. Frame n starts a quarter of the texture height
	 * further on, so cycling roadFrame makes the surface move.
	 */
	void loadRoad()
	{
		if (roadImages[roadIds[countryIndex]][0] != placeholderImage)
			return;

		try
		{
			roadImages[roadIds[countryIndex]] = new Image[4];

			loadTexture((new StringBuffer()).append("/road").append(countryIndex).append(".png").toString());

			byte[] lineBuffer = new byte[2 * pngWidth * 75];

			roadPixelWidth = 2 * pngWidth;
			roadHeight = pngHeight;
			roadWidth = roadPixelWidth;

			buildSlices(roadPixelWidth);

			for (int n = 0; n < 4; n++)
			{
				drawRoadStrip(lineBuffer, pngData, roadPixelWidth, 75, pngHeight, 0, n * pngHeight / 4, 35);

				roadImages[roadIds[countryIndex]][n] = encodePngImage(lineBuffer, pngPalette, 2 * pngWidth, 75, -1);
			}

			pngPalette = null;
			pngData = null;
			crcTable = null;
		}
		catch (Exception exc)
		{
			System.out.println(exc);
		}
	}

	/**
	 * Reads the single settings record in a fixed order that must match saveRecords field for
	 * field. With no store the defaults stay. A record that ends early stops at the IOException,
	 * and the fields not reached keep their defaults.
	 */
	void loadRecords()
	{
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, false);

			try
			{
				byte[] recdata = recordStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(recdata));

				musicOn = in.readInt();
				vibrationOn = in.readInt();

				lastCountry = in.readInt();
				lastStage = in.readInt();
				lastCarIndex = in.readInt();
				savedFlag = in.readInt();
				autoAccel = in.readInt();

				for (int i = 0; i < 5; i++)
				{
					cumulativeTimes[i] = in.readInt();
				}

				for (int i = 0; i < 5; i++)
				{
					totalTimes[i] = in.readInt();
				}

				for (int i = 0; i < damagePoints.length; i++)
				{
					damagePoints[i] = in.readInt();
				}

				for (int i = 0; i < 3; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						for (int k = 0; k < 3; k++)
						{
							bestTimes[i][j][k] = in.readInt();
						}
					}
				}

				for (int i = 0; i < carLocked.length; i++)
				{
					carLocked[i] = in.readInt();
				}

				for (int i = 0; i < 3; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						for (int k = 0; k < 3; k++)
						{
							stageLocked[i][j][k] = in.readInt();
						}
					}
				}

				for (int i = 0; i < 4; i++)
				{
					stageResults[i] = in.readInt();
				}

				championshipTime = in.readInt();

				for (int i = 0; i < 4; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						for (int k = 0; k < 3; k++)
						{
							bestSectorTimes[i][j][k] = in.readInt();
						}
					}
				}
			}
			catch (IOException e)
			{
			}

			recordStore.closeRecordStore();
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Writes every saved field in the order loadRecords reads them and stores the bytes as record
	 * 1. Store errors are ignored, so a failed save leaves the previous record.
	 */
	void saveRecords()
	{
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			int recordCount = recordStore.getNumRecords();

			try
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bout);

				out.writeInt(musicOn);
				out.writeInt(vibrationOn);
				out.writeInt(lastCountry);
				out.writeInt(lastStage);
				out.writeInt(lastCarIndex);
				out.writeInt(savedFlag);
				out.writeInt(autoAccel);

				for (int i = 0; i < 5; i++)
				{
					out.writeInt(cumulativeTimes[i]);
				}

				for (int i = 0; i < 5; i++)
				{
					out.writeInt(totalTimes[i]);
				}

				for (int i = 0; i < damagePoints.length; i++)
				{
					out.writeInt(damagePoints[i]);
				}

				for (int i = 0; i < 3; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						for (int k = 0; k < 3; k++)
						{
							out.writeInt(bestTimes[i][j][k]);
						}
					}
				}

				for (int i = 0; i < carLocked.length; i++)
				{
					out.writeInt(carLocked[i]);
				}

				for (int i = 0; i < 3; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						for (int k = 0; k < 3; k++)
						{
							out.writeInt(stageLocked[i][j][k]);
						}
					}
				}

				for (int i = 0; i < 4; i++)
				{
					out.writeInt(stageResults[i]);
				}

				out.writeInt(championshipTime);

				for (int i = 0; i < 4; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						for (int k = 0; k < 3; k++)
						{
							out.writeInt(bestSectorTimes[i][j][k]);
						}
					}
				}

				byte[] records = bout.toByteArray();

				// Record ids start at 1, so the first record added is the one loadRecords reads
				// and later saves overwrite.
				if (recordCount == 0)
				{
					recordStore.addRecord(records, 0, records.length);
				}
				else
				{
					recordStore.setRecord(1, records, 0, records.length);
				}
			}
			catch (IOException ioe)
			{
				System.out.println((new StringBuffer()).append("IOException: ").append(ioe).toString());
			}
			recordStore.closeRecordStore();
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Builds the 140-segment stage from the level file chosen by country and stage, duplicating
	 * each of the 70 entries into two segments. Several stages reuse one file, some of them driven
	 * in reverse.
	 */
	void loadLevel(int levelId)
	{
		// Level file mapping [country][stage]
		int[][] levelFiles = {
			{ 2, 1, 2 }, { 5, 4, 5 }, { 3, 4, 3 }, { 0, 1, 0 }
		};

		// stages driven in reverse direction [country][stage]
		int[][] levelDirs = {
			{ 0, 1, 1 }, { 0, 1, 1 }, { 0, 0, 1 }, { 0, 0, 1 }
		};

		byte[] levelData = loadResourceBytes((new StringBuffer()).append("/level").append(levelFiles[countryIndex][stageIndex]).append(".bin").toString());

		System.arraycopy(levelData, 0, levelCurves, 0, 70);
		System.arraycopy(levelData, 70, levelLeftSprites, 0, 70);
		System.arraycopy(levelData, 140, levelLeftFlags, 0, 70);
		System.arraycopy(levelData, 210, levelRightSprites, 0, 70);
		System.arraycopy(levelData, 280, levelRightFlags, 0, 70);

		for (int i = 0; i < 140; i += 2)
		{
			int n;

			// Reverse stages read entries 60 down to 1 for the first 120 segments (i = 0 reads
			// entry 60, i = 118 entry 1), then entries 60 to 69 forward.
			if (levelDirs[countryIndex][stageIndex] == 1 && i < 120)
				n = 120 - i;
			else
				n = i;

			// Flag 2 is treated as 3.
			if (levelRightFlags[n / 2] == 2)
				levelRightFlags[n / 2] = 3;

			if (levelLeftFlags[n / 2] == 2)
				levelLeftFlags[n / 2] = 3;

			byte x1 = levelLeftSprites[n / 2];
			byte x2 = levelRightSprites[n / 2];

			// Each of these codes swaps to an alternate with a one-in-two chance, so runs of the
			// same stage differ.
			if ((x1 == 33) && (randomInt(2) == 1))
				x1 = 12;

			if ((x2 == 33) && (randomInt(2) == 1))
				x2 = 12;

			if ((x1 == 28) && (randomInt(2) == 1))
				x1 = 50;

			if ((x2 == 28) && (randomInt(2) == 1))
				x2 = 50;

			if ((x1 == 11) && (randomInt(2) == 1))
				x1 = 34;

			if ((x2 == 11) && (randomInt(2) == 1))
				x2 = 34;

			sideSpriteLeft[i] = x1;
			sideSpriteLeft[i + 1] = sideSpriteLeft[i];
			sideSpriteRight[i] = x2;
			sideSpriteRight[i + 1] = sideSpriteRight[i];
			segmentCurves[i] = levelCurves[n / 2];
			segmentCurves[i + 1] = segmentCurves[i];

			// Flags serve as a modulus in updateCamera, so 0 is raised to 1 to avoid division by
			// zero.
			if (levelLeftFlags[n / 2] == 0)
				levelLeftFlags[n / 2] = 1;

			if (levelRightFlags[n / 2] == 0)
				levelRightFlags[n / 2] = 1;

			leftSideFlags[i] = levelLeftFlags[n / 2];
			rightSideFlags[i] = levelRightFlags[n / 2];

			// Code 40 is the wall, and a spacing of 1 for it becomes 3.
			if (sideSpriteLeft[i] == 40 && leftSideFlags[i] == 1)
				leftSideFlags[i] = 3;

			if (sideSpriteRight[i] == 40 && rightSideFlags[i] == 1)
				rightSideFlags[i] = 3;

			leftSideFlags[i + 1] = leftSideFlags[i];
			rightSideFlags[i + 1] = rightSideFlags[i];
		}

		// The finish is fixed at segment 118 whatever the file holds. Segment 117 gets code 2 on
		// both sides, which paintRoad draws as the finish gate.
		finishSegment = 118;
		sideSpriteRight[finishSegment - 1] = 2;
		rightSideFlags[finishSegment - 1] = 18;
		sideSpriteLeft[finishSegment - 1] = 2;
		leftSideFlags[finishSegment - 1] = 18;
	}

	void computeCheckpointStep(int stage)
	{
		checkpointStep = finishSegment / 3;
	}

	// appends a mirrored copy of each row
	byte[] interleaveRows(byte[] src, int width, int height)
	{
		byte[] dst = new byte[width * 2 * height];
		for (int y = 0; y < height; y++)
		{
			System.arraycopy(src, y * width, dst, width * 2 * y, width);
			for (int x = 0; x < width; x++)
			{
				dst[width * 2 * y + width + x] = src[y * width + width - 1 - x];
			}
		}
		return dst;
	}

	/**
	 * Mirrors each row left to right; updateRace uses it to make the arrow for the opposite bend.
	 */
	byte[] flipRows(byte[] src, int width, int height)
	{
		byte[] dst = new byte[width * height];
		for (int y = 0; y < height; y++)
		{
			System.arraycopy(src, y * width, dst, width * y, width);
			for (int x = 0; x < width; x++)
			{
				dst[width * y + x] = src[y * width + width - 1 - x];
			}
		}
		return dst;
	}

	/**
	 * Places a particle at a random height above the top edge. Streaks start across 264 pixels,
	 * wider than the screen, because they drift 2 pixels left for every 8 down.
	 */
	void resetParticle(int idx)
	{
		if (weatherType == 1)
		{
			particleX[idx] = randomInt(264);
		}
		else
		{
			particleX[idx] = randomInt(screenWidth);
		}

		particleY[idx] = -randomInt(screenHeight);
	}

	/**
	 * Sets the clip to the rectangle; intersecting it with the same rectangle leaves exactly that
	 * rectangle.
	 */
	void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
	}

	/**
	 * Prepares and starts a race. initRace loads the level, the loading screen is painted at once
	 * through pauseFrame(0), then all earlier images are dropped and the race art loaded.
	 * screenState becomes 0 only at the end, so updateRace runs only once every image is ready.
	 */
	void startRace()
	{
		initRace();
		screenState = 2;

		canvas.pauseFrame(0);

		// Country 3 gets streaks and country 1 flakes.
		if (countryIndex == 3)
			weatherType = 1;
		else if (countryIndex == 1)
			weatherType = 2;
		else
			weatherType = 0;

		for (int i = 0; i < particleX.length; i++)
		{
			resetParticle(i);
		}
		try
		{
			// The loading screen was painted above while the title art it draws still existed;
			// only now are the slots cleared for the race art.
			clearImages();
			// Builds an 88 by 75 ground tile from the road texture in 35-pixel columns; paintRoad
			// draws it twice side by side below the horizon.
			createBlankImage(59, 88, 75);

			Graphics g = images[59].getGraphics();
			loadImage(roadImageIds[countryIndex], (new StringBuffer()).append("/road").append(countryIndex).append(".png").toString());

			for (int y = 0; y < images[59].getHeight(); y += images[roadImageIds[countryIndex]].getHeight())
			{
				for (int x = 0; x < images[59].getWidth(); x += 35)
				{
					setClipRect(g, x, y, 35, images[roadImageIds[countryIndex]].getHeight());

					g.drawImage(images[roadImageIds[countryIndex]], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}

			releaseImage(roadImageIds[countryIndex]);

			// After clearImages the road slot is empty, so the road is rebuilt for every race.
			loadRoad();

			loadBackground(countryIndex);

			loadCarImage(carType);

			loadImage(80, "/gearbox.png");
			loadImage(81, "/gear.png");

			gearWidth = images[81].getWidth();
			gearHeight = images[81].getHeight();

			loadImage(58, "/sun.png");

			loadImage(68, "/digitsw.png");

			digitSpriteWidth = images[68].getWidth() / 12;
			digitSpriteHeight = images[68].getHeight();

			pngPalette = null;
			pngData = null;

			// The following blocks point level sprite codes at the country's art; later
			// assignments override earlier ones. Codes without art in a country point at
			// roadImages[0], which holds the placeholder.
			if (countryIndex != 3 && countryIndex != 0)
			{
				loadRoadImage(106, "/atariban.png", false, false);

				roadImages[45] = roadImages[106];
			}
			else
			{
				loadRoadImage(105, "/ifoneban.png", false, false);

				roadImages[45] = roadImages[105];
			}

			if (countryIndex == 1)
			{
				loadRoadImage(77, "/pinetree.png", true, true);

				roadImages[33] = roadImages[77];
			}
			else
			{
				roadImages[33] = roadImages[0];
			}

			if (countryIndex == 2)
			{
				loadRoadImage(80, "/tree2.png", false, true);

				roadImages[33] = roadImages[80];
			}
			else if (countryIndex == 0)
			{
				loadRoadImage(98, "/palm.png", false, true);

				roadImages[33] = roadImages[98];
			}

			if (countryIndex == 3)
			{
				loadRoadImage(93, "/tree.png", true, true);

				roadImages[33] = roadImages[93];
			}

			if (countryIndex == 3)
			{
				loadRoadImage(104, "/pole.png", true, false);

				roadImages[43] = roadImages[104];
			}
			else
			{
				loadRoadImage(103, "/pole2.png", true, false);

				roadImages[43] = roadImages[103];
			}

			if (countryIndex == 3)
			{
				loadRoadImage(71, "/bush.png", true, true);

				roadImages[11] = roadImages[71];
			}
			else
			{
				roadImages[11] = roadImages[0];
			}

			if (countryIndex == 1)
			{
				loadRoadImage(112, "/stone4.png", false, true);

				roadImages[50] = roadImages[112];
			}
			else
			{
				loadRoadImage(110, "/stone2.png", false, true);

				roadImages[50] = roadImages[110];
			}

			if (countryIndex == 1)
			{
				loadRoadImage(96, "/pinetree2.png", true, true);

				roadImages[12] = roadImages[96];
			}
			else
			{
				roadImages[12] = roadImages[0];
			}

			if (countryIndex == 0)
			{
				loadRoadImage(72, "/tree1.png", true, true);

				roadImages[12] = roadImages[72];
			}

			if (countryIndex == 3)
			{
				loadRoadImage(94, "/bush2.png", true, true);

				roadImages[34] = roadImages[94];
			}
			else
			{
				roadImages[34] = roadImages[0];
			}

			if (countryIndex == 0)
			{
				loadRoadImage(95, "/house.png", false, false);

				roadImages[35] = roadImages[95];
			}
			else if (countryIndex == 1)
			{
				loadRoadImage(99, "/house2.png", false, false);

				roadImages[35] = roadImages[99];
			}
			else
			{
				roadImages[35] = roadImages[0];
			}

			loadRoadImage(76, "/peo.png", false, true);

			roadImages[16] = roadImages[76];

			// Slot 5 is the opponent car that paintRoad draws in arcade mode, built with each row
			// beside its mirror.
			loadRoadImage(5, "/ai.png", true, false);

			if (countryIndex == 1)
			{
				loadRoadImage(111, "/stone3.png", false, true);

				roadImages[28] = roadImages[111];
			}
			else
			{
				loadRoadImage(88, "/stone.png", false, true);

				roadImages[28] = roadImages[88];
			}

			if (countryIndex == 2)
			{
				loadRoadImage(78, "/grass2.png", true, true);

				roadImages[18] = roadImages[78];
			}
			else if (countryIndex == 0 || countryIndex == 3)
			{
				loadRoadImage(82, "/grass.png", true, true);

				roadImages[18] = roadImages[82];
			}
			else
			{
				roadImages[18] = roadImages[0];
			}

			pngData = null;
			pngPalette = null;
			crcTable = null;

			// Slot 39 is the wall image paintRoad draws for code 40.
			if (countryIndex == 1)
			{
				loadImage(79, "/wall2.png");
				images[39] = images[79];
			}
			else
			{
				loadImage(78, "/wall3.png");
				images[39] = images[78];
			}

			loadImage(12, "/countdown.png");

			countdownSize = images[12].getWidth() / 3;

			loadImage(23, "/meter.png");

			meterSegWidth = images[23].getWidth();
			meterSegHeight = images[23].getHeight();

			loadImage(15, "/flake.png");

			loadImage(24, "/metero.png");

			meterWidth = images[24].getWidth();
			meterHeight = images[24].getHeight();
			// Number of meter segments that fit after a 10-pixel margin, each segment plus a
			// 1-pixel gap.
			meterSegCount = (meterWidth - 10) / (meterSegWidth + 1);

			loadImage(13, "/digitsr.png");

			// Each digit sheet holds 12 glyphs side by side.
			digitWidth = images[13].getWidth() / 12;
			digitHeight = images[13].getHeight();

			loadImage(67, "/damage.png");

			damageWidth = images[67].getWidth();
			// The damage image holds two rows, the empty bar and the filled bar.
			damageHeight = images[67].getHeight() / 2;

			// Smoke is decoded and encoded again so its palette can differ by country.
			loadTexture("/smoke.png");

			// Where smokeIds is 45, smoke uses palse.bin as its palette; otherwise it uses the
			// smoke file's own palette.
			if (smokeIds[countryIndex] == 45)
			{
				images[45] = encodePngImage(pngData, loadResourceBytes("/palse.bin"), pngWidth, pngHeight, transparentIndex);
			}
			else if (smokeIds[countryIndex] == 46)
			{
				images[46] = encodePngImage(pngData, pngPalette, pngWidth, pngHeight, transparentIndex);
			}

			loadImage(82, "/corn.png");
		}
		catch (Exception exc)
		{
			System.out.println((new StringBuffer()).append("E: ").append(exc).toString());
		}

		// From here resultState 1 and screenState 0 let the loop run updateRace.
		spriteHidden = 0;
		pngData = null;
		pngPalette = null;
		crcTable = null;
		System.out.println((new StringBuffer()).append("STARTOUT ").append(Runtime.getRuntime().freeMemory()).toString());
		startMusic();
		exitRequested = false;
		unusedTimerA = 0;
		resultState = 1;
		screenState = 0;
	}

	/**
	 * Clears championship progress, damage and stage results back to the first stage of the first
	 * country; the next saveRecords stores the cleared state.
	 */
	void resetRaceData()
	{
		damageTotal = 0;
		countryIndex = 0;
		lastCountry = 0;
		stageIndex = 0;
		lastStage = 0;
		carType = 0;
		lastCarIndex = 0;
		savedFlag = 0;
		championshipTime = 0;

		for (int i = 0; i < damagePoints.length; i++)
		{
			damagePoints[i] = 0;
		}

		for (int i = 0; i < 4; i++)
		{
			stageResults[i] = 0;
		}
	}

	/**
	 * Resets all per-race state and builds the opponents. loadLevel runs before the opponent times
	 * are computed because it sets finishSegment, which those times use.
	 */
	void initRace()
	{
		totalsShown = false;
		countryCompleted = false;
		prizePending = false;
		prizeShown = false;

		// A championship starting at its first stage clears the running totals.
		if (gameMode == 0 && stageIndex == 0)
		{
			championshipTime = 0;
			for (int i = 0; i < 5; i++)
				totalTimes[i] = 0;
		}

		cameraLateral = 0;
		segmentProgress = 0;
		lateralPosition = 0;
		roadOffset = 0;
		speed = 0;
		steerVelocity = 0;
		unusedFlagA = 0;
		unusedFlagB = 0;
		bumpSpin = 0;
		unusedCounterG = 0;
		unusedCounterP = 0;
		roadShiftX = 0;
		roadFrame = 0;
		skyOffset = 3712;
		smokeLeftCount = 0;
		smokeRightCount = 0;
		unusedCounterR = 0;
		unusedCounterQ = 0;
		unusedCounterK = 0;
		unusedCounterH = 0;
		carPosition = 0;
		turnInput = 0;
		throttleState = 0;
		steerTicks = 100000;
		throttleTicks = 0;
		bumpSpin = 0;
		steerLevel = 0;
		unusedFlagC = 0;

		loadLevel(stageIndex);

		checkpointIndex = 0;
		computeCheckpointStep(stageIndex);

		firstFinishTime = 0;
		// 50 frames of start lights.
		startCountdown = 50;

		raceTime = 0;
		lastCheckpoint = 0;
		headingAngle = 0;
		slideSpeed = 0;
		recordFlag = false;
		stageCompleted = false;
		pendingCarIndex = 0;
		unusedCounterD = 0;
		aiPhase = 0;
		repairLeft = 30;

		// Damage is cleared except between consecutive championship stages, and the first stage of
		// the first country also starts clean.
		if (previousMode != 0 || gameMode == 2 || gameMode == 1 || gameMode == 0 && countryIndex == 0 && stageIndex == 0)
		{
			for (int i = 0; i < damagePoints.length; i++)
			{
				damagePoints[i] = 0;
			}

			damageTotal = 0;
		}

		previousMode = gameMode;
		// damageTotal is always rebuilt from the parts, so repairs made with spendPoints take
		// effect here.
		damageTotal = 0;

		for (int i = 0; i < damagePoints.length; i++)
			damageTotal += damagePoints[i];

		aiSpareX = new int[5];
		aiSpareY = new int[5];
		// All three opponents start in lane 44, at 160, 80 and 40 units along the road.
		aiLane = new int[] { 44, 44, 44 };
		aiSpareZ = new int[5];
		aiStartOffsets = new int[] { 160, 80, 40 };
		aiPositions = new int[5];

		for (int i = 0; i < 3; i++)
			aiPositions[i] = aiStartOffsets[i];

		aiSpeeds = new int[] { 110, 95, 80 };
		raceTargets = new int[] { 1070, 1140, 1190, 1200, 1230 };

		if (gameMode == 2)
		{
			for (int i = 0; i < 3; i++)
			{
				// Arcade target = frames each opponent needs to reach the finish at its per-frame
				// step: ((118 - 1) * 256 - 160) / (110 >> 2) = 29792 / 27 = 1103 for the first,
				// then 1298 and 1495.
				raceTargets[i] = ((finishSegment - 1) * 256 - aiStartOffsets[i]) / (aiSpeeds[i] >> 2);
			}
		}
		else
		{
			for (int i = 0; i < 5; i++)
			{
				// Other modes jitter each base time by -50 to 49 and take 80 off per country
				// index, so later countries need faster times. Example: in country 2 the base 1070
				// becomes 860 to 959.
				raceTargets[i] += -50 + randomInt(100) - countryIndex * 80;
			}

			for (int i = 0; i < 5; i++)
			{
				// Swapping whenever targets[j] > targets[i], over all j for each i, leaves the
				// array in ascending order.
				for (int j = 0; j < 5; j++)
				{
					if (raceTargets[j] > raceTargets[i])
					{
						int swap = raceTargets[j];

						raceTargets[j] = raceTargets[i];
						raceTargets[i] = swap;
					}
				}
			}
		}
	}

	// treats an unset (zero) time as the slowest possible
	int orZeroMax(int value)
	{
		return value > 0 ? value : Integer.MAX_VALUE;
	}

	void unusedHook(int unusedArg1, int unusedArg2) {
	}

	/**
	 * Adds damage that grows with speed: 5 * speed / maxSpeed rounded down, plus 1, so a
	 * full-speed hit adds 5 and a crawl 1. The damage goes to a random part; at a total of 100 the
	 * race ends as retired and championship progress is wiped.
	 */
	void applyDamage(int spin)
	{
		if (carPosition < finishSegment)
		{
			// The sign of spin decides which way updateCollisions throws the car.
			bumpSpin = spin;
			int amount = 327680 / maxSpeeds[carType] * speed >> 16;
			amount++;

			damagePoints[randomInt(damagePoints.length)] += amount;
			damageTotal += amount;
			unusedHook(100, 100);

			if (damageTotal >= 100)
			{
				stopMusic();

				if (gameMode == 0)
					resetRaceData();

				resultState = 5;

				buildResultText();

				screenState = 4;
			}
		}
	}

	/**
	 * Runs after updateCamera because it reads the sprite codes updateCamera has just put in the
	 * first slices. It ages the tyre smoke, slows and damages the car off the road, applies the
	 * spin and picks the bend arrow.
	 */
	void updateCollisions() {
		// While smokeActive is still 1 from the last frame and the car moves, a new puff starts at
		// each wheel, cycling through the five slots on each side.
		if (smokeActive == 1 && speed > 0) {
			smokeLife[smokeLeftCount] = 5;
			smokeX[smokeLeftCount] = smokeOffsets[carType][0][steerLevel + 3];
			smokeY[smokeLeftCount] = 0;
			smokeSteer[smokeLeftCount] = steerLevel;
			smokeLeftCount = (smokeLeftCount + 1) % 5;
			smokeLife[smokeRightCount + 5] = 5;
			smokeX[smokeRightCount + 5] = smokeOffsets[carType][1][steerLevel + 3];
			// Right puffs start 5 pixels higher at a strong lean.
			smokeY[smokeRightCount + 5] = Math.abs(steerLevel) > 1 ? -5 : 0;
			smokeSteer[smokeRightCount] = steerLevel;
			smokeRightCount = (smokeRightCount + 1) % 5;
		}

		// Puffs fade over 5 frames and drift against the lean.
		for (int i = 0; i < 10; i++) {
			if (smokeLife[i] > 0) {
				smokeLife[i]--;
				if (speed > -1)
					smokeX[i] -= steerLevel;
				if (speed < 0)
					smokeX[i] += steerLevel;
			}
		}

		// A side's draw count returns to 0 once its slots 0, 2 and 4 (or 5, 7 and 9) have expired.
		if (smokeLife[0] + smokeLife[2] + smokeLife[4] == 0)
			smokeLeftCount = 0;

		if (smokeLife[5] + smokeLife[7] + smokeLife[9] == 0)
			smokeRightCount = 0;

		smokeActive = 0;

		if (throttleTicks > 4 || steerTicks > 4)
			smokeActive = 1;

		if (bumpSpin > 0)
			smokeActive = 1;

		// Beyond ±85 the car is off the road. A speed above 14 shrinks by x/(x+1), with x = 115 -
		// |lateralPosition|, never below 15: at lateralPosition 95, speed 120 becomes 114.
		if (carPosition < finishSegment && (lateralPosition > 85 || lateralPosition < -85)) {
			if (speed > 14) {
				unusedHook(10, 10);
				int x = 115 - Math.abs(lateralPosition);

				speed = Math.max(speed * x / (x + 1), 15);
			}
			if (lateralPosition > 90) {
				// A sprite in slice 1 gives spin 3. Otherwise a sprite in slice 2 when moving
				// forward, or slice 0 when reversing, gives spin 7. The sign pushes the car back
				// toward the road.
				if (sliceSpriteRight[1] != 0) {
					applyDamage(-3);
				} else if (speed < 0 && sliceSpriteRight[0] > 0 || speed > 0 && sliceSpriteRight[2] > 0) {
					applyDamage(-7);
				}
			} else if (lateralPosition < -90) {
				if (sliceSpriteLeft[1] != 0) {
					applyDamage(3);
				} else if (speed < 0 && sliceSpriteLeft[0] > 0 || speed > 0 && sliceSpriteLeft[2] > 0) {
					applyDamage(7);
				}
			}
		}

		if (carPosition < finishSegment && bumpSpin != 0) {
			smokeActive = 1;

			// Each frame of spin moves the car 2 units and turns it 512 (2 degrees), and a spin
			// above 3 halves the speed. Example: spin -7 shifts the car 56 units in total and
			// halves the speed four times, to 1/16.
			lateralPosition += bumpSpin * 2;
			headingAngle += bumpSpin * 512;

			if (Math.abs(bumpSpin) > 3)
				speed >>= 1;

			if (bumpSpin > 0)
				bumpSpin--;
			else
				bumpSpin++;
		}

		curveArrow = 0;

		// The arrow looks one segment ahead of carPosition.
		if (segmentCurves[carPosition + 1] > 3)
			curveArrow = 2;
		else if (segmentCurves[carPosition + 1] > 1)
			curveArrow = 1;
		else if (segmentCurves[carPosition + 1] < -3)
			curveArrow = 4;
		else if (segmentCurves[carPosition + 1] < -1)
			curveArrow = 3;
	}

	/**
	 * Advances the car one frame: it moves along its heading, takes the bend drift, throttle or
	 * brake, steering and grip, then updates slideSpeed and the lean frame.
	 */
	void updatePhysics()
	{
		int actualSpeed = speed;

		// A crawl below 5 counts as 5, so the car still moves and steers.
		if (actualSpeed < 5 && actualSpeed != 0)
			actualSpeed = 5;

		// Table values are scaled by 4096, so >> 14 gives a quarter of speed times the cosine.
		// Example: speed 120 straight ahead adds 30 to roadOffset, one segment every 8 or 9
		// frames.
		int forward = actualSpeed * cosineValue(headingAngle / 256) >> 14;
		int sideways = actualSpeed * sineValue(headingAngle / 256) >> 14;
		// The bend of the current segment pushes slideSpeed and heading outward in proportion to
		// forward speed.
		int drift = segmentCurves[carPosition] * forward * 8;

		slideSpeed -= drift;

		// Steering turns the heading by steerVelocity times speed, scaled by the car's accelValues
		// + 60; the bend drift is taken off as well.
		headingAngle += (steerVelocity * actualSpeed * 3 * (accelValues[carType] + 60) >> 7) - drift;

		lateralPosition += sideways;
		roadOffset += forward;

		if (roadOffset < 0)
			roadOffset = 0;

		if (headingAngle > 9000)
			headingAngle = 9000;

		if (headingAngle < -9000)
			headingAngle = -9000;

		skyOffset -= forward * segmentCurves[carPosition];

		// Auto-accel turns coasting into throttle but leaves braking alone.
		if (autoAccel == 1 && throttleState == 0)
		{
			throttleState = 1;
		}

		if (bumpSpin != 0)
		{
			throttleState = 0;
		}

		if (throttleState == 0)
		{
			throttleTicks = 0;
		}
		else
		{
			throttleTicks++;
			if (throttleState == 1 && carPosition < finishSegment)
			{
				int m = 9 * maxSpeeds[carType];

				// m is 9 * maxSpeed. The first term closes speed on m / 10, which is 90% of top
				// speed, and the second adds random noise. Example for car 0 (max 120, accel 76):
				// from 0 it gains 7 or 8 per frame; at 108 only the noise is left, adding 0 or 1,
				// up to the cap of 120.
				speed += ((m / 10 - speed) * (accelValues[carType] - 10)
						+ (((Math.abs(random.nextInt()) & 0x7f) + 132 - (110 - accelValues[carType])) * m >> 7)) / m;
			}
			else if (throttleState == -1)
			{
				// Braking removes 6 per frame.
				speed -= 6;
			}
		}

		int k;
		if (speed > 53)
			k = speed;
		else
			k = 53;

		// Steering velocity decays faster at speed, multiplied by 40 / max(speed, 53); at speed
		// 120 it drops to a third.
		steerVelocity = steerVelocity * 40 / k;

		int k2;
		if (speed > 30)
			k2 = speed;
		else
			k2 = 30;

		// Steering step and heading recovery shrink with speed. At 120 steerStep is 4, and car 0's
		// grip of 74 straightens the heading by 74 per frame; at speeds up to 30 the step is 16.
		int steerStep = 500 / k2;
		int q = steerStep * gripValues[carType] >> 2;

		if (headingAngle > q)
		{
			headingAngle -= q;
		}
		else if (headingAngle < -q)
		{
			headingAngle += q;
		}
		else
		{
			headingAngle = 0;
		}

		if (turnInput == 0)
		{
			if (steerTicks > 0)
			{
				steerTicks--;
			}
		}
		else
		{
			// Only turning above speed 20 builds smoke ticks, which are capped at 8.
			if (speed > 20)
				steerTicks++;

			if (steerTicks > 8)
				steerTicks = 8;

			if (turnInput == -1)
			{
				steerVelocity -= steerStep;
			}
			else if (turnInput == 1)
			{
				steerVelocity += steerStep;
			}
		}

		if (speed > maxSpeeds[carType])
			speed = maxSpeeds[carType];

		if (speed < 0)
			speed = 0;

		skyOffset += slideSpeed;

		for (int i = 0; i < 0; i++)
			auxOffsets[i] += slideSpeed;

		// slideSpeed moves a quarter of the way toward headingAngle, and the sky shifts by the
		// change.
		slideSpeed = (3 * slideSpeed + headingAngle) / 4;

		for (int i = 0; i < 0; i++)
			auxOffsets[i] -= slideSpeed;

		skyOffset -= slideSpeed;

		// Lean rounds (heading - slide) to the nearest multiple of 2560 and clamps it to plus or
		// minus 3. Example: 6000 gives (6000 + 1280) / 2560 = 2.
		int lean = headingAngle - slideSpeed;
		int rounded;

		if (lean > 0)
			rounded = lean + 1280;
		else
			rounded = lean - 1280;

		steerLevel = rounded / 2560;

		if (steerLevel > 3)
			steerLevel = 3;

		if (steerLevel < -3)
			steerLevel = -3;
	}

	/**
	 * Moves the arcade opponents and resolves bumps with them, derives carPosition and runs the
	 * finish autopilot. It then walks the slices from near to far, filling their x offsets and
	 * sprite codes, and finally sets the scroll and shift values paintRoad uses.
	 */
	void updateCamera()
	{
		if (gameMode == 2)
		{
			for (int i = 0; i < 3; i++)
			{
				if (startCountdown == 0)
				{
					// aiPhase rises once per opponent, three times per frame, so the three cars
					// weave on one shared sine.
					aiPhase++;

					aiPositions[i] += aiSpeeds[i] >> 2;

					// The lane is the sine >> 4, within plus or minus 256; paintRoad scales it to
					// the road width.
					aiLane[i] = sineValue(aiPhase) >> 4;
				}

				int q = aiPositions[i] - roadOffset;

				// A bump needs the opponent within 40 units along the road and 80 across, with its
				// lane mapped to plus or minus 110.
				if (q > -40 && q < 40)
				{
					int k = aiLane[i] * 110 / 256 - lateralPosition;

					if (k > -80 && k < 80)
					{
						// If the sideways gap exceeds twice the gap along the road, the player is
						// pushed sideways to 80 from the opponent. Otherwise the player is pushed
						// along the road to 40 from it: ahead and up to its speed if it was behind
						// (q = -10 adds 30), behind and down to its speed if it was ahead.
						if (Math.abs(k) > Math.abs(q * 2))
						{
							if (k <= 0)
							{
								lateralPosition += 80 + k;
							}

							if (k > 0)
							{
								lateralPosition -= 80 - k;
							}
						}
						else
						{
							if (q <= 0)
							{
								roadOffset += 40 + q;

								if (speed < aiSpeeds[i])
									speed = aiSpeeds[i];
							}

							if (q > 0)
							{
								roadOffset -= 40 - q;

								if (speed > aiSpeeds[i])
									speed = aiSpeeds[i];
							}
						}
					}
				}
			}
		}

		// carPosition is the segment index that every per-segment lookup uses.
		carPosition = roadOffset >> 8;

		if (lateralPosition < -105)
			lateralPosition = -105;
		if (lateralPosition > 105)
			lateralPosition = 105;

		// Past the finish the car brakes and steers toward the centre while more than 10 off it;
		// firstFinishTime keeps the frame when this first happened.
		if (carPosition >= finishSegment)
		{
			if (firstFinishTime == 0)
				firstFinishTime = raceTime;

			throttleState = -1;

			if (lateralPosition > 10)
				turnInput = -1;

			if (lateralPosition < -10)
				turnInput = 1;
		}

		int lateral = lateralPosition % 256;
		int phase = roadOffset & 0xff;

		segmentProgress = phase;
		cameraLateral = lateral;

		int slice = 0;
		// Bend offsets start from the sideslip and add each segment's curve, so the road bends
		// more with distance.
		int curve = -slideSpeed / 256;

		sliceOffsetX[0] = (byte) ((screenWidth - roadWidth) / 2);

		// Each slice covers 256 / sliceCount units of road; the walk below advances by that much
		// per slice.
		int step = 256 / sliceCount;

		segmentPhase = phase / step;

		int segment = carPosition;
		int leftCounter = segmentPhase;
		int rightCounter = segmentPhase;
		int walk = phase;

		while (slice < sliceCount)
		{
			sliceSpriteLeft[slice] = 0;
			sliceSpriteRight[slice] = 0;

			// The first slice never advances the segment. A later slice whose position lands in
			// the first step of a segment starts that next segment and resets the sprite counters,
			// so spacing counts from this slice.
			if ((walk & 0xff) < step && walk != phase)
			{
				segment++;
				segmentPhase = -slice;
				leftCounter = 0;
				rightCounter = 0;
			}

			curve += segmentCurves[segment];

			// A side flag is the spacing in slices between repeats of that side's sprite. Codes of
			// 100 and above are spriteMixes rows and repeat on every slice.
			leftSpacing = leftSideFlags[segment];
			rightSpacing = rightSideFlags[segment];

			if (sideSpriteLeft[segment] < 100)
				leftSpacing = leftSideFlags[segment];
			else
				leftSpacing = 1;

			if (sideSpriteRight[segment] < 100)
				rightSpacing = rightSideFlags[segment];
			else
				rightSpacing = 1;

			if ((segmentPhase + slice) % leftSpacing == 0)
			{
				if (sideSpriteLeft[segment] < 100)
				{
					sliceSpriteLeft[slice] = sideSpriteLeft[segment];
				}
				else
				{
					int pattern = sideSpriteLeft[segment] - 100;

					// For pattern codes, the side flag selects the mixOrderTable row and the counter
					// the position in it, so such flags must be 0-6.
					sliceSpriteLeft[slice] = spriteMixes[pattern][mixOrderTable[leftSideFlags[segment]][leftCounter]];
				}

				leftCounter++;
			}

			if ((segmentPhase + slice) % rightSpacing == 0)
			{
				if (sideSpriteRight[segment] < 100)
				{
					sliceSpriteRight[slice] = sideSpriteRight[segment];
				}
				else
				{
					int pattern = sideSpriteRight[segment] - 100;

					sliceSpriteRight[slice] = spriteMixes[pattern][mixOrderTable[rightSideFlags[segment]][rightCounter]];
				}

				rightCounter++;
			}

			int curveScale = 4;

			if (slice != 0)
			{
				// Each slice shifts from the previous one by curve * sliceHeight * 4 / 75, clamped
				// to the byte range of sliceOffsetX.
				int off = sliceOffsetX[slice - 1] + curve * sliceHeight[slice] * curveScale / 75;

				if (off > 127)
					off = 127;

				if (off < -127)
					off = -127;

				sliceOffsetX[slice] = (byte) off;
			}

			slice++;
			walk += step;
		}

		// Keeps skyOffset within plus or minus bgWidth pixels (in 1/64 units) by stepping two
		// background widths.
		if (skyOffset >= bgWidth << 6)
			skyOffset -= bgWidth << 7;

		if (skyOffset <= -(bgWidth << 6))
			skyOffset += bgWidth << 7;

		for (int i = 0; i < 0; i++)
		{
			if (auxOffsets[i] >= 22528)
				auxOffsets[i] -= 27008;

			if (auxOffsets[i] <= -4480)
				auxOffsets[i] += 27008;
		}

		// The road frame changes every 16 units of progress.
		roadFrame = (segmentProgress >> 4) % 4;

		// Within ±60 the road shifts by half the lateral position and the car stays centred.
		// Beyond that the road stops at ±30 and the car moves instead: cameraLateral 80 gives
		// carShiftX 15 and roadShiftX -30.
		if (cameraLateral > 60)
		{
			carShiftX = cameraLateral / 2 - 25;
			roadShiftX = -30;
		}

		if (cameraLateral < -60)
		{
			carShiftX = cameraLateral / 2 + 25;
			roadShiftX = 30;
		}

		if (cameraLateral < 61 && cameraLateral > -61)
		{
			carShiftX = 0;
			roadShiftX = -cameraLateral / 2;
		}
	}

	/**
	 * Unlocks a car once and loads its sheet for the unlock screen. The current car's size and
	 * type are put back afterwards; loadCarImage has freed the current car's sheet, so the next
	 * loadCarImage for it loads it again.
	 */
	void unlockCar(int idx)
	{
		if (carLocked[idx] == 0)
			return;

		carLocked[idx] = 0;
		pendingCarIndex = idx;

		int oldCarWidth = carWidth;
		int oldCarHeight = carHeight;
		int oldCarType = carType;

		loadCarImage(idx);

		unlockedCarWidth = carWidth;
		unlockedCarHeight = carHeight;
		carWidth = oldCarWidth;
		carHeight = oldCarHeight;
		carType = oldCarType;
	}

	void unusedEmpty(int ignored)
	{
	}

	// formats tenths of a second as mm:ss.t
	String formatTime(int timeTicks) {
		// Example: 1234 gives tenth 4 and 123 seconds, which is 2 minutes 3 seconds, shown as
		// 02:03.4.
		int tenth = timeTicks % 10;
		int seconds = timeTicks / 10;
		int min = seconds / 60;
		int sec = seconds % 60;

		return (new StringBuffer())
				.append(min > 9 ? "" : "0").append(min).append(":")
				.append(sec > 9 ? "" : "0").append(sec).append(".").append(tenth).toString();
	}

	/**
	 * One game tick while racing: checkpoint display, start countdown, then physics, camera and
	 * collisions in that order, because collisions read the slices the camera fills. Once the car
	 * has passed the finish and nearly stopped, it also handles scoring, progression and the
	 * switch to the result screen.
	 */
	void updateRace()
	{
		frameCounter++;
		if (checkpointTimer > 0)
		{
			checkpointTimer--;

			if (checkpointTimer == 0)
			{
				checkpointIndex = 0;
			}
		}

		// A checkpoint fires when carPosition lands exactly on a multiple of checkpointStep not
		// handled yet. At the start, carPosition 0 gives 0, equal to lastCheckpoint, so nothing
		// fires.
		if (carPosition % checkpointStep == 0 && lastCheckpoint != carPosition / checkpointStep)
		{
			boolean show = true;

			if (checkpointIndex == 0)
			{
				checkpointIndex = carPosition / checkpointStep;

				int sector = checkpointIndex - 1;

				if (gameMode == 0)
				{
					// Championship compares with a third of the fastest opponent's time per
					// checkpoint. Example: target 1070 at checkpoint 2 gives a reference of 713.
					checkpointDelta = raceTime - checkpointIndex * raceTargets[0] / 3;

					sectorTimes[sector] = raceTime;
				}

				if (gameMode == 2)
				{
					checkpointDelta = raceTime - checkpointTimes[checkpointIndex - 1];
				}
				else if (gameMode == 1)
				{
					checkpointDelta = raceTime - bestSectorTimes[countryIndex][stageIndex][sector];

					// With no stored best there is nothing to compare against, so the display is
					// skipped.
					if (bestTimes[gameMode][countryIndex][stageIndex] == 0)
					{
						show = false;

						checkpointIndex = 0;
						lastCheckpoint = carPosition / checkpointStep;
					}

					sectorTimes[sector] = raceTime;
				}

				// The checkpoint at the finish segment (number 3) is never shown.
				if (carPosition / checkpointStep > 2)
					show = false;

				if (show)
				{
					lastCheckpoint = checkpointIndex;

					// The checkpoint shows for 25 frames.
					checkpointTimer = 25;
				}
				else
				{
					checkpointIndex = 0;
				}
			}
		}

		if (startCountdown > 0)
		{
			startCountdown--;
			if (startCountdown == 0)
			{
				// Once the lights are done their image is freed and the two bend arrows are built,
				// the second mirrored for the other direction.
				releaseImage(12);

				loadTexture("/arrow.png");

				images[3] = encodePngImage(pngData, pngPalette, pngWidth, pngHeight, transparentIndex);

				pngData = flipRows(pngData, pngWidth, pngHeight);

				images[75] = encodePngImage(pngData, pngPalette, pngWidth, pngHeight, transparentIndex);

				arrowSize = images[3].getHeight() / 2;
			}
		}
		else
		{
			// The clock stops one segment before the finish.
			if (carPosition < finishSegment - 1)
				raceTime++;

			updatePhysics();
		}

		updateCamera();
		updateCollisions();

		// Four segments past the finish the car is stopped outright.
		if (carPosition >= finishSegment + 4)
			speed = 0;

		if (carPosition >= finishSegment && speed < 3)
		{
			// Race art is freed and the title art reloaded for the result screens.
			clearImages();
			loadTitleImages(false);

			bestTime = bestTimes[gameMode][countryIndex][stageIndex];

			if (gameMode == 0)
			{
				championshipTime += raceTime;
				stageResults[countryIndex] = championshipTime;

				for (int i = 0; i < 5; i++)
					totalTimes[i] += raceTargets[i];
			}

			if (gameMode == 0)
			{
				// Championship records: the country total on its last stage, and the stage time as
				// a time-attack best along with its first two splits.
				if (stageIndex == 2 && championshipTime < orZeroMax(bestTimes[gameMode][countryIndex][0]))
				{
					bestTimes[gameMode][countryIndex][0] = championshipTime;
				}

				if (raceTime < orZeroMax(bestTimes[1][countryIndex][stageIndex]))
				{
					bestTimes[1][countryIndex][stageIndex] = raceTime;

					for (int i = 0; i < 2; i++)
					{
						bestSectorTimes[countryIndex][stageIndex][i] = sectorTimes[i];
					}
				}
			}
			else if ((gameMode == 1 || gameMode == 2) && raceTime < orZeroMax(bestTimes[gameMode][countryIndex][stageIndex]))
			{
				bestTimes[gameMode][countryIndex][stageIndex] = raceTime;

				recordFlag = true;

				if (gameMode == 1)
				{
					for (int i = 0; i < 2; i++)
					{
						bestSectorTimes[countryIndex][stageIndex][i] = sectorTimes[i];
					}
				}
			}

			if (gameMode == 0)
			{
				if (stageIndex == 2 && countryIndex < 3)
					countryCompleted = true;

				// A top-three time qualifies; otherwise the championship is lost and reset.
				resultState = 3;

				if (raceTime < raceTargets[0])
				{
					resultRank = 0;
				}
				else if (raceTime < raceTargets[1])
				{
					resultRank = 1;
				}
				else if (raceTime < raceTargets[2])
				{
					resultRank = 2;
				}
				else
				{
					resultState = 4;

					resetRaceData();
				}

				if (resultState == 3)
				{
					if (stageIndex < 2)
					{
						// The next stage opens in both championship and time attack.
						stageIndex++;

						stageLocked[gameMode][countryIndex][stageIndex] = 0;
						stageLocked[1][countryIndex][stageIndex] = 0;

						lastStage = stageIndex;
					}
					else if (countryIndex < 3)
					{
						// The next country starts with clean damage.
						damageTotal = 0;

						for (int i = 0; i < damagePoints.length; i++)
						{
							damagePoints[i] = 0;
						}

						stageIndex = 0;
						countryIndex++;
						stageLocked[gameMode][countryIndex][stageIndex] = 0;
						stageLocked[1][countryIndex][stageIndex] = 0;

						lastCountry = countryIndex;
						lastStage = stageIndex;

						stageCompleted = true;
					}
					else
					{
						// After the last country, the championship total is ranked against the
						// opponents' totals; then the prize is set up, car 2 unlocked and the
						// progress reset for a new championship.
						if (championshipTime < totalTimes[0])
						{
							resultRank = 0;
						}
						else if (championshipTime < totalTimes[1])
						{
							resultRank = 1;
						}
						else if (championshipTime < totalTimes[2])
						{
							resultRank = 2;
						}

						if (resultRank < 3)
						{
							loadImage(29, "/prize.png");

							unlockCar(2);

							resetRaceData();

							resultState = 6;
							prizePending = true;
						}
						else
						{
							resultState = 4;

							resetRaceData();
						}
					}
				}
			}

			if (gameMode == 1)
			{
				// Time attack counts as a finish when faster than the third opponent's time.
				if (raceTime < raceTargets[2])
				{
					resultState = 3;
				}
				else
				{
					resultState = 4;
				}
			}

			if (gameMode == 2)
			{
				// Arcade needs first place, beating the fastest opponent. A win opens the next
				// country, and a win in the last country unlocks car 1 and shows the prize.
				if (raceTime < raceTargets[0])
				{
					resultState = 3;

					if (raceTime < raceTargets[0])
					{
						resultRank = 0;
					}
					else if (raceTime < raceTargets[1])
					{
						resultRank = 1;
					}
					else if (raceTime < raceTargets[2])
					{
						resultRank = 2;
					}

					if (countryIndex < 3)
					{
						damageTotal = 0;

						for (int i = 0; i < damagePoints.length; i++)
						{
							damagePoints[i] = 0;
						}

						stageIndex = 0;
						stageResults[countryIndex] = championshipTime;

						countryIndex++;
						stageLocked[gameMode][countryIndex][stageIndex] = 0;
					}
					else
					{
						if (countryIndex == 3)
							unlockCar(1);

						resultState = 6;
						prizePending = true;

						loadImage(29, "/prize.png");
					}
				}
				else
				{
					resultState = 4;
				}
			}

			// Records are saved after every finished race.
			saveRecords();
			stopMusic();

			buildResultText();

			screenState = 4;
		}
	}

	/**
	 * Canvas and game thread: run drives the frame loop, the key callbacks feed it, and drawScreen
	 * paints whatever screenState selects, reaching all game state through outer.
	 */
	static class GameCanvas extends FullCn implements Runnable {
		Font titleFont;
		int titleFrame;
		/**
		 * Frame order for the car-select preview, swinging from frame 0 to 3 and back.
		 */
		int[] carFrameSequence;
		int[] flashSequence;

		private final GameMidlet outer;

		GameCanvas(GameMidlet outer) {
			this.outer = outer;
			titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			titleFrame = 0;
			carFrameSequence = new int[] { 0, 1, 2, 3, 2, 1 };
			flashSequence = new int[] { 0, 1, 3, 4, 5, 5, 4, 3, 1 };
		}

		/**
		 * Requests a paint, sleeps for delay ms, then waits for the paint to finish, so each call
		 * yields one complete frame.
		 */
		void pauseFrame(int delay) {
			repaint();
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
			serviceRepaints();
		}

		/**
		 * When the screen is hidden the music stops, and a running race drops into the pause menu.
		 */
		public void hideNotify() {
			outer.stopMusic();
			outer.stopAll();

			if (outer.screenState == 0) {
				outer.setMenu(outer.pauseMenu);
				outer.screenState = 1;
			}
		}

		/**
		 * Shows the three logos for 1.5 s each, loads the title art, then loops until
		 * exitRequested; afterwards it saves and ends the MIDlet.
		 */
		public void run() {
			titleFrame = 0;
			while (titleFrame < 3) {
				pauseFrame(500);
				pauseFrame(500);
				pauseFrame(500);
				titleFrame++;
			}

			outer.clearImages();
			outer.loadTitleImages(true);

			while (!outer.exitRequested) {
				// The key is taken under the lock KEYPRESSED holds, so a key pressed while this one
				// is dispatched stays pending for the next pass.
				boolean pending;
				int key;
				synchronized (this) {
					pending = outer.keyPending;
					key = outer.pendingKey;
					outer.keyPending = false;
				}
				if (pending) {
					// Keys for menus, results, repair and unlock are handled here on the game
					// thread; race keys were already applied by KEYPRESSED.
					switch (outer.screenState) {
						case 1:
							handleMenuKey(key);
							break;
						case 4:
							handleResultKey(key);
							break;
						case 6:
							handleRepairKey(key);
							break;
						case 7:
							handleUnlockKey(key);
							break;
						default:
							break;
					}
				}

				outer.animCounter++;

				switch (outer.screenState) {
					case 0:
						// Only the racing state changes the game each frame; other screens change
						// only on keys.
						outer.updateRace();
						break;
					default:
						break;
				}

				pauseFrame(outer.frameDelay);
			}

			// The last paint completes before saving and exiting.
			serviceRepaints();

			outer.saveRecords();
			outer.exitRequested = true;

			outer.notifyDestroyed();
		}

		/**
		 * Called from KEYPRESSED, so steering and throttle change at once instead of waiting for
		 * the next loop pass.
		 */
		void handleRaceKey(int key) {
			int oldState = outer.screenState;
			outer.lastKey = key;

			// The grouping follows the key list in texts[1]. Digits 2, 4, 6 and 8 accelerate, steer
			// and decelerate, 5 also decelerates, and 1, 3, 7 and 9 combine a throttle with a turn.
			// Codes 1, 2, 5 and 6 share the actions of digits 2, 4, 6 and 8.
			switch (key) {
				case 1:
				case KEY_NUM2:
					outer.throttleState = 1;
					break;
				case 2:
				case KEY_NUM4:
					outer.turnInput = -1;
					break;
				case 5:
				case KEY_NUM6:
					outer.turnInput = 1;
					break;
				case 6:
				case KEY_NUM5:
				case KEY_NUM8:
					outer.throttleState = -1;
					break;
				case KEY_NUM1:
					outer.throttleState = 1;
					outer.turnInput = -1;
					break;
				case KEY_NUM3:
					outer.throttleState = 1;
					outer.turnInput = 1;
					break;
				case KEY_NUM7:
					outer.throttleState = -1;
					outer.turnInput = -1;
					break;
				case KEY_NUM9:
					outer.throttleState = -1;
					outer.turnInput = 1;
					break;
				default:
					break;
			}

			// Code 22 pauses the race: the music stops and the pause menu appears.
			if (key != 21) {
				if (key == 22) {
					outer.stopMusic();

					outer.setMenu(outer.pauseMenu);

					outer.screenState = 1;
				}
			}

			// After the finish the car keeps braking whatever is pressed.
			if (outer.carPosition >= outer.finishSegment) {
				outer.throttleState = -1;
			}
			// Without clearing the pending flag, the loop would see the same code 22 again in the
			// menu state, and handleBack would resume the race at once.
			if ((key == 21 || key == 22) && oldState == 0)
				outer.keyPending = false;
		}

		/**
		 * Acts on the selected row: first by which menu is shown, then, for plain menus, by the
		 * exact String object in the row.
		 */
		void handleSelect() {
			if (outer.currentMenu == outer.modeMenu) {
				// Mode menu rows are in gameMode order, so the row index becomes the mode.
				outer.gameMode = outer.selectedItem;
				// An unfinished championship offers to continue. A new championship starts at the
				// first stage of the first country and goes to car select, while the other modes
				// choose a country first.
				if (outer.gameMode == 0
						&& (outer.lastStage > 0 || outer.lastCountry > 0)) {
					outer.setMenu(outer.continueMenu);
				} else if (outer.gameMode == 0) {
					outer.stageIndex = 0;
					outer.countryIndex = 0;
					outer.lastCarIndex = outer.carType;
					outer.loadCarImage(outer.carType);
					outer.setMenu(outer.carSelectMenu);
				} else if (outer.gameMode == 1 || outer.gameMode == 2) {
					outer.loadBackground(outer.countryIndex);
					outer.setMenu(outer.countryMenu);
				}
			} else if (outer.currentMenu == outer.continueMenu) {
				// Continuing restores the saved country, stage and car; a new championship resets
				// the saved progress first.
				if (outer.menuTexts[outer.selectedItem][0] == outer.texts[52]) {
					outer.countryIndex = outer.lastCountry;
					outer.stageIndex = outer.lastStage;
					outer.carType = outer.lastCarIndex;
					outer.saveRecords();
					outer.startRace();
				} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[53]) {
					outer.resetRaceData();
					outer.saveRecords();
					outer.setMenu(outer.carSelectMenu);
				}
			} else if (outer.currentMenu == outer.recordModeMenu) {
				outer.recordMode = outer.selectedItem;
				outer.recordCountry = 0;
				outer.setMenu(outer.recordMenu);
			} else if ((outer.currentMenu == outer.carSelectMenu) & (outer.carLocked[outer.carType] == 0)) {
				// At the very start of a championship, the chosen car becomes the saved car.
				if (outer.gameMode == 0 && outer.stageIndex == 0 && outer.countryIndex == 0) {
					outer.lastCarIndex = outer.carType;
					outer.lastCountry = outer.countryIndex;
				}
				outer.startRace();
			} else if (outer.currentMenu == outer.countryMenu
					&& outer.stageLocked[outer.gameMode][outer.countryIndex][0] == 0) {
				// A country opens only if its first stage is unlocked in this mode. Time attack
				// then asks for a stage, and the other modes go to car select.
				if (outer.gameMode != 0 && outer.gameMode != 2) {
					if (outer.gameMode == 1) {
						outer.stageIndex = 0;
						outer.setMenu(outer.stageMenu);
					}
				} else {
					if (outer.gameMode == 2)
						outer.stageIndex = 0;
					outer.setMenu(outer.carSelectMenu);
				}
			} else if (outer.currentMenu == outer.stageMenu
					&& outer.stageLocked[outer.gameMode][outer.countryIndex][outer.stageIndex] == 0) {
				// handleScroll keeps stageIndex on the cursor, so the lock check above was for the
				// highlighted stage.
				outer.stageIndex = outer.selectedItem;
				outer.setMenu(outer.carSelectMenu);
			} else {
				// Quit labels end the game; other labels open submenus or toggle a setting and
				// save it at once.
				if (outer.menuTexts[outer.selectedItem][0] != outer.texts[13] && outer.menuTexts[outer.selectedItem][0] != outer.texts[31]) {
					if (outer.menuTexts[outer.selectedItem][0] == outer.texts[10]) {
						outer.setMenu(outer.modeMenu);
					} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[11]) {
						outer.setMenu(outer.optionsMenu);
					} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[14]) {
						outer.setMenu(outer.recordModeMenu);
					} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[12]) {
						outer.scrollTop = 0;
						outer.setMenu(outer.helpTextMenu);
					} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[19]) {
						outer.musicOn = outer.musicOn == 0 ? 1 : 0;
						outer.saveRecords();
					} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[20]) {
						outer.vibrationOn = outer.vibrationOn == 0 ? 1 : 0;
						outer.saveRecords();
					}
				} else {
					outer.destroyApp(true);
				}

				// These checks also run for every plain menu: toggle auto-accel, show the about
				// text, resume the race, or quit the race to the title.
				if (outer.menuTexts[outer.selectedItem][0] == outer.texts[23]) {
					outer.autoAccel = outer.autoAccel == 0 ? 1 : 0;
					outer.saveRecords();
				} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[24]) {
					outer.scrollTop = 0;
					outer.setMenu(outer.aboutMenu);
				} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[25]) {
					outer.startMusic();
					outer.screenState = 0;
				} else if (outer.menuTexts[outer.selectedItem][0] == outer.texts[26]) {
					outer.saveRecords();
					outer.loadTitleImages(true);
				}
			}
		}

		/**
		 * Goes one level up the menu tree; on the main menu Back quits, and on the pause menu it
		 * resumes the race.
		 */
		void handleBack() {
			if (outer.currentMenu == outer.pauseMenu) {
				outer.startMusic();

				outer.screenState = 0;
			} else if (outer.currentMenu == outer.mainMenu) {
				outer.destroyApp(true);
			} else if (outer.currentMenu == outer.countryMenu) {
				outer.setMenu(outer.modeMenu);
			} else if (outer.currentMenu == outer.continueMenu) {
				outer.setMenu(outer.modeMenu);
			} else if (outer.currentMenu == outer.stageMenu) {
				outer.setMenu(outer.countryMenu);
			} else if (outer.currentMenu == outer.carSelectMenu) {
				if (outer.gameMode != 1 && outer.gameMode != 2) {
					outer.setMenu(outer.modeMenu);
				} else {
					outer.loadBackground(outer.countryIndex);

					outer.setMenu(outer.countryMenu);
				}
			} else if (outer.currentMenu == outer.aboutMenu) {
				outer.setMenu(outer.optionsMenu);
			} else if (outer.currentMenu == outer.recordMenu) {
				outer.setMenu(outer.recordModeMenu);
			} else {
				outer.setMenu(outer.mainMenu);
			}
		}

		/**
		 * Up and down keys. Scrollable menus move one row and others move a page of five, clamped
		 * to the rows present. scrollTop moves by five lines at the same time, since each screen
		 * reads only its own counter.
		 */
		void handleScroll(int key) {
			switch (key) {
				case 1:
				case KEY_NUM2:
					if (outer.scrollable) {
						outer.selectedItem--;
					} else {
						outer.selectedItem -= 5;
					}
					if (outer.selectedItem < 0) {
						outer.selectedItem = 0;
					}

					// On the stage menu the cursor position is the stage.
					if (outer.currentMenu == outer.stageMenu)
						outer.stageIndex = outer.selectedItem;

					outer.scrollTop -= 5;
					if (outer.scrollTop < 0) {
						outer.scrollTop = 0;
					}
					break;

				case 6:
				case KEY_NUM8:
					if (outer.scrollable) {
						outer.selectedItem++;
					} else {
						outer.selectedItem += 5;
					}
					if (outer.selectedItem > outer.menuCount - 1) {
						outer.selectedItem = outer.menuCount - 1;
					}
					if (outer.currentMenu == outer.stageMenu)
						outer.stageIndex = outer.selectedItem;

					outer.scrollTop += 5;
					if (outer.scrollTop > outer.textLineCount - 5) {
						outer.scrollTop = outer.textLineCount - 5;
					}
					break;

				default:
					break;
			}
		}

		/**
		 * Left and right change the car, the country or the record table's country, and the select
		 * and back codes go to handleSelect and handleBack. The setMenu call at the end rebuilds
		 * the rows so arrows and labels match the new state.
		 */
		void handleMenuKey(int key) {
			switch (key) {
				case 2:
				case KEY_NUM4:
					if (outer.currentMenu == outer.carSelectMenu) {
						// Only cars 0 to 2 can be reached.
						if (outer.carType > 0)
							outer.loadCarImage(--outer.carType);
						break;
					}
					if (outer.currentMenu == outer.countryMenu) {
						if (outer.countryIndex > 0)
							outer.loadBackground(--outer.countryIndex);
						break;
					}
					if (outer.currentMenu == outer.recordMenu && outer.recordCountry > 0) {
						outer.recordCountry--;
					}
					break;

				case 5:
				case KEY_NUM6:
					if (outer.currentMenu == outer.carSelectMenu) {
						if (outer.carType < 2)
							outer.loadCarImage(++outer.carType);
						break;
					}
					if (outer.currentMenu == outer.countryMenu) {
						if (outer.countryIndex < 3)
							outer.loadBackground(++outer.countryIndex);
						break;
					}
					if (outer.currentMenu == outer.recordMenu && outer.recordCountry < 3) {
						outer.recordCountry++;
					}
					break;

				case 20:
				case 21:
				case KEY_NUM5:
					handleSelect();
					break;

				case 22:
					handleBack();
					break;

				default:
					break;
			}

			outer.setMenu(outer.currentMenu);
		}

		/**
		 * Code 21 goes back to the title. Code 22 continues through the pending screens in order:
		 * championship totals, the unlocked car, the prize, the repair screen between championship
		 * stages, and finally the next race.
		 */
		void handleResultKey(int key) {
			handleScroll(key);

			switch (key) {
				case 21:
					outer.loadTitleImages(true);
					break;
				case 22:
					// Continuing is allowed only after a finish in championship or arcade, a
					// completed country, or with a prize pending.
					if ((outer.resultState == 3 && (outer.gameMode == 0 || outer.gameMode == 2) || outer.countryCompleted && outer.resultState == 3 || outer.prizePending)
							&& outer.countryIndex < 4 && outer.stageIndex < 3) {
						if (outer.countryCompleted && !outer.totalsShown) {
							outer.totalsShown = true;
							buildTotalsMenu();
							outer.screenState = 4;
							break;
						}
						if (outer.pendingCarIndex > 0) {
							outer.screenState = 7;
							break;
						}
						if (outer.prizePending) {
							outer.prizeShown = true;
							outer.prizePending = false;
							outer.buildResultText();
							outer.screenState = 4;
							break;
						}
						if (!outer.countryCompleted && outer.gameMode == 0) {
							buildRepairMenu();
							outer.screenState = 6;
							break;
						}
						outer.startRace();
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Digits 1 to 4 repair the matching part and rebuild the rows with the new values; code 22
		 * starts the next stage.
		 */
		void handleRepairKey(int key) {
			handleScroll(key);

			switch (key) {
				case 21:
					outer.loadTitleImages(true);
					break;
				case 22:
					outer.startRace();
					break;
				case KEY_NUM1:
					spendPoints(0);
					buildRepairMenu();
					break;
				case KEY_NUM2:
					spendPoints(1);
					buildRepairMenu();
					break;
				case KEY_NUM3:
					spendPoints(2);
					buildRepairMenu();
					break;
				case KEY_NUM4:
					spendPoints(3);
					buildRepairMenu();
					break;
				default:
					break;
			}
		}

		/**
		 * After the unlocked car comes the prize if one is pending, otherwise the repair screen or
		 * the next championship race.
		 */
		void handleUnlockKey(int key) {
			switch (key) {
				case 21:
					outer.loadTitleImages(true);
					break;
				case 22:
					if (outer.prizePending) {
						outer.prizeShown = true;
						outer.prizePending = false;
						outer.buildResultText();
						outer.screenState = 4;
						break;
					}
					if (outer.resultState == 3 && outer.gameMode == 0) {
						if (!outer.countryCompleted) {
							buildRepairMenu();
							outer.screenState = 6;
							break;
						}
						outer.startRace();
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Records the key for the loop and, under the same lock, applies race keys and menu
		 * scrolling at once; in state 5 any key ends the game.
		 */
		public void KEYPRESSED(int key) {
			synchronized (this) {
				outer.pendingKey = key;
				outer.keyPending = true;

				switch (outer.screenState) {
					case 0:
						handleRaceKey(outer.pendingKey);
						break;
					case 1:
						handleScroll(outer.pendingKey);
						break;
					case 5:
						outer.destroyApp(true);
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Releasing code 1 or 6 stops the throttle and 2 or 5 stops turning; any other key, such
		 * as a digit that sets both, clears both.
		 */
		public void KEYRELEASED(int key) {
			if (outer.screenState == 0) {
				switch (key) {
					case 1:
					case 6:
						outer.throttleState = 0;
						break;
					case 2:
					case 5:
						outer.turnInput = 0;
						break;
					default:
						outer.turnInput = 0;
						outer.throttleState = 0;
						break;
				}
			}
		}

		// spends repair time on one car part, if enough is left
		void spendPoints(int index) {
			// A part is repaired whole or not at all. Example: with 30 left, a part at 12 drops to
			// 0 leaving 18, while a part at 35 stays. initRace rebuilds damageTotal from the
			// parts.
			if (outer.damagePoints[index] > 0 && outer.damagePoints[index] <= outer.repairLeft) {
				int cost = outer.damagePoints[index];
				outer.damagePoints[index] -= cost;
				outer.repairLeft -= cost;
			}
		}

		void paintCar(Graphics g, int x, int y) {
			// In country 1 the last 20 road shifts are drawn as two tyre tracks that widen toward
			// the bottom.
			if (outer.countryIndex == 1) {
				int baseY = 179;
				for (int i = 19; i > 0; i--) {
					outer.snowTrail[i] = outer.snowTrail[i - 1];
				}
				outer.snowTrail[0] = outer.roadShiftX;
				g.setColor(140, 140, 200);
				for (int i = 0; i < 20; i++) {
					int spread = i / 3;
					int trailX = 88 - outer.snowTrail[i] + outer.roadShiftX + outer.carShiftX;
					g.drawLine(trailX - 20 - spread, baseY + i, trailX - 20 + 6 - spread, baseY + i);
					g.drawLine(trailX + 15 + spread, baseY + i, trailX + 15 + 6 + spread, baseY + i);
				}
			}
			// The sheet has four frames stacked vertically. steerLevel 0 to 3 picks a frame by
			// moving the image up under this clip, and a negative lean draws frame -steerLevel
			// mirrored.
			outer.setClipRect(g, outer.carShiftX + (screenWidth - outer.carWidth) / 2, screenHeight - outer.carHeight - 7, outer.carWidth, outer.carHeight);
			int lean = outer.steerLevel;
			if (lean >= 0) {
				g.drawImage(outer.images[outer.carIds[outer.carType]], outer.carShiftX + (screenWidth - outer.carWidth) / 2,
						-lean * outer.carHeight + (screenHeight - outer.carHeight - 7), 20);
			} else {
				outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				// transform 2 mirrors the frame horizontally
				g.drawRegion(outer.images[outer.carIds[outer.carType]], 0, -lean * outer.carHeight, outer.carWidth, outer.carHeight, 2,
						outer.carShiftX + (screenWidth - outer.carWidth) / 2, screenHeight - outer.carHeight - 7, 20);
			}
			if (outer.throttleState == -1) {
				outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				// Brake lights use the lean frame's rectangles. Each light is a rectangle plus a
				// 1-pixel column beside it, one pixel shorter, which rounds its edge.
				int frame = 3 + outer.steerLevel;
				int lightX = outer.carShiftX + 88;
				int lightY = 179;
				g.setColor(255, 0, 0);
				g.fillRect(lightX + outer.brakeLights[outer.carType][frame][0][0], 1 + lightY + outer.brakeLights[outer.carType][frame][0][1], 1,
						outer.brakeLights[outer.carType][frame][0][3] - 1);
				g.fillRect(1 + lightX + outer.brakeLights[outer.carType][frame][0][0], lightY + outer.brakeLights[outer.carType][frame][0][1],
						outer.brakeLights[outer.carType][frame][0][2], outer.brakeLights[outer.carType][frame][0][3]);
				g.fillRect(lightX + outer.brakeLights[outer.carType][frame][1][0] + outer.brakeLights[outer.carType][frame][1][2],
						1 + lightY + outer.brakeLights[outer.carType][frame][1][1], 1, outer.brakeLights[outer.carType][frame][1][3] - 1);
				g.fillRect(lightX + outer.brakeLights[outer.carType][frame][1][0], lightY + outer.brakeLights[outer.carType][frame][1][1],
						outer.brakeLights[outer.carType][frame][1][2], outer.brakeLights[outer.carType][frame][1][3]);
			}
			// No smoke in country 0. Each puff is a 10-pixel clip over the smoke sheet, moved up
			// by 10 per remaining life, so the frame changes as the puff fades.
			if (outer.countryIndex != 0) {
				for (int i = 0; i < outer.smokeLeftCount; i++) {
					outer.setClipRect(g, 88 + outer.carShiftX + outer.smokeX[i] - 5, outer.smokeY[i] + 169, 10, 10);
					g.drawImage(outer.images[outer.smokeIds[outer.countryIndex]], 88 + outer.carShiftX + outer.smokeX[i] - 5,
							-10 * outer.smokeLife[i] + outer.smokeY[i] + 169, 20);
				}
				for (int i = 5; i < 5 + outer.smokeRightCount; i++) {
					outer.setClipRect(g, 88 + outer.carShiftX + outer.smokeX[i] - 5, outer.smokeY[i] + 169, 10, 10);
					g.drawImage(outer.images[outer.smokeIds[outer.countryIndex]], 88 + outer.carShiftX + outer.smokeX[i] - 5,
							-10 * outer.smokeLife[i] + outer.smokeY[i] + 169, 20);
				}
			}
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
		}

		/**
		 * Paints the race view back to front: sky, scrolling background, ground, the road slice by
		 * slice, roadside sprites from far to near, opponents and the car, weather, then the
		 * dashboard and messages.
		 */
		void paintRoad(Graphics g) {
			g.setColor(outer.skyColors[outer.countryIndex]);
			g.fillRect(0, 0, screenWidth, 111);

			int x = outer.skyOffset >> 6;
			int wrapped = x < 0 ? x + outer.bgWidth : x - outer.bgWidth;

			// The background repeats across the screen from skyOffset, bottom-anchored on the
			// horizon at 111.
			for (int i = -outer.bgWidth; i < screenWidth / outer.bgWidth + outer.bgWidth * 2; i += outer.bgWidth)
				g.drawImage(outer.images[outer.backgroundIds[outer.countryIndex]], x + i, 111, 36);

			g.drawImage(outer.images[59], 0, 111, 20);
			g.drawImage(outer.images[59], outer.images[59].getWidth(), 111, 20);

			// The road image already has its perspective; each slice clips a band of it and shifts
			// the band by its x offset, which bends the road.
			for (int i = 0; i < outer.sliceCount; i++) {
				outer.setClipRect(g, outer.roadShiftX + outer.sliceOffsetX[i], outer.sliceY[i], outer.roadWidth, outer.sliceHeight[i]);
				g.drawImage(outer.roadImages[outer.roadIds[outer.countryIndex]][outer.roadFrame], outer.roadShiftX + outer.sliceOffsetX[i], screenHeight, 36);
				g.setColor(255, 255, 255);
			}

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			for (int i = outer.sliceCount - 1; i >= 0; i--) {
				// The sprite scale level grows with distance as 5 * i / sliceCount, so far slices
				// use the smaller images.
				int level = 327680 / outer.sliceCount * i >> 16;

				// Code 40 is the wall: four copies of images[39] along the road edge, clipped to a
				// height of 4 per step of nearness.
				if (outer.sliceSpriteRight[i] == 40 && outer.spriteHidden == 0) {
					outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

					int depth = outer.sliceCount - i;
					outer.setClipRect(g, 0, outer.sliceY[i] - 4 * depth, screenWidth, 4 * depth);

					for (int j = 0; j < 4; j++) {
						g.drawImage(outer.images[39],
								outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceRightEdge[i] + j * outer.images[39].getWidth() / 2,
								outer.sliceY[i], 36);
					}

					outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				} else if (outer.sliceSpriteRight[i] > 0 && outer.spriteHidden == 0) {
					// Code 2 is the finish gate: two posts that grow with nearness and a band
					// across the road.
					if (outer.sliceSpriteRight[i] == 2) {
						outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
						g.setColor(0, 0, 0);

						int h = 23 + (outer.sliceCount - i) * 48 / outer.sliceCount;
						int w = 2 + outer.sliceCount - i;
						g.fillRect(outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceRightEdge[i], outer.sliceY[i] - h, w, h);
						g.fillRect(outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceLeftEdge[i] - w, outer.sliceY[i] - h, w, h);
						g.setColor(255, 255, 255);
						g.fillRect(outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceLeftEdge[i], outer.sliceY[i] - h,
								outer.sliceRightEdge[i] - outer.sliceLeftEdge[i], h >> 2);
					}

					// Codes 7 and 2 draw no sprite image.
					if (outer.sliceSpriteRight[i] != 7 && outer.sliceSpriteRight[i] != 2) {
						outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
						if (outer.roadImages[outer.sliceSpriteRight[i]][0] != GameMidlet.placeholderImage)
							g.drawImage(outer.roadImages[outer.sliceSpriteRight[i]][level],
									outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceRightEdge[i],
									outer.sliceY[i], 36);
					}
				}

				if (outer.sliceSpriteLeft[i] == 40 && outer.spriteHidden == 0) {
					outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

					int depth = outer.sliceCount - i;
					outer.setClipRect(g, 0, outer.sliceY[i] - 4 * depth, screenWidth, 4 * depth);

					for (int j = 0; j < 4; j++) {
						g.drawRegion(outer.images[39], 0, 0, outer.images[39].getWidth(), outer.images[39].getHeight(), 2,
								outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceLeftEdge[i] - j * outer.images[39].getWidth() / 2,
								outer.sliceY[i], 40);
					}

					outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				} else if (outer.sliceSpriteLeft[i] > 0 && outer.spriteHidden == 0 && outer.sliceSpriteLeft[i] != 7
						&& outer.sliceSpriteLeft[i] != 2) {
					outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
					if (outer.roadImages[outer.sliceSpriteLeft[i]][0] != GameMidlet.placeholderImage)
						g.drawImage(outer.roadImages[outer.sliceSpriteLeft[i]][level],
								outer.roadShiftX + outer.sliceOffsetX[i] + outer.sliceLeftEdge[i],
								outer.sliceY[i], 40);

					outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				}
			}

			boolean isCarDrawn = false;
			if (outer.gameMode == 2) {
				// Each opponent within 256 units ahead or 70 behind is placed in its slice and
				// drawn at a size and height matching its distance.
				int step = 256 / outer.sliceCount;
				for (int i = 0; i < 3; i++) {
					int walk = outer.aiPositions[i] - outer.roadOffset;
					if (walk >= -70 && walk <= 256) {
						int whichSlice = walk / step;
						if (whichSlice < outer.sliceCount) {
							if (walk < 0)
								whichSlice--;

							int within = walk - whichSlice * step;

							int add = 0;
							if (whichSlice < 0) {
								add = whichSlice * outer.sliceHeight[0];
								whichSlice = 0;
							}

							int height = outer.sliceTop[whichSlice] + add + outer.sliceHeight[whichSlice] * within / step;

							// When an opponent is behind the player, the player's car is painted
							// first so that opponent is drawn over it; otherwise the car is
							// painted after all opponents.
							if (walk < 0 && !isCarDrawn) {
								paintCar(g, outer.carShiftX + (screenWidth - outer.carWidth) / 2, screenHeight - outer.carHeight - 7);

								isCarDrawn = true;
							}

							int frame = 278528 / outer.sliceCount * whichSlice >> 14;

							if (walk > 0)
								frame += 3;

							int level = frame >> 2;

							// The lane offset scales with the nearest half-width and the
							// perspective factor (90 - height) / 90; 23040 is 256 * 90.
							int aiX = outer.roadShiftX + outer.sliceOffsetX[whichSlice] + (outer.roadWidth >> 1)
									+ outer.aiLane[i] * outer.sliceCenter[0] * (90 - height) / 23040;

							g.drawImage(outer.roadImages[5][level], aiX, screenHeight - height + 1, 33);
						}
					}
				}
			}

			if (!isCarDrawn)
				paintCar(g, outer.carShiftX + (screenWidth - outer.carWidth) / 2, screenHeight - outer.carHeight - 7);

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			if (outer.countryIndex == 2) {
				g.setColor(0);
				int sunX = outer.skyOffset >> 6;
				g.drawImage(outer.images[58], sunX, 50, 3);
			}

			// Particles move inside this painter, so their speed follows the paint rate.
			if (outer.weatherType > 0) {
				g.setColor(179, 198, 205);
				for (int i = 0; i < outer.particleX.length; i++)
				{
					if (outer.weatherType == 1)
					{
						g.drawLine(outer.particleX[i], outer.particleY[i], outer.particleX[i] - 2, outer.particleY[i] + 8);

						if (i % 1 == 0)
						{
							outer.particleX[i] -= 2;
							outer.particleY[i] += 8;
						}
						else
						{
							outer.particleX[i]--;
							outer.particleY[i] += 2;
						}
					}
					else
					{
						g.drawImage(outer.images[15], outer.particleX[i], outer.particleY[i], 3);

						if (i % 1 == 0)
						{
							outer.particleX[i] -= 0;
							outer.particleY[i] += 3;
						}
						else
						{
							outer.particleX[i]--;
							outer.particleY[i]++;
						}
					}

					if (outer.particleY[i] > screenHeight)
						outer.resetParticle(i);
				}
			}

			int timeX = 174;
			int timeY = outer.meterHeight + 2;

			g.setFont(GameMidlet.smallFont);
			g.setColor(255, 255, 255);
			drawShadowText(g, outer.formatTime(outer.raceTime), timeX, timeY, 24);

			if (outer.gameMode == 2) {
				// Place is 1 plus the index of the first opponent the player is ahead of, checked
				// in order, else 4. The glyph is picked from the digit sheet by clipping.
				int place = 4;
				for (int i = 0; i < 3; i++) {
					if (outer.roadOffset > outer.aiPositions[i]) {
						place = i + 1;
						break;
					}
				}
				g.setColor(250, 130, 0);

				String position = "/4";
				int posX = (screenWidth - (outer.digitSpriteWidth + GameMidlet.smallFont.stringWidth(position))) / 2;
				outer.setClipRect(g, posX, timeY, outer.digitSpriteWidth, outer.digitSpriteHeight);
				g.drawImage(outer.images[68], posX - place * outer.digitSpriteWidth, timeY, 20);

				outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				drawShadowText(g, position, posX + outer.digitSpriteWidth, timeY, 20);
			}

			String unit = outer.texts[54];

			// Speed is shown as 3/2 of speed on three digits; speed 120 shows 180.
			int kmh = Math.abs(outer.speed) * 3 >> 1;

			int digitY = outer.meterHeight + 2;
			int digitX = 2;
			outer.setClipRect(g, digitX, digitY, outer.digitWidth, outer.digitHeight);
			g.drawImage(outer.images[13], digitX - kmh / 100 * outer.digitWidth, digitY, 20);

			digitX += outer.digitWidth + 1;
			outer.setClipRect(g, digitX, digitY, outer.digitWidth, outer.digitHeight);
			g.drawImage(outer.images[13], digitX - kmh / 10 % 10 * outer.digitWidth, digitY, 20);

			digitX += outer.digitWidth + 1;
			outer.setClipRect(g, digitX, digitY, outer.digitWidth, outer.digitHeight);
			g.drawImage(outer.images[13], digitX - kmh % 10 * outer.digitWidth, digitY, 20);

			digitX += outer.digitWidth + 1;

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			g.setFont(GameMidlet.smallFont);
			g.setColor(255, 0, 0);
			digitY += 4;

			g.drawString(unit, digitX + 2, digitY + outer.digitHeight, 36);

			// Each gear covers a sixth of top speed, and the meter fills within the gear. Example:
			// max 120 and speed 45 give gearShift 20, gear 3 and check 4, so a fifth of the
			// segments light.
			int gearShift = outer.maxSpeeds[outer.carType] / 6;

			int gear = (outer.speed - 1) / gearShift;
			int check = (outer.speed - 1) % gearShift;

			if (outer.speed > 0)
				gear++;

			g.drawImage(outer.images[24], screenWidth, 0, 24);
			g.drawImage(outer.images[24], 0, 0, 20);
			g.drawImage(outer.images[80], 88, 0, 17);

			int dx = screenWidth - outer.meterWidth + (outer.meterWidth - outer.damageWidth) / 2;
			int dy = (outer.meterHeight - outer.damageHeight) / 2;

			int damage;
			// The bar width is damageTotal percent of damageWidth, and the image's filled second
			// row shows through that clip.
			if (outer.damageTotal != 0 && outer.damageTotal != 100)
				damage = (outer.damageWidth << 16) / 100 * outer.damageTotal >> 16;
			else
				damage = outer.damageTotal;

			outer.setClipRect(g, dx, dy, outer.damageWidth, outer.damageHeight);
			g.drawImage(outer.images[67], dx, dy, 20);

			outer.setClipRect(g, dx, dy, damage, outer.damageHeight);

			// the bar blinks when the car is badly damaged
			if (outer.damageTotal <= 75 || (outer.frameCounter & 3) <= 2) {
				g.drawImage(outer.images[67], dx, dy - outer.damageHeight, 20);
			}

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			int xShift = (screenWidth - outer.gearWidth * 6) / 2;
			int yShift = 0;
			for (int i = 0; i < gear; i++)
				g.drawImage(outer.images[81], xShift + outer.gearWidth * i, yShift, 20);

			int segX = (outer.meterWidth - (outer.meterSegWidth + 1) * outer.meterSegCount) / 2;
			int segY = (outer.meterHeight - outer.meterSegHeight) / 2;
			int lit = (outer.meterSegCount << 16) / gearShift * check >> 16;

			// At top speed the meter shows full, since check would otherwise leave it partly lit.
			if (outer.speed == outer.maxSpeeds[outer.carType]) {
				lit = outer.meterSegCount;
			}

			g.setColor(0);
			for (int i = 0; i < outer.meterSegCount; i++) {
				if (i < lit) {
					g.drawImage(outer.images[23], segX + (outer.meterSegWidth + 1) * i, segY, 20);
				} else {
					g.fillRect(segX + (outer.meterSegWidth + 1) * i, segY, outer.meterSegWidth, outer.meterSegHeight);
				}
			}

			if (outer.curveArrow != 0) {
				int arrowY = 62;
				if (outer.curveArrow >= 1 && outer.curveArrow <= 2) {
					outer.setClipRect(g, (screenWidth - outer.arrowSize) / 2, arrowY, outer.arrowSize, outer.arrowSize);
					g.drawImage(outer.images[3], (screenWidth - outer.arrowSize) / 2, arrowY - (outer.curveArrow - 1) * outer.arrowSize, 20);
				} else if (outer.curveArrow >= 3 && outer.curveArrow <= 4) {
					outer.setClipRect(g, (screenWidth - outer.arrowSize) / 2, arrowY, outer.arrowSize, outer.arrowSize);
					g.drawImage(outer.images[75], (screenWidth - outer.arrowSize) / 2, arrowY - (outer.curveArrow - 3) * outer.arrowSize, 20);
				}
			}

			if (outer.startCountdown > 0) {
				for (int i = 0; i < 3; i++) {
					// Lights come on one per 10 frames: 30-39 one lit, 20-29 two, 10-19 three, and
					// below 10 all show the go frame.
					int t1 = outer.startCountdown / 10;
					int frame;

					if (t1 > 3)
						frame = 0;
					else if (t1 == 3) {
						if (i < 1)
							frame = 1;
						else
							frame = 0;
					} else if (t1 == 2) {
						if (i < 2)
							frame = 1;
						else
							frame = 0;
					} else if (t1 == 1) {
						if (i < 3)
							frame = 1;
						else
							frame = 0;
					} else
						frame = 2;

					int lightY = 62;

					outer.setClipRect(g, (screenWidth - outer.countdownSize * 3) / 2 + i * outer.countdownSize, lightY, outer.countdownSize, outer.countdownSize);
					g.drawImage(outer.images[12], (screenWidth - outer.countdownSize * 3) / 2 + i * outer.countdownSize - frame * outer.countdownSize, lightY, 20);
				}
			}

			if (outer.checkpointIndex > 0) {
				outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				g.setFont(GameMidlet.smallFont);

				int textX = 88;
				int textY = 62 + outer.arrowSize + 5;
				int color;
				String sign;
				// A negative delta means ahead of the reference and gets '- ' and one colour;
				// otherwise '+ ' and another.
				if (outer.checkpointDelta < 0) {
					color = 65280;
					sign = "- ";
				} else {
					color = 16711680;
					sign = "+ ";
				}
				String text = (new StringBuffer()).append(sign).append(outer.formatTime(Math.abs(outer.checkpointDelta))).toString();

				g.setColor(color);
				drawShadowText(g, text, textX, textY, 17);
				outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			}

			for (int i = 0; i < 2; i++) {
				outer.vibrationPosY[i] = -1;
				outer.vibrationPosX[i] = -1;
				outer.vibrationTimer[i] = 0;
			}

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			// FINISH shows from the last segment on, outlined by four black copies and flickering
			// between two greys.
			if (outer.carPosition + 1 >= outer.finishSegment) {
				g.setFont(GameMidlet.mediumFont);

				int shade = 200 + outer.frameCounter % 2 * 25;
				int finishY = 67;
				g.setColor(0);
				g.drawString(outer.texts[58], 89, finishY, 17);
				g.drawString(outer.texts[58], 87, finishY, 17);
				g.drawString(outer.texts[58], 88, finishY + 1, 17);
				g.drawString(outer.texts[58], 88, finishY - 1, 17);
				g.setColor(shade, shade, shade);
				g.drawString(outer.texts[58], 88, finishY, 17);
			}
		}

		/**
		 * Draws a line from x to the left edge, a 10-pixel diagonal up, then a line to the right
		 * edge; used for the menu panel borders.
		 */
		void drawChevron(Graphics g, int x, int y) {
			g.drawLine(x, y, 0, y);
			g.drawLine(x, y, x + 10, y - 10);
			g.drawLine(x + 10, y - 10, screenWidth, y - 10);
		}

		/**
		 * Menu background: the tiled strip from loadTitleImages in rows that scroll diagonally
		 * with animCounter, a panel with tabs and corner images, chevron borders, and the title
		 * image if loaded.
		 */
		void paintBackdrop(Graphics g) {
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			g.setColor(0);

			for (int y = 0; y < 202; y += 8)
				g.drawImage(outer.images[51], -8 - outer.animCounter % 8, -8 + y - outer.animCounter % 8, 20);

			g.setColor(0, 0, 110);
			g.fillRect(0, 32, screenWidth, 122);
			g.fillRect(96, 22, 80, 10);
			g.fillRect(0, 154, 80, 10);

			outer.setClipRect(g, 85, 22, 11, 12);
			g.drawImage(outer.images[82], 107, 22, 24);
			outer.setClipRect(g, 80, 154, 11, 12);
			g.drawImage(outer.images[82], 69, 154, 20);
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			g.setColor(255, 0, 0);
			drawChevron(g, 86, 32);
			drawChevron(g, 80, 164);
			g.setColor(0);
			drawChevron(g, 86, 33);
			drawChevron(g, 80, 163);

			if (outer.images[36] != GameMidlet.placeholderImage)
				g.drawImage(outer.images[36], 136, 24, 3);
		}

		// draws an up (16) or down (32) scroll marker
		void drawScrollMarker(Graphics gfx, int x, int y, int signal) {
			x--;

			if (signal == 16) {
				outer.setClipRect(gfx, x - 5, y, 10, 5);
				gfx.fillArc(x - 15, y - 15, 30, 30, 228, 90);
			} else if (signal == 32) {
				outer.setClipRect(gfx, x - 5, y, 10, 5);
				gfx.fillArc(x - 15, y - 15 + 5 - 1, 30, 30, 41, 92);
			}

			outer.setClipRect(gfx, 0, 0, screenWidth, screenHeight);
		}

		void paintMenuRows(Graphics g) {
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			g.setFont(GameMidlet.smallFont);
			int x = 0;
			int y;
			if (outer.menuHeight > 90) {
				y = 48;
			} else {
				y = (screenHeight - outer.menuHeight) / 2;
			}
			int presY = y;
			int startRow = outer.selectedItem / 5 * 5;

			int count = 0;
			for (int i = startRow; i < startRow + 5 && count < 5 && i < outer.menuCount; i++, count++) {
				int align = outer.rowAnchors[i];
				if ((align & 1) != 0)
					x = 88;
				else if ((align & 4) != 0)
					x = 2;
				else if ((align & 8) != 0)
					x = 174;

				if (outer.rowKinds[i] == 1) {
					String text = outer.menuTexts[i][0];

					if (text == outer.texts[19])
						text = (new StringBuffer()).append(text).append(outer.onOffLabels[outer.musicOn]).toString();

					if (text == outer.texts[20])
						text = (new StringBuffer()).append(text).append(outer.onOffLabels[outer.vibrationOn]).toString();

					if (text == outer.texts[23])
						text = (new StringBuffer()).append(text).append(outer.onOffLabels[outer.autoAccel]).toString();

					if (outer.scrollable && outer.selectedItem == i)
						text = (new StringBuffer()).append("::: ").append(text).append(" :::").toString();

					g.setColor(16777215);
					g.drawString(text, x, y, align);
					if (!outer.menuTexts[i][1].equals("")) {
						if (outer.screenState == 6) {
							if (outer.damagePoints[i - outer.firstRowWithValue] > 0 && outer.repairLeft >= outer.damagePoints[i - outer.firstRowWithValue])
								g.setColor(255, 0, 0);
							else
								g.setColor(16777215);
						}

						g.drawString(outer.menuTexts[i][1], 174, y, 24);
					}

					y += 18;
				} else if (outer.rowKinds[i] == 2) {
					g.drawImage(outer.images[outer.rowImages[i]], x, y, align);

					y += outer.images[outer.rowImages[i]].getHeight();
				}
			}

			g.setColor(255, 255, 255);

			if (startRow > 0)
				drawScrollMarker(g, 88, presY - 5 - 3, 16);

			if (outer.selectedItem / 5 < (outer.menuCount - 1) / 5) {
				drawScrollMarker(g, 88, presY + 90 + 3, 32);
			}
		}

		void paintTextBlock(Graphics g, String s) {
			int top = 48;
			outer.textLineCount = outer.wrapText(s);
			g.setFont(GameMidlet.smallFont);
			g.setColor(16777215);
			for (int i = 0; i < 5; i++) {
				if (outer.textStarts[i + outer.scrollTop + 1] != 0) {
					g.drawString(s.substring(outer.textStarts[i + outer.scrollTop],
							outer.textStarts[i + 1 + outer.scrollTop] - outer.textFlags[i + 1 + outer.scrollTop]), 88, 48 + i * 18, 17);
				}
			}

			if (outer.scrollTop > 0)
				drawScrollMarker(g, 88, top - 5 - 4, 16);

			if (outer.scrollTop < outer.textLineCount - 5) {
				drawScrollMarker(g, 88, top + 90 + 4, 32);
			}
		}

		void paintStageSelect(Graphics g) {
			g.setColor(16777215);
			g.setFont(GameMidlet.smallFont);

			int y = 48;
			g.drawString(outer.texts[74], 88, y, 17);
			y += 36;

			for (int i = 0; i < 3; i++) {
				if (outer.stageLocked[outer.gameMode][outer.countryIndex][i] == 0)
					g.setColor(16777215);
				else
					g.setColor(255, 0, 0);
				g.drawString((new StringBuffer()).append(outer.selectedItem == i ? "::: " : "").append(outer.texts[60])
						.append(" ").append(i + 1).append(outer.selectedItem == i ? " :::" : "").toString(), 88, y, 17);
				y += 18;
			}
		}

		void paintMenuScreen(Graphics g) {
			paintBackdrop(g);
			g.setColor(255, 255, 255);
			g.setFont(GameMidlet.smallFont);
			if (outer.currentMenu != outer.blankMenu && outer.currentMenu != outer.repairMenu) {
				if ((outer.currentMenu != outer.carSelectMenu || outer.carLocked[outer.carType] != 1) && outer.currentMenu != outer.recordMenu
						&& (outer.currentMenu != outer.carSelectMenu || outer.carLocked[outer.carType] != 1) && outer.currentMenu != outer.helpTextMenu
						&& outer.currentMenu != outer.aboutMenu && (outer.currentMenu != outer.countryMenu || outer.stageLocked[outer.gameMode][outer.countryIndex][0] != 1)
						&& (outer.currentMenu != outer.stageMenu || outer.stageLocked[outer.gameMode][outer.countryIndex][outer.stageIndex] != 1)) {
					drawShadowText(g, outer.texts[42], 2, 185, 36);
				}
				if (outer.currentMenu != outer.mainMenu) {
					drawShadowText(g, outer.texts[43], 174, 185, 40);
				} else {
					drawShadowText(g, outer.texts[13], 174, 185, 40);
				}
			}

			if (outer.currentMenu == outer.carSelectMenu) {
				paintCarSelect(g);
			} else if (outer.currentMenu == outer.helpTextMenu) {
				paintTextBlock(g, outer.texts[1]);
			} else if (outer.currentMenu == outer.countryMenu) {
				paintCountrySelect(g);
			} else if (outer.currentMenu == outer.aboutMenu) {
				paintTextBlock(g, outer.texts[2]);
			} else if (outer.currentMenu == outer.repairMenu) {
				paintRepairScreen(g);
			} else if (outer.currentMenu == outer.stageMenu) {
				paintStageSelect(g);
			} else {
				paintMenuRows(g);
			}
			if (outer.currentMenu == outer.mainMenu) {
				int width = outer.images[44].getWidth();
				int height = outer.images[44].getHeight() / 4;
				int checkY = 164 - height - 5;
				int checkX = 3;
				int frame = 3;
				checkY += 2;
				outer.setClipRect(g, checkX, checkY, width, height);
				g.drawImage(outer.images[44], checkX, checkY + -frame * height, 20);
			}
		}

		void paintLockedBanner(Graphics g, int y) {
			g.setColor(220, 0, 0);
			g.fillRect(0, y - 9, screenWidth, 18);
			g.setColor(0);
			g.drawRect(-1, y - 9, 177, 18);
			g.setColor(255, 255, 255);
			drawShadowText(g, outer.texts[44], 88, y - 9, 17);
		}

		void paintHorizon(Graphics g, int y) {
			for (int i = 0; i < 16; i += 8)
				g.drawImage(outer.images[12], -8 - outer.animCounter % 8, y - 8 + i - outer.animCounter % 8, 20);
		}

		void drawMeter(Graphics g, int x, int y, int value, boolean full) {
			int prevCol = g.getColor();
			g.setColor(130, 130, 130);
			g.fillRoundRect(x, y, 71, 14, 5, 5);
			g.setColor(0);
			g.drawRoundRect(x, y, 70, 13, 5, 5);
			x++;
			if (full) {
				int w = 44564 * value >> 16;
				int step = 53007;

				outer.setClipRect(g, x, y, w, 12);
				for (int u = 0; u < 68; u++) {
					g.setColor(200 + (step * u >> 16), 0, 0);
					g.drawLine(x + 1 + u, y + 1, x + 1 + u, y + 12);
				}
			} else {
				int step = 491520;
				outer.setClipRect(g, x, y, 44564 * value >> 16, 12);
				for (int u = 0; u < 34; u++) {
					g.setColor(step * u >> 16, 255, 0);
					g.drawLine(x + 1 + u, y + 1, x + 1 + u, y + 12);
				}
				x += 34;
				int step2 = 491520;
				for (int u = 0; u < 34; u++) {
					g.setColor(255, 255 - (step2 * u >> 16), 0);
					g.drawLine(x + 1 + u, y + 1, x + 1 + u, y + 12);
				}
			}
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			g.setColor(prevCol);
		}

		void paintCarSelect(Graphics g) {
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.setFont(GameMidlet.smallFont);

			int y = (screenHeight - (64 + outer.carHeight + 18)) / 2;

			g.drawString(outer.texts[32], 88, y, 24);
			drawMeter(g, 98, y + 3, outer.speedBars[outer.carType], false);
			y += 18;
			g.drawString(outer.texts[33], 88, y, 24);
			drawMeter(g, 98, y + 3, outer.gripValues[outer.carType], false);
			y += 18;
			g.drawString(outer.texts[34], 88, y, 24);
			drawMeter(g, 98, y + 3, outer.accelValues[outer.carType], false);
			y += 18;
			y += 5;

			int x = (screenWidth - outer.carWidth) / 2;

			int frame = (outer.animCounter >>> 1) % 6;

			outer.setClipRect(g, x, y, outer.carWidth, outer.carHeight);
			g.drawImage(outer.images[outer.carIds[outer.carType]], x, y + -carFrameSequence[frame] * outer.carHeight, 20);

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			if (outer.carLocked[outer.carType] == 1)
				paintLockedBanner(g, y + outer.carHeight / 2);

			int nameY = y + outer.carHeight;
			nameY += 5;

			g.setColor(16777215);
			g.drawString((new StringBuffer()).append(outer.carType > 0 ? "<< " : "").append(outer.carNames[outer.carType])
					.append(outer.carType < 2 ? " >>" : "").toString(), 88, nameY, 17);
			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
		}

		void paintCountrySelect(Graphics g) {
			int w = 156;
			int h = outer.bgHeight + 10;
			int x = (screenWidth - w) / 2;
			int offX = 0;
			int y = (screenHeight - (h + 18 + 5)) / 2;

			outer.setClipRect(g, x, y, w, h);
			g.setColor(outer.skyColors[outer.countryIndex]);
			g.fillRect(x, y, w, h);

			g.drawImage(outer.images[outer.backgroundIds[outer.countryIndex]], x + offX, y + h, 36);
			g.drawImage(outer.images[outer.backgroundIds[outer.countryIndex]], x + offX + outer.bgWidth, y + h, 36);

			g.setColor(0);
			g.drawRect(x, y, w - 1, h - 1);

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);

			if (outer.stageLocked[outer.gameMode][outer.countryIndex][0] == 1) {
				paintLockedBanner(g, y + h / 2);
			}
			int nameY = y + h;
			nameY += 5;
			g.setFont(GameMidlet.smallFont);
			g.setColor(16777215);
			g.drawString((new StringBuffer()).append(outer.countryIndex > 0 ? "<< " : "").append(outer.countryMenu[outer.countryIndex])
					.append(outer.countryIndex < 3 ? " >>" : "").toString(), 88, nameY, 17);
		}

		void drawShadowText(Graphics gfx, String text, int x, int y, int align) {
			int prevColor = gfx.getColor();

			gfx.setColor(0);
			gfx.drawString(text, x + 1, y + 1, align);
			gfx.setColor(prevColor);
			gfx.drawString(text, x, y, align);
		}

		void paintCarUnlocked(Graphics g) {
			int y = (screenHeight - (46 + outer.unlockedCarHeight)) / 2;

			g.setFont(GameMidlet.smallFont);
			g.setColor(255, 255, 255);

			if (outer.resultState == 3 || outer.prizePending) {
				drawShadowText(g, outer.texts[55], 174, 185, 40);
			}
			drawShadowText(g, outer.texts[6], 2, 185, 36);

			g.setColor(16777215);
			g.drawString(outer.texts[45], 88, y, 17);
			y += 23;

			int x = (screenWidth - outer.unlockedCarWidth) / 2;
			outer.setClipRect(g, x, y, outer.unlockedCarWidth, outer.unlockedCarHeight);
			g.drawImage(outer.images[outer.carIds[outer.pendingCarIndex]], x, y + -3 * outer.unlockedCarHeight, 20);

			outer.setClipRect(g, 0, 0, screenWidth, screenHeight);
			int nameY = y + outer.unlockedCarHeight;
			nameY += 5;
			g.drawString(outer.carNames[outer.pendingCarIndex], 88, nameY, 17);
		}

		void buildRepairMenu() {
			outer.clearMenu();
			outer.scrollable = false;
			outer.selectedItem = 0;
			outer.addTextLine((new StringBuffer()).append(outer.texts[80]).append(outer.repairLeft).toString(), 17);

			for (int i = 0; i < outer.repairMenu.length; i++) {
				outer.addMenuLine(String.valueOf(outer.damagePoints[i]), 1, 24);
				outer.addTextLine((new StringBuffer()).append(i + 1).append(". ").append(outer.repairMenu[i]).toString(), 20);
			}

			if (outer.repairLeft > 0)
				outer.addTextLine(outer.texts[81], 17);
		}

		void paintRepairScreen(Graphics g) {
			paintBackdrop(g);
			paintMenuRows(g);
			g.setColor(255, 255, 255);

			drawShadowText(g, outer.texts[55], 174, 185, 40);
			drawShadowText(g, outer.texts[6], 2, 185, 36);
		}

		void paintRaceResult(Graphics g) {
			paintBackdrop(g);
			g.setFont(GameMidlet.smallFont);
			g.setColor(255, 255, 255);

			if (outer.resultState == 3 && (outer.gameMode == 0 || outer.gameMode == 2) || outer.pendingCarIndex > 0 && !outer.prizeShown
					|| outer.countryCompleted && outer.resultState == 3 || outer.prizePending) {
				drawShadowText(g, outer.texts[55], 174, 185, 40);
			}

			drawShadowText(g, outer.texts[6], 2, 185, 36);

			if (!outer.prizeShown) {
				paintMenuRows(g);
			} else if (outer.resultState != 5) {
				g.setFont(GameMidlet.smallFont);
				g.setColor(16777215);

				int y = (screenHeight - (18 + outer.images[29].getHeight() + 5)) / 2;
				g.drawString(outer.texts[86], 88, y, 17);
				y += 23;
				int width = outer.images[29].getWidth() / 3;
				int x = (screenWidth - width) / 2;
				int top = y;
				outer.setClipRect(g, x, top, width, screenHeight);
				g.drawImage(outer.images[29], x - width * outer.resultRank, top, 20);
			}
		}

		void paintTotals(Graphics g) {
			paintBackdrop(g);
			paintMenuRows(g);
			g.setColor(255, 255, 255);

			if (outer.resultState == 3 && outer.gameMode == 0 || outer.gameMode == 2 && outer.pendingCarIndex > 0) {
				drawShadowText(g, outer.texts[55], 174, 185, 40);
			}
			drawShadowText(g, outer.texts[6], 2, 185, 36);
		}

		void buildTotalsMenu() {
			outer.clearMenu();
			outer.scrollable = false;
			outer.selectedItem = 0;

			if (outer.gameMode == 2 || outer.gameMode == 0) {
				outer.addTextLine(outer.texts[82], 17);
				String s = (new StringBuffer()).append(outer.texts[61]).append(":").toString();
				int rank = 1;
				boolean placed = false;
				for (int i = 0; i < 5; i++) {
					if (outer.championshipTime < outer.totalTimes[i] && !placed) {
						s = (new StringBuffer()).append(rank).append(". ").append(s).toString();
						outer.addMenuLine(outer.formatTime(outer.championshipTime), 1, 24);
						outer.addTextLine(s, 20);
						placed = true;
						rank++;
					}
					outer.addMenuLine(outer.formatTime(outer.totalTimes[i]), 1, 24);
					outer.addTextLine((new StringBuffer()).append(rank).append(". ").append(outer.playerNames[i]).append(":").toString(), 20);
					rank++;
				}

				if (!placed) {
					String line = (new StringBuffer()).append(rank).append(". ").append(s).toString();
					outer.addMenuLine(outer.formatTime(outer.championshipTime), 1, 24);
					outer.addTextLine(line, 20);
				}
			}
		}

		public void paint(Graphics gg) {
			drawScreen(gg);
		}

		public void drawScreen(Graphics g) {
			switch (outer.screenState) {
				case -1:
				{
					int x = 0;
					int y = 0;

					if (titleFrame == 0)
					{
						x = (screenWidth - outer.images[outer.logoIds[titleFrame]].getWidth()) / 2;
						y = (screenHeight - outer.images[outer.logoIds[titleFrame]].getHeight()) / 2;
						g.setColor(255, 255, 255);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
					else if (titleFrame == 2)
					{
						x = 98;
						y = 14;
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
					g.drawImage(outer.images[outer.logoIds[titleFrame]], x, y, 20);
					break;
				}

				case 0:
					paintRoad(g);
					break;

				case 1:
					paintMenuScreen(g);
					break;

				case 2:
				{
					paintBackdrop(g);
					g.setColor(16777215);
					g.setFont(GameMidlet.smallFont);
					int y = 57;
					g.drawString(outer.countryMenu[outer.countryIndex], 88, y, 17);
					y += 18;
					g.drawString((new StringBuffer()).append(outer.texts[60]).append(" ").append(outer.stageIndex + 1)
							.toString(), 88, y, 17);
					y += 36;
					g.drawString(outer.texts[27], 88, y, 17);
					break;
				}

				case 4:
					if (outer.totalsShown) {
						paintTotals(g);
						break;
					}
					paintRaceResult(g);
					break;

				case 6:
					paintBackdrop(g);
					paintRepairScreen(g);
					break;

				case 7:
					paintBackdrop(g);
					paintCarUnlocked(g);
					break;

				default:
					break;
			}
		}
	}
}
