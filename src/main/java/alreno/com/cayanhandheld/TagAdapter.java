/*
 * Binds a list of string maps, one per tag, to RecyclerView rows that each show a quantity, name
 * and price. The layout resource ID doubles as the view type, so onCreateViewHolder inflates
 * whatever getItemViewType returns. The single click listener given through setItemClickListener
 * is attached to the three text views of every row. View tags let that listener reach both the row
 * and the extra view passed to the constructor.
 */
package alreno.com.cayanhandheld;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

    private ArrayList<HashMap<String, String>> data;
    private View viewItem;
    private View.OnClickListener onItemClickListener;

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tagName, tagPrice, tagQuantity;

        ViewHolder(View itemView) {
            super(itemView);
            tagName = itemView.findViewById(R.id.tagName);
            tagPrice = itemView.findViewById(R.id.tagPrice);
            tagQuantity = itemView.findViewById(R.id.tagQuantity);
            // The row carries the constructor's view as its tag, and each text view carries its
            // row, so a click handler can go from the clicked text to the row and then to that
            // view.
            itemView.setTag(viewItem);
            tagName.setTag(itemView);
            tagPrice.setTag(itemView);
            tagQuantity.setTag(itemView);
        }
    }

    TagAdapter(ArrayList<HashMap<String, String>> data, View viewItem) {
        this.data = data;
        this.viewItem = viewItem;
    }

    /**
     * Must be called before rows are created, because onCreateViewHolder reads the listener only
     * when it builds a holder.
     */
    void setItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.tagName.setOnClickListener(onItemClickListener);
        viewHolder.tagPrice.setOnClickListener(onItemClickListener);
        viewHolder.tagQuantity.setOnClickListener(onItemClickListener);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        HashMap<String, String> tagModel = data.get(position);

        TextView tagQuantity = holder.tagQuantity;
        TextView tagName = holder.tagName;
        TextView tagPrice = holder.tagPrice;

        // Reads the keys "quantity", "name" and "price"; a missing quantity is shown as a single
        // space.
        String _tagQuantity = tagModel.get("quantity");
        String _tagName = tagModel.get("name");
        String _tagPrice = tagModel.get("price");

        tagQuantity.setText(_tagQuantity == null ? " " : _tagQuantity);
        tagName.setText(_tagName);
        tagPrice.setText(_tagPrice);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_order_tags;
    }
}
