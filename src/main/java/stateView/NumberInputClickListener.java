/*
 * Click handler bound at construction to one attribute, device, step value and set of display
 * widgets. On each click it hands all of them, plus the clicked view, to StateValueView.decrement
 * and does no work of its own.
 */
package stateView;

import adapter.Attribute;
import adapter.Device;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public final class NumberInputClickListener implements View.OnClickListener {
    public final StateValueView stateValueView;
    public final Attribute attribute;
    /**
     * Amount passed unchanged to decrement on every click; fixed for the life of the listener.
     */
    public final double value;
    public final Device device;
    public final TextView textView;
    public final DecimalFormat format;
    public final SeekBar seekBar;

    public NumberInputClickListener(StateValueView stateValueView, Attribute attribute, double value, Device device, TextView textView, DecimalFormat format, SeekBar seekBar) {
        this.stateValueView = stateValueView;
        this.attribute = attribute;
        this.value = value;
        this.device = device;
        this.textView = textView;
        this.format = format;
        this.seekBar = seekBar;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last, after the stored values, so decrement receives the button
        // that fired along with everything captured earlier.
        this.stateValueView.decrement(this.attribute, this.value, this.device, this.textView, this.format, this.seekBar, view);
    }
}
