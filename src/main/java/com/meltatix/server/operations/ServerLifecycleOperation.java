/*
 * Describes one lifecycle step of a request, job or transaction, built from shared operation
 * options plus a kind, name, phase and operation id that the builder requires up front. Duration,
 * error type and attributes are optional and stay null unless their builder methods are called,
 * and attributes pass through ValueCopies.boundedEventMap at build time. Each enum maps its
 * constant to a fixed lowercase wire string, for example JOB to "job", so changing one changes the
 * string every caller gets from wireValue().
 */
package com.meltatix.server.operations;

import com.meltatix.server.internal.model.ValueCopies;

import java.util.Map;

/** Payload for one request, job, or transaction lifecycle event. */
public final class ServerLifecycleOperation {
  public enum Kind {
    REQUEST("request"),
    JOB("job"),
    TRANSACTION("transaction");

    private final String wireValue;

    Kind(String wireValue) {
      this.wireValue = wireValue;
    }

    public String wireValue() {
      return wireValue;
    }
  }

  public enum Phase {
    STARTED("started"),
    COMPLETED("completed"),
    FAILED("failed");

    private final String wireValue;

    Phase(String wireValue) {
      this.wireValue = wireValue;
    }

    public String wireValue() {
      return wireValue;
    }
  }

  private final ServerOperationOptions options;
  private final Kind kind;
  private final String name;
  private final Phase phase;
  private final String operationId;
  /**
   * Boxed so null marks an unset duration; durationMs(long) accepts any long, including zero or
   * negative values, because no range check is made here.
   */
  private final Long durationMs;
  /**
   * Not tied to the phase: build performs no cross-field check, so a FAILED operation may lack an
   * error type and a STARTED one may carry one.
   */
  private final String errorType;
  private final Map<String, Object> attributes;

  private ServerLifecycleOperation(Builder builder) {
    this.options = builder.options;
    this.kind = builder.kind;
    this.name = builder.name;
    this.phase = builder.phase;
    this.operationId = builder.operationId;
    this.durationMs = builder.durationMs;
    this.errorType = builder.errorType;
    this.attributes = ValueCopies.boundedEventMap(builder.attributes);
  }

  public static Builder builder(
      ServerOperationOptions options,
      Kind kind,
      String name,
      Phase phase,
      String operationId) {
    return new Builder(options, kind, name, phase, operationId);
  }

  public ServerOperationOptions getOptions() { return options; }
  public Kind getKind() { return kind; }
  public String getName() { return name; }
  public Phase getPhase() { return phase; }
  public String getOperationId() { return operationId; }
  public Long getDurationMs() { return durationMs; }
  public String getErrorType() { return errorType; }
  public Map<String, Object> getAttributes() { return attributes; }

  public static final class Builder {
    private final ServerOperationOptions options;
    private final Kind kind;
    private final String name;
    private final Phase phase;
    private final String operationId;
    private Long durationMs;
    private String errorType;
    private Map<String, Object> attributes;

    private Builder(
        ServerOperationOptions options,
        Kind kind,
        String name,
        Phase phase,
        String operationId) {
      this.options = options;
      this.kind = kind;
      this.name = name;
      this.phase = phase;
      this.operationId = operationId;
    }

    public Builder durationMs(long durationMs) { this.durationMs = durationMs; return this; }
    public Builder errorType(String errorType) { this.errorType = errorType; return this; }
    public Builder attributes(Map<String, Object> attributes) { this.attributes = attributes; return this; }
    public ServerLifecycleOperation build() { return new ServerLifecycleOperation(this); }
  }
}
