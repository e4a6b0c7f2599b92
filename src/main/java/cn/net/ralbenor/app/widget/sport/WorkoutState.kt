/*
 * Three workout states; text parsing ignores case, and null or unknown text yields IDLE.
 */
package cn.net.ralbenor.app.widget.sport

enum class WorkoutState {
    IDLE,
    RUNNING,
    PAUSED;

    companion object {
        fun fromRaw(raw: String?): WorkoutState {
            return entries.find { it.name.equals(raw, ignoreCase = true) } ?: IDLE
        }
    }
}
