package evvelor;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the game, read from the evvelor/messages resource bundle.
 */
public class Messages {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("evvelor.messages");

    public static String getString(final String key) {
        return RESOURCE_BUNDLE.getString(key);
    }

    /**
     * Fills the {0}, {1} ... places of the text with the arguments.
     */
    public static String getString(final String key, final Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
