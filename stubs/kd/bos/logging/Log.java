// Plain stand-in for the platform's Log: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    /**
     * The arguments fill the {0}-style places of the message.
     */
    public void error(String message, Object... args) {
        logger.log(Level.SEVERE, message, args);
    }
}
