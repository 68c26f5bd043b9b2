package com.game.data;

import com.b.b.a.b_2;
import com.b.b.a.d;
import com.b.b.a.f;
import com.b.b.a.g;
import com.b.b.a.h;

/**
 * Location report: identity fields at tags 0 to 4 and a nested location at tag 5.
 */
public final class GpsReport extends g {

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
        _ds.a(gpsInfo, "gpsInfo");
    }

    public boolean equals(Object o) {
        // Casts without a type check; gpsInfo is compared through h.a like the other fields.
        GpsReport ta = (GpsReport) o;
        return (h.a(uin, ta.uin))
                && (h.a(cpId, ta.cpId))
                && (h.a(gameId, ta.gameId))
                && (h.a(version, ta.version))
                && (h.a(gameKey, ta.gameKey))
                && (h.a(gpsInfo, ta.gpsInfo));
    }

    /**
     * One shared sample object tells the reader the nested type of tag 5; it is created on first
     * read and reused.
     */
    static LocationInfo gpsTemplate;
    static {
        gpsTemplate = null;
    } 

    @Override
    public void a(d _is) {
        uin = _is.a(0, true);
        cpId = _is.a(cpId, 1, true);
        gameId = _is.a(gameId, 2, true);
        version = _is.a(3, true);
        gameKey = _is.a(4, true);
        if (gpsTemplate == null) {
            gpsTemplate = new LocationInfo();
        }
        // The template's instance is passed to the reader only to give the type of tag 5.
        gpsInfo = (LocationInfo) _is.a(gpsTemplate, 5);
    }

    @Override
    public void a(f _os) {
        _os.a(uin, 0);
        _os.a(cpId, 1);
        _os.a(gameId, 2);
        _os.a(version, 3);
        _os.a(gameKey, 4);
        _os.a(gpsInfo, 5);
    }
}
