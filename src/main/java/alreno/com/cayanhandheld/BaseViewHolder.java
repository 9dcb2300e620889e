package alreno.com.cayanhandheld;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView holder that is cleared before each bind, so a recycled row never shows the
 * previous order's text.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void clear();

    public void onBind(int position, OrderModel model) {
        clear();
    }
}
