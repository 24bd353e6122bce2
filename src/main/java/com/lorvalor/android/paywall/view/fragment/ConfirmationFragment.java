/*
 * Shows a confirmation screen with a title and description taken from the arguments, and greets
 * the signed-in user by display name when one is set. Both the done button and the close button
 * report back through OnItemSelectedListener, which the host activity must implement. onAttach
 * checks this by casting and fails with a message otherwise.
 */
package com.lorvalor.android.paywall.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.newdata.model.WpUser;

public class ConfirmationFragment extends Fragment {

    /**
     * Callback the host activity implements; onSucces is called when either button on the screen
     * is used.
     */
    public interface OnItemSelectedListener {
        void onSucces();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = "Thank you!";
        String message = "Enjoy the app";

        // The defaults apply only when there are no arguments. If arguments exist but lack a title
        // key, getString gives null, the blank check below fails, and the layout's own text stays
        // instead of Thank you!.
        Bundle args = getArguments();
        if(args != null) {
            title = args.getString("title");
            message = args.getString("description");
        }

        View mainView = inflater.inflate(R.layout.pw_confirm_main, container, false);

        TextView confirmTitle = (TextView) mainView.findViewById(R.id.confirmTitle);
        TextView confirmDesc1 = (TextView) mainView.findViewById(R.id.confirmDesc1);
        TextView customUserMessage = (TextView) mainView.findViewById(R.id.customUserMessage);

        WpUser signedInUser = PaywallService.getInstance().getLoggedInUser();
        // Personalized message with the signInUser name
        if (signedInUser != null) {
            String psUserName = signedInUser.getDisplayName();
            // A blank or whitespace-only name, such as a single space, shows no greeting and
            // leaves the message view as the layout defines it.
            if (psUserName != null && !psUserName.trim().equals("")) {
                customUserMessage.setVisibility(View.VISIBLE);
                customUserMessage.setText("Hi, " + psUserName + "!");
            }
        }

        if(title != null && !title.trim().equals("")) {
            confirmTitle.setText(title);
        }
        if(message != null && !message.trim().equals("")) {
            confirmDesc1.setText(message);
        }

        Button doneButton = (Button)mainView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // listener is set in onAttach, which runs before onCreateView, so it is in place
                // by the time a click can arrive.
                listener.onSucces();
            }
        });

        Button close = (Button)mainView.findViewById(R.id.close);
        // onTouch fires for every touch event, such as down, move and up, not just a completed
        // click, so onSucces runs only on the up event. Returning false leaves the event to
        // the button.
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    listener.onSucces();
                }
                return false;
            }
        });

        return mainView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Rethrowing with the activity's name makes a missing interface fail at attach time,
            // not at the first button press.
            listener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmationFragment.OnItemSelectedListener");
        }
    }

    private OnItemSelectedListener listener;

}
