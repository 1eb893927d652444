/*
 * Stand-in for RootTools' root shell: it runs nothing on this machine. It keeps every command line
 * it is given, in order, in commands, and prints each.
 */
package com.stericson.RootTools.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Shell {

	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	public Command add(Command command) {
		for (String line : command.commands) {
			System.out.println("root shell: " + line);
			commands.add(line);
		}

		return command;
	}
}
