package framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start: usage text and option errors, run in a separate JVM because DVASM.main exits.
 */
public class DVASMTest {

  /** Runs DVASM.main in a new JVM; returns the exit status followed by the standard error */
  static String run(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "framework.DVASM"));
    command.addAll(List.of(args));
    Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() + "\n" + err;
  }

  @Test
  void usageAndInvalidOption() throws Exception {
    String usage = run();
    assertTrue(usage.startsWith("0\n"), usage);
    assertTrue(usage.contains("OPTIONS INPUT_FILE_NAMES"), usage);
    String invalid = run("-z", "x");
    assertTrue(invalid.startsWith("255\n"), invalid);
    assertTrue(invalid.contains("invalid option"), invalid);
  }
}
