/*
 * Shows one post with its images and a pageable comment list, and lets the user write, send and
 * delete comments with emotion images and @mentions. onCreate either builds a Data from a locally
 * found BbsPost or fetches the post through downloadWeibo, whose handler builds Data later; both
 * paths end in freshUI, which fills the list header and asks for the first comment page. Comment
 * pages arrive through CommentListHandler into the shared commentList, and the isLoading and
 * isFinished flags keep downloadComment to one request at a time until an empty page arrives.
 * Missing avatar and image files are fetched, saved under Static.ROOTPATH and then shown again by
 * refreshing their views.
 */
package ht;

import CustomClass.Image;
import CustomClass.ImageUtils;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.BbsComment;
import com.obronix.bean.BbsPost;
import com.obronix.bean.Comments;
import com.obronix.bean.Result;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Fields such as cachePath, defaultBitmap and screenWidth are set in onCreate and must be ready
 * before any Data or adapter is built, since those read them.
 */
public class Weibo extends BaseActivity {
    /**
     * Pairs the shown post with the Image objects for its attached pictures, so GridAdapter and
     * onDestroy share one list.
     */
    private class Data {
        ArrayList<Image> imageList;
        BbsPost post;

        public Data(BbsPost post) {
            this.post = post;
            getImageList();
        }

        /**
         * Splits the comma-separated post.Images into names, so "a,,b" yields images for a and b
         * only and an empty Images string yields an empty list.
         */
        public void getImageList() {
            this.imageList = new ArrayList<Image>();
            for (String s : this.post.Images.split(",")) {
                // Empty parts from extra commas are skipped, and a name with a path separator or
                // NUL never becomes a file path under Static.ROOTPATH.
                if (!s.equals("") && Weibo.isPlainFileName(s)) {
                    Image image = new Image(Static.ROOTPATH + "/" + s + ".jpg", Weibo.this.defaultBitmap, Weibo.this.cachePath);
                    // The bare name is kept as the Image's data so GridAdapter can pass it to
                    // downloadPicture when the file is missing.
                    image.setData(s);
                    this.imageList.add(image);
                }
            }
        }

        /**
         * Called from onDestroy to release every image's bitmap once the screen is gone.
         */
        public void recycle() {
            for (int i = 0; i < this.imageList.size(); i++) {
                this.imageList.get(i).recycle();
            }
        }
    }

    /**
     * Feeds the emotion grid with one square icon per entry of Static.emotionList, in that list's
     * order.
     */
    private class EmotionAdapter extends BaseAdapter {
        AbsListView.LayoutParams param;

        private EmotionAdapter() {
            // Each cell is an eighth of the screen width, so on a 1080 px screen every icon cell
            // is 135 by 135 px.
            this.param = new AbsListView.LayoutParams(Weibo.this.screenWidth / 8, Weibo.this.screenWidth / 8);
        }

        public int getCount() {
            return Static.emotionList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new ImageView is built for every position and convertView is ignored; the tag holds
         * the emotion code that EmotionClickListener inserts into the text.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ImageView iv = new ImageView(Weibo.this);
            iv.setLayoutParams(this.param);
            iv.setPadding(8, 8, 8, 8);
            iv.setImageResource(Static.emotionMap.get(Static.emotionList.get(position)));
            iv.setTag(Static.emotionList.get(position));
            iv.setOnClickListener(Weibo.this.emotionListener);
            return iv;
        }
    }

    /**
     * Shows the post's pictures in the header grid, reading Weibo.this.data, so it must only be
     * created after data is set.
     */
    private class GridAdapter extends BaseAdapter {
        final int KEY_IMAGE_PATH;

        private GridAdapter() {
            this.KEY_IMAGE_PATH = 0;
        }

        public int getCount() {
            return Weibo.this.data.imageList.size();
        }

        public Object getItem(int position) {
            return Weibo.this.data.imageList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each cell's size comes from imagePara, which setHeadView computes before creating this
         * adapter.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ImageView iv = new ImageView(Weibo.this);
            iv.setPadding(1, 1, 1, 1);
            iv.setBackgroundColor(Color.WHITE);
            iv.setLayoutParams(Weibo.this.imagePara);
            iv.setOnClickListener(Weibo.this.imageListener);
            // Bitmaps are decoded at imageSize; running out of memory only costs this cell its
            // picture, which falls back to the default bitmap.
            try {
                iv.setImageBitmap(Weibo.this.data.imageList.get(position).getBitmap(Weibo.this.imageSize));
            } catch (OutOfMemoryError e) {
                iv.setImageBitmap(Weibo.this.defaultBitmap);
            } catch (FileNotFoundException e2) {
                iv.setImageBitmap(Weibo.this.defaultBitmap);
                Weibo.this.downloadPicture(Weibo.this.data.imageList.get(position).getData().toString());
            }
            // The tag carries the local file path that imageListener opens in a viewer.
            iv.setTag(Weibo.this.data.imageList.get(position).getImagePath());
            return iv;
        }
    }

    /**
     * Binds commentList to the list rows, below the header view that freshUI adds.
     */
    private class ListAdapter extends BaseAdapter {

        /**
         * Dialog handler for the single menu item offered when the comment does not qualify for
         * deletion.
         */
        class MentionClickListener implements DialogInterface.OnClickListener {
            private final BbsComment item;

            MentionClickListener(BbsComment bbsComment) {
                this.item = bbsComment;
            }

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Prepends the mention to the text already typed and puts the cursor at
                        // the end.
                        String str = "@" + this.item.UserName + " " + Weibo.this.etContent.getText().toString();
                        Weibo.this.etContent.setText(str);
                        Weibo.this.etContent.setSelection(str.length());
                        break;
                    default:
                        break;
                }
            }
        }

        private class Holder {
            ImageView ivIcon;
            TextView tvContent;
            TextView tvName;
            TextView tvTime;

            private Holder() {
            }
        }

        private ListAdapter() {
        }

        public int getCount() {
            return Weibo.this.commentList.size();
        }

        public BbsComment getItem(int position) {
            return Weibo.this.commentList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused: a new row keeps its looked-up views in a Holder stored as the view's
         * tag, so a recycled row skips findViewById.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder vh;
            BbsComment item = getItem(position);
            if (convertView == null) {
                view = Weibo.this.getLayoutInflater().inflate(R.layout.unit_comment, null);
                vh = new Holder();
                vh.tvName = (TextView) view.findViewById(R.id.tv_name);
                vh.tvTime = (TextView) view.findViewById(R.id.tv_time);
                vh.tvContent = (TextView) view.findViewById(R.id.tv_content);
                vh.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (Holder) view.getTag();
            }
            vh.tvContent.setText(Config.getSpannableString(item.Content));
            vh.tvName.setText(item.UserName);
            // CreateTime is moved back by 28800000 ms (eight hours) before formatting, the same
            // shift setHeadView applies to the post time.
            vh.tvTime.setText(Config.getDateStr(item.CreateTime - 28800000));
            // Avatars are looked up by UserID under Static.ROOTPATH; a missing file triggers
            // downloadIcon, which sets the icon once the file is saved.
            Image image = new Image(Static.ROOTPATH + "/" + item.UserID + ".jpg", Weibo.this.defaultBitmap, Weibo.this.cachePath);
            try {
                vh.ivIcon.setImageBitmap(image.getBitmap(50));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (FileNotFoundException e2) {
                Weibo.this.downloadIcon(item.UserID, vh.ivIcon, image);
            }
            // The row id is set to the adapter position so itemOnClickListener can index
            // commentList with view.getId().
            view.setOnClickListener(Weibo.this.itemOnClickListener);
            view.setId(position);
            return view;
        }
    }

    public static final String INTENT_KEY_ID = "KEY_ID";
    /**
     * Request code matched in onActivityResult for the friend picker started by the ib_friend
     * button.
     */
    private final int REQUEST_CODE_CHOOSE_FRIEND = 1;
    private EmotionAdapter adapter;
    private String cachePath;
    private ArrayList<BbsComment> commentList;
    private Data data;
    private Bitmap defaultBitmap;
    private EditText etContent;
    private LinearLayout.LayoutParams gridPara;
    private GridView gvEmotion;
    private GridView gvImage;
    View headView;
    /**
     * Pixel size passed to Image.getBitmap for the post's grid pictures.
     */
    private int imageSize;
    private GridAdapter imageAdapter;
    private View.OnClickListener imageListener;
    private AbsListView.LayoutParams imagePara;
    /**
     * Set when a comment page comes back empty, which stops further paging until sendComment
     * clears it.
     */
    public boolean isFinished;
    ListAdapter listAdapter;
    ListView listView;
    private View.OnClickListener emotionListener;
    View.OnClickListener itemOnClickListener;
    private int screenWidth;
    AbsListView.OnScrollListener scrollListener;
    /**
     * True while a comment request is running; CommentListHandler clears it on every outcome.
     */
    public boolean isLoading;
    private BbsPost post;
    private ImageView ivIcon;

    // Hides the emotion panel when the layout shrinks (soft keyboard shown)
    class RootLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        int lastTopPosition;

        RootLayoutListener() {
            this.lastTopPosition = 0;
        }

        public void onGlobalLayout() {
            // A smaller bottom than the last layout means the root shrank, e.g. from 1800 to 1100
            // px when the keyboard opens, and then the emotion grid is hidden.
            if (Weibo.this.findViewById(R.id.root).getBottom() < this.lastTopPosition) {
                Weibo.this.gvEmotion.setVisibility(View.GONE);
            }
            // The bottom is stored after every layout so the next pass compares against the latest
            // height.
            this.lastTopPosition = Weibo.this.findViewById(R.id.root).getBottom();
        }
    }

    private TextView tvContent;
    private TextView tvDetail;
    private TextView tvInfo;
    private TextView tvNoticeNoComments;
    private TextView tvName;
    private TextWatcher watcher;

    // Loads more comments when the list is scrolled to its end
    class CommentScrollListener implements AbsListView.OnScrollListener {
        boolean isScrolling;
        int total;
        int visible;
        int first;

        CommentScrollListener() {
            this.isScrolling = false;
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.first = firstVisibleItem;
            this.visible = visibleItemCount;
            this.total = totalItemCount;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fires only once scrolling stops at the end: with first 10, visible 5 and total 15,
            // 10 + 5 >= 15 asks for more, using the last comment's CreateTime as the paging
            // cursor.
            if (scrollState == SCROLL_STATE_IDLE && this.first + this.visible >= this.total && Weibo.this.commentList.size() > 0) {
                Weibo.this.downloadComment(Weibo.this.commentList.get(Weibo.this.commentList.size() - 1).CreateTime);
            }
        }
    }

    class EmotionClickListener implements View.OnClickListener {
        EmotionClickListener() {
        }

        public void onClick(View v) {
            // The new cursor position is worked out from the old selection end before setText
            // moves it, e.g. end 4 plus a 3-character code gives 7.
            int i = Weibo.this.etContent.getSelectionEnd() + v.getTag().toString().length();
            String str = Weibo.this.etContent.getText().toString();
            // The code tag is inserted at the cursor, so "abcd|ef" with tag T becomes "abcdTef".
            str = str.substring(0, Weibo.this.etContent.getSelectionEnd()) + v.getTag().toString() + str.substring(Weibo.this.etContent.getSelectionEnd());
            try {
                Weibo.this.etContent.setText(str);
                Weibo.this.etContent.setSelection(i);
            } catch (IndexOutOfBoundsException e) {
                Weibo.this.etContent.setSelection(Weibo.this.etContent.getText().length());
                Toast.makeText(Weibo.this, "\u5b57\u6570\u8fc7\u591a\uff0c\u8bc4\u8bba\u8981\u7b80\u77ed\u54e6\uff0c\u4eb2\uff01", Toast.LENGTH_SHORT).show();
            }
            // The soft keyboard is hidden so the emotion grid stays usable after a pick.
            Config.hideSoftInput(Weibo.this, Weibo.this.etContent);
        }
    }

    // Renders emotion codes as images and @mentions in red
    class EmotionTextWatcher implements TextWatcher {
        /**
         * setText inside afterTextChanged calls this watcher again; afterSet makes that nested
         * call only reset the flag instead of re-styling and looping.
         */
        private boolean afterSet;

        EmotionTextWatcher() {
            this.afterSet = false;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable edit) {
            if (!this.afterSet) {
                // Rebuilding from the plain string drops old spans, so every pass restyles the
                // whole text from scratch.
                SpannableString sp = new SpannableString(Weibo.this.etContent.getText().toString());
                Matcher smMatcher = Config.emotionPattern.matcher(sp);
                Matcher frMatcher = Config.friendPattern.matcher(sp);
                int size = (int) Weibo.this.etContent.getTextSize();
                boolean flag = false;
                while (smMatcher.find()) {
                    flag = true;
                    String str = sp.toString().substring(smMatcher.start(), smMatcher.end()).intern();
                    // Only codes found in Static.emotionMap become images; other matches of the
                    // pattern stay as text.
                    if (Static.emotionMap.containsKey(str)) {
                        Drawable drawable = Weibo.this.getResources().getDrawable(Static.emotionMap.get(str));
                        // Icons are drawn at 1.5 times the text size, so a 40 px font gives 60 by
                        // 60 px images.
                        drawable.setBounds(0, 0, (int) (size * 1.5f), (int) (size * 1.5f));
                        sp.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), smMatcher.start(), smMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                while (frMatcher.find()) {
                    flag = true;
                    sp.toString().substring(frMatcher.start() + 1, frMatcher.end());
                    sp.setSpan(new ForegroundColorSpan(Color.RED), frMatcher.start(), frMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // The text is replaced only when some emotion or mention matched, so plain typing
                // never resets the text or cursor.
                if (flag) {
                    // The selection is read before setText, because setText moves the cursor; it
                    // is restored right after.
                    int selectionEnd = Weibo.this.etContent.getSelectionEnd();
                    this.afterSet = true;
                    Weibo.this.etContent.setText(sp);
                    Weibo.this.etContent.setSelection(selectionEnd);
                    return;
                }
                return;
            }
            this.afterSet = false;
        }
    }

    /**
     * Handles one comment page; lastTime is the cursor the request was sent with, and 0 means the
     * first page.
     */
    class CommentListHandler extends Handler {
        private final long lastTime;

        CommentListHandler(long lastTime) {
            this.lastTime = lastTime;
        }

        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Type 0 means the request completed and Data holds the parsed Comments; any other
            // type only shows a toast.
            if (data.getInt("Type") == 0) {
                System.out.println("\u8bc4\u8bba\u5217\u8868\u4e0b\u8f7d\u6210\u529f");
                Comments comments = (Comments) data.getSerializable("Data");
                // A nonzero Result counts as success here; a first page clears the old list so a
                // refresh after sending does not duplicate rows.
                if (comments.Result != 0) {
                    if (this.lastTime == 0L) {
                        Weibo.this.commentList.clear();
                    }
                    for (BbsComment cm : comments.Data) {
                        Weibo.this.commentList.add(cm);
                    }
                    // Any rows hide the no-comments notice and redraw the list, while an empty
                    // page sets isFinished so scrolling stops asking.
                    if (comments.Data.length > 0) {
                        Weibo.this.headView.findViewById(R.id.tv_notice_no_comments).setVisibility(View.GONE);
                        Weibo.this.listAdapter.notifyDataSetChanged();
                    } else {
                        Weibo.this.isFinished = true;
                    }
                } else {
                    Toast.makeText(Weibo.this, comments.Message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Weibo.this, "\u670d\u52a1\u5668\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            }
            // Cleared on every path, including failures, so a later scroll or send can request
            // again.
            Weibo.this.isLoading = false;
        }
    }

    /**
     * Receives the post fetched by downloadWeibo when no local copy was found in onCreate.
     */
    class WeiboDetailHandler extends Handler {
        WeiboDetailHandler() {
        }

        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data.getInt("Type") == 0) {
                BbsPost post = (BbsPost) data.getSerializable("Data");
                // A Result of 0 only shows the server message, leaving data null and the header
                // never built.
                if (post.Result == 0) {
                    Toast.makeText(Weibo.this, post.Message, Toast.LENGTH_SHORT).show();
                    return;
                }
                System.out.println("\u5fae\u535a\u6210\u529f\u4e0b\u8f7d");
                // Data is built here before freshUI, which reads it to fill the header.
                Weibo.this.data = new Data(post);
                Weibo.this.freshUI();
                return;
            }
            Toast.makeText(Weibo.this, "\u670d\u52a1\u5668\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs before onCreate, so only objects that need no views or screen size are built here.
     */
    public Weibo() {
        this.listAdapter = new ListAdapter();
        this.imageSize = 150;
        this.commentList = new ArrayList<BbsComment>();
        this.emotionListener = new EmotionClickListener();
        this.watcher = new EmotionTextWatcher();
        this.isLoading = false;
        this.isFinished = false;
        this.scrollListener = new CommentScrollListener();
    }

    /**
     * Asks the server to delete one comment and, on success, removes it from commentList at index,
     * the row position the dialog was opened for.
     */
    private void deleteComment(String id, int index) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("serviceid", Config.getUniqueID());
        params.put("checkkey", Config.getUserCheckKey());
        params.put("userid", Config.getUserId());
        params.put("commentid", id);
        HttpClients.UploadData("https://service.example//Exhibition/Weibo/CommentDelete", params, Result.class, new Handler() {
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data.getInt("Type") == 0) {
                    Result result = (Result) data.getSerializable("Data");
                    if (result.Result == 1) {
                        // Removal is by position, so the list must still have the same order as
                        // when the dialog was opened.
                        Weibo.this.commentList.remove(index);
                        Weibo.this.listAdapter.notifyDataSetChanged();
                        Toast.makeText(Weibo.this, "\u8bc4\u8bba\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
                    } else if (result.Result == 101) {
                        Toast.makeText(Weibo.this, "\u8bf7\u91cd\u65b0\u767b\u5f55", Toast.LENGTH_SHORT).show();
                        Config.PhoneOrQQCancel(Weibo.this);
                    } else {
                        Toast.makeText(Weibo.this, "\u8bc4\u8bba\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Weibo.this, "\u8bc4\u8bba\u5220\u9664\u5931\u8d25\uff0c\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
                }
            }
        }, 0);
    }

    /**
     * Requests one comment page; nothing is sent while a request is running or after an empty page
     * has set isFinished.
     */
    private void downloadComment(long lastTime) {
        if (!this.isLoading && !this.isFinished) {
            this.isLoading = true;
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The cursor is 0 for the first page, otherwise the CreateTime of the last comment
            // held.
            params.put("time", lastTime);
            params.put("weiboid", getIntent().getStringExtra(INTENT_KEY_ID));
            HttpClients.PostData("http://service.example//Exhibition/Weibo/CommentList", params, Comments.class, new CommentListHandler(lastTime));
        }
    }

    /**
     * Returns true only for a non-null name with no slash, backslash or NUL, so the name cannot
     * add a directory part when appended to Static.ROOTPATH; an empty string passes.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Fetches an avatar by id, saves it, then redraws the given ImageView from the same Image
     * object.
     */
    private void downloadIcon(final String imageId, final ImageView iv, final Image icon) {
        if (!isPlainFileName(imageId)) {
            return;
        }
        HttpClients.DownFile("http://service.example//Exhibition/Weibo/Image", imageId, new Handler() {
            public void handleMessage(Message msg) {
                try {
                    Bundle b = msg.getData();
                    if (b.getInt("Type") == 0) {
                        // An absent or zero-length body is ignored and the icon keeps whatever it
                        // showed.
                        final byte[] data = b.getByteArray("Data");
                        if (data != null && data.length != 0) {
                            // Created inside handleMessage, so this handler is bound to the same
                            // looper as the outer one and the view update runs there.
                            final Handler handler = new Handler() {
                                public void handleMessage(Message m) {
                                    try {
                                        iv.setImageBitmap(icon.getBitmap(50));
                                        iv.postInvalidate();
                                    } catch (OutOfMemoryError e) {
                                    } catch (FileNotFoundException e) {
                                    }
                                }
                            };
                            // Save the icon off the UI thread, then refresh the view
                            new Thread(new Runnable() {
                                public void run() {
                                    // The file must exist before the message is sent, because the
                                    // handler re-reads it through icon.getBitmap.
                                    ImageUtils.save(data, Static.ROOTPATH + "/" + imageId + ".jpg");
                                    handler.sendEmptyMessage(0);
                                }
                            }).start();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Queues a picture download to Static.ROOTPATH; when the task reports 0, the grid is refreshed
     * and GridAdapter finds the file.
     */
    private void downloadPicture(String uuid) {
        if (!isPlainFileName(uuid)) {
            return;
        }
        PictureDownloader.addDownloadTask("http://service.example//Exhibition/Weibo/Image", uuid, Static.ROOTPATH + "/" + uuid + ".jpg", new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Weibo.this.imageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Shows the emotion grid at full width and half the width plus 20 px tall, so 1080 px gives a
     * 560 px high panel, sliding in from the bottom.
     */
    private void getEmotion() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(this.screenWidth, (this.screenWidth / 2) + 20);
        this.gvEmotion.setLayoutParams(param);
        this.gvEmotion.setVisibility(View.VISIBLE);
        this.gvEmotion.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_b2t));
        this.gvEmotion.setAdapter(new EmotionAdapter());
    }

    /**
     * Width in pixels of the default display, used for all grid and cell sizes.
     */
    private int getScreenWidth() {
        android.util.DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_FRIEND:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> friendSelected = data.getStringArrayListExtra("Data");
                    String str = this.etContent.getText().toString();
                    for (int i = 0; i < friendSelected.size(); i++) {
                        str = str + "@" + friendSelected.get(i) + " ";
                    }
                    try {
                        this.etContent.setText(str);
                        this.etContent.setSelection(str.length());
                        return;
                    } catch (IndexOutOfBoundsException e) {
                        this.etContent.setSelection(this.etContent.getText().length());
                        Toast.makeText(this, "字数过多，评论要简短哦，亲！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            default:
        }
    }

    /**
     * Back first closes an open emotion panel and only leaves the screen when none is showing.
     */
    public void onBackPressed() {
        if (this.gvEmotion.getVisibility() == View.VISIBLE) {
            this.gvEmotion.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Routes the title and input bar buttons after BaseActivity's own handling.
     */
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_back:
                onBackPressed();
                break;
            case R.id.bt_send:
                // Only an exactly empty text is refused; a text of spaces is sent.
                if (this.etContent.getText().toString().equals("")) {
                    Toast.makeText(this, "不能发送空评论", Toast.LENGTH_SHORT).show();
                    return;
                }
                Config.hideSoftInput(this, this.etContent);
                this.gvEmotion.setVisibility(View.GONE);
                sendComment();
                break;
            case R.id.ib_friend:
                // The keyboard and emotion panel are closed while the friend picker is open; its
                // result comes back in onActivityResult.
                startActivityForResult(new Intent(this, FriendList.class), REQUEST_CODE_CHOOSE_FRIEND);
                Config.hideSoftInput(this, this.etContent);
                this.gvEmotion.setVisibility(View.GONE);
                break;
            case R.id.ib_emotion:
                Config.hideSoftInput(this, this.etContent);
                getEmotion();
                break;
            default:
        }
    }

    /**
     * Order matters: cache path, screen width and default bitmap are set before Data is built, and
     * the post is shown either at once or after downloadWeibo answers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new RootLayoutListener());
        this.headView = getLayoutInflater().inflate(R.layout.head_comment, null);
        this.listView = (ListView) findViewById(R.id.listView);
        this.listView.setOnScrollListener(this.scrollListener);
        this.itemOnClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                // The row's id is its adapter position, set in ListAdapter.getView.
                final BbsComment bbsComment = Weibo.this.commentList.get(view.getId());
                boolean isSelf = Config.islogined() && bbsComment.UserID.equals(Config.getUserId()) || Weibo.this.data.post.UserID.equals(Config.getUserId());
                AlertDialog.Builder builder = new AlertDialog.Builder(Weibo.this);
                // The longer menu offers deletion and a mention; the other case offers only the
                // mention through MentionClickListener.
                if (isSelf) {
                    builder.setItems(new String[]{"删除评论", "评论@" + bbsComment.UserName}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Weibo.this.deleteComment(bbsComment.ID, view.getId());
                                    break;
                                case 1:
                                    Weibo.this.etContent.setText("@" + bbsComment.UserName + " " + Weibo.this.etContent.getText().toString());
                                    Weibo.this.etContent.setSelection(Weibo.this.etContent.getText().toString().length());
                                    break;
                                default:
                            }
                        }
                    });
                } else {
                    builder.setItems(new String[]{"评论@" + bbsComment.UserName}, Weibo.this.listAdapter.new MentionClickListener(bbsComment));
                }
                builder.create().show();
            }
        };
        this.imageListener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("android.intent.action.VIEW");
                // The tag is the local file path set by GridAdapter, opened in any app that views
                // images.
                i.setDataAndType(Uri.fromFile(new File((String) v.getTag())), "image/*");
                Weibo.this.startActivity(i);
            }
        };
        // Falls back to internal cache storage when external cache is unavailable and
        // getExternalCacheDir returns null.
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            this.cachePath = cacheDir.getPath();
        } else {
            this.cachePath = getCacheDir().getPath();
        }
        this.screenWidth = getScreenWidth();
        this.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_list);
        // A post found locally is shown at once; otherwise it is fetched and shown from
        // WeiboDetailHandler.
        this.post = BbsPost.get(getIntent().getStringExtra(INTENT_KEY_ID));
        if (this.post == null) {
            downloadWeibo(getIntent().getStringExtra(INTENT_KEY_ID));
        } else {
            this.data = new Data(this.post);
            freshUI();
        }
        setEmotionView();
        this.etContent = (EditText) findViewById(R.id.et_content);
        this.etContent.addTextChangedListener(this.watcher);
    }

    /**
     * Called once the post is known: fills the header, attaches it before the adapter is set, and
     * asks for the first comment page.
     */
    private void freshUI() {
        setHeadView(this.data);
        this.listView.addHeaderView(this.headView);
        this.listView.setAdapter(this.listAdapter);
        downloadComment(0);
    }

    private void downloadWeibo(String weiboid) {
        System.out.println("开始下载微博：编号" + weiboid);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("weiboid", weiboid);
        HttpClients.PostData("http://service.example//Exhibition/Weibo/Detail", params, BbsPost.class, new WeiboDetailHandler());
    }

    private void setEmotionView() {
        this.gvEmotion = (GridView) findViewById(R.id.gv_emotion);
    }

    /**
     * Fills the header from the post and sizes the picture grid to 80% of the screen width with
     * three columns.
     */
    private void setHeadView(Data data) {
        this.tvContent = (TextView) this.headView.findViewById(R.id.tv_content);
        this.tvNoticeNoComments = (TextView) this.headView.findViewById(R.id.tv_notice_no_comments);
        this.tvName = (TextView) this.headView.findViewById(R.id.tv_name);
        this.tvInfo = (TextView) this.headView.findViewById(R.id.tv_info);
        this.tvDetail = (TextView) this.headView.findViewById(R.id.tv_detail);
        this.ivIcon = (ImageView) this.headView.findViewById(R.id.iv_icon);
        this.gvImage = (GridView) this.headView.findViewById(R.id.gridView);
        // Each picture is a third of 80% of the width, so 1080 px gives 288 px cells.
        this.imagePara = new AbsListView.LayoutParams((int) (this.screenWidth * 0.8f / 3.0f), (int) (this.screenWidth * 0.8f / 3.0f));
        // Rows are (n - 1) / 3 + 1 in integer math, so 4 pictures give 2 rows and a 576 px grid on
        // a 1080 px screen.
        this.gridPara = new LinearLayout.LayoutParams((int) (this.screenWidth * 0.8f), (int) ((((data.imageList.size() - 1) / 3) + 1) * (0.8f * this.screenWidth / 3.0f)));
        this.gridPara.leftMargin = 20;
        this.tvName.setText(data.post.UserName);
        this.tvInfo.setText(Config.getDateStr(data.post.CreateTime - 28800000));
        this.tvDetail.setText("评论:" + data.post.Comment + "        赞:" + data.post.Zan);
        // The post author's avatar is shown at 100 px; a missing file keeps the default bitmap and
        // starts no download.
        Image icon = new Image(Static.ROOTPATH + "/" + data.post.UserID + ".jpg", this.defaultBitmap, Static.CATCHPATH);
        try {
            this.ivIcon.setImageBitmap(icon.getBitmap(100, false, false));
        } catch (OutOfMemoryError e) {
            this.ivIcon.setImageBitmap(icon.defaultBitmap);
        } catch (FileNotFoundException e2) {
            this.ivIcon.setImageBitmap(icon.defaultBitmap);
        }
        // With no pictures the grid is hidden and no GridAdapter is made, so imageAdapter stays
        // null.
        if (data.imageList.size() > 0) {
            this.imageAdapter = new GridAdapter();
            this.gvImage.setLayoutParams(this.gridPara);
            this.gvImage.setAdapter(this.imageAdapter);
        } else {
            this.gvImage.setVisibility(View.GONE);
        }
        // An empty post text hides the content view rather than showing a blank line.
        if (data.post.Content.isEmpty()) {
            this.tvContent.setVisibility(View.GONE);
        } else {
            this.tvContent.setText(Config.getSpannableString(data.post.Content));
        }
    }

    /**
     * Hides the list and frees the pictures' bitmaps; data can be null if the post never loaded.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.listView.setVisibility(View.GONE);
        if (this.data != null) {
            this.data.recycle();
        }
    }

    /**
     * Sends the typed text as a comment under a loading dialog that the handler closes whatever
     * the outcome.
     */
    private void sendComment() {
        final Dialog dialog = Config.createLoadingDialog(this, "正在发送中！", true);
        dialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("serviceid", Config.getUniqueID());
        params.put("checkkey", Config.getUserCheckKey());
        params.put("userid", Config.getUserId());
        params.put("content", this.etContent.getText().toString());
        params.put("weiboid", getIntent().getStringExtra(INTENT_KEY_ID));
        HttpClients.PostData("https://service.example//Exhibition/Weibo/CommentAdd", params, Result.class, new Handler() {
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (data.getInt("Type") == 0) {
                    Result result = (Result) data.getSerializable("Data");
                    if (result.Result == 1) {
                        Toast.makeText(Static.context, "评论成功！", Toast.LENGTH_SHORT).show();
                        // On success the post's comment count is raised, saved and shown again
                        // without refetching the post.
                        Weibo.this.data.post.Comment = Weibo.this.data.post.Comment + 1;
                        Weibo.this.data.post.save();
                        Weibo.this.tvDetail.setText("评论:" + Weibo.this.data.post.Comment + "        赞:" + Weibo.this.data.post.Zan);
                        Weibo.this.etContent.setText("");
                        // isFinished is cleared so downloadComment(0) runs; the handler then
                        // clears commentList and reloads the first page with the new comment.
                        Weibo.this.isFinished = false;
                        Weibo.this.downloadComment(0);
                    } else if (result.Result == 101) {
                        Toast.makeText(Weibo.this, "请重新登录", Toast.LENGTH_SHORT).show();
                        Config.PhoneOrQQCancel(Weibo.this);
                    } else {
                        Toast.makeText(Weibo.this, result.Message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Weibo.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
                }
                // The dialog is cancelled on every path, including server and network failures.
                dialog.cancel();
            }
        }, 0);
    }
}
