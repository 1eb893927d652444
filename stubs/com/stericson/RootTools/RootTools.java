/*
 * Stand-in for RootTools, which no registry reachable here serves. A device's root shell is not
 * rebuilt: access is given unless accessGiven is set to false, and the shell runs nothing (see
 * execution.Shell).
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

public class RootTools {

	public static boolean accessGiven = true;

	private static final Shell SHELL = new Shell();

	public static boolean isAccessGiven() {
		return accessGiven;
	}

	public static Shell getShell(boolean root) {
		return SHELL;
	}
}
