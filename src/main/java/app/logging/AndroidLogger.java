package app.logging;

import android.util.Log;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger implementation that delegates to {@link android.util.Log}.
 */
public final class AndroidLogger extends MarkerIgnoringBase {

        /**
         * Constructor.
         *
         * @param name The logger name.
         */
        AndroidLogger(String name) {
            // This name is the tag for every Log call below; AndroidLoggerFactory keeps it to at
            // most 23 characters, which Android's tag limit allows.
            this.name = name;
        }

        /**
         * Whether verbose output is enabled for this logger's tag.
         */
        @Override
        public final boolean isTraceEnabled() {
            // Only reports the level; the write methods below never consult it, so callers must
            // check before writing.
            return Log.isLoggable(name, Log.VERBOSE);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void trace(String message, Object param1) {
            // The formatted string is discarded, so only the cost of formatting remains.
            format(message, param1, null);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void trace(String message, Object param1, Object param2) {
            format(message, param1, param2);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void trace(String message, Object... params) {
            formatArray(message, params);
        }

        /**
         * Whether debug output is enabled for this logger's tag.
         */
        @Override
        public final boolean isDebugEnabled() {
            return Log.isLoggable(name, Log.DEBUG);
        }

        /**
         * Writes nothing.
         */
        @Override
        public final void debug(String message) {
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void debug(String message, Object param1) {
            format(message, param1, null);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void debug(String message, Object param1, Object param2) {
            format(message, param1, param2);
        }

        /**
         * Writes nothing.
         */
        @Override
        public final void debug(String message, Throwable t) {
        }

        /**
         * Writes the message at info level.
         */
        @Override
        public final void info(String message) {
            // Writes unconditionally; no isLoggable check is made here.
            Log.i(name, message);
        }

        /**
         * Writes the formatted message at info level.
         */
        @Override
        public final void info(String message, Object param1) {
            // The single argument goes through the two-argument formatter with a null second slot.
            Log.i(name, format(message, param1, null));
        }

        /**
         * Writes the formatted message at info level.
         */
        @Override
        public final void info(String message, Object param1, Object param2) {
            Log.i(name, format(message, param1, param2));
        }

        /**
         * Writes the formatted message at info level.
         */
        @Override
        public final void info(String message, Object... params) {
            Log.i(name, formatArray(message, params));
        }

        /**
         * Writes the message and the throwable at info level.
         */
        @Override
        public final void info(String message, Throwable t) {
            Log.i(name, message, t);
        }

        /**
         * Writes the message at warn level.
         */
        @Override
        public final void warn(String message) {
            Log.w(name, message);
        }

        /**
         * Writes the formatted message at warn level.
         */
        @Override
        public final void warn(String message, Object param1) {
            Log.w(name, format(message, param1, null));
        }

        /**
         * Writes the formatted message at warn level.
         */
        @Override
        public final void warn(String message, Object param1, Object param2) {
            Log.w(name, format(message, param1, param2));
        }

        /**
         * Writes the message and the throwable at warn level.
         */
        @Override
        public final void warn(String message, Throwable t) {
            Log.w(name, message, t);
        }

        /**
         * Writes the message at error level.
         */
        @Override
        public final void error(String message) {
            // No level check is made; error output is always passed to Log.e.
            Log.e(name, message);
        }

        /**
         * Writes the formatted message at error level.
         */
        @Override
        public final void error(String message, Object param1, Object param2) {
            Log.e(name, format(message, param1, param2));
        }

        /**
         * Writes the message and the throwable at error level.
         */
        @Override
        public final void error(String message, Throwable t) {
            Log.e(name, message, t);
        }

        /**
         * Writes nothing.
         */
        @Override
        public final void trace(String message) {
        }

        /**
         * Writes nothing.
         */
        @Override
        public final void trace(String message, Throwable t) {
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void debug(String message, Object... params) {
            formatArray(message, params);
        }

        @Override
        public final boolean isInfoEnabled() {
            return Log.isLoggable(name, Log.INFO);
        }

        @Override
        public final boolean isWarnEnabled() {
            return Log.isLoggable(name, Log.WARN);
        }

        @Override
        public final void warn(String message, Object... params) {
            Log.w(name, formatArray(message, params));
        }

        @Override
        public final boolean isErrorEnabled() {
            return Log.isLoggable(name, Log.ERROR);
        }

        @Override
        public final void error(String message, Object param1) {
            Log.e(name, format(message, param1, null));
        }

        @Override
        public final void error(String message, Object... params) {
            Log.e(name, formatArray(message, params));
        }

        /**
         * Format a message and return formatted String.
         * @param msg the message pattern
         * @param param1 first argument
         * @param param2 second argument
         * @return String with formatted message
         */
        private static String format(String msg, Object param1, Object param2) {
            // Always builds a two-element array, so one-argument calls carry a trailing null.
            return MessageFormatter.arrayFormat(msg, new Object[]{param1, param2}).getMessage();
        }

        /**
         * Format a message and return formatted String.
         * @param msg the message pattern
         * @param params the arguments
         * @return String with formatted message
         */
        private static String formatArray(String msg, Object[] params) {
           // The caller's array is passed as given, with no copy and no padding.
           return MessageFormatter.arrayFormat(msg, params).getMessage();

        }
}
