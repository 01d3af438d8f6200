// A fixed set of reusable objects; an object is in use while its active flag is set
public final class ObjectPool {
    // the most objects one caller takes at once: the player's top weapon fires three shots
    private static final int LARGEST_REQUEST = 3;
    private Object[] objects;

    /**
     * Every element must be an AnimatedObject, since obtain and release cast to it.
     */
    public ObjectPool(Object[] objects) {
        this.objects = objects;
    }

    // a free object, marked in use; when none is free the first one is taken over
    public Object obtain() {
        for (int i = 0; i < objects.length; i++) {
            AnimatedObject object = (AnimatedObject) objects[i];
            if (!object.active) {
                object.active = true;
                return object;
            }
        }
        // Returned still active, so its current user and the caller share it; Plane checks
        // getUsedCount against getCapacity before obtaining.
        return objects[0];
    }

    public void release(Object object) {
        ((AnimatedObject) object).active = false;
    }

    public void releaseAll() {
        for (int i = 0; i < objects.length; i++) {
            release(objects[i]);
        }
    }

    public void dispose() {
        releaseAll();
        // After this, no method may be called on the pool.
        objects = null;
    }

    public Object[] getObjects() {
        return objects;
    }

    public int getUsedCount() {
        int used = 0;
        for (int i = 0; i < objects.length; i++) {
            if (((AnimatedObject) objects[i]).active) {
                used++;
            }
        }
        return used;
    }

    // with more objects in use than this, the pool cannot serve the largest request: it is full
    public int getCapacity() {
        // A pool of 20 gives 17: with 17 in use, three more can still be taken.
        return objects.length - LARGEST_REQUEST;
    }

    public Object getFirst() {
        return objects[0];
    }
}
