import app.callbacks.impl.HttpClientImpl;

import java.util.HashMap;

/**
 * Usage: java -cp target/classes examples/Example.java post URL BODY
 *        java -cp target/classes examples/Example.java download URL FILE
 */
public class Example {

    /**
     * Needs three arguments; any first argument other than "post" runs a download whose task id is
     * "example".
     */
    public static void main(String[] args) {
        HttpClientImpl client = new HttpClientImpl();
        if (args[0].equals("post")) {
            client.handleResult((code, msg) -> System.out.println(code + " " + msg), args[1], new HashMap<>(), args[2]);
        } else {
            client.handleFailure((code, msg, progress) -> System.out.println(code + " " + msg + " " + progress),
                    "example", args[1], args[2]);
        }
    }
}
