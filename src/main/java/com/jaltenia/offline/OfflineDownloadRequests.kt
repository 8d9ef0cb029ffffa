/*
 * Tracks queued download requests and the one running, so a scope or everything can be canceled.
 * enqueue adds a request, and execute runs its work only if it is still pending and not canceled.
 * While it runs, the request is the active one. cancel and cancelAll set flags on pending requests
 * and call cancelActive for running work.
 */
package com.jaltenia.offline

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

internal class OfflineDownloadRequests(
    private val cancelActive: () -> Unit
) {
    class Request(
        val scope: List<String>,
        val canceled: AtomicBoolean = AtomicBoolean()
    )

    private val lock = Any()
    private val pending = mutableSetOf<Request>()
    private var active: Request? = null

    fun enqueue(scope: List<String>): Request = synchronized(lock) {
        // The scope is copied, so later changes to the caller's list do not change matching.
        Request(scope.toList()).also { pending += it }
    }

    fun cancel(scope: List<String>) {
        synchronized(lock) {
            pending.filter { it.scope == scope }.forEach { it.canceled.set(true) }
            // Lists are compared by content, so an equal scope passed later matches.
            if (active?.scope == scope) cancelActive()
        }
    }

    fun cancelAll() {
        synchronized(lock) {
            pending.forEach { it.canceled.set(true) }
            cancelActive()
        }
    }

    fun <T> execute(request: Request, work: (AtomicBoolean) -> T): T {
        try {
            synchronized(lock) {
                // A request already run, or canceled while queued, never starts; it fails with
                // IOException instead.
                if (request !in pending || request.canceled.get()) {
                    throw IOException("Download canceled before start")
                }
                active = request
            }
            return work(request.canceled)
        } finally {
            // Runs even when work throws, so a request leaves pending once and active is only
            // cleared if it is still this request.
            synchronized(lock) {
                pending.remove(request)
                if (active === request) active = null
            }
        }
    }
}
