/*
 * Stand-in for the host platform: publishes to one queue. Delivery is synchronous: publish hands
 * the message, with a fresh id, to the consumer registered for the queue.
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
        MQFactory mq = MQFactory.get();
        mq.getConsumer(region, queue).onMessage(message, UUID.randomUUID().toString(), false,
                mq.getAcker(region, queue));
    }

    public void close() {
        // Nothing is held open.
    }
}
