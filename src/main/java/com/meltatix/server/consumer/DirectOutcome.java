/*
 * Outcome categories for a direct send attempt, carried in DirectResult.
 */
package com.meltatix.server.consumer;

/**
 * Drei disjunkte Ausgangslagen eines synchronen Sendeversuchs.
 */
public enum DirectOutcome {
    ACCEPTED,
    REJECTED,
    UNRESOLVED
}
