/*
 * Checks enemy behaviour in a running stage: waves spawned from the timetable, turret aiming,
 * hitbox collisions, kill scoring and the shape of the level tables. Each test reaches play
 * through the shared driver, places planes and bullets by hand, advances real time with frames or
 * waitFor, and reads private game fields by reflection. The spawn calls pass pool, type, x, y,
 * width, height, hp, score and drop kind, as the kill test's hp 3, score 4240 and pickup kind 1
 * bear out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class EnemyTest extends StageDriver {
    @Before
    public void scene() {
        // God mode is on for every test here; the game-over test in PauseTest turns it off before
        // one shot destroys the plane.
        ensurePlaying();
        Config.godMode = true;
    }

    private static Plane activeOfType(String poolName, int type) {
        // getObjects also yields idle slots, like the never spawned plane at index 5 below, so
        // only active planes count; no match returns null.
        for (Object object : pool(poolName).getObjects()) {
            Plane plane = (Plane) object;
            if (plane.active && plane.getEnemyType() == type) {
                return plane;
            }
        }
        return null;
    }

    @Test
    public void wavesArriveByTheirTicksMoveFireAndLeave() {
        openPauseMenu();
        choosePauseEntry(1);
        waitForState(3, 5);
        clearArena();
        player().x = 30;
        int spawned = gameInt("totalEnemiesSpawned");
        set(game, "timelineIndex", 0);
        // the first wave, three planes, is due at tick 20 of /TIME_SHOW.dat
        set(game, "timelineTick", 15);
        // Index 3 means all three entries of that wave were consumed; starting at tick 15 leaves
        // five ticks to run.
        waitFor("the first wave", 3, () -> gameInt("timelineIndex") == 3);
        assertEquals(spawned + 3, gameInt("totalEnemiesSpawned"));
        Plane plane = activeOfType("smallEnemyPool", 29);
        int y = plane.y;
        frames(2);
        assertTrue(plane.y > y);
        waitFor("a shot at the player", 5, () -> pool("enemyBulletPool").getUsedCount() > 0);
        Bullet shot = (Bullet) pool("enemyBulletPool").getFirst();
        // With the player moved far left to x = 30, the first enemy shot is expected to travel
        // left and down.
        assertTrue(shot.vx < 0 && shot.vy > 0);
        waitFor("the wave to leave the screen", 10, () -> !plane.active);
        assertFalse(plane.destroyed);
    }

    @Test
    public void aHomingMissileShotDownBurstsBeforeItGoes() {
        clearArena();
        Bullet missile = (Bullet) pool("enemyBulletPool").obtain();
        missile.fire(4, player().x, player().y - 60, 10, 2, 0);
        waitFor("the player's shots to hit it", 2, () -> missile.destroyed);
        Image[] sprites = (Image[]) get(game, "sprites");
        assertTrue(paintOnce().images.contains(sprites[38]));
        waitFor("the burst to end", 3, () -> !missile.active);
    }

    @Test
    public void groundTurretsTurnTowardThePlayer() {
        clearArena();
        Plane turret = spawn("smallEnemyPool", 30, 88, 100, 24, 25, 400, 4370, 0);
        player().x = 88;
        player().y = 180;
        frames(2);
        // Worked cases: player straight below at (88, 180) gives 0, below and left at (8, 180)
        // gives 1, level on the left at (8, 100) gives 2, above and right at (150, 30) gives 5.
        assertEquals(0, turret.variant);
        player().x = 8;
        frames(2);
        assertEquals(1, turret.variant);
        player().y = 100;
        frames(2);
        assertEquals(2, turret.variant);
        player().x = 150;
        player().y = 30;
        frames(2);
        assertEquals(5, turret.variant);
        // on the ground: the player flies over it
        player().x = 88;
        player().y = 112;
        frames(2);
        assertEquals(16, player().hp);
    }

    @Test
    public void boxHitsUseTheFrameHitboxesAtThePlanePosition() {
        clearArena();
        // no shots of its own while 5 is held
        game.keyPressed(KEY_5);
        frames(1);
        pool("playerBulletPool").releaseAll();
        // a battle plane's hitboxes: its wings (0, 8, 67, 20) and its body (25, 0, 17, 40)
        Plane plane = spawn("battlePlanePool", 32, 40, 40, 67, 40, 100, 4930, 0);
        Bullet corner = (Bullet) pool("playerBulletPool").obtain();
        corner.launch(0, 0, 3, 0);
        // Worked case: with the plane at (40, 40) the wing box spans y 48 to 68 and the body box x
        // 65 to 82, so a 4x4 bullet at (40, 40) touches neither, though it lies inside the plane's
        // 67x40 bounds.
        corner.x = 40;
        corner.y = 40;
        corner.width = 4;
        corner.height = 4;
        frames(2);
        assertTrue(corner.active);
        assertEquals(100, plane.hp);
        // At x = 68 the bullet spans x 68 to 72 and y 40 to 44, inside the body box, so it is
        // spent and hp drops from 100 to 97.
        corner.x = 68;
        frames(2);
        assertFalse(corner.active);
        assertEquals(97, plane.hp);
        game.keyReleased(KEY_5);
        // a never spawned plane of the pool is no danger
        assertFalse(((Plane) pool("battlePlanePool").getObjects()[5]).isCollidable());
    }

    @Test
    public void aKillScoresOnceAndDropsItsPickup() {
        clearArena();
        int score = player().score;
        int killed = gameInt("enemiesKilled");
        Plane plane = spawn("attackPlanePool", 33, 80, 60, 25, 24, 3, 4240, 1);
        // The kill must add the 4240 score once, count one kill and leave one pickup of kind 1,
        // with the drop count back at 0.
        frames(8);
        assertFalse(plane.active);
        assertEquals(score + 4240, player().score);
        assertEquals(killed + 1, gameInt("enemiesKilled"));
        assertEquals(1, pool("pickupPool").getUsedCount());
        assertEquals(1, ((Pickup) pool("pickupPool").getFirst()).getKind());
        assertEquals(0, plane.getDropCount());
    }

    @Test
    public void levelDataKeepsTheTimelineInItsTables() {
        short[][] tables = (short[][]) get(game, "stageTimetable");
        int[] loopStartTicks = (int[]) get(game, "loopStartTicks");
        int[] loopEndTicks = (int[]) get(game, "loopEndTicks");
        int[] loopStartIndices = (int[]) get(game, "loopStartIndices");
        int[] deathIndices = {73, 68, 102};
        int[] deathTicks = {1000, 1082, 1200};
        int[] midBossTypes = {34, 41, 49};
        assertEquals(Config.timetableCounts[0], tables[0].length + tables[1].length + tables[2].length);
        for (int stage = 0; stage < 3; stage++) {
            short[] ticks = tables[stage];
            assertEquals(Config.moveCounts[stage], ticks.length);
            for (int i = 1; i < ticks.length; i++) {
                assertTrue("stage " + (stage + 1) + " index " + i, ticks[i] >= ticks[i - 1]);
            }
            // the mid-boss comes before the loop, whose first entry is due after the jump back
            assertTrue(ticks[MID_BOSS_INDEX[stage]] < loopStartTicks[stage]);
            assertTrue(ticks[loopStartIndices[stage]] > loopStartTicks[stage]);
            assertTrue(ticks[loopStartIndices[stage]] <= loopEndTicks[stage] + 1);
            assertTrue(ticks.length > deathIndices[stage]);
            assertTrue(ticks[deathIndices[stage]] > deathTicks[stage]);
            // the loop never reaches an entry after its end tick
            int last = loopStartIndices[stage];
            // The walk stops at the last entry due by the end tick plus one; the following
            // assertion needs at least one entry after it.
            while (ticks[last + 1] <= loopEndTicks[stage] + 1) {
                last++;
            }
            assertTrue(last + 1 < ticks.length);
        }
        byte[][] moves = GameCanvas.enemyMoves;
        assertEquals(Config.moveCounts[0], moves.length);
        // Byte 3 of a move is its enemy type; stage one's mid-boss entry must be type 34, and
        // every move uses one of the nine listed types.
        assertEquals(34, moves[MID_BOSS_INDEX[0]][3]);
        for (byte[] move : moves) {
            int type = move[3];
            assertTrue("type " + type, type == 29 || type == 30 || type == 31 || type == 32 || type == 33 || type == 34
                    || type == 52 || type == 53 || type == 54);
        }
    }
}
