/*
 * Holds session details sent as seven tagged fields: version, url, sid, uin, nickName and
 * welcomeMsg strings under tags 0 to 5, then a status int under tag 6. The first five strings are
 * read with the flag true. welcomeMsg and status are read with it false. writeTo omits welcomeMsg
 * when it is null but always writes status. There are no setters, so fields are changed through
 * the public members.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class WelcomeInfo extends TaggedStruct
{

    public String version;
    public String url;
    public String sid;
    public String uin;
    public String nickName;
    public String welcomeMsg;
    public int status;

    public WelcomeInfo()
    {
        version = "";
        url = "";
        sid = "";
        uin = "";
        nickName = "";
        welcomeMsg = "";
        status = 0;
    }

    /**
     * Tags 5 and 6 use false as the second argument while tags 0 to 4 use true. status also
     * receives its current value, 0 after construction.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        version = input.readString(0, true);
        url = input.readString(1, true);
        sid = input.readString(2, true);
        uin = input.readString(3, true);
        nickName = input.readString(4, true);
        welcomeMsg = input.readString(5, false);
        status = input.readInt(status, 6, false);
    }

    /**
     * Only welcomeMsg is guarded. Tag 6 is written even when tag 5 was skipped, so the output can
     * jump from tag 4 straight to tag 6.
     */
    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeString(version, 0);
        output.writeString(url, 1);
        output.writeString(sid, 2);
        output.writeString(uin, 3);
        output.writeString(nickName, 4);
        if(welcomeMsg != null)
            output.writeString(welcomeMsg, 5);
        output.writeInt(status, 6);
    }

    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printString(version, "version");
        printer.printString(url, "url");
        printer.printString(sid, "sid");
        printer.printString(uin, "uin");
        printer.printString(nickName, "nickName");
        printer.printString(welcomeMsg, "welcomeMsg");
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

    /**
     * All seven fields take part, with the six strings going through isSameObject and status
     * through isSameInt.
     */
    @Override
    public final boolean equals(Object obj)
    {
        WelcomeInfo other = (WelcomeInfo)obj;
        return HexUtil.isSameObject(version, other.version) && HexUtil.isSameObject(url, other.url) && HexUtil.isSameObject(sid, other.sid) && HexUtil.isSameObject(uin, other.uin) && HexUtil.isSameObject(nickName, other.nickName) && HexUtil.isSameObject(welcomeMsg, other.welcomeMsg) && HexUtil.isSameInt(status, other.status);
    }
}
