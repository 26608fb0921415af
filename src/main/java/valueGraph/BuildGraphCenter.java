/*
 * Builds a vertical attribute card, entirely in the constructor, for a range that meets at zero. A
 * header row shows the attribute name and its formatted value with unit, a bar row shows the
 * value, and a label row shows min, zero and max. The bar row holds two equal-weight horizontal
 * progress bars side by side: the left one is turned 180 degrees so it grows outward from the
 * centre for negative values, and the right one grows for positive values. The device-specific
 * bounds are read once into fields that the two percent helpers scale against, and getGraph hands
 * out the finished view.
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

public class BuildGraphCenter {

    /**
     * Root of the card; created in the constructor and returned unchanged by getGraph.
     */
    private final LinearLayout mainLayout;
    /**
     * Device-specific lower bound; its magnitude is the full scale of the mirrored negative bar,
     * and it also feeds the left label.
     */
    private final double min;
    private final double max;

    public BuildGraphCenter(Context context, Attribute mAttribute, Device mDevice) {
        // One formatter built from the attribute's pattern serves the value, min and max labels,
        // so all three round the same way.
        DecimalFormat format = new DecimalFormat(mAttribute.getFormatString());

        mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar attributeProgressBarneg = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        ProgressBar attributeProgressBarpos = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        TextView name;

        TextView title = new TextView(context);

        // Both bounds must be set before the fill step below, because calculatePercentMin and
        // calculatePercentMax divide by them.
        min = mAttribute.getMinValue(mDevice);
        max = mAttribute.getMaxValue(mDevice);

        TextView minText = new TextView(context);
        TextView maxText = new TextView(context);

        // init views
        TextView midText = new TextView(context);
        LinearLayout graphLayout = new LinearLayout(context);
        name = new TextView(context);
        LinearLayout textMinMaxMiddle = new LinearLayout(context);

        // init Layouts
        LinearLayout name_value = new LinearLayout(context);

        double value = mAttribute.getValue();

        name_value.setOrientation(LinearLayout.HORIZONTAL);

        // name View
        LinearLayout.LayoutParams paramsName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsName.setMargins(0, 0, 0, 0);
        name.setLayoutParams(paramsName);
        name.setGravity(Gravity.NO_GRAVITY);
        name.setText(mAttribute.getName());
        name.setTextColor(context.getResources().getColor(R.color.colorAttributName, null));
        name.setTextSize(12);

        // value View
        LinearLayout.LayoutParams paramstitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramstitle.setMargins(0, 0, 0, 0);
        title.setLayoutParams(paramstitle);
        title.setGravity(Gravity.END);
        title.setText(context.getString(R.string.paramterViewAttributeValue, format.format(value), mAttribute.getUnit()));
        title.setTextColor(context.getResources().getColor(R.color.colorAttributValue, null));
        title.setTextSize(12);

        //layout of name_value
        name_value.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        name_value.addView(name);
        name_value.addView(title);


        // Graph Layout View
        graphLayout.setOrientation(LinearLayout.HORIZONTAL);

        //ProgressBar Negative
        LinearLayout.LayoutParams paramsProgressBarneg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50, 1.0f);
        paramsProgressBarneg.setMargins(0, 20, 0, 0);
        attributeProgressBarneg.setLayoutParams(paramsProgressBarneg);
        attributeProgressBarneg.setProgressDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.progressbar_layout_center, null));
        attributeProgressBarneg.setMax(100);
        // Rotating by 180 degrees mirrors the bar, so its fill starts at its right end, the row's
        // centre, and grows toward the left edge.
        attributeProgressBarneg.setRotation(-180);

        //ProgressBar Positive
        LinearLayout.LayoutParams paramsProgressBarpos = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50, 1.0f);
        paramsProgressBarpos.setMargins(0, 20, 0, 0);
        attributeProgressBarpos.setLayoutParams(paramsProgressBarpos);
        attributeProgressBarpos.setProgressDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.progressbar_layout_center, null));
        // No rotation: this bar fills from its left end, the centre, toward the right edge.
        attributeProgressBarpos.setRotation(0);

        //fill ProgressBar
        if (mAttribute.getValue() > 0) {
            attributeProgressBarneg.setProgress(0);
            attributeProgressBarpos.setProgress(calculatePercentMax(mAttribute.getValue()));
        } else if (mAttribute.getValue() < 0) {
            attributeProgressBarpos.setProgress(0);
            attributeProgressBarneg.setProgress(calculatePercentMin(mAttribute.getValue()));
        } else {
            attributeProgressBarpos.setProgress(0);
            attributeProgressBarneg.setProgress(0);
        }

        //GraphLayout
        graphLayout.addView(attributeProgressBarneg);
        graphLayout.addView(attributeProgressBarpos);

        // TextMinMaxMiddle View
        LinearLayout.LayoutParams paramsmin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        minText.setLayoutParams(paramsmin);
        minText.setGravity(Gravity.START);
        minText.setText(context.getString(R.string.paramterViewAttributeValue, format.format(min), mAttribute.getUnit()));
        minText.setTextColor(context.getResources().getColor(R.color.colorHelptext, null));
        minText.setTextSize(10);

        LinearLayout.LayoutParams paramsmid = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        midText.setLayoutParams(paramsmid);
        midText.setGravity(Gravity.CENTER);
        // The centre label is fixed at zero, the point where the two bars meet, not the midpoint
        // of min and max.
        midText.setText("0 " + mAttribute.getUnit());
        midText.setTextColor(context.getResources().getColor(R.color.colorHelptext, null));
        midText.setTextSize(10);

        LinearLayout.LayoutParams paramsmax = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        maxText.setLayoutParams(paramsmax);
        maxText.setGravity(Gravity.END);
        maxText.setText(context.getString(R.string.paramterViewAttributeValue, format.format(max), mAttribute.getUnit()));
        maxText.setTextColor(context.getResources().getColor(R.color.colorHelptext, null));
        maxText.setTextSize(10);

        textMinMaxMiddle.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsLLtextlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLLtextlayout.setMargins(0, 0, 0, 10);
        textMinMaxMiddle.setLayoutParams(paramsLLtextlayout);

        textMinMaxMiddle.addView(minText);
        textMinMaxMiddle.addView(midText);
        textMinMaxMiddle.addView(maxText);

        // Rows are stacked top to bottom as header, bars, then labels.
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(name_value);
        mainLayout.addView(graphLayout);
        mainLayout.addView(textMinMaxMiddle);


    }

    /**
     * Scales the magnitude against |max| and truncates toward zero: value 33 with max 200 gives
     * 16.5, so 16. A value above max gives more than 100, and ProgressBar limits progress to its
     * bounds.
     */
    private int calculatePercentMax(double value) {
        return (int) (StrictMath.abs(value) * (100.0 / StrictMath.abs(max)));
    }

    /**
     * Same scaling against |min| for the mirrored bar: -7.5 with min -30 gives 7.5 * 100/30 = 25.
     */
    private int calculatePercentMin(double value) {
        return (int) (StrictMath.abs(value) * (100.0 / StrictMath.abs(min)));
    }

    /**
     * Returns the same layout on every call; an Android view can have only one parent, so the
     * caller should add it once.
     */
    public LinearLayout getGraph() {
        return mainLayout;
    }
}
