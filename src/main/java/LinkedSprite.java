/**
 * Keeps sprites in a static doubly linked list and paints them in order of posY, smallest first,
 * so lower sprites are drawn over higher ones. head is the newest end, and painting walks from it
 * along prev. Each frame a sprite calls link to mark itself active, and paint marks it idle again.
 * sortAndPaint therefore drops any sprite not linked since its last paint, and a later link puts
 * it back.
 */
public final class LinkedSprite extends Sprite
{
    private static LinkedSprite head;
    
    public LinkedSprite prev;
    public LinkedSprite next;
    
    /**
     * 0 means unlinked, 1 linked but not marked this frame, and 2 marked; a new sprite starts at
     * 1.
     */
    private int state;

    public LinkedSprite(int anchor, GameCanvas canvas)
    {
        super(anchor, canvas);
    
        state = 1;
        
        if(head == null)
        {
            prev = null;
            head = this;
        }
        else
        {
            prev = head;
            head.next = this;
            head = this;
        }
        next = null;
    }
    
    public final void link()
    {
        // Only a sprite removed by unlink is inserted again, so repeated calls cannot add it
        // twice.
        if(state < 1)
        {        
            if(head == null)
            {
                prev = null;
                head = this;
            }
            else
            {
                prev = head;
                head.next = this;
                head = this;
            }
            next = null;
        }
        state = 2;
    }
    
    public final void paint()
    {
        super.paint();
        state = 1;
    }
    
    private boolean isActive()
    {
        if(state > 1)
            return true;
        
        return false;
    }
    
    private void unlink()
    {
        if(prev != null)
            prev.next = this.next;

        if(next != null)
            next.prev = this.prev;
        else
            head = prev;
        
        state = 0;
    }
    
    /**
     * Swaps this sprite with its prev neighbour, moving it one place away from head; if this
     * sprite was head, the neighbour becomes head.
     */
    private void moveUp()
    {
        LinkedSprite item = this.prev;
        
        this.prev = item.prev;
        
        item.next = this.next;
        this.next = item;
        
        item.prev = this;
        
        if(this.prev != null)
            this.prev.next = this;
        
        if(item.next != null)
            item.next.prev = item;
        else
            head = item;
    }
    
    public static void sortAndPaint()
    {
        boolean swap = true;
    
        LinkedSprite item;
        LinkedSprite min = null;
        LinkedSprite max = null;
        LinkedSprite next;
        
        // Idle sprites at the head end are removed first; the sort removes the others as it passes
        // them.
        while(head != null && !head.isActive())
            head.unlink();
        
        if(head == null)
            return;
                        
        if (head.prev == null)
            swap = false;
        
        while(swap)
        {            
            swap = false;
            
            if(min != null) 
                item = min;
            else
                item = head;

            next = max;
            
            while(item.prev != next)
            {
                if(!swap)
                    min = item.next;
                
                if(!item.prev.isActive())
                    item.prev.unlink();
                else
                {
                    // A sprite with larger posY is swapped farther from head, so it is painted
                    // later. max records where the last swap happened and stops the next pass
                    // there.
                    if(item.posY > item.prev.posY)
                    {
                        item.moveUp();
                        max = item;
                        swap = true;
                    }
                    else
                        item = item.prev;   
                }
            }
        }

        item = head;
        // Paint sorted list sequentially
        while (item != null) 
        {
            item.paint();
            item = item.prev;
        }
    }
    
    /**
     * Drops the list without touching the sprites' links, so sprites created afterwards start a
     * new list.
     */
    public static void clear()
    {    
        head = null;
    }
}
