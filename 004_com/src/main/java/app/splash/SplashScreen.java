/*
 * Runs a three-phase startup splash: the caller calls render once per frame and then polls
 * isFinished. Phase 0 shows the logo for about 1.5 seconds. Phase 1 adds a banner and waits for
 * one of two key actions from the MenuScreen. Phase 2 steps through three full-screen frames about
 * a second apart. initLayout sets up the images, layout offsets and logo position once, and also
 * hands the music paths to GameUtil; phaseStartTime is reset at each phase change, so every
 * timeout counts from that change.
 */
package app.splash;

import com.obvilio.battle.GameConfig;
import com.obvilio.battle.GameCanvas;
import com.obvilio.battle.MenuScreen;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.resource.GameUtil;
import com.obvilio.resource.ResourceUtil;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    /**
     * Shared instance, created on the first getInstance call and returned unchanged afterwards, so
     * arguments to later calls have no effect.
     */
    private static SplashScreen instance;
    private MenuScreen engine;
    private Image logoImage;
    private Image footerImage;
    private Image bannerImage;
    private Image[] splashFrames;
    private int width;
    private int height;
    /**
     * Current phase, 0 to 2; render switches on it and only ever moves it forward.
     */
    private int phase;
    private long phaseStartTime;
    private boolean finished;
    private long lastFrameTime;
    private int logoY;
    private int splashIndex = 0;
    /**
     * Four offsets picked by screen width in initLayout; drawLogo lifts the logo by entry 1.
     */
    private int[] layoutOffsets;
    
    private SplashScreen(int stage, MenuScreen engine, int extra, int width, int height, GameMIDlet midlet) {
        this.width = width;
        this.height = height;
        this.engine = engine;
        initLayout();
        this.phase = 0;
        // Phase 0's 1500 ms timer counts from construction.
        phaseStartTime=System.currentTimeMillis();
    }
    
    public static SplashScreen getInstance(int stage, MenuScreen engine, int extra, int extraWidth, int extraHeight, GameMIDlet midlet) {
        if (instance == null) {
            // The instance is built for a 208 by 208 screen, which selects the first offset set
            // and a logoY of 52 in initLayout.
            instance = new SplashScreen(3, engine, extra, 208, 208, midlet);
        }
        return instance;
    }

        private void initLayout() {
        GameUtil.initSounds(GameConfig.musicPaths);

        
        this.layoutOffsets = new int[4];
        // 根据屏幕宽度微调偏移参数
        if (width == 176||width==208) {
            // With a 208-wide screen the logo is drawn at 52 - 27 = 25 pixels from the top.
            layoutOffsets[0] = 28;
            layoutOffsets[1] = 27;
            layoutOffsets[2] = 134;
            layoutOffsets[3] = 44;
        } else {
            layoutOffsets[0] = 20;
            layoutOffsets[1] = 2;
            layoutOffsets[2] = 90;
            layoutOffsets[3] = 41;
        }

        this.splashFrames = new Image[3];

        try {

            this.logoImage = ResourceUtil.loadImage("/res/gamelogo.bin", 0);
            footerImage = ResourceUtil.loadImage("/res/logoPng.bin", 0);
            // Footer and banner come from indices 0 and 1 of the same resource, and the three
            // splash frames from indices 4 to 6.
            bannerImage = ResourceUtil.loadImage("/res/logoPng.bin", 1);
            splashFrames = new Image[3];
            for (int frame = 0; frame < splashFrames.length; frame++) {
                this.splashFrames[frame] = ResourceUtil.loadImage("/res/logoPng.bin", 4 + frame);
            }
        } catch (IOException ex) {
            ;
        }

        // None of the explicit heights match 208, so that screen takes the last branch: 208 / 4 =
        // 52.
        if (this.height == 116) {
            this.logoY = 3;
        } else if (this.height == 128) {
            this.logoY = 6;
        } else if (this.height <= 160 && this.height > 130) {
            this.logoY =12;
        } else if (this.height == 160) {
            this.logoY = 6;
        } else {
            this.logoY = this.height / 4;
        }

    }

    public final boolean isFinished() {
        return this.finished;
    }

    
    private void drawLogo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.drawImage(this.logoImage, this.width / 2, this.logoY-layoutOffsets[1], Graphics.HCENTER | Graphics.TOP);
        // The footer's bottom edge sits 5 pixels above the banner's height, measured from the
        // screen bottom, leaving room for the banner that phase 1 draws bottom-left.
        graphics.drawImage(footerImage, this.width / 2, this.height - bannerImage.getHeight() - 5, Graphics.HCENTER | Graphics.BOTTOM);
        this.lastFrameTime = System.currentTimeMillis();
    }

    
    public final void render(Graphics graphics) {
        switch (this.phase) {
            case 0:
                this.lastFrameTime = System.currentTimeMillis();
                // Once more than 1500 ms have passed the phase switches, but this frame still
                // draws the logo.
                if (this.lastFrameTime - this.phaseStartTime > 1500L) {
                    this.phase = 1;
                    this.phaseStartTime = System.currentTimeMillis();
                }
                this.drawLogo(graphics);
                return;
            case 1:
                int keyCode;
                this.drawLogo(graphics);
                graphics.drawImage(bannerImage, 0, this.height, Graphics.LEFT | Graphics.BOTTOM);
                // 65536 also mutes and restarts track 1 through GameUtil before moving on, 131072
                // moves on without touching sound, and any other value keeps waiting.
                if ((keyCode = this.engine.getKeyAction()) == 65536) {
                    GameUtil.setMuted(true);
                    GameUtil.restartTrack(1, 1);
                    this.phaseStartTime = System.currentTimeMillis();
                    this.phase = 2;
                } else if (keyCode == 131072) {
                    this.phase = 2;
                    this.phaseStartTime = System.currentTimeMillis();
                }
                // The key code is cleared every frame, so a press is acted on in one frame only.
                GameCanvas.getInstance().clearKeyCode();
                return;
            case 2:
                this.lastFrameTime = System.currentTimeMillis();
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, this.width, this.height);
                
                // After the last frame the index equals the frame count, so nothing is drawn then;
                // the null check also skips any frame that did not load.
                if(splashIndex < splashFrames.length && splashFrames[splashIndex] != null) {
                    graphics.drawImage(splashFrames[splashIndex], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                
                // Trace: frames 0, 1 and 2 each show for just over 1000 ms; the increment to 3
                // then makes the next render paint black and set finished.
                if (splashIndex == splashFrames.length) {
                    this.finished = true;
                    return;
                }

                // advance to the next splash frame once per second
                if (this.lastFrameTime - this.phaseStartTime > 1000L) {
                    if (this.splashIndex < this.splashFrames.length) {
                        ++this.splashIndex;
                    }

                    this.phaseStartTime = System.currentTimeMillis();
                }
                return;
            default:
        }
    }
}
