import javax.microedition.lcdui.Graphics;

// Base of everything on the playfield: the state GameCanvas reads and the playback of an Animation
public class AnimatedObject {
    public boolean active;
    public boolean destroyed;
    public int x;
    public int y;
    public int width;
    public int height;
    public int vx;
    public int vy;
    public int hp;
    public int damage;
    public int kind;
    public int subKind;
    public int counter;
    public int timer;
    // the frame of the current action
    public int frame;
    protected Animation animation;
    protected int action;
    // runs of the action still to play after this one; -1 repeats it for ever
    private int loop = -1;
    private boolean finished;

    /**
     * The animation is held by reference, and the frame and loop are kept as they are.
     */
    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /**
     * A new action starts at frame 0 but keeps the current loop count.
     */
    public void setAction(int action) {
        this.action = action;
        frame = 0;
        finished = false;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        finished = false;
    }

    public void setLoop(int loop) {
        this.loop = loop;
        finished = false;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    // moves to the next frame; after the last run of the action the object is no longer drawn
    public void update() {
        if (animation == null || finished) {
            return;
        }
        frame++;
        if (frame >= animation.getFrameCount(action)) {
            // With loop 0 the run just ended was the last one.
            if (loop == 0) {
                // Stepped back so frame stays a valid index for getHitbox after the run ends.
                frame--;
                finished = true;
            } else {
                frame = 0;
                // A positive loop counts down to 0, so setLoop(2) plays the action three times; -1
                // never changes.
                if (loop > 0) {
                    loop--;
                }
            }
        }
    }

    public void draw(Graphics g) {
        if (animation != null && !finished) {
            animation.drawFrame(g, action, frame, x, y, false);
        }
    }

    public int getHitboxCount() {
        if (animation == null) {
            // Without an animation the object counts as one box of its width and height.
            return 1;
        }
        return animation.getHitboxCount(action, frame);
    }

    // a new array each call, relative to the position: x, y, width, height
    public int[] getHitbox(int index) {
        if (animation == null) {
            return new int[]{0, 0, width, height};
        }
        return animation.getHitbox(action, frame, index);
    }
}
