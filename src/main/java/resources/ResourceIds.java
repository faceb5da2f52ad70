package resources;

/**
 * Fixed integer ids for the title, subtitle and button text resources.
 */
public final class ResourceIds {
    public static final int TITLE_TEXT = 2131296492;
    public static final int SUBTITLE_TEXT = 2131296658;
    public static final int BUTTON_TEXT = 2131296759;
}
