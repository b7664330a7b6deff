/*
 * Holds one text record decoded from a stream: name and text as modified UTF-8 strings, then group
 * id and sort order as signed bytes.
 */
package com.obvilio.data;

import java.io.DataInputStream;

public final class TextInfo {
    private String name;
    private String text;
    private int groupId;
    private int sortOrder;

    private TextInfo() {
    }

    public final String getName() {
        return this.name;
    }

    public final String getText() {
        return this.text;
    }

    public final int getGroupId() {
        return this.groupId;
    }

    public final int getSortOrder() {
        return this.sortOrder;
    }

    final static TextInfo read(DataInputStream in) {
        TextInfo ti = new TextInfo();
        try {
            ti.name = in.readUTF();
            ti.text = in.readUTF();
            ti.groupId = in.readByte();
            ti.sortOrder = in.readByte();

            // Two 16-bit values follow each record and are read only to move the stream past them,
            // so that the next record starts at the right place.
            in.readShort();
            in.readShort();
        } catch (Exception e) {
        }

        return ti;
    }

}
