/*
 * Dispatches results from several activity-result launchers of DisplayImageActivity, chosen by
 * kind, and also serves as its pull-to-refresh handler through b. Kind 3 handles the camera
 * permission and launches the camera into a cache file whose path goes into lastAddress. Kind 2
 * picks up that file and kind 1 a gallery pick, and each of them opens RotateConfigActivity. Kind
 * 0 and the default kind read the returned image bytes and call uploadImage.
 */
package com.evmero.epc.remote.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evmero.epc.remote.R;

import app.util.FileUtils;
import app.util.LogUtils;

import java.io.File;
import java.io.IOException;

public final class DisplayImageResultCallback implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener {

	public final DisplayImageActivity activity;
	public final int kind;

	public DisplayImageResultCallback(DisplayImageActivity target, int kind) {
		this.activity = target;
		this.kind = kind;
	}

	@Override
	public void onActivityResult(Object result) {
		// kind is fixed at construction, so each instance handles one launcher's result type; kind
		// 3 receives a Boolean, every other kind an ActivityResult.
		switch (this.kind) {
			case 0: {
				ActivityResult res = (ActivityResult) result;
				Intent i = res.getData();
				// Only res.getResultCode() equal to RESULT_OK with a non-null intent counts; the upload uses the
				// file name without its directories, e.g. /cache/a/b.jpg uploads as b.jpg.
				if (res.getResultCode() == android.app.Activity.RESULT_OK && i != null) {
					String resultPath = i.getStringExtra("result_image_path");
					if (resultPath != null && !resultPath.isEmpty()) {
						try {
							byte[] fileBytes = FileUtils.readFileBytes(resultPath);
							activity.uploadImage(new File(resultPath).getName(), fileBytes);
						} catch (IOException e) {
							FileUtils.showToastText(activity, activity.getString(R.string.read_image_failed, e.getMessage()));
							LogUtils.logException("@DisplayImageActivity", "读取编辑后图片失败", e);
						}
					}
				}
				break;
			}
			case 1: {
				ActivityResult res = (ActivityResult) result;
				Intent i = res.getData();
				if (res.getResultCode() == android.app.Activity.RESULT_OK && i != null) {
					Uri uri = i.getData();
					if (uri != null) {
						// 校验文件类型，仅允许图片
						String mimeType = activity.getContentResolver().getType(uri);
						// The ContentResolver's MIME type decides when present; the path-suffix
						// check runs only when that type is null.
						boolean isImage = false;
						if (mimeType != null) {
							isImage = mimeType.startsWith("image/");
						}
						else {
							// 无法获取MIME类型时，尝试从文件路径判断
							String path = uri.getPath();
							if (path != null) {
								path = path.toLowerCase();
								// The path is lowercased first, so /x/IMG.PNG passes, while
								// /x/clip.gif or a path with no extension is rejected.
								isImage = path.endsWith(".jpg") || path.endsWith(".jpeg") ||
                                        path.endsWith(".png") || path.endsWith(".bmp") ||
                                        path.endsWith(".webp");
							}
						}
						
						// This return ends the whole callback, not just the switch case, so
						// nothing is copied or launched.
						if (!isImage) {
							FileUtils.showToastText(activity, activity.getString(R.string.unsupported_file_type));
							LogUtils.log(android.util.Log.WARN, "@DisplayImageActivity", "选择了非图片文件，已拦截: " + uri);
							return;
						}
						
						// 将URI内容复制到缓存目录
						try {
							String imagePath = FileUtils.copyUriToCache(activity, uri);
							// The image is copied into the app cache first, and
							// RotateConfigActivity receives that cache path plus the current
							// epcDevice; an empty path from the copy launches nothing and shows no
							// toast.
							if (!imagePath.isEmpty()) {
								// 跳转到旋转配置Activity
								Intent intent = new Intent(activity, RotateConfigActivity.class);
								intent.putExtra("image_path", imagePath);
								intent.putExtra("epc_device", activity.epcDevice);
								activity.permissionLauncher.launch(intent);
							}
						} catch (Exception e) {
							FileUtils.showToastText(activity, activity.getString(R.string.read_image_failed, e.getMessage()));
							LogUtils.logException("@DisplayImageActivity", "读取相册图片失败", e);
						}
					}
				}
				break;
			}
			case 2: {
				ActivityResult res = (ActivityResult) result;
				if (res.getResultCode() == android.app.Activity.RESULT_OK) {
					// lastAddress is written by kind 3 just before the camera is launched, so a
					// null or empty value here means no capture file was prepared, and only a
					// generic failure toast appears.
					if (activity.lastAddress != null && !activity.lastAddress.isEmpty()) {
						try {
							Intent intent = new Intent(activity, RotateConfigActivity.class);
							intent.putExtra("image_path", activity.lastAddress);
							intent.putExtra("epc_device", activity.epcDevice);
							activity.permissionLauncher.launch(intent);
						}
						catch (Exception e) {
							FileUtils.showToastText(activity, activity.getString(R.string.read_image_failed, e.getMessage()));
							LogUtils.logException("@DisplayImageActivity", "读取拍照图片失败", e);
						}
					}
					else {
						FileUtils.showToastText(activity, activity.getString(R.string.read_image_failed));
					}
				}
				break;
			}
			case 3: {
				Boolean granted = (Boolean) result;
				if (granted.booleanValue()) {
					// 相机权限已授予，直接调用相机
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// A null from resolveActivity means no installed app handles
					// ACTION_IMAGE_CAPTURE, so a toast is shown instead of a launch.
					if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
						// 创建临时文件存储图片
						String fileName = "photo_" + System.currentTimeMillis();
						File imageFile;
						try {
							// File.createTempFile inserts random characters between the
							// photo_<millis> prefix and the .jpg suffix, so two shots in the same
							// millisecond still get distinct files; lastAddress has to be set
							// before the launch because kind 2 reads it.
							imageFile = File.createTempFile(fileName, ".jpg", activity.getCacheDir());
							activity.lastAddress = imageFile.getAbsolutePath();
						}
						catch (IOException e) {
							FileUtils.showToastText(activity, activity.getString(R.string.create_image_file_failed));
							return;
						}
						// 使用FileProvider获取URI
						String authority = activity.getPackageName() + ".fileprovider";
						// The camera app receives a content URI under the <package>.fileprovider
						// authority rather than a file path, and the write-permission flag on the
						// intent lets it store the photo there.
						Uri photoUri = FileProvider.getUriForFile(activity, authority, imageFile);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						// 授予临时URI写入权限
						cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						activity.cameraLauncher.launch(cameraIntent);
					}
					else {
						FileUtils.showToastText(activity, activity.getString(R.string.no_camera_app_found));
					}
				}
				else {
					FileUtils.showToastText(activity, activity.getString(R.string.camera_permission_required));
					LogUtils.log(android.util.Log.WARN, "@DisplayImageActivity", "相机权限未授予");
				}
				break;
			}
			default: {
				ActivityResult res = (ActivityResult) result;
				// 自定义相机Activity结果返回
				if (res.getResultCode() == 1001) {
					Intent i = res.getData();
					if (i != null) {
						String resultPath = i.getStringExtra("cropped_image_path");
						if (resultPath != null && !resultPath.isEmpty()) {
							try {
								byte[] fileBytes = FileUtils.readFileBytes(resultPath);
								activity.uploadImage(new File(resultPath).getName(), fileBytes);
							} catch (IOException e) {
								FileUtils.showToastText(activity, activity.getString(R.string.read_image_failed, e.getMessage()));
								LogUtils.logException("@DisplayImageActivity", "读取自定义相机图片失败", e);
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		// Both branches stop the SwipeRefreshLayout spinner; without an imageListManager a failure
		// toast replaces the reload, otherwise the load dialog is shown before requestImageList is
		// called.
		// 没有图片列表管理器时无法刷新
		if (activity.imageListManager == null) {
			// 停止刷新动画
			((SwipeRefreshLayout) activity.viewBinding.swipeRefreshLayout).setRefreshing(false);
			FileUtils.showToastText(activity, activity.getString(R.string.request_image_failed));
			return;
		}
		// 停止刷新动画
		((SwipeRefreshLayout) activity.viewBinding.swipeRefreshLayout).setRefreshing(false);
        // 重新请求图片列表
		activity.showImageListLoadDialog();
		activity.imageListManager.reset();
	}

}
