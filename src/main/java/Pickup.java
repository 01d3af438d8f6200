// A drop: 1 weapon, 2 health, 3 to 5 a bomb. It drifts, bounces off the screen edges and
// vanishes once its timer reaches 7; GameCanvas moves it by vx and vy after update().
public final class Pickup extends AnimatedObject {
    // frames per timer step: a pickup lasts 7 * 20 frames
    private static final int FRAMES_PER_STEP = 20;

    public int getKind() {
        return kind;
    }

    public void drop(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        width = 13;
        height = 13;
        // drifts down and away from the nearer side
        vx = x < 88 ? 2 : -2;
        vy = 2;
        counter = 0;
        timer = 0;
    }

    public void update() {
        // drawn 9 px up and left of its position; it turns back at the edges, below the HUD and
        // above the laser gauge, and a drop made outside them drifts in
        if (x + vx < 9 && vx < 0 || x + vx > 172 && vx > 0) {
            vx = -vx;
        }
        if (y + vy < 25 && vy < 0 || y + vy > 200 && vy > 0) {
            vy = -vy;
        }
        counter++;
        // Counter 20 is the first step; the timer reaches 7 at frame 140.
        if (counter % FRAMES_PER_STEP == 0) {
            timer++;
        }
    }
}
