import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.KeyEvent;

/**
 * Runs the real sketch as main() does, in this test class's own fork, and sends keys as a player would.
 */
abstract class SketchTest
{
  static stardrive sketch;

  static void vStart() throws InterruptedException
  {
    sketch = new stardrive();
    PApplet.runSketch(new String[] { "stardrive" }, sketch);
    vWaitFor(() -> sketch.frameCount > 1);
    sketch.iTicksGetReady = 300;
  }

  static void vWaitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * With the loop paused, postEvent handles a key at once, on this thread.
   */
  static void vPause() throws InterruptedException
  {
    sketch.noLoop();
    int iFrame;
    do
    {
      iFrame = sketch.frameCount;
      Thread.sleep(200);
    } while ( iFrame != sketch.frameCount );
  }

  static void vKey(int action, char k)
  {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, Character.toUpperCase(k)));
  }

  static void vPress(char k)
  {
    vKey(KeyEvent.PRESS, k);
    vKey(KeyEvent.RELEASE, k);
  }

  /**
   * Both pilots ready with their boost keys; after the countdown, play begins.
   */
  static void vPlay() throws InterruptedException
  {
    vPress('q');
    vPress('n');
    Thread.sleep(sketch.iTicksGetReady);
    sketch.vGetReady();
  }

  /**
   * Puts a ship, in flight, with its centre at world (x,y).
   */
  static void vPlace(stardrive.Ship ship, float x, float y, float angle, float speedY)
  {
    ship.fPosX = x-ship.iSurfaceWidthHalf;
    ship.fPosY = y-ship.iSurfaceHeightHalf;
    ship.vSetLanded(true);
    // A landed ship over no tile starts to fall, with its timers restarted.
    ship.vUpdate();
    ship.fAngle = angle;
    ship.fSpeedY = speedY;
  }
}
