/*
 * Connects a wallet to an Ethereum node over JSON-RPC, where it checks addresses, creates and
 * locks or unlocks accounts, reads balances, blocks and transactions, estimates fees and sends
 * ether. Every node call ends in request, which POSTs a JSON-RPC 2.0 body to the configured IP and
 * port and returns the reply text. Some methods parse that text directly, while the rest go
 * through exec, which stores the result, id and error text in fields for getData, getId and
 * getMessage. Those fields describe only the latest exec call, so a caller must read them before
 * the next call. Node quantities are hex wei and are converted to and from ether with 18 decimal
 * places.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.log4j.Logger;

public class ETHUtils implements WalletUtil {
    private static Logger log = Logger.getLogger(ETHUtils.class);
    /**
     * id, message and data are cleared at the start of every exec call and then describe only that
     * call; sendTransaction also writes the node's error text into message.
     */
    private int id = 0;
    private String message = null;
    private Object data = null;
    private WalletConfig config;
    /**
     * Gas limit sent with each eth_sendTransaction as hex, so the default 21000 goes out as
     * "0x5208"; setGasUnit changes it for later sends on this instance.
     */
    private long gasUnit = 21000;

    public ETHUtils(WalletConfig config) {
        this.config = config;
    }

    /**
     * Lowercases first, so a mixed-case address passes; the 0x prefix is optional and exactly 40
     * hex digits must follow. A null address throws NullPointerException.
     */
    public boolean validateAddress(String address) {
        address = address.toLowerCase();
        if (!address.matches("^(0x)?[0-9a-f]{40}$")) {
            return false;
        }
        return true;
    }

    // 获取钱包所有地址
    private JSONObject getAccounts() throws Exception {
        // Parsed straight from request without exec, so the shared id, message and data fields
        // keep their earlier values.
        return JSONObject.fromObject(request("eth_accounts", "[]"));
    }

    public double getWalletBalance() {
        double balance = 0;
        // Each address costs one eth_getBalance call, and a failed call counts as 0 in the total
        // because getBalance returns 0 then.
        List<String> accounts = getAccountsValue();
        for (String address : accounts) {
            balance += getBalance(address);
        }
        return balance;
    }

    private List<String> getAccountsValue() {
        try {
            JSONObject jsonObject = getAccounts();
            List<String> accounts = new ArrayList<>();
            // A reply without a result key gives an empty list; any exception is printed and null
            // is returned instead.
            if (jsonObject.containsKey("result")) {
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.size(); i++) {
                    accounts.add(jsonArray.getString(i));
                }
            }
            return accounts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 获取新地址
    private JSONObject getNewAddress() throws Exception {
        // JSONUtils.quote writes the configured password as an escaped JSON string; the reply's
        // result is the new account's address.
        return JSONObject.fromObject(request("personal_newAccount", "[" + JSONUtils.quote(this.config.getPassword()) + "]"));
    }
    // 查看当前区块号
    private JSONObject getBlockNumber() throws Exception {
        return JSONObject.fromObject(request("eth_blockNumber", "[]"));
    }

    //查看区块号
    public long getBlockNumberValue() throws Exception {
        JSONObject jsonObject = getBlockNumber();
        long blockNumber = 0;
        if (jsonObject.containsKey("result")) {
            // The result is hex with a 0x prefix, e.g. "0x1b4" parses to 436; a reply without
            // result leaves 0.
            blockNumber = Long.parseLong(new BigInteger(jsonObject.getString("result").substring(2), 16).toString(10));
        }
        return blockNumber;
    }
    // 查看某区块内交易数量
    private JSONObject getBlockTransactionCount(long blockNumber) throws Exception {
        // The block number goes out as a 0x-prefixed hex quantity, e.g. 436 as "0x1b4".
        return JSONObject.fromObject(request("eth_getBlockTransactionCountByNumber", "[\"0x" + Long.toHexString(blockNumber) + "\"]"));
    }
    // 查看某区块内交易数量
    private long getBlockTransactionCountValue(long blockNumber) throws Exception {
        JSONObject jsonObject = getBlockTransactionCount(blockNumber);
        long count = 0;
        // A reply without result gives a count of 0, so listTransactionsValue then returns an
        // empty list.
        if (jsonObject.containsKey("result")) {
            count = Long.parseLong(jsonObject.getString("result").substring(2), 16);// 去掉"0x"，按16进制解析
        }
        return count;
    }
    // 查看某交易收据，即交易执行结果（回执）。
    @Deprecated
    public JSONObject getTransactionReceipt(String hash) throws Exception {
        return JSONObject.fromObject(request("eth_getTransactionReceipt", "[" + JSONUtils.quote(hash) + "]"));
    }
    // 查看某区块内所有交易的摘要信息
    @Deprecated
    public List<BTCInfo> listTransactionsValue(long blockNumber) throws Exception {
        long count = getBlockTransactionCountValue(blockNumber);
        List<BTCInfo> transactions = new ArrayList<BTCInfo>();

        // One eth_getTransactionByBlockNumberAndIndex call per index from 0 to count-1; an entry
        // is null when its reply has no result key.
        for (int i = 0; i < count; i++) {
            transactions.add(getTransactionInfo(blockNumber, i));
        }

        return transactions;
    }
    // 查看某交易摘要信息
    private BTCInfo getTransactionInfo(long blockNumber, int index) throws Exception {
        BTCInfo btcInfo = null;
        JSONObject jsonObject = getTransactionByBlockNumberAndIndex(blockNumber, index);
        if (jsonObject.containsKey("result")) {
            jsonObject = jsonObject.getJSONObject("result");
            String address = jsonObject.getString("to");
            String value = jsonObject.getString("value");
            btcInfo = new BTCInfo();
            btcInfo.setAddress(address);
            btcInfo.setAmount(hexWeiToEther(value));
            // Confirmations are fixed at 0 and the time is taken from Utils.getTimestamp() when
            // the entry is read, not from the block.
            btcInfo.setConfirmations(0);
            btcInfo.setTime(Utils.getTimestamp());
            btcInfo.setTxid(jsonObject.getString("hash"));
        }
        return btcInfo;
    }
    // 查看某交易详细信息
    private JSONObject getTransactionByBlockNumberAndIndex(long blockNumber, int index) throws Exception {
        // Block number and index both go out as 0x-prefixed hex, e.g. block 436 and index 10 give
        // ["0x1b4","0xa"].
        return JSONObject.fromObject(request("eth_getTransactionByBlockNumberAndIndex", "[\"0x" + Long.toHexString(blockNumber) + "\",\"0x" + Integer.toHexString(index) + "\"]"));
    }

    public boolean lockAccount(String account) throws Exception {
        boolean ret = false;
        try {
            JSONObject jsonObject = JSONObject.fromObject(request("personal_lockAccount", "[" + JSONUtils.quote(account) + "]"));
            // Any failure, including a missing or non-boolean result, is printed and reported as
            // false.
            ret = jsonObject.getBoolean("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean unlockAccount(String account) throws Exception {
        boolean ret = false;
        try {
            // Sends the account and the configured password as two quoted JSON strings in one
            // array.
            JSONObject jsonObject = JSONObject.fromObject(request("personal_unlockAccount", "[" + JSONUtils.quote(account) + "," + JSONUtils.quote(this.config.getPassword()) + "]"));
            ret = jsonObject.getBoolean("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    // 发送交易，返回此交易的id
    public String sendTransaction(String addrIn, String addrOut, double money) throws Exception {
        String txid = null;
        JSONObject jsonObject;
        try {
            // The unlock result is not checked; the finally block relocks the account on every
            // exit, including the early null return and exceptions.
            unlockAccount(addrIn);

            // 获取 gasPrice
            String gasPrice = getGasPrice();

            // 构造交易参数
            JSONObject params = new JSONObject();
            params.put("from", addrIn);
            params.put("to", addrOut);
            // The gas limit comes from gasUnit, gasPrice is the node's current hex text passed
            // through unchanged, and value is money as hex wei.
            params.put("gas", "0x" + Long.toHexString(gasUnit));
            params.put("gasPrice", gasPrice);
            params.put("value", etherToHex(money));

            // 发送交易
            jsonObject = JSONObject.fromObject(request("eth_sendTransaction", "[" + params.toString() + "]"));

            // 判断错误
            if (jsonObject.has("error")) {
                // The node's error object is stored as text in message, and the caller receives
                // only null.
                message = jsonObject.getString("error");
                return null;
            }

            // net.sf.json reads a JSON null as JSONNull, whose text is "null", so that case also
            // leaves txid null.
            if (jsonObject.containsKey("result") && !jsonObject.get("result").toString().equals("null")) {
                txid = jsonObject.get("result").toString();
            }

        } finally {
            lockAccount(addrIn);
        }

        return txid;
    }
// 私有请求函数，以JSON-RPC方式调用钱包节点
    private String request(String method, String parameter) throws Exception {
        // The tonce is milliseconds times 1000, so its text always ends in three zeros.
        String tonce = (System.currentTimeMillis() * 1000) + "";
        String url = "http://" + config.getIP() + ":" + config.getPort();
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        // optional default is GET
        con.setRequestMethod("POST");

        // add request header
        con.setRequestProperty("Json-Rpc-Tonce", tonce);
        con.setRequestProperty("Content-Type", " application/json");

        // Every call uses id 1; parameter must already be JSON array text, such as "[]" or
        // ["0x1b4"].
        String jsonParams = "{\"jsonrpc\":\"2.0\",\"method\":\"" + method
                + "\", \"params\":" + parameter + ", \"id\": 1}";

        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        // Sent as UTF-8, so non-ASCII text in the parameters reaches the node as it stands.
        wr.write(jsonParams.getBytes("UTF-8"));
        wr.flush();
        wr.close();
        // getResponseCode sends the request and waits for the status.
        int responseCode = con.getResponseCode();

        String jsonStr = null;
        if (responseCode == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Only the first line of the body is read, so the reply has to fit on a single line.
            jsonStr = in.readLine();
            in.close();
        } else {
            // Any non-200 status becomes a reply with a null result and the status as error, e.g.
            // 401 gives {"result":null,"error":401,"id":1}, which exec treats as a failure.
            jsonStr = "{\"result\":null,\"error\":" + responseCode + ",\"id\":1}";
        }
        return jsonStr;
    }
    //私有函数，区块链数据转换函数
    private String etherToHex(double value) {
        // Goes through the decimal form of the double, so 0.009 ether becomes exactly 9 * 10^15 wei.
        BigInteger tempEther = BigDecimal.valueOf(value).movePointRight(18).toBigInteger();
        // e.g. 1 ether gives "0xde0b6b3a7640000"; digits beyond 18 decimal places are dropped by
        // toBigInteger.
        return "0x" + tempEther.toString(16);
    }

    //私有函数，区块链数据转换函数
    private double hexWeiToEther(String payValue) {
        // The first two characters are dropped as the 0x prefix, so "0xde0b6b3a7640000" gives 1.0;
        // the double result keeps about 16 significant digits.
        payValue = payValue.substring(2);
        return new BigInteger(payValue, 16).doubleValue() / Math.pow(10, 18);
    }
    // 查看Gas单价
    private String getGasPrice() throws Exception {
        String retStr = request("eth_gasPrice", "[]");
        JSONObject jsonObject = JSONObject.fromObject(retStr);
        // Returned as the node's hex text, e.g. "0x4a817c800" for 20,000,000,000 wei.
        return jsonObject.getString("result");
    }
    //查看交易费用
    public double getFee(long gasUnits) throws Exception {
        // Price times units is computed in wei as a long and then divided by 10^18, e.g.
        // 20,000,000,000 wei × 21000 gives 0.00042 ether.
        long gasPrice = Long.parseLong(getGasPrice().substring(2),16);
        return (gasPrice * gasUnits) / Math.pow(10, 18);
    }
    // 按当前Gas单价，计算给定费用可购买的Gas数量
    public long EXfee(double value) throws Exception {
        long gasPrice = Long.parseLong(getGasPrice().substring(2),16);
        // The cast applies to the wei amount before the long division, so the gas count is
        // truncated, e.g. 0.00042 ether at 20,000,000,000 wei gives 21000.
        return (long) (Math.pow(10, 18) * value) / gasPrice;
    }

    //系统函数：执行API
    public boolean exec(String function, Object... pars) {
        // Clearing first means a failed call never leaves the previous call's data or message
        // behind.
        this.id = 0;
        this.message = null;
        this.data = null;

        String args = buildParams(pars);

        try {
            String cmd = request(function, args);
            JSONObject object = JSONObject.fromObject(cmd);
            // data becomes the raw result, which is a JSONNull when the node returned null.
            data = object.get("result");
            this.id = object.has("id") ? object.getInt("id") : 0;

            // 定义返回信息
            if (object.has("error")) {
                String msg = object.get("error").toString();
                // An error key holding JSON null counts as success; a real error stores the whole
                // reply text in message.
                if (msg == null || "".equals(msg) || "null".equals(msg)) {
                    return true;
                } else {
                    this.message = cmd;
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            // Connection and parse failures also return false, with the exception's message in
            // message.
            this.message = e.getMessage();
            return false;
        }
    }

    private String buildParams(Object... pars) {
        StringBuilder args = new StringBuilder();
        args.append("[");
        int i = 0;
        for (Object par : pars) {
            // Strings are JSON-quoted and escaped, and every other value, numbers included, is
            // written by String.format, so 31 stays 31 and a null argument becomes null; ("0xab",
            // "latest") gives ["0xab","latest"].
            if (par instanceof String) {
                args.append(JSONUtils.quote((String) par));
            } else {
                args.append(String.format("%s", par));
            }
            // A comma follows every element but the last; with no arguments the result is [].
            if (i < pars.length - 1) {
                args.append(",");
            }
            i++;
        }
        args.append("]");
        return args.toString();
    }
    // 获取某个地址对应的账户信息
    public String getAccount(String address) {
        // On failure the error is logged and null returned.
        if (this.exec("getaccount", address))
            return this.getData().toString();
        else {
            log.error(this.getMessage());
            return null;
        }
    }
    // 查看某地址余额
    public double getBalance(String address) {
        // Asks for the balance at the latest block; a JSONNull result and a failed call both give
        // 0, and only the failure is logged.
        if (this.exec("eth_getBalance", address, "latest")) {
            if (this.getData() instanceof JSONNull) {
                return 0f;
            } else {
                return hexWeiToEther(this.getData().toString());
            }
        }
        log.error(this.getMessage());
        return 0f;
    }

    public int getId() {
        return this.id;
    }

    public Object getData() {
        return this.data;
    }

    public String getMessage() {
        return this.message;
    }

    public long getGasUnit() {
        return gasUnit;
    }

    public void setGasUnit(long gasUnit) {
        this.gasUnit = gasUnit;
    }
    // 生成新地址
    public String createAddress() throws Exception {
        String address;
        JSONObject jsonObject = getNewAddress();
        // A missing result and a JSON null result both give null.
        if (jsonObject.containsKey("result")) {
            address = jsonObject.get("result").toString();
            if (address.equals("null")) {
                address = null;
            }
        } else {
            address = null;
        }
        return address;
    }
    // 查看指定数字货币的钱包列表
    public DataSet getGreaterBalance(String coinType) {
        // The address array is taken from getData before the loop, because each getBalance call
        // below runs exec and replaces data.
        this.exec("eth_accounts");
        List<String> accounts = JSONArray.fromObject(this.getData());
        DataSet ds = new DataSet();
        ds.getHead().setField("coinType", coinType);
        for (String account : accounts) {
            double balance = getBalance(account);
            // Only addresses holding more than 0 ether get a row; the head keeps coinType even
            // when no row is added.
            if (balance > 0) {
                ds.append();
                ds.setField("address", account);
                ds.setField("balance", balance);
            }
        }
        return ds;
    }
    //查看某笔交易信息
    public Record getTransactionByHash(String txId) {
        if (this.exec("eth_getTransactionByHash", txId)) {
            // tx is parsed from this data before the later eth_blockNumber call replaces it.
            String strTx = this.getData().toString();
            if (strTx == null || "".equals(strTx) || "null".equals(strTx))
                return null;
            Record record = new Record();
            JSONObject tx = JSONObject.fromObject(strTx);
            record.setField("from", tx.getString("from"));
            record.setField("to", tx.getString("to"));
            // Amounts are in ether; the fee uses the transaction's gas field, e.g. gas 0x5208 at
            // gasPrice 0x4a817c800 gives 21000 × 0.00000002 = 0.00042.
            record.setField("amount", hexWeiToEther(tx.getString("value")));
            // The fee is gas × gasPrice, in ether.
            record.setField("fee", Long.parseLong(tx.getString("gas").substring(2),16) * hexWeiToEther(tx.getString("gasPrice")));
            record.setField("txId", tx.getString("hash"));
            // Confirmations are the current block less the transaction's block, plus one; a pending
            // transaction has a null blockNumber and none.
            this.exec("eth_blockNumber");
            // e.g. a current block of 0x64 (100) and a transaction in 0x62 (98) give 3
            // confirmations.
            record.setField("confirmations", "null".equals(tx.getString("blockNumber")) ? 0 : Long.parseLong(this.getData().toString().substring(2),16) - Long.parseLong(tx.getString("blockNumber").substring(2),16) + 1);
            return record;
        } else {
            // A failed call throws, while a hash the node returns as null gives null.
            throw new RuntimeException("指令执行失败");
        }
    }
    //系统函数：测试钱包连通性
    public boolean ping() {
        // A successful eth_blockNumber call counts as the node being reachable; on failure the
        // reason is left in getMessage.
        return this.exec("eth_blockNumber");
    }
}
