/*
 * Key-driven sprite. attach makes it the parent's focus and adds it to the parent's objects. In
 * other modes, update turns one key code per frame into a speed and a moving action, and the base
 * move applies that speed. In modes 2, 3, 5, 6, 10 and 11 the keys are ignored, and the events
 * flags choose either a held action or standing.
 */
package com.obvilio.screen;

import com.obvilio.engine.GameScreen;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

public final class RunnerSprite extends Creature {
    /**
     * 5120 is 5 << 10, the speed magnitude in the fixed point that render shifts right by 10.
     */
    static private int speed = 5120;
    private int frame;

    public final MapData attach(GameMode parent, int i) {
        super.attach(parent, i);      
        parent.setFocus(this);
        parent.addObject((MapData) this);
        return this;
    }

    public RunnerSprite(int i,Sprite sprite) {        
        super(i, sprite); 
        frame = 0;
    }
    //=================================================
    public final void update() {
        switch (GameMode.mode) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 10:
            case 11:
            {
                // actionOn takes priority over haltOn. Both stop the sprite and hold action 6 or
                // 7, which idle later maps to standing 2 or 1.
                if (events.actionOn) {
                    speedX = 0;
                    speedY = 0;
                    if (action != 6) {
                        setAction(6);
                    }
                } else if (events.haltOn) {
                    speedX = 0;
                    speedY = 0;
                    if (action != 7)
                    {
                        setAction(7);
                    }
                } else {
                    idle();
                }
                break;
            }

            default:
                // Key code 1 moves left, 2 right, 4 up and 8 down, where negative y is up on
                // screen. Each of these clears the key queue. Any other code, including the sum of
                // two keys, stops the sprite through idle.
                checkKeyState:
                    switch (level.getInput().getKeyState()) {
                        case 1:
                        {
                            GameScreen.clearKeyQueue();

                            if (action != -2147483644) {
                                setAction(-2147483644);
                            }

                            speedY = 0;
                            speedX = -speed;
                            break checkKeyState;
                        }

                        case 2:
                        {
                            GameScreen.clearKeyQueue();

                            if (action != 4) {
                                setAction(4);
                            } // end if

                            speedY = 0;
                            speedX = speed;
                            break checkKeyState;
                        }

                        case 4:
                        {
                            GameScreen.clearKeyQueue();

                            if (action != 5) {
                                setAction(5);
                            }

                            speedX = 0;
                            speedY = -speed;

                            break checkKeyState;
                        }

                        case 8:
                        {
                            GameScreen.clearKeyQueue();

                            if (action != 3) {
                                setAction(3);
                            }

                            speedX = 0;
                            speedY = speed;

                            break checkKeyState;
                        }

                        default:
                            idle();
                            break;
                    } //end switch(getKeyState())
        } //end switch(GameMode.mode)
    }

    public final void move() {
        super.move();
    }
    
    public final boolean load(byte[] data) {
        super.load(data);
        return true;
    }

    /**
     * Zeroes both speeds and maps moving or held actions to standing: 5 and 6 go to 2, 3 to 0, 4
     * and 7 to 1, and -2147483644 to -2147483647. Any other action stays as it is.
     */
    public final void idle() {
        speedX = 0;
        speedY = 0;

        if (action == 5 || action == 6) {
            setAction(2);
        }

        if (action == 3) {
            setAction(0);
        }

        if (action == 4 || action == 7) {
            setAction(1);
        }

        if (action == -2147483644) {
            setAction(-2147483647);
        }
    }

    public final int getAnchor(int i) {
        return super.getAnchor(i);
    }

    public final int getSpan(int i) {
        return super.getSpan(i);
    }
    //=================================================
    public final void render(Graphics g, int cameraX, int cameraY) {
        super.render(g, cameraX, cameraY);

        // The marker is drawn 54 pixels above the sprite while events.markerOn is set and
        // markerTarget equals this typeId.
        if(events.markerOn)
            if (typeId == events.markerTarget) {
                if (this.typeId == this.events.markerTarget) {
                    Sprite.getSprite(13).drawFrame(g, (this.posX >> 10) - cameraX, (this.posY >> 10) - cameraY - 54, 0, this.frame++, 0);
                    if (this.frame >= Sprite.getSprite(13).getFrameTime(0)) {
                        this.frame = 0;
                    }
                }
            }
    }
}
