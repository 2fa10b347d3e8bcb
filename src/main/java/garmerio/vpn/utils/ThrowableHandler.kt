/*
 * Passes uncaught thread exceptions to logThrowable, which prints the stack trace.
 */
package garmerio.vpn.utils

object ThrowableHandler : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        logThrowable(e!!)
    }
}
