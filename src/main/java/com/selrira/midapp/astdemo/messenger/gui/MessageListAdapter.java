/*
 * Binds a list of SessionData items to message rows in a list view. For each position, getView
 * inflates listview_message_item, sets the item's token and elapsed time, then styles the row by
 * getScreen(): NEW items get a translucent white background with dark text, and all other statuses
 * get a translucent grey one with light text. DISPLAY_MESSAGE items also get a severity edge
 * chosen from getName() and an icon named by getUrl(). TRANSACTION items outside NEW get an edge
 * chosen from their status. Icon bounds scale with the short text's font size, so they follow
 * whatever text size the layout sets.
 */
package com.selrira.midapp.astdemo.messenger.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.database.DateUtils;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.List;

public class MessageListAdapter extends BaseAdapter{

    /**
     * Used for the inflater, the resources, and the package name when resolving icon names.
     */
    Context context;
    /**
     * Held by reference, not copied, so getCount and getView always read its current contents.
     */
    List<SessionData> messages;

    public MessageListAdapter(Context context, List<SessionData> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public android.view.View getView(int position, View convertView, ViewGroup arg2) {
        try {
            SessionData messageItem = messages.get(position);

            LayoutInflater stationInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = stationInflater.inflate(R.layout.listview_message_item, null);

            TextView txtShortText = (TextView) convertView.findViewById(R.id.messageItem_shortText);
            TextView txtTime = (TextView) convertView.findViewById(R.id.messageItem_time);
            TextView txtMessageInfo = (TextView) convertView.findViewById(R.id.messageItem_msgInfo);
            RelativeLayout rlMessageLayout = (RelativeLayout) convertView.findViewById(R.id.messageItem_relativeLayout);
            ImageView imgEdge = (ImageView) convertView.findViewById(R.id.messageItem_edge_icon);
            ImageView imgMessageIcon = (ImageView) convertView.findViewById(R.id.messageItem_icon);

            // getCaption() is passed with the context to DateUtils.formatElapsed, and the result
            // is the time text for every status.
            txtTime.setText(DateUtils.formatElapsed(messageItem.getCaption(), this.context));

            if(messageItem.getScreen() == SessionData.RequestStatus.NEW) {
                rlMessageLayout.setBackgroundColor(Color.WHITE);
                // The alpha must follow setBackgroundColor because that call replaces the
                // background drawable. 175 of 255 is about 69 percent opaque.
                rlMessageLayout.getBackground().setAlpha(175);

                txtShortText.setTextColor(Color.BLACK);
                txtTime.setTextColor(Color.GRAY);
                txtMessageInfo.setTextColor(Color.DKGRAY);

                txtShortText.setText(messageItem.getToken());

                // In the NEW style, only DISPLAY_MESSAGE items get info text, an edge and an icon.
                // Other kinds keep the layout's defaults for those views.
                if (messageItem.getResult() == SessionData.ActivityKind.DISPLAY_MESSAGE) {
                    txtMessageInfo.setText(messageItem.getSessionId());
                    imgEdge.setAdjustViewBounds(true);

                    // The severity is matched case-insensitively against each Severity value.
                    // INFORMATION and any unmatched name both show the empty edge.
                    if(messageItem.getName().equalsIgnoreCase(SessionData.Severity.INFORMATION.getValue())){
                        imgEdge.setImageResource(R.drawable.edge_empty);
                    } else if(messageItem.getName().equalsIgnoreCase(SessionData.Severity.WARNING.getValue())){
                        imgEdge.setImageResource(R.drawable.edge_warning);
                    } else if(messageItem.getName().equalsIgnoreCase(SessionData.Severity.ERROR.getValue())){
                        imgEdge.setImageResource(R.drawable.edge_error);
                    } else {
                        imgEdge.setImageResource(R.drawable.edge_empty);
                    }

                    // The edge bound is 1.25 times the text size in pixels, truncated: a 32 px
                    // font gives 40.0, so the maximum width and height are 40. These maximums only
                    // take effect because adjustViewBounds is set above.
                    double size = txtShortText.getTextSize() * 1.25;
                    int iIconSize = Double.valueOf(size).intValue();
                    imgEdge.setMaxHeight(iIconSize);
                    imgEdge.setMaxWidth(iIconSize);

                    // The drawable name is the part of getUrl() before the first dot, so
                    // "bell.png" gives "bell". A value with no dot makes substring throw, which
                    // ends binding through the catch below.
                    String iconName = messageItem.getUrl().substring(0,messageItem.getUrl().indexOf("."));
                    imgMessageIcon.setImageResource(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
                    imgMessageIcon.setAdjustViewBounds(true);

                    // The message icon bound is 1.80 times the text size, truncated: 32 px gives
                    // 57.6, so 57.
                    double size2 = txtShortText.getTextSize() * 1.80;
                    int iIconSize2 = Double.valueOf(size2).intValue();
                    imgMessageIcon.setMaxHeight(iIconSize2);
                    imgMessageIcon.setMaxWidth(iIconSize2);
                }
            } else {
                // Every status other than NEW uses the darker style: grey at the same alpha, with
                // white and light-grey text.
                rlMessageLayout.setBackgroundColor(Color.GRAY);
                rlMessageLayout.getBackground().setAlpha(175);

                txtShortText.setTextColor(Color.WHITE);
                txtTime.setTextColor(Color.LTGRAY);
                txtMessageInfo.setTextColor(Color.LTGRAY);

                txtShortText.setText(messageItem.getToken());
                // TRANSACTION and DISPLAY_MESSAGE items both show getSessionId() as info text.
                // Other kinds keep the layout's default text.
                if(messageItem.getResult() == SessionData.ActivityKind.TRANSACTION) {
                    txtMessageInfo.setText(messageItem.getSessionId());
                } else if(messageItem.getResult() == SessionData.ActivityKind.DISPLAY_MESSAGE) {
                    txtMessageInfo.setText(messageItem.getSessionId());
                }

                /* setting the size for dynamic elements */
                if (messageItem.getResult() == SessionData.ActivityKind.DISPLAY_MESSAGE) {
                    imgEdge.setAdjustViewBounds(true);

                    if(messageItem.getName().equalsIgnoreCase(SessionData.Severity.INFORMATION.getValue())){
                        imgEdge.setImageResource(R.drawable.edge_empty);
                    } else if(messageItem.getName().equalsIgnoreCase(SessionData.Severity.WARNING.getValue())){
                        imgEdge.setImageResource(R.drawable.edge_warning);
                    } else if(messageItem.getName().equalsIgnoreCase(SessionData.Severity.ERROR.getValue())){
                        imgEdge.setImageResource(R.drawable.edge_error);
                    } else {
                        imgEdge.setImageResource(R.drawable.edge_empty);
                    }

                    double size = txtShortText.getTextSize() * 1.25;
                    int iIconSize = Double.valueOf(size).intValue();
                    imgEdge.setMaxHeight(iIconSize);
                    imgEdge.setMaxWidth(iIconSize);


                    String iconName = messageItem.getUrl().substring(0,messageItem.getUrl().indexOf("."));
                    // getIdentifier returns 0 when no drawable has that name, so unknown names
                    // fall back to the generic message icon.
                    int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                    if(id == 0){
                        imgMessageIcon.setImageResource(R.drawable.icon_message);
                    } else{
                        imgMessageIcon.setImageResource(id);
                    }
                    imgMessageIcon.setAdjustViewBounds(true);

                    double size2 = txtShortText.getTextSize() * 1.80;
                    int iIconSize2 = Double.valueOf(size2).intValue();
                    imgMessageIcon.setMaxHeight(iIconSize2);
                    imgMessageIcon.setMaxWidth(iIconSize2);

                } else if(messageItem.getResult() == SessionData.ActivityKind.TRANSACTION){
                    imgEdge.setAdjustViewBounds(true);

                    double size = txtShortText.getTextSize() * 1.25;
                    int iIconSize = Double.valueOf(size).intValue();
                    imgEdge.setMaxHeight(iIconSize);
                    imgEdge.setMaxWidth(iIconSize);

                    // TIMEOUT, DENIED and ACCEPTED each map to their own edge drawable. A status
                    // without a case leaves the edge image as the layout set it.
                    switch(messageItem.getScreen()) {
                        case TIMEOUT:      imgEdge.setImageResource(R.drawable.edge_timeout); break;
                        case DENIED:       imgEdge.setImageResource(R.drawable.edge_deny);    break;
                        case ACCEPTED:     imgEdge.setImageResource(R.drawable.edge_accept);  break;
                        case NEW:          imgEdge.setImageResource(R.drawable.edge_empty);   break;
                    }

                    String iconName = messageItem.getUrl().substring(0,messageItem.getUrl().indexOf("."));
                    // As above, a name that resolves to no drawable falls back, here to the
                    // generic transaction icon.
                    int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                    if(id == 0){
                        imgMessageIcon.setImageResource(R.drawable.icon_transaction);
                    } else{
                        imgMessageIcon.setImageResource(id);
                    }
                    imgMessageIcon.setAdjustViewBounds(true);

                    double size2 = txtShortText.getTextSize() * 1.80;
                    int iIconSize2 = Double.valueOf(size2).intValue();
                    imgMessageIcon.setMaxHeight(iIconSize2);
                    imgMessageIcon.setMaxWidth(iIconSize2);
                }
            }
        } catch (Exception e) {
            // The error is logged at DEBUG priority, which Logger sends to Crashlytics without
            // showing a toast.
            Logger.logWithException(Log.DEBUG, "Error get view MessageListAdapter : " + e.getMessage(), e);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers take items from the list itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID, so IDs shift whenever items are inserted or removed
        // before it.
        return position;
    }
}
