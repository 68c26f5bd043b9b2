/*
 * Describes an inventory item read from a binary stream and drawn as one 16-by-16 cell of a shared
 * icon sheet. Static fields hold that sheet and its grid size. They are set by loadCurrentIcon,
 * which must run before draw divides by cellsWide. qualityColor maps an item's quality to a color,
 * and the static tables hold attribute labels and a display order.
 */
package com.game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {
    public static short iconImageId;
    public static int cellsWide;
    public static int cellsHigh;
    public static Image icon;
    static final String[] attributeNames;
    static final int[] attributeOrder;
    public static int cellWidth;
    public static int cellHeight;
    public String name = "\u65b0\u7269\u54c1";
    public String description = "\u7269\u54c1\u63cf\u8ff0";
    public short iconIndex;
    public int category;
    public byte[] attributeData = new byte[2];
    public short id;
    public int price;
    public int requiredLevel;
    public int quality;
    public int rarity;

    /**
     * Qualities 0 to 4 each return a fixed RGB value, and any other quality returns 0.
     */
    public static int qualityColor(Item item) {
        int c = 0;
        switch (item.quality) {
            case 0: {
                c = 6580836;
                break;
            }
            case 1: {
                c = 3711786;
                break;
            }
            case 2: {
                c = 5732799;
                break;
            }
            case 3: {
                c = 14594323;
                break;
            }
            case 4: {
                c = 14571931;
            }
        }
        return c;
    }

    public static void loadCurrentIcon() {
        iconImageId = 111;
        icon = ImageBank.getInstance().getImage(iconImageId);
        // Only whole cells count: a 100-pixel-wide sheet gives 6 columns, and its last 4 pixels
        // are never drawn.
        cellsWide = icon.getWidth() / cellWidth;
        cellsHigh = icon.getHeight() / cellHeight;
    }

    /**
     * Field order follows the stream layout, and single bytes are read unsigned, giving 0 to 255.
     * Attribute shorts are written back out as big-endian pairs, so 3 attributes yield a 6-byte
     * attributeData. On failure the error is printed and fields already read keep their new
     * values.
     */
    public final void readFrom(DataInputStream in) {
        try {
            this.iconIndex = in.readShort();
            this.category = in.readByte() & 0xFF;
            this.id = in.readShort();
            this.price = in.readInt();
            this.requiredLevel = in.readShort();
            this.quality = in.readByte() & 0xFF;
            this.rarity = in.readByte() & 0xFF;
            this.name = in.readUTF();
            this.description = in.readUTF();
            short nAttr = in.readShort();
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(ba);
            for (int i = 0; i < nAttr; ++i) {
                short v = in.readShort();
                dos.writeShort(v);
            }
            this.attributeData = ba.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // With cellsWide 8, iconIndex 19 is column 3, row 2, drawn from source pixel (48, 32).
        int col = this.iconIndex % cellsWide;
        int row = this.iconIndex / cellsWide;
        ResourceUtil.drawImagePart(g, icon, x, y, col * Item.cellWidth, row * Item.cellHeight, Item.cellWidth, Item.cellHeight);
    }

    public final boolean isConsumable() {
        return this.category == 0 || this.category == 10;
    }

    static {
        attributeNames = new String[] {
            "\u529b\u91cf+", "\u654f\u6377+", "\u8010\u529b+", "\u4f53\u529b+",
            "\u653b\u51fb\u529b+", "\u66b4\u51fb\u7387+", "\u589e\u52a0\u6700\u5927HP",
            "\u9632\u5fa1\u529b+", "\u6062\u590dHp", "\u5347\u7ea7\u529f\u80fd",
            "\u5957\u88c5\u5c5e\u6027", "\u589e\u52a0\u6240\u6709\u5c5e\u6027\u767e\u5206\u6bd4",
            "\u589e\u52a0\u6280\u80fd\u4f24\u5bb3\u767e\u5206\u6bd4",
            "\u589e\u52a0\u9632\u5fa1\u529b\u767e\u5206\u6bd4",
            "\u589e\u52a0\u751f\u547d\u4e0a\u9650\u767e\u5206\u6bd4",
            "\u589e\u52a0\u653b\u51fb\u529b\u767e\u5206\u6bd4", "\u5957\u88c5\u5f52\u5c5e",
            "\u66f4\u6539\u6b66\u5668\u56fe\u7247"};
        // Lists indexes 4 and 7 first, then the rest in ascending order.
        attributeOrder = new int[] {4, 7, 0, 1, 2, 3, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        cellWidth = 16;
        cellHeight = 16;
    }
}
