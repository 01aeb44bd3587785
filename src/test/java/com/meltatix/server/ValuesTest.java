/*
 * Asserts the rules every event's values pass through. These cover when a ServerIdentity has a
 * usable subject, how SensitiveProperties.redact replaces values by key name at any nesting depth,
 * and which inputs ValueCopies.boundedEventMap refuses for cycles, depth, element count or string
 * size.
 */
package com.meltatix.server;

import com.meltatix.server.internal.model.SensitiveProperties;
import com.meltatix.server.internal.model.ValueCopies;
import com.meltatix.server.model.ServerIdentity;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Identity, redaction and copy limits that every event goes through. */
class ValuesTest {
  @Test
  void identityNeedsOneValidSubject() {
    // An identity binding alone is enough of a subject.
    assertEquals(Map.of("crm:account", "A1"),
        ServerIdentity.builder().identityBindings(Map.of("crm:account", "A1")).build().getIdentityBindings());
    // 256 emoji are 512 UTF-16 chars yet pass, while 257 ASCII chars fail below, so the length
    // limit is not counted in chars.
    assertEquals("😀".repeat(256), ServerIdentity.builder().userId("😀".repeat(256)).build().getUserId());
    // Refused are no subject at all, group and tenant without a subject, blank or empty ids, an
    // over-long device id, an empty bindings map even beside a user id, a binding key starting
    // with a digit, a blank binding value, and two nulls.
    List<Supplier<ServerIdentity>> invalid = Arrays.asList(
        () -> ServerIdentity.builder().build(),
        () -> ServerIdentity.builder().groupId("g").tenantId("t").build(),
        () -> ServerIdentity.builder().userId(" ").build(),
        () -> ServerIdentity.builder().userId("").build(),
        () -> ServerIdentity.builder().deviceId("d".repeat(257)).build(),
        () -> ServerIdentity.builder().userId("u").identityBindings(Map.of()).build(),
        () -> ServerIdentity.builder().identityBindings(Map.of("9x", "v")).build(),
        () -> ServerIdentity.builder().identityBindings(Map.of("crm", " ")).build(),
        () -> new ServerIdentity(null, null));
    for (Supplier<ServerIdentity> identity : invalid) {
      assertThrows(IllegalArgumentException.class, identity::get);
    }
  }

  @Test
  void redactsSensitiveNamesAtAnyDepth() {
    Map<String, Object> properties = new HashMap<>();
    properties.put("Access-Token", "t");
    properties.put("userPassword", "kept");
    properties.put("list", List.of(Map.of("SSN", "1"), "plain"));
    properties.put("custom_field", Map.of("x", 1));
    // Custom names match regardless of case and of "-" against "_": "CUSTOM-FIELD" catches
    // custom_field. Matching is by whole name, since userPassword is kept.
    Map<String, Object> redacted = SensitiveProperties.redact(properties, Set.of("CUSTOM-FIELD"));
    assertEquals("[REDACTED]", redacted.get("Access-Token"));
    assertEquals("kept", redacted.get("userPassword"));
    // Maps inside lists are redacted too, and non-map list items stay as they are.
    assertEquals(List.of(Map.of("SSN", "[REDACTED]"), "plain"), redacted.get("list"));
    // A sensitive key's whole value is replaced, even a nested map.
    assertEquals("[REDACTED]", redacted.get("custom_field"));
  }

  @Test
  void copiesWithinTheEventLimits() {
    Map<String, Object> cyclic = new HashMap<>();
    cyclic.put("self", cyclic);
    Map<String, Object> deep = new HashMap<>();
    // Wraps an empty map 32 times in {"d": ...}, giving a nesting too deep for an event map.
    for (int i = 0; i < 32; i++) deep = new HashMap<>(Map.of("d", deep));
    List<Object> many = new ArrayList<>();
    for (int i = 0; i < 8_192; i++) many.add(i);
    Map<String, Object> shared = Map.of("a", "b");
    // A self-referencing map, the deep map, a list of 8192 items and a 32 KiB string each cause an
    // IllegalArgumentException.
    for (Map<String, Object> invalid : List.<Map<String, Object>>of(cyclic, deep, Map.of("many", many), Map.of("text", "x".repeat(32 * 1024)))) {
      assertThrows(IllegalArgumentException.class, () -> ValueCopies.boundedEventMap(invalid));
    }
    // immutableMap does not apply the depth limit, so the same deep value, one level deeper still,
    // is copied.
    assertEquals(Map.of("deep", deep), ValueCopies.immutableMap(Map.of("deep", deep)));
    // Reusing one map under two keys is not taken as a cycle, and an int array comes back as a
    // List of Integer.
    Map<String, Object> copy = ValueCopies.boundedEventMap(Map.of("one", shared, "two", shared, "array", new int[] {1, 2}));
    assertEquals(List.of(1, 2), copy.get("array"));
    assertThrows(UnsupportedOperationException.class, () -> copy.put("x", 1));
  }
}
