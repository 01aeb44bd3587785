/*
 * Tests the two EventStore implementations. MemoryEventStore leases expire and release times hold
 * events back, and acknowledging and dead-lettering remove events. FileEventStore allows one owner
 * per path, refuses corrupt snapshots, and on reopen returns leased events with their original
 * upload key. Every claim goes through claim, which uses a lease length of 100 and the leases
 * counter for unique lease ids and keys.
 */
package com.meltatix.server.store;

import com.meltatix.server.exception.StorageException;
import com.meltatix.server.model.ServerEvent;
import com.meltatix.server.store.EventStore.EventLease;
import com.meltatix.server.store.EventStore.UploadAttempt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.meltatix.server.Collector.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Leases of the memory store, and the file store's ownership, corruption and restart. */
class StoresTest {
  @TempDir Path dir;
  /**
   * Shared by every claim in a test, so each lease id and upload key number is new.
   */
  private int leases;

  private static ServerEvent event(String id) {
    return new ServerEvent(id, "e", 1L, USER, Map.of("n", 1), Map.of());
  }

  private EventLease claim(EventStore store, int max, long now) {
    return store.claim(max, 100, now, () -> "lease-" + ++leases, () -> new UploadAttempt("key-" + leases, now, 1));
  }

  private static List<String> ids(EventLease lease) {
    return lease.getEvents().stream().map(ServerEvent::getEventId).collect(Collectors.toList());
  }

  @Test
  void memoryLeasesExpireAndReleasesWaitTheirTime() {
    MemoryEventStore store = new MemoryEventStore();
    store.append(event("a"));
    store.append(event("b"));
    store.append(event("c"));
    // Appending an id already stored fails.
    assertThrows(StorageException.class, () -> store.append(event("a")));
    EventLease first = claim(store, 2, 0);
    assertEquals(List.of("a", "b"), ids(first));
    assertEquals(2, store.inFlightSize());
    // Claims c and releases it with 500, so c stays out of reach until that time.
    store.release(claim(store, 5, 0).getLeaseId(), 500);
    // At 50, a and b are still leased and c is waiting, so nothing can be claimed.
    assertNull(claim(store, 5, 50));
    // At 100 the first lease has expired: its events come back with their key and the next attempt.
    EventLease again = claim(store, 5, 100);
    assertEquals(List.of("a", "b"), ids(again));
    // The expired batch keeps its idempotency key, and its attempt count rises from 1 to 2.
    assertEquals(first.getUpload().getIdempotencyKey(), again.getUpload().getIdempotencyKey());
    assertEquals(2, again.getUpload().getAttempt());
    // The expired lease can no longer be acknowledged; only the newer one can.
    assertThrows(StorageException.class, () -> store.acknowledge(first.getLeaseId()));
    store.acknowledge(again.getLeaseId());
    // The release time is inclusive: c is held at 499 and claimable at 500.
    assertNull(claim(store, 5, 499));
    EventLease released = claim(store, 5, 500);
    assertEquals(List.of("c"), ids(released));
    store.deadLetter(released.getLeaseId(), "http_404");
    assertEquals(0, store.size());
    // Dead-lettering removes the event and counts it under its code.
    assertEquals(Map.of("http_404", 1L), store.deadLetterSummary());
  }

  @Test
  void fileStoreIsOwnedByOneInstance() throws Exception {
    Path path = dir.resolve("queue.json");
    FileEventStore store = new FileEventStore(path);
    // A second instance on the same path is refused.
    assertThrows(StorageException.class, () -> new FileEventStore(path));
    Files.write(dir.resolve("queue.json.lock"), "someone else".getBytes());
    // Once the lock file holds another owner's content, append fails and stores nothing.
    assertThrows(StorageException.class, () -> store.append(event("evt-1")));
    assertEquals(0, store.size());
  }

  @Test
  void fileStoreRefusesACorruptSnapshotAndReopensAfterwards() throws Exception {
    Path path = dir.resolve("queue.json");
    // A snapshot whose event lacks required fields is refused, and so is truncated JSON after it.
    Files.write(path, "{\"version\":1,\"pending\":[{\"event\":{\"eventId\":\"x\"}}]}".getBytes());
    assertThrows(StorageException.class, () -> new FileEventStore(path));
    Files.write(path, "[1,".getBytes());
    assertThrows(StorageException.class, () -> new FileEventStore(path));
    Files.delete(path);
    // With the bad file deleted, the path opens as a new empty store.
    new FileEventStore(path).close();
  }

  @Test
  void fileStoreRequeuesLeasedEventsWithTheirUploadOnReopen() throws Exception {
    Path path = dir.resolve("queue.json");
    FileEventStore store = new FileEventStore(path);
    store.append(event("evt-1"));
    store.append(event("evt-2"));
    EventLease lease = claim(store, 1, 0);
    // Closes while evt-1 is still leased and unacknowledged.
    store.close();
    FileEventStore reopened = new FileEventStore(path);
    assertEquals(2, reopened.pendingSize());
    // Never-sent rows are written before leased ones, so the interrupted batch comes second.
    assertEquals(List.of("evt-2"), ids(claim(reopened, 1, 0)));
    EventLease retried = claim(reopened, 5, 0);
    assertEquals(List.of("evt-1"), ids(retried));
    assertEquals(lease.getUpload().getIdempotencyKey(), retried.getUpload().getIdempotencyKey());
    // The restarted batch keeps its upload key and counts attempt 2.
    assertEquals(2, retried.getUpload().getAttempt());
    reopened.acknowledge(retried.getLeaseId());
    reopened.close();
    FileEventStore last = new FileEventStore(path);
    EventLease remaining = claim(last, 5, 0);
    assertEquals(List.of("evt-2"), ids(remaining));
    // The integer 1 comes back as the double 1.0 after passing through the file.
    assertEquals(1.0, remaining.getEvents().get(0).getProperties().get("n"));
  }
}
