/*
 * Binds a list of Template objects to list rows, reusing each row's views through a ViewHolder
 * stored as the view's tag. A text field or e-mail group is shown only when Globals.isValidValue
 * accepts its value. The edit button has two roles, driven by static state shared with
 * ListTemplatesActivity: while sortingContext is set, clicks fill templateToMove and then
 * templateToReorder, broadcasting each step; otherwise a click opens AddTemplateActivity for that
 * template. Drawables and icons are looked up by name at runtime, so each template color needs a
 * matching "<color>_500_circle_drawable" resource.
 */
package com.belrorio.emailtemplateslite.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.emailtemplateslite.AddTemplateActivity;
import com.belrorio.emailtemplateslite.ListTemplatesActivity;
import com.belrorio.emailtemplateslite.R;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.Constants;
import com.belrorio.emailtemplateslite.util.Globals;

import java.util.List;

/**
 * This is the adapter for the Templates list
 */
public class ListTemplatesAdapter extends BaseAdapter {

    public static final String TAG = "ListTemplatesAdapter";

    private Context mContext; // App context that created the adapter
    private LayoutInflater mInflater; // The layout inflater to use for inflating rows
    private List<Template> mItems; // The list of items that this adapter has
    /**
     * Used for every getIdentifier lookup, paired with mContext's package name.
     */
    private Resources res;

    /**
     * The list is stored as given, so later changes to it appear after the list view refreshes.
     */
    public ListTemplatesAdapter(Context context, List<Template> items) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = context.getResources();
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows.
        return ((getItems() == null || getItems().isEmpty()) ? 0 : getItems().size());
    }

    @Override
    public Template getItem(int index) {
        // Returns null only for a null or empty list; an index past the end of a non-empty list
        // throws from List.get.
        return ((getItems() == null || getItems().isEmpty()) ? null : getItems().get(index));
    }

    @Override
    public long getItemId(int index) {
        // With no items the row position is used as the id; otherwise the template's database id
        // is returned.
        return ((getItems() == null || getItems().isEmpty()) ? index : getItems().get(index).getId());
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {
            // Inflate the item row for this entry
            view = mInflater.inflate(R.layout.list_item_template, parent, false);
            holder = new ViewHolder();
            holder.tName = view.findViewById(R.id.tName);
            holder.tDescription = view.findViewById(R.id.tDescription);
            holder.tText = view.findViewById(R.id.tText);
            holder.lEmail = view.findViewById(R.id.lEmail);
            holder.tEmail = view.findViewById(R.id.tEmail);
            holder.lCcEmail = view.findViewById(R.id.lCcEmail);
            holder.tCcEmail = view.findViewById(R.id.tCcEmail);
            holder.lBccEmail = view.findViewById(R.id.lBccEmail);
            holder.tBccEmail = view.findViewById(R.id.tBccEmail);
            holder.tSubject = view.findViewById(R.id.tSubject);
            holder.bEdit = view.findViewById(R.id.bEdit);
            holder.vIndicator = view.findViewById(R.id.vIndicator);
            holder.bFavorite = view.findViewById(R.id.bFavorite);
            view.setTag(holder); // store the holder with the view
        } else {
            // The tag set when the row was first inflated holds the holder, so a recycled row
            // skips the findViewById calls.
            holder = (ViewHolder) view.getTag(); // recycle existing view
        }

        // Prepare the entry elements
        Template entry = getItem(index);
        // Null only when the list is null or empty.
        if (entry != null) {
            // Records the row index on the template, which then reflects its position as last
            // drawn.
            entry.setPosition(index);
            holder.tName.setText(entry.getName());
            holder.tName.setVisibility(Globals.isValidValue(entry.getName()) ? View.VISIBLE : View.GONE);
            holder.tDescription.setText(entry.getDescription());
            holder.tDescription.setVisibility(Globals.isValidValue(entry.getDescription()) ? View.VISIBLE : View.GONE);
            holder.tText.setText(entry.getText());
            holder.tText.setVisibility(Globals.isValidValue(entry.getText()) ? View.VISIBLE : View.GONE);
            holder.tEmail.setText(entry.getEmail());
            // For the e-mail fields the enclosing l* view is hidden, so its label disappears along
            // with the value.
            holder.lEmail.setVisibility(Globals.isValidValue(entry.getEmail()) ? View.VISIBLE : View.GONE);
            holder.tCcEmail.setText(entry.getCc());
            holder.lCcEmail.setVisibility(Globals.isValidValue(entry.getCc()) ? View.VISIBLE : View.GONE);
            holder.tBccEmail.setText(entry.getBcc());
            holder.lBccEmail.setVisibility(Globals.isValidValue(entry.getBcc()) ? View.VISIBLE : View.GONE);
            holder.tSubject.setText(entry.getSubject());
            holder.tSubject.setVisibility(Globals.isValidValue(entry.getSubject()) ? View.VISIBLE : View.GONE);

            // Configure all listeners
            holder.bEdit.setOnClickListener(new EditListener(entry));

            // In sorting mode the button loses its edit icon and becomes a plain circle: amber for
            // the template picked to move (matched by id), blue grey for all the others.
            if (ListTemplatesActivity.sortingContext) {
                if (ListTemplatesActivity.templateToMove != null && ListTemplatesActivity.templateToMove.getId() == entry.getId()) {
                    holder.bEdit.setBackgroundResource(res.getIdentifier("amber_500_circle_drawable", "drawable", mContext.getPackageName()));
                }
                else {
                    holder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_500_circle_drawable", "drawable", mContext.getPackageName()));
                }
                holder.bEdit.setImageResource(android.R.color.transparent);
            }
            else {
                // For example, color "red" resolves "red_500_circle_drawable"; getIdentifier
                // returns 0 when no resource has that name.
                holder.bEdit.setBackgroundResource(res.getIdentifier(entry.getColor() + "_500_circle_drawable", "drawable", mContext.getPackageName()));
                holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            }
            // Keeping the button unfocusable lets the row itself still receive list item clicks.
            holder.bEdit.setFocusable(false); // prevent from taking focus

            holder.vIndicator.setBackgroundResource(res.getIdentifier(entry.getColor() + "_500_circle_drawable", "drawable", mContext.getPackageName()));
            holder.vIndicator.setFocusable(false); // prevent from taking focus
        }

        return view;
    }

    public List<Template> getItems() {
        return mItems;
    }

    public void setItems(List<Template> items) {
        this.mItems = items;
    }

    /**
     * A favorite value of 1 selects the filled star and any other value the outline star; 0 is
     * returned if the lookup fails or throws.
     */
    public int getFavoriteImageResource(final int favorite, final Context context) {
        int imageResource = 0;
        try {
            String uriString = favorite == 1 ? "ic_star_black_18dp" : "ic_star_border_black_18dp";
            imageResource = res.getIdentifier(uriString, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageResource;
    }

    /**
     * Class for storing the entry data of each list view row
     */
    class ViewHolder {

        /**
         * The l* views are containers whose visibility is toggled, while the t* views hold the
         * text.
         */
        ImageButton vIndicator;
        ImageButton bEdit;
        TextView tName;
        TextView tDescription;
        TextView tText;
        TextView tEmail;
        View lEmail;
        TextView tCcEmail;
        View lCcEmail;
        TextView tBccEmail;
        View lBccEmail;
        TextView tSubject;
        ImageButton bFavorite;

    }


    /**
     * Private class for implementing the click listener for the edit entry button
     */
    private final class EditListener implements View.OnClickListener {
        /**
         * The template bound to the row when this listener was created.
         */
        private final Template parent;

        private EditListener(Template parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.bEdit) {
                if (ListTemplatesActivity.sortingContext) {

                    // First click in sorting mode picks the template to move, and the broadcast
                    // tells receivers a selection was made.
                    if (ListTemplatesActivity.templateToMove == null) {
                        ListTemplatesActivity.templateToMove = parent;
                        Intent intent = new Intent();
                        intent.setAction(Constants.BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED);
                        mContext.sendBroadcast(intent);
                    }
                    else if (ListTemplatesActivity.templateToReorder == null) {
                        if (parent.getId() != ListTemplatesActivity.templateToMove.getId()) {
                            ListTemplatesActivity.templateToReorder = parent;
                            Intent intent = new Intent();
                            intent.setAction(Constants.BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED);
                            mContext.sendBroadcast(intent);
                        }
                        else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                        }
                    }


                }
                else {
                    // Outside sorting mode the editor receives the template, the current row count
                    // and the index from getNextListIndex over the whole list.
                    Bundle extras = new Bundle();
                    extras.putSerializable(ListTemplatesActivity.EXTRA_TEMPLATE, parent);
                    extras.putInt(ListTemplatesActivity.EXTRA_LIST_SIZE, getCount());
                    extras.putLong(ListTemplatesActivity.EXTRA_LIST_INDEX, ListTemplatesActivity.getNextListIndex(getItems()));
                    // FLAG_ACTIVITY_NEW_TASK is passed on because mContext may not be an Activity.
                    Globals.startGenericActivity(mContext, extras, Intent.FLAG_ACTIVITY_NEW_TASK, AddTemplateActivity.class);
                }
            }

        }
    }

}
