/*
 * Plays the main menu with key presses and watches the scene and cursor fields to know when each
 * press has been handled. Every test starts at the menu, scene 0. The item-to-scene pairs used are
 * play 0 to 1, settings 1 to 6, help 2 to 2, high scores 3 to 5 and credits 4 to 3. The right soft
 * key returns from each of them and must leave the cursor on the item that was opened.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The main menu and its screens, jobs 3 to 6, played with the phone's keys. */
public class MenuTest {

    @Before
    public void atTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.getInt("scene") == 0);
    }

    private static void openItem(int item, int key, int scene) throws Exception {
        // Steps the cursor one item at a time toward the target, waiting for it to change after
        // each press so that no press is lost or counted twice.
        while (Phone.getInt("menuCursor") != item) {
            int cursor = Phone.getInt("menuCursor");
            Phone.pressAndWait(cursor > item ? Phone.UP : Phone.DOWN, () -> Phone.getInt("menuCursor") != cursor);
        }
        // When the target scene is 0, as in the cursor test, this just presses the key and stays
        // on the menu.
        Phone.pressAndWait(key, () -> Phone.getInt("scene") == scene);
    }

    private static void back(int item) throws Exception {
        Phone.pressAndWait(Phone.RIGHT_SOFT, () -> Phone.getInt("scene") == 0 && Phone.getInt("menuCursor") == item);
    }

    @Test
    public void cursorMovesOverTheSixItemsAndStopsAtTheEnds() throws Exception {
        openItem(0, Phone.UP, 0);
        // Up on the top item must not wrap; the two ticks give the game time to react.
        Phone.press(Phone.UP);
        Phone.ticks(2);
        assertEquals(0, Phone.getInt("menuCursor"));
        openItem(5, Phone.DOWN, 0);
        Phone.ticks(2);
        assertEquals(5, Phone.getInt("menuCursor"));
        Phone.pressAndWait(Phone.UP, () -> Phone.getInt("menuCursor") == 4);
    }

    @Test
    public void selectSevenAndTheLeftSoftKeyOpenTheItem() throws Exception {
        openItem(2, Phone.SELECT, 2);
        back(2);
        openItem(4, '7', 3);
        back(4);
        openItem(1, Phone.LEFT_SOFT, 6);
        back(1);
    }

    @Test
    public void settingsKeepOrRestoreTheSoundAndSoundOffPlaysNoMusic() throws Exception {
        openItem(1, Phone.SELECT, 6);
        // Left turns the sound off in settings, and leaving with the right soft key must undo the
        // change.
        Phone.pressAndWait(Phone.LEFT, () -> !(Boolean) Phone.get("soundOn"));
        back(1);
        assertTrue((Boolean) Phone.get("soundOn"));
        assertTrue((Boolean) Phone.get("soundEnabled"));

        Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 6);
        // This time select keeps the change, so soundEnabled follows soundOn.
        Phone.pressAndWait(Phone.RIGHT, () -> !(Boolean) Phone.get("soundOn"));
        Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 0 && Phone.getInt("menuCursor") == 1);
        assertFalse((Boolean) Phone.get("soundEnabled"));

        // The music loops only while sound is on: at its end a track is not started again.
        Player loading = ((Player[]) Phone.get("players"))[0];
        // Stopping puts the player back to PREFETCHED, and the faked end-of-media event would
        // start it again if the music looped.
        loading.stop();
        Phone.canvas.playerUpdate(loading, "endOfMedia", null);
        assertEquals(Player.PREFETCHED, loading.getState());
        // Nor does a game start its stage music.
        openItem(0, Phone.SELECT, 1);
        Phone.ticks(5);
        assertEquals(Player.PREFETCHED, ((Player[]) Phone.get("players"))[1].getState());
        // The pause dialog's second entry leaves the game for the menu.
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        Phone.pressAndWait(Phone.DOWN, () -> Phone.getInt("dialogCursor") == 1);
        Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 0 && !(Boolean) Phone.get("paintBusy"));

        openItem(1, Phone.SELECT, 6);
        Phone.pressAndWait(Phone.LEFT, () -> (Boolean) Phone.get("soundOn"));
        // The left soft key also keeps the setting, which turns sound back on for the tests that
        // follow.
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("soundEnabled"));
    }

    @Test
    public void helpAndCreditsScrollWhileUpOrDownIsHeld() throws Exception {
        scrollDownToTheEnd(2, 2, "helpScroll", 8);
        Phone.holdUntil(Phone.UP, () -> Phone.getInt("helpScroll") == 0);
        back(2);

        scrollDownToTheEnd(4, 3, "creditScroll", 3);
        back(4);
    }

    /** Opens the menu item and holds down past the scroll's end, which it must not pass. */
    private static void scrollDownToTheEnd(int item, int scene, String scroll, int end) throws Exception {
        openItem(item, Phone.SELECT, scene);
        Phone.hold(Phone.DOWN);
        Phone.waitFor(() -> Phone.getInt(scroll) == end);
        Phone.ticks(2);
        Phone.release(Phone.DOWN);
        assertEquals(end, Phone.getInt(scroll));
    }

    @Test
    public void highScoresShowTheStoredScoresHighestFirst() throws Exception {
        // Nine scores are written and the table keeps the eight highest, highest first, so the
        // last one, 10, drops off.
        int[] played = {300, 9000, 50, 700, 1200, 20, 4000, 800, 10};
        for (int score : played)
            Phone.call("writeHighScores", score);
        openItem(3, Phone.SELECT, 5);
        assertArrayEquals(new int[] {9000, 4000, 1200, 800, 700, 300, 50, 20}, (int[]) Phone.get("topScores"));
        back(3);
    }
}
