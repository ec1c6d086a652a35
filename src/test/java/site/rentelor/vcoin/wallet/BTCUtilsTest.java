/*
 * Tests BTCUtils end to end against an in-memory WalletNode. A fresh node is started on a free
 * loopback port before each test and stopped after it, so every test starts from the same state:
 * one address on account "" holding 50 BTC, height 1 and a fee of 0.0001. The config helper,
 * shared by the other coin tests, maps the RPC user and password to accessKey and secretKey and
 * the passphrase to password. The expected numbers follow from tracing the node's bookkeeping.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.WalletNode;

import static org.junit.Assert.*;

public class BTCUtilsTest {
    /**
     * Tolerance for double comparisons, one unit in the eighth decimal, the scale the node rounds
     * amounts to.
     */
    static final double DELTA = 1e-8;
    /**
     * Each sendTransaction costs this on top of the amount, taken from the wallet and booked on
     * account "".
     */
    static final double FEE = 0.0001; // the node's fee until settxfee

    WalletNode node;
    BTCUtils wallet;

    static WalletConfig config(int port, String user, String secret, String password) {
        WalletConfig config = new WalletConfig();
        config.setIP("127.0.0.1");
        config.setPort(port);
        config.setAccessKey(user);
        config.setSecretKey(secret);
        config.setPassword(password);
        return config;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Before
    public void startNode() throws Exception {
        // Port 0 lets the node take a free port; then come the RPC user, RPC password and
        // passphrase, which must match config() below.
        node = new WalletNode(0, "user", "pass", "secret");
        wallet = (BTCUtils) WalletFactory.build(config(node.getPort(), "user", "pass", "secret"), "BTC");
    }

    @After
    public void stopNode() {
        node.stop();
    }

    @Test
    public void factoryGivesEachCoinItsClient() {
        WalletConfig config = config(1, "user", "pass", "secret");
        // Port 1 has no node behind it, so this only checks which class each coin name yields,
        // without contacting a node.
        assertEquals(BTCUtils.class, WalletFactory.build(config, "BTC").getClass());
        assertEquals(OmniUtils.class, WalletFactory.build(config, "USDT").getClass());
        assertEquals(ETHUtils.class, WalletFactory.build(config, "ETH").getClass());
        // An unknown coin name must throw rather than give a client.
        assertThrows(RuntimeException.class, () -> WalletFactory.build(config, "DOGE"));
    }

    @Test
    public void status() throws Exception {
        assertTrue(wallet.ping());
        // Balance 50 and one block come from the node's opening address, before any transaction.
        assertEquals(50, wallet.getWalletInfo().getJSONObject("result").getDouble("balance"), DELTA);
        assertEquals(1, wallet.getBlockChaininfo().getJSONObject("result").getInt("blocks"));
    }

    @Test
    public void newAddress() throws Exception {
        String created = wallet.createAddress();
        String forUser = wallet.getNewaddressValue(7);
        assertNotEquals(created, forUser);
        // unlocked_until 0 shows that creating an address leaves the wallet locked.
        assertEquals(0, wallet.getWalletInfo().getJSONObject("result").getLong("unlocked_until"));
        assertEquals("7", wallet.getAccount(forUser));
        // getaccountaddress answers with the first address already on that account, so it finds
        // forUser instead of making a new one.
        assertEquals(forUser, wallet.getAccountAddress("7"));
        assertTrue(wallet.validateAddress(created));
        assertFalse(wallet.validateAddress("not-an-address"));
    }

    @Test
    public void balances() throws Exception {
        String opening = wallet.getAccountAddress("");
        String address = wallet.getNewaddressValue(5);
        wallet.getNewaddressValue(6);
        // Trace: 2 + 0.0001 is paid from the opening address and the whole cost is booked on "",
        // so "" holds 50 - 2.0001 = 47.9999 and the wallet total is 49.9999.
        wallet.sendTransaction("", address, 2);
        assertEquals(2, wallet.getBalance("5"), DELTA);
        assertEquals(48 - FEE, wallet.getBalance(""), DELTA);
        assertEquals(50 - FEE, wallet.getWalletBalance(), DELTA);
        assertEquals(2, wallet.getBalanceByAddress(address).getDouble("result"), DELTA);
        Map<String, Double> accounts = wallet.listaccounts();
        // The accounts are "", "5" and "6"; "6" stays at 0.
        assertEquals(3, accounts.size());
        assertEquals(0, accounts.get("6"), DELTA);
        assertEquals(2.0, wallet.listAddressGroupings().get(address));
        assertEquals("5", wallet.getAccount(address));

        DataSet greater = wallet.getGreaterBalance("BTC");
        assertEquals("BTC", greater.getHead().getField("coinType"));
        // Only two records, because the address on account 6 holds nothing; the opening address
        // comes first.
        assertEquals(2, greater.getRecords().size());
        Record first = greater.getRecords().get(0);
        assertEquals("", first.getField("account"));
        assertEquals(opening, first.getField("address"));
        assertEquals(address, greater.getRecords().get(1).getField("address"));
    }

    @Test
    public void send() throws Exception {
        String first = wallet.getNewaddressValue(1);
        String second = wallet.getNewaddressValue(2);
        assertNotNull(wallet.sendTransaction("", first, 1.25));
        // Sends 0.5 at a fee of 0.001 with a comment; the fee shows as -0.001 and the total falls
        // by both fees.
        String txid = wallet.sendToAddressValue(second, 0.5, 0.001, "fee test");
        assertEquals(1.25, wallet.getBalance("1"), DELTA);
        assertEquals(0.5, wallet.getBalance("2"), DELTA);
        assertEquals(-0.001, wallet.getTransactionByHash(txid).getDouble("fee"), DELTA);
        assertEquals(50 - FEE - 0.001, wallet.getWalletBalance(), DELTA);

        // A client with the wrong passphrase must throw the wallet-unlock-failed message and move
        // no coins.
        BTCUtils wrong = new BTCUtils(config(node.getPort(), "user", "pass", "wrong"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> wrong.sendTransaction("", first, 1));
        assertEquals("钱包解锁失败", e.getMessage());
        assertEquals(1.25, wallet.getBalance("1"), DELTA);
    }

    @Test
    public void moveAmount() {
        assertTrue(wallet.moveAmount("", "savings", 10));
        assertEquals(10, wallet.getBalance("savings"), DELTA);
        assertEquals(40, wallet.getBalance(""), DELTA);
        assertFalse(wallet.moveAmount("savings", "", 11));
        assertEquals(10, wallet.getBalance("savings"), DELTA);
    }

    @Test
    public void lookUp() throws Exception {
        String address = wallet.getNewaddressValue(3);
        String txid = wallet.sendTransaction("", address, 2);
        Record record = wallet.getTransactionByHash(txid);
        assertEquals(txid, record.getField("txId"));
        assertEquals(2, record.getDouble("amount"), DELTA);
        assertEquals(-FEE, record.getDouble("fee"), DELTA);
        // Confirmations come back as text; each send adds one block, so the first transaction goes
        // from 1 to 2 once the later one is sent.
        assertEquals("1", record.getField("confirmations"));
        String later = wallet.sendTransaction("", address, 3);
        assertEquals("2", wallet.getTransactionByHash(txid).getField("confirmations"));

        BTCInfo info = wallet.getTransactionValue(txid, address, "receive");
        assertEquals("3", info.getAccount());
        assertEquals(2, info.getAmount(), DELTA);
        assertEquals(2, info.getConfirmations());
        assertEquals(txid, info.getTxid());

        // A send to a wallet address yields two entries (send and receive), so two sends give 4;
        // the pair (1, 1) skips the newest entry and returns one.
        assertEquals(4, wallet.listTransactions(10, 0).getJSONArray("result").size());
        assertEquals(4, wallet.listTransactions(10).getJSONArray("result").size());
        assertEquals(1, wallet.listTransactions(1, 1).getJSONArray("result").size());
        // Only the two receive entries, with the newest first.
        List<BTCInfo> received = wallet.listTransactionsValue(10, 0);
        assertEquals(2, received.size());
        assertEquals(later, received.get(0).getTxid());

        List<ReceiveData> byAddress = wallet.listReceivedByAddress();
        // The opening address got its funds without a transaction, so only the address paid twice
        // is listed, with 2 + 3 = 5.
        assertEquals(1, byAddress.size());
        assertEquals(address, byAddress.get(0).getAddress());
        assertEquals(5, byAddress.get(0).getAmount(), DELTA);
        assertEquals(List.of(txid, later), byAddress.get(0).getTxids());
    }

    @Test
    public void walletRecharge() throws Exception {
        wallet.sendTransaction("", wallet.getNewaddressValue(1), 2);
        wallet.sendTransaction("", wallet.getNewaddressValue(2), 3);
        // Counts the receipts on the given day by transaction time: 2 + 3 today, and nothing on a
        // past date.
        assertEquals(5, wallet.getWalletRecharge(today()), DELTA);
        assertEquals(0, wallet.getWalletRecharge("2000-01-01"), DELTA);
    }

    @Test
    public void passphraseAndErrors() throws Exception {
        assertTrue(wallet.walletPassphrase(30));
        assertFalse(new BTCUtils(config(node.getPort(), "user", "pass", "wrong")).walletPassphrase(30));
        // An unknown method makes exec return false and sets the message; a later successful call
        // clears it to null.
        assertFalse(wallet.exec("nosuchmethod"));
        assertNotNull(wallet.getMessage());
        assertTrue(wallet.exec("getwalletinfo"));
        assertNull(wallet.getMessage());
    }
}
