package zaldetra.lang;

import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Texts of the bundle zaldetra/lang/string and images of /zaldetra/img.
 */
public final class Lang {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("zaldetra/lang/string");

    private Lang() {
    }

    /** The text of the key, formatted with String.format when arguments are given. */
    public static String get(String key, Object... args) {
        String text = BUNDLE.getString(key);
        return args.length == 0 ? text : String.format(text, args);
    }

    public static Icon getIcon(String name) {
        return new ImageIcon(Lang.class.getResource("/zaldetra/img/" + name));
    }
}
