/*
 * Runs the whole game on one canvas. startGame launches a thread whose run loop does four things
 * each frame: it latches the key masks, advances the state machine chosen by gameState, repaints,
 * and sleeps so a frame takes about 100 ms. paint draws whatever that same gameState selects.
 * During play, enemies are spawned from per-stage timetables and move scripts and kept in
 * fixed-size object pools. Each frame they move, are tested against player bullets, the laser or
 * bombs, and take damage through applyDamage, while hitPlayer handles damage to the player.
 * Loading state 10 builds each stage's resources in steps, and advanceStage or unloadStep free
 * them again, so a stage's pools and images exist only while it is loaded. A cleared stage leads
 * to the result screen and then to the next stage or the ending, and high scores are kept as eight
 * ints in one record store record.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Core engine and rendering: game loop, menu/stage state machine, collisions and drawing
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Splash pictures for the state 100 branch of paint. They are loaded on the first painted
     * frame of that state and set back to null when the splash hands over to loading, so any other
     * use must load them again first.
     */
    private static Image splashLogo0;
    private static Image splashLogo1;
    /**
     * Exit prompt flag for the main menu, set by choosing the last menu row. While it is true,
     * paint draws a white bar with a question and both soft-key labels. Key bit 2 closes the
     * prompt, and bits 1 or 2048 save the scores and end the program. The cursor handling after it
     * in run still reacts while the prompt is open.
     */
    private boolean exitDialogShown = false;
    /**
     * Background scroll offset in pixels. run adds one on every frame that scrolls and wraps it to
     * 0 on reaching 40, so it cycles through 0..39; drawGame adds it to the y of every tile row.
     */
    private int bgScroll = 0;
    /**
     * Background tiles for stages 1, 2 and 3. The first is loaded with the main resources at
     * loading step 80. The other two are loaded by drawGame the first time their stage is drawn,
     * and nothing here sets any of them back to null.
     */
    private static Image mapImage1 = null;
    private static Image mapImage2 = null;
    private static Image mapImage3 = null;
    /**
     * Enemy explosion strip. drawGame takes a quarter of the image width as a cell, but picks the
     * cell by an x offset of (frame / 2) * 48, so the strip is expected to be four 48-pixel cells,
     * 192 pixels wide.
     */
    private static Image explosionImage = null;
    private static Player bgmPlayer = null;
    private Player[] soundPlayers = new Player[3];
    private int playingSound = -1;
    /**
     * Spawn ticks per stage. Row s - 1 lists, in timetable order, the values of timelineTick at
     * which stage s places its next scripted enemy, and entry i pairs with enemyMoves[i] of the
     * same stage. The rows are sized at main loading step 10 and filled by loadTimetable at step
     * 20.
     */
    private short[][] stageTimetable = new short[3][];
    // while a mid-boss is alive the timeline loops from the end tick back to the start tick and index
    private int[] loopEndTicks = {700, 1052, 1255};
    /**
     * Worked example for stage 1: while the mid-boss is alive and timelineTick goes past 700, the
     * tick is set back to 695 and timelineIndex to 52. The spawns scheduled between ticks 695 and
     * 700 therefore repeat until the boss falls. All three tables are indexed with currentStage -
     * 1.
     */
    private int[] loopStartTicks = {695, 1040, 1155};
    private int[] loopStartIndices = {52, 55, 86};
    /**
     * State key read by both run and paint, so a new state needs a case in each. Handled values: 2
     * main menu, 3 play, 4 stage result, 6 to 8 text panels from the main menu, 10 loading, 11
     * title, 13 pause menu, 14 and 15 text panels over the game, 16 sound prompt, 17 story, 18
     * ending, 19 exit screen, 20 logo, 21 intro, 100 splash. The constructor's 2000 matches none
     * of them.
     */
    private int gameState;
    /**
     * State to enter when the current sequence completes. Loading copies it into gameState ten
     * frames after loadingDone is set, and the result screen copies it once the OK label is
     * hidden. Each loading job and the result screen set it before that point.
     */
    private int nextState;
    /**
     * Wrapped lines of the ending text, produced by wrapText when the last stage's result is
     * confirmed. Both run and paint read its length in state 18, so it must be set before state 18
     * is entered.
     */
    private String[] endingLines;
    private int animTicks;
    private int[] weaponSlots;
    /**
     * Frame counter on the result screen. It is 7 on the first result frame, so the first line
     * appears at once. After that resultAnimStep rises every third frame, because the counter is
     * reset to 0 and then bumped to 1 in the same frame.
     */
    private int resultTimer;
    /**
     * Frames since the player last fired. Firing needs a value above 4 and resets it to 0, and it
     * gains one at the end of every play frame. So volleys come at most every fifth frame: fire at
     * frame 0, see 1, 2, 3 and 4, and fire again at frame 5.
     */
    private int fireCooldown;
    private boolean flyOutActive;
    private boolean hintShown;
    private boolean scrollOnlyFlag;
    /**
     * True from the 151st frame after the stage is cleared until the 176th. During that time run
     * moves the player up 10 pixels per frame and skips player input and firing.
     */
    private boolean playerFlyingOut;
    /**
     * Stage being loaded or played, 1 to 3. stageTimetable, the loop tables and Config.moveCounts
     * are indexed with currentStage - 1, so it must hold a valid stage before a stage loads.
     * advanceStage changes it on the first frame of the result screen.
     */
    private int currentStage;
    /**
     * Stage whose result is being shown. advanceStage copies currentStage here before moving on,
     * so the result screen can title the finished stage while currentStage already names the next
     * one. run also compares it with currentStage to recognise the end of stage 3.
     */
    private int lastStage;
    private int stageTicks;
    /**
     * Frames since stageCleared turned true. Beyond 150 the player flies out, and beyond 175 the
     * result screen starts.
     */
    private int endTimer;
    /**
     * Selected row in the main menu and the pause menu, 0 to 4. After game over the pause menu
     * wraps it within 1..4, so the first row cannot be picked. It is also the row that acts when a
     * sliding pause panel finishes leaving the screen.
     */
    private int menuCursor;
    /**
     * Direction of the sliding panels. True moves a panel toward its resting position and holds it
     * there. False moves it off-screen, and the state running the slide switches to the next state
     * once the panel is fully out.
     */
    private boolean menuOpening;
    /**
     * Position in the current stage's timetable and move scripts. run advances it past every entry
     * whose tick equals timelineTick, whether or not the enemy could be placed. The mid-boss loop
     * and onMidBossDefeated also jump it to fixed indices.
     */
    private int timelineIndex;
    /**
     * Stage clock in frames. It rises once per play frame, including while a mid-boss stops the
     * scroll. It is set to -1 before play is left, so the end-of-frame increment leaves it at 0,
     * which the result screen uses as its first-frame trigger.
     */
    private int timelineTick;
    private boolean powerUpFlash;
    /**
     * Raised by drawGame 35 frames after the player is destroyed. run then opens the pause menu
     * with the first row hidden, and that menu keeps the cursor within 1..4 while this flag is
     * set.
     */
    private boolean gameOver;
    /**
     * Set by onMidBossDefeated. It stops spawning in run, starts the endTimer countdown to the
     * result screen, and makes drawGame show the outcome text.
     */
    private boolean stageCleared;
    /**
     * Set by hitPlayer after damage. While it is true, further damage is ignored and drawGame
     * blinks the player. drawGame also counts invincibleTimer and clears this flag once the timer
     * passes 22.
     */
    private boolean invincible;
    private PlayerPlane player;
    private SpecialGauge specialGauge;
    /**
     * Each enemy kind keeps a fixed array of objects created up front, plus an ObjectPool over
     * that array. Spawning takes an object with obtain and removal hands it back with release. The
     * array sizes chosen at loading, such as 15 small enemies or 25 player bullets, cap how many
     * of a kind can exist at once.
     */
    private Plane[] smallEnemies;
    private ObjectPool smallEnemyPool;
    private Bullet[] playerBullets;
    private ObjectPool playerBulletPool;
    private Bullet[] enemyBullets;
    private ObjectPool enemyBulletPool;
    private Bullet[] explosionEffects;
    private ObjectPool explosionPool;
    private Pickup[] pickupItems;
    private ObjectPool pickupPool;
    /**
     * Single slot reused by the mid-boss of every stage. Stage loading step 80 creates a fresh
     * plane with that stage's animation, and advanceStage or unloadStep disposes it together with
     * its pool.
     */
    private Plane[] midBosses;
    private ObjectPool midBossPool;
    private ObjectPool reservedPool;
    private Plane[] battlePlanes;
    private ObjectPool battlePlanePool;
    private Plane[] attackPlanes;
    private ObjectPool attackPlanePool;
    private Plane[] towers;
    private ObjectPool towerPool;
    private Plane[] batPlanes;
    private ObjectPool batPlanePool;
    private Plane[] firePlanes;
    private ObjectPool firePlanePool;
    private int invincibleTimer;
    /**
     * Spawn and kill counters for the result screen. The spawn counter rises for every timetable
     * entry reached, even one dropped for lack of free objects. The kill counter rises in
     * applyDamage for every plane whose hp reaches zero.
     */
    private int totalEnemiesSpawned;
    private int enemiesKilled;
    /**
     * Result screen figures, computed once on its first frame: killPercent = kills * 100 /
     * spawned, killScore = killPercent * 100 * stage, healthScore = (hp + 1) * 200 * stage.
     * Example on stage 2 with 30 of 40 killed and hp 10: 75, 15000 and 4400.
     */
    private int killPercent;
    private int killScore;
    private int healthScore;
    /**
     * Score before the stage bonus was added, shown on the result screen above the new total.
     */
    private int previousScore;
    /**
     * Frame counter for blinking text and alternating bullet images; it wraps to 0 after passing
     * 65536. Only its value modulo small numbers such as 2, 4, 6 and 8 is read.
     */
    private int globalFrame;
    /**
     * Boss phase flags. midBossActive stops the scroll and loops the timeline until
     * onMidBossDefeated clears it, and together with bossActive it makes drawGame show the boss
     * health bar. isMidBossActive, isBossActive and isFinalBossActive expose these flags to other
     * classes.
     */
    private boolean midBossActive;
    private boolean finalBossActive;
    private boolean bossActive;
    private boolean allStagesCleared;
    /**
     * True only on play frames where the background advanced. updateEnemyBullets reads it before
     * this frame's value is set, so it acts on the previous frame's scroll; shot-down bullets then
     * move down one pixel with the map.
     */
    private boolean scrollThisFrame;
    private int soundId;
    /**
     * Index 1 is the sound switch: 1 after the answer yes in state 16, 0 after no. playSoundEffect
     * plays only when it is 1, and hideNotify stops effects only when it is 1.
     */
    private byte[] soundFlags;
    /**
     * Eight stored scores, highest first. loadRecords fills the table from record 1,
     * insertHighScore keeps it ordered, saveRecords writes it back, and the high-score panel shows
     * the first six.
     */
    private int[] highScores;
    /**
     * Number of result lines revealed. It rises every third result frame, paint caps it at 11, and
     * confirming sets it straight to 11 so every line shows.
     */
    private int resultAnimStep;
    private boolean threadRunning;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run stays out of its inner
     * frame loop, so no update, repaint request or sleep happens; the outer loop keeps checking
     * exitRequested.
     */
    private boolean hidden;
    /**
     * Set by the main menu's exit prompt together with hidden. The outer loop of run sees it,
     * stops the thread loop and calls Midlet.quit.
     */
    private boolean exitRequested;
    /**
     * Animation currently being loaded. Each loading step sets it, hands it to the objects that
     * need it, and sets it back to null.
     */
    private Animation animData;
    /**
     * Job run by loading state 10: 1 loads the main resources, 2 loads the current stage, and 3
     * unloads the stage and returns to the menu. It is reset to 0 when a job hands over to
     * nextState.
     */
    private int loadTarget;
    private int loadProgress;
    /**
     * Frame counter inside a loading job. Each job acts only at fixed values between 10 and 100,
     * so it does one chunk of work on each matching frame and finishes at step 100.
     */
    private int loadStep;
    /**
     * Set by the last step of a job. Loading then runs ten more frames, until loadWait passes 10,
     * before it switches to nextState and clears all loading counters.
     */
    private boolean loadingDone;
    private int loadWait;
    private InputStream resourceStream;
    private Font smallFont;
    private Font largeFont;
    /**
     * Image table indexed by fixed slot numbers up to 227. Some slots share another slot's image
     * object instead of holding a copy. Stage-specific slots are filled at stage loading step 40
     * and set to null by advanceStage or unloadStep, so drawing code may only touch the slots of
     * the loaded stage.
     */
    private Image[] sprites;
    /**
     * Player death animation, positioned by hitPlayer and drawn by drawGame while the player is
     * destroyed.
     */
    private Effect playerExplosion;
    /**
     * Bitmap font read by drawLetters and drawNumber, made of 8x8 cells. Letters sit in two rows
     * of 13 at y 0 and 8. Digits 0..9 followed by '.', '%' and '=' sit at y 16, and further
     * symbols at y 24.
     */
    private Image letterSheet;
    private Image[] uiImages;
    /**
     * HUD image. It holds the frame at (0, 19), health cells and score digits at positions taken
     * from Layout, and bomb-count digits 9 pixels wide starting at x 10.
     */
    private Image hudSheet;
    private Image[] fireImages;
    private Image bossBodyImage;
    /**
     * Flash version of the boss body. It is built from bossBodyImage with Utils.createMask one
     * loading step after the body is loaded, and Plane.drawFlash draws it over the body.
     */
    private Image bossBodyMask;
    private Image bossBulletImage;
    private Image midBossBulletImage;
    private Image bossMainBulletImage;
    /**
     * Two effects placed beside some bosses. They are created for stage 3 from one shared
     * animation and positioned by placeBossEffects and drawBossEffects.
     */
    private Effect[] bossEffects;
    private Effect bossEffect;
    private Image laserHitImage;
    /**
     * Flash mask of sprites[88], built at stage 1 loading step 60 and drawn over planes of types
     * 21, 22, 30 and 31.
     */
    private Image flashImage;
    /**
     * Hint overlay flag, turned on when stage 1 loads. While it is true, play in run is frozen
     * except for key bit 4, which clears it, and drawGame draws the hint text.
     */
    private boolean showHint;
    private Image[] titleImages;
    /**
     * Title state 11 progress. Phase 0 adds 10 to titleSlideX per frame until it reaches 176,
     * phase 1 waits three frames counted in titleWait, and phase 2 blinks the prompt and waits for
     * key bit 4. From 0 the slide takes 18 frames and ends at 180.
     */
    private int titleSlideX;
    private int titlePhase;
    private byte titleWait;
    private Image okCancelImage;
    private boolean showOkButton;
    private boolean showCancelButton;
    private Image[] introImages;
    /**
     * Menu images by index: 1 is the tile that fills panels, 2 the pause-menu cursor arrow, and 5
     * the arrow drawn on the main menu and on the play screen.
     */
    private Image[] menuImages;
    /**
     * Horizontal slide offset shared by all panels, moved 15 pixels per frame. Text panels rest at
     * 0 and hide at -200. The pause panel rests at 47 and starts and ends at 376.
     */
    private int menuOffsetX;
    /**
     * First pause-menu row drawn. It is 1 after game over, which hides the resume row; otherwise
     * it is the cursor position when the menu opened.
     */
    private int menuFirstItem;
    private int menuFrame;
    /**
     * Screen shake flag, set in applyDamage when a boss-type plane is destroyed and cleared by
     * onMidBossDefeated or clearShake. While it or a bomb is active, drawGame offsets the view
     * through shakeOffsets, and paint tints the screen red every fourth shake step.
     */
    private boolean screenShake;
    private static GameCanvas instance;
    /**
     * Scroll position of the story and ending text. It rises by 3 per frame and is reset by
     * finishStory and finishEnding.
     */
    private int scrollY;
    /**
     * Outcome shown by drawResultText: set by onMidBossDefeated and cleared when the player dies.
     */
    private static boolean stageWon;
    private Thread gameThread;
    private int remainingTicks;
    private Image cachedImage;
    private int[] pathXs;
    private int[] pathYs;
    /**
     * Key masks, one bit per key. pendingPressed and pendingReleased collect events from
     * keyPressed and keyReleased under the object lock. Once per frame run moves them into
     * pressedKeys and releasedKeys and folds them into heldKeys.
     */
    private int pendingPressed;
    private int pendingReleased;
    private int pressedKeys;
    private int releasedKeys;
    private int heldKeys;
    /**
     * Folder prefix for the logo and intro pictures loaded by loadLogoImages and loadIntroImages.
     */
    private String resourcePrefix;
    private Image logoImage;
    private Image logoBgImage;
    private static boolean introPlaying;
    private int splashTimer;
    private Image introBgImage;
    private Image[] introLogos;
    /**
     * Current row of introScript. paint reads it to draw the intro, and the intro loop in run
     * advances it and ends the intro once it passes the last row.
     */
    private static int introFrame;
    private int[] introColumnsX;
    private int[] introOffsets;
    private int[] introLogoOffsets;
    /**
     * Time of the previous intro frame. The intro loop extends its sleep so that frames are at
     * least frameDelay milliseconds apart.
     */
    private long lastFrameTime;
    /**
     * Minimum spacing in milliseconds between intro frames. It is also copied into most
     * introScript rows when the constructor builds them.
     */
    private static int frameDelay;
    private Image logo51Image;
    private Image logo52Image;
    /**
     * Intro script built in the constructor. paint reads indices 0 to 5 of the current row and the
     * intro loop reads index 6 as its sleep.
     */
    private int[][] introScript;
    /**
     * Move scripts of the loaded stage, one per timetable entry. Byte 3 of each script selects the
     * enemy type that run spawns, and the whole script is passed to Plane.spawn.
     */
    public static byte[][] enemyMoves;
    /**
     * Marks which stage's scripts are in enemyMoves, 1 for stage 1 and 16 for stage 2, so
     * loadStageMoves can skip reading the file again.
     */
    private byte loadedMoveStage;
    /**
     * Frame counter shared by every live explosion. drawGame bumps it once per explosion drawn and
     * resets it when it releases an explosion.
     */
    private static int explosionFrame;
    /**
     * Scroll of the help and about text. updateScrollPage keeps it within 0..160 in steps of 10,
     * and it is reset when a panel closes.
     */
    private int scrollOffset;
    /**
     * Story text scroll, raised by paint once per painted frame in state 17; run ends the story
     * when it equals 180.
     */
    private int storyScroll;
    /**
     * Eight (dx, dy) translations cycled by drawGame while shaking. Every other entry is (0, 0),
     * so the view jumps 4 pixels up, right, down and left with a rest between each.
     */
    private byte[][] shakeOffsets;
    private byte shakeIndex;
    private int splashFrames;
    private static int loadingDots;
    private boolean reservedToggle;
    /**
     * The five main-menu labels, indexed by menuCursor; paint shows only the selected one, between
     * two arrows.
     */
    private String[] menuLabels;
    /**
     * Health bar value for the current boss, recomputed in drawGame each frame from the boss's hp.
     */
    private int bossBarBlink;
    private int bossHpBar;
    /**
     * Size of the enemy bullet pool: 40 for stages 1 and 2, 80 for stage 3. The pool is rebuilt
     * with this size every time a stage finishes loading.
     */
    private int enemyBulletCapacity;

    static {
        String[] soundEffectNames = {"menuEffect", "safeEffect", "laserEffect"};
        String[] musicNames = {"title", "stage", "bossfight", "stage_win", "stage_lose"};
        // The single instance is built while the class initialises, before the static fields
        // assigned below it receive their values; getInstance hands out this object.
        instance = new GameCanvas();
        stageWon = false;
        introPlaying = true;
        introFrame = 0;
        frameDelay = 40;
        enemyMoves = null;
        explosionFrame = 0;
        String[] mainMenuLabels = {"\u7ee7\u7eed", "\u91cd\u65b0\u5f00\u59cb", "\u8bfb\u53d6", "\u8bf4\u660e",
                "\u9ad8\u5206\u699c", "\u9009\u9879", "\u5173\u4e8e", "\u9000\u51fa"};
        String[] difficultyLabels = {"EASY MODE", "HARD MODE"};
        String[] stageNames = {"\u83dc\u5355", "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173"};
        String[] soundOnLabels = {"\u9009\u9879", "\u58f0\u97f3 \u5f00"};
        String[] soundOffLabels = {"\u9009\u9879", "\u58f0\u97f3 \u5173"};
        String[] soundToggleLabels = {"\u58f0\u97f3 \u5173", "\u58f0\u97f3 \u5f00"};
        loadingDots = 0;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    public final boolean isFinalBossActive() {
        return finalBossActive;
    }

    /**
     * Path coordinate tables built once in the constructor by Utils.createPathX and createPathY
     * with identical arguments. The arrays themselves are returned, so every caller shares them.
     */
    public final int[] getPathXs() {
        return pathXs;
    }

    public final int[] getPathYs() {
        return pathYs;
    }

    public final ObjectPool getPickupPool() {
        return pickupPool;
    }

    /**
     * Draws the title picture as the backdrop of menus, panels, story and ending. Stage loading
     * sets titleImages[0] to null at its step 20, and it is loaded again at the end of a stage, so
     * this must not run while a stage is being played.
     */
    private void drawTitle(Graphics g) {
        g.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final int getCurrentStage() {
        return currentStage;
    }

    public final boolean isStageCleared() {
        return stageCleared;
    }

    public final int getTimelineTick() {
        return timelineTick;
    }

    public final ObjectPool getEnemyBulletPool() {
        return enemyBulletPool;
    }

    public final boolean isBossActive() {
        return bossActive;
    }

    public final boolean isMidBossActive() {
        return midBossActive;
    }

    public final int getTimelineIndex() {
        return timelineIndex;
    }

    /**
     * Runs on the UI thread. Presses and releases are ORed into separate pending masks instead of
     * being applied to heldKeys. A key pressed and released within one frame therefore still shows
     * in pressedKeys for that frame, while heldKeys ends up clear.
     */
    private synchronized void queueKey(int key, boolean pressed) {
        if (pressed) {
            pendingPressed |= key;
            return;
        }
        pendingReleased |= key;
    }

    /**
     * True only if every bit of key was pressed since the previous frame, so a mask with several
     * bits requires all of those keys. The same holds for the two checks below.
     */
    final boolean isKeyPressed(int key) {
        return (pressedKeys & key) == key;
    }

    final boolean isKeyReleased(int key) {
        return (releasedKeys & key) == key;
    }

    final boolean isKeyHeld(int key) {
        return (heldKeys & key) == key;
    }

    // frees the finished stage's resources and moves on to the next stage
    private void advanceStage() {
        // Slot 87 is loaded for every stage at stage loading step 40, so it is freed whichever
        // stage ended.
        sprites[87] = null;
        switch (currentStage) {
            // Stage 1 frees the images, pools and planes created for it at stage loading steps 40
            // to 80, then moves to stage 2.
            case 1:
                sprites[88] = null;
                sprites[89] = null;
                sprites[101] = null;
                sprites[102] = null;
                sprites[171] = null;
                sprites[172] = null;
                sprites[173] = null;
                sprites[174] = null;
                sprites[175] = null;
                sprites[176] = null;
                flashImage = null;
                battlePlanePool.dispose();
                battlePlanePool = null;
                // Loop bounds match the array sizes built at stage loading step 80: 6 battle
                // planes, 6 attack planes, 12 towers and 4 fire planes. Changing a size there
                // means changing it here and in unloadStep too.
                for (int i = 0; i < 6; i++) {
                    battlePlanes[i].dispose();
                    battlePlanes[i] = null;
                }
                attackPlanePool.dispose();
                attackPlanePool = null;
                for (int i = 0; i < 6; i++) {
                    attackPlanes[i].dispose();
                    attackPlanes[i] = null;
                }
                midBossPool.dispose();
                midBossPool = null;
                midBosses[0].dispose();
                // lastStage keeps the finished stage for the result title, and the new
                // currentStage selects what stage loading job 2 builds next.
                lastStage = currentStage;
                currentStage = 2;
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    fireImages[i] = null;
                }
                attackPlanePool.dispose();
                attackPlanePool = null;
                for (int i = 0; i < 6; i++) {
                    attackPlanes[i].dispose();
                    attackPlanes[i] = null;
                }
                towerPool.dispose();
                towerPool = null;
                for (int i = 0; i < 12; i++) {
                    towers[i].dispose();
                    towers[i] = null;
                }
                firePlanePool.dispose();
                firePlanePool = null;
                for (int i = 0; i < 4; i++) {
                    firePlanes[i].dispose();
                    firePlanes[i] = null;
                }
                midBossPool.dispose();
                midBossPool = null;
                midBosses[0].dispose();
                lastStage = currentStage;
                currentStage = 3;
                break;
            // Stage 3 has no case: after stage 3 run records the score instead of calling this
            // method, and unloadStep frees the last stage's resources.
            default:
                break;
        }
        // Requests collection right after the stage's images are dropped, so that memory can be
        // reused before the next stage loads its own.
        System.gc();
    }

    // one step of unloading the current stage, driven by the loading counter
    private void unloadStep() {
        // Called once per frame of loading state 10 while loadTarget is 3. Because loadStep counts
        // frames, each case runs once: the shared slot at 20, stage images at 40, enemy pools at
        // 60, the mid-boss at 80, and the return to the main menu at 100.
        switch (loadStep) {
            case 20:
                sprites[87] = null;
                return;
            case 40:
                switch (currentStage) {
                    case 1:
                        sprites[88] = null;
                        sprites[89] = null;
                        sprites[101] = null;
                        sprites[102] = null;
                        sprites[171] = null;
                        sprites[172] = null;
                        sprites[173] = null;
                        sprites[174] = null;
                        sprites[175] = null;
                        sprites[176] = null;
                        flashImage = null;
                        return;
                    case 2:
                        for (int i = 0; i < 4; i++) {
                            fireImages[i] = null;
                        }
                        return;
                    // Stage 3 boss body and laser sprites; the body's mask is dropped with them.
                    case 3:
                        bossBodyImage = null;
                        sprites[129] = null;
                        sprites[130] = null;
                        sprites[143] = null;
                        sprites[144] = null;
                        sprites[145] = null;
                        sprites[146] = null;
                        bossBodyMask = null;
                        break;
                    default:
                        break;
                }
                return;
            case 60:
                switch (currentStage) {
                    case 1:
                        battlePlanePool.dispose();
                        battlePlanePool = null;
                        for (int i = 0; i < 6; i++) {
                            battlePlanes[i].dispose();
                            battlePlanes[i] = null;
                        }
                        attackPlanePool.dispose();
                        attackPlanePool = null;
                        for (int i = 0; i < 6; i++) {
                            attackPlanes[i].dispose();
                            attackPlanes[i] = null;
                        }
                        break;
                    case 2:
                        towerPool.dispose();
                        towerPool = null;
                        for (int i = 0; i < 12; i++) {
                            towers[i].dispose();
                            towers[i] = null;
                        }
                        attackPlanePool.dispose();
                        attackPlanePool = null;
                        for (int i = 0; i < 6; i++) {
                            attackPlanes[i].dispose();
                            attackPlanes[i] = null;
                        }
                        firePlanePool.dispose();
                        firePlanePool = null;
                        for (int i = 0; i < 4; i++) {
                            firePlanes[i].dispose();
                            firePlanes[i] = null;
                        }
                        break;
                    case 3:
                        batPlanePool.dispose();
                        batPlanePool = null;
                        for (int i = 0; i < 8; i++) {
                            batPlanes[i].dispose();
                            batPlanes[i] = null;
                        }
                        bossEffects[0] = null;
                        bossEffects[1] = null;
                        bossEffect = null;
                        break;
                    default:
                        break;
                }
                // The shared pools created by main loading are kept and emptied rather than
                // rebuilt, and the special gauge is reset as well.
                smallEnemyPool.releaseAll();
                pickupPool.releaseAll();
                explosionPool.releaseAll();
                playerBulletPool.releaseAll();
                specialGauge.reset();
                return;
            case 80:
                midBossPool.dispose();
                midBossPool = null;
                midBosses[0].dispose();
                return;
            case 100:
                System.gc();
                // The title is loaded again because stage loading dropped it and the main menu
                // draws it as its background.
                titleImages[0] = ImageLoader.load("/title.png");
                resetStageState();
                player.reset();
                // The menu starts off-screen so that it slides in; state 2 is entered after the
                // usual ten-frame wait.
                menuOffsetX = -200;
                allStagesCleared = false;
                loadingDone = true;
                nextState = 2;
                menuFrame = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the per-stage counters and flags so the stage starts from tick 0 with no boss and no
     * pending result. Pools and the player's position are left to the callers. Called by the last
     * stage loading step and by unloadStep.
     */
    private void resetStageState() {
        stageTicks = 0;
        timelineIndex = 0;
        timelineTick = 0;
        totalEnemiesSpawned = 0;
        enemiesKilled = 0;
        endTimer = 0;
        midBossActive = false;
        bossActive = false;
        powerUpFlash = false;
        gameOver = false;
        stageCleared = false;
        invincible = false;
        player.setPowerFlash(false);
    }

    /**
     * Restarts soundPlayers[2] from the beginning and plays it once. It does nothing unless that
     * player exists and sound is switched on (soundFlags[1] == 1). Because it stops first, a call
     * while the sound is still playing starts it over. Any exception is printed and swallowed.
     */
    public final void playSoundEffect(int effect) {
        try {
            if (soundPlayers[2] == null || soundFlags[1] != 1) {
                return;
            }
            soundPlayers[2].stop();
            soundPlayers[2].setLoopCount(1);
            soundPlayers[2].start();
        } catch (Exception e) {
            System.out.println("play sound effect error!!");
        }
    }

    /**
     * Stops every player slot that holds a player; an exception is printed and ends the loop.
     */
    private void stopSoundEffects() {
        try {
            for (int i = 0; i < 3; i++) {
                if (soundPlayers[i] != null) {
                    soundPlayers[i].stop();
                }
            }
        } catch (Exception e) {
            System.out.println("closeSoundEffect error!!!");
        }
    }

    private void stopMusic() {
        try {
            if (playingSound > -1) {
                return;
            }
        } catch (Exception e) {
            System.out.println("error  stopped sound::" + soundId + ".mid");
        }
    }

    /**
     * Loads the two logo pictures once. paint calls this on every frame of state 20, so the null
     * checks keep it from reading the files again. On failure both are cleared and false is
     * returned, so paint draws nothing that frame and the next call tries both again.
     */
    private boolean loadLogoImages() {
        try {
            if (logoImage == null) {
                logoImage = Image.createImage(resourcePrefix + "/logo.png");
            }
            if (logoBgImage == null) {
                logoBgImage = Image.createImage(resourcePrefix + "/b.png");
            }
            return true;
        } catch (IOException e) {
            logoImage = null;
            logoBgImage = null;
            System.out.println("asd" + e);
            return false;
        }
    }

    private void releaseIntroImages() {
        introBgImage = null;
        logo51Image = null;
        logo52Image = null;
    }

    /**
     * Loads the intro background, six numbered logos and two extra frames, each only if missing.
     * paint calls this on every intro frame; a false result makes paint stop the intro, after
     * which run starts main loading.
     */
    private boolean loadIntroImages() {
        try {
            if (introBgImage == null) {
                introBgImage = Image.createImage(resourcePrefix + "/bg.png");
            }
            if (introLogos == null) {
                introLogos = new Image[6];
                for (int i = 0; i < 6; i++) {
                    introLogos[i] = Image.createImage(resourcePrefix + "/logo" + i + ".png");
                }
            }
            if (logo51Image == null) {
                logo51Image = Image.createImage(resourcePrefix + "/logo51.png");
            }
            if (logo52Image == null) {
                logo52Image = Image.createImage(resourcePrefix + "/logo52.png");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Private, so only the static initialiser creates an instance. It gives every field its
     * starting value, builds the intro script, and loads the letter sheet and path tables,
     * swallowing any failure there.
     */
    private GameCanvas() {
        int[] altLoopEndTicks = {1610, 2500, 2380};
        int[] altLoopStartTicks = {1600, 2410, 2218};
        int[] altLoopStartIndices = {118, 141, 175};
        // A state value that neither run nor paint handles, so nothing happens until startGame
        // switches to loading.
        gameState = 2000;
        nextState = 0;
        endingLines = null;
        animTicks = 0;
        resultTimer = 0;
        fireCooldown = 0;
        flyOutActive = false;
        hintShown = false;
        scrollOnlyFlag = false;
        playerFlyingOut = false;
        lastStage = 0;
        stageTicks = 0;
        menuCursor = 0;
        menuOpening = false;
        timelineIndex = 0;
        timelineTick = 0;
        powerUpFlash = false;
        gameOver = false;
        stageCleared = false;
        invincible = false;
        player = null;
        specialGauge = null;
        smallEnemies = null;
        smallEnemyPool = null;
        playerBullets = null;
        playerBulletPool = null;
        enemyBullets = null;
        enemyBulletPool = null;
        explosionEffects = null;
        explosionPool = null;
        pickupItems = null;
        pickupPool = null;
        midBosses = new Plane[1];
        midBossPool = null;
        reservedPool = null;
        battlePlanes = null;
        battlePlanePool = null;
        attackPlanes = null;
        attackPlanePool = null;
        towers = null;
        towerPool = null;
        batPlanes = null;
        batPlanePool = null;
        firePlanes = null;
        firePlanePool = null;
        invincibleTimer = 0;
        globalFrame = 0;
        midBossActive = false;
        finalBossActive = false;
        bossActive = false;
        allStagesCleared = false;
        soundId = 0;
        soundFlags = new byte[2];
        highScores = new int[8];
        threadRunning = false;
        hidden = false;
        exitRequested = false;
        loadTarget = 0;
        loadProgress = 0;
        loadingDone = false;
        loadWait = 0;
        resourceStream = null;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Slots up to 227 are used, so the table needs 228 entries.
        sprites = new Image[228];
        playerExplosion = null;
        uiImages = new Image[2];
        hudSheet = null;
        fireImages = new Image[4];
        bossBodyImage = null;
        bossBodyMask = null;
        bossBulletImage = null;
        midBossBulletImage = null;
        bossMainBulletImage = null;
        bossEffects = new Effect[2];
        bossEffect = null;
        laserHitImage = null;
        flashImage = null;
        showHint = false;
        titleImages = new Image[3];
        titleSlideX = 0;
        titlePhase = 0;
        titleWait = 0;
        okCancelImage = null;
        showOkButton = false;
        showCancelButton = false;
        introImages = new Image[3];
        menuImages = new Image[6];
        menuOffsetX = -200;
        menuFirstItem = 0;
        menuFrame = 0;
        screenShake = false;
        scrollY = 0;
        cachedImage = null;
        resourcePrefix = "/logo";
        logoImage = null;
        logoBgImage = null;
        splashTimer = 0;
        introBgImage = null;
        // Horizontal centres of the three intro columns. A column showing logo 3 is drawn at the
        // first centre, and one showing logo 4 at the last, whichever column holds it.
        introColumnsX = new int[]{35, 88, 140};
        int[] altColumnsX = {48, 119, 191};
        // Vertical offsets for ordinary intro logos; paint adds them to y 100 and centres the logo
        // there.
        introOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        int[] altOffsets = {16, 12, 2, -8, -12};
        // For logo 5 these values select a picture instead of moving it: 18 draws logo51, 15 draws
        // intro logo 5 at y 100, -2 draws logo52, and 0 draws nothing.
        introLogoOffsets = new int[]{18, 15, -2, 0};
        lastFrameTime = 0L;
        logo51Image = null;
        logo52Image = null;
        // per intro frame: three (logo, offset) column pairs followed by the frame delay
        int[][] script = new int[34][];
        // Row 0 holds for 500 ms and the last row for 1000 ms; the other rows copy frameDelay as
        // it stands when the constructor runs. A logo index of -1 leaves that column empty.
        script[0] = new int[]{2, introOffsets[6], 0, introOffsets[6], 1, introOffsets[6], 500};
        script[1] = new int[]{2, introOffsets[2], 0, introOffsets[2], 1, introOffsets[2], frameDelay};
        script[2] = new int[]{2, introOffsets[1], 0, introOffsets[1], 1, introOffsets[1], frameDelay};
        script[3] = new int[]{2, introOffsets[0], 0, introOffsets[0], 1, introOffsets[0], frameDelay, 2};
        script[4] = new int[]{-1, introLogoOffsets[0], -1, introLogoOffsets[0], -1, introLogoOffsets[0], frameDelay};
        script[5] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[0], -1, introLogoOffsets[0], frameDelay};
        script[6] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[1], -1, introLogoOffsets[0], frameDelay};
        script[7] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[2], -1, introLogoOffsets[0], frameDelay};
        script[8] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[3], -1, introLogoOffsets[0], frameDelay};
        script[9] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[0], -1, introLogoOffsets[0], frameDelay};
        script[10] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[1], 5, introLogoOffsets[0], frameDelay, 1};
        script[11] = new int[]{-1, introLogoOffsets[0], 5, introLogoOffsets[2], 5, introLogoOffsets[1], frameDelay};
        script[12] = new int[]{5, introLogoOffsets[0], 5, introLogoOffsets[3], 5, introLogoOffsets[2], frameDelay};
        script[13] = new int[]{5, introLogoOffsets[1], 5, introLogoOffsets[0], 5, introLogoOffsets[3], frameDelay};
        script[14] = new int[]{5, introLogoOffsets[2], 5, introLogoOffsets[1], 5, introLogoOffsets[0], frameDelay};
        script[15] = new int[]{5, introLogoOffsets[3], 5, introLogoOffsets[2], 5, introLogoOffsets[1], frameDelay};
        script[16] = new int[]{5, introLogoOffsets[0], 5, introLogoOffsets[3], 5, introLogoOffsets[2], frameDelay};
        script[17] = new int[]{5, introLogoOffsets[1], 5, introLogoOffsets[0], 5, introLogoOffsets[3], frameDelay};
        script[18] = new int[]{5, introLogoOffsets[2], 2, introOffsets[0], 5, introLogoOffsets[0], frameDelay};
        script[19] = new int[]{5, introLogoOffsets[3], 2, introOffsets[1], 5, introLogoOffsets[1], frameDelay};
        script[20] = new int[]{5, introLogoOffsets[0], 2, introOffsets[2], 5, introLogoOffsets[2], frameDelay};
        script[21] = new int[]{5, introLogoOffsets[1], 2, introOffsets[3], 5, introLogoOffsets[3], frameDelay};
        script[22] = new int[]{5, introLogoOffsets[2], 2, introOffsets[4], 5, introLogoOffsets[0], frameDelay};
        script[23] = new int[]{5, introLogoOffsets[3], 2, introOffsets[5], 5, introLogoOffsets[1], frameDelay};
        script[24] = new int[]{3, introOffsets[0], 2, introOffsets[6], 5, introLogoOffsets[2], frameDelay};
        script[25] = new int[]{3, introOffsets[1], 2, introOffsets[6], 5, introLogoOffsets[3], frameDelay};
        script[26] = new int[]{3, introOffsets[2], 2, introOffsets[6], 5, introLogoOffsets[0], frameDelay};
        script[27] = new int[]{3, introOffsets[3], 2, introOffsets[6], 5, introLogoOffsets[1], frameDelay};
        script[28] = new int[]{3, introOffsets[4], 2, introOffsets[6], 5, introLogoOffsets[2], frameDelay};
        script[29] = new int[]{3, introOffsets[5], 2, introOffsets[6], 5, introLogoOffsets[3], frameDelay};
        script[30] = new int[]{4, introOffsets[0], 2, introOffsets[6], 3, introOffsets[6], frameDelay};
        script[31] = new int[]{4, introOffsets[1], 2, introOffsets[6], 3, introOffsets[6], frameDelay};
        script[32] = new int[]{4, introOffsets[2], 2, introOffsets[6], 3, introOffsets[6], frameDelay};
        script[33] = new int[]{4, introOffsets[6], 2, introOffsets[6], 3, introOffsets[6], 1000};
        introScript = script;
        loadedMoveStage = 0;
        scrollOffset = 0;
        storyScroll = 0;
        shakeOffsets = new byte[][]{{0, -4}, {0, 0}, {4, 0}, {0, 0}, {0, 4}, {0, 0}, {-4, 0}, {0, 0}};
        shakeIndex = 0;
        splashFrames = 0;
        reservedToggle = false;
        menuLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9", "\u9ad8\u5206\u699c", "\u5173\u4e8e",
                "\u9000\u51fa"};
        bossBarBlink = 0;
        enemyBulletCapacity = 0;
        // The letter sheet and the shared path tables are loaded last; a failure is swallowed and
        // leaves them null.
        try {
            letterSheet = Image.createImage("/letters.png");
            pathXs = Utils.createPathX(450, 20, 18, 6);
            pathYs = Utils.createPathY(450, 20, 18, 6);
        } catch (Exception e) {
        }
    }

    // each entry: length, then bytes; a marker byte 1 means the next byte is stored with +100
    private void loadEnemyMoves(String path, byte[][] moves, short count) {
        resourceStream = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resourceStream);
        try {
            for (int i = 0; i < count; i++) {
                if (i == 154) {
                    System.out.println("1111111");
                }
                // DataInputStream.readInt reads four bytes, high byte first, giving the length of
                // the script.
                moves[i] = new byte[stream.readInt()];
                for (int j = 0; j < moves[i].length; j++) {
                    // Every value takes two bytes: a flag, then the payload. With flag 1 the
                    // payload is reduced by 100, so a stored 95 becomes -5. With any other flag
                    // the payload is copied unchanged.
                    if (stream.readByte() == 1) {
                        byte value = stream.readByte();
                        moves[i][j] = (byte) (value - 100);
                    } else {
                        moves[i][j] = stream.readByte();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("Exception while Loading enemy move data for level " + currentStage);
        }
    }

    /**
     * Reads one file of big-endian 16-bit ticks covering all stages. Config.timetableCounts[0] is
     * the total, and [1] and [2] are cumulative split points: entry i goes to stage 1 below [1],
     * to stage 2 below [2], and to stage 3 otherwise. With counts {300, 120, 250} the stages get
     * entries 0..119, 120..249 and 250..299. Any exception leaves the rest unfilled.
     */
    private void loadTimetable(String path, short[][] table) {
        byte[] buffer = new byte[2];
        try {
            resourceStream = getClass().getResourceAsStream(path);
            int secondIndex = 0;
            int thirdIndex = 0;
            for (int i = 0; i < Config.timetableCounts[0]; i++) {
                resourceStream.read(buffer);
                // High byte first, each byte masked to drop sign extension: bytes 0x01 and 0x2C
                // give 300.
                short tick = (short) ((buffer[0] & 0xff) << 8 | buffer[1] & 0xff);
                if (i < Config.timetableCounts[1]) {
                    table[0][i] = tick;
                    System.out.println("fist line :" + i + "TIME_SHOW===" + table[0][i]);
                } else if (i < Config.timetableCounts[2]) {
                    table[1][secondIndex++] = tick;
                    System.out.println("sencond line :" + table[1][secondIndex - 1]);
                } else {
                    table[2][thirdIndex++] = tick;
                    System.out.println("third line :" + table[2][thirdIndex - 1]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Each frame, sets the bullet origin of every live plane of a listed boss type to a fixed
     * offset for that type; other types keep their origin. A null pool is allowed and ignored.
     */
    private static void updateBossFirePoints(ObjectPool pool) {
        if (pool == null) {
            return;
        }
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active) {
                switch (plane.getEnemyType()) {
                    case 34:
                        plane.setFireOrigin(47, 32);
                        break;
                    case 35:
                        plane.setFireOrigin(81, 45);
                        break;
                    case 41:
                        plane.setFireOrigin(71, 35);
                        break;
                    case 42:
                        plane.setFireOrigin(105, 56);
                        break;
                    case 49:
                        plane.setFireOrigin(67, 34);
                        break;
                    case 50:
                        plane.setFireOrigin(79, 61);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Player bullets against enemies with several hitboxes. Each live bullet is tested against
     * every hitbox of each live, unshielded, not yet destroyed plane, and only while the player is
     * active. Hitbox coordinates are relative to the plane and are moved into screen space before
     * the test.
     */
    private void checkBulletHitsByBox(ObjectPool pool) {
        if (pool == null) {
            return;
        }
        // Bullets come from the shared player pool; pool only supplies the targets, and a null
        // pool has already returned above.
        Object[] bullets = playerBulletPool.getObjects();
        Object[] planes = pool.getObjects();
        for (int i = 0; i < bullets.length; i++) {
            Bullet bullet = (Bullet) bullets[i];
            if (bullet.active) {
                targets:
                for (int j = 0; j < planes.length; j++) {
                    Plane plane = (Plane) planes[j];
                    if (plane.active && !plane.destroyed && player.active && !plane.isShielded()) {
                        int count = plane.getHitboxCount();
                        for (int h = 0; h < count; h++) {
                            int[] box = plane.getHitbox(h);
                            box[0] += plane.x;
                            box[1] += plane.y;
                            if (Utils.intersects(bullet.x, bullet.y, bullet.width, bullet.height, box[0], box[1], box[2], box[3])) {
                                // Damage is the bullet's own value. hp is lowered here, before
                                // applyDamage, which only checks whether hp has dropped to zero.
                                playerBulletPool.release(bullet);
                                int damage = bullet.damage;
                                plane.setHitSpark(true);
                                plane.hp -= damage;
                                applyDamage(pool, plane, damage);
                                if (!plane.destroyed) {
                                    plane.setHurt(true);
                                    plane.setHurtState(1);
                                    // Spark position: halfway between the plane's x and the
                                    // bullet's x, at the bottom edge of the box that was hit.
                                    // Example: plane.x 40 and bullet.x 60 give hitX 50.
                                    plane.hitX = plane.x + (bullet.x - plane.x >> 1);
                                    plane.hitY = box[1] + box[3];
                                    if (plane.getEnemyType() != 15 && plane.getEnemyType() != 18) {
                                        break targets;
                                    }
                                    // Types 15 and 18 store hitY relative to the plane's top
                                    // instead of in screen coordinates.
                                    plane.hitY = bullet.y - plane.y;
                                }
                                // the bullet is spent: no further plane is tested against it
                                break targets;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Small enemies: same flow as checkBulletHitsByBox, but tested against the plane's whole width
     * and height and without a null check, so the pool must exist. Damage, sparks and the
     * one-plane-per-bullet rule are the same.
     */
    private void checkBulletHits(ObjectPool pool) {
        Object[] bullets = playerBulletPool.getObjects();
        Object[] planes = pool.getObjects();
        for (int i = 0; i < bullets.length; i++) {
            Bullet bullet = (Bullet) bullets[i];
            if (bullet.active) {
                for (int j = 0; j < planes.length; j++) {
                    Plane plane = (Plane) planes[j];
                    if (plane.active && !plane.destroyed && player.active && !plane.isShielded()
                            && Utils.intersects(bullet.x, bullet.y, bullet.width, bullet.height, plane.x, plane.y, plane.width, plane.height)) {
                        playerBulletPool.release(bullet);
                        int damage = bullet.damage;
                        plane.setHitSpark(true);
                        plane.hp -= damage;
                        applyDamage(pool, plane, damage);
                        if (!plane.destroyed) {
                            plane.setHurt(true);
                            // Here the spark sits at the plane's x and the bullet's y.
                            plane.hitX = plane.x;
                            plane.hitY = bullet.y;
                            if (plane.getEnemyType() != 15 && plane.getEnemyType() != 18) {
                                break;
                            }
                            plane.hitY = bullet.y - plane.y;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Per frame, each live enemy bullet first gets its kind-specific behaviour, then moves or is
     * released. Kinds 4 and 10 can be shot down by player bullets and turn toward the player, kind
     * 7 grows and expires, kind 8 shrinks, and kind 11 uses its own end test.
     */
    private void updateEnemyBullets(ObjectPool pool) {
        Object[] bullets = pool.getObjects();
        for (int i = 0; i < bullets.length; i++) {
            Bullet bullet = (Bullet) bullets[i];
            if (bullet.active) {
                // A shot-down bullet stays active while drawGame plays its explosion; moving it
                // down with the scroll keeps that explosion in step with the map.
                if (bullet.destroyed && scrollThisFrame) {
                    bullet.y++;
                }
                if (bullet.kind == 4) {
                    if (bullet.destroyed) {
                        continue;
                    }
                    // homing missile: destroyed by a single player bullet
                    Object[] shots = playerBulletPool.getObjects();
                    for (int j = 0; j < shots.length; j++) {
                        Bullet shot = (Bullet) shots[j];
                        // The player's shot box is taken 2 pixels wider and taller for this test.
                        // Every touching shot is released, and one touch is enough to mark a kind
                        // 4 bullet destroyed.
                        if (shot.active && player.active
                                && Utils.intersects(bullet.x, bullet.y, bullet.width, bullet.height, shot.x, shot.y, shot.width + 2, shot.height + 2)) {
                            bullet.destroyed = true;
                            playerBulletPool.release(shot);
                        }
                    }
                    bullet.counter++;
                    // Re-aims on every fifth frame of its first 59 frames and flies straight after
                    // that: counters 5, 10, ... 55 turn it toward the player, while 60 and later
                    // do not. It does not turn while the player is inactive.
                    if (bullet.counter % 5 == 0 && bullet.counter < 60 && player.active) {
                        bullet.aimAt(player.x - bullet.x, player.y - bullet.y);
                    }
                } else if (bullet.kind == 10) {
                    if (bullet.destroyed) {
                        continue;
                    }
                    // armoured homing missile: takes damage until its hp runs out
                    Object[] shots = playerBulletPool.getObjects();
                    for (int j = 0; j < shots.length; j++) {
                        Bullet shot = (Bullet) shots[j];
                        if (shot.active && player.active
                                && Utils.intersects(bullet.x, bullet.y, bullet.width, bullet.height, shot.x, shot.y, shot.width + 2, shot.height + 2)) {
                            playerBulletPool.release(shot);
                            // Each touching shot subtracts its damage, so several shots can land
                            // in one frame. At hp 0 or below the bullet is marked destroyed and is
                            // no longer tested.
                            bullet.hp -= shot.damage;
                            if (bullet.hp <= 0) {
                                bullet.destroyed = true;
                            }
                        }
                    }
                    bullet.counter++;
                    if (bullet.counter % 5 == 0 && bullet.counter < 60 && player.active) {
                        bullet.aimAt(player.x - bullet.x, player.y - bullet.y);
                    }
                } else if (bullet.kind == 6) {
                    bullet.counter++;
                } else if (bullet.kind == 7) {
                    // Kind 7 by counter: 0..5 is 20x30 with frame 0, 6..7 is 35x25 with frame 1,
                    // 8..29 is 35x50 with frame 2, and at 30 it is released.
                    if (bullet.counter < 6) {
                        bullet.width = 20;
                        bullet.height = 30;
                        bullet.frame = 0;
                    } else if (bullet.counter < 8) {
                        bullet.width = 35;
                        bullet.height = 25;
                        bullet.frame = 1;
                    } else if (bullet.counter < 30) {
                        bullet.width = 35;
                        bullet.height = 50;
                        bullet.frame = 2;
                    } else {
                        pool.release(bullet);
                    }
                    bullet.counter++;
                } else if (bullet.kind == 8) {
                    // Kind 8 keeps its spawn size until its counter passes 3, then shrinks: 4..7
                    // gives 10x10, 8..11 gives 7x7, and 12 on gives 4x4. This method does not
                    // raise its counter.
                    if (bullet.counter > 11) {
                        bullet.width = 4;
                        bullet.height = 4;
                    } else if (bullet.counter > 7) {
                        bullet.width = 7;
                        bullet.height = 7;
                    } else if (bullet.counter > 3) {
                        bullet.width = 10;
                        bullet.height = 10;
                    }
                }
                // Kind 11 moves by raw vx and vy with no speed factor and is released when
                // reachedEnd reports true; the screen bounds do not apply to it.
                if (bullet.kind == 11) {
                    if (bullet.reachedEnd()) {
                        pool.release(bullet);
                    } else {
                        bullet.x += bullet.vx;
                        bullet.y += bullet.vy;
                    }
                } else if (bullet.y <= 220 && bullet.x >= 0 && bullet.x <= 176 && bullet.y >= 0) {
                    // Other kinds move by speed times direction while inside 0..176 by 0..220, and
                    // are released on the first frame they are found outside.
                    bullet.x += bullet.speed * bullet.vx;
                    bullet.y += bullet.speed * bullet.vy;
                } else {
                    pool.release(bullet);
                }
            }
        }
    }

    /**
     * Takes a free explosion slot and places it at (x, y); drawGame animates every live explosion
     * and releases it.
     */
    public final void spawnExplosion(int x, int y) {
        Bullet explosion = (Bullet) explosionPool.obtain();
        explosion.setX(x);
        explosion.setY(y);
    }

    /**
     * Draws small enemies that need more than their own render. Non-collidable types 21, 22, 30
     * and 31 appear as two mirrored halves with a variant overlay and a flash, and collidable
     * types 29, 46, 47 and 48 use their own images. Beam damage for types 47 and 48 is applied
     * here, so it happens only where this method is called: for the small-enemy pool in stages 1
     * and 3.
     */
    private void drawSpecialEnemies(ObjectPool pool, Graphics g) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active) {
                if (!plane.isCollidable()) {
                    switch (plane.getEnemyType()) {
                        case 21:
                        case 22:
                        case 30:
                        case 31:
                            if (!plane.destroyed) {
                                // Turning toward the player happens here, during drawing, rather
                                // than in updateEnemies.
                                plane.aimAt(player.x - plane.x, player.y - plane.y);
                                // The image is one half of a symmetric sprite: the left half ends
                                // at plane.x and the mirrored copy starts there. counter % 2
                                // alternates slots 88 and 89 every frame.
                                g.drawImage(sprites[88 + plane.counter % 2], plane.x - sprites[88].getWidth(), plane.y - 12, Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(sprites[88 + plane.counter % 2], 0, 0, sprites[88].getWidth(), sprites[88].getHeight(), Sprite.TRANS_MIRROR,
                                        plane.x, plane.y - 12, Graphics.TOP | Graphics.LEFT);
                                int droneX = plane.x - sprites[88].getWidth();
                                int droneY = plane.y - 12;
                                // variant 0..7 picks one of eight overlay images placed over the
                                // left half; other values draw no overlay.
                                switch (plane.variant) {
                                    case 0:
                                        g.drawImage(sprites[101], droneX, droneY, 0);
                                        break;
                                    case 1:
                                        g.drawImage(sprites[102], droneX, droneY, 0);
                                        break;
                                    case 2:
                                        g.drawImage(sprites[171], droneX, droneY, 0);
                                        break;
                                    case 3:
                                        g.drawImage(sprites[172], droneX, droneY, 0);
                                        break;
                                    case 4:
                                        g.drawImage(sprites[173], droneX, droneY, 0);
                                        break;
                                    case 5:
                                        g.drawImage(sprites[174], droneX, droneY, 0);
                                        break;
                                    case 6:
                                        g.drawImage(sprites[175], droneX, droneY, 0);
                                        break;
                                    case 7:
                                        g.drawImage(sprites[176], droneX, droneY, 0);
                                        break;
                                    default:
                                        break;
                                }
                                plane.drawFlash(flashImage, g, plane.x - flashImage.getWidth(), plane.y - 12, Graphics.TOP | Graphics.LEFT);
                                plane.drawFlashRegion(flashImage, g, 0, 0, flashImage.getWidth(), flashImage.getHeight(), plane.x, plane.y - 12, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (plane.getEnemyType()) {
                        case 29:
                            if (!plane.destroyed) {
                                // Centred on the plane by subtracting half the image's width and
                                // height.
                                g.drawImage(sprites[87], plane.x - (sprites[87].getWidth() >> 1),
                                        plane.y - (sprites[87].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                plane.timer++;
                            }
                            break;
                        case 35:
                            if (!plane.destroyed) {
                                g.drawImage(sprites[95], plane.x, plane.y, Graphics.HCENTER | Graphics.VCENTER);
                                ((DirectGraphics) null)
                                        .drawImage(sprites[95], plane.x, plane.y - (sprites[95].getHeight() >> 1), 0, 8192);
                                g.setClip(0, 0, 176, 220);
                                break;
                            }
                            plane.timer++;
                            bossActive = false;
                            break;
                        case 46:
                            if (!plane.destroyed) {
                                // Same mirrored-halves drawing as the drones, centred vertically
                                // on plane.y, with the flash mask drawn the same way over it.
                                g.drawImage(bossBodyImage, plane.x - bossBodyImage.getWidth(), plane.y - (bossBodyImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(bossBodyImage, 0, 0, bossBodyImage.getWidth(), bossBodyImage.getHeight(), Sprite.TRANS_MIRROR, plane.x,
                                        plane.y - (bossBodyImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                plane.drawFlash(bossBodyMask, g, plane.x - bossBodyMask.getWidth(), plane.y - (bossBodyMask.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                plane.drawFlashRegion(bossBodyMask, g, 0, 0, bossBodyMask.getWidth(), bossBodyMask.getHeight(), plane.x,
                                        plane.y - (bossBodyMask.getHeight() >> 1), Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 47:
                            if (!plane.destroyed) {
                                if (!plane.isLaserOff()) {
                                    // beam from the emitter to the right edge of the screen
                                    for (int beamX = plane.x + 32; beamX < 178; beamX += 8) {
                                        // Beam tiles are 8 pixels apart. counter / 4 % 2 swaps
                                        // between two tile images every four frames, and the
                                        // emitter images swap the same way.
                                        g.drawImage(sprites[145 + plane.counter / 4 % 2], beamX, plane.y - 4, 0);
                                    }
                                    g.drawImage(sprites[143 + plane.counter / 4 % 2], plane.x + 16, plane.y - 4, 0);
                                    // The beam hurts when the player is to the right of the
                                    // emitter and their y values differ by less than player.height
                                    // + 8. A touching frame costs 3 hp, but hitPlayer makes the
                                    // player invincible, so the frames after it cost nothing until
                                    // invincibility ends.
                                    if (!invincible && player.x > plane.x && distance(player.y, plane.y) < player.height + 8) {
                                        player.hp -= 3;
                                        hitPlayer();
                                    }
                                }
                                g.drawImage(sprites[129 + plane.counter / 4 % 2], plane.x - 17, plane.y, Graphics.VCENTER | Graphics.LEFT);
                            }
                            break;
                        case 48:
                            if (!plane.destroyed) {
                                if (!plane.isLaserOff()) {
                                    // beam from the left edge of the screen to the emitter
                                    for (int beamX = 0; beamX < plane.x - 32; beamX += 8) {
                                        // Mirror of the case above: tiles run from x 0 to 32
                                        // pixels left of the emitter, and the emitter parts are
                                        // drawn mirrored through drawLaserEmitter.
                                        g.drawImage(sprites[145 + plane.counter / 4 % 2], beamX, plane.y - 4, 0);
                                    }
                                    drawLaserEmitter(g, 143 + plane.counter / 4 % 2, plane.x - 32, plane.y - 4);
                                    // Hurts a player to the left of the emitter, with the same
                                    // vertical range and the same 3 hp cost.
                                    if (!invincible && player.x < plane.x && distance(player.y, plane.y) < player.height + 8) {
                                        player.hp -= 3;
                                        hitPlayer();
                                    }
                                }
                                drawLaserEmitter(g, 129 + plane.counter / 4 % 2, plane.x - 17, plane.y);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws every live plane of the pool with its own render. Type 49, and types 50 and 55, also
     * get the two boss effects, placed at offsets taken from Layout so they follow the plane each
     * frame.
     */
    private void drawEnemies(ObjectPool pool, Graphics g) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active) {
                plane.render(g);
                switch (plane.getEnemyType()) {
                    case 49:
                        if (plane.isEffectVisible()) {
                            drawBossEffects(g, plane, Layout.bossEffectOffsets, -21);
                        }
                        break;
                    case 50:
                    case 55:
                        if (plane.isEffectVisible()) {
                            drawBossEffects(g, plane, Layout.finalBossEffectOffsets[plane.getLinkIndex()], Layout.finalBossEffectHeights[plane.getLinkIndex()]);
                        }
                        ((Effect) null).setX(plane.x - 5);
                        ((Effect) null).setY(plane.y);
                        ((AnimatedObject) null).update();
                        ((AnimatedObject) null).draw(g);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Plays the hit animation at each plane's hitX, hitY while its spark or laser-hit flag is set.
     * The effect frame runs 0..7 and picks cell frame % 4 of a four-cell strip (17 or 19 pixels
     * wide), so the cells cycle twice. After frame 7 both flags and the frame reset. Example:
     * frame 5 draws cell 1.
     */
    private void drawHitEffects(ObjectPool pool, Graphics g) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active) {
                if (plane.hasHitSpark()) {
                    g.drawRegion(sprites[61], 17 * (plane.getEffectFrame() % 4), 0, 17, 17, Sprite.TRANS_NONE, plane.hitX, plane.hitY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (plane.hasLaserHit()) {
                    g.drawRegion(laserHitImage, 19 * (plane.getEffectFrame() % 4), 0, 19, 17, Sprite.TRANS_NONE, plane.hitX, plane.hitY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (plane.hasLaserHit() || plane.hasHitSpark()) {
                    plane.setEffectFrame(plane.getEffectFrame() + 1);
                    if (plane.getEffectFrame() > 7) {
                        plane.setLaserHit(false);
                        plane.setHitSpark(false);
                        plane.setEffectFrame(0);
                    }
                }
            }
        }
    }

    /**
     * Places both boss effects at the given offsets from the plane and rewinds their action and
     * loop; drawBossEffects then moves and animates them with the plane.
     */
    public final void placeBossEffects(Plane plane, int[] offsets, int offsetY) {
        for (int i = 0; i < 2; i++) {
            bossEffects[i].setX(plane.x + offsets[i]);
            bossEffects[i].setY(plane.y + offsetY);
            bossEffects[i].setAction(0);
            bossEffects[i].setLoop(0);
        }
    }

    private void drawBossEffects(Graphics g, Plane plane, int[] offsets, int offsetY) {
        for (int i = 0; i < 2; i++) {
            bossEffects[i].setX(offsets[i] + plane.x);
            bossEffects[i].setY(offsetY + plane.y);
            bossEffects[i].update();
            bossEffects[i].draw(g);
        }
    }

    /**
     * For each live plane: advance its 0..15 counter, move it with update(pool), then fire if it
     * can and is not destroyed. A null pool is ignored.
     */
    private static void updateEnemies(ObjectPool pool) {
        if (pool == null) {
            return;
        }
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active) {
                plane.counter++;
                // Wrapping at 16 keeps counter / 4 % 2 toggling every four frames and counter % 2
                // every frame, which the drawing code relies on.
                if (plane.counter >= 16) {
                    plane.counter = 0;
                }
                plane.update(pool);
                if (plane.canFire() && !plane.destroyed) {
                    plane.shoot();
                }
            }
        }
    }

    /**
     * Moves live player bullets by vx and vy while they are on screen. A bullet may go half its
     * width past either side. It is released once it rises above y 2, falls below y 240, or goes
     * further out sideways.
     */
    private static void updatePlayerBullets(ObjectPool pool) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Bullet bullet = (Bullet) objects[i];
            if (bullet.active) {
                if (bullet.y >= 2 && bullet.x >= -(bullet.width >> 1) && bullet.x <= 176 + (bullet.width >> 1) && bullet.y <= 240) {
                    bullet.x += bullet.vx;
                    bullet.y += bullet.vy;
                } else {
                    pool.release(bullet);
                }
            }
        }
    }

    /**
     * Value 4 is drawn mirrored. drawGame passes the bullet's subKind here, and values 3 and 4
     * share sprite 12, so the two side shots face opposite ways.
     */
    private void drawPlayerBullet(Graphics g, int spriteIndex, int kind, int x, int y) {
        if (kind == 4) {
            g.drawRegion(sprites[spriteIndex], 0, 0, sprites[spriteIndex].getWidth(), sprites[spriteIndex].getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawImage(sprites[spriteIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Absolute difference of two ints.
     */
    private static int distance(int a, int b) {
        if (a >= b) {
            return a - b;
        }
        return b - a;
    }

    /**
     * Coming back into view during play opens the pause menu instead of resuming, with the cursor
     * on the second row after game over. Clearing hidden lets run's frame loop continue.
     */
    protected final void showNotify() {
        try {
            switch (gameState) {
                case 3:
                    if (gameOver) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 0;
                    }
                    menuFirstItem = menuCursor;
                    openPauseMenu();
                    break;
                default:
                    break;
            }
            hidden = false;
        } catch (Exception e) {
            System.out.println("showNotify..error!!");
        }
    }

    /**
     * Leaving view stops sound effects if sound is on and sets hidden, which stops run's updates
     * until showNotify.
     */
    protected final void hideNotify() {
        try {
            if (soundFlags[1] == 1) {
                stopSoundEffects();
            }
            hidden = true;
        } catch (Exception e) {
            System.out.println("hideNotify exception!!!");
        }
    }

    /**
     * Entry point called from outside this class. It switches to full screen and resets the weapon
     * slots. It then enters loading state 10 with job 1 before starting the frame thread, so the
     * first frame already loads the main resources; that job ends on the title screen.
     */
    protected final void startGame() {
        setFullScreenMode(true);
        weaponSlots = new int[5];
        for (int i = 0; i < 5; i++) {
            weaponSlots[i] = 0;
        }
        weaponSlots[0] = 3;
        weaponSlots[1] = 4;
        weaponSlots[2] = 5;
        for (int i = 3; i < 5; i++) {
            weaponSlots[i] = 0;
        }
        threadRunning = true;
        gameState = 10;
        loadTarget = 1;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads the title picture; a failure is printed and ignored.
     */
    private void loadTitle() {
        try {
            titleImages[0] = ImageLoader.load("/title.png");
        } catch (Exception e) {
            System.out.println("loadTitle..error!!!!!!");
        }
    }

    /**
     * Picks the panel origin for three cases: the pause menu, the high-score panel (state 8), or
     * the help and about panels. Each origin includes menuOffsetX, so the panel slides with it.
     */
    private void drawPanel(Graphics g, int width, int height, boolean pauseMenu) {
        if (pauseMenu) {
            fillPanel(g, menuOffsetX + (-width + (129 - Layout.pausePanel[0])) + 25, 60 + Layout.pausePanel[1] - 60, width, height);
            return;
        }
        if (gameState == 8) {
            fillPanel(g, menuOffsetX + Layout.scorePanel[0] + 5, 60 + Layout.scorePanel[1] - 70, width, height);
            return;
        }
        fillPanel(g, menuOffsetX + Layout.menuPanel[0] - 30, 60 + Layout.menuPanel[1] - 90, width, height);
    }

    /**
     * Tiles menuImages[1] on a 50-pixel grid, shifted up and left by (10, 20), with four extra
     * rows and columns, and clips it to the panel. Example: width 120 gives 120 / 50 + 4 = 6
     * columns. The clip is then reset to the full 176x220 screen.
     */
    private void fillPanel(Graphics g, int x, int y, int width, int height) {
        int columns = width / 50 + 4;
        int rows = height / 50 + 4;
        g.setClip(x, y, width, height);
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                g.drawImage(menuImages[1], x + column * 50 - 10, y + row * 50 - 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    private void updateScrollPage() {
        // Key bit 2 starts closing the panel and resets its scroll. Keys 16 and 8 scroll by 10
        // within 0..160, except on the high-score panel (state 8), which does not scroll.
        if (isKeyPressed(2)) {
            scrollOffset = 0;
            showCancelButton = false;
            menuOpening = false;
        }
        if (gameState != 8) {
            if (isKeyPressed(16)) {
                scrollOffset += 10;
                if (scrollOffset > 160) {
                    scrollOffset = 160;
                }
            }
            if (isKeyPressed(8)) {
                scrollOffset -= 10;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Puts the pause panel off-screen at 376 and sets it opening, so state 13 slides it in to 47;
     * the OK label is shown.
     */
    private void openPauseMenu() {
        menuOpening = true;
        stopMusic();
        menuOffsetX = 376;
        showOkButton = true;
        gameState = 13;
    }

    /**
     * Frame thread started by startGame. The outer loop runs until threadRunning clears, and the
     * inner loop does one frame per pass while the canvas is visible.
     */
    public final void run() {
        while (threadRunning) {
            // Exit is noticed only in the outer loop. That is why the exit prompt also sets
            // hidden: it ends the inner loop so this check is reached.
            if (exitRequested) {
                System.out.println("is hear!!!!!!");
                threadRunning = false;
                Midlet.quit();
            }
            while (!hidden) {
                long frameStart = System.currentTimeMillis();
                // Key events arrive on the UI thread in any order, so the masks are latched once
                // per frame, under the lock queueKey takes. Every check in this frame then sees the
                // same key state.
                synchronized (this) {
                    pressedKeys = pendingPressed;
                    releasedKeys = pendingReleased;
                    heldKeys = (pendingPressed | heldKeys) & ~pendingReleased;
                    pendingPressed = 0;
                    pendingReleased = 0;
                }
                globalFrame++;
                if (globalFrame > 65536) {
                    globalFrame = 0;
                }
                switch (gameState) {
                    case 2:
                        // The menu slides in by 15 per frame and snaps to 0 once it would pass it:
                        // from -200 it reaches -5, then 10, then 0. menuFrame counts the frames
                        // after that.
                        if (menuOffsetX < 0) {
                            menuOffsetX += 15;
                        } else {
                            menuOffsetX = 0;
                            menuFrame++;
                        }
                        // With the exit prompt open, key bit 2 closes it, and bits 1 or 2048 save
                        // the scores and end the program. The cursor and selection code below
                        // still runs in the same frame.
                        if (exitDialogShown) {
                            if (isKeyPressed(2)) {
                                exitDialogShown = false;
                            }
                            if (isKeyPressed(1) || isKeyPressed(2048)) {
                                stopMusic();
                                saveRecords();
                                hidden = true;
                                exitRequested = true;
                            }
                        }
                        // Bits 8 or 256 move up and 16 or 8192 move down, wrapping within the five
                        // rows; bits 1, 4 or 2048 select. Only one of these is handled per frame,
                        // in that order.
                        if (isKeyPressed(8) || isKeyPressed(256)) {
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 4;
                            }
                        } else if (isKeyPressed(16) || isKeyPressed(8192)) {
                            menuCursor++;
                            if (menuCursor > 4) {
                                menuCursor = 0;
                            }
                        } else if (isKeyPressed(1) || isKeyPressed(4) || isKeyPressed(2048)) {
                            // Row 0 starts the story (state 17), rows 1 to 3 open the panels of
                            // states 6, 8 and 7, and row 4 opens the exit prompt.
                            switch (menuCursor) {
                                case 0:
                                    gameState = 17;
                                    break;
                                case 1:
                                    menuOpening = true;
                                    showCancelButton = true;
                                    gameState = 6;
                                    break;
                                case 2:
                                    menuOpening = true;
                                    showCancelButton = true;
                                    gameState = 8;
                                    break;
                                case 3:
                                    menuOpening = true;
                                    showCancelButton = true;
                                    gameState = 7;
                                    break;
                                case 4:
                                    exitDialogShown = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        // While the hint is shown, none of the play logic below runs; only the key
                        // bit 4 check after this block does.
                        if (!showHint) {
                            // The bomb animation lasts 34 frames: the timer rises from 0 each
                            // frame, and both bomb flags clear once it passes 33.
                            if (player.isBombAnimating()) {
                                player.setBombTimer(player.getBombTimer() + 1);
                                if (player.getBombTimer() > 33) {
                                    player.setBombing(false);
                                    player.setBombAnimating(false);
                                }
                            } else {
                                player.setBombTimer(0);
                            }
                            // Game over hands control to the pause menu with the resume row
                            // hidden, and the break skips the rest of the frame.
                            if (gameOver) {
                                menuCursor = 1;
                                menuFirstItem = menuCursor;
                                openPauseMenu();
                                break;
                            }
                            // Pausing does not break: the rest of this frame still runs before
                            // state 13 takes over.
                            if (isKeyPressed(1)) {
                                menuCursor = 0;
                                menuFirstItem = menuCursor;
                                openPauseMenu();
                            }
                            // During the fly-out the player rises 10 pixels per frame and neither
                            // steers nor fires.
                            if (playerFlyingOut) {
                                flyOutActive = true;
                                player.y -= 10;
                            } else {
                                player.handleInput();
                                // No volley is fired while the pool reports more objects in use
                                // than it holds.
                                if (playerBulletPool.getUsedCount() > playerBulletPool.getCapacity()) {
                                    System.out.println("makeDBullet..there is no used object!!!!!!!");
                                } else if (!isKeyHeld(2048) && !specialGauge.isCharging() && !specialGauge.isFiring() && !player.isBombAnimating()
                                        && !player.destroyed && fireCooldown > 4 && gameState != 2) {
                                    // Firing is automatic. It is held back while key bit 2048 is
                                    // held, while the gauge charges or fires, during a bomb, after
                                    // the player is destroyed, and until fireCooldown passes 4.
                                    fireCooldown = 0;
                                    // player.kind is the power level, raised by pickups and
                                    // lowered by hits. Levels 0 and 1 fire one bullet each with
                                    // different arguments, and level 2 fires three, so a level-2
                                    // volley needs three free bullets.
                                    switch (player.kind) {
                                        case 0:
                                            ((Bullet) playerBulletPool.obtain()).launch(20, 20, 3, 0);
                                            break;
                                        case 1:
                                            ((Bullet) playerBulletPool.obtain()).launch(20, 20, 5, 1);
                                            break;
                                        case 2:
                                            ((Bullet) playerBulletPool.obtain()).launch(20, 20, 7, 2);
                                            ((Bullet) playerBulletPool.obtain()).launch(25, 43, 3, 3);
                                            ((Bullet) playerBulletPool.obtain()).launch(25, 43, 3, 4);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Order within a play frame: player bullets, enemies, spawns, enemy
                            // bullets and pickups move first. Damage is resolved once everything
                            // has moved, followed by boss fire points, player collisions and
                            // pickup collection.
                            updatePlayerBullets(playerBulletPool);
                            // Only the pools of the loaded stage are updated, because the other
                            // stages' pools are null.
                            switch (currentStage) {
                                case 1:
                                    updateEnemies(battlePlanePool);
                                    updateEnemies(attackPlanePool);
                                    break;
                                case 2:
                                    updateEnemies(towerPool);
                                    updateEnemies(attackPlanePool);
                                    updateEnemies(firePlanePool);
                                    break;
                                case 3:
                                    updateEnemies(batPlanePool);
                                    break;
                                default:
                                    break;
                            }
                            updateEnemies(smallEnemyPool);
                            updateEnemies(midBossPool);
                            updateEnemies(null);
                            // Spawning stops once the stage is cleared. The loop below drains
                            // every entry whose tick equals timelineTick, so several enemies may
                            // share a tick. Entries are expected in ascending tick order.
                            if (!stageCleared) {
                                // spawn every enemy scheduled for the current tick
                                while (stageTimetable[currentStage - 1][timelineIndex] == timelineTick) {
                                    System.out.println("run function!!!!!!!!!!");
                                    System.out.println("t==" + timelineIndex);
                                    System.out.println("_time==" + timelineTick);
                                    System.out.println("TIME_SHOW[" + (currentStage - 1) + "][" + timelineIndex + "]==="
                                            + stageTimetable[currentStage - 1][timelineIndex]);
                                    System.out.println("call makeEnemy function!!!!!!!!");
                                    System.out.println("              ");
                                    // Counted before the capacity checks, so killPercent is based
                                    // on scheduled enemies, including any dropped below.
                                    totalEnemiesSpawned++;
                                    spawn: {
                                        // Capacity guards: if the small-enemy pool, or the
                                        // battle-plane or tower pool when loaded, reports more in
                                        // use than it holds, this entry is dropped. timelineIndex
                                        // still advances below.
                                        if (smallEnemyPool.getUsedCount() > smallEnemyPool.getCapacity()) {
                                            System.out.println("makeEnemy..there is no used object!!!!!!!");
                                        } else if ((battlePlanePool == null || battlePlanePool.getUsedCount() <= battlePlanePool.getCapacity())
                                                && (towerPool == null || towerPool.getUsedCount() <= towerPool.getCapacity())) {
                                            // Byte 3 of the move script selects the enemy type.
                                            // The other spawn arguments are fixed per type and
                                            // passed to Plane.spawn together with the script.
                                            switch (enemyMoves[timelineIndex][3]) {
                                                case 29:
                                                    ((Plane) smallEnemyPool.obtain()).spawn(enemyMoves[timelineIndex], 16, 8, 4, 1, 4, 4000);
                                                    break spawn;
                                                case 30:
                                                    ((Plane) smallEnemyPool.obtain()).spawn(enemyMoves[timelineIndex], 24, 25, 2, 4, 0, 4370);
                                                    break spawn;
                                                case 31:
                                                    ((Plane) smallEnemyPool.obtain()).spawn(enemyMoves[timelineIndex], 24, 25, 2, 4, 0, 4700);
                                                    break spawn;
                                                case 32:
                                                case 52:
                                                case 53:
                                                    ((Plane) battlePlanePool.obtain()).spawn(enemyMoves[timelineIndex], 67, 40, 3, 7, 6, 4930);
                                                    break spawn;
                                                case 33:
                                                case 54:
                                                    ((Plane) attackPlanePool.obtain()).spawn(enemyMoves[timelineIndex], 25, 24, 4, 7, 6, 4240);
                                                    break spawn;
                                                case 34: {
                                                    // A mid-boss sets midBossActive, which stops the
                                                    // scroll and loops the timeline until
                                                    // onMidBossDefeated clears it.
                                                    Plane plane = (Plane) midBossPool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 20, 18, 2, 345, 7, 40000);
                                                    plane.setEntering(true);
                                                    plane.setVisible(true);
                                                    midBossActive = true;
                                                    break spawn;
                                                }
                                                case 35: {
                                                    Plane plane = (Plane) ((ObjectPool) null).obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 39, 15, 5, 460, 7, 85000);
                                                    plane.setEntering(true);
                                                    plane.setVisible(true);
                                                    bossActive = true;
                                                    plane.frame = 0;
                                                    break spawn;
                                                }
                                                case 37:
                                                case 59: {
                                                    Plane plane = (Plane) towerPool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 10, 21, 0, 15, 0, 5350);
                                                    plane.subKind = 0;
                                                    plane.frame = 0;
                                                    break spawn;
                                                }
                                                case 38: {
                                                    Plane plane = (Plane) firePlanePool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 11, 16, 3, 15, 0, 5700);
                                                    plane.frame = 0;
                                                    break spawn;
                                                }
                                                case 39:
                                                    ((Plane) attackPlanePool.obtain()).spawn(enemyMoves[timelineIndex], 25, 25, 4, 15, 6, 5930);
                                                    break spawn;
                                                case 41: {
                                                    Plane plane = (Plane) midBossPool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 35, 27, 2, 345, 0, 57000);
                                                    plane.setEntering(true);
                                                    plane.setVisible(true);
                                                    midBossActive = true;
                                                    if (gameOver) {
                                                        break;
                                                    }
                                                    break spawn;
                                                }
                                                case 42:
                                                    break;
                                                case 44: {
                                                    Plane plane = (Plane) batPlanePool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 17, 17, 2, 15, 5, 6350);
                                                    plane.frame = 2;
                                                    plane.subKind = 0;
                                                    break spawn;
                                                }
                                                case 46: {
                                                    Plane plane = (Plane) smallEnemyPool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 10, 10, 4, 10, 6, 6390);
                                                    plane.frame = 0;
                                                    break spawn;
                                                }
                                                case 49: {
                                                    Plane plane = (Plane) midBossPool.obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 20, 20, 3, 370, 11, 67000);
                                                    plane.setEntering(true);
                                                    plane.setVisible(true);
                                                    midBossActive = true;
                                                    plane.attackStep = 0;
                                                    plane.subKind = 0;
                                                    break spawn;
                                                }
                                                case 50: {
                                                    Plane plane = (Plane) ((ObjectPool) null).getFirst();
                                                    plane.initType((byte) 50);
                                                    plane.setScriptIndex(timelineIndex);
                                                    plane.setPattern(2);
                                                    plane.setPatternTimer(0);
                                                    bossActive = true;
                                                    break spawn;
                                                }
                                                case 55: {
                                                    Plane plane = (Plane) ((ObjectPool) null).obtain();
                                                    plane.spawn(enemyMoves[timelineIndex], 18, 23, 2, 650, 12, 150000);
                                                    plane.setEntering(true);
                                                    plane.setVisible(true);
                                                    finalBossActive = true;
                                                    plane.frame = 0;
                                                    break spawn;
                                                }
                                                default:
                                                    break spawn;
                                            }
                                            // type 42, and type 41 after game over
                                            Plane boss = (Plane) ((ObjectPool) null).obtain();
                                            boss.spawn(enemyMoves[timelineIndex], 39, 24, 4, 720, 10, 100000);
                                            boss.setEntering(true);
                                            boss.setVisible(true);
                                            boss.frame = 0;
                                            bossActive = true;
                                            boss.setAttackEnabled(false);
                                            boss.setMoveEnabled(false);
                                        }
                                    }
                                    // Moves to the next entry whether or not an enemy was placed.
                                    timelineIndex++;
                                }
                            }
                            updateEnemyBullets(enemyBulletPool);
                            updatePickups(pickupPool);
                            // One damage source per frame: the laser while it fires, else the
                            // bomb, else ordinary bullets. Each branch covers the same set of
                            // pools.
                            if (specialGauge.isFiring()) {
                                switch (currentStage) {
                                    case 1:
                                        checkLaserHitsByBox(battlePlanePool);
                                        checkLaserHitsByBox(attackPlanePool);
                                        break;
                                    case 2:
                                        checkLaserHitsByBox(towerPool);
                                        checkLaserHitsByBox(attackPlanePool);
                                        checkLaserHitsByBox(firePlanePool);
                                        break;
                                    case 3:
                                        checkLaserHitsByBox(batPlanePool);
                                        break;
                                    default:
                                        break;
                                }
                                checkLaserHits(smallEnemyPool);
                                checkLaserHitsByBox(midBossPool);
                                checkLaserHitsByBox(null);
                                // The laser also releases the enemy bullets it touches.
                                laserClearBullets(enemyBulletPool);
                            } else if (player.isBombing()) {
                                switch (currentStage) {
                                    case 1:
                                        bombDamage(battlePlanePool);
                                        bombDamage(attackPlanePool);
                                        break;
                                    case 2:
                                        bombDamage(towerPool);
                                        bombDamage(attackPlanePool);
                                        bombDamage(firePlanePool);
                                        break;
                                    case 3:
                                        bombDamage(batPlanePool);
                                        break;
                                    default:
                                        break;
                                }
                                bombDamage(smallEnemyPool);
                                bombDamage(midBossPool);
                                bombDamage(null);
                                // On each frame the bomb is active, every live enemy bullet is
                                // released and every live, unshielded enemy loses 3 hp.
                                bombClearBullets(enemyBulletPool);
                            } else {
                                switch (currentStage) {
                                    case 1:
                                        checkBulletHitsByBox(battlePlanePool);
                                        checkBulletHitsByBox(attackPlanePool);
                                        break;
                                    case 2:
                                        checkBulletHitsByBox(towerPool);
                                        checkBulletHitsByBox(attackPlanePool);
                                        checkBulletHitsByBox(firePlanePool);
                                        break;
                                    case 3:
                                        checkBulletHitsByBox(batPlanePool);
                                        break;
                                    default:
                                        break;
                                }
                                checkBulletHits(smallEnemyPool);
                                checkBulletHitsByBox(midBossPool);
                                checkBulletHitsByBox(null);
                            }
                            updateBossFirePoints(midBossPool);
                            updateBossFirePoints(null);
                            checkPlayerCollisions();
                            collectPickups();
                            // Cleared before the branch below, so it is true only on frames that
                            // scroll.
                            scrollThisFrame = false;
                            // While a mid-boss lives, the scroll stops but timelineTick keeps
                            // counting. Once the tick passes the loop end it jumps back, replaying
                            // the same spawns.
                            if (midBossActive) {
                                if (timelineTick > loopEndTicks[currentStage - 1]) {
                                    timelineTick = loopStartTicks[currentStage - 1];
                                    timelineIndex = loopStartIndices[currentStage - 1];
                                }
                            } else if (!stageCleared) {
                                stageTicks++;
                                remainingTicks--;
                                bgScroll++;
                                if (bgScroll >= 40) {
                                    bgScroll = 0;
                                }
                                scrollThisFrame = true;
                            } else {
                                // After the stage is cleared the scroll stops and endTimer counts:
                                // the fly-out starts after 150 frames and the result screen after
                                // 175.
                                endTimer++;
                                if (endTimer > 150) {
                                    playerFlyingOut = true;
                                    specialGauge.reset();
                                }
                                if (endTimer > 175) {
                                    playerFlyingOut = false;
                                    // Set to -1 so the increment at the end of this frame leaves
                                    // timelineTick at 0, which state 4 uses to run its setup once.
                                    timelineTick = -1;
                                    resultAnimStep = 0;
                                    titleImages[0] = ImageLoader.load("/title.png");
                                    gameState = 4;
                                    showOkButton = true;
                                    stopMusic();
                                }
                            }
                            timelineTick++;
                            if (flyOutActive) {
                                animTicks++;
                            }
                            fireCooldown++;
                            break;
                        }
                        // Key bit 4 closes the hint and drops titleImages[2].
                        if (isKeyPressed(4)) {
                            showHint = false;
                            titleImages[2] = null;
                        }
                        break;
                    case 4:
                        stopMusic();
                        // First result frame only: computes the stage bonus, adds it to the score
                        // with a cap of 9999999, and primes the timer so the first line shows at
                        // once.
                        if (timelineTick == 0) {
                            // Integer division truncates: 29 kills out of 40 spawned gives 72, not
                            // 72.5.
                            killPercent = enemiesKilled * 100 / totalEnemiesSpawned;
                            killScore = killPercent * 100 * currentStage;
                            healthScore = (player.hp + 1) * 200 * currentStage;
                            previousScore = player.score;
                            player.score = previousScore + killScore + healthScore;
                            if (player.score > 9999999) {
                                player.score = 9999999;
                            }
                            resultTimer = 7;
                            // advanceStage changes currentStage here, so the later checks in this
                            // state see the next stage. After stage 3 the score is recorded
                            // instead, and lastStage becomes equal to currentStage.
                            if (currentStage != 3) {
                                advanceStage();
                            } else {
                                lastStage = currentStage;
                                insertHighScore();
                                saveRecords();
                            }
                        }
                        // OK reveals every line and picks what follows. After stage 3
                        // (currentStage and lastStage both 3) the ending starts at once, with
                        // unload job 3 pending until finishEnding enters loading. Otherwise job 2
                        // loads the next stage and play resumes when it finishes.
                        if (isKeyPressed(1)) {
                            resultAnimStep = 11;
                            if (currentStage == 3 && lastStage == 3) {
                                allStagesCleared = true;
                            }
                            if (allStagesCleared) {
                                if (currentStage == 3) {
                                    gameState = 18;
                                    endingLines = wrapText(largeFont,
                                            "\u7a7a\u519b\u4e0a\u5c09\u83b7\u5f97\u4e86\u6700\u7ec8\u7684\u80dc\u5229\uff0c\u5c06\u4fb5\u7565\u8005\u6210\u529f\u7684\u51fb\u9000\uff01\u4e16\u754c\u53c8\u6062\u590d\u4e86\u5f80\u65e5\u7684\u548c\u5e73\uff0c\u4eba\u6c11\u662f\u6c38\u8fdc\u4e0d\u53ef\u6218\u80dc\u7684\uff01",
                                            116);
                                    menuCursor = 0;
                                    loadTarget = 3;
                                    nextState = 18;
                                } else {
                                    menuCursor = 0;
                                    loadTarget = 3;
                                    nextState = 10;
                                }
                            } else {
                                loadTarget = 2;
                                nextState = 10;
                            }
                            hideOkButton();
                        }
                        // Once the OK label is hidden, this frame switches to nextState, restores
                        // the player to 16 hp at (88, 180), and sets timelineTick to -1.
                        if (!showOkButton) {
                            gameState = nextState;
                            respawnPlayer();
                            timelineTick = -1;
                        }
                        // Every third frame reveals one more line.
                        if (resultTimer > 2) {
                            resultAnimStep++;
                            resultTimer = 0;
                        }
                        resultTimer++;
                        timelineTick++;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        // Opening slides the panel right to 0. Closing slides it left to -200 and
                        // then returns to the main menu with its animation restarted.
                        if (menuOpening) {
                            if (menuOffsetX < 0) {
                                menuOffsetX += 15;
                            } else {
                                menuOffsetX = 0;
                            }
                        } else if (menuOffsetX > -200) {
                            menuOffsetX -= 15;
                        } else {
                            menuOffsetX = -200;
                            gameState = 2;
                            menuFrame = 0;
                        }
                        updateScrollPage();
                        break;
                    case 10:
                        loadStep++;
                        // loadProgress gains one on every seventh frame below step 97, which makes
                        // 13 increments per job.
                        if (loadStep % 7 == 0 && loadStep < 97) {
                            loadProgress++;
                        }
                        // Once a job reports done, ten more frames pass before the switch to
                        // nextState, and all loading counters are cleared for the next job.
                        if (loadingDone) {
                            loadWait++;
                            if (loadWait > 10) {
                                loadTarget = 0;
                                loadProgress = 0;
                                loadStep = 0;
                                gameState = nextState;
                                loadWait = 0;
                                loadingDone = false;
                            }
                        }
                        // One case per job. Because loadStep rises once per frame, each step of a
                        // job runs on its own frame, spreading the work over 100 frames.
                        switch (loadTarget) {
                            case 1:
                                // main resources, loaded in steps
                                try {
                                    switch (loadStep) {
                                        case 10:
                                            // Row sizes come from the cumulative counts in
                                            // Config.timetableCounts, one step before
                                            // loadTimetable fills the rows. High scores are read
                                            // at the same step.
                                            stageTimetable[0] = new short[Config.timetableCounts[1]];
                                            stageTimetable[1] = new short[Config.timetableCounts[2] - Config.timetableCounts[1]];
                                            stageTimetable[2] = new short[Config.timetableCounts[0] - Config.timetableCounts[2]];
                                            loadRecords();
                                            break;
                                        case 20:
                                            loadTimetable("/TIME_SHOW.dat", stageTimetable);
                                            smallEnemies = new Plane[15];
                                            for (int i = 0; i < 15; i++) {
                                                smallEnemies[i] = new Plane();
                                            }
                                            smallEnemyPool = new ObjectPool(smallEnemies);
                                            break;
                                        case 40:
                                            // The player gets the loaded animation first, then its
                                            // default animation, and init runs last.
                                            player = PlayerPlane.getInstance();
                                            animData = Animation.load("/aircraft.anu", false, ImageLoader.getCache());
                                            player.setAnimation(animData);
                                            player.setAnimation(player.getDefaultAnimation());
                                            player.init();
                                            animData = null;
                                            loadTitle();
                                            break;
                                        case 60:
                                            sprites[12] = Image.createImage("/001001.png");
                                            sprites[10] = Image.createImage("/001003.png");
                                            sprites[13] = Image.createImage("/001103.png");
                                            sprites[47] = Image.createImage("/003101.png");
                                            sprites[32] = Image.createImage("/002001.png");
                                            sprites[33] = Image.createImage("/002002.png");
                                            sprites[66] = Image.createImage("/007001.png");
                                            sprites[39] = Image.createImage("/005001.png");
                                            // Several slots share one image object instead of
                                            // holding copies, so setting one of them to null does
                                            // not free the picture while another slot still refers
                                            // to it.
                                            sprites[48] = sprites[47];
                                            sprites[226] = sprites[225];
                                            sprites[49] = sprites[47];
                                            sprites[227] = sprites[225];
                                            sprites[19] = sprites[20];
                                            sprites[38] = sprites[39];
                                            sprites[40] = sprites[39];
                                            sprites[42] = sprites[41];
                                            sprites[44] = sprites[43];
                                            specialGauge = SpecialGauge.getInstance();
                                            specialGauge.init();
                                            animData = Animation.load("/explosion.anu", true, ImageLoader.getCache());
                                            playerExplosion = new Effect(animData, 0, 0);
                                            playerExplosion.setAction(0);
                                            animData = null;
                                            explosionImage = Image.createImage("/emyExplosion.png");
                                            explosionEffects = new Bullet[15];
                                            for (int i = 0; i < 15; i++) {
                                                explosionEffects[i] = new Bullet();
                                            }
                                            explosionPool = new ObjectPool(explosionEffects);
                                            sprites[61] = Image.createImage("/006001.png");
                                            laserHitImage = ImageLoader.load("/laserHit.png");
                                            sprites[75] = Image.createImage("/011001.png");
                                            sprites[76] = Image.createImage("/011201.png");
                                            bossBulletImage = ImageLoader.load("/bossB.png");
                                            midBossBulletImage = ImageLoader.load("/midBossB.png");
                                            bossMainBulletImage = ImageLoader.load("/bossM.png");
                                            break;
                                        case 80:
                                            sprites[51] = ImageLoader.load("/004101.png");
                                            sprites[52] = ImageLoader.load("/004102.png");
                                            mapImage1 = ImageLoader.load("/ditu01.png");
                                            uiImages[0] = ImageLoader.load("/004301.png");
                                            hudSheet = ImageLoader.load("/gameUi.png");
                                            sprites[57] = ImageLoader.load("/004501.png");
                                            sprites[58] = ImageLoader.load("/004502.png");
                                            menuImages[1] = ImageLoader.load("/menuB.png");
                                            menuImages[2] = ImageLoader.load("/menuArr.png");
                                            menuImages[5] = ImageLoader.load("/arr.png");
                                            titleImages[0] = ImageLoader.load("/title.png");
                                            okCancelImage = ImageLoader.load("/okCancel.png");
                                            break;
                                        case 90:
                                            playerBullets = new Bullet[25];
                                            for (int i = 0; i < 25; i++) {
                                                playerBullets[i] = new Bullet();
                                            }
                                            playerBulletPool = new ObjectPool(playerBullets);
                                            pickupItems = new Pickup[5];
                                            for (int i = 0; i < 5; i++) {
                                                pickupItems[i] = new Pickup();
                                            }
                                            pickupPool = new ObjectPool(pickupItems);
                                            break;
                                        // Main loading ends on the title screen, with its slide
                                        // restarted.
                                        case 100:
                                            titlePhase = 0;
                                            loadingDone = true;
                                            nextState = 11;
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    System.out.println("loadMianInterFace..error!!!!!");
                                }
                                break;
                            case 2:
                                // resources of the current stage, loaded in steps
                                try {
                                    switch (loadStep) {
                                        case 20:
                                            // The title image is dropped while a stage is played;
                                            // the end of the stage and unloadStep load it again.
                                            titleImages[0] = null;
                                            break;
                                        case 40:
                                            // Slot 87 is used by every stage; the other images
                                            // depend on currentStage.
                                            sprites[87] = Image.createImage("/040101.png");
                                            switch (currentStage) {
                                                case 1:
                                                    sprites[88] = Image.createImage("/040201_a.png");
                                                    sprites[89] = Image.createImage("/040201_b.png");
                                                    sprites[101] = Image.createImage("/040901.png");
                                                    sprites[102] = Image.createImage("/040902.png");
                                                    sprites[171] = Image.createImage("/r11.png");
                                                    sprites[172] = Image.createImage("/r12.png");
                                                    sprites[173] = Image.createImage("/r13.png");
                                                    sprites[174] = Image.createImage("/r14.png");
                                                    sprites[175] = Image.createImage("/r15.png");
                                                    sprites[176] = Image.createImage("/r16.png");
                                                    break;
                                                case 2:
                                                    for (int i = 0; i < 4; i++) {
                                                        fireImages[i] = Image.createImage("/fire0" + (i + 1) + ".png");
                                                    }
                                                    break;
                                                case 3:
                                                    bossBodyImage = ImageLoader.load("/060401.png");
                                                    sprites[129] = Image.createImage("/060501.png");
                                                    sprites[130] = Image.createImage("/060503.png");
                                                    sprites[143] = Image.createImage("/061001.png");
                                                    sprites[144] = Image.createImage("/061002.png");
                                                    sprites[145] = Image.createImage("/061101.png");
                                                    sprites[146] = Image.createImage("/061102.png");
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 60:
                                            switch (currentStage) {
                                                case 1:
                                                    // Masks are built one step after their source
                                                    // images. Stage 1 also turns on the hint that
                                                    // freezes play until it is dismissed.
                                                    flashImage = Utils.createMask(sprites[88], 0xffffff);
                                                    showHint = true;
                                                    break;
                                                case 3:
                                                    bossBodyMask = Utils.createMask(bossBodyImage, 0xffffff);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 80:
                                            switch (currentStage) {
                                                case 1:
                                                    // All planes of one kind share a single animation
                                                    // object, which is loaded once and then cleared from
                                                    // animData.
                                                    battlePlanes = new Plane[6];
                                                    animData = Animation.load("/battlePlane.anu", false, ImageLoader.getCache());
                                                    for (int i = 0; i < 6; i++) {
                                                        battlePlanes[i] = new Plane();
                                                        battlePlanes[i].setAnimation(animData);
                                                    }
                                                    battlePlanePool = new ObjectPool(battlePlanes);
                                                    animData = null;
                                                    attackPlanes = new Plane[6];
                                                    animData = Animation.load("/attackPlane.anu", false, ImageLoader.getCache());
                                                    for (int i = 0; i < 6; i++) {
                                                        attackPlanes[i] = new Plane();
                                                        attackPlanes[i].setAnimation(animData);
                                                    }
                                                    attackPlanePool = new ObjectPool(attackPlanes);
                                                    animData = null;
                                                    animData = Animation.load("/firstMiddleBoss.anu", true, ImageLoader.getCache());
                                                    midBosses[0] = new Plane();
                                                    midBosses[0].setAnimation(animData);
                                                    midBossPool = new ObjectPool(midBosses);
                                                    animData = null;
                                                    break;
                                                case 2:
                                                    towers = new Plane[12];
                                                    animData = Animation.load("/tower.anu", false, ImageLoader.getCache());
                                                    for (int i = 0; i < 12; i++) {
                                                        towers[i] = new Plane();
                                                        towers[i].setAnimation(animData);
                                                    }
                                                    towerPool = new ObjectPool(towers);
                                                    animData = null;
                                                    attackPlanes = new Plane[6];
                                                    animData = Animation.load("/attackPlane.anu", false, ImageLoader.getCache());
                                                    for (int i = 0; i < 6; i++) {
                                                        attackPlanes[i] = new Plane();
                                                        attackPlanes[i].setAnimation(animData);
                                                    }
                                                    attackPlanePool = new ObjectPool(attackPlanes);
                                                    animData = null;
                                                    firePlanes = new Plane[4];
                                                    animData = Animation.load("/firePlane.anu", false, ImageLoader.getCache());
                                                    for (int i = 0; i < 4; i++) {
                                                        firePlanes[i] = new Plane();
                                                        firePlanes[i].setAnimation(animData);
                                                    }
                                                    firePlanePool = new ObjectPool(firePlanes);
                                                    animData = null;
                                                    animData = Animation.load("/secMidBoss.anu", false, ImageLoader.getCache());
                                                    midBosses[0] = new Plane();
                                                    midBosses[0].setAnimation(animData);
                                                    midBossPool = new ObjectPool(midBosses);
                                                    animData = null;
                                                    break;
                                                case 3:
                                                    batPlanes = new Plane[8];
                                                    animData = Animation.load("/batPlane.anu", false, ImageLoader.getCache());
                                                    for (int i = 0; i < 8; i++) {
                                                        batPlanes[i] = new Plane();
                                                        batPlanes[i].setAnimation(animData);
                                                    }
                                                    batPlanePool = new ObjectPool(batPlanes);
                                                    animData = null;
                                                    animData = Animation.load("/trdMidBoss.anu", false, ImageLoader.getCache());
                                                    midBosses[0] = new Plane();
                                                    midBosses[0].setAnimation(animData);
                                                    midBossPool = new ObjectPool(midBosses);
                                                    animData = null;
                                                    animData = Animation.load("/bossEffect2.anu", false, ImageLoader.getCache());
                                                    bossEffects[0] = new Effect(animData, 0, 0);
                                                    bossEffects[1] = new Effect(animData, 0, 0);
                                                    animData = null;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 100:
                                            // Last step: the stage's move scripts, fresh per-stage
                                            // state, emptied pickups and a new enemy bullet pool
                                            // sized for the stage, then play (state 3).
                                            loadStageMoves();
                                            resetStageState();
                                            pickupPool.releaseAll();
                                            switch (currentStage) {
                                                case 1:
                                                case 2:
                                                    enemyBulletCapacity = 40;
                                                    break;
                                                case 3:
                                                    enemyBulletCapacity = 80;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // A new array and pool replace the previous ones every
                                            // time a stage loads.
                                            enemyBullets = new Bullet[enemyBulletCapacity];
                                            for (int i = 0; i < enemyBulletCapacity; i++) {
                                                enemyBullets[i] = new Bullet();
                                            }
                                            enemyBulletPool = new ObjectPool(enemyBullets);
                                            stopMusic();
                                            loadingDone = true;
                                            nextState = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    System.out.println("load...stage..error!!!!!");
                                }
                                break;
                            case 3:
                                unloadStep();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (titlePhase) {
                            case 0:
                                if (titleSlideX < 176) {
                                    titleSlideX += 10;
                                    break;
                                }
                                titleSlideX = 0;
                                titlePhase = 1;
                                break;
                            case 1:
                                titleWait++;
                                if (titleWait > 2) {
                                    titlePhase = 2;
                                    titleWait = 0;
                                }
                                break;
                            case 2:
                                // Key bit 4 leaves the title for the main menu, which slides in
                                // from -200.
                                if (isKeyPressed(4)) {
                                    menuOffsetX = -200;
                                    gameState = 2;
                                    System.gc();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        // The pause panel slides left from 376 by 15 per frame and snaps to 47: it
                        // reaches 61, then 46, then 47. Closing slides it right until it reaches
                        // 176 or more, then parks it at 376.
                        if (menuOpening) {
                            if (menuOffsetX > 47) {
                                menuOffsetX -= 15;
                            } else {
                                menuOffsetX = 47;
                            }
                        } else if (menuOffsetX < 176) {
                            menuOffsetX += 15;
                        } else {
                            menuOffsetX = 376;
                            // Once the panel is fully out, the selected row takes effect: 0
                            // resumes, 1 restarts the stage, 2 and 3 open the text panels over the
                            // game, and 4 saves and unloads to the main menu.
                            switch (menuCursor) {
                                case 0:
                                    gameState = 3;
                                    break;
                                case 1:
                                    // restart the current stage
                                    clearShake();
                                    // A restart rewinds the timeline and empties every pool of the
                                    // stage but keeps the loaded resources. player.reset restores
                                    // the player, and the boss flags are cleared.
                                    timelineIndex = 0;
                                    timelineTick = 0;
                                    switch (currentStage) {
                                        case 1:
                                            battlePlanePool.releaseAll();
                                            attackPlanePool.releaseAll();
                                            break;
                                        case 2:
                                            towerPool.releaseAll();
                                            attackPlanePool.releaseAll();
                                            firePlanePool.releaseAll();
                                            break;
                                        case 3:
                                            batPlanePool.releaseAll();
                                            break;
                                        default:
                                            break;
                                    }
                                    smallEnemyPool.releaseAll();
                                    midBossPool.releaseAll();
                                    playerBulletPool.releaseAll();
                                    enemyBulletPool.releaseAll();
                                    pickupPool.releaseAll();
                                    explosionPool.releaseAll();
                                    player.reset();
                                    gameOver = false;
                                    midBossActive = false;
                                    bossActive = false;
                                    gameState = 3;
                                    break;
                                case 2:
                                    menuOffsetX = -200;
                                    menuOpening = true;
                                    showCancelButton = true;
                                    gameState = 14;
                                    break;
                                case 3:
                                    menuOffsetX = -200;
                                    menuOpening = true;
                                    showCancelButton = true;
                                    gameState = 15;
                                    break;
                                case 4:
                                    menuCursor = 0;
                                    clearShake();
                                    insertHighScore();
                                    saveRecords();
                                    // Returning to the menu goes through unload job 3, which ends
                                    // in state 2.
                                    loadTarget = 3;
                                    gameState = 10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Input is read only while the panel rests at 47, so keys pressed during a
                        // slide are ignored.
                        if (menuOffsetX == 47) {
                            if (isKeyPressed(8) || isKeyPressed(256)) {
                                // After game over the cursor wraps within 1..4, skipping resume;
                                // otherwise it wraps within 0..4.
                                if (gameOver) {
                                    menuCursor--;
                                    if (menuCursor < 1) {
                                        menuCursor = 4;
                                    }
                                } else {
                                    menuCursor--;
                                    if (menuCursor < 0) {
                                        menuCursor = 4;
                                    }
                                }
                            } else if (isKeyPressed(16) || isKeyPressed(8192)) {
                                if (gameOver) {
                                    menuCursor++;
                                    if (menuCursor > 4) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    menuCursor++;
                                    if (menuCursor > 4) {
                                        menuCursor = 0;
                                    }
                                }
                            } else if (isKeyPressed(1) || isKeyPressed(4) || isKeyPressed(2048)) {
                                // Selecting starts the slide-out, and the chosen row acts once the
                                // panel is off-screen.
                                menuOpening = false;
                                showOkButton = false;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        if (menuOpening) {
                            if (menuOffsetX < 0) {
                                menuOffsetX += 15;
                            } else {
                                menuOffsetX = 0;
                            }
                        } else if (menuOffsetX > -200) {
                            menuOffsetX -= 15;
                        } else {
                            // Closing a text panel reopens the pause menu from the right.
                            menuOffsetX = 376;
                            showOkButton = true;
                            menuOpening = true;
                            gameState = 13;
                        }
                        updateScrollPage();
                        break;
                    case 16:
                        // Sound prompt: bit 1 turns sound on and bit 2 turns it off, and either
                        // choice starts main loading.
                        if (isKeyPressed(1)) {
                            soundFlags[1] = 1;
                            startMainLoading();
                            break;
                        }
                        if (isKeyPressed(2)) {
                            soundFlags[1] = 0;
                            startMainLoading();
                        }
                        break;
                    case 17:
                        scrollY += 3;
                        // storyScroll is raised by paint, so the story ends on its 180th painted
                        // frame, or earlier on key bit 1, 4 or 2048.
                        if (storyScroll == 180) {
                            finishStory();
                        }
                        if (!isKeyPressed(1) && !isKeyPressed(4) && !isKeyPressed(2048)) {
                            break;
                        }
                        finishStory();
                        break;
                    case 18:
                        scrollY += 3;
                        // Lines are 25 pixels apart starting at y 280 - scrollY, and the ending
                        // stops once 280 - scrollY + lines * 25 falls to 60. Example: with 4 lines
                        // it stops when scrollY reaches 320, after about 107 frames.
                        if (280 - scrollY + endingLines.length * 25 <= 60) {
                            finishEnding();
                        }
                        if (!isKeyPressed(1) && !isKeyPressed(4) && !isKeyPressed(2048)) {
                            break;
                        }
                        finishEnding();
                        break;
                    case 19:
                        if (isKeyPressed(2)) {
                            Midlet.quit();
                        }
                        break;
                    case 20:
                        // The logo stays for 21 frames before the intro starts.
                        splashTimer++;
                        if (splashTimer > 20) {
                            gameState = 21;
                            logoImage = null;
                            logoBgImage = null;
                            introPlaying = true;
                            splashTimer = 0;
                        }
                        break;
                    case 21:
                        // the intro animation runs its own timed loop
                        try {
                            while (introPlaying) {
                                repaint();
                                serviceRepaints();
                                // Sleeps for the current row's delay, then sleeps longer if less
                                // than frameDelay has passed since the previous frame.
                                Thread.sleep(introScript[introFrame][6]);
                                introFrame++;
                                long elapsed;
                                if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay) {
                                    Thread.sleep(frameDelay - elapsed);
                                }
                                lastFrameTime = System.currentTimeMillis();
                                if (introFrame >= introScript.length) {
                                    introPlaying = false;
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // Whether the intro ends normally or by an exception, main loading
                            // starts and the intro images are released.
                            startMainLoading();
                            releaseIntroImages();
                        }
                        break;
                    default:
                        break;
                }
                // Every state ends with one repaint. serviceRepaints waits for the pending paint
                // to finish, so the next update starts only after it.
                repaint();
                serviceRepaints();
                // Pacing: the thread sleeps for whatever remains of 100 ms, giving about ten
                // frames per second; time lost to a longer frame is not made up.
                int elapsed = (int) (System.currentTimeMillis() - frameStart);
                try {
                    if (elapsed < 100) {
                        Thread.sleep(100 - elapsed);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The laser is a column of getBeamLength() + 1 segments, each 15x14, stacked upward from 23
     * pixels above the player. Example: beam length 2 tests y - 23, y - 37 and y - 51. A plane
     * touched by any segment loses 2 hp once per frame, and the search for that plane then stops.
     */
    private void checkLaserHits(ObjectPool pool) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active && !plane.destroyed && player.active) {
                for (int segment = 0; segment <= specialGauge.getBeamLength(); segment++) {
                    if (Utils.intersects(player.x, player.y - 23 - segment * 14, 15, 14, plane.x, plane.y, plane.width, plane.height)) {
                        plane.hp -= 2;
                        plane.setHurt(true);
                        plane.setLaserHit(true);
                        plane.hitX = player.getLaserX();
                        plane.hitY = plane.y;
                        applyDamage(pool, plane, 2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Laser against planes with hitboxes, using the same segments. A plane loses 2 hp for each
     * hitbox a segment touches, so a plane with two boxes inside the beam loses 4 hp that frame. A
     * null pool is ignored.
     */
    private void checkLaserHitsByBox(ObjectPool pool) {
        if (pool == null) {
            return;
        }
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active && !plane.destroyed && player.active && !plane.isShielded()) {
                boolean hit = false;
                for (int segment = 0; segment <= specialGauge.getBeamLength(); segment++) {
                    int count = plane.getHitboxCount();
                    for (int h = 0; h < count; h++) {
                        int[] box = plane.getHitbox(h);
                        box[0] += plane.x;
                        box[1] += plane.y;
                        if (Utils.intersects(player.x, player.y - 23 - segment * 14, 15, 14, box[0], box[1], box[2], box[3])) {
                            plane.hp -= 2;
                            applyDamage(pool, plane, 2);
                            if (!plane.destroyed) {
                                plane.setHurt(true);
                                plane.setLaserHit(true);
                                plane.hitX = player.getLaserX();
                                // hitY is placed at the bottom edge of the box that was touched.
                                plane.hitY = box[1] + box[3];
                                plane.setHurtState(1);
                            }
                            hit = true;
                        }
                    }
                    // Every hitbox hit by a segment takes damage, but after the first segment that
                    // hits this plane, no further segments are tested.
                    if (hit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Releases each enemy bullet that overlaps a beam segment.
     */
    private void laserClearBullets(ObjectPool pool) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Bullet bullet = (Bullet) objects[i];
            if (bullet.active && player.active) {
                for (int segment = 0; segment <= specialGauge.getBeamLength(); segment++) {
                    if (Utils.intersects(player.x, player.y - 23 - segment * 14, 15, 14, bullet.x, bullet.y, bullet.width, bullet.height)) {
                        pool.release(bullet);
                    }
                }
            }
        }
    }

    /**
     * Bomb damage: every live, unshielded plane of the pool loses 3 hp on each frame the bomb is
     * active. A null pool is ignored.
     */
    private void bombDamage(ObjectPool pool) {
        if (pool == null) {
            return;
        }
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active && !plane.destroyed && player.active && !plane.isShielded()) {
                plane.hp -= 3;
                applyDamage(pool, plane, 3);
            }
        }
    }

    /**
     * Releases every live enemy bullet while the player is active.
     */
    private void bombClearBullets(ObjectPool pool) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Bullet bullet = (Bullet) objects[i];
            if (bullet.active && player.active) {
                pool.release(bullet);
            }
        }
    }

    /**
     * Public entry for a mid-boss that has finished dying. For the listed types it moves the
     * timeline to a fixed index and tick past the boss loop and frees the mid-boss slot. For any
     * plane it then marks the stage cleared and won, so defeating a mid-boss ends the stage.
     */
    public final void onMidBossDefeated(Plane plane) {
        switch (plane.getEnemyType()) {
            case 34:
                // Example: type 34 resumes at entry 73 and tick 1000, past stage 1's loop end of
                // 700.
                timelineIndex = 73;
                timelineTick = 1000;
                midBossActive = false;
                plane.setEntering(false);
                plane.setVisible(true);
                midBossPool.release(plane);
                break;
            case 41:
                timelineIndex = 68;
                timelineTick = 1082;
                midBossActive = false;
                plane.setEntering(false);
                plane.setVisible(true);
                midBossPool.release(plane);
                break;
            case 49:
                timelineIndex = 102;
                timelineTick = 1200;
                midBossActive = false;
                plane.setEntering(false);
                plane.setVisible(true);
                midBossPool.release(plane);
                break;
            default:
                break;
        }
        bossActive = false;
        stageCleared = true;
        stageWon = true;
        plane.setEntering(false);
        plane.setVisible(true);
        screenShake = false;
    }

    private void applyDamage(ObjectPool pool, Plane plane, int damage) {
        // Callers lower hp first; this method only reacts to the new value. Type 46 with frame
        // above 0 gets the damage back, so it cannot be hurt in those frames.
        if (plane.getEnemyType() == 46 && plane.frame > 0) {
            plane.hp += damage;
            return;
        }
        // Once the player is destroyed, hits no longer kill or score.
        if (player.destroyed) {
            return;
        }
        // Kill path: count the kill, add plane.score if the player is active, mark the plane
        // destroyed, then act by type.
        if (plane.hp <= 0) {
            enemiesKilled++;
            if (player.active) {
                player.score += plane.score;
            }
            plane.destroyed = true;
            // Boss types start their death phase and shake the screen instead of being released
            // here, and type 37 starts a wreck.
            switch (plane.getEnemyType()) {
                case 34:
                case 35:
                case 41:
                case 42:
                case 49:
                case 50:
                    plane.setDeathPhase(0);
                    screenShake = true;
                    break;
                case 37:
                    plane.startWreck(plane.x, plane.y, 4, -1);
                    break;
                case 47:
                case 48:
                    // When an emitter dies with its laser off, the plane at its link index in the
                    // same pool stops attacking.
                    if (plane.isLaserOff()) {
                        Object[] objects = pool.getObjects();
                        ((Plane) objects[plane.getLinkIndex()]).setAttackEnabled(false);
                    }
                    // falls through to release the emitter
                default:
                    pool.release(plane);
                    spawnExplosion(plane.x, plane.y);
                    plane.onDestroyed();
                    break;
            }
            // Drops are released after the type handling, for any destroyed plane that carries
            // some.
            if (plane.getDropCount() > 0) {
                plane.releaseDrop();
            }
        }
    }

    /**
     * Moves each live pickup after its update. When one's timer has reached 7 it is deactivated
     * and the scan ends for this frame, so pickups after it in the array do not move until the
     * next frame.
     */
    private static void updatePickups(ObjectPool pool) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Pickup pickup = (Pickup) objects[i];
            if (pickup.active) {
                pickup.update();
                if (pickup.timer >= 7) {
                    pickup.active = false;
                    return;
                }
                pickup.x += pickup.vx;
                pickup.y += pickup.vy;
            }
        }
    }

    /**
     * Three checks per frame: enemy bullets against each player hitbox, ramming against the
     * stage's large enemies, and small enemies against the player's first hitbox. In a ram both
     * sides lose hp: the plane loses player.damage, and the player loses plane.damage unless
     * invincible.
     */
    private void checkPlayerCollisions() {
        Object[] bullets = enemyBulletPool.getObjects();
        for (int i = 0; i < bullets.length; i++) {
            Bullet bullet = (Bullet) bullets[i];
            if (bullet.active && player.active) {
                int count = player.getHitboxCount();
                for (int h = 0; h < count; h++) {
                    int[] box = player.getHitbox(h);
                    box[0] += player.x;
                    box[1] += player.y;
                    if (Utils.intersects(bullet.x, bullet.y, bullet.width, bullet.height, box[0], box[1], box[2], box[3])) {
                        if (bullet.kind == 4) {
                            bullet.destroyed = true;
                        }
                        enemyBulletPool.release(bullet);
                        if (!invincible) {
                            player.hp -= bullet.damage;
                            hitPlayer();
                        }
                        // A bullet hurts at most once, even if it overlaps several hitboxes.
                        break;
                    }
                }
            }
        }
        // Ramming is checked against these pools only, using each plane's first hitbox.
        switch (currentStage) {
            case 1:
                checkPlayerCollisionByBox(battlePlanePool);
                checkPlayerCollisionByBox(attackPlanePool);
                break;
            case 2:
                checkPlayerCollisionByBox(firePlanePool);
                break;
            case 3:
                checkPlayerCollisionByBox(batPlanePool);
                break;
            default:
                break;
        }
        // Small enemies are tested with their whole rectangle against the player's first hitbox,
        // and only when they are collidable.
        Object[] planes = smallEnemyPool.getObjects();
        for (int i = 0; i < planes.length; i++) {
            Plane plane = (Plane) planes[i];
            if (plane.active && player.active && !plane.isShielded() && plane.isCollidable()) {
                int[] box = player.getHitbox(0);
                box[0] += player.x;
                box[1] += player.y;
                if (Utils.intersects(plane.x, plane.y, plane.width, plane.height, box[0], box[1], box[2], box[3]) && !plane.destroyed) {
                    int damage = player.damage;
                    plane.hp -= damage;
                    applyDamage(smallEnemyPool, plane, damage);
                    if (!invincible) {
                        player.hp -= plane.damage;
                        hitPlayer();
                    }
                }
            }
        }
    }

    private void checkPlayerCollisionByBox(ObjectPool pool) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            Plane plane = (Plane) objects[i];
            if (plane.active && player.active && !plane.isShielded() && plane.isCollidable()) {
                int[] playerBox = player.getHitbox(0);
                playerBox[0] += player.x;
                playerBox[1] += player.y;
                int[] planeBox = plane.getHitbox(0);
                planeBox[0] += plane.x;
                planeBox[1] += plane.y;
                if (Utils.intersects(planeBox[0], planeBox[1], planeBox[2], planeBox[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3]) && !plane.destroyed) {
                    int damage = player.damage;
                    plane.hp -= damage;
                    applyDamage(pool, plane, damage);
                    if (!invincible) {
                        player.hp -= plane.damage;
                        hitPlayer();
                    }
                }
            }
        }
    }

    /**
     * Call after lowering player.hp. Any hit starts invincibility and raises the sprite set by 3
     * until it ends. If hp is still 0 or more, the power level drops by one. Below 0 the player is
     * destroyed: sounds stop, scores are saved, and the death explosion starts where the player
     * was.
     */
    private void hitPlayer() {
        if (player.destroyed) {
            return;
        }
        invincibleTimer = 0;
        invincible = true;
        player.setSpriteSet(player.getSpriteSet() + 3);
        if (player.hp < 0) {
            // In god mode hp is put back to 1 and nothing else happens; god mode also keeps the
            // power level on ordinary hits.
            if (Config.godMode) {
                player.hp = 1;
                return;
            }
            stopSoundEffects();
            player.timer = 0;
            player.destroyed = true;
            insertHighScore();
            saveRecords();
            specialGauge.reset();
            playerExplosion.setX(player.x);
            playerExplosion.setY(player.y);
            playerExplosion.setLoop(-1);
            playerExplosion.setFrame(0);
            return;
        }
        if (!Config.godMode && player.kind > 0) {
            player.kind--;
        }
    }

    /**
     * Kind 1 raises the power level up to 2 and starts the flash (+100). Kind 2 heals (+100).
     * Kinds 3 to 5 add a bomb, up to 5 (+200). A kind 1 pickup at level 2 is still removed but
     * gives nothing. Only the first player hitbox that touches counts.
     */
    private void collectPickups() {
        if (!player.active) {
            return;
        }
        Object[] pickups = pickupPool.getObjects();
        for (int i = 0; i < pickups.length; i++) {
            Pickup pickup = (Pickup) pickups[i];
            if (pickup.active) {
                int count = player.getHitboxCount();
                for (int h = 0; h < count; h++) {
                    int[] box = player.getHitbox(h);
                    box[0] += player.x;
                    box[1] += player.y;
                    if (Utils.intersects(pickup.x, pickup.y, pickup.width, pickup.height, box[0], box[1], box[2], box[3])) {
                        pickupPool.release(pickup);
                        if (pickup.getKind() == 1 && player.kind < 2) {
                            player.score += 100;
                            player.counter = 0;
                            player.kind++;
                            powerUpFlash = true;
                            player.setPowerFlash(true);
                            break;
                        }
                        if (pickup.getKind() == 2) {
                            player.score += 100;
                            player.counter = 0;
                            // Healing adds 8 unless hp is already 16 or more. drawGame then clamps
                            // hp to 16, so 12 + 8 ends at 16.
                            if (player.hp >= 16) {
                                player.hp = 16;
                                break;
                            }
                            player.hp += 8;
                            break;
                        }
                        if (pickup.getKind() >= 3 && pickup.getKind() <= 5) {
                            player.score += 200;
                            if (player.getBombCount() < 5) {
                                player.setBombCount((byte) (player.getBombCount() + 1));
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    private void loadRecords() {
        try {
            // Record 1 of store WDZJ holds eight big-endian ints, and an empty store zeroes the
            // table. Any failure is printed, and the table keeps whatever was read so far.
            RecordStore store = RecordStore.openRecordStore("WDZJ", true);
            System.out.println(store.getNumRecords());
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream data = new DataInputStream(input);
                System.out.println("loadData");
                for (int i = 0; i < 8; i++) {
                    highScores[i] = data.readInt();
                }
                data.close();
                input.close();
            } else {
                for (int i = 0; i < 8; i++) {
                    highScores[i] = 0;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("loadData..error!!!!");
        }
    }

    private void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("WDZJ", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            for (int i = 0; i < 8; i++) {
                data.writeInt(highScores[i]);
            }
            byte[] bytes = output.toByteArray();
            // Record 1 is replaced when it exists and added otherwise; in a new store the first
            // record gets id 1, which is the id loadRecords reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            System.out.println("saveData!!!!!!!!!!!!!!");
            output.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveData..error!!!!");
        }
    }

    /**
     * Finds the first stored score lower than the player's, shifts it and the ones after it down
     * one place, dropping the last, and writes the player's score there. Equal scores go below
     * existing ones. Example: {9, 7, 5, 3, ...} with 6 becomes {9, 7, 6, 5, 3, ...}.
     */
    private void insertHighScore() {
        for (int i = 0; i < 8; i++) {
            if (highScores[i] < player.score) {
                if (7 != i) {
                    int[] shifted = new int[7 - i];
                    System.arraycopy(highScores, i, shifted, 0, shifted.length);
                    System.arraycopy(shifted, 0, highScores, i + 1, shifted.length);
                }
                highScores[i] = player.score;
                return;
            }
        }
    }

    /**
     * Stops the screen shake and bombing; used before a restart and before leaving to the menu.
     */
    private void clearShake() {
        screenShake = false;
        shakeIndex = 0;
        player.setBombing(false);
    }

    /**
     * Renders one play frame, back to front: map, enemies, laser, hit effects, player bullets,
     * enemy bullets, explosions, player explosion or bomb, pickups, player, boss bar and HUD. It
     * also advances the invincibility, power flash, explosion, missile explosion and death timers.
     * paint calls it in states 3, 13, 14 and 15, so these timers keep running under the pause
     * panels too.
     */
    private void drawGame(Graphics g) {
        if (!player.isBombing() && !screenShake) {
            shakeIndex = 0;
            g.translate(0, 0);
        } else {
            // While shaking, the view is offset by shakeOffsets[shakeIndex % 8]; without a shake
            // or bomb the index is reset.
            g.translate(shakeOffsets[shakeIndex % 8][0], shakeOffsets[shakeIndex % 8][1]);
            shakeIndex++;
            if (shakeIndex > 8) {
                shakeIndex = 0;
            }
        }
        switch (currentStage) {
            case 1:
                for (int row = 0; row < 10; row++) {
                    for (int column = 0; column < 10; column++) {
                        // Map tiles are drawn anchored at their bottom-right corner. bgScroll
                        // cycles 0..39 and shifts every row down.
                        g.drawImage(mapImage1, 0 + column * mapImage1.getHeight(), 0 + row * mapImage1.getWidth() + bgScroll, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;
            case 2:
                // The stage 2 and 3 maps are loaded on first use.
                if (mapImage2 == null) {
                    mapImage2 = ImageLoader.load("/ditu02.png");
                }
                for (int row = 0; row < 10; row++) {
                    for (int column = 0; column < 10; column++) {
                        g.drawImage(mapImage2, 0 + column * mapImage2.getHeight(), 0 + row * mapImage2.getWidth() + bgScroll, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;
            case 3:
                if (mapImage3 == null) {
                    mapImage3 = ImageLoader.load("/ditu03.png");
                }
                for (int row = 0; row < 10; row++) {
                    for (int column = 0; column < 10; column++) {
                        g.drawImage(mapImage3, 0 + column * mapImage3.getHeight(), 0 + row * mapImage3.getWidth() + bgScroll, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;
            default:
                break;
        }
        g.setClip(0, 0, 176, 220);
        // Enemy layers differ per stage; drawSpecialEnemies covers the small-enemy pool only in
        // stages 1 and 3.
        switch (currentStage) {
            case 1:
                drawSpecialEnemies(smallEnemyPool, g);
                drawEnemies(battlePlanePool, g);
                drawEnemies(attackPlanePool, g);
                drawEnemies(midBossPool, g);
                break;
            case 2:
                drawEnemies(towerPool, g);
                drawEnemies(firePlanePool, g);
                drawEnemies(attackPlanePool, g);
                drawEnemies(midBossPool, g);
                break;
            case 3:
                drawEnemies(batPlanePool, g);
                drawSpecialEnemies(smallEnemyPool, g);
                drawEnemies(midBossPool, g);
                break;
            default:
                break;
        }
        player.drawLaser(g);
        switch (currentStage) {
            case 1:
                drawHitEffects(smallEnemyPool, g);
                drawHitEffects(battlePlanePool, g);
                drawHitEffects(attackPlanePool, g);
                break;
            case 2:
                drawHitEffects(towerPool, g);
                drawHitEffects(firePlanePool, g);
                drawHitEffects(attackPlanePool, g);
                break;
            case 3:
                drawHitEffects(batPlanePool, g);
                drawHitEffects(smallEnemyPool, g);
                break;
            default:
                break;
        }
        drawHitEffects(midBossPool, g);
        Object[] shots = playerBulletPool.getObjects();
        for (int i = 0; i < shots.length; i++) {
            Bullet shot = (Bullet) shots[i];
            if (shot.active) {
                // The bullet's subKind selects the image: 0 uses slot 10, 1 and 2 use slot 13, and
                // 3 and 4 use slot 12.
                switch (shot.subKind) {
                    case 0:
                        drawPlayerBullet(g, 10, shot.subKind, shot.x + 5, shot.y);
                        break;
                    case 1:
                    case 2:
                        drawPlayerBullet(g, 13, shot.subKind, shot.x, shot.y);
                        break;
                    case 3:
                    case 4:
                        drawPlayerBullet(g, 12, shot.subKind, shot.x + 5, shot.y);
                        break;
                    default:
                        break;
                }
            }
        }
        Object[] bullets = enemyBulletPool.getObjects();
        for (int i = 0; i < bullets.length; i++) {
            Bullet bullet = (Bullet) bullets[i];
            if (bullet.active) {
                // Enemy bullets are drawn centred on their position by subtracting about half the
                // image size.
                switch (bullet.kind) {
                    case 0:
                        g.drawImage(sprites[75], bullet.x - 8, bullet.y - 8, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawRegion(sprites[76], 7 * (globalFrame % 4 >> 1), 0, 7, 7, Sprite.TRANS_NONE, bullet.x - 3, bullet.y - 3, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                    case 10:
                        // A shot-down missile shows three explosion images in turn as its timer
                        // rises: 0..4, 4..8 and 8..12, with the boundary frames drawing two. At 12
                        // its active flag is cleared here.
                        if (bullet.destroyed) {
                            bullet.timer++;
                            if (bullet.timer >= 0 && bullet.timer <= 4) {
                                g.drawImage(sprites[38], bullet.x - 8, bullet.y - 8, 0);
                            }
                            if (4 <= bullet.timer && bullet.timer <= 8) {
                                g.drawImage(sprites[39], bullet.x - 8, bullet.y - 8, 0);
                            }
                            if (8 <= bullet.timer && bullet.timer <= 12) {
                                g.drawImage(sprites[40], bullet.x - 8, bullet.y - 8, 0);
                            }
                            if (bullet.timer >= 12) {
                                bullet.active = false;
                            }
                        }
                        break;
                    case 5:
                        g.drawImage(fireImages[bullet.counter % 2], bullet.x - 8, bullet.y - 8, 0);
                        bullet.counter++;
                        break;
                    case 6:
                        g.drawRegion(bossBulletImage, 7 * (globalFrame % 6 >> 1), 0, 7, 7, Sprite.TRANS_NONE, bullet.x - 3, bullet.y - 3, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 8:
                        g.drawImage(sprites[66], bullet.x - sprites[66].getWidth(), bullet.y, Graphics.TOP | Graphics.LEFT);
                        g.drawRegion(sprites[66], 0, 0, sprites[66].getWidth(), sprites[66].getHeight(), Sprite.TRANS_MIRROR, bullet.x,
                                bullet.y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 11:
                        // this bullet keeps its position in 1/256 pixel units
                        g.drawRegion(midBossBulletImage, 13 * (globalFrame % 8 >> 1), 0, 13, 13, Sprite.TRANS_NONE, bullet.x - 1536 >> 8,
                                bullet.y - 1536 >> 8, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 12: {
                        // Two 9-pixel source rows alternate each frame, and the second row is also
                        // drawn 9 pixels lower.
                        int frameY = globalFrame % 2 * 9;
                        g.drawRegion(bossMainBulletImage, 0, frameY, 7, 9, Sprite.TRANS_NONE, bullet.x - 3, bullet.y - 4 + frameY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        Object[] explosions = explosionPool.getObjects();
        for (int i = 0; i < explosions.length; i++) {
            Bullet explosion = (Bullet) explosions[i];
            if (explosion.active) {
                // All explosions share explosionFrame, and every live one is released on frames
                // where globalFrame % 8 equals 7, so an explosion lasts at most eight frames.
                g.drawRegion(explosionImage, (explosionFrame % 8 >> 1) * 48, 0, explosionImage.getWidth() / 4, explosionImage.getHeight(), Sprite.TRANS_NONE,
                        explosion.getCenterX(), explosion.getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
                explosionFrame++;
                if (globalFrame % 8 == 7) {
                    explosionFrame = 0;
                    explosionPool.release(explosion);
                }
            }
        }
        if (player.destroyed) {
            playerExplosion.update();
            playerExplosion.draw(g);
        } else if (player.isBombAnimating()) {
            player.drawBomb(g);
        }
        Object[] pickups = pickupPool.getObjects();
        for (int i = 0; i < pickups.length; i++) {
            Pickup pickup = (Pickup) pickups[i];
            if (pickup.active) {
                switch (pickup.getKind()) {
                    case 1:
                        g.drawRegion(sprites[47], 14, 0, 13, 13, Sprite.TRANS_NONE, pickup.x - 9, pickup.y - 9, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        g.drawRegion(sprites[47], 28, 0, 13, 13, Sprite.TRANS_NONE, pickup.x - 9, pickup.y - 9, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        g.drawRegion(sprites[47], 0, 0, 13, 13, Sprite.TRANS_NONE, pickup.x - 9, pickup.y - 9, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }
        }
        // Skipped once gameOver is set, which also stops the death timer.
        if (!gameOver) {
            animTicks++;
            if (animTicks >= 12) {
                animTicks = 0;
            }
            // blink while invincible
            if (!player.destroyed && !(invincible && invincibleTimer % 8 < 2)) {
                player.draw(g);
            }
            // invincibleTimer starts at 0 on a hit. At values 0, 1, 8, 9, 16 and 17 the player is
            // hidden, and once it passes 22 the sprite set drops back by 3 and invincibility ends.
            if (invincible) {
                if (invincibleTimer > 22) {
                    player.setSpriteSet(player.getSpriteSet() - 3);
                    invincible = false;
                    invincibleTimer = -1;
                }
                invincibleTimer++;
            }
            // The power flash shows sprites 32 and 33 for five frames each while player.counter
            // goes from 0 to 9, then clears the flags.
            if (powerUpFlash && player.isPowerFlash()) {
                if (player.counter < 10) {
                    g.drawImage(sprites[32 + player.counter / 5], player.x, player.y, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    player.setPowerFlash(false);
                    powerUpFlash = false;
                }
                player.counter++;
            } else if (player.isPowerFlash()) {
                if (player.counter < 10) {
                    g.drawImage(sprites[32 + player.counter / 5], player.x, player.y, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    powerUpFlash = false;
                }
                player.counter++;
            }
            // 35 frames after being destroyed, the player is deactivated and gameOver is raised;
            // run then opens the pause menu.
            if (player.destroyed) {
                player.timer++;
                if (player.timer >= 35) {
                    player.active = false;
                    gameOver = true;
                    stageWon = false;
                    finalBossActive = false;
                }
            }
            if (stageCleared) {
                drawResultText(g);
            }
        }
        // Boss bar, shown while a boss phase is active and the game is not over; the first object
        // of the boss pool is taken as the boss.
        if ((midBossActive || bossActive) && !gameOver) {
            Plane boss = null;
            if (midBossActive) {
                boss = (Plane) midBossPool.getFirst();
            } else if (bossActive) {
                boss = (Plane) ((ObjectPool) null).getFirst();
            }
            // The mid-boss uses its hp directly, and larger bosses are scaled per stage by 2/7,
            // 1/6 and 7/37. The bar is 20% of that value plus 2 pixels wide, so a value of 100
            // gives 22 pixels.
            switch (currentStage) {
                case 1:
                    if (midBossActive) {
                        bossHpBar = boss.hp;
                        break;
                    }
                    bossHpBar = (boss.hp << 1) / 7;
                    break;
                case 2:
                    if (midBossActive) {
                        bossHpBar = boss.hp;
                        break;
                    }
                    bossHpBar = boss.hp / 6;
                    break;
                case 3:
                    if (midBossActive) {
                        bossHpBar = boss.hp;
                        break;
                    }
                    bossHpBar = boss.hp * 7 / 37;
                    break;
                default:
                    bossHpBar = 0;
                    break;
            }
            bossBarBlink = (bossBarBlink + 1) % 8;
            g.drawImage(sprites[57], 20, 18, 0);
            g.setClip(22, 21, bossHpBar * 20 / 100 + 2, 3);
            g.drawImage(sprites[58], 22, 21, 0);
            g.setClip(0, 0, 176, 220);
        }
        // hp is clamped to 0..16 here on every drawn frame, after all damage and healing.
        if (player.hp > 16) {
            player.hp = 16;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
        g.setColor(0);
        g.fillRect(Layout.hpBarBack[0], Layout.hpBarBack[1], Layout.hpBarBack[2], Layout.hpBarBack[3]);
        g.fillRect(Layout.scoreBack[0], Layout.scoreBack[1], Layout.scoreBack[2], Layout.scoreBack[3]);
        g.drawRegion(hudSheet, 0, 19, 67, 14, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        // One cell per 2 hp; the first four cells use Layout.hpCellLow and later ones hpCellHigh.
        // Example: hp 11 draws 5 cells.
        for (int cell = 0; cell < player.hp >> 1; cell++) {
            if (cell < 4) {
                g.drawRegion(hudSheet, Layout.hpCellLow[0], Layout.hpCellLow[1], Layout.hpCellLow[2], Layout.hpCellLow[3], Sprite.TRANS_NONE,
                        16 + cell * (1 + Layout.hpCellLow[2]) - 12, 3, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(hudSheet, Layout.hpCellHigh[0], Layout.hpCellHigh[1], Layout.hpCellHigh[2], Layout.hpCellHigh[3], Sprite.TRANS_NONE,
                        16 + cell * (1 + Layout.hpCellHigh[2]) - 12, 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (player.score > 9999999) {
            player.score = 999999;
        }
        int score = player.score;
        // Six digits from right to left, starting at x 94. Once the value is used up, each
        // remaining place draws the 0 cell, so 4520 shows as 004520.
        for (int digit = 0; digit < 6; digit++) {
            if (score == 0) {
                drawClipped(g, 94 - (Layout.digitCell[2] + 1) * digit, 4, hudSheet, Layout.digitCell[0], Layout.digitCell[1], Layout.digitCell[2], Layout.digitCell[3]);
            } else {
                drawClipped(g, 94 - (Layout.digitCell[2] + 1) * digit, 4, hudSheet, Layout.digitCell[0] + score % 10 * Layout.digitCell[2], Layout.digitCell[1],
                        Layout.digitCell[2], Layout.digitCell[3]);
                score /= 10;
            }
        }
        g.drawRegion(sprites[47], 0, 0, 13, 13, Sprite.TRANS_NONE, 114, 1, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(hudSheet, 0, 1, 9, 10, Sprite.TRANS_NONE, 130, 2, Graphics.TOP | Graphics.LEFT);
        // The bomb count selects a 9-pixel digit from the HUD image, starting at x 10.
        g.drawRegion(hudSheet, player.getBombCount() * 9 + 10, 0, 9, 12, Sprite.TRANS_NONE, 145, 1, Graphics.TOP | Graphics.LEFT);
        // Hint text with a blinking prompt, drawn while play is frozen for it.
        if (showHint) {
            g.setFont(smallFont);
            g.setColor(0);
            Utils.drawWrappedText(g,
                    "\u6309\u4f4f\u4e2d\u952e\u62165\u952e\u84c4\u529b\u91ca\u653e\u6fc0\u5149\u53ef\u62b5\u5fa1\u654c\u4eba\u70ae\u5f39",
                    140, 17, 60, 18, 0);
            if (globalFrame % 8 < 4) {
                g.setColor(0xeeeeee);
            }
            g.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", 88, 135, Graphics.TOP | Graphics.HCENTER);
        }
        if (gameOver) {
            drawResultText(g);
        }
    }

    private void startMainLoading() {
        gameState = 10;
        loadTarget = 1;
    }

    /**
     * Draws the current state from the fields run keeps. Some states also advance counters here
     * (storyScroll, loadingDots, splashFrames and drawGame's timers), so those counters move with
     * paint calls, not with updates.
     */
    public final void paint(Graphics g) {
        Utils.fillScreen(g, 0);
        switch (gameState) {
            case 2: {
                drawTitle(g);
                // While the exit prompt is open it replaces the menu label and arrows.
                if (exitDialogShown) {
                    g.setColor(0xffffff);
                    g.fillRect(0, getHeight() / 2 - 15, getWidth(), 30);
                    g.setColor(0);
                    g.drawString("\u662f\u5426\u9000\u51fa?", getWidth() / 2, getHeight() / 2 - 5, Graphics.TOP | Graphics.HCENTER);
                    g.drawRegion(okCancelImage, 0, 0, okCancelImage.getWidth(), okCancelImage.getHeight() >> 1, Sprite.TRANS_NONE, 2, 210, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(okCancelImage, 0, okCancelImage.getHeight() >> 1, okCancelImage.getWidth(),
                            okCancelImage.getHeight() >> 1, Sprite.TRANS_NONE, 171, 210, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
                g.drawImage(menuImages[5], 88, 140, Graphics.HCENTER | Graphics.VCENTER);
                g.drawRegion(menuImages[5], 0, 0, 15, 9, Sprite.TRANS_MIRROR_ROT180, 88, 114, Graphics.HCENTER | Graphics.VCENTER);
                g.setFont(smallFont);
                g.setColor(0xffa200);
                // Only the selected label is drawn, between the two arrows.
                g.drawString(menuLabels[menuCursor], 88, 119 + smallFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 3: {
                drawGame(g);
                g.drawImage(uiImages[0], 43, 204, 0);
                if (!specialGauge.isFull()) {
                    int charge = specialGauge.getCharge();
                    g.setColor(0);
                    // A black bar covers the uncharged part of a 75-pixel gauge that starts at x
                    // 48. Example: charge 8 covers 40 pixels from x 83 (8 * 75 / 17 = 35), and
                    // charge 17 covers nothing.
                    g.fillRect(158 + charge * 75 / 17 - 110, 207, 75 - charge * 75 / 17, 2);
                }
                int bob;
                // The arrow bobs 2 pixels, changing every four frames.
                if (globalFrame % 8 < 4) {
                    bob = -2;
                } else {
                    bob = 0;
                }
                g.drawImage(menuImages[5], 5, bob + 220, Graphics.BOTTOM | Graphics.LEFT);
                // Red flash on every fourth shake step.
                if (screenShake && shakeIndex % 4 == 0) {
                    g.setColor(0xff0006);
                    g.fillRect(0, 0, 176, 220);
                }
                break;
            }
            case 4: {
                g.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                int step = resultAnimStep;
                if (step > 11) {
                    step = 11;
                }
                // the result lines appear one by one as the step count grows
                results: {
                    if (step >= 1) {
                        g.setFont(smallFont);
                        // Cases fall through, so step n draws its own line and every line of the
                        // lower steps; step 1 shows only the stage title.
                        switch (step) {
                            case 1:
                                break;
                            case 11:
                                drawNumber(g, 135, 132, player.score);
                            case 10:
                                drawOutlinedText(g, 10, 125, "\u603b\u5206:", 0xff2000, 0x793311);
                            case 9:
                                drawNumber(g, 135, 101, previousScore);
                            case 8:
                                drawOutlinedText(g, 10, 95, "\u5206\u6570:", 0x6fff6c, 0x038300);
                            case 7:
                                drawLetters(g, "=", 63, 81);
                                drawNumber(g, 135, 81, healthScore);
                            case 6:
                                g.translate(5, 8);
                                if (player.hp < 0) {
                                    player.hp = 0;
                                }
                                g.drawImage(sprites[51], 46, 56, 0);
                                // The health bar is hp * 75 / 13 pixels wide: hp 13 gives 75 and
                                // hp 16 gives 92.
                                g.setClip(50, 59, player.hp * 75 / 13, 3);
                                g.drawImage(sprites[52], 50, 59, 0);
                                g.setClip(0, 0, 176, 220);
                                g.translate(-5, -8);
                            case 5:
                                drawOutlinedText(g, 10, 61, "\u751f\u547d:", 0x6fff6c, 0x038300);
                            case 4:
                                drawLetters(g, "=", 65, 40);
                                drawNumber(g, 145, 40, killScore);
                            case 3:
                                drawNumber(g, 135, 30, killPercent);
                                drawLetters(g, "%", 115, 30);
                            case 2:
                                drawOutlinedText(g, 10, 27, "\u6740\u4f24:", 0x6fff6c, 0x038300);
                                break;
                            default:
                                break results;
                        }
                        // Titled from lastStage, because currentStage has already moved on.
                        if (lastStage == 1) {
                            g.setFont(smallFont);
                            g.setColor(0x0fee00);
                            g.drawString("\u7b2c\u4e00\u5173", 68, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        if (lastStage == 2) {
                            g.setFont(smallFont);
                            g.setColor(0x0fee00);
                            g.drawString("\u7b2c\u4e8c\u5173", 68, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        if (lastStage == 3) {
                            g.setFont(smallFont);
                            g.setColor(0x0fee00);
                            g.drawString("\u7b2c\u4e09\u5173", 68, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                drawSoftKeys(g);
                break;
            }
            case 6:
                drawTitle(g);
                drawPanel(g, 230, 230, false);
                drawHelp(g, menuOffsetX + Layout.helpText[0] + 20, 60 + Layout.helpText[1] - 70 - scrollOffset);
                drawSoftKeys(g);
                break;
            case 7:
                drawTitle(g);
                drawPanel(g, 230, 230, false);
                drawAbout(g, menuOffsetX + Layout.aboutText[0] - 15, 60 + Layout.aboutText[1] - 66 - scrollOffset);
                drawSoftKeys(g);
                break;
            case 8: {
                drawTitle(g);
                drawPanel(g, 110, 110, false);
                int x = menuOffsetX + Layout.scoreText[0] - 10;
                int y = 60 + Layout.scoreText[1] - 60;
                g.drawString("\u9ad8\u5206\u699c", x + 43, y - 36, Graphics.TOP | Graphics.HCENTER);
                // The first six of the eight stored scores, each with its rank.
                for (int i = 0; i < 6; i++) {
                    drawNumber(g, x + 33, y + i * 12 - 18, i + 1);
                    drawNumber(g, x + 100 + 8, y + i * 12 - 18, highScores[i]);
                }
                drawSoftKeys(g);
                break;
            }
            case 10:
                g.setColor(0xffffff);
                g.drawString("\u8f7d\u5165\u4e2d", 88, 110, Graphics.TOP | Graphics.HCENTER);
                // The dots cycle with each painted frame: none, then two, then three.
                if (loadingDots % 3 == 1) {
                    g.drawString(". .", 108, 110, 0);
                }
                if (loadingDots % 3 == 2) {
                    g.drawString(". . .", 108, 110, 0);
                }
                if (loadingDots == 3) {
                    loadingDots = 0;
                }
                loadingDots++;
                break;
            case 11:
                g.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                switch (titlePhase) {
                    case 2:
                        if (globalFrame % 8 < 4) {
                            g.setFont(smallFont);
                            g.setColor(0xeeeeee);
                            g.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", 83, 125, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13: {
                drawGame(g);
                drawPanel(g, 120, 120, true);
                int row = 0;
                // Rows start at menuFirstItem, so after game over the resume row is left out and
                // the other rows move up.
                for (int item = menuFirstItem; item < 5; item++) {
                    g.setFont(smallFont);
                    g.setColor(0x0fee00);
                    int textX = menuOffsetX - Layout.pauseMenuText[0] + 30;
                    int textY = 60 + Layout.pauseMenuText[1] + row * 18 - 60;
                    if (item == 0) {
                        g.drawString("\u7ee7\u7eed\u6e38\u620f", textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (item == 1) {
                        g.drawString("\u91cd\u65b0\u5f00\u59cb", textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (item == 2) {
                        g.drawString("\u5e2e    \u52a9", textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (item == 3) {
                        g.drawString("\u5173    \u4e8e", textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (item == 4) {
                        g.drawString("\u56de\u4e3b\u83dc\u5355", textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    // The arrow marks the row equal to menuCursor.
                    if (item == menuCursor) {
                        g.drawImage(menuImages[2], menuOffsetX - Layout.pauseMenuArrow[0] + 30 + 31, 60 + Layout.pauseMenuArrow[1] + row * 18 - 60, Graphics.TOP | Graphics.LEFT);
                    }
                    row++;
                }
                drawSoftKeys(g);
                break;
            }
            case 14:
                drawGame(g);
                drawPanel(g, 230, 230, false);
                drawHelp(g, menuOffsetX + Layout.helpText[0] + 15, 60 + Layout.helpText[1] - 75 - scrollOffset);
                drawSoftKeys(g);
                break;
            case 15:
                drawGame(g);
                drawPanel(g, 230, 230, false);
                drawAbout(g, menuOffsetX + Layout.aboutText[0] - 15, 60 + Layout.aboutText[1] - 70 - scrollOffset);
                drawSoftKeys(g);
                break;
            case 16:
                g.setColor(0xffffff);
                g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548?", 88, 110, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u662f", 0, 200, 0);
                g.drawString("\u5426", 156, 200, 0);
                break;
            case 17:
                // storyScroll rises here, once per painted frame, and run ends the story when it
                // reaches 180.
                storyScroll++;
                drawTitle(g);
                drawOutlinedText(g, 10, 190, "\u8df3\u8fc7", 0xffffff, 0);
                g.setClip(10, 10, 150, 135);
                Utils.drawWrappedText(g,
                        "\u5854\u897f\u4e9a906\u5e74\uff0c\u9b54\u65cf\u8fbe\u5230\u4e86\u9f0e\u76db\u65f6\u671f\uff0c\u5b83\u4eec\u4e0d\u6ee1\u8db3\u8eab\u5904\u4e16\u754c\u7684\u8fb9\u7f18\uff0c\u751f\u6d3b\u5728\u9634\u6697\u7684\u73af\u5883\u91cc\u3002\u7ec8\u4e8e\u9b54\u65cf\u53d1\u8d77\u4e86\u4e00\u573a\u4fb5\u7565\u6218\u4e89\uff0c\u8bd5\u56fe\u5360\u9886\u4eba\u7c7b\u7684\u9886\u571f\u3002\u4e9a\u65af\u7279\u738b\u56fd\u6d3e\u51fa\u6700\u4f18\u79c0\u7684\u7a7a\u519b\u4e0a\u5c09\u6770\u68ee\u72ec\u81ea\u524d\u5f80\u6218\u573a\uff0c\u5c06\u4fb5\u7565\u8005\u51fb\u9000\u5e76\u8d76\u51fa\u4e9a\u65af\u7279\u738b\u56fd\uff0c\u8fd8\u4eba\u4eec\u5e73\u9759\u7684\u751f\u6d3b\uff0c\u6062\u590d\u4e16\u754c\u548c\u5e73\uff01\u672c\u6e38\u620f\u8bb2\u8ff0\u4e86\u7a7a\u519b\u4e0a\u5c09\u6770\u68ee\u51fb\u9000\u4fb5\u7565\u8005\u7684\u6545\u4e8b\u3002",
                        120, 32, 32 - storyScroll, 20, 0);
                g.setClip(0, 0, 176, 220);
                break;
            case 18: {
                drawTitle(g);
                g.setFont(smallFont);
                for (int i = 0; i < endingLines.length; i++) {
                    // Only lines between y 60 and y 270 are drawn.
                    if (280 - scrollY + i * 25 > 60 && 280 - scrollY + i * 25 < 270) {
                        g.setColor(0xffffff);
                        g.drawString(endingLines[i], 40, 280 - scrollY + i * 25, 0);
                    }
                }
                drawOutlinedText(g, 10, 200, "\u8df3\u8fc7", 0xffffff, 0);
                break;
            }
            case 19:
                g.drawImage(null, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xffffff);
                g.drawString("\u9000\u51fa", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 20:
                if (loadLogoImages()) {
                    g.drawImage(logoImage, 88 - logoImage.getWidth() / 2, 110 - logoImage.getHeight() - 5, 0);
                    g.drawImage(logoBgImage, 88, 110, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 21:
                // If the intro images cannot be loaded, the intro ends and run starts main
                // loading.
                if (!loadIntroImages()) {
                    introPlaying = false;
                    return;
                }
                if (introPlaying) {
                    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.drawImage(introBgImage, 0, 0, 0);
                    for (int column = 0; column < 3; column++) {
                        // Each column reads its logo index and offset from the current row; -1
                        // leaves the column empty.
                        if (introScript[introFrame][column << 1] != -1) {
                            int columnX = introColumnsX[column];
                            if (introScript[introFrame][column << 1] == 3) {
                                columnX = introColumnsX[0];
                            } else if (introScript[introFrame][column << 1] == 4) {
                                columnX = introColumnsX[2];
                            }
                            if (introScript[introFrame][column << 1] == 5) {
                                int[] nudges = {0, -1, -1};
                                if (introScript[introFrame][(column << 1) + 1] == introLogoOffsets[0]) {
                                    g.drawImage(logo51Image, columnX + nudges[column], 73, Graphics.TOP | Graphics.HCENTER);
                                } else if (introScript[introFrame][(column << 1) + 1] == introLogoOffsets[1]) {
                                    g.drawImage(introLogos[introScript[introFrame][column << 1]], columnX, 100, Graphics.HCENTER | Graphics.VCENTER);
                                } else if (introScript[introFrame][(column << 1) + 1] == introLogoOffsets[2]) {
                                    g.drawImage(logo52Image, columnX + nudges[column], 72, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                g.drawImage(introLogos[introScript[introFrame][column << 1]], columnX, introScript[introFrame][(column << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                    return;
                }
                break;
            case 100:
                if (splashLogo0 == null) {
                    try {
                        splashLogo0 = Image.createImage("/logo0.png");
                        splashLogo1 = Image.createImage("/logo1.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                splashFrames++;
                // splashFrames counts painted frames: frames 1..29 show logo0 on white, 30..59
                // show logo1, and at 60 the images are dropped and loading begins.
                if (splashFrames < 30) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(splashLogo0, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                if (splashFrames < 60) {
                    g.drawImage(splashLogo1, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                gameState = 10;
                splashLogo0 = null;
                splashLogo1 = null;
                break;
            default:
                break;
        }
        System.out.println("_gameStatus====" + gameState);
    }

    /**
     * The ending leaves through loading state 10 with the job chosen on the result screen, unload
     * job 3, so the stage is unloaded and the main menu follows.
     */
    private void finishEnding() {
        scrollY = 0;
        timelineTick = -1;
        showOkButton = true;
        gameState = 10;
    }

    /**
     * Starts stage 1 after the story: frees the menu and title images and queues stage loading job
     * 2.
     */
    private void finishStory() {
        scrollY = 0;
        currentStage = 1;
        storyScroll = 0;
        titleImages[0] = null;
        introImages[0] = null;
        menuImages[0] = null;
        menuImages[3] = null;
        menuImages[4] = null;
        stopMusic();
        loadTarget = 2;
        gameState = 10;
    }

    private void drawAbout(Graphics g, int x, int y) {
        g.setFont(smallFont);
        g.setColor(0x0fee00);
        g.setClip(0, 20, 176, 110);
        Utils.drawWrappedText(g, "", 90, x, y, 18, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 176, 220);
    }

    private void hideOkButton() {
        showOkButton = false;
    }

    /**
     * The image holds OK in its top half and cancel in its bottom half. OK is drawn at the bottom
     * left and cancel at the bottom right, each only when its flag is set.
     */
    private void drawSoftKeys(Graphics g) {
        if (okCancelImage == null) {
            okCancelImage = ImageLoader.load("/okCancel.png");
        }
        int width = okCancelImage.getWidth();
        int halfHeight = okCancelImage.getHeight() >> 1;
        if (showOkButton) {
            g.drawRegion(okCancelImage, 0, 0, width, halfHeight, Sprite.TRANS_NONE, 2, 210, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (showCancelButton) {
            g.drawRegion(okCancelImage, 0, halfHeight, width, halfHeight, Sprite.TRANS_NONE, 171, 210, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The clip keeps scrolled help text inside the band from y 20 to y 130.
     */
    private void drawHelp(Graphics g, int x, int y) {
        g.setFont(smallFont);
        g.setColor(0xffa200);
        g.setClip(0, 20, 176, 110);
        Utils.drawWrappedText(g,
                "\u57fa\u672c\u64cd\u4f5c\n\u79fb\u52a8:\u65b9\u5411\u952e,\u6570\u5b57\u952e2/4/6/8\n\u6fc0\u5149:\u957f\u6309\u4e2d\u952e/\u6570\u5b57\u952e5\u84c4\u529b\u6761\u6ee1\u540e\u677e\u5f00\u6309\u952e\u53d1\u5c04\n\u4f7f\u7528\u70b8\u5f39:\u6570\u5b57\u952e3\n\u6682\u505c:\u5de6\u8f6f\u952e",
                104, x, y - 5, 18, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }

    // text with a one pixel outline; always drawn at x = 10
    private static void drawOutlinedText(Graphics g, int x, int y, String text, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, 9, y, 0);
        g.drawString(text, 11, y, 0);
        g.drawString(text, 10, y + 1, 0);
        g.drawString(text, 10, y - 1, 0);
        g.setColor(color);
        g.drawString(text, 10, y, 0);
    }

    // right-aligned number drawn with the digits of the letter sheet
    private void drawNumber(Graphics g, int x, int y, int value) {
        int remaining = value;
        for (int digit = 0; digit < 6; digit++) {
            if (remaining == 0) {
                if (digit == 0) {
                    // Zero prints a single 0. Other values print only their significant digits, at
                    // most six, with the last digit at x - 30 and each earlier digit 8 pixels
                    // further left. Example: 305 at x 135 puts 5 at 105, 0 at 97 and 3 at 89.
                    drawClipped(g, x - digit * 8 - 30, y, letterSheet, 0, 16, 8, 8);
                }
                return;
            }
            drawClipped(g, x - digit * 8 - 30, y, letterSheet, remaining % 10 << 3, 16, 8, 8);
            remaining /= 10;
        }
    }

    /**
     * Draws the given slot mirrored and centred vertically on y; only slots 129, 130, 143 and 144
     * are drawn.
     */
    private void drawLaserEmitter(Graphics g, int spriteIndex, int x, int y) {
        if (spriteIndex == 129) {
            g.drawRegion(sprites[129], 0, 0, sprites[129].getWidth(), sprites[129].getHeight(), Sprite.TRANS_MIRROR, x,
                    y - (sprites[129].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (spriteIndex == 130) {
            g.drawRegion(sprites[130], 0, 0, sprites[130].getWidth(), sprites[130].getHeight(), Sprite.TRANS_MIRROR, x,
                    y - (sprites[130].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (spriteIndex == 143) {
            g.drawRegion(sprites[143], 0, 0, sprites[143].getWidth(), sprites[143].getHeight(), Sprite.TRANS_MIRROR, x,
                    y - (sprites[143].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (spriteIndex == 144) {
            g.drawRegion(sprites[144], 0, 0, sprites[144].getWidth(), sprites[144].getHeight(), Sprite.TRANS_MIRROR, x,
                    y - (sprites[144].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    // draws text with the 8x8 bitmap font of the letter sheet
    private void drawLetters(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            // Each character gets an 8-pixel clip 7 pixels after the previous one, and the whole
            // sheet is shifted so the wanted cell falls inside it. Example 'C': column 2, row 0,
            // so the sheet is drawn 16 pixels to the left. Unlisted characters draw nothing but
            // still take up their place.
            g.setClip(x + i * 7, y, 8, 8);
            char ch = text.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                g.drawImage(letterSheet, x + i * 7 - ((ch - 'A') % 13 << 3), y - ((ch - 'A') / 13 << 3), 0);
            } else if (ch >= 'a' && ch <= 'z') {
                g.drawImage(letterSheet, x + i * 7 - ((ch - 'a') % 13 << 3), y - ((ch - 'a') / 13 << 3), 0);
            } else if (ch >= '0' && ch <= '9') {
                g.drawImage(letterSheet, x + i * 7 - (ch - '0' << 3), y - 16, 0);
            } else if (ch == '.') {
                g.drawImage(letterSheet, x + i * 7 - 80, y - 16, 0);
            } else if (ch == '%') {
                g.drawImage(letterSheet, x + i * 7 - 88, y - 16, 0);
            } else if (ch == '=') {
                g.drawImage(letterSheet, x + i * 7 - 96, y - 16, 0);
            } else if (ch == ',') {
                g.drawImage(letterSheet, x + i * 7, y - 24, 0);
            } else if (ch == ':') {
                g.drawImage(letterSheet, x + i * 7 - 8, y - 24, 0);
            } else if (ch == '/') {
                g.drawImage(letterSheet, x + i * 7 - 16, y - 24, 0);
            } else if (ch == '*') {
                g.drawImage(letterSheet, x + i * 7 - 24, y - 24, 0);
            } else if (ch == '#') {
                g.drawImage(letterSheet, x + i * 7 - 32, y - 24, 0);
            } else if (ch == '-') {
                g.drawImage(letterSheet, x + i * 7 - 40, y - 24, 0);
            } else if (ch == '@') {
                g.drawImage(letterSheet, x + i * 7 - 48, y - 24, 0);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Shows the win or loss text according to stageWon.
     */
    private void drawResultText(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0xc73bf9);
        if (stageWon) {
            g.drawString("\u80dc\u5229", 73, 110, Graphics.TOP | Graphics.LEFT);
        }
        if (!stageWon) {
            g.drawString("\u5931\u8d25", 73, 110, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the cell at (sourceX, sourceY) of image at (x, y) by clipping to the cell and
     * offsetting the whole image, then restores the full-screen clip.
     */
    private static void drawClipped(Graphics g, int x, int y, Image image, int sourceX, int sourceY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - sourceX, y - sourceY, 0);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Restores full health and the active state, places the player at (88, 180), and resets the
     * weapon slots; power level and score are left as they are.
     */
    private void respawnPlayer() {
        player.active = true;
        player.hp = 16;
        player.destroyed = false;
        weaponSlots[0] = 3;
        weaponSlots[1] = 4;
        weaponSlots[2] = 5;
        for (int i = 3; i < 5; i++) {
            weaponSlots[i] = 0;
        }
        player.x = 88;
        player.y = 180;
        allStagesCleared = false;
    }

    /**
     * Reads Move4.dat to Move6.dat for stages 1 to 3, the file number being stage + 3, unless that
     * stage's scripts are already loaded. The old scripts are dropped first.
     */
    private void loadStageMoves() {
        if (loadedMoveStage == 1 && currentStage == 1 || loadedMoveStage == 16 && currentStage == 2 || loadedMoveStage == 256 && currentStage == 3) {
            return;
        }
        enemyMoves = null;
        enemyMoves = new byte[Config.moveCounts[currentStage - 1]][];
        try {
            loadEnemyMoves("/Move" + (currentStage + 3) + ".dat", enemyMoves, Config.moveCounts[currentStage - 1]);
        } catch (Exception e) {
            System.out.println("Error setEnemyMove:");
        }
        if (currentStage == 1) {
            loadedMoveStage = 1;
        } else if (currentStage == 2) {
            loadedMoveStage = 16;
        } else if (currentStage == 3) {
            loadedMoveStage = 0;
        }
        System.gc();
    }

    // splits text into lines of at most 116 pixels; breaks at spaces, '~' and '&' (forced break)
    private static String[] wrapText(Font font, String text, int width) {
        int length = text.length();
        // Capacity estimate: three lines per 116 pixels of text width, at least 10, doubled
        // whenever the array fills.
        int capacity = font.stringWidth(text) / 116 * 3;
        if (capacity < 10) {
            capacity = 10;
        }
        String[] lines = new String[capacity];
        boolean forceBreak = false;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 0;
        int nextBreak = 0;
        // '&' positions are tracked separately because they force a line break wherever they
        // occur.
        int ampersand = text.indexOf('&');
        if (-1 == ampersand) {
            ampersand = length;
        }
        do {
            // breakPos moves to the next space or '~', whichever comes first, or to the end of the
            // text.
            int tilde = text.indexOf("~", breakPos + 1);
            breakPos = text.indexOf(' ', breakPos + 1);
            if (-1 == breakPos) {
                breakPos = length;
            }
            if (tilde != -1 && tilde < breakPos) {
                breakPos = tilde;
            }
            // nextBreak is the break after that one, or an earlier '&'; it decides whether the
            // line can take another word.
            if (-1 != breakPos) {
                int nextTilde = text.indexOf("~", breakPos + 1);
                nextBreak = text.indexOf(' ', breakPos + 1);
                if (-1 == nextBreak) {
                    nextBreak = length;
                }
                if (nextTilde != -1 && nextTilde < nextBreak) {
                    nextBreak = nextTilde;
                }
                int nextAmpersand;
                if (ampersand != length && (nextAmpersand = text.indexOf('&', breakPos + 1)) < nextBreak) {
                    nextBreak = nextAmpersand;
                }
            }
            // A pending '&' at or before the break wins: the line ends there and the search moves
            // on to the next '&'.
            if (ampersand <= breakPos) {
                forceBreak = true;
                breakPos = ampersand;
                ampersand = text.indexOf('&', ampersand + 1);
                if (-1 == ampersand) {
                    ampersand = length;
                }
            }
            // A line ends when a break is forced or when extending it to nextBreak would exceed
            // 116 pixels.
            if (forceBreak || 116 < font.substringWidth(text, lineStart, nextBreak - lineStart)) {
                forceBreak = false;
                // A single word wider than the line is cut back one character at a time until it
                // fits within 106 pixels.
                if (116 < font.substringWidth(text, lineStart, breakPos - lineStart)) {
                    do {
                        breakPos--;
                    } while (106 < font.substringWidth(text, lineStart, breakPos - lineStart));
                    lines[lineCount] = text.substring(lineStart, breakPos);
                    breakPos--;
                } else {
                    lines[lineCount] = text.substring(lineStart, breakPos);
                    // The first '~' in a finished line is removed from the text.
                    int tildeInLine = lines[lineCount].indexOf('~');
                    if (tildeInLine != -1) {
                        lines[lineCount] = lines[lineCount].substring(0, tildeInLine) + lines[lineCount].substring(tildeInLine + 1);
                    }
                }
                if (++lineCount >= capacity) {
                    String[] old = new String[capacity];
                    System.arraycopy(lines, 0, old, 0, capacity);
                    lines = new String[capacity <<= 1];
                    System.arraycopy(old, 0, lines, 0, old.length);
                }
                // The next line starts just after the break character.
                breakPos++;
                lineStart = breakPos;
            }
        } while (breakPos < length);
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    protected final void keyPressed(int keyCode) {
        // Maps device key codes to key bits: -6 and -7 to 1 and 2, -5 to 4, -1 to -4 to 8, 16, 32
        // and 128, and number keys 2 to 8 to 256 up to 8192. Number key 1 is handled separately,
        // and other keys are ignored.
        switch (keyCode) {
            case -7:
                queueKey(2, true);
                break;
            case -6:
                queueKey(1, true);
                return;
            case -5:
                queueKey(4, true);
                return;
            case -4:
                queueKey(128, true);
                return;
            case -3:
                queueKey(32, true);
                return;
            case -2:
                queueKey(16, true);
                return;
            case -1:
                queueKey(8, true);
                return;
            case KEY_NUM1:
                // key 1 toggles god mode
                Config.godMode = !Config.godMode;
                return;
            case KEY_NUM2:
                queueKey(256, true);
                return;
            case KEY_NUM3:
                queueKey(512, true);
                return;
            case KEY_NUM4:
                queueKey(1024, true);
                return;
            case KEY_NUM5:
                queueKey(2048, true);
                return;
            case KEY_NUM6:
                queueKey(4096, true);
                return;
            case KEY_NUM8:
                queueKey(8192, true);
                return;
            default:
                break;
        }
    }

    /**
     * Releases use the same bits as keyPressed; number key 1 has no release.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                queueKey(2, false);
                break;
            case -6:
                queueKey(1, false);
                return;
            case -5:
                queueKey(4, false);
                return;
            case -4:
                queueKey(128, false);
                return;
            case -3:
                queueKey(32, false);
                return;
            case -2:
                queueKey(16, false);
                return;
            case -1:
                queueKey(8, false);
                return;
            case KEY_NUM2:
                queueKey(256, false);
                return;
            case KEY_NUM3:
                queueKey(512, false);
                return;
            case KEY_NUM4:
                queueKey(1024, false);
                return;
            case KEY_NUM5:
                queueKey(2048, false);
                return;
            case KEY_NUM6:
                queueKey(4096, false);
                return;
            case KEY_NUM8:
                queueKey(8192, false);
                return;
            default:
                break;
        }
    }

    /**
     * Repeats are ignored; a held key is tracked through heldKeys instead.
     */
    protected final void keyRepeated(int keyCode) {}
}
