/*
 * Drives the MIDlet's lifecycle through MicroEmulator's MIDletAccess and reads the trial's launch
 * count from its record store. The tests share one started MIDlet and run in name order. The pause
 * test therefore sees a single counted launch before the trial test uses up the rest, and that
 * test would leave nothing to resume if it ran first.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.fourthpass.billing.midp.TrialOnLaunches;

/** The MIDlet's life: pause, resume and destroy (job 8), and the trial that gates the start (job 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    private static MIDletAccess midlet;

    @BeforeClass
    public static void started() throws Exception {
        Phone.start();
        midlet = MIDletBridge.getMIDletAccess(Phone.midlet);
    }

    private static int launchesCounted() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("trial", false);
        // The first byte of record 1 holds the number of launches counted so far.
        int used = rs.getRecord(1)[0];
        rs.closeRecordStore();
        return used;
    }

    private static void assertLoopStaysStopped() throws Exception {
        Phone.waitFor(() -> !(Boolean) Phone.get("running"));
        int frame = Phone.getInt("frameCounter");
        // A running loop would bump frameCounter within this half second, so an unchanged value
        // shows the loop has stopped and is not just slow.
        Thread.sleep(500);
        assertEquals(frame, Phone.getInt("frameCounter"));
    }

    @Test
    public void pauseStopsTheLoopAndStartAppResumesItWithoutASecondTrialCheck() throws Exception {
        assertEquals(1, launchesCounted());
        midlet.pauseApp();
        assertLoopStaysStopped();

        midlet.startApp();
        Phone.ticks(3);
        // Still 1, so resuming does not count another launch.
        assertEquals(1, launchesCounted());
        Phone.pressAndWait(Phone.DOWN, () -> Phone.getInt("menuCursor") == 1);

        midlet.destroyApp(true);
        assertLoopStaysStopped();
    }

    @Test
    public void usedUpTrialStartsNoGameThread() throws Exception {
        midlet.pauseApp();
        // Counts launches until five are used, starting from however many are already recorded.
        for (int i = launchesCounted(); i < 5; i++)
            TrialOnLaunches.setIsCheckedExpiration();
        // A new start of the MIDlet: the trial is checked again.
        Field started = yoya.class.getDeclaredField("isTrialStarted");
        started.setAccessible(true);
        started.set(null, false);

        midlet.startApp();
        assertLoopStaysStopped();
        assertFalse((Boolean) started.get(null));
    }
}
