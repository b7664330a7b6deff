/*
 * Loads and holds two lookup tables of item and text records read from /res/data.bin, keyed by the
 * record ids stored in the file. getInstance builds the single instance on first use through init,
 * which fills the item table first and then the text table. Each load swaps in its new table only
 * after every entry has been read, so a failed load leaves that table empty.
 */
package com.obvilio.data;

import com.obvilio.resource.ResourceUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class GameData {
    private static GameData instance;

    private Hashtable itemInfos;
    private Hashtable textInfos;

    private GameData() {
        this.itemInfos = new Hashtable();
        this.textInfos = new Hashtable();
    }

    public static final GameData getInstance() {
        if (instance == null)
            init();

        return instance;
    }

    public final ItemInfo getItemInfo(int id) {
        // Keys are Integers of the signed byte id, so an id byte 0xC8 in the file is stored under
        // -56, not 200. An unknown id gives null.
        return (ItemInfo) this.itemInfos.get(new Integer(id));
    }

    public final int getItemInfoCount() {
        return this.itemInfos.size();
    }

    public final TextInfo getTextInfo(int id) {
        return (TextInfo) this.textInfos.get(new Integer(id));
    }

    /**
     * Returns the live table, not a copy, so any change a caller makes is seen by every user of
     * the instance.
     */
    public final Hashtable getTextInfos() {
        return this.textInfos;
    }

    public final int getTextInfoCount() {
        return this.textInfos.size();
    }

    /**
     * Does nothing once an instance exists. The instance is assigned before loading, so
     * getInstance still returns it if a load fails.
     */
    public static final void init() {
        if (instance != null)
            return;

        instance = new GameData();
        try {
            instance.loadItemInfos();
            instance.loadTextInfos();
        } catch (Exception e) {
        }
    }

    private final void loadItemInfos() {
        InputStream service = null;
        try {
            service = ResourceUtil.openStream(
                            "/res/data.bin", 0);
            DataInputStream dis = new DataInputStream(service);
            // The count is a signed byte, so a value above 127 reads as negative and the loop
            // below runs zero times.
            byte size = dis.readByte();
            Hashtable infos = new Hashtable();
            for (int i = 0; i < size; i++) {
                byte id = dis.readByte();
                ItemInfo info = ItemInfo.read(dis);
                infos.put(new Integer(id), info);
            }

            this.itemInfos = infos;
        } catch (Exception e) {
        } finally {
            closeQuietly(service);
        }
    }

    private final void loadTextInfos() {
        InputStream service = null;
        try {
            service = ResourceUtil.openStream(
                            "/res/data.bin", 1);
            DataInputStream dis = new DataInputStream(service);

            byte size = dis.readByte();

            Hashtable infos = new Hashtable();
            for (int i = 0; i < size; i++) {
                byte id = dis.readByte();
                TextInfo info = TextInfo.read(dis);
                infos.put(new Integer(id), info);
            }

            this.textInfos = infos;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(service);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (Exception ex) {
        }
    }

}
