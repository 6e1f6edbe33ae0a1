package app.routes;

/**
 * Result of checking a key: OK or one of three failure reasons.
 */
public enum KeyCheckResult {

    OK,
    BAD_FORMAT,
    BAD_SIGNATURE,
    WRONG_DEVICE
}
