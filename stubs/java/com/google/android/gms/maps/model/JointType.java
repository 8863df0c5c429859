// Stand-in for Google Maps' com.google.android.gms.maps.model.JointType (Play services can't run here).
package com.google.android.gms.maps.model;

public final class JointType {
	public static final int DEFAULT = 0;
	public static final int ROUND = 2;
}
