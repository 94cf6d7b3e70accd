import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

/**
 * Stands in for the joystick hardware: a JInput ControllerEnvironment, chosen by the system
 * properties jinput.plugins and jinput.useDefaultPlugin=false, whose sticks are named as setup()
 * looks for. Each stick has button 0 and the axes X and Y (sliders 0 and 1), which the tests set.
 */
public class FakeJoysticks extends ControllerEnvironment
{
  static int iSticks = 2;
  static float[][] fValues = new float[2][3];

  static void vUse(int sticks)
  {
    iSticks = sticks;
    System.setProperty("jinput.plugins", "FakeJoysticks");
    System.setProperty("jinput.useDefaultPlugin", "false");
  }

  public Controller[] getControllers()
  {
    Controller[] sticks = new Controller[iSticks];
    for (int i = 0; i < iSticks; i++)
    {
      sticks[i] = new Stick(i);
    }
    return sticks;
  }

  public boolean isSupported()
  {
    return true;
  }

  static class Stick extends AbstractController
  {
    Stick(int stick)
    {
      super("Xin-Mo Dual Arcade "+stick, new Component[] {
        new Part(stick, 0, Component.Identifier.Button._0),
        new Part(stick, 1, Component.Identifier.Axis.X),
        new Part(stick, 2, Component.Identifier.Axis.Y) }, new Controller[0], new Rumbler[0]);
    }

    protected boolean getNextDeviceEvent(Event event)
    {
      return false;
    }
  }

  static class Part extends AbstractComponent
  {
    int iStick;
    int iPart;

    Part(int stick, int part, Component.Identifier id)
    {
      super(id.getName(), id);
      iStick = stick;
      iPart = part;
    }

    protected float poll()
    {
      return fValues[iStick][iPart];
    }

    public boolean isRelative()
    {
      return false;
    }
  }
}
