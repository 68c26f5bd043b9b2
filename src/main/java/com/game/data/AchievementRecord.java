/*
 * Holds one achievement entry, an id and a time value, and carries it through the tagged stream
 * format. writeTo puts achId under tag 0 and getTime under tag 1, readFrom reads the same tags
 * back into the same fields, and appendTo prints both.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;

public final class AchievementRecord extends TaggedStruct {

    public short achId = 0;

    public int getTime = 0;

    public AchievementRecord() {
    }

    public AchievementRecord(short achId, int getTime) {
        this.achId = achId;
        this.getTime = getTime;
    }

    public Object clone() {
        Object o = null;
        try {
            // Returns null if super.clone refuses; the assert trips only when assertions are
            // enabled.
            o = super.clone();
        } catch (CloneNotSupportedException ex) {
            assert false;
        }
        return o;
    }

    @Override
    public void appendTo(StringBuilder _os, int _level) {
        StructPrinter _ds = new StructPrinter(_os, _level);
        _ds.printShort(achId, "achId");
        _ds.printInt(getTime, "getTime");
    }

    public boolean equals(Object o) {
        // Expects a non-null AchievementRecord; any other argument fails in the cast or in the
        // field access.
        AchievementRecord other = (AchievementRecord) o;
        return (HexUtil.isSameShort(achId, other.achId))
                && (HexUtil.isSameInt(getTime, other.getTime));
    }

    @Override
    public void readFrom(TaggedReader _is) {
        achId = _is.readShort(0);
        // The int read gets the field's current value along with the tag; the short read above
        // gets the tag alone.
        getTime = _is.readInt(getTime, 1, true);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        _os.writeShort(achId, 0);
        _os.writeInt(getTime, 1);
    }
}
