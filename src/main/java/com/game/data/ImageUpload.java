/*
 * Carries an image upload in the tagged stream format: the identification fields under tags 0 to
 * 4, the raw image bytes under tag 5, the image format string under tag 6 and a message under tag
 * 7. readFrom and writeTo use the same tag for each field, so a written upload reads back into the
 * same fields. appendTo prints the fields in tag order, including the byte array.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;

public final class ImageUpload extends TaggedStruct {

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
    
    //图片数据
    public byte[] imgData = null;

    public void setImgData(byte[] imgData) {
        this.imgData = imgData;
    }
    
    //图片格式
    public String imgType = "";

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }
    
    //用户信息
    public String msg = "";

    public void setMsg(String msg) {
        this.msg = msg;
    }
    
    public ImageUpload() {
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
        _ds.printBytes(imgData, "imgData");
        _ds.printString(imgType, "imgType");
        _ds.printString(msg, "msg");
    }

    public boolean equals(Object o) {
        // Casts without a type check; the byte arrays are compared through HexUtil.isSameObject.
        ImageUpload other = (ImageUpload) o;
        return (HexUtil.isSameObject(uin, other.uin))
                && (HexUtil.isSameInt(cpId, other.cpId))
                && (HexUtil.isSameInt(gameId, other.gameId))
                && (HexUtil.isSameObject(version, other.version))
                && (HexUtil.isSameObject(gameKey, other.gameKey))
                && (HexUtil.isSameObject(imgData, other.imgData))
                && (HexUtil.isSameObject(imgType, other.imgType))
                && (HexUtil.isSameObject(msg, other.msg));
    }
    static byte[] imageTemplate;

    @Override
    public void readFrom(TaggedReader _is) {
        uin = _is.readString(0, true);
        // Integer fields pass their current value to the reader along with the tag, while string
        // fields pass only the tag.
        cpId = _is.readInt(cpId, 1, true);
        gameId = _is.readInt(gameId, 2, true);
        version = _is.readString(3, true);
        gameKey = _is.readString(4, true);
        if (imageTemplate == null) {
            imageTemplate = new byte[1];
            imageTemplate[0] = 0;
        }
        // The image bytes come straight from readBytes for tag 5 and replace whatever array
        // imgData held.
        imgData = _is.readBytes(5);
        imgType = _is.readString(6, true);
        msg = _is.readString(7, true);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        _os.writeString(uin, 0);
        _os.writeInt(cpId, 1);
        _os.writeInt(gameId, 2);
        _os.writeString(version, 3);
        _os.writeString(gameKey, 4);
        // imgData is null until setImgData or readFrom fills it, and it is passed to writeBytes as
        // it stands.
        _os.writeBytes(imgData, 5);
        _os.writeString(imgType, 6);
        _os.writeString(msg, 7);
    }
}
