/*
 * Holds one ticket: its identifiers, date, type, entity name and amounts, all kept as strings,
 * plus its orders and a list of calculation entries stored as string maps. It is filled through
 * its setters and read through its getters, most of which are package-private, and no value is
 * checked or converted. toString renders most of the fields and each order.
 */
package alreno.com.cayanhandheld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TicketModel {
    private String ticketID;
    private String ticketDate;
    private String ticketNumber;
    private String ticketType;
    private String entityName;
    /**
     * Amounts are kept as text, so any arithmetic on them needs parsing by the caller.
     */
    private String totalAmount;
    private String remainingAmount;
    private String calculationsAmount;
    private String tipAmount;
    private ArrayList<OrderModel> orderList;
    /**
     * Each entry maps string keys to string values, and no key set is fixed here.
     */
    private ArrayList<HashMap<String, String>> calculationsList;

    /**
     * The constructor is package-private, so only code in this package can call it.
     */
    TicketModel() {
    }

    String getTicketID() {
        return ticketID;
    }

    void setTicketID(String ticketID) {
        this.ticketID = ticketID;
    }

    String getTicketDate() {
        return ticketDate;
    }

    void setTicketDate(String ticketDate) {
        this.ticketDate = ticketDate;
    }

    String getTicketNumber() {
        return ticketNumber;
    }

    void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getTicketType() {
        return ticketType;
    }

    void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    String getEntityName() {
        return entityName;
    }

    void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    String getRemainingAmount() {
        return remainingAmount;
    }

    public void setRemainingAmount(String remainingAmount) {
        this.remainingAmount = remainingAmount;
    }

    String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    String getCalculationsAmount() {
        return calculationsAmount;
    }

    public void setCalculationsAmount(String calculationsAmount) {
        this.calculationsAmount = calculationsAmount;
    }

    ArrayList<HashMap<String, String>> getCalculationsList() {
        return calculationsList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show through the getter.
     */
    public void setCalculationsList(ArrayList<HashMap<String, String>> calculationsList) {
        this.calculationsList = calculationsList;
    }

    ArrayList<OrderModel> getOrderList() {
        return orderList;
    }

    void setOrderList(ArrayList<OrderModel> orderList) {
        this.orderList = orderList;
    }

    /**
     * Lists the ticket fields one per line, then the orders through each OrderModel's own toString
     * via Arrays.toString; the tip amount, calculations amount and calculations list are not
     * included.
     */
    @Override
    public String toString() {
        return "TicketModel{" +
                "\nticketID='" + ticketID + '\'' +
                ",\n ticketDate='" + ticketDate + '\'' +
                ",\n ticketNumber='" + ticketNumber + '\'' +
                ",\n ticketType='" + ticketType + '\'' +
                ",\n entityName='" + entityName + '\'' +
                ",\n totalAmount='" + totalAmount + '\'' +
                ",\n remainingAmount='" + remainingAmount + '\'' +
                ",\n orderList=" + Arrays.toString(orderList.toArray()) +
                "\n}";
    }
}
