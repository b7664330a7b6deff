package com.obvilio.script;

import java.util.Vector;

import com.obvilio.engine.GameUtil;

/**
 * The commands of one level script: entry id of a packed text file, one command per CR LF line.
 */
public final class ScriptList {
    private Vector commands = new Vector();

    public ScriptList() {
    }

    public final void load(String path, int id) {
        this.commands.removeAllElements();
        String text = GameUtil.readString(path, id);
        String line;
        for (int i = 0; (line = GameUtil.nextEntry(text, i)) != null; i++) {
            if (line.length() > 0) {
                this.commands.addElement(new ScriptCommand(line));
            }
        }
    }

    public final int size() {
        return this.commands.size();
    }

    public final ScriptCommand get(int i) {
        return (ScriptCommand) this.commands.elementAt(i);
    }
}
