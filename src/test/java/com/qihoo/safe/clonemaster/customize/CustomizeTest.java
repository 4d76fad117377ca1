/*
 * Drives the Customize screen and the launcher's popup through Robolectric. It checks that
 * EditCustomizeDialogFragment saves a clone's label and icon in CustomizeManager and that the list
 * row or the launcher tile shows them. Tests that need a real clone call Clones.install and undo
 * it in finally with Clones.restore; the others open the editor for a package that is never
 * installed. Picture tests follow the editor, the source dialog, the picker result, UCropActivity
 * and then apply, and check that the stored icon is square at app_icon_size. Work finishes later
 * than a click, so helpers idle the main looper and poll with short sleeps.
 */
package com.qihoo.safe.clonemaster.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AnalyticsTest;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.launcher.Clones;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

/** Customize lists the clones; its editor sets, applies and restores a clone's label and icon, which the launcher's tile shows at once. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
    /**
     * Never installed; tests that use it open the editor directly.
     */
    private static final String PKG = "com.example.chat";
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Clicks, dialogs and fragment commits post to the main looper, so each step idles it before
     * checking.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the clone the label Chat, which is the fallback that emptyLabelKeepsTheAppsOwn
     * expects.
     */
    private static EditCustomizeDialogFragment openEditor(CustomizeActivity host, String pkg) {
        AppInfo clone = new AppInfo();
        clone.packageInfo = new PackageInfo();
        clone.packageInfo.packageName = pkg;
        clone.label = "Chat";
        EditCustomizeDialogFragment.show(host.getSupportFragmentManager(), clone);
        idle();
        // The editor shows itself under its class name as the tag in the host's fragment manager.
        return (EditCustomizeDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(EditCustomizeDialogFragment.class.getName());
    }

    private static void pickIcon(EditCustomizeDialogFragment editor, int position) {
        // Until the grid is measured and laid out it has no view holders, and
        // findViewHolderForAdapterPosition returns null.
        editor.mIconGrid.measure(0, 0);
        editor.mIconGrid.layout(0, 0, 1000, 1000);
        editor.mIconGrid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private CustomizeActivity host() {
        // setup runs create, start and resume, so the fragments are attached.
        return Robolectric.buildActivity(CustomizeActivity.class).setup().get();
    }

    private static View firstRow(CustomizeActivity host) throws Exception {
        RecyclerView list = ((CustomizeFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.customize_fragment)).getRecyclerView();
        // The list loads its clones later; the loop waits up to 250 × 20 ms = 5 s for items.
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() == 0; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        list.measure(0, 0);
        // Children exist only after layout, and getChildAt(0) is then the first row.
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    private static String customLabel(View row) {
        return ((TextView) row.findViewById(R.id.labelCustomized)).getText().toString();
    }

    @Test
    public void labelAndBuiltInIconAreAppliedAndRestored() throws Exception {
        Clones.install(folder.newFolder());
        try {
            CustomizeActivity host = host();
            View row = firstRow(host);
            assertEquals(app.getString(R.string.label_customize_undefined), customLabel(row));
            // From a row, the editor opens in CustomizeFragment's child fragment manager, not the
            // activity's, hence the lookup below.
            row.findViewById(R.id.button).performClick();
            idle();
            EditCustomizeDialogFragment editor = (EditCustomizeDialogFragment) host.getSupportFragmentManager()
                    .findFragmentById(R.id.customize_fragment).getChildFragmentManager()
                    .findFragmentByTag(EditCustomizeDialogFragment.class.getName());
            editor.mLabelInput.setText("Work chat");
            pickIcon(editor, 1);
            editor.mApply.performClick();
            idle();
            CustomizeManager store = CustomizeManager.getInstance(app);
            // firstRow runs layout again, so the row shows the refreshed label.
            assertEquals("Work chat", customLabel(firstRow(host)));
            assertNotNull(store.getDrawable(Clones.PACKAGE, null));
            assertEquals(R.drawable.camera_icon, store.getSmallIconResId(Clones.PACKAGE, 0));
            assertTrue(AnalyticsTest.eventSent("customize_set"));

            // Once a custom setting exists, the editor offers restore default.
            editor = openEditor(host, Clones.PACKAGE);
            assertEquals(View.VISIBLE, editor.mRestoreDefault.getVisibility());
            editor.mRestoreDefault.performClick();
            idle();
            // After restoring, the row shows the undefined text again and no custom drawable is
            // stored.
            assertEquals(app.getString(R.string.label_customize_undefined), customLabel(firstRow(host)));
            assertNull(store.getDrawable(Clones.PACKAGE, null));
        } finally {
            Clones.restore();
        }
    }

    @Test
    public void launcherTileShowsTheNewLabelAndIconRightAfterApply() throws Exception {
        Clones.install(folder.newFolder());
        try {
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
            // Waits until the clone's tile is in the grid.
            Clones.waitForTile(grid);
            grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The popup is not shown on screen, so its click listener is called with the customize
            // item.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_customize));
            idle();
            EditCustomizeDialogFragment editor = (EditCustomizeDialogFragment) launcher.getSupportFragmentManager()
                    .findFragmentByTag(EditCustomizeDialogFragment.class.getName());
            editor.mLabelInput.setText("Work chat");
            pickIcon(editor, 1);
            editor.mApply.performClick();
            idle();
            // The tile is read again after apply, with no reload of the grid.
            View tile = grid.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Work chat", ((TextView) tile.findViewById(R.id.label)).getText().toString());
            Bitmap icon = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.icon)).getDrawable()).getBitmap();
            // The tile must show the same bitmap that CustomizeManager stored.
            assertTrue(icon.sameAs(((BitmapDrawable) CustomizeManager.getInstance(app).getDrawable(Clones.PACKAGE, null)).getBitmap()));
        } finally {
            Clones.restore();
        }
    }

    @Test
    public void emptyLabelKeepsTheAppsOwn() {
        EditCustomizeDialogFragment editor = openEditor(host(), PKG);
        // Picking icon 0 also fills the label with the first suggested name.
        pickIcon(editor, 0);
        assertEquals(app.getResources().getStringArray(R.array.custom_suggest_name)[0], editor.mLabelInput.getText().toString());
        // The clear button empties the label before apply.
        editor.getDialog().findViewById(R.id.clear).performClick();
        idle();
        editor.mApply.performClick();
        idle();
        // With the label empty, no label is stored: getText returns the given default Chat, while
        // the icon is still saved.
        assertEquals("Chat", CustomizeManager.getInstance(app).getText(PKG, "Chat").toString());
        assertNotNull(CustomizeManager.getInstance(app).getDrawable(PKG, null));
    }

    /** Chooses a picture source in the editor and returns the intent it starts. */
    private Intent chooseSource(CustomizeActivity host, EditCustomizeDialogFragment editor, int item, int text) {
        // customImage opens a PictureSourceDialogFragment tagged pick inside the editor.
        editor.getDialog().findViewById(R.id.customImage).performClick();
        idle();
        AlertDialog source = (AlertDialog) ((PictureSourceDialogFragment) editor.getChildFragmentManager()
                .findFragmentByTag("pick")).getDialog();
        // Checks the item's text before clicking it, so a reordered list fails here.
        assertEquals(app.getString(text), source.getListView().getAdapter().getItem(item));
        source.getListView().performItemClick(null, item, item);
        // The chosen source starts the next activity for result from the host.
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        // A solid non-square picture, so a square result proves cropping took place.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the crop screen the picker started, hands its result back, applies and checks the icon. */
    private void cropApplyAndCheckSquare(CustomizeActivity host, EditCustomizeDialogFragment editor) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        ShadowActivity.IntentForResult started = null;
        // The crop screen starts only after the picture result is handled, so this waits up to 5 s
        // for it.
        for (int i = 0; i < 250 && started == null; i++) {
            idle();
            started = shadow.getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, started.intent).create().get();
        // The crop activity's result code and intent are handed back as if it had finished.
        shadow.receiveResult(started.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        editor.mApply.performClick();
        idle();
        Bitmap icon = ((BitmapDrawable) CustomizeManager.getInstance(app).getDrawable(PKG, null)).getBitmap();
        // The applied icon must be exactly app_icon_size on each side.
        int size = app.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
    }

    @Test
    public void galleryPictureIsCroppedSquare() throws Exception {
        CustomizeActivity host = host();
        EditCustomizeDialogFragment editor = openEditor(host, PKG);
        // List item 1 is the gallery picker.
        Intent pick = chooseSource(host, editor, 1, R.string.action_pick_picture);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = folder.newFile("wide.png");
        // 300 × 200 is wider than tall.
        writePicture(picture, 300, 200);
        // The gallery returns the picture as the data URI of the result.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cropApplyAndCheckSquare(host, editor);
    }

    @Test
    public void cameraPictureIsCroppedSquare() throws Exception {
        CustomizeActivity host = host();
        EditCustomizeDialogFragment editor = openEditor(host, PKG);
        // List item 0 is the camera.
        Intent capture = chooseSource(host, editor, 0, R.string.action_take_picture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path starts with /pictures/; removing that prefix gives the file under
        // external storage that the editor will read.
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/pictures/", ""));
        // 200 × 300 is taller than wide, the opposite of the gallery case.
        writePicture(shot, 200, 300);
        // The camera writes to EXTRA_OUTPUT, so the result carries no data.
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);
        cropApplyAndCheckSquare(host, editor);
    }
}
