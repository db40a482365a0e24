/*
 * Runs the FixupAdmin3Authorities program against a copied folder tree that stands for an IBM i
 * system, then checks what it printed and the ledger of authorities it left. copySample builds a
 * fresh copy before each test. run starts the program with that copy as the system root and a
 * chosen signed-on profile. ledger reads back the lines the commands recorded. A test may change
 * the copy between copySample and run, by deleting objects or seeding the ledger.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the program as its own java process, since main ends in System.exit, on a copy
 * of the sample system in stubs/sample, and reads what it printed and the ledger it left.
 */
class FixupAdmin3AuthoritiesTest
{
  /**
   * Paths here are paths inside the system folder, written as they appear in the ledger, not host
   * file system paths.
   */
  static final String WEB2 = "/QIBM/UserData/Access/Web2";
  static final String ADMIN = WEB2 + "/intappsvr/Admin";

  @TempDir
  Path temp;

  Path system;

  @BeforeEach
  void copySample() throws Exception
  {
    Path sample = Path.of("stubs/sample");
    system = temp.resolve("system");
    try (Stream<Path> paths = Files.walk(sample))
    {
      // Files.walk gives each directory before its contents, so each folder exists before anything
      // is copied into it; Files.copy of a directory creates only an empty directory.
      for (Path source : (Iterable<Path>) paths::iterator)
      {
        Files.copy(source, system.resolve(sample.relativize(source).toString()));
      }
    }
    // A ledger left by a start of the program on the sample itself is not part of the sample.
    Files.deleteIfExists(system.resolve(".authorities"));
  }

  String run(String user) throws Exception
  {
    // Uses the java binary of the JVM running the tests; as400.root and as400.user are the
    // properties the stub AS400 reads for the system folder and the signed-on profile.
    Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                         "-Das400.root=" + system,
                                         "-Das400.user=" + user,
                                         "-cp",
                                         "target/classes",
                                         "FixupAdmin3Authorities").redirectErrorStream(true).start();
    // Standard error is merged in and read to its end before waitFor, so a child that fills its
    // output pipe cannot stall while the test waits for it.
    String output = new String(process.getInputStream().readAllBytes());
    // Any non-zero exit fails the test, with the printed text as its message, so every test
    // expects exit code 0 even when the program reports errors.
    assertEquals(0, process.waitFor(), output);
    return output;
  }

  List<String> ledger() throws Exception
  {
    // Throws when no ledger was written; tests that expect none check Files.exists instead.
    return Files.readAllLines(system.resolve(".authorities"));
  }

  @Test
  void callerWithoutAllObjIsToldAndNothingChanges() throws Exception
  {
    // The expected output shows the program stops at its *ALLOBJ check for QWEBADMIN, before any
    // command writes a ledger.
    assertEquals("User profile QWEBADMIN does not have *ALLOBJ special authority.\n", run("QWEBADMIN"));
    assertFalse(Files.exists(system.resolve(".authorities")));
  }

  @Test
  void missingQwebadminProfileChangesNothing() throws Exception
  {
    // With the profile gone, the run is expected to print nothing, exit 0 and run no command.
    Files.delete(system.resolve("QSYS.LIB/QWEBADMIN.USRPRF"));

    assertEquals("", run("QSECOFR"));
    assertFalse(Files.exists(system.resolve(".authorities")));
  }

  @Test
  void grantsLibrariesAndDataQueue() throws Exception
  {
    assertEquals("", run("QSECOFR"));
    // GRTOBJAUT lines: the libraries get *CHANGE and the data queue *USE; containsAll ignores
    // order and any other lines.
    assertTrue(ledger().containsAll(List.of("/QSYS.LIB/QUSRIWA2.LIB\tQWEBADMIN\t*CHANGE",
                                            "/QSYS.LIB/QIWA2.LIB\tQWEBADMIN\t*CHANGE",
                                            "/QSYS.LIB/QIWA2.LIB/QHXHDTAQ.DTAQ\tQWEBADMIN\t*USE")));
  }

  @Test
  void changesAuthorityOfDirectoriesFilesAndWar() throws Exception
  {
    run("QSECOFR");
    List<String> ledger = ledger();

    for (String path : List.of("/QIBM/UserData/Access",
                               WEB2 + "/config",
                               WEB2 + "/config/server.properties",
                               WEB2 + "/config/O'Brien.properties",
                               WEB2 + "/logs/server.log",
                               WEB2 + "/downloads/data",
                               ADMIN + "/temp/users",
                               ADMIN + "/users",
                               ADMIN + "/webaccess.war/WEB-INF/lib",
                               ADMIN + "/webaccess.war/WEB-INF/web.xml"))
    {
      // CHGAUT records DTAAUT and OBJAUT joined by a blank, here *RWX and *NONE.
      assertTrue(ledger.contains(path + "\tQWEBADMIN\t*RWX *NONE"), path);
    }
    // Only the files of config are changed, not its subfolders or their files.
    assertFalse(ledger.stream().anyMatch(line -> line.startsWith(WEB2 + "/config/backup")));
  }

  @Test
  void takesOwnershipAndRevokesOldOwner() throws Exception
  {
    // Seeds the ledger as if JSMITH owned his folder with *ALL, so CHGOWN has an old owner whose
    // authority RVKOLDAUT(*YES) removes.
    Files.write(system.resolve(".authorities"),
                List.of(ADMIN + "/users/JSMITH\t*OWNER\tJSMITH", ADMIN + "/users/JSMITH\tJSMITH\t*ALL"));

    run("QSECOFR");
    List<String> ledger = ledger();

    for (String path : List.of(ADMIN + "/config/admin.properties",
                               ADMIN + "/logs/admin.log",
                               ADMIN + "/users",
                               ADMIN + "/users/JSMITH",
                               ADMIN + "/users/JSMITH/settings.properties"))
    {
      assertTrue(ledger.contains(path + "\t*OWNER\tQWEBADMIN"), path);
    }
    assertFalse(ledger.contains(ADMIN + "/users/JSMITH\tJSMITH\t*ALL"));
    // The config folder itself is not expected to change owner, only the file inside it.
    assertFalse(ledger.contains(ADMIN + "/config\t*OWNER\tQWEBADMIN"));
  }

  @Test
  void failingStepsAreReportedAndLaterStepsRun() throws Exception
  {
    // Each file is deleted before its folder because Files.delete refuses a directory that is not
    // empty.
    Files.delete(system.resolve("QSYS.LIB/QIWA2.LIB/QHXHDTAQ.DTAQ"));
    Files.delete(system.resolve("QSYS.LIB/QIWA2.LIB"));
    Files.delete(system.resolve("QIBM/UserData/Access/Web2/logs/server.log"));
    Files.delete(system.resolve("QIBM/UserData/Access/Web2/logs"));

    String output = run("QSECOFR");

    assertTrue(output.contains("Object /QSYS.LIB/QIWA2.LIB not found.\n"), output);
    assertTrue(output.contains("Object " + WEB2 + "/logs not found.\n"), output);
    // The listing of the missing logs folder fails too, and says so.
    assertEquals(4, output.lines().count(), output);
    // A line for a path the deletions do not touch shows that the later steps still ran.
    assertTrue(ledger().contains(ADMIN + "/webaccess.war/WEB-INF/web.xml\tQWEBADMIN\t*RWX *NONE"));
  }
}
