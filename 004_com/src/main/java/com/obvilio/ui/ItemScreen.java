/*
 * Lists the party's item slots with their counts and the selected item's description, and lets the
 * player apply an item to a hero. loadEntries copies Party slots into name, count and description
 * arrays: byte 0 is passed to GameData.getTextInfo and useItem, byte 1 is shown as the count.
 * paint draws these page by page from selectedIndex. Pressing select enters state 3, where a
 * BattleMenu lists the active heroes; confirming calls useItem, reloads the entries and returns to
 * browsing. onProgress, onDone and onClosed are callbacks that drop the list or dialog and set the
 * state.
 */
package com.obvilio.ui;

import com.obvilio.battle.Hero;
import com.obvilio.battle.GameCanvas;
import com.obvilio.battle.Party;
import com.obvilio.data.GameData;
import com.obvilio.resource.GameUtil;
import com.obvilio.util.BattleMenu;
import com.obvilio.util.CloseListener;
import com.obvilio.util.ProgressListener;
import com.obvilio.util.TextDialog;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 道具屏幕：显示背包中的道具列表，支持使用道具。
 *
 * 状态机：
 *   0 - 浏览道具列表
 *   1 - 列表回调时按序号对已入队角色使用道具
 *   2 - 显示使用结果（文字对话框）
 *   3 - 选择使用目标（角色选择列表）
 */
public final class ItemScreen implements ProgressListener, CloseListener, Screen {

    /**
     * Index 2 is the success dialog text and index 3 the description used when no slot remains;
     * onProgress uses both.
     */
    private static final String[] messages = {
            "名称", "数量", "使用成功", "", "请选择", "血量：", "精力：", "/", "  "
    };

    // 状态常量
    private static final int STATE_BROWSE = 0;
    private static final int STATE_SELECT_TARGET = 1;
    private static final int STATE_SHOW_RESULT = 2;

    /** 动作标签 */
    private static String[] actionLabels = {"恢复"};

    // 当前状态
    private int state;

    // 选择索引
    private int selectedIndex;
    /**
     * Party index of the hero receiving the item, looked up through selectedIds.
     */
    private int chosenIndex;
    /**
     * paint recomputes currentPage and totalPages from selectedIndex every frame.
     */
    private int currentPage = 1;
    private int totalPages = 0;
    /**
     * Rows per browse page, set in the constructor and used by paint.
     */
    private int perPage = 0;
    private int firstRowY;
    private int rowHeight;
    private int columnX;

    // 角色选择
    private boolean[] filterFlags = new boolean[3];
    /**
     * Maps each row of the target list to a hero index; reset to -1 before it is refilled.
     */
    private int[] selectedIds = new int[3];
    /**
     * Rows in the target list; the cursor wraps within this count.
     */
    private int candidateCount;
    /**
     * Heroes from Party.getHeroes(), indexed the same way as filterFlags.
     */
    private Hero[] items;

    // 数据引用
    private Party gameDataCache = Party.getInstance();
    private GameData itemCatalog;
    /**
     * Source of slots and heroes; gameDataCache holds the same Party singleton and supplies the
     * active flags.
     */
    private Party data;

    // 道具数据
    private byte[][] entries;
    private String[] entryNames;
    private int[] entryCounts;
    private String[] entryDescriptions;
    private int entryCount;

    // UI组件
    private BattleMenu listMenu;
    private TextDialog popup;
    private GameCanvas input;
    private ScreenManager owner;

    // 分页参数
    private int row;
    /**
     * row, col, pageTotal, itemsOnPage and slotsPerPage form a second slot pager that onProgress
     * and currentIndex use; row also picks the highlighted tab.
     */
    private int pageTotal;
    private int itemsOnPage;
    private String description;
    private int col;
    private int itemCount;
    private int slotsPerPage;

    public final void paint(Graphics g, int x, int y) {
        GameUtil.drawBackground(g);
        GameUtil.drawMenu(g, actionLabels, this.row);
        GameUtil.drawContentFrame(g); GameUtil.drawMenuDivider(g);

        int heightOffset = 0;

        if (this.entryCount > 0) {
            // 计算分页
            this.currentPage = this.selectedIndex / this.perPage + 1;

            // A page holds perPage entries and the last page holds the remainder. E.g. perPage 5,
            // 12 entries, selectedIndex 7: currentPage 7 / 5 + 1 = 2; 12 % 5 = 2, so totalPages 3
            // and remaining 2. Page 2 is not the last, so it shows 5 rows, entries 5 to 9.
            int remaining;
            if (this.entryNames.length % this.perPage == 0) {
                this.totalPages = this.entryNames.length / this.perPage;
                remaining = this.perPage;
            } else {
                this.totalPages = this.entryNames.length / this.perPage + 1;
                remaining = this.entryNames.length % this.perPage;
            }

            // 当前页显示数量
            int displayCount = (this.currentPage == this.totalPages) ? remaining : this.perPage;

            // 绘制列表项
            for (int i = 0; i < displayCount; i++) {
                // Entry index is the row plus all rows of earlier pages. The selected entry uses
                // the highlight color and the others color 0; counts are right-aligned columnX
                // from the right edge and names start at columnX.
                if (this.selectedIndex == i + this.perPage * (this.currentPage - 1)) {
                    g.setColor(16711680);
                    g.drawString(new StringBuffer().append("").append(
                                    this.entryCounts[i + (this.currentPage - 1) * this.perPage]).toString(),
                            208 - this.columnX, heightOffset + this.firstRowY + this.rowHeight * i, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(this.entryNames[i + (this.currentPage - 1) * this.perPage],
                            this.columnX, heightOffset + this.firstRowY + this.rowHeight * i, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("").append(
                                    this.entryCounts[i + (this.currentPage - 1) * this.perPage]).toString(),
                            208 - this.columnX, heightOffset + this.firstRowY + this.rowHeight * i, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(this.entryNames[i + (this.currentPage - 1) * this.perPage],
                            this.columnX, heightOffset + this.firstRowY + this.rowHeight * i, Graphics.TOP | Graphics.LEFT);
                }

                // 分页指示器
                g.setColor(0);
                // Sits one row above the description area at the bottom and is drawn again on
                // every row pass.
                g.drawString(new StringBuffer().append(this.currentPage).append("/").append(this.totalPages).toString(),
                        104, heightOffset + 208 - GameUtil.doubleFontHeight - this.rowHeight, Graphics.TOP | Graphics.HCENTER);
            }

            // 选中项详情
            for (int i = 0; i < displayCount; i++) {
                if (this.selectedIndex == i + this.perPage * (this.currentPage - 1)) {
                    // Only the selected entry's description is wrapped into the bottom area.
                    GameUtil.drawWrappedText(g, this.entryDescriptions[i + (this.currentPage - 1) * this.perPage],
                            5, heightOffset + 208 - GameUtil.doubleFontHeight, this.rowHeight,
                            GameUtil.doubleFontHeight - 4, GameUtil.cjkCharWidth, 0, this.input);
                }
            }
        } else {
            // 无道具
            g.setClip(0, 0, 208, 208);
            // With no slots, only a message and a back label are drawn, and select does nothing in
            // handleInput.
            g.setColor(0);
            g.drawString("暂时没有物品", 104, 104, Graphics.BOTTOM | Graphics.HCENTER);
            GameUtil.drawColoredString(g, "返回", 206, 203, Graphics.BOTTOM | Graphics.RIGHT, 255);
        }

        // 绘制子UI组件
        if (this.listMenu != null) this.listMenu.paint(g);
        // Whenever the target list or the dialog exists, it is drawn over the page.
        if (this.popup != null) this.popup.render(g);

        // 状态3：在裁切区域重绘角色选择列表
        switch (this.state) {
            case STATE_BROWSE:
                break;
            case STATE_SELECT_TARGET:
                break;
            case STATE_SHOW_RESULT:
                break;
            // In state 3 the list is painted again with the clip reset to the full 208 by 208
            // area, but only while row is 0.
            case 3:
                g.setClip(0, 0, 208, 208);
                switch (this.row) {
                    case 0:
                        this.listMenu.paint(g);
                        break;
                }
                break;
        }
    }

    /**
     * Only browse (0) and target selection (3) take keys; states 1 and 2 ignore input until a
     * callback changes the state.
     */
    public final void handleInput() {
        GameCanvas canvas;
        switch (this.state) {
            case STATE_BROWSE:
                canvas = GameCanvas.getInstance();
                if (canvas.isSelectKeyDown()) {
                    if (this.entryCount > 0) {
                        this.state = 3;
                        // If no hero is flagged active, the first one is flagged so the target
                        // list is not empty.
                        this.filterFlags = this.gameDataCache.getActive();
                        this.items = this.data.getHeroes();
                        this.chosenIndex = 0;

                        for (int i = 0; i < selectedIds.length; i++) {
                            selectedIds[i] = -1;
                        }

                        this.candidateCount = 0;
                        if (!this.filterFlags[0] && !this.filterFlags[1] && !this.filterFlags[2]) {
                            this.filterFlags[0] = true;
                        }

                        // Builds the rows in hero order and records each row's hero index; e.g.
                        // flags {false, true, true} give rows for heroes 1 and 2 and selectedIds
                        // {1, 2, -1}.
                        for (int i = 0; i < this.items.length; i++) {
                            if (this.filterFlags[i]) {
                                this.selectedIds[this.candidateCount++] = i;
                            }
                        }

                        String[] names = new String[this.candidateCount];
                        int idx = 0;
                        for (int i = 0; i < this.items.length; i++) {
                            if (this.filterFlags[i]) {
                                names[idx++] = this.items[i].getName();
                            }
                        }

                        // The list is opened with this screen passed in; state 3 below then moves
                        // its cursor directly.
                        this.listMenu = BattleMenu.getInstance(this);
                        this.listMenu.showList(names, 100);
                        canvas.clearKeyCode();
                    }
                } else if (canvas.isMenuKeyDown()) {
                    // Leaving resets page, selection and state so the browse state starts clean;
                    // init also resets selection.
                    this.owner.goHome();
                    this.currentPage = 1;
                    this.selectedIndex = 0;
                    this.state = 0;
                    canvas.clearKeyCode();
                } else {
                    // Codes 1 and 7 move through the whole list and wrap at both ends, e.g. 4
                    // entries: 0 - 1 becomes 3. resetScroll runs on each move.
                    int keyCode = canvas.getKeyCode();
                    canvas.clearKeyCode();

                    switch (keyCode) {
                        case 1:
                            if (this.entryCount > 0) {
                                this.selectedIndex--;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = this.entryCount - 1;
                                }
                                GameUtil.resetScroll();
                            }
                            break;
                        case 7:
                            if (this.entryCount > 0) {
                                this.selectedIndex++;
                                if (this.selectedIndex >= this.entryCount) {
                                    this.selectedIndex = 0;
                                }
                                GameUtil.resetScroll();
                            }
                            break;
                    }
                }
                break;
            case STATE_SELECT_TARGET:
                break;
            case STATE_SHOW_RESULT:
                break;
            case 3:
                canvas = GameCanvas.getInstance();
                if (canvas.isSelectKeyDown()) {
                    // The cursor row is mapped through selectedIds to a hero index, and the
                    // entry's byte 0 is passed to useItem.
                    int selected = this.listMenu.cursor;
                    if (this.entries != null && this.entries.length != 0) {
                        this.chosenIndex = this.selectedIds[selected];
                        this.items[this.chosenIndex].useItem(this.entries[this.selectedIndex][0]);
                        // The count byte is read before the reload; a count of 1 sends selection
                        // and the row/col pager back to the start before loadEntries rebuilds the
                        // arrays.
                        if (this.entries[this.selectedIndex][1] == 1) {
                            this.selectedIndex = 0;
                            this.col = 0;
                            this.row = 0;
                        }
                        this.loadEntries();
                        this.state = 0;
                    }
                    // The list is cancelled on both paths, whether or not an item was used.
                    this.listMenu.cancel();
                    canvas.clearKeyCode();
                } else if (canvas.isMenuKeyDown()) {
                    this.state = 0;
                    this.listMenu.cancel();
                    canvas.clearKeyCode();
                } else {
                    int keyCode = canvas.getKeyCode();
                    canvas.clearKeyCode();

                    switch (keyCode) {
                        case 1:
                            // The cursor wraps over candidateCount rows; codes 3 and 5 do nothing
                            // here.
                            this.listMenu.cursor--;
                            if (this.listMenu.cursor < 0) {
                                this.listMenu.cursor = this.candidateCount - 1;
                            }
                            break;
                        case 3:
                            break;
                        case 5:
                            break;
                        case 7:
                            this.listMenu.cursor++;
                            if (this.listMenu.cursor > this.candidateCount - 1) {
                                this.listMenu.cursor = 0;
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Acts only in state 1; otherwise it just drops the list. The target is a position among
     * recruited heroes and is turned into a Party index by counting down. E.g. recruited {true,
     * false, true} with target 1: index 0 makes it 0, index 1 is skipped, index 2 makes it -1 and
     * stops, so hero 2 is used.
     */
    @Override
    public final void onProgress(int target) {
        this.listMenu = null;
        switch (this.state) {
            case STATE_SELECT_TARGET:
                Party party = Party.getInstance();
                boolean[] recruited = party.getRecruited();
                int count = recruited.length;
                int idx = 0;
                while (idx < count) {
                    if (recruited[idx]) {
                        --target;
                        if (target < 0) break;
                    }
                    idx++;
                }
                Hero hero = party.getHero(idx);
                // The item comes from the slot at currentIndex(), that is row * slotsPerPage +
                // col.
                hero.useItem(party.getSlots()[this.currentIndex()][0]);
                this.itemCount = Party.getInstance().getSlotCount();
                // The page count rounds up; e.g. 7 slots at 3 per page give 2, plus 1 for the
                // remainder, so 3.
                this.pageTotal = this.itemCount / this.slotsPerPage;
                if (this.itemCount % this.slotsPerPage != 0) {
                    this.pageTotal++;
                }
                // itemsOnPage is taken from the current row before row is clamped; row and col are
                // then clamped into range.
                int start = this.row * this.slotsPerPage;
                int end = start + this.slotsPerPage;
                if (end > this.itemCount) {
                    this.itemsOnPage = this.itemCount - start;
                } else {
                    this.itemsOnPage = this.slotsPerPage;
                }
                this.row = Math.min(this.row, this.pageTotal - 1);
                this.col = Math.min(this.col, this.itemsOnPage - 1);
                // With no slots left, messages[3] becomes the description; otherwise the slot's
                // GameData text is used.
                if (this.itemCount == 0) {
                    this.description = messages[3];
                } else {
                    int i = this.currentIndex();
                    byte[][] slots = Party.getInstance().getSlots();
                    GameData gameData = GameData.getInstance();
                    this.description = gameData.getTextInfo(slots[i][0]).getText();
                    GameCanvas canvas = GameCanvas.getInstance();
                    Font font = canvas.getFont();
                    font.stringWidth(this.description);
                }
                // Opens the result dialog with messages[2]; onClosed later returns to browsing.
                this.state = STATE_SHOW_RESULT;
                this.popup = TextDialog.getInstance(this);
                this.popup.setText(messages[2]);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDone() {
        // Drops the list and returns to browsing.
        this.listMenu = null;
        this.state = STATE_BROWSE;
    }

    @Override
    public final void onClosed(int code) {
        // Drops the dialog and returns to browsing; the code is ignored.
        this.popup = null;
        this.state = STATE_BROWSE;
    }

    /** 初始化道具列表 */
    public final void init() {
        // Each entry resets state and selectedIndex and reloads the list; col keeps its value.
        this.state = STATE_BROWSE;
        this.data = Party.getInstance();
        this.itemCatalog = GameData.getInstance();
        this.loadEntries();
        this.selectedIndex = 0;
        this.row = 0;
    }

    /** 获取当前索引 */
    private final int currentIndex() {
        // E.g. row 1, slotsPerPage 4, col 2 gives 6.
        return this.row * this.slotsPerPage + this.col;
    }

    /** 初始化布局参数 */
    public ItemScreen(ScreenManager owner) {
        // layoutMenu runs before any GameUtil metric is read.
        this.owner = owner;
        this.input = GameCanvas.getInstance();
        GameUtil.layoutMenu();
        int yStart = GameUtil.paletteCount() + 3;
        int yEnd = yStart + GameUtil.rowHeight + 3;
        // Height left under the menu after reserving 12 plus one fontHeight at the bottom.
        int yEnd2 = 208 - yEnd - (12 + GameUtil.fontHeight);
        this.rowHeight = GameUtil.rowHeight;
        int perPage = yEnd2 / this.rowHeight;
        // The shift binds looser than the minus, so the space left below whole rows is halved to
        // center them. E.g. yEnd2 100 and rowHeight 16 give 6 rows and 4 spare, so firstRowY =
        // yEnd + 2.
        this.firstRowY = yEnd + (yEnd2 - perPage * this.rowHeight >> 1);
        this.slotsPerPage = perPage;
        this.columnX = 41;
        // The browse list reserves doubleFontHeight for the description and one row for the page
        // indicator. E.g. firstRowY 40, doubleFontHeight 32, rowHeight 16: (208 - 40 - 32 - 16) /
        // 16 = 7 rows.
        this.perPage = (208 - this.firstRowY - GameUtil.doubleFontHeight - this.rowHeight) / this.rowHeight;
    }

    /** 加载道具列表 */
    private void loadEntries() {
        // All arrays are rebuilt at the slots' current length on each call.
        this.entries = this.data.getSlots();
        this.entryNames = new String[this.entries.length];
        this.entryCounts = new int[this.entries.length];
        this.entryDescriptions = new String[this.entries.length];
        int i = 0;
        try {
            while (i < this.entries.length) {
                this.entryNames[i] = this.itemCatalog.getTextInfo(this.entries[i][0]).getName();
                this.entryCounts[i] = this.entries[i][1];
                this.entryDescriptions[i] = this.itemCatalog.getTextInfo(this.entries[i][0]).getText();
                i++;
            }
        } catch (Exception e) {
            // If a lookup throws, the trace is printed and later entries keep null text, yet
            // entryCount is still set to the full slot count.
            e.printStackTrace();
        }
        this.entryCount = this.entries.length;
    }
}
