/*
 * With two fake sticks the sketch switches to gamepad input: button 0 on each stick readies its
 * pilot and starts play, then stick one's Y axis at -1 fires and its X axis at -1 or 1 turns the
 * ship, each flag clearing once the axis returns to 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JoystickTest extends SketchTest
{
  @BeforeAll
  static void vStartWithTwoSticks() throws InterruptedException
  {
    // vUse has to come before vStart, because the system properties only count if they are set
    // before the sketch asks JInput for its controllers.
    FakeJoysticks.vUse(2);
    vStart();
  }

  @Test
  void twoSticksReadyTurnAndFireThePilots() throws InterruptedException
  {
    float[][] fStick = FakeJoysticks.fValues;
    stardrive.Ship ship = sketch.ships[0];
    assertTrue(sketch.gamepad);
    fStick[0][0] = 1.0f;
    vWaitFor(() -> ship.bGetPlayerReady());
    fStick[0][0] = 0.0f;
    fStick[1][0] = 1.0f;
    // Screen 2 is play, which is reached once the countdown runs out; vStart shortened the
    // countdown to 300.
    vWaitFor(() -> sketch.iScreen == 2);
    fStick[1][0] = 0.0f;
    fStick[0][2] = -1.0f;
    vWaitFor(() -> ship.bKeyShoot);
    fStick[0][2] = 0.0f;
    vWaitFor(() -> !ship.bKeyShoot);
    fStick[0][1] = -1.0f;
    vWaitFor(() -> ship.bKeyLeft);
    fStick[0][1] = 0.0f;
    vWaitFor(() -> !ship.bKeyLeft);
    fStick[0][1] = 1.0f;
    vWaitFor(() -> ship.bKeyRight);
    fStick[0][1] = 0.0f;
    vWaitFor(() -> !ship.bKeyRight);
    assertEquals(2, sketch.iScreen);
  }
}
