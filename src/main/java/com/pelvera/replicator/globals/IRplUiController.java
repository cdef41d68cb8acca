/*
 * Contract with one method, startReplicator, that implementing classes must provide.
 */
package com.pelvera.replicator.globals;

public interface IRplUiController {
    void startReplicator();
}
