/*
 * Bundles the identity required when the builder is created with an optional event id, timestamp
 * and context that server operations such as a lifecycle operation share. Building reads the
 * builder's fields at that moment and passes the context through ValueCopies.boundedEventMap, so
 * one builder can be reused and each build call takes its current values.
 */
package com.meltatix.server.operations;

import com.meltatix.server.internal.model.ValueCopies;
import com.meltatix.server.model.ServerIdentity;

import java.util.Map;

/** Identity, event id, timestamp and context for server operations. */
public final class ServerOperationOptions {
  private final ServerIdentity identity;
  private final String eventId;
  /**
   * Null unless the builder's timestamp was set; because the setter takes a primitive long, a set
   * value cannot be cleared again on the same builder.
   */
  private final Long timestamp;
  private final Map<String, Object> context;

  private ServerOperationOptions(Builder builder) {
    this.identity = builder.identity;
    this.eventId = builder.eventId;
    this.timestamp = builder.timestamp;
    this.context = ValueCopies.boundedEventMap(builder.context);
  }

  public static Builder builder(ServerIdentity identity) {
    return new Builder(identity);
  }

  public ServerIdentity getIdentity() { return identity; }
  public String getEventId() { return eventId; }
  public Long getTimestamp() { return timestamp; }
  public Map<String, Object> getContext() { return context; }

  public static final class Builder {
    private final ServerIdentity identity;
    private String eventId;
    private Long timestamp;
    private Map<String, Object> context;

    private Builder(ServerIdentity identity) {
      this.identity = identity;
    }

    public Builder eventId(String eventId) { this.eventId = eventId; return this; }
    public Builder timestamp(long timestamp) { this.timestamp = timestamp; return this; }
    public Builder context(Map<String, Object> context) { this.context = context; return this; }
    public ServerOperationOptions build() { return new ServerOperationOptions(this); }
  }
}
