/*
 * Shows one dialog at a time in a drawing mode set by whichever setter ran last. Mode 0 reveals
 * paged text character by character in a box along the screen bottom, mode 2 draws a centered
 * message box, and mode 3 scrolls an index between 0 and 4. The caller gets the shared instance
 * from getInstance with a CloseListener, calls a setter, then calls render every frame. Input
 * comes from the GameCanvas singleton and is cleared after handling; closeDialog drops the texts
 * and reports scrollOffset to the listener.
 */
package com.obvilio.util;

import com.obvilio.battle.GameCanvas;
import com.obvilio.battle.Party;
import com.obvilio.resource.GameUtil;

import javax.microedition.lcdui.Graphics;

public final class TextDialog {
    
    private static TextDialog instance;
    
    /**
     * 0 paged text, 2 message box, 3 option scroll; any other value draws nothing.
     */
    private int mode;
    private int tick;
    private String text;
    private int textWidth;
    private int textHeight;
    private int charsPerLine;
    private int lineCount;
    private int textX;
    private int textY;
    private int firstCharX;
    private int firstCharY;
    private CloseListener listener;
    /**
     * Value reported to the listener on close; mode 3 keeps it within 0 to 4.
     */
    private int scrollOffset;
    private String[] optionTexts = new String[5];
    private int[] optionWidths = new int[5];
    private String[] pageTexts = new String[20];
    private int pageCount;        
    private int pageIndex;        
    private int charIndex;        
    private boolean pageFull;     
    private int padding;   
    
    private int boxTop;    
    private int boxBottom;  
    private int boxHeight;  
    private int charsPerRow; 
    private int margin;   
    private int textStartY;  
    private int rowsVisible;  

    public final void render(Graphics graphics) {
        GameCanvas canvas;
        switch (this.mode) {
            case 0:

                GameUtil.drawFrame(graphics, 0, this.boxTop + 1, this.boxBottom, this.boxHeight + 1);

                // drawLimitedChars draws at most charIndex characters of the current page; its
                // returned flag, kept in pageFull, gates the page turn below.
                this.pageFull = GameUtil.drawLimitedChars(graphics, this.margin, this.textStartY, GameUtil.cjkCharWidth + 1, GameUtil.fontHeight + 2, this.pageTexts[this.pageIndex], this.charIndex, this.charsPerRow, 0);
                // One more character is revealed per frame.
                ++this.charIndex;

                canvas = GameCanvas.getInstance();
                switch (canvas.getKeyCode()) {
                    case 4:
                        // Key 4 also jumps five characters ahead; when pageFull came back set, it
                        // opens the next page or, on the last page, closes.
                        this.charIndex += 5;
                        if (this.pageFull) {
                            if (this.pageIndex < this.pageCount - 1) {

                                this.advancePage();

                            } else {

                                this.closeDialog();

                            }
                        }

                        canvas.clearKeyCode();

                    default:

                }

            // Mode 0 falls through to this break after handling its key.
            case 1:
            default:
                break;
            case 2:

                // When the first Party stat equals 45, the whole 208 by 208 screen is filled with
                // colour 0 before the box is drawn.
                if (Party.getInstance().getStats()[0] == 45) {
                    GameUtil.fillRect(graphics, 0, 0, 208, 208, 0);
                }

                GameUtil.drawFrame(graphics, this.textX, this.textY, this.textWidth, this.textHeight);
                GameUtil.drawCenteredChars(graphics, this.firstCharX, this.firstCharY, GameUtil.cjkCharWidth, GameUtil.fontHeight + 2, this.text, 0, this.charsPerLine, this.lineCount, 0);

                canvas = GameCanvas.getInstance();
                // tick is bumped on every render, so select is ignored for the first nine frames
                // after setText and a press still held from opening cannot close the box at once.
                if (this.tick++ > 8 && canvas.isSelectKeyDown()) {
                    this.closeDialog();
                }

                this.refreshInput();
                break;
            case 3:
                GameUtil.drawFrame(graphics, 0, 0, 0, 0);
                canvas = GameCanvas.getInstance();

                // The key is read before refreshInput clears it, so each press moves the offset
                // once.
                int keyCode = canvas.getKeyCode();

                this.refreshInput();

                switch (keyCode) {
                    case 1:
                        // Key 1 lowers the offset and key 7 raises it, clamped to 0 and 4 because
                        // optionTexts has five slots.
                        this.scrollOffset = Math.max(0, --this.scrollOffset);
                        break;
                    case 4:
                        this.closeDialog();
                        break;
                    case 7:
                        this.scrollOffset = Math.min(this.optionTexts.length - 1, ++this.scrollOffset);
                        break;
                }

        }

    }

    private final void closeDialog() {
        // The listener field is cleared before the callback, so a listener that reopens the dialog
        // through getInstance keeps its new listener; getInstance must have supplied a non-null
        // one, since it is called unconditionally.
        CloseListener closeListener = this.listener;
        this.listener = null;

        this.text = null;

        for (int i = 0; i < 20; ++i) {
            this.pageTexts[i] = null;
        }

        for (int i = 0; i < 5; ++i) {
            this.optionTexts[i] = null;
        }

        closeListener.onClosed(this.scrollOffset);
    }

    private final void refreshInput() {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.clearKeyCode();
    }

    public final void setText(String text) {
        this.tick = 0;
        this.mode = 2;

        this.text = text;

        this.textWidth = 208;
        // Example with 12-pixel characters: charsPerLine = (208 - 12) / 12 = 16, and a
        // 20-character text gives lineCount = (20 + 15) / 16 = 2, textHeight = 14 * 2 + 10 = 38
        // with a 12-pixel font, and textY = 85.
        this.charsPerLine = (this.textWidth - GameUtil.cjkCharWidth) / GameUtil.cjkCharWidth;
        this.lineCount = Math.max(1, (this.text.length() + this.charsPerLine - 1) / this.charsPerLine);
        this.textHeight = (GameUtil.fontHeight + 2) * this.lineCount + 10;
        this.textX = (208 - this.textWidth) / 2;
        this.textY = (208 - this.textHeight) / 2;
        // A one-line text is centered: with 12-pixel characters and 10 characters, firstCharX = 0
        // + (16 - 10) * 12 / 2 + 6 = 42; longer texts start half a character in.
        if (this.lineCount == 1) {
            this.firstCharX = this.textX + (this.charsPerLine - this.text.length()) * GameUtil.cjkCharWidth / 2 + GameUtil.cjkCharWidth / 2;
        } else {
            this.firstCharX = this.textX + GameUtil.cjkCharWidth / 2;
        }

        this.firstCharY = this.textY + 5;

        this.refreshInput();
    }

    public final void setPagedText(String string) {
        this.mode = 0;
        this.pageCount = 0;

        int length = string.length();
        // Pages hold charsPerRow * rowsVisible characters, and pageTexts has 20 slots, so the
        // string must fit in 20 pages; an empty string still yields one empty page because the
        // loop body runs once.
        int charsPerPage = this.charsPerRow * this.rowsVisible;
        int start = 0;
        
        do {
            int end = Math.min(start + charsPerPage, length);
            this.pageTexts[this.pageCount++] = string.substring(start, end);
            start = end;
        } while (start < length);
        
        // Starting at -1 lets advancePage bring the index to page 0 with charIndex and pageFull
        // reset.
        this.pageIndex = -1;
        this.advancePage();
        this.refreshInput();
    }

    private final void advancePage() {
        ++this.pageIndex;
        this.charIndex = 0;
        this.pageFull = false;
    }

    
    public static final TextDialog getInstance(CloseListener listener) {
        if (instance == null) {
            instance = new TextDialog();
        }

        // Each call replaces the listener, so the last caller before closeDialog is the one
        // notified.
        instance.listener = listener;
        return instance;
    }

    
    private TextDialog() {
        try {
            // Example with a 12-pixel font: boxHeight = 33, boxTop = 208 - 33 - 3 = 172,
            // rowsVisible = 27 / 12 = 2 and textStartY = 172 + ((33 - 24) >> 1) = 176; with
            // 12-pixel characters charsPerRow = (208 - 30) / 12 = 14, giving 28 characters per
            // page.
            this.boxHeight = (GameUtil.fontHeight << 1) + 9;
            this.boxTop = 208 - this.boxHeight - 3;
            this.boxBottom = 208;
            this.padding = 0;
            
            this.rowsVisible = (this.boxHeight - 6) / GameUtil.fontHeight;
            this.textStartY = this.boxTop + (this.boxHeight - this.rowsVisible * GameUtil.fontHeight >> 1);
            this.margin = 15;
            this.charsPerRow = (208 - (this.margin << 1)) / GameUtil.cjkCharWidth;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
