/*
 * Stand-in for the host platform: publishes to one queue. Delivery is synchronous: publish hands
 * the message, with a fresh id and a fresh acker, to the consumer registered for the queue.
 */
package kd.bos.mq;

import java.util.UUID;

public class MessagePublisher {

    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        MQFactory.get().getConsumer(region, queue).onMessage(message, UUID.randomUUID().toString(), false,
                new MessageAcker());
    }

    public void close() {
        // Nothing is held open.
    }
}
