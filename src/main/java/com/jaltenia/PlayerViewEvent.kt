/*
 * Sends player events from a native view to React Native as named events that carry a WritableMap
 * payload.
 */
package com.jaltenia

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

/**
 * Reports the given name and data unchanged. Because coalescing is off, the dispatcher delivers
 * every event and never merges repeated ones.
 */
class PlayerViewEvent(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val data: WritableMap,
) : Event<PlayerViewEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = data
    override fun canCoalesce(): Boolean = false
}

/**
 * Uses the view's own id as the target tag. If the context has no event dispatcher, the event is
 * silently dropped.
 */
fun View.dispatchPlayerEvent(
    context: ReactContext,
    name: String,
    data: WritableMap,
) {
    UIManagerHelper.getEventDispatcher(context)?.dispatchEvent(
        PlayerViewEvent(UIManagerHelper.getSurfaceId(this), id, name, data),
    )
}
