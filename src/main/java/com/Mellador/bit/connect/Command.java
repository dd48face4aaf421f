package com.Mellador.bit.connect;

import java.util.ArrayList;
import java.util.List;

/**
 * One text frame for the send thread, which writes it and then sleeps for its delay.
 */
public class Command {
    private final String commandStr;
    private final long delay;

    private Command(String commandStr, long delay) {
        this.commandStr = commandStr;
        this.delay = delay;
    }

    public String getCommandStr() {
        return commandStr;
    }

    /** Milliseconds to wait after this frame is written. */
    public long getDelay() {
        return delay;
    }

    public static class Builder {
        private final List<Command> commands = new ArrayList<>();

        public Builder addCommand(String commandStr, long delayMs) {
            commands.add(new Command(commandStr, delayMs));
            return this;
        }

        public List<Command> createCommands() {
            return commands;
        }
    }
}
