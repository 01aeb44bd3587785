/*
 * Checks which payload each operation name accepts through OperationValidator.valid, and which
 * lifecycle operations OperationRequestFactory.lifecycle and ServerClient.trackLifecycle refuse.
 * Most payload cases run through check against the shared USER identity. Every lifecycle case
 * comes from operation, which fixes default options, kind REQUEST and the name "GET /", so only
 * the phase, id, duration, error type and attributes vary. The client test asserts that refused
 * operations return false and leave the queue empty.
 */
package com.meltatix.server;

import com.meltatix.server.internal.model.OperationRequestFactory;
import com.meltatix.server.internal.model.OperationValidator;
import com.meltatix.server.model.ServerIdentity;
import com.meltatix.server.operations.ServerLifecycleOperation;
import com.meltatix.server.operations.ServerLifecycleOperation.Kind;
import com.meltatix.server.operations.ServerLifecycleOperation.Phase;
import com.meltatix.server.operations.ServerOperationOptions;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.meltatix.server.Collector.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The payload contract of each operation name, and the lifecycle phase rules. */
class OperationsTest {
  /**
   * Puts the name and payload in the failure message, so a failing case among the many below names
   * itself.
   */
  private static void check(boolean expected, String name, Map<String, Object> payload) {
    assertEquals(expected, OperationValidator.valid(name, USER, payload), name + " " + payload);
  }

  @Test
  void validatesEachOperationPayload() {
    ServerIdentity login = new ServerIdentity("u1", "a1");
    assertTrue(OperationValidator.valid("$identity_login", login, Map.of("userId", "u1", "anonymousId", "a1")));
    // The payload's userId has to match the identity's: u2 against an identity built with u1 is
    // refused.
    assertFalse(OperationValidator.valid("$identity_login", login, Map.of("userId", "u2", "anonymousId", "a1")));
    check(true, "$group", Map.of("groupId", "g"));
    // A blank groupId counts as missing, and a traits key beginning with "$" is refused on the
    // next line.
    check(false, "$group", Map.of("groupId", " "));
    check(false, "$group", Map.of("groupId", "g", "traits", Map.of("$t", 1)));
    check(true, "$profile_set", Map.of("properties", Map.of("a", 1)));
    // An empty properties map is refused, while the empty keys list of $profile_clear further down
    // is accepted.
    check(false, "$profile_set_once", Map.of("properties", Map.of()));
    check(true, "$profile_increment", Map.of("properties", Map.of("n", 2.5)));
    // Increments need finite numbers: 2.5 passes and NaN does not.
    check(false, "$profile_increment", Map.of("properties", Map.of("n", Double.NaN)));
    check(true, "$profile_append", Map.of("properties", Map.of("tags", List.of("a", "b"))));
    // Appended values must be lists whose elements are all strings; a mixed list and a bare string
    // both fail.
    check(false, "$profile_append", Map.of("properties", Map.of("tags", List.of("a", 1))));
    check(false, "$profile_append", Map.of("properties", Map.of("tags", "a")));
    check(true, "$profile_unset", Map.of("keys", List.of("a")));
    // Unset keys must be non-empty and distinct, so ["a","a"] fails.
    check(false, "$profile_unset", Map.of("keys", List.of()));
    check(false, "$profile_unset", Map.of("keys", List.of("a", "a")));
    check(true, "$profile_clear", Map.of("keys", List.of()));
    check(true, "$profile_delete", Map.of());
    check(true, "$item_set", Map.of("itemType", "book", "itemId", "1", "properties", Map.of("t", "x")));
    // An itemType of 129 characters is too long, yet an itemId of 256 characters passes on the
    // next line.
    check(false, "$item_set", Map.of("itemType", "b".repeat(129), "itemId", "1", "properties", Map.of("t", "x")));
    check(true, "$item_delete", Map.of("itemType", "book", "itemId", "i".repeat(256)));
    check(false, "$unknown", Map.of());
    // A blank user id gives null rather than an exception.
    assertNull(OperationRequestFactory.trackSignup(" ", "a1"));
    // The reserved-name check looks inside list values, so "$name" in the keys list is caught.
    assertTrue(OperationRequestFactory.hasReservedOperationProperty(Map.of("keys", List.of("$name"))));
  }

  private static ServerLifecycleOperation.Builder operation(Phase phase, String operationId) {
    return ServerLifecycleOperation.builder(ServerOperationOptions.builder(USER).build(), Kind.REQUEST, "GET /", phase, operationId);
  }

  @Test
  void enforcesLifecyclePhaseRules() {
    // Started operations may carry neither a duration nor an error type. Completed ones need a
    // duration of zero or more and no error type. The last case differs from the accepted failed
    // case below in its shorter operation id and its duration.
    for (ServerLifecycleOperation invalid : Arrays.asList(
        operation(Phase.STARTED, "op-00001").durationMs(5).build(),
        operation(Phase.STARTED, "op-00001").errorType("Boom").build(),
        operation(Phase.COMPLETED, "op-00001").build(),
        operation(Phase.COMPLETED, "op-00001").durationMs(-1).build(),
        operation(Phase.COMPLETED, "op-00001").durationMs(5).errorType("Boom").build(),
        operation(Phase.FAILED, "op-0001").durationMs(5).build())) {
      assertThrows(IllegalArgumentException.class, () -> OperationRequestFactory.lifecycle(invalid));
    }
    // Duration 0 is allowed for a failed operation and comes back as the long 0L, with kind and
    // phase in lower case; the exact map equality means no other properties are added.
    Map<String, Object> failed = OperationRequestFactory.lifecycle(operation(Phase.FAILED, "op-00001").durationMs(0).build()).getProperties();
    assertEquals(Map.of("$lifecycle_kind", "request", "$lifecycle_name", "GET /", "$lifecycle_phase", "failed",
        "$operation_id", "op-00001", "$duration_ms", 0L), failed);
    // The validator also refuses a fractional duration such as 12.5 in a raw payload.
    assertFalse(OperationValidator.valid("$server_lifecycle", USER, Map.of("$lifecycle_kind", "request",
        "$lifecycle_name", "GET /", "$lifecycle_phase", "completed", "$operation_id", "op-00001", "$duration_ms", 12.5)));
  }

  @Test
  void clientRefusesInvalidLifecycleAndReservedAttributes() throws Exception {
    // A flush interval of 0 and a loopback port-1 URL; the queue size checked at the end shows
    // none of the refused calls enqueued anything.
    ServerClient client = ServerClient.builder("http://127.0.0.1:1/", Collector.KEY).flushIntervalMs(0).build();
    assertFalse(client.trackLifecycle(operation(Phase.STARTED, "op-00001").durationMs(1).build()));
    assertFalse(client.trackLifecycle(operation(Phase.STARTED, "op-00001").attributes(Map.of("$a", 1)).build()));
    // Null is refused with false rather than an exception.
    assertFalse(client.trackLifecycle(null));
    assertEquals(0, client.queueSize());
  }
}
