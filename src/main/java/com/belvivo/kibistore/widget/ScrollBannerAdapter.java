/*
 * Banner adapter whose pages are inflated item_information containers, refilled on each bind with
 * a view that viewBuilder builds from that item's attributes. There is no constructor, so
 * itemList, viewBuilder and pageName must be assigned before the adapter is used.
 */
package com.belvivo.kibistore.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.LayoutIds;
import app.view.PageLayout;

import json.JsonArray;

public class ScrollBannerAdapter extends RecyclerView.Adapter<ScrollBannerAdapter.ScrollBannerHolder> {
    public JsonArray itemList;


    public PageLayout viewBuilder;
    public String pageName;


    public static class ScrollBannerHolder extends RecyclerView.ViewHolder {

        public ScrollBannerHolder(View view) {
            super(view);
        }
    }

    @Override
    public void onBindViewHolder(ScrollBannerHolder holder, int position) {
        ((ViewGroup) holder.itemView).removeAllViews();
        View view = viewBuilder.createView( pageName,holder.itemView.getContext() , (ViewGroup) holder.itemView, itemList.getObject(position),false,0);
        ((ViewGroup) holder.itemView).addView(view);

    }

    @Override
    public ScrollBannerHolder onCreateViewHolder( ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_information, parent, false);
        return new ScrollBannerHolder(v);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Drops the builder and the data when the RecyclerView lets go of the adapter; both must be
     * set again before the adapter is reused.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        viewBuilder = null;
        itemList = null;
    }


}
