import java.util.Random;

public final class Assets
{

	/** Player data */
	public int[] player;
	/** Level objects */
	public int[][] objects;
	/** Interactive level objects */
	public Carousel[] carousels;
	/** Texture atlas for scenery and objects */
	public static FrameSet vineImage;
	/** Monkey sprite sheet */
	public static FrameSet monkeyImage;
	/** Island sprite sheet */
	public static FrameSet islandImage;
	/** Background clouds that cycle */
	public int[][] cloudLayer;
	/** Background hills that cycle */
	public int[][] hillLayer;
	/** Foreground trees that cycle */
	public int[][] treeLayer;
	/** Index of object player is standing on */
	public int hitObjectIndex;
	/** Checkpoint data */
	public int[] savedState;
	/** Spacing counter for logs during level generation */
	public int logSpacing;
	/** Spacing counter for coins during level generation */
	public int coinSpacing;
	/** Screen state: 0 = running, 1 = game over, 2 = level complete, 3 = intro */
	public int state;
	/** Index in carousels of the swing or vine the player holds or last held */
	public int grabbedIndex;
	/** Index of last object the player interacted with */
	public int lastObjectIndex;
	/** Number of objects in the level */
	public int levelLength;
	/** Current level progression X */
	public int worldX;
	/** Current ground Y */
	public int groundY;
	/** Pending score effects */
	private static int[][] effectQueue;
	/** @see effectQueue */
	private static int effectHead;
	/** Rendering offset relative to player[0] */
	public int spriteOffsetX;
	/** Rendering offset relative to player[1] */
	public int spriteOffsetY;
	/** Scroll offset while holding an object */
	public int scrollOffset;
	/** Extra scroll caused by steering a held object */
	public int scrollSpeed;
	/** The monkey, and the hook marker at the last tree */
	public Sprite monkeySprite, hookSprite;
	private GameCanvas engine;
	/** Seed used to generate level */
	public long seed;
	/** Time in seconds of the last landing or grab */
	public int lastSecond;
	/** Master level seed table */
	public int[] seedTable;
	/** Selected menu entry and earned money */
	public int menuIndex, moneyEarned;

	public Assets(int levelIndex, GameCanvas engine)
	{

		this.engine = engine;

		// Key counters are cleared so a press made before the level does not skip the intro.
		GameCanvas.keyPressCount = 0;
		GameCanvas.keyReleaseCount = 0;
		menuIndex = 0;
		moneyEarned = 0;
		seedTable = new int[] { 0, 1325, 12365, 146367, 12342346, 123126, 83245, 63274, 
				74322, 123536, 36783, 12347832, 734341, 77426, 65234, 2424632, 
				56346343, 63234, 23434, 527454 };
		// levelIndex must be in 0..19, the size of seedTable.
		seed = seedTable[levelIndex];
		state = 0;
		effectQueue = new int[20][2];
		effectHead = 0;
		levelLength = 50;
		spriteOffsetX = 0;
		spriteOffsetY = 0;
		lastObjectIndex = 0;
		worldX = 125;
		scrollOffset = 0;
		scrollSpeed = 0;
		grabbedIndex = -1;

		vineImage = new FrameSet("Vine", 26, this.engine);
		islandImage = new FrameSet("Island", 5, this.engine);
		monkeyImage = new FrameSet("Monkey", 23, this.engine);

		monkeySprite = Sprite.create(monkeyImage, 5, 0, 0,
				3, this.engine);
		monkeySprite.setFrameDelay(3);

		hookSprite = Sprite.create(vineImage, 23, 0, 0,
				40, this.engine);
		hookSprite.setFrameOrder(new int[] { 23, 24, 25, 24 });
		hookSprite.setFrameDelay(5);

		int x, y, prevType, type, prevAngle;
		int extraType, swingAngle, width, randomInt;
		int carouselCount;
		Random random;

		random = GameCanvas.random;
		// The shared Random is reseeded from the level's table entry, so each level index always
		// builds the same layout. Any nextInt call added or removed below shifts every later
		// object.
		random.setSeed(seed);
		logSpacing = 1;
		coinSpacing = 1;
		lastSecond = 0;
		x = 125;
		y = 88;
		prevType = 2;
		prevAngle = 1;
		carouselCount = 0;

		objects = new int[levelLength][6];

		/*
		 * Object array 0 = x position 1 = y position 2 = type 3 = width
		 * 4 = angle 5 = index into carousels (collected flag for coins)
		 */

		addObject(0, x, 88, 2, 4, 1, 0);
		x += 60;

		for (int i = 1; i < levelLength; i++)
		{
			// The last slot is always a tree at y 148. Landing on it completes the level, and
			// paintWorld draws the hook marker there.
			if (i == levelLength - 1)
			{
				x += 80;
				y = 148;
				prevType = 2;
				prevAngle = 1;
				addObject(i, x, 148, 2, 4, 1, 0);
			}
			else
			{
				// Both counters count down once per generated object and stop at 0. A log sets
				// logSpacing to 3, which keeps the next log at least three objects away.
				logSpacing--;
				coinSpacing--;
				if (logSpacing < 0)
				{
					logSpacing = 0;
				}
				if (coinSpacing < 0)
				{
					coinSpacing = 0;
				}

				// Extra object: -1 = none, 3 = log, 4 = coin
				extraType = -1;
				// Extras are only rolled while i <= levelLength - 4. The extra object then lands
				// at most in slot levelLength - 3, and the final tree slot is never overwritten.
				if (i < levelLength - 3)
				{
					// Java's % keeps the sign of the dividend, so Math.abs is needed to get 0..2
					// from a negative draw.
					randomInt = Math.abs(random.nextInt() % 3);
					if (randomInt == 1 && coinSpacing == 0)
					{
						coinSpacing = 0;
						extraType = 4;
					}
					else if (randomInt == 2 && logSpacing == 0)
					{
						logSpacing = 3;
						extraType = 3;

					}
				}

				type = 0;
				switch (prevType)
				{
				// after a swing: swing/vine/tree
				case 0:
					type = Math.abs(random.nextInt() % 3);
					break;

				// after a vine: swing/vine/tree
				case 1:
					type = Math.abs(random.nextInt() % 3);
					break;

				// after a tree: swing/vine
				case 2:
					type = Math.abs(random.nextInt() % 2);
					break;
				}

				// One draw feeds every random offset of this object, so its gap, width and height
				// all come from the same number.
				randomInt = random.nextInt();
				switch (type)
				{
				// swing
				case 0:

					// A swing after a swing takes 45 - previous angle. For example, 100 becomes
					// -55. Otherwise the angle is drawn fresh from 45..134.
					if (prevType == 0)
					{
						swingAngle = -(prevAngle - 45);
					}
					else
					{
						swingAngle = 45 + Math.abs(randomInt % 90);
					}

					// This gap is 50..77 before the swing; the step after it adds 90..126.
					x += 50 + Math.abs(randomInt % 10) * 3;
					y = 0;
					prevType = 0;
					width = 20 + Math.abs(randomInt % 10) + y;
					prevAngle = swingAngle;
					addObject(i, x, 0, 0, width, prevAngle,
							carouselCount++);

					switch (extraType)
					{
					// logBounce
					case 3:
						i++;
						addObject(i, x + 80, 0, 3, 35, 90, carouselCount++);
						break;

					// coin
					case 4:
						i++;
						// The coin under a swing sits at width * 4, which is 80..116 for widths
						// 20..29.
						addObject(i, x, width * 4, 4, 0, 0, 0);
						break;
					}

					x += 90 + Math.abs(randomInt % 10) * 4;

					break;

				// Vine
				case 1:
					x += 50;
					x += Math.abs(randomInt % 10);

					switch (prevType)
					{
					// swing
					case 0:
						x += 80;
						// Vine heights start in 28..97.
						y = 28 + Math.abs(randomInt % 70);
						break;

					// vine
					case 1:
						x += 40;
						if (y > 60)
						{
							y -= Math.abs(randomInt % 30);
						}
						else
						{
							y = 28 + Math.abs(randomInt % 70);
						}

						break;

					// tree
					case 2:
						x += 40;
						y -= Math.abs(randomInt % 30);
						break;
					}

					prevType = 1;
					width = 20 + Math.abs(randomInt % 10);
					// randomInt % 60 keeps the sign, so this angle ranges over -59..59.
					prevAngle = randomInt % 60;
					addObject(i, x, y, 1, width, prevAngle,
							carouselCount++);

					switch (extraType)
					{
					// logBounce
					case 3:
						i++;
						addObject(i, x + 60, 0, 3, 35, 90, carouselCount++);
						break;

					// coin
					case 4:
						i++;
						addObject(i, x, y, 4, 0, 0, 0);
						break;
					}

					x += 50;
					break;

				// Tree
				case 2:
					x += 70;
					// Tree tops are drawn from 68..107.
					y = 68 + Math.abs(randomInt % 40);
					prevType = 2;
					prevAngle = 1;
					addObject(i, x, y, 2, 4, 1, 0);

					switch (extraType)
					{
					// logBounce
					case 3:
						i++;
						addObject(i, x + 70, 0, 3, 35, 90, carouselCount++);
						break;

					// coin
					case 4:
						i++;
						addObject(i, x, y - 5, 4, 0, 0, 0);
						break;
					}

					x += 60;
					break;
				}

			}
			cloudLayer = new int[][] { 
					{ 12, 40, 148 }, 
					{ 12, 120, 128 }, 
					{ 12, 240, 158 } };
			hillLayer = new int[][] { 
					{ 2, 0, 20 }, { 2, 30, 22 }, { 2, 60, 25 },
					{ 2, 90, 20 }, { 2, 120, 30 }, { 2, 150, 25 },
					{ 2, 180, 20 }, { 2, 210, 22 }, { 2, 240, 25 },
					{ 2, 0, 165 }, { 2, 30, 168 }, { 2, 60, 163 },
					{ 2, 90, 165 }, { 2, 120, 168 }, { 2, 150, 168 },
					{ 2, 180, 203 }, { 2, 210, 165 }, { 2, 240, 168 } };
			treeLayer = new int[][] {
					{ 3, 0, 0 }, { 3, 60, 0 }, { 3, 120, 0 },
					{ 3, 180, 0 }, { 3, 240, 0 }, { 3, 0, 188 },
					{ 3, 60, 188 }, { 3, 120, 188 }, { 3, 180, 188 },
					{ 3, 240, 188 }, { 13, 0, 178 }, { 14, 36, 178 },
					{ 15, 72, 178 }, { 13, 108, 178 }, { 14, 144, 178 },
					{ 15, 180, 178 }, { 13, 230, 178 } };

		}
		// Only swings, vines and logs get consecutive indexes from carouselCount++, so every
		// slot of this array is filled below. Trees and coins keep 0 in [5]; for coins it is the
		// collected flag.
		carousels = new Carousel[carouselCount];

		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i][2] == 0 || objects[i][2] == 1
					|| objects[i][2] == 3)
			{
				carousels[objects[i][5]] = new Carousel(objects[i][0],
						objects[i][1], objects[i][3], objects[i][4],
						objects[i][2] == 0 ? 3 : 0, objects[i][2], this.engine);
			}
		}

		player = new int[13];
		player[0] = 69; // X
		player[1] = GameCanvas.screenHeight / 3; // Y
		player[2] = 0; // Xmove
		player[3] = 0; // Ymove
		player[4] = 0; // Jump push
		player[5] = 0;
		player[7] = 100; // Health
		player[8] = 0; // Coins collected
		player[9] = 0; // Points
		player[10] = 0; // Out of health?
		player[11] = 0; // Blocked side (1 left, 2 right)
		player[12] = 0; // Animating

		/*
		 * Behaviors (player[6]): 0 = on ground, 2 = holding a swing,
		 * 3 = holding a vine, 4 = jumping, 5 = jumping off an object,
		 * 6 = death
		 */

		setState(4);
		groundY = GameCanvas.floorY;
		hitObjectIndex = 0;
		savedState = new int[] { 0, 50, 0, 0, 0 };
		// The checkpoint is saved and at once restored, so the player starts exactly where a
		// respawn would put them: on the first tree.
		checkpoint(0);
		checkpoint(1);
		engine.playSound(GameCanvas.SOUND_START);
		// One update and a paint lay out the first frame before the intro screen (state 3) freezes
		// updates.
		updateGame();
		paintWorld(true);
		state = 3; // Start level title screen
	}

	/**
	 * Updates the running level: objects, input and player movement
	 */
	private void updateGame()
	{

		int objX, playerX, playerY, prevSelected, hit;
		boolean vineStepTaken;

		vineStepTaken = false;

		if (player[10] == 1)
		{
			state = 1;
		}

		scrollSpeed = 0;
		player[2] = 0;
		player[11] = 0; // Not blocked
		player[12] = 0; // Not animating

		for (int i = 0; i < objects.length; i++)
		{

			switch (objects[i][2])
			{
				
			case 0:
				carousels[objects[i][5]].update(worldX, scrollOffset);

				if (carousels[objects[i][5]].hitFlag)
				{
					lastObjectIndex = i;
				}
				break;
			case 1:
				carousels[objects[i][5]].update(worldX, scrollOffset);

				if (carousels[objects[i][5]].hitFlag)
				{
					lastObjectIndex = i;

				}
				break;
			case 2:
				objX = objects[i][0] - worldX + scrollOffset;
				playerX = player[0] + player[2];
				playerY = player[1] + player[3];

				if (player[6] != 6)
				{
					// Tree half-width is width / 2 * 20 with integer division. Width 4 gives ±40
					// pixels around the tree's screen x.
					if (playerX < objX + objects[i][3] / 2 * 20
							&& playerX > objX - objects[i][3] / 2 * 20)
					{
						// Landing needs the next y to be within 20 pixels below the tree top.
						if (playerY > objects[i][1]
								&& playerY < objects[i][1] + 20)
						{
							setState(0); // On the ground
							scrollSpeed = 0;
							groundY = objects[i][1] + 5;
							hitObjectIndex = i;
							lastObjectIndex = i;

							// A checkpoint is saved only when standing on a different tree than
							// the saved one.
							if (savedState[0] != hitObjectIndex)
							{
								checkpoint(0);
							}
							
							if (i == objects.length - 1)
							{

								// Money also gets a tenth of the points at the moment the level is
								// completed.
								GameCanvas.money += player[9] / 10;
								
								// The furthest level only advances, up to the level limit, when it
								// was the one played; progress is saved either way.
								if (GameCanvas.gameLevels[4][1] != GameCanvas.gameLevels[4][0]) {
									GameCanvas.gameLevels[4][1] = GameCanvas.gameLevels[4][1] + 1;
								} else if (GameCanvas.gameLevels[4][0] < GameCanvas.maxLevels[4]) {
									GameCanvas.gameLevels[4][0] = GameCanvas.gameLevels[4][0] + 1;
									GameCanvas.gameLevels[4][1] = GameCanvas.gameLevels[4][1] + 1;
								}
								GameCanvas.saveProgress();
								
								engine.playSound(GameCanvas.SOUND_LEVEL_DONE);
								state = 2;
							}
						}
					}
					else if (i == hitObjectIndex)
					{
						// Leaving a tree's span while airborne drops the ground to the floor.
						// While walking, it marks which side is blocked instead.
						if (player[6] != 0)
						{
							hitObjectIndex = -1;
							groundY = GameCanvas.floorY;
						}
						else if (player[0] < objX)
						{
							player[11] = 1;
						}
						else
						{
							player[11] = 2;
						}
					}
				}
				break;
			case 3:
				carousels[objects[i][5]].update(worldX, scrollOffset);
				break;

			// Coin
			case 4:
				if (objects[i][5] == 0 && player[6] != 6)
				{
					objX = objects[i][0] - worldX + scrollOffset;
					// objX is the coin's screen x. A pickup needs the player within 15 pixels on
					// both axes.
					if (Math.abs(objX - player[0]) < 15
							&& Math.abs(objects[i][1] - player[1]) < 15)
					{
						objects[i][5] = 1;
						player[8]++;
						player[9] += 30;
						addEffect(30);
						// Each coin heals 20, capped at 100.
						player[7] += 20;
						if (player[7] > 100)
						{
							player[7] = 100;
						}
					}
				}
				break;

			// Default
			default:
				break;

			}
		}

		// Airborne movement is automatic: a plain jump moves 5 per frame, a jump off an object
		// moves player[4] * 2, which is 6.
		switch (player[6])
		{
		case 4:
			player[2] = 5;
			break;
		case 5:
			player[2] = player[4] * 2;
			break;
		default:
			break;
		}

		if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(2))
		{

			if (player[6] == 2)
			{
				player[12] = 1; // Animate
				prevSelected = carousels[grabbedIndex].selected;
				carousels[grabbedIndex].moveSelection(3);
				if (carousels[grabbedIndex].selected != prevSelected)
				{
					scrollSpeed = -carousels[grabbedIndex].offset;
				}
			}
			if (player[6] == 3)
			{
				vineStepTaken = true;
				player[12] = 1; // Animate
				prevSelected = carousels[grabbedIndex].selected;
				carousels[grabbedIndex].moveSelection(0);
				if (carousels[grabbedIndex].selected != prevSelected)
				{
					scrollSpeed = -carousels[grabbedIndex].offset;
				}
			}
		}

		if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(8))
		{
			if (player[6] == 2)
			{
				player[12] = 1; // Animate
				prevSelected = carousels[grabbedIndex].selected;
				carousels[grabbedIndex].moveSelection(1);
				if (carousels[grabbedIndex].selected != prevSelected)
				{
					scrollSpeed = carousels[grabbedIndex].offset;
				}
			}
			if (player[6] == 3)
			{
				// vineStepTaken lets a held vine take only one control step per frame, even when
				// several direction keys are down.
				if (!vineStepTaken)
				{
					vineStepTaken = true;
					player[12] = 1; // Animate
					prevSelected = carousels[grabbedIndex].selected;
					carousels[grabbedIndex].moveSelection(1);
					if (carousels[grabbedIndex].selected != prevSelected)
					{
						scrollSpeed = carousels[grabbedIndex].offset;
					}
				}
			}
		}

		if (GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(4))
		{
			switch (player[6])
			{
			case 0:
				if (player[11] != 1)
				{
					player[12] = 1; // Animate
					player[2] = -5;
				}
				break;

			case 2:
				carousels[grabbedIndex].rotate(0, 6);
				break;

			case 3:
				if (!vineStepTaken)
				{
					vineStepTaken = true;
					player[12] = 1; // Animate
					prevSelected = carousels[grabbedIndex].selected;
					carousels[grabbedIndex].moveSelection(1);
					if (carousels[grabbedIndex].selected != prevSelected)
					{
						scrollSpeed = carousels[grabbedIndex].offset;
					}
				}
				break;

			default:
				break;
			}
		}

		if (GameCanvas.isKeyDown(15) || GameCanvas.isKeyDown(6))
		{
			switch (player[6])
			{
			case 0:
				if (player[11] != 2)
				{
					player[12] = 1; // Animate
					player[2] = 5;
				}
				break;
			case 2:
				carousels[grabbedIndex].rotate(1, 6);
				break;

			case 3:
				if (!vineStepTaken)
				{
					player[12] = 1; // Animate
					prevSelected = carousels[grabbedIndex].selected;
					carousels[grabbedIndex].moveSelection(0);
					if (carousels[grabbedIndex].selected != prevSelected)
					{
						scrollSpeed = -carousels[grabbedIndex].offset;
					}
				}
				break;
			default:
				break;
			}
		}

		// Leaving a held object folds scrollOffset into worldX, so the screen does not jump when
		// the offset is cleared.
		if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5))
		{
			switch (player[6])
			{
			case 0:
				player[3] = -8;
				setState(4);
				break;
			case 2:
				player[3] = -8;
				player[4] = 3;
				player[2] = 0;
				carousels[grabbedIndex].reset();
				setState(5);
				break;
			case 3:
				player[3] = -8;
				player[4] = 3;
				player[2] = 0;
				carousels[grabbedIndex].reset();
				setState(5);
				break;
			default:
				break;
			}
			worldX = worldX - scrollOffset;
			scrollOffset = 0;
			scrollSpeed = 0;
			// Clearing the press count stops the same press from being handled again.
			GameCanvas.keyPressCount = 0;
		}

		/* Object grab range */
		for (int i = 0; i < carousels.length; i++)
		{
			if (player[6] != 6)
			{
				switch (carousels[i].mode)
				{

				// Swing
				case 0:
					if (carousels[i] != null
							&& (player[6] != 2 && player[6] != 3))
					{
						// i != grabbedIndex blocks regrabbing the object just jumped from. The
						// index is only cleared by landing, respawn or death.
						if (carousels[i].touch(player[0], player[1]) != -1
								&& i != grabbedIndex)
						{
							grabbedIndex = i;
							setState(2);
							carousels[grabbedIndex].rotate(1, 3);
						}
					}
					break;

				// Vine
				case 1:
					if (carousels[i] != null
							&& (player[6] != 2 && player[6] != 3))
					{
						if (carousels[i].touch(player[0], player[1]) != -1
								&& i != grabbedIndex)
						{
							grabbedIndex = i;
							setState(3);
						}
					}
					break;

				// Log
				case 3:
					if (carousels[i] != null && player[6] != 6)
					{
						hit = carousels[i].touch(player[0], player[1]);
						if (hit == 1)
						{
							// Bonus points
							player[9] += 30;
							addEffect(30);
						}
						else if (hit == 2)
						{
							// Hit: start dying
							setState(6);
						}
					}
					break;

				}
			}
		}

		// Let the held swing move
		if (player[6] == 2)
		{
			carousels[grabbedIndex].moveSelection(2);
		}

		// Follow the held object
		if (player[6] == 2 || player[6] == 3)
		{
			carousels[grabbedIndex].easeSpeed(3);
			// The world is shifted by scrollOffset so the player keeps their screen x while the
			// held object moves.
			scrollOffset = player[0] - carousels[grabbedIndex].selectedX();
			player[1] = carousels[grabbedIndex].selectedY();
			player[2] = 0;
			player[3] = 0;

		}
		else
		{
			scrollOffset = 0;
		}

		// Apply movement and gravity
		if (player[6] != 2 && player[6] != 3)
		{
			worldX = worldX + player[2];
			player[1] = player[1] + player[3];
			player[3]++;
			// Passing groundY counts as a fall only when it is the floor. That costs 20 health and
			// returns to the checkpoint; otherwise the player lands.
			if (player[1] > groundY)
			{
				if (groundY == GameCanvas.floorY)
				{
					player[7] -= 20;
					respawn();
				}
				else
				{
					player[3] = 0;
					player[1] = groundY;
					setState(0);

				}
			}
			else if (player[1] < 0)
			{
				player[1] = 0;
			}
		}

		// This clamp also applies while holding an object, so a held object never carries the
		// player below the ground.
		if (player[1] > groundY)
		{
			player[1] = groundY;
		}
	}

	/** Menu input after the level is complete */
	private void updateLevelComplete()
	{
		if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8))
		{
			menuIndex++;
			if (menuIndex > 1)
			{
				menuIndex = 0;
			}
		}

		if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2))
		{
			menuIndex--;
			if (menuIndex < 0)
			{
				menuIndex = 1;
			}
		}
		if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16))
		{
			switch (menuIndex)
			{
			case 1:
				GameCanvas.begin(GameCanvas.playScreen);
				GameCanvas.swingGame = null;
				return;
			case 0:
				engine.prepareLevel();
				GameCanvas.startLevel();
				break;
			default:
				break;
			}
		}
	}

	/** Menu input after the game is over */
	private void updateGameOver()
	{
		if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8))
		{
			menuIndex++;
			if (menuIndex > 1)
			{
				menuIndex = 0;
			}
		}

		if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2))
		{
			menuIndex--;
			if (menuIndex < 0)
			{
				menuIndex = 1;
			}
		}
		if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16))
		{
			switch (menuIndex)
			{
			case 1:
				GameCanvas.begin(GameCanvas.playScreen);
				GameCanvas.swingGame = null;
				return;
			case 0:
				engine.prepareLevel();
				GameCanvas.startLevel();
				break;
			default:
				break;
			}
		}
	}

	/** Wait for a key to be pressed then start running the level */
	private void updateIntro()
	{
		// Intro ends on any new key press; the counter was zeroed in the constructor.
		if (GameCanvas.keyPressCount > 0)
		{
			state = 0;
		}
	}

	/**
	 * Calls the proper update handler based on the current level state
	 */
	public final void update()
	{
		switch (state)
		{
		case 0:
			updateGame();
			break;
		case 1:
			updateGameOver();
			break;
		case 2:
			updateLevelComplete();
			break;
		case 3:
			updateIntro();
			break;
		default:
			break;
		}
	}

	/**
	 * Calls the proper render handler based on the current level state
	 */
	public final void render()
	{
		switch (state)
		{
		case 0:
			paintWorld(true);
			break;
		case 1:
			paintGameOver();
			break;
		case 2:
			paintLevelComplete();
			break;
		case 3:
			paintIntro();
			break;
		default:
			break;
		}
	}

	/**
	 * Calls the proper render handler based on level state, scrolling the
	 * background layers while running
	 */
	public final void renderScrolling()
	{
		switch (state)
		{
		case 0:
			paintWorld(false);
			break;
		case 1:
			paintGameOver();
			break;
		case 2:
			paintLevelComplete();
			break;
		case 3:
			paintIntro();
			break;
		default:
			break;
		}
	}

	/** Level complete screen; converts points into money */
	private void paintLevelComplete()
	{
		paintWorld(true);

		engine.drawPanel(engine.offsetX + 41, engine.centerY
				- 4 * GameCanvas.lineHeight, 124, GameCanvas.lineHeight * 3,
				engine.centerX);
		engine.drawText(GameCanvas.texts[36], engine.centerX - GameCanvas
				.textWidth(GameCanvas.texts[36], 0) / 2,
				engine.centerY - 4 * GameCanvas.lineHeight - 5,
				0);

		engine.drawText(GameCanvas.texts[40],
				engine.centerX
						- GameCanvas.textWidth(GameCanvas.texts[40], 1),
				engine.centerY - 3 * GameCanvas.lineHeight + 2, 1);

		engine.drawNumber(
				null,
				player[9],
				engine.centerX
						+ 20
						- GameCanvas.textWidth("" + player[9], 1)
						/ 2, engine.centerY - 3
						* GameCanvas.lineHeight + 2, 1);

		engine.drawNumber("$", moneyEarned,
				engine.centerX + 20
						- GameCanvas.textWidth("$" + moneyEarned, 1) / 2,
				engine.centerY - 2
						* GameCanvas.lineHeight + 5, 1);

		engine.drawPanel(engine.offsetX + 41, engine.centerY
				+ GameCanvas.lineHeight * 2, 124, GameCanvas.lineHeight * 2,
				engine.centerX);
		engine.drawText(GameCanvas.texts[14], engine.centerX
				- GameCanvas.textWidth(GameCanvas.texts[14], 1) / 2,
				engine.centerY + GameCanvas.lineHeight * 2,
				1);
		engine.drawText(GameCanvas.texts[5], engine.centerX
				- GameCanvas.textWidth(GameCanvas.texts[5], 1) / 2,
				engine.centerY + GameCanvas.lineHeight * 3,
				1);
		engine.drawImage(GameCanvas.cursorImage, engine.offsetX + 41, engine.centerY
				+ (menuIndex + 2)
				* GameCanvas.lineHeight + 2, 20);
		// Points drain into money a step per paint call. For example, 130 points become 90, 50,
		// 10, then 0 with money 4, 8, 12, 13, the tenth that the level added to the money.
		if (player[9] > 40)
		{
			player[9] -= 40;
			moneyEarned += 4;
		}
		else if (player[9] >= 10)
		{
			player[9] -= 10;
			moneyEarned += 1;
		}
		else
		{
			player[9] = 0;
		}

	}

	/** Game over screen */
	private void paintGameOver()
	{
		paintWorld(true);
		engine.drawPanel(engine.offsetX + 41, engine.centerY
				- 2 * GameCanvas.lineHeight, 124, GameCanvas.lineHeight * 3,
				engine.centerX);
		engine.drawText(GameCanvas.texts[43], engine.centerX - GameCanvas
				.textWidth(GameCanvas.texts[43], 0) / 2,
				engine.centerY - 2 * GameCanvas.lineHeight - 5,
				0);
		engine.drawText(GameCanvas.texts[30], engine.centerX - GameCanvas
				.textWidth(GameCanvas.texts[30], 1) / 2,
				engine.centerY - GameCanvas.lineHeight + 5, 1);
		engine.drawText(GameCanvas.texts[5], engine.centerX - GameCanvas
				.textWidth(GameCanvas.texts[5], 1) / 2, engine.centerY
				+ 5, 1);
		// The cursor row follows menuIndex, with entry 0 drawn one line above entry 1.
		engine.drawImage(GameCanvas.cursorImage, engine.offsetX + 41,
				engine.centerY
						+ (menuIndex - 1)
						* GameCanvas.lineHeight + 7, 20);

	}

	/** Level introduction screen */
	private void paintIntro()
	{
		paintWorld(true);
		engine.drawPanel(engine.offsetX + 41, engine.centerY
				- 2 * GameCanvas.lineHeight, 124, GameCanvas.lineHeight * 3,
				engine.centerX);
		engine.drawNumber(GameCanvas.texts[21] + " ", GameCanvas.gameLevels[4][1] + 1, engine.centerX - GameCanvas
				.textWidth(GameCanvas.texts[21]
						+ " " + (GameCanvas.gameLevels[4][1] + 1), 0) / 2,
						engine.centerY - 2 * GameCanvas.lineHeight, 0);
		switch (GameCanvas.language)
		{
			case 0:
				engine.drawText("PRESS A KEY", engine.centerX - GameCanvas
						.textWidth("PRESS A KEY", 1) / 2,
						engine.centerY - GameCanvas.lineHeight, 1);
				break;
			case 1:
				engine.drawText("APPUYEZ SUR", engine.centerX - GameCanvas
						.textWidth("APPUYEZ SUR", 1) / 2,
						engine.centerY - GameCanvas.lineHeight, 1);
				engine.drawText("UNE TOUCHE", engine.centerX - GameCanvas
						.textWidth("UNE TOUCHE", 1) / 2,
						engine.centerY, 1);
				break;
			case 2:
				engine.drawText("DRmCKE EINE", engine.centerX - GameCanvas
						.textWidth("DRmCKE EINE", 1) / 2,
						engine.centerY - GameCanvas.lineHeight, 1);
				engine.drawText("TASTE", engine.centerX - GameCanvas
						.textWidth("TASTE", 1) / 2,
						engine.centerY, 1);
				break;
			case 3:
				engine.drawText("PREMI UN", engine.centerX - GameCanvas
						.textWidth("PREMI UN", 1) / 2,
						engine.centerY - GameCanvas.lineHeight, 1);
				engine.drawText("TASTO", engine.centerX - GameCanvas
						.textWidth("TASTO", 1) / 2,
						engine.centerY, 1);
				break;
			case 4:
				engine.drawText("PULSA UNA", engine.centerX - GameCanvas
						.textWidth("PULSA UNA", 1) / 2,
						engine.centerY - GameCanvas.lineHeight, 1);
				engine.drawText("TECLA", engine.centerX - GameCanvas
						.textWidth("TECLA", 1) / 2,
						engine.centerY, 1);
				break;
			case 5:
				engine.drawText("STISKNI", engine.centerX - GameCanvas
						.textWidth("STISKNI", 1) / 2,
						engine.centerY - GameCanvas.lineHeight, 1);
				engine.drawText("KLaVESU", engine.centerX - GameCanvas
						.textWidth("KLaVESU", 1) / 2,
						engine.centerY, 1);
				break;

		}
	}

	/**
	 * Renders the world screen
	 * 
	 * @param layersStill
	 *            if true the background layers are not scrolled
	 */
	private void paintWorld(boolean layersStill)
	{
		int x, segments;

		engine.clearScreen();

		// Island sprite clip
		Sprite islandSprite = Sprite.create(islandImage, 2, 0, -20,
				20, engine);
		// Island tiles are 16 pixels wide and repeated across the screen width.
		for (int i = 0; i < engine.screenWidth / 16; i++)
		{
			islandSprite.paint();
			islandSprite.setPosition(islandSprite.posX + 16,
					islandSprite.posY);
		}
		islandSprite.setPosition(0, 0);

		// Cloud clip
		for (int i = 0; i < cloudLayer.length; i++)
		{
			// Background layers only scroll when called with false. Clouds move at a quarter
			// speed, hills at half, and foreground trees at full speed, for parallax.
			if (!layersStill)
			{
				cloudLayer[i][1] = cloudLayer[i][1] - (player[2] + scrollSpeed)
						/ 4;
			}
			if (((player[6] == 2) || (player[6] == 3))
					&& Math.abs(carousels[grabbedIndex].gap) > 1)
			{
				if (!layersStill)
				{
					cloudLayer[i][1] = cloudLayer[i][1]
							- carousels[grabbedIndex].gap / 4;
				}
			}
			// Column [1] is the scrolled horizontal position. Clouds wrap within -30..270, a
			// 300-pixel cycle.
			if (cloudLayer[i][1] < -30)
			{
				cloudLayer[i][1] += 300;
			}
			if (cloudLayer[i][1] > 270)
			{
				cloudLayer[i][1] -= 300;
			}
			
			Sprite.drawFrame(vineImage, cloudLayer[i][0],
					cloudLayer[i][1], cloudLayer[i][2],
					3, engine);
		}

		// Background hill clip
		for (int i = 0; i < hillLayer.length; i++)
		{
			if (!layersStill)
			{
				hillLayer[i][1] = hillLayer[i][1] - (player[2] + scrollSpeed)
						/ 2;
			}
			if (((player[6] == 2) || (player[6] == 3))
					&& Math.abs(carousels[grabbedIndex].gap) > 1)
			{
				if (!layersStill)
				{
					hillLayer[i][1] = hillLayer[i][1]
							- carousels[grabbedIndex].gap / 2;
				}
			}
			// Hills wrap within -15..255, a 270-pixel cycle.
			if (hillLayer[i][1] < -15)
			{
				hillLayer[i][1] += 270;
			}
			if (hillLayer[i][1] > 255)
			{
				hillLayer[i][1] -= 270;
			}
			
			Sprite.drawFrame(vineImage, hillLayer[i][0],
					hillLayer[i][1], hillLayer[i][2],
					3, engine);
		}

		// Level object clip
		for (int i = 0; i < objects.length; i++)
		{
			// Only objects within 300 world units of the view are drawn.
			if ((objects[i][0] > worldX - scrollOffset - 300)
					&& (objects[i][0] < worldX - scrollOffset + 300))
			{
				switch (objects[i][2])
				{
				// Swing
				case 0:
					carousels[objects[i][5]].render();
					break;
				// Vine
				case 1:
					carousels[objects[i][5]].render();
					break;
				// Tree
				case 2:
					x = objects[i][0] - worldX + scrollOffset;
					if (i == objects.length - 1)
					{
						hookSprite.setPosition(x - 34, objects[i][1] - 44);
						hookSprite.paint();
						Sprite.drawFrame(vineImage, 22,
								x - 34, objects[i][1], 36, engine);
						Sprite.drawFrame(vineImage, 22,
								x - 34, objects[i][1] - 22, 36, engine);
						Sprite.drawFrame(vineImage, 22,
								x - 34, objects[i][1] - 44, 36, engine);
					}

					Sprite.drawFrame(vineImage, 7, x, objects[i][1] - 6, 3, engine);

					// Trunk segments down to the floor
					segments = (GameCanvas.floorY - objects[i][1]) / 37;
					for (int j = 0; j < segments; j++)
					{
						Sprite.drawFrame(vineImage, 8, x - 44,
								objects[i][1] + 5 + j * 37, 17, engine);
						Sprite.drawFrame(vineImage, 8, x - 34,
								objects[i][1] + 5 + j * 37, 17, engine);
						Sprite.drawFrame(vineImage, 8, x + 34,
								objects[i][1] + 5 + j * 37, 17, engine);
						Sprite.drawFrame(vineImage, 8, x + 44,
								objects[i][1] + 5 + j * 37, 17, engine);
					}

					break;
				// LogBounce
				case 3:
					carousels[objects[i][5]].render();
					break;
				// Coin (hidden once collected)
				case 4:
					if (objects[i][5] == 0)
					{
						x = objects[i][0] - worldX + scrollOffset;
						Sprite.drawFrame(vineImage, 6, x, objects[i][1], 3, engine);
					}
					break;
				// Default
				default:
					break;
				}

			}
		}

		hookSprite.advance(true);

		monkeySprite.setPosition(player[0] + spriteOffsetX, player[1]
				+ spriteOffsetY);

		monkeySprite.paint();

		if (player[12] == 1)
		{
			monkeySprite.advance(true);
		}

		// Foreground tree clip
		for (int i = 0; i < treeLayer.length; i++)
		{
			if (!layersStill)
			{
				treeLayer[i][1] = treeLayer[i][1] - (player[2] + scrollSpeed);
			}
			if (((player[6] == 2) || (player[6] == 3))
					&& Math.abs(carousels[grabbedIndex].gap) > 1)
			{
				if (!layersStill)
				{
					treeLayer[i][1] = treeLayer[i][1]
							- carousels[grabbedIndex].gap;
					
				}
			}
			if (treeLayer[i][1] < -30)
			{
				treeLayer[i][1] += 300;
			}
			if (treeLayer[i][1] > 270)
			{
				treeLayer[i][1] -= 300;
			}
			Sprite.drawFrame(vineImage, treeLayer[i][0],
					treeLayer[i][1], treeLayer[i][2], 3, engine);
		}

		Sprite.drawFrame(vineImage, 21, 203, 5, 24, engine);

		Sprite.drawFrame(vineImage, 19, 5, 5, 20, engine);

		// Health bar
		if (player[7] > 0)
		{
			// The bar's clip width is player[7] / 10 * 7, dividing first. 100 health gives 70
			// pixels; 95 gives 63.
			Sprite.drawClipped(vineImage, 20, 12, 12, 20, engine.offsetX + 12,
					engine.offsetY, player[7] / 10 * 7, GameCanvas.screenHeight, engine);
		}

		engine.drawNumber(
				null,
				player[9],
				engine.rightX - 41
						- GameCanvas.numberWidth(null, player[9], 1) / 2, engine.offsetY
						+ 5, 1);
	}

	/**
	 * Switches the player behaviour and its animation
	 */
	private void setState(int behavior)
	{
		// Nothing happens unless the behaviour changes. Calling this every frame therefore neither
		// restarts the animation nor repeats the bonus.
		if (player[6] != behavior)
		{
			player[6] = behavior;

			spriteOffsetX = 0;
			spriteOffsetY = 0;

			switch (player[6])
			{
			// Land
			case 0: // Trot
				monkeySprite.setFrameOrder(new int[] { 5, 6, 7,
						8, 9 });
				monkeySprite.anchor = 33;
				spriteOffsetX = -10;
				spriteOffsetY = 0;
				lastSecond = (int) System.currentTimeMillis() / 1000;
				scrollOffset = 0;
				grabbedIndex = -1;
				break;
			case 2: // Swing
				monkeySprite.setFrameOrder(new int[] { 11 });
				monkeySprite.anchor = 24;
				spriteOffsetX = 10;
				spriteOffsetY = -10;

				// A grab within 3 seconds of the previous landing or grab earns a 100-point bonus.
				if (((int) System.currentTimeMillis() / 1000) - lastSecond < 3)
				{
					player[9] += 100;
					addEffect(100);
				}
				lastSecond = (int) System.currentTimeMillis() / 1000;

				break;
			case 3: // Vine
			{
				monkeySprite.setFrameOrder(new int[] { 15, 16,
						17 });
				monkeySprite.anchor = 17;
				spriteOffsetX = -10;
				spriteOffsetY = -10;

				int now = (int) System.currentTimeMillis() / 1000;
				if (now - lastSecond < 3)
				{
					player[9] += 100;
					addEffect(100);
				}
				lastSecond = now;

				break;
			}
			case 4: // Jump
				spriteOffsetX = -10;
				spriteOffsetY = 0;
				monkeySprite.setFrameOrder(new int[] { 7 });
				monkeySprite.anchor = 33;
				break;
			case 5: // Jump off an object
				spriteOffsetX = -10;
				spriteOffsetY = 0;
				monkeySprite.setFrameOrder(new int[] { 7 });
				monkeySprite.anchor = 3;
				break;
			case 6: // Death
				spriteOffsetX = -10;
				spriteOffsetY = 0;

				// Dying while holding an object releases it and folds the offset into worldX, as a
				// jump does.
				if ((grabbedIndex != -1)
						&& carousels[grabbedIndex].hitFlag)
				{
					worldX -= scrollOffset;
					scrollOffset = 0;
					carousels[grabbedIndex].reset();
					grabbedIndex = -1;
				}

				monkeySprite.setFrameOrder(new int[] { 22 });
				monkeySprite.anchor = 3;
				player[3] = -5;
				player[2] = -1;
				break;
			}
			// Currently nothing happens if behavior is 1
		}
	}

	/**
	 * Restarts the level sound unless a menu is shown
	 */
	public final void resume()
	{
		// No sound is restarted while the game over or level complete menu is shown.
		switch (state)
		{
		case 2:
		case 1:
			break;
		default:
			engine.playSound(GameCanvas.SOUND_START);
			break;
		}
	}

	/** Returns the player to the last checkpoint after a fall */
	private void respawn()
	{
		// The held object's hit flag is cleared before respawning so it does not stay marked as
		// touched.
		if (grabbedIndex != -1)
		{
			carousels[grabbedIndex].hitFlag = false;
		}

		// Health at or below 0 is clamped and flagged. updateGame switches to game over on its
		// next call.
		if (player[7] <= 0)
		{
			player[7] = 0;
			player[10] = 1;
		}

		checkpoint(1);
		grabbedIndex = -1;
		scrollOffset = 0;
		player[2] = 0;
		player[3] = 0;
		setState(4);
	}

	private void addObject(int index, int xPosition, int yPosition,
			int type, int width, int angle, int carouselIndex)
	{
		objects[index][0] = xPosition;
		objects[index][1] = yPosition;
		objects[index][2] = type;
		objects[index][3] = width;
		objects[index][4] = angle;
		objects[index][5] = carouselIndex;
	}

	/**
	 * The queue is a ring of 20 slots, and a slot is free while its [1] is 0. The search starts at
	 * effectHead and wraps with % 20. If all 20 slots are taken, the effect is dropped.
	 */
	private static void addEffect(int displayNumber)
	{
		int index = effectHead;
		int count = 0;
		while (count < 20)
		{
			if (effectQueue[index][1] == 0)
			{
				effectQueue[index][0] = displayNumber;
				effectQueue[index][1] = -1;
				return;
			}
			index = (index + 1) % 20;
			count++;
		}
	}

	/** 0 saves a checkpoint, any other value restores it */
	private void checkpoint(int checkPointType)
	{
		if (checkPointType == 0)
		{
			// worldX cancels out, so the saved scroll is objects[hit][0] + scrollOffset -
			// player[0]. For example, a tree at 500 with player[0] 69 and no offset saves 431,
			// which puts the tree at screen x 69, under the respawned player.
			savedState[0] = hitObjectIndex;
			savedState[1] = 69;
			// The respawn height is one pixel above the tree top, so the player lands on it again
			// on the next frame.
			savedState[2] = objects[hitObjectIndex][1] - 1;
			savedState[3] = groundY;
			savedState[4] = worldX
					+ (objects[hitObjectIndex][0] - worldX + scrollOffset)
					- player[0];
		}
		else
		{
			hitObjectIndex = savedState[0];
			player[0] = savedState[1];
			player[1] = savedState[2];
			groundY = savedState[3];
			worldX = savedState[4];
		}
	}

}
