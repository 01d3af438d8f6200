/*
 * Checks the way into stage one through the story, the pause menu's continue, restart, help and
 * about entries, and the game-over flow. States met here: 17 the story, 3 play, 13 the pause menu,
 * 14 and 15 its help and about pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends StageDriver {
    @Test
    public void newGameScrollsTheStoryThenOpensStageOneWithItsHint() {
        ensureMainMenu();
        chooseMenuEntry(0);
        waitForState(17, 5);
        int scroll = gameInt("storyScroll");
        frames(3);
        assertTrue(gameInt("storyScroll") > scroll);
        // KEY_5 ends the story; state 10 passes before play begins.
        tap(KEY_5);
        waitForState(10, 2);
        waitForState(3, 30);
        assertEquals(1, gameInt("currentStage"));
        assertTrue(gameFlag("showHint"));
        // the stage waits for the hint to be dismissed
        frames(3);
        assertEquals(0, gameInt("timelineTick"));
        tap(SELECT);
        assertFalse(gameFlag("showHint"));
        frames(2);
        assertTrue(gameInt("timelineTick") > 0);
    }

    @Test
    public void pauseMenuContinuesRestartsShowsHelpAndAbout() {
        ensurePlaying();
        Config.godMode = true;
        frames(30);
        int tick = gameInt("timelineTick");
        openPauseMenu();
        assertEquals(0, gameInt("menuCursor"));
        frames(3);
        // The timeline stays put while paused, within one tick for a frame already under way.
        assertEquals(tick, gameInt("timelineTick"), 1);
        choosePauseEntry(0);
        waitForState(3, 5);
        assertTrue(gameInt("timelineTick") >= tick);

        openPauseMenu();
        choosePauseEntry(2);
        waitForState(14, 5);
        tap(RIGHT_SOFT);
        waitForState(13, 5);
        openPauseMenuAgain();
        choosePauseEntry(3);
        waitForState(15, 5);
        tap(RIGHT_SOFT);
        waitForState(13, 5);
        openPauseMenuAgain();

        // hp and kind are changed first so the restart's return to 16 and 0 shows.
        player().hp = 5;
        player().kind = 2;
        choosePauseEntry(1);
        waitForState(3, 5);
        assertTrue(gameInt("timelineTick") < 5);
        assertEquals(16, player().hp);
        assertEquals(0, player().kind);
        assertEquals(0, pool("smallEnemyPool").getUsedCount());
    }

    private static void openPauseMenuAgain() {
        // 47 is the offset at which the pause menu rests.
        waitFor("the pause menu", 5, () -> gameInt("menuOffsetX") == 47);
    }

    @Test
    public void gameOverExplodesShowsDefeatAndOffersRestartWithoutContinue() {
        ensurePlaying();
        Config.godMode = false;
        clearArena();
        player().hp = 1;
        enemyShot(player().x + 4, player().y - 2, 5);
        // destroyed comes first and gameOver only later, after the explosion.
        waitFor("the plane to be destroyed", 2, () -> player().destroyed);
        assertFalse(gameFlag("gameOver"));
        waitFor("game over", 6, () -> gameFlag("gameOver"));
        assertFalse((Boolean) get(GameCanvas.class, "stageWon"));
        waitFor("the pause menu", 5, () -> state() == 13 && gameInt("menuOffsetX") == 47);
        assertEquals(1, gameInt("menuCursor"));
        // Worked case: with the cursor on restart, 1, UP wraps to 4 and DOWN returns to 1, so
        // entry 0, continue, is skipped both ways.
        tap(UP);
        assertEquals(4, gameInt("menuCursor"));
        tap(DOWN);
        assertEquals(1, gameInt("menuCursor"));
        tap(SELECT);
        waitForState(3, 5);
        assertFalse(gameFlag("gameOver"));
        assertFalse(player().destroyed);
        assertEquals(16, player().hp);
    }
}
