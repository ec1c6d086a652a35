/*
 * Talks to a Bitcoin-style wallet daemon over JSON-RPC via HTTP POST and turns its replies into
 * JSON objects, strings, numbers, BTCInfo lists and Record or DataSet rows. Every request goes
 * through callRpc, which signs it with HMAC-SHA1 and returns the first line of the reply, or a
 * built error reply on a non-200 status. Older methods parse that raw string with net.sf.json,
 * while exec parses it with Gson and stores the result, id and error text in instance fields that
 * getData, getId and getMessage then read, so concurrent calls on one instance overwrite each
 * other's state. Sending and address creation unlock the wallet first and lock it again afterwards
 * when a password is configured.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 比特币客户端钱包操作工具类
 * 
 * 
 */
public class BTCUtils implements WalletUtil {
	private static final Logger log = Logger.getLogger(BTCUtils.class);
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	private WalletConfig config;
	/**
	 * Reset and refilled by each exec call: the reply id, the error text (null on success) and the
	 * raw result element.
	 */
	private int id = 0;
	private String message = null;
	private JsonElement data = null;

	public BTCUtils(WalletConfig config) {
		this.config = config;
	}

	/**
	 * Returns the lower-case hex HMAC-SHA1 of data under key, both encoded with the platform
	 * default charset; the 20-byte digest gives a 40-character string.
	 */
	public String getSignature(String data, String key) throws Exception {
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
		Mac instance = Mac.getInstance(HMAC_SHA1_ALGORITHM);
		instance.init(signingKey);
		return toHex(instance.doFinal(data.getBytes()));
	}

	/**
	 * Quotes and escapes any value as a JSON string literal of its String.valueOf form, so null
	 * becomes the quoted text "null" and a number also becomes a quoted string.
	 */
	private static String toJsonString(Object value) {
		return new JsonPrimitive(String.valueOf(value)).toString();
	}

	private String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, printed as "ff" instead
			// of a sign-extended value.
			builder.append(String.format("%02x", b & 0xFF));
		}
		return builder.toString();
	}

	private void setAuthenticator() {
		// Installs a JVM-wide default authenticator, so it applies to every HttpURLConnection in
		// the process, answering challenges with the configured access key and secret key.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(config.getAccessKey(), config.getSecretKey().toCharArray());
			}
		});
	}

	/**
	 * wallet info 钱包信息
	 */
	public JSONObject getWalletInfo() throws Exception {
		return JSONObject.fromObject(callRpc("getwalletinfo", "[]"));
	}

	/**
	 * blockchain info 块链信息
	 */
	public JSONObject getBlockChaininfo() throws Exception {
		return JSONObject.fromObject(callRpc("getblockchaininfo", "[]"));
	}

	/**
	 * 根据地址，获取该地址下的余额 根据地址获取账户
	 */
	public JSONObject getBalanceByAddress(String address) throws Exception {
		JSONObject obj = JSONObject.fromObject(callRpc("getaccount", "[" + toJsonString(address) + "]"));
		// net.sf.json reports a JSON null error as the text "null", meaning getaccount succeeded;
		// the account name it returned is then passed to getbalance, otherwise the error reply is
		// returned unchanged.
		if ("null".equals(obj.getString("error"))) {
			String account = obj.getString("result");
			System.out.println("account: " + account);
			return JSONObject.fromObject(callRpc("getbalance", "[" + toJsonString(account) + "]"));
		} else
			return obj;
	}

	/**
	 * 钱包地址校验
	 *
	 * @throws Exception
	 */
	public JSONObject isValidateaddress(String address) throws Exception {
		return JSONObject.fromObject(callRpc("validateaddress", "[" + toJsonString(address) + "]"));
	}

	@Override
	public boolean validateAddress(String walletAddress) throws Exception {
		JSONObject json = isValidateaddress(walletAddress);
		// True only when the reply has a result whose isvalid field reads "true".
		if (json.containsKey("result")
				&& JSONObject.fromObject(json.get("result")).getString("isvalid").equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 生成新的钱包地址
	 *
	 * @throws Exception
	 */
	public JSONObject getNewaddress(int userID) throws Exception {
		// The user id is embedded as a quoted string, so the daemon receives it as the label
		// argument.
		return JSONObject.fromObject(callRpc("getnewaddress", "[\"" + userID + "\"]"));
	}

	public String getNewaddressValue(int userID) throws Exception {
		// Unlocks for 30 seconds only when a non-blank password is configured and locks again once
		// the reply arrives; a "null" result becomes a Java null.
		String walletAddress = null;
		// 比特币有密码，执行walletpassphrase解锁钱包，最后执行walletlock锁定钱包
		if (null != config.getPassword() && config.getPassword().trim().length() > 0) {
			walletPassphrase(30);
		}
		JSONObject json = getNewaddress(userID);
		if (null != config.getPassword() && config.getPassword().trim().length() > 0) {
			lockWallet();
		}
		if (json.containsKey("result")) {
			walletAddress = json.get("result").toString();
			if (walletAddress.equals("null")) {
				walletAddress = null;
			}
		}
		return walletAddress;
	}

	/**
	 * list transaction
	 * 
	 * @throws Exception
	 */
	public JSONObject listTransactions(int limitCount) throws Exception {
		// The "*" argument selects all accounts; limitCount is the number of entries returned and
		// fromCount the number skipped.
		return JSONObject.fromObject(callRpc("listtransactions", "[\"*\"," + limitCount + "]"));
	}

	/**
	 * list transaction
	 */
	public JSONObject listTransactions(int limitCount, int fromCount) throws Exception {
		return JSONObject.fromObject(callRpc("listtransactions", "[\"*\"," + limitCount + "," + fromCount + "]"));
	}

	/**
	 * 列出地址收到的款项
	 * 
	 * @return
	 */
	public List<ReceiveData> listReceivedByAddress() {
		// Sends no parameters, so the daemon's defaults apply; the result array is mapped by Gson
		// field names onto ReceiveData, whose txids list getWalletRecharge reads.
		if (!exec("listreceivedbyaddress")) {
			throw new RuntimeException(String.format("listReceivedByAddress error %s", getMessage()));
		}
		Gson gson = new Gson();
		Type collectionType = new TypeToken<List<ReceiveData>>() {
		}.getType();
		return gson.fromJson(getData(), collectionType);
	}

	/**
	 * 指定日期的入账总额
	 */
	public double getWalletRecharge(String date) {
		double recharge = 0;
		// Makes one gettransaction call per txid of every receiving address, so cost grows with
		// the total number of received transactions; only amounts whose record time matches date
		// are added.
		for (ReceiveData receiveData : listReceivedByAddress()) {
			for (String strTxId : receiveData.getTxids()) {
				Record record = getTransactionByHash(strTxId);
				if (date.equals(record.getDate("time").getDate())) {
					recharge += record.getDouble("amount");
				}
			}
		}
		return recharge;
	}

	/**
	 * list received by account
	 * 
	 * @throws Exception
	 */
	public JSONObject listReceivedByAccount() throws Exception {
		// Calls listreceivedbyaddress with no arguments, like listReceivedByAddress, but returns
		// the raw reply.
		return JSONObject.fromObject(callRpc("listreceivedbyaddress", "[]"));
	}

	/**
	 * get transaction
	 */
	private JSONObject getTransaction(String transactionId) throws Exception {
		return JSONObject.fromObject(callRpc("gettransaction", "[" + toJsonString(transactionId) + "]"));
	}

	/**
	 * 根据交易ID，获取该交易下的属性值
	 * 
	 * @param transactionId
	 *            交易ID
	 * @param walletAddress
	 *            钱包地址
	 * @param category
	 * 
	 */
	public BTCInfo getTransactionValue(String transactionId, String walletAddress, String category) throws Exception {
		JSONObject json = getTransaction(transactionId);
		BTCInfo info = null;
		// Returns null when the reply has no result or a null one; otherwise a BTCInfo is returned
		// even when no detail entry matches, with account, address and amount left at their
		// defaults.
		if (json.containsKey("result") && !json.get("result").toString().equals("null")) {
			info = new BTCInfo();
			Map result = (Map) json.get("result");
			List<Map<String, Object>> infoList = (List<Map<String, Object>>) result.get("details");
			for (Map<String, Object> map : infoList) {
				// A detail entry matches when its category equals the requested one and its
				// address equals walletAddress; only the first match is copied.
				if (map.get("category").toString().equals(category) && walletAddress.equals(map.get("address") + "")) {
					info.setAccount(map.get("account") + "");
					info.setAddress(map.get("address") + "");
					info.setAmount(Double.valueOf(map.get("amount").toString()));
					break;
				}
			}
			info.setCategory(category);
			info.setComment(result.get("comment") + "");
			// A missing or blank confirmations value leaves the field at 0, and an unparsable one
			// is printed and set to 0.
			try {
				if (result.get("confirmations") != null && result.get("confirmations").toString().trim().length() > 0)
					info.setConfirmations(Integer.parseInt(result.get("confirmations").toString()));
			} catch (Exception e) {
				e.printStackTrace();
				info.setConfirmations(0);
			}
			try {
				// Unix seconds are multiplied by 1000 for Date, then formatted and reparsed to
				// drop milliseconds, both in the JVM's time zone, so 1521259574 becomes a
				// Timestamp at that same second; any failure, such as a missing time, falls back
				// to Utils.getTimestamp().
				long seconds = Long.parseLong(result.get("time").toString());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				info.setTime(Timestamp.valueOf(sdf.format(new Date(seconds * 1000))));
			} catch (Exception e) {
				e.printStackTrace();
				info.setTime(Utils.getTimestamp());
			}
			info.setTxid(result.get("txid") + "");
		}
		return info;
	}

	/**
	 * 发送比特币
	 * 
	 * @throws Exception
	 */
	private JSONObject sendToAddressRaw(String address, double amount, String comments) throws Exception {
		// 比特币有密码，执行walletpassphrase解锁钱包，最后执行walletlock锁定钱包
		if (null != config.getPassword() && config.getPassword().trim().length() > 0) {
			walletPassphrase(30);
		}
		// The amount is written as a bare Java double, so 0.0001 goes out as 1.0E-4, which JSON
		// still accepts as a number; address and comment are quoted.
		String json = callRpc("sendtoaddress",
				"[" + toJsonString(address) + "," + amount + "," + toJsonString(comments) + "]");
		if (null != config.getPassword() && config.getPassword().trim().length() > 0) {
			lockWallet();
		}
		return JSONObject.fromObject(json);
	}

	/***
	 * 根据钱包地址，发送比特币
	 * 
	 * @param address
	 *            钱包地址
	 * @param amount
	 *            金额
	 * @param txfee
	 *            比特币交易手续费
	 * @param comments
	 *            备注/留言
	 */
	public String sendToAddressValue(String address, double amount, double txfee, String comments) throws Exception {
		// The fee is set by a separate settxfee call before sending, changing the daemon's fee
		// setting; the transaction id is returned on success and an empty string when the result
		// is missing or null.
		String result = "";
		// 设置交易手续费
		setTxFee(txfee);
		JSONObject json = sendToAddressRaw(address, amount, comments);
		if (json.containsKey("result") && !json.get("result").toString().equals("null")) {
			result = json.get("result").toString();
		}
		return result;
	}

	/**
	 * 设置交易手续费
	 *
	 * @param txfee
	 * @throws Exception
	 */
	public void setTxFee(double txfee) throws Exception {
		// The settxfee reply is ignored, so a rejected fee does not stop the caller from sending.
		JSONArray array = new JSONArray();
		array.add(txfee);
		callRpc("settxfee", array.toString());
	}

	/**
	 * 钱包解锁
	 * 
	 * @throws Exception
	 */
	public boolean walletPassphrase(int lockTime) throws Exception {
		boolean flag = false;
		try {
			JSONObject json = JSONObject
					.fromObject(callRpc("walletpassphrase", "[" + toJsonString(config.getPassword()) + "," + lockTime + "]"));
			// Counts as unlocked only when the reply has an error key whose value is JSON null or
			// blank; any exception is printed and reported as false.
			if (json.containsKey("error")) {
				String str = json.get("error").toString();
				if (str.equals("null") || str == null || str == "" || str.trim().length() == 0) {
					flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	private String callRpc(String method, String params) throws Exception {
		// The tonce is the current time in milliseconds times 1000, a microsecond-scale number,
		// sent both inside the signed string and in the Json-Rpc-Tonce header.
		String tonce = (System.currentTimeMillis() * 1000) + "";
		setAuthenticator();
		// The signed string fixes id=1 and requestmethod=post and includes the exact params text,
		// which is the same params string and id that the request body carries.
		String sign = getSignature("tonce=" + tonce + "&accesskey=" + config.getAccessKey()
				+ "&requestmethod=post&id=1&method=" + method + "&params=" + params, config.getSecretKey());
		String pwd = config.getAccessKey() + ":" + config.getSecretKey();
		URL url = new URL("http://" + pwd + "@" + config.getIP() + ":" + config.getPort());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Basic auth here carries the access key paired with the hex signature, not with the
		// secret key.
		String userpass = config.getAccessKey() + ":" + sign;
		String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
		con.setRequestMethod("POST");
		con.setRequestProperty("Json-Rpc-Tonce", tonce);
		con.setRequestProperty("Authorization", basicAuth);
		String jsonRpcStr = "{\"method\":\"" + method + "\", \"params\":" + params + ", \"id\": 1}";
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.write(jsonRpcStr.getBytes("UTF-8"));
		wr.flush();
		wr.close();
		// Only the first line of a 200 response is read, which holds the whole reply only when the
		// daemon answers on one line; any other status yields a built reply with a null result and
		// the HTTP code as error, so callers see it like a daemon error.
		int responseCode = con.getResponseCode();
		String result = null;
		if (responseCode == 200) {
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			result = in.readLine();
			in.close();
		} else {
			result = "{\"result\":null,\"error\":" + responseCode + ",\"id\":1}";
		}
		return result;
	}

	/**
	 * 使用命令并且赋值
	 * 
	 * @param method
	 * @return
	 */
	public boolean exec(String method, Object... params) {
		// Clears the previous id, message and data first, so values from an earlier call are not
		// read after this one.
		id = 0;
		message = null;
		data = null;
		String paramsStr = buildParams(params);
		try {
			String json = callRpc(method, paramsStr);
			JsonObject object = new JsonParser().parse(json).getAsJsonObject();
			data = object.get("result");
			id = object.has("id") ? object.get("id").getAsInt() : 0;
			// Success when the error key is absent or JSON null, which Gson renders as "null";
			// otherwise the full reply text becomes the message while data keeps the result.
			// Transport or parse exceptions also return false, with the exception message.
			if (!object.has("error"))
				return true;
			String error = object.get("error").toString();
			if (error == null || "".equals(error) || "null".equals(error))
				return true;
			message = json;
			return false;
		} catch (Exception e) {
			message = e.getMessage();
			return false;
		}
	}

	private String buildParams(Object... params) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int index = 0;
		for (Object obj : params) {
			// Strings are JSON-quoted and everything else uses its toString, so numbers go out
			// bare and null becomes the literal null; for example ("a", 60) gives ["a",60].
			if (obj instanceof String) {
				sb.append(toJsonString(obj));
			} else {
				sb.append(String.format("%s", obj));
			}
			if (index < params.length - 1) {
				sb.append(",");
			}
			index++;
		}
		sb.append("]");
		return sb.toString();
	}

	/***
	 * 根据地址获取账户
	 */
	public String getAccount(String address) {
		if (exec("getaccount", address)) {
			// A JSON null result maps to null, and a failed call is logged and also gives null, so
			// callers cannot tell the two apart.
			if (getData().isJsonNull()) {
				return null;
			}
			return getData().getAsString();
		}
		log.error(getMessage());
		return null;
	}

	/**
	 * 获取账户余额
	 */
	@Override
	public double getBalance(String account) {
		// Both a null result and a failed call give 0, with the failure only logged.
		if (exec("getbalance", account)) {
			if (getData().isJsonNull()) {
				return 0;
			}
			return getData().getAsDouble();
		}
		log.error(getMessage());
		return 0;
	}

	/**
	 * 获取比特币余额
	 */
	public double getWalletBalance() {
		// Called without an account, so the daemon reports the balance of the wallet as a whole.
		if (exec("getbalance")) {
			if (getData().isJsonNull()) {
				return 0;
			}
			return getData().getAsDouble();
		}
		log.error(getMessage());
		return 0;
	}

	/**
	 * 服务端返回id
	 * 
	 * @return
	 */
	public int getId() {
		return id;
	}

	public JsonElement getData() {
		return data;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * 锁定钱包
	 */
	public void lockWallet() {
		// exec clears message, so the previous error text is saved and restored to stay readable
		// after locking; the walletlock outcome itself is discarded.
		String error = message;
		exec("walletlock");
		message = error;
	}

	/**
	 * 解锁钱包
	 */
	public boolean unlockWallet() {
		// Unlocks for 60 seconds through exec, so a failure leaves its text in getMessage.
		return exec("walletpassphrase", config.getPassword(), 60);
	}

	/**
	 * 发送交易
	 */
	@Override
	public String sendTransaction(String addrIn, String addrOut, double amount) {
		// Throws when unlocking fails; otherwise the wallet is locked again on both the success
		// and the failure path.
		if (!unlockWallet()) {
			throw new RuntimeException("钱包解锁失败");
		}
		if (exec("sendtoaddress", addrOut, amount, "vcoin send", "")) {
			// The result is taken before lockWallet because that exec call replaces the data
			// field; the two trailing strings are the transaction comment and an empty comment-to.
			JsonElement data = getData();
			this.lockWallet();
			if (data.isJsonNull()) {
				return null;
			}
			return data.getAsString();
		}
		log.error(getMessage());
		this.lockWallet();
		return null;
	}

	/**
	 * 比特币类转账方法
	 */
	public boolean moveAmount(String fromAccount, String toAccount, double amount) {
		// Refuses when the source account's balance is below amount; a balance of exactly amount
		// is allowed.
		if (getBalance(fromAccount) < amount) {
			log.error("比特币类地址余额不足");
			return false;
		}
		if (exec("move", fromAccount, toAccount, amount)) {
			log.info(String.format("move sucess. from %s to %s amount %s", fromAccount, toAccount, amount));
			// The move result is a JSON boolean, so success requires its text to be "true".
			return "true".equals(data.toString());
		}
		log.error("比特币类转账失败");
		return false;
	}

	/**
	 * 创建钱包地址
	 */
	@Override
	public String createAddress() throws Exception {
		// The current time, formatted as text, serves as the label for the new address; unlocking
		// and locking follow the same password check as getNewaddressValue.
		String address = new SimpleDateFormat("yyyy-MM-dd HH:mm:sss").format(Utils.getTimestamp());
		String walletAddress = null;
		// 比特币有密码，执行walletpassphrase解锁钱包，最后执行walletlock锁定钱包
		if (null != config.getPassword() && config.getPassword().trim().length() > 0) {
			walletPassphrase(30);
		}
		JSONObject json = JSONObject.fromObject(callRpc("getnewaddress", "[\"" + address + "\"]"));
		if (null != config.getPassword() && config.getPassword().trim().length() > 0) {
			lockWallet();
		}
		if (json.containsKey("result")) {
			walletAddress = json.get("result").toString();
			if (walletAddress.equals("null")) {
				walletAddress = null;
			}
		}
		return walletAddress;
	}

	/***
	 * 获取入账地址
	 */
	public String getAccountAddress(String account) {
		if (exec("getaccountaddress", account)) {
			// Throws with the error text on failure instead of returning null.
			return getData().getAsString();
		}
		throw new RuntimeException(getMessage());
	}

	/***
	 * 获取比特币用户数据
	 * 
	 * @return
	 */
	public Map<String, Double> listaccounts() {
		if (exec("listaccounts")) {
			Type collectionType = new TypeToken<Map<String, Double>>() {
			}.getType();
			// Maps each account name to its balance; a failed call throws with the error text.
			return new GsonBuilder().enableComplexMapKeySerialization().create().fromJson(getData(), collectionType);
		}
		throw new RuntimeException("获取钱包列表异常，请重新尝试 " + getMessage());
	}

	/**
	 * 获取比特币用户数据
	 * 
	 * @return
	 */
	public Map<String, Object> listAddressGroupings() {
		if (exec("listaddressgroupings")) {
			Map<String, Object> addresses = new HashMap<>();
			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<List<List<Object>>>>() {
			}.getType();
			List<List<List<Object>>> listaddressgroupings = gson.fromJson(getData(), collectionType);
			for (List<List<Object>> listaddressgrouping : listaddressgroupings) {
				for (List<Object> listaddressgroup : listaddressgrouping) {
					// Each inner entry is [address, amount] or [address, amount, label]; only the
					// first two are kept, the amount arriving from Gson as a Double, and a
					// repeated address keeps the last amount seen.
					addresses.put((String) listaddressgroup.get(0), listaddressgroup.get(1));
				}
			}
			return addresses;
		}
		throw new RuntimeException("获取钱包地址列表，请重新尝试 " + getMessage());
	}

	/***
	 * 获取有余额的用户列表
	 */
	@Override
	public DataSet getGreaterBalance(String coinType) {
		Map<String, Double> listAccount = listaccounts();
		DataSet dataSet = new DataSet();
		dataSet.getHead().setField("coinType", coinType);
		for (String member : listAccount.keySet()) {
			// Only accounts with a positive balance become rows; each row costs an extra
			// getaccountaddress call, which throws on failure and aborts the whole DataSet.
			if (listAccount.get(member) > 0) {
				dataSet.append();
				dataSet.setField("account", member);
				dataSet.setField("balance", listAccount.get(member));
				dataSet.setField("address", getAccountAddress(member));
			}

		}
		return dataSet;

	}

	/**
	 * 查询交易数据
	 * 
	 */
	@Override
	public Record getTransactionByHash(String transactionId) {
		if (!exec("gettransaction", transactionId)) {
			throw new RuntimeException("指定访问失败");
		}
		// A JSON null result renders as "null" and yields a null Record, whereas a failed call
		// throws.
		String data = getData().toString();
		if (null == data || "".equals(data) || "null".equals(data)) {
			return null;
		}
		Record record = new Record();
		JSONObject json = JSONObject.fromObject(data);
		record.setField("txId", json.getString("txid"));
		// Values are stored as net.sf.json string forms, and the time fields are converted from
		// Unix seconds to local date-time text by timeToString.
		record.setField("amount", json.getString("amount"));
		record.setField("time", timeToString(json.getString("time")));
		record.setField("timereceived", timeToString(json.getString("timereceived")));
		if (json.has("fee")) {
			record.setField("fee", json.getString("fee"));
		} else {
			// A reply without a fee key stores 0 for the fee.
			record.setField("fee", 0);
		}
		record.setField("confirmations", json.getString("confirmations"));
		return record;
	}

	/**
	 * list transaction
	 */
	public List<BTCInfo> listTransactionsValue(int limitCount, int fromCount) throws Exception {
		JSONObject json = listTransactions(limitCount, fromCount);
		List<BTCInfo> infoList = new ArrayList<>();
		if (json.containsKey("result") && !json.get("result").toString().equals("null")) {
			List<Map<String, Object>> listList = (List<Map<String, Object>>) json.get("result");
			for (Map<String, Object> map : listList) {
				// Only receive entries are kept; send and other categories are dropped.
				if (map.get("category").toString().equals("receive")) {
					BTCInfo info = new BTCInfo();
					info.setAccount(map.get("account") + "");
					info.setAddress(map.get("address") + "");
					info.setAmount(Double.valueOf(map.get("amount").toString()));
					info.setCategory(map.get("category") + "");
					info.setComment(map.get("comment") + "");
					try {
						if (map.get("confirmations") != null && map.get("confirmations").toString().trim().length() > 0)
							info.setConfirmations(Integer.parseInt(map.get("confirmations").toString()));
					} catch (Exception e) {
						e.printStackTrace();
						info.setConfirmations(0);
					}
					try {
						long seconds = Long.parseLong(map.get("time").toString());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						info.setTime(Timestamp.valueOf(sdf.format(new Date(seconds * 1000))));
					} catch (Exception e) {
						e.printStackTrace();
						info.setTime(Utils.getTimestamp());
					}
					info.setTxid(map.get("txid") + "");
					infoList.add(info);
				}
			}
		}
		// Reverses the order in which the daemon listed the entries before returning them.
		Collections.reverse(infoList);
		return infoList;
	}

	@Override
	public boolean ping() {
		// Reports reachability as the success of a getwalletinfo call; any error reply or
		// exception gives false.
		return exec("getwalletinfo");
	}

	private static String timeToString(String time) {
		if (null == time || time.isEmpty() || time.equals("null")) {
			return null;
		}
		// Appending "000" turns seconds into milliseconds as text, so "1521259574" becomes
		// 1521259574000; null, empty or "null" input gives null.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.valueOf(time + "000")));
	}

	public static void main(String[] args) {
		// Parses a fixed sample gettransaction reply and a sample listaddressgroupings reply
		// offline and prints the results, running the same mapping steps as getTransactionByHash
		// and listAddressGroupings without contacting a daemon.
		String data = "{\"amount\":-0.00010000,\"fee\":-0.00001126,\"confirmations\":1601,\"blockhash\":\"0000000000000000004af52096a87adf8f9569e2352ae3143d9b32e27d1db36f\",\"blockindex\":976,\"blocktime\":1521259858,\"txid\":\"49cf6f125cee95977c9d2899c204fcf7fe3fabb59fd6bfa5d5569c4c1390d155\",\"walletconflicts\":[],\"time\":1521259574,\"timereceived\":1521259574,\"bip125-replaceable\":\"no\",\"details\":[{\"account\":\"\",\"address\":\"1Q6oP45n13ZQn4QWRwUWRJdYRHrGFViBDT\",\"category\":\"send\",\"amount\":-0.00010000,\"vout\":0,\"fee\":-0.00001126,\"abandoned\":false}],\"hex\":\"02000000013ca2462d2a6a094a8be9893a6c7ff279a72ad0cdcc6924d1be8708dea3edb9c3010000006a473044022017ee178f679727bfce986c48344deac8862aeb59e4396cdee2f854a5f51f206c022031c715fa47b669e6540dd80973d6357da944eb99197f0106b657c46053ee7694012102d57e3ff4006aeabd1ca97d00acf2011b755f3559744ddcd9503c74ea4fe4702bfeffffff0210270000000000001976a914fd63b068cf6144ae6ffbc55cb756c7eddf02791b88ac86f10000000000001976a914bdf9397571b9dc9699f908c98574b5d1ea010f1288ac5bd70700\"}";
		Record record = new Record();
		JSONObject json = JSONObject.fromObject(data);
		record.setField("txId", json.getString("txid"));
		record.setField("amount", json.getString("amount"));
		record.setField("fee", json.getString("fee"));
		record.setField("confirmations", json.getString("confirmations"));
		System.out.println(record);

		Map<String, Object> addresses = new HashMap<>();
		Gson gson = new Gson();
		String json1 = "[[[\"1Ai93CYZSpnhPCkByDVaKWyap2jextYgh\",0],[\"13HTrFynHnPkM6LTykMKdU98D5tZ7JABq6\",0],[\"14zSk6eBDtWn1LmfH21rbLRZBrAtoapQJe\",0,\"2018-02-12 18:51:032\"],[\"19fQjtTR3qiEzQ9FWUTtV7W9HxJLETPjpN\",0],[\"1Be2r1V4RTBZ4FpbqfphFU1GLx3n3S12tL\",0],[\"1BnvjDqUYPXf28Fn84jkfBVcy5LgN4X2gs\",0],[\"1C5KP8nT3X2mJV2C1VESaNnN4EdsxqJBSR\",0],[\"1EYz8JWER9oAkY11Y5mpZuwZijspo2Vi9w\",0],[\"1FSz4qQhadxoifeGvdwY2VdRfq3nBQfLRc\",0,\"2018-02-12 18:51:026\"],[\"1FXndjsc6FESre8J9fDNAz5KY3LT2kTVx6\",0],[\"1GZFB78tvQRDxE5ykNvY2LK5TLc2aM4Hok\",0],[\"1HR5ZneL1bizMLJ2ctLZv44hJzJXLXUJKu\",0],[\"1HvggXLWf9WvdqYqxojskfqCm7XDkCo8KM\",0.00004451],[\"1JC6UpquyMQ6AgRS4HsqjECHfrjeWyDtEh\",0],[\"1JKVGg6zWfaQHv3J6JTS2nv9qD7yRQZAJn\",0],[\"1K12ZJ5PmptMZqUv45GTEqknyTd7K8fAV2\",0]],[[\"14MbJgKGF9hFamTsCcWj6BT6ajiZXjhnDq\",0],[\"15MyRHS25yD5xhdQdcUJ6NJj8QUHSgqzva\",0,\"2018-02-12 18:51:021\"],[\"16kccmnYJCpmZpJd51DzS7g6BQUyXScUVB\",0],[\"19onoXqnUKzm8eW9XR9xbyB5t34BLAk4BG\",0],[\"1AxXkNWhDe2jk9abGDkwLqitHSfHtdNKH4\",0],[\"1DS1yvPAoBXAYNs1nkQxz4rSkEjRo93r6N\",0],[\"1KyVTFvWM7r6fViGCpWLspjrbUMsx7gUQ9\",0.00004799],[\"1MZvDQALAfvf9GTZ4UYDAYy3u9ky4magah\",0],[\"1NgjazHN9SMq78pVYLyPn2VrLTMkjM86FL\",0]]]";
		Type collectionType = new TypeToken<List<List<List<Object>>>>() {
		}.getType();
		List<List<List<Object>>> listaddressgroupings = gson.fromJson(json1, collectionType);
		for (List<List<Object>> listaddressgrouping : listaddressgroupings) {
			for (List<Object> listaddressgroup : listaddressgrouping) {
				addresses.put((String) listaddressgroup.get(0), listaddressgroup.get(1));
			}
		}
		System.out.println(addresses);
	}
}
