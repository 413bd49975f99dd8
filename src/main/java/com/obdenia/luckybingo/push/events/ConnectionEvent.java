/*
 * Carries connection outcomes without a JSON payload, so the inherited getGameId and getTimestamp
 * return 0.
 */
package com.obdenia.luckybingo.push.events;

public class ConnectionEvent extends PushEvent {
    public enum Type {
        CONNECTION_SUCCEEDED,
        CONNECTION_FAILED,
        DISCONNECTED,
        ERROR
    }
    private final Type m_type;
    /**
     * Stays null unless built by the exception constructor, which also fixes the type to ERROR.
     */
    private Exception m_exception;

    public ConnectionEvent(Type type) {
        super(null);
        m_type = type;
    }

    public ConnectionEvent(Exception exception) {
        super(null);
        m_type = Type.ERROR;
        m_exception = exception;
    }

    public Type getType() {
        return m_type;
    }

    public Exception getException() {
        return m_exception;
    }
}
