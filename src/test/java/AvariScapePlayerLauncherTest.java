/*
 * Exercises the launcher end to end by calling its main method against files in the local app-data
 * launcher folder and a loopback HTTP server, then reading the Swing window it opens. Each test
 * writes launcher.properties with an optional client version and a manifest URL, and sometimes a
 * client jar, then calls start, which waits for a showing frame. Helpers find labels, buttons and
 * option panes by walking each showing window's component tree on the event thread through await,
 * which polls every 100 ms. Between tests, clean deletes the files in both folders and close stops
 * the server and disposes every window, so the next start opens a fresh frame.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the launcher from main. Surefire points LOCALAPPDATA at target/test-localappdata and runs
 * the tests in target/test-run, so ./app is target/test-run/app.
 */
class AvariScapePlayerLauncherTest {
  /**
   * Resolved once at class load from LOCALAPPDATA; the client jar, the state file and
   * client-start.log all live here.
   */
  private static final File DIR = new File(System.getenv("LOCALAPPDATA"), "AvariScape Launcher");
  private static final File CLIENT = new File(DIR, "AvariScape-Client.jar");
  private static final File STATE = new File(DIR, "launcher.properties");
  /**
   * Relative to the working directory; the launcher copies this jar into CLIENT when no client is
   * installed.
   */
  private static final File BUNDLED = new File("app", "AvariScape-Client.jar");
  // Port 1 on loopback has no listener, so the update check fails at once.
  private static final String UNREACHABLE = "http://127.0.0.1:1/version.json";
  /**
   * Exact status text expected whenever the check fails while a client file is present.
   */
  private static final String UNAVAILABLE =
      "Update check unavailable - installed client can be played.";
  /**
   * Holds the latest server from site; JUnit builds a new instance per test, so it starts null.
   */
  private HttpServer site;

  @BeforeEach
  void clean() {
    // A folder that does not exist yet is skipped, and removing the files keeps a client, state or
    // log from an earlier test from leaking in.
    for (File d : new File[] {DIR, BUNDLED.getParentFile()}) {
      if (d.isDirectory()) for (File f : d.listFiles()) f.delete();
    }
  }

  @AfterEach
  void close() throws Exception {
    if (site != null) site.stop(0);
    // Disposal runs on the event thread and is waited for, so no old frame is still showing when
    // the next start looks for one.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  @Test
  void startInstallsBundledClientOnlyWhenNoneIsInstalled() throws Exception {
    // With a bundled jar and no recorded version, start must copy the bundled bytes into CLIENT
    // and record 1.0.17.
    write(BUNDLED, "bundled");
    state(null, UNREACHABLE);
    start();
    assertEquals("bundled", read(CLIENT));
    assertEquals("1.0.17", version());
    // The bundled jar is left in place, so the second run checks that an installed client with a
    // recorded version is not overwritten.
    close();
    write(CLIENT, "installed");
    state("1.0.20", UNREACHABLE);
    start();
    assertEquals("installed", read(CLIENT));
    assertEquals("1.0.20", version());
  }

  @Test
  void updateCheckComparesVersionsPartByPartAsNumbers() throws Exception {
    write(CLIENT, "client");
    // As text, "9" sorts above "17"; as numbers, 9 < 17, so 1.0.9 is older and an update is
    // offered.
    state("1.0.9", site(200, "1.0.17", sha("client"), new byte[0]));
    start();
    status("Update Available - Version 1.0.17", true, true);
    close();
    // 1.0 must not count as older than 1.0.0, so no update is offered.
    state("1.0", site(200, "1.0.0", sha("client"), new byte[0]));
    start();
    status("No Update Available", false, true);
    close();
    // A recorded version above the server's offers no update even with no client file, and PLAY
    // NOW then stays off.
    CLIENT.delete();
    state("2.0", site(200, "1.0.18", sha("other"), new byte[0]));
    start();
    status("No Update Available", false, false);
  }

  @Test
  void updateCheckFailuresStillAllowPlayingAnInstalledClient() throws Exception {
    write(CLIENT, "client");
    state(null, UNREACHABLE);
    start();
    status(UNAVAILABLE, false, true);
    close();
    // A manifest with no sha256 key is treated like a failed check, not as an update with nothing
    // to verify.
    state(null, site(200, "1.0.18", null, new byte[0]));
    start();
    status(UNAVAILABLE, false, true);
    close();
    // HttpURLConnection reads a 3xx body without a redirect target; the launcher must refuse it.
    CLIENT.delete();
    state(null, site(300, "1.0.18", sha("client"), new byte[0]));
    start();
    // With no client to fall back on, the refused response gets a different message and both
    // buttons stay off.
    status("Could not reach the update server.", false, false);
  }

  @Test
  void updateClientInstallsOnlyVerifiedDownloads() throws Exception {
    byte[] served = "served client".getBytes(StandardCharsets.UTF_8);
    write(CLIENT, "old");
    // The manifest's hash is of "other", so the served bytes fail verification, the old client
    // stays and UPDATE CLIENT stays enabled for a retry.
    state("1.0.17", site(200, "1.0.18", sha("other"), served));
    start();
    status("Update Available - Version 1.0.18", true, true);
    click("UPDATE CLIENT");
    status("Update failed: Security check failed", true, true);
    assertEquals("old", read(CLIENT));
    close();
    // With the matching hash, the download replaces CLIENT byte for byte and the recorded version
    // moves to 1.0.18.
    state("1.0.17", site(200, "1.0.18", sha("served client"), served));
    start();
    status("Update Available - Version 1.0.18", true, true);
    click("UPDATE CLIENT");
    status("No Update Available", false, true);
    assertArrayEquals(served, Files.readAllBytes(CLIENT.toPath()));
    assertEquals("1.0.18", version());
  }

  @Test
  void playStartsClientThroughBundledRuntimeWithFixedHeap() throws Exception {
    // LauncherMemory64 looks for the runtime beside target/classes.
    File base = new File(System.getProperty("basedir"));
    File java = new File(base, "target/client-runtime64/bin/javaw.exe");
    java.getParentFile().mkdirs();
    // COPY_ATTRIBUTES carries the stub's file attributes over, and REPLACE_EXISTING lets repeated
    // runs overwrite it.
    Files.copy(new File(base, "stubs/client-runtime64/bin/javaw.exe").toPath(), java.toPath(),
        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    // The client JVM shows its settings once it has read a jar manifest naming a main class.
    Manifest m = new Manifest();
    m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Client");
    DIR.mkdirs();
    // A jar holding only this manifest is enough for the launcher to treat the client as
    // installed.
    new JarOutputStream(new FileOutputStream(CLIENT), m).close();
    state(null, UNREACHABLE);
    start();
    status(UNAVAILABLE, false, true);
    click("PLAY NOW");
    File log = new File(DIR, "client-start.log");
    // The client runs as its own process, so the log is polled; a read error or missing text
    // returns null and keeps await waiting.
    await("client output in " + log, () -> {
      try {
        // 2.00G matches the -Xmx2048m that LauncherMemory64 puts in place: 2048 MiB is 2 GiB.
        return read(log).contains("Max. Heap Size: 2.00G") ? true : null;
      } catch (Exception e) {
        return null;
      }
    });
    assertTrue(read(log).startsWith("[Launcher 2.7] "), read(log));
    // Deleting the jar with the window still open checks that PLAY NOW looks for the file at click
    // time and reports its absence in a dialog.
    CLIENT.delete();
    click("PLAY NOW");
    assertEquals("Could not start AvariScape: Please download the client using UPDATE CLIENT first.",
        dialog());
  }

  @Test
  void websiteButtonsReportMissingBrowser() throws Exception {
    state(null, UNREACHABLE);
    start();
    // Both buttons are expected to fail with a dialog carrying the same prefix; dialog closes each
    // one before the next click.
    for (String b : new String[] {"WIKI", "DONATE"}) {
      click(b);
      String message = dialog();
      assertTrue(message.startsWith("Could not open the website: "), message);
    }
  }

  /** Serves a manifest and the client bytes on loopback; a null hash leaves the key out. */
  private String site(int code, String version, String hash, byte[] jar) throws Exception {
    // Port 0 lets the system pick a free port; the base URL uses the bound port, so clientUrl
    // points back at this server.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + site.getAddress().getPort();
    String json = "{\"version\":\"" + version + "\",\"clientUrl\":\"" + base + "/client.jar\""
        + (hash == null ? "" : ",\"sha256\":\"" + hash + "\"") + "}";
    site.createContext("/version.json", e -> {
      byte[] b = json.getBytes(StandardCharsets.UTF_8);
      // The status code applies only to the manifest; the jar always answers 200 with its exact
      // length.
      e.sendResponseHeaders(code, b.length);
      e.getResponseBody().write(b);
      e.close();
    });
    site.createContext("/client.jar", e -> {
      e.sendResponseHeaders(200, jar.length);
      e.getResponseBody().write(jar);
      e.close();
    });
    site.start();
    return base + "/version.json";
  }

  private static void state(String version, String manifest) throws Exception {
    Properties p = new Properties();
    // A null version leaves client.version out, so the launcher sees no recorded version.
    if (version != null) p.setProperty("client.version", version);
    p.setProperty("manifest.url", manifest);
    DIR.mkdirs();
    try (OutputStream o = new FileOutputStream(STATE)) {
      p.store(o, null);
    }
  }

  private static String version() throws Exception {
    Properties p = new Properties();
    try (InputStream i = new FileInputStream(STATE)) {
      p.load(i);
    }
    // Null if the launcher never wrote a version.
    return p.getProperty("client.version");
  }

  private static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  private static String read(File f) throws Exception {
    return Files.readString(f.toPath());
  }

  private static String sha(String text) throws Exception {
    // Lowercase hex of the UTF-8 bytes' digest, the form site puts in the manifest.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static void start() throws Exception {
    AvariScapePlayerLauncher.main(new String[0]);
    // The launcher window can appear later on the event thread, so the test waits for a showing
    // JFrame.
    await("launcher window", () -> all(JFrame.class).isEmpty() ? null : true);
  }

  /** Waits for the status line to read text, then checks UPDATE CLIENT and PLAY NOW. */
  private static void status(String text, boolean update, boolean play) throws Exception {
    // Only the label is waited on; the buttons are read once it matches, so their states must
    // already be set when the text changes.
    await("status " + text, () -> all(JLabel.class).stream()
        .anyMatch(l -> text.equals(l.getText())) ? true : null);
    assertEquals(update, button("UPDATE CLIENT").isEnabled(), "UPDATE CLIENT enabled");
    assertEquals(play, button("PLAY NOW").isEnabled(), "PLAY NOW enabled");
  }

  private static JButton button(String text) throws Exception {
    // Fails through await's timeout if no showing button has exactly this text.
    return await(text, () -> all(JButton.class).stream()
        .filter(b -> text.equals(b.getText())).findFirst().orElse(null));
  }

  private static void click(String text) throws Exception {
    // invokeLater rather than invokeAndWait, because a click that opens a modal dialog would block
    // the caller until it closes.
    SwingUtilities.invokeLater(button(text)::doClick);
  }

  /** Returns the message of the open dialog and closes it. */
  private static String dialog() throws Exception {
    JOptionPane pane =
        await("dialog", () -> all(JOptionPane.class).stream().findFirst().orElse(null));
    SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
    return String.valueOf(pane.getMessage());
  }

  private static <T extends Component> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<>();
    // Only showing windows count, so frames disposed by an earlier close in the same test are
    // skipped.
    for (Window w : Window.getWindows()) if (w.isShowing()) collect(w, type, found);
    return found;
  }

  private static <T> void collect(Component c, Class<T> type, List<T> found) {
    // The component itself is checked before its children, so nested panels are searched depth
    // first.
    if (type.isInstance(c)) found.add(type.cast(c));
    if (c instanceof Container) {
      for (Component k : ((Container) c).getComponents()) collect(k, type, found);
    }
  }

  /** Polls on the event thread for up to 20 seconds until the value is not null. */
  private static <T> T await(String what, Supplier<T> s) throws Exception {
    // The list carries the supplier's value out of the event-thread lambda; index 0 always holds
    // the latest result.
    List<T> r = new ArrayList<>();
    for (int i = 0; i < 200; i++) {
      SwingUtilities.invokeAndWait(() -> r.add(0, s.get()));
      if (r.get(0) != null) return r.get(0);
      Thread.sleep(100);
    }
    // fail always throws; its generic return type lets the call stand as T.
    return fail("Timed out waiting for " + what);
  }
}
