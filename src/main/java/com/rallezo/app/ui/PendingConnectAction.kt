/*
 * Models a deferred connect target: a specific server by id, or the Main case.
 */
package com.rallezo.app.ui

internal sealed interface PendingConnectAction {
    data class Server(val id: Int) : PendingConnectAction
    data object Main : PendingConnectAction
}
