/*
 * Full-screen canvas that owns the camera scroll, keyboard and touch input, and the startup and
 * splash drawing, while per-frame painting and game state go to a GameCanvas created in the
 * constructor. Scroll positions use fixed point with 10 fractional bits. followTarget moves them
 * toward a destination by at most 8 pixels per call, then snaps them to whole pixels and clamps
 * them to the map. Key presses and touches become bit flags that are held in keyState and pushed
 * into a static three-slot ring queue, which pollKey drains. drawStage must run its first step
 * before any touch is recognised, because that step computes the touch rectangles.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.screen.GameCanvas;
import com.obvilio.screen.MapData;
import com.obvilio.splash.LogoScreen;
import com.obvilio.ui.menu.TextMenu;
import com.obvilio.util.Painter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主屏幕 - 精灵游戏的主界面容器。
 * <p>
 * 继承自 FullCanvas，负责管理游戏画面的总体布局、视角滚动、
 * 输入事件处理以及各个界面的切换。集成了闪屏、游戏主界面和暂停/菜单界面。
 * </p>
 * 
 */
public final class GameScreen extends FullCanvas
{
    /**
     * Camera position in 1/1024-pixel units (pixels << 10); clampScroll leaves it a whole number
     * of pixels.
     */
    public int scrollX;
    public int scrollY;
    /**
     * View size in the same fixed-point units, passed to MapData to get the camera position for a
     * 240x320 view.
     */
    private int viewWidthFixed;
    public int viewHeightFixed;
    /**
     * Per-call step of followTarget: 0 or ±0x2000, which is 8 pixels in fixed point; reset at the
     * start of every call.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Explicit camera destination, compared directly with scrollX/scrollY and so in the same
     * fixed-point units; used only while hasTarget is true.
     */
    private int targetX;
    private int targetY;
    private boolean hasTarget;
    /**
     * Startup step for drawStage: 0 runs one-time setup, 1 paints the logo screen.
     */
    private int stage;
    /**
     * Flag of the last pressed key or touch region: 0 after release, -10 after cancelKeys.
     */
    private int keyState;
    public int fontHeight;
    private int glyphWidth;
    private boolean painting;
    /**
     * Ring buffer shared by all instances: pushKey writes at queueHead and pollKey reads at
     * queueTail; equal indices mean empty, so at most two keys are held.
     */
    private static int[] keyQueue = new int[3];
    private static int queueHead = 0;
    private static int queueTail = 0;
    /** MIDlet引用 */
    public GameMIDlet midlet;
    private GameCanvas screenManager;
    private LogoScreen stageView;
    /**
     * Touch rectangles for the bottom corners, set in drawStage step 0; while they are all zero,
     * no touch can match them.
     */
    private int leftEdge, leftEdgeEnd, leftTop, leftBottom;
    private int rightEdge, rightEdgeEnd, rightTop, rightBottom;

    /**
     * Splash step read by drawSplash; setPaused also sets it.
     */
    private int phase;
    private TextMenu overlay;
    
    /**
     * 构造游戏屏幕
     * 
     * @param midlet MIDlet应用实例
     */
    public GameScreen(GameMIDlet midlet)
    {
        super();
        setFullScreenMode(true);
        this.screenManager = new GameCanvas(this);

        this.midlet = midlet;
        painting = false;

        StringBuffer sb = new StringBuffer();

        // The 240x320 screen in fixed point, e.g. 240 << 10 = 245760.
        viewWidthFixed = 240 << 10;
        viewHeightFixed = 320 << 10;
    }

    /**
     * 设置画面滚动目标位置
     * 
     * @param x 目标屏幕X坐标（像素单位）
     * @param y 目标屏幕Y坐标（像素单位）
     */
    public final void setTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
        // followTarget steers to targetX/targetY instead of the map's own view position until
        // clearTarget or initFromMap is called.
        hasTarget = true;
    }

    /**
     * 清除画面滚动目标
     */
    public final void clearTarget()
    {
        hasTarget = false;
    }

    /**
     * 绘制画面（Canvas回调）
     * <p>
     * 由J2ME系统调用，绘制游戏当前状态并维护绘制锁。
     * </p>
     * 
     * @param g 图形上下文
     */
    public final void paint(final Graphics g)
    {
        // The flag stays true only while GameCanvas.paintState runs.
        painting = true;
        g.setFont(Font.getFont(0, 0, 8));
        // The font is the same every frame; fontHeight is refreshed on each paint for other code
        // to read.
        fontHeight = g.getFont().getHeight();
        // glyphWidth is measured only once; 0 means not yet measured.
        if (glyphWidth == 0) {
            glyphWidth = g.getFont().stringWidth("我");
        }

        screenManager.paintState(g);
        painting = false;
    }

    /**
     * 从地图初始化画面位置
     * 
     * @param lvl 地图数据
     * @param sw 屏幕宽度（像素）
     * @param sh 屏幕高度（像素）
     * @see #followTarget(MapData, int, int)
     */
    public final void initFromMap(MapData lvl, int sw, int sh)
    {
        hasTarget = false;
        // Jumps straight to the map's view position with no easing, drops any explicit target and
        // velocity, then clamps.
        scrollX = lvl.getViewX(viewWidthFixed);
        scrollY = lvl.getViewY(viewHeightFixed);
        velocityY = 0;
        velocityX = 0;
        clampScroll(sw, sh);
    }

    /**
     * 跟随目标移动画面
     * <p>
     * 平滑地将画面移动到目标位置，以设定的速度追赶目标以避免跳动。
     * </p>
     * 
     * @param lvl 地图数据
     * @param sw 屏幕宽度（像素）
     * @param sh 屏幕高度（像素）
     * @return 如果画面移动到目标位置返回true，否则返回false
     */
    public final boolean followTarget(final MapData lvl, int sw, int sh)
    {
        int dstX, dstY;

        if (hasTarget)
        {
            dstX = targetX;
            dstY = targetY;
        }
        else
        {
            dstX = lvl.getViewX(viewWidthFixed);
            dstY = lvl.getViewY(viewHeightFixed);
        }

        // Each axis either steps 8 pixels (0x2000) toward the destination or, when within 8
        // pixels, snaps onto it. For example, scrollX=0 and dstX=20480 (20 px) give 8 px, then 16
        // px, then 20 px on the third call.
        velocityY = 0;
        velocityX = 0;
        if (scrollX < dstX)
        {
            if (dstX - scrollX > 0x2000)
                velocityX = 0x2000;
            else
                scrollX = dstX;
        }
        else if (scrollX > dstX)
        {
            if (scrollX - dstX > 0x2000)
                velocityX = -0x2000;
            else
                scrollX = dstX;
        }

        if (scrollY < dstY)
        {
            if (dstY - scrollY > 0x2000)
                velocityY = 0x2000;
            else
                scrollY = dstY;
        }
        else if (scrollY > dstY)
        {
            if (scrollY - dstY > 0x2000)
                velocityY = -0x2000;
            else
                scrollY = dstY;
        }

        // Velocity is added only after both axes are decided; an axis that snapped has velocity 0.
        scrollX += velocityX;
        scrollY += velocityY;

        clampScroll(sw, sh);

        // Arrival means each axis equals the destination truncated to whole pixels, or rests at a
        // clamp limit (0 or sw-241 px) where it cannot move further. For example, dstX=102912
        // (100.5 px) counts as reached at scrollX=102400.
        if (hasTarget)
        {
            if (((scrollX == ((dstX >> 10) << 10)) || (scrollX == 0) || (scrollX == ((sw - 240 - 1) << 10))) &&
                 ((scrollY == ((dstY >> 10) << 10)) || (scrollY == 0) || (scrollY == ((sh - 320 - 1) << 10))))
                return true;
            else
                return false;
        }
        else
        {
            if (((scrollX == ((dstX >> 10) << 10)) || (scrollX == 0) || (scrollX == ((sw - 240 - 1) << 10))) &&
                 ((scrollY == ((dstY >> 10) << 10)) || (scrollY == 0) || (scrollY == ((sh - 320 - 1) << 10))))
                return true;
            else
                return false;
        }

    }

    /**
     * 将画面滚动位置限制在屏幕边界内
     * 
     * @param sw 屏幕宽度（像素）
     * @param sh 屏幕高度（像素）
     */
    private final void clampScroll(int sw, int sh)
    {
        // Drops the 10 fractional bits, e.g. 5000 >> 10 = 4 px, which is stored back as 4096.
        int lockX = (scrollX >> 10);
        int lockY = (scrollY >> 10);

        // Keeps the pixel position within 0..sw-241 so the 240-wide view stays inside a map sw
        // pixels wide, e.g. sw=480 caps it at 239. When sw is 240 or less, the max wins and the
        // result is 0.
        lockX = Math.max(Math.min(lockX, sw - 240 - 1), 0);
        lockY = Math.max(Math.min(lockY, sh - 320 - 1), 0);

        scrollX = lockX << 10;
        scrollY = lockY << 10;
    }

    /**
     * 绘制启动阶段画面
     * <p>
     * 首次调用时初始化触摸区域并创建启动画面，之后绘制启动画面，
     * 结束后请求加载。
     * </p>
     * 
     * @param g 图形上下文
     */
    public final void drawStage(Graphics g)
    {
        // The whole 240x320 screen is cleared to black on every call, before the step runs.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        switch (stage)
        {
            case 0:
                // Runs GameCanvas.initGame once, on the first call.
                screenManager.initGame();
                // w is twice the width of one CJK character. Each bottom-corner touch rectangle is
                // 4w wide and 2w tall, anchored to the bottom edge.
                int w = g.getFont().charWidth('汉') << 1;
                leftEdge = 0;
                leftEdgeEnd = w << 2;
                leftTop = 320 - (w << 1);
                leftBottom = 320;
                rightEdge = 240 - (w << 2);
                rightEdgeEnd = 240;
                rightTop = 320 - (w << 1);
                rightBottom = 320;
                stageView = LogoScreen.create(0,
                                                   this,
                                                   1,
                                                   240, 320,
                                                   this.midlet);
                // Advances the step so later calls only paint the logo.
                stage++;
                break;
            case 1:
                stageView.paint(g);
                // Once the logo is finished, the screen is filled and GameCanvas is asked to load;
                // stage stays 1.
                if (stageView.isFinished())
                {
                    Painter.fillRect(g, 0, 0, 240, 320, 0x00000000);
                    screenManager.requestLoad();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按键按下处理
     * <p>
     * 在按键队列中记录按键，支持数字键和方向键。
     * </p>
     * 
     * @param keyCode 按键代码
     */
    protected final void keyPressed(int keyCode)
    {
        // Unlisted key codes leave keyState at 0, and that 0 is still queued.
        keyState = 0;
        // Each direction groups its codes into one flag: a negative device code, the MIDP Canvas
        // game-action number, and the digit key (48–57 are KEY_NUM0–KEY_NUM9, 42 is '*', 35 is
        // '#'). For example, -3, 2 and 52 ('4') all give 1.
        switch (keyCode)
        {
            case -3:
            case 2:
            case 52:
                keyState = 1;
                break;
            case -1:
            case 1:
            case 50:
                keyState = 4;
                break;
            case -2:
            case 6:
            case 56:
                keyState = 8;
                break;
            case -4:
            case 5:
            case 54:
                keyState = 2;
                break;
            case -5:
            case 53:
                keyState = 16;
                break;
            case -7:
                keyState = 0x20000;
                break;
            case -6:
                keyState = 0x10000;
                break;
            case 48:
                keyState = 128;
                break;
            case 49:
                keyState = 256;
                break;
            case 51:
                keyState = 1024;
                break;
            case 55:
                keyState = 8192;
                break;
            case 57:
                keyState = 32768;
                break;
            case 35:
                keyState = 64;
                break;
            case 42:
                keyState = 32;
                break;
            default:
                break;
        }
        // The 0x10000 flag, which the bottom-left touch area also produces, first tells GameCanvas
        // to resume from pause and is then queued.
        if (keyState == 0x10000)
            screenManager.resumeFromPause();
        pushKey(keyState);
    }

    /**
     * 按键释放处理
     * <p>
     * 清除按键状态。
     * </p>
     * 
     * @param keyCode 按键代码
     */
    protected final void keyReleased(int keyCode)
    {
        // Clears only the held state; keys already queued stay for pollKey.
        keyState = 0;
    }

    /**
     * 清空按键队列
     */
    public static void clearKeyQueue()
    {
        // Resetting both indices empties the queue without clearing the array.
        queueHead = queueTail = 0;
    }

    /**
     * 推入一个按键到队列
     * 
     * @param key 按键状态标识
     * @see #pollKey()
     */
    private static void pushKey(int key)
    {
        // Writes first, then advances head with wrap-around.
        keyQueue[queueHead] = key;

        if (++queueHead >= keyQueue.length)
            queueHead = 0;

        // If the write made head catch up with tail, the buffer is full, so tail advances and the
        // oldest key is dropped. For example, pushing A, B and C onto an empty queue leaves B and
        // C.
        if (queueHead == queueTail && ++queueTail >= keyQueue.length)
            queueTail = 0;
    }

    /**
     * 从队列中获取一个按键
     * 
     * @return 按键状态标识，0表示队列为空
     */
    public static int pollKey()
    {
        // Returns 0 when empty, which is the same value queued for unmapped keys.
        if (queueHead == queueTail)
            return 0;

        int key = keyQueue[queueTail];

        // Tail advances with wrap-around after the read.
        if (++queueTail == keyQueue.length)
            queueTail = 0;

        return key;
    }

    /**
     * 获取当前按键状态
     * 
     * @return 按键状态标识
     */
    public final int getKeyState()
    {
        return keyState;
    }
    
    /**
     * 清除按键状态
     */
    public final void clearKeyState()
    {
        keyState = 0;
    }

    /**
     * 窗口隐藏通知
     * <p>
     * 当应用被隐藏时，通知屏幕管理器。
     * </p>
     */
    protected final void hideNotify()
    {
        // MIDP calls this when the canvas leaves the screen; GameCanvas is sent back to its menu.
        screenManager.exitToMenu();
    }

    /**
     * 触摸屏按下处理
     * <p>
     * 将触摸点映射为软键/方向键等虚拟按键。
     * </p>
     * 
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     * @see #pointerReleased(int, int)
     */
    protected final void pointerPressed(int x, int y)
    {
        // Bounds are strict, so touches on a rectangle's edge, including x=0, match nothing.
        // Bottom-left acts like the key giving 0x10000 and also resumes from pause; bottom-right
        // acts like the key giving 0x20000.
        if (x > 0 && x < leftEdgeEnd && y > leftTop && y < leftBottom)
        {
            keyState = 0x10000;
            screenManager.resumeFromPause();
            pushKey(keyState);
        }
        else if (x > rightEdge && x < rightEdgeEnd && y > rightTop && y < rightBottom)
        {
            keyState = 0x20000;
            pushKey(keyState);
        }
        else if (x > rightEdge && x < rightEdgeEnd && y > 0 && y < 40)
        {
            keyState = 32768;
            pushKey(keyState);
        }
        else if (x > 0 && x < leftEdgeEnd && y > 0 && y < 40)
        {
            keyState = 8192;
            pushKey(keyState);
        }
    }

    /**
     * 触摸屏释放处理
     * <p>
     * 清除当前触摸状态。
     * </p>
     * 
     * @param x 触摸X坐标
     * @param y 触摸Y坐标
     * @see #pointerPressed(int, int)
     */
    protected final void pointerReleased(int x, int y)
    {
        // Like keyReleased, this leaves the queue untouched.
        keyState = 0;
    }
    
    /**
     * 取消所有按键
     */
    public final void cancelKeys()
    {
        // -10 matches no flag, so consumeCommand returns -10 until another key arrives.
        keyState = -10;
    }

    /**
     * 消费命令
     * <p>
     * 从当前按键状态中提取命令（软键和上下方向键），并清除键盘状态。
     * </p>
     * 
     * @return 命令标识（0,1,2,3或-10）
     */
    public final int consumeCommand()
    {
        // Maps up (4) to 2, down (8) to 3, the 0x10000 soft key to 0 and 0x20000 to 1; anything
        // else gives -10.
        int cmd = -10;
        switch (keyState)
        {
            case 4:
                cmd = 2;
                break;
            case 8:
                cmd = 3;
                break;
            case 0x10000:
                cmd = 0;
                break;
            case 0x20000:
                cmd = 1;
                break;
            default:
                break;
        }
        // Clears both the held key and the queue, so one press yields at most one command.
        keyState = 0;
        clearKeyQueue();

        return cmd;
    }

    /**
     * 设置暂停状态
     * <p>
     * true 时释放菜单覆盖层并切换屏幕状态；false 时重置菜单覆盖层。
     * </p>
     * 
     * @param paused 切换标记
     */
    public final void setPaused(boolean paused)
    {
        if (paused)
        {
            // When the flag is true, the overlay is released and dropped before System.gc so its
            // memory can be reclaimed. GameCanvas then switches to screen state 5 and plays the
            // sound in its savedSlot.
            phase = 0;
            overlay.release();
            overlay = null;
            System.gc();
            screenManager.setScreenState(5);
            screenManager.clearFlag();
            screenManager.playSound(((GameCanvas)screenManager).savedSlot, -1, false);
        }
        else
        {
            // When false, the phase is set to 1 and the overlay is reset for reuse.
            phase = 1;
            overlay.reset();
        }
    }

    /**
     * 退出应用
     */
    public final void exit()
    {
        // Sound is switched off before notifyDestroyed; the queue and key state are cleared
        // afterwards.
        screenManager.setSoundEnabled(false);
        midlet.notifyDestroyed();
        clearKeyQueue();
        keyState = 0;
    }

    /**
     * 绘制屏幕内容（闪屏阶段）
     * 
     * @param g 图形上下文
     */
    public final void drawSplash(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        // Every call starts from a white background; phase 1 then covers it in black.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        switch (phase)
        {
            case 0:
                // Phase 0 lasts exactly one call: it moves to phase 1 and reads two application
                // properties.
                phase = 1;
                midlet.getAppProperty("CMPF-Type");
                midlet.getAppProperty("CPServiceID");
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 2:
                // Phase 2 paints the overlay menu over the white background.
                overlay.paint(g);
            default:
                break;
        }
    }
}
