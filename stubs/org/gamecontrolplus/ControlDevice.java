// Replaces the GameControlPlus library: a device is one JInput controller, its buttons and sliders
// its components of those kinds, in JInput's order.
package org.gamecontrolplus;

import java.util.ArrayList;

import net.java.games.input.Component;
import net.java.games.input.Controller;

public class ControlDevice
{
  Controller controller;
  ArrayList<ControlButton> buttons = new ArrayList<ControlButton>();
  ArrayList<ControlSlider> sliders = new ArrayList<ControlSlider>();

  ControlDevice(Controller controller)
  {
    this.controller = controller;
    for (Component component : controller.getComponents())
    {
      if ( component.getIdentifier() instanceof Component.Identifier.Button )
      {
        buttons.add(new ControlButton(controller, component));
      }
      else if ( component.getIdentifier() instanceof Component.Identifier.Axis )
      {
        sliders.add(new ControlSlider(controller, component));
      }
    }
  }

  public ControlButton getButton(int n)
  {
    return buttons.get(n);
  }

  public ControlSlider getSlider(int n)
  {
    return sliders.get(n);
  }

  public String toString()
  {
    return controller.getName();
  }
}
