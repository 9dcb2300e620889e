/*
 * Holds one order line as plain mutable fields, with getters and setters and a multi-line toString
 * for logging.
 */
package alreno.com.cayanhandheld;

import java.util.ArrayList;
import java.util.Arrays;

public class OrderModel {

    /**
     * Quantity and price are kept as text; any parsing is left to the code that reads them.
     */
    String orderID, orderName, orderQuantity, orderPrice, orderStates, orderPortion;
    /**
     * Defaults to false until setCalculatePrice is called.
     */
    boolean calculatePrice;
    /**
     * Stays null until setOrderTags is called.
     */
    ArrayList<TagModel> orderTags;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(String orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public String getOrderPortion() {
        return orderPortion;
    }

    public void setOrderPortion(String orderPortion) {
        this.orderPortion = orderPortion;
    }

    public ArrayList<TagModel> getOrderTags() {
        return orderTags;
    }

    public void setOrderTags(ArrayList<TagModel> orderTags) {
        this.orderTags = orderTags;
    }

    public String getOrderStates() {
        return orderStates;
    }

    public void setOrderStates(String orderStates) {
        this.orderStates = orderStates;
    }

    public boolean getCalculatePrice() {
        return calculatePrice;
    }

    public void setCalculatePrice(boolean calculatePrice) {
        this.calculatePrice = calculatePrice;
    }

    /**
     * orderTags must be set before this is called, because a null list makes toArray throw
     * NullPointerException.
     */
    @Override
    public String toString() {
        return "OrderModel{" +
                "\norderID='" + orderID + '\'' +
                ",\n orderName='" + orderName + '\'' +
                ",\n orderQuantity='" + orderQuantity + '\'' +
                ",\n orderPrice='" + orderPrice + '\'' +
                ",\n orderPortion='" + orderPortion + '\'' +
                ",\n orderTags='" + Arrays.toString(orderTags.toArray()) + '\'' +
                ",\n orderStates='" + orderStates + '\'' +
                ",\n calculatePrice='" + calculatePrice + '\'' +
                "\n}";
    }
}
