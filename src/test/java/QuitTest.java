/*
 * Moves the menu cursor down from item 0 to item 5 one press at a time, then selects it and waits
 * until the emulator drops the MIDlet's context. It then checks that the canvas set quitFlag.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the menu's last item ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMIDlet() throws Exception {
        Phone.start();
        for (int i = 1; i <= 5; i++) {
            int next = i;
            Phone.pressAndWait(Phone.DOWN, () -> Phone.getInt("menuCursor") == next);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
        assertTrue((Boolean) Phone.get("quitFlag"));
    }
}
