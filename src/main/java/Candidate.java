/** A queued key action aimed at a node (GameScreen's {@code candidates}). Fields only. */
final class Candidate {
    /**
     * All fields start at zero, Java's default, until GameScreen sets them.
     */
    int key;
    int nodeId;
    int action;
    int time;
}
