/*
 * Lists the card devices found by a scan, one row per device with its serial and address. Rows are
 * built from a list that the caller passes in and the adapter changes in place, so the caller's
 * list and the rows always hold the same devices. A device is added only if its address is not yet
 * listed, and only then are the rows redrawn.
 */
package alreno.com.cayanhandheld;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The card devices listed in the pairing dialog, one row each with its serial and address.
 */
public class DeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's own list, not a copy, so devices added here also appear in the list the caller
     * holds.
     */
    private ArrayList<DeviceModel> data;

    DeviceAdapter(Context context, ArrayList<DeviceModel> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Adds a scanned device. A device whose address is already listed is not added again.
     */
    void addDevice(DeviceModel model) {
        // Duplicates are found by comparing addresses as strings, so two devices with the same
        // address but different serials count as one.
        for (DeviceModel device : data) {
            if (device.getDeviceIPAddress().equals(model.getDeviceIPAddress())) {
                return;
            }
        }
        data.add(model);
        // Only reached when a device was really added, so a rescan that finds only known devices
        // does not redraw the list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public DeviceModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions; nothing here asks for stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is, and both of its texts are set again below, so no text
        // from the earlier device is left over.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        DeviceModel model = data.get(position);
        ((TextView) view.findViewById(R.id.deviceSerial)).setText(model.getDeviceSerial());
        ((TextView) view.findViewById(R.id.deviceIP)).setText(model.getDeviceIPAddress());
        return view;
    }
}
