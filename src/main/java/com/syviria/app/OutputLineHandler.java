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

    public OutputLineHandler(StringBuilder builder, int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public final Object invoke(Object value) {
        // The cast is unchecked, so a value that is not a String throws ClassCastException; the
        // chosen appender's return value is passed back unchanged.
        String line = (String) value;
        switch (this.kind) {
            case 0:
                return Ytdlp.appendOutputLine(this.builder, line);
            case 1:
                return Ytdlp.appendStdoutLine(this.builder, line);
            case 2:
                return Ytdlp.appendMuxLine(this.builder, line);
            default:
                return NewPipeDownload.appendInfoLine(this.builder, line);
        }
    }
}
