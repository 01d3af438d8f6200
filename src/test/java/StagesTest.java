/*
 * Plays one game from stage 1 through stage 3 to the ending and back to a new game, one test per
 * step. NAME_ASCENDING makes the step1 to step5 names run in order, and each step starts from
 * where the last one left the shared game. The class turns god mode on once, so the player
 * survives long fights, and turns it off only where a test needs the player hurt. Each stage's
 * mid-boss is brought in early by moving the timeline; killAndWin and nextStage then carry the
 * game through the win, the result screen and the next stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the game played through, one stage after another
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest extends StageDriver {
    @BeforeClass
    public static void newGame() {
        ensurePlaying();
        Config.godMode = true;
    }

    private static Plane boss() {
        return (Plane) pool("midBossPool").getFirst();
    }

    // the timeline taken to the tick before the stage's mid-boss is due
    private static Plane callMidBoss() {
        // The tick at which each timetable entry is due, for the current stage; callMidBoss sets
        // the clock one tick before the boss's entry so it appears on the next frame.
        short[] ticks = ((short[][]) get(game, "stageTimetable"))[gameInt("currentStage") - 1];
        int index = MID_BOSS_INDEX[gameInt("currentStage") - 1];
        clearArena();
        set(game, "timelineIndex", index);
        set(game, "timelineTick", ticks[index] - 1);
        waitFor("the mid-boss", 2, () -> gameFlag("midBossActive"));
        return boss();
    }

    private static void killAndWin(Plane boss) {
        waitFor("the entrance", 10, () -> !boss.isShielded());
        // At 6 hp the player's own fire finishes the boss within a few frames.
        boss.hp = 6;
        waitFor("the death phase", 5, () -> boss.destroyed);
        assertTrue(gameFlag("screenShake"));
        // While the boss is dying, midBossActive stays set and the screen shakes; the flag clears
        // only once the stage is won.
        assertTrue(gameFlag("midBossActive"));
        waitFor("the stage to be won", 5, () -> gameFlag("stageCleared"));
        assertTrue((Boolean) get(GameCanvas.class, "stageWon"));
        assertFalse(gameFlag("midBossActive"));
        assertFalse(boss.active);
        waitFor("the fly-out", 20, () -> gameFlag("playerFlyingOut"));
        int y = player().y;
        frames(2);
        // During the fly-out the plane climbs, so y gets smaller, before state 4, the result
        // screen, begins.
        assertTrue(player().y < y);
        waitForState(4, 5);
    }

    private static void nextStage(int stage) {
        // Waits until resultAnimStep reaches 11 before LEFT_SOFT is pressed to load the next
        // stage.
        waitFor("every result line", 5, () -> gameInt("resultAnimStep") >= 11);
        tap(LEFT_SOFT);
        waitForState(3, 30);
        assertEquals(stage, gameInt("currentStage"));
    }

    @Test
    public void step1MidBossHoldsTheTimelineUntilItsDeathWinsTheStage() {
        Plane boss = callMidBoss();
        assertEquals(34, boss.getEnemyType());
        assertTrue(boss.isShielded());
        frames(2);
        // Two frames after it enters, the boss has 345 hp, and the boss hp bar shows the same
        // value.
        assertEquals(345, boss.hp);
        assertEquals(boss.hp, gameInt("bossHpBar"));
        waitFor("the entrance", 10, () -> !boss.isShielded());
        // shots, the laser and a bomb all hurt it
        waitFor("a shot to hit", 5, () -> boss.hp < 345);
        int hp = boss.hp;
        // Holding SELECT for 19 fills the gauge, and releasing it fires the laser.
        hold(SELECT, 19);
        waitFor("the laser to hit", 3, () -> boss.hp < hp - 4);
        waitFor("the gauge to empty", 5, () -> !SpecialGauge.getInstance().isFiring());
        int beforeBomb = boss.hp;
        tap(KEY_3);
        frames(5);
        // A bomb does 3 hp a frame, so five frames take at least 15.
        assertTrue(boss.hp <= beforeBomb - 15);
        // the waves repeat: past tick 700 the timeline goes back to tick 695 and index 52
        waitFor("the loop", 5, () -> gameInt("timelineTick") < 700 && gameInt("timelineIndex") == 52);
        waitFor("the loop's wave", 3, () -> gameInt("timelineIndex") == 53);
        waitFor("the loop again", 3, () -> gameInt("timelineIndex") == 52);
        killAndWin(boss);
    }

    @Test
    public void step2ResultScreenScoresTheStageAndLoadsTheNext() {
        waitForState(4, 30);
        int killed = gameInt("enemiesKilled");
        int spawned = gameInt("totalEnemiesSpawned");
        frames(1);
        // Integer division: for example 37 killed of 50 spawned gives a killPercent of 74 and a
        // killScore of 7400, and 16 hp gives a healthScore of (16 + 1) * 200 = 3400.
        assertEquals(killed * 100 / spawned, gameInt("killPercent"));
        assertEquals(gameInt("killPercent") * 100, gameInt("killScore"));
        assertEquals((player().hp + 1) * 200, gameInt("healthScore"));
        assertEquals(gameInt("previousScore") + gameInt("killScore") + gameInt("healthScore"), player().score);
        int step = gameInt("resultAnimStep");
        frames(4);
        assertTrue(gameInt("resultAnimStep") > step);
        nextStage(2);
        // Stage 2 uses a different set of pools: the battle-plane pool is gone and the tower pool
        // exists.
        assertNull(pool("battlePlanePool"));
        assertNotNull(pool("towerPool"));
        // Byte 3 of a move record is the enemy type, as StageDriver.spawn builds it, so the
        // mid-boss entry of stage 2 asks for type 41.
        assertEquals(41, GameCanvas.enemyMoves[MID_BOSS_INDEX[1]][3]);
    }

    @Test
    public void step3StageTwoPlaysItsTowersFirePlanesAndMidBoss() {
        clearArena();
        // A tower with 1 hp dies to the default fire.
        Plane tower = spawn("towerPool", 37, 80, 40, 10, 21, 1, 5350, 0);
        Plane firePlane = spawn("firePlanePool", 38, 20, 40, 11, 16, 100, 5700, 0);
        firePlane.hp = 100;
        waitFor("the tower's wreck", 3, () -> tower.destroyed);
        // the wreck stays on the ground and scrolls with it
        assertTrue(tower.active);
        int y = tower.y;
        frames(3);
        assertTrue(tower.y > y);
        player().x = 140;
        set(firePlane, "fireInterval", 5);
        waitFor("a fire shot", 3, () -> pool("enemyBulletPool").getUsedCount() > 0);
        assertEquals(5, ((Bullet) pool("enemyBulletPool").getFirst()).kind);
        Plane boss = callMidBoss();
        assertEquals(41, boss.getEnemyType());
        waitFor("the loop", 10, () -> gameInt("timelineTick") <= 1052 && gameInt("timelineIndex") == 55);
        killAndWin(boss);
        nextStage(3);
    }

    @Test
    public void step4StageThreeAddsLaserEmittersAndTheBossEffect() {
        clearArena();
        // God mode is off for the laser check only, so the beam can lower hp; it is turned back on
        // before the boss.
        Config.godMode = false;
        // Spawning a type-46 core brings two emitters, types 47 and 48, at the core's y.
        Plane core = spawn("smallEnemyPool", 46, 88, 60, 10, 10, 100, 6390, 0);
        frames(2);
        Plane left = null;
        Plane right = null;
        for (Object object : pool("smallEnemyPool").getObjects()) {
            Plane plane = (Plane) object;
            if (plane.active && plane.getEnemyType() == 47) {
                left = plane;
            }
            if (plane.active && plane.getEnemyType() == 48) {
                right = plane;
            }
        }
        assertNotNull(left);
        assertNotNull(right);
        assertEquals(core.y, left.y);
        // the beam hurts the player level with it while it is on
        Plane emitter = left;
        waitFor("the laser on", 5, () -> !emitter.isLaserOff());
        player().x = 100;
        player().y = left.y + 10;
        // clearArena left 16 hp, so any loss shows that the beam hit.
        waitFor("the beam to hit", 2, () -> player().hp < 16);
        // an emitter destroyed while its laser is off takes its partner's laser down
        player().y = 190;
        waitFor("the laser off", 5, emitter::isLaserOff);
        left.hp = 0;
        tap(KEY_3);
        // The bomb removes the emitter whose hp was set to 0; the partner's laser must then stay
        // off, and it is still off 60 frames later.
        assertFalse(left.active);
        assertTrue(right.isLaserOff());
        frames(60);
        assertTrue(right.isLaserOff());
        Config.godMode = true;

        Plane boss = callMidBoss();
        assertEquals(49, boss.getEnemyType());
        waitFor("the entrance", 10, () -> !boss.isShielded());
        int[] xs = game.getPathXs();
        // The boss's x is taken as a home point plus the current path offset; three frames later
        // the same sum must still give boss.x.
        int homeX = boss.x - xs[(Integer) get(boss, "pathIndex")];
        frames(3);
        assertEquals(homeX + xs[(Integer) get(boss, "pathIndex")], boss.x);
        waitFor("the charge effect", 8, boss::isEffectVisible);
        Effect[] effects = (Effect[]) get(game, "bossEffects");
        // The charge effect is placed at the boss's x plus a fixed offset.
        assertEquals(boss.x + Layout.bossEffectOffsets[0], effects[0].x);
        waitFor("the charge to end", 4, () -> !boss.isEffectVisible());
        killAndWin(boss);
    }

    @Test
    public void step5AfterStageThreeTheScoreIsSavedAndTheEndingLeadsToTheMenu() throws Exception {
        waitForState(4, 30);
        frames(1);
        int score = player().score;
        int[] table = highScores();
        // kept in descending order: the score goes in below any higher one
        assertEquals(score, table[0] > score ? table[1] : table[0]);
        RecordStore store = RecordStore.openRecordStore("WDZJ", false);
        // Record 1 holds the eight table entries as ints, in the same order as the table in
        // memory.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 0; i < 8; i++) {
            assertEquals(table[i], saved.readInt());
        }
        waitFor("every result line", 5, () -> gameInt("resultAnimStep") >= 11);
        tap(LEFT_SOFT);
        waitForState(18, 5);
        int scroll = gameInt("scrollY");
        frames(2);
        // The ending screen, state 18, scrolls on its own.
        assertTrue(gameInt("scrollY") > scroll);
        tap(LEFT_SOFT);
        waitForState(2, 30);
        chooseMenuEntry(0);
        waitForState(17, 5);
        tap(LEFT_SOFT);
        waitForState(3, 30);
        assertEquals(1, gameInt("currentStage"));
        assertNotNull(pool("battlePlanePool"));
        // A new game from the menu starts again at stage 1 with a score of 0 and the stage-1
        // pools.
        assertEquals(0, player().score);
    }
}
