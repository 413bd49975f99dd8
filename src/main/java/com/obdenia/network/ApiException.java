/*
 * Checked exception for failed API calls, pairing a Code category with an optional message that
 * getMessage returns in place of the superclass text.
 */
package com.obdenia.network;

public class ApiException extends Exception
{
    private static final long serialVersionUID = -4593746925980925166L;
    public enum Code
    {
        UNKNOWN_API_EXCEPTION, HTTP_REQUEST_FAILED,
    }
    
    private Code m_code = Code.UNKNOWN_API_EXCEPTION;
    private String m_message = null;
    
    public ApiException(Code type)
    {
        m_code = type;
    }
    
    public ApiException(Code type, String message)
    {
        this(type);
        m_message = message;
    }
    
    public Code getType()
    {
        return m_code;
    }
    
    public void setMessage(String message)
    {
        m_message = message;
    }
    
    /**
     * Returns only m_message, so it is null unless the two-argument constructor or setMessage
     * supplied one.
     */
    @Override
    public String getMessage()
    {
        return m_message;
    }
}
