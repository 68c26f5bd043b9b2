package com.game.data;

import com.b.b.a.b_2;
import com.b.b.a.d;
import com.b.b.a.f;
import com.b.b.a.g;
import com.b.b.a.h;
import java.util.ArrayList;

/**
 * Reply to a score upload: overall result at tag 0, per-item result lists at 1 and 2, private data
 * result at 3.
 */
public final class ReportResult extends g {

    public short rst = (short) 0;

    public short getRst() {
        return rst;
    }

    //分数记录结果
    public ArrayList scoreRstVector = null;

    public ArrayList getScoreVector() {
        return scoreRstVector;
    }

    //成就记录
    public ArrayList achRstVector = null;

    public ArrayList getAchVector() {
        return achRstVector;
    }

    //添加私有数据结果
    public short privateDataRst = (short) 0;

    public short getPrivateDataRst() {
        return privateDataRst;
    }

    public ReportResult() {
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
        _ds.a(rst, "rst");
        _ds.a(scoreRstVector, "scoreRstVector");
        _ds.a(achRstVector, "achRstVector");
        _ds.a(privateDataRst, "privateDataRst");
    }

    public boolean equals(Object o) {
        // Casts without a type check, so another type throws ClassCastException.
        ReportResult ta = (ReportResult) o;
        return (h.a(rst, ta.rst))
                && (h.a(scoreRstVector, ta.scoreRstVector))
                && (h.a(achRstVector, ta.achRstVector))
                && (h.a(privateDataRst, ta.privateDataRst));
    }
    /**
     * Shared sample lists give the reader the element type of tags 1 and 2; they are built once on
     * first read.
     */
    static ArrayList scoreRstTemplate;
    static {
        scoreRstTemplate = null;
    }
    static ArrayList achRstTemplate;
    static {
        achRstTemplate = null;
    }

    @Override
    public void a(d _is) {
        rst = _is.a(0);
        if (scoreRstTemplate == null) {
            scoreRstTemplate = new ArrayList();
            // Both result lists use the same ReportResult2 element type.
            ReportResult2 tWILD = new ReportResult2();
            scoreRstTemplate.add(tWILD);
        }
        scoreRstVector = (ArrayList) _is.a(scoreRstTemplate, 1);
        if (achRstTemplate == null) {
            achRstTemplate = new ArrayList();
            ReportResult2 tWILD = new ReportResult2();
            achRstTemplate.add(tWILD);
        }
        achRstVector = (ArrayList) _is.a(achRstTemplate, 2);
        // The private data result is read at tag 3 with the short read also used at tag 0.
        privateDataRst = _is.a(3);
    }

    @Override
    public void a(f _os) {
        _os.a(rst, 0);
        _os.a(scoreRstVector, 1);
        _os.a(achRstVector, 2);
        _os.a(privateDataRst, 3);
    }
}
