/*
 * Holds one wallet transaction entry as plain mutable fields with getters and setters and no
 * checks; BTCUtils fills it from gettransaction and listtransactions replies.
 */
package site.rentelor.vcoin.wallet;

import java.util.Date;

/**
 * 比特币交易描述信息
 *
 */
public class BTCInfo {
	private String account; // 账号
	private String address; // 钱包地址
	/**
	 * Set either from the category the caller asked for or from a listtransactions row, which
	 * BTCUtils keeps only when it is "receive".
	 */
	private String category; // send/receive
	private double amount; // 交易金额
	private int confirmations; // 确认数
	private String txid; // 交易ID
	/**
	 * Has second precision: BTCUtils builds it from Unix seconds and falls back to the current
	 * timestamp when parsing fails.
	 */
	private Date time;
	/**
	 * Filled by string concatenation, so an absent comment is stored as the text "null" rather
	 * than a null reference.
	 */
	private String comment;// 说明
	private long blockNumber;

	public long getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getConfirmations() {
		return confirmations;
	}

	public void setConfirmations(int confirmations) {
		this.confirmations = confirmations;
	}

	public String getTxid() {
		return txid;
	}

	public void setTxid(String txid) {
		this.txid = txid;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
