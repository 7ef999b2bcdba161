/*
 * Process-wide mutable flag on a singleton that marks a pending add-EPG-source request.
 */
package tv.own.owntv.features.shell

/**
 * Pending request for the shell to open the "Add EPG source" flow.
 */
object PendingShellRequest {
    var addEpg = false
}
