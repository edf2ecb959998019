package app.mdm.mobile.voice

/**
 * Decides WHICH moment gets spoken this round, or nothing at all.
 *
 * Just enough memory to stop repeating ourselves:
 *  - a run of finishes becomes one line,
 *  - a download that keeps retrying is announced once, and retries at most once per [RETRY_GAP].
 */
class Chooser {

    // What has happened since the last time anyone spoke.
    private var started = 0
    private var finished = 0
    private var failed = 0
    private var retrying = 0

    /** When the last RETRYING line was counted. */
    private var lastRetry: Long? = null

    /** Downloads already counted as retrying, so the next retry of one costs nothing. */
    private val retried = HashSet<Long>()

    /** Finished downloads in the current run. */
    private var finishedInRun = 0

    /** The last finish emptied the queue after a run of at least two. */
    private var allDone = false

    fun isEmpty(): Boolean = started + finished + failed + retrying == 0

    fun started() { started++ }

    fun finished(count: Int, left: Int) {
        if (count <= 0) return
        finished += count
        // A run only ends when left is 0, e.g. finished(1, 2) then finished(1, 0) makes allDone
        // true, while a lone finished(1, 0) leaves it false. Both reset finishedInRun.
        finishedInRun += count
        // Once the queue is empty the run is over and the next finish starts a fresh one.
        allDone = if (left == 0) {
            (finishedInRun >= 2).also { finishedInRun = 0 }
        } else {
            false
        }
    }

    fun failed() { failed++ }

    /** A download already counted as retrying does not cost another line. */
    fun retrying(id: Long, now: Long) {
        // The id stays marked even when the gap check below drops this retry, so that download
        // stays silent until forget() clears it.
        if (!retried.add(id)) return
        // The first retry ever always counts. After that, a retry 200 000 ms after the last
        // counted one is dropped because it is under 300 000.
        lastRetry?.let { if (now - it < RETRY_GAP) return }
        lastRetry = now
        retrying++
    }

    /**
     * Drops the given downloads from the retried set, or all of them when [ids] is null,
     * so they can be announced again.
     */
    fun forget(ids: Collection<Long>?) {
        if (ids == null) retried.clear() else retried.removeAll(ids.toSet())
    }

    /**
     * What is new since last time, told once — or nothing at all.
     *
     * [says] says whether this one is still wanted. It is called last, after
     * the counters have been reset.
     */
    fun take(says: (Voice.Moment) -> Boolean): Voice.Moment? {
        // Most urgent first.
        val moments = listOfNotNull(
            if (failed > 0) Voice.Moment.FAILED else null,
            if (finished > 0) (if (allDone) Voice.Moment.ALL_FINISHED else Voice.Moment.FINISHED) else null,
            if (retrying > 0) Voice.Moment.RETRYING else null,
            // Only worth a word if nothing else went wrong meanwhile.
            if (started > 0 && failed == 0) Voice.Moment.STARTED else null,
        )

        // Whether it was spoken or not, the round is over. Otherwise
        // switching a line OFF would make it louder later, not quieter.
        started = 0; finished = 0; failed = 0; retrying = 0; allDone = false
        // Candidates are offered in order until says() accepts one. The result is null when none
        // is accepted or none is pending.
        return moments.firstOrNull { says(it) }
    }

    companion object {
        // At most one retry note per 5 minutes.
        const val RETRY_GAP = 5 * 60 * 1000L
    }
}
