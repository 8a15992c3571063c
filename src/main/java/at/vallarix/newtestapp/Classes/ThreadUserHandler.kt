/*
 * Builds and optionally starts a UserThread that runs block, so database work inside it goes to
 * the helper keyed by the thread's name.
 */
package at.vallarix.newtestapp.Classes

inline fun userThread(
        start: Boolean = true,
        isDaemon: Boolean = false,
        contextClassLoader: ClassLoader? = null,
        name: String? = null, priority: Int = -1,
        crossinline block: () -> Unit): UserThread {

    val thread = object: UserThread() {
        override fun run() {
            block()
        }
    }
    if (isDaemon)
        thread.isDaemon = true
    // Priority is set only when it is positive, so the default of -1 keeps the inherited priority.
    if (priority > 0)
        thread.priority = priority
    // Without a name the thread keeps its default Java name, and SqlHelper then uses that name as
    // the database key.
    if (name != null)
        thread.name = name
    if (contextClassLoader != null)
        thread.contextClassLoader = contextClassLoader
    // The thread starts last, so all settings apply before block runs.
    if (start)
        thread.start()

    return thread
}
