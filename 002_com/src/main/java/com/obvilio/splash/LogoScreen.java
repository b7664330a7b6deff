/*
 * Splash sequence driven entirely by paint, where each call bumps frameCount. state runs from
 * loading and showing the splash, to a prompt that waits for a sound on or off command, to three
 * static note images, to an animation that draws one notes row per paint, to a short hold before
 * finished is set. All images come from one packed resource, loaded by index on the first paint
 * and dropped at the end. The caller keeps calling paint until isFinished returns true.
 */
package com.obvilio.splash;

import com.obvilio.engine.GameScreen;
import com.obvilio.screen.GameCanvas;
import com.obvilio.util.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LogoScreen {

    // =========================================================================
    // Factory
    // =========================================================================

    /** Creates a new LogoScreen instance for a 240x320 screen. */
    public static LogoScreen create(int type, GameScreen game, int width, int height, int depth, MIDlet midlet) {
        return new LogoScreen(0, game, 1, 240, 320, midlet);
    }

    // =========================================================================
    // Fields
    // =========================================================================

    private GameScreen gameInstance;
    private int state;          // 0/1=splash, 2=splash with prompt, 3=three note frames, 4=note sequence, 5=hold then finish
    private int screenWidth;
    private int screenHeight;
    private Image titlePng;     // centred splash image
    private Image logoPng;      // second splash image
    private Image subtitlePng;  // prompt image at the bottom of the splash
    private Image colorPng;     // image drawn by drawFooter
    private Image[] noteFrames; // note images
    private Image evenNotePng;
    private Image oddNotePng;
    private boolean finished;   // true when logo screen is done and should transition out

    // For animation
    private int frameCount;     // incrementing counter
    private static int noteDuration = 40;      // last value of each notes row
    /**
     * noteIndex is set to -1 when state 4 begins, because every state 4 paint increments it before
     * reading a row.
     */
    private int noteIndex;      // current row in the notes table

    // Note X positions for left, center, right lanes
    private int[] noteX = {35, 88, 140};
    // Vertical offsets used in the notes table
    private int[] noteOffsets = {16, 14, 5, 1, -3, -2, 2};
    // Offset codes that select the image for entries of kind 5
    private int[] noteRows = {18, 15, -2, 0};

    // The full note sequence: {image0, offset0, image1, offset1, image2, offset2, noteDuration}
    private int[][] notes;

    // =========================================================================
    // Constructor (private — use create())
    // =========================================================================

    private LogoScreen(int type, GameScreen game, int mode, int width, int height, MIDlet midlet) {
        // Each row holds three lanes as pairs of an image code and an offset. Codes 0 to 4 index
        // noteFrames and take a noteOffsets value as a y offset. -1 leaves the lane empty. Code 5
        // gets its picture from the noteRows value beside it.
        notes = new int[][] {
        		     {2, noteOffsets[2], 0, noteOffsets[2],1, noteOffsets[2],noteDuration},
			         {2, noteOffsets[1], 0, noteOffsets[1],1, noteOffsets[1],noteDuration},
			         {2, noteOffsets[0], 0, noteOffsets[0],1, noteOffsets[0],noteDuration},
			                      
			         {-1,noteRows[0],-1,noteRows[0],-1,noteRows[0],noteDuration},
			         {-1,noteRows[0], 5,noteRows[0],-1,noteRows[0],noteDuration},
			         {-1,noteRows[0], 5,noteRows[1],-1,noteRows[0],noteDuration},
			         {-1,noteRows[0], 5,noteRows[2],-1,noteRows[0],noteDuration},
			         {-1,noteRows[0], 5,noteRows[3],-1,noteRows[0],noteDuration},
			         {-1,noteRows[0], 5,noteRows[0],-1,noteRows[0],noteDuration},
					 {-1,noteRows[0], 5,noteRows[1], 5,noteRows[0],noteDuration},
					 {-1,noteRows[0], 5,noteRows[2], 5,noteRows[1],noteDuration},
					 {5,noteRows[0], 5,noteRows[3], 5,noteRows[2],noteDuration},
					 {5,noteRows[1], 5,noteRows[0], 5,noteRows[3],noteDuration},
					 {5,noteRows[2], 5,noteRows[1], 5,noteRows[0],noteDuration},
					 {5,noteRows[3], 5,noteRows[2], 5,noteRows[1],noteDuration},
					 {5,noteRows[0], 5,noteRows[3], 5,noteRows[2],noteDuration},
					 {5,noteRows[1], 5,noteRows[0], 5,noteRows[3],noteDuration},
					 {5,noteRows[2], 2,noteOffsets[0], 5,noteRows[0],noteDuration},
					 {5,noteRows[3], 2,noteOffsets[1], 5,noteRows[1],noteDuration},
					 {5,noteRows[0], 2,noteOffsets[2], 5,noteRows[2],noteDuration},
					 {5,noteRows[1], 2,noteOffsets[3], 5,noteRows[3],noteDuration},
					 {5,noteRows[2], 2,noteOffsets[4], 5,noteRows[0],noteDuration},
					 {5,noteRows[3], 2,noteOffsets[5], 5,noteRows[1],noteDuration},
					 {3,noteOffsets[0], 2,noteOffsets[6], 5,noteRows[2],noteDuration},
					 {3,noteOffsets[1], 2,noteOffsets[6], 5,noteRows[3],noteDuration},
					 {3,noteOffsets[2], 2,noteOffsets[6], 5,noteRows[0],noteDuration},
					 {3,noteOffsets[3], 2,noteOffsets[6], 5,noteRows[1],noteDuration},
					 {3,noteOffsets[4], 2,noteOffsets[6], 5,noteRows[2],noteDuration},
					 {3,noteOffsets[5], 2,noteOffsets[6], 5,noteRows[3],noteDuration},

					 {4,noteOffsets[0], 2,noteOffsets[6], 3,noteOffsets[6],noteDuration},
					 {4,noteOffsets[1], 2,noteOffsets[6], 3,noteOffsets[6],noteDuration},
					 {4,noteOffsets[2], 2,noteOffsets[6], 3,noteOffsets[6],noteDuration},
					 {4,noteOffsets[6], 2,noteOffsets[6], 3,noteOffsets[6],1000},
        };

        this.gameInstance = game;
        this.state = 0;
        this.finished = false;
        this.screenWidth = width;
        this.screenHeight = height;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /** Returns true when the logo screen is done and should transition out. */
    public final boolean isFinished() {
        return this.finished;
    }

    // =========================================================================
    // Paint / draw methods
    // =========================================================================

    /** Fills the background with RGB 14,18,11 and draws the splash images. */
    private void drawSplash(Graphics g) {
        // On a 240x320 screen the title is centred at (120, 106), since anchor 3 is
        // HCENTER|VCENTER.
        int cx = this.screenWidth >> 1;
        int titleY = this.screenHeight / 3;
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.titlePng, cx, titleY, 3);
        // Second image — vertical position depends on screen width
        Graphics ig = g;
        int imgw = this.logoPng.getWidth();
        int imgh = this.logoPng.getHeight();
        // The logo is drawn with x fixed at 120 and y picked by screen width: 167 for 240, 130 for
        // 320, 290 for 360 and 108 otherwise. Anchor 17 is HCENTER|TOP.
        int imgx = this.screenWidth == 240 ? 167 : (this.screenWidth != 176 && this.screenWidth != 208 ? (this.screenWidth == 320 ? 130 : (this.screenWidth == 360 ? 290 : 108)) : 108);
        int imgy = 120;
        ig.drawImage(this.logoPng, imgy, imgx, 17);
    }

    /** Clears the screen and draws the colour image at the top centre. */
    private void drawFooter(Graphics g) {
        // The top margin for the colour image is chosen by width: 55 for 240, 15 for 320, 220 for
        // 360 and 0 otherwise.
        int y;
        if (this.screenWidth == 240) {
            y = 55;
        } else if (this.screenWidth == 320) {
            y = 15;
        } else if (this.screenWidth == 360) {
            y = 220;
        } else {
            y = 0;
        }
        // The clip is reset to the whole screen first, so the fill clears everything even if an
        // earlier draw narrowed the clip.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int imgx = this.screenWidth >> 1;
        g.drawImage(this.colorPng, imgx, y, 17);
    }

    // =========================================================================
    // Scene drawing
    // =========================================================================

    /**
     * Main paint method — drives the logo screen state machine.
     * State flow: 0→1→2→(command)→3→4→5
     */
    public final void paint(Graphics g) {
        ++this.frameCount;
        // Loading runs on the first paint only. A failure is only printed, and state still becomes
        // 1.
        if (this.frameCount == 1) {
            try {
                this.logoPng = ImageLoader.loadImage("/res/logoPng.bin", 0);
                this.subtitlePng = ImageLoader.loadImage("/res/logoPng.bin", 1);
                this.colorPng = ImageLoader.loadImage("/res/logoPng.bin", 2);
                this.noteFrames = new Image[6];
                for (int fi = 0; fi < 6; ++fi) {
                    this.noteFrames[fi] = ImageLoader.loadImage("/res/logoPng.bin", fi + 5);
                }
                this.evenNotePng = ImageLoader.loadImage("/res/logoPng.bin", 11);
                this.oddNotePng = ImageLoader.loadImage("/res/logoPng.bin", 12);
                this.titlePng = ImageLoader.loadImage("/res/logoPng.bin", 13);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.state = 1;
        } else if (this.frameCount == 30) {
            this.state = 2;
        }
        Graphics ig = g;
        switch (this.state) {
            case 0: {
                this.drawSplash(ig);
                break;
            }
            case 1: {
                this.drawSplash(ig);
                break;
            }
            case 2: {
                Graphics g1 = ig;
                this.drawSplash(g1);
                // Anchor 36 is BOTTOM|LEFT, so x = (width - image width) >> 1 and y = screenHeight
                // centre the prompt on the bottom edge. With width 240 and a 100-pixel image, x is
                // 70.
                g1.drawImage(this.subtitlePng, this.screenWidth - this.subtitlePng.getWidth() >> 1, this.screenHeight, 36);
                int k = this.gameInstance.consumeCommand();
                // Command 0 turns sound on and plays a range, and command 1 turns it off. Both set
                // frameCount to 60, so state 3 is drawn for five paints (61 to 65). Any other
                // value leaves the prompt waiting.
                switch (k) {
                    case 0: {
                        GameCanvas.soundOn = true;
                        GameCanvas.soundManager.playRange(1, 1);
                        this.state = 3;
                        this.frameCount = 60;
                        break;
                    }
                    case 1: {
                        GameCanvas.soundOn = false;
                        this.state = 3;
                        this.frameCount = 60;
                    }
                }
                break;
            }
            case 3: {
                Graphics g1 = ig;
                this.drawFooter(g1);
                int imgx = -52;
                g1.drawImage(this.noteFrames[2], this.screenWidth / 2 + imgx, this.screenHeight / 2, 3);
                int imgy = 0;
                g1.drawImage(this.noteFrames[0], this.screenWidth / 2 + imgy, this.screenHeight / 2, 3);
                int imgw = 50;
                g1.drawImage(this.noteFrames[1], this.screenWidth / 2 + imgw, this.screenHeight / 2, 3);
                // At 65 the note animation starts, and playRange is called again only if the sound
                // manager reports it is playing.
                if (this.frameCount == 65) {
                    this.state = 4;
                    this.noteIndex = -1;
                    if (GameCanvas.soundManager.isPlaying()) {
                        GameCanvas.soundManager.playRange(1, 1);
                    }
                }
                break;
            }
            case 4: {
                // One row is shown per paint. The paint that runs past the last row draws nothing
                // and moves to state 5.
                ++this.noteIndex;
                if (this.noteIndex >= this.notes.length) {
                    this.state = 5;
                    this.frameCount = 100;
                    break;
                }
                Graphics g1 = ig;
                this.drawFooter(g1);
                // baseX centres a 176-pixel-wide layout, because subtraction binds before the
                // shift: width 240 gives (240 - 176) >> 1 = 32. baseY follows the drawFooter
                // margins, except that width 240 uses 52 rather than 55.
                int baseX = this.screenWidth - 176 >> 1;
                int baseY = this.screenWidth == 240 ? 52 : (this.screenWidth == 320 ? 12 : (this.screenWidth == 360 ? 220 : 0));
                int lane = 0;
                while (lane < 3) {
                    // -1 leaves the lane empty
                    if (this.notes[this.noteIndex][lane << 1] == -1) {
                        ++lane;
                        continue;
                    }
                    // Code 3 always uses the left lane's x and code 4 the right lane's x,
                    // whichever lane the code sits in.
                    int laneX = this.noteX[lane];
                    if (this.notes[this.noteIndex][lane << 1] == 3) {
                    	laneX = this.noteX[0];
                    } else if (this.notes[this.noteIndex][lane << 1] == 4) {
                    	laneX = this.noteX[2];
                    }
                    // For code 5 the second value selects the picture. 18 draws evenNotePng near
                    // baseY + 73, 15 draws noteFrames[5] centred at baseY + 100, -2 draws
                    // oddNotePng near baseY + 72, and 0 draws nothing. xoffs nudges the even and
                    // odd images one pixel left in lanes 1 and 2.
                    if (this.notes[this.noteIndex][lane << 1] == 5) {
                        int[] xoffs = new int[] {0, -1, -1};
                        if (this.notes[this.noteIndex][(lane << 1) + 1] == this.noteRows[0]) {
                            g1.drawImage(this.evenNotePng, laneX + baseX + xoffs[lane], baseY + 73, 17);
                        } else if (this.notes[this.noteIndex][(lane << 1) + 1] == this.noteRows[1]) {
                            g1.drawImage(this.noteFrames[this.notes[this.noteIndex][lane << 1]], baseX + laneX, baseY + 100, 3);
                        } else if (this.notes[this.noteIndex][(lane << 1) + 1] == this.noteRows[2]) {
                            g1.drawImage(this.oddNotePng, baseX + laneX + xoffs[lane], baseY + 72, 17);
                        }
                        ++lane;
                        continue;
                    }
                    // Other codes index noteFrames and add their offset to baseY + 100. For width
                    // 240, code 2 in lane 1 with offset 16 is centred at (120, 168).
                    g1.drawImage(this.noteFrames[this.notes[this.noteIndex][lane << 1]], baseX + laneX, baseY + this.notes[this.noteIndex][(lane << 1) + 1] + 100, 3);
                    ++lane;
                }
                break;
            }
            case 5: {
                // Here frameCount rises twice per paint, once at the top of paint and once here.
                // Starting from 100, it reaches 110 on the fifth paint after state 5 begins.
                ++this.frameCount;
                if (this.frameCount == 110) {
                    this.finished = true;
                    // The images are released here. state stays 5, so later paints only keep
                    // counting and draw nothing.
                    this.titlePng = null;
                    this.logoPng = null;
                    this.subtitlePng = null;
                    this.evenNotePng = null;
                    this.oddNotePng = null;
                    this.colorPng = null;
                    this.noteFrames = null;
                }
                break;
            }
        }
        return;
    }
}
