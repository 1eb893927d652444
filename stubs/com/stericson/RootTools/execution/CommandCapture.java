/*
 * Stand-in for RootTools' CommandCapture, a command whose output would be captured.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {

	public CommandCapture(int id, String... commands) {
		super(id, commands);
	}
}
