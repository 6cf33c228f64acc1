/*
 * Shows the user's name, address, phone and email, and opens ProfileEditFragment in
 * profile_container to edit them. The values sit in static fields shared by every instance; the
 * nested setData constructor overwrites all six from outside. setPrefData fills any missing or
 * empty values from shared preferences, and setTextToEdits copies them into the views and shows
 * their rows. setVisibility then hides each row whose text is empty. onCreate loads the values,
 * and onResume shows them and then tops up any still-empty ones from preferences.
 */
package com.jalnoMex.ui.activities.user;

import static com.jalnoMex.utils.AppUtils.getSharedPreferencesStr;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalnoMex.R;
import com.jalnoMex.data.UserInfo;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView edit;
    private ImageView back;
    private FrameLayout profileFrameLayout;
    /**
     * Its constructor writes all six static profile fields. The next onResume shows them, provided
     * the last name, first name, middle name, phone and email are non-null.
     */
    public static class setData{
      public setData(String lastNameData,
                     String firstNameData,
                     String middleNameData,
                     String adresData,
                     String phoneData,
                     String emailData){
          mLastName=lastNameData;
          mFirstName=firstNameData;
          mMiddleName=middleNameData;
          mAdres=adresData;
          mPhone=phoneData;
          mEmail=emailData;
      }
    }
    private TextView fio,adr,nomer,mail,stAdr,stNomer,stMail;
    private View split1,split2,split3;
    /**
     * Static, so the values outlive this activity and are shared with the next instance.
     */
    private static String mLastName,mFirstName,mMiddleName,mAdres,mPhone,mEmail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_fragment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        edit = findViewById(R.id.profile_edit);
        back = findViewById(R.id.back);
        profileFrameLayout=findViewById(R.id.profile_container);
        fio=findViewById(R.id.profile_fio);
        adr=findViewById(R.id.profile_adr);
        nomer=findViewById(R.id.profile_phone);
        mail=findViewById(R.id.profile_email);
        stAdr=findViewById(R.id.profile_staticTxt);
        stNomer=findViewById(R.id.profile_statictxtphone);
        stMail=findViewById(R.id.profile_statictxtemail);
        split1=findViewById(R.id.split1);
        split2=findViewById(R.id.split2);
        split3=findViewById(R.id.split3);
        edit.setOnClickListener(this);
        back.setOnClickListener(this);
        // The initial name comes from UserInfo; onResume replaces it once the static name fields
        // are all set.
        fio.setText(UserInfo.getUserfio());
        // A stored phone makes its row visible even when the string is empty; setVisibility below
        // hides it again in that case.
        if(getSharedPreferencesStr(this,"phone")!=null) {
            split2.setVisibility(View.VISIBLE);
            stNomer.setVisibility(View.VISIBLE);
            nomer.setVisibility(View.VISIBLE);
            nomer.setText(getSharedPreferencesStr(this,"phone"));
        }
        if(getSharedPreferencesStr(this,"email")!=null) {
            split3.setVisibility(View.VISIBLE);
            stMail.setVisibility(View.VISIBLE);
            mail.setVisibility(View.VISIBLE);
            mail.setText(getSharedPreferencesStr(this,"email"));
        }
        setPrefData();
        setVisibility();

    }

    @Override
    public void onResume() {
        super.onResume();
        setTextToEdits();
        setPrefData();
        setVisibility();
    }

    /**
     * Only hides rows and never shows them; onCreate and setTextToEdits make rows visible.
     */
    private void setVisibility(){
        if (adr.getText().toString().isEmpty()){
            split1.setVisibility(View.GONE);
            stAdr.setVisibility(View.GONE);
            adr.setVisibility(View.GONE);
        }
        if (nomer.getText().toString().isEmpty()){
            split2.setVisibility(View.GONE);
            stNomer.setVisibility(View.GONE);
            nomer.setVisibility(View.GONE);
        }
        if (mail.getText().toString().isEmpty()){
            split3.setVisibility(View.GONE);
            stMail.setVisibility(View.GONE);
            mail.setVisibility(View.GONE);
        }
    }
    private void setTextToEdits(){
        // Only when all five of these fields are non-null are the views updated; otherwise they
        // keep their current text.
        if(mLastName != null && mFirstName != null && mMiddleName != null && mPhone != null && mEmail != null) {
            try {
                // For example, last name "L", first name "F" and middle name "" give "L F"; a
                // middle name "M" gives "L F M".
                if (mMiddleName.isEmpty()){
                    fio.setText(mLastName+" "+mFirstName);
                }else{
                    fio.setText(mLastName + " " + mFirstName + " " + mMiddleName);
                }
                if(!mAdres.isEmpty()) {
                    split1.setVisibility(View.VISIBLE);
                    stAdr.setVisibility(View.VISIBLE);
                    adr.setVisibility(View.VISIBLE);
                }
                if(!mPhone.isEmpty()) {
                    split2.setVisibility(View.VISIBLE);
                    stNomer.setVisibility(View.VISIBLE);
                    nomer.setVisibility(View.VISIBLE);
                }
                if(!mEmail.isEmpty()) {
                    split3.setVisibility(View.VISIBLE);
                    stMail.setVisibility(View.VISIBLE);
                    mail.setVisibility(View.VISIBLE);
                }
                // The texts are set after visibility, so an empty value can leave its row shown
                // until setVisibility hides it in onResume.
                adr.setText(mAdres);
                nomer.setText(mPhone);
                mail.setText(mEmail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.profile_edit) {
            // The container is shown before the fragment is placed in it; onBackPressed hides it
            // again.
            profileFrameLayout.setVisibility(View.VISIBLE);
            Bundle profileInfo=new Bundle();
            // Only non-empty fields are passed, so the edit fragment receives no key at all for a
            // blank field.
            if(!fio.getText().toString().isEmpty())
                profileInfo.putString("fio",fio.getText().toString());
            if (!adr.getText().toString().isEmpty())
                profileInfo.putString("adr",adr.getText().toString());
            if (!mail.getText().toString().isEmpty())
                profileInfo.putString("mail",mail.getText().toString());
            if (!nomer.getText().toString().isEmpty())
                profileInfo.putString("nomer",nomer.getText().toString());
            changeFragment(new ProfileEditFragment(),profileInfo,"");
        }
    }
    /**
     * addToBackStack lets Back remove the edit fragment before it finishes the activity; a null
     * bundle leaves the fragment's arguments unchanged.
     */
    private void changeFragment(Fragment newFragment, Bundle bundle,String fragName) {
    if(bundle!=null)
    {
        newFragment.setArguments(bundle);
    }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .addToBackStack(fragName)
                .replace(R.id.profile_container,newFragment)
                .commit();
    }
    @Override
    public void onBackPressed(){
        // The container is hidden on every Back press, then super either pops the edit fragment or
        // finishes the activity.
        profileFrameLayout.setVisibility(View.GONE);
        super.onBackPressed();
    }
    /**
     * If every checked field is non-null, only the empty ones are reloaded from preferences. For
     * example, with mPhone "" only "phone" is read again. If any is null, all six are reloaded,
     * which may set them to null.
     */
    private void setPrefData(){
        try {
            if(mLastName != null && mFirstName != null && mMiddleName != null && mPhone != null && mEmail != null) {
                if (mFirstName.isEmpty())
                    mFirstName = getSharedPreferencesStr(this, "firstName");
                if (mLastName.isEmpty())
                    mLastName = getSharedPreferencesStr(this, "lastName");
                if (mMiddleName.isEmpty())
                    mMiddleName = getSharedPreferencesStr(this, "middleName");
                if (mAdres.isEmpty())
                    mAdres = getSharedPreferencesStr(this, "adres");
                if (mPhone.isEmpty())
                    mPhone = getSharedPreferencesStr(this, "phone");
                if (mEmail.isEmpty())
                    mEmail = getSharedPreferencesStr(this, "email");
            }else {
                mFirstName = getSharedPreferencesStr(this, "firstName");
                mLastName = getSharedPreferencesStr(this, "lastName");
                mMiddleName = getSharedPreferencesStr(this, "middleName");
                mAdres = getSharedPreferencesStr(this, "adres");
                mPhone = getSharedPreferencesStr(this, "phone");
                mEmail = getSharedPreferencesStr(this, "email");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
