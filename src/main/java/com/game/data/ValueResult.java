/*
 * Carries a status int and two strings, value and msg, under tags 0, 1 and 2. readFrom and writeTo
 * use the same tag for each field, and appendTo prints them in the same order. Only status and
 * value have getters. msg is reached through the public field.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class ValueResult extends TaggedStruct
{

    public int status;
    public String value;
    public String msg;

    public ValueResult()
    {
        status = 0;
        value = "";
        msg = "";
    }

    public final int getStatus()
    {
        return status;
    }

    /**
     * All three fields are read with the flag set to true, and status also passes its current
     * value, which is 0 on a new object.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        status = input.readInt(status, 0, true);
        value = input.readString(1, true);
        msg = input.readString(2, true);
    }

    /**
     * Every field is written without a null check. A null value or msg assigned through the public
     * fields is passed on to writeString as is.
     */
    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeInt(status, 0);
        output.writeString(value, 1);
        output.writeString(msg, 2);
    }

    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printInt(status, "status");
        printer.printString(value, "value");
        printer.printString(msg, "msg");
    }

    public final String getValue()
    {
        return value;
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
     * All three fields must match: status by isSameInt, and the two strings by isSameObject.
     */
    @Override
    public final boolean equals(Object obj)
    {
        ValueResult other = (ValueResult)obj;
        return HexUtil.isSameInt(status, other.status) && HexUtil.isSameObject(value, other.value) && HexUtil.isSameObject(msg, other.msg);
    }
}
