/*
 * Stand-in for RootTools' shell command: the stand-in shell runs nothing, so a command is finished
 * as soon as it is added.
 */
package com.stericson.RootTools.execution;

public abstract class Command {

	final String[] commands;

	public Command(int id, String... commands) {
		this.commands = commands;
	}

	public void waitForFinish() throws InterruptedException {
	}
}
