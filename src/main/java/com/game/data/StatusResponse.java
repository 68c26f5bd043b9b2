/*
 * Wraps a single integer status under tag 0 of the tagged stream, with reading, writing, printing,
 * cloning and equality all over that one field.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;

public final class StatusResponse extends TaggedStruct {

    public int status = 0;    

    public StatusResponse() {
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
        _ds.printInt(status, "status");
    }

    public boolean equals(Object o) {
        // Expects a non-null StatusResponse; any other argument fails in the cast or in the field
        // access.
        StatusResponse other = (StatusResponse) o;
        return (HexUtil.isSameInt(status, other.status));
    }

    @Override
    public void readFrom(TaggedReader _is) {
        // The current status is passed to the reader along with tag 0, and the value read replaces
        // it.
        status = _is.readInt(status, 0, true);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        _os.writeInt(status, 0);
    }
}
