/**
 * One entry of the ring buffer of message boxes ({@code messages}, read from messageHead to
 * messageTail). Fields only; GameScreen does all the work.
 */
final class Message {
    /**
     * A new entry starts with every field zero or false, so its state is 0, empty.
     */
    int type;
    int textId;
    int leftCommand;
    int rightCommand;
    int selection;
    int scroll;
    int x;
    int y;
    int width;
    int height;
    int style;
    /** 0 empty, 1 opening, 2 shown, 3 closing. */
    int state;
    int stateTime;
    int openDuration;
    int closeDuration;
    boolean animateOpen;
    boolean animated;
    boolean sticky;
    boolean answered;
}
