/*
 * Keeps a game client JAR in a folder under the user's local application data, checks a remote
 * JSON manifest for a newer version, downloads and verifies it, and starts it in a separate JVM.
 * The constructor seeds the installed client from a bundled copy, and open builds the window and
 * starts a background check whose result enables the UPDATE and PLAY buttons. download streams the
 * JAR to a side file, compares its SHA-256 with the manifest, moves it into place and records the
 * version in launcher.properties. launch gets the runtime and final command line from
 * LauncherMemory64. Background threads reach Swing only through invokeLater helpers.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class AvariScapePlayerLauncher {
  private static final String DEFAULT_MANIFEST = "https://launcher-site.example/updates/version.json";
  private static final String BUNDLED_CLIENT_VERSION = "1.0.17";
  private static final String WIKI_URL = "https://launcher-site.example/wiki/";
  private static final String DONATE_URL = "https://launcher-site.example/donate/";
  private static final String BROKEN_CLIENT_SHA256 =
      "c15303d408c19ef122c39fa66a0c5253c47905a75c9192d5ebfd7d3e370db18c";
  /**
   * LOCALAPPDATA is read from the environment; when it is unset, new File(null, name) resolves the
   * folder relative to the working directory.
   */
  private final File dir =
      new File(System.getenv("LOCALAPPDATA"), "AvariScape Launcher");
  private final File client = new File(dir, "AvariScape-Client.jar");
  /**
   * Holds client.version and an optional manifest.url override; it is rewritten in full each time
   * a version is recorded.
   */
  private final File state = new File(dir, "launcher.properties");
  private final JFrame frame = new JFrame("AvariScape Launcher");
  private final JLabel status = new JLabel("Checking for updates...", SwingConstants.CENTER);
  private final JProgressBar progress = new JProgressBar(0, 100);
  private final JButton update = button("UPDATE CLIENT"), play = button("PLAY NOW");
  /**
   * Written by the update-check thread and read by download; download can rely on it because
   * UPDATE is enabled only after a successful check or after a failed download that followed one.
   */
  private Remote remote;

  private AvariScapePlayerLauncher() {
    // Created first because the state file and the copied client both live inside dir.
    dir.mkdirs();
    File bundled = resource("AvariScape-Client.jar");
    if (bundled.isFile()) {
      try {
        // Install the bundled client when none is present or the installed one is the known broken build
        boolean replace = !client.isFile()
            || sha(client).equalsIgnoreCase(BROKEN_CLIENT_SHA256);
        if (replace) {
          Files.copy(bundled.toPath(), client.toPath(),
              StandardCopyOption.REPLACE_EXISTING);
          // Reloading props keeps other keys such as manifest.url while the version is reset to
          // the bundled one.
          Properties p = props();
          p.setProperty("client.version", BUNDLED_CLIENT_VERSION);
          try (OutputStream o = new FileOutputStream(state)) {
            p.store(o, "AvariScape Launcher");
          }
        }
      } catch (Exception e) {
        // A copy or hashing failure is only logged; the launcher still opens with whatever client
        // is present.
        log(e);
      }
    }
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> new AvariScapePlayerLauncher().open());
  }

  private void open() {
    dir.mkdirs();
    Background root = new Background(resource("launcher-background.png"));
    root.setLayout(new BorderLayout());
    root.setBorder(BorderFactory.createEmptyBorder(25, 35, 28, 35));
    JLabel brand = new JLabel("AVARISCAPE", SwingConstants.CENTER);
    brand.setFont(new Font("Serif", Font.BOLD, 38));
    brand.setForeground(new Color(245, 181, 45));
    root.add(brand, BorderLayout.NORTH);
    JPanel bottom = new JPanel();
    bottom.setOpaque(false);
    bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
    status.setHorizontalAlignment(SwingConstants.CENTER);
    status.setAlignmentX(Component.CENTER_ALIGNMENT);
    status.setForeground(Color.WHITE);
    status.setFont(new Font("SansSerif", Font.BOLD, 16));
    progress.setStringPainted(true);
    progress.setForeground(new Color(185, 32, 28));
    progress.setBackground(Color.BLACK);
    update.setEnabled(false);
    play.setEnabled(false);
    // UPDATE is disabled here on the event thread, before the download thread starts, so a second
    // click already queued cannot start another download into the same temporary file.
    update.addActionListener(e -> {
      update.setEnabled(false);
      new Thread(this::download, "client-update").start();
    });
    play.addActionListener(e -> launch());
    JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    buttonPanel.add(update);
    buttonPanel.add(play);
    JPanel linkPanel = new JPanel();
    linkPanel.setOpaque(false);
    JButton wiki = button("WIKI");
    JButton donate = button("DONATE");
    wiki.addActionListener(e -> openWebsite(WIKI_URL));
    donate.addActionListener(e -> openWebsite(DONATE_URL));
    linkPanel.add(wiki);
    linkPanel.add(donate);
    JPanel footerPanel = new JPanel();
    footerPanel.setOpaque(false);
    JLabel info = new JLabel("Launcher 2.7 \u2022 64-bit Java included");
    info.setForeground(Color.WHITE);
    footerPanel.add(info);
    bottom.add(status);
    bottom.add(Box.createVerticalStrut(8));
    bottom.add(progress);
    bottom.add(Box.createVerticalStrut(9));
    bottom.add(buttonPanel);
    bottom.add(linkPanel);
    bottom.add(footerPanel);
    root.add(bottom, BorderLayout.SOUTH);
    frame.setContentPane(root);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(760, 680);
    frame.setResizable(false);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    // Started after the window is visible so network delay never blocks the event thread; both
    // buttons stay disabled until check reports.
    new Thread(this::check, "update-check").start();
  }

  private void check() {
    try {
      remote = readRemote();
      // A missing version defaults to "0", so on a fresh install a manifest version such as 1.0.17
      // compares as newer (1 > 0).
      String current = props().getProperty("client.version", "0");
      boolean valid =
          client.isFile() && sha(client).equalsIgnoreCase(remote.hash);
      boolean newer = compareVersions(remote.version, current) > 0;
      // && binds tighter than ||, so an update is offered when the remote version is higher, or
      // when versions are equal but the file hash differs. Example: remote 1.0.18 with current
      // 1.0.17 is newer; remote 1.0.17 with current 1.0.17 and a mismatched hash is also offered;
      // a mismatched file recorded as higher than the manifest is not.
      if (newer || !valid && compareVersions(remote.version, current) == 0) {
        ui("Update Available - Version " + remote.version, true,
            client.isFile(), 0);
      } else {
        ui("No Update Available", false, client.isFile(), 100);
      }
    } catch (Exception e) {
      log(e);
      // On failure UPDATE stays disabled because remote may be null; PLAY depends only on whether
      // a client file exists.
      ui(client.isFile() ? "Update check unavailable - installed client can be played."
                         : "Could not reach the update server.", false,
          client.isFile(), 0);
    }
  }

  private void download() {
    // PLAY is disabled as well while the client file is replaced.
    SwingUtilities.invokeLater(() -> {
      update.setEnabled(false);
      play.setEnabled(false);
    });
    try {
      setStatus("Downloading client update " + remote.version + "...");
      HttpURLConnection c = open(remote.url);
      // This is -1 when the server sends no length, and the progress bar then stays where it is
      // during the loop.
      long total = c.getContentLengthLong();
      // Writing to a side file means an interrupted or rejected transfer leaves the working client
      // untouched.
      File tmp = new File(dir, "AvariScape-Client.jar.download");
      try (InputStream in = new BufferedInputStream(c.getInputStream());
          OutputStream out = new FileOutputStream(tmp)) {
        byte[] b = new byte[65536];
        long done = 0;
        int n;
        while ((n = in.read(b)) >= 0) {
          out.write(b, 0, n);
          done += n;
          // The product is taken in long so large files cannot overflow int; e.g. 3 MiB done of 12
          // MiB gives 25.
          if (total > 0) setProgress((int) (done * 100 / total));
        }
      }
      // Hashed after both streams are closed, so every written byte is on disk.
      if (!sha(tmp).equalsIgnoreCase(remote.hash)) {
        tmp.delete();
        throw new IOException("Security check failed");
      }
      // The version is stored only after the move succeeds, so a failed move leaves the old
      // recorded version paired with the old file.
      Files.move(tmp.toPath(), client.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      Properties p = props();
      p.setProperty("client.version", remote.version);
      try (OutputStream o = new FileOutputStream(state)) {
        p.store(o, "AvariScape Launcher");
      }
      ui("No Update Available", false, true, 100);
    } catch (Exception e) {
      log(e);
      // UPDATE is re-enabled so the user can retry with the same remote details.
      ui("Update failed: " + e.getMessage(), true, client.isFile(), 0);
    }
  }

  private void launch() {
    try {
      // Called before the client check, so a missing runtime is reported first.
      File java = findJava();
      if (!client.isFile()) {
        throw new IOException("Please download the client using UPDATE CLIENT first.");
      }
      File startupLog = new File(dir, "client-start.log");
      // arguments removes any -Xmx or MaxDirectMemorySize flags and inserts its fixed limits
      // before -jar; the log line below restates those fixed values.
      String[] command = LauncherMemory64.arguments(new String[] {
          java.getPath(), "-Xms128m", "-XX:+UseG1GC",
          "-XshowSettings:vm", "-jar", client.getPath()});
      try (PrintWriter w = new PrintWriter(new FileOutputStream(startupLog, true))) {
        w.println("[Launcher 2.7] " + Instant.now()
            + " runtime=" + java.getAbsolutePath()
            + " arch=64 heapMaxMiB=2048 directMaxMiB=1024");
      }
      // The client runs in dir with stdout and stderr appended to the same startup log, and the
      // launcher does not wait for it to exit.
      new ProcessBuilder(command)
          .directory(dir)
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.appendTo(startupLog))
          .start();
      setStatus("AvariScape is starting (64-bit)...");
    } catch (Exception e) {
      log(e);
      JOptionPane.showMessageDialog(
          frame, "Could not start AvariScape: " + e.getMessage());
    }
  }

  private File findJava() {
    return LauncherMemory64.javaExecutable();
  }

  private Remote readRemote() throws Exception {
    // A manifest.url entry in launcher.properties overrides the default manifest location.
    String url = props().getProperty("manifest.url", DEFAULT_MANIFEST);
    String json;
    try (InputStream i = open(url).getInputStream()) {
      json = new String(i.readAllBytes(), StandardCharsets.UTF_8);
    }
    return new Remote(value(json, "version"), value(json, "clientUrl"),
        value(json, "sha256"));
  }

  /**
   * Matches the first "key": "value" pair anywhere in the text; a value cannot contain a double
   * quote, and an empty value counts as missing.
   */
  private String value(String j, String k) throws Exception {
    Matcher m =
        Pattern.compile("\"" + k + "\"\\s*:\\s*\"([^\"]+)\"").matcher(j);
    if (!m.find()) throw new IOException("Invalid update information");
    return m.group(1);
  }

  /**
   * Reading the response code sends the request, so each caller gets a connection already known to
   * have a 2xx status; e.g. a 404 becomes IOException "HTTP 404".
   */
  private HttpURLConnection open(String s) throws Exception {
    HttpURLConnection c =
        (HttpURLConnection) new URL(s).openConnection();
    c.setConnectTimeout(10000);
    c.setReadTimeout(60000);
    c.setUseCaches(false);
    c.setRequestProperty("User-Agent", "AvariScape-Launcher/2.0");
    if (c.getResponseCode() / 100 != 2)
      throw new IOException("HTTP " + c.getResponseCode());
    return c;
  }

  /**
   * Returns a fresh Properties on each call; a read failure is swallowed, yielding an empty or
   * partly loaded set rather than an error.
   */
  private Properties props() {
    Properties p = new Properties();
    if (state.isFile())
      try (InputStream i = new FileInputStream(state)) {
        p.load(i);
      } catch (Exception ignored) {
      }
    return p;
  }

  private String sha(File f) throws Exception {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    try (InputStream i = new FileInputStream(f)) {
      byte[] b = new byte[65536];
      int n;
      while ((n = i.read(b)) >= 0) d.update(b, 0, n);
    }
    StringBuilder s = new StringBuilder();
    // Produces 64 lowercase hex characters, two per byte; callers compare case-insensitively.
    for (byte x : d.digest()) s.append(String.format("%02x", x & 255));
    return s.toString();
  }

  /**
   * Compares numerically part by part with missing parts as 0, so "1.0" equals "1.0.0" and
   * "1.0.10" is greater than "1.0.9" because 10 > 9.
   */
  private int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0, n = Math.max(x.length, y.length); i < n; i++) {
      int av = i < x.length ? number(x[i]) : 0,
          bv = i < y.length ? number(y[i]) : 0;
      if (av != bv) return Integer.compare(av, bv);
    }
    return 0;
  }

  /**
   * Uses the first digit run in a part, so "17-beta" reads 17 and "rc" reads 0; a run beyond int
   * range makes parseInt throw.
   */
  private int number(String s) {
    Matcher m = Pattern.compile("\\d+").matcher(s);
    return m.find() ? Integer.parseInt(m.group()) : 0;
  }
  private void openWebsite(String url) {
    try {
      if (!Desktop.isDesktopSupported()) {
        throw new IOException("No browser is available");
      }
      Desktop.getDesktop().browse(new URI(url));
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame,
          "Could not open the website: " + e.getMessage());
    }
  }

  /**
   * Starts the named resource through PowerShell Start-Process with -Verb RunAs, which asks
   * Windows to run it elevated; any failure is shown in a dialog.
   */
  private void runTool(String name) {
    try {
      File tool = resource(name);
      if (!tool.isFile()) {
        throw new IOException(name + " is missing");
      }
      // Single quotes are doubled for PowerShell single-quoted strings
      String path = tool.getAbsolutePath().replace("'", "''");
      String workDir = tool.getParentFile().getAbsolutePath().replace("'", "''");
      new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command",
          "Start-Process -FilePath '" + path + "' -WorkingDirectory '" + workDir + "' -Verb RunAs").start();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame,
          "Could not open " + name + ": " + e.getMessage());
    }
  }

  /**
   * Tries ./app, then the working directory, then an app folder beside the jpackage launcher path;
   * the last candidate is returned even if absent, so callers check isFile.
   */
  private File resource(String n) {
    File local = new File("app", n);
    if (local.isFile()) return local;
    local = new File(n);
    if (local.isFile()) return local;
    File app = new File(System.getProperty("jpackage.app-path", "."));
    return new File(new File(app.getParentFile(), "app"), n);
  }

  /**
   * Appends the stack trace to launcher-error.log; a failure to write the log is swallowed so
   * logging never throws.
   */
  private void log(Exception e) {
    try (PrintWriter w =
        new PrintWriter(new FileOutputStream(new File(dir, "launcher-error.log"), true))) {
      e.printStackTrace(w);
    } catch (Exception ignored) {
    }
  }
  private JButton button(String t) {
    return new RuneButton(t);
  }

  /**
   * Sets status, both button states and progress together on the event thread, so worker threads
   * can call it directly.
   */
  private void ui(String t, boolean canUpdate, boolean canPlay, int v) {
    SwingUtilities.invokeLater(() -> {
      status.setText(t);
      update.setEnabled(canUpdate);
      play.setEnabled(canPlay);
      progress.setValue(v);
    });
  }

  private void setStatus(String t) {
    SwingUtilities.invokeLater(() -> status.setText(t));
  }

  private void setProgress(int v) {
    SwingUtilities.invokeLater(() -> progress.setValue(v));
  }
  private static final class RuneButton extends JButton {
    private boolean hover;
    RuneButton(String t) {
      super(t);
      setForeground(new Color(255, 231, 166));
      setFont(new Font("Serif", Font.BOLD, 15));
      setFocusPainted(false);
      setContentAreaFilled(false);
      setBorderPainted(false);
      setOpaque(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // Width is 10 px per character plus 34, at least 145; e.g. "UPDATE CLIENT" (13 characters)
      // gives 164.
      setPreferredSize(new Dimension(Math.max(145, t.length()*10+34), 38));
      addMouseListener(new MouseAdapter() {
        @Override public void mouseEntered(MouseEvent e) {hover=true;repaint();}
        @Override public void mouseExited(MouseEvent e) {hover=false;repaint();}
      });
    }
    /**
     * Draws the gradient plate, border and highlight line on a copy of the graphics, then lets
     * JButton draw the label on top since content area filling is off.
     */
    @Override protected void paintComponent(Graphics g) {
      Graphics2D g2=(Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      int w=getWidth()-1,h=getHeight()-1;
      g2.setPaint(new GradientPaint(0,0,hover?new Color(172,55,37):new Color(126,30,25),0,h,new Color(55,12,12)));
      g2.fillRoundRect(1,1,w-2,h-2,10,10);
      g2.setStroke(new BasicStroke(2f));
      g2.setColor(hover?new Color(255,210,82):new Color(190,137,42));
      g2.drawRoundRect(1,1,w-2,h-2,10,10);
      g2.setColor(new Color(255,240,183,90));
      g2.drawLine(8,5,w-8,5);
      g2.dispose();
      super.paintComponent(g);
    }
  }
  private static final class Remote {
    /**
     * Taken from the manifest keys version, clientUrl and sha256.
     */
    final String version,url,hash;
    Remote(String v,String u,String h){
      version=v;
      url=u;
      hash=h;
    }
  }
  private static final class Background extends JPanel {
    final BufferedImage image;
    Background(File f) {
      BufferedImage x=null;
      try {
        // A missing or unreadable file leaves image null, and the panel then shows only the dark
        // overlay.
        x=ImageIO.read(f);
      } catch(Exception ignored) {
      }
      image=x;
    }
    @Override protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (image!=null) g.drawImage(image,0,0,getWidth(),getHeight(),null);
      // Drawn after the image so the translucent black darkens it behind the white text.
      g.setColor(new Color(0,0,0,75));
      g.fillRect(0,0,getWidth(),getHeight());
    }
  }
}
