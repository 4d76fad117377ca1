/*
 * Bottom-sheet dialog for editing one app's custom label and icon. onCreateDialog reads the stored
 * label, icon and small-icon id from CustomizeManager to fill the form, then either selects the
 * matching built-in icon or previews the stored image. The chosen icon is held as a pending bitmap
 * plus a resource id. Picking a built-in icon, a gallery image or a photo sets it, and it is
 * written to the store only when apply is pressed. Restore default resets the package instead.
 */
package com.qihoo.safe.clonemaster.customize;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.growingio.android.sdk.agent.VdsAgent;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;

public class EditCustomizeDialogFragment extends BottomSheetDialogFragment implements
    IconAdapter.IconSelectListener, ImagePicker.ImageCallback {

  /**
   * Closes any editor already shown under this class's tag, so at most one is open. It then shows
   * a new one carrying the app under the argument key "app", which onCreate reads back.
   */
  public static void show(FragmentManager fragmentManager, AppInfo appInfo) {
    dismissIfShowing(fragmentManager);
    Bundle args = new Bundle();
    args.putParcelable("app", appInfo);
    EditCustomizeDialogFragment dialogFragment = new EditCustomizeDialogFragment();
    dialogFragment.setArguments(args);
    String tag = EditCustomizeDialogFragment.class.getName();
    if (!(dialogFragment instanceof DialogFragment)) {
      dialogFragment.show(fragmentManager, tag);
    } else {
      VdsAgent.showDialogFragment(dialogFragment, fragmentManager, tag);
    }
  }

  /**
   * Returns true only when a fragment found under this class's tag is an editor and was dismissed.
   * Returns false when nothing is showing.
   */
  public static boolean dismissIfShowing(FragmentManager fragmentManager) {
    Fragment fragment = fragmentManager.findFragmentByTag(
        EditCustomizeDialogFragment.class.getName());
    if (fragment != null && fragment instanceof EditCustomizeDialogFragment) {
      ((EditCustomizeDialogFragment) fragment).dismiss();
      return true;
    }
    return false;
  }

  /**
   * Suggested labels, matched to the built-in icons by position.
   */
  private static String[] suggestedNames;

  @BindView(R.id.builtInIcons)
  RecyclerView mIconGrid;

  @BindView(R.id.labelInput)
  EditText mLabelInput;
  @BindView(R.id.customImagePreview)
  ImageView mCustomImagePreview;
  @BindView(R.id.restoreDefault)
  Button mRestoreDefault;
  @BindView(R.id.apply)
  Button mApply;
  @BindView(R.id.arrow)
  ImageView mArrow;

  /**
   * Small icon ids, parallel to builtInIcons by index; both arrays hold ten entries.
   * onIconSelected stores the entry at the chosen position as the pending icon resource id, so
   * position 2 takes the third entry of each array.
   */
  @DrawableRes
  int[] iconDrawables = new int[]{
      R.drawable.calendar_icon,
      R.drawable.camera_icon,
      R.drawable.clock_icon,
      R.drawable.email_icon,
      R.drawable.maps_icon,
      R.drawable.message_icon,
      R.drawable.itunes_icon,
      R.drawable.notes_icon,
      R.drawable.videos_icon,
      R.drawable.weather_icon
  };
  /**
   * Full-size icons shown in the grid. onCreateDialog also decodes them one by one to recognize a
   * stored icon.
   */
  @DrawableRes
  private static final int[] builtInIcons = new int[]{
      R.drawable.icon_calendar,
      R.drawable.icon_camera,
      R.drawable.icon_clock,
      R.drawable.icon_email,
      R.drawable.icon_maps,
      R.drawable.icon_messages,
      R.drawable.icon_itunes,
      R.drawable.icon_notes,
      R.drawable.icon_videos,
      R.drawable.icon_weather
  };
  IconAdapter iconAdapter;

  private ImagePicker imagePicker;
  /**
   * Pending icon bitmap; null when no icon is chosen.
   */
  private Bitmap customBitmap;
  /**
   * Pending small icon resource id. It is 0 when the icon is a custom image or when nothing is
   * stored.
   */
  private int iconRes;
  AppInfo app;
  private CustomizeManager store;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The store is fetched here so it exists before onCreateDialog reads from it.
    store = CustomizeManager.getInstance(getContext());
    // The field is static, so every instance shares the array, which is refreshed on each attach.
    suggestedNames = context.getResources().getStringArray(R.array.custom_suggest_name);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    store = null;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Depends on the arguments set by show.
    app = getArguments().getParcelable("app");
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

    View view = LayoutInflater.from(getContext()).inflate(
        R.layout.dialog_edit_customize, null, false);
    ButterKnife.bind(this, view);

    String pkg = app.packageInfo.packageName;
    // The null and 0 defaults signal that nothing is stored for this package.
    CharSequence label = store.getText(pkg, null);
    Drawable drawable = store.getDrawable(pkg, null);
    int storedIconRes = store.getSmallIconResId(pkg, 0);

    // When either a label or an icon is stored, the dialog offers Restore default and labels the
    // apply button Update.
    if (label != null || drawable != null) {
      mRestoreDefault.setVisibility(View.VISIBLE);
      mApply.setText(R.string.action_update);
    } else {
      mRestoreDefault.setVisibility(View.GONE);
      mApply.setText(R.string.action_apply);
    }

    if (label == null) {
      mLabelInput.setHint(R.string.label_customize_undefined);
    } else {
      mLabelInput.setText(label);
    }
    // Puts the cursor after any prefilled text. For an empty field the length is 0.
    mLabelInput.setSelection(mLabelInput.getText().length());

    // Starts the pending icon from what is stored, so applying without changes writes the same
    // icon back. A stored drawable is cast to BitmapDrawable here.
    setPendingIcon(drawable == null ? null : ((BitmapDrawable) drawable).getBitmap(), storedIconRes);

    // Five columns, so the ten built-in icons fill two rows.
    mIconGrid.setLayoutManager(new GridLayoutManager(getContext(), 5));
    mIconGrid.setAdapter(iconAdapter = new IconAdapter(builtInIcons, this));

    int iconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
    // Sized to the app icon dimension in pixels. It must exist before onActivityResult can forward
    // results to it.
    imagePicker = new ImagePicker(iconSize);

    // Expands the sheet fully when shown, so the whole form is visible without dragging.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = (FrameLayout) d.findViewById(
            R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
      }
    });

    dialog.setContentView(view);

    // A stored icon that sameAs one of the decoded built-in icons (same size, config and pixels)
    // selects that grid cell; otherwise it is shown as a custom preview. For example, if it equals
    // the decoded builtInIcons[2], position 2 is checked and no preview appears.
    if (drawable != null) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      boolean found = false;
      for (int i = 0; i < builtInIcons.length; i++) {
        int resId = builtInIcons[i];
        Bitmap builtIn = BitmapFactory
            .decodeResource(getContext().getResources(), resId);
        if (builtIn.sameAs(bitmap)) {
          found = true;
          iconAdapter.selectPosition(i);
          break;
        }
      }
      if (!found) {
        showPreview(bitmap);
      }
    }

    return dialog;
  }

  @OnClick
  void clear() {
    // Empties the label. Applying afterwards passes an empty string as the name.
    mLabelInput.setText("");
  }

  @OnClick
  void pickCustomImage() {
    PictureSourceDialogFragment fragment = new PictureSourceDialogFragment();
    FragmentManager fragmentManager = getChildFragmentManager();
    if (!(fragment instanceof DialogFragment)) {
      fragment.show(fragmentManager, "pick");
    } else {
      VdsAgent.showDialogFragment(fragment, fragmentManager, "pick");
    }
  }

  /**
   * Starts the picker with this fragment as both host and callback.
   */
  void pickFromGallery() {
    imagePicker.pickImage(this);
  }

  void takePhoto() {
    imagePicker.takePhoto(this);
  }

  /**
   * Gallery and camera results arrive here and go to the picker, which hands the image back
   * through onImageReady. imagePicker stays null until onCreateDialog has run.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (imagePicker != null) {
      imagePicker.onActivityResult(this, requestCode, resultCode, data, this);
    }
  }

  @Override
  public void onImageReady(Bitmap bitmap) {
    showPreview(bitmap);
    setPendingIcon(bitmap, 0);
    iconAdapter.clearSelection();
    String label = mLabelInput.getText().toString();
    boolean isSuggestedName = false;
    for (int i = 0; i < suggestedNames.length; i++) {
      if (suggestedNames[i].equals(label)) {
        isSuggestedName = true;
        break;
      }
    }
    if (isSuggestedName) {
      mLabelInput.setText("");
    }
  }

  @Override
  public void onIconSelected(Bitmap bitmap, int position) {
    showPreview(null);
    setPendingIcon(bitmap, iconDrawables[position]);
    iconAdapter.selectPosition(position);
    String label = mLabelInput.getText().toString();
    if (!label.isEmpty()) {
      boolean isSuggestedName = false;
      for (int i = 0; i < suggestedNames.length; i++) {
        if (suggestedNames[i].equals(label)) {
          isSuggestedName = true;
          break;
        }
      }
      if (isSuggestedName && position < suggestedNames.length) {
        mLabelInput.setText(suggestedNames[position]);
      }
    } else {
      if (position < suggestedNames.length) {
        mLabelInput.setText(suggestedNames[position]);
      }
      return;
    }
  }

  /**
   * A null bitmap empties the preview and sets the arrow to the next icon. A bitmap is shown
   * together with a check mark.
   */
  private void showPreview(Bitmap bitmap) {
    mCustomImagePreview.setImageBitmap(bitmap);
    mArrow.setImageResource(bitmap != null ? R.drawable.check_icon : R.drawable.ic_next);
  }

  private void setPendingIcon(Bitmap bitmap, int iconRes) {
    customBitmap = bitmap;
    this.iconRes = iconRes;
  }

  /**
   * Writes the label, the pending bitmap and the small icon id to the store, then closes the
   * dialog.
   */
  @OnClick
  void applyCustomization() {
    String pkg = app.packageInfo.packageName;
    String name = mLabelInput.getText().toString();
    store.update(pkg, name, customBitmap, iconRes);
    dismiss();
  }

  @OnClick
  void restoreDefault() {
    store.reset(app.packageInfo.packageName);
    dismiss();
  }
}
