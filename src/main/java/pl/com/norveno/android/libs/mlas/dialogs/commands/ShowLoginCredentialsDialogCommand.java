/*
 * Wraps a FragmentManager in a Command. Instances are created directly or via FACTORY, which casts
 * its first vararg to FragmentManager.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;

public class ShowLoginCredentialsDialogCommand implements Command {

    public static final ShowLoginCredentialsDialogCommandFactory FACTORY = new Factory();

    protected final FragmentManager fragmentManager;

    public ShowLoginCredentialsDialogCommand(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

    }

    @Override
    public void executeCommand() {
    }

    private static class Factory implements ShowLoginCredentialsDialogCommandFactory{

        @Override
        public ShowLoginCredentialsDialogCommand createCommand(Object... args) {
            // Needs at least one argument of type FragmentManager; an empty array or a wrong type
            // throws, and any further arguments are ignored.
            return  new ShowLoginCredentialsDialogCommand((FragmentManager)args[0]);
        }
    }

}
