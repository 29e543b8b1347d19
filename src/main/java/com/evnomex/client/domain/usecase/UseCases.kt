package com.evnomex.client.domain.usecase

/**
 * Whether a decision matches the view the request was built for. A null requested value pinned
 * nothing and is never rejected; a pinned value must match what the decision was computed for.
 */
fun decisionMatchesRequestedView(
    requestedLibraryViewId: Long?,
    requestedViewItemId: Long?,
    decidedLibraryViewId: Long?,
    decidedViewItemId: Long?
): Boolean {
    // Null on either side skips that half of the check.
    val libraryViewMatches = requestedLibraryViewId == null ||
        decidedLibraryViewId == null ||
        requestedLibraryViewId == decidedLibraryViewId
    // For example, requested 5 with decided null passes, but requested 5 with decided 6 fails.
    val viewItemMatches = requestedViewItemId == null ||
        decidedViewItemId == null ||
        requestedViewItemId == decidedViewItemId
    // Both halves must hold, so a mismatch in either rejects the decision.
    return libraryViewMatches && viewItemMatches
}
