/*
 * Tests ETHUtils against a single ganache process shared by every test in the class. It is started
 * once on a free loopback port with the passphrase "secret", and the first of its funded accounts
 * is the source of every send. State carries over between tests, so each test creates fresh
 * receiver accounts and checks values relative to what came before. The helpers query eth_accounts
 * and eth_gasPrice through the client's exec and getData, so fee expectations follow ganache's
 * current gas price.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;
import cn.cerc.jdb.core.Record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static site.rentelor.vcoin.wallet.BTCUtilsTest.DELTA;

/**
 * Runs against ganache (installed by npm ci --prefix stubs), started here on a free loopback port.
 */
public class ETHUtilsTest {
    static Process ganache;
    static int port;
    static ETHUtils wallet;
    static String source; // one of ganache's funded accounts

    @BeforeClass
    public static void startGanache() throws Exception {
        // Binding port 0 and closing the socket again finds a free port for ganache to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ganache = new ProcessBuilder("stubs/node_modules/.bin/ganache", "--server.host", "127.0.0.1",
                "--server.port", String.valueOf(port), "--wallet.passphrase", "secret", "--logging.quiet")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(ganache.getInputStream()));
        String line;
        // Reads ganache's output until it reports that it is listening; if the output ends first,
        // line is null and the assert below fails.
        while ((line = out.readLine()) != null && !line.contains("RPC Listening on")) {
        }
        assertNotNull("ganache did not start", line);
        // Keeps reading the remaining output so that ganache does not block on a full pipe; as a
        // daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().count());
        drain.setDaemon(true);
        drain.start();
        // No RPC user or password is needed, so both are null; "secret" matches
        // --wallet.passphrase.
        wallet = (ETHUtils) WalletFactory.build(BTCUtilsTest.config(port, null, null, "secret"), "ETH");
        source = accounts().get(0);
    }

    @AfterClass
    public static void stopGanache() {
        ganache.destroy();
    }

    static List<String> accounts() {
        assertTrue(wallet.exec("eth_accounts"));
        return JSONArray.fromObject(wallet.getData());
    }

    static double gasPriceInEther() {
        assertTrue(wallet.exec("eth_gasPrice"));
        // Long.decode accepts the 0x hex reply; dividing by 1e18 wei per ether turns, for example,
        // 0x77359400 (2,000,000,000 wei) into 2e-9 ether.
        return Long.decode(wallet.getData().toString()) / 1e18;
    }

    @Test
    public void validateAddress() {
        assertTrue(wallet.validateAddress("0x52908400098527886E0F7030069857D2E4169EE7"));
        // An address without the 0x prefix is accepted too.
        assertTrue(wallet.validateAddress("de709f2102306220921060314715629080e2fb77"));
        // Only 39 hex digits.
        assertFalse(wallet.validateAddress("0x52908400098527886E0F7030069857D2E4169E"));
        // Ends in G, which is not a hex digit.
        assertFalse(wallet.validateAddress("0x52908400098527886E0F7030069857D2E4169EEG"));
    }

    @Test
    public void createAddress() throws Exception {
        String first = wallet.createAddress();
        String second = wallet.createAddress();
        assertNotEquals(first, second);
        assertTrue(accounts().containsAll(List.of(first, second)));
        assertEquals(0, wallet.getBalance(first), DELTA);
        assertEquals(0, wallet.getBalance(second), DELTA);
    }

    @Test
    public void sendTransaction() throws Exception {
        String receiver = wallet.createAddress();
        String txid = wallet.sendTransaction(source, receiver, 1.5);
        assertTrue(txid.matches("0x[0-9a-f]{64}"));
        assertEquals(1.5, wallet.getBalance(receiver), DELTA);

        ETHUtils wrong = new ETHUtils(BTCUtilsTest.config(port, null, null, "wrong"));
        // With the wrong passphrase ETHUtils returns null and keeps ganache's error as its
        // message, where BTCUtils throws.
        assertNull(wrong.sendTransaction(source, receiver, 1));
        assertTrue(wrong.getMessage(), wrong.getMessage().contains("authentication needed"));
        assertEquals(1.5, wallet.getBalance(receiver), DELTA);
    }

    @Test
    public void transactionByHash() throws Exception {
        String receiver = wallet.createAddress();
        String txid = wallet.sendTransaction(source, receiver, 2.25);
        Record record = wallet.getTransactionByHash(txid);
        assertEquals(source, record.getField("from"));
        assertEquals(receiver, record.getField("to"));
        assertEquals(2.25, record.getDouble("amount"), DELTA);
        // A plain transfer uses 21000 gas, and the fee is that times the gas price in ether.
        assertEquals(21000 * gasPriceInEther(), record.getDouble("fee"), DELTA);
        assertEquals(txid, record.getField("txId"));
        assertEquals(1, record.getDouble("confirmations"), DELTA);
        // While mining is stopped the next send stays pending with 0 confirmations. miner_start
        // must follow so that later tests mine again, and it mines that pending send, which lifts
        // the first transaction to 2.
        assertTrue(wallet.exec("miner_stop"));
        String pending = wallet.sendTransaction(source, receiver, 0.25);
        assertEquals(0, wallet.getTransactionByHash(pending).getDouble("confirmations"), DELTA);
        assertTrue(wallet.exec("miner_start"));
        assertEquals(2, wallet.getTransactionByHash(txid).getDouble("confirmations"), DELTA);
    }

    @Test
    public void walletBalances() throws Exception {
        String receiver = wallet.createAddress();
        String empty = wallet.createAddress();
        double before = wallet.getWalletBalance();
        wallet.sendTransaction(source, receiver, 3);
        // A transfer between wallet accounts lowers the wallet total by the gas fee only.
        assertEquals(before - 21000 * gasPriceInEther(), wallet.getWalletBalance(), DELTA);

        DataSet greater = wallet.getGreaterBalance("ETH");
        assertEquals("ETH", greater.getHead().getField("coinType"));
        boolean found = false;
        for (Record record : greater.getRecords()) {
            // Every record must hold a positive balance, so the empty account never appears.
            assertTrue(record.getDouble("balance") > 0);
            assertNotEquals(empty, record.getField("address"));
            found |= receiver.equals(record.getField("address")) && record.getDouble("balance") == 3;
        }
        assertTrue(found);
    }

    @Test
    public void blocks() throws Exception {
        assertTrue(wallet.ping());
        long before = wallet.getBlockNumberValue();
        String receiver = wallet.createAddress();
        String txid = wallet.sendTransaction(source, receiver, 0.5);
        long block = wallet.getBlockNumberValue();
        // Ganache mines each send in its own block.
        assertEquals(before + 1, block);

        List<BTCInfo> transactions = wallet.listTransactionsValue(block);
        assertEquals(1, transactions.size());
        assertEquals(txid, transactions.get(0).getTxid());
        assertEquals(receiver, transactions.get(0).getAddress());
        assertEquals(0.5, transactions.get(0).getAmount(), DELTA);

        JSONObject receipt = wallet.getTransactionReceipt(txid).getJSONObject("result");
        assertEquals("0x1", receipt.getString("status"));
        assertEquals(block, Long.decode(receipt.getString("blockNumber")).longValue());
    }

    @Test
    public void fees() throws Exception {
        double fee = wallet.getFee(21000);
        assertEquals(21000 * gasPriceInEther(), fee, DELTA);
        // EXfee turns an ether fee back into gas units at the same price.
        assertEquals(21000, wallet.EXfee(fee));
    }
}
