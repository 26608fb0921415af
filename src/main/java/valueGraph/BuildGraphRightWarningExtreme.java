/*
 * Builds an Android view group that shows one attribute of a device as a labelled horizontal bar.
 * It has three rows: a header with the attribute name and its formatted value and unit, a progress
 * bar filled by where the value lies between the device's minimum and maximum, and a scale with
 * minimum, midpoint and maximum labels. All the building happens in the constructor, which sets
 * min and max before it calls calculatePercent. getGraph then hands the finished layout to the
 * caller to place in its own view hierarchy.
 */
package valueGraph;

import adapter.Attribute;
import adapter.Device;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ecs.greenviewm.R;

import java.text.DecimalFormat;

public class BuildGraphRightWarningExtreme {

    /**
     * Read once from the attribute for the given device; calculatePercent and the scale labels
     * both rely on these being set first.
     */
    private final double min, max;
    private final LinearLayout mainLayout;

    public BuildGraphRightWarningExtreme (Context con, Attribute attribute, Device device) {

        // The attribute's pattern formats the current value and all three scale labels, so they
        // share one number style.
        DecimalFormat formatString = new DecimalFormat(attribute.getFormatString());

        mainLayout = new LinearLayout(con);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                min = attribute.getMinValue(device);
                max = attribute.getMaxValue(device);

                ProgressBar pgrBarValue;

                TextView txtNameValue = new TextView(con);
                TextView txtActualValue = new TextView(con);
                TextView txtMinValue = new TextView(con);
                TextView txtMiddleValue = new TextView(con);
                TextView txtMaxValue = new TextView(con);

                LinearLayout pgrBarLayout = new LinearLayout(con);
                LinearLayout txtValueLayout = new LinearLayout(con);
                LinearLayout txtScaleLayout = new LinearLayout(con);

                LinearLayout.LayoutParams layoutparams;

                // MIDDLE is half the span, not the midpoint itself; for min 10 and max 30 it is
                // 10, and MIDDLE_VALUE is 20.
                final double MIDDLE = (max - min) / 2;
                final double MIDDLE_VALUE = min + MIDDLE;



                // Weight 1 on both header texts splits the row's spare width evenly, so the name
                // sits left and the value right.
                layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                txtNameValue.setLayoutParams(layoutparams);
                txtNameValue.setGravity(Gravity.START);
                txtNameValue.setText(attribute.getName());
                txtNameValue.setTextColor(con.getResources().getColor(R.color.colorAttributName, null));
                txtNameValue.setTextSize(12);

                layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                txtActualValue.setLayoutParams(layoutparams);
                txtActualValue.setGravity(Gravity.END);
                txtActualValue.setText(con.getString(R.string.paramterViewAttributeValue, formatString.format(attribute.getValue()), attribute.getUnit()));
                txtActualValue.setTextColor(con.getResources().getColor(R.color.colorAttributValue, null));
                txtActualValue.setTextSize(12);

                layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                txtValueLayout.setLayoutParams(layoutparams);
                txtValueLayout.addView(txtNameValue);
                txtValueLayout.addView(txtActualValue);
                txtValueLayout.setOrientation(LinearLayout.HORIZONTAL);


                // Passing the horizontal style attribute draws a filled bar instead of the default
                // spinning indicator; the height of 50 and the margins are raw pixels.
                pgrBarValue = new ProgressBar(con, null, android.R.attr.progressBarStyleHorizontal);
                layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
                layoutparams.setMargins(0, 20, 0, 2);
                pgrBarValue.setLayoutParams(layoutparams);
                pgrBarValue.setProgressDrawable(ResourcesCompat.getDrawable(con.getResources(), R.drawable.progressbar_layout_right_extreme, null));
                // A maximum of 100 lets calculatePercent's result be used directly as the fill
                // level.
                pgrBarValue.setMax(100);
                pgrBarValue.setProgress(calculatePercent(attribute.getValue()));
                pgrBarLayout.addView(pgrBarValue);
                pgrBarLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Three equally weighted labels put min, midpoint and max under the left, centre
                // and right of the bar.
                layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                txtMinValue.setLayoutParams(layoutparams);
                txtMinValue.setGravity(Gravity.START);
                txtMinValue.setText(con.getString(R.string.paramterViewAttributeValue, formatString.format(min), attribute.getUnit()));
                txtMinValue.setTextColor(con.getResources().getColor(R.color.colorHelptext, null));
                txtMinValue.setTextSize(10);

                layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                txtMiddleValue.setLayoutParams(layoutparams);
                txtMiddleValue.setGravity(Gravity.CENTER);
                txtMiddleValue.setText(con.getString(R.string.paramterViewAttributeValue, formatString.format(MIDDLE_VALUE), attribute.getUnit()));
                txtMiddleValue.setTextColor(con.getResources().getColor(R.color.colorHelptext, null));
                txtMiddleValue.setTextSize(10);

                layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                txtMaxValue.setLayoutParams(layoutparams);
                txtMaxValue.setGravity(Gravity.END);
                txtMaxValue.setText(con.getString(R.string.paramterViewAttributeValue, formatString.format(max), attribute.getUnit()));
                txtMaxValue.setTextColor(con.getResources().getColor(R.color.colorHelptext, null));
                txtMaxValue.setTextSize(10);

        txtScaleLayout.setOrientation(LinearLayout.HORIZONTAL);
        txtScaleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        txtScaleLayout.addView(txtMinValue);
        txtScaleLayout.addView(txtMiddleValue);
        txtScaleLayout.addView(txtMaxValue);

        //Main Layout
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves 15 pixels below the whole graph, outside its three rows.
        layoutparams.setMargins(0, 0, 0, 15);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(layoutparams);
        mainLayout.addView(txtValueLayout);
        mainLayout.addView(pgrBarLayout);
        mainLayout.addView(txtScaleLayout);

    }

    /**
     * Maps value linearly onto 0..100: a factor of 100/(max-min) times the offset from min, then
     * truncated toward zero by the cast. For min 10, max 30 and value 25, the factor is 5 and the
     * offset 15, giving 75. Values outside the range give results below 0 or above 100, which
     * setProgress clamps to the bar's range. If max equals min the factor is infinite, so the cast
     * gives Integer.MAX_VALUE above min, 0 at min (NaN) and Integer.MIN_VALUE below.
     */
    private int calculatePercent (double value) {
        double percent = 100 / (max - min);
        double percentValue = (value - min) * percent;
        return (int) percentValue;
    }

    /**
     * Returns the one layout built by the constructor; every call gives the same instance.
     */
    public LinearLayout getGraph () {
        return mainLayout;
    }
}
