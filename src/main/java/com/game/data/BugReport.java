/*
 * Holds a bug report as six fields (a uin string, cpId and gameId ints, and version, gameKey and
 * bugInfo strings) and moves it to and from a tagged stream through the TaggedStruct overrides.
 * Each field is bound to one tag number, 0 to 5. readFrom and writeTo both use that numbering, and
 * appendTo prints the fields in the same order, so a field added or moved must be changed in all
 * three together. The constructor sets every string to empty and every int to zero, so a new
 * report can be filled through the setters and written at once.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class BugReport extends TaggedStruct
{

    public String uin;
    public int cpId;
    public int gameId;
    public String version;
    public String gameKey;
    public String bugInfo;

    public BugReport()
    {
        uin = "";
        cpId = 0;
        gameId = 0;
        version = "";
        gameKey = "";
        bugInfo = "";
    }

    public final void setCpId(int value)
    {
        cpId = value;
    }

    /**
     * Reads tags 0 to 5 in ascending order, matching writeTo. Each int read receives the field's
     * current value as its first argument, which is 0 on a freshly constructed object.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        uin = input.readString(0, true);
        cpId = input.readInt(cpId, 1, true);
        gameId = input.readInt(gameId, 2, true);
        version = input.readString(3, true);
        gameKey = input.readString(4, true);
        bugInfo = input.readString(5, true);
    }

    /**
     * Writes every field unconditionally. A string left null by direct assignment to the public
     * field reaches writeString as null, since no check is made here.
     */
    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeString(uin, 0);
        output.writeInt(cpId, 1);
        output.writeInt(gameId, 2);
        output.writeString(version, 3);
        output.writeString(gameKey, 4);
        output.writeString(bugInfo, 5);
    }

    public final void setUin(String value)
    {
        uin = value;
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
        printer.printString(bugInfo, "bugInfo");
    }

    public final void setGameId(int value)
    {
        gameId = value;
    }

    public final void setVersion(String value)
    {
        version = value;
    }

    public final void setGameKey(String value)
    {
        gameKey = value;
    }

    /**
     * Delegates to super.clone(). If that throws CloneNotSupportedException, obj stays null, so
     * null is returned, or an AssertionError is raised when assertions are enabled.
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

    public final void setBugInfo(String value)
    {
        bugInfo = value;
    }

    @Override
    public final boolean equals(Object obj)
    {
        BugReport other = (BugReport)obj;
        return HexUtil.isSameObject(uin, other.uin) && HexUtil.isSameInt(cpId, other.cpId) && HexUtil.isSameInt(gameId, other.gameId) && HexUtil.isSameObject(version, other.version) && HexUtil.isSameObject(gameKey, other.gameKey) && HexUtil.isSameObject(bugInfo, other.bugInfo);
    }
}
