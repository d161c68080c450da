/*
 * Checks the game's building blocks by calling its private methods and setting its fields on one
 * stage-1 game, started once for the whole class. Key actions are bit flags and data streams are
 * little-endian. The tile map answers -1 outside its edges, and the camera, turret aim and mission
 * mark follow fixed rules. Tests that write hero or camera fields open the pause dialog first, so
 * the running loop does not overwrite the values.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DirectUtils;

/** The rules the jobs rest on, checked on stage 1 of a game started from the menu. */
public class RulesTest {

    @BeforeClass
    public static void onStageOne() throws Exception {
        Phone.start();
        Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 1 && !(Boolean) Phone.get("paintBusy"));
    }

    private static int action(int keyCode) throws Exception {
        return (Integer) Phone.call("keyToAction", keyCode);
    }

    private static int tile(int tx, int ty) throws Exception {
        return (Integer) Phone.call("tileAt", tx, ty);
    }

    @Test
    public void keysMapToTheirActions() throws Exception {
        // Each pair is a key code and its action bit. The soft keys give 2 and 1, left and '4'
        // give 4, right and '6' give 8, select and '7' give 64. Up and '2' give 16, '5' gives 256,
        // and '*' and '#' give 128. '1', '9', down and '8' give nothing.
        int[][] map = {{-7, 2}, {-6, 1}, {-3, 4}, {'4', 4}, {-4, 8}, {'6', 8}, {-5, 64}, {'7', 64},
                {-1, 16}, {'2', 16}, {'5', 256}, {'*', 128}, {'#', 128}, {'1', 0}, {'9', 0}, {-2, 0}, {'8', 0}};
        for (int[] m : map)
            assertEquals("key " + m[0], m[1], action(m[0]));
    }

    @Test
    public void dataReadsAreLittleEndianAndSigned() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {0x10, 0x02, (byte) 0xfe, (byte) 0xff, (byte) 0xff, 0x7f});
        // 0x10 then 0x02 is read low byte first, as 0x0210 = 528; 0xfe then 0xff gives 0xfffe,
        // which is -2 as a signed short.
        assertEquals(528, Phone.call("readShort", in));
        assertEquals(-2, Phone.call("readShort", in));
        // Bytes come back signed, so 0xff reads as -1.
        assertEquals((byte) -1, Phone.call("readByte", in));
        assertEquals((byte) 127, Phone.call("readByte", in));
    }

    @Test
    public void tileMapPacksTwoCellsABlockAndIsMinusOneOffTheMap() throws Exception {
        assertEquals(1, tile(24, 11));  // the wall, a low nibble
        assertEquals(2, tile(5, 10));   // the ledge, a high nibble
        assertEquals(0, tile(4, 9));
        assertEquals(0, tile(33, 20));  // the pit
        assertEquals(1, tile(12, 13));  // the step
        assertEquals(0, tile(11, 13));
        // Columns -1 and 48 lie outside the 48-tile width, and row 28 lies below the map.
        assertEquals(-1, tile(-1, 14));
        assertEquals(-1, tile(48, 14));
        assertEquals(-1, tile(0, 28));
    }

    @Test
    public void jumpsPassUpThroughLedgesAndLandOnThem() throws Exception {
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        Phone.set("playerX", 56);
        Phone.set("playerY", 101);
        Phone.set("hurtTimer", 100000);
        Phone.pressAndWait(Phone.RIGHT_SOFT, () -> !(Boolean) Phone.get("dialogOpen"));
        Phone.ticks(3);
        Phone.press(Phone.STAR);
        // The ledge's row 10 starts at y 80. The hero comes to rest at 80 - 11 with the air bits
        // clear, having passed up through the ledge.
        Phone.waitFor(() -> Phone.getInt("playerY") == 80 - 11 && (Phone.getInt("heroState") & 0xf000) == 0);
        // Ledges do not block the way.
        Phone.holdUntil(Phone.RIGHT, () -> Phone.getInt("playerX") >= 80);
    }

    @Test
    public void cameraStaysOnTheMap() throws Exception {
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        // Each case holds hero x and y in its first two slots and the expected camera x and y in
        // the last two. At x 10 the camera stops at 0. At x 370 it stops at the map's end, 48 * 8
        // - 176 = 208 for a 176-px screen. At x 200 it keeps the hero a third of the way in, 200 -
        // 58 = 142.
        int[][] cases = {{10, 0, 1, 0, 0}, {370, 0, 1, 48 * 8 - 176, 0}, {200, 220, 1, 200 - 176 / 3, 224 - 220}};
        for (int[] c : cases) {
            // Reset to 0 for each case because the camera does not scroll back left; twenty
            // updates give it time to settle.
            Phone.set("cameraX", 0);
            Phone.set("playerX", c[0]);
            Phone.set("playerY", c[1]);
            for (int i = 0; i < 20; i++)
                Phone.call("updateCamera");
            assertEquals("camera x for hero at " + c[0], c[3], Phone.getInt("cameraX"));
            assertEquals("camera y for hero at " + c[1], c[4], Phone.getInt("cameraY"));
        }
        Phone.pressAndWait(Phone.RIGHT_SOFT, () -> !(Boolean) Phone.get("dialogOpen"));
    }

    @Test
    public void missionMarkOnlyRises() throws Exception {
        Phone.call("writeMissionMark", 3);
        Phone.call("writeMissionMark", 2);
        assertEquals(3, Phone.call("readMissionMark"));
    }

    @Test
    public void turretsAimAtTheHerosSector() throws Exception {
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        int[] turret = null;
        for (Object o : (java.util.Vector<?>) Phone.get("turrets"))
            if (((int[]) o)[5] == 0)
                turret = (int[]) o;
        // The turret's centre is (235, 98): {hero x, hero y, sector}.
        int[][] cases = {{135, 98, 0}, {135, 90, 0}, {135, 30, 1}, {225, 0, 3}, {235, 150, 3}, {335, 98, 6}, {335, 30, 5}};
        for (int[] c : cases) {
            Phone.set("playerX", c[0]);
            Phone.set("playerY", c[1]);
            // The turret's indices 3 and 4 are reset before every update, so each case starts from
            // the same turret state.
            turret[3] = 10;
            turret[4] = 0;
            Phone.call("updateTurrets");
            // For (135, 30), left of and above the centre, the turret reads sector 1. Level on the
            // left gives 0, straight above or below gives 3, and level on the right gives 6.
            assertEquals("hero at " + c[0] + "," + c[1], c[2], turret[2]);
        }
        Phone.pressAndWait(Phone.RIGHT_SOFT, () -> !(Boolean) Phone.get("dialogOpen"));
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void platformsAreDrawnWithTheTransformOfTheLevelFile() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        // The loop is paused so its own painting cannot touch the fields set below, and the half
        // second lets any frame in progress finish.
        access.pauseApp();
        Phone.waitFor(() -> !(Boolean) Phone.get("running"));
        Thread.sleep(500);
        // One platform: face 3 (24 x 8 px) at (8, 16) px with code 3, a quarter turn.
        Phone.call("loadPlatforms", new ByteArrayInputStream(new byte[] {1, 0, 1, 0, 1, 2, 3, 3}));
        Image screen = Image.createImage(176, 208);
        Phone.set("directGraphics", DirectUtils.getDirectGraphics(screen.getGraphics()));
        Phone.set("graphics", screen.getGraphics());
        Phone.set("cameraX", 0);
        Phone.set("cameraY", 0);
        Phone.call("drawPlatformsBehind");
        // The loop resumes right after drawing, before the asserts, so it is running for the tests
        // that follow.
        access.startApp();
        int face = pixel(((Image[]) Phone.get("faceImages"))[3], 0, 0);
        // After a quarter turn the 24 x 8 face covers 8 x 24, so the face's corner colour turns up
        // at offset (4, 20) and not at (20, 4).
        assertEquals(face, pixel(screen, 8 + 4, 16 + 20));
        assertNotEquals(face, pixel(screen, 8 + 20, 16 + 4));
    }
}
