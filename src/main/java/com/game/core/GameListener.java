package com.game.core;

/**
 * Told by Dialog how a confirm question was answered, and asked for the script to wake when a
 * dialog closes.
 */
public interface GameListener {
    /**
     * Dialog calls this or onDecline depending on the answer to a confirm question.
     */
    void onAccept();

    void onDecline();

    ScriptInterpreter getScript();
}
