// An animation played on the playfield: the player's explosion and the boss effects
public final class Effect extends AnimatedObject {
    /**
     * Frame 0 and loop -1 by default, so it repeats until setLoop says otherwise.
     */
    public Effect(Animation animation, int x, int y) {
        setAnimation(animation);
        this.x = x;
        this.y = y;
    }
}
