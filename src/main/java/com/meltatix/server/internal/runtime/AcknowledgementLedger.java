/*
 * Non-instantiable wrapper that forwards a batch response to AcknowledgementValidator, giving
 * runtime code one entry point for acknowledgement checks.
 */
package com.meltatix.server.internal.runtime;

import com.meltatix.server.internal.codec.AcknowledgementValidator;
import com.meltatix.server.model.BatchResponse;

final class AcknowledgementLedger {
    private AcknowledgementLedger() {
    }

    static void validate(BatchResponse response) {
        AcknowledgementValidator.validate(response);
    }
}
