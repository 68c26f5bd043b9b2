/*
 * Carries the same six identification fields, under the same tags 0 to 5, as ClientInfo and
 * DeviceInfo, in the tagged stream format. readFrom and writeTo must keep the same tag for each
 * field so that a written record reads back into the same fields. appendTo prints the fields in
 * tag order, and equals compares all six.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;

public final class LoginInfo extends TaggedStruct {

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

    public String deviceId = "";

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public LoginInfo() {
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
        _ds.printString(deviceId, "deviceId");
    }

    public boolean equals(Object o) {
        // Expects a non-null LoginInfo; any other argument fails in the cast or in the field
        // access.
        LoginInfo other = (LoginInfo) o;
        return (HexUtil.isSameObject(uin, other.uin))
                && (HexUtil.isSameInt(cpId, other.cpId))
                && (HexUtil.isSameInt(gameId, other.gameId))
                && (HexUtil.isSameObject(version, other.version))
                && (HexUtil.isSameObject(gameKey, other.gameKey))
                && (HexUtil.isSameObject(deviceId, other.deviceId));
    }

    @Override
    public void readFrom(TaggedReader _is) {
        uin = _is.readString(0, true);
        // Integer fields pass their current value to the reader along with the tag, while string
        // fields pass only the tag.
        cpId = _is.readInt(cpId, 1, true);
        gameId = _is.readInt(gameId, 2, true);
        version = _is.readString(3, true);
        gameKey = _is.readString(4, true);
        deviceId = _is.readString(5, true);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        // These tags must match readFrom; renumbering one side alone would put the values in the
        // wrong fields on read.
        _os.writeString(uin, 0);
        _os.writeInt(cpId, 1);
        _os.writeInt(gameId, 2);
        _os.writeString(version, 3);
        _os.writeString(gameKey, 4);
        _os.writeString(deviceId, 5);
    }
}
