import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing and geometry helpers
public final class Utils {
    public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // The comparisons are strict, so boxes that only touch edges do not intersect, and a box
        // of zero width or height never hits.
        return x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1;
    }

    // an image of the same size in which every opaque pixel has the given colour
    public static Image createMask(Image image, int rgb) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Any nonzero alpha counts, so partly transparent edge pixels become fully opaque in
            // the mask.
            if ((pixels[i] >>> 24) != 0) {
                pixels[i] = 0xff000000 | rgb;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        // The whole 176x220 screen.
        g.fillRect(0, 0, 176, 220);
    }

    // Chinese text has no spaces, so lines break where the next character would pass the width,
    // and at each '\n'
    public static void drawWrappedText(Graphics g, String text, int width, int x, int y, int lineHeight, int anchor) {
        Font font = g.getFont();
        int lineStart = 0;
        int line = 0;
        // i runs one past the end so the last line is drawn; empty text draws one empty string.
        for (int i = 0; i <= text.length(); i++) {
            boolean newline = i < text.length() && text.charAt(i) == '\n';
            // The end check comes first so substringWidth is never asked past the text. The width
            // includes character i, which then starts the next line. A single character wider than
            // width costs an empty line before it.
            if (i == text.length() || newline || font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
                g.drawString(text.substring(lineStart, i), x, y + line * lineHeight, anchor);
                line++;
                lineStart = newline ? i + 1 : i;
            }
        }
    }

    // A figure-eight of count points run loops times: x swings amplitudeX to each side, y swings
    // amplitudeY up and down twice per loop. Both paths take the same arguments.
    public static int[] createPathX(int count, int amplitudeX, int amplitudeY, int loops) {
        int[] xs = new int[count];
        for (int i = 0; i < count; i++) {
            // amplitudeY is unused here, as amplitudeX is in createPathY. The cast truncates
            // toward zero: count 8, loops 1, amplitudeX 10 gives 0, 7, 10, 7, 0, -7, -10, -7.
            xs[i] = (int) (amplitudeX * Math.sin(2 * Math.PI * loops * i / count));
        }
        return xs;
    }

    public static int[] createPathY(int count, int amplitudeX, int amplitudeY, int loops) {
        int[] ys = new int[count];
        for (int i = 0; i < count; i++) {
            ys[i] = (int) (amplitudeY * Math.sin(4 * Math.PI * loops * i / count));
        }
        return ys;
    }
}
