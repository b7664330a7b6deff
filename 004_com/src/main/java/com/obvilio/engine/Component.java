/*
 * Base type for a piece placed in a TileMap: each subclass reads its own data from a stream, draws
 * itself, answers evaluate for given coordinates and advances itself on update.
 */
package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
    protected TileMap context;

    public Component( TileMap context ) {
        this.context = context;
    }

    public abstract void read( DataInputStream in )
                    throws IOException;

    public abstract void draw( Graphics g, int sx, int sy, int cx, int cy, int cw, int ch );

    public abstract int evaluate( int cx, int cy );

    public abstract void update();
}
