/*
 * Lets the user edit the application's current control device: its name, its icon and its lock
 * flag. The icon can be one of six bundled asset images, or a camera shot or album pick cropped to
 * 100x100. onCreate takes the device from mApplication, finds and wires the views, builds the
 * photo-source popup, then fills the fields from the stored data. A photo passes through a chain
 * of activity results (camera or album, then crop), and the cropped bitmap is written to
 * Settings.CACHE_PATH under "device_" plus the MAC plus ".png". Saving sends the new name and lock
 * flag over UDP in a background task. Only a reply with status zero updates the device in the
 * application and the database and closes the screen.
 */
package com.norvidor.switchproduct.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.adapter.SwitchIconAdapter;
import com.norvidor.switchproduct.common.BitmapUtils;
import com.norvidor.switchproduct.common.FileUtils;
import com.norvidor.switchproduct.common.Settings;
import com.norvidor.switchproduct.db.dao.ManageDeviceDao;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.SocketSendData;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.norvidor.switchproduct.view.OnSingleClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.sql.SQLException;

 public class EditDeviceActivity extends BaseActivity {
        
        private EditText mDeviceName;
        private ImageButton mBackButton;
        private ImageButton mSaveButton;
        private ImageButton mGetMedia;
        private ImageButton mLockButton;
        private ImageView mCurrentPic;
        
        /**
         * The device being edited, taken from the application in onCreate. Its name, icon and lock
         * are overwritten only after the device answers a save with status zero.
         */
        private ManageDevice mDeviceData;
        private GridView mGridView;
        private View mAlertLayout;
        private PopupWindow popAlert;
        
        /**
         * Current lock choice. It starts from the stored "01"/"00" value and is flipped only when
         * the user confirms the lock dialog.
         */
        private boolean isDeviceLock;
        /**
         * Icon name that a successful save stores. A grid pick sets an asset name such as
         * "p3.png". Choosing the camera or album sets "device_" + MAC + ".png", which is also the
         * cache file the cropped photo is written to.
         */
        private String mImageName;
        /**
         * Six asset names filled in initAllView. Grid position i maps to imagePaths[i], from 0 to
         * 5.
         */
        private String[] imagePaths = new String [6];
        
        private static final String IMAGE_UNSPECIFIED = "image/*";
        
        private static final String mImage_type = ".png";
        /**
         * Request codes passed to startActivityForResult; onActivityResult branches on each of
         * them.
         */
        private static final int PHOTOHRAPH = 1;// 拍照
        private static final int PHOTOZOOM = 2; // 缩放
        private static final int PHOTO_CODE = 3;// 结果
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                
                setContentView(R.layout.contrl_info);
                
                // The device must be read before initAllView, which dereferences it to fill the
                // name, icon and lock views.
                mDeviceData = mApplication.getmControlDevice();
                
                findView();
                initView();
                // Creates popAlert, which the mGetMedia click, initCamera and starrtToImage all
                // use. It must therefore exist before any of those clicks can happen.
                initMenu();
                initAllView();
        }
        
        /**
         * 找控件ID
         */
        private void findView() {
                mBackButton = (ImageButton)findViewById(R.id.back);
                mSaveButton = (ImageButton)findViewById(R.id.save);
                mDeviceName = (EditText)findViewById(R.id.name);
                mGetMedia = (ImageButton)findViewById(R.id.get_media);
                mLockButton = (ImageButton)findViewById(R.id.lock);
                mCurrentPic = (ImageView)findViewById(R.id.current_pic);
                mGridView = (GridView)findViewById(R.id.gridview);
        }
        
        /**
         * 设置控件
         */
        private void initView(){
                //返回退出
                mBackButton.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void doOnClick(View v) {
                                finish();
                        }
                });
                
                //选择图片
                mGetMedia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                popShow();
                        }
                });
                
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only the pending icon name and preview change here. An asset
                                // name has no "device_" prefix, so a later initAllView loads it
                                // from assets, not from the cache directory.
                                mImageName = imagePaths[position];
                                Bitmap bmp = BitmapUtils.getLoacalBitmapByAssets(EditDeviceActivity.this, mImageName);
                                mCurrentPic.setImageBitmap(bmp);
                        }
                });
                
                
                //锁定键
                mLockButton.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void doOnClick(View v) {
                                String notice = "";
                                boolean isLock = false;
                                // The pending choice: a device to be locked is offered the
                                // unlock, any other the lock.
                                if(isDeviceLock){
                                        notice = getString(R.string.unlock_notice);
                                        isLock = true;
                                }
                                else {
                                        notice = getString(R.string.lock_notice);
                                        isLock = false;
                                }
                                
                                // Copies the choice into a final local for the dialog listener.
                                // The flag and icon change only when Yes is tapped; Cancel leaves
                                // both as they were.
                                final boolean locked = isLock;
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditDeviceActivity.this);
                                builder.setTitle(R.string.notis)
                                        .setMessage(notice)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                        // locked is true when the device was locked before
                                                        // the dialog opened, so Yes switches it to unlocked.
                                                        if(locked){
                                                                mLockButton.setImageResource(R.drawable.lock_off);
                                                                isDeviceLock = false;
                                                        }else {
                                                                mLockButton.setImageResource(R.drawable.lock_on);
                                                                isDeviceLock = true;
                                                        }
                                                }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                        }
                });
                
                //保存按钮
                mSaveButton.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void doOnClick(View v) {
                                // Each accepted tap starts a new SaveDeviceDataTask, which shows a
                                // progress dialog while it runs.
                                new SaveDeviceDataTask().execute();
                        }
                });
        }
        
        /**
         * 设置从xml中获得的控件的内容
         */
        private void initAllView(){
            mDeviceName.setText(mDeviceData.getDeviceName());
            mImageName = mDeviceData.getDeviceIcon();
            
            // The icon name picks the source. Null shows drawable p1. A name containing "device_"
            // is a cropped photo in the cache directory, written by onActivityResult. Any other
            // name is an asset such as "p2.png".
            if(mDeviceData.getDeviceIcon() == null){
                 mCurrentPic.setImageDrawable(getResources().getDrawable(R.drawable.p1));
            }else {
                if(mDeviceData.getDeviceIcon().contains("device_")){
                     File sdcardTempFile  = new File(Settings.CACHE_PATH,mDeviceData.getDeviceIcon());
                        Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
                        mCurrentPic.setImageBitmap(bmp);
                }else {
                        Bitmap bmp = BitmapUtils.getLoacalBitmapByAssets(this, mDeviceData.getDeviceIcon());
                        mCurrentPic.setImageBitmap(bmp);
                }
            }
            
            // Loads the saved lock state into isDeviceLock. The save task sends that flag even if
            // the lock button is never pressed.
            if(mDeviceData.getDeviceLock().equals("01")){
                    mLockButton.setImageResource(R.drawable.lock_on);
                    isDeviceLock = true;
            }else {
                    mLockButton.setImageResource(R.drawable.lock_off);
                    isDeviceLock = false;
            }
                
                
                // Builds "p1.png" to "p6.png" into indexes 0 to 5. For example, i=4 writes
                // "p4.png" to imagePaths[3].
                for(int i=1;i<=6;i++){
                        imagePaths[i-1] = "p" + i + mImage_type;
                }
                
                SwitchIconAdapter adapter = new SwitchIconAdapter(this,imagePaths);
                mGridView.setAdapter(adapter);
        }
        /**
         * 初始化菜单
         */
        private void initMenu() {
                // Inflates the photo-source popup, whose album, camera and close buttons are wired
                // below.
                mAlertLayout = getLayoutInflater().inflate(R.layout.contrl_info_alert, null);
                
                Button toAlbum = (Button)mAlertLayout.findViewById(R.id.by_album);
                Button toCamera = (Button)mAlertLayout.findViewById(R.id.by_camera);
                Button closeButton = (Button)mAlertLayout.findViewById(R.id.close);
                
                closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                popAlert.dismiss();
                        }
                });
                
                toAlbum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                starrtToImage();
                        }
                });
                
                toCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                initCamera();
                        }
                });
                
                // The popup is created once here, filling the window, and is only shown later by
                // popShow.
                popAlert = new PopupWindow(mAlertLayout,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
        }
        
        /**
         * 显示pop
         */
        private void popShow() {
                // Anchored to the root view contrl_info at bottom-centre. Focus and touch settings
                // are applied right after it appears.
                popAlert.showAtLocation((View) findViewById(R.id.contrl_info),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                popAlert.setFocusable(true);
                popAlert.setTouchable(true);
                popAlert.setOutsideTouchable(false);
        }
        
        /**
         * 拍照设置
         */
        private void initCamera() {
                // The name is fixed before launching, so the camera writes to the same cache file
                // that onActivityResult crops. For example, MAC "A1B2" gives "device_A1B2.png".
                mImageName = "device_" + mDeviceData.getDeviceMac() + mImage_type;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Settings.CACHE_PATH,mImageName)));
                startActivityForResult(intent, PHOTOHRAPH);
                // The popup closes right after the camera starts.
                popAlert.dismiss();
        }
        
        
        /**
         * 选择照片
         */
        private void starrtToImage() {
                // Uses the same name as the camera path, so every photo for one device goes to one
                // cache file.
                mImageName = "device_" + mDeviceData.getDeviceMac() + mImage_type;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PHOTOZOOM);
                popAlert.dismiss();
        }
        
        /**
         * 拍照、选择照片及裁剪后返回
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Cancelling the camera, the album or the crop stops here.
                if (resultCode == RESULT_CANCELED){
                        return;
                }
                // 拍照
                if (requestCode == PHOTOHRAPH) {
                        // 设置文件保存路径
                        File picture = new File(Settings.CACHE_PATH, mImageName);
                        // The picture comes from the file the camera wrote through EXTRA_OUTPUT,
                        // not from the result intent. That is why this branch runs before the null
                        // check on data.
                        startPhotoZoom(Uri.fromFile(picture));
                }
                
                if (data == null){
                        return;
                }
                
                // 读取相册缩放图片
                if (requestCode == PHOTOZOOM) {
                        // The album returns the picked image's content URI in data, and that URI
                        // is sent to the crop step.
                        startPhotoZoom(data.getData());
                }
                
                // 处理结果
                if (requestCode == PHOTO_CODE) {
                        // With "return-data" set, the crop result carries the bitmap under the
                        // "data" extra instead of writing a file.
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                                Bitmap photo = extras.getParcelable("data");
                                mCurrentPic.setImageBitmap(photo);
                                
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // Encoded as JPEG at quality 75 and written to the cache path that
                                // initAllView decodes with BitmapFactory. BitmapFactory detects
                                // the format from the bytes, not from the name.
                                photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                                File file = new File(Settings.CACHE_PATH + File.separator + mImageName);
                                byte[] bytes = stream.toByteArray();
                                FileUtils.saveBytesToFile(bytes, file);
                        }
                }
                
                super.onActivityResult(requestCode, resultCode, data);
        }
        
        /**
         * 图片裁剪
         */
        public void startPhotoZoom(Uri uri) {
                // Asks a crop activity for a 1:1 square scaled to 100x100 pixels and returned
                // inline. The result arrives in the PHOTO_CODE branch of onActivityResult.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
                intent.putExtra("crop", "true");
                
                // aspectX aspectY 是宽高的比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 100);
                intent.putExtra("outputY", 100);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, PHOTO_CODE);
        }
        
        /**
         * 保存数据
         */
        class SaveDeviceDataTask extends AsyncTask<Void, Void, String> {
                ProgressDialog progressDialog;
                /**
                 * Set in doInBackground and read in onPostExecute, so the values stored locally
                 * are exactly the ones that were sent.
                 */
                String deviceName ;
                String deviceLock;
                
                @Override
                protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(EditDeviceActivity.this);
                        progressDialog.setMessage(getString(R.string.seting));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                }
                
                @Override
                protected String doInBackground(Void... params) {
                        deviceName = mDeviceName.getText().toString();
                        
                        // The lock flag is encoded as "01" for locked and "00" for unlocked, the
                        // same codes initAllView reads back.
                        if(isDeviceLock){
                                deviceLock = "01";
                        }else {
                                deviceLock = "00";
                        }
                        
                        UDPAccesser udpAccesser = new UDPAccesser(EditDeviceActivity.this);
                        DatagramSocket udps = null;
                        int count = 0;
                        try {
                                // 最多尝试3次
                                for ( ; count < 3; count++){
                                        udps = new DatagramSocket();
                                        // Command "0800" carries the encoded name followed
                                        // directly by the two-character lock code.
                                        SocketSendData sendData = udpAccesser.getSendData(udps, "0800", mDeviceData,
                                                        Other.deviceNameTo(deviceName) + deviceLock);
                                        udpAccesser.sendAccesser(udps, sendData, mDeviceData,SwitchApplication.mServerList);
                                        String result = udpAccesser.getResult(udps,mDeviceData,SwitchApplication.mServerList);
                                        
                                        udps.close();
                                        
                                        // A null reply, or one of any other length, counts as a
                                        // failed attempt and leads to the next try.
                                        if (result != null && result.length() == 96) return result;
                                }
                        } catch (SocketException e) {
                                e.printStackTrace();
                        } 
                        // Reached after three failed attempts or a SocketException. The null
                        // result makes onPostExecute show the timeout toast.
                        return null;
                }
                
                @Override
                protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        progressDialog.dismiss();
                        if (result != null) {
                                // A non-zero status shows the message from Other.returnError.
                                // Confirming it closes the screen without changing local data.
                                int status = ParseDataUnit.getStatus(result);
                                if (status != 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                        EditDeviceActivity.this);
                                        builder.setMessage(
                                                                        Other.returnError(ParseDataUnit.getStatus(result)))
                                                        .setPositiveButton(
                                                                        R.string.yes,
                                                                        new DialogInterface.OnClickListener() {
                                                                                public void onClick(
                                                                                                DialogInterface dialog,
                                                                                                int id) {
                                                                                        dialog.dismiss();
                                                                                        finish();
                                                                                }
                                                                        }).show();
                                } else {
                                        // Status zero means the device accepted the change, so the
                                        // icon, name and lock are copied into the device, the
                                        // application and the database. finish runs only if the
                                        // database write succeeds; on SQLException the screen
                                        // stays open.
                                        try {
                                                mDeviceData.setDeviceIcon(mImageName);
                                                mDeviceData.setDeviceName(deviceName);
                                                mDeviceData.setDeviceLock(deviceLock);
                                                mApplication.setControlDevice(mDeviceData);
                                                
                                                ManageDeviceDao dao = new ManageDeviceDao(getHelper());
                                                dao.createOrUpdate(mDeviceData);
                                                
                                                finish();
                                        } catch (SQLException e) {
                                                e.printStackTrace();
                                        }
                                }
                        }else {
                                Toast.makeText(EditDeviceActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
                        }
                        
                }
        }
 }
