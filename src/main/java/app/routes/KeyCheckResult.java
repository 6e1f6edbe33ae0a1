package app.routes;

/**
 * Result of checking a key: OK or one of four failure reasons.
 */
public enum KeyCheckResult {

    OK,
    BAD_FORMAT,
    BAD_SIGNATURE,
    KEY_MISMATCH,
    WRONG_DEVICE
}
