/*
 * Registers the native pieces with React Native. createNativeModules builds a fresh instance of
 * each Foximoon module for the given context, and createViewManagers supplies the two player view
 * managers. Every module receives the same ReactApplicationContext and is torn down through its
 * own invalidate.
 */
package com.jaltenia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.jaltenia.live.FoximoonLivePresence
import com.jaltenia.offline.FoximoonInboxSync
import com.jaltenia.offline.FoximoonLibrarySync
import com.jaltenia.offline.FoximoonOfflineDownloads
import com.jaltenia.offline.FoximoonOfflineIdentity
import com.jaltenia.offline.FoximoonOfflinePlayerManager
import com.jaltenia.offline.FoximoonReadOutbox

class FoximoonNativePackage : ReactPackage {
  /**
   * Defers to the interface's default lookup instead of resolving names itself.
   */
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? =
    super.getModule(name, reactContext)

  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): List<NativeModule> = listOf(FoximoonAttachments(reactContext),
    FoximoonOfflineIdentity(reactContext), FoximoonOfflineDownloads(reactContext),
    FoximoonReadOutbox(reactContext), FoximoonLibrarySync(reactContext),
    FoximoonInboxSync(reactContext), FoximoonLivePresence(reactContext),
    FoximoonPlaybackDevice(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = listOf(
    FoximoonPlayerManager(),
    FoximoonOfflinePlayerManager()
  )
}
