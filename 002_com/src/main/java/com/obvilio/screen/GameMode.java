package com.obvilio.screen;

import com.obvilio.data.StageList;
import com.obvilio.engine.GameScreen;
import com.obvilio.engine.ImageCache;
import com.obvilio.engine.Sprite;
import com.obvilio.util.ImageLoader;
import com.obvilio.util.Painter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景 - one stage on its map: the tiles, the objects on them, the camera, the name label,
 * the text box for dialogue, and the story rules that end a stage.
 * <p>
 * A map is an entry of /res/stage.bin (entry 0 is the stage list): byte width, byte height in
 * 16-pixel tiles, one byte a tile (low 7 bits the tile of image set 2, bit 7 solid), byte object
 * count, then per object byte length and its MapData record. Record bytes 7.. by class: 0 player
 * (RunnerSprite); 1 character (HeroSprite): 7 unlock, 8 text of /res/talk.bin, 9 what the talk
 * does (1 quest done and exit open, 2 cut scene, 4 ending); 2 PatrolEnemy: 7..10 bounds;
 * 3 exit: 7 the stage it leads to.
 * </p>
 * Modes: 0 play, 2 dialogue, 3 and 6 the cut scene (player pose, then the character halts).
 */
public final class GameMode {
    public static int mode;
    public static int loadDelay;
    public static int lineNo;
    public static boolean skipAll;
    public static GameMode nextMode;
    public static ImageCache layout;

    public GameMode map = this;
    public GameScreen input;
    SceneHost host;
    private GameCanvas canvas;

    public String lineText = "-1";
    public int textX;
    public int textY;
    public int textColor;
    public int shadowColor;
    public int lineCount;
    public int progress;
    public int saveValue;

    private int stage;
    private int mapW;
    private int mapH;
    private byte[] tiles;
    private ImageCache tileSet;
    private Vector objects = new Vector();
    private RunnerSprite player;
    private int questTarget = -1;
    private MapData talker;
    private int sceneTimer;

    private String label;
    private int labelX;
    private int labelY;
    private int labelTime;

    private int boxX;
    private int boxW;
    private int boxY;
    private int boxScreenW;
    private int boxH;
    private Font font;
    private int charsPerLine;
    private String[] talk;
    private String body = "";
    private int typed;

    private GameMode(GameCanvas gc, int stage) {
        this.canvas = gc;
        this.input = gc.getEngine();
        this.host = gc.getSceneHost();
        this.stage = stage;
        this.progress = stage;
        this.saveValue = host.savedStep;
        host.savedStep = 0;
    }

    /**
     * Loads what every screen needs, one step a frame: the UI sheet (locked), the stage list,
     * the title picture and the intro sprites.
     */
    public static boolean preload(int step) {
        try {
            switch (step) {
                case 0:
                    ImageCache.preload(16, 1);
                    layout = ImageCache.getCached(16);
                    break;
                case 1:
                    GameCanvas.stageList = new StageList(ImageLoader.openEntry("/res/stage.bin", 0));
                    break;
                case 2:
                    GameCanvas.backgroundImage = ImageLoader.loadImage("/res/l0.bin", 1);
                    break;
                case 3:
                    Sprite.getSprite(0);
                    Sprite.getSprite(1);
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the scene of a stage over several frames; the room comes from
     * GameCanvas.stageData[stage] (map, player x, player y). Returns true when nextMode is ready.
     */
    public static boolean loadStage(GameCanvas gc, int stage, int step) {
        try {
            switch (step) {
                case 0:
                    nextMode = new GameMode(gc, stage);
                    break;
                case 1:
                    nextMode.loadMap();
                    break;
                case 9:
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void loadMap() throws IOException {
        int[] row = GameCanvas.stageData[stage];
        InputStream is = ImageLoader.openEntry("/res/stage.bin", row[0] + 1);
        mapW = ImageLoader.readByte(is);
        mapH = ImageLoader.readByte(is);
        tiles = new byte[mapW * mapH];
        is.read(tiles);
        tileSet = ImageCache.getRenderer(2, 2);
        int n = ImageLoader.readByte(is);
        for (int i = 0; i < n; i++) {
            byte[] d = new byte[ImageLoader.readByte(is)];
            is.read(d);
            Sprite s = Sprite.load(d[5], 2);
            MapData m;
            switch (d[0]) {
                case 0:
                    m = new RunnerSprite(d[0], s);
                    break;
                case 1:
                    m = new HeroSprite(d[0], s);
                    if ((d[9] & 1) != 0)
                        questTarget = d[1];
                    break;
                case 2:
                    m = new PatrolEnemy(d[0], s);
                    break;
                default:
                    m = new MapData(d[0], s);
                    break;
            }
            m.attach(this, d[2]);
            m.load(d);
            if (d[0] != 0)
                addObject(m);
        }
        is.close();
        player.placeAt(row[1] << 3, row[2] << 3, player.typeId);
    }

    public final void setFocus(RunnerSprite r) {
        player = r;
    }

    public final void addObject(MapData m) {
        objects.addElement(m);
    }

    public final MapData getPlayer() {
        return player;
    }

    public final GameScreen getInput() {
        return input;
    }

    public final void showLabel(String s, int x, int y, int dy, int time) {
        label = s;
        labelX = x >> 10;
        labelY = (y >> 10) + dy;
        labelTime = time;
    }

    /**
     * The player talks to object id: its text runs in the text box (mode 2); what the talk does
     * follows when the text is done.
     */
    public final void activate(int type, int id) {
        for (int i = 0; i < objects.size(); i++)
            if (((MapData) objects.elementAt(i)).objectId == id)
                talker = (MapData) objects.elementAt(i);
        setTextBox(0, 240 - 20, 210, 240, 100, Font.getFont(0, 0, 8), 7344233, 15844594);
        setTextMode(14, talker.data[8], 0);
        nextLine();
        mode = 2;
        input.clearKeyState();
        GameScreen.clearKeyQueue();
    }

    private void endTalk() {
        mode = 0;
        int code = talker.data[9];
        if ((code & 1) != 0) {
            saveValue = 1;
            host.markerOn = false;
        }
        if ((code & 2) != 0) {
            mode = 3;
            host.actionOn = true;
            sceneTimer = 12;
        }
        if ((code & 4) != 0)
            canvas.setScreenState(34);
    }

    // Solid tiles, the map edge and characters stop a walker.
    final boolean blocks(MapData m) {
        int l = (m.posX >> 10) + m.boxLeft;
        int r = (m.posX >> 10) + m.boxRight - 1;
        int t = (m.posY >> 10) + m.boxTop;
        int b = (m.posY >> 10) + m.boxBottom - 1;
        if (l < 0 || t < 0 || r >= mapW << 4 || b >= mapH << 4)
            return true;
        if (solid(l, t) || solid(r, t) || solid(l, b) || solid(r, b))
            return true;
        for (int i = 0; i < objects.size(); i++) {
            MapData o = (MapData) objects.elementAt(i);
            if (o != m && o instanceof HeroSprite && o.collides(m, 1))
                return true;
        }
        return false;
    }

    private boolean solid(int x, int y) {
        return (tiles[(y >> 4) * mapW + (x >> 4)] & 0x80) != 0;
    }

    public final void begin() {
        mode = 0;
        host.markerOn = saveValue == 0 && questTarget >= 0;
        host.markerTarget = questTarget;
        host.haltOn = false;
        host.actionOn = false;
        input.initFromMap(player, mapW << 4, mapH << 4);
    }

    public final void update() {
        if (mode == 3 || mode == 6) {
            if (--sceneTimer <= 0) {
                if (mode == 3) {
                    host.actionOn = false;
                    host.haltOn = true;
                    host.haltTarget = talker.typeId;
                    mode = 6;
                    sceneTimer = 12;
                } else {
                    host.haltOn = false;
                    mode = 0;
                }
            }
        }
        for (int i = 0; i < objects.size(); i++) {
            MapData o = (MapData) objects.elementAt(i);
            o.update();
            o.move();
        }
        input.followTarget(player, mapW << 4, mapH << 4);
        if (labelTime > 0)
            labelTime--;
        if (mode != 0)
            return;
        // Touching a patrol ends the game; the exit ends the stage once its quest is done.
        for (int i = 0; i < objects.size(); i++) {
            MapData o = (MapData) objects.elementAt(i);
            if (o instanceof PatrolEnemy && o.collides(player, 1)) {
                canvas.setScreenState(35);
                return;
            }
            if (o.data[0] == 3 && saveValue == 1 && o.collides(player, 1)) {
                progress = o.data[7];
                // Stages from 2 on are sold: the code's own check answers unpaid.
                if (progress >= 2 && !canvas.onTrigger(2, 0))
                    canvas.setScreenState(39);
                else
                    canvas.setScreenState(26);
                return;
            }
        }
    }

    public final void render(Graphics g) {
        int cx = input.scrollX >> 10;
        int cy = input.scrollY >> 10;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int y = cy >> 4; y <= (cy + 320) >> 4 && y < mapH; y++)
            for (int x = cx >> 4; x <= (cx + 240) >> 4 && x < mapW; x++)
                tileSet.drawSprite(g, (x << 4) - cx, (y << 4) - cy, tiles[y * mapW + x] & 0x7f, 0);
        // Lower objects are drawn later, in front.
        for (int i = 1; i < objects.size(); i++)
            for (int j = i; j > 0 && ((MapData) objects.elementAt(j - 1)).posY > ((MapData) objects.elementAt(j)).posY; j--) {
                Object o = objects.elementAt(j);
                objects.setElementAt(objects.elementAt(j - 1), j);
                objects.setElementAt(o, j - 1);
            }
        for (int i = 0; i < objects.size(); i++) {
            g.setClip(0, 0, 240, 320);
            ((MapData) objects.elementAt(i)).render(g, cx, cy);
        }
        g.setClip(0, 0, 240, 320);
        if (labelTime > 0)
            Painter.drawText(g, label, labelX - cx, labelY - cy - 44, 0, 16777215, 33);
        if (mode == 2) {
            drawText(g, 4268550);
            drawCursor(g);
            if (advance(g, skipAll)) {
                lineNo++;
                if (lineNo >= lineCount) {
                    finishText();
                    endTalk();
                } else {
                    resetText();
                    nextLine();
                }
            }
        }
    }

    public final void prepare() {
        objects.removeAllElements();
        player = null;
        tiles = null;
    }

    public final void activate() {
        mode = 0;
        lineNo = 0;
        skipAll = false;
    }

    public final void clearState() {
        saveValue = 0;
        host.markerOn = false;
    }

    //== text box ==

    public final void setTextBox(int x, int w, int y, int sw, int h, Font f, int color, int shadow) {
        boxX = x;
        boxW = w;
        boxY = y;
        boxScreenW = sw;
        boxH = h;
        font = f;
        textColor = color;
        shadowColor = shadow;
        textX = sw >> 1;
        textY = y - 2;
    }

    /**
     * Opens text textId of /res/talk.bin (UTF-16, one CR LF line per speech, "name：words" or
     * just words) at line first, chars characters to a row.
     */
    public final void setTextMode(int chars, int textId, int first) {
        charsPerLine = chars;
        String s = ImageLoader.loadString("/res/talk.bin", textId);
        Vector v = new Vector();
        int pos = 0;
        int end;
        while ((end = s.indexOf(13, pos)) >= 0) {
            v.addElement(s.substring(pos, end));
            pos = end + 2;
        }
        if (pos < s.length())
            v.addElement(s.substring(pos));
        talk = new String[v.size()];
        v.copyInto(talk);
        lineCount = talk.length;
        lineNo = first;
        typed = 0;
    }

    public final void nextLine() {
        String s = talk[lineNo];
        int c = s.indexOf('\uFF1A');
        lineText = c < 0 ? "-1" : s.substring(0, c);
        body = s.substring(c + 1);
        typed = 0;
    }

    public final void setFont(Font f) {
        font = f;
    }

    public final void drawText(Graphics g, int bg) {
        g.setClip(0, 0, 240, 320);
        g.setColor(bg);
        g.fillRect(boxX, boxY, boxScreenW, boxH);
        if (lineText != "-1")
            Painter.drawText(g, lineText, textX, textY, textColor, shadowColor, 33);
        g.setFont(font);
        int lh = font.getHeight();
        for (int r = 0; r * charsPerLine < typed; r++)
            Painter.drawText(g, body.substring(r * charsPerLine, Math.min(typed, (r + 1) * charsPerLine)),
                    boxX + (boxScreenW - boxW) / 2, boxY + 4 + r * lh, shadowColor, textColor, 20);
    }

    // A blinking mark at the lower right once the line is typed out.
    public final void drawCursor(Graphics g) {
        if (typed >= body.length() && (System.currentTimeMillis() / 300) % 2 == 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(textColor);
            g.fillTriangle(boxX + boxScreenW - 20, boxY + boxH - 12, boxX + boxScreenW - 10, boxY + boxH - 12, boxX + boxScreenW - 15, boxY + boxH - 6);
        }
    }

    /**
     * Types two more characters (all of them with all set); once the line is out, fire moves on
     * and true is returned.
     */
    public final boolean advance(Graphics g, boolean all) {
        if (typed < body.length()) {
            typed = all ? body.length() : Math.min(body.length(), typed + 2);
            return false;
        }
        if (input.getKeyState() == 16) {
            input.clearKeyState();
            GameScreen.clearKeyQueue();
            return true;
        }
        return false;
    }

    public final void finishText() {
        talk = null;
        lineNo = 0;
        lineText = "-1";
        body = "";
    }

    public final void resetText() {
        typed = 0;
    }

    // Breaks s into rows no wider than w.
    public static String[] wrapText(String s, Font f, int w) {
        Vector v = new Vector();
        int pos = 0;
        for (int j = 1; j <= s.length(); j++) {
            if (f.substringWidth(s, pos, j - pos) > w) {
                v.addElement(s.substring(pos, j - 1));
                pos = j - 1;
            }
        }
        v.addElement(s.substring(pos));
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }
}
