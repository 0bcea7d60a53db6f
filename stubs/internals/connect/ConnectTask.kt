/*
 * Stand-in for MediaSessionStub.connect's future callback: a connection result keeps the
 * controller connected, no result or a failure disconnects it.
 */
package connect

import com.google.common.util.concurrent.FutureCallback
import session.ConnectionCallback
import session.ConnectionHelper
import session.ConnectionManager
import session.SessionCore

class ConnectTask(
    private val manager: ConnectionManager,
    private val controller: Any?,
    private val core: SessionCore,
    private val callback: ConnectionCallback
) : FutureCallback<Any?> {
    override fun onSuccess(result: Any?) {
        manager.pending.remove(controller)
        if (result != null && !core.isReleased()) manager.connected.add(controller) else ConnectionHelper.notifyDisconnected(callback)
    }

    override fun onFailure(t: Throwable) {
        manager.pending.remove(controller)
        ConnectionHelper.notifyDisconnected(callback)
    }
}
