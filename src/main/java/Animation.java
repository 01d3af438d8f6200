import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames and hitboxes read from an .anu file. Layout, big-endian as DataInputStream reads it:
//   byte imageCount, then per image its resource path (UTF)
//   byte actionCount, then per action: byte frameCount, then per frame:
//     byte image, short sourceX, sourceY, width, height (the region of the image),
//     short offsetX, offsetY (where the region's top-left lies from the object's position),
//     byte hitboxCount, then per hitbox: short x, y, width, height (from the object's position)
// A mirrored animation keeps only the left half of each frame; the right half is drawn as that
// half mirrored.
public final class Animation {
    private Image[] images;
    private Image[] masks;
    // per action and frame: image, sourceX, sourceY, width, height, offsetX, offsetY, hitboxCount,
    // then four values per hitbox
    private short[][][] frames;
    private boolean mirrored;

    // images come from the cache and are added to it when not there yet
    public static Animation load(String path, boolean mirrored, Hashtable cache) throws IOException {
        Animation animation = new Animation();
        animation.mirrored = mirrored;
        DataInputStream data = new DataInputStream(Animation.class.getResourceAsStream(path));
        // Counts are signed bytes, so each is at most 127.
        animation.images = new Image[data.readByte()];
        // Masks are made on first use in drawFrame, one per image.
        animation.masks = new Image[animation.images.length];
        for (int i = 0; i < animation.images.length; i++) {
            String name = data.readUTF();
            // Keyed by resource path, so animations naming the same image share one Image.
            Image image = (Image) cache.get(name);
            if (image == null) {
                image = Image.createImage(name);
                cache.put(name, image);
            }
            animation.images[i] = image;
        }
        animation.frames = new short[data.readByte()][][];
        for (int action = 0; action < animation.frames.length; action++) {
            animation.frames[action] = new short[data.readByte()][];
            for (int frame = 0; frame < animation.frames[action].length; frame++) {
                // Entries 0 and 7 are bytes, entries 1 to 6 shorts, in file order.
                short[] values = new short[8];
                values[0] = data.readByte();
                for (int i = 1; i < 7; i++) {
                    values[i] = data.readShort();
                }
                values[7] = data.readByte();
                // Two hitboxes give 8 + 2 * 4 = 16 values.
                short[] withBoxes = new short[8 + values[7] * 4];
                // The first eight values are copied over, then the hitboxes are read straight into
                // the larger array.
                System.arraycopy(values, 0, withBoxes, 0, 8);
                for (int i = 8; i < withBoxes.length; i++) {
                    withBoxes[i] = data.readShort();
                }
                animation.frames[action][frame] = withBoxes;
            }
        }
        // Reached only when every read succeeds.
        data.close();
        return animation;
    }

    public int getFrameCount(int action) {
        return frames[action].length;
    }

    // frame numbers wrap within the action
    private short[] getFrame(int action, int frame) {
        // Frame 5 of a 3-frame action is frame 2.
        return frames[action][frame % frames[action].length];
    }

    public int getFrameWidth(int action, int frame) {
        // A stored half 20 px wide is drawn 40 px wide.
        return mirrored ? getFrame(action, frame)[3] << 1 : getFrame(action, frame)[3];
    }

    public int getFrameHeight(int action, int frame) {
        return getFrame(action, frame)[4];
    }

    // mask: draw the frame as a white silhouette (the hurt flash)
    public void drawFrame(Graphics g, int action, int frame, int x, int y, boolean mask) {
        short[] values = getFrame(action, frame);
        Image image = images[values[0]];
        if (mask) {
            if (masks[values[0]] == null) {
                // Built once per image, on the first hurt draw, and kept.
                masks[values[0]] = Utils.createMask(image, 0xffffff);
            }
            image = masks[values[0]];
        }
        g.drawRegion(image, values[1], values[2], values[3], values[4], Sprite.TRANS_NONE, x + values[5], y + values[6], Graphics.TOP | Graphics.LEFT);
        if (mirrored) {
            // The mirrored half starts where the first half ends: x + offsetX + width.
            g.drawRegion(image, values[1], values[2], values[3], values[4], Sprite.TRANS_MIRROR, x + values[5] + values[3], y + values[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getHitboxCount(int action, int frame) {
        return getFrame(action, frame)[7];
    }

    public int[] getHitbox(int action, int frame, int index) {
        short[] values = getFrame(action, frame);
        // Hitbox 0 starts at value 8, hitbox 2 at value 16.
        int at = 8 + index * 4;
        return new int[]{values[at], values[at + 1], values[at + 2], values[at + 3]};
    }
}
