package com.game.data;

import com.b.b.a.b_2;
import com.b.b.a.d;
import com.b.b.a.f;
import com.b.b.a.g;
import com.b.b.a.h;

/**
 * Image upload: identity at tags 0 to 4, image bytes at 5, format at 6, user message at 7.
 */
public final class ImageUpload extends g {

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
            o = super.clone();
        } catch (CloneNotSupportedException ex) {
            assert false;
        }
        return o;
    }

    @Override
    public void a(StringBuilder _os, int _level) {
        b_2 _ds = new b_2(_os, _level);
        _ds.a(uin, "uin");
        _ds.a(cpId, "cpId");
        _ds.a(gameId, "gameId");
        _ds.a(version, "version");
        _ds.a(gameKey, "gameKey");
        _ds.a(imgData, "imgData");
        _ds.a(imgType, "imgType");
        _ds.a(msg, "msg");
    }

    public boolean equals(Object o) {
        // Casts without a type check; the byte arrays are compared through h.a.
        ImageUpload ta = (ImageUpload) o;
        return (h.a(uin, ta.uin))
                && (h.a(cpId, ta.cpId))
                && (h.a(gameId, ta.gameId))
                && (h.a(version, ta.version))
                && (h.a(gameKey, ta.gameKey))
                && (h.a(imgData, ta.imgData))
                && (h.a(imgType, ta.imgType))
                && (h.a(msg, ta.msg));
    }
    /**
     * Built on first read, but the byte read at tag 5 does not take it.
     */
    static byte[] imageTemplate;
    static {
        imageTemplate = null;
    } 

    @Override
    public void a(d _is) {
        uin = _is.a(0, true);
        cpId = _is.a(cpId, 1, true);
        gameId = _is.a(gameId, 2, true);
        version = _is.a(3, true);
        gameKey = _is.a(4, true);
        if (imageTemplate == null) {
            imageTemplate = new byte[1];
            imageTemplate[0] = (byte) 0;
        }
        // Tag 5 is read with the byte-array read, with no template or default passed.
        imgData = _is.b(5);
        imgType = _is.a(6, true);
        msg = _is.a(7, true);
    }

    @Override
    public void a(f _os) {
        _os.a(uin, 0);
        _os.a(cpId, 1);
        _os.a(gameId, 2);
        _os.a(version, 3);
        _os.a(gameKey, 4);
        // A null imgData is handed to the writer as is.
        _os.a(imgData, 5);
        _os.a(imgType, 6);
        _os.a(msg, 7);
    }
}
