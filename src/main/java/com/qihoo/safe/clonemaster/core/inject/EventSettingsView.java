package com.qihoo.safe.clonemaster.core.inject;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.core.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows each recorded event setting as a ViewPager page with a tab. The title and the action,
 * reset and default buttons follow the selected page.
 */
public class EventSettingsView extends FrameLayout{

	EventCollector loader;
	TabLayout tabLayout;
	ViewPager viewPager;
	EventPagerAdapter pagerAdapter;
	TextView titleView;
	ImageButton actionButton;
	ImageButton resetButton;
	ImageButton addButton;
	Button defaultButton;
	Button saveButton;
	private EventsLoadTask loadTask;

	public EventSettingsView(Context context) {
		this(context, null);
	}

	public EventSettingsView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs, 0);
		loader = EventCollector.getInstance(getContext());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		viewPager = (ViewPager) findViewById(ResourceIds.id.viewPager);

		// The pager's height is fixed to one page's measured height, since ViewPager does not size
		// itself to its pages.
		ViewGroup.LayoutParams params = viewPager.getLayoutParams();
		params.height = measurePageHeight();
		viewPager.requestLayout();

		tabLayout = (TabLayout)findViewById(ResourceIds.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				setCurrent(pagerAdapter.getEventAt(position));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		titleView = (TextView) findViewById(ResourceIds.id.title);
		resetButton = (ImageButton) findViewById(ResourceIds.id.reset);
		actionButton = (ImageButton) findViewById(ResourceIds.id.action);

		addButton = (ImageButton) findViewById(ResourceIds.id.add);
		addButton.setOnClickListener(
				new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						addNewEvent();
					} });

		defaultButton = (Button) findViewById(ResourceIds.id.setAsDefault);

		saveButton = (Button) findViewById(ResourceIds.id.save);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				saveEvents();
			}
		});
	}

	private int measurePageHeight() {
		View vg = LayoutInflater.from(getContext())
				.inflate(ResourceIds.layout.event_settings_page, this, false);
		// A spec of 0 is UNSPECIFIED in both directions, so this yields the page's natural height.
		vg.measure(0, 0);
		return vg.getMeasuredHeight();
	}

	/**
	 * Results reach showEvents on the main thread, and only when the task was not cancelled.
	 */
	public void loadEvents(){
		loadTask = new EventsLoadTask(loader){
			@Override
			protected void onPostExecute(List<EventStore.EventSetting> o) {
				onEventsLoaded(o);
			}

			protected void onEventsLoaded(List<EventStore.EventSetting> result){
				super.onPostExecute(result);
				if (!isCancelled()){
					showEvents(result);
				}
				loadTask = null;
			}
		};
		loadTask.execute();
	}

	public void cancelLoad(){
		if (loadTask != null){
			// cancel(false) lets the running query finish without interruption, but its result is
			// not shown.
			loadTask.cancel(false);
			loadTask = null;
		}
		// Detaching the adapter removes all page views.
		viewPager.setAdapter(null);
	}

	private void showEvents(List<EventStore.EventSetting> result) {
		pagerAdapter = new EventPagerAdapter(result, getContext(), tabLayout);
		viewPager.setAdapter(pagerAdapter);
		// An empty list gets one blank event, so the pager always has a page.
		if (result.isEmpty()){
			addNewEvent();
		}
		setCurrent(pagerAdapter.getEventAt(viewPager.getCurrentItem()));
	}

	private void addNewEvent(){
		// A tap before the load task has delivered the events does nothing.
		if (pagerAdapter == null){
			return;
		}
		// The null name is what isNewEvent treats as a new event.
		EventStore.EventSetting newEvent = new EventStore.EventSetting(null, 0, 0);
		pagerAdapter.addEvent(newEvent);
		// The added event is the last page, so select it.
		viewPager.setCurrentItem(pagerAdapter.getCount()-1);
	}

	private void setCurrent(final EventStore.EventSetting setting){
		if (setting != null){
			// A new event gets the record action. Reset and default are hidden or disabled, and
			// their listeners are cleared so they cannot act on an earlier setting.
			if (isNewEvent(setting)){
				titleView.setText(ResourceIds.string.gm_title_new_events);
				actionButton.setImageResource(ResourceIds.drawable.icon_add_rec_rest);
				actionButton.setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						recordNewEvent(setting);
					}
				});
				resetButton.setVisibility(View.INVISIBLE);
				resetButton.setOnClickListener(null);
				defaultButton.setEnabled(false);
				defaultButton.setOnClickListener(null);
			} else {
				titleView.setText(setting.name);
				actionButton.setImageResource(ResourceIds.drawable.icon_add_start_rest);
				actionButton.setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						startEvent(setting);
					}
				});
				resetButton.setVisibility(View.VISIBLE);
				resetButton.setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						resetEvent(setting);
					}
				});
				defaultButton.setEnabled(true);
				defaultButton.setOnClickListener(new OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						setAsDefault(setting);
					}
				});
			}

		} else {
			// Only the title is cleared here; button listeners keep their previous targets.
			titleView.setText("");
		}
	}

	private void saveEvents() {
		if (pagerAdapter == null){
			return;
		}
		loader.saveSettings(pagerAdapter.getEvents());
	}

	private void setAsDefault(EventStore.EventSetting setting) {
		loader.saveSettings(Collections.singletonList(setting));
		loader.setDefault(setting.name);
	}

	/**
	 * Once the name field is edited, even to empty text, name is non-null and the setting no
	 * longer counts as new.
	 */
	private static final boolean isNewEvent(EventStore.EventSetting setting){
		return setting != null && setting.name == null;
	}

	private void resetEvent(EventStore.EventSetting setting) {
		if (loader.restore(setting)) {
			// Setting the adapter again rebuilds the pages from the restored values.
			int current = viewPager.getCurrentItem();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(current, false);
		}
	}

	private void startEvent(EventStore.EventSetting setting) {
		loader.saveSettings(Collections.singletonList(setting));
		loader.startReplay(setting.name);
	}

	private void recordNewEvent(EventStore.EventSetting setting) {
		loader.saveSettings(Collections.singletonList(setting));
		loader.startRecord(setting.name);
	}

	/**
	 * Holds its own list, but the settings in it are the same objects passed in. The page widgets
	 * write straight into them.
	 */
	private static class EventPagerAdapter extends PagerAdapter{
		private List<EventStore.EventSetting> events = new ArrayList<>();
		private TabLayout tabLayout;
		private Context context;
		public EventPagerAdapter(List<EventStore.EventSetting> events
				, Context context, TabLayout tabLayout){
			this.context = context;
			this.tabLayout = tabLayout;
			this.events.addAll(events);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final EventStore.EventSetting setting = events.get(position);
			Context context = container.getContext();
			View vg = LayoutInflater.from(context)
					.inflate(ResourceIds.layout.event_settings_page, container, false);
			container.addView(vg, new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			EditText nameEt = (EditText) vg.findViewById(ResourceIds.id.eventName);
			nameEt.setText(setting.name);
			nameEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					setting.name = s.toString();
					// The position captured at creation stays valid because pages are only ever
					// appended.
					TabLayout.Tab tab = tabLayout.getTabAt(position);
					if (tab != null){
						tab.setText(getPageTitle(position));
					}
				}
			});

			EditText repeatEt = (EditText) vg.findViewById(ResourceIds.id.repeat);
			repeatEt.setText(Integer.toString(setting.repeatTimes));
			repeatEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// Empty or non-numeric text keeps the previous repeatTimes.
						setting.repeatTimes = Integer.parseInt(s.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});

			int[] speeds = context.getResources().getIntArray(ResourceIds.array.ga_speed_options);
			int size = speeds.length;
			int selectedIndex = 0;
			final List<Integer> speedList = new ArrayList<>();
			for (int i = 0; i < size; i++){
				int speed = speeds[i];
				// Selects the option equal to the stored speed, or the first if none matches. For
				// example, options {1,2,4} with speed 4 give index 2.
				if (speed == setting.speed){
					selectedIndex = i;
				}
				speedList.add(speed);
			}

			ArrayAdapter<Integer> speedAdapter = new ArrayAdapter<Integer>(context
					, android.R.layout.simple_spinner_dropdown_item){
				@NonNull
				@Override
				public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
					TextView view = (TextView) super.getView(position, convertView, parent);
					Resources res = view.getResources();
					// getView and getDropDownView use the same format, so the closed and open
					// spinner read alike.
					String str = res.getString(ResourceIds.string.gm_label_option_speed_format
							, getItem(position));
					view.setText(str);
					return view;
				}

				@Override
				public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
					TextView view = (TextView) super.getDropDownView(position, convertView, parent);
					Resources res = view.getResources();
					String str = res.getString(ResourceIds.string.gm_label_option_speed_format
							, getItem(position));
					view.setText(str);
					return view;
				}
			};
			speedAdapter.addAll(speedList);
			Spinner speedSpinner = (Spinner)vg.findViewById(ResourceIds.id.speed);
			speedSpinner.setAdapter(speedAdapter);
			speedSpinner.setSelection(selectedIndex);
			speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				@Instrumented
				public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
					VdsAgent.onItemSelected(this, parent, view, itemPosition, id);
					// speedList has the same order as the adapter, so the item position indexes it
					// directly.
					setting.speed = speedList.get(itemPosition);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			return vg;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String name = events.get(position).name;
			if (TextUtils.isEmpty(name)){
				// A null or empty name shows the untitled label.
				name = context.getResources().getString(ResourceIds.string.gm_label_untitled);
			}
			return name;
		}

		public EventStore.EventSetting getEventAt(int pos){
			return events.get(pos);
		}

		public List<EventStore.EventSetting> getEvents(){
			// A copy of the list; the settings in it are shared, not copied.
			return new ArrayList<>(events);
		}

		public void addEvent(EventStore.EventSetting event) {
			events.add(event);
			// Makes the pager, and the tabs bound by setupWithViewPager, add the new page.
			notifyDataSetChanged();
		}
	}

	private static class EventsLoadTask extends AsyncTask<Void, Void, List<EventStore.EventSetting>>{

		private EventCollector service;
		public EventsLoadTask(EventCollector service){
			this.service = service;
		}

		@Override
		protected List<EventStore.EventSetting> doInBackground(Void... params) {
			return loadInBackground(params);
		}

		/**
		 * Runs on the AsyncTask worker thread.
		 */
		protected List<EventStore.EventSetting> loadInBackground(Void... param){
			return service.getRecordedSettings();
		}
	}
}
