/*
 * Starts blocking work, such as a Bluetooth connect, on a named daemon thread of its own.
 */
package util

object BackgroundTasks {
    @JvmStatic
    fun start(name: String, task: Runnable): Thread =
        Thread(task, name).apply {
            isDaemon = true
            start()
        }
}
