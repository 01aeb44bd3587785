/*
 * Defines one blocking send that delivers a Batch and returns its BatchResponse or throws.
 */
package com.meltatix.server.transport;

import com.meltatix.server.model.Batch;
import com.meltatix.server.model.BatchResponse;

/** Sends one batch and returns the server response. */
public interface BatchTransport {
    BatchResponse send(Batch batch) throws Exception;
}
