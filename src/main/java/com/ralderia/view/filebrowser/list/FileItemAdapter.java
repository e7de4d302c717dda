/*
 * Binds each file browser row to a FileItem from the callback's list and picks which parts of the
 * row layout to show from the item's numeric type. A row is inflated once with a phone or pad
 * layout and its views are cached in a ViewHolder. One PositionClickListener per action view is
 * kept in that view's tag and repointed at the new position whenever the row is reused. Action
 * clicks go to the callback's browser; the function button either opens a menu or makes its row
 * the single selected holder, whose function layout stays open until clearSelection. Icons for pdf
 * and ofd paths come from ThumbnailLoader, and a successful load reports its path through
 * onFilePicked on the main handler.
 */
package com.ralderia.view.filebrowser.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.home.cloud.CloudFileBrowser;
import com.ralderia.view.filebrowser.ThumbnailCallback;
import com.readdle.PDFExpert5.R;

import java.io.File;

public class FileItemAdapter extends BaseFileAdapter {

    /**
     * Holds the one row whose function layout is open, or null. selectHolder sets it;
     * clearSelection clears it, and so does rebinding that row to another position.
     */
    private ViewHolder selectedHolder;
    private Context context;
    private String accountId;

    @Override
    public Object getItem(int i) {
        return getFileItem(i);
    }


    /**
     * Passed to every thumbnail load. On success it posts onFilePicked with the loaded path to the
     * main handler, so the callback is always invoked through that handler; failed loads are
     * ignored.
     */
    private com.ralderia.view.filebrowser.ThumbnailCallback imageLoadListener = new ThumbnailCallback() {

        @Override
        public void onThumbnailLoaded(boolean success, String path) {
            if (success) {
                AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFilePicked(path);
                    }
                });
            }
        }
    };

    /**
     * The position doubles as the id, so an id follows list order and does not stay with an item
     * when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads the context from the callback and the account id from the connected account once, so
     * both must be available when the adapter is created.
     */
    protected FileItemAdapter(AdapterCallback callback) {
        super(callback);
        context = callback.getContext();
        accountId = AppCore.getInstance().getConnectAccount().getAccountId();
    }

    /**
     * Empty because this adapter keeps no data of its own and reads the callback's list on every
     * call.
     */
    @Override
    public void onDataChanged() {
    }

    /**
     * Reports zero while the callback has no list, so the list view shows no rows instead of
     * failing.
     */
    public int getCount() {
        if (callback.getItems() == null) {
            return 0;
        }
        return callback.getItems().size();
    }

    /**
     * Any failure reading the list, such as an index past its end after the list shrank, is
     * printed and becomes null. Click listeners look up their item at the stored position through
     * this method, so their null checks matter.
     */
    public FileItem getFileItem(int i) {
        try {
            return callback.getItems().get(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Local path of the downloaded copy of the current row's item. It is rebuilt per row while the
     * account is logged in, and the cloud file cases read it to decide whether to show the
     * downloaded mark.
     */
    String tmpPath = "";
    @Override
    public View getView(final int position, View convertView,
            ViewGroup viewGroup) {

        View rowView;

        // Unlike getFileItem, this reads the list directly: a missing list or an out-of-range
        // position throws, and a null entry is rejected explicitly.
        final FileItem item = callback.getItems().get(position);

        if (item == null) {
            throw new NullPointerException("item == null");
        }

        final ViewHolder holder;
        // A null convertView means a new row. The code inflates it, caches its views and attaches
        // listeners that are reused for whatever position the row shows later.
        if (convertView == null) {
            holder = new ViewHolder();

            // Pads and phones use different row layouts, but both must contain every id looked up
            // below.
            if (AppCore.getInstance().getDisplay().isPad()) {
                rowView = View.inflate(context, R.layout._30500_fb_file_item_pad, null);
            } else {
                rowView = View.inflate(context, R.layout._30500_fb_file_item_phone, null);
            }
            holder.searchLayout = rowView.findViewById(R.id.fb_item_search_layout);
            holder.searchPath = (TextView) rowView.findViewById(R.id.fb_item_search_path);

            holder.commonLayout = rowView.findViewById(R.id.fb_item_common_layout);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.fb_item_checkbox);
            holder.icon = (ImageView) rowView.findViewById(R.id.fb_item_icon);
            holder.favorButton = (ImageView) rowView.findViewById(R.id.fb_item_favor);
            holder.name = (TextView) rowView.findViewById(R.id.fb_item_name);
            holder.date = (TextView) rowView.findViewById(R.id.fb_item_date);
            holder.size = (TextView) rowView.findViewById(R.id.fb_item_size);
            holder.funcButton = (ImageView) rowView.findViewById(R.id.fb_item_func);
            holder.funcLayout = rowView.findViewById(R.id.fb_item_func_layout);
            holder.favoriteLayout = rowView.findViewById(R.id.fb_item_favorite_layout);
            holder.renameLayout = rowView.findViewById(R.id.fb_item_rename_layout);
            holder.shareLayout = rowView.findViewById(R.id.fb_item_share_layout);
            holder.deleteLayout = rowView.findViewById(R.id.fb_item_delete_layout);
            holder.favoriteIcon = (ImageView) rowView.findViewById(R.id.fb_item_favorite);
            holder.favoriteLittle = (ImageView) rowView.findViewById(R.id.fb_item_favorite_little);
            holder.fileCount = (TextView) rowView.findViewById(R.id.fb_item_filecount);

            // The listener's constructor registers it on the view. Storing it in the tag as well
            // lets the recycled branch find it and update its position.
            holder.favorButton.setTag(new PositionClickListener(holder.favorButton, position) {
                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) return;
                    callback.getBrowser().onFavoriteClick(getFileItem(getPosition()));
                }
            });

            // These row actions pass the item at the listener's current position to the browser,
            // then close the function layout through clearSelection. Nothing happens if no browser
            // is attached.
            holder.favoriteLayout.setTag(new PositionClickListener(holder.favoriteLayout, position) {

                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) return;
                    callback.getBrowser().onFavoriteClick(getFileItem(getPosition()));
                    clearSelection();
                }
            });

            holder.renameLayout.setTag(new PositionClickListener(holder.renameLayout, position) {

                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) return;
                    callback.getBrowser().onRenameClick(getFileItem(getPosition()));
                    clearSelection();
                }
            });

            holder.shareLayout.setTag(new PositionClickListener(holder.shareLayout, position) {

                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) return;
                    callback.getBrowser().onShareClick(getFileItem(getPosition()));
                    clearSelection();
                }
            });

            holder.deleteLayout.setTag(new PositionClickListener(holder.deleteLayout, position) {

                @Override
                public void onClick(View v) {
                    if (callback.getBrowser() == null) return;
                    callback.getBrowser().onDeleteClick(getFileItem(getPosition()));
                    clearSelection();
                }
            });

            // There are three outcomes by item type. The first group of types opens the cloud item
            // menu, types 1, 257 and 256 open the ordinary item menu, and any other type opens
            // this row's function layout through selectHolder. Selection is cleared before the
            // browser null check, so the open row closes even when no browser is attached.
            holder.funcButton.setTag(new PositionClickListener(holder.funcButton, position) {
                @Override
                public void onClick(View v) {
                    if (getFileItem(getPosition()) != null && (65552 == getFileItem(getPosition()).type ||
                            65537 == getFileItem(getPosition()).type ||
                            69648 == getFileItem(getPosition()).type ||
                            69633 == getFileItem(getPosition()).type ||
                            4112 == getFileItem(getPosition()).type ||
                            4097 == getFileItem(getPosition()).type || 16 == getFileItem(getPosition()).type )) {
                        clearSelection();
                        if (callback.getBrowser() == null) return;
                        callback.getBrowser().openCloudItemMenu(getFileItem(getPosition()));
                    } else if (getFileItem(getPosition()) != null && (1 == getFileItem(getPosition()).type
                    || 257 == getFileItem(getPosition()).type
                    || 256 == getFileItem(getPosition()).type)) {
                        clearSelection();
                        if (callback.getBrowser() == null) return;
                        callback.getBrowser().openItemMenu(getFileItem(getPosition()));
                    }else {
                        selectHolder(holder);
                    }
                }
            });

            // By the time onClick runs, the checkbox has already toggled. The callback decides
            // whether the new state stands, and a refusal restores the state stored in
            // item.checked. The position is passed as the group argument.
            holder.checkBox.setTag(new PositionClickListener(holder.checkBox, position) {
                @Override
                public void onClick(View v) {
                    FileItem item = getFileItem(getPosition());

                    CompoundButton button = (CompoundButton) v;
                    if (button.isChecked()) {
                        if (callback.onItemCheckChanged(true, getPosition(), item)) {
                            button.setChecked(true);
                        } else {
                            button.setChecked(item.checked);
                        }
                    } else {
                        if (callback.onItemCheckChanged(false, getPosition(), item)) {
                            button.setChecked(false);
                        } else {
                            button.setChecked(item.checked);
                        }
                    }
                }
            });

            // Storing the holder on the row view is what lets the recycled branch below retrieve
            // it.
            rowView.setTag(holder);
        } else {
            // For a reused row, every listener is pointed at the new position so clicks act on the
            // item now shown.
            holder = (ViewHolder) convertView.getTag();

            ((PositionClickListener) holder.favorButton.getTag()).setPosition(position);
            ((PositionClickListener) holder.favoriteLayout.getTag()).setPosition(position);
            ((PositionClickListener) holder.renameLayout.getTag()).setPosition(position);
            ((PositionClickListener) holder.shareLayout.getTag()).setPosition(position);
            ((PositionClickListener) holder.deleteLayout.getTag()).setPosition(position);
            ((PositionClickListener) holder.funcButton.getTag()).setPosition(position);
            ((PositionClickListener) holder.checkBox.getTag()).setPosition(position);

            // If the reused row was the selected one, its open function layout would now sit on a
            // different item, so the selection is dropped. This also switches the callback out of
            // selection mode.
            if (holder == selectedHolder) {
                clearSelection();
            }

            rowView = convertView;
        }

        // In selection mode the checkbox shows the item's checked state, except for types 256, 16
        // and 0, which hide it; outside selection mode it is hidden. The favorite button is hidden
        // in both modes, and only type 16842753 shows it again below.
        if (callback.isSelectionMode()) {
            setViewVisible(holder.favorButton, false);
            if(item.type == 256
                    || item.type == 16
                    || item.type == 0){
                holder.checkBox.setVisibility(View.GONE);
            }else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.checked);
            }
        } else {
            setViewVisible(holder.favorButton, false);
            holder.checkBox.setVisibility(View.GONE);
        }

        // Clears any thumbnail background a reused row may still carry from a pdf or ofd icon.
        holder.icon.setBackgroundDrawable(null);
        // The function layout opens only for the selected row, and only outside selection mode.
        final boolean showFunc = !callback.isSelectionMode() && selectedHolder == holder;

        // Joins the cloud directory, a fixed folder path, the account id and the item's path.
        // While the account is logged out, the field keeps its previous value.
        if(!AppCore.getInstance().getConnectAccount().isLoggedOut()){//已登录
            tmpPath = CloudFileBrowser.cloudDir + "Tmp/"+"全部文件/"+AppCore.getInstance().getConnectAccount().getAccountId()+item.path;
        }
        // Each case sets visibility only for the row parts that type needs. A view a case does not
        // touch keeps whatever visibility the reused row last had, so a new case should set every
        // view it depends on.
        switch (item.type) {
        // Types 0, 16 and 1048592 are shown as folders with a file count and no size. Only 16 can
        // open the function layout, and it hides favorite and share there.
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
        case 16:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, false);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, showFunc);
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, false);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            setViewVisible(holder.fileCount, true);
            holder.fileCount.setText("" + item.fileCount);
            holder.icon.setImageResource(R.drawable._30500_fb_file_dir);

            break;
        // Type 256 switches to the search layout, which shows the item's path in place of the
        // common layout.
        case 256:
            setViewVisible(holder.searchLayout, true);
            setViewVisible(holder.commonLayout, false);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            holder.searchPath.setText(item.path == null ? "" : item.path);
            setViewVisible(holder.fileCount, false);
            break;
        // Type 257 keeps share and favorite visibility from the reused row. It sets the favorite
        // icon from isFavorite and shows the small favorite mark only for favorites.
        case 257:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, showFunc);
            setFileIcon(holder.icon, item.path);
                if(item.isFavorite){
                    holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_favorite);
                }else{
                    holder.favoriteIcon.setImageResource(R.drawable._30500_fb_func_unfavorite);
                }
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, item.isFavorite);
            setViewVisible(holder.fileCount, false);

            break;
        case 4097:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            // An upload value of 65553 keeps the function layout closed even on the selected row;
            // the same check appears for 4112, 69633 and 69648.
            if (item.upload == 65553) {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
            } else {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, showFunc);
            }
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, true);
            // A regular file at tmpPath shows the downloaded mark, while a missing path or a
            // directory hides it; 65537 and 69633 apply the same test. The image is set in both
            // branches, so the view always holds it.
            File f = new File(tmpPath);
            if (!f.isDirectory() && f.exists()) {
                setViewVisible(holder.favoriteLittle, true);
                holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
            } else {
                setViewVisible(holder.favoriteLittle, false);
                holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
            }
            setViewVisible(holder.fileCount, false);
            setFileIcon(holder.icon, item.path);
            break;
        case 4112:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, false);
            if (item.upload == 65553) {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
            } else {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, showFunc);
            }
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, true);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            setViewVisible(holder.fileCount, false);
            holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
            break;
        // After the selection-mode check above, 65537 forces the checkbox visible whatever the
        // mode.
        case 65537:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, showFunc);
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, false);
            File f3 = new File(tmpPath);
            if (!f3.isDirectory() && f3.exists()) {
                setViewVisible(holder.favoriteLittle, true);
                holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
            } else {
                setViewVisible(holder.favoriteLittle, false);
                holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
            }
            setViewVisible(holder.fileCount, false);
            holder.checkBox.setVisibility(View.VISIBLE);
            setFileIcon(holder.icon, item.path);
            break;
        case 65552:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, false);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, showFunc);
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, false);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            setViewVisible(holder.fileCount, true);
            holder.fileCount.setText("" + item.fileCount);
            // INVISIBLE rather than GONE hides the checkbox but keeps its space in the row.
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
            break;
        case 69633:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            if (item.upload == 65553) {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
            } else {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, showFunc);
            }
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, false);
            File f5 = new File(tmpPath);
            if (!f5.isDirectory() && f5.exists()) {
                setViewVisible(holder.favoriteLittle, true);
                holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
            } else {
                setViewVisible(holder.favoriteLittle, false);
                holder.favoriteLittle.setImageResource(R.drawable._82000_foxitcloud_download_success_icon);
            }
            setViewVisible(holder.fileCount, false);
            setFileIcon(holder.icon, item.path);
            break;
        case 69648:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, false);
            if (item.upload == 65553) {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, false);
            } else {
                setViewVisible(holder.funcButton, false);
                setViewVisible(holder.funcLayout, showFunc);
            }
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.shareLayout, false);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            setViewVisible(holder.fileCount, false);
            holder.icon.setImageResource(R.drawable._30500_fb_file_dir);
            break;
        // Type 1048577 shows a file with its size but never opens the function layout.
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
            setFileIcon(holder.icon, item.path);
            break;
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
        // Type 16777473 allows the function layout but hides favorite, rename and share inside it.
        case 16777473:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, showFunc);
            setViewVisible(holder.favoriteLayout, false);
            setViewVisible(holder.renameLayout, false);
            setViewVisible(holder.shareLayout, false);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            setViewVisible(holder.fileCount, false);
            setFileIcon(holder.icon, item.path);
            break;
        // 16781313 is also the type whose name gets search highlighting below.
        case 16781313:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, false);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, false);
            setViewVisible(holder.fileCount, false);
            setFileIcon(holder.icon, item.path);
            break;
        // This is the only case that shows the favorite button, with the edit image, and it shows
        // the small favorite mark for favorites.
        case 16842753:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, false);
            setFileIcon(holder.icon, item.path);
            setViewVisible(holder.favorButton, true);
            holder.favoriteLittle.setImageResource(R.drawable._30500_fb_favorite_little);
            setViewVisible(holder.favoriteLittle, item.isFavorite);
            setViewVisible(holder.fileCount, false);
            holder.favorButton.setImageResource(R.drawable._30500_fb_favorite_edit);
            break;
        // Any other type shows its size, and its function layout offers favorite and share, with
        // the favorite icon chosen from isFavorite.
        default:
            setViewVisible(holder.searchLayout, false);
            setViewVisible(holder.commonLayout, true);
            setViewVisible(holder.size, true);
            setViewVisible(holder.funcButton, false);
            setViewVisible(holder.funcLayout, showFunc);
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
            setFileIcon(holder.icon, item.path);
            break;
        }

        // A null name is shown as empty text.
        String itemName = item.name == null ? "" : item.name;
        // Colors the first match of item.pattern in the name.
        if (item.type == 16781313) {
            // highlight the matched search text in the name
            CharSequence ed = holder.name.getText();
            String readSrc = itemName.toLowerCase();
            SpannableStringBuilder sb = null;
            // If the TextView already holds a builder, its spans and text are cleared and
            // refilled; otherwise a new builder is made. Clearing keeps an earlier row's highlight
            // from carrying over.
            if (ed != null && ed instanceof SpannableStringBuilder) {
                sb = (SpannableStringBuilder) ed;
                sb.clearSpans();
                sb.clear();
                sb.append(itemName);
            } else {
                sb = new SpannableStringBuilder(itemName);
            }

            String searchText = item.pattern;
            if (searchText != null && searchText.length() > 0) {
                // A negative start index is treated as 0, so the whole lowercased name is
                // searched, while the pattern is used as given. For example, the name "Annual
                // Report.pdf" with the pattern "report" gives index 7 and colors characters 7 to
                // 13.
                int index = readSrc.indexOf(searchText, -1);
                if (index != -1) {
                    sb.setSpan(
                            new ForegroundColorSpan(AppCore
                                    .getInstance()
                                    .getAppContext()
                                    .getResources()
                                    .getColor(R.color.ui_color_blue_ff179cd8)),
                            index,
                            index + searchText.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }

            holder.name.setText(sb);
        } else {
            holder.name.setText(itemName);
        }
        // Size and date text are set for every type, even where the size view is hidden.
        holder.size.setText(item.size == null ? "" : item.size);
        holder.date.setText(item.date == null ? "" : item.date);
        // The large favorite icon is hidden on every row after the switch, whatever image a case
        // gave it.
        holder.favoriteIcon.setVisibility(View.GONE);
        return rowView;
    }

    /**
     * Compares the lowercased text after the last dot with "ofd"; a path without a dot is compared
     * whole. "x.OFD" matches, and so does a bare "ofd". The path must not be null.
     */
    public static boolean isOfdFile(String path){
        String extendName = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
        if (extendName == null || extendName.length() == 0) {
            return false;
        }
        if(extendName.equals("ofd")){
            return true;
        }else {
            return false;
        }
    }
    /**
     * Ofd paths, and paths for which getFileIconRes returns -1, ask ThumbnailLoader for a bitmap.
     * A returned bitmap is drawn over the page background; otherwise a fixed placeholder for that
     * format is shown. All other paths get the resource from getFileIconRes.
     */
    private void setFileIcon(ImageView iconView, String file) {

        if(isOfdFile(file)){
            Bitmap bitmap = ThumbnailLoader.getInstance().loadThumbnail(file, imageLoadListener);
            if( bitmap != null) {
                iconView.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable._9_30500_fb_file_pdf_bg));
                iconView.setImageBitmap(bitmap);
            }else {
                iconView.setImageResource(R.drawable._30800_fb_file_ofd);
            }

            return;
        }


        int icon = getFileIconRes(file);
        // Here -1 is the pdf result of getFileIconRes, not a resource id.
        if (icon == -1) {
            Bitmap bitmap = ThumbnailLoader.getInstance().loadThumbnail(file, imageLoadListener);
            if( bitmap == null){
                iconView.setImageResource(R.drawable._30500_fb_file_pdf);
            }else{
                iconView.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable._9_30500_fb_file_pdf_bg));
                iconView.setImageBitmap(bitmap);
            }
        } else {
            iconView.setImageResource(icon);
        }
    }

    /**
     * Only one row at a time has its function layout open. The previous row's layout is closed and
     * its function button shown again before this row takes over, and then the callback is
     * switched into selection mode.
     */
    private void selectHolder(ViewHolder holder) {
        if (selectedHolder != null) {
            selectedHolder.funcLayout.setVisibility(View.GONE);
            selectedHolder.funcButton.setVisibility(View.VISIBLE);
        }
        holder.funcLayout.setVisibility(View.VISIBLE);
        holder.funcButton.setVisibility(View.GONE);
        selectedHolder = holder;
        callback.setSelectionMode(true);
    }

    /**
     * Closes the open row, if there is one. It switches the callback out of selection mode even
     * when no row was selected.
     */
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
     * Uses GONE rather than INVISIBLE, so hidden views take no space in the row.
     */
    private void setViewVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks ThumbnailLoader to load the path again, reporting to the given callback rather than to
     * imageLoadListener.
     */
    public void registerThumbnail(String path, ThumbnailCallback callback) {
        ThumbnailLoader.getInstance().retryLoad(path, callback);
    }

}
