/*
 * Carries the identification fields under tags 0 to 4, plus a nested LocationInfo under tag 5, in
 * the tagged stream format. writeTo emits the fields in tag order, and readFrom reads them back,
 * decoding the nested struct through readStruct with a shared template instance. appendTo prints
 * the same fields, with the location as a nested struct.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;

public final class GpsReport extends TaggedStruct {

    public String uin = "";

    public void setUin(String uin) {
        this.uin = uin;
    }

    public int cpId = 0;

    public void setCpId(int cpId) {
        this.cpId = cpId;
    }

    public int gameId = 0;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String version = "";

    public void setVersion(String version) {
        this.version = version;
    }
    
    public String gameKey = "";

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }
    
    public LocationInfo gpsInfo = null;

    public void setGpsInfo(LocationInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    public GpsReport() {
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
        _ds.printString(uin, "uin");
        _ds.printInt(cpId, "cpId");
        _ds.printInt(gameId, "gameId");
        _ds.printString(version, "version");
        _ds.printString(gameKey, "gameKey");
        _ds.printStruct(gpsInfo, "gpsInfo");
    }

    public boolean equals(Object o) {
        // Casts without a type check; gpsInfo is compared through HexUtil.isSameObject like the other fields.
        GpsReport other = (GpsReport) o;
        return (HexUtil.isSameObject(uin, other.uin))
                && (HexUtil.isSameInt(cpId, other.cpId))
                && (HexUtil.isSameInt(gameId, other.gameId))
                && (HexUtil.isSameObject(version, other.version))
                && (HexUtil.isSameObject(gameKey, other.gameKey))
                && (HexUtil.isSameObject(gpsInfo, other.gpsInfo));
    }

    /**
     * A shared template LocationInfo for readStruct, created on the first read by any GpsReport
     * and reused after that.
     */
    static LocationInfo gpsTemplate;

    @Override
    public void readFrom(TaggedReader _is) {
        uin = _is.readString(0, true);
        // Integer fields pass their current value to the reader along with the tag, while string
        // fields pass only the tag.
        cpId = _is.readInt(cpId, 1, true);
        gameId = _is.readInt(gameId, 2, true);
        version = _is.readString(3, true);
        gameKey = _is.readString(4, true);
        if (gpsTemplate == null) {
            gpsTemplate = new LocationInfo();
        }
        // The template is passed for tag 5, and the struct the reader returns replaces gpsInfo.
        gpsInfo = (LocationInfo) _is.readStruct(gpsTemplate, 5);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        _os.writeString(uin, 0);
        _os.writeInt(cpId, 1);
        _os.writeInt(gameId, 2);
        _os.writeString(version, 3);
        _os.writeString(gameKey, 4);
        // gpsInfo is null until setGpsInfo or readFrom fills it, and it is passed to writeStruct
        // as it stands.
        _os.writeStruct(gpsInfo, 5);
    }
}
