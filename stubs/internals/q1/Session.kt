/*
 * Stand-ins for media3 session internals under their obfuscated names (package q1):
 * ControllerTask (f0_2), RemoteControllerTask (C0_2), ControllerCb (r0_2), ConnectionState (k_2),
 * CommandButton (c_2), SessionCommand (M1), SessionToken with its impl (S1), SessionPositionInfo
 * (P1_2), MediaUtils (C1_2), MediaSessionImpl (D0_2), PlayerWrapper (H1_2), MediaSessionStub
 * (A1_2) and SessionResult (Q1_2).
 */
package q1

import android.app.PendingIntent
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

interface f0_2 { fun d(controller: W_2) }

interface C0_2 {
    @Throws(RemoteException::class)
    fun a(stub: r0_2, sequence: Int)
}

/** i is sendCustomCommand. */
interface r0_2 {
    @Throws(RemoteException::class)
    fun i(sequence: Int, command: M1?)
}

/** What a session answers a controller on connecting. */
class k_2(@JvmField val c: W_2.Session) {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var d: PendingIntent? = null
    @JvmField var e: Any? = null
    @JvmField var f: Set<Int> = emptySet()
    @JvmField var g: Set<Int> = emptySet()
    @JvmField var h: Bundle = Bundle.EMPTY
    @JvmField var i: Bundle = Bundle.EMPTY
    @JvmField var j = W_2.PlayerInfo(P1_2(0, 0))
    @JvmField var k: ImmutableList<*> = ImmutableList.of<Any>()
    @JvmField var l: ImmutableList<*> = ImmutableList.of<Any>()
    @JvmField var m: android.media.session.MediaSession.Token? = null
    @JvmField var n: List<*> = emptyList<Any>()
    @JvmField var o: String? = null
}

class c_2(@JvmField val a: M1?)

/** a: command code (0 = custom), b: custom action. */
class M1(@JvmField val a: Int, @JvmField val b: String)

class S1(
    uid: Int,
    libraryVersion: Int,
    interfaceVersion: Int,
    packageName: String,
    binder: W_2.Session?,
    extras: Bundle?,
    token: android.media.session.MediaSession.Token?,
    packageNameOverride: String?
) {
    @JvmField val a = Impl(uid, packageName, token)

    /** SessionTokenImpl: a() uid, g() package name, k() platform token. */
    class Impl(
        private val uid: Int,
        private val packageName: String,
        private val token: android.media.session.MediaSession.Token?
    ) {
        fun a() = uid
        fun g() = packageName
        fun k() = token
    }
}

/** c: event time; periodIndex: the period the position is in. */
class P1_2(@JvmField val c: Long, @JvmField val periodIndex: Int)

object C1_2 {
    /** areSessionPositionInfosInSamePeriodOrAd. */
    @JvmStatic
    fun e(a: P1_2, b: P1_2) = a.periodIndex == b.periodIndex
}

class H1_2 {
    @JvmField var items: List<*> = emptyList<Any>()
    @JvmField var startIndex = 0
    @JvmField var startPositionMs = 0L
}

/** e: callback, k: the session, t: its player; results keeps the results sent to controllers. */
class D0_2(@JvmField val e: Callback, @JvmField val k: Any?) {
    @JvmField val t = H1_2()
    @JvmField val results = ArrayList<Pair<Int, Q1_2>>()
    @JvmField @Volatile var released = false
    private val looper = Looper.myLooper()

    /** isReleased. */
    fun l() = released

    /** verifyApplicationThread. */
    fun x() = check(Looper.myLooper() == looper) { "Player callback method is called from a wrong thread" }

    /** onSetMediaItemsOnHandler: sets the items on the player. */
    fun s(controller: Any?, items: List<*>, startIndex: Int, startPositionMs: Long): ListenableFuture<Q1_2> {
        t.items = items
        t.startIndex = startIndex
        t.startPositionMs = startPositionMs
        return Futures.immediateFuture(Q1_2(0))
    }

    /** resolveControllerInfoForCallback. */
    fun u(controller: Any?): Any? = controller

    /** MediaSession.Callback.onSetRating. */
    fun interface Callback {
        fun onSetRating(session: Any?, controller: Any?, rating: h0.c0_2?): ListenableFuture<*>?
    }
}

object A1_2 {
    /** sendSessionResult. */
    @JvmStatic
    fun q1(session: D0_2, controller: Any?, sequence: Int, result: Q1_2) {
        synchronized(session.results) { session.results.add(sequence to result) }
    }
}

/** b() is toBundle. */
class Q1_2(@JvmField val resultCode: Int) {
    fun b() = Bundle().apply { putInt("resultCode", resultCode) }
}
