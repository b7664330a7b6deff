/*
 * Keeps one Screen per slot: slot 0 is the menu built in the constructor, and slots 1 and 2 are
 * created on the first switchTo. screenIndex picks which screen paint draws and passes input to.
 * getInstance resets to the menu and reinitializes it on every call, not just the first.
 */
package com.obvilio.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕管理器（单例）：管理主菜单、人物、道具等屏幕的切换。
 * 维护7个屏幕槽位，根据 screenIndex 切换当前显示的屏幕。
 */
public final class ScreenManager {

    private Screen[] screens = new Screen[7];

    /** 当前屏幕索引 */
    private int screenIndex;

    /** 子状态 */
    private int subState;

    /** 锁定标志 */
    private boolean locked;

    /** 单例实例 */
    private static ScreenManager instance;

    /**
     * 跳转到指定屏幕
     * @param targetIndex 目标屏幕在主菜单中的序号（从0开始）
     */
    public final void switchTo(int targetIndex) {
        // Only menu positions 0 and 1 map to screens built here (slots 1 and 2).
        this.screenIndex = targetIndex + 1;

        if (this.screens[this.screenIndex] == null) {
            switch (this.screenIndex) {
                case 1:
                    this.screens[1] = new CharacterScreen(this);
                    break;
                case 2:
                    this.screens[2] = new ItemScreen(this);
                    break;
                default:
                    break;
            }
        }

        // init runs on every switch, also when the screen already exists.
        this.screens[this.screenIndex].init();
        this.subState = 0;
    }

    /**
     * 返回主菜单
     */
    public final void goHome() {
        this.screenIndex = 0;
        this.subState = 0;
    }

    /**
     * 渲染当前屏幕
     */
    public final void paint(Graphics g) {
        this.screens[this.screenIndex].paint(g, 0, 0);
        // Input is handled after drawing, so a screen change made there shows on the next call.
        this.screens[this.screenIndex].handleInput();
    }

    /**
     * 当前位于主菜单或已锁定时返回 true，并清除锁定标志
     */
    public final boolean ready() {
        if (this.screenIndex != 0 && !this.locked) {
            return false;
        }

        // The lock is one-shot: the first ready() after lock() returns true and clears it.
        if (this.locked) {
            this.locked = false;
        }

        return true;
    }

    /**
     * 设置锁定标志
     */
    public final void lock() {
        this.locked = true;
    }

    /**
     * 获取单例实例
     */
    public static final ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }

        instance.subState = 0;
        instance.screenIndex = 0;
        instance.screens[0].init();

        return instance;
    }

    private ScreenManager() {
        this.screens[0] = new MenuScreen(this);
    }
}
