/**
 * Draws one frame of a FrameSet at a world position that the canvas converts to screen
 * coordinates. An optional frame order maps frameIndex to actual frames, and advance steps
 * frameIndex after a set delay. The screen position is worked out when the position or offset is
 * set and is kept for paint.
 */
public class Sprite
{
	/**
	 * World coordinates; drawX and drawY hold the screen position derived from them plus offsetX
	 * and offsetY.
	 */
	public int posX, posY;
    private int drawX;
    private int drawY;
    private int offsetX;
    private int offsetY;
    public int anchor;
    
    private FrameSet frames;
    private int[] frameOrder;
    
	private int frameCount;
    public int frameIndex;
    private int frameDelay;
    private int delayCounter;
    
	private GameCanvas canvas;
    
    public Sprite(int anchor, GameCanvas canvas)
    {

        this.canvas = canvas;
        
        this.anchor = anchor;
        
        this.posX = 0;
        this.posY = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        
        this.frameCount = 0;
        this.frameIndex = 0;
        this.frameDelay = 0;
        this.delayCounter = 0;
        
        this.frames = null;
        this.frameOrder = null;
    }
    
    public static Sprite create(FrameSet fs, int frameIndex, int x, int y, int anchor, GameCanvas canvas)
    {
        // setFrames resets frameIndex and frameCount, so setFrameIndex must come after it; an
        // out-of-range index leaves frame 0.
        Sprite s = new Sprite(anchor, canvas);
        
        // Set the frames
        s.setFrames(fs);

        // Set the initial frame
        s.setFrameIndex(frameIndex);

        // Set the XY pos
        s.setPosition(x,y);
        
        return s;
    }

    /**
     * The screen position is worked out here, so paint keeps using the canvas conversion from this
     * call until setPosition or setOffset runs again.
     */
    public final void setPosition(int x, int y)
    {
    	this.posX = x;
    	this.posY = y;
        this.drawX = canvas.toScreenX(this.posX) + this.offsetX;
        this.drawY = canvas.toScreenY(this.posY) + this.offsetY;
    }
    
    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
        drawX = canvas.toScreenX(posX) + offsetX;
        drawY = canvas.toScreenY(posY) + offsetY;
    }
    
    /**
     * Replacing the frames also drops any frame order.
     */
    public final void setFrames(FrameSet fs)
    {
        frames = fs;
        frameOrder = null;
        
        if(frames != null)
            frameCount = frames.frameCount();
        else
            frameCount = 0;
        
        frameIndex = 0;
        
        delayCounter = frameDelay;
    }
    
    /**
     * Copies the order and turns entries outside the frame set into 0. frameCount becomes the
     * order's length, and frameIndex becomes a position in the order. A null order, or no frames,
     * clears it.
     */
    public final void setFrameOrder(int[] frameOrder)
    {
        if(frameOrder != null && frames != null)
        {
            this.frameOrder = new int[frameOrder.length];
            frameCount = frameOrder.length;
            frameIndex = 0;
            for(int i = 0; i < frameOrder.length; i++)
            {
                if(frameOrder[i] < frames.frameCount() && frameOrder[i] >= 0)
                    this.frameOrder[i] = frameOrder[i];
                else
                    this.frameOrder[i] = 0;
            }
        }
        else
        {
            this.frameOrder = null;
            if(frames != null)
            {
                frameCount = frames.frameCount();
                frameIndex = 0;
            }
        }
    }
    
    public final void setFrameIndex(int index)
    {
        if(index >= 0 && index < frameCount)
        {
            frameIndex = index;
            delayCounter = frameDelay;            
        }
    }
    
    public final void setFrameDelay(int delay)
    {
        frameDelay = delay;
        delayCounter = delay;
    }
    
    /**
     * Steps one frame once delayCounter reaches 0, so with delay 3 the index moves on every fourth
     * call. At the end it wraps to 0 when loop is set and otherwise stays on the last frame,
     * returning true in both cases.
     */
    public final boolean advance(boolean loop)
    {
        if(delayCounter < 1)
        {
            delayCounter = frameDelay;
            frameIndex++;
            if(frameIndex >= frameCount)
            {
                if(loop)
                    frameIndex = 0;
                else
                    frameIndex = frameCount - 1;
                return true;
            }
        }
        else
            delayCounter--;
        return false;
    }

    public static void drawFrame(FrameSet frames, int frame, int x, int y, int anchor, GameCanvas canvas)
    {
        frames.drawFrame(frame, canvas.toScreenX(x), canvas.toScreenY(y), anchor);
    }
    
    public static void drawClipped(FrameSet frames, int frame, int x, int y, int anchor, int cx, int cy, int cw, int ch, GameCanvas canvas)
    {
    	// The clip rectangle is in screen coordinates, unlike x and y, which are converted first.
    	canvas.graphics.clipRect(cx, cy, cw, ch);
        frames.drawFrame(frame, canvas.toScreenX(x), canvas.toScreenY(y), anchor);
        canvas.resetClip();
    }
    
    /**
     * Nothing is drawn when no frames are set.
     */
    public void paint()
    {
        if(frames != null)
        {
            if(frameOrder == null)
                frames.drawFrame(frameIndex, drawX, drawY, anchor);
            else
                frames.drawFrame(frameOrder[frameIndex], drawX, drawY, anchor);
        }
    }
}
