/*
 * Drives the paused sketch through its screens (0 menu, 1 countdown, 2 play, 3 fade, 4 results) by
 * calling vGetReady, vGame, vGameOver and vResults straight from the test thread and by posting
 * keys, which are handled at once. The sketch starts and pauses once for the class, so every test
 * shares it; vBackToMenu puts it back on the menu after each test. Only the first test is ordered,
 * because it checks the state that vStart left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.event.KeyEvent;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StardriveTest extends SketchTest
{
  // Tiles of track.txt: pad under ship one, an empty cell, and the platform on row 28, columns 14 to 24.
  static final int PAD = 12*80+5;
  static final int EMPTY = 20*80+40;
  static final int PLATFORM = 28*80;

  /**
   * The draw loop is paused, so frames advance only when a test calls a screen method.
   */
  @BeforeAll
  static void vStartSketch() throws InterruptedException
  {
    vStart();
    vPause();
  }

  @AfterEach
  void vBackToMenu()
  {
    for (stardrive.Ship ship : sketch.ships)
    {
      ship.vSetPlayerReady(false);
    }
    // Puts back the time-out that the time-out test lowers.
    sketch.iTicksTimeOut = 25000;
    sketch.iScreen = 0;
    sketch.vNewGame();
  }

  /**
   * Runs before any other test has moved a ship or switched off a tile.
   */
  @Test
  @Order(1)
  void startShowsTheMenuWithBothShipsOnTheirPads()
  {
    assertEquals(0, sketch.iScreen);
    assertTrue(sketch.ships[0].bIsLanded && sketch.ships[1].bIsLanded);
    assertEquals(86.0f, sketch.ships[1].fPosY);
    assertTrue(sketch.level.bIsTile(PAD));
    assertFalse(sketch.level.bIsTile(EMPTY));
    // This class never calls FakeJoysticks.vUse, so the sketch is expected to stay on the
    // keyboard.
    assertFalse(sketch.gamepad);
  }

  @Test
  void boostKeysReadyThePilotsAndStartTheCountdown()
  {
    // w, which fires for ship one in the shot test, does not ready its pilot.
    vPress('w');
    assertFalse(sketch.ships[0].bGetPlayerReady());
    vPress('q');
    assertTrue(sketch.ships[0].bGetPlayerReady());
    assertEquals(0, sketch.iScreen);
    vPress('n');
    assertTrue(sketch.ships[1].bGetPlayerReady());
    assertEquals(1, sketch.iScreen);
  }

  @Test
  void countdownStartsPlayAndBoostHeldThroughItTakesOff() throws InterruptedException
  {
    vPress('q');
    vPress('n');
    // q is pressed but not released, so the boost is still held when play starts.
    vKey(KeyEvent.PRESS, 'q');
    // Called before iTicksGetReady has passed, it stays on the countdown.
    sketch.vGetReady();
    assertEquals(1, sketch.iScreen);
    Thread.sleep(sketch.iTicksGetReady);
    sketch.vGetReady();
    assertEquals(2, sketch.iScreen);
    // In one frame of play ship one, whose boost is held, lifts off, while ship two, with no key
    // down, stays on its pad.
    sketch.vGame();
    assertFalse(sketch.ships[0].bIsLanded);
    assertTrue(sketch.ships[1].bIsLanded);
    // Released so that no boost is still held when the next test starts.
    vKey(KeyEvent.RELEASE, 'q');
  }

  @Test
  void boostLiftsTheShipGravityPullsItBackAndTheTurnKeysTurnIt() throws InterruptedException
  {
    vPlay();
    stardrive.Ship ship = sketch.ships[0];
    vKey(KeyEvent.PRESS, 'q');
    vFlyUntil(() -> ship.fSpeedY < 0.0f && ship.fPosY < 86.0f);
    vKey(KeyEvent.RELEASE, 'q');
    float fSpeedAtRelease = ship.fSpeedY;
    vKey(KeyEvent.PRESS, 'd');
    vFlyUntil(() -> ship.fAngle > 10.0f);
    vKey(KeyEvent.RELEASE, 'd');
    // Speed grew with no boost while turning, so gravity pulls downward (y increases down).
    assertTrue(ship.fSpeedY > fSpeedAtRelease);
    vKey(KeyEvent.PRESS, 'a');
    // a turns back from just over 10 degrees: the angle falls past 0 and wraps to just under 360,
    // and only that wrap can make it pass 180 here.
    vFlyUntil(() -> ship.fAngle > 180.0f);
    vKey(KeyEvent.RELEASE, 'a');
    assertTrue(ship.fAngle < 360.0f);
  }

  /**
   * Plays frames until the condition holds, checking the angle stays within [0,360) on each.
   */
  static void vFlyUntil(BooleanSupplier condition) throws InterruptedException
  {
    // At most 100 frames, spaced 20 ms apart in real time because the draw loop is paused.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(20);
      sketch.vGame();
      assertTrue(sketch.ships[0].fAngle >= 0.0f && sketch.ships[0].fAngle < 360.0f);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void landingNeedsAnUprightSlowDescentAndAnythingElseCrashes() throws InterruptedException
  {
    vPlay();
    stardrive.Ship ship = sketch.ships[0];
    // Column 15, upright and falling at speed 2: a landing.
    vFallOnto(ship, 15, 0.0f, 2.0f);
    ship.vUpdate();
    assertTrue(ship.bIsLanded);
    // The ship's centre (top y plus half height) comes to rest 6 px above the top of row 28, which
    // is at 28*16 = 448.
    assertEquals(448.0f, ship.fPosY+ship.iSurfaceHeightHalf+6.0f);
    assertTrue(sketch.level.bIsTile(PLATFORM+15));
    // The same fall tilted by 30 degrees crashes, switches off the tile at column 17 and costs
    // energy.
    vFallOnto(ship, 17, 30.0f, 2.0f);
    assertFalse(ship.bIsLanded);
    assertFalse(sketch.level.bIsTile(PLATFORM+17));
    assertTrue(ship.fEnergy < 100.0f);
    // A faster crash (20) costs more than a slower one (12); each crash uses its own column,
    // because a crash removes its tile.
    assertTrue(fCrashLoss(ship, 19, 20.0f) > fCrashLoss(ship, 21, 12.0f));
  }

  /**
   * Drops a ship from above the platform onto its tile at that column, until it lands or crashes.
   */
  static void vFallOnto(stardrive.Ship ship, int column, float angle, float speedY)
  {
    // x is the centre of the column (15 gives 248), and y 420 lies above the platform's top at
    // 448.
    vPlace(ship, column*16+8, 420, angle, speedY);
    // Stops after 20 updates, once the ship lands, or once the tile is gone, which is how a crash
    // shows.
    for (int i = 0; i < 20 && !ship.bIsLanded && sketch.level.bIsTile(PLATFORM+column); i++)
    {
      ship.vUpdate();
    }
  }

  /**
   * The energy lost by an upright ship crashing onto the platform's tile at that column.
   */
  static float fCrashLoss(stardrive.Ship ship, int column, float speedY)
  {
    // Reset to 100 so that the difference is the loss from this crash alone.
    ship.fEnergy = 100.0f;
    vFallOnto(ship, column, 0.0f, speedY);
    assertFalse(sketch.level.bIsTile(PLATFORM+column));
    return 100.0f-ship.fEnergy;
  }

  @Test
  void shotsAreFiredHitTilesAndCostTheOtherShipEnergy() throws InterruptedException
  {
    vPlay();
    vPress('w');
    // Ship one stands on its pad, centre (88,186); the shot starts 8 px above, along the nose.
    boolean bFired = false;
    for (stardrive.Shot shot : sketch.shots)
    {
      bFired |= shot.bIsOn() && shot.fPosX == 88.0f && shot.fPosY == 178.0f;
    }
    assertTrue(bFired);
    // Ten shots straight down into the platform's tile at column 23: the tenth switches it off.
    for (int i = 1; i <= 10; i++)
    {
      assertTrue(sketch.level.bIsTile(PLATFORM+23));
      // Each shot starts at the column's centre, 2 px above the tile's top (448), heading 180
      // degrees, which is straight down, and moves one step.
      sketch.shots[0].vAdd(23*16+8, 446, 180.0f, 0.0f, 0.0f);
      sketch.shots[0].vUpdate();
    }
    assertFalse(sketch.level.bIsTile(PLATFORM+23));
    vPlace(sketch.ships[1], 600, 300, 0.0f, 0.0f);
    // The shot starts 5 px left of ship two's centre, heading 90 degrees, so one step carries it
    // into the ship.
    sketch.shots[0].vAdd(595, 300, 90.0f, 0.0f, 0.0f);
    sketch.shots[0].vUpdate();
    assertEquals(96.0f, sketch.ships[1].fEnergy);
    // The hit also switches the shot off, so one shot hits only once.
    assertFalse(sketch.shots[0].bIsOn());
  }

  @Test
  void touchingShipsLoseEnergyEveryFrameOfPlay() throws InterruptedException
  {
    vPlay();
    vPlace(sketch.ships[0], 600, 300, 0.0f, 0.0f);
    // Centres 2 px apart, so the two ships overlap.
    vPlace(sketch.ships[1], 602, 300, 0.0f, 0.0f);
    sketch.ships[0].fEnergy = sketch.ships[1].fEnergy = 100.0f;
    sketch.vGame();
    sketch.vGame();
    // Two frames take each ship from 100 to 50, so contact costs 25 a frame.
    assertEquals(50.0f, sketch.ships[0].fEnergy);
    assertEquals(50.0f, sketch.ships[1].fEnergy);
    // Both run out in the same frame: the round ends once, with the fade before the results.
    for (int i = 0; i < 3; i++)
    {
      // Two more frames empty both (50, 25, 0), and a third is played with both ships empty.
      sketch.vGame();
    }
    assertEquals(3, sketch.iScreen);
  }

  @Test
  void aShipWithoutEnergyEndsTheRoundAndTheResultsFollow() throws InterruptedException
  {
    vGameOver();
    assertEquals(4, sketch.iScreen);
    // The results switch on the first person and the first tree.
    assertTrue(sketch.people[0].bIsOn() && sketch.trees[0].bIsOn());
  }

  /**
   * Ship two runs out of energy during play; after the fade the results begin.
   */
  static void vGameOver() throws InterruptedException
  {
    vPlay();
    sketch.ships[1].fEnergy = 0.0f;
    sketch.vGame();
    assertEquals(3, sketch.iScreen);
    assertEquals(1, sketch.iLoser);
    // Called at once it stays in the fade; after iTicksGetReady*2 plus 10 it moves on to the
    // results.
    sketch.vGameOver();
    assertEquals(3, sketch.iScreen);
    Thread.sleep(sketch.iTicksGetReady*2+10);
    sketch.vGameOver();
  }

  @Test
  void theResultsReturnToTheMenuWithAFreshLevel() throws InterruptedException
  {
    // Switched off first, so that the later check shows the level was rebuilt.
    sketch.level.vSwitchOffTile(PLATFORM+20, 0);
    vGameOver();
    sketch.vResults();
    assertEquals(4, sketch.iScreen);
    // The results last iTicksGetReady*6; after that the menu returns with the tile back and both
    // pilots unready.
    Thread.sleep(sketch.iTicksGetReady*6+10);
    sketch.vResults();
    assertEquals(0, sketch.iScreen);
    assertTrue(sketch.level.bIsTile(PLATFORM+20));
    assertFalse(sketch.ships[0].bGetPlayerReady() || sketch.ships[1].bGetPlayerReady());
  }

  @Test
  void playWithNoKeyForTheTimeOutReturnsToTheMenu() throws InterruptedException
  {
    vPlay();
    // Lowered to 1000 so that the test waits one second; vBackToMenu puts back 25000.
    sketch.iTicksTimeOut = 1000;
    sketch.vGame();
    assertEquals(2, sketch.iScreen);
    Thread.sleep(sketch.iTicksTimeOut+10);
    sketch.vGame();
    assertEquals(0, sketch.iScreen);
  }

  @Test
  void fiveMutesSixUnmutesAndSevenToZeroNeverReachTheShips()
  {
    vPress('5');
    assertTrue(sketch.audioOutCentre.isMuted() && sketch.audioOut[0].isMuted() && sketch.audioOut[1].isMuted());
    vPress('6');
    assertFalse(sketch.audioOutCentre.isMuted() || sketch.audioOut[0].isMuted() || sketch.audioOut[1].isMuted());
    // Zeroed so that any key counted as a player's press would change it; 7 to 0 must leave it at
    // 0.
    sketch.iTicksButtonPressedLast = 0;
    for (char k : "7890".toCharArray())
    {
      vPress(k);
    }
    assertEquals(0, sketch.iTicksButtonPressedLast);
  }

  @Test
  void segmentsIntersectWhenTheyCrossOrTouchButNeverWhenParallel()
  {
    assertTrue(sketch.bTestLineIntersection(0, 0, 10, 10, 0, 10, 10, 0));
    // Segments that only share an end point count as intersecting.
    assertTrue(sketch.bTestLineIntersection(0, 0, 10, 0, 10, 0, 10, 10));
    assertFalse(sketch.bTestLineIntersection(0, 0, 10, 0, 11, 0, 11, 10));
    assertFalse(sketch.bTestLineIntersection(0, 0, 10, 0, 0, 1, 10, 1));
    // Collinear, overlapping segments count as parallel, so they do not intersect.
    assertFalse(sketch.bTestLineIntersection(0, 0, 10, 0, 5, 0, 15, 0));
  }

  @Test
  void distanceCheckHasStrictEdges()
  {
    assertTrue(sketch.bCheckDistance(0, 0, 5.9f, 9.9f, 6, 10));
    // A gap of exactly 6 in x, or -10 in y, fails, so both edges are excluded.
    assertFalse(sketch.bCheckDistance(0, 0, 6, 0, 6, 10));
    assertFalse(sketch.bCheckDistance(0, 0, 0, -10, 6, 10));
  }

  @Test
  void fullPoolsOverwriteASlot()
  {
    // Adds iParticlesMax+1 particles, each with x equal to its index.
    for (int i = 0; i <= sketch.iParticlesMax; i++)
    {
      sketch.vAddParticle(i, 0, 0, 1, 1, false, false);
    }
    int iOverwritten = 0;
    for (stardrive.Particle particle : sketch.particles)
    {
      assertTrue(particle.bIsOn());
      if ( particle.fPosX == sketch.iParticlesMax ) iOverwritten++;
    }
    // The last add (x = iParticlesMax) took exactly one slot, and every slot stays on.
    assertEquals(1, iOverwritten);
    for (stardrive.Shot shot : sketch.shots)
    {
      shot.vAdd(0, 0, 0, 0, 0);
    }
    // With every shot on, a valid index is still expected.
    int iShot = sketch.iFindEmptyShot();
    assertTrue(iShot >= 0 && iShot < sketch.iShotsMax);
  }
}
