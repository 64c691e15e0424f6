// Stand-in for the host framework: the station service that gives the ORM space.
package com.tridium.orion;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOrionService extends BComponent
{
  public boolean isOrionReady() { return isRunning(); }

  public BOrionSpace getOrionSpace() { return space; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionService.class);

  private final BOrionSpace space = new BOrionSpace();
}
