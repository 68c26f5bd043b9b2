/*
 * Holds a short id, a short stat and a msg string under tags 0 to 2, read and written in that
 * order. Values are set only by readFrom or by assigning the public fields, since the getters have
 * no matching setters. appendTo prints msg under the label "mgs".
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class RecordResult extends TaggedStruct
{

    public short id;
    public short stat;
    public String msg;

    public RecordResult()
    {
        id = 0;
        stat = 0;
        msg = "";
    }

    public final short getId()
    {
        return id;
    }

    /**
     * Both shorts are read by tag alone. msg is read with the same flag value used by the other
     * string reads in these classes.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        id = input.readShort(0);
        stat = input.readShort(1);
        msg = input.readString(2, true);
    }

    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeShort(id, 0);
        output.writeShort(stat, 1);
        output.writeString(msg, 2);
    }

    /**
     * The third printed label is "mgs", not the field name, so printed output shows msg under that
     * label.
     */
    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printShort(id, "id");
        printer.printShort(stat, "stat");
        printer.printString(msg, "mgs");
    }

    public final short getStat()
    {
        return stat;
    }

    public final String getMsg()
    {
        return msg;
    }

    @Override
    public final Object clone()
    {
        Object obj = null;
        try
        {
            obj = super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            assert false;
        }
        return obj;
    }

    /**
     * Equality requires id, stat and msg all to match, with msg compared through
     * HexUtil.isSameObject.
     */
    @Override
    public final boolean equals(Object obj)
    {
        RecordResult other = (RecordResult)obj;
        return HexUtil.isSameShort(id, other.id) && HexUtil.isSameShort(stat, other.stat) && HexUtil.isSameObject(msg, other.msg);
    }
}
