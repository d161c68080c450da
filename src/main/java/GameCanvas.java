/*
 * Runs a full-screen side-scrolling shooter on a MIDP canvas: two splash steps, a loading screen
 * that builds every image from packed resource files, a menu with help, credits, scores and
 * settings pages, and the game itself. runLoop calls update at a fixed frame delay; update,
 * handleKey and renderFrame each dispatch on the integer scene, and setScene runs the leave and
 * enter hooks while paintBusy makes all three return early. In the game scene tickGame advances
 * turrets, obstacles, ogres, the hero, pickups, shots and effects in a fixed order against one
 * shared map of 8-px tiles and one camera, and renderGame draws them back to front. Game objects
 * are plain int arrays kept in Vectors, each slot standing for one field. Scores and the mission
 * mark persist in record stores, and MIDI players loop their tracks through the PlayerListener
 * callback.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements PlayerListener {

    private final int lastScene;
    /**
     * Shown only on splash step -9 and released when that step hands over to the loading scene.
     */
    Image spriteImage;
    Image boxImage;
    /**
     * Scene codes as dispatched below: -10 and -9 splash steps, 7 loading, 0 menu, 1 game, 2 help,
     * 3 credits, 4 game over, 5 scores, 6 settings.
     */
    private int scene;
    /**
     * True for the whole of setScene; update, handleKey, renderFrame and paint all return at once
     * while it is set, so no scene is ticked, keyed or drawn while its leave and enter hooks run.
     */
    private boolean paintBusy;
    /**
     * Tick counter for the splash steps; it is reset to 0 at each step change so each step counts
     * from zero.
     */
    short timer;
    Image logoImage;
    /**
     * Row of the menu cursor, 0 to menuCount - 1; each sub page's back key sets it to that page's
     * row so the cursor lands where the player left.
     */
    private int menuCursor;
    /**
     * Matches the six rows that menuSelect handles (0 to 5); onTitleKey stops the cursor at
     * menuCount - 1.
     */
    private int menuCount;
    private int dialogCursor;
    /**
     * While true the game world is frozen: tickGame skips all updates and onGameKey sends every
     * key to onDialogKey.
     */
    private boolean dialogOpen;
    /**
     * Set by the dialog's second row or by checkLevelDone; tickGame turns it into setScene(0)
     * after the frame is painted.
     */
    private boolean exitRequested;
    /**
     * Two rows; onDialogKey treats row 0 as resume and row 1 as leave to the menu.
     */
    private String dialogItems[];
    /**
     * Eight saved scores in descending order; renderScores shows only the first seven.
     */
    private final int topScores[];
    /**
     * renderCredits draws 12 rows starting at creditScroll, so with 15 lines the scroll runs from
     * 0 to 3.
     */
    private String creditLines[];
    private int creditScroll;
    /**
     * With 20 lines and 12 rows on screen, helpScroll runs from 0 to 8.
     */
    private final String helpLines[];
    private int helpScroll;
    private int missionMark;
    private int startCount;
    /**
     * Pending choice on the settings page; it is copied to soundEnabled on confirm and reset from
     * it on back.
     */
    boolean soundOn;
    /**
     * Shared image table loaded by tickLoading; levels, platforms, obstacles, shots, movies and
     * ogres all refer to images by index into it.
     */
    private static Image faceImages[];
    /**
     * Loaded from game.bin in the constructor, before any scene draws; entries 0 to 2 are freed
     * when the menu is entered.
     */
    private static Image uiImages[];
    /**
     * Section number last passed to loadLevel; updateCamera, checkLevelDone and runLoop's track
     * choice all branch on it.
     */
    private static int stage;
    /**
     * Map size in 8-px tiles; world pixel limits are mapWidth * 8 and mapHeight * 8.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Section that checkLevelEnd loads when the hero walks off the right edge; 0 means there is
     * none.
     */
    private static int nextStage;
    /**
     * Rows of [x, y, right, bottom, transform, face]; rows below platformCount are drawn behind
     * the actors and the rest in front of them.
     */
    private int platforms[][];
    private int platformCount;
	/**
	 * Two 4-bit tiles per byte, read by tileAt: even tile indexes use the low nibble and odd ones
	 * the high nibble.
	 */
	private byte[] tileData;
	private int bgWidth;
    private int bgHeight;
    /**
     * Face index of a full tiled background, or -1 when the level uses the two scrolling strips
     * instead.
     */
    private int bgIndex;
    private int nearY;
    private int nearWidth;
    private int nearSpeed;
    private int nearIndex;
    private int nearScroll;
    private int farY;
    private int farWidth;
    private int farSpeed;
    private int farIndex;
    private int farScroll;
    private Vector pickups;
    private Vector enemies;
    private Vector obstacles;
    private Vector effects;
    /**
     * Per effect type: [0] frame count, [1] and [2] anchor x and y inside a frame, [3] frame
     * width, [4] frame height.
     */
    private int moviesInfo[][];
    private Image movieImages[];
    private Image heroSheet;
    /**
     * World pixel position of the hero's reference point; his feet sit at playerY + 11 in every
     * ground and hit test.
     */
    private int playerX; 
	private int playerY;
	/**
	 * Last place where both foot probes of landOnGround stood on a tile; respawnHero drops the
	 * hero back here.
	 */
	private int respawnX;
	private int respawnY;
	/**
	 * Drawn as a bar of health * 48 / 10 px, so 10 fills 48 px and 5 fills 24.
	 */
	private int health;
	private int playerDamage;
	private int lives;
	private int score;
	/**
	 * Vertical speed in 1/10 px per tick, negative while rising.
	 */
	private int fallSpeed;
	/**
	 * Only mode 0 has code in the tick, key, draw and shot handlers.
	 */
	private int mode;
	private int comboCount;
	private int comboTimer;
	private int hitTimer;
	/**
	 * Grenade count, spent by fireGrenade and reset to 10 on a new game or a respawn.
	 */
	private int bombs;
	/**
	 * Ticks left before another grenade; fireGrenade sets it to fireDelay and heroTick counts it
	 * down.
	 */
	private int fireCooldown;
    private int fireDelay;
    private int tmpFlag;
    private boolean gameOverFlag;
    private int walkSpeed;
    private int gravityStep;
    private int jumpSpeed;
    private int maxFallSpeed;
	private int facing; // -1 = left, 1 = right
	/**
	 * Ticks of blinking invulnerability; damageHero ignores hits while it is above 0 and drawHero
	 * counts it down.
	 */
	private int hurtTimer;
	// Nibbles: 0xf000 body state, 0xf00 action, 0xf0 movement, 0xf aim direction
	private int heroState;
	/**
	 * Row of heroFrames in use; updateHeroAnim picks it from heroState.
	 */
	private int heroAnim;
	private int frameIndex;
	/**
	 * Copies of frame slots 0 and 1, the half width and the height above playerY, used by the
	 * ground, wall and pickup tests.
	 */
	private int heroHalfW;
	private int heroHalfH;
	private int stepCount;
	/**
	 * heroFrames[anim][frame] holds 27 ints: [0] half width, [1] height above playerY, [2] and [3]
	 * muzzle offset, then three clip pieces of 7 ints each that drawHero reads.
	 */
	private int heroFrames[][][];
	private Vector turrets;
	/**
	 * shotImages[type][phase]: phase 0 is the flying animation and phase 1 the impact animation.
	 */
	private Image shotImages[][];
	/**
	 * Per shot type: faces, frame counts, gravity flag, damage and anchors read from shot.bin,
	 * plus frame and strip sizes worked out by loadShots.
	 */
	private int shotInfo[][];
	private Vector shots;
	private Vector ogres;
	private int ogreInfo[][];
	/**
	 * ogreFrames[type][action][frame] holds 38 ints: 6 frame values, then four clip pieces of 8
	 * ints.
	 */
	private int ogreFrames[][][][];
    private int stageTime;
    private int stageTimeTicks;
    /**
     * Non-zero only during the end-of-level sequence in checkLevelDone; heroTick zeroes the input
     * and updateOgres returns at once while it is set.
     */
    private int bossTimer;
    /**
     * Banner time for drawFlash; resetHero sets it to 10 and tickGame lowers it each tick.
     */
    private int flashTimer;
    /**
     * Campaign number 1 to 3 set by startLevel; checkLevelDone uses it to pick the final stage and
     * what follows it.
     */
    private int difficulty;
    private boolean fading;
    private short[] lineBuffer;
    /**
     * Width of the loading bar, from 0 to 208 px.
     */
    private int loadProgress;
    byte loadingFrame;
    boolean soundEnabled;
    /**
     * Counts runLoop passes in updatePlayer up to just past 1000 and is never reset, so after that
     * every pass may restart a stopped track.
     */
    int idleCounter;
    /**
     * One MIDI player per track, loaded from /sound/0.mid to /sound/2.mid.
     */
    Player[] players;
    private Vector floaters;
	/**
	 * Set by each paint call; every draw helper uses these statics, so they are only meant to be
	 * used while a frame is being painted.
	 */
	protected static Graphics graphics;
	protected static DirectGraphics directGraphics;
    protected static Font defaultFont;
	protected final int screenWidth;
	protected final int screenHeight;
    /**
     * World pixel at the top-left of the screen; toScreenX and toScreenY subtract it.
     */
    protected int cameraX;
    protected int cameraY;
    /**
     * Minimum milliseconds between two update calls in runLoop, so at most 10 updates per second.
     */
    private static int frameDelay;
	/**
	 * Counts frames and wraps from 9999 to 0; drawStageTime uses bit 1 to blink.
	 */
	protected static int frameCounter;
    private static boolean running;
    private static boolean quitFlag;
    /**
     * Bits of the action codes from keyToAction for every key now held; per-tick logic reads it,
     * while handleKey gets one event per press.
     */
    protected static int keyMask;
    private static int[] keyStates;

    public GameCanvas() {
        lastScene = -1;
        scene = 0;
        paintBusy = false;
        timer = 0;
        logoImage = null;
        menuCursor = 0;
        menuCount = 6;
        dialogCursor = 0;
        dialogOpen = false;
        exitRequested = false;
        dialogItems = new String[] { "返回游戏", "回主菜单" };
        topScores = new int[8];
        creditLines = new String[] {
            "<版权信息>", 
            "公司名称：", 
            "示例游戏工作室", 
            "公司网站：wap.studio.example", 
            "客服电话：000-00000000", 
            "客服邮箱：", 
            "service@studio.example", 
            "<制作人员>", 
            "*产品监制* 程序监制", 
            "  张三     李四", 
            "*美术制作*音效制作", 
            " 王五      赵六", 
            "", 
            "", 
            ""
        };
        creditScroll = 0;
        helpLines = new String[] {
            "　　　　游戏描述", 
            "e博士制造出了一个带有个人", 
            "思维和感情的女机器人，并且", 
            "对它产生感情。他们开始了2", 
            "人世界的生活。但是L博士为", 
            "了统治世界益盗走了这个机器", 
            "人，准备改装成一个战争机器", 
            "。e博士为了他的所爱，再次", 
            "发挥其天才制造了最强战斗力", 
            "的A8号机器人……", 
            "　　　　游戏规则", 
            "进入敌人腹地，尽量消灭多", 
            "的敌人，保全自己。", 
            "　　　操作指南", 
            "抬炮：　　    2/上", 
            "向左移动：　　 4/左", 
            "向右移动：　　 6/右", 
            "发炮：　　　 7/导航键", 
            "炮弹：　　　 5", 
            "跳跃：　　　 */#"
        };
        missionMark = 1;
        startCount = 1;
        soundOn = true;
        bgIndex = -1;
        nearIndex = -1;
        farIndex = -1;
        pickups = new Vector();
        enemies = new Vector();
        obstacles = new Vector();
        effects = new Vector();
        health = 50;
        playerDamage = 10;
        lives = 3;
        score = 0;
        fallSpeed = 0;
        mode = 0;
        comboCount = 0;
        comboTimer = 0;
        hitTimer = 0;
        bombs = 0;
        fireCooldown = 0;
        fireDelay = 5;
        tmpFlag = 0;
        gameOverFlag = false;
        walkSpeed = 60;
        gravityStep = 50;
        jumpSpeed = -180;
        maxFallSpeed = 200;
        facing = 1;
        stepCount = 0;
        turrets = new Vector();
        shots = new Vector();
        ogres = new Vector();
        stageTime = 0;
        stageTimeTicks = 0;
        bossTimer = 0;
        difficulty = 0;
        loadProgress = 0;
        loadingFrame = 0;
        soundEnabled = true;
        idleCounter = 0;
        players = new Player[3];
        floaters = new Vector();
        // Size is read once here, so every later layout uses the size the canvas had when built.
        screenWidth = getWidth();
        screenHeight = getHeight();
        cameraX = 0;
        cameraY = 0;
        // UI images must exist before any scene draws, since renderLoading and the menu index into
        // uiImages directly.
        loadUiImages();
        try {
        	boxImage = Image.createImage("/bbox.png");
        	spriteImage = Image.createImage("/sp.png");
            logoImage = Image.createImage("/logo.png");
        }
        catch(IOException e) { }
        // soundEnabled is already true here, so all three players are created.
        loadMidis();
        // Starts the splash sequence instead of the menu that scene = 0 would give.
        scene = -10;
    }
    
    protected final void setScene(int newScene)
    {
        paintBusy = true;
        // Leave hook: only the game scene needs one, to drop the level data and object lists.
        switch(scene)
        {
        case 1:
            clearGame();
            break;

        default:
            break;
        }
        scene = newScene;
        // Enter hooks: scenes 4 and 7 have none, so entering them only changes scene.
        switch(newScene)
        {
        case 0:
            releaseLoadingImages();
            break;

        case 1:
            resetGameState();
            break;

        case 2:
            resetHelp();
            break;

        case 3:
            resetCredits();
            break;

        case 5:
            loadHighScores();
            break;

        case 6:
            readMissionMarkToGame();
            break;
        }
        paintBusy = false;
    }

    public final void update()
    {
        if(paintBusy)
            return;
        switch(scene)
        {
        // The first splash step advances on the first tick that finds timer above 50, the 52nd,
        // and frees its logo.
        case -10: 
            if(timer > 50)
            {
                scene = -9;
                logoImage = null;
                System.gc();
                timer = 0;
            } else
            {
                timer++;
            }
            repaintNow();
            break;

        case 0:
            tickTitle();
            break;

        case 1:
            tickGame();
            break;

        case 2:
            tickHelp();
            break;

        case 3:
            tickCredits();
            break;

        case 5:
            tickScores();
            break;

        case 6:
            tickSettings();
            break;

        case 4:
            tickGameOver();
            break;

        case 7:
            tickLoading();
            break;

        // The second splash step waits 21 ticks, then starts loading, frees its two images and
        // starts track 0.
        case -9: 
            if(timer > 20)
            {
                setScene(7);
                spriteImage = null;
                boxImage = null;
                System.gc();
                playMidi(0);
                timer = 0;
            } else
            {
                timer++;
            }
            repaintNow();
            break;

        default:
            break;
        }
    }

    protected final void handleKey(int key)
    {
        if(paintBusy)
            return;
        // Keys here are action codes from keyToAction, not raw key codes.
        switch(scene)
        {
        case 0:
            onTitleKey(key);
            break;

        case 1:
            onGameKey(key);
            break;

        case 2:
            onHelpKey(key);
            break;

        case 3:
            onCreditsKey(key);
            break;

        case 5:
            onScoresKey(key);
            break;

        case 6:
            onSettingsKey(key);
            break;
            
        case 4:
        	onGameOverKey(key);
        	break;
        	
        // Any key skips the rest of the first splash step, with the same cleanup as the timed
        // path.
        case -10:
        	scene = -9;
            logoImage = null;
            System.gc();
            timer = 0;
        	break;
        	
        // Any key ends the second splash step at once with the same work as its timed path.
        case -9: 
            setScene(7);
            spriteImage = null;
            boxImage = null;
            playMidi(0);
            System.gc();
            timer = 0;
            break;
        }
    }

    protected void renderFrame()
    {
        if(paintBusy)
            return;
        switch(scene)
        {
        case 0:
            renderTitle();
            break;

        case 1:
            renderGame();
            break;

        case 2:
            renderHelp();
            break;

        case 3:
            renderCredits();
            break;

        case 5:
            renderScores();
            break;

        case 6:
            renderSettings();
            break;
            
        case 4:
        	renderGameOver();
        	break;

        // Positions assume a 176 x 208 screen. Anchor 0 means top-left.
        case -10: 
        	graphics.setColor(0xFFFFFF);
        	graphics.fillRect(0, 0, 176, 187);
        	graphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
           break;

        case 7:
            renderLoading();
            break;

        // Fills the full 208-px height, unlike the logo step, which leaves the bottom 21 px
        // unfilled.
        case -9:
        	graphics.setColor(0xFFFFFF);
        	graphics.fillRect(0, 0, 176, 208);
        	graphics.drawImage(boxImage, 15, 15, 0);
        	graphics.drawImage(spriteImage, 88, 150, Graphics.HCENTER | Graphics.VCENTER);
           break;
        }
    }

    /**
     * Also resets the cursor to the first row, since entering the menu is the only place this
     * runs.
     */
    private final void releaseLoadingImages()
    {
        menuCursor = 0;
        // The three loading images are no longer needed after loading, so renderLoading can only
        // draw before the first menu.
        uiImages[2] = uiImages[1] = uiImages[0] = null;
        System.gc();
    }

   
    /**
     * Menu rows 0 to 5 lead to game, settings, help, scores, credits and quit, in that order.
     */
    private final void menuSelect(int menuIndex)
    {
        switch(menuIndex)
        {
        case 0:
            setScene(1);
            break;

        case 1:
            setScene(6);
            break;

        case 2:
            setScene(2);
            break;

        case 3:
            setScene(5);
            break;

        case 4:
            setScene(3);
            break;

        case 5:
            requestQuit();
            break;
        }
    }

    private final void tickTitle()
    {
        repaintNow();
    }

    private final void onTitleKey(int key)
    {
        // 16 and 32 move the cursor up and down; 64 and 1 confirm the row.
        switch(key)
        {
        case 16:
            if(menuCursor > 0)
                menuCursor--;
            repaintNow();
            break;

        case 32:
            if(menuCursor < menuCount - 1)
                menuCursor++;
            repaintNow();
            break;

        case 64:
        case 1:
            menuSelect(menuCursor);
            break;
        }
    }

    private final void renderTitle()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(uiImages[3], 0, 0, 0);
        graphics.drawImage(uiImages[4], screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);
        // The cursor image steps 16 px per row from y 84, so row 3 is drawn at y 132.
        graphics.drawImage(uiImages[5], 0x26, 84 + menuCursor * 16, 0);
    }

    /**
     * Nothing is drawn unless the dialog is open, so renderGame can call this every frame.
     */
    private final void renderDialog()
    {
        if(!dialogOpen)
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int dx = 30;
        int dy = 60;
        int dx2 = 146;
        drawBox(dx, dy, dx2, 100);
        graphics.setColor(0);
        if(dialogCursor >= 0 && dialogCursor < dialogItems.length)
            graphics.fillRect(dx + 4, dy + 4 + 13 * dialogCursor, (dx2 - 8) - dx, 13);
        graphics.setColor(0xffffff);
        for(int i = 0; i < dialogItems.length; i++)
            graphics.drawString(dialogItems[i], screenWidth >> 1, dy + 4 + 13 * i, Graphics.HCENTER | Graphics.TOP);

    }

    private final void onDialogKey(int key)
    {
        switch(key)
        {
        default:
            break;

        // Action 2, the right soft key, closes the dialog without acting.
        case 2:
            dialogOpen = false;
            break;

        case 16:
            if(dialogCursor > 0)
                dialogCursor--;
            break;

        case 32:
            if(dialogCursor < dialogItems.length - 1)
                dialogCursor++;
            break;

        case 64:
        case 1:
            switch(dialogCursor)
            {
            case 0:
                dialogOpen = false;
                break;

            case 1:
                // Only sets the flag; tickGame performs the scene change after the current frame
                // is painted.
                exitRequested = true;
                break;
            }
            break;
        }
    }

    private final void tickGameOver()
    {
    	repaintNow();
    }

    /**
     * Any key returns to the menu.
     */
    private final void onGameOverKey(int key)
    {
       setScene(0);
    }

    private final void renderGameOver()
    {
    	graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The screen is cleared to black first because gameOver reaches this scene without
        // setScene running.
        graphics.drawImage(uiImages[9], screenWidth >> 1, 45, Graphics.HCENTER | Graphics.TOP);
    }
    
    private final void loadHighScores()
    {
        // Copies the eight values into the existing array so the final field never needs
        // reassigning.
        System.arraycopy(readHighScores(), 0, topScores, 0, 8);
    }

    private final void tickScores()
    {
    	repaintNow();
    }

    private final void onScoresKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case 2:
            setScene(0);
            menuCursor = 3;
            break;
        }
    }

    private final void renderScores()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        // 0x6000 in TYPE_USHORT_4444_ARGB has alpha nibble 6 and black color, a partly see-through
        // overlay over the black fill.
        fillRows(0, 0, screenWidth, screenHeight, (short)0x6000);
        graphics.setColor(0xf17d00);
        graphics.drawString("游戏积分榜", 88, 9, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.drawString("排名：", 6, 39, 0);
        graphics.drawString("分数", 133, 39, 0);
        graphics.setColor(0xfffc00);
        graphics.drawLine(0, 57, screenWidth, 57);
        graphics.drawLine(0, 170, screenWidth, 170);
        // Rows are 14 px apart from y 64; scores use drawNumber's right anchor at x 156.
        for(int i = 0; i < 7; i++)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xf17d00);
            graphics.drawString((i + 1) + ".", 6, 64 + i * 14, 0);
            drawNumber(topScores[i], 156, 66 + i * 14, 1, 1);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("返回", 134, 188, 0);
    }

    private final void resetCredits()
    {
        creditScroll = 0;
    }

    /**
     * Runs every tick while up or down is held, so the page scrolls one line per tick.
     */
    private final void tickCredits()
    {
        if((keyMask & 0x10) != 0)
        {
            if(creditScroll > 0)
                creditScroll--;
        } else
        if((keyMask & 0x20) != 0 && creditScroll < creditLines.length - 12)
            creditScroll++;
        repaintNow();
    }

    private final void onCreditsKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case 2:
            setScene(0);
            menuCursor = 4;
            break;
        }
    }

    private final void renderCredits()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        // Each line is drawn in black at four 1-px offsets and then in white on top, which
        // outlines the text.
        for(int i = 0; i < 12; i++)
        {
        	graphics.setColor(0);
             graphics.drawString(creditLines[creditScroll + i], (screenWidth >> 1) - 1, 12 + 14 * i, Graphics.HCENTER | Graphics.TOP);
             graphics.drawString(creditLines[creditScroll + i], (screenWidth >> 1) + 1, 12 + 14 * i, Graphics.HCENTER | Graphics.TOP);
             graphics.drawString(creditLines[creditScroll + i], screenWidth >> 1, 12 + 14 * i + 1, Graphics.HCENTER | Graphics.TOP);
             graphics.drawString(creditLines[creditScroll + i], screenWidth >> 1, 12 + 14 * i - 1, Graphics.HCENTER | Graphics.TOP);
             graphics.setColor(0xFFFFFF);
             graphics.drawString(creditLines[creditScroll + i], screenWidth >> 1, 12 + 14 * i, Graphics.HCENTER | Graphics.TOP);
         }
        
        graphics.drawString("上/上翻 下/下翻", 14, 188, 0);
        graphics.drawString("返回", 134, 188, 0);
    }

    private final void resetHelp()
    {
        helpScroll = 0;
    }

    /**
     * Same held-key scroll as the credits page, here bounded at 20 - 12 = 8.
     */
    private final void tickHelp()
    {
        if((keyMask & 0x10) != 0)
        {
            if(helpScroll > 0)
                helpScroll--;
        } else
        if((keyMask & 0x20) != 0 && helpScroll < helpLines.length - 12)
            helpScroll++;
        repaintNow();
    }

    private final void onHelpKey(int key)
    {
        switch(key)
        {
        default:
            break;

        case 2:
            setScene(0);
            menuCursor = 2;
            break;
        }
    }

    private final void renderHelp()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        for(int i = 0; i < 12; i++)
        {
        	graphics.setColor(0);
             graphics.drawString(helpLines[helpScroll + i], 15, 12 + 14 * i, 0);
             graphics.drawString(helpLines[helpScroll + i], 17, 12 + 14 * i, 0);
             graphics.drawString(helpLines[helpScroll + i], 16, 11 + 14 * i, 0);
             graphics.drawString(helpLines[helpScroll + i], 16, 13 + 14 * i, 0);
             graphics.setColor(0xFFFFFF);
             graphics.drawString(helpLines[helpScroll + i], 16, 12 + 14 * i, 0);
         }

        graphics.drawString("上/上翻 下/下翻", 14, 188, 0);
        graphics.drawString("返回", 134, 188, 0);
    }

    private final void readMissionMarkToGame()
    {
        missionMark = readMissionMark();
    }
    
    private void tickSettings()
    {
        repaintNow();
    }

    private final void renderSettings()
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("游戏设置", 88, 60, Graphics.HCENTER | Graphics.TOP);
        if(soundOn)
            graphics.drawString("声音      开", 88, 90, Graphics.HCENTER | Graphics.TOP);
        else
            graphics.drawString("声音      关", 88, 90, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("返回", 134, 188, 0);
        graphics.setColor(0xbdbdbd);
    }

    private final void onSettingsKey(int key)
    {
        switch(key)
        {
        // Left and right toggle only the pending choice; nothing takes effect until confirm.
        case 4:
        case 8:
            soundOn = !soundOn;
            repaintNow();
            break;

        case 1:
        case 64:
            // Confirm commits the choice and stops track 0 when sound is turned off.
            soundEnabled = soundOn;
            if(!soundEnabled)
                stopMidi(0);
            setScene(0);
            menuCursor = 1;
            break;

        case 2:
            // Back throws away the pending choice by copying the committed one over it.
            soundOn = soundEnabled;
            setScene(0);
            menuCursor = 1;
            break;
        }
    }

    /**
     * game.bin holds a little-endian 16-bit image count, a table of two bytes per image that is
     * skipped, then for each image a 16-bit length and that many bytes. Each blob lacks the 6-byte
     * GIF89a signature, so it is copied in front before createImage decodes it. On an error the
     * stack trace is printed and the rest of the array stays null.
     */
    private final void loadUiImages()
    {
        InputStream is = openResource("/game.bin");
        try
        {
            uiImages = new Image[is.read() + (is.read() << 8)];
            skipFully(is, uiImages.length * 2);
            for(int i = 0; i < uiImages.length; i++)
            {
                int len = is.read() + (is.read() << 8);
                byte b[] = new byte[len + 6];
                System.arraycopy("GIF89a".getBytes(), 0, b, 0, 6);
                is.read(b, 6, b.length - 6);
                uiImages[i] = Image.createImage(b, 0, b.length);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the rows before platformCount, which renderGame paints before the actors.
     */
    private final void drawPlatformsBehind()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < platformCount; i++)
        {
            int p[] = platforms[i];
            if(onScreen(p[0], p[1], p[2], p[3]))
                drawWorldImage(faceImages[p[5]], p[0], p[1], p[4]);
        }
    }

    /**
     * Draws the rows from platformCount to the end, which renderGame paints after the actors.
     */
    private final void drawPlatformsInFront()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = platformCount; i < platforms.length; i++)
        {
            int p[] = platforms[i];
            if(onScreen(p[0], p[1], p[2], p[3]))
                drawWorldImage(faceImages[p[5]], p[0], p[1], p[4]);
        }
    }

    /**
     * Stream: 16-bit count of back rows, 16-bit total row count, then per row a signed tile x and
     * y, a transform code and a face index.
     */
    private final void loadPlatforms(InputStream is)
        throws IOException
    {
        platformCount = readShort(is);
        int len = readShort(is);
        platforms = new int[len][6];
        for(int i = 0; i < len; i++)
        {
            platforms[i][0] = readByte(is) * 8;
            platforms[i][1] = readByte(is) * 8;
            platforms[i][4] = transformFor(is.read());
            platforms[i][5] = is.read();
            // A 90 or 270 degree rotation swaps the face's width and height in the box: a 16 x 8
            // face at (40, 24) turned by 90 spans x 40 to 48 and y 24 to 40.
            if(platforms[i][4] == DirectGraphics.ROTATE_90 || platforms[i][4] == DirectGraphics.ROTATE_270)
            {
                platforms[i][2] = platforms[i][0] + faceImages[platforms[i][5]].getHeight();
                platforms[i][3] = platforms[i][1] + faceImages[platforms[i][5]].getWidth();
            } else
            {
                platforms[i][2] = platforms[i][0] + faceImages[platforms[i][5]].getWidth();
                platforms[i][3] = platforms[i][1] + faceImages[platforms[i][5]].getHeight();
            }
        }

    }

    /**
     * Returns -1 outside the map so callers can tell off-map from empty (0).
     */
    private final int tileAt(int tx, int ty)
    {
        if(tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight)
            return -1;
        else
            return (tx + ty * mapWidth & 1) != 1 ? tileData[tx + ty * mapWidth >> 1] & 0xf : tileData[tx + ty * mapWidth >> 1] >> 4;
    }

    /**
     * mapWidth and mapHeight must already hold the new level's size, since they fix the buffer
     * size.
     */
    private final void loadTiles(InputStream is)
        throws IOException
    {
        tileData = new byte[mapHeight * mapWidth >> 1];
        is.read(tileData);
    }

    /**
     * Stream order: full-screen tile face, near strip face, far strip face, the y of the near
     * strip (16-bit), the y of the far strip (16-bit), then the two strips' speeds in that same
     * order. A face index outside faceImages turns that layer off.
     */
    private final void loadLayers(InputStream is)
        throws IOException
    {
        byte bg = readByte(is);
        byte near = readByte(is);
        byte far = readByte(is);
        int nearStripY = readShort(is);
        int farStripY = readShort(is);
        byte nearStripSpeed = readByte(is);
        byte farStripSpeed = readByte(is);
        if(bg >= 0 && bg < faceImages.length)
        {
            bgIndex = bg;
            bgWidth = faceImages[bg].getWidth();
            bgHeight = faceImages[bg].getHeight();
        } else
        {
            bgIndex = -1;
        }
        if(near >= 0 && near < faceImages.length)
        {
            nearIndex = near;
            nearY = nearStripY;
            nearWidth = faceImages[near].getWidth();
            nearScroll = 0;
            nearSpeed = nearStripSpeed;
        } else
        {
            nearIndex = -1;
        }
        if(far >= 0 && far < faceImages.length)
        {
            farIndex = far;
            farY = farStripY;
            farWidth = faceImages[far].getWidth();
            farScroll = 0;
            farSpeed = farStripSpeed;
        } else
        {
            farIndex = -1;
        }
    }

    /**
     * A full background, when present, replaces both strips. Tiling starts at -camera % size, a
     * value in (-size, 0]. Example: cameraX 300 with a 128-px image draws at -44 and 84 on a
     * 176-px screen. The far strip is drawn first, so the near strip lies over it.
     */
    private final void drawBackground()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(bgIndex >= 0)
        {
            for(int y = -cameraY % bgHeight; y < screenHeight; y += bgHeight)
            {
                for(int x = -cameraX % bgWidth; x < screenWidth; x += bgWidth)
                    graphics.drawImage(faceImages[bgIndex], x, y, 0);

            }

        } else
        {
            if(farIndex >= 0)
            {
                for(int x = -farScroll % farWidth; x < screenWidth; x += farWidth)
                    graphics.drawImage(faceImages[farIndex], x, farY, 0);

            }
            if(nearIndex >= 0)
            {
                for(int x = -nearScroll % nearWidth; x < screenWidth; x += nearWidth)
                    graphics.drawImage(faceImages[nearIndex], x, nearY, 0);

            }
        }
    }

    /**
     * A non-zero speed scrolls a strip by that many px every tick. Zero ties the strip to the
     * camera instead: 1/8 of cameraX for the far strip and 1/4 for the near one.
     */
    private final void scrollLayers()
    {
        if(farIndex >= 0)
            if(farSpeed != 0)
                farScroll += farSpeed;
            else
                farScroll = cameraX >> 3;
        if(nearIndex >= 0)
            if(nearSpeed != 0)
                nearScroll += nearSpeed;
            else
                nearScroll = cameraX >> 2;
    }

    /**
     * Pickup layout: [0] x, [1] bottom y, [2] kind, [3] value; kind sets both the sprite cell and
     * the effect in collectPickups.
     */
    private final void addPickup(int x, int y, int kind, int value)
    {
        int b[] = new int[4];
        b[0] = x;
        b[1] = y;
        b[2] = kind;
        b[3] = value;
        pickups.addElement(b);
    }

    /**
     * The loop runs from the end so a removal during the loop would not skip an element.
     */
    private final void updatePickups()
    {
        for(int i = pickups.size() - 1; i >= 0; i--)
        {
            int b[] = (int[])pickups.elementAt(i);
            // The tile probed is the one holding the pickup's bottom point.
            int tile = tileAt(b[0] >> 3, b[1] >> 3);
            if(tile == 1 || tile == 2)
            {
                // Rounds y down to the top of that tile row, so a pickup at y 45 rests at 40.
                b[1] = b[1] >> 3 << 3;
                continue;
            }
            // Otherwise the pickup falls a fixed 4 px per tick.
            b[1] += 4;
        }

    }

    private final void drawPickups()
    {
        for(int i = pickups.size() - 1; i >= 0; i--)
        {
            int b[] = (int[])pickups.elementAt(i);
            setClipWorld(b[0] - 8, b[1] - 16, 17, b[1]);
            // The sprite strip has 17-px cells; shifting left by kind * 17 shows the cell for that
            // kind inside the 17-px clip.
            drawWorldImage(uiImages[12], (b[0] - b[2] * 17) - 8, b[1] - 16, 0);
        }

    }

    /**
     * Sets slots 5 and 7 only on the first call, so repeated hits on the same enemy change
     * nothing.
     */
    private final void activate(int en[])
    {
        if(en[5] == 0)
        {
            en[5] = 1;
            en[7] = 1;
        }
    }

    /**
     * Stream: a count byte, then per enemy a type, a signed tile x and y, and two more bytes; slot
     * 5 starts at 0 and is the activated flag.
     */
    private final void loadEnemies(InputStream is)
        throws IOException
    {
        for(int i = is.read() - 1; i >= 0; i--)
        {
            int e[] = new int[10];
            e[0] = is.read();
            e[1] = readByte(is) * 8;
            e[2] = readByte(is) * 8;
            e[3] = is.read();
            e[4] = is.read();
            e[5] = 0;
            e[6] = -1;
            e[7] = 0;
            e[8] = 0;
            e[9] = 0;
            enemies.addElement(e);
        }

    }

    /**
     * b[1] to b[4] are x, y, width and height; all four edges count as inside.
     */
    private final boolean inBox(int b[], int px, int py)
    {
        return px >= b[1] && py >= b[2] && px <= b[1] + b[3] && py <= b[2] + b[4];
    }
    
    /**
     * Obstacle layout: [0] face, [1] x, [2] y, [3] width, [4] height, [5] effect on destruction,
     * [6] pickup kind, [7] pickup value, [8] hit points; width and height come from the face
     * image.
     */
    private final void loadObstacles(InputStream is)
        throws IOException
    {
        int len = is.read();
        for(int i = 0; i < len; i++)
        {
            int ob[] = new int[9];
            ob[0] = is.read();
            ob[1] = readByte(is) * 8;
            ob[2] = readByte(is) * 8;
            ob[8] = is.read();
            ob[6] = readByte(is);
            ob[7] = is.read();
            ob[5] = readByte(is);
            ob[3] = faceImages[ob[0]].getWidth();
            ob[4] = faceImages[ob[0]].getHeight();
            obstacles.addElement(ob);
        }

    }

    /**
     * Each tick every obstacle settles on tiles, rests on another obstacle, or falls 4 px.
     */
    private final void settleObstacles()
    {
        for(int i = obstacles.size() - 1; i >= 0; i--)
        {
            boolean settled = false;
            int o[] = (int[])obstacles.elementAt(i);
            // The two probes sit 3 px inside each side and 4 px below the bottom edge.
            int x1 = o[1] + 3;
            int x2 = (o[1] + o[3]) - 3;
            int y = o[2] + o[4] + 4;
            int l1 = tileAt(x1 >> 3, y >> 3);
            int l2 = tileAt(x2 >> 3, y >> 3);
            if(l1 == 1 || l2 == 1 || l1 == 2 || l2 == 2)
            {
                // Snaps the bottom to the top of the tile row: with y 30 and height 16 the probe
                // is at 50, the row top is 48 and y becomes 32.
                o[2] = (y >> 3 << 3) - o[4];
                continue;
            }
            for(int j = obstacles.size() - 1; j >= 0; j--)
            {
                if(i == j)
                    continue;
                int t[] = (int[])obstacles.elementAt(j);
                // The third probe is the midpoint of the two, so a narrower obstacle below the
                // middle still holds this one up.
                if(inBox(t, x1, y) || inBox(t, x2, y) || inBox(t, x1 + x2 >> 1, y))
                {
                    o[2] = t[2] - o[4];
                    settled = true;
                }
            }

            if(!settled)
                o[2] += 4;
        }

    }

    /**
     * Takes d off the hit points and, once they reach 0 or less, spawns the optional effect and
     * pickup at the center and removes the obstacle.
     */
    private final void damageObstacle(int o[], int d)
    {
        o[8] -= d;
        // Center x is (2x + w) / 2; with x 40 and width 16 it is 48.
        int mx = (o[1] << 1) + o[3] >> 1;
        int my = (o[2] << 1) + o[4] >> 1;
        if(o[8] > 0)
        {
            return;
        } else
        {
            if(o[5] >= 0)
                addEffect(o[5], mx, my, 0, 0, 0, 0, -1, 0);
            if(o[6] >= 0)
                addPickup(mx, my, o[6], o[7]);
            obstacles.removeElement(o);
            return;
        }
    }

    private final void drawObstacles()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = obstacles.size() - 1; i >= 0; i--)
        {
            int o[] = (int[])obstacles.elementAt(i);
            int x1 = o[1];
            int y1 = o[2];
            if(onScreen(x1, y1, x1 + o[3], y1 + o[4]))
                drawWorldImage(faceImages[o[0]], o[1], o[2], 0);
        }

    }

    /**
     * movi.bin holds a count, then per effect type a face index, a frame count and the anchor x
     * and y; frame width is the face width divided by the frame count. Errors are ignored and
     * leave the arrays partly filled.
     */
    private final void loadMovies()
    {
        InputStream is = openResource("/movi.bin");
        try
        {
            moviesInfo = new int[is.read()][5];
            movieImages = new Image[moviesInfo.length];
            for(int i = 0; i < moviesInfo.length; i++)
            {
                movieImages[i] = faceImages[is.read()];
                moviesInfo[i][0] = is.read();
                moviesInfo[i][1] = is.read();
                moviesInfo[i][2] = is.read();
                moviesInfo[i][3] = movieImages[i].getWidth() / moviesInfo[i][0];
                moviesInfo[i][4] = movieImages[i].getHeight();
            }

            is.close();
        }
        catch(Exception e) { }
    }

    /**
     * Effects placed in the level use lifetime mode 1, which updateEffects never removes, so they
     * loop for the whole level.
     */
    private final void loadEffects(InputStream is)
        throws IOException
    {
        for(int i = is.read() - 1; i >= 0; i--)
        {
            int t = is.read();
            int x = readByte(is) * 8;
            int y = readByte(is) * 8;
            addEffect(t, x, y, 0, 0, 0, 0, -1, 1);
        }

    }

    /**
     * Effect layout: [0] type, [1] and [2] anchor position, [3] to [6] extents left, up, right and
     * down of the anchor, [7] and [8] strip size, [9] frame width, [10] frame count, [11] current
     * frame, [12] and [13] velocity in 1/100 px, [14] and [15] acceleration, [16] facing, [17]
     * lifetime mode.
     */
    private final void addEffect(int t, int x, int y, int dx, int dy, int ddx, int ddy, 
                                 int dm, int dir)
    {
        int e[] = new int[18];
        e[0] = t;
        e[1] = x;
        e[2] = y;
        e[3] = moviesInfo[t][1];
        e[4] = moviesInfo[t][2];
        e[5] = moviesInfo[t][3] - moviesInfo[t][1];
        e[6] = moviesInfo[t][4] - moviesInfo[t][2];
        e[7] = movieImages[t].getWidth();
        e[8] = movieImages[t].getHeight();
        e[10] = moviesInfo[t][0];
        e[9] = moviesInfo[t][3];
        e[11] = 0;
        e[12] = dx;
        e[13] = dy;
        e[14] = ddx;
        e[15] = ddy;
        e[16] = dm;
        e[17] = dir;
        effects.addElement(e);
    }

    private final void updateEffects()
    {
        for(int i = effects.size() - 1; i >= 0; i--)
        {
            int e[] = (int[])effects.elementAt(i);
            // When slot 16 is not -1 the left and right extents trade places, mirroring the box
            // around the anchor.
            int x1 = e[1] - (e[16] != -1 ? e[5] : e[3]);
            int y1 = e[2] - e[4];
            int x2 = e[1] + (e[16] != -1 ? e[3] : e[5]);
            int y2 = e[2] + e[6];
            // Mode 0 ends after one pass through the frames, mode 2 once the box leaves the
            // screen, and any other mode loops.
            switch(e[17])
            {
            case 0:
                if(e[11] == e[10] - 1)
                    effects.removeElementAt(i);
                break;

            case 2:
                if(!onScreen(x1, y1, x2, y2))
                    effects.removeElementAt(i);
                break;

            default:
                break;
            }
            // Velocity is in 1/100 px: a start of -300 with acceleration 100 moves 3, 2, 1 px up,
            // then 0, then down.
            e[1] += e[12] / 100;
            e[2] += e[13] / 100;
            e[12] += e[14];
            e[13] += e[15];
            // The frame wraps to 0 after the last one.
            e[11] = e[11] >= e[10] - 1 ? 0 : e[11] + 1;
        }

    }

    private final void drawEffects()
    {
        for(int i = effects.size() - 1; i >= 0; i--)
        {
            int e[] = (int[])effects.elementAt(i);
            int x1 = e[1] - (e[16] != -1 ? e[5] : e[3]);
            int y1 = e[2] - e[4];
            int x2 = e[1] + (e[16] != -1 ? e[3] : e[5]);
            int y2 = e[2] + e[6];
            // The strip is shifted by frame * frame width so the clip shows only the current
            // frame; the mirrored case measures from the right edge.
            int x = e[16] == -1 ? (x1 - e[11] * e[9]) : (x2 + e[11] * e[9]) - e[7];
            if(onScreen(x1, y1, x2, y2))
            {
                setClipWorld(x1, y1, e[9], e[8]);
                graphics.drawImage(movieImages[e[0]], x - cameraX, y1 - cameraY, e[16] == -1 ? 0 : 8192);
            }
        }

    }

    /**
     * Maps the level file's transform codes 1 to 5 to DirectGraphics manipulations; any other code
     * gives 0, no transform.
     */
    private int transformFor(int t)
    {
        switch(t)
        {
        case 1:
            return DirectGraphics.FLIP_HORIZONTAL;

        case 2:
            return DirectGraphics.FLIP_VERTICAL;

        case 3:
            return DirectGraphics.ROTATE_90;

        case 4:
            return DirectGraphics.ROTATE_180;

        case 5:
            return DirectGraphics.ROTATE_270;
        }
        return 0;
    }
    
    /**
     * Ignored while invulnerable or for amounts of 0 or less; each hit grants 10 ticks of
     * invulnerability.
     */
    private final void damageHero(int amount)
    {
        if(hurtTimer > 0)
            return;
        if(amount <= 0)
            return;
        health -= amount;
        hurtTimer = 10;
        // Action 0x400 is the dying state; the body updaters respawn the hero once its animation
        // reaches the last frame.
        if(health <= 0)
            setActionState(0x400);
    }

    /**
     * The hero's box spans half width f[0] either side of playerX and from f[1] above playerY down
     * to playerY + 11; touching edges count as a hit.
     */
    private final boolean hitsHero(int x1, int y1, int x2, int y2)
    {
        int f[] = heroFrames[heroAnim][frameIndex];
        return x1 <= playerX + f[0] && x2 >= playerX - f[0] && y1 <= playerY + 11 && y2 >= playerY - f[1];
    }

    /**
     * hero.bin starts with a 16-bit image size that includes the 6 signature bytes, then per
     * animation a frame count and per frame 6 signed values and three pieces of 7 values, the
     * first four signed and the last three unsigned.
     */
    private final void loadHeroData()
    {
        InputStream is = openResource("/hero.bin");
        try
        {
            byte b[] = new byte[readShort(is)];
            // The image bytes go in after the first 6 positions, which are then filled with the
            // GIF signature: a stored size of 1006 reads 1000 bytes.
            is.read(b, 6, b.length - 6);
            System.arraycopy("GIF89a".getBytes(), 0, b, 0, 6);
            heroSheet = Image.createImage(b, 0, b.length);
            heroFrames = new int[is.read()][][];
            for(int i = 0; i < heroFrames.length; i++)
            {
                int frames = is.read();
                heroFrames[i] = new int[frames][27];
                for(int j = 0; j < frames; j++)
                {
                    for(int k = 0; k < 6; k++)
                        heroFrames[i][j][k] = (byte)is.read();

                    for(int k = 0; k < 3; k++)
                    {
                        for(int m = 0; m < 7; m++)
                            heroFrames[i][j][6 + k * 7 + m] = m >= 4 ? is.read() : (byte)is.read();

                    }

                }

            }

            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each of these setters replaces one nibble of heroState. This one sets the 0xf000 body state
     * that heroTick dispatches on: 0 standing, 0x1000 moving, 0x2000 airborne.
     */
    private final void setBodyState(int state)
    {
        heroState = heroState & ~0xf000 | state;
    }

    /**
     * Action nibble 0x100 fires shots, 0x300 throws grenades and 0x400 is dying, as heroTick and
     * the body updaters dispatch them.
     */
    private final void setActionState(int state)
    {
        heroState = heroState & ~0xf00 | state;
    }

    /**
     * Movement nibble: 0x10 walking, and in the air 0x20 rising, 0x30 near the top and 0x40
     * falling.
     */
    private final void setMoveState(int state)
    {
        heroState = heroState & ~0xf0 | state;
    }

    /**
     * Aim nibble: 0 level, 1 up, 2 down, as fireHeroShot reads it.
     */
    private final void setAimState(int state)
    {
        heroState = heroState & ~0xf | state;
    }

    /**
     * Restarts at frame 0 only when the animation changes, so calling this every tick does not
     * freeze the animation.
     */
    private final void setAnim(int a)
    {
        if(heroAnim == a)
            return;
        heroAnim = a;
        setFrame(0);
    }

    private final void setFrame(int f)
    {
        frameIndex = f;
        heroHalfW = heroFrames[heroAnim][frameIndex][0];
        heroHalfH = heroFrames[heroAnim][frameIndex][1];
    }

    /**
     * Action states 0x200 and 0x300 play once and hold their last frame; all others loop back to
     * 0.
     */
    private final void advanceAnim()
    {
        if((heroState & 0xf00) == 0x200 || (heroState & 0xf00) == 0x300)
        {
            if(frameIndex < heroFrames[heroAnim].length - 1)
                frameIndex++;
        } else
        {
            frameIndex = frameIndex < heroFrames[heroAnim].length - 1 ? frameIndex + 1 : 0;
        }
    }

    /**
     * The action state machine uses this to end play-once actions.
     */
    private final boolean isLastFrame()
    {
        return frameIndex == heroFrames[heroAnim].length - 1;
    }

    private final void spawnHero(int x, int y)
    {
        playerX = x;
        playerY = y;
        centerCamera();
    }

    private final void drawHero()
    {
        int f[] = heroFrames[heroAnim][frameIndex];
        // Counting down here and skipping odd values makes the hero blink, shown on every second
        // frame.
        if(hurtTimer > 0)
            hurtTimer--;
        if((hurtTimer & 1) == 1)
            return;
        // Facing right flips the sheet horizontally, so the art in the sheet faces left.
        int flip = facing != -1 ? DirectGraphics.FLIP_HORIZONTAL : 0;
        for(int i = 0; i < 3; i++)
        {
            // Each piece's clip rectangle is mirrored around playerX by facing, and slots 4 to 6
            // of the piece place the sheet so the wanted region shows through the clip.
            int x1 = playerX - (facing != -1 ? f[6 + i * 7 + 2] : f[6 + i * 7 + 0]);
            int y1 = playerY - f[6 + i * 7 + 1];
            int w1 = f[6 + i * 7 + 0] + f[6 + i * 7 + 2];
            int h1 = f[6 + i * 7 + 1] + f[6 + i * 7 + 3];
            int x2 = playerX - (facing == -1 ? f[6 + i * 7 + 4] : f[6 + i * 7 + 6]);
            int y2 = playerY - f[6 + i * 7 + 5];
            setClipWorld(x1, y1, w1, h1);
            drawWorldImage(heroSheet, x2, y2, flip);
        }

    }

    private final boolean holdJump()
    {
        return false;
    }

    /**
     * Lives are checked before the decrement, so with 1 life left the hero respawns with 0, and
     * the next death or timeout ends the game.
     */
    private final void respawnHero()
    {
        if(lives <= 0)
        {
            gameOverFlag = true;
            return;
        }
        startStageTime();
        hurtTimer = 20;
        health = 10;
        bombs = 10;
        setActionState(0);
        gameOverFlag = false;
        lives--;
        fallSpeed = 0;
        // If the last safe spot has scrolled off the left of the screen, the first solid-ish tile
        // in view is used instead, scanning columns from one past the left edge to three before
        // the right edge, top to bottom.
        if(respawnX < cameraX)
        {
            for(int tx = (cameraX >> 3) + 1; tx < (cameraX + screenWidth >> 3) - 3; tx++)
            {
                for(int ty = cameraY >> 3; ty < cameraY + screenHeight >> 3; ty++)
                {
                    if(tileAt(tx, ty) <= 0)
                        continue;
                    playerX = tx << 3;
                    // The hero drops in from 100 px above the found tile or the safe spot; if the
                    // scan finds no tile, the position is left unchanged.
                    playerY = (ty << 3) - 100;
                    return;
                }

            }
        } else
        {
            playerX = respawnX;
            playerY = respawnY - 100;
        }
    }

    /**
     * Grants a life each time the score crosses a multiple of 10000: 9950 plus 100 gives 10050, so
     * 0 < 1 and a life is added.
     */
    private final void addScore(int amount)
    {
        if(score / 10000 < (score + amount) / 10000)
            lives++;
        score += amount;
    }

    /**
     * A pickup's box spans 8 px either side of x and 16 px above its bottom; it is collected when
     * that box overlaps the hero's.
     */
    private final void collectPickups()
    {
        for(int i = pickups.size() - 1; i >= 0; i--)
        {
            int b[] = (int[])pickups.elementAt(i);
            if(b[0] + 8 <= playerX - heroHalfW || b[1] <= playerY - heroHalfH || playerX + heroHalfW <= b[0] - 8 || playerY + 11 <= b[1] - 16)
                continue;
            switch(b[2])
            {
            case 0:
                health = 10;
                break;

            case 1:
                bombs++;
                break;

            case 2:
                lives++;
                break;
            }
            pickups.removeElementAt(i);
        }

    }

    /**
     * On stages 7, 10 and 16 the camera follows both ways and keeps two thirds of the screen ahead
     * of the facing direction; elsewhere it only scrolls right.
     */
    private final void updateCamera()
    {
        if(stage == 7 || stage == 10 || stage == 16)
        {
            int target = facing != -1 ? (playerX + screenWidth * 2 / 3) - screenWidth : playerX - screenWidth * 2 / 3;
            int dx = target - cameraX;
            // The camera eases a third of the gap each tick but jumps to within 100 px first: a
            // gap of 160 moves 60 at once, leaving 100, then 33.
            if(dx > 100 || dx < -100)
                cameraX += dx <= 0 ? dx + 100 : dx - 100;
            else
                cameraX += dx / 3;
        } else
        if(playerX - screenWidth / 3 > cameraX)
            cameraX = playerX - screenWidth / 3;
        int target = playerY - screenHeight / 2;
        int dy = target - cameraY;
        cameraY += dy / 3;
        // Clamping to the map comes last so neither easing nor following can show space outside
        // the map.
        if(cameraX < 0)
            cameraX = 0;
        else
        if(cameraX + screenWidth > mapWidth * 8)
            cameraX = mapWidth * 8 - screenWidth;
        if(cameraY < 0)
            cameraY = 0;
        else
        if(cameraY + screenHeight > mapHeight * 8)
            cameraY = mapHeight * 8 - screenHeight;
    }

    private final void heroTick()
    {
        // Reads held keys, not key events; the input is zeroed during the end-of-level sequence
        // and while dying.
        int input = keyMask;
        if(bossTimer > 0)
            input = 0;
        if((heroState & 0xf00) == 0x400)
            input = 0;
        if(fireCooldown > 0)
            fireCooldown--;
        if(hitTimer > 0)
            hitTimer--;
        if(comboCount != 0 && comboTimer <= 0)
            comboCount = 0;
        // Falling below the map bottom respawns the hero and skips all movement that tick.
        if(playerY > mapHeight * 8)
        {
            respawnHero();
        } else
        {
            collectPickups();
            // The half sizes are refreshed before the body updaters use them and again after,
            // since those may switch animation or frame.
            heroHalfW = heroFrames[heroAnim][frameIndex][0];
            heroHalfH = heroFrames[heroAnim][frameIndex][1];
            switch(heroState & 0xf000)
            {
            case 0:
                updateHeroStanding(input);
                break;

            case 0x1000:
                updateHeroMoving(input);
                break;

            case 0x2000:
                updateHeroAirborne(input);
                break;
            }
            heroHalfW = heroFrames[heroAnim][frameIndex][0];
            heroHalfH = heroFrames[heroAnim][frameIndex][1];
            updateHeroAnim();
            // Firing runs after the animation is chosen, so fireGrenade sees the frame of the
            // current animation.
            switch(heroState & 0xf00)
            {
            default:
                break;

            case 0x100:
                fireHeroShot();
                break;

            case 0x300:
                fireGrenade();
                break;
            }
        }
        advanceAnim();
        updateCamera();
    }

    /**
     * One-shot handling of key presses while standing; per-tick movement comes from
     * updateHeroStanding.
     */
    private final void onHeroKeyStanding(int key)
    {
        switch(key)
        {
        default:
            break;

        case 16:
            setAimState(1);
            break;

        case 4:
            facing = -1;
            break;

        case 8:
            facing = 1;
            break;

        case 32:
            setBodyState(0x1000);
            setAimState(0);
            break;

        // Action 128, from the star and pound keys, starts a jump at jumpSpeed.
        case 128: 
            setBodyState(0x2000);
            fallSpeed = jumpSpeed;
            break;
        }
    }

    private final void updateHeroStanding(int input)
    {
        // Without ground below, the hero turns airborne and moves from the next tick.
        if(!landOnGround())
        {
            setBodyState(0x2000);
            return;
        }
        if((input & 4) != 0)
        {
            facing = -1;
            setMoveState(0x10);
            stepHero();
        } else
        if((input & 8) != 0)
        {
            facing = 1;
            setMoveState(0x10);
            stepHero();
        } else
        {
            setMoveState(0);
        }
        if((input & 0x10) != 0)
            setAimState(1);
        else
            setAimState(0);
        switch(heroState & 0xf00)
        {
        default:
            break;

        case 0:
            // The grenade key (256) wins over fire (64) whenever the cooldown has run out.
            if((input & 0x100) != 0 && fireCooldown <= 0)
            {
                setActionState(0x300);
                break;
            }
            if((input & 0x40) == 0)
                break;
            if(holdJump())
                setActionState(0x200);
            else
                setActionState(0x100);
            break;

        // While fire stays held, the state stays 0x100, so heroTick fires again each tick that
        // hitTimer allows.
        case 0x100:
            if((input & 0x100) != 0 && fireCooldown <= 0)
            {
                setActionState(0x300);
                break;
            }
            if((input & 0x40) == 0)
                setActionState(0);
            else
            if(holdJump())
                setActionState(0x200);
            break;

        case 0x200:
            if(!isLastFrame())
                break;
            if((input & 0x40) == 0)
                setActionState(0);
            else
            if(holdJump())
                setActionState(0x200);
            else
                setActionState(0x100);
            break;

        case 0x300:
            if(!isLastFrame())
                break;
            if((input & 0x40) == 0)
                setActionState(0);
            else
            if(holdJump())
                setActionState(0x200);
            else
                setActionState(0x100);
            break;

        // The dying animation plays once and respawnHero runs on its last frame.
        case 0x400:
            if(isLastFrame())
                respawnHero();
            break;
        }
    }

    private final void onHeroKeyMoving(int key)
    {
        switch(key)
        {
        case 4:
            facing = -1;
            setBodyState(0);
            break;

        case 8:
            facing = 1;
            setBodyState(0);
            break;

        case 16:
            setBodyState(0);
            break;

        case 128:
            fallSpeed = jumpSpeed;
            setBodyState(0x2000);
            break;

        default:
            break;
        }
    }

    /**
     * Same action rules as standing, except that losing the ground switches to airborne and runs
     * airborne movement in the same tick.
     */
    private final void updateHeroMoving(int input)
    {
        if(!landOnGround())
        {
            setBodyState(0x2000);
            updateHeroAirborne(input);
            return;
        }
        switch(heroState & 0xf00)
        {
        default:
            break;

        case 0:
            if((input & 0x100) != 0 && fireCooldown <= 0)
            {
                setActionState(0x300);
                break;
            }
            if((input & 0x40) == 0)
                break;
            if(holdJump())
                setActionState(0x200);
            else
                setActionState(0x100);
            break;

        case 0x100:
            if((input & 0x100) != 0 && fireCooldown <= 0)
            {
                setActionState(0x300);
            } else
            {
                if((input & 0x40) == 0)
                    setActionState(0);
                else
                if(holdJump())
                    setActionState(0x200);
                break;
            }
            break;

        case 0x200:
            if(isLastFrame())
            {
                if((input & 0x40) != 0)
                    setActionState(0x100);
                else
                    setActionState(0);
            }
            break;

        case 0x300:
            if(isLastFrame())
                setActionState(0);
            break;

        case 0x400:
            if(isLastFrame())
                respawnHero();
            break;
        }
    }

    private final void onHeroKeyAirborne(int key)
    {
    }

    /**
     * On landing the hero becomes standing and runs the standing logic in the same tick, so there
     * is no frame of idle flight on the ground.
     */
    private final void updateHeroAirborne(int input)
    {
        if(landOnGround())
        {
            setBodyState(0);
            setMoveState(0);
            updateHeroStanding(input);
            return;
        }
        // Air control moves the same 6 px per tick as walking (walkSpeed / 10).
        if((input & 4) != 0)
        {
            facing = -1;
            if(!blockedAhead())
                playerX -= walkSpeed / 10;
        } else
        if((input & 8) != 0)
        {
            facing = 1;
            if(!blockedAhead())
                playerX += walkSpeed / 10;
        }
        // fallSpeed is in 1/10 px per tick. A jump starts at jumpSpeed (-180) and gains
        // gravityStep (50) per tick. The speeds -180, -130, -80, -30 lift the hero 18 + 13 + 8 + 3
        // = 42 px before he falls. The speed stops growing once it reaches maxFallSpeed (200, i.e.
        // 20 px per tick).
        playerY += fallSpeed / 10;
        fallSpeed = fallSpeed >= maxFallSpeed ? maxFallSpeed : fallSpeed + gravityStep;
        // Thresholds on fallSpeed: under 10 in size counts as the top of the arc, positive as
        // falling, negative as rising.
        if(Math.abs(fallSpeed) < 10)
            setMoveState(0x30);
        else
        if(fallSpeed > 0)
            setMoveState(0x40);
        else
        if(fallSpeed < 0)
            setMoveState(0x20);
        // In the air the aim can also point down (2), which the ground states never set.
        if((input & 0x10) != 0)
            setAimState(1);
        else
        if((input & 0x20) != 0)
            setAimState(2);
        else
            setAimState(0);
        switch(heroState & 0xf00)
        {
        default:
            break;

        case 0:
            if((input & 0x100) != 0 && fireCooldown <= 0)
            {
                setActionState(0x300);
                break;
            }
            if((input & 0x40) == 0)
                break;
            if(holdJump())
                setActionState(0x200);
            else
                setActionState(0x100);
            break;

        case 0x100:
            if((input & 0x100) != 0 && fireCooldown <= 0)
            {
                setActionState(0x300);
            } else
            {
                if((input & 0x40) == 0)
                    setActionState(0);
                else
                if(holdJump())
                    setActionState(0x200);
                break;
            }
            break;

        case 0x200:
            if(isLastFrame())
            {
                if((input & 0x40) != 0)
                    setActionState(0x100);
                else
                    setActionState(0);
            }
            break;

        case 0x300:
            if(isLastFrame())
                setActionState(0);
            break;

        case 0x400:
            if(isLastFrame())
                respawnHero();
            break;
        }
    }

	/**
	 * Only the standing body state picks animations: walking or still, then the action, then the
	 * aim; the other body states keep the current one.
	 */
	private final void updateHeroAnim()
	{
	    switch(heroState & 0xf000)
	    {
	    case 0:
	        switch(heroState & 0xf0)
	        {
	        default:
	            break;

	        case 0x10:
	            switch(heroState & 0xf00)
	            {
	            default:
	                break;

	            case 0:
	                switch(heroState & 0xf)
	                {
	                case 1:
	                    setAnim(9);
	                    break;

	                case 0:
	                    setAnim(1);
	                	break;
	                }
	                break;

	            case 0x300:
	                setAnim(6);
	                break;

	            case 0x100:
	                switch(heroState & 0xf)
	                {
	                case 0:
	                    setAnim(7);
	                    break;

	                case 1:
	                    setAnim(8);
	                    break;
	                }
	                break;
	            }
	            break;

	        case 0:
	            switch(heroState & 0xf00)
	            {
	            default:
	                break;

	            case 0:
	                switch(heroState & 0xf)
	                {
	                case 1:
	                    setAnim(5);
	                    break;

	                case 0:
	                    setAnim(0);
	                	break;
	                }
	                break;

	            case 0x300:
	                setAnim(2);
	                break;

	            case 0x100:
	                switch(heroState & 0xf)
	                {
	                case 1:
	                    setAnim(4);
	                    break;

	                case 0:
	                    setAnim(3);
	                	break;
	                }
	                break;
	            }
	            break;
	        }
	        break;

	    // The other body states keep their current animation.
	    default:
	        break;
	    }
	}


	/**
	 * hitTimer spaces out shots; with comboCount 0 the shot type is 0 with no gap, with 1 it is
	 * type 3 with a 6-tick gap.
	 */
	private final void fireHeroShot()
	{
	    if(hitTimer > 0)
	        return;
	    int t = 0;
	    switch(comboCount)
	    {
	    case 0:
	        hitTimer = 0;
	        t = 0;
	        break;

	    case 1:
	        hitTimer = 6;
	        t = 3;
	        break;
	    }
	    int f[] = heroFrames[heroAnim][frameIndex];
	    // The muzzle is at frame slots 2 and 3, mirrored by facing; the extra +5 and -5 are added
	    // whatever the facing.
	    int x = playerX + facing * f[2];
	    int y = playerY - f[3];
	    // Speed 2000 is 20 px per tick; direction codes -1 and 1 are horizontal, 2 up and 3 down,
	    // which drawShots and updateShots use to rotate the shot.
	    switch(heroState & 0xf)
	    {
	    case 0:
	        addShot(t, x + 5, y - 5, facing * 2000, 0, facing, 1, 0);
	        break;

	    case 2:
	        addShot(t, x + 5, y - 5, 0, 2000, 3, 1, 0);
	        break;

	    case 1:
	        addShot(t, x + 5, y - 5, 0, -2000, 2, 1, 0);
	        break;
	    }
	}

	/**
	 * Throws only on frame 0 of the grenade animation, so one throw per animation, and only with
	 * grenades left and the cooldown run out.
	 */
	private final void fireGrenade()
	{
	    if(frameIndex == 0 && bombs > 0 && fireCooldown <= 0)
	    {
	        // Shot type 5 starts at 6 px per tick forward and 4 px per tick up; with the type's
	        // gravity flag set it gains 1 px per tick downward, rising 4 + 3 + 2 + 1 = 10 px.
	        addShot(5, playerX + facing * 10, playerY - 20, facing * 600, -400, facing, 1, 0);
	        fireCooldown = fireDelay;
	        bombs--;
	    }
	}

	/**
	 * A melee reach of 17 px in the facing direction and 11 px up and down, tested only on frame 1
	 * of the animation.
	 */
	private final void checkHits()
	{
	    if(frameIndex != 1)
	        return;
	    int x1 = playerX - (facing != -1 ? 0 : 17);
	    int x2 = playerX + (facing != -1 ? 17 : 0);
	    int y1 = playerY - 11;
	    int y2 = playerY + 11;
	    for(int i = ogres.size() - 1; i >= 0; i--)
	    {
	        int e[] = (int[])ogres.elementAt(i);
	        int eI[] = ogreInfo(e);
	        // Dying ogres and types with info slot 10 equal to 1 cannot be hit this way.
	        if(e[7] > 0 || eI[10] == 1)
	            continue;
	        int f[] = ogreFrame(e);
	        int ax1 = e[2] - f[0];
	        int ax2 = e[2] + f[0];
	        int ay1 = e[3] - f[1];
	        int ay2 = e[3] + 11;
	        if(ax1 >= x2 || ax2 <= x1 || ay1 >= y2 || ay2 <= y1)
	            continue;
	        // Each touching ogre loses playerDamage and gives 100 points.
	        hurtOgre(e, playerDamage);
	        addScore(100);
	    }

	    for(int i = enemies.size() - 1; i >= 0; i--)
	    {
	        int en[] = (int[])enemies.elementAt(i);
	        int ax1 = en[1] - 12;
	        int ax2 = en[1] + 12;
	        int ay1 = en[2] - 14;
	        int ay2 = en[2] + 14;
	        if(ax1 >= x2 || ax2 <= x1 || ay1 >= y2 || ay2 <= y1)
	            continue;
	        activate(en);
	    }

	    for(int i = obstacles.size() - 1; i >= 0; i--)
	    {
	        int o[] = (int[])obstacles.elementAt(i);
	        if(o[1] >= x2 || o[2] >= y2 || o[1] + o[3] <= x1 || o[2] + o[4] <= y1)
	            continue;
	        damageObstacle(o, playerDamage);
	    }

	}

	/**
	 * Climbs or drops one 8-px tile at the front edge before moving walkSpeed / 10 = 6 px.
	 */
	private final void stepHero()
	{
	    int mx = playerX + facing * heroHalfW >> 3;
	    int fy = playerY + 11;
	    int ty = fy >> 3;
	    // With the feet on row ty, a solid tile in the row above at the front with open space over
	    // it means a one-tile step up.
	    if((tileAt(mx, ty - 1) == 1 || tileAt(mx, ty - 1) == 2) && tileAt(mx, ty - 2) == 0)
	        playerY -= 8;
	    else
	    if(tileAt(mx, ty) == 0 && (tileAt(mx, ty + 1) == 1 || tileAt(mx, ty + 1) == 2))
	        playerY += 8;
	    if(!blockedAhead())
	        playerX += facing * walkSpeed / 10;
	}

	/**
	 * Scans each pixel column from the front edge out to one step ahead (walkSpeed / 10 = 6 px),
	 * at head, middle and foot height. Only tile value 1 blocks, so value-2 tiles can be walked
	 * through as well as stood on. On a hit, playerX is moved flush against the wall as a side
	 * effect.
	 */
	private final boolean blockedAhead()
	{
	    int fx = playerX + facing * heroHalfW;
	    int fx2 = playerX + facing * (heroHalfW + walkSpeed / 10);
	    int top = playerY - heroHalfH + 2;
	    int bot = playerY + 11 - 2;
	    int dir = facing;
	    for(int x = fx; x != fx2; x += dir)
	    {
	        boolean hit = tileAt(x >> 3, top >> 3) == 1 || tileAt(x >> 3, bot >> 3) == 1 || tileAt(x >> 3, playerY >> 3) == 1;
	        if(hit)
	        {
	            playerX = x - facing * heroHalfW;
	            return true;
	        }

	        for(int i = obstacles.size() - 1; i >= 0; i--)
	        {
	            int ob[] = (int[])obstacles.elementAt(i);
	            int ox1 = ob[1];
	            int ox2 = ox1 + ob[3];
	            int oy1 = ob[2];
	            int oy2 = oy1 + ob[4];
	            if(x <= ox1 || x >= ox2)
	                continue;
	            hit = top > oy1 && top < oy2;
	            hit |= bot > oy1 && bot < oy2;
	            hit |= playerY > oy1 && playerY < oy2;
	            if(hit)
	            {
	                playerX = x - facing * heroHalfW;
	                return true;
	            }
	        }

	    }

	    // Facing left, the hero may not pass the camera's left edge, and on most stages the camera
	    // never scrolls left.
	    if(facing == -1 && playerX - heroHalfW + facing * walkSpeed / 10 < cameraX)
	        return true;
	    return false;
	}

	/**
	 * Returns false while rising, so a jump never lands on the way up.
	 */
	private final boolean landOnGround()
	{
	    if(fallSpeed < 0)
	        return false;
	    boolean l1 = false;
	    boolean l2 = false;
	    boolean obs = false;
	    int sy = playerY + 11;
	    // Scans each pixel row from the feet to where they will be after this tick's fall: at
	    // fallSpeed 200 that is 21 rows.
	    int ey = playerY + 11 + fallSpeed / 10;
	    int x1 = (playerX - heroHalfW) + 2;
	    int x2 = (playerX + heroHalfW) - 2;
	    for(int fy = sy; fy <= ey; fy++)
	    {
	        l1 |= tileAt(x1 >> 3, fy >> 3) == 1 || tileAt(x1 >> 3, fy >> 3) == 2;
	        l2 |= tileAt(x2 >> 3, fy >> 3) == 1 || tileAt(x2 >> 3, fy >> 3) == 2;
	        // Only when both probes, 2 px inside each side, stand on ground is the spot saved for
	        // respawning.
	        if(l1 && l2)
	        {
	            respawnX = playerX;
	            respawnY = playerY;
	        }
	        if(l1 || l2)
	        {
	            // Snaps the feet to the top of the tile row that was hit.
	            playerY = (fy >> 3 << 3) - 11;
	            return true;
	        }

	        for(int i = obstacles.size() - 1; i >= 0; i--)
	        {
	            int ob[] = (int[])obstacles.elementAt(i);
	            int ox1 = ob[1];
	            int ox2 = ox1 + ob[3];
	            int oy1 = ob[2];
	            int oy2 = oy1 + ob[4];
	            if(fy <= oy1 || fy >= oy2)
	                continue;
	            obs |= x1 > ox1 && x1 < ox2;
	            obs |= x2 > ox1 && x2 < ox2;
	            obs |= playerX > ox1 && playerX < ox2;
	            if(obs)
	            {
	                // Obstacles stop the hero at the pixel row where overlap is first found.
	                playerY = fy - 11;
	                return true;
	            }
	        }

	    }

	    return false;
	}

	/**
	 * Turret positions are unsigned bytes times 8, unlike the signed positions used elsewhere. A
	 * non-zero third byte marks the flipped version, stored as FLIP_VERTICAL.
	 */
	private final void loadTurrets(InputStream is)
	    throws IOException
	{
	    int len = is.read();
	    for(int i = 0; i < len; i++)
	    {
	        int ln[] = new int[7];
	        ln[0] = is.read() << 3;
	        ln[1] = is.read() << 3;
	        ln[2] = 0;
	        ln[3] = 0;
	        ln[4] = 0;
	        ln[5] = is.read() == 0 ? 0 : DirectGraphics.FLIP_VERTICAL;
	        ln[6] = 3;
	        turrets.addElement(ln);
	    }

	}

	/**
	 * Turret layout: [0],[1] position, [2] aim sector, [3] ticks to the next burst, [4] shots left
	 * in the burst, [5] 0 or FLIP_VERTICAL for the flipped version, [6] hit points. Each turret fires a
	 * burst of 3 shots, one per tick, every 20 ticks, and re-aims only between bursts.
	 */
	private final void updateTurrets()
	{
	    for(int i = turrets.size() - 1; i >= 0; i--)
	    {
	        int ln[] = (int[])turrets.elementAt(i);
	        // The aim point is the center of the turret's 21 x 19 box.
	        int mx = ln[0] + 11;
	        int my = ln[1] + 10;
	        ln[3]--;
	        // Every 20 ticks the counter resets and a burst of 3 shots starts.
	        if(ln[3] <= 0)
	        {
	            ln[3] = 20;
	            ln[4] = 3;
	        }
	        if(ln[4] > 0)
	        {
	            // The flipped version fires from lower points and with the vertical speed
	            // reversed.
	            if(ln[5] == 0)
	            {
	                switch(ln[2])
	                {
	                // Sector codes map to shot directions: 0 left (-1), 1 up-left (4), 3 up (2), 5
	                // up-right (6), 6 right (1).
	                case 0:
	                    addShot(3, ln[0], ln[1] + 8, -1000, 0, -1, 0, 0);
	                    break;

	                case 1:
	                    addShot(3, ln[0] + 2, ln[1] + 3, -600, -600, 4, 0, 0);
	                    break;

	                case 3:
	                    addShot(3, ln[0] + 10, ln[1], 0, -1000, 2, 0, 0);
	                    break;

	                case 5:
	                    addShot(3, ln[0] + 19, ln[1] + 3, 600, -600, 6, 0, 0);
	                    break;

	                case 6:
	                    addShot(3, ln[0] + 20, ln[1] + 8, 1000, 0, 1, 0, 0);
	                    break;
	                }
	            } else
	            {
	                switch(ln[2])
	                {
	                case 0:
	                    addShot(3, ln[0], ln[1] + 10, -1000, 0, -1, 0, 0);
	                    break;

	                case 1:
	                    addShot(3, ln[0] + 2, ln[1] + 16, -600, 600, 4, 0, 0);
	                    break;

	                case 3:
	                    addShot(3, ln[0] + 10, ln[1] + 18, 0, 1000, 2, 0, 0);
	                    break;

	                case 5:
	                    addShot(3, ln[0] + 19, ln[1] + 16, 600, 600, 6, 0, 0);
	                    break;

	                case 6:
	                    addShot(3, ln[0] + 20, ln[1] + 10, 1000, 0, 1, 0, 0);
	                    break;
	                }
	            }
	            // While a burst is running the aim is left as it is.
	            ln[4]--;
	            continue;
	        }
	        // A player straight above or below would divide by zero below, so that case aims at
	        // sector 3 directly.
	        if(playerX == mx)
	        {
	            ln[2] = 3;
	            continue;
	        }
	        // The slope times 1000, whose sign comes only from the horizontal side. The bounds 414
	        // and 2414 are tan 22.5 and tan 67.5 degrees times 1000; they split each side into
	        // level, diagonal and vertical sectors. Example: a player 50 px to the right and 30 px
	        // off vertically gives 600, which is sector 5. A level player on the left gives 0, so
	        // there the side decides.
	        int tan = Math.abs(playerY - my) * 1000 / (playerX - mx);
	        if(tan < -2414)
	            ln[2] = 3;
	        else
	        if(tan < -414)
	            ln[2] = 1;
	        else
	        if(tan < 0 || playerX < mx)
	            ln[2] = 0;
	        else
	        if(tan < 414)
	            ln[2] = 6;
	        else
	        if(tan < 2414)
	            ln[2] = 5;
	        else
	            ln[2] = 3;
	    }

	}

	/**
	 * Tests overlap with the 21 x 19 turret box; touching edges count.
	 */
	private final boolean hitTurret(int ln[], int x1, int y1, int x2, int y2)
	{
	    return ln[0] <= x2 && ln[1] <= y2 && ln[0] + 21 >= x1 && ln[1] + 19 >= y1;
	}

	/**
	 * Turrets start with 3 hit points; at 0 or less an effect of type 4 is spawned at the center
	 * and the turret is removed.
	 */
	private final void damageTurret(int ln[], int d)
	{
	    ln[6] -= d;
	    if(ln[6] <= 0)
	    {
	        addEffect(4, ln[0] + 10, ln[1] + 9, 0, 0, 0, 0, -1, 0);
	        turrets.removeElement(ln);
	    }
	}

	private final void drawTurrets()
	{
	    for(int i = turrets.size() - 1; i >= 0; i--)
	    {
	        int ln[] = (int[])turrets.elementAt(i);
	        if(onScreen(ln[0], ln[1], ln[0] + 21, ln[1] + 19))
	        {
	            setClipWorld(ln[0], ln[1], 21, 19);
	            switch(ln[2])
	            {
	            default:
	                break;
	            }
	        }
	    }

	}

	/**
	 * shot.bin holds a count, then per type: face indexes for flight and impact, their frame
	 * counts, a gravity flag, one signed byte not used here, the damage, and the anchors for both
	 * phases. The sizes in slots 11 to 18 are worked out from the faces: frame width is the strip
	 * width divided by the frame count.
	 */
	private final void loadShots()
	{
	    InputStream is = openResource("/shot.bin");
	    try
	    {
	        shotInfo = new int[is.read()][19];
	        shotImages = new Image[shotInfo.length][2];
	        for(int i = 0; i < shotInfo.length; i++)
	        {
	            shotInfo[i][0] = is.read();
	            shotInfo[i][1] = is.read();
	            shotInfo[i][2] = is.read();
	            shotInfo[i][3] = is.read();
	            shotInfo[i][4] = readByte(is);
	            shotInfo[i][5] = readByte(is);
	            shotInfo[i][6] = readByte(is);
	            shotInfo[i][7] = is.read();
	            shotInfo[i][8] = is.read();
	            shotInfo[i][9] = is.read();
	            shotInfo[i][10] = is.read();
	            shotImages[i][0] = faceImages[shotInfo[i][0]];
	            shotImages[i][1] = faceImages[shotInfo[i][1]];
	            shotInfo[i][13] = shotImages[i][0].getWidth();
	            shotInfo[i][14] = shotImages[i][0].getHeight();
	            shotInfo[i][11] = shotImages[i][0].getWidth() / shotInfo[i][2];
	            shotInfo[i][12] = shotImages[i][0].getHeight();
	            shotInfo[i][17] = shotImages[i][1].getWidth();
	            shotInfo[i][18] = shotImages[i][1].getHeight();
	            shotInfo[i][15] = shotImages[i][1].getWidth() / shotInfo[i][3];
	            shotInfo[i][16] = shotImages[i][1].getHeight();
	        }

	        is.close();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	}

	/**
	 * Shot layout: [0] type, [1] and [2] position, [3] direction code, [4] animation frame, [5]
	 * phase, [6] and [7] velocity in 1/100 px, [8] owner flag, [9] and [10] set to 100; the
	 * argument named frame lands in slot 8 and the one named type in slot 4.
	 */
	private final void addShot(int t, int x, int y, int dx, int dy, int dir, int frame, 
	                           int type)
	{
	    int s[] = new int[11];
	    s[0] = t;
	    s[1] = x;
	    s[2] = y;
	    s[3] = dir;
	    s[4] = type;
	    s[5] = 0;
	    s[6] = dx;
	    s[7] = dy;
	    s[8] = frame;
	    s[9] = 100;
	    s[10] = 100;
	    shots.addElement(s);
	}

	private final void drawShots()
	{
	    for(int i = shots.size() - 1; i >= 0; i--)
	    {
	        int s[] = (int[])shots.elementAt(i);
	        int sI[] = shotInfo[s[0]];
	        int phase = s[5];
	        int frameW = phase == 0 ? sI[11] : sI[15];
	        int frameH = phase == 0 ? sI[12] : sI[16];
	        int frameN = phase == 0 ? sI[13] : sI[17];
	        int frameX = phase == 0 ? sI[7] : sI[9];
	        int frameY = phase == 0 ? sI[8] : sI[10];
	        // The direction code picks the drawing transform: left and diagonals untransformed, 1
	        // mirrored, 2 and 3 rotated, with width and height swapped in the rotated cases.
	        switch(s[3])
	        {
	        default:
	            break;

	        case -1: 
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        {
	            int x = s[1] - frameX;
	            int y = s[2] - frameY;
	            int trans = 0;
	            setClipWorld(x, y, frameW, frameH);
	            // Shifting the strip left by frame * frame width shows only the current frame
	            // through the clip.
	            drawWorldImage(shotImages[s[0]][phase], x - s[4] * frameW, y, trans);
	            break;
	        }

	        case 1:
	        {
	            int x = (s[1] + frameX) - frameW;
	            int y = s[2] - frameY;
	            int trans = DirectGraphics.FLIP_HORIZONTAL;
	            setClipWorld(x, y, frameW, frameH);
	            drawWorldImage(shotImages[s[0]][phase], (x + s[4] * frameW + frameW) - frameN, y, trans);
	            break;
	        }

	        case 2:
	        {
	            int x = (s[1] + frameY) - frameH;
	            int y = s[2] - frameX;
	            int trans = DirectGraphics.ROTATE_270;
	            setClipWorld(x, y, frameH, frameW);
	            drawWorldImage(shotImages[s[0]][phase], x, y - s[4] * frameW, trans);
	            break;
	        }

	        case 3:
	        {
	            int x = s[1] - frameY;
	            int y = (s[2] + frameX) - frameH;
	            int trans = DirectGraphics.ROTATE_90;
	            setClipWorld(x, y, frameH, frameW);
	            drawWorldImage(shotImages[s[0]][phase], x, (y + s[4] * frameW + frameW) - frameN, trans);
	            break;
	        }
	        }
	    }

	}

	private final void updateShots()
	{
	    for(int i = shots.size() - 1; i >= 0; i--)
	    {
	        int s[] = (int[])shots.elementAt(i);
	        int sI[] = shotInfo[s[0]];
	        // During impact the shot stops moving, plays its impact frames once and is then
	        // removed.
	        if(s[5] == 1)
	        {
	            if(s[4] < sI[3] - 1)
	                s[4]++;
	            else
	                shots.removeElementAt(i);
	            continue;
	        }
	        boolean hit = false;
	        int sizeDx = sI[11];
	        int sizeDy = sI[12];
	        int sourceDx = sI[7];
	        int sourceDy = sI[8];
	        int x1 = 0;
	        int y1 = 0;
	        int x2 = 0;
	        int y2 = 0;
	        // The hit box uses the flight frame size, rotated for the vertical direction codes.
	        switch(s[3])
	        {
	        default:
	            break;

	        case 1:
	            x1 = (s[1] + sourceDx) - sizeDx;
	            y1 = s[2] - sourceDy;
	            x2 = x1 + sizeDx;
	            y2 = y1 + sizeDy;
	            break;

	        case 2:
	            x1 = (s[1] + sourceDy) - sizeDy;
	            y1 = s[2] - sourceDx;
	            x2 = x1 + sizeDy;
	            y2 = y1 + sizeDx;
	            break;

	        case -1: 
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	            x1 = s[1] - sourceDx;
	            y1 = s[2] - sourceDy;
	            x2 = x1 + sizeDx;
	            y2 = y1 + sizeDy;
	            break;

	        case 3:
	            x1 = s[1] - sourceDy;
	            y1 = (s[2] + sourceDx) - sizeDy;
	            x2 = x1 + sizeDy;
	            y2 = y1 + sizeDx;
	            break;
	        }
	        // Shots that leave the screen are removed, so no shot acts off screen.
	        if(!onScreen(x1, y1, x2, y2))
	        {
	            shots.removeElementAt(i);
	        } else
	        {
	            // s[8] == 1 marks a shot fired by the hero
	            if(s[8] == 1)
	            {
	                // A hero shot is tested against every target kind; one shot can damage several
	                // targets in the same tick.
	                for(int j = ogres.size() - 1; j >= 0; j--)
	                {
	                    int[] en = (int[])ogres.elementAt(j);
	                    if(en[7] == 1)
	                        continue;
	                    int ef[] = ogreFrame(en);
	                    int eW = ef[0];
	                    int eH = ef[1];
	                    int sx1 = en[2] - eW;
	                    int sy1 = en[3] - eH;
	                    int sx2 = en[2] + eW;
	                    int sy2 = en[3] + 11;
	                    if(onScreen(sx1, sy1, sx2, sy2) && sx2 > x1 && sy2 > y1 && sx1 < x2 && sy1 < y2)
	                    {
	                        hurtOgre(en, sI[6]);
	                        addScore(10);
	                        hit = true;
	                    }
	                }

	                for(int j = enemies.size() - 1; j >= 0; j--)
	                {
	                    int[] en = (int[])enemies.elementAt(j);
	                    if(en[5] != 0)
	                        continue;
	                    int sx1 = en[1] - 12;
	                    int sy1 = en[2] - 14;
	                    int sx2 = en[1] + 12;
	                    int sy2 = en[2] + 14;
	                    if(x2 > sx1 && y2 > sy1 && x1 < sx2 && y1 < sy2)
	                    {
	                        activate(en);
	                        hit = true;
	                    }
	                }

	                for(int j = obstacles.size() - 1; j >= 0; j--)
	                {
	                    int[] en = (int[])obstacles.elementAt(j);
	                    int sx1 = en[1];
	                    int sy1 = en[2];
	                    int sx2 = sx1 + en[3];
	                    int sy2 = sy1 + en[4];
	                    if(x2 > sx1 && y2 > sy1 && x1 < sx2 && y1 < sy2)
	                    {
	                        damageObstacle(en, sI[6]);
	                        hit = true;
	                    }
	                }

	                for(int j = turrets.size() - 1; j >= 0; j--)
	                {
	                    int[] en = (int[])turrets.elementAt(j);
	                    if(hitTurret(en, x1, y1, x2, y2))
	                    {
	                        damageTurret(en, sI[6]);
	                        hit = true;
	                    }
	                }

	            } else
	            {
	                switch(mode)
	                {
	                // Enemy shots only test the hero in mode 0.
	                case 0:
	                    hit = hitsHero(x1, y1, x2, y2);
	                    if(hit)
	                        damageHero(sI[6]);
	                    break;
	                }
	            }
	            if(!hit)
	            {
	                int x1r = s[1];
	                int y1r = s[2];
	                int dxr = s[6] / 100;
	                int dyr = s[7] / 100;
	                int dirX = s[6] <= 0 ? s[6] >= 0 ? 0 : -1 : 1;
	                int dirY = s[7] <= 0 ? s[7] >= 0 ? 0 : -1 : 1;
	                // Sweeps this tick's movement one pixel at a time along the longer axis and
	                // stops at the first tile of value 1; the division always uses the longer
	                // component, which is non-zero when the loop runs. Example: a move of 6 and -6
	                // is stepped along x with k = j * -6 / 6.
	                if(dirX != 0 && dirY != 0)
	                {
	                    if(Math.abs(dyr) > Math.abs(dxr))
	                    {
	                        int j = 0;
	                        for(; j != dyr; j += dirY)
	                        {
	                            int k = j * dxr / dyr;
	                            // The shot is moved to the first blocking point so the impact
	                            // animation plays at the wall.
	                            if(tileAt(x1r + k >> 3, y1r + j >> 3) == 1)
	                            {
	                                hit = true;
	                                s[1] = x1r + k;
	                                s[2] = y1r + j;
	                                break;
	                            }
	                        }

	                    } else
	                    {
	                        int j = 0;
	                        for(; j != dxr; j += dirX)
	                        {
	                            int k = j * dyr / dxr;
	                            if(tileAt(x1r + j >> 3, y1r + k >> 3) == 1)
	                            {
	                                hit = true;
	                                s[1] = x1r + j;
	                                s[2] = y1r + k;
	                                break;
	                            }
	                        }

	                    }
	                } else
	                if(dirX != 0)
	                {
	                    int j = 0;
	                    int k = 0;
	                    for(; k != dxr; k += dirX)
	                    {
	                        if(tileAt(x1r + k >> 3, y1r + j >> 3) == 1)
	                        {
	                            hit = true;
	                            s[1] = x1r + k;
	                            s[2] = y1r + j;
	                            break;
	                        }
	                    }

	                } else
	                if(dirY != 0)
	                {
	                    int j = 0;
	                    for(int k = 0; k != dyr; k += dirY)
	                    {
	                        if(tileAt(x1r + j >> 3, y1r + k >> 3) == 1)
	                        {
	                            hit = true;
	                            s[1] = x1r + j;
	                            s[2] = y1r + k;
	                            break;
	                        }
	                    }

	                }
	            }
	            if(hit)
	            {
	                // A hit switches to the impact phase from its first frame.
	                s[5] = 1;
	                s[4] = 0;
	            } else
	            {
	                s[1] += s[6] / 100;
	                s[2] += s[7] / 100;
	                // Gravity adds slot 10 (100) to the vertical speed each tick, 1 px per tick
	                // per tick.
	                if(sI[4] == 1)
	                    s[7] += s[10];
	                if(s[4] < sI[2] - 1)
	                    s[4]++;
	                else
	                    s[4] = 0;
	            }
	        }
	    }

	}

	/**
	 * Ogre layout: [0] type, [1] face from info slot 0, [2] and [3] position with feet at y + 11,
	 * [4] frame, [5] direction, [6] action row, [7] dying flag, [8] hit points from info slot 1,
	 * [9] attack cooldown, [10] to [14] counters used by some behaviors.
	 */
	private final void addOgre(int t, int x, int y)
	{
	    int r[] = new int[15];
	    r[0] = t;
	    r[1] = ogreInfo[t][0];
	    r[2] = x;
	    r[3] = y;
	    r[4] = 0;
	    r[5] = 1;
	    r[6] = 0;
	    r[7] = 0;
	    r[8] = ogreInfo[r[0]][1];
	    r[9] = 0;
	    r[12] = 0;
	    r[13] = 0;
	    r[14] = 0;
	    ogres.addElement(r);
	}

	/**
	 * Positions here are signed 16-bit pixels, not tile units.
	 */
	private final void loadOgres(InputStream is)
	    throws IOException
	{
	    for(int i = is.read() - 1; i >= 0; i--)
	        addOgre(is.read(), readShort(is), readShort(is));

	}

	/**
	 * ogre.bin holds a count, then per type 16 signed info bytes and 6 action rows; each frame has
	 * 6 signed values and four pieces of 6 signed bytes plus two 16-bit source offsets.
	 */
	private void loadOgreData()
	{
	    InputStream is = openResource("/ogre.bin");
	    try
	    {
	        int len = is.read();
	        ogreInfo = new int[len][16];
	        ogreFrames = new int[len][6][][];
	        for(int i = 0; i < len; i++)
	        {
	            for(int j = 0; j < 16; j++)
	                ogreInfo[i][j] = readByte(is);

	            for(int j = 0; j < 6; j++)
	            {
	                int s = is.read();
	                ogreFrames[i][j] = new int[s][38];
	                for(int k = 0; k < s; k++)
	                {
	                    for(int l = 0; l < 6; l++)
	                        ogreFrames[i][j][k][l] = (byte)is.read();

	                    for(int l = 0; l < 4; l++)
	                    {
	                        for(int m = 0; m < 6; m++)
	                            ogreFrames[i][j][k][6 + l * 8 + m] = readByte(is);

	                        ogreFrames[i][j][k][6 + l * 8 + 6] = readShort(is);
	                        ogreFrames[i][j][k][6 + l * 8 + 7] = readShort(is);
	                    }

	                }

	            }

	        }

	        is.close();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    System.gc();
	}

	/**
	 * Current frame data: type, then action row, then frame number.
	 */
	private final int[] ogreFrame(int r[])
	{
	    return ogreFrames[r[0]][r[6]][r[4]];
	}

	private final int[] ogreInfo(int r[])
	{
	    return ogreInfo[r[0]];
	}

	/**
	 * Loops the current action and always reports true.
	 */
	private final boolean advanceOgreLoop(int r[])
	{
	    if(r[4] < ogreFrames[r[0]][r[6]].length - 1)
	        r[4]++;
	    else
	        r[4] = 0;
	    return true;
	}

	/**
	 * Returns true only when the action has just wrapped after its last frame, which callers use
	 * to end play-once actions.
	 */
	private final boolean advanceOgreOnce(int r[])
	{
	    if(r[4] < ogreFrames[r[0]][r[6]].length - 1)
	    {
	        r[4]++;
	        return false;
	    } else
	    {
	        r[4] = 0;
	        return true;
	    }
	}

	/**
	 * Same one-tile step up or down as stepHero, then a move of info slot 5 px in the facing
	 * direction unless blocked.
	 */
	private final void ogreGroundStep(int r[])
	{
	    int f[] = ogreFrame(r);
	    int mx = r[2] + r[5] * f[0] >> 3;
	    int fy = r[3] + 11;
	    int ty = fy >> 3;
	    if((tileAt(mx, ty - 1) == 1 || tileAt(mx, ty - 1) == 2) && tileAt(mx, ty - 2) == 0)
	        r[3] -= 8;
	    else
	    if((tileAt(mx, ty + 1) == 1 || tileAt(mx, ty + 1) == 2) && tileAt(mx, ty) == 0)
	        r[3] += 8;
	    if(!ogreBlocked(r))
	        r[2] += r[5] * ogreInfo[r[0]][5];
	}

	private final boolean ogreBlocked(int r[])
	{
	    int f[] = ogreFrame(r);
	    int dir = r[5];
	    int fx2 = r[2] + dir * f[0];
	    int fy1 = r[3] + 11;
	    int fy2 = r[3] - f[1];
	    int fy3 = r[3];
	    boolean touch = false;
	    // Blocked by a wall of value 1 at the front edge, at two heights above the feet.
	    touch |= tileAt(fx2 >> 3, fy1 - 11 >> 3) == 1;
	    touch |= tileAt(fx2 >> 3, fy1 - 4 >> 3) == 1;
	    // Also blocked when the tile 3 px below the feet at the front edge is empty or off the
	    // map, so ogres stop at ledges.
	    touch |= tileAt(fx2 >> 3, fy1 + 3 >> 3) == 0;
	    touch |= tileAt(fx2 >> 3, fy1 + 3 >> 3) == -1;
	    if(touch)
	    {
	        return true;
	    } else
	    {
	        for(int i = obstacles.size() - 1; i >= 0; i--)
	        {
	            int ob[] = (int[])obstacles.elementAt(i);
	            int ox1 = ob[1];
	            int ox2 = ox1 + ob[3];
	            int oy1 = ob[2];
	            int oy2 = oy1 + ob[4];
	            if(fx2 <= ox1 || fx2 >= ox2)
	                continue;
	            touch |= fy2 > oy1 && fy2 < oy2;
	            touch |= fy1 > oy1 && fy1 < oy2;
	            touch |= fy3 > oy1 && fy3 < oy2;
	            if(touch)
	                return touch;
	        }

	        return touch;
	    }
	}

	/**
	 * Three probes, at the center and 3 px inside each edge, at foot height; any ground tile snaps
	 * the feet to that row top.
	 */
	private final boolean ogreGroundCheck(int r[])
	{
	    int f[] = ogreFrame(r);
	    int fy = r[3] + 11;
	    int fx1 = r[2];
	    int fx2 = r[2] - f[0] + 3;
	    int fx3 = r[2] + f[0] - 3;
	    boolean touch = false;
	    touch |= tileAt(fx1 >> 3, fy >> 3) == 1 || tileAt(fx1 >> 3, fy >> 3) == 2;
	    touch |= tileAt(fx2 >> 3, fy >> 3) == 1 || tileAt(fx2 >> 3, fy >> 3) == 2;
	    touch |= tileAt(fx3 >> 3, fy >> 3) == 1 || tileAt(fx3 >> 3, fy >> 3) == 2;
	    if(touch)
	    {
	        r[3] = (fy >> 3 << 3) - 11;
	        return true;
	    }
	    for(int i = obstacles.size() - 1; i >= 0; i--)
	    {
	        int ob[] = (int[])obstacles.elementAt(i);
	        int ox1 = ob[1];
	        int ox2 = ox1 + ob[3];
	        int oy1 = ob[2];
	        int oy2 = oy1 + ob[4];
	        if(fy <= oy1 || fy >= oy2)
	            continue;
	        touch |= fx2 > ox1 && fx2 < ox2;
	        touch |= fx3 > ox1 && fx3 < ox2;
	        touch |= fx1 > ox1 && fx1 < ox2;
	        if(touch)
	        {
	            // On an obstacle the feet are put 1 px below its top edge (oy1 - 10 + 11).
	            r[3] = oy1 - 10;
	            return touch;
	        }
	    }

	    return touch;
	}

	/**
	 * Gated by the cooldown in slot 9; types with info slot 10 equal to 0 strike only on the
	 * attack frame in info slot 7.
	 */
	private final void tickOgreAttack(int r[])
	{
	    if(r[9] > 0)
	        return;
	    int rI[] = ogreInfo(r);
	    int f[] = ogreFrame(r);
	    if(rI[10] == 0 && r[4] != rI[7])
	        return;
	    // A negative shot type in info slot 13 means a melee strike in a box from frame slots 2 to
	    // 5, mirrored by direction.
	    if(rI[13] < 0)
	    {
	        int rX = r[2] + r[5] * f[2];
	        int rY = r[3] + f[3];
	        int w = f[4];
	        int h = f[5];
	        if(hitsHero(rX - w, rY - h, rX + w, rY + h))
	            damageHero(ogreInfo[r[0]][2]);
	    } else
	    {
	        // Shot speeds are info slots 11 and 12 times 100, so a value of 5 moves 5 px per tick.
	        addShot(rI[13], r[2] + r[5] * f[2], r[3] - f[3], r[5] * rI[11] * 100, rI[12] * 100, r[5], 0, 0);
	    }
	    // The cooldown restarts after every strike or shot.
	    r[9] = rI[6];
	}

	private final void drawOgres()
	{
	    for(int i = ogres.size() - 1; i >= 0; i--)
	    {
	        int r[] = (int[])ogres.elementAt(i);
	        int face = r[1];
	        int x = r[2];
	        int y = r[3];
	        int dir = r[5];
	        int f[] = ogreFrame(r);
	        // Four clip pieces per frame; a non-zero slot 0 in a piece reverses the mirroring for
	        // that piece.
	        for(int j = 0; j < 4; j++)
	        {
	            int tX = x - (dir != -1 ? f[6 + 8 * j + 3] : f[6 + 8 * j + 1]);
	            int tY = y - f[6 + 8 * j + 2];
	            int tW = f[6 + 8 * j + 1] + f[6 + 8 * j + 3];
	            int tH = f[6 + 8 * j + 2] + f[6 + 8 * j + 4];
	            int dX = x - (r[5] != -1 ? f[6 + 8 * j + 7] : f[6 + 8 * j + 6]);
	            int dY = y - f[6 + 8 * j + 5];
	            int dS = f[6 + 8 * j + 0] != 0 ? -1 : 1;
	            int trans = r[5] * dS != -1 ? DirectGraphics.FLIP_HORIZONTAL : 0;
	            if(onScreen(tX, tY, tX + tW, tY + tH))
	            {
	                setClipWorld(tX, tY, tW, tH);
	                drawWorldImage(faceImages[face], dX, dY, trans);
	            }
	        }

	    }

	}

	/**
	 * Resets the frame only when the action changes.
	 */
	private final void setOgreFrame(int r[], int frame)
	{
	    if(r[6] != frame)
	    {
	        r[6] = frame;
	        r[4] = 0;
	    }
	}

	/**
	 * Each ogre follows the behavior in info slot 4; the loop runs backward so removals during it
	 * skip no ogre.
	 */
	private final void updateOgres()
	{
	    if(bossTimer > 0)
	        return;
	    for(int i = ogres.size() - 1; i >= 0; i--)
	    {
	        int r[] = (int[])ogres.elementAt(i);
	        int rI[] = ogreInfo(r);
	        int rF[] = ogreFrame(r);
	        int rX = r[2];
	        int rY = r[3];
	        int dir = r[5];
	        // The box comes from the frame before this tick's update.
	        int x1 = r[2] - rF[0];
	        int y1 = r[3] - rF[1];
	        int x2 = r[2] + rF[0];
	        int y2 = r[3] + 11;
	        int behavior = rI[4];
	        int dx = Math.abs(playerX - rX);
	        int dy = Math.abs(playerY - rY);
	        if(r[9] > 0)
	            r[9]--;
	        switch(behavior)
	        {
	        // Behavior 0: falls until grounded; while on screen, action 1 walks on, action 0 waits
	        // and turns on the player until within 70 px across and 45 up or down, then action 4
	        // plays once and starts the walk.
	        case 0:
	            if(!ogreGroundCheck(r))
	                r[3] += 4;
	            if(onScreen(x1, y1, x2, y2))
	                switch(r[6])
	                {
	                case 1:
	                    if(!onScreen(x1, y1, x2, y2))
	                        ogres.removeElementAt(i);
	                    else
	                    {
	                        // Direction 1 moves right; here it is set to 1 when the player is on
	                        // the left or level, away from the player.
	                        r[5] = playerX <= rX ? 1 : -1;
	                        ogreGroundStep(r);
	                        advanceOgreLoop(r);
	                    }
	                    break;

	                case 0:
	                    r[12] = 0;
	                    if(dx < 71 && dy < 46)
	                        setOgreFrame(r, 4);
	                    else
	                    {
	                        r[5] = playerX >= rX ? -1 : 1;
	                        advanceOgreLoop(r);
	                    }
	                    break;

	                case 4:
	                    r[5] = playerX > rX ? 1 : -1;
	                    if(advanceOgreOnce(r))
	                    {
	                        setOgreFrame(r, 1);
	                        r[12] = 1;
	                    }
	                    break;

	                case 3:
	                    if(advanceOgreOnce(r))
	                        setOgreFrame(r, 0);
	                    break;

	                case 5:
	                    if(advanceOgreOnce(r))
	                        ogres.removeElementAt(i);
	                    break;
	                }
	            break;

	        // Behavior 1 walks toward the player until within info slot 5 px, the same value used
	        // as its step, and attacks when the reach box from info slots 8 and 9 touches the hero
	        // and the cooldown is over.
	        case 1:
	            if(!ogreGroundCheck(r))
	                r[3] += 4;
	            if(onScreen(x1, y1, x2, y2))
	                switch(r[6])
	                {
	                case 0:
	                    setOgreFrame(r, 1);
	                    r[5] = playerX > rX ? 1 : -1;
	                    break;

	                case 1:
	                    if(hitsHero(rX - rI[8], rY - rI[9], rX + rI[8], rY + rI[9]) && r[9] <= 0)
	                    {
	                        r[5] = playerX > rX ? 1 : -1;
	                        setOgreFrame(r, 2);
	                        break;
	                    }
	                    if(dx >= rI[5])
	                    {
	                        r[5] = playerX > rX ? 1 : -1;
	                        ogreGroundStep(r);
	                    }
	                    advanceOgreLoop(r);
	                    break;

	                case 2:
	                    tickOgreAttack(r);
	                    if(advanceOgreOnce(r))
	                    {
	                        setOgreFrame(r, 1);
	                        r[9] = rI[6];
	                    }
	                    break;

	                case 3:
	                    tickOgreAttack(r);
	                    if(advanceOgreOnce(r))
	                        setOgreFrame(r, 1);
	                    break;

	                case 5:
	                    if(advanceOgreOnce(r))
	                        ogres.removeElementAt(i);
	                    break;
	                }
	            break;

	        // Behavior 2 moves by setting x directly, with no tile or wall test, and attacks
	        // within 35 px.
	        case 2:
	            switch(r[6])
	            {
	            case 0:
	                if(onScreen(x1, y1, x2, y2))
	                {
	                    r[5] = playerX > rX ? 1 : -1;
	                    setOgreFrame(r, 1);
	                }
	                break;

	            case 1:
	                if(dx < 35 && r[9] <= 0)
	                {
	                    setOgreFrame(r, 2);
	                    break;
	                }
	                if(dx >= rI[5])
	                {
	                    r[5] = playerX > rX ? 1 : -1;
	                    r[2] += r[5] * rI[5];
	                }
	                advanceOgreLoop(r);
	                break;

	            case 2:
	                if(r[4] == rI[7])
	                    tickOgreAttack(r);
	                if(advanceOgreOnce(r))
	                {
	                    setOgreFrame(r, 0);
	                    r[9] = rI[6];
	                }
	                break;

	            case 3:
	                tickOgreAttack(r);
	                if(dx >= rI[5])
	                {
	                    r[5] = playerX > rX ? 1 : -1;
	                    r[2] += r[5] * rI[5];
	                }
	                if(advanceOgreOnce(r))
	                    setOgreFrame(r, 1);
	                break;

	            case 5:
	                if(advanceOgreOnce(r))
	                    ogres.removeElementAt(i);
	                break;
	            }
	            break;

	        // Behavior 3 paces up to 50 px either side of where it was first seen, counted in slot
	        // 11, and never flinches when hurt.
	        case 3:
	            switch(r[6])
	            {
	            case 0:
	                if(onScreen(x1, y1, x2, y2))
	                {
	                    r[5] = playerX > rX ? 1 : -1;
	                    setOgreFrame(r, 1);
	                    r[9] = 50;
	                    r[11] = 0;
	                }
	                break;

	            case 1:
	            case 2:
	            case 3:
	                if(r[11] < -50)
	                    r[5] = 1;
	                else
	                if(r[11] > 50)
	                    r[5] = -1;
	                r[2] += r[5] * rI[5];
	                r[11] += r[5] * rI[5];
	                // Every 50 ticks it starts a 40-tick phase of contact damage on both sides,
	                // shown as action 2.
	                if(r[9] <= 0)
	                {
	                    r[10] = 40;
	                    r[9] = 50;
	                }
	                if(r[10] > 0)
	                {
	                    int tY = r[3] + rF[3];
	                    int tW = rF[4];
	                    int tH = rF[5];
	                    int tX = r[2] + rF[2];
	                    if(hitsHero(tX - tW, tY - tH, tX + tW, tY + tH))
	                        damageHero(ogreInfo[r[0]][2]);
	                    tX = r[2] - rF[2];
	                    if(hitsHero(tX - tW, tY - tH, tX + tW, tY + tH))
	                        damageHero(ogreInfo[r[0]][2]);
	                    r[6] = 2;
	                    r[10]--;
	                } else
	                {
	                    r[6] = 1;
	                }
	                // Slot 13 counts down from 14, so a pair of shots leaves every 15 ticks, 62 px
	                // either side and 49 px up, crossing diagonally at 7 px per tick.
	                if(r[13] <= 0)
	                {
	                    int bY = rY - 49;
	                    addShot(rI[13], rX + 62, bY, -700, 700, dir, 0, 0);
	                    addShot(rI[13], rX - 62, bY, 700, 700, dir, 0, 0);
	                    r[13] = 14;
	                } else
	                {
	                    r[13]--;
	                }
	                advanceOgreLoop(r);
	                break;

	            case 5:
	                if(advanceOgreOnce(r))
	                    ogres.removeElementAt(i);
	                break;
	            }
	            break;
	        }
	    }

	}

	/**
	 * On death: score from info slot 3, an optional effect, debris that falls at 1 px per tick per
	 * tick until off screen, the dying flag and action 5.
	 */
	private final void hurtOgre(int r[], int d)
	{
	    r[8] -= d;
	    int rI[] = ogreInfo(r);
	    if(r[8] <= 0)
	    {
	        int rX = r[2];
	        int rY = r[3];
	        addScore(rI[3]);
	        if(rI[14] >= 0)
	            addEffect(rI[14], rX, rY, 0, 0, 0, 0, -1, 0);
	        if(rI[15] >= 0)
	        {
	            // Types with info slot 10 equal to 0 throw one piece of debris in the hero's
	            // facing direction; others throw four spread pieces.
	            if(rI[10] == 0)
	            {
	                addEffect(rI[15], rX, rY, facing * 400, -300, 0, 100, -1, 2);
	            } else
	            {
	                addEffect(rI[15], rX, rY, 400, -700, 0, 100, -1, 2);
	                addEffect(rI[15], rX, rY, -200, -800, 0, 100, -1, 2);
	                addEffect(rI[15], rX, rY, -500, -600, 0, 100, -1, 2);
	                addEffect(rI[15], rX, rY, 700, -400, 0, 100, -1, 2);
	            }
	        }
	        r[7] = 1;
	        setOgreFrame(r, 5);
	    } else
	    if(rI[4] != 3)
	        setOgreFrame(r, 3);
	}

	/**
	 * stageTime is a time limit that drops by one every 19 ticks (stageTimeTicks++ > 17 holds
	 * once stageTimeTicks was 18). 99 steps are about 1881 ticks, roughly 188 s at 10 ticks per
	 * second. At zero the hero respawns at the cost of a life, or the game ends if no lives remain.
	 */
	private final void tickStageTime()
	{
	    if(stageTime <= 0)
	    {
	        if(lives > 0)
	        {
	            switch(mode)
	            {
	            case 0:
	            	respawnHero();
	            	break;
	            }
	        }
	        else
	        {
	        	gameOverFlag = true;
	        }
	    } else
	    if(stageTimeTicks++ > 17)
	    {
	        stageTime--;
	        stageTimeTicks = 0;
	    }
	}

	/**
	 * Resets the limit to 99 steps; respawns and level loads call it.
	 */
	private final void startStageTime()
	{
	    stageTime = 99;
	    stageTimeTicks = 0;
	}

	private final void drawStageTime()
	{
	    // At 10 or less the number shows only while bit 1 of frameCounter is set: two frames on,
	    // two off.
	    if(stageTime <= 10 && (frameCounter & 2) != 0 || stageTime > 10)
	        drawNumber(stageTime, 75, 6, 0, 2);
	}
	
	/**
	 * The banner is centered and 100 px wide.
	 */
	private final void drawFlash()
	{
	    int px = (screenWidth - 100) >> 1;
	    if(flashTimer > 0)
	    {
	        graphics.setClip(px, 30, 100, 24);
	        graphics.drawImage(uiImages[8], px, 30, 0);
	    } else
	    if(bossTimer > 0)
	    {
	        graphics.setClip(px, 30, 44, 24);
	        graphics.drawImage(uiImages[8], px, 30, 0);
	        graphics.setClip(px + 91, 30, 9, 24);
	        graphics.drawImage(uiImages[8], px, 30, 0);
        graphics.setClip(px + 44, 30, 47, 24);
        graphics.drawImage(uiImages[8], (px + 44) - 101, 30, 0);
	    }
	}

	/**
	 * Starts a new game at campaign 1 with fresh score, health, lives and grenades.
	 */
	private final void resetGameState()
	{
	    score = 0;
	    health = 10;
	    lives = 3;
	    bombs = 10;
	    dialogOpen = false;
	    exitRequested = false;
	    startLevel(1);
	}

	private final void clearGame()
	{
	    tileData = null;
	    platforms = null;
	    floaters.removeAllElements();
	    obstacles.removeAllElements();
	    effects.removeAllElements();
	    pickups.removeAllElements();
	    ogres.removeAllElements();
	    shots.removeAllElements();
	    enemies.removeAllElements();
	}

	/**
	 * Saves the score and raises the mission mark to the campaign number plus one, capped at 3;
	 * scene is set directly, so setScene's hooks do not run.
	 */
	private final void gameOver()
	{
	    clearGame();
	    writeHighScores(score);
	    writeMissionMark(difficulty < 3 ? difficulty + 1 : 3);
	    scene = 4;
	}

	private final void resetMode()
	{
	    mode = 0;
	}

	private final void onGameKey(int key)
	{
	    // While the dialog is open every key goes to it; the left soft key (action 1) opens it.
	    if(dialogOpen)
	    {
	        onDialogKey(key);
	        return;
	    }
	    if(key == 1)
	    {
	        dialogCursor = 0;
	        dialogOpen = true;
	        return;
	    }
	    switch(mode)
	    {
	    case 0:
	        // Key events go to the handler for the current body state.
	        switch(heroState & 0xf000)
	        {
	        case 0:
	            onHeroKeyStanding(key);
	            break;

	        case 0x2000:
	            onHeroKeyAirborne(key);
	            break;

	        case 0x1000:
	            onHeroKeyMoving(key);
	            break;
	        }
	        break;
	    }
	}

	private final void tickGame()
	{
	    if(gameOverFlag)
	    {
	        gameOver();
	        return;
	    }
	    // checkLevelDone sets exitRequested itself where the game ends; difficulty 2 goes on into 3.
	    if(!checkLevelDone())
	    {
	        flashTimer--;
	    }
	    // With the dialog open the world is frozen but the frame is still painted.
	    if(!dialogOpen)
	    {
	        // The update order matters: the section change comes first, then the world, the hero,
	        // and last the objects the hero and ogres created this tick.
	        checkLevelEnd();
	        tickStageTime();
	        scrollLayers();
	        updateTurrets();
	        settleObstacles();
	        updateOgres();
	        switch(mode)
	        {
	        case 0:
	            heroTick();
	            break;
	        }
	        updatePickups();
	        updateShots();
	        updateFloaters();
	        updateEffects();
	    }
	    repaintNow();
	    // The scene change comes after painting, so the last frame is drawn with the level still
	    // loaded.
	    if(exitRequested)
	        setScene(0);
	}

	private final void renderGame()
	{
	    // Drawn back to front: background, back platforms, world objects, hero, projectiles and
	    // effects, front platforms, then the HUD, the fade and the dialog on top.
	    drawBackground();
	    drawPlatformsBehind();
	    drawTurrets();
	    drawObstacles();
	    drawOgres();
	    switch(mode)
	    {
	    case 0:
	        drawHero();
	        break;
	    }
	    drawPickups();
	    drawEffects();
	    drawShots();
	    drawFloaters();
	    drawPlatformsInFront();
	    drawFlash();
	    drawHud();
	    drawStageTime();
	    drawFade();
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    graphics.setColor(0xffffff);
	    graphics.drawString("选项", 0, 188, Graphics.TOP | Graphics.LEFT);
	    renderDialog();
	}

	/**
	 * Clears the hero's motion, timers and animation and shows the banner for 10 ticks.
	 */
	private final void resetHero()
	{
	    flashTimer = 10;
	    bossTimer = 0;
	    startStageTime();
	    health = 10;
	    gameOverFlag = false;
	    heroState = 0;
	    heroAnim = 0;
	    frameIndex = 0;
	    comboCount = 0;
	    comboTimer = 0;
	    hitTimer = 0;
	    fireCooldown = 0;
	    playerX = 0;
	    playerY = 0;
	    fallSpeed = 0;
	    facing = 1;
	    hurtTimer = 0;
	    heroState = 0;
	    heroAnim = 0;
	    frameIndex = 0;
	    heroHalfW = 0;
	    heroHalfH = 0;
	}

	/**
	 * Campaigns 1, 2 and 3 start at sections 1, 5 and 11, each with the hero at (10, 100); any
	 * other value is refused.
	 */
	private final boolean startLevel(int level)
	{
	    if(level != 1 && level != 2 && level != 3)
	        return false;
	    difficulty = level;
	    resetHero();
	    switch(level)
	    {
	    case 1:
	        loadLevel(1);
	        spawnHero(10, 100);
	        break;

	    case 2:
	        loadLevel(5);
	        spawnHero(10, 100);
	        break;

	    case 3:
	        loadLevel(11);
	        spawnHero(10, 100);
	        break;

	    default:
	        return false;
	    }
	    return true;
	}

	/**
	 * A campaign ends on its final section (7, 10 or 16) once no ogres remain.
	 */
	private final boolean checkLevelDone()
	{
	    switch(difficulty)
	    {
	    default:
	        return false;
	    case 1:
	        if(stage != 7 || ogres.size() != 0)
	            return false;
	        break;

	    case 2:
	        if(stage != 10 || ogres.size() != 0 || ogres.size() != 0)
	            return false;
	        break;

	    case 3:
	        if(stage != 16 || ogres.size() != 0)
	            return false;
	        break;
	    }
	    bossTimer = 1;
	    ogres.removeAllElements();
	    shots.removeAllElements();
	    // This sequence runs inside one tick: it simulates until the hero lands, repainting after
	    // each pass, with no frame delay between passes.
	    for(; !landOnGround(); repaintNow())
	    {
	        settleObstacles();
	        updateOgres();
	        heroTick();
	        updatePickups();
	        updateShots();
	        updateFloaters();
	        updateEffects();
	    }

	    // Then 29 more repaints run with the hero's animation and the leftover effects still
	    // moving.
	    for(; bossTimer < 30; repaintNow())
	    {
	        bossTimer++;
	        advanceAnim();
	        settleObstacles();
	        updatePickups();
	        updateFloaters();
	        updateEffects();
	    }

	    fadeTo(0, 1);
	    bossTimer = 0;
	    switch(difficulty)
	    {
	    default:
	        break;

	    case 1:
	        writeHighScores(score);
	        exitRequested = true;
	        break;

	    // Campaign 2 goes straight on into campaign 3, unlocks mark 3 and fades back in over the
	    // new level.
	    case 2:
	        startLevel(3);
	        writeMissionMark(3);
	        fadeTo(0, -1);
	        break;

	    case 3:
	        writeHighScores(score);
	        exitRequested = true;
	        break;
	    }
	    return true;
	}

	private final boolean checkLevelEnd()
	{
	    // True once the hero's back edge passes 8 px before the map's right end: on a 100-tile
	    // map, x beyond 792.
	    boolean endx = playerX - heroHalfW > mapWidth * 8 - 8;
	    if(endx && nextStage > 0)
	    {
	        loadLevel(nextStage);
	        // The hero enters the new section at x 9 with his y unchanged.
	        playerX = 9;
	        return true;
	    } else
	    {
	        return false;
	    }
	}

	/**
	 * plat.bin starts with a table of 16-bit little-endian offsets; after skipping level * 2 bytes
	 * and reading entry level, its value is skipped counting from the byte after that entry. Then
	 * come a list of face indexes, the map size, one skipped byte, the next section, two skipped
	 * bytes, and the sections read below in that order.
	 */
	private final void loadLevel(int level)
	{
	    stage = level;
	    startStageTime();
	    InputStream is = openResource("/plat.bin");
	    try
	    {
	        startStageTime();
	        tileData = null;
	        platforms = null;
	        floaters.removeAllElements();
	        obstacles.removeAllElements();
	        effects.removeAllElements();
	        pickups.removeAllElements();
	        ogres.removeAllElements();
	        shots.removeAllElements();
	        enemies.removeAllElements();
	        turrets.removeAllElements();
	        skipFully(is, level * 2);
	        skipFully(is, is.read() + (is.read() << 8));
	        boolean f[] = new boolean[faceImages.length];
	        for(int i = is.read() - 1; i >= 0; i--)
	        {
	            int n = is.read();
	            f[n] = true;
	        }

	        mapWidth = is.read();
	        mapHeight = is.read();
	        is.read();
	        nextStage = is.read();
	        is.read();
	        is.read();
	        loadLayers(is);
	        // The size must be read before loadTiles, which sizes the tile buffer from it.
	        loadTiles(is);
	        loadPlatforms(is);
	        loadEffects(is);
	        loadObstacles(is);
	        loadEnemies(is);
	        loadTurrets(is);
	        loadOgres(is);
	        // Only the horizontal camera is reset; the vertical one eases toward the hero in
	        // updateCamera.
	        cameraX = 0;
	        is.close();
	        resetMode();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	        System.gc();
	    }
	}

	/**
	 * Digits come from one strip image, each w px wide, digit d shown by shifting the strip left d
	 * * w inside a one-digit clip. Anchor 0 starts at x, 1 ends at x and 2 centers on x: 250 with
	 * type 2 at x 75 is 39 px wide and starts at (150 - 39) >> 1 = 55.
	 */
	private final void drawNumber(int n, int x, int y, int anchor, int type)
	{
	    int s = 0;
	    int w = 8;
	    int h = 8;
	    switch(type)
	    {
	    case 0:
	        s = 6;
	        w = 8;
	        h = 8;
	        break;

	    case 1:
	        s = 6;
	        w = 8;
	        h = 8;
	        break;

	    case 2:
	        s = 7;
	        w = 13;
	        h = 17;
	        break;

	    default:
	        return;
	    }
	    String nStr = String.valueOf(n);
	    int nLen = nStr.length();
	    int sx = 0;
	    switch(anchor)
	    {
	    case 0:
	        sx = x;
	        break;

	    case 1:
	        sx = x - nLen * w;
	        break;

	    case 2:
	        sx = (x << 1) - (nLen * w) >> 1;
	        break;
	    }
	    for(int i = 0; i < nLen; i++)
	    {
	        int tx = sx + i * w;
	        graphics.setClip(tx, y, w, h);
	        graphics.drawImage(uiImages[s], tx - (nStr.charAt(i) - '0') * w, y, 0);
	    }

	}

    /**
     * Paints 16 overlay steps synchronously in TYPE_USHORT_4444_ARGB pixels: k << 12
     * fills the alpha nibble, so color must fit in the low 12 bits. dir 1 runs from clear to
     * opaque (fade out); -1 runs from opaque to clear (fade in).
     */
    private void fadeTo(int color, int dir)
    {
        // Blocks until all 16 steps are painted; drawFade paints the buffer over every row on each
        // step.
        lineBuffer = new short[screenWidth];
        fading = true;
        for(short k = (short)(dir <= 0 ? 15 : 0); k <= 15 && k >= 0; k += dir)
        {
            short c = (short)(k << 12 | color);
            for(int i = 0; i < screenWidth; i++)
                lineBuffer[i] = c;

            repaintNow();
        }

        fading = false;
        lineBuffer = null;
        System.gc();
    }

    /**
     * Active only inside fadeTo, which sets fading around its own repaints.
     */
    private void drawFade()
    {
        if(fading)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for(int y = 0; y < screenHeight; y++)
                directGraphics.drawPixels(lineBuffer, true, 0, screenWidth, 0, y, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        }
    }

    private final void drawHud()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(uiImages[10], 9, 14, 0);
        graphics.drawImage(uiImages[11], 9, 23, 0);
        graphics.setColor(0xff0000);
        // Width health * 48 / 10: 10 fills 48 px.
        graphics.fillRect(11, 16, health * 48 / 10, 4);
        graphics.setColor(165, 170, 189);
        graphics.drawLine(107, 8, 107, 24);
        graphics.setColor(165, 170, 189);
        graphics.drawLine(108, 7, 167, 7);
        graphics.setColor(79, 83, 87);
        graphics.drawLine(168, 7, 168, 24);
        graphics.setColor(79, 83, 87);
        graphics.drawLine(107, 25, 167, 25);
        if(comboCount != 0)
            drawNumber(comboTimer, 125, 18, 2, 0);
        drawNumber(bombs, 153, 18, 2, 0);
        drawNumber(lives, 36, 28, 0, 0);
        drawNumber(score, 60, 5, 1, 1);
    }

    /**
     * Cycles images 0, 1 and 2 over loadingFrame 0 to 2, 3 to 5 and 6 to 9. Those images are freed
     * on entering the menu, so this screen only works before the first menu.
     */
    private final void renderLoading()
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0,0,0);
        graphics.fillRect(0, 0, 176, 208);
        
        if(loadingFrame < 3)
        {
        	graphics.drawImage(uiImages[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        	
        }
        else if(loadingFrame >= 3 && loadingFrame < 6) 
        {
        	graphics.drawImage(uiImages[1], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        else 
        {
        	graphics.drawImage(uiImages[2], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        loadingFrame++;
        
        if(loadingFrame > 9)
        	loadingFrame=0;
        
        graphics.setColor(0xbbbbbb);
        graphics.fillRect(0, 198, loadProgress, 10);
    }

    /**
     * The whole load runs inside one tick, repainting after each image so the bar grows: after 50
     * of 100 images it is 104 px wide.
     */
    private final void tickLoading()
    {
        InputStream is = openResource("/face.bin");
        loadHeroData();
        try
        {
            faceImages = new Image[is.read() + (is.read() << 8)];
            skipFully(is, faceImages.length * 2);
            for(int i = 0; i < faceImages.length; i++)
            {
                int len = is.read() + (is.read() << 8);
                byte b[] = new byte[len + 6];
                System.arraycopy("GIF89a".getBytes(), 0, b, 0, 6);
                is.read(b, 6, b.length - 6);
                faceImages[i] = Image.createImage(b, 0, b.length);
                loadProgress = (i + 1) * 208 / faceImages.length;
                repaintNow();
            }

            is.close();
            // Shot and movie data index faceImages, so they are loaded after it; the menu is
            // entered only after all of them.
            loadOgreData();
            loadShots();
            loadMovies();
            setScene(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Puts the new score among the eight saved, sorts the nine in descending order and writes the
     * top eight as big-endian ints to record 1, so the lowest of the nine is dropped.
     */
    private final void writeHighScores(int score)
    {
        int scores[] = readHighScores();
        int all[] = new int[9];
        System.arraycopy(scores, 0, all, 0, 8);
        all[8] = score;
        for(int i = 0; i < 8; i++)
        {
            for(int j = i + 1; j < 9; j++)
            {
                // Equal values are not swapped, so ties keep their order.
                if(all[i] >= all[j])
                    continue;
                int t = all[i];
                all[i] = all[j];
                all[j] = t;
            }

        }

        try
        {
            RecordStore rs = RecordStore.openRecordStore("highmark", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for(int i = 0; i < 8; i++)
                dos.writeInt(all[i]);

            byte bs[] = bos.toByteArray();
            if(rs.getNumRecords() == 0)
                rs.addRecord(bs, 0, bs.length);
            else
                rs.setRecord(1, bs, 0, bs.length);
            rs.closeRecordStore();
            dos.close();
            bos.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns eight zeros when the store has no record or reading fails.
     */
    private final int[] readHighScores()
    {
        int scores[] = new int[8];
        try
        {
            RecordStore rs = RecordStore.openRecordStore("highmark", true);
            if(rs.getNumRecords() > 0)
            {
                byte bs[] = rs.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bs));
                for(int i = 0; i < 8; i++)
                    scores[i] = in.readInt();

            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return scores;
    }

    /**
     * Only raises the stored mark; a lower value is ignored.
     */
    private final void writeMissionMark(int m)
    {
        if(readMissionMark() > m)
            return;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("mission_mark", true);
            byte bs[] = new byte[1];
            bs[0] = (byte)m;
            if(rs.getNumRecords() == 0)
                rs.addRecord(bs, 0, bs.length);
            else
                rs.setRecord(1, bs, 0, bs.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns at least 1, also when there is no record or it is not one byte long.
     */
    private final int readMissionMark()
    {
        byte m = 1;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("mission_mark", true);
            if(rs.getNumRecords() > 0)
            {
                byte bs[] = rs.getRecord(1);
                if(bs.length == 1)
                    m = bs[0];
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return m <= 1 ? 1 : m;
    }

    /**
     * Places the camera at once, with no easing, the same way updateCamera aims for, then clamps
     * it to the map.
     */
    private final void centerCamera()
    {
        cameraX = facing == -1 ? playerX - screenWidth * 2 / 3 : (playerX + screenWidth * 2 / 3) - screenWidth;
        cameraY = playerY - screenHeight / 2;
        if(cameraX + screenWidth > mapWidth * 8)
            cameraX = mapWidth * 8 - screenWidth;
        else
        if(cameraX < 0)
            cameraX = 0;
        if(cameraY + screenHeight > mapHeight * 8)
            cameraY = mapHeight * 8 - screenHeight;
        else
        if(cameraY < 0)
            cameraY = 0;
    }

    private final int toScreenX(int worldX)
    {
        return worldX - cameraX;
    }

    private final int toScreenY(int worldY)
    {
        return worldY - cameraY;
    }

    /**
     * True when the world box overlaps the view; boxes that only touch an edge are off screen.
     */
    private final boolean onScreen(int x1, int y1, int x2, int y2)
    {
        return x2 > cameraX && x1 < cameraX + screenWidth && y2 > cameraY && y1 < cameraY + screenHeight;
    }

    private final void setClipWorld(int x, int y, int w, int h)
    {
        graphics.setClip(toScreenX(x), toScreenY(y), w, h);
    }

    /**
     * trans is a DirectGraphics manipulation, such as FLIP_HORIZONTAL.
     */
    private final void drawWorldImage(Image img, int x, int y, int trans)
    {
        directGraphics.drawImage(img, toScreenX(x), toScreenY(y), 0, trans);
    }

    /**
     * Both corners are inclusive: the dialog's box from 30 to 146 and 60 to 100 fills 117 px by 41
     * rows, drawn one blended row at a time in 4444 ARGB.
     */
    private final void fillRows(int sx, int sy, int ex, int ey, short color)
    {
        short buf[] = new short[ex - sx + 1];
        for(int i = ex - sx; i >= 0; i--)
            buf[i] = color;

        for(int i = 0; i < ey - sy + 1; i++)
            directGraphics.drawPixels(buf, true, 0, ex - sx + 1, sx, sy + i, ex - sx + 1, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

    }

    /**
     * Three nested outlines in different colors, each with its corners cut by 3 px.
     */
    private final void drawFrame3d(int x1, int y1, int x2, int y2)
    {
        graphics.setColor(0x2a14);
        graphics.drawLine(x1 + 3, y1, x2 - 3, y1);
        graphics.drawLine(x2 - 3, y1, x2, y1 + 3);
        graphics.drawLine(x2, y1 + 3, x2, y2 - 3);
        graphics.drawLine(x2, y2 - 3, x2 - 3, y2);
        graphics.drawLine(x1 + 3, y2, x2 - 3, y2);
        graphics.drawLine(x1 + 3, y2, x1, y2 - 3);
        graphics.drawLine(x1, y1 + 3, x1, y2 - 3);
        graphics.drawLine(x1, y1 + 3, x1 + 3, y1);
        graphics.setColor(0xec8600);
        graphics.drawLine(x1 + 3, y1 + 1, x2 - 3, y1 + 1);
        graphics.drawLine(x2 - 3, y1 + 1, x2 - 1, y1 + 3);
        graphics.drawLine(x2 - 1, y1 + 3, x2 - 1, y2 - 3);
        graphics.drawLine(x2 - 1, y2 - 3, x2 - 3, y2 - 1);
        graphics.drawLine(x1 + 3, y2 - 1, x2 - 3, y2 - 1);
        graphics.drawLine(x1 + 3, y2 - 1, x1 + 1, y2 - 3);
        graphics.drawLine(x1 + 1, y1 + 3, x1 + 1, y2 - 3);
        graphics.drawLine(x1 + 1, y1 + 3, x1 + 3, y1 + 1);
        graphics.setColor(0x9c5a07);
        graphics.drawLine(x1 + 3, y1 + 2, x2 - 3, y1 + 2);
        graphics.drawLine(x1 + 3, y2 - 2, x2 - 3, y2 - 2);
        graphics.drawLine(x1 + 2, y1 + 3, x1 + 2, y2 - 3);
        graphics.drawLine(x2 - 2, y1 + 3, x2 - 2, y2 - 3);
    }

    /**
     * Takes the corners, not a size: the dialog's box spans x 30 to 146 and y 60 to 100.
     */
    private final void drawBox(int x1, int y1, int x2, int y2)
    {
        fillRows(x1, y1, x2, y2, (short)-28144);
        drawFrame3d(x1, y1, x2, y2);
    }

    /**
     * Restarts a track when it reaches its end, so tracks loop while sound is enabled.
     */
    public void playerUpdate(Player player, String event, Object evtData)
    {
        if(soundEnabled && event.equals("endOfMedia"))
            try { player.start(); } catch (Exception ex) { } 
    }

    /**
     * After about 1000 loop passes, a track that has stopped during play is restarted. The track
     * is stopped outside the game scene and when sound is off.
     */
    private void updatePlayer(int n)
    {
        if(players[n] == null)
            return;
        // Once the counter passes 1000 it stays there, so every later pass checks the track.
        if(idleCounter > 1000)
        {
            if(soundEnabled && players[n].getState() == Player.PREFETCHED && scene == 1)
                playMidi(n);
        } else
        {
            idleCounter++;
        }
        if(!soundEnabled && players[n].getState() == Player.STARTED)
            stopMidi(n);
        if(scene != 1)
            stopMidi(n);
    }

    /**
     * Players are realized and prefetched up front; a failure is ignored and leaves that slot
     * null, and playMidi and stopMidi catch the exception that follows.
     */
    public void loadMidis()
    {
        for(int i = 0; i < players.length; i++)
            if(soundEnabled)
            {
                try
                {
                    InputStream is = getClass().getResourceAsStream("/sound/" + i + ".mid");
                    players[i] = Manager.createPlayer(is, "audio/midi");
                    players[i].addPlayerListener(this);
                    players[i].realize();
                    players[i].prefetch();
                    ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(100);
                }
                catch (Exception ex) { }
            }

    }

    public void playMidi(int n)
    {
        if(soundEnabled)
            try
            {
                players[n].start();
            }
            catch(Exception ex)
            {
                System.out.println(ex.toString());
            }
    }

    public void stopMidi(int n)
    {
        try { players[n].stop(); } catch (Exception ex) { } 
    }

    /**
     * Floater layout: [0] x, [1] y, [2] number, [3] age, [4] lifetime.
     */
    private final void addFloater(int x, int y, int value)
    {
        int nf[] = new int[5];
        nf[0] = x;
        nf[1] = y;
        nf[2] = value;
        nf[3] = 0;
        nf[4] = 15;
        floaters.addElement(nf);
    }

    private final void updateFloaters()
    {
        for(int i = floaters.size() - 1; i >= 0; i--)
        {
            int nf[] = (int[])floaters.elementAt(i);
            // A floater rises 1 px per tick and is removed on the update that takes its age past
            // 15, its 16th.
            nf[1]--;
            nf[3]++;
            if(nf[3] > nf[4])
                floaters.removeElementAt(i);
        }

    }

    private final void drawFloaters()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = floaters.size() - 1; i >= 0; i--)
        {
            int nf[] = (int[])floaters.elementAt(i);
            drawNumber(nf[2], toScreenX(nf[0]), toScreenY(nf[1]), 2, 0);
        }

    }

    /**
     * Paints synchronously, so every loop that calls it shows each step before going on.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    public final void stopLoop()
    {
        running = false;
    }

    public final void requestQuit()
    {
        quitFlag = true;
    }

    /**
     * A busy loop with no sleep: update runs when at least frameDelay ms have passed since the
     * last frame began.
     */
    public final boolean runLoop()
    {
        int fps = 0;
        long nextFpsTime = 0L;
        long nextFrame = 0L;
        running = true;
        while(running && !quitFlag)
        {
            if(quitFlag)
                return true;
            // Track 1 plays on sections below 4 and track 2 from section 4 on.
            if(stage < 4)
                updatePlayer(1);
            else
                updatePlayer(2);
            long curTime = System.currentTimeMillis();
            if(curTime >= frameDelay + nextFrame)
            {
                nextFrame = curTime;
                frameCounter = frameCounter >= 9999 ? 0 : frameCounter + 1;
                update();
                if(nextFpsTime < curTime / 1000L)
                {
                    nextFpsTime = curTime / 1000L;
                    fps = 1;
                    continue;
                }
                fps++;
            }
        }
        // Returns quitFlag, so the caller can tell a quit request from stopLoop.
        return quitFlag;
    }

    /**
     * Stores the Graphics and its DirectGraphics wrapper in the statics that every draw helper
     * uses.
     */
    protected void paint(Graphics g)
    {
        if(paintBusy)
            return;
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(defaultFont);
        renderFrame();
    }

    /**
     * Retries until the resource stream is not null.
     */
    protected final InputStream openResource(String name)
    {
        InputStream is = getClass().getResourceAsStream(name);
        for(; is == null; is = getClass().getResourceAsStream(name));
        return is;
    }

    /**
     * skip may skip fewer bytes than asked, so this repeats until all n are skipped.
     */
    protected final void skipFully(InputStream is, int n)
        throws IOException
    {
        for(; n != 0; n -= is.skip(n));
    }

    /**
     * Little-endian, low byte first, with the cast giving a sign: bytes 0x10 then 0x02 give 528,
     * and 0xFF 0xFF give -1.
     */
    protected final int readShort(InputStream is)
        throws IOException
    {
        return (short)(is.read() + (is.read() << 8));
    }

    /**
     * Gives the next byte as a signed value, -128 to 127.
     */
    protected final byte readByte(InputStream is)
        throws IOException
    {
        return (byte)is.read();
    }

    /**
     * Maps raw key codes to action bits. Negative codes are the device's navigation and soft keys:
     * -6 (left soft) gives 1 and -7 (right soft) gives 2. Unmapped keys give 0, which leaves
     * keyMask unchanged.
     */
    private int keyToAction(int keyCode)
    {
        switch(keyCode)
        {
        default:
            break;

        case -7: 
            return 2;

        case -6: 
            return 1;

        case -3: 
        case KEY_NUM4:
            return 4;

        case -4: 
        case KEY_NUM6:
            return 8;

        case -5: 
        case KEY_NUM7:
            return 64;

        case -1: 
        case KEY_NUM2:
            return 16;

        case -2: 
        case KEY_NUM8:
            // During play, the down key gives 0 unless the dialog is open, so the hero never
            // receives action 32.
            if(scene != 1 || dialogOpen)
                return 32;
            else
                return 0;

        case KEY_NUM5:
            return 256;

        case KEY_STAR:
        case KEY_POUND:
            return 128;
        }
        return 0;
    }

    /**
     * Sets or clears the action's bit in keyMask; action 0 leaves it unchanged.
     */
    private void setKeyState(int action, boolean state)
    {
        if(state)
            keyMask |= action;
        else
            keyMask &= ~action;
        switch(action)
        {
        default:
            break;

        case 1:
            keyStates[0] = state ? 3 : 0;
            break;

        case 2:
            keyStates[1] = state ? 3 : 0;
            break;

        case 4:
            keyStates[2] = state ? 3 : 0;
            break;

        case 8:
            keyStates[3] = state ? 3 : 0;
            break;

        case 16:
            keyStates[4] = state ? 3 : 0;
            break;

        case 32:
            keyStates[5] = state ? 3 : 0;
            break;

        case 64:
            keyStates[6] = state ? 3 : 0;
            break;

        case 128:
            keyStates[7] = state ? 3 : 0;
            break;

        case 256: 
            keyStates[8] = state ? 3 : 0;
            break;
        }
    }

    /**
     * A press updates the held mask and also sends one event through handleKey.
     */
    protected void keyPressed(int keyCode)
    {
        setKeyState(keyToAction(keyCode), true);
        handleKey(keyToAction(keyCode));
    }

    /**
     * Repeats only refresh the held mask, so holding a key does not repeat menu or jump events.
     */
    protected void keyRepeated(int keyCode)
    {
        setKeyState(keyToAction(keyCode), true);
    }

    /**
     * Clearing the bit on release is what ends held movement, firing and scrolling.
     */
    protected void keyReleased(int keyCode)
    {
        setKeyState(keyToAction(keyCode), false);
    }

    static 
    {
        stage = 1;
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        frameDelay = 100;
        frameCounter = 0;
        running = false;
        quitFlag = false;
        keyMask = 0;
        keyStates = new int[9];
    }
}
