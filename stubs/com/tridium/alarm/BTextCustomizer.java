// Stand-in for the host framework: keeps a text as it is or replaces it with a format's text.
package com.tridium.alarm;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public final class BTextCustomizer extends BSimple
{
  public BTextCustomizer(BTextOp op, BFormat format)
  {
    this.op = op;
    this.format = format;
  }

  public BTextOp getOp() { return op; }
  public BFormat getFormat() { return format; }

  /** useExisting gives the text back; replace gives the format's text. */
  public String customize(String text) { return op == BTextOp.replace ? format.getFormat() : text; }

  public String encodeToString() { return op.getTag() + ":" + format.getFormat(); }

  private final BTextOp op;
  private final BFormat format;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextCustomizer.class);
}
