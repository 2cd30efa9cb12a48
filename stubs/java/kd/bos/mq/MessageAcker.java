/*
 * Stand-in for the host platform: records which delivered messages the consumer acknowledged and
 * which it discarded.
 */
package kd.bos.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageAcker {

    private final List<String> acked = new CopyOnWriteArrayList<>();
    private final List<String> discarded = new CopyOnWriteArrayList<>();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public void discard(String messageId) {
        discarded.add(messageId);
    }

    public List<String> getAcked() {
        return acked;
    }

    public List<String> getDiscarded() {
        return discarded;
    }
}
