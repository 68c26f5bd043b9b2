package com.game.data;

import com.game.serial.core.StructPrinter;
import com.game.serial.core.StructUtil;
import com.game.serial.core.TagInputStream;
import com.game.serial.core.TagOutputStream;
import com.game.serial.core.TaggedStruct;

/**
 * Same layout as the game info struct with a required bugInfo string at tag 5.
 */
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

    public final void setCpId(int i)
    {
        cpId = i;
    }

    @Override
    public final void readFrom(TagInputStream input)
    {
        uin = input.readString(0, true);
        cpId = input.readInt(cpId, 1, true);
        gameId = input.readInt(gameId, 2, true);
        version = input.readString(3, true);
        gameKey = input.readString(4, true);
        // Required on read; a report missing tag 5 does not satisfy this struct.
        bugInfo = input.readString(5, true);
    }

    @Override
    public final void writeTo(TagOutputStream output)
    {
        // No null checks; all strings must be non-null when writing, so setters should not receive
        // null.
        output.writeString(uin, 0);
        output.writeInt(cpId, 1);
        output.writeInt(gameId, 2);
        output.writeString(version, 3);
        output.writeString(gameKey, 4);
        output.writeString(bugInfo, 5);
    }

    public final void setUin(String s)
    {
        uin = s;
    }

    @Override
    public final void display(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printString(uin, "uin");
        printer.printInt(cpId, "cpId");
        printer.printInt(gameId, "gameId");
        printer.printString(version, "version");
        printer.printString(gameKey, "gameKey");
        printer.printString(bugInfo, "bugInfo");
    }

    public final void setGameId(int i)
    {
        gameId = i;
    }

    public final void setVersion(String s)
    {
        version = s;
    }

    public final void setGameKey(String s)
    {
        gameKey = s;
    }

    @Override
    public final Object clone()
    {
        Object obj = null;
        try
        {
            obj = super.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            assert false;
        }
        return obj;
    }

    public final void setBugInfo(String s)
    {
        bugInfo = s;
    }

    @Override
    public final boolean equals(Object obj)
    {
        BugReport bugreport = (BugReport)obj;
        return StructUtil.objectsEqual(uin, bugreport.uin) && StructUtil.intsEqual(cpId, bugreport.cpId) && StructUtil.intsEqual(gameId, bugreport.gameId) && StructUtil.objectsEqual(version, bugreport.version) && StructUtil.objectsEqual(gameKey, bugreport.gameKey) && StructUtil.objectsEqual(bugInfo, bugreport.bugInfo);
    }
}
