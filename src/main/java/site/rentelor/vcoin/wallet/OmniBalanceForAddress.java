/*
 * Holds one entry of an omni_getallbalancesforaddress reply as Gson maps it: property id, balance
 * and reserved as text; OmniUtils sums only balance.
 */
package site.rentelor.vcoin.wallet;

public class OmniBalanceForAddress {
    private int propertyid;
    private double balance;
    private String reserved;

    public int getPropertyid() {
        return propertyid;
    }

    public void setPropertyid(int propertyid) {
        this.propertyid = propertyid;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }
}
