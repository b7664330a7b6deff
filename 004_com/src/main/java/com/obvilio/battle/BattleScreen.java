/*
 * Acts as the player-controlled combatant: loadEncounter copies a party hero's stats into the
 * actor, and the shared BattleMenu drives its turn. onLeave opens the command menu, whose pick
 * returns through onProgress. Picking items reopens the menu as an item list, and the next pick
 * spends that item. HP and MP are written back to the hero as they change.
 */
package com.obvilio.battle;

import com.obvilio.util.BattleMenu;
import com.obvilio.util.ProgressListener;
import com.obvilio.data.GameData;
import com.obvilio.data.TextInfo;
import com.obvilio.engine.Sprite2;
import com.obvilio.resource.GameUtil;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Actor implements ProgressListener {
	
	public Hero enemy;

	private boolean canFlee;

	private static BattleMenu menu;

	private int choice;

	public BattleScreen(GameView world) {
		super(world);
	}

	protected final void onEnter() {
	}

	protected final void onLeave() {
		choice = -1;
		applyEffects();
	}

	/**
	 * choice 0 marks the command menu. Skill is enabled when mp is at least 30 for hero id 0 and
	 * at least 40 for any other hero; items are enabled only when the party has a slot.
	 */
	private void applyEffects() {
		choice = 0;

		menu = BattleMenu.getInstance(this);
		menu.openMenu(enemy.getHeroId() == 0 ? this.mp >= 30
				: this.mp >= 40, canFlee, // 逃跑
				Party.getInstance().getSlotCount() != 0, // 是否拥有道具
				enemy.getName());
	}

	public final void setHurt() {
		super.setHurt();
		this.timer = 4;
	}

	public final void onDefeat() {
		this.timer = 5;
		state = 4;
	}

	public final void onProgress(int idx) {
		menu = null;
		switch (choice) {
		case 0:
			// idx follows the command row order that openMenu enables: 0 attack, 1 skill, 2 items,
			// 3 flee.
			switch (idx) {
			case 0:
				selectTargets();
				super.finishAction();
				break;
			case 1:
				setSkill(animation.index == 0 ? 0 : 1);
				super.finishAction();
				break;
			case 2:
				// Switching choice to 1 makes the next onProgress read idx as an index into the
				// party slots, which are listed here in the same order.
				choice = 1;

				Party party = Party.getInstance();
				byte[][] slots = party.getSlots();
				int len = party.getSlotCount();
				GameData gameData = GameData.getInstance();

				String[] names = new String[len];
				String[] descs = new String[len];
				int[] counts = new int[len];
				for (int i = 0; i < party.getSlotCount(); i++) {
					TextInfo info = gameData.getTextInfo(slots[i][0]);
					names[i] = info.getName().trim();
					descs[i] = info.getText().trim();
					counts[i] = party.getLevel(slots[i][0]);
				}

				menu = BattleMenu.getInstance(this);
				menu.init(names, enemy.getName(), descs, counts);

				break;
			case 3:
				setIdle();
				world.state = 1;
				startAction();
				break;
			}
			break;
		case 1:
			// itemSelected
			byte[][] slots;
			byte id = (slots = Party.getInstance().getSlots())[idx][0];

			setDefend(id);
			// die adds one back to the count of the item in actionParams[3] when the pending
			// action's first parameter is 2.
			Party.getInstance().decrementLevel(id);

			super.finishAction();
			break;
		}

	}

	public final void onDone() {
		menu = null;
		applyEffects();
	}

	protected final int getBaseY() {
		return this.posY + 4096;
	}

	protected final void finishAction() {
		super.finishAction();
	}

	public final void setAniId(int id) {
		setAnimation(id);
	}

	protected final void drawEffect(Graphics g) {
		switch (choice) {
		case 0:
		case 1:
			// 画菜单
			if (menu != null) {
				menu.paint(g);
			}

			break;
		}

	}

	protected final void resetCounters() {
		die();
	}

	/**
	 * Refunds through die, then copies hp and mp back to the hero. Returns the hero's experience
	 * message, or an empty string once isEnded reports true.
	 */
	protected final String afterDamage(int exp) {
		die();

		this.enemy.setHp(hp);
		this.enemy.setMp(mp);

		if (!isEnded()) {
			return this.enemy.gainExp(exp);
		} else {
			return "";
		}
	}

	protected final void addHp(int damage) {
		super.addHp(damage);
		this.enemy.setHp(hp);
	}

	protected final int getBaseX() {
		return this.posX + 4096;
	}

	private void die() {
		if (actionParams[0] == 2) {
			Party.getInstance().incrementLevel(actionParams[3]);
		}
	}

	public final int calcDamage(int targetDef) {
		return 1;
	}

	/**
	 * Anchor 36 is LEFT|BOTTOM, so the 104-wide box extends right from b1; any other anchor puts
	 * the box to the left of b1. The name, hp and mp rows sit one font height apart, with their
	 * bottoms at 208.
	 */
	public final void drawStatusBar(Graphics g, int b1, int b2, int px) {
		g.setClip(0, 0, 208, 208);
		g.setColor(0xFEFEC6);
		if (px == 36) {
			g.fillRect(b1, (208 - GameUtil.fontHeight * 3),
					104, GameUtil.fontHeight * 3);
		} else {
			g.fillRect(b1 - 104,
					(208 - GameUtil.fontHeight * 3),
					104, GameUtil.fontHeight * 3);
		}

		GameUtil.drawColoredString(g, this.enemy.getName(), b1,
				208 - (GameUtil.fontHeight << 1), px, 0x000000);
		GameUtil.drawColoredString(g, this.hp + "/" + this.maxHp, b1,
				(208 - GameUtil.fontHeight), px, 0xCC3300);
		GameUtil.drawColoredString(g, this.mp + "/" + this.maxMp, b1,
				208, px, 0x0000FF);
	}

	protected final boolean canContinue() {
		return true;
	}

	protected final int getMoveCostValue() {
		return 0;
	}

	protected final int[] getTargetList() {
		return null;
	}

	protected final void onPrepare() {
		world.selectModeOne();
	}

	protected final void onHit() {
		world.showLose();
	}

	public final void onStart() {
		syncPosition();
	}

	public final boolean hasNextAction() {
		if (GameUtil.randomInt(10) < 7) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * stats 0 to 2 supply maxHp, maxMp and attack. moveCost and dodgeRate are fixed at 5, and init
	 * places the actor at the configured position.
	 */
	public final void loadEncounter(int index, int position, boolean canFlee) {
		enemy = Party.getInstance().getHero(index);
		int id = enemy.getHeroId();
		aniId = id;
		this.animation = Sprite2.load("/res/ani.bin", id, 2);
		int[] stats = enemy.getStats();
		hp = enemy.getHp();
		mp = enemy.getMp();
		maxHp = stats[0];
		maxMp = stats[1];
		attack = stats[2];

		moveCost = 5;
		dodgeRate = 5;

		int[] pos = GameConfig.getInstance().getPosition(position);

		this.canFlee = canFlee;
		init(pos);
	}

	protected final void drawBody(Graphics g, int x, int y) {
	}

	public final void resetPosition() {
		missCount = 0;
		enemy = null;
		this.animation = null;
	}
}
