// A shot or an explosion. Player shots fly by vx and vy; enemy shots by speed times vx and vy,
// except kind 11, whose position and velocity are in 1/256 px.
public final class Bullet extends AnimatedObject {
    // pixels per frame of an aimed shot at speed 1
    private static final int AIMED_PACE = 4;
    public int speed;

    // a player shot from the player's position: speed in half pixels per frame; angle, in degrees
    // from straight up, slants subKind 3 to the right and subKind 4 to the left
    public void launch(int speed, int angle, int damage, int subKind) {
        PlayerPlane player = PlayerPlane.getInstance();
        this.subKind = subKind;
        this.damage = damage;
        destroyed = false;
        // The shift drops an odd half: speed 9 gives 4 px per frame.
        int pace = speed >> 1;
        if (subKind >= 3) {
            double radians = Math.toRadians(angle);
            // The cast truncates toward zero: pace 4 at 30 degrees gives vx 2 and vy -3.
            vx = (int) (pace * Math.sin(radians));
            if (subKind == 4) {
                vx = -vx;
            }
            vy = -(int) (pace * Math.cos(radians));
            width = 12;
            height = 10;
        } else {
            vx = 0;
            vy = -pace;
            // SubKinds 0 to 2 fly straight up.
            width = subKind == 0 ? 12 : 15;
            height = subKind == 0 ? 12 : 14;
        }
        x = player.x;
        y = player.y - 26;
    }

    // an enemy shot; the caller gives its direction
    public void fire(int kind, int x, int y, int size, int damage, int speed) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        width = size;
        height = size;
        this.damage = damage;
        this.speed = speed;
        destroyed = false;
        counter = 0;
        timer = 0;
        frame = 0;
    }

    // points the shot along (dx, dy) at the aimed pace
    public void aimAt(int dx, int dy) {
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            vx = 0;
            // A zero vector sends the shot straight down.
            vy = AIMED_PACE;
            return;
        }
        // Rounded to the nearest pixel: (3, 4) has length 5 and gives vx 2, vy 3.
        vx = (int) Math.floor(dx * AIMED_PACE / length + 0.5);
        vy = (int) Math.floor(dy * AIMED_PACE / length + 0.5);
    }

    // kind 11: true once the shot has left the screen
    public boolean reachedEnd() {
        // The shift turns 1/256 px into whole pixels; the bounds lie 8 px beyond the 176x220
        // screen.
        int px = x >> 8;
        int py = y >> 8;
        return px < -8 || px > 184 || py < -8 || py > 228;
    }

    public int getCenterX() {
        return x + (width >> 1);
    }

    public int getCenterY() {
        return y + (height >> 1);
    }
}
