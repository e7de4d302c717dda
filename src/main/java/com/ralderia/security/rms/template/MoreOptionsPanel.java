/*
 * Builds the "more options" page of RMS template creation as an expandable list: two header rows,
 * switch rows for expiry, print, copy, comment, authenticated connection and watermark, and a
 * tappable request-address row. The expiry row has date and time children, and the watermark row
 * has one child per saved watermark template plus a final "add" child. setPolicy loads the
 * switches, dates, address and chosen watermark from a PolicyDescriptor through
 * RmsTemplateManager, or resets them to defaults for null. Callers read the state back through
 * getUsers and getTemplate. The groups, watermarkItems, savedWatermarks and selectedItem fields
 * are the adapter's only data source, so every change to them is followed by notifyDataSetChanged.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.security.rms.RmsUtils;
import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.ralderia.view.dialog.CommonDialog;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MoreOptionsPanel implements PermissionPanel
{
    private View rootView;
    private Context context;
    private OptionsAdapter adapter;
    private ExpandableListView listView;
    private ArrayList<TemplateOptionGroup> groups = new ArrayList<TemplateOptionGroup>();
    /**
     * expiresItems always holds the date item then the time item; watermarkItems holds the saved
     * templates followed by addWatermarkItem as its last entry.
     */
    private ArrayList<TemplateOptionItem> expiresItems, watermarkItems;     // All the items in the expires group and watermark group
    /**
     * Kept apart from watermarkItems so a template can be found by name in setTemplate; entries
     * that exist in both lists are the same TemplateOptionItem objects.
     */
    private ArrayList<TemplateOptionItem> savedWatermarks;                  // The saved watermark templates
    private TemplateOptionGroup permissionsGroup, expiresGroup, printGroup, copyGroup, commentGroup, settingsGroup, additionalGroup, authenticatedGroup, watermarkGroup;
    /**
     * selectedItem is the watermark whose name is shown on the watermark row and whose policy
     * getTemplate returns. It is separate from each item's own selected flag, which only opens
     * that row's edit/delete menu.
     */
    private TemplateOptionItem expiresDateItem, expiresTimeItem, addWatermarkItem, selectedItem;
    /**
     * Receives the edit and add-watermark requests; both paths log an error instead of failing
     * when it is unset.
     */
    private PolicyListener listener;

    public MoreOptionsPanel()
    {
        // Every inflation and dialog in the panel uses this context, taken from the app's main
        // frame when the panel is constructed.
        context = AppCore.getInstance().getReadModule().getMainFrame().getContext();
        rootView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "_30700_rms_create_template_moreoptions_listview_layout", R.layout._30700_rms_create_template_moreoptions_listview_layout), null);
        // initLists must run before initListView, because the adapter's group count and the
        // expandGroup call in initListView read the groups list that initLists fills.
        initLists();
        initListView();
    }

    @Override
    public void setPolicy(PolicyDescriptor policy)
    {
        // With no policy the panel returns to its defaults: expiry, print, copy, comment and
        // authenticated switches off, watermark on, the stored address with a "mailto:" prefix,
        // and the manager's default watermark selected.
        if (policy == null)
        {
            expiresGroup.setSelected(false);
            printGroup.setSelected(false);
            copyGroup.setSelected(false);
            commentGroup.setSelected(false);
            additionalGroup.setDescription("mailto:" + RmsUtils.getAppStoredValue());
            authenticatedGroup.setSelected(false);
            watermarkGroup.setSelected(true);
            // Default expiry is one day after now, split into a day string and a time string;
            // createExpiresItems and the empty-field fallback below use the same rule.
            Date date = DateUtils.addDays(DateUtils.now(), 1);
            expiresDateItem.setDescription(DateUtils.formatDay(date));
            expiresTimeItem.setDescription(DateUtils.formatTime(date));
            // getTemplate is called twice with a null policy, once for the name and once for the
            // template stored in the item.
            selectedItem = new TemplateOptionItem(RmsTemplateManager.getInstance().getTemplate((PolicyDescriptor) null).getName(), "", RmsTemplateManager.getInstance().getTemplate((PolicyDescriptor) null));
            // Setting the adapter again makes the list rebuild from the new switch and item state;
            // the two expansion calls then open or close the expiry and watermark groups to match
            // their switches.
            listView.setAdapter(adapter);
            updateGroupExpansion(expiresGroup);
            updateGroupExpansion(watermarkGroup);
        }
        else
        {
            // Each switch and expiry field is read back from the policy by the manager check
            // named for it.
            expiresGroup.setSelected(RmsTemplateManager.getInstance().hasExpiryDate(policy));
            printGroup.setSelected(RmsTemplateManager.getInstance().isPrintAllowed(policy));
            copyGroup.setSelected(RmsTemplateManager.getInstance().isCopyAllowed(policy));
            commentGroup.setSelected(RmsTemplateManager.getInstance().isCommentAllowed(policy));
            additionalGroup.setDescription(RmsTemplateManager.getInstance().getRequestAddress(policy));
            authenticatedGroup.setSelected(RmsTemplateManager.getInstance().isConnectionRequired(policy));
            watermarkGroup.setSelected(RmsTemplateManager.getInstance().hasWatermark(policy));
            expiresDateItem.setDescription(RmsTemplateManager.getInstance().getExpiryDay(policy));
            expiresTimeItem.setDescription(RmsTemplateManager.getInstance().getExpiryTime(policy));
            // If the policy gives no day or no time, both fields are replaced together so they
            // never mix a policy value with a default; a policy with a day but an empty time still
            // ends up showing tomorrow's day and time.
            if (AppUtil.isEmpty(expiresDateItem.getDescription()) || AppUtil.isEmpty(expiresTimeItem.getDescription()))
            {
                Date date = DateUtils.addDays(DateUtils.now(), 1);
                expiresDateItem.setDescription(DateUtils.formatDay(date));
                expiresTimeItem.setDescription(DateUtils.formatTime(date));
            }
            // The watermark shown as chosen comes from the manager's lookup for this policy, not
            // from the saved-template list.
            selectedItem = new TemplateOptionItem(RmsTemplateManager.getInstance().getTemplate(policy).getName(), "", RmsTemplateManager.getInstance().getTemplate(policy));
            listView.setAdapter(adapter);
            updateGroupExpansion(expiresGroup);
            updateGroupExpansion(watermarkGroup);
        }
    }

    @Override
    public View getView()
    {
        return rootView;
    }

    @Override
    public WatermarkTemplate getTemplate()
    {
        // Returns null when nothing is chosen, which happens after the chosen watermark is deleted
        // through removeWatermark.
        return selectedItem != null && selectedItem.getPolicy() != null ? selectedItem.getPolicy() : null;
    }

    @Override
    public ArrayList<TemplateOptionGroup> getUsers()
    {
        // Hands out the live list used by the adapter, so callers see the current switch and
        // description state of every group, including the header rows.
        return groups;
    }

    @Override
    public void setListener(PolicyListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setTemplate(WatermarkTemplate template)
    {
        // A null template leaves the lists and the selection unchanged.
        if (template == null)
            return;

        // Templates are matched by exact, case-sensitive name; a match keeps its list item and
        // only has its template replaced, so an edited watermark keeps its position.
        TemplateOptionItem savedItem = null;
        for (TemplateOptionItem savedOption : savedWatermarks)
        {
            if (savedOption.getPolicy().getName().equals(template.getName()))
            {
                savedOption.setPolicy(template);
                savedItem = savedOption;
                break;
            }
        }
        // A name not yet saved becomes a new item at the end of savedWatermarks.
        if (savedItem == null)
        {
            savedItem = new TemplateOptionItem(template.getName(), "", template);
            savedWatermarks.add(savedItem);
        }

        boolean updated = false;
        for (TemplateOptionItem watermarkOption : watermarkItems)
        {
            // The null check skips items without a policy, such as addWatermarkItem, whose name
            // must never be compared.
            if (watermarkOption.getPolicy() != null && watermarkOption.getPolicy().getName().equals(template.getName()))
            {
                watermarkOption.setPolicy(template);
                updated = true;
                break;
            }
        }
        if (!updated)
        {
            // New entries go just before the last element, which is the add item, so it stays at
            // the bottom: [A, B, Add] becomes [A, B, C, Add]. The else branch only runs for an
            // empty list and adds at index 0.
            if (watermarkItems.size() >= 1)
                watermarkItems.add(watermarkItems.size() - 1, savedItem);
            else
                watermarkItems.add(watermarkItems.size(), savedItem);
        }

        // The added or updated template becomes the chosen watermark and the list is redrawn to
        // show its name.
        selectedItem = savedItem;
        adapter.notifyDataSetChanged();
    }

    private void initLists()
    {
        // The item lists are created before initGroupData because createGroups passes them to the
        // expiry and watermark groups; they are filled only afterwards, by the two create calls.
        groups = new ArrayList<TemplateOptionGroup>();
        expiresItems = new ArrayList<TemplateOptionItem>();
        watermarkItems = new ArrayList<TemplateOptionItem>();
        initGroupData();
        createExpiresItems();
        createWatermarkItems();
    }

    private void initGroupData()
    {
        createGroups();
        populateGroups();
    }

    private void createGroups()
    {
        // Header groups only render a blue title row with no switch, text block or underline.
        permissionsGroup = TemplateOptionGroup.createHeader(AppResource.getAppStringRes("rms_create_template_more_options_permissions", R.string.rms_create_template_more_options_permissions));
        settingsGroup = TemplateOptionGroup.createHeader(AppResource.getAppStringRes("rms_create_template_more_options_settings", R.string.rms_create_template_more_options_settings));
        // The key strings given to create are how the adapter and click listeners tell groups
        // apart, so each must stay unique and match the literals used there.
        expiresGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_permissions_expires", R.string.rms_create_template_more_options_permissions_expires), "", expiresItems, "MORE_OPTIONS_GROUP_EXPIRES_ID");
        // Print, copy and comment get null option lists, so they have no children and
        // updateGroupExpansion ignores them.
        printGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_permissions_print_name", R.string.rms_create_template_more_options_permissions_print_name),
                AppResource.getAppStringRes("rms_create_template_more_options_permissions_print_description", R.string.rms_create_template_more_options_permissions_print_description), null, "MORE_OPTIONS_GROUP_PRINT_ID");
        copyGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_permissions_copy_name", R.string.rms_create_template_more_options_permissions_copy_name),
                AppResource.getAppStringRes("rms_create_template_more_options_permissions_copy_description", R.string.rms_create_template_more_options_permissions_copy_description), null, "MORE_OPTIONS_GROUP_COPY_ID");
        commentGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_permissions_comment_name", R.string.rms_create_template_more_options_permissions_comment_name),
                AppResource.getAppStringRes("rms_create_template_more_options_permissions_comment_description", R.string.rms_create_template_more_options_permissions_comment_description), null, "MORE_OPTIONS_GROUP_COMMENT_ID");
        additionalGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_settings_requst_additional", R.string.rms_create_template_more_options_settings_requst_additional), "", null, "MORE_OPTIONS_GROUP_REQUST_ID");
        authenticatedGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_settings_authenticated", R.string.rms_create_template_more_options_settings_authenticated), "", null, "MORE_OPTIONS_GROUP_AUTHENTICATED_ID");
        watermarkGroup = TemplateOptionGroup.create(AppResource.getAppStringRes("rms_create_template_more_options_settings_security_watermark_name", R.string.rms_create_template_more_options_settings_security_watermark_name),
                AppResource.getAppStringRes("rms_create_template_more_options_settings_security_watermark_description", R.string.rms_create_template_more_options_settings_security_watermark_description), watermarkItems, "MORE_OPTIONS_GROUP_WATERMARK_ID");

        // Watermark starts switched on, which initListView mirrors by expanding the last group.
        watermarkGroup.setSelected(true);
        // The request address always carries a "mailto:" prefix in front of the value RmsUtils
        // returns.
        additionalGroup.setDescription("mailto:"+RmsUtils.getAppStoredValue());
        selectedItem = new TemplateOptionItem(RmsTemplateManager.getInstance().getTemplate((PolicyDescriptor) null).getName(), "", RmsTemplateManager.getInstance().getTemplate((PolicyDescriptor) null));
    }

    private void populateGroups()
    {
        // This order fixes the group positions: the click listeners look groups up by position,
        // and initListView expands the last position because the watermark group is added last.
        groups.add(permissionsGroup);
        groups.add(expiresGroup);
        groups.add(printGroup);
        groups.add(copyGroup);
        groups.add(commentGroup);
        groups.add(settingsGroup);
        groups.add(additionalGroup);
        groups.add(authenticatedGroup);
        groups.add(watermarkGroup);
    }

    private void createExpiresItems()
    {
        // The date item must stay first and the time item second, because getGroupView builds the
        // expiry description from options 0 and 1 and showDatePicker and showTimePicker update
        // these two fields.
        expiresDateItem = new TemplateOptionItem(AppResource.getAppStringRes("rms_create_template_more_options_permissions_date", R.string.rms_create_template_more_options_permissions_date), "", "MORE_OPTIONS_CHILD_DATE_ID");
        expiresTimeItem = new TemplateOptionItem(AppResource.getAppStringRes("rms_create_template_more_options_permissions_time", R.string.rms_create_template_more_options_permissions_time), "", "MORE_OPTIONS_CHILD_TIME_ID");

        // Assign default values
        Date date = DateUtils.addDays(DateUtils.now(), 1);
        expiresDateItem.setDescription(DateUtils.formatDay(date));
        expiresTimeItem.setDescription(DateUtils.formatTime(date));

        expiresItems.add(expiresDateItem);
        expiresItems.add(expiresTimeItem);
    }

    private void createWatermarkItems()
    {
        // fromPolicies may give a null or empty list; both cases leave watermarkItems with only
        // the add item.
        savedWatermarks = TemplateOptionItem.fromPolicies(RmsTemplateManager.getInstance().getTemplates());
        selectedItem = new TemplateOptionItem(RmsTemplateManager.getInstance().getTemplate((PolicyDescriptor) null).getName(), "", RmsTemplateManager.getInstance().getTemplate((PolicyDescriptor) null));
        addWatermarkItem = new TemplateOptionItem(AppResource.getAppStringRes("rms_create_template_more_options_settings_add_watermark_name", R.string.rms_create_template_more_options_settings_add_watermark_name),
                AppResource.getAppStringRes("rms_create_template_more_options_settings_add_watermark_description", R.string.rms_create_template_more_options_settings_add_watermark_description), "MORE_OPTIONS_CHILD_ADD_WATERMARK_ID");
        if (savedWatermarks != null && savedWatermarks.size() != 0)
        {
            watermarkItems.addAll(savedWatermarks);
        }
        // The add item is appended after all saved templates, and setTemplate keeps it last by
        // inserting before it.
        watermarkItems.add(addWatermarkItem);
    }

    private void initListView()
    {
        listView = (ExpandableListView)rootView.findViewById(R.id.rms_create_template_more_options_listview);
        // Removing the group indicator hides the default expand arrow; the switch image shows each
        // group's state instead.
        listView.setGroupIndicator(null);
        adapter = new OptionsAdapter();
        listView.setAdapter(adapter);
        // Opens the watermark group at start because its switch defaults to on.
        listView.expandGroup(adapter.getGroupCount()-1);
        setListeners();
    }

    private void setListeners()
    {
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupId, long childId)
            {
                // Returning true consumes every group click, so tapping a row never expands or
                // collapses it; expansion changes only through the switch and
                // updateGroupExpansion.
                TemplateOptionGroup group = groups.get(groupId);
                if (group.getKey().equals("MORE_OPTIONS_GROUP_REQUST_ID"))
                {
                    // Only the request-address row reacts, opening a dialog that writes the new
                    // address back into additionalGroup.
                    MailToDialog dialog = new MailToDialog(context, additionalGroup.getDescription());
                    dialog.showDialog();
                    dialog.getInputView().requestFocus();
                    showKeyboard(dialog.getInputView());
                }
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupId, int childId, long id)
            {
                TemplateOptionGroup group = groups.get(groupId);
                TemplateOptionItem option = group.getOptions().get(childId);
                // Each child type has its own handler; a child matching none of the checks does
                // nothing but the click is still consumed.
                if (option.isDateOption())
                    showDatePicker();
                else if (option.isTimeOption())
                    showTimePicker();
                else if (option.isSavedWatermarkOption())
                {
                    // If any saved watermark has its edit/delete menu open, this tap only closes
                    // all menus. Only a tap while no menu is open makes the tapped template the
                    // chosen watermark.
                    boolean itemsChanged = false;
                    for (TemplateOptionItem item : watermarkItems)
                    {
                        if (item.isSelected())
                        {
                            item.setSelected(false);
                            itemsChanged = true;
                        }
                    }
                    if (itemsChanged)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        selectedItem = option;
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (option.isAddWatermarkOption())
                {
                    // The dialog only validates and reports a name through listener.onNameChanged;
                    // the new template reaches this list later through setTemplate.
                    WatermarkAddDialog dialog = new WatermarkAddDialog(context);
                    dialog.showDialog();
                    dialog.getInputView().requestFocus();
                    showKeyboard(dialog.getInputView());
                }
                return true;
            }
        });
    }

    private void showDatePicker()
    {
        final DateTimeDialog dialog = new DateTimeDialog(context);
        // The dialog is seeded with the date currently shown on the expiry row, parsed back from
        // its display string.
        dialog.setValue(1L, DateUtils.parseDay(expiresDateItem.getDescription()));
        dialog.getOkButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The repeated-click check stops a fast double tap from applying the value twice.
                if (AppUtil.isRepeatedClick())
                    return;
                // The chosen date is stored as the date item's description, which is also what the
                // expiry group row shows after the redraw.
                expiresDateItem.setDescription(dialog.getDateText());
                dialog.dismissDialog();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.applyTheme();
    }

    private void showTimePicker()
    {
        final DateTimeDialog dialog = new DateTimeDialog(context);
        // Seeds the picker with the shown expiry time parsed from its display string, and gives
        // the dialog the set-time title.
        dialog.setValue(2L, DateUtils.parseTime(expiresTimeItem.getDescription()));
        dialog.setTitle(AppResource.getAppStringRes("rms_create_template_more_options_set_time", R.string.rms_create_template_more_options_set_time));
        dialog.getOkButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtil.isRepeatedClick())
                    return;
                // Only the time item's description changes; the date item is left as it was.
                expiresTimeItem.setDescription(dialog.getTimeText());
                dialog.dismissDialog();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.applyTheme();
    }

    private void setSwitchImage(ImageView imageView, boolean selected)
    {
        // Picks the on or off drawable for a group's switch from its selected flag.
        if (selected)
            imageView.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_setting_on", R.drawable._30500_setting_on));
        else
            imageView.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_setting_off", R.drawable._30500_setting_off));
    }

    private void updateGroupExpansion(TemplateOptionGroup group)
    {
        // Groups without options have nothing to show, so only the expiry and watermark groups are
        // expanded or collapsed here.
        if (group.getOptions() != null)
        {
            for (int i = 0; i < groups.size(); i++)
            {
                // The group's list position is found by equals, because ExpandableListView expands
                // and collapses by position.
                if (groups.get(i).equals(group))
                {
                    if (group.isSelected())
                        listView.expandGroup(i);
                    else
                        listView.collapseGroup(i);
                    break;
                }
            }
        }
    }

    /**
     * Clears the item from both lists and the selection, then removes it in the manager, which
     * also deletes its file.
     */
    private void removeWatermark(TemplateOptionItem item)
    {
        // The menu flag is cleared first so that the item shows no open menu if it is displayed
        // again.
        item.setSelected(false);
        watermarkItems.remove(item);
        savedWatermarks.remove(item);
        // Clearing the selection when the deleted template was chosen makes getTemplate return
        // null and leaves the watermark row's description empty.
        if (item.isSameAs(selectedItem))
            selectedItem = null;
        RmsTemplateManager.getInstance().removeTemplate(item.getPolicy(), null);
        adapter.notifyDataSetChanged();
    }

    // Shows the soft keyboard for the input after a short delay
    private void showKeyboard(final EditText editText)
    {
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ((InputMethodManager) editText.getContext().getSystemService("input_method")).showSoftInput(editText, 0);
            }
        }, 100L);
    }

    /**
     * Presents groups as expandable rows and their option lists as children. Ids are plain
     * positions and hasStableIds returns false because adding or deleting watermarks shifts child
     * positions.
     */
    class OptionsAdapter extends BaseExpandableListAdapter
    {
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return this.getChildItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return this.getGroupItem(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // A group without an option list reports zero children instead of failing.
            return groups.get(groupPosition).getOptions() != null ? groups.get(groupPosition).getOptions().size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        public TemplateOptionGroup getGroupItem(int groupPosition)
        {
            return groups.get(groupPosition);
        }

        public TemplateOptionItem getChildItem(int groupPosition, int childPosition)
        {
            // Returns null for groups without options; getChildView checks for this before
            // binding.
            if (groups.get(groupPosition).getOptions() != null)
            {
                return groups.get(groupPosition).getOptions().get(childPosition);
            }
            else
            {
                return null;
            }
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup)
        {
            GroupViewHolder viewHolder;
            // Uses the view holder pattern: a row is inflated and its views looked up once, then
            // reused from its tag. Because rows are recycled between groups, each bind below sets
            // every visibility and background explicitly.
            if (view == null)
            {
                viewHolder = new GroupViewHolder();
                view = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "_30700_rms_create_template_moreoptions_list_group_item", R.layout._30700_rms_create_template_moreoptions_list_group_item), null);
                viewHolder.nameText = (TextView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_group_name", R.id.rms_create_template_more_options_group_name));
                viewHolder.descriptionText = (TextView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_group_description", R.id.rms_create_template_more_options_group_description));
                viewHolder.textLayout = view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_group_textlayout", R.id.rms_create_template_more_options_group_textlayout));
                viewHolder.switchImage = (ImageView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_group_switch", R.id.rms_create_template_more_options_group_switch));
                viewHolder.titleText = (TextView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_group_title", R.id.rms_create_template_more_options_group_title));
                viewHolder.underline = (View)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_group_underline", R.id.rms_create_template_more_options_group_underline));
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (GroupViewHolder)view.getTag();
            }

            final TemplateOptionGroup group = getGroupItem(groupPosition);
            viewHolder.nameText.setText(group.getTitle());
            viewHolder.descriptionText.setText(group.getDescription());
            setSwitchImage(viewHolder.switchImage, group.isSelected());

            // Header rows end binding here, so none of the key-specific settings below reach them.
            if (group.isHeader())
            {
                viewHolder.titleText.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
                viewHolder.titleText.setVisibility(View.VISIBLE);
                viewHolder.titleText.setText(group.getTitle());
                viewHolder.textLayout.setVisibility(View.GONE);
                viewHolder.switchImage.setVisibility(View.GONE);
                viewHolder.underline.setVisibility(View.GONE);
                view.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
                return view;
            }
            else
            {
                viewHolder.titleText.setVisibility(View.GONE);
                viewHolder.textLayout.setVisibility(View.VISIBLE);
                viewHolder.underline.setVisibility(View.VISIBLE);
            }

            if ("MORE_OPTIONS_GROUP_EXPIRES_ID".equals(group.getKey()))
            {
                // Shows expiry as "date time" from the two child items, so a date item of D and a
                // time item of T give "D T".
                viewHolder.descriptionText.setText(group.getOptions().get(0).getDescription() + " " + group.getOptions().get(1).getDescription());
                viewHolder.switchImage.setVisibility(View.VISIBLE);
            }

            // The request row shows no switch and gets a selector background as the tappable row;
            // all other rows get a visible switch and a plain white background.
            if ("MORE_OPTIONS_GROUP_REQUST_ID".equals(group.getKey()))
            {
                viewHolder.switchImage.setVisibility(View.GONE);
                view.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
            }
            else
            {
                viewHolder.switchImage.setVisibility(View.VISIBLE);
                view.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
            }

            if ("MORE_OPTIONS_GROUP_PRINT_ID".equals(group.getKey()))
            {
                // Measuring with 0, an unspecified spec, gives the print row's texts their natural
                // height, and that height is then fixed on the views.
                viewHolder.nameText.measure(0, 0);
                viewHolder.nameText.setHeight(viewHolder.nameText.getMeasuredHeight());
                viewHolder.descriptionText.measure(0, 0);
                viewHolder.descriptionText.setHeight(viewHolder.descriptionText.getMeasuredHeight());
            }
            if ("MORE_OPTIONS_GROUP_WATERMARK_ID".equals(group.getKey()))
            {
                // The watermark row's description always names the chosen watermark, or is empty
                // when none is chosen.
                if (selectedItem != null)
                {
                    viewHolder.descriptionText.setText(selectedItem.getName());
                }
                else
                {
                    viewHolder.descriptionText.setText("");
                }
            }

            // The listener is set again on every bind so it captures the group currently bound to
            // this recycled row. Toggling flips the switch, updates expansion, then redraws.
            viewHolder.switchImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (AppUtil.isRepeatedClick())
                        return;
                    group.setSelected(!group.isSelected());
                    updateGroupExpansion(group);
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup)
        {
            ChildViewHolder viewHolder;
            if (view == null)
            {
                viewHolder = new ChildViewHolder();
                view = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "_30700_rms_create_template_moreoptions_list_child_item", R.layout._30700_rms_create_template_moreoptions_list_child_item), null);
                viewHolder.nameText = (TextView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_child_name", R.id.rms_create_template_more_options_child_name));
                viewHolder.descriptionText = (TextView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_child_description", R.id.rms_create_template_more_options_child_description));
                viewHolder.textLayout = view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_child_textlayout", R.id.rms_create_template_more_options_child_textlayout));

                viewHolder.moreButton = (ImageView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_child_watermark_more", R.id.rms_create_template_more_options_child_watermark_more));
                viewHolder.menuLayout = (LinearLayout)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_watermark_menu_layout", R.id.rms_create_template_watermark_menu_layout));
                viewHolder.editLayout = (LinearLayout)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_watermark_item_edit_layout", R.id.rms_create_template_watermark_item_edit_layout));
                viewHolder.deleteLayout = (LinearLayout)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_watermark_item_delete_layout", R.id.rms_create_template_watermark_item_delete_layout));

                viewHolder.watermarkNameText = (TextView)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_child_watermark_name", R.id.rms_create_template_more_options_child_watermark_name));
                viewHolder.cuttingLine = (View)view.findViewById(AppResource.resolveResourceId(AppResource.R2.id, "rms_create_template_more_options_child_cutting_line", R.id.rms_create_template_more_options_child_cutting_line));
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ChildViewHolder)view.getTag();
            }

            // This getChildItem call returns null for groups without options; the recycled view is
            // then returned as it is.
            final TemplateOptionItem item = getChildItem(groupPosition, childPosition);
            if (item == null)
                return view;
            viewHolder.nameText.setText(item.getName());
            viewHolder.descriptionText.setText(item.getDescription());
            // Background, menu and more button are reset on each bind so a recycled watermark row
            // does not leave its menu showing on a date or time row.
            view.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
            viewHolder.menuLayout.setVisibility(View.GONE);
            viewHolder.moreButton.setVisibility(View.GONE);
            if (item.isSavedWatermarkOption())
            {
                viewHolder.watermarkNameText.setVisibility(View.VISIBLE);
                viewHolder.watermarkNameText.setText(item.getName());
                // The chosen watermark's name is drawn yellow, all other saved watermarks grey.
                if (item.isSameAs(selectedItem))
                    viewHolder.watermarkNameText.setTextColor(AppResource.getColor2("ui_color_yellow_ffffba00", R.color.ui_color_yellow_ffffba00));
                else
                    viewHolder.watermarkNameText.setTextColor(AppResource.getColor2("ui_color_grey_ff212121", R.color.ui_color_grey_ff212121));
                viewHolder.textLayout.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);
                // The menu is shown only for the item whose own selected flag is set, which
                // selectWatermark limits to one item at a time.
                if (item.isSelected())
                    viewHolder.menuLayout.setVisibility(View.VISIBLE);
                else
                    viewHolder.menuLayout.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.watermarkNameText.setVisibility(View.GONE);
                viewHolder.textLayout.setVisibility(View.VISIBLE);
                viewHolder.menuLayout.setVisibility(View.GONE);
            }
            // These listeners are attached to every child, but the more button is visible only on
            // saved watermark rows.
            viewHolder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppUtil.isRepeatedClick())
                        return;
                    selectWatermark(item);
                }
            });
            viewHolder.editLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (AppUtil.isRepeatedClick())
                        return;
                    // Passes the row's template to the listener for editing; nothing in this panel
                    // changes until setTemplate is called with the result.
                    if (listener != null)
                        listener.onTemplateSelected(item.getPolicy());
                    else
                        AppLog.error("RMS edit watermark error", "mTemplateCreateListener is null");
                }
            });
            viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppUtil.isRepeatedClick())
                        return;
                    // Deleting goes through removeWatermark, which also updates the selection and
                    // tells the manager.
                    removeWatermark(item);
                }
            });
            return view;
        }

        private void selectWatermark(TemplateOptionItem option)
        {
            // Clears every menu flag first so at most one saved watermark shows its edit/delete
            // menu.
            for (int i = 0; i < watermarkItems.size(); i++)
                watermarkItems.get(i).setSelected(false);
            option.setSelected(true);
            notifyDataSetChanged();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    class MailToDialog extends CommonDialog
    {
        public MailToDialog(Context context, String mailto)
        {
            super(context);
            titleView.setText(AppResource.getAppStringRes("rms_template_create_mail_to_dialog_title", R.string.rms_template_create_mail_to_dialog_title));
            getMessageView().setText(AppResource.getAppStringRes("rms_template_create_mail_to_dialog_prompt", R.string.rms_template_create_mail_to_dialog_prompt));
            setInputVisible(true);
            // The address dialog uses an email keyboard with a visible input field.
            getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            getOkButton().setEnabled(false);
            getOkButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppUtil.isRepeatedClick())
                        return;
                    // The prefix is added only when missing: "x@y" is stored as "mailto:x@y" and
                    // "mailto:x@y" is stored unchanged.
                    if (getInputView().getText().toString().startsWith("mailto:"))
                    {
                        additionalGroup.setDescription(getInputView().getText().toString());
                    }
                    else
                    {
                        additionalGroup.setDescription("mailto:" + getInputView().getText().toString());
                    }
                    adapter.notifyDataSetChanged();
                    dismiss();
                }
            });
        }
    }

    class WatermarkAddDialog extends CommonDialog
    {
        public WatermarkAddDialog(Context context)
        {
            super(context);
            titleView.setText(AppResource.getAppStringRes("rms_template_create_add_watermark_dialog_title", R.string.rms_template_create_add_watermark_dialog_title));
            // The add dialog shows only a title and the name input.
            getMessageView().setVisibility(View.GONE);
            getInputView().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            getOkButton().setEnabled(false);
            getOkButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppUtil.isRepeatedClick())
                        return;
                    // Only the typed name goes to the listener; the dialog closes whether or not a
                    // listener is set.
                    if (listener != null)
                        listener.onNameChanged(getInputView().getText().toString());
                    else
                        AppLog.error("RMS add watermark error", "mTemplateCreateListener is null");
                    dismiss();
                }
            });

            // Existing names are collected once, when the dialog is built; this list is what the
            // input is checked against for duplicates.
            final ArrayList<String> materkNames = new ArrayList<String>();
            ArrayList<WatermarkTemplate> watermarkTemplates = RmsTemplateManager.getInstance().getTemplates();
            for (WatermarkTemplate watermarkTemplate : watermarkTemplates)
            {
                materkNames.add(watermarkTemplate.getName());
            }
            // The dialog's own text watcher is removed so that the validator below alone decides
            // when OK is enabled.
            getInputView().removeTextChangedListener(getTextWatcher());
            getInputView().addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable arg0)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
                {
                    if (getInputView().getText() != null)
                    {
                        // OK stays disabled for an empty name, a name over 100 characters or one
                        // starting with "."; a 101-character name or ".draft" is refused. An
                        // exact, case-sensitive match with an existing template name is refused
                        // too.
                        if (AppUtil.isEmpty(getInputView().getText().toString()) || getInputView().getText().toString().length() > 100 || getInputView().getText().toString().startsWith("."))
                            getOkButton().setEnabled(false);
                        else if (materkNames.contains(getInputView().getText().toString()))
                            getOkButton().setEnabled(false);
                        else
                            getOkButton().setEnabled(true);
                    }
                    else
                    {
                        getOkButton().setEnabled(false);
                    }

                }
            });
        }
    }

    /**
     * Caches a group row's views in its tag so recycled rows skip the findViewById lookups.
     */
    static class GroupViewHolder
    {
        TextView nameText, descriptionText;
        View textLayout;
        ImageView switchImage;
        TextView titleText;
        View underline;
    }

    /**
     * Caches a child row's views, including the more button and its edit/delete menu used by saved
     * watermark rows.
     */
    static class ChildViewHolder
    {
        TextView nameText, descriptionText;
        View textLayout;
        ImageView moreButton;
        LinearLayout menuLayout, editLayout, deleteLayout;
        TextView watermarkNameText;
        View cuttingLine;
    }
}
