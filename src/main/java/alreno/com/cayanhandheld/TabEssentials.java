/*
 * Shows the essentials tab and loads the merchant name, site ID and key from static
 * SettingsActivity values into three text fields as soon as the layout is inflated.
 */
package alreno.com.cayanhandheld;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class TabEssentials extends Fragment {

    public TabEssentials() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_essentials, container, false);

        // The fields are filled here in onCreateView, before the view is attached, so they show
        // the stored values when first displayed.
        EditText merchantName = view.findViewById(R.id.merchantName);
        EditText merchantSiteID = view.findViewById(R.id.merchantSiteID);
        EditText merchantKey = view.findViewById(R.id.merchantKey);
        merchantName.setText(SettingsActivity._merchantName);
        merchantSiteID.setText(SettingsActivity._merchantSiteID);
        merchantKey.setText(SettingsActivity._merchantKey);

        return view;
    }
}
