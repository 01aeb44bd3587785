package com.meltatix.server.consumer;

import com.meltatix.server.model.ServerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.meltatix.server.Collector.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Segment rotation, the budgets, and the refusals that protect unfinished segments. */
class LoggingConsumerTest {
  @TempDir Path dir;

  private LoggingConsumerOptions.Builder options() {
    // Fixes the clock at 7 so every consumer in a test sees the same time.
    return LoggingConsumerOptions.builder(dir, "1.0.0").nowMillis(() -> 7L);
  }

  private static ServerEvent event(int number, String padding) {
    // Events differ only in id and padding, so record size depends on the padding alone.
    return new ServerEvent("evt-log-000" + number, "order_paid", 1_700_000_000_000L, USER, Map.of("pad", padding), Map.of());
  }

  private static void assertCode(LoggingConsumerErrorCode code, Executable call) {
    assertEquals(code, assertThrows(LoggingConsumerException.class, call).getCode());
  }

  @Test
  void rotatesSegmentsAndKeepsToTheBudgets() throws Exception {
    // With 700 bytes per file and 1400 overall, two empty-padded records fill one segment. The
    // third rotates into a second file and a 500-byte pad is refused outright. The fourth fills
    // the second file and the fifth would go past the total, so there are 4 accepted, 1 rotation
    // and 2 rejected.
    LoggingConsumer consumer = new LoggingConsumer(options().maxFileBytes(700).maxTotalBytes(1400).build());
    for (int i = 1; i <= 3; i++) consumer.accept(event(i, ""));
    assertCode(LoggingConsumerErrorCode.RECORD_TOO_LARGE, () -> consumer.accept(event(8, "x".repeat(500))));
    consumer.accept(event(4, ""));
    assertCode(LoggingConsumerErrorCode.CAPACITY_EXCEEDED, () -> consumer.accept(event(5, "")));
    LoggingDiagnostics diagnostics = consumer.diagnostics();
    assertEquals(4, diagnostics.getAcceptedRecords());
    assertEquals(1, diagnostics.getRotatedFiles());
    assertEquals(2, diagnostics.getRejectedRecords());
    consumer.close();
    // After close, every accept fails with CLOSED.
    assertCode(LoggingConsumerErrorCode.CLOSED, () -> consumer.accept(event(6, "")));
    List<Path> sealed;
    try (Stream<Path> files = Files.list(dir)) {
      sealed = files.sorted().collect(Collectors.toList());
    }
    // Closing sealed both segments as .jsonl files, each holding the two lines written to it.
    assertEquals(2, sealed.size());
    for (Path file : sealed) {
      assertEquals(true, file.toString().endsWith(".jsonl"));
      assertEquals(2, Files.readAllLines(file).size());
    }
  }

  @Test
  void refusesASecondOwnerAndAnUnsealedSegment() throws Exception {
    LoggingConsumer first = new LoggingConsumer(options().build());
    // A second consumer on the same directory and prefix is refused, while one with a different
    // prefix opens and closes.
    assertCode(LoggingConsumerErrorCode.OWNERSHIP_CONFLICT, () -> new LoggingConsumer(options().build()));
    new LoggingConsumer(options().filePrefix("other").build()).close();
    first.accept(event(1, ""));
    // As after a crash: the lock is gone and the segment was never sealed.
    Files.delete(dir.resolve(".track-business-events.lock"));
    // With the lock gone but the segment unsealed, a new consumer demands recovery instead of
    // taking over.
    assertCode(LoggingConsumerErrorCode.RECOVERY_REQUIRED, () -> new LoggingConsumer(options().build()));
    // The first consumer then fails on write and stays failed: flush reports FAILED_TERMINAL and
    // diagnostics show isFailed.
    assertCode(LoggingConsumerErrorCode.IO_FAILED, () -> first.accept(event(2, "")));
    assertCode(LoggingConsumerErrorCode.FAILED_TERMINAL, first::flush);
    assertEquals(true, first.diagnostics().isFailed());
  }
}
