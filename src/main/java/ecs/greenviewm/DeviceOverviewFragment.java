/*
 * Shows the devices currently on the bus in a list and opens the device screen for whichever entry
 * is tapped. Once the layout is inflated, onViewCreated binds the list view to an adapter over
 * SynchronizeRegisterValues' device list. Each tap passes the row position to DeviceView as an
 * intent extra, so that activity must read the same list to find the device.
 */
package ecs.greenviewm;

import adapter.Startscreen_Adapter;
import adapter.SynchronizeRegisterValues;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class DeviceOverviewFragment extends Fragment {

    public ListView startListView;

    public Startscreen_Adapter startAdapter;

    public DeviceOverviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        startListView = view.findViewById(R.id.startscreen_listView);
        // The list position is used directly as the index into the device list, so rows must stay
        // in the same order as that list.
        startListView.setOnItemClickListener((parent, itemView, position, id) -> switchToDeviceView(position));

        // The adapter is built once per view creation from the list returned at this moment.
        startAdapter = new Startscreen_Adapter(getActivity(), SynchronizeRegisterValues.getActualDevicesOnBusList());
        startListView.setAdapter(startAdapter);

    }

    //Startet Device Activity fuer das Angewaehlte Geraet
    public void switchToDeviceView(int position) {
        Intent intent = new Intent(getActivity(), DeviceView.class);
        // DeviceView reads this key to pick the device from the shared list; both sides must use
        // the same string.
        intent.putExtra("actualDevicesOnBusListPosition",position);
        startActivity(intent);
    }

}
