package com.rendania.gow2recomp.setup;

/** Thrown when user-chosen content cannot be set up; the message is meant for the user. */
public final class GameSetupException extends Exception {

    /**
     * The message is shown to the user as given, so it has to read as user-facing text.
     */
    public GameSetupException(String message) {
        super(message);
    }
}
