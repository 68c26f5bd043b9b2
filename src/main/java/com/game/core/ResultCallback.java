package com.game.core;

/**
 * One-shot callback for a finished purchase or sub-screen: type and code of the result.
 * ScriptInterpreter implements it to wake a script waiting on that result.
 */
public interface ResultCallback {
    /**
     * Called once per finished purchase or sub-screen, with its result's type and code.
     */
    void onResult(int type, int code);
}
