/*
 * Runs the Planearium sketch live to test its animation, and checks its colour helpers and
 * parameter generation directly. start launches a subclass whose draw runs an optional hook before
 * each frame, then logs iter and seed colour into frames. Tests read that log through next, or
 * pass a hook to frameAfter to act on the animation thread and read the frame that follows. Live
 * tests share one running sketch, which stop halts once all tests finish.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import processing.core.PApplet;

public class PlaneariumTest {

  // iter and seed colour after each frame of the running sketch
  static final List<int[]> frames = Collections.synchronizedList(new ArrayList<int[]>());
  static volatile Runnable before;
  static volatile int[] after;
  static Planearium sketch;

  @BeforeClass public static void start() {
    sketch = new Planearium() {
      public void draw() {
        // The hook is read once, so the same one that ran is the one cleared and answered below.
        Runnable r = before;
        if (r != null) r.run();
        super.draw();
        int[] f = { iter, color(col_r, col_g, col_b) };
        frames.add(f);
        // Only hook frames clear before and publish their own record, so frameAfter returns the
        // frame that ran its code.
        if (r != null) { before = null; after = f; }
      }
    };
    PApplet.runSketch(new String[] { "Planearium" }, sketch);
  }

  @AfterClass public static void stop() {
    sketch.noLoop();
    sketch.frame.dispose();
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms and fails the test if the condition is still false after 30 seconds, such
    // as when the sketch stops drawing.
    for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(10))
      assertTrue("frames stopped", System.currentTimeMillis() < end);
  }

  static List<int[]> next(int n) throws InterruptedException {
    // Earlier frames are dropped, so only frames drawn after this call count; the copy may hold
    // more than n.
    frames.clear();
    await(() -> frames.size() >= n);
    return List.copyOf(frames);
  }

  // runs r on the animation thread just before a frame, gives iter and colour after it
  static int[] frameAfter(Runnable r) throws InterruptedException {
    after = null;
    before = r;
    await(() -> after != null);
    return after;
  }

  static int lit(int[] pixels) {
    int n = 0;
    // Alpha is masked off, so only pixels with some red, green or blue count.
    for (int c : pixels) if ((c & 0xffffff) != 0) n++;
    return n;
  }

  @Test public void startShowsTheAttractor() throws Exception {
    next(10);
    int[] seen = new int[2];
    // loadPixels must run on the animation thread to fill the sketch's own pixel array.
    frameAfter(() -> { sketch.loadPixels(); seen[0] = lit(sketch.pg.pixels); seen[1] = lit(sketch.pixels); });
    assertTrue(seen[0] > 1000);
    assertTrue(seen[1] > 1000);
  }

  @Test public void reseedsAtLeastEvery41stFrame() throws Exception {
    for (int[] f : next(100)) assertTrue(f[0] <= 40);
  }

  @Test public void reseedsOnCollapseEscapeAndTooFewHits() throws Exception {
    // Each case sets iter to 5 and breaks the state, so the next frame must restart at 0.
    assertEquals(0, frameAfter(() -> { sketch.iter = 5; Arrays.fill(sketch.p, 0); })[0]);
    assertEquals(0, frameAfter(() -> { sketch.iter = 5; sketch.x = 1000; })[0]);
    assertEquals(0, frameAfter(() -> { sketch.iter = 5; sketch.offset_x = 1e6f; })[0]);
  }

  @Test public void holdingAKeyReseedsEveryFrame() throws Exception {
    key(KeyEvent.KEY_PRESSED);
    next(5);
    List<int[]> held = next(10);
    for (int[] f : held) assertEquals(0, f[0]);
    // Every held frame has a different colour, showing a new seed each frame.
    assertEquals(held.size(), held.stream().mapToInt(f -> f[1]).distinct().count());
    key(KeyEvent.KEY_RELEASED);
    next(5);
    // Five frames are skipped after release; iteration must then pass 1 at least once.
    assertTrue(next(20).stream().anyMatch(f -> f[0] > 1));
  }

  static void key(int id) {
    sketch.dispatchEvent(new KeyEvent(sketch, id, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
  }

  @Test public void darkenFadesEachChannelAndKeepsBlack() {
    Planearium s = new Planearium();
    // 200 - (7*200^3 >> 24) - 1 = 196, 100 - 0 - 1 = 99, black stays black
    assertEquals(s.color(196, 99, 0), s.darken(s.color(200, 100, 0), 7));
  }

  @Test public void clerpWeighsOutOf256AndCaps() {
    Planearium s = new Planearium();
    // (200*255 + 255*15)/256 = 214 and 3825/256 = 14; the second case gives 268, capped at 255.
    assertEquals(s.color(214, 14, 14), s.clerp(s.color(200, 0, 0), 255, s.color(255, 255, 255), 15));
    assertEquals(s.color(255, 255, 255), s.clerp(s.color(255, 255, 255), 255, s.color(255, 255, 255), 15));
  }

  @Test public void genParamsPicksAPresetAndResets() {
    Planearium s = new Planearium();
    Set<Integer> picked = new HashSet<>();
    for (int n = 0; n < 200; n++) {
      s.iter = 7;
      s.x = s.y = s.z = s.avg_x = s.avg_y = s.avg_z = 1;
      s.gen_params();
      picked.add(s.preset);
      assertArrayEquals(Arrays.copyOfRange(s.presets, s.preset * 18, s.preset * 18 + 18), s.p, 0);
      for (int c : new int[] { s.col_r, s.col_g, s.col_b }) assertTrue(c >= 63 && c <= 255);
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
          assertEquals(i == j ? 1 : 0, s.m[3*i] * s.m[3*j] + s.m[3*i+1] * s.m[3*j+1] + s.m[3*i+2] * s.m[3*j+2], 1e-5);
      assertTrue(s.offset_x >= -160 && s.offset_x < 160 && s.offset_y >= -36 && s.offset_y < 36);
      // With the seven fields set to 1 or 7 above, a zero sum shows they were cleared.
      assertEquals(0, s.iter + s.x + s.y + s.z + s.avg_x + s.avg_y + s.avg_z, 0);
    }
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), picked);
  }
}
