/*
 * Stand-in for media3's MediaSessionStub: its private task interfaces SessionTask and
 * ControllerPlayerTask, and sendSessionResult.
 */
package androidx.media3.session

class MediaSessionStub {
    interface SessionTask {
        fun run(session: MediaSessionImpl, controller: MediaSession.ControllerInfo?, sequence: Int): Any?
    }

    interface ControllerPlayerTask { fun run(playerWrapper: PlayerWrapper?, controller: MediaSession.ControllerInfo?) }

    companion object {
        @JvmStatic
        fun sendSessionResult(
            session: MediaSessionImpl,
            controller: MediaSession.ControllerInfo?,
            sequence: Int,
            result: SessionResult
        ) {
            // The pair is only recorded for later reading, while media3 sends the result back to
            // the controller.
            synchronized(session.results) { session.results.add(sequence to result) }
        }
    }
}
