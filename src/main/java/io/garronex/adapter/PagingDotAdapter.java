/*
 * Shows a row of paging dots, one for each of size positions, drawing the dot at selIndex with the
 * selected background and every other dot with the plain one. setSelIndex only stores the index,
 * so the dots change only when they are next bound.
 */
package io.garronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.garronex.R;

public class PagingDotAdapter extends RecyclerView.Adapter<PagingDotAdapter.PagingDotHolder> {
    private LayoutInflater inflater;
    private int size;
    private int selIndex = 0;

    public PagingDotAdapter(Context context, int size, int selIndex){
        this.size = size;
        this.selIndex = selIndex;
        inflater = LayoutInflater.from(context);
    }

    public int getSelIndex() {
        return selIndex;
    }

    /**
     * Does not notify the RecyclerView; bound dots keep their old backgrounds until they are
     * rebound.
     */
    public void setSelIndex(int selIndex) {
        this.selIndex = selIndex;
    }




    @Override
    public PagingDotHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.paging_item, viewGroup, false);
        return new PagingDotHolder(view);
    }

    @Override
    public void onBindViewHolder(PagingDotHolder pagingDotHolder, int pos) {
        if(pos == selIndex){
            pagingDotHolder.dot.setBackgroundResource(R.drawable.bg_paging_dot_selected);
        }else{
            pagingDotHolder.dot.setBackgroundResource(R.drawable.bg_paging_dot);
        }
    }

    @Override
    public int getItemCount() {
        return size;
    }

    public class PagingDotHolder extends RecyclerView.ViewHolder {
        private ImageView dot;


        public PagingDotHolder(View itemView) {
            super(itemView);
            // The item layout's root view must itself be an ImageView, since itemView is cast
            // directly.
            dot= (ImageView) itemView;
        }

    }
}
