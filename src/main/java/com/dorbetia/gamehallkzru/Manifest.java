/*
 * Declares, as a constant, the package-scoped custom permission string named for alarm
 * notifications.
 */
package com.dorbetia.gamehallkzru;

public final class Manifest {
	public static final class permission {
		public static final String ALARM_NOTIFY = "com.dorbetia.gamehallkzru.permission.ALARM_NOTIFY";
	}
}
