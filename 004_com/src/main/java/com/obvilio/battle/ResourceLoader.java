/*
 * Runs a list of script interpreters one after another, each built over its own byte cursor and
 * restarted at construction. finishLoading is meant to be polled: it runs frames of the current
 * interpreter and returns while that one is not done. After the last one finishes it releases all
 * of them and stops the BattleManager.
 */
package com.obvilio.battle;

import com.obvilio.script.ByteCursor;
import com.obvilio.script.ScriptInterpreter;
import com.obvilio.script.SpriteController;

final class ResourceLoader {
    ScriptInterpreter[] loaders;
    int index;
    int pendingIndex;
    boolean needRelease;

    public final void finishLoading() {
        while (this.index < this.loaders.length) {
            final ScriptInterpreter scriptInterpreter = this.loaders[this.index];
            scriptInterpreter.runFrames();
            if (!scriptInterpreter.isDone()) {
                return;
            }
            // Restarts the interpreter at pendingIndex once, when the flag is set, and then clears
            // the flag.
            if (this.needRelease) {
                this.loaders[this.pendingIndex].restart(false);
                this.needRelease = false;
            }
            ++this.index;
        }
        for (int length = this.loaders.length, i = 0; i < length; ++i) {
            this.loaders[i].release();
            this.loaders[i] = null;
        }
        this.loaders = null;
        BattleManager.getInstance().stop();
    }

    public ResourceLoader(final ByteCursor[] array, final SpriteController spriteController) {
        this.index = 0;
        this.needRelease = false;
        this.loaders = new ScriptInterpreter[array.length];
        for (int i = 0; i < this.loaders.length; ++i) {
            (this.loaders[i] = new ScriptInterpreter(array[i], spriteController)).restart(false);
        }
    }
}
