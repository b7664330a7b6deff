/*
 * Platform sprite that reacts to player sprites standing on it. Each moveStep clears focus and
 * attaches any PlayerSprite whose next position overlaps the layer. It then applies deltaX and
 * deltaY after updateMotion and adds the vertical change to scrolled. think then acts on focus:
 * types 33 and 37 sink while stood on and rise back to their origin when free, and type 24 calls
 * triggerGoal on the standing player. Type 37 also paints as a row of repeated tiles starting at
 * its stored origin.
 */
package com.obvilio.menu;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.CompositeSprite;

public final class ScrollingLayer extends Sprite
{
    public ScrollingLayer(int i, CompositeSprite compositesprite)
    {
        super(i, compositesprite);
        // Positions carry 10 fractional bits, so a limit of 16384 is 16 pixels of sinking; type 37
        // later uses 22528, which is 22 pixels.
        scrollLimit = 16384;
    }

    public final void reset()
    {
        super.reset();
        markDone();
        focus = null;
        scrolled = 0;
    }

    public final boolean load(byte abyte0[])
    {
        super.load(abyte0);
        markDone();
        // The loaded position becomes the origin that settleOnGround snaps back to and that the
        // tiled paint starts from.
        originX = posX;
        originY = posY;
        focus = null;
        scrolled = 0;
        switch(type)
        {
        case 33: // '!'
            scrollLimit = 16384;
            break;

        case 37: // '%'
            tileWidth = boundRight - boundLeft;
            width = tileWidth;
            // This division rounds up. Because width equals tileWidth here, the count comes out as
            // 1; for example, 24 pixels gives (24+23)/24 = 1.
            tileCount = (width + tileWidth - 1) / tileWidth;
            facingRight = true;
            tag = 11;
            originX = posX;
            originY = posY;
            scrollLimit = 22528;
            break;
        }
        return true;
    }

    public final void moveStep()
    {
        int ai[] = new int[1];
        focus = null;
        // ai[0] receives how many entries of the returned array are used, so the loop stops there
        // and not at the array length.
        Sprite asprite[] = TileMap.getSprites(ai);
        for(int i = 0; i < ai[0]; i++)
            if(asprite[i] instanceof PlayerSprite)
                trackSprite(asprite[i]);

        updateMotion();
        posX += deltaX;
        posY += deltaY;
        scrolled += deltaY;
        // Tracking runs again after the move so that overlap is tested against the new position; a
        // sprite found in either pass ends up as focus.
        asprite = TileMap.getSprites(ai);
        for(int j = 0; j < ai[0]; j++)
            if(asprite[j] instanceof PlayerSprite)
            {
                trackSprite(asprite[j]);
            }

    }

    public final void paint(Graphics g, int i, int j)
    {
        switch(type)
        {
        default:
            super.paint(g, i, j);
            break;

        case 37: // '%'
            // draw the tile repeatedly from the origin, then restore the position
            int k = posX;
            int l = posY;
            posX = originX;
            posY = originY;
            for(int i1 = 0; i1 < tileCount; i1++)
            {
                super.paint(g, i, j);
                // tileWidth is in pixels, so it is shifted left 10 bits into fixed point before
                // being added to posX.
                posX += tileWidth << 10;
            }

            // Restoring the real position keeps the tiled drawing from affecting movement.
            posX = k;
            posY = l;
            break;
        }
    }

    // Attaches a sprite whose next position overlaps this layer.
    private final void trackSprite(Sprite sprite)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        i = sprite.boundLeft;
        j = sprite.boundRight;
        k = sprite.boundTop;
        l = sprite.boundBottom;
        // Bounds are pixel offsets while posX+velX is fixed point, so the predicted position is
        // shifted down 10 bits. For example, posX 51200 plus velX 1024 gives pixel 51, and a
        // boundLeft of -4 puts the left edge at 47.
        int i1 = i + (sprite.posX + sprite.velX >> 10);
        int j1 = j + (sprite.posX + sprite.velX >> 10);
        int k1 = k + (sprite.posY + sprite.velY >> 10);
        int l1 = l + (sprite.posY + sprite.velY >> 10);
        if(overlaps(i1, k1, j1, l1))
        {
            sprite.addChild(this);
            focus = sprite;
        }
    }

    public final void think()
    {
        switch(type)
        {
        case 33: // '!'
            settleOnGround();
            break;

        case 24: // '\030'
            // The cast comes before the null check, but it cannot fail, because trackSprite is
            // only ever given PlayerSprite instances.
            PlayerSprite playersprite = (PlayerSprite)focus;
            if(focus != null)
            {
                waitFrames++;
                boolean flag1 = isStandingOn(focus);
                // waitFrames passes 1 only on the second consecutive think with a focus, so the
                // goal needs the player to stay on for two calls.
                if(waitFrames > 1 && flag1)
                {
                	playersprite.triggerGoal();
                }
            } else
            {
                waitFrames = 0;
            }
            return;

        case 37: // '%'
            settleOnGround();
            break;
        }
    }

    // Positions are fixed-point with 10 fractional bits.
    private boolean isStandingOn(Sprite sprite)
    {
        // A rising sprite never counts as standing.
        if(sprite.velY < 0)
            return false;
        int i = (sprite.posY >> 10) + sprite.boundBottom;
        int j = (posY >> 10) + boundTop;
        // The tolerance is twice the vertical speed in pixels, with a minimum of 2. For example,
        // velY 3072 gives 6144 >> 10 = 6 pixels.
        int k = Math.max(Math.abs(sprite.velY << 1 >> 10), 2);
        if(Math.abs(i - j) <= k)
        {
            // The sprite's feet after its next deltaY must also reach the layer's top, so a sprite
            // hovering just above does not count.
            int l = (sprite.posY + sprite.deltaY >> 10) + sprite.boundBottom;
            if(l >= j)
                return true;
        }
        return false;
    }

    // Sinks while a sprite stands on the layer, rises back to its origin otherwise.
    private final void settleOnGround()
    {
        if(focus != null)
        {
            int i = focus.getFrame();
            // A focus sprite showing frame 8 never makes the layer sink.
            boolean flag = i != 8 && i != 8;
            boolean flag1 = isStandingOn(focus);
            waitFrames++;
            if(flag && waitFrames > 1 && flag1 && scrolled < scrollLimit)
            {
                // 4096 is 4 pixels in fixed point. Sinking stops once scrolled reaches
                // scrollLimit.
                velY = 4096;
            } else
            {
                velY = 0;
            }
        } else
        {
            waitFrames = 0;
            // The layer rises until scrolled drops to zero or below, then snaps posY to originY
            // and resets scrolled to clear any overshoot.
            if(scrolled > 0)
            {
                velY = -4096;
            } else
            {
                velY = 0;
                if(posY != originY)
                {
                    posY = originY;
                    scrolled = 0;
                }
            }
        }
    }

    private Sprite focus;
    private int waitFrames;
    private int scrollLimit;
    private int scrolled;
    private int tileWidth;
    private int width;
    private int tileCount;
    private int originX;
    private int originY;
}
