// Stand-in for the host framework: a complex of plain values, such as an alarm record.
package javax.baja.sys;

public class BStruct extends BComplex {}
