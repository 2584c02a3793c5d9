// Stand-in for the app's update server (http://update.example, see VersionUpdate): an HTTP server on
// 127.0.0.1 at a free port that serves a folder's files under /update_Android/, e.g. the version file
// <folder>/Eye/Eye_versionInfo.exe and the apk <folder>/Eye/<apkFileName>.exe. Starting it points
// the app at it through the system property update.server; stopping it points the app back.
package update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    public static UpdateServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update_Android/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/update_Android/".length()));
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return new UpdateServer(server);
    }

    public void stop() {
        System.clearProperty("update.server");
        server.stop(0);
    }
}
