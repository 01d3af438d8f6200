/*
 * Starts the game's MIDlet once per JVM through MicroEmulator's Headless runner and keeps the
 * GameCanvas singleton for every test. Tests read and write private fields by reflection, advance
 * time by sleeping whole 100 ms frames, wait on polled conditions, and send keys straight to the
 * canvas's keyPressed and keyReleased. startMidlet has to run before anything that reads game; the
 * menu helpers call it themselves.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.app.Headless;

// Runs the real Midlet under MicroEmulator's Headless, one per test JVM, and drives GameCanvas
// through its own key methods
public abstract class GameDriver {
    /**
     * Soft keys and arrows use negative key codes; digit keys use their character codes, so KEY_5
     * is '5', 53.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int KEY_1 = 49;
    static final int KEY_2 = 50;
    static final int KEY_3 = 51;
    static final int KEY_4 = 52;
    static final int KEY_5 = 53;
    static final int KEY_6 = 54;
    static final int KEY_8 = 56;
    static final int FRAME = 100;
    static GameCanvas game;

    static void startMidlet(String... extraArgs) {
        if (game != null) {
            return;
        }
        // Extra arguments come first, then the class loader flag, then the MIDlet class: ("--rms",
        // "file") becomes --rms file --usesystemclassloader Midlet.
        String[] args = new String[extraArgs.length + 2];
        System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
        args[extraArgs.length] = "--usesystemclassloader";
        args[extraArgs.length + 1] = "Midlet";
        Headless.main(args);
        game = GameCanvas.getInstance();
    }

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field read with no receiver; any other target is read
            // as an instance field. Failures surface as unchecked exceptions that fail the test.
            Field field = findField(target instanceof Class ? (Class) target : target.getClass(), name);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            findField(target instanceof Class ? (Class) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field findField(Class type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's own fields, so the search climbs the
        // superclasses, as for PlayerPlane's inherited hp and x.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int gameInt(String name) {
        // Going through Number reads byte, short and int fields alike.
        return ((Number) get(game, name)).intValue();
    }

    static boolean gameFlag(String name) {
        return (Boolean) get(game, name);
    }

    static int state() {
        return gameInt("gameState");
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, int seconds, Condition condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms; the deadline is checked only after a failed poll, and the failure
        // message names the current gameState.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + " (state " + state() + ")");
            }
            sleep(20);
        }
    }

    static void waitForState(final int expected, int seconds) {
        waitFor("state " + expected, seconds, new Condition() {
            public boolean holds() {
                return state() == expected;
            }
        });
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void frames(int count) {
        // frames(2) sleeps 250 ms; the extra half frame gives the game thread time to finish the
        // last frame.
        sleep(count * FRAME + FRAME / 2);
    }

    // a press and release, seen by the next frame
    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(2);
    }

    /**
     * The key stays down for frameCount frames, then one more frame runs after the release so any
     * action on release is done before return.
     */
    static void hold(int keyCode, int frameCount) {
        game.keyPressed(keyCode);
        frames(frameCount);
        game.keyReleased(keyCode);
        frames(1);
    }

    // from the start to the main menu
    static void openMainMenu() {
        startMidlet();
        if (state() == 2) {
            return;
        }
        // The title's prompt is phase 2 of state 11; SELECT there leads to state 2, the main menu.
        waitFor("the title's prompt", 40, new Condition() {
            public boolean holds() {
                return state() == 11 && gameInt("titlePhase") == 2;
            }
        });
        tap(SELECT);
        waitForState(2, 5);
        // Taps wait until the sliding menu rests at offset 0.
        waitFor("the menu to slide in", 5, new Condition() {
            public boolean holds() {
                return gameInt("menuOffsetX") == 0;
            }
        });
    }

    static void moveCursorTo(int entry) {
        // No timeout: an entry the cursor never takes keeps this loop tapping without end.
        while (gameInt("menuCursor") != entry) {
            tap(DOWN);
        }
    }

    static void chooseMenuEntry(int entry) {
        moveCursorTo(entry);
        tap(SELECT);
    }

    static int[] highScores() {
        return (int[]) get(game, "highScores");
    }

    // a Graphics that keeps the strings drawn on it, each as "text@y", and the images
    static class PaintRecorder extends Graphics {
        final List<String> lines = new ArrayList<String>();
        final List<Image> images = new ArrayList<Image>();
        private Font font = Font.getDefaultFont();

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }

        public void drawString(String text, int x, int y, int anchor) {
            // The y kept after '@' lets tests check line spacing; x and anchor are dropped.
            lines.add(text + "@" + y);
        }

        // as on a phone, a missing image is a NullPointerException
        public void drawImage(Image image, int x, int y, int anchor) {
            if (image == null) {
                throw new NullPointerException();
            }
            images.add(image);
        }
    }

    static PaintRecorder paintOnce() {
        // A fresh recorder per call keeps each result to one paint, made on the calling thread.
        PaintRecorder recorder = new PaintRecorder();
        game.paint(recorder);
        return recorder;
    }

    // the strings one paint of the game draws
    static List<String> paintedText() {
        return paintOnce().lines;
    }
}
