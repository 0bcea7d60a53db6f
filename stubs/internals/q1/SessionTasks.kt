/*
 * Stand-ins for media3 MediaSessionStub's private task interfaces (package q1): SessionTask
 * (x1_2) and ControllerPlayerTask (u1).
 */
package q1

import androidx.media3.session.MediaSession

interface x1_2 { fun i(session: D0_2, controller: MediaSession.ControllerInfo?, sequence: Int): Any? }

interface u1 { fun e(info: H1_2?, controller: MediaSession.ControllerInfo?) }
