/*
 * MIDlet that creates one GameCanvas, shows it and passes the lifecycle calls to it; startApp
 * starts the game thread when flag 0 is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TropixMIDlet
    extends MIDlet
{
	public static GameCanvas canvas;
    public static TropixMIDlet instance;

    public TropixMIDlet()
    {
        instance = this;

        // Create Canvas
        canvas = new GameCanvas();
        
        // Show Canvas
        Display.getDisplay(this).setCurrent(canvas);
        
        canvas.init();
    }
    
    public void startApp()
    {
        if(GameCanvas.isFlagSet(0))
        {
            GameCanvas.thread.start();
        }
        else
            canvas.showNotify();
    }
    
    public void pauseApp()
    {
        canvas.hideNotify();
    }
    
    public void destroyApp(boolean unconditional)
    {        
    }
    
    public void endApp()
    {
    	System.gc();
        destroyApp(false);
        // notifyDestroyed tells the application manager that the MIDlet has ended; destroyApp does
        // nothing here.
        notifyDestroyed();
    }
}
