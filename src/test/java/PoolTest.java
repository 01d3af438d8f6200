/*
 * Checks ObjectPool on its own, using pools of new Bullets: what counts as in use, what obtain
 * returns when no object is free, and the capacity guard the game checks before firing. The used
 * count follows the objects' active flags, so release, releaseAll and clearing the flag directly
 * all free an object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoolTest {
    private static ObjectPool pool(int size) {
        Bullet[] bullets = new Bullet[size];
        for (int i = 0; i < size; i++) {
            bullets[i] = new Bullet();
        }
        return new ObjectPool(bullets);
    }

    @Test
    public void fullMeansTooFewFreeObjectsForAThreeShotVolley() {
        ObjectPool pool = pool(25);
        for (int i = 0; i < 22; i++) {
            pool.obtain();
        }
        // the guard GameCanvas uses before firing
        assertFalse(pool.getUsedCount() > pool.getCapacity());
        Object first = pool.obtain();
        Object second = pool.obtain();
        Object third = pool.obtain();
        assertTrue(first != second && second != third && first != third);
        assertTrue(pool.getUsedCount() > pool.getCapacity());
    }

    @Test
    public void aFullPoolStillHandsOutAnObject() {
        ObjectPool pool = pool(2);
        Object first = pool.obtain();
        pool.obtain();
        // With both bullets in use, obtain hands back the first one again, and the used count
        // stays at 2.
        assertSame(first, pool.obtain());
        assertEquals(2, pool.getUsedCount());
    }

    @Test
    public void anObjectIsInUseExactlyWhileItIsActive() {
        ObjectPool pool = pool(4);
        Bullet bullet = (Bullet) pool.obtain();
        Bullet other = (Bullet) pool.obtain();
        assertTrue(bullet.active);
        pool.release(bullet);
        // Releasing the same bullet twice frees it only once.
        pool.release(bullet);
        assertEquals(1, pool.getUsedCount());
        // GameCanvas also ends some objects by clearing their flag
        other.active = false;
        assertEquals(0, pool.getUsedCount());
        // The first bullet, freed again, is the one handed out next.
        assertSame(bullet, pool.obtain());
        pool.obtain();
        pool.releaseAll();
        assertEquals(0, pool.getUsedCount());
    }
}
