/*
 * Shows a scrollable feed of posts in one of three modes taken from the launching Intent: the
 * followed-users feed, a single group feed, or one user's posts. Each page is fetched from the
 * server by creation time and saved to the local database, and a failed fetch falls back to
 * reading up to 500 saved posts. Rows show text, likes, a comment count, a delete button for the
 * user's own posts and a three-column image grid. Images are decoded lazily from files under
 * Static.ROOTPATH, downloaded when the file is missing, and redrawn only when the row is visible
 * and the list is not flinging. Bitmaps are released on pause, on destroy, before a reload and
 * when decoding runs out of memory.
 */
package ht;

import CustomClass.Device;
import CustomClass.Image;
import CustomClass.ImageUtils;
import CustomClass.MyListView;
import CustomClass.MyListView.OnLoadMoreListener;
import CustomClass.MyListView.OnRefreshListener;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.BbsPost;
import com.obronix.bean.BbsPosts;
import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.bean.UserResult;
import com.obronix.common.Config;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.HuiHuiIndexGroupActivity;
import com.obronix.expositionapp.R;
import com.obronix.login.HuiHuiUserLoginActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *   区分联联的三种模式：社区，专辑，个人
 */
public class ZhaDui extends BaseActivity implements OnLoadMoreListener, OnRefreshListener, OnClickListener {
    //=============================== Static Constant
    public static final String INTENT_KEY_USER_ID = "USER";
    public static final String INTENT_KEY_ZHADUI_ID = "ZHADUI";
    public static final String INTENT_KEY_MODE = "KEY_MODE";
    public static final String INTENT_KEY_TITLE = "KEY_TITLE";
    public static final String INTENT_KEY_HIDE_BACK_BUTTON = "hide_button";
    public static final int MODE_HUI_LIAO = 0;
    public static final int MODE_SPECIAL = 1;
    public static final int MODE_PERSONAL = 2;

    /**
     * Static, so it is shared by every instance and replaced each time initAdapters runs; the
     * network handlers and uiHandler refresh rows through it.
     */
    static BaseAdapter listAdapter;
    /** 底部是否可以上拉 */
    protected boolean isToBottom = false;
    protected boolean isToTop = true;



    //=============================== View

    MyListView lv;
    TextView tvTitle;
    AbsListView.LayoutParams imagePara;
    /** 加载中的对话框 */
    private Dialog dialog;






    /** sd卡缓存图片的位置 */
    private String cachePath;
    /** 图片失败时的默认图 */
    private Bitmap defaultBitmap;


    /** 所有的帖子 */
    ArrayList<Data> dataList;



    /**
     * Login state captured in onCreate; onResume compares it with the current state to decide
     * whether the follow list must be fetched again.
     */
    private boolean isLogin = false;
    private int mode = 0;

    /**
     * Asks the server to delete the post using the stored user id, check key and device id; local
     * state changes only after the reply arrives.
     */
    private void deleteBbsPost(final Data data) {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("userid", Config.getUserId());
        map.put("checkkey", Config.getUserCheckKey());
        map.put("weiboid", data.post.ID);
        map.put("serviceid", Config.getUniqueID());
        HttpClients.PostData("https://service.example//Exhibition/Weibo/Delete", map, Result.class, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                int type = b.getInt("Type");
                if(type == 0){
                    Result r=(Result)b.getSerializable("Data");
                    // Only Result 1 changes anything locally: the post is deleted from the local
                    // store, removed from dataList and the list redrawn. Codes 0 and 101 show the
                    // server's message, and any other code does nothing.
                    if (r.Result==1) {
                        data.post.delete();
                        dataList.remove(data);
                        listAdapter.notifyDataSetChanged();
                    }else if(r.Result==0){
                        Toast.makeText(ZhaDui.this, r.Message, Toast.LENGTH_SHORT).show();
                    }else if(r.Result==101){
                        Toast.makeText(ZhaDui.this, r.Message, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(ZhaDui.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Downloads a user's avatar by id, writes it to ROOTPATH/<id>.jpg, then asks uiHandler to
     * redraw the row at position so getView can decode the new file.
     */
    public void downloadIcon(String id, final int position) {
        HttpClients.DownFile("http://service.example//Exhibition/Home/Image", id, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Bundle b = msg.getData(); int type = b.getInt("Type"); byte[] data = b.getByteArray("Data");
                    // A reply with no bytes ends here, so no empty file is written and no redraw
                    // is requested.
                    if (type == 0) {if (data == null || data.length == 0){return;}
                        // The file write runs on a worker thread; the redraw is handed back to
                        // uiHandler rather than touching the adapter from this thread.
                        new Thread(new Runnable() {
                            public void run() {
                                ImageUtils.save(data, Static.ROOTPATH+"/"+id+".jpg");
                                uiHandler.sendEmptyMessage(position);
                            }
                        }).start();
                    }
                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Fetches the logged-in user's follow list, stores each followed user under the given id, then
     * reloads the feed from the start.
     */
    public void downCareList(final String id) {
        final Dialog progDialog = Config.createLoadingDialog(this, "获取中", true);
        progDialog.show();
        // The dialog is shown before the login check, so when nobody is logged in it is dismissed
        // at once and no request is made.
        if (!Config.islogined()){progDialog.dismiss();return;}
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("userid", Config.getUserId());
        HttpClients.PostData("http://service.example/Exhibition/User/FollowList2", map, UserResult.class, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                int type = b.getInt("Type");
                if(type == 0){
                    UserResult users=(UserResult)b.getSerializable("Data");
                    if(users.Result==1){
                        for (User user : users.Data) {
                            User.saveCollectionCare(id, user);
                        }
                        // The follow table is filled before downloadBbsPosts(0) runs, because the
                        // followed-users mode joins posts against it when it falls back to local
                        // data.
                        progDialog.cancel();
                        downloadBbsPosts(0);
                    }
                }else{
                    progDialog.dismiss();
                }
            }
        });
    }
    /** 从网络上下载帖子 */
    private void downloadBbsPosts(long lastTime) {
        // lastTime 0 requests the newest page and replaces the list; any other value is the
        // CreateTime of the oldest shown post and appends older posts, as passed by onLoadMore.
        String httpAddress = null;
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("time", lastTime);
        // Each mode sends different fields: the followed-users feed sends the caller's
        // credentials, the group mode sends the group id extra, and the personal mode sends the
        // user id extra.
        if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_HUI_LIAO) {
            httpAddress = "/Exhibition/Weibo/MyList";
            map.put("userid", Config.getUserId());
            map.put("checkkey", Config.getUserCheckKey());
            map.put("serviceid", Config.getUniqueID());
        } else if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_SPECIAL) {
            map.put("zhaduiid", getIntent().getStringExtra(INTENT_KEY_ZHADUI_ID));
            httpAddress = "/Exhibition/WeiBo/ZhaDui";
        } else if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_PERSONAL) {
            map.put("userid", getIntent().getStringExtra(INTENT_KEY_USER_ID));
            httpAddress = "/Exhibition/Weibo/List";
        }
        HttpClients.PostData("https://service.example/" + httpAddress, map, BbsPosts.class, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                int type = b.getInt("Type");
                if(type == 0){
                    BbsPosts posts=(BbsPosts)b.getSerializable("Data");
                    // Result 0 shows the server message; 101 shows a re-login prompt and calls
                    // Config.PhoneOrQQCancel. Any other result with posts is treated as a page of
                    // data.
                    if(posts.Result==0){
                        Toast.makeText(ZhaDui.this, posts.Message, Toast.LENGTH_SHORT).show();
                    }else if(posts.Result==101){
                        Toast.makeText(ZhaDui.this, "请重新登录", Toast.LENGTH_SHORT).show();
                        Config.PhoneOrQQCancel(ZhaDui.this);
                    } else if (posts.Data.length > 0) {
                        // A first page releases the old bitmaps before clearing the list, and
                        // re-enables load-more, which an earlier empty page may have turned off.
                        if (lastTime == 0) {
                            recycle();
                            dataList.clear();
                            lv.setCanLoadMore(true);
                        }
                        for (BbsPost post : posts.Data) {
                            post.save();
                            // The index is the list size before the add, so it equals the row
                            // position, e.g. the third post appended to a list of 10 gets index
                            // 12. downloadPicture relies on this position.
                            dataList.add(new Data(post, dataList.size()));
                        }
                        listAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page turns off only the gesture that asked for it: refresh
                        // after onRefresh, load-more after onLoadMore.
                        if (isFreshing) {
                            lv.setCanreFresh(false);
                        }
                        if (isLoading) {
                            lv.setCanLoadMore(false);
                        }
                    }
                }else{
                    Toast.makeText(ZhaDui.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    // When the request itself fails, the list is rebuilt from up to 500 locally
                    // saved posts for the current mode.
                    loadLocalBbsPosts(500);
                }
                // Runs after every branch, so both list indicators and the loading dialog are
                // closed whatever the result was.
                lv.onLoadMoreComplete();
                lv.onRefreshComplete();
                dialog.dismiss();
            }
        });
    }


    /** 图片下载成功后更新界面的handler */
    private Handler uiHandler = new Handler(){
        // msg.what carries a row position; the list is redrawn only when not flinging and the row
        // lies inside the visible range. For example, with rows 3 to 7 visible, 5 redraws and 9
        // does nothing until getView reaches it by scrolling.
        public void handleMessage(android.os.Message msg) {
            if (!lv.isFling && msg.what <= lv.lastVisibleItem && msg.what >= lv.firstVisibleItem) {
                listAdapter.notifyDataSetChanged();
            };
        }; };
    /**
     * Queues a post image download to ROOTPATH/<imageId>.jpg; itemPosition is the row index taken
     * from Data.index.
     */
    private void downloadPicture(String imageId, final int itemPosition) {
        String URL = "http://service.example//Exhibition/Weibo/Image";
        String targetPath = Static.ROOTPATH+"/"+imageId+".jpg";
        Handler handler = new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only message code 0 triggers a redraw, and only for a visible row while the list
                // is settled.
                if (msg.what == 0) {
                    if (!lv.isFling && itemPosition <= lv.lastVisibleItem &&
                            itemPosition >= lv.firstVisibleItem) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            };
        };
        PictureDownloader.addDownloadTask(URL, imageId, targetPath, 300, handler);
    }
    //----------------------------------------------- 图片显示所需内容
    private int gridWidth;
    /**
     * Builds the row adapter and the click listeners shared by every row; each listener reads its
     * Data from the clicked view's tag set in Holder.setTag.
     */
    private void initAdapters() {
        // Must run before new ListAdapter(), whose constructor sizes grid cells from gridWidth,
        // e.g. width 720 gives gridWidth 576 and cells of 192 by 192.
        gridWidth = (int) (Device.getWidth() * 0.8f);
        listAdapter = new ListAdapter();
        listenerDelete = new OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View view) {
                // Deletion runs only after the user confirms; cancelling does nothing.
                new AlertDialog.Builder(ZhaDui.this).setTitle("确定要删除吗")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteBbsPost((Data) view.getTag());
                            }
                        }).setNegativeButton("取消", null).create().show();
            }
        };
        listenerZan = new OnClickListener() {
            public void onClick(View v) {
                BbsPost post = ((Data) v.getTag()).post;
                // Both views are looked up inside the clicked button, so tv_zan and iv_zan must
                // sit within bt_zan in the row layout.
                TextView zan_text = (TextView) v.findViewById(R.id.tv_zan);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_zan);
                // Toggles the like state locally first, e.g. a liked post with Zan 5 shows 4,
                // turns gray and sends type 1; an unliked one shows 6, turns red and sends type 0.
                if (post.isZan()) {
                    zan_text.setText(post.Zan - 1 + "");
                    iv.setImageBitmap(bitmapZanGray);
                    post.Zan--;
                    post.cancelZan();
                    serverZan(post.ID + "", 1);
                } else {
                    zan_text.setText(post.Zan + 1 + "");
                    iv.setImageBitmap(bitmapZanRed);
                    post.addZan();
                    post.Zan++;
                    serverZan(post.ID + "", 0);
                }
                // The changed count and like state are written locally whatever the server
                // replies, since serverZan reports nothing back.
                post.save();
            }
        };
        listenerImage = new OnClickListener() {
            public void onClick(View view) {
                Intent intent= new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The grid cell's tag is the image file path set in GridAdapter.getView, which is
                // opened in an external viewer.
                Uri uri = Uri.fromFile(new File((String) view.getTag()));
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            }
        };
        listenerJump = new OnClickListener() {
            public void onClick(View v) {
                Data data = (Data) v.getTag();
                Intent intent = new Intent(ZhaDui.this, IndividualPage.class);
                // Opens the poster's personal page using the post's UserID.
                intent.putExtra("KEY_USER_ID", data.post.UserID);
                ZhaDui.this.startActivity(intent);
            }
        };
        listenerComment = new OnClickListener() {
            public void onClick(View v) {
                Data data = (Data) v.getTag();
                Intent intent = new Intent(ZhaDui.this, Weibo.class);
                // Opens the post's detail screen, passing the numeric id as a string.
                intent.putExtra("KEY_ID", data.post.ID + "");
                ZhaDui.this.startActivity(intent);
            }
        };
    }
    /**
     * Sends the like change with no result class and no handler, so the reply is ignored and local
     * state is never rolled back.
     */
    public void serverZan(String id, int type) {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("userid", Config.getUserId());
        map.put("serviceid", Config.getUniqueID());
        map.put("checkkey", Config.getUserCheckKey());
        map.put("weiboid", id);
        map.put("type", type);
        HttpClients.PostData("https://service.example//Exhibition/Weibo/Zan", map, null, null);
    }
    //============ 宽、高，都是相同的
    private int imageSize = 150;

    /**
     * Rebuilds the list from the local database, newest first, at most limitCount rows, for the
     * current mode; old bitmaps are released before clearing.
     */
    private void loadLocalBbsPosts(int limitCount) {
        recycle();
        dataList.clear();
        Cursor cursor = null;
        if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_HUI_LIAO) {
            // The followed-users mode joins posts with the follow table, so only posts by users
            // the current user follows are returned.
            cursor = DBHelper.getDatabase().rawQuery("select * from T_Bbs inner join T_Collection_Concern on " +
                            "T_Bbs.UserID = T_Collection_Concern.IdCared where T_Collection_Concern.UserId = ? order by " +
                            "T_Bbs.CreateTime DESC limit " + limitCount, new String[]{Config.getUserId()});
        } else if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_SPECIAL) {
            cursor = DBHelper.getDatabase().rawQuery("select * from T_Bbs where ZhaDuiID = ? order by " +
                            "T_Bbs.CreateTime DESC limit " + limitCount, new String[] { getIntent().getStringExtra(INTENT_KEY_ZHADUI_ID)});
        } else if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_PERSONAL) {
            cursor = DBHelper.getDatabase().rawQuery("select * from T_Bbs where UserID = ? order by " +
                            "T_Bbs.CreateTime DESC limit " + limitCount, new String[] { getIntent().getStringExtra(INTENT_KEY_USER_ID)});
        }
        // Indexes restart at 0 because the list was just cleared, keeping each index equal to its
        // row position.
        for (int index = 0; cursor.moveToNext(); index++) {
            BbsPost post = BbsPost.get(cursor);
            dataList.add(new Data(post, index));
        }
        cursor.close();
        listAdapter.notifyDataSetChanged();
    }
    /**
     * Shown instead of loading when the followed-users feed opens without a login; it cannot be
     * dismissed without choosing a button.
     */
    private void loginNotice() {
        new AlertDialog.Builder(this).setTitle("未登录").setMessage("是否要跳转到登录页面")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent(ZhaDui.this, HuiHuiUserLoginActivity.class);
                        startActivity(it);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves this feed by opening the index group activity with extra "0"
                // set to 0.
                Intent it = new Intent(ZhaDui.this, HuiHuiIndexGroupActivity.class).putExtra("0", 0);
                ZhaDui.this.startActivity(it);
            }
        }).setCancelable(false).create().show();
    }

    //-----------------------------------------------------




    /** 发帖请求的标识 */
    private final int REQUEST_CODE_NEW = 0;
    /**
     * A successful return from the new-post screen reloads the newest page so the new post
     * appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_NEW && resultCode == RESULT_OK) {
            downloadBbsPosts(0);
        }
    }
    /** 按钮点击事件 */
    @Override
    public void onClick(View v) {
        // Only the back and share buttons are handled; other ids are ignored.
        switch (v.getId()) {
            case R.id.bt_back:this.onBackPressed();break;
            case R.id.bt_share:newWeibo();//分 享
                break;
            default:break;
        }
    }
    /**
     * Opens the new-post screen with a mode matching this feed; the group mode also passes the
     * group id, and the personal mode adds no extras.
     */
    public void newWeibo() {
        Intent intent = new Intent(ZhaDui.this, NewShare.class);
        if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_HUI_LIAO) {
            intent.putExtra("KEY_MODE", NewShare.MODE_FROM_HUI_LIAO);
        } else if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_SPECIAL) {
            intent.putExtra("KEY_ID", getIntent().getStringExtra(INTENT_KEY_ZHADUI_ID));
            intent.putExtra("KEY_MODE", NewShare.MODE_FROM_SPECIAL);
        }
        startActivityForResult(intent, REQUEST_CODE_NEW);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zha_dui_list);
        // Must come before anything that touches lv or tvTitle below.
        findViews();
        dialog = Config.createLoadingDialog(this, "努力加载中！", true);

        tvTitle.setText(getIntent().getStringExtra(INTENT_KEY_TITLE));

        zhaduiId = getIntent().getStringExtra(INTENT_KEY_ZHADUI_ID);
        if (getIntent().getBooleanExtra(INTENT_KEY_HIDE_BACK_BUTTON, false)) {
            findViewById(R.id.bt_back).setVisibility(View.GONE);
        }


        // The list, like icons, cache path and default bitmap must exist before initAdapters,
        // because Data objects and rows read them.
        dataList = new ArrayList<Data>();
        bitmapZanGray = BitmapFactory.decodeResource(getResources(), R.drawable.bt_praise_gray);
        bitmapZanRed = BitmapFactory.decodeResource(getResources(), R.drawable.bt_praise_red);
        File tempF = getExternalCacheDir();
        // Uses external cache storage when available, otherwise the app's internal cache
        // directory.
        if (tempF != null) {
            cachePath = tempF.getPath();
        } else {
            cachePath = getCacheDir().getPath();
        }
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_list);
        // Creates listAdapter and the listeners before the list is bound to the adapter.
        initAdapters();
        lv.setAdapter(listAdapter);
        lv.hookAdapter(listAdapter);
        lv.setOnRefreshListener(this);
        lv.setOnLoadMoreListener(this);
        isLogin = Config.islogined();
        // In the followed-users mode without a login nothing is loaded; the login dialog is shown
        // instead. Every other case loads the newest page.
        if (getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_HUI_LIAO && !isLogin) {
            loginNotice();
        } else {
            dialog.show();
            downloadBbsPosts(0);
        }
    }

    // 控件 ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝

    /** 控件对应的监听器 */
    private OnClickListener listenerComment,
                    listenerZan, listenerJump, listenerDelete, listenerImage;

    /** 赞的图片 */
    protected Bitmap bitmapZanGray, bitmapZanRed;
    private String zhaduiId;

    /**
     * Looks up the list and title; divider height 0 removes the gap between rows.
     */
    private void findViews() {
        lv = (MyListView) findViewById(R.id.listView);
        lv.setDividerHeight(0);
        tvTitle = (TextView) findViewById(R.id.tv_title);
    }
    /**
     * Pending image downloads are cancelled before bitmaps are released, so no late callback
     * redraws rows whose bitmaps are gone.
     */
    @Override
    protected void onDestroy() {
        PictureDownloader.cancelAllTask();
        recycle();
        super.onDestroy();
    }
    /**
     * Record which gesture started the current request; the response handler reads them to decide
     * which indicator to disable on an empty page.
     */
    private boolean isFreshing;
    private boolean isLoading;
    /**
     * Loads older posts; an empty list starts from the newest page instead.
     */
    @Override
    public void onLoadMore() {
        if (dataList.isEmpty()) {
            downloadBbsPosts(0);
        } else {
            // Pages by the CreateTime of the last row, which is the oldest because the list is
            // ordered newest first.
            downloadBbsPosts(dataList.get(dataList.size() - 1).post.CreateTime);
        }isFreshing = false; isLoading = true;
    }
    /**
     * Frees bitmaps for rows that are off screen while the activity is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        recycleInvisiable();
    }
    /**
     * Refresh always reloads the newest page and replaces the whole list.
     */
    @Override
    public void onRefresh() {
        downloadBbsPosts(0);isFreshing = true; isLoading = false;
    }
    /**
     * Makes the list visible again after recycleInvisiable hid it in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lv.setVisibility(View.VISIBLE);
        // Refetches the follow list when the login state differs from the one seen in onCreate,
        // such as after returning from the login screen.
        if (isLogin != Config.islogined() && getIntent().getIntExtra(INTENT_KEY_MODE, MODE_HUI_LIAO) == MODE_HUI_LIAO) {
            downCareList(Config.getUserId());
        }
    }
    /** 释放掉所有的图片 */
    private void recycle() {
        // Releases every row's post images; it runs before the list is cleared and on destroy.
        Log.e("Anti-OOM", "IndividualPage 释放内存中的Bitmap");
        // The list is hidden while bitmaps are released so no row is drawn with a recycled bitmap,
        // then shown again.
        lv.setVisibility(View.INVISIBLE);
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).recycle();
        }
        lv.setVisibility(View.VISIBLE);
    }


    /** 释放掉不可见的图片（可见的停留在内存中） */
    private void recycleInvisiable() {
        // Releases rows above the first visible and below the last visible, e.g. with 20 rows and
        // rows 5 to 8 visible, rows 0 to 4 and 9 to 19 are released.
        Log.e("Anti-OOM", "IndividualPage 释放内存（删除不可见图片）");
        int i;
        // Unlike recycle, this leaves the list invisible; onResume makes it visible again.
        lv.setVisibility(View.INVISIBLE);
        for (i = 0; i < lv.firstVisibleItem; i++) {
            dataList.get(i).recycle();
        }
        for (i = lv.lastVisibleItem + 1; i < dataList.size(); i++) {
            dataList.get(i).recycle();
        }
    }
    /** 释放内存中的不可见的最远处图片 */
    private void releaseMemory() {
        // Called after an OutOfMemoryError while decoding; it releases off-screen rows until a
        // screenful's worth has been freed.
        Log.e("OOM-ReleaseMemory", "IndividualPage 内存溢出，释放内存");
        int recycledImage = 0;
        // When scrollDirection is 1 it scans from the top, otherwise from the bottom, so rows at
        // the far end from the scroll are released first.
        if (lv.scrollDirection == 1) {
            for (int i = 0; i < dataList.size(); i++) {
                if (i < lv.firstVisibleItem || i > lv.lastVisibleItem) {
                    if (dataList.get(i).icon.getBitmap() != null) {
                        recycledImage ++;
                        dataList.get(i).recycle();
                        // Only rows whose icon.getBitmap() is non-null are counted; the scan stops
                        // once the count equals the number of visible rows.
                        if (recycledImage == lv.visiableItemCount) {
                            break;
                        }
                    }
                }
            }
        } else {
            for (int i = dataList.size() - 1; i > -1; i--) {
                if (i < lv.firstVisibleItem || i > lv.lastVisibleItem) {
                    if (dataList.get(i).icon.getBitmap() != null) {
                        recycledImage ++;
                        dataList.get(i).recycle();
                        if (recycledImage == lv.visiableItemCount) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * One feed row: the post, its row index, and lazily loaded Image objects for the avatar and
     * each attached picture.
     */
    private class Data {
        public Data(BbsPost post, int index) {
            this.post = post;
            this.index = index;
            getImageList();
        }
        Image<String> icon;
        BbsPost post;
        /**
         * Row position at creation, passed to downloadPicture to test whether the row is still
         * visible.
         */
        int index;
        ArrayList<Image<String>> imageList;
        public void getImageList() {
            imageList = new ArrayList<Image<String>>();
            // Images is a comma-separated list of ids; empty parts are skipped, e.g. "a,,b" gives
            // two images, and "" gives none, which hides the grid.
            String[] images = post.Images.split(",");
            for (String s : images) {
                if (!s.equals("")) {
                    Image<String> image = new Image<String>(Static.ROOTPATH + "/" + s + ".jpg", defaultBitmap, cachePath);
                    image.setData(s);
                    imageList.add(image);
                }
            }
            // The avatar file is named after the poster's UserID, and that id is also what
            // downloadIcon fetches.
            icon = new Image<String>(Static.ROOTPATH + "/" + post.UserID + ".jpg", defaultBitmap, cachePath);
            icon.setData(post.UserID);
        }
        /**
         * Releases only the post pictures; the avatar is not recycled here.
         */
        public void recycle() {
            for (int i = 0; i < imageList.size(); i++) {
                imageList.get(i).recycle();
            }
        }
    }
    /** 列表中的适配器 */
    private class ListAdapter extends BaseAdapter{
        /**
         * Sets the shared cell size to a third of gridWidth, so gridWidth must be computed first.
         */
        public ListAdapter() {
            imagePara = new AbsListView.LayoutParams(gridWidth / 3, gridWidth / 3);
        }
        Animation animation = AnimationUtils.loadAnimation(ZhaDui.this, R.anim.fade_out);

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Data getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unused")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Row views are reused; a Holder is built once per new view, while content, visibility
            // and tags are refreshed on every call.
            Data data = dataList.get(position);
            Holder holder = null;
            if (view == null) {
                holder = new Holder();
                view = getLayoutInflater().inflate(R.layout.huihui_list_unit_new_pot, null);
                holder.findViews(view);
                holder.setListeners();
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // A post without images hides its grid completely so it takes no space.
            if (data.imageList.size() == 0) {
                holder.gv.setVisibility(View.GONE);
            } else {
                holder.gv.setVisibility(View.VISIBLE);
                holder.setImageGridView(data);
            }
            holder.setUI(data, position);
            // Must follow setUI, which tags btZan with the BbsPost; this call replaces that tag
            // with the Data that listenerZan casts to.
            holder.setTag(data);
            return view;
        }

        /**
         * Caches one row's views plus its own layout params and grid adapter, so reused rows keep
         * their grid state.
         */
        class Holder {
            LinearLayout.LayoutParams gridParam;
            GridAdapter adapter;
            TextView tvContent, tvZan, tvInfo, tvName, tvComment;
            ImageView ivZan, ivIcon;
            FrameLayout btComment, btDelete, btZan;
            GridView gv;
            LinearLayout root;
            {
                // Each row gets its own params and adapter; the width is fixed to gridWidth, and
                // only the height changes per post.
                gridParam = new LinearLayout.LayoutParams(gridWidth, 0);
                adapter = new GridAdapter();
            }
            public void findViews(View view) {
                gv = (GridView) view.findViewById(R.id.gridView);
                tvContent = (TextView) view.findViewById(R.id.tv_content);
                tvZan = (TextView) view.findViewById(R.id.tv_zan);
                ivZan = (ImageView) view.findViewById(R.id.iv_zan);
                tvInfo = (TextView) view.findViewById(R.id.tv_info);
                tvName = (TextView) view.findViewById(R.id.tv_name);
                tvComment = (TextView) view.findViewById(R.id.tv_coment_num);
                ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                root = (LinearLayout) view.findViewById(R.id.root);
                btComment = (FrameLayout) view.findViewById(R.id.bt_comment);
                btDelete = (FrameLayout) view.findViewById(R.id.bt_delete);
                btZan = (FrameLayout) view.findViewById(R.id.bt_zan);
                tvContent.setMaxLines(10);
            }
            public void setImageGridView(Data data) {
                adapter.setData(data);
                // Height is rows times a cell side, with rows rounded up from three per line, e.g.
                // 4 images with width 576 give 2 rows, 2 × 192 = 384.
                gridParam.height = ((data.imageList.size() - 1) / 3 + 1) * gridParam.width / 3;
                gridParam.leftMargin = 20;
                gridParam.rightMargin = 20;
                gv.setLayoutParams(gridParam);
                gv.setAdapter(adapter);
                // Forces the reused grid to rebuild its cells for the newly bound Data.
                adapter.notifyDataSetInvalidated();
            }
            /**
             * Listeners are attached once per inflated view; the tags set on each bind decide
             * which post they act on.
             */
            public void setListeners() {
                root.setOnClickListener(listenerJump);
                tvContent.setOnClickListener(listenerComment);
                btZan.setOnClickListener(listenerZan);
                btDelete.setOnClickListener(listenerDelete);
                btComment.setOnClickListener(listenerComment);
            }
            /**
             * Tags every clickable part with the current Data so the shared listeners know the
             * post.
             */
            public void setTag(Data data) {
                root.setTag(data);
                tvContent.setTag(data);
                gv.setTag(data);
                btDelete.setTag(data);
                btComment.setTag(data);
                btZan.setTag(data);
            }
            @SuppressWarnings("deprecation")
            public void setUI(Data data, int position) {
                tvContent.setText(Config.getSpannableString(data.post.Content));
                tvName.setText(data.post.UserName);
                // CreateTime is shifted back by eight hours (8 × 3600000 ms) before formatting.
                tvInfo.setText(Config.getDateStr(data.post.CreateTime - 8 * 3600000));
                tvComment.setText(data.post.Comment + "");
                tvZan.setText(data.post.Zan + "");
                btZan.setTag(data.post);
                // The delete button shows only on the current user's posts; INVISIBLE keeps its
                // space so the layout does not shift.
                if (data.post.UserID.equals(Config.getUserId())) {
                    btDelete.setVisibility(View.VISIBLE);
                } else {
                    btDelete.setVisibility(View.INVISIBLE);
                }
                if (data.post.isZan()) {
                    ivZan.setImageBitmap(bitmapZanRed);
                } else {
                    ivZan.setImageBitmap(bitmapZanGray);
                }
                if (data.post.Content.isEmpty()) {
                    tvContent.setVisibility(View.GONE);
                } else {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(Config.getSpannableString(data.post.Content));
                }
                try {
                    // While flinging, an avatar not yet in memory shows the default image instead
                    // of being decoded; otherwise it is decoded at size 100.
                    if (lv.isFling && !data.icon.isBitmapLoaded()) {
                        ivIcon.setImageBitmap(data.icon.getDefaultBitmap());
                    } else {
                        ivIcon.setImageBitmap(data.icon.getBitmap(100));
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    // A missing avatar file starts a download by the poster id; the redraw targets
                    // this row position.
                    downloadIcon(data.icon.getData().toString(), position);
                }
            }
        }
    }

    /**
     * Supplies the image cells of one row's grid, reading from the Data set by setImageGridView.
     */
    private class GridAdapter extends BaseAdapter{
        Data data;
        ArrayList<View> viewList = new ArrayList<View>();
        final int KEY_IMAGE_PATH = 0;
        @Override
        public int getCount() {
            // data must be set before the grid asks for a count; setImageGridView calls setData
            // before setAdapter.
            return data.imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return data.imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                ImageView iv = new ImageView(ZhaDui.this);
                iv.setPadding(1, 1, 1, 1);
                iv.setBackgroundColor(Color.WHITE);
                iv.setLayoutParams(imagePara);
                iv.setOnClickListener(listenerImage);
                view = iv;
            }
            setData((ImageView) view, position);
            // The cell's tag is the image file path, which listenerImage opens.
            view.setTag(data.imageList.get(position).getImagePath());
            return view;
        }
        public void setData(Data data) {
            this.data = data;
        }
        /**
         * Shows a loaded bitmap at once; an unloaded one is decoded at imageSize unless the list
         * is flinging, in which case the default image stands in.
         */
        private void setData(ImageView iv, int position) {
            try {
                if (!data.imageList.get(position).isBitmapLoaded()) {
                    if (lv.isFling) {
                        iv.setImageBitmap(defaultBitmap);
                    } else {
                        iv.setImageBitmap(data.imageList.get(position).getBitmap(imageSize));
                    }
                } else {
                    iv.setImageBitmap(data.imageList.get(position).getBitmap(imageSize));
                }
            } catch (OutOfMemoryError e) {
                // On running out of memory, the default image is shown and off-screen rows are
                // released so later decodes can succeed.
                e.printStackTrace();
                iv.setImageBitmap(defaultBitmap);
                releaseMemory();
            } catch (FileNotFoundException e) {
                // A missing file shows the default image and is downloaded only when the list is
                // settled, so flinging past rows does not queue downloads.
                iv.setImageBitmap(defaultBitmap);
                if (!lv.isFling) {
                    downloadPicture(data.imageList.get(position).getData().toString(), data.index);
                }
            }
        }
    }
}
