package com.quinny898.library.persistentsearch;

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
 * a logo text shown while closed and a search field shown while open. revealFromMenuItem opens it,
 * hideCircularly hides it, clearSearchable() clears the field (the box keeps no searchable items).
 * The listener hears it opened, closed by its back button, the term changed and submitted.
 */
public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String term);

        void onResultClick(SearchResult result);
    }

    private final TextView logo;
    private final EditText search;
    private SearchListener listener;
    private boolean open;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TextView back = new TextView(context);
        back.setText("\u2190");
        back.setPadding(24, 24, 24, 24);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSearchClosed();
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
                if (open && listener != null) listener.onSearchTermChanged(s.toString());
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) listener.onSearch(v.getText().toString());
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

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public boolean getSearchOpen() {
        return open;
    }

    /** Clears the search field; the box keeps no searchable items. */
    public void clearSearchable() {
        search.setText("");
    }

    /** Opens the box over the action bar, from the menu item with this id. */
    public void revealFromMenuItem(int menuItemId, Activity activity) {
        setVisibility(VISIBLE);
        logo.setVisibility(GONE);
        search.setVisibility(VISIBLE);
        search.requestFocus();
        open = true;
        if (listener != null) listener.onSearchOpened();
    }

    /** Hides the box. */
    public void hideCircularly(Activity activity) {
        open = false;
        search.setVisibility(GONE);
        logo.setVisibility(VISIBLE);
        setVisibility(GONE);
    }
}
