/*
 * Checks that a score reaches the high-score table, that exit keeps it, and that another JVM on
 * the same file-based record store shows it. The parent plays stage one, returns to the main menu
 * through the pause menu, confirms exit, then runs NextRun as a child process and compares the
 * table it prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

public class HighScoreTest extends GameDriver {
    // the next run: a new JVM on the same record store prints the table its high-score page shows
    public static class NextRun {
        public static void main(String[] args) {
            // Entry 2 opens the high-score page, state 8; the first six slots go on one tagged
            // line, and System.exit lets the parent's read reach end of output.
            startMidlet("--rms", "file");
            openMainMenu();
            chooseMenuEntry(2);
            waitForState(8, 5);
            System.out.println("TABLE " + Arrays.toString(Arrays.copyOf(highScores(), 6)));
            System.exit(0);
        }
    }

    @Test
    public void exitSavesTheTableAndTheNextRunShowsIt() throws Exception {
        File home = new File("target/rms-home").getAbsoluteFile();
        deleteTree(home);
        // user.home points at a freshly emptied directory before the MIDlet starts, and the child
        // gets the same path, so both share one store that starts empty.
        System.setProperty("user.home", home.getPath());
        startMidlet("--rms", "file");
        StageDriver.startStageOne();
        waitFor("a kill", 30, () -> PlayerPlane.getInstance().score > 0);
        // back to the main menu from the pause menu puts the score in the table
        tap(LEFT_SOFT);
        waitFor("the pause menu", 5, () -> state() == 13 && gameInt("menuOffsetX") == 47);
        StageDriver.choosePauseEntry(4);
        waitForState(2, 20);
        int score = highScores()[0];
        assertTrue(score > 0);
        chooseMenuEntry(4);
        assertTrue(gameFlag("exitDialogShown"));
        // SELECT leaves the exit dialog open; LEFT_SOFT then confirms and the game thread ends.
        tap(SELECT);
        assertTrue(gameFlag("exitDialogShown"));
        tap(LEFT_SOFT);
        waitFor("the MIDlet to end", 5, () -> !((Thread) get(game, "gameThread")).isAlive());
        assertFalse(gameFlag("threadRunning"));

        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "HighScoreTest$NextRun").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String table = null;
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            if (line.startsWith("TABLE ")) {
                table = line.substring(6);
            }
        }
        next.waitFor();
        // Only the earned score then five zeros: the store held nothing else.
        assertEquals(Arrays.toString(new int[]{score, 0, 0, 0, 0, 0}), table);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because File.delete fails on a directory that still has entries.
        file.delete();
    }
}
