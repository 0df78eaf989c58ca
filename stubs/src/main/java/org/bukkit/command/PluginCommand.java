// Bukkit API stand-in: see README.md.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, there is no permission check and no usage message when onCommand returns
        // false.
        executor.onCommand(sender, this, label, args);
    }
}
