/*
 * Holds shared view helpers for dialogs. applyTheme walks an inflated view tree recursively and
 * colours every text view leaf for the theme. setupContainer switches a login form's password
 * field between masked and visible input.
 */
package dialogs;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrebex.R;

import app.feeds.TextColors;

/**
 * Helpers the dialogs share for the views they inflate: the theme's text colours, and the
 * password field of a login form.
 */
public class DialogUtils {

    /**
     * Gives every text view in the group (labels and edit fields, however deeply nested) the text
     * colour of the theme.
     */
    public static void applyTheme(ViewGroup group, boolean isDarkTheme) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Recursion reaches every depth; views that are neither a group nor a text view are
            // left as they are.
            if (child instanceof ViewGroup) {
                applyTheme((ViewGroup) child, isDarkTheme);
            } else if (child instanceof TextView) {
                TextColors.applyTextColors(isDarkTheme, false, (TextView) child);
            }
        }
    }

    /**
     * Sets up the login form in the container: the password field shows its characters when
     * showPasswordField is set and masks them otherwise.
     */
    public static void setupContainer(ViewGroup container, boolean showPasswordField) {
        // The container must hold a view with id password_edit, or the cast result is null and the
        // next call throws.
        EditText passwordEdit = (EditText) container.findViewById(R.id.password_edit);
        // setInputType replaces the whole type, so the text class is combined with the chosen
        // variation.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | (showPasswordField
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }
}
