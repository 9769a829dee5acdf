/*
 * Declares two no-argument void operations, for creating and updating an alignment.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver {

	public abstract void updateAlignment();

	public abstract void createAlignment();

}
