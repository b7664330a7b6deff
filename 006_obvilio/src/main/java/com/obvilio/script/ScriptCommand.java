package com.obvilio.script;

/**
 * One line of a level script: a command name, then either numbers or a text.
 */
public final class ScriptCommand {
    private String name;
    private int[] args;
    private String text;

    ScriptCommand(String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            this.name = line;
            this.text = "";
        } else {
            this.name = line.substring(0, space);
            this.text = line.substring(space + 1);
        }
    }

    public final String getName() {
        return this.name;
    }

    // The text read as space-separated numbers; a word that is not a number ends the list.
    public final int[] getArgs() {
        if (this.args == null) {
            int[] buffer = new int[this.text.length() / 2 + 1];
            int count = 0;
            int start = 0;
            try {
                while (start < this.text.length()) {
                    int end = this.text.indexOf(' ', start);
                    if (end < 0) {
                        end = this.text.length();
                    }
                    if (end > start) {
                        buffer[count] = Integer.parseInt(this.text.substring(start, end));
                        count++;
                    }
                    start = end + 1;
                }
            } catch (NumberFormatException e) {
                // The text is not a list of numbers.
            }
            this.args = new int[count];
            System.arraycopy(buffer, 0, this.args, 0, count);
        }
        return this.args;
    }

    public final String getText() {
        return this.text;
    }
}
