import javax.microedition.lcdui.Graphics;

// The player's plane. Its position is the left edge of the laser column at the plane's middle;
// the sprite is centred 7 px to its right.
public final class PlayerPlane extends AnimatedObject {
    /**
     * A new life always starts at this hp.
     */
    public static final int FULL_HP = 16;
    /**
     * Pixels moved per frame along each axis while a direction is held; with both axes held the
     * plane moves 6 px on each.
     */
    private static final int STEP = 6;
    private static final int START_BOMBS = 3;
    // actions of /aircraft.anu: level flight, banking left, banking right; the hit look is 3 higher
    private static final int BANK_LEFT = 1;
    private static final int BANK_RIGHT = 2;
    private static PlayerPlane instance;
    public int score;
    private Animation defaultAnimation;
    private int spriteSet;
    private int bank;
    private byte bombCount;
    private int bombTimer;
    private boolean bombing;
    private boolean bombAnimating;
    private boolean powerFlash;

    public static PlayerPlane getInstance() {
        if (instance == null) {
            instance = new PlayerPlane();
        }
        return instance;
    }

    /**
     * Only the first animation ever set becomes the default; later calls change the current one
     * but never replace it.
     */
    public void setAnimation(Animation animation) {
        super.setAnimation(animation);
        if (defaultAnimation == null) {
            defaultAnimation = animation;
        }
    }

    public Animation getDefaultAnimation() {
        return defaultAnimation;
    }

    /**
     * Unlike reset, this also clears the sprite set, so the hit look survives a new life but not a
     * fresh init.
     */
    public void init() {
        spriteSet = 0;
        reset();
    }

    // a new life: full hp, weapon level 0, three bombs, no score
    public void reset() {
        active = true;
        destroyed = false;
        x = 88;
        y = 180;
        width = 30;
        height = 24;
        hp = FULL_HP;
        kind = 0;
        score = 0;
        damage = 10;
        counter = 0;
        timer = 0;
        bank = 0;
        bombCount = START_BOMBS;
        bombTimer = 0;
        bombing = false;
        bombAnimating = false;
        powerFlash = false;
        showCurrentAction();
    }

    // a sprite set above 0 is the hit look
    private void showCurrentAction() {
        // Actions 0 to 2 are the normal look, 3 to 5 the hit look: sprite set 1 banking right
        // gives 3 + 2 = 5.
        int current = (spriteSet > 0 ? 3 : 0) + bank;
        // The action is set only on a change, so it is not set again every frame.
        if (action != current) {
            setAction(current);
        }
    }

    // movement, laser charge and bomb, once per frame
    public void handleInput() {
        if (destroyed) {
            return;
        }
        GameCanvas game = GameCanvas.getInstance();
        if (game.isKeyHeld(8) || game.isKeyHeld(256)) {
            y -= STEP;
        }
        if (game.isKeyHeld(16) || game.isKeyHeld(8192)) {
            y += STEP;
        }
        // Level flight unless a sideways key is held this frame; with both held, the right bank
        // wins because it is checked last.
        bank = 0;
        if (game.isKeyHeld(32) || game.isKeyHeld(1024)) {
            x -= STEP;
            bank = BANK_LEFT;
        }
        if (game.isKeyHeld(128) || game.isKeyHeld(4096)) {
            x += STEP;
            bank = BANK_RIGHT;
        }
        // the sprite, 30x28 around (x + 7, y), stays between the HUD and the laser gauge
        x = Math.max(8, Math.min(x, 154));
        y = Math.max(30, Math.min(y, 190));
        showCurrentAction();
        update();
        // The gauge takes the clamped y, so the beam length always comes from an on-screen
        // position.
        SpecialGauge.getInstance().update(game.isKeyHeld(4) || game.isKeyHeld(2048), y);
        // A bomb needs a fresh press and a bomb in hand, and none may be running; it is spent at
        // once, and bombing stays true until setBombing clears it.
        if (game.isKeyPressed(512) && bombCount > 0 && !bombing) {
            bombCount--;
            bombing = true;
            bombAnimating = true;
            bombTimer = 0;
        }
    }

    // the beam: 15x14 segments from 23 px above the player, as many as the gauge gives
    public void drawLaser(Graphics g) {
        SpecialGauge gauge = SpecialGauge.getInstance();
        if (!gauge.isFiring() || !active) {
            return;
        }
        // Segments 0 to beamLength are drawn, one more than the length: at y 180 the length tops
        // out at (180 - 23) / 14 = 11, giving 12 segments with the last top at 3.
        for (int segment = 0; segment <= gauge.getBeamLength(); segment++) {
            int top = y - 23 - segment * 14;
            g.setColor(0x60c0ff);
            g.fillRect(x, top, 15, 14);
            g.setColor(0xffffff);
            g.fillRect(x + 5, top, 5, 14);
        }
    }

    // rings spreading from the plane over the bomb's 34 frames
    public void drawBomb(Graphics g) {
        g.setColor(0xffffff);
        for (int ring = 0; ring < 3; ring++) {
            // Each ring trails the previous one by 20 px of radius: at bombTimer 5 the radii are
            // 40, 20 and 0, and the last is not drawn.
            int radius = bombTimer * 8 - ring * 20;
            if (radius > 0) {
                g.drawArc(x + 7 - radius, y - radius, radius << 1, radius << 1, 0, 360);
            }
        }
    }

    public void draw(Graphics g) {
        // The sprite set may have changed through setSpriteSet since the last input, so the pose
        // is refreshed before drawing.
        showCurrentAction();
        super.draw(g);
    }

    /**
     * The middle of the 15 px beam, which is also the sprite's centre.
     */
    public int getLaserX() {
        return x + 7;
    }

    public int getSpriteSet() {
        return spriteSet;
    }

    public void setSpriteSet(int spriteSet) {
        this.spriteSet = spriteSet;
    }

    public byte getBombCount() {
        return bombCount;
    }

    public void setBombCount(byte bombCount) {
        this.bombCount = bombCount;
    }

    public int getBombTimer() {
        return bombTimer;
    }

    public void setBombTimer(int bombTimer) {
        this.bombTimer = bombTimer;
    }

    public boolean isBombing() {
        return bombing;
    }

    public void setBombing(boolean bombing) {
        this.bombing = bombing;
    }

    public boolean isBombAnimating() {
        return bombAnimating;
    }

    public void setBombAnimating(boolean bombAnimating) {
        this.bombAnimating = bombAnimating;
    }

    public boolean isPowerFlash() {
        return powerFlash;
    }

    public void setPowerFlash(boolean powerFlash) {
        this.powerFlash = powerFlash;
    }
}
