// Replaces the GameControlPlus library, which no registry serves: its devices are JInput's controllers.
package org.gamecontrolplus;

import java.util.ArrayList;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

import processing.core.PApplet;

public class ControlIO
{
  static ControlIO instance;
  ArrayList<ControlDevice> devices = new ArrayList<ControlDevice>();

  public static ControlIO getInstance(PApplet applet)
  {
    if ( instance == null )
    {
      instance = new ControlIO();
      for (Controller controller : ControllerEnvironment.getDefaultEnvironment().getControllers())
      {
        instance.devices.add(new ControlDevice(controller));
      }
    }
    return instance;
  }

  public ArrayList<ControlDevice> getDevices()
  {
    return devices;
  }

  public ControlDevice getDevice(int n)
  {
    return devices.get(n);
  }
}
