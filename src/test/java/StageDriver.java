import static org.junit.Assert.assertEquals;

// Helpers that take the game into a stage, set up a scene in it and use the pause menu
public abstract class StageDriver extends GameDriver {
    // timetable index of each stage's mid-boss
    static final int[] MID_BOSS_INDEX = {51, 54, 85};

    static PlayerPlane player() {
        return PlayerPlane.getInstance();
    }

    /**
     * Reads a pool field of the game by name. It is null where the current stage has none, such as
     * battlePlanePool in stage 2.
     */
    static ObjectPool pool(String name) {
        return (ObjectPool) get(game, name);
    }

    // a new game from the main menu: skips the story and dismisses stage 1's hint
    static void startStageOne() {
        openMainMenu();
        chooseMenuEntry(0);
        waitForState(17, 5);
        tap(LEFT_SOFT);
        waitForState(3, 30);
        tap(SELECT);
        waitFor("the hint to close", 5, () -> !gameFlag("showHint"));
    }

    static void openPauseMenu() {
        tap(LEFT_SOFT);
        // The menu counts as open only once its offset reaches 47. Keys sent earlier may be lost.
        waitFor("the pause menu", 5, () -> state() == 13 && gameInt("menuOffsetX") == 47);
    }

    static void choosePauseEntry(int entry) {
        // Loops until the cursor lands on the entry, so the entry must exist.
        while (gameInt("menuCursor") != entry) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    // from a stage through the pause menu, or from the start
    static void ensureMainMenu() {
        startMidlet();
        if (state() == 3) {
            openPauseMenu();
        }
        if (state() == 13) {
            waitFor("the pause menu", 5, () -> gameInt("menuOffsetX") == 47);
            // Entry 4 returns to the main menu, state 2.
            choosePauseEntry(4);
            waitForState(2, 20);
        }
        openMainMenu();
    }

    static void ensurePlaying() {
        startMidlet();
        if (state() == 13) {
            waitFor("the pause menu", 5, () -> gameInt("menuOffsetX") == 47);
            // Entry 1 is taken after a game over, and entry 0 otherwise.
            choosePauseEntry(gameFlag("gameOver") ? 1 : 0);
        } else if (state() != 3) {
            // from loading, the title or the main menu
            startStageOne();
        }
        waitForState(3, 10);
    }

    // Releases everything on the playfield, restores the player and holds the timeline far from
    // its next spawn, so that a test sets up its own scene
    static void clearArena() {
        String[] pools = {"smallEnemyPool", "battlePlanePool", "attackPlanePool", "towerPool", "firePlanePool",
                "batPlanePool", "enemyBulletPool", "playerBulletPool", "pickupPool", "explosionPool"};
        // Needs currentStage from 1 to 3 to index MID_BOSS_INDEX.
        int stage = gameInt("currentStage");
        set(game, "timelineIndex", MID_BOSS_INDEX[stage - 1]);
        set(game, "timelineTick", 0);
        for (String name : pools) {
            // Pools that the current stage lacks are null and are skipped.
            if (pool(name) != null) {
                pool(name).releaseAll();
            }
        }
        PlayerPlane player = player();
        player.hp = 16;
        player.kind = 0;
        player.x = 88;
        player.y = 180;
        player.setBombCount((byte) 3);
        player.setBombing(false);
        player.setBombAnimating(false);
        SpecialGauge.getInstance().reset();
        // A frame is run after invincibility ends, so that no enemy shot is left over before the
        // check.
        waitFor("the end of invincibility", 4, () -> !gameFlag("invincible"));
        frames(1);
        assertEquals(0, pool("enemyBulletPool").getUsedCount());
    }

    // a plane that stays where it is put, as the spawn loop makes it from a move record
    static Plane spawn(String poolName, int type, int x, int y, int width, int height, int hp, int score, int drop) {
        Plane plane = (Plane) pool(poolName).obtain();
        // Positions are halved into a signed byte, so odd values round down and 60 is stored as
        // 30. x and y must be 0 to 255.
        plane.spawn(new byte[]{(byte) (x / 2), (byte) (y / 2), 0, (byte) type, (byte) drop, 0, 0, 100}, width, height, 0, hp, 4, score);
        return plane;
    }

    // an enemy shot that stays where it is put
    static Bullet enemyShot(int x, int y, int damage) {
        Bullet bullet = (Bullet) pool("enemyBulletPool").obtain();
        bullet.fire(0, x, y, 10, damage, 0);
        return bullet;
    }
}
