/*
 * Holds a result to a report in the tagged stream format: a result code under tag 0, two lists of
 * RecordResult entries under tags 1 and 2, and a private-data result code under tag 3. readFrom
 * decodes the lists through readList, using one-element template lists built on the first read.
 * writeTo writes them back under the same tags, and the getters return the stored fields without
 * copying.
 */
package com.game.data;

import com.renvatec.tagged.stream.StructPrinter;
import com.renvatec.tagged.stream.TaggedReader;
import com.renvatec.tagged.stream.TaggedWriter;
import com.renvatec.tagged.stream.TaggedStruct;
import com.renvatec.tagged.stream.HexUtil;
import java.util.ArrayList;

public final class ReportResult extends TaggedStruct {

    public short rst = 0;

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
    public short privateDataRst = 0;

    public short getPrivateDataRst() {
        return privateDataRst;
    }

    public ReportResult() {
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
        _ds.printShort(rst, "rst");
        _ds.printCollection(scoreRstVector, "scoreRstVector");
        _ds.printCollection(achRstVector, "achRstVector");
        _ds.printShort(privateDataRst, "privateDataRst");
    }

    public boolean equals(Object o) {
        // Expects a non-null ReportResult; any other argument fails in the cast or in the field
        // access.
        ReportResult other = (ReportResult) o;
        return (HexUtil.isSameShort(rst, other.rst))
                && (HexUtil.isSameObject(scoreRstVector, other.scoreRstVector))
                && (HexUtil.isSameObject(achRstVector, other.achRstVector))
                && (HexUtil.isSameShort(privateDataRst, other.privateDataRst));
    }
    /**
     * Template lists shared by every ReportResult, each built on the first read and holding one
     * element that readList receives as its template.
     */
    static ArrayList scoreRstTemplate;
    static ArrayList achRstTemplate;

    @Override
    public void readFrom(TaggedReader _is) {
        rst = _is.readShort(0);
        if (scoreRstTemplate == null) {
            scoreRstTemplate = new ArrayList();
            // Both result lists use the same RecordResult element type.
            scoreRstTemplate.add(new RecordResult());
        }
        scoreRstVector = (ArrayList) _is.readList(scoreRstTemplate, 1);
        if (achRstTemplate == null) {
            achRstTemplate = new ArrayList();
            achRstTemplate.add(new RecordResult());
        }
        // The list the reader returns replaces achRstVector; the template list itself is never
        // assigned to a field.
        achRstVector = (ArrayList) _is.readList(achRstTemplate, 2);
        privateDataRst = _is.readShort(3);
    }

    @Override
    public void writeTo(TaggedWriter _os) {
        _os.writeShort(rst, 0);
        _os.writeCollection(scoreRstVector, 1);
        _os.writeCollection(achRstVector, 2);
        _os.writeShort(privateDataRst, 3);
    }
}
