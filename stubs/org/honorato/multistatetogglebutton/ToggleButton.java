// Stand-in for the MultiStateToggleButton library's ToggleButton, which no registry here serves:
// only the listener type and its setter that SettingsActivity calls.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ToggleButton extends LinearLayout {
    OnValueChangedListener listener;

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }
}
