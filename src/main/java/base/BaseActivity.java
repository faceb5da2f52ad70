package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The project's base screen for ReaderActivity2 and FullscreenCursorView: an AppCompat activity, so
 * they get the support action bar, toolbar and fragment manager (themes AppTheme.Base and
 * AppTheme.Base.Light).
 */
public class BaseActivity extends AppCompatActivity {
}
