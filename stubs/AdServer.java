/*
 * Stand-in for the ad server and the track server, which this project does not rebuild. It runs
 * on the JDK alone (com.sun.net.httpserver), on this machine:
 *   POST /ad           the ads of stubs/ads/<tagId>.json for each requested tag id, with ${base}
 *                      replaced by this server's address; adSdkControl.diagnosis as set (true).
 *   GET  /files/<name> stubs/files/<name>: the templates, a placeholder image and video.
 *   any  /track...     recorded and printed.
 * Start: java stubs/AdServer.java [port], port 8090 by default.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer implements HttpHandler {
    private static final Pattern TAG_ID = Pattern.compile("\"tagId\"\\s*:\\s*\"([^\"]*)\"");
    private final HttpServer mServer;
    private final File mRoot;
    private final List<String> mTracks = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean mDiagnosis = true;

    /**
     * Serves the ads and files under root (the stubs folder) on port, a free one when 0.
     */
    public AdServer(int port, File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090, new File("stubs"));
        server.start();
        System.out.println("stand-in ad/track server at " + server.base());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String base() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void setDiagnosis(boolean diagnosis) {
        mDiagnosis = diagnosis;
    }

    /**
     * The track requests received so far: method, path and query, and body.
     */
    public List<String> tracks() {
        synchronized (mTracks) {
            return new ArrayList<>(mTracks);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        byte[] answer = new byte[0];
        int code = 200;
        if (path.startsWith("/track")) {
            String track = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            mTracks.add(track);
            System.out.println("[stand-in] track " + track);
        } else if (path.equals("/ad")) {
            answer = ads(body).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && new File(mRoot, path.substring(1)).isFile()) {
            answer = Files.readAllBytes(new File(mRoot, path.substring(1)).toPath());
        } else {
            code = 404;
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private String ads(String request) throws IOException {
        StringBuilder ads = new StringBuilder();
        Matcher matcher = TAG_ID.matcher(request);
        while (matcher.find()) {
            File ad = new File(mRoot, "ads/" + matcher.group(1) + ".json");
            if (ad.isFile()) {
                ads.append(ads.length() == 0 ? "" : ",")
                        .append(new String(Files.readAllBytes(ad.toPath()), StandardCharsets.UTF_8).replace("${base}", base()));
            }
        }
        return "{\"adInfos\":[" + ads + "],\"adSdkControl\":{\"diagnosis\":" + mDiagnosis + "}}";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
