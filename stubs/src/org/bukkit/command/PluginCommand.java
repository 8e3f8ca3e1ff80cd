// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    /** The plug-in itself executes the command until another executor is set. */
    public PluginCommand(String name, CommandExecutor owner) {
        super(name);
        executor = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }
}
