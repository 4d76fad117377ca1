package com.qihoo.safe.clonemaster.core.inject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.safe.clonemaster.core.ResourceIds;

import io.mattcarroll.hover.Content;
import io.mattcarroll.hover.HoverMenu;

/**
 * Responsible for creating the content that appears within a Hover menu.
 */
public class HoverController extends HoverMenu {

	private Section tab;
	private Context context;

	/**
	 * Creates the single tab with its head view and content.
	 * @param context a context
	 */
	public HoverController(Context context) {
		this.context = context;
		// The tab id "single" is what getSection(SectionId) compares against through tab.getId().
		tab = new Section(new SectionId("single"), createHeadView(), createContent());
	}

	private Content createContent() {
		return new Content() {

			EventSettingsView contentView;

			@NonNull
			@Override
			public View getView() {
				// The view is inflated once and reused, so onShown() and onHidden() require getView() to have run
				// first or contentView is null.
				if (contentView == null) {
					contentView = (EventSettingsView) LayoutInflater.from(context).inflate(ResourceIds.layout.event_controller_layout, null);
				}
				return contentView;
			}

			@Override
			public boolean isFullscreen() {
				return false;
			}

			@Override
			public void onShown() {
				contentView.setVisibility(View.VISIBLE);
				contentView.loadEvents();
			}

			@Override
			public void onHidden() {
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
	public String getId() {
		return "single";
	}

	/**
	 * The number of tabs in this content.
	 * @return the count
	 */
	@Override
	public int getSectionCount() {
		return 1;
	}

	@Nullable
	@Override
	public Section getSection(int index) {
		// Index 0 is the only tab, matching getSectionCount() returning 1.
		if (index == 0){
			return tab;
		}
		return null;
	}

	@Nullable
	@Override
	public Section getSection(@NonNull SectionId tabId) {
		if (tabId.equals(tab.getId())){
			return tab;
		}
		return null;
	}
}
