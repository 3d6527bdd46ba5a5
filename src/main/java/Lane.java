import java.util.Vector;

/**
 * A run of touching pieces on the level's route. y is the route distance of the front piece and
 * the others follow SPACING apart behind it. The lanes are linked from the front (frontLane,
 * nearest the castle) through next to the back (backLane, nearest the route start).
 */
public final class Lane {

    // Route distance between neighbouring pieces: about a bubble's width where the route runs
    // across (6000 world units to 208 pixels). Where it runs down, route y is halved, so the
    // pieces overlap and the depth sort draws the nearer ones in front.
    private static final int SPACING = 450;
    // A bubble touches a piece closer than this, in world units
    private static final int HIT_RADIUS = 400;

    public Lane next;
    public Lane prev;
    public int y;
    // The pieces, front first
    private Vector pieces;
    // Only the back lane is pushed along by the pieces coming in behind it. The lanes split off
    // ahead of it wait until it catches up.
    private boolean moving;
    private int toSpawn;
    private int lastColor;
    private GameCanvas gameCore;
    private GameScreen screen;

    /**
     * Links the new lane in between ahead and behind. A null ahead makes it the head of the list,
     * a null behind its tail.
     */
    public Lane(Vector pieces, boolean moving, Lane ahead, Lane behind, int y, GameCanvas gameCore, GameScreen screen) {
        // A null vector starts the lane empty.
        this.pieces = pieces != null ? pieces : new Vector();
        this.moving = moving;
        this.y = y;
        this.gameCore = gameCore;
        this.screen = screen;
        lastColor = -1;
        prev = ahead;
        next = behind;
        if (prev != null) {
            prev.next = this;
        } else {
            screen.frontLane = this;
        }
        if (next != null) {
            next.prev = this;
        } else {
            screen.backLane = this;
        }
    }

    /**
     * Sets how many pieces of the wave are still to come in at the route start.
     */
    public final void setToSpawn(int count) {
        toSpawn = count;
    }

    /**
     * Brings in the wave's next pieces behind the back one. y - size * SPACING is where the next
     * piece goes, and it waits while that is short of the route start.
     */
    public final void update() {
        // With y = 900, a second piece fits at 900 - 450 = 450 and a third at 0. A fourth would
        // sit at -450, so it waits for the lane to move on.
        while (toSpawn > 0 && y - pieces.size() * SPACING >= 0) {
            lastColor = screen.pickColor(lastColor);
            pieces.addElement(new Piece(lastColor, screen, gameCore));
            toSpawn--;
        }
    }

    /**
     * The speed slows as the front nears the end of the route.
     */
    public final void moveBySpeed() {
        if (moving) {
            // Lanes split off ahead stand still until the back lane merges into them.
            y += screen.speedAt(y);
        }
    }

    /**
     * Returns the distance of the back piece, so the whole lane has run off once it passes the
     * route's end.
     */
    public final int scrollBy(int distance) {
        y += distance;
        // With y = 2000 and three pieces, the back piece is at 1100.
        return y - (pieces.size() - 1) * SPACING;
    }

    public final void render() {
        place();
        for (int i = 0; i < pieces.size(); i++) {
            ((Piece) pieces.elementAt(i)).sprite.link();
        }
    }

    private void place() {
        for (int i = 0; i < pieces.size(); i++) {
            screen.locateOnRoute(y - i * SPACING);
            ((Piece) pieces.elementAt(i)).setPosition(screen.routeX, screen.routeY);
        }
    }

    /**
     * Returns the piece closest to x, y that a bubble there touches, or null.
     */
    public final Piece pickPieceAt(int x, int y) {
        Piece hit = null;
        // Compared squared, against 400 squared = 160000. Because the test is strict, a tie keeps
        // the piece nearer the front.
        int best = HIT_RADIUS * HIT_RADIUS;
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = (Piece) pieces.elementAt(i);
            int d = piece.distanceSquared(x, y);
            if (d < best) {
                best = d;
                hit = piece;
            }
        }
        return hit;
    }

    /**
     * Puts the bubble that hit piece into the lane on the side of it nearest the bubble, pushing
     * the pieces ahead on by one place. The puff flies off the way the bubble was going.
     */
    public final void dropPiece(Piece piece, int x, int y, int color, int startX, int startY) {
        int i = pieces.indexOf(piece);
        int hitY = this.y - i * SPACING;
        // Measures to the points half a spacing ahead and behind the hit piece. If the bubble is
        // nearer the point behind, it goes in after the piece.
        screen.locateOnRoute(hitY + SPACING / 2);
        int ahead = distanceSquared(x, y);
        screen.locateOnRoute(hitY - SPACING / 2);
        if (distanceSquared(x, y) < ahead) {
            i++;
        }
        pieces.insertElementAt(new Piece(color, screen, gameCore), i);
        // Only a piece put in behind the back one leaves the front where it was
        if (i < pieces.size() - 1) {
            this.y += SPACING;
        }
        place();
        // Facing 0 when the bubble landed left of where it was shot from, 1 otherwise.
        popRun(i, x < startX ? 0 : 1);
    }

    private int distanceSquared(int x, int y) {
        int dx = x - screen.routeX;
        int dy = y - screen.routeY;
        return dx * dx + dy * dy;
    }

    /**
     * Joins the lane behind onto this one once it has caught up. Its pieces keep their places and
     * this lane's go on ahead of them. If the two pieces at the join match and make three or more,
     * they pop as a chain.
     */
    public final void checkMerge() {
        Lane behind = next;
        int n = pieces.size();
        // Merges once the front of the lane behind, one place ahead, reaches this lane's back.
        // With y 3000 and three pieces the back is at 2100, so behind.y 1650 merges.
        if (behind == null || behind.pieces.size() == 0 || behind.y + SPACING < y - (n - 1) * SPACING) {
            return;
        }
        // Inserting from the back piece first keeps this lane's order in front of the other lane's
        // pieces.
        for (int i = n; --i >= 0; ) {
            behind.pieces.insertElementAt(pieces.elementAt(i), 0);
        }
        behind.y += n * SPACING;
        remove();
        behind.place();
        // n - 1 and n are the two pieces at the join. Only a run that pops counts as a chain.
        // MIN_VALUE % 4 is 0, so the facing is always 0 to 3.
        if (((Piece) behind.pieces.elementAt(n - 1)).color == ((Piece) behind.pieces.elementAt(n)).color
                && behind.popRun(n, Math.abs(GameCanvas.random.nextInt()) % 4)) {
            screen.chainCount++;
        }
    }

    /**
     * Pops the run of one colour around piece i if it has three or more pieces. The pieces ahead
     * of the gap become a lane of their own, which waits where it is, and this lane keeps the
     * pieces behind it.
     */
    private boolean popRun(int i, int facing) {
        int color = ((Piece) pieces.elementAt(i)).color;
        int first = i;
        int last = i;
        while (first > 0 && ((Piece) pieces.elementAt(first - 1)).color == color) {
            first--;
        }
        while (last < pieces.size() - 1 && ((Piece) pieces.elementAt(last + 1)).color == color) {
            last++;
        }
        // last - first < 2 means fewer than three pieces.
        if (last - first < 2) {
            return false;
        }
        Piece middle = (Piece) pieces.elementAt((first + last) / 2);
        screen.launchPuff(middle.x, middle.y, facing);
        // 10 points per piece: a run of four scores 40.
        screen.enqueuePoints((last - first + 1) * 10);
        // Removing from the back of the run first keeps the lower indices valid.
        for (int k = last; k >= first; k--) {
            Piece piece = (Piece) pieces.elementAt(k);
            piece.remove();
            Sprite sprite = new Sprite(3, gameCore);
            sprite.setFrames(screen.popSprite);
            sprite.setFrameDelay(2);
            sprite.setPosition(piece.x, piece.y);
            GameScreen.addEffect(sprite);
            pieces.removeElementAt(k);
        }
        if (first > 0) {
            Vector front = new Vector();
            for (int k = 0; k < first; k++) {
                front.addElement(pieces.elementAt(0));
                pieces.removeElementAt(0);
            }
            // The new lane goes between prev and this one, not moving, keeping the old front
            // distance, so its pieces stay in place.
            new Lane(front, false, prev, this, y, gameCore, screen);
        }
        // The piece after the run becomes the front. With y 3000 and a run from 2 to 4, the new
        // front is at 3000 - 5 * 450 = 750.
        y -= (last + 1) * SPACING;
        // An empty lane with pieces still to spawn stays linked so that they can come in.
        if (pieces.size() == 0 && toSpawn == 0) {
            remove();
        }
        return true;
    }

    /**
     * Unlinks the lane. Its own links are kept, so a walk through the list can go on from it. If
     * it was the lane being pushed, the one ahead is pushed from now on.
     */
    private void remove() {
        if (prev != null) {
            prev.next = next;
        } else {
            screen.frontLane = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            screen.backLane = prev;
        }
        // Hands the pushing on to the lane ahead, so a moving lane remains while any is ahead.
        if (moving && prev != null) {
            prev.moving = true;
        }
    }
}
