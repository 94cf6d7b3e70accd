/*
 * Runs a two-player split-screen game: each player flies a rotate-and-thrust ship over a tile map
 * read from a text file, lands, shoots, and loses when its energy reaches zero. All drawing goes
 * into one 320x200 off-screen canvas that draw() scales and centres on the window. The shared
 * field iScreen steps through menu, countdown, play, game over and results, and draw() calls that
 * step's handler each frame. Keyboard and polled gamepad input both pass through vButtonPressed
 * and vButtonReleased into per-ship key flags that Ship.vUpdate turns into motion. Fixed object
 * pools are built in setup before vNewGame, whose Ship.vInit creates the view surfaces that
 * drawing needs.
 */
import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.ugens.Instrument;
import ddf.minim.ugens.Line;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Waves;

import java.util.ArrayList;

import org.gamecontrolplus.ControlDevice;
import org.gamecontrolplus.ControlIO;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * The sketch class; every other class below is an inner class, so they all read and write its
 * fields (ships, level, the pools, iScreen, the audio outputs) directly.
 */
public class stardrive extends PApplet { 

/**
 * Audio engine, created in setup; every line output below comes from it.
 */
Minim minim;

/**
 * Field initializers such as buttonNumber = 12 run before this body, so the button table below
 * gets 12 slots; the body then sets the remaining game constants.
 */
public stardrive() {
  joypadButtons = new int[buttonNumber]; //  setup joypad
    joypadButtons[1] = 1;
    joypadButtons[2] = 2;
    joypadButtons[3] = 3;
    joypadButtons[4] = 4;
    joypadButtons[5] = 5;
    joypadButtons[6] = 6;
    joypadButtons[7] = 7;
    joypadButtons[8] = 8;
    joypadButtons[9] = 9;
    joypadButtons[10] = 10;
    joypadButtons[11] = 11;
     gamepad = false;
     but = false;
     iTileSize = 16;
     // Half of the 16-pixel tile, so 8; used to find tile centres in collision and landing tests.
     iTileSizeHalf = parseInt((float)iTileSize*0.5f);
     iTileMaxX = 80;
     iTileMaxY = 80;
     level = null;
     // Many places index ships[0], ships[1] and audioOut[1] directly, so the code needs at least
     // two players.
     iPlayers = 2;
     ships = null;
     // Pool sizes; when a pool is full, the finder functions overwrite a random slot instead of
     // failing.
     iShotsMax = 100;
     shots = null;
     iParticlesMax = 100;
     particles = null;
     iPeopleMax = 20;
     people = null;
     iTreesMax = 12;
     trees = null;
     // Each update adds fGravity*elapsedMs*0.001 to a vertical speed, so this is the speed in
     // pixels per frame gained per second of elapsed time.
     fGravity = 0.8f;
     // Multiplied by each ship's fSpeedMaxShip (40) to give the hard speed cap of 2800 pixels per
     // frame used in Ship.vUpdate.
     fSpeedMax = 70.0f;
     iScreen = 0; // 0=main menu 1=get ready 2=game 3=game over 4=results
     cGreen = color(20,220,0);
     cGreenMediumBright = color(20,160,0);
     cGreenMedium = color(8,110,0);
     cGreenDark = color(4,40,0,220);
     cDark = color(0,0,0,120);
     // Stays -1 while nobody has lost; Ship.vUpdate stores the destroyed ship's id here, and the
     // game-over and results screens index ships with it.
     iLoser = -1;      
     pLogo = null;
     pTilesheet = null;
     iTextSize = 13;
     fontBitmapped = null;
     fontBitmapped45 = null;
     iTicksGetReadyElapsed = 0;
     // Length of the countdown in milliseconds; the game-over and results screens also time their
     // phases as multiples of it.
     iTicksGetReady = 3000;
     iTicksButtonPressedLast = 0; 
     // If no button event arrives for this many milliseconds during play, vGame returns to the
     // menu.
     iTicksTimeOut = 25000;   
     iCountdownOld = 0;
}

/**
 * A square-wave note whose amplitude follows a Line envelope; it sounds on the centre output only.
 */
class SineInstrument implements Instrument
{
  Oscil wave;
  Line  ampEnv;
  
  SineInstrument( float frequency )
  {
     wave = new Oscil( frequency, 0, Waves.SQUARE );
     ampEnv = new Line(); // init line 
     // Patching the envelope into the oscillator's amplitude input makes the Line, not a fixed
     // value, set the volume.
     ampEnv.patch(wave.amplitude); // patch to oscil to have envelope
     
  }
  
  // every instrument must have a noteOn( float ) method. 
  public void noteOn( float dur )
  {
    // Ramps the amplitude from 0.5 down to 0 over dur seconds, then connects the oscillator to the
    // centre output so the note is heard.
    ampEnv.activate( dur, 0.5f, 0 ); // start env with given parameters
    wave.patch( audioOutCentre );
  }
  
  // every instrument must have a noteOff() method.
  public void noteOff()
  {
    // Disconnecting the oscillator is what silences the note; the envelope is left as it is.
    wave.unpatch( audioOutCentre );
  }
}

/**
 * One output per player, panned hard left and right in setup, so each player's sounds come from
 * their own side; audioOutCentre carries shared sounds at half volume.
 */
AudioOutput[] audioOut = null;
AudioOutput audioOutCentre = null;
/**
 * Note length in seconds passed to playNote; some callers scale it, for example the boost note
 * uses a tenth of it.
 */
float fSoundDuration = 0.1f;
/**
 * Note names in the form Minim's playNote accepts; the boost note is picked per player by ship id.
 */
String[] sSoundBoost = {"C3","E3"};  
String sSoundShotFired = "C5"; 
String sSoundShotHit = "E4"; 
String sSoundLanded = "F3"; 
String sSoundCollision = "A3";
String sSoundShipDestroyed = "D4";
String sSoundTileDestroyed = "B2";
String sSoundGameMenu = "B5";
String sSoundGameGetReady = "G3";
String sSoundGameStart = "G3";
String sSoundGameOver = "F5";
String sSoundGameResults = "G4";
String sSoundBalloonLaunch = "B3";
String sSoundBeep = "A4";

/**
 * Logical canvas size; all game drawing uses these coordinates and draw() scales the result to the
 * window.
 */
int iResLowX = 320;
int iResLowY = 200;
/**
 * Uniform scale and letterbox offsets computed in setup and used by the final image() call in
 * draw().
 */
float fFactor = 1.0f;
int iOffsetX = 0;
int iOffsetY = 0;
/**
 * The 320x200 canvas that every screen handler and ship view draws into.
 */
PGraphics pBackground;
int iTicksLast = 0;

ControlIO control;
ControlDevice joystick0, joystick1;
/**
 * Last seen state of boost, fire, left and right for each gamepad; draw() compares against these
 * so a held control sends one press and one release event instead of one per frame.
 */
boolean[] bJoystick0Controls = new boolean[4];
boolean[] bJoystick1Controls = new boolean[4];
int buttonNumber = 12;
int[] joypadButtons;
/**
 * True only when two matching gamepads were found; draw() polls them only then, and the menus show
 * gamepad help instead of key letters.
 */
boolean gamepad;
boolean but;
int iTileSize;
int iTileSizeHalf;
int iTileMaxX;
int iTileMaxY;
Level level;
int iPlayers;
Ship[] ships;
int iShotsMax;
Shot[] shots;
int iParticlesMax;
Particle[] particles;
int iPeopleMax;
Person[] people;
int iTreesMax;
Tree[] trees;
float fGravity;
float fSpeedMax;
int iScreen;
int cGreen;
int cGreenMediumBright;
int cGreenMedium;
int cGreenDark;
int cDark;
int iLoser;
PImage pLogo;
PImage pTilesheet;
int iTextSize;
PFont fontBitmapped;
PFont fontBitmapped45;
int iTicksGetReadyElapsed;
int iTicksGetReady;
int iTicksButtonPressedLast;
int iTicksTimeOut;
 
/**
 * Builds the letterboxed scaling, audio outputs, gamepad bindings, fonts, images and all object
 * pools, then starts the first game; vNewGame needs level and ships to exist, so it comes last.
 */
public void setup() {
  noCursor();
  
  pBackground = createGraphics(iResLowX,iResLowY);
  println("w "+width+" h "+height);
  println("we want resolution "+iResLowX+"x"+iResLowY);
  // The smaller of the two ratios is kept so the whole canvas fits, and the other axis gets equal
  // borders. For a 1920x1080 window x is 6 and y 5.4, so 5.4 is used and the horizontal offset is
  // (1920-320*5.4)/2 = 96.
  float fFactorX = (float)width/(float)iResLowX;
  float fFactorY = (float)height/(float)iResLowY;
     
  println("factor x "+fFactorX+" y "+fFactorY);
  if ( fFactorX <= fFactorY )
  {
    fFactorY = fFactorX;
    iOffsetX = 0;
    iOffsetY = (int)(((float)height-(float)iResLowY*fFactorY)*0.5f);
  }
  else
  {
    fFactorX = fFactorY;
    iOffsetX = (int)(((float)width-(float)iResLowX*fFactorX)*0.5f);
    iOffsetY = 0;
  }
  fFactor = fFactorX; 
 
    background(0);

    // create audio
      minim = new Minim(this);
     // Each player gets a separate line out so setBalance can pan it independently of the other
     // outputs.
     audioOut = new AudioOutput[iPlayers];
     for (int i = 0; i < audioOut.length; i++) {
      audioOut[i] = minim.getLineOut();
     }
     audioOutCentre = minim.getLineOut();
     for (int i = 0; i < audioOut.length; i++) {
       audioOut[i].setVolume( 1.0f );
     }
       audioOutCentre.setVolume( 0.5f );

     // Player one is panned fully left and player two fully right.
     audioOut[0].setBalance( -1.0f );
     audioOut[1].setBalance( 1.0f );

  control = ControlIO.getInstance(this); //Joystick
  println(control.getDevices());
  // Takes the first two devices whose description contains a fixed substring; the first match
  // becomes player one's pad and the second player two's, and the loop stops at the second.
  ArrayList<ControlDevice> devices = (ArrayList) control.getDevices();
  int loc = 0;
  int[] devicesPlayers = {-1,-1};
  for (int i = 0; i < devices.size();i++){
    String name = devices.get(i).toString();
    loc = name.indexOf("Xin-Mo");
    println( loc);
    if(loc != -1){
      if(devicesPlayers[0] != -1){
        devicesPlayers[1]=i;
        break;
      }else{
        devicesPlayers[0]=i;
      }
    }   
}    
  // With fewer than two matches gamepad stays false and only the keyboard is used, even if one pad
  // was found.
  if(devicesPlayers[1] == -1){
    println("No joysticks connected (or not enough)");   
    gamepad = false; //flag for later program logic
  }else{
    println("Joysticks connected on position "+devicesPlayers[0]+" and "+devicesPlayers[1]);
    gamepad = true; //flag for later program logic
    joystick0 = control.getDevice(devicesPlayers[0]);
    joystick1 = control.getDevice(devicesPlayers[1]);
  }
  
  // Setting font and size on the canvas once makes them the defaults for later text on it;
  // vGetReady swaps in the large font and then restores this one.
  pBackground.beginDraw();
    pBackground.noFill();
    fontBitmapped = loadFont("AcknowledgeTT-BRK--13.vlw");
    pBackground.textFont(fontBitmapped);
    fontBitmapped45 = loadFont("AcknowledgeTT-BRK--45.vlw");
    pBackground.textSize(iTextSize);
  pBackground.endDraw();
  
  pLogo = loadImage("logo7_hell-20_20_farbbal-50_50_-50.png");
  pTilesheet = loadImage("tilesheet.png");
  
  // Level() only allocates the tile array; vNewGame fills it from the track file.
  level = new Level();
  ships = new Ship[iPlayers];
  for (int i = 0; i < ships.length; i++)
  {
    ships[i] = new Ship(i);
  }
  shots = new Shot[iShotsMax];
  for (int i = 0; i < shots.length; i++)
  {
    shots[i] = new Shot(i);
  }
  particles = new Particle[iParticlesMax];
  for (int i = 0; i < particles.length; i++)
  {
    particles[i] = new Particle(i);
  }
  people = new Person[iPeopleMax];
  for (int i = 0; i < people.length; i++)
  {
    people[i] = new Person(i);
  }
  trees = new Tree[iTreesMax];
  for (int i = 0; i < trees.length; i++)
  {
    trees[i] = new Tree(i);
  }
  
     vNewGame();
}

/**
 * Axis-aligned overlap test: true when the x gap is under sx and the y gap under sy, both strict.
 * With sx 6 and sy 10, points 5 apart in x and 9 in y overlap, while points 6 apart in x do not.
 */
public boolean bCheckDistance(float f1X, float f1Y, float f2X, float f2Y, int sx, int sy)
{
  if (abs(f1X-f2X) < sx && abs(f1Y-f2Y) < sy)
  {
    return true;
  }
  return false;
}

/**
 * Parametric segment test: sParam and tParam are the positions along each segment where their
 * lines cross, and both in [0,1] means the segments meet, endpoints included. For parallel
 * segments the shared denominator is zero, float division yields an infinity or NaN, every
 * comparison fails, and the result is false.
 */
public boolean bTestLineIntersection(float p0_x, float p0_y, float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y) 
{
  float s1_x, s1_y, s2_x, s2_y, sParam, tParam;

  s1_x = p1_x-p0_x;    
  s1_y = p1_y-p0_y;
  s2_x = p3_x-p2_x;    
  s2_y = p3_y-p2_y;

  sParam = (-s1_y*(p0_x-p2_x)+s1_x*(p0_y-p2_y))/(-s2_x*s1_y+s1_x*s2_y);
  tParam = (s2_x*(p0_y-p2_y)-s2_y*(p0_x-p2_x))/(-s2_x*s1_y+s1_x*s2_y);
  if (sParam >= 0 && sParam <= 1 && tParam >= 0 && tParam <= 1) 
    return true; 
  return false;
} 

/**
 * Rotates the vector (x, y) by angle degrees and returns the new x; with the screen's y axis
 * pointing down, positive angles turn clockwise. Rotating (0, -5), which points up, by 90 gives x
 * = 5, pointing right.
 */
public float fRotateByAngleX(float x, float y, float angle)
{
  angle = radians(angle);  
  return ((x * cos(angle)) - (y * sin(angle)));
}

/**
 * Companion of fRotateByAngleX returning the rotated y; (0, -5) by 90 gives y = 0, so heading 0 is
 * straight up and 90 is to the right.
 */
public float fRotateByAngleY(float x, float y, float angle)
{
  angle = radians(angle);
  return ((x * sin(angle)) + (y * cos(angle)));
}

/**
 * Returns the first inactive particle slot; if all are active it returns a random index, so a new
 * particle replaces a live one rather than being dropped.
 */
public int iFindEmptyParticle()
{
  for (int i=0; i < particles.length; i++)
  {
    if ( !particles[i].bIsOn())
    {
      return i;
    }
  }
  return parseInt(random(particles.length));
}

/**
 * Same policy for shots: first free slot, otherwise a random live shot is reused.
 */
public int iFindEmptyShot()
{
  for (int i=0; i < shots.length; i++)
  {
    if ( !shots[i].bIsOn())
    {
      return i;
    }
  }
  return parseInt(random(shots.length));
}

/**
 * Arguments pass straight to Particle.vAdd: angle in degrees with 0 up, speed in pixels per frame,
 * sz as both width and height, br for the bright fade and ba for balloon behaviour.
 */
public void vAddParticle(float x, float y, float angle, float speed, int sz, boolean br, boolean ba)
{
  particles[iFindEmptyParticle()].vAdd(x, y, angle, speed, sz, br, ba);
}

/**
 * Outlines an sx by sy box at (x, y) whose left edge runs 12 pixels lower and angles back in to
 * form a tail, draws a tile under the tail chosen at random each call from row 0 or 1 of the
 * sheet's fifth column, and centres the message in the box.
 */
public void vDrawBubbleSpeech(PGraphics surface, int x, int y, int sx, int sy, String message)
{
  surface.stroke(cGreen);
  surface.line(x, y, x+sx, y);
  surface.line(x+sx, y, x+sx, y+sy);
  surface.line(x, y, x, y+sy+12);
  surface.line(x, y+sy+12, x+4, y+sy);
  surface.line(x+4, y+sy, x+sx, y+sy);
  
  surface.image(pTilesheet.get(4*iTileSize,parseInt(random(2))*iTileSize,iTileSize,iTileSize), x-(float)iTileSize*0.5f, y+sy+12+3);  
  
  // Alignment is set back to LEFT afterwards because the surface keeps it for later text calls.
  surface.textAlign(CENTER, CENTER);
  surface.fill(cGreen);
  surface.text(message, x+sx*0.5f, y+sy*0.5f);
  surface.textAlign(LEFT);
}

/**
 * Resets the map and both ships for a new round. Ship one gets the left 160x200 view and starts at
 * world (8, 86) with boost 'q', fire 'w', left 'a', right 'd'; ship two gets the right half and
 * starts at x 1024. The vUpdate call after each vInit recomputes the hull corners for the reset
 * angle before anything is drawn.
 */
public void vNewGame()
{
  level.vInit();
  iLoser = -1;  
  ships[0].vInit( 0, 0, 160, 200, 8, 86, '1', 's', 'a','d', 'q', 'w');
  ships[0].vUpdate();
  if ( iPlayers > 1 )
  {
    ships[1].vInit( 160, 0, 160, 200, 1024, 86, 'b', 'k', 'j','l', 'n', 'i' );
    ships[1].vUpdate();
  }
}

 /**
  * Key 5 mutes all outputs and key 6 unmutes them; the beep plays before muting and after unmuting
  * so it is heard in both cases. Keys 7, 8, 9 and 0 are swallowed, and every other key goes to
  * vButtonPressed.
  */
 public void keyPressed() {
 if(key=='5'){
   audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundBeep );
   audioOutCentre.mute();
     for (int i = 0; i < audioOut.length; i++) {
      audioOut[i].mute();
     }
   return; 
 }else if(key=='6'){
   audioOutCentre.unmute();
   for (int i = 0; i < audioOut.length; i++) {
      audioOut[i].unmute();
    }
    audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundBeep );
    return; 
 }else if((key =='7')||(key =='8')||(key =='9')||(key =='0')){
 return;}
  vButtonPressed(key);
}

/**
 * Routes a press, from the keyboard or from draw()'s gamepad polling, by the current screen. Every
 * call resets the idle timer, even for a key that no ship uses.
 */
public void vButtonPressed(int k){
   iTicksButtonPressedLast = millis();
  if ( iScreen == 0 ) // menu
  {
    // On the menu only a ship's boost key counts, marking that player ready with a beep on their
    // side; a second press does nothing because readiness is already set.
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].cGetKeyBoost() == k && !ships[i].bGetPlayerReady() )
      {
        audioOut[i].playNote( 0.0f, fSoundDuration, sSoundBeep );
        ships[i].vSetPlayerReady( true );
      }
    }
    // Once both players are ready the countdown is timed from now.
    if ( ships[0].bGetPlayerReady() && ships[1].bGetPlayerReady() )
    {
      iTicksGetReadyElapsed = millis();
      iScreen++;
    }
  }
  else if ( iScreen == 1 ) // get ready menu
  {
    // During the countdown only boost keys reach the ships, so players can show their thrust flame
    // but cannot turn or fire.
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].cGetKeyBoost() != k )
      {
        continue;
      }
      if ( ships[i].bButtonPressed(k) )
      {
        return;
      }
    }
  }
  else if ( iScreen == 2 ) // game
  {
    // In play and game over any key is offered to each ship in turn; the first ship that claims it
    // ends the search, since the bindings from vNewGame give each key to at most one ship.
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].bButtonPressed(k) )
      {
        return;
      }
    }
  }
  else if ( iScreen == 3 ) // game over
  {
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].bButtonPressed(k) )
      {
        return;
      }
    }
  }
}

 public void keyReleased() {
  vButtonReleased(key);
}

/**
 * Mirrors vButtonPressed for releases; nothing happens on the menu, and during the countdown only
 * boost releases pass, matching the presses that were let through.
 */
public void vButtonReleased(int k){
 if ( iScreen == 0 ) // menu
  {
  }
  else if ( iScreen == 1 ) // get ready menu
  {
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].cGetKeyBoost() != k )
      {
        continue;
      }
      if ( ships[i].bButtonReleased(k) )
      {
        return;
      }
    }
  }
  else if ( iScreen == 2 ) // game
  {
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].bButtonReleased(k) )
      {
        return;
      }
    }
  }
  else if ( iScreen == 3 ) // game over
  {
    for (int i = 0; i < ships.length; i++)
    {
      if ( ships[i].bButtonReleased(k) )
      {
        return;
      }
    }
  }
}

/**
 * Draws both ship views first, since Ship.vDisplay copies each view into the canvas, then overlays
 * logo, ready prompts, control help and a footer line on top.
 */
public void vMenu()
{
  for (int i = 0; i < ships.length; i++)
  {
    ships[i].vDisplay();
  }
  // Rounding a sine of time gives -1, 0 or 1, so the unready prompts bob by one pixel.
  int iY = round(sin(millis()*0.01f));
  pBackground.beginDraw();
  pBackground.image(pLogo, (pBackground.width-pLogo.width)*0.5f, 28); 
  pBackground.textAlign(CENTER);
  
  if ( !ships[0].bGetPlayerReady() )
  {
    // Colour pulses around (0, 220, 0) with a sine of time; the other player's prompt uses cosine
    // so the two pulse out of step.
    pBackground.fill(color(sin(millis()*0.01f)*20.0f, 220.0f-sin(millis()*0.01f)*20.0f, sin(millis()*0.01f)*10.0f));
    pBackground.text("PRESS FIRE TO PLAY", pBackground.width*0.25f, 128+iY);
  }
  else
  {
    pBackground.fill(cGreen); 
    pBackground.text("PILOT ONE READY", pBackground.width*0.25f, 128);
  }
  if ( !ships[1].bGetPlayerReady() )
  {
    pBackground.fill(color(cos(millis()*0.01f)*20.0f, 220.0f-cos(millis()*0.01f)*20.0f, cos(millis()*0.01f)*10.0f));
    pBackground.text("PRESS FIRE TO PLAY", pBackground.width*0.75f, 128+iY);
  }
  else
  {
    pBackground.fill(cGreen);
    pBackground.text("PILOT TWO READY", pBackground.width*0.75f, 128);
  }
  
  pBackground.fill(cGreenMedium);
  if (gamepad) {
    pBackground.text("CONTROLS", pBackground.width*0.5f, 150);
    pBackground.text("BOOST BUTTON 1, FIRE JOY UP,\nLEFT/RIGHT JOY L/JOY R", pBackground.width*0.5f, 160);
  }else{
  pBackground.text("CONTROLS", pBackground.width*0.25f, 150);
  // Subtracting 32 turns a lowercase key character into its uppercase letter for display, for
  // example 'q' (113) becomes 'Q' (81).
  pBackground.text("BOOST "+
    (char)(ships[0].cGetKeyBoost()-32)+
    ", FIRE "+
    (char)(ships[0].cGetKeyShoot()-32)+
    ",\nLEFT/RIGHT "+
    (char)(ships[0].cGetKeyLeft()-32)+
    "/"+
    (char)(ships[0].cGetKeyRight()-32), pBackground.width*0.25f, 160);
    
  pBackground.text("CONTROLS", pBackground.width*0.75f, 150);
  pBackground.text("BOOST "+
    (char)(ships[1].cGetKeyBoost()-32)+
    ", FIRE "+
    (char)(ships[1].cGetKeyShoot()-32)+
    ",\nLEFT/RIGHT "+
    (char)(ships[1].cGetKeyLeft()-32)+
    "/"+
    (char)(ships[1].cGetKeyRight()-32), pBackground.width*0.75f, 160);
  }
  pBackground.textAlign(LEFT);
  pBackground.fill(cGreenDark);
  pBackground.text("PIXELWORKS.EXAMPLE 2020", 10, pBackground.height-10);
  pBackground.endDraw();
}

/**
 * Last countdown number a beep was played for, so each number sounds once.
 */
int iCountdownOld = 0;

/**
 * Countdown screen: iDelta is the time since both players became ready; the logo slides up and the
 * control help slides down at 0.05 pixels per millisecond while a large number counts down.
 */
public void vGetReady()
{
  int iDelta = millis()-iTicksGetReadyElapsed;
  for (int i = 0; i < ships.length; i++)
  {
    ships[i].vDisplay();
  }
  int iY = round(sin(millis()*0.01f));
  pBackground.beginDraw();
  pBackground.image(pLogo, (pBackground.width-pLogo.width)*0.5f, 28.0f-(float)iDelta*0.05f);
  pBackground.fill(cGreenMedium);
  pBackground.textAlign(CENTER);
  // The large font is set for the number and the small one restored after it, so the prompts that
  // follow use the usual size.
  pBackground.textFont(fontBitmapped45);
  pBackground.textSize(iTextSize+32);
  // Whole seconds left, plus one. With the 3000 ms countdown, iDelta 500 gives int(2.5)+1 = 3,
  // 1200 gives int(1.8)+1 = 2, and 2200 gives int(0.8)+1 = 1.
  int iCountdownNew = parseInt( ( (float)iTicksGetReady*0.001f - (float)iDelta*0.001f ) )+1;
  // Beeps when the number changes, except when the new number is 3.
  if ( iCountdownOld != iCountdownNew && iCountdownNew != 3 )
  {
    audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundGameGetReady );
    iCountdownOld = iCountdownNew;
  }
  pBackground.text( iCountdownNew, pBackground.width*0.5f, pBackground.height*0.5f );
  pBackground.textSize(iTextSize);
  pBackground.textFont(fontBitmapped);
  
  if ( !ships[0].bGetPlayerReady() )
  {
    pBackground.fill(color(sin(millis()*0.01f)*20.0f, 220.0f-sin(millis()*0.01f)*20.0f, sin(millis()*0.01f)*10.0f));
    pBackground.text("PRESS FIRE TO PLAY", pBackground.width*0.25f, 128+iY);
  }
  else
  {
    pBackground.fill(cGreen); 
    pBackground.text("PILOT ONE READY", pBackground.width*0.25f, 128);
  }
  if ( !ships[1].bGetPlayerReady() )
  {
    pBackground.fill(color(cos(millis()*0.01f)*20.0f, 220.0f-cos(millis()*0.01f)*20.0f, cos(millis()*0.01f)*10.0f));
    pBackground.text("PRESS FIRE TO PLAY", pBackground.width*0.75f, 128+iY);
  }
  else
  {
    pBackground.fill(cGreen);
    pBackground.text("PILOT TWO READY", pBackground.width*0.75f, 128);
  }
  
  pBackground.fill(cGreenMedium);
  if (gamepad) {
  pBackground.text("CONTROLS", pBackground.width*0.5f, 150+(float)iDelta*0.05f);
  pBackground.text("BOOST BUTTON 1, FIRE JOY UP,\nLEFT/RIGHT JOY L/JOY R", pBackground.width*0.5f, 160+(float)iDelta*0.05f);
  }else{
  pBackground.text("CONTROLS", pBackground.width*0.25f, 150+(float)iDelta*0.05f);
  pBackground.text("BOOST "+
    (char)(ships[0].cGetKeyBoost()-32)+
    ", LEFT/RIGHT "+
    (char)(ships[0].cGetKeyLeft()-32)+
    "/"+(char)(ships[0].cGetKeyRight()-32)+
    ", FIRE "+(char)(ships[0].cGetKeyShoot()-32),
    pBackground.width*0.25f, 160+(float)iDelta*0.05f);
    
  pBackground.text("CONTROLS", pBackground.width*0.75f, 150+(float)iDelta*0.05f);
  pBackground.text("BOOST "+
    (char)(ships[1].cGetKeyBoost()-32)+
    ", LEFT/RIGHT "+
    (char)(ships[1].cGetKeyLeft()-32)+
    "/"+
    (char)(ships[1].cGetKeyRight()-32)+
    ", FIRE "+
    (char)(ships[1].cGetKeyShoot()-32),
    pBackground.width*0.75f, 160+(float)iDelta*0.05f);
  }
    pBackground.textAlign(LEFT);
  pBackground.endDraw();
  
  // Switches to play 75 ms before the full countdown ends, with a start sound, and stamps each
  // ship's round start so the shield bar fills from there.
  if ( iDelta > iTicksGetReady-75 )
  {
    audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundGameStart );
    iScreen++;
    for (int i = 0; i < ships.length; i++)
    {
      ships[i].vTicksStart();
    }
  }
}

/**
 * One frame of play: ships move and draw first, then particles and shots advance; particles and
 * shots are drawn inside each ship's view through Level.vDisplay, so what is shown lags their
 * update by one frame.
 */
public void vGame()
{
  for (int i = 0; i < ships.length; i++)
  {
    ships[i].vUpdate();
    ships[i].vDisplay();
  }

  for (int i = 0; i < particles.length; i++)
  {
    particles[i].vUpdate();
  }
  for (int i = 0; i < shots.length; i++)
  {
    shots[i].vUpdate();
  }

  pBackground.beginDraw();
  // Two dark lines on columns 159 and 160 split the two halves.
  pBackground.stroke(cGreenDark);
  pBackground.line(pBackground.width*0.5f-1.0f, 0, pBackground.width*0.5f-1.0f, pBackground.height);
  pBackground.line(pBackground.width*0.5f, 0, pBackground.width*0.5f, pBackground.height);
  pBackground.endDraw();
  
  // Idle timeout: no button press for iTicksTimeOut ms returns to the menu with a fresh game.
  if ( (millis()-iTicksButtonPressedLast) > iTicksTimeOut )
  {
    iScreen = 0;
    vNewGame();
  }
}

/**
 * Keeps the world running while the view fades out; iDelta counts from the moment a ship was
 * destroyed, which Ship.vUpdate records.
 */
public void vGameOver()
{
  int iDelta = millis()-iTicksGetReadyElapsed;
  for (int i = 0; i < ships.length; i++)
  {
    ships[i].vUpdate();
    ships[i].vDisplay();
  }

  for (int i = 0; i < particles.length; i++)
  {
    particles[i].vUpdate();
  }
  for (int i = 0; i < shots.length; i++)
  {
    shots[i].vUpdate();
  }

  pBackground.beginDraw();
  pBackground.stroke(cGreenDark);
  pBackground.line(pBackground.width*0.5f-1.0f, 0, pBackground.width*0.5f-1.0f, pBackground.height);
  pBackground.line(pBackground.width*0.5f, 0, pBackground.width*0.5f, pBackground.height);
  pBackground.noStroke();
  // A black rectangle whose alpha rises 0.05 per millisecond is laid over every frame, so the
  // darkening builds up; the alpha reaches 255 after about 5100 ms.
  pBackground.fill(0, (float)iDelta*0.05f);
  pBackground.rect(0, 0, pBackground.width, pBackground.height);
  pBackground.endDraw();

  // After twice the countdown, 6000 ms, sets up the results scene: loser tilted to 210 degrees,
  // winner upright, people within 50 pixels of the centre at height 140, trees at random x;
  // readiness is cleared so players must press boost again on the menu, and the timer restarts for
  // vResults.
  if ( iDelta > iTicksGetReady*2 )
  {
    // The winner is whichever ship is not the loser; ids equal array indices, so they index ships
    // directly.
    int iWinner = 0;
    if ( iLoser == ships[0].iGetId() )
    {
      iWinner = ships[1].iGetId();
    } else
    {
      iWinner = ships[0].iGetId();
    }
    ships[iLoser].vSetAngle(210);
    ships[iWinner].vSetAngle(0);
    for (int i = 0; i < people.length; i++)
    {
      people[i].vAdd( (pBackground.width*0.5f)+random(-50, 50), 140 );
    }
    for (int i = 0; i < trees.length; i++)
    {
      trees[i].vAdd(random(pBackground.width), 140);
    }
    for (int i = 0; i < ships.length; i++)
    {
      ships[i].vSetPlayerReady(false);
    }
    iScreen++;
    iTicksGetReadyElapsed = millis();
  }
}

/**
 * Results scene drawn straight onto the cleared canvas, timed by iDelta: speech bubble from 3600
 * to 7500 ms, winner ship descending, balloons from 8700 to 15000 ms, and a return to the menu
 * after 18000 ms.
 */
public void vResults()
{  
  int iDelta = millis()-iTicksGetReadyElapsed;
  
  int iWinner = 0;
  if ( iLoser == ships[0].iGetId() )
  {
    iWinner = ships[1].iGetId();
  } else
  {
    iWinner = ships[0].iGetId();
  }
  
  int iY = round(sin(millis()*0.01f));
  pBackground.beginDraw();
  pBackground.background(0);

  if ( iDelta > iTicksGetReady*1.2f && iDelta < iTicksGetReady*2.5f )
  {
    if ( random( 100.0f ) > 70.0f )
    {
      // While the bubble shows, about three frames in ten play a short note with a random
      // frequency between 40000 and 60000 given in hertz.
      audioOutCentre.playNote( 0.0f, fSoundDuration*0.5f, random( 40000.0f, 60000.0f ) );
    }
    vDrawBubbleSpeech(pBackground,78,46+iY,164,28,"THE WINNER, PILOT "+str(iWinner+1)+",\nIS PRESENTED WITH\nTHE ZOKAL TROPHY");
  }
  pBackground.endDraw();
  
  for (int i = 0; i < trees.length; i++)
  {
    trees[i].vDisplay(pBackground);
  }

  for (int i = 0; i < shots.length; i++)
  {
    shots[i].vUpdate();
  }
  ships[iLoser].vUpdate();
  ships[iWinner].vUpdate();
  ships[iLoser].vSetAngle(210);
  ships[iWinner].vSetAngle(0);
  
  // The winner starts at y -10 and moves down 0.05 pixels per millisecond; it reaches 150 after
  // 3200 ms, where it is clamped and marked landed so vDisplayShip also draws its pilot.
  float fWinnerShipY = -10.0f;
  // lift ship
  fWinnerShipY += (float)iDelta*0.05f;
  ships[iWinner].vSetLanded( false );
  if ( fWinnerShipY > 150.0f )
  {
    fWinnerShipY = 150.0f;  
    ships[iWinner].vSetLanded( true );  
  }
  // Each ship appears at the centre of its own half: x = 80 + id*160.
  ships[iLoser].vDisplayShip(pBackground, pBackground.width*0.25f+iLoser*pBackground.width*0.5f, 156.0f); 
  ships[iWinner].vDisplayShip(pBackground, pBackground.width*0.25f+iWinner*pBackground.width*0.5f, fWinnerShipY);

  // Offsets of -260 and -1060 show the level region starting at world (260, 1060), and with it
  // every particle and shot; the particle positions below use those world coordinates.
  level.vDisplay(pBackground, -260.0f, -1060.0f);
  
  for (int i = 0; i < particles.length; i++)
  {
    particles[i].vUpdate();
  }
  for (int i = 0; i < shots.length; i++)
  {
    shots[i].vUpdate();
  }
  
  if ( iDelta > iTicksGetReady*2.9f && iDelta < iTicksGetReady*5.0f )
  {
    if ( random(100.0f) > 50.0f )
    {
      // Balloon particles: world x 260 + 160 + 5 + 0..6 - 8 lands at canvas x 157 to 163, and y
      // 1060 + 126 lands at canvas y 126. Java's % keeps the sign, so the angle stays within
      // -40..40, which the rotation handles.
      vAddParticle(260.0f+(float)pBackground.width*0.5f+5.0f+random(6.0f)-(float)iTileSize*0.5f, 1060+iY+126, (random(-40, 40))%360, 0.5f+random(0.5f), 4, true, true);
    }
  }

  pBackground.beginDraw();
  // Podium cut from the tile sheet: a three-tile strip from column 8 resting on y 156, with
  // columns 7 and 6 side by side on the row above it at the centre.
  pBackground.image(pTilesheet.get((8)*iTileSize,(0)*iTileSize,iTileSize*3,iTileSize),
                      (float)pBackground.width*0.5f-(float)iTileSize*0.5f-iTileSize*1,156-iTileSize);
  pBackground.image(pTilesheet.get((7)*iTileSize,(0)*iTileSize,iTileSize,iTileSize),
                       (float)pBackground.width*0.5f-(float)iTileSize*0.5f,156-(iTileSize*2));
  pBackground.image(pTilesheet.get((6)*iTileSize,(0)*iTileSize,iTileSize,iTileSize),
                       (float)pBackground.width*0.5f-(float)iTileSize*0.5f-iTileSize+4.0f,156-(iTileSize*2));
  pBackground.endDraw();
  
  if ( random(100.0f) > 90.0f )
  {
    // About one frame in ten, a small particle leaves the loser at canvas (83 + id*160, 150),
    // heading about 30 degrees clockwise from up before gravity pulls it down.
    vAddParticle(260.0f+(float)pBackground.width*0.25f+iLoser*pBackground.width*0.5f+3.0f, 1210.0f, (390.0f+random(-5.0f,5.0f))%360, 1.0f+random(1.6f), 1, false, false);
  }
  
  for (int i = 0; i < people.length; i++)
  {
    people[i].vUpdate();
    people[i].vDisplay(pBackground);
  }
  
  // After six countdown lengths, 18000 ms, returns to the menu with a new game.
  if ( iDelta > iTicksGetReady*6.0f )
  {
    iScreen = 0;
    vNewGame();
  }
}

/**
 * Runs the current screen, turns gamepad states into the same press and release events as keys,
 * then scales the canvas into the window.
 */
public void draw()
{
  
  if ( iScreen == 0 ) // menu
  {
    vMenu();
  }
  else if ( iScreen == 1 ) // get ready menu
  {
    vGetReady();
  }
  else if ( iScreen == 2 ) // game
  {
    vGame();
  }
  else if ( iScreen == 3 ) // game over
  {
    vGameOver();
  } 
  else if ( iScreen == 4 ) // results
  {
    vResults();
  } 
  else
  {
    println("Error: Unknown screen "+iScreen);
  }
  
    // Each control sends a press only on the frame its flag flips to true: button 0 is boost,
    // slider 1 at -1 is fire, slider 0 at -1 or 1 is left or right. Values are compared exactly,
    // so only full deflection counts.
    if (gamepad) {//do next if there is at least one joypad in the system
         if(joystick0.getButton(0).pressed()){
           if (bJoystick0Controls[0] == false){
             bJoystick0Controls[0] = true;
              vButtonPressed(ships[0].cGetKeyBoost());
           }
         }
         if(joystick0.getSlider(1).getValue() == -1){
           if (bJoystick0Controls[1] == false){
             bJoystick0Controls[1] = true;
              vButtonPressed(ships[0].cGetKeyShoot());
           }
         }
          if (joystick0.getSlider(0).getValue() == -1) {
            if (bJoystick0Controls[2] == false){
              bJoystick0Controls[2] = true;
              vButtonPressed(ships[0].cGetKeyLeft());
            }
          } else if (joystick0.getSlider(0).getValue() == 1) {
            if (bJoystick0Controls[3] == false){
              bJoystick0Controls[3] = true;
              vButtonPressed(ships[0].cGetKeyRight());
            }
          }
         //// buttons for the second ship
         if(joystick1.getButton(0).pressed()){
           if (bJoystick1Controls[0] == false){
             bJoystick1Controls[0] = true;
              vButtonPressed(ships[1].cGetKeyBoost());
           }
         }
         if(joystick1.getSlider(1).getValue() == -1){
           if (bJoystick1Controls[1] == false){
             bJoystick1Controls[1] = true;
              vButtonPressed(ships[1].cGetKeyShoot());
           }
         }
          if (joystick1.getSlider(0).getValue() == -1) {
            if (bJoystick1Controls[2] == false){
              bJoystick1Controls[2] = true;
              vButtonPressed(ships[1].cGetKeyLeft());
            }
          } else if (joystick1.getSlider(0).getValue() == 1) {
            if (bJoystick1Controls[3] == false){
              bJoystick1Controls[3] = true;
              vButtonPressed(ships[1].cGetKeyRight());
            }
          }
          //// release buttons for the first ship
          if(joystick0.getButton(0).pressed() == false){
           if (bJoystick0Controls[0]){
             bJoystick0Controls[0] = false;
              vButtonReleased(ships[0].cGetKeyBoost()); 
           }
         }
         if(joystick0.getSlider(1).getValue() != -1){
           if (bJoystick0Controls[1]){
             bJoystick0Controls[1] = false;
              vButtonReleased(ships[0].cGetKeyShoot());
           }
         }
         if (joystick0.getSlider(0).getValue() != -1 && bJoystick0Controls[2]) {
              bJoystick0Controls[2] = false;
              vButtonReleased(ships[0].cGetKeyLeft());
        } else if (joystick0.getSlider(0).getValue() != 1 && bJoystick0Controls[3]) {
              bJoystick0Controls[3] = false;
              vButtonReleased(ships[0].cGetKeyRight());
        }
         ////// release buttons for the second ship
         if(joystick1.getButton(0).pressed() == false){
           if (bJoystick1Controls[0]){
             bJoystick1Controls[0] = false;
              vButtonReleased(ships[1].cGetKeyBoost());
           }
         }
         if(joystick1.getSlider(1).getValue() != -1){
           if (bJoystick1Controls[1]){
             bJoystick1Controls[1] = false;
              vButtonReleased(ships[1].cGetKeyShoot());
           }
         }
         if (joystick1.getSlider(0).getValue() != -1 && bJoystick1Controls[2]) {
              bJoystick1Controls[2] = false;
              vButtonReleased(ships[1].cGetKeyLeft());
        } else if (joystick1.getSlider(0).getValue() != 1 && bJoystick1Controls[3]) {
              bJoystick1Controls[3] = false;
              vButtonReleased(ships[1].cGetKeyRight());
        }
     }
  // One factor from setup scales both axes, which keeps the 320x200 aspect ratio, and the offsets
  // centre the result.
  image(pBackground,iOffsetX,iOffsetY,iResLowX*fFactor,iResLowY*fFactor);
}

/**
 * Holds the tile grid in one flat array; each collision query scans every tile and returns the
 * index of the first hit, or -1.
 */
class Level
{
  Tile[] tiles;

  //constructor
  Level()
  {
    // Sized from the initial 80x80, so 6400 tiles; vInit later resets iTileMaxX and iTileMaxY to
    // the file's size, and the file must not hold more characters than this.
    tiles = new Tile[iTileMaxX*iTileMaxY];
  }
  
  public boolean bIsTile( int t )
  {
    return tiles[t].bIsOn();
  }
  
  public int iCollisionCheck(float fPosX, float fPosY, int iObjectSize, 
    float fTopLeftX, float fTopLeftY, 
    float fTopRightX, float fTopRightY, 
    float fBottomLeftX, float fBottomLeftY, 
    float fBottomRightX, float fBottomRightY)
  {
    for (int i = 0; i < tiles.length; i++)
    {
      if (tiles[i].bCollisionCheck(fPosX, fPosY, iObjectSize, 
        fTopLeftX, fTopLeftY, 
        fTopRightX, fTopRightY, 
        fBottomLeftX, fBottomLeftY, 
        fBottomRightX, fBottomRightY))
      {
        return i;
      }
    }
    return -1;
  }
  
  public int iCollisionCheck(float fPosX, float fPosY)
  {
    for (int i = 0; i < tiles.length; i++)
    {
      if (tiles[i].bCollisionCheck(fPosX, fPosY))
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * This overload goes through Tile's damaging check; only the first tile in index order that
   * reports a hit is worn down, because the scan stops there.
   */
  public int iCollisionCheck(float fPosX, float fPosY, int iSizeX, int iSizeY)
  {
    for (int i = 0; i < tiles.length; i++)
    {
      if (tiles[i].bCollisionCheck(fPosX, fPosY, iSizeX, iSizeY))
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Replaces every tile with a fresh one, so tiles destroyed or worn in the last round are
   * restored, then reads track.txt: the character at column i of line j becomes the tile at (i*16,
   * j*16). Tiles are numbered in reading order, so the radar's row and column maths relies on
   * every line having the same length; iTileMaxX ends up as the last line's length.
   */
  public void vInit()
  { 
    for (int i = 0; i < tiles.length; i++)
    {
      tiles[i] = new Tile();
    }

    int tileNumber = 0;
    String[] lines = loadStrings("track.txt");
    iTileMaxY = lines.length;
    for ( int j = 0; j < lines.length; j++) {
      for ( int i = 0; i < lines[j].length(); i++) {  
        // charAt gives the character, passed on as its code; Tile.vInit subtracts 48 to turn
        // '0'..'9' into 0..9.
        tiles[tileNumber].vInit(tileNumber, i*iTileSize, j*iTileSize, parseInt(lines[j].charAt(i)));
        tileNumber++;
      }
      iTileMaxX = lines[j].length();
    }
  }
  
  /**
   * Draws the tiles, then every particle and shot, all shifted by the same offset, which is why
   * particles and shots carry world coordinates.
   */
  public void vDisplay(PGraphics surface, float offsetX, float offsetY)
  {
    for (int i = 0; i < tiles.length; i++)
    {
      tiles[i].vDisplay(surface, offsetX, offsetY);
    }
    for (int i = 0; i < particles.length; i++)
  {
    particles[i].vDisplay(surface, offsetX, offsetY);
  }
  for (int i = 0; i < shots.length; i++)
  {
    shots[i].vDisplay(surface, offsetX, offsetY);
  }
  }  
  
  public int iGetTilePosX(int t)
  {
    return tiles[t].iGetPosX();
  }
  
  public int iGetTilePosY(int t)
  {
    return tiles[t].iGetPosY();
  }
  
  /**
   * p is the id of the ship that caused the break, used to play the sound on that player's side.
   */
  public void vSwitchOffTile(int t, int p)
  {
    tiles[t].vSwitchOff(p);
  }
}

/**
 * Short-lived effect dot or balloon in world coordinates; iTicksInit times its life and colour
 * fade, while iTicksFall moves forward each update so gravity uses only the time since the last
 * update.
 */
class Particle
{
  int iId;
  boolean bOn;
  float fPosX;
  float fPosY;
  int iSizeX;
  int iSizeY;
  float fAngle;
  float fSpeedX;
  float fSpeedY;
  int iTicksFall;
  float fVelocity;
  int iTicksInit;
  int iTicksDuration;
  boolean bBright;
  boolean bBalloons;
  
  Particle(int id)
  {
    bOn = false;
    fPosX = 0.0f;
    fPosY = 0.0f;
    iSizeX = 2;
    iSizeY = 2;
    fAngle = 0.0f;
    fSpeedX = 0.0f;
    fSpeedY = 0.0f;
    iTicksFall = 0;
    fVelocity = 5.0f;
    iTicksInit = 0;
    iTicksDuration = 1000;
    bBright = false;
    bBalloons = false;
    
    iId = id;  
  }
  
  public boolean bIsOn()
  {
    return bOn;
  }
  
  public void vAdd( float x, float y, float angle, float speed, int sz, boolean br, boolean ba )
  {
    fPosX = x;
    fPosY = y;
    fAngle = angle;
    // Angle 0 sends the particle straight up: rotating (0, -speed) by 90 gives (speed, 0), to the
    // right.
    fSpeedX = fRotateByAngleX(0.0f, -speed, angle);
    fSpeedY = fRotateByAngleY(0.0f, -speed, angle);
    iSizeY = sz;
    iSizeX = sz;
    bBright = br;
    bBalloons = ba;
    
    bOn = true;
  
    iTicksFall = millis();
    iTicksInit = iTicksFall;
  }
  
  public void vDisplay(PGraphics surface, float offsetX, float offsetY)
  {
    if ( bOn )
    {
      surface.beginDraw();
      if ( bBright )
      {
        // Green fades with age and reaches zero at 1000 ms (220 - 1000*0.22), the same as the
        // normal lifetime; dim particles start at 70 and also reach zero at 1000 ms.
        surface.stroke(10.0f, 220.0f-((float)(millis()-iTicksInit))*0.22f,0);// mellow colours
      }
      else
      {
        surface.stroke(6.0f, 70.0f-((float)(millis()-iTicksInit))*0.07f,0);
      }
      // Sizes 1 and 2 are drawn as single pixels or a 2x2 block, size 3 as a filled square, and
      // any other size as an outline ellipse.
      if ( iSizeX < 3 && iSizeY < 3 )
      {
        surface.point(round(fPosX+offsetX), round(fPosY+offsetY));
        if ( iSizeX > 1 )
        {
          surface.point(round(fPosX+offsetX+1.0f), round(fPosY+offsetY));
        }
        if ( iSizeY > 1 )
        {
          surface.point(round(fPosX+offsetX), round(fPosY+offsetY+1.0f));
        }
        if ( iSizeX > 1 && iSizeY > 1 )
        {
          surface.point(round(fPosX+offsetX+1.0f), round(fPosY+offsetY+1.0f));
        }
      }
      else // large particle
      {
        if ( iSizeX == 3 && iSizeY == 3 )
        {
          surface.noStroke();
          surface.fill(10.0f, 160.0f-((float)(millis()-iTicksInit))*0.16f, 0);
          surface.rect(round(fPosX+offsetX), round(fPosY+offsetY), iSizeX, iSizeY);
        }
        else
        {
          // Ellipses fade ten times slower, reaching zero at 10000 ms, which matches the balloon
          // lifetime.
          surface.stroke(10.0f, 220.0f-((float)(millis()-iTicksInit))*0.022f,0);// mellow colours
          surface.noFill();
          surface.ellipse(round(fPosX+offsetX), round(fPosY+offsetY), iSizeX, iSizeY);
        }
      }
      surface.endDraw();
    }
  }
  
  public void vUpdate()
  {
    // Balloons live ten times longer, 10000 ms, than other particles at 1000 ms.
    int iExtraTicksForBalloons = 1;
    if ( bBalloons )
    {
      iExtraTicksForBalloons = 10;
    }
    if ( millis()-iTicksInit >= iTicksDuration*iExtraTicksForBalloons )
    {
      bOn = false;
    }
    if ( bOn )
    {
      // Each frame a balloon has about a one in a hundred chance to pop with a sound, but only
      // while its y is positive.
      if ( bBalloons && random(100.0f) > 99.0f && fPosY > 0 )
      {
        audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundBalloonLaunch );
        bOn = false;
      }
      int iDeltaFall = millis()-iTicksFall;
      if ( bBalloons )
      {
        // Balloons gain upward speed from gravity, while ordinary particles fall four times as
        // fast as ships: at a 16 ms frame they gain 0.8*4*16*0.001 = 0.0512 pixels per frame
        // downward.
        fSpeedY -= fGravity*iDeltaFall * 0.001f;
      }
      else
      {
      fSpeedY += fGravity*4.0f*iDeltaFall * 0.001f;
      }
      iTicksFall += iDeltaFall;
      
      // Motion is applied per frame, not scaled by time, so speeds are in pixels per frame.
      fPosX += fSpeedX;
      fPosY += fSpeedY;
    }
  }
}

/**
 * Figure for the results scene that shifts by a random fraction of a pixel about once a second.
 */
class Person
{
  int iId;
  boolean bOn;
  float fPosX;
  float fPosY;
  int iTicksMove;
  
  Person(int id)
  {
    bOn = false;
    fPosX = 0.0f;
    fPosY = 0.0f;
    iTicksMove = 0;
    
    iId = id;  
  }
  
  public boolean bIsOn()
  {
    return bOn;
  }
  
  public void vAdd( float x, float y )
  {
    fPosX = x;
    fPosY = y;
    
    bOn = true;
    
    // The first move time is up to a second away so the figures do not all move on the same frame.
    iTicksMove = parseInt(millis()+random(1000));
  }
  
  public void vDisplay(PGraphics surface)
  {
    if ( bOn )
    {
      surface.beginDraw();
      surface.image(pTilesheet.get((5)*iTileSize,(0)*iTileSize,iTileSize,iTileSize), fPosX, fPosY);
      surface.endDraw();
    }
  }
  
  public void vUpdate()
  {
    if ( bOn )
    {
      int iDelta = millis()-iTicksMove;
      if ( iDelta > 1000 )
      {
        fPosX += random(-1.0f, 1.0f);
        
        // Adding the elapsed time sets iTicksMove to the time read above, so the next step comes
        // at least 1000 ms later.
        iTicksMove += iDelta;
      }
    }
  }
}

/**
 * Animated figure drawn by a ship, choosing a row of pilot.png from the owning ship's ready and
 * walking state, its own landed flag and the facing set in vUpdate.
 */
class Pilot {
  int iId;
  boolean bOn;
  int iSizeX, iSizeY;
  boolean bIsLanded;
  int iTicksFall;
  /**
   * Each animation frame lasts 175 ms.
   */
  int durationOneFrame = 175;
  int frame = 0;
  int framesLast = 0;
  int ticksLast = millis();
  PImage spriteSheet;
  boolean bFacesLeft = false;
  boolean bFacesRight = false; 

  
  Pilot( int id )
  {
    bOn = false;
    iSizeX = 16;
    iSizeY = 16;
    bIsLanded = true;
    iTicksFall = 0; 
    
    iId = id;
    // Every Pilot loads its own copy of the sprite sheet.
    spriteSheet = loadImage("pilot.png");
  }
 
  public void vDisplay(PGraphics surface, float offsetX, float offsetY) {
    surface.beginDraw();
    // Rows are 16 pixels apart. Landed: idle is row 1 when ready and row 0 when not, walking left
    // is row 5 and walking right row 6. Airborne: no facing is row 2, right row 3, left row 4.
    // Walking with no facing keeps row 0.
    int row = 0;
    if(ships[iId].bGetPlayerReady()){
     if (bIsLanded){
      if (ships[iId].bWalking() == false) {
        row = 1 * iSizeY;
      }else {
       if (bFacesLeft) {
         row = 5 * iSizeY;
       } else {
         if (bFacesRight) {
           row = 6 * iSizeY;
         }         
       }
      }
     }else {
      if (bFacesLeft == false && bFacesRight == false) {
        row = 2 * iSizeY;
      }
      else {
       if (bFacesRight) {
        row = 3 * iSizeY;
        }else {
          if (bFacesLeft) {
          row = 4 * iSizeY;
          }  
        }
      }     
     }
    }else {
     if (bIsLanded){
      if (ships[iId].bWalking() == false) {
        row = 0 * iSizeY;
      }else {  
       if (bFacesLeft) {
         row = 5 * iSizeY;
       } else {
         if (bFacesRight) {
           row = 6 * iSizeY;
         }         
       }
      }
     
    }else {
      if (bFacesLeft == false && bFacesRight == false) {
        row = 2 * iSizeY;
      }
      else {
       if (bFacesRight) {
        row = 3 * iSizeY;
        }else {
          if (bFacesLeft) {
          row = 4 * iSizeY;
          }  
        }
      }     
     }     
    }
    // Walking while landed cycles frames 0 to 3; otherwise only frame 0 is used.
    if ((ships[iId].bWalking())&& bIsLanded) {
      // walking animation: 4 frames
      framesLast = 3;
    }else{// standing still: single frame
      framesLast = 0;
    }
    // frame picks the column; if walking stops on frame 2 or 3, that frame stays up to 175 ms
    // until the timer next wraps it past framesLast.
    PImage f = spriteSheet.get(0+frame*iSizeX, row, iSizeX, iSizeY);
    // After centring the 16x16 sprite on the given point, it is drawn 10 pixels further right and
    // 2 pixels further up.
    surface.image(f, offsetX - iSizeX*0.5f +10, offsetY- iSizeY*0.5f -2);
  
    int delta = millis() - ticksLast;

    if (delta >= durationOneFrame){
      frame++;
      // past the last frame, go back to 0
      if (frame > framesLast) {
        frame = 0;
      }
      // Stepping ticksLast by the elapsed time sets it to the current time, so frames advance at
      // most once per call.
      ticksLast += delta;
    }
    surface.endDraw();
  }
  
  public void vInit(){
  }
  
  /**
   * Left alone faces left, right alone faces right, and both held faces neither; with no key held
   * the last facing is kept.
   */
  public void vUpdate() { 
    //arrow key directions
    if ((ships[iId].bGetKeyPressedLeft() == true) && (ships[iId].bGetKeyPressedRight() == false)) {
     bFacesLeft = true;
     bFacesRight = false; 
    } else if ((ships[iId].bGetKeyPressedRight() == true) && (ships[iId].bGetKeyPressedLeft()==false)) {
     bFacesRight = true;
     bFacesLeft = false;
    } else if ((ships[iId].bGetKeyPressedLeft() == true) && (ships[iId].bGetKeyPressedRight()==true)) {
     bFacesLeft = false;
     bFacesRight = false;    
    }
  }

}

/**
 * A player's ship and its camera: fPosX and fPosY are the top-left of a view the size of the
 * player's half screen, and the ship sits at the centre of that view, so its world centre is the
 * position plus the half sizes. The corner fields hold the hull's rotated corners relative to that
 * centre.
 */
class Ship
{
  int iScreenTopLeftX;
  int iScreenTopLeftY;
  int iTicksLast;
  PGraphics pViewSurface;
  int iSurfaceWidthHalf;
  int iSurfaceHeightHalf;
  
  int iId;
  
  boolean bOn;
  
  float fPosX;
  float fPosY;
  float fTopLeftX;
  float fTopLeftY;
  float fTopRightX;
  float fTopRightY;
  float fBottomLeftX;
  float fBottomLeftY;
  float fBottomRightX;
  float fBottomRightY;
  int iSizeX;
  int iSizeY;
  float fAngle;
  float fSpeedX;
  float fSpeedY;
  boolean bIsLanded;
  /**
   * Shield energy, 100 at the start; collisions and hits lower it, and at 0 or below vUpdate
   * destroys the ship.
   */
  float fEnergy;
  float fSpeedMaxShip;
  /**
   * Thrust and speed limits scale between 70% and 100% of full with energy; fEffectDamageMax is
   * the 30% share that depends on energy.
   */
  float fBoostPower;
  /**
   * Degrees per second while turning.
   */
  float fTurnSpeed;
  float fEffectDamageMax;
  /**
   * Vertical speed must be below this to land, so any upward speed also qualifies.
   */
  float fSpeedMaxToLandY;
  
  char cKeyUp;
  char cKeyDown;
  char cKeyLeft;
  char cKeyRight;
  char cKeyShoot;
  char cKeyBoost;
  boolean bKeyUp;
  boolean bKeyDown;
  boolean bKeyLeft;
  boolean bKeyRight;
  boolean bKeyBoost;
  boolean bKeyShoot;
  /**
   * Press times for turn, boost and shoot; vUpdate integrates turning and thrust over the time
   * since these, then moves them forward to the current time.
   */
  int iTicksKeyLeft;
  int iTicksKeyRight;
  int iTicksKeyBoost;
  int iTicksKeyShoot;
  /**
   * Minimum milliseconds between shots.
   */
  int iTicksFrequencyShoot;
  int iTicksFall;
  int iTicksStartRound;
  boolean bPlayerReady;
  
  /**
   * Speed pushed backward along the heading for each shot fired.
   */
  float fRecoil;
  Pilot pilot;
  
  // constructor
  Ship(int id)
  {
    iScreenTopLeftX = 0;
    iScreenTopLeftY = 0;
    iTicksLast = 0;
    pViewSurface = null;
    iSurfaceWidthHalf = 0;
    iSurfaceHeightHalf = 0;
    
    bOn = false;
    
    fPosX = 0.0f;
    fPosY = 0.0f;
    fTopLeftX = 0.0f;
    fTopLeftY = 0.0f;
    fTopRightX = 0.0f;
    fTopRightY = 0.0f;
    fBottomLeftX = 0.0f;
    fBottomLeftY = 0.0f;
    fBottomRightX = 0.0f;
    fBottomRightY = 0.0f;
    iSizeX = 6;
    iSizeY = 10;
    fAngle = 0.0f;
    fSpeedX = 0.0f;
    fSpeedY = 0.0f;
    bIsLanded = false;
    fEnergy = 0.0f;
    fSpeedMaxShip = 40.0f;
    fBoostPower = 3.6f;
    fTurnSpeed = 200.0f;
    fEffectDamageMax = 0.3f;
    fSpeedMaxToLandY = 10.0f;
    
    cKeyUp = ' ';
    cKeyDown = ' ';
    cKeyLeft = ' ';
    cKeyRight = ' ';
    cKeyShoot = ' ';
    cKeyBoost = ' ';
    bKeyUp = false;
    bKeyDown = false;
    bKeyLeft = false;
    bKeyRight = false;
    bKeyBoost = false;
    bKeyShoot = false;
    iTicksKeyLeft = 0;
    iTicksKeyRight = 0;
    iTicksKeyBoost = 0;
    iTicksKeyShoot = 0;
    iTicksFrequencyShoot = 100;
    iTicksFall = 0;
    iTicksStartRound = 0;
    bPlayerReady = false;
    
    fRecoil = 0.08f;
    
    iId = id;
    pilot = new Pilot(iId);
  }
  
  /**
   * Claims k if it matches a binding whose flag is not yet set and returns false otherwise, so
   * repeated press events for a held key are ignored. Turn and boost record the press time for
   * vUpdate; fire shoots at once, so holding it gives a single shot.
   */
  public boolean bButtonPressed(int k)
  {
    if ( k == cKeyUp && !bKeyUp )
    {
      bKeyUp = true;
      return true;
    }
    if ( k == cKeyDown && !bKeyDown )
    {
      bKeyDown = true;
      return true;
    }
    if ( k == cKeyLeft && !bKeyLeft )
    {
      iTicksKeyLeft = millis();
      bKeyLeft = true;
      return true;
    }
    if ( k == cKeyRight && !bKeyRight )
    {
      iTicksKeyRight = millis();
      bKeyRight = true;
      return true;
    }
    if ( k == cKeyBoost && !bKeyBoost )
    {
      iTicksKeyBoost = millis();
      bKeyBoost = true;
      return true;
    }
    if ( k == cKeyShoot && !bKeyShoot )
    {
      vShoot();
      bKeyShoot = true;
      return true;
    }
    return false;
  }
  
  /**
   * Clears the first binding that matches, whatever its current state, and reports whether k
   * belongs to this ship.
   */
  public boolean bButtonReleased(int k)
  {
    if ( k == cKeyUp )
    {
      bKeyUp = false;
      return true;
    }
    if ( k == cKeyDown )
    {
      bKeyDown = false;
      return true;
    }
    if ( k == cKeyLeft )
    {
      bKeyLeft = false;
      return true;
    }
    if ( k == cKeyRight )
    {
      bKeyRight = false;
      return true;
    }
    if ( k == cKeyBoost )
    {
      bKeyBoost = false;
      return true;
    }
    if ( k == cKeyShoot )
    {
      bKeyShoot = false;
      return true;
    }
    return false;
  }
  
  /**
   * Swept hit test for a shot moving from old to new: the path is checked against the hull's left
   * side, right side and base in world coordinates, then again shifted by one pixel in x and y to
   * cover the shot's 2x2 size. Any crossing returns true; only during play does it also cost 4
   * energy and, when airborne, jolt the angle by up to 2.5 degrees.
   */
  public boolean bCollisionCheck(float newX, float newY, float oldX, float oldY, int sx, int sy)
  {
    // LINE LINE COLLISION DETECTION
    // uses two sets of line to determine a collision
    if (!bTestLineIntersection(oldX, oldY, newX, newY, 
                               fPosX+fTopLeftX+iSurfaceWidthHalf, fPosY+fTopLeftY+iSurfaceHeightHalf, 
                               fPosX+fBottomLeftX+iSurfaceWidthHalf, fPosY+fBottomLeftY+iSurfaceHeightHalf) &&
        !bTestLineIntersection(oldX, oldY, newX, newY, 
                               fPosX+fTopRightX+iSurfaceWidthHalf, fPosY+fTopRightY+iSurfaceHeightHalf, 
                               fPosX+fBottomRightX+iSurfaceWidthHalf, fPosY+fBottomRightY+iSurfaceHeightHalf) &&
        !bTestLineIntersection(oldX, oldY, newX, newY,
                               fPosX+fBottomLeftX+iSurfaceWidthHalf, fPosY+fBottomLeftY+iSurfaceHeightHalf, 
                               fPosX+fBottomRightX+iSurfaceWidthHalf, fPosY+fBottomRightY+iSurfaceHeightHalf) &&
        !bTestLineIntersection(oldX+1, oldY+1, newX+1, newY+1,
                               fPosX+fTopLeftX+iSurfaceWidthHalf, fPosY+fTopLeftY+iSurfaceHeightHalf,
                               fPosX+fBottomLeftX+iSurfaceWidthHalf, fPosY+fBottomLeftY+iSurfaceHeightHalf) &&
        !bTestLineIntersection(oldX+1, oldY+1, newX+1, newY+1,
                               fPosX+fTopRightX+iSurfaceWidthHalf, fPosY+fTopRightY+iSurfaceHeightHalf,
                               fPosX+fBottomRightX+iSurfaceWidthHalf, fPosY+fBottomRightY+iSurfaceHeightHalf) &&
        !bTestLineIntersection(oldX+1, oldY+1, newX+1, newY+1,
                               fPosX+fBottomLeftX+iSurfaceWidthHalf, fPosY+fBottomLeftY+iSurfaceHeightHalf, 
                               fPosX+fBottomRightX+iSurfaceWidthHalf, fPosY+fBottomRightY+iSurfaceHeightHalf))
    return false;
    
    if ( iScreen == 2 )
    {
      fEnergy -= 4.0f;
      if ( bIsLanded == false )
      {
        fAngle += random(-2.5f, 2.5f);
      }
    }
    return true;
  }
  
  public boolean bGetKeyPressedUp()
  {
    return bKeyUp;
  }
  
  public boolean bGetKeyPressedDown()
  {
    return bKeyDown;
  }
  
  public boolean bGetKeyPressedLeft()
  {
    return bKeyLeft;
  }
  
  public boolean bGetKeyPressedRight()
  {
    return bKeyRight;
  }
  
  public boolean bGetOn()
  {
    return bOn;
  }
  
  public boolean bGetPlayerReady()
  {
    return bPlayerReady;
  }
  
  /**
   * Left or right held counts as walking, which drives the pilot animation.
   */
  public boolean bWalking() {
    if ( bKeyLeft || bKeyRight ){
      return true;
    }  
    return false;
  } 
  
  public char cGetKeyUp()
  {
    return cKeyUp;
  }
  
  public char cGetKeyDown()
  {
    return cKeyDown;
  }
  
  public char cGetKeyLeft()
  {
    return cKeyLeft;
  }
  
  public char cGetKeyRight()
  {
    return cKeyRight;
  }
  
  public char cGetKeyBoost()
  {
    return cKeyBoost;
  }
  
  public char cGetKeyShoot()
  {
    return cKeyShoot;
  }

  public float fGetPosX()
  {
    return fPosX;
  }  

  public float fGetPosY()
  {
    return fPosY;
  }

  public int iGetId()
  {
    return iId;
  }
  
  /**
   * Redraws this player's view from scratch: clear, level with particles and shots, the other
   * ship, boost flame and own hull at the centre, the pilot on menu, countdown and results, and
   * shield bar and radar in play, then copies the view into the canvas at this player's screen
   * position. The level is drawn even after the ship is destroyed, so the view keeps showing the
   * world.
   */
  public void vDisplay()
  {
    pViewSurface.beginDraw();
    pViewSurface.background(0);
    pViewSurface.endDraw();
    
    level.vDisplay(pViewSurface, -fPosX, -fPosY);
    
    if ( bOn )
    {
      float fOffsetX = (float)pViewSurface.width*0.5f;
      float fOffsetY = (float)pViewSurface.height*0.5f;
      // With two players the other ship is index 1 for ship 0 and index 0 otherwise.
      int iOther = 0;
      if ( iId == iOther ) iOther = 1;
      if ( ships[iOther].bGetOn() )
      {
        // Both views have the same size, so the other ship's camera position minus this camera's,
        // plus the half size, places it correctly in this view.
        ships[iOther].vDisplayShip(pViewSurface, -fPosX+fOffsetX+ships[iOther].fGetPosX(), -fPosY+fOffsetY+ships[iOther].fGetPosY());
      }
      
      pViewSurface.beginDraw();
      if ( bKeyBoost )
      {
        float fBottomMiddleLeftX = fRotateByAngleX(-1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
        float fBottomMiddleLeftY = fRotateByAngleY(-1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
        float fBottomMiddleRightX = fRotateByAngleX( 1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
        float fBottomMiddleRightY = fRotateByAngleY( 1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
        float fBoostTipX = fRotateByAngleX( random(-1.0f,1.0f), (float)iSizeY*0.5f+3.0f+random(5.0f), fAngle);
        float fBoostTipY = fRotateByAngleY( random(-1.0f,1.0f), (float)iSizeY*0.5f+3.0f+random(5.0f), fAngle);
        float fBoostControlPointLeftX = fRotateByAngleX(-3.0f, 2.0f, fAngle);
        float fBoostControlPointLeftY = fRotateByAngleY(-3.0f, 2.0f, fAngle);
        float fBoostControlPointRightX = fRotateByAngleX(3.0f, 2.0f, fAngle);
        float fBoostControlPointRightY = fRotateByAngleY(3.0f, 2.0f, fAngle);
        float fBoostControlPointTipLeftX = fRotateByAngleX(-2.0f, -2.0f, fAngle);
        float fBoostControlPointTipLeftY = fRotateByAngleY(-2.0f, -2.0f, fAngle);
        float fBoostControlPointTipRightX = fRotateByAngleX(2.0f, -2.0f, fAngle);
        float fBoostControlPointTipRightY = fRotateByAngleY(2.0f, -2.0f, fAngle);
        pViewSurface.stroke(cGreenDark);
        pViewSurface.bezier(round(fBottomMiddleLeftX+fOffsetX), round(fBottomMiddleLeftY+fOffsetY), 
                            round(fBottomMiddleLeftX+fBoostControlPointLeftX+fOffsetX), round(fBottomMiddleLeftY+fBoostControlPointLeftY+fOffsetY), 
                            round(fBoostTipX+fBoostControlPointTipLeftX+fOffsetX), round(fBoostTipY+fBoostControlPointTipLeftY+fOffsetY), 
                            round(fBoostTipX+fOffsetX), round(fBoostTipY+fOffsetY));
        pViewSurface.bezier(round(fBottomMiddleRightX+fOffsetX), round(fBottomMiddleRightY+fOffsetY), 
                            round(fBottomMiddleRightX+fBoostControlPointRightX+fOffsetX), round(fBottomMiddleRightY+fBoostControlPointRightY+fOffsetY), 
                            round(fBoostTipX+fBoostControlPointTipRightX+fOffsetX), round(fBoostTipY+fBoostControlPointTipRightY+fOffsetY), 
                            round(fBoostTipX+fOffsetX), round(fBoostTipY+fOffsetY));
      }
      pViewSurface.endDraw();
      
      vDisplayShip(pViewSurface, fOffsetX, fOffsetY);
      
          if ( iScreen == 0 || iScreen == 1 || iScreen == 4 ) // menu, get ready, results
      {
        vDisplayPilot(pViewSurface, fOffsetX, fOffsetY);
      }
      
      /* SHIELDS SCREEN GAMEPLAY */
      if ( iScreen == 2 )
      {
        pViewSurface.beginDraw();
        pViewSurface.stroke(cGreenDark);
        int iStartX = 4;
        int iStartY = 3;
        // Background ticks every 2 pixels across 98 pixels mark the bar's full length.
        for (int i = 1; i < 98; i += 2)
        {
          pViewSurface.line(iStartX+i,iStartY,iStartX+i,iStartY+4);
        }
        pViewSurface.stroke(cGreenMedium);
        // fEffect shrinks from fEnergy toward 0 at 0.05 per millisecond after the round starts, so
        // the bar fills in: with 100 energy it is empty at the start, half drawn after 1000 ms and
        // full after 2000 ms.
        float fEffect = fEnergy-((float)(millis()-iTicksStartRound)*0.05f);
        if ( fEffect < 0.0f ) fEffect = 0.0f; 
        for (int i = 0; i < fEnergy-fEffect; i += 2)
        {
          pViewSurface.line(iStartX+i,iStartY,iStartX+i,iStartY+3);
        }
        pViewSurface.endDraw();
      }
      
      /* RADAR SCREEN GAMEPLAY */
      if ( iScreen == 2 )
      {
        pViewSurface.beginDraw();
        pViewSurface.stroke(cGreenMedium);
        int iMapX = 116;
        int iMapY = 3;
        // Each active tile is one point at half scale from (116, 3), taking row and column from
        // the flat index; the ship's dot sits at 116 + fPosX/32 + 2 across, so a camera x of 320
        // puts it at 128.
        for (int i = 0; i < iTileMaxX*iTileMaxY; i++)
        {
          if ( level.bIsTile( i ) )
          {
            pViewSurface.point( iMapX+(i%iTileMaxX)*0.5f, iMapY+(i/iTileMaxX)*0.5f );
          }
        }
        pViewSurface.stroke(cGreen);
        pViewSurface.point( iMapX+((fPosX/((float)iTileMaxX*iTileSize))*iTileMaxX)*0.5f+2.0f, 
                            iMapY+((fPosY/((float)iTileMaxY*iTileSize))*iTileMaxY)*0.5f+2.0f );
        pViewSurface.endDraw();
      }      
    }
    
    pBackground.beginDraw();
    pBackground.image(pViewSurface, iScreenTopLeftX, iScreenTopLeftY);
    pBackground.endDraw();
  }
  
  /**
   * Draws the hull outline, with a flickering boost flame while boost is held, centred on
   * (fOffsetX, fOffsetY) on any surface; the results scene also uses it to draw ships onto the
   * canvas directly. Corners come from the last vUpdate or vSetAngle, not from fAngle here.
   */
  public void vDisplayShip(PGraphics surface, float fOffsetX, float fOffsetY)
  {
    surface.beginDraw();
    
    if ( bKeyBoost )
    {
      // Flame: two Bezier curves from points just below the hull's base centre to a shared tip 8
      // to 13 pixels below the centre, jittered sideways by up to a pixel each frame, all rotated
      // with the ship.
      float fBottomMiddleLeftX = fRotateByAngleX(-1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
      float fBottomMiddleLeftY = fRotateByAngleY(-1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
      float fBottomMiddleRightX = fRotateByAngleX( 1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
      float fBottomMiddleRightY = fRotateByAngleY( 1.0f, (float)iSizeY*0.5f+1.0f, fAngle);
      float fBoostTipX = fRotateByAngleX( random(-1.0f,1.0f), (float)iSizeY*0.5f+3.0f+random(5.0f), fAngle);
      float fBoostTipY = fRotateByAngleY( random(-1.0f,1.0f), (float)iSizeY*0.5f+3.0f+random(5.0f), fAngle);
      float fBoostControlPointLeftX = fRotateByAngleX(-3.0f, 2.0f, fAngle);
      float fBoostControlPointLeftY = fRotateByAngleY(-3.0f, 2.0f, fAngle);
      float fBoostControlPointRightX = fRotateByAngleX(3.0f, 2.0f, fAngle);
      float fBoostControlPointRightY = fRotateByAngleY(3.0f, 2.0f, fAngle);
      float fBoostControlPointTipLeftX = fRotateByAngleX(-2.0f, -2.0f, fAngle);
      float fBoostControlPointTipLeftY = fRotateByAngleY(-2.0f, -2.0f, fAngle);
      float fBoostControlPointTipRightX = fRotateByAngleX(2.0f, -2.0f, fAngle);
      float fBoostControlPointTipRightY = fRotateByAngleY(2.0f, -2.0f, fAngle);
      surface.stroke(cGreenDark);
      surface.noFill();
      surface.bezier(round(fBottomMiddleLeftX+fOffsetX), round(fBottomMiddleLeftY+fOffsetY), 
                     round(fBottomMiddleLeftX+fBoostControlPointLeftX+fOffsetX), round(fBottomMiddleLeftY+fBoostControlPointLeftY+fOffsetY), 
                     round(fBoostTipX+fBoostControlPointTipLeftX+fOffsetX), round(fBoostTipY+fBoostControlPointTipLeftY+fOffsetY), 
                     round(fBoostTipX+fOffsetX), round(fBoostTipY+fOffsetY));
      surface.bezier(round(fBottomMiddleRightX+fOffsetX), round(fBottomMiddleRightY+fOffsetY), 
                     round(fBottomMiddleRightX+fBoostControlPointRightX+fOffsetX), round(fBottomMiddleRightY+fBoostControlPointRightY+fOffsetY), 
                     round(fBoostTipX+fBoostControlPointTipRightX+fOffsetX), round(fBoostTipY+fBoostControlPointTipRightY+fOffsetY), 
                     round(fBoostTipX+fOffsetX), round(fBoostTipY+fOffsetY));
    }
    
    /* SHIP OUTLINE DRAW */
    surface.stroke(cGreen);
    surface.noFill();
    surface.line(round(fTopLeftX+fOffsetX), round(fTopLeftY+fOffsetY), round(fTopRightX+fOffsetX), round(fTopRightY+fOffsetY));
    surface.line(round(fTopRightX+fOffsetX), round(fTopRightY+fOffsetY), round(fBottomRightX+fOffsetX), round(fBottomRightY+fOffsetY));
    surface.line(round(fBottomRightX+fOffsetX), round(fBottomRightY+fOffsetY), round(fBottomLeftX+fOffsetX),round(fBottomLeftY+fOffsetY));
    surface.line(round(fBottomLeftX+fOffsetX), round(fBottomLeftY+fOffsetY),round(fTopLeftX+fOffsetX),round(fTopLeftY+fOffsetY));
    
    // The pilot stands by the ship only when it has landed on the results screen.
    if ( bIsLanded && iScreen == 4)
    {
      vDisplayPilot(surface, fOffsetX, fOffsetY);
    }
    
    surface.endDraw();
  }
  
  public void vDisplayPilot(PGraphics surface, float fOffsetX, float fOffsetY)
  {
    pilot.vDisplay(surface, fOffsetX, fOffsetY);
  }
  
  /**
   * Binds the ship to a screen region and key set and resets it landed with full energy. A new
   * view surface of the given size is created on every call, and the half sizes derived from it
   * place the ship's centre in world coordinates.
   */
  public void vInit( int screenX, int screenY, int sizeX, int sizeY, int x, int y, char keyUp, char keyDown, char keyLeft, char keyRight, char keyBoost, char keyShoot)
  {
    iScreenTopLeftX = screenX;
    iScreenTopLeftY = screenY;
    pViewSurface = createGraphics(sizeX,sizeY);
    iSurfaceWidthHalf = parseInt((float)sizeX*0.5f);
    iSurfaceHeightHalf = parseInt((float)sizeY*0.5f);
    pilot.vInit();
    fPosX = x;
    fPosY = y;
    fAngle = 0.0f;
    cKeyUp = keyUp;
    cKeyDown = keyDown;
    cKeyLeft = keyLeft;
    cKeyRight = keyRight;
    cKeyBoost = keyBoost;
    cKeyShoot = keyShoot;
    
    fEnergy = 100.0f;
    bOn = true;
    bIsLanded = true;
  }
  
  /**
   * Sets the heading and recomputes the hull corners at once; if the angle is unchanged it returns
   * before recomputing.
   */
  public void vSetAngle(float angle)
  {
    if ( fAngle == angle ) return;
    fAngle = angle;
    
      fTopLeftX = fRotateByAngleX(-1.0f, -(float)iSizeY*0.5f, fAngle);
      fTopLeftY = fRotateByAngleY(-1.0f, -(float)iSizeY*0.5f, fAngle);
      fTopRightX = fRotateByAngleX(1.0f, -(float)iSizeY*0.5f, fAngle);
      fTopRightY = fRotateByAngleY(1.0f, -(float)iSizeY*0.5f, fAngle);
      fBottomLeftX = fRotateByAngleX(-(float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
      fBottomLeftY = fRotateByAngleY(-(float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
      fBottomRightX = fRotateByAngleX((float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
      fBottomRightY = fRotateByAngleY((float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
  }
  
  public void vSetLanded(boolean landed)
  {
    bIsLanded = landed;
  }
  
  public void vSetPlayerReady(boolean ready)
  {
    bPlayerReady = ready;
  }
   
  /**
   * Fires only if more than iTicksFrequencyShoot ms passed since the last shot. The shot starts 8
   * pixels (0.8 times the hull height) ahead of the hull centre along the heading and takes on the
   * ship's velocity, and the ship is pushed back by fRecoil.
   */
  public void vShoot()
  {
    if ( !bOn ) return;
    
    int iDeltaTicks = millis()-iTicksKeyShoot;
    if ( iDeltaTicks > iTicksFrequencyShoot )
    {
      audioOut[iId].playNote( 0.0f, fSoundDuration, sSoundShotFired );
      float fShipTopCentreX = fRotateByAngleX(0.0f, -(iSizeY*0.8f), fAngle);
      float fShipTopCentreY = fRotateByAngleY(0.0f, -(iSizeY*0.8f), fAngle);
      shots[iFindEmptyShot()].vAdd( (float)iSurfaceWidthHalf+fPosX+fShipTopCentreX, (float)iSurfaceHeightHalf+fPosY+fShipTopCentreY, fAngle, fSpeedX, fSpeedY);
      // boost recoil effect
      float fBoostDirectionX = fRotateByAngleX(0.0f, fRecoil, fAngle);
      float fBoostDirectionY = fRotateByAngleY(0.0f, fRecoil, fAngle);
      fSpeedX += fBoostDirectionX;
      fSpeedY += fBoostDirectionY;

      // Adding the elapsed time sets the stamp to the time of this shot.
      iTicksKeyShoot += iDeltaTicks;
    }

  }
  
  public void vTicksStart()
  {
    iTicksStartRound = millis();
  }
  
  /**
   * Advances one frame: handles destruction at zero energy, recomputes hull corners, then either
   * flies (turn, thrust, gravity, speed cap, move, tile contact with landing or crash) or, when
   * landed, waits for boost or falls if no ground remains below. Ends with the ship-to-ship
   * contact test and the pilot's facing.
   */
  public void vUpdate()
  {
    if ( !bOn ) return;

    float fOffsetX = (float)pViewSurface.width*0.5f;
    float fOffsetY = (float)pViewSurface.height*0.5f;    

    // At zero or less energy: sound, a 24-particle burst, this ship recorded as loser, and a
    // switch to game over timed from now; returning early skips the rest so the destroyed ship no
    // longer moves.
    if ( fEnergy <= 0 )
    {
      audioOut[iId].playNote( 0.0f, fSoundDuration, sSoundShipDestroyed );
      for (int i = 0; i < 24; i++)
      {
        vAddParticle(fPosX+fOffsetX+random(-3.0f,3.0f), fPosY+fOffsetY+random(-3.0f,3.0f),fAngle+random(-90, 90),random(2.0f,6.0f),3,true,false);
      }
      iLoser = iId;
      bIsLanded = false;
      bOn = false;
      bPlayerReady = false;
      iScreen = 3;
      iTicksGetReadyElapsed = millis();
      return;
    }

    // Corners are rotated from the ship's local shape: a 2-pixel-wide top at y -5 and a
    // 6-pixel-wide base at y 5.
    fTopLeftX = fRotateByAngleX(-1.0f, -(float)iSizeY*0.5f, fAngle);
    fTopLeftY = fRotateByAngleY(-1.0f, -(float)iSizeY*0.5f, fAngle);
    fTopRightX = fRotateByAngleX(1.0f, -(float)iSizeY*0.5f, fAngle);
    fTopRightY = fRotateByAngleY(1.0f, -(float)iSizeY*0.5f, fAngle);
    fBottomLeftX = fRotateByAngleX(-(float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
    fBottomLeftY = fRotateByAngleY(-(float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
    fBottomRightX = fRotateByAngleX((float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);
    fBottomRightY = fRotateByAngleY((float)iSizeX*0.5f, (float)iSizeY*0.5f, fAngle);

    if ( !bIsLanded )
    {

      if ( bKeyLeft && !bKeyRight )
      {
        // Turns by 200 degrees per second of time since the last update, so a 16 ms frame turns
        // 3.2 degrees, and wraps the angle to stay within 0..360. Holding both keys turns neither
        // way.
        int iDeltaLeft = millis()-iTicksKeyLeft;
        fAngle -= fTurnSpeed*((float)(iDeltaLeft))*0.001f;
        if ( fAngle < 0.0f ) fAngle += 360.0f;
        iTicksKeyLeft += iDeltaLeft;

      }
      if ( bKeyRight && !bKeyLeft )
      {
        int iDeltaRight = millis()-iTicksKeyRight;
        fAngle += fTurnSpeed*((float)(iDeltaRight))*0.001f;
        if ( fAngle >= 360.0f ) fAngle -= 360.0f;
        iTicksKeyRight += iDeltaRight;
      }
      if ( bKeyBoost )
      {
        if ( iScreen == 1 || iScreen == 2 || iScreen == 3 )
        {
          // The boost note is a tenth of the usual length and picked by ship id.
          audioOut[iId].playNote( 0.0f, fSoundDuration*0.1f, sSoundBoost[iId] );
        }
        
        int iDeltaBoost = millis()-iTicksKeyBoost;
        // Thrust per second is fBoostPower times (0.7 + 0.3*energy/100), so 3.6 at full energy and
        // 2.52 at zero, scaled by the elapsed ms and pointed forward as negative y rotated by the
        // heading.
        float fBoostDirectionX = fRotateByAngleX(0.0f, -((fBoostPower*(1.0f-fEffectDamageMax)+fBoostPower*fEffectDamageMax*(fEnergy*0.01f))*((float)(iDeltaBoost))*0.001f), fAngle);
        float fBoostDirectionY = fRotateByAngleY(0.0f, -((fBoostPower*(1.0f-fEffectDamageMax)+fBoostPower*fEffectDamageMax*(fEnergy*0.01f))*((float)(iDeltaBoost))*0.001f), fAngle);
        
        // The cap during boost is fSpeedMax*(0.7+0.3*energy/100)*fSpeedMaxShip, 2800 at full
        // energy; if the new speed would reach it, the velocity keeps its direction and is
        // rescaled to the cap.
        if ( sqrt((fSpeedX+fBoostDirectionX)*(fSpeedX+fBoostDirectionX)+(fSpeedY+fBoostDirectionY)*(fSpeedY+fBoostDirectionY)) < (fSpeedMax*(1.0f-fEffectDamageMax)+fSpeedMax*fEffectDamageMax*(fEnergy*0.01f))*fSpeedMaxShip )
        {
          fSpeedX += fBoostDirectionX;
          fSpeedY += fBoostDirectionY;
        } else
        {
          fSpeedX += fBoostDirectionX;
          fSpeedY += fBoostDirectionY;
          float fVectorLength = sqrt(fSpeedX*fSpeedX + fSpeedY*fSpeedY);
          fSpeedX /= fVectorLength;
          fSpeedY /= fVectorLength;
          fSpeedX *= (fSpeedMax*(1.0f-fEffectDamageMax)+fSpeedMax*fEffectDamageMax*(fEnergy*0.01f))*fSpeedMaxShip;
          fSpeedY *= (fSpeedMax*(1.0f-fEffectDamageMax)+fSpeedMax*fEffectDamageMax*(fEnergy*0.01f))*fSpeedMaxShip;
        }

        iTicksKeyBoost += iDeltaBoost;

      }
      // Gravity always applies in flight; iTicksFall moves forward to now so the next frame uses
      // only its own elapsed time.
      int iDeltaFall = millis()-iTicksFall;
      fSpeedY += fGravity*iDeltaFall * 0.001f;
      iTicksFall += iDeltaFall;
      float fVectorLengthOrig = sqrt(fSpeedX*fSpeedX + fSpeedY*fSpeedY);
      // Absolute cap of 70*40 = 2800 regardless of energy.
      if ( fVectorLengthOrig > fSpeedMax*fSpeedMaxShip )
      {
        fSpeedX /= fVectorLengthOrig;
        fSpeedY /= fVectorLengthOrig;
        fSpeedX *= fSpeedMax*fSpeedMaxShip;
        fSpeedY *= fSpeedMax*fSpeedMaxShip;
      }
      fPosX += fSpeedX;
      fPosY += fSpeedY;

      // The tile test uses the hull centre with a broad size of 10 (the hull height) and the four
      // rotated corners, all in world coordinates.
      int iCollisionWithTile = level.iCollisionCheck(fPosX+(float)iSurfaceWidthHalf, fPosY+(float)iSurfaceHeightHalf, iSizeY, 
                                                      fPosX+(float)iSurfaceWidthHalf+fTopLeftX, fPosY+(float)iSurfaceHeightHalf+fTopLeftY, 
                                                      fPosX+(float)iSurfaceWidthHalf+fTopRightX, fPosY+(float)iSurfaceHeightHalf+fTopRightY, 
                                                      fPosX+(float)iSurfaceWidthHalf+fBottomLeftX, fPosY+(float)iSurfaceHeightHalf+fBottomLeftY,
                                                      fPosX+(float)iSurfaceWidthHalf+fBottomRightX, fPosY+(float)iSurfaceHeightHalf+fBottomRightY);
      if ( iCollisionWithTile != -1 )
      {
        // iDistanceX is the horizontal gap between hull centre and tile centre; iDistanceY is how
        // far the tile's top lies below the hull centre, positive only when the tile is
        // underneath.
        int iDistanceX = parseInt(abs(((float)iSurfaceWidthHalf+fPosX)-(float)(level.iGetTilePosX(iCollisionWithTile)+iTileSizeHalf)));
        int iDistanceY = parseInt((float)level.iGetTilePosY(iCollisionWithTile)-((float)iSurfaceHeightHalf+fPosY));
        // Lands when within 6 degrees of upright, falling slower than 10, no more than a tile
        // width from the tile's centre, and above the tile; any other contact is a crash.
        if ( ((fAngle > 360.0f-6.0f)||(fAngle < 6.0f)) && 
              fSpeedY < fSpeedMaxToLandY &&
             iDistanceX <= iTileSize &&
             iDistanceY > 0 ) // slow speed and angle about zero
        {
          if ( iScreen == 2 || iScreen == 3 )
          {
            audioOut[iId].playNote( 0.0f, fSoundDuration, sSoundLanded );
          }
          bIsLanded = true;
          // Snaps so the hull base rests 1 pixel above the tile: for a tile top at 400 the camera
          // y becomes 400 - 5 - 100 - 1 = 294, the centre 394 and the base 399.
          fPosY = (float)level.iGetTilePosY(iCollisionWithTile)-(float)iSizeY*0.5f-(float)iSurfaceHeightHalf-1.0f;
        } else
        {
          // A crash destroys the tile outright, whatever its energy.
          level.vSwitchOffTile(iCollisionWithTile, iId);
          if ( iScreen == 2 )
          {
            // Crash damage is 5, plus 10% of current energy, plus ten times the summed speed
            // components; from 100 energy at speeds 1 and 2 that is 5 + 10 + 30 = 45.
            fEnergy -= 5.0f+fEnergy*0.1f+(abs(fSpeedX)+abs(fSpeedY))*10.0f;
          }
          if ( iScreen == 2 || iScreen == 3 )
          {
            // Headings below 180 are reduced by 7.5 toward 0 and the others raised by 7.5 toward
            // 360.
            if ( fAngle < 180.0f ) fAngle -= 7.5f;
            else fAngle += 7.5f;
          }
          fSpeedX *= 0.5f;
          fSpeedY *= 0.5f;
        }
      } else
      {
        bIsLanded = false;
      }

    } else // is landed
    {
      // While landed the ship stays upright and still; gravity time is not advanced here, which is
      // why it is reset when leaving this state.
      fAngle = 0.0f;
      fSpeedY = 0.0f;
      fSpeedX = 0.0f;
      if ( bKeyBoost )
      {
        bIsLanded = false;
        // Lift-off restarts the boost and gravity clocks from now, so the first flying frame does
        // not apply thrust or gravity for the whole time spent landed.
        iTicksKeyBoost = iTicksFall = millis();
      }
      // Ground probe: points 3 pixels either side of the centre, one tile below it; if neither is
      // inside an active tile, for example after the tile was shot away, the ship starts to fall.
      int iCollisionWithTileBottomLeft = level.iCollisionCheck(fPosX+(float)iSurfaceWidthHalf-3.0f, fPosY+(float)iSurfaceHeightHalf+(float)iTileSize);
      int iCollisionWithTileBottomRight = level.iCollisionCheck(fPosX+(float)iSurfaceWidthHalf+3.0f, fPosY+(float)iSurfaceHeightHalf+(float)iTileSize);
      if ( iCollisionWithTileBottomLeft == -1 && iCollisionWithTileBottomRight == -1 )
      {
        bIsLanded = false;
        iTicksFall = millis();
      }
    }
    int iOther = 0;
    if ( iId == iOther ) iOther = 1;
    // Contact compares the two cameras' top-lefts, which equals comparing centres since both views
    // have the same size: closer than 6 across and 10 down during play costs 25 energy every frame
    // the overlap lasts, with a spark burst.
    if ( bCheckDistance(fPosX, fPosY, ships[iOther].fGetPosX(), ships[iOther].fGetPosY(), iSizeX, iSizeY) &&
         iScreen == 2 )
    {
      fEnergy -= 25.0f;
      fAngle += random(-2.5f, 2.5f);
      for (int i = 0; i < 10; i++)
      {
        vAddParticle(fPosX+fOffsetX+random(-3.0f,3.0f), fPosY+fOffsetY+random(-3.0f,3.0f),random(360),random(1.0f,3.0f),3,true,false);
      }
    }
    pilot.vUpdate();
  }
}

/**
 * A bullet in world coordinates that falls under the ships' gravity, wears down tiles and is
 * tested against both ships along its path each frame.
 */
class Shot
{
  int iId;
  
  boolean bOn;
  float fPosX;
  float fPosY;
  float fPosOldX;
  float fPosOldY;
  int iSizeX;
  int iSizeY;
  float fAngle;
  float fSpeedX;
  float fSpeedY;
  int iTicksFall;
  float fVelocity;
  
  // constructor
  Shot(int id)
  {
    bOn = false;
    
    fPosX = 0.0f;
    fPosY = 0.0f;
    fPosOldX = 0.0f;
    fPosOldY = 0.0f;
    iSizeX = 2;
    iSizeY = 2;
    fAngle = 0.0f;
    fSpeedX = 0.0f;
    fSpeedY = 0.0f;
    iTicksFall = 0;
    fVelocity = 5.0f;
    
    iId = id;  
  }
  
  public boolean bIsOn()
  {
    return bOn;
  }
  
  public void vAdd( float x, float y, float angle, float sx, float sy)
  {
    // Muzzle speed of 5 pixels per frame along the heading, added to the firing ship's velocity.
    float fShotVectorX = fRotateByAngleX(0.0f, -fVelocity, angle);
    float fShotVectorY = fRotateByAngleY(0.0f, -fVelocity, angle);
    
    fPosX = x;
    fPosY = y;
    fAngle = angle;
    fSpeedX = sx+fShotVectorX;
    fSpeedY = sy+fShotVectorY;
    
    bOn = true;
  
    iTicksFall = millis();
  }
  
  public void vDisplay(PGraphics surface, float offsetX, float offsetY)
  {
    if ( bOn )
    {
      surface.beginDraw();      
      surface.stroke(cGreen);
      if ( iSizeX < 3 && iSizeY < 3 )
      {
        surface.point(round(fPosX+offsetX), round(fPosY+offsetY));
        if ( iSizeX > 1 )
        {
          surface.point(round(fPosX+offsetX+1.0f), round(fPosY+offsetY));
        }
        if ( iSizeY > 1 )
        {
          surface.point(round(fPosX+offsetX), round(fPosY+offsetY+1.0f));
        }
        if ( iSizeX > 1 && iSizeY > 1 )
        {
          surface.point(round(fPosX+offsetX+1.0f), round(fPosY+offsetY+1.0f));
        }
      }
      else // large shoot
      {
        surface.ellipse(round(fPosX+offsetX), round(fPosY+offsetY), iSizeX, iSizeY);
      }
      surface.endDraw();
    }
  }
  
  public void vUpdate()
  {
    if ( bOn )
    {
      // Switched off once outside the map by more than a quarter of the screen width sideways or
      // half its height vertically, plus its size; with an 80-tile-wide map x must stay within -82
      // and 1362.
      if ( fPosX < -((float)iResLowX*0.25f)-(float)iSizeX ||
           fPosX >= ((float)iTileMaxX*(float)iTileSize)+((float)iResLowX*0.25f)+(float)iSizeX ||
           fPosY < -((float)iResLowY*0.5f)-(float)iSizeY ||
           fPosY >= ((float)iTileMaxY*(float)iTileSize)+((float)iResLowY*0.5f)+(float)iSizeY )
      {
        bOn = false;
        return;
      }
      int iDeltaFall = millis()-iTicksFall;
      fSpeedY += fGravity*iDeltaFall * 0.001f;
      iTicksFall += iDeltaFall;
      
      // The previous position is kept so the ship test can check the whole segment travelled this
      // frame, not just the end point.
      fPosOldX = fPosX;
      fPosOldY = fPosY;
      fPosX += fSpeedX;
      fPosY += fSpeedY;
      
      // This check costs the tile it hits 10 energy.
      int iCollisionWithTile = level.iCollisionCheck(fPosX, fPosY, iSizeX, iSizeY);
      if ( iCollisionWithTile > -1 )
      {
        audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundShotHit );
        bOn = false;
        for (int i = 0; i < 3; i++)
        {
          vAddParticle(fPosX, fPosY, random(360.0f), random(0.1f,1.0f), 1, true,false);
        }
      }
      // Both ships are tested, including the one that fired, and even after a tile hit in the same
      // frame.
      for (int i = 0; i < iPlayers; i++)
      {
        if ( ships[i].bCollisionCheck(fPosX, fPosY, fPosOldX, fPosOldY, iSizeX, iSizeY) )
        {
          audioOut[i].playNote( 0.0f, fSoundDuration, sSoundShotHit );
          bOn = false;
          for (int j = 0; j < 5; j++)
          {
            vAddParticle(fPosX, fPosY, random(360.0f), random(0.1f,1.0f), 1, true,false);
          }
        }
      }
    }
  }
}

/**
 * One grid cell: its top-left in world pixels, an active flag, a type from the track file and 100
 * energy that shots wear down.
 */
class Tile
{
  int iId;
  
  boolean bOn;
  float fPosX;
  float fPosY;
  int iType; // 0 for no pic, others for pic tile
  PImage pPic;
  
  float fEnergy;
  
  // constructor
  Tile()
  {
    iId = -1;
    
    bOn = false;
    
    fPosX = 0.0f;
    fPosY = 0.0f;
    iType = 0;
    
    fEnergy = 100.0f;
  }
  
  /**
   * Broad phase first: the tile's centre must be within half a tile plus half the object size on
   * both axes; then the hit counts only if one of the four corner points lies inside the tile,
   * left and top edges included, right and bottom excluded.
   */
  public boolean bCollisionCheck(float fObjectX, float fObjectY, int iObjectSize, 
                                  float fTopLeftX, float fTopLeftY, 
                                  float fTopRightX, float fTopRightY, 
                                  float fBottomLeftX, float fBottomLeftY, 
                                  float fBottomRightX, float fBottomRightY)
  {
    if ( !bOn ) return false;
    if ( abs(fObjectX-(fPosX+iTileSizeHalf)) < iTileSizeHalf+(float)iObjectSize*0.5f &&
         abs(fObjectY-(fPosY+iTileSizeHalf)) < iTileSizeHalf+(float)iObjectSize*0.5f )
    {
      if ( (fTopLeftX >= fPosX && fTopLeftX < fPosX+iTileSize &&
            fTopLeftY >= fPosY && fTopLeftY < fPosY+iTileSize) ||
           (fTopRightX >= fPosX && fTopRightX < fPosX+iTileSize &&
            fTopRightY >= fPosY && fTopRightY < fPosY+iTileSize) ||
           (fBottomLeftX >= fPosX && fBottomLeftX < fPosX+iTileSize &&
            fBottomLeftY >= fPosY && fBottomLeftY < fPosY+iTileSize) ||
           (fBottomRightX >= fPosX && fBottomRightX < fPosX+iTileSize &&
            fBottomRightY >= fPosY && fBottomRightY < fPosY+iTileSize))
      {
        return true;
      }
    }        
    return false;
  }
  
  /**
   * Point-in-tile test with the same half-open bounds; inactive tiles never match.
   */
  public boolean bCollisionCheck(float fObjectX, float fObjectY)
  {
    if ( !bOn ) return false;
    if ( fObjectX >= fPosX && fObjectX < fPosX+iTileSize &&
         fObjectY >= fPosY && fObjectY < fPosY+iTileSize )
    {
      return true;
    }        
    return false;
  }
  
  public boolean bCollisionCheck(float fObjectX, float fObjectY, int iSizeX, int iSizeY)
  {
    if ( !bOn ) return false;
    if ( abs(fObjectX-(fPosX+iTileSizeHalf)) < iTileSizeHalf+(float)iSizeX*0.5f &&
         abs(fObjectY-(fPosY+iTileSizeHalf)) < iTileSizeHalf+(float)iSizeY*0.5f )
    {
      // Unlike the other checks this one changes the tile: each contact costs 10 energy, so ten
      // hits destroy it, and the destroying hit returns true like the others.
      if ( fObjectX >= fPosX && fObjectX < fPosX+iTileSize &&
           fObjectY >= fPosY && fObjectY < fPosY+iTileSize )
      {
        fEnergy -= 10.0f;
        if ( fEnergy <= 0.0f )
        {
          audioOutCentre.playNote( 0.0f, fSoundDuration, sSoundTileDestroyed );
          bOn = false;
          // The burst adds 12 particles per 4-pixel cell, 12*4*4 = 192, more than the 100-slot
          // pool, so live particles get overwritten at random.
          for (int i = 0; i < 12; i++)
          {
            for (int k = 0; k < iTileSize; k += 4)
            {
            for (int j = 0; j < iTileSize; j += 4)
            {
              vAddParticle(fPosX+k+random(2.0f), fPosY+j+random(2.0f), 180, random(0.1f,1.0f), 3, false,false);
            }
            }
          }
          return true;
        }
        return true;
      }
    }        
    return false;
  }
  
  public boolean bIsOn()
  {
    return bOn;
  }
  
  public int iGetPosX()
  {
    return parseInt(fPosX);
  }  

  public int iGetPosY()
  {
    return parseInt(fPosY);
  }
  
  public void vInit(int id, int x, int y, int type)
  {
    iId = id;
    fPosX = x;
    fPosY = y;
    // type is a character code; subtracting 48 maps '0'..'9' to 0..9, and 0 makes an empty,
    // inactive tile.
    iType = type-48;

    if ( iType != 0 )
    {
      PImage tileSheet = null;
      // Retries loadImage until it returns an image, and the method does not return before that.
      // Each non-empty tile loads the sheet and keeps its own 16x16 cut from row 0 at column
      // iType.
      while ( tileSheet == null )
      {
        tileSheet = loadImage("tilesheet.png");
        if ( tileSheet == null )
        {
          println("Reloading tile for some curious error");
        }
      }      
      pPic = tileSheet.get(iType*iTileSize,0,iTileSize,iTileSize);
      bOn = true;
    } else
    {
      bOn = false;
    }
  } 

  public void vDisplay(PGraphics surface, float offsetX, float offsetY)
  {
    if ( bOn )
    {
      surface.beginDraw();

      // Type 1 is filled as a plain square; other types draw their cut image.
      if ( iType != 1 ) // type 1 no picture
      {
        surface.image(pPic, fPosX+offsetX, fPosY+offsetY);
      }
      else
      {
        surface.noStroke();
        surface.fill(cGreenMediumBright);
        surface.rect(fPosX+offsetX, fPosY+offsetY, iTileSize, iTileSize);
      }
      surface.endDraw();
    }
  }  
  
  /**
   * Breaks the tile regardless of its energy, as crashes need; the sound plays only in play and
   * game over, on player p's side.
   */
  public void vSwitchOff(int p)
  {
    if ( iScreen == 2 || iScreen == 3 )
    {
      audioOut[p].playNote( 0.0f, fSoundDuration, sSoundTileDestroyed );
    }
    bOn = false;
    for (int i = 0; i < 12; i++)
    {
      for (int k = 0; k < iTileSize; k += 4)
      {
      for (int j = 0; j < iTileSize; j += 4)
      {
        vAddParticle(fPosX+k+random(2.0f), fPosY+j+random(2.0f), 180, random(0.1f,1.0f), 3, false,false);
      }
      }
    }
  }  
}

/**
 * Decoration for the results scene drawn from tile sheet columns 11 to 14.
 */
class Tree
{
  int iId;
  
  boolean bOn;
  float fPosX;
  float fPosY;
  int iType;
  
  // constructor
  Tree(int id)
  {
    bOn = false;
    
    fPosX = 0.0f;
    fPosY = 0.0f;
    iType = 11;
    
    iId = id;  
  }
  
  public boolean bIsOn()
  {
    return bOn;
  }
  
  public void vAdd( float x, float y )
  {
    fPosX = x;
    fPosY = y;
    // random(11, 15) truncated gives 11 to 14.
    iType = parseInt(random(11.0f,15.0f));
    
    bOn = true;
  }
  
  public void vDisplay(PGraphics surface)
  {
    if ( bOn )
    {
      surface.beginDraw();
      surface.stroke(cGreenDark);
      surface.image(pTilesheet.get(iType*iTileSize,(0)*iTileSize,iTileSize,iTileSize), fPosX, fPosY);
      surface.endDraw();
    }
  }
}
  /**
   * Full-screen window; setup then derives the scaling from the actual width and height.
   */
  public void settings() {  fullScreen();  noSmooth(); }
  /**
   * Launches the sketch by class name, appending any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "stardrive" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
