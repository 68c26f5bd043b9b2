package com.game.data;

import com.b.b.a.b_2;
import com.b.b.a.d;
import com.b.b.a.f;
import com.b.b.a.g;
import com.b.b.a.h;
import java.util.ArrayList;

/**
 * Score upload: identity at tags 0 to 4, score and achievement lists at 5 and 6, private data at
 * 7, location at 8.
 */
public final class ScoreReport extends g {

    public String uin = "";

    public void setUin(String uin) {
        this.uin = uin;
    }


    public int cpId = 0;

    public void setCpId(int cpId ) {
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

    //分数记录
    public ArrayList scoreVector = null; 

    public void setScoreVector(ArrayList scoreVector) {
        this.scoreVector = scoreVector;
    }
    
    //成就记录
    public ArrayList achVector = null;

    public void setAchVector(ArrayList achVector) {
        this.achVector = achVector;
    }

    //私有数据
    public String privateData = "";

    public void setPrivateData(String privateData) {
        this.privateData = privateData;
    }
    
     //游戏关联地理位置
    public LocationInfo gpsInfo = null;

    public void setGpsInfo(LocationInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }
    
    public ScoreReport() {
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
        _ds.a(scoreVector, "scoreVector");
        _ds.a(achVector, "achVector");
        _ds.a(privateData, "privateData");
        _ds.a(gpsInfo, "gpsInfo");
    }

    public boolean equals(Object o) {
        // Casts without a type check; the lists are compared through h.a.
        ScoreReport ta = (ScoreReport) o;
        return (h.a(uin, ta.uin))
                && (h.a(cpId, ta.cpId))
                && (h.a(gameId, ta.gameId))
                && (h.a(version, ta.version))
                && (h.a(gameKey, ta.gameKey))
                && (h.a(scoreVector, ta.scoreVector))
                && (h.a(achVector, ta.achVector))
                && (h.a(privateData, ta.privateData))
                && (h.a(gpsInfo, ta.gpsInfo));
    }
    
    /**
     * Shared sample lists, one element each, tell the reader the element type of tags 5 and 6;
     * each is built once on first read.
     */
    static ArrayList scoreTemplate;
    static {
        scoreTemplate = null;
    } 
    static ArrayList achTemplate;
    static {
        achTemplate = null;
    } 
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
        if (scoreTemplate == null) {
            scoreTemplate = new ArrayList();
            // A single empty ScoreRecord stands as the element type for the score list.
            ScoreRecord tWILD = new ScoreRecord();
            scoreTemplate.add(tWILD);
        }
        // The list read has no required flag, unlike the string tags.
        scoreVector = (ArrayList) _is.a(scoreTemplate, 5);
        if (achTemplate == null) {
            achTemplate = new ArrayList();
            // A single empty AchievementRecord gives the element type for tag 6.
            AchievementRecord tWILD = new AchievementRecord();
            achTemplate.add(tWILD);
        }
        achVector = (ArrayList) _is.a(achTemplate, 6);
        privateData = _is.a(7, true);
        if (gpsTemplate == null) {
            gpsTemplate = new LocationInfo();
        }
        gpsInfo = (LocationInfo)_is.a(gpsTemplate, 8);
    }

    @Override
    public void a(f _os) {
        _os.a(uin, 0);
        _os.a(cpId, 1);
        _os.a(gameId, 2);
        _os.a(version, 3);
        _os.a(gameKey, 4);
        // Null lists and location are passed to the writer as they are.
        _os.a(scoreVector, 5);
        _os.a(achVector, 6);
        _os.a(privateData, 7);
        _os.a(gpsInfo, 8);
    }
}
