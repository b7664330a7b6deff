package com.obvilio.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕接口：所有界面页面的统一接口。
 * 每个 Screen 提供 paint/handleInput/init 三个生命周期方法。
 */
public interface Screen {
    /** 绘制当前页面 */
    void paint(Graphics g, int param1, int param2);

    /** 处理用户输入 */
    void handleInput();

    /** 页面初始化 */
    void init();
}
