// Stand-in for the host framework: what a text customizer does with a text.
package com.tridium.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTextOp extends BFrozenEnum
{
  public static final BTextOp useExisting = new BTextOp(0, "useExisting");
  public static final BTextOp replace = new BTextOp(1, "replace");

  private BTextOp(int ordinal, String tag) { super(ordinal, tag); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextOp.class);
}
