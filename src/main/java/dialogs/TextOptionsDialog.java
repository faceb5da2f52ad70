/*
 * Lets the user set title font size, body font size and line spacing with three seek bars, writing
 * each change to Settings at once. onCreate turns the font size string array into fontSizes, which
 * the two font bars index. onCreateDialog reads the current Settings to set labels and bar
 * positions, and all three bars report to this object's onProgressChanged. Done only dismisses,
 * since values are already saved. Reset defaults writes the default integers to Settings without
 * moving the bars or labels.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrebex.R;
import com.valrebex.Settings;

public class TextOptionsDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = TextOptionsDialog.class.getSimpleName();

    TextView titleFontSizeLabel;
    TextView fontSizeLabel;
    TextView lineSpacingLabel;

    SeekBar titleFontSizeSeek;
    SeekBar fontSizeSeek;
    SeekBar lineSpacingSeek;

    /**
     * Filled in onCreate, which the fragment lifecycle runs before onCreateDialog reads it.
     */
    int[] fontSizes;

    private void onDoneClicked(DialogInterface dialogInterface, int i) {
        dismiss();
    }

    /**
     * Only Settings are rewritten; the bars and labels keep showing the old values until the
     * dialog is reopened.
     */
    private void onResetClicked(DialogInterface dialogInterface, int i) {
        int defaultFont = getResources().getInteger(R.integer.default_font);
        int defaultTitleFont = getResources().getInteger(R.integer.default_title_font);
        int defaultLineSpacing = getResources().getInteger(R.integer.default_line_spacing);

        Settings.setTitleFontSize(getContext(), defaultTitleFont);
        Settings.setFontSize(getContext(), defaultFont);
        Settings.setLineSpacing(getContext(), defaultLineSpacing);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Bars are told apart by identity: the spacing bar goes to its own handler, and either
        // font bar goes to the font handler with a flag saying whether it is the title bar.
        if (seekBar == lineSpacingSeek) {
            onLineSpacingChanged(progress);
        }
        else {
            onFontSizeChanged(progress, seekBar == titleFontSizeSeek);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    void onFontSizeChanged(int position, boolean title) {
        Context context = getContext();
        // Progress is an index into fontSizes, so a bar's range must stay within 0 to
        // fontSizes.length - 1.
        int newFontSize = fontSizes[position];

        if (title) {
            Settings.setTitleFontSize(context, newFontSize);
            titleFontSizeLabel.setText(getString(R.string.title_font_size_label, newFontSize));
        }
        else {
            Settings.setFontSize(getContext(), newFontSize);
            fontSizeLabel.setText(getString(R.string.font_size_label, newFontSize));
        }
    }

    void onLineSpacingChanged(int progress) {
        // Each step adds 10 to a base of 100, so progress 3 gives 130; onCreateDialog maps back
        // with (130 - 100) / 10 = 3.
        int newLineSpacing = 100 + progress * 10;
        Settings.setLineSpacing(getContext(), newLineSpacing);
        lineSpacingLabel.setText(String.format(getString(R.string.line_spacing_label), newLineSpacing));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] fontSizeStrings = getResources().getStringArray(R.array.font_size_values_preference);
        fontSizes = new int[fontSizeStrings.length];

        for (int i = 0; i < fontSizeStrings.length; ++i) {
            // Every entry must be a plain integer; any other text throws NumberFormatException
            // here.
            fontSizes[i] = Integer.parseInt(fontSizeStrings[i]);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_text_options, null);

        lineSpacingLabel = (TextView) contentView.findViewById(R.id.text_lineSpacing);
        int currentLineSpacing = Settings.getLineSpacing(getContext());
        lineSpacingLabel.setText(getString(R.string.line_spacing_label, currentLineSpacing));
        lineSpacingSeek = (SeekBar) contentView.findViewById(R.id.seekBar_spacing);
        // The listener is set before setProgress, so setting the start position can itself call
        // onProgressChanged and write the setting back.
        lineSpacingSeek.setOnSeekBarChangeListener(this);
        lineSpacingSeek.setProgress((currentLineSpacing - 100) / 10);

        titleFontSizeLabel = (TextView) contentView.findViewById(R.id.text_titleFontSize);
        titleFontSizeSeek = (SeekBar) contentView.findViewById(R.id.seekBar_titleFontSize);
        int currentTitleFontSize = Settings.getTitleFontSize(getContext());
        titleFontSizeLabel.setText(getString(R.string.title_font_size_label, currentTitleFontSize));
        titleFontSizeSeek.setOnSeekBarChangeListener(this);
        // The start position is the offset from the smallest size in fontSizes; the max is then
        // set to the last index.
        titleFontSizeSeek.setProgress(currentTitleFontSize - fontSizes[0]);
        titleFontSizeSeek.setMax(fontSizes.length - 1);

        fontSizeLabel = contentView.findViewById(R.id.text_fontSize);
        int currentFontSize = Settings.getFontSize(getContext());
        fontSizeLabel.setText(getString(R.string.font_size_label, currentFontSize));
        fontSizeSeek = contentView.findViewById(R.id.seekBar_fontSize);
        fontSizeSeek.setOnSeekBarChangeListener(this);
        fontSizeSeek.setProgress(currentFontSize - fontSizes[0]);
        fontSizeSeek.setMax(fontSizes.length - 1);

        return new AlertDialog.Builder(getContext())
                .setView(contentView)
                .setPositiveButton(R.string.done, (dialogInterface, i) -> onDoneClicked(dialogInterface, i))
                .setNeutralButton(R.string.reset_defaults, (dialogInterface, i) -> onResetClicked(dialogInterface, i))
                .setTitle(R.string.text_options)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
