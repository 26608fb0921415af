/*
 * Builds a vertical attribute card in the constructor, with one full-width progress bar showing
 * where the attribute's value lies between the device-specific minimum and maximum. A header row
 * holds the name on the left and the formatted value with its unit on the right. A label row under
 * the bar gives min, midpoint and max. The bounds are read once into fields for calculatePercent,
 * and getGraph hands back the assembled layout.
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

public class BuildGraphLeftWarning {

    /**
     * Root of the card; getGraph returns this same object.
     */
    private final LinearLayout mainLayout;
    private final double min;
    private final double max;

    public BuildGraphLeftWarning(Context context, Attribute mAttribute, Device mDevice) {
        DecimalFormat format = new DecimalFormat(mAttribute.getFormatString());

        mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Set here, before the bar is filled, because calculatePercent divides by their
        // difference.
        min = mAttribute.getMinValue(mDevice);
        max = mAttribute.getMaxValue(mDevice);

        TextView name;
        ProgressBar attributeProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        TextView title = new TextView(context);



        TextView minText = new TextView(context);
        TextView maxText = new TextView(context);

        // init views
        TextView midText = new TextView(context);
        LinearLayout graphLayout = new LinearLayout(context);
        name = new TextView(context);
        LinearLayout textMinMaxMiddle = new LinearLayout(context);


        // init Layouts
        LinearLayout name_value = new LinearLayout(context);

        // Read once for the header text; the bar fill below calls getValue again.
        double value = mAttribute.getValue();


        name_value.setOrientation(LinearLayout.HORIZONTAL);

        // name View
        LinearLayout.LayoutParams paramsName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        name.setLayoutParams(paramsName);
        name.setGravity(Gravity.START);
        name.setText(mAttribute.getName());
        name.setTextColor(context.getResources().getColor(R.color.colorAttributName, null));
        name.setTextSize(12);

        // value View
        LinearLayout.LayoutParams paramstitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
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

        //ProgressBar
        LinearLayout.LayoutParams paramsProgressBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
        paramsProgressBar.setMargins(0, 20, 0, 2);
        attributeProgressBar.setLayoutParams(paramsProgressBar);
        // The left-variant drawable is the only difference from the left-right and right-only
        // cards; scaling and labels are the same.
        attributeProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.progressbar_layout_left, null));
        attributeProgressBar.setMax(100);
        // Example: min 20, max 120 and value 45 give 25 * 1 = 25.
        attributeProgressBar.setProgress(calculatePercent(mAttribute.getValue()));

        //GraphLayout
        graphLayout.addView(attributeProgressBar);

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
        // Midpoint of the range: min -50 and max 150 give 100 - 50 = 50.
        midText.setText(context.getString(R.string.paramterViewAttributeValue, format.format(((max - min) / 2 + min)), mAttribute.getUnit()));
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
        textMinMaxMiddle.setLayoutParams(paramsLLtextlayout);

        textMinMaxMiddle.addView(minText);
        textMinMaxMiddle.addView(midText);
        textMinMaxMiddle.addView(maxText);

        // Replaces the initial MATCH_PARENT params, so the card wraps its rows in height and keeps
        // a 15-pixel bottom margin.
        LinearLayout.LayoutParams paramsmainlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsmainlayout.setMargins(0, 0, 0, 15);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(paramsmainlayout);
        mainLayout.addView(name_value);
        mainLayout.addView(graphLayout);
        mainLayout.addView(textMinMaxMiddle);

    }

    /**
     * Linear map to 0..100, truncating toward zero: min 0, max 3 and value 1 give 33.33, so 33.
     * Out-of-range values give progress below 0 or above 100, which ProgressBar limits to its
     * bounds. With max equal to min the factor is infinite: a value equal to min yields NaN, which
     * casts to 0, and a larger value casts to Integer.MAX_VALUE.
     */
    private int calculatePercent(double currentValue) {
        return (int) ((currentValue - min) * (100.0 / (max - min)));
    }

    /**
     * Same layout on every call; add it to one parent only.
     */
    public LinearLayout getGraph() {
        return mainLayout;
    }



}
