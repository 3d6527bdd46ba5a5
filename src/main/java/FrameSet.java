import javax.microedition.lcdui.Image;

/**
 * The frames of one sheet, frame i being the image /name/i.png. A frame is loaded when it is
 * first drawn, or all at once when the set is made with load true; unlink drops them until then.
 */
public class FrameSet
{
    private String name;
    private Image[] frames;
    private GameCanvas canvas;

    public FrameSet(String name, int count, GameCanvas canvas)
    {
        this(name, count, false, canvas);
    }

    public FrameSet(String name, int count, boolean load, GameCanvas canvas)
    {
        this.name = name;
        this.canvas = canvas;
        frames = new Image[count];
        // load is part of the loop condition, so with load false no frame is loaded until it is
        // first drawn.
        for (int i = 0; load && i < count; i++)
            frame(i);
    }

    public int frameCount()
    {
        return frames.length;
    }

    private Image frame(int i)
    {
        // A frame never drawn, or dropped by unlink, is loaded here, so unlink only frees the
        // image until the frame is next drawn.
        if (frames[i] == null)
            frames[i] = GameCanvas.loadImage("/" + name + "/" + i + ".png");
        return frames[i];
    }

    /** Draws a frame at x, y in screen pixels. */
    public void drawFrame(int frame, int x, int y, int anchor)
    {
        canvas.drawImage(frame(frame), x, y, anchor);
    }

    /** Drops one frame's image, or every frame's with -1. */
    public void unlink(int frame)
    {
        // -1 matches every index. Any other value outside the range drops nothing.
        for (int i = 0; i < frames.length; i++)
            if (frame == -1 || frame == i)
                frames[i] = null;
    }
}
