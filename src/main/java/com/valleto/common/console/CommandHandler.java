package com.valleto.common.console;

/**
 * Common Command Handler for CLI
 */
public interface CommandHandler {

    /**
     * Handle the command
     *
     * @return Response String
     * @throws Exception Exception
     */
    String handle() throws Exception;

    /**
     * Validate the Command
     *
     * @return Success or Error String
     */
    String validate();
}
