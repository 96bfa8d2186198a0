package pl.com.norveno.android.libs.commons.commands;

/**
 * A single action created by a command factory and run by executeCommand().
 */
public interface Command {

	void executeCommand();
}
