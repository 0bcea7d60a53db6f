/* Stand-in for MediaSessionStub's postOrRunOnApplicationHandler as an Executor: it runs the task on the stub's thread. */
package execution

import java.util.concurrent.Executor
import session.ConnectionManager

class OwnerExecutor(private val manager: ConnectionManager, private val kind: Int) : Executor {
    override fun execute(command: Runnable) {
        if (manager.handler.looper.isCurrentThread) command.run() else manager.handler.post(command)
    }
}
