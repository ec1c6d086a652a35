package site.rentelor.vcoin.wallet;

/**
 * Holds one entry of omni_getallbalancesforid, filled in by Gson using the field names.
 */
public class OmniBalanceForId {
    /**
     * Gson fills these fields by name, so each one must keep its JSON key's name. A renamed field
     * stays at its default.
     */
    private String address;
    private double balance;
    private String reserved;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
