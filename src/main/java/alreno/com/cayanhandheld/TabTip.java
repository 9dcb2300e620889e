/*
 * Shows the tip settings tab: a switch that shows or hides the tip-type field and the tip list,
 * and a list of numeric tip fields that grows or shrinks one line at a time. onViewCreated reads
 * the stored switch state, tip type and tip string from SettingsActivity, then rebuilds the list
 * through addLine. addLine and removeLine keep the static editTextList, numberOfLines and the
 * enabled state of both buttons in step, and adding stops once four fields exist.
 */
package alreno.com.cayanhandheld;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TabTip extends Fragment {

    /**
     * Static, so it outlives each fragment instance and can be read without one; it holds the
     * current fields in display order, with the last one added at the end.
     */
    @SuppressLint("StaticFieldLeak")
    public static final List<EditText> editTextList = new ArrayList<>();
    /**
     * Starts at 3, so the first added field gets view ID 4; it rises by one for each added line
     * and falls by one for each removed line.
     */
    public int numberOfLines = 3;
    private LinearLayout tipsLayout;
    private Button addButton, removeButton;
    private EditText tipType;
    private TextView tipTypeText;
    private LinearLayout tabTipMain;

    public TabTip() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_tip, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addButton = view.findViewById(R.id.add_button);
        removeButton = view.findViewById(R.id.remove_button);
        tipsLayout = view.findViewById(R.id.tipsLayout);
        Switch isTipOK = view.findViewById(R.id.isTipOK);
        tipType = view.findViewById(R.id.tipType);
        tipTypeText = view.findViewById(R.id.tipTypeText);
        tabTipMain = view.findViewById(R.id.tabTipMain);
        isTipOK.setChecked(SettingsActivity.isTipOK);
        tipType.setText(SettingsActivity.tipType);

        // The initial visibility copies the stored setting, and the listener below applies the
        // same rule when the switch changes; that listener changes only visibility.
        if (SettingsActivity.isTipOK) {
            tipType.setVisibility(View.VISIBLE);
            tipTypeText.setVisibility(View.VISIBLE);
            tabTipMain.setVisibility(View.VISIBLE);
        } else {
            tipTypeText.setVisibility(View.GONE);
            tipType.setVisibility(View.GONE);
            tabTipMain.setVisibility(View.GONE);
        }

        isTipOK.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        tipType.setVisibility(View.VISIBLE);
                        tipTypeText.setVisibility(View.VISIBLE);
                        tabTipMain.setVisibility(View.VISIBLE);
                    } else {
                        tipTypeText.setVisibility(View.GONE);
                        tipType.setVisibility(View.GONE);
                        tabTipMain.setVisibility(View.GONE);
                    }
                }
        );

        addButton.setOnClickListener(v -> addLine(""));

        removeButton.setOnClickListener(v -> removeLine());

        // Cleared first because the list is static and may still hold fields from a view created
        // earlier.
        editTextList.clear();

        // Saved tips are stored as a single "||"-separated string
        if (!SettingsActivity.tipsList.equals("")) {
            // Pattern.quote is needed because split takes a regex, and an unquoted "||" would
            // match the empty string and split between every character. For "10||15||20" this adds
            // three fields showing 10, 15 and 20.
            String[] strList = SettingsActivity.tipsList.split(Pattern.quote("||"));
            for (String aStrList : strList) addLine(aStrList);
        }

        // With no saved tips, addLine never ran to set the remove button, so it is disabled here.
        if (editTextList.size() == 0) removeButton.setEnabled(false);
    }


    /**
     * True for large and extra-large screens: the size bits of screenLayout are masked out and
     * compared with the large size constant, which is ordered below the extra-large one.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void addLine(String _number) {
        EditText editText = new EditText(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        Resources r = getActivity().getResources();
        // Converts density-independent pixels to pixels for this screen and truncates the result;
        // for example, 32 dp at a density of 2.0 gives 64 px. Tablets get double the margins.
        int horMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet(getActivity()) ? 64 : 32, r.getDisplayMetrics());
        int vMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet(getActivity()) ? 8 : 4, r.getDisplayMetrics());
        int drawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        params.setMargins(horMargin, 0, horMargin, vMargin);
        editText.setLayoutParams(params);
        editText.setText(_number);
        editText.setEms(10);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            editText.setLetterSpacing((float) 0.02);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            editText.setTextColor(getActivity().getColor(R.color.button_gray));
        else
            //noinspection deprecation
            editText.setTextColor(getResources().getColor(R.color.button_gray));

        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet(getActivity()) ? 13 : 10);
        editText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edittext_rounded));
        // IDs follow numberOfLines, so a field added after a removal reuses the ID of the removed
        // one.
        editText.setId(numberOfLines + 1);
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_monetization_on_red_24dp, 0, 0, 0);
        editText.setCompoundDrawablePadding(drawablePadding);

        tipsLayout.addView(editText);
        editTextList.add(editText);
        numberOfLines++;

        // Reaching four fields disables adding, and any field enables removing.
        if (editTextList.size() == 4) addButton.setEnabled(false);
        if (editTextList.size() > 0) removeButton.setEnabled(true);
    }

    public void removeLine() {
        // Removes the newest field from both the layout and the list so the two stay matched; with
        // an empty list, only the button states are updated.
        if (editTextList.size() > 0) {
            EditText lastItem = editTextList.get(editTextList.size() - 1);
            tipsLayout.removeView(lastItem);
            editTextList.remove(editTextList.size() - 1);
            numberOfLines--;
        }
        if (editTextList.size() < 4)
            addButton.setEnabled(true);

        if (editTextList.size() == 0)
            removeButton.setEnabled(false);
    }
}
