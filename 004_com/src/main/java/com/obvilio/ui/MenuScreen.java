/*
 * Draws the main menu as a grid of framed tabs, two per row, and turns key presses into a selected
 * index; select hands that index to ScreenManager.switchTo. Even indices go in the left column and
 * odd ones in the right, on row i / 2.
 */
package com.obvilio.ui;

import com.obvilio.battle.GameCanvas;
import com.obvilio.resource.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单屏幕：显示人物、道具等选项。
 * 两列排列，支持选中高亮和导航。
 */
public final class MenuScreen implements Screen {

    private ScreenManager manager;

    /** 菜单项标签 */
    private static final String[] tabNames = {"人物", "道具"};

    private int selected;
    private int tabCount;

    // 布局参数
    private int leftX;
    private int topY;
    private int iconWidth;
    private int iconHeight;
    private int columnOffset;
    private int rowSpacing;
    private int labelX;
    private int labelY;

    public final void paint(Graphics g, int x, int y) {
        // 绘制边框
        GameUtil.drawFrame(g, 0, 0, 208, 208);

        // 遍历绘制每个标签
        for (int i = 0; i < tabNames.length; i++) {
            // E.g. tab 1 is the right box of row 0, shifted columnOffset from the left one.
            if (i % 2 == 0) {
                // 左列
                GameUtil.drawFrame(g, this.leftX, this.topY + this.rowSpacing * (i / 2),
                        this.iconWidth, this.iconHeight);

                if (this.selected == i) {
                    // The selected tab's label uses this highlight color; the others use 0.
                    g.setColor(16252928);
                } else {
                    g.setColor(0);
                }

                g.drawString(tabNames[i], this.labelX, this.labelY + this.rowSpacing * (i / 2),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // 右列
                GameUtil.drawFrame(g, this.leftX + this.columnOffset,
                        this.topY + this.rowSpacing * (i / 2),
                        this.iconWidth, this.iconHeight);

                if (this.selected == i) {
                    g.setColor(16252928);
                } else {
                    g.setColor(0);
                }

                g.drawString(tabNames[i], this.labelX + this.columnOffset, this.labelY + this.rowSpacing * (i / 2),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        // 底部软键标签
        GameUtil.drawColoredString(g, GameCanvas.getRightSoftLabel(0),
                5, 203, Graphics.BOTTOM | Graphics.LEFT, 255);
        // Soft-key labels from GameCanvas sit in the two bottom corners.
        GameUtil.drawColoredString(g, GameCanvas.getRightSoftLabel(1),
                206, 203, Graphics.BOTTOM | Graphics.RIGHT, 255);
    }

    public final void handleInput() {
        GameCanvas canvas = GameCanvas.getInstance();

        if (canvas.isSelectKeyDown()) {
            // ScreenManager adds 1 to this index, because its slot 0 holds this menu.
            this.manager.switchTo(this.selected);
            canvas.clearKeyCode();
            return;
        }

        if (canvas.isMenuKeyDown()) {
            canvas.returnFromMenu();
            canvas.clearKeyCode();
            return;
        }

        int keyCode = canvas.getKeyCode();
        canvas.clearKeyCode();

        // Codes 1 and 5 move forward and 3 and 7 move back, wrapping over tabCount; with two tabs
        // every one of them toggles between 0 and 1.
        switch (keyCode) {
            case 1:
            case 5:
                this.selected++;
                if (this.selected >= this.tabCount) {
                    this.selected = 0;
                }
                break;
            case 3:
            case 7:
                this.selected--;
                if (this.selected < 0) {
                    this.selected = this.tabCount - 1;
                }
                break;
            default:
                break;
        }
    }

    public final void init() {
        // 菜单无需额外初始化
    }

    public MenuScreen(ScreenManager manager) {
        this.manager = manager;

        // A box fits two cjkCharWidth widths plus 4 pixels on each side.
        this.iconWidth = GameUtil.cjkCharWidth * 2 + 4 + 4;
        this.iconHeight = GameUtil.fontHeight + 4 + 4;
        // Left boxes end at x 99 and right boxes start 10 pixels later at 109, either side of the
        // center 104.
        this.leftX = 99 - this.iconWidth;
        // Sized for three rows of boxes. E.g. fontHeight 12 gives iconHeight 20, topY (208 - 60 -
        // 4) / 4 + 2 = 38 and rowSpacing 20 + 38 - 2 = 56.
        this.topY = (208 - this.iconHeight * 3 - 4) / 4 + 2;
        this.columnOffset = this.iconWidth + 10;
        this.rowSpacing = this.iconHeight + this.topY - 2;
        this.labelX = this.leftX + this.iconWidth / 2;
        // Centers each label vertically in its box.
        this.labelY = this.topY + (this.iconHeight - GameUtil.fontHeight) / 2;
        this.tabCount = tabNames.length;
    }
}
