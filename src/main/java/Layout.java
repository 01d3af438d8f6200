// Screen positions of the panels, texts and HUD cells on the 176x220 screen. GameCanvas adds its
// own offsets to the panel and text values; the HUD cells are regions of /gameUi.png.
public final class Layout {
    public static int[] pausePanel = {53, 50};
    public static int[] menuPanel = {30, 50};
    public static int[] scorePanel = {28, 55};
    public static int[] helpText = {16, 40};
    public static int[] aboutText = {103, 36};
    public static int[] scoreText = {53, 85};
    public static int[] pauseMenuText = {17, 65};
    public static int[] pauseMenuArrow = {62, 67};
    // black backs of the hp bar and the score: x, y, width, height
    public static int[] hpBarBack = {0, 0, 67, 14};
    public static int[] scoreBack = {58, 2, 44, 11};
    // regions of the HUD sheet: x, y, width, height
    public static int[] hpCellLow = {67, 19, 5, 6};
    public static int[] hpCellHigh = {72, 19, 5, 6};
    // the zero digit; digit n lies n widths to its right
    public static int[] digitCell = {0, 33, 6, 7};
    // x offsets of the two effects of the stage-3 mid-boss from its position
    public static int[] bossEffectOffsets = {20, 114};
    public static int[][] finalBossEffectOffsets = {{20, 140}};
    public static int[] finalBossEffectHeights = {-21};
}
