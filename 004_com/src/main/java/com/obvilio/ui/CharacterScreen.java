/*
 * Shows one recruited hero's level, experience and attribute lines as pages of text under a tab
 * strip of hero names. init gathers the recruited heroes from Party and builds the first page.
 * handleInput steps pages or heroes and calls refreshPage, either directly or through loadCurrent,
 * which turns the current hero's values into cached strings. paint only draws those strings.
 * lineOffset is shared layout state: the constructor and paint set it from
 * GameUtil.getMenuBottom(), and advanceLine moves it down one row for each drawn line.
 */
package com.obvilio.ui;

import com.obvilio.battle.GameConfig;
import com.obvilio.battle.Hero;
import com.obvilio.battle.GameCanvas;
import com.obvilio.battle.Party;
import com.obvilio.resource.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 人物属性屏幕：显示角色基本信息、属性列表。
 * 支持左右切换角色、上下翻页浏览属性。
 *
 * 页面布局：
 *   - 底部：分页指示器
 *   - 第一页：等级、经验及前几项属性
 *   - 第二页以上：其余属性
 */
public final class CharacterScreen implements Screen {

    private ScreenManager manager;
    /**
     * Source of the menu-key check and the key codes; every key this screen handles is then
     * cleared through clearKeyCode.
     */
    private GameCanvas keyInput;

    // 布局参数
    private int lineOffset;
    private int textX;
    private int lineSpacing;
    /**
     * Y of the page indicator, just below the last text row a page can hold.
     */
    private int labelY;

    // 角色数据
    private Party gameData;
    private Hero currentHero;
    /**
     * Party hero index for each tab, in recruit order; selectedRole indexes into this array.
     */
    private int[] characterSlots;
    /**
     * Filled with recruited indices in init; the constructor sizes it for two heroes.
     */
    private int[] heroIndices;
    private String[] heroNames;
    private int heroCount;
    private int selectedRole;
    /**
     * Set once loadCurrent has fetched the hero and computed its stats; cleared on a hero change
     * or when leaving the screen.
     */
    private boolean dataLoaded;

    // 分页
    private int page = 1;
    private int pageCount = 0;
    /**
     * Text rows that fit between the menu bottom and the indicator, computed in the constructor.
     */
    private int linesPerPage;
    /**
     * Row count of the last page from init's page math; refreshPage copies it into visibleLines
     * for every page after the first.
     */
    private int remainingLines;
    private int visibleLines;

    // 文本缓存
    private String pageLabel;
    private String levelText;
    private String expText;
    private String[] descriptions;

    private StringBuffer textBuilder;

    /** 角色名称列表 */
    private static String[] characterNames = {"沐止风", "张乐瑶"};

    public final void paint(Graphics g, int x, int y) {
        GameUtil.drawBackground(g);
        GameUtil.drawMenu(g, heroNames, selectedRole);

        // 绘制信息面板
        GameUtil.drawContentFrame(g);

        int heightOffset = 0;

        // 设置裁切
        g.setClip(0, 0, 208, 208);

        // 计算内容起始Y
        this.lineOffset = GameUtil.getMenuBottom();

        // 绘制分页指示器
        g.setColor(0);
        // By this point lineOffset has been reset to the menu bottom. The reset matters because
        // advanceLine only ever adds to it, so without it the text would move further down each
        // frame.
        g.drawString(this.pageLabel, 104, heightOffset + this.labelY, Graphics.TOP | Graphics.HCENTER);

        if (this.page == 1) {
            // 第一页：完整属性
            g.drawString(this.levelText, this.textX, heightOffset + this.lineOffset, Graphics.LEFT | Graphics.TOP);
            this.advanceLine();
            g.drawString(this.expText, this.textX, heightOffset + this.lineOffset, Graphics.LEFT | Graphics.TOP);

            // Page 1 draws level and experience on two rows, then up to linesPerPage - 2 attribute
            // rows, capped at 3; e.g. linesPerPage 7 gives min(3, 5) = 3 rows.
            int maxLines = Math.min(3, this.linesPerPage - 2);
            for (int i = 0; i < maxLines; i++) {
                this.advanceLine();
                g.drawString(this.descriptions[i], this.textX, heightOffset + this.lineOffset,
                        Graphics.LEFT | Graphics.TOP);
            }
        } else if (this.pageCount > 1) {
            // 后续页：其余属性
            for (int i = 0; i < this.visibleLines; i++) {
                // Later pages draw before advancing, so their first row sits at the menu bottom,
                // where page 1 puts its level line.
                g.drawString(this.descriptions[i], this.textX, heightOffset + this.lineOffset, Graphics.LEFT | Graphics.TOP);
                this.advanceLine();
            }
        }

        // 显示返回提示
        GameUtil.drawColoredString(g, "返回", 204, 203, Graphics.BOTTOM | Graphics.RIGHT, 255);
    }

    /**
     * Rebuilds the hero list from Party's recruited flags on every entry; page is not reset here,
     * only by the menu key in handleInput.
     */
    public final void init() {
        this.gameData = Party.getInstance();
        boolean[] recruited = this.gameData.getRecruited();
        int recruitCount = recruited.length;

        this.heroCount = 0;
        for (int i = 0; i < recruitCount; i++) {
            if (recruited[i]) {
                this.heroIndices[this.heroCount++] = i;
            }
        }

        this.selectedRole = 0;
        this.dataLoaded = false;

        // With nobody recruited the count is raised to 1 so the tab arrays are never empty; the
        // fill loop then writes nothing, leaving slot 0 and a null name.
        if (this.heroCount <= 0) {
            this.heroCount = 1;
        }

        this.characterSlots = new int[this.heroCount];
        this.heroNames = new String[this.heroCount];

        int idx = 0;
        for (int i = 0; i < recruitCount; i++) {
            if (recruited[i]) {
                // characterNames has two entries and heroIndices two slots, so each recruited
                // index must be 0 or 1.
                this.heroNames[idx] = characterNames[i];
                this.characterSlots[idx++] = i;
            }
        }

        // 计算分页信息
        if (5 % this.linesPerPage == 0) {
            // Pages cover 5 lines with linesPerPage per page, and remainingLines is the last
            // page's share. E.g. linesPerPage 4: 5 % 4 = 1, so pageCount = 2 and remainingLines =
            // 1. With linesPerPage 7: 5 / 7 + 1 gives one page of 5.
            this.pageCount = 5 / this.linesPerPage;
            this.remainingLines = this.linesPerPage;
        } else {
            this.pageCount = 5 / this.linesPerPage + 1;
            this.remainingLines = 5 % this.linesPerPage;
        }

        // init builds page text without calling loadCurrent, so computeStats is not run on entry,
        // only when the hero is changed.
        this.refreshPage();
    }

    /** 加载当前英雄数据 */
    private final void loadCurrent() {
        // Repeated calls do nothing until a hero change or exit clears the flag; the role-switch
        // cases clear it just before calling, so there it always reloads.
        if (this.dataLoaded) {
            return;
        }

        this.dataLoaded = true;
        this.currentHero = Party.getInstance().getHero(this.characterSlots[this.selectedRole]);
        // computeStats runs before refreshPage, so the getStats() values read there come from this
        // computation.
        this.currentHero.computeStats();
        this.refreshPage();
    }

    /**
     * Codes 1 and 7 step the page back and forward, and 3 and 5 step the hero back and forward;
     * all four wrap around.
     */
    public final void handleInput() {
        if (this.keyInput.isMenuKeyDown()) {
            // The menu key returns home and resets load flag, hero and page, so a later visit
            // starts from the first hero's first page.
            this.dataLoaded = false;
            this.manager.goHome();
            this.selectedRole = 0;
            this.page = 1;
            this.keyInput.clearKeyCode();
            return;
        }

        int keyCode = this.keyInput.getKeyCode();
        switch (keyCode) {
            case 1:
                this.page--;
                if (this.page < 1) {
                    // Wraps from the first page to the last; e.g. with pageCount 2, page 0 becomes
                    // 2.
                    this.page = this.pageCount;
                }
                this.refreshPage();
                this.keyInput.clearKeyCode();
                break;
            case 3:
                this.selectedRole--;
                if (this.selectedRole < 0) {
                    this.selectedRole = this.heroNames.length - 1;
                }
                // Switching hero goes back to page 1 and forces loadCurrent to fetch and recompute
                // the new hero.
                this.page = 1;
                this.dataLoaded = false;
                this.loadCurrent();
                this.keyInput.clearKeyCode();
                break;
            case 5:
                this.selectedRole++;
                if (this.selectedRole >= this.heroNames.length) {
                    this.selectedRole = 0;
                }
                this.page = 1;
                this.dataLoaded = false;
                this.loadCurrent();
                this.keyInput.clearKeyCode();
                break;
            case 7:
                this.page++;
                if (this.page > this.pageCount) {
                    this.page = 1;
                }
                this.refreshPage();
                this.keyInput.clearKeyCode();
                break;
        }
    }

    /** 推进行Y坐标 */
    private final void advanceLine() {
        // Moves the shared draw cursor down one row; only paint calls it, after lineOffset has
        // been reset.
        this.lineOffset += this.lineSpacing;
    }

    /** 刷新当前页的文本显示 */
    private void refreshPage() {
        // The hero is read again from the selected slot, so the text matches selectedRole even
        // when init calls this before loadCurrent.
        this.currentHero = this.gameData.getHero(this.characterSlots[this.selectedRole]);
        this.visibleLines = this.remainingLines;
        // E.g. page 2 of 3 gives "2/3".
        this.pageLabel = new StringBuffer().append(this.page).append("/").append(this.pageCount).toString();

        if (this.page == 1) {
            // 第一页：等级、经验及前几项属性
            this.textBuilder = GameUtil.takeTextBuffer();
            this.textBuilder.append("等级：");
            this.textBuilder.append(this.currentHero.getLevel());
            this.levelText = this.textBuilder.toString();

            this.textBuilder = GameUtil.takeTextBuffer();
            this.textBuilder.append("经验：");
            this.textBuilder.append(this.currentHero.getExp());
            this.textBuilder.append("/");
            this.textBuilder.append(this.currentHero.getExpNeeded());
            this.expText = this.textBuilder.toString();

            // Page 1 fills the rows after level and experience. Attributes 0 and 1 put the hero's
            // getHp() or getMp() value and a slash before their stat, e.g. name + "35/" + stat.
            int descCount = Math.min(GameConfig.attributeNames.length, this.linesPerPage - 2);
            this.descriptions = new String[descCount];

            for (int i = 0; i < descCount; i++) {
                this.textBuilder = GameUtil.takeTextBuffer();
                this.textBuilder.append(GameConfig.attributeNames[i]);
                if (i == 0) {
                    this.textBuilder.append(new StringBuffer().append(this.currentHero.getHp()).append("/").toString());
                } else if (i == 1) {
                    this.textBuilder.append(new StringBuffer().append(this.currentHero.getMp()).append("/").toString());
                }
                this.textBuilder.append(this.currentHero.getStats()[i]);
                this.descriptions[i] = this.textBuilder.toString();
            }
        } else if (this.pageCount > 1) {
            // 后续页：其余属性
            this.descriptions = new String[this.visibleLines];
            for (int i = 0; i < this.visibleLines; i++) {
                // Maps row i on page p (p >= 2) to an attribute index: page 1 used linesPerPage -
                // 2 attributes and each page in between used linesPerPage. E.g. linesPerPage 4,
                // page 2, row 0: 0 + 4 - 2 + 0 = 2.
                int attrIdx = i + this.linesPerPage - 2 + (this.page - 2) * this.linesPerPage;
                this.textBuilder = GameUtil.takeTextBuffer();
                this.textBuilder.append(GameConfig.attributeNames[attrIdx]);

                if (attrIdx == 0) {
                    this.textBuilder.append(new StringBuffer().append(this.currentHero.getHp()).append("/").toString());
                } else if (attrIdx == 1) {
                    this.textBuilder.append(new StringBuffer().append(this.currentHero.getMp()).append("/").toString());
                }

                this.textBuilder.append(this.currentHero.getStats()[attrIdx]);
                this.descriptions[i] = this.textBuilder.toString();
            }
        }
    }

    /**
     * Layout is fixed here: textX 6, row height from GameUtil.rowHeight, and text starting at
     * getMenuBottom(), which is read after layoutMenu has run.
     */
    public CharacterScreen(ScreenManager manager) {
        this.manager = manager;
        this.keyInput = GameCanvas.getInstance();

        GameUtil.layoutMenu();

        this.heroIndices = new int[2];
        this.textX = 6;
        this.lineOffset = GameUtil.getMenuBottom();

        this.lineSpacing = GameUtil.rowHeight;
        // One row is reserved for the page indicator. E.g. menu bottom 40 and row height 20 give
        // (208 - 40 - 20) / 20 = 7 rows, and labelY = 40 + 7 * 20 = 180.
        this.linesPerPage = (208 - this.lineOffset - this.lineSpacing) / this.lineSpacing;
        this.labelY = this.lineOffset + this.linesPerPage * this.lineSpacing;
    }
}
