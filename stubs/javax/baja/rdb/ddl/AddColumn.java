// Stand-in for the host framework: ALTER TABLE t ADD COLUMN; existing rows take the column's default.
package javax.baja.rdb.ddl;

public class AddColumn extends DdlCommand
{
  public AddColumn(String table, Column c) { super("ALTER TABLE " + table + " ADD COLUMN " + c.toSql()); }
}
