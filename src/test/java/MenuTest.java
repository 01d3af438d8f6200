/*
 * Main-menu tests of cursor wrapping, help text layout and scrolling, the about page and
 * cancelling exit, each starting from the main menu of the shared MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuTest extends GameDriver {
    @Test
    public void cursorWrapsAtBothEndsWithArrowsAndDigits() {
        openMainMenu();
        moveCursorTo(0);
        // Trace: from 0, UP wraps to 4; KEY_8 moves down and wraps to 0; KEY_8 and DOWN reach 2;
        // KEY_2 moves up to 1.
        tap(UP);
        assertEquals(4, gameInt("menuCursor"));
        tap(KEY_8);
        assertEquals(0, gameInt("menuCursor"));
        tap(KEY_8);
        tap(DOWN);
        assertEquals(2, gameInt("menuCursor"));
        tap(KEY_2);
        assertEquals(1, gameInt("menuCursor"));
        assertEquals("\u5e2e\u52a9", paintedText().get(0).split("@")[0]);
    }

    @Test
    public void helpSlidesInScrollsWithinItsBoundsAndSlidesOut() {
        openMainMenu();
        chooseMenuEntry(1);
        assertEquals(6, state());
        waitFor("help to slide in", 5, () -> gameInt("menuOffsetX") == 0);
        // Chinese text wraps where the next character would pass the 104 px width, and at '\n'
        List<String> lines = paintedText();
        String text = "";
        // Face 0, style 0 and size 8 are the system face, plain style and small size.
        Font font = Font.getFont(0, 0, 8);
        int y = Integer.parseInt(lines.get(0).split("@")[1]);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).split("@")[0];
            assertTrue(line, font.stringWidth(line) <= 104);
            assertEquals(y + 18 * i, Integer.parseInt(lines.get(i).split("@")[1]));
            // Lines are joined with '|' so a failed check prints where each break fell.
            text += line + "|";
        }
        assertTrue(text, text.startsWith("\u57fa\u672c\u64cd\u4f5c|\u79fb\u52a8:"));
        assertTrue(text, lines.size() > 5);
        tap(UP);
        assertEquals(0, gameInt("scrollOffset"));
        // Eighteen DOWN taps at 10 px each would give 180, but the offset stops at 160; UP then
        // steps back 10 to 150, and UP at the top stays at 0.
        for (int i = 0; i < 18; i++) {
            tap(DOWN);
        }
        assertEquals(160, gameInt("scrollOffset"));
        tap(UP);
        assertEquals(150, gameInt("scrollOffset"));
        tap(RIGHT_SOFT);
        waitForState(2, 5);
        // Closing help also resets the scroll to 0.
        assertEquals(0, gameInt("scrollOffset"));
    }

    @Test
    public void aboutOpensAndClosesTheSameWay() {
        openMainMenu();
        chooseMenuEntry(3);
        assertEquals(7, state());
        waitFor("about to slide in", 5, () -> gameInt("menuOffsetX") == 0);
        tap(RIGHT_SOFT);
        waitForState(2, 5);
    }

    @Test
    public void exitCanBeCancelled() {
        openMainMenu();
        chooseMenuEntry(4);
        assertEquals(true, gameFlag("exitDialogShown"));
        // RIGHT_SOFT cancels the dialog, while HighScoreTest confirms exit with LEFT_SOFT.
        tap(RIGHT_SOFT);
        assertEquals(false, gameFlag("exitDialogShown"));
        assertEquals(2, state());
    }
}
