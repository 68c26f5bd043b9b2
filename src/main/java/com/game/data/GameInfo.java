/*
 * Carries the five shared identity fields (uin, cpId, gameId, version, gameKey) under tags 0 to 4,
 * without any extra payload field. readFrom, writeTo, appendTo and equals each go through the
 * fields in that same tag order. Only cpId and gameId have setters, so uin, version and gameKey
 * are changed by assigning the public fields directly.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class GameInfo extends TaggedStruct
{

    public String uin;
    public int cpId;
    public int gameId;
    public String version;
    public String gameKey;

    public GameInfo()
    {
        uin = "";
        cpId = 0;
        gameId = 0;
        version = "";
        gameKey = "";
    }

    public final void setCpId(int value)
    {
        cpId = value;
    }

    /**
     * Reads tags 0 to 4 in the same order writeTo emits them. The two int reads receive the
     * fields' current values, which are 0 after construction.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        uin = input.readString(0, true);
        cpId = input.readInt(cpId, 1, true);
        gameId = input.readInt(gameId, 2, true);
        version = input.readString(3, true);
        gameKey = input.readString(4, true);
    }

    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeString(uin, 0);
        output.writeInt(cpId, 1);
        output.writeInt(gameId, 2);
        output.writeString(version, 3);
        output.writeString(gameKey, 4);
    }

    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printString(uin, "uin");
        printer.printInt(cpId, "cpId");
        printer.printInt(gameId, "gameId");
        printer.printString(version, "version");
        printer.printString(gameKey, "gameKey");
    }

    public final void setGameId(int value)
    {
        gameId = value;
    }

    /**
     * Returns whatever super.clone() produces. On CloneNotSupportedException, null is returned
     * when assertions are off.
     */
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
     * Checks all five fields through HexUtil, string fields by object comparison and ints by
     * value, after casting the argument to GameInfo.
     */
    @Override
    public final boolean equals(Object obj)
    {
        GameInfo other = (GameInfo)obj;
        return HexUtil.isSameObject(uin, other.uin) && HexUtil.isSameInt(cpId, other.cpId) && HexUtil.isSameInt(gameId, other.gameId) && HexUtil.isSameObject(version, other.version) && HexUtil.isSameObject(gameKey, other.gameKey);
    }
}
