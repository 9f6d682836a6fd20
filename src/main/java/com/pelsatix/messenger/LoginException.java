package com.pelsatix.messenger;

/**
 * An error occurred in the user login process.
 */
public final class LoginException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final LoginPhase phase;

    /**
     * phase is stored as given; a null phase is not rejected.
     */
    public LoginException(Exception e, LoginPhase phase) {
        super(e);

        this.phase = phase;
    }

    /**
     * Gets the login phase when the exception occurred.
     *
     * @return The {@link LoginPhase}.
     */
    public LoginPhase getPhase() {
        return phase;
    }
}
