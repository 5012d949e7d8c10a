package javax.comm;

/** Stand-in for javax.comm's UnsupportedCommOperationException; the stand-in port takes any parameters. */
public class UnsupportedCommOperationException extends Exception {
}
