/*
 * Loads, caches and draws frame-based animations read from entries of /res/a.bin, where each frame
 * is built from parts and each part is a list of sprite frames with pixel offsets. Up to 45 slots
 * are kept in static arrays: instances holds the parsed set, loadedFlags the usage state given to
 * load, and loadedIds the data ID. Each loaded set also holds a SpriteSet loaded with its ID.
 * Callers go through load, which returns the cached set or parses a new one, and then call draw
 * with a frame number. releaseUnused and releaseCache drop sets from their slots and clear their
 * arrays.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.game.GameScreen;

public final class AnimationSet {
    /**
     * Indexed by slot number (the index passed to load), not by data ID; slot 0 may hold data ID 0
     * or 23.
     */
    private static AnimationSet[] instances = new AnimationSet[45];
    /**
     * Usage state per slot; 0 lets releaseUnused drop the slot, and a value of 1 is kept because
     * markUsed never overwrites it.
     */
    private static int[] loadedFlags = new int[45];
    private static int[] loadedIds = new int[45];

    // 注意,整个数据格式是每个FRAME是由多个PART组成, 一个PART是一系列PART FRAME组成
    private short partCount; // Of Part

    /**
     * Entry count for each part; draw loops this many times for the chosen part.
     */
    private short[] partFrameCounts; // 一个PART 中有多少个part framr(FrameOfPart)
    /**
     * Holds each entry's sprite frame index in its low 24 bits; draw masks it with 0x00ffffff.
     */
    private short[][] partOffsetsX; // FrameOfPart中使用的SPRITE索引(低24位)
    /**
     * Holds each entry's X offset from the draw point, negated when the frame's X flip bit is set.
     */
    private byte[][] partOffsetsY;
    /**
     * Holds each entry's Y offset from the draw point, negated when the Y flip bit is set.
     */
    private byte[][] partFlips;

    // 一个FRAME 是由多个PART 组成 (ANIMATION 数据)
    private short frameCount; // 多少个FRAME(帧即^_^)
    /**
     * Number of part indices listed for each frame.
     */
    private short[] frameSizes; // 一个FRAME 里是由多少个PART 组成
    /**
     * Part indices per frame, stored as 0..255; draw picks one of them with its transform
     * argument.
     */
    private short[][] frameParts; // 构成一个FRAME 的PART 的索引

    // Frame数据
    public byte[] frameX;
    public byte[] frameY;
    public byte[] frameImage;

    public byte[] frameFlags;

    /**
     * Four per-frame event bytes, all 0 when the frame's event flag byte is 0 or absent (slot 35).
     */
    public byte[] frameEventA;
    public byte[] frameEventB;
    public byte[] frameEventC;
    public byte[] frameEventD;

    /**
     * Bounding box, read as the last four shorts of the entry.
     */
    public short boundX; // 边框
    public short boundY;
    public short boundWidth;
    public short boundHeight;

    /**
     * Data ID read from the file, also used to load and lock the SpriteSet.
     */
    private short id;

    private AnimationSet() {
    }

    public final short getFrameCount() {
        return frameCount;
    }

    public final short getFrameSize(int frame) {
        return frameSizes[frame];
    }

    // X y 中心点
    public final void draw(Graphics graphics, int x, int y, int frame, int transform, int anchor) {
        // 最高两位为翻转标志,原样传给sprite
        int flipX = frame & 0x80000000;
        int flipY = frame & 0x40000000;

        // 获取重复绘制的次数
        int index = frameParts[frame & 0xffff][transform];
        // The low 16 bits of frame select the frame and transform selects one of its part indices;
        // that part's entries are drawn in order. Example: frame 0x80000002 with transform 1 uses
        // part frameParts[2][1], each entry's X offset is negated, and the X flip bit is passed on
        // to the sprite.
        int loop = partFrameCounts[index];

        try {
            for (int i = 0; i < loop; i++) {
                // Masking to 24 bits leaves room for the flip bits that are ORed in at the
                // paintFrame call.
                int partIndex = partOffsetsX[index][i] & 0x00ffffff;
                int offsetX = partOffsetsY[index][i];

                if (flipX != 0) {
                    offsetX = -offsetX;
                }

                int offsetY = partFlips[index][i];

                if (flipY != 0) {
                    offsetY = -offsetY;
                }

                spriteBank.paintFrame(graphics, x + offsetX, y + offsetY, partIndex | flipX | flipY);
            }
        } catch (Exception e) {
            // Any error, such as an out-of-range frame or transform, is only printed, so the frame
            // may be drawn partly or not at all.
            System.out.println("Exceptiion: Animation draw error " + e);
        }
    }

    // 清空未标记使用的资源
    public static void releaseUnused() {
        // Only slots whose flag is 0 are dropped; the flag itself is left unchanged, and loadedIds
        // keeps the old ID.
        for (int i = 0; i < loadedFlags.length; i++) {
            if (loadedFlags[i] == 0 && instances[i] != null) {
                instances[i].clear();
                instances[i] = null;
            }
        }
    }

    public static boolean isLoaded(int animationIndex, int state) {
        // Only a flag of exactly 1 counts; the state argument is not read.
        if (loadedFlags[animationIndex] == 1) {
            return true;
        }

        return false;
    }

    // 释放索引31的动画数据
    public static void releaseCache(int animationIndex) {
        if (instances[31] != null) {
            instances[31].clear();

            // 此处删除动画数据后只是释放了内存,而没有释放sprite set的内存
            instances[31] = null;
            loadedFlags[31] = 0;
        }
    }

    // 清空使用过的资源
    private void clear() {
        // Drops every array reference and the SpriteSet link; draw cannot be used afterwards
        // because frameParts becomes null.
        frameX = null;
        frameY = null;
        frameImage = null;
        frameFlags = null;
        frameEventA = null;
        frameEventB = null;
        frameEventC = null;
        frameEventD = null;

        for (int i = 0; i < frameParts.length; i++) {
            frameParts[i] = null;
        }
        frameParts = null;

        for (int i = 0; i < partOffsetsX.length; i++) {
            partOffsetsX[i] = null;
            partOffsetsY[i] = null;
            partFlips[i] = null;
        }
        partOffsetsX = null;
        partOffsetsY = null;
        partFlips = null;

        partFrameCounts = null;
        frameSizes = null;

        spriteBank = null;
    }

    private SpriteSet spriteBank;

    // 获取动画库的集合
    public static AnimationSet getInstance(int animationIndex) {
        // Returns null for an empty slot; it neither loads nor marks the slot.
        return instances[animationIndex];
    }

    /**
     * Requires instances[animationIndex] to be non-null. A flag of 1 is never replaced, so a slot
     * once used with state 1 survives releaseUnused; SpriteSet.lock is called with the ID and flag
     * either way.
     */
    private static void markUsed(int animationIndex, int flag) {
        if (loadedFlags[animationIndex] != 1)
            loadedFlags[animationIndex] = flag;

        loadedIds[animationIndex] = instances[animationIndex].id;
        SpriteSet.lock(loadedIds[animationIndex], flag);
    }

    // 读取动画文件
    public static AnimationSet load(int index, int state) {
        // A cached slot is reused and marked with state. Slot 0 is reused only when its stored ID
        // matches the one chosen from GameScreen.heroIndex (0 when heroIndex is 0, else 23);
        // otherwise the entry is parsed again and replaces it.
        if (instances[index] != null) {
            // 索引0的动画库按声音开关选择数据ID(0或23),需再比较已加载的ID
            if (index != 0) {
                markUsed(index, state);
                return instances[index];
            } else {
                int animationID = GameScreen.heroIndex == 0 ? 0 : 23;

                if (instances[index].id == animationID) {
                    markUsed(index, state);
                    return instances[index];
                }
            }
        }

        AnimationSet instance;

        instance = new AnimationSet();

        InputStream is = null;
        try {
            int animationID = index;

            if (animationID == 0) { // 索引0按声音开关选择数据ID
                animationID = GameScreen.heroIndex == 0 ? 0 : 23;
            }

            is = GameUtil.openDataStream("/res/a.bin", animationID);
            // Entry layout: version byte (read but not checked), ID byte, part count short, then
            // for each part a count short followed by a short, a byte and a byte per entry; after
            // that the frame count, the frames and four bound shorts.
            int animationVersion = GameUtil.readByte(is);

            instance.id = (short) GameUtil.readByte(is);
            loadedIds[index] = instance.id;

            instance.partCount = GameUtil.readShort(is);
            instance.partFrameCounts = new short[instance.partCount];

            instance.partOffsetsX = new short[instance.partCount][];

            instance.partOffsetsY = new byte[instance.partCount][];

            instance.partFlips = new byte[instance.partCount][];

            for (int i = 0; i < instance.partCount; i++) {
                // 赋值一个PART个PART FRAME的偏移值
                instance.partFrameCounts[i] = GameUtil.readShort(is);

                instance.partOffsetsX[i] = new short[instance.partFrameCounts[i]];
                instance.partOffsetsY[i] = new byte[instance.partFrameCounts[i]];
                instance.partFlips[i] = new byte[instance.partFrameCounts[i]];

                for (int j = 0; j < instance.partFrameCounts[i]; j++) {
                    instance.partOffsetsX[i][j] = GameUtil.readShort(is);
                    instance.partOffsetsY[i][j] = GameUtil.readByte(is);
                    instance.partFlips[i][j] = GameUtil.readByte(is);
                }
            }

            instance.frameCount = GameUtil.readShort(is);

            instance.frameX = new byte[instance.frameCount];
            instance.frameY = new byte[instance.frameCount];
            instance.frameImage = new byte[instance.frameCount];
            instance.frameFlags = new byte[instance.frameCount];
            instance.frameEventA = new byte[instance.frameCount];
            instance.frameEventB = new byte[instance.frameCount];
            instance.frameEventC = new byte[instance.frameCount];
            instance.frameEventD = new byte[instance.frameCount];

            instance.frameSizes = new short[instance.frameCount];

            instance.frameParts = new short[instance.frameCount][];

            for (int i = 0; i < instance.frameCount; i++) {
                instance.frameX[i] = GameUtil.readByte(is);
                instance.frameY[i] = GameUtil.readByte(is);
                instance.frameImage[i] = GameUtil.readByte(is);
                instance.frameFlags[i] = GameUtil.readByte(is);

                int hasEvent;

                // Frames of slot 35 carry no event flag byte, so their four event bytes are never
                // read and stay 0.
                if (index == 35) {
                    hasEvent = 0;
                } else {
                    hasEvent = (int) GameUtil.readByte(is);
                }

                // Any positive flag byte reads four event bytes; 0 or a negative byte reads none.
                if (hasEvent > 0) {
                    instance.frameEventA[i] = GameUtil.readByte(is);
                    instance.frameEventB[i] = GameUtil.readByte(is);
                    instance.frameEventC[i] = GameUtil.readByte(is);
                    instance.frameEventD[i] = GameUtil.readByte(is);
                } else {
                    instance.frameEventA[i] = instance.frameEventB[i] = instance.frameEventC[i] = instance.frameEventD[i] = 0;
                }

                instance.frameSizes[i] = GameUtil.readShort(is);
                instance.frameParts[i] = new short[instance.frameSizes[i]];
                for (int j = 0; j < instance.frameSizes[i]; j++) {
                    instance.frameParts[i][j] = (short) GameUtil.readByte(is);
                    // Part indices are stored as unsigned bytes: a read of -56 becomes 200.
                    if (instance.frameParts[i][j] < 0) {
                        instance.frameParts[i][j] += 256;
                    }
                }
            }

            instance.boundX = GameUtil.readShort(is);
            instance.boundY = GameUtil.readShort(is);
            instance.boundWidth = GameUtil.readShort(is);
            instance.boundHeight = GameUtil.readShort(is);

            // The slot is filled only after the whole entry has parsed; a failure before this
            // point returns null and leaves the slot as it was.
            instances[index] = instance;
            is.close();
            // The SpriteSet is loaded with the data ID and the same state, after the stream is
            // closed.
            instance.spriteBank = SpriteSet.load(instance.id, state);
            loadedFlags[index] = state;
            loadedIds[index] = instance.id;

            return instance;
        } catch (Exception e) {

            System.out.println("Exception: when load animation: " + e);
            e.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            return null;
        }
    }
}
