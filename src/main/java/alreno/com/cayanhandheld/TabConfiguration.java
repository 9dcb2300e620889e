/*
 * Shows the configuration tab and fills its fields from static values held on SettingsActivity.
 * The payment-type text and the full-receipt switch are set at once in onViewCreated. The three
 * spinners get their adapters from SettingsActivity after a short delay, then select the saved
 * name that getIndex locates. The fragment only displays these values, and nothing in it writes
 * them back.
 */
package alreno.com.cayanhandheld;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

public class TabConfiguration extends Fragment {

    private Spinner spinnerTicketTypeName;
    private Spinner spinnerTerminalName;
    private Spinner spinnerDepartmentName;

    public TabConfiguration() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_configuration, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views come from the layout inflated in onCreateView, so this must run after that;
        // the text field and the switch take the stored settings directly, with no delay.
        EditText paymentType = view.findViewById(R.id.paymentType);
        spinnerTerminalName = view.findViewById(R.id.terminalName);
        spinnerDepartmentName = view.findViewById(R.id.departmentName);
        spinnerTicketTypeName = view.findViewById(R.id.ticketType);
        Switch fullReceipt = view.findViewById(R.id.fullReceipt);
        fullReceipt.setChecked(SettingsActivity.fullReceipt);
        paymentType.setText(SettingsActivity.paymentType);

        try {
            // Each spinner's adapter is attached 100 ms later through the spinner's own message
            // queue, not during this call, and the saved value is selected once it is attached.
            spinnerTicketTypeName.postDelayed(() -> {
                spinnerTicketTypeName.setAdapter(SettingsActivity.adapterTicketType);
                // An empty saved name leaves the spinner at its default position, with no search.
                if (!SettingsActivity.ticketType.isEmpty())
                    spinnerTicketTypeName.setSelection(getIndex(spinnerTicketTypeName, SettingsActivity.ticketType));
            }, 100);


            spinnerTerminalName.postDelayed(() -> {
                spinnerTerminalName.setAdapter(SettingsActivity.adapterTerminal);
                if (!SettingsActivity.terminalName.isEmpty())
                    spinnerTerminalName.setSelection(getIndex(spinnerTerminalName, SettingsActivity.terminalName));
            }, 100);


            spinnerDepartmentName.postDelayed(() -> {
                spinnerDepartmentName.setAdapter(SettingsActivity.adapterDepartment);
                if (!SettingsActivity.departmentName.isEmpty())
                    spinnerDepartmentName.setSelection(getIndex(spinnerDepartmentName, SettingsActivity.departmentName));
            }, 100);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the position of the first item whose text matches the string, ignoring case, and 0
     * when none matches, so an unknown name selects the first entry. For items "Dine In" and
     * "Takeout", the string "takeout" gives 1 and "Delivery" gives 0.
     */
    private static int getIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
