/*
 * Shows a list of order lines in a RecyclerView, one item_orders row each. The adapter keeps the
 * list it was given. On each bind, the row holder reads the model at its position and fills in the
 * quantity, the name with its portion, the states, the tag lines and a total price.
 * setFilterOrderList swaps the contents of that same list in place and redraws every row.
 */
package alreno.com.cayanhandheld;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class OrdersAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * The list passed to the constructor is stored by reference, so the clear and addAll in
     * setFilterOrderList also change the caller's list.
     */
    private ArrayList<OrderModel> data;

    OrdersAdapter(ArrayList<OrderModel> data) {
        this.data = data;
    }

    /**
     * Replaces the contents in place and calls notifyDataSetChanged, because any row may have
     * changed.
     */
    void setFilterOrderList(ArrayList<OrderModel> newList) {
        data.clear();
        data.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so it is inflated directly.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBind(position, data.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound.
        if (data == null) return 0;
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses this one layout, and its id also serves as the view type.
        return R.layout.item_orders;
    }

    class ViewHolder extends BaseViewHolder {

        private TextView orderQuantity;
        private TextView orderName;
        private TextView orderPrice;
        private TextView orderTags;
        private TextView orderStates;

        ViewHolder(View itemView) {
            super(itemView);
            orderQuantity = itemView.findViewById(R.id.orderQuantity);
            orderName = itemView.findViewById(R.id.orderName);
            orderPrice = itemView.findViewById(R.id.orderPrice);
            orderTags = itemView.findViewById(R.id.orderTags);
            orderStates = itemView.findViewById(R.id.orderStates);
        }

        @Override
        protected void clear() {
            orderQuantity.setText("");
            orderName.setText("");
            orderPrice.setText("");
            orderTags.setText("");
            orderStates.setText("");
        }

        @Override
        public void onBind(int position, OrderModel orderModel) {
            super.onBind(position, orderModel);
            try {
                // The row reads its model from the adapter's list at this position.
                OrderModel model = data.get(position);
                TextView qtyText = orderQuantity;
                TextView nameText = orderName;
                TextView statusText = orderStates;
                TextView tagsText = orderTags;
                TextView priceText = orderPrice;
                ArrayList<TagModel> tags = model.getOrderTags();
                String qty = model.getOrderQuantity();
                String porsiyon = model.getOrderPortion();
                String name = model.getOrderName();
                String states = model.getOrderStates();
                String price = model.getOrderPrice();
                boolean calculatePrice = model.getCalculatePrice();
                qtyText.setText(qty);
                // A missing or "Normal" portion is hidden. Any other value goes on a second,
                // tab-indented line.
                if (porsiyon == null || porsiyon.equals("Normal")) {
                    nameText.setText(name);
                } else {
                    nameText.setText(String.format("%s\n\t%s", name, porsiyon));
                }
                statusText.setText(states);
                // The base total is the unit price times the quantity, both parsed from strings.
                // If either is missing, the base is zero before tags are added.
                double total;
                if (price == null || qty == null) {
                    total = 0;
                } else {
                    total = (Double.parseDouble(price) * Double.parseDouble(qty));
                }
                StringBuilder tagsString = new StringBuilder();
                for (int j = 0; j < tags.size(); j++) {
                    TagModel item = tags.get(j);
                    String tagName = item.getTag();
                    double tagPrice = item.getTagPrice();
                    int tagQty = item.getTagQuantity();
                    // Each tag adds its price times its quantity. For example, price "2.50" with
                    // qty "2" and one tag priced 1.0 with quantity 3 gives 5.0 + 3.0, shown as
                    // 8.00.
                    total += (tagPrice * Double.parseDouble(String.valueOf(tagQty)));
                    // Every tag after the first starts on a new line.
                    if (j > 0) tagsString.append("\n");
                    String tagQTY = "";
                    // A tag quantity of 1 or less is left blank, so only multiples are shown.
                    if (tagQty > 1) {
                        tagQTY = String.valueOf(tagQty);
                    }
                    // Pads the quantity to five columns and the name to fifteen, both
                    // left-aligned.
                    tagsString.append(String.format("%-5s %-15s", tagQTY, tagName));
                }
                String tagsT;
                // With no tags the view is GONE and takes no space. The text from an earlier
                // binding stays in it but is hidden.
                if (tags.size() > 0) {
                    tagsText.setVisibility(View.VISIBLE);
                    tagsT = tagsString.toString();
                    tagsText.setText(tagsT);
                } else {
                    tagsText.setVisibility(View.GONE);
                }
                // Locale.US keeps a dot as the decimal separator.
                price = String.format(Locale.US, "%.2f", total);
                priceText.setText(price);
                // Both branches set the flag, because a recycled row may still carry
                // strike-through from an earlier order. A price that is not calculated is struck
                // through.
                if (!calculatePrice) {
                    priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    priceText.setPaintFlags(priceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
