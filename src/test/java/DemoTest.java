/*
 * Tests a running sketch by controlling its clock. One shared Sketch subclass is started once, and
 * each test asks frameAt for the frame at a chosen time offset, then inspects the pixel copy it
 * returns. frameAt sets at and polls shot. The sketch thread draws exactly that frame with
 * millis() pinned to starttime plus the offset, records which part method ran, and then publishes
 * shot. count, the channel helpers and picture classify pixels in that 800-wide array, and lines
 * counts open audio source lines.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Robot;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import org.junit.*;
import org.junit.runners.MethodSorters;
import processing.core.PApplet;
import processing.event.KeyEvent;

// One sketch for all tests, in name order: job9, the key, comes last, as a key stops the sketch.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
  // Records exits instead of ending the JVM, and draws only the frames asked for, at a given dt.
  static class Sketch extends DARRAMOERKOE {
    /**
     * at is the requested offset in ms and -1 means no frame is pending. clock pins millis()
     * whenever it is 0 or more. exits counts exitActual calls.
     */
    volatile int at = -1, clock = -1, exits;
    volatile int[] shot;
    volatile String part;

    /**
     * Outside a requested draw, clock is -1, so the real clock is used.
     */
    public int millis() { return clock >= 0 ? clock : super.millis(); }
    public void ri(int ms) { part = "ri"; super.ri(ms); }
    public void abe(int ms) { part = "abe"; super.abe(ms); }
    public void darramorko(int ms) { part = "darramorko"; super.darramorko(ms); }
    /**
     * Clearing exitCalled and finished keeps the sketch looping after an exit request, so later
     * tests can still get frames.
     */
    public void exitActual() { exits++; exitCalled = finished = false; }
    public void dispose() { }

    public void draw() {
      // at is read once, so a write from the test thread cannot change it partway through the
      // frame.
      int a = at;
      if (a < 0) return; // between the frames asked for, the picture holds still
      // For example, at = 40000 makes millis() return starttime + 40000 throughout this draw.
      clock = starttime + a;
      // A frame that calls none of the three part methods leaves part as "", which
      // boundariesSwitchParts expects from 59000 up to 74000.
      part = "";
      super.draw();
      loadPixels();
      // at is reset before shot is set, because frameAt returns as soon as shot is non-null and
      // may then write a new at.
      clock = at = -1;
      shot = pixels.clone();
    }
  }
  static Sketch sketch = new Sketch();

  @BeforeClass public static void start() throws Exception {
    // The white window colour is what job1 expects to see around the centred sketch.
    PApplet.runSketch(new String[] { "--window-color=#FFFFFF", "DARRAMOERKOE" }, sketch);
    while (sketch.frameCount < 2) Thread.sleep(10);
  }

  /**
   * shot is cleared first, so an array left from the previous call cannot end the wait early.
   */
  static int[] frameAt(int dt) throws InterruptedException {
    sketch.shot = null;
    sketch.at = dt;
    while (sketch.shot == null) Thread.sleep(5);
    return sketch.shot;
  }

  /**
   * Counts pixels matching p in the half-open rectangle from (x0, y0) to (x1, y1), using 800-pixel
   * rows. For example, 534..800 by 120..180 covers 266 × 60 = 15960 pixels.
   */
  static int count(int[] px, int x0, int y0, int x1, int y1, java.util.function.IntPredicate p) {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++) n += p.test(px[x + y * 800]) ? 1 : 0;
    return n;
  }

  static int red(int c) { return c >> 16 & 255; }
  static int green(int c) { return c >> 8 & 255; }
  static int blue(int c) { return c & 255; }

  static boolean picture(int c) { return green(c) > 80 && red(c) < 30 && blue(c) < 30; }

  /**
   * If no pixel passes picture, i runs past the end and the array access throws.
   */
  static int first(int[] px) {
    int i = 0;
    while (!picture(px[i])) i++;
    return i;
  }

  static int lines() {
    int n = 0;
    for (Mixer.Info m : AudioSystem.getMixerInfo()) n += AudioSystem.getMixer(m).getSourceLines().length;
    return n;
  }

  @Test public void job1StartFillsScreenAroundSketch() throws Exception {
    assertEquals(800, sketch.width);
    assertEquals(600, sketch.height);
    frameAt(0);
    // This is the sketch's top-left corner on screen. Two pixels outside it must be white, and two
    // pixels inside must not.
    int x = (sketch.displayWidth - 800) / 2, y = (sketch.displayHeight - 600) / 2;
    Robot robot = new Robot();
    assertEquals(Color.WHITE, robot.getPixelColor(2, 2));
    assertEquals(Color.WHITE, robot.getPixelColor(x - 2, y - 2));
    assertNotEquals(Color.WHITE, robot.getPixelColor(x + 2, y + 2));
  }

  @Test public void job2SoundtrackPlays() {
    assertTrue(sketch.player.isPlaying() || sketch.player.position() > 0);
  }

  @Test public void job3PartOneFieldPanelAndTexts() throws Exception {
    int[] early = frameAt(500), late = frameAt(15000);
    int[] colours = { 0xffff0000, 0xffb42800, 0xff505050, 0xffffffff };
    for (int c : colours) assertTrue(count(sketch.effect.pixels, 0, 0, 800, 600, p -> p == c) > 0);
    // At 0.5 s, the strip from x 534 rightward has no strongly red pixel. By 15 s, rows 120 to 180
    // of that strip hold over 100 such pixels.
    assertEquals(0, count(early, 534, 0, 800, 600, p -> red(p) > 120));
    assertTrue(count(late, 534, 120, 800, 180, p -> red(p) > 120) > 100);
  }

  @Test public void job4PartTwoNoiseAndPicture() throws Exception {
    int[] shot = frameAt(40000), noise = sketch.effect.pixels.clone();
    frameAt(50000);
    assertFalse(java.util.Arrays.equals(noise, sketch.effect.pixels));
    // Every pixel in the noise frame has equal red and blue.
    assertEquals(0, count(noise, 0, 0, 800, 600, p -> red(p) != blue(p)));
    assertTrue(blue(shot[700 + 500 * 800]) > red(shot[700 + 500 * 800]) + 20);
  }

  @Test public void job5PartThreeStayTuna() throws Exception {
    int[] shot = frameAt(65000);
    assertEquals(215, blue(shot[300 + 300 * 800]), 3);
    // Checks the 30-row bands ending at y = 210, 252 and 294, between x 400 and 700.
    for (int y = 210; y < 300; y += 42) assertTrue(count(shot, 400, y - 30, 700, y, p -> red(p) < 120) > 100);
  }

  @Test public void job6PartFourSpiralAndCirclingPicture() throws Exception {
    int[] a = frameAt(80000), b = frameAt(81000);
    assertTrue(count(a, 0, 0, 800, 600, p -> red(p) != green(p) && red(p) > 30) > 10000);
    assertTrue(count(a, 0, 0, 800, 600, DemoTest::picture) > 20000);
    // The first picture pixel must move between 80 s and 81 s.
    assertNotEquals(first(a), first(b));
  }

  @Test public void job7VignetteDarkensCorners() throws Exception {
    int[] shot = frameAt(65000);
    assertTrue(blue(shot[0]) < 70);
    assertTrue(blue(shot[400 + 300 * 800]) > 250);
  }

  @Test public void job8EndsAt103Seconds() throws Exception {
    int exits = sketch.exits;
    frameAt(102999);
    frameAt(0); // a frame exits after its draw(), so read exits a frame later
    assertEquals(exits, sketch.exits);
    frameAt(103000);
    frameAt(0);
    assertEquals(exits + 1, sketch.exits);
  }

  @Test(timeout = 5000) public void job9AnyKeyClosesMusicAndQuits() throws Exception {
    int exits = sketch.exits, lines = lines();
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'a', 65, false));
    while (sketch.exits == exits) Thread.sleep(10);
    // Pressing the key must close at least one audio source line.
    assertTrue(lines() < lines);
  }

  @Test public void boundariesSwitchParts() throws Exception {
    int[] edges = { 37000, 59000, 74000 };
    String[] parts = { "ri", "abe", "", "darramorko" };
    for (int i = 0; i < 3; i++) {
      frameAt(edges[i] - 1);
      assertEquals(parts[i], sketch.part);
      frameAt(edges[i]);
      assertEquals(parts[i + 1], sketch.part);
    }
  }

  @Test public void attractorsFollowTime() throws Exception {
    frameAt(10000);
    assertArrayEquals(new int[] { 150, 300 }, sketch.ax);
    assertArrayEquals(new int[] { 300, 300 }, sketch.ay);
    assertEquals(0xffffffff, sketch.effect.pixels[150 + 300 * 800]);
  }
}
