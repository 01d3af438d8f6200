import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An enemy. A move record, one per timetable entry, holds (each value one byte):
//   x / 2, y / 2 (start position), fire interval in frames (0 never fires), type, drop (pickup
//   kind, 0 none), then legs of three bytes: vx, vy, frames. Each leg moves the plane by speed
//   times (vx, vy) per frame; the last leg goes on until the plane leaves the screen. For a
//   mid-boss the legs are its entrance, under shield.
public final class Plane extends AnimatedObject {
    /**
     * The first leg starts at byte 5, after the five header bytes.
     */
    private static final int LEGS = 5;
    // frames a mid-boss keeps one attack pattern
    private static final int PATTERN_FRAMES = 60;
    // frames an emitter's laser stays on, then off
    private static final int LASER_PHASE = 20;
    private static final int DEATH_FRAMES = 30;
    // shots in the stage-3 mid-boss's stream before it charges
    private static final int STREAM_SHOTS = 15;
    /**
     * Marks an emitter without a partner in the pool.
     */
    private static final int NO_LINK = -1;
    private static Random random = new Random();
    public int hitX;
    public int hitY;
    // ground turrets: the direction to the player, 0 down, then clockwise in steps of 45 degrees
    public int variant;
    public int score;
    // mid-bosses: shots fired in the current pattern
    public int attackStep;
    private int type;
    private byte[] move;
    private int moveSpeed;
    private int legStart;
    private int legFrames;
    private boolean legsDone;
    private int fireInterval;
    private int fireTimer;
    private int dropKind;
    private int dropCount;
    private boolean hurt;
    private int hurtState;
    private boolean hitSpark;
    private boolean laserHit;
    private int effectFrame;
    private boolean entering;
    private boolean visible;
    private boolean attackEnabled;
    private boolean moveEnabled;
    private int deathPhase;
    private int fireOriginX;
    private int fireOriginY;
    private boolean wreck;
    // emitters: the pool index of the partner emitter
    private int linkIndex;
    // a core (46): its two emitters
    private boolean emittersMade;
    private Plane leftEmitter;
    private Plane rightEmitter;
    private boolean effectVisible;
    private int pattern;
    private int patternTimer;
    private int homeX;
    private int homeY;
    private int pathIndex;
    private ObjectPool pool;

    public void spawn(byte[] move, int width, int height, int speed, int hp, int damage, int score) {
        // initType comes first because it clears move and the state. For types 47 and 48 it also
        // sets stats, which the lines below overwrite.
        initType(move[3]);
        setMove(move);
        this.width = width;
        this.height = height;
        moveSpeed = speed;
        this.hp = hp;
        this.damage = damage;
        this.score = score;
    }

    // a plane of the given type with no move record yet: emitters are made this way
    public void initType(byte type) {
        this.type = type;
        move = null;
        destroyed = false;
        counter = 0;
        timer = 0;
        frame = 0;
        subKind = 0;
        vx = 0;
        vy = 0;
        variant = 0;
        attackStep = 0;
        fireInterval = 0;
        fireTimer = 0;
        dropKind = 0;
        dropCount = 0;
        hurt = false;
        hurtState = 0;
        hitSpark = false;
        laserHit = false;
        effectFrame = 0;
        entering = false;
        visible = true;
        attackEnabled = true;
        moveEnabled = true;
        deathPhase = -1;
        wreck = false;
        linkIndex = NO_LINK;
        emittersMade = false;
        leftEmitter = null;
        rightEmitter = null;
        effectVisible = false;
        pattern = 0;
        patternTimer = 0;
        pathIndex = 0;
        // The animation must be set before this; without one, shots leave from the position.
        if (animation != null) {
            setAction(0);
            setLoop(-1);
            // Shots leave from the middle of frame 0's bottom edge: a frame 40 by 30 gives (20,
            // 30).
            fireOriginX = animation.getFrameWidth(0, 0) >> 1;
            fireOriginY = animation.getFrameHeight(0, 0);
        } else {
            fireOriginX = 0;
            fireOriginY = 0;
        }
        // Emitters get their stats here, since they are made without spawn.
        if (type == 47 || type == 48) {
            hp = 6;
            width = 16;
            height = 16;
            score = 2000;
            damage = 3;
        }
    }

    private void setMove(byte[] move) {
        this.move = move;
        // Bytes are signed, so a stored -10 starts the plane at -20, off the screen.
        x = move[0] << 1;
        y = move[1] << 1;
        fireInterval = move[2];
        dropKind = move[4];
        // A plane carries at most one drop.
        dropCount = dropKind > 0 ? 1 : 0;
        legStart = LEGS;
        // Frames of the first leg, byte 7.
        legFrames = move[LEGS + 2];
        legsDone = false;
    }

    public void setScriptIndex(int index) {
        setMove(GameCanvas.enemyMoves[index]);
    }

    public int getEnemyType() {
        return type;
    }

    private boolean isGround() {
        return type == 30 || type == 31 || type == 37 || type == 59 || wreck;
    }

    private boolean isMidBoss() {
        return type == 34 || type == 41 || type == 49;
    }

    // an air unit on the playfield, which the player can run into
    public boolean isCollidable() {
        return active && !isGround();
    }

    public void update(ObjectPool pool) {
        this.pool = pool;
        // The flash stays on while hurtState counts down and is cleared on the update after it
        // reaches 0.
        if (hurtState > 0) {
            hurtState--;
        } else {
            hurt = false;
        }
        // The animation advances even while dying.
        update();
        if (deathPhase >= 0) {
            updateDeath();
            return;
        }
        GameCanvas game = GameCanvas.getInstance();
        // Ground units stop scrolling during a mid-boss fight and after the stage is cleared.
        if (isGround() && !game.isMidBossActive() && !game.isStageCleared()) {
            // ground units scroll with the map, one pixel a frame
            y++;
        }
        // Counts every frame, including during legs; canFire compares it with the interval.
        fireTimer++;
        // Wrecks and stopped planes only scroll and get released once off the screen.
        if (wreck || !moveEnabled) {
            releaseOffScreen();
            return;
        }
        if (isMidBoss()) {
            updateMidBoss();
            return;
        }
        // Taken before moving, so the emitters follow the core's own step.
        int oldY = y;
        followLegs();
        switch (type) {
            case 37:
            case 59: {
                PlayerPlane player = PlayerPlane.getInstance();
                aimAt(player.x - x, player.y - y);
                // four facings: down, left, up, right
                int facing = (variant + 1) % 8 >> 1;
                // Set only on change, because setAction restarts the action at frame 0.
                if (action != facing) {
                    setAction(facing);
                }
                break;
            }
            case 46:
                // the core opens and closes; it cannot be hurt while closed (frame 1)
                timer++;
                // This overrides the frame update() just set. Timer 0 to 14 gives frame 0, 15 to
                // 29 frame 1, and so on.
                frame = timer / 15 % 2;
                if (!emittersMade) {
                    createEmitters();
                }
                moveEmitters(y - oldY);
                break;
            case 47:
            case 48:
                timer++;
                break;
            default:
                break;
        }
        releaseOffScreen();
    }

    private void followLegs() {
        if (move == null) {
            x += vx;
            y += vy;
            return;
        }
        // Speed 2 and a leg of (1, -3) move the plane by (2, -6) each frame.
        x += move[legStart] * moveSpeed;
        y += move[legStart + 1] * moveSpeed;
        legFrames--;
        if (legFrames <= 0) {
            // True when a full three-byte leg follows this one.
            if (legStart + 5 < move.length) {
                legStart += 3;
                // A leg of 0 frames or fewer still lasts one frame.
                legFrames = move[legStart + 2];
            } else {
                // The last leg's step keeps being applied.
                legsDone = true;
            }
        }
    }

    private void releaseOffScreen() {
        // The plane may go 100 px past the left, right and top, but only 20 px past the 220-px
        // bottom.
        if (y > 240 || y < -100 || x < -100 || x > 276) {
            pool.release(this);
        }
    }

    // the left emitter (47) fires its beam to the right edge, the right one (48) to the left edge
    private void createEmitters() {
        // Set before the check, so a core that finds the pool full never gets emitters.
        emittersMade = true;
        if (pool.getUsedCount() > pool.getCapacity()) {
            return;
        }
        leftEmitter = (Plane) pool.obtain();
        leftEmitter.initType((byte) 47);
        rightEmitter = (Plane) pool.obtain();
        rightEmitter.initType((byte) 48);
        leftEmitter.x = 17;
        rightEmitter.x = 159;
        leftEmitter.y = y;
        rightEmitter.y = y;
        leftEmitter.pool = pool;
        rightEmitter.pool = pool;
        // Each emitter records its partner's pool slot.
        leftEmitter.linkIndex = indexOf(rightEmitter);
        rightEmitter.linkIndex = indexOf(leftEmitter);
    }

    private int indexOf(Plane plane) {
        Object[] objects = pool.getObjects();
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == plane) {
                return i;
            }
        }
        return NO_LINK;
    }

    // an emitter made by this core that is still on the playfield
    private static boolean isLive(Plane emitter, int type) {
        // The type check matters because the reference is kept after release, and the slot may be
        // reused by another plane.
        return emitter != null && emitter.active && emitter.type == type;
    }

    // the emitters keep level with their core while it lives
    private void moveEmitters(int dy) {
        if (isLive(leftEmitter, 47)) {
            // Moved by the core's step, not set to its y.
            leftEmitter.y += dy;
        }
        if (isLive(rightEmitter, 48)) {
            rightEmitter.y += dy;
        }
    }

    private void updateMidBoss() {
        // While entering, the mid-boss follows its legs under shield and cannot fire.
        if (entering) {
            followLegs();
            if (legsDone) {
                entering = false;
                // The end of the entrance becomes the centre of the figure-eight and the start of
                // the side-to-side sweep.
                homeX = x;
                homeY = y;
                vx = moveSpeed;
            }
            return;
        }
        patternTimer++;
        if (type == 49) {
            // figure-eight around the place where the entrance ended
            int[] xs = GameCanvas.getInstance().getPathXs();
            int[] ys = GameCanvas.getInstance().getPathYs();
            // ys must be at least as long as xs.
            pathIndex = (pathIndex + 1) % xs.length;
            x = homeX + xs[pathIndex];
            y = homeY + ys[pathIndex];
            // stream of shots, then a charge shown by the two effects, then a ring
            if (pattern == 0 && attackStep >= STREAM_SHOTS) {
                setPattern(1);
                effectVisible = true;
                GameCanvas.getInstance().placeBossEffects(this, Layout.bossEffectOffsets, -21);
            } else if (pattern == 1 && patternTimer > 16) {
                setPattern(2);
                effectVisible = false;
            }
            return;
        }
        x += vx;
        int spriteWidth = animation.getFrameWidth(action, frame);
        // Bounces on the frame's width; the flip comes after the step, so the plane can stand a
        // little past the edge for one frame.
        if (x < 4 || x + spriteWidth > 172) {
            vx = -vx;
        }
        if (patternTimer >= PATTERN_FRAMES) {
            // Types 34 and 41 swap between patterns 0 and 1 every 60 updates.
            setPattern(pattern ^ 1);
        }
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
        patternTimer = 0;
        attackStep = 0;
    }

    public void setPatternTimer(int patternTimer) {
        this.patternTimer = patternTimer;
    }

    private int getFireInterval() {
        switch (type) {
            case 34:
                return pattern == 0 ? 12 : 20;
            case 41:
                return pattern == 0 ? 10 : 8;
            case 49:
                // In pattern 1 (the charge) the interval is 0, so it never fires.
                return pattern == 0 ? 3 : pattern == 2 ? 1 : 0;
            default:
                return fireInterval;
        }
    }

    public boolean canFire() {
        int interval = getFireInterval();
        // Fires only inside x 0 to 176 and y 0 to 200.
        return attackEnabled && !entering && deathPhase < 0 && interval > 0 && fireTimer >= interval
                && x > 0 && x < 176 && y > 0 && y < 200;
    }

    public void shoot() {
        fireTimer = 0;
        attackStep++;
        int fromX = x + fireOriginX;
        int fromY = y + fireOriginY;
        PlayerPlane player = PlayerPlane.getInstance();
        int dx = player.x + 7 - fromX;
        int dy = player.y - fromY;
        switch (type) {
            case 32:
            case 39:
                shot(0, 10, 2, fromX, fromY, dx, dy, 0);
                break;
            case 52:
                // Type 52 fires straight down from two points on its body.
                shot(0, 10, 2, x + 10, fromY, 0, 1, 0);
                shot(0, 10, 2, x + 57, fromY, 0, 1, 0);
                break;
            case 53:
                // Three shots at -30, 0 and 30 degrees from straight down.
                for (int angle = -30; angle <= 30; angle += 30) {
                    shot(2, 6, 1, fromX, fromY, 0, 1, angle);
                }
                break;
            case 54:
                shot(2, 6, 1, fromX - 6, fromY, 0, 1, 0);
                shot(2, 6, 1, fromX + 6, fromY, 0, 1, 0);
                break;
            case 38:
                shot(5, 10, 2, fromX, fromY, dx, dy, 0);
                break;
            case 34:
                if (pattern == 0) {
                    // Five shots at -30 to 30 degrees around the aim, 15 degrees apart.
                    for (int angle = -30; angle <= 30; angle += 15) {
                        shot(6, 6, 2, fromX, fromY, dx, dy, angle);
                    }
                } else {
                    ring(fromX, fromY, 12);
                }
                break;
            case 41:
                if (pattern == 0) {
                    shot(8, 10, 3, fromX, fromY, dx, dy, 0);
                } else {
                    for (int angle = -20; angle <= 20; angle += 20) {
                        shot(0, 10, 2, fromX, fromY, dx, dy, angle);
                    }
                }
                break;
            case 49:
                if (pattern == 0) {
                    Bullet bullet = shot(12, 6, 2, fromX, fromY, dx, dy, 0);
                    if (bullet != null) {
                        // Speed 2 doubles the shot's velocity.
                        bullet.speed = 2;
                    }
                } else {
                    for (int angle = 0; angle < 360; angle += 30) {
                        shot(6, 6, 2, fromX, fromY, 0, 1, angle);
                    }
                    // The ring fires once, then the stream starts again.
                    setPattern(0);
                }
                break;
            default:
                shot(2, 6, 1, fromX, fromY, dx, dy, 0);
                break;
        }
    }

    // an enemy shot toward (dx, dy) turned by the given degrees; null when the pool is full
    private Bullet shot(int kind, int size, int damage, int fromX, int fromY, int dx, int dy, int degrees) {
        ObjectPool shots = GameCanvas.getInstance().getEnemyBulletPool();
        // Leaves room for three shots; beyond that none is fired.
        if (shots.getUsedCount() > shots.getCapacity()) {
            return null;
        }
        Bullet bullet = (Bullet) shots.obtain();
        // Speed 1 unless the caller changes it.
        bullet.fire(kind, fromX, fromY, size, damage, 1);
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // scaled up so that a turned unit vector keeps its direction in whole numbers
        bullet.aimAt((int) ((dx * cos - dy * sin) * 16), (int) ((dx * sin + dy * cos) * 16));
        return bullet;
    }

    // kind 11 shots all around, in 1/256 px, three pixels a frame
    private void ring(int fromX, int fromY, int count) {
        ObjectPool shots = GameCanvas.getInstance().getEnemyBulletPool();
        for (int i = 0; i < count; i++) {
            // Checked per shot, so a filling pool cuts the ring short.
            if (shots.getUsedCount() > shots.getCapacity()) {
                return;
            }
            Bullet bullet = (Bullet) shots.obtain();
            bullet.fire(11, fromX << 8, fromY << 8, 6, 2, 1);
            double radians = 2 * Math.PI * i / count;
            // Shot 3 of 12 lies at 90 degrees: vx 0, vy 768, straight down since screen y grows
            // downward.
            bullet.vx = (int) (Math.cos(radians) * 3 * 256);
            bullet.vy = (int) (Math.sin(radians) * 3 * 256);
        }
    }

    // picks the nearest of the eight directions toward (dx, dy)
    public void aimAt(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Up or down when the slope is under 2/5: (3, 10) gives 15 < 20, so variant 0. A (0, 0)
        // offset gives 7.
        if (ax * 5 < ay * 2) {
            variant = dy >= 0 ? 0 : 4;
        } else if (ay * 5 < ax * 2) {
            variant = dx < 0 ? 2 : 6;
        } else if (dy >= 0) {
            variant = dx < 0 ? 1 : 7;
        } else {
            variant = dx < 0 ? 3 : 5;
        }
    }

    public void setFireOrigin(int x, int y) {
        fireOriginX = x;
        fireOriginY = y;
    }

    public void setDeathPhase(int deathPhase) {
        this.deathPhase = deathPhase;
    }

    // explosions over the body, then the stage is won
    private void updateDeath() {
        deathPhase++;
        // One explosion every third update, at a random point within the frame, right and bottom
        // edges included.
        if (deathPhase % 3 == 0) {
            int spriteWidth = animation == null ? width : animation.getFrameWidth(action, frame);
            int spriteHeight = animation == null ? height : animation.getFrameHeight(action, frame);
            GameCanvas.getInstance().spawnExplosion(x + random.nextInt(spriteWidth + 1), y + random.nextInt(spriteHeight + 1));
        }
        // From phase 0, 30 updates and 10 explosions; the reset makes onMidBossDefeated run once.
        if (deathPhase >= DEATH_FRAMES) {
            deathPhase = -1;
            GameCanvas.getInstance().onMidBossDefeated(this);
        }
    }

    // a destroyed tower leaves its wreck on the ground: the given action, looped as given
    public void startWreck(int x, int y, int action, int loop) {
        wreck = true;
        this.x = x;
        this.y = y;
        setAction(action);
        setLoop(loop);
        // Centred on the width and height, not on the frame.
        GameCanvas.getInstance().spawnExplosion(x + (width >> 1), y + (height >> 1));
    }

    // a destroyed core takes its emitters' lasers down; they drift off the screen
    public void onDestroyed() {
        if (type != 46) {
            return;
        }
        if (isLive(leftEmitter, 47)) {
            // isLaserOff then stays true for good.
            leftEmitter.setAttackEnabled(false);
            // The emitters have no move record, so followLegs applies this vy every frame until
            // releaseOffScreen frees them.
            leftEmitter.vy = 2;
        }
        if (isLive(rightEmitter, 48)) {
            rightEmitter.setAttackEnabled(false);
            rightEmitter.vy = 2;
        }
    }

    public int getDropCount() {
        return dropCount;
    }

    /**
     * Callers check getDropCount first; each call takes a pickup from the pool.
     */
    public void releaseDrop() {
        dropCount--;
        Pickup pickup = (Pickup) GameCanvas.getInstance().getPickupPool().obtain();
        // The pickup starts at the centre of the plane's box.
        pickup.drop(dropKind, x + (width >> 1), y + (height >> 1));
    }

    public void render(Graphics g) {
        if (!visible || animation == null) {
            return;
        }
        // a dying mid-boss blinks
        if (deathPhase >= 0 && (deathPhase & 2) != 0) {
            return;
        }
        // While hurt, the frame is drawn as the white mask.
        animation.drawFrame(g, action, frame, x, y, hurt);
    }

    public void drawFlash(Image image, Graphics g, int x, int y, int anchor) {
        if (hurt) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public void drawFlashRegion(Image image, Graphics g, int sourceX, int sourceY, int width, int height, int x, int y, int transform, int anchor) {
        if (hurt) {
            g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
        }
    }

    public void setHurt(boolean hurt) {
        this.hurt = hurt;
    }

    // frames the hurt flash lasts after the next update
    public void setHurtState(int hurtState) {
        this.hurtState = hurtState;
    }

    public boolean hasHitSpark() {
        return hitSpark;
    }

    public void setHitSpark(boolean hitSpark) {
        this.hitSpark = hitSpark;
    }

    public boolean hasLaserHit() {
        return laserHit;
    }

    public void setLaserHit(boolean laserHit) {
        this.laserHit = laserHit;
    }

    public int getEffectFrame() {
        return effectFrame;
    }

    public void setEffectFrame(int effectFrame) {
        this.effectFrame = effectFrame;
    }

    public boolean isShielded() {
        return entering;
    }

    public void setEntering(boolean entering) {
        this.entering = entering;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAttackEnabled(boolean attackEnabled) {
        this.attackEnabled = attackEnabled;
    }

    public void setMoveEnabled(boolean moveEnabled) {
        this.moveEnabled = moveEnabled;
    }

    // emitters: the laser is off half the time, and for good once the attack is disabled
    public boolean isLaserOff() {
        // Timer 0 to 19 is on and 20 to 39 off; emitters step the timer once per update.
        return !attackEnabled || timer % (LASER_PHASE << 1) >= LASER_PHASE;
    }

    public int getLinkIndex() {
        return linkIndex;
    }

    public boolean isEffectVisible() {
        return effectVisible;
    }

    /**
     * The animation is dropped too, so a reused plane needs setAnimation before initType.
     */
    public void dispose() {
        active = false;
        animation = null;
        move = null;
        pool = null;
    }
}
