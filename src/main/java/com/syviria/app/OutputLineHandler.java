/*
 * Passes each line given to invoke to one of four static appenders, along with a shared
 * StringBuilder; the kind fixed at construction picks the appender. Kinds 0 to 2 use Ytdlp's
 * output, stdout and mux appenders, and every other value uses NewPipeDownload.appendInfoLine.
 */
package com.syviria.app;

import com.syviria.app.newpipe.NewPipeDownload;

public final class OutputLineHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final StringBuilder builder;

    public OutputLineHandler(StringBuilder sb, int i) {
        this.kind = i;
        this.builder = sb;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Object withInfoLine;
        Object appendStdoutLine;
        Object _withMuxLine;
        int i = this.kind;
        StringBuilder sb = this.builder;
        // The cast is unchecked, so a value that is not a String throws ClassCastException; the
        // chosen appender's return value is passed back unchanged.
        String str = (String) obj;
        switch (i) {
            case 0:
                return Ytdlp.appendOutputLine(sb, str);
            case 1:
                appendStdoutLine = Ytdlp.appendStdoutLine(sb, str);
                return appendStdoutLine;
            case 2:
                _withMuxLine = Ytdlp.appendMuxLine(sb, str);
                return _withMuxLine;
            default:
                withInfoLine = NewPipeDownload.appendInfoLine(sb, str);
                return withInfoLine;
        }
    }
}
