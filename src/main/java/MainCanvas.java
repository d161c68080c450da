/**
 * The canvas that the MIDlet drives: the game thread runs the game loop through isExited.
 */
public class MainCanvas extends GameCanvas {

    /**
     * Runs the game loop on the calling thread until it stops; true only when the player quit.
     */
    public boolean isExited() {
        // Blocks the caller for the loop's whole run, so it has to be called from a thread of its
        // own.
        return runLoop();
    }

    /** Stops the loop; the next startApp resumes it on a new thread. */
    public void pause() {
        stopLoop();
    }

    /** Ends the loop when the MIDlet is destroyed. */
    public void release() {
        // This is the same call as pause, so destroying the MIDlet and pausing it stop the loop
        // the same way.
        stopLoop();
    }
}
