package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkClickableSpan extends ClickableSpan {
    private String mLinks;
    private Context mContext;

    public LinkClickableSpan(String links, Context context) {
    	mLinks = links;
    	mContext = context;
    }

    @Override
    public void onClick(View tv) {
    	try{
    		String url = mLinks;
    		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
    			url = "http://" + url;
            }
    		Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		// NEW_TASK lets a non-Activity context start the viewer; EXCLUDE_FROM_RECENTS keeps
    		// that task out of the recents list.
    		openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    		| Intent.FLAG_ACTIVITY_NEW_TASK);
    		mContext.startActivity(openUrlIntent);
    	}  catch (Exception e){
    		e.printStackTrace();
    	}
    }

}
