import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void loadingRunsToTheTitleAndTheCentreKeyOpensTheMenu() throws Exception {
        startMidlet();
        // State 10 is loading.
        assertEquals(10, state());
        // the dots of the loading text move with each painted frame
        int dots = ((Number) get(GameCanvas.class, "loadingDots")).intValue();
        frames(2);
        // Either the dots moved, or loading had already ended.
        assertTrue(((Number) get(GameCanvas.class, "loadingDots")).intValue() != dots || state() != 10);
        openMainMenu();
        assertEquals(0, gameInt("menuCursor"));
        // a new store: the table is read from WDZJ and is all zeros
        assertArrayEquals(new int[8], highScores());
        // Reading the table creates the store.
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("WDZJ"));
    }
}
