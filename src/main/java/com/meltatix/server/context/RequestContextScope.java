/*
 * Keeps a validated request context per thread for the length of a scope. open checks the caller's
 * Context against the injected clock, stores a fresh validated copy in a ThreadLocal, and returns
 * a Scope that remembers what was there before. Closing that Scope on the same thread puts the
 * earlier value back, so nested scopes unwind like a stack. current(), also exposed as a Supplier
 * through provider(), renders the active context as a new map and drops the client part once it
 * has expired.
 */
package com.meltatix.server.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Carries immutable request context through one SDK operation scope. */
public final class RequestContextScope {
  /**
   * 5 * 60 * 1000 = 300000 ms caps expiresAt - issuedAt; issuedAt 1000 with expiresAt 301001 gives
   * 300001 and is rejected.
   */
  private static final long MAX_CLIENT_TTL_MS = 5 * 60 * 1000L;
  /**
   * Campaign maps may use only these keys; the set is wrapped unmodifiable so the shared set
   * cannot change after class init.
   */
  private static final Set<String> CAMPAIGN_KEYS;
  static {
    Set<String> keys = new HashSet<>();
    Collections.addAll(keys, "source", "medium", "campaign", "content", "term", "gclid", "fbclid");
    CAMPAIGN_KEYS = Collections.unmodifiableSet(keys);
  }

  /**
   * Each thread sees only the context it opened through this instance; null means no scope is open
   * on that thread.
   */
  private final ThreadLocal<Context> current = new ThreadLocal<>();
  /**
   * One clock serves both validation in open and the expiry filter in current, so passing a fixed
   * supplier makes both deterministic.
   */
  private final LongSupplier nowMillis;

  public RequestContextScope() {
    this(System::currentTimeMillis);
  }

  public RequestContextScope(LongSupplier nowMillis) {
    if (nowMillis == null) throw new IllegalArgumentException("request context clock is required");
    this.nowMillis = nowMillis;
  }

  /** Opens a scope on this thread; close it only from the same thread. */
  public Scope open(Context context) {
    // Validation runs before the ThreadLocal is touched, so a rejected context leaves the thread's
    // current context unchanged.
    Context validated = validate(context, nowMillis.getAsLong());
    // The prior value, possibly null, is kept so close can restore it; an inner scope closed first
    // hands control back to the outer one.
    Context previous = current.get();
    current.set(validated);
    return new Scope(this, Thread.currentThread(), previous);
  }

  /** Returns a snapshot for the current thread, or an empty request context. */
  public Map<String, Object> current() {
    Context context = current.get();
    if (context == null) return Collections.emptyMap();
    Map<String, Object> out = new LinkedHashMap<>();
    if (context.requestId != null) out.put("requestId", context.requestId);
    if (context.traceId != null) out.put("traceId", context.traceId);
    // A client valid at open can expire while the scope stays open; with expiresAt 10000 and now
    // 10000 the strict > omits it.
    if (context.client != null && context.client.expiresAt > nowMillis.getAsLong()) {
      out.put("client", context.client.asMap());
    }
    return out;
  }

  public Supplier<Map<String, Object>> provider() {
    // The method reference reads the calling thread's context at each get, not the context at the
    // time provider was called.
    return this::current;
  }

  private void restore(Context context) {
    // Removing instead of setting null clears the entry entirely when the outermost scope closes.
    if (context == null) current.remove();
    else current.set(context);
  }

  private static Context validate(Context context, long now) {
    if (context == null) throw new IllegalArgumentException("request context is required");
    optionalString(context.requestId, 128);
    optionalString(context.traceId, 128);
    // A null client stays null; otherwise snapshot checks it and returns a new Client, so later
    // changes to the caller's objects never reach the stored context.
    Client client = context.client == null ? null : context.client.snapshot(now);
    return new Context(context.requestId, context.traceId, client);
  }

  private static void optionalString(String value, int limit) {
    // Null passes, but an empty value or one over the limit fails; a 129-character requestId is
    // rejected against 128.
    if (value != null && (value.isEmpty() || value.length() > limit)) {
      throw new IllegalArgumentException("invalid request context string");
    }
  }

  public static final class Scope implements AutoCloseable {
    private final RequestContextScope owner;
    private final Thread thread;
    private final Context previous;
    /**
     * The flag makes close run restore at most once, so a repeated close cannot overwrite a
     * context opened later on the same thread.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private Scope(RequestContextScope owner, Thread thread, Context previous) {
      this.owner = owner;
      this.thread = thread;
      this.previous = previous;
    }

    @Override
    public void close() {
      // The thread check comes first, so closing from another thread throws even if the scope is
      // already closed.
      if (Thread.currentThread() != thread) {
        throw new IllegalStateException("request context scope must close on its owner thread");
      }
      if (closed.compareAndSet(false, true)) owner.restore(previous);
    }
  }

  public static final class Context {
    private final String requestId;
    private final String traceId;
    private final Client client;

    private Context(String requestId, String traceId, Client client) {
      this.requestId = requestId;
      this.traceId = traceId;
      this.client = client;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private String requestId;
      private String traceId;
      private Client client;

      public Builder requestId(String requestId) {
        this.requestId = requestId;
        return this;
      }

      public Builder traceId(String traceId) {
        this.traceId = traceId;
        return this;
      }

      public Builder client(Client client) {
        this.client = client;
        return this;
      }

      /**
       * Nothing is checked here; invalid values surface only when the Context is passed to open.
       */
      public Context build() {
        return new Context(requestId, traceId, client);
      }
    }
  }

  public static final class Client {
    private final String platform;
    private final String consent;
    private final String sessionId;
    private final String anonymousId;
    private final long issuedAt;
    private final long expiresAt;
    private final Map<String, String> campaign;

    private Client(Builder builder) {
      this.platform = builder.platform;
      this.consent = builder.consent;
      this.sessionId = builder.sessionId;
      this.anonymousId = builder.anonymousId;
      this.issuedAt = builder.issuedAt;
      this.expiresAt = builder.expiresAt;
      // A null campaign becomes an empty map; otherwise the entries are copied into a new map.
      this.campaign = builder.campaign == null ? Collections.emptyMap() : new LinkedHashMap<>(builder.campaign);
    }

    public static Builder builder(String platform, long issuedAt, long expiresAt, String consent) {
      return new Builder(platform, issuedAt, expiresAt, consent);
    }

    private Client snapshot(long now) {
      // Accepts only platform web, ios or android with consent granted and 0 <= issuedAt <= now <
      // expiresAt, lifetime at most 300000 ms; now 1000, issuedAt 500, expiresAt 2000 passes.
      if (!("web".equals(platform) || "ios".equals(platform) || "android".equals(platform)) ||
          !"granted".equals(consent) || issuedAt < 0 || issuedAt > now || expiresAt <= now ||
          expiresAt <= issuedAt || expiresAt - issuedAt > MAX_CLIENT_TTL_MS) {
        throw new IllegalArgumentException("invalid client request context");
      }
      optionalString(sessionId, 256);
      optionalString(anonymousId, 256);
      // Every campaign key must be in CAMPAIGN_KEYS and every value non-null, non-empty and at
      // most 256 characters.
      for (Map.Entry<String, String> entry : campaign.entrySet()) {
        if (!CAMPAIGN_KEYS.contains(entry.getKey())) throw new IllegalArgumentException("invalid client campaign key");
        String value = entry.getValue();
        if (value == null || value.isEmpty() || value.length() > 256) {
          throw new IllegalArgumentException("invalid client campaign value");
        }
      }
      return new Client(builder(platform, issuedAt, expiresAt, consent).sessionId(sessionId).anonymousId(anonymousId).campaign(campaign));
    }

    /**
     * platform, issuedAt, expiresAt and consent are always written; sessionId, anonymousId and
     * campaign only when present, with campaign copied into a new map.
     */
    private Map<String, Object> asMap() {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("platform", platform);
      out.put("issuedAt", issuedAt);
      out.put("expiresAt", expiresAt);
      out.put("consent", consent);
      if (sessionId != null) out.put("sessionId", sessionId);
      if (anonymousId != null) out.put("anonymousId", anonymousId);
      if (!campaign.isEmpty()) out.put("campaign", new LinkedHashMap<>(campaign));
      return out;
    }

    public static final class Builder {
      private final String platform;
      private final String consent;
      private final long issuedAt;
      private final long expiresAt;
      private String sessionId;
      private String anonymousId;
      private Map<String, String> campaign;

      /**
       * Platform, times and consent are fixed when the builder is created; only the optional
       * fields have setters.
       */
      private Builder(String platform, long issuedAt, long expiresAt, String consent) {
        this.platform = platform;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.consent = consent;
      }

      public Builder sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
      }

      public Builder anonymousId(String anonymousId) {
        this.anonymousId = anonymousId;
        return this;
      }

      public Builder campaign(Map<String, String> campaign) {
        this.campaign = campaign;
        return this;
      }

      public Client build() {
        return new Client(this);
      }
    }
  }
}
