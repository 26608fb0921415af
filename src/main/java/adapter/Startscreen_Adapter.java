/*
 * Feeds an Android list view with one vertical card for each device in the given list. Each card
 * starts with a header showing the device name and slave ID. Below the header it adds one view for
 * each attribute flagged for the overview, and the attribute's display type decides which view
 * class is used.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ecs.greenviewm.R;

import java.util.ArrayList;

import stateView.ButtonsView;
import stateView.StateTextView;
import stateView.StateValueView;

import valueGraph.BuildGraphCenter;
import valueGraph.BuildGraphLeftRightWarning;
import valueGraph.BuildGraphLeftWarning;
import valueGraph.BuildGraphRightWarning;
import valueGraph.BuildGraphRightWarningExtreme;

// Listenansicht für die Startseite
public class Startscreen_Adapter extends BaseAdapter {
    /**
     * Held by reference, not copied; getCount and getView read it at the moment they are called.
     */
    private final ArrayList<Device> aktuDevicesOnBusList;
    private final Context m_context;

    public Startscreen_Adapter(Context context, ArrayList<Device> aktuDevicesOnBusList) {
        this.m_context = context;
        this.aktuDevicesOnBusList = aktuDevicesOnBusList;

    }
    @Override
    public int getCount() {
        return aktuDevicesOnBusList.size();
    }

    @Override
    public Object getItem(int position) {
        return aktuDevicesOnBusList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the ID, so an ID belongs to a place in the list rather than
        // to a particular device.
        return position;
    }
    // jedes Attribut darstellen
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cleared and refilled instead of rebuilt. The cast relies on
        // convertView having come from this method, which only returns LinearLayouts.
        LinearLayout layout = (LinearLayout) convertView;

        if (layout != null) {
            layout.removeAllViews();
        } else {
            layout = new LinearLayout(m_context);
        }
        Device device = this.aktuDevicesOnBusList.get(position);

        // Eigenschaften definieren und einfügen
        TextView deviceView = new TextView(m_context);
        // R.string.deviceOverviewDeviceHead is filled with the device name and its slave ID as
        // format arguments.
        deviceView.setText(m_context.getString(R.string.deviceOverviewDeviceHead, device.getDeviceName(), device.getSlaveID()));
        deviceView.setTextSize(14);
        deviceView.setTextColor(m_context.getResources().getColor(R.color.text, null));

        deviceView.setGravity(Gravity.CENTER);
        deviceView.setBackgroundColor(m_context.getResources().getColor(R.color.actionBar, null));

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // setMargins takes pixels, so this leaves a 10-pixel gap below the header.
        params.setMargins(0, 0, 0, 10);

        deviceView.setLayoutParams(params);

        layout.addView(deviceView);
        // jedes Attribute ausgeben
        for (Attribute attribute : device.getAttributeList()) {
            // Attributes without the overview flag are skipped, and a display type that matches no
            // case adds nothing, so the card simply has fewer rows.
            if (!attribute.isDisplayInOverview()) continue;

            switch (attribute.getDisplayType()) {
                case "BuildGraphCenter": {
                    // The graph builders get both the attribute and the device, while
                    // StateTextView below gets only the attribute.
                    layout.addView(new BuildGraphCenter(m_context, attribute, device).getGraph());
                    break;
                }
                case "BuildGraphLeftWarning": {
                    layout.addView(new BuildGraphLeftWarning(m_context, attribute, device).getGraph());
                    break;
                }
                case "BuildGraphLeftRightWarning": {
                    layout.addView(new BuildGraphLeftRightWarning(m_context, attribute, device).getGraph());
                    break;
                }
                case "BuildGraphRightWarning": {
                    layout.addView(new BuildGraphRightWarning(m_context, attribute, device).getGraph());
                    break;
                }
                case "BuildGraphRightWarningExtreme": {
                    layout.addView(new BuildGraphRightWarningExtreme(m_context, attribute, device).getGraph());
                    break;
                }
                case "StateTextView": {
                    layout.addView(new StateTextView(m_context, attribute));
                    break;
                }
                case "StateValueView": {
                    layout.addView(new StateValueView(m_context, attribute, device));
                    break;
                }
                case "Button": {
                    layout.addView(new ButtonsView(m_context, attribute, device));
                    break;
                }
            }
        }

        // Orientation, background and padding are set on every call, so a new layout and a
        // recycled one end up looking the same.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.border_layout);
        Resources r = m_context.getResources();
        // At density 2.0 this gives 40, 0, 40, 40 pixels.
        float paddingLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        float paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        float paddingRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        float paddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        layout.setPadding(Math.round(paddingLeft), Math.round(paddingTop), Math.round(paddingRight), Math.round(paddingBottom));

        return layout;
    }

}
