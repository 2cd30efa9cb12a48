/*
 * Stand-in for the host platform: a logger over java.util.logging. "{}" in a message takes the
 * next argument; a Throwable left over after the placeholders is logged with its stack trace.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    public void error(Throwable e) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(e), e);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while (msg != null && (at = msg.indexOf("{}", from)) >= 0 && used < args.length) {
            text.append(msg, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(msg == null ? "null" : msg.substring(from));
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
