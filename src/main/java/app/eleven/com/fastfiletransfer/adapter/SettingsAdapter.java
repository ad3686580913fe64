/*
 * Builds the settings screen as one RecyclerView list with fixed positions. Position 0 is a
 * storage header, 1 the port setting, 2 and 7 section titles, 3 to 6 fixed actions, and 8 onward
 * one row per other app. getItemViewType, onBindViewHolder, onClickItem and getItemCount all
 * depend on these position numbers, so moving a row means changing all four. Each bind attaches a
 * click listener that passes the position to onClickItem, which starts the matching activity or
 * intent.
 */
package app.eleven.com.fastfiletransfer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.EditPortActivity;
import app.eleven.com.fastfiletransfer.MainActivity;
import app.eleven.com.fastfiletransfer.R;

import java.io.File;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder. Each one inflates
     * its own layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Runs parallel to APP_TITLES, APP_SUBTITLES and APP_ICONS. Index i in each array describes
     * the row at position i + 8, so all four must keep the same length and order.
     */
    private static final String PACKAGE_NAMES[] = new String[]{
            "com.eleven.app.pdfreader",
            "com.eleven.app.shoppinglist",
            "com.eleven.app.ledscreen",
            "com.eleven.app.likewho",
            "com.eleven.game.tenwater",
            "org.cocos2dx.FlipBlocks",
            "com.eleven.game.FlyBlock",
    };

    /**
     * Its length sets how many app rows getItemCount adds after the first eight rows.
     */
    private static final int APP_TITLES[] = new int[]{
            R.string.pdf,
            R.string.life_lift,
            R.string.led,
            R.string.like_who,
            R.string.ten_drop ,
            R.string.flip_block,
            R.string.fly_block,
    };

    private static final int APP_SUBTITLES[] = new int[]{
            R.string.pdf_subtitle,
            R.string.life_lift_subtitle,
            R.string.led_subtitle,
            R.string.like_who_subtitle,
            R.string.ten_drop_subtitle ,
            R.string.flip_block_subtitle,
            R.string.fly_block_subtitle,
    };

    private static final int APP_ICONS[] = new int[]{
            R.drawable.ic_pdf,
            R.drawable.ic_life_list,
            R.drawable.ic_led,
            R.drawable.ic_likewho,
            R.drawable.ic_tenwater ,
            R.drawable.ic_flipblock,
            R.drawable.ic_flyblock,
    };

    /**
     * The context is kept for inflating rows, reading resources and preferences, and starting
     * intents.
     */
    public SettingsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Position 0 is the header, 2 and 7 are sections, and every other position, including 1, is an
     * item.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = TYPE_HEADER;
        } else if (position == 2 || position == 7) {
            type = TYPE_SECTION;
        }else if (position== 1) {
            type = TYPE_ITEM;
        } else {
            type = TYPE_ITEM;
        }
        return type;
    }

    /**
     * Returns null for an unknown view type, which getItemViewType never produces.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType==TYPE_HEADER) {
            holder = new HeaderHolder(LayoutInflater.from(mContext).inflate(R.layout.settings_header, parent, false));
        }else if(viewType==TYPE_ITEM) {
            holder = new ItemHolder(LayoutInflater.from(mContext).inflate(R.layout.settings_item, parent, false));
        }else if(viewType==TYPE_SECTION) {
            holder = new SectionHolder(LayoutInflater.from(mContext).inflate(R.layout.settings_section, parent, false));
        }
        return holder;
    }

    /**
     * Casts the holder by position, relying on getItemViewType returning the matching type for the
     * same positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (position) {
            case 0:
                HeaderHolder head = (HeaderHolder) holder;
                head.usedView.setText(getUsedInternalStoreage() + " " + mContext.getString(R.string.storage_used));
                head.freeView.setText(getAvailableInternalStorage() + " " + mContext.getString(R.string.storage_free));
                break;
            case 1:
                ItemHolder h = (ItemHolder) holder;
                // ItemHolders are recycled between rows, so each item case sets the subtitle
                // visibility itself. Otherwise a row could keep the subtitle state from an earlier
                // bind.
                h.subtitleView.setVisibility(View.VISIBLE);
                h.titleView.setText(R.string.setting_port);
                // The port is read from preferences named after the package, with
                // MainActivity.PORT as default, so each bind shows the current saved value.
                h.subtitleView.setText("" + mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).getInt("port", MainActivity.PORT));
                h.imageView.setImageResource(R.drawable.ic_settings_port);
                break;
            case 2:
                SectionHolder s = (SectionHolder) holder;
                s.titleView.setText(R.string.about_us);
                break;
            case 3:
                h = (ItemHolder) holder;
                h.subtitleView.setVisibility(View.GONE);
                h.titleView.setText(R.string.rate_us);
                h.imageView.setImageResource(R.drawable.ic_settings_rate);
                break;
            case 4:
                h = (ItemHolder) holder;
                h.subtitleView.setVisibility(View.GONE);
                h.titleView.setText(R.string.feedback);
                h.imageView.setImageResource(R.drawable.ic_settings_feedback);
                break;
            case 5:
                h = (ItemHolder) holder;
                h.subtitleView.setVisibility(View.GONE);
                h.titleView.setText(R.string.developer);
                h.imageView.setImageResource(R.drawable.ic_settings_developer);
                break;
            case 6:
                h = (ItemHolder) holder;
                h.subtitleView.setVisibility(View.GONE);
                h.titleView.setText(R.string.share_to_friends);
                h.imageView.setImageResource(R.drawable.ic_settings_share);
                break;
            case 7:
                s = (SectionHolder) holder;
                s.titleView.setText(R.string.other_products);
                break;
            default:
                h = (ItemHolder) holder;
                h.subtitleView.setVisibility(View.VISIBLE);
                // Position 8 maps to index 0, so with seven entries the last row, at position 14,
                // maps to index 6.
                h.imageView.setImageResource(APP_ICONS[position - 8]);
                h.titleView.setText(APP_TITLES[position - 8]);
                h.subtitleView.setText(APP_SUBTITLES[position - 8]);
                break;
        }
        // The listener captures the position given at bind time and replaces any listener from an
        // earlier bind of this view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(position);
            }
        });
    }

    /**
     * Positions 0, 2 and 7 match no branch, so tapping the header or a section does nothing.
     * Position 1 opens EditPortActivity and 3 opens the store page for this app. Position 4 opens
     * an email chooser with a fixed recipient and subject, 5 a web page, and 6 a share chooser
     * with text. Positions from 8 open the store page of the package at index pos minus 8.
     */
    public void onClickItem(int pos) {
        Log.d(TAG, "click pos: " + pos);

        // 设置端口
        if (pos == 1) {
            Intent intent = new Intent(mContext, EditPortActivity.class);
            mContext.startActivity(intent);
        }

        // 给我们评分
        if (pos == 3) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
            mContext.startActivity(intent);
        }

        // 意见反馈
        if (pos == 4) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.feedback_title));
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.send_email)));

        }

        // developer
        if (pos == 5) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/blog/index.html?about.md"));
            mContext.startActivity(intent);
        }

        // 分享给朋友
        if (pos == 6) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_text));
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_to_friends)));
        }

        // 打开其他应用
        if (pos >= 8) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAMES[pos - 8]));
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // Eight fixed rows, positions 0 to 7, plus one per app; with seven apps the total is 15.
        return APP_TITLES.length + 8;
    }

    /**
     * Divides by 1024 while the value is above 1024, up to G at most, and rounds to two decimals
     * by scaling by 100. For example, 1536 gives "1.5K", 3221225472 gives "3.0G" and 500 gives
     * "500.0B". Exactly 1024 stays "1024.0B" because the comparisons are strict.
     */
    private String formatStorage(long bytes) {
        String size;
        if (bytes > 1024) {
            float k = (float) bytes / 1024;
            if (k > 1024) {
                float m = k / 1024;
                if (m > 1024) {
                    float g = m / 1024;
                    size = Math.round(g * 100) / 100.0f + "G";
                } else {
                    size = Math.round(m * 100) / 100.0f + "M";
                }
            } else {
                size = Math.round(k * 100) / 100.0f + "K";
            }
        } else {
            size = Math.round(bytes * 100) / 100.0f + "B";
        }

        return size;
    }

    /**
     * Free bytes are the available blocks times the block size on the file system holding the
     * external storage directory.
     */
    private String getAvailableInternalStorage() {
        File file = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(file.getPath());
        long blockSzie = stat.getBlockSize();
        long blocks = stat.getAvailableBlocks();
        long bytes = blockSzie * blocks;


        return formatStorage(bytes);
    }

    /**
     * Used bytes are total blocks minus available blocks, times the block size, on the same file
     * system. Used plus free therefore equals the block count times the block size.
     */
    private String getUsedInternalStoreage() {
        File file = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(file.getPath());
        long blockSzie = stat.getBlockSize();
        long blocks = stat.getBlockCount() - stat.getAvailableBlocks();
        long bytes = blocks * blockSzie;
        return formatStorage(bytes);
    }

    /**
     * Holder for the section rows at positions 2 and 7; only the title text is set.
     */
    public class SectionHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public SectionHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Holder shared by the port, action and app rows; its subtitle visibility changes from row to
     * row.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        View root;
        TextView titleView;
        TextView subtitleView;
        ImageView imageView;

        public ItemHolder(View itemView) {
            super(itemView);
            root = itemView;
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Holder for the header row at position 0, which shows used and free storage.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView usedView;
        TextView freeView;

        public HeaderHolder(View itemView) {
            super(itemView);
            usedView = (TextView) itemView.findViewById(R.id.tv_used_storage);
            freeView = (TextView) itemView.findViewById(R.id.tv_free_storage);
        }
    }
}
