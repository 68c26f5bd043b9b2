package com.game.core;

import java.nio.charset.StandardCharsets;

/**
 * Receiver of the SMS/billing side's results (StorySmsScreen implements it). The text blocks are
 * the UTF-8 soft key labels: A and B the left and right keys of the story view, C and D those of
 * the message view.
 */
public interface ResultListener {
    /**
     * Interface fields are implicitly public static final; the arrays themselves are shared by
     * every implementer, so a write into one changes the label everywhere.
     */
    byte[] textBlockA = "确定".getBytes(StandardCharsets.UTF_8);
    byte[] textBlockB = "返回".getBytes(StandardCharsets.UTF_8);
    byte[] textBlockC = "确定".getBytes(StandardCharsets.UTF_8);
    byte[] textBlockD = "返回".getBytes(StandardCharsets.UTF_8);

    /**
     * One SMS of the current page was sent.
     */
    void advanceProgress();

    /**
     * Result of an SMS send: 0 is success; smsAddr is the text shown for the other results.
     */
    void onSmsResult(int result, String smsAddr);

    /**
     * The text of the SMS page that was just opened.
     */
    void setPageText(String text);
}
