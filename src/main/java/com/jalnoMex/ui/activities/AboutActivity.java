package com.jalnoMex.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.utils.AppUtils;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setDefaultNightMode is process-wide, so forcing light mode here also applies to
        // AppCompat activities created after this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.aboute_activity);

        final TextView CopyrightLabel = findViewById(R.id.copyright_label);
        final TextView BuildVersionLabel = findViewById(R.id.text_build_version);
        final TextView CodeVersionLabel = findViewById(R.id.text_code_version);
        final TextView BuildTypeLabel = findViewById(R.id.text_build_type);
        final ImageView CallDevelopBtn = findViewById(R.id.call_developer);

        // The build_version string resource is formatted with an int argument, so its placeholder
        // must accept an integer.
        BuildVersionLabel.setText(getString(R.string.build_version,
                70));

        CodeVersionLabel.setText(getString(R.string.code_version,
                "1.0"));

        BuildTypeLabel.setText("release");
        CopyrightLabel.setText(AppUtils.GetCopyRight());

        // The listener is attached only when the layout contains call_developer, so a layout
        // without it still loads.
        if(CallDevelopBtn != null)
        {
            CallDevelopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no installed app handles ACTION_VIEW for this URI, startActivity throws
                    // ActivityNotFoundException.
                    Intent developerSite = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            AddressAPI.goToCallDesigner()));
                    startActivity(developerSite);
                }
            });
        }
    }


}
