package com.game.data;

import com.b.b.a.b_2;
import com.b.b.a.d;
import com.b.b.a.f;
import com.b.b.a.g;
import com.b.b.a.h;

/**
 * Achievement entry with the id and time it was earned, written as tags 0 and 1.
 */
public final class AchievementRecord extends g {

    public short achId = (short) 0;

    public int getTime = 0;

    public AchievementRecord() {
    }

    public AchievementRecord(short achId, int getTime) {
        this.achId = achId;
        this.getTime = getTime;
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
        _ds.a(achId, "achId");
        _ds.a(getTime, "getTime");
    }

    public boolean equals(Object o) {
        // Casts without a type check, so comparing to another type throws ClassCastException.
        AchievementRecord ta = (AchievementRecord) o;
        return (h.a(achId, ta.achId))
                && (h.a(getTime, ta.getTime));
    }

    @Override
    public void a(d _is) {
        achId = _is.a(0);
        // The current getTime is passed as the default for the read; tag 1 is required.
        getTime = _is.a(getTime, 1, true);
    }

    @Override
    public void a(f _os) {
        _os.a(achId, 0);
        _os.a(getTime, 1);
    }
}
