/**
 * One node of the screen's widget tree: GameScreen keeps a pool of them in {@code nodes} and
 * reaches each through its id. Fields only; GameScreen does all the work.
 */
final class SceneNode {
    int id;
    int parentId;
    /** The slot is on the free list. */
    boolean free;
    int type;
    int kind;
    int flags;
    int flags2;
    /** Events the node listens to; others bubble up to the parent. */
    int mask;
    int x;
    int y;
    int width;
    int height;
    int priority;
    int state;
    int prevState;
    int mode;
    /**
     * These arrays stay null until GameScreen assigns them, so a fresh node has no children,
     * values, attrs or event times.
     */
    int[] childIds;
    int childCount;
    /** Scroll and motion state, 37 entries, made on first use. */
    int[] scroll;
    int[] values;
    int valueCount;
    int[] attrs;
    int attrCount;
    String label;
    int[] extraData;
    /** When each of the 24 low event bits last fired. */
    int[] eventTimes;
    int linkedNode;
    int lastTime;
    int interval;
}
