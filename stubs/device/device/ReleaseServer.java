/*
 * STAND-IN for the release server (GitHub's releases API), on the JDK's HttpServer and loopback
 * only. GET /repos/{owner}/{repo}/releases/latest answers {"tag_name", "html_url"} for the newest
 * of the tags it was started with, html_url being https://github.com/{owner}/{repo}/releases/tag/
 * {tag}; 404 when it has none. Start: ReleaseServer PORT [TAG...]; port 0 takes a free one.
 */
package device;

import com.rendania.gow2recomp.update.UpdateChecker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReleaseServer implements AutoCloseable {
    private static final Pattern LATEST = Pattern.compile("/repos/([^/]+)/([^/]+)/releases/latest");

    private final HttpServer server;
    private final List<String> tags;

    public ReleaseServer(int port, String... tags) throws IOException {
        this.tags = Arrays.asList(tags);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address UpdateChecker is pointed at (its gow2.update.url) to ask this server. */
    public String latestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/repos/"
                + UpdateChecker.REPOSITORY + "/releases/latest";
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher latest = LATEST.matcher(exchange.getRequestURI().getPath());
        String newest = tags.stream().max(ReleaseServer::compareTags).orElse(null);
        byte[] body;
        int status;
        if ("GET".equals(exchange.getRequestMethod()) && latest.matches() && newest != null) {
            status = 200;
            body = ("{\"tag_name\":\"" + newest + "\",\"html_url\":\"https://github.com/"
                    + latest.group(1) + "/" + latest.group(2) + "/releases/tag/" + newest + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Orders tags by their dot-separated numbers, a leading "v" aside. */
    private static int compareTags(String a, String b) {
        return Arrays.compare(numbers(a), numbers(b));
    }

    private static long[] numbers(String tag) {
        return Arrays.stream(tag.replaceFirst("^v", "").split("\\.")).mapToLong(part -> {
            String digits = part.replaceAll("\\D.*", "");
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        }).toArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer server = new ReleaseServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("release server publishing " + server.tags + "; start the app with");
        System.out.println("  -D" + UpdateChecker.URL_PROPERTY + "=" + server.latestUrl());
    }
}
