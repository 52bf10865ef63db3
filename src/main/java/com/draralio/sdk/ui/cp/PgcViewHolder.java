/*
 * Shows a video row with a rounded still image, a title, the provider name and a duration. The
 * constructor runs initView, which finds the views and sets the title and name colors from
 * YLUIConfig once. bindData therefore only sets content.
 */
package com.draralio.sdk.ui.cp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.configs.YLUIConfig;
import com.draralio.sdk.uibase.util.ImageLoader;

public class PgcViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup layoutStill;
    public ImageView still;
    public TextView title;
    public TextView tvName;
    private TextView duration;

    public PgcViewHolder(View itemView) {
        super(itemView);
        initView();
    }

    /**
     * Inflating with a null root means the layout_* attributes on the layout's root view are not
     * applied.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return new PgcViewHolder(View.inflate(parent.getContext(), R.layout.yl_item_cp_pgc, null));
    }

    public void initView() {
        layoutStill = itemView.findViewById(R.id.layout_content);
        still = itemView.findViewById(R.id.still);
        title = itemView.findViewById(R.id.tv_ad_title);
        tvName = itemView.findViewById(R.id.tv_ad_desc);
        duration = itemView.findViewById(R.id.tv_duration);
        // The config returns color resource ids, which ContextCompat resolves to colors. The title
        // gets the author color and the name gets the description color.
        title.setTextColor(ContextCompat.getColor(title.getContext(), YLUIConfig.getInstance().getCpAuthorColor()));
        tvName.setTextColor(ContextCompat.getColor(tvName.getContext(), YLUIConfig.getInstance().getCpDescColor()));
    }

    public void bindData(final MediaInfo item) {
        title.setText(item.getTitle());

        Provider p = item.getProvider();
        // A missing provider and a provider with a null name both show empty text.
        String name = p == null ? "" : item.getProvider().getName();
        tvName.setText(name == null ? "" : name);

        // The corner radius is 5 dp converted to pixels, and the vertical-free placeholder
        // drawable is passed to the loader.
        ImageLoader.loadRound(still, item.getImage(), dip2px(still.getContext(), 5), R.drawable.yl_ui_bg_video_place_holder);
        // The duration is cast to whole seconds before formatting, so any fraction is dropped.
        duration.setText(YLMathUtil.secondTimeToString((int) item.getDuration()));
    }

    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25,
        // which becomes 14.
        return (int) (dpValue * scale + 0.5f);
    }
}
