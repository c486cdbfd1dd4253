/*
 * Formats log lines with a timestamp, level, tag and thread name, and filters them by a minimum
 * level before handing them to the subclass hooks. Each thread keeps its own date formatter,
 * because SimpleDateFormat instances hold mutable state and must not be shared across threads.
 */
package net.renroria.mobile.android.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base class for Logging.
 */
public abstract class Logger
{
    private static final ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        }
    };

    /**
     * Declaration order sets severity. The filters compare ordinals, so inserting or reordering a
     * value shifts every threshold.
     */
    public enum LogLevel
    {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    protected LogLevel logLevel = LogLevel.DEBUG;
    protected String tag = "PeakMobile";

    /**
     * Produces a prefix shaped like "[dd-MM-yyyy HH:mm:ss] WARN-PeakMobile-main - ", using the
     * current tag and the calling thread's name.
     */
    private String buildLogData(LogLevel logLevel)
    {
        String formattedDate = formatter.get().format(new Date());
        return "[" + formattedDate + "] " + logLevel.toString() + "-" + tag + "-" + Thread.currentThread().getName() + " - ";
    }

    public void d(String message)
    {
        // A message passes when its level is at or above logLevel. With logLevel WARN (ordinal 2),
        // DEBUG gives 0-2 = -2 and is dropped, while WARN gives 0 and ERROR gives 1, so both are
        // logged. Every public log method uses the same test.
        if (LogLevel.DEBUG.compareTo(logLevel) >= 0)
        {
            debug(buildLogData(LogLevel.DEBUG) + message);
        }
    }

    public void i(String message)
    {
        if (LogLevel.INFO.compareTo(logLevel) >= 0)
        {
            info(buildLogData(LogLevel.INFO) + message);
        }
    }

    public void w(String message)
    {
        if (LogLevel.WARN.compareTo(logLevel) >= 0)
        {
            warn(buildLogData(LogLevel.WARN) + message);
        }
    }

    public void w(String message, Throwable t)
    {
        if (LogLevel.WARN.compareTo(logLevel) >= 0)
        {
            warn(buildLogData(LogLevel.WARN) + message, t);
        }
    }

    public void e(String message)
    {
        if (LogLevel.ERROR.compareTo(logLevel) >= 0)
        {
            error(buildLogData(LogLevel.ERROR) + message);
        }
    }

    public void e(String message, Throwable t)
    {
        if (LogLevel.ERROR.compareTo(logLevel) >= 0)
        {
            error(buildLogData(LogLevel.ERROR) + message, t);
        }
    }

    public LogLevel getLogLevel()
    {
        return this.logLevel;
    }

    public String getTag()
    {
        return this.tag;
    }

    public final void setTag(String tag)
    {
        this.tag = tag;
    }

    public final void setLogLevel(LogLevel level)
    {
        logLevel = level;
        // Calls the warn hook directly, so this notice skips both the level filter and the
        // formatted prefix.
        warn("Log level is set to " + level);
    }

    // Implementations must define these.
    abstract void debug(String message);

    abstract void info(String message);

    abstract void warn(String message);

    abstract void warn(String message, Throwable t);

    abstract void error(String message);

    abstract void error(String message, Throwable throwable);

}
