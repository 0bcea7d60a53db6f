/*
 * Runnable that hands a process and a shared StringBuilder to one of four static drain methods.
 * The kind fixed at construction selects Ytdlp.drainOutput for 0, drainStdout for 1,
 * drainMuxOutput for 2, and NewPipeDownload.drainOutput for any other value.
 */
package com.syviria.app;

import com.syviria.app.newpipe.NewPipeDownload;

public final class ProcessDrainTask implements Runnable {
    public final int kind;
    public final Process process;
    public final StringBuilder builder;

    public ProcessDrainTask(Process process, StringBuilder builder, int kind) {
        this.kind = kind;
        this.process = process;
        this.builder = builder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Ytdlp.drainOutput(this.process, this.builder);
                return;
            case 1:
                Ytdlp.drainStdout(this.process, this.builder);
                return;
            case 2:
                Ytdlp.drainMuxOutput(this.process, this.builder);
                return;
            default:
                NewPipeDownload.drainOutput(this.process, this.builder);
                return;
        }
    }
}
