/*
 * Runs a five-a-side football match on a 176x208 isometric view. A thread started by showNotify
 * loops in run(): it turns elapsed milliseconds into deltaTime ticks (1/1024 s), calls
 * renderFrame(null) to run updateGame, then repaints and waits until paint clears paintPending.
 * updateGame is a state machine on gameState that drives ten players stored as 13-int rows, the
 * ball, power-ups and the clock, with per-side state kept in teamInfo. drawScene projects world
 * units (1024 per tile) onto the screen. loadLevelAssets must run before startMatch or
 * restoreState, and saveState writes fields in the order restoreState reads them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the game loop (Runnable) and the listener of every loaded Sound, so
 * soundStateChanged can clear soundPlaying when playback stops; in screen modes other than 2,
 * paint, run and showNotify hand over to BaseCanvas.
 */
public final class PenaltyShootout extends BaseCanvas implements Runnable, SoundListener
{
    // sprite palette colours: nine palette slots, five colour sets per slot (four team kits, then goalkeeper)
    private int[] spriteColors = new int[] { 16750950, 16750950, 16750950, 16750950, 1611776, 16764057, 16764057, 16764057, 16764057,
            2541056, 16711680, 56027, 16771328, 10461087, 2541056, 14484741, 376511, 14535173, 9211020, 2140160,
            13369344, 44719, 13416960, 8355711, 1611776, 10040115, 3378059, 10063923, 7566195, 2779662, 13635086,
            963765, 13680398, 8882055, 2268160, 9240576, 31097, 9273600, 5789784, 483328, 10027008, 33668, 10062848,
            6250335, 682496 };
    // lightning colours, from the core outwards
    private int[] fadeColors  = new int[] { 16777215, 13086189, 12351698, 9183899, 6558328, 4457028 };
   
    /**
     * Held-key flags. Indices 0 to 7 are facing indices in screen terms (1 right, 3 down, 5 left,
     * 7 up, and 0, 2, 4, 6 the diagonals from keys 3, 9, 7 and 1), so keysHeld[i] can be fed
     * straight into dirVectors[i]; index 8 is fire and 9 is key 0.
     */
    private boolean[] keysHeld = new boolean[ 10 ];
    /**
     * Loop flag of run(); hideNotify clears it so the thread leaves its loop, and showNotify sets
     * it again.
     */
    private boolean running;
    /**
     * Thread executing run(); showNotify starts a new one when there is none or the old one has
     * finished.
     */
    private Thread gameThread;
    /**
     * Soft-key hint image, drawn at optionsX and optionsY while slideTimer is positive.
     */
    private Image optionsImage;
    private int optionsX;
    /**
     * Ticks left to show the options hint: showNotify sets 6144, updateGame counts it down, and
     * drawScene slides the image off the bottom edge during the last 4096.
     */
    private int slideTimer;
    private int optionsY;
    /**
     * Wall-clock time in ms at the start of the previous frame, used by run() to measure
     * frameMillis.
     */
    private long lastTime;
    private int frameMillis;
    /**
     * Frame time in 1/1024-second ticks, the unit of every timer and velocity in this class; run()
     * derives it from frameMillis capped at 100 ms, so it never exceeds 102.
     */
    private int deltaTime;
    
    // formation layouts, ten values (five x,y pairs) per layout
    private int[] formationLayouts = new int[]
    {
        512, 0, 300, 300, 724, 300, 300, 900, 724, 900,
        512, 0, 512, 300, 300, 900, 512, 900, 724, 900,
        512, 0, 300, 300, 800, 600, 300, 1024, 800, 1024
    };
    
    /**
     * Layout steering computer-controlled sides, and both sides when userSide is -1; each value is
     * a fraction of 1024 that steerFormation and setFormationTargets scale onto the pitch.
     */
    private int[] cpuFormation = new int[ 10 ];
    /**
     * Layout steering the user's side; loadLevelAssets fills it from the same offset as
     * cpuFormation, so both currently hold the third layout of formationLayouts.
     */
    private int[] userFormation = new int[ 10 ];
    /**
     * Starting spots (x, y pairs in world units) for slots 0 to 4, read only by startMatch; side 1
     * uses them shifted one tile toward y = 0 and side 0 mirrored across the pitch.
     */
    private int[] formationCoords;
    /**
     * Ball offset from its holder per facing index, added to the holder's position whenever the
     * ball is kept at a player's feet (updateCamera and restart states 1, 2, 5 and 9).
     */
    private int[] dirDx;
    private int[] dirDy;
    /**
     * Length 1024 (the diagonals 724, about 1024 divided by the square root of two); index 0
     * points toward -y, 2 toward +x, 4 toward +y and 6 toward -x in world space.
     */
    private int[][] dirVectors;      // facing-direction unit vectors
    private Image w1Image;
    private Image w2Image;
    private Image w3Image;
    private Image w4Image;
    /**
     * Indexed by the y tile divided by four, ten pieces for the 40-tile length of the side at x
     * tile 0; loadImages alternates w5 and w1.
     */
    private Image[] nearSideWalls;   // wall images along the near side
    /**
     * Indexed by the x tile divided by four, five pieces for the 20-tile width of the end at y
     * tile 0; loadImages alternates w6 and w2, and drawScene gives w2 pieces their own vertical
     * offset.
     */
    private Image[] farEndWalls;     // wall images along the far end
    private Image w5Image;
    private Image w6Image;
    /**
     * The row is actionMode (0 to 3 power-up modes, 4 the plain ball, 5 a teleport pass) and the
     * column is the spin frame animFrame.
     */
    private Image[][] ballSprites;   // ball sprites per action mode and spin frame
    private Image shadowImage;
    private Image selectorImage;
    private Image goalpostImage;
    private Image vsImage;
    /**
     * Indexed by power-up slot and by powerUpFrame, which updatePowerUps flips every 204 ticks.
     */
    public Image[][] powerUpImages;      // power-up icons, two animation frames each
    /**
     * Drawn instead of the player sprite for frozenPlayer.
     */
    private Image freezeImage;
    private Image[] overlayImages;   // [0]=gravel tile, [1]=centre spot
    /**
     * First index runs along the pitch length (40 y tiles) and the second across it (20 x tiles),
     * so the centre spot sits at [20][9]; null cells show only the grey background.
     */
    private Image[][] tileImages;    // 40x20 background tile map
    /**
     * 16-bit 4444 ARGB pixels of 33x40 sprites; index 2 is the goalkeeper set shared by both
     * sides. Facings 0 and 4 have extra jump frames 6 and 7 and, for goalkeepers, dive frames 8 to
     * 10.
     */
    private short[][][][] pixelData; // decoded player sprites: [team][direction][frame]
    
    // viewport tracking (scroll offsets and tile origin)
    private int isoOffsetX;
    /**
     * isoOffsetX and isoOffsetY are the screen position of tile (tileX, tileY), set by
     * centerCamera; every world-to-screen conversion adds (relX - relY) * 16 >> 10 and (relX +
     * relY) * 8 >> 10 to them.
     */
    private int isoOffsetY;
    /**
     * World tile at the view origin, from centerCamera; drawScene walks tiles starting here and
     * measures positions relative to tileX << 10 and tileY << 10.
     */
    private int tileX;
    private int tileY;
    /**
     * Scratch values of centerCamera: the camera position shifted to the view origin, then reduced
     * to its sub-tile remainder 0 to 1023.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Ball position at the start of updateGame; when the ball has moved by the end of the frame,
     * animFrame steps to the next spin frame.
     */
    private int prevBallX;
    private int prevBallY;
    
    /**
     * Ball position in world units (1024 per tile); updateBall keeps it inside 0..20187 by
     * 0..40667 by bouncing.
     */
    private int ballX;
    private int ballY;
    private int actionMode;          // current power-up / shot mode
    /**
     * Ball velocity in world units per 1024 ticks, so 14336 moves fourteen tiles a second.
     */
    private int ballVelX;
    private int ballVelY;
    private int animFrame;           // ball spin frame index
    /**
     * Length of the ball velocity, refreshed by updateBallSpeed; friction in updateBall lowers it
     * and scales both velocity components by the same ratio.
     */
    private int ballSpeed;
    /**
     * While true the ball flies without friction until flightTimer runs out, and checkGoal ignores
     * end-line contacts.
     */
    private boolean passInFlight;
    /**
     * Ticks left before a pass reaches passReceiver, set by passBall to the computed flight time.
     */
    private int flightTimer;
    /**
     * Target of the latest pass or teleport; formations and goalkeepers read its side while a pass
     * is in flight.
     */
    private int[] passReceiver;
    
    /**
     * True in the message states (above 14); drawScene then draws overlayText or the animated
     * overlays of states 19 and 20.
     */
    private boolean showOverlay;
    
    /**
     * State of updateGame: 0 open play, 1 walk to kickoff spots, 2 hand the ball to the kicker, 3
     * kickoff, 4 goal kick, 5 teleport pass, 6 lightning run, 7 celebration, 8 to 10 restart after
     * a stop, 12 result screen, 15 to 20 timed messages, -1 once the result screen has finished.
     */
    private int gameState;
    /**
     * Per-state timer in ticks; setState sets 3072 (3584 for states 19 and 20, 0 for 5, 6, 7 and
     * 12), and each state counts it up or down.
     */
    private int stateTimer;
    private String overlayText;
    /**
     * State active before the latest setState; only saved and restored here.
     */
    private int lastState;
    
    private int[][] drawOrder;       // depth-sorted drawlist
    /**
     * Fields: 0 and 1 position; 2 animation frame; 3 animation timer; 4 facing 0 to 7; 5 move
     * timer; 6 and 7 target; 8 and 9 velocity; 10 slot, 0 being the goalkeeper; 11 side; 12 count
     * of computer dribble legs.
     */
    private int[][] players;         // [10] players, 13 fields each
    /**
     * Rows are the same arrays as in players, not copies, so a change through either view shows in
     * both; slot s of side d is players[d * 5 + s], which encodePlayer and resolvePlayer rely on.
     */
    private int[][][] playerSlots;   // [2 sides][5 slots] -> players slice
    /**
     * Also the player running for a loose ball during restarts; updatePlayers moves it freely like
     * a carrier.
     */
    private int[] targetPlayer;      // nearest player found by updatePlayers
    /**
     * null while the ball is loose or flying; while set, updateCamera keeps the ball at this
     * player's feet.
     */
    private int[] controlledPlayer;  // player holding the ball
    /**
     * Last passer or shooter; until passTimer runs out it cannot pick the ball up again, and then
     * updateGame clears it.
     */
    private int[] previousOwner;
    /**
     * Selected with left and right during the user's kickoffs and goal kicks; otherwise recomputed
     * by updatePlayers every frame.
     */
    private int[] hoverPlayer;       // pass receiver under the selector
    /**
     * Ticks the previous owner stays barred from the ball, set to 1024 on each pass or shot.
     */
    private int passTimer;
    /**
     * Side that scored last; setState(19) gives the next kickoff to the other side, and
     * updateRound reuses this field at half time.
     */
    private int scoringSide;
    /**
     * Side whose slot-4 player takes the next kickoff.
     */
    private int kickoffSide;
    /**
     * Side taking the current kickoff or goal kick in states 2 to 4.
     */
    private int passSide;
    /**
     * Side that kicked off the match; at half time updateRound gives the kickoff to the other
     * side.
     */
    private int startSide;
    /**
     * Fields: 0 attacking facing (0 toward y = 0, 4 toward the far end); 1 outfield behaviour
     * state; 2 goals; 3 pause timer; 4 reselect timer; 5 goalkeeper state; 6 own goal line y; 7
     * colour set; 8 last power-up slot taken.
     */
    private int[][] teamInfo;        // [2 sides] team state
    /**
     * Per side, the outfield player currently steered by updateCpuBehavior or updateUserBehavior
     * (chasing, receiving or holding the ball); null when the side has none.
     */
    private int[][] sideCarriers;
    
    private int userSide;            // the user's side, -1 for none
    /**
     * Halves finished: 0 during the first half, 1 during the second; reaching 2 ends the match.
     */
    private int roundNumber;
    /**
     * Ticks played in the current half, up to ROUND_TIME (184320 ticks, 180 seconds).
     */
    private int roundTimer;
    /**
     * Left and right texts of the overlays: team names in state 20 and goal counts in state 19.
     */
    private String scoreLeftText;
    private String scoreRightText;
    /**
     * Both goal counts joined by the separator text, shown while the state-19 overlay stands
     * still.
     */
    private String scoreLine;
    /**
     * Three [start, end, delta] triples for the goal overlay: left score x, right score x and
     * separator y.
     */
    private int[] textOffsets;
    /**
     * Widest digit glyph, used as a fixed advance so numbers don't shift as their digits change.
     */
    private int digitWidth;
    private Image[] digitImages;
    /**
     * Remaining match time as two minute and two second digits, written by updateRound.
     */
    private byte[] clockDigits;
    /**
     * Tens and units of each side's goals, written by updateScoreDigits every frame.
     */
    private byte[] scoreDigits;
    
    /**
     * Horizontal shift added to the clock layout; drawScene is the only reader.
     */
    private int hudBaseX;
    private int hudCursorX;
    /**
     * Half the width of texts[6]; the HUD and the goal overlay space digits around it.
     */
    private int separatorWidth;
    /**
     * Glyph drawn between minutes and seconds and between the two scores.
     */
    private Image colonImage;
    
    // shot power gauge, -1 when hidden
    private int powerGauge;
    /**
     * Direction the power gauge is moving while fire is held.
     */
    private boolean powerRising;
    private Image selectorRedImage;
    /**
     * Direction to the off-screen player of interest in screen axes, (dx - dy, dx + dy); drawScene
     * divides by arrowDx, so updateGame hides the arrow when it is 0.
     */
    private int arrowDx;
    private int arrowDy;
    private boolean showArrow;
    private Image[] arrowImages;     // [0=up,1=down,2=left,3=right]
    /**
     * Bonuses: 0 time bonus for the user's goals, 1 result bonus, 2 play bonus from shots,
     * freezes, power-ups and combos, 3 match time of the user's last goal.
     */
    private int[] scoreStats;
    private byte[][] resultDigits;   // digit buffers for the result screen
    /**
     * Wrapped labels of the three bonuses, shown one at a time as subtitleText on the result
     * screen.
     */
    private String[] menuLabels;
    /**
     * Tallest of the three labels, used to space the result screen.
     */
    private int maxLabelHeight;
    private int titleHeight;
    /**
     * Wrapped heading of the result screen.
     */
    private String titleText;
    /**
     * Label of the bonus being tallied; null between tallies, and the result state uses the change
     * from a label to null to add each bonus to totalScore exactly once.
     */
    private String subtitleText;
    /**
     * Side jumping during the celebration, copied from scoringSide on entering state 7.
     */
    private int celebratingSide;
    /**
     * Celebration step 0 to 2 from (stateTimer >> 7) % 3; each player adds its slot so the team's
     * jumps are out of step.
     */
    private int animStep;
    /**
     * Set when fire goes down in open play, cleared after each updateUserBehavior; turns a tap too
     * short to charge the gauge into a pass.
     */
    private boolean shootPressed;
    
    /**
     * Ticks during which fire is ignored after the computer wins the ball; setState(0) sets -1,
     * which enables fire.
     */
    private int kickCooldown;
    /**
     * Ticks before a key press may skip a restart animation, set to 256 by setState.
     */
    private int actionTimer;
    /**
     * True when any key went down since the last update; renderFrame clears it after each update.
     */
    private boolean inputPressed;
    
    /**
     * Four records of x, y, phase timer and active flag, indexed slot * 4.
     */
    private int[] powerUps;          // 4 power-up slots x 4 fields
    /**
     * Icon animation frame 0 or 1 used for powerUpImages.
     */
    private int powerUpFrame;
    private int powerUpTimer;
    /**
     * Player stopped by a freeze; updatePlayers and the behaviour methods skip it and drawScene
     * draws freezeImage in its place.
     */
    private int[] frozenPlayer;
    /**
     * Ticks the freeze lasts, 5120 when set; frozenPlayer is released once it goes negative.
     */
    private int frozenTimer;
    
    /**
     * Side whose carrier released fire holding the lightning mode (actionMode 2); updateGame
     * enters state 6 while that side still holds the ball. -1 when there is no request.
     */
    private int pendingSide;
    private int pendingOtherSide;
    /**
     * Ticks the lightning run has lasted; the run ends after 7168.
     */
    private int lightningTime;
    
    /**
     * Four animation frames of the lightning nodes.
     */
    private Image[] lightningImages;
    /**
     * Last three ball positions of the lightning run, newest first; a point is pushed each time
     * the ball turns.
     */
    private int[][] trailPoints;
    /**
     * Screen positions of trailPoints, filled in drawScene before the lines are drawn.
     */
    private int[][] trailScreen;
    /**
     * Current lightning node frame, 0 to 3.
     */
    private int lightningFrame;
    private int lightningTimer;
    /**
     * Ticks a mode-0 ball has been loose; after 2048 the ball returns to the plain mode.
     */
    private int looseBallTimer;
    
    /**
     * Camera origin in world units (tileX << 10, tileY << 10), recomputed each time drawScene
     * runs.
     */
    private int camX;
    private int camY;
    /**
     * Scratch world offsets from the camera origin, converted to screen positions in drawScene.
     */
    private int relX;
    private int relY;
    /**
     * Set when the tile scan meets the first visible piece of the far side wall; the pieces are
     * then drawn after the sprites.
     */
    private boolean bannerShown;
    /**
     * Same for the wall at the far y end, drawn after the sprites.
     */
    private boolean bannerTwoShown;
    /**
     * Screen position of the first far-side wall piece found by the scan.
     */
    private int bannerX;
    /**
     * Screen position of the first end-wall piece found by the scan.
     */
    private int bannerTwoX;
    private int bannerY;
    private int bannerTwoY;
    
    /**
     * Y tile of the first far-side piece, advanced by four per drawn piece until the end of the
     * 40-tile side.
     */
    private int bannerCount;
    /**
     * X tile of the first end-wall piece, advanced by four per piece until the 20-tile width is
     * covered.
     */
    private int bannerTwoCount;
    
    /**
     * Scratch fields for drawScene's tile loops, reused afterwards as screen coordinates and HUD
     * counters, so they carry nothing between draws.
     */
    private int loopCol;
    private int rowIndex;
    private int rowOffsetX;
    private int rowOffsetY;
    
    /**
     * Tile coordinates computed per cell in the scan; cellRowIdx holds the x tile and cellColIdx
     * the y tile.
     */
    private int cellRowBase;
    private int cellColBase;
    private int cellRowIdx;
    private int cellColIdx;
    
    /**
     * Loop index and record offset used by updatePowerUps.
     */
    private int powerUpIdx;
    private int powerUpBase;
    /**
     * Side being processed; updatePlayers sets it per player and updateGame sets it before
     * updateUserBehavior, which reads curSide and otherSide instead of taking parameters.
     */
    private int curSide;
    private int otherSide;
    
    /**
     * HUD background drawn at the top, centred by scoreBarX; its height also places the up arrow.
     */
    private Image scoreBarImage;
    private int scoreBarX;
    
    /**
     * HUD y, from minus the font height (hidden) to 0, animated by updateGame.
     */
    private int digitY;
    /**
     * Ticks since the HUD last switched between clock and score.
     */
    private int hudSwapTimer;
    /**
     * True while the HUD shows the score, false while it shows the clock.
     */
    private boolean showScore;
    
    private short[][] iconPixels;    // 11x11 team icons
    
    /**
     * Nine loaded sounds, stored as Object and cast to Sound when played.
     */
    private Object[] sounds;
    /**
     * Passes caught in a row, up to five; the user's side earns 50 times the count for each.
     */
    private int comboCount;
    /**
     * Shadow drawn under players and power-ups.
     */
    private Image shadowObjectImage;
    /**
     * 10-bit scale applied to computer-side velocities, 1024 being full speed.
     */
    private int cpuSpeedScale;
    /**
     * Shown by the surrounding code while loading; loaded once by loadLoadingImage.
     */
    public Image loadingImage;
    /**
     * Set by startMatch so the intro sound plays only on the first frame of a new match.
     */
    private boolean newMatch;
    /**
     * True between starting a sound and its stop notification; while true playSound starts
     * nothing.
     */
    public boolean soundPlaying;
    
    /**
     * Lazily built 256-entry CRC-32 table shared by all instances.
     */
    private static long[] crcTable;
    
    /**
     * Load-once flags for loadImages: raw sprite blobs, shared images, ball sprites and goalkeeper
     * sprites.
     */
    private boolean spritesLoaded;
    private boolean imagesLoaded;
    private boolean ballSpritesLoaded;
    private boolean goalLoaded;
    /**
     * Compact sprite images kept in memory so loadImages can re-colour them for each match.
     */
    private byte[][] spriteBlobs;
    
    // length of one half in 1/1024 s ticks
    private static final int ROUND_TIME = 0x2D000;
    
    /**
     * Sets the direction tables and loading flags and loads only the loading image; match arrays
     * are allocated later by loadLevelAssets, which must run before startMatch or restoreState.
     */
    public PenaltyShootout()
    {
        this.formationCoords = new int[]
        {
            9728, 19456, 8192, 18944, 11264, 18944, 6656, 19968, 12800, 19968
        };
        
        // Ball offsets are not centred on the player: facing 2, for example, puts the ball 1024
        // units along +x and 365 along +y from the holder.
        this.dirDx = new int[] { 365, 831, 1024, 831, 365, -99, -293, -99 };
        this.dirDy = new int[] { -293, -99, 365, 831, 1024, 831, 365, -99 };
        
        this.dirVectors = new int[][]
        {
            { 0, -1024 }, { 724, -724 }, { 1024, 0 }, { 724, 724 }, { 0, 1024 }, { -724, 724 }, { -1024, 0 }, { -724, -724 }
        };
        
        // Only the outer array exists here; its two entries start null, meaning no side has a
        // steered player.
        this.sideCarriers = new int[ 2 ][];
        this.hudBaseX = 0;
        this.hudCursorX = 0;
        this.bannerTwoCount = 0;
        this.spritesLoaded = false;
        this.imagesLoaded = false;
        this.ballSpritesLoaded = false;
        this.goalLoaded = false;
        
        // Garbage collection is requested around larger allocations throughout loading.
        System.gc();
    
        this.loadLoadingImage();
        
        System.gc();
    }
    
    public final void setCpuSpeedPercent( int percent )  // set the CPU movement scale from a percentage
    {
        // Example: 90 gives 921 and 50 gives 512; updateCpuBehavior multiplies computer velocities
        // by this and shifts right by 10.
        this.cpuSpeedScale = percent * 1024 / 100;  // percent to 10-bit fixed-point scale
    }
    
    public final void loadLoadingImage()             // lazily load the loading image
    {
        if( this.loadingImage == null )              // only load once
        {
            try
            {
                // The path starts at the JAR root; on failure the field stays null, so a later
                // call tries again.
                this.loadingImage = Image.createImage( "/loading.png" );
            }
            catch( Exception e )                     // on error leave image null
            {
            }
        }
    }
    
    public final void playSound( Object sound )      // start playing sound if sound enabled and not already playing
    {
        if( sound != null )                          // guard against null sound
        {
            try
            {
                // soundEnabled is inherited. Only one sound plays at a time: soundPlaying is set
                // here and cleared only by soundStateChanged, so a sound requested during playback
                // is dropped, not queued.
                if( soundEnabled && !this.soundPlaying )  // check sound enabled flag and no current playback
                {
                    ( (Sound) sound ).play( 1 );     // play sound once
                    this.soundPlaying = true;        // mark sound as playing
                }
            }
            catch( Exception e )
            {
            }
        }
    }
    
    public final void soundStateChanged( Sound sound, int state )  // sound listener: reset playback flag when sound stops
    {
        // State 1 is the Nokia Sound API's stopped state, after which a new sound may start.
        if( state == 1 )
        {
            this.soundPlaying = false;
        }
    }
    
    public final void loadSounds()                   // load and initialize all wav sounds from resources
    {
        // Fills the nine slots in order from 0.wav to 8.wav; an exception ends the loop, leaving
        // that slot and all later ones null, which playSound tolerates.
        this.sounds = new Object[ 9 ];
        
        int soundIndex = 0;
        
        try
        {
            while( soundIndex < 9 )
            {
                // Each resource starts with a four-byte big-endian length (readInt) followed by
                // that many WAV bytes, copied one read at a time.
                byte[] buf = new byte[ 1 ];       // per-byte read buffer
                
                // The name has no leading slash, so it resolves relative to this class's package.
                InputStream resource = this.getClass().getResourceAsStream( soundIndex + ".wav" );
                DataInputStream stream = new DataInputStream( resource );  // open sound resource stream
                
                byte[] data = new byte[ stream.readInt() ];  // read sound byte length header
                
                for( int i = 0; i < data.length; i++ ) // copy wav bytes into memory
                {
                    stream.read( buf );
                    
                    data[ i ] = buf[ 0 ];
                }
                
                resource.close();
                
                System.gc();
                
                // Format 5 is the WAV format of the Nokia Sound API, and registering this canvas
                // as listener lets soundStateChanged see each stop.
                this.sounds[ soundIndex ] = new Sound( data, 5 );  // WAV format
                ( (Sound) this.sounds[ soundIndex ] ).setSoundListener( this );  // register sound listener
                
                System.gc();
                
                soundIndex++;
            }
        }
        catch( Exception e )
        {
        }
    }
    
    /**
     * Unlike startMatch and restoreState, which also reseed the gravel, this only empties the map.
     */
    public final void clearTiles()                   // clear all background tile references and run gc
    {
        int col = 0;
        
        while( col < 40 )                            // loop over all 40 columns
        {
            for( int row = 0; row < 20; row++ )      // loop over all 20 rows per column
            {
                this.tileImages[col][row] = null;
            }
            
            col++;
        }
        
        System.gc();
    }
    
    public final void loadLevelAssets( Gauge gauge ) // allocate match state, load sounds and score digits
    {
        // Allocates every per-match array once; startMatch and restoreState then fill them and
        // rely on these sizes (ten players of 13 fields, two sides of nine teamInfo fields, four
        // power-ups of four fields).
        this.iconPixels = new short[ 2 ][];
        this.tileImages = new Image[ 40 ][ 20 ];
        this.trailPoints = new int[ 3 ][ 2 ];
        this.trailScreen = new int[ 3 ][ 2 ];
        this.powerUps = new int[ 16 ];
        this.nearSideWalls = new Image[ 10 ];
        this.farEndWalls = new Image[ 5 ];
        this.resultDigits = new byte[ 2 ][ 6 ];  // two 6-digit number buffers
        this.drawOrder = new int[ 15 ][ 2 ];     // ball + 4 power-ups + 10 players
        this.clockDigits = new byte[ 4 ];
        this.scoreDigits = new byte[ 4 ];
        this.scoreStats = new int[ 4 ];
        this.players = new int[ 10 ][ 13 ];      // 13 fields per player
        this.playerSlots = new int[ 2 ][ 5 ][];
        this.teamInfo = new int[ 2 ][ 9 ];
        
        // wire the five slot records of each side onto the matching player rows
        for( int i = 0; i < 2; i++ )
        {
            for( int o = 0; o < 5; o++ )
            {
                // Rows are shared: playerSlots[1][2] is players[7], and fields 11 and 10 record
                // side and slot so encodePlayer can rebuild the row index.
                this.playerSlots[ i ][ o ] = this.players[ ( i * 5 ) + o ];
                this.playerSlots[ i ][ o ][ 11 ] = i;
                this.playerSlots[ i ][ o ][ 10 ] = o;
            }
        }
        
        System.gc();
        
        this.loadSounds();
        
        // The menu reuses the second sound, which also marks goals and wins; it is null if
        // loadSounds stopped before it.
        app.menuSound = this.sounds[ 1 ];
        
        // Nine codes are registered in this order; while paused, keyPressed acts on matchCheat
        // results 0 to 8.
        registerCheat("bscheatft");
        registerCheat("bscheatht");
        registerCheat("bscheatfl");
        registerCheat("bscheatfr");
        registerCheat("bscheattp");
        registerCheat("bscheatli");
        registerCheat("bscheattb");
        registerCheat("bscheatc2");
        registerCheat("bscheatc1");
        
        // collect the 10 digit glyphs and the colon
        this.digitImages = new Image[ 10 ];
        this.digitWidth = 0;
        
        // customDigits chooses between glyphs taken from the app font and images read from
        // nums.mbi.
        if( !app.customDigits )
        {
            for( int digit = 0; digit < 10; digit++ )
            {
                for( int charIdx = 0; charIdx < BaseCanvas.app.fontChars.length; charIdx++ )
                {
                    // Takes the first font entry whose character string contains the digit; the
                    // width check below dereferences that image, so each digit must be present in
                    // the font.
                    if( BaseCanvas.app.fontChars[ charIdx ].indexOf( "" + digit ) != -1 )
                    {
                        this.digitImages[ digit ] = BaseCanvas.app.fontImages[ charIdx ];
                        break;
                    }
                }
                
                if( this.digitImages[ digit ].getWidth() > this.digitWidth )
                {
                    this.digitWidth = this.digitImages[ digit ].getWidth();
                }
            }
            
            for( int charIdx = 0; charIdx < BaseCanvas.app.fontChars.length; charIdx++ )
            {
                if( BaseCanvas.app.fontChars[ charIdx ].indexOf( ":" ) != -1 )
                {
                    this.colonImage = BaseCanvas.app.fontImages[ charIdx ];
                    break;
                }
            }
        }
        else
        {
            try
            {
                // nums.mbi holds eleven length-prefixed images in the compact format
                // createPngImage reads: digits 0 to 9, then the colon.
                DataInputStream stream = new DataInputStream( this.getClass().getResourceAsStream( "/nums.mbi" ) );
                
                for( int digit = 0; digit < 11; digit++ )
                {
                    byte[] bytes = new byte[ stream.readInt() ];
                    
                    for( int i = 0; i < bytes.length; i++ )
                    {
                        bytes[ i ] = stream.readByte();
                    }
                    
                    if( digit != 10 )
                    {
                        this.digitImages[ digit ] = createPngImage( bytes );
                        
                        if( this.digitImages[ digit ].getWidth() > this.digitWidth )
                        {
                            this.digitWidth = this.digitImages[ digit ].getWidth();
                        }
                    }
                    else
                    {
                        this.colonImage = createPngImage( bytes );
                    }
                }
                
                stream.close();
            }
            catch( Exception e )
            {
            }
        }
        System.gc();
        
        this.separatorWidth = textWidth( texts[ 6 ] ) >> 1;    // half the score separator width
        
        int separatorHalfH = textHeight( texts[ 6 ] ) >> 1;    // half the score separator height
        
        // [start, end, delta] for the left score x, the right score x and the separator y
        this.textOffsets = new int[]
        {
            -this.digitWidth,
            88 - this.separatorWidth - 3 - this.digitWidth,
            0,
            176 + this.digitWidth,
            88 + this.separatorWidth + 3,
            0,
            208,
            104 - separatorHalfH,
            0
        };
        
        // delta = end - start
        for( int i = 0; i < 3; i++ )
        {
            // Example: with digitWidth 8 and separatorWidth 4, the left score runs from -8 to 88 -
            // 4 - 3 - 8 = 73, a delta of 81; the separator drops from y 208 to 104 minus half its
            // height.
            this.textOffsets[ i * 3 + 2 ] = this.textOffsets[ i * 3 + 1 ] - this.textOffsets[ i * 3 ];
        }
        
        // Offset 20 selects the third ten-value layout of formationLayouts for both formations:
        // slot 0 at mid-width on the goal line and four outfield slots.
        this.loadFormation( this.userFormation, 20 );
        this.loadFormation( this.cpuFormation, 20 );
        System.gc();
    }
    
    public final void layoutMenu()                   // prepare menu labels: allocate array, wrap each, measure
    {
        if( this.menuLabels == null )
        {
            this.menuLabels = new String[ 3 ];
        }
        
        // 176 is the screen width: the title and texts[7] to texts[9] become the result screen's
        // heading and bonus labels, and texts[0] to texts[5] are wrapped in place.
        this.titleText = wrapText( texts[ 10 ], 176 );
        this.maxLabelHeight = 0;
        
        for( int i = 0; i < this.menuLabels.length; i++ )
        {
            this.menuLabels[ i ] = wrapText( texts[ 7 + i ], 176 );
            
            if( textHeight( this.menuLabels[ i ] ) > this.maxLabelHeight )
            {
                this.maxLabelHeight = textHeight( this.menuLabels[ i ] );
            }
        }
        
        this.titleHeight = textHeight( this.titleText );
        
        for( int i = 0; i < 6; i++ )
        {
            texts[ i ] = wrapText( texts[ i ], 176 );
        }
    }
    
    public final void restoreState( byte[] data, Gauge gauge )  // deserialize game state from save data buffer
    {
        // Fields below must be read in exactly the order saveState writes them; a mismatch shifts
        // every later value.
        this.loadLoadingImage();
        this.setCpuSpeedPercent( 90 );
        
        try
        {
            ByteArrayInputStream inStream = new ByteArrayInputStream( data );
            DataInputStream din = new DataInputStream( inStream );
            
            this.gameState = din.readInt();
            this.stateTimer = din.readInt();
            this.lastState = din.readInt();
            
            int idx;
            int j;
            
            for( idx = 0; idx < this.players.length; idx++ )  // load 10 players x 13 fields
            {
                for( j = 0; j < this.players[ idx ].length; j++ )
                {
                    this.players[ idx ][ j ] = din.readInt();
                }
            }
            
            // Player references are stored as side * 5 + slot, or -1 for null; resolvePlayer maps
            // them back onto the shared rows, so identity tests such as players[idx] ==
            // frozenPlayer still work after loading.
            this.targetPlayer = this.resolvePlayer( din.readInt() );
            this.controlledPlayer = this.resolvePlayer( din.readInt() );
            this.previousOwner = this.resolvePlayer( din.readInt() );
            this.passReceiver = this.resolvePlayer( din.readInt() );
            this.frozenPlayer = this.resolvePlayer( din.readInt() );
            this.frozenTimer = din.readInt();
            
            for( idx = 0; idx < this.teamInfo.length; idx++ )  // load team info fields (9) per side
            {
                for( j = 0; j < this.teamInfo[ idx ].length; j++ )
                {
                    this.teamInfo[ idx ][ j ] = din.readInt();
                }
                
                // sideCarriers follow each side's nine teamInfo fields, matching the write order
                // in saveState.
                this.sideCarriers[ idx ] = this.resolvePlayer( din.readInt() );
            }
            
            this.passTimer = din.readInt();
            this.scoringSide = din.readInt();
            this.kickoffSide = din.readInt();
            this.passSide = din.readInt();
            this.startSide = din.readInt();
            this.userSide = din.readInt();
            this.roundNumber = din.readInt();
            this.roundTimer = din.readInt();
            this.ballX = din.readInt();
            this.ballY = din.readInt();
            this.actionMode = din.readInt();
            this.prevBallX = din.readInt();
            this.prevBallY = din.readInt();
            this.ballVelX = din.readInt();
            this.ballVelY = din.readInt();
            this.ballSpeed = din.readInt();
            this.animFrame = din.readInt();
            this.flightTimer = din.readInt();
            this.passInFlight = din.readBoolean();
            this.comboCount = din.readInt();
            this.looseBallTimer = din.readInt();
            
            for( idx = 0; idx < 16; idx++ )          // load 4 power-ups x 4 fields
            {
                this.powerUps[ idx ] = din.readInt();
            }
            
            for( idx = 0; idx < 4; idx++ )           // load 4 score stats
            {
                this.scoreStats[ idx ] = din.readInt();
            }
            
            this.showArrow = din.readBoolean();
            this.arrowDx = din.readInt();
            this.arrowDy = din.readInt();
            this.pendingSide = din.readInt();
            this.pendingOtherSide = din.readInt();
            // Gauge, tap and key state are not saved, so they are reset here instead of read.
            this.powerGauge = -1;                    // hide the power gauge
            this.shootPressed = false;
            
            for( idx = 0; idx < this.keysHeld.length; idx++ )  // clear all key held flags
            {
                this.keysHeld[ idx ] = false;
            }
            
            // Sprites are re-coloured with the saved colour sets; loadImages also loads the shared
            // images on first use.
            this.loadImages( gauge, 0, 70, this.teamInfo[ 0 ][ 7 ], this.teamInfo[ 1 ][ 7 ] );  // load images with the team colours
            
            // The tile map is not saved: gravel is reseeded at random and only the centre spot is
            // placed as before.
            for( idx = 0; idx < 40; idx++ )          // clear all tile slots
            {
                for( j = 0; j < 20; j++ )
                {
                    this.tileImages[ idx ][ j ] = null;
                }
            }
            
            for( idx = 0; idx < 10; idx++ )          // seed 10 random gravel tiles
            {
                int col = this.randomInt( 36 ) + 1;
                int row = this.randomInt( 18 ) + 1;
                this.tileImages[ col ][ row ] = this.overlayImages[ 0 ];
            }
            
            this.tileImages[ 20 ][ 9 ] = this.overlayImages[ 1 ];  // centre spot
            // deltaTime 0 lets buildDrawList and updateCamera position the view without advancing
            // the ball.
            this.buildDrawList();
            this.deltaTime = 0;
            this.updateCamera();
            din.close();
        }
        catch( Exception e )
        {
        }
        // Runs after the try block, so the gauge completes whether or not every field was read.
        gauge.setValue( 100 );
    }
    
    public final int[] resolvePlayer( int index )    // return player array by index or null if -1
    {
        if( index == -1 )
        {
            return null;
        }
        else
        {
            return this.players[ index ];
        }
    }
    
    public final byte[] saveState( Gauge gauge )     // serialize current game state to byte array for persistence
    {
        try
        {
            gauge.setValue( 5 );
            
            int idx;
            int j;
            
            // Values are written as big-endian ints and booleans by DataOutputStream, in the
            // sequence restoreState reads.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );
            
            dos.writeInt( this.gameState );
            dos.writeInt( this.stateTimer );
            dos.writeInt( this.lastState );
            
            for( idx = 0; idx < this.players.length; idx++ )
            {
                for( j = 0; j < this.players[ idx ].length; j++ )
                {
                    dos.writeInt( this.players[ idx ][ j ] );
                }
            }
            
            // Five player references go out as ids; hoverPlayer is not saved because updatePlayers
            // recomputes it.
            dos.writeInt( this.encodePlayer( this.targetPlayer ) );
            dos.writeInt( this.encodePlayer( this.controlledPlayer ) );
            dos.writeInt( this.encodePlayer( this.previousOwner ) );
            dos.writeInt( this.encodePlayer( this.passReceiver ) );
            dos.writeInt( this.encodePlayer( this.frozenPlayer ) );
            dos.writeInt( this.frozenTimer );
            
            for( idx = 0; idx < this.teamInfo.length; idx++ )  // save team info fields (9) per side
            {
                for( j = 0; j < this.teamInfo[ idx ].length; j++ )
                {
                    dos.writeInt( this.teamInfo[ idx ][ j ] );
                }
                
                dos.writeInt( this.encodePlayer( this.sideCarriers[ idx ] ) );
            }
            
            dos.writeInt( this.passTimer );
            dos.writeInt( this.scoringSide );
            dos.writeInt( this.kickoffSide );
            dos.writeInt( this.passSide );
            dos.writeInt( this.startSide );
            dos.writeInt( this.userSide );
            dos.writeInt( this.roundNumber );
            dos.writeInt( this.roundTimer );
            dos.writeInt( this.ballX );
            dos.writeInt( this.ballY );
            dos.writeInt( this.actionMode );
            dos.writeInt( this.prevBallX );
            dos.writeInt( this.prevBallY );
            dos.writeInt( this.ballVelX );
            dos.writeInt( this.ballVelY );
            dos.writeInt( this.ballSpeed );
            dos.writeInt( this.animFrame );
            dos.writeInt( this.flightTimer );
            dos.writeBoolean( this.passInFlight );
            dos.writeInt( this.comboCount );
            dos.writeInt( this.looseBallTimer );
            
            for( idx = 0; idx < 16; idx++ )          // save 4 power-ups x 4 fields
            {
                dos.writeInt( this.powerUps[ idx ] );
            }
            
            for( idx = 0; idx < 4; idx++ )           // save 4 score stats
            {
                dos.writeInt( this.scoreStats[ idx ] );
            }
            
            dos.writeBoolean( this.showArrow );
            dos.writeInt( this.arrowDx );
            dos.writeInt( this.arrowDy );
            dos.writeInt( this.pendingSide );
            dos.writeInt( this.pendingOtherSide );
            dos.flush();
            dos.close();
            
            gauge.setValue( 50 );
            
            // Any write failure returns null instead, so callers must handle a null array.
            return bos.toByteArray();
        }
        catch( Exception e )                         // on error return null
        {
            return null;
        }
    }
    
    public final int encodePlayer( int[] player )    // encode player array to compact id (side*5+slot) or -1 if null
    {
        if( player == null )
        {
            return -1;
        }
        else
        {
            // Example: side 1, slot 2 gives 7, the row index of that player in players.
            return ( player[ 11 ] * 5 ) + player[ 10 ];  // side in field 11, slot in field 10
        }
    }
    
    public final void startMatch( int side, Gauge gauge )  // set up a new match: colours, pitch, players, clock
    {
        this.newMatch = true;
        this.loadLoadingImage();
        this.setCpuSpeedPercent( 90 );
        
        this.sideCarriers[ 0 ] = null;
        this.sideCarriers[ 1 ] = null;
        this.targetPlayer = null;
        this.hoverPlayer = null;
        this.controlledPlayer = null;
        this.previousOwner = null;
        
        if( side < 4 )                               // a colour was picked for the user's team
        {
            this.userSide = side / 2;                // 0..3 maps to 0,0,1,1
            
            // The picked colour set is stored as teamInfo[userSide][7], which loadImages uses for
            // that side's sprites and icon.
            this.teamInfo[ this.userSide ][ 7 ] = side;
            
            int other = 0;                           // pick a different colour for the opponent
            
            if( this.userSide == 0 )
            {
                other = 1;
            }
            
            // Copying the user's colour first forces at least one draw; the loop repeats until
            // randomInt(4) yields a different set.
            this.teamInfo[ other ][ 7 ] = this.teamInfo[ this.userSide ][ 7 ];
            
            while( this.teamInfo[ other ][ 7 ] == this.teamInfo[ this.userSide ][ 7 ] )
            {
                this.teamInfo[ other ][ 7 ] = this.randomInt( 4 );
            }
        }
        else
        {
            // random colours, no user side
            this.userSide = -1;
            this.teamInfo[ 0 ][ 7 ] = this.randomInt( 4 );
            this.teamInfo[ 1 ][ 7 ] = this.teamInfo[ 0 ][ 7 ];
            
            // With userSide -1 both sides get the computer formation, and the user-only bonuses
            // and arrows stay off.
            while( this.teamInfo[ 1 ][ 7 ] == this.teamInfo[ 0 ][ 7 ] )
            {
                this.teamInfo[ 1 ][ 7 ] = this.randomInt( 4 );
            }
        }
        
        // Decodes the sprites in the chosen colours before positions are set, moving the gauge
        // from 0 to 70.
        this.loadImages( gauge, 0, 70, this.teamInfo[ 0 ][ 7 ], this.teamInfo[ 1 ][ 7 ] );
        
        // dress the pitch: random gravel patches plus the centre spot
        int col = 0;
        
        while( col < 40 )
        {
            for( int row = 0; row < 20; row++ )
            {
                this.tileImages[ col ][ row ] = null;
            }
            
            col++;
        }
        
        // Ten gravel patches away from the first row and column; a repeated cell just overwrites
        // the same patch.
        for( int i = 0; i < 10; i++ )
        {
            int gravelCol = this.randomInt( 36 ) + 1;
            int gravelRow = this.randomInt( 18 ) + 1;
            
            this.tileImages[ gravelCol ][ gravelRow ] = this.overlayImages[ 0 ];
        }
        
        // Placed after the gravel so the centre spot wins any overlap.
        this.tileImages[ 20 ][ 9 ] = this.overlayImages[ 1 ];
        
        for( int i = 0; i < 4; i++ )
        {
            this.scoreStats[ i ] = 0;
        }
        
        this.controlledPlayer = null;
        this.targetPlayer = null;
        this.powerGauge = -1;
        
        // kickoffSide and startSide both record the coin toss; startSide stays fixed so
        // updateRound can give the second-half kickoff to the other side.
        this.kickoffSide = this.randomInt( 2 );
        
        if( this.kickoffSide == 1 )
        {
            this.startSide = 1;
        }
        else
        {
            this.startSide = 0;
        }
        
        // Side 0 attacks toward y = 0 (facing 0) and side 1 toward the far end (facing 4);
        // updateRound swaps these at half time.
        this.teamInfo[ 0 ][ 0 ] = 0;
        this.teamInfo[ 1 ][ 0 ] = 4;
        
        this.teamInfo[ 0 ][ 2 ] = 0;                 // score 0 - 0
        this.teamInfo[ 1 ][ 2 ] = 0;
        // Resetting the clock and calling updateRound with deltaTime 0 fills clockDigits with 6:00
        // before the first frame.
        this.roundTimer = 0;
        this.deltaTime = 0;
        this.roundNumber = 0;
        this.updateRound();
        
        // Just off the centre spot; during the walk-in (state 1) the kicker takes it once within
        // one tile.
        this.ballX = 10533;
        this.ballY = 20773;
        
        // place all ten players on their starting spots
        for( int i = 0; i < 10; i++ )
        {
            this.players[ i ][ 8 ] = 0;              // zero velocity x
            this.players[ i ][ 9 ] = 0;              // zero velocity y
            this.players[ i ][ 2 ] = 0;              // zero animation state
            this.players[ i ][ 3 ] = 0;              // zero animation timer
            
            if( i < 5 )                              // mirrored formation for side 0
            {
                this.players[ i ][ 0 ] = 19456 - this.formationCoords[ i * 2 ];
                this.players[ i ][ 1 ] = 39936 - this.formationCoords[ ( i * 2 ) + 1 ] + 1024;
            }
            else
            {
                this.players[ i ][ 0 ] = this.formationCoords[ ( i - 5 ) * 2 ];
                this.players[ i ][ 1 ] = this.formationCoords[ ( ( i - 5 ) * 2 ) + 1 ] - 1024;
            }
        }
        
        this.buildDrawList();
        this.centerCamera( this.ballX, this.ballY );
        // Power-ups are live from kickoff; actionMode 4 is the plain ball.
        this.spawnPowerUps();
        this.actionMode = 4;
        // The match opens with the team introduction, which chains to the kickoff message and the
        // walk-in.
        this.setState( 20 );                         // show the team introduction
        gauge.setValue( 100 );
    }
    
    public final boolean isInPlay()                  // true while the game is in open play
    {
        if( this.gameState == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public final void keyPressed( int keyCode )      // handle key presses: cheats while paused, otherwise movement/actions
    {
        super.keyPressed( keyCode );
        
        if( this.paused )
        {
            // While paused, keys feed the code matcher. Result 0 puts the clock at the end of the
            // second half, so the next updateRound ends the match; 1 ends the current half the
            // same way.
            int cheat = matchCheat( keyCode );
            
            if( cheat == 0 )
            {
                this.roundNumber = 1;
                this.roundTimer = ROUND_TIME;
                return;
            }
            
            if( cheat == 1 )
            {
                this.roundTimer = ROUND_TIME;
                return;
            }
            
            // Result 6 hands the ball to the user's steered player as a tackle would; it reads
            // sideCarriers[userSide], so it expects a user side with a steered player.
            if( cheat == 6 )
            {
                int side = this.userSide;
                int other = 0;
                
                if( this.userSide == 0 )
                {
                    other = 1;
                }
                
                this.takeBall( side, other, this.sideCarriers[ this.userSide ] );
                this.chooseBestSlot( other );
                this.teamInfo[ other ][ 1 ] = 5;
                this.teamInfo[ other ][ 3 ] = 512;
                this.sideCarriers[ this.userSide ][ 6 ] = -1;
                this.keysHeld[ 8 ] = false;
                this.comboCount = 0;
                return;
            }
            
            // Results 7 and 8 slow the computer side to half speed or stop it.
            if( cheat == 7 )
            {
                this.setCpuSpeedPercent( 50 );
                return;
            }
            
            if( cheat == 8 )
            {
                this.setCpuSpeedPercent( 0 );
                return;
            }
            
            // Results 2 to 5 give the carrier's side a power-up mode directly, 0, 1, 3 and 2 in
            // that order.
            if( this.controlledPlayer != null )
            {
                if( cheat == 2 )
                {
                    this.teamInfo[ this.controlledPlayer[ 11 ] ][ 8 ] = 0;
                    this.actionMode = 0;
                    return;
                }
                
                if( cheat == 3 )
                {
                    this.teamInfo[ this.controlledPlayer[ 11 ] ][ 8 ] = 1;
                    this.actionMode = 1;
                    return;
                }
                
                if( cheat == 4 )
                {
                    this.teamInfo[ this.controlledPlayer[ 11 ] ][ 8 ] = 3;
                    this.actionMode = 3;
                    return;
                }
                
                if( cheat == 5 )
                {
                    this.teamInfo[ this.controlledPlayer[ 11 ] ][ 8 ] = 2;
                    this.actionMode = 2;
                }
            }
            
            return;
        }
        else
        {
            // Outside screen mode 2 the base class has already handled the key.
            if( this.screenMode != 2 )
            {
                return;
            }
            
            int gameAction = this.getGameAction( keyCode );
            
            // Any press counts as input for actionTimerExpired, which lets players skip restart
            // animations.
            this.inputPressed = true;
            
            // Outside kickoffs and goal kicks, keys set direction flags; fire is accepted only in
            // open play and once kickCooldown is negative, so just after the computer wins the
            // ball fire is ignored.
            if( this.gameState != 3 && this.gameState != 4 )
            {
                if( gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )
                {
                    this.keysHeld[ 5 ] = true;
                    return;
                }
                
                if( gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )
                {
                    this.keysHeld[ 1 ] = true;
                    return;
                }
                
                if( gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2 )
                {
                    this.keysHeld[ 7 ] = true;
                    return;
                }
                
                if( gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 )
                {
                    this.keysHeld[ 3 ] = true;
                    return;
                }
                
                if( ( gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ) && this.gameState == 0 && this.kickCooldown < 0 )
                {
                    this.keysHeld[ 8 ] = true;
                    this.shootPressed = true;
                    return;
                }
                
                if( keyCode == Canvas.KEY_NUM1 )
                {
                    this.keysHeld[ 6 ] = true;
                    return;
                }
                
                if( keyCode == Canvas.KEY_NUM3 )
                {
                    this.keysHeld[ 0 ] = true;
                    return;
                }
                
                if( keyCode == Canvas.KEY_NUM7 )
                {
                    this.keysHeld[ 4 ] = true;
                    return;
                }
                
                if( keyCode == Canvas.KEY_NUM9 )
                {
                    this.keysHeld[ 2 ] = true;
                    return;
                }
                
                if( keyCode == Canvas.KEY_NUM0 )
                {
                    this.keysHeld[ 9 ] = true;
                }
            }
            else
            {
                // During states 3 and 4 only left, right and fire act, and only while a receiver
                // is highlighted for the user.
                if( this.hoverPlayer != null )
                {
                    if( gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )
                    {
                        this.keysHeld[ 5 ] = true;
                        return;
                    }
                    
                    if( gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )
                    {
                        this.keysHeld[ 1 ] = true;
                        return;
                    }
                    
                    if( gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 )
                    {
                        this.keysHeld[ 8 ] = true;
                    }
                }
            }
            
            return;
        }
    }
    
    public final void keyReleased( int keyCode )     // clear the matching keysHeld flag on key release
    {
        // Releases are not filtered by pause or screen mode, unlike presses.
        int gameAction = this.getGameAction( keyCode );
        
        if( gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )
        {
            this.keysHeld[ 5 ] = false;
            return;
        }
        
        if( gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )
        {
            this.keysHeld[ 1 ] = false;
            return;
        }
        
        if( gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2 )
        {
            this.keysHeld[ 7 ] = false;
            return;
        }
        
        if( gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 )
        {
            this.keysHeld[ 3 ] = false;
            return;
        }
        
        // Clearing fire is what ends a gauge charge: updateUserBehavior passes or shoots on the
        // first update that sees keysHeld[8] false with the gauge running.
        if( gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 )
        {
            this.keysHeld[ 8 ] = false;
            return;
        }
        
        if( keyCode == Canvas.KEY_NUM1 )
        {
            this.keysHeld[ 6 ] = false;
        }
        else if( keyCode == Canvas.KEY_NUM3 )
        {
            this.keysHeld[ 0 ] = false;
        }
        else if( keyCode == Canvas.KEY_NUM7 )
        {
            this.keysHeld[ 4 ] = false;
        }
        else if( keyCode == Canvas.KEY_NUM9 )
        {
            this.keysHeld[ 2 ] = false;
        }
        else if( keyCode == Canvas.KEY_NUM0 )
        {
            this.keysHeld[ 9 ] = false;
        }
    }
    
    public final void updateGame()                   // per-frame game update: dispatches based on game state
    {
        // Kept so the end of the frame can tell whether the ball moved and advance its spin frame.
        this.prevBallX = this.ballX;
        this.prevBallY = this.ballY;
        
        if( this.slideTimer > 0 )
        {
            this.slideTimer -= this.deltaTime;
        }
        
        // The HUD switches between clock and score every 10240 ticks; after each switch the digits
        // stay hidden for 512 ticks and slide down over 1024. Example: at 1024 ticks digitY is
        // half the font height above the top.
        if( this.hudSwapTimer > 10240 )
        {
            this.hudSwapTimer = 0;
            this.digitY = -app.fontHeight;
            this.showScore = !this.showScore;
        }
        else
        {
            this.hudSwapTimer += this.deltaTime;
            
            if( this.hudSwapTimer < 512 )
            {
                this.digitY = -app.fontHeight;
            }
            else if( this.hudSwapTimer < 1536 )
            {
                this.digitY = ( app.fontHeight * ( this.hudSwapTimer - 512 ) >> 10 ) - app.fontHeight;
            }
            else
            {
                this.digitY = 0;
            }
        }
        
        this.updateScoreDigits();
        
        // Open play runs in a fixed order: possession is settled, then goalkeepers, formations and
        // both sides' behaviours, then updatePlayers moves everyone and resolves tackles and
        // pick-ups, and finally camera, draw order, clock and power-ups.
        if( this.gameState == 0 )
        {
            // The frozen player is released once its timer goes negative; setState also releases
            // it when leaving open play.
            if( this.frozenTimer > 0 )
            {
                this.frozenTimer -= this.deltaTime;
                
                if( this.frozenTimer < 0 )
                {
                    this.frozenPlayer = null;
                }
            }
            
            // If an opponent holds the ball while its side is not in state 0 (holding), takeBall
            // makes the possession official: that side switches to 0 and the user's side pauses
            // 512 ticks.
            if( this.userSide > -1 && this.controlledPlayer != null && this.controlledPlayer[ 11 ] != this.userSide )
            {
                int other = 0;
                
                if( this.userSide == 0 )
                {
                    other = 1;
                }
                
                if( this.teamInfo[ other ][ 1 ] != 0 )
                {
                    this.takeBall( other, this.userSide, this.controlledPlayer );
                    this.chooseBestSlot( this.userSide );
                }
            }
            
            // Goalkeepers run before the outfield behaviours, so a keeper winning the ball starts
            // its goal kick (state 4) within this frame.
            this.updateGoalkeeper( this.playerSlots[ 0 ][ 0 ], 0, 1 );
            this.updateGoalkeeper( this.playerSlots[ 1 ][ 0 ], 1, 0 );
            
            // With the user on side 0, side 0 gets userFormation and updateUserBehavior; in the
            // other branch side 0 is computer-controlled and side 1 goes through
            // updateUserBehavior whenever it has a steered player, whatever userSide holds.
            if( this.userSide == 0 )
            {
                this.steerFormation( this.userFormation, 0 );
                this.steerFormation( this.cpuFormation, 1 );
                this.curSide = 0;
                this.otherSide = 1;
                this.updateUserBehavior( this.sideCarriers[ 0 ] );
                this.updateCpuBehavior( this.sideCarriers[ 1 ], 1, 0 );
                
                // A behaviour may start a teleport pass (state 5); the rest of open-play
                // processing is skipped for that frame.
                if( this.gameState == 5 )
                {
                    this.showArrow = false;
                    this.updateCamera();
                    this.buildDrawList();
                    this.updateRound();
                    return;
                }
                
                // pendingSide is set by updateUserBehavior; the lightning run starts only while
                // that side still holds the ball, otherwise the request is cleared below.
                if( this.pendingSide != -1 && this.controlledPlayer[ 11 ] == this.pendingSide )
                {
                    this.setState( 6 );
                    return;
                }
                
                this.pendingSide = -1;
                this.updatePlayers();
            }
            else
            {
                this.steerFormation( this.cpuFormation, 0 );
                this.steerFormation( this.userFormation, 1 );
                this.updateCpuBehavior( this.sideCarriers[ 0 ], 0, 1 );
                
                if( this.sideCarriers[ 1 ] != null )
                {
                    this.curSide = 1;
                    this.otherSide = 0;
                    this.updateUserBehavior( this.sideCarriers[ 1 ] );
                }
                
                if( this.gameState == 5 )
                {
                    this.showArrow = false;
                    this.updateCamera();
                    this.buildDrawList();
                    this.updateRound();
                    return;
                }
                
                if( this.pendingSide != -1 && this.controlledPlayer[ 11 ] == this.pendingSide )
                {
                    this.setState( 6 );
                    return;
                }
                
                this.pendingSide = -1;
                this.updatePlayers();
            }
            
            // Mode 0 stays only while someone holds the ball; a loose ball in that mode returns to
            // the plain ball after 2048 ticks.
            if( this.actionMode == 0 )
            {
                if( this.controlledPlayer != null )
                {
                    this.looseBallTimer = 0;
                }
                else
                {
                    this.looseBallTimer += this.deltaTime;
                    
                    if( this.looseBallTimer > 2048 )
                    {
                        this.actionMode = 4;
                    }
                }
            }
            
            this.showArrow = false;
            this.updateCamera();
            
            // point an arrow at the off-screen player of interest
            if( this.userSide > -1 )
            {
                // While the user's side chases the ball (states 3 or 4) the arrow points from the
                // ball toward the steered player; while it holds the ball, from the carrier toward
                // the highlighted receiver. Either only when that player's sprite position falls
                // off the 176x208 screen.
                if( this.teamInfo[ this.userSide ][ 1 ] == 3 || this.teamInfo[ this.userSide ][ 1 ] == 4 )
                {
                    int dx = this.sideCarriers[ this.userSide ][ 0 ] - this.ballX;
                    int dy = this.sideCarriers[ this.userSide ][ 1 ] - this.ballY;
                    int viewX = this.sideCarriers[ this.userSide ][ 0 ] - ( this.tileX << 10 );
                    int viewY = this.sideCarriers[ this.userSide ][ 1 ] - ( this.tileY << 10 );
                    int drawX = this.isoOffsetX + ( ( ( viewX - viewY ) * 16 ) >> 10 ) + 9;
                    int drawY = this.isoOffsetY + ( ( ( viewX + viewY ) * 8 ) >> 10 ) - 12;
                    
                    if( drawX < 0 || drawX >= 176 || drawY < 0 || drawY >= 208 )
                    {
                        this.showArrow = true;
                        // (dx - dy, dx + dy) turns the world offset into screen axes, since the
                        // projection maps x - y to screen x and x + y to screen y.
                        this.arrowDx = dx - dy;
                        this.arrowDy = dx + dy;
                    }
                }
                else if( this.teamInfo[ this.userSide ][ 1 ] == 0 && this.hoverPlayer != null )
                {
                    int dx = this.hoverPlayer[ 0 ] - this.sideCarriers[ this.userSide ][ 0 ];
                    int dy = this.hoverPlayer[ 1 ] - this.sideCarriers[ this.userSide ][ 1 ];
                    int viewX = this.hoverPlayer[ 0 ] - ( this.tileX << 10 );
                    int viewY = this.hoverPlayer[ 1 ] - ( this.tileY << 10 );
                    int drawX = this.isoOffsetX + ( ( ( viewX - viewY ) * 16 ) >> 10 ) + 9;
                    int drawY = this.isoOffsetY + ( ( ( viewX + viewY ) * 8 ) >> 10 ) - 12;
                    
                    if( drawX < 0 || drawX >= 176 || drawY < 0 || drawY >= 208 )
                    {
                        this.showArrow = true;
                        this.arrowDx = dx - dy;
                        this.arrowDy = dx + dy;
                    }
                }
                
                if( this.arrowDx == 0 )
                {
                    this.showArrow = false;
                }
            }
            
            // A computer side still chasing the ball re-picks its chaser every 256 ticks as the
            // ball moves; chooseBestSlot resets the timer in field 4.
            if( this.userSide != 0 && this.teamInfo[ 0 ][ 1 ] == 3 )
            {
                this.teamInfo[ 0 ][ 4 ] += this.deltaTime;
                
                if( this.teamInfo[ 0 ][ 4 ] >= 256 )
                {
                    this.chooseBestSlot( 0 );
                }
            }
            
            if( this.userSide != 1 && this.teamInfo[ 1 ][ 1 ] == 3 )
            {
                this.teamInfo[ 1 ][ 4 ] += this.deltaTime;
                
                if( this.teamInfo[ 1 ][ 4 ] >= 256 )
                {
                    this.chooseBestSlot( 1 );
                }
            }
            
            this.buildDrawList();
            this.updateRound();
            this.updatePowerUps();
            
            // kickCooldown counts down below zero, which re-enables fire in keyPressed.
            if( this.kickCooldown >= 0 )
            {
                this.kickCooldown -= this.deltaTime;
            }
            
            if( this.previousOwner != null )
            {
                this.passTimer -= this.deltaTime;
                
                if( this.passTimer < 0 )
                {
                    this.previousOwner = null;
                }
            }
        }
        else if( this.gameState == 6 )
        {
            // Lightning run (state 6): direction keys steer the flying ball while the shooting
            // side stands still and celebrates.
            this.showArrow = false;
            
            // Node images cycle through four frames, one every 256 ticks.
            if( this.lightningTimer > 256 )
            {
                this.lightningTimer -= 256;
                this.lightningFrame++;
                
                if( this.lightningFrame > 3 )
                {
                    this.lightningFrame = 0;
                }
            }
            else
            {
                this.lightningTimer += this.deltaTime;
            }
            
            // Zero velocity and a long move timer (10000) keep the shooting side in place while
            // updatePlayers runs.
            for( int i = 0; i < 5; i++ )
            {
                this.playerSlots[ this.pendingSide ][ i ][ 8 ] = 0;
                this.playerSlots[ this.pendingSide ][ i ][ 9 ] = 0;
                this.playerSlots[ this.pendingSide ][ i ][ 5 ] = 10000;
            }
            
            // The defending keeper keeps working and may stop the ball, which leaves state 6
            // through takeBall and setState; the check below then skips the rest.
            this.updateGoalkeeper( this.playerSlots[ this.pendingOtherSide ][ 0 ], this.pendingOtherSide, this.pendingSide );
            
            if( this.gameState != 6 )
            {
                this.buildDrawList();
                return;
            }
            
            this.steerFormation( this.cpuFormation, this.pendingOtherSide );
            this.updateCpuBehavior( this.sideCarriers[ this.pendingOtherSide ], this.pendingOtherSide, this.pendingSide );
            this.updatePlayers();
            
            // Each direction flag set this frame pushes the trail back one point and sends the
            // ball off at 14336 units per 1024 ticks that way; the flag is cleared, so a held key
            // turns the ball only once.
            for( int i = 0; i < 8; i++ )
            {
                if( this.keysHeld[ i ] )
                {
                    for( int j = this.trailPoints.length - 1; j > 0; j-- )
                    {
                        this.trailPoints[ j ][ 0 ] = this.trailPoints[ j - 1 ][ 0 ];
                        this.trailPoints[ j ][ 1 ] = this.trailPoints[ j - 1 ][ 1 ];
                    }
                    
                    this.setBallVelocity( ( this.dirVectors[ i ][ 0 ] * 14336 ) >> 10, ( this.dirVectors[ i ][ 1 ] * 14336 ) >> 10 );
                    this.updateBallSpeed();
                    this.keysHeld[ i ] = false;
                }
            }
            
            this.updateCamera();
            // The newest trail point follows the ball, offset by 146 in both axes.
            this.trailPoints[ 0 ][ 0 ] = this.ballX + 146;
            this.trailPoints[ 0 ][ 1 ] = this.ballY + 146;
            this.buildDrawList();
            
            if( this.gameState != 6 )
            {
                return;
            }
            
            // stateTimer wraps every 768 ticks, and animStep moves through celebration frames {0,
            // 6, 7} every 128 ticks.
            this.stateTimer += this.deltaTime;
            this.animStep = ( this.stateTimer >> 7 ) % 3;
            
            if( this.stateTimer > 768 )
            {
                this.stateTimer -= 768;
            }
            
            byte[] frames = { 0, 6, 7 };
            
            for( int i = 0; i < 5; i++ )
            {
                this.playerSlots[ this.pendingSide ][ i ][ 4 ] = this.teamInfo[ this.pendingSide ][ 0 ];
                this.playerSlots[ this.pendingSide ][ i ][ 2 ] = frames[ ( this.animStep + i ) % 3 ];
            }
            
            // The run ends when the mode changes (a wall bounce sets mode 4), when someone takes
            // the ball, or after 7168 ticks.
            this.lightningTime += this.deltaTime;
            
            if( this.actionMode != 2 || this.controlledPlayer != null || this.lightningTime > 7168 )
            {
                this.setState( 0 );
            }
        }
        else if( this.gameState == 5 )
        {
            // Teleport pass (state 5): for 1228 ticks the ball stays at a player's feet with
            // mode-5 sprites. Its frame follows stateTimer * 5 >> 10 (1 at 300 ticks) up to 614
            // ticks, then control jumps to passReceiver and the frame counts back down.
            if( this.stateTimer < 1228 )
            {
                this.actionMode = 5;
                
                if( this.stateTimer < 614 )
                {
                    this.animFrame = ( this.stateTimer * 5 ) >> 10;
                }
                else
                {
                    if( this.controlledPlayer != this.passReceiver )
                    {
                        this.controlledPlayer = this.passReceiver;
                        this.playSound( this.sounds[ 5 ] );
                    }
                    
                    this.animFrame = 5 - ( ( this.stateTimer * 5 ) >> 10 );
                }
                
                this.centerCamera( this.controlledPlayer[ 0 ] + 1024, this.controlledPlayer[ 1 ] );
                this.ballX = this.controlledPlayer[ 0 ] + this.dirDx[ this.controlledPlayer[ 4 ] ];
                this.ballY = this.controlledPlayer[ 1 ] + this.dirDy[ this.controlledPlayer[ 4 ] ];
                this.stateTimer += this.deltaTime;
            }
            else
            {
                // After the animation the receiver becomes its side's steered player and holds the
                // ball, with a random wait of 1024 plus randomInt(2048) ticks in field 5, and play
                // resumes.
                this.sideCarriers[ this.passReceiver[ 11 ] ] = this.passReceiver;
                this.controlledPlayer = this.passReceiver;
                this.ballX = this.controlledPlayer[ 0 ];
                this.ballY = this.controlledPlayer[ 1 ];
                this.controlledPlayer[ 5 ] = 1024 + this.randomInt( 2048 );
                this.passInFlight = false;
                this.ballVelX = 0;
                this.ballVelY = 0;
                this.flightTimer = 0;
                this.actionMode = 4;
                this.updateCamera();
                this.setState( 0 );
            }
            
            this.buildDrawList();
        }
        else if( this.gameState == 7 )
        {
            // Celebration (state 7): the scoring side jumps through frames {0, 6, 7} while the
            // ball rolls on; the camera follows the ball for 1024 ticks, then each scorer for 1024
            // ticks, and at 6144 the restart (state 8) begins. A key press after actionTimer skips
            // ahead.
            this.stateTimer += this.deltaTime;
            this.animStep = ( this.stateTimer >> 7 ) % 3;
            
            byte[] frames = { 0, 6, 7 };
            
            int other = 0;
            
            if( this.celebratingSide == 0 )
            {
                other = 1;
            }
            
            for( int i = 0; i < 5; i++ )
            {
                this.playerSlots[ this.celebratingSide ][ i ][ 4 ] = this.teamInfo[ this.celebratingSide ][ 0 ];
                this.playerSlots[ this.celebratingSide ][ i ][ 2 ] = frames[ ( this.animStep + i ) % 3 ];
                this.playerSlots[ other ][ i ][ 2 ] = 0;
            }
            
            this.updateBall( this.deltaTime );
            this.buildDrawList();
            this.clearPowerUps();
            
            if( this.stateTimer < 1024 )
            {
                this.centerCamera( this.ballX, this.ballY );
            }
            else if( this.stateTimer < 6144 )
            {
                // Example: at stateTimer 3500, (3500 - 1024) >> 10 is 2, so the camera is on slot
                // 2.
                int frame = ( this.stateTimer - 1024 ) >> 10;
                this.centerCamera( this.playerSlots[ this.celebratingSide ][ frame ][ 0 ], this.playerSlots[ this.celebratingSide ][ frame ][ 1 ] );
            }
            else
            {
                this.setState( 8 );
            }
            
            if( this.actionTimerExpired() )
            {
                this.setState( 8 );
            }
            
            this.hoverPlayer = null;
        }
        else if( this.gameState == 8 )
        {
            // Restart (state 8): both sides stop behaving and targets gather around the centre; a
            // loose ball is first fetched by the nearest player (state 9), otherwise the holder
            // passes straight to the kicker (state 10).
            this.sideCarriers[ 0 ] = null;
            this.sideCarriers[ 1 ] = null;
            this.teamInfo[ 0 ][ 1 ] = -1;
            this.teamInfo[ 1 ][ 1 ] = -1;
            this.setSideTargets( 10240, 20480 );
            
            if( this.controlledPlayer == null )
            {
                // A pass still flying becomes a rolling ball so friction can stop it.
                if( this.passInFlight )
                {
                    this.passInFlight = false;
                    this.updateBallSpeed();
                }
                
                this.updateBall( this.deltaTime );
                
                // find the player nearest to the ball
                int dx = this.ballX - this.players[ 0 ][ 0 ];
                int dy = this.ballY - this.players[ 0 ][ 1 ];
                int nearest = 0;
                int nearestDist = ( dx * dx ) + ( dy * dy );
                
                for( int i = 1; i < 10; i++ )
                {
                    int px = this.ballX - this.players[ i ][ 0 ];
                    int py = this.ballY - this.players[ i ][ 1 ];
                    
                    if( ( px * px ) + ( py * py ) < nearestDist )
                    {
                        nearest = i;
                        nearestDist = ( px * px ) + ( py * py );
                    }
                }
                
                this.targetPlayer = this.players[ nearest ];
                this.setState( 9 );
            }
            else
            {
                this.targetPlayer = null;
                this.setState( 10 );
            }
            
            this.hoverPlayer = null;
        }
        else if( this.gameState == 9 )
        {
            // The chaser heads straight at the ball each frame; within 768 units on both axes it
            // takes the ball and the restart pass follows (state 10).
            this.updateBall( this.deltaTime );
            this.updatePlayers();
            int dx = this.ballX - this.targetPlayer[ 0 ];
            int dy = this.ballY - this.targetPlayer[ 1 ];
            this.setVelocity( this.targetPlayer, dx, dy );
            
            int offX = this.ballX - this.targetPlayer[ 0 ];
            int offY = this.ballY - this.targetPlayer[ 1 ];
            this.centerCamera( this.ballX, this.ballY );
            this.buildDrawList();
            this.clearPowerUps();
            
            if( Math.abs( offX ) < 768 && Math.abs( offY ) < 768 )
            {
                this.controlledPlayer = this.targetPlayer;
                this.ballX = this.controlledPlayer[ 0 ] + this.dirDx[ this.controlledPlayer[ 4 ] ];
                this.ballY = this.controlledPlayer[ 1 ] + this.dirDy[ this.controlledPlayer[ 4 ] ];
                this.targetPlayer = null;
                this.setState( 10 );
            }
            
            // A key press after actionTimer skips the walk by snapping everyone to their targets.
            if( this.actionTimerExpired() )
            {
                this.settlePlayers();
            }
            
            this.hoverPlayer = null;
        }
        else if( this.gameState == 10 )
        {
            this.clearPowerUps();
            
            if( this.passInFlight )
            {
                this.updateBall( this.deltaTime );
                this.updatePlayers();
                this.centerCamera( this.ballX, this.ballY );
                this.buildDrawList();
            }
            else
            {
                // The restart ball must reach slot 4 of the side with the kickoff (kickoffSide).
                // Whoever holds it passes it there first.
                if( this.controlledPlayer != this.playerSlots[ this.kickoffSide ][ 4 ] )
                {
                    // passBall measures from controlledPlayer, so the pass starts only here, when
                    // someone holds the ball; while it flies the branch above runs.
                    this.passBall( this.playerSlots[ this.kickoffSide ][ 4 ] );
                    this.targetPlayer = this.playerSlots[ this.kickoffSide ][ 4 ];
                }
                else
                {
                    // Once the kicker holds the ball, everyone is sent to the kickoff spots and
                    // the walk-in (state 1) begins.
                    this.targetPlayer = null;
                    this.sideCarriers[ 0 ] = null;
                    this.sideCarriers[ 1 ] = null;
                    this.setSideTargets( 10240, 20480 );
                    this.setState( 1 );
                }
            }
            
            if( this.actionTimerExpired() )
            {
                this.settlePlayers();
            }
            
            this.hoverPlayer = null;
        }
        else if( this.gameState == 2 )
        {
            // Kickoff setup (state 2): the kicker of kickoffSide gets the ball, everyone stops and
            // faces their attacking direction, and a user kicking off starts with slot 3
            // highlighted.
            this.passSide = this.kickoffSide;
            this.sideCarriers[ this.passSide ] = this.playerSlots[ this.passSide ][ 4 ];
            this.targetPlayer = this.sideCarriers[ this.passSide ];
            this.teamInfo[ 0 ][ 1 ] = -1;
            this.teamInfo[ 1 ][ 1 ] = -1;
            this.controlledPlayer = this.sideCarriers[ this.passSide ];
            this.ballX = this.controlledPlayer[ 0 ] + this.dirDx[ this.controlledPlayer[ 4 ] ];
            this.ballY = this.controlledPlayer[ 1 ] + this.dirDy[ this.controlledPlayer[ 4 ] ];
            this.stateTimer = 1024;
            
            if( this.userSide == this.passSide )
            {
                this.hoverPlayer = this.playerSlots[ this.passSide ][ 3 ];
            }
            else
            {
                this.hoverPlayer = null;
            }
            
            for( int i = 0; i < 10; i++ )
            {
                this.players[ i ][ 4 ] = this.teamInfo[ this.players[ i ][ 11 ] ][ 0 ];
                this.players[ i ][ 8 ] = 0;
                this.players[ i ][ 9 ] = 0;
            }
            
            // setState(3) resets stateTimer to 3072; the decrement leaves 3071, so the one-time
            // setup block of state 3 is skipped on this path.
            this.setState( 3 );
            this.stateTimer--;
        }
        else if( this.gameState == 3 || this.gameState == 4 )
        {
            // Kickoff or goal kick (3 or 4); in a goal kick the keeper is held still, facing
            // upfield, with its target on itself.
            if( this.gameState == 4 )
            {
                this.controlledPlayer[ 4 ] = this.teamInfo[ this.controlledPlayer[ 11 ] ][ 0 ];
                this.controlledPlayer[ 6 ] = this.controlledPlayer[ 0 ];
                this.controlledPlayer[ 7 ] = this.controlledPlayer[ 1 ];
                this.controlledPlayer[ 9 ] = 0;
                this.controlledPlayer[ 8 ] = 0;
            }
            
            // Runs once, on a frame where stateTimer is exactly 3072 (goal kicks arriving from
            // startGoalKick): formation targets for the restart, behaviours idled (-1), and the
            // holder made its side's steered player.
            if( this.stateTimer == 3072 )
            {
                this.stateTimer -= this.deltaTime;
                
                if( this.userSide == this.passSide && this.hoverPlayer == null )
                {
                    this.hoverPlayer = this.playerSlots[ this.userSide ][ 1 ];
                }
                
                int side = this.controlledPlayer[ 11 ];
                int other = 0;
                
                if( side == 0 )
                {
                    other = 1;
                }
                
                if( this.userSide == -1 )
                {
                    this.setFormationTargets( this.cpuFormation, side, 10094, 20334 );
                    this.setFormationTargets( this.cpuFormation, other, 10094, 20334 );
                }
                else if( this.userSide == side )
                {
                    this.setFormationTargets( this.userFormation, side, 10094, 20334 );
                    this.setFormationTargets( this.cpuFormation, other, 10094, 20334 );
                }
                else
                {
                    this.setFormationTargets( this.cpuFormation, side, 10094, 20334 );
                    this.setFormationTargets( this.userFormation, other, 10094, 20334 );
                }
                
                this.teamInfo[ 0 ][ 1 ] = -1;
                this.teamInfo[ 1 ][ 1 ] = -1;
                this.sideCarriers[ side ] = this.controlledPlayer;
                this.sideCarriers[ other ] = null;
                this.targetPlayer = null;
            }
            
            // updatePlayers recomputes hoverPlayer from the carrier's facing; saving and restoring
            // it keeps the user's manual choice of receiver.
            int[] hover = this.hoverPlayer;
            
            this.updatePlayers();
            
            for( int i = 0; i < 10; i++ )
            {
                this.players[ i ][ 4 ] = this.teamInfo[ this.players[ i ][ 11 ] ][ 0 ];
            }
            
            this.hoverPlayer = hover;
            this.updateCamera();
            this.buildDrawList();
            this.clearPowerUps();
            
            // The user picks a receiver with left and right (findNextSlot skips the holder and
            // frozen players) and passes with fire; there is no timeout on the choice.
            if( this.userSide == this.passSide )
            {
                this.centerCamera( this.hoverPlayer[ 0 ], this.hoverPlayer[ 1 ] );
                
                if( this.keysHeld[ 5 ] )
                {
                    this.hoverPlayer = this.playerSlots[ this.userSide ][ this.findNextSlot( this.hoverPlayer[ 10 ], -1, this.userSide ) ];
                    this.keysHeld[ 5 ] = false;
                    return;
                }
                
                if( this.keysHeld[ 1 ] )
                {
                    this.hoverPlayer = this.playerSlots[ this.userSide ][ this.findNextSlot( this.hoverPlayer[ 10 ], 1, this.userSide ) ];
                    this.keysHeld[ 1 ] = false;
                    return;
                }
                
                if( this.keysHeld[ 8 ] )
                {
                    this.keysHeld[ 8 ] = false;
                    this.passToPlayer( this.hoverPlayer, this.userSide );
                    this.targetPlayer = null;
                    
                    // A teleport pass has already entered state 5, which must not be overwritten.
                    if( this.gameState != 5 )
                    {
                        this.setState( 0 );
                    }
                }
                
                return;
            }
            
            // The computer waits 3072 ticks; a goal kick then goes to the first unfrozen slot 1 to
            // 4 for which randomInt(10) < 6, or slot 3 if none, and a kickoff always goes to slot
            // 3.
            this.centerCamera( this.ballX, this.ballY );
            this.stateTimer -= this.deltaTime;
            
            if( this.stateTimer <= 0 )
            {
                if( this.gameState == 4 )
                {
                    int slot = 0;
                    
                    for( int i = 1; i < 5; i++ )
                    {
                        if( this.playerSlots[ this.passSide ][ i ] != this.frozenPlayer && this.randomInt( 10 ) < 6 )
                        {
                            slot = i;
                            i = 5;
                        }
                    }
                    
                    if( slot == 0 )
                    {
                        slot = 3;
                    }
                    
                    this.passToPlayer( this.playerSlots[ this.passSide ][ slot ], this.passSide );
                }
                else
                {
                    this.passToPlayer( this.playerSlots[ this.passSide ][ 3 ], this.passSide );
                }
                
                this.targetPlayer = null;
                this.setState( 0 );
            }
        }
        else if( this.gameState == 1 )
        {
            // Walk-in (state 1): players move to their targets and face their attacking direction
            // on arrival; the kicker takes the ball once within one tile (1048576 is 1024
            // squared). When all have arrived, state 2 sets up the kickoff.
            this.targetPlayer = null;
            this.sideCarriers[ 0 ] = null;
            this.sideCarriers[ 1 ] = null;
            
            this.updatePlayers();
            
            for( int i = 0; i < 10; i++ )
            {
                if( this.players[ i ][ 6 ] == this.players[ i ][ 0 ] && this.players[ i ][ 7 ] == this.players[ i ][ 1 ] )
                {
                    this.players[ i ][ 4 ] = this.teamInfo[ this.players[ i ][ 11 ] ][ 0 ];
                }
            }
            
            if( this.controlledPlayer == null )
            {
                int dx = this.ballX - this.playerSlots[ this.kickoffSide ][ 4 ][ 0 ];
                int dy = this.ballY - this.playerSlots[ this.kickoffSide ][ 4 ][ 1 ];
                
                if( ( dx * dx ) + ( dy * dy ) < 1048576 )
                {
                    this.controlledPlayer = this.playerSlots[ this.kickoffSide ][ 4 ];
                }
            }
            
            if( this.controlledPlayer != null )
            {
                this.ballX = this.controlledPlayer[ 0 ] + this.dirDx[ this.controlledPlayer[ 4 ] ];
                this.ballY = this.controlledPlayer[ 1 ] + this.dirDy[ this.controlledPlayer[ 4 ] ];
            }
            
            this.centerCamera( this.ballX, this.ballY );
            this.buildDrawList();
            this.clearPowerUps();
            
            if( this.allSettled() )
            {
                this.setState( 2 );
            }
            else if( this.actionTimerExpired() )
            {
                this.settlePlayers();
            }
            
            this.hoverPlayer = null;
        }
        else if( this.gameState == 12 )
        {
            // result screen: count each bonus into the total
            this.stateTimer += this.deltaTime;
            
            // Each of the three bonuses gets 512 ticks on display (1024 for the second), 2048 of
            // tallying and a settle phase; the last settle runs to 12800 with the total blinking,
            // then the done command fires.
            if( this.stateTimer < 512 )
            {
                this.subtitleText = null;
                this.totalScore = 0;
                this.writeNumber( this.totalScore, this.resultDigits[ 1 ] );
            }
            else if( this.stateTimer < 1024 )
            {
                this.subtitleText = this.menuLabels[ 0 ];
                this.writeNumber( this.scoreStats[ 0 ], this.resultDigits[ 0 ] );
            }
            else if( this.stateTimer < 3072 )
            {
                // Example: with scoreStats[0] = 960 at elapsed 1024, the bonus shows 960 - 480 =
                // 480 and the total shows 480.
                int elapsed = this.stateTimer - 1024;
                int amount = this.scoreStats[ 0 ];
                
                this.writeNumber( amount - ( ( elapsed * amount ) / 2048 ), this.resultDigits[ 0 ] );
                this.writeNumber( this.totalScore + ( ( elapsed * amount ) / 2048 ), this.resultDigits[ 1 ] );
            }
            else if( this.stateTimer < 3584 )
            {
                if( this.subtitleText != null )
                {
                    this.subtitleText = null;
                    this.totalScore = this.scoreStats[ 0 ];
                }
                
                this.writeNumber( this.totalScore, this.resultDigits[ 1 ] );
            }
            else if( this.stateTimer < 4608 )
            {
                this.subtitleText = this.menuLabels[ 1 ];
                this.writeNumber( this.scoreStats[ 1 ], this.resultDigits[ 0 ] );
            }
            else if( this.stateTimer < 6656 )
            {
                int elapsed = this.stateTimer - 4608;
                int amount = this.scoreStats[ 1 ];
                
                this.writeNumber( amount - ( ( elapsed * amount ) / 2048 ), this.resultDigits[ 0 ] );
                this.writeNumber( this.totalScore + ( ( elapsed * amount ) / 2048 ), this.resultDigits[ 1 ] );
            }
            else if( this.stateTimer < 7168 )
            {
                if( this.subtitleText != null )
                {
                    this.subtitleText = null;
                    this.totalScore += this.scoreStats[ 1 ];
                }
                
                this.writeNumber( this.totalScore, this.resultDigits[ 1 ] );
            }
            else if( this.stateTimer < 7680 )
            {
                this.subtitleText = this.menuLabels[ 2 ];
                this.writeNumber( this.scoreStats[ 2 ], this.resultDigits[ 0 ] );
            }
            else if( this.stateTimer < 9728 )
            {
                int elapsed = this.stateTimer - 7680;
                int amount = this.scoreStats[ 2 ];
                
                this.writeNumber( amount - ( ( elapsed * amount ) / 2048 ), this.resultDigits[ 0 ] );
                this.writeNumber( this.totalScore + ( ( elapsed * amount ) / 2048 ), this.resultDigits[ 1 ] );
            }
            else if( this.stateTimer < 12800 )
            {
                if( this.subtitleText != null )
                {
                    this.subtitleText = null;
                    this.totalScore += this.scoreStats[ 2 ];
                }
                
                this.writeNumber( this.totalScore, this.resultDigits[ 1 ] );
            }
            else
            {
                // Hands control back through the command listener; state -1 matches none of the
                // message states below, so nothing further changes.
                this.listener.commandAction( this.doneCommand, this );
                this.setState( -1 );
            }
        }
        else
        {
            if( ( this.gameState == 20 ) && ( this.stateTimer == 3584 ) )  // first frame of a match
            {
                // Only startMatch sets newMatch, so this sound plays once per new match.
                if( this.newMatch )
                {
                    this.playSound( this.sounds[ 1 ] );
                    this.newMatch = false;
                }
            }
            
            // timed message states: count down then hand over to the next state
            this.stateTimer -= this.deltaTime;
            
            // Message chain on expiry: 20 intro to 15 kickoff message to 1 walk-in; 19 goal to 7
            // celebration; 16 half time to 8 restart; 17 full time to 12 result screen; 18 to 3.
            if( this.stateTimer < 0 )
            {
                if( this.gameState == 15 )
                {
                    // Leaving state 15 resets the clock and points each player's target where its
                    // current velocity and move timer would take it.
                    this.roundNumber = 0;
                    this.roundTimer = 0;
                    this.updatePlayers();
                    
                    for( int i = 0; i < 10; i++ )
                    {
                        this.players[ i ][ 6 ] = this.players[ i ][ 0 ] + ( ( this.players[ i ][ 8 ] * this.players[ i ][ 5 ] ) >> 10 );
                        this.players[ i ][ 7 ] = this.players[ i ][ 1 ] + ( ( this.players[ i ][ 9 ] * this.players[ i ][ 5 ] ) >> 10 );
                    }
                    
                    this.setState( 1 );
                }
                else if( this.gameState == 20 )
                {
                    this.setState( 15 );
                }
                else if( this.gameState == 18 )
                {
                    this.setState( 3 );
                }
                else if( this.gameState == 16 )
                {
                    this.setState( 8 );
                }
                else if( this.gameState == 17 )
                {
                    this.setState( 12 );
                }
                else if( this.gameState == 19 )
                {
                    this.setState( 7 );
                }
            }
        }
        
        // The spin frame advances once per frame while the ball moves, wrapping after frame 2.
        if( this.prevBallX != this.ballX || this.prevBallY != this.ballY )
        {
            this.animFrame++;
            
            if( this.animFrame > 2 )
            {
                this.animFrame = 0;
            }
        }
    }
    
    public final void settlePlayers()                // force all players to their targets and move to the restart
    {
        // setSideTargets also resets move timers, facings and frames; copying targets onto
        // positions makes every player arrive at once.
        this.setSideTargets( 10094, 20334 );
        
        for( int i = 0; i < 10; i++ )
        {
            this.players[ i ][ 0 ] = this.players[ i ][ 6 ];
            this.players[ i ][ 1 ] = this.players[ i ][ 7 ];
        }
        
        this.setState( 2 );
    }
    
    public final boolean actionTimerExpired()        // true if action timer expired and input was pressed
    {
        // actionTimer is 256 after every setState; a press skips only once it has run out, and
        // since renderFrame clears inputPressed after each update, the press must come between two
        // updates.
        if( this.actionTimer < 0 )
        {
            if( this.inputPressed )
            {
                return true;
            }
        }
        else
        {
            this.actionTimer -= this.deltaTime;
        }
        
        return false;
    }
    
    public final void buildDrawList()                // sort ball, 4 power-ups and 10 players by depth
    {
        // key = y * 20480 + x
        this.drawOrder[ 0 ][ 0 ] = ( this.ballY * 20480 ) + this.ballX;
        // The second column identifies the entry: -1 is the ball, -2 to -5 are power-ups 0 to 3,
        // and 0 to 9 are player indices.
        this.drawOrder[ 0 ][ 1 ] = -1;
        
        // Example: the ball at (10533, 20773) gets key 20773 * 20480 + 10533, so rows sort by y
        // first and by x within equal y because x stays below 20480; the largest key, 40667 *
        // 20480 + 20187, still fits in an int.
        for( int i = 0; i < 4; i++ )
        {
            int base = i * 4;
            
            if( this.powerUps[ base + 3 ] == 1 )
            {
                this.drawOrder[ i + 1 ][ 0 ] = ( this.powerUps[ base + 1 ] * 20480 ) + this.powerUps[ base + 0 ];
            }
            else
            {
                // An inactive power-up gets key 0, which sorts it to the front. The draw loops then
                // skip it because its active flag is clear.
                this.drawOrder[ i + 1 ][ 0 ] = 0;
            }
            
            this.drawOrder[ i + 1 ][ 1 ] = -( i + 2 );
        }
        
        for( int i = 5; i < this.drawOrder.length; i++ )
        {
            int p = i - 5;
            
            this.drawOrder[ i ][ 0 ] = ( this.players[ p ][ 1 ] * 20480 ) + this.players[ p ][ 0 ];
            this.drawOrder[ i ][ 1 ] = p;
        }
        
        // Sorting swaps whole rows, so each id travels with its key.
        this.quickSortByKey( this.drawOrder, 0, this.drawOrder.length - 1 );
    }
    
    public final void steerFormation( int[] slots, int s )  // set formation targets for one side, following the play
    {
        // Chooses a depth line y from the play and scales the layout fractions toward it. For a
        // side facing 4 the line is the ball's y but at least 30720 while it holds or is receiving
        // the ball, 20480 or 24576 while defending, and at most 37888.
        int y = 0;
        
        if( this.teamInfo[ s ][ 0 ] == 4 )
        {
            if( this.controlledPlayer == null )
            {
                if( !this.passInFlight )
                {
                    y = this.ballY;
                }
                else if( this.passReceiver[ 11 ] == s )
                {
                    y = 0x7800;
                    
                    if( 0x7800 < this.ballY )
                    {
                        y = this.ballY;
                    }
                }
                else
                {
                    y = 20480;
                }
            }
            else if( this.controlledPlayer[ 11 ] == s )
            {
                y = 0x7800;
                
                if( 0x7800 < this.ballY )
                {
                    y = this.ballY;
                }
            }
            else if( this.ballY > 24576 )
            {
                y = 24576;
            }
            else
            {
                y = 20480;
            }
            
            if( y > 37888 )
            {
                y = 37888;
            }
            
            // Example for facing 4 with y = 30720: a slot at y fraction 900 targets 900 * 29696 >>
            // 10 = 26100, and x fraction 300 targets 19456 * 300 >> 10 = 5700.
            for( int i = 0; i < 5; i++ )
            {
                // The holder's own target is left alone once deep in attack (y beyond 31130),
                // where updateCpuBehavior uses fields 6 and 7 for its run at goal.
                if( this.controlledPlayer != this.playerSlots[ s ][ i ] || this.controlledPlayer[ 1 ] <= 31130 )
                {
                    this.playerSlots[ s ][ i ][ 6 ] = ( 19456 * slots[ i << 1 ] ) >> 10;
                    this.playerSlots[ s ][ i ][ 7 ] = ( slots[ ( i << 1 ) + 1 ] * ( y - 1024 ) ) >> 10;
                }
            }
        }
        else
        {
            if( this.controlledPlayer == null )
            {
                if( !this.passInFlight )
                {
                    y = this.ballY;
                }
                else if( this.passReceiver[ 11 ] == s )
                {
                    y = 10240;
                    
                    if( 10240 > this.ballY )
                    {
                        y = this.ballY;
                    }
                }
                else
                {
                    y = 20480;
                }
            }
            else if( this.controlledPlayer[ 11 ] == s )
            {
                y = 10240;
                
                if( 10240 > this.ballY )
                {
                    y = this.ballY;
                }
            }
            else if( this.ballY < 16384 )
            {
                y = 16384;
            }
            else
            {
                y = 20480;
            }
            
            if( y < 3072 )
            {
                y = 3072;
            }
            
            for( int i = 0; i < 5; i++ )
            {
                if( this.controlledPlayer != this.playerSlots[ s ][ i ] || this.controlledPlayer[ 1 ] >= 9830 )
                {
                    this.playerSlots[ s ][ i ][ 6 ] = 19456 - ( ( 19456 * slots[ i << 1 ] ) >> 10 );
                    this.playerSlots[ s ][ i ][ 7 ] = 39936 - ( ( slots[ ( i << 1 ) + 1 ] * ( 39936 - y ) ) >> 10 );
                }
            }
        }
    }
    
    public final void setFormationTargets( int[] slots, int s, int x, int y )  // set formation targets for a side around depth y
    {
        // Unlike steerFormation this sets every slot, the holder included, and zeroes the move
        // timer so each player heads for its new target on the next update.
        if( this.teamInfo[ s ][ 0 ] == 4 )
        {
            for( int i = 0; i < 5; i++ )
            {
                this.playerSlots[ s ][ i ][ 6 ] = ( 19456 * slots[ i << 1 ] ) >> 10;
                this.playerSlots[ s ][ i ][ 7 ] = ( slots[ ( i << 1 ) + 1 ] * ( y - 1024 ) ) >> 10;
                this.playerSlots[ s ][ i ][ 5 ] = 0;
            }
        }
        else
        {
            // Mirrors the depth for sides facing 0: 20334 becomes 20626.
            y = 40960 - y;
            
            for( int i = 0; i < 5; i++ )
            {
                this.playerSlots[ s ][ i ][ 6 ] = 19456 - ( ( 19456 * slots[ i << 1 ] ) >> 10 );
                this.playerSlots[ s ][ i ][ 7 ] = 39936 - ( ( slots[ ( i << 1 ) + 1 ] * ( 39936 - y ) ) >> 10 );
                this.playerSlots[ s ][ i ][ 5 ] = 0;
            }
        }
    }
    
    public final void setSideTargets( int x, int y )  // set target coords for both sides
    {
        if( this.userSide == -1 )
        {
            this.setFormationTargets( this.cpuFormation, 0, x, y );
            this.setFormationTargets( this.cpuFormation, 1, x, y );
        }
        else if( this.userSide == 0 )
        {
            this.setFormationTargets( this.userFormation, 0, x, y );
            this.setFormationTargets( this.cpuFormation, 1, x, y );
        }
        else
        {
            this.setFormationTargets( this.cpuFormation, 0, x, y );
            this.setFormationTargets( this.userFormation, 1, x, y );
        }
        
        // The kickoff taker (slot 4 of kickoffSide) stands on the exact spot given, not in
        // formation.
        this.playerSlots[ this.kickoffSide ][ 4 ][ 6 ] = x;
        this.playerSlots[ this.kickoffSide ][ 4 ][ 7 ] = y;
        
        // A move timer of -1 makes updatePlayers re-aim each player on its next pass; facings
        // reset to the attacking direction and frames to standing.
        for( int i = 0; i < 10; i++ )
        {
            this.players[ i ][ 5 ] = -1;
            this.players[ i ][ 4 ] = this.teamInfo[ this.players[ i ][ 11 ] ][ 0 ];
            this.players[ i ][ 2 ] = 0;
        }
    }
    
    public final boolean allSettled()                // true when all players are at their target
    {
        for( int i = 0; i < 10; i++ )
        {
            // Exact equality is reachable because updatePlayers snaps a player onto its target
            // once within one frame's step.
            if( this.players[ i ][ 6 ] != this.players[ i ][ 0 ] || this.players[ i ][ 7 ] != this.players[ i ][ 1 ] )
            {
                return false;
            }
        }
        
        return true;
    }
    
    public final void updatePlayers()                // update player positions, animation, tackles and pick-ups
    {
        // One pass over all ten players: goalkeepers in open play follow their keeper state, the
        // steered players and the restart chaser move freely and resolve tackles, pick-ups and
        // power-ups, and everyone else walks to targets in fields 6 and 7. It also finds the
        // receiver to highlight for the user.
        int bestP = -1;
        int bestDist = 0;
        int targetX = 0;
        int targetY = 0;
        int dirX = 0;
        int dirY = 0;
        boolean findReceiver = false;                   // user's side has the ball: look for a receiver ahead
        
        // The search point is one tile ahead of the user's holder along its facing; only
        // team-mates beyond it in that direction (positive dot product) qualify, and the nearest
        // becomes hoverPlayer.
        if( this.controlledPlayer != null && this.controlledPlayer[ 11 ] == this.userSide )
        {
            findReceiver = true;
            dirX = this.dirVectors[ this.controlledPlayer[ 4 ] ][ 0 ];
            dirY = this.dirVectors[ this.controlledPlayer[ 4 ] ][ 1 ];
            targetX = this.controlledPlayer[ 0 ] + dirX;
            targetY = this.controlledPlayer[ 1 ] + dirY;
        }
        
        for( int idx = 0; idx < 10; idx++ )
        {
            this.curSide = this.players[ idx ][ 11 ];
            boolean ballContact = false;
            
            // A frozen player does not move or animate until frozenTimer runs out.
            if( this.players[ idx ] == this.frozenPlayer )
            {
                continue;
            }
            
            // Goalkeeper in open play: its animation depends on teamInfo[side][5], which
            // updateGoalkeeper set earlier in the frame.
            if( this.players[ idx ][ 10 ] == 0 && this.gameState == 0 )
            {
                this.players[ idx ][ 0 ] += ( this.players[ idx ][ 8 ] * this.deltaTime ) >> 10;
                this.players[ idx ][ 1 ] += ( this.players[ idx ][ 9 ] * this.deltaTime ) >> 10;
                
                // Chasing (1) uses the run cycle with the close-to-ball frames; states 2 and 3
                // snap onto the target when the move timer expires.
                if( this.teamInfo[ this.curSide ][ 5 ] == 1 )
                {
                    this.players[ idx ][ 4 ] = this.directionIndex( this.players[ idx ][ 8 ], this.players[ idx ][ 9 ], this.players[ idx ][ 4 ] );
                    this.animatePlayer( this.players[ idx ], true );
                }
                else if( this.teamInfo[ this.curSide ][ 5 ] == 2 || this.teamInfo[ this.curSide ][ 5 ] == 3 )
                {
                    this.players[ idx ][ 5 ] -= this.deltaTime;
                    
                    if( this.players[ idx ][ 5 ] < 0 )
                    {
                        this.players[ idx ][ 0 ] = this.players[ idx ][ 6 ];
                        this.players[ idx ][ 1 ] = this.players[ idx ][ 7 ];
                    }
                    
                    this.players[ idx ][ 4 ] = this.directionIndex( this.players[ idx ][ 8 ], this.players[ idx ][ 9 ], this.players[ idx ][ 4 ] );
                    this.animatePlayer( this.players[ idx ], false );
                }
                else
                {
                    // Guarding (0): a standing keeper uses frame 8; a shuffling one alternates
                    // frame 9 or 10, chosen by x direction, with 8 every 122 ticks.
                    if( this.players[ idx ][ 8 ] == 0 )
                    {
                        this.players[ idx ][ 2 ] = 8;
                        this.players[ idx ][ 5 ] = 0;
                    }
                    else
                    {
                        this.players[ idx ][ 0 ] += ( this.players[ idx ][ 8 ] * this.deltaTime ) >> 10;
                        this.players[ idx ][ 1 ] += ( this.players[ idx ][ 9 ] * this.deltaTime ) >> 10;
                        
                        if( this.players[ idx ][ 3 ] < 0 )
                        {
                            if( this.players[ idx ][ 2 ] != 9 && this.players[ idx ][ 2 ] != 10 )
                            {
                                if( this.players[ idx ][ 8 ] < 0 )
                                {
                                    this.players[ idx ][ 2 ] = 10;
                                    this.players[ idx ][ 3 ] = 122;
                                }
                                else
                                {
                                    this.players[ idx ][ 2 ] = 9;
                                    this.players[ idx ][ 3 ] = 122;
                                }
                            }
                            else
                            {
                                this.players[ idx ][ 2 ] = 8;
                                this.players[ idx ][ 3 ] = 122;
                            }
                        }
                        else
                        {
                            this.players[ idx ][ 3 ] -= this.deltaTime;
                        }
                    }
                }
            }
            else
            {
                if( findReceiver && this.curSide == this.userSide )
                {
                    int dx = this.players[ idx ][ 0 ] - targetX;
                    int dy = this.players[ idx ][ 1 ] - targetY;
                    
                    if( ( dx * dirX ) + ( dy * dirY ) > 0 )
                    {
                        if( bestP == -1 )
                        {
                            bestP = idx;
                            bestDist = ( dx * dx ) + ( dy * dy );
                        }
                        else
                        {
                            int dist;
                            
                            if( ( dist = ( dx * dx ) + ( dy * dy ) ) < bestDist )
                            {
                                bestDist = dist;
                                bestP = idx;
                            }
                        }
                    }
                }
                
                // Steered players of either side and the restart chaser move by their own velocity
                // and are clamped to the pitch, 0..19456 by 0..39936.
                if( this.sideCarriers[ 0 ] == this.players[ idx ]
                        || this.sideCarriers[ 1 ] == this.players[ idx ]
                        || this.targetPlayer == this.players[ idx ] )
                {
                    this.players[ idx ][ 0 ] += ( this.players[ idx ][ 8 ] * this.deltaTime ) >> 10;
                    this.players[ idx ][ 1 ] += ( this.players[ idx ][ 9 ] * this.deltaTime ) >> 10;
                    
                    if( this.players[ idx ][ 0 ] < 0 )
                    {
                        this.players[ idx ][ 0 ] = 0;
                    }
                    else if( this.players[ idx ][ 0 ] > 19456 )
                    {
                        this.players[ idx ][ 0 ] = 19456;
                    }
                    
                    // A holder who runs onto either end line goes through checkGoal, so dribbling
                    // over the line between the posts scores.
                    if( this.players[ idx ][ 1 ] < 0 )
                    {
                        this.players[ idx ][ 1 ] = 0;
                        
                        if( this.controlledPlayer == this.players[ idx ] )
                        {
                            this.checkGoal( this.players[ idx ][ 0 ], this.players[ idx ][ 1 ], false );
                        }
                    }
                    else if( this.players[ idx ][ 1 ] > 39936 )
                    {
                        this.players[ idx ][ 1 ] = 39936;
                        
                        if( this.controlledPlayer == this.players[ idx ] )
                        {
                            this.checkGoal( this.players[ idx ][ 0 ], this.players[ idx ][ 1 ], false );
                        }
                    }
                    
                    if( this.gameState == 0 )
                    {
                        // A side in behaviour state 4 tackles: its player within one tile of the
                        // ball takes it, unless the ball is in the freeze mode (1), which sends
                        // the ball back and freezes the tackler for 5120 ticks.
                        if( this.teamInfo[ this.curSide ][ 1 ] == 4 )
                        {
                            // The condition rules out only a loose ball in mode 0, which cannot be
                            // taken by a tackle.
                            if( this.controlledPlayer != null
                                    || this.controlledPlayer == null
                                    && this.actionMode != 0 )
                            {
                                int dx = this.ballX - this.players[ idx ][ 0 ];
                                int dy = this.ballY - this.players[ idx ][ 1 ];
                                ballContact = true;
                                
                                if( ( dx * dx ) + ( dy * dy ) < 1048576 )
                                {
                                    this.otherSide = 0;
                                    
                                    if( this.curSide == 0 )
                                    {
                                        this.otherSide = 1;
                                    }
                                    
                                    if( this.actionMode == 1 )
                                    {
                                        this.ballVelX = -this.ballVelX;
                                        this.ballVelY = -this.ballVelY;
                                        this.frozenPlayer = this.players[ idx ];
                                        
                                        if( this.frozenPlayer[ 11 ] != this.userSide )
                                        {
                                            this.scoreStats[ 2 ] += 40;
                                        }
                                        
                                        this.frozenTimer = 5120;
                                        this.chooseBestSlot( this.curSide );
                                        this.playSound( this.sounds[ 3 ] );
                                    }
                                    else
                                    {
                                        this.takeBall( this.curSide, this.otherSide, this.players[ idx ] );
                                        this.chooseBestSlot( this.otherSide );
                                        this.teamInfo[ this.otherSide ][ 1 ] = 5;
                                        this.teamInfo[ this.otherSide ][ 3 ] = 512;
                                        // Field 6 at -1 makes updateCpuBehavior pick a fresh run
                                        // target for the new holder.
                                        this.players[ idx ][ 6 ] = -1;
                                        this.vibrate( 100, 300 );
                                        this.keysHeld[ 8 ] = false;
                                        this.comboCount = 0;
                                    }
                                    
                                    this.actionMode = 4;
                                }
                            }
                        }
                        else if( this.userSide > -1 && this.controlledPlayer == null )
                        {
                            // The user's side collects a loose ball by touch, except while paused
                            // after losing it (state 5), by the player who just released it, or by
                            // a player of the other side; a mode-0 ball is not collected this way.
                            boolean pickUpBlocked = this.teamInfo[ this.userSide ][ 1 ] == 5
                                    || this.players[ idx ] == this.previousOwner
                                    || this.curSide != this.userSide;
                            
                            if( !pickUpBlocked )
                            {
                                int dx = this.ballX - this.players[ idx ][ 0 ];
                                int dy = this.ballY - this.players[ idx ][ 1 ];
                                
                                if( ( dx * dx ) + ( dy * dy ) < 1048576 )
                                {
                                    this.otherSide = 0;
                                    
                                    if( this.curSide == 0 )
                                    {
                                        this.otherSide = 1;
                                    }
                                    
                                    if( this.actionMode == 1 )
                                    {
                                        this.ballVelX = -this.ballVelX;
                                        this.ballVelY = -this.ballVelY;
                                        this.frozenPlayer = this.players[ idx ];
                                        
                                        if( this.frozenPlayer[ 11 ] != this.userSide )
                                        {
                                            this.scoreStats[ 2 ] += 40;
                                        }
                                        
                                        this.frozenTimer = 5120;
                                        this.actionMode = 4;
                                        this.chooseBestSlot( this.curSide );
                                        this.playSound( this.sounds[ 3 ] );
                                    }
                                    else if( this.actionMode != 0 )
                                    {
                                        this.takeBall( this.curSide, this.otherSide, this.players[ idx ] );
                                        this.chooseBestSlot( this.otherSide );
                                        this.keysHeld[ 8 ] = false;
                                        this.actionMode = 4;
                                        
                                        // Catching one's own pass counts toward the combo: up to
                                        // five in a row, adding 50, 100, up to 250 for the user's
                                        // side; any other pick-up resets it.
                                        if( this.passInFlight && this.players[ idx ] == this.passReceiver )
                                        {
                                            if( this.comboCount < 5 )
                                            {
                                                this.comboCount++;
                                                
                                                if( this.controlledPlayer[ 11 ] == this.userSide )
                                                {
                                                    this.scoreStats[ 2 ] += this.comboCount * 50;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            this.comboCount = 0;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Only the player with the ball collects power-ups. The power-up slot
                        // number becomes the action mode.
                        if( this.players[ idx ] == this.controlledPlayer )
                        {
                            // pick up power-ups
                            for( int slot = 0; slot < 4; slot++ )
                            {
                                // Example: slot 1 at (5120, 12288) is taken when the holder comes
                                // within 1024 units; actionMode becomes 1, the ball switches to
                                // that sprite row and the user's side earns 25.
                                if( this.powerUps[ ( slot * 4 ) + 3 ] == 1 )
                                {
                                    int dx = this.players[ idx ][ 0 ] - this.powerUps[ ( slot * 4 ) + 0 ];
                                    int dy = this.players[ idx ][ 1 ] - this.powerUps[ ( slot * 4 ) + 1 ];
                                    
                                    if( ( dx * dx ) + ( dy * dy ) < 1048576 )
                                    {
                                        this.powerUps[ ( slot * 4 ) + 3 ] = 0;
                                        this.teamInfo[ this.curSide ][ 8 ] = slot;
                                        this.actionMode = slot;
                                        
                                        if( this.players[ idx ][ 11 ] == this.userSide )
                                        {
                                            this.scoreStats[ 2 ] += 25;
                                        }
                                        
                                        this.playSound( this.sounds[ 6 ] );
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Everyone else walks to its target: when the move timer runs out setVelocity
                    // re-aims and sets a new travel time, and a player within one frame's step is
                    // snapped onto the target.
                    int remaining = this.players[ idx ][ 5 ] - this.deltaTime;
                    
                    if( remaining < 1 )
                    {
                        int dx = this.players[ idx ][ 6 ] - this.players[ idx ][ 0 ];
                        int dy = this.players[ idx ][ 7 ] - this.players[ idx ][ 1 ];
                        // Example: with deltaTime 40, maxDist is 4096 * 40 >> 10 = 160, so a
                        // player within 160 units lands exactly on its target.
                        int maxDist = ( ( 4096 * this.deltaTime ) >> 10 );
                        
                        if( dx * dx + ( dy * dy ) <= maxDist * maxDist )
                        {
                            this.players[ idx ][ 0 ] = this.players[ idx ][ 6 ];
                            this.players[ idx ][ 1 ] = this.players[ idx ][ 7 ];
                        }
                        
                        this.setVelocity( this.players[ idx ], dx, dy );
                    }
                    else
                    {
                        this.players[ idx ][ 0 ] += ( this.players[ idx ][ 8 ] * this.deltaTime ) >> 10;
                        this.players[ idx ][ 1 ] += ( this.players[ idx ][ 9 ] * this.deltaTime ) >> 10;
                        this.players[ idx ][ 5 ] = remaining;
                        
                        // Hitting the pitch edge zeroes the move timer so the next update re-aims.
                        if( this.players[ idx ][ 0 ] < 0 )
                        {
                            this.players[ idx ][ 0 ] = 0;
                            this.players[ idx ][ 5 ] = 0;
                        }
                        else if( this.players[ idx ][ 0 ] > 19456 )
                        {
                            this.players[ idx ][ 0 ] = 19456;
                            this.players[ idx ][ 5 ] = 0;
                        }
                        
                        if( this.players[ idx ][ 1 ] < 0 )
                        {
                            this.players[ idx ][ 1 ] = 0;
                            this.players[ idx ][ 5 ] = 0;
                        }
                        else if( this.players[ idx ][ 1 ] > 39936 )
                        {
                            this.players[ idx ][ 1 ] = 39936;
                            this.players[ idx ][ 5 ] = 0;
                        }
                    }
                }
                
                // Facing follows velocity and keeps its previous value while standing still.
                this.players[ idx ][ 4 ] = this.directionIndex( this.players[ idx ][ 8 ], this.players[ idx ][ 9 ], this.players[ idx ][ 4 ] );
                this.animatePlayer( this.players[ idx ], ballContact );
            }
        }
        
        // hoverPlayer is cleared whenever no team-mate qualifies, which includes every frame in
        // which the user's side does not hold the ball.
        if( bestP == -1 )
        {
            this.hoverPlayer = null;
            return;
        }
        else
        {
            this.hoverPlayer = this.players[ bestP ];
        }
    }
    
    // advance a player's run animation; with the ball in reach it alternates frames 3 and 5
    public final void animatePlayer( int[] player, boolean ballContact )
    {
        // A stopped player stands on frame 0; a player starting to move enters the run cycle at
        // frame 1.
        if( player[ 8 ] == 0 && player[ 9 ] == 0 )
        {
            player[ 2 ] = 0;
            return;
        }
        
        if( player[ 2 ] == 0 )
        {
            player[ 3 ] = 0;
            player[ 2 ] = 1;
            return;
        }
        
        // Close to the ball the player alternates frames 5 and 3 every 122 ticks; leaving that
        // mode from frame 5 restarts the run cycle at 1.
        if( ballContact )
        {
            if( player[ 2 ] == 5 )
            {
                if( player[ 3 ] < 122 )
                {
                    player[ 3 ] += this.deltaTime;
                }
                else
                {
                    player[ 2 ] = 3;
                    player[ 3 ] = 0;
                }
            }
            else if( player[ 2 ] == 3 )
            {
                if( player[ 3 ] < 122 )
                {
                    player[ 3 ] += this.deltaTime;
                }
                else
                {
                    player[ 2 ] = 5;
                    player[ 3 ] = 0;
                }
            }
            else
            {
                player[ 2 ] = 5;
                player[ 3 ] = 0;
            }
            
            return;
        }
        
        if( player[ 2 ] == 5 )
        {
            player[ 3 ] = 0;
            player[ 2 ] = 1;
            return;
        }
        
        // The run cycle 1 to 4 advances every 122 ticks and runs backwards during goal kicks
        // (state 4).
        player[ 3 ] += this.deltaTime;
        
        if( player[ 3 ] > 122 )
        {
            player[ 3 ] = 0;
            
            if( this.gameState == 4 )
            {
                player[ 2 ]--;
                
                if( player[ 2 ] < 1 )
                {
                    player[ 2 ] = 4;
                }
            }
            else
            {
                player[ 2 ]++;
                
                if( player[ 2 ] > 4 )
                {
                    player[ 2 ] = 1;
                }
            }
        }
    }
    
    public final void updateGoalkeeper( int[] player, int side, int other )  // goalkeeper state machine (teamInfo[side][5])
    {
        // A frozen keeper does nothing until released.
        if( this.frozenPlayer == player )
        {
            return;
        }
        
        if( this.teamInfo[ side ][ 5 ] == 0 )        // guard the goal, shuffling along the line
        {
            // Guarding: field 5 is a wait timer; when it expires the keeper shuffles along its
            // line toward a spot taken from the ball's x, and rests 512 ticks once within 512
            // units.
            player[ 5 ] -= this.deltaTime;
            player[ 4 ] = this.teamInfo[ side ][ 0 ];
            
            if( player[ 5 ] < 0 )
            {
                if( player[ 8 ] == 0 )
                {
                    int offset;
                    
                    // Example: ball x 10240 gives offset 4608, so the keeper aims for x 11264; a
                    // ball left of 5632 or right of 12800 gives the fixed offsets 1024 or 6144.
                    if( this.ballX < 5632 )
                    {
                        offset = 1024;
                    }
                    else if( this.ballX > 12800 )
                    {
                        offset = 6144;
                    }
                    else
                    {
                        offset = this.ballX - 5632;
                    }
                    
                    int dist;
                    
                    if( Math.abs( dist = 6656 + offset - player[ 0 ] ) > 512 )
                    {
                        player[ 3 ] = -1;
                        this.setVelocity( player, dist, 0 );
                    }
                    else
                    {
                        player[ 5 ] = 512;
                    }
                }
                else
                {
                    // A shuffle under way ends when the wait expires, snapping x to field 6.
                    player[ 0 ] = player[ 6 ];
                    player[ 5 ] = 512;
                }
            }
            else
            {
                player[ 8 ] = 0;
                player[ 9 ] = 0;
            }
            
            // 44302336 is 6656 squared: an opposing holder, or a loose ball while no pass to this
            // side is flying, within 6.5 tiles draws the keeper out into state 1 or 2.
            if( this.controlledPlayer != null )
            {
                if( this.controlledPlayer[ 11 ] == other )  // an opponent is close: go for the carrier
                {
                    int dx = player[ 0 ] - this.controlledPlayer[ 0 ];
                    int dy = player[ 1 ] - this.controlledPlayer[ 1 ];
                    
                    if( ( dx * dx ) + ( dy * dy ) < 44302336 )
                    {
                        player[ 2 ] = 0;
                        this.teamInfo[ side ][ 5 ] = 1;
                        return;
                    }
                }
            }
            else
            {
                // loose ball close by: go for the ball
                int dx = player[ 0 ] - this.ballX;
                int dy = player[ 1 ] - this.ballY;
                
                if( ( !this.passInFlight || this.passReceiver[ 11 ] != side ) && ( dx * dx ) + ( dy * dy ) < 44302336 )
                {
                    player[ 2 ] = 0;
                    this.teamInfo[ side ][ 5 ] = 2;
                    return;
                }
            }
        }
        else if( this.teamInfo[ side ][ 5 ] == 1 )  // chase the ball carrier
        {
            if( this.controlledPlayer == null )
            {
                player[ 2 ] = 0;
                this.teamInfo[ side ][ 5 ] = 2;
                return;
            }
            
            // give up when the ball is too far from the goal
            int dist = this.teamInfo[ side ][ 6 ] - this.ballY;
            int dist2 = 10240 - this.ballX;
            
            if( ( dist2 * dist2 ) + ( dist * dist ) > 44302336 )
            {
                this.teamInfo[ side ][ 5 ] = 3;
                return;
            }
            
            // The keeper heads straight for the ball; within one tile it is frozen by mode 1,
            // waits beside a loose mode-0 ball for 2048 ticks, or wins the ball and starts its own
            // goal kick.
            int dx = this.ballX - player[ 0 ];
            int dy = this.ballY - player[ 1 ];
            
            this.setVelocity( player, dx, dy );
            
            player[ 4 ] = this.directionIndex( player[ 8 ], player[ 9 ], player[ 4 ] );
            
            if( ( dx * dx ) + ( dy * dy ) < 1048576 )
            {
                if( this.actionMode == 1 )
                {
                    this.ballVelX = -this.ballVelX;
                    this.ballVelY = -this.ballVelY;
                    this.frozenPlayer = player;
                    
                    if( side != this.userSide )
                    {
                        this.scoreStats[ 2 ] += 40;
                    }
                    
                    this.frozenTimer = 5120;
                    this.actionMode = 4;
                    this.playSound( this.sounds[ 3 ] );
                    return;
                }
                
                if( this.actionMode == 0 && this.controlledPlayer == null )
                {
                    player[ 8 ] = 0;
                    player[ 9 ] = 0;
                    player[ 6 ] = player[ 0 ];
                    player[ 7 ] = player[ 1 ];
                    player[ 5 ] = 2048;
                    return;
                }
                
                this.takeBall( side, other, player );
                this.chooseBestSlot( other );
                this.startGoalKick( side, other );
                this.teamInfo[ side ][ 5 ] = 3;
                this.keysHeld[ 8 ] = false;
                this.actionMode = 4;
                this.comboCount = 0;
                this.vibrate( 100, 300 );
                return;
            }
        }
        else if( this.teamInfo[ side ][ 5 ] == 2 )  // chase a loose ball
        {
            if( this.controlledPlayer != null )
            {
                if( this.controlledPlayer[ 11 ] == other )
                {
                    player[ 2 ] = 0;
                    this.teamInfo[ side ][ 5 ] = 1;
                    return;
                }
                
                this.teamInfo[ side ][ 5 ] = 3;
                return;
            }
            
            // give up when the ball is too far from the goal
            int dist = this.teamInfo[ side ][ 6 ] - this.ballY;
            int dist2 = 10240 - this.ballX;
            
            if( ( dist2 * dist2 ) + ( dist * dist ) > 44302336 )
            {
                this.teamInfo[ side ][ 5 ] = 3;
                return;
            }
            
            int dx = this.ballX - player[ 0 ];
            int dy = this.ballY - player[ 1 ];
            
            this.setVelocity( player, dx, dy );
            
            if( ( dx * dx ) + ( dy * dy ) < 1048576 )
            {
                if( this.actionMode == 1 )
                {
                    this.ballVelX = -this.ballVelX;
                    this.ballVelY = -this.ballVelY;
                    this.frozenPlayer = player;
                    
                    if( side != this.userSide )
                    {
                        this.scoreStats[ 2 ] += 40;
                    }
                    
                    this.frozenTimer = 5120;
                    this.actionMode = 4;
                    this.playSound( this.sounds[ 3 ] );
                    return;
                }
                
                if( this.actionMode == 0 )
                {
                    player[ 8 ] = 0;
                    player[ 9 ] = 0;
                    player[ 6 ] = player[ 0 ];
                    player[ 7 ] = player[ 1 ];
                    player[ 5 ] = 2048;
                    return;
                }
                
                this.takeBall( side, other, player );
                this.chooseBestSlot( other );
                this.startGoalKick( side, other );
                this.teamInfo[ side ][ 5 ] = 3;
                this.keysHeld[ 8 ] = false;
                this.actionMode = 4;
                this.comboCount = 0;
                return;
            }
        }
        else if( this.teamInfo[ side ][ 5 ] == 3 )  // walk back to the goal line
        {
            // Returning (3): aims at the goal centre (10240, goal line) and resumes guarding
            // facing upfield once its y equals the line, which the snap-to-target in updatePlayers
            // makes exact.
            player[ 7 ] = this.teamInfo[ side ][ 6 ];
            player[ 6 ] = 10240;
            this.setVelocity( player, player[ 6 ] - player[ 0 ], player[ 7 ] - player[ 1 ] );
            
            if( player[ 1 ] == player[ 7 ] )
            {
                player[ 8 ] = 0;
                player[ 9 ] = 0;
                player[ 5 ] = 512;
                player[ 3 ] = 0;
                player[ 4 ] = this.teamInfo[ side ][ 0 ];
                this.teamInfo[ side ][ 5 ] = 0;
            }
        }
    }
    
    public final void updateCpuBehavior( int[] player, int side, int other )  // computer-controlled side state machine (teamInfo[side][1])
    {
        if( this.frozenPlayer == player )
        {
            return;
        }
        
        if( this.teamInfo[ side ][ 1 ] == 2 )       // receiver of a pass
        {
            // When the ball arrives: another holder means the pass was lost and the side
            // re-selects; a keeper receiving starts a goal kick; otherwise the receiver holds
            // (state 0) with a fresh dribble count, and the opponent picks a chaser unless it is
            // the user's side with a steered player.
            if( this.controlledPlayer != null )
            {
                if( this.controlledPlayer != player )
                {
                    this.chooseBestSlot( side );
                    return;
                }
                
                if( player[ 10 ] == 0 )
                {
                    this.startGoalKick( side, other );
                    return;
                }
                
                this.teamInfo[ side ][ 1 ] = 0;
                this.controlledPlayer[ 12 ] = 0;
                this.controlledPlayer[ 5 ] = 0;
                
                if( other != this.userSide || this.sideCarriers[ other ] == null )
                {
                    this.chooseBestSlot( other );
                    return;
                }
            }
        }
        else if( this.teamInfo[ side ][ 1 ] == 3 )  // run towards the ball
        {
            // Chases the ball at cpuSpeedScale of full speed and moves to tackling (4) within two
            // tiles; 4194304 is 2048 squared.
            this.setVelocity( player, this.ballX - this.sideCarriers[ side ][ 0 ], this.ballY - this.sideCarriers[ side ][ 1 ] );
            // cpuSpeedScale slows the computer side. 1024 is full speed, and
            // setCpuSpeedPercent(90) gives 921.
            player[ 8 ] = ( player[ 8 ] * this.cpuSpeedScale ) >> 10;
            player[ 9 ] = ( player[ 9 ] * this.cpuSpeedScale ) >> 10;
            int dx = this.ballX - player[ 0 ];
            int dy = this.ballY - player[ 1 ];
            
            if( ( dx * dx ) + ( dy * dy ) < 4194304 )
            {
                this.teamInfo[ side ][ 1 ] = 4;
                return;
            }
        }
        else if( this.teamInfo[ side ][ 1 ] == 4 )  // close to the ball: reselect when it gets away
        {
            int dx = this.ballX - player[ 0 ];
            int dy = this.ballY - player[ 1 ];
            
            // A ball more than two tiles away makes the side pick its best chaser again.
            if( ( dx * dx ) + ( dy * dy ) > 4194304 )
            {
                this.chooseBestSlot( side );
                return;
            }
        }
        else if( this.teamInfo[ side ][ 1 ] == 5 )  // short pause after losing the ball
        {
            // Pause after losing the ball; field 3 counts 512 ticks down, then a chaser is chosen.
            this.teamInfo[ side ][ 3 ] -= this.deltaTime;
            
            if( this.teamInfo[ side ][ 3 ] <= 0 )
            {
                this.chooseBestSlot( side );
                return;
            }
        }
        else if( this.teamInfo[ side ][ 1 ] == 0 )  // has the ball
        {
            // The carrier is in the attacking third at y at or past 31130 when facing 4, or at or
            // below 9830 when facing 0.
            boolean inAttackingThird = ( this.teamInfo[ side ][ 0 ] == 4 && this.sideCarriers[ side ][ 1 ] >= 31130 )
                            || ( this.teamInfo[ side ][ 0 ] == 0 && this.sideCarriers[ side ][ 1 ] <= 9830 );
            
            if( inAttackingThird )
            {
                // Example facing 4 at (10240, 37000): past 36045 it shoots; kickX = 6656 + 7168 *
                // 6144 / 12288 - 10240 = 0 and kickY = 3960, doubled into a velocity that would
                // reach the goal line in about 512 ticks without friction.
                if( ( this.teamInfo[ side ][ 0 ] == 4 && this.sideCarriers[ side ][ 1 ] >= 36045 )
                        || ( this.teamInfo[ side ][ 0 ] == 0 && this.sideCarriers[ side ][ 1 ] <= 4915 ) )
                {
                    // close enough: shoot at the goal
                    int kickX = 6656 + ( 7168 * ( this.sideCarriers[ side ][ 0 ] - 4096 ) ) / 12288 - this.sideCarriers[ side ][ 0 ];
                    int kickY;
                    
                    if( this.teamInfo[ side ][ 0 ] == 0 )
                    {
                        kickY = -this.sideCarriers[ side ][ 1 ];
                    }
                    else
                    {
                        kickY = 40960 - this.sideCarriers[ side ][ 1 ];
                    }
                    
                    // The shooter's side then pauses 512 ticks (state 5), and the shooter stays
                    // barred from the ball for passTimer.
                    this.setBallVelocity( kickX << 1, kickY << 1 );
                    this.passTimer = 1024;
                    this.previousOwner = this.controlledPlayer;
                    this.controlledPlayer[ 8 ] = 0;
                    this.controlledPlayer[ 9 ] = 0;
                    this.controlledPlayer = null;
                    this.passInFlight = false;
                    this.updateBallSpeed();
                    this.teamInfo[ side ][ 3 ] = 512;
                    this.teamInfo[ side ][ 1 ] = 5;
                    return;
                }
                
                // Field 6 is -1 after each dribble leg and after winning the ball; the holder then
                // picks a run at goal to x 4096 + randomInt(6144) or 10240 + randomInt(6144), by
                // which half it is on, at the shooting depth.
                if( player[ 6 ] == -1 )
                {
                    int runX = this.randomInt( 6144 );
                    
                    if( player[ 0 ] < 10240 )
                    {
                        player[ 6 ] = 4096 + runX;
                    }
                    else
                    {
                        player[ 6 ] = 10240 + runX;
                    }
                    
                    if( this.teamInfo[ side ][ 0 ] == 4 )
                    {
                        player[ 7 ] = 36045;
                    }
                    else
                    {
                        player[ 7 ] = 4915;
                    }
                    
                    this.setVelocity( player, this.sideCarriers[ side ][ 6 ] - this.sideCarriers[ side ][ 0 ], this.sideCarriers[ side ][ 7 ] - this.sideCarriers[ side ][ 1 ] );
                    player[ 8 ] = ( player[ 8 ] * this.cpuSpeedScale ) >> 10;
                    player[ 9 ] = ( player[ 9 ] * this.cpuSpeedScale ) >> 10;
                    return;
                }
            }
            else
            {
                // Outside the attacking area the holder dribbles in legs; when the leg timer in
                // field 5 expires it passes if randomInt(field 12) is at least 3, which grows
                // likelier as legs accumulate, or else starts a new leg.
                player[ 5 ] -= this.deltaTime;
                
                if( player[ 5 ] <= 0 )
                {
                    if( this.randomInt( player[ 12 ] ) >= 3 && this.actionMode != 1 )
                    {
                        // pass to the next team-mate that is not frozen
                        int slot = player[ 10 ];
                        boolean upward = true;
                        
                        // Passes go to the next slot up, or to 3 from slot 4; frozen team-mates
                        // are skipped by walking up to 4 and then down to 1.
                        if( slot == 4 )
                        {
                            slot = 3;
                        }
                        else
                        {
                            slot++;
                        }
                        
                        while( this.playerSlots[ side ][ slot ] == this.frozenPlayer )
                        {
                            if( upward )
                            {
                                if( ++slot > 4 )
                                {
                                    slot = 4;
                                    upward = !upward;
                                }
                                
                                continue;
                            }
                            
                            if( --slot < 1 )
                            {
                                slot = 1;
                                upward = !upward;
                            }
                        }
                        
                        this.passToPlayer( this.playerSlots[ side ][ slot ], side );
                        return;
                    }
                    
                    // dribble forwards with a random sideways drift
                    int spread = this.randomInt( 300 ) + 724;
                    // Example: spread 724 gives moveX 1079 and moveY 2606, a mostly forward leg;
                    // moveY flips for sides facing 0, and moveX flips at the right edge or on a
                    // coin toss.
                    int moveX = ( 3686 * ( 1024 - spread ) ) >> 10;
                    int moveY = ( 3686 * spread ) >> 10;
                    
                    if( this.teamInfo[ side ][ 0 ] == 0 )
                    {
                        moveY = -moveY;
                    }
                    
                    if( player[ 0 ] + moveX >= 19456 )
                    {
                        moveX = -moveX;
                    }
                    else if( player[ 0 ] - moveX > 0 && this.randomInt( 2 ) >= 1 )
                    {
                        moveX = -moveX;
                    }
                    
                    player[ 8 ] = ( moveX * this.cpuSpeedScale ) >> 10;
                    player[ 9 ] = ( moveY * this.cpuSpeedScale ) >> 10;
                    // Leg length is (5 + randomInt(4)) * 64 ticks.
                    player[ 5 ] = ( 5 + this.randomInt( 4 ) ) * 64;
                    player[ 12 ]++;
                    return;
                }
                
                // With the opposing steered player within two tiles the holder may pass
                // (randomInt(4) >= 3); otherwise it starts another dribble leg.
                int dx = player[ 0 ] - this.sideCarriers[ other ][ 0 ];
                int dy = player[ 1 ] - this.sideCarriers[ other ][ 1 ];
                
                if( ( dx * dx ) + ( dy * dy ) < 4194304 && this.actionMode != 1 )
                {
                    // under pressure: sometimes pass away
                    if( this.randomInt( 4 ) >= 3 )
                    {
                        int slot = player[ 10 ];
                        boolean upward = true;
                        
                        if( slot == 4 )
                        {
                            slot = 3;
                        }
                        else
                        {
                            slot++;
                        }
                        
                        while( this.playerSlots[ side ][ slot ] == this.frozenPlayer )
                        {
                            if( upward )
                            {
                                if( ++slot > 4 )
                                {
                                    slot = 4;
                                    upward = !upward;
                                }
                                
                                continue;
                            }
                            
                            if( --slot < 1 )
                            {
                                slot = 1;
                                upward = !upward;
                            }
                        }
                        
                        this.passToPlayer( this.playerSlots[ side ][ slot ], side );
                        return;
                    }
                }
                else
                {
                    int spread = this.randomInt( 300 ) + 724;
                    int moveX = ( 3686 * ( 1024 - spread ) ) >> 10;
                    int moveY = ( 3686 * spread ) >> 10;
                    
                    if( this.teamInfo[ side ][ 0 ] == 0 )
                    {
                        moveY = -moveY;
                    }
                    
                    if( player[ 0 ] + moveX >= 19456 )
                    {
                        moveX = -moveX;
                    }
                    else if( player[ 0 ] - moveX > 0 && this.randomInt( 2 ) >= 1 )
                    {
                        moveX = -moveX;
                    }
                    
                    player[ 8 ] = ( moveX * this.cpuSpeedScale ) >> 10;
                    player[ 9 ] = ( moveY * this.cpuSpeedScale ) >> 10;
                    player[ 5 ] = ( 5 + this.randomInt( 4 ) ) * 64;
                    player[ 12 ]++;
                }
                
                // Clearing field 6 makes a run at goal be chosen afresh on entering the attacking
                // area.
                player[ 6 ] = -1;
            }
        }
    }
    
    public final void updateUserBehavior( int[] player )  // user-controlled side state machine (teamInfo[curSide][1])
    {
        // A frozen steered player stays put; fire pressed while chasing switches to another
        // player.
        if( this.frozenPlayer == player )
        {
            if( this.keysHeld[ 8 ] && this.teamInfo[ this.curSide ][ 1 ] == 3 )
            {
                this.chooseBestSlot( player[ 11 ] );
            }
            
            return;
        }
        
        // During the pause after losing the ball the user's side does nothing.
        if( this.teamInfo[ this.curSide ][ 1 ] == 5 )
        {
            this.teamInfo[ this.curSide ][ 3 ] -= this.deltaTime;
            
            if( this.teamInfo[ this.curSide ][ 3 ] <= 0 )
            {
                this.chooseBestSlot( this.curSide );
            }
            
            return;
        }
        
        if( player != null )
        {
            // Receiving a pass ends as for the computer side, except that the opponent always
            // re-selects a chaser.
            if( this.teamInfo[ this.curSide ][ 1 ] == 2 )
            {
                if( this.controlledPlayer != null )
                {
                    if( this.controlledPlayer == player )
                    {
                        if( player[ 10 ] == 0 )
                        {
                            this.startGoalKick( this.curSide, this.otherSide );
                        }
                        else
                        {
                            this.teamInfo[ this.curSide ][ 1 ] = 0;
                            this.controlledPlayer[ 12 ] = 0;
                            this.controlledPlayer[ 5 ] = 0;
                            this.chooseBestSlot( this.otherSide );
                        }
                    }
                    else
                    {
                        this.chooseBestSlot( this.curSide );
                    }
                }
            }
            else
            {
                // Up, down and keypad diagonals set the facing first; left or right then override
                // it, combining with up or down into diagonals, so right plus down gives facing 2.
                if( this.keysHeld[ 3 ] )
                {
                    player[ 4 ] = 3;
                }
                else if( this.keysHeld[ 7 ] )
                {
                    player[ 4 ] = 7;
                }
                else if( this.keysHeld[ 4 ] )
                {
                    player[ 4 ] = 4;
                }
                else if( this.keysHeld[ 2 ] )
                {
                    player[ 4 ] = 2;
                }
                else if( this.keysHeld[ 6 ] )
                {
                    player[ 4 ] = 6;
                }
                else if( this.keysHeld[ 0 ] )
                {
                    player[ 4 ] = 0;
                }
                
                if( this.keysHeld[ 5 ] )
                {
                    if( this.keysHeld[ 3 ] )
                    {
                        player[ 4 ] = 4;
                    }
                    else if( this.keysHeld[ 7 ] )
                    {
                        player[ 4 ] = 6;
                    }
                    else
                    {
                        player[ 4 ] = 5;
                    }
                }
                else if( this.keysHeld[ 1 ] )
                {
                    if( this.keysHeld[ 3 ] )
                    {
                        player[ 4 ] = 2;
                    }
                    else if( this.keysHeld[ 7 ] )
                    {
                        player[ 4 ] = 0;
                    }
                    else
                    {
                        player[ 4 ] = 1;
                    }
                }
                
                // In this branch the steered player always runs at 4096 units per 1024 ticks in
                // its facing, even with no direction key held.
                player[ 8 ] = ( this.dirVectors[ player[ 4 ] ][ 0 ] * 4096 ) >> 10;
                player[ 9 ] = ( this.dirVectors[ player[ 4 ] ][ 1 ] * 4096 ) >> 10;
                
                if( this.keysHeld[ 8 ] )
                {
                    // Holding fire with the ball charges the gauge, bouncing between 0 and 768
                    // ticks.
                    if( this.teamInfo[ this.curSide ][ 1 ] == 0 )
                    {
                        // charge the gauge up and down while fire is held
                        if( this.powerGauge == -1 )
                        {
                            this.powerRising = true;
                            this.powerGauge = this.deltaTime;
                        }
                        else if( this.powerRising )
                        {
                            this.powerGauge += this.deltaTime;
                            
                            if( this.powerGauge > 768 )
                            {
                                // Subtracting the overshoot leaves the gauge at exactly 768 before
                                // it starts falling.
                                this.powerGauge -= this.powerGauge - 768;
                                this.powerRising = false;
                            }
                        }
                        else
                        {
                            this.powerGauge -= this.deltaTime;
                            
                            if( this.powerGauge < 0 )
                            {
                                // Reflects off zero so the gauge keeps bouncing while fire stays
                                // held.
                                this.powerGauge = -this.powerGauge;
                                this.powerRising = true;
                            }
                        }
                    }
                    else if( this.teamInfo[ this.curSide ][ 1 ] == 3 )
                    {
                        // Holding fire without the ball first switches to the best chaser (gauge
                        // still -1), then tackles (state 4) unless this player released the ball
                        // within passTimer.
                        if( this.powerGauge == -1 )
                        {
                            this.chooseBestSlot( this.curSide );
                        }
                        
                        if( player != this.previousOwner || this.passTimer <= 0 )
                        {
                            this.teamInfo[ this.curSide ][ 1 ] = 4;
                        }
                    }
                }
                else if( this.teamInfo[ this.curSide ][ 1 ] == 0 )
                {
                    // Fire was released: with the lightning mode the shot is handed to state 6
                    // through pendingSide; under 109 ticks it passes; a longer hold shoots, except
                    // in teleport mode (3), which always passes, to a random other slot when no
                    // receiver is highlighted.
                    if( this.powerGauge > -1 )
                    {
                        if( this.actionMode == 2 )
                        {
                            this.pendingSide = this.curSide;
                            this.pendingOtherSide = this.otherSide;
                            return;
                        }
                        
                        if( this.powerGauge < 109 )     // short press: pass
                        {
                            if( this.actionMode == 3 && this.hoverPlayer == null )
                            {
                                int pick = player[ 10 ];
                                
                                while( pick == player[ 10 ] )
                                {
                                    pick = this.randomInt( 4 ) + 1;
                                }
                                
                                this.passToPlayer( this.playerSlots[ this.userSide ][ pick ], this.curSide );
                            }
                            else
                            {
                                this.passToPlayer( this.hoverPlayer, this.curSide );
                            }
                        }
                        else
                        {
                            if( this.actionMode == 3 && this.hoverPlayer != null )
                            {
                                this.passToPlayer( this.hoverPlayer, this.curSide );
                            }
                            else if( this.actionMode == 3 )
                            {
                                int pick = player[ 10 ];
                                
                                while( pick == player[ 10 ] )
                                {
                                    pick = this.randomInt( 4 ) + 1;
                                }
                                
                                this.passToPlayer( this.playerSlots[ this.userSide ][ pick ], this.curSide );
                            }
                            else
                            {
                                // shoot with the charged power
                                this.powerGauge <<= 10;
                                // Example: a gauge of 384 becomes 512 and a speed of 512 * 14336
                                // >> 10 = 7168; a full charge of 768 reaches 14336 units per 1024
                                // ticks.
                                this.powerGauge /= 768;
                                this.setBallVelocity( ( this.dirVectors[ player[ 4 ] ][ 0 ] * ( ( this.powerGauge * 14336 ) >> 10 ) ) >> 10,
                                        ( this.dirVectors[ player[ 4 ] ][ 1 ] * ( ( this.powerGauge * 14336 ) >> 10 ) ) >> 10 );
                                this.passTimer = 1024;
                                this.previousOwner = this.controlledPlayer;
                                this.controlledPlayer = null;
                                this.passInFlight = false;
                                this.updateBallSpeed();
                                this.comboCount = 0;
                                this.teamInfo[ this.curSide ][ 1 ] = 3;
                                
                                if( this.actionMode == 0 )
                                {
                                    this.scoreStats[ 2 ] += 40;
                                    this.playSound( this.sounds[ 4 ] );
                                    this.vibrate( 100, 300 );
                                }
                            }
                        }
                    }
                    else if( this.shootPressed )
                    {
                        // A press and release between two updates never charged the gauge;
                        // shootPressed turns that tap into a pass to the highlighted player.
                        this.passToPlayer( this.hoverPlayer, this.curSide );
                    }
                    
                    this.powerGauge = -1;
                }
                else if( this.teamInfo[ this.curSide ][ 1 ] == 4 )
                {
                    // A tackling side without fire held goes back to choosing a chaser (state 3).
                    this.chooseBestSlot( this.curSide );
                }
            }
        }
        
        this.shootPressed = false;
    }
    
    public final void setVelocity( int[] player, int dx, int dy )  // head towards (dx, dy) at full speed; [5] = travel time
    {
        // Speed is about 4096 units per 1024 ticks; field 5 gets the ticks needed along the longer
        // axis, so updatePlayers knows when to re-aim.
        if( dx == 0 )
        {
            if( dy == 0 )
            {
                player[ 8 ] = 0;
                player[ 9 ] = 0;
                return;
            }
            
            player[ 8 ] = 0;
            player[ 9 ] = 4096 * ( dy / Math.abs( dy ) );
            player[ 5 ] = Math.abs( ( dy << 10 ) / 4096 );
            return;
        }
        
        if( dy == 0 )
        {
            player[ 8 ] = 4096 * ( dx / Math.abs( dx ) );
            player[ 9 ] = 0;
            player[ 5 ] = Math.abs( ( dx << 10 ) / 4096 );
            return;
        }
        
        // Diagonals approximate the unit circle linearly from ra = |dy| * 1024 / |dx|. Example: dx
        // 2048, dy 1024 give ra 512, velocity (3496, 1448) and a travel time of 599 ticks.
        int ra = Math.abs( ( dy << 10 ) / dx );
        
        if( ra <= 1024 )
        {
            player[ 8 ] = ( ( 4096 * ( 1024 - ( ( 300 * ra ) >> 10 ) ) ) >> 10 ) * ( dx / Math.abs( dx ) );
            player[ 9 ] = ( ( 4096 * ( ( 724 * ra ) >> 10 ) ) >> 10 ) * ( dy / Math.abs( dy ) );
            player[ 5 ] = Math.abs( ( dx << 10 ) / player[ 8 ] );
            return;
        }
        
        // Steeper slopes swap the roles using 741376 = 724 * 1024 and 307200 = 300 * 1024, so both
        // branches give (2896, 2896) at 45 degrees.
        player[ 8 ] = ( ( 4096 * ( 741376 / ra ) ) >> 10 ) * ( dx / Math.abs( dx ) );
        player[ 9 ] = ( ( 4096 * ( 1024 - 307200 / ra ) ) >> 10 ) * ( dy / Math.abs( dy ) );
        player[ 5 ] = Math.abs( ( dy << 10 ) / player[ 9 ] );
    }
    
    public final void quickSortByKey( int[][] arr, int l, int h )  // sort rows by their [0] key
    {
        int lo = l;
        int hi = h;
        
        // Two-row ranges are ordered directly; larger ones move the middle row to the end as
        // pivot, partition the keys around it, place the pivot between the halves and recurse on
        // each.
        if( lo >= hi )
        {
            return;
        }
        
        if( lo == hi - 1 )
        {
            if( arr[ lo ][ 0 ] > arr[ hi ][ 0 ] )
            {
                int[] tmp = arr[ lo ];
                arr[ lo ] = arr[ hi ];
                arr[ hi ] = tmp;
            }
            
            return;
        }
        
        int[] pivot = arr[ ( lo + hi ) / 2 ];
        arr[ (lo + hi )/ 2 ] = arr[ hi ];
        arr[ hi ] = pivot;
        
        while( lo < hi )
        {
            while( arr[ lo ][ 0 ] <= pivot[ 0 ] && lo < hi )
            {
                lo++;
            }
            
            while( pivot[ 0 ] <= arr[ hi ][ 0 ] && lo < hi )
            {
                hi--;
            }
            
            if( lo < hi )
            {
                int[] tmp = arr[ lo ];
                arr[ lo ] = arr[ hi ];
                arr[ hi ] = tmp;
            }
        }
        
        arr[ h ] = arr[ hi ];
        arr[ hi ] = pivot;
        this.quickSortByKey( arr, l, lo - 1 );
        this.quickSortByKey( arr, hi + 1, h );
    }
    
    public final void showNotify()                 // canvas became visible: clear keys and start the game thread
    {
        // The options hint is shown again every time the canvas is shown, before the screen-mode
        // check.
        this.slideTimer = 6144;
        if( this.screenMode != 2 )                 // not in game: let the base canvas handle it
        {
            super.showNotify();
            return;
        }
        
        // Held flags from before the canvas was hidden would otherwise keep a player moving after
        // it reappears.
        this.clearKeys();
        
        if( this.paused || this.running )          // nothing to start while paused or already running
        {
            return;
        }
        
        // A thread is created only when there is none or the old one has finished; a thread still
        // alive simply keeps looping once running is true again.
        if( this.gameThread == null )
        {
            this.running = true;
            this.gameThread = new Thread( this );
            this.gameThread.start();
        }
        else
        {
            if( this.gameThread.isAlive() )
            {
                this.running = true;
            }
            else
            {
                this.running = true;
                this.gameThread = new Thread( this );
                this.gameThread.start();
            }
        }
    }
    
    public final void hideNotify()                 // canvas hidden: stop the game loop
    {
        this.running = false;
    }
    
    public final void clearKeys()                  // release all held keys
    {
        for( int i = 0; i < 10; i++ )
        {
            this.keysHeld[ i ] = false;
        }
    }
    
    public final void paint( Graphics graphics )   // renders the game frame in game mode, otherwise delegates to super
    {
        if( this.screenMode != 2 )
        {
            super.paint( graphics );
            return;
        }
        
        // Drawing goes through the synchronized renderFrame so it never overlaps an update.
        this.renderFrame( graphics );
        this.paintPending = false;                 // frame painted
    }
    
    public final void drawScene( Graphics graphics )                     // render game scene
    {
        // States 11 to 14 use the plain background branch at the end of the method; all others
        // draw the pitch.
        if( this.gameState < 11 || this.gameState >= 15 )
        {
            graphics.setColor( 0x666666 );    // fill background with grey
            graphics.fillRect( 0, 0, 176, 208 );
            graphics.setColor( 0 );
            // Wall records are recomputed every frame by the tile scan below.
            this.bannerShown = false;
            this.bannerTwoShown = false;
            this.bannerX = 0;
            this.bannerTwoX = 0;
            this.bannerY = 0;
            this.bannerTwoY = 0;
            this.bannerCount = 0;
            this.bannerTwoCount = 0;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics( graphics );
            this.rowIndex = -2;                          // start outside visible area to catch edge tiles
            
            while( this.rowIndex < 30 )                  // iterate through all tile rows in view
            {
                this.rowOffsetX = this.isoOffsetX - ( ( this.rowIndex & 1 ) * 16 );  // odd rows shift by half a tile
                // Each row step moves the view 8 pixels down, and a tile projects to a 32 by 16
                // diamond.
                this.rowOffsetY = this.isoOffsetY + ( this.rowIndex * 8 ) - 8;
                // In row r, column c maps to x tile tileX + (r >> 1) + c and y tile tileY + ((r +
                // 1) >> 1) - c, so each step of c moves 32 pixels right along the same screen
                // line.
                this.cellRowBase = this.tileY + ( ( this.rowIndex + 1 ) >> 1 );
                this.cellColBase = this.tileX + ( this.rowIndex >> 1 );
                this.loopCol = -3;                       // start outside visible area to catch edge tiles
                
                while( this.loopCol < 10 )
                {
                    this.cellRowIdx = this.loopCol + this.cellColBase;
                    this.cellColIdx = this.cellRowBase - this.loopCol;
                    
                    // The near side wall stands on x tile 0, one image per four y tiles, and the
                    // area above it is filled with the current colour (black).
                    if( this.cellRowIdx == 0 && ( this.cellColIdx & 3 ) == 3 )  // near side wall, one piece every four cells
                    {
                        if( this.cellColIdx >= 0 && this.cellColIdx < 40 )
                        {
                            int px = ( this.loopCol * 32 ) + this.rowOffsetX - 32;
                            graphics.fillRect( px, 0, 97, this.rowOffsetY - 26 );
                            
                            if( this.cellColIdx == 35 )
                            {
                                // At y tile 35, the last piece, everything left of it is filled as
                                // well.
                                graphics.fillRect( 0, 0, px - 28, 208 );
                            }
                            
                            graphics.drawImage( this.nearSideWalls[ this.cellColIdx >> 2 ], px, this.rowOffsetY - ( this.nearSideWalls[ this.cellColIdx >> 2 ].getHeight() - 25 ), 20 );
                        }
                    }
                    else if( this.cellRowIdx == 19 && ( this.cellColIdx & 3 ) == 3 && this.cellColIdx > 0 && !this.bannerShown )  // first visible piece of the far side wall
                    {
                        // The far side at x tile 19 is only recorded here and drawn after the
                        // sprites, so it appears in front of them.
                        this.bannerShown = true;
                        this.bannerX = ( this.loopCol * 32 + this.rowOffsetX ) + 16;
                        this.bannerY = this.rowOffsetY - 76;
                        this.bannerCount = this.cellColIdx;
                    }
                    
                    if( this.cellColIdx == 0 )           // top end of the pitch
                    {
                        if( ( this.cellRowIdx & 3 ) == 0 && this.cellRowIdx < 20 && this.cellRowIdx > -1 )
                        {
                            int px = ( this.loopCol * 32 ) + 16 + this.rowOffsetX;
                            graphics.fillRect( px, 0, 97, this.rowOffsetY );
                            
                            if( this.cellRowIdx == 16 )
                            {
                                graphics.fillRect( px + 64, 0, 112 - px, 208 );
                            }
                            
                            // w2 pieces are drawn with their own vertical offset; both offsets are
                            // taken from the near-side image at the same y tile.
                            if( this.farEndWalls[ this.cellRowIdx >> 2 ] == this.w2Image )
                            {
                                graphics.drawImage( this.farEndWalls[ this.cellRowIdx >> 2 ], px, this.rowOffsetY - ( this.nearSideWalls[ this.cellColIdx >> 2 ].getHeight() - 81 ), 20 );
                            }
                            else
                            {
                                graphics.drawImage( this.farEndWalls[ this.cellRowIdx >> 2 ], px, this.rowOffsetY - ( this.nearSideWalls[ this.cellColIdx >> 2 ].getHeight() - 49 ), 20 );
                            }
                        }
                        
                        // Goal posts stand at x tiles 6 and 13 on both end lines, framing
                        // checkGoal's goal mouth of x 6656 to 13824.
                        if( this.cellRowIdx == 13 || this.cellRowIdx == 6 )  // goal posts
                        {
                            graphics.drawImage( this.goalpostImage, ( this.loopCol * 32 ) + this.rowOffsetX, this.rowOffsetY, 20 );
                        }
                    }
                    else if( this.cellColIdx == 39 )     // bottom end of the pitch
                    {
                        // The wall at the far y end, like the far side, is recorded at its first
                        // visible piece and drawn later in front of the sprites.
                        if( !this.bannerTwoShown && ( this.cellRowIdx & 3 ) == 0 && this.cellRowIdx >= 0 )
                        {
                            this.bannerTwoShown = true;
                            this.bannerTwoX = ( this.loopCol * 32 ) + this.rowOffsetX - 32;
                            this.bannerTwoY = this.rowOffsetY - 52;
                            this.bannerTwoCount = this.cellRowIdx;
                        }
                        
                        if( this.cellRowIdx == 13 || this.cellRowIdx == 6 )  // goal posts
                        {
                            graphics.drawImage( this.goalpostImage, ( this.loopCol * 32 ) + this.rowOffsetX, this.rowOffsetY, 20 );
                        }
                    }
                    
                    int px;
                    
                    // A tile is drawn only inside the map and when its 52 by 26 box touches the
                    // screen.
                    if( this.cellColIdx > -1 && this.cellColIdx < 40 && this.cellRowIdx > -1 && this.cellRowIdx < 20 && this.tileImages[ this.cellColIdx ][ this.cellRowIdx ] != null
                            && ( px = ( this.loopCol * 32 ) + this.rowOffsetX ) < 176 && this.rowOffsetY < 208 && px + 52 > 0 && this.rowOffsetY + 26 > 0 )
                    {
                        graphics.drawImage( this.tileImages[ this.cellColIdx ][ this.cellRowIdx ], px, this.rowOffsetY, 20 );
                    }
                    
                    this.loopCol++;
                }
                
                this.rowIndex++;
            }
            
            this.camX = this.tileX << 10;                 // camera origin in world coordinates
            this.camY = this.tileY << 10;
            this.cellColIdx = 0;
            
            while( this.cellColIdx < this.drawOrder.length )  // shadows of power-ups and players
            {
                if( this.drawOrder[ this.cellColIdx ][ 1 ] != -1 )  // the ball draws its own shadow
                {
                    if( this.drawOrder[ this.cellColIdx ][ 1 ] < 0 )  // power-up (negative id)
                    {
                        // Converts the power-up id -2 to -5 back to its field offset 0, 4, 8 or 12
                        // in powerUps.
                        this.cellRowIdx = ( ( ( -this.drawOrder[ this.cellColIdx ][ 1 ] ) - 2 ) * 4 );
                        
                        if( this.powerUps[ this.cellRowIdx + 3 ] == 1 )
                        {
                            this.relX = this.powerUps[ this.cellRowIdx + 0 ] - this.camX;
                            this.relY = this.powerUps[ this.cellRowIdx + 1 ] - this.camY;
                            // Shadows get their own pass before any sprite, so no shadow lands on
                            // top of a player.
                            this.loopCol = ( this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ) ) + 1;
                            this.rowIndex = this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 );
                            
                            if( this.loopCol >= -15 && this.loopCol < 176 && this.rowIndex >= -35 && this.rowIndex < 208 )
                            {
                                graphics.drawImage( this.shadowObjectImage, this.loopCol, this.rowIndex, 20 );
                            }
                        }
                    }
                    else                                   // player
                    {
                        this.cellRowIdx = this.drawOrder[ this.cellColIdx ][ 1 ];
                        this.relX = this.players[ this.cellRowIdx ][ 0 ] - this.camX;
                        this.relY = this.players[ this.cellRowIdx ][ 1 ] - this.camY;
                        this.loopCol = ( this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ) ) + 2;
                        this.rowIndex = ( this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) ) - 7;
                        
                        if( this.loopCol >= -15 && this.loopCol < 176 && this.rowIndex >= -35 && this.rowIndex < 208 )
                        {
                            graphics.drawImage( this.shadowObjectImage, this.loopCol, this.rowIndex, 20 );
                        }
                    }
                }
                
                this.cellColIdx++;
            }
            
            if( this.userSide > -1 )               // selectors for the user's side
            {
                if( this.hoverPlayer != null )
                {
                    this.relX = this.hoverPlayer[ 0 ] - this.camX;
                    this.relY = this.hoverPlayer[ 1 ] - this.camY;
                    // The red selector marks the pass receiver and the plain one the user's
                    // steered player; both go under the sprites.
                    graphics.drawImage( this.selectorRedImage, this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ), this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) - 10, 20 );
                }
                
                if( this.sideCarriers[ this.userSide ] != null )
                {
                    this.relX = this.sideCarriers[ this.userSide ][ 0 ] - this.camX;
                    this.relY = this.sideCarriers[ this.userSide ][ 1 ] - this.camY;
                    graphics.drawImage( this.selectorImage, this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ), this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) - 10, 20 );
                }
            }
            
            this.cellColIdx = 0;
            
            while( this.cellColIdx < this.drawOrder.length )  // ball, power-ups and players in depth order
            {
                if( this.drawOrder[ this.cellColIdx ][ 1 ] == -1 )  // ball
                {
                    this.relY = this.ballY - this.camY;
                    this.relX = this.ballX - this.camX;
                    // The ball draws its shadow here and its sprite 4 pixels higher, from row
                    // actionMode and column animFrame.
                    graphics.drawImage( this.shadowImage, this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ) + 9, this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) - 8, 20 );
                    graphics.drawImage( this.ballSprites[ this.actionMode ][ this.animFrame ], this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ) + 9, this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) - 12, 20 );
                }
                else if( this.drawOrder[ this.cellColIdx ][ 1 ] < 0 )  // power-up
                {
                    this.cellRowIdx = ( ( ( -this.drawOrder[ this.cellColIdx ][ 1 ] ) - 2 ) * 4 );
                    
                    if( this.powerUps[ this.cellRowIdx + 3 ] == 1 )
                    {
                        this.relX = this.powerUps[ this.cellRowIdx + 0 ] - this.camX;
                        this.relY = this.powerUps[ this.cellRowIdx + 1 ] - this.camY;
                        this.loopCol = ( this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ) ) + 6;
                        this.rowIndex = ( this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) ) - 16;
                        
                        if( this.loopCol >= -15 && this.loopCol < 176 && this.rowIndex >= -35 && this.rowIndex < 208 )
                        {
                            graphics.drawImage( this.powerUpImages[ this.cellRowIdx / 4 ][ this.powerUpFrame ], this.loopCol, this.rowIndex, 20 );
                        }
                    }
                }
                else                                   // player
                {
                    this.cellRowIdx = this.drawOrder[ this.cellColIdx ][ 1 ];
                    this.relX = this.players[ this.cellRowIdx ][ 0 ] - this.camX;
                    this.relY = this.players[ this.cellRowIdx ][ 1 ] - this.camY;
                    this.loopCol = this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 );
                    this.rowIndex = ( this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) ) - 35;
                    
                    if( this.loopCol >= -15 && this.loopCol < 176 && this.rowIndex >= -35 && this.rowIndex < 208 )
                    {
                        if( this.players[ this.cellRowIdx ] == this.frozenPlayer )  // frozen player
                        {
                            graphics.drawImage( this.freezeImage, this.loopCol, this.rowIndex, 20 );
                        }
                        else if( this.players[ this.cellRowIdx ][ 10 ] == 0 )  // goalkeeper sprites
                        {
                            // drawPixels in the 4444 format draws the 33x40 ARGB sprite with scan
                            // length 33; goalkeepers use the shared keeper set whatever their
                            // side.
                            directGraphics.drawPixels( this.pixelData[ 2 ][ this.players[ this.cellRowIdx ][ 4 ] ][ this.players[ this.cellRowIdx ][ 2 ] ], true, 0, 33, this.loopCol, this.rowIndex, 33, 40, 0, 4444 );
                        }
                        else
                        {
                            directGraphics.drawPixels( this.pixelData[ this.players[ this.cellRowIdx ][ 11 ] ][ this.players[ this.cellRowIdx ][ 4 ] ][ this.players[ this.cellRowIdx ][ 2 ] ], true, 0, 33, this.loopCol, this.rowIndex, 33, 40, 0, 4444 );
                        }
                    }
                }
                
                this.cellColIdx++;
            }
            
            if( this.gameState == 6 )                  // lightning trail
            {
                // Trail points are projected first; segments run from the newest point (t = 0) to
                // the two older ones.
                for( int t = 0; t < 3; t++ )
                {
                    this.relX = this.trailPoints[ t ][ 0 ] - this.camX;
                    this.relY = this.trailPoints[ t ][ 1 ] - this.camY;
                    this.trailScreen[ t ][ 1 ] = ( this.isoOffsetY + ( ( ( this.relX + this.relY ) * 8 ) >> 10 ) ) - 11;
                    this.trailScreen[ t ][ 0 ] = ( this.isoOffsetX + ( ( ( this.relX - this.relY ) * 16 ) >> 10 ) ) + 14;
                }
                
                for( int t = 0; t < 3; t++ )
                {
                    if( t < 2 )
                    {
                        for( int line = 0; line < 12; line++ )
                        {
                            // Each segment is twelve lines, coloured from white core to dark edge,
                            // two lines per colour; line n jitters its endpoints by up to n
                            // pixels, fresh every frame, and the first segment's far end stays
                            // unjittered.
                            graphics.setColor( this.fadeColors[ line >> 1 ] );
                            
                            int n;
                            int ox1 = -( n = ( line + 1 ) ) + this.randomInt( n << 1 );
                            int oy1 = -n + this.randomInt( n << 1 );
                            int ox2 = -n + this.randomInt( n << 1 );
                            int oy2 = -n + this.randomInt( n << 1 );
                            
                            if( t == 0 )
                            {
                                ox2 = 0;
                                oy2 = 0;
                            }
                            
                            // Wider lines sometimes kink through a point (256 + randomInt(512)) /
                            // 1024 of the way along the segment, plus jitter.
                            if( this.randomInt( line + 1 ) > 3 )
                            {
                                int sdx = this.trailScreen[ t + 1 ][ 0 ] - this.trailScreen[ t ][ 0 ];
                                int sdy = this.trailScreen[ t + 1 ][ 1 ] - this.trailScreen[ t ][ 1 ];
                                int scale = 256 + this.randomInt( 512 );
                                int mx = ( ( sdx * scale ) >> 10 ) + ( -( n << 1 ) + this.randomInt( n << 2 ) );
                                int my = ( ( sdy * scale ) >> 10 ) + ( -( n << 1 ) + this.randomInt( n << 2 ) );
                                
                                graphics.drawLine( this.trailScreen[ t ][ 0 ] + ox1, this.trailScreen[ t ][ 1 ] + oy1, this.trailScreen[ t ][ 0 ] + mx, this.trailScreen[ t ][ 1 ] + my );
                                graphics.drawLine( this.trailScreen[ t ][ 0 ] + mx, this.trailScreen[ t ][ 1 ] + my, this.trailScreen[ t + 1 ][ 0 ] + ox2, this.trailScreen[ t + 1 ][ 1 ] + oy2 );
                            }
                            else
                            {
                                graphics.drawLine( this.trailScreen[ t ][ 0 ] + ox1, this.trailScreen[ t ][ 1 ] + oy1, this.trailScreen[ t + 1 ][ 0 ] + ox2, this.trailScreen[ t + 1 ][ 1 ] + oy2 );
                            }
                        }
                    }
                    
                    if( t > 0 )
                    {
                        // Node images sit centred (anchor 3) on the two older trail points.
                        graphics.drawImage( this.lightningImages[ this.lightningFrame ], this.trailScreen[ t ][ 0 ], this.trailScreen[ t ][ 1 ], 3 );
                    }
                }
                
                graphics.setColor( 0 );
            }
            
            if( this.bannerShown )                         // far side wall
            {
                // Pieces step 64 pixels left and 32 down per four tiles along the side, each with
                // black fill below, until off screen or past the 40th tile.
                while( this.bannerX > -96 && this.bannerCount < 40 && this.bannerY < 208 )
                {
                    graphics.fillRect( this.bannerX, this.bannerY + 90, 64, 118 - this.bannerY );
                    graphics.drawImage( this.w3Image, this.bannerX, this.bannerY, 20 );
                    this.bannerX -= 64;
                    this.bannerY += 32;
                    this.bannerCount += 4;
                }
            }
            
            if( this.bannerTwoShown )                      // bottom end wall
            {
                // Pieces step 64 right and 32 down per four tiles along the end, up to the 20-tile
                // width.
                while( this.bannerTwoX < 176 && this.bannerTwoCount < 20 )
                {
                    graphics.fillRect( this.bannerTwoX, this.bannerTwoY + 110, 96, 98 - this.bannerTwoY );
                    graphics.drawImage( this.w4Image, this.bannerTwoX, this.bannerTwoY, 20 );
                    this.bannerTwoX += 64;
                    this.bannerTwoY += 32;
                    this.bannerTwoCount += 4;
                }
            }
            
            if( this.showArrow )                           // arrow at the screen edge
            {
                // loopCol is the y where a line from the screen centre (88, 104) with slope
                // arrowDy / arrowDx meets the left edge; signs and this value pick the edge.
                // Example: arrowDx -100, arrowDy -50 give 104 - 44 = 60, a left arrow at y 56.
                this.loopCol = 104 - ( ( this.arrowDy * 88 ) / this.arrowDx );
                
                if( this.arrowDx < 0 )
                {
                    if( this.arrowDy < 0 )
                    {
                        if( this.loopCol >= 0 )
                        {
                            graphics.drawImage( this.arrowImages[ 2 ], 0, this.loopCol - 4, 20 );
                        }
                        else
                        {
                            graphics.drawImage( this.arrowImages[ 0 ], ( ( -( this.loopCol ) * this.arrowDx ) / this.arrowDy ) - 4, this.scoreBarImage.getHeight(), 20 );
                        }
                    }
                    else
                    {
                        if( this.loopCol <= 208 )
                        {
                            graphics.drawImage( this.arrowImages[ 2 ], 0, this.loopCol - 4, 20 );
                        }
                        else
                        {
                            graphics.drawImage( this.arrowImages[ 1 ], ( ( ( ( 208 - ( this.loopCol ) ) * this.arrowDx ) / this.arrowDy ) ) - 4, 203, 20 );
                        }
                    }
                }
                else
                {
                    if( this.arrowDy < 0 )
                    {
                        if( this.loopCol >= 176 )
                        {
                            graphics.drawImage( this.arrowImages[ 0 ], ( ( -( this.loopCol ) * this.arrowDx ) / this.arrowDy ) - 4, this.scoreBarImage.getHeight(), 20 );
                        }
                        else
                        {
                            graphics.drawImage( this.arrowImages[ 3 ], 171, ( ( ( 176 * this.arrowDy ) / this.arrowDx ) + this.loopCol ) - 4, 20 );
                        }
                    }
                    else
                    {
                        if( this.loopCol >= 0 )
                        {
                            graphics.drawImage( this.arrowImages[ 3 ], 171, ( ( ( 176 * this.arrowDy ) / this.arrowDx ) + this.loopCol ) - 4, 20 );
                        }
                        else
                        {
                            graphics.drawImage( this.arrowImages[ 1 ], ( ( ( ( 208 - ( this.loopCol ) ) * this.arrowDx ) / this.arrowDy ) ) - 4, 203, 20 );
                        }
                    }
                }
            }
            
            if( this.powerGauge > -1 )                     // power gauge on the right edge
            {
                graphics.setColor( 0 );
                graphics.fillRect( 164, 0, 12, 208 );
                graphics.setColor( 0xff00ff );
                // Example: a gauge of 384 puts the top at 207 - 103 = 104, a bar 102 pixels high
                // rising from the bottom.
                this.bannerCount = 207 - ( ( this.powerGauge * 206 ) / 768 );
                graphics.fillRect( 165, this.bannerCount, 10, 206 - this.bannerCount );
            }
            
            graphics.drawImage( this.scoreBarImage, this.scoreBarX, 0, 20 );
            
            if( !this.showScore )  // show the clock
            {
                // Clock layout MM:SS centred near x 88 plus hudBaseX, at digitY so it slides in
                // with the HUD switch.
                this.hudCursorX = this.hudBaseX + ( 88 - ( this.digitWidth << 1 ) - ( this.separatorWidth >> 1 ) );
                
                for( this.loopCol = 0; this.loopCol < 2; this.loopCol++ )
                {
                    graphics.drawImage( this.digitImages[ this.clockDigits[ this.loopCol ] ], this.hudCursorX, this.digitY, 20 );
                    this.hudCursorX += this.digitWidth;
                }
                
                graphics.drawImage( this.colonImage, this.hudCursorX, this.digitY, 20 );
                this.hudCursorX += this.separatorWidth + 2;
                
                for( this.loopCol = 2; this.loopCol < 4; this.loopCol++ )
                {
                    graphics.drawImage( this.digitImages[ this.clockDigits[ this.loopCol ] ], this.hudCursorX, this.digitY, 20 );
                    this.hudCursorX += this.digitWidth;
                }
            }
            else if( this.showScore )  // show the score between the team icons
            {
                // Score layout: team icon, left score with its tens hidden when zero, colon, right
                // score (a single digit still advances two widths), then the second icon.
                this.hudCursorX = 88 - ( this.separatorWidth >> 1 ) - ( this.digitWidth << 1 ) - 10;
                directGraphics.drawPixels( this.iconPixels[ 0 ], true, 0, 11, this.hudCursorX, this.digitY, 11, 11, 0, 4444 );
                this.hudCursorX += 12;
                
                for( this.loopCol = 0; this.loopCol < 2; this.loopCol++ )
                {
                    if( this.loopCol == 1 || this.scoreDigits[ this.loopCol ] > 0 )
                    {
                        graphics.drawImage( this.digitImages[ this.scoreDigits[ this.loopCol ] ], this.hudCursorX, this.digitY, 20 );
                    }
                    
                    this.hudCursorX += this.digitWidth;
                }
                
                graphics.drawImage( this.colonImage, this.hudCursorX, this.digitY, 20 );
                this.hudCursorX += this.separatorWidth + 2;
                
                if( this.scoreDigits[ 2 ] == 0 )
                {
                    graphics.drawImage( this.digitImages[ this.scoreDigits[ 3 ] ], this.hudCursorX, this.digitY, 20 );
                    this.hudCursorX += this.digitWidth + this.digitWidth;
                }
                else
                {
                    graphics.drawImage( this.digitImages[ this.scoreDigits[ 2 ] ], this.hudCursorX, this.digitY, 20 );
                    this.hudCursorX += this.digitWidth;
                    graphics.drawImage( this.digitImages[ this.scoreDigits[ 3 ] ], this.hudCursorX, this.digitY, 20 );
                    this.hudCursorX += this.digitWidth;
                }
                
                this.hudCursorX += 1;
                directGraphics.drawPixels( this.iconPixels[ 1 ], true, 0, 11, this.hudCursorX, this.digitY, 11, 11, 0, 4444 );
            }
            
            // The pause text takes priority over any overlay.
            if( this.paused )
            {
                this.drawTextCentered( texts[ 0 ], 88, 104, graphics );
            }
            else if( this.showOverlay )
            {
                if( this.gameState == 19 )              // goal: slide the score in and out
                {
                    this.drawTextCentered( this.overlayText, 88, ( textHeight( this.overlayText ) >> 1 ) + 6, graphics );
                    
                    // stateTimer counts down from 3584: the texts slide in during the first 512
                    // ticks, stand still as scoreLine, and slide out during the last 512, using
                    // textOffsets' start, end and delta triples.
                    if( this.stateTimer < 512 )
                    {
                        this.loopCol = 512 - this.stateTimer;
                        
                        if( this.loopCol > 3072 )
                        {
                            this.loopCol = 3072;
                        }
                        
                        this.drawTextCentered( this.scoreLeftText, this.textOffsets[ 1 ] + ( ( -( this.textOffsets[ 2 ] ) * this.loopCol ) / 512 ), 104, graphics );
                        this.drawTextCentered( this.scoreRightText, this.textOffsets[ 4 ] + ( ( -( this.textOffsets[ 5 ] ) * this.loopCol ) / 512 ), 104, graphics );
                        this.drawTextCentered( texts[ 6 ], 88, this.textOffsets[ 7 ] + ( ( -( this.textOffsets[ 8 ] ) * this.loopCol ) / 512 ), graphics );
                    }
                    else if( this.stateTimer > 3072 )
                    {
                        this.loopCol = 3584 - this.stateTimer;
                        
                        if( this.loopCol > 3584 )
                        {
                            this.loopCol = 3584;
                        }
                        
                        this.drawTextCentered( this.scoreLeftText, this.textOffsets[ 0 ] + ( ( this.textOffsets[ 2 ] * this.loopCol ) / 512 ), 104, graphics );
                        this.drawTextCentered( this.scoreRightText, this.textOffsets[ 3 ] + ( ( this.textOffsets[ 5 ] * this.loopCol ) / 512 ), 104, graphics );
                        this.drawTextCentered( texts[ 6 ], 88, this.textOffsets[ 6 ] + ( ( this.textOffsets[ 8 ] * this.loopCol ) / 512 ), graphics );
                    }
                    else
                    {
                        this.drawTextCentered( this.scoreLine, 88, 104, graphics );
                    }
                }
                else if( this.gameState == 20 )         // team introduction
                {
                    // Team introduction: the names slide in from the screen edges beside the vs
                    // image, stand in a red box, then slide out, on the same timing as the goal
                    // overlay.
                    if( this.stateTimer < 512 )
                    {
                        this.loopCol = 512 - this.stateTimer;
                        
                        if( this.loopCol > 3072 )
                        {
                            this.loopCol = 3072;
                        }
                        
                        this.drawFontText( graphics, this.scoreLeftText, app.fontImages, 5 + ( textWidth( this.scoreLeftText ) >> 1 ) + ( ( ( 176 + ( textWidth( this.scoreLeftText ) >> 1 ) ) - ( 5 + ( textWidth( this.scoreLeftText ) >> 1 ) ) ) * this.loopCol ) / 512, 104 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ), 0x11 );
                        this.drawFontText( graphics, this.scoreRightText, app.fontImages, 171 - ( textWidth( this.scoreRightText ) >> 1 ) + ( ( ( -( textWidth( this.scoreRightText ) >> 1 ) ) - 171 - ( textWidth( this.scoreRightText ) >> 1 ) ) * this.loopCol ) / 512, 104 + ( this.vsImage.getHeight() / 2 ), 0x11 );
                    }
                    else if( this.stateTimer > 3072 )
                    {
                        this.loopCol = 3584 - this.stateTimer;
                        
                        if( this.loopCol > 3584 )
                        {
                            this.loopCol = 3584;
                        }
                        
                        this.drawFontText( graphics, this.scoreLeftText, app.fontImages, ( ( ( 5 + ( textWidth( this.scoreLeftText ) >> 1 ) ) + textWidth( this.scoreLeftText ) ) * this.loopCol ) / 512 - textWidth( this.scoreLeftText ), 104 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ), 0x11 );
                        this.drawFontText( graphics, this.scoreRightText, app.fontImages, 176 + ( textWidth( this.scoreRightText ) >> 1 ) + ( ( ( 171 - ( textWidth( this.scoreRightText ) >> 1 ) ) - ( 176 + ( textWidth( this.scoreRightText ) >> 1 ) ) ) * this.loopCol ) / 512, 104 + ( this.vsImage.getHeight() / 2 ), 0x11 );
                    }
                    else
                    {
                        this.fillRectColored( 3, 101 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ), 170, ( 107 + ( this.vsImage.getHeight() / 2 ) + textHeight( this.scoreRightText ) ) - ( 101 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ) ), 0xffffff, graphics );
                        this.fillRectColored( 4, 102 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ), 168, ( 106 + ( this.vsImage.getHeight() / 2 ) + textHeight( this.scoreRightText ) ) - ( 102 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ) ), 0xff0000, graphics );
                        this.drawFontText( graphics, this.scoreLeftText, app.fontImages, 5 + ( textWidth( this.scoreLeftText ) >> 1 ), 104 - ( this.vsImage.getHeight() / 2 ) - ( textHeight( this.scoreLeftText ) >> 1 ), 0x11 );
                        this.drawFontText( graphics, this.scoreRightText, app.fontImages, 171 - ( textWidth( this.scoreRightText ) >> 1 ), 104 + ( this.vsImage.getHeight() / 2 ), 0x11 );
                        graphics.drawImage( this.vsImage, 88 - ( this.vsImage.getWidth() / 2 ), 104 - ( this.vsImage.getHeight() / 2 ), 20 );
                    }
                }
                else
                {
                    this.drawTextCentered( this.overlayText, 88, 104, graphics );
                }
            }
            
            if( this.slideTimer > 0 )      // options soft-key hint sliding out
            {
                // Example: slideTimer 2048 leaves half the image visible above the bottom edge.
                this.optionsY = 208 - this.optionsImage.getHeight();
                
                if( this.slideTimer < 4096 )
                {
                    this.optionsY += this.optionsImage.getHeight() - ( ( this.slideTimer * this.optionsImage.getHeight() ) / 4096 );
                }
                
                graphics.drawImage( this.optionsImage, this.optionsX, this.optionsY, 20 );
            }
            
            return;
        }
        
        // Non-pitch states (11 to 14) draw a black background with the app's background image
        // centred; only the result screen adds content.
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 208 );
        
        if( app.backgroundImage != null )
        {
            graphics.drawImage( app.backgroundImage, ( 176 - app.backgroundImage.getWidth() ) >> 1, ( 208 - app.backgroundImage.getHeight() ) >> 1, 20 );
        }
        
        if( this.gameState == 12 )                    // result screen
        {
            this.drawFontText( graphics, this.titleText, app.fontImages, 88, 3, 17 );
            int textY = this.titleHeight + 6;
            boolean started = false;
            int digitX;
            
            // While a bonus is shown its label and value appear; values drop leading zeros and are
            // centred on x 88, as is the total below.
            if( this.subtitleText != null )
            {
                this.drawFontText( graphics, this.subtitleText, app.fontImages, 88, textY, 17 );
                int xPos = textY + ( this.maxLabelHeight + 3 );
                
                for( int i = 0; i < 6; i++ )
                {
                    if( ( this.resultDigits[ 0 ][ i ] > 0 || i == 5 ) && !started )  // skip leading zeros
                    {
                        started = true;
                        // Example: digitWidth 8 and the first non-zero digit at index 3 give xPos
                        // 88 - 12 = 76 for three centred digits.
                        xPos = 88 - ( ( ( 6 - i ) * this.digitWidth ) >> 1 );
                    }
                    
                    if( started )
                    {
                        graphics.drawImage( this.digitImages[ this.resultDigits[ 0 ][ i ] ], xPos, 104 - ( app.fontHeight >> 1 ), 20 );
                        xPos += this.digitWidth;
                    }
                }
                
                digitX = xPos + ( app.fontHeight + 3 );
            }
            else
            {
                digitX = textY + ( this.maxLabelHeight + 3 + app.fontHeight + 3 );
            }
            
            this.drawFontText( graphics, texts[ 4 ], app.fontImages, 88, 202 - app.fontHeight - textHeight( texts[ 4 ] ), 17 );
            
            // After tallying ends at 9728 the total blinks, on and off every 256 ticks.
            if( ( this.stateTimer >= 9728 && ( this.stateTimer / 256 ) % 2 == 0 ) || this.stateTimer < 9728 )  // total blinks once counted
            {
                boolean totalStarted = false;
                
                for( int i = 0; i < 6; i++ )
                {
                    if( ( this.resultDigits[ 1 ][ i ] > 0 || i == 5 ) && !totalStarted )
                    {
                        totalStarted = true;
                        digitX = 88 - ( ( ( 6 - i ) * this.digitWidth ) >> 1 );
                    }
                    
                    if( totalStarted )
                    {
                        graphics.drawImage( this.digitImages[ this.resultDigits[ 1 ][ i ] ], digitX, 208 - app.fontHeight - 3, 20 );
                        digitX += this.digitWidth;
                    }
                }
                
                return;
            }
        }
    }
    
    public final void fillRectColored( int x, int y, int w, int h, int color, Graphics graphics )
    {
        // The colour stays set after the call, so later drawing uses it until reset.
        graphics.setColor( color );
        graphics.fillRect( x, y, w, h );
    }
      
    public final void drawTextCentered( String text, int x, int y, Graphics graphics )  // text on a white-bordered red box
    {
        // A 3-pixel white border and a 2-pixel red box around the text's measured size, with the
        // text centred on (x, y).
        this.fillRectColored( x - ( textWidth( text ) >> 1 ) - 3, y - ( textHeight( text ) >> 1 ) - 3, textWidth( text ) + 6, textHeight( text ) + 6, 0xFFFFFF, graphics );
        this.fillRectColored( x - ( textWidth( text ) >> 1 ) - 2, y - ( textHeight( text ) >> 1 ) - 2, textWidth( text ) + 4, textHeight( text ) + 4, 0xFF0000, graphics );
        this.drawFontText( graphics, text, app.fontImages, x, y - ( textHeight( text ) >> 1 ), 0x11 );
    }

    public final synchronized void renderFrame( Graphics graphics )  // update the game when graphics is null, else draw the scene
    {
        // synchronized, so an update from the game thread and a paint from the UI thread never
        // interleave on the shared fields.
        if( graphics == null )
        {
            this.updateGame();
            
            // inputPressed lives for one update only.
            this.inputPressed = false;
            return;
        }
        else
        {
            this.drawScene( graphics );
        }
    }
    
    public final void run()                       // game loop: update, then repaint and wait for the paint
    {
        if( this.screenMode != 2 )
        {
            super.run();
            return;
        }
        this.lastTime = System.currentTimeMillis();
        
        while( this.running )
        {
            // Example: a 40 ms frame gives deltaTime 40960 / 1000 = 40 ticks; a longer stall is
            // capped at 100 ms so one update never advances more than 102 ticks.
            this.frameMillis = ( (int) ( System.currentTimeMillis() - this.lastTime ) );
            
            if( this.frameMillis > 100 )
            {
                this.frameMillis = 100; // cap the frame time at 100 ms
            }
            
            this.deltaTime = ( ( this.frameMillis << 10 ) / 1000 );
            this.lastTime = System.currentTimeMillis();
            this.renderFrame( null );  // updates the game
            
            if( this.running )
            {
                // After each update the loop requests a repaint and polls every 16 ms until paint
                // clears paintPending, so updates never run ahead of drawing.
                this.paintPending = true;
                this.repaint();
                
                try
                {
                    while( this.paintPending && this.running )
                    {
                        Thread.sleep( 16 );
                    }
                }
                catch( InterruptedException e )
                {
                }
            }
        }
    }
    
    public final void updateCamera()              // move a loose ball, or keep the ball at the controlled player's feet; then centre the camera
    {
        if( this.controlledPlayer == null )
        {
            this.updateBall( this.deltaTime );
            this.centerCamera( this.ballX, this.ballY );
            return;
        }
        
        // The ball follows the holder's feet through dirDx and dirDy, clamped to the bounds
        // updateBall uses; the camera centres one tile along +x from the holder.
        this.ballX = this.controlledPlayer[ 0 ] + this.dirDx[ this.controlledPlayer[ 4 ] ];
        this.ballY = this.controlledPlayer[ 1 ] + this.dirDy[ this.controlledPlayer[ 4 ] ];
        
        if( this.ballX < 0 )
        {
            this.ballX = 0;
        }
        else if( this.ballX > 20187 )
        {
            this.ballX = 20187;
        }
        
        if( this.ballY < 0 )
        {
            this.ballY = 0;
        }
        else if( this.ballY > 40667 )
        {
            this.ballY = 40667;
        }
        
        this.centerCamera( this.controlledPlayer[ 0 ] + 1024, this.controlledPlayer[ 1 ] );
    }
    
    public final void centerCamera( int x, int y )  // centre camera on a world position, clamp to bounds, compute tile offset
    {
        // The target is clamped, then 9984 and 4352 shift it to the view origin. Example: (10533,
        // 20773) gives tile (-1, 16), remainders 549 and 37 and offsets (-24, -4), which puts the
        // ball's x at screen x 88.
        if( y > 39397 )
        {
            y = 39397;
        }
        
        if( x > 19968 )
        {
            x = 19968;
        }
        
        if( y < -4096 )
        {
            y = -4096;
        }
        
        if( x < -4096 )
        {
            x = -4096;
        }
        
        this.scrollX = x - 9984;
        this.scrollY = y - 4352;
        this.tileX = ( this.scrollX >> 10 ) - 1;
        this.tileY = this.scrollY >> 10;
        this.scrollX &= 1023;
        this.scrollY &= 1023;
        this.isoOffsetX = -( ( ( this.scrollX - this.scrollY ) * 16 ) >> 10 ) - 16;
        this.isoOffsetY = -( ( ( this.scrollY + this.scrollX ) * 8 ) >> 10 );
    }
    
    public final void checkGoal( int x, int y, boolean inFlight )  // score a goal when the ball crosses a goal line between the posts
    {
        // Scores only in open play or a lightning run, not while a pass is flying, and only
        // between the posts (x 6656 to 13824); the y = 0 end counts for the side facing 0, the far
        // end for the side facing 4.
        if( ( this.gameState == 0 || this.gameState == 6 ) && !inFlight && x > 6656 && x < 13824 )
        {
            if( y < 20480 )
            {
                if( this.teamInfo[ 0 ][ 0 ] == 0 )
                {
                    this.teamInfo[ 0 ][ 2 ]++;
                    this.scoringSide = 0;
                }
                else
                {
                    this.teamInfo[ 1 ][ 2 ]++;
                    this.scoringSide = 1;
                }
            }
            else
            {
                if( this.teamInfo[ 0 ][ 0 ] == 4 )
                {
                    this.teamInfo[ 0 ][ 2 ]++;
                    this.scoringSide = 0;
                }
                else
                {
                    this.teamInfo[ 1 ][ 2 ]++;
                    this.scoringSide = 1;
                }
            }
            
            // bonus points for the user's goals
            if( this.scoringSide == this.userSide )
            {
                // User goals earn 500 in modes 0 or 2, plus a time bonus: ticks played / 64 at the
                // first goal, then for each later goal the ticks since the previous one / 64 plus
                // those ticks times (goals - 1) / 32. Example: goals at 61440 and 122880 ticks
                // give 960, then 960 + 1920.
                if( this.actionMode == 0 || this.actionMode == 2 )
                {
                    this.scoreStats[ 2 ] += 500;
                }
                
                int total = this.roundNumber * ROUND_TIME + this.roundTimer;
                
                // scoreStats[3] holds the match time of the user's previous goal; 0 means none
                // yet.
                if( this.scoreStats[ 3 ] == 0 )
                {
                    this.scoreStats[ 3 ] = total;
                    this.scoreStats[ 0 ] = ( ( ( total ) * 512 ) >> 10 ) >> 5;
                }
                else
                {
                    int delta = ( ( ( ( total - this.scoreStats[ 3 ] ) * 512 ) >> 10 ) >> 5 );
                    int bonus;
                    this.scoreStats[ 0 ] += delta;
                    bonus = ( ( total - this.scoreStats[ 3 ] ) * ( this.teamInfo[ this.userSide ][ 2 ] - 1 ) );
                    bonus = bonus >> 5;
                    this.scoreStats[ 0 ] += bonus;
                    this.scoreStats[ 3 ] = total;
                }
            }
            
            this.setState( 19 );
        }
    }
    
    public final void updateBall( int dt )             // update ball position and physics based on time
    {
        // Hitting a side or end bounces the ball back at 819/1024 (about 0.8) of its speed, resets
        // the plain mode and refreshes ballSpeed; at the ends checkGoal runs first.
        this.ballX += ( this.ballVelX * dt ) >> 10;
        this.ballY += ( this.ballVelY * dt ) >> 10;
        
        if( this.ballX < 0 )
        {
            this.ballX = 0;
            this.ballVelX = -( this.ballVelX * 819 ) >> 10;
            this.actionMode = 4;
            this.updateBallSpeed();
            this.playSound( this.sounds[ 8 ] );
        }
        else if( this.ballX > 20187 )
        {
            this.ballX = 20187;
            this.ballVelX = -( this.ballVelX * 819 ) >> 10;
            this.actionMode = 4;
            this.updateBallSpeed();
            this.playSound( this.sounds[ 8 ] );
        }
        
        if( this.ballY < 0 )
        {
            this.ballY = 0;
            this.ballVelY = -( this.ballVelY * 819 ) >> 10;
            // A ball still in flight on a pass does not count as a goal.
            this.checkGoal( this.ballX, this.ballY, this.passInFlight );
            this.actionMode = 4;
            this.updateBallSpeed();
            
            if( this.gameState == 0 )
            {
                this.playSound( this.sounds[ 8 ] );
            }
        }
        else if( this.ballY > 40667 )
        {
            this.ballY = 40667;
            this.ballVelY = -( this.ballVelY * 819 ) >> 10;
            this.checkGoal( this.ballX, this.ballY, this.passInFlight );
            this.actionMode = 4;
            this.updateBallSpeed();
            
            if( this.gameState == 0 )
            {
                this.playSound( this.sounds[ 8 ] );
            }
        }
        
        // The lightning run has neither friction nor pass timing.
        if( this.gameState != 6 )
        {
            if( !this.passInFlight )
            {
                // friction
                int drop;
                
                // Friction removes 3840 units per 1024 ticks from the speed and scales both
                // components by the same ratio. Example: speed 5000 and deltaTime 51 drop 191,
                // leaving 4809/5000 of the velocity; a drop at or above the speed stops the ball.
                if( ( drop = ( 3840 * dt ) >> 10 ) >= this.ballSpeed )
                {
                    this.ballVelX = 0;
                    this.ballVelY = 0;
                    return;
                }
                
                this.ballVelX = ( this.ballVelX * ( this.ballSpeed - drop ) ) / this.ballSpeed;
                this.ballVelY = ( this.ballVelY * ( this.ballSpeed - drop ) ) / this.ballSpeed;
                this.ballSpeed -= drop;
                return;
            }
            
            this.flightTimer -= this.deltaTime;
            
            if( this.flightTimer < 0 )                 // pass arrived at its receiver
            {
                // An uncaught pass hands the ball to passReceiver and counts toward the combo; if
                // someone already holds the ball only the flight flag is cleared.
                if( this.controlledPlayer == null )
                {
                    this.controlledPlayer = this.passReceiver;
                    this.ballX = this.controlledPlayer[ 0 ];
                    this.ballY = this.controlledPlayer[ 1 ];
                    this.controlledPlayer[ 5 ] = 1024 + this.randomInt( 2048 );
                    this.passInFlight = false;
                    this.ballVelX = 0;
                    this.ballVelY = 0;
                    
                    if( this.comboCount < 5 )
                    {
                        this.comboCount++;
                        
                        if( this.controlledPlayer[ 11 ] == this.userSide )
                        {
                            this.scoreStats[ 2 ] += this.comboCount * 50;  // pass combo bonus
                        }
                    }
                }
                else
                {
                    this.passInFlight = false;
                }
            }
        }
    }
    
    public final void setState( int state )  // set game state, reset timers and flags, handle state-specific logic
    {
        // Leaving the lightning state releases the shooting side from the hold applied each frame
        // in state 6.
        if( this.gameState == 6 && state != 6 )
        {
            for( int i = 0; i < 5; i++ )
            {
                this.playerSlots[ this.pendingSide ][ i ][ 2 ] = 0;
                this.playerSlots[ this.pendingSide ][ i ][ 8 ] = 0;
                this.playerSlots[ this.pendingSide ][ i ][ 9 ] = 0;
                this.playerSlots[ this.pendingSide ][ i ][ 5 ] = 0;
            }
        }
        
        // Every transition clears the combo, the input flag and the gauge, and restarts the
        // 256-tick skip timer.
        this.comboCount = 0;
        this.stateTimer = 3072;
        this.lastState = this.gameState;
        this.gameState = state;
        this.inputPressed = false;
        this.actionTimer = 256;
        this.powerGauge = -1;
        
        // Any state but 6 cancels a pending lightning run; states other than open play also
        // release the frozen player.
        if( this.gameState != 6 )
        {
            this.pendingSide = -1;
            this.pendingOtherSide = -1;
            
            if( this.gameState != 0 )
            {
                this.frozenPlayer = null;
                this.frozenTimer = -1;
            }
            
            this.actionMode = 4;
            
            if( this.gameState > 14 )                // message states
            {
                // Message text comes from texts[state - 14], so state 15 shows texts[1].
                this.overlayText = texts[ this.gameState - 14 ];
                this.showOverlay = true;
                
                // Goal lines are fixed at kickoff and half time from the attacking directions: a
                // side facing 0 defends y 39936 (0x9C00), a side facing 4 defends y 0.
                if( this.gameState == 15 || this.gameState == 16 )
                {
                    for( int i = 0; i < 2; i++ )
                    {
                        if( this.teamInfo[ i ][ 0 ] == 0 )
                        {
                            this.teamInfo[ i ][ 6 ] = 0x9C00;
                        }
                        else
                        {
                            this.teamInfo[ i ][ 6 ] = 0;
                        }
                    }
                }
                
                if( this.gameState == 19 )
                {
                    if( this.scoringSide == this.userSide )
                    {
                        this.playSound( this.sounds[ 1 ] );
                        this.vibrate( 100, 300 );
                    }
                    else
                    {
                        this.playSound( this.sounds[ 0 ] );
                    }
                    
                    this.scoreLeftText = mapToFont( "" + this.teamInfo[ 0 ][ 2 ], app.fontChars );
                    this.scoreRightText = mapToFont( "" + this.teamInfo[ 1 ][ 2 ], app.fontChars );
                    this.scoreLine = this.scoreLeftText + texts[ 6 ] + this.scoreRightText;
                    this.stateTimer = 3584;
                    
                    // The side that conceded kicks off next.
                    if( this.scoringSide == 0 )
                    {
                        this.kickoffSide = 1;
                    }
                    else
                    {
                        this.kickoffSide = 0;
                    }
                }
                else if( this.gameState == 20 )
                {
                    // The introduction sends everyone toward the kickoff spots and wraps the team
                    // names to 132 pixels.
                    this.setSideTargets( 10094, 20334 );
                    this.stateTimer = 3584;
                    this.scoreLeftText = wrapText( app.teamNames[ this.teamInfo[ 0 ][ 7 ] ], 132 );
                    this.scoreRightText = wrapText( app.teamNames[ this.teamInfo[ 1 ][ 7 ] ], 132 );
                }
                
                return;
            }
            else
            {
                if( this.gameState == 5 )
                {
                    this.stateTimer = 0;
                }
                else if( this.gameState == 0 )
                {
                    this.kickCooldown = -1;
                }
                else if( this.gameState == 7 )
                {
                    this.stateTimer = 0;
                    this.celebratingSide = this.scoringSide;
                    this.animStep = 0;
                }
                else if( this.gameState == 12 )
                {
                    this.stateTimer = 0;
                    this.writeNumber( 0, this.resultDigits[ 1 ] );
                    this.subtitleText = null;
                }
            }
            
            this.showOverlay = false;
            return;
        }
        
        // lightning shot: the ball leaves the controlled player at full speed
        this.setBallVelocity( ( this.dirVectors[ this.controlledPlayer[ 4 ] ][ 0 ] * 14336 ) >> 10, ( this.dirVectors[ this.controlledPlayer[ 4 ] ][ 1 ] * 14336 ) >> 10 );
        // The shooter's side goes back to chasing (3), the trail starts at the ball, and the
        // user's side earns 40.
        this.teamInfo[ this.controlledPlayer[ 11 ] ][ 1 ] = 3;
        this.controlledPlayer = null;
        this.passInFlight = false;
        this.updateBallSpeed();
        this.stateTimer = 0;
        this.lightningTime = 0;
        
        for( int i = 0; i < 3; i++ )
        {
            this.trailPoints[ i ][ 0 ] = this.ballX;
            this.trailPoints[ i ][ 1 ] = this.ballY;
        }
        
        this.powerGauge = -1;
        
        if( this.pendingSide == this.userSide )
        {
            this.scoreStats[ 2 ] += 40;
        }
        
        this.vibrate( 100, 300 );
        this.playSound( this.sounds[ 2 ] );
    }
    
    // 10-bit fixed-point square root by Newton's method
    public static final int isqrt( int n )
    {
        if( n == 0 )
        {
            return 0;
        }
        
        int prev = 0;
        // Returns the integer square root of n * 1024, so a squared distance already shifted down
        // by 10 comes back in world units; 25600 gives 5120. It starts from (n + 1024) / 2 and
        // stops once an iteration repeats, after at most ten.
        int result = n + 0x400 >> 1;
        
        for( int iter = 0; iter < 10; iter++ )
        {
            if( prev == result )
            {
                break;
            }
            
            prev = result;
            result = ( ( result + ( ( n << 10 ) / result ) ) >> 1 );
        }
        
        return result;
    }
    
    public final void passToPlayer( int[] player, int s )  // pass to a team-mate who then runs for the ball
    {
        if( player == null )
        {
            return;
        }
        
        // In teleport mode passBall only starts state 5, so the receiver is not made the steered
        // player here; otherwise it becomes the side's steered player in state 2 and waits for the
        // ball.
        this.passBall( player );
        
        if( this.actionMode == 3 )
        {
            return;
        }
        
        this.sideCarriers[ s ] = player;
        this.teamInfo[ s ][ 1 ] = 2;
    }
    
    public final void passBall( int[] target ) // pass ball
    {
        if( this.actionMode == 3 )             // teleport pass
        {
            this.setState( 5 );
            // passReceiver must be set after setState(5), because state 5 reads it on the next
            // update.
            this.passReceiver = target;
            
            if( this.passReceiver[ 11 ] == this.userSide )
            {
                this.scoreStats[ 2 ] += 40;
            }
            
            this.playSound( this.sounds[ 5 ] );
            return;
        }
        
        // Flight time is distance * 1024 / speed, with speed chosen so a flight lasts 1536 ticks
        // but never below 5000 units per 1024 ticks. Example: 3 by 4 tiles gives dist 5120, speed
        // 3413 raised to 5000, and a flight of 1048 ticks.
        this.actionMode = 4;
        int dx = target[ 0 ] - this.controlledPlayer[ 0 ];
        int dy = target[ 1 ] - this.controlledPlayer[ 1 ];
        int dist = isqrt( ( dx * dx >> 10 ) + ( dy * dy >> 10 )  );
        int speed = ( dist << 10 ) / 1536;
        
        if( speed < 5000 )
        {
            speed = 5000;
        }
        
        int flightTime = ( dist << 10 ) / speed;
        
        // A zero flight time, the target being at the holder, uses the raw offset as velocity
        // instead of dividing by zero.
        if( flightTime == 0 )
        {
            this.setBallVelocity( dx, dy );
        }
        else
        {
            this.setBallVelocity( ( dx << 10 ) / flightTime, ( dy << 10 ) / flightTime );
        }
        
        // The receiver stops where it stands for the ball's arrival.
        target[ 8 ] = 0;
        target[ 9 ] = 0;
        // While passInFlight is set, updateBall() counts flightTimer down and hands the ball to
        // passReceiver when it reaches zero, rather than applying friction.
        this.passInFlight = true;
        this.passTimer = 1024;
        this.previousOwner = this.controlledPlayer;
        this.controlledPlayer = null;
        this.flightTimer = flightTime;
        this.passReceiver = target;
    }
    
    public final void updateBallSpeed()
    {
        // Same form as passBall's distance: squared components shifted down by 10, then isqrt.
        this.ballSpeed = isqrt( ( this.ballVelX * this.ballVelX >> 10 ) + ( this.ballVelY * this.ballVelY >> 10 ) ) ;
    }
    
    /**
     * The player of 'side' takes the ball from side 'other'. An outfielder keeps it and 'other'
     * pauses for 512 ticks. A goalkeeper sets up a goal kick.
     */
    public final void takeBall( int side, int other, int[] player )  // player of 'side' wins the ball from side 'other'
    {
        // In both cases the ball stops and the gauge is reset.
        this.setBallVelocity( 0, 0 );
        this.ballSpeed = 0;
        
        if( player[ 10 ] == 0 )                  // goalkeeper: restart with a goal kick
        {
            if( this.sideCarriers[ other ] != null )
            {
                this.sideCarriers[ other ][ 5 ] = 0;
                this.sideCarriers[ other ] = null;
            }
            
            this.targetPlayer = player;
            this.sideCarriers[ side ] = null;
            this.startGoalKick( side, other );
        }
        else
        {
            // Only the computer winning the ball sets kickCooldown to 256, which blocks the user's
            // fire in keyPressed until it goes negative.
            if( side != this.userSide )
            {
                this.kickCooldown = 256;
            }
            
            this.teamInfo[ side ][ 1 ] = 0;
            this.teamInfo[ other ][ 3 ] = 512;
            this.teamInfo[ other ][ 1 ] = 5;
            this.controlledPlayer = player;
            this.controlledPlayer[ 12 ] = 0;
            this.controlledPlayer[ 5 ] = 0;
        }
        
        this.powerGauge = -1;
    }
    
    public final void chooseBestSlot( int side )  // choose the outfield player of 'side' to go for the ball
    {
        // Sets the side to chasing (3) and starts from slot 1, or 2 when 1 is frozen; a later slot
        // takes over only if nearer and either at least twice as close in squared distance or
        // goal-side of the ball. Example: 8M then 3M switches; 8M then 5M switches only when
        // goal-side.
        this.teamInfo[ side ][ 1 ] = 3;
        int i = 1;
        
        if( this.playerSlots[ side ][ 1 ] == this.frozenPlayer )
        {
            i++;
        }
        
        int dx = this.ballX - this.playerSlots[ side ][ i ][ 0 ];
        int dy = this.ballY - this.playerSlots[ side ][ i ][ 1 ];
        int bestDist = ( ( dx * dx ) + ( dy * dy ) );
        
        for( int j = i + 1; j < 5; )
        {
            if( this.playerSlots[ side ][ j ] != this.frozenPlayer )
            {
                dx = this.ballX - this.playerSlots[ side ][ j ][ 0 ];
                dy = this.ballY - this.playerSlots[ side ][ j ][ 1 ];
                int dist = ( dx * dx + dy * dy );
                
                if( bestDist > dist )
                {
                    if( dist > 0 && ( ( bestDist / dist ) >= 2 ) )
                    {
                        bestDist = dist;
                        i = j;
                    }
                    else if( this.teamInfo[ side ][ 0 ] == 0 )
                    {
                        if( this.playerSlots[ side ][ j ][ 1 ] >= this.ballY )
                        {
                            bestDist = dist;
                            i = j;
                        }
                    }
                    else if( this.playerSlots[ side ][ j ][ 1 ] <= this.ballY )
                    {
                        bestDist = dist;
                        i = j;
                    }
                }
            }
            
            j++;
        }
        
        this.teamInfo[ side ][ 4 ] = 0;
        this.sideCarriers[ side ] = this.playerSlots[ side ][ i ];
    }
    
    public final void startGoalKick( int side, int other )  // give the ball to the goalkeeper of 'side' and restart play
    {
        if( this.userSide == -1 )
        {
            // The kicking side forms at depth 0x7800 and the other at 0x5000; the keeper takes the
            // ball standing still, facing upfield, and a user side starts with slot 1 highlighted.
            this.setFormationTargets( this.cpuFormation, side, 0x2800, 0x7800 );
            this.setFormationTargets( this.cpuFormation, other, 0x2800, 0x5000 );
        }
        else if( this.userSide == side )
        {
            this.setFormationTargets( this.userFormation, side, 0x2800, 0x7800 );
            this.setFormationTargets( this.cpuFormation, other, 0x2800, 0x5000 );
        }
        else
        {
            this.setFormationTargets( this.cpuFormation, side, 0x2800, 0x7800 );
            this.setFormationTargets( this.userFormation, other, 0x2800, 0x5000 );
        }
        
        // setState(4) overwrites this with 3072, which is what makes state 4 run its one-time
        // setup.
        this.stateTimer = 512;
        this.teamInfo[ 0 ][ 1 ] = -1;
        this.teamInfo[ 1 ][ 1 ] = -1;
        this.controlledPlayer = this.playerSlots[ side ][ 0 ];
        this.sideCarriers[ side ] = this.controlledPlayer;
        this.sideCarriers[ other ] = null;
        this.ballX = this.controlledPlayer[ 0 ];
        this.ballY = this.controlledPlayer[ 1 ];
        this.controlledPlayer[ 8 ] = 0;
        this.controlledPlayer[ 9 ] = 0;
        this.controlledPlayer[ 4 ] = this.teamInfo[ side ][ 0 ];
        this.controlledPlayer[ 6 ] = this.controlledPlayer[ 0 ];
        this.controlledPlayer[ 7 ] = this.controlledPlayer[ 1 ];
        this.passSide = side;
        this.targetPlayer = null;
        
        if( side == this.userSide )
        {
            this.hoverPlayer = this.playerSlots[ side ][ 1 ];
        }
        
        this.setState( 4 );
    }
    
    public final int directionIndex( int dx, int dy, int fallback )  // one of 8 facing directions for a velocity
    {
        if( dx == 0 )
        {
            if( dy == 0 )
            {
                return fallback;
            }
            
            if( dy > 0 )
            {
                return 4;
            }
            else
            {
                return 0;
            }
        }
        
        if( dy == 0 )
        {
            if( dx > 0 )
            {
                return 2;
            }
            else
            {
                return 6;
            }
        }
        
        // Thresholds 512 and 2048 on the slope dy * 1024 / dx split each quadrant at about 26.6
        // and 63.4 degrees. Example: (1000, 1000) gives slope 1024 and facing 3, the diagonal of
        // dirVectors[3].
        int slope = ( dy << 10 ) / dx;
        
        if( dy < 0 )
        {
            if( dx < 0 )
            {
                if( slope < 512 )
                {
                    return 6;
                }
                else if( slope > 2048 )
                {
                    return 0;
                }
                else
                {
                    return 7;
                }
            }
            else
            {
                if( slope > -512 )
                {
                    return 2;
                }
                else if( slope < -2048 )
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
        }
        else
        {
            if( dx < 0 )
            {
                if( slope > -512 )
                {
                    return 6;
                }
                else if( slope < -2048 )
                {
                    return 4;
                }
                else
                {
                    return 5;
                }
            }
            else
            {
                if( slope < 512 )
                {
                    return 2;
                }
                else if( slope > 2048 )
                {
                    return 4;
                }
                else
                {
                    return 3;
                }
            }
        }
    }
    
    public final int randomInt( int max )
    {
        // A max of 0 returns 0 without calling the base class, which occurs when a fresh holder's
        // dribble count is 0.
        if( max == 0 )
        {
            return 0;
        }
        return super.randomInt( max );
    }
    
    public final void updateRound()                    // advance the match clock; switch ends at half time, finish at full time
    {
        this.roundTimer += this.deltaTime;
        
        // At the end of a half: reset the half timer, swap attacking directions and give the
        // kickoff to the side that did not start the match.
        if( this.roundTimer >= ROUND_TIME )
        {
            this.roundTimer = 0;
            this.roundNumber++;
            
            for( int i = 0; i < 2; i++ )              // switch ends
            {
                if( this.teamInfo[ i ][ 0 ] == 0 )
                {
                    this.teamInfo[ i ][ 0 ] = 4;
                }
                else
                {
                    this.teamInfo[ i ][ 0 ] = 0;
                }
            }
            
            this.scoringSide = this.startSide;
            
            if( this.scoringSide == 0 )
            {
                this.kickoffSide = 1;
            }
            else
            {
                this.kickoffSide = 0;
            }
            
            // After the first half comes half time (16); after the second the result bonus is set
            // (10000 win, 5000 draw, 0 loss) and full time (17) is shown.
            if( this.roundNumber == 1 )
            {
                this.setState( 16 );               // half time
            }
            else
            {
                int other = 0;
                
                if( this.userSide == 0 )
                {
                    other = 1;
                }
                
                // With no user side (userSide -1) there is no result bonus.
                if( this.userSide == -1 )
                {
                    this.scoreStats[ 1 ] = 0;
                }
                else if( this.teamInfo[ this.userSide ][ 2 ] > this.teamInfo[ other ][ 2 ] )
                {
                    this.scoreStats[ 1 ] = 10000;
                    this.playSound( this.sounds[ 1 ] );
                }
                else if( this.teamInfo[ this.userSide ][ 2 ] == this.teamInfo[ other ][ 2 ] )
                {
                    this.scoreStats[ 1 ] = 5000;
                }
                else
                {
                    this.scoreStats[ 1 ] = 0;
                    this.playSound( this.sounds[ 0 ] );
                }
                
                this.playSound( this.sounds[ 7 ] );
                this.setState( 17 );               // full time
            }
        }
        
        int remaining;
        // Remaining time of both halves (2 * ROUND_TIME = 368640 ticks, 360 seconds) shown as
        // minutes and seconds. Example: 30720 ticks in leaves 337920, giving 5 minutes and 330 -
        // 300 = 30 seconds, 5:30.
        int minutes = ( remaining = ROUND_TIME * 2 - ( this.roundNumber * ROUND_TIME + this.roundTimer ) ) * 6 / ( ROUND_TIME * 2 );
        int seconds = ( ( remaining * 360 ) / ( ROUND_TIME * 2 ) ) - ( 60 * minutes );
        this.clockDigits[ 0 ] = (byte) ( minutes / 10 );
        this.clockDigits[ 1 ] = (byte) ( minutes % 10 );
        this.clockDigits[ 2 ] = (byte) ( seconds / 10 );
        this.clockDigits[ 3 ] = (byte) ( seconds % 10 );
    }
    
    public final void updateScoreDigits()             // update score digit arrays from team info
    {
        // Scores of 100 or more would need a third digit that this layout does not have.
        this.scoreDigits[ 0 ] = (byte) ( this.teamInfo[ 0 ][ 2 ] / 10 );
        this.scoreDigits[ 1 ] = (byte) ( this.teamInfo[ 0 ][ 2 ] % 10 );
        this.scoreDigits[ 2 ] = (byte) ( this.teamInfo[ 1 ][ 2 ] / 10 );
        this.scoreDigits[ 3 ] = (byte) ( this.teamInfo[ 1 ][ 2 ] % 10 );
    }
    
    public final int findNextSlot( int slot, int delta, int side )  // next selectable outfield slot in the given direction
    {
        // Wraps within outfield slots 1 to 4 and recurses past the holder or a frozen player; from
        // slot 4 with delta 1 it tries 1.
        int newSlot = slot + delta;
        
        if( delta < 0 && newSlot < 1 )
        {
            newSlot = 4;
        }
        else if( delta > 0 && newSlot > 4 )
        {
            newSlot = 1;
        }
        
        if( this.playerSlots[ side ][ newSlot ] != this.controlledPlayer && this.playerSlots[ side ][ newSlot ] != this.frozenPlayer )
        {
            return newSlot;
        }
        
        return this.findNextSlot( newSlot, delta, side );
    }
    
    public final void loadFormation( int[] slots, int offset )  // copy one formation layout
    {
        // Copies ten consecutive values, five x and y fraction pairs, from formationLayouts at the
        // given offset.
        for( int j = 0; j < 10; j++ )
        {
            slots[ j ] = this.formationLayouts[ offset + j ];
        }
    }    
    
    public final void setBallVelocity( int vx, int vy )  // set ball velocity x and y components
    {
        this.ballVelX = vx;
        this.ballVelY = vy;
    }    
    
    public final void writeNumber( int value, byte[] digits )  // write value as decimal digits, most significant first
    {
        // Example: 960 into six digits gives 0,0,0,9,6,0; higher digits that don't fit are
        // dropped.
        int place = 10;
        digits[ digits.length - 1 ] = (byte) ( value % 10 );
        for( int i = digits.length - 2; i > -1; i-- )
        {
            digits[ i ] = (byte) ( value / place % 10 );
            place *= 10;
        }
    }
        
    public final void writeColor( byte[] data, int colorIndex, int color )  // write rgb bytes color to palette
    {
        // Works on the compact image format, whose palette starts at byte 8, and changes the blob
        // in place, so every later decode of that blob sees the new colour.
        int pos = 8 + ( colorIndex * 3 );            // base palette position after header
        data[ pos ] = (byte) ( ( color >> 16 ) & 0xFF );  // red channel
        data[ pos + 1 ] = (byte) ( ( color >> 8 ) & 0xFF );  // green channel
        data[ pos + 2 ] = (byte) ( color & 0xFF );    // blue channel
    }
    
    public final void clearPowerUps()  // deactivate all power-ups
    {
        for( int i = 0; i < 4; i++ )
        {
            int base = i * 4;
            // Power-up records are four fields each: x, y, a timer in ticks, and an active flag.
            this.powerUps[ base + 2 ] = 0x800;
            this.powerUps[ base + 3 ] = 0;
        }
    }    
    
    public final void spawnPowerUps()  // randomly activate power-ups at random grid positions
    {
        for( int i = 0; i < 4; i++ )
        {
            int base = i * 4;
            
            // Each of the four power-ups starts active with a four in five chance, for 8192 ticks
            // (8 s).
            if( this.randomInt( 5 ) > 0 )
            {
                // Active for 0x2000 ticks before updatePowerUps hides it.
                this.powerUps[ base + 2 ] = 0x2000;
                // x is 1 to 18 tiles and y is 6 to 33 tiles, so power-ups stay inside the pitch and
                // clear of the goal areas.
                this.powerUps[ base + 0 ] = ( 1 + this.randomInt( 18 ) ) << 10;
                this.powerUps[ base + 1 ] = ( 6 + this.randomInt( 28 ) ) << 10;
                this.powerUps[ base + 3 ] = 1;
            }
            else
            {
                this.powerUps[ base + 2 ] = 0x800;
                this.powerUps[ base + 3 ] = 0;
            }
            
            // Reset inside the loop, once per slot, which leaves the same state as resetting once.
            this.powerUpFrame = 0;
            this.powerUpTimer = 0;
        }
    }
    
    public final void updatePowerUps() // tick power-up timers: spawn/hide power-ups and advance the icon animation
    {
        for( this.powerUpIdx = 0; this.powerUpIdx < 4; this.powerUpIdx++ )
        {
            this.powerUpBase = this.powerUpIdx * 4;
            
            // Field 2 times the current phase: when it ends, a visible power-up hides and a hidden
            // one reappears at a new random spot for 8192 ticks.
            if( this.powerUps[ this.powerUpBase + 2 ] > 0 )
            {
                this.powerUps[ this.powerUpBase + 2 ] -= this.deltaTime;
            }
            else
            {
                if( this.powerUps[ this.powerUpBase + 3 ] == 1 )  // hide power-up
                {
                    this.powerUps[ this.powerUpBase + 3 ] = 0;
                    // A hidden power-up stays away for 256 to 896 ticks before reappearing
                    // elsewhere.
                    this.powerUps[ this.powerUpBase + 2 ] = 256 + ( this.randomInt( 6 ) << 7 );
                }
                else  // spawn power-up at a random grid position
                {
                    this.powerUps[ this.powerUpBase + 3 ] = 1;
                    this.powerUps[ this.powerUpBase + 2 ] = 0x2000;
                    this.powerUps[ this.powerUpBase + 0 ] = ( 1 + this.randomInt( 18 ) ) << 10;
                    this.powerUps[ this.powerUpBase + 1 ] = ( 6 + this.randomInt( 28 ) ) << 10;
                }
            }
        }
        
        // Icons flip between two frames every 204 ticks.
        if( this.powerUpTimer > 0 )
        {
            this.powerUpTimer -= this.deltaTime;
        }
        else
        {
            this.powerUpTimer = 204;
            
            if( this.powerUpFrame == 0 )
            {
                this.powerUpFrame = 1;
            }
            else
            {
                this.powerUpFrame = 0;
            }
        }
    }    
        
    // build a PNG file (stored deflate block) from a compact palette image
    public static final Image createPngImage( byte[] src )
    {
        // Input layout: bytes 2 and 3 width, 4 and 5 height, byte 6 flags (bit 7 transparency,
        // bits 3 to 6 bit depth, bits 0 to 2 colour type), byte 7 palette size as unsigned, then
        // RGB triples and one byte per pixel.
        int width = ( src[ 2 ] & 0xFF ) << 8 | src[ 3 ] & 0xFF;
        int height = ( src[ 4 ] & 0xFF ) << 8 | src[ 5 ] & 0xFF;
        int raw = height * width;
        // Example: 33 by 40 pixels give raw 1320 and scan 1360, forty rows of 34 bytes; the whole
        // scan goes in one stored deflate block, whose two-byte length field holds at most 65535.
        int scan = raw + raw / width;                // pixel rows plus one filter byte per row
        int colors = src[ 7 ];
        
        if( colors < 0 )
        {
            colors += 256;
        }
          
        // Size adds 41 for signature, IHDR and PLTE header, the palette, its 4-byte CRC, 13 for an
        // optional tRNS, 12 for IDAT framing, 11 for zlib header, block header and Adler-32, the
        // rows, and 12 for IEND.
        byte[] png = new byte[ 41 + colors * 3 + 4 + ( ( src[ 6 ] & 0x80 ) > 0 ? 13 : 0 ) + 12 + 11 + scan + 12 ];

        // signature and IHDR chunk
        png[ 0 ] = -119;
        png[ 1 ] = 80;
        png[ 2 ] = 78;
        png[ 3 ] = 71;
        png[ 4 ] = 13;
        png[ 5 ] = 10;
        png[ 6 ] = 26;
        png[ 7 ] = 10;
        png[ 8 ] = 0;
        png[ 9 ] = 0;
        png[ 10 ] = 0;
        png[ 11 ] = 13;
        png[ 12 ] = 73;
        png[ 13 ] = 72;
        png[ 14 ] = 68;
        png[ 15 ] = 82;
        // IHDR fields are big-endian; compression, filter and interlace bytes stay 0 from array
        // initialisation.
        png[ 16 ] = (byte) ( width >> 24 );
        png[ 17 ] = (byte) ( width >> 16 );
        png[ 18 ] = (byte) ( width >> 8 );
        png[ 19 ] = (byte) width;
        png[ 20 ] = (byte) ( height >> 24 );
        png[ 21 ] = (byte) ( height >> 16 );
        png[ 22 ] = (byte) ( height >> 8 );
        png[ 23 ] = (byte) height;
        png[ 24 ] = (byte) ( src[ 6 ] >> 3 & 0xF );
        png[ 25 ] = (byte) ( src[ 6 ] & 7 );
        // Chunk CRCs cover type and data but not the length, here bytes 12 to 28.
        int n1 = crc32( png, 12, 29 );
        png[ 29 ] = (byte) ( n1 >> 24 );
        png[ 30 ] = (byte) ( n1 >> 16 );
        png[ 31 ] = (byte) ( n1 >> 8 );
        png[ 32 ] = (byte) n1;

        // PLTE chunk
        png[ 33 ] = (byte) ( colors * 3 >> 24 );
        png[ 34 ] = (byte) ( colors * 3 >> 16 );
        png[ 35 ] = (byte) ( colors * 3 >> 8 );
        png[ 36 ] = (byte) ( colors * 3 );
        png[ 37 ] = 80;
        png[ 38 ] = 76;
        png[ 39 ] = 84;
        png[ 40 ] = 69;
        // The palette is copied verbatim from the input.
        System.arraycopy( src, 8, png, 41, colors * 3 );
        int j = 41 + colors * 3;
        int n2 = crc32( png, 37, j );
        png[ j++ ] = (byte) ( n2 >> 24 );
        png[ j++ ] = (byte) ( n2 >> 16 );
        png[ j++ ] = (byte) ( n2 >> 8 );
        png[ j++ ] = (byte) n2;
        // chunkStart tracks the type field of the next chunk for its CRC; pixelStart is where
        // pixel bytes begin in the input.
        int chunkStart = 37 + ( 12 + colors * 3 );
        int pixelStart = 8 + colors * 3;

        // tRNS chunk: palette entry 0 transparent
        if( ( src[ 6 ] & 0x80 ) > 0 )
        {
            // The three skipped bytes are the upper length bytes; the single data byte left at 0
            // makes palette entry 0 fully transparent.
            j += 3;
            png[ j++ ] = 1;
            png[ j++ ] = 116;
            png[ j++ ] = 82;
            png[ j++ ] = 78;
            png[ j++ ] = 83;
            j++;
            int n3 = crc32( png, chunkStart, j );
            png[ j++ ] = (byte) ( n3 >> 24 );
            png[ j++ ] = (byte) ( n3 >> 16 );
            png[ j++ ] = (byte) ( n3 >> 8 );
            png[ j++ ] = (byte) n3;
            chunkStart += 13;
        }

        // IDAT chunk with a zlib stream holding one stored block
        png[ j++ ] = (byte) ( 11 + scan >> 24 );
        png[ j++ ] = (byte) ( 11 + scan >> 16 );
        png[ j++ ] = (byte) ( 11 + scan >> 8 );
        png[ j++ ] = (byte) ( 11 + scan );
        png[ j++ ] = 73;
        png[ j++ ] = 68;
        png[ j++ ] = 65;
        png[ j++ ] = 84;
        // zlib header, then a final stored block with LEN and its one's complement NLEN,
        // little-endian as deflate requires.
        png[ j++ ] = 120;
        png[ j++ ] = -38;
        png[ j++ ] = 1;
        png[ j++ ] = (byte) ( scan & 0xff );
        png[ j++ ] = (byte) ( scan >> 8 & 0xff );
        png[ j++ ] = (byte) ( ( scan ^ 0xff ) & 0xff );
        png[ j++ ] = (byte) ( ( scan >> 8 ^ 0xff ) & 0xff );
        // Skipping a byte leaves the first row's filter type at 0 (none); each row copy then skips
        // one more for the next row's filter byte.
        j++;

        for( int y = 0; y < height; y++ )
        {
            System.arraycopy( src, pixelStart + y * width, png, j, width );
            j += width + 1;
        }

        // Steps back over the filter byte reserved after the last row, so j marks the end of the
        // pixel data.
        j--;
        
        // adler-32 checksum
        int s1 = 1;
        int s2 = 0;
        
        // Adler-32 over all scan bytes, filter bytes included, stored big-endian.
        for( int idx = j - scan; idx < j; idx++ )
        {
            s1 = ( s1 + ( png[ idx ] & 0xff ) ) % 65521;
            s2 = ( s2 + s1 ) % 65521;
        }
        
        int adler = ( s2 << 16 ) + s1;
        png[ j++ ] = (byte) ( adler >> 24 & 0xff );
        png[ j++ ] = (byte) ( adler >> 16 & 0xff );
        png[ j++ ] = (byte) ( adler >> 8 & 0xff );
        png[ j++ ] = (byte) ( adler & 0xff );

        // The IDAT CRC covers its type through the Adler checksum; the j += 4 that follows skips
        // IEND's zero length before its type and fixed CRC.
        int n4 = crc32( png, chunkStart, j );
        png[ j++ ] = (byte) ( n4 >> 24 );
        png[ j++ ] = (byte) ( n4 >> 16 );
        png[ j++ ] = (byte) ( n4 >> 8 );
        png[ j++ ] = (byte) n4;
        j += 4;

        // IEND chunk
        png[ j++ ] = 73;
        png[ j++ ] = 69;
        png[ j++ ] = 78;
        png[ j++ ] = 68;
        png[ j++ ] = -82;
        png[ j++ ] = 66;
        png[ j++ ] = 96;
        png[ j ] = -126;

        return Image.createImage( png, 0, png.length );
    }

    public static final int crc32( byte[] data, int offset, int end )  // CRC-32 of data[offset..end)
    {
        // Built once on first use with the reflected polynomial 0xEDB88320, the CRC-32 PNG uses,
        // and kept in a static field.
        if( crcTable == null )
        {
            crcTable = new long[ 256 ];

            for( int n = 0; n < 256; n++ )
            {
                long c = n;

                for( int k = 0; k < 8; k++ )
                {
                    if( ( c & 1L ) == 1L )
                    {
                        c = 0xedb88320L ^ ( c >> 1 );
                    }
                    else
                    {
                        c = c >> 1;
                    }
                }

                crcTable[ n ] = c;
            }
        }

        long crc = 0xffffffffL;

        for( int i = offset; i < end; i++ )
        {
            // Masking with 0xff strips the sign extension of the signed byte before indexing.
            crc = ( crcTable[ (int) ( ( crc ^ data[ i ] ) & 0xffL ) ] ^ ( crc >> 8 ) );
        }

        // Final inversion, truncated to int; callers write the four bytes big-endian.
        return (int) ( crc ^ 0xffffffffL );
    }

    public final void loadImages( Gauge gauge, int from, int to, int leftSide, int rightSide )  // load images and decode sprites, advancing the gauge from 'from' to 'to'
    {
        gauge.setValue( from );
        System.gc();
        
        // Allocated once per instance: facings 0 and 4 get 8 frames per team (6 run plus 2 jump)
        // and 11 for goalkeepers (plus 3 dive); other facings keep 6.
        if( this.pixelData == null )
        {
            this.pixelData = new short[ 3 ][ 8 ][ 6 ][];  // [team 0, team 1, goalkeepers][direction][frame]
            this.pixelData[ 0 ][ 0 ] = new short[ 8 ][];
            this.pixelData[ 0 ][ 4 ] = new short[ 8 ][];
            this.pixelData[ 1 ][ 0 ] = new short[ 8 ][];
            this.pixelData[ 1 ][ 4 ] = new short[ 8 ][];
            this.pixelData[ 2 ][ 0 ] = new short[ 11 ][];
            this.pixelData[ 2 ][ 4 ] = new short[ 11 ][];
        }
        
        // Progress is reported in thirtieths of the span from 'from' to 'to'.
        int span = to - from;
        
        gauge.setValue( from + ( span * 1 / 30 ) );
        
        // Shared images load once; an exception leaves imagesLoaded false, so the next call tries
        // the whole block again.
        if( !this.imagesLoaded )
        {
            try
            {
                this.shadowObjectImage = Image.createImage( "/shadow-object.png" );
                this.overlayImages = new Image[ 2 ];
                this.overlayImages[ 0 ] = Image.createImage( "/gravel-overlay-test.png" );
                this.overlayImages[ 1 ] = Image.createImage( "/centre-spot.png" );
                this.scoreBarImage = Image.createImage( "/score-bar.png" );
                this.scoreBarX = ( 176 - this.scoreBarImage.getWidth() ) / 2;
                gauge.setValue( from + ( span * 2 / 30 ) );
                this.vsImage = Image.createImage( "/Vs.png" );
                gauge.setValue( from + ( span * 3 / 30 ) );
                this.lightningImages = new Image[ 4 ];
                
                for( int i = 0; i < 4; i++ )
                {
                    this.lightningImages[ i ] = Image.createImage( "/lightning-node" + ( i + 1  ) + ".png" );
                }
                
                gauge.setValue( from + ( span * 4 / 30 ) );
                this.arrowImages = new Image[ 4 ];
                this.arrowImages[ 0 ] = Image.createImage( "/A_UP.png" );
                this.arrowImages[ 1 ] = Image.createImage( "/A_DN.png" );
                this.arrowImages[ 2 ] = Image.createImage( "/A_LT.png" );
                this.arrowImages[ 3 ] = Image.createImage( "/A_RT.png" );
                this.optionsImage = Image.createImage( "/Options.png" );
                
                // Any other optionsKey value leaves optionsX unchanged.
                if( optionsKey == -6 )           // options on the left soft key
                {
                    this.optionsX = 0;
                }
                else if( optionsKey == -7 )      // options on the right soft key
                {
                    this.optionsX = 176 - this.optionsImage.getWidth();
                }
                
                this.selectorRedImage = Image.createImage( "/selector-red+white.png" );
                gauge.setValue( from + ( span * 5 / 30 ) );
                this.w1Image = Image.createImage( "/w1.png" );
                this.w2Image = Image.createImage( "/w2.png" );
                this.w3Image = Image.createImage( "/w3.png" );
                this.w4Image = Image.createImage( "/w4.png" );
                this.w5Image = Image.createImage( "/w5.png" );
                this.w6Image = Image.createImage( "/w6.png" );
                gauge.setValue( from + ( span * 6 / 30 ) );
                
                // Even pieces use w5 and w6, odd ones w1 and w2; farEndWalls has five entries, so
                // only indices 0 to 4 are filled there.
                for( int i = 0; i < this.nearSideWalls.length; i++ )
                {
                    if( i % 2 == 0 )
                    {
                        this.nearSideWalls[ i ] = this.w5Image;
                        if( i < this.farEndWalls.length )
                        {
                            this.farEndWalls[ i ] = this.w6Image;
                        }
                    }
                    else
                    {
                        this.nearSideWalls[ i ] = this.w1Image;
                        if( i < this.farEndWalls.length )
                        {
                            this.farEndWalls[ i ] = this.w2Image;
                        }
                    }
                }
                
                this.shadowImage = Image.createImage( "/shadow.png" );
                this.selectorImage = Image.createImage( "/selector.png" );
                this.goalpostImage = Image.createImage( "/goalpostjumpers.png" );
                gauge.setValue( from + ( span * 7 / 30 ) );
                this.imagesLoaded = true;
            }
            catch( Exception e )
            {
            }
        }
        System.gc();
        
        gauge.setValue( from + ( span * 8 / 30 ) );
        
        if( !this.ballSpritesLoaded )
        {
            try
            {
                // The gauge jumps back to 'from' while the ball sprites load.
                gauge.setValue( from );
                this.freezeImage = createPngImage( BaseCanvas.readStream( this.getClass().getResourceAsStream( "/freeze.bsi" ) ) );
                gauge.setValue( from + ( span * 9 / 30 ) );
                System.gc();
                this.ballSprites = new Image[ 6 ][ 3 ];
                // bas.mbi holds 18 length-prefixed compact images read mode by mode, three spin
                // frames each.
                DataInputStream stream = new DataInputStream( this.getClass().getResourceAsStream( "/bas.mbi" ) );
                
                for( int mode = 0; mode < 6; mode++ )
                {
                    for( int frame = 0; frame < 3; frame++ )
                    {
                        int length = stream.readInt();
                        byte[] bytes = new byte[ length ];
                        
                        for( int b = 0; b < length; b++ )
                        {
                            bytes[ b ] = stream.readByte();
                        }
                        
                        this.ballSprites[ mode ][ frame ] = createPngImage( bytes );
                        System.gc();
                    }
                }
                stream.close();
                gauge.setValue( from + ( span * 10 / 30 ) );
                System.gc();
                this.ballSpritesLoaded = true;
            }
            catch( Exception e )
            {
            }
        }
        System.gc();
        
        gauge.setValue( from + ( span * 13 / 30 ) );
        
        if( !this.spritesLoaded )
        {
            // 53 blobs: the team icon, 48 running frames (8 facings by 6), then 4 jump frames for
            // facings 0 and 4; decodeFrame indexes them in this order.
            this.spriteBlobs = new byte[ 53 ][];
            
            try
            {
                int blob = 0;
                this.spriteBlobs[ 0 ] = BaseCanvas.readStream( this.getClass().getResourceAsStream( "/sbs.bsi" ) );  // team icon
                gauge.setValue( from + ( span * 14 / 30 ) );
                
                for( int dir = 0; dir < 8; dir++ )   // 8 directions x 6 frames
                {
                    for( int frame = 0; frame < 6; frame++ )
                    {
                        this.spriteBlobs[ ++blob ] = BaseCanvas.readStream( this.getClass().getResourceAsStream( "/" + dir + "-" + frame + ".bsi" ) );
                    }
                }
                
                gauge.setValue( from + ( span * 15 / 30 ) );
                
                for( int dir = 0; dir < 5; dir += 4 )  // jump frames for directions 0 and 4
                {
                    for( int frame = 1; frame < 3; frame++ )
                    {
                        this.spriteBlobs[ ++blob ] = BaseCanvas.readStream( this.getClass().getResourceAsStream( "/jump_" + dir + "_" + frame + ".bsi" ) );
                    }
                }
                
                gauge.setValue( from + ( span * 16 / 30 ) );
                this.spritesLoaded = true;
            }
            catch( Exception e )
            {
            }
        }
        
        gauge.setValue( from + ( span * 17 / 30 ) );
        
        if( !this.goalLoaded )                 // goalkeeper sprites use colour set 4
        {
            try
            {
                for( int dir = 0; dir < 8; dir++ )
                {
                    for( int frame = 0; frame < 6; frame++ )
                    {
                        // Passing the existing array reuses it; decodeFrame allocates only when it
                        // is null.
                        this.pixelData[ 2 ][ dir ][ frame ] = this.decodeFrame( this.pixelData[ 2 ][ dir  ][ frame ], 4, dir, frame );
                    }
                }
                
                gauge.setValue( from + ( span * 18 / 30 ) );
                
                for( int dir = 0; dir < 5; dir += 4 )
                {
                    for( int frame = 1; frame < 3; frame++ )
                    {
                        // Jump frames are looked up as facing 0 or 1 (dir / 4) because only
                        // facings 0 and 4 have them.
                        this.pixelData[ 2 ][ dir][ frame + 5 ] = this.decodeFrame( this.pixelData[ 2 ][ dir][ frame + 5 ], 4, dir / 4, frame + 5 );
                    }
                    
                    for( int frame = 1; frame < 4; frame++ )  // goalkeeper dive frames
                    {
                        // Dive frames are read and decoded at once in colour set 4 into frames 8
                        // to 10, without keeping the blob.
                        byte[] goalBlob = BaseCanvas.readStream( this.getClass().getResourceAsStream( "/goal_" + dir + "_" + frame + ".bsi" ) );
                        short[] pixels = new short[ ( ( goalBlob[ 2 ] & 0xff ) << 8 | ( goalBlob[ 3 ] & 0xff ) ) * ( ( goalBlob[ 4 ] & 0xff ) << 8 | ( goalBlob[ 5 ] & 0xff ) ) ];
                        this.pixelData[ 2 ][ dir][ frame + 7 ] = this.decodeSprite( pixels, goalBlob, 4, true );
                    }
                }
                
                gauge.setValue( from + ( span * 19 / 30 ) );
                this.goalLoaded = true;
            }
            catch( Exception e )
            {
            }
        }
        
        gauge.setValue( from + ( span * 20 / 30 ) );
        
        System.gc();
        // Team-coloured parts are decoded on every call, so each new match or restored game gets
        // its colours although the blobs were loaded earlier.
        this.iconPixels[ 0 ] = this.decodeFrame( this.iconPixels[ 0 ], leftSide, 8, 0 );  // team 0 icon
        this.iconPixels[ 1 ] = this.decodeFrame( this.iconPixels[ 1 ], rightSide, 8, 0 );  // team 1 icon
        gauge.setValue( from + ( span * 21 / 30 ) );
        
        // player sprites in each team's colours
        for( int dir = 0; dir < 8; dir++ )
        {
            for( int frame = 0; frame < 6; frame++ )
            {
                this.pixelData[ 0 ][ dir ][ frame ] = this.decodeFrame( this.pixelData[ 0 ][ dir ][ frame ], leftSide, dir, frame );
                this.pixelData[ 1 ][ dir ][ frame ] = this.decodeFrame( this.pixelData[ 1 ][ dir ][ frame ], rightSide, dir, frame );
            }
            
            gauge.setValue( from + ( span * ( 21 + dir ) / 30 ) );
        }
        
        gauge.setValue( from + ( span * 29 / 30 ) );
        
        // jump frames in each team's colours
        for( int dir = 0; dir < 5; dir += 4 )
        {
            for( int frame = 1; frame < 3; frame++ )
            {
                this.pixelData[ 0 ][ dir][ frame +  5 ] = this.decodeFrame( this.pixelData[ 0 ][ dir][ frame + 5 ], leftSide, dir / 4, frame + 5 );
                this.pixelData[ 1 ][ dir][ frame +  5 ] = this.decodeFrame( this.pixelData[ 1 ][ dir][ frame + 5 ], rightSide, dir / 4, frame + 5 );
            }
        }
        
        gauge.setValue( from + ( span * 30 / 30 ) );
        // Ends exactly at 'to' whatever rounding the thirtieths produced.
        gauge.setValue( to );
    }
    
    // decode a compact palette image into 4444 ARGB pixels, optionally recolouring the palette first
    private final short[] decodeSprite( short[] pixels, byte[] blob, int colorSet, boolean recolour )
    {
        // Recolouring rewrites palette entries 2 to 10 of the blob itself before decoding.
        if( recolour )
        {
            // palette slots 2..10 take the colour set 'colorSet'
            for( int i = 0; i < 9; i++ )
            {
                // spriteColors is read as slot * 5 + set: sets 0 to 3 are the team kits chosen by
                // teamInfo[side][7] and set 4 the goalkeeper kit.
                this.writeColor( blob, 2 + i, this.spriteColors[ i * 5 + colorSet ] );
            }
        }
        
        int paletteSize;
        if( ( paletteSize = blob[ 7 ] ) < 0 )
        {
            paletteSize += 256;
        }
        
        int pos = 8 + paletteSize * 3;               // pixel indices follow the palette
        
        // Example: a pixel byte of 3 reads RGB from bytes 17 to 19; a byte of 0 becomes a
        // transparent pixel.
        for( int i = 0; i < pixels.length; i++ )
        {
            int entry = 8 + blob[ pos ] * 3;         // palette entry of this pixel
            boolean isTrns = false;
            
            if( blob[ pos ] == 0 )
            {
               isTrns = true;
            }
            
            int r = blob[ entry ];
            int g = blob[ entry + 1 ];
            int b = blob[ entry + 2 ];
            
            if( r < 0 )
            {
                r += 256;
            }
            
            if( g < 0 )
            {
                g += 256;
            }
            
            if( b < 0 )
            {
                b += 256;
            }
            
            pixels[ i ] = this.packPixel( isTrns, r, g, b );
            pos++;
        }
        
        return pixels;
    }
    
    // decode one sprite frame (direction 8 is the team icon) in colour set 'colorSet'
    private final short[] decodeFrame( short[] pixels, int colorSet, int direction, int frame )
    {
        byte[] blob;
        
        if( direction == 8 )
        {
            blob = this.spriteBlobs[ 0 ];
            // The icon uses only palette entry 2, taking colour slot 2 (10 + colorSet) from the
            // team's set.
            this.writeColor( blob, 2, this.spriteColors[ 10 + colorSet ] );
        }
        else
        {
            if( frame < 6 )
            {
                blob = this.spriteBlobs[ 1 + ( direction * 6 ) + frame];
            }
            else                               // jump frames
            {
                blob = this.spriteBlobs[ 49 + ( direction * 2 ) + ( frame - 6 ) ];
            }
        }
        
        if( pixels == null )
        {
            pixels = new short[((blob[2] & 0xff) << 8 | (blob[3] & 0xff)) * ((blob[4] & 0xff) << 8 | (blob[5] & 0xff))];
        }
       
        if( direction == 8 )
        {
            return this.decodeSprite( pixels, blob, colorSet, false );
        }
        else
        {
            return this.decodeSprite( pixels, blob, colorSet, true );
        }
    }
    
    // pack 8-bit rgb into 4444 ARGB; palette index 0 is transparent
    private final short packPixel( boolean isTrns, int r, int g, int b )
    {
        if( isTrns )
        {
           return 0;
        }
        return (short) ( 0xf000 | ( r * 15 / 255 << 8 ) | ( g * 15 / 255 << 4 ) | ( b * 15 / 255 ) );
    }
}
