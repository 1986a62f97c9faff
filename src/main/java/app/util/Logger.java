package app.util;

/**
 * A named logger that writes one line a call: errors to standard error, the rest to standard output.
 */
public final class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    /**
     * Builds a new instance on every call; nothing is cached by name.
     */
    public static Logger forName(String name) {
        return new Logger(name);
    }

    public void verbose(String msg) {
        System.out.println("V/" + this.name + ": " + msg);
    }

    public void debug(String msg) {
        System.out.println("D/" + this.name + ": " + msg);
    }

    public void info(String msg) {
        System.out.println("I/" + this.name + ": " + msg);
    }

    /**
     * Errors go to a different stream, so they may interleave out of order with other lines.
     */
    public void error(String msg) {
        System.err.println("E/" + this.name + ": " + msg);
    }

    public void error(String msg, Throwable tr) {
        error(msg);
        // printStackTrace writes to standard error, after the message line.
        tr.printStackTrace();
    }
}
