/*
 * Draws one shared battle menu in one of three modes: init sets up a paged item list (state 0),
 * openMenu a five-slot command column (state 1) and showList a plain centred list (state 2). paint
 * both draws the current mode and polls GameCanvas keys, so input is handled once per repaint. A
 * pick or cancel clears the menu before calling onProgress or onDone on the listener bound by
 * getInstance.
 */
package com.obvilio.util;

import com.obvilio.battle.GameCanvas;
import com.obvilio.resource.GameUtil;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu {

	/**
	 * 父项指针
	 */
	private ProgressListener table;

	private int state;

	/**
	 * 可用的选项
	 */
	private boolean[] disabled;

	private String[] descriptions;

	private int x, y, w, h;

	private int pageSize;

	private int target_y;

	private int lineHeight;

	private int descX;

	private int descY;

	private String currentDesc;

	private int pageY;

	private String[] items;

	private int[] counts;

	private String headerLeft;
	private String headerRight;

	public int cursor;

	private int page;

	private int pageCount;

	private int visibleCount;

	private String title;

	private boolean[] enabledFlags = new boolean[5];

	private int selected;

	private int menuX, menuY, menuWidth, menuHeight;

	private int menuTop;

	private int spacing;

	private static String[] labels;

	private static int textColor = 0xFFFF99;

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
			GameUtil.drawFrame(g, x, y, w, h);

			String[] names = items;
			int x_1 = x + 17;
			target_y = y + 5;
			int y_1 = target_y;

			int desx = GameUtil.cjkCharWidth * 14 / 10;

			int start = page * pageSize;
			int end = start + visibleCount;
			int idx = start + cursor;
			int c = 0x996633;

			// 当前剩余的物品
			if (counts == null) {
				counts = new int[names.length];
				for (int i = 0; i < names.length; i++) {
					counts[i] = -1;
				}
			}

			headerLeft = "\u7269\u54c1\u540d\u79f0";
			headerRight = "\u6570\u91cf";

			g.setColor(0xff000000 | c);
			g.drawString(headerLeft, x_1, y_1, 20);
			g.drawString(headerRight, x + w - 17, y_1, 24);

			g.setColor(0xff000000);
			g.drawString((page + 1) + "/" + pageCount, 104, pageY, 17);

			for (int i = start; i < end; i++) {
				// init allocates enabledFlags all false, so after init every row takes this
				// branch: it is drawn with its count, and in red when under the cursor.
				if (enabledFlags != null && !enabledFlags[i]) {
					g.setColor(0xff000000);
					g.drawString(String.valueOf(counts[i]), x + w - 17, y_1
							+ desx, 24);
					g.setColor(i == idx ? 0xFF0066 : 0x0);
					g.drawString(names[i], x_1, y_1
							+ desx, 20);
					y_1 += lineHeight;
				} else {
					if (i == idx) {
						GameUtil.drawOutlinedString(g, names[i], x_1, y_1
								+ GameUtil.fontHeight, 20, c,
								0xFF0000);
					} else {
						g.setColor(0);
						g.drawString(names[i], x_1, y_1
								+ GameUtil.fontHeight, 20);

					}
				}
			}

			g.getFont().stringWidth(names[idx]);
			g.getFont().getHeight();
			g.getFont().getHeight();

			if (currentDesc != null) {
				// 画描述文字
				g.setColor(0);
				g.drawString(currentDesc, descX + 3, descY, 20);
			}

			GameCanvas canvas1 = GameCanvas.getInstance();
			if (canvas1.isSelectKeyDown()) {
				int i = getSelectedIndex();
				// 禁用判断
				if (!(disabled != null && (!disabled[i]))) {
					selectItem(i);
				}
				canvas1.clearKeyCode();

			} else if (canvas1.isMenuKeyDown()) {
				cancel();
				canvas1.clearKeyCode();

			} else {
				int key = canvas1.getKeyCode();
				canvas1.clearKeyCode();

				// Codes 1 and 7 move the cursor within the page. Codes 3 and 5 change page, which
				// puts the cursor back at 0 through updateVisibleRange.
				switch (key) {
				case 1:
					if (cursor > 0) {
						cursor--;
						updateInfo();
					}

					GameUtil.resetScroll();
					break;
				case 3:
					if (page > 0) {
						page--;
						updateVisibleRange();
						updateInfo();
					}

					GameUtil.resetScroll();
					break;
				case 5:
					if (page < pageCount - 1) {
						page++;
						updateVisibleRange();
						updateInfo();
					}
					GameUtil.resetScroll();
					break;
				case 7:
					if (cursor < visibleCount - 1) {
						cursor++;
						updateInfo();
					}
					GameUtil.resetScroll();
					break;
				}
			}
			break;
		case 1:
			drawMenu(g);

			GameCanvas canvas = GameCanvas.getInstance();
			if (canvas.isSelectKeyDown()) {
				selectItem(selected);
				canvas.clearKeyCode();

			} else if (canvas.isMenuKeyDown()) {
				cancel();
				canvas.clearKeyCode();

			} else {
				int key = canvas.getKeyCode();
				canvas.clearKeyCode();
				switch (key) {
				case 1:
					selectPrevious();
					break;
				case 7:
					selectNext();
					break;
				}
			}
			break;

		case 2:
			GameUtil.drawFrame(g, x, y, w, h);
			drawList(g);
			break;
		}
	}

	/**
	 * 设置选项
	 */
	public final void init(String[] itemNames, String s, String[] descs,
			int[] countList) {
		// x and y centre the 208 by 166 box within 208, giving x 0 and y 21.
		w = 208;
		h = 166;
		x = 208 - w;
		y = 208 - h;
		x /= 2;
		y /= 2;
		lineHeight = GameUtil.fontHeight * 3 / 2;
		descY = y + h - lineHeight - 1;
		pageY = descY - lineHeight;
		// With fontHeight 12, lineHeight is 18 and pageSize is (166 - 6 - 36) / 18 - 1 = 5. Twelve
		// items then give pageCount 3, with the last page holding 2.
		pageSize = (h - 6 - lineHeight - lineHeight) / lineHeight - 1;
		if (pageSize == 0) {
			pageSize = 1;
		}
		target_y = y + 6;

		state = 0;

		descriptions = descs;
		disabled = null;
		counts = countList;

		items = itemNames;
		enabledFlags = new boolean[items.length];
		int length = items.length;
		pageCount = length / pageSize;
		// 不满一页补一页
		if (length % pageSize != 0) {
			pageCount++;
		}
		page = 0;
		updateVisibleRange();
		updateInfo();
		GameCanvas.getInstance().clearKeyCode();
	}

	private int getSelectedIndex() {
		return page * pageSize + cursor;
	}

	/**
	 * 选择某项
	 * 
	 * @param i
	 */
	private void selectItem(int i) {
		// 保存引用
		ProgressListener p = table;
		// The listener is read before clearState nulls it, and it is called afterwards. The
		// listener can then reopen this same instance through init or openMenu, and its new items
		// are not wiped by the clear.
		clearState();
		p.onProgress(i);
	}

	/**
	 * 取消菜单
	 */
	public final void cancel() {
		// 保存引用
		ProgressListener q = table;
		// Same order as selectItem, because onDone may reopen the menu at once.
		clearState();
		q.onDone();
	}

	private void clearState() {
		table = null;
		items = null;
		disabled = null;
		descriptions = null;
		currentDesc = null;

		counts = null;
		headerLeft = null;
		counts = null;
		cursor = 0;
	}

	/**
	 * For example, with 12 items and pageSize 5, page 2 starts at 10 and shows 2 rows.
	 */
	private void updateVisibleRange() {
		cursor = 0;

		int start = page * pageSize;
		int len = items.length;
		if (start + pageSize > len) {
			visibleCount = len - start;
		} else {
			visibleCount = pageSize;
		}

	}

	/**
	 * descX and currentDesc keep their old values when descriptions is null. A null entry leaves
	 * descX unchanged.
	 */
	private void updateInfo() {

		if (descriptions == null) {
			return;
		}

		currentDesc = descriptions[getSelectedIndex()];
		if (currentDesc == null) {
			return;
		}

		descX = x;

	}

	/**
	 * Steps forward over disabled slots by recursion, and stepping past slot 4 wraps to 0.
	 * openMenu never enables slot 4, so from slot 3 the call goes to 4 and then wraps to 0. Slot 0
	 * is always enabled, so the recursion ends.
	 */
	private void selectNext() {
		if (selected < 4) {
			selected++;

			if (!enabledFlags[selected]) {
				selectNext();
			}

		} else {
			selected = 0;
		}
	}

	/**
	 * Steps back over disabled slots and stops at 0 without wrapping. Slot 0 is always enabled
	 * after openMenu, so the recursion ends.
	 */
	private void selectPrevious() {
		if (selected > 0) {
			selected--;

			if (!enabledFlags[selected]) {
				selectPrevious();
			}

		}
	}

	public final void openMenu(boolean canUseSkill, boolean canFlee,
			boolean canUseItem, String name) {
		w = 138;
		h = 89;
		x = (208 - w) / 2;
		y = (208 - h) / 2;
		lineHeight = GameUtil.fontHeight;

		descY = y + h - 1;

		pageSize = (h - 5 - lineHeight) / lineHeight;

		target_y = y + 5;

		pageY = y + h - lineHeight;

		title = name;

		state = 1;

		this.enabledFlags = new boolean[5];
		enabledFlags[0] = true;
		enabledFlags[1] = canUseSkill;
		enabledFlags[2] = canUseItem;
		enabledFlags[3] = canFlee;

		selected = 0;

		spacing = 3;

		// menuWidth is the character count of the first label times cjkCharWidth. menuHeight is
		// four font heights plus six gaps of 3.
		menuWidth = labels[0].length() * GameUtil.cjkCharWidth;

		menuHeight = (labels.length) * GameUtil.fontHeight + (labels.length + 2)
				* spacing;

		menuX = (208 - menuWidth) / 2;
		menuY = (208 - menuHeight) / 2;

		this.menuTop = (this.menuY + spacing);
	}

	private void drawMenu(Graphics g) {
		GameUtil.drawFrame(g, menuX, menuY, menuWidth, menuHeight);
		for (int i = 0; i < labels.length; i++) {
			// Disabled rows are grey, and enabled rows turn red under the selection.
			if (enabledFlags != null && !enabledFlags[i]) {
				textColor = 0x666666;

			} else {
				textColor = i == selected ? 0xFF0000 : 0x2C3E7E;
			}

			String font = labels[i];
			// The second entry is empty in labels, so its text is chosen here by comparing title
			// with a fixed name.
			if (i == 1) {
				font = "\u6c90\u6b62\u98ce".equals(title) ? "\u7834\u9b42\u5251"
						: "\u56de\u5347\u51b3";
			}

			GameUtil.drawColoredString(g, font, 104, (menuTop)
					+ (GameUtil.fontHeight + spacing) * i, 17, textColor);
		}
	}

	public final void showList(String[] list, int i) {
		// x 54 and w 100 centre the list within 208. pageSize is left as set before, and with page
		// 0 the drawing starts at item 0.
		state = 2;
		int b_t = list.length * GameUtil.rowHeight + GameUtil.rowHeight - 3;
		int t_t = 208 - b_t >> 1;

		x = 54;
		y = t_t;
		w = 100;
		this.h = b_t;

		target_y = t_t + GameUtil.rowHeight / 2;

		items = list;
		visibleCount = items.length;
		page = 0;

	}

	private void drawList(Graphics g_1) {
		g_1.setClip(0, 0, 208, 208);
		String[] list = items;
		if (items == null) {
			return;
		}

		int y_1 = target_y;

		int dy = (GameUtil.fontHeight);

		int start = page * pageSize;
		int len = start + visibleCount;
		int cur = start + cursor;

		for (int i = start; i < len; i++) {
			g_1.setColor(i == cur ? 0xFF0000 : 0x0);
			// A failed drawString is printed, and the next row is still laid out.
			try {
				g_1.drawString(list[i], 104, y_1, 17);
			} catch (Exception e) {
				e.printStackTrace();
			}

			y_1 += dy;
		}

		try {
			g_1.getFont().stringWidth(list[cur]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static {
		String[] temp = new String[4];
		temp[0] = "\u653b       \u51fb"; // 攻击
		temp[1] = "";
		temp[2] = "\u7269       \u54c1"; // 物品
		temp[3] = "\u9003       \u8dd1"; // 逃跑

		labels = temp;

	}

	/**
	 * Every call rebinds the listener, so only the latest caller receives onProgress and onDone.
	 */
	public static final BattleMenu getInstance(ProgressListener listener) {
		if (instance == null) {
			instance = new BattleMenu();
		}

		instance.table = listener;
		return instance;
	}

	private BattleMenu() {
		// 隐藏构造函数
	}

	private static BattleMenu instance;

}
