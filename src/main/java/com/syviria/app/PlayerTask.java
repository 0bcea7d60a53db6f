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

    public PlayerTask(Result result, String str, int i) {
        this.kind = i;
        this.result = result;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        String str = this.text;
        Result result = this.result;
        switch (i) {
            case 0:
                MainActivity.replyPremium(result, str);
                return;
            case 1:
                MainActivity.replyText(result, str);
                return;
            default:
                SvidPlayer.replyString(result, str);
                return;
        }
    }
}
