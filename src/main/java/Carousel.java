/**
 * Simulates and draws a swinging chain of count points hanging from (centerX, baseY), in mode 0, 1
 * or 3. Each update turns angle into a rope direction that swings up to amplitude degrees either
 * side of straight down. It sets a target for every point along that direction and moves each
 * drawn point halfway toward its target, so the chain trails smoothly. touch and moveSelection
 * pick a point, which in mode 0 bends the chain below it, while rotate and easeSpeed drive the
 * swing speed. In mode 3 a cursor walks along the chain and can be launched off it, and render
 * draws everything shifted by scrollX and scrollOffset.
 */
public final class Carousel {
	public int count, ropeAngle, centerX, baseY, scrollX, scrollOffset, speed, offset, amplitude, gap, angle, selected;
	public int mode, timer, pivot, direction;
	/**
	 * Per point, slots 0 and 1 are the drawn world position and slots 2 and 3 the target set by
	 * update; only x is ever shifted by scrolling.
	 */
	public int[][] points;
	/**
	 * Mode 3 cursor state: slots 0 and 1 are its position, and slots 2 and 3 are its target while
	 * it follows the chain and its velocity after launch.
	 */
	public int[] cursorMotion;
	public boolean hitFlag, rotating, moving;
	public Sprite cursor;
	private GameCanvas canvas;

	public Carousel(int centerX, int baseY, int count, int angle, int speed, int mode, GameCanvas canvas) {
		this.canvas = canvas;
    	this.hitFlag = false;
        this.mode = mode;
        this.rotating = false;
        this.selected = -1;
        this.count = count;
        this.points = new int[this.count][4];
        this.angle = angle;
        this.ropeAngle = 0;
        this.centerX = centerX;
        this.baseY = baseY;
        this.scrollX = 0;
        this.scrollOffset = 0;
        this.offset = 0;
		switch (this.mode) {
		case 0:
			this.speed = speed;
			this.amplitude = 70;
			break;
		case 1:
			this.speed = 0;
			this.amplitude = 70;
			break;
		case 3:
			this.cursor = Sprite.create(Assets.vineImage, 17, 0, 0, 3, this.canvas);
			this.cursor.setFrameDelay(3);
			// setFrameOrder resets frameIndex to 0, so the cursor animation starts at the first
			// entry of this order, not at frame 17.
			this.cursor.setFrameOrder(new int[]{17,18,16,17,16});
			this.speed = 0;
			this.amplitude = 70;
			this.timer = 40;
			// In mode 3 the speed argument becomes the starting pivot index, wrapped by count, and
			// speed itself stays zero.
			this.pivot = (speed % this.count);
			this.direction = 1;
			this.cursorMotion = new int[4];
			cursorMotion[0] = 0; 
			cursorMotion[1] = 0; 
			cursorMotion[2] = 0; 
			cursorMotion[3] = 0;
			this.moving = false;
		default:
			break;
		}
		// cos/sin are fixed-point values scaled by 2^14
		GameCanvas.computeSinCos(angle);
		// ropeAngle stays within 90 plus or minus amplitude: angle 0 gives cos 16384 and ropeAngle
		// 160, and angle 90 gives cos 0 and ropeAngle 90, straight down.
		ropeAngle = 90 + (GameCanvas.cos * amplitude >> 14);
		// computeSinCos leaves its result in the static GameCanvas.cos and sin, so they must be
		// read before any later call overwrites them.
		GameCanvas.computeSinCos(ropeAngle);
		// The drawn positions start on the rope, 4 pixels apart, so the first update only eases
		// them a little.
		for (int i = 0; i < this.count; i++) {
			int x = ((i*4) * GameCanvas.cos) >> 14;
			int y = ((i*4) * GameCanvas.sin) >> 14;
			this.points[i][0] = this.centerX + x;
			this.points[i][1] = this.baseY + y;
        }
	}
    /**
     * Advances the chain by one frame and stores worldX and scrollOffset for render, drawPoints
     * and findHit. Clearing rotating here means a rotate call only holds off easeSpeed until the
     * next update.
     */
    public final void update(int worldX, int scrollOffset)
    {
    	this.rotating = false;
		int dirCos, dirSin;
    	this.scrollX = worldX;
    	this.scrollOffset = scrollOffset;
    	
        switch(this.mode)
        {
        	case 0:
        		this.angle = this.angle + this.speed;
        		
        		// Out-of-range values snap to 0 or 359 instead of keeping the overshoot: angle 358
        		// with speed 3 becomes 361 and then 0.
        		if (this.angle > 359) this.angle = 0;
        		if (this.angle < 0) this.angle = 359;
        		
        		GameCanvas.computeSinCos(this.angle);
        		ropeAngle = 90 + (GameCanvas.cos * amplitude >> 14);
        		GameCanvas.computeSinCos(ropeAngle);
        		dirCos = GameCanvas.cos;
        		dirSin = GameCanvas.sin;

        		int bend = 0;
        		// With a point selected, the chain beyond it bends by 15 degrees, with the sign
        		// set by the quadrant of angle: -15 for 0 to 89 and 270 to 359, and +15 for 90 to
        		// 269.
        		if (this.selected != -1) {
        			if (this.angle >= 0 && this.angle < 90) {
        				bend = -15;
        			}
        			if (this.angle >= 90 && this.angle < 180) {
        				bend = 15;
        			}
        			if (this.angle >= 180 && this.angle < 270) {
        				bend = 15;
        			}
        			if (this.angle >= 270 && this.angle < 360) {
        				bend = -15;
        			}
        		}
        		// offset is the x step between neighbouring points; at ropeAngle 90 it is 0.
        		this.offset = dirCos * 4 >> 14;
        		GameCanvas.computeSinCos(ropeAngle - bend);
        		int shiftedCos = GameCanvas.cos;
        		int shiftedSin = GameCanvas.sin;
        		for (int i = 0; i < this.count; i++) {
        			// Points past the selected one hang from the selected point's target, which
        			// was set earlier in this same pass because selected is smaller than i.
        			if (this.selected != -1 && i > this.selected) {
        				this.points[i][2] = this.points[this.selected][2] + ((shiftedCos * ((i - this.selected)*4)) >> 14);
        				this.points[i][3] = this.points[this.selected][3] + ((shiftedSin * ((i - this.selected)*4)) >> 14);
        			} else {
        				this.points[i][2] = this.centerX + ((dirCos * (i*4)) >> 14);
        				this.points[i][3] = this.baseY + ((dirSin * (i*4)) >> 14);
        			}
        			// gap is taken before easing, from the selected point's drawn x to its new
        			// target x.
        			if (i == this.selected)
        				this.gap = this.points[i][2] - this.points[i][0];
        			// Each drawn point moves half the remaining distance, and integer division
        			// rounds toward zero, so a point 1 pixel away stays there.
        			this.points[i][0] = this.points[i][0] + ((this.points[i][2] - this.points[i][0]) / 2);
        			this.points[i][1] = this.points[i][1] + ((this.points[i][3] - this.points[i][1]) / 2);
        		}
        		break;
        	case 1:
        		// Mode 1 never changes angle itself, so the chain only follows angle values set
        		// from outside, and a selection does not bend it.
        		if (this.angle > 359) this.angle = 0;
        		if (this.angle < 0) this.angle = 359;
        		
        		GameCanvas.computeSinCos(this.angle);
        		ropeAngle = 90 + (GameCanvas.cos * amplitude >> 14);
        		GameCanvas.computeSinCos(ropeAngle);
        		dirCos = GameCanvas.cos;
        		dirSin = GameCanvas.sin;
        		for (int i = 0; i < this.count; i++) {
        			this.points[i][2] = this.centerX + ((dirCos * (i*4)) >> 14);
        			this.points[i][3] = this.baseY + ((dirSin * (i*4)) >> 14);
        			this.points[i][0] = this.points[i][0] + ((this.points[i][2] - this.points[i][0]) / 2);
        			this.points[i][1] = this.points[i][1] + ((this.points[i][3] - this.points[i][1]) / 2);
        		}
        		this.offset = dirCos * 4 >> 14;
        		break;
        	case 3:
        		// Before launch the cursor waits 40 updates, then moves pivot one point every 4
        		// updates, turning back at index 0 and at count-1.
        		if (!this.moving) {
        			this.timer--;
        			if (this.timer == 0) {
        				if (this.direction == 0) {
            				this.pivot--;
            				if (this.pivot < 0) {
            					this.pivot = 0;
            					this.direction = 1;
            				}
    					} else {
            				this.pivot++;
            				if (this.pivot > this.count-1) {
            					this.pivot = this.count-1;
            					this.direction = 0;
            				}
    					}
    					this.timer = 4;
        			}
        			
        			// The cursor eases halfway to the pivot point on each update, while slots 2
        			// and 3 hold that point as its target.
        			this.cursorMotion[0] -= (this.cursorMotion[0] - this.points[this.pivot][0]) / 2;
        			this.cursorMotion[2] = this.points[this.pivot][0];
        			this.cursorMotion[1] -= (this.cursorMotion[1] - this.points[this.pivot][1]) / 2;
        			this.cursorMotion[3] = this.points[this.pivot][1];
        		} else {
        			// Once launched, slots 2 and 3 of cursorMotion hold a velocity. The y velocity
        			// grows by 1 each update, so the cursor rises from -5, then falls until it
        			// leaves the bottom of the screen.
        			if (this.cursorMotion[1] < GameCanvas.screenHeight) {
            			this.cursorMotion[0] += this.cursorMotion[2];
            			this.cursorMotion[1] += this.cursorMotion[3];
            			this.cursorMotion[3]++;    				
    				}
    			}
        		break;
        	default:
        	break;
        }
    }
    /**
     * A new base sprite is built on each call; modes 0 and 1 paint frame 0 at every point and mode
     * 3 paints frame 1.
     */
    public final void render() {
    	Sprite base = Sprite.create( Assets.vineImage, 0, 0, 0, 3, canvas );
    	switch(this.mode) {
    	case 0:
    		base.setFrameIndex(0);
    		drawPoints(base);
    		break;
    	case 1:
    		base.setFrameIndex(0);
    		drawPoints(base);
    		// Mode 1 adds an end piece at the first and last points, each drawn as two frames with
    		// different anchors.
    		Sprite.drawFrame(Assets.vineImage, 10, this.points[0][0]-this.scrollX+this.scrollOffset, this.points[0][1], 17, canvas);
    		Sprite.drawFrame(Assets.vineImage, 9, this.points[0][0]-this.scrollX+this.scrollOffset, this.points[0][1], 3, canvas);
    		Sprite.drawFrame(Assets.vineImage, 11, this.points[this.count-1][0]-this.scrollX+this.scrollOffset, this.points[this.count-1][1], 17, canvas);
    		Sprite.drawFrame(Assets.vineImage, 9, this.points[this.count-1][0]-this.scrollX+this.scrollOffset, this.points[this.count-1][1], 3, canvas);
    		break;
    	case 3:
    		base.setFrameIndex(1);
    		drawPoints(base);
    		
    		this.cursor.setPosition(this.cursorMotion[0]-this.scrollX+this.scrollOffset, this.cursorMotion[1]);
    		this.cursor.paint();
    		// The cursor animation advances once per render and loops.
    		this.cursor.advance(true);
    		break;
    	default:
		}
    }
    /**
     * Paints the base sprite at each point whose screen position lies strictly inside the screen;
     * mode 3 paints only points below pivot, so the chain looks cut off at the cursor.
     */
    private void drawPoints(Sprite base) {
		for (int i = 0; i < this.count; i++) {
			// Screen x is world x minus scrollX plus scrollOffset; y is used unchanged.
			int drawX = this.points[i][0] - this.scrollX+this.scrollOffset;
			int drawY = this.points[i][1];
			if (drawX > 0 && drawX < GameCanvas.screenWidth)
				if (drawY > 0 && drawY < GameCanvas.screenHeight)
					switch(this.mode) {
						case 0:
							base.setPosition(this.points[i][0]-this.scrollX+this.scrollOffset, this.points[i][1]);
							base.paint();
							break;
						case 1:
							base.setPosition(this.points[i][0]-this.scrollX+this.scrollOffset, this.points[i][1]);
							base.paint();
							break;
						case 3:
							if (i < this.pivot) {
								base.setPosition(this.points[i][0]-this.scrollX+this.scrollOffset, this.points[i][1]);
								base.paint();
							}
							break;
						default:
							break;
					}
		}
	}
	/**
	 * Returns the first point, in index order, that lies within 11 pixels of (x, y) on both axes,
	 * using screen x, and sets hitFlag; returns -1 if none. Mode 3 searches only the points below
	 * pivot, which are the ones drawn.
	 */
	private int findHit(int x, int y) {
		if (this.mode == 3) {
			for (int i = 0; i < this.pivot; i++) {
				if (Math.abs(this.points[i][0] - this.scrollX+this.scrollOffset - x) < 12
						&& Math.abs(this.points[i][1] - y) < 12) {
					this.hitFlag = true;
					return i;
				}
			}
		} else {
			for (int i = 0; i < this.count; i++) {
				if (Math.abs(this.points[i][0] - this.scrollX+this.scrollOffset - x) < 12
						&& Math.abs(this.points[i][1] - y) < 12) {
					this.hitFlag = true;
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * Stores the hit index in selected, and modes 0 and 1 return it. Mode 3 returns 2 when the hit
	 * point is within 16 pixels of the pivot point on both axes, 1 after launching the cursor from
	 * a point farther away, and 0 when nothing is hit or the cursor is already launched; any other
	 * mode returns -1.
	 */
	public final int touch(int x, int y) {
		this.selected = this.findHit(x, y);
		switch (this.mode) {
		case 0:
			return this.selected;
		case 1:
			return this.selected;
		case 3:
			if (this.selected >= 0
					&& this.selected <= this.pivot
					&& !moving) {
				if (Math.abs(this.points[this.selected][0] - this.points[this.pivot][0]) < 17
						&& Math.abs(this.points[this.selected][1] - this.points[this.pivot][1]) < 17){
					return 2;
				} else {
	    			// Launching moves pivot to the hit point, so that point and those after it are
	    			// no longer drawn or hit, and gives the cursor a velocity of -1 in x and -5 in
	    			// y.
	    			this.moving = true;
	    			this.pivot = this.selected;
	    			this.cursorMotion[3] = -5;
	    			this.cursorMotion[2] = -1;
	    			return 1;
				}
			} else {
				return 0;
			}
		default:
			return -1;
		}
	}
	/**
	 * Both accessors index points by selected, so they need a current selection; with selected at
	 * -1 the array access throws. selectedX does not add scrollOffset, unlike drawing.
	 */
	public final int selectedX() {
		return this.points[this.selected][0] - this.scrollX;
	}
	public final int selectedY() {
		return this.points[this.selected][1];
	}
	/**
	 * Directions 0 and 1 step the selection down or up, clamped to 0 through count-1. Direction 2
	 * steps up only while selected is below count/2. Direction 3 steps down but undoes the step if
	 * it falls below count/2; with count 10, 6 becomes 5 and 5 stays 5.
	 */
	public final void moveSelection(int direction) {
		if (direction == 0) {
			this.selected--;
			if (this.selected < 0) {
				this.selected = 0;
			}
		} else if (direction == 1) {
			this.selected++;
			if (this.selected == this.count) {
				this.selected = this.count - 1;
			}
		} else if (direction == 2) {
			if (this.selected < (this.count / 2)) {
				this.selected++;
			}
		} else if (direction == 3) {
			this.selected--;
			if (this.selected < (this.count / 2)) {
				this.selected++;
			}
		}
	}
	/**
	 * Sets speed to plus or minus the given speed depending on which half of the circle angle is
	 * in. Dir 0 gives -speed for angles 0 to 179 and +speed for 180 to 359, and dir 1 gives the
	 * reverse. Other dir values leave speed as it is but still set rotating.
	 */
	public final void rotate(int dir, int speed) {
		if (dir == 0) {
			if (this.angle >= 0 && this.angle < 90) {
				this.speed = -speed;
			}
			if (this.angle >= 90 && this.angle < 180) {
				this.speed = -speed;
			}
			if (this.angle >= 180 && this.angle < 270) {
				this.speed = speed;
			}
			if (this.angle >= 270 && this.angle < 360) {
				this.speed = speed;
			}
		}
		if (dir == 1) {
			if (this.angle >= 0 && this.angle < 90) {
				this.speed = speed;
			}
			if (this.angle >= 90 && this.angle < 180) {
				this.speed = speed;
			}
			if (this.angle >= 180 && this.angle < 270) {
				this.speed = -speed;
			}
			if (this.angle >= 270 && this.angle < 360) {
				this.speed = -speed;
			}
		}
		this.rotating = true;
	}
	/**
	 * Moves the size of speed one step toward desiredSpeed while keeping its sign, so -5 with
	 * desiredSpeed 2 becomes -4. A speed of 0 stays 0, and nothing changes while rotating is set.
	 */
	public final void easeSpeed(int desiredSpeed) {
		if (!this.rotating) {
			if (speed < 0) {
				if (speed < -desiredSpeed) {
					speed++;
				} else if (speed > -desiredSpeed) {
					speed--;
				}
			} else if (speed > 0) {
				if (speed < desiredSpeed) {
					speed++;
				} else if (speed > desiredSpeed) {
					speed--;
				}
			}
		}
	}
	/**
	 * Clears the selection and the hit state, so in mode 0 the bend goes away on the next update.
	 */
	public final void reset() {
		this.hitFlag = false;
		this.gap = 0;
		this.selected = -1;
	}
}
