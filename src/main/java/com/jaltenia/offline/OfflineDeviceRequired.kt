/*
 * Signals that downloading needs this device to be registered first.
 */
package com.jaltenia.offline

import java.io.IOException

class OfflineDeviceRequired : IOException("Register this device before downloading")
