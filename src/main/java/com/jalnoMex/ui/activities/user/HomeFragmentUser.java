/*
 * Shows a static home screen: the home layout is inflated and its text view gets a fixed greeting
 * with a blank line between its two parts, while the resume and click handlers add nothing.
 */
package com.jalnoMex.ui.activities.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;

public class HomeFragmentUser extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // With a null parent, layout parameters on the layout's root element are not applied.
        View root = inflater.inflate(R.layout.fragment_home, null);
        TextView textView = root.findViewById(R.id.text_home);
        textView.setText("ЧистоГрад \n\nДелаем мир чище");
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
    }
}
