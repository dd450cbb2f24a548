package com.nortetix.io;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import com.nortetix.exception.UserCanceledException;

public class ProcessUtils {

    /**
     * Runs the command (environment and directory may be null: those of this process) and waits for it.
     * Returns its standard output; a non-zero exit throws ProcessExecutionException with the standard error.
     */
    public static byte[] doShellCommand(String[] command, String[] environment, File directory) throws IOException, UserCanceledException, ProcessExecutionException {
        Process process = Runtime.getRuntime().exec(command, environment, directory);
        // Closing standard input lets a command that reads it see end of input rather than wait.
        process.getOutputStream().close();
        // Standard error is drained on another thread while standard output is read here, so
        // neither pipe can fill up and stall the process.
        CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> {
            try {
                return IOUtils.inputStreamAsString(process.getErrorStream());
            } catch (IOException e) {
                return e.toString();
            }
        });
        byte[] output = process.getInputStream().readAllBytes();
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new ProcessExecutionException(exitCode, errors.join());
            }
            return output;
        } catch (InterruptedException e) {
            // An interrupt ends the process and surfaces as UserCanceledException.
            process.destroy();
            throw new UserCanceledException("Interrupted while waiting for " + command[0]);
        }
    }
}
