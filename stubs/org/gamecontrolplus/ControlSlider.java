// Replaces the GameControlPlus library: a slider is a JInput axis component, polled when read.
package org.gamecontrolplus;

import net.java.games.input.Component;
import net.java.games.input.Controller;

public class ControlSlider
{
  Controller controller;
  Component component;

  ControlSlider(Controller controller, Component component)
  {
    this.controller = controller;
    this.component = component;
  }

  public float getValue()
  {
    controller.poll();
    return component.getPollData();
  }
}
