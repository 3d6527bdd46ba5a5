/*
 * Runs one level of a bubble-shooting game on a 6000 by 6000 world. The constructor loads the
 * frame sets, builds the beach, crab, castle and cannon sprites, and picks a route, wave count,
 * speeds and colour count from the level number. update() is a per-tick state machine that also
 * draws each frame, while render() redraws the current state's layers without reading input or
 * moving lanes. During play the shot bubble is stepped and hit-tested against a linked list of
 * Lane objects held in frontLane and backLane. Points pass through a 20-slot ring buffer that
 * animates them along an arc before they join score, and the level ends through result screens
 * that tally score, chain bonus, money and saved progress.
 */
import javax.microedition.lcdui.Image;

/**
 * The GameScreen handles gameplay, including the screens when the level
 * starts and ends, and storage of associated variables.
 */
public final class GameScreen {

    /**
     * Each route lists {x, y} points that the code treats as 500 units of travel apart.
     * locateOnRoute interpolates between neighbours and drawRoutePoints draws every point, and
     * both halve y, so y is stored at twice the world scale: the last point here, 12350, sits at
     * 6175. This 56-point route serves levels 2, 7 and 13.
     */
    public static final int[][] routeA = {
            {5990, 2500}, {5500, 2430}, {5000, 2370}, {4500, 2330}, {4000, 2310}, {3500, 2310},
            {3000, 2340}, {2500, 2410}, {2010, 2520}, {1550, 2710}, {1140, 3000}, {850, 3410},
            {650, 3870}, {510, 4350}, {410, 4840}, {360, 5340}, {350, 5840}, {370, 6340},
            {420, 6840}, {510, 7330}, {650, 7810}, {850, 8270}, {1150, 8670}, {1530, 8990},
            {2020, 9100}, {2490, 8930}, {2890, 8630}, {3190, 8230}, {3310, 7750}, {3320, 7250},
            {3210, 6760}, {3050, 6280}, {2950, 5790}, {2960, 5290}, {3080, 4800}, {3300, 4350},
            {3660, 4010}, {4150, 3900}, {4620, 4060}, {4970, 4410}, {5190, 4860}, {5280, 5350},
            {5310, 5850}, {5330, 6350}, {5330, 6850}, {5320, 7350}, {5310, 7850}, {5300, 8350},
            {5290, 8850}, {5270, 9350}, {5250, 9850}, {5230, 10350}, {5210, 10850}, {5180, 11350},
            {5160, 11850}, {5155, 12350}
    };
    /**
     * Used by levels 1, 6 and 12; its 48 points give runLanesOff a finish distance of 24000.
     */
    public static final int[][] routeB = {
            {30, 2210}, {517, 2096}, {1015, 2056}, {1515, 2044}, {2015, 2040}, {2514, 2069},
            {3009, 2141}, {3499, 2239}, {3946, 2463}, {4334, 2779}, {4604, 3199}, {4789, 3664},
            {4773, 4163}, {4647, 4647}, {4346, 5047}, {3861, 5167}, {3363, 5127}, {2882, 4990},
            {2403, 4845}, {1912, 4750}, {1412, 4750}, {975, 4991}, {645, 5367}, {462, 5833},
            {431, 6332}, {439, 6832}, {663, 7278}, {1031, 7617}, {1488, 7819}, {1975, 7936},
            {2474, 7948}, {2918, 7717}, {3312, 7409}, {3672, 7063}, {4073, 6764}, {4571, 6715},
            {5008, 6958}, {5261, 7389}, {5307, 7887}, {5275, 8386}, {5255, 8886}, {5250, 9386},
            {5225, 9885}, {5220, 10385}, {5215, 10885}, {5210, 11385}, {5205, 11885}, {5200, 12385}
    };
    /**
     * Used by levels 4, 9 and 15. With 54 points, speedAt switches to the middle speed past
     * segment 35 and to the late speed past segment 44.
     */
    public static final int[][] routeC = {
            {5980, 2340}, {5487, 2251}, {4991, 2195}, {4493, 2144}, {3994, 2116}, {3494, 2098},
            {2994, 2084}, {2495, 2095}, {1996, 2129}, {1500, 2192}, {1063, 2436}, {739, 2816},
            {570, 3287}, {544, 3786}, {753, 4240}, {1132, 4567}, {1599, 4745}, {2096, 4801},
            {2586, 4704}, {2994, 4414}, {3402, 4124}, {3879, 3977}, {4379, 4004}, {4779, 4304},
            {5087, 4697}, {5123, 5196}, {4949, 5665}, {4629, 6049}, {4171, 6250}, {3693, 6398},
            {3210, 6528}, {2712, 6492}, {2221, 6395}, {1723, 6353}, {1258, 6537}, {1029, 6981},
            {982, 7479}, {1186, 7936}, {1597, 8220}, {2096, 8257}, {2595, 8228}, {3091, 8164},
            {3580, 8058}, {4062, 7925}, {4561, 7945}, {4964, 8241}, {5084, 8726}, {5139, 9223},
            {5154, 9723}, {5159, 10223}, {5164, 10723}, {5169, 11223}, {5174, 11723}, {5179, 12223}
    };
    /**
     * Used by levels 3, 8 and 14; it has 50 points.
     */
    public static final int[][] routeD = {
            {20, 2170}, {452, 2420}, {670, 2870}, {706, 3369}, {690, 3868}, {661, 4367},
            {644, 4867}, {693, 5365}, {777, 5858}, {898, 6343}, {1132, 6785}, {1474, 7150},
            {1958, 7273}, {2456, 7232}, {2814, 6883}, {3002, 6419}, {3096, 5928}, {3060, 5430},
            {2944, 4943}, {2753, 4481}, {2515, 4041}, {2288, 3596}, {2235, 3099}, {2433, 2640},
            {2781, 2281}, {3255, 2119}, {3752, 2071}, {4252, 2092}, {4685, 2341}, {5072, 2657},
            {5364, 3064}, {5457, 3555}, {5375, 4048}, {5230, 4527}, {5070, 5001}, {4887, 5466},
            {4738, 5943}, {4580, 6417}, {4484, 6908}, {4452, 7407}, {4433, 7907}, {4421, 8407},
            {4461, 8905}, {4680, 9354}, {4936, 9784}, {5127, 10246}, {5122, 10746}, {5117, 11246},
            {5112, 11746}, {5107, 12246}
    };
    /**
     * Used by levels 5, 10 and 16. It starts partway down, at stored y 7680, which locateOnRoute
     * places at 3840.
     */
    public static final int[][] routeE = {
            {10, 7680}, {436, 7940}, {900, 8127}, {1391, 8221}, {1890, 8256}, {2386, 8191},
            {2847, 7998}, {3244, 7694}, {3498, 7263}, {3598, 6773}, {3565, 6275}, {3431, 5793},
            {3166, 5369}, {2818, 5010}, {2397, 4741}, {1940, 4537}, {1471, 4365}, {1091, 4040},
            {953, 3559}, {991, 3061}, {1271, 2646}, {1692, 2376}, {2167, 2222}, {2664, 2167},
            {3164, 2194}, {3649, 2315}, {4078, 2572}, {4425, 2932}, {4687, 3357}, {4926, 3797},
            {5071, 4275}, {5124, 4772}, {5151, 5272}, {5164, 5772}, {5171, 6272}, {5202, 6771},
            {5219, 7270}, {5225, 7770}, {5221, 8270}, {5220, 8770}, {5225, 9270}, {5208, 9770},
            {5225, 10270}, {5220, 10770}, {5215, 11270}, {5210, 11770}, {5205, 12270}
    };
    /**
     * Used by levels 0 and 11; with 44 points it is the shortest route, so the middle speed begins
     * past segment 25.
     */
    public static final int[][] routeF = {
            {5960, 6350}, {5881, 5856}, {5780, 5366}, {5639, 4886}, {5473, 4415}, {5249, 3968},
            {4994, 3537}, {4704, 3130}, {4353, 2774}, {3946, 2484}, {3501, 2256}, {3009, 2168},
            {2509, 2189}, {2011, 2235}, {1550, 2426}, {1141, 2715}, {812, 3092}, {611, 3549},
            {494, 4036}, {442, 4533}, {413, 5032}, {397, 5532}, {442, 6030}, {477, 6528},
            {610, 7011}, {800, 7473}, {1067, 7896}, {1494, 8156}, {1984, 8254}, {2475, 8160},
            {2919, 7931}, {3368, 7709}, {3868, 7716}, {4351, 7844}, {4797, 8071}, {5117, 8455},
            {5324, 8910}, {5403, 9404}, {5407, 9904}, {5300, 10392}, {5295, 10892}, {5390, 11392},
            {5285, 11892}, {5380, 12392}
    };
    public FrameSet beachSprite;
    public FrameSet tideSprite;
    public FrameSet crabSprite;
    public FrameSet castleSprite;
    /**
     * The seven bubble frame sets, blueBubble through whiteBubble, match colour indexes 0 to 6 in
     * swapLoadedColor and loadRandomColor.
     */
    public FrameSet blueBubble;
    public FrameSet greenBubble;
    public FrameSet redBubble;
    public FrameSet purpleBubble;
    public FrameSet tealBubble;
    public FrameSet yellowBubble;
    public FrameSet whiteBubble;
    public FrameSet pipSprite;
    public FrameSet puffSprite;
    public FrameSet popSprite;
    public FrameSet scrollSprite;
    public FrameSet trailSprite;
    /**
     * Vertical strip of digit images, 10 pixels per digit, which drawDigit shows one cell at a
     * time.
     */
    private Image digitImage;
    /**
     * State codes read by update() and render(): 0 starting, 1 play, 2 no waves or lanes left
     * while points land, 3 results, 4 lanes reached the end, 7 results before the final screen, 8
     * final screen, 9 castle dropping. 5 and 6 do nothing.
     */
    public int state;
    /**
     * Aim angle in degrees, kept between -80 and 80 by updateAim; 0 aims straight up.
     */
    private int aimAngle;
    /**
     * Per-step direction from the aim angle: aimDx is sin >> 5 and aimDy is -(cos >> 5), so a
     * negative aimDy points up the screen.
     */
    private int aimDx;
    private int aimDy;
    /**
     * Velocity of the bubble in flight, half of aimDx and aimDy. shotVy below zero means a shot is
     * flying; both are zero while the cannon is loaded.
     */
    private int shotVx;
    private int shotVy;
    /**
     * cannonBubble is the loaded or flying bubble and nextBubble the preview; both are re-linked
     * on every shot step so LinkedSprite.sortAndPaint draws them.
     */
    private LinkedSprite cannonBubble;
    private LinkedSprite nextBubble;
    /**
     * Colour indexes 0 to 6, or -1 for an empty slot; swapLoadedColor and loadRandomColor keep the
     * sprites' frames in step with them.
     */
    private int cannonColor;
    private int nextColor;
    private Sprite aimPip;
    /**
     * Static, so one-shot effects outlive a single GameScreen until reset() nulls the pool;
     * addEffect creates it on first use with 20 slots.
     */
    private static Sprite[] effectPool;
    /**
     * Ten strips in each set, tiled 24 apart; drawWaves moves only wavesBack.
     */
    private Sprite[] wavesFront;
    private Sprite[] wavesBack;
    /**
     * Animation phase for drawWaves, raised by 5 per call and kept from 0 to 715.
     */
    private int wavePhase;
    private Sprite crabActor;
    private Sprite castleActor;
    private Sprite puffActor;
    /**
     * Puff animation step: -100 idle, -10 to -1 sitting where launchPuff put it, 0 the pop, above
     * 0 flying off, and -11 finished. updatePuff only acts at -10 or above.
     */
    private int puffStep;
    /**
     * Y where the puff was launched; its flight bobs up to 400 units either side of it.
     */
    private int puffBaseY;
    /**
     * Head and tail of the Lane list, linked through next and prev. stepLanes and drawLanes walk
     * from frontLane, and mergeLanes walks back from backLane.
     */
    public Lane frontLane;
    public Lane backLane;
    /**
     * Read at the level end: it scales the money reward, and the results screen counts it down one
     * per bonus step.
     */
    public int chainCount;
    /**
     * Output of locateOnRoute, with routeY already halved into world units.
     */
    public int routeX;
    public int routeY;
    /**
     * Points that have landed from pointsQueue; the results screen later moves it into scoreTally
     * at 10 to 1.
     */
    public int score;
    public int scoreTally;
    /**
     * Ring buffer of 20 {points, angle} slots. Angle 0 marks a free slot, -1 a queued value not
     * yet shown, and 359 down to 90 a value moving along the arc.
     */
    private int[][] pointsQueue;
    /**
     * Slot of the oldest queued value; enqueuePoints searches for a free slot from here, and
     * updatePointsQueue moves it on as each value lands.
     */
    private int queueHead;
    private int level;
    private int[][] route;
    /**
     * Lanes still to spawn, set per level from 3 to 7.
     */
    private int wavesLeft;
    /**
     * Lane speeds that speedAt returns for the early, middle and late parts of the route; every
     * level case from 0 to 16 replaces the constructor's defaults.
     */
    private int speedEarly;
    private int speedMiddle;
    private int speedLate;
    /**
     * How many colours pickColor draws from: 4, 5 or 7 depending on the level.
     */
    private int colorCount;
    /**
     * Passed to Lane.setToSpawn for each new lane.
     */
    private int waveSize;
    /**
     * Tick counter for the castle drop, reset to 0 on entering state 9.
     */
    private int tickCount;
    private GameCanvas gameCore;
    /**
     * False until drawResults has set the panel positions and sizes on its first call.
     */
    private boolean panelsLaidOut;
    private int titleWidth;
    private int titleHeight;
    private int titleY;
    /**
     * True while the results screen is counting the chain bonus rather than tallying score.
     */
    private boolean bonusStarted;
    private int resultWidth;
    private int resultHeight;
    private int resultY;
    /**
     * Score added per chain during the bonus: a tenth of score at the moment the bonus panel
     * finishes opening.
     */
    private int bonusPerStep;
    /**
     * Holds -1 while the bonus panel opens, then counts from 12 down to 0 between chain steps.
     */
    private int bonusTimer;

    /**
     * level is expected to be 0 to 16; any other value skips the switch, leaving route null and
     * colorCount 0, which the later route and colour calls rely on.
     */
    public GameScreen(int level, GameCanvas gameCore) {
        speedEarly = 40;
        speedMiddle = 20;
        speedLate = 10;
        this.gameCore = gameCore;
        // The world size is set on the GameCanvas statics before any sprite is placed, because
        // every position below is derived from it.
        GameCanvas.worldWidth = 6000;
        GameCanvas.worldHeight = 6000;
        if (digitImage == null) {
            digitImage = GameCanvas.loadImage("/smallNumRed0.png");
        }

        if (beachSprite == null) {
            beachSprite = new FrameSet("beach", 1, this.gameCore);
        }

        if (scrollSprite == null) {
            scrollSprite = new FrameSet("ppScroll", 1, this.gameCore);
        }

        if (tideSprite == null) {
            tideSprite = new FrameSet("tide", 1, this.gameCore);
        }

        if (crabSprite == null) {
            crabSprite = new FrameSet("Crab", 3, this.gameCore);
        }

        if (castleSprite == null) {
            castleSprite = new FrameSet("castle", 1, this.gameCore);
        }

        if (puffSprite == null) {
            puffSprite = new FrameSet("puff", 8, this.gameCore);
        }

        if (trailSprite == null) {
            trailSprite = new FrameSet("trailTile", 1, this.gameCore);
        }

        if (popSprite == null) {
            popSprite = new FrameSet("pop", 3, this.gameCore);
        }

        if (blueBubble == null) {
            blueBubble = new FrameSet("blue", 1, this.gameCore);
        }

        if (greenBubble == null) {
            greenBubble = new FrameSet("green", 1, this.gameCore);
        }

        if (redBubble == null) {
            redBubble = new FrameSet("red", 1, this.gameCore);
        }

        if (purpleBubble == null) {
            purpleBubble = new FrameSet("purple", 1, this.gameCore);
        }

        if (tealBubble == null) {
            tealBubble = new FrameSet("teal", 1, this.gameCore);
        }

        if (yellowBubble == null) {
            yellowBubble = new FrameSet("yellow", 1, this.gameCore);
        }

        if (whiteBubble == null) {
            whiteBubble = new FrameSet("white", 1, this.gameCore);
        }

        if (pipSprite == null) {
            pipSprite = new FrameSet("pip", 1, this.gameCore);
        }

        score = 0;
        scoreTally = 0;
        chainCount = 0;
        // Every slot starts at angle 0, so the queue starts empty.
        pointsQueue = new int[20][2];
        queueHead = 0;
        puffActor = new Sprite(3, this.gameCore);
        puffActor.setFrames(puffSprite);
        wavePhase = 0;
        wavesFront = new Sprite[10];
        wavesBack = new Sprite[10];
        for (int i = 0; i < 10; i++) {
            wavesFront[i] = new Sprite(20, this.gameCore);
            wavesBack[i] = new Sprite(20, this.gameCore);
            wavesFront[i].setFrames(beachSprite);
            wavesBack[i].setFrames(tideSprite);
            // Both strip sets sit at 7/8 of the world height, 5250.
            wavesFront[i].setPosition(0, GameCanvas.worldHeight * 7 / 8);
            wavesBack[i].setPosition(0, GameCanvas.worldHeight * 7 / 8);
            wavesFront[i].setOffset(i * 24, 0);
            // The back strips start 13 up, matching the -13 base that drawWaves sways them around.
            wavesBack[i].setOffset(i * 24, -13);
        }

        crabActor = new Sprite(33, this.gameCore);
        crabActor.setFrames(crabSprite);
        // The crab sits at the bottom centre, (3000, 6000); updateAim then shifts it sideways with
        // the aim.
        crabActor.setPosition(GameCanvas.worldWidth / 2, GameCanvas.worldHeight);
        castleActor = new Sprite(24, this.gameCore);
        castleActor.setFrames(castleSprite);
        // The castle starts at (5700, 5000), the point dropCastle later moves it down from.
        castleActor.setPosition(GameCanvas.worldWidth * 19 / 20, GameCanvas.worldHeight * 5 / 6);
        aimAngle = 0;
        shotVx = 0;
        shotVy = 0;
        aimPip = new Sprite(3, this.gameCore);
        aimPip.setFrames(pipSprite);
        cannonBubble = new LinkedSprite(3, this.gameCore);
        cannonBubble.setFrames(blueBubble);
        // Cannon home position (3000, 5333); swapLoadedColor returns the bubble here after every
        // shot.
        cannonBubble.setPosition(GameCanvas.worldWidth / 2, GameCanvas.worldHeight * 8 / 9);
        nextBubble = new LinkedSprite(3, this.gameCore);
        nextBubble.setFrames(blueBubble);
        // The preview bubble sits to the left, at (2400, 6000).
        nextBubble.setPosition(GameCanvas.worldWidth * 2 / 5, GameCanvas.worldHeight);
        // -100 keeps the puff hidden until launchPuff sets -10.
        puffStep = -100;
        bonusStarted = false;
        panelsLaidOut = false;
        this.level = level;
        switch (this.level) {
            case 0:
                route = routeF;
                wavesLeft = 3;
                speedEarly = 30;
                speedMiddle = 10;
                speedLate = 10;
                colorCount = 4;
                waveSize = 12;
                break;
            case 1:
                route = routeB;
                wavesLeft = 3;
                speedEarly = 31;
                speedMiddle = 15;
                speedLate = 10;
                colorCount = 4;
                waveSize = 13;
                break;
            case 2:
                route = routeA;
                wavesLeft = 3;
                speedEarly = 33;
                speedMiddle = 17;
                speedLate = 10;
                colorCount = 4;
                waveSize = 15;
                break;
            case 3:
                route = routeD;
                wavesLeft = 3;
                speedEarly = 37;
                speedMiddle = 21;
                speedLate = 10;
                colorCount = 4;
                waveSize = 16;
                break;
            case 4:
                route = routeC;
                wavesLeft = 3;
                speedEarly = 38;
                speedMiddle = 21;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 5:
                route = routeE;
                wavesLeft = 3;
                speedEarly = 38;
                speedMiddle = 21;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 6:
                route = routeB;
                wavesLeft = 4;
                speedEarly = 38;
                speedMiddle = 22;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 7:
                route = routeA;
                wavesLeft = 4;
                speedEarly = 39;
                speedMiddle = 23;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 8:
                route = routeD;
                wavesLeft = 4;
                speedEarly = 39;
                speedMiddle = 24;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 9:
                route = routeC;
                wavesLeft = 4;
                speedEarly = 39;
                speedMiddle = 24;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 10:
                route = routeE;
                wavesLeft = 4;
                speedEarly = 40;
                speedMiddle = 25;
                speedLate = 11;
                colorCount = 5;
                waveSize = 18;
                break;
            case 11:
                route = routeF;
                wavesLeft = 5;
                speedEarly = 40;
                speedMiddle = 25;
                speedLate = 11;
                colorCount = 7;
                waveSize = 20;
                break;
            case 12:
                route = routeB;
                wavesLeft = 5;
                speedEarly = 40;
                speedMiddle = 25;
                speedLate = 11;
                colorCount = 7;
                waveSize = 20;
                break;
            case 13:
                route = routeA;
                wavesLeft = 5;
                speedEarly = 40;
                speedMiddle = 25;
                speedLate = 11;
                colorCount = 7;
                waveSize = 20;
                break;
            case 14:
                route = routeD;
                wavesLeft = 5;
                speedEarly = 42;
                speedMiddle = 25;
                speedLate = 11;
                colorCount = 7;
                waveSize = 20;
                break;
            case 15:
                route = routeC;
                wavesLeft = 5;
                speedEarly = 44;
                speedMiddle = 26;
                speedLate = 12;
                colorCount = 7;
                waveSize = 20;
                break;
            case 16:
                route = routeE;
                wavesLeft = 7;
                speedEarly = 48;
                speedMiddle = 28;
                speedLate = 14;
                colorCount = 7;
                waveSize = 20;
                break;
        }
        // Both slots start empty. loadRandomColor fills next, and swapLoadedColor moves it into
        // the cannon; finding next empty, it loads another, so both slots are filled before play.
        cannonColor = -1;
        nextColor = -1;
        loadRandomColor();
        swapLoadedColor();
        this.gameCore.setState(2);
        // State 0 lasts one update before play begins.
        state = 0;
        GameCanvas.playSound(GameCanvas.SOUND_START);
    }

    /**
     * Clears the per-level data and the static LinkedSprite and Piece state but keeps the frame
     * sets; release() calls this and then drops them.
     */
    public final void reset() {
        score = 0;
        queueHead = 0;
        chainCount = 0;
        routeY = 0;
        routeX = 0;
        frontLane = null;
        backLane = null;
        route = null;
        effectPool = null;
        pointsQueue = null;
        LinkedSprite.clear();
        Piece.resetCounts();
    }

    /**
     * Called when the results are confirmed, just before GameCanvas.chainGame is cleared;
     * GameCanvas.freeMemory runs after the references are nulled.
     */
    public final void release() {
        reset();
        tideSprite = null;
        crabSprite = null;
        castleSprite = null;
        blueBubble = null;
        greenBubble = null;
        redBubble = null;
        purpleBubble = null;
        tealBubble = null;
        yellowBubble = null;
        whiteBubble = null;
        pipSprite = null;
        puffSprite = null;
        popSprite = null;
        trailSprite = null;
        scrollSprite = null;
        digitImage = null;
        GameCanvas.freeMemory();
    }

    /**
     * Draws the current state's layers in the same order update() uses, but reads no input and
     * moves no lanes or shot. The waves, effects and points queue still advance, because their
     * draw methods also step them. States 0, 5 and 6 draw nothing.
     */
    public final void render() {
        switch (state) {
            case 1:
                drawWaves();
                updateEffects();
                updateAimPreview();
                drawLanes();
                LinkedSprite.sortAndPaint();
                updatePuff();
                crabActor.paint();
                castleActor.paint();
                updatePointsQueue();
                break;

            case 2:
                drawWaves();
                updateEffects();
                updatePuff();
                crabActor.paint();
                castleActor.paint();
                break;

            case 3:
                drawResults();
                break;

            case 4:
                drawWaves();
                updateEffects();
                drawLanes();
                LinkedSprite.sortAndPaint();
                crabActor.paint();
                castleActor.paint();
                updatePointsQueue();
                break;

            case 7:
                drawResults();
                break;

            case 8:
                drawCompleted();
                break;

            case 9:
                drawWaves();
                updateEffects();
                LinkedSprite.sortAndPaint();
                crabActor.paint();
                castleActor.paint();
                updatePointsQueue();
                break;

            case 0:
            case 5:
            case 6:
            default:
                break;
        }
    }

    /**
     * Runs one tick of the state machine and draws the frame as part of it; it always returns
     * false.
     */
    public final boolean update() {
        switch (state) {
            case 0:
                state = 1;
                break;

            case 1:
                // Colours are checked first, so a loaded colour that Piece.hasKind rejects is
                // replaced before this tick's shot or swap input is read.
                ensureValidColors();
                updateAim();
                // Called twice, so the shot covers two steps per tick while the hit test still
                // runs after each step.
                updateFlyingBubble();
                updateFlyingBubble();
                // Lanes move before merges are checked, and both happen before drawing, so the
                // frame shows this tick's positions.
                stepLanes();
                mergeLanes();
                drawWaves();
                updateEffects();
                updateAimPreview();
                drawLanes();
                LinkedSprite.sortAndPaint();
                updatePuff();
                crabActor.paint();
                castleActor.paint();
                updatePointsQueue();
                if (frontLane == null) {
                    // With no waves left and no lanes, the level is won and moves to state 2.
                    if (wavesLeft == 0) {
                        state = 2;
                    } else {
                        // While waves remain, a new Lane is created whenever no lanes are left.
                        // The Lane's own constructor links it in as the front and back lane.
                        new Lane(null, true, null, null, 1000, gameCore, this).setToSpawn(waveSize);
                        wavesLeft--;
                    }
                } else {
                    // The front lane's y is used as a distance along the route, giving routeX and
                    // routeY.
                    locateOnRoute(frontLane.y);
                    // Once the front lane reaches Y 5706, near the bottom of the 6000-high
                    // world, the level switches to state 4.
                    if (routeY > 5706) {
                        state = 4;
                    }
                }
                break;

            case 2:
                drawWaves();
                updateEffects();
                updatePuff();
                crabActor.paint();
                castleActor.paint();
                // updatePointsQueue returns false once nothing is queued or flying, so the level
                // ends only after every value has landed in score.
                if (!updatePointsQueue()) {
                    // gameLevels[0][1] matching [0][0] means the furthest level was just
                    // finished. The furthest level is then raised unless it already equals the
                    // target, in which case state 7 shows the final screen.
                    if (GameCanvas.gameLevels[0][1] == GameCanvas.gameLevels[0][0]) {
                        if (GameCanvas.gameLevels[0][0] == GameCanvas.maxLevels[0]) {
                            state = 7;
                        } else {
                            // The furthest level and the current one move up together, and then
                            // progress is saved.
                            GameCanvas.gameLevels[0][0]++;
                            GameCanvas.gameLevels[0][1]++;
                            GameCanvas.saveProgress();
                            gameCore.setState(4);
                            state = 3;
                        }
                    } else {
                        // Otherwise only the current level index moves on.
                        GameCanvas.gameLevels[0][1]++;
                        gameCore.setState(4);
                        state = 3;
                    }
                    // Money is the level score plus a tenth of it per chain, all divided by 10:
                    // score 5000 with chainCount 3 gives (5000 + 1500) / 10 = 650. This runs
                    // before the results screen drains score and chainCount.
                    GameCanvas.money += (score + chainCount * (score / 10)) / 10;
                    GameCanvas.saveProgress();
                    GameCanvas.stopSound();
                    GameCanvas.playSound(GameCanvas.SOUND_LEVEL_DONE);
                }
                break;

            case 3:
                drawResults();
                // Key 5 or key 16 leaves the results, releasing this screen and clearing
                // GameCanvas.chainGame and any pending input.
                if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                    GameCanvas.stopSound();
                    release();
                    GameCanvas.chainGame = null;
                    GameCanvas.clearInput();
                }
                break;

            case 4:
                drawWaves();
                updateEffects();
                drawLanes();
                LinkedSprite.sortAndPaint();
                crabActor.paint();
                castleActor.paint();
                updatePointsQueue();
                // Lanes scroll off by 250 per tick; once every lane is past the route end, the
                // castle starts to drop.
                if (runLanesOff()) {
                    tickCount = 0;
                    state = 9;
                }
                break;

            case 7:
                drawResults();
                if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                    // The results in state 7 lead to the final screen in state 8 on the same keys.
                    state = 8;
                }
                break;

            case 8:
                drawCompleted();
                if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                    GameCanvas.stopSound();
                    release();
                    GameCanvas.chainGame = null;
                    GameCanvas.clearInput();
                }
                break;

            case 9:
                drawWaves();
                updateEffects();
                LinkedSprite.sortAndPaint();
                crabActor.paint();
                castleActor.paint();
                updatePointsQueue();
                // When the castle has left the world, control goes back to gameCore with input
                // cleared.
                if (dropCastle()) {
                    gameCore.setState(2);
                    GameCanvas.clearInput();
                }
                break;

            case 5:
            case 6:
            default:
                break;
        }
        return false;
    }

    /**
     * Moves the castle 60 down per tick with a sideways sway of up to 4, one full sway every 8
     * ticks from tickCount * 45 degrees. From its start at y 5000 it passes 6000 on the 17th call,
     * when this returns true.
     */
    private final boolean dropCastle() {
        castleActor.setPosition(castleActor.posX, castleActor.posY + 60);
        GameCanvas.computeSinCos(tickCount * 45);
        castleActor.setOffset(GameCanvas.sin * 4 >> 14, 0);
        tickCount++;
        if (castleActor.posY > GameCanvas.worldHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pausing sets mode 2 only during active play. End-of-level and result states keep their
     * current mode.
     */
    public final void suspend() {
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
                return;
        }
        gameCore.setState(2);
    }

    /**
     * Draws a trail tile at every route point, last to first, with y halved into world units as
     * locateOnRoute does.
     */
    private final void drawRoutePoints() {
        int i = route.length;
        for (; --i >= 0; trailSprite.drawFrame(0, gameCore.toScreenX(route[i][0]), gameCore.toScreenY(route[i][1] / 2), 3)) {
            ;
        }
    }

    /**
     * Clears the screen, so it must be the first layer of every frame; then it draws the route
     * trail and both sets of wave strips.
     */
    private final void drawWaves() {
        gameCore.clearScreen();
        drawRoutePoints();
        GameCanvas.computeSinCos(wavePhase);
        // j is the vertical sway: with sin in the 1 << 14 scale these shifts assume, 7 * sin >> 14
        // gives -7 to 7, so j runs from -20 to -6, and the clamp below caps it at -7.
        int j = (7 * GameCanvas.sin >> 14) - 13;
        GameCanvas.computeSinCos(wavePhase / 2);
        // k sways the back strips sideways at half the rate, also around -13.
        int k = (7 * GameCanvas.cos >> 14) - 13;
        if (j > -7) {
            j = -7;
        }
        for (int i = -1; ++i < 10; ) {
            // The front strips keep the fixed offsets set in the constructor; only the back strips
            // move.
            wavesFront[i].paint();
            wavesBack[i].setOffset(i * 24 + k, j);
            wavesBack[i].paint();
        }

        wavePhase += 5;
        // The phase wraps at 720 rather than 360 because the sway uses wavePhase / 2, and that
        // half-rate motion needs the full 720 to loop smoothly.
        if (wavePhase >= 720) {
            wavePhase -= 720;
        }
    }

    /**
     * Takes the highest free slot, searching from 19 down; when all 20 slots are in use, the
     * sprite is dropped without being shown.
     */
    public static void addEffect(Sprite s) {
        if (effectPool == null) {
            effectPool = new Sprite[20];
        }
        int i = 20;
        do {
            if (--i < 0) {
                break;
            }
            if (effectPool[i] == null) {
                effectPool[i] = s;
                break;
            }
        } while (true);
    }

    /**
     * Paints each effect and then advances it; an effect is painted on the call where
     * advance(false) reports true, and its slot is freed after that.
     */
    private static void updateEffects() {
        if (effectPool != null) {
            int i = 20;
            do {
                if (--i < 0) {
                    break;
                }
                if (effectPool[i] != null) {
                    effectPool[i].paint();
                    if (effectPool[i].advance(false)) {
                        effectPool[i] = null;
                    }
                }
            } while (true);
        }
    }

    /**
     * With a shot in flight, moves the cannon bubble one step, bounces it off the side walls, and
     * either loses it past the top or hands it to the lane holding the nearest piece under it.
     * With no shot in flight, it reads fire or swap input.
     */
    private final void updateFlyingBubble() {
        if (shotVy < 0) {
            int startX = cannonBubble.posX;
            int startY = cannonBubble.posY;
            int x = startX;
            int y = startY;
            x += shotVx;
            y += shotVy;
            // Bounce off the side walls
            if (x < 0) {
                // Mirrors across the left wall: x = -30 becomes 30, and shotVx flips.
                x *= -1;
                shotVx *= -1;
            } else if (x > GameCanvas.worldWidth) {
                // Mirrors across the right wall: with width 6000, x = 6040 becomes 5960.
                x = 2 * GameCanvas.worldWidth - x;
                shotVx *= -1;
            }
            cannonBubble.setPosition(x, y);
            // A bubble past the top is lost: its colour is discarded and the next one is loaded.
            if (y < 0) {
                shotVy = 0;
                shotVx = 0;
                cannonColor = -1;
                swapLoadedColor();
            } else {
                Piece piece = null;
                Lane hitLane = null;
                // Every lane is checked, and when several lanes return a piece, the one closest by
                // distanceSquared wins.
                Lane lane = frontLane;
                do {
                    if (lane == null) {
                        break;
                    }
                    Piece candidate;
                    if ((candidate = lane.pickPieceAt(x, y)) != null) {
                        if (piece == null) {
                            piece = candidate;
                            hitLane = lane;
                        } else {
                            if (candidate.distanceSquared(x, y) < piece.distanceSquared(x, y)) {
                                piece = candidate;
                                hitLane = lane;
                            }
                        }
                    }
                    lane = lane.next;
                } while (true);
                if (hitLane != null) {
                    // dropPiece gets the hit point, the shot colour and the position this step
                    // started from.
                    hitLane.dropPiece(piece, x, y, cannonColor, startX, startY);
                    shotVy = 0;
                    shotVx = 0;
                    cannonColor = -1;
                    swapLoadedColor();
                }
            }
        } else {
            if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                // Firing sets the velocity to half the aim step; update moves the shot twice per
                // tick, so it travels about one full aim step per tick, the same spacing as the
                // aim pips.
                shotVx = aimDx / 2;
                shotVy = aimDy / 2;
            } else if (GameCanvas.isPressed(8) || GameCanvas.isPressed(2) || GameCanvas.isPressed(0) || GameCanvas.isPressed(13) || GameCanvas.isPressed(12)) {
                swapLoadedColor();
            }
            // Input is cleared here, so the second call in the same tick does not see the press
            // again.
            GameCanvas.clearInput();
        }
        // Both bubbles are re-linked on every call, so sortAndPaint draws them at their current
        // places.
        cannonBubble.link();
        nextBubble.link();
    }

    /**
     * Keys 14 or 4 turn the aim left and keys 15 or 6 turn it right, 3 degrees per tick; with both
     * held, the changes cancel. Near the ends it snaps to 80: from 75 it steps to 78, and since 78
     * is not below 77, the next step makes it 80.
     */
    private final void updateAim() {
        if (GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(4)) {
            if (aimAngle > -77) {
                aimAngle -= 3;
            } else {
                aimAngle = -80;
            }
        }
        if (GameCanvas.isKeyDown(15) || GameCanvas.isKeyDown(6)) {
            if (aimAngle < 77) {
                aimAngle += 3;
            } else {
                aimAngle = 80;
            }
        }
        GameCanvas.computeSinCos(aimAngle);
        aimDx = GameCanvas.sin >> 5;
        aimDy = -(GameCanvas.cos >> 5);
        // The crab's frame follows the aim in three bands: below -18, from -18 to 17, and 18 or
        // more.
        if (aimAngle < -18) {
            crabActor.setFrameIndex(2);
        } else if (aimAngle < 18) {
            crabActor.setFrameIndex(1);
        } else {
            crabActor.setFrameIndex(0);
        }
        // The crab shifts by a quarter of aimDx, opposite to the aim.
        crabActor.setPosition(GameCanvas.worldWidth / 2 - aimDx / 4, GameCanvas.worldHeight);
    }

    /**
     * Paints 40 pips from the cannon home along the full aim step, reflecting off the side walls
     * by the same rule as the shot, so the pips are spaced one tick of shot travel apart. Lanes
     * and the top edge do not stop the pips.
     */
    private final void updateAimPreview() {
        int x = GameCanvas.worldWidth / 2;
        int y = GameCanvas.worldHeight * 8 / 9;
        int dx = aimDx;
        int dy = aimDy;
        int pips = 40;
        do {
            if (--pips < 0) {
                break;
            }
            x += dx;
            y += dy;
            if (x < 0) {
                x *= -1;
                dx *= -1;
            } else if (x > GameCanvas.worldWidth) {
                x = 2 * GameCanvas.worldWidth - x;
                dx *= -1;
            }
            aimPip.setPosition(x, y);
            aimPip.paint();
        } while (true);
    }

    /**
     * Renders the lanes front to back along next.
     */
    private void drawLanes() {
        for (Lane lane = frontLane; lane != null; lane = lane.next) {
            lane.render();
        }

    }

    /**
     * Each lane updates before it moves by its speed.
     */
    private void stepLanes() {
        for (Lane lane = frontLane; lane != null; lane = lane.next) {
            lane.update();
            lane.moveBySpeed();
        }

    }

    /**
     * Called each tick in state 4; with no lanes at all, the loop is skipped and the method
     * returns true at once.
     */
    private boolean runLanesOff() {
        boolean allOff = true;
        for (Lane lane = frontLane; lane != null; lane = lane.next) {
            // scrollBy is called for every lane, not cut short. The && allOff comes after the call
            // so each lane always scrolls. The result is true once every lane has moved past the
            // route length * 500.
            allOff = lane.scrollBy(250) > route.length * 500 && allOff;
        }

        return allOff;
    }

    private void mergeLanes() {
        if (backLane != null) {
            // Walks backwards from backLane.prev, so the lane at backLane itself is not checked
            // here.
            for (Lane lane = backLane.prev; lane != null; lane = lane.prev) {
                lane.checkMerge();
            }

        }
    }

    /**
     * The route is sampled every 500 units of distance along the path. For example, distance = 1250
     * gives segment 2 at 250/500, which is halfway between points 2 and 3.
     */
    public final void locateOnRoute(int distance) {
        int segment = distance / 500;
        int along = distance % 500;
        // Past the second-to-last point, the position clamps to the final point, so segment + 1
        // never leaves the array.
        if (segment > route.length - 2) {
            routeX = route[route.length - 1][0];
            routeY = route[route.length - 1][1] / 2;
            return;
        }
        // Java division truncates toward zero, so only distances of -500 or less reach this clamp;
        // -300 gives segment 0 with along -300, which lands before the first point.
        if (segment < 0) {
            segment = 0;
            along = 0;
        }
        // Worked on routeA: distance 1250 gives segment 2, between (5000, 2370) and (4500, 2330).
        // Then dx = 250 * -500 / 500 = -250 and dy = -20, giving routeX 4750 and routeY (2370 -
        // 20) / 2 = 1175.
        int dx = along * (route[segment + 1][0] - route[segment][0]) / 500;
        int dy = along * (route[segment + 1][1] - route[segment][1]) / 500;
        routeX = route[segment][0] + dx;
        routeY = (route[segment][1] + dy) / 2;
    }

    /**
     * The lanes slow down near the end of the route. More than route.length - 19 segments in
     * gives the middle speed, and more than route.length - 10 gives the late speed.
     */
    public final int speedAt(int distance) {
        // On the 56-point routeA, this returns speedEarly up to distance 18999, speedMiddle from
        // 19000 and speedLate from 23500.
        if (distance / 500 > route.length - 19) {
            if (distance / 500 > route.length - 10) {
                return speedLate;
            }
            return speedMiddle;
        } else {
            return speedEarly;
        }
    }

    /**
     * Stores the points in the first free slot found from queueHead onward, marked -1 so
     * updatePointsQueue starts its arc when it is reached. With all 20 slots busy, the points are
     * dropped.
     */
    public final void enqueuePoints(int points) {
        int slot = queueHead;
        for (int k = 0; k < 20; k++) {
            if (pointsQueue[slot][1] == 0) {
                pointsQueue[slot][0] = points;
                pointsQueue[slot][1] = -1;
                return;
            }
            slot = (slot + 1) % 20;
        }

    }

    /**
     * Returns previous with a one-in-three chance. Otherwise, or when previous is negative, it
     * returns a random colour below colorCount.
     */
    public final int pickColor(int previous) {
        // The first random value decides whether previous is kept, and colorCount must be above 0
        // whenever a new colour is drawn.
        if (previous < 0 || Math.abs(GameCanvas.random.nextInt()) % 3 > 0) {
            return Math.abs(GameCanvas.random.nextInt()) % colorCount;
        } else {
            return previous;
        }
    }

    /**
     * Exchanges the cannon and preview colours. When the preview ends up empty, as after a shot
     * sets cannonColor to -1, the cannon bubble returns home and a new preview is drawn. Each
     * index from 0 to 6 picks its frame set; any other value leaves the sprite's frames as they
     * were.
     */
    private final void swapLoadedColor() {
        int i = cannonColor;
        cannonColor = nextColor;
        nextColor = i;
        if (nextColor < 0) {
            cannonBubble.setPosition(GameCanvas.worldWidth / 2, GameCanvas.worldHeight * 8 / 9);
            loadRandomColor();
        } else {
            switch (nextColor) {
                case 0:
                    nextBubble.setFrames(blueBubble);
                    break;

                case 1:
                    nextBubble.setFrames(greenBubble);
                    break;

                case 2:
                    nextBubble.setFrames(redBubble);
                    break;

                case 3:
                    nextBubble.setFrames(purpleBubble);
                    break;

                case 4:
                    nextBubble.setFrames(tealBubble);
                    break;

                case 5:
                    nextBubble.setFrames(yellowBubble);
                    break;

                case 6:
                    nextBubble.setFrames(whiteBubble);
                    break;
            }
        }
        switch (cannonColor) {
            case 0:
                cannonBubble.setFrames(blueBubble);
                break;

            case 1:
                cannonBubble.setFrames(greenBubble);
                break;

            case 2:
                cannonBubble.setFrames(redBubble);
                break;

            case 3:
                cannonBubble.setFrames(purpleBubble);
                break;

            case 4:
                cannonBubble.setFrames(tealBubble);
                break;

            case 5:
                cannonBubble.setFrames(yellowBubble);
                break;

            case 6:
                cannonBubble.setFrames(whiteBubble);
                break;
        }
    }

    /**
     * Replaces colours that Piece.hasKind rejects. The preview is redrawn at once; the cannon
     * colour is replaced only while no shot is flying, by swapping the preview in and then drawing
     * a new preview.
     */
    private final void ensureValidColors() {
        if (!Piece.hasKind(nextColor)) {
            loadRandomColor();
        }
        if (shotVy == 0 && !Piece.hasKind(cannonColor)) {
            swapLoadedColor();
            loadRandomColor();
        }
    }

    private final void loadRandomColor() {
        // Picks from all 7 colours rather than colorCount, and relies on Piece.hasKind to move
        // past colours it rejects.
        nextColor = Math.abs(GameCanvas.random.nextInt()) % 7;
        if (!Piece.hasKind(nextColor)) {
            int tries = 0;
            // The stride is 2 to 5. Because 7 is prime, stepping by any of them visits all seven
            // colours; the loop checks each once and stops after the seventh step, which lands
            // back on the first pick, so that pick stays if no colour passes.
            int stride = Math.abs(GameCanvas.random.nextInt()) % 4 + 2;
            do {
                if (Piece.hasKind(nextColor)) {
                    break;
                }
                nextColor = (nextColor + stride) % 7;
                if (tries++ > 5) {
                    break;
                }
            } while (true);
        }
        switch (nextColor) {
            case 0:
                nextBubble.setFrames(blueBubble);
                return;

            case 1:
                nextBubble.setFrames(greenBubble);
                return;

            case 2:
                nextBubble.setFrames(redBubble);
                return;

            case 3:
                nextBubble.setFrames(purpleBubble);
                return;

            case 4:
                nextBubble.setFrames(tealBubble);
                return;

            case 5:
                nextBubble.setFrames(yellowBubble);
                return;

            case 6:
                nextBubble.setFrames(whiteBubble);
                break;
        }
    }

    /**
     * Runs the puff that launchPuff started: ten ticks in place, then at step 0 a switch to the
     * flying frame plus a pop effect, then a flight of 300 units sideways per tick.
     */
    private void updatePuff() {
        if (puffStep >= -10) {
            puffActor.paint();
            if (puffStep == 0) {
                switch (puffActor.frameIndex) {
                    case 4:
                        puffActor.setFrameIndex(6);
                        break;

                    case 5:
                        puffActor.setFrameIndex(7);
                        break;
                }
                Sprite sprite = new Sprite(3, gameCore);
                sprite.setFrames(popSprite);
                sprite.setFrameDelay(2);
                sprite.setPosition(puffActor.posX, puffActor.posY);
                addEffect(sprite);
            }
            // Frame 6 flies right and frame 7 flies left, each from the current posX, so the x
            // change adds up tick by tick.
            if (puffStep > 0) {
                int x = 0;
                switch (puffActor.frameIndex) {
                    case 6:
                        x = puffActor.posX + 300;
                        break;

                    case 7:
                        x = puffActor.posX - 300;
                        break;
                }
                // Once the puff is more than 100 past either side of the world, -11 stops all
                // painting and stepping.
                if (x < -100 || x > GameCanvas.worldWidth + 100) {
                    puffStep = -11;
                    return;
                }
                // The bob repeats every 12 ticks, 30 degrees each, with an amplitude of 400 around
                // puffBaseY.
                GameCanvas.computeSinCos(puffStep * 30);
                puffActor.setPosition(x, puffBaseY + (GameCanvas.sin * 400 >> 14));
            }
            puffStep++;
        }
    }

    /**
     * Draws the final screen: the level scene, then a panel three text lines tall holding three
     * centred lines, from centerY minus two lines down to centerY.
     */
    private final void drawCompleted() {
        drawWaves();
        updateEffects();
        crabActor.paint();
        castleActor.paint();
        gameCore.drawPanel(gameCore.offsetX + 41, gameCore.centerY - 2 * GameCanvas.lineHeight, 124, GameCanvas.lineHeight * 3, gameCore.centerX);
        gameCore.drawText(GameCanvas.texts[36], gameCore.centerX - GameCanvas.textWidth(GameCanvas.texts[36], 1) / 2, gameCore.centerY - 2 * GameCanvas.lineHeight, 1);
        gameCore.drawText("PUFFERPOPPER", gameCore.centerX - GameCanvas.textWidth("PUFFERPOPPER", 1) / 2, gameCore.centerY - GameCanvas.lineHeight, 1);
        gameCore.drawText(GameCanvas.texts[39], gameCore.centerX - GameCanvas.textWidth(GameCanvas.texts[39], 1) / 2, gameCore.centerY, 1);
    }

    /**
     * Animates the results in phases over successive calls. First the title panel widens to show
     * score; if chains remain, a bonus panel counts them into score; then the result panel tallies
     * score into scoreTally. Each phase returns early, so one step happens per call.
     */
    private final void drawResults() {
        drawWaves();
        updateEffects();
        crabActor.paint();
        castleActor.paint();
        gameCore.drawPanel(gameCore.centerX - titleWidth / 2, titleY, titleWidth, titleHeight, gameCore.centerX);
        gameCore.drawPanel(gameCore.centerX - resultWidth / 2, resultY, resultWidth, resultHeight, gameCore.centerX);
        // The first call lays out the panels: titleY = offsetY + 27 and resultY = titleY + 41 + 23
        // = titleY + 64. Both panels start 0 wide and 14 tall.
        if (!panelsLaidOut) {
            titleY = 4 + gameCore.offsetY + 18 - -5;
            titleWidth = 0;
            titleHeight = 14;
            resultY = titleY + titleHeight + 4 + 18 - -5;
            resultY += 18 + 5;
            resultWidth = 0;
            resultHeight = 14;
            panelsLaidOut = true;
            return;
        }

        // Clipping to the panel's width reveals the number as the panel opens.
        gameCore.graphics.setClip(gameCore.centerX - titleWidth / 2, gameCore.offsetY, titleWidth, GameCanvas.screenHeight);
        gameCore.drawCenteredNumber(score, gameCore.centerX, titleY + 2);
        gameCore.graphics.setClip(gameCore.centerX - titleWidth / 2, gameCore.offsetY, titleWidth, GameCanvas.screenHeight);
        gameCore.drawText(GameCanvas.texts[40], gameCore.offsetX + 18 + 4, titleY - GameCanvas.lineHeight, 1);
        // The title panel grows 8 per call; from 0 it reaches 164 on the 21st call, clamped down
        // from 168.
        if (titleWidth < 164) {
            titleWidth += 8;
            if (titleWidth > 164) {
                titleWidth = 164;
            }
        } else if (!bonusStarted) {
            // If chains remain, the bonus phase starts; the -1 timer keeps it out of the step
            // branches while the bonus panel opens.
            if (chainCount > 0) {
                bonusStarted = true;
                bonusTimer = -1;
                return;
            }
            gameCore.graphics.setClip(gameCore.centerX - resultWidth / 2, gameCore.offsetY, resultWidth, GameCanvas.screenHeight);
            gameCore.drawCenteredNumber(scoreTally, gameCore.centerX, resultY + 2);
            gameCore.graphics.setClip(gameCore.centerX - resultWidth / 2, gameCore.offsetY, resultWidth, GameCanvas.screenHeight);
            gameCore.drawText(GameCanvas.texts[1], gameCore.offsetX + 18 + 4, resultY - GameCanvas.lineHeight, 1);
            if (resultWidth < 164) {
                resultWidth += 8;
                if (resultWidth >= 164) {
                    resultWidth = 164;
                }
            }
            // Move the level score into the tally, in larger steps while it is high
            if (score > 2000) {
                // Every step keeps the 10 to 1 ratio: 110 becomes 11, 70 becomes 7 and 10 becomes
                // 1. A score of 2050 drops to 1940 in one step and then moves in steps of 70.
                scoreTally += 11;
                score -= 110;
                return;
            }
            if (score > 1000) {
                scoreTally += 7;
                score -= 70;
                return;
            }
            if (score >= 10) {
                scoreTally++;
                score -= 10;
                return;
            }
            // A remainder below 10 is dropped.
            score = 0;
        } else {
            gameCore.graphics.setClip(gameCore.centerX - resultWidth / 2, gameCore.offsetY, resultWidth, GameCanvas.screenHeight);
            // The bonus panel shows chainCount * 10 while it counts down.
            gameCore.drawCenteredNumber(chainCount * 10, gameCore.centerX, resultY + 2);
            gameCore.graphics.setClip(gameCore.centerX - resultWidth / 2, gameCore.offsetY, resultWidth, GameCanvas.screenHeight);
            gameCore.drawText(GameCanvas.texts[41], gameCore.offsetX + 18 + 4, resultY - GameCanvas.lineHeight, 1);
            // With no chains left and the timer at 0, the panel closes by 8 per call; once it is
            // shut, score is rounded down to a multiple of 10 and the tally phase takes over.
            if (chainCount == 0 && bonusTimer == 0) {
                if (resultWidth > 0) {
                    resultWidth -= 8;
                    if (resultWidth <= 0) {
                        resultWidth = 0;
                        bonusStarted = false;
                        score -= score % 10;
                    }
                }
            } else {
                // Every 13 calls, one chain is turned into bonusPerStep points. With score 5000
                // and chainCount 3, bonusPerStep is 500 and the three steps raise score to 6500.
                if (bonusTimer == 0) {
                    if (chainCount > 0) {
                        chainCount--;
                        score += bonusPerStep;
                    }
                    bonusTimer = 12;
                } else {
                    bonusTimer--;
                }

                if (resultWidth < 164) {
                    resultWidth += 8;
                    if (resultWidth >= 164) {
                        resultWidth = 164;
                        // The bonus per chain is fixed when the panel finishes opening, so every
                        // step adds the same amount.
                        bonusPerStep = score / 10;
                        bonusTimer = 12;
                    }
                }
            }
        }
    }

    /**
     * Digits are spaced 22 apart in angle units around angle, so the number stays centred on its
     * arc position. Values of 10000 or more are not drawn.
     */
    private void drawNumber(int value, int angle) {
        // For 345 at angle 200, the digits land at 211, 189 and 167, with the ones digit on the
        // right because x grows with angle.
        if (value < 10) {
            drawDigit(value, angle - 11);
            return;
        }
        if (value < 100) {
            drawDigit(value % 10, angle);
            drawDigit(value / 10, angle - 22);
            return;
        }
        if (value < 1000) {
            drawDigit(value % 10, angle + 11);
            drawDigit(value % 100 / 10, angle - 11);
            drawDigit(value / 100, angle - 33);
            return;
        }
        if (value < 10000) {
            drawDigit(value % 10, angle + 22);
            drawDigit(value % 100 / 10, angle);
            drawDigit(value % 1000 / 100, angle - 22);
            drawDigit(value / 1000, angle - 44);
        }
    }

    private void drawDigit(int digit, int angle) {
        // The angle maps across the HUD: 359 * 125 / 359 = 125 pixels from the start, and 0
        // gives 0. The sine lift gives the arc of up to 5 pixels.
        int x = angle * 125 / 359 + 24 + gameCore.offsetX;
        GameCanvas.computeSinCos(angle);
        int y = gameCore.offsetY + 9 - (GameCanvas.sin * 5 >> 14);
        // clipRect narrows the current clip to the 9 by 10 cell, so the resetClip below is needed
        // before anything else is drawn.
        gameCore.graphics.clipRect(x, y, 9, 10);
        // The digit strip is stacked vertically at 10 pixels per digit. The 9x10 clip shows just
        // that digit by shifting the image up by digit * 10.
        gameCore.drawImage(digitImage, x, y - digit * 10, 20);
        gameCore.resetClip();
    }

    /**
     * The facing picks the frame. 1 and 2 use frame 4, which later flies right using frame 6. 0
     * and 3 use frame 5, which later flies left using frame 7.
     */
    public final void launchPuff(int x, int y, int facing) {
        // Starting at -10 gives ten ticks in place before updatePuff pops the puff at step 0; any
        // facing outside 0 to 3 keeps the current frame.
        puffStep = -10;
        puffActor.setPosition(x, y);
        puffBaseY = y;
        switch (facing) {
            case 1:
            case 2:
                puffActor.setFrameIndex(4);
                break;

            case 0:
            case 3:
                puffActor.setFrameIndex(5);
                break;
        }
    }

    // Queued points travel along an arc towards the score before being added to it
    private boolean updatePointsQueue() {
        // Draws scrollSprite and the current score on every call, whatever the queue holds.
        scrollSprite.drawFrame(0, gameCore.centerX, gameCore.offsetY, 17);
        gameCore.drawNumber(null, score, 24 + gameCore.offsetX, gameCore.offsetY + 5, 0);
        // The head value moves 10 degrees per call from 359; on the 27th call, at 89, it lands in
        // score and the head moves on.
        if (pointsQueue[queueHead][1] > 0) {
            drawNumber(pointsQueue[queueHead][0], pointsQueue[queueHead][1]);
            pointsQueue[queueHead][1] -= 10;
            // At 239 or below, 12 calls in, the next slot is started or drawn, and that slot
            // starts the third the same way, so up to three values are on the arc at once, 12
            // calls apart.
            if (pointsQueue[queueHead][1] <= 239) {
                int second = (queueHead + 1) % 20;
                if (pointsQueue[queueHead][1] <= 90) {
                    score += pointsQueue[queueHead][0];
                    pointsQueue[queueHead][1] = 0;
                    queueHead = (queueHead + 1) % 20;
                }
                if (pointsQueue[second][1] != 0) {
                    if (pointsQueue[second][1] < 0) {
                        pointsQueue[second][1] = 359;
                    } else {
                        drawNumber(pointsQueue[second][0], pointsQueue[second][1]);
                        pointsQueue[second][1] -= 10;
                        if (pointsQueue[second][1] <= 239) {
                            int third = (second + 1) % 20;
                            if (pointsQueue[third][1] != 0) {
                                if (pointsQueue[third][1] < 0) {
                                    pointsQueue[third][1] = 359;
                                } else {
                                    drawNumber(pointsQueue[third][0], pointsQueue[third][1]);
                                    pointsQueue[third][1] -= 10;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The head slot is not flying here: 0 means nothing is queued, so false is returned,
            // while -1 starts its arc at 359.
            if (pointsQueue[queueHead][1] >= 0) {
                return false;
            }
            pointsQueue[queueHead][1] = 359;
        }
        return true;
    }
}
