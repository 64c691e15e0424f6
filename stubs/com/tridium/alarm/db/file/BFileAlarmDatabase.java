// Stand-in for the host framework: the file alarm database: one line per record in alarms.txt under the station's folder.
package com.tridium.alarm.db.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.data.DataUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A line holds name=value fields split by tabs; values are marshalled and escaped. */
public class BFileAlarmDatabase extends BAlarmDatabase
{
  public BFileAlarmDatabase() {}

  /** The file: alarms.txt in the station's folder. */
  public File getFile() { return new File(Sys.getStation().getHome(), "alarms.txt"); }

  protected void doOpen() throws IOException
  {
    File f = getFile();
    f.getParentFile().mkdirs();
    if (!f.exists()) f.createNewFile();
  }

  public synchronized int getRecordCount()
  {
    try { return lines().size(); }
    catch (IOException e) { throw new AlarmException("Unable to read " + getFile() + ": " + e); }
  }

  public synchronized void append(BAlarmRecord rec) throws IOException
  {
    check();
    StringBuilder s = new StringBuilder();
    for (Property p : BAlarmRecord.TYPE.getProperties())
    {
      if (s.length() > 0) s.append('\t');
      s.append(p.getName()).append('=').append(escape(DataUtil.marshal(rec.get(p))));
    }
    s.append('\n');
    Files.writeString(getFile().toPath(), s, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
  }

  /** A cursor over copies of every record, in file order. */
  public synchronized Cursor scan() throws IOException
  {
    check();
    List<BAlarmRecord> recs = new ArrayList<>();
    for (String line : lines())
    {
      BAlarmRecord rec = new BAlarmRecord();
      for (String field : line.split("\t"))
      {
        int eq = field.indexOf('=');
        Property p = rec.getType().getProperty(field.substring(0, eq));
        String v = unescape(field.substring(eq + 1));
        rec.set(p, (BValue)DataUtil.unmarshal(v), null);
      }
      recs.add(rec);
    }
    return new Cursor()
    {
      public BObject get() { return recs.get(i); }
      public boolean next() { return ++i < recs.size(); }
      public boolean next(Class c) { while (next()) if (c.isInstance(get())) return true; return false; }
      public boolean nextComponent() { return false; }
      public void close() { i = recs.size(); }
      public Context getContext() { return null; }
      int i = -1;
    };
  }

  private void check() { if (!isOpen()) throw new AlarmException("File alarm database is not open"); }

  private List<String> lines() throws IOException
  {
    List<String> out = new ArrayList<>();
    if (!getFile().exists()) return out;
    for (String l : Files.readAllLines(getFile().toPath(), StandardCharsets.UTF_8)) if (!l.isEmpty()) out.add(l);
    return out;
  }

  private static String escape(String s)
  {
    return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
  }

  private static String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && ++i < s.length())
      {
        c = s.charAt(i);
        c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
      }
      b.append(c);
    }
    return b.toString();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileAlarmDatabase.class);
}
