/*
 * With a single fake stick the sketch keeps gamepad mode off, and the q key still readies pilot
 * one from the keyboard.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OneJoystickTest extends SketchTest
{
  @BeforeAll
  static void vStartWithOneStick() throws InterruptedException
  {
    FakeJoysticks.vUse(1);
    vStart();
  }

  @Test
  void oneStickLeavesTheKeyboardOn() throws InterruptedException
  {
    assertFalse(sketch.gamepad);
    vPress('q');
    vWaitFor(() -> sketch.ships[0].bGetPlayerReady());
  }
}
