package org.zeroturnaround.javarebel.reporting.model;

/**
 * Stand-in for a message of the cloud metrics service.
 */
public interface ReportMessage {
}
