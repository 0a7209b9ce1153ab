/*
 * Shared by the stand-in hosts: opens the plugin jar and prints the outcome of each handshake
 * line read from standard input.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.function.Function;

final class Host {
    private Host() {
    }

    static URLClassLoader open(String jar) throws Exception {
        return new URLClassLoader(new URL[] {Path.of(jar).toUri().toURL()}, Host.class.getClassLoader());
    }

    static void eachLine(Function<String, String> handshake) throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null;) {
            System.out.println(handshake.apply(line));
        }
    }
}
