/*
 * Keeps one lazily created manager that owns at most one ResourceLoader session, built by start
 * from script cursor groups and a sprite controller. While a session exists, update forwards to
 * finishLoading, notifyListeners rebinds each non-null interpreter's host, and nextTurn rewinds
 * the turn index. stop and reset both drop the session.
 */
package com.obvilio.battle;

import com.obvilio.script.ByteCursor;
import com.obvilio.script.ScriptInterpreter;
import com.obvilio.script.SpriteController;

public final class BattleManager {

	private ResourceLoader state;

	private static BattleManager instance;

	private BattleManager() {
		// 隐藏构造函数
	}

	public static final BattleManager getInstance() {
		if (instance == null) {
			instance = new BattleManager();
		}
		return instance;
	}

	public final boolean start(ByteCursor[] groups, SpriteController manager) {
		if (state == null) {
			state = new ResourceLoader(groups, manager);
			return true;
		}
		return false;
	}

	public final void stop() {
		state = null;
	}

	public final void reset() {
		state = null;
	}

	public final void notifyListeners(SpriteController manager) {
		if (state != null) {
			for (int i = 0; i < state.loaders.length; i++) {
				ScriptInterpreter program = state.loaders[i];
				if (program != null) {
					program.setHost(manager);
				}
			}
		}
	}

	public final boolean isRunning() {
		return (state != null ? true : false);
	}

	public final void update() {
		if (state != null) {
			state.finishLoading();
		}
	}

	/**
	 * Needs a running session, because state is read without a null check. With idx 3, index
	 * becomes 2 and only the interpreters from slot 3 on that report done are restarted.
	 */
	public final void nextTurn(int idx) {
		ResourceLoader l = state;
		l.needRelease = true;
		l.pendingIndex = l.index;

		l.index = idx - 1;

		int i = idx;
		ScriptInterpreter[] loaders = l.loaders;
		for (int len = loaders.length; i < len; i++) {
			ScriptInterpreter c = loaders[i];
			if (c.isDone()) {
				c.restart(false);
			}
		}

	}

}
