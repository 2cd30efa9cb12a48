/*
 * Stand-in for the host platform: the message queues. Consumers are registered in the classpath
 * files mq-consumers.properties (every copy on the classpath is read), one line per queue:
 * region/queue=consumer class. One consumer instance is kept per queue.
 */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private Properties registrations;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    MessageConsumer getConsumer(String region, String queue) {
        return consumers.computeIfAbsent(region + "/" + queue, key -> {
            String className = registrations().getProperty(key);
            if (className == null) {
                throw new IllegalStateException("No consumer registered for queue " + key);
            }
            try {
                return (MessageConsumer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create consumer " + className, e);
            }
        });
    }

    private synchronized Properties registrations() {
        if (registrations == null) {
            Properties props = new Properties();
            try {
                for (URL url : Collections.list(MQFactory.class.getClassLoader().getResources("mq-consumers.properties"))) {
                    try (InputStream in = url.openStream()) {
                        props.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            registrations = props;
        }
        return registrations;
    }
}
