/*
 * Shows a MainCanvas as soon as the MIDlet is built, runs a launch-based trial check only on the
 * first start, then starts a thread that ends the MIDlet if the canvas reports it has exited.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class yoya extends MIDlet implements Runnable {
	
    /**
     * Static, so a resume after pauseApp skips the trial check.
     */
    private static boolean isTrialStarted = false;
    private static MainCanvas mainScreen;

    protected void startApp() throws MIDletStateChangeException {
        if (! isTrialStarted) {
	    // When this returns true, startApp ends without starting the game thread.
	    if (TrialOnLaunches.expirationOnLaunches(this)) {
		return;
	    }

            isTrialStarted = true;
	    TrialOnLaunches.setIsCheckedExpiration();
        }
        startGameThread();
    }

    public void destroyApp(boolean unconditional) {
        mainScreen.release();
    }

    public void pauseApp() {
        mainScreen.pause();
    }

    public void startGameThread() {
        new Thread(this).start();
    }

    public void run() {
        // Checks exit once per startApp, then the thread ends.
        if (mainScreen.isExited()) {
            notifyDestroyed();
        }
    }

    /**
     * The canvas is created here, before startApp, so pauseApp and destroyApp can use it.
     */
    public yoya() {
        mainScreen = new MainCanvas();
        Display.getDisplay(this).setCurrent(mainScreen);
    }
}
