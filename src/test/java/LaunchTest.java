/*
 * Launches the MIDlet without pressing any keys and checks that splash scenes -10 and -9 pass by
 * themselves before the menu, scene 0, appears with its face images loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void launchShowsTheSplashesThenLoadsToTheMenu() throws Exception {
        Phone.launch();
        Phone.waitFor(() -> Phone.getInt("scene") == -10);
        Phone.waitFor(() -> Phone.getInt("scene") == -9);
        Phone.waitFor(() -> Phone.getInt("scene") == 0);
        assertNotNull(Phone.get("faceImages"));
    }
}
