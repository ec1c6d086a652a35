/*
 * Tests OmniUtils against a fresh WalletNode for each test. Its opening address on account ""
 * holds 50 BTC and 1000 units of property 31, so the balance checks expect OmniUtils.propertyId to
 * name that property. Omni sends move token balances between wallet addresses and cost only the
 * node's BTC fee, so the wallet-wide total of the token stays at 1000.
 */
package site.rentelor.vcoin.wallet;

import cn.cerc.jdb.core.DataSet;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.WalletNode;

import static org.junit.Assert.*;
import static site.rentelor.vcoin.wallet.BTCUtilsTest.DELTA;

public class OmniUtilsTest {
    WalletNode node;
    OmniUtils wallet;
    String opening;

    @Before
    public void startNode() throws Exception {
        node = new WalletNode(0, "user", "pass", "secret");
        wallet = (OmniUtils) WalletFactory.build(BTCUtilsTest.config(node.getPort(), "user", "pass", "secret"), "USDT");
        // The opening address is the only holder of the token at the start.
        opening = wallet.getAccountAddress("");
    }

    @After
    public void stopNode() {
        node.stop();
    }

    @Test
    public void infoAndBalances() throws Exception {
        assertEquals(1, JSONObject.fromObject(wallet.getOmniInfo()).getInt("block"));
        assertEquals(1000, wallet.getOmniBalance(opening, OmniUtils.propertyId), DELTA);
        // A new address that never held the token gives 0 rather than an error.
        assertEquals(0, wallet.getOmniBalance(wallet.createAddress(), OmniUtils.propertyId), DELTA);
        assertEquals(1000, wallet.getOmniWalletBalance(OmniUtils.propertyId), DELTA);
        assertEquals(1000, wallet.getAllBalancesForAddress(opening), DELTA);
        assertEquals(1000, wallet.getWalletBalanceForId(OmniUtils.propertyId), DELTA);
        // No address holds property 32, so the node lists none and the sum is 0.
        assertEquals(0, wallet.getWalletBalanceForId(32), DELTA);
        DataSet greater = wallet.getGreaterBalance("USDT");
        assertEquals(1, greater.getRecords().size());
        assertEquals(opening, greater.getRecords().get(0).getField("address"));
    }

    @Test
    public void sendAndLookUp() throws Exception {
        String to = wallet.getNewaddressValue(1);
        String other = wallet.getNewaddressValue(2);
        String txid = wallet.sendOmniTransaction(opening, to, OmniUtils.propertyId, "10");
        String second = wallet.sendOmniTransaction(opening, other, OmniUtils.propertyId, "5", opening);
        assertEquals(10, wallet.getOmniBalance(to, OmniUtils.propertyId), DELTA);
        assertEquals(5, wallet.getAllBalancesForAddress(other), DELTA);
        // 1000 - 10 - 5 = 985 remain on the opening address.
        assertEquals(985, wallet.getOmniBalance(opening, OmniUtils.propertyId), DELTA);
        assertEquals(1000, wallet.getWalletBalanceForId(OmniUtils.propertyId), DELTA);
        // The address 'to' holds only 10, so sending 11 gives null and a message; the checks below
        // show that the wallet is locked again after the failure, with or without the fifth
        // argument.
        assertNull(wallet.sendOmniTransaction(to, other, OmniUtils.propertyId, "11"));
        assertNotNull(wallet.getMessage());
        assertEquals(0, wallet.getWalletInfo().getJSONObject("result").getLong("unlocked_until"));
        assertNull(wallet.sendOmniTransaction(to, other, OmniUtils.propertyId, "11", to));
        assertEquals(0, wallet.getWalletInfo().getJSONObject("result").getLong("unlocked_until"));

        OmniTransAction tx = wallet.getOmniGettransaction(txid);
        assertEquals(opening, tx.getSendingaddress());
        assertEquals(to, tx.getReferenceaddress());
        assertEquals(10, tx.getAmount(), DELTA);
        // The second send adds a block, so the first transaction, in block 2 at height 3, has 3 -
        // 2 + 1 = 2 confirmations.
        assertEquals(2, tx.getConfirmations());
        assertEquals(1, wallet.getOmniListTransActions(to).size());
        // Failed sends leave no transaction, so 'to' takes part in 1 and the opening address in 2.
        assertEquals(2, wallet.getOmniListTransActions(opening).size());
        // 5 is the Omni amount, since the node's BTC amount for an omni_send is 0.
        assertEquals(5, wallet.getTransactionByHash(second).getDouble("amount"), DELTA);
        assertEquals(second, wallet.getTransactionByHash(second).getField("txId"));
    }

    @Test
    public void omniWalletRecharge() throws Exception {
        wallet.sendOmniTransaction(opening, wallet.getNewaddressValue(1), OmniUtils.propertyId, "10");
        wallet.sendOmniTransaction(opening, wallet.getNewaddressValue(2), OmniUtils.propertyId, "2.5");
        wallet.sendTransaction("", wallet.getNewaddressValue(3), 1);
        // Only the Omni sends count, 10 + 2.5; the BTC send of 1 does not.
        assertEquals(12.5, wallet.getOmniWalletRecharge(BTCUtilsTest.today()), DELTA);
        assertEquals(0, wallet.getOmniWalletRecharge("2000-01-01"), DELTA);
    }
}
