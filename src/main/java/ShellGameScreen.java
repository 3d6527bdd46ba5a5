/* Shell Game Screen */
public final class ShellGameScreen {

	// State constants
	static final int ATTRACT_MODE      = 0;
	static final int PRESS_START       = 1;
	static final int SHUFFLE           = 2;
	static final int PEARL_PICK        = 3;
	static final int LIFT_UNCOVER      = 4;
	static final int WRONG_LIFT        = 5;
	static final int COLLECT_REWARD    = 6;

	// World coordinates
	private static final int WORLD_W   = 30000;
	private static final int WORLD_H   = 30000;

	// Animation speed options for shellMotion
	public static final int[] speedValues = { 20, 36, 45, 60 };

	// Live game state
	private LinkedSprite[] shells;
	private Sprite[] shellShadows;
	private Sprite pearlSprite;
	private Sprite pearlShadow;
	private Sprite arrowSprite;
	private Sprite dollarSprite;

	// Frame sets
	private FrameSet pearlFrames;
	private FrameSet pearlShadowFrames;
	private FrameSet arrowFrames;
	private FrameSet shell;
	private FrameSet shellShadow;
	private FrameSet beachFrames;
	private FrameSet tideFrames;
	private FrameSet youHaveSandDollars;
	private FrameSet sandDollar;

	// Layout
	private int dollarX;
	private int dollarW;

	// Positions and timing
	private int pearlShell;       // Index of shell containing the pearl
	private int selectedShell;    // Index of currently selected shell
	private int bet;              // Sand dollars won or lost this round
	private int totalScore;       // Running accumulated score
	private int[] shellSpeed;     // Speed table indices for the current level
	private int level;       // Current difficulty level
	private int shuffleCount;     // Shuffles left in this round
	private int speed;       // Current speed of shuffle
	public int state;       // Current state

	// Owning canvas
	private GameCanvas canvas;

	public ShellGameScreen(GameCanvas canvas) {
		// Initialize
		this.canvas = canvas;
		// The world size must be set before any layout below, because the positions and the reward
		// sprite centre are derived from worldWidth and worldHeight.
		GameCanvas.worldWidth = WORLD_W;
		GameCanvas.worldHeight = WORLD_H;

		// Load frames
		pearlFrames = new FrameSet("white", 1, true, this.canvas);
		pearlShadowFrames = new FrameSet("pearlShadow", 1, true, this.canvas);
		arrowFrames = new FrameSet("ShellArrow", 1, true, this.canvas);
		shell = new FrameSet("shell", 1, true, this.canvas);
		shellShadow = new FrameSet("shellShadow", 1, true, this.canvas);
		tideFrames = new FrameSet("tide", 1, true, this.canvas);
		beachFrames = new FrameSet("beach", 1, true, this.canvas);
		youHaveSandDollars = new FrameSet("YouHaveSandDollars", 1, true, this.canvas);
		sandDollar = new FrameSet("SandDollar", 1, true, this.canvas);

		// Set up arrow sprite
		arrowSprite = new Sprite(17, this.canvas);
		arrowSprite.setFrames(arrowFrames);

		// Set up pearl sprite
		pearlSprite = new Sprite(33, this.canvas);
		pearlSprite.setFrames(pearlFrames);
		pearlSprite.setOffset(0, -4);

		// Set up shadow sprite
		pearlShadow = new Sprite(33, this.canvas);
		pearlShadow.setFrames(pearlShadowFrames);

		// Set up sprites
		shells = new LinkedSprite[3];
		shellShadows = new Sprite[3];
		for (int i = 0; i < 3; i++) {
			shells[i] = new LinkedSprite(33, this.canvas);
			shells[i].setFrames(shell);
			shellShadows[i] = new Sprite(33, this.canvas);
			shellShadows[i].setFrames(shellShadow);
		}

		// Calculate score display layout
		dollarW = GameCanvas.textWidth(GameCanvas.texts[16], 1);
		dollarX = this.canvas.offsetX + (GameCanvas.screenWidth - dollarW) / 2;

		// Set up score reward sprite
		dollarSprite = new Sprite(17, this.canvas);
		dollarSprite.setFrames(youHaveSandDollars);
		dollarSprite.setPosition(GameCanvas.worldWidth / 2, 0);

		// Initialize beach parameters
		wavePhase = 0;
		beachSprites = new Sprite[10];
		tideSprites = new Sprite[10];
		for (int i = 0; i < 10; i++) {
			beachSprites[i] = new Sprite(20, this.canvas);
			tideSprites[i] = new Sprite(20, this.canvas);
			beachSprites[i].setFrames(beachFrames);
			tideSprites[i].setFrames(tideFrames);
			beachSprites[i].setPosition(0, GameCanvas.worldHeight);
			tideSprites[i].setPosition(0, GameCanvas.worldHeight);
			beachSprites[i].setOffset(i * 24, -73);
			tideSprites[i].setOffset(i * 24, -86);
		}

		// Initialize pearl position
		pearlShell = 1;
		// Slot i sits at i * 10000 + 5000, so slot 1 is x = 15000, the middle of the world.
		pearlSprite.setPosition(pearlShell * (GameCanvas.worldWidth - 10000) / 2 + 5000,
				25714);
		pearlShadow.setPosition(pearlShell * (GameCanvas.worldWidth - 10000) / 2 + 5000,
				25714);

		// Initialize level parameters
		shellSpeed = new int[10];
		level = 0;
		this.bet = 5;
		fillSpeedTable();

		// Set up shell motion
		shellMotion = new int[3][5];
		// The motion table must be reset here so that placeShell reads home positions before the
		// first randomizeShells.
		resetShells();

		// Start in attract mode
		state = ATTRACT_MODE;
		shuffleCount = 0;
		this.canvas.setState(2);

		tapPending = false;

		// Play background music
		GameCanvas.playSound(GameCanvas.TRACK_MAIN);
	}


	public final void stop(){
		LinkedSprite.clear();
		GameCanvas.stopSound();
	}

	/* Paint screen */
	public final void draw() {
		switch (state) {
		case ATTRACT_MODE:
			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;

		case PRESS_START:
			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;

		case SHUFFLE:
			drawBeach();
			drawShadows();
			drawHud();
			updateSprites();
			break;

		case PEARL_PICK:
			drawBeach();
			drawHud();
			updateSprites();
			arrowSprite.paint();
			break;

		case LIFT_UNCOVER:
			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;

		case WRONG_LIFT:
			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;

		case COLLECT_REWARD:
			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;
		}
	}

	/* Update screen */
	public final boolean update() {
		switch (state) {
		case ATTRACT_MODE: {
			// Start the game when the user wants to
			for (int i = 0; i < 3; i++) {
				shells[i].setPosition(i * (GameCanvas.worldWidth - 10000) / 2 + 5000,
						25714);
			}
			// In attract mode the shell over the pearl is held raised so the player sees where the
			// pearl starts.
			shells[pearlShell].setPosition(shells[pearlShell].posX, 21428);

			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();

			// Wait for a keypress.
			if (GameCanvas.isPressed(16) ||
				GameCanvas.isPressed(5) || tapPending) {
				state = PRESS_START;

				GameCanvas.stopSound();
				GameCanvas.playSound(GameCanvas.SOUND_CLICK);
				// The tap flag is cleared once it is used, so a single tap advances only one
				// state.
				tapPending = false;
			}
			break;
		}

		// Lower the raised shell over the pearl, then start shuffling
		case PRESS_START: {
			if (shells[pearlShell].posY < 25714) {
				// Moves 300 units per frame; the 4286-unit span from 21428 to 25714 takes about 15
				// frames, and the final step snaps to the exact line.
				shells[pearlShell].setPosition(shells[pearlShell].posX, shells[pearlShell].posY + 300);
			} else {
				shells[pearlShell].setPosition(shells[pearlShell].posX, 25714);

				// Prepare the shuffle for this level
				fillSpeedTable();
				randomizeShells();
				// Level 0 gives 5, level 18 gives 14. The first shuffle starts here and each
				// settle uses one count, so the round makes exactly this many moves.
				shuffleCount = (level / 2) + 5;

				state = SHUFFLE;
			}

			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;
		}

		// Shuffle the shells until no shuffles are left
		case SHUFFLE: {
			if (!isSettled()) {
			} else {
				shuffleCount--;
				if (shuffleCount > 0) {
					randomizeShells();
				} else {
					for (int i = 0; i < 3; i++) {
						shells[i].setPosition(i * (GameCanvas.worldWidth - 10000) / 2 + 5000,
								25714);
					}
					pearlSprite.setPosition(pearlShell * (GameCanvas.worldWidth - 10000) / 2 + 5000,
							25714);
					pearlShadow.setPosition(pearlShell * (GameCanvas.worldWidth - 10000) / 2 + 5000,
							25714);

					// Place arrow in the middle shell
					selectedShell = 1;

					state = PEARL_PICK;
					GameCanvas.stopSound();
					GameCanvas.playSound(GameCanvas.SOUND_SHUFFLE);
					GameCanvas.clearInput();
				}
			}

			drawBeach();
			drawShadows();
			drawHud();
			updateSprites();
			break;
		}

		// Collect key press and advance state
		case PEARL_PICK: {
			// Move the arrow selector
			arrowSprite.setPosition(selectedShell * (GameCanvas.worldWidth - 10000) / 2 + 5000,
					25714);

			drawBeach();
			drawHud();
			updateSprites();
			arrowSprite.paint();

			// Wait for a keypress.
			if ((GameCanvas.isPressed(4) || GameCanvas.isPressed(14)) && selectedShell > 0) {
				GameCanvas.clearInput();
				selectedShell--;
			} else if ((GameCanvas.isPressed(6) ||
				GameCanvas.isPressed(15)) && selectedShell < 2) {
				GameCanvas.clearInput();
				selectedShell++;
			} else if (GameCanvas.isPressed(5) ||
				GameCanvas.isPressed(16) || tapPending) {
				state = LIFT_UNCOVER;
				GameCanvas.stopSound();
				GameCanvas.playSound(GameCanvas.SOUND_CLICK);
				tapPending = false;
				GameCanvas.clearInput();
			}
			break;
		}

		// Lift the selected shell and check whether it hides the pearl
		case LIFT_UNCOVER: {
			// Raise the selected shell
			if (shells[selectedShell].posY > 21428) {
				shells[selectedShell].setPosition(shells[selectedShell].posX, shells[selectedShell].posY - 300);
			} else {
				shells[selectedShell].setPosition(shells[selectedShell].posX, 21428);

				// Correct shell selection?
				if (selectedShell == pearlShell) {
					// Correct; award points
					GameCanvas.money += this.bet;
					this.totalScore += this.bet;
					// The score is saved as soon as it changes.
					GameCanvas.saveProgress();

					state = COLLECT_REWARD;
					GameCanvas.stopSound();

					GameCanvas.playSound(GameCanvas.SOUND_SCORE);

					GameCanvas.clearInput();
				} else {
					// Incorrect; reveal all shells before scoring
					state = WRONG_LIFT;

					GameCanvas.clearInput();
				}
			}

			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();
			break;
		}

		// Wrong pick: raise all shells, then take the points away
		case WRONG_LIFT: {
			// Counts the shells still rising; the penalty is applied only once all three have
			// reached the raised line.
			int movingSprites = 3;
			for (int i = 0; i < 3; i++) {
				if (shells[i].posY > 21428) {
					shells[i].setPosition(shells[i].posX, shells[i].posY - 300);
				} else {
					shells[i].setPosition(shells[i].posX, 21428);
					movingSprites--;
				}
			}

			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();

			if (movingSprites == 0) {
				// The round's value is subtracted, so the score can fall below zero.
				GameCanvas.money -= this.bet;
				this.totalScore -= this.bet;
				GameCanvas.saveProgress();

				state = COLLECT_REWARD;
				GameCanvas.stopSound();

				GameCanvas.playSound(GameCanvas.SOUND_SCORE);

				GameCanvas.clearInput();
			}

			break;
		}

		// Lower the shells that don't hide the pearl, wait for a keypress before starting the next round
		case COLLECT_REWARD: {
			for (int i = 0; i < 3; i++) {
				// The shell over the pearl stays raised so the pearl stays visible until the next
				// round.
				if (i == pearlShell) continue;

				if (shells[i].posY < 25714) {
					shells[i].setPosition(shells[i].posX, shells[i].posY + 300);
				} else {
					shells[i].setPosition(shells[i].posX, 25714);
				}
			}

			drawBeach();
			drawShadows();
			pearlShadow.paint();
			pearlSprite.paint();
			drawHud();
			updateSprites();

			// Wait for a key press
			if (GameCanvas.isPressed(5) ||
				GameCanvas.isPressed(16) || tapPending) {
				// Compute new level
				if (selectedShell == pearlShell && this.level < 18) {
					this.level++;
				}

				if (this.level < 5) {
					// Doubles from level 0 to 4: 5, 10, 20, 40, 80.
					bet = 5 << this.level;
				} else {
					// From level 5 it grows linearly: 130 at level 5, up to 780 at the level cap
					// of 18.
					bet = 130 + (this.level - 5) * 50;
				}

				state = ATTRACT_MODE;

				GameCanvas.stopSound();
				GameCanvas.playSound(GameCanvas.TRACK_MAIN);
				tapPending = false;
				GameCanvas.clearInput();
			}

			break;
		}
		}
		// This method always returns false.
		return false;
	}

	public final void openMenu() {
		canvas.setState(2);
	}

	// Returns true once the swapping shells are back at rest
	private boolean isSettled() {
		int j = 3;
		while (--j >= 0) {
			this.shellMotion[j][0] += this.shellMotion[j][2] * speed;
			// Column 0 holds the shell's position on a 0..360 scale and column 4 its divisor, so a
			// swap shell with divisor 2 has its offset halved.
			int offset = this.shellMotion[j][0] / this.shellMotion[j][4];

			GameCanvas.computeSinCos(offset);
			// Store into shellMotion array
			this.shellMotion[j][1] = this.shellMotion[j][3] * ((GameCanvas.sin + 8) >> 4);

			placeShell(j);
		}
		// Only shells 0 and 1 are tested because every move involves at least one of them: a step
		// moves 0 and 1 or 1 and 2, and a swap moves 0 and 2.
		if (this.shellMotion[0][1] == 0 && this.shellMotion[1][1] == 0) {
			return true;
		}
		return false;
	}

	// Fills the speed table based on the level
	private void fillSpeedTable() {
		int i = 10;
		while (--i >= 0) {
			// With level capped at 18 and i at most 9, the index is at most 27 / 7 = 3, which
			// stays inside speedValues.
			this.shellSpeed[i] = (this.level + i) / 7;
		}
	}

	// Pick the shell's new speed and direction
	private void randomizeShells() {
		// Pick a speed
		int rnd = Math.abs(GameCanvas.random.nextInt());
		// Higher levels fill more of the table with larger indices; at level 0 only entries 7..9
		// give index 1 and the rest give index 0.
		this.speed = speedValues[this.shellSpeed[rnd % 10]];

		// Reset shell motion
		resetShells();

		// Now detect if we are going to step or swap the first and last shell
		rnd = Math.abs(GameCanvas.random.nextInt());
		// Two out of three draws give a step between neighbours; the rest give a swap of the outer
		// shells.
		if (rnd % 3 > 0) {
			// Set up steps
			if (rnd % 2 > 0) {
				this.shellMotion[0][2] = 1;
				this.shellMotion[1][2] = -1;
				// The pearl index follows its shell, so after the move pearlShell still names the
				// shell covering the pearl.
				if (pearlShell == 0) {
					pearlShell = 1;
				} else if (pearlShell == 1) {
					pearlShell = 0;
				}
			} else {
				this.shellMotion[1][2] = 1;
				this.shellMotion[2][2] = -1;
				if (pearlShell == 1) {
					pearlShell = 2;
				} else if (pearlShell == 2) {
					pearlShell = 1;
				}
			}

			// Randomly specify shell motion
			rnd = Math.abs(GameCanvas.random.nextInt());
			if (rnd % 2 > 0) {
				this.shellMotion[0][3] = 1;
				this.shellMotion[1][3] = -1;
				this.shellMotion[2][3] = 1;
			} else {
				this.shellMotion[0][3] = -1;
				this.shellMotion[1][3] = 1;
				this.shellMotion[2][3] = -1;
			}

		} else {
			this.shellMotion[0][2] = 1;
			this.shellMotion[2][2] = -1;
			this.shellMotion[0][4] = 2;
			this.shellMotion[2][4] = 2;
			if (pearlShell == 0) {
				pearlShell = 2;
			} else if (pearlShell == 2) {
				pearlShell = 0;
			}

			// This reuses the draw that chose the swap, so here it is always a multiple of 3 and
			// only its parity picks the arc direction.
			if (rnd % 2 > 0) {
				this.shellMotion[0][3] = -2;
				this.shellMotion[2][3] = 2;
			} else {
				this.shellMotion[0][3] = 2;
				this.shellMotion[2][3] = -2;
			}
		}
	}

	// Sets up motion array to default values so that
	// the shells will be at their home positions
	private void resetShells() {
		int j = 3;
		while (--j >= 0) {
			// Shell j starts at j * 180, its home slot on the 0..360 scale used by placeShell.
			this.shellMotion[j][0] = j * 180;
			this.shellMotion[j][1] = 0;
			this.shellMotion[j][2] = 0;
			this.shellMotion[j][3] = 0;
			this.shellMotion[j][4] = 1;
		}
	}

	private void drawHud() {
		dollarSprite.paint();
		canvas.drawNumber(null, GameCanvas.money, 3 + canvas.centerX -
			(GameCanvas.numberWidth(null, GameCanvas.money, 1) / 2), canvas.offsetY + 2, 1);
		int y = canvas.toScreenY(2 * GameCanvas.worldHeight / 5) - 6;
		canvas.drawPanel(dollarX, y, dollarW, 0, dollarX);
		canvas.drawText(GameCanvas.texts[16], dollarX, y - 8, 1);

		sandDollar.drawFrame(0, dollarX + dollarW, y + 10, 6);

		canvas.drawCenteredNumber(this.bet, dollarX + dollarW + 16, y + 4);
	}

	// Updates and draws the sprites with proper layer order
	private void updateSprites() {
		int j = 3;
		while (--j >= 0) {
			// The shells are relinked every frame so the sort can order them by their new
			// positions.
			shells[j].link();
		}
		LinkedSprite.sortAndPaint();
	}

	private Sprite[] beachSprites;
	private Sprite[] tideSprites;
	private int wavePhase;

	private int[][] shellMotion;
	public boolean tapPending;

	private void drawBeach() {
		// Draw horizon line
		canvas.setWaveLine(canvas.bottomY - 73 - 11);

		// Draw waves
		GameCanvas.computeSinCos(wavePhase);
		int tideY = ((7 * GameCanvas.sin) >> 14) - 86;
		GameCanvas.computeSinCos(wavePhase / 2);
		int tideX = ((7 * GameCanvas.cos) >> 14) - 13;
		int i = 0;
		while (i < 10) {
			beachSprites[i].paint();
			// Only the solid layer is moved each frame. The plain wave layer keeps the offsets set
			// in the constructor.
			tideSprites[i].setOffset(24 * i + tideX, tideY);
			tideSprites[i].paint();
			i++;
		}
		// The wave phase wraps at 720 to stay bounded; the tide's sideways sway uses half of it, so
		// its cycle is twice as long.
		wavePhase += 5;
		if (wavePhase >= 720) {
			wavePhase -= 720;
		}
	}

	private void placeShell(int index) {
		// Maps the 0..360 scale onto x from 5000 to 25000; the home values 0, 180 and 360 give
		// 5000, 15000 and 25000, matching the resting shell positions.
		int x = (this.shellMotion[index][0] * (GameCanvas.worldWidth - 10000) / 360) + 5000;
		// Column 1 is scaled by 1250/1024, so a value of 1024 lifts or drops the shell by 1250
		// world units from the 25714 ground line.
		int y = ((this.shellMotion[index][1] * 1250) >> 10) + 25714;
		shells[index].setPosition(x, y);
	}

	private void drawShadows() {
		// During the shuffle, shadows sit straight under the shells.
		if (state == SHUFFLE) {
			int j = 3;
			while (--j >= 0) {
				shellShadows[j].setPosition(shells[j].posX, shells[j].posY);
				shellShadows[j].paint();
			}
		} else {
			int j = 3;
			while (--j >= 0) {
				// lift is how far the shell is lifted; at the full 4286-unit lift the shadow shifts
				// left by 2143 and sits 1428 above the ground line.
				int lift = 25714 - shells[j].posY;
				shellShadows[j].setPosition(shells[j].posX - (lift / 2),
						25714 - (lift / 3));
				shellShadows[j].paint();
			}
		}
	}
}
