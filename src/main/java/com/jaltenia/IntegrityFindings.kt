/*
 * Holds two device check results: whether it is rooted and whether it is instrumented.
 */
package com.jaltenia

data class IntegrityFindings(val rooted: Boolean, val instrumented: Boolean)
