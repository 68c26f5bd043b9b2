/*
 * Carries a score report in the tagged stream format: the identification fields under tags 0 to 4,
 * lists of ScoreRecord and AchievementRecord entries under tags 5 and 6, a private-data string
 * under tag 7 and a nested LocationInfo under tag 8. The setters store the references they are
 * given. writeTo emits every field in tag order, and readFrom reads them back, with lists and the
 * nested struct decoded through shared template objects built on the first read. appendTo prints
 * the fields in the same order.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;
import java.util.ArrayList;

public final class ScoreReport extends TaggedStruct {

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

    /**
     * The raw ArrayList is stored as given; readFrom fills this field with ScoreRecord elements,
     * so a list set here should hold the same type to match on read.
     */
    public void setScoreVector(ArrayList scoreVector) {
        this.scoreVector = scoreVector;
    }
    
    //成就记录
    public ArrayList achVector = null;

    /**
     * The raw ArrayList is stored as given; readFrom fills this field with AchievementRecord
     * elements.
     */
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
        _ds.printCollection(scoreVector, "scoreVector");
        _ds.printCollection(achVector, "achVector");
        _ds.printString(privateData, "privateData");
        _ds.printStruct(gpsInfo, "gpsInfo");
    }

    public boolean equals(Object o) {
        // Casts without a type check; the lists are compared through HexUtil.isSameObject.
        ScoreReport other = (ScoreReport) o;
        return (HexUtil.isSameObject(uin, other.uin))
                && (HexUtil.isSameInt(cpId, other.cpId))
                && (HexUtil.isSameInt(gameId, other.gameId))
                && (HexUtil.isSameObject(version, other.version))
                && (HexUtil.isSameObject(gameKey, other.gameKey))
                && (HexUtil.isSameObject(scoreVector, other.scoreVector))
                && (HexUtil.isSameObject(achVector, other.achVector))
                && (HexUtil.isSameObject(privateData, other.privateData))
                && (HexUtil.isSameObject(gpsInfo, other.gpsInfo));
    }
    
    /**
     * Templates shared by every ScoreReport: each list holds one element whose type readList
     * receives, and all three are created only on the first read.
     */
    static ArrayList scoreTemplate;
    static ArrayList achTemplate;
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
        if (scoreTemplate == null) {
            scoreTemplate = new ArrayList();
            scoreTemplate.add(new ScoreRecord());
        }
        // The list the reader returns for tag 5 replaces scoreVector; the shared template is never
        // stored in a field.
        scoreVector = (ArrayList) _is.readList(scoreTemplate, 5);
        if (achTemplate == null) {
            achTemplate = new ArrayList();
            achTemplate.add(new AchievementRecord());
        }
        achVector = (ArrayList) _is.readList(achTemplate, 6);
        privateData = _is.readString(7, true);
        if (gpsTemplate == null) {
            gpsTemplate = new LocationInfo();
        }
        // The template is passed for tag 8, and the struct the reader returns replaces gpsInfo.
        gpsInfo = (LocationInfo)_is.readStruct(gpsTemplate, 8);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        _os.writeString(uin, 0);
        _os.writeInt(cpId, 1);
        _os.writeInt(gameId, 2);
        _os.writeString(version, 3);
        _os.writeString(gameKey, 4);
        // Both lists and gpsInfo start null and are passed to the writer as they stand, so what is
        // written depends on what the setters stored.
        _os.writeCollection(scoreVector, 5);
        _os.writeCollection(achVector, 6);
        _os.writeString(privateData, 7);
        _os.writeStruct(gpsInfo, 8);
    }
}
