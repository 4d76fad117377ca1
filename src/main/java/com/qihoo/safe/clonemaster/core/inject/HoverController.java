package com.qihoo.safe.clonemaster.core.inject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.safe.clonemaster.core.ResourceIds;

/**
 * Responsible for creating the content that appears within a Hover menu.
 */
public class HoverController extends io.mattcarroll.hover.h {

	private io.mattcarroll.hover.h.a_2 tab;
	private Context context;

	/**
	 * Creates the single tab with its head view and content.
	 * @param context a context
	 */
	public HoverController(Context context) {
		this.context = context;
		// The tab id "single" is what a(b_2) compares against through tab.a().
		tab = new io.mattcarroll.hover.h.a_2(new io.mattcarroll.hover.h.b_2("single"), createHeadView(), createContent());
	}

	private io.mattcarroll.hover.b_2 createContent() {
		return new io.mattcarroll.hover.b_2() {

			EventSettingsView contentView;

			@NonNull
			@Override
			public View a() {
				// The view is inflated once and reused, so c() and d() require a() to have run
				// first or contentView is null.
				if (contentView == null) {
					contentView = (EventSettingsView) LayoutInflater.from(context).inflate(ResourceIds.layout.event_controller_layout, null);
				}
				return contentView;
			}

			@Override
			public boolean b() {
				return false;
			}

			@Override
			public void c() {
				contentView.setVisibility(View.VISIBLE);
				contentView.loadEvents();
			}

			@Override
			public void d() {
				contentView.setVisibility(View.GONE);
				// Hides the view and stops any pending load; cancelLoad also detaches the pager's
				// adapter.
				contentView.cancelLoad();
			}
		};
	}


	/**
	 * Creates the head view of the tab, which appears in the Hover menu.
	 * @return a view
	 */
	private View createHeadView() {
		ImageView headView = new ImageView(context);
		headView.setImageResource(ResourceIds.drawable.controller_widget_head);
		headView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return headView;
	}

	/**
	 * The ID of this content set.
	 * @return the id
	 */
	@Override
	public String a() {
		return "single";
	}

	/**
	 * The number of tabs in this content.
	 * @return the count
	 */
	@Override
	public int b() {
		return 1;
	}

	@Nullable
	@Override
	public io.mattcarroll.hover.h.a_2 a(int index) {
		// Index 0 is the only tab, matching b() returning 1.
		if (index == 0){
			return tab;
		}
		return null;
	}

	@Nullable
	@Override
	public io.mattcarroll.hover.h.a_2 a(@NonNull io.mattcarroll.hover.h.b_2 tabId) {
		if (tabId.equals(tab.a())){
			return tab;
		}
		return null;
	}
}
