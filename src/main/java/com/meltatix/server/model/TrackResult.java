/*
 * Carries the outcome of a track call. The two factories are the only way to create one, so an
 * accepted result always has a null kind and reason, and a rejected one carries whatever kind and
 * reason its caller passed.
 */
package com.meltatix.server.model;

/** Result of a track call: accepted, or rejected with a kind and reason. */
public final class TrackResult {
  private final boolean accepted;
  private final ErrorKind kind;
  private final String reason;

  private TrackResult(boolean accepted, ErrorKind kind, String reason) {
    this.accepted = accepted;
    this.kind = kind;
    this.reason = reason;
  }

  public static TrackResult accepted() {
    return new TrackResult(true, null, null);
  }

  public static TrackResult rejected(ErrorKind kind, String reason) {
    return new TrackResult(false, kind, reason);
  }

  public boolean isAccepted() {
    return accepted;
  }

  public ErrorKind getKind() {
    return kind;
  }

  public String getReason() {
    return reason;
  }
}
