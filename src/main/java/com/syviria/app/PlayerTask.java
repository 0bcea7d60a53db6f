/*
 * Runnable that passes a stored string to a stored result and returns nothing itself. Kind 0 uses
 * MainActivity.replyPremium, kind 1 uses MainActivity.replyText, and any other kind uses
 * SvidPlayer.replyString.
 */
package com.syviria.app;

import R4.p_2;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final p_2 result;
    public final String text;

    public PlayerTask(p_2 result, String str, int i) {
        this.kind = i;
        this.result = result;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        String str = this.text;
        p_2 result = this.result;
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
