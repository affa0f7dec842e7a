/*
 * Builds random passwords on a page with a length slider, four character-set boxes, a refresh
 * button and a copy button. Every change of length or sets, every refresh and the first display
 * call the no-argument generate, which reads the slider and boxes and writes the length and the
 * result. The five-argument generate does the building with a SecureRandom. The checkbox listener
 * keeps at least one box checked, so the builder always has a character pool.
 */
package com.mx.garralia.pwdmaster.pwdgenerator;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.utils.BitmapUtils;

import java.security.SecureRandom;

/**
 * Makes random passwords of 6 to 32 characters from the chosen character sets (at least one
 * character of each), and copies them.
 */
public class PwdGeneratorFragment extends PwdFragment {
    /**
     * The sets leave out I, O, l, 0 and 1; the pool made of all four holds 24 + 25 + 8 + 13 = 70
     * characters.
     */
    static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    static final String DIGITS = "23456789";
    static final String SYMBOLS = "!@#$%^&*_-+=?";
    /**
     * Offset between slider progress and length: progress 0 to 26 gives 6 to 32 characters.
     */
    private static final int MIN_LENGTH = 6;

    /**
     * One generator kept for the page's life and used both for picking and for shuffling.
     */
    private final SecureRandom random = new SecureRandom();
    private TextView passwordView;
    private TextView lengthView;
    private SeekBar lengthBar;
    private CheckBox upperBox;
    private CheckBox lowerBox;
    private CheckBox digitBox;
    private CheckBox symbolBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pwd_generator_layout, null);
        PwdMxToolBar toolbar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.password_password_generator);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.popFragment();
            }
        });
        passwordView = (TextView) root.findViewById(R.id.pwd_generator_result);
        lengthView = (TextView) root.findViewById(R.id.pwd_generator_length);
        lengthBar = (SeekBar) root.findViewById(R.id.pwd_generator_length_bar);
        upperBox = (CheckBox) root.findViewById(R.id.pwd_generator_upper);
        lowerBox = (CheckBox) root.findViewById(R.id.pwd_generator_lower);
        digitBox = (CheckBox) root.findViewById(R.id.pwd_generator_digits);
        symbolBox = (CheckBox) root.findViewById(R.id.pwd_generator_symbols);

        // Max 26 and start 6 give the range 6 to 32, with 12 as the first length; the listener is
        // not set yet, so the first password comes from the generate call at the end.
        lengthBar.setMax(32 - MIN_LENGTH);
        lengthBar.setProgress(12 - MIN_LENGTH);
        lengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every slider move, whether from the user or not, draws a new password.
                generate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        CompoundButton.OnCheckedChangeListener regenerate = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // At least one set stays on.
                if (!upperBox.isChecked() && !lowerBox.isChecked() && !digitBox.isChecked()
                        && !symbolBox.isChecked()) {
                    // Unchecking the last box re-checks it; that setChecked fires this listener
                    // again with the box on, and the second call regenerates from the same sets.
                    buttonView.setChecked(true);
                    return;
                }
                generate();
            }
        };
        upperBox.setOnCheckedChangeListener(regenerate);
        lowerBox.setOnCheckedChangeListener(regenerate);
        digitBox.setOnCheckedChangeListener(regenerate);
        symbolBox.setOnCheckedChangeListener(regenerate);
        root.findViewById(R.id.pwd_generator_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });
        root.findViewById(R.id.pwd_generator_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the result view shows, which is the last generated password.
                BitmapUtils.copyToClipboard(getContext(), passwordView.getText());
                ToastManager.getInstance().show(R.string.common_copy_success);
            }
        });
        generate();
        return root;
    }

    private void generate() {
        // For example, progress 6 gives length 12.
        int length = lengthBar.getProgress() + MIN_LENGTH;
        lengthView.setText(String.valueOf(length));
        passwordView.setText(generate(length, upperBox.isChecked(), lowerBox.isChecked(),
                digitBox.isChecked(), symbolBox.isChecked()));
    }

    /**
     * A password of the given length with at least one character of every chosen set, the rest
     * drawn from all of them, shuffled.
     */
    String generate(int length, boolean upper, boolean lower, boolean digits, boolean symbols) {
        // all becomes the pool of every chosen set; result first gets one random character from
        // each chosen set, so none is missing.
        StringBuilder all = new StringBuilder();
        StringBuilder result = new StringBuilder();
        String[] sets = {upper ? UPPER : null, lower ? LOWER : null, digits ? DIGITS : null,
                symbols ? SYMBOLS : null};
        for (String set : sets) {
            if (set != null) {
                all.append(set);
                result.append(set.charAt(random.nextInt(set.length())));
            }
        }
        // The remaining places come from the whole pool: length 6 with upper and digits gives one
        // letter, one digit, then four picks from 32 characters.
        while (result.length() < length) {
            result.append(all.charAt(random.nextInt(all.length())));
        }
        char[] chars = result.toString().toCharArray();
        // Fisher–Yates shuffle; without it the forced characters would always come first, in set
        // order.
        for (int i = chars.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
        // Length is at least 6 and at most four characters are forced, so result already holds
        // exactly length characters here.
        return new String(chars, 0, length);
    }
}
