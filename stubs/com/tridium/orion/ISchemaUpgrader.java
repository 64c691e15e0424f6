// Stand-in for the host framework: one step of an app's schema upgrade.
package com.tridium.orion;

public interface ISchemaUpgrader
{
  BSchemaVersion getFromVersion();
  BSchemaVersion getToVersion();
  void upgrade(BLocalOrionDatabase db, BIOrionApp app, OrionSession session) throws Exception;
}
