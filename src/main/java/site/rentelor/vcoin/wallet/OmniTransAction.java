/*
 * Holds one Omni transaction as Gson maps it from an omni_gettransaction or omni_listtransactions
 * result in OmniUtils. Gson matches reply keys to these field names exactly, so renaming a field
 * stops it being filled, and a key missing from the reply leaves the field at its default of null,
 * 0 or false.
 */
package site.rentelor.vcoin.wallet;

public class OmniTransAction {
    private String txid;
    /**
     * fee and amount are held as doubles here, while OmniUtils.getTransactionByHash reads the same
     * keys as text through another parser.
     */
    private double fee;
    private String sendingaddress;          //发送地址
    private String referenceaddress;        //接收地址
    private boolean ismine;                 //是否自己的地址
    private int version;                    //版本
    /**
     * type_int and type are filled from two separate reply keys, one a number and one a string.
     */
    private int type_int;                   //类型
    private String type;
    private int propertyid;                 //id
    private boolean divisible;              //分割
    private double amount;
    /**
     * valid stays false when the reply has no valid key, the same as an explicit false.
     */
    private boolean valid;
    private String blockhash;               //块哈希
    /**
     * blocktime is a long; block and confirmations are ints and stay 0 when their keys are absent.
     */
    private long blocktime;                 //块时间戳
    /**
     * Kept as text, and Gson also stores a numeric reply value here as its string form.
     */
    private String positioninblock;         //块位置
    private int block;                      //块号，区块高度
    private int confirmations;              //确认数

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public String getSendingaddress() {
        return sendingaddress;
    }

    public void setSendingaddress(String sendingaddress) {
        this.sendingaddress = sendingaddress;
    }

    public String getReferenceaddress() {
        return referenceaddress;
    }

    public void setReferenceaddress(String referenceaddress) {
        this.referenceaddress = referenceaddress;
    }

    public boolean isIsmine() {
        return ismine;
    }

    public void setIsmine(boolean ismine) {
        this.ismine = ismine;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getType_int() {
        return type_int;
    }

    public void setType_int(int type_int) {
        this.type_int = type_int;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPropertyid() {
        return propertyid;
    }

    public void setPropertyid(int propertyid) {
        this.propertyid = propertyid;
    }

    public boolean isDivisible() {
        return divisible;
    }

    public void setDivisible(boolean divisible) {
        this.divisible = divisible;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getBlockhash() {
        return blockhash;
    }

    public void setBlockhash(String blockhash) {
        this.blockhash = blockhash;
    }

    public long getBlocktime() {
        return blocktime;
    }

    public void setBlocktime(long blocktime) {
        this.blocktime = blocktime;
    }

    public String getPositioninblock() {
        return positioninblock;
    }

    public void setPositioninblock(String positioninblock) {
        this.positioninblock = positioninblock;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getConfirmations() {
        return confirmations;
    }

    public void setConfirmations(int confirmations) {
        this.confirmations = confirmations;
    }
}
