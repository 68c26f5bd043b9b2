/*
 * Decodes and encodes a result made of two maps and a status int: a string-to-integer map under
 * tag 0, a string-to-string map under tag 1 and status under tag 2. The maps start as null and are
 * filled only by readFrom or by assigning the public fields. readFrom builds two static sample
 * maps on its first call and then reuses them for every instance.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

import java.util.HashMap;
import java.util.Map;

public final class MapResult extends TaggedStruct
{

    /**
     * These are shared by all instances and are created lazily inside readFrom, not at class load.
     */
    static Map intTemplate;
    static Map stringTemplate;
    public Map intValues = null;
    public Map stringValues = null;
    public int status;

    public MapResult()
    {
        status = 0;
    }

    @Override
    public final void readFrom(TaggedReader input)
    {
        // Sample maps tell the reader which key and value types to decode
        if(intTemplate == null)
        {
            intTemplate = new HashMap();
            // The single entry's key "" and value 0 are used only for their types, a String key
            // and an Integer value. The entry itself is never used as data.
            intTemplate.put("", Integer.valueOf(0));
        }
        intValues = input.readMap(intTemplate, 0);
        if(stringTemplate == null)
        {
            stringTemplate = new HashMap();
            // Both key and value here are Strings, so tag 1 is decoded as a string-to-string map.
            stringTemplate.put("", "");
        }
        stringValues = input.readMap(stringTemplate, 1);
        status = input.readInt(status, 2, true);
    }

    /**
     * intValues and stringValues are passed as they are. On an object never filled by readFrom
     * they are still null.
     */
    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeMap(intValues, 0);
        output.writeMap(stringValues, 1);
        output.writeInt(status, 2);
    }

    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printMap(intValues, "iValues");
        printer.printMap(stringValues, "sValues");
        printer.printInt(status, "status");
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

    @Override
    public final boolean equals(Object obj)
    {
        MapResult other = (MapResult)obj;
        return HexUtil.isSameObject(intValues, other.intValues) && HexUtil.isSameObject(stringValues, other.stringValues) && HexUtil.isSameInt(status, other.status);
    }

}
