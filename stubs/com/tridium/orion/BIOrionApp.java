// Stand-in for the host framework: a station component whose persisted types the ORM creates and upgrades.
package com.tridium.orion;

public interface BIOrionApp
{
  /** The persisted types, in creation order (referenced tables first). */
  OrionType[] getOrionTypes();
  BSchemaVersion getSchemaVersion();
  ISchemaUpgrader[] getSchemaUpgraders();
  BNameFactory getNameFactory();
}
