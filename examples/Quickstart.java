/*
 * Builds a ServerClient, tracks two events and one profile update, flushes them to the collector
 * and prints what happened.
 *
 * Run after `mvn -B -q compile`:
 *   java -cp target/classes examples/Quickstart.java http://127.0.0.1:8787/v1/batch <projectKey>
 */
import com.meltatix.server.ServerClient;
import com.meltatix.server.model.DiagnosticsSnapshot;
import com.meltatix.server.model.FlushResult;
import com.meltatix.server.model.ServerIdentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * main expects the collector endpoint URL in args[0] and the project key in args[1]; with fewer
 * arguments it fails with ArrayIndexOutOfBoundsException before any client is built.
 */
public final class Quickstart {
    public static void main(String[] args) throws Exception {
        ServerClient client = ServerClient.builder(args[0], args[1])
                .defaultContext(Collections.singletonMap("service", "quickstart"))
                .build();
        ServerIdentity user = ServerIdentity.builder().userId("user-42").build();

        // A LinkedHashMap keeps insertion order, and JsonEncoder writes a Map's entries in
        // iteration order, so orderId comes before amount in the sent JSON.
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderId", "o-1001");
        order.put("amount", 59.9);
        // track returns false when it refuses an event; the result is ignored here.
        client.track("order_paid", user, order);
        client.track("page_viewed", user, Collections.singletonMap("path", "/checkout"));
        // profileSet is queued as a "$profile_set" event, with the same identity as the two
        // tracked events.
        client.profileSet(user, Collections.singletonMap("plan", "pro"));

        FlushResult result = client.flush();
        System.out.printf("accepted=%d rejected=%d unresolved=%d retried=%d%n",
                result.getAccepted(), result.getRejected(), result.getUnresolved(), result.getRetried());
        // getLastDeliveryFailure is null when no delivery has failed, which is why the output
        // prints "none" in that case.
        DiagnosticsSnapshot diagnostics = client.diagnostics();
        System.out.printf("diagnostics: state=%s queueSize=%d accepted=%d rejected=%d lastFailure=%s%n",
                diagnostics.getState(), diagnostics.getQueueSize(), diagnostics.getAcceptedEvents(),
                diagnostics.getRejectedEvents(), diagnostics.getLastDeliveryFailure() == null ? "none"
                        : diagnostics.getLastDeliveryFailure().getKind() + " " + diagnostics.getLastDeliveryFailure().getStatus());
        // close returns a FlushResult, which is discarded here because flush already reported the
        // counts.
        client.close();
    }
}
