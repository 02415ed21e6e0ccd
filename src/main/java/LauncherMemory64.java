/*
 * Finds the 64-bit Windows runtime placed beside this code's own location and rewrites a JVM
 * command line so the client is always started with fixed heap and direct-memory limits.
 */
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class LauncherMemory64 {
  public static File javaExecutable() {
    try {
      // Resolves the JAR or directory this class was loaded from; client-runtime64 is expected
      // next to it.
      File source = new File(LauncherMemory64.class
          .getProtectionDomain()
          .getCodeSource()
          .getLocation()
          .toURI());
      File java = new File(source.getParentFile(),
          "client-runtime64/bin/javaw.exe");
      if (!java.isFile()) {
        throw new IllegalStateException(
            "64-bit client runtime missing. Please reinstall the memory update.");
      }
      return java;
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  // Drops caller memory limits and inserts the fixed heap and direct memory limits before -jar
  public static String[] arguments(String[] args) {
    List<String> command = new ArrayList<String>();
    for (String argument : args) {
      if (!argument.startsWith("-Xmx")
          && !argument.startsWith("-XX:MaxDirectMemorySize=")) {
        // Example: java, -Xmx512m, -jar, c.jar becomes java, -Xmx2048m,
        // -XX:MaxDirectMemorySize=1024m, -jar, c.jar.
        if ("-jar".equals(argument)) {
          command.add("-Xmx2048m");
          command.add("-XX:MaxDirectMemorySize=1024m");
        }
        command.add(argument);
      }
    }
    // Each -jar gets the limits inserted before it, so this fails only when no -jar was passed.
    if (!command.contains("-jar")) {
      throw new IllegalArgumentException("Expected client JAR launch");
    }
    return command.toArray(new String[command.size()]);
  }
}
