/*
 * Drives the player's plane through a running game, one scenario per test: movement and screen
 * limits, weapon volleys, hits and scoring, the charged laser, bombs, pickups, damage and the
 * god-mode key. Before each test, scene puts the game in play and clears the arena, so every test
 * starts with the plane at (88, 180), 16 hp, weapon level 0 and three bombs. Each test places its
 * own enemies and shots with spawn and enemyShot, advances time with frames, hold, tap and
 * waitFor, and then checks the plane, the pools and the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest extends StageDriver {
    @Before
    public void scene() {
        ensurePlaying();
        // StagesTest leaves Config.godMode set to true, so it is turned off here; otherwise hits
        // could never lower hp and the damage tests would fail.
        Config.godMode = false;
        clearArena();
    }

    @Test
    public void arrowsAndDigitsMoveThePlaneWhichStaysOnTheScreen() {
        // From x 88, three steps to the right must carry the plane past its start; LEFT, RIGHT, UP
        // and DOWN and the digits 4, 6, 2 and 8 move it the same way.
        hold(RIGHT, 3);
        assertTrue(player().x > 88);
        int x = player().x;
        hold(KEY_4, 2);
        assertTrue(player().x < x);
        hold(KEY_2, 2);
        assertTrue(player().y < 180);
        hold(DOWN, 10);
        hold(KEY_8, 10);
        // Holding long enough pins each edge, which shows the clamp: y stays between 30 and 190
        // and x between 8 and 154.
        assertEquals(190, player().y);
        hold(LEFT, 30);
        assertEquals(8, player().x);
        hold(KEY_6, 40);
        assertEquals(154, player().x);
        hold(UP, 40);
        assertEquals(30, player().y);
    }

    /**
     * Counts the active player bullets of one subKind; an inactive object left in the pool is not
     * counted, because the pool's objects are reused.
     */
    private static int shots(int subKind) {
        int count = 0;
        for (Object object : pool("playerBulletPool").getObjects()) {
            Bullet bullet = (Bullet) object;
            if (bullet.active && bullet.subKind == subKind) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void eachWeaponLevelFiresItsVolleyEveryFifthFrame() {
        frames(12);
        // fired straight up every fifth frame: two or three in flight over 12 frames
        assertTrue(shots(0) >= 2);
        // At weapon level 0 only subKind 0 is fired; the subKind follows player().kind, which is
        // set directly below.
        assertEquals(0, shots(1) + shots(2));
        player().kind = 1;
        frames(6);
        assertTrue(shots(1) >= 1);
        player().kind = 2;
        // Emptying the pool first means the counts below can only come from volleys fired after
        // the change to level 2.
        pool("playerBulletPool").releaseAll();
        // one volley: three shots in the same frame
        waitFor("a volley", 2, () -> shots(2) > 0);
        assertEquals(1, shots(2));
        assertEquals(1, shots(3));
        assertEquals(1, shots(4));
        // the side shots slant apart
        for (Object object : pool("playerBulletPool").getObjects()) {
            Bullet bullet = (Bullet) object;
            if (bullet.active && bullet.subKind >= 3) {
                // subKind 3 must move right (vx > 0) and subKind 4 must not, so the two side shots
                // fly apart.
                assertEquals(bullet.subKind == 3, bullet.vx > 0);
            }
        }
        // no shots while 5 is held
        game.keyPressed(KEY_5);
        frames(2);
        // Shots fired before the key took effect are released, so anything still in the pool after
        // the next 8 frames would have been fired while 5 was held.
        pool("playerBulletPool").releaseAll();
        frames(8);
        game.keyReleased(KEY_5);
        assertEquals(0, pool("playerBulletPool").getUsedCount());
    }

    @Test
    public void shotsHitKillAndScore() {
        int score = player().score;
        int killed = gameInt("enemiesKilled");
        // A battle plane with 7 hp that is worth 4930 points and drops nothing, placed in the path
        // of the default fire.
        Plane target = spawn("battlePlanePool", 32, 60, 60, 67, 40, 7, 4930, 0);
        waitFor("a hit", 5, () -> target.hp < 7);
        assertTrue(target.hasHitSpark() || target.destroyed);
        waitFor("the kill", 10, () -> !target.active);
        assertTrue(target.destroyed);
        // The score rises by exactly the plane's own score value, and enemiesKilled rises by one
        // for the kill.
        assertEquals(score + 4930, player().score);
        assertEquals(killed + 1, gameInt("enemiesKilled"));
        assertTrue(pool("explosionPool").getUsedCount() > 0);
    }

    @Test
    public void fullGaugeFiresTheLaserThatHurtsItsColumnAndClearsShots() {
        SpecialGauge gauge = SpecialGauge.getInstance();
        // Both planes in the column spawn at x 60 and are 67 wide, while the player stays near x
        // 88; the small plane at x 150 is the one meant to stay untouched.
        Plane inColumn = spawn("battlePlanePool", 32, 60, 100, 67, 40, 500, 4930, 0);
        // a second plane of the same pool, farther up the beam
        Plane beyond = spawn("battlePlanePool", 32, 60, 30, 67, 40, 500, 4930, 0);
        Plane aside = spawn("smallEnemyPool", 29, 150, 60, 16, 8, 500, 4000, 0);
        // The shot is placed just beside the player's x, so the beam passes over it.
        Bullet shot = enemyShot(player().x + 2, 120, 2);
        game.keyPressed(SELECT);
        waitFor("a full gauge", 5, gauge::isFull);
        assertTrue(gauge.isCharging());
        assertFalse(gauge.isFiring());
        game.keyReleased(SELECT);
        waitFor("the beam", 2, gauge::isFiring);
        waitFor("the beam to hit", 3, inColumn::hasLaserHit);
        assertTrue(inColumn.hp < 500);
        waitFor("the beam to reach the plane beyond", 2, beyond::hasLaserHit);
        waitFor("the beam to clear the shot", 1, () -> !shot.active);
        waitFor("the gauge to empty", 5, () -> !gauge.isFiring());
        // Firing drains the gauge to 0, and the plane out of the column still has all 500 hp.
        assertEquals(0, gauge.getCharge());
        assertEquals(500, aside.hp);
        // released before it is full, the charge is lost
        hold(SELECT, 5);
        assertEquals(0, gauge.getCharge());
        assertFalse(gauge.isFiring());
    }

    @Test
    public void bombShakesHurtsEveryEnemyAndClearsShots() {
        Plane far = spawn("smallEnemyPool", 29, 20, 40, 16, 8, 500, 4000, 0);
        Plane near = spawn("battlePlanePool", 32, 60, 100, 67, 40, 500, 4930, 0);
        Bullet shot = enemyShot(10, 150, 2);
        tap(KEY_3);
        // clearArena sets three bombs, so one tap leaves two; the enemy shot is gone and both
        // planes are hurt in the same tap.
        assertEquals(2, player().getBombCount());
        assertTrue(player().isBombing());
        assertFalse(shot.active);
        assertTrue(far.hp < 500 && near.hp < 500);
        waitFor("the shake", 2, () -> ((Number) get(game, "shakeIndex")).intValue() > 0);
        waitFor("the bomb to end", 6, () -> !player().isBombing());
        // 3 hp a frame over its 34 frames
        assertTrue(far.hp <= 500 - 3 * 30);
        tap(KEY_3);
        tap(KEY_3);
        // With no bombs left, the tap after the current bomb ends must not start another.
        player().setBombCount((byte) 0);
        waitFor("the bomb to end", 6, () -> !player().isBombing());
        tap(KEY_3);
        assertFalse(player().isBombing());
    }

    private static Pickup dropAt(int kind, int x, int y) {
        Pickup pickup = (Pickup) pool("pickupPool").obtain();
        pickup.drop(kind, x, y);
        return pickup;
    }

    @Test
    public void pickupsDriftBounceVanishAndGiveWhatTheyCarry() {
        // A small plane that carries pickup kind 2; with its hp set to 0, the bomb finishes it off
        // and it drops the pickup.
        Plane carrier = spawn("smallEnemyPool", 29, 20, 60, 16, 8, 1, 4000, 2);
        carrier.hp = 0;
        tap(KEY_3);
        waitFor("the drop", 2, () -> pool("pickupPool").getUsedCount() == 1);
        Pickup pickup = (Pickup) pool("pickupPool").getFirst();
        assertEquals(2, pickup.getKind());
        int x = pickup.x;
        frames(3);
        // A fresh pickup drifts sideways on its own.
        assertTrue(pickup.x != x);
        // bounces off the left edge
        pickup.x = 10;
        pickup.vx = -2;
        frames(2);
        assertTrue(pickup.vx > 0);
        // one dropped above the screen drifts onto it
        Pickup high = dropAt(3, 60, -6);
        frames(4);
        assertTrue(high.y > 0);
        pool("pickupPool").release(high);
        // These timer values put the pickup at the end of its life, so it disappears within two
        // frames.
        pickup.timer = 6;
        pickup.counter = 19;
        frames(2);
        assertFalse(pickup.active);

        int score = player().score;
        // Dropped on the plane itself, each pickup is collected on the next frame: kind 1 raises
        // the weapon level from 0 to 1.
        dropAt(1, player().x, player().y);
        frames(2);
        assertEquals(1, player().kind);
        // the flash: sprites 32 and 33 over the plane
        Image[] sprites = (Image[]) get(game, "sprites");
        List<Image> drawn = paintOnce().images;
        assertTrue(drawn.contains(sprites[32]) || drawn.contains(sprites[33]));
        player().hp = 4;
        dropAt(2, player().x, player().y);
        frames(2);
        // Kind 2 takes hp from 4 to 12.
        assertEquals(12, player().hp);
        player().setBombCount((byte) 5);
        dropAt(3, player().x, player().y);
        frames(2);
        // Kind 3 with five bombs already held leaves the count at 5.
        assertEquals(5, player().getBombCount());
        // The three pickups together add 400 to the score.
        assertEquals(score + 100 + 100 + 200, player().score);
    }

    @Test
    public void hitsTakeHpBlinkAndLowerTheWeaponLevel() {
        player().kind = 2;
        // The shot lands on the plane: damage 2 takes 16 hp to 14 and lowers the weapon level by
        // one, from 2 to 1.
        enemyShot(player().x + 4, player().y - 2, 2);
        frames(2);
        assertEquals(14, player().hp);
        assertEquals(1, player().kind);
        assertTrue(gameFlag("invincible"));
        // Sprite set 3 is shown while the plane is invincible, and set 0 again once invincibility
        // ends.
        assertEquals(3, player().getSpriteSet());
        // invincible for about 23 frames: shots are removed but do no harm
        enemyShot(player().x + 4, player().y - 2, 2);
        frames(2);
        assertEquals(14, player().hp);
        waitFor("invincibility to end", 4, () -> !gameFlag("invincible"));
        assertEquals(0, player().getSpriteSet());
        // running into an enemy hurts both
        Plane rammer = spawn("battlePlanePool", 32, player().x - 30, player().y - 20, 67, 40, 50, 4930, 0);
        frames(2);
        assertTrue(player().hp < 14);
        assertTrue(rammer.hp < 50);
    }

    @Test
    public void godModeKeyLeavesOneHpOnAKillingHit() {
        // KEY_1 switches Config.godMode, and the second tap at the end switches it back.
        tap(KEY_1);
        assertTrue(Config.godMode);
        player().hp = 1;
        player().kind = 1;
        enemyShot(player().x + 4, player().y - 2, 5);
        frames(2);
        // A shot with damage 5 against 1 hp leaves the plane at 1 hp, not destroyed, and the
        // weapon level is not lowered either.
        assertEquals(1, player().hp);
        assertFalse(player().destroyed);
        assertEquals(1, player().kind);
        tap(KEY_1);
        assertFalse(Config.godMode);
    }
}
