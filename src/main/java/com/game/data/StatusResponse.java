package com.game.data;

import com.b.b.a.b_2;
import com.b.b.a.d;
import com.b.b.a.f;
import com.b.b.a.g;
import com.b.b.a.h;

/**
 * Single-field status reply carried at tag 0.
 */
public final class StatusResponse extends g {

    public int status = 0;    

    public StatusResponse() {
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
        _ds.a(status, "status");
    }

    public boolean equals(Object o) {
        // Casts without a type check, so another type throws ClassCastException.
        StatusResponse ta = (StatusResponse) o;
        return (h.a(status, ta.status));
    }

    @Override
    public void a(d _is) {
        // The current status is the default passed to the read of required tag 0.
        status = _is.a(status, 0, true);
    }

    @Override
    public void a(f _os) {
        _os.a(status, 0);
    }
}
