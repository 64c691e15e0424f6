// Stand-in for the host framework: a DDL statement that OrionSession.invokeDdl runs.
package javax.baja.rdb.ddl;

public class DdlCommand
{
  public DdlCommand(String sql) { this.sql = sql; }
  public String toSql() { return sql; }

  private final String sql;
}
