// Stand-in for the MultiStateToggleButton library's toggle, which no registry here serves: each child
// view the layout gives it is one state; a tap on a state selects it, and the chosen state is
// marked in its own colour and told to the listener.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MultiStateToggleButton extends ToggleButton {

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int value = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(value);
                }
            });
        }
    }

    public void setValue(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView state = (TextView) getChildAt(i);
            state.setSelected(i == value);
            state.setBackgroundColor(i == value ? Color.rgb(21, 101, 192) : Color.rgb(224, 224, 224));
            state.setTextColor(i == value ? Color.WHITE : Color.BLACK);
        }
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }
}
