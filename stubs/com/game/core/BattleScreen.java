package com.game.core;

/**
 * Stand-in for the SMS billing SDK bridge (the billing service is outside code that is not
 * rebuilt). It answers as an SMS service that was not paid: every send is reported to
 * StorySmsScreen as failed. Only a test may set {@link #paid} to have sends answered as paid.
 * Like the SDK, it answers on its own thread a moment after the call, since the callers show
 * their wait box only after some of these calls return.
 */
public final class BattleScreen {
    /** Set by a test only: sends are then answered as paid. */
    public static boolean paid;

    /** Milliseconds before an answer arrives. */
    static final int REPLY_DELAY = 200;

    private ResultListener story;
    /** Text and address of the send waiting for an answer; null when none is pending. */
    private String pendingText;
    private String pendingUrl;

    public void init(Object midlet, Object gameData, ResultListener story, GameCanvas canvas) {
        this.story = story;
    }

    /** The platform's "more games" page: the stand-in has none to open. */
    static void open() {
        System.out.println("BattleScreen stand-in: no platform page to open");
    }

    /** Fills the page text from the page name the caller gives and its send progress. */
    void showSmsText(StringBuffer sb, int maxLen, int progress, int step) {
        sb.append("（").append(progress).append("/").append(maxLen).append("）");
        story.setPageText(sb.toString());
    }

    /** Keeps the send pending and answers it. */
    void showSmsDialog(int height, int y, int page, int sent, int chapters, String text, String url) {
        pendingText = text;
        pendingUrl = url;
        answer();
    }

    /** true confirms the pending send again, false cancels it. */
    void setActive(boolean confirm) {
        if (confirm) {
            answer();
        } else {
            pendingText = null;
            reply(2, "已取消发送");
        }
    }

    /** Ends the message view. */
    void close() {
        pendingText = null;
        reply(4, "已关闭");
    }

    /** Drops the pending send before a new purchase. */
    void clearState() {
        pendingText = null;
        pendingUrl = null;
    }

    private void answer() {
        if (paid && pendingText != null) {
            reply(0, pendingUrl);
        } else {
            reply(1, "(未付费)");
        }
    }

    private void reply(final int result, final String text) {
        Thread sender = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(REPLY_DELAY);
                } catch (InterruptedException e) {
                }
                story.onSmsResult(result, text);
            }
        };
        sender.setDaemon(true);
        sender.start();
    }
}
