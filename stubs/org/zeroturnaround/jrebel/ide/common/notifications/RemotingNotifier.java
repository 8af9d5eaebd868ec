package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Stand-in for the IDE's notification balloon, which is not available here. It prints the kind,
 * the title and the content on one line to standard output.
 */
public class RemotingNotifier {

  public static void createSingleSuccessNotification(String title, String content) {
    show("SUCCESS", title, content);
  }

  public static void createSingleErrorNotification(String title, String content) {
    show("ERROR", title, content);
  }

  public static void createSingleWarningNotification(String title, String content) {
    show("WARNING", title, content);
  }

  private static void show(String kind, String title, String content) {
    System.out.println(kind + " | " + title + " | " + content);
  }
}
