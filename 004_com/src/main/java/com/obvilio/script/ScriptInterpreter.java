/*
 * Runs compact binary scripts read through a ByteCursor, turning opcodes into variable
 * declarations, expression evaluation, branches, loops and commands sent to a SpriteController,
 * Party, BattleManager or the menu. restart rewinds the cursor and pushes a root frame holding the
 * block's start position and op count. runFrames then pops that frame and executes ops one by one,
 * pushing a frame per op so that a paused op can be resumed on the next call. runOp dispatches
 * opcodes, and branches, loops and arguments recurse through runOps, evalCond, readInt and
 * readString, all reading from the same shared cursor, so each handler either reads its operands
 * in full or skips past them with setPos. Script state lives in four lazily allocated arrays for
 * ints, strings, images and sprites. Ops also set the paused, finished, scriptChanged and
 * restartRequested flags, and runFrames acts on them.
 */
package com.obvilio.script;

import com.obvilio.battle.BattleManager;
import com.obvilio.battle.GameCanvas;
import com.obvilio.battle.Party;
import com.obvilio.battle.SceneManager;
import com.obvilio.battle.Sprite;

import java.util.Stack;

import javax.microedition.lcdui.Image;

/**
 * 脚本执行器：二进制写法小脚本解释器，带帧栈执行和可打断的循环.
 */
public final class ScriptInterpreter implements Runnable {
    /**
     * Shared cursor over the script bytes; every decoding method reads from its current position,
     * and command 700/4 replaces it with a cursor over another script file.
     */
    private ByteCursor reader;
    /**
     * Receiver of most opcode 4 host commands; setHost can swap it between commands.
     */
    private SpriteController host;
    /**
     * Stack of ValueSlots frames: slot 0 holds a cursor position, slot 2 an op count and slot 3
     * the index of the op to resume from.
     */
    private Stack frames;
    /**
     * When true, a branch whose body pauses is evaluated again from its header instead of
     * unwinding; restart always sets it to false.
     */
    private boolean looping;
    /**
     * Script variable arrays, each allocated once by an opcode 0 declaration and indexed by 2-byte
     * indices from the script; they stay null until declared.
     */
    private int[] intVars;
    private String[] strVars;
    private Image[] images;
    private Sprite[] sprites;
    /**
     * Set by command 700/5 to stop the current block; runFrames clears it and returns, leaving the
     * current op's frame as the resume point.
     */
    private boolean paused;
    /**
     * Set by command 700/3; stops every running block and makes isDone return true.
     */
    private boolean finished;
    /**
     * Set by command 700/4 after another script is loaded, so runFrames restarts its op loop on
     * the new cursor.
     */
    private boolean scriptChanged;
    /**
     * Set by command 700/2; runFrames reacts after the current op returns by calling restart.
     */
    private boolean restartRequested;

    /**
     * Only a cursor whose header is 1 is accepted; for any other header the constructor returns
     * early and every field stays null.
     */
    public ScriptInterpreter(ByteCursor cursor, SpriteController host) {
        if (cursor.getHeader() != 1) {
            return;
        }
        this.reader = cursor;
        this.host = host;
        this.frames = new Stack();
        // setSize fills the stack with ten null entries, so restart, which removes all elements,
        // has to run before runFrames pops a frame.
        this.frames.setSize(10);
    }

    public final void setHost(SpriteController host) {
        this.host = host;
    }

    /**
     * Drops every reference so the cursor, host and arrays can be collected; nothing recreates the
     * cursor or the frame stack afterwards, so the instance cannot run again.
     */
    public final void release() {
        this.reader = null;
        this.host = null;
        this.intVars = null;
        this.strVars = null;
        this.images = null;
        this.sprites = null;
        this.frames = null;
    }

    /**
     * Rewinds the cursor, clears the frames and all state flags, then seeds the stack with a root
     * frame; declared script variables keep their values across restarts.
     */
    public final void restart(boolean asThread) {
        this.reader.resetPos();
        this.frames.removeAllElements();
        this.paused = false;
        this.finished = false;
        this.scriptChanged = false;
        this.restartRequested = false;
        this.looping = false;
        if (this.looping) {
            new Thread(this).start();
            return;
        }
        // The script body begins with a 4-byte count of top-level ops; the root frame stores the
        // position just after it, that count and a resume index of 0, which runFrames reads back.
        int rootLen = this.reader.readBytes(4);
        ValueSlots root = this.newFrame(0);
        root.set(0, this.reader.getPos());
        root.set(2, rootLen);
        root.set(3, 0);
        this.pushFrame(root);
    }

    public final boolean isDone() {
        // True once command 700/3 ran or the cursor reports that it reached the end of its data.
        if (this.finished || this.reader.isAtEnd()) {
            return true;
        }
        return false;
    }

    /**
     * Executes one op block: a 4-byte op count followed by that many ops. It stops early when an
     * op pauses or finishes, leaving the cursor inside the block; branches and loops then either
     * unwind or reposition with setPos.
     */
    private void runOps() {
        int count = this.reader.readBytes(4);
        for (int i = 0; i < count; i++) {
            this.runOp();
            if (this.paused || this.finished) {
                break;
            }
        }
    }

    // 执行一条指令：0 分配变量数组，1 求值，2 条件分支，3 循环，4 调用宿主命令.
    private void runOp() {
        int opcode = this.reader.readBytes(1);
        switch (opcode) {
            // An opcode of -1 is a no-op that consumes only its own byte.
            case -1: {
                return;
            }
            case 0: {
                // Declarations: kind 0 allocates a variable array, kind 2 skips one operand byte
                // and kind 1 carries no operand.
                int declKind = this.reader.readBytes(1);
                switch (declKind) {
                    case 0: {
                        int sizeKind = this.reader.readBytes(1);
                        // sizeKind picks the array (0 int, 1 string, 2 image, 3 sprite) and the
                        // size is read as 2 bytes; an array that already exists is kept with its
                        // values, so a repeated declaration changes nothing.
                        int size = this.reader.readBytes(2);
                        switch (sizeKind) {
                            case 0: {
                                if (this.intVars != null) {
                                    return;
                                }
                                this.intVars = new int[size];
                                return;
                            }
                            case 1: {
                                if (this.strVars != null) {
                                    return;
                                }
                                this.strVars = new String[size];
                                return;
                            }
                            case 2: {
                                if (this.images != null) {
                                    return;
                                }
                                this.images = new Image[size];
                                return;
                            }
                            case 3: {
                                if (this.sprites != null) {
                                    return;
                                }
                                this.sprites = new Sprite[size];
                                return;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        this.reader.readBytes(1);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                return;
            }
            case 1: {
                this.evalCond();
                return;
            }
            case 2: {
                // Branch layout: a count byte, then for each branch a 4-byte absolute start and a
                // 4-byte length, then the branches themselves, each beginning with a mode byte and
                // a condition count byte.
                int count = this.reader.readBytes(1);
                int startPos = this.reader.getPos();
                // The pause state on entry is restored only when the branch completes without a
                // new pause.
                boolean wasPaused = this.paused;
                do {
                    this.paused = false;
                    int[] starts = new int[count];
                    int[] lengths = new int[count];
                    for (int i = 0; i < count; i++) {
                        starts[i] = this.reader.readBytes(4);
                        lengths[i] = this.reader.readBytes(4);
                    }
                    boolean matched = false;
                    for (int j = 0; j < count; j++) {
                        // Modes: -1 is an else branch taken only when it is the last one, 0 tests
                        // one condition, 1 runs the body when any of condNum conditions is true
                        // and 2 only when all are; for mode 2 with condNum 3 the sum must reach
                        // exactly 3.
                        int condMode = this.reader.readBytes(1);
                        int condNum = this.reader.readBytes(1);
                        switch (condMode) {
                            case -1: {
                                if (j == count - 1) {
                                    this.runOps();
                                    matched = true;
                                }
                                break;
                            }
                            case 0: {
                                if (this.evalCond() > 0) {
                                    this.runOps();
                                    matched = true;
                                }
                                break;
                            }
                            case 1: {
                                int truths = 0;
                                for (int k = 0; k < condNum; k++) {
                                    truths += this.evalCond();
                                }
                                if (truths > 0) {
                                    this.runOps();
                                    matched = true;
                                }
                                break;
                            }
                            case 2: {
                                int truths = 0;
                                for (int k = 0; k < condNum; k++) {
                                    truths += this.evalCond();
                                }
                                if (truths == condNum) {
                                    this.runOps();
                                    matched = true;
                                }
                                break;
                            }
                        }
                        // A pause or finish inside a body leaves the cursor mid-body, so the
                        // cursor is not repositioned and control unwinds.
                        if (this.paused || this.finished) {
                            break;
                        }
                        if (matched) {
                            // After a matched branch the cursor jumps past the last branch,
                            // skipping the rest; with starts {40, 90} and lengths {50, 30} it
                            // lands at 120.
                            this.reader.setPos(starts[count - 1] + lengths[count - 1]);
                            break;
                        }
                        // A failed branch may leave its body unread, so the cursor moves to that
                        // branch's end, where the next branch's mode byte is read.
                        this.reader.setPos(starts[j] + lengths[j]);
                    }
                    if (this.finished) {
                        break;
                    }
                    // When looping, a paused body makes the whole branch run again from just after
                    // the count byte; otherwise paused stays true and the caller unwinds.
                    if (this.paused) {
                        if (!this.looping) {
                            break;
                        }
                        this.reader.setPos(startPos);
                    }
                } while (this.paused);

                if (!this.paused) {
                    this.paused = wasPaused;
                }
                return;
            }
            case 3: {
                // Loop layout: the absolute position of the condition, the length from there to
                // the end of the body, a mode byte with the same meaning as branch modes 0 to 2,
                // and a condition count.
                int condStart = this.reader.readBytes(4);
                int bodyLen = this.reader.readBytes(4);
                int direction = this.reader.readBytes(1);
                int condNum = this.reader.readBytes(1);
                boolean matched;
                do {
                    matched = false;
                    // Each pass rewinds to the condition so it is tested against updated
                    // variables; runOps then reads the body that directly follows the conditions.
                    this.reader.setPos(condStart);
                    switch (direction) {
                        case 0: {
                            if (this.evalCond() > 0) {
                                this.runOps();
                                matched = true;
                            }
                            break;
                        }
                        case 1: {
                            int truths = 0;
                            for (int j = 0; j < condNum; j++) {
                                truths += this.evalCond();
                            }
                            if (truths > 0) {
                                this.runOps();
                                matched = true;
                            }
                            break;
                        }
                        case 2: {
                            int truths = 0;
                            for (int j = 0; j < condNum; j++) {
                                truths += this.evalCond();
                            }
                            if (truths == condNum) {
                                this.runOps();
                                matched = true;
                            }
                            break;
                        }
                    }
                } while (matched && !this.finished && !this.paused);
                // Puts the cursor past the body whether or not it ran; after a pause, runFrames
                // resumes this whole loop op from its first byte, so the condition is tested
                // again.
                this.reader.setPos(condStart + bodyLen);
                return;
            }
            case 4: {
                // Host command: a 2-byte command number and an argument count, then typed
                // arguments, all decoded before dispatch so the cursor ends past the command even
                // for commands that ignore them.
                int subOp = this.reader.readBytes(2);
                int count = this.reader.readBytes(1);
                // Arguments are packed by kind: ints into arrI, sized for the worst case of every
                // argument being a two-slot variable reference, strings into arrS, and each
                // argument's kind into arrT in order.
                int[] arrI = new int[count << 1];
                String[] arrS = new String[count];
                int[] arrT = new int[count];

                int si = 0;
                int pi1 = 0;
                int pi2 = 0;
                for (int i = 0; i < count; i++) {
                    int kind = this.reader.readBytes(1);
                    arrT[pi2++] = kind;
                    switch (kind) {
                        case 0: {
                            // A variable reference skips one byte, then stores its source byte and
                            // 2-byte index as two consecutive arrI slots.
                            this.reader.readBytes(1);
                            arrI[pi1++] = this.reader.readBytes(1);
                            arrI[pi1++] = this.reader.readBytes(2);
                            break;
                        }
                        case 1: {
                            arrS[si++] = this.readString();
                            break;
                        }
                        case 2: {
                            arrI[pi1++] = this.readInt();
                            break;
                        }
                        case 3: {
                            // Kind 3 evaluates an expression or comparison now and keeps only its
                            // integer result.
                            arrI[pi1++] = this.evalCond();
                            break;
                        }
                    }
                }

                // Command numbers split into a group of hundreds and a sub-command; 218 gives
                // group 200 and sub-command 18.
                int group = subOp / 100 * 100;
                int sub100 = subOp % 100;

                // Groups 0 and 300 to 600, and any sub-command not listed, only consume their
                // arguments.
                switch (group) {
                    case 0: {
                        return;
                    }
                    case 100: {
                        switch (sub100) {
                            case 3: {
                                int v1 = this.resolveInt(0, arrI, arrT);
                                int v2 = this.resolveInt(1, arrI, arrT);
                                this.host.runAction(v1, v2);
                                break;
                            }
                            case 4: {
                                int v1 = this.resolveInt(0, arrI, arrT);
                                int v2 = this.resolveInt(1, arrI, arrT);
                                int v3 = this.resolveInt(2, arrI, arrT);
                                this.host.setFlags(v1, v2, v3);
                                break;
                            }
                            case 9: {
                                // The name comes from resolveString, which looks at arguments 0
                                // and 1 only.
                                String mapName = this.resolveString(1, arrI, arrS, arrT);
                                this.host.loadLevel(mapName);
                                break;
                            }
                            case 21: {
                                int v1 = this.resolveInt(0, arrI, arrT);
                                this.host.enable(v1);
                                break;
                            }
                            case 22: {
                                int v1 = this.resolveInt(0, arrI, arrT);
                                this.host.disable(v1);
                                break;
                            }
                            case 24: {
                                // Commands 24, 28, 40 and 41 use resolveLiteral, so a
                                // variable-reference argument names the destination int slot
                                // rather than supplying its value.
                                int idx = this.resolveLiteral(0, arrI, arrT);
                                this.intVars[idx] = this.host.isReady() ? 1 : 0;
                                break;
                            }
                            case 27: {
                                int w = this.resolveInt(0, arrI, arrT);
                                int h = this.resolveInt(1, arrI, arrT);
                                int dir = this.resolveInt(2, arrI, arrT);
                                this.host.setPosition(w, h, dir);
                                break;
                            }
                            case 28: {
                                int target = this.resolveInt(0, arrI, arrT);
                                int idx = this.resolveLiteral(1, arrI, arrT);
                                this.intVars[idx] = this.host.isAlive(target) ? 1 : 0;
                                break;
                            }
                            case 30: {
                                int v1 = this.resolveInt(0, arrI, arrT);
                                int v2 = this.resolveInt(1, arrI, arrT);
                                int v3 = this.resolveInt(2, arrI, arrT);
                                this.host.alignTo(v1, v2, v3);
                                break;
                            }
                            case 31: {
                                String text = this.resolveString(1, arrI, arrS, arrT);
                                this.host.showMessage(text);
                                break;
                            }
                            case 39: {
                                int a = this.resolveInt(0, arrI, arrT);
                                int b = this.resolveInt(1, arrI, arrT);
                                int c = this.resolveInt(2, arrI, arrT);
                                int d = this.resolveInt(3, arrI, arrT);
                                int e = this.resolveInt(4, arrI, arrT);
                                this.host.scroll(a, b, c, d, e);
                                break;
                            }
                            case 40: {
                                int idx = this.resolveLiteral(0, arrI, arrT);
                                this.intVars[idx] = 1;
                                break;
                            }
                            case 41: {
                                int idx = this.resolveLiteral(0, arrI, arrT);
                                this.intVars[idx] = 0;
                                break;
                            }
                        }
                        return;
                    }
                    case 200: {
                        switch (sub100) {
                            case 4: {
                                int a = this.resolveInt(0, arrI, arrT);
                                int b = this.resolveInt(1, arrI, arrT);
                                int c = this.resolveInt(2, arrI, arrT);
                                this.host.setLayerCell(a, b, c);
                                break;
                            }
                            case 18: {
                                int a = this.resolveInt(0, arrI, arrT);
                                int b = this.resolveInt(1, arrI, arrT);
                                SpriteController host = this.host;
                                Party party = Party.getInstance();
                                SceneManager menu = GameCanvas.getMenu();
                                // A value of 45 also shows a completion message before the stat is
                                // set; every call then resets the menu's triggers.
                                if (b == 45) {
                                    host.showMessage("恭喜通关！");
                                }
                                party.setStat(a, b);
                                menu.resetTriggers();
                                break;
                            }
                            case 19: {
                                int a = this.resolveInt(0, arrI, arrT);
                                int b = this.resolveInt(1, arrI, arrT);
                                int c = this.resolveInt(2, arrI, arrT);
                                int d = this.resolveInt(3, arrI, arrT);
                                int e = this.resolveInt(4, arrI, arrT);
                                this.host.selectItem(a, b, c, d, e);
                                break;
                            }
                            case 23: {
                                int teamSlot = this.resolveInt(0, arrI, arrT);
                                int heroId = this.resolveInt(1, arrI, arrT);
                                Party party = Party.getInstance();
                                // Slot 0 dismisses the hero; any other slot recruits it, and hero
                                // 1 is brought to hero 0's level on joining.
                                if (teamSlot == 0) {
                                    party.dismiss(heroId);
                                    break;
                                }
                                party.recruit(heroId);
                                switch (heroId) {
                                    case 1: {
                                        party.getHero(heroId).setLevel(party.getHero(0).getLevel());
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        return;
                    }
                    case 300: {
                        return;
                    }
                    case 400: {
                        return;
                    }
                    case 500: {
                        return;
                    }
                    case 600: {
                        return;
                    }
                    case 700: {
                        switch (sub100) {
                            case 2: {
                                // Only flags the request; runFrames performs the restart once this
                                // op returns.
                                this.restartRequested = true;
                                return;
                            }
                            case 3: {
                                this.finished = true;
                                return;
                            }
                            case 4: {
                                int fileNo = this.resolveInt(0, arrI, arrT);
                                this.reader = null;
                                this.reader = new ByteCursor();
                                // The number's tens and above select the file and the last digit
                                // is passed to load; 23 loads /res/script2.bin with 3.
                                int a = fileNo / 10;
                                int b = fileNo % 10;
                                String path = new StringBuffer().append("/res/script").append(a).append(".bin").toString();
                                this.reader.load(path, b);
                                // runFrames sees this flag and starts executing the new cursor's
                                // ops from its current position.
                                this.scriptChanged = true;
                                return;
                            }
                            case 5: {
                                // runOps and enclosing branches stop at this flag, and runFrames
                                // returns so the caller can resume later.
                                this.paused = true;
                                return;
                            }
                            case 6: {
                                int nextTurn = this.resolveInt(0, arrI, arrT);
                                BattleManager bm = BattleManager.getInstance();
                                bm.nextTurn(nextTurn);
                                break;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    // 求值一条表达式或赋值语句，条件成立时返回 1，算术表达式返回其结果.
    private int evalCond() {
        // Sub-op -1 is an empty condition that is always true.
        int subop = this.reader.readBytes(1);
        switch (subop) {
            case -1: {
                return 1;
            }
            case 0: {
                // Sub-op 0 stores a string literal into a string variable; like every assignment
                // it returns 0, so it counts as false when used as a condition.
                int idx = this.readInt();
                String text = this.readString();
                this.strVars[idx] = text;
                break;
            }
            case 1: {
                // Arithmetic: a count byte, count operands, then count minus one operator bytes;
                // the value itself is returned, so a mode 0 condition treats any positive result
                // as true.
                int count = this.reader.readBytes(1);
                int[] operands = new int[count];
                int[] ops = new int[count - 1];
                for (int i = 0; i < count; i++) {
                    operands[i] = this.readInt();
                }
                for (int i = 0; i < count - 1; i++) {
                    ops[i] = this.reader.readBytes(1);
                }
                return this.evalArith(operands, ops);
            }
            case 2: {
                int varGroup = this.reader.readBytes(1);
                switch (varGroup) {
                    case 1: {
                        // String assignment: 2-byte destination, one skipped byte, then a source
                        // byte; source 0 reads a 4-byte value and clears the variable only when it
                        // is 0, and source 2 with kind 1 copies another string variable's
                        // reference.
                        int dstIdx = this.reader.readBytes(2);
                        this.reader.readBytes(1);
                        int src = this.reader.readBytes(1);
                        switch (src) {
                            case 0: {
                                if (this.reader.readBytes(4) == 0) {
                                    this.strVars[dstIdx] = null;
                                }
                                break;
                            }
                            case 2: {
                                int srcKind = this.reader.readBytes(1);
                                switch (srcKind) {
                                    case 1: {
                                        int srcIdx = this.reader.readBytes(2);
                                        this.strVars[dstIdx] = this.strVars[srcIdx];
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        // Typed assignment: a type byte (0 int, 1 string, 2 image, 3 sprite), a
                        // 2-byte destination and a count byte that only the int form uses as its
                        // operand count.
                        int varType = this.reader.readBytes(1);
                        int dstIdx = this.reader.readBytes(2);
                        int count = this.reader.readBytes(1);
                        switch (varType) {
                            case 0: {
                                int[] operands = new int[count];
                                int[] ops = new int[count - 1];
                                for (int i = 0; i < count; i++) {
                                    operands[i] = this.readInt();
                                }
                                for (int i = 0; i < count - 1; i++) {
                                    ops[i] = this.reader.readBytes(1);
                                }
                                // Operands {4, 6} with operator {12} store 24 into the
                                // destination.
                                int result = this.evalArith(operands, ops);
                                this.intVars[dstIdx] = result;
                                break;
                            }
                            case 1: {
                                // Source 0 consumes a 4-byte value and sets null whatever it is;
                                // source 2 skips a byte and copies the reference held in another
                                // slot of the same array.
                                int source = this.reader.readBytes(1);
                                switch (source) {
                                    case 0: {
                                        this.reader.readBytes(4);
                                        this.strVars[dstIdx] = null;
                                        break;
                                    }
                                    case 2: {
                                        this.reader.readBytes(1);
                                        int srcIdx = this.reader.readBytes(2);
                                        this.strVars[dstIdx] = this.strVars[srcIdx];
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                int source = this.reader.readBytes(1);
                                switch (source) {
                                    case 0: {
                                        this.reader.readBytes(4);
                                        this.images[dstIdx] = null;
                                        break;
                                    }
                                    case 2: {
                                        this.reader.readBytes(1);
                                        int srcIdx = this.reader.readBytes(2);
                                        this.images[dstIdx] = this.images[srcIdx];
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3: {
                                int source = this.reader.readBytes(1);
                                switch (source) {
                                    case 0: {
                                        this.reader.readBytes(4);
                                        this.sprites[dstIdx] = null;
                                        break;
                                    }
                                    case 2: {
                                        this.reader.readBytes(1);
                                        int srcIdx = this.reader.readBytes(2);
                                        this.sprites[dstIdx] = this.sprites[srcIdx];
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {
                // Comparison: operand, comparator byte, operand; codes 0 to 5 are >, <, >=, <=, ==
                // and !=, so 3 with code 2 against 3 yields 1, and an unknown code yields 0.
                int left = this.readInt();
                int cmp = this.reader.readBytes(1);
                int right = this.readInt();
                switch (cmp) {
                    case 0: {
                        if (left > right) {
                            return 1;
                        }
                        return 0;
                    }
                    case 1: {
                        if (left < right) {
                            return 1;
                        }
                        return 0;
                    }
                    case 2: {
                        if (left >= right) {
                            return 1;
                        }
                        return 0;
                    }
                    case 3: {
                        if (left <= right) {
                            return 1;
                        }
                        return 0;
                    }
                    case 4: {
                        if (left == right) {
                            return 1;
                        }
                        return 0;
                    }
                    case 5: {
                        if (left != right) {
                            return 1;
                        }
                        return 0;
                    }
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Reads one operand: kind 0 is a 4-byte literal, kind 2 a variable reference, and any other
     * kind returns -1 after reading only the kind byte.
     */
    private int readInt() {
        int kind = this.reader.readBytes(1);
        switch (kind) {
            case 0: {
                int literal = this.reader.readBytes(4);
                return literal;
            }
            case 2: {
                int value = 0;
                int source = this.reader.readBytes(1);
                switch (source) {
                    case 0: {
                        // Source 0 yields the int variable's value; sources 1 to 3 yield the
                        // 2-byte index itself rather than a value.
                        int idx = this.reader.readBytes(2);
                        value = this.intVars[idx];
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        value = this.reader.readBytes(2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return value;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Kind 1 reads a UTF string from the cursor; any other kind returns null after consuming only
     * the kind byte.
     */
    private String readString() {
        int kind = this.reader.readBytes(1);
        switch (kind) {
            case 1: {
                return this.reader.readUTF();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Applies operators strictly left to right with no precedence, each consuming the next
     * operand; {2, 3, 4} with {10, 12} gives (2+3)*4 = 20. Codes 10 to 14 are +, -, *, / and %, an
     * unknown code consumes no operand, and a zero divisor for 13 or 14 throws ArithmeticException
     * as Java integer division does.
     */
    private int evalArith(int[] operands, int[] ops) {
        int result = 0;
        int idx = 1;
        int count = ops.length;

        result = operands[0];
        for (int i = 0; i < count; i++) {
            int op = ops[i];
            switch (op) {
                case 10: {
                    result += operands[idx++];
                    break;
                }
                case 11: {
                    result -= operands[idx++];
                    break;
                }
                case 12: {
                    result *= operands[idx++];
                    break;
                }
                case 13: {
                    result /= operands[idx++];
                    break;
                }
                case 14: {
                    result %= operands[idx++];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns argument n by walking the kinds of arguments 0 to n to find its offset in rawValues,
     * since variable references take two slots, numeric arguments one and strings none. With tags
     * {2, 0, 2} and rawValues {5, 0, 7, 9}, n 1 reads intVars[7] and n 2 gives 9. A reference
     * reads intVars only when its source byte is 0.
     */
    private int resolveInt(int n, int[] rawValues, int[] tags) {
        int vi = 0;
        int result = 0;
        for (int i = 0; i <= n; i++) {
            int kind = tags[i];
            switch (kind) {
                case 0: {
                    int src = rawValues[vi];
                    if (src == 0) {
                        result = this.intVars[rawValues[vi + 1]];
                    }
                    vi += 2;
                    break;
                }
                case 2: {
                    result = rawValues[vi++];
                    break;
                }
                case 3: {
                    result = rawValues[vi++];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same walk as resolveInt, but a variable reference yields its index instead of the variable's
     * value; with the tags above n 1 gives 7.
     */
    private int resolveLiteral(int n, int[] rawValues, int[] tags) {
        int vi = 0;
        int result = 0;
        for (int i = 0; i <= n; i++) {
            int kind = tags[i];
            switch (kind) {
                case 0: {
                    result = rawValues[vi + 1];
                    vi += 2;
                    break;
                }
                case 2: {
                    result = rawValues[vi++];
                    break;
                }
                case 3: {
                    result = rawValues[vi++];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Walks the kinds of arguments 0 and 1 only, whatever n is, advancing through rawValues and
     * stringEach, and returns the later string found: a literal, or a string variable when a
     * reference's source byte is 1; with no string it returns null.
     */
    private String resolveString(int n, int[] rawValues, String[] stringEach, int[] tags) {
        int vi = 0;
        int si = 0;
        String result = null;
        for (int i = 0; i <= 1; i++) {
            int kind = tags[i];
            switch (kind) {
                case 0: {
                    int src = rawValues[vi];
                    if (src == 1) {
                        result = this.strVars[rawValues[vi + 1]];
                    }
                    vi += 2;
                    break;
                }
                case 1: {
                    result = stringEach[si++];
                    break;
                }
                case 2: {
                    vi++;
                    break;
                }
                case 3: {
                    vi++;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runnable entry that executes one op block starting at the cursor's current position.
     */
    public final void run() {
        this.runOps();
    }

    /**
     * Pops the top frame, moves the cursor to its position and runs the remaining ops of that
     * block from the stored index; does nothing when the stack is empty.
     */
    public final void runFrames() {
        if (this.frames.isEmpty()) {
            return;
        }
        ValueSlots slots = this.popFrame();
        int pos = slots.get(0);
        int count = slots.get(2);
        int index = slots.get(3);
        this.reader.setPos(pos);
        // Each op gets its own frame recording its start position, the block's count and its index
        // before running, so if it pauses the frame stays on the stack and the next call
        // re-executes that same op from its first byte.
        for (int i = index; i < count; i++) {
            ValueSlots slot = this.newFrame(1);
            int opPos = this.reader.getPos();
            slot.set(0, opPos);
            slot.set(2, count);
            slot.set(3, i);
            this.pushFrame(slot);
            this.runOp();
            if (this.paused) {
                this.paused = false;
                this.reader.setPos(pos);
                return;
            }
            if (this.finished) {
                return;
            }
            // After command 700/4 the loop starts over on the new cursor: the op count is read
            // from it and i is set to -1 so the increment makes it 0.
            if (this.scriptChanged) {
                this.scriptChanged = false;
                i = -1;
                count = this.reader.readBytes(4);
                this.popFrame();
                continue;
            }
            // restart clears the stack, including this op's frame, and pushes a fresh root frame,
            // so the next call starts the script from the top.
            if (this.restartRequested) {
                this.restartRequested = false;
                this.restart(false);
                return;
            }
            // A completed op's frame is discarded before the next op pushes its own.
            this.popFrame();
        }
    }

    private void pushFrame(ValueSlots frame) {
        this.frames.push(frame);
    }

    private ValueSlots popFrame() {
        ValueSlots popped = (ValueSlots) this.frames.pop();
        return popped;
    }

    /**
     * Frame type 0 marks the root frame from restart and type 1 a per-op frame from runFrames.
     */
    private ValueSlots newFrame(int frameType) {
        return new ValueSlots(frameType);
    }
}
