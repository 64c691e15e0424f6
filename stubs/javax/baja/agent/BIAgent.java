// Stand-in for the host framework: marks a class that plugs into another.
package javax.baja.agent;

public interface BIAgent {}
