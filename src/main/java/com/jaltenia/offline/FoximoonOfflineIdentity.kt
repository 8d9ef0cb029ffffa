/*
 * Exposes device-identity operations to React Native and turns the JSON objects from
 * OfflineDeviceIdentity into bridge maps. Each bridge method builds a new OfflineDeviceIdentity
 * for the tenant and learner and passes a lambda to perform. perform runs that lambda on one
 * background thread and settles the promise with its map or with a fixed error code. All calls
 * share the active flag and the worker. invalidate clears the flag and stops the worker, so later
 * calls are rejected at once.
 */
package com.jaltenia.offline

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.jaltenia.NativeSecurityPolicy
import com.jaltenia.specs.NativeFoximoonOfflineIdentitySpec

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class FoximoonOfflineIdentity(context: ReactApplicationContext) :
  NativeFoximoonOfflineIdentitySpec(context) {
  /**
   * A single thread, so identity operations run one at a time in the order they were submitted.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val active = AtomicBoolean(true)

  /**
   * The three key fields are read with getString, so a missing one throws JSONException, which
   * perform reports as OFFLINE_IDENTITY_FAILED. The protocol fields are added only when
   * securityProtocol is 2. optInt gives 0 when the field is absent, so such records leave both
   * fields out.
   */
  private fun result(key: JSONObject): WritableMap {
    val data = Arguments.createMap()
    data.putString("deviceKeyId", key.getString("deviceKeyId"))
    data.putString("wrappingPublicKey", key.getString("wrappingPublicKey"))
    data.putString("proofPublicKey", key.getString("proofPublicKey"))
    if (key.optInt("securityProtocol") == 2) {
      data.putInt("securityProtocol", 2)
      data.putString("pendingAttestationId", key.getString("pendingAttestationId"))
    }
    return data
  }

  private fun perform(promise: Promise, operation: () -> WritableMap?) {
    if (!active.get()) {
      promise.reject("OFFLINE_IDENTITY_UNAVAILABLE", "Device identity is unavailable")
      return
    }
    try {
      worker.execute {
        try {
          // The module may have been invalidated while this task waited in the queue. In that case
          // the task settles nothing.
          if (!active.get()) return@execute
          // The policy check runs both before and after the operation, so a throw from either
          // check rejects the promise instead of resolving it.
          NativeSecurityPolicy.requireAllowed(reactApplicationContext)
          val data = operation()
          NativeSecurityPolicy.requireAllowed(reactApplicationContext)
          if (active.get()) promise.resolve(data)
        } catch (error: Exception) {
          if (active.get()) {
            promise.reject(
              if (error is OfflineHardwareUnavailable) "OFFLINE_HARDWARE_UNAVAILABLE"
              else "OFFLINE_IDENTITY_FAILED",
              "Device identity could not be confirmed",
            )
          }
        }
      }
    } catch (error: Exception) {
      // execute throws RejectedExecutionException once the worker has been shut down, so a call
      // that races invalidate still gets a rejection.
      promise.reject("OFFLINE_IDENTITY_UNAVAILABLE", "Device identity is unavailable")
    }
  }

  override fun inspect(tenantId: String, learnerId: String, promise: Promise) {
    // inspect may return null. The let is then skipped and the promise resolves with null instead
    // of a map.
    perform(promise) { OfflineDeviceIdentity(tenantId, learnerId).inspect()?.let(::result) }
  }

  override fun prepareAttestation(tenantId: String, learnerId: String, promise: Promise) {
    perform(promise) {
      val identity = OfflineDeviceIdentity(tenantId, learnerId)
      Arguments.createMap().apply {
        putString("proofPublicKey", identity.prepareAttestation().getString("proofPublicKey"))
      }
    }
  }

  override fun attest(
    tenantId: String,
    learnerId: String,
    courseId: String,
    payload: String,
    promise: Promise,
  ) {
    perform(promise) {
      val key = OfflineDeviceIdentity(tenantId, learnerId).attest(courseId, payload)
      result(key).apply {
        putString("signature", key.getString("signature"))
        val chain = Arguments.createArray()
        val source = key.getJSONArray("certificateChain")
        for (index in 0 until source.length()) chain.pushString(source.getString(index))
        putArray("certificateChain", chain)
      }
    }
  }

  override fun retire(
    tenantId: String,
    learnerId: String,
    expectedDeviceKeyId: String,
    promise: Promise,
  ) {
    perform(promise) {
      OfflineDeviceIdentity(tenantId, learnerId).retireIfMatches(expectedDeviceKeyId)
      // Resolves with null, since callers only need to know whether the call succeeded or failed.
      null
    }
  }

  override fun invalidate() {
    active.set(false)
    // shutdownNow interrupts running work and drops queued tasks, and the promises of those tasks
    // are never settled.
    worker.shutdownNow()
    super.invalidate()
  }
}
