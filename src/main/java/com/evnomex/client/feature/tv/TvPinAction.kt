/*
 * Closed set of PIN actions: three fixed choices plus Switch, which carries its target
 * ServerConnection.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.model.ServerConnection

internal sealed interface TvPinAction {
    data object Change : TvPinAction

    data object Clear : TvPinAction

    data object Delete : TvPinAction

    data class Switch(val account: ServerConnection) : TvPinAction
}
