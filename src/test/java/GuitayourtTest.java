/*
 * Drives the sketch end to end through a separate process that acts as the board on the serial
 * port, and checks what the sketch shows and sends back. `connecter` starts that process and a
 * reader thread that stores each line it writes. It waits for the port to appear, then starts the
 * sketch in this JVM. Tests feed sensor lines with `envoyer` and click real screen pixels with
 * `Robot`. They poll the sketch's public fields with `attendre` until an expected state or a
 * 20-second limit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;

/**
 * Runs the sketch as the program joins it, with the real serial library and the board stand-in
 * stubs/arduino.py, under a screen (Xvfb) with /dev/ttyACM0 as the only serial port.
 */
class GuitayourtTest {

  static final Path PORT_CARTE = Path.of("/dev/ttyACM0");

  Process carte;
  /**
   * Written by the reader thread and read by the test thread, so it uses a copy-on-write list that
   * can be iterated while lines are appended.
   */
  final List<String> recuParCarte = new CopyOnWriteArrayList<>();
  guitayourt_processing sketch;

  @AfterEach
  void arreter() throws Exception {
    if (sketch != null) {
      sketch.getSurface().setVisible(false);
      sketch.dispose();
    }
    if (carte != null) {
      carte.getOutputStream().close();
      assertTrue(carte.waitFor(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void sansCarteLeProblemeDeConnexionSAffiche() {
    assertFalse(Files.exists(PORT_CARTE));
    demarrerSketch();
    attendre(() -> sketch.etatConnexionArduino == -1, "l'écran de problème de connexion");
  }

  @Test
  void laPoigneeDeMainConnecteEtDemandeLeReglage() {
    connecter();
    attendre(() -> recuParCarte.contains("r"), "la demande de réglage 'r'");
    // Every line the sketch sent before its first "r" must be a "g", and there must be at least
    // one, which checks that the handshake precedes the settings request.
    List<String> avantR = recuParCarte.subList(0, recuParCarte.indexOf("r"));
    assertFalse(avantR.isEmpty());
    assertTrue(avantR.stream().allMatch("g"::equals), recuParCarte.toString());
  }

  @Test
  void lesLecturesDuCapteurArriventALaJauge() throws Exception {
    connecter();
    envoyer("512");
    attendre(() -> sketch.tension == 512, "la tension 512");
  }

  @Test
  void okNeValideQuAuSeuil() throws Exception {
    connecter();
    envoyer("512");
    attendre(() -> sketch.tension == 512, "la tension 512");
    // Clicks OK while the reading is 512; the sketch must stay at step 1 and send no "m".
    cliquer(750, 535);
    assertEquals(1, sketch.etape);
    assertFalse(recuParCarte.contains("m"));

    validerAuSeuil();
    attendre(() -> recuParCarte.contains("n"), "'n' après la réponse 'm'");
    // From the first "m" onward the sketch must have sent exactly "m" then "n", nothing more.
    assertEquals(List.of("m", "n"), recuParCarte.subList(recuParCarte.indexOf("m"), recuParCarte.size()));
  }

  @Test
  void uneMesureEstRetenueApresTroisSecondes() throws Exception {
    mesurer();
    long envoi = System.currentTimeMillis();
    envoyer("2500");
    // A line of 2500 must become a period of 2.5, so the sketch is expected to divide the reading
    // by 1000.
    attendre(() -> sketch.periode == 2.5f, "la période de 2.5 ms");
    attendre(() -> sketch.tableauMesure[0] == 2.5f, "la période dans la première case");
    // The value may enter the array only after at least 3000 ms since sending, and the shown
    // period is reset to 0 then.
    assertTrue(System.currentTimeMillis() - envoi >= 3000, "retenue avant 3 s");
    assertEquals(0, sketch.periode);

    envoyer("1000000");
    attendre(() -> sketch.periode == 1000, "la période de 1000 ms");
    attendre(() -> sketch.periode == 0, "la fin de l'affichage");
    // A reading of 1000000 (period 1000) is displayed and then cleared without being stored in the
    // next cell.
    assertEquals(0, sketch.tableauMesure[1]);

    sketch.tableauMesure = new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    envoyer("11000");
    // With all ten cells full, 11 must shift the array left, dropping 1 and appending 11 at the
    // end.
    attendre(() -> sketch.tableauMesure[9] == 11, "la période dans la dernière case");
    assertArrayEquals(new float[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, sketch.tableauMesure);
  }

  @Test
  void unClicSurUneCaseLaVideEtLaMesureSuivanteLaRemplit() throws Exception {
    mesurer();
    sketch.tableauMesure = new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    // Taking cells as 65 pixels wide from x 310, cell 3 spans 505 to 570, and 310 + 195 + 32 = 537
    // is near its middle.
    cliquer(310 + 3 * 65 + 32, 560);
    assertEquals(0, sketch.tableauMesure[3]);

    envoyer("2500");
    attendre(() -> sketch.tableauMesure[3] == 2.5f, "la période dans la case vidée");
    assertArrayEquals(new float[] {1, 2, 3, 2.5f, 5, 6, 7, 8, 9, 10}, sketch.tableauMesure);
  }

  @Test
  void refaireLeReglageGardeLesMesures() throws Exception {
    mesurer();
    sketch.tableauMesure = new float[] {1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
    // Counts the "r" requests already received, so the later wait looks only for a new one after
    // the click.
    int demandes = (int) recuParCarte.stream().filter("r"::equals).count();
    cliquer(540, 50);
    attendre(() -> sketch.etape == 1, "le retour au réglage");
    attendre(() -> recuParCarte.stream().filter("r"::equals).count() > demandes, "un nouveau 'r'");
    assertArrayEquals(new float[] {1, 2, 0, 0, 0, 0, 0, 0, 0, 0}, sketch.tableauMesure);
  }

  @Test
  void leLienOuvreLeSiteEtQuitterTermineLeProgramme() throws Exception {
    Path script = Files.createTempFile("navigateur", ".sh");
    Path ouvert = Files.createTempFile("lien", ".txt");
    // The fake browser writes its first argument to a temporary file, which the test reads to
    // learn which address was opened.
    Files.writeString(script, "#!/bin/sh\necho \"$1\" > " + ouvert + "\n");
    script.toFile().setExecutable(true);
    // A separate JVM with the same classpath runs the program, so that quitting can end its
    // process without ending the test run.
    ProcessBuilder lanceur = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "guitayourt_processing");
    lanceur.environment().put("BROWSER", script.toString());
    Process programme = lanceur.inheritIO().start();
    try {
      Robot robot = new Robot();
      // Waits until pixel (100, 300) has the background colour, taken as the sign that the window
      // is drawn.
      attendre(() -> robot.getPixelColor(100, 300).equals(new Color(30, 30, 30)), "la fenêtre");
      int hauteur = Toolkit.getDefaultToolkit().getScreenSize().height;
      cliquer(robot, 75, hauteur - 13);
      attendre(() -> lire(ouvert).contains("https://www.demo-lab.example"), "le site ouvert");
      cliquer(robot, 75, 150);
      assertTrue(programme.waitFor(20, TimeUnit.SECONDS), "le programme tourne encore");
      assertEquals(0, programme.exitValue());
    } finally {
      // Kills the program even after a failed assertion, so it never outlives the test.
      programme.destroyForcibly();
    }
  }

  void demarrerSketch() {
    sketch = new guitayourt_processing();
    PApplet.runSketch(new String[] {"guitayourt_processing"}, sketch);
  }

  void connecter() {
    try {
      carte = new ProcessBuilder("python3", "stubs/arduino.py")
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    } catch (Exception e) {
      // Rethrows as an assertion error, so a missing python3 fails the test instead of needing a
      // checked exception.
      throw new AssertionError(e);
    }
    Thread lecteur = new Thread(() -> {
      try (BufferedReader sortie = new BufferedReader(
          new InputStreamReader(carte.getInputStream(), StandardCharsets.ISO_8859_1))) {
        for (String ligne; (ligne = sortie.readLine()) != null; ) {
          recuParCarte.add(ligne);
        }
      } catch (Exception fin) {
        // the stand-in has ended
      }
    });
    // As a daemon thread, the reader never keeps the JVM alive.
    lecteur.setDaemon(true);
    lecteur.start();
    attendre(() -> Files.exists(PORT_CARTE), "le port de la carte");
    demarrerSketch();
    attendre(() -> sketch.etatConnexionArduino == 2 && sketch.etape == 1, "la connexion");
  }

  void mesurer() throws Exception {
    connecter();
    validerAuSeuil();
  }

  void validerAuSeuil() throws Exception {
    // A reading of 40 is one at which OK moves the sketch to step 5.
    envoyer("40");
    attendre(() -> sketch.tension == 40, "la tension 40");
    cliquer(750, 535);
    attendre(() -> sketch.etape == 5, "l'étape des mesures");
  }

  void envoyer(String ligne) throws Exception {
    OutputStream entree = carte.getOutputStream();
    entree.write((ligne + "\n").getBytes(StandardCharsets.US_ASCII));
    entree.flush();
  }

  /** Clicks as a user would, then waits until the sketch has drawn two frames since. */
  void cliquer(int x, int y) throws Exception {
    cliquer(new Robot(), x, y);
    // Two frames later, at least one full draw has run after the click was delivered.
    int image = sketch.frameCount;
    attendre(() -> sketch.frameCount > image + 1, "deux images après le clic");
  }

  static void cliquer(Robot robot, int x, int y) {
    robot.mouseMove(x, y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // Returns only after the press and release have been posted to the event queue.
    robot.waitForIdle();
  }

  static String lire(Path fichier) {
    try {
      return Files.readString(fichier);
    } catch (Exception e) {
      // A missing or unreadable file counts as empty, so a poll through `lire` keeps waiting.
      return "";
    }
  }

  static void attendre(BooleanSupplier condition, String quoi) {
    long limite = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > limite) {
        // `fail` throws, which ends the loop; the check repeats every 20 ms until then.
        fail("attendu en vain : " + quoi);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
