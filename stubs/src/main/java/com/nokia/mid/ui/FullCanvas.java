// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves:
// a canvas that takes the whole screen. Only what the parts use is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
