/*
 * Holds one server-side event: a name and identity fixed when the builder is created, plus
 * optional properties, context, event id and timestamp set through chained builder calls. The
 * private constructor reads the builder's fields at build time and passes both maps through
 * ValueCopies.boundedEventMap, so the request keeps whatever that call returns rather than the
 * builder's own field. The request exposes only getters and has no setters.
 */
package com.meltatix.server.model;

import com.meltatix.server.internal.model.ValueCopies;

import java.util.Map;

/** Server-side event input. */
public final class TrackRequest {
  private final String eventName;
  private final ServerIdentity identity;
  private final Map<String, Object> properties;
  private final Map<String, Object> context;
  private final String eventId;
  /**
   * Boxed so that null means no timestamp was set; because the builder's setter takes a primitive
   * long, a caller can set a value but cannot clear it back to null on the same builder.
   */
  private final Long timestamp;

  private TrackRequest(Builder builder) {
    this.eventName = builder.eventName;
    this.identity = builder.identity;
    this.properties = ValueCopies.boundedEventMap(builder.properties);
    this.context = ValueCopies.boundedEventMap(builder.context);
    this.eventId = builder.eventId;
    this.timestamp = builder.timestamp;
  }

  public static Builder builder(String eventName, ServerIdentity identity) {
    return new Builder(eventName, identity);
  }

  public String getEventName() {
    return eventName;
  }

  public ServerIdentity getIdentity() {
    return identity;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Map<String, Object> getContext() {
    return context;
  }

  public String getEventId() {
    return eventId;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public static final class Builder {
    private final String eventName;
    private final ServerIdentity identity;
    private Map<String, Object> properties;
    private Map<String, Object> context;
    private String eventId;
    private Long timestamp;

    private Builder(String eventName, ServerIdentity identity) {
      this.eventName = eventName;
      this.identity = identity;
    }

    public Builder properties(Map<String, Object> properties) {
      this.properties = properties;
      return this;
    }

    public Builder context(Map<String, Object> context) {
      this.context = context;
      return this;
    }

    public Builder eventId(String eventId) {
      this.eventId = eventId;
      return this;
    }

    public Builder timestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public TrackRequest build() {
      return new TrackRequest(this);
    }
  }
}
