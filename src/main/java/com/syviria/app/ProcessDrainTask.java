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

    public ProcessDrainTask(Process process, StringBuilder sb, int i) {
        this.kind = i;
        this.process = process;
        this.builder = sb;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Process process = this.process;
        StringBuilder sb = this.builder;
        switch (i) {
            case 0:
                Ytdlp.drainOutput(process, sb);
                return;
            case 1:
                Ytdlp.drainStdout(process, sb);
                return;
            case 2:
                Ytdlp.drainMuxOutput(process, sb);
                return;
            default:
                NewPipeDownload.drainOutput(process, sb);
                return;
        }
    }
}
