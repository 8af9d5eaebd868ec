/*
 * Sends text messages to a logger obtained from the client adapter and puts a fixed area tag in
 * front of each one. A static holder hands out one shared instance, which is created when the
 * class loads and can be replaced through setInstance.
 */
package com.talnolio.jrebel.remoting.log;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Logger {
   private static final Log log = JRebelClientAdapter.getInstance().getLogger(Logger.class);
   private static volatile Logger instance;
   private static final String LOG_AREA = "[Remote] ";
   
   public static synchronized Logger getInstance() {
      return instance;
   }
   
   public static synchronized void setInstance(Logger log) {
      instance = log;
   }
   
   public void info(String txt) {
      log.info(LOG_AREA + txt);
   }
   
   public void debug(String txt) {
      log.debug(LOG_AREA + txt);
   }
   
   public void warn(String txt) {
      log.warn(LOG_AREA + txt);
   }
   
   public void error(String txt) {
      log.error(LOG_AREA + txt);
   }
   
   /**
    * The throwable is passed on as it is, so this message gets no area tag.
    */
   public void error(Throwable t) {
      log.error(t);
   }
   
   static {
      instance = new Logger();
   }
}
