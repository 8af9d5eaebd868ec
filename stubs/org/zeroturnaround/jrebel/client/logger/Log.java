package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the IDE client's log, which is not available here. Every line is handed on to
 * slf4j; "{}" placeholders are filled in by it.
 */
public class Log {
  private final Logger logger;

  public Log(Class<?> owner) {
    logger = LoggerFactory.getLogger(owner);
  }

  public void info(String msg) {
    logger.info(msg);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
  }

  public void debug(String msg) {
    logger.debug(msg);
  }

  public void warn(String msg) {
    logger.warn(msg);
  }

  public void error(String msg) {
    logger.error(msg);
  }

  public void error(Throwable t) {
    logger.error(String.valueOf(t), t);
  }

  public void trace(String msg) {
    logger.trace(msg);
  }

  public void trace(String format, Object... args) {
    logger.trace(format, args);
  }
}
