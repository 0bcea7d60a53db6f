/*
 * Runnable that passes a stored string to a stored result and returns nothing itself. Kind 0 uses
 * MainActivity.replyPremium, kind 1 uses MainActivity.replyText, and any other kind uses
 * SvidPlayer.replyString.
 */
package com.syviria.app;

import io.flutter.plugin.common.MethodChannel.Result;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final Result result;
    public final String text;

    public PlayerTask(Result result, String text, int kind) {
        this.kind = kind;
        this.result = result;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyPremium(this.result, this.text);
                return;
            case 1:
                MainActivity.replyText(this.result, this.text);
                return;
            default:
                SvidPlayer.replyString(this.result, this.text);
                return;
        }
    }
}
