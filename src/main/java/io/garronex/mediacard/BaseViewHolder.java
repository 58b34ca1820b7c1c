/*
 * Makes every bind start from a reset: onBind always runs onClear first, so a subclass that
 * overrides onBind has to call super.onBind before it fills its views.
 */
package io.garronex.mediacard;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// Holder base for MediaCardViewAdapter: onBind clears the holder before a subclass binds it.
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    protected abstract void onClear();

    public void onBind(int position) {
        onClear();
    }
}
