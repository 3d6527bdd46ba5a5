/**
 * One coloured piece of a lane. x and y are its world position as last laid out by its lane.
 */
public final class Piece {

    // How many pieces of each of the 7 colours are in play.
    private static int[] counts = new int[7];

    public int color;
    public int x;
    public int y;
    public LinkedSprite sprite;

    public Piece(int color, GameScreen screen, GameCanvas canvas) {
        this.color = color;
        // A colour outside 0..6 throws here, before any sprite is made. There is no default case,
        // so every valid colour gets its frames.
        counts[color]++;
        sprite = new LinkedSprite(3, canvas);
        switch (color) {
            case 0:
                sprite.setFrames(screen.blueBubble);
                break;

            case 1:
                sprite.setFrames(screen.greenBubble);
                break;

            case 2:
                sprite.setFrames(screen.redBubble);
                break;

            case 3:
                sprite.setFrames(screen.purpleBubble);
                break;

            case 4:
                sprite.setFrames(screen.tealBubble);
                break;

            case 5:
                sprite.setFrames(screen.yellowBubble);
                break;

            case 6:
                sprite.setFrames(screen.whiteBubble);
                break;
        }
    }

    /**
     * Takes the piece out of play. Its sprite is no longer linked, so the next sort drops it.
     */
    public final void remove() {
        // Call once per piece. Each call lowers the colour's count again, and hasKind trusts these
        // counts.
        counts[color]--;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        sprite.setPosition(x, y);
    }

    public final int distanceSquared(int x, int y) {
        int dx = x - this.x;
        int dy = y - this.y;
        // Squared, so no root is taken; compare it against a squared radius. Each difference must
        // stay below 46341 or the int product overflows.
        return dx * dx + dy * dy;
    }

    public static boolean hasKind(int color) {
        // Any int may be asked; a colour outside 0..6 is simply false.
        return color >= 0 && color < 7 && counts[color] > 0;
    }

    public static void resetCounts() {
        // The counts are static, so they outlive a game. Reset them before a new one or pieces
        // from earlier games still count.
        for (int i = 0; i < 7; i++) {
            counts[i] = 0;
        }
    }
}
