/*
 * Maps Logger's level methods onto android.util.Log: debug to d, info to i, warn to w and error to
 * e. The throwable is passed on when given, and tag is the inherited field.
 */
package net.renroria.mobile.android.log;

import android.util.Log;

/**
 * Writes every log line to android.util.Log under the logger's tag.
 */
public class AndroidLogger extends Logger
{
    @Override
    void debug(String message)
    {
        Log.d(tag, message);
    }

    @Override
    void info(String message)
    {
        Log.i(tag, message);
    }

    @Override
    void warn(String message)
    {
        Log.w(tag, message);
    }

    @Override
    void warn(String message, Throwable t)
    {
        Log.w(tag, message, t);
    }

    @Override
    void error(String message)
    {
        Log.e(tag, message);
    }

    @Override
    void error(String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}
