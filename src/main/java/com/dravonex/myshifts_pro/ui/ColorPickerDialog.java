/*
 * Shows a color choice in an alert dialog: a ColorPicker seeded with the caller's color fills a
 * full-size RelativeLayout. OK passes the picker's current color to the supplied listener and
 * Cancel dismisses the dialog. One shared click listener, stored in a field, serves both buttons.
 */
package com.dravonex.myshifts_pro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {

    private final OnColorSelectedListener onColorSelectedListener;
    private ColorPicker colorPickerView;

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener onColorSelectedListener) {
        super(context);

        this.onColorSelectedListener = onColorSelectedListener;

        RelativeLayout container = new RelativeLayout(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        colorPickerView = new ColorPicker(context);
        colorPickerView.setColor(initialColor);
        container.addView(colorPickerView, params);

        // The onClickListener field is already assigned at this point, because instance field
        // initializers run after super(context) and before the rest of the constructor body.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);

        setView(container);
    }

    private DialogInterface.OnClickListener onClickListener= new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case BUTTON_POSITIVE:
                    // The color is read when OK is clicked, so it reflects any change the user
                    // made in the picker rather than initialColor.
                    int newColor = colorPickerView.getColor();
                    onColorSelectedListener.onColorSelected(newColor);
                    break;
                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    public interface OnColorSelectedListener {
        void onColorSelected(int newColor);
    }
}
