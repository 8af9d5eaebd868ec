package com.talnolio.jrebel.remoting;

/**
 * A failed step of a sync. The message is never null: it is the error code's text, after the
 * prefix and before the server's version when they are given.
 */
public class RemotingException extends RuntimeException {

  public enum ErrorCode {
    INVALID_URL("Invalid remote server URL"),
    ERR_UNKNOWN_REBEL_ID("Project not found on the remote server"),
    ERR_NO_VALID_LICENSE("No valid license"),
    ERR_ENCRYPTION_NOT_ENABLED("Encryption is not enabled on the remote server"),
    ERR_MISSING_TRANSACTION_ID("Remote server did not return a transaction id"),
    ERR_MISSING_DEPLOYMENT_ID("Remote server did not return a deployment id"),
    IO_EXCEPTION("Communication with the remote server failed"),
    ERR_COMMIT_FAILED("Commit failed"),
    ERR_ROLLBACK_FAILED("Rollback failed"),
    ERR_SERVER_ERROR("Remote server responded with an error");

    private final String text;

    ErrorCode(String text) {
      this.text = text;
    }
  }

  private final ErrorCode errorCode;

  public RemotingException(ErrorCode errorCode) {
    this("", errorCode, null);
  }

  public RemotingException(ErrorCode errorCode, String serverVersion) {
    this("", errorCode, serverVersion);
  }

  public RemotingException(String prefix, ErrorCode errorCode) {
    this(prefix, errorCode, null);
  }

  public RemotingException(String prefix, ErrorCode errorCode, String serverVersion) {
    super(prefix + errorCode.text + (serverVersion == null ? "" : " (server version " + serverVersion + ")"));
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, Throwable cause) {
    super(errorCode.text + ": " + cause, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Maps the server's response code to the error code of that name, and any other to a general
   * server error carrying the server's message.
   */
  public static RemotingException fromServerResponse(String rebelResponse, String message, String serverVersion) {
    for (ErrorCode errorCode : ErrorCode.values()) {
      if (errorCode.name().equals(rebelResponse)) {
        return new RemotingException(errorCode, serverVersion);
      }
    }
    return new RemotingException(message + " [" + rebelResponse + "] - ", ErrorCode.ERR_SERVER_ERROR, serverVersion);
  }
}
