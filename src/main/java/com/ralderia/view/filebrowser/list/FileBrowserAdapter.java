/*
 * Binds the rows of a file-browser list and decides whether the first row also carries an
 * advertisement. Rows come from the callback's item list. Each new row view inflates the phone or
 * pad layout once and keeps a ViewHolder whose position-aware click listeners are re-pointed at
 * the new position each time the view is reused. How a row looks is chosen by a switch over the
 * item's integer type, and the row whose action strip is open is tracked in selectedHolder and
 * mirrored to the callback's selection mode. onDataChanged first asks a web endpoint for a
 * self-served ad and falls back to loadAd, whose SDK callbacks fill the static sharedAdView and
 * adRendered and then rebind the list so getView can attach the ad to row 0.
 */
package com.ralderia.view.filebrowser.list;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralderia.ad.AdInfoEntity;
import com.ralderia.ad.view.InviteActivity;
import com.ralderia.app.AppCore;
import com.ralderia.app.util.ApiUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.home.local.LocalModule;
import com.ralderia.utils.AppInstallUtil;
import com.ralderia.utils.DebugLog;
import com.ralderia.utils.IntentUtils;
import com.ralderia.permission.PermissionUtil;
import com.ralderia.module.connectpdf.account.VipLoginActivity;
import com.ralderia.statistic.Statistics;
import com.ralderia.statistic.zaltero.ForceUpdateType;
import com.ralderia.view.dialog.AdVipDialog;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.ralderia.view.webview.WebViewVipActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StringUtil;
import com.readdle.PDFExpert5.R;
import com.sohu.snsbridge.StringUtil2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves both as the list adapter and as the listener for the native express ad requested in
 * loadAd, so the ad callbacks write the same fields that getView reads when it decides what row 0
 * shows.
 */
class FileBrowserAdapter extends BaseFileAdapter implements NativeExpressAD.NativeExpressADListener{
    private final static String TAG = "fx_ad";
    private Context context;
    /* 视频广告容器 */
    private static NativeExpressADView sharedAdView; // 广告实例
    /**
     * Static flag, so it is shared by every instance. onADLoaded sets it true; onRenderFail and
     * the close dialog's negative button set it false. getView's last step hides the ad container
     * whenever this is false, even if an ad view was just attached.
     */
    private static boolean adRendered; // 广告是否已加载
    /**
     * Created by loadAd and cleared by onRenderFail. getView attaches sharedAdView only while both
     * this and sharedAdView are non-null.
     */
    private NativeExpressAD nativeExpressAD;
    /**
     * First entry of the list parsed in onDataChanged. While it is non-null with isOff equal to 0,
     * row 0 shows this self-served ad and the SDK branch is skipped. It is reset to null when the
     * entry is rejected or the user closes ads.
     */
    AdInfoEntity adInfo;
    /**
     * Row whose inline action strip (funcLayout) is open. setSelectedHolder and clearSelection
     * keep at most one such row, and getView drops it when its view is recycled for another
     * position.
     */
    private ViewHolder selectedHolder;
    /**
     * Rewritten on every bind for signed-in users and read only by the 4097, 65537 and 69633 cases
     * of the type switch to test whether a local cached copy exists. While signed out it keeps
     * whatever value it last had, starting from an empty string.
     */
    String tmpFilePath="";
    private String userId;
    private boolean isExpanded = false;
    private HashMap<NativeExpressADView, Integer> adPositionMap = new HashMap<>();
    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing when the position has no FileItem, because it
        // delegates to getFileItem.
        return getFileItem(position);
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names whatever item sits at that index after a
        // data change, not a fixed file.
        return position;
    }
    /**
     * Reads the context and the signed-in account's user id once, so the callback must already be
     * able to supply a context when the adapter is built.
     */
    protected FileBrowserAdapter(AdapterCallback callback) {
        super(callback);
        context = callback.getContext();
        userId = AppCore.getInstance().getConnectAccount().getUserId();
        LogUtil.log(TAG,"执行了一次");
    }

    @Override
    public int getCount() {
        // A null item list counts as empty rather than failing.
        if (callback.getItems() == null)
            return 0;

        return callback.getItems().size();
    }
    /**
     * Any failure in the lookup, such as an index past the end or an element that is not a
     * FileItem, is printed and turned into null, so every caller has to check for null.
     */
    public FileItem getFileItem(int position) {
        try{
            return (FileItem) callback.getItems().get(position);
        }catch (Throwable e){
            e.printStackTrace();
            return null;
        }

    }
    @Override
    public int getItemViewType(int position) {
      // Only two view types exist: items of type 269488144 map to 1, and every other type, as well
      // as a null item, maps to 0. Under the Android adapter contract the view type count has to
      // cover both values.
      FileItem item = getFileItem(position);
      if(item!=null){
          return getFileItem(position).type == 269488144 ? 1 : 0;
      } return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end of the list returns the recycled view unchanged, which may be
        // null when the row is new.
        if (position > callback.getItems().size() - 1)
            return convertView;

        FileItem item = (FileItem) callback.getItems().get(position);
        if (item == null)
            return convertView;
        ViewHolder holder = null;
        // New row: inflate the pad or phone layout and look up every child once. Each clickable
        // child gets a PositionClickListener stored in its tag, so the reuse branch below can find
        // it again and change the position it acts on.
        if (convertView == null) {
            holder = new ViewHolder();
            View viewTmp;
            if(AppCore.getInstance().getDisplay().isPad()){
                viewTmp=View.inflate(context, R.layout._30500_fb_file_item_pad, null);
            }else {
                viewTmp= View.inflate(context, R.layout._30500_fb_file_item_phone, null);
            }
            convertView =viewTmp;
            holder.searchLayout = convertView.findViewById(R.id.fb_item_search_layout);
            holder.searchPath = (TextView) convertView.findViewById(R.id.fb_item_search_path);
            //广告
            holder.itemLayout=(RelativeLayout) convertView.findViewById(R.id.fb_item_ad_layout);
            holder.subtitle = (TextView) convertView.findViewById(R.id.fb_item_ad_vip);

            holder.commonLayout = convertView.findViewById(R.id.fb_item_common_layout);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.fb_item_checkbox);
            holder.icon = (ImageView) convertView.findViewById(R.id.fb_item_icon);
            holder.favorButton = (ImageView) convertView.findViewById(R.id.fb_item_favor);
            holder.name = (TextView) convertView.findViewById(R.id.fb_item_name);
            holder.date = (TextView) convertView.findViewById(R.id.fb_item_date);
            holder.size = (TextView) convertView.findViewById(R.id.fb_item_size);
            holder.funcButton = (ImageView) convertView.findViewById(R.id.fb_item_func);
            holder.funcLayout = convertView.findViewById(R.id.fb_item_func_layout);
            holder.favoriteLayout = convertView.findViewById(R.id.fb_item_favorite_layout);
            holder.renameLayout = convertView.findViewById(R.id.fb_item_rename_layout);
            holder.shareLayout = convertView.findViewById(R.id.fb_item_share_layout);
            holder.deleteLayout = convertView.findViewById(R.id.fb_item_delete_layout);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.fb_item_favorite);
            holder.favoriteLittle = (ImageView) convertView.findViewById(R.id.fb_item_favorite_little);
            holder.fileCount = (TextView) convertView.findViewById(R.id.fb_item_filecount);
            holder.extraLayout = (RelativeLayout) convertView.findViewById(R.id.fb_item_ad_self_layout);
            holder.extraIcon = (ImageView) convertView.findViewById(R.id.iv_ad);
            holder.extraTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.extraSubtitle = (TextView) convertView.findViewById(R.id.tv_sub_title);
            holder.extraImage = (ImageView) convertView.findViewById(R.id.tv_close);
            // The star shown in selection mode toggles the favorite but leaves the selection state
            // alone, unlike the favorite entry in the action strip below.
            holder.favorButton.setTag(new PositionClickListener(holder.favorButton, position) {
                @Override
                public void onClick(View v) {

                    if (callback.getBrowser() == null) {
                        return;
                    }
                    callback.getBrowser().toggleFavorite(getFileItem(getPosition()));
                }
            });
            // The action-strip buttons each run one browser action on the item at the listener's
            // current position, then close the strip through clearSelection. With no browser they
            // return before closing the strip.
            holder.favoriteLayout.setTag(new PositionClickListener(holder.favoriteLayout, position) {
                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) {
                        return;
                    }
                    callback.getBrowser().toggleFavorite(getFileItem(getPosition()));
                    clearSelection();
                }
            });
            holder.renameLayout.setTag(new PositionClickListener(holder.renameLayout, position) {
                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) {
                        return;
                    }
                    callback.getBrowser().rename(getFileItem(getPosition()));
                    clearSelection();
                }
            });
            holder.shareLayout.setTag(new PositionClickListener(holder.shareLayout, position) {
                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) {
                        return;
                    }
                    callback.getBrowser().share(getFileItem(getPosition()));
                    clearSelection();
                }
            });
            holder.deleteLayout.setTag(new PositionClickListener(holder.deleteLayout, position) {
                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) {
                        return;
                    }
                    callback.getBrowser().delete(getFileItem(getPosition()));
                    clearSelection();

                }
            });
            // Final copy of the holder so the anonymous listener below can open this row's strip
            // through setSelectedHolder.
            final ViewHolder clickHolder = holder;
            holder.funcButton.setTag(new PositionClickListener(holder.funcButton, position) {
                @Override
                public void onClick(View v) {
                    // Routing by item type: types 65552, 65537, 69648, 69633, 4112, 4097 and 16 go
                    // to the browser's onCloudMoreClick, and types 1, 257 and 256 go to
                    // onMoreClick. Both close any open strip first, even when no browser is
                    // present. Any other type, or a null item, opens this row's own action strip
                    // instead.
                    if ((getFileItem(getPosition()) != null && (65552 == getFileItem(getPosition()).type
                            || 65537 == getFileItem(getPosition()).type
                            || 69648 == getFileItem(getPosition()).type
                            || 69633 == getFileItem(getPosition()).type
                            || 4112 == getFileItem(getPosition()).type
                            || 4097 == getFileItem(getPosition()).type
                            || 16 == getFileItem(getPosition()).type))) {
                        clearSelection();
                        if (callback.getBrowser() == null) {
                            return;
                        }
                        callback.getBrowser().onCloudMoreClick(getFileItem(getPosition()));
                    } else if ((getFileItem(getPosition()) != null && (1 == getFileItem(getPosition()).type
                            || 257 == getFileItem(getPosition()).type
                            || 256 == getFileItem(getPosition()).type))) {
                        clearSelection();
                        if (callback.getBrowser() == null) {
                            return;
                        }
                        callback.getBrowser().onMoreClick(getFileItem(getPosition()));
                    } else {
                        setSelectedHolder(clickHolder);
                    }
                }
            });
            // The box has already flipped by the time onClick runs. If the callback rejects the
            // change, the box is reset to item.checked, so the item's flag stays the source of
            // truth. For example, tapping an unchecked box makes isChecked true; a false return
            // restores item.checked, which is still false, so the box unchecks again.
            holder.checkBox.setTag(new PositionClickListener(holder.checkBox, position) {
                @Override
                public void onClick(View v) {
                    final FileItem item = getFileItem(getPosition());
                    CompoundButton cb = (CompoundButton) v;
                    if (cb.isChecked()) {
                        if (callback.onItemCheckChanged(true, getPosition(), item))
                            cb.setChecked(true);
                        else
                            cb.setChecked(item.checked);
                    } else {
                        if (callback.onItemCheckChanged(false, getPosition(), item))
                            cb.setChecked(false);
                        else
                            cb.setChecked(item.checked);
                    }
                }
            });
            // Tapping the label over the ad slot logs a skip event and asks the browser to remove
            // ads.
            holder.subtitle.setTag(new PositionClickListener(holder.subtitle, position) {
                @Override
                public void onClick(View v) {
                    LogUtil.log(TAG,"vip去广告点击的时候，当前的postion是多少呢++++++++++"+position);
                    Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"TECENTCONTENTAD_SKIP_CLICK");
                    if (callback.getBrowser() == null) {
                        return;
                    }
                    callback.getBrowser().onRemoveAdClick();
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            if (holder != null) {
                // Only favorButton's tag is checked; the other six listeners are cast directly
                // because all seven were attached together when the row was created.
                if (holder.favorButton != null) {
                    if (holder.favorButton.getTag() != null) {
                        PositionClickListener positionClickListener = (PositionClickListener) holder.favorButton.getTag();
                        positionClickListener.setPosition(position);

                        positionClickListener = (PositionClickListener) holder.favoriteLayout.getTag();
                        positionClickListener.setPosition(position);

                        positionClickListener = (PositionClickListener) holder.renameLayout.getTag();
                        positionClickListener.setPosition(position);

                        positionClickListener = (PositionClickListener) holder.shareLayout.getTag();
                        positionClickListener.setPosition(position);

                        positionClickListener = (PositionClickListener) holder.deleteLayout.getTag();
                        positionClickListener.setPosition(position);

                        positionClickListener = (PositionClickListener) holder.funcButton.getTag();
                        positionClickListener.setPosition(position);

                        positionClickListener = (PositionClickListener) holder.checkBox.getTag();
                        positionClickListener.setPosition(position);
                    }
                }
                if (holder.subtitle != null) {
                    if (holder.subtitle.getTag() != null) {
                        PositionClickListener positionClickListener = (PositionClickListener) holder.subtitle.getTag();
                        positionClickListener.setPosition(position);
                    }
                }
            }
            // The recycled view was the row with the open strip but now shows another item, so the
            // selection is dropped instead of being carried over to the wrong file.
            if (holder == selectedHolder) {
                clearSelection();
            }
        }

        // A null name is shown as empty text.
        String itemName = item.name == null ? "" : item.name;
        // Search-match rows highlight the first hit of item.pattern in the name. The name is
        // lowercased before the search, and Java treats the start index -1 as 0. For example, the
        // name "Report.pdf" with the pattern "port" finds index 2, so the span covers characters 2
        // to 6.
        if (item.type == 16781313) { // 搜索, 匹配结果
            SpannableStringBuilder name;
            CharSequence nameText = holder.name.getText();
            String tmp = itemName.toLowerCase();
            // When the current text is already a SpannableStringBuilder, its spans and characters
            // are cleared and the new name is appended, so no highlight from the previous item
            // survives. Otherwise a new builder is made.
            if (nameText != null && nameText instanceof SpannableStringBuilder) {
                name = (SpannableStringBuilder) nameText;
                name.clearSpans();
                name.clear();
                name.append(itemName);
            } else {
                name = new SpannableStringBuilder(itemName);
            }
            String matchString = item.pattern;
            if (matchString != null && matchString.length() > 0) {
                int index = tmp.indexOf(matchString, -1);
                if (index != -1) {
                    name.setSpan(new ForegroundColorSpan(AppCore.getInstance().getAppContext().getResources().getColor(R.color.ui_color_blue_ff179cd8)), index, index+matchString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
            holder.name.setText(name);
        } else if (item.type == 269488144) {
            holder.name.setText("");
            } else {
            holder.name.setText(itemName);
        }

        // Null size or date becomes empty text, so no text from a previous item stays on a
        // recycled row.
        holder.size.setText(item.size == null? "" : item.size);
        holder.date.setText((item.date == null? "" : item.date));

        // In selection mode the favorite star appears only for types 1 and 257, with the filled or
        // outline icon taken from isFavorite, and the checkbox appears for every type except 256.
        // Outside selection mode both are hidden.
        if (callback.isSelectionMode()) {
            if (item.type == 1 || item.type == 257) {
                setViewVisible(holder.favorButton, true);
                if (item.isFavorite) {
                    holder.favorButton.setImageResource(R.drawable._30500_fb_favorite_edit);
                } else {
                    holder.favorButton.setImageResource(R.drawable._30500_fb_unfavorite);
                }
            } else {
                setViewVisible(holder.favorButton, false);
            }
            if (item.type != 256 ) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.checked);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            setViewVisible(holder.favorButton, false);
            holder.checkBox.setVisibility(View.GONE);
        }
        // loadThumbnail sets a background only when it has a bitmap, so the background is cleared
        // here first; otherwise a recycled row would keep the previous item's frame behind a plain
        // icon.
        holder.icon.setBackgroundDrawable(null);
        // showFunc is true outside selection mode for every row except the selected one, and
        // showFuncLayout is true outside selection mode only for the selected row, so the two are
        // never both true.
        boolean showFunc = !callback.isSelectionMode() && selectedHolder != holder;
        boolean showFuncLayout = !callback.isSelectionMode() && selectedHolder == holder;
        // 云文件下载后在本地的缓存路径
        if(!AppCore.getInstance().getConnectAccount().isSignedOut()){
            tmpFilePath=CloudFileBrowser.cloudDir+"Tmp/全部文件/"+AppCore.getInstance().getConnectAccount().getUserId()+item.path;
        }
        // 按条目类型设置各控件的显示
        switch (item.type) {
            // Each case sets only some views. Any view that a case does not set keeps the state it
            // had for the item this recycled row showed before.
            case 0:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, false);
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, true);
                holder.fileCount.setText("" + item.fileCount);
                holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                break;
            // Folder-style row with a file count and the action button, with favorite and share
            // removed from its strip.
            case 16:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, false);
                setViewVisible(holder.funcButton, showFunc);
                setViewVisible(holder.funcLayout, showFuncLayout);
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, true);
                holder.fileCount.setText("" + item.fileCount);
                holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                break;
            // Shows the search header layout with the item path in place of the common row layout.
            case 256:
                setViewVisible(holder.searchLayout, true);
                setViewVisible(holder.commonLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                holder.searchPath.setText(item.path == null ? "" : item.path);
                setViewVisible(holder.fileCount, false);
                break;
            // File row with size, action button, thumbnail, and a favorite badge and strip icon
            // that follow isFavorite.
            case 257:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, showFunc);
                setViewVisible(holder.funcLayout, showFuncLayout);
                loadThumbnail(holder.icon, item.path);
                if (item.isFavorite) {
                    holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
                } else {
                    holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
                }
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, item.isFavorite);
                setViewVisible(holder.fileCount, false);
                break;
            // When upload equals 65553 both the action button and the strip stay hidden. Otherwise
            // they follow showFunc and showFuncLayout.
            case 4097:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                if (item.upload == 65553) {
                    setViewVisible(holder.funcButton, false);
                    setViewVisible(holder.funcLayout, false);
                } else {
                    setViewVisible(holder.funcButton, showFunc);
                    setViewVisible(holder.funcLayout, showFuncLayout);
                }
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                File fileTmp = new File(tmpFilePath);
                // The download badge is shown only when the cached copy exists and is not a
                // directory. Both branches set the same icon, so only the visibility differs.
                if(fileTmp.isDirectory()||!fileTmp.exists()){
                    setViewVisible(holder.favoriteLittle, false);
                    holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                }else {
                    setViewVisible(holder.favoriteLittle, true);
                    holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                }
                setViewVisible(holder.fileCount, false);
                loadThumbnail(holder.icon, item.path);
                break;
            // Folder icon without a file count. The action controls follow the same upload check
            // as type 4097.
            case 4112:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, false);
                if (item.upload == 65553) {
                    setViewVisible(holder.funcButton, false);
                    setViewVisible(holder.funcLayout, false);
                } else {
                    setViewVisible(holder.funcButton, showFunc);
                    setViewVisible(holder.funcLayout, showFuncLayout);
                }
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, false);
                holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                break;
            // Like type 4097 but always offers the action controls. It also forces the checkbox
            // visible even outside selection mode.
            case 65537:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, showFunc);
                setViewVisible(holder.funcLayout, showFuncLayout);
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                File file = new File(tmpFilePath);
                if(file.isDirectory()||!file.exists()){
                    setViewVisible(holder.favoriteLittle, false);
                    holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                }else {
                    setViewVisible(holder.favoriteLittle, true);
                    holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                }
                setViewVisible(holder.fileCount, false);
                holder.checkBox.setVisibility(View.VISIBLE);
                loadThumbnail(holder.icon, item.path);
                break;
            // Folder row with a count. The checkbox is made INVISIBLE rather than GONE, so it
            // keeps its space and the row stays aligned with its neighbours.
            case 65552:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, false);
                setViewVisible(holder.funcButton, showFunc);
                setViewVisible(holder.funcLayout, showFuncLayout);
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, true);
                holder.fileCount.setText("" + item.fileCount);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                break;
            // Same layout and cache-badge rule as type 4097.
            case 69633:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                if (item.upload == 65553) {
                    setViewVisible(holder.funcButton, false);
                    setViewVisible(holder.funcLayout, false);
                } else {
                    setViewVisible(holder.funcButton, showFunc);
                    setViewVisible(holder.funcLayout, showFuncLayout);
                }
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                File file2 = new File(tmpFilePath);
                if(file2.isDirectory()||!file2.exists()){
                    setViewVisible(holder.favoriteLittle, false);
                    holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                }else {
                    setViewVisible(holder.favoriteLittle, true);
                    holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
                }
                setViewVisible(holder.fileCount, false);
                loadThumbnail(holder.icon, item.path);
                break;
            // Same layout and upload rule as type 4112.
            case 69648:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, false);
                if (item.upload == 65553) {
                    setViewVisible(holder.funcButton, false);
                    setViewVisible(holder.funcLayout, false);
                } else {
                    setViewVisible(holder.funcButton, showFunc);
                    setViewVisible(holder.funcLayout, showFuncLayout);
                }
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, false);
                holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                break;
            // File row with size and thumbnail but no action controls.
            case 1048577:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.shareLayout, false);
                setViewVisible(holder.fileCount, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                loadThumbnail(holder.icon, item.path);
                break;
            // Folder row with a count and no action controls.
            case 1048592:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, false);
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, true);
                holder.fileCount.setText("" + item.fileCount);
                holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
                break;
            // File row whose strip offers neither favorite, rename nor share.
            case 16777473:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, showFunc);
                setViewVisible(holder.funcLayout, showFuncLayout);
                setViewVisible(holder.favoriteLayout, false);
                setViewVisible(holder.renameLayout, false);
                setViewVisible(holder.shareLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, false);
                loadThumbnail(holder.icon, item.path);
                break;
            // Search-match file row: size and thumbnail, no action controls.
            case 16781313:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, false);
                setViewVisible(holder.fileCount, false);
                loadThumbnail(holder.icon, item.path);
                break;
            // The favorite star is forced visible with the filled icon regardless of selection
            // mode, while the small badge follows isFavorite.
            case 16842753:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
                loadThumbnail(holder.icon, item.path);
                setViewVisible(holder.favorButton,true);
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, item.isFavorite);
                setViewVisible(holder.fileCount, false);
                holder.favorButton.setImageResource(R.drawable._30500_fb_favorite_edit);
                break;
            // Nothing in the common layout is changed for this type.
            case 269488144:
                break;
            // Any other type is treated as a full file row with favorite, share, size and
            // thumbnail.
            default:
                setViewVisible(holder.searchLayout, false);
                setViewVisible(holder.commonLayout, true);
                setViewVisible(holder.size, true);
                setViewVisible(holder.funcButton, showFunc);
                setViewVisible(holder.funcLayout, showFuncLayout);
                setViewVisible(holder.favoriteLayout, true);

                if (item.isFavorite) {
                    holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
                } else {
                    holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
                }
                holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
                setViewVisible(holder.favoriteLittle, item.isFavorite);
                setViewVisible(holder.shareLayout, true);
                setViewVisible(holder.fileCount, false);
                loadThumbnail(holder.icon, item.path);
                break;
        }
        // The self-served ad takes row 0 only while adInfo is present and isOff is 0. VIP accounts
        // hide both ad containers; everyone else sees the self-served layout, and the SDK
        // container is hidden.
        if(adInfo!=null&&(adInfo.isOff==0)&&position==0){
            if (AppCore.getInstance().getConnectAccount().isVip()){
                holder.extraLayout.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.GONE);
            } else {
                //自己的广告展示
                holder.extraLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.GONE);
                holder.extraTitle.setText(adInfo.title);
                holder.extraSubtitle.setText(adInfo.ftitle);
                // The ad icon is loaded asynchronously by Glide from adInfo.downloadUrl.
                Glide.with(context).load(adInfo.downloadUrl).into(holder.extraIcon);
                holder.extraLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"OWNAD_CLICK");
                        // jumpType 3 sends a user without an access token to login with request
                        // code 6000, and a signed-in user to the invite screen. jumpType 0 opens
                        // jumpUrl in the in-app web view. jumpTypes 4 and 1 each first require a
                        // specific shopping app to be installed, otherwise they show a toast and
                        // stop. jumpType 2 opens the URL. An empty jumpUrl makes the click do
                        // nothing.
                        if(adInfo.jumpType==3){
                            if(StringUtil2.isEmpty(AppCore.getInstance().getConnectAccount().getAccessToken())){// 未登录时先去登录
                                Intent intent=new Intent(AppCore.getInstance().getHomeModule().getActivity(), VipLoginActivity.class);
                                intent.putExtra("ACTIVITYFORRESULT_REQUESTCODE", 6000);
                                AppCore.getInstance().getHomeModule().getActivity().startActivityForResult(intent, 6000);
                            }else {
                                Intent intent=new Intent(AppCore.getInstance().getHomeModule().getActivity(), InviteActivity.class);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);
                            }


                        } else if(adInfo.jumpType==0){
                            //App内置网页展示
                            if (!StringUtil.isEmpty(adInfo.jumpUrl)) {
                                Intent intent=new Intent(AppCore.getInstance().getHomeModule().getActivity(),WebViewVipActivity.class);
                                intent.putExtra("UMENG_URL",adInfo.jumpUrl);
                                intent.putExtra("WEBVIEW_SHOW_HEAD",true);
                                AppCore.getInstance().getHomeModule().getActivity().startActivity(intent);

                            }

                        }else if(adInfo.jumpType==4){
                            if(!AppInstallUtil.isAppInstalled(context, "com.taobao.taobao")){
                                AppCore.getInstance().getToast().showToast("请先安装淘宝APP");
                                return;
                            }
                            if (!StringUtil.isEmpty(adInfo.jumpUrl)) {
                                IntentUtils.openTaobao(context,adInfo.jumpUrl);}


                        }else  if(adInfo.jumpType==1){
                            if(!AppInstallUtil.isAppInstalled(context,     "com.tmall.wireless")){
                                AppCore.getInstance().getToast().showToast("请先安装天猫APP");
                                return;
                            }
                            if (!StringUtil.isEmpty(adInfo.jumpUrl)) {
                                IntentUtils.openTmall(context,adInfo.jumpUrl);
                            }

                        }else  if(adInfo.jumpType==2){
                            if ( !StringUtil.isEmpty(adInfo.jumpUrl)) {
                                IntentUtils.openUrl(context,adInfo.jumpUrl);

                            }

                        }
                    }
                });
                // The close icon asks whether to remove ads instead of hiding the ad immediately.
                holder.extraImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCloseDialog();
                        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"OWNAD_SKIP_CLICK");
                    }
                });
            }

        }else{
            // 腾讯原生广告展示
            holder.extraLayout.setVisibility(View.GONE);
            // SDK ad branch. It runs when there is no usable self-served ad, or on any row other
            // than 0.
            if(null!=holder.itemLayout){
                // The container is emptied first because it may still hold the shared ad view or
                // the label from an earlier bind of this recycled row.
                if (holder.itemLayout.getChildCount() > 0) {
                    holder.itemLayout.removeAllViews();
                }
                // The ad is attached only when both the loaded view and its loader exist, the row
                // is 0, ads are enabled, the user is not VIP, and the configured ad channel
                // matches the SDK channel constant. Every other path leaves the container empty
                // and hidden.
                if (sharedAdView !=null&&nativeExpressAD!=null) {
                    if(position==0){// 只在第一项显示广告
                        if (AppCore.getInstance().getAppInfoPrefs().isAdEnabled() && !AppCore.getInstance().getConnectAccount().isVip() && ForceUpdateType.TENCENT_AD.equals(AppCore.getInstance().getAppInfoPrefs().getAdChannel())) {
                            // An Android view can have only one parent, so the shared ad view is
                            // detached from whichever row held it before it is added here.
                            // removeAllViews also clears that old row's other children.
                            ViewGroup adParent = (ViewGroup) sharedAdView.getParent();
                            if (adParent != null) {
                                adParent.removeAllViews();
                            }
                            holder.itemLayout.addView(sharedAdView);
                            // Added after the ad, so it is drawn above the ad in the
                            // RelativeLayout.
                            holder.itemLayout.addView(holder.subtitle);
                            if(AppCore.getInstance().getHomeModule().getActivity()!=null) {
                                // render is posted through the activity's UI thread, and only when
                                // an activity is available.
                                AppCore.getInstance().getHomeModule().getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sharedAdView.render();
                                    }
                                });
                            }
                            Log.i(TAG, "onADLoaded, video info: " + describeAd(sharedAdView)+"当前的位置是哪个："+"===="+position);
                            setViewVisible(holder.itemLayout, true);
                        }else {
                            if(holder.itemLayout.getChildCount()>0){
                                holder.itemLayout.removeAllViews();
                            }
                            LogUtil.log("fx_update","fx_update++++++++++0");
                            setViewVisible(holder.itemLayout, false);
                        }
                    }else {
                        if(holder.itemLayout.getChildCount()>0){
                            holder.itemLayout.removeAllViews();
                        }
                        LogUtil.log("fx_update","fx_update++++++++++1");
                        setViewVisible(holder.itemLayout, false);
                    }
                }else {
                    if(holder.itemLayout.getChildCount()>0){
                        holder.itemLayout.removeAllViews();
                    }
                    LogUtil.log("fx_update","fx_update++++++++++2");
                    setViewVisible(holder.itemLayout, false);
                }
                //该开关没打开的时候要把广告View隐藏掉
                if(adRendered &&AppCore.getInstance().getAppInfoPrefs().isAdEnabled()){
                    setViewVisible(holder.itemLayout, true);
                }else {
                    if(holder.itemLayout.getChildCount()>0){
                        holder.itemLayout.removeAllViews();
                    }
                    LogUtil.log("fx_update","fx_update++++++++++3");
                    setViewVisible(holder.itemLayout, false);
                }
            }
        }
        // The same view is returned whether it was inflated here or recycled.
        return convertView;
    }

    /**
     * Takes the text after the last dot, lowercased. With no dot, lastIndexOf gives -1, so the
     * whole name is used. For example, "a.OFD" gives "ofd" and true, a bare "ofd" also gives true,
     * and "a." gives an empty suffix and false.
     */
    public static boolean isOfdFile(String filePath){
        String suffix = filePath.substring(filePath.lastIndexOf(".")+1,filePath.length()).toLowerCase();
        if( suffix== null || suffix.length()==0){
            return false;
        }
        if("ofd".equals(suffix)) return true;
        return false;
    }
    /**
     * OFD files always ask the thumbnail loader. Other files use the fixed icon from
     * getFileIconRes, unless it returns -1, in which case the loader is asked as well. A null
     * bitmap shows a placeholder icon, and the frame background is set only together with a real
     * bitmap.
     */
    private void loadThumbnail(ImageView image, String fileName) {
        if(isOfdFile(fileName)){
            Bitmap bitmap = ThumbnailLoader.getInstance().loadThumbnail(fileName, thumbCallback);
            if (bitmap == null) {
                image.setImageResource(R.drawable._30800_fb_file_ofd);
            } else{
                image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_fb_file_pdf_bg));
                image.setImageBitmap(bitmap);
            }
            return;
        }
        int iconId = getFileIconRes(fileName);
        if(iconId == -1){
            Bitmap bitmap = ThumbnailLoader.getInstance().loadThumbnail(fileName, thumbCallback);
            if (bitmap == null) {
                image.setImageResource(R.drawable._30500_fb_file_pdf);
            } else {
                image.setBackgroundDrawable(context.getResources().getDrawable(R.drawable._9_30500_fb_file_pdf_bg));
                image.setImageBitmap(bitmap);
            }
        }else{
            image.setImageResource(iconId);
        }
    }

    /**
     * Successful loads are posted to the thread manager's handler, which calls
     * callback.onFilePicked with the file name. Failed loads are ignored, so the placeholder
     * stays.
     */
    private ThumbnailCallback thumbCallback = new ThumbnailCallback() {
        @Override
        public void onThumbnailLoaded(boolean succeed, final String fileName) {
            if (succeed) {
                AppCore.getInstance().getThreadManager().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFilePicked(fileName);
                    }
                });
                
            }
        }
    };

    /**
     * Closes the previous row's strip (hides it and shows its button again), opens this row's
     * strip, records the row and switches the callback into selection mode.
     */
    private void setSelectedHolder(ViewHolder holder) {
        if (selectedHolder != null) {
            selectedHolder.funcLayout.setVisibility(View.GONE);
            selectedHolder.funcButton.setVisibility(View.VISIBLE);
        }
        holder.funcLayout.setVisibility(View.VISIBLE);
        holder.funcButton.setVisibility(View.GONE);

        selectedHolder = holder;
        callback.setSelectionMode(true);
    }

    @Override
    public void clearSelection() {
        if (selectedHolder != null) {
            selectedHolder.funcLayout.setVisibility(View.GONE);
            selectedHolder.funcButton.setVisibility(View.VISIBLE);
        }
        selectedHolder = null;
        callback.setSelectionMode(false);
    }

    /**
     * Tolerates views missing from the inflated layout. Hidden views use GONE, so they give up
     * their layout space.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the thumbnail loader to retry one file and report to the given callback, not to
     * thumbCallback.
     */
    public void registerThumbnail(String fileName, ThumbnailCallback callback) {
        ThumbnailLoader.getInstance().retryLoad(fileName, callback);
    }

    @Override
    public void onDataChanged() {
        if (!AppCore.getInstance().getConnectAccount().isVip() && !(AppCore.getInstance().getHomeModule().getCurrentBrowser() instanceof CloudFileBrowser) && AppCore.getInstance().getAppInfoPrefs().isAdEnabled()) {
            RequestParams params = ApiUtil.buildRequestParams("https://wap.example/api/getinfoStream");
            params.addParameter("agentId", AppCore.getInstance().getAgentId(context));
            params.setConnectTimeout(10000);

            x.http().get(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    handleResponse(result);
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    throwable.printStackTrace();
                    loadAd();
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                }

                @Override
                public void onLoading(long l, long l1, boolean b) {
                }

                // Expects a JSON object with ret, msg and data. Only ret equal to "0" with a
                // non-empty data array is used, and its first entry is kept if isOff is not 1 and
                // jumpType is 1 to 4. A rejected entry, an empty list or any other response clears
                // adInfo where needed and falls back to loadAd. A missing key throws
                // JSONException, which is only printed, so neither ad is requested in that case.
                public void handleResponse(String data) {
                    try {
                        if (StringUtil2.isNotEmpty(data)) {
                            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
                            String ret = jsonObject.getString("ret");
                            jsonObject.getString("msg");
                            if("0".equals(ret)){
                                String obj =   jsonObject.getString("data");
                                DebugLog.log("obj===" + obj);
                                if (!StringUtil.isEmpty(obj)) {
                                    List<AdInfoEntity> list = new Gson().fromJson(obj,new TypeToken<List<AdInfoEntity>>() {}.getType());
                                    if(list!=null&&list.size()>0){
                                        adInfo = list.get(0);
                                        //广告可用
                                        if (adInfo.isOff != 1&&(adInfo.jumpType==1||adInfo.jumpType==2||adInfo.jumpType==3||adInfo.jumpType==4)) {
                                            //用户侧数据采集
                                            Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"OWNAD_SHOW");
                                            // Rebinds the list so row 0 picks up adInfo in
                                            // getView.
                                            notifyDataSetChanged();
                                        } else {
                                            adInfo = null;
                                            loadAd();
                                        }
                                    }else {
                                        loadAd();
                                    }

                                }else{
                                    loadAd();}
                            }else{
                                loadAd();
                            }
                        }else{
                            loadAd();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requests a single full-width, auto-height ad under the same conditions getView checks, and
     * only once the ad permissions are granted. The result arrives asynchronously in onADLoaded or
     * onNoAD. Each call replaces nativeExpressAD with a new loader.
     */
    public void loadAd() {
        try {
            if (!(AppCore.getInstance().getHomeModule().getCurrentBrowser() instanceof CloudFileBrowser) && AppCore.getInstance().getAppInfoPrefs().isAdEnabled() && !AppCore.getInstance().getConnectAccount().isVip() && ForceUpdateType.TENCENT_AD.equals(AppCore.getInstance().getAppInfoPrefs().getAdChannel())) {

                if(EasyPermissions.hasPermissions(context, PermissionUtil.AD_PERMISSIONS)){
                    Log.w(TAG, "第一次获取到的广告");
                    nativeExpressAD = new NativeExpressAD(
                            AppCore.getInstance().getHomeModule().getActivity(), new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", this);
                    nativeExpressAD.loadAD(1);
                }
            }

        } catch (NumberFormatException e) {
            Log.w(TAG, "ad size invalid.");
        }
    }

    /**
     * Builds a log-only summary of the ad's title, description and pattern type. Pattern type 2
     * also appends the video player state. Returns null when there is no ad or no bound data.
     */
    private String describeAd(NativeExpressADView ad) {
        if (ad != null) {
            AdData data = ad.getBoundData();
            if (data != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("title:");
                sb.append(data.getTitle());
                sb.append(",");
                sb.append("desc:");
                sb.append(data.getDesc());
                sb.append(",");
                sb.append("patternType:");
                sb.append(data.getAdPatternType());
                if (data.getAdPatternType() == 2) { // 视频广告
                    sb.append(", video info: ");
                    sb.append(describeVideo(data.getProperty(AdData.VideoPlayer.class)));
                }

                return sb.toString();
            }
        }

        return null;
    }

    /**
     * Formats the player's state, duration and current position as a brace-wrapped list; a null
     * player gives null.
     */
    private String describeVideo(AdData.VideoPlayer video) {
        if (video != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("state:");
            sb.append(video.getVideoState());
            sb.append(",");
            sb.append("duration:");
            sb.append(video.getDuration());
            sb.append(",");
            sb.append("position:");
            sb.append(video.getCurrentPosition());
            sb.append("}");
            return sb.toString();
        }

        return null;
    }

    @Override
    public void onNoAD(AdError adError) {
    }

    @Override
    public void onADLoaded(final List<NativeExpressADView> nativeExpressADViewList) {
        Log.i(TAG, "onADLoaded");
        // 释放前一个展示的NativeExpressADView的资源
        if (sharedAdView != null) {
            sharedAdView.destroy();
            sharedAdView = null;
        }

        sharedAdView = nativeExpressADViewList.get(0);
        AppCore.getInstance().getAppInfoPrefs().setAdCloseDate("");

        //用户侧数据采集
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"TECENTCONTENTAD_SHOW");
        adRendered =true;
        notifyDataSetChanged();
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
        Log.i(TAG, "onRenderFail");
        adRendered = false;
        if (sharedAdView != null) {
            sharedAdView.destroy();
            sharedAdView = null;
        }
        nativeExpressAD = null;
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
        Log.i(TAG, "onRenderSuccess");
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        Log.i(TAG, "onADExposure");
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        Log.i(TAG, "onADClicked");
        //用点击日志上报
        Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"TECENTCONTENTAD_CLICK");
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        showCloseDialog();
    }

    /**
     * Positive button: logs a skip and hands ad removal to the browser; with no browser it returns
     * before dismissing. Negative button: turns ads off in prefs, stores today's date as
     * year-month-day, lets the local module refresh, destroys the shared view, drops adInfo and
     * rebinds, so both ad paths end up hidden.
     */
    public void showCloseDialog() {
        AdVipDialog.Builder dialogBuilder = new AdVipDialog.Builder(AppCore.getInstance().getHomeModule().getActivity());
        dialogBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Statistics.getInstance().onEvent(AppCore.getInstance().getAppContext(),"TECENTCONTENTAD_SKIP_CLICK");
                if (callback.getBrowser() == null) {
                    return;
                }
                callback.getBrowser().onRemoveAdClick();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ads are disabled and the flag cleared before the first rebind, so getView's
                // final check already hides the slot on that pass.
                AppCore.getInstance().getAppInfoPrefs().setAdEnabled(false);
                adRendered = false;
                notifyDataSetChanged();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = simpleDateFormat.format(new Date());
                AppCore.getInstance().getAppInfoPrefs().setAdCloseDate(date);
                LogUtil.log("fx_ad","广告关闭了+++++++++++++++++++++++++++");
                ((LocalModule)AppCore.getInstance().findModule("local")).doAfterCloseAdRefresh();
                //释放前一个展示的NativeExpressADView的资源
                if (sharedAdView != null) {
                    sharedAdView.destroy();
                    sharedAdView = null;
                }
                adInfo=null;
                dialog.dismiss();
                // After the view and adInfo are dropped the list is rebound again, so row 0 falls
                // to the hidden branch, and observers are also told the data set is invalid.
                notifyDataSetChanged();
                notifyDataSetInvalidated();
                LogUtil.log("fx_ad","nativeExpressADView设置为null");
            }
        });
        dialogBuilder.create().show();
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
        Log.i(TAG, "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {
        Log.i(TAG, "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {
        Log.i(TAG, "onADCloseOverlay");

    }

}
