// Stand-in for the game client: the start builds it into AvariScape-Client.jar. It prints the
// heap limit it was started with, so client-start.log shows the launcher's limits took effect.
public final class StandInClient {
  public static void main(String[] args) {
    System.out.println("Stand-in client: max heap "
        + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MiB");
  }
}
