/*
 * Checks that LauncherMemory64.arguments rewrites a java command's memory limits before -jar and
 * refuses commands without one.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LauncherMemory64Test {
  @Test
  void argumentsReplaceCallerLimitsDirectlyBeforeJar() {
    // The caller's -Xmx512m and 64m direct limit give way to 2048m and 1024m, while arguments
    // after the jar stay untouched.
    assertArrayEquals(
        new String[] {"java", "-Xms128m", "-Xmx2048m", "-XX:MaxDirectMemorySize=1024m",
            "-jar", "client.jar", "world1"},
        LauncherMemory64.arguments(new String[] {"java", "-Xmx512m", "-Xms128m",
            "-XX:MaxDirectMemorySize=64m", "-jar", "client.jar", "world1"}));
  }

  @Test
  void argumentsRejectCommandWithoutJar() {
    // A -cp command has no -jar to place the limits before, so it is refused.
    assertThrows(IllegalArgumentException.class,
        () -> LauncherMemory64.arguments(new String[] {"java", "-cp", "client.jar", "Main"}));
  }
}
