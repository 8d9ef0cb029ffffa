/*
 * Creates a media source factory whose HTTP loads are refused unless they go to HTTPS URIs without
 * credentials.
 */
package com.jaltenia

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.IOException

fun protectedMediaSourceFactory(): DefaultMediaSourceFactory =
    DefaultMediaSourceFactory(
        ResolvingDataSource.Factory(
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(false),
        ) { dataSpec: DataSpec ->
            if (dataSpec.uri.scheme != "https" || !dataSpec.uri.userInfo.isNullOrBlank()) {
                throw IOException("Protected media requires HTTPS")
            }
            dataSpec
        },
    )
