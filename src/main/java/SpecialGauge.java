// The laser gauge: charges while the centre key or 5 is held, fires the beam when released full,
// and drains while the beam lasts
public final class SpecialGauge {
    /**
     * Charge rises by one per held frame, so firing needs 17 frames of holding from empty.
     */
    public static final int FULL = 17;
    // beam segments added per frame while the beam grows toward the top of the screen
    private static final int BEAM_GROWTH = 4;
    private static SpecialGauge instance;
    private int charge;
    private boolean charging;
    private boolean firing;
    private int beamLength;

    public static SpecialGauge getInstance() {
        if (instance == null) {
            instance = new SpecialGauge();
        }
        return instance;
    }

    public void init() {
        reset();
    }

    public void reset() {
        charge = 0;
        charging = false;
        firing = false;
        beamLength = 0;
    }

    // once per frame: held tells whether the charge key is down, playerY where the beam starts
    public void update(boolean held, int playerY) {
        if (firing) {
            // 14 px segments from 23 px above the player up to the top of the screen
            beamLength = Math.min(beamLength + BEAM_GROWTH, (playerY - 23) / 14);
            // The beam lasts as many frames as the charge had, 17 from full.
            charge--;
            if (charge <= 0) {
                reset();
            }
            return;
        }
        if (held) {
            charging = true;
            if (charge < FULL) {
                charge++;
            }
        } else if (charging) {
            charging = false;
            // Only an exactly full gauge fires; releasing earlier loses the whole charge.
            if (charge == FULL) {
                firing = true;
            } else {
                charge = 0;
            }
        }
    }

    public int getCharge() {
        return charge;
    }

    public boolean isFull() {
        return charge == FULL;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isFiring() {
        return firing;
    }

    public int getBeamLength() {
        return beamLength;
    }
}
