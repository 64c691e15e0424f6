// Stand-in for the host framework: a projection of whole objects of the query's main extent.
package com.tridium.orion.sql;

import javax.baja.query.BProjection;

public class BExtentProjection extends BProjection {}
