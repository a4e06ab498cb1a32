import java.util.Arrays;
import java.util.List;

import calrelin.api.CalrelinSecureClient;

/**
 * Connects to a translation server and prints the translation of each segment on a line of its own.
 * Arguments: host port company password langPair segment...
 */
public class TranslateExample {

    public static void main(String[] args) throws Exception {
        CalrelinSecureClient client = new CalrelinSecureClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        // Arguments from index 5 on are the segments; exactly five arguments give an empty list,
        // and fewer throw.
        List<String> segments = Arrays.asList(args).subList(5, args.length);
        for (String translation : client.translate("example", args[4], segments)) {
            System.out.println(translation);
        }
    }
}
