/*
 * Holds one score entry: a short tag under stream tag 0, and score and time ints under tags 1 and
 * 2. The second constructor fills all three fields at once. The no-argument one zeroes them, which
 * is the state readFrom expects before decoding.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.HexUtil;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;

public final class ScoreRecord extends TaggedStruct
{

    public short tag;
    public int score;
    public int time;

    public ScoreRecord()
    {
        tag = 0;
        score = 0;
        time = 0;
    }

    /**
     * The parameters are stored as given, with no range check. For example, new
     * ScoreRecord((short) 1, 500, 60) writes 1, 500 and 60 under tags 0, 1 and 2.
     */
    public ScoreRecord(short tag, int score, int time)
    {
        this.tag = tag;
        this.score = score;
        this.time = time;
    }

    /**
     * score and time pass their current values into readInt. Those are 0 after the no-argument
     * constructor, but are the constructor arguments if the three-argument form was used.
     */
    @Override
    public final void readFrom(TaggedReader input)
    {
        tag = input.readShort(0);
        score = input.readInt(score, 1, true);
        time = input.readInt(time, 2, true);
    }

    @Override
    public final void writeTo(TaggedWriter output)
    {
        output.writeShort(tag, 0);
        output.writeInt(score, 1);
        output.writeInt(time, 2);
    }

    /**
     * time is printed under the label "getTime", so text output shows that label rather than the
     * field name.
     */
    @Override
    public final void appendTo(StringBuilder builder, int level)
    {
        StructPrinter printer = new StructPrinter(builder, level);
        printer.printShort(tag, "tag");
        printer.printInt(score, "score");
        printer.printInt(time, "getTime");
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
        ScoreRecord other = (ScoreRecord)obj;
        return HexUtil.isSameShort(tag, other.tag) && HexUtil.isSameInt(score, other.score) && HexUtil.isSameInt(time, other.time);
    }
}
