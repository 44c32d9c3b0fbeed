package app.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A factory class for the android logger.
 */
public class AndroidLoggerFactory implements org.slf4j.ILoggerFactory {
        /*
         * The map to hold all loggers created by this factory.
         */
        private final Map<String, AndroidLogger> loggers = new HashMap<String, AndroidLogger>();
        
        /**
         * Constructor.
         */
        public AndroidLoggerFactory() {
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public final org.slf4j.Logger getLogger(String name) {
            return getOrCreateLogger(name);
        }
        
        /**
         * Retrieve existing or create new logger instance.
         *
         * @param name The logger name.
         * @return The logger instance will never return {@code null}.
         */
        private AndroidLogger getOrCreateLogger(String name) {
            // Loggers are keyed by the shortened tag, so two long names that shorten to the same
            // tag share one logger.
            final String tag = reduceLength(name);
            AndroidLogger result;
            // HashMap is not thread-safe, and lookup plus insert must be atomic so each tag gets
            // exactly one logger.
            synchronized (this) {
                result = loggers.get(tag);
                if (result == null) {
                    // The shortening notice is logged only once per tag, when its logger is first
                    // created.
                    if (!tag.equals(name)) {
                        Log.i(AndroidLoggerFactory.class.getSimpleName(),
                                "Logger name '" + name + "' exceeds maximum length of 23 characters, using '" + tag + "' instead.");
                    }
                    result = new AndroidLogger(tag);
                    loggers.put(tag, result);
                }
            }
            return result;
        }
        
        /**
         * Reduces the given name to fit the length restrictions of Android Log's tags.
         *
         * @param name The name.
         * @return The input whenever it's length is smaller than 24. In other case it returns
         * an abbreviated variant which can be used as tag and logger name.
         */
        private static String reduceLength(String name) {
            if (name == null || name.length() <= 23) {
                return name;
            }
            // Example: "com.example.app.network.HttpClient" (34 chars) becomes
            // "c*.e*.a*.n*.HttpClient" (22 chars).
            final StringTokenizer tokenizer = new StringTokenizer(name, ".");
            String result = name;
            // A name made only of dots yields no tokens and falls through to the truncation below.
            if (tokenizer.hasMoreTokens()) {
                final StringBuilder builder = new StringBuilder();
                do {
                    final String token = tokenizer.nextToken();
                    // One-letter segments are kept whole, with no '*' added.
                    if (token.length() == 1) {
                        builder.append(token).append('.');
                    } else {
                        if (tokenizer.hasMoreTokens()) {
                            builder.append(token.charAt(0)).append("*.");
                        } else {
                            // The last segment, usually the simple class name, is kept in full.
                            builder.append(token);
                        }
                    }
                } while (tokenizer.hasMoreTokens());
                result = builder.toString();
            }
            if (result.length() > 23) {
                // Keeps 22 characters and adds '*', giving exactly 23.
                result = result.substring(0, 22) + "*";
            }
            return result;
        }
}
