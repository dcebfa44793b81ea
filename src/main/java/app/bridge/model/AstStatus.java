/*
 * Status codes of SDK operations, numbered 0 to 52 without gaps in declaration order, so each
 * constant's code equals its ordinal. Two lookups scan values() linearly: fromCode returns null
 * for a code with no constant, and fromCodeOrThrow throws instead.
 */
package app.bridge.model;

import java.security.InvalidParameterException;

public enum AstStatus {
    OK(0),
    UPDATE_AVAILABLE(1),
    ACTIVATE_CERTIFICATE(2),
    APP_REGISTERED(3),
    USER_CANCEL(4),
    USER_CONFIRMATION_TIMEOUT(5),
    INVALID_PIN(6),
    INVALID_NEW_PIN_FORMAT(7),
    INVALID_ACTIVATION_CODE(8),
    UNKNOWN_VERSION(9),
    UNKNOWN_CLIENT_TYPE(10),
    UPDATE_NECESSARY(11),
    WRONG_CREDENTIALS(12),
    UNKNOWN_CERTIFICATE(13),
    INTERNAL_ERROR(14),
    ACTIVATION_CODE_EXPIRED(15),
    LOCKED_CERTIFICATE(16),
    LOCKED_USER(17),
    INVALID_PUK(18),
    PROPERTY_NOT_EXISTS(19),
    INVALID_KEY_LENGTH(20),
    NOT_UNIQUE(21),
    TEXT_TOO_LONG(22),
    INVALID_STATE(23),
    INVALID_DEVICE(24),
    INVALID_PARAMETER(25),
    INVALID_USER_ID(26),
    USER_ID_ALREADY_EXISTS(27),
    DEVICE_NOT_FOUND(28),
    REGISTER_APP(29),
    MISMATCHED_USER(30),
    NEGATIVE(31),
    READ_ONLY(32),
    TEMPORARY_LOCKED(33),
    NOT_SUSPENDED(34),
    INVALID_PASSWORD(35),
    PASSWORD_BLOCKED(36),
    ATC_EXPIRES_SOON(37),
    ATC_EXPIRED(38),
    NOT_REACHABLE(39),
    PIN_BLOCKED(40),
    ACCESS_DENIED(41),
    PROPERTY_EXISTS(42),
    TENANT_ID_ALREADY_SET(43),
    NOT_AVAILABLE(44),
    UNINITIALIZED(45),
    MANUAL_IMPORT(46),
    SYNCHRONIZATION_IMPORT(47),
    ALREADY_CREATED(48),
    INVALID_KEY(49),
    FAILED(50),
    LOGIN_REQUIRED(51),
    ALREADY_INITIALIZED(52);

    /**
     * Read by both lookups and by getCode; each value from 0 to 52 belongs to exactly one
     * constant.
     */
    int code;

    AstStatus(final int code) {
        this.code = code;
    }

    /**
     * A miss such as 53 or -1 returns null, so callers must check the result before using it.
     */
    public static AstStatus fromCode(final int code) {
        for (final AstStatus type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }

    public int getCode() {
        return code;
    }

    public static AstStatus fromCodeOrThrow(final int code) {
        for (final AstStatus type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        // For code 60 the message reads "AstStatus for code 60 missing"; InvalidParameterException
        // extends IllegalArgumentException, so it is unchecked and callers need no throws clause.
        throw new InvalidParameterException("AstStatus for code " + code + " missing");
    }
}
