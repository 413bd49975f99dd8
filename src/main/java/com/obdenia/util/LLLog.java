/*
 * Each method, when logging is enabled, replaces a null message with "Null message" and prepends a
 * timestamp in the format yyyy-MM-dd HH:mm:ss.SSS. It then forwards the message to the matching
 * android.util.Log level under the prefixed tag and returns Log's result. enableAndroidLogging
 * flips one static flag that every caller shares.
 */
package com.obdenia.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logcat wrapper. Every method is a no-op that returns 0 until logging is enabled. Each tag gets a
 * "ObdeNia:" prefix, for example "ObdeNia:KontagentHelper".
 */
public class LLLog {
        
    // LogCat/debugger
    private static final String TAG_ROOT = "ObdeNia";
	
    /**
     * Starts out false, so nothing is logged until enableAndroidLogging(true) is called.
     */
    private static boolean loggingEnabled = false;

    public final static boolean DEFAULT_LOGGING_ENABLED = false;
    /**
     * A single formatter instance is shared by every logging method.
     */
    private static final SimpleDateFormat m_hourMinuteSecond = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void enableAndroidLogging(boolean b) {
        loggingEnabled = b;
    }

    public static int d(String tag, String msg) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";

            // The timestamp is added before the length is measured, so the prefix counts toward
            // the 3000-character chunks.
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;

            String final_tag = TAG_ROOT + ":" + tag;

            // Split long messages into 3000-character chunks for logcat.
            int msg_length = msg.length();
            // For example, 7000 characters give two 3000-character chunks followed by a
            // 1000-character remainder, and the method returns the result of that last Log.d call.
            // When the length is an exact multiple, such as 6000, no remainder is written and the
            // method returns 0 from the end.
            if (msg_length >= 3000) {
                int full_block_count = msg_length / 3000;
                int remainder = msg_length % 3000;
                for (int i=0; i<full_block_count; i++) {
                    int start = i*3000;
                    int end = start + 3000;
                    Log.d(final_tag, msg.substring(start,end));
                }
                if (remainder != 0) {
                    int start = msg_length - remainder;
                    int end = start + remainder;
                    return Log.d(final_tag, msg.substring(start,end));
                }
            }
            else {
                return Log.d(final_tag, msg);
            }
        }

        return 0;
    }

    public static int i(String tag, String msg) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.i(TAG_ROOT + ":" + tag, msg);
        }

        return 0;
    }

    public static int e(String tag, String msg) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.e(TAG_ROOT + ":" + tag, msg);
        }

        return 0;
    }

    public static int w(String tag, String msg) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.w(TAG_ROOT + ":" + tag, msg);
        }

        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.d(TAG_ROOT + ":" + tag, msg, tr);
        }

        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.i(TAG_ROOT + ":" + tag, msg, tr);
        }

        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.e(TAG_ROOT + ":" + tag, msg, tr);
        }

        return 0;
    }

    /**
     * There is no null substitution here. A throwable without a message is logged as the timestamp
     * followed by "null", through string concatenation.
     */
    public static int e(String tag, Throwable tr) {
        if (loggingEnabled) {
            String msg = tr.getMessage();
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.e(TAG_ROOT + ":" + tag, msg, tr);
        }

        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (loggingEnabled) {
            if (msg==null)
                msg = "Null message";
            msg = m_hourMinuteSecond.format(new Date()) +": "+msg;
            return Log.w(TAG_ROOT + ":" + tag, msg, tr);
        }

        return 0;
    }
}
