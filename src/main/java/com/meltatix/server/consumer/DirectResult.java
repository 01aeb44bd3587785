/*
 * Immutable result of one direct send, holding the outcome, an optional per-event detail and a
 * list of warnings.
 */
package com.meltatix.server.consumer;

import com.meltatix.server.model.BatchResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Klassifiziertes Ergebnis eines direkten Zustellversuchs.
 */
public final class DirectResult {
    private final DirectOutcome outcome;
    private final BatchResponse.BatchResult detail;
    private final List<BatchResponse.BatchResult> warnings;

    DirectResult(DirectOutcome outcome, BatchResponse.BatchResult detail, List<BatchResponse.BatchResult> warningList) {
        this.outcome = outcome;
        this.detail = detail;
        // Copies the given list before wrapping it, so later changes to the response's list do not
        // show through; a null list makes the ArrayList constructor throw NullPointerException.
        warnings = Collections.unmodifiableList(new ArrayList<>(warningList));
    }

    public DirectOutcome getOutcome() { return outcome; }
    public BatchResponse.BatchResult getDetail() { return detail; }
    public List<BatchResponse.BatchResult> getWarnings() { return warnings; }
}
