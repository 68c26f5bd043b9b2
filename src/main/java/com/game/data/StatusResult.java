/*
 * Holds a status int under tag 0 and an errMsg string under tag 1. errMsg is read with the flag
 * set to false, and writeTo leaves tag 1 out entirely when errMsg is null. A status-only message
 * therefore round-trips as a single tag.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class StatusResult extends TaggedStruct
{

    public int status;
    public String errMsg;

    public StatusResult()
    {
        status = 0;
        errMsg = "";
    }

    /**
     * errMsg uses false as the second argument, unlike the string reads in the other classes here,
     * which all pass true.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        status = input.readInt(status, 0, true);
        errMsg = input.readString(1, false);
    }

    /**
     * When errMsg is null, only tag 0 is written. A reader then sees no tag 1 and falls back to
     * readString's handling of a missing field.
     */
    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeInt(status, 0);
        if(errMsg != null)
            output.writeString(errMsg, 1);
    }

    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printInt(status, "status");
        printer.printString(errMsg, "errMsg");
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
     * errMsg is compared through HexUtil.isSameObject, so a null errMsg on both sides is passed to
     * that same check.
     */
    @Override
    public final boolean equals(Object obj)
    {
        StatusResult other = (StatusResult)obj;
        return HexUtil.isSameInt(status, other.status) && HexUtil.isSameObject(errMsg, other.errMsg);
    }
}
