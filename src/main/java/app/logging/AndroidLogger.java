package app.logging;

import android.util.Log;

/**
 * Logger implementation that delegates to {@link android.util.Log}.
 */
public final class AndroidLogger extends lc.b_2 {

        /**
         * Constructor.
         *
         * @param name The logger name.
         */
        AndroidLogger(String name) {
            // This name is the tag for every Log call below; AndroidLoggerFactory keeps it to at
            // most 23 characters, which Android's tag limit allows.
            this.b = name;
        }

        /**
         * Whether verbose output is enabled for this logger's tag.
         */
        @Override
        public final boolean a() {
            // Only reports the level; the write methods below never consult it, so callers must
            // check before writing.
            return Log.isLoggable(b, Log.VERBOSE);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void a(String message, Object param1) {
            // The formatted string is discarded, so only the cost of formatting remains.
            format(message, param1, null);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void a(String message, Object param1, Object param2) {
            format(message, param1, param2);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void a(String message, Object[] params) {
            formatArray(message, params);
        }

        /**
         * Whether debug output is enabled for this logger's tag.
         */
        @Override
        public final boolean b() {
            return Log.isLoggable(b, Log.DEBUG);
        }

        /**
         * Writes nothing.
         */
        @Override
        public final void c() {
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void b(String message, Object param1) {
            format(message, param1, null);
        }

        /**
         * Formats the message; nothing is written.
         */
        @Override
        public final void b(String message, Object param1, Object param2) {
            format(message, param1, param2);
        }

        /**
         * Writes nothing.
         */
        @Override
        public final void d() {
        }

        /**
         * Writes the message at info level.
         */
        @Override
        public final void a(String message) {
            // Writes unconditionally; no isLoggable check is made here.
            Log.i(b, message);
        }

        /**
         * Writes the formatted message at info level.
         */
        @Override
        public final void c(String message, Object param1) {
            // The single argument goes through the two-argument formatter with a null second slot.
            Log.i(b, format(message, param1, null));
        }

        /**
         * Writes the formatted message at info level.
         */
        @Override
        public final void c(String message, Object param1, Object param2) {
            Log.i(b, format(message, param1, param2));
        }

        /**
         * Writes the formatted message at info level.
         */
        @Override
        public final void b(String message, Object[] params) {
            Log.i(b, formatArray(message, params));
        }

        /**
         * Writes the message and the throwable at info level.
         */
        @Override
        public final void a(String message, Throwable t) {
            Log.i(b, message, t);
        }

        /**
         * Writes the message at warn level.
         */
        @Override
        public final void b(String message) {
            Log.w(b, message);
        }

        /**
         * Writes the formatted message at warn level.
         */
        @Override
        public final void d(String message, Object param1) {
            Log.w(b, format(message, param1, null));
        }

        /**
         * Writes the formatted message at warn level.
         */
        @Override
        public final void d(String message, Object param1, Object param2) {
            Log.w(b, format(message, param1, param2));
        }

        /**
         * Writes the message and the throwable at warn level.
         */
        @Override
        public final void b(String message, Throwable t) {
            Log.w(b, message, t);
        }

        /**
         * Writes the message at error level.
         */
        @Override
        public final void c(String message) {
            // No level check is made; error output is always passed to Log.e.
            Log.e(b, message);
        }

        /**
         * Writes the formatted message at error level.
         */
        @Override
        public final void e(String message, Object param1, Object param2) {
            Log.e(b, format(message, param1, param2));
        }

        /**
         * Writes the message and the throwable at error level.
         */
        @Override
        public final void c(String message, Throwable t) {
            Log.e(b, message, t);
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
            return lc.c_2.a(msg, new Object[]{param1, param2}).a();
        }

        /**
         * Format a message and return formatted String.
         * @param msg the message pattern
         * @param params the arguments
         * @return String with formatted message
         */
        private static String formatArray(String msg, Object[] params) {
           // The caller's array is passed as given, with no copy and no padding.
           return lc.c_2.a(msg, params).a();

        }
}
