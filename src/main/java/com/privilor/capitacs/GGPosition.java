/*
 * Position and accuracy for one location report, copied from the indoor location callback.
 */
package com.privilor.capitacs;

public class GGPosition {
	public long x;
	public long y;
	public long z;
	public long accuracy;
}
