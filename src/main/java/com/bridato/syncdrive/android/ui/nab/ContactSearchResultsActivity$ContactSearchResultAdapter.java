/*
 * Binds contact search details to list rows for the search results screen. Rows are counted from
 * and read out of the list given to the constructor, not from ArrayAdapter's own storage. Each row
 * reuses a view holder stored as the row view's tag. The row shows the name and, when favorite is
 * non-zero, a star. Its picture is loaded through the activity's Picasso instance from a URL built
 * from the activity's base picture URL.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import com.bridato.syncdrive.android.ui.R;

public class ContactSearchResultsActivity$ContactSearchResultAdapter extends ArrayAdapter<ContactSearchResultsActivity$ContactSearchDetail> {
    Context context;
    private ArrayList<ContactSearchResultsActivity$ContactSearchDetail> contactSearchDetailList;
    final ContactSearchResultsActivity contactSearchActivity;

    public ContactSearchResultsActivity$ContactSearchResultAdapter(ContactSearchResultsActivity contactSearchResultsActivity, Context context, int i, ArrayList<ContactSearchResultsActivity$ContactSearchDetail> arrayList) {
        // Only the context and row layout id go to ArrayAdapter; the rows come from
        // contactSearchDetailList.
        super(context, i);
        this.contactSearchActivity = contactSearchResultsActivity;
        this.context = context;
        this.contactSearchDetailList = arrayList;
    }

    @Override
    public int getCount() {
        // The activity passes a null list when the search found nothing, which shows as zero rows.
        return this.contactSearchDetailList != null ? this.contactSearchDetailList.size() : 0;
    }

    public int getContactId(int i) {
        return this.contactSearchDetailList.get(i).getContactId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ContactSearchResultsActivity$ContactSearchResultAdapter$ViewHolder holder;
        // A new row is inflated and its child views are looked up once; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService("layout_inflater");
            convertView = vi.inflate(R.layout.search_suggestion_item, null);
            holder = new ContactSearchResultsActivity$ContactSearchResultAdapter$ViewHolder(this, (byte) 0);
            holder.displayName = (TextView) convertView.findViewById(R.id.suggestion_text);
            holder.contactPicture = (ImageView) convertView.findViewById(R.id.suggestion_icon);
            holder.favoriteStar = (ImageView) convertView.findViewById(R.id.suggestion_icon_star);
            holder.contactContainer = (LinearLayout) convertView.findViewById(R.id.contact_container);
            holder.contactContainer.setTag(Integer.valueOf(position));
            convertView.setTag(holder);
        } else {
            holder = (ContactSearchResultsActivity$ContactSearchResultAdapter$ViewHolder) convertView.getTag();
        }
        holder.displayName.setText(this.contactSearchDetailList.get(position).getDisplayName());
        // The star image and its visibility are set on every bind, because a recycled row may
        // still show a previous contact's state. INVISIBLE keeps the star's space so names stay
        // aligned.
        holder.favoriteStar.setImageResource(R.drawable.ic_00c9);
        if (this.contactSearchDetailList.get(position).getFavorite() != 0) {
            holder.favoriteStar.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteStar.setVisibility(View.INVISIBLE);
        }
        // For example, base "B/ab/contacts/", wsgid "w1" and photo Uri "p" give
        // "B/ab/contacts/w1/picture/p". The placeholder shows until the image loads, and fit()
        // scales it to the ImageView.
        contactSearchActivity.picasso.load(contactSearchActivity.baseContactPictureUrl + this.contactSearchDetailList.get(position).getWsgId() + "/picture/" + this.contactSearchDetailList.get(position).getPhotoUri())
                .placeholder(R.drawable.ic_00b4).fit().into(holder.contactPicture);
        return convertView;
    }
}
