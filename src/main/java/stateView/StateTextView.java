/*
 * Horizontal row showing an attribute's name and its current value as a label taken from the
 * attribute's enumeration list.
 */
package stateView;

import adapter.Attribute;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ecs.greenviewm.R;

public class StateTextView extends LinearLayout
{
    public StateTextView(Context context, Attribute attribute)
    {
        super(context);

        this.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams attributeNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT, 3f);

        TextView attributeName = new TextView(context);
        attributeName.setLayoutParams(attributeNameLayoutParams);
        attributeName.setText(attribute.getName());
        attributeName.setTextSize(12);
        attributeName.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorAttributName, null));

        TextView attributeValue = new TextView(context);
        attributeValue.setTextSize(12);
        // The numeric value is rounded to the nearest integer and used as an index into the enum
        // list: 2.4 becomes 2 and shows the third entry. An index outside the list makes List.get
        // throw while the view is being built.
        int value = (int)Math.round(attribute.getValue());
        attributeValue.setText(attribute.getEnumList().get(value));
        attributeValue.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorAttributValue, null));

        // The row spans the parent's width and is only as tall as its text.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));

        addView(attributeName);
        addView(attributeValue);
    }
}
