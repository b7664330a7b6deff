package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

/**
 * 文字绘制器。
 * 提供多行文本的绘制。
 *
 */
public final class TextRenderer {

    /**
     * 从指定图形的坐标上以指定间隔行距 step 绘制以回车符分行的文字 text，
     * 可限制绘制跳过的行数 offset 及绘制的最大行数 maxLine。 
     * 
     * @param g 绘制图形
     * @param text 待绘制文字
     * @param offset 跳过起始行数
     * @param maxLines 最多绘制行数
     * @param x 起始横坐标
     * @param y 起始纵坐标
     * @param step 行间距
     * @param anchor 未使用，固定以左上角为锚点
     * @return 返回所有指定文本是否都绘制完毕。
     */
    public static boolean drawText(Graphics g,
            String text, int offset, int maxLines,
            int x, int y, int step, int anchor) {
        // Lines end in a two-character break starting with '\r', hence index + 2. Skipped lines do
        // not use up maxLines. With "a\r\nb\r\nc", offset 1 and maxLines 1, only "b" is drawn and
        // false is returned. With offset 0 one line is drawn even when maxLines is 0.
        int start = 0;
        int linePos = 0;
        int index;

        do {
            // 回车换行
            index = text.indexOf('\r', linePos);

            if (--offset < 0) {
                maxLines--;
                if (index == -1) {
                    // 最后一行
                    g.drawString(text.substring(linePos), x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(text.substring(linePos, index), x, y, Graphics.TOP | Graphics.LEFT);
                }
                y += step;   // 换行
            }
            start = index + 2;
            linePos = start;

            // index != -1 有回车，还未到最后一行。
        } while (index >= 0 && maxLines > 0);
        if (index < 0) {
            return true;
        }
        return false;
    }

    /**
     * The clip stays set to this area after return.
     */
    public static void clearRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Triangle wave between 0 and size / 2: size 10, offset 3, step 4 give t 7 and a result of 3.
     */
    public static final int centerOffset(int offset, int step, int size) {
        int t = (offset + step) % size;
        int half = (size / 2);
        return half - Math.abs(half - t);
    }

    // 防止外部实例化
    private TextRenderer() {
    }
}
