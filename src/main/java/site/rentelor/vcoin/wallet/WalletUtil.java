/*
 * Declares the operations each wallet helper from WalletFactory offers: creating and checking
 * addresses, reading balances, sending, listing funded addresses, looking up transactions and
 * pinging the node.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;

public interface WalletUtil {
    String createAddress() throws Exception;

    boolean validateAddress(String address) throws Exception;

    double getBalance(String address);   //余额

    String sendTransaction(String addrIn, String addrOut, double money) throws Exception;

    DataSet getGreaterBalance(String coinType);

    Record getTransactionByHash(String txId);

    boolean ping();

    String getMessage();
}
