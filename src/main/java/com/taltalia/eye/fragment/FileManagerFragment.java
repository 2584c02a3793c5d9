/*
 * Shows the device's media files in a sticky-header grid and lets the user open, select, share and
 * delete them. Loading goes through requestPermission, which asks for the storage permission group
 * and, once it is granted, runs reloadFiles to fetch items from MediaLoader into the adapter. A
 * long press or the edit icon switches to edit mode through setMode. From then on the adapter
 * reports selection changes to onIndexedValue, which stores the selected paths that share and
 * delete read. The requestingPermission and skipResume flags are shared between requestPermission
 * and onResume, and keep the resume that follows a permission prompt from starting another load.
 */
package com.taltalia.eye.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.play.listener.IndexedValueListener;
import app.play.model.EditMode;
import app.play.model.ImageItem;
import app.adapter.MediaGridAdapter;

import com.velvelix.mvpart.util.ActivityUtil;
import com.velvelix.mvpart.util.PackageUtil;
import com.taltalia.eye.activity.ImagePagerActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.image.MediaLoader;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tvviewer.eye.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileManagerFragment extends BaseFrg implements View.OnClickListener, IndexedValueListener, MainActivity.ContentShowCompletedListener {

    /**
     * Current grid mode. setMode copies it into the adapter, and it decides whether a tap opens
     * the pager or a long press starts a selection.
     */
    public EditMode mode;
    private ImageView shareView;
    private ImageView deleteView;
    private ImageView selectAllView;
    private MediaGridAdapter adapter;
    private StickyGridHeadersGridView gridView;
    /**
     * Items shown by the grid. reloadFiles replaces this reference with each newly loaded list and
     * hands that list to the adapter.
     */
    private List<ImageItem> files = new ArrayList<>();
    private MediaLoader fileLoader;
    private View rootView;
    private MainActivity mainActivity;
    private RelativeLayout editLayout;
    /**
     * Paths reported by the adapter through onIndexedValue. It is null until the first report, and
     * a non-empty value blocks the reload in onResume.
     */
    private List<String> selectedPaths;
    /**
     * When true, the next onResume does no loading and resets the flag. requestPermission sets it
     * when the permission is denied.
     */
    public boolean skipResume = false;
    /**
     * True from the start of requestPermission until its granted or denied callback runs, so a
     * resume in between does not start another request.
     */
    public boolean requestingPermission = false;
    /**
     * Value handed to adapter.selectAll on the next select-all tap. It flips after each tap and is
     * reset to false when edit mode is cancelled.
     */
    private boolean allSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filemanager, null);
        mainActivity = (MainActivity) getActivity();
        // A new view always starts in normal mode, which matches the style-6 title bar set next;
        // setMode uses the same style for normal mode.
        mode = EditMode.Normal;
        setupTitleBar(rootView, getString(R.string.filemanager_menu), 6);
        initViews();
        mainActivity.setOnContentShowCompletedListener(this);
        return rootView;
    }

    /**
     * Called only from permission-granted callbacks. The listener replaces the item list, drops
     * any selection and redraws the grid.
     */
    private void reloadFiles() {
        fileLoader.loadMedia(new MediaLoader.OnMediaLoadedListener() {
            @Override
            public void onMediaLoaded(List<ImageItem> mediaList) {
                files.clear();
                files = mediaList;
                adapter.clearSelection();
                // In edit mode the selection was just cleared, so reporting a zero count resets
                // the title counter and disables share and delete while staying in edit mode.
                if (mode == EditMode.Edit) onIndexedValue(0, selectedPaths);
                adapter.setItems(files);
                adapter.firstEnter = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        menuIcon.setOnClickListener(this);
        fileEditIcon.setOnClickListener(this);
        gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.file_grid);
        editLayout = (RelativeLayout) rootView.findViewById(R.id.ll_edit);
        shareView = (ImageView) rootView.findViewById(R.id.iv_file_share);
        deleteView = (ImageView) rootView.findViewById(R.id.iv_file_delete);
        selectAllView = (ImageView) rootView.findViewById(R.id.iv_all_select_file);
        selectAllView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        // The loader and adapter are created here, so reloadFiles, setMode and onDestroyView all
        // depend on initViews having run in onCreateView.
        fileLoader = new MediaLoader(getActivity());
        adapter = new MediaGridAdapter(getActivity(), files, gridView, mode);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Taps open the pager only in normal mode. The full list and the tapped position
                // are passed, and request code 100 sends the result back to onActivityResult.
                if (mode == EditMode.Normal) {
                    Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("image_urls", (Serializable) files);
                    intent.putExtra("image_index", position);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode the long press is not consumed. In normal mode, setMode runs first
                // so the adapter has this fragment as its selection listener before the pressed
                // item is selected.
                if (mode == EditMode.Edit) {
                    return false;
                } else if (mode == EditMode.Normal) {
                    setMode(EditMode.Edit);
                    adapter.selectItem(position);
                }
                return true;
            }
        });
    }

    protected void deleteSelected() {
        // With nothing selected it returns without asking for permission. Otherwise deletion waits
        // for the storage permission, then each selected path is removed and a single reload
        // refreshes the grid.
        if (selectedPaths == null || selectedPaths.isEmpty()) return;
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                requestingPermission = false;
                for (String path : selectedPaths) {
                    new File(path).delete();
                }
                reloadFiles();
            }
        });
    }

    /**
     * Shared entry point for loading: onResume, onActivityResult and the retry from the settings
     * dialog all call it.
     */
    public void loadFilesWithPermission() {
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                requestingPermission = false;
                reloadFiles();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads only when the pager returns result code 200 with a non-null intent. The request
        // code is not checked, and any other result leaves the grid unchanged.
        if (resultCode == 200) {
            if (intent != null) {
                loadFilesWithPermission();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == menuIcon) {
            mainActivity.toggleMenu();
        } else if (v == fileEditIcon) {
            setMode(EditMode.Edit);
        } else if (v == fileEditCancelIcon) {
            setMode(EditMode.Normal);
            allSelected = false;
        } else if (v == shareView) {
            if (selectedPaths == null || selectedPaths.isEmpty()) return;
            ArrayList<Uri> shareUris = new ArrayList<Uri>();
            boolean isAllImagesFlag = true;
            String mimeType = null;
            for (int i = 0; i < selectedPaths.size(); i++) {
                File file = new File(selectedPaths.get(i));
                // mimeType keeps the value of the last file. A multi-share of all images therefore
                // uses the last file's type: a .png followed by a .jpg is sent with the type
                // returned for the .jpg.
                mimeType = CommonUtils.getMimeType(file.getAbsolutePath());
                if (!mimeType.startsWith("image/")) {
                    isAllImagesFlag = false;
                }

                Uri uri;
                // From Android N the URI comes from the app's FileProvider authority, which is the
                // package name plus ".fileprovider". Older versions share the plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = PackageUtil.getAppPackageName(AndroidApplication.getInstance()) + ".fileprovider";
                    uri = FileProvider.getUriForFile(AndroidApplication.getInstance(), authority, file);
                } else {
                    uri = Uri.fromFile(file);
                }
                shareUris.add(uri);
            }

            // Two or more URIs use ACTION_SEND_MULTIPLE with a list extra. Exactly one URI uses
            // ACTION_SEND with a single stream extra.
            boolean isMultiShare = shareUris.size() > 1;
            Intent shareIntent = new Intent(isMultiShare ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            //授予接收方读取待分享文件URI的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (isMultiShare) {
                if (isAllImagesFlag) {
                    shareIntent.setType(mimeType);
                } else {
                    shareIntent.setType("*/*");
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
            } else {
                shareIntent.setType(mimeType);
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareUris.get(0));
            }

            // The share activity starts only when CommonUtils.isIntentAvailable returns true;
            // otherwise the tap does nothing.
            if (CommonUtils.isIntentAvailable(getActivity(), shareIntent)) {
                startActivity(shareIntent);
            }
        } else if (v == deleteView) {
            if (selectedPaths == null || selectedPaths.isEmpty()) return;
            // Deletion runs only after the user confirms in this dialog; cancelling leaves the
            // selection as it is.
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 点击"确认"后的操作
                            deleteSelected();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 点击"取消"后不做任何操作
                        }
                    }).create().show();
        } else if (v == selectAllView) {
            // The adapter receives the flag's value from before this tap, and the flag is then
            // inverted for the next tap.
            adapter.selectAll(allSelected);
            if (allSelected){
                allSelected = false;
            }else{
                allSelected = true;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the view goes away, the item list and selection are released and the adapter's
        // layout listener is unregistered.
        files.clear();
        adapter.clearSelection();
        adapter.unregisterLayoutListener();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not pause or resume a fragment, so they are mapped onto
        // onPause and onResume to get the same reload behaviour.
        if (hidden) {
            onPause();
        } else {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when no request is pending, no skip was asked for and nothing is selected, so
        // a resume during a selection keeps the user's choices. Any resume that takes the else
        // branch clears skipResume, so one skip covers a single resume.
        if (!skipResume && !requestingPermission) {
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                loadFilesWithPermission();
            }
        } else {
            skipResume = false;
        }
    }

    public void setMode(EditMode mode) {
        Logger.debug("setMode = " + "");
        this.mode = mode;
        adapter.setMode(mode);
        // Edit mode makes this fragment the adapter's selection listener and shows the counter
        // title and the share/delete bar. Both buttons stay disabled until a count above zero
        // arrives.
        if (mode == EditMode.Edit) {
            adapter.setOnItemSelectorListener(this);
            setupTitleBar(rootView, getString(R.string.filemanager_menu) + "(0)", 7);
            fileEditCancelIcon.setOnClickListener(this);
            editLayout.setVisibility(View.VISIBLE);
            shareView.setEnabled(false);
            deleteView.setEnabled(false);
        } else if (mode == EditMode.Normal) {
            // Normal mode removes the listener, restores the plain title, hides the bar and clears
            // the adapter's selection.
            adapter.setOnItemSelectorListener(null);
            setupTitleBar(rootView, getString(R.string.filemanager_menu), 6);
            editLayout.setVisibility(View.GONE);
            adapter.clearSelection();
        }
        Logger.debug("end setMode = " + "");
    }

    @Override
    public void onIndexedValue(int count, Object extra) {
        // The title shows the count; for example, 3 gives the menu title followed by "(3)".
        setupTitleBar(rootView, getString(R.string.filemanager_menu) + "(" + count + ")", 7);
        // extra is cast unchecked to a list of path strings, and this reference is what share and
        // delete read.
        selectedPaths = (List<String>) extra;
        if (count > 0) {
            shareView.setEnabled(true);
            deleteView.setEnabled(true);
        } else if (count == 0) {
            shareView.setEnabled(false);
            deleteView.setEnabled(false);
        }
    }

    private void requestPermission(Action<List<String>> runnable) {
        // Set before the request starts, so the pause and resume around the permission prompt do
        // not trigger onResume's load.
        requestingPermission = true;
        AndPermission.with(getActivity()).runtime().permission(Permission.Group.STORAGE).onGranted(runnable).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                // In this callback both flags are set so the next resume neither reloads nor
                // counts as pending. The retry handed to showSettingDialog runs
                // loadFilesWithPermission.
                skipResume = true;
                requestingPermission = false;
                ActivityUtil.showSettingDialog(getActivity(), data, new Setting.Action() {
                    @Override
                    public void onAction() {
                        loadFilesWithPermission();
                    }
                });
            }
        }).start();
    }
}
