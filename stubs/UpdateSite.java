// Stand-in for the launcher's update site: serves on 127.0.0.1 the JSON manifest at /version.json
// and the client jar it names, with its Content-Length so the progress bar moves.
// Run: java stubs/UpdateSite.java <port> <version> <client jar>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public final class UpdateSite {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    byte[] jar = Files.readAllBytes(Path.of(args[2]));
    StringBuilder hash = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(jar)) {
      hash.append(String.format("%02x", b & 255));
    }
    String manifest = "{\"version\":\"" + args[1] + "\",\"clientUrl\":\"http://127.0.0.1:" + port
        + "/AvariScape-Client.jar\",\"sha256\":\"" + hash + "\"}";
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/version.json", e -> send(e, manifest.getBytes(StandardCharsets.UTF_8)));
    server.createContext("/AvariScape-Client.jar", e -> send(e, jar));
    server.start();
    System.out.println("Update site on http://127.0.0.1:" + port + "/version.json, version "
        + args[1]);
  }

  private static void send(HttpExchange e, byte[] body) throws java.io.IOException {
    e.sendResponseHeaders(200, body.length);
    try (OutputStream o = e.getResponseBody()) {
      o.write(body);
    }
  }
}
