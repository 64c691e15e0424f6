// Stand-in for the host framework: a relational database component: a JDBC URL (HSQLDB) and its status.
package javax.baja.rdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRdbms extends BComponent
{
  public static final Property url = newProperty(0, "", null);

  public BRdbms() {}
  public BRdbms(String url) { setUrl(url); }

  public String getUrl() { return getString(url); }
  public void setUrl(String v) { setString(url, v, null); }

  /** ok once it has connected. */
  public BStatus getStatus() { return status; }

  /** A new connection; the caller closes it. */
  public Connection getConnection()
  {
    try
    {
      return DriverManager.getConnection(getUrl(), "SA", "");
    }
    catch (SQLException e)
    {
      throw new BajaRuntimeException("Cannot connect to " + getUrl(), e);
    }
  }

  /** Connects; readers on other threads must not wait for a writer's open transaction, hence MVCC. */
  public void started()
  {
    status = run("SET DATABASE TRANSACTION CONTROL MVCC") ? BStatus.ok : BStatus.fault;
  }

  /** Writes a file database to disk. */
  public void stopped() { run("CHECKPOINT"); }

  private boolean run(String sql)
  {
    try (Connection c = getConnection(); Statement s = c.createStatement())
    {
      s.execute(sql);
      return true;
    }
    catch (SQLException | RuntimeException e)
    {
      System.err.println("rdbms " + getUrl() + ": " + e);
      return false;
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbms.class);

  private volatile BStatus status = BStatus.fault;
}
