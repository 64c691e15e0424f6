// Stand-in for the host framework: a call's context, passed through untouched.
package javax.baja.sys;

public interface Context {}
