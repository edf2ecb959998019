package app.mdm.mobile.core

import android.content.Context

import app.mdm.mobile.service.DownloadService
import app.mdm.mobile.voice.Announcer

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Pull the current downloads from the engine and fold them into the state; returns the items.
 * Runs under [Downloads.refreshing] so only one refresh happens at a time.
 */
suspend fun refreshDownloads(app: Context): List<Item> =
    // The lock is held across the engine call, so a second refresh waits and then reads a newer
    // list rather than running alongside this one.
    Downloads.refreshing.withLock {
        // Taken before the engine call so earlier parts and the announcer's comparison use the
        // state this refresh replaces.
        val before = Downloads._state.value
        val reply = Engine.call("list")
        val items = reply.optJSONArray("items")?.let { a ->
            List(a.length()) { Item.from(a.getJSONObject(it)) }
        } ?: emptyList()
        // Keep requested pauses and resumes showing until the engine reports them
        val reconciled = items.map { item ->
            when {
                // A requested pause is cleared only once the engine itself reports PAUSED; until
                // then the item shows as paused with zero speed.
                item.id in Downloads.pendingPauses ->
                    if (item.status == Status.PAUSED) {
                        Downloads.pendingPauses.remove(item.id); item
                    } else {
                        item.copy(status = Status.PAUSED, speed = 0L)
                    }
                // A requested resume is cleared once the engine reports any status other than
                // PAUSED; until then the item shows as WAITING.
                item.id in Downloads.pendingResumes ->
                    if (item.status != Status.PAUSED) {
                        Downloads.pendingResumes.remove(item.id); item
                    } else {
                        item.copy(status = Status.WAITING)
                    }
                else -> item
            }
        }
        // Throws if the reply has no summary, which ends this refresh without updating the state;
        // withLock still releases the lock.
        val summary = Summary.from(reply.getJSONObject("summary"))
        // Parts are fetched only while they are wanted and a screen is open.
        val parts = if (Downloads.partsWanted.get() && Downloads.screens.get() > 0)
            Downloads.partsOf(reconciled, before.parts) else emptyMap()
        SpeedHistory.record(reconciled)
        Downloads._state.update {
            it.copy(
                ready = true,
                items = reconciled,
                summary = summary,
                parts = parts,
            )
        }
        val events = reply.optJSONArray("events")?.let { a ->
            List(a.length()) { Event.from(a.getJSONObject(it)) }
        } ?: emptyList()
        // Events are handled after the state update, so handlers see the new items.
        events.forEach { ev -> Downloads.happened(app, ev) }
        Announcer.changed(app, before.items, reconciled, events, summary.active)
        // The service is only started here, never stopped.
        if (summary.active > 0) {
            DownloadService.start(app)
        }
        reconciled
    }
