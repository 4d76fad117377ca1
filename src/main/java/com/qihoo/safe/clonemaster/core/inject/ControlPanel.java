package com.qihoo.safe.clonemaster.core.inject;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.core.ResourceIds;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.ScreenUtils;

import java.util.Locale;

/**
 * Floating panel that lives in its own WindowManager window. setPanelController must run before
 * getPanelLayoutParams, and that must run before any touch, because the touch listener reads both
 * fields.
 */
public class ControlPanel extends LinearLayout {
	private static final String TAG = ControlPanel.class.getSimpleName();
	private Context context;
	private Switch startSwitch;
	private PanelController controller;
	private WindowManager.LayoutParams layoutParams;
	public ControlPanel(Context context) {
		super(context);
		init(context);
	}

	public ControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ControlPanel(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		this.setOnTouchListener(touchListener);
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		// Raw screen coordinates are used because the window moves under the finger, so view-local
		// coordinates would shift during the drag.
		private int startX, startY, downX, downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()){

			case MotionEvent.ACTION_DOWN:
				Logger.debug(TAG, "action down");
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				// The window origin is recorded at touch-down and each move adds the finger's
				// offset to it. For example, x=100 and down rawX=300 give x=150 at rawX=350.
				startX = layoutParams.x;
				startY = layoutParams.y;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				Logger.debug(TAG, "action up/cancel, posX=" + layoutParams.x + ", posY=" + layoutParams.y);
				// Cancel also saves, so an interrupted drag keeps the last clamped position.
				controller.savePosition(layoutParams.x, layoutParams.y);
				break;

			case MotionEvent.ACTION_MOVE:
				layoutParams.x = startX + (int)(event.getRawX() - downX);
				layoutParams.y = startY + (int)(event.getRawY() - downY);
				clampToScreen(layoutParams);
				updatePanelPosition();
				break;
			}
			// Consuming every event keeps the rest of the gesture coming to this listener after
			// DOWN.
			return true;
		}
	};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		startSwitch = (Switch) findViewById(ResourceIds.id.start);
		startSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				if (isChecked){
					controller.start();
				} else {
					controller.stop();
				}
			}
		});

		Button configurationButton = (Button) findViewById(ResourceIds.id.configuration);
		configurationButton.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Context context = v.getContext();
				final View content = LayoutInflater.from(context)
						.inflate(ResourceIds.layout.event_injector_configuration, null, false);
				AlertDialog dialog
						= new AlertDialog.Builder(context)
						.setView(content)
						.setPositiveButton(ResourceIds.string.set,
								new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										applyConfiguration(content);
									}
								})
						.create();
				EditText freqEt = (EditText) content.findViewById(ResourceIds.id.frequency);
				// Locale.ENGLISH keeps the digits ASCII so Integer.parseInt in applyConfiguration
				// can read them back.
				freqEt.setText(String.format(Locale.ENGLISH, "%d", controller.getFrequency()));
				EditText concurrentEt = (EditText) content.findViewById(ResourceIds.id.concurrent);
				concurrentEt.setText(String.format(Locale.ENGLISH, "%d", controller.getConcurrentEventNumber()));

				Window window = dialog.getWindow();
				if (window != null){
					// The dialog is raised as a system alert window so it can appear over other
					// apps, as the panel does.
					window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					if (!(dialog instanceof AlertDialog)){
						dialog.show();
					} else {
						com.growingio.android.sdk.agent.VdsAgent.showDialog((AlertDialog)dialog);
					}
				} else {
					Logger.error(TAG, "show configuration dialog but no window");
				}
			}
		});
	}

	void setPanelController(PanelController controller){
		this.controller = controller;
	}

	/**
	 * Builds new params from the saved position. Before layout, getWidth and getHeight are 0, so
	 * this first clamp only keeps the origin on screen.
	 */
	WindowManager.LayoutParams getPanelLayoutParams(){
		Point pos = controller.getPosition();
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.x = pos.x;
		layoutParams.y = pos.y;
		layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		// Not focusable and not touch-modal: touches outside the panel and key input go to the
		// windows beneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.gravity = Gravity.START | Gravity.TOP;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.windowAnimations = android.R.style.Animation_Dialog;

		clampToScreen(layoutParams);

		return layoutParams;
	}

	void setStartSwitchStatus(boolean checked){
		startSwitch.setChecked(checked);
	}

	/**
	 * Empty, non-numeric or out-of-int-range text keeps the controller's current value. Zero and
	 * negative numbers are passed on unchanged.
	 */
	private void applyConfiguration(View content) {

		EditText freqEt = (EditText) content.findViewById(ResourceIds.id.frequency);
		int frequency = controller.getFrequency();
		try {
			frequency = Integer.parseInt(freqEt.getText().toString());
		} catch (Exception ignored){

		}

		EditText concurrentEt = (EditText) content.findViewById(ResourceIds.id.concurrent);
		int concurrent = controller.getConcurrentEventNumber();
		try {
			concurrent = Integer.parseInt(concurrentEt.getText().toString());
		} catch (Exception ignored){

		}
		Logger.debug(TAG, "onConfigurationChanged: %d, %d", frequency, concurrent);
		controller.setFrequency(frequency);
		controller.setConcurrentEventNumber(concurrent);
	}

	/**
	 * The max runs before the min, so a panel larger than the screen ends with a negative origin.
	 * For example, a 1080 px screen and a 200 px panel keep x within 0..880.
	 */
	private void clampToScreen(WindowManager.LayoutParams layoutParams){
		Point size = ScreenUtils.getScreenSize(context);
		layoutParams.x = Math.max(layoutParams.x, 0);
		layoutParams.y = Math.max(layoutParams.y, 0);
		layoutParams.x = Math.min(layoutParams.x, size.x - this.getWidth());
		layoutParams.y = Math.min(layoutParams.y, size.y - this.getHeight());
	}

	private void updatePanelPosition() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.updateViewLayout(this, layoutParams);
	}

	interface PanelController {
		int getFrequency();
		int getConcurrentEventNumber();
		void setFrequency(int frequency);
		void setConcurrentEventNumber(int concurrent);

		void savePosition(int x, int y);
		Point getPosition();

		void start();
		void stop();
	}
}
