package com.evnomex.client.feature.playback

import com.evnomex.client.core.model.CloudDirectAsset
import com.evnomex.client.core.model.CloudDirectUrlResponse
import com.evnomex.client.core.player.native_.RangeProbe

/**
 * Verifies the cloud origin at [url] with [response]'s headers by probing at [bytePosition],
 * passing the asset's content length when known.
 */
internal fun promoteToCloudOriginProbe(
    url: String,
    response: CloudDirectUrlResponse,
    bytePosition: Long,
    asset: CloudDirectAsset?
): RangeProbe.Result = RangeProbe.verify(url, response.headers, bytePosition, asset?.contentLength)
