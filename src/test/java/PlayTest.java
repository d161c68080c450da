/*
 * Starts a fresh game from the menu for each test and checks the game's state fields while the
 * game thread keeps running. The helpers open the pause dialog before writing any field, copy the
 * game's vectors before scanning them, and pick rows out by their int values. Each row is an int
 * array and index 0 holds its type. For ogres, index 2 is set and compared as an x position. Hero
 * state is a bit set read through masks, and the 0xf000 bits are clear when the hero stands on the
 * ground.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 9 to 17: a new game from the menu, played with the phone's keys. */
public class PlayTest {

    @Before
    public void newGame() throws Exception {
        Phone.start();
        // A test that failed while holding a key would leave it down; releasing every key keeps it
        // from leaking into the next game.
        for (int key : new int[] {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.SELECT, '5', '7'})
            Phone.release(key);
        // Scene 1 is a game left running by an earlier test, so it is quit through the pause
        // dialog's second entry; scene 4 is a game-over screen, which select dismisses.
        if (Phone.getInt("scene") == 1) {
            Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
            Phone.pressAndWait(Phone.DOWN, () -> Phone.getInt("dialogCursor") == 1);
            Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 0);
        } else if (Phone.getInt("scene") == 4) {
            Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 0);
        }
        // Waits for the menu to finish painting before select starts a game from the menu's
        // current item.
        Phone.waitFor(() -> !(Boolean) Phone.get("paintBusy"));
        Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 1 && !(Boolean) Phone.get("paintBusy"));
    }

    interface Change {
        void run() throws Exception;
    }

    /** Changes the game's state while the pause dialog holds the world still. */
    private static void frozen(Change change) throws Exception {
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        // The writes happen while the dialog holds the world still, so the loop picks them all up
        // when play resumes.
        change.run();
        Phone.pressAndWait(Phone.RIGHT_SOFT, () -> !(Boolean) Phone.get("dialogOpen"));
    }

    /** Puts the hero at (x, y) and out of harm's way, unless harm is what the test is after. */
    private static void placeHero(int x, int y, boolean safe) throws Exception {
        frozen(() -> {
            Phone.set("playerX", x);
            Phone.set("playerY", y);
            // 100000 keeps the hero unhurt for the rest of the test; 0 lets the first hit land.
            Phone.set("hurtTimer", safe ? 100000 : 0);
        });
    }

    private static Vector<?> list(String name) throws Exception {
        // Returns a copy, because the game thread may change the vector while the test iterates
        // over it.
        return new Vector<Object>((Vector<?>) Phone.get(name));
    }

    private static int[] ogre(int type) throws Exception {
        for (Object o : list("ogres"))
            if (((int[]) o)[0] == type)
                return (int[]) o;
        // Returns null once no ogre of that type is left, which is how the death test sees an ogre
        // removed.
        return null;
    }

    private static int count(String name, int index, int value) throws Exception {
        int n = 0;
        for (Object o : list(name))
            if (((int[]) o)[index] == value)
                n++;
        return n;
    }

    private static int state(int mask) throws Exception {
        return Phone.getInt("heroState") & mask;
    }

    /** Walks right off stage 1 into stage 7. */
    private static void toStageSeven() throws Exception {
        placeHero(370, 101, true);
        // Stage 1 is 48 tiles, 384 px, wide, so x 370 is near its right edge; an x back under 40
        // shows the hero placed at the start of the new stage.
        Phone.holdUntil(Phone.RIGHT, () -> Phone.getInt("stage") == 7 && Phone.getInt("playerX") < 40);
    }

    private static int occurrences(int score) throws Exception {
        int n = 0;
        // Counts copies of a score, so tests can check that it was stored exactly once.
        for (int stored : (int[]) Phone.call("readHighScores"))
            if (stored == score)
                n++;
        return n;
    }

    @Test
    public void newGameLoadsStageOneWithTheHudBannerAndStageMusic() throws Exception {
        assertEquals(1, Phone.getInt("stage"));
        assertEquals(10, Phone.getInt("playerX"));
        assertEquals(3, Phone.getInt("lives"));
        assertEquals(10, Phone.getInt("bombs"));
        assertEquals(10, Phone.getInt("health"));
        assertEquals(48, Phone.getInt("mapWidth"));
        assertTrue(Phone.getInt("flashTimer") > 0);
        Phone.waitFor(() -> ((Player[]) Phone.get("players"))[1].getState() == Player.STARTED);
        Phone.waitFor(() -> Phone.getInt("flashTimer") <= 0);
        // On the ground, standing still.
        Phone.waitFor(() -> Phone.getInt("playerY") == 101 && state(0xf000) == 0);
    }

    @Test
    public void walkingStepsUpIsBlockedJumpsLandsAndAimsUp() throws Exception {
        Phone.hold(Phone.RIGHT);
        // The step at x 96 is one tile up; the fallen crates at x 112 block.
        Phone.waitFor(() -> Phone.getInt("playerY") == 93);
        Phone.waitFor(() -> Phone.getInt("playerX") == 105);
        Phone.ticks(3);
        Phone.release(Phone.RIGHT);
        // Three more ticks of holding right did not move the hero past 105.
        assertEquals(105, Phone.getInt("playerX"));
        assertTrue(Phone.getInt("cameraX") > 0);

        Phone.press(Phone.STAR);
        // Star makes the hero jump: rising more than 30 px and then coming back to 93 with the air
        // bits clear is one full jump.
        Phone.waitFor(() -> Phone.getInt("playerY") < 93 - 30);
        Phone.waitFor(() -> state(0xf000) == 0 && Phone.getInt("playerY") == 93);
        // Falling, the hero lands on the crates, his feet a pixel into the top one.
        placeHero(120, 30, true);
        Phone.waitFor(() -> state(0xf000) == 0 && Phone.getInt("playerY") == 72 + 1 - 11);

        // Down does nothing during play.
        Phone.hold(Phone.DOWN);
        Phone.ticks(2);
        // keyMask stays 0, which matches down's empty action in RulesTest.
        assertEquals(0, Phone.getInt("keyMask"));
        Phone.release(Phone.DOWN);

        // Holding up sets the low state nibble to 1 and the animation to 5.
        Phone.holdUntil(Phone.UP, () -> state(0xf) == 1 && Phone.getInt("heroAnim") == 5);

        // The camera does not scroll back, and its left edge blocks.
        int cameraX = Phone.getInt("cameraX");
        Phone.hold(Phone.LEFT);
        Phone.ticks(30);
        Phone.release(Phone.LEFT);
        assertEquals(cameraX, Phone.getInt("cameraX"));
        // The hero's x minus 8 stays at or to the right of the camera's left edge.
        assertTrue(Phone.getInt("playerX") - 8 >= cameraX);
    }

    @Test
    public void shotsFlyAndStopAtWallsAndGrenadesCostBombs() throws Exception {
        placeHero(160, 101, true);
        Phone.hold('7');
        // A shot meets the wall at x 192 and plays its impact there.
        Phone.waitFor(() -> {
            for (Object o : list("shots")) {
                int[] s = (int[]) o;
                // Type 0 is the hero's shot; index 5 turning 1 between x 192 and 199 means the
                // shot struck the wall in tile column 24, since 24 * 8 = 192.
                if (s[0] == 0 && s[5] == 1 && s[1] >= 192 && s[1] < 200)
                    return true;
            }
            return false;
        });
        Phone.release('7');
        // Waits for the 0xf00 bits to clear, so firing is over before the grenade part starts.
        Phone.waitFor(() -> state(0xf00) == 0);

        // One press of '5' throws one grenade, shot type 5, for one bomb, so 10 bombs become 9.
        Phone.holdUntil('5', () -> Phone.getInt("bombs") == 9 && count("shots", 0, 5) == 1);
        Phone.waitFor(() -> count("shots", 0, 5) == 0);
        frozen(() -> Phone.set("bombs", 0));
        Phone.hold('5');
        // With no bombs left, fifteen ticks of holding '5' must throw nothing.
        Phone.ticks(15);
        Phone.release('5');
        assertEquals(0, Phone.getInt("bombs"));
        assertEquals(0, count("shots", 0, 5));
    }

    @Test
    public void ogresAreHurtAndDieWithScoreAndEffects() throws Exception {
        placeHero(40, 101, true);
        // Waits until the first type-0 ogre reads state 0 at y 93, having landed.
        Phone.waitFor(() -> ogre(0)[6] == 0 && ogre(0)[3] == 93);
        int[] o = ogre(0);
        frozen(() -> {
            Phone.set("playerX", 120);
            Phone.set("playerY", 93);
            // Puts the hero and the ogre at the same y, 50 px apart, so held fire reaches the
            // ogre.
            o[2] = 170;
        });
        Phone.hold(Phone.SELECT);
        // Either value shows the ogre was hit; after that, index 7 reaching 1 and index 6 reading
        // 5 mark its death.
        Phone.waitFor(() -> o[6] == 3 || o[7] == 1);
        Phone.waitFor(() -> o[7] == 1);
        Phone.release(Phone.SELECT);
        assertEquals(5, o[6]);
        Phone.waitFor(() -> ogre(0) == null);
        assertEquals(2 * 10 + 50, Phone.getInt("score"));
        // The kill leaves type-2 effects behind.
        assertTrue(count("effects", 0, 2) > 0);
    }

    @Test
    public void behaviourZeroTurnsToTheHeroThenWalksAway() throws Exception {
        int[] o = ogre(0);
        Phone.waitFor(() -> o[3] == 93);
        placeHero(100, 101, true);
        // State 4 comes first once the hero is near. Then comes state 1 with index 5 at 1, and x
        // passing 160 shows the ogre walking away from the hero at 100.
        Phone.waitFor(() -> o[6] == 4);
        Phone.waitFor(() -> o[6] == 1 && o[5] == 1);
        Phone.waitFor(() -> o[2] > 160);
    }

    @Test
    public void behaviourOneChasesTheHeroAndStrikes() throws Exception {
        int[] o = ogre(1);
        // The hero is unprotected here, so the ogre's strike can cost health.
        placeHero(326, 101, false);
        Phone.waitFor(() -> o[6] == 2);
        // The ogre reaches state 2 while still past x 300, close to the hero.
        assertTrue(o[2] > 300);
        Phone.waitFor(() -> Phone.getInt("health") < 10);
    }

    @Test
    public void stageSevenOgresFollowPaceAndFire() throws Exception {
        toStageSeven();
        int[] flyer = ogre(2);
        int[] pacer = ogre(3);
        placeHero(120, 101, true);
        // Behaviour 2 closes in and fires its shot type 1.
        Phone.waitFor(() -> count("shots", 0, 1) > 0);
        // An x under 200 shows the flyer has moved toward the hero at 120.
        assertTrue(flyer[2] < 200);
        // Behaviour 3 paces about its start and fires shot type 2 in pairs.
        Phone.waitFor(() -> count("shots", 0, 2) >= 2);
        Phone.waitFor(() -> pacer[5] == -1);
        Phone.waitFor(() -> pacer[5] == 1);
        // Index 5 swings from -1 to 1, and index 11 stays within 52 of zero while the ogre paces.
        assertTrue(Math.abs(pacer[11]) <= 52);
    }

    @Test
    public void turretsFireBurstsOfThreeAtTheHeroAndBreakUnderShots() throws Exception {
        placeHero(140, 93, true);
        Phone.waitFor(() -> count("shots", 0, 3) >= 3);
        // The upright turret at (224, 88) aims level at a hero on its left.
        assertEquals(0, ((int[]) list("turrets").get(1))[2]);
        for (Object o : list("shots")) {
            int[] s = (int[]) o;
            // Every type-3 shot has a negative index 6, so each one moves left toward the hero.
            if (s[0] == 3)
                assertTrue(s[6] < 0);
        }
        placeHero(200, 101, true);
        // Holding select shoots until only one of the turrets remains, and type-4 effects mark the
        // break.
        Phone.holdUntil(Phone.SELECT, () -> list("turrets").size() == 1);
        assertTrue(count("effects", 0, 4) > 0);
    }

    @Test
    public void obstaclesFallSettleBreakAndDropPickups() throws Exception {
        // Waits for two obstacles to settle, with index 2 at 88 and at 72, one on the other.
        Phone.waitFor(() -> count("obstacles", 2, 88) == 1 && count("obstacles", 2, 72) == 1);
        int lives = Phone.getInt("lives");
        int bombs = Phone.getInt("bombs");
        frozen(() -> {
            Phone.set("health", 3);
            // Health is lowered to 3 so that the refill back to 10 can be seen.
            Phone.set("hurtTimer", 100000);
        });
        // The two crates on the step drop a health refill and a bomb.
        placeHero(80, 101, true);
        // Shoots until no obstacle is left at x 112, then walks right until every pickup has been
        // collected.
        Phone.holdUntil(Phone.SELECT, () -> count("obstacles", 1, 112) == 0);
        Phone.holdUntil(Phone.RIGHT, () -> list("pickups").isEmpty());
        assertEquals(10, Phone.getInt("health"));
        assertEquals(bombs + 1, Phone.getInt("bombs"));
        placeHero(300, 101, true);
        // The crate at x 328 drops an extra life.
        Phone.holdUntil(Phone.SELECT, () -> count("obstacles", 1, 328) == 0);
        Phone.holdUntil(Phone.RIGHT, () -> list("pickups").isEmpty());
        assertEquals(lives + 1, Phone.getInt("lives"));
    }

    @Test
    public void enemyEntriesAreActivatedByHits() throws Exception {
        int[] entry = (int[]) list("enemies").get(0);
        assertEquals(0, entry[5]);
        Phone.holdUntil(Phone.SELECT, () -> entry[5] == 1);
    }

    @Test
    public void everyTenThousandPointsGiveAnExtraLife() throws Exception {
        int lives = Phone.getInt("lives");
        // Five points short of 10000, so the next points cross the mark and add one life.
        frozen(() -> Phone.set("score", 9995));
        Phone.holdUntil(Phone.SELECT, () -> Phone.getInt("score") >= 10000);
        assertEquals(lives + 1, Phone.getInt("lives"));
    }

    @Test
    public void harmBlinksThenDyingCostsALifeAndRespawns() throws Exception {
        frozen(() -> Phone.set("health", 1));
        // Shot at by the turret until the hero dies.
        placeHero(245, 101, false);
        // 0x400 is the dying phase. When it ends, a life is gone and the hero is back with full
        // health and a safe time.
        Phone.waitFor(() -> state(0xf00) == 0x400);
        Phone.waitFor(() -> state(0xf00) != 0x400);
        assertEquals(2, Phone.getInt("lives"));
        assertEquals(10, Phone.getInt("health"));
        assertTrue(Phone.getInt("hurtTimer") > 0);
        // The safe time ignores a hit.
        Phone.call("damageHero", 3);
        assertEquals(10, Phone.getInt("health"));
    }

    @Test
    public void fallingOffTheMapAndTheStageTimerCostALife() throws Exception {
        // Dropped over the pit, the hero falls off the map. A y back under 224, the map's 28 rows
        // of 8 px, shows he has respawned.
        placeHero(272, 60, true);
        Phone.waitFor(() -> Phone.getInt("lives") == 2);
        assertTrue(Phone.getInt("playerY") < 224);
        // stageTime 1 runs out on its next decrement, which costs a life and restarts the timer at
        // 99.
        frozen(() -> Phone.set("stageTime", 1));
        Phone.waitFor(() -> Phone.getInt("lives") == 1);
        assertEquals(99, Phone.getInt("stageTime"));
    }

    @Test
    public void gameOverKeepsTheScoreAndRaisesTheMissionMark() throws Exception {
        frozen(() -> {
            Phone.set("lives", 0);
            Phone.set("score", 4321);
            Phone.set("stageTime", 1);
        });
        // Scene 4 is the game-over screen.
        Phone.waitFor(() -> Phone.getInt("scene") == 4);
        assertEquals(1, occurrences(4321));
        assertEquals(2, (int) (Integer) Phone.call("readMissionMark"));
        // The key '1' leaves game over for the menu.
        Phone.pressAndWait('1', () -> Phone.getInt("scene") == 0);
    }

    @Test
    public void walkingOffTheRightEdgeLoadsTheChainedStage() throws Exception {
        toStageSeven();
        // Stage 7 loads its own 40-tile map, three ogres and the third music track.
        assertEquals(40, Phone.getInt("mapWidth"));
        assertEquals(3, list("ogres").size());
        Phone.waitFor(() -> ((Player[]) Phone.get("players"))[2].getState() == Player.STARTED);
    }

    @Test
    public void theEndingOnStageSevenKeepsTheScoreAndReturnsToTheMenu() throws Exception {
        toStageSeven();
        frozen(() -> {
            Phone.set("score", 98765);
            for (Object o : list("ogres")) {
                int[] r = (int[]) o;
                r[2] = 60;
                // Every ogre is moved to x 60, near the hero, with index 8 set to 1, so held fire
                // can finish them all and end the stage.
                r[8] = 1;
            }
        });
        Phone.holdUntil(Phone.SELECT, () -> Phone.getInt("scene") == 0);
        // The score with the ogres' points, kept once.
        assertEquals(1, occurrences(Phone.getInt("score")));
        assertTrue(Phone.getInt("score") > 98765);
    }

    @Test
    public void pauseDialogFreezesThePlayAndResumesOrLeaves() throws Exception {
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        int timer = Phone.getInt("stageTime");
        Phone.hold(Phone.RIGHT);
        // Twenty-five ticks of holding right with the dialog open must leave the hero at his
        // starting x of 10 and the timer unchanged.
        Phone.ticks(25);
        Phone.release(Phone.RIGHT);
        assertEquals(10, Phone.getInt("playerX"));
        assertEquals(timer, Phone.getInt("stageTime"));
        // Cursor 0 resumes play and cursor 1 leaves for the menu.
        Phone.pressAndWait(Phone.DOWN, () -> Phone.getInt("dialogCursor") == 1);
        Phone.pressAndWait(Phone.UP, () -> Phone.getInt("dialogCursor") == 0);
        Phone.pressAndWait(Phone.SELECT, () -> !(Boolean) Phone.get("dialogOpen"));
        Phone.holdUntil(Phone.RIGHT, () -> Phone.getInt("playerX") > 10);
        Phone.pressAndWait(Phone.LEFT_SOFT, () -> (Boolean) Phone.get("dialogOpen"));
        Phone.pressAndWait(Phone.DOWN, () -> Phone.getInt("dialogCursor") == 1);
        Phone.pressAndWait(Phone.SELECT, () -> Phone.getInt("scene") == 0);
    }
}
