package com.evnomex.client.core.network

import com.evnomex.client.core.image.ServerImageResolver

/** Active API bundle and image resolver, with the federated server id if remote. */
class RoutingContext(
    val federatedId: String?,
    val remote: Boolean,
    val bundle: ApiBundle,
    val imageResolver: ServerImageResolver,
)
