/*
 * Declares a level getter and an apply step reading a ByteReader.
 */
package com.game.core;

public interface RoleBehavior {
    int getLevel();

    void apply(ByteReader in);
}
