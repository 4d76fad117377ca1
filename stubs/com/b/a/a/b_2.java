package com.b.a.a;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the persistent search box library (it can't be had here): a bar with a back button,
 * a logo text shown while closed and a search field shown while open. a(int, Activity) opens it
 * (from a menu item), a(Activity) hides it, e() clears the field. The listener hears it opened
 * (a()), closed by its back button (b()), the term changed (a(String)) and submitted (b(String)).
 */
public class b_2 extends LinearLayout {

    public interface d {
        void a();

        void b();

        void a(String term);

        void b(String term);

        void a(c_2 result);
    }

    private final TextView logo;
    private final EditText search;
    private d listener;
    private boolean open;

    public b_2(Context context) {
        this(context, null);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TextView back = new TextView(context);
        back.setText("\u2190");
        back.setPadding(24, 24, 24, 24);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.b();
            }
        });
        logo = new TextView(context);
        search = new EditText(context);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setVisibility(GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (open && listener != null) listener.a(s.toString());
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) listener.b(v.getText().toString());
                return true;
            }
        });
        LayoutParams fill = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(back);
        addView(logo, fill);
        addView(search, new LayoutParams(fill));
    }

    public void setLogoText(String text) {
        logo.setText(text);
        search.setHint(text);
    }

    public void setSearchListener(d listener) {
        this.listener = listener;
    }

    public boolean getSearchOpen() {
        return open;
    }

    /** Clears the search field. */
    public void e() {
        search.setText("");
    }

    /** Opens the box over the action bar, from the menu item with this id. */
    public void a(int menuItemId, Activity activity) {
        setVisibility(VISIBLE);
        logo.setVisibility(GONE);
        search.setVisibility(VISIBLE);
        search.requestFocus();
        open = true;
        if (listener != null) listener.a();
    }

    /** Hides the box. */
    public void a(Activity activity) {
        open = false;
        search.setVisibility(GONE);
        logo.setVisibility(VISIBLE);
        setVisibility(GONE);
    }
}
