/*
 * Drives the send-SMS screen. The user picks a country, types a number and a message of up to 140
 * characters, and the send button issues an HTTP GET to a backend that sends the text. The price
 * per message in coins lives in coincost, which starts at 65 and is recalculated from a pricing
 * request each time the picker changes country. The send path reads that same field twice: to
 * check the balance supplied by MainActivity, and to debit the database after the backend replies
 * ok. Both requests disable sendButton and rely on toggleButton to enable it again from OkHttp's
 * background thread.
 */
package com.elvovia.sendfreetextsms.ui.home;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.hbb20.CountryCodePicker;
import com.elvovia.sendfreetextsms.MainActivity;
import com.elvovia.sendfreetextsms.R;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    public Button sendButton;
    /**
     * Copy of MainActivity's balance, read at view creation and again on each send click before
     * the coin check.
     */
    private long mBalance;

    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    /**
     * Shared by the pricing and send requests; its enqueue callbacks run off the main thread.
     */
    OkHttpClient client = new OkHttpClient();

    CountryCodePicker ccp;

    /**
     * Coins charged per SMS, written on the pricing callback thread and read on the click thread
     * and the send-response thread.
     */
    Integer coincost;

    private static String TAG="HF";

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // Default price, shown until a country change triggers a pricing request.
        coincost = 65;
        ccp = root.findViewById(R.id.ccp);
        final EditText phoneNumberET = root.findViewById(R.id.phoneNumberET);
        phoneNumberET.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        final TextView charactercountTV = root.findViewById(R.id.charactercountTV);
        final EditText messageET = root.findViewById(R.id.smsET);
        messageET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Counts characters, not SMS segments. Above 140 the counter turns red, and the
                // send click refuses such text.
                charactercountTV.setText(String.valueOf(charSequence.length()) + "/140");
                if (charSequence.length() > 140) {
                    charactercountTV.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    charactercountTV.setTextColor(getResources().getColor(android.R.color.black));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sendButton = root.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-read on every click, because purchases or rewards can change the balance
                // after the view was created.
                mBalance = ((MainActivity)getActivity()).userbalance();
                Log.e(TAG, "got mBalance: " + mBalance);

                String phoneNumber = phoneNumberET.getText().toString();
                String msg = messageET.getText().toString();

                if (msg.length() > 140) {
                    Log.e(TAG, "msg too long");
                    Snackbar.make(root, "Message is too long", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // cid and isoCode1 are only logged; validation uses the picker's ISO code instead.
                // getCountryCode returns 0 when the typed text cannot be parsed.
                int cid = getCountryCode(phoneNumber);
                Log.e(TAG, "cid: " + cid);
                String isoCode1 = GetCountryZipCode(String.valueOf(cid));
                String isoCode2 = ccp.getSelectedCountryNameCode();
                String selectedCountryCode = ccp.getSelectedCountryCodeWithPlus();
                // Prepends the picker's +code to the raw typed text, formatting characters
                // included; for example "+1" and "555-0100" give "+1555-0100".
                String fullNumber = selectedCountryCode + phoneNumber;
                Log.e(TAG, "countrycode1 and 2: " + isoCode1 + ", " + isoCode2 + ", " + selectedCountryCode + ", " + fullNumber);

                boolean isValid = isPhoneNumberValid(phoneNumber, isoCode2);
                Log.e(TAG, "isValid: " + isValid);
                if (!isValid) {
                    Snackbar.make(root, "Phone Number not Valid", Snackbar.LENGTH_LONG).show();
                } else {
                    // Compares against coincost as it stands now, while the debit below uses the
                    // value read when the response arrives.
                    if (mBalance < coincost) {
                        Snackbar.make(root, "Low Balance, Get Coins and try again.", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // Stays disabled until toggleButton runs in one of the callbacks below.
                    sendButton.setEnabled(false);
                    HttpUrl.Builder urlBuilder = HttpUrl.parse("https://sms-backend.example/sendsmsplivo").newBuilder();
                    urlBuilder.addQueryParameter("tonumber", fullNumber);
                    urlBuilder.addQueryParameter("message", msg);
                    urlBuilder.addQueryParameter("ssva", String.valueOf(true));

                    if (mAuth.getCurrentUser() != null) {
                        urlBuilder.addQueryParameter("userId", mAuth.getCurrentUser().getUid());
                    }

                    // secret
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // scrt is the MD5 hex of the current UTC hour and minute joined by "z",
                    // without zero padding. For example, 9:05 hashes "9z5", so the value changes
                    // every minute.
                    int h = cal.get(Calendar.HOUR_OF_DAY);
                    int m = cal.get(Calendar.MINUTE);
                    String secret = String.valueOf(h) + "z" + String.valueOf(m);
                    secret = getMd5Hash(secret);
                    urlBuilder.addQueryParameter("scrt", secret);

                    String url = urlBuilder.build().toString();
                    Log.e(TAG, "requesturl: " + url);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            toggleButton();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Closes the unread body and re-enables the button before throwing;
                            // the exception ends this callback on OkHttp's thread.
                            if (!response.isSuccessful()) {
                                response.close();
                                toggleButton();
                                throw new IOException("Unexpected code " + response);
                            }
                            String body = response.body().string();
                            Log.e(TAG, "server response body: " + body);
                            // Any body that contains "ok" anywhere counts as a successful send.
                            if (body.contains("ok")) {
                                Snackbar.make(root, "Message sent successfully!", Snackbar.LENGTH_SHORT).show();
                                // Debits coincost, as read at this moment, through a database
                                // transaction.
                                removeBalance(coincost);
                                // Clearing the EditText must run on the main thread; the step is
                                // skipped when the fragment is detached.
                                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageET.setText("");
                                    }
                                });
                            } else {
                                Snackbar.make(root, "Failed to send, try again later.", Snackbar.LENGTH_LONG).show();
                            }

                            // Reached for both ok and not-ok bodies, so the button is re-enabled
                            // either way.
                            toggleButton();
                        }
                    });
                }
            }
        });

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mBalance = ((MainActivity)getActivity()).userbalance();
        Log.e(TAG, "got mBalance: " + mBalance);

        // make link in TOS Text clickable
        TextView tosTV = root.findViewById(R.id.tosTV);
        tosTV.setClickable(true);
        tosTV.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the anchor into a link span, and the LinkMovementMethod set above
        // makes it respond to taps.
        String html = "By clicking 'Send' you agree with <a href='https://app-site.example/sendfreetextsms/tos.html'> Terms and Conditions </a> of this service. Your activity is logged so please don't do anything illegal.";
        tosTV.setText(Html.fromHtml(html));

        // get specific sms cost
        final TextView costTV = root.findViewById(R.id.costTV);
        costTV.setText("Cost: " + coincost + " Coins per SMS");

        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                Log.e("HF", "Selected: " + ccp.getSelectedCountryName() + ", " + ccp.getSelectedCountryNameCode());
                Snackbar.make(root, "Getting coin cost for " + ccp.getSelectedCountryName(), Snackbar.LENGTH_SHORT).show();

                // Send stays disabled while the price request is in flight; toggleButton at the
                // end of the callback re-enables it.
                sendButton.setEnabled(false);

                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://sms-backend.example/smspricingplivo").newBuilder();
                // Sends the picker's two-letter code in lower case, for example "GB" becomes "gb".
                urlBuilder.addQueryParameter("countrycode", ccp.getSelectedCountryNameCode().toLowerCase());

                String url = urlBuilder.build().toString();
                Log.e(TAG, "smspricing requesturl: " + url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        toggleButton();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            toggleButton();
                            throw new IOException("Unexpected code " + response);
                        }
                        String body = response.body().string();
                        Log.e(TAG, "server response body: " + body);
                        if (body.contains("ok")) {
                            // Takes the second comma-separated field as the price, for example
                            // "ok,0.004" gives "0.004".
                            String outprice = body.split(",")[1];
                            // A literal "null" price means the country has no price; this branch
                            // returns without reaching toggleButton at the end.
                            if (outprice.equals("null")) {
                                Snackbar.make(root, "Not possible to send to this country yet.", Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // Converts the price to coins: divide by 0.004, multiply by 20,
                            // multiply by 1.3, then truncate with the int cast. For example, 0.004
                            // gives 1.0, then 20, then 26.0, so coincost becomes 26.
                            Double sendprice = Double.valueOf(outprice) / 0.004;
                            coincost = (int) ((sendprice * 20) * 1.3);
                            Log.e("HF", "outprice, sendprice, coincost: " + outprice + ", " + sendprice + ", " + coincost);
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checks that the inflated view still contains costTV before
                                    // updating the label on the main thread.
                                    if (root.findViewById(R.id.costTV) != null)
                                        costTV.setText("Cost: " + coincost + " Coins per SMS");
                                }
                            });

                        } else {
                            Snackbar.make(root, "Failed to get sms price, try again later.", Snackbar.LENGTH_LONG).show();
                        }

                        toggleButton();
                    }
                });

            }
        });

        // Initializes the Mobile Ads SDK; the empty listener ignores the status, and the banner
        // load below does not wait for it.
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView mAdView = root.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return root;
    }

    /**
     * Returns the country calling code that libphonenumber parses from the text, or 0 when it
     * throws NumberParseException.
     */
    public int getCountryCode(String phoneNumber) {
        // This instance of PhoneNumberUtil can be reused.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        String defaultRegion = "";

        int resultCode;
        try {
            PhoneNumber phoneNum = phoneUtil.parse(phoneNumber, defaultRegion);
            resultCode = phoneNum.getCountryCode();
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            resultCode = 0;
        }
        return resultCode;
    }

    /**
     * Scans the CountryCodes string array, splitting each entry on commas, for one whose first
     * field equals CountryID after trimming. It returns that entry's second field untrimmed, so an
     * entry such as "44,GB" matched by "44" yields "GB". Returns the empty string when no entry
     * matches.
     */
    public String GetCountryZipCode(String CountryID){
        String CountryZipCode="";
        String[] rl = getResources().getStringArray(R.array.CountryCodes);
        for(int i=0;i<rl.length;i++){
            String[] g = rl[i].split(",");
            if(g[0].trim().equals(CountryID.trim())){
                CountryZipCode=g[1];
                break;
            }
        }
        return CountryZipCode;
    }

    /**
     * Subtracts amount from users/<uid>/balance in a transaction, so concurrent updates are
     * retried. A missing balance is set to 0 instead, and the result is not clamped: 100 minus 65
     * gives 35, and 30 minus 65 gives -35. Without a signed-in user only a Toast is shown.
     */
    private void removeBalance(final int amount) {
        if (mAuth.getCurrentUser() != null) {
            String userId = mAuth.getCurrentUser().getUid();
            mDatabase.child("users").child(userId).child("balance").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Long p = mutableData.getValue(Long.class);
                    if (p == null) {
                        mutableData.setValue(0);
                    } else {
                        mutableData.setValue(p - amount);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed
                    Log.e("DF", "postTransaction:onComplete:" + databaseError);
                }
            });
        } else {
            Log.e("DF", "no user there");
            Toast.makeText(getActivity(), "Failed to increase balance.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the number using isoCode as the region for input without a leading +, then returns
     * libphonenumber's isValidNumber result. Any parse failure yields false.
     */
    public boolean isPhoneNumberValid(String phoneNumber, String isoCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        boolean isValid = false;
        try {
            PhoneNumber number = phoneUtil.parse(phoneNumber, isoCode);
            isValid = phoneUtil.isValidNumber(number);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return isValid;
    }

    /**
     * Returns the lower-case hex MD5 of the text's bytes in the platform default charset, always
     * 32 characters long, or null if MD5 is unavailable.
     */
    public static String getMd5Hash(String text) {
        MessageDigest md;
        try {
            byte[] md5hash;
            md = MessageDigest.getInstance("MD5");
            md5hash = md.digest(text.getBytes());

            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so the loop
            // pads back to 32 characters; a digest whose first byte is 0x0a therefore still starts
            // with "0a".
            BigInteger bi = new BigInteger(1, md5hash);
            String result = bi.toString(16);
            while (result.length() < 32) { //40 for SHA-1
                result = "0" + result;
            }

            return result;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Only ever enables sendButton. It posts to the main thread because OkHttp callbacks call it,
     * and it does nothing once the fragment has no activity.
     */
    private void toggleButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sendButton != null) {
                        sendButton.setEnabled(true);
                    }
                }
            });
        }
    }


}
