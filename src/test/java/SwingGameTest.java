import org.junit.Test;
import javax.microedition.lcdui.Canvas;

public class SwingGameTest
{
    @Test
    public void dump() throws Exception
    {
        long t0 = System.currentTimeMillis();
        Phone.start();
        System.out.println("start " + (System.currentTimeMillis() - t0));
        Phone.action(Canvas.LEFT);
        System.out.println("menu " + GameCanvas.menu.state + " cursor " + GameCanvas.menu.cursor + " tr " + GameCanvas.transitionState);
        Phone.fire();
        System.out.println("menu " + GameCanvas.menu.state + " cursor " + GameCanvas.menu.cursor + " tr " + GameCanvas.transitionState);
        Phone.waitFor(() -> GameCanvas.transitionState == 0, "slide");
        Phone.action(Canvas.LEFT);
        System.out.println("menu " + GameCanvas.menu.state + " cursor " + GameCanvas.menu.cursor + " tr " + GameCanvas.transitionState + " mode " + GameCanvas.mode);
        Phone.fire();
        System.out.println("menu " + GameCanvas.menu.state + " cursor " + GameCanvas.menu.cursor + " tr " + GameCanvas.transitionState + " mode " + GameCanvas.mode + " sel " + GameCanvas.selectedGame + " " + GameCanvas.thread.isAlive());
        Phone.waitFor(() -> GameCanvas.level != null, "level");
        System.out.println("level " + (System.currentTimeMillis() - t0) + " state " + GameCanvas.level.state);
        Assets a = GameCanvas.level;
        for (int i = 0; i < a.objects.length; i++)
            System.out.println(i + ": " + java.util.Arrays.toString(a.objects[i]));
        for (int i = 0; i < a.enemies.length; i++) {
            Carousel c = a.enemies[i];
            StringBuilder sb = new StringBuilder();
            for (int[] p : c.points) sb.append(p[0]).append(',').append(p[1]).append(' ');
            System.out.println("E" + i + " mode " + c.mode + " angle " + c.angle + " speed " + c.speed + " : " + sb);
        }
        System.out.println("player " + java.util.Arrays.toString(a.player) + " worldX " + a.worldX + " ground " + a.groundY + " saved " + java.util.Arrays.toString(a.savedState));
    }
}
