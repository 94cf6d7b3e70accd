// Replaces the GameControlPlus library: a button is a JInput button component, polled when read.
package org.gamecontrolplus;

import net.java.games.input.Component;
import net.java.games.input.Controller;

public class ControlButton
{
  Controller controller;
  Component component;

  ControlButton(Controller controller, Component component)
  {
    this.controller = controller;
    this.component = component;
  }

  public boolean pressed()
  {
    controller.poll();
    return component.getPollData() != 0.0f;
  }
}
