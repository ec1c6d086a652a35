/*
 * Adds Omni Layer calls to the Bitcoin wallet helper it extends, issuing omni_* and Bitcoin RPC
 * commands through the inherited exec. Each method reads the result from getData as a Gson
 * JsonElement and maps it with Gson into OmniBalanceForAddress, OmniBalanceForId or
 * OmniTransAction objects, or into DataSet and Record rows. Depending on the method, a failed call
 * either throws a RuntimeException carrying getMessage or is logged and turned into null. Sends
 * run omni_send between unlockWallet and lockWallet. getOmniWalletRecharge combines both layers,
 * taking received transaction ids from the Bitcoin wallet and adding up the Omni amounts of those
 * dated on a given day.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;
import cn.cerc.jdb.mysql.SqlQuery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class OmniUtils extends BTCUtils {
    public static final int propertyId = 31;
    private static final Logger log = Logger.getLogger(SqlQuery.class);

    public OmniUtils(WalletConfig config) {
        super(config);
    }

    //获取omni钱包信息
    public String getOmniInfo() throws Exception {
        // A JSON null result gives null; a failed call throws with the stored message.
        if (this.exec("omni_getinfo"))
            return this.getData().isJsonNull() ? null : this.getData().toString();
        else
            throw new RuntimeException(this.getMessage());
    }

    //获取某地址指定资产的余额
    public double getOmniBalance(String address, int property) {
        // property is passed as an int. A JSON null result gives 0, and a failed call throws
        // rather than returning 0.
        if (this.exec("omni_getbalance", address, property))
            if (this.getData().isJsonNull())
                return 0d;
            else {

                // A missing "balance" key throws.
                JsonObject o = this.getData().getAsJsonObject();

                return o.get("balance").getAsDouble();
            }
        else
            throw new RuntimeException("getOmniBalance error " + this.getMessage());
    }


    /**
     * Makes one getOmniBalance call per address key from listAddressGroupings; one failed lookup
     * throws and discards the partial sum.
     */
    public double getOmniWalletBalance(int property) {
        Map<String, Object> addresses = listAddressGroupings();
        double balance = 0.0;
        for (String address : addresses.keySet()) {
            balance += getOmniBalance(address, property);
        }
        return balance;
    }

    // 获取某地址所有资产余额之和
    public double getAllBalancesForAddress(String address) throws Exception {
        if (this.exec("omni_getallbalancesforaddress", address))
            if (this.getData().isJsonNull()) return 0d;
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<List<OmniBalanceForAddress>>() {
                }.getType();
                // Balances of every property the address holds are added into one number, e.g.
                // entries of 1.5 and 2.0 give 3.5.
                List<OmniBalanceForAddress> balances = gson.fromJson(this.getData(), type);
                double balance = 0.0;
                for (OmniBalanceForAddress o : balances) {
                    balance += o.getBalance();
                }
                return balance;
            }
        else
            throw new RuntimeException("getAllBalancesForAddress error " + this.getMessage());
    }

    //获取指定资产在各地址上的余额合计
    public double getWalletBalanceForId(int propertyid) {
        if (this.exec("omni_getallbalancesforid", propertyid))
            if (this.getData().isJsonNull()) return 0d;
            else {
                Gson gson = new Gson();
                Type type = new TypeToken<List<OmniBalanceForId>>() {
                }.getType();
                // Each entry is one address holding the property, and their balances are summed.
                List<OmniBalanceForId> balances = gson.fromJson(this.getData(), type);
                double balance = 0.0;
                for (OmniBalanceForId o : balances) {
                    balance += o.getBalance();
                }
                return balance;
            }
        else
            throw new RuntimeException("getWalletBalanceForId error " + this.getMessage());

    }

    public List<OmniTransAction> getOmniListTransActions(String address) throws Exception {
        if (this.exec("omni_listtransactions", address)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<OmniTransAction>>() {
            }.getType();
            // Gson fills the list by field name; a failed call is logged and gives null.
            return gson.fromJson(this.getData(), type);
        } else {
            log.error(this.getMessage());
            return null;
        }
    }

    public OmniTransAction getOmniGettransaction(String txid) {
        // A failed call is logged and gives null, which getOmniWalletRecharge relies on to skip
        // ids that are not Omni transactions.
        if (this.exec("omni_gettransaction", txid)) {
            Gson gson = new Gson();
            return gson.fromJson(this.getData(), OmniTransAction.class);
        } else {
            log.error(this.getMessage());
            return null;
        }
    }




    //列出余额大于0的账户及其地址
    @Override
    public DataSet getGreaterBalance(String coinType) {
        // listaccounts yields an account-to-balance map; only accounts above 0 get a row, and each
        // row costs one extra getAccountAddress call.
        if (this.exec("listaccounts")) {

            Type type = new TypeToken<Map<String, Double>>() {
            }.getType();
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            Map<String, Double> accounts = gson.fromJson(this.getData(), type);

            DataSet ds = new DataSet();
            ds.getHead().setField("coinType", coinType);

            for (String account : accounts.keySet()) {
                if (accounts.get(account) > 0) {
                    ds.append();
                    ds.setField("account", account);
                    ds.setField("balance", accounts.get(account));
                    ds.setField("address", getAccountAddress(account));
                }
            }
            return ds;
        } else
            throw new RuntimeException("获取钱包列表异常，请重新尝试 " + this.getMessage());
    }

    public Record getTransactionByHash(String txId) {
        // This looks up Omni transactions through omni_gettransaction, and the amount and fee are
        // kept as text.
        if (this.exec("omni_gettransaction", txId)) {
            // A JSON null result gives null, while a failed call throws.
            String strTx = this.getData().toString();
            if (strTx == null || "".equals(strTx) || "null".equals(strTx))
                return null;
            Record record = new Record();
            JSONObject tx = JSONObject.fromObject(strTx);
            record.setField("txId", tx.getString("txid"));
            record.setField("amount", tx.getString("amount"));
            // Without a fee key the fee is the number 0; a present fee is kept as text.
            if (tx.has("fee"))
                record.setField("fee", tx.getString("fee"));
            else
                record.setField("fee", 0);
            record.setField("confirmations", tx.getString("confirmations"));
            return record;
        } else {
            throw new RuntimeException("指定访问失败");
        }
    }

    public String sendOmniTransaction(String addrIn, String addrOut, int property, String money) {
        // The wallet is locked again whether or not a txid comes back.
        unlockWallet();
        // money is passed as a String, not a double, and the result is taken from getData before
        // lockWallet runs.
        if (this.exec("omni_send", addrIn, addrOut, property, money)) {
            JsonElement data = this.getData();
            lockWallet();
            if (data.isJsonNull())
                return null;
            return data.getAsString();
        } else {
            log.error(this.getMessage());
            lockWallet();
            return null;
        }
    }

    public String sendOmniTransaction(String addrIn, String addrOut, int property, String money, String extra) {
        unlockWallet();
        // Same as the four-argument send, with extra appended as a fifth RPC parameter.
        if (this.exec("omni_send", addrIn, addrOut, property, money, extra)) {
            JsonElement data = this.getData();
            lockWallet();
            if (data.isJsonNull())
                return null;
            return data.getAsString();
        } else {
            log.error(this.getMessage());
            lockWallet();
            return null;
        }
    }

    /**
     * day is compared as text with the date of each Bitcoin transaction's time field, so it must
     * be written exactly as getDate() returns it.
     */
    public double getOmniWalletRecharge(String day) {
        double balance = 0.0;
        // A txid listed under several received addresses is collected, and its amount counted,
        // once per listing.
        List<ReceiveData> receiveDatas = listReceivedByAddress();
        List<String> txids = new ArrayList<>();

        for (ReceiveData receiveData : receiveDatas) {
            // super.getTransactionByHash is the Bitcoin lookup, whose record has a time field,
            // rather than this class's Omni override; it runs once per txid.
            for (String id : receiveData.getTxids()) {
                // day (yyyy-MM-dd) is compared with the time of the Bitcoin transaction.
                String date = super.getTransactionByHash(id).getDate("time").getDate();
                if (day.equals(date)) {
                    txids.add(id);
                }
            }
        }

        // Only ids dated on day reach this second, Omni lookup.
        for (String txId : txids) {
            OmniTransAction omniTransAction = getOmniGettransaction(txId);
            // A plain Bitcoin transaction is no Omni transaction: getOmniGettransaction gives null.
            if (omniTransAction != null)
                balance += omniTransAction.getAmount();
        }
        return balance;
    }

    /**
     * Parses a fixed sample reply with Gson and prints its result; getAsString yields the text
     * without its surrounding quotes.
     */
    public static void main(String[] args) {

        String s = "{\"result\":\"ee78e40ac45e76e0f8ecf281aed3d6efad64880e64ae8dd006b7f9cd28b30334\",\"error\":null,\"id\":1}";
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(s).getAsJsonObject();
        JsonElement result = jsonObject.get("result");
        System.out.println(result.getAsString());

    }
}
