/*
 * A screen that shows the images stored on a connected display device in a grid and sends commands
 * to that device. Every exchange goes through the shared SocketManager. Outgoing commands are built
 * with sendCommand or PacketCodec.pack, and replies come back through onPacket. onPacket first
 * offers each reply to handleImageListPacket, which fills or downloads the image list through
 * ImageListManager and keeps a per-device local file cache in step. Other replies update device
 * info, carousel state, battery level and refresh results. A batch refresh is a chain:
 * startBatchRefresh sends one file name, and each result packet (case 32) advances to the next
 * through updateBatchProgress.
 */
package com.evmero.epc.remote.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmero.epc.remote.R;
import com.evmero.epc.remote.bean.DeviceInfo;
import com.evmero.epc.remote.bean.EPCDevice;
import com.evmero.epc.remote.bean.EPCDeviceInfo;
import com.evmero.epc.remote.bean.ImageGridItem;
import com.evmero.epc.remote.bean.ImageMeta;

import app.device.adapter.ImageAdapter;
import databinding.ActivityDisplayImageBinding;
import app.dialog.EffectSelectedListener;
import app.dialog.EffectsDialog;
import app.dialog.ImageListLoadDialog;
import app.dialog.ImageLoadProgressUpdater;
import app.dialog.LoadingDialog;
import app.dialog.UploadProgressDialog;
import com.google.gson.Gson;
import androidx.activity.result.contract.ActivityResultContracts;
import app.connection.ConnectionStatusRunnable;
import app.connection.ImageCache;
import app.connection.ImageListManager;
import app.connection.ImageListRunnable;
import app.connection.ImageListUpdater;
import app.connection.LatchWaitRunnable;
import app.connection.ListResponseCallback;
import app.connection.SocketManager;
import app.connection.PacketCodec;
import app.connection.ConnectionRunnable;
import app.connection.ResultDispatcher;
import app.connection.SendResultCallback;
import com.google.gson.reflect.TypeToken;
import app.tasks.ActionRunnable;
import app.util.FileUtils;
import app.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint suppressions cover the String.format calls that use the default locale and the full
 * notifyDataSetChanged calls made after every list or selection change.
 */
@SuppressLint({"DefaultLocale", "NotifyDataSetChanged"})
public class DisplayImageActivity extends SocketBaseActivity implements EffectSelectedListener  {

    public MenuItem selectAllMenuItem;
    public MenuItem carouselSettingsMenuItem;
    // Snapshot of the file names for the current batch, taken at start. refreshIndex points into
    // it, so the batch goes on even after the selection is cleared.
    public final ArrayList<String> pendingFileNames = new ArrayList<>();
    public androidx.activity.result.ActivityResultLauncher permissionLauncher;
    public androidx.activity.result.ActivityResultLauncher imagePickerLauncher;
    public androidx.activity.result.ActivityResultLauncher cameraLauncher;
    public androidx.activity.result.ActivityResultLauncher galleryLauncher;
    public ActivityDisplayImageBinding viewBinding;
    public ImageAdapter imageAdapter;
    // Grid data shared by reference with imageAdapter. selectedPositions holds indexes into this
    // list, not file names.
    public final ArrayList<ImageGridItem> imageItems = new ArrayList<>();
    public final HashSet<Integer> selectedPositions = new HashSet<>();
    public String ipAddress;
    public DeviceInfo deviceInfo;
    public ImageListManager imageListManager;
    public EPCDevice epcDevice;
    public String lastAddress;
    // Both handlers run on the main looper. refreshHandler is the one that cancelRefreshTimeout
    // clears refreshTimeout from.
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());
    // Copied from the parsed device info in case 15. When true, refreshSelected opens the effects
    // dialog instead of starting the batch directly.
    public boolean magicFullRefresh = false;
    // Last effect index known here. It is set from a case 41 reply or a user choice, and used to
    // preselect the effects dialog.
    public int selectedEffectIndex = 0;

    // Batch counters. refreshTotal is fixed at start. The success and fail counts grow by one per
    // result, and their sum decides when the batch ends.
    public int refreshTotal = 0;
    public int refreshSuccessCount = 0;
    public int refreshFailCount = 0;
    public int refreshIndex = 0;
    // Baseline subtracted in case 32 to log how long one refresh took.
    public long singleRefreshStartTime = 0;
    public long batchRefreshStartTime = 0;
    public boolean carouselRunning = false;

    // True only between startBatchRefresh and the last result, a disconnect, or destroy. While
    // false, sendNextRefresh does nothing and case 32 takes the single-refresh path.
    public boolean batchRefreshing = false;
    // Pending timeout runnable on refreshHandler. It is removed on every refresh result, on
    // disconnect and on destroy.
    public DisplayImageRunnable refreshTimeout;
    public boolean pendingBatchStart = false;
    // Latch so the low-battery warning shows once. It is set at 5% or less and cleared only above
    // 10%. For example, 4 warns, 8 stays quiet and 11 re-arms the warning.
    public boolean lowBatteryWarned = false;

    // Guards the rebuild of the image list in case 15. Only the first device-info reply after
    // creation or a reconnect creates a new ImageListManager.
    public boolean deviceInitialized = false;

    @Override
    public final void onSocketRecovered() {
        deviceInitialized = false;

        sendCommand((byte) 15);
        sendCommand((byte) 22);
        sendCommand((byte) 28);

        LogUtils.log(Log.INFO, "@DisplayImageActivity", "重连完成，已重新同步设备状态");
    }

    @Override
    public final void onCommandSent(byte cmd) {
        switch (cmd) {
            case 3:
            case 4:
                showLoadingDialog();
                break;
        }
    }

    // Called after each batch result is counted. With refreshTotal 3 and one success so far, done
    // is 1 and the dialog reads 2 of 3. When done reaches 3, the batch ends, the dialog closes and
    // a success/fail summary toast shows.
    public final void updateBatchProgress() {
        int done = refreshSuccessCount + refreshFailCount;
        if (done >= refreshTotal) {
            batchRefreshing = false;
            long dur = System.currentTimeMillis() - batchRefreshStartTime;
            LogUtils.log(Log.INFO, "@DisplayImageActivity", String.format("批量刷新全部结束，成功：%d 张，失败：%d 张，总耗时：%d ms (%.2f s)",
                    refreshSuccessCount,
                    refreshFailCount,
                    dur,
                    dur / 1000f));
            dismissLoadingDialog();
            FileUtils.showToastText(this, getString(R.string.refresh_batch_result, refreshSuccessCount, refreshFailCount));
            return;
        }

        int cur = done + 1;
        String msg = getString(R.string.refreshing_progress, cur, refreshTotal);

        // The dialog is found by its tag rather than held in a field, so the text is only updated
        // when the dialog is still attached.
        LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        if (loadingDialog != null && loadingDialog.binding != null) {
            ((TextView) loadingDialog.binding.target).setText(msg);
        }

        // Each result triggers exactly one more send, which keeps one refresh in flight at a time.
        sendNextRefresh();
    }

    // Requires at least one selected position. The names are copied before sending, so the order
    // follows HashSet iteration, not grid order.
    public final void startBatchRefresh() {
        ArrayList<Integer> list = new ArrayList<>(selectedPositions);
        if (list.isEmpty()) {
            FileUtils.showToastText(this, getString(R.string.please_select_images));
            return;
        }
        pendingFileNames.clear();
        for (int pos : list) {
            ImageGridItem item = imageItems.get(pos);
            pendingFileNames.add(item.getFileName());
        }
        refreshTotal = pendingFileNames.size();
        refreshSuccessCount = 0;
        refreshFailCount = 0;
        refreshIndex = 0;
        // Must be true before sendNextRefresh, because that method returns at once while no batch
        // is running.
        batchRefreshing = true;
        batchRefreshStartTime = System.currentTimeMillis();
        LogUtils.log(Log.INFO, "@DisplayImageActivity", "批量刷新启动，待刷新总数：" + refreshTotal + " 张");
        String msg = getString(R.string.refreshing_progress, 1, refreshTotal);
        // The progress dialog is only added when none with the same tag exists, so a dialog left
        // from an earlier step is reused.
        if (!isFinishing() && !isDestroyed()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("LoadingDialog") == null) {
                LoadingDialog loadingDialog = LoadingDialog.newInstance(msg);
                loadingDialog.show(fragmentManager, "LoadingDialog");
            }
        }
        // The selection can be cleared right after the first send because pendingFileNames already
        // holds the names.
        sendNextRefresh();
        selectedPositions.clear();
        imageAdapter.selectedPositions = selectedPositions;
        imageAdapter.notifyDataSetChanged();
        updateSelectAllMenu();
    }

    // Sends the file name at refreshIndex as the payload of command 32. It returns when no batch
    // is running or every name has been sent. The next call comes from updateBatchProgress after
    // that file's result arrives.
    public final void sendNextRefresh() {
        if (!batchRefreshing || refreshIndex >= pendingFileNames.size()) {
            return;
        }
        String name = pendingFileNames.get(refreshIndex);
        byte[][] payload = new byte[1][];
        // The name goes as UTF-8 bytes, so non-ASCII file names keep their encoding on the device
        // side.
        payload[0] = name.getBytes(StandardCharsets.UTF_8);
        byte[] body = PacketCodec.pack((byte) 32, payload);
        SocketManager.getInstance().sendData(body, new SendResultCallback(this, name, 11, false), 5);
    }

    // Allows 1 to 5 selected images. With 6 selected, only the max_display_5 toast appears and no
    // command is sent.
    public final void refreshSelected() {
        if (selectedPositions.isEmpty()) {
            FileUtils.showToastText(this, getString(R.string.please_select_images));
            return;
        }
        if (selectedPositions.size() > 5) {
            FileUtils.showToastText(this, getString(R.string.max_display_5));
            return;
        }

        // Commands 2 and 98 go out before the carousel check, so they are sent whether or not a
        // carousel is running.
        sendCommand((byte) 2);
        sendCommand((byte) 98, new byte[][]{{0}});

        if (carouselRunning) {
            FileUtils.showToastText(this, getString(R.string.auto_closed_carousel));
        }

        // Re-queries carousel state (handled as case 22) so the menu icon reflects the change.
        sendCommand((byte) 22);
        pendingBatchStart = true;

        // On this path the batch is not started here; only the effects dialog is shown.
        if (magicFullRefresh) {
            showEffectsDialog();
            return;
        }
        startBatchRefresh();
    }

    // Passes the current effect index as arg_select_pos so the dialog opens with that effect
    // marked.
    private void showEffectsDialog() {
        EffectsDialog dialog = new EffectsDialog();
        Bundle args = new Bundle();
        args.putInt("arg_select_pos", selectedEffectIndex);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "EffectsDialog");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_display_image, null, false);
        // 逐个查找必需的子视图，缺失时抛出异常并给出对应的 ID
        ActivityDisplayImageBinding binding = null;
        // missingId always holds the ID being looked up, so the exception below names the first
        // required view that is absent.
        int missingId = R.id.ll_btn_delete;
        LinearLayout llBtnDelete = (LinearLayout) view.findViewById(R.id.ll_btn_delete);
        if (llBtnDelete != null) {
            missingId = R.id.ll_btn_full_refresh;
            LinearLayout llBtnFullRefresh = (LinearLayout) view.findViewById(R.id.ll_btn_full_refresh);
            if (llBtnFullRefresh != null) {
                missingId = R.id.ll_btn_upload_image;
                LinearLayout llBtnUploadImage = (LinearLayout) view.findViewById(R.id.ll_btn_upload_image);
                if (llBtnUploadImage != null) {
                    missingId = R.id.rv_image_list;
                    RecyclerView rvImageList = (RecyclerView) view.findViewById(R.id.rv_image_list);
                    if (rvImageList != null) {
                        missingId = R.id.swipe_refresh_layout;
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
                        if (swipeRefreshLayout != null) {
                            binding = new ActivityDisplayImageBinding((RelativeLayout) view, llBtnDelete,
                                    llBtnFullRefresh, llBtnUploadImage, rvImageList, swipeRefreshLayout);
                        }
                    }
                }
            }
        }
        // Any absent view leaves binding null. The activity then fails fast with the resource name
        // instead of crashing later on a null view.
        if (binding == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
        viewBinding = binding;
        setContentView(view);
        // Keeps the display awake while this screen is up, since refreshes and downloads can take
        // seconds each.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // May be null. uploadImage then falls back to the host SocketManager last connected to.
        ipAddress = getIntent().getStringExtra("ip_address");
        setupActivityResultContracts();
        imageAdapter = new ImageAdapter(this,imageItems, selectedPositions,
                new DisplayImageResultCallback(this, 5));
        // The column count fits 120 dp cells into the usable width, clamped to 3..9. At density 2
        // on a 2560 px screen with no padding, a cell is 240 px, giving 10 columns, capped to 9. A
        // 600 px screen at density 2 gives 2 columns, raised to 3.
        int itemWidthPx = (int) (120 * getResources().getDisplayMetrics().density + 0.5f);
        int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        int paddingPx = ((RecyclerView) viewBinding.rvImageList).getPaddingLeft() +
                ((RecyclerView) viewBinding.rvImageList).getPaddingRight();
        int availableWidthPx = screenWidthPx - paddingPx;
        int spanCount = Math.max(3, availableWidthPx / itemWidthPx);
        spanCount = Math.min(9, spanCount);
        ((RecyclerView) viewBinding.rvImageList).setLayoutManager(new GridLayoutManager(this, spanCount));
        ((RecyclerView) viewBinding.rvImageList).setAdapter(imageAdapter);
        ((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent);
        ((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).setOnRefreshListener(new DisplayImageResultCallback(DisplayImageActivity.this, 6));
        ((LinearLayout) viewBinding.llBtnUploadImage).setOnClickListener(new DisplayImageClickListener(DisplayImageActivity.this, 0));
        ((LinearLayout) viewBinding.llBtnDelete).setOnClickListener(new DisplayImageClickListener(DisplayImageActivity.this, 2));
        ((LinearLayout) viewBinding.llBtnFullRefresh).setOnClickListener(new DisplayImageClickListener(DisplayImageActivity.this, 1));

        // Without a live socket the screen closes, since every feature here depends on device
        // replies.
        if (!SocketManager.getInstance().isConnected()) {
           finish();
        }

        initReadData();
        LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "onCreate: 图片显示页面初始化完成");
    }

    // Sends the three status queries, then command 37 with the default time zone ID (for example
    // "Asia/Shanghai") and command 38 with the current epoch milliseconds as decimal text. Both
    // payloads use the platform default charset.
    private void initReadData() {
        sendCommand((byte) 15);
        sendCommand((byte) 22);
        sendCommand((byte) 28);
        sendCommand((byte) 37, new byte[][]{TimeZone.getDefault().getID().getBytes()});
        sendCommand((byte) 38, new byte[][]{(System.currentTimeMillis() + "").getBytes()});
        LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "initReadData: 已发送设备信息、轮播状态、电量查询指令");
    }


    // Each registration gets a DisplayImageResultCallback with its own index, 0 to 4, so one
    // callback class can tell the results apart.
    private void setupActivityResultContracts() {
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DisplayImageResultCallback(DisplayImageActivity.this, 0));

        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DisplayImageResultCallback(DisplayImageActivity.this, 1));

        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DisplayImageResultCallback(DisplayImageActivity.this, 2));

        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new DisplayImageResultCallback(DisplayImageActivity.this, 3));

        galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DisplayImageResultCallback(DisplayImageActivity.this, 4));

    }

    // Skips when the activity is finishing or destroyed, and reuses an existing dialog found by
    // tag so repeated loads never stack dialogs.
    public final void showImageListLoadDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("ImageListLoadDialog") == null) {
            ImageListLoadDialog dialog = new ImageListLoadDialog();
            dialog.show(fragmentManager, "ImageListLoadDialog");
        }
    }

    // The message is passed as a string resource ID through arguments, unlike the batch path,
    // which builds the dialog from formatted text.
    public final void showLoadingDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("LoadingDialog") == null) {
            LoadingDialog loadingDialog = new LoadingDialog();
            Bundle args = new Bundle();
            args.putInt("arg_message", R.string.show_picture);
            loadingDialog.setArguments(args);
            loadingDialog.show(fragmentManager, "LoadingDialog");
        }
    }

    // Does nothing when no dialog with this tag exists, so callers can dismiss without checking
    // first.
    public final void dismissLoadingDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment loadingDialog = (DialogFragment) fragmentManager.findFragmentByTag("LoadingDialog");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }



    public final void dismissImageListLoadDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("ImageListLoadDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Progress is posted to the dialog's own uiHandler. Note that the runnable takes total before
    // loaded.
    public final void updateImageListProgress(int loaded, int total) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ImageListLoadDialog dialog = (ImageListLoadDialog) fragmentManager.findFragmentByTag("ImageListLoadDialog");
        if (dialog != null) {
            dialog.uiHandler.post(new ImageLoadProgressUpdater(dialog, total, loaded));
        }
    }

    // Sorting uses a Collator for the Chinese locale, giving locale-aware order for Chinese names
    // rather than raw UTF-16 code-unit order. The adapter is refreshed afterwards because sorting
    // reorders the shared list in place.
    public final void onImageListLoaded() {
        dismissImageListLoadDialog();
        if (((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).isRefreshing()) {
            ((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).setRefreshing(false);
        }

        Collator collator = Collator.getInstance(Locale.CHINA);
        imageItems.sort(new FileNameComparator(collator));
        imageAdapter.notifyDataSetChanged();
        FileUtils.showToastText(this, getString(R.string.load_complete));
        updateSelectAllMenu();
    }

    public final void onImageListLoadFailed(String error) {
        dismissImageListLoadDialog();
        if (((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).isRefreshing()) {
            ((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).setRefreshing(false);
        }
        FileUtils.showToastText(this, getString(R.string.request_image_failed));
        LogUtils.error("@DisplayImageActivity", "图片列表加载失败：" + error);
    }


    // Menu items are cached so later replies (carousel state, selection) can update them. Both
    // stay null until the menu is created, which is why their users check for null.
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_display, menu);
        selectAllMenuItem = menu.findItem(R.id.menu_select_all);
        carouselSettingsMenuItem = menu.findItem(R.id.menu_carousel_settings);
        updateSelectAllMenu();
        return true;
    }

    // An empty list never counts as all selected. With 0 items and 0 selected the sizes match, but
    // the item still shows select_all.
    public final void updateSelectAllMenu() {
        if (selectAllMenuItem == null) {
            return;
        }
        boolean allSelected = !imageItems.isEmpty() && selectedPositions.size() == imageItems.size();
        selectAllMenuItem.setChecked(allSelected);
        selectAllMenuItem.setIcon(allSelected ? R.drawable.select_all_selected : R.drawable.selector_select_all);
        selectAllMenuItem.setTitle(allSelected ? R.string.cancel_select_all : R.string.select_all);
    }

    // Uploads one image with a progress dialog. If the socket is live, it sends at once. Otherwise
    // it connects to port 8889 and sends from a background thread once the connection attempt
    // ends. Both paths hand the same uploadCallback and the type-7 callback to SocketManager.
    public final void uploadImage(String fileName,byte[] fileData) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        UploadProgressDialog dialog = new UploadProgressDialog();
        dialog.show(getSupportFragmentManager(), "UploadProgressDialog");

        // 获取SocketManager
        SocketManager socketManager = SocketManager.getInstance();

        // 准备上传数据
        String hostToUse = ipAddress;
        SendResultCallback uploadCallback = new SendResultCallback(this, fileName, fileData, 3, false);
        DisplayImageResultCallback callback = new DisplayImageResultCallback(this, 7);

        // 检查TCP连接状态
        if (!socketManager.connected.get() || socketManager.socket == null || socketManager.outputStream == null) {

            // 如果ipAddress为空，使用SocketManager记录的地址
            if (hostToUse == null) {
                hostToUse = socketManager.connectedHost;
            }

            // 如果仍然没有可用的地址
            if (hostToUse == null || hostToUse.isEmpty()) {
                socketManager.mainHandler.post(new ConnectionStatusRunnable(socketManager, uploadCallback, 0));
                return;
            }

            socketManager.initLocks(getApplicationContext());

            Log.d("SocketManager", "sendImageData: TCP not connected, attempting to connect to "
                    + hostToUse + ":8889");

            // 连接并从回调中发送图片数据
            CountDownLatch latch = new CountDownLatch(1);
            String[] errorHolder = new String[1];
            boolean[] connected = new boolean[1];

            // 异步连接过程
            socketManager.connect(hostToUse, 8889, this, new SendResultCallback(connected, latch, errorHolder, 10));

            // 在新线程中等待连接完成，避免阻塞主线程
            new Thread(new LatchWaitRunnable(socketManager, latch, uploadCallback, connected, errorHolder, fileName, fileData, callback)).start();
            return;
        }

        // TCP已连接，可以直接发送
        socketManager.sendImage(fileName, fileData, uploadCallback, callback);
    }

    @Override
    public final void onPacket(byte[] packet, byte cmd) {
        try {
            LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "onDataReceived " + " command：" + cmd);
            if (handleImageListPacket(packet, cmd)) {
                return;
            }
            switch (cmd) {
                // 设备信息回调
                case 15:
                    // The reply is JSON decoded with the platform default charset into DeviceInfo.
                    // The title and device type come from it.
                    String info = new String(packet);
                    deviceInfo = new Gson().fromJson(info, TypeToken.get(DeviceInfo.class));
                    setTitle(deviceInfo.getName());
                    epcDevice = EPCDevice.valueOf(deviceInfo.getProductType());

                    // Before a rebuild, the old manager's stream is closed, its listener is
                    // detached and its queued runnables are dropped. Without this, late posts from
                    // the old load could land in the new list.
                    if (!deviceInitialized) {
                        if (imageListManager != null) {
                            imageListManager.closeStream();
                            imageListManager.activity = null;
                            imageListManager.handler.removeCallbacksAndMessages(null);
                        }

                        imageListManager = new ImageListManager(this, epcDevice, this);
                        showImageListLoadDialog();
                        // The load dialog is shown before reset, so progress updates from the new
                        // manager have a dialog to reach.
                        imageListManager.reset();

                        deviceInitialized = true;
                    }

                    // If no parsed EPC info is present, magicFullRefresh keeps its previous value.
                    EPCDeviceInfo parsedInfo = deviceInfo.getParsedEpcDeviceInfo();
                    if (parsedInfo != null) {
                        magicFullRefresh = parsedInfo.isMagicFullRefresh();
                        if (magicFullRefresh) {
                            // 同步选中的刷新特效
                            sendCommand((byte) 41);
                        }
                    }

                    LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "获取设备信息成功，设备型号：" + deviceInfo.getName());
                    break;

                case 22:
                    // Only a first byte of 1 means running; any other value counts as stopped.
                    carouselRunning = packet[0] == 1;
                    if (carouselSettingsMenuItem != null) {
                        carouselSettingsMenuItem.setIcon(carouselRunning ? R.drawable.carousel_settings_on : R.drawable.carousel_settings);
                    }
                    LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "获取轮播状态：" + (carouselRunning ? "运行中" : "已停止"));
                    break;

            case 28:
                                // The byte is read unsigned, giving 0..255. The value 0xff is
                                // excluded from the re-arm test below.
                                int value = packet[0] & 0xff;

                        LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "获取设备电量：" + value + "%");

                    // The warning fires once at 5% or less and stays suppressed until a reading
                    // above 10%. A reading of 255 neither warns nor re-arms.
                    if (value <= 5 && !lowBatteryWarned) {
                        lowBatteryWarned = true;

                runOnUiThread( new DisplayImageRunnable(DisplayImageActivity.this, 1));
                    }

                    if (value != 0xff && value > 10) {
                        lowBatteryWarned = false;
                    }
                    deviceInfo.setBatteryLevel(value);
                    break;
                // One result byte per refreshed image. During a batch it only updates the counts;
                // outside a batch it picks a toast.
                case 32:
                    LogUtils.log(Log.INFO, "@DisplayImageActivity", "onDataReceived 刷新结果=" + packet[0] + ";指令=" + cmd);
                    long timeConsuming = System.currentTimeMillis() - singleRefreshStartTime;
                    LogUtils.log(Log.INFO, "@DisplayImageActivity", String.format("第 %d 张刷新结束，结果：%d，耗时：%d ms (%.2f s)",
                            (refreshIndex + 1),
                            packet[0],
                            timeConsuming,
                            timeConsuming / 1000f));
                    cancelRefreshTimeout();

                    byte result = packet[0];
                    if (batchRefreshing) {
                        // In a batch any non-zero code counts as a failure, whatever its kind.
                        if (result == 0) {
                            refreshSuccessCount++;
                        } else {
                            refreshFailCount++;
                        }
                        refreshIndex++;
                        updateBatchProgress();
                    } else {
                        dismissLoadingDialog();

                        // result is a signed byte, so each code is compared with a byte cast.
                        // (byte) 0xFF is -1, whereas a plain 0xFF int would never match.
                        if (result == 0) {
                            FileUtils.showToastText(this, getString(R.string.refresh_complete));
                        } else if (result == (byte) 0xFF) {
                            FileUtils.showToastText(this, getString(R.string.refresh_retry));
                        } else if (result == (byte) 0xFE) {
                            FileUtils.showToastText(this, getString(R.string.refresh_device_busy));
                        } else if (result == (byte) 0xFD) {
                            FileUtils.showToastText(this, getString(R.string.refresh_unsupported));
                        } else if (result == (byte) 0xFC) {
                            FileUtils.showToastText(this, getString(R.string.refresh_hardware_error));
                        } else if (result == (byte) 0xFB) {
                            FileUtils.showToastText(this, getString(R.string.refresh_environment_error));
                        } else {
                            FileUtils.showToastText(this, getString(R.string.refresh_failed));
                        }
                    }

                    break;
                case 41:
                    // 服务端返回的特效索引
                    selectedEffectIndex = packet[0];

                    LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "获取当前特效索引：" + selectedEffectIndex);
                    break;
            }
        } catch (Exception e) {
            LogUtils.logException("@DisplayImageActivity", "处理接收数据异常", e);
        }
    }

    @Override
    public final void onConnectionLost() {
        if (batchRefreshing) {
            batchRefreshing = false;
            cancelRefreshTimeout();
            dismissLoadingDialog();
            FileUtils.showToastText(this, getString(R.string.refresh_interrupted_disconnect));
            LogUtils.log(Log.WARN, "@DisplayImageActivity", "连接断开，批量刷新中断");
        }
        if (((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).isRefreshing()) {
            ((SwipeRefreshLayout) viewBinding.swipeRefreshLayout).setRefreshing(false);
        }
        dismissImageListLoadDialog();
    }

    // Removes the pending runnable and drops the reference, so calling it twice has no further
    // effect.
    public final void cancelRefreshTimeout() {
        if (refreshTimeout != null) {
            refreshHandler.removeCallbacks(refreshTimeout);
            refreshTimeout = null;
        }
    }


    // Returns true for commands 17, 18, 39 and 40 even when a packet is too short or invalid, so
    // onPacket never handles them twice. It returns false when no manager exists yet or for any
    // other command.
    public final boolean handleImageListPacket(byte[] packet, byte cmd) {
        ImageListManager manager = imageListManager;
        if (manager == null) {
            return false;
        }
        EPCDevice device = manager.device;
        Context context = manager.appContext;
        Handler handler = manager.handler;
        switch (cmd) {
            case 17: {
                // 旧协议：[名称长度][文件名][图片数据]
                if (packet.length >= 4) {
                    String fileName;
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    int nameLength = buffer.getInt();
                    // The length must be positive and fit inside the packet after the 4-byte
                    // header; otherwise the packet is dropped.
                    if (nameLength > 0 && nameLength <= packet.length - 4) {
                        byte[] nameBytes = new byte[nameLength];
                        buffer.get(nameBytes);
                        fileName = new String(nameBytes);
                    } else {
                        fileName = null;
                    }
                    if (fileName != null) {
                        // A second buffer rereads from the start, skipping the length and name to
                        // reach the image data (total minus 4 minus name length).
                        ByteBuffer dataBuffer = ByteBuffer.wrap(packet);
                        dataBuffer.order(ByteOrder.BIG_ENDIAN);
                        int length = dataBuffer.getInt();
                        dataBuffer.get(new byte[length]);
                        int dataLength = packet.length - 4 - length;
                        byte[] data = new byte[dataLength];
                        dataBuffer.get(data);
                        // decodeByteArray returns null for undecodable data. The entry is still
                        // posted, with a null bitmap, but is not cached.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, dataLength);
                        // Caching happens only under the old protocol, for decodable images whose
                        // name is a single plain file name.
                        if (!manager.newProtocol && bitmap != null && isCacheFileName(fileName)) {
                            ImageCache.saveCacheImage(context, device.name(), fileName, data);
                        }
                        handler.post(new ConnectionRunnable(manager, fileName, bitmap, 7));
                    }
                }
                return true;
            }
            case 18: {
                // 图片总数
                if (packet.length >= 4) {
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    // The total is a 4-byte big-endian count, stored before runnable type 4 is
                    // posted.
                    manager.totalCount = buffer.getInt();
                    handler.post(new ImageListRunnable(manager, 4));
                }
                return true;
            }
            case 39: {
                // 新协议：图片元数据列表（JSON）
                ImageListRunnable listTimeout = manager.timeoutTask;
                handler.removeCallbacks(listTimeout);
                // A single 0 byte switches to the old protocol. Every cached file for this device
                // is deleted under the shared cache lock, because old-protocol downloads are not
                // MD5-checked. Command 18 then requests the full list.
                if (packet.length == 1 && packet[0] == 0) {
                    handler.removeCallbacks(listTimeout);
                    Log.d("@ImageListManager", "设备明确不支持新协议，降级为旧版本协议，清空本地缓存后全量下载");
                    String deviceName = device.name();
                    ReentrantLock lock = ImageCache.fileLock;
                    File dir = ImageCache.getDeviceCacheDir(context, deviceName);
                    if (dir != null && dir.exists() && dir.isDirectory()) {
                        lock.lock();
                        try {
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File cached : files) {
                                    if (cached.isFile()) {
                                        cached.delete();
                                    }
                                }
                            }
                            Log.d("ImageCacheManager", "clearDeviceCache: success - " + deviceName);
                        } catch (SecurityException e) {
                            Log.e("ImageCacheManager", "clearDeviceCache: permission denied - " + deviceName, e);
                        } finally {
                            lock.unlock();
                        }
                    } else {
                        Log.d("ImageCacheManager", "clearDeviceCache: device dir not exist - " + deviceName);
                    }
                    handler.post(new ImageListRunnable(manager, 8));
                    byte[] request = PacketCodec.pack((byte) 18);
                    SocketManager.getInstance().sendData(request, new ListResponseCallback(manager, 1), 5);
                    return true;
                }
                // An empty reply posts runnable type 5 and skips parsing and cache work.
                if (packet.length == 0) {
                    handler.post(new ImageListRunnable(manager, 5));
                    return true;
                }
                // Each entry needs fileName, md5, size and modifyTime. One bad entry discards the
                // whole list and posts runnable type 6 instead of a partial result.
                String json = new String(packet, StandardCharsets.UTF_8);
                ArrayList<ImageMeta> metas = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        metas.add(new ImageMeta(jsonObject.getString("fileName"),
                                jsonObject.getString("md5"), jsonObject.getLong("size"),
                                jsonObject.getLong("modifyTime")));
                    }
                } catch (JSONException e) {
                    Log.e("@ImageListManager", "解析图片元数据失败", e);
                    metas = null;
                }
                if (metas == null) {
                    handler.post(new ImageListRunnable(manager, 6));
                    return true;
                }
                // From here on, chunk replies (case 40) are processed, and the total count equals
                // the number of metadata entries.
                manager.newProtocol = true;
                ArrayList pending = manager.imageMetas;
                manager.totalCount = metas.size();
                String deviceName = device.name();
                ArrayList<ImageGridItem> cachedItems = new ArrayList<>();
                HashSet<String> serverFiles = new HashSet<>();
                for (ImageMeta meta : metas) {
                    serverFiles.add(meta.fileName);
                    String fileName = meta.fileName;
                    String md5 = meta.md5;
                    // 本地缓存文件存在且 MD5 与服务端一致时才视为有效
                    boolean cacheValid;
                    // The cache is only trusted when the server gives a 32-character hash, which
                    // is the length of a hex MD5.
                    if (!TextUtils.isEmpty(md5) && md5.length() == 32) {
                        String cachePath;
                        if (TextUtils.isEmpty(fileName)) {
                            Log.e("ImageCacheManager", "getCacheFilePath: fileName is empty");
                            cachePath = null;
                        } else if (!isCacheFileName(fileName)) {
                            Log.e("ImageCacheManager", "getCacheFilePath: fileName is invalid - " + fileName);
                            cachePath = null;
                        } else {
                            File dir = ImageCache.getDeviceCacheDir(context, deviceName);
                            if (dir != null) {
                                cachePath = new File(dir, fileName).getAbsolutePath();
                            } else {
                                cachePath = null;
                            }
                        }
                        if (!TextUtils.isEmpty(cachePath)) {
                            File file = new File(cachePath);
                            // A zero-length cached file is treated as missing, not hashed.
                            if (file.exists() && file.isFile() && file.length() != 0L) {
                                String localMd5 = null;
                                if (file.exists() && file.isFile()) {
                                    FileInputStream stream = null;
                                    try {
                                        // The file is hashed in 8 KB reads and formatted as
                                        // lowercase hex. The case-insensitive comparison below
                                        // still matches an uppercase server hash.
                                        MessageDigest digest = MessageDigest.getInstance("MD5");
                                        stream = new FileInputStream(file);
                                        byte[] readBuffer = new byte[8192];
                                        int read;
                                        while ((read = stream.read(readBuffer)) != -1) {
                                            digest.update(readBuffer, 0, read);
                                        }
                                        byte[] hash = digest.digest();
                                        StringBuilder builder = new StringBuilder();
                                        for (byte b : hash) {
                                            builder.append(String.format("%02x", b & 0xff));
                                        }
                                        localMd5 = builder.toString();
                                    } catch (Exception e) {
                                        Log.e("ImageCacheManager",
                                                "calculate file md5 failed: " + file.getAbsolutePath(), e);
                                    } finally {
                                        if (stream != null) {
                                            try {
                                                stream.close();
                                            } catch (IOException e) {
                                                Log.e("ImageCacheManager", "close input stream error", e);
                                            }
                                        }
                                    }
                                } else {
                                    Log.e("ImageCacheManager", "calculateFileMd5: file is invalid");
                                }
                                cacheValid = !TextUtils.isEmpty(localMd5) && localMd5.equalsIgnoreCase(md5);
                                if (!cacheValid) {
                                    Log.w("ImageCacheManager",
                                            "isCacheValid: MD5 mismatch - local: " + localMd5 + ", server: " + md5);
                                }
                            } else {
                                Log.d("ImageCacheManager", "isCacheValid: file not exist or empty - " + cachePath);
                                cacheValid = false;
                            }
                        } else {
                            cacheValid = false;
                        }
                    } else {
                        Log.e("ImageCacheManager", "isCacheValid: serverMd5 is invalid");
                        cacheValid = false;
                    }
                    // A cache entry with a matching hash that fails to decode is queued for
                    // download like a missing one.
                    if (cacheValid) {
                        Bitmap bitmap = ImageCache.loadCacheThumbnail(context, deviceName, meta.fileName);
                        if (bitmap != null) {
                            cachedItems.add(new ImageGridItem(meta.fileName, bitmap));
                        } else {
                            pending.add(meta);
                        }
                    } else {
                        pending.add(meta);
                    }
                }
                // 删除服务端已不存在的本地缓存文件
                ReentrantLock lock = ImageCache.fileLock;
                // An empty metadata list skips cleanup, so an empty server reply never wipes the
                // whole cache.
                if (serverFiles.isEmpty()) {
                    Log.d("ImageCacheManager", "cleanRedundantCache: server file set is empty, skip clean");
                } else {
                    File dir = ImageCache.getDeviceCacheDir(context, deviceName);
                    if (dir != null && dir.exists() && dir.isDirectory()) {
                        lock.lock();
                        try {
                            File[] files = dir.listFiles();
                            if (files != null && files.length != 0) {
                                int deleted = 0;
                                for (File cached : files) {
                                    // Deletes only regular files whose names are absent from the
                                    // server list. This runs under ImageCache.fileLock so it does not
                                    // overlap other cache writes through that lock.
                                    if (cached.isFile() && !serverFiles.contains(cached.getName())) {
                                        if (cached.delete()) {
                                            deleted++;
                                            Log.d("ImageCacheManager",
                                                    "cleanRedundantCache: delete redundant file - " + cached.getName());
                                        } else {
                                            Log.w("ImageCacheManager",
                                                    "cleanRedundantCache: delete failed - " + cached.getName());
                                        }
                                    }
                                }
                                Log.d("ImageCacheManager",
                                        "cleanRedundantCache: total deleted " + deleted + " redundant files");
                            }
                        } catch (SecurityException e) {
                            Log.e("ImageCacheManager", "cleanRedundantCache: permission denied", e);
                        } finally {
                            lock.unlock();
                        }
                    } else {
                        Log.d("ImageCacheManager", "cleanRedundantCache: device cache dir not exist, skip");
                    }
                }
                int cachedCount = cachedItems.size();
                // Cached items are posted first so they appear before any download. Missing ones
                // are then fetched one at a time from index 0; if none are missing, runnable type
                // 0 is posted.
                handler.post(new ImageListUpdater(manager, cachedItems, cachedCount));
                if (!pending.isEmpty()) {
                    manager.currentIndex = 0;
                    manager.loadNextImage();
                } else {
                    handler.post(new ImageListRunnable(manager, 0));
                }
                return true;
            }
            case 40: {
                // 新协议：[结果][总分片数][分片序号][分片数据]
                ImageListRunnable downloadTimeout = manager.nextTask;
                // Chunk replies are ignored, though still consumed, unless the metadata reply
                // switched on the new protocol.
                if (manager.newProtocol) {
                    handler.removeCallbacks(downloadTimeout);
                    // A first byte other than 1 marks this file as failed. A toast shows and the
                    // next file starts.
                    if (packet.length < 1 || packet[0] != 1) {
                        Log.e("@ImageListManager", "下载图片失败: " + manager.currentFileName);
                        FileUtils.showToastText(context, context.getString(R.string.download_failed, manager.currentFileName));
                        manager.currentIndex++;
                        manager.loadNextImage();
                        return true;
                    }
                    // Layout is a result byte, a 4-byte big-endian total chunk count, a 4-byte
                    // chunk index, then the chunk bytes. With 3 chunks, index 0 requests 1, index
                    // 1 requests 2, and index 2 assembles the image.
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    buffer.get();
                    int totalChunks = buffer.getInt();
                    int chunkIndex = buffer.getInt();
                    byte[] chunk = new byte[buffer.remaining()];
                    buffer.get(chunk);
                    try {
                        manager.buffer.write(chunk);
                    } catch (IOException e) {
                        Log.e("@ImageListManager", "写入分片数据失败", e);
                    }
                    if (chunkIndex < totalChunks - 1) {
                        // The timeout is re-armed for 10 s before each next-chunk request, so a
                        // stalled chunk is caught.
                        handler.postDelayed(downloadTimeout, 10000L);
                        manager.requestImage(manager.currentFileName, chunkIndex + 1);
                    } else {
                        byte[] imageData = manager.buffer.toByteArray();
                        // The decoded bitmap is posted only when the name is a plain file name and
                        // the file was saved. An image that fails to save is not shown from this
                        // reply.
                        if (isCacheFileName(manager.currentFileName)
                                && ImageCache.saveCacheImage(context, device.name(), manager.currentFileName, imageData)) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            if (bitmap != null) {
                                handler.post(new ActionRunnable(manager, 8, new ImageGridItem(manager.currentFileName, bitmap)));
                            }
                        }
                        // The chunk stream is closed before advancing, so the next file starts
                        // from an empty buffer.
                        manager.closeStream();
                        manager.currentIndex++;
                        manager.loadNextImage();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    // Accepts only a non-empty single name component. For example, "a.png" passes, while "a/b.png"
    // fails because getName returns "b.png", and "." and ".." are rejected.
    private static boolean isCacheFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    @Override
    public final void onEffectSelected(int effectIndex) {
        selectedEffectIndex = effectIndex;


        byte[] payload = new byte[] { (byte) effectIndex };
        byte[] body = PacketCodec.pack((byte) 25, new byte[][]{payload});

        SocketManager.getInstance().sendData(body,
                new ResultDispatcher(10, this),
                5);
    }

    @Override
    public final void onResume() {
        super.onResume();
        sendCommand((byte) 22);
        sendCommand((byte) 28);

        if (magicFullRefresh) {
            sendCommand((byte) 41);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        dismissLoadingDialog();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        cancelRefreshTimeout();
        batchRefreshing = false;
        pendingFileNames.clear();

        if (imageListManager != null) {
            imageListManager.closeStream();
            imageListManager.activity = null;
            imageListManager.handler.removeCallbacksAndMessages(null);
        }

        dismissImageListLoadDialog();
        dismissLoadingDialog();
        SocketManager.getInstance().disconnect();
        LogUtils.log(Log.DEBUG, "@DisplayImageActivity", "onDestroy: 页面销毁，资源已释放");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Toggles selection: 3 of 5 selected becomes all 5, while 5 of 5 becomes none.
        if (itemId == R.id.menu_select_all) {
            if (selectedPositions.size() < imageItems.size()) {
                selectedPositions.clear();
                for (int i = 0; i < imageItems.size(); i++) {
                    selectedPositions.add(i);
                }
            } else {
                selectedPositions.clear();
            }
            imageAdapter.selectedPositions = selectedPositions;
            imageAdapter.notifyDataSetChanged();
            updateSelectAllMenu();
            return true;
        } else if (itemId == R.id.menu_carousel_settings) {
            Intent intent = new Intent(DisplayImageActivity.this, CarouselSettingsActivity.class);
            // Passes the current deviceInfo, which stays null until the first device-info reply
            // has arrived.
            intent.putExtra("deviceInfo", deviceInfo);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_device_control) {
            Intent intent = new Intent(DisplayImageActivity.this, DeviceControlActivity.class);
            intent.putExtra("deviceInfo", deviceInfo);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_image_params) {
            startActivity(new Intent(DisplayImageActivity.this, ImageParamsActivity.class));
            return true;
        } else if (itemId == R.id.menu_partial_settings) {
            DisplayImageTimeDialog dialog = new DisplayImageTimeDialog(DisplayImageActivity.this);
            Bundle args = new Bundle();
            args.putSerializable("arg_device", epcDevice);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "DisplayImageTimeDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
